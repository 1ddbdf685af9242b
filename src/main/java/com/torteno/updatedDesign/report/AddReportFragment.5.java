package com.torteno.updatedDesign.report;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.res.ResourcesCompat;
import com.torteno.QuestionsData;
import com.torteno.R;
import com.torteno.ReportActionsData;
import com.torteno.ReportHeaderData;
import com.torteno.SignatureActivity;
import com.torteno.updatedDesign.BaseActivity;
import com.torteno.updatedDesign.BaseFragment;
import com.torteno.updatedDesign.Utils.Logger;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the editable rows of a report (action cells, signature, single-select questions) and
 * writes each change back into the question's answers JSON, saving after every edit.
 */
public class AddReportFragment extends BaseFragment {
    private ReportHeaderData SelectedReportHeaderData;
    private LinearLayout action_list_layout, tempImageLayout;
    private LayoutInflater linf;
    private ArrayList<QuestionsData> pReportSourceArray;
    private Context context;
    /**
     * While bIsReportQueuedBefore is set, the edit handlers below only show
     * updateQueuedReportMessage and leave the answers untouched. bIsAnyChangeInReportAnswers is
     * set by those handlers before they call saveReportsDictionaryIfAnyChange.
     */
    private boolean bIsReportQueuedBefore, bIsAnyChangeInReportAnswers;


