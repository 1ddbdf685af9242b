package com.torteno.updatedDesign.Utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torteno.Session;
import com.torteno.updatedDesign.dashboard.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** The app's log: started with the app, written to a file per day, old files pruned when the app starts. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void theAppsLogLinesGoToTodaysFileAndOldFilesGoAtTheNextStart() throws Exception {
        MainActivity dashboard = Session.open(Session.logInToDashboard(), MainActivity.class);
        File folder = Logger.getLogFilePath(dashboard);
        // The file of the day is named year-day-month, as its lines' times begin.
        String day = new SimpleDateFormat("yyyy-dd-MM").format(new Date());
        File today = new File(folder, day + "_log.csv");
        Session.waitFor(() -> read(today).contains(",Utils scheduleSyncNow method called"));
        String log = read(today);
        assertTrue(log, log.startsWith("App Version: 4.3.2\nPackage Name: TorteNo\n"));
        assertTrue(log, log.contains("\n" + day + "-"));

        // With more than seven files, the next start removes those a week old or older.
        File old = file(folder, "old", 10);
        File[] recent = new File[6];
        for (int i = 0; i < recent.length; i++) {
            recent[i] = file(folder, "recent" + i, i + 1);
        }
        Session.app().onCreate();
        assertFalse(old.exists());
        assertTrue(today.exists());
        for (File kept : recent) {
            assertTrue(kept.getName(), kept.exists());
        }

        // With seven or fewer, old files stay.
        old = file(folder, "old", 10);
        recent[0].delete();
        recent[1].delete();
        Session.app().onCreate();
        assertTrue(old.exists());
    }

    private static File file(File folder, String name, int daysOld) throws Exception {
        File file = new File(folder, name + "_log.csv");
        Files.write(file.toPath(), "line\n".getBytes("UTF-8"));
        file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysOld) - TimeUnit.HOURS.toMillis(1));
        return file;
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
