/*
 * Hosts a preference-based settings screen. The screen shows a title, the app version and the
 * stored user email, and embeds GeneralSettingsFragment, which is built from the general_settings
 * XML resource. A bug-report button asks for storage read and write permissions through Dexter.
 * Only when both are granted does it zip the log file and pass its path to an email helper;
 * otherwise it shows a toast. The back views close the activity.
 */
package com.torteno.updatedDesign.setting;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.torteno.MyPreferences;
import com.torteno.R;
import com.torteno.updatedDesign.BaseActivity;
import com.torteno.updatedDesign.Utils.Logger;
import com.torteno.updatedDesign.Utils.Utils;

import java.util.List;

public class PrefSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pref_setting_v2);

        init();
        // With replace, a restored fragment in rlContainer is swapped for a fresh one when
        // onCreate runs again, for example after rotation, instead of a second one being stacked
        // on top.
        getSupportFragmentManager().beginTransaction().replace(R.id.rlContainer, new GeneralSettingsFragment()).commit();
        findViewById(R.id.tvReportBug).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dexter.withContext(myContext)
                        .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                // Needs both storage permissions. If either is denied, no log is
                                // built or sent.
                                if (report.areAllPermissionsGranted()) {
                                    String logFilePath = Logger.getLogFileInZip(myContext);
                                    Utils.sendEmailReportBug(myContext,logFilePath);
                                } else {
                                    toast("Storage permissions denied.");
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                logd("mLogs", "onPermissionRationaleShouldBeShown ");
                                // Continues the request without a custom rationale. Without this
                                // call, Dexter would hold the request and the permission prompt
                                // would not proceed.
                                token.continuePermissionRequest();
                            }
                        })
                        .check();

            }
        });
    }

    private void init() {
        TextView tvTittle = findViewById(R.id.tvTitleLeft);
        tvTittle.setText(getString(R.string.menu_settings));

        TextView versionTxt = findViewById(R.id.versiontxt);
        TextView currentEmail = findViewById(R.id.email_id_txt);
        // getPackageInfo throws a checked exception when the name is not found. Because the email
        // lines sit inside the same try, a failure there also leaves the email text unset.
        try {
            final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            versionTxt.setText(getString(R.string.version_text) + " " + pInfo.versionName);

            MyPreferences myPreferences = new MyPreferences(this);
            String emailID = myPreferences.getEmailID();
            currentEmail.setText(getString(R.string.id_current_user) + emailID);
        } catch (Exception e) {
            loge(e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backImg:
            case R.id.backLayout:
                backPressed();
                break;
        }
    }

    private void backPressed() {
        logd("onback pressed from " + getClass().getSimpleName());
        finish();
    }

    /**
     * Nested and static, so the framework can recreate the fragment through its no-argument
     * constructor after process or configuration changes.
     */
    public static class GeneralSettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.general_settings, rootKey);
            // Lets the fragment add items to the host's options menu.
            setHasOptionsMenu(true);
        }
    }


}
