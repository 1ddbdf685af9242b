/*
 * Stand-in for the GCM client library (com.google.android.gcm), which no package registry serves:
 * the receiver that hands each push intent (registration or message) to the app's intent service.
 * Only the members that the app calls or overrides are here.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(serviceIntent);
    }

    /**
     * The service that handles the intents: by default the app package's GCMIntentService.
     */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
