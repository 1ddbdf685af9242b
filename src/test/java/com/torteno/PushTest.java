/*
 * Covers push messages after login: registering the device so the test server records its token,
 * turning a received message into a notification and a toast that open the dashboard, showing the
 * refusal messages when the server rejects a signed registration and unregistration, and finishing
 * a registration whose first post fails. Robolectric only records service starts, so each test
 * runs the GCM intent service by hand with the intent the app's receiver started. The tokens the
 * server saved are read back from its devices file.
 */
package com.torteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;
import com.torteno.updatedDesign.dashboard.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /** Where the stand-in server that build/test.sh starts keeps the push tokens. */
    private static final Path DEVICES = Paths.get("target/stub-data/devices.json");

    @Test
    public void loggingInRegistersTheDeviceForPush() {
        Session.logInToDashboard();
        // The registration that login set off needs its GCM service run before any registration id
        // appears.
        runGcmService();
        // Polls until GCMRegistrar reports a registration id for the app.
        Session.waitFor(() -> !GCMRegistrar.getRegistrationId(Session.app()).isEmpty());
        String token = GCMRegistrar.getRegistrationId(Session.app());
        // The stand-in keeps the token under the device id once the call-back (Digest) got through.
        Session.waitFor(() -> devices().contains("\"deviceuid\":\"robolectric-device\",\"devicetoken\":\"" + token + "\""));
        assertTrue(devices().contains("\"user\":\"" + Session.USER + "\""));
    }

    @Test
    public void aPushedMessageShowsANotificationThatOpensTheDashboard() throws Exception {
        Session.logInToDashboard();
        // What the login started (the dashboard, the push registration) is not this test's.
        shadowOf(Session.app()).clearStartedServices();
        // Clearing both queues makes the service and activity read later come from this broadcast
        // and the notification, not from login.
        shadowOf(Session.app()).clearNextStartedActivities();
        // The broadcast is aimed at the app's own package and carries the message text and an id,
        // as a push delivery does.
        Session.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(Session.app().getPackageName()).putExtra("message", "Report 7 needs your review").putExtra("id", "42"));
        runGcmService();

        NotificationManager manager = (NotificationManager) Session.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The id extra 42 becomes the notification id, so the notification is looked up under 42
        // once it is posted.
        Session.waitFor(() -> shadowOf(manager).getNotification(42) != null);
        Notification notification = shadowOf(manager).getNotification(42);
        assertEquals("Report 7 needs your review", shadowOf(notification).getContentText());
        // The channel the notification names must exist in the notification manager.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertEquals("Report 7 needs your review", ShadowToast.getTextOfLatestToast());

        // Firing the content intent does what a tap does; the started activity is then run to show
        // that the dashboard opens.
        notification.contentIntent.send();
        Intent opened = shadowOf(Session.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        Session.open(opened, MainActivity.class);
    }

    @Test
    public void aRefusedRegistrationAndUnregistrationEachEndWithTheirMessage() {
        Session.logInToDashboard();
        // The server no longer takes the secret this device signs its push call-backs with.
        PreferenceManager.getDefaultSharedPreferences(Session.app()).edit().putString("loginsecret", "stale").commit();
        // One service instance takes two commands: the first registers, and the second, with the
        // intent the receiver started for the withdrawal, unregisters; both calls are signed with
        // the stale secret and refused.
        ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class,
                Session.startedService(GCMIntentService.class)).create().startCommand(0, 1);
        // Google's push service withdraws the registration, telling the app through its receiver.
        Session.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .setPackage(Session.app().getPackageName()).putExtra("unregistered", Session.app().getPackageName()));
        service.withIntent(Session.startedService(GCMIntentService.class)).startCommand(0, 2);

        // Both refusal texts, spelled as the app shows them, must appear among the shown alerts,
        // in either order.
        Session.waitFor(() -> messages().containsAll(Arrays.asList("Unathorized access to register.", "Unathorized access to Unregister.")));
    }

    @Test
    public void aRegistrationWhoseFirstPostFailsGoesThroughWithoutUnregistering() throws Exception {
        Session.logInToDashboard();
        // Taken from the services login started, before the trust store changes.
        Intent registration = Session.startedService(GCMIntentService.class);
        // The first post meets a network fault: the connection to the server is not trusted.
        String trusted = System.getProperty("javax.net.ssl.trustStore");
        // Pointing the SSL trust store at the JDK's default cacerts makes the connection to the
        // test server untrusted, so the first post fails with a network error.
        System.setProperty("javax.net.ssl.trustStore", System.getProperty("java.home") + "/lib/security/cacerts");
        try {
            Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
            // The sleep keeps the untrusted store in place while the first post is made; finally
            // puts the earlier value back.
            Thread.sleep(1000);
        } finally {
            System.setProperty("javax.net.ssl.trustStore", trusted);
        }
        String token = GCMRegistrar.getRegistrationId(Session.app());
        // The token still reaches the server, so a later post went through.
        Session.waitFor(() -> devices().contains("\"deviceuid\":\"robolectric-device\",\"devicetoken\":\"" + token + "\""));
        // Nothing withdrew the registration meanwhile.
        for (Intent started; (started = shadowOf(Session.app()).getNextStartedService()) != null; ) {
            // Drains every service started meanwhile; none may carry the unregistered extra that a
            // withdrawal sends.
            assertNull(started.getStringExtra("unregistered"));
        }
        // The registration id is unchanged at the end.
        assertEquals(token, GCMRegistrar.getRegistrationId(Session.app()));
    }

    private static List<String> messages() {
        List<String> out = new ArrayList<>();
        // Every shown alert is read, not only the latest, because two refusals are expected and
        // each new alert hides the one before it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                out.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
            }
        }
        return out;
    }

    /** Runs the app's GCM intent service that its receiver started, as Android would. */
    private static void runGcmService() {
        Robolectric.buildService(GCMIntentService.class, Session.startedService(GCMIntentService.class)).create().startCommand(0, 1);
    }

    private static String devices() {
        try {
            // A missing file reads as no devices, so the waits keep polling until the server
            // writes it instead of failing.
            return Files.exists(DEVICES) ? new String(Files.readAllBytes(DEVICES), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
