package com.torteno.updatedDesign.report;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.torteno.CommonMethods;
import com.torteno.DateTimePicker;
import com.torteno.Item;
import com.torteno.MyPreferences;
import com.torteno.QuestionsData;
import com.torteno.R;
import com.torteno.ReportActionsData;
import com.torteno.ReportHeaderData;
import com.torteno.ReportListAdapter;
import com.torteno.updatedDesign.BaseActivity;
import com.torteno.updatedDesign.BaseFragment;
import com.torteno.updatedDesign.Utils.Logger;
import com.torteno.updatedDesign.Utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddReportFragment extends BaseFragment {
    private Context context;
    private boolean bIsReportQueuedBefore;
    private boolean bIsAnyChangeInReportAnswers;
    private MyPreferences myPreferences;
    private ReportHeaderData SelectedReportHeaderData;
    private JSONObject pReportsDictionary;
    private String pReportName;
    private ArrayList<Item> itemsList;
    private ArrayList<ReportActionsData> pActionsSourceArray;
    private QuestionsData pRootQuestion;
    private final ArrayList<QuestionsData> requiredQuestions = new ArrayList<>();
    private final ArrayList<ReportActionsData> requiredActions = new ArrayList<>();

    /**
     * Shows a stored date or date-time answer in long form, with a calendar icon. The whole row
     * opens the picker.
     */
    void CreateTimeLayout(LinearLayout pLayout, QuestionsData pDataItem) {
        JSONObject pAnswersDictionary = pDataItem.pAnswersDictionary;
        EditText edtAnswer = new EditText(myContext);
        Utils.setTextStyle(edtAnswer, myContext);


        ImageView imageTime = new ImageView(myContext);
        pLayout.setOrientation(LinearLayout.HORIZONTAL);


        // These sizes are raw pixels, not dp.
        LinearLayout.LayoutParams prams = new LinearLayout.LayoutParams(65, 50);
        prams.gravity = Gravity.CENTER_VERTICAL;
        prams.setMargins(2, 0, 0, 0);
        imageTime.setLayoutParams(prams);
        imageTime.setImageResource(R.drawable.calander_icon);

        // Disabled so the answer cannot be typed. It changes only through the dialog.
        edtAnswer.setEnabled(false);


        try {
            if (pAnswersDictionary != null) {
                JSONArray pAnswerArray = pAnswersDictionary.getJSONArray("answers");
                if (pAnswerArray != null && pAnswerArray.length() > 0) {
                    String dateTimeTemp = pAnswerArray.getString(0);
                    // A stored value that does not parse in the expected format leaves the field
                    // blank. A subtype other than "date" or "datetime" gets no text, and tapping
                    // it does nothing.
                    if (pDataItem.pDataSubType.equalsIgnoreCase("datetime")) {

                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        try {
                            Date date = dateFormat.parse(dateTimeTemp);
                            // The preference picks 24-hour "HH:mm" or 12-hour "hh:mm aa" for
                            // display only. Storage is always 24-hour.
                            SimpleDateFormat postFormater = new SimpleDateFormat(myPreferences.getTWENTYFOUR_HOUR() ? "MMMM dd, yyyy HH:mm" : "MMMM dd, yyyy hh:mm aa");
                            String newDateStr = postFormater.format(date);
                            edtAnswer.setText(newDateStr);
                            edtAnswer.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

                        } catch (ParseException e) {
                            Logger.exceptionLog("CreateTimeLayout: ", e);
                        }

                    } else if (pDataItem.pDataSubType.equalsIgnoreCase("date")) {

                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            Date date = dateFormat.parse(dateTimeTemp);
                            SimpleDateFormat postFormater = new SimpleDateFormat("MMMM dd, yyyy");
                            String newDateStr = postFormater.format(date);
                            edtAnswer.setText(newDateStr);
                            edtAnswer.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                        } catch (ParseException e) {
                            Logger.exceptionLog("CreateTimeLayout: ", e);
                        }

                    }

                }
            }

        } catch (Exception e) {
            Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
        }

        pLayout.setOnClickListener(view -> {
            if (pDataItem.pDataSubType.equalsIgnoreCase("datetime")) {
                showDateTimeDialog(edtAnswer, pDataItem, false);
            } else if (pDataItem.pDataSubType.equalsIgnoreCase("date")) {
                showDateTimeDialog(edtAnswer, pDataItem, true);
            }

        });

        pLayout.addView(edtAnswer);
        pLayout.addView(imageTime);

    }

    private void showDateTimeDialog(final TextView _dateTime, final QuestionsData pDataItem, final boolean bOnlyDate) {

        final Dialog mDateTimeDialog = new Dialog(context);
        final RelativeLayout mDateTimeDialogView = (RelativeLayout) getLayoutInflater().inflate(R.layout.date_time_dialog, null);
        final DateTimePicker mDateTimePicker = (DateTimePicker) mDateTimeDialogView.findViewById(R.id.DateTimePicker);

        if (bOnlyDate) {
            mDateTimePicker.disableTime();
        }


        //Applying the picked Date and Time to the answer
        mDateTimeDialogView.findViewById(R.id.SetDateTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clearFocus lets any value still being typed into the picker be committed before
                // it is read.
                mDateTimePicker.clearFocus();
                int pYear = mDateTimePicker.get(Calendar.YEAR);
                int pMonth = mDateTimePicker.get(Calendar.MONTH);
                int pDay = mDateTimePicker.get(Calendar.DAY_OF_MONTH);
                int pHour = mDateTimePicker.get(Calendar.HOUR_OF_DAY);
                int pMinuite = mDateTimePicker.get(Calendar.MINUTE);

                String year = "" + pYear;
                // Calendar.MONTH counts from zero, so March is 2 and becomes "03" after the
                // padding below.
                String month = "" + (pMonth + 1);
                String day = "" + pDay;
                String hour = "" + pHour;
                String minuite = "" + pMinuite;

                // Zero padding keeps the stored string in the "yyyy-MM-dd HH:mm" form that
                // CreateTimeLayout parses back. For example, 2024, 3, 7, 9:05 is stored as
                // "2024-03-07 09:05".
                if (pYear < 10)
                    year = "0" + pYear;
                if ((pMonth + 1) < 10)
                    month = "0" + (pMonth + 1);
                if (pDay < 10)
                    day = "0" + pDay;
                if (pHour < 10)
                    hour = "0" + pHour;
                if (pMinuite < 10)
                    minuite = "0" + pMinuite;


                if (bOnlyDate) {
                    String strMatchString = year + "-" + month + "-" + day;
                    // The machine-format string is stored and saved at once, while the field shows
                    // the long form, such as "March 07, 2024".
                    textLineFieldAnswerValueHasChanged(pDataItem, strMatchString, true);

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        Date date = dateFormat.parse(strMatchString);
                        SimpleDateFormat postFormater = new SimpleDateFormat("MMMM dd, yyyy");
                        String newDateStr = postFormater.format(date);
                        _dateTime.setText(newDateStr);
                    } catch (ParseException e) {
                        Logger.exceptionLog("onClick: ", e);
                    }

                } else {
                    String strMatchString = year + "-" + month + "-" + day + " " + hour + ":" + minuite;
                    textLineFieldAnswerValueHasChanged(pDataItem, strMatchString, true);

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    try {
                        Date date = dateFormat.parse(strMatchString);
                        SimpleDateFormat postFormater = new SimpleDateFormat(myPreferences.getTWENTYFOUR_HOUR() ? "MMMM dd, yyyy HH:mm" : "MMMM dd, yyyy hh:mm aa");
                        String newDateStr = postFormater.format(date);
                        _dateTime.setText(newDateStr);
                    } catch (ParseException e) {
                        Logger.exceptionLog("onClick: ", e);
                    }
                }

                mDateTimeDialog.dismiss();
            }
        });

        //Cancel the Date and Time dialog
        mDateTimeDialogView.findViewById(R.id.CancelDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDateTimeDialog.cancel();
            }
        });

        //Reseting Date and Time
        mDateTimeDialogView.findViewById(R.id.ResetDateTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset changes only the picker. The answer stays unchanged until Set is pressed.
                mDateTimePicker.reset();
            }
        });

        mDateTimePicker.setIs24HourView(myPreferences.getTWENTYFOUR_HOUR());

        // Must be requested before setContentView, or Android throws.
        mDateTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDateTimeDialog.setContentView(mDateTimeDialogView);
        mDateTimeDialog.show();
    }


    /**
     * Builds the dotted number shown in the missing-answers list, working from the item up to Root
     * and prepending each level. For example, item "3" in section "2" gives "2.3", and a top-level
     * non-section item "5" gives "5.0". An "AddNewSection" placeholder is numbered as its previous
     * sibling.
     */
    String GetCompleteSequenceNumber(QuestionsData pDataItem) {

        if (pDataItem.pType.equalsIgnoreCase("AddNewSection"))
            pDataItem = pDataItem.pPrevious;

        // pParentObject must not be null here. A direct child of Root starts from "0", which a
        // top-level section then replaces with its own number.
        String strCompleteSequenceString = (pDataItem.pParentObject.pType.equalsIgnoreCase("Root")) ? "0" : "";

        while (pDataItem != null && !pDataItem.pType.equalsIgnoreCase("Root")) {

            if (pDataItem.pParentObject != null) {
                if (strCompleteSequenceString.length() > 0) {
                    if (pDataItem.bIsSection && strCompleteSequenceString.equalsIgnoreCase("0"))
                        strCompleteSequenceString = pDataItem.GetSequenceString();
                    else
                        strCompleteSequenceString = pDataItem.GetSequenceString() + "." + strCompleteSequenceString;
                } else {
                    strCompleteSequenceString = pDataItem.GetSequenceString();
                }
            }

            pDataItem = pDataItem.pParentObject;
        }

        return strCompleteSequenceString;
    }

    /**
     * Writes the report only when the change flag is set, and clears the flag before the null
     * check, so a failed attempt is not retried until another edit sets it again.
     */
    void saveReportsDictionaryIfAnyChange(boolean bIsSubmit) {

        if (bIsAnyChangeInReportAnswers) {

            bIsAnyChangeInReportAnswers = false;

            if (pReportsDictionary == null) {
                Log.e(CommonMethods.TAG, "pReportsDictionary is NULL");
                return;
            }

            try {

        /*=====Start Writting Data to files====*/

                pReportsDictionary.put("answers", new JSONArray());

                // On submit the report's queued image folder is deleted before the tree walk
                // copies the current images into it, so images removed from answers do not linger
                // there.
                if (bIsSubmit) {
                    deleteAlreadyQueuedDirectory();
                }

                generateReportsJsonFromTree(pRootQuestion.pChildObject, pReportsDictionary, bIsSubmit);

                generateActionsForReportDictionaryAndVerify(pReportsDictionary);

                /*----------Collect required questions that are not answered when submitting----------*/

                if (bIsSubmit) {
                    validateReportsAnswers(pRootQuestion.pChildObject);
                }

                // The status becomes "Queued" only on a submit where no required question or
                // action was collected. Any other save writes "In Progress" and keeps the report
                // editable.
                if (bIsSubmit && requiredQuestions.size() == 0 && requiredActions.size() == 0) {

                    addScheDateOFTodayToReport();

                    pReportsDictionary.put("status", "Queued");
                    bIsReportQueuedBefore = true;
                    // bIsReportQueuedBefore is set just before this write. From here on, text
                    // edits are ignored and comment edits only refresh the queued message.
                    writeReportsDictionary(bIsSubmit);

                } else {

                    pReportsDictionary.put("status", "In Progress");
                    bIsReportQueuedBefore = false;
                    writeReportsDictionary(false);
                }

                /*----------Finish or list the missing answers when submitting----------*/

                if (bIsSubmit) {
                    if (requiredQuestions.size() == 0 && requiredActions.size() == 0)
                        ((BaseActivity) context).setResultOK();
                    else {

                        String strMessage = CommonMethods.INCOMPLETE_REPORT_MSG;
                        String strQuestionMsg = "";
                        String strActionMsg = "";

                        if (requiredQuestions.size() > 0) {
                            strQuestionMsg += CommonMethods.INCOMPLETE_REPORT_QUESTION_MSG;

                            for (QuestionsData pDataItem : requiredQuestions) {
                                strQuestionMsg += (GetCompleteSequenceNumber(pDataItem) + " " + pDataItem.pLabel + "\n");
                            }

                            strMessage += strQuestionMsg + "\n";
                        }

                        if (requiredActions.size() > 0) {
                            strActionMsg += "Actions:\n\n";
                            strActionMsg += CommonMethods.INCOMPLETE_REPORT_ACTION_MSG;
                            strMessage += strActionMsg;
                        }

                        CommonMethods.showCutomMessage("", strMessage, myContext);
                    }

                } else if (SelectedReportHeaderData.pReportStatus.equalsIgnoreCase(pReportsDictionary.getString("status"))) {
                    new ReportListAdapter(myContext, itemsList);
                }

            } catch (Exception e) {
                Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
            }

        }
    }


    private void addScheDateOFTodayToReport() {
        try {
            // On a successful submit, "scheddate" is overwritten with today's date as
            // "yyyy-MM-dd".
            String strScheduleDate = CommonMethods.unixToStringDateTime("yyyy-MM-dd", System.currentTimeMillis());
            pReportsDictionary.put("scheddate", strScheduleDate);
        } catch (JSONException e) {
            Logger.exceptionLog("addScheDateOFTodayToReport: " + e.getMessage());
        }
    }

    String GetFilePath(String pPath) {

        String pURL = CommonMethods.base_url + "/" + pPath;
        String pFileName = CommonMethods.getFileName(pURL);
        String pFolderPath = CommonMethods.getFolderPath(pURL, CommonMethods.base_url, myContext);
        File file = new File(pFolderPath);

        // Returns null when the folder is missing. The file itself is not checked.
        return (file.exists()) ? pFolderPath + (File.separator) + pFileName : null;
    }

    void deleteAlreadyQueuedDirectory() {
        String imageSubDirectory = CommonMethods.getReportQueueDirPath(myContext) + (File.separator) + pReportName;
        File subDirFile = new File(imageSubDirectory);

        // A failed delete is only logged, and the submit carries on.
        if (!CommonMethods.deleteRootFolder(subDirFile))
            Log.e(CommonMethods.TAG, "deleteAlreadyQueuedDirectory: Failed to delete queued images directory (" + pReportName + ")");
    }

    void removeAnswersDictionaryFromSection(JSONObject pAnswersDictionary) {
        try {
            pAnswersDictionary.put("answers", new JSONArray());
        } catch (Exception e) {
            Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
        }
    }

    /**
     * Walks one sibling chain through pNext and recurses into each child chain. Each node's
     * answers dictionary is appended to its parent's "answers" array, which nests sections inside
     * sections. An exception stops the rest of the walk at that level only.
     */
    void generateReportsJsonFromTree(QuestionsData pDataItem, JSONObject pNodeDictionary, boolean bIsSubmit) {

        try {

            while (pDataItem != null) {

                JSONArray pAnswerArray = pNodeDictionary.getJSONArray("answers");
                if (pDataItem.pChildObject != null) {


 /*===== Clear previous data ====*/
                    removeAnswersDictionaryFromSection(pDataItem.pAnswersDictionary);
                    pAnswerArray.put(pDataItem.pAnswersDictionary);
                    generateReportsJsonFromTree(pDataItem.pChildObject, pDataItem.pAnswersDictionary, bIsSubmit);

                } else {

                    pAnswerArray.put(pDataItem.pAnswersDictionary);

                    // Only leaf nodes carry images, and they are copied to the queue folder only
                    // when submitting.
                    if (bIsSubmit)
                        moveImagesToQueueReportDirectory(pDataItem.pAnswersDictionary.getJSONArray("images"));

                }

                pDataItem = pDataItem.pNext;
            }

        } catch (Exception e) {
            Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
        }
    }

    void generateActionsForReportDictionaryAndVerify(JSONObject pReportsDictionary) {

        // A source list with one entry or none removes "actions" entirely.
        if (pActionsSourceArray != null && pActionsSourceArray.size() > 1) {

            try {
                JSONArray pActiosnJsonArray = new JSONArray();

                for (int i = 0; i < pActionsSourceArray.size(); i++) {

                    ReportActionsData pActionRecord = pActionsSourceArray.get(i);

                    // "AddNewAction" entries and null entries are skipped and never written.
                    if (pActionRecord != null && !pActionRecord.pActionType.equalsIgnoreCase("AddNewAction")) {

                        JSONObject pActionObject = new JSONObject();
                        pActionObject.put("_id", pActionRecord.pActionID);
                        pActionObject.put("type", pActionRecord.pActionType);

                        String pSummaryStr = pActionRecord.pActionSummary;

                        // An action with no summary is still written, with an empty "action", but
                        // it is flagged and blocks queueing.
                        if (pSummaryStr == null || pSummaryStr.length() <= 0) {
                            pSummaryStr = "";
                            pActionRecord.bIsValidationFailed = true;
                            requiredActions.add(pActionRecord);
                        }

                        pActionObject.put("action", pSummaryStr);
                        pActionObject.put("details", pActionRecord.pActionDetail);

                        pActiosnJsonArray.put(pActionObject);
                    }

                }

                // If every entry was skipped, any existing "actions" value is left as it was.
                if (pActiosnJsonArray.length() > 0)
                    pReportsDictionary.put("actions", pActiosnJsonArray);

            } catch (Exception e) {
                Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
            }

        } else
            pReportsDictionary.remove("actions");

    }

    /**
     * Checks leaf questions only and descends into every section. "ReadOnly" questions are never
     * flagged.
     */
    void validateReportsAnswers(QuestionsData pDataItem) {

        while (pDataItem != null) {

            if (pDataItem.pChildObject != null) {
                validateReportsAnswers(pDataItem.pChildObject);
            } else if (!pDataItem.bIsSection) {

                try {

                    JSONObject pAnswersDictionary = pDataItem.pAnswersDictionary;
                    String method = pAnswersDictionary.getString("type");
                    JSONArray pAnswerArray = pAnswersDictionary.getJSONArray("answers");

                    if (!method.equalsIgnoreCase("ReadOnly")) {
                        // A present first answer is flagged only when it is empty after this
                        // normalising. For example, "   " on a TextLine trims to "" and fails.
                        if (pAnswerArray != null && pAnswerArray.length() > 0) {

                            Log.e("ROS", "pAnswerArray == " + pAnswerArray.toString());


                            String strAnswerValue = pAnswerArray.getString(0);

                            if (strAnswerValue != null && strAnswerValue.length() > 0) {

                                if (method.equalsIgnoreCase("TextLine") || method.equalsIgnoreCase("TextBlock") || method.equalsIgnoreCase("TimeStamp") || method.equalsIgnoreCase("GPS")) {
                                    strAnswerValue = strAnswerValue.trim();
                                } else if (method.equalsIgnoreCase("SingleSelect") || method.equalsIgnoreCase("Boolean") || method.equalsIgnoreCase("Numeric") || method.equalsIgnoreCase("Currency") || method.equalsIgnoreCase("MultiSelect")) {
                                    try {
                                        strAnswerValue = Integer.toString(pAnswerArray.getInt(0));
                                    } catch (Exception e) {
                                        Logger.exceptionLog("validateReportsAnswers: ", e);
                                        strAnswerValue = pAnswerArray.getString(0);
                                    }
                                }

                                if (strAnswerValue == null || strAnswerValue.length() <= 0) {
                                    pDataItem.bIsValidationFailed = true;
                                    requiredQuestions.add(pDataItem);
                                }
                            }

                        } else if (method.equalsIgnoreCase("Signature") && pDataItem.bIsRequired) {

                            JSONArray pImageArray = pAnswersDictionary.getJSONArray("images");

                            if (pImageArray.length() == 0) {
                                pDataItem.bIsValidationFailed = true;
                                requiredQuestions.add(pDataItem);
                            }

                        } else if (!pDataItem.bIsRequired) {
                            pDataItem.bIsValidationFailed = false;
                        } else if (!method.equalsIgnoreCase("GPS")) {
                            requiredQuestions.add(pDataItem);
                            pDataItem.bIsValidationFailed = true;
                        }
                    }

                } catch (Exception e) {
                    Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
                }

            }

            pDataItem = pDataItem.pNext;
        }
    }

    void moveImagesToQueueReportDirectory(JSONArray pImagesArray) {
        if (pImagesArray != null) {

            String srcImageDirectoryPath = CommonMethods.getReportImageDirPath(myContext);
            String destImageSubDirectory = CommonMethods.getReportQueueDirPath(myContext) + (File.separator) + pReportName;
            CommonMethods.CreateDirAtPath(destImageSubDirectory);

            // A failing image is logged and skipped. The remaining images are still copied.
            for (int i = 0; i < pImagesArray.length(); ++i) {
                try {
                    String strImageName = pImagesArray.getString(i);
                    String strDestFilePath = destImageSubDirectory + File.separator + strImageName;
                    String strSrcFilePath = srcImageDirectoryPath + File.separator + strImageName;
                    CommonMethods.copyFile(strSrcFilePath, strDestFilePath);
                } catch (Exception e) {
                    Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
                }
            }

        }
    }


    /**
     * The report file is named after the selected header's report name and is always written to
     * the data folder.
     */
    void writeReportsDictionary(boolean bIsSubmit) {

        String strReportsDataDir = CommonMethods.getReportDataDirPath(myContext);

        String strHeaderReportName = SelectedReportHeaderData.pReportName;

        String strFilePath = strReportsDataDir + (File.separator) + strHeaderReportName;


        pReportsDictionary.length();

        Log.e("ROS", pReportsDictionary.toString());

        CommonMethods.wirteJasonInFile(strFilePath, pReportsDictionary);

        if (bIsSubmit) {

            String strQueuedReportsDir = CommonMethods.getReportQueueDirPath(myContext);
            CommonMethods.CreateDirAtPath(strQueuedReportsDir);
            String strQueuedReportsFilePath = strQueuedReportsDir + File.separator + strHeaderReportName;
            // On submit, any queued copy is deleted and then replaced by a copy of the file just
            // written.
            CommonMethods.deleteFile(strQueuedReportsFilePath);

            try {
                CommonMethods.copyFile(strFilePath, strQueuedReportsFilePath);
            } catch (Exception e) {
                Logger.exceptionLog("writeReportsDictionary: ", e);
            }

        }

    }


    void LoadIconImage(final String strImagePath, final ImageView pIconImageView) {

        File pFile = new File(strImagePath);
        // A missing or undecodable file leaves the view unchanged.
        if (pFile.exists()) {

            Bitmap pBitmap = CommonMethods.decodeFile(pFile.getAbsolutePath());
            if (pBitmap == null)
                return;

            SetIconImageView(pBitmap, strImagePath, pIconImageView);

        }

    }

    public void SetIconImageView(Bitmap _icon_image_bitmap, String _icon_image_url, ImageView _icon_image_view) {


        // The view must sit in a LinearLayout, or this cast throws. The icon is set to a 30 dp
        // square.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) _icon_image_view.getLayoutParams();
        layoutParams.height = (int) CommonMethods.pxFromDp(myContext, 30);
        layoutParams.width = (int) (CommonMethods.pxFromDp(myContext, 30));
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins(0, 0, 0, 0);


        if (_icon_image_bitmap != null)
            _icon_image_view.setImageBitmap(_icon_image_bitmap);

    }


    /**
     * Does nothing once the report has been queued. Only "TimeStamp" questions set the change flag
     * here. For other types, the save below writes only if the flag was already set.
     */
    void textLineFieldAnswerValueHasChanged(QuestionsData pDataItem, String _newValue, boolean bShouldSave) {

        if (!bIsReportQueuedBefore) {

            if (pDataItem != null) {

                if (pDataItem.pType.equalsIgnoreCase("TimeStamp"))
                    bIsAnyChangeInReportAnswers = true;

                pDataItem.bIsValidationFailed = false;
                JSONObject pAnswersDictionary = pDataItem.pAnswersDictionary;

                if (pAnswersDictionary != null) {

                    try {

                        JSONArray pAnswerArray = pAnswersDictionary.getJSONArray("answers");

                        if (pAnswerArray != null && pAnswerArray.length() > 0) {

                            ArrayList<String> pAnswersMultiChoise = new ArrayList<>();

                            int pAnsweLength = pAnswerArray.length();
                            for (int index = 0; index < pAnsweLength; index++) {
                                String answerstr = pAnswerArray.get(index).toString();
                                pAnswersMultiChoise.add(answerstr);

                            }
                            // Replaces only the first answer and keeps the rest as strings. For
                            // example, ["a","b"] with "c" gives ["c","b"], and with "" gives
                            // ["b"].
                            pAnswersMultiChoise.remove(0);
                            if (_newValue.length() > 0)
                                pAnswersMultiChoise.add(0, _newValue);
                            pAnswerArray = new JSONArray(pAnswersMultiChoise);
                            pAnswersDictionary.put("answers", pAnswerArray);

                        } else {
                            // With no existing answers the new value is stored even when it is
                            // empty, which gives [""].
                            ArrayList<String> pAnswersMultiChoise = new ArrayList<>();
                            pAnswersMultiChoise.add(_newValue);
                            pAnswerArray = new JSONArray(pAnswersMultiChoise);
                            pAnswersDictionary.put("answers", pAnswerArray);
                        }
                    } catch (Exception e) {
                        Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
                    }

                }

                pDataItem.pAnswersDictionary = pAnswersDictionary;
            }

            if (bShouldSave) {
                saveReportsDictionaryIfAnyChange(false);
            }

        }

    }

    /**
     * Comment edits after queueing are not stored. They only update the queued-report message.
     */
    void commentsFieldValueHasChanged(QuestionsData pDataItem, String comment, boolean bShouldSave) {

        if (bIsReportQueuedBefore) {
            /*------Updating Report Queued Before Message----*/
            updateQueuedReportMessage();

        } else {

            bIsAnyChangeInReportAnswers = true;

            if (pDataItem != null) {

                pDataItem.bIsValidationFailed = false;
                JSONObject pAnswersDictionary = pDataItem.pAnswersDictionary;

                try {
                    pAnswersDictionary.put("comment", comment);
                } catch (Exception e) {
                    Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
                }

                pDataItem.pAnswersDictionary = pAnswersDictionary;
            }

            if (bShouldSave) {
                saveReportsDictionaryIfAnyChange(false);
            }

        }

    }


}
