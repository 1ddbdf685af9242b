/*
 * Keeps one static OkHttpClient and offers blocking GET and PUT calls through it. The client uses
 * TLS 1.2 and answers digest or basic challenges with the login stored in the default shared
 * preferences. okhttpclient must run before any request method, because the client stays null
 * until then. Calling okhttpclient again replaces the client, for example after the stored login
 * changes. Each request method logs the call and returns the raw Response. If the call fails, the
 * method returns null instead of throwing.
 */
package com.torteno;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;

import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.torteno.updatedDesign.Utils.Logger;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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

public class HttpRequest {
    private final String TAG = "HttpRequest";
    /**
     * Static, so it holds the URL of the last getData call made by any instance.
     */
    public static String old_url;

    /**
     * Stays null until okhttpclient succeeds; every request method calls through it.
     */
    public static OkHttpClient client = null;

    public static void okhttpclient(Context con) {
        try {
            SharedPreferences prefs;
            prefs = PreferenceManager.getDefaultSharedPreferences(con);

            // Either value is null while no login has been stored in preferences.
            String userName = prefs.getString("loginkey", null);

            String Password = prefs.getString("loginsecret", null);

            //Use the platform's default trust store to validate server certificates
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

            // TLSv1.2 is requested by name here, while GCMIntentService asks for plain "TLS".
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            sc.init(null, new TrustManager[] {trustManager}, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sc.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            builder.sslSocketFactory(sslSocketFactory, trustManager);

            //set authenticator
            final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
            final Credentials credentials = new Credentials(userName, Password);

            final DigestAuthenticator digestAuthenticator = new DigestAuthenticator(credentials);
            final BasicAuthenticator basicAuthenticator = new BasicAuthenticator(credentials);

            // Both schemes are registered, so the same credentials answer either a digest or a
            // basic challenge.
            final DispatchingAuthenticator authenticator = new DispatchingAuthenticator.Builder()
                    .with("digest", digestAuthenticator)
                    .with("basic", basicAuthenticator)
                    .build();

            // No timeouts are set, so OkHttp's defaults apply. The decorator keeps authenticators
            // in authCache so that later requests on this client can authenticate without another
            // challenge.
            client = builder.authenticator(new CachingAuthenticatorDecorator(authenticator, authCache)).build();

        } catch (Exception e) {
            // On failure, client keeps its previous value, which is null if no earlier call
            // succeeded.
            Logger.exceptionLog("HttpRequest okhttpclient: ", e);
        }
    }

    /**
     * Blocks the calling thread, so it must not run on the main thread.
     */
    public Response getData(String url) {
        Response response = null;
        Logger.errorLog("HttpRequest getData = " + url, true);
        old_url = url;
        try {

            Log.d("HttpRequest", "getData: hitting url = " + url);

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            // A non-2xx status still yields a Response; null comes back only when the call throws.
            // The caller owns the Response and should close it or read its body.
            response = client.newCall(request).execute();

        } catch (Exception e) {
            Logger.errorLog("getData: exception in hitting url = " + url + "exception is = " + e.getMessage(), true);
        }
        return response;
    }

    public Response putData(String url, String imagePath, Context con) throws Exception {
        Response response = null;
        Logger.errorLog("HttpRequest putData url = " + url + " ImagePath = " + imagePath, true);
        MediaType mediaType = MediaType.parse("image/jpg");
        //Read image as byte array
        Bitmap bm = BitmapFactory.decodeFile(imagePath);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Re-encodes the image as JPEG at quality 90, whatever format the file had.
        bm.compress(Bitmap.CompressFormat.JPEG, 90, baos); //bm is the bitmap object
        byte[] imageByteArray = baos.toByteArray();

        try {

            Request request = new Request.Builder().url(url).put(RequestBody.create(mediaType, imageByteArray)).addHeader("Content-Type", "image/jpeg").addHeader("Accept", "text/json").build();

            response = client.newCall(request).execute();

        } catch (Exception e) {
            Logger.errorLog("putData url = " + url + " ImagePath = " + imagePath + " exception = " + e.getMessage(), true);
        }

        return response;

    }

    /**
     * Failures are logged and return null; nothing is thrown from inside the try.
     */
    public Response putJasonData(String url, String requestBody, Context con) throws RuntimeException {
        Response response = null;
        Logger.errorLog("HttpRequest putJasonData url = " + url + " jsonString = " + requestBody, true);

        MediaType mediaType = MediaType.parse("");

        try {
            // The body text is sent as it is, with the text/json type set through the Content-Type
            // header.
            Request request = new Request.Builder().url(url).put(RequestBody.create(mediaType, requestBody)).addHeader("Content-Type", "text/json").addHeader("Accept", "text/json").build();

            response = client.newCall(request).execute();
        } catch (Exception e) {
            Logger.errorLog("putJasonData  failed: url = " + url + " jsonString = " + requestBody + "  exception is = " + e.getMessage(), true);
        }
        return response;
    }
}
