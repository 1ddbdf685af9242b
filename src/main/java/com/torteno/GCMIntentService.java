/*
 * Receives push-service callbacks and acts on each one. A registration or unregistration passes
 * the device's ANDROID_ID and then the registration id, in that order, to a background task. That
 * task posts a form to the backend with digest authentication. An incoming message is shown both
 * as a toast on the main thread and as a tray notification keyed by its id. Both tasks read the
 * login credentials from the default shared preferences and try up to MAX_ATTEMPTS times. They
 * drop the device's push registration if the last try throws. regContext is set by each callback
 * just before its task starts, and the tasks use it for preferences, registrar calls and dialogs.
 */
package com.torteno;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.torteno.updatedDesign.dashboard.MainActivity;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String LOG_TAG = "GetAClue::GCMIntentService";
	/**
	 * Context of the latest register or unregister callback, shared by both task types; a later
	 * callback replaces it for any task still running.
	 */
	Context regContext;

	/** Tries of each register or unregister post, BACKOFF_MILLI_SECONDS apart. */
	private static final int MAX_ATTEMPTS = 5;
	/**
	 * With five tries, a task that never succeeds sleeps four times, 4 × 2000 = 8000 ms in all, on
	 * top of the time each request itself takes.
	 */
	private static final long BACKOFF_MILLI_SECONDS = 2000;

	 public GCMIntentService()
	 {
	 	// The sender id handed to the base class is the project id that push registrations are
	 	// made under.
	 	super(CommonMethods.pushnotification_SenderID);
	  Log.i(CommonMethods.TAG,"GCMIntentService constructor called");
	 }

	/**
	 * Method called on device registered
	 */
	@Override
	protected void onRegistered(Context context, String registrationId) {
	  Log.i(CommonMethods.TAG,"GCMIntentService onRegistered called");
		// Get the Device ID

   Log.i(CommonMethods.TAG,"Registration id is: " + registrationId);
		// ANDROID_ID goes first and the registration id second in sendData; doInBackground reads
		// them back by these exact positions.
		String deviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		Log.d(CommonMethods.TAG, "deviceId = " + deviceId);

    ArrayList<String> sendData = new ArrayList<String>();
		sendData.add(deviceId);
		sendData.add(registrationId);

		// Stored before the task starts because the task reads preferences, calls the registrar
		// and shows dialogs through regContext.
		regContext = context;
		// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting
		// behind them on the default serial executor.
		new RegistrationToServerOperation().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, sendData);

	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {

		// Get the Device ID
		String deviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		Log.d("LOG_TAG", "deviceId = " + deviceId);

    ArrayList<String> sendData = new ArrayList<String>();
		sendData.add(deviceId);
		sendData.add(registrationId);

		regContext = context;

		// execute() uses the default serial executor, so this task waits behind any other
		// AsyncTask started the same way.
		new UnRegistrationToServerOperation().execute(sendData);
	}

	/**
	 * Method called on Receiving a new message
	 */
	@Override
	protected void onMessage(final Context context, final Intent intent) {
		Log.i(CommonMethods.TAG,"GCMIntentService onMessage called");
		Bundle extras = intent.getExtras();
   if(extras != null)
    Log.i(CommonMethods.TAG,"has some thing");
   else
     Log.i(CommonMethods.TAG,"has NO thing");

		// The message text and the id come from the extras "message" and "id"; either is null when
		// the payload lacks that key.
		String receivedFrom = intent.getStringExtra("from");
		String collapse_key = intent.getStringExtra("collapse_key");
		String message = intent.getStringExtra("message");
		String MsgId = intent.getStringExtra("id");


    Log.i(CommonMethods.TAG,"from : " + receivedFrom);
    Log.i(CommonMethods.TAG,"collapse_key : " + collapse_key);
    Log.i(CommonMethods.TAG,"Message : " + intent.getStringExtra("message"));
    Log.i(CommonMethods.TAG,"ID : " + MsgId);
    Set<String> keys = extras.keySet();

    for (String key: keys)
     Log.i(CommonMethods.TAG,"KEY : " + key);

    // This callback runs on the service's worker thread, and a toast must be created and shown on
    // the main thread, so the work is posted to the main looper.
    Handler mHandler = new Handler(Looper.getMainLooper());
    mHandler.post(new Runnable() {
     @Override
     public void run() {

      Toast toast = Toast.makeText(context, intent.getStringExtra("message"), Toast.LENGTH_LONG);
      View toastView = toast.getView();

      // A text toast has no view of its own from Android 11 (API 30) on, for apps that target it.
      if (toastView != null) {
      toastView.setBackgroundColor(Color.parseColor("#C23926"));
      TextView toastText = toastView.findViewById(android.R.id.message);
      toastText.setTextColor(Color.WHITE);
      }

      toast.show();


     }
    });



    // The id becomes the notification id. A missing id or the text "null" gives 0, so all such
    // messages replace one another in the tray. An id of "42" gives notification 42, and a later
    // "42" replaces it. A non-numeric id makes parseInt throw NumberFormatException, so no
    // notification is posted for it.
    int iMsgId = 0;
     if(MsgId == null)
     {
      Log.d(CommonMethods.TAG, "MsgId == null");

      iMsgId = 0;
     }
     else if(MsgId.equalsIgnoreCase("null"))
     {
      Log.d(CommonMethods.TAG, "MsgId.equalsIgnoreCase(null)");
      iMsgId = 0;
     }
     else{
      iMsgId = Integer.parseInt(MsgId);
     }

    // The notification title is always "ROS"; the body is the message text.
    generateNotification(context, message,"ROS",iMsgId);
	}

	/**
	 * Method called on Error
	 */
	@Override
	protected void onError(Context context, String errorId) {
		// Only logs the error id; no retry or state change follows.
		Log.i(CommonMethods.TAG,"GCMIntentService onError called: " + errorId);

	}

	/**
	 * Posts task=register with the device and app details, retrying until the backend returns
	 * eSuccess, at most MAX_ATTEMPTS times.
	 */
	private class RegistrationToServerOperation extends
			AsyncTask<ArrayList<String>, Void, ArrayList<String>> {

		// Each task keeps its own answer, so a register and an unregister running at the same time
		// do not read each other's.
		int nStatusCode;
		/**
		 * Body of the latest response read by this task.
		 */
		String result = "";

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... params) {
			// Stays empty; onPostExecute decides what to show from nStatusCode instead.
			ArrayList<String> arlRet = new ArrayList<String>();

			ArrayList<String> sendData = params[0];
			String deviceId = sendData.get(0);
			String regId = sendData.get(1);

			// Form field names. The registration id is sent under devicetoken and the ANDROID_ID
			// under deviceuid.
			final String deviceuid = "deviceuid";
			final String STR_DEVICE_TOKEN = "devicetoken";
			final String STR_DEVICE_MODEL = "devicemodel";
			final String STR_DEVICE_VERSION = "deviceversion";
			final String STR_PUSHALERT = "pushalert";
			final String appname = "appname";
			final String appversion = "appversion";
			String registration_id = regId;
			String deviceuid_id = deviceId;
			String device_token = regId;
			String device_model = android.os.Build.MODEL;
			String device_version = android.os.Build.VERSION.RELEASE;
			String pushalert = "enabled";
			String app_name = getString(R.string.app_name);
			// Stays empty if the package lookup fails, so appversion is then sent blank.
			String app_version = "";

			try {
				PackageManager manager = getPackageManager();
				PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
				app_version = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			Log.e(CommonMethods.TAG, "deviceuid = " + deviceuid_id);
			Log.e(CommonMethods.TAG, "devicetoken = " + device_token);
			Log.e(CommonMethods.TAG, "devicemodel = " + device_model);
			Log.e(CommonMethods.TAG, "deviceversion = " + device_version);
			Log.e(CommonMethods.TAG, "pushalert = " + pushalert);
			Log.e(CommonMethods.TAG, "appname = " + app_name);
			Log.e(CommonMethods.TAG, "appversion = " + app_version);


			Log.e("BUZZADOR", "Registration = " + registration_id);
			Log.e("BUZZADOR", "Device ID = " + deviceuid_id);

			result = "";

			try {

				// Each pass repeats the whole POST until nStatusCode equals eSuccess or
				// MAX_ATTEMPTS passes were made. Credentials are re-read and the client is rebuilt
				// on every pass, so values changed in preferences take effect on the next try.
				int nAttempt = 0;
				// If every try throws, nAttempt runs from 0 to 4 with four sleeps, and the catch
				// at nAttempt 4 unregisters the device. If the second try returns eSuccess, the
				// loop ends after a single sleep.
				do {
					if (nAttempt > 0) {
						Thread.sleep(BACKOFF_MILLI_SECONDS);
					}

					String strPostData = "";
					// Values are joined as they are, without URL encoding, so a value holding '&'
					// or '=' splits into extra form fields on the server side.
					strPostData =  "task=" + "register" + "&" + deviceuid + "=" + deviceuid_id + "&" + STR_DEVICE_TOKEN + "=" + device_token + "&" + STR_DEVICE_MODEL + "=" + device_model + "&" + STR_DEVICE_VERSION + "=" + device_version + "&" + STR_PUSHALERT + "=" + pushalert + "&" + appname + "=" + app_name + "&" + appversion + "=" + app_version;
					MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");
					SharedPreferences prefs;
					prefs = PreferenceManager.getDefaultSharedPreferences(regContext);

					// Either value is null while no login has been stored in preferences.
					String userName = prefs.getString("loginkey", null);

					String Password = prefs.getString("loginsecret", null);

					//Use the platform's default trust store to validate server certificates
					TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					trustManagerFactory.init((KeyStore) null);
					// OkHttp needs this trust manager passed together with the socket factory
					// built from it.
					X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

					SSLContext sc;
					sc = SSLContext.getInstance("TLS");
					// Null key managers mean no client certificate is offered during the
					// handshake.
					sc.init(null, new TrustManager[] {trustManager}, new SecureRandom());
					SSLSocketFactory sslSocketFactory = sc.getSocketFactory();

					OkHttpClient.Builder builder = new OkHttpClient.Builder();
					builder.sslSocketFactory(sslSocketFactory, trustManager);

					//set authenticator
					final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
					final Credentials credentials = new Credentials(userName, Password);
					final BasicAuthenticator basicAuthenticator = new BasicAuthenticator(credentials);
					final DigestAuthenticator digestAuthenticator = new DigestAuthenticator(credentials);

					// Only the digest scheme is registered with this dispatcher.
					final DispatchingAuthenticator authenticator = new DispatchingAuthenticator.Builder()
							.with("digest", digestAuthenticator)
							.build();

					// The cache map lets the decorator reuse authentication data on later requests
					// from this client. A new map and client are made on each pass, so nothing
					// carries over between passes.
					builder.authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
							.connectTimeout(20, TimeUnit.SECONDS) // connect timeout
							.readTimeout(20, TimeUnit.SECONDS)
							.writeTimeout(20, TimeUnit.SECONDS);

					OkHttpClient client = builder.build();

					try {
						Request request = new Request.Builder()
								.url("https://secure.app-backend.example/google-gcm-cb")
								.post(RequestBody.create(mediaType, strPostData))
								.build();

						// execute() blocks this background thread until a response arrives or a 20
						// s timeout fires.
						Response response = client.newCall(request).execute();

						// A pass that throws leaves the previous nStatusCode in place, and
						// onPostExecute reads whatever was stored last.
						nStatusCode = response.code();

						// string() reads the whole body and closes it.
						result = response.body().string();
					}
					catch (Exception e) {
						e.printStackTrace();
						// The device gives up its registration only when the last try fails too.
						if (nAttempt == MAX_ATTEMPTS - 1) {
							// Checks the device and manifest first, then asks the push service to
							// drop this device's registration.
							GCMRegistrar.checkDevice(regContext);
							GCMRegistrar.checkManifest(regContext);
							GCMRegistrar.unregister(regContext);
						}
					}
				} while (nStatusCode != CommonMethods.Network_Status_Codes.eSuccess.getData() && ++nAttempt < MAX_ATTEMPTS);
			} catch (Exception e1) {
				// Reached when setting up TLS, the client or the sleep throws; the device is
				// unregistered at once, with no further tries.
				e1.printStackTrace();
				GCMRegistrar.checkDevice(regContext);
				GCMRegistrar.checkManifest(regContext);
				GCMRegistrar.unregister(regContext);
			}

			return arlRet;

		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {

			// Only these four codes lead to a dialog. Success and any other code show nothing.
			// nStatusCode stays 0 when no try got a response.
			if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized
					.getData()) {

				CommonMethods.showCutomMessage("Login Error", "Unathorized access to register.", regContext);
			}  else if (nStatusCode == CommonMethods.Network_Status_Codes.ePaymentRequired
					.getData()) {

				CommonMethods.showCutomMessage("Login Error",CommonMethods.PAYMENT_DUE_MSG, regContext);
			} else if (nStatusCode == CommonMethods.Network_Status_Codes.eBadRequest
					.getData()) {

				CommonMethods.showCutomMessage("Login Error",CommonMethods.SERVER_ERROR_MSG, regContext);
			} else if (nStatusCode == CommonMethods.Network_Status_Codes.eServerError
					.getData()) {

				CommonMethods.showCutomMessage("Login Error",CommonMethods.SERVER_ERROR_MSG, regContext);
			}
		}

	}

	/**
	 * Posts the unregister form with operating_system=android and both push opt flags set to "0",
	 * retrying until eSuccess, at most MAX_ATTEMPTS times.
	 */
	private class UnRegistrationToServerOperation extends
			AsyncTask<ArrayList<String>, Void, ArrayList<String>> {

		/**
		 * Status of the last response read, or 0 if none was read; both the retry loop and
		 * onPostExecute check it.
		 */
		int nStatusCode;
		String result = "";

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... params) {
			ArrayList<String> arlRet = new ArrayList<String>();

			ArrayList<String> sendData = params[0];
			String deviceId = sendData.get(0);
			String regId = sendData.get(1);

			final String operating_system = "operating_system";
			final String device_token = "device_token";
			final String reg_id = "reg_id";
			final String androidpushopt = "androidpushopt";
			final String iphonepushopt = "iphonepushopt";

			// Here the ANDROID_ID is sent as device_token and the registration id as reg_id. In
			// the register form, by contrast, devicetoken carries the registration id.
			String s_device_token = deviceId;
			String s_reg_id = regId;

			Log.d("C2DM", "Sending registration ID to my application server");

			try {

				SharedPreferences prefs;
				prefs = PreferenceManager
						.getDefaultSharedPreferences(regContext);

				// Either value is null while no login has been stored in preferences.
				String userName = prefs.getString("loginkey", null);

				String Password = prefs.getString("loginsecret", null);


				//Use the platform's default trust store to validate server certificates
				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init((KeyStore) null);
				X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

				SSLContext sc;
				sc = SSLContext.getInstance("TLS");
				sc.init(null, new TrustManager[] {trustManager}, new SecureRandom());
				SSLSocketFactory sslSocketFactory = sc.getSocketFactory();

				OkHttpClient.Builder builder = new OkHttpClient.Builder();
				builder.sslSocketFactory(sslSocketFactory, trustManager);

				//set authenticator
				final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
				final Credentials credentials = new Credentials(userName, Password);
				final BasicAuthenticator basicAuthenticator = new BasicAuthenticator(credentials);
				final DigestAuthenticator digestAuthenticator = new DigestAuthenticator(credentials);

				final DispatchingAuthenticator authenticator = new DispatchingAuthenticator.Builder()
						.with("digest", digestAuthenticator)
						.build();

				builder.authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
						.connectTimeout(20, TimeUnit.SECONDS) // connect timeout
						.readTimeout(20, TimeUnit.SECONDS)
						.writeTimeout(20, TimeUnit.SECONDS);

				// Unlike registration, the client and form are built once before the loop, so
				// every retry reuses the same client and credentials.
				OkHttpClient client = builder.build();

				String s_operating_system = "android";
				String s_androidpushopt = "0";
				String s_iphonepushopt = "0";

				String strPostData = "";
				strPostData =  operating_system + "=" + s_operating_system + "&" + device_token + "=" + s_device_token + "&" + reg_id + "=" + s_reg_id + "&" + androidpushopt + "=" + s_androidpushopt + "&" + iphonepushopt + "=" + s_iphonepushopt;
				MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");

				int nAttempt = 0;
				// Same retry rule as registration: up to MAX_ATTEMPTS posts, BACKOFF_MILLI_SECONDS
				// apart, stopping at the first eSuccess.
				do {
					if (nAttempt > 0) {
						Thread.sleep(BACKOFF_MILLI_SECONDS);
					}

					try {
						Request request = new Request.Builder()
								.url("https://secure.app-backend.example/google-gcm-cb")
								.post(RequestBody.create(mediaType, strPostData))
								.build();

						Response response = client.newCall(request).execute();

						nStatusCode = response.code();

						result = response.body().string();

					} catch (Exception e) {
						e.printStackTrace();
						// As in registration, only a throw on the final try drops the push
						// registration with the registrar.
						if (nAttempt == MAX_ATTEMPTS - 1) {
							GCMRegistrar.checkDevice(regContext);
							GCMRegistrar.checkManifest(regContext);
							GCMRegistrar.unregister(regContext);
						}
					}

				} while (nStatusCode != CommonMethods.Network_Status_Codes.eSuccess
						.getData() && ++nAttempt < MAX_ATTEMPTS);
			} catch (Exception e) {
				// Reached when TLS or client setup or the sleep throws; the registrar is told to
				// unregister without further tries.
				e.printStackTrace();
				GCMRegistrar.checkDevice(regContext);
				GCMRegistrar.checkManifest(regContext);
				GCMRegistrar.unregister(regContext);
			}

			return arlRet;

		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {

			if (nStatusCode == CommonMethods.Network_Status_Codes.eSuccess
					.getData()) {

				char[] charJsonData = UnRegistrationToServerOperation.this.result.toCharArray();

				for (int i = 0; i < charJsonData.length; i++) {
					char c = charJsonData[i];
				}
			}
			else if (nStatusCode == CommonMethods.Network_Status_Codes.eUnathorized
					.getData()) {

				// Error codes map to the same dialogs as registration, except for its own text on
				// unauthorized.
				CommonMethods.showCutomMessage("Login Error", "Unathorized access to Unregister." , regContext);

			}  else if (nStatusCode == CommonMethods.Network_Status_Codes.ePaymentRequired
					.getData()) {

				CommonMethods.showCutomMessage("Login Error",CommonMethods.PAYMENT_DUE_MSG, regContext);
			} else if (nStatusCode == CommonMethods.Network_Status_Codes.eBadRequest
					.getData()) {

				CommonMethods.showCutomMessage("Login Error",CommonMethods.SERVER_ERROR_MSG, regContext);
			} else if (nStatusCode == CommonMethods.Network_Status_Codes.eServerError
					.getData()) {

				CommonMethods.showCutomMessage("Login Error",CommonMethods.SERVER_ERROR_MSG, regContext);
			}
		}

	}


  /**
   * Posts a tray notification that opens MainActivity when tapped; a later notification with the
   * same iMsgId replaces the earlier one.
   */
  private static void generateNotification(Context context, String message,String alertname, int iMsgId) {
   NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

   Intent i = new Intent(context, MainActivity.class);
   // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and closes activities
   // above it. The intent is then delivered to that instance instead of creating a new one.
   i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
   // Request code 0 with an equal intent each time means every notification shares one
   // PendingIntent.
   PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_MUTABLE);

   Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

   // From Android 8 (API 26) on, a notification shows only on a channel the app has created.
   final String channelId = "GCMIntentService";
   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    // The channel's visible name is the package name. Creating a channel whose id already exists
    // keeps that channel, so this call can run on every message.
    notificationManager.createNotificationChannel(new NotificationChannel(channelId, context.getPackageName(), NotificationManager.IMPORTANCE_DEFAULT));
   }

   NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
     .setContentTitle(alertname)
     .setContentText(message)
     .setContentIntent(pendingIntent)
     .setSmallIcon(R.drawable.ic_launcher)
     .setLights(Color.YELLOW, 1, 2)
     .setAutoCancel(true)
     .setSound(notificationSound);

   Notification notification = builder.build();

   notificationManager.notify(iMsgId, notification);
  }

}
