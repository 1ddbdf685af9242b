/*
 * Checks the crash handler that the signature screen installs. An uncaught exception on any thread
 * must be appended to exception.log in the app's log folder and then passed on to the handler that
 * was the default before. The test swaps in a recording handler, reaches the signature screen
 * through the dashboard's report list and the report's Sign button, then crashes two threads and
 * reads the log. The earlier default handler is restored in finally, so later tests keep normal
 * crash handling.
 */
package com.torteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.torteno.updatedDesign.dashboard.DashboardTest;
import com.torteno.updatedDesign.dashboard.MainActivity;
import com.torteno.updatedDesign.dashboard.ReportsFragment;
import com.torteno.updatedDesign.report.AddEditReportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The crash log that the signature screen installs (CustomExceptionHandler). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class CrashLogTest {

    @Test
    public void anUncaughtExceptionIsAppendedToTheExceptionLogAndHandedOn() throws Exception {
        // Saved so the finally block can restore the process-wide default; without that, every
        // later test in the same JVM would keep the recorder.
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        // Stands for the platform's own handler, which ends the app.
        List<Throwable> handedOn = new ArrayList<>();
        // Set before the signature screen opens, so the handler that screen installs finds this
        // recorder as the previous default and forwards to it, which the count of two checks.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            Intent next = Session.logInToDashboard();
            DashboardTest.report("r1", "Fleet", "vehicle-check", "Van 12 check", "Scheduled", "2021-06-01", 0);
            DashboardTest.template("vehicle-check", "Vehicle Check");
            MainActivity dashboard = Session.open(next, MainActivity.class);
            RecyclerView reports = DashboardTest.page(dashboard, ReportsFragment.class).findViewById(R.id.hazard_recycler_view);
            DashboardTest.row(reports, "Van 12 check").performClick();
            AddEditReportActivity report = Session.open(shadowOf(dashboard).getNextStartedActivity(), AddEditReportActivity.class);
            shadowOf(Looper.getMainLooper()).idle();
            // Sign is found by its exact visible text, so the test presses the button a user would
            // see.
            Screens.withText(report.getWindow().getDecorView(), "Sign").performClick();
            Intent sign = shadowOf(report).getNextStartedActivity();
            assertEquals(SignatureActivity.class.getName(), sign.getComponent().getClassName());
            Session.open(sign, SignatureActivity.class);

            crash("first");
            crash("second");
            String log = new String(Files.readAllBytes(new File(CommonMethods.getLogDirPath(report), "exception.log").toPath()), "UTF-8");
            // The log must hold the exception's toString followed by its stack trace, with
            // tab-indented frames whose first frame lies in this test class.
            assertTrue(log, log.contains("java.lang.IllegalStateException: first\n\tat com.torteno.CrashLogTest"));
            // Appending is shown by order: the second crash comes after the first in the file
            // instead of replacing it.
            assertTrue(log, log.indexOf("IllegalStateException: second") > log.indexOf("IllegalStateException: first"));
            // Both exceptions also reached the previous handler, the second one last.
            assertEquals(2, handedOn.size());
            assertEquals("second", handedOn.get(1).getMessage());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(host);
        }
    }

    /**
     * Throws on a fresh thread and joins it; the uncaught handler runs on that thread before it
     * ends, so the log is written before the caller reads it, and the exception never reaches the
     * test thread.
     */
    private static void crash(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }
}