    /**
     * Inflates one action cell from pDataItem and appends it to action_list_layout. Every edit in
     * the cell writes straight into pDataItem, clears its validation mark and saves.
     */
    void AddNewActionCell(ReportActionsData pDataItem, int nIndex) {

        View cell_view = linf.inflate(R.layout.report_action_layout_v2,
                action_list_layout, false);

        TextView btnNewAction = (TextView) cell_view.findViewById(R.id.type_text);
        TextView TextNewAction = (TextView) cell_view.findViewById(R.id.text_new_action);
        TextView TextNewActionDetail = (TextView) cell_view.findViewById(R.id.text_new_action_detail);
        ImageView btnNewActionDetailAdd = (ImageView) cell_view.findViewById(R.id.image_capture_button);
        ImageButton btn_remove_new_action = (ImageButton) cell_view.findViewById(R.id.btn_remove_new_action);
        ImageButton btn_remove_new_action_detal = (ImageButton) cell_view.findViewById(R.id.btn_remove_new_action_detal);


        btnNewAction.setText(pDataItem.pActionType);
        TextNewAction.setText((pDataItem.pActionSummary));
        TextNewActionDetail.setText((pDataItem.pActionDetail));
        cell_view.setOnClickListener((v) -> {
            ((BaseActivity) context).hideKeyboard();

        });

        ImageView redDotImage = cell_view.findViewById(R.id.red_dot_imageView);
        if (pDataItem.bIsValidationFailed)
            redDotImage.setVisibility(View.VISIBLE);
        else
            redDotImage.setVisibility(View.GONE);

        // The clear buttons show only when the stored text is non-empty.
        if (TextNewAction.getText().toString().length() > 0)
            btn_remove_new_action.setVisibility(View.VISIBLE);
        else
            btn_remove_new_action.setVisibility(View.GONE);

        if (TextNewActionDetail.getText().toString().length() > 0)
            btn_remove_new_action_detal.setVisibility(View.VISIBLE);
        else
            btn_remove_new_action_detal.setVisibility(View.GONE);

        // Fixed list of action types. The tapped row's position indexes this list, so its order is
        // also the order shown in the dialog.
        ArrayList optionsArray = new ArrayList<>();
        optionsArray.add("Corrective Action");
        optionsArray.add("Preventative Action");
        optionsArray.add("Remedial Action");
        optionsArray.add("Other");

        ArrayAdapter<String> adapter_options = new ArrayAdapter<String>(
                context, android.R.layout.simple_spinner_dropdown_item, optionsArray);

        btn_remove_new_action.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextNewAction.setText("");
                // Clearing also drops the validation mark and saves at once.
                pDataItem.bIsValidationFailed = false;
                pDataItem.pActionSummary = TextNewAction.getText().toString();
                bIsAnyChangeInReportAnswers = true;
                saveReportsDictionaryIfAnyChange(false);
                btn_remove_new_action.setVisibility(View.GONE);
            }
        });
        btn_remove_new_action_detal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextNewActionDetail.setText("");
                pDataItem.bIsValidationFailed = false;
                pDataItem.pActionDetail = TextNewActionDetail.getText().toString();

                saveReportsDictionaryIfAnyChange(false);
                btn_remove_new_action_detal.setVisibility(View.GONE);

            }
        });

        View.OnClickListener captureClickListener = new View.OnClickListener() {

            public void onClick(View v) {

                AlertDialog.Builder alert = new AlertDialog.Builder(myContext);
                alert.setTitle("");
                alert.setAdapter(adapter_options,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                if (item > -1) {
                                    // item is the tapped row's position in optionsArray, so it
                                    // names the action type stored below.
                                    btnNewAction.setText(optionsArray.get(item).toString());
                                    pDataItem.bIsValidationFailed = false;
                                    bIsAnyChangeInReportAnswers = true;
                                    pDataItem.pActionType = btnNewAction.getText().toString();
                                    saveReportsDictionaryIfAnyChange(false);
                                }
                            }
                        });
                AlertDialog alertDialogObject = alert.create();
                alertDialogObject.show();

            }
        };
        btnNewActionDetailAdd.setOnClickListener(captureClickListener);


        // These watchers are attached after the initial setText calls above, so filling the cell
        // from stored data neither saves nor marks a change. Any later setText, including the
        // clear buttons' setText(""), does fire them.
        TextNewAction.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                pDataItem.bIsValidationFailed = false;
                pDataItem.pActionSummary = TextNewAction.getText().toString();
                bIsAnyChangeInReportAnswers = true;
                saveReportsDictionaryIfAnyChange(false);
                if (TextNewAction.getText().toString().length() > 0)
                    btn_remove_new_action.setVisibility(View.VISIBLE);
                else
                    btn_remove_new_action.setVisibility(View.VISIBLE);


            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        TextNewActionDetail.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                pDataItem.bIsValidationFailed = false;
                pDataItem.pActionDetail = TextNewActionDetail.getText().toString();
                saveReportsDictionaryIfAnyChange(false);
                if (TextNewAction.getText().toString().length() > 0)
                    btn_remove_new_action_detal.setVisibility(View.VISIBLE);
                else
                    btn_remove_new_action_detal.setVisibility(View.VISIBLE);

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        btnNewActionDetailAdd.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                AlertDialog.Builder alert = new AlertDialog.Builder(myContext);
                alert.setTitle("");
                alert.setAdapter(adapter_options,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                if (item > -1) {
                                    btnNewAction.setText(optionsArray.get(item).toString());
                                    pDataItem.bIsValidationFailed = false;
                                    bIsAnyChangeInReportAnswers = true;
                                    pDataItem.pActionType = btnNewAction.getText().toString();
                                    saveReportsDictionaryIfAnyChange(false);
                                }
                            }
                        });
                AlertDialog alertDialogObject = alert.create();
                alertDialogObject.show();

            }
        });

        cell_view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // nIndex is the position captured when this cell was built.
                deleteActionMessage(false, nIndex);
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });


        // Inflated with attachToRoot false above, so the cell is fully set up before it is added
        // here.
        action_list_layout.addView(cell_view);

        action_list_layout.setVisibility(View.VISIBLE);

    }


    /**
     * Opens the signature screen for the question at nQuestionIndex. The result then either stores
     * the returned image name or resets the question's images. A queued report only gets the
     * queued message.
     */
    void proceedToSignatureView(QuestionsData pQuestionsDataCurrent, String imageName, int nQuestionIndex) {
        if (bIsReportQueuedBefore) {
            updateQueuedReportMessage();
        } else {
            // The passed imageName is replaced here. The signature screen always gets the first
            // name in the answer's "images" array, or an empty string when there is none or the
            // lookup throws.
            imageName = "";

            try {
                if (pQuestionsDataCurrent != null) {
                    pQuestionsDataCurrent.bIsValidationFailed = false;
                    JSONObject pImageAnswerDictionary = null;
                    JSONArray pImagesArray = null;
                    pImageAnswerDictionary = pQuestionsDataCurrent.pAnswersDictionary;

                    if (pImageAnswerDictionary != null) {
                        pImagesArray = pImageAnswerDictionary.getJSONArray("images");
                        if (pImagesArray != null && pImagesArray.length() > 0)
                            imageName = pImagesArray.getString(0);
                    }
                }

            } catch (Exception e) {
                Logger.exceptionLog("proceedToSignatureView: ", e);
            }

            // Still reached after a caught exception above, in which case the screen opens with an
            // empty image name.
            final Intent intent = new Intent(myContext, SignatureActivity.class);
            intent.putExtra("imageName", imageName);
            intent.putExtra("reportName", SelectedReportHeaderData.pReportName);
            intent.putExtra("nQuestionIndex", nQuestionIndex);
            ((BaseActivity) getLifecycleActivity()).startActivityForResult(intent, 14, (requestCode, resultCode, data) -> {
                // -1 is Activity.RESULT_OK; any other result, such as a cancelled signature
                // screen, changes nothing.
                if (resultCode == -1) {
                    String imageName1 = data.getStringExtra("imageName");
                    int nQuestionIndex1 = data.getIntExtra("nQuestionIndex", -1);
                    // A result without this flag counts as a deletion, because the default is
                    // true.
                    boolean isImageDeleted = data.getBooleanExtra("isImageDeleted", true);
                    if (isImageDeleted) {
                        signatureDeletedInTableViewCell(nQuestionIndex1);
                    } else {
                        signatureUpdatedInTableViewCell(imageName1, nQuestionIndex1);
                    }
                    if (!isImageDeleted) {
                        loadSignatureImage();
                    }
                }
            });
        }
    }


    /**
     * Stores imageName as the signature of the question at nQuestionIndex and saves. Indexes past
     * the end are ignored.
     */
    void signatureUpdatedInTableViewCell(String imageName, int nQuestionIndex) {
        if (bIsReportQueuedBefore) {
            updateQueuedReportMessage();
        } else {
            try {
                // Set before the index check, so an out-of-range index still marks a change.
                bIsAnyChangeInReportAnswers = true;

                if (pReportSourceArray.size() > nQuestionIndex) {
                    QuestionsData pQuestionsDataCurrent = pReportSourceArray.get(nQuestionIndex);
                    if (pQuestionsDataCurrent != null) {
                        pQuestionsDataCurrent.bIsValidationFailed = false;
                        JSONObject pAnswersDictionary = pQuestionsDataCurrent.pAnswersDictionary;
                        if (pAnswersDictionary != null) {
                            // getJSONArray throws when "images" is absent; the catch then also
                            // skips the save below.
                            JSONArray imagesArray = pAnswersDictionary.getJSONArray("images");
                            // Only an empty array takes the new name, so at most one signature
                            // name is stored here and an existing one is left as it is.
                            if (imagesArray != null && imagesArray.length() == 0) {
                                imagesArray.put(imageName);
                            }
                        }
                    }
                }
                saveReportsDictionaryIfAnyChange(false);
            } catch (Exception e) {
                Logger.exceptionLog("signatureUpdatedInTableViewCell: ", e);
            }
        }

    }

    /**
     * Returns false when the report is queued or the reset throws, and true otherwise, including
     * when the index is out of range and nothing was reset.
     */
    boolean signatureDeletedInTableViewCell(int nQuestionIndex) {
        if (bIsReportQueuedBefore) {
            updateQueuedReportMessage();
            return false;
        } else {
            // Cleared before the index check, whatever happens below.
            tempImageLayout.setBackgroundColor(Color.TRANSPARENT);
            bIsAnyChangeInReportAnswers = true;

            if (pReportSourceArray.size() > nQuestionIndex) {
                QuestionsData pQuestionsDataCurrent = pReportSourceArray.get(nQuestionIndex);
                if (pQuestionsDataCurrent != null) {
                    pQuestionsDataCurrent.bIsValidationFailed = false;
                    JSONObject pAnswersDictionary = pQuestionsDataCurrent.pAnswersDictionary;
                    if (pAnswersDictionary != null) {
                        try {
                            pAnswersDictionary.put("images", new JSONArray());
                        } catch (Exception e) {
                            Logger.exceptionLog("signatureDeletedInTableViewCell: ", e);
                            // Returning here also skips the save.
                            return false;

                        }
                    }
                }
            }
            saveReportsDictionaryIfAnyChange(false);
            return true;
        }
    }

    /**
     * Adds a read-only text field and an icon that open a picker of the question's options. The
     * chosen option's id is stored as the single answer.
     */
    void CreateSingleSelectDropdownLayout(LinearLayout dynamicLayoutParent, QuestionsData pQuestionsDataCurrent) {
        try {
            final ImageView pCalenderImage;
            final TextView pTextBlock;
            String selectedValue = "";
            int i;
            final JSONObject pAnswersDictionary = pQuestionsDataCurrent.pAnswersDictionary;
            final JSONArray pOptionsArray = pQuestionsDataCurrent.pQuestionsOptionsArray;
            // Throws when "answers" is absent; the catch below then shows no dropdown.
            final JSONArray pAnswersArray = pAnswersDictionary.getJSONArray("answers");
            if (pAnswersArray != null && pAnswersArray.length() > 0) {
                selectedValue = pAnswersArray.getString(0);
            }

            pTextBlock = new TextView(myContext);
            pCalenderImage = new ImageView(myContext);
            // Changes the caller's layout to horizontal so the text and icon sit side by side.
            dynamicLayoutParent.setOrientation(LinearLayout.HORIZONTAL);

            // Width and height are in pixels. Weights of 0.2 against 8.2 give the text nearly all
            // of the row.
            LinearLayout.LayoutParams pCalenderImageParam = new LinearLayout.LayoutParams(65, 50, 0.2f);
            pCalenderImageParam.gravity = Gravity.CENTER_VERTICAL;
            pCalenderImageParam.setMargins(2, 0, 0, 0);
            pCalenderImage.setLayoutParams(pCalenderImageParam);
            pCalenderImage.setBackgroundResource(R.drawable.ic_menu_24px);
            LinearLayout.LayoutParams pTextBlockParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 8.2f);
            pTextBlockParam.gravity = Gravity.CENTER_VERTICAL;
            pTextBlock.setLayoutParams(pTextBlockParam);
            pTextBlock.setBackgroundResource(R.drawable.textview_border);
            pTextBlock.setTextSize(20);
            pTextBlock.setTextColor(Color.BLACK);
            pTextBlock.setGravity(Gravity.CENTER_VERTICAL);

            final ArrayList optionsArray = new ArrayList<>();
            for (i = 0; i < pOptionsArray.length(); i++) {
                JSONObject pOptionDescriptionDictionary = pOptionsArray.getJSONObject(i);
                String pOBtionValue = pOptionDescriptionDictionary.getString("app");
                String pOBtionId = pOptionDescriptionDictionary.getString("id");
                optionsArray.add(pOBtionValue);
                // The stored answer is an option id, while the label shown is "app". With no match
                // the field stays blank.
                if (selectedValue.length() > 0) {
                    if (selectedValue.equalsIgnoreCase(pOBtionId)) {
                        pTextBlock.setText(pOBtionValue);
                    }
                }


            }

            final ArrayAdapter<String> adapter_options = new ArrayAdapter<String>(
                    context, android.R.layout.simple_spinner_dropdown_item, optionsArray);

            pTextBlock.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Tapping the text opens the same picker as the icon.
                    pCalenderImage.performClick();
                }
            });

            pCalenderImage.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(myContext);
                    alert.setTitle("");
                    alert.setAdapter(adapter_options,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int item) {
                                    /*call the function which will store the current data*/

                                    try {
                                        // item is the row's position in optionsArray, which was
                                        // built in pOptionsArray order, so the same index picks
                                        // the option object.
                                        JSONObject pSelectedDescriptionDictionary = (JSONObject) pOptionsArray.get(item);
                                        singleSelectedOptionsHasChanged(pQuestionsDataCurrent, pSelectedDescriptionDictionary);
                                        pTextBlock.setText(optionsArray.get(item).toString());
                                    } catch (Exception e) {
                                        Logger.exceptionLog("onClick: ", e);
                                    }
                                }
                            });
                    AlertDialog alertDialogObject = alert.create();
                    alertDialogObject.show();

                }
            });
            // Views are added only after every option parsed, so an exception above leaves the
            // parent without this row.
            dynamicLayoutParent.addView(pTextBlock);
            dynamicLayoutParent.addView(pCalenderImage);

        } catch (Exception e) {
            Logger.exceptionLog("CreateSingleSelectDropdownLayout: ", e);

        }
    }

    /**
     * Shows the question's options either as a Yes / No / N/A button bar or as a radio group,
     * preselecting the stored answer id.
     */
    void CreateSingleSelectRadioLayout(LinearLayout dynamicLayoutParent, QuestionsData pQuestionsDataCurrent) {
        try {
            String selectedValue = "";
            int i;
            final JSONArray pOptionsArray = pQuestionsDataCurrent.pQuestionsOptionsArray;
            final JSONObject pAnswersDictionary = pQuestionsDataCurrent.pAnswersDictionary;
            // Throws when "answers" is absent; the catch below then leaves the parent without this
            // question.
            final JSONArray pAnswersArray = pAnswersDictionary.getJSONArray("answers");
            if (pAnswersArray != null && pAnswersArray.length() > 0) {
                selectedValue = pAnswersArray.getString(0);
            }
            RadioButton multipleChoiceRadioButton[];
            View cell_view = null;
            cell_view = linf.inflate(R.layout.row_multiplechoice_v2, dynamicLayoutParent, false);
            final RadioGroup radioGroup = new RadioGroup(myContext);
            // Sized for every option but only filled in radio mode.
            multipleChoiceRadioButton = new RadioButton[pOptionsArray.length()];

            LinearLayout yesNoLayoutParent =  new LinearLayout(context);
            LinearLayout.LayoutParams yesno = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            yesNoLayoutParent.setLayoutParams(yesno);
            yesNoLayoutParent.setOrientation(LinearLayout.HORIZONTAL);
            // Each option cell has weight 1.0 against a sum equal to the option count, so options
            // share the spare width equally; with three options each gets a third.
            yesNoLayoutParent.setWeightSum(pOptionsArray.length());
            yesNoLayoutParent.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.single_select_button_parent, context.getTheme()));

            boolean isSingleSelect = false;
            int nYesNOCount = 0;

            for (i = 0; i < pOptionsArray.length(); i++) {
                JSONObject pOptionDescriptionDictionary = pOptionsArray.getJSONObject(i);
                String pOBtionValue = pOptionDescriptionDictionary.getString("app");

                if (pOBtionValue.equalsIgnoreCase("Yes") || pOBtionValue.equalsIgnoreCase("No") || pOBtionValue.equalsIgnoreCase("N/A"))
                    nYesNOCount++;

            }

            // Use the button bar only when every option is Yes / No / N/A
            if (nYesNOCount > 1 && nYesNOCount == pOptionsArray.length())
                isSingleSelect = true;

            for (i = 0; i < pOptionsArray.length(); i++) {

                LinearLayout singleSelect = new LinearLayout(context);
                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                singleSelect.setLayoutParams(ll);
                singleSelect.setOrientation(LinearLayout.HORIZONTAL);
                singleSelect.setGravity(Gravity.CENTER);

                JSONObject pOptionDescriptionDictionary = pOptionsArray.getJSONObject(i);
                String pOptionValue = pOptionDescriptionDictionary.getString("app");
                String csQuestionID = pOptionDescriptionDictionary.getString("id");

                // Option ids must parse as int because they become view ids. A non-numeric id
                // throws, and since cell_view is only added at the end, the question then shows no
                // options at all.
                singleSelect.setId(Integer.parseInt(csQuestionID));

                if (isSingleSelect) {
                    TextView multipleChoiceRadioButton1=(TextView) linf.inflate(R.layout.single_select_button, dynamicLayoutParent, false);
                    multipleChoiceRadioButton1.setText(pOptionValue);
                    multipleChoiceRadioButton1.setId(Integer.parseInt(csQuestionID));

                    ImageView singleSelectIcon =  (ImageView)linf.inflate(R.layout.single_select_icon, dynamicLayoutParent, false);

                    switch (pOptionValue) {
                        case "Yes":
                            singleSelectIcon.setImageResource(R.drawable.yes);
                            break;

                        case "No":
                            singleSelectIcon.setImageResource(R.drawable.no);
                            break;

                        case "N/A":
                            singleSelectIcon.setImageResource(R.drawable.na);
                            break;

                    }

                    RelativeLayout seprator =  (RelativeLayout) linf.inflate(R.layout.single_select_seprator, dynamicLayoutParent, false);

                    // Stored answers hold option ids, not labels, and the match ignores case.
                    if (selectedValue.length() > 0) {
                        if (selectedValue.equalsIgnoreCase(csQuestionID)) {
                            singleSelect.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.single_select_button_selected, context.getTheme()));
                        }
                    }

                    LinearLayout finalSingleSelect = singleSelect;
                    singleSelect.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            finalSingleSelect.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.single_select_button_selected, context.getTheme()));
                            for (int i = 0; i < yesNoLayoutParent.getChildCount(); i++) {
                                  // Separators are RelativeLayouts and are skipped. Every other
                                  // child is an option cell whose id is its option id.
                                  if (!(yesNoLayoutParent.getChildAt(i) instanceof RelativeLayout)){
                                      LinearLayout view1 = (LinearLayout) yesNoLayoutParent.getChildAt(i);
                                      // The clicked cell keeps its highlight; every other option
                                      // cell is cleared.
                                      if (view1.getId() != view.getId()){
                                          view1.setBackground(null);
                                      }
                                  }

                            }

                            try {
                                JSONObject pSelectedDescriptionDictionary = pOptionDescriptionDictionary;
                                singleSelectedOptionsHasChanged(pQuestionsDataCurrent, pSelectedDescriptionDictionary);
                            } catch (Exception e) {
                                Logger.exceptionLog("onCheckedChanged: ", e);
                            }
                        }
                    });

                    singleSelect.addView(multipleChoiceRadioButton1);
                    singleSelect.addView(singleSelectIcon);
                    yesNoLayoutParent.addView(singleSelect);
                    // A separator goes between options, never after the last: three options give
                    // two separators.
                    if (i != pOptionsArray.length()-1)
                        yesNoLayoutParent.addView(seprator);



                } else {
                    multipleChoiceRadioButton[i] = new RadioButton(myContext);
                    multipleChoiceRadioButton[i].setText(pOptionValue);
                    multipleChoiceRadioButton[i].setTextColor(Color.BLACK);
                    multipleChoiceRadioButton[i].setId(Integer.parseInt(csQuestionID));

                    if (selectedValue.length() > 0) {
                        if (selectedValue.equalsIgnoreCase(csQuestionID)) {
                            multipleChoiceRadioButton[i].setChecked(true);
                        }
                    }

                    radioGroup.addView(multipleChoiceRadioButton[i]);

                    // Set again on every pass. Each listener is the same, so the last one stands
                    // and covers all buttons.
                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(RadioGroup p, int i1) {
                            for (int j = 0; j < p.getChildCount(); j++) {
                                RadioButton view = (RadioButton) p.getChildAt(j);
                                if (view.getId() == i1) {
                                    try {
                                        // Child position j matches the index in pOptionsArray
                                        // because buttons are added in option order.
                                        JSONObject pSelectedDescriptionDictionary = (JSONObject) pOptionsArray.get(j);
                                        singleSelectedOptionsHasChanged(pQuestionsDataCurrent, pSelectedDescriptionDictionary);
                                    } catch (Exception e) {
                                        Logger.exceptionLog("onCheckedChanged: ", e);

                                    }
                                    return;
                                }
                            }

                        }
                    });
                }

            }


            LinearLayout dynamicLayoutParenting = cell_view.findViewById(R.id.lay_mul);
            dynamicLayoutParenting.addView(yesNoLayoutParent);
            // Both containers are always added; only one holds children, depending on
            // isSingleSelect.
            dynamicLayoutParenting.addView(radioGroup);

            dynamicLayoutParent.addView(cell_view);

        } catch (Exception e) {
            Logger.exceptionLog("CreateSingleSelectRadioLayout: ", e);

        }
    }

    /**
     * Replaces the question's answers with the id of the chosen option and saves. A queued report
     * only gets the queued message.
     */
    void singleSelectedOptionsHasChanged(QuestionsData pQuestionsDataCurrent, JSONObject pSelectedDescriptionDictionary) {
        if (bIsReportQueuedBefore) {
            updateQueuedReportMessage();
        } else {
            bIsAnyChangeInReportAnswers = true;
            try {
                if (pQuestionsDataCurrent != null) {
                    JSONObject pAnswersDictionary = pQuestionsDataCurrent.pAnswersDictionary;
                    if (pAnswersDictionary != null) {
                        pQuestionsDataCurrent.bIsValidationFailed = false;
                        // Throws if the question has no answers array yet
                        pAnswersDictionary.getJSONArray("answers");
                        // The answer becomes a one-element array holding only the chosen option
                        // id, replacing any earlier selection.
                        JSONArray pSelectedAnswersArray = new JSONArray();
                        pSelectedAnswersArray.put(pSelectedDescriptionDictionary.getString("id"));
                        pAnswersDictionary.put("answers", pSelectedAnswersArray);
                    }
                }
            } catch (Exception e) {
                Logger.exceptionLog("singleSelectedOptionsHasChanged: ", e);
            }
            // Runs even when the lookup above throws, because it sits outside the try.
            saveReportsDictionaryIfAnyChange(false);
        }
    }
}
