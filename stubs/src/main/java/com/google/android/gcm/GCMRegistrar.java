/*
 * Stand-in for the GCM client library (com.google.android.gcm), which no package registry serves.
 * It plays the part of Google's push service for this app: register gives the app a registration
 * id and delivers it through the app's own receiver, unregister withdraws it the same way. Only
 * the members that the app calls are here.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * Push needs Android 2.2 (API 8) or later.
     */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    /**
     * The app must declare a receiver of its own for registration and message intents, or
     * nothing that register and unregister send reaches it.
     */
    public static void checkManifest(Context context) {
        PackageManager packageManager = context.getPackageManager();
        for (String action : new String[]{INTENT_REGISTRATION, INTENT_RECEIVE}) {
            Intent intent = new Intent(action).setPackage(context.getPackageName());
            if (packageManager.queryBroadcastReceivers(intent, 0).isEmpty()) {
                throw new IllegalStateException("No receiver allowed to receive " + action);
            }
        }
    }

    /**
     * Gives the app a new registration id, delivered to its receiver as a registration intent.
     */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(INTENT_REGISTRATION).setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        context.sendBroadcast(intent);
    }

    /**
     * Withdraws the registration; the app's receiver gets a registration intent saying so.
     */
    public static void unregister(Context context) {
        Intent intent = new Intent(INTENT_REGISTRATION).setPackage(context.getPackageName());
        intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * The registration id the app holds, or "" when it holds none.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
