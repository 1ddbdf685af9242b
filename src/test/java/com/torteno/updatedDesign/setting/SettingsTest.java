/*
 * Robolectric tests drive the settings screens reached from the dashboard and check their effects
 * through MyPreferences, WorkManager's tagged sync work, today's log file and the bug-report mail
 * intent. Most tests log in through Session, open MainActivity, and let openSettings follow the
 * drawer's settings item to PrefSettingActivity, where tapPreference clicks a preference row found
 * by its visible title. The return to the dashboard is played by hand: the back button finishes
 * the settings screen, then the dashboard gets a cancelled result through receiveResult, after
 * which the tests expect new sync work. chooseFrequency repeats that round trip and reports the
 * pending delays in minutes, while the last test builds SettingActivity on its own.
 */
package com.torteno.updatedDesign.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.model.WorkSpec;

import com.google.android.material.navigation.NavigationView;
import com.karumi.dexter.DexterActivity;
import com.torteno.MyPreferences;
import com.torteno.R;
import com.torteno.Screens;
import com.torteno.Session;
import com.torteno.updatedDesign.dashboard.ActionFragment;
import com.torteno.updatedDesign.dashboard.DashboardTest;
import com.torteno.updatedDesign.dashboard.MainActivity;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Settings from the dashboard's drawer (PrefSettingActivity), its bug report, and SettingActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class SettingsTest {

    @Test
    public void settingsChangedFromTheDrawerAreWhatTheAppReadsBackOnTheDashboard() throws Exception {
        // The three actions are stored before the dashboard opens, in the order a1, a2, a3, so the
        // final row check can show that order reversed; two share the Fire category.
        Intent next = Session.logInToDashboard();
        DashboardTest.action("a1", "Fire", "Check extinguishers", "Queued", "");
        DashboardTest.action("a2", "Fire", "Clear exit route", "Queued", "");
        DashboardTest.action("a3", "Safety", "Replace signage", "Queued", "");
        MainActivity dashboard = Session.open(next, MainActivity.class);
        PrefSettingActivity settings = openSettings(dashboard);

        // Screens.texts collects every text shown in the window, so containsAll checks only that
        // each label is present, not its order; the message prints the whole list on failure.
        List<String> shown = Screens.texts(settings.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Settings", "Sync frequency", "Never", "Restrict mobile data",
                "Reverse list order", "24-hour time", "Remember last use", "Version 4.3.2", "Current user: " + Session.USER)));

        // Only "Reverse list order" is tapped, so its stored value flips to true, while "Restrict
        // mobile data" is never tapped and still reads true below, which is its value on a fresh
        // login.
        tapPreference(settings, "Reverse list order");
        tapPreference(settings, "Sync frequency");
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = choices.getListView();
        // Position 2 of the dialog's list is "Every 15 minutes"; the click passes it as both
        // position and id, and idling the main looper lets the dialog's handler store the choice
        // before it is read back.
        assertEquals("Every 15 minutes", list.getAdapter().getItem(2).toString());
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        MyPreferences preferences = new MyPreferences(dashboard);
        // The stored frequency is in minutes: "Every 15 minutes" reads back as 15, and "Every 4
        // hours" elsewhere reads back as 240.
        assertEquals(15, preferences.getSyncFrequncy());
        assertTrue(preferences.getLIST_ORDER());
        assertTrue(preferences.getRESTRICT_MOBILEDATA());

        // Back on the dashboard, the new frequency starts a sync (from never to every 15 minutes)...
        List<WorkInfo> before = WorkManager.getInstance(dashboard).getWorkInfosByTag("scheduleSyncForFuture").get();
        // The work tagged before going back is kept in before, so only work the return enqueues is
        // left once matching ids are removed.
        settings.findViewById(R.id.backImg).performClick();
        assertTrue(settings.isFinishing());
        // Robolectric does not deliver results by itself, so the dashboard is handed the cancelled
        // result for the PrefSettingActivity intent, as its back button leaves it.
        shadowOf(dashboard).receiveResult(new Intent(dashboard, PrefSettingActivity.class), Activity.RESULT_CANCELED, null);
        // Copied into an ArrayList so removeIf can change it without touching the list WorkManager
        // returned.
        List<WorkInfo> after = new ArrayList<>(WorkManager.getInstance(dashboard).getWorkInfosByTag("scheduleSyncForFuture").get());
        for (WorkInfo old : before) {
            after.removeIf(work -> work.getId().equals(old.getId()));
        }
        // Exactly one new sync is left and it is ENQUEUED, meaning it waits for its delay rather
        // than having run.
        assertEquals(1, after.size());
        assertEquals(WorkInfo.State.ENQUEUED, after.get(0).getState());

        // ...and the lists come in the reversed order when they load again.
        DashboardTest.select(dashboard, 1);
        // Page 1 holds the ActionFragment; rows are a category header followed by "title|status"
        // items, and with reverse order on, both the categories and the items inside Fire come
        // newest first.
        RecyclerView actions = DashboardTest.page(dashboard, ActionFragment.class).findViewById(R.id.hazard_recycler_view);
        assertEquals(Arrays.asList("Safety", "Replace signage|Queued", "Fire", "Clear exit route|Queued", "Check extinguishers|Queued"),
                DashboardTest.rows(actions));
    }

    @Test
    public void theScheduledSyncFollowsEveryFrequencyChangeInOneDashboardSession() throws Exception {
        // Each chooseFrequency call is one full trip into settings and back, made within the same
        // dashboard.
        MainActivity dashboard = Session.open(Session.logInToDashboard(), MainActivity.class);
        // Choices: 0 Never, 3 every 30 minutes, 5 every 4 hours. A sync at once (a second on) reads as 0.
        chooseFrequency(dashboard, 3);
        assertEquals(Arrays.asList(240L), chooseFrequency(dashboard, 5));
        assertEquals(Arrays.asList(30L), chooseFrequency(dashboard, 3));
        // Choosing Never leaves no pending sync at all, so the list is empty.
        assertEquals(Arrays.asList(), chooseFrequency(dashboard, 0));
        // Going from Never to 30 minutes schedules a sync at once, which truncates to 0 minutes,
        // rather than one 30 minutes away.
        assertEquals(Arrays.asList(0L), chooseFrequency(dashboard, 3));
    }

    @Test
    public void aBugReportMailsThePasswordZipOfTheLogsAndNeedsTheStoragePermissions() throws Exception {
        MainActivity dashboard = Session.open(Session.logInToDashboard(), MainActivity.class);
        // The pattern puts the day before the month, so it has to match the log's file name
        // exactly or the file is never found.
        String today = new SimpleDateFormat("yyyy-dd-MM").format(new Date());
        File log = new File(com.torteno.updatedDesign.Utils.Logger.getLogFilePath(dashboard), today + "_log.csv");
        // waitFor polls until the log records the sync call; read gives "" while the file is
        // missing, so the condition stays false instead of throwing.
        Session.waitFor(() -> read(log).contains("Utils scheduleSyncNow method called"));
        PrefSettingActivity settings = openSettings(dashboard);

        // Refused permissions: only the message.
        settings.findViewById(R.id.tvReportBug).performClick();
        // With no permissions granted, the click starts Dexter's activity instead of a mail app;
        // resolveActivity confirms the manifest declares it.
        Intent ask = shadowOf(settings).getNextStartedActivity();
        assertNotNull("declared", settings.getPackageManager().resolveActivity(ask, 0));
        // Building DexterActivity from that intent and running setup makes it request the
        // permissions, which shows up as a started ACTION_REQUEST_PERMISSIONS intent.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The requested permissions are read back so the denial can answer exactly what was asked.
        String[] asked = shadowOf(dexter).getLastRequestedPermission().requestedPermissions;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(dexter).getNextStartedActivity().getAction());
        // One denial is passed for each of the two requested storage permissions, replaying the
        // system's answer with the same request code.
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // Denied, the screen only shows a toast and starts nothing else.
        assertEquals("Storage permissions denied.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(settings).getNextStartedActivity());

        // Once both permissions are granted on the application, the second click skips Dexter and
        // goes straight to the mail intent.
        shadowOf(Session.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        settings.findViewById(R.id.tvReportBug).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(Arrays.asList("bugreport@mail.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("TorteNo bug report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // One attachment, a content URI from the app's FileProvider authority, so it is read
        // through the content resolver.
        ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, attached.size());
        assertEquals("com.torteno.fileprovider", attached.get(0).getAuthority());

        // The attachment, read as the mail app reads it, is a zip that opens with the app's password and holds the log.
        File zip = File.createTempFile("bugreport", ".zip");
        // Left open: Robolectric closes a provider's descriptor through java.io internals that the test JVM keeps shut.
        InputStream in = settings.getContentResolver().openInputStream(attached.get(0));
        // The provider's stream is copied into a temp file so zip4j can open it as a ZipFile.
        Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        File wrong = Files.createTempDirectory("wrong").toFile();
        // A wrong password must make extraction throw ZipException; the AssertionError thrown on
        // success is not a ZipException, so the catch cannot swallow it.
        try {
            new ZipFile(zip, "guess".toCharArray()).extractAll(wrong.getPath());
            throw new AssertionError("the zip opened without its password");
        } catch (ZipException expected) {
        }
        // The zip is opened with the app's password; isEncrypted shows it is protected rather than
        // plain.
        ZipFile opened = new ZipFile(zip, "<ZIP_PASSWORD>".toCharArray());
        assertTrue(opened.isEncrypted());
        List<String> names = new ArrayList<>();
        // The entry names are gathered so a failing check prints them all.
        for (FileHeader header : opened.getFileHeaders()) {
            names.add(header.getFileName());
        }
        assertTrue(names.toString(), names.contains(log.getName()));
        File out = Files.createTempDirectory("unzipped").toFile();
        // Only the log entry is extracted; it must contain the same line the test waited for, so
        // the zip holds today's log.
        opened.extractFile(log.getName(), out.getPath());
        assertTrue(read(new File(out, log.getName())).contains("Utils scheduleSyncNow method called"));
    }

    @Test
    public void settingActivityStartedDirectlySavesTheFrequencyFromItsSheetAndTheBoxesOnDone() {
        // No dashboard is opened here, so Session.startProviders runs before SettingActivity is
        // built from a plain intent.
        Session.startProviders();
        Intent start = new Intent(Session.app(), SettingActivity.class);
        assertNotNull("declared", Session.app().getPackageManager().resolveActivity(start, 0));
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class, start).setup().get();
        // On fresh preferences the label reads "Never" and the mobile-data box starts checked.
        TextView frequency = screen.findViewById(R.id.tvSycFrequecyTime);
        assertEquals("Never", frequency.getText().toString());
        assertTrue(((CheckBox) screen.findViewById(R.id.allowThreeGCheckBox)).isChecked());

        // The frequency row opens a sheet; tapping its 4-hour choice stores 240 at once, closes
        // the sheet and updates the label, with no Done needed.
        screen.findViewById(R.id.sycFrequecyView).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.view4hour).performClick();
        MyPreferences preferences = new MyPreferences(screen);
        assertEquals(240, preferences.getSyncFrequncy());
        assertFalse(sheet.isShowing());
        assertEquals("Every 4 hours", frequency.getText().toString());

        // The boxes are saved by Done only; back leaves them as they were.
        ((CheckBox) screen.findViewById(R.id.listOrderCheckBox)).setChecked(true);
        // Back finishes the screen without saving the boxes, so the list order stays false despite
        // the tick.
        screen.findViewById(R.id.backImg).performClick();
        assertTrue(screen.isFinishing());
        assertFalse(preferences.getLIST_ORDER());

        // A new instance from the same intent starts from the stored values, so the earlier
        // unsaved tick is gone.
        screen = Robolectric.buildActivity(SettingActivity.class, start).setup().get();
        ((CheckBox) screen.findViewById(R.id.listOrderCheckBox)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.allowThreeGCheckBox)).setChecked(false);
        ((CheckBox) screen.findViewById(R.id.lastUseCheckBox)).setChecked(true);
        // Done stores all three boxes together: list order and last use true, restrict mobile data
        // false.
        screen.findViewById(R.id.done_button).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(preferences.getLIST_ORDER());
        assertFalse(preferences.getRESTRICT_MOBILEDATA());
        assertTrue(preferences.getLAST_USE());
        // A third instance shows the saved last-use box checked, so the screen loads what Done
        // stored.
        screen = Robolectric.buildActivity(SettingActivity.class, start).setup().get();
        assertTrue("shown as stored", ((CheckBox) screen.findViewById(R.id.lastUseCheckBox)).isChecked());
    }

    /**
     * Opens the drawer without animation, fires the settings menu item, opens the activity the
     * dashboard started, and idles so the preference rows are laid out before tapPreference looks
     * for them.
     */
    private static PrefSettingActivity openSettings(MainActivity dashboard) {
        ((DrawerLayout) dashboard.findViewById(R.id.drawer_layout)).openDrawer(NavigationView.class.cast(dashboard.findViewById(R.id.navView)), false);
        ((NavigationView) dashboard.findViewById(R.id.navView)).getMenu().performIdentifierAction(R.id.navSettings, 0);
        PrefSettingActivity settings = Session.open(shadowOf(dashboard).getNextStartedActivity(), PrefSettingActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Picks a sync frequency in the drawer's Settings and goes back; returns the pending syncs' delays in minutes. */
    private static List<Long> chooseFrequency(MainActivity dashboard, int choice) throws Exception {
        // Each call opens a fresh PrefSettingActivity, picks the choice, returns, and hands the
        // dashboard its cancelled result.
        PrefSettingActivity settings = openSettings(dashboard);
        tapPreference(settings, "Sync frequency");
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(choice, null, list), choice, choice);
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.backImg).performClick();
        shadowOf(dashboard).receiveResult(new Intent(dashboard, PrefSettingActivity.class), Activity.RESULT_CANCELED, null);
        List<Long> delays = new ArrayList<>();
        // Session.pendingSyncs yields WorkSpecs whose initialDelay is in milliseconds; toMinutes
        // truncates, so 14,400,000 ms gives 240 and a one-second delay of 1,000 ms gives 0.
        for (WorkSpec spec : Session.pendingSyncs()) {
            delays.add(TimeUnit.MILLISECONDS.toMinutes(spec.initialDelay));
        }
        return delays;
    }

    /**
     * Only rows the RecyclerView has attached are searched, so a title laid out off screen is not
     * found and fails with "no preference"; the class's tall screen qualifier gives room for the
     * rows.
     */
    private static void tapPreference(PrefSettingActivity settings, String title) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.rlContainer);
        RecyclerView rows = fragment.getListView();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Screens.texts(rows.getChildAt(i)).contains(title)) {
                rows.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + title);
    }

    /**
     * Decodes the file as UTF-8; a missing or unreadable file gives "", so callers checking
     * contains get false instead of an exception.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
