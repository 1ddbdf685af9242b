package com.torteno.updatedDesign.report;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.torteno.CommonMethods;
import com.torteno.QuestionsData;
import com.torteno.R;
import com.torteno.updatedDesign.BaseActivity;
import com.torteno.updatedDesign.BaseFragment;
import com.torteno.updatedDesign.Utils.AppLocation;
import com.torteno.updatedDesign.Utils.LocationRequestAlertDialog;
import com.torteno.updatedDesign.Utils.Logger;
import com.torteno.updatedDesign.Utils.Utils;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the answer widgets for report questions and writes each edit back into the question's
 * answers dictionary. Edits made before the report is queued are saved. Once it has been queued,
 * edits only trigger updateQueuedReportMessage.
 */
public class AddReportFragment extends BaseFragment {

    private Context context = null;
    private QuestionsData pSelectedQuestion = null;
    private LayoutInflater linf = null;
    /**
     * Scratch coordinates shared by the GPS methods. A value of 0 means "no fix", and
     * getFormattedAddress reads them, so they must be set before it is called.
     */
    private double latitude, longitude;
    /**
     * AppLocation instances waiting for the location permission. They are all started together
     * when the dialog grants it.
     */
    private final ArrayList<AppLocation> locationRequestList;
    private LocationRequestAlertDialog locationRequestAlertDialog;
    /**
     * When true, answer changes are not written to the dictionary.
     */
    private boolean bIsReportQueuedBefore;
    /**
     * Set on every user edit, including an emptied field, to mark the report as having unsaved
     * changes.
     */
    private boolean bIsAnyChangeInReportAnswers;


