/*
 * Checks that the report screen still shows the label of a template question of type Currency that
 * names no currency. The path is the one a user takes: log in, store the template, search for it
 * on the templates screen, pick it, press Use, then run the activity that the button started.
 */
package com.torteno;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.torteno.updatedDesign.report.AddEditReportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** What the report screen reads from a template's questions, as the templates screen's Use opens it. */
@RunWith(RobolectricTestRunner.class)
public class CommonMethodsTest {

    @Test
    public void aCurrencyQuestionWithoutACurrencyIsShown() {
        Session.logInToDashboard();
        // The only question carries a type, a sequence number and a label but no currency field,
        // which is the case under test.
        TemplateFiles.template("fuel-log", "{'title':'Fuel Log','category':'Fleet','subcategory':'Daily','version':'1.0',"
                + "'overview':'Fuel bought.','status':'Active','releasedate':'2024-03-01','allowadhocreport':'Y','questions':["
                + "{'_id':'q-paid','_seqNum':1,'type':'Currency','label':'Amount paid'}]}", true);
        TemplateActivty templates = Robolectric.buildActivity(TemplateActivty.class, new Intent(Session.app(), TemplateActivty.class)).setup().get();
        // Runs the work the templates screen posted while starting, so the search text and the
        // item click act on a built list.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) templates.menu.findViewById(R.id.searchtemplate)).setText("fuel");
        ((ListView) templates.menu.findViewById(R.id.list)).performItemClick(null, 0, 0);
        templates.temp_detail.findViewById(R.id.use_template_button).performClick();

        AddEditReportActivity report = Session.open(shadowOf(templates).getNextStartedActivity(), AddEditReportActivity.class);
        // A second of main-looper time lets the report screen build its question views; the
        // assertion message dumps the whole screen if the label is missing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Screens.describe(report), Screens.texts(report.getWindow().getDecorView()).contains("Amount paid"));
    }
}
