/*
 * Gives typed getters and setters over the app's default SharedPreferences, one fixed key per
 * setting. Each setter starts a new editor in mEditor and commits it synchronously, except
 * setSyncFrequncy, which uses apply and writes in the background. Sync frequency and location
 * coordinates are stored as strings and parsed on read, with fallbacks when parsing fails.
 * clearPrefrences wipes the store but writes the user's display and sync settings back, so data
 * such as the email and base URL go while those settings stay.
 */
package com.torteno;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torteno.updatedDesign.Utils.Logger;

public class MyPreferences {
	private final SharedPreferences mSharedPreferences;
	/**
	 * Holds the editor from the most recent write; every write begins with a fresh edit(), so no
	 * pending change carries over between calls.
	 */
	private SharedPreferences.Editor mEditor;

	// preference keys
	private final String LIST_ORDER = "listorder";
	private final String LAST_USE = "lastuse";
	private final String RESTRICT_MOBILEDATA = "restrict_mobiledata";
	private final String TWENTYFOUR_HOUR = "twentyfour_hour";
	private final String BASE_URL_SERVER = "baseurlserver";
	private final String EMAIL_ID= "email_id";
	private final String SYNC_FREQUENCY= "snycFrequency";
	public final String lastknownLocationLAT = "lastknownLocationLat";
	public final String lastknownLocationLNG ="lastknownLocationLng";



	public MyPreferences(Context context) {
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public Boolean getLIST_ORDER() {
		return mSharedPreferences.getBoolean(LIST_ORDER, false);
	}

	public void setLIST_ORDER(Boolean lISTORDER) {
		mEditor = mSharedPreferences.edit();
		mEditor.putBoolean(LIST_ORDER, lISTORDER);
		mEditor.commit();
	}

	public Boolean getRESTRICT_MOBILEDATA() {
		// Mobile data restriction defaults to on when never set; the other boolean settings
		// default to off.
		return mSharedPreferences.getBoolean(RESTRICT_MOBILEDATA, true);
	}

	public void setRESTRICT_MOBILEDATA(Boolean rESTRICTMOBILEDATA) {
		mEditor = mSharedPreferences.edit();
		mEditor.putBoolean(RESTRICT_MOBILEDATA, rESTRICTMOBILEDATA);
		mEditor.commit();
	}

	public Boolean getTWENTYFOUR_HOUR() {
		return mSharedPreferences.getBoolean(TWENTYFOUR_HOUR, false);
	}

	public void setTWENTYFOUR_HOUR(Boolean tWENTYFOUR) {
		mEditor = mSharedPreferences.edit();
		mEditor.putBoolean(TWENTYFOUR_HOUR, tWENTYFOUR);
		mEditor.commit();
	}

	public int getSyncFrequncy() {
		// Stored as a string: a missing key gives "0", text that does not parse, such as "abc",
		// logs and returns 0, and "15" returns 15.
		String syncFreq = mSharedPreferences.getString(SYNC_FREQUENCY, "0");
		int frequncy = 0;
		try {
			frequncy = Integer.parseInt(syncFreq);
		} catch (Exception e) {
			Log.d("mLogs", "getSyncFrequncy: some thing went wrong ");
		}

		return frequncy;
	}

	public void setSyncFrequncy(int frequency) {
		mEditor = mSharedPreferences.edit();
		mEditor.putString(SYNC_FREQUENCY, String.valueOf(frequency));
		// apply returns before the write reaches disk, unlike the commit the other setters use.
		mEditor.apply();
	}

	public String getEmailID() {
		return mSharedPreferences.getString(EMAIL_ID, "");
	}

	public void setEMAIL_ID(String emailID) {
		mEditor = mSharedPreferences.edit();
		mEditor.putString(EMAIL_ID, emailID);
		mEditor.commit();
	}


	public Boolean getLAST_USE() {
		return mSharedPreferences.getBoolean(LAST_USE, false);
	}

	public void setLAST_USE(Boolean lASTUSE) {
		mEditor = mSharedPreferences.edit();
		mEditor.putBoolean(LAST_USE, lASTUSE);
		mEditor.commit();
	}

	public String getBASE_URL_SERVER() {
		return mSharedPreferences.getString(BASE_URL_SERVER, "");
	}

	public void setBASE_URL_SERVER(String bASEURLSERVER) {
		mEditor = mSharedPreferences.edit();
		mEditor.putString(BASE_URL_SERVER, bASEURLSERVER);
		mEditor.commit();
	}

	// clears everything except the user's settings
	public void clearPrefrences() {
		// Each kept value is read with the same default its getter uses, so a setting never saved
		// is written back as that default, for example restrict mobile data as true.
		Boolean lISTORDER = mSharedPreferences.getBoolean(LIST_ORDER, false);
		Boolean rESTRICTMOBILEDATA = mSharedPreferences.getBoolean(
				RESTRICT_MOBILEDATA, true);
		Boolean tWENTYFOUR = mSharedPreferences.getBoolean(
				TWENTYFOUR_HOUR, false);
		Boolean lASTUSE = mSharedPreferences.getBoolean(LAST_USE, false);
        int syncFrequncy = getSyncFrequncy();

		mEditor = mSharedPreferences.edit();
		// On commit, Editor.clear takes effect before the puts whatever their call order, so the
		// five values below survive while every other key, including email, base URL and last
		// location, is removed.
		mEditor.clear();
		
		mEditor.putBoolean(LIST_ORDER, lISTORDER);
		mEditor.putBoolean(RESTRICT_MOBILEDATA, rESTRICTMOBILEDATA);
		mEditor.putBoolean(TWENTYFOUR_HOUR, tWENTYFOUR);
		mEditor.putBoolean(LAST_USE, lASTUSE);
		mEditor.putString(SYNC_FREQUENCY, String.valueOf(syncFrequncy));
		
		mEditor.commit();
	}

	public void setLastKnownLocation(Location lastKnownLocation) {
		Log.d("mLogs", "setLastKnownLocation: ");
		mEditor = mSharedPreferences.edit();
		// Coordinates are stored as decimal strings, so a latitude of 51.5 becomes "51.5".
		mEditor.putString(lastknownLocationLAT, String.valueOf(lastKnownLocation.getLatitude()));
		mEditor.putString(lastknownLocationLNG, String.valueOf(lastKnownLocation.getLongitude()));
		mEditor.commit();
	}

	public Location getLastKnownLocation() {
		Location loc = null;
	try {
		Log.d("mLogs", "getLastKnownLocation: ");
		// Never-saved coordinates read as "", which Double.valueOf rejects, so the catch returns
		// null; only latitude and longitude come back, under the GPS provider name, with no time
		// or accuracy.
		String lat = mSharedPreferences.getString(lastknownLocationLAT,"");
		String lng = mSharedPreferences.getString(lastknownLocationLNG, "");
		loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(Double.valueOf(lat));
		loc.setLongitude(Double.valueOf(lng));
	}catch (Exception e)
    {
        Logger.exceptionLog("getLastKnownLocation: exctipn is  ",e);
        loc = null;
	}
		return loc;
	}
}