    // region Multi selected layout CreateMultiSelectLayout
    void CreateMultiSelectLayout(LinearLayout itemContainer, final QuestionsData pDataItem) {

        try {
            JSONArray pQuestionsOptionsArray = pDataItem.pQuestionsOptionsArray;
            JSONObject selectedAnswerDic = pDataItem.pAnswersDictionary;
            final JSONArray multiSelectAnswersArray = selectedAnswerDic.getJSONArray("answers");
            View multiChoice = linf.inflate(R.layout.row_multiplechoice_v2,
                    itemContainer, false);
            final CheckBox[] mCheckBox = new CheckBox[pQuestionsOptionsArray.length()];
            TextView[] mChoiceName = new TextView[pQuestionsOptionsArray.length()];

            for (int op = 0; op < pQuestionsOptionsArray.length(); op++) {

                System.out.println("option:::" + op + "   " + pQuestionsOptionsArray.getString(op));
                JSONObject optObj = pQuestionsOptionsArray.getJSONObject(op);
                String OPtionName = optObj.getString("app");
                final String csQuestionID = optObj.getString("id");

                mCheckBox[op] = new CheckBox(myContext);

                // The saved state is restored before the listener is attached, so rebuilding the
                // layout does not fire multiSelectedOptionsHasChanged.
                if (isItemChecked(multiSelectAnswersArray, op))
                    mCheckBox[op].setChecked(true);
                LinearLayout weighableLayout = new LinearLayout(myContext);
                weighableLayout.setOrientation(LinearLayout.HORIZONTAL);
                mChoiceName[op] = new TextView(myContext);
                mChoiceName[op].setText(OPtionName);
                mCheckBox[op].setText(OPtionName);
                mCheckBox[op].setTextColor(Color.BLACK);
                // View ids are 1-based: option 0 gets id 1.
                mCheckBox[op].setId(op + 1);
                mChoiceName[op].setTextColor(Color.WHITE);
                mChoiceName[op].setHeight(LayoutParams.WRAP_CONTENT);
                // The second label holds the same option name at text size 1 in white, next to the
                // visible checkbox text.
                mChoiceName[op].setTextSize(1);

                weighableLayout.addView(mCheckBox[op]);
                weighableLayout.addView(mChoiceName[op]);

                LinearLayout mul = (LinearLayout) multiChoice.findViewById((R.id.lay_mul));
                mul.addView(weighableLayout);

                mCheckBox[op].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton checkbox, boolean checked) {
                        // Passes the option's "id" string, not its index.
                        multiSelectedOptionsHasChanged(pDataItem, multiSelectAnswersArray, csQuestionID, checked);
                    }
                });
            }

            itemContainer.addView(multiChoice);
        } catch (Exception ex) {
            Logger.exceptionLog("CreateMultiSelectLayout: ", ex);
        }
    }

    //MARK:  Multi selected layout action Methods
    boolean isItemChecked(JSONArray answersArray, int Index) {
        boolean result = false;
        if (answersArray != null) {
            for (int i = 0; i < answersArray.length(); i++) {
                try {
                    String str = answersArray.getString(i);
                    if (str != null && str.length() > 0) {
                        int ind = -2;
                        try {
                            ind = Integer.parseInt(str);
                        } catch (Exception ex) {
                            Logger.exceptionLog("isItemChecked: ", ex);
                        }
                        if (ind == Index) {
                            return true;
                        }

                    }
                } catch (Exception ex) {
                    Logger.exceptionLog("isItemChecked: ", ex);
                }
            }
        }

        return result;
    }

    /**
     * newValue is compared case-insensitively on removal, and every matching entry is dropped.
     */
    void multiSelectedOptionsHasChanged(QuestionsData dItem, JSONArray answerArray, String newValue, boolean isSelected) {
        //Fetch string from answerArry and compare with NewValue

        if (isSelected) {
            answerArray.put(newValue);
        } else {
            try {
                ArrayList<String> list = new ArrayList<String>();
                if (answerArray != null) {
                    int len = answerArray.length();
                    for (int i = 0; i < len; i++) {
                        if (!answerArray.get(i).toString().equalsIgnoreCase(newValue)) {
                            list.add(answerArray.get(i).toString());
                        }
                    }
                }
                // Set the JSONArray
                answerArray = new JSONArray(list);
            } catch (Exception ex) {
                Logger.exceptionLog("isItemChecked: ", ex);
            }
        }

        // A queued report keeps its stored answers, and only the queued-report message is updated.
        if (bIsReportQueuedBefore) {
            updateQueuedReportMessage();
        } else {

            bIsAnyChangeInReportAnswers = true;

            if (dItem != null) {
                dItem.bIsValidationFailed = false;
                JSONObject selectedAnswerDic = dItem.pAnswersDictionary;
                if (selectedAnswerDic != null) {
                    try {

                        // Throws when the "answers" key is missing, so nothing is saved in that
                        // case.
                        selectedAnswerDic.getJSONArray("answers");
                        JSONArray IDs = new JSONArray();

                        if (answerArray != null && answerArray.length() > 0) {
                            JSONArray pQuestionsOptionsArray = dItem.pQuestionsOptionsArray;
                            // Each entry is read as an index into the options array and stored as
                            // that option's "id". Entries that do not parse, or are out of range,
                            // are logged and skipped.
                            for (int i = 0; i < answerArray.length(); i++) {
                                try {
                                    IDs.put(pQuestionsOptionsArray.getJSONObject(Integer.parseInt(answerArray.getString(i))).getString("id"));
                                } catch (Exception ex) {
                                    Logger.exceptionLog("multiSelectedOptionsHasChanged: ", ex);
                                }
                            }
                        }
                        // The key is replaced, not merged. With nothing selected it becomes an
                        // empty array.
                        selectedAnswerDic.put("answers", IDs);
                        saveReportsDictionaryIfAnyChange(false);

                    } catch (Exception ex) {
                        Logger.exceptionLog("multiSelectedOptionsHasChanged: ", ex);
                    }
                }


            }
        }
    }

    // endregion


    //MARK: Currency layout
    void CreateCurrencyLayout(LinearLayout itemContainer, final QuestionsData pDataItem) {

        JSONObject selectedAnswerDic = pDataItem.pAnswersDictionary;

        RelativeLayout pWrappContainer = new RelativeLayout(myContext);

        final ImageButton remove_text_button = new ImageButton(myContext);
        final EditText pTextBlock = new EditText(myContext);
        TextView tvCurrency = new TextView(myContext);
        itemContainer.setOrientation(LinearLayout.HORIZONTAL);

        LayoutParams l = new LayoutParams(60, 45);
        final RelativeLayout.LayoutParams buttonLL11 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LayoutParams luppanqn_wrapper = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        pTextBlock.setClickable(true);
        pTextBlock.setFocusableInTouchMode(true);
        pTextBlock.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocused) {
                // context must be a BaseActivity, or this cast throws when focus leaves the field.
                if (!isFocused)
                    ((BaseActivity) context).hideKeyboard();
            }
        });

        l.gravity = Gravity.CENTER_VERTICAL;
        tvCurrency.setTextSize(13);
        tvCurrency.setLayoutParams(l);
        tvCurrency.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        if (pDataItem.pCurrencySymbolDic != null && pDataItem.pCurrencySymbolDic.has("symbol")) {
            try {
                tvCurrency.setTextColor(Color.BLACK);
                tvCurrency.setText(pDataItem.pCurrencySymbolDic.getString("symbol"));
            } catch (Exception ex) {
                Logger.exceptionLog("multiSelectedOptionsHasChanged: ", ex);
                ex.printStackTrace();
            }
        } else
            tvCurrency.setText("");

        pWrappContainer.setBackgroundResource(R.drawable.textview_border);
        pWrappContainer.setLayoutParams(luppanqn_wrapper);

        buttonLL11.setMargins((int) CommonMethods.pxFromDp(myContext, 2), 0, 0, 0);
        pTextBlock.setPadding(0, 0, 0, 0);
        pTextBlock.setTextSize(16);
        pTextBlock.setLayoutParams(buttonLL11);
        pTextBlock.setBackgroundColor(Color.TRANSPARENT);
        pTextBlock.setSingleLine(true);
        pTextBlock.setTextSize(16);


        // Allows a leading minus and a decimal point, for example "-12.50". Only the first answer
        // entry is shown.
        pTextBlock.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);

        pTextBlock.setGravity(Gravity.CENTER_VERTICAL);

        if (selectedAnswerDic != null) {
            try {
                JSONArray answersArray = selectedAnswerDic.getJSONArray("answers");
                if (answersArray != null && answersArray.length() > 0) {
                    pTextBlock.setText(answersArray.getString(0));
                    remove_text_button.setVisibility(View.VISIBLE);
                } else
                    remove_text_button.setVisibility(View.GONE);
            } catch (Exception ex) {
                Logger.exceptionLog("multiSelectedOptionsHasChanged: ", ex);
            }
        }

        // Attached after the saved value is set, so restoring it does not count as a change.
        pTextBlock.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                bIsAnyChangeInReportAnswers = true;
                textLineFieldAnswerValueHasChanged(pDataItem, pTextBlock.getText().toString(), true);
                if (pTextBlock.getText().toString().length() <= 0) {
                    remove_text_button.setVisibility(View.GONE);
                } else {
                    remove_text_button.setVisibility(View.VISIBLE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        pDataItem.pType.equalsIgnoreCase("Currency");
        itemContainer.addView(tvCurrency);

        final RelativeLayout.LayoutParams cancelBtnParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        cancelBtnParams.height = (int) CommonMethods.pxFromDp(myContext, 25);
        cancelBtnParams.width = (int) CommonMethods.pxFromDp(myContext, 25);

        cancelBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cancelBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        remove_text_button.setBackgroundResource(R.drawable.ic_cross);
        remove_text_button.setBackgroundColor(Color.TRANSPARENT);
        remove_text_button.setLayoutParams(cancelBtnParams);

        buttonLL11.addRule(RelativeLayout.LEFT_OF, 1);
        pWrappContainer.addView(remove_text_button);
        pWrappContainer.addView(pTextBlock);

        itemContainer.addView(pWrappContainer);

        remove_text_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // setText("") also fires the watcher above, which reports the empty value and
                // hides this button before the comments handler runs.
                pTextBlock.setText("");
                bIsAnyChangeInReportAnswers = true;
                commentsFieldValueHasChanged(pDataItem, pTextBlock.getText().toString(), true);
            }
        });

    }


    void CreateGPSLayout(LinearLayout itemContainer, final QuestionsData pDataItem) {

        JSONObject selectedAnswerDic = pDataItem.pAnswersDictionary;
        LinearLayout gpsContainer = new LinearLayout(myContext);
        TextView gpsTextView = new TextView(myContext);
        Utils.setTextStyle(gpsTextView, myContext);

        TextView gpsAddressTextView = new TextView(myContext);
        ImageView gpsImageView = new ImageView(myContext);
        ProgressBar progressBar = new ProgressBar(myContext, null, android.R.attr.progressBarStyleSmall);

        gpsContainer.setOrientation(LinearLayout.HORIZONTAL);
        itemContainer.setOrientation(LinearLayout.VERTICAL);

        // #GPS Progess Bar
        LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams(45, LayoutParams.WRAP_CONTENT, 0.2f);
        progressBarParams.gravity = Gravity.CENTER_VERTICAL;
        progressBarParams.setMargins((int) CommonMethods.pxFromDp(myContext, 2), 0, 2, 0);
        progressBar.setLayoutParams(progressBarParams);

        // #GPS ImageView
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(45, 45, 0.2f);
        imageParams.gravity = Gravity.CENTER_VERTICAL;
        imageParams.setMargins((int) CommonMethods.pxFromDp(myContext, 2), 0, 0, 0);
        gpsImageView.setLayoutParams(imageParams);
        gpsImageView.setBackgroundResource(R.drawable.refresh_icon);

        // #GPS TextView
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 8f);
        textViewParams.gravity = Gravity.CENTER_VERTICAL;
        textViewParams.setMargins((int) CommonMethods.pxFromDp(myContext, 2), 0, 0, 0);
        gpsAddressTextView.setLayoutParams(textViewParams);
        gpsAddressTextView.setTextSize(16);
        gpsAddressTextView.setTypeface(null, Typeface.ITALIC);
        gpsAddressTextView.setTextColor(Color.RED);
        gpsAddressTextView.setGravity(Gravity.CENTER_VERTICAL);

        AppLocation appLocation;

        /*
         * Update the GPS location into the TextView gpsTextView.
         */

        appLocation = new AppLocation(getLifecycleActivity());
        AppLocation finalAppLocation = appLocation;
        // One-shot: the first fix stops updates, then the field is refreshed from the last known
        // location.
        appLocation.setListener(new AppLocation.OnLocationUpdateListener() {
            @Override
            public void onLocationUpdate(Location updatedLocation) {
                Log.d("mLogs", "onLocationUpdate: ");
                finalAppLocation.stopLocationUpdates();
                // The fix can arrive after the fragment has left its activity, so it returns
                // before getString or any view work.
                if (getLifecycleActivity() == null) {
                    Logger.exceptionLog("onLocationUpdate: getActivity() = null So Returned");
                    return;
                }
                updateGPSLocation(pDataItem, gpsAddressTextView, gpsTextView, progressBar, gpsImageView, finalAppLocation);
                toast(getString(R.string.id_gps_location_found));
            }

            @Override
            public void onLocationChanged(Location updatedLocation) {
                Log.d("CMH", "onLocationChanged got location" + updatedLocation.toString());
            }

            @Override
            public void onLocationFailed(String s) {

            }

            @Override
            public void onLocationUpdate(LatLng latLng) {

            }
        });

        progressBar.setVisibility(View.GONE);

        if (selectedAnswerDic != null) {
            try {
                JSONArray answersArray = selectedAnswerDic.getJSONArray("answers");
                if (answersArray != null && answersArray.length() > 0) {
                    // A stored answer is shown as is, without a new lookup. The hardware and
                    // enabled checks only replace the status text, and the enabled message wins
                    // when both fail.
                    gpsTextView.setText(answersArray.getString(0));
                    progressBar.setVisibility(View.GONE);

                    if (!hasGPS()) {
                        gpsImageView.setVisibility(View.GONE);
                        gpsAddressTextView.setText(getString(R.string.id_gps_hardware_not_embed));
                    }
                    if (!checkGPS()) {
                        gpsImageView.setVisibility(View.GONE);
                        gpsAddressTextView.setText(getString(R.string.id_gps_not_enabled));
                    }

                } else
                    setGPSLocation(pDataItem, gpsAddressTextView, gpsTextView, progressBar, gpsImageView, appLocation);
            } catch (Exception ex) {
                Logger.exceptionLog("multiSelectedOptionsHasChanged: ", ex);
            }
        } else
            setGPSLocation(pDataItem, gpsAddressTextView, gpsTextView, progressBar, gpsImageView, appLocation); // No data stored, look for a newly found GPS location

        final AppLocation finalAppLocation1 = appLocation;
        // Tapping the row always requests a fresh location and overwrites the stored answer when a
        // fix is found.
        gpsContainer.setOnClickListener(v -> {
            progressBar.setVisibility(View.VISIBLE);
            setGPSLocation(pDataItem, gpsAddressTextView, gpsTextView, progressBar, gpsImageView, finalAppLocation1);
        });
        gpsContainer.addView(gpsTextView);
        gpsContainer.addView(progressBar);
        gpsContainer.addView(gpsImageView);
        itemContainer.addView(gpsContainer);
        itemContainer.addView(gpsAddressTextView);
    }

    /**
     * Fills the field from the last known location at once, then starts live updates whose first
     * fix arrives in onLocationUpdate. Hardware is checked before the enabled setting, so the
     * missing-hardware message takes priority.
     */
    void setGPSLocation(final QuestionsData pDataItem, TextView addressTextview, TextView editTextLineField, ProgressBar prgs, ImageView gpsImageView, AppLocation appLocation) {
        if (!hasGPS()) {
            prgs.setVisibility(View.GONE);
            addressTextview.setText(getString(R.string.id_gps_hardware_not_embed));
            return;
        }
        if (!checkGPS()) {
            prgs.setVisibility(View.GONE);
            addressTextview.setText(getString(R.string.id_gps_not_enabled));
            return;
        }
        pSelectedQuestion = pDataItem;

        // Cleared so that a previous question's coordinates are never reused when there is no last
        // known location.
        latitude = 0;
        longitude = 0;

        prgs.setVisibility(View.VISIBLE);
        gpsImageView.setVisibility(View.VISIBLE);
        // GPS
        Location loc = appLocation.getLastKnownLocation();
        if (loc != null) {
            latitude = loc.getLatitude();
            longitude = loc.getLongitude();
        }
        // A fix lying exactly on the equator or the prime meridian is treated as no fix.
        if (latitude != 0 && longitude != 0) {

            // Only "gpsonly" and "gpsplusaddress" write an answer. Any other subtype leaves the
            // field unchanged and the progress bar visible. For "gpsonly", the stored text is
            // "lat, lon", for example "48.85, 2.35".
            if (pDataItem.pDataSubType.equalsIgnoreCase("gpsonly")) {
                prgs.setVisibility(View.GONE);
                editTextLineField.setText(latitude + ", " + longitude);
                bIsAnyChangeInReportAnswers = true;
                textLineFieldAnswerValueHasChanged(pDataItem, editTextLineField.getText().toString(), true);
            } else if (pDataItem.pDataSubType.equalsIgnoreCase("gpsplusaddress")) {
                // getFormattedAddress reads the fields set above, so this must run before they are
                // reset below.
                editTextLineField.setText(getFormattedAddress());
                prgs.setVisibility(View.GONE);
                bIsAnyChangeInReportAnswers = true;
                textLineFieldAnswerValueHasChanged(pDataItem, editTextLineField.getText().toString(), true);
            }
        } else {
            toast(getString(R.string.id_no_gps_found));
        }
        latitude = 0;
        longitude = 0;
        //  retrive GPS location

        if (enableProvider(appLocation)) {
            gpsImageView.setVisibility(View.VISIBLE);
        } else {
            toast(getString(R.string.id_gps_seevice_not_found));
        }
    }


    /**
     * Same as setGPSLocation, but without the hardware checks and without restarting updates,
     * because the listener has already stopped them.
     */
    void updateGPSLocation(final QuestionsData pDataItem, TextView addressTextview, TextView editTextLineField, ProgressBar prgs, ImageView gpsImageView, AppLocation appLocation) {

        pSelectedQuestion = pDataItem;

        latitude = 0;
        longitude = 0;

        prgs.setVisibility(View.VISIBLE);
        gpsImageView.setVisibility(View.VISIBLE);
        // GPS
        Location loc = appLocation.getLastKnownLocation();
        if (loc != null) {
            latitude = loc.getLatitude();
            longitude = loc.getLongitude();
        }
        if (latitude != 0 && longitude != 0) {

            if (pDataItem.pDataSubType.equalsIgnoreCase("gpsonly")) {
                prgs.setVisibility(View.GONE);
                editTextLineField.setText(latitude + ", " + longitude);
                bIsAnyChangeInReportAnswers = true;
                textLineFieldAnswerValueHasChanged(pDataItem, editTextLineField.getText().toString(), true);
            } else if (pDataItem.pDataSubType.equalsIgnoreCase("gpsplusaddress")) {
                editTextLineField.setText(getFormattedAddress());
                prgs.setVisibility(View.GONE);
                bIsAnyChangeInReportAnswers = true;
                textLineFieldAnswerValueHasChanged(pDataItem, editTextLineField.getText().toString(), true);
            }
        } else {
            toast(getString(R.string.id_no_gps_found));
        }
    }

    // Coordinates followed by the first geocoded address line, locality and country
    private String getFormattedAddress() {

        Geocoder gcd = new Geocoder(myContext, Locale.getDefault());
        List<Address> addresses = null;
        String addressStr = "";
        try {
            // Up to 5 results are requested, but only the first is used.
            addresses = gcd.getFromLocation(latitude, longitude, 5);
            if (addresses.size() > 0) {
                Address address = addresses.get(0);
                String streetAddr = address.getAddressLine(0);
                String locality = address.getLocality();
                String countryName = address.getCountryName();

                addressStr = streetAddr + "\n" + locality + "\n" + countryName;
            }
        } catch (Exception e) {
            Logger.exceptionLog("getFormattedAddress: ", e);
        }

        String addresses11 = latitude + ", " + longitude + ", ";
        addresses11 = addresses11 + "\n" + addressStr;
        Log.v("AddReportFragment", "getFormattedAddress: addresses = " + addresses11);
        return addresses11;
    }

    /**
     * Returns true only when live updates were actually started. If GPS is disabled, it returns
     * false without asking for permission.
     */
    private boolean enableProvider(AppLocation appLocation) {
        if (!hasGPS()) {
            return false;
        }
        boolean result = false;
        if (isGPSEnabled()) {
            if (isLocationPermissionGranted()) {
                Log.d("AddReportFragment", "enableProvider: startLocationUpdates");
                appLocation.startLocationUpdates();
                return true;
            } else {
                showLocationPermissionDialog(appLocation);
            }
        }
        return result;
    }

    private void showLocationPermissionDialog(AppLocation appLocation) {

        Log.d("AddReportFragment", "showLocationPermissionDialog");
        // Queued before the dialog is shown. One dialog is built and reused, so several GPS
        // questions asking at once are all started by a single grant.
        locationRequestList.add(appLocation);
        if (locationRequestAlertDialog == null) {
            locationRequestAlertDialog = new LocationRequestAlertDialog(myContext, result -> {
                if (result) {
                    Logger.debugLog("showLocationPermissionDialog: locationRequestList " + locationRequestList);
                    for (AppLocation location : locationRequestList)
                        location.startLocationUpdates();
                    // Cleared after starting, so a later grant does not restart these instances.
                    locationRequestList.clear();
                } else {
                    // Denial closes the host activity, so myContext must be an Activity.
                    toast(getString(R.string.id_deind_location_permission));
                    ((Activity) myContext).finish();
                }
            });
        }
        locationRequestAlertDialog.showPopUP();
    }

}
