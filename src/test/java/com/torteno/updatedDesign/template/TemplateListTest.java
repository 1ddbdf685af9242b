/*
 * Robolectric tests cover the template list opened by the dashboard's add button, the details
 * screen a row opens, and the report its Use button writes. Templates are written with
 * TemplateFiles.template from JSON that template builds, the flag choosing whether the template
 * counts as downloaded, before openTemplateList opens the list. rows reads the list as category
 * headers followed by each template's title and "subcategory - version" line, and tapRow opens the
 * details for a title. Tests that go back play the dashboard's result by hand through
 * receiveResult, and pullToRefresh calls the list's refresh listener directly.
 */
package com.torteno.updatedDesign.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torteno.MyPreferences;
import com.torteno.R;
import com.torteno.Screens;
import com.torteno.Session;
import com.torteno.TemplateFiles;
import com.torteno.updatedDesign.dashboard.MainActivity;
import com.torteno.updatedDesign.report.AddEditReportActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The template list reached from the dashboard's add button, a template's details, and a new report from it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class TemplateListTest {

    /**
     * Builds single-quoted JSON, which org.json's parser accepts; more is spliced in after
     * releasedate and must start with a comma, e.g. ",'allowadhocreport':'Y'". questions is always
     * empty and the overview is always "About <title>.".
     */
    static String template(String title, String category, String subcategory, String version, String released, String more) {
        return "{'title':'" + title + "','category':'" + category + "','subcategory':'" + subcategory + "','version':'" + version
                + "','overview':'About " + title + ".','status':'Active','releasedate':'" + released + "'" + more + ",'questions':[]}";
    }

    // Without allowadhocreport, as the list allows.
    static final String PUMP = template("Pump Check", "Plant", "Pumps", "2.1", "2024-06-01", "");
    /**
     * An empty subcategory makes the second row show only the version, "1.0", with no " - ".
     */
    static final String BOILER = template("Boiler Check", "Plant", "", "1.0", "2023-02-01", ",'allowadhocreport':'Y'");
    static final String FIRE = template("Fire Drill", "Safety", "Drills", "3", "2023-09-01", ",'allowadhocreport':'Y'");
    /**
     * An empty category puts the template under the "Untitled" header.
     */
    static final String LADDER = template("Ladder Check", "", "Tools", "1", "2022-01-01", ",'allowadhocreport':'Y'");

    /** Logs in and opens the dashboard. */
    static MainActivity dashboard() {
        return Session.open(Session.logInToDashboard(), MainActivity.class);
    }

    /** Taps the dashboard's add button on its Reports tab and opens the template list it starts. */
    static TemplateListActivty openTemplateList(MainActivity dashboard) {
        // The started intent is checked to name TemplateListActivty before it is opened; idling
        // afterwards lets the list load its rows.
        dashboard.findViewById(R.id.fabAddButton).performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(TemplateListActivty.class.getName(), started.getComponent().getClassName());
        TemplateListActivty list = Session.open(started, TemplateListActivty.class);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /**
     * Texts of the list in display order, e.g. "Plant", "Pump Check", "Pumps - 2.1".
     */
    static List<String> rows(Activity list) {
        return Screens.texts(list.findViewById(R.id.list));
    }

    /** Taps the list row showing the title and opens the screen it starts. */
    static TemplateUseActivity tapRow(TemplateListActivty list, String title) {
        // Only attached rows are searched; each tap opens a new details screen, so one list can be
        // tapped several times.
        RecyclerView recycler = list.findViewById(R.id.list);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            if (Screens.texts(row).contains(title)) {
                row.performClick();
                return Session.open(shadowOf(list).getNextStartedActivity(), TemplateUseActivity.class);
            }
        }
        throw new AssertionError("no row " + title + " in " + rows(list));
    }

    /**
     * Reads a TextView's text by id from any activity.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void groupsTemplatesByCategoryNewestReleaseFirstAndListOrderReversesThem() {
        MainActivity dashboard = dashboard();
        // Categories come Plant, Safety, then Untitled; inside Plant, Pump Check (2024-06-01)
        // lists before Boiler Check (2023-02-01), so the newest release comes first.
        for (String[] t : new String[][] {{"pump-check", PUMP}, {"boiler-check", BOILER}, {"fire-drill", FIRE}, {"ladder-check", LADDER}}) {
            TemplateFiles.template(t[0], t[1], true);
        }
        TemplateListActivty list = openTemplateList(dashboard);
        assertEquals("Templates", text(list, R.id.tvTitleCenter));
        assertEquals(Arrays.asList("Plant", "Pump Check", "Pumps - 2.1", "Boiler Check", "1.0", "Safety", "Fire Drill", "Drills - 3",
                "Untitled", "Ladder Check", "Tools - 1"), rows(list));

        // List order is set in preferences while the list is open and shows only after reopening,
        // where Plant's two templates swap while the single-template groups stay put.
        new MyPreferences(dashboard).setLIST_ORDER(true);
        list.findViewById(R.id.backImg).performClick();
        assertTrue(list.isFinishing());
        assertEquals(Arrays.asList("Plant", "Boiler Check", "1.0", "Pump Check", "Pumps - 2.1", "Safety", "Fire Drill", "Drills - 3",
                "Untitled", "Ladder Check", "Tools - 1"), rows(openTemplateList(dashboard)));
    }

    @Test
    public void searchFiltersTheRowsAsTheUserTypesAndClearBringsThemBack() {
        MainActivity dashboard = dashboard();
        TemplateFiles.template("pump-check", PUMP, true);
        TemplateFiles.template("fire-drill", FIRE, true);
        TemplateFiles.template("ladder-check", LADDER, true);
        TemplateListActivty list = openTemplateList(dashboard);
        List<String> all = rows(list);
        EditText search = list.findViewById(R.id.searchtemplate);

        // Matching ignores case: "CHECK" keeps both Check templates without their headers, while
        // "safe" matches only the Safety header and leaves Fire Drill out.
        search.setText("CHECK");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Pump Check", "Pumps - 2.1", "Ladder Check", "Tools - 1"), rows(list));
        search.setText("safe");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Safety"), rows(list));
        // With only Fire Drill left, tapping that row must open its own details, not whatever sat
        // at that position before filtering.
        search.setText("fire");
        shadowOf(Looper.getMainLooper()).idle();
        // The filtered row opens its own template.
        assertEquals("Fire Drill", text(tapRow(list, "Fire Drill"), R.id.text_title_text));

        // Clear restores exactly the unfiltered rows.
        list.findViewById(R.id.clear_serch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(all, rows(list));
    }

    @Test
    public void aRowOpensTheTemplateDetailsWithUseOnlyForTemplatesThatAllowNewReports() {
        MainActivity dashboard = dashboard();
        TemplateFiles.template("pump-check", PUMP, true);
        // Old Pump differs from Pump Check only by its Archived status, and Pump Audit only by
        // allowadhocreport 'N'.
        TemplateFiles.template("old-pump", PUMP.replace("Pump Check", "Old Pump").replace("'Active'", "'Archived'"), true);
        TemplateFiles.template("pump-audit", template("Pump Audit", "Plant", "Pumps", "2", "2024-01-01", ",'allowadhocreport':'N'"), true);
        TemplateListActivty list = openTemplateList(dashboard);

        TemplateUseActivity details = tapRow(list, "Pump Check");
        // The title appears twice, in the top bar and in the body, and the release date
        // "2024-06-01" is shown as "June 01, 2024".
        assertEquals(Arrays.asList("Pump Check", "Pump Check", "2.1", "June 01, 2024", "About Pump Check."),
                Arrays.asList(text(details, R.id.tvTitleCenter), text(details, R.id.text_title_text), text(details, R.id.text_version_text),
                        text(details, R.id.text_release_text), text(details, R.id.text_overview_text)));
        // Pump Check has no allowadhocreport key yet gets Use, so a missing key counts as allowed
        // for an Active template.
        assertEquals(View.VISIBLE, details.findViewById(R.id.use_template_button).getVisibility());
        // Archived status hides Use, and so does allowadhocreport 'N' on the next line.
        assertEquals(View.GONE, tapRow(list, "Old Pump").findViewById(R.id.use_template_button).getVisibility());
        assertEquals(View.GONE, tapRow(list, "Pump Audit").findViewById(R.id.use_template_button).getVisibility());
    }

    @Test
    public void useWritesANewReportAndOpensItAndTheDashboardListsIt() {
        MainActivity dashboard = dashboard();
        TemplateFiles.template("pump-check", PUMP, true);
        TemplateListActivty list = openTemplateList(dashboard);
        // Kept to hand the dashboard the list's result later.
        Intent listIntent = list.getIntent();
        TemplateUseActivity details = tapRow(list, "Pump Check");

        details.findViewById(R.id.use_template_button).performClick();
        // Use writes exactly one report file under files/ROS/reportdata, in progress, with no
        // answers and a template _uri of app/template/<name>.json.
        File[] reports = new File(dashboard.getFilesDir(), "ROS/reportdata").listFiles();
        assertEquals(1, reports.length);
        JSONObject report = TemplateFiles.read(reports[0]);
        assertEquals("Pump Check", report.optString("summary"));
        assertEquals("In Progress", report.optString("status"));
        assertEquals("app/template/pump-check.json", report.optJSONObject("template").optString("_uri"));
        assertEquals(0, report.optJSONArray("answers").length());

        Intent started = shadowOf(details).getNextStartedActivity();
        assertEquals(AddEditReportActivity.class.getName(), started.getComponent().getClassName());
        // The report screen gets the new file's name in the "ReportName" extra.
        assertEquals(reports[0].getName(), started.getStringExtra("ReportName"));
        AddEditReportActivity reportScreen = Session.open(started, AddEditReportActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pump Check", text(reportScreen, R.id.tvTitleCenter));
        assertEquals("Pump Check", text(reportScreen, R.id.text_heading));
        // The overview document button is hidden for this template.
        assertEquals(View.GONE, reportScreen.findViewById(R.id.overview_doc_button).getVisibility());

        // Back from the report screen, the details and the list: the dashboard reloads its Reports tab.
        reportScreen.findViewById(R.id.backImg).performClick();
        // The report screen's own result code and data are passed to the details screen, which
        // must stay open.
        shadowOf(details).receiveResult(started, shadowOf(reportScreen).getResultCode(), shadowOf(reportScreen).getResultIntent());
        assertFalse(details.isFinishing());
        // The dashboard then gets the cancelled list result and, after idling, its Reports tab
        // shows the new report's category, title and status.
        shadowOf(dashboard).receiveResult(listIntent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> reportsTab = Screens.texts(dashboard.findViewById(R.id.hazard_recycler_view));
        assertTrue(reportsTab.toString(), reportsTab.containsAll(Arrays.asList("Plant", "Pump Check", "In Progress")));
    }

    @Test
    public void useWithoutTheDownloadedTemplateOnlySaysSo() {
        MainActivity dashboard = dashboard();
        // false leaves the template not downloaded, so Use only shows the not-downloaded toast,
        // writes no report file and starts nothing.
        TemplateFiles.template("pump-check", PUMP, false);
        TemplateUseActivity details = tapRow(openTemplateList(dashboard), "Pump Check");

        details.findViewById(R.id.use_template_button).performClick();
        assertEquals(dashboard.getString(R.string.id_template_not_downloaded), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(dashboard.getFilesDir(), "ROS/reportdata").list().length);
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void anEmptyListSaysSoAndPullToRefreshListsAnUncategorisedTemplate() throws Exception {
        MainActivity dashboard = dashboard();
        // With no template written, the list shows the "No templates found" label.
        TemplateListActivty list = openTemplateList(dashboard);
        TextView empty = list.findViewById(R.id.tvNoRecordFound);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No templates found", empty.getText().toString());

        TemplateFiles.template("ladder-check", LADDER, true);
        // A template written after opening appears only after a refresh, which also hides the
        // empty label.
        pullToRefresh(list.findViewById(R.id.swipeRefresh));
        assertEquals(Arrays.asList("Untitled", "Ladder Check", "Tools - 1"), rows(list));
        assertEquals(View.GONE, empty.getVisibility());

        // Opened again, its first template row is the one remembered; the template makes a report like any other.
        list.finish();
        list = openTemplateList(dashboard);
        assertEquals(Arrays.asList("Untitled", "Ladder Check", "Tools - 1"), rows(list));
        assertEquals("ladder-check.json", list.getLastSelectedTemplate());
        TemplateUseActivity details = tapRow(list, "Ladder Check");
        details.findViewById(R.id.use_template_button).performClick();
        AddEditReportActivity reportScreen = Session.open(shadowOf(details).getNextStartedActivity(), AddEditReportActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ladder Check", text(reportScreen, R.id.text_heading));
    }

    @Test
    public void templatesTheSyncBroughtFromTheStandInAreListed() {
        MainActivity dashboard = dashboard();
        // After the sync Session runs, the list shows exactly the two templates it brought, Fleet
        // before Safety.
        Session.syncWithStandIn();
        TemplateListActivty list = openTemplateList(dashboard);
        assertEquals(Arrays.asList("Fleet", "Vehicle Check", "Daily - 1.0", "Safety", "Site Inspection", "Sites - 1.2"), rows(list));
        TemplateUseActivity details = tapRow(list, "Site Inspection");
        details.findViewById(R.id.use_template_button).performClick();
        assertEquals(AddEditReportActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Pulls the list down. Robolectric draws nothing, so the spinner's animation never ends and the layout never calls its
     * refresh listener; the test calls the listener the screen set, as the layout would when the pull is let go.
     */
    static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // Reads SwipeRefreshLayout's private mListener field; getDeclaredField throws
        // NoSuchFieldException if the layout has no field by that name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // onRefresh puts the layout into refreshing; a second of main-looper time must be enough
        // for the screen to reload and turn it off.
        assertTrue(layout.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(layout.isRefreshing());
    }
}
