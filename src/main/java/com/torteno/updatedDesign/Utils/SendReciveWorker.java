/*
 * WorkManager worker that decides whether a sync may run now and, if so, starts SendReceiveService
 * as a foreground service. It checks Wi-Fi first; without Wi-Fi, sync runs only if mobile data is
 * on and the user has not restricted it.
 */
package com.torteno.updatedDesign.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.torteno.CommonMethods;
import com.torteno.MyPreferences;

public class SendReciveWorker extends Worker {
    private final String TAG = "SendReciveWorker";
    private Context context;

    public SendReciveWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        this.context = context;
        Log.d(TAG, "SendReciveWorker: ");
    }

    @SuppressLint("RestrictedApi")
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {

        Log.d(TAG, "doWork: ");


        Logger.errorLog("SendReciveWorkerdoWork method called", true);

        boolean shouldUpdate = true;
        // without Wi-Fi, sync only over mobile data when it is not restricted
        if (!CommonMethods.checkWifiService(context)) {

            boolean is3GEnabled = CommonMethods.check3GService(context);
            MyPreferences myPreferences = new MyPreferences(context);
            boolean restrict_mobileData = myPreferences.getRESTRICT_MOBILEDATA();

            if (is3GEnabled) {
                if (restrict_mobileData) {
                    shouldUpdate = false;
                }
            } else {
                shouldUpdate = false;
            }
        }

        Logger.errorLog("SendReciveWorkerdoWork method called shouldUpdate = " + shouldUpdate, true);

        if (shouldUpdate) {

            Log.d(TAG, "SendReceiveService: starting service");

            Intent startServiceIntent = new Intent(context, SendReceiveService.class);

            // startForegroundService obliges the service to call startForeground soon, which
            // SendReceiveService does in onStartCommand.
            ContextCompat.startForegroundService(context, startServiceIntent);
        }

        // Success is returned even when sync is skipped, so WorkManager does not retry this run.
        return ListenableWorker.Result.success();
    }
}
