package com.torteno.updatedDesign.report;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.torteno.CommonMethods;
import com.torteno.Item;
import com.torteno.QuestionsData;
import com.torteno.R;
import com.torteno.ReportActionsData;
import com.torteno.ReportHeaderData;
import com.torteno.updatedDesign.BaseActivity;
import com.torteno.updatedDesign.BaseFragment;
import com.torteno.updatedDesign.Utils.Logger;
import com.torteno.updatedDesign.Utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Loads the report template and saved answers, builds the list of report rows and actions,
// and fills the report and action detail screens with section rows and expandable items.
public class AddReportFragment extends BaseFragment {
    private Context context;
    private LinearLayout action_list_layout, report_buttons_layout, action_detail_layout;

    private LayoutInflater linf;
    private EditText pSelectedTextBlock;
    //used to store the JSONObject of the individual report and template
    private JSONObject pReportsDictionary, pTemplateDictionary;
    private ReportHeaderData SelectedReportHeaderData;
    private String csOverViewDoc;
    private QuestionsData pRootQuestion;

    private Button pOverviewDocButton;
    private ArrayList<Item> itemsList;

    private ArrayList<ReportActionsData> pActionsSourceArray;
    private ArrayList<QuestionsData> pReportSourceArray;
    //TextViews for the header of report
    private TextView pReportTitleTextView, pReportVersionNumberTextView, pReportReleaseDateTextView,
            pReportOverviewTextView, pDeleteReportButton, pReportHeadingTextView;
    private boolean bIsAnyChangeInReportAnswers;
    private boolean bIsReportQueuedBefore;

    private final List<View> viewstoexpand = new ArrayList<>();
    private final List<Integer> sections = new ArrayList<>();
    private String pReportName;

