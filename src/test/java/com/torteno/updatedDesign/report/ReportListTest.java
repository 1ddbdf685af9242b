package com.torteno.updatedDesign.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.torteno.CommonMethods;
import com.torteno.MyPreferences;
import com.torteno.R;
import com.torteno.Session;
import com.torteno.TemplateActivty;
import com.torteno.TemplateFiles;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

/** The reports the report screen loads, grouped by their templates' categories: which one it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ReportListTest {

    /** A template with the Site Audit questions under its own title and category, and a report of it scheduled so. */
    private static void report(String name, String title, String category, String date) throws Exception {
        JSONObject template = TemplateFiles.template(name, ReportScreenTest.AUDIT.replace("'title':'Site Audit','category':'Safety'",
                "'title':'" + title + "','category':'" + category + "'"), true);
        File file = TemplateFiles.report(name, template, "", "In Progress", "[]");
        CommonMethods.wirteJasonInFile(file.getPath(), TemplateFiles.read(file).put("scheddate", date));
    }

    /** Opens the report screen with the earlier templates screen's Reports button, which names no report. */
    private static ActivityController<AddEditReportActivity> reportsButton() {
        TemplateActivty templates = Robolectric.buildActivity(TemplateActivty.class, new Intent(Session.app(), TemplateActivty.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        templates.findViewById(R.id.reports_button).performClick();
        return Robolectric.buildActivity(AddEditReportActivity.class, shadowOf(templates).getNextStartedActivity()).setup();
    }

    private static String heading(AddEditReportActivity screen) {
        return ((TextView) ReportScreenTest.page(screen, AddReportFragment.class).findViewById(R.id.text_heading)).getText().toString();
    }

    @Test
    public void withNoReportChosenTheFirstSectionsNewestReportOpensAndStaysOpenWhenTheScreenIsRecreated() throws Exception {
        Session.logInToDashboard();
        report("alpha", "Alpha Check", "Fleet", "2024-01-01");
        report("beta", "Beta Check", "Fleet", "2024-03-01");
        report("audit", "Site Audit", "Safety", "2024-06-01");

        ActivityController<AddEditReportActivity> screen = reportsButton();
        assertEquals("Beta Check", heading(screen.get()));
        // As when the device is turned: the screen is made again and reloads the report it had open.
        screen.recreate();
        assertEquals("Beta Check", heading(screen.get()));

        // In reversed order the last section comes first.
        PreferenceManager.getDefaultSharedPreferences(Session.app()).edit().remove("lastSelectedReport").commit();
        new MyPreferences(Session.app()).setLIST_ORDER(true);
        assertEquals("Site Audit", heading(reportsButton().get()));
    }
}
