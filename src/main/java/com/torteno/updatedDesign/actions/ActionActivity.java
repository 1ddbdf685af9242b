/*
 * Shows one action record read from a JSON file in the action data directory, lets the user add a
 * comment and photos, and writes changes back to that file. On start every action file is loaded,
 * grouped by category and flattened into itemsList with section headers. After a short delay the
 * screen shows either a blank new action or the action named by the intent. Edits set
 * bIsAnyChangeInActionsData and go through saveActionsDictionaryIfAnyChange, which rewrites the
 * data file and, when asked to queue, also copies the file and its images into the report queue
 * directory. A new action has no file until the save button writes one, and until then
 * isNewActionaddedToFile stops every save made through saveActionsDictionaryIfAnyChange. Photos
 * from the gallery or camera are copied into the report image directory under a per-action name
 * and shown as thumbnails, and each thumbnail's position indexes pImagesArray.
 */
package com.torteno.updatedDesign.actions;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.torteno.CommonMethods;
import com.torteno.Item;
import com.torteno.R;
import com.torteno.RealPathUtil;
import com.torteno.ReportActionsData;
import com.torteno.SectionItem;
import com.torteno.updatedDesign.BaseActivity;
import com.torteno.updatedDesign.Utils.Logger;
import com.torteno.updatedDesign.Utils.Utils;
import com.torteno.updatedDesign.dashboard.MainActivity;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionActivity extends BaseActivity {

    /**
     * Looked up again each time an action is shown, just before adjustControls. adjustControls
     * sets its label, style and click handler and needs this reference to be bound first.
     */
    private TextView pMarkCommentsButton;
    /**
     * The action currently shown; every save, comment and image operation acts on it. It stays
     * null until the delayed selection in init runs, so most handlers check it for null before
     * use.
     */
    private ReportActionsData SelectedActionData;
    /**
     * One key per distinct category, matched ignoring case, with empty or null categories stored
     * under Untitled. populateFinalList reads only the key set of this map.
     */
    private Map<String, ArrayList<ReportActionsData>> pTableGroupedDic;
    /**
     * Every action loaded from disk. LoadAllActionsData rebuilds it and populateFinalList sorts it
     * in place by summary.
     */
    private ArrayList<ReportActionsData> pTableDatasourceArray;
    /**
     * Flat list behind the index-based lookups: each category's SectionItem followed by that
     * category's actions. Index 0 is therefore a section header whenever the list is not empty.
     * The positionIndex extra and populateActionDetail(int) both count positions in this list.
     */
    private ArrayList<Item> itemsList;
    /**
     * Taken from the shouldAdd intent extra. When true, a blank in-memory action is created and
     * shown instead of one from itemsList, and saving is held back until the save button writes
     * its file.
     */
    private boolean shouldAdd;
    private ImageButton btnRemoveComment;

    private TextView text_action_heading;

    private EditText pActionsSummaryTextFeild;
    private EditText pActionsDetailTextFeild;
    private TextView pActionsDueDateTextFeild;
    private TextView pActionsStatusTextFeild;
    private TextView pActionsAssignedToTextFeild;
    private EditText pActionsCommentsTextview;
    private TextView text_detail_lable;

    private EditText pAddNewCommentsTextview;

    private LinearLayout detailLayout, dueDateLayout, statusLayout, assignedByLayout, newCommentLayout, pervCommentsTextLayout, pervCommentsLayout;

    /**
     * Only relevant when shouldAdd is true. It stays false until the save button first writes the
     * new action's JSON file. While it is false, saveActionsDictionaryIfAnyChange returns at once,
     * so no edit reaches disk before that file exists.
     */
    private boolean isNewActionaddedToFile;
    /**
     * Order matters: index 0 is the gallery and index 1 the camera, and photoSourceIndex is read
     * against this order.
     */
    private final ArrayList<CharSequence> photoSourceChoices = new ArrayList<CharSequence>();
    private LinearLayout imageRow;
    /**
     * Change flag. Every edit sets it; saveActionsDictionaryIfAnyChange writes only while it is
     * true and clears it after writing.
     */
    private boolean bIsAnyChangeInActionsData;
    /**
     * These codes serve both as permission request codes and as activity result codes.
     * onRequestPermissionsResult and onActivityResult branch on them separately. The storage code
     * is used only for permission requests.
     */
    private final int MY_REQUEST_CODE_GALLERY = 10;
    private final int MY_REQUEST_CODE_STORAGE = 30;
    private final int MY_REQUEST_CODE_CAMERA = 20;
    /**
     * Absolute path of the empty file handed to the camera app. It is set right before each camera
     * launch and read back in onActivityResult to copy the captured photo.
     */
    private String imagePath;
    /**
     * Index of the item checked in the photo source dialog. It is reset to 0 after a camera launch
     * so that it matches the item the dialog checks by default.
     */
    private int photoSourceIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_v2);
        // init does all setup, and the rest of the screen's work starts from the listeners and the
        // delayed selection it installs.
        init();
    }

    /**
     * Builds the data lists, binds the views, loads every action, attaches the text watchers and
     * then picks an action after a delay. The due date, status and assigned-by fields and their
     * labels are made read-only here for every action. The editability of summary and detail is
     * set per action in populateActionDetail.
     */
    private void init() {
        photoSourceChoices.add(getString(R.string.id_slect_image));
        photoSourceChoices.add(getString(R.string.take_picture));

        // These collections must exist before loadingData fills them and before the delayed
        // selection indexes itemsList.
        pTableDatasourceArray = new ArrayList<ReportActionsData>();
        pTableGroupedDic = new HashMap<String, ArrayList<ReportActionsData>>();
        itemsList = new ArrayList<>();


        shouldAdd = getIntent().getBooleanExtra("shouldAdd", false);
        pActionsSummaryTextFeild = findViewById(R.id.text_action_heading_text);
        pActionsDetailTextFeild = findViewById(R.id.text_detail_text);
        pActionsDueDateTextFeild = findViewById(R.id.text_due_text);
        pActionsStatusTextFeild = findViewById(R.id.text_status_text);
        TextView pActionsStatusLabelTextFeild = findViewById(R.id.text_status_lable);
        pActionsAssignedToTextFeild = findViewById(R.id.text_assigned_by_text);
        pAddNewCommentsTextview = findViewById(R.id.text_new_comments_text);
        pActionsCommentsTextview = findViewById(R.id.text_comments_text);
        TextView pActionsAssignedLabelTextFeild = findViewById(R.id.text_assigned_by_lable);
        text_action_heading = findViewById(R.id.text_action_heading);
        text_detail_lable = findViewById(R.id.text_detail_lable);
        enableDisableTextAndColor(findViewById(R.id.text_due_lable), false);
        enableDisableTextAndColor(pActionsDueDateTextFeild, false);
        enableDisableTextAndColor(pActionsStatusLabelTextFeild, false);
        enableDisableTextAndColor(pActionsStatusTextFeild, false);
        enableDisableTextAndColor(pActionsAssignedLabelTextFeild, false);
        enableDisableTextAndColor(pActionsAssignedToTextFeild, false);

        btnRemoveComment = findViewById(R.id.btn_remove_comment);
        // Container for the image thumbnails. loadSavedImages empties and refills it, and
        // SetImageView appends to it.
        imageRow = findViewById(R.id.contents);

        detailLayout = findViewById(R.id.detailLayout);
        dueDateLayout = findViewById(R.id.dueDateLayout);
        statusLayout = findViewById(R.id.statusLayout);
        assignedByLayout = findViewById(R.id.assignedByLayout);
        newCommentLayout = findViewById(R.id.newCommentLayout);
        pervCommentsTextLayout = findViewById(R.id.pervCommentsTextLayout);
        pervCommentsLayout = findViewById(R.id.pervCommentsLayout);
        // Must run after btnRemoveComment is bound, because loadingData attaches its click
        // listener. It must also run before the delayed selection, which indexes the itemsList
        // that loadingData fills.
        loadingData();

        pActionsSummaryTextFeild.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String actionSummary = pActionsSummaryTextFeild.getText().toString();
                // A typed line break is undone: the field is reset to the stored summary, with
                // every \r removed if that summary ends in \r, or every \n if it ends in \n. The
                // cursor is then moved to the end. Setting the text fires this watcher again, but
                // the new text no longer ends in a break, so it does not loop. An empty stored
                // summary only sets the hint.
                if (actionSummary.endsWith("\r") || actionSummary.endsWith("\n")) {
                    actionSummary = SelectedActionData.pActionSummary;
                    if (actionSummary.endsWith("\r")) {
                        actionSummary = actionSummary.replace("\r", "");
                    } else if (actionSummary.endsWith("\n")) {
                        actionSummary = actionSummary.replace("\n", "");
                    }
                    settextToActionSummary(actionSummary);
                    pActionsSummaryTextFeild.setSelection(pActionsSummaryTextFeild.getText().length());
                }
                // Only a newly inserted action takes summary edits; for loaded actions the field
                // is disabled in populateActionDetail. Each keystroke updates the model and saves
                // without queueing. For a new action whose file does not exist yet,
                // saveActionsDictionaryIfAnyChange skips the write.
                if (SelectedActionData != null) {
                    if (SelectedActionData.bNewlyInserted) {
                        bIsAnyChangeInActionsData = true;
                        SelectedActionData.pActionSummary = pActionsSummaryTextFeild.getText().toString();
                        setLastSelectedAction(SelectedActionData.pActionSummary);
                        saveActionsDictionaryIfAnyChange(false, true);
                    }
                }
            }
        });

        pAddNewCommentsTextview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change updates the model and saves without queueing. The watcher also
                // fires when populateActionDetail or the remove button sets this text. Showing an
                // action therefore rewrites its data file with the values just loaded, unless the
                // new-action guard skips the save.
                String strNewCommentsText = pAddNewCommentsTextview.getText().toString();
                saveEachInputOfComments(strNewCommentsText);

                if (SelectedActionData != null) {
                    setLastSelectedAction(SelectedActionData.pActionSummary);
                }
                saveActionsDictionaryIfAnyChange(false, true);

                // The remove button is visible only while the field holds text; the same rule sets
                // the starting state below.
                if (pAddNewCommentsTextview.getText().toString().length() > 0) {
                    btnRemoveComment.setVisibility(View.VISIBLE);
                } else
                    btnRemoveComment.setVisibility(View.GONE);
            }
        });



        final Button image_capture_button = findViewById(R.id.image_capture_button);
        // Opens the gallery-or-camera chooser. The chosen image comes back in onActivityResult.
        image_capture_button.setOnClickListener(view -> showPhotoSourceDialog());

        if (pAddNewCommentsTextview.getText().toString().length() > 0) {
            btnRemoveComment.setVisibility(View.VISIBLE);
        } else
            btnRemoveComment.setVisibility(View.GONE);
        // The selection runs 500 ms after init, through a Handler on the current thread's looper,
        // so itemsList is already filled by then.
        new Handler().postDelayed(() -> {
            if (shouldAdd) {
                // The new action exists in memory only and is shown directly; it is not added to
                // itemsList or pTableDatasourceArray.
                addbuttonclickListner();

            } else {
                // The index counts section headers as well as actions. The tapped action is found
                // by its file name, since the list that was tapped may be filtered or reversed.
                int selectedIndex = getIntent().getIntExtra("positionIndex", 0);
                String actionFileName = getIntent().getStringExtra("actionFileName");
                for (int i = 0; i < itemsList.size(); i++) {
                    // The last item whose file name matches wins. If none matches, or the
                    // actionFileName extra is absent, the raw positionIndex is used. Its default
                    // of 0 is a section header, which populateActionDetail ignores.
                    if (!itemsList.get(i).isSection() && ((ReportActionsData) itemsList.get(i)).pActionFileName.equals(actionFileName)) selectedIndex = i;
                }
                populateActionDetail(selectedIndex);
            }
        }, 500);
    }

    /**
     * Sets the enabled state. Disabling also turns the text gray, while enabling leaves the
     * current text color unchanged.
     */
    private void enableDisableTextAndColor(View view, boolean enable) {
        view.setEnabled(enable);
        if (!enable) {
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(Color.GRAY);
            } else if (view instanceof EditText) {
                ((EditText) view).setTextColor(Color.GRAY);
            } else {
                new Exception("view must be text view or edit text");
            }
        }
    }

    /**
     * Rebuilds the model from disk in order: load the files, then group them and flatten into
     * itemsList. It also wires the remove-comment button.
     */
    private void loadingData() {
        LoadAllActionsData();
        generateActionGroups();

        // Clearing the field also fires the comment watcher. The empty comment is stored in the
        // model and saved without queueing.
        btnRemoveComment.setOnClickListener(view -> {
            pAddNewCommentsTextview.setText("");
            btnRemoveComment.setVisibility(View.GONE);
            saveEachInputOfComments(pAddNewCommentsTextview.getText().toString());
            if (SelectedActionData != null) {
                setLastSelectedAction(SelectedActionData.pActionSummary);
            }
            saveActionsDictionaryIfAnyChange(false, true);
        });
    }

    /**
     * insertNewAction returns a ReportActionsData, so the Item overload of populateActionDetail is
     * chosen rather than the index one.
     */
    private void addbuttonclickListner() {
        logd("dlogs", "addbuttonclickListner");
        populateActionDetail(insertNewAction());
        hideKeyboard();
    }


    /**
     * Reads each file ending in .json from the action data directory into a ReportActionsData
     * added to pTableDatasourceArray. Files with other names are ignored, and a file whose JSON
     * cannot be read as an object is skipped.
     */
    void LoadAllActionsData() {
        logd("dlogs", "LoadAllActionsData");
        pTableDatasourceArray.clear();

        String actionDirPath = CommonMethods.getActionDataDirPath(myContext);
        String[] jsonFiles = new File(actionDirPath).list();
        ArrayList<String> filteredFilesList = new ArrayList<String>();

        /* filter-out all *.json files */
        for (String jFile : jsonFiles) {
            if (jFile.endsWith(".json")) {
                filteredFilesList.add(jFile);
            }
        }

        for (int i = 0; i < filteredFilesList.size(); i++) {
            String jFile = filteredFilesList.get(i);
            String jFilePath = actionDirPath + File.separator + jFile;
            try {
                JSONObject a = CommonMethods.readJasonFromFile(jFilePath);
                if (a != null) {
                    String rec_id, rec_uri;
                    // getString throws JSONException when _id, _uri or _deleted is absent; the
                    // catch below then skips the whole file. The optional keys that follow fall
                    // back to an empty string instead.
                    rec_id = a.getString("_id");
                    rec_uri = a.getString("_uri");
                    boolean bIncompleteRecord = false;
                    // A record with an empty _id or _uri is still loaded, but it is flagged as
                    // incomplete.
                    if (rec_id == null || rec_id.length() <= 0 || rec_uri == null || rec_uri.length() <= 0) {
                        bIncompleteRecord = true;
                    }
                    // Counts as deleted unless _deleted is N in either letter case, so Y, yes or
                    // an empty value all count as deleted. Deleted records are still added to the
                    // list.
                    boolean rec_deleted = !a.getString("_deleted").equalsIgnoreCase("N");

                    String type = a.has("type") ? a.getString("type") : "";
                    String status = a.has("status") ? a.getString("status") : "";
                    String duedate = a.has("duedate") ? a.getString("duedate") : "";
                    String category = a.has("category") ? a.getString("category") : "";
                    String reference = a.has("reference") ? a.getString("reference") : "";
                    String action = a.has("action") ? a.getString("action") : "";
                    String details = a.has("details") ? a.getString("details") : "";
                    String comments = a.has("comments") ? a.getString("comments") : "";
                    String report = a.has("report") ? a.getString("report") : "";
                    String report_uri = a.has("report_uri") ? a.getString("report_uri") : "";
                    String assignedby = a.has("assignedby") ? a.getString("assignedby") : "";
                    String comment = a.has("comment") ? a.getString("comment") : "";
                    ArrayList<String> mImagesArray = new ArrayList<String>();
                    // Each images entry is kept in its string form. loadSavedImages joins these
                    // names to the report image directory to find the files.
                    if (a.has("images") && a.getJSONArray("images") != null && a.getJSONArray("images").length() > 0) {
                        JSONArray jsonArray = a.getJSONArray("images");
                        if (jsonArray != null) {
                            int len = jsonArray.length();
                            for (int j = 0; j < len; j++) {
                                mImagesArray.add(jsonArray.get(j).toString());
                            }
                        }
                    }
                    // The JSON file name is stored on the model so later writes, queue copies and
                    // image names all derive from the same file.
                    ReportActionsData obj = new ReportActionsData(rec_id, type, action, details, false, rec_uri, status, category, duedate, reference, comments, report, report_uri, jFile, mImagesArray, comment, assignedby, rec_deleted, bIncompleteRecord);
                    pTableDatasourceArray.add(obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills pTableGroupedDic and then calls populateFinalList. The first pass compares categories
     * ignoring case, so Fire and fire become one key, spelled the way it was first met. An empty
     * or null category goes under Untitled.
     */
    void generateActionGroups() {
        logd("dlogs", "generateActionGroups");

        if (pTableGroupedDic != null) {
            pTableGroupedDic.clear();
        }
        for (int k = 0; k < pTableDatasourceArray.size(); k++) {
            String category = pTableDatasourceArray.get(k).pActionCategory;
            if (category == null || category.length() <= 0) {
                category = "Untitled";
            }
            LinkedList<String> keys = new LinkedList<String>(pTableGroupedDic.keySet());
            boolean keypresent = false;
            for (String key : keys) {
                if (key.equalsIgnoreCase(category)) {
                    keypresent = true;
                    break;
                }
            }
            if (!keypresent) {
                ArrayList<ReportActionsData> arrActionsList = new ArrayList<ReportActionsData>();
                pTableGroupedDic.put(category, arrActionsList);
            }
        }
        // The second pass looks up each action's list using the exact-case category.
        // populateFinalList rebuilds membership from the keys alone, so these lists do not shape
        // what is shown.
        for (ReportActionsData obj : pTableDatasourceArray) {
            String category = obj.pActionCategory;
            if (category == null || category.length() <= 0) {
                category = "Untitled";
            }
            ArrayList<ReportActionsData> list = pTableGroupedDic.get(category);
            if (list == null) {
                list = new ArrayList<ReportActionsData>();
                list.add(obj);
            } else {
                list.add(obj);
            }
        }
        populateFinalList();
    }

    /**
     * Rebuilds itemsList. Every action is first sorted by summary ignoring case, and the keys are
     * sorted in plain String order. Under each key's SectionItem go the actions whose category
     * matches that key ignoring case. Example: actions b (Fire), a (no category) and c (Fire) give
     * Fire, b, c, Untitled, a.
     */
    public void populateFinalList() {
        itemsList.clear();
        Collections.sort(pTableDatasourceArray, new Comparator<ReportActionsData>() {

            @Override
            public int compare(ReportActionsData lhs, ReportActionsData rhs) {
                return lhs.pActionSummary.compareToIgnoreCase(rhs.pActionSummary);
            }
        });

        List<String> keyList = new LinkedList<String>(pTableGroupedDic.keySet());
        // Plain String order puts capitals before lower case, so a key Zone is listed ahead of a
        // key alarm.
        Collections.sort(keyList);
        for (String key : keyList) {
            itemsList.add(new SectionItem(key));
            for (ReportActionsData rActionsData : pTableDatasourceArray) {
                // Uses the same Untitled fallback as generateActionGroups, so uncategorised
                // actions land under that key.
                String category = rActionsData.pActionCategory == null || rActionsData.pActionCategory.length() <= 0 ? "Untitled" : rActionsData.pActionCategory;
                if (key.equalsIgnoreCase(category)) {
                    itemsList.add(rActionsData);
                }
            }
        }
    }

    /**
     * Creates the in-memory model for a blank action: status Assigned, category Untitled, empty id
     * and URI, no images. Its data file name is the current time in milliseconds followed by
     * .json. Nothing is written to disk or added to the lists here; the save button first writes
     * the file through getJSonObjectOfAction.
     */
    ReportActionsData insertNewAction() {
        String filename = System.currentTimeMillis() + ".json";
        ArrayList<String> mImagesArray = new ArrayList<String>();
        // Leaving id and URI empty makes adjustControls offer Delete rather than Mark Complete for
        // this action.
        ReportActionsData richPiActionsData = new ReportActionsData("", "", "", "", false, "", "Assigned", "Untitled", "", "", "", "", "", filename, mImagesArray, "", "", false, true);
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("_id", richPiActionsData.pActionID);
            jobj.put("_uri", richPiActionsData.pActionURI);
            jobj.put("_deleted", "N");
            jobj.put("type", richPiActionsData.pActionType);
            jobj.put("status", richPiActionsData.pActionStatus);
            jobj.put("assignedby", "");
            jobj.put("duedate", richPiActionsData.pActionDueDate);
            jobj.put("category", richPiActionsData.pActionCategory);
            jobj.put("reference", richPiActionsData.pActionReference);
            jobj.put("action", richPiActionsData.pActionSummary);
            jobj.put("details", richPiActionsData.pActionDetail);
            jobj.put("comments", richPiActionsData.pActionComments);
            jobj.put("comment", richPiActionsData.pActionNewComments);
            jobj.put("report", richPiActionsData.pActionReportID);
            jobj.put("report_uri", richPiActionsData.pActionReportURI);
            jobj.put("assignedby", richPiActionsData.pActionAssignedBy);
        } catch (JSONException e) {
            Logger.errorLog("insertNewAction exception" + e.getMessage());
        }
        return richPiActionsData;
    }

    /**
     * Shows the first action whose summary equals the given text exactly, with letter case
     * significant. Otherwise it shows item 1, the first action under the first header, since index
     * 0 is always a section. With an empty itemsList the detail area is hidden instead.
     */
    void selectFirstRowOrNewlyAddedActionByName(String pActionSummaryText) {
        if (itemsList.size() > 0) {
            int pselectedNewlyAddedActionIndex = -1;
            if (pActionSummaryText != null) {
                for (int i = 0; i < itemsList.size(); i++) {
                    Item obj = itemsList.get(i);
                    if (obj.isSection()) {
                    } else {
                        ReportActionsData rData = (ReportActionsData) obj;
                        if (rData.pActionSummary.compareTo(pActionSummaryText) == 0) {
                            pselectedNewlyAddedActionIndex = i;
                            break;
                        }
                    }
                }
            }
            if (pselectedNewlyAddedActionIndex >= 0)
                populateActionDetail(pselectedNewlyAddedActionIndex);
            else {
                if (itemsList.size() > 0) {
                    populateActionDetail(1);
                } else {
                    hideDetailView();
                }
            }
        } else {
            hideDetailView();
        }
    }

    /**
     * Puts the no-actions message in the summary field and hides the seven detail rows.
     * showDetailView restores the rows but not the summary text.
     */
    void hideDetailView() {
        pActionsSummaryTextFeild.setText(R.string.id_no_actions_to_display);
        detailLayout.setVisibility(View.GONE);
        dueDateLayout.setVisibility(View.GONE);
        statusLayout.setVisibility(View.GONE);
        assignedByLayout.setVisibility(View.GONE);
        newCommentLayout.setVisibility(View.GONE);
        pervCommentsTextLayout.setVisibility(View.GONE);
        pervCommentsLayout.setVisibility(View.GONE);
    }

    void showDetailView() {
        detailLayout.setVisibility(View.VISIBLE);
        dueDateLayout.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.VISIBLE);
        assignedByLayout.setVisibility(View.VISIBLE);
        newCommentLayout.setVisibility(View.VISIBLE);
        pervCommentsTextLayout.setVisibility(View.VISIBLE);
        pervCommentsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the item at pIndex in itemsList; a section header leaves the screen unchanged. Summary
     * and detail are editable only for a newly inserted action. Setting the summary and
     * new-comment fields fires their watchers, which may save. If the due date cannot be parsed,
     * the fields already filled stay as set and the due date keeps its previous text.
     */
    void populateActionDetail(int pIndex) {
        Item obj = itemsList.get(pIndex);
        if (obj.isSection()) {
        } else {
            try {
                SelectedActionData = (ReportActionsData) obj;
                if (SelectedActionData != null) {
                    showDetailView();
                    setLastSelectedAction(SelectedActionData.pActionSummary);
                    boolean enableDisable = SelectedActionData.bNewlyInserted;
                    settextToActionSummary(SelectedActionData.pActionSummary);
                    enableDisableTextAndColor(pActionsSummaryTextFeild, enableDisable);
                    enableDisableTextAndColor(text_action_heading, enableDisable);
                    pActionsDetailTextFeild.setText(SelectedActionData.pActionDetail);
                    enableDisableTextAndColor(text_detail_lable, enableDisable);
                    enableDisableTextAndColor(pActionsDetailTextFeild, enableDisable);
                    pActionsStatusTextFeild.setText(SelectedActionData.pActionStatus);
                    pActionsAssignedToTextFeild.setText(SelectedActionData.pActionAssignedBy);
                    pActionsCommentsTextview.setText(SelectedActionData.pActionComments);

                    // An empty or null stored comment clears the field, so text typed for the
                    // previously shown action does not carry over.
                    if (SelectedActionData.pActionNewComments != null && SelectedActionData.pActionNewComments.length() > 0) {
                        pAddNewCommentsTextview.setText(SelectedActionData.pActionNewComments);
                    } else {
                        pAddNewCommentsTextview.setText("");
                    }

                    // Lets the earlier comments scroll inside their own view.
                    pActionsCommentsTextview.setMovementMethod(new ScrollingMovementMethod());
                    // Thumbnails are rebuilt before adjustControls decides whether the images area
                    // is visible.
                    loadSavedImages();

                    pMarkCommentsButton = findViewById(R.id.use_complete_button);
                    adjustControls();
                    String pActionDueDate = SelectedActionData.pActionDueDate;
                    // A stored yyyy-MM-dd date is shown as the full month name, a two-digit day
                    // and the year, using the default locale. An empty date clears the field.
                    if (pActionDueDate.length() > 0) {
                        // Date Formatting
                        Date date = new SimpleDateFormat("yyyy-MM-dd").parse(pActionDueDate);
                        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
                        String text = sdf.format(date);
                        pActionsDueDateTextFeild.setText(text);
                    } else {
                        pActionsDueDateTextFeild.setText("");
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as the index version, but for an item that need not be in itemsList, such as the
     * blank action from insertNewAction. Both overloads have to be kept in step when either
     * changes.
     */
    void populateActionDetail(Item obj) {
        if (obj.isSection()) {

        } else {
            try {
                SelectedActionData = (ReportActionsData) obj;
                if (SelectedActionData != null) {
                    showDetailView();
                    setLastSelectedAction(SelectedActionData.pActionSummary);
                    boolean enableDisable = SelectedActionData.bNewlyInserted;
                    settextToActionSummary(SelectedActionData.pActionSummary);
                    enableDisableTextAndColor(pActionsSummaryTextFeild, enableDisable);
                    enableDisableTextAndColor(text_action_heading, enableDisable);
                    pActionsDetailTextFeild.setText(SelectedActionData.pActionDetail);
                    enableDisableTextAndColor(text_detail_lable, enableDisable);
                    enableDisableTextAndColor(pActionsDetailTextFeild, enableDisable);
                    pActionsStatusTextFeild.setText(SelectedActionData.pActionStatus);
                    pActionsAssignedToTextFeild.setText(SelectedActionData.pActionAssignedBy);
                    pActionsCommentsTextview.setText(SelectedActionData.pActionComments);

                    if (SelectedActionData.pActionNewComments != null && SelectedActionData.pActionNewComments.length() > 0) {
                        pAddNewCommentsTextview.setText(SelectedActionData.pActionNewComments);
                    } else {
                        pAddNewCommentsTextview.setText("");
                    }

                    pActionsCommentsTextview.setMovementMethod(new ScrollingMovementMethod());
                    loadSavedImages();
                    pMarkCommentsButton = findViewById(R.id.use_complete_button);
                    adjustControls();
                    String pActionDueDate = SelectedActionData.pActionDueDate;
                    if (pActionDueDate.length() > 0) {
                        //Date Formatting
                        Date date = new SimpleDateFormat("yyyy-MM-dd").parse(pActionDueDate);
                        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
                        String text = sdf.format(date);

                        pActionsDueDateTextFeild.setText(text);
                    } else {
                        pActionsDueDateTextFeild.setText("");
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An empty text only sets the hint and leaves whatever the field already holds. Any other text
     * replaces the field's content and fires the summary watcher.
     */
    private void settextToActionSummary(String text) {
        if (text.equals("")) {
            pActionsSummaryTextFeild.setHint(getString(R.string.id_new_action));
        } else {
            pActionsSummaryTextFeild.setText(text);
        }
    }

    /**
     * Shows the images area only when the action has images. The bottom button becomes Delete
     * Action when both id and URI are empty, as for an action from insertNewAction, and Mark
     * Complete otherwise. Nothing happens without a selected action, and pMarkCommentsButton must
     * already be bound.
     */
    void adjustControls() {
        if (SelectedActionData != null) {
            /* control the visibility of pictures */
            LinearLayout imagesLayout = findViewById(R.id.images_layout);
            ArrayList<String> imagesArr = SelectedActionData.pImagesArray;
            if (null != imagesArr && imagesArr.size() > 0) {
                imagesLayout.setVisibility(View.VISIBLE);
            } else {
                imagesLayout.setVisibility(View.GONE);
            }

            /* adjust the mark complete button */
            if (SelectedActionData.pActionID.length() == 0 && SelectedActionData.pActionURI.length() == 0) {
                pMarkCommentsButton.setText(R.string.id_delete_action);
                pMarkCommentsButton.setTextColor(ContextCompat.getColor(myContext, R.color.white));
                pMarkCommentsButton.setBackgroundResource(R.drawable.selector_cancel_aux);
                pMarkCommentsButton.setOnClickListener(null);
                pMarkCommentsButton.setOnClickListener(v -> deleteActionButtonClicked());
            } else {
                pMarkCommentsButton.setText(getString(R.string.id_mark_complete));
                pMarkCommentsButton.setTextColor(ContextCompat.getColor(myContext, R.color.white));
                pMarkCommentsButton.setBackgroundResource(R.drawable.selector_orange_new);
                pMarkCommentsButton.setOnClickListener(null);
                pMarkCommentsButton.setOnClickListener(v -> markCompleteButtonClicked());
            }

        }
    }

    /**
     * Clears the thumbnail row and adds one thumbnail per image name, in pImagesArray order. Each
     * thumbnail carries its list index, so a file that is missing or cannot be decoded leaves a
     * gap but does not shift the indexes of later images.
     */
    void loadSavedImages() {
        imageRow.removeAllViews();
        if (null == SelectedActionData) {
            return;
        }
        ArrayList<String> imagesArr = SelectedActionData.pImagesArray;
        String imagesDirPath = CommonMethods.getReportImageDirPath(myContext);
        if (imagesArr != null) {
            for (int i = 0; i < imagesArr.size(); i++) {
                String fileName = imagesArr.get(i);
                String imagePath = imagesDirPath + File.separator + fileName;
                LoadImage(imagePath, i);
            }
        }
    }

    /**
     * Removes the image at imageIndex only after deleteImageFromDirectory reports success. The row
     * is then rebuilt so each thumbnail's index matches the shortened list; otherwise later
     * thumbnails would point one past their image. The JSON is not written here: the flag is set,
     * and the next save writes the new images array.
     */
    void deleteSavedImage(int imageIndex) {
        if (null != SelectedActionData) {
            ArrayList<String> imagesArr = SelectedActionData.pImagesArray;
            if (imageIndex >= imagesArr.size()) {
                return;
            }

            String fileName = imagesArr.get(imageIndex);
            if (deleteImageFromDirectory(fileName)) {
                bIsAnyChangeInActionsData = true;
                imagesArr.remove(imageIndex);
                loadSavedImages();
                adjustControls();
            }
        }
    }

    /**
     * Returns true when the image file is not there. After deleting it, the method also deletes
     * the queued copy in the folder action_ plus the action file name without its extension, which
     * copyAddedImagesToQueueDirectory fills. If that copy exists, the result is whether it was
     * deleted, so a failed queue delete returns false even though the main file is already gone.
     */
    boolean deleteImageFromDirectory(String fileName) {
        boolean bDeleted = true;

        String imagePath = CommonMethods.getReportImageDirPath(myContext) + File.separator + fileName;
        File imageFile = new File(imagePath);
        if (imageFile.exists()) {
            bDeleted = imageFile.delete();
            if (!bDeleted) {
                Log.e(CommonMethods.TAG, "Failed to delete image (" + fileName + ") from data directory");
            } else {
                /* also delete the queued copy of the image, if there is one */
                String actionFileName = CommonMethods.stripExtension(SelectedActionData.pActionFileName);
                String queueDirPath = CommonMethods.getReportQueueDirPath(myContext);
                String imageDirName = "action_" + actionFileName;
                String imageDirPath = queueDirPath + File.separator + imageDirName;
                String queuedImagePath = imageDirPath + File.separator + fileName;
                File queuedImageFile = new File(queuedImagePath);
                if (queuedImageFile.exists()) {
                    bDeleted = queuedImageFile.delete();
                    if (!bDeleted) {
                        Log.e(CommonMethods.TAG, "Failed to delete image (" + fileName + ") from queue directory");
                    }
                }
            }
        }
        return bDeleted;
    }

    /**
     * Needs a new comment, either typed or already stored. With one, the status becomes the
     * completed text and the action is saved and queued. Without one, a message is shown and
     * nothing changes.
     */
    void markCompleteButtonClicked() {
        final boolean bHasActionNewComments = hasActionAnyNewComments();
        if (bHasActionNewComments) {
            if (SelectedActionData != null) {
                bIsAnyChangeInActionsData = true;
                SelectedActionData.pActionStatus = getString(R.string.id_completed);
                saveActionsDictionaryIfAnyChange(true, true);
            }
        } else {
            CommonMethods.showCutomMessage("", CommonMethods.INCOMPLETE_MARK_ACTION_MSG, myContext);
        }
    }

    /**
     * Stores the trimmed comment, sets the status to the updated text and saves. A comment of only
     * spaces does nothing. The watcher stores the raw text, whereas this stores it trimmed, so "
     * note " is saved as "note".
     */
    void saveAddedNewComments(boolean bNeedToQueue) {
        String newcommentsText = pAddNewCommentsTextview.getText().toString();
        if (newcommentsText.length() > 0) {
            newcommentsText = newcommentsText.trim();
            if (newcommentsText.length() > 0) {
                if (SelectedActionData != null) {
                    bIsAnyChangeInActionsData = true;
                    SelectedActionData.pActionNewComments = newcommentsText;
                    SelectedActionData.pActionStatus = getString(R.string.id_updated);
                    saveActionsDictionaryIfAnyChange(bNeedToQueue, true);
                }
            }
        }
    }

    /**
     * Does nothing for a new action whose file has not been written yet. Otherwise it writes only
     * while the change flag is set, then clears the flag, so a second call with no edit in between
     * writes nothing. When queueing, it also shows a toast and sets an OK result.
     */
    void saveActionsDictionaryIfAnyChange(boolean bNeedToQueue, boolean bWriteJson) {
        if (shouldAdd && !isNewActionaddedToFile) {
            Log.d(TAG, "save Actions Dictionary If Any Change = new action not added yet");
            return;
        }
        if (bIsAnyChangeInActionsData) {
            writeActionsDictionary(bNeedToQueue);
            bIsAnyChangeInActionsData = false;

            if (bNeedToQueue) {
                toast(getString(R.string.id_action_queued));
                setResultOK();
            }
        }
    }

    /**
     * Always sets the change flag, so the following save writes even when the text is unchanged.
     * Comment and status change only when the text differs ignoring case: a stored Done and a
     * typed done leave both untouched.
     */
    void saveEachInputOfComments(String strNewCommentsText) {
        if (SelectedActionData != null) {
            bIsAnyChangeInActionsData = true;
            if (strNewCommentsText.equalsIgnoreCase(SelectedActionData.pActionNewComments)) {
            } else {
                SelectedActionData.pActionNewComments = strNewCommentsText;
                SelectedActionData.pActionStatus = getString(R.string.id_updated);
            }
        }
    }

    /**
     * Reads the action's existing JSON file and replaces only comment, status and images, plus
     * action and details taken from the fields for a new action. All other keys keep their stored
     * values, and the object is written back to the same path. JSON and IO errors are printed and
     * end the method early.
     */
    void writeActionsDictionary(boolean bNeedToQueue) {
        if (null != SelectedActionData) {
            final String actionDirPath = CommonMethods.getActionDataDirPath(myContext);
            final String actionFile = SelectedActionData.pActionFileName;
            final String actionPath = actionDirPath + File.separator + actionFile;

            try {
                JSONObject a = CommonMethods.readJasonFromFile(actionPath);
                if (a != null) {
                    a.put("comment", SelectedActionData.pActionNewComments);
                    a.put("status", SelectedActionData.pActionStatus);
                    JSONArray imagesArray = new JSONArray(SelectedActionData.pImagesArray);
                    a.put("images", imagesArray);
                    if (SelectedActionData.bNewlyInserted) {
                        SelectedActionData.pActionSummary = pActionsSummaryTextFeild.getText().toString();
                        SelectedActionData.pActionDetail = pActionsDetailTextFeild.getText().toString();
                        a.put("action", SelectedActionData.pActionSummary);
                        a.put("details", SelectedActionData.pActionDetail);
                    }
                }
                CommonMethods.wirteJasonInFile(actionPath, a);

                // When queueing, any earlier queued copy named action_ plus the data file name is
                // deleted and the freshly written data file is copied in its place. A failed
                // delete is logged and the copy is still attempted. The images then go to the
                // matching queue folder.
                if (bNeedToQueue) {
                    String qDirPath = CommonMethods.getReportQueueDirPath(myContext);
                    String qFile = "action_" + actionFile;
                    String qPath = qDirPath + File.separator + qFile;
                    File f = new File(qPath);
                    boolean bDeleteFileStatus = true;
                    if (f.exists() && f.isFile()) {
                        bDeleteFileStatus = CommonMethods.deleteFile(qPath);
                    }
                    if (!bDeleteFileStatus) {
                        Log.e(CommonMethods.TAG, "Failed to delete action (" + actionFile + ") in action data directory");
                    }
                    CommonMethods.copyFile(actionPath, qPath);
                    ArrayList<String> arrActionImages = SelectedActionData.pImagesArray;
                    if (arrActionImages != null && arrActionImages.size() > 0) {
                        copyAddedImagesToQueueDirectory(arrActionImages, qFile);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the complete JSON for the selected action from its model; the save button uses it to
     * write a new action's first file. assignedby is put twice, and the second put, carrying the
     * model value, is the one kept. For a new action, summary and detail are first read from the
     * fields into the model.
     */
    private JSONObject getJSonObjectOfAction() {
        JSONObject a = new JSONObject();
        try {
            a.put("_id", SelectedActionData.pActionID);
            a.put("_uri", SelectedActionData.pActionURI);
            a.put("_deleted", "N");
            a.put("type", SelectedActionData.pActionType);
            a.put("status", SelectedActionData.pActionStatus);
            a.put("assignedby", "");
            a.put("duedate", SelectedActionData.pActionDueDate);
            a.put("category", SelectedActionData.pActionCategory);
            a.put("reference", SelectedActionData.pActionReference);
            a.put("action", SelectedActionData.pActionSummary);
            a.put("details", SelectedActionData.pActionDetail);
            a.put("comments", SelectedActionData.pActionComments);
            a.put("comment", SelectedActionData.pActionNewComments);
            a.put("report", SelectedActionData.pActionReportID);
            a.put("report_uri", SelectedActionData.pActionReportURI);
            a.put("assignedby", SelectedActionData.pActionAssignedBy);
            JSONArray imagesArray = new JSONArray(SelectedActionData.pImagesArray);
            a.put("images", imagesArray);
            if (SelectedActionData.bNewlyInserted) {
                SelectedActionData.pActionSummary = pActionsSummaryTextFeild.getText().toString();
                SelectedActionData.pActionDetail = pActionsDetailTextFeild.getText().toString();
                a.put("action", SelectedActionData.pActionSummary);
                a.put("details", SelectedActionData.pActionDetail);
            }
        } catch (JSONException e) {
            Logger.exceptionLog("json exceopt during getting json object from model class");
        }
        return a;
    }

    /**
     * Copies each listed image from the report image directory into the queue folder named after
     * qFile with its extension stripped, creating that folder first. A failed copy is printed and
     * the loop carries on with the next image.
     */
    void copyAddedImagesToQueueDirectory(ArrayList<String> arrActionImages, String qFile) {
        final String imageDirPath = CommonMethods.getReportImageDirPath(myContext);
        final String queueDirPath = CommonMethods.getReportQueueDirPath(myContext);
        String qImageDirName = CommonMethods.stripExtension(qFile);
        String qImageDirPath = queueDirPath + File.separator + qImageDirName;
        CommonMethods.CreateDirAtPath(qImageDirPath);

        for (int k = 0; k < arrActionImages.size(); k++) {
            String imgFile = arrActionImages.get(k);
            String qImagePath = qImageDirPath + File.separator + imgFile;
            String imgPath = imageDirPath + File.separator + imgFile;
            try {
                CommonMethods.copyFile(imgPath, qImagePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when the field holds non-blank text. Otherwise it is true when the stored comment is
     * non-empty. The stored value is not trimmed, so a stored comment made only of spaces still
     * counts.
     */
    boolean hasActionAnyNewComments() {
        boolean status = false;
        String newcommentsText = pAddNewCommentsTextview.getText().toString();
        if (newcommentsText.length() > 0) {
            newcommentsText = newcommentsText.trim();
            if (newcommentsText.length() > 0) {
                status = true;
            }
        }
        if (!status) {
            if (SelectedActionData != null) {
                String pActionNewComments = SelectedActionData.pActionNewComments;
                if (pActionNewComments != null) {
                    if (pActionNewComments.length() > 0) {
                        status = true;
                    }
                }
            }
        }
        return status;
    }

    /**
     * Deletes the data file, its queued copy, the queued image folder and each image file of the
     * selected action. Each failure is logged and the remaining deletions still run. Then
     * MainActivity is opened and this screen finishes, so the in-memory lists are left as they
     * were.
     */
    void deleteActionButtonClicked() {
        if (null != SelectedActionData) {
            boolean bDeleteStatus = true;
            final String actionDirPath = CommonMethods.getActionDataDirPath(myContext);
            final String actionFile = SelectedActionData.pActionFileName;
            final String actionPath = actionDirPath + File.separator + actionFile;
            File f = new File(actionPath);
            if (f.exists() && f.isFile()) {
                bDeleteStatus = CommonMethods.deleteFile(actionPath);
            }
            if (!bDeleteStatus) {
                Log.e(CommonMethods.TAG, "Failed to delete action (" + actionFile + ") in action data directory");
            }

            final String qDirPath = CommonMethods.getReportQueueDirPath(myContext);
            final String qFile = "action_" + actionFile;
            final String qPath = qDirPath + File.separator + qFile;
            File f1 = new File(qPath);

            bDeleteStatus = true;
            if (f1.exists() && f1.isFile()) {
                bDeleteStatus = CommonMethods.deleteFile(qPath);
            }
            if (!bDeleteStatus) {
                Log.e(CommonMethods.TAG, "Failed to delete queue action (" + actionFile + ") in action queue directory");
            }

            // The queued image folder is named as in copyAddedImagesToQueueDirectory, from the
            // queue file name without its extension, and it is removed with its contents.
            String pImageDirName = CommonMethods.stripExtension(qFile);
            String qImageDirPath = qDirPath + File.separator + pImageDirName;
            File qImageDirFile = new File(qImageDirPath);
            bDeleteStatus = true;
            if (qImageDirFile.exists()) {
                bDeleteStatus = CommonMethods.deleteRootFolder(qImageDirFile);
            }
            if (!bDeleteStatus) {
                Log.e(CommonMethods.TAG, "Failed to delete queued action images directory (" + actionFile + ") in queue directory");
            }

            ArrayList<String> arrActionImages = SelectedActionData.pImagesArray;
            if (arrActionImages != null && arrActionImages.size() > 0) {
                final String imagesDirPath = CommonMethods.getReportImageDirPath(myContext);
                for (int k = 0; k < arrActionImages.size(); k++) {
                    String imageFile = arrActionImages.get(k);
                    String imagePath = imagesDirPath + File.separator + imageFile;
                    File imageFileHandler = new File(imagePath);
                    bDeleteStatus = true;
                    if (imageFileHandler.exists() && imageFileHandler.isFile()) {
                        bDeleteStatus = CommonMethods.deleteFile(imagePath);
                    }
                    if (!bDeleteStatus) {
                        Log.e(CommonMethods.TAG, "Failed to delete action image (" + imageFile + ") in action images directory");
                    }
                }
            }
            toast("Action Deleted");
            Intent mainActivity = new Intent(myContext, MainActivity.class);
            startActivity(mainActivity);
            finish();
        }
    }

    /**
     * Shows a single-choice list of gallery or camera, and the choice is acted on only when OK is
     * pressed. When CommonMethods.isBuildBelowMarshMellow returns false, the needed permissions
     * are checked first. A missing permission goes to the matching popup, and
     * onRequestPermissionsResult resumes the launch once the permission is granted.
     */
    public void showPhotoSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set the dialog title
        builder.setTitle("Please choose")
                .setPositiveButton(getString(R.string.id_ok), (dialog, which) -> {
                    if (photoSourceIndex == 0) {
                        if (!CommonMethods.isBuildBelowMarshMellow()) {
                            // The gallery needs write storage only below API 33; from API 33 the
                            // picker opens without that check.
                            if (Build.VERSION.SDK_INT < 33 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                showPermissionPopupGallery();
                            } else {
                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                intent.setType("image/*");
                                startActivityForResult(intent, MY_REQUEST_CODE_GALLERY);
                            }
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            startActivityForResult(intent, MY_REQUEST_CODE_GALLERY);
                        }

                    } else {
                        if (!CommonMethods.isBuildBelowMarshMellow()) {
                            // The camera needs the camera permission and, below API 33, write
                            // storage as well; if either is missing, showPermissionPopup asks for
                            // it.
                            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && (Build.VERSION.SDK_INT >= 33 || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                                SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                                Date date = new Date();
                                String strDate = sdFormat.format(date);
                                // The camera app writes into an empty file named Camera_ plus the
                                // date and time to the second, with a .png extension, in the app's
                                // files directory. The file is shared through the FileProvider
                                // authority, and its path is kept in imagePath for
                                // onActivityResult.
                                File photo = new File(getFilesDir(), "Camera_" + strDate + ".png");
                                Log.e("New Camera Image Path:-", photo.getAbsolutePath());
                                try {
                                    if (!photo.exists())
                                        photo.createNewFile();
                                    imagePath = photo.getAbsolutePath();
                                    Uri tempUri = FileProvider.getUriForFile(this, "com.torteno.fileprovider", photo);
                                    // start camera intent
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                                    startActivityForResult(intent, MY_REQUEST_CODE_CAMERA);
                                } catch (Exception e) {
                                    Log.e("ERROR", "Error", e);
                                }
                            } else {
                                showPermissionPopup();
                            }
                        } else {
                            // Same camera launch, without permission checks, for builds that
                            // isBuildBelowMarshMellow reports as older.
                            SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                            Date date = new Date();
                            String strDate = sdFormat.format(date);
                            File photo = new File(getFilesDir(), "Camera_" + strDate + ".png");
                            Log.e("New Camera Image Path:-", photo.getAbsolutePath());
                            try {
                                if (!photo.exists())
                                    photo.createNewFile();
                                imagePath = photo.getAbsolutePath();
                                Uri tempUri = FileProvider.getUriForFile(this, "com.torteno.fileprovider", photo);
                                // start camera intent
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                                startActivityForResult(intent, MY_REQUEST_CODE_CAMERA);
                            } catch (Exception e) {
                                Log.e("ERROR", "Error", e);
                            }
                        }
                        // Only the camera branch resets the index; in the gallery branch it is
                        // already 0.
                        photoSourceIndex = 0;
                    }
                });
        // The choice index follows the order of photoSourceChoices: 0 opens the gallery and 1 opens the
        // camera. The dialog starts with item 0 checked.
        builder.setSingleChoiceItems(photoSourceChoices.toArray(new String[photoSourceChoices.size()]), 0, (dialog, which) -> photoSourceIndex = which);
        // Create the AlertDialog and show it
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * The permission is requested; when Android would show a rationale, it is also listed in a
     * message. The trailing ", " is cut before display, so "Storage, " shows as "Storage".
     */
    private void showPermissionPopupGallery() {
        String errorpermissions = "";
        if (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(myContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                errorpermissions = errorpermissions + "Storage, ";
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_REQUEST_CODE_GALLERY);
        }

        if (errorpermissions.length() > 0) {
            errorpermissions = errorpermissions.substring(0, errorpermissions.length() - 2);
            Utils.showMessageBox(this, getString(R.string.id_need_pemission_msg) + errorpermissions + " permissions.");
        }
    }

    /**
     * Below API 33 storage is requested first, and camera only once storage is granted, because
     * the branches form one else-if chain. From API 33 storage is never granted, so only camera
     * is requested. When Android would show a rationale, the permission is also listed in a
     * message.
     */
    private void showPermissionPopup() {
        String errorpermissions = "";
        if (Build.VERSION.SDK_INT < 33 && ContextCompat.checkSelfPermission(myContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                errorpermissions = errorpermissions + "Storage, ";
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_REQUEST_CODE_STORAGE);
        } else if (ContextCompat.checkSelfPermission(myContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
                errorpermissions = errorpermissions + "Camera, ";
            requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_REQUEST_CODE_CAMERA);
        }

        if (errorpermissions.length() > 0) {
            errorpermissions = errorpermissions.substring(0, errorpermissions.length() - 2);
            Utils.showMessageBox(this, getString(R.string.id_need_pemission_msg) + errorpermissions + " permissions.");
        }
    }

    /**
     * Resumes whatever was waiting on a permission. For the gallery and camera codes, the picker
     * or camera is launched only if the first result is granted; if it is denied, nothing further
     * happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == MY_REQUEST_CODE_GALLERY) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                startActivityForResult(intent, MY_REQUEST_CODE_GALLERY);

            }
        } else if (requestCode == MY_REQUEST_CODE_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                Date date = new Date();
                String strDate = sdFormat.format(date);
                File photo = new File(getFilesDir(), "Camera_" + strDate + ".png");
                Log.e("New Camera Image Path:-", photo.getAbsolutePath());
                try {
                    if (!photo.exists())
                        photo.createNewFile();
                    imagePath = photo.getAbsolutePath();
                    Uri tempUri = FileProvider.getUriForFile(this, "com.torteno.fileprovider", photo);
                    // start camera intent
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                    startActivityForResult(intent, MY_REQUEST_CODE_CAMERA);
                } catch (Exception e) {
                    Log.e("ERROR", "Error", e);
                }

            }
        } else if (requestCode == MY_REQUEST_CODE_STORAGE) {
            String errorpermissions = "";
            // For the storage code the camera launches when the camera permission is already held,
            // whatever the storage result was. Otherwise, from API 33 nothing happens. Below API
            // 33 the camera permission is requested next, with a message when Android would show a
            // rationale.
            if (ContextCompat.checkSelfPermission(myContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                Date date = new Date();
                String strDate = sdFormat.format(date);
                File photo = new File(getFilesDir(), "Camera_" + strDate + ".png");
                Log.e("New Camera Image Path:-", photo.getAbsolutePath());
                try {
                    if (!photo.exists())
                        photo.createNewFile();
                    imagePath = photo.getAbsolutePath();
                    Uri tempUri = FileProvider.getUriForFile(this, "com.torteno.fileprovider", photo);
                    // start camera intent
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                    startActivityForResult(intent, MY_REQUEST_CODE_CAMERA);
                } catch (Exception e) {
                    Log.e("ERROR", "Error", e);
                }
            } else if (Build.VERSION.SDK_INT >= 33) {

            } else if (ContextCompat.checkSelfPermission(myContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
                    errorpermissions = errorpermissions + "Camera, ";
                requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_REQUEST_CODE_CAMERA);
            }

            if (errorpermissions.length() > 0) {
                errorpermissions = errorpermissions.substring(0, errorpermissions.length() - 2);
                Utils.showMessageBox(this, getString(R.string.id_need_pemission_msg) + errorpermissions + " permissions.");
            }
        }
    }

    /**
     * Handles only RESULT_OK. The picked or captured image is copied to a fresh name from
     * getUniqueImageNamePath by fixAndSaveImageToDirectory. Only when that returns true is the new
     * file name added to pImagesArray, a thumbnail added, the action saved without queueing and
     * the images row shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {

            if (MY_REQUEST_CODE_GALLERY == requestCode) {
                Uri uri = data.getData();
                // A picked image is first resolved to a file path; a null or empty path skips the
                // copy.
                String realPath = RealPathUtil.getPath(myContext, uri);
                String copiedImagePath = getUniqueImageNamePath();
                if (realPath != null && realPath.length() > 0 && CommonMethods.fixAndSaveImageToDirectory(realPath, copiedImagePath)) {
                    if (SelectedActionData != null) {
                        SelectedActionData.pImagesArray.add(CommonMethods.getFileName(copiedImagePath));
                    }
                    // The index is the new last position, so the thumbnail's long-press delete
                    // targets the image just added.
                    LoadImage(copiedImagePath, SelectedActionData.pImagesArray.size() - 1);
                    bIsAnyChangeInActionsData = true;
                    saveActionsDictionaryIfAnyChange(false, true);
                    adjustControls();
                }
            } else if (MY_REQUEST_CODE_CAMERA == requestCode) {
                // copiedImagePath is the destination in the images directory. The field
                // imagePath is the temporary camera file set before the camera was launched.
                String copiedImagePath = getUniqueImageNamePath();
                if (imagePath != null && imagePath.length() > 0 && CommonMethods.fixAndSaveImageToDirectory(imagePath, copiedImagePath)) {
                    if (SelectedActionData != null) {
                        SelectedActionData.pImagesArray.add(CommonMethods.getFileName(copiedImagePath));
                    }
                    LoadImage(copiedImagePath, SelectedActionData.pImagesArray.size() - 1);
                    bIsAnyChangeInActionsData = true;
                    saveActionsDictionaryIfAnyChange(false, true);
                    adjustControls();
                }
            }

        }
    }


    /**
     * Decodes the file only if it exists; a missing file adds no thumbnail.
     */
    void LoadImage(String imagePath, int index) {
        File f1 = new File(imagePath);
        if (f1.exists()) {
            Bitmap imageBitmap = CommonMethods.decodeFile(f1.getAbsolutePath());
            SetImageView(imageBitmap, index);
        }
    }

    /**
     * Adds a thumbnail 65 by 65 pixels, with a 10-pixel left margin, to the row, but only when the
     * bitmap decoded. The index is captured for the long-press delete.
     */
    public void SetImageView(Bitmap bitmap, final int nImageIndex) {
        ImageView imageView = new ImageView(myContext);
        LinearLayout.LayoutParams subparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subparams.height = 65;
        subparams.width = 65;
        subparams.gravity = Gravity.CENTER;
        subparams.setMargins(10, 0, 0, 0);
        imageView.setLayoutParams(subparams);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View arg0) {
                    // Returning false leaves the long press unconsumed.
                    showcustommsgYesNo(nImageIndex);
                    return false;
                }
            });
            imageRow.addView(imageView);
        }
    }

    /**
     * Tries action_ plus the action file name without its extension, then _0.jpg up to _999.jpg,
     * in the image directory. It returns the first path with no file, so a freed number is reused:
     * with _0 deleted and _1 present, _0 is returned. The result is an empty string when no action
     * is selected or all 1000 names exist.
     */
    String getUniqueImageNamePath() {
        String uniqueImagePath = "";
        if (null != SelectedActionData) {
            String actionFileName = CommonMethods.stripExtension(SelectedActionData.pActionFileName);
            String imagesDirPath = CommonMethods.getReportImageDirPath(myContext);

            String imageFileName = "";
            for (int index = 0; index < 1000; index++) {
                imageFileName = "action_" + actionFileName + "_" + index + ".jpg";
                String finalImagePath = imagesDirPath + File.separator + imageFileName;
                File imagefile = new File(finalImagePath);
                if (!imagefile.exists()) {
                    uniqueImagePath = finalImagePath;

                    break;
                }
            }
        }
        return uniqueImagePath;
    }


    /**
     * The dialog cannot be dismissed with back or an outside tap. Delete removes the image at
     * nImageIndex, and Cancel just closes.
     */
    public void showcustommsgYesNo(final int nImageIndex) {

        AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
        builder.setMessage(getString(R.string.id_do_you_want_delete_this_picture)).setCancelable(false).setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteSavedImage(nImageIndex);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();


    }

    /**
     * Back closes the screen without saving. Save first writes a new action's complete JSON file,
     * once, and sets isNewActionaddedToFile so later edits can be saved. This happens before the
     * checks, so the file exists even if they fail. Then the summary must be non-empty and a new
     * comment present before saveAddedNewComments(true) saves and queues.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backLayout:
            case R.id.backImg:
                finish();
                break;
            case R.id.use_save_button:
                if (shouldAdd && !isNewActionaddedToFile) {
                    CommonMethods.wirteJasonInFile((CommonMethods.getActionDataDirPath(myContext) + File.separator + SelectedActionData.pActionFileName), getJSonObjectOfAction());
                    isNewActionaddedToFile = true;
                }
                final boolean bHasActionAnyNewCommentsInSaveSection = hasActionAnyNewComments();
                if (pActionsSummaryTextFeild.getText().toString().length() > 0) {
                    if (bHasActionAnyNewCommentsInSaveSection) {
                        saveAddedNewComments(true);
                    } else {
                        CommonMethods.showCutomMessage("", CommonMethods.INCOMPLETE_SAVE_ACTION_MSG, myContext);
                    }
                } else {
                    CommonMethods.showCutomMessage("", getString(R.string.id_you_need_add_action_name), myContext);
                }
                break;
            default:
        }
    }
}