    void readTemplateForThisReport(int nCurrentIndex) {
        Item ReportHeaderData = itemsList.get(nCurrentIndex);
        if (!ReportHeaderData.isSection()) {
            try {
                SelectedReportHeaderData = (ReportHeaderData) ReportHeaderData;
                if (SelectedReportHeaderData != null) {
                    ((BaseActivity) context).setLastSelectedReport(SelectedReportHeaderData.pReportName);
                    String cReportName = SelectedReportHeaderData.pReportName;
                    // A report counts as queued before only when its status reads "Queued" in any
                    // letter case.
                    bIsReportQueuedBefore = SelectedReportHeaderData.pReportStatus.equalsIgnoreCase("Queued");
                    // Reports that have a URI hide the delete button. buildNewSourceTableArray
                    // reads this visibility to decide whether ReadOnly questions are listed, so it
                    // must be set before the tree is flattened.
                    if (SelectedReportHeaderData.pReportURI != null && SelectedReportHeaderData.pReportURI.length() > 0) {
                        pDeleteReportButton.setVisibility(View.GONE);

                    } else {
                        pDeleteReportButton.setVisibility(View.VISIBLE);
                    }
                    pReportName = CommonMethods.stripExtension(cReportName);
                    String cTemplateFileName = CommonMethods.getFileName(SelectedReportHeaderData.pTemplateURI);
                    // The template is found by the file name of the template URI; the answers file
                    // is found by the full report name, extension kept.
                    String cPathToRead = CommonMethods.getTemplateDataDirPath(myContext) + File.separator + cTemplateFileName;
                    String cPathToWrite = CommonMethods.getReportDataDirPath(myContext) + File.separator + cReportName;
                    logd("AddReportFragment", "AddReportFragment reading from template in add report fragment from path = " + cPathToRead);
                    logd("AddReportFragment", "AddReportFragment reading from template in add report fragment from path cPathToWrite= " + cPathToWrite);


                    // Only the template's presence is checked. A missing key in either file or a
                    // bad date makes getString or parse throw, and the outer catch then skips
                    // everything after that point, including the tree rebuild.
                    if (new File(cPathToRead).exists()) {
                        // The report must be read before LoadTemplatesDictonary, which counts
                        // repeated sections through this field.
                        pReportsDictionary = CommonMethods.readJasonFromFile(cPathToWrite);
                        pTemplateDictionary = CommonMethods.readJasonFromFile(cPathToRead);
                        pReportHeadingTextView.setText(pTemplateDictionary.getString("title"));
                        pReportTitleTextView.setText(pTemplateDictionary.getString("title"));
                        pReportVersionNumberTextView.setText(pTemplateDictionary.getString("version"));
                        pReportOverviewTextView.setText(pTemplateDictionary.getString("overview"));
                        pTemplateDictionary.getString("allowadhocreport");
                        String cLastUpdateDate = pTemplateDictionary.getString("releasedate");
                        // Turns "yyyy-MM-dd" into a long month name, day and year. An empty value
                        // clears the label instead.
                        if (cLastUpdateDate.length() > 0) {
                            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(cLastUpdateDate);
                            SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy");
                            String cLastUpdate = formatter.format(date);
                            pReportReleaseDateTextView.setText(cLastUpdate);
                        } else {
                            pReportReleaseDateTextView.setText("");
                        }
                        if (pTemplateDictionary.has("overviewdoc") && pTemplateDictionary.getString("overviewdoc").length() > 0) {
                            pOverviewDocButton.setVisibility(View.VISIBLE);
                        } else {
                            pOverviewDocButton.setVisibility(View.GONE);

                        }
                        pOverviewDocButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    csOverViewDoc = pTemplateDictionary.getString("overviewdoc");
                                    // On API 29 and up the document is opened with no runtime
                                    // storage request.
                                    if (Build.VERSION.SDK_INT >= 29) {
                                        CommonMethods.openAttachedFile(myContext, csOverViewDoc);
                                    } else {
                                        Dexter.withContext(context)
                                                .withPermissions(
                                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                ).withListener(new MultiplePermissionsListener() {
                                            @Override
                                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                                if (report.areAllPermissionsGranted()) {
                                                    CommonMethods.openAttachedFile(myContext, csOverViewDoc);
                                                } else {
                                                    // Trimming the last two characters turns "Storage, "
                                                    // into "Storage", so the message ends in "Storage
                                                    // permissions."
                                                    String permissionText = "Storage, " +
                                                            "";
                                                    permissionText = permissionText.substring(0, permissionText.length() - 2);
                                                    String msg = getString(R.string.id_need_pemission_msg) + permissionText + " permissions.";
                                                    Utils.showMessageBox(context, msg);
                                                }
                                            }

                                            @Override
                                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                                                           PermissionToken token) {
                                                logd("mLogs", "onPermissionRationaleShouldBeShown ");
                                                // Goes straight on to the system prompt without
                                                // showing a rationale first.
                                                token.continuePermissionRequest();
                                            }
                                        }).check();
                                    }
                                } catch (Exception e) {
                                    Logger.exceptionLog("onClick: " + e.getMessage());
                                }

                            }
                        });

                        // Both lists are rebuilt from scratch on each selection, so they are
                        // cleared first to avoid duplicate rows.
                        pReportSourceArray.clear();
                        pActionsSourceArray.clear();
                        // The synthetic root holds the first template question as its child. Its
                        // "Root" type keeps it out of the row list and out of answer loading.
                        pRootQuestion = new QuestionsData();
                        pRootQuestion.pType = "Root";
                        pRootQuestion.bIsSection = true;

                        LoadTemplatesDictonary(pTemplateDictionary, pRootQuestion);

                        // Answers are matched to the finished tree by position, so this must run
                        // after the template, and any clones, are linked.
                        LoadReportAnswer(pReportsDictionary, pRootQuestion.pChildObject);
                        // This always adds the trailing AddNewAction entry.
                        LoadActionsAssociatedToDictonary(pReportsDictionary);

                        buildNewSourceTableArray(pRootQuestion);
                    } else {
                        // Sections rows are skipped; only report rows carry a template and a saved
                        // file.
                        toast("Template not downloaded correctly");
                    }
                }
            } catch (Exception e) {
                Logger.exceptionLog("readTemplateForThisReport: " + e.getMessage());
            }
        }
    }

    /**
     * Pairs the n-th answer with the n-th sibling in the linked list and recurses into children
     * with that answer's own "answers". Extra answers are ignored. Siblings past the last answer
     * keep their template values. Cloned sections are siblings, so each copy takes its own answer
     * entry. If a level has no "answers" key, it throws and only that level stops; the caller goes
     * on.
     */
    void LoadReportAnswer(JSONObject pReportDict, QuestionsData FirstQuestionObject) {
        int nIndex = 0;
        try {
            JSONArray cReportAnswersArray = pReportDict.getJSONArray("answers");
            if (cReportAnswersArray != null && cReportAnswersArray.length() > 0) {
                QuestionsData pQuestionsDataCurrent = FirstQuestionObject;
                while (pQuestionsDataCurrent != null) {
                    if (nIndex < cReportAnswersArray.length()) {
                        JSONObject cAnswerDict = cReportAnswersArray.getJSONObject(nIndex);
                        if (pQuestionsDataCurrent.pChildObject != null) {
                            LoadReportAnswer(cAnswerDict, pQuestionsDataCurrent.pChildObject);
                            JSONArray pchildAnswerArray = cAnswerDict.getJSONArray("answers");
                            if (pchildAnswerArray == null) {
                                pchildAnswerArray = new JSONArray();
                            }
                        }
                        if (!pQuestionsDataCurrent.pType.equalsIgnoreCase("Root"))
                            pQuestionsDataCurrent.AssignAnswerDictionaryValues(cAnswerDict);
                    }
                    nIndex++;
                    pQuestionsDataCurrent = pQuestionsDataCurrent.pNext;
                }
            }
        } catch (Exception e) {
            Logger.errorLog("LoadReportAnswer exception is = " + e.getMessage(), true);
        }
    }

    /**
     * Entries keep the order of the report's "actions" array. A missing "actions" key yields only
     * the AddNewAction entry.
     */
    void LoadActionsAssociatedToDictonary(JSONObject pReportsDictionary) {
        try {
            JSONArray actionsAssociatedToReport = null;
            if (pReportsDictionary.has("actions")) {
                actionsAssociatedToReport = pReportsDictionary.getJSONArray("actions");
            }
            if (actionsAssociatedToReport != null) {
                if (actionsAssociatedToReport.length() > 0) {
                    for (int i = 0; i < actionsAssociatedToReport.length(); i++) {
                        JSONObject cActionDictonary = actionsAssociatedToReport.getJSONObject(i);
                        if (cActionDictonary != null) {
                            String cActionId = cActionDictonary.getString("_id");
                            if (cActionId == null) {
                                cActionId = "";
                            }
                            String cActionType = cActionDictonary.getString("type");
                            String cActionSummary = cActionDictonary.getString("action");
                            String cActionDetail = cActionDictonary.getString("details");
                            addActionDataToArrayWithID(cActionId, cActionType, cActionSummary, cActionDetail);
                        }
                    }
                }

            }
            // This entry stays last, so positions of real actions are the same with or without it.
            // populateActionDetail skips it. It is not added if an earlier entry throws.
            addActionDataToArrayWithID("", "AddNewAction", "", "");
        } catch (Exception e) {
            Logger.errorLog("LoadActionsAssociatedToDictonary: exception is = " + e.getMessage());
        }

    }

    void addActionDataToArrayWithID(String pActionId, String pActionType, String pActionSummary, String pActionDetail) {
        ReportActionsData pReportActionDetail = new ReportActionsData();
        pReportActionDetail.pActionID = pActionId;
        pReportActionDetail.pActionType = pActionType;
        pReportActionDetail.pActionSummary = pActionSummary;
        pReportActionDetail.pActionDetail = pActionDetail;
        pActionsSourceArray.add(pReportActionDetail);
    }

    /* This function will read the QuestionArray from the Template JSONOboject and will first read the sub sections same way the main sections is
       being read. If the sub section has further next sub level node then same iterative process will be called for that same procedure.
       It will linked each object with each siblings or parent objects and fill the necessary data into the objects which containg the Question Title
       and its answer value etc.

    */

    void LoadTemplatesDictonary(JSONObject pTemplatesDict, QuestionsData pRootQuestion) {
        // Children are built and linked before the parent is linked into its own sibling list. The
        // first question at each level becomes the parent's pChildObject, and pPrevious and pNext
        // join the siblings.
        try {
            JSONArray cQuestionsArray = pTemplatesDict.getJSONArray("questions");
            QuestionsData pQuestionsDataPrevious = null;
            for (int nIndex = 0; nIndex < cQuestionsArray.length(); nIndex++) {
                JSONObject cQuestionsDictonary = cQuestionsArray.getJSONObject(nIndex);
                if (cQuestionsDictonary != null) {
                    QuestionsData pQuestionsDataCurrent = new QuestionsData(cQuestionsDictonary);
                    boolean bSectionObjectHasChild = false;
                    JSONArray pChildSectionArray = new JSONArray();
                    if (cQuestionsDictonary.has("questions")) {
                        pChildSectionArray = cQuestionsDictonary.getJSONArray("questions");
                    }
                    if (pChildSectionArray != null) {
                        if (pChildSectionArray.length() > 0) {

                            bSectionObjectHasChild = true;
                        }
                    }
                    if (bSectionObjectHasChild) {
                        LoadTemplatesDictonary(cQuestionsDictonary, pQuestionsDataCurrent);
                    }
                    pQuestionsDataCurrent.pParentObject = pRootQuestion;
                    if (pRootQuestion.pChildObject == null) {
                        pRootQuestion.pChildObject = pQuestionsDataCurrent;
                    }
                    boolean bIsNextsubSectionTagged = false;

                    // the last node (the question itself or its last clone) is linked as the previous of the next question
                    QuestionsData nextSectionOfClonedNode = pQuestionsDataCurrent;
                    // For a repeatable section, the saved report may hold several copies. Copies
                    // found minus one are cloned after the node, because the template node is
                    // itself the first copy. For example, three copies in the report give two
                    // clones. The flag goes on the last copy, so the "Add Section" row follows it;
                    // with zero or one copies it goes on the original.
                    if (pQuestionsDataCurrent.bIsSection && pChildSectionArray.length() < pQuestionsDataCurrent.maxRequired) {
                        int nQuestionSectionAddedFromTemplate = findHowManySectionsAddedToReportsJson(pQuestionsDataCurrent.pID, pReportsDictionary);
                        int NumberOfSectionsForThisTemplateObject = nQuestionSectionAddedFromTemplate - 1;
                        while (NumberOfSectionsForThisTemplateObject > 0) {
                            NumberOfSectionsForThisTemplateObject--;
                            nextSectionOfClonedNode = QuestionsData.cloneNextToTheNode(nextSectionOfClonedNode);
                            bIsNextsubSectionTagged = true;
                        }
                        nextSectionOfClonedNode.bIsAddedNewSectionForIt = true;
                    }

                    // When clones were made, the original's pNext leads into them and must be
                    // kept. Otherwise it is cleared before relinking.
                    if (!bIsNextsubSectionTagged) {
                        pQuestionsDataCurrent.pNext = null;
                    }
                    pQuestionsDataCurrent.pPrevious = pQuestionsDataPrevious;
                    if (pQuestionsDataPrevious != null) {
                        pQuestionsDataPrevious.pNext = pQuestionsDataCurrent;
                    }
                    pQuestionsDataPrevious = nextSectionOfClonedNode;

                }
            }
        } catch (Exception e) {
            Logger.exceptionLog("LoadTemplatesDictonary: exception is " + e.getMessage());
        }
    }

    // This function will return number of sections with this question id;
    int findNumberOdSectionsInTreeByQuestionID(QuestionsData pQuestionsData, String pQuestionID) {
        int nQuestionSectionTagged = 0;
        QuestionsData pQuestionsDataCurrent = pQuestionsData;
        while (pQuestionsDataCurrent != null) {
            if (pQuestionsDataCurrent.pChildObject != null) {
                nQuestionSectionTagged += findNumberOdSectionsInTreeByQuestionID(pQuestionsDataCurrent.pChildObject, pQuestionID);
            }
            if (pQuestionsDataCurrent.bIsSection && pQuestionID.equalsIgnoreCase(pQuestionsDataCurrent.pID)) {
                nQuestionSectionTagged++;
            }
            pQuestionsDataCurrent = pQuestionsDataCurrent.pNext;
        }
        return nQuestionSectionTagged;
    }

    // this will compare in the whole report answer for how many sections added for one particular section in tmeplate;

    int findHowManySectionsAddedToReportsJson(String pQuestionID, JSONObject pReportsDictionary) {
        int nQuestionSectionTagged = 0;
        try {
            JSONArray pReportAnswerArray = pReportsDictionary.getJSONArray("answers");
            for (int nIndex = 0; nIndex < pReportAnswerArray.length(); nIndex++) {
                JSONObject pAnswerDictionary = pReportAnswerArray.getJSONObject(nIndex);
                if (pAnswerDictionary != null) {
                    String cType = pAnswerDictionary.getString("type");
                    boolean bIsSection = false;
                    if (cType != null) {
                        if (cType.equalsIgnoreCase("Section")) {
                            bIsSection = true;
                        } else {
                            continue;
                        }

                        if (pAnswerDictionary.getString("question").equalsIgnoreCase(pQuestionID)) {
                            nQuestionSectionTagged++;
                        }
                        JSONArray pChildAnsDictionary = pAnswerDictionary.getJSONArray("answers");
                        bIsSection = (pChildAnsDictionary != null && pChildAnsDictionary.length() > 0) ? true : false;
                        if (bIsSection) {
                            nQuestionSectionTagged += findHowManySectionsAddedToReportsJson(pQuestionID, pAnswerDictionary);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.exceptionLog("findHowManySectionsAddedToReportsJson: " + e.getMessage());
        }
        return nQuestionSectionTagged;
    }

    /**
     * Flattens the tree depth first: each node comes first, then its children, then an optional
     * "Add Section" row after a section's children. Root, ReadOnly and "audit summary" rows are
     * left out.
     */
    void buildNewSourceTableArray(QuestionsData pQuestionsDataObjectCurrent) {
        while (pQuestionsDataObjectCurrent != null) {
            if (!pQuestionsDataObjectCurrent.pType.equalsIgnoreCase("Root") && !pQuestionsDataObjectCurrent.pType.equalsIgnoreCase("ReadOnly")
                    && !pQuestionsDataObjectCurrent.pLabel.equalsIgnoreCase("audit summary")) {
                pReportSourceArray.add(pQuestionsDataObjectCurrent);
            }
            // ReadOnly rows are listed only when the delete button is hidden, which means the
            // report has a URI.
            if (pQuestionsDataObjectCurrent.pType.equalsIgnoreCase("ReadOnly") && pDeleteReportButton.getVisibility() == View.GONE) {
                pReportSourceArray.add(pQuestionsDataObjectCurrent);
            }
            if (pQuestionsDataObjectCurrent.bIsSection) {
                buildNewSourceTableArray(pQuestionsDataObjectCurrent.pChildObject);

                if (pQuestionsDataObjectCurrent.bIsAddedNewSectionForIt) {
                    // The button is offered only while the copies of this section across the whole
                    // tree stay below maxRequired.
                    int nNumberOfSectionsAlreadyAdded = findNumberOdSectionsInTreeByQuestionID(pRootQuestion.pChildObject, pQuestionsDataObjectCurrent.pID);
                    if (nNumberOfSectionsAlreadyAdded < pQuestionsDataObjectCurrent.maxRequired) {
                        QuestionsData pQuestionsDataForAddNewSectionButton = new QuestionsData();
                        pQuestionsDataForAddNewSectionButton.bIsSection = false;
                        pQuestionsDataForAddNewSectionButton.pLabel = "Add Section " + pQuestionsDataObjectCurrent.pLabel;
                        pQuestionsDataForAddNewSectionButton.pType = "AddNewSection";
                        pReportSourceArray.add(pQuestionsDataForAddNewSectionButton);
                        // The button row is not linked into the tree. Its pPrevious holds the
                        // section it belongs to.
                        pQuestionsDataForAddNewSectionButton.pPrevious = pQuestionsDataObjectCurrent;
                    }
                }
            }
            pQuestionsDataObjectCurrent = pQuestionsDataObjectCurrent.pNext;

        }
    }

    void populateActionDetail() {
        action_detail_layout.setVisibility(View.VISIBLE);
        removeAllViewsFromReportDetailLayout();
        reportDataLayoutVisibility(View.GONE);
        action_list_layout.removeAllViews();
        action_list_layout.setVisibility(View.GONE);
        report_buttons_layout.setVisibility(View.GONE);

        action_detail_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) context).hideKeyboard();
            }
        });

        showDetailView();
        for (int i = 0; i < pActionsSourceArray.size(); i++) {
            ReportActionsData pDataItem = pActionsSourceArray.get(i);
            if (!pDataItem.pActionType.equalsIgnoreCase("AddNewAction")) {
                // i indexes the full action list, sentinel included.
                AddNewActionCell(pDataItem, i);
            }
        }
    }

    void populateReportDetail() {
        // If no change was pending before, a change flag raised while rows are rebuilt is cleared,
        // so redrawing alone does not count as an edit.
        boolean bPreviousState = bIsAnyChangeInReportAnswers;
        // The old text views are removed below, so any selected block is dropped.
        pSelectedTextBlock = null;
        action_list_layout.removeAllViews();
        action_list_layout.setVisibility(View.GONE);
        action_detail_layout.setVisibility(View.GONE);
        removeAllViewsFromReportDetailLayout();
        reportDataLayoutVisibility(View.GONE);
        report_buttons_layout.setVisibility(View.VISIBLE);

        showDetailView();
        Log.d("TAG", "populateReportDetail: " + pReportSourceArray.size());
        for (int i = 0; i < pReportSourceArray.size(); i++) {
            QuestionsData pDataItem = pReportSourceArray.get(i);
            if (pDataItem.bIsSection) {
                AddNewReportSectionRow(pDataItem, i);
            } else if (pDataItem.pType.equalsIgnoreCase("AddNewSection")) {
                AddNewReportSectionButtonRow(pDataItem);
            } else {
                AddNewReportCell(pDataItem, i);
            }
        }
        if (!bPreviousState && bIsAnyChangeInReportAnswers) {
            bIsAnyChangeInReportAnswers = false;
        }
    }

    void AddNewReportSectionRow(QuestionsData pDataItem, int nReportQuestionIndex) {
        // A section takes a null slot of its own in viewstoexpand. sections records its position
        // in pReportSourceArray, and the toggle uses these positions directly as viewstoexpand
        // indices.
        viewstoexpand.add(null);
        sections.add(nReportQuestionIndex);
        View listItem;

        listItem = linf.inflate(R.layout.report_section_row_v2, null);
        TextView txt_question_index = (TextView) listItem.findViewById(R.id.txt_question_index);
        TextView section_text = (TextView) listItem.findViewById(R.id.section_text);
        TextView section_detail_text = (TextView) listItem.findViewById(R.id.section_detail_text);
        Button overview_doc_button = (Button) listItem.findViewById(R.id.overview_doc_button);
        ImageView imageView = (ImageView) listItem.findViewById(R.id.imageView);

        txt_question_index.setText(GetCompleteSequenceNumber(pDataItem));
        section_text.setText(pDataItem.pLabel);
        section_detail_text.setText(pDataItem.pLabel);

        // The layout's own visibility is kept when a document is present.
        if (pDataItem.pOverviewDoc.length() <= 0) {
            overview_doc_button.setVisibility(View.GONE);
        }
        if (pDataItem.pOverview.length() > 0) {
            section_detail_text.setText(pDataItem.pOverview);
            section_detail_text.setVisibility(View.VISIBLE);
        } else {
            section_detail_text.setVisibility(View.GONE);
        }

        // Rows start collapsed, so the first click, or the delayed restore, expands them.
        imageView.setPadding(0, 0, 0, 0);
        imageView.setImageResource(R.drawable.arrowright);

        overview_doc_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                csOverViewDoc = pDataItem.pOverviewDoc;
                Dexter.withContext(context)
                        .withPermissions(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            CommonMethods.openAttachedFile(myContext, csOverViewDoc);
                        } else {
                            showDialogDeniedStoragePermission();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        logd("mLogs", "onPermissionRationaleShouldBeShown ");
                        token.continuePermissionRequest();
                    }
                }).check();

            }
        });
        // A tap anywhere on the row acts as a tap on the arrow.
        listItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageView.performClick();
            }
        });


        // the top padding of the arrow marks the expanded state (2 = expanded)
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (imageView.getPaddingTop() == 2) {
                    // Expanded state is saved by row position, not question id, so it follows
                    // whatever row sits at that index.
                    List<String> expandedItems = getExpandedItemsIndicesFromPreferences();
                    expandedItems.remove(String.valueOf(nReportQuestionIndex));
                    setExpandedItemsIndicesInPreferences(expandedItems);
                    imageView.setImageResource(R.drawable.arrowright);
                    imageView.setPadding(0, 0, 0, 0);
                    // The range runs from this section to the next section, or to the end of
                    // viewstoexpand for the last one. For example, with sections at 0 and 4,
                    // clicking the first gives num 4 and toggles viewstoexpand[1] through [4]. A
                    // failure on any slot is logged, and the loop goes on.
                    int sec = sections.indexOf(nReportQuestionIndex);
                    int next = sec + 1;
                    next = next >= sections.size() ? viewstoexpand.size() : sections.get(next);
                    int num = -(sections.get(sec) - next);
                    for (int i = sections.get(sec); i < sections.get(sec) + num; i++) {
                        try {
                            viewstoexpand.get(i + 1).setVisibility(View.GONE);
                        } catch (Exception e) {
                            Logger.exceptionLog("onClick: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                } else {
                    List<String> expandedItems = getExpandedItemsIndicesFromPreferences();
                    String expandedIndex = String.valueOf(nReportQuestionIndex);
                    // The contains check keeps each index in the saved list only once.
                    if (!expandedItems.contains(expandedIndex)) {
                        expandedItems.add(expandedIndex);
                        setExpandedItemsIndicesInPreferences(expandedItems);
                    }
                    imageView.setImageResource(R.drawable.expand_down);
                    imageView.setPadding(0, 2, 0, 0);
                    int sec = sections.indexOf(nReportQuestionIndex);
                    int next = sec + 1;
                    next = next >= sections.size() ? viewstoexpand.size() : sections.get(next);
                    int num = -(sections.get(sec) - next);
                    for (int i = sections.get(sec); i < sections.get(sec) + num; i++) {
                        try {
                            viewstoexpand.get(i + 1).setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            Logger.exceptionLog("exception is " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // The rows under this section are added by later passes of the populateReportDetail loop.
        // Posting the restore makes it run after they exist, so the expanding click can reach
        // them.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                List<String> expandedItems = getExpandedItemsIndicesFromPreferences();
                if (expandedItems.contains(String.valueOf(nReportQuestionIndex))) {
                    imageView.callOnClick();
                }
            }
        }, 500);


        addViewIntoReportDetailLayout(listItem);
        reportDataLayoutVisibility(View.VISIBLE);
    }
}
