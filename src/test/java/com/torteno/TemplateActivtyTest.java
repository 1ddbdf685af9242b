/*
 * Drives the templates activity on template files written straight into app storage as the sync
 * lays them out: a header file per template, plus a data file when the body was downloaded. The
 * first test checks the side-by-side layout, category grouping and release ordering, search, Use
 * on a header-only template (toast, nothing opened), Use writing a fresh report that the report
 * screen then opens, and the reversed list order. The second covers templates with an empty
 * category and two screens open at once.
 */
package com.torteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torteno.updatedDesign.report.AddEditReportActivity;
import com.torteno.updatedDesign.report.AddReportFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The earlier templates screen: templates grouped by category, one in detail, Use starts a report. */
@RunWith(RobolectricTestRunner.class)
public class TemplateActivtyTest {

    @Test
    public void useWritesAReportFromTheTemplateAndOpensIt() throws Exception {
        Session.logInToDashboard();
        writeTemplate(template("site-inspection", "Site Inspection", "Safety", "Sites", "1.2", "2024-03-01"), true);
        writeTemplate(template("vehicle-check", "Vehicle Check", "Fleet", "Daily", "1.0", "2023-11-15"), true);
        // Only the header is written, so Trailer Check is listed but has no body for Use to read;
        // its older release date puts it after Vehicle Check within Fleet.
        writeTemplate(template("trailer-check", "Trailer Check", "Fleet", "Daily", "1.0", "2022-01-01"), false);
        // The report the user had open last.
        String reports = CommonMethods.getReportDataDirPath(Session.app());
        // A saved report built on Vehicle Check; its summary differs from the one Use writes, so
        // the report checked later cannot be this one.
        CommonMethods.wirteJasonInFile(reports + "/1000.json", new JSONObject().put("_id", "").put("_uri", "").put("reference", "")
                .put("summary", "Vehicle Check").put("status", "In Progress").put("scheddate", "2030-01-01").put("answers", new org.json.JSONArray())
                .put("template", new JSONObject().put("_uri", "app/template/vehicle-check.json").put("category", "Fleet").put("title", "Vehicle Check")));
        // commit writes synchronously, so the preference is in place before the activity reads it
        // at creation.
        android.preference.PreferenceManager.getDefaultSharedPreferences(Session.app()).edit().putString("lastSelectedReport", "1000.json").commit();

        TemplateActivty screen = Robolectric.buildActivity(TemplateActivty.class, new Intent(Session.app(), TemplateActivty.class)).setup().get();
        // Idling runs the posted layout and scroll work, without which the widths and scroll
        // offset below would still be zero.
        shadowOf(Looper.getMainLooper()).idle();
        // Menu and detail side by side, the menu narrower by the slide button, the detail shown.
        int width = screen.scrollView.getWidth();
        // For example, a 480-pixel scroll view and a 40-pixel slide button give a menu 410 pixels
        // wide.
        assertEquals(width - screen.template_button.getWidth() - 30, screen.menu.getWidth());
        assertEquals(width, screen.temp_detail.getWidth());
        // Scrolled by exactly the menu's width, the menu is off screen and the detail fills the
        // view.
        assertEquals(screen.menu.getWidth(), screen.scrollView.getScrollX());

        // Categories in order, each with its templates, newest release first.
        ListView list = screen.menu.findViewById(R.id.list);
        // Category rows sit between the templates, each template row reading title, subcategory,
        // then " - " and version.
        assertEquals(Arrays.asList("Fleet", "Vehicle Check Daily - 1.0", "Trailer Check Daily - 1.0", "Safety", "Site Inspection Sites - 1.2"), Screens.rows(list));
        ((EditText) screen.menu.findViewById(R.id.searchtemplate)).setText("check");
        // Site Inspection's overview also contains "check" yet drops out, and the category rows go
        // too, so only the two template rows remain.
        assertEquals(Arrays.asList("Vehicle Check Daily - 1.0", "Trailer Check Daily - 1.0"), Screens.rows(list));

        // A template whose body was never downloaded gives no report.
        list.performItemClick(null, 1, 0);
        assertEquals("Trailer Check", text(screen.temp_detail, R.id.text_heading));
        screen.temp_detail.findViewById(R.id.use_template_button).performClick();
        assertEquals("Template not downloaded correctly", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        ((EditText) screen.menu.findViewById(R.id.searchtemplate)).setText("site");
        // The "site" filter leaves one row, so position 0 is Site Inspection.
        list.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, screen.template_linear.getVisibility());
        assertEquals("Site Inspection", text(screen.temp_detail, R.id.text_title_text));
        assertEquals("1.2", text(screen.temp_detail, R.id.text_version_text));
        // The release date 2024-03-01 is shown spelled out with month name, two-digit day and
        // year.
        assertEquals("March 01, 2024", text(screen.temp_detail, R.id.text_release_text));
        screen.temp_detail.findViewById(R.id.use_template_button).performClick();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddEditReportActivity.class.getName(), next.getComponent().getClassName());
        // The extra carries only the file name; the report lives under the reports directory.
        String written = next.getStringExtra("ReportName");
        JSONObject report = CommonMethods.readJasonFromFile(reports + File.separator + written);
        assertEquals("Site Inspection", report.getString("summary"));
        assertEquals("app/template/site-inspection.json", report.getJSONObject("template").getString("_uri"));
        // A report started from a template has no answers yet.
        assertEquals(0, report.getJSONArray("answers").length());
        // The report screen opens on the report just written.
        AddEditReportActivity reportScreen = Session.open(next, AddEditReportActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : reportScreen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AddReportFragment) {
                // The report header data of the form names the same file that Use wrote.
                assertEquals(written, ((AddReportFragment) fragment).getSelectedReportHeaderData().pReportName);
            }
        }
        // describe gives the failure message, listing what the screen showed.
        assertTrue(Screens.describe(reportScreen), Screens.texts(reportScreen.getWindow().getDecorView()).contains("Site Inspection"));

        // The reversed list order of the settings reverses each category's templates.
        new MyPreferences(Session.app()).setLIST_ORDER(true);
        ListView reversed = Robolectric.buildActivity(TemplateActivty.class).setup().get().menu.findViewById(R.id.list);
        assertEquals(Arrays.asList("Fleet", "Trailer Check Daily - 1.0", "Vehicle Check Daily - 1.0", "Safety", "Site Inspection Sites - 1.2"),
                Screens.rows(reversed));
    }

    @Test
    public void templatesWithoutCategoryAreListedAndEachScreenSearchesItsOwnList() throws Exception {
        Session.logInToDashboard();
        // An empty category string; both templates share the subcategory Sites.
        writeTemplate(template("site-notes", "Site Notes", "", "Sites", "1.0", "2024-03-01"), true);
        writeTemplate(template("shift-notes", "Shift Notes", "", "Sites", "1.0", "2023-03-01"), true);
        TemplateActivty screen = Robolectric.buildActivity(TemplateActivty.class).setup().get();
        ListView list = screen.menu.findViewById(R.id.list);
        // Templates without a category are grouped under "Untitled", newest release first.
        assertEquals(Arrays.asList("Untitled", "Site Notes Sites - 1.0", "Shift Notes Sites - 1.0"), Screens.rows(list));
        // With no selection yet, the detail shows the first template in the list.
        assertEquals("Site Notes", text(screen.temp_detail, R.id.text_heading));

        // A second templates screen, in reversed order, leaves the first one's search and rows its own.
        new MyPreferences(Session.app()).setLIST_ORDER(true);
        // The second screen is created after the order was reversed, but the first screen's rows
        // and search must not change because of it.
        Robolectric.buildActivity(TemplateActivty.class).setup();
        ((EditText) screen.menu.findViewById(R.id.searchtemplate)).setText("notes");
        assertEquals(Arrays.asList("Site Notes Sites - 1.0", "Shift Notes Sites - 1.0"), Screens.rows(list));
        // Position 1 of the first screen's own filtered list is Shift Notes; a click resolved
        // against the reversed screen's list would show Site Notes.
        list.performItemClick(null, 1, 0);
        assertEquals("Shift Notes", text(screen.temp_detail, R.id.text_heading));
    }

    /** A template in the stand-in server's format (stubs/server/templates), as its header comes in the server's list. */
    private static JSONObject template(String name, String title, String category, String subcategory, String version,
                                       String released) throws Exception {
        // Every template carries one TextLine question, enough for a body that a report can be
        // started from.
        return new JSONObject().put("_id", name).put("_uri", "app/template/" + name + ".json").put("_deleted", "N")
                .put("_modified", "2024-03-01 10:00:00").put("title", title).put("category", category).put("subcategory", subcategory)
                .put("version", version).put("overview", "Checks of the " + title).put("status", "Active").put("releasedate", released)
                .put("allowadhocreport", "Y").put("questions", new org.json.JSONArray()
                        .put(new JSONObject().put("_id", "q1").put("_seqNum", 1).put("type", "TextLine").put("label", "Notes")));
    }

    /** Saves a template as the sync does: its header, and with body its data under the last segment of its _uri. */
    private static void writeTemplate(JSONObject template, boolean body) throws Exception {
        // Takes the last segment of the URI: "app/template/site-inspection.json" gives
        // "site-inspection.json".
        String file = CommonMethods.getFileName(template.getString("_uri"));
        if (body) {
            CommonMethods.wirteJasonInFile(CommonMethods.getTemplateDataDirPath(Session.app()) + File.separator + file, template);
        }
        // Copied through its text, so removing questions leaves the caller's template, and the
        // body already written from it, untouched.
        JSONObject header = new JSONObject(template.toString());
        header.remove("questions");
        // The header file shares the body's name behind a "TemplateHeader_" prefix, in its own
        // directory.
        CommonMethods.wirteJasonInFile(CommonMethods.getTemplateHeaderDirPath(Session.app()) + "/TemplateHeader_" + file, header);
    }

    /**
     * Reads a TextView under root as a plain string, for comparing with assertEquals.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
