package com.torteno.updatedDesign.report;
import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.torteno.CommonMethods;
import com.torteno.QuestionsData;
import com.torteno.R;
import com.torteno.updatedDesign.BaseActivity;
import com.torteno.updatedDesign.BaseFragment;
import com.torteno.updatedDesign.Utils.Logger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddReportFragment extends BaseFragment {
    private LayoutInflater linf;
    private Context context;
    private QuestionsData pRootQuestion;
    private String pReportName;

    private QuestionsData pSelectedQuestion;
    private LinearLayout tempImageLayout;
    private EditText pSelectedTextBlock;
    private ArrayList<QuestionsData> pReportSourceArray;
    private boolean bIsAnyChangeInReportAnswers = false;
    private final List<View> viewstoexpand = new ArrayList<>();

    private String csOverViewDoc;
    private LinearLayout report_detail_layout1;
    private LinearLayout report_detail_layout2;
    
    private void addViewIntoReportDetailLayout(View view){
        // The first 10 rows go into the first layout and every later row into the second. For
        // example, the 12th row lands in layout2 as its 2nd child. Clearing both layouts resets
        // the split.
        if (report_detail_layout1.getChildCount() < 10) {
            report_detail_layout1.addView(view);
        } else {
            report_detail_layout2.addView(view);
        }
    }

    private void removeAllViewsFromReportDetailLayout(){
        report_detail_layout1.removeAllViews();
        report_detail_layout2.removeAllViews();
    }

    private void reportDataLayoutVisibility(int nVisibility){
        report_detail_layout1.setVisibility(nVisibility);
        report_detail_layout2.setVisibility(nVisibility);
    }
    
    void AddNewReportSectionButtonRow(final QuestionsData pDataItem) {
        final View row = linf.inflate(R.layout.report_new_section_row_v2, null);
        TextView txtSectionHeading = row.findViewById(R.id.text_section_heading);
        txtSectionHeading.setText(pDataItem.pLabel);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bIsAnyChangeInReportAnswers = true;
                QuestionsData pPrevious = pDataItem.pPrevious;

                // The clone is placed after the previous node, and the add-section flag moves from
                // that node to the clone, so only the newest copy shows this button. The steps
                // must run in this order: clear the flat array, rebuild it from the root, save,
                // then repopulate. populateReportDetail reads the rebuilt array.
                QuestionsData pNextNode = QuestionsData.cloneNextToTheNode(pPrevious);
                pNextNode.bIsAddedNewSectionForIt = true;
                pPrevious.bIsAddedNewSectionForIt = false;

                pReportSourceArray.clear();
                buildNewSourceTableArray(pRootQuestion);
                saveReportsDictionaryIfAnyChange(false);
                populateReportDetail();
            }
        });
        addViewIntoReportDetailLayout(row);
        reportDataLayoutVisibility(View.VISIBLE);
    
        viewstoexpand.add(row);
        // Only the first row ever added to viewstoexpand starts visible. Every later section row
        // is hidden until it is expanded.
        if (viewstoexpand.size() > 1) row.setVisibility(View.GONE);
    }

    void AddNewReportCell(final QuestionsData pDataItem, int nReportQuestionIndex) {
        final View row = linf.inflate(R.layout.report_row_v2, null);
        JSONObject pAnswersDictionary = pDataItem.pAnswersDictionary;
        
        final TextView txt_question_index = row.findViewById(R.id.txt_question_index);
        TextView question_text = row.findViewById(R.id.question_text);
        final ImageView tag_imageView = row.findViewById(R.id.tag_imageView);
        ImageView red_dot_imageView = row.findViewById(R.id.red_dot_imageView);
        Button overview_doc_button = row.findViewById(R.id.overview_doc_button);
        final Button expand_overview_button = row.findViewById(R.id.expand_overview_button);
        final Button speech_button = row.findViewById(R.id.speech_button);
        final Button camera_button = row.findViewById(R.id.camera_button);
        final ImageButton btn_remove_comment = row.findViewById(R.id.btn_remove_comment);
        final TextView overview_text = row.findViewById(R.id.overview_text);
        final TextView text_prev_comments_heading = row.findViewById(R.id.text_prev_comments_heading);
        LinearLayout cpLayout = row.findViewById(R.id.custome_layout);
        final LinearLayout questionIndexLayout = row.findViewById(R.id.comments_layout);
        final LinearLayout imagesLayout = row.findViewById(R.id.images_layout);
        final EditText pCommentsTextView = row.findViewById(R.id.text_new_comments_text);
        final LinearLayout barcode_row = row.findViewById(R.id.barcode_row);
        
        final ImageButton btn_remove_barcode = row.findViewById(R.id.btn_remove_barcode);
        final Button btn_add_barcode = row.findViewById(R.id.btn_add_barcode);
        final EditText text_barcode = row.findViewById(R.id.text_barcode);
        
        final LinearLayout signature_row = row.findViewById(R.id.signature_row);
        final LinearLayout signature_area = row.findViewById(R.id.signature_area);
        final ImageButton btn_remove_signature = row.findViewById(R.id.btn_remove_signature);
        final Button btn_add_signature = row.findViewById(R.id.btn_add_signature);
        
        pCommentsTextView.setClickable(true);
        // context must be a BaseActivity. Tapping the row background hides the keyboard.
        row.setOnClickListener(view -> ((BaseActivity) context).hideKeyboard());
    
        pCommentsTextView.setFocusableInTouchMode(true);
        text_barcode.setClickable(true);
        text_barcode.setFocusableInTouchMode(true);
        text_barcode.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                ((BaseActivity) context).hideKeyboard();
            }
        });
        pCommentsTextView.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                ((BaseActivity) context).hideKeyboard();
            }
        });

        // Barcode rows hide the camera and speech buttons and show the barcode row instead. Their
        // backgrounds are still swapped.
        if (pDataItem.pType.equalsIgnoreCase("Barcode")) {
            camera_button.setBackgroundResource(R.drawable.barcode_reader);
            speech_button.setBackgroundResource(R.drawable.erase_icon);
            camera_button.setVisibility(View.GONE);
            speech_button.setVisibility(View.GONE);
            barcode_row.setVisibility(View.VISIBLE);
        } else {
            barcode_row.setVisibility(View.GONE);
        }
    
        txt_question_index.setText(GetCompleteSequenceNumber(pDataItem));
        question_text.setText(pDataItem.pLabel);

        // set icon Image
        if (pDataItem.iconImagePath.length() > 0) {
            String strpath = GetFilePath(pDataItem.iconImagePath);
            if (strpath != null) LoadIconImage(strpath, tag_imageView);

            // The 5px left margin is applied only when the red validation dot is hidden.
            if (!pDataItem.bIsValidationFailed) {
                LinearLayout.LayoutParams mParam = (LinearLayout.LayoutParams) question_text.getLayoutParams();
                mParam.setMargins(5, 0, 0, 0);
            }
        }

        red_dot_imageView.setVisibility(pDataItem.bIsValidationFailed ? View.VISIBLE : View.GONE);

        // Set Current object overview doc button and overview button
        if (pDataItem.pOverviewDoc.length() > 0) {
        } else {
            // The document button is hidden when the row has no overview document path.
            overview_doc_button.setVisibility(View.GONE);
        }

        if (pDataItem.bIsOverviewVisible) {
            expand_overview_button.setBackgroundResource(R.drawable.dots_vertical);
        } else {
            expand_overview_button.setBackgroundResource(R.drawable.dots_horizontal);
        }

        if (pDataItem.pOverview.length() > 0) {
            expand_overview_button.setVisibility(View.VISIBLE);
        } else {
            expand_overview_button.setVisibility(View.GONE);
        }

        // The overview text is always set, so expanding it later shows it without reloading.
        if (pDataItem.bIsOverviewVisible) {
            overview_text.setText(pDataItem.pOverview);
        } else {
            overview_text.setText(pDataItem.pOverview);
            overview_text.setVisibility(View.GONE);
        }

        // The saved comment is loaded only while comments are visible. The speech button loads it
        // again when it opens the comments.
        if (pDataItem.bIsCommentsVisible) {
            // populate the comment text
            if (pAnswersDictionary.length() > 0 && pAnswersDictionary.has("comment")) {
                try {
                    String comment = pAnswersDictionary.getString("comment");
                    pCommentsTextView.setText(comment);
                } catch (Exception e) {
                    Logger.exceptionLog("AddNewReportCell: " +e.getMessage());
                }
            }
        } else {
            questionIndexLayout.setVisibility(View.GONE);
            text_prev_comments_heading.setVisibility(View.GONE);
        }

        if (pDataItem.allowComments) {
            speech_button.setVisibility(View.VISIBLE);
        } else {
            speech_button.setVisibility(View.GONE);
        }

        if (pDataItem.allowPhotos) {
            camera_button.setVisibility(View.VISIBLE);
            imagesLayout.setVisibility(View.VISIBLE);
            // tempImageLayout and pSelectedQuestion are shared by every row. While rows are built,
            // each photo row overwrites them before loading its images, and the last one built
            // keeps them. The camera click sets them again so the picked file goes to the row that
            // was tapped.
            tempImageLayout = imagesLayout;
            pSelectedQuestion = pDataItem;
            loadSavedImages(imagesLayout);
        } else {
            camera_button.setVisibility(View.GONE);
            imagesLayout.setVisibility(View.GONE);
        }
        
        // Overview doc button click
        overview_doc_button.setOnClickListener(view -> {
            // The path is stored in a field because the permission callback runs later. It opens
            // whatever csOverViewDoc holds at that time.
            csOverViewDoc = pDataItem.pOverviewDoc;
            Dexter.withContext(context)
                    .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            if (report.areAllPermissionsGranted()) {
                                CommonMethods.openAttachedFile(myContext, csOverViewDoc);
                            } else {
                                showDialogDeniedStoragePermission();
                            }
                        }
                    
                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
                            logd("mLogs", "onPermissionRationaleShouldBeShown ");
                            // Dexter leaves the request pending until the token is continued or
                            // cancelled. Continuing lets the system dialog appear without a custom
                            // rationale.
                            token.continuePermissionRequest();
                        }
                    }).check();
        });

        // Overview   expand_overview_button click
        expand_overview_button.setOnClickListener(v -> {
            if (pDataItem.bIsOverviewVisible) {
                pDataItem.bIsOverviewVisible = false;
                overview_text.setVisibility(View.GONE);
                expand_overview_button.setBackgroundResource(R.drawable.dots_horizontal);
            } else {
                pDataItem.bIsOverviewVisible = true;
                overview_text.setVisibility(View.VISIBLE);
                expand_overview_button.setBackgroundResource(R.drawable.dots_vertical);
            }
        });
        // Camera and speech click handlers are attached only to non-Barcode rows.
        if(!pDataItem.pType.equalsIgnoreCase("Barcode")){
            camera_button.setOnClickListener(view -> {
                try {
                    tempImageLayout = imagesLayout;
                    pSelectedQuestion = pDataItem;
                    // If the answers dictionary has no "images" array, getJSONArray throws. The
                    // exception is logged and showfiletype2 is not reached.
                    pDataItem.pAnswersDictionary.getJSONArray("images").length();
                    showfiletype2();
                } catch (Exception e) {
                    Logger.exceptionLog("AddNewReportCell: " +e.getMessage());
                }
            });
    
            speech_button.setOnClickListener(v -> {
            
                if (pDataItem.bIsCommentsVisible) {
                    collapse(questionIndexLayout);
                    text_prev_comments_heading.setVisibility(View.GONE);
                    pDataItem.bIsCommentsVisible = false;
                    text_prev_comments_heading.clearFocus();
                } else {
                    pDataItem.bIsCommentsVisible = true;
                    expand(questionIndexLayout);
                    text_prev_comments_heading.setVisibility(View.VISIBLE);
                    pCommentsTextView.setFocusable(true);
                    pCommentsTextView.setFocusableInTouchMode(true);
                    pCommentsTextView.setCursorVisible(true);
                    pCommentsTextView.requestFocus();
                    ((BaseActivity) context).hideKeyboard();
                
                    JSONObject answersDict = pDataItem.pAnswersDictionary;
                    if (answersDict.length() > 0 && answersDict.has("comment")) {
                        try {
                            String comment = answersDict.getString("comment");
                            pCommentsTextView.setText(comment);
                        } catch (Exception e) {
                            Logger.exceptionLog("AddNewReportCell: " +e.getMessage());
                        }
                    }
                    // Moves the cursor to the end of the reloaded comment.
                    pCommentsTextView.setSelection(pCommentsTextView.getText().length());
                }
            });
        }
        // btn_remove_comment
        btn_remove_comment.setOnClickListener(v -> {
            pCommentsTextView.setText("");
            bIsAnyChangeInReportAnswers = true;
            // setText("") already fires afterTextChanged, so commentsFieldValueHasChanged runs
            // twice for one tap. Both calls pass the same empty text.
            commentsFieldValueHasChanged(pDataItem, pCommentsTextView.getText().toString(), true);
        });
    
        // Text changed for comments
        pCommentsTextView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        
            // Every edit lands here, including setText from the speech button and the
            // remove-comment button. This watcher is attached after the saved comment is loaded at
            // the top of the method, so that first load does not set the change flag.
            public void afterTextChanged(Editable s) {
                bIsAnyChangeInReportAnswers = true;
                commentsFieldValueHasChanged(pDataItem, pCommentsTextView.getText().toString(), true);
                // nReportQuestionIndex must still point at this row's entry in pReportSourceArray.
                // After the array is cleared and rebuilt, only a freshly populated row holds a
                // matching index.
                JSONObject pElementAnswerDict = pReportSourceArray.get(nReportQuestionIndex).pAnswersDictionary;
                String userCommentTextString = "";
                try {
                    userCommentTextString = pElementAnswerDict.getString("comment");
                    Log.d("index :--->", userCommentTextString);
                } catch (Exception e) {
                    Logger.exceptionLog("afterTextChanged:  " +e.getMessage());
                }
            }
        
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        // Deal with TextBlock
        if (pDataItem.pType.equalsIgnoreCase("TextBlock") || pDataItem.pType.equalsIgnoreCase("TextLine")  || pDataItem.pType.equalsIgnoreCase("Barcode")) {

            RelativeLayout textview_label = new RelativeLayout(myContext);
            ImageButton remove_text_button = new ImageButton(myContext);
            // Barcode rows reuse the EditText from the inflated layout. TextBlock and TextLine
            // rows get a new EditText that is added to cpLayout below.
            EditText textBlock = text_barcode;
            if(!pDataItem.pType.equalsIgnoreCase("Barcode")){
                textBlock = new EditText(myContext);
            }
            final EditText pTextBlock = textBlock;
            LinearLayout.LayoutParams textview_label_layoutparams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams pTextBlock_layoutparams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            if (pDataItem.pType.equalsIgnoreCase("TextBlock")) {
                textview_label.setBackgroundResource(R.drawable.textview_border);
                textview_label.setLayoutParams(textview_label_layoutparams);

                pTextBlock_layoutparams.setMargins((int) CommonMethods.pxFromDp(myContext, 2), 0, 0, 0);
                pTextBlock.setPadding(0, 0, 0, 0);
                pTextBlock.setLayoutParams(pTextBlock_layoutparams);
                pTextBlock.setBackgroundColor(Color.TRANSPARENT);

                pTextBlock.setScroller(new Scroller(myContext));
                pTextBlock.setMinLines(4);
                pTextBlock.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                pTextBlock.setTextSize(18);
                pTextBlock.setVerticalScrollBarEnabled(true);
                pTextBlock.setGravity(Gravity.TOP);
    
                pTextBlock.setClickable(true);
                pTextBlock.setFocusableInTouchMode(true);
                pTextBlock.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus)
                            ((BaseActivity) context).hideKeyboard();
                    }
                });
    
                pTextBlock.setMovementMethod(new ScrollingMovementMethod());
            } else if (pDataItem.pType.equalsIgnoreCase("TextLine")) {
                textview_label.setBackgroundResource(R.drawable.textview_border);
                textview_label.setLayoutParams(textview_label_layoutparams);

                pTextBlock_layoutparams.setMargins((int) CommonMethods.pxFromDp(myContext, 2), 0, 0, 0);
                pTextBlock.setLayoutParams(pTextBlock_layoutparams);
                pTextBlock.setPadding(0, 0, 0, 0);
                pTextBlock.setBackgroundColor(Color.TRANSPARENT);
                pTextBlock.setTextSize(16);

                pTextBlock.setGravity(Gravity.CENTER_VERTICAL);
    
                pTextBlock.setClickable(true);
                pTextBlock.setFocusableInTouchMode(true);
                pTextBlock.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus)
                            ((BaseActivity) context).hideKeyboard();
                    }
                });

                if(pDataItem.pType.equalsIgnoreCase("Barcode")){
                    pTextBlock.setEnabled(false);
                    camera_button.setVisibility(View.VISIBLE);
                    speech_button.setVisibility(View.VISIBLE);
                }
            }
            
            if(pDataItem.pType.equalsIgnoreCase("Barcode")){
                // The remove-barcode button shows only when the field already holds text.
                if (pTextBlock.getText().toString().length() > 0) {
                    btn_remove_barcode.setVisibility(View.VISIBLE);
                } else {
                    btn_remove_barcode.setVisibility(View.GONE);
                }
                btn_add_barcode.setOnClickListener(v -> {
                    // The scan result arrives later through the fragment. This field records which
                    // field should receive the scanned text.
                    pSelectedTextBlock = pTextBlock;
                    IntentIntegrator.forSupportFragment(AddReportFragment.this).initiateScan();
                });
    
                btn_remove_barcode.setOnClickListener(v -> {
                    pTextBlock.setText("");
                    btn_remove_barcode.setVisibility(View.GONE);
                });
            }

            // This watcher is attached before the saved answer is filled in below. Setting that
            // answer therefore runs afterTextChanged, which sets the change flag and toggles the
            // remove button.
            pTextBlock.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                public void afterTextChanged(Editable s) {
                    bIsAnyChangeInReportAnswers = true;
                    textLineFieldAnswerValueHasChanged(pDataItem, pTextBlock.getText().toString(), true);
                    // The clear button is hidden while the field is empty.
                    if (pTextBlock.getText().toString().length() <= 0) {
                        remove_text_button.setVisibility(View.GONE);
                    } else {
                        remove_text_button.setVisibility(View.VISIBLE);
                    }
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) { }
            });

            // Now populate the pTextBlock with its current value if any
            if (pAnswersDictionary != null) {
                try {
                    JSONArray answers_str_array = pAnswersDictionary.getJSONArray("answers");

                    // Only the first element of "answers" is shown. An empty or absent array
                    // leaves the field blank.
                    if (answers_str_array != null && answers_str_array.length() > 0) {
                        String answer_str = answers_str_array.getString(0);
                        pTextBlock.setText(answer_str);
                        pTextBlock.setSelection(answer_str.length());
                        remove_text_button.setVisibility(View.GONE);
                        btn_remove_barcode.setVisibility(View.GONE);
                    } else {
                        remove_text_button.setVisibility(View.VISIBLE);
                        btn_remove_barcode.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    Logger.exceptionLog("AddNewReportCell: ", e);
                }
            }
            
            if(!pDataItem.pType.equalsIgnoreCase("Barcode")){
                RelativeLayout.LayoutParams remove_textview_label_button_layoutparams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                // The clear button is 25dp square and right-aligned. It is top-aligned for a
                // multi-line TextBlock and vertically centered for a TextLine.
                remove_textview_label_button_layoutparams.height = (int) CommonMethods.pxFromDp(myContext, 25);
                remove_textview_label_button_layoutparams.width = (int) CommonMethods.pxFromDp(myContext, 25);
                remove_textview_label_button_layoutparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                if (pDataItem.pType.equalsIgnoreCase("TextLine")) {
                    remove_textview_label_button_layoutparams.addRule(RelativeLayout.CENTER_VERTICAL);
                } else {
                    remove_textview_label_button_layoutparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                }

                remove_text_button.setBackgroundResource(R.drawable.ic_cross);
                remove_text_button.setBackgroundColor(Color.TRANSPARENT);
                remove_text_button.setLayoutParams(remove_textview_label_button_layoutparams);

                pTextBlock_layoutparams.addRule(RelativeLayout.LEFT_OF, 1);

                // The clear button is added before the text field, so the text field is drawn over
                // it where they overlap.
                textview_label.addView(remove_text_button);
                textview_label.addView(pTextBlock);

                cpLayout.addView(textview_label);

                remove_text_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pTextBlock.setText("");
                        bIsAnyChangeInReportAnswers = true;
                        commentsFieldValueHasChanged(pDataItem, pTextBlock.getText().toString(), true);
                    }
                });
            }
        }

        // TimeStamp
        if (pDataItem.pType.equalsIgnoreCase("TimeStamp")) {
            CreateTimeLayout(cpLayout, pDataItem);
        } else if (pDataItem.pType.equalsIgnoreCase("Currency") || pDataItem.pType.equalsIgnoreCase("Numeric")) {
            CreateCurrencyLayout(cpLayout, pDataItem);
        } else if (pDataItem.pType.equalsIgnoreCase("GPS")) {
            CreateGPSLayout(cpLayout, pDataItem);
        } else if (pDataItem.pType.equalsIgnoreCase("MultiSelect")) {
            CreateMultiSelectLayout(cpLayout, pDataItem);
        } else if (pDataItem.pType.equalsIgnoreCase("SingleSelect") && pDataItem.pDataSubType.equalsIgnoreCase("buttons")) {
            CreateSingleSelectRadioLayout(cpLayout, pDataItem);
        } else if (pDataItem.pType.equalsIgnoreCase("SingleSelect") && pDataItem.pDataSubType.equalsIgnoreCase("droplist")) {
            CreateSingleSelectDropdownLayout(cpLayout, pDataItem);
        } else if (pDataItem.pType.equalsIgnoreCase("Signature")) {
            signature_row.setVisibility(View.VISIBLE);
            // loadSignatureImage relies on the shared fields just set. The remove button is shown
            // only when it returns true.
            pSelectedQuestion = pDataItem;
            tempImageLayout = signature_area;
    
            if (loadSignatureImage()) {
                btn_remove_signature.setVisibility(View.VISIBLE);
            } else {
                btn_remove_signature.setVisibility(View.GONE);
            }
            tempImageLayout.setVisibility(View.VISIBLE);
    
            btn_add_signature.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shared fields are set again on click, because later rows may have
                    // overwritten them since this row was built.
                    pSelectedQuestion = pDataItem;
                    tempImageLayout = signature_area;
                    proceedToSignatureView(pDataItem, pReportName, nReportQuestionIndex);
                }
            });
    
            btn_remove_signature.setOnClickListener(v -> {
                // The remove button is hidden only when deletion reports success. On failure it
                // stays so the user can try again.
                if(signatureDeletedInTableViewCell(nReportQuestionIndex)){
                    btn_remove_signature.setVisibility(View.GONE);
                }
            });
        }


        addViewIntoReportDetailLayout(row);
        reportDataLayoutVisibility(View.VISIBLE);
        
        viewstoexpand.add(row);
        // A row stays visible only if its label is "Dashboard" or its parent's type is "Root".
        // Every other row starts hidden. pParentObject must be non-null.
        if ((!pDataItem.pLabel.equalsIgnoreCase("Dashboard") && !pDataItem.pParentObject.pType.equalsIgnoreCase("Root"))) {
            row.setVisibility(View.GONE);
        }
    }
}
