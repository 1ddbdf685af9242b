/*
 * Receives push broadcasts through the GCM library and names GCMIntentService as their handling
 * service.
 */
package com.torteno;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "com.torteno.GCMIntentService";
	}
}
