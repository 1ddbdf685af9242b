/*
 * Shows a bottom sheet where the user picks one of seven sync intervals, stores it in
 * MyPreferences as a minute count (0 for never, then 5, 15, 30, 60, 240 or 1440), and reports each
 * pick through CallBack. showPopUP must run first, because it inflates the sheet, fills every
 * ImageView field and sets the callback, all of which onClick, unSelectAll, selectSavedFrequency
 * and hideDialog rely on. Each tap clears all ticks, writes the new value, re-ticks from the
 * stored value and then notifies the caller.
 */
package com.torteno.updatedDesign.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.torteno.MyPreferences;
import com.torteno.R;

public class ChangeFrequencyDialog extends BottomSheetDialog implements View.OnClickListener {
    private final Context myContext;
    private final LayoutInflater inflater;
    /**
     * The sheet that is actually shown. It is a separate dialog from this instance, is created
     * anew by every showPopUP call, and stays null until the first call, so hideDialog before then
     * fails.
     */
    private BottomSheetDialog bottomSheetDialog;
    private final MyPreferences myPreferences;
    /**
     * Set by showPopUP. onClick calls it unguarded, so a tap can only arrive after showPopUP has
     * assigned it.
     */
    private CallBack callBack;
    /**
     * One tick image per option. Each is swapped between the selected and unselected check-box
     * drawables.
     */
    private ImageView view4hour;
    private ImageView ivOnceADay;
    private ImageView iv5Minues;
    private ImageView iv15Minues;
    private ImageView iv30Minues;
    private ImageView iv1Hour;
    private ImageView ivNever;

    public ChangeFrequencyDialog(Context mContext, MyPreferences myPreferences) {
        super(mContext);
        this.myContext = mContext;
        this.inflater = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.myPreferences = myPreferences;
    }

    /**
     * Binds the layout, points all seven rows at this listener, and ticks the stored choice before
     * showing the sheet.
     */
    public void showPopUP(CallBack callBack) {
        this.callBack = callBack;
        bottomSheetDialog = new BottomSheetDialog(myContext);
        View view = inflater.inflate(R.layout.dialog_change_calendar_type, null);
        bottomSheetDialog.setContentView(view);

        view4hour = view.findViewById(R.id.view4hour);
        ivOnceADay = view.findViewById(R.id.ivOnceADay);
        iv5Minues = view.findViewById(R.id.iv5minues);
        iv15Minues = view.findViewById(R.id.iv15minues);
        iv30Minues = view.findViewById(R.id.iv30minues);
        iv1Hour = view.findViewById(R.id.iv1Hour);
        ivNever = view.findViewById(R.id.ivNever);

        // These row ids are the ones the switch in onClick matches. The four-hour row reuses the
        // id of its tick image.
        view.findViewById(R.id.view4hour).setOnClickListener(this);
        view.findViewById(R.id.viewOnceADay).setOnClickListener(this);
        view.findViewById(R.id.view5Minute).setOnClickListener(this);
        view.findViewById(R.id.view15Minute).setOnClickListener(this);
        view.findViewById(R.id.view30Minute).setOnClickListener(this);
        view.findViewById(R.id.view1hour).setOnClickListener(this);
        view.findViewById(R.id.viewNever).setOnClickListener(this);
        // Clearing first leaves exactly one tick. For example, a stored 30 leaves only iv30Minues
        // selected.
        unSelectAll();
        selectSavedFrequency();
        bottomSheetDialog.show();
    }

    public void hideDialog() {
        bottomSheetDialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        // In every case the tick comes from reading the preference back rather than from the
        // tapped view, so the UI always mirrors what was saved. For example, tapping the one-hour
        // row stores 60, and selectSavedFrequency then reads 60 and ticks iv1Hour. The values are
        // minutes: 240 is 4 × 60 and 1440 is 24 × 60.
        switch (v.getId()) {
            case R.id.view15Minute:
                unSelectAll();
                myPreferences.setSyncFrequncy(15);
                selectSavedFrequency();
                // Always passes true. SettingActivity's callback dismisses the sheet, so one tap
                // both saves and closes.
                callBack.isDataChanged(true);
                break;
            case R.id.view30Minute:
                unSelectAll();
                myPreferences.setSyncFrequncy(30);
                selectSavedFrequency();
                callBack.isDataChanged(true);
                break;
            case R.id.view1hour:
                unSelectAll();
                myPreferences.setSyncFrequncy(60);
                selectSavedFrequency();
                callBack.isDataChanged(true);
                break;
            case R.id.view4hour:
                unSelectAll();
                myPreferences.setSyncFrequncy(240);
                selectSavedFrequency();
                callBack.isDataChanged(true);
                break;
            case R.id.viewOnceADay:
                unSelectAll();
                myPreferences.setSyncFrequncy(1440);
                selectSavedFrequency();
                callBack.isDataChanged(true);
                break;
            case R.id.view5Minute:
                unSelectAll();
                myPreferences.setSyncFrequncy(5);
                selectSavedFrequency();
                callBack.isDataChanged(true);
                break;
            case R.id.viewNever:
                unSelectAll();
                // Zero is the never value. selectSavedFrequency maps it, together with -1, to
                // ivNever.
                myPreferences.setSyncFrequncy(0);
                selectSavedFrequency();
                callBack.isDataChanged(true);
                break;
        }
    }

    /**
     * Resets all seven images. It must run after showPopUP has bound them.
     */
    public void unSelectAll() {
        view4hour.setImageResource(R.drawable.ic_unselected_check_box);
        ivOnceADay.setImageResource(R.drawable.ic_unselected_check_box);
        iv5Minues.setImageResource(R.drawable.ic_unselected_check_box);
        iv15Minues.setImageResource(R.drawable.ic_unselected_check_box);
        iv30Minues.setImageResource(R.drawable.ic_unselected_check_box);
        iv1Hour.setImageResource(R.drawable.ic_unselected_check_box);
        ivNever.setImageResource(R.drawable.ic_unselected_check_box);
    }

    /**
     * Only adds a tick and never clears one. A stored value outside the listed cases leaves every
     * box unticked.
     */
    public void selectSavedFrequency() {
        int id = myPreferences.getSyncFrequncy();
        switch (id) {
            // -1 (unset) and 0 both mean "never"
            case -1:
            case 0:
                ivNever.setImageResource(R.drawable.ic_selected_check_box);
                break;
            case 5:
                iv5Minues.setImageResource(R.drawable.ic_selected_check_box);
                break;
            case 15:
                iv15Minues.setImageResource(R.drawable.ic_selected_check_box);
                break;
            case 30:
                iv30Minues.setImageResource(R.drawable.ic_selected_check_box);
                break;
            case 60:
                iv1Hour.setImageResource(R.drawable.ic_selected_check_box);
                break;
            case 240:
                view4hour.setImageResource(R.drawable.ic_selected_check_box);
                break;
            case 1440:
                ivOnceADay.setImageResource(R.drawable.ic_selected_check_box);
                break;
        }
    }

    /**
     * Called after the new frequency has already been written, so a receiver that reads
     * MyPreferences sees the new value.
     */
    public interface CallBack {
        void isDataChanged(boolean isChanged);
    }
}
