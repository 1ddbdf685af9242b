/*
 * Shows a username and password form and logs the user in against a remote JSON endpoint. The
 * login button is enabled only while both fields hold non-blank text; a tap animates the button
 * and starts run on a new thread, which posts the credentials, a consumer key, a signature and the
 * device id. run stores the HTTP status in nStatusCode and, on success, the body in result, then
 * sends message 0 or 1 to handler, which reads them on the main thread. On success the handler
 * saves the returned key and secret, registers for push messages and opens the dashboard; onCreate
 * skips the form when a key is already stored.
 */
package com.torteno;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.torteno.updatedDesign.BaseActivity;
import com.torteno.updatedDesign.Utils.Logger;
import com.torteno.updatedDesign.Utils.LoginSpannableText;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The activity is its own Runnable: run is the body of the login worker thread, and onClick routes
 * taps to startLoggingIn.
 */
public class LoginActivity extends BaseActivity implements Runnable, View.OnClickListener {

   private EditText txtUsername, txtPassword;
   private Button loginButton, registerButton;
   private MyPreferences myPreferences;
   private ProgressBar progressBar;
   /**
    * A new worker is created for each login attempt in startLoggingIn.
    */
   private Thread thread;
   /**
    * HTTP status of the latest login response, written by the worker and read by the handler's
    * default branch; it keeps its earlier value, 0 before any response, when the request throws.
    */
   private int nStatusCode;


