package com.torteno;

import android.app.AlertDialog;
import android.os.StrictMode;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.FirebaseApp;
import com.torteno.updatedDesign.NetworkCalls.LoginApi;
import com.torteno.updatedDesign.Utils.Logger;

public class MyApplication extends MultiDexApplication {
	private LoginApi loginApi;
	private final String TAG = getClass().getSimpleName();
	private AlertDialog reloginDialog;

	@Override
	public void onCreate() {
		super.onCreate();

		Logger.init(this);



		try {
			ProviderInstaller.installIfNeeded(this);
		} catch (GooglePlayServicesRepairableException e) {
			Log.d(TAG, "onCreate: GooglePlayServicesRepairableException");
			// Indicates that Google Play Services is either not installed or not up to date.
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {
			// Indicates a non-recoverable error; the ProviderInstaller is not able to install an up-to-date Provider.
			e.printStackTrace();
			Log.d(TAG, "onCreate: GooglePlayServicesNotAvailableException");
		}

		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();


		FirebaseApp.initializeApp(this);

	}





}
