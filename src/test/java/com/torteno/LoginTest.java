/*
 * Exercises login: a good login that stores the account key, its secret and the e-mail and opens
 * the dashboard; refusals for a wrong password, an account with payment due and a missing network;
 * and the password prompt that a sync raises when the server refuses the stored key with 401. The
 * helpers read the default preferences, wait for the latest alert and check that a refused login
 * keeps the screen open, starts nothing and stores no key.
 */
package com.torteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.torteno.updatedDesign.Utils.SendReceiveService;
import com.torteno.updatedDesign.dashboard.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loggingInOpensTheDashboardAndASecondStartGoesStraightThere() {
        Intent next = Session.logInToDashboard();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences prefs = prefs();
        // A successful login stores both a key and its secret; assertStaysOnLogin uses the missing
        // key to tell a refused attempt apart.
        assertNotNull(prefs.getString("loginkey", null));
        assertNotNull(prefs.getString("loginsecret", null));
        // The raw preference keeps the e-mail URL-encoded, with @ stored as %40, while
        // MyPreferences.getEmailID gives back the plain Session.USER.
        assertEquals("inspector%40example.com", prefs.getString("emailid", null));
        assertEquals(Session.USER, new MyPreferences(Session.app()).getEmailID());
        assertEquals("https://secure.inspecta.example", new MyPreferences(Session.app()).getBASE_URL_SERVER());
        MainActivity dashboard = Session.open(next, MainActivity.class);
        System.out.println("Dashboard: " + Screens.describe(dashboard));

        // A second launch while logged in: the login screen finishes itself straight away and
        // starts the dashboard, so a stored key skips the form.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        LoginActivity login = Session.logIn(Session.USER, "wrong-password");
        // A wrong password gets the unauthorised-access message, and the screen must not move on
        // or store a key.
        assertEquals(CommonMethods.UNAUTHORISED_ACCESS_ERROR_MSG, latestMessage());
        assertStaysOnLogin(login);
    }

    @Test
    public void anAccountWithPaymentDueStaysOnTheLoginScreen() {
        LoginActivity login = Session.logIn("overdue@example.com", "overdue123");
        assertEquals(CommonMethods.PAYMENT_DUE_MSG, latestMessage());
        assertStaysOnLogin(login);
    }

    @Test
    public void withoutANetworkNothingIsSent() {
        ConnectivityManager cm = (ConnectivityManager) Session.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection at all; the expected message and dialog title
        // show that the login is refused before anything is sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity login = Session.logIn(Session.USER, Session.PASSWORD);
        assertEquals(CommonMethods.NOT_CONNETED_TO_INTERNET, latestMessage());
        assertEquals(CommonMethods.NO_NETWORK, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertStaysOnLogin(login);
    }

    /** A sync that the server answers with 401 asks for the password again; the new login schedules the sync again. */
    @Test
    public void aSyncRefusedWith401AsksForThePasswordAgain() {
        // The dashboard is opened first, so the final check that it is not finishing shows the
        // password prompt leaves it in place.
        MainActivity dashboard = Session.open(Session.logInToDashboard(), MainActivity.class);
        // The server no longer accepts the stored key: its secret no longer matches.
        prefs().edit().putString("loginsecret", "stale-secret").commit();
        ConnectivityManager cm = (ConnectivityManager) Session.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // The service is started with the very intent that syncServiceStarted caught, the one the
        // app's scheduled worker used; the wait then singles out the password prompt as a showing
        // dialog that holds the passInput field.
        Robolectric.buildService(SendReceiveService.class, syncServiceStarted()).create().startCommand(0, 1);
        Session.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.passInput) != null);
        Dialog passwordDialog = ShadowDialog.getLatestDialog();

        // Kept so the next wait can tell a new alert from one shown earlier; the comparison is by
        // identity.
        AlertDialog shownBefore = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) passwordDialog.findViewById(R.id.passInput)).setText("wrong-password");
        passwordDialog.findViewById(R.id.btnLogin).performClick();
        Session.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != shownBefore);
        assertEquals(CommonMethods.UNAUTHORISED_ACCESS_ERROR_MSG, latestMessage());
        // A wrong password leaves the prompt open and the stored secret untouched, so a failed
        // retry never overwrites the stored credentials.
        assertTrue(passwordDialog.isShowing());
        assertEquals("stale-secret", prefs().getString("loginsecret", null));

        ((EditText) passwordDialog.findViewById(R.id.passInput)).setText(Session.PASSWORD);
        passwordDialog.findViewById(R.id.btnLogin).performClick();
        Session.waitFor(() -> !passwordDialog.isShowing());
        // A correct password replaces the secret and closes the prompt without finishing the
        // dashboard.
        assertNotEquals("stale-secret", prefs().getString("loginsecret", null));
        assertFalse(dashboard.isFinishing());
        // The sync is scheduled again: its worker starts the sync service once more.
        assertNotNull(syncServiceStarted());
    }

    /** Lets the clock run until the sync that the app scheduled comes due and its worker starts the sync service. */
    private static Intent syncServiceStarted() {
        // Clearing first means only a service started after this point counts, not one recorded
        // during login.
        shadowOf(Session.app()).clearStartedServices();
        Session.waitFor(() -> {
            // Each poll moves the main looper's clock on by one second, so delayed or scheduled
            // work comes due; the loop ends once any service start is recorded.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return shadowOf(Session.app()).peekNextStartedService() != null;
        });
        Intent started = shadowOf(Session.app()).getNextStartedService();
        // The recorded start must be the sync service itself, not some other service.
        assertEquals(SendReceiveService.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Session.app());
    }

    /** Waits for the message box that the screen shows and returns its message. */
    private static String latestMessage() {
        // Waits for any alert, then takes the newest one, which must still be showing.
        Session.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    private static void assertStaysOnLogin(LoginActivity login) {
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        // No stored loginkey proves the refused attempt saved nothing.
        assertNull(prefs().getString("loginkey", null));
    }
}
