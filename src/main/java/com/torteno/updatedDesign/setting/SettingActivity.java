/*
 * Settings screen that loads four boolean options into check boxes and shows the current sync
 * frequency as text. Check-box changes live only in the UI until the done button writes all four
 * and finishes. The frequency is different: ChangeFrequencyDialog writes it straight to the shared
 * MyPreferences, and its callback closes the sheet and refreshes the label. onResume also
 * refreshes the label, which depends on onCreate having already bound tvSycFrequecyTime in init.
 */
package com.torteno.updatedDesign.setting;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torteno.MyPreferences;
import com.torteno.R;
import com.torteno.updatedDesign.BaseActivity;

public class SettingActivity extends BaseActivity {
    /**
     * Evaluated per instance, so a subclass would log under its own simple name.
     */
    private final String TAG = getClass().getSimpleName();
    private CheckBox allowThreeGCheckBox;
    private CheckBox allowTwentyfourCheckBox;
    private CheckBox lastUseCheckBox;
    private CheckBox listOrderCheckBox;
    private MyPreferences myPreferences;
    private TextView tvSycFrequecyTime;

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_setting_v2);
        myPreferences = new MyPreferences(this);
        init();
    }

    private void init() {
        TextView tvTittle = findViewById(R.id.tvTitleLeft);
        tvTittle.setText(getString(R.string.menu_settings));
        lastUseCheckBox = findViewById(R.id.lastUseCheckBox);
        listOrderCheckBox = findViewById(R.id.listOrderCheckBox);
        allowThreeGCheckBox = findViewById(R.id.allowThreeGCheckBox);
        allowTwentyfourCheckBox = findViewById(R.id.allowTwentyfourCheckBox);
        tvSycFrequecyTime = findViewById(R.id.tvSycFrequecyTime);
        TextView versionTxt = findViewById(R.id.versiontxt);
        TextView currentEmail = findViewById(R.id.email_id_txt);
        // Both getPackageInfo and the preference read sit in this try. If the first throws, the
        // email text is never set.
        try {
            final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            versionTxt.setText(getString(R.string.version_text) + " " + pInfo.versionName);

            String emailID = myPreferences.getEmailID();
            currentEmail.setText(getString(R.string.id_current_user) + emailID);
        } catch (Exception e) {
            loge(e.getMessage());
        }

        // Each box starts from the stored value, so reopening the screen shows what was last saved
        // with done.
        lastUseCheckBox.setChecked(myPreferences.getLAST_USE());
        listOrderCheckBox.setChecked(myPreferences.getLIST_ORDER());
        allowThreeGCheckBox.setChecked(myPreferences.getRESTRICT_MOBILEDATA());
        allowTwentyfourCheckBox.setChecked(myPreferences.getTWENTYFOUR_HOUR());

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate on the first start and again on every return to the foreground,
        // keeping the label in step with the stored frequency.
        selectSavedFrequency();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backImg:
            case R.id.backLayout:
                backPressed();
                break;
            // Persists all four flags before finishing. This is the only path that saves them.
            case R.id.done_button:
                myPreferences.setLAST_USE(lastUseCheckBox.isChecked());
                myPreferences.setLIST_ORDER(listOrderCheckBox.isChecked());
                myPreferences.setRESTRICT_MOBILEDATA(allowThreeGCheckBox.isChecked());
                myPreferences.setTWENTYFOUR_HOUR(allowTwentyfourCheckBox.isChecked());
                backPressed();

                break;
            // Three separate views open the same frequency picker.
            case R.id.sycFrequecyView:
            case R.id.tvSycFrequecyTime:
            case R.id.tvSycFrequecy:
                setFrequencyDialog();
                break;
        }
    }

    private void backPressed() {
        logd("onback pressed from " + getClass().getSimpleName());
        finish();
    }

    public void selectSavedFrequency() {
        int selectedId = myPreferences.getSyncFrequncy();
        // Values outside these cases leave the label as it was. For example, a -1 shows the
        // layout's default text, whereas the dialog would tick never.
        switch (selectedId) {
            case 0:
                tvSycFrequecyTime.setText(getString(R.string.id_never));
                break;
            case 5:
                tvSycFrequecyTime.setText(getString(R.string.id_5_minute));
                break;
            case 15:
                tvSycFrequecyTime.setText(getString(R.string.id_15_minute));
                break;
            case 30:
                tvSycFrequecyTime.setText(getString(R.string.id_30_minute));
                break;
            case 60:
                tvSycFrequecyTime.setText(getString(R.string.id_1_hour));
                break;
            case 240:
                tvSycFrequecyTime.setText(getString(R.string.id_4_hour));
                break;
            case 1440:
                tvSycFrequecyTime.setText(getString(R.string.id_once_a_day));
                break;
        }

    }

    private void setFrequencyDialog() {
        // A new dialog each time, given this activity's MyPreferences so both read and write the
        // same store.
        ChangeFrequencyDialog changeFrequencyDialog = new ChangeFrequencyDialog(myContext, myPreferences);
        changeFrequencyDialog.showPopUP(new ChangeFrequencyDialog.CallBack() {
            @Override
            public void isDataChanged(boolean isChanged) {
                // Fires after the dialog has saved the new value. Dismissing here closes the sheet
                // on the first tap, and selectSavedFrequency then reads back the updated minute
                // count for the label.
                changeFrequencyDialog.hideDialog();
                Log.d(TAG, "setFrequencyDialog: ");
                selectSavedFrequency();

            }
        });
    }
}
