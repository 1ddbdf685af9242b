/*
 * Robolectric tests for the report screen's Action tab. The tab holds a list of action rows, each
 * with a title, details, a type picked from a dialog and a delete button. Every edit rewrites the
 * report's actions array at once, with an empty _id for new actions. Deleting asks first: the
 * positive button keeps the row and the negative button removes it. When the last action is
 * removed, the actions key is dropped from the report entirely.
 */
package com.torteno.updatedDesign.report;

import static com.torteno.updatedDesign.report.ReportScreenTest.back;
import static com.torteno.updatedDesign.report.ReportScreenTest.dashboardWithReport;
import static com.torteno.updatedDesign.report.ReportScreenTest.open;
import static com.torteno.updatedDesign.report.ReportScreenTest.page;
import static com.torteno.updatedDesign.report.ReportScreenTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.torteno.CommonMethods;
import com.torteno.R;
import com.torteno.Screens;
import com.torteno.TemplateFiles;
import com.torteno.updatedDesign.dashboard.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The report screen's Actions tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ReportActionsTest {

    /**
     * Returns the stored actions array as JSON text. Call it only while the report has an actions
     * key, because optJSONArray gives null when the key is absent.
     */
    static String savedActions() {
        return TemplateFiles.read(TemplateFiles.reportFile("r1")).optJSONArray("actions").toString();
    }

    @Test
    public void actionsAreAddedTypedGivenATypeDeletedAndSavedIntoTheReport() {
        MainActivity dashboard = dashboardWithReport("r1", "", "In Progress", "[]");
        AddEditReportActivity screen = open(dashboard, "Site Audit");
        TabLayout tabs = screen.findViewById(R.id.tabLayout);
        // The Action tab is the second tab, at index 1.
        assertEquals("Action", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        // Runs the queued main-thread work so the selected tab's page is in place before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View actions = page(screen, AddActionFragment.class);
        ViewGroup list = actions.findViewById(R.id.action_list_layout);
        assertEquals(0, list.getChildCount());

        // Each press appends one action row to the list.
        actions.findViewById(R.id.add_actions_layout).performClick();
        View first = list.getChildAt(0);
        ((EditText) first.findViewById(R.id.text_new_action)).setText("Clear exit 2");
        ((EditText) first.findViewById(R.id.text_new_action_detail)).setText("Move the pallets");
        // This button opens the type dialog. Its first item sets the type to Corrective Action.
        first.findViewById(R.id.image_capture_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Corrective Action", ((TextView) first.findViewById(R.id.type_text)).getText().toString());
        // Title, details and type are already saved, with no separate save step.
        assertEquals("[{\"_id\":\"\",\"type\":\"Corrective Action\",\"action\":\"Clear exit 2\",\"details\":\"Move the pallets\"}]", savedActions());

        actions.findViewById(R.id.add_actions_layout).performClick();
        assertEquals(2, list.getChildCount());
        ((EditText) list.getChildAt(1).findViewById(R.id.text_new_action)).setText("Fix the light");
        // Positive on the confirmation keeps both rows.
        list.getChildAt(0).findViewById(R.id.tvDelete).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, list.getChildCount());
        // Negative removes the first row. The remaining "Fix the light" action, with no type or
        // details, becomes the only stored entry.
        list.getChildAt(0).findViewById(R.id.tvDelete).performClick();
        assertEquals(CommonMethods.CONFIRM_DELETE_SUB_ACTION_MSG, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, list.getChildCount());
        assertEquals("Fix the light", ((TextView) list.getChildAt(0).findViewById(R.id.text_new_action)).getText().toString());
        assertEquals("[{\"_id\":\"\",\"type\":\"\",\"action\":\"Fix the light\",\"details\":\"\"}]", savedActions());

        // Returns to the first tab before going back. The dashboard row then counts the saved
        // actions.
        tabs.getTabAt(0).select();
        shadowOf(Looper.getMainLooper()).idle();
        back(dashboard, screen);
        List<String> reports = Screens.texts(dashboard.findViewById(R.id.hazard_recycler_view));
        assertTrue(reports.toString(), reports.contains("1 Action"));
    }

    @Test
    public void deletingTheLastActionTakesItOutOfTheReport() {
        // Starts from an empty actions list so the single added action is also the last one.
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
        // Deleting the only action removes both the row and the actions key from the report.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, list.getChildCount());
        assertFalse(TemplateFiles.read(TemplateFiles.reportFile("r1")).has("actions"));
    }
}
