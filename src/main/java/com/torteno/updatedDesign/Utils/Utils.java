/*
 * Static helpers used across the app: logging the user out and wiping their stored session,
 * scheduling sync work through WorkManager, simple dialogs, storage and unit queries, a bug-report
 * email, and styling form views. The two sync schedulers share one work tag, and each cancels all
 * work under that tag before enqueuing its own, so at most one of their requests is left pending.
 * scheduleSyncNow does nothing while SendReceiveService is running. Logout can start from an
 * activity or from that service, and it ends whichever one called it.
 */
package com.torteno.updatedDesign.Utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.torteno.CommonMethods;
import com.torteno.LoginActivity;
import com.torteno.MyPreferences;
import com.torteno.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class Utils {

    private static final String TAG = "Utils";
    public static long PENDING_TIMEOUT = 86400000;//24*60*60*1000


    /**
     * The positive button is labelled cancel and only closes the dialog. The negative button runs
     * the full logout with isSessionExpired false, so the local "ROS" folder is deleted too. The
     * dialog is not cancelable, so one of the two buttons must be pressed.
     */
    public static void confirmLogoutDialog(final Context mContext) {

        Log.d(TAG, "confirmLogoutDialog: ");
        AlertDialog.Builder builder= new AlertDialog.Builder(mContext);
        builder
                .setMessage(R.string.logout_confirm_text)
                .setCancelable(false)
                .setTitle(R.string.id_logout_confirm)
                .setPositiveButton(R.string.id_cancel, (dialog, which) -> dialog.cancel())
                .setNegativeButton(R.string.id_logout, (dialog, which) ->
                {
                    Log.d(TAG, "confirmLogoutDialog: setNegativeButton clicked");
                    Utils.showLoginActivityAndRemoveCredentials(mContext, false);
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The credential keys are removed from the default SharedPreferences, and MyPreferences is
     * cleared as well. isSessionExpired only decides whether the "ROS" folder under the app's
     * files directory is deleted: an expired session keeps it, an explicit logout removes it. The
     * caller is then ended: an Activity is finished, a SendReceiveService is stopped, and any
     * other context is left running.
     */
    public static void showLoginActivityAndRemoveCredentials(final Context mContext, boolean isSessionExpired) {

        Logger.exceptionLog("showLoginActivityAndRemoveCredentials: from ");

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.remove("emailid");
        editor.remove("loginkey");
        editor.remove("loginsecret");
        editor.remove("sendreceivedused");
        editor.remove("since");
        // apply() writes asynchronously, so the removals are committed in the background while the
        // login screen starts.
        editor.apply();

        new MyPreferences(mContext).clearPrefrences();

        if (!isSessionExpired) {
            CommonMethods.deleteRootFolder(new File(mContext.getFilesDir().getAbsolutePath() + File.separator + "ROS"));
        }
        Intent intent = new Intent(mContext, LoginActivity.class);
        // Outside an activity (the sync service), the login screen needs a task of its own.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        mContext.startActivity(intent);

        if (mContext instanceof Activity) {
            Logger.exceptionLog("showLoginActivityAndRemoveCredentials: finish = activity ");
            ((Activity) mContext).finish();
        } else if (mContext instanceof SendReceiveService) {
            Logger.exceptionLog("showLoginActivityAndRemoveCredentials: stop =  SendReceiveService");
            ((SendReceiveService) mContext).stopSelf();
        }
    }

    public static void showMessageBox(Context mContext, String message) {

        // The dialog theme is forced through a wrapper, so the box looks the same whatever theme
        // the caller uses.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(mContext, android.R.style.Theme_DeviceDefault_Light_Dialog));

        builder.setMessage(message);
        builder.setPositiveButton(mContext.getString(R.string.id_ok), (dialog, id) -> dialog.cancel());
        builder.show();
    }

    public static void scheduleSyncNow(Context mContext) {

        Logger.errorLog("Utils scheduleSyncNow method called", true);

        // Returning here leaves any pending scheduled work untouched, because the cancel below is
        // skipped.
        if (isMyServiceRunning(SendReceiveService.class, mContext)) {

            Log.d(TAG, "scheduleSyncNow: already service is running so not scheduling now");
            Logger.errorLog("Utils scheduleSyncNow: already service is running so not scheduling now", true);
            return;
        }

        // This cancels any pending scheduleForFuture request, since it shares the tag, so only
        // this one-second request stays queued.
        cancelScheduledJobs(mContext);

        Log.d(TAG, "scheduleSyncNow: ");
        Logger.errorLog("UtilsscheduleSyncNow", true);

        // Unlike scheduleForFuture, this request has no network constraint. It becomes eligible
        // after one second.
        OneTimeWorkRequest uploadWorkRequest =
                new OneTimeWorkRequest.Builder(SendReciveWorker.class)
                        .setInitialDelay(1, TimeUnit.SECONDS)
                        .addTag(AppConstant.scheduleSyncForFuture)
                        .build();
        WorkManager.getInstance(mContext).enqueue(uploadWorkRequest);
    }

    public static void scheduleForFuture(Context context) {

        Log.d(TAG, "scheduleForFuture: ");


        MyPreferences myPreferences = new MyPreferences(context);
        // The frequency is in minutes; zero means automatic sync is off.
        int syncFrequncyInMinutes = myPreferences.getSyncFrequncy();
        // Cancelling before the zero check means that switching the frequency to 0 also drops any
        // sync that was already queued.
        cancelScheduledJobs(context);

        if (syncFrequncyInMinutes == 0) {
            Logger.errorLog("scheduleForFuture: syncFrequncyInMinutes =0 , scheduling is off");
            return;
        } else {
            Log.d(TAG, "scheduleForFuture: going to schedule again after " + syncFrequncyInMinutes + " minutes");
            Logger.errorLog("scheduleForFuture: going to schedule again after " + syncFrequncyInMinutes + " minutes", true);
        }


        boolean RESTRICT_MOBILEDATA = myPreferences.getRESTRICT_MOBILEDATA();
        // With mobile data restricted, the work waits for an unmetered network. Otherwise any
        // connection will do.
        NetworkType networkType = RESTRICT_MOBILEDATA ? NetworkType.UNMETERED : NetworkType.CONNECTED;
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(networkType)
                .build();

        // For example, a frequency of 30 queues one run no sooner than 30 minutes from now, under
        // the network constraint. This is one-shot work, so another run happens only if this
        // method is called again.
        OneTimeWorkRequest uploadWorkRequest =
                new OneTimeWorkRequest.Builder(SendReciveWorker.class)
                        .setInitialDelay(syncFrequncyInMinutes, TimeUnit.MINUTES)
                        .addTag(AppConstant.scheduleSyncForFuture)
                        .setConstraints(constraints)
                        .build();
        WorkManager.getInstance(context).enqueue(uploadWorkRequest);
    }

    public static void cancelScheduledJobs(Context context) {
        Log.d(TAG, "cancelScheduledJobs: ");
        // Only work tagged scheduleSyncForFuture is cancelled. The periodic request, tagged
        // "periodicWorkRequest", is left alone.
        WorkManager.getInstance(context).cancelAllWorkByTag(AppConstant.scheduleSyncForFuture);
    }

    /**
     * This enqueues a new periodic request on every call, under its own tag, and
     * cancelScheduledJobs does not remove it.
     */
    public static void schedulingPeriodically(Context mContext) {
        PeriodicWorkRequest uploadWorkRequest = new PeriodicWorkRequest.Builder(SendReciveWorker.class, 1, TimeUnit.MINUTES)
                .addTag("periodicWorkRequest")
                .build();

        WorkManager.getInstance(mContext).enqueue(uploadWorkRequest);
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass, Context mContext) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // The check matches the service's fully qualified class name against every service the
        // ActivityManager reports as running.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static float convertDipToPixels(float dips, Context mContext) {
        // Convert the dps to pixels, based on density scale
        return dips * mContext.getResources().getDisplayMetrics().densityDpi / 160f;
    }


    /**
     * method for return String format date
     */
    public static String getFormattedDate(Date date) {
        // MEDIUM style in the device's default locale, so the exact text differs from one locale
        // to another.
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
    }

    public static long getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            return new StatFs(path.getPath()).getAvailableBytes();

        } else {
            // -1 marks storage that is not mounted, so callers must tell it apart from a real 0
            // bytes free.
            return -1;
        }
    }

    public static boolean externalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static void sendEmailReportBug(Context context, String logFilePath) {

        String[] emailid = {"bugreport@mail.example"};
        String[] cc = {""};

        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> uris = new ArrayList<>();


        // If no Uri can be made for the log file, the email is still sent, just with an empty
        // attachment list.
        Uri logUri = CommonMethods.fromFile(context, new File(logFilePath));

        Log.d(TAG, "sendEmailReportBug: logUri = " + logUri);
        if (logUri != null) {
            uris.add(logUri);
        }
        try {
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, emailid);
            emailIntent.putExtra(Intent.EXTRA_CC, cc);
            String subject = context.getResources().getString(R.string.report_bug_subject);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            emailIntent.setType("message/rfc822");

            final List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(emailIntent, 0);
            ResolveInfo emailAppInfo = null;

            // prefer the Gmail app when it is installed
            for (final ResolveInfo info : infos) {
                if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) {
                    emailAppInfo = info;
                }
            }
            if (emailAppInfo != null) {
                emailIntent.setClassName(emailAppInfo.activityInfo.packageName, emailAppInfo.activityInfo.name);
            }
            context.startActivity(emailIntent);

        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(context, "There is no email client installed.", Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        } catch (Exception ex) {
            Toast.makeText(context, "An Error occurred. Please try again.", Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
    }

    public static void setTextStyle(View view, Context context) {
        // These are LinearLayout params, so the view must sit inside a LinearLayout. The weight of
        // 6 splits the row's width with its siblings in proportion to their weights.
        LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 6.0f);
        textParam.gravity = Gravity.CENTER_VERTICAL;
        // Only the left margin is converted from dp. The minimum height of 50 and the padding of 5
        // below are raw pixels.
        textParam.setMargins((int)(CommonMethods.pxFromDp(context, 2)), 0, 0, 0);
        view.setLayoutParams(textParam);
        view.setBackgroundResource(R.drawable.textview_border);
        view.setMinimumHeight(50);
        view.setPadding(5, 0, 0, 0);
        if (view instanceof TextView) {
            ((TextView) view).setTextSize(16);
            ((TextView) view).setTextColor(Color.BLACK);
            ((TextView) view).setGravity(Gravity.CENTER_VERTICAL);
        } else if(view instanceof EditText) {
            ((EditText) view).setTextSize(16);
            ((EditText) view).setTextColor(Color.BLACK);
            ((EditText) view).setGravity(Gravity.CENTER_VERTICAL);
        } else {
            // For any other view type, the exception is thrown and caught right here, so only a
            // stack trace is logged. The layout params and background set above still stay on the
            // view.
            try {
                throw new Exception(" View should only be TextView or EditText");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static boolean isVideoFile(String strFileName) {
        return false;
    }
}
