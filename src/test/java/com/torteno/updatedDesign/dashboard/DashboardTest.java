/*
 * Checks the dashboard, MainActivity, after a login under Robolectric on a tall screen: how the
 * Reports and Actions tabs group, order, colour and open their rows, how search filters, and how
 * the sync item, drawer, logout and footer links behave. Each test writes report, template and
 * action JSON files into the app's data folders through the report, template and action helpers,
 * then opens or refreshes the dashboard and reads the lists back with rows and row. Most helpers
 * are public and static so other tests can drive the same screen. frames exists because view
 * animations advance only while views are drawn.
 */
package com.torteno.updatedDesign.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.torteno.CommonMethods;
import com.torteno.LoginActivity;
import com.torteno.MyPreferences;
import com.torteno.R;
import com.torteno.Screens;
import com.torteno.Session;
import com.torteno.updatedDesign.actions.ActionActivity;
import com.torteno.updatedDesign.report.AddEditReportActivity;
import com.torteno.updatedDesign.setting.PrefSettingActivity;
import com.torteno.updatedDesign.template.TemplateListActivty;
import com.torteno.updatedDesign.views.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The dashboard (MainActivity) after a login: its tabs, search, sync item, drawer and links. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class DashboardTest {

    @Test
    public void reportsTabListsReportsByCategoryAndOpensTheTappedOne() throws Exception {
        // setup takes the activity through create, start and resume; the controller is kept for
        // the later pause and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Session.logInToDashboard()).setup();
        MainActivity dashboard = controller.get();
        View page = page(dashboard, ReportsFragment.class);
        // No report files exist yet, so the empty message shows.
        assertEquals(View.VISIBLE, page.findViewById(R.id.tvNoRecordFound).getVisibility());

        // Two Fleet reports, named in the opposite order of their dates, and a newer Safety one: the dates order the
        // reports within their section.
        report("r1", "Fleet", "vehicle-check", "Van 12 check", "Scheduled", "2021-06-01", 2);
        report("r2", "Fleet", "trailer-check", "Trailer 3 check", "In Progress", "2020-01-01", 0);
        report("r3", "Safety", "site-inspection", "Depot inspection", "Queued", "2030-05-01", 1);
        // The report with an empty category is listed under the section title Untitled.
        report("r4", "", "vehicle-check", "Loose notes", "Scheduled", "2031-01-01", 0);
        template("vehicle-check", "Vehicle Check");
        // The files were written after the page was built, so only a pull to refresh brings them
        // in.
        pullToRefresh(page);

        assertEquals(View.GONE, page.findViewById(R.id.tvNoRecordFound).getVisibility());
        RecyclerView list = page.findViewById(R.id.hazard_recycler_view);
        // Each report row reads summary, formatted date, action count ("No actions", "1 Action",
        // "2 Actions") and status; within Fleet the 2021 report precedes the 2020 one despite the
        // order of their names.
        assertEquals(Arrays.asList("Fleet", "Van 12 check|Jun 1, 2021|2 Actions|Scheduled",
                "Trailer 3 check|Jan 1, 2020|No actions|In Progress", "Safety", "Depot inspection|May 1, 2030|1 Action|Queued",
                "Untitled", "Loose notes|Jan 1, 2031|No actions|Scheduled"), rows(list));
        // The past-dated Scheduled report is red; the future Scheduled report and the In Progress
        // one are amber, and the Queued one is green.
        assertEquals(color(R.color.amber_color), statusColor(row(list, "Trailer 3 check")));
        assertEquals(color(R.color.red), statusColor(row(list, "Van 12 check")));
        assertEquals(color(R.color.green_color), statusColor(row(list, "Depot inspection")));
        assertEquals(color(R.color.amber_color), statusColor(row(list, "Loose notes")));

        // The Safety report's template was never downloaded: it does not open.
        row(list, "Depot inspection").performClick();
        // The toast is compared with the string resource, not with fixed wording.
        assertEquals(dashboard.getString(R.string.id_template_not_downloaded), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        // The second tap follows a pause and resume, so the list must still open reports after the
        // dashboard comes back to the front.
        controller.pause().resume();
        row(list, "Van 12 check").performClick();
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(AddEditReportActivity.class.getName(), opened.getComponent().getClassName());
        // The report screen receives the data file name in the ReportName extra and shows the
        // title of the template that r1's template _uri names.
        assertEquals("r1.json", opened.getStringExtra("ReportName"));
        AddEditReportActivity reportScreen = Session.open(opened, AddEditReportActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screens.texts(reportScreen.getWindow().getDecorView()).contains("Vehicle Check"));

        // The add button of the Reports tab opens the template list.
        dashboard.findViewById(R.id.fabAddButton).performClick();
        assertEquals(TemplateListActivty.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void actionsTabGroupsActionsAndATapOpensThatAction() throws Exception {
        // The actions are written before the dashboard opens, so its first listing holds them.
        Intent next = Session.logInToDashboard();
        action("a1", "Fire", "Check extinguishers", "Scheduled", "2020-02-01");
        action("a2", "Fire", "Clear exit route", "In Progress", "2031-01-01");
        action("a3", "Safety", "Replace signage", "Queued", "");
        action("a4", "", "Fix the gate", "Scheduled", "2031-03-01");
        MainActivity dashboard = Session.open(next, MainActivity.class);
        select(dashboard, 1);
        RecyclerView list = page(dashboard, ActionFragment.class).findViewById(R.id.hazard_recycler_view);

        // Action rows read summary, formatted due date when there is one, and status; a3 has no
        // due date, so its row has two texts.
        assertEquals(Arrays.asList("Fire", "Check extinguishers|Feb 1, 2020|Scheduled", "Clear exit route|Jan 1, 2031|In Progress",
                "Safety", "Replace signage|Queued", "Untitled", "Fix the gate|Mar 1, 2031|Scheduled"), rows(list));
        // Colours follow the same rule as reports: past-dated Scheduled is red, In Progress and
        // future Scheduled are amber, and Queued is green.
        assertEquals(color(R.color.red), statusColor(row(list, "Check extinguishers")));
        assertEquals(color(R.color.amber_color), statusColor(row(list, "Clear exit route")));
        assertEquals(color(R.color.green_color), statusColor(row(list, "Replace signage")));
        assertEquals(color(R.color.amber_color), statusColor(row(list, "Fix the gate")));

        assertEquals("Fix the gate", summaryShownAfterTapping(dashboard, row(list, "Fix the gate")));

        // In the reversed list, filtered by a search, the tapped row is still the action opened.
        new MyPreferences(dashboard).setLIST_ORDER(true);
        select(dashboard, 0);
        select(dashboard, 1);
        assertEquals(Arrays.asList("Untitled", "Fix the gate|Mar 1, 2031|Scheduled", "Safety", "Replace signage|Queued",
                "Fire", "Clear exit route|Jan 1, 2031|In Progress", "Check extinguishers|Feb 1, 2020|Scheduled"), rows(list));
        // "ex" keeps the two Fire rows and drops every section title, since no title contains it;
        // the tapped row sits at a position shifted by both the reversal and the filter, yet must
        // open its own action.
        search(dashboard, "ex");
        assertEquals(Arrays.asList("Clear exit route|Jan 1, 2031|In Progress", "Check extinguishers|Feb 1, 2020|Scheduled"), rows(list));
        assertEquals("Check extinguishers", summaryShownAfterTapping(dashboard, row(list, "Check extinguishers")));

        // The add button of the Actions tab opens a new action.
        dashboard.findViewById(R.id.fabAddButton).performClick();
        Intent add = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ActionActivity.class.getName(), add.getComponent().getClassName());
        // A new action is asked for with the shouldAdd extra set to true.
        assertTrue(add.getBooleanExtra("shouldAdd", false));
    }

    @Test
    public void aRowShownAgainForAnotherStatusLosesTheEarlierStatusColour() throws Exception {
        Intent next = Session.logInToDashboard();
        report("r1", "Fleet", "vehicle-check", "Van 12 check", "Scheduled", "2020-01-02", 0);
        // Van 14 is older and Completed, so Van 12 is the section's first row and shows red.
        report("r2", "Fleet", "vehicle-check", "Van 14 check", "Completed", "2020-01-01", 0);
        action("a1", "Fire", "Check extinguishers", "Scheduled", "2020-02-01");
        action("a2", "Fire", "Close the hatch", "Assigned", "");
        MainActivity dashboard = Session.open(next, MainActivity.class);
        RecyclerView reports = page(dashboard, ReportsFragment.class).findViewById(R.id.hazard_recycler_view);
        // The newer, overdue report is the section's first row, which the search then shows the Completed one in.
        assertEquals(color(R.color.red), statusColor(row(reports, "Van 12 check")));
        search(dashboard, "Van 14");
        // The row now showing the Completed report must have a colour of its own, not keep the red
        // of the earlier report.
        assertEquals(0xFFE0E0E0, statusColor(row(reports, "Van 14 check")));
        // Clearing the search restores the full lists before the tab switch.
        search(dashboard, "");

        select(dashboard, 1);
        RecyclerView list = page(dashboard, ActionFragment.class).findViewById(R.id.hazard_recycler_view);
        assertEquals(color(R.color.red), statusColor(row(list, "Check extinguishers")));

        // The search shows the Assigned action in the row that showed the overdue one.
        search(dashboard, "hatch");
        assertEquals(Arrays.asList("Close the hatch|Assigned"), rows(list));
        // The reused row must not keep the red of the overdue action.
        assertEquals(0xFFE0E0E0, statusColor(row(list, "Close the hatch")));
    }

    @Test
    public void afterTheDashboardIsRecreatedItsTabsStillRefreshAndAdd() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Session.logInToDashboard()).setup();
        // As after a rotation: the pager shows the pages Android restored.
        controller.recreate();
        MainActivity dashboard = controller.get();

        // The add button still works for the restored Reports page and opens the template list.
        dashboard.findViewById(R.id.fabAddButton).performClick();
        assertEquals(TemplateListActivty.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        // The action is written after the recreation; selecting the Actions tab afterwards must
        // list it.
        action("a1", "Fire", "Check extinguishers", "Scheduled", "2020-02-01");
        select(dashboard, 1);
        RecyclerView list = page(dashboard, ActionFragment.class).findViewById(R.id.hazard_recycler_view);
        assertEquals(Arrays.asList("Fire", "Check extinguishers|Feb 1, 2020|Scheduled"), rows(list));
    }

    @Test
    public void searchFiltersTheVisibleTabOnly() throws Exception {
        Intent next = Session.logInToDashboard();
        report("r1", "Fleet", "vehicle-check", "Van 12 check", "Scheduled", "2020-01-01", 0);
        report("r2", "Safety", "site-inspection", "Depot inspection", "Queued", "2030-05-01", 0);
        action("a1", "Fleet", "Van tyres", "Queued", "");
        action("a2", "Fire", "Clear exit route", "Queued", "");
        MainActivity dashboard = Session.open(next, MainActivity.class);
        RecyclerView reports = page(dashboard, ReportsFragment.class).findViewById(R.id.hazard_recycler_view);
        RecyclerView actions = page(dashboard, ActionFragment.class).findViewById(R.id.hazard_recycler_view);

        // Section titles and rows match on their own, case aside.
        search(dashboard, "VAN");
        // "VAN" matches the row summary Van 12 check and nothing else.
        assertEquals(Arrays.asList("Van 12 check|Jan 1, 2020|No actions|Scheduled"), rows(reports));
        search(dashboard, "safety");
        // "safety" matches only the section title, so the title is shown alone without its row.
        assertEquals(Arrays.asList("Safety"), rows(reports));
        // The hidden Actions tab keeps all four of its items: two section titles and two rows.
        assertEquals(4, actions.getAdapter().getItemCount());

        search(dashboard, "");
        select(dashboard, 1);
        search(dashboard, "exit");
        assertEquals(Arrays.asList("Clear exit route|Queued"), rows(actions));
        // Likewise the hidden reports list keeps its four items: Fleet, Van 12 check, Safety and
        // Depot inspection.
        assertEquals(4, reports.getAdapter().getItemCount());
    }

    @Test
    public void syncStartsOnlyWhereTheMobileDataSettingAllows() throws Exception {
        MainActivity dashboard = Session.open(Session.logInToDashboard(), MainActivity.class);
        Toolbar toolbar = dashboard.findViewById(R.id.toolbar);

        // Robolectric's device is on mobile data, which the settings restrict by default.
        toolbar.getMenu().performIdentifierAction(R.id.actionSync, 0);
        assertEquals(dashboard.getString(R.string.id_no_connection_internet), ShadowToast.getTextOfLatestToast());

        // With the mobile data restriction off, the sync item enqueues work tagged
        // scheduleSyncForFuture.
        new MyPreferences(dashboard).setRESTRICT_MOBILEDATA(false);
        List<androidx.work.WorkInfo> before = syncWork(dashboard);
        toolbar.getMenu().performIdentifierAction(R.id.actionSync, 0);
        assertEquals(dashboard.getString(R.string.id_sync_progress_started), ShadowToast.getTextOfLatestToast());
        // Exactly one enqueued job with that tag is left, and it is a new one: no job from the
        // earlier list has its id.
        List<androidx.work.WorkInfo> after = syncWork(dashboard);
        after.removeIf(w -> w.getState() != androidx.work.WorkInfo.State.ENQUEUED);
        assertEquals(1, after.size());
        for (androidx.work.WorkInfo old : before) {
            assertFalse(old.getId().equals(after.get(0).getId()));
        }

        // With no active network at all, sync is refused again whatever the setting.
        shadowOf((android.net.ConnectivityManager) dashboard.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        toolbar.getMenu().performIdentifierAction(R.id.actionSync, 0);
        assertEquals(dashboard.getString(R.string.id_no_connection_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerShowsTheUserAndOpensSettingsAndBackClosesIt() {
        MainActivity dashboard = Session.open(Session.logInToDashboard(), MainActivity.class);
        DrawerLayout drawer = dashboard.findViewById(R.id.drawer_layout);
        NavigationView nav = dashboard.findViewById(R.id.navView);
        // Opening without animation makes the drawer open at once, so the header can be read
        // straight away.
        drawer.openDrawer(GravityCompat.START, false);
        List<String> header = Screens.texts(nav.getHeaderView(0));
        // The header shows a fixed title followed by the logged-in user.
        assertEquals(Arrays.asList("TorteNo", Session.USER), header);

        // Choosing Settings starts the settings screen and closes the drawer; frames runs the
        // closing slide before the check.
        nav.getMenu().performIdentifierAction(R.id.navSettings, 0);
        assertEquals(PrefSettingActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        frames(drawer.getRootView());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // Back closes an open drawer first; with the drawer closed it leaves the dashboard as it is.
        drawer.openDrawer(GravityCompat.START, false);
        dashboard.onBackPressed();
        frames(drawer.getRootView());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        dashboard.onBackPressed();
        assertFalse(dashboard.isFinishing());
    }

    @Test
    public void logoutAsksThenRemovesTheCredentialsAndTheDataAndReturnsToLogin() throws Exception {
        Intent next = Session.logInToDashboard();
        action("a1", "Fire", "Check extinguishers", "Scheduled", "2020-02-01");
        MainActivity dashboard = Session.open(next, MainActivity.class);
        NavigationView nav = dashboard.findViewById(R.id.navView);

        // Logout asks first, with the confirm text from resources.
        nav.getMenu().performIdentifierAction(R.id.navLogout, 0);
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dashboard.getString(R.string.logout_confirm_text), shadowOf(ask).getMessage().toString());
        // The positive button leaves the user logged in: nothing starts and the ROS folder stays.
        // The negative button below is the one that logs out.
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertTrue(new File(dashboard.getFilesDir(), "ROS").exists());

        nav.getMenu().performIdentifierAction(R.id.navLogout, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After logout the login screen starts, the dashboard finishes, the ROS folder is gone,
        // and the stored login key, secret and email are cleared.
        assertEquals(LoginActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dashboard.isFinishing());
        assertFalse(new File(dashboard.getFilesDir(), "ROS").exists());
        android.content.SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(dashboard);
        assertNull(prefs.getString("loginkey", null));
        assertNull(prefs.getString("loginsecret", null));
        assertEquals("", new MyPreferences(dashboard).getEmailID());
    }

    @Test
    public void privacyAndTermsLinksOpenTheirPagesInTheWebView() {
        MainActivity dashboard = Session.open(Session.logInToDashboard(), MainActivity.class);
        // Each footer link starts the web view screen, and pageShown opens it and reads the
        // address it loaded.
        dashboard.findViewById(R.id.privacyPolicy).performClick();
        assertEquals("https://www.vendor.example/privacy-policy", pageShown(dashboard));
        dashboard.findViewById(R.id.termsConditions).performClick();
        assertEquals("https://www.vendor.example/terms-conditions", pageShown(dashboard));
    }

    /** Opens the web page screen the dashboard started and answers the address its WebView loads. */
    private static String pageShown(MainActivity dashboard) {
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        WebViewActivity screen = Session.open(started, WebViewActivity.class);
        // Relies on the WebView being the content frame's first child.
        View content = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf((android.webkit.WebView) content).getLastLoadedUrl();
    }

    private static String summaryShownAfterTapping(MainActivity dashboard, View row) {
        // The row is clicked on the dashboard, and the intent it started is opened as the action
        // screen.
        row.performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        ActionActivity screen = Session.open(started, ActionActivity.class);
        // The action screen fills in its action half a second after it opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return ((TextView) screen.findViewById(R.id.text_action_heading_text)).getText().toString();
    }

    private static List<androidx.work.WorkInfo> syncWork(MainActivity dashboard) throws Exception {
        // getWorkInfosByTag returns a future and get waits for it; the copy gives a list that
        // removeIf can change.
        return new ArrayList<>(androidx.work.WorkManager.getInstance(dashboard).getWorkInfosByTag("scheduleSyncForFuture").get());
    }

    public static View page(MainActivity dashboard, Class<? extends Fragment> type) {
        // Returns the view of the first attached fragment of the given type, and fails the test if
        // the pager has not made that page.
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    public static void select(MainActivity dashboard, int tab) {
        ((TabLayout) dashboard.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void search(MainActivity dashboard, String text) {
        Toolbar toolbar = dashboard.findViewById(R.id.toolbar);
        // Idles first so the toolbar menu exists, then expands the search item and sets the query
        // without submitting it. An empty text clears the filter.
        shadowOf(Looper.getMainLooper()).idle();
        android.view.MenuItem item = toolbar.getMenu().findItem(R.id.actionSearch);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the list down past the refresh distance and lets it go, as a user pulls to refresh. */
    public static void pullToRefresh(View page) {
        View swipe = page.findViewById(R.id.swipeRefresh);
        long t = SystemClock.uptimeMillis();
        // All events share one timestamp; the moves run from y=30 to 1200 in 30-pixel steps, 40
        // moves, far past the refresh distance.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 1200; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1200, 0));
        // Draws frames so the refresh spinner's animation advances.
        frames(swipe.getRootView());
    }

    /**
     * Runs the next screen frames, 400 ms apart, as the device draws them: view animations (the refresh spinner's, the
     * drawer's slide) advance only while the screen is drawn, which Robolectric's host does not do on its own.
     */
    public static void frames(View root) {
        // A bitmap the root's size stands in for the screen being drawn to.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 3; i++) {
            // Each pass sets the attach info's drawing time to now before drawing, since
            // animations take their time from it; three passes with 400 ms idles each cover 1200
            // ms.
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            root.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
    }

    /** Each shown row as its texts joined by "|". */
    public static List<String> rows(RecyclerView list) {
        // Idles first so pending adapter changes are laid out. Only attached children are read,
        // and the tall screen set in @Config leaves room for the lists used here.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(String.join("|", Screens.texts(list.getChildAt(i))));
        }
        return out;
    }

    public static View row(RecyclerView list, String text) {
        // Matches a child whose texts include the given text exactly; the first match wins, and a
        // failure message lists the shown rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    private static int statusColor(View row) {
        // The status view's background must be a plain ColorDrawable; any other background makes
        // the cast throw.
        return ((ColorDrawable) row.findViewById(R.id.tvStatus).getBackground()).getColor();
    }

    private static int color(int id) {
        // Resolves a colour resource through the application context, for comparison with
        // statusColor.
        return Session.app().getColor(id);
    }

    /** A report as the sync stores it in the report data folder. */
    public static void report(String id, String category, String template, String summary, String status, String scheddate, int actions) throws Exception {
        JSONObject t = new JSONObject().put("_uri", "app/template/" + template + ".json").put("category", category)
                .put("subcategory", "").put("title", template).put("version", "1.0").put("overview", "")
                .put("status", "Active").put("releasedate", "2023-11-15");
        // Embedded actions get ids such as r1-a0 and r1-a1; their number is what the row shows as
        // its action count.
        JSONArray a = new JSONArray();
        for (int i = 0; i < actions; i++) {
            a.put(new JSONObject().put("_id", id + "-a" + i).put("type", "").put("action", "Follow up " + i).put("details", ""));
        }
        // The report embeds a template header whose _uri names the template file the report opens
        // with; that file itself is written separately by template.
        write(new File(CommonMethods.getReportDataDirPath(Session.app()), id + ".json"), new JSONObject().put("_id", id)
                .put("_uri", "app/report/" + id + ".json").put("reference", "").put("summary", summary).put("status", status)
                .put("scheddate", scheddate).put("template", t).put("answers", new JSONArray()).put("actions", a));
    }

    /** A template with a text line and a signature, as the sync stores it in the template data folder. */
    public static void template(String name, String title) throws Exception {
        // Two questions, a text line and a signature, ordered by _seqNum.
        JSONArray questions = new JSONArray()
                .put(new JSONObject().put("_id", "q1").put("_seqNum", 1).put("type", "TextLine").put("label", "Registration plate"))
                .put(new JSONObject().put("_id", "q2").put("_seqNum", 2).put("type", "Signature").put("label", "Driver signature"));
        write(new File(CommonMethods.getTemplateDataDirPath(Session.app()), name + ".json"), new JSONObject().put("_id", name)
                .put("_uri", "app/template/" + name + ".json").put("_modified", "2024-03-01 10:00:00").put("title", title)
                .put("category", "Fleet").put("subcategory", "").put("version", "1.0").put("overview", "Daily check")
                .put("status", "Active").put("releasedate", "2023-11-15").put("allowadhocreport", "Y").put("questions", questions));
    }

    /** An action as the sync stores it in the action data folder. */
    public static void action(String id, String category, String summary, String status, String duedate) throws Exception {
        // Every action is assigned by the logged-in user and has no images; an empty duedate gives
        // a row without a date.
        write(new File(CommonMethods.getActionDataDirPath(Session.app()), id + ".json"), new JSONObject().put("_id", id)
                .put("_uri", "app/action/" + id + ".json").put("_deleted", "N").put("type", "").put("status", status)
                .put("assignedby", Session.USER).put("duedate", duedate).put("category", category).put("reference", "")
                .put("action", summary).put("details", "Details of " + summary).put("comments", "").put("comment", "")
                .put("report", "").put("report_uri", "").put("images", new JSONArray()));
    }

    private static void write(File file, JSONObject json) throws Exception {
        // Writes the JSON indented two spaces, replacing any file already there.
        try (FileWriter out = new FileWriter(file)) {
            out.write(json.toString(2));
        }
    }
}
