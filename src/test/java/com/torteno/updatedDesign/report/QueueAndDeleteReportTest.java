/*
 * Robolectric tests that open the report screen from a dashboard holding one stored report, press
 * its buttons and then check the report file, the report queue directory, the dialogs and the
 * dashboard list. Queue Report first lists the unanswered questions in a dialog and changes
 * nothing. Once those questions are answered, it marks the report Queued, sets today's schedule
 * date and writes an identical copy into the queue directory. Editing a Queued report, and Delete
 * Report, both ask first. In each of those dialogs the negative button goes ahead and the positive
 * button leaves the report as it was. The last two tests cover multi-select answers, which are
 * stored as option ids, and overview documents, which open through a view intent.
 */
package com.torteno.updatedDesign.report;

import static com.torteno.updatedDesign.report.ReportScreenTest.AUDIT;
import static com.torteno.updatedDesign.report.ReportScreenTest.back;
import static com.torteno.updatedDesign.report.ReportScreenTest.close;
import static com.torteno.updatedDesign.report.ReportScreenTest.dashboardWithReport;
import static com.torteno.updatedDesign.report.ReportScreenTest.field;
import static com.torteno.updatedDesign.report.ReportScreenTest.find;
import static com.torteno.updatedDesign.report.ReportScreenTest.open;
import static com.torteno.updatedDesign.report.ReportScreenTest.options;
import static com.torteno.updatedDesign.report.ReportScreenTest.page;
import static com.torteno.updatedDesign.report.ReportScreenTest.pick;
import static com.torteno.updatedDesign.report.ReportScreenTest.press;
import static com.torteno.updatedDesign.report.ReportScreenTest.row;
import static com.torteno.updatedDesign.report.ReportScreenTest.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torteno.CommonMethods;
import com.torteno.R;
import com.torteno.Screens;
import com.torteno.Session;
import com.torteno.TemplateFiles;
import com.torteno.updatedDesign.dashboard.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Queue Report, editing a queued report, and Delete Report on the report screen; a multi-select answer and a
 * section's overview document there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class QueueAndDeleteReportTest {

    /**
     * Builds a path inside the app's report queue directory. It is used both for the queued JSON
     * copy and for the queued folder named after the report id.
     */
    static File queued(String name) {
        return new File(CommonMethods.getReportQueueDirPath(com.torteno.Session.app()), name);
    }

    /**
     * Takes the most recently shown alert dialog and asserts that it is still showing and that its
     * message matches the expected text exactly. It returns the dialog so the caller can press one
     * of its buttons.
     */
    static AlertDialog dialog(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void queueListsMissingAnswersThenQueuesTheCompletedReportForTheNextSync() {
        // The date was saved empty. Saved answers go to the questions by position.
        String none = "'answerid':'','comment':'','images':[],'answers':[]},";
        MainActivity dashboard = dashboardWithReport("r1", "", "In Progress", "[{'question':'q-details','type':'Section',"
                + "'answerid':'','comment':'','images':[],'answers':[{'question':'q-name','type':'TextLine'," + none
                + "{'question':'q-notes','type':'TextBlock'," + none + "{'question':'q-workers','type':'Numeric'," + none
                + "{'question':'q-cost','type':'Currency'," + none
                + "{'question':'q-date','type':'TimeStamp','answerid':'','comment':'','images':[],'answers':['']}]}]");
        // The dashboard row is found by the template's title.
        AddEditReportActivity screen = open(dashboard, "Site Audit");
        View queue = page(screen, AddReportFragment.class).findViewById(R.id.queue_report_button);

        // Nothing is answered yet, so the first press only shows the incomplete-report dialog.
        queue.performClick();
        // The expected message lists three questions, each numbered by section and position, and
        // ends with a blank line. The positive button just closes the dialog.
        press(dialog(CommonMethods.INCOMPLETE_REPORT_MSG + CommonMethods.INCOMPLETE_REPORT_QUESTION_MSG
                + "1(a).1 Site name\n1(a).5 Date\n2(a).1 Exits clear?\n\n"), DialogInterface.BUTTON_POSITIVE);
        // The screen stays open, the status is unchanged and no queued copy is written.
        assertFalse(screen.isFinishing());
        assertEquals("In Progress", TemplateFiles.read(TemplateFiles.reportFile("r1")).optString("status"));
        assertFalse(queued("r1.json").exists());

        // Opens both sections so their question rows exist and can be found.
        row(screen, "Details").performClick();
        row(screen, "Checks").performClick();
        field(EditText.class, row(screen, "Site name")).setText("Depot 4");
        pick(row(screen, "Date"), 2024, 2, 7, 0, 0);
        // The choice views' ids match the saved answer value: id 1 saves "1" in the next test.
        row(screen, "Exits clear?").findViewById(0).performClick();
        // With every listed question answered, the same button now queues without asking.
        queue.performClick();
        JSONObject report = TemplateFiles.read(TemplateFiles.reportFile("r1"));
        assertEquals("Queued", report.optString("status"));
        // The schedule date is today in yyyy-MM-dd form.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), report.optString("scheddate"));
        // The queued copy must match the updated report file exactly.
        assertEquals(report.toString(), TemplateFiles.read(queued("r1.json")).toString());
        // The result intent asks the dashboard side to finish too.
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("shouldFinishBackActivity", false));
        // After closing, the dashboard list shows the new status.
        close(dashboard, screen);
        List<String> reports = Screens.texts(dashboard.findViewById(R.id.hazard_recycler_view));
        assertTrue(reports.toString(), reports.contains("Queued"));
    }

    @Test
    public void editingAQueuedReportAsksFirstAndContinuePutsItBackInProgress() {
        // An empty answer list is enough here; only the Queued status matters.
        MainActivity dashboard = dashboardWithReport("r1", "", "Queued", "[]");
        AddEditReportActivity screen = open(dashboard, "Site Audit");
        row(screen, "Checks").performClick();
        View no = row(screen, "Exits clear?").findViewById(1);

        // Any answer on a Queued report first raises this dialog. Positive keeps it Queued and
        // does not save.
        no.performClick();
        press(dialog(CommonMethods.QUEUED_REPORT_MSG), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Queued", TemplateFiles.read(TemplateFiles.reportFile("r1")).optString("status"));
        no.performClick();
        // Negative puts the report back to In Progress.
        press(dialog(CommonMethods.QUEUED_REPORT_MSG), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("In Progress", TemplateFiles.read(TemplateFiles.reportFile("r1")).optString("status"));
        // Once back in progress, an answer is saved straight away.
        no.performClick();
        assertTrue(saved(TemplateFiles.read(TemplateFiles.reportFile("r1"))).contains("q-exits=[\"1\"]"));
    }

    /**
     * The report references one image by name, and that name is also placed in the queue folder.
     */
    @Test
    public void deleteAsksThenRemovesTheReportItsQueuedCopyAndImagesButNotAReportOnTheServer() throws Exception {
        MainActivity dashboard = dashboardWithReport("r1", "", "In Progress", "[{'question':'q-details','answerid':'','type':'Section',"
                + "'comment':'','images':[],'answers':[{'question':'q-name','answerid':'','type':'TextLine','answers':['Depot 4'],"
                + "'comment':'','images':['r1_1_0.jpg']}]}]");
        File image = new File(CommonMethods.getReportImageDirPath(dashboard), "r1_1_0.jpg");
        // Creates the image, a queued JSON copy, a queued folder and an image inside that folder,
        // so the delete has something to remove at each place. The && chain fails the assert if
        // any of them already exists.
        assertTrue(image.createNewFile() && queued("r1.json").createNewFile() && queued("r1").mkdir() && new File(queued("r1"), "r1_1_0.jpg").createNewFile());
        AddEditReportActivity screen = open(dashboard, "Site Audit");
        View delete = page(screen, AddReportFragment.class).findViewById(R.id.delete_report_button);
        // A report kept only on the device shows the Delete button.
        assertEquals(View.VISIBLE, delete.getVisibility());

        // Positive cancels the delete and the report file is still there.
        delete.performClick();
        press(dialog(CommonMethods.CONFIRM_DELETE_REPORT_MSG), DialogInterface.BUTTON_POSITIVE);
        assertTrue(TemplateFiles.reportFile("r1").exists());
        // Negative confirms. A toast reports the deletion and every file and folder listed below
        // is gone.
        delete.performClick();
        press(dialog(CommonMethods.CONFIRM_DELETE_REPORT_MSG), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Report is Deleted", ShadowToast.getTextOfLatestToast());
        for (File gone : new File[] {TemplateFiles.reportFile("r1"), image, queued("r1.json"), queued("r1")}) {
            assertFalse(gone.getPath(), gone.exists());
        }

        // A report the server already holds has no Delete button.
        TemplateFiles.report("r2", TemplateFiles.read(new File(CommonMethods.getTemplateDataDirPath(dashboard), "site-audit.json")),
                "app/report/r2.json", "In Progress", "[]");
        // Reopening selects r2, the report just written, which has a server-side path.
        close(dashboard, screen);
        screen = open(dashboard, "Site Audit");
        assertEquals("r2.json", screen.getLastSelectedReport());
        assertEquals(View.GONE, page(screen, AddReportFragment.class).findViewById(R.id.delete_report_button).getVisibility());
    }

    @Test
    public void multiSelectAnswersAreSavedAsTheTickedOptionsIdsAndTickedAgainOnReopening() {
        // Logs in first so the custom template and report are written before the dashboard opens.
        Intent home = Session.logInToDashboard();
        // The options' ids are not their positions.
        TemplateFiles.report("r1", TemplateFiles.template("site-audit", AUDIT.replace(options("Helmet", "Boots", "Vest"),
                ",'options':[{'id':'2','app':'Helmet'},{'id':'7','app':'Boots'},{'id':'0','app':'Vest'}]}"), true), "", "In Progress", "[]");
        // Option ids 2, 7 and 0 differ from positions 0, 1 and 2. Saving ["2","7"] therefore shows
        // that ids, not positions, are stored.
        MainActivity dashboard = Session.open(home, MainActivity.class);
        AddEditReportActivity screen = open(dashboard, "Site Audit");
        row(screen, "Checks").performClick();
        find(CheckBox.class, row(screen, "Equipment"), "Helmet").performClick();
        find(CheckBox.class, row(screen, "Equipment"), "Boots").performClick();
        // Each tick is saved at once, in the order of the options.
        assertTrue(saved(TemplateFiles.read(TemplateFiles.reportFile("r1"))).contains("q-ppe=[\"2\",\"7\"]"));

        // Going back and reopening rebuilds the checkboxes from the saved ids.
        back(dashboard, screen);
        screen = open(dashboard, "Site Audit");
        List<Boolean> ticked = new ArrayList<>();
        for (String option : new String[] {"Helmet", "Boots", "Vest"}) {
            ticked.add(find(CheckBox.class, row(screen, "Equipment"), option).isChecked());
        }
        assertEquals(Arrays.asList(true, true, false), ticked);
    }

    @Test
    public void aSectionsAndAQuestionsOverviewDocumentOpen() throws Exception {
        Intent home = Session.logInToDashboard();
        // Adds the same overview document to the Details section and to the Site name question.
        TemplateFiles.report("r1", TemplateFiles.template("site-audit", AUDIT.replace("'overview':'Where and when.'",
                "'overview':'Where and when.','overviewdoc':'app/files/details.pdf'").replace("'label':'Site name'",
                "'label':'Site name','overviewdoc':'app/files/details.pdf'"), true), "", "In Progress", "[]");
        File doc = new File(Session.app().getFilesDir(), "ROS/app/files/details.pdf");
        // The document is created under the app's files directory at ROS plus its template path.
        // The && fails the assert if the folder or file already exists.
        assertTrue(doc.getParentFile().mkdirs() && doc.createNewFile());
        AddEditReportActivity screen = open(Session.open(home, MainActivity.class), "Site Audit");

        // The section's document button starts a view intent.
        row(screen, "Details").findViewById(R.id.overview_doc_button).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is shared through the file provider as a content URI that mirrors its path
        // under the files directory.
        assertEquals("content://com.torteno.fileprovider/files/ROS/app/files/details.pdf", view.getData().toString());

        // The question's button opens the same document URI.
        row(screen, "Site name").findViewById(R.id.overview_doc_button).performClick();
        assertEquals(view.getData(), shadowOf(screen).getNextStartedActivity().getData());
    }
}
