/*
 * Drives the Send / Receive screen through whole passes against the test server and checks each
 * step's status text, its progress bar and the files left on the device. Each test logs in,
 * prepares queue files or the server's data files, which sit beside the file named by
 * jdk.net.hosts.file, opens the screen, switches to Wi-Fi and presses the button, then waits until
 * the button is enabled again, which marks the end of a pass. Further tests cover a report that
 * fails, a template the server deleted, a report body the server cannot return, an account whose
 * payment is due, restricted and missing networks, and the navigation and logout buttons.
 */
package com.torteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torteno.updatedDesign.dashboard.MainActivity;
import com.torteno.updatedDesign.report.AddEditReportActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

/** The earlier Send / Receive screen: its own five-step pass against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SendReciveTest {

    @Test
    public void passSendsTheQueuedActionAndReceivesEverything() throws Exception {
        Session.logInToDashboard();
        // An action the user queued with one photo, as ActionActivity leaves it in the queue. The
        // stand-in keeps what earlier runs sent, so this run's comment is told apart by the time.
        String comment = "Needs two posts " + System.currentTimeMillis();
        // The queue holds one JSON file per item and a folder of the same name for its photos; the
        // images entry names a file in that folder, here action_77/action_77_0.jpg.
        String queue = CommonMethods.getReportQueueDirPath(Session.app());
        // Empty _id and _uri mark an item the server has not seen yet.
        JSONObject action = new JSONObject().put("_id", "").put("_uri", "").put("_deleted", "N").put("status", "Updated")
                .put("category", "Untitled").put("action", "Fence down at gate 3").put("details", "").put("comments", "")
                .put("comment", comment).put("images", new JSONArray().put("action_77_0.jpg"));
        CommonMethods.wirteJasonInFile(queue + "/action_77.json", action);
        new File(queue, "action_77").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(queue, "action_77/action_77_0.jpg"))) {
            // An 8 by 8 bitmap saved as JPEG is a real image file for the upload.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        SendReciveActivity screen = open();
        // Wi-Fi is set after opening and before the press, because the network is checked when the
        // button is pressed, as the no-Wi-Fi test shows.
        onWifi();

        screen.sendReciveButton.performClick();
        // Right after the press the home button stops responding, so the user cannot leave in the
        // middle of a pass; it is clickable again once the pass ends.
        assertFalse(screen.homeButton.isClickable());
        // The button is enabled again only when the pass is over, so it is the signal to wait for.
        Session.waitFor(screen.sendReciveButton::isEnabled);

        assertEquals("All actions are updated", text(screen, R.id.text_uploading_action));
        assertEquals("No reports to update", text(screen, R.id.text_uploading_report));
        assertEquals("All templates are downloaded", text(screen, R.id.text_download_all_templates));
        assertEquals("All actions are downloaded", text(screen, R.id.text_download_all_actions));
        // Either text passes, because the server may or may not still hold reports to download
        // from other tests.
        assertTrue(text(screen, R.id.text_download_all_reports).matches("No reports found to download|All reports are downloaded"));
        for (int bar : new int[] {R.id.uploading_action_progress, R.id.uploading_report_progress,
                R.id.downloading_all_templates_progress, R.id.downloading_all_actions_progress, R.id.downloading_all_reports_progress}) {
            ProgressBar progress = screen.findViewById(bar);
            // Every step's bar must be full, with progress equal to its max, whatever that max is.
            assertEquals(progress.getMax(), progress.getProgress());
        }
        assertTrue(screen.homeButton.isClickable());
        // The queue is empty; the action came back from the server with its comment and the photo's server id.
        assertEquals(0, new File(queue).list().length);
        JSONObject received = null;
        // The action is found by its unique comment, because the server keeps actions from earlier
        // runs; the sent comment comes back at the end of the comments field, and the last match
        // wins.
        for (File file : new File(CommonMethods.getActionDataDirPath(Session.app())).listFiles()) {
            JSONObject each = CommonMethods.readJasonFromFile(file.getPath());
            received = each.getString("comments").endsWith(comment) ? each : received;
        }
        assertEquals("Fence down at gate 3", received.getString("action"));
        // The photo's local .jpg name has been replaced by the server's id.
        assertFalse(received.getJSONArray("images").getString(0).endsWith(".jpg"));
        // Both templates with their bodies and files; since now holds the server's X-TorteNo-UpTo.
        String templates = CommonMethods.getTemplateDataDirPath(Session.app());
        assertTrue(new File(templates, "site-inspection.json").isFile());
        assertTrue(new File(templates, "vehicle-check.json").isFile());
        assertTrue(new File(CommonMethods.getTemplateHeaderDirPath(Session.app()), "TemplateHeader_site-inspection.json").isFile());
        // A template's attachment lands under ROS/app/files in the app's files folder.
        assertTrue(new File(Session.app().getFilesDir(), "ROS/app/files/site-inspection-overview.pdf").isFile());
        // since is absent before the first pass and read here as 0; the pass must store the
        // server's value.
        String since = prefs().getString("since", "0");
        assertFalse(since.equals("0"));

        // The next pass asks only for templates changed since then.
        screen.sendReciveButton.performClick();
        Session.waitFor(screen.sendReciveButton::isEnabled);
        // The second pass asks only for changes since then, so with nothing new the template and
        // action steps say so and since keeps its value.
        assertEquals("No new templates available", text(screen, R.id.text_download_all_templates));
        assertEquals("All actions are up to date", text(screen, R.id.text_download_all_actions));
        assertEquals(since, prefs().getString("since", "0"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aReportThatFailedIsSentInALaterPassThatSaysSo() throws Exception {
        Session.logInToDashboard();
        // A queued report whose photo is not in its folder yet: that report fails to send.
        String queue = CommonMethods.getReportQueueDirPath(Session.app());
        // The one answer lists photo r1_1_0.jpg, which is not yet in the r1 folder, so sending
        // this report fails.
        JSONObject report = new JSONObject().put("_id", "").put("_uri", "").put("reference", "").put("summary", "Site Inspection")
                .put("status", "Completed").put("scheddate", "2024-05-02")
                .put("template", new JSONObject().put("_uri", "app/template/site-inspection.json").put("title", "Site Inspection"))
                .put("answers", new JSONArray().put(new JSONObject().put("question", "q1").put("answerid", "").put("type", "TextLine")
                        .put("answers", new JSONArray().put("Gate open")).put("comment", "").put("images", new JSONArray().put("r1_1_0.jpg"))));
        CommonMethods.wirteJasonInFile(queue + "/r1.json", report);
        new File(queue, "r1").mkdirs();
        SendReciveActivity screen = open();
        onWifi();
        screen.sendReciveButton.performClick();
        Session.waitFor(screen.sendReciveButton::isEnabled);
        // The failure is shown, and the report stays queued for the next pass.
        assertEquals("Failed to upload all reports", text(screen, R.id.text_uploading_report));

        // The photo is there now: the next pass sends the report, and its queued copy and photos go.
        try (FileOutputStream out = new FileOutputStream(new File(queue, "r1/r1_1_0.jpg"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        screen.sendReciveButton.performClick();
        Session.waitFor(screen.sendReciveButton::isEnabled);
        assertEquals("All reports are updated", text(screen, R.id.text_uploading_report));
        // After success the queue folder is empty: r1.json and the r1 photo folder are both gone.
        assertEquals(0, new File(queue).list().length);
    }

    @Test
    public void aTemplateTheServerDeletedGoesFromTheDevice() throws Exception {
        Session.logInToDashboard();
        // The template is first stored on the device, as if an earlier pass had downloaded it.
        TemplateFiles.template("retired-check", "{'title':'Retired Check','category':'Fleet','subcategory':'Daily','version':'1.0',"
                + "'overview':'Old checks.','status':'Active','releasedate':'2020-01-01','allowadhocreport':'Y','questions':[]}", true);
        // The stand-in served this template before and has since removed it, so its list marks it deleted.
        Files.write(Paths.get(System.getProperty("jdk.net.hosts.file")).resolveSibling("templates.txt"),
                "\nretired-check 1 N\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        SendReciveActivity screen = open();
        onWifi();
        screen.sendReciveButton.performClick();
        Session.waitFor(screen.sendReciveButton::isEnabled);
        // The template's header file must be gone after the pass.
        assertFalse(new File(CommonMethods.getTemplateHeaderDirPath(Session.app()), "TemplateHeader_retired-check.json").exists());
    }

    @Test
    public void aReportTheServerCannotSendIsAskedForAgainAndTheOthersStay() throws Exception {
        // The office's list starts with a report the device fetches at login (the stand-in lists by id).
        Path reports = Files.createDirectories(Paths.get(System.getProperty("jdk.net.hosts.file"))
                .resolveSibling("users/" + Session.USER + "/report"));
        // Written before login, so login fetches it; the eight leading zeros put its 24-character
        // id, 8 zeros and 16 hex digits, ahead of the random ids in a list ordered by id.
        String first = "00000000" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        // The other two reports get random 24-character hex ids, so they do not clash with files
        // left by earlier runs.
        String whole = UUID.randomUUID().toString().replace("-", "").substring(0, 24), listed = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        Files.write(reports.resolve(first + ".json"), report(first, first));
        Session.logInToDashboard();
        // Then it lists one that arrives whole and one whose body it answers 404 for.
        Files.write(reports.resolve(whole + ".json"), report(whole, whole));
        // Its _uri points at missing followed by its id, a name with no file on the server, so
        // fetching the body fails while the id is still listed.
        Files.write(reports.resolve(listed + ".json"), report(listed, "missing" + listed));
        try {
            SendReciveActivity screen = open();
            onWifi();
            screen.sendReciveButton.performClick();
            Session.waitFor(screen.sendReciveButton::isEnabled);

            String headers = CommonMethods.getReportHeaderDirPath(Session.app());
            assertTrue(new File(headers, "ReportHeader_" + first + ".json").exists());
            assertTrue(new File(headers, "ReportHeader_" + whole + ".json").exists());
            // No header under that _uri name, so the report is asked for again on the next pass
            // while the other two stay.
            assertFalse("asked for again next pass", new File(headers, "ReportHeader_missing" + listed + ".json").exists());
        } finally {
            // The server files go even when an assertion fails, so later tests and runs see the
            // usual list.
            for (String id : new String[] {first, whole, listed}) Files.delete(reports.resolve(id + ".json"));
        }
    }

    @Test
    public void paymentDueStopsThePassWithTheExpiredAccountPanel() throws Exception {
        Session.logInToDashboard();
        // The stand-in gives no key to an account whose payment is due; this device logged in
        // before that account's payment fell due, so the server still holds its key.
        Files.write(Paths.get(System.getProperty("jdk.net.hosts.file")).resolveSibling("keys.txt"),
                "\nduekey duesecret overdue@example.com robolectric-device\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        // The device now holds the key and secret the server maps to the overdue account, so the
        // pass is refused for payment due.
        prefs().edit().putString("loginkey", "duekey").putString("loginsecret", "duesecret").commit();
        SendReciveActivity screen = open();
        onWifi();

        screen.sendReciveButton.performClick();
        // The pass ends by showing the error panel, not by re-enabling the button, so the wait is
        // on the panel.
        Session.waitFor(() -> screen.errorMessageLayout.getVisibility() == View.VISIBLE);

        assertEquals(CommonMethods.ACCOUNT_EXPIRED_DUE_TO_PAYMENT, text(screen, R.id.text_error_description));
        assertEquals(View.GONE, screen.sendingLayout.getVisibility());
        assertEquals(View.GONE, screen.receivingLayout.getVisibility());
        assertEquals(CommonMethods.PAYMENT_DUE_MSG, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Nothing was received and the pass stays stopped.
        assertEquals(0, new File(CommonMethods.getTemplateDataDirPath(Session.app())).list().length);
        // The button stays disabled after this refusal.
        assertFalse(screen.sendReciveButton.isEnabled());
    }

    @Test
    public void withoutWifiThePassWaitsOrShowsNoConnection() {
        Session.logInToDashboard();
        SendReciveActivity screen = open();
        ConnectivityManager cm = Session.app().getSystemService(ConnectivityManager.class);
        // A connected mobile network counts as restricted until the settings allow it: a message
        // is shown at once and the button stays enabled.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        // Mobile data is restricted until the settings allow it.
        screen.sendReciveButton.performClick();
        assertEquals(CommonMethods.RESTRICTED_NETWORK_MSG, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(screen.sendReciveButton.isEnabled());

        // With no network at all, the screen shows its error panel in place of the sending steps,
        // checked straight after the press.
        shadowOf(cm).setActiveNetworkInfo(null);
        screen.sendReciveButton.performClick();
        assertEquals("No connection to the internet", text(screen, R.id.text_error_description));
        assertEquals(View.VISIBLE, screen.errorMessageLayout.getVisibility());
        assertEquals(View.GONE, screen.sendingLayout.getVisibility());
    }

    @Test
    public void buttonsOpenTheOtherScreensAndLogoutReturnsToLogin() {
        Session.logInToDashboard();
        SendReciveActivity screen = open();
        // Each row pairs a button id with the activity it should start.
        Object[][] buttons = {{R.id.setting_button, Setting.class}, {R.id.home_button, MainActivity.class},
                {R.id.template_button, TemplateActivty.class}, {R.id.actions_button, ActionActivity.class},
                {R.id.reports_button, AddEditReportActivity.class}};
        for (Object[] button : buttons) {
            screen.findViewById((Integer) button[0]).performClick();
            // getNextStartedActivity takes one intent off the queue, so each click is matched to
            // its own start.
            assertEquals(((Class<?>) button[1]).getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        // A setting and a draft report are saved before logout, so the test can check that logout
        // deletes the data folder but keeps the settings.
        new MyPreferences(Session.app()).setLIST_ORDER(true);
        CommonMethods.wirteJasonInFile(CommonMethods.getReportDataDirPath(Session.app()) + "/draft.json", new JSONObject());

        screen = open();
        screen.findViewById(R.id.logout_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button of the logout dialog does not log out: the dialog closes and no
        // screen starts; the negative button, pressed next, is the one that logs out.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        screen.findViewById(R.id.logout_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Logout returns to login, finishes this screen, clears the key, its secret and the
        // e-mail, and deletes the ROS folder.
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertNull(prefs().getString("loginkey", null));
        assertNull(prefs().getString("loginsecret", null));
        assertNull(prefs().getString("emailid", null));
        assertFalse(new File(Session.app().getFilesDir(), "ROS").exists());
        // The user's settings stay.
        assertTrue(new MyPreferences(Session.app()).getLIST_ORDER());
    }

    private static SendReciveActivity open() {
        // Each call builds a new instance taken through create, start and resume, so its buttons
        // can be clicked.
        return Robolectric.buildActivity(SendReciveActivity.class, new Intent(Session.app(), SendReciveActivity.class)).setup().get();
    }

    private static void onWifi() {
        ConnectivityManager cm = Session.app().getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network, the network type every pass in these tests runs on.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static String text(SendReciveActivity screen, int id) {
        // Returns the text a TextView shows, for comparing step messages.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * A report as the server keeps it: the given id, a _uri under app/report named by uriName, not
     * deleted, a modified time, no answers and the vehicle-check template; uriName differs from id
     * only for the report whose body cannot be fetched.
     */
    private static byte[] report(String id, String uriName) throws Exception {
        return new JSONObject().put("_id", id).put("_uri", "app/report/" + uriName + ".json").put("_deleted", "N")
                .put("_modified", "2024-05-01 09:00:00").put("summary", "Fence survey").put("status", "Submitted")
                .put("template", new JSONObject().put("_uri", "app/template/vehicle-check.json").put("title", "Vehicle Check"))
                .put("answers", new JSONArray()).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Session.app());
    }
}
