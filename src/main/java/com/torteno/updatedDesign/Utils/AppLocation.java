/*
 * Wraps the fused location provider for one Activity. startLocationUpdates registers a
 * high-accuracy request whose callback feeds onLocationChanged, getLastLocation fetches one cached
 * fix through the same path, and stopLocationUpdates unregisters the callback. Each fix that
 * reaches onLocationChanged is saved to MyPreferences before it is handed to the
 * OnLocationUpdateListener. getLastKnownLocation then reads the saved value back without asking
 * the provider. setListener must be called before any fix arrives, because onLocationChanged calls
 * the listener directly.
 */
package com.torteno.updatedDesign.Utils;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.torteno.MyPreferences;

public class AppLocation implements GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * The normal rate is a 10 s interval with a 5 s fastest interval (half of it); the compass
     * pair below works the same way at 1 s and 0.5 s.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    public OnLocationUpdateListener onLocationUpdateListener = null;
    private static final long UPDATE_COMPASS_INTERVAL_IN_MILLISECONDS = 1000;
    private static final long FASTEST_UPDATE_COMPASS_INTERVAL_IN_MILLISECONDS =
            UPDATE_COMPASS_INTERVAL_IN_MILLISECONDS / 2;
    /**
     * Chooses the interval pair in startLocationUpdates: true gives 10 s/5 s, false gives the 1
     * s/0.5 s compass rate; stopLocationUpdates sets it back to true.
     */
    private boolean bOneTimeUpdate = true;
    private Activity activity;
    private String TAG = "AppLocation";
    MyPreferences myPreferences;
    /**
     * Callback for Location events.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            onLocationChanged(locationResult.getLastLocation());
        }
    };

    public AppLocation(Activity activity) {
        this.activity = activity;
        myPreferences = new MyPreferences(activity);
    }


    public void setListener(OnLocationUpdateListener onLocationUpdateListener) {
        this.onLocationUpdateListener = onLocationUpdateListener;
    }

    public void startLocationUpdates() {
        Log.d(TAG, "startLocationUpdates: starting updates");
        // A new request is built on every call, so the chosen rate follows bOneTimeUpdate as it
        // stands at the time of the call.
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        if (!bOneTimeUpdate) {
            mLocationRequest.setInterval(UPDATE_COMPASS_INTERVAL_IN_MILLISECONDS);
            mLocationRequest.setFastestInterval(FASTEST_UPDATE_COMPASS_INTERVAL_IN_MILLISECONDS);

        } else {
            mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
            mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        }

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();
        SettingsClient settingsClient = LocationServices.getSettingsClient(activity);
        settingsClient.checkLocationSettings(locationSettingsRequest);

        // Without location permission, requestLocationUpdates throws SecurityException. It is only
        // logged, so the caller gets no fix and no onLocationFailed call.
        try {
            // Callbacks are delivered on the Looper of the thread that calls this method.
            LocationServices.getFusedLocationProviderClient(activity)
                    .requestLocationUpdates(mLocationRequest, locationCallback,
                            Looper.myLooper());
        } catch (SecurityException e) {
            Logger.errorLog("startLocationUpdates: ", e.getMessage());
        }
    }

    /**
     * Asks once for the provider's cached location. A null result (no fix known yet) is ignored
     * without any notice, and a failed task or missing permission is only logged.
     */
    public void getLastLocation() {

        try {
            LocationServices.getFusedLocationProviderClient(activity).getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                onLocationChanged(location);
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Logger.errorLog("onFailure: ", e.getMessage());
                }
            });
        } catch (SecurityException e) {
            Logger.errorLog("getLastLocation: ", e.getMessage());
        }
    }

    /**
     * Does not query the provider; it returns whatever MyPreferences holds from the last
     * onLocationChanged.
     */
    public Location getLastKnownLocation() {
        Log.d(TAG, "getLastKnownLocation: ");
        return myPreferences.getLastKnownLocation();
    }

    /**
     * Only logs the error code; nothing else reacts to a failed connection.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("SalahAlarm",
                "Connection failed: ConnectionResult.getErrorCode() = " +
                        connectionResult.getErrorCode());
    }

    @Override
    public void onLocationChanged(Location location) {
        myPreferences.setLastKnownLocation(location);
        Log.d(TAG, "onLocationChanged: " + location.toString());
        onLocationUpdateListener.onLocationUpdate(location);
    }

    /**
     * Resets the rate to 10 s for the next start, then removes locationCallback from the fused
     * provider.
     */
    public void stopLocationUpdates() {
        Log.d(TAG, "stopLocationUpdates: method called");
        bOneTimeUpdate = true;
        if (locationCallback != null && activity != null) {
            LocationServices.getFusedLocationProviderClient(activity)
                    .removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Left empty: fixes reach this class through locationCallback and getLastLocation, not through
     * provider events.
     */
    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Implementers receive each fix through onLocationUpdate(Location).
     */
    public interface OnLocationUpdateListener {
        void onLocationChanged(Location location);

        void onLocationUpdate(LatLng latLng);

        void onLocationUpdate(Location location);

        void onLocationFailed(String s);

    }
}
