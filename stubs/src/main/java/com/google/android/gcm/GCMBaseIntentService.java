/*
 * Stand-in for the GCM client library (com.google.android.gcm), which no package registry serves:
 * the intent service base that turns push intents into calls of onRegistered, onUnregistered,
 * onMessage and onError, and keeps the registration id. Only the members that the app calls or
 * overrides are here.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + Arrays.toString(senderIds));
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.INTENT_REGISTRATION.equals(action)) {
            handleRegistration(context, intent);
        } else if (GCMRegistrar.INTENT_RECEIVE.equals(action)) {
            onMessage(context, intent);
        }
    }

    private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
        String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);

        if (registrationId != null) {
            GCMRegistrar.setRegistrationId(context, registrationId);
            onRegistered(context, registrationId);
        } else if (unregistered != null) {
            // The service hears the id that was withdrawn, and the app holds none after it.
            String oldRegistrationId = GCMRegistrar.getRegistrationId(context);
            GCMRegistrar.setRegistrationId(context, "");
            onUnregistered(context, oldRegistrationId);
        } else if (error != null) {
            onError(context, error);
        }
    }
}
