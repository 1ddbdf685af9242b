package com.torteno.updatedDesign.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.torteno.MyPreferences;
import com.torteno.updatedDesign.Utils.AppConstant;
import com.torteno.updatedDesign.Utils.Utils;

/**
 * Reacts to changes in the stored sync frequency. mSyncInterval holds the value last applied:
 * the one read when this object was built, then each changed value.
 */
public class SyncAll {

    private String TAG = "SyncAll";
    private int mSyncInterval;
    public static final String REQUEST_SYNC_ALL = "RequestSyncAllRoS";
    public static final String AUTO_SYNC = "auto_sync";
    ChangeFrequencyBroadcast changeFrequencyBroadcast;
    private static final int SYNC_ALARM_CODE = 231;
    private MyPreferences myPreferences;

    public SyncAll(Context context) {
        myPreferences = new MyPreferences(context);
        mSyncInterval = myPreferences.getSyncFrequncy();
    }

    public class ChangeFrequencyBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: ChangeFrequencyBroadcast");
            updateSync(context);
        }
    }

    public void updateSync(Context context) {
        Log.d(TAG, "updateSync: ");
        int newSyncInterval = myPreferences.getSyncFrequncy();
        // A value of 0 means sync is off. Going from 0 to a positive value syncs at once. Going to
        // 0 cancels scheduled jobs. Any other change reschedules for the future. Every change is
        // kept as the value the next one is compared against.
        if (mSyncInterval == 0 && newSyncInterval > 0) {
            Utils.scheduleSyncNow(context);
        } else if (mSyncInterval > 0 && newSyncInterval == 0) {
            Utils.cancelScheduledJobs(context);
        } else if (newSyncInterval != mSyncInterval) {
            Utils.scheduleForFuture(context);
        }
        mSyncInterval = newSyncInterval;
    }

    public void unregisterReceivers(Context context) {
        // The receiver only exists after registerChangeFrequencyBroadcast has run, so nothing is
        // unregistered before that.
        if (changeFrequencyBroadcast != null) {
            context.unregisterReceiver(changeFrequencyBroadcast);
        }
    }

    private void registerChangeFrequencyBroadcast(Context context) {
        changeFrequencyBroadcast = new ChangeFrequencyBroadcast();
        context.registerReceiver(changeFrequencyBroadcast, new IntentFilter(AppConstant.SYNC_FRERQUENCY_CHANGED));
    }
}
