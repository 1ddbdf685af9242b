package com.torteno.updatedDesign.report;

import static com.torteno.updatedDesign.report.ReportScreenTest.back;
import static com.torteno.updatedDesign.report.ReportScreenTest.dashboardWithReport;
import static com.torteno.updatedDesign.report.ReportScreenTest.field;
import static com.torteno.updatedDesign.report.ReportScreenTest.find;
import static com.torteno.updatedDesign.report.ReportScreenTest.open;
import static com.torteno.updatedDesign.report.ReportScreenTest.options;
import static com.torteno.updatedDesign.report.ReportScreenTest.page;
import static com.torteno.updatedDesign.report.ReportScreenTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.karumi.dexter.DexterActivity;
import com.torteno.CommonMethods;
import com.torteno.R;
import com.torteno.Screens;
import com.torteno.Session;
import com.torteno.TemplateFiles;
import com.torteno.updatedDesign.dashboard.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The report screen's Actions tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ReportActionsTest {

    static String savedActions() {
        return TemplateFiles.read(TemplateFiles.reportFile("r1")).optJSONArray("actions").toString();
    }

    @Test
    public void actionsAreAddedTypedGivenATypeDeletedAndSavedIntoTheReport() {
        MainActivity dashboard = dashboardWithReport("r1", "", "In Progress", "[]");
        AddEditReportActivity screen = open(dashboard, "Site Audit");
        TabLayout tabs = screen.findViewById(R.id.tabLayout);
        assertEquals("Action", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        View actions = page(screen, AddActionFragment.class);
        ViewGroup list = actions.findViewById(R.id.action_list_layout);
        assertEquals(0, list.getChildCount());

        actions.findViewById(R.id.add_actions_layout).performClick();
        View first = list.getChildAt(0);
        ((EditText) first.findViewById(R.id.text_new_action)).setText("Clear exit 2");
        ((EditText) first.findViewById(R.id.text_new_action_detail)).setText("Move the pallets");
        first.findViewById(R.id.image_capture_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Corrective Action", ((TextView) first.findViewById(R.id.type_text)).getText().toString());
        assertEquals("[{\"_id\":\"\",\"type\":\"Corrective Action\",\"action\":\"Clear exit 2\",\"details\":\"Move the pallets\"}]", savedActions());

        actions.findViewById(R.id.add_actions_layout).performClick();
        assertEquals(2, list.getChildCount());
        ((EditText) list.getChildAt(1).findViewById(R.id.text_new_action)).setText("Fix the light");
        list.getChildAt(0).findViewById(R.id.tvDelete).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getChildCount());
        list.getChildAt(0).findViewById(R.id.tvDelete).performClick();
        assertEquals(CommonMethods.CONFIRM_DELETE_SUB_ACTION_MSG, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, list.getChildCount());
        assertEquals("Fix the light", ((TextView) list.getChildAt(0).findViewById(R.id.text_new_action)).getText().toString());
        assertEquals("[{\"_id\":\"\",\"type\":\"\",\"action\":\"Fix the light\",\"details\":\"\"}]", savedActions());

        tabs.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        back(dashboard, screen);
        List<String> reports = Screens.texts(dashboard.findViewById(R.id.hazard_recycler_view));
        assertTrue(reports.toString(), reports.contains("1 Action"));
    }

    @Test
    public void deletingTheLastActionTakesItOutOfTheReport() {
        MainActivity dashboard = dashboardWithReport("r1", "", "In Progress", "[]");
        AddEditReportActivity screen = open(dashboard, "Site Audit");
        TabLayout tabs = screen.findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        View actions = page(screen, AddActionFragment.class);
        ViewGroup list = actions.findViewById(R.id.action_list_layout);
        actions.findViewById(R.id.add_actions_layout).performClick();
        ((EditText) list.getChildAt(0).findViewById(R.id.text_new_action)).setText("Clear exit 2");
        assertEquals("[{\"_id\":\"\",\"type\":\"\",\"action\":\"Clear exit 2\",\"details\":\"\"}]", savedActions());
        list.getChildAt(0).findViewById(R.id.tvDelete).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, list.getChildCount());
        assertFalse(TemplateFiles.read(TemplateFiles.reportFile("r1")).has("actions"));
    }

    @Test
    public void afterTheDeviceTurnsTheActionTabShowsTheReportRowsAndTheyKeepTheirEdits() {
        Intent home = Session.logInToDashboard();
        // Equipment's option ids are not the options' positions.
        TemplateFiles.report("r1", TemplateFiles.template("site-audit", ReportScreenTest.AUDIT.replace(options("Helmet", "Boots", "Vest"),
                ",'options':[{'id':'7','app':'Helmet'},{'id':'8','app':'Boots'},{'id':'9','app':'Vest'}]}"), true), "", "In Progress", "[]");
        shadowOf(Session.app()).grantPermissions(Manifest.permission.CAMERA);
        AddEditReportActivity screen = openAndTurn(Session.open(home, MainActivity.class));
        ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        View page = page(screen, AddActionFragment.class);
        row(page, "Details").performClick();
        row(page, "Checks").performClick();

        View name = row(page, "Site name");
        field(EditText.class, name).setText("Depot 4");
        name.findViewById(R.id.speech_button).performClick();
        ((EditText) name.findViewById(R.id.text_new_comments_text)).setText("Gate locked");
        // The answer's clear button leaves the comment be.
        find(ImageButton.class, name.findViewById(R.id.custome_layout), null).performClick();
        find(CheckBox.class, row(page, "Equipment"), "Boots").performClick();
        assertEquals("[q-name=[] Gate locked, q-ppe=[\"8\"]]", saved("q-name", "q-ppe"));

        // A queue attempt with answers missing; the rows shown afterwards still edit the report.
        page.findViewById(R.id.queue_report_button).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        field(EditText.class, row(page, "Site name")).setText("Depot 5");
        assertTrue(find(CheckBox.class, row(page, "Equipment"), "Boots").isChecked());
        assertEquals("[q-name=[\"Depot 5\"] Gate locked, q-ppe=[\"8\"]]", saved("q-name", "q-ppe"));

        // Sections still open after a section is added.
        row(page, "Hazard").performClick();
        row(page, "Add Section Hazard").performClick();
        row(page, "Checks").performClick();
        assertEquals(View.VISIBLE, row(page, "Exits clear?").getVisibility());

        // The camera is handed an address of the app's file provider.
        row(page, "Site name").findViewById(R.id.camera_button).performClick();
        Screens.chooseInDialog("Take picture");
        Session.open(shadowOf(Session.app()).getNextStartedActivity(), DexterActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("com.torteno.fileprovider", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
    }

    /** Opens the report from the dashboard's Reports tab, then the device turns and Android makes the screen again. */
    private static AddEditReportActivity openAndTurn(MainActivity dashboard) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View row = Screens.withText(dashboard.findViewById(R.id.hazard_recycler_view), "Site Audit");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        ActivityController<AddEditReportActivity> screen = Robolectric.buildActivity(AddEditReportActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** The first report row of the page labelled so. */
    private static View row(View page, String label) {
        for (int id : new int[] {R.id.report_detail_layout1, R.id.report_detail_layout2}) {
            ViewGroup layout = page.findViewById(id);
            for (int i = 0; i < layout.getChildCount(); i++) {
                if (ReportScreenTest.label(layout.getChildAt(i)).equals(label)) {
                    return layout.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The saved answers of these questions, as ReportScreenTest.saved lists them. */
    private static String saved(String... questions) {
        List<String> out = new ArrayList<>();
        for (String answer : ReportScreenTest.saved(TemplateFiles.read(TemplateFiles.reportFile("r1")))) {
            if (Arrays.asList(questions).contains(answer.substring(0, answer.indexOf('=')))) {
                out.add(answer);
            }
        }
        return out.toString();
    }
}
