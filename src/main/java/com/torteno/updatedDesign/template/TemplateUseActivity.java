/*
 * Shows the details of one template passed in the slectedItem extra and lets the user start a new
 * report from it. The use button is hidden for archived templates or ones with allowadhocreport N.
 * Pressing it builds a path in the template data directory from the file name in the template URI.
 * When that file exists, an empty report is created, its name is saved as last selected, and the
 * report screen opens under request code 13; otherwise a not-downloaded toast is shown.
 */
package com.torteno.updatedDesign.template;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.torteno.CommonMethods;
import com.torteno.Item;
import com.torteno.R;
import com.torteno.TemplateActivty;
import com.torteno.TemplateHeaderData;
import com.torteno.updatedDesign.BaseActivity;
import com.torteno.updatedDesign.Utils.Logger;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TemplateUseActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_use_v2);
        Item item = (Item) getIntent().getSerializableExtra("slectedItem");
        // A missing extra goes to sendException and the screen is left unfilled.
        if (item == null) {
            sendException("item should not null");
        } else {
            populateTemplateDetail(item);
        }
    }

    void populateTemplateDetail(Item cItem) {

        // Section items show nothing; only template rows fill the views.
        if (!cItem.isSection()) {
            TemplateHeaderData temp = (TemplateHeaderData) cItem;
            String templateTitle = temp.pTemplateTitle;
            ((TextView) findViewById(R.id.tvTitleCenter)).setText(templateTitle);

            TextView headingTextView = findViewById(R.id.text_heading);
            TextView titleTextView = findViewById(R.id.text_title_text);
            TextView versionTextView = findViewById(R.id.text_version_text);
            TextView releaseTextView = findViewById(R.id.text_release_text);
            TextView overviewTextView = findViewById(R.id.text_overview_text);
            headingTextView.setText(temp.pTemplateTitle);
            titleTextView.setText(temp.pTemplateTitle);
            versionTextView.setText(temp.pTemplateVersion);
            overviewTextView.setText(temp.pTemplateOverview);
            TextView use_template_button = findViewById(R.id.use_template_button);
            // Both checks ignore case, so status archived or allowadhocreport n also hide the
            // button.
            if(temp.pTemplateStatus.equalsIgnoreCase("Archived") || temp.pTemplateAllowAdhocReport.equalsIgnoreCase("N")){
                use_template_button.setVisibility(View.GONE);
            }else{
                use_template_button.setVisibility(View.VISIBLE);
            }

            use_template_button.setOnClickListener(v -> startReportScreenActivity(temp));

            String releaseDateStr = temp.pTemplateReleaseDate;


            // An empty date leaves the release field as laid out. A date such as 2021-03-05 is
            // shown as March 05, 2021 under an English default locale, and text that doesn't parse
            // is only logged.
            if (releaseDateStr.length() > 0) {
                SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date date = inputFormatter.parse(releaseDateStr);
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM dd, yyyy");
                    String newFormattedDate = dateFormatter.format(date);
                    releaseTextView.setText(newFormattedDate);
                } catch (ParseException e) {
                    Logger.exceptionLog(e.getMessage());
                }
            }
        }
    }

    private void startReportScreenActivity(TemplateHeaderData temp) {
        //code to get template unziped path and attach to report
        String templateUriNoPath = CommonMethods.getFileName(temp.pTemplateURI);
        String cTemplatePathToRead = CommonMethods.getTemplateDataDirPath(myContext) + File.separator + templateUriNoPath;
        File templateFile = new File(cTemplatePathToRead);

        Log.d(TAG, "startReportScreenActivity: cTemplatePathToRead= " + cTemplatePathToRead);

        if (templateFile.exists()) {
            // Sets TemplateActivty's static show_report flag before the report is generated.
            TemplateActivty.show_report = true;
            // The new report's name is saved as last selected before the report screen opens with
            // it.
            String pReportName = CommonMethods.generateEmptyReportForThisTemplate(this, temp).pReportName;
            /** set new created report existance as shared pref     */
            setLastSelectedReport(pReportName);

            Intent intent = getReportActivityIntent(pReportName,false,0);

            startActivityForResult(intent, 13, (requestCode, resultCode, data) -> {
                handleActivityResult(resultCode,data);
            });

        } else toast(getString(R.string.id_template_not_downloaded));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.backImg) {
            finish();
        }
    }
}
