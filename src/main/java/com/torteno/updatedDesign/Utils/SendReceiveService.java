/*
 * Runs one send/receive sync as a foreground service. onStartCommand posts a silent notification
 * on its own channel and enters the foreground before starting SendReciveFun. The work's callback
 * broadcasts SYNC_COMPLETED or SYNC_FAILED, asks Utils to schedule the next run, then leaves the
 * foreground and stops the service.
 */
package com.torteno.updatedDesign.Utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.torteno.R;
import com.torteno.updatedDesign.dashboard.MainActivity;

public class SendReceiveService extends Service {
    private final String CHANNEL_ID = "SendReceiveService";
    /**
     * Prefix used in this service's entries in the log file.
     */
    private String TAG = "ABCD";

    public SendReceiveService() {

    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        Log.d("mLogs", "onStartCommand: service started");
        Logger.errorLog(TAG + " onStartCommand: service started", true);

        // On Android O and later the channel must exist before startForeground posts a
        // notification on it, so this call comes first.
        createNotificationChannel();
        sendNotification();


        SendReciveFun sendReciveFun = new SendReciveFun(this);
        // The lambda runs when the sync work reports back. jobCompleted picks which broadcast is
        // sent.
        sendReciveFun.sendReciveFunctionStart(jobCompleted -> {
            Logger.errorLog(TAG + "onStartCommand: service finished - again scheduleing", true);
            Logger.errorLog(TAG + "onStartCommand: jobCompleted = " + jobCompleted, true);

            Intent broadCastIntent;

            if (jobCompleted) {
                broadCastIntent = new Intent(AppConstant.SYNC_COMPLETED);
            } else {
                broadCastIntent = new Intent(AppConstant.SYNC_FAILED);
            }

            getApplicationContext().sendBroadcast(broadCastIntent);

            // The next run is scheduled before stopping, so the cycle continues whether this run
            // succeeded or failed.
            Utils.scheduleForFuture(SendReceiveService.this);
            stopForeground(true);
            stopSelf();
        });


        // START_NOT_STICKY keeps the system from recreating the service if it is killed, so the
        // next run depends on the schedule.
        return START_NOT_STICKY;
    }

    private void createNotificationChannel() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel =
                    new NotificationChannel(
                            CHANNEL_ID,
                            this.getPackageName(),
                            NotificationManager.IMPORTANCE_DEFAULT);

            // Passing a null sound makes the channel silent.
            notificationChannel.setSound(null, null);

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(notificationChannel);
        }
    }

    private void sendNotification() {

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        stackBuilder.addNextIntent(new Intent(this, MainActivity.class));

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code
        // 1001. Tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1001,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
                .setColor(Color.TRANSPARENT)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Sending Reports")
                .setContentIntent(pendingIntent);
        notificationBuilder.setSound(null);
        notificationBuilder.setAutoCancel(true);

        // Notification id 1 turns this into a foreground service, which is needed because the
        // worker starts it with startForegroundService.
        startForeground(1, notificationBuilder.build());

    }
}
