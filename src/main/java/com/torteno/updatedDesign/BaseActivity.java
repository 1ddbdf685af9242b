/*
 * Shared base for the app's activities: lifecycle logging, toast and log helpers, routing of
 * activity results to callbacks, selections saved in default shared preferences, GPS and
 * location-permission checks, and a re-login dialog. While an activity is resumed it listens for
 * the SYNC_PROCESS_FAILED broadcast. When that arrives it shows a toast and the password dialog,
 * and a successful login from that dialog schedules a new sync. startActivityForResult with a
 * callback records the request code, and onActivityResult hands the matching result to that
 * callback once. setResultOK and handleActivityResult let a chain of activities close back toward
 * the first one.
 */
package com.torteno.updatedDesign;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.torteno.CommonMethods;
import com.torteno.R;
import com.torteno.updatedDesign.NetworkCalls.LoginApi;
import com.torteno.updatedDesign.Utils.Logger;
import com.torteno.updatedDesign.Utils.Utils;
import com.torteno.updatedDesign.actions.ActionActivity;
import com.torteno.updatedDesign.report.AddEditReportActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class BaseActivity extends AppCompatActivity {
    /**
     * Built from the runtime class, so each subclass logs under its own simple name followed by "
     * TAG is".
     */
    public String TAG = getClass().getSimpleName() + " TAG is";
    protected Context myContext;
    private final String lastSelectedTemplate = "lastSelectedTemplate";
    private final String lifeCycleLogs = "lifeCycleLogs";
    /**
     * Pending result callbacks with their request codes, in the order they were registered; an
     * entry is removed when its result arrives.
     */
    private final ArrayList<ActivityCallBack> onActivityResultCallbacks = new ArrayList<>();
    /**
     * Replaced with a new receiver on each resume and unregistered on each pause.
     */
    private BaseActivity.SyncFailedBroadCastReceiver broadCastReceiver;
    /**
     * Created on first need, then kept and reused for the life of this activity.
     */
    private Dialog enterPasswordDialog;
    /**
     * Created on the first login tap in the dialog, then reused for later attempts.
     */
    private LoginApi loginApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set to the activity itself for the helpers below that need a Context.
        myContext = this;
        super.onCreate(savedInstanceState);
        logd(lifeCycleLogs, getClass().getSimpleName() + " onCreate method called");
    }

    @Override
    protected void onResume() {
        super.onResume();
        logd(lifeCycleLogs, getClass().getSimpleName() + " onResume method called");
        // Paired with the unregister in onPause, so the sync-failure receiver is live only while
        // this activity is in the foreground.
        registerSyncFailedBroadCastReceiver();
    }

    @Override
    protected void onPause() {
        // Relies on onResume having registered broadCastReceiver; the same object registered there
        // is released here.
        unregisterReceiver(broadCastReceiver);
        super.onPause();
        logd(lifeCycleLogs, getClass().getSimpleName() + " onPause method called");

    }

    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void logd(String message) {
        logd(getClass().getSimpleName(), message);

    }

    public void loge(String tag, String message) {
        Log.e(tag, message);
    }

    public void loge(String message) {
        loge(getClass().getSimpleName(), message);
    }

    public void logd(String tag, String message) {
        Log.d(tag, message);
    }

    public void openNextActivity(Class<?> target) {
        Intent intent = new Intent(this, target);
        startActivity(intent);

    }


    /**
     * Records the request code with its callback before starting, so onActivityResult can route
     * the result back. A code used twice before a result arrives leaves two entries, and each
     * result consumes the earliest one.
     */
    public void startActivityForResult(Intent intent, int requestCode, OnActivityResultCallback onActivityResultCallback) {

        onActivityResultCallbacks.add(new ActivityCallBack(new Pair<>(requestCode, onActivityResultCallback)));
        super.startActivityForResult(intent, requestCode);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        logd(lifeCycleLogs, getClass().getSimpleName() + " onActivityResult method called");
        super.onActivityResult(requestCode, resultCode, data);

        // Walks callbacks in registration order and handles only the first one whose request code
        // matches; a result with no match gets only super's handling.
        for (Iterator<ActivityCallBack> iterator = onActivityResultCallbacks.iterator(); iterator.hasNext(); ) {
            ActivityCallBack onActivityResultCallback = iterator.next();
            if (requestCode == onActivityResultCallback.activityCallBack.first) {
                // Remove the current element from the
                // iterator and list.
                iterator.remove();
                // The loop breaks right after this call, so the callback may register a new entry
                // in the list without disturbing the iterator.
                onActivityResultCallback.activityCallBack.second.callback(requestCode, resultCode, data);
                break;
            }
        }
    }


    /**
     * Finishes with RESULT_OK and shouldFinishBackActivity set to true, which asks the caller to
     * close too through handleActivityResult.
     */
    public void setResultOK() {
        Intent intent = new Intent();
        intent.putExtra("shouldFinishBackActivity", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Finishes with RESULT_OK but shouldFinishBackActivity set to false, so a caller using
     * handleActivityResult stays open.
     */
    public void justFinishThisActivity() {
        Intent intent = new Intent();
        intent.putExtra("shouldFinishBackActivity", false);
        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Passes a close request along. With activities A, B and C, if C calls setResultOK, B handing
     * its result here calls setResultOK too, and A does the same when it gets B's result. Any
     * other result code or a false flag leaves this activity open. data must be non-null whenever
     * resultCode is RESULT_OK.
     */
    public void handleActivityResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data.getBooleanExtra("shouldFinishBackActivity", false)) {
            setResultOK();
        }

    }

    public interface OnActivityResultCallback {

        void callback(int requestCode, int resultCode, @Nullable Intent data);
    }

    /**
     * Does nothing if no view has focus, and logs an error instead of throwing it.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return;
            }
            View view = getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            logd("exception during hideing keyboard = " + e.getMessage());

        }
    }

    /**
     * The action screen is given the extras shouldAdd and positionIndex.
     */
    public Intent getActionsActivityIntent(boolean shouldAdd, int positionIndex) {

        Intent i = new Intent(myContext, ActionActivity.class);
        i.putExtra("shouldAdd",shouldAdd);
        i.putExtra("positionIndex",positionIndex);
        return i;
    }

    /**
     * The report screen gets its extras under ReportName, edit (whether to update) and position.
     */
    public Intent getReportActivityIntent(String templateName, boolean shouldUpdate, int positionIndex) {

        Intent i = new Intent(this, AddEditReportActivity.class);
        i.putExtra("ReportName", templateName);
        i.putExtra("edit", shouldUpdate);
        i.putExtra("position", positionIndex);
        return i;
    }


    /**
     * Click handler for the back views backImg and backLayout; any other id has no effect.
     */
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.backImg:
            case R.id.backLayout:
                finish();
                break;

        }
    }

    /**
     * Returns null when nothing is stored, while the action and report getters return an empty
     * string.
     */
    public String getLastSelectedTemplate() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String name = pref.getString(lastSelectedTemplate, null);
        return name;
    }

    public void setLastSelectedTemplate(String lastSelectedTemplateString) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(lastSelectedTemplate, lastSelectedTemplateString);
        editor.apply();
    }

    public String getLastSelectedAction() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String name = pref.getString("lastSelectedAction", "");
        return name;
    }

    /**
     * Each setter saves with apply(), which updates the in-memory preferences at once and writes
     * to disk in the background.
     */
    public void setLastSelectedAction(String lastSelectedAction) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(myContext);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("lastSelectedAction", lastSelectedAction);
        editor.apply();
    }


    public String getLastSelectedReport() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String name = pref.getString("lastSelectedReport", "");
        return name;
    }

    public void setLastSelectedReport(String lastSelectedReport) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("lastSelectedReport", lastSelectedReport);
        editor.apply();
    }

    /**
     * Tells only whether GPS hardware exists, not whether it is switched on.
     */
    public Boolean hasGPS() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /**
     * Always throws, so no code after a call to it runs.
     */
    public void sendException(String message) {
        throw new RuntimeException(message);
    }

    public boolean isGPSEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Checks for the hardware first, so isGPSEnabled is asked only on devices that have GPS.
     */
    public boolean checkGPS() {
        if (!hasGPS()) {
            return false;
        } else {
            return isGPSEnabled();
        }
    }

    /**
     * Checks fine location only; a grant of coarse location alone counts as not granted.
     */
    public boolean isLocationPermissionGranted() {
        int locationPermitState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (locationPermitState == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Makes a new receiver on each call and stores it, so the next onPause releases the one
     * registered here.
     */
    protected void registerSyncFailedBroadCastReceiver() {
        IntentFilter filter = new IntentFilter("SYNC_PROCESS_FAILED");
        broadCastReceiver = new BaseActivity.SyncFailedBroadCastReceiver();
        registerReceiver(broadCastReceiver, filter);
    }




    /**
     * Builds the dialog on the first call only. Later calls just show it again if it is hidden, so
     * enterButtonText sets the button text only the first time.
     */
    public void showReEnterPasswordDialog(String enterButtonText) {
        if (enterPasswordDialog == null) {
            enterPasswordDialog = new Dialog(myContext);
            enterPasswordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Back presses and taps outside do not close it; only the cancel button or a
            // successful login does.
            enterPasswordDialog.setCancelable(false);
            enterPasswordDialog.setContentView(R.layout.view_enter_password);
            enterPasswordDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            EditText passwordView = enterPasswordDialog.findViewById(R.id.passInput);
            final Button mCancel = enterPasswordDialog.findViewById(R.id.btnCancel);
            mCancel.setOnClickListener((v) -> {
                Log.d(TAG, "showReEnterPasswordDialog: dissmiss");
                enterPasswordDialog.dismiss();
            });
            final ProgressBar progressBar = enterPasswordDialog.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);
            final Button btnLogin = enterPasswordDialog.findViewById(R.id.btnLogin);
            btnLogin.setText(enterButtonText);
            btnLogin.setOnClickListener((v) -> {
                // Trimmed, so an entry of only spaces counts as empty and shows the error instead
                // of sending a request.
                String password = passwordView.getText().toString().trim();
                // The listener is attached once and refers to this dialog's progress bar and
                // button, which stay valid because the dialog is never rebuilt.
                if (loginApi == null) {
                    loginApi = new LoginApi(myContext);
                    loginApi.setListener(new LoginApi.ResponseListener() {
                        @Override
                        public void onSuccessListener() {
                            progressBar.setVisibility(View.GONE);
                            btnLogin.setEnabled(true);
                            Logger.exceptionLog(TAG + " loginApi success schedule Sync Now again ");
                            // After a successful login, the failed sync is scheduled again and the
                            // dialog closes.
                            Utils.scheduleSyncNow(myContext);
                            enterPasswordDialog.dismiss();
                        }

                        @Override
                        public void onFailedListener(int nStatusCode) {
                            progressBar.setVisibility(View.GONE);
                            Log.d(TAG, "onFailedListener: nStatusCode = " + nStatusCode);
                            if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized.getData()) {
                                CommonMethods.showCutomMessage("Login Error", CommonMethods.UNAUTHORISED_ACCESS_ERROR_MSG, myContext);
                                btnLogin.setEnabled(true);
                            } else if (nStatusCode == CommonMethods.Network_Status_Codes.ePaymentRequired.getData()) {
                                CommonMethods.showCutomMessage("Login Error", CommonMethods.PAYMENT_DUE_MSG, myContext);
                                btnLogin.setEnabled(true);
                            } else if (nStatusCode == CommonMethods.Network_Status_Codes.eBadRequest.getData() ||
                                    nStatusCode == CommonMethods.Network_Status_Codes.eServerError.getData()) {
                                CommonMethods.showCutomMessage("Login Error", CommonMethods.SERVER_ERROR_MSG, myContext);
                                btnLogin.setEnabled(true);
                            } else {
                                Logger.exceptionLog("onFailedListener: some thing differenet came?");
                                btnLogin.setEnabled(true);
                            }
                        }
                    });
                }
                if (password.length() > 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    // The button stays off while the request runs, so repeated taps do not start
                    // logins in parallel.
                    btnLogin.setEnabled(false);
                    loginApi.startLoggingIn(password);
                } else {
                    passwordView.setError(getString(R.string.id_please_enter_password_here));
                }
            });
        }
        if (!enterPasswordDialog.isShowing()) {
            enterPasswordDialog.show();
        }
    }


    /**
     * An inner class, so it can use this activity's toast and dialog. It acts only on
     * SYNC_PROCESS_FAILED, compared ignoring case.
     */
    public class SyncFailedBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.errorLog(TAG + " SyncFailedBroadCastReceiver onReceive method called", true);
            String action = intent.getAction();
            Logger.errorLog(TAG + " SyncFailedBroadCastReceiver onReceive method called action = " + action, true);
            if (action.equalsIgnoreCase("SYNC_PROCESS_FAILED")) {
                toast(getString(R.string.id_sync_failed));
                Logger.exceptionLog(TAG + " SyncFailedBroadCastReceiver onReceive method called and showing logout alert");
                showReEnterPasswordDialog(getString(R.string.id_login));
            }
        }
    }

    /**
     * Pairs a request code with its callback for the list of pending results.
     */
    public static class ActivityCallBack {
        public Pair<Integer, OnActivityResultCallback> activityCallBack;

        public ActivityCallBack(Pair<Integer, OnActivityResultCallback> activityCallBack) {
            this.activityCallBack = activityCallBack;
        }
    }
}
