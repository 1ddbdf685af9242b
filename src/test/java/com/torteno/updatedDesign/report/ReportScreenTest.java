/*
 * Robolectric tests of the report screen opened from the dashboard's Reports tab. Each test writes
 * the AUDIT template, or a variant made by string replacement, along with a report of it;
 * dashboardWithReport and start then open the screen by tapping the report's row. The helpers
 * rows, row, label, find and field locate views, while pick and press drive dialogs. saved
 * flattens the report file's nested answers into one line per question for comparison. Tests edit
 * through the views, then check the file read again from disk, and often leave with back and
 * reopen to check what the screen restores.
 */
package com.torteno.updatedDesign.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.torteno.MyPreferences;
import com.torteno.R;
import com.torteno.Screens;
import com.torteno.Session;
import com.torteno.TemplateFiles;
import com.torteno.updatedDesign.dashboard.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The report screen opened from the dashboard's Reports tab: its header, sections and each kind of answer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ReportScreenTest {

    /** Options whose ids are their positions, as the report screen reads them. */
    static String options(String... apps) {
        // Appends an options array and also closes the question's object with "}". For example,
        // options("Yes", "No") gives ",'options':[{'id':'0','app':'Yes'},{'id':'1','app':'No'}]}".
        // Saved select answers are these ids, so picking "Medium" under Risk saves "1".
        StringBuilder out = new StringBuilder(",'options':[");
        for (int i = 0; i < apps.length; i++) {
            out.append(i == 0 ? "" : ",").append("{'id':'").append(i).append("','app':'").append(apps[i]).append("'}");
        }
        return out.append("]}").toString();
    }

    /**
     * Three sections: Details with six questions, Checks with four, and a repeatable Hazard that
     * allows 2 copies of its one question. Other tests rewrite this text with String.replace on
     * exact substrings such as "'label':'Site name','required':'Y'". A substring that no longer
     * matches changes nothing, and the test then fails on its assertions.
     */
    static final String AUDIT = "{'title':'Site Audit','category':'Safety','subcategory':'Sites','version':'1.2',"
            + "'overview':'Audit of a site.','status':'Active','releasedate':'2024-03-01','allowadhocreport':'Y','questions':["
            + "{'_id':'q-details','_seqNum':1,'type':'Section','label':'Details','overview':'Where and when.','questions':["
            + "{'_id':'q-name','_seqNum':1,'type':'TextLine','label':'Site name','required':'Y'},"
            + "{'_id':'q-notes','_seqNum':2,'type':'TextBlock','label':'Notes'},"
            + "{'_id':'q-workers','_seqNum':3,'type':'Numeric','label':'Workers'},"
            + "{'_id':'q-cost','_seqNum':4,'type':'Currency','label':'Cost','currency':{'symbol':'$'}},"
            + "{'_id':'q-date','_seqNum':5,'type':'TimeStamp','subtype':'date','label':'Date','required':'Y'},"
            + "{'_id':'q-arrival','_seqNum':6,'type':'TimeStamp','subtype':'datetime','label':'Arrival'}]},"
            + "{'_id':'q-checks','_seqNum':2,'type':'Section','label':'Checks','questions':["
            + "{'_id':'q-exits','_seqNum':1,'type':'SingleSelect','subtype':'buttons','label':'Exits clear?','required':'Y',"
            + "'allowcomment':'Y'" + options("Yes", "No", "N/A") + ","
            + "{'_id':'q-risk','_seqNum':2,'type':'SingleSelect','subtype':'buttons','label':'Risk'" + options("Low", "Medium", "High") + ","
            + "{'_id':'q-condition','_seqNum':3,'type':'SingleSelect','subtype':'droplist','label':'Condition'"
            + options("Good", "Fair", "Poor") + ","
            + "{'_id':'q-ppe','_seqNum':4,'type':'MultiSelect','label':'Equipment'" + options("Helmet", "Boots", "Vest") + "]},"
            + "{'_id':'q-hazard','_seqNum':3,'type':'Section','label':'Hazard','maxallowed':2,'questions':["
            + "{'_id':'q-what','_seqNum':1,'type':'TextLine','label':'What'}]}]}";

    /** Logs in, writes the Site Audit template and a report of it, and opens the dashboard. */
    static MainActivity dashboardWithReport(String name, String uri, String status, String answers) {
        // The report is written after login and before the dashboard opens, so the Reports tab
        // lists it when it loads.
        Intent home = Session.logInToDashboard();
        TemplateFiles.report(name, TemplateFiles.template("site-audit", AUDIT, true), uri, status, answers);
        return Session.open(home, MainActivity.class);
    }

    /** Taps the report's row on the dashboard's Reports tab and opens the report screen it starts. */
    static AddEditReportActivity open(MainActivity dashboard, String summary) {
        // Returns only the activity; start keeps the controller for tests that recreate the
        // screen.
        return start(dashboard, summary).get();
    }

    /** As open, keeping the screen's controller, as Android keeps the screen through a rotation. */
    static ActivityController<AddEditReportActivity> start(MainActivity dashboard, String summary) {
        // The list takes a second tap only two seconds after the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A row matches when one of its texts equals summary exactly; the first match is tapped.
        RecyclerView list = dashboard.findViewById(R.id.hazard_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Screens.texts(list.getChildAt(i)).contains(summary)) {
                list.getChildAt(i).performClick();
                // setup takes the report screen through create, start and resume, using the intent
                // the dashboard started.
                ActivityController<AddEditReportActivity> screen = Robolectric.buildActivity(AddEditReportActivity.class,
                        shadowOf(dashboard).getNextStartedActivity()).setup();
                // A moment passes before the user's first tap: the screen restores its opened sections.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return screen;
            }
        }
        // The failure lists every text in the list, to show which reports were there.
        throw new AssertionError("no report " + summary + " in " + Screens.texts(list));
    }

    /** Leaves the report screen with its back button; the dashboard takes its result. */
    static void back(MainActivity dashboard, AddEditReportActivity screen) {
        // The back button finishes the screen; close passes its result on.
        screen.findViewById(R.id.backImg).performClick();
        close(dashboard, screen);
    }

    static void close(MainActivity dashboard, AddEditReportActivity screen) {
        // The screen must be finishing. Its result code and intent go to the dashboard, and the
        // idle lets the dashboard react before the next tap.
        assertTrue(screen.isFinishing());
        shadowOf(dashboard).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Fragment> View page(AddEditReportActivity screen, Class<T> type) {
        // Returns the view of the first attached fragment of the type; rows and the tab tests read
        // their pages through it.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(type.getName());
    }

    /** The report's rows, in order: sections, questions and Add Section rows. */
    static List<View> rows(AddEditReportActivity screen) {
        View report = page(screen, AddReportFragment.class);
        List<View> rows = new ArrayList<>();
        // layout1's rows come before layout2's, which keeps the screen's order for the label lists
        // the tests compare.
        for (int id : new int[] {R.id.report_detail_layout1, R.id.report_detail_layout2}) {
            ViewGroup layout = report.findViewById(id);
            for (int i = 0; i < layout.getChildCount(); i++) {
                rows.add(layout.getChildAt(i));
            }
        }
        return rows;
    }

    static String label(View row) {
        // Tries the question, section and section-heading text ids in turn; a row with none of
        // them gets "".
        for (int id : new int[] {R.id.question_text, R.id.section_text, R.id.text_section_heading}) {
            if (row.findViewById(id) != null) {
                return ((TextView) row.findViewById(id)).getText().toString();
            }
        }
        return "";
    }

    /** The nth (from 0) row labelled so. */
    static View row(AddEditReportActivity screen, String label, int nth) {
        for (View row : rows(screen)) {
            // nth counts down only on rows whose label matches, because && skips the decrement
            // otherwise; row(screen, "Hazard", 1) is the second Hazard copy.
            if (label(row).equals(label) && nth-- == 0) {
                return row;
            }
        }
        throw new AssertionError("no row " + label);
    }

    static View row(AddEditReportActivity screen, String label) {
        return row(screen, label, 0);
    }

    /** The first view, depth first, of the type and (unless null) with the text. */
    static <T extends View> T find(Class<T> type, View view, String text) {
        // A text to match is read through a TextView cast, so it may only be given for TextView
        // types. The search is depth first and returns null when nothing matches.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(type, ((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The answer field of a question row. */
    static <T extends View> T field(Class<T> type, View row) {
        // Searches only under custome_layout, so it returns null when the answer field is of
        // another type; values relies on that to fall back to TextView.
        return find(type, row.findViewById(R.id.custome_layout), null);
    }

    /** Taps a dialog's button; the dialog runs its listener from the main looper. */
    static void press(AlertDialog dialog, int which) {
        // Listeners run through the main looper, so the idle makes the button's effect visible
        // before the next step.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the date question's picker, sets it and taps Set. */
    static void pick(View row, int year, int month, int day, int hour, int minute) {
        // A tap on the answer area opens the date-time dialog. The month is zero-based, as
        // DatePicker takes it, so 2 gives March; the hour is on a 24-hour clock, so 21 and 5 save
        // "21:05".
        row.findViewById(R.id.custome_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup picker = dialog.findViewById(R.id.DateTimePicker);
        find(DatePicker.class, picker, null).updateDate(year, month, day);
        find(TimePicker.class, picker, null).setHour(hour);
        find(TimePicker.class, picker, null).setMinute(minute);
        dialog.findViewById(R.id.SetDateTime).performClick();
        // Set must close the dialog.
        assertFalse(dialog.isShowing());
    }

    /** Each leaf question's id with its answers and comment, as saved in the report file. */
    static List<String> saved(JSONObject node) {
        List<String> out = new ArrayList<>();
        // optJSONArray gives null for a missing array, and the loop's guard then adds nothing.
        JSONArray answers = node.optJSONArray("answers");
        for (int i = 0; answers != null && i < answers.length(); i++) {
            JSONObject answer = answers.optJSONObject(i);
            // Sections are recursed into, so a nested question appears in the output in the order
            // the file holds it.
            if ("Section".equals(answer.optString("type"))) {
                out.addAll(saved(answer));
            } else {
                // The line is the id, then "=" and the answers array's JSON, then a space and the
                // comment if one is set. For example: q-exits=["1"] Gate 2 blocked.
                out.add(answer.optString("question") + "=" + answer.optJSONArray("answers")
                        + (answer.optString("comment").isEmpty() ? "" : " " + answer.optString("comment")));
            }
        }
        return out;
    }

    @Test
    public void theHeaderShowsTheTemplateAndOpensItsOverviewDocument() throws Exception {
        Intent home = Session.logInToDashboard();
        // Adds an overviewdoc path to the template, so the header shows a button for the document.
        TemplateFiles.report("r1", TemplateFiles.template("site-audit", AUDIT.replace("'questions'", "'overviewdoc':'app/files/audit.pdf','questions'"), true),
                "", "In Progress", "[]");
        File doc = new File(Session.app().getFilesDir(), "ROS/app/files/audit.pdf");
        // The document must exist under files/ROS at that path; the && fails the test if the
        // directory already existed.
        assertTrue(doc.getParentFile().mkdirs() && doc.createNewFile());
        AddEditReportActivity screen = open(Session.open(home, MainActivity.class), "Site Audit");
        View report = page(screen, AddReportFragment.class);

        assertEquals("Site Audit", ((TextView) screen.findViewById(R.id.tvTitleCenter)).getText().toString());
        // Each pair is a view id and the text it must show; the release date is shown in long
        // form.
        for (Object[] shown : new Object[][] {{R.id.text_heading, "Site Audit"}, {R.id.text_title_text, "Site Audit"},
                {R.id.text_version_text, "1.2"}, {R.id.text_release_text, "March 01, 2024"}, {R.id.text_overview_text, "Audit of a site."}}) {
            assertEquals(shown[1], ((TextView) report.findViewById((Integer) shown[0])).getText().toString());
        }
        // The button sends ACTION_VIEW with a FileProvider content Uri in which "files" stands for
        // the app's files directory.
        report.findViewById(R.id.overview_doc_button).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.torteno.fileprovider/files/ROS/app/files/audit.pdf", view.getData().toString());
    }

    @Test
    public void eachAnswerIsSavedInTheReportFileAndShownAgainWhenTheReportIsReopened() {
        MainActivity dashboard = dashboardWithReport("r1", "", "In Progress", "[]");
        AddEditReportActivity screen = open(dashboard, "Site Audit");
        // Sections start collapsed, so Details and Checks are opened before their fields are used.
        row(screen, "Details").performClick();
        row(screen, "Checks").performClick();

        field(EditText.class, row(screen, "Site name")).setText("Depot 4");
        field(EditText.class, row(screen, "Notes")).setText("Two gates\nOne yard");
        field(EditText.class, row(screen, "Workers")).setText("12");
        field(EditText.class, row(screen, "Cost")).setText("99.50");
        pick(row(screen, "Date"), 2024, 2, 7, 0, 0);
        pick(row(screen, "Arrival"), 2024, 2, 7, 21, 5);
        assertEquals(Arrays.asList("March 07, 2024", "March 07, 2024 09:05 PM"), values(screen, "Date", "Arrival"));

        View exits = row(screen, "Exits clear?");
        // Option buttons take their option's id as their view id, so id 1 is "No". speech_button
        // is tapped before the comment field is filled.
        exits.findViewById(1).performClick();
        exits.findViewById(R.id.speech_button).performClick();
        ((EditText) exits.findViewById(R.id.text_new_comments_text)).setText("Gate 2 blocked");
        find(RadioButton.class, row(screen, "Risk"), "Medium").performClick();
        field(TextView.class, row(screen, "Condition")).performClick();
        // The droplist opens an item dialog; item 2 is "Poor", which is saved as id "2".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(Arrays.asList("Poor"), values(screen, "Condition"));
        // Tick Helmet and Boots, untick Helmet, tick Vest.
        for (String option : new String[] {"Helmet", "Boots", "Helmet", "Vest"}) {
            find(CheckBox.class, row(screen, "Equipment"), option).performClick();
        }

        // Every edit is already in the file before the screen is left; q-ppe keeps only Boots and
        // Vest, and q-what stays empty.
        assertEquals(Arrays.asList("q-name=[\"Depot 4\"]", "q-notes=[\"Two gates\\nOne yard\"]", "q-workers=[\"12\"]",
                "q-cost=[\"99.50\"]", "q-date=[\"2024-03-07\"]", "q-arrival=[\"2024-03-07 21:05\"]", "q-exits=[\"1\"] Gate 2 blocked",
                "q-risk=[\"1\"]", "q-condition=[\"2\"]", "q-ppe=[\"1\",\"2\"]", "q-what=[]"), saved(TemplateFiles.read(TemplateFiles.reportFile("r1"))));

        back(dashboard, screen);
        // Switching to a 24-hour clock before reopening changes only how Arrival is shown, not the
        // value saved.
        new MyPreferences(dashboard).setTWENTYFOUR_HOUR(true);
        screen = open(dashboard, "Site Audit");
        assertEquals(Arrays.asList("Depot 4", "Two gates\nOne yard", "12", "99.50", "March 07, 2024", "March 07, 2024 21:05", "Poor"),
                values(screen, "Site name", "Notes", "Workers", "Cost", "Date", "Arrival", "Condition"));
        assertEquals("$", field(TextView.class, row(screen, "Cost")).getText().toString());
        exits = row(screen, "Exits clear?");
        // Only the chosen option button has a background.
        assertNull(exits.findViewById(0).getBackground());
        assertNotNull(exits.findViewById(1).getBackground());
        exits.findViewById(R.id.speech_button).performClick();
        assertEquals("Gate 2 blocked", ((EditText) exits.findViewById(R.id.text_new_comments_text)).getText().toString());
        assertTrue(find(RadioButton.class, row(screen, "Risk"), "Medium").isChecked());
        List<Boolean> ticked = new ArrayList<>();
        for (String option : new String[] {"Helmet", "Boots", "Vest"}) {
            ticked.add(find(CheckBox.class, row(screen, "Equipment"), option).isChecked());
        }
        assertEquals(Arrays.asList(false, true, true), ticked);
    }

    @Test
    public void sectionsOpenAndCloseKeepTheirStateAndARepeatableOneIsAddedUpToItsMaximum() {
        MainActivity dashboard = dashboardWithReport("r1", "", "In Progress", "[]");
        AddEditReportActivity screen = open(dashboard, "Site Audit");
        // With all sections collapsed, the full list still holds every row while the shown list
        // holds only the three section rows.
        assertEquals(Arrays.asList("Details", "Site name", "Notes", "Workers", "Cost", "Date", "Arrival", "Checks", "Exits clear?",
                "Risk", "Condition", "Equipment", "Hazard", "What", "Add Section Hazard"), labels(screen, false));
        assertEquals(Arrays.asList("Details", "Checks", "Hazard"), labels(screen, true));

        // A tap toggles a section open, and its state is restored when the report is opened again.
        row(screen, "Details").performClick();
        assertEquals(Arrays.asList("Details", "Site name", "Notes", "Workers", "Cost", "Date", "Arrival", "Checks", "Hazard"), labels(screen, true));
        back(dashboard, screen);
        screen = open(dashboard, "Site Audit");
        assertEquals(Arrays.asList("Details", "Site name", "Notes", "Workers", "Cost", "Date", "Arrival", "Checks", "Hazard"), labels(screen, true));
        row(screen, "Details").performClick();
        assertEquals(Arrays.asList("Details", "Checks", "Hazard"), labels(screen, true));

        row(screen, "Hazard").performClick();
        // The first copy of the repeatable section is numbered 3(a) and its question 3(a).1; the
        // added copy becomes 3(b) after the 1 s idle.
        assertEquals("3(a)", ((TextView) row(screen, "Hazard").findViewById(R.id.txt_question_index)).getText().toString());
        assertEquals("3(a).1", ((TextView) row(screen, "What").findViewById(R.id.txt_question_index)).getText().toString());
        row(screen, "Add Section Hazard").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("3(b)", ((TextView) row(screen, "Hazard", 1).findViewById(R.id.txt_question_index)).getText().toString());
        // At its maximum of two, the section is not offered again; the new copy opens like any other.
        row(screen, "Hazard", 1).performClick();
        // At its maximum the Add Section row is gone from the shown labels.
        assertEquals(Arrays.asList("Details", "Checks", "Hazard", "What", "Hazard", "What"), labels(screen, true));
        field(EditText.class, row(screen, "What", 1)).setText("Loose cable");
        // The two q-what entries follow the ten other questions in saved's order, at positions 10
        // and 11.
        assertEquals(Arrays.asList("q-what=[]", "q-what=[\"Loose cable\"]"),
                saved(TemplateFiles.read(TemplateFiles.reportFile("r1"))).subList(10, 12));

        back(dashboard, screen);
        screen = open(dashboard, "Site Audit");
        // After reopening, both copies are rebuilt from the file at positions 12 to 15 of all
        // labels.
        assertEquals(Arrays.asList("Hazard", "What", "Hazard", "What"), labels(screen, false).subList(12, 16));
        assertEquals("Loose cable", field(EditText.class, row(screen, "What", 1)).getText().toString());
    }

    @Test
    @Config(qualifiers = "+xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savedAnswersShowTheirButtonsAndTheClearButtonEmptiesOnlyTheAnswer() {
        Intent home = Session.logInToDashboard();
        // Site name is given a comment field, and a Barcode question Tag is added after Arrival;
        // the saved answers fill Site name, Date and Tag.
        TemplateFiles.report("r1", TemplateFiles.template("site-audit", AUDIT.replace("'label':'Site name','required':'Y'", "'label':'Site name','required':'Y','allowcomment':'Y'")
                .replace("'label':'Arrival'}", "'label':'Arrival'},{'_id':'q-tag','_seqNum':7,'type':'Barcode','label':'Tag'}"), true),
                "", "In Progress", "[{'question':'q-details','answerid':'','type':'Section','comment':'','images':[],'answers':["
                        + "{'question':'q-name','answerid':'','type':'TextLine','answers':['Depot 4'],'comment':'Main gate','images':[]},"
                        + empty("q-notes", "TextBlock") + "," + empty("q-workers", "Numeric") + "," + empty("q-cost", "Currency") + ","
                        + "{'question':'q-date','answerid':'','type':'TimeStamp','answers':['2024-03-07'],'comment':'','images':[]},"
                        + empty("q-arrival", "TimeStamp") + ","
                        + "{'question':'q-tag','answerid':'','type':'Barcode','answers':['TAG-1'],'comment':'','images':[]}]}]");
        AddEditReportActivity screen = open(Session.open(home, MainActivity.class), "Site Audit");
        row(screen, "Details").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The clear button shows beside a saved text, not over an empty one; a saved code can be removed.
        View name = row(screen, "Site name");
        // The clear button is the first ImageButton under the row's answer area: visible beside
        // saved text, gone beside empty text.
        ImageButton clear = find(ImageButton.class, name.findViewById(R.id.custome_layout), null);
        assertEquals(View.VISIBLE, clear.getVisibility());
        assertEquals(View.GONE, find(ImageButton.class, row(screen, "Notes").findViewById(R.id.custome_layout), null).getVisibility());
        assertEquals(View.VISIBLE, row(screen, "Tag").findViewById(R.id.btn_remove_barcode).getVisibility());
        // The field ends at or before the button's left edge, so the two do not overlap.
        assertTrue(field(EditText.class, name).getRight() <= clear.getLeft());
        // A saved date's field is as tall as an empty one (at this density the text needs more than the field's minimum).
        assertEquals(field(EditText.class, row(screen, "Arrival")).getHeight(), field(EditText.class, row(screen, "Date")).getHeight());

        // Clear empties the text and saves "" as the first answer, while the comment stays.
        clear.performClick();
        assertEquals("", field(EditText.class, name).getText().toString());
        // The first top-level answer is the Details section, and its first answer is q-name.
        JSONObject saved = TemplateFiles.read(TemplateFiles.reportFile("r1")).optJSONArray("answers").optJSONObject(0)
                .optJSONArray("answers").optJSONObject(0);
        assertEquals("", saved.optJSONArray("answers").optString(0));
        assertEquals("Main gate", saved.optString("comment"));
    }

    @Test
    public void afterARotationTheScreenKeepsItsTitleAndItsTabsShareTheirActions() {
        MainActivity dashboard = dashboardWithReport("r1", "", "In Progress", "[]");
        // start keeps the controller so the screen can be recreated as in a rotation; the idle
        // lets it restore its state.
        ActivityController<AddEditReportActivity> controller = start(dashboard, "Site Audit");
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AddEditReportActivity screen = controller.get();
        assertEquals("Site Audit", ((TextView) screen.findViewById(R.id.tvTitleCenter)).getText().toString());

        TabLayout tabs = screen.findViewById(R.id.tabLayout);
        // Tab 1 is the actions page; tapping add_actions_layout adds an action row whose text
        // field is filled.
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        View actions = page(screen, AddActionFragment.class);
        actions.findViewById(R.id.add_actions_layout).performClick();
        ViewGroup list = actions.findViewById(R.id.action_list_layout);
        ((EditText) list.getChildAt(0).findViewById(R.id.text_new_action)).setText("Clear exit 2");
        tabs.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Editing an answer on the first tab makes the screen save. The file's actions then hold
        // the action typed on the other tab, with empty _id, type and details.
        row(screen, "Details").performClick();
        field(EditText.class, row(screen, "Site name")).setText("Depot 4");
        assertEquals("[{\"_id\":\"\",\"type\":\"\",\"action\":\"Clear exit 2\",\"details\":\"\"}]",
                TemplateFiles.read(TemplateFiles.reportFile("r1")).optJSONArray("actions").toString());
    }

    /** A saved question with no answer, as the report file holds it. */
    static String empty(String question, String type) {
        // The saved form of an unanswered question, with an empty answers array and no comment or
        // images.
        return "{'question':'" + question + "','answerid':'','type':'" + type + "','answers':[],'comment':'','images':[]}";
    }

    /** What the questions' answer fields show. */
    static List<String> values(AddEditReportActivity screen, String... labels) {
        List<String> out = new ArrayList<>();
        for (String label : labels) {
            TextView edit = field(EditText.class, row(screen, label));
            // An EditText is used if the row has one, otherwise the first TextView, as with the
            // droplist's chosen option.
            out.add((edit != null ? edit : field(TextView.class, row(screen, label))).getText().toString());
        }
        return out;
    }

    /** The labels of the rows, of all or only of those shown. */
    static List<String> labels(AddEditReportActivity screen, boolean shownOnly) {
        List<String> out = new ArrayList<>();
        for (View row : rows(screen)) {
            // shownOnly keeps only VISIBLE rows, so rows inside collapsed sections are left out.
            if (!shownOnly || row.getVisibility() == View.VISIBLE) {
                out.add(label(row));
            }
        }
        return out;
    }
}
