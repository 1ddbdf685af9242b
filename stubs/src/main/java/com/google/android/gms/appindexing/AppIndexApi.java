/*
 * Stand-in for Play services app indexing (com.google.android.gms.appindexing), which no package
 * registry serves: marks the start and end of a user action. With no index service on this host
 * the actions are only written to the log. Only the members that the app calls are here.
 */
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndexApi {

    private static final String TAG = "AppIndexApi";

    AppIndexApi() {
    }

    public void start(GoogleApiClient client, Action action) {
        Log.d(TAG, "start " + action);
    }

    public void end(GoogleApiClient client, Action action) {
        Log.d(TAG, "end " + action);
    }
}
