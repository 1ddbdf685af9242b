/*
 * Logs the stored user in again without blocking the caller. startLoggingIn starts a thread that
 * runs logIn, which signs a form POST from the saved email, the given password, the consumer key
 * and the device's ANDROID_ID, then sends it through OkHttp. On the success status it stores the
 * returned key and secret, and any new API base URL, then posts onSuccessListener to the main
 * thread. Any other status or any exception posts onFailedListener instead. The listener must be
 * set before a result is posted, because both posts call it directly.
 */
package com.torteno.updatedDesign.NetworkCalls;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.torteno.CommonMethods;
import com.torteno.MyPreferences;
import com.torteno.R;
import com.torteno.updatedDesign.Utils.Logger;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs the stored user in again with a newly typed password, with the same request as
 * LoginActivity, and keeps the new key and secret where LoginActivity keeps them. The request runs
 * on its own thread; the listener is called on the main thread.
 */
public class LoginApi {

    /**
     * Exactly one of the two methods runs per startLoggingIn, on the main thread, because the
     * success path returns before the failure post.
     */
    public interface ResponseListener {
        void onSuccessListener();

        /**
         * Gets the HTTP status of the answer, or 0 when no answer came.
         */
        void onFailedListener(int status);
    }

    private final Context context;
    private final MyPreferences myPreferences;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ResponseListener listener;

    public LoginApi(Context context) {
        this.context = context;
        this.myPreferences = new MyPreferences(context);
    }

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * Each call starts its own thread and request, so two calls can run at once.
     */
    public void startLoggingIn(final String password) {
        new Thread(() -> logIn(password)).start();
    }

    private void logIn(String password) {
        // Stays 0 when the call throws before an answer arrives, such as on a timeout. If parsing
        // a success answer throws, the failure callback gets the success status instead.
        int nStatusCode = 0;
        // The user name is the one LoginActivity stored at the last login.
        String username_ = myPreferences.getEmailID();
        try {
            String companykey_ = context.getString(R.string.consumer_key);
            String udid_ = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The signature joins consumer key, user name, password and a fixed salt with colons,
            // in that order, and hashes the result with CommonMethods.md5.
            String digest_ = companykey_ + ":" + username_ + ":" + password + ":" + "YOUR_SIGNATURE_SALT";
            digest_ = CommonMethods.md5(digest_);

            // Makes a new client for each login, with 20 seconds each for connecting, reading and
            // writing.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).writeTimeout(20, TimeUnit.SECONDS).build();

            FormBody body = new FormBody.Builder()
                    .add("username", username_)
                    .add("password", password)
                    .add("consumerkey", companykey_)
                    .add("signature", digest_)
                    .add("udid", udid_)
                    .build();
            Request request = new Request.Builder()
                    .url("https://secure.fieldreports.example/app/login.json")
                    .post(body)
                    .addHeader("cache-control", "no-cache")
                    .addHeader("content-type", "application/x-www-form-urlencoded")
                    .build();

            Response response = client.newCall(request).execute();
            nStatusCode = response.code();

            if (nStatusCode == CommonMethods.Network_Status_Codes.eSuccess.getData()) {
                // getString throws when key or secret is missing, which leads to the failure path
                // before anything is saved.
                JSONObject responseObject = new JSONObject(response.body().string());
                String key = responseObject.getString("key");
                String secret = responseObject.getString("secret");
                // The base URL is optional. When it is sent, it replaces both the static
                // CommonMethods.base_url and the copy kept in MyPreferences.
                if (responseObject.has("apibaseurl")) {
                    String urlNew = responseObject.getString("apibaseurl");
                    CommonMethods.base_url = urlNew;
                    myPreferences.setBASE_URL_SERVER(urlNew);
                }

                SharedPreferences loginpreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = loginpreferences.edit();
                editor.putString("loginkey", key);
                editor.putString("loginsecret", secret);
                // commit writes synchronously, so the new key and secret are stored before the
                // success callback is posted.
                editor.commit();

                Logger.errorLog("re-login success with email = " + username_, true);
                mainHandler.post(() -> listener.onSuccessListener());
                return;
            }
            Logger.errorLog("re-login failed and status code is " + nStatusCode, true);
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.errorLog("re-login failed with exception =  " + ex.getMessage(), true);
        }

        final int status = nStatusCode;
        mainHandler.post(() -> listener.onFailedListener(status));
    }
}