   /**
    * A listener called when text changes
    */
   private final TextWatcher textWatcher = new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start,
                                    int count, int after) {
      }


      // Re-checks both fields after every edit of either one, so the login button tracks whether
      // both are non-blank.
      public void onTextChanged(CharSequence s, int start,
                                int before, int count) {
         enableDiableLoginButton();
      }

      public void afterTextChanged(Editable s) {
      }
   };

   /**
    * Response body of a successful login, set by the worker before it sends message 0.
    */
   private String result ="";
   /**
    * Created on the activity's thread, so the UI changes below run there rather than on the
    * worker. Message 0 means success; any other value falls to the error branch.
    */
   private final Handler handler = new Handler() {

      public void handleMessage(Message msg) {
         // Restores the button text and re-enables it first, so the form is usable again whether
         // the response succeeds, fails or fails to parse.
         stopAnimation(loginButton);
         switch (msg.what) {
            case 0:
            {
               try {
                  System.out.println("Response of Login::" + result);
                  JSONObject responseObject = new JSONObject(result);

                  // getString throws if key or secret is missing; the catch below then prints the
                  // error and the user stays on this screen.
                  String key = responseObject.getString("key");
                  String secret = responseObject.getString("secret");
                  // When the server sends apibaseurl it is set in CommonMethods for this session
                  // and saved, so onCreate can restore it on later launches.
                  if (responseObject.has("apibaseurl")){
                     String newBaseUrl = responseObject.getString("apibaseurl");
                     CommonMethods.base_url = newBaseUrl;
                     myPreferences.setBASE_URL_SERVER(newBaseUrl);
                  }

                  String userName = txtUsername.getText().toString().trim();
                  myPreferences.setEMAIL_ID(userName);
                  SharedPreferences loginpreferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
                  SharedPreferences.Editor editor = loginpreferences.edit();

                  userName = txtUsername.getText().toString().replace("+","%2B");
                  editor.putString("emailid", txtUsername.getText().toString().trim().replace("@","%40"));
                  // This loginkey is what onCreate checks to skip the form on later launches.
                  editor.putString("loginkey", key);
                  editor.putString("loginsecret", secret);
                  // commit writes synchronously, so the key is stored before the dashboard starts.
                  editor.commit();
                  String str = loginpreferences.getString("sendreceivedused", null);

                  enableNotification();

                  // start another Activity
                  Intent intent = new Intent(LoginActivity.this, com.torteno.updatedDesign.dashboard.MainActivity.class);
                  startActivity(intent);
                  // finish removes this screen so back navigation from the dashboard does not
                  // return to the login form.
                  finish();

               } catch (Exception e) {
                  e.printStackTrace();
               }
               break;
            }

            default:
            {
               // Only unauthorized, payment-required, bad-request and server-error codes show a
               // dialog; any other code, or an exception that left nStatusCode unchanged, just
               // restores the button.
               if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized.getData()) {
                  CommonMethods.showCutomMessage("Login Error", CommonMethods.UNAUTHORISED_ACCESS_ERROR_MSG, LoginActivity.this);
               } else if (nStatusCode == CommonMethods.Network_Status_Codes.ePaymentRequired.getData()) {
                  CommonMethods.showCutomMessage("Login Error", CommonMethods.PAYMENT_DUE_MSG, LoginActivity.this);
               } else if (nStatusCode == CommonMethods.Network_Status_Codes.eBadRequest.getData() || nStatusCode == CommonMethods.Network_Status_Codes.eServerError.getData()) {
                  CommonMethods.showCutomMessage("Login Error", CommonMethods.SERVER_ERROR_MSG, LoginActivity.this);
               }
               break;
            }
         }
      }
   };


   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_login);

      progressBar = findViewById(R.id.progressBar);
      progressBar.setVisibility(View.GONE);
      txtUsername = findViewById(R.id.edit_username);
      txtPassword = findViewById(R.id.edit_password);
      // Both fields share one watcher, and that watcher reads loginButton, so no text may change
      // before loginButton is found below.
      txtUsername.addTextChangedListener(textWatcher);
      txtPassword.addTextChangedListener(textWatcher);
      // Must be found before enableDiableLoginButton runs next, which sets its first enabled state
      // from the fields.
      loginButton = findViewById(R.id.login_button);

      //initially disable login button
      enableDiableLoginButton();
      registerButton = findViewById(R.id.register_button);
      myPreferences = new MyPreferences(LoginActivity.this);

      loginButton.setOnClickListener(this);
      registerButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Registration happens in the browser; this screen only opens the page.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.fieldreports.example/registration"));
            startActivity(intent);

         }
      });


      SharedPreferences loginpreferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
      // A non-empty stored loginkey means an earlier login succeeded, so the base URL saved then
      // is restored and the dashboard opens without showing the form.
      String loginkey = loginpreferences.getString("loginkey", null);

      // already logged in: go straight to the dashboard
      if (loginkey != null && loginkey.length() > 0) {
         enableNotification();
         CommonMethods.base_url = myPreferences.getBASE_URL_SERVER();
         Intent intent = new Intent(LoginActivity.this, com.torteno.updatedDesign.dashboard.MainActivity.class);
         startActivity(intent);
         finish();
      }


   }

   private void startLoggingIn() {
      // Checked again here because onClick also starts a login from loginView, whose state the
      // watcher does not manage.
      if (txtUsername.getText().toString().trim().length() > 0 && txtPassword.getText().toString().trim().length() > 0) {
         if (CommonMethods.isNetworkConnected(this)) {
            // The progress bar stays hidden; the animated button text set next is the busy
            // indicator.
            progressBar.setVisibility(View.GONE);
            //Animate button text
            startAnimation(loginButton);
            // Disabling the button blocks repeat taps while the worker runs; stopAnimation in the
            // handler re-enables it.
            loginButton.setEnabled(false);
            Log.d(TAG, "startLoggingIn: starting threads");
            thread = new Thread(this);
            thread.start();
         } else {
            CommonMethods.showCutomMessage(CommonMethods.NO_NETWORK, CommonMethods.NOT_CONNETED_TO_INTERNET, LoginActivity.this);
         }

      } else {
         Toast.makeText(getApplicationContext(), "Enter User Name And Password", Toast.LENGTH_LONG).show();
      }
   }

   @Override
   public void onClick(View v) {
      switch (v.getId()) {
         case R.id.login_button:
         // Both ids start the same login.
         case R.id.loginView:
            startLoggingIn();
            break;
      }

   }


   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.login, menu);
      return true;
   }


   @Override
   public void run() {
      Log.d(TAG, "run: method called for login api");
      try {

         // The signature input is the consumer key, trimmed username, trimmed password and a fixed
         // salt joined with ':', so key K, user u and password p give "K:u:p:" plus the salt,
         // which is then passed through CommonMethods.md5.
         String companykey_ = getString(R.string.consumer_key);
         String username_ = txtUsername.getText().toString().trim();
         String password_ = txtPassword.getText().toString().trim();
         // ANDROID_ID identifies this device and is sent as udid.
         String udid_ = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
         String digest_ = companykey_ + ":" + username_ + ":" + password_ + ":" + "YOUR_SIGNATURE_SALT";
         digest_ = CommonMethods.md5(digest_);

         OkHttpClient.Builder builder = new OkHttpClient.Builder();

         // Connect, read and write each time out after 20 seconds; a timeout throws into the catch
         // below, which reports failure through message 1.
         OkHttpClient client = builder.connectTimeout(20, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).writeTimeout(20, TimeUnit.SECONDS).build();

         FormBody body = new FormBody.Builder()
                 .add("username", txtUsername.getText().toString().trim())
                 .add("password", txtPassword.getText().toString().trim())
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

         // execute blocks until the response arrives, which is why the call runs on the worker and
         // not the main thread.
         Response response = client.newCall(request).execute();
         nStatusCode = response.code();

         // The body is read only for a success status; result and nStatusCode are set before the
         // message is sent so the handler sees them.
         if (nStatusCode == CommonMethods.Network_Status_Codes.eSuccess.getData()) {
            result = response.body().string();
            Logger.errorLog("login success with email = " + txtUsername.getText().toString().trim(), true);
            handler.sendEmptyMessage(0);
         }
         else
         {
            Logger.errorLog("login failed and status code is " +  nStatusCode, true);
            handler.sendEmptyMessage(1);
         }

      } catch (Exception ez) {
         ez.printStackTrace();
         Logger.errorLog("login failed with exception =  " + ez.getMessage(), true);
         handler.sendEmptyMessage(1);
      }

   }

   /**
    * Builds a client with 5-second timeouts, redirect following including between HTTP and HTTPS,
    * retry on connection failure and no response cache, passing the builder through
    * enableTls12OnPreLollipop before building.
    */
   private OkHttpClient getNewHttpClient() {
      OkHttpClient.Builder bld = new OkHttpClient.Builder()
              .followRedirects(true)
              .followSslRedirects(true)
              .retryOnConnectionFailure(true)
              .cache(null)
              .connectTimeout(5, TimeUnit.SECONDS)
              .writeTimeout(5, TimeUnit.SECONDS)
              .readTimeout(5, TimeUnit.SECONDS);

      bld = enableTls12OnPreLollipop(bld);

      return bld.build();
   }
   /**
    * Returns the builder it is given without changes.
    */
   public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
      return client;
   }

   /**
    * Called from onCreate and on every text change in either field; whitespace-only input counts
    * as empty.
    */
   public void enableDiableLoginButton() {
      String userName = txtUsername.getText().toString().trim();
      String password = txtPassword.getText().toString().trim();
      if (userName.length() > 0 && password.length() > 0) {
         loginButton.setEnabled(true);
      } else {
         loginButton.setEnabled(false);
      }
   }

   //shows the animated login text on the given view
   private void startAnimation(View v) {
      // The spannable takes the log_in_button text, the application context and the view itself.
      final LoginSpannableText spannableText = new LoginSpannableText(
              getResources().getString(R.string.log_in_button),
              getApplicationContext(),
              v);
      // Button extends TextView, so both branches set the same text; any other view type is left
      // unchanged.
      if (v instanceof Button) {
         ((Button) v).setText(spannableText);
      } else if (v instanceof TextView) {
         ((TextView) v).setText(spannableText);
      }

   }



   /**
    * Undoes startAnimation: puts back the plain login label, re-enables the view and hides the
    * progress bar.
    */
   private void stopAnimation(View v) {
      if (v instanceof Button) {
         ((Button) v).setText(getString(R.string.login));
      } else if (v instanceof TextView) {
         ((TextView) v).setText(getString(R.string.login));
      }
      v.setEnabled(true);
      progressBar.setVisibility(View.GONE);
   }

   void enableNotification()
   {
      // checkDevice and checkManifest run before any registration; an empty registration id means
      // none is stored, so register is called only then, with the sender id from CommonMethods.
      GCMRegistrar.checkDevice(this);
      GCMRegistrar.checkManifest(this);
      String regId = GCMRegistrar.getRegistrationId(this);
      if (regId.equals("")) {
         GCMRegistrar.register(this, CommonMethods.pushnotification_SenderID);
      } else {
         Log.d("GCM", "Already Registered = " + regId);
      }
   }

}
