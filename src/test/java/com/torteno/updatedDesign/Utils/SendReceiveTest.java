/*
 * Drives the app's background send-and-receive pass end to end under Robolectric, against a server
 * whose data the test reads and writes as JSON files. Each test calls logIn first, which sets
 * dashboard and ros, registers a receiver that records end broadcasts in ends, and runs the pass
 * the dashboard starts on opening. A test then puts work on the device by tapping screens or
 * writing files in ROS as the screens do, and puts items on the server with office. It taps Sync
 * through sync, which waits for the started SendReceiveService to broadcast how it ended.
 * Assertions compare both sides' files afterwards: what the server stored and uploaded, and what
 * the device kept, removed or received.
 */
package com.torteno.updatedDesign.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;
import androidx.work.NetworkType;
import androidx.work.impl.model.WorkSpec;

import com.torteno.CommonMethods;
import com.torteno.R;
import com.torteno.Screens;
import com.torteno.Session;
import com.torteno.updatedDesign.dashboard.MainActivity;
import com.torteno.updatedDesign.report.AddEditReportActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** The background send-and-receive pass, from a logged-in dashboard against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SendReceiveTest {
    /**
     * The two broadcast actions a pass can end with; runPass waits for the count of the expected
     * one to rise.
     */
    private static final String COMPLETE = "SYNC_PROCESS_COMPLETE", FAILED = "SYNC_PROCESS_FAILED";
    /**
     * Every end broadcast received since logIn, in arrival order, so a test can compare the whole
     * run, e.g. List.of(COMPLETE, COMPLETE) for the login pass plus one Sync.
     */
    private final List<String> ends = new ArrayList<>();
    /**
     * Set by logIn; sync clicks its menu and the UI tests search and tap in its pages.
     */
    private MainActivity dashboard;
    /**
     * The latest pass's foreground notification, captured in runPass right after startCommand,
     * before the pass takes it down.
     */
    private Notification shown;
    /**
     * filesDir/ROS, set by logIn; every device-side path in the helpers is resolved under it.
     */
    private File ros;

    /**
     * Runs the whole flow through the screens rather than writing queue files directly, so it
     * checks that the screens queue what the pass later sends.
     */
    @Test
    public void dashboardSendsWhatItsScreensQueuedAndListsWhatThePassBrought() throws Exception {
        // The random 8-character tag keeps this run's titles apart from items other runs left in
        // the server folder, so searches, taps and file scans match only this run. The gate action
        // is stored before logIn so the login pass brings it to the device.
        String tag = UUID.randomUUID().toString().substring(0, 8), gate = office("action", action("Fix the gate " + tag));
        logIn();
        // A report from a template, with a camera photo, queued on the report screen.
        dashboard.findViewById(R.id.fabAddButton).performClick();
        // Each open takes the next activity the previous screen started, so the steps must run in
        // this order.
        Activity templates = open(shadowOf(dashboard).getNextStartedActivity());
        tap(templates.getWindow().getDecorView(), "Vehicle Check");
        // The template's detail screen, opened by tapping its title in the chooser.
        Activity template = open(shadowOf(templates).getNextStartedActivity());
        template.findViewById(R.id.use_template_button).performClick();
        // The report form opened by Use template; form is searched by row labels below.
        Activity report = open(shadowOf(template).getNextStartedActivity());
        View form = report.getWindow().getDecorView();
        ((EditText) inRow(form, "Registration plate", EditText.class::isInstance)).setText("XY-" + tag);
        ((EditText) inRow(form, "Odometer (km)", EditText.class::isInstance)).setText("81234");
        // The camera button is looked up inside the row labelled "Tyres in order?", because every
        // question row has one.
        inRow(form, "Tyres in order?", v -> v.getId() == R.id.camera_button).performClick();
        // Answers the picture dialog and camera for the report screen, leaving a picture file
        // where the app asked.
        takePhoto(report);
        // Queuing finishes the report screen; the assertion checks the screen accepted the
        // answers.
        report.findViewById(R.id.queue_report_button).performClick();
        // A screen that does not finish here would mean the report was not queued, and the later
        // search of the server's reports would fail.
        assertTrue(report.isFinishing());
        // The office's action, found with the dashboard's search, commented with a photo and saved.
        ((ViewPager) dashboard.findViewById(R.id.viewpager)).setCurrentItem(1);
        search("Fix the gate " + tag);
        tap(dashboard.getWindow().getDecorView(), "Fix the gate " + tag);
        // The action screen opened from the tapped row.
        Activity action = open(shadowOf(dashboard).getNextStartedActivity());
        // Permissions are granted before the capture tap so that it reaches the picture dialog
        // takePhoto answers.
        shadowOf(Session.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        action.findViewById(R.id.image_capture_button).performClick();
        takePhoto(action);
        ((EditText) action.findViewById(R.id.text_new_comments_text)).setText("Hinge replaced " + tag);
        // Saving finishes the action screen and queues the comment and photo for the next pass.
        action.findViewById(R.id.use_save_button).performClick();
        assertTrue(action.isFinishing());
        // Meanwhile the office files a report and an action.
        office("report", report("Boiler survey " + tag));
        office("action", action("Inspect the boiler " + tag));
        ((ViewPager) dashboard.findViewById(R.id.viewpager)).setCurrentItem(0);

        // One pass must both send the two queued items and receive the two new ones.
        sync(COMPLETE);

        // The server's copy of the gate action now carries the typed comment.
        JSONObject sentAction = stored("action", gate);
        assertTrue(sentAction.getString("comments").contains("Hinge replaced " + tag));
        // The first image name on the server's action must match an uploaded file that is not
        // empty.
        assertTrue(Files.size(upload(sentAction.getJSONArray("images").getString(0))) > 0);
        JSONObject sentReport = null;
        // The server gives the sent report its own id, so it is found by scanning report files for
        // the unique plate text.
        for (File f : standIn("report").toFile().listFiles()) {
            if (new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("XY-" + tag)) sentReport = stored("report", f.getName().replace(".json", ""));
        }
        // The sent report's answer at index 2 must name an uploaded, non-empty photo.
        assertTrue(Files.size(upload(sentReport.getJSONArray("answers").getJSONObject(2).getJSONArray("images").getString(0))) > 0);
        // The device keeps the sent report under the id the server gave it.
        assertTrue(new File(ros, "reportdata/" + sentReport.getString("_id") + ".json").exists());
        // The Reports tab reloaded when the pass ended; the Actions tab reloads when chosen.
        search("Boiler survey " + tag);
        // The Reports tab is current, so the pager's texts include the office's report once the
        // search filters to it.
        assertTrue(Screens.texts(dashboard.findViewById(R.id.viewpager)).contains("Boiler survey " + tag));
        ((ViewPager) dashboard.findViewById(R.id.viewpager)).setCurrentItem(1);
        search("Inspect the boiler " + tag);
        // Choosing the Actions tab reloads it, so the office's new action appears there too.
        assertTrue(Screens.texts(dashboard.findViewById(R.id.viewpager)).contains("Inspect the boiler " + tag));
    }

    @Test
    public void queuedActionIsSentWithItsPhoto() throws Exception {
        // Both actions are stored on the server before logIn, so the login pass writes them into
        // actiondata.
        String a = office("action", action("Fix the gate")), b = office("action", action("Check the lights"));
        logIn();
        // Action a is queued with a comment and one photo, as the Save button would queue it.
        queueAction(a + ".json", "Gate fixed", true);
        // Another action's comment, typed but not saved to the queue, stays on the device.
        JSONObject draft = read(ros, "actiondata", b + ".json").put("comment", "Bulb ordered").put("status", "Updated");
        write(draft, ros, "actiondata", b + ".json");
        // The summary carries a UUID so localAction finds exactly this new action after the pass.
        String sweep = "Sweep the yard " + UUID.randomUUID(), added = newAction(sweep);
        // The new action goes to the queue with an empty comment and no photo.
        queueAction(added, "", false);

        sync(COMPLETE);

        JSONObject sent = stored("action", a);
        assertTrue(sent.getString("comments").contains("Gate fixed"));
        String photo = sent.getJSONArray("images").getString(0);
        assertTrue(Files.size(upload(photo)) > 0);
        // After the pass nothing at all is left in queuereports: both queued actions and the photo
        // copy folder are gone.
        assertEquals(0, new File(ros, "queuereports").list().length);
        // The sent photo is also removed from reportimages.
        assertFalse(new File(ros, "reportimages/action_" + a + "_0.jpg").exists());
        // The unqueued draft's comment survives the pass untouched.
        assertEquals("Bulb ordered", read(ros, "actiondata", b + ".json").getString("comment"));
        // The device's copy of a was refreshed from the server, whose comments now hold the sent
        // comment.
        assertTrue(read(ros, "actiondata", a + ".json").getString("comments").contains("Gate fixed"));
        // The new action is on the server and back on the device under its id; the file it was made in is gone.
        assertFalse(localAction(sweep).getString("_id").isEmpty());
        // The time-named file it was first saved in is removed once it returns under that id.
        assertFalse(new File(ros, "actiondata/" + added).exists());
    }

    @Test
    public void queuedReportIsSentWithItsPhoto() throws Exception {
        logIn();
        String reference = "R-" + UUID.randomUUID();
        // A site-inspection report with one photo and one requested action, queued under a fresh
        // stem.
        String name = queueReport("site-inspection", reference);

        sync(COMPLETE);

        JSONObject sent = null;
        // The report is matched on the server by its unique reference, since its id is assigned
        // there.
        for (File f : standIn("report").toFile().listFiles()) {
            JSONObject r = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            if (r.getString("reference").equals(reference)) sent = r;
        }
        assertNotNull(sent);
        // This path follows queueReport's layout: answers[1] is the Hazard section, whose own
        // answers[0] carries the photo.
        String photo = sent.getJSONArray("answers").getJSONObject(1).getJSONArray("answers").getJSONObject(0)
                .getJSONArray("images").getString(0);
        assertTrue(Files.size(upload(photo)) > 0);
        // Every local trace of the queued report under its stem is gone: the queue file, the data
        // file, the photo and the queued photo copies.
        assertFalse(new File(ros, "queuereports/" + name + ".json").exists());
        assertFalse(new File(ros, "reportdata/" + name + ".json").exists());
        assertFalse(new File(ros, "reportimages/" + name + "_3_0.jpg").exists());
        assertFalse("queued photo copies", new File(ros, "queuereports/" + name).exists());
        // Back from the server: the report under its own id, and the action it asked for.
        String id = sent.getString("_id");
        // The report returns under the server's id, with a header and a data file.
        assertTrue(new File(ros, "reportheader/ReportHeader_" + id + ".json").exists());
        assertEquals(reference, read(ros, "reportdata", id + ".json").getString("reference"));
        // The action the report asked for is on the device, found by the report's reference, which
        // the server files it under.
        assertEquals("Fence off the trench", localAction(reference).getString("action"));
    }

    @Test
    public void templatesAreBroughtWithTheirFilesAndSinceMovesOn() throws Exception {
        // The path is relative to the working directory; retired-check.json is only written by
        // this test.
        Path templates = Paths.get("stubs/server/templates"), retired = templates.resolve("retired-check.json");
        logIn();
        // At login every .json in the server's templates folder arrives as both a data file and a
        // header file.
        for (String t : templates.toFile().list()) {
            if (!t.endsWith(".json")) continue;
            assertTrue(t, new File(ros, "templatedata/" + t).exists());
            assertTrue(t, new File(ros, "templateheader/TemplateHeader_" + t).exists());
        }
        // Files the templates refer to are fetched into app/files and must not be empty.
        for (String f : new String[] {"site-inspection-icon.png", "hazard-icon.png", "site-inspection-overview.pdf"}) {
            assertTrue(f, new File(ros, "app/files/" + f).length() > 0);
        }
        // Seconds, because the pass stores the changed template's modification time in seconds as
        // the since preference.
        long now = System.currentTimeMillis() / 1000;
        try {
            // The office adds a template, changes it, then deletes it.
            String body = new String(Files.readAllBytes(templates.resolve("vehicle-check.json")), StandardCharsets.UTF_8);
            Files.write(retired, body.replace("Vehicle Check", "Retired Check").getBytes(StandardCharsets.UTF_8));
            Files.setLastModifiedTime(retired, FileTime.fromMillis((now - 10) * 1000));
            sync(COMPLETE);
            assertEquals("Retired Check", read(ros, "templatedata", "retired-check.json").getString("title"));
            assertEquals(Long.toString(now - 10), prefs().getString("since", null));

            // The version goes from 1.0 to 2.0 and the time moves to now − 5, later than the
            // stored since, so the next pass brings the change.
            Files.write(retired, body.replace("\"1.0\"", "\"2.0\"").getBytes(StandardCharsets.UTF_8));
            Files.setLastModifiedTime(retired, FileTime.fromMillis((now - 5) * 1000));
            sync(COMPLETE);
            assertEquals("2.0", read(ros, "templatedata", "retired-check.json").getString("version"));

            // With the file removed, the next pass deletes the device's header for it.
            Files.delete(retired);
            sync(COMPLETE);
            assertFalse(new File(ros, "templateheader/TemplateHeader_retired-check.json").exists());
        } finally {
            // Removed whatever happens, so later tests see only the folder's own templates.
            Files.deleteIfExists(retired);
        }
    }

    @Test
    public void actionsAreBroughtChangedAndDeleted() throws Exception {
        // Three actions on the server before logIn; the loop below checks the login pass brought
        // each one.
        String kept = office("action", action("Paint the rail")), changed = office("action", action("Mend the roof")),
                deleted = office("action", action("Clear the drain"));
        logIn();
        for (String id : new String[] {kept, changed, deleted}) {
            assertTrue(new File(ros, "actiondata/" + id + ".json").exists());
        }
        // Written back under the same id with a later _modified, so the pass treats it as a
        // change.
        office("action", stored("action", changed).put("details", "Use slate").put("_modified", "2030-01-01 00:00:00"));
        // Marked deleted rather than removed from the server folder; the device must drop its
        // file.
        office("action", stored("action", deleted).put("_deleted", "Y").put("_modified", "2030-01-01 00:00:00"));

        sync(COMPLETE);

        assertEquals("Use slate", read(ros, "actiondata", changed + ".json").getString("details"));
        assertFalse(new File(ros, "actiondata/" + deleted + ".json").exists());
        // An action the server did not touch stays on the device.
        assertTrue(new File(ros, "actiondata/" + kept + ".json").exists());
    }

    @Test
    public void reportsAreBroughtChangedAndDeleted() throws Exception {
        // Two reports on the server before logIn, each arriving with a header and a data file.
        String changed = office("report", report("Roof survey")), deleted = office("report", report("Drain survey"));
        logIn();
        for (String id : new String[] {changed, deleted}) {
            assertTrue(new File(ros, "reportheader/ReportHeader_" + id + ".json").exists());
            assertTrue(new File(ros, "reportdata/" + id + ".json").exists());
        }
        // A changed summary with a later _modified; the device's data file must pick it up.
        office("report", stored("report", changed).put("summary", "Roof survey, redone").put("_modified", "2030-01-01 00:00:00"));
        // A report marked deleted; both of its device files must go.
        office("report", stored("report", deleted).put("_deleted", "Y").put("_modified", "2030-01-01 00:00:00"));

        sync(COMPLETE);

        assertEquals("Roof survey, redone", read(ros, "reportdata", changed + ".json").getString("summary"));
        assertFalse(new File(ros, "reportheader/ReportHeader_" + deleted + ".json").exists());
        assertFalse(new File(ros, "reportdata/" + deleted + ".json").exists());
    }

    @Test
    public void aReportTheServerCannotSendIsAskedForAgainAndTheOthersStay() throws Exception {
        // The office's list starts with a report the device already has (the stand-in lists by id).
        String first = "00000000" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        // Passed with its own _id, so office keeps this id and these fields as they are.
        office("report", report("Fence survey").put("_id", first).put("_uri", "app/report/" + first + ".json")
                .put("_deleted", "N").put("_modified", "2024-05-01 09:00:00"));
        // The login pass brings this first report, so the device already has it before the Sync
        // pass.
        logIn();
        // Then it lists a report whose body it answers 404 for, and one that arrives whole in the same pass.
        String listed = office("report", report("Gutter survey")), missing = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        // The listed report's _uri points at missing, so the server answers 404 when the pass asks
        // for its body.
        office("report", stored("report", listed).put("_uri", "app/report/" + missing + ".json"));
        String whole = office("report", report("Roof survey"));
        try {
            // The pass still ends with the complete broadcast despite the 404.
            sync(COMPLETE);

            assertTrue(new File(ros, "reportheader/ReportHeader_" + first + ".json").exists());
            assertTrue(new File(ros, "reportheader/ReportHeader_" + whole + ".json").exists());
            // No header is kept for the report that failed, so a later pass asks for it again.
            assertFalse("asked for again next pass", new File(ros, "reportheader/ReportHeader_" + missing + ".json").exists());
        } finally {
            // These server files are removed so that later tests' listings do not start with them.
            Files.delete(standIn("report").resolve(first + ".json"));
            Files.delete(standIn("report").resolve(listed + ".json"));
            Files.delete(standIn("report").resolve(whole + ".json"));
        }
    }

    @Test
    public void aTemplateHeaderCutShortDoesNotStopThePass() throws Exception {
        logIn();
        // Its write was cut short (the storage filled up): the file is there, empty.
        Files.write(new File(ros, "templateheader/TemplateHeader_vehicle-check.json").toPath(), new byte[0]);

        sync(COMPLETE);

        // Both the login pass and the Sync pass ended complete, with no failure broadcast between
        // them.
        assertEquals(List.of(COMPLETE, COMPLETE), ends);
    }

    @Test
    public void passEndsWithItsBroadcastAndTheNextIsScheduledBySyncFrequency() throws Exception {
        logIn();
        // Before the frequency is set, no further pass is queued.
        assertTrue("sync frequency 0: nothing scheduled", Session.pendingSyncs().isEmpty());
        // The preference key is spelled as the app reads it.
        prefs().edit().putString("snycFrequency", "15").commit();

        ServiceController<SendReceiveService> service = sync(COMPLETE);

        // The flag is cleared once the pass has ended.
        assertFalse(SendReciveFun.isServiceInProgress);
        // The service stops itself when the pass ends.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The notification captured in runPass uses the SendReceiveService channel and the
        // launcher icon.
        assertEquals("SendReceiveService", shown.getChannelId());
        assertEquals(R.mipmap.ic_launcher, shown.getSmallIcon().getResId());
        // The channel itself was created on the notification manager.
        assertNotNull(Session.app().getSystemService(NotificationManager.class).getNotificationChannel("SendReceiveService"));
        // The next pass: one request, 15 minutes on, on an unmetered network (mobile data is restricted by default).
        List<WorkSpec> next = Session.pendingSyncs();
        assertEquals(1, next.size());
        WorkSpec spec = next.get(0);
        // 15 minutes is 900000 ms of initial delay.
        assertEquals(TimeUnit.MINUTES.toMillis(15), spec.initialDelay);
        // Only an unmetered network is allowed, matching the Wi-Fi that logIn reports.
        assertEquals(NetworkType.UNMETERED, spec.constraints.getRequiredNetworkType());
    }

    @Test
    public void unauthorisedPassBroadcastsFailureAndReLoginSyncsAgain() throws Exception {
        logIn();
        // With the secret changed, the server refuses the next pass.
        prefs().edit().putString("loginsecret", "revoked").commit();

        // The refused pass broadcasts failure; runPass does not wait for isServiceInProgress in
        // this case.
        sync(FAILED);

        // The dashboard asks for the password again.
        Dialog relogin = ShadowDialog.getLatestDialog();
        // The dashboard shows the password dialog for the refused pass.
        Session.waitFor(relogin::isShowing);
        ((EditText) relogin.findViewById(R.id.passInput)).setText(Session.PASSWORD);
        // Logging in again starts a new pass without tapping Sync, which runPass waits for.
        relogin.findViewById(R.id.btnLogin).performClick();
        Session.waitFor(() -> !relogin.isShowing());
        runPass(COMPLETE);
        // Only one failure broadcast was sent for the one refused pass.
        assertEquals("one failure per refused pass", 1, count(FAILED));
    }

    @Test
    public void aQueuedReportOpensOnceARefusedPassHasEnded() throws Exception {
        logIn();
        // A report waits in the queue while the refused pass runs.
        queueReport("vehicle-check", "R-" + UUID.randomUUID());
        prefs().edit().putString("loginsecret", "revoked").commit();

        sync(FAILED);

        // The user cancels the password dialog and opens the report that is still queued.
        Dialog relogin = ShadowDialog.getLatestDialog();
        Session.waitFor(relogin::isShowing);
        // Cancelling leaves the secret revoked and the report still queued.
        relogin.findViewById(R.id.btnCancel).performClick();
        ViewPager pages = dashboard.findViewById(R.id.viewpager);
        // Moving to the Actions page and back to Reports before tapping the queued report's row.
        pages.setCurrentItem(1);
        pages.setCurrentItem(0);
        tap(pages, "Vehicle Check");
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        // The tap must start the report screen straight away instead of waiting for a sync to end.
        assertNotNull("opened, not held back for a sync", opened);
        assertEquals(AddEditReportActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void paymentDueStopsThePassAndKeepsTheData() throws Exception {
        logIn();
        String name = queueReport("vehicle-check", "R-" + UUID.randomUUID());
        SharedPreferences prefs = prefs();
        // The working key and secret are kept so they can be restored at the end.
        String key = prefs.getString("loginkey", null), secret = prefs.getString("loginsecret", null);
        // This device's key now belongs to an account whose payment is due (the stand-in keeps keys in keys.txt).
        String overdue = UUID.randomUUID().toString().replace("-", "");
        // Appended as one line whose first two fields are the key and then the secret, in the
        // order the preferences get them next.
        Files.write(standIn().resolve("keys.txt"), ("\n" + overdue + " " + overdue + " overdue@example.com robolectric-device\n")
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        prefs.edit().putString("loginkey", overdue).putString("loginsecret", overdue).commit();
        // The log is cleared so the wait below sees only lines from this pass.
        ShadowLog.clear();

        shadowOf(dashboard).clickMenuItem(R.id.actionSync);
        // The service is started directly instead of through runPass, because this pass sends no
        // end broadcast to wait for; the wait watches the log instead.
        Robolectric.buildService(SendReceiveService.class, awaitStartedService()).create().startCommand(0, 1);
        Session.waitFor(() -> ShadowLog.getLogsForTag("SendReciveFun ").stream()
                .anyMatch(l -> l.msg.contains(CommonMethods.ACCOUNT_EXPIRED_DUE_TO_PAYMENT)));

        // Only the login pass broadcast an end.
        assertEquals("only the first pass ended with a broadcast", List.of(COMPLETE), ends);
        // The queued report, its queued photo copy and its photo in reportimages are all kept.
        assertTrue(new File(ros, "queuereports/" + name + ".json").exists());
        assertTrue(new File(ros, "queuereports/" + name + "/" + name + "_2_0.jpg").exists());
        assertTrue(new File(ros, "reportimages/" + name + "_2_0.jpg").exists());
        // Once the account is in good standing again, the kept report goes out.
        prefs.edit().putString("loginkey", key).putString("loginsecret", secret).commit();
        // With the original account restored, the pass sends the kept report and removes its queue
        // file.
        sync(COMPLETE);
        assertFalse(new File(ros, "queuereports/" + name + ".json").exists());
    }

    // ---- the pass, as the app runs it ----

    /** Logs in on Wi-Fi, opens the dashboard and runs the pass the dashboard starts on opening. */
    private void logIn() {
        // The device reports a connected Wi-Fi network before the dashboard opens, so the pass the
        // dashboard starts can run.
        ConnectivityManager cm = (ConnectivityManager) Session.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The receiver records both end actions for the whole test; it is registered before the
        // dashboard opens so the first pass's broadcast is not missed.
        IntentFilter filter = new IntentFilter(COMPLETE);
        filter.addAction(FAILED);
        Session.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ends.add(intent.getAction());
            }
        }, filter);
        // Logs in and opens the dashboard.
        dashboard = Session.open(Session.logInToDashboard(), MainActivity.class);
        // Resolved once here; every device-side path in the helpers builds on it.
        ros = new File(Session.app().getFilesDir(), "ROS");
        // The pass the dashboard starts on opening is run to its end here, so each test's own Sync
        // starts after a finished pass.
        runPass(COMPLETE);
    }

    /** Taps Sync on the dashboard and runs the pass it schedules. */
    private ServiceController<SendReceiveService> sync(String end) {
        // The menu tap only schedules the pass; runPass picks up the service it starts.
        shadowOf(dashboard).clickMenuItem(R.id.actionSync);
        return runPass(end);
    }

    /**
     * WorkManager's worker starts the service; the host runs it (Robolectric only records started services)
     * until the pass broadcasts how it ended.
     */
    private ServiceController<SendReceiveService> runPass(String end) {
        // Takes the service the worker started, waiting up to 20 s for it.
        Intent started = awaitStartedService();
        // The count before starting, so the wait ends only on a new broadcast of that kind.
        int before = count(end);
        // Robolectric records a started service without running it, so the test builds and starts
        // it itself.
        ServiceController<SendReceiveService> service =
                Robolectric.buildService(SendReceiveService.class, started).create().startCommand(0, 1);
        // Read at once: the pass ends by taking its foreground notification down.
        shown = shadowOf(service.get()).getLastForegroundNotification();
        // A complete pass must also clear isServiceInProgress before the wait ends; a failed one
        // ends as soon as its broadcast is counted.
        Session.waitFor(() -> count(end) > before && (end.equals(FAILED) || !SendReciveFun.isServiceInProgress));
        return service;
    }

    /** WorkManager's delay timer runs on the main looper (it checks the real clock), its worker on its own thread. */
    private Intent awaitStartedService() {
        // At most 20 s of wall-clock time; each round idles the main looper 100 ms and sleeps 10
        // ms so the worker's thread can run.
        long end = System.currentTimeMillis() + 20000;
        Intent started;
        // getNextStartedService removes what it returns, so each started service is handed out
        // once.
        while ((started = shadowOf(Session.app()).getNextStartedService()) == null) {
            assertTrue("no pass started", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return started;
    }

    private int count(String end) {
        // How many times the given end action was received, e.g. 1 for ends = [COMPLETE, FAILED,
        // COMPLETE] and FAILED.
        int n = 0;
        for (String e : ends) n += e.equals(end) ? 1 : 0;
        return n;
    }

    private static SharedPreferences prefs() {
        // The app's default preferences, where login and sync settings are kept.
        return PreferenceManager.getDefaultSharedPreferences(Session.app());
    }

    // ---- the screens, as a user taps them; the device's camera, as the host ----

    /** Opens a screen the app started and lets it finish what it posts while opening. */
    private static Activity open(Intent started) throws Exception {
        // The class is loaded by the name in the started intent, so the screen opens as its own
        // activity type.
        Activity screen = Session.open(started, Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class));
        // One second of main-looper time lets the screen run what it posted while opening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screen;
    }

    /** Types in the dashboard's search box. */
    private void search(String text) {
        // The search view is the action view of the toolbar's search item.
        Menu menu = ((Toolbar) dashboard.findViewById(R.id.toolbar)).getMenu();
        ((SearchView) menu.findItem(R.id.actionSearch).getActionView()).setQuery(text, false);
        // Idling lets the filter the query starts take effect before the test reads the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row or button that shows the text. */
    private static void tap(View root, String text) {
        // Idling first lets lists fill their rows before the text is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        View v = find(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** The view in the question row that shows the label (its field, its Photo button). */
    private static View inRow(View root, String label, java.util.function.Predicate<View> match) {
        // Walks up from the label; at each ancestor its subtree is searched, so a match in the
        // label's own row is found before one in another row.
        for (View row = find(root, label); row != null; row = (View) row.getParent()) {
            View v = find(row, match);
            if (v != null) return v;
        }
        throw new AssertionError("nothing by " + label);
    }

    private static View find(View root, String text) {
        // contentEquals compares the text with any CharSequence the view holds, e.g. a styled
        // span.
        View v = find(root, x -> x instanceof TextView && text.contentEquals(((TextView) x).getText()));
        if (v == null) throw new AssertionError("nothing shows " + text);
        return v;
    }

    private static View find(View v, java.util.function.Predicate<View> match) {
        // Depth-first, parent before children; a view that is not visible is never matched itself,
        // but its children are still searched.
        if (v.getVisibility() == View.VISIBLE && match.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** Chooses the camera in the app's picture dialog; the camera writes a picture where asked and returns. */
    private static void takePhoto(Activity activity) throws Exception {
        // The picture dialog is taken as the latest alert dialog, so it must have opened just
        // before this call.
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // List item 1 is the camera choice, then the positive button confirms it.
        shadowOf(choose.getListView()).performItemClick(1);
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult camera;
        // Started-for-result intents are taken in turn until the image-capture one; others before
        // it are dropped.
        do {
            camera = shadowOf(activity).getNextStartedActivityForResult();
        } while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(camera.intent.getAction()));
        // The Uri the app asked the camera to write to; a FileProvider path such as
        // /files/ROS/reportimages/a.jpg maps to filesDir/ROS/reportimages/a.jpg.
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A file Uri, or the app's FileProvider Uri whose "files" root is filesDir (res/xml/file_paths.xml).
        File target = "file".equals(out.getScheme()) ? new File(out.getPath())
                : new File(Session.app().getFilesDir(), out.getPath().substring("/files/".length()));
        try (OutputStream picture = new FileOutputStream(target)) {
            // An 8×8 PNG, enough to give a non-empty file for the size checks.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
        }
        // Delivers RESULT_OK for the capture intent, as a camera returning would.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- the device's files, written as the app's screens write them ----

    /**
     * An action saved to the queue as ActionActivity's Save does: its data file with the comment and photo names,
     * the photo in reportimages, and copies of both in queuereports (action_<file>, action_<stem>/).
     */
    private void queueAction(String file, String comment, boolean withPhoto) throws Exception {
        // The stem names the photo, e.g. file abc.json gives photo action_abc_0.jpg and folder
        // queuereports/action_abc.
        String stem = file.replace(".json", "");
        // The comment and the Updated status are set on the device's copy of the action.
        JSONObject a = read(ros, "actiondata", file).put("comment", comment).put("status", "Updated");
        JSONArray images = new JSONArray();
        if (withPhoto) {
            String photo = "action_" + stem + "_0.jpg";
            photo(ros, "reportimages", photo);
            // The queue keeps its own copy of the photo, in a folder named after the action.
            photo(ros, "queuereports/action_" + stem, photo);
            images.put(photo);
        }
        // An empty array when there is no photo, so images is always present.
        a.put("images", images);
        write(a, ros, "actiondata", file);
        // The queue copy holds the same JSON as the data file.
        write(a, ros, "queuereports", "action_" + file);
    }

    /** A new action's first save (ActionActivity: a file named by the time, no _id or _uri yet). */
    private String newAction(String summary) throws Exception {
        // Named by the current time in milliseconds, as a first save does.
        String file = System.currentTimeMillis() + ".json";
        // Empty _id and _uri mark it as not yet on the server.
        write(action(summary).put("_id", "").put("_uri", "").put("category", "Untitled").put("assignedby", ""), ros, "actiondata", file);
        return file;
    }

    /**
     * A report made from a template and queued as AddReportFragment does: reportdata/<stem>.json with status Queued,
     * its copy in queuereports, and the photo of a question (named <stem>_<row>_<n>.jpg) in reportimages and in
     * queuereports/<stem>/. Site inspection: a photo in its Hazard section, and an action asked for.
     */
    private String queueReport(String template, String reference) throws Exception {
        // The stem names the data file, the queue file, the photo and the queue photo folder
        // alike.
        String stem = Long.toString(System.currentTimeMillis());
        // The header must exist already, as written by the login pass.
        JSONObject header = read(ros, "templateheader", "TemplateHeader_" + template + ".json");
        JSONObject t = new JSONObject();
        // Only these header fields are copied into the report's template object; a missing one
        // throws.
        for (String k : new String[] {"_uri", "category", "subcategory", "title", "version", "overview", "status", "releasedate"}) {
            t.put(k, header.getString(k));
        }
        boolean site = template.equals("site-inspection");
        // For stem 123 the photo is 123_3_0.jpg for a site inspection and 123_2_0.jpg for a
        // vehicle check.
        String photo = stem + (site ? "_3_0.jpg" : "_2_0.jpg");
        // The answer that carries the photo: a hazard text line for a site inspection, a tyres
        // choice for a vehicle check.
        JSONObject answered = answer(site ? "si-hazard-what" : "vc-tyres", site ? "TextLine" : "SingleSelect",
                site ? "Open trench" : "2", photo);
        // The first answer always holds the reference, which tests use to find the sent report.
        JSONArray answers = new JSONArray().put(answer(site ? "si-name" : "vc-plate", "TextLine", reference, null));
        // A site inspection nests the photo answer inside a Section answer; a vehicle check puts
        // it at top level as the second answer.
        answers.put(site ? answer("si-hazard", "Section", null, null).put("answers", new JSONArray().put(answered)) : answered);
        JSONObject r = new JSONObject().put("_id", "").put("_uri", "").put("reference", reference)
                .put("summary", header.getString("title")).put("status", "Queued").put("scheddate", "2024-05-01")
                .put("template", t).put("answers", answers);
        if (site) {
            // The requested action has an empty _id, so the server creates it.
            r.put("actions", new JSONArray().put(new JSONObject().put("_id", "").put("type", "Hazard")
                    .put("action", "Fence off the trench").put("details", "Before work starts")));
            // The stand-in files the report's new action under the report's reference.
        }
        photo(ros, "reportimages", photo);
        // Photo copies go in a folder named by the stem, beside the queue file.
        photo(ros, "queuereports/" + stem, photo);
        write(r, ros, "reportdata", stem + ".json");
        // The queue copy holds the same JSON as the data file.
        write(r, ros, "queuereports", stem + ".json");
        return stem;
    }

    /** One answer as QuestionsData starts it (question, answerid, type, answers, comment, images). */
    private static JSONObject answer(String question, String type, String value, String photo) throws Exception {
        // A null value or photo gives an empty array, so every answer has both arrays.
        return new JSONObject().put("question", question).put("answerid", "").put("type", type)
                .put("answers", value == null ? new JSONArray() : new JSONArray().put(value)).put("comment", "")
                .put("images", photo == null ? new JSONArray() : new JSONArray().put(photo));
    }

    /** A camera picture, as the app keeps it (a JPEG file). */
    private static void photo(File root, String dir, String name) throws Exception {
        File f = new File(root, dir + "/" + name);
        // Parent folders are created, since the queue photo folders may not exist yet.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // An 8×8 JPEG at quality 90, so the file is a real image and not empty.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The device's action whose summary or reference is the given text. */
    private JSONObject localAction(String text) throws Exception {
        // The first action whose summary or reference equals the text; a missing reference reads
        // as an empty string.
        for (String f : new File(ros, "actiondata").list()) {
            JSONObject a = read(ros, "actiondata", f);
            if (a.getString("action").equals(text) || a.optString("reference").equals(text)) return a;
        }
        throw new AssertionError("no action " + text);
    }

    private static JSONObject read(File root, String dir, String name) throws Exception {
        // Reads the whole file as UTF-8 JSON; a missing file throws.
        return new JSONObject(new String(Files.readAllBytes(new File(root, dir + "/" + name).toPath()), StandardCharsets.UTF_8));
    }

    private static void write(JSONObject o, File root, String dir, String name) throws Exception {
        // Creates parent folders, then replaces any existing file.
        File f = new File(root, dir + "/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- the office's side: items the stand-in keeps as files in its data folder ----

    /** The stand-in's data folder (build/test.sh starts it there; its hosts file is beside it). */
    private static Path standIn(String... kind) {
        // The server's data folder is the parent of the hosts file named by the jdk.net.hosts.file
        // property.
        Path data = Paths.get(System.getProperty("jdk.net.hosts.file")).getParent();
        // With a kind, the folder is users/<USER>/<kind> under it.
        return kind.length == 0 ? data : data.resolve("users").resolve(Session.USER).resolve(kind[0]);
    }

    /** Stores an action or report for the user as the office enters it; returns its id. */
    private static String office(String kind, JSONObject item) throws Exception {
        // An item that already has an _id keeps it and all its fields, so a stored item can be
        // written back as a change.
        String id = item.optString("_id", "");
        if (id.isEmpty()) {
            // A new item gets 24 hex characters from a UUID, with its uri, not-deleted flag and
            // modified time set.
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
            item.put("_id", id).put("_uri", "app/" + kind + "/" + id + ".json").put("_deleted", "N")
                    .put("_modified", "2024-05-01 09:00:00");
        }
        Files.createDirectories(standIn(kind));
        // Written as <id>.json, replacing any earlier version of the same item.
        Files.write(standIn(kind).resolve(id + ".json"), item.toString().getBytes(StandardCharsets.UTF_8));
        return id;
    }

    private static JSONObject stored(String kind, String id) throws Exception {
        // Reads the server's current JSON for the item.
        return new JSONObject(new String(Files.readAllBytes(standIn(kind).resolve(id + ".json")), StandardCharsets.UTF_8));
    }

    private static Path upload(String id) throws Exception {
        // Uploaded files are named with the image name followed by a dash, so the first name that
        // starts with it is taken.
        for (File f : standIn("upload").toFile().listFiles()) {
            if (f.getName().startsWith(id + "-")) return f.toPath();
        }
        throw new AssertionError("no upload " + id);
    }

    private static JSONObject action(String summary) throws Exception {
        // A complete action as the office assigns it; callers change or add fields on the returned
        // object.
        return new JSONObject().put("type", "Maintenance").put("status", "Assigned").put("category", "Safety")
                .put("reference", "").put("action", summary).put("details", "").put("duedate", "2024-06-01")
                .put("comments", "").put("comment", "").put("assignedby", "office@example.com").put("report", "")
                .put("report_uri", "").put("images", new JSONArray());
    }

    private static JSONObject report(String summary) throws Exception {
        // A submitted report on the vehicle check template with one plate answer; each call gets a
        // new R- reference.
        return new JSONObject().put("reference", "R-" + UUID.randomUUID()).put("summary", summary).put("status", "Submitted")
                .put("scheddate", "2024-05-01").put("template", new JSONObject().put("_uri", "app/template/vehicle-check.json")
                        .put("title", "Vehicle Check").put("category", "Fleet"))
                .put("answers", new JSONArray().put(answer("vc-plate", "TextLine", "AB-123", null)));
    }
}
