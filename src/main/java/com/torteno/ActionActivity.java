/*
 * Shows locally stored actions, each read from one JSON file in the action data directory, as a
 * category-sectioned list in a sliding menu pane beside a detail pane. LoadAllActionsData parses
 * the files, generateActionGroups builds the category keys, and populateFinalList turns them into
 * itemsList, the header-and-row list the adapter shows. Selecting a row makes it
 * SelectedActionData, which the edit, image and save methods then read and change. Edits raise
 * bIsAnyChangeInActionsData, and saveActionsDictionaryIfAnyChange writes the file and clears that
 * flag. Completing or saving a comment also copies the file and its images into the report queue
 * directory and returns to MainActivity.
 */
package com.torteno;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.torteno.updatedDesign.BaseActivity;
import com.torteno.updatedDesign.dashboard.MainActivity;
import com.torteno.updatedDesign.Utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The root view is a MyHorizontalScrollView that holds the list pane (menu) and the detail pane
 * (action_detail) side by side, and action_button slides between them.
 */
public class ActionActivity extends BaseActivity {
    /**
     * ListView to list the actions
     */
    ListView action_list;
    /**
     * Views for Horizontal scrolling
     */
    MyHorizontalScrollView scrollView;
    /**
     * Left pane, inflated from horz_scroll_menu, holding the action list, the search box and the
     * add and home buttons.
     */
    View menu;
    /**
     * Right pane, inflated from action_detail, whose fields show and edit SelectedActionData.
     */
    View action_detail;

    /**
     * UIElements
     */
    EditText pActionsSummaryTextFeild;
    EditText pActionsDetailTextFeild;
    EditText pAddNewCommentsTextview;
    TextView pActionsCommentsTextview;
    TextView pActionsDueDateTextFeild;
    TextView pActionsStatusTextFeild;
    TextView pActionsAssignedToTextFeild;
    /**
     * One object per parsed action file, refilled by LoadAllActionsData and sorted in place by
     * summary in populateFinalList.
     */
    ArrayList<ReportActionsData> pTableDatasourceArray;
    /**
     * Category name to actions; populateFinalList reads only its key set, so each key becomes one
     * section header.
     */
    Map<String, ArrayList<ReportActionsData>> pTableGroupedDic;
    /**
     * Mixes SectionItem headers and ReportActionsData rows; the int positions used by
     * populateActionDetail and the list click handler index into this list.
     */
    ArrayList<Item> itemsList;                          /** @brief Final list to show **/
    /**
     * Stays null until populateActionDetail selects a row; the save, image and delete methods skip
     * their work while it is null.
     */
    ReportActionsData SelectedActionData;               /** @brief Selected Action in TableView **/
    ImageButton btn_remove_comment;

    /** Buttons for Navigation **/
    Button action_button;
    Button send_recive_button;
    Button template_button;
    Button reports_button;
    ImageView clear_search;

    /** Used For Enabling Images Buttons For Reponden***/
    int nSelectedDeleteMenuTag;
    boolean bEnbalePhotoForResponder;
    /**
     * Absolute path of the empty file handed to the camera app, set just before each capture
     * intent and read back in onActivityResult.
     */
    String imagePath;
    /** Boolean flag if any change in data **/
    boolean bIsAnyChangeInActionsData;

    /** Budles of Images View and Index**/
    LinearLayout imageRow;
    int nImageIndex;
    int nNumberOfImagesToShow;

    /**
     * Replaced by a new ActionListAdapter after most edits so the list shows changed summaries;
     * the search watcher calls filter on whichever instance is current.
     */
    ActionListAdapter adapter;
    EditText search_text;
    TextView search_category_text;
    int search_click;
    private GoogleApiClient client;

    List<String> sortedKeys;
    /**
     * These codes serve both permission requests and activity results: 10 for the storage request
     * and the gallery pick, 20 for the camera request and the capture, 30 only for the storage
     * request made on the camera path.
     */
    int MY_REQUEST_CODE_GALLERY = 10;
    int MY_REQUEST_CODE_STORAGE = 30;
    int MY_REQUEST_CODE_CAMERA = 20;
    Button pMarkCommentsButton;
    Button pSaveCommentsButton;

    /** Image Source Choices **/
    final CharSequence[] photoSourceChoices = {"Select an image", "Take a picture"};
    /**
     * Index into photoSourceChoices picked in the dialog's radio list; the OK handler reads it
     * when the user confirms.
     */
    int photoSourceIndex = 0;
    AlertDialog alert2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent because it becomes the content view itself; the two panes are
        // added to it later through initViews.
        scrollView = (MyHorizontalScrollView) inflater.inflate(R.layout.activity_action, null);
        setContentView(scrollView);

        /** Add Any Exception Handler **/
        addExceptionConfiguration();

        /** Initialize Data Sources **/
        pTableDatasourceArray = new ArrayList<>();
        pTableGroupedDic = new HashMap<>();
        itemsList = new ArrayList<>();

        /** Load data **/
        LoadAllActionsData();
        generateActionGroups();


        /** Initialize Scroll Views To display side by side **/
        menu = inflater.inflate(R.layout.horz_scroll_menu, null);
        action_detail = inflater.inflate(R.layout.action_detail, null);

        /** Componenets method starts here **/
        pActionsSummaryTextFeild = action_detail.findViewById(R.id.text_action_heading_text);
        pActionsDetailTextFeild = action_detail.findViewById(R.id.text_detail_text);
        pActionsDueDateTextFeild = action_detail.findViewById(R.id.text_due_text);
        pActionsStatusTextFeild = action_detail.findViewById(R.id.text_status_text);
        pActionsAssignedToTextFeild = action_detail.findViewById(R.id.text_assigned_by_text);

        clear_search = menu.findViewById(R.id.clear_serch);
        pAddNewCommentsTextview = action_detail.findViewById(R.id.text_new_comments_text);
        pActionsCommentsTextview = action_detail.findViewById(R.id.text_comments_text);
        btn_remove_comment= action_detail.findViewById(R.id.btn_remove_comment);
        imageRow = action_detail.findViewById(R.id.contents);
        /** Button that slides the menu in and out **/
        action_button = action_detail.findViewById(R.id.action_button);
        action_button.setOnClickListener(new ClickListenerForScrolling(scrollView, menu));
        action_list = menu.findViewById(R.id.list); /** To display action items **/
        TextView this_activity_text = menu.findViewById(R.id.text_heading);
        this_activity_text.setText("Actions");
        search_text = menu.findViewById(R.id.searchtemplate);
        search_category_text = menu.findViewById(R.id.search_category_text);



        /**** Apply Listeners method starts here ****/
        search_text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                v.setFocusable(true);
                v.setFocusableInTouchMode(true);
                return false;
            }
        });

        clear_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text runs the search watcher, which resets the adapter filter to
                // show every row again.
                search_text.setText("");
                try {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // check if no view has focus:
                    View view = getCurrentFocus();
                    if (view != null) {
                        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                search_text.setFocusable(false);
            }
        });

        search_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The query is lowercased with the default locale before filtering, so "PUMP" and
                // "pump" give the same rows.
                String text = search_text.getText().toString()
                        .toLowerCase(Locale.getDefault());
                adapter.filter(text);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Handles Enter in the summary field: a typed line break is undone, and for a newly
        // inserted action every other edit is written straight to its file.
        pActionsSummaryTextFeild.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                String txt=pActionsSummaryTextFeild.getText().toString();
                // Example: the stored summary is "Fix pump" and Enter gives "Fix pump\n"; the
                // field is reset to "Fix pump" with the cursor at the end, and that setText runs
                // this watcher again without the line break.
                if(SelectedActionData != null && (txt.endsWith("\r") || txt.endsWith("\n")))
                {
                    String actiontext=	SelectedActionData.pActionSummary;
                    if(actiontext.endsWith("\r"))
                    {
                        // String.replace removes every "\r" in the summary, not only the last one.
                        actiontext=actiontext.replace("\r","");
                    }
                    else if(actiontext.endsWith("\n"))
                    {
                        actiontext=actiontext.replace("\n","");
                    }
                    pActionsSummaryTextFeild.setText(actiontext);
                    pActionsSummaryTextFeild.setSelection(pActionsSummaryTextFeild.getText().length());
                }
                Log.e(CommonMethods.TAG, "Summry Text = "+ pActionsSummaryTextFeild.getText().toString());
                // Only newly inserted actions have an editable summary, so only they are updated,
                // remembered in preferences by the new summary and saved on each change.
                if(SelectedActionData != null && SelectedActionData.bNewlyInserted == true)
                {
                    bIsAnyChangeInActionsData = true;
                    SelectedActionData.pActionSummary = pActionsSummaryTextFeild.getText().toString();
                    adapter = new ActionListAdapter(ActionActivity.this,itemsList);
                    action_list.setAdapter(adapter);
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ActionActivity.this).edit();
                    edit.putString("lastSelectedAction", SelectedActionData.pActionSummary);
                    edit.apply();
                    saveActionsDictionaryIfAnyChange(false, true);
                }
            }
        });

        // Saves the pending comment on every change; populateActionDetail's setText on this field
        // also reaches this watcher, so selecting an action writes it back through
        // saveEachInputOfComments.
        pAddNewCommentsTextview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.e(CommonMethods.TAG, "NewComment Text = "+ pAddNewCommentsTextview.getText().toString());
                // saveEachInputOfComments always raises the dirty flag when an action is selected,
                // so the save call below writes the file even when the text is unchanged.
                saveEachInputOfComments(pAddNewCommentsTextview.getText().toString());
                adapter = new ActionListAdapter(ActionActivity.this,itemsList);
                action_list.setAdapter(adapter);
                if(SelectedActionData != null) {
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ActionActivity.this).edit();
                    edit.putString("lastSelectedAction", SelectedActionData.pActionSummary);
                    edit.apply();
                }
                saveActionsDictionaryIfAnyChange(false, true);
                // The remove button is shown only while there is pending comment text to clear.
                if(pAddNewCommentsTextview.getText().toString().length()>0){
                    btn_remove_comment.setVisibility(View.VISIBLE);}
                else{
                    btn_remove_comment.setVisibility(View.GONE);
                }
            }
        });
        btn_remove_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText("") already runs the comment watcher, which saves the empty comment; the
                // calls after it repeat that save.
                pAddNewCommentsTextview.setText("");
                btn_remove_comment.setVisibility(View.GONE);
                saveEachInputOfComments(pAddNewCommentsTextview.getText().toString());
                adapter = new ActionListAdapter(ActionActivity.this,itemsList);
                action_list.setAdapter(adapter);
                if(SelectedActionData != null) {
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ActionActivity.this).edit();
                    edit.putString("lastSelectedAction", SelectedActionData.pActionSummary);
                    edit.apply();
                }
                saveActionsDictionaryIfAnyChange(false, true);
            }
        });
        Button image_capture_button= action_detail.findViewById(R.id.image_capture_button);
        image_capture_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showPhotoSourceDialog();
            }
        });

        /**** Tabkar Button Click Listeners ****/
        send_recive_button = action_detail.findViewById(R.id.send_button);
        // Each navigation button starts its screen and finishes this one, so this activity is not
        // left underneath it.
        send_recive_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActionActivity.this, SendReciveActivity.class);
                startActivity(intent);
                finish();
            }
        });

        template_button = action_detail.findViewById(R.id.template_button);
        template_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActionActivity.this, TemplateActivty.class);
                startActivity(intent);
                finish();
            }
        } );

        reports_button = action_detail.findViewById(R.id.reports_button);
        reports_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActionActivity.this, com.torteno.updatedDesign.report.AddEditReportActivity.class);
                // An empty ReportName extra is passed to the report editor.
                intent.putExtra("ReportName", "");
                startActivity(intent);
                finish();
            }
        } );

        /****** Top Tabkar Listners *****/
        Button create_button= menu.findViewById(R.id.add_button);
        create_button.setVisibility(View.VISIBLE);
        // Adds a new action: insertNewAction writes its file, and then everything is reloaded from
        // disk so the list shows the new entry.
        create_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The returned object is not the one placed in the list, since LoadAllActionsData
                // parses fresh objects; only its summary, "New Action", is used to find the row.
                ReportActionsData newAction_data = insertNewAction();
                LoadAllActionsData();
                generateActionGroups();
                adapter = new ActionListAdapter(ActionActivity.this,itemsList);
                action_list.setAdapter(adapter);
                // Selection is by exact summary, so when several actions are called "New Action"
                // the first one in itemsList order is selected.
                selectFirstRowOrNewlyAddedActionByName(newAction_data.pActionSummary);
                try{
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    // check if no view has focus:
                    View view = getCurrentFocus();
                    if (view != null) {
                        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }catch(Exception e){e.printStackTrace();}

                /* to show detail view when insert button is clicked*/
                action_button.performClick();
            }
        });

        Button home_button= menu.findViewById(R.id.home_button);
        home_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActionActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        /****(Action list) Click Listeners****/
        action_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.e(CommonMethods.TAG, "Item #" + i + "is clicked");
                // The keyboard is hidden so it does not cover the detail pane after it slides in.
                try{
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    // check if no view has focus:
                    View view2 = getCurrentFocus();
                    if (view2 != null) {
                        inputManager.hideSoftInputFromWindow(view2.getWindowToken(), 0);
                    }
                }catch(Exception e){e.printStackTrace();}


                // Clearing the search also resets the adapter filter through the search watcher.
                // The row tapped is one of the filtered list; its place in itemsList is taken first.
                i = itemsList.indexOf(adapter.getItem(i));
                search_text.setText("");
                search_text.setFocusable(false);
                // A tapped section header makes populateActionDetail do nothing, but the panes
                // still slide below.
                populateActionDetail(i);
                /* to show detail view when action button is clicked*/
                action_button.performClick();
            }
        });

        /**** Setting Actions list adapter method  ****/
        adapter = new ActionListAdapter(this,itemsList);
        action_list.setAdapter(adapter);

        /**** Views For Horizontal Layout Scrolling ****/
        View[] children = new View[] { menu, action_detail };
        int scrollToViewIdx = 1;
        scrollView.initViews(children, scrollToViewIdx, new ActionActivity.SizeCallbackForMenu(action_button));

        /* Refresh Detail View for last selected action*/
        String lastSelectedAction  = PreferenceManager.getDefaultSharedPreferences(this).getString("lastSelectedAction", null);
        selectFirstRowOrNewlyAddedActionByName(lastSelectedAction);
        // The remove button's visibility must match the comment text restored by the selection
        // above.
        if(pAddNewCommentsTextview.getText().toString().length()>0){
            btn_remove_comment.setVisibility(View.VISIBLE);}
        else{
            btn_remove_comment.setVisibility(View.GONE);
        }
        // The client is built here and connected in onStart.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

    }

    /**
     * @brief  Method Will Add Exceptional Handler
     */
    public void addExceptionConfiguration()
    {
        // The handler is installed only when the current default is not already a
        // CustomExceptionHandler, so recreating the activity does not stack handlers.
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(currentHandler instanceof CustomExceptionHandler))
        {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(CommonMethods.getLogDirPath(this), ""));
        }
    }

    /**
     *  Load all Actions Data from Data directory
     */
    void LoadAllActionsData() {
        // Cleared first so that a reload, for example after creating an action, does not duplicate
        // entries.
        pTableDatasourceArray.clear();
        String ActionsDataDir = CommonMethods.getActionDataDirPath(this);
        File ActionsDir = new File(ActionsDataDir);
        // The action directory must exist as a directory: File.list returns null otherwise, and
        // the loop below iterates the array directly.
        String[] fileArray = ActionsDir.list();
        ArrayList<String> filesArray = new ArrayList<>();
        for(String fileName : fileArray)
        {
            if(fileName.endsWith(".json"))
            {
                /** Add files only with extensions. json  **/
                filesArray.add(fileName);
            }
        }

        /** Read Each File **/
        for(int i = 0; i < filesArray.size(); i++) {
            /** Get File Name **/
            String actionFileName = filesArray.get(i);
            String actionFilePath = ActionsDataDir + File.separator + actionFileName;
            try {
                JSONObject actionJsonObj = CommonMethods.readJasonFromFile(actionFilePath);
                // A file that readJasonFromFile cannot read is skipped without stopping the load.
                if (actionJsonObj == null) continue;
                //Action File ID
                String pActionID = actionJsonObj.getString("_id");
                //Getting Action File URI
                String pActionURI = actionJsonObj.getString("_uri");

                boolean newlyInserted = false;
                // An empty id or an empty uri marks the action as newly inserted, which makes its
                // summary and detail editable; adjustControls needs both empty to offer Delete
                // instead of Mark Complete.
                if(pActionID == null || pActionID.length() <= 0)
                {
                    newlyInserted = true;
                }
                if(pActionURI == null || pActionURI.length() <= 0)
                {
                    newlyInserted = true;
                }
                //Getting deleted status for File
                String deleted = actionJsonObj.getString("_deleted");
                boolean bDeleted = false;
                // Any value other than "N", in either case, counts as deleted: "n" gives false and
                // "Y" gives true.
                if(!deleted.equalsIgnoreCase("N"))
                {
                    bDeleted = true;
                }
                // The remaining keys are optional and default to an empty string, so the display
                // code never meets a null for them.
                String pActionType = "";
                if(actionJsonObj.has("type"))
                {
                    pActionType = actionJsonObj.getString("type");
                }
                String pActionStatus = "";
                if(actionJsonObj.has("status"))
                {
                    pActionStatus = actionJsonObj.getString("status");
                }
                String pActionDueDate = "";
                if(actionJsonObj.has("duedate"))
                {
                    pActionDueDate = actionJsonObj.getString("duedate");
                }
                String pActionCategory = "";
                if(actionJsonObj.has("category"))
                {
                    pActionCategory = actionJsonObj.getString("category");
                }
                String pActionReference = "";
                if(actionJsonObj.has("reference"))
                {
                    pActionReference = actionJsonObj.getString("reference");
                }

                String pActionSummary = "";
                if(actionJsonObj.has("action"))
                {
                    pActionSummary = actionJsonObj.getString("action");
                }
                String pActionDetail = "";
                if(actionJsonObj.has("details"))
                {
                    pActionDetail = actionJsonObj.getString("details");
                }
                String pActionComments = "";
                if(actionJsonObj.has("comments"))
                {
                    pActionComments = actionJsonObj.getString("comments");
                }
                String pActionReportID = "";
                if(actionJsonObj.has("report"))
                {
                    pActionReportID = actionJsonObj.getString("report");
                }
                String pActionReportURI = "";
                if(actionJsonObj.has("report_uri"))
                {
                    pActionReportURI = actionJsonObj.getString("report_uri");
                }
                String pActionAssignedBy = "";
                if(actionJsonObj.has("assignedby"))
                {
                    pActionAssignedBy = actionJsonObj.getString("assignedby");
                }
                String pActionNewComments = "";
                // "comments" holds the earlier comment text shown read-only, while "comment" holds
                // the pending new comment that the user edits.
                if(actionJsonObj.has("comment"))
                {
                    pActionNewComments = actionJsonObj.getString("comment");
                }
                ArrayList<String> pImagesArray = new ArrayList<>();
                // Image entries are kept as file names and resolved against the report image
                // directory when thumbnails load.
                if(actionJsonObj.has("images") && actionJsonObj.getJSONArray("images") != null && actionJsonObj.getJSONArray("images").length() > 0)
                {
                    pImagesArray = new ArrayList<>();
                    JSONArray imageNamesArray = actionJsonObj.getJSONArray("images");
                    if(imageNamesArray != null) {
                        for (int idx = 0, aryLen = imageNamesArray.length(); idx < aryLen; idx++) {
                            String eachImageName = imageNamesArray.get(idx).toString();
                            pImagesArray.add(eachImageName);
                        }
                    }
                }
                // The last two arguments are the deleted flag and the newly inserted flag computed
                // above.
                ReportActionsData actionData = new ReportActionsData(pActionID, pActionType, pActionSummary, pActionDetail, false,
                        pActionURI, pActionStatus, pActionCategory, pActionDueDate, pActionReference,
                        pActionComments, pActionReportID, pActionReportURI, actionFileName, pImagesArray, pActionNewComments,
                        pActionAssignedBy, bDeleted, newlyInserted);
                pTableDatasourceArray.add(actionData);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * @brief Generate Action Groups From All List
     */
    void generateActionGroups()
    {
        // Grouping starts from an empty map each time, so a category that no longer has any action
        // loses its header.
        if(pTableGroupedDic != null)
        {
            pTableGroupedDic.clear();
        }
        // First pass: creates one empty group per distinct category, using "Untitled" for an
        // action with no category.
        for (int i = 0; i < pTableDatasourceArray.size(); i++)
        {
            ReportActionsData eachAction = pTableDatasourceArray.get(i);
            String pCategory = eachAction.pActionCategory;
            if(pCategory == null || pCategory.length() <= 0)
            {
                pCategory = "Untitled";
            }
            /** Check if there is a group for section with cDisplayString **/
            Iterator iterator = new LinkedList( pTableGroupedDic.keySet()).iterator();
            boolean isExist = false;
            while(iterator.hasNext()){
                String objKey = (String)iterator.next();
                if(objKey.equalsIgnoreCase(pCategory)) {
                    isExist = true;
                    break;
                }
            }
            /** If dont have any group then add one  Key Category**/
            if(!isExist) {
                /** Group don't exist so create one  **/
                ArrayList<ReportActionsData> pActionsArray = new ArrayList<>();
                pTableGroupedDic.put(pCategory, pActionsArray);
            }
        }

        /** Now add actions for each category to its group **/
        Iterator iterator = pTableDatasourceArray.iterator();
        while(iterator.hasNext()){
            ReportActionsData eachAction = (ReportActionsData )iterator.next();
            String pCategory = eachAction.pActionCategory;
            if(pCategory == null || pCategory.length() <= 0)
            {
                pCategory = "Untitled";
            }
            /** Now Get Group For Section Display String **/
            ArrayList<ReportActionsData> pActionsArray = pTableGroupedDic.get(pCategory);
            if(pActionsArray == null)
            {
                /** If you do not have group with such section String **/
                pActionsArray = new ArrayList<>();
                pActionsArray.add(eachAction);
            }else
            {
                pActionsArray.add(eachAction);
            }
        }

        /** Populate Final Data source Array List to show **/
        populateFinalList();
    }


    /**
     * @brief Populate Final Row List
     */
    public void populateFinalList()
    {
        // Cleared first because itemsList is the list the adapter shows; rows are appended below
        // in display order.
        itemsList.clear();
        // Sort all actions by summary
        ArrayList<ReportActionsData> pActionList =  pTableDatasourceArray;
        Collections.sort(pActionList, new Comparator<ReportActionsData>() {
            @Override
            public int compare(ReportActionsData lhs, ReportActionsData rhs) {
                return lhs.pActionSummary.compareToIgnoreCase(rhs.pActionSummary);
            }
        });
        // Now for Group of  pTableDatasourceArray Generate Cell Group
        sortedKeys=new LinkedList<String>(pTableGroupedDic.keySet());
        Collections.sort(sortedKeys);
        // Each header is followed by its actions in summary order; with actions C (Untitled), B
        // and A (Electrical) the result is [Electrical, A, B, Untitled, C], so index 0 is always a
        // header.
        for(String objKey : sortedKeys)
        {
            itemsList.add(new SectionItem(objKey)); /** Adding Group Category **/

            for(ReportActionsData eachAction: pActionList)
            {
                String pCategory = eachAction.pActionCategory;
                if(pCategory == null || pCategory.length() <= 0)
                {
                    pCategory = "Untitled";
                }
                // Matching ignores case, as the keys do, so each action appears under exactly one
                // header.
                if(objKey.equalsIgnoreCase(pCategory))
                {
                    itemsList.add((Item)eachAction);
                }
            }
        }
    }

    /**
     * @brief  Inserting New Action
     * @return return newly inserted object
     */
    ReportActionsData insertNewAction() {
        /** Generate a file for Action at data directory**/
        String sFileName = System.currentTimeMillis() + ".json";
        ArrayList<String> imageNamesArray = new ArrayList<>();

        // Empty id and uri make it newly inserted and deletable; the defaults give the summary
        // "New Action", the status "Assigned" and the category "Untitled", and the last two
        // arguments mark it as not deleted and as newly inserted.
        ReportActionsData insertedObject = new ReportActionsData("", "", "New Action", "",
                false, "", "Assigned", "Untitled", "", "", "", "",
                "", sFileName, imageNamesArray, "", "", false, true);
        String actionsDataDir = CommonMethods.getActionDataDirPath(this);
        try{
            // Written with the keys LoadAllActionsData requires, and with _deleted "N" so the
            // reload does not treat it as deleted; there is no "images" key, so it loads with no
            // images.
            JSONObject actionJSONObj = new JSONObject();
            actionJSONObj.put("_id",insertedObject.pActionID);
            actionJSONObj.put("_uri",insertedObject.pActionURI);
            actionJSONObj.put("_deleted","N");
            actionJSONObj.put("type",insertedObject.pActionType);
            actionJSONObj.put("status",insertedObject.pActionStatus);
            actionJSONObj.put("assignedby","");
            actionJSONObj.put("duedate", insertedObject.pActionDueDate);
            actionJSONObj.put("category",insertedObject.pActionCategory);
            actionJSONObj.put("reference",insertedObject.pActionReference);
            actionJSONObj.put("action", insertedObject.pActionSummary);
            actionJSONObj.put("details",insertedObject.pActionDetail);
            actionJSONObj.put("comments",insertedObject.pActionComments);
            actionJSONObj.put("comment",insertedObject.pActionNewComments);
            actionJSONObj.put("report",insertedObject.pActionReportID);
            actionJSONObj.put("report_uri", insertedObject.pActionReportURI);
            actionJSONObj.put("assignedby", insertedObject.pActionAssignedBy);
            String filePath = actionsDataDir + File.separator + sFileName;
            // The file must exist before the create handler reloads from disk, because the list is
            // rebuilt only from the directory contents.
            CommonMethods.wirteJasonInFile(filePath, actionJSONObj);
            // The create handler calls generateActionGroups straight after this, which rebuilds
            // pTableGroupedDic from the reloaded data.
            ArrayList<ReportActionsData> pActionsArray = pTableGroupedDic.get("Untitled");
            if(pActionsArray == null)
            {
                /** If you do not have group with such section String **/
                pActionsArray = new ArrayList<>();
                pActionsArray.add(insertedObject);
            }else
            {
                pActionsArray.add(insertedObject);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return insertedObject;
    }

    /**
     * @brief Method Will iterate over all list items and for given name select first
     * @param actionName If you dont have action data object with this name then select first row else select item with lastActionName
     */
    void selectFirstRowOrNewlyAddedActionByName(String actionName){
        // An empty itemsList means no action files loaded, so the detail pane is hidden instead.
        if (itemsList.size() > 0){
            int nIndexToPopulate = -1;
            if (actionName != null)
            {
                for(int nIndex = 0; nIndex < itemsList.size(); nIndex++)
                {
                    Item item = itemsList.get(nIndex);
                    if(item.isSection()) continue;
                    ReportActionsData action = (ReportActionsData )item;
                    // compareTo is exact and case-sensitive, so "new action" does not match a
                    // saved "New Action".
                    if(action.pActionSummary.compareTo(actionName) == 0)
                    {
                        /** Found Action with same name select that one **/
                        nIndexToPopulate =nIndex;
                        break;
                    }
                }
            }
            if(nIndexToPopulate >= 0)
            {
                populateActionDetail(nIndexToPopulate);
            }
            else if(itemsList.size() > 0) {
                // Index 1 is the first action under the first header, because populateFinalList
                // starts itemsList with a header and every header has at least one action after
                // it.
                populateActionDetail(1);
            } else {
                hideDetailView();
            }
        } else {
            hideDetailView();
        }
    }

    void hideDetailView(){
        // The summary field stays visible to carry the empty-list message; SelectedActionData is
        // left as it was.
        pActionsSummaryTextFeild.setText(getString(R.string.id_no_actions_to_display));
        LinearLayout detail_view = action_detail.findViewById(R.id.detailLayout);
        LinearLayout due_date_view = action_detail.findViewById(R.id.dueDateLayout);
        LinearLayout status_view = action_detail.findViewById(R.id.statusLayout);
        LinearLayout assign_to_view = action_detail.findViewById(R.id.assignedByLayout);
        LinearLayout vetical_line_view = action_detail.findViewById(R.id.vetical_line_layout);
        LinearLayout new_comments_view = action_detail.findViewById(R.id.newCommentLayout);
        LinearLayout perv_comment_txt_view = action_detail.findViewById(R.id.pervCommentsTextLayout);
        LinearLayout perv_comment_view = action_detail.findViewById(R.id.pervCommentsLayout);
        detail_view.setVisibility(View.GONE);
        due_date_view.setVisibility(View.GONE);
        status_view.setVisibility(View.GONE);
        assign_to_view.setVisibility(View.GONE);
        vetical_line_view.setVisibility(View.GONE);
        new_comments_view.setVisibility(View.GONE);
        perv_comment_txt_view.setVisibility(View.GONE);
        perv_comment_view.setVisibility(View.GONE);
    }

    /**
     * Shows the same eight layouts that hideDetailView hides; the two methods must list the same
     * set to stay symmetric.
     */
    void showDetailView(){
        LinearLayout detail_view = action_detail.findViewById(R.id.detailLayout);
        LinearLayout due_date_view = action_detail.findViewById(R.id.dueDateLayout);
        LinearLayout status_view = action_detail.findViewById(R.id.statusLayout);
        LinearLayout assign_to_view = action_detail.findViewById(R.id.assignedByLayout);
        LinearLayout vetical_line_view = action_detail.findViewById(R.id.vetical_line_layout);
        LinearLayout new_comments_view = action_detail.findViewById(R.id.newCommentLayout);
        LinearLayout perv_comment_txt_view = action_detail.findViewById(R.id.pervCommentsTextLayout);
        LinearLayout perv_comment_view = action_detail.findViewById(R.id.pervCommentsLayout);
        detail_view.setVisibility(View.VISIBLE);
        due_date_view.setVisibility(View.VISIBLE);
        status_view.setVisibility(View.VISIBLE);
        assign_to_view.setVisibility(View.VISIBLE);
        vetical_line_view.setVisibility(View.VISIBLE);
        new_comments_view.setVisibility(View.VISIBLE);
        perv_comment_txt_view.setVisibility(View.VISIBLE);
        perv_comment_view.setVisibility(View.VISIBLE);
    }


    /**
     * @brief Populate Action Detail For Selected Object
     * @param i_SelectedIndex  Index of the selected row in the list items
     */
    void populateActionDetail(int i_SelectedIndex)
    {
        // The index must be inside itemsList; a header row leaves the current selection and fields
        // as they were.
        Item realItem = itemsList.get(i_SelectedIndex);
        if (!realItem.isSection()) {
        try {
            SelectedActionData = (ReportActionsData) realItem;
            if (SelectedActionData != null) {
                showDetailView();
                // The summary is stored so that onCreate can restore this selection by name next
                // time.
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
                edit.putString("lastSelectedAction", SelectedActionData.pActionSummary);
                edit.apply();
                /** Initialize Responder Settings */
                nSelectedDeleteMenuTag = -1;
                bEnbalePhotoForResponder = false;

                /** Action is editable only when it is newly inserted  **/
                boolean bIsEditable = SelectedActionData.bNewlyInserted;
                // The detail is shown first: the summary's setText below saves a newly inserted
                // action with the detail field's text.
                pActionsDetailTextFeild.setText(SelectedActionData.pActionDetail);
                pActionsDetailTextFeild.setEnabled(bIsEditable);

                pActionsSummaryTextFeild.setText(SelectedActionData.pActionSummary);
                pActionsSummaryTextFeild.setEnabled(bIsEditable);

                pActionsStatusTextFeild.setText(SelectedActionData.pActionStatus);
                pActionsAssignedToTextFeild.setText(SelectedActionData.pActionAssignedBy);
                pActionsCommentsTextview.setText(SelectedActionData.pActionComments);

            // A null pending comment shows as an empty field instead of failing.
            if (SelectedActionData.pActionNewComments != null && SelectedActionData.pActionNewComments.length() > 0) {
                pAddNewCommentsTextview.setText(SelectedActionData.pActionNewComments);

            } else {
                pAddNewCommentsTextview.setText("");
            }
            // Lets long earlier comments scroll inside their text view.
            pActionsCommentsTextview.setMovementMethod(new ScrollingMovementMethod());

            /** Load Images **/
            nImageIndex = 0;
            nNumberOfImagesToShow = 0;
            ArrayList<String> imagesArray = SelectedActionData.pImagesArray;
            if (imagesArray != null && imagesArray.size() > 0) {
                nNumberOfImagesToShow = imagesArray.size();
            }
            // loadSavedImages reads SelectedActionData, so it must run after the assignment above.
            loadSavedImages();

            /** Lay out controll methods **/
            pMarkCommentsButton = action_detail.findViewById(R.id.use_complete_button);
            adjustControls();

            pSaveCommentsButton = action_detail.findViewById(R.id.use_save_button);
            // The listener is replaced on each selection; it reads SelectedActionData at click
            // time, so it always acts on the current action.
            pSaveCommentsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without any pending comment, typed or stored, saving is refused with a
                    // message instead of queuing the action.
                    if (hasActionAnyNewComments())
                    {
                        saveAddedNewComments(true);
                    }
                    else
                    {
                        CommonMethods.showCutomMessage("", CommonMethods.INCOMPLETE_SAVE_ACTION_MSG, ActionActivity.this);
                    }
                }
            });

            String dueDateStr = SelectedActionData.pActionDueDate;
            // An empty due date clears the field; otherwise a yyyy-MM-dd value is shown as the
            // full month name, a two-digit day and the year, in the default locale.
            if (dueDateStr.length() > 0){
                // Format the string:yyyy-MM-dd
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                Date dueDate = formatter.parse(dueDateStr);
                SimpleDateFormat monthDay = new SimpleDateFormat("MMMM dd, yyyy");
                String date = monthDay.format(dueDate);

                pActionsDueDateTextFeild.setText(date);
            } else {
                pActionsDueDateTextFeild.setText("");
            }
            }
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        }

    }

    /**
     * @brief Adjust Control As Per Action
     */
    void adjustControls()
    {
        // Also called after image changes, so it relies on populateActionDetail having set
        // pMarkCommentsButton.
        if(SelectedActionData != null)
        {
            LinearLayout	imagesLayout = action_detail.findViewById(R.id.images_layout);
            ArrayList<String> imagesArray = SelectedActionData.pImagesArray;
            // The image strip is hidden when the action has no images.
            if(imagesArray != null && imagesArray.size() > 0) {
                imagesLayout.setVisibility(View.VISIBLE);
            } else {
                imagesLayout.setVisibility(View.GONE);
            }

            // Both id and uri empty means the action exists only on this device, so the button
            // deletes it; any other action gets Mark Complete, which queues it.
            if (SelectedActionData.pActionID.length() == 0 &&
                    SelectedActionData.pActionURI.length() == 0)
            {
                /** Its newly inserted so change button text and action **/
                pMarkCommentsButton.setText("Delete Action");
                pMarkCommentsButton.setTextColor(ContextCompat.getColor(this,R.color.white));
                pMarkCommentsButton.setBackgroundResource(R.drawable.send_receive_row_button);
                // Clearing the old listener before setting the new one ensures only the listener
                // matching the current label stays.
                pMarkCommentsButton.setOnClickListener(null);
                pMarkCommentsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteActionButtonClicked();
                    }
                });
            }
            else
            {
                pMarkCommentsButton.setText("Mark Complete");
                pMarkCommentsButton.setTextColor(ContextCompat.getColor(this,R.color.list_title_color));
                pMarkCommentsButton.setBackgroundResource(R.drawable.template_use_button);
                pMarkCommentsButton.setOnClickListener(null);
                pMarkCommentsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        markCompleteButtonClicked();
                    }
                });
            }
        }
    }

    void loadSavedImages(){
        // Thumbnails are rebuilt from scratch so their positions match pImagesArray after any
        // removal.
        imageRow.removeAllViews();
        if(SelectedActionData != null) {
            ArrayList<String> imageNamesArray = SelectedActionData.pImagesArray;
            String reportImageDir = CommonMethods.getReportImageDirPath(this);
            for (int idx = 0; imageNamesArray != null && idx < imageNamesArray.size(); idx++) {
                String imageName = imageNamesArray.get(idx);
                String imageFilePath = reportImageDir + File.separator + imageName;
                // The list position is passed even when LoadImage skips a missing file, so a long
                // press on a thumbnail still deletes the right entry of pImagesArray.
                LoadImage(imageFilePath, idx);
            }
        }
    }

    /** @brief Delete Saved Image From Data Directory
     * @param i_ImageIndex   Index Of Image To Delete
     */
    void deleteSavedImage(int i_ImageIndex)
    {
        if(SelectedActionData != null) {
            ArrayList<String> imageNamesArray = SelectedActionData.pImagesArray;
            // i_ImageIndex is a position in pImagesArray, taken from the thumbnail that was
            // long-pressed.
            String imageName = imageNamesArray.get(i_ImageIndex);
            // The name is removed from the list only when the file deletion reports success; a
            // missing file counts as success.
            if(deleteImageFromDirectory(imageName)) {
                // Only the dirty flag is raised here, so the shorter image list reaches the file
                // on the next save.
                bIsAnyChangeInActionsData = true;
                imageNamesArray.remove(i_ImageIndex);
                loadSavedImages();
                adjustControls();
            }
        }
    }

    /**
     * @brief Delete Image From Data Directory
     * @param i_ImageName Image Name To Delete
     * @return true is successfull else false
     */
    boolean deleteImageFromDirectory(String i_ImageName) {
        // Starts as true so that a file that is already gone counts as deleted.
        boolean bSucess = true;
        String reportImagesDir = CommonMethods.getReportImageDirPath(this);
        String imagePath = reportImagesDir + File.separator + i_ImageName;
        File imageFile = new File(imagePath);
        if(imageFile.exists())
        {
            bSucess = imageFile.delete();
            if(!bSucess)
            {
                Log.e(CommonMethods.TAG, "Failed to delete image (" + i_ImageName + ") from data directory");
            }
            else{
                /**  Now delete image from send queue if exist **/
                String strippedActionFileName = CommonMethods.stripExtension(SelectedActionData.pActionFileName);
                String reportQueueDirPath = CommonMethods.getReportQueueDirPath(this);
                String actionImagesFolderName = "action_" + strippedActionFileName;
                String actionImagesFolderPath = reportQueueDirPath + File.separator + actionImagesFolderName;
                String actionImagePath = actionImagesFolderPath + File.separator +i_ImageName;
                imageFile = new File(actionImagePath);
                if(imageFile.exists())
                {
                    bSucess = imageFile.delete();
                    if(!bSucess)
                    {
                        Log.e(CommonMethods.TAG, "Failed to delete image (" + i_ImageName + ") from queue directory");
                    }
                }
            }
        }
        return bSucess;
    }

    /** @brief Mark Action As Completed
     */
    void markCompleteButtonClicked(){
        // Completion needs a pending comment, either typed or already stored on the action.
        if (hasActionAnyNewComments())
        {
            if (SelectedActionData != null)
            {
                bIsAnyChangeInActionsData = true;
                SelectedActionData.pActionStatus = getString(R.string.id_completed);
                // Saving with the send flag queues the file and its images, shows the queued toast
                // and leaves for MainActivity.
                saveActionsDictionaryIfAnyChange(true, true);
            }
        }
        else{
            CommonMethods.showCutomMessage("", CommonMethods.INCOMPLETE_MARK_ACTION_MSG, this);
        }
    }

    /**
     * @brief Save Added New Comments
     * @param i_bIsClearNewComment If its true the action is queued for sending
     */
    void saveAddedNewComments(boolean i_bIsClearNewComment){
        // Whitespace-only text is ignored: "   " trims to empty and nothing is stored or saved.
        String newComments = pAddNewCommentsTextview.getText().toString();
        if (newComments.length() > 0){
            newComments = newComments.trim();
            if(newComments.length() > 0) {
                if (SelectedActionData != null) {
                    bIsAnyChangeInActionsData = true;
                    SelectedActionData.pActionNewComments = newComments;
                    // Any saved comment changes the status to the updated string.
                    SelectedActionData.pActionStatus = getString(R.string.id_updated);

                    saveActionsDictionaryIfAnyChange(i_bIsClearNewComment, true);
                }
            }
        }
    }

    /**
     * @brief  If Any Change Is There In ActionData Then Save It
     * @param i_bIsReadyForSend When Report Ready For Send  Send Report file
     * @param  i_bRefreshUI Refresh Action List
     */
    void saveActionsDictionaryIfAnyChange(boolean i_bIsReadyForSend, boolean i_bRefreshUI) {
        // Without a pending change nothing is written, not even the queue copy, and the activity
        // stays open.
        if (bIsAnyChangeInActionsData) {
            writeActionsDictionary(i_bIsReadyForSend);
            // The flag is cleared whether or not the write succeeded, because
            // writeActionsDictionary handles its own exceptions.
            bIsAnyChangeInActionsData = false;
            // When sending, the activity finishes instead of refreshing the list.
            if (i_bIsReadyForSend) {
                /* if report saved as completed then show saved and move to report list*/
                toast(getString(R.string.id_action_queued));
                Intent intent = new Intent(ActionActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
            else  if(i_bRefreshUI)
            {
                adapter = new ActionListAdapter(ActionActivity.this,itemsList);
                action_list.setAdapter(adapter);
            }
        }
    }

    /**
     * @brief Save Report After Each Input Value
     * @param i_strNewComments Input Comments
     */
    void  saveEachInputOfComments(String i_strNewComments)
    {
        if(SelectedActionData != null) {
            // The flag is raised even when the text is unchanged, so each call leads to a write on
            // the next save.
            bIsAnyChangeInActionsData = true;
            // The comparison ignores case: a stored "ok" retyped as "OK" keeps both the stored
            // text and the status.
            if(!i_strNewComments.equalsIgnoreCase(SelectedActionData.pActionNewComments)) {
                SelectedActionData.pActionNewComments = i_strNewComments;
                SelectedActionData.pActionStatus = getString(R.string.id_updated);
            }
        }
    }

    /**
     * @brief Write the selected action to its data file
     * @param i_bIsSend  If Action is For Send
     */
    void writeActionsDictionary(boolean i_bIsSend)
    {
        if(SelectedActionData != null) {
            String actionsDataDirPath = CommonMethods.getActionDataDirPath(this);
            String actionFileName = SelectedActionData.pActionFileName;
            String actionFilePath = actionsDataDirPath + File.separator + actionFileName;
            JSONObject actionJSON = null;
            try {
                // The existing file is read and only the changed keys are overwritten, so the id,
                // uri, category and other fields keep their values on disk.
                actionJSON = CommonMethods.readJasonFromFile(actionFilePath);
                if (actionJSON != null) {
                    actionJSON.put("comment",SelectedActionData.pActionNewComments);
                    actionJSON.put("status",SelectedActionData.pActionStatus);
                    actionJSON.put("images", new JSONArray(SelectedActionData.pImagesArray));
                    // Summary and detail come from the text fields and only for newly inserted
                    // actions, because those are the only editable ones.
                    if(SelectedActionData.bNewlyInserted) {
                        SelectedActionData.pActionSummary=pActionsSummaryTextFeild.getText().toString();
                        SelectedActionData.pActionDetail=pActionsDetailTextFeild.getText().toString();
                        actionJSON.put("action",SelectedActionData.pActionSummary);
                        actionJSON.put("details",SelectedActionData.pActionDetail);
                    }
                }
                CommonMethods.wirteJasonInFile(actionFilePath, actionJSON);
                if(i_bIsSend){
                    String reportQueueDir = CommonMethods.getReportQueueDirPath(this);
                    // The queue copy is named "action_" plus the data file name, for example
                    // "action_123.json"; an older copy is deleted first so the copy starts clean.
                    String actionNewFileName = "action_" + actionFileName;
                    String actionSendFilePath = reportQueueDir + File.separator + actionNewFileName;
                    boolean bSuccess = true;
                    File actionqueueFile = new File(actionSendFilePath);
                    if(actionqueueFile.exists() && actionqueueFile.isFile())
                    {
                        bSuccess = CommonMethods.deleteFile(actionSendFilePath);
                    }

                    if(!bSuccess)
                    {
                        Log.e(CommonMethods.TAG, "Failed to delete action (" + actionFileName + ") in action data directory");
                    }
                    // The copy is taken after the write above, so the queued file holds the latest
                    // comment, status and images.
                    CommonMethods.copyFile(actionFilePath, actionSendFilePath);

                    /** Copy images to queue directory **/
                    ArrayList<String> imageNamesArray = SelectedActionData.pImagesArray;
                    if (imageNamesArray != null && imageNamesArray.size() > 0)
                    {
                        copyAddedImagesToQueueDirectory(imageNamesArray, actionNewFileName);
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
     * @brief  Copy added images to send report queue directory
     * @param imageNamesArray Image Name Array
     * @param actionNewFileName Action File Name
     */
    void  copyAddedImagesToQueueDirectory(ArrayList<String> imageNamesArray, String actionNewFileName)
    {
        String reportImagesDir = CommonMethods.getReportImageDirPath(this);
        String reportQueueDir = CommonMethods.getReportQueueDirPath(this);
        // Stripping the extension from the queue file name gives the image folder name:
        // "action_123.json" gives "action_123".
        String actionImagesFolderName = CommonMethods.stripExtension(actionNewFileName);
        String actionImagesFolderPath = reportQueueDir + File.separator + actionImagesFolderName;
        //Making Image Dir to Copy Images According To Actions
        CommonMethods.CreateDirAtPath(actionImagesFolderPath);
        for (int i = 0; i < imageNamesArray.size(); i++)
        {
            String imageName = imageNamesArray.get(i);
            String imageSendPath = actionImagesFolderPath + File.separator + imageName;
            String imagePath = reportImagesDir + File.separator + imageName;
            // A failed copy is logged and the loop continues with the next image, so one bad file
            // does not stop the others.
            try {
                CommonMethods.copyFile(imagePath, imageSendPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** @brief Check added comment is valid or not
     @return return true is added comment is valid else false
     */
    boolean hasActionAnyNewComments()
    {
        // True when the field has non-whitespace text or the action already stores a non-empty
        // pending comment; "  " in the field with nothing stored gives false.
        boolean hasChanged = false;
        String newComment = pAddNewCommentsTextview.getText().toString();
        if(newComment.length() > 0)
        {
            newComment = newComment.trim();
            if(newComment.length() > 0)
            {
                hasChanged = true;
            }
        }
        if(!hasChanged && SelectedActionData != null)
        {
            if(SelectedActionData.pActionNewComments != null && SelectedActionData.pActionNewComments.length() > 0)
            {
                hasChanged = true;
            }
        }
        return hasChanged;
    }

    /**
     * @brief Delete Action File From Directory And Queue Then Call Start Up Controller
     */
    void deleteActionButtonClicked()
    {
        // Removes every trace of the action: the data file, the queued copy, the queued image
        // folder and each image file, logging failures and continuing after them.
        if(SelectedActionData != null)
        {
            /** Delete From Data Directoy **/
            String actionsDataDirPath = CommonMethods.getActionDataDirPath(this);
            String actionFileName = SelectedActionData.pActionFileName;
            String deleteActionPath = actionsDataDirPath + File.separator + actionFileName;
            File fileToDelete = new File(deleteActionPath);
            boolean bSuccess = true;
            if(fileToDelete.exists() && fileToDelete.isFile())
            {
                bSuccess = CommonMethods.deleteFile(deleteActionPath);
            }

            if(!bSuccess)
            {
                Log.e(CommonMethods.TAG, "Failed to delete action (" + actionFileName + ") in action data directory");
            }

            /** Delete From Queue Directoy **/
            String reportQueueDir = CommonMethods.getReportQueueDirPath(this);
            String actionNewFileName = "action_" + actionFileName;
            String actionQueueFilePath = reportQueueDir + File.separator + actionNewFileName;
            // Each step resets bSuccess, so a failure is logged for its own step only and does not
            // block the next one.
            bSuccess = true;
            File actionqueueFile = new File(actionQueueFilePath);
            if(actionqueueFile.exists() && actionqueueFile.isFile())
            {
                bSuccess = CommonMethods.deleteFile(actionQueueFilePath);
            }

            if(!bSuccess)
            {
                Log.e(CommonMethods.TAG, "Failed to delete queue action (" + actionFileName + ") in action queue directory");
            }

            /** Finally Delete Action Image Folder From Send Directory If Any **/
            String actionImagesFolderName = CommonMethods.stripExtension(actionNewFileName);
            String actionImagesFolderPath = reportQueueDir + File.separator + actionImagesFolderName;
            File actionImagesFolder = new File(actionImagesFolderPath);
            bSuccess = true;
            // The image folder is named as in copyAddedImagesToQueueDirectory, so for "123.json"
            // it is "action_123" in the queue directory.
            if(actionImagesFolder.exists())
            {
                bSuccess = CommonMethods.deleteRootFolder(actionImagesFolder);
            }

            if(!bSuccess)
            {
                Log.e(CommonMethods.TAG, "Failed to delete queued action images directory (" + actionFileName + ") in queue directory");
            }

            /** Finally delete all the images added for this action from data directory **/
            ArrayList<String> imageNamesArray = SelectedActionData.pImagesArray;
            if(imageNamesArray != null && imageNamesArray.size() > 0)
            {
                String reportImagesDir = CommonMethods.getReportImageDirPath(this);
                for(int idx =0; idx < imageNamesArray.size(); idx++)
                {
                    String imageName = imageNamesArray.get(idx);
                    String deleteImagePath = reportImagesDir + File.separator + imageName;
                    File imageFileToDelete = new File(deleteImagePath);
                    bSuccess = true;
                    if(imageFileToDelete.exists() && imageFileToDelete.isFile())
                    {
                        bSuccess = CommonMethods.deleteFile(deleteImagePath);
                    }

                    if(!bSuccess)
                    {
                        Log.e(CommonMethods.TAG, "Failed to delete action image (" + imageName + ") in action images directory");
                    }
                }
            }
            /** Finally Call Start Up Controller **/
            toast("Action Deleted");
            // The activity always leaves for MainActivity after deleting, even when some deletions
            // failed.
            Intent intent = new Intent(ActionActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client must be connected before the view action is started; onStop ends the same
        // action before disconnecting.
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Action Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.torteno/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The action ended here is built with the same type, title and URIs as the one started in
        // onStart.
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Action Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.torteno/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    public void showPhotoSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActionActivity.this);
        builder.setTitle("Please choose");
        builder.setPositiveButton(getString(R.string.id_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // photoSourceIndex indexes photoSourceChoices: 0 picks from the gallery, 1 takes a picture.
                if (photoSourceIndex == 0) {
                    // When CommonMethods.isBuildBelowMarshMellow() is true, no runtime permission
                    // is checked and the picker opens directly.
                    if (!CommonMethods.isBuildBelowMarshMellow()) {
                        // Storage is not granted to apps from Android 13 (API 33), so it is asked
                        // for only below that.
                        if (Build.VERSION.SDK_INT < 33 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            showPermissionPopupGallery();
                        } else {
                            Intent i1 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            i1.setType("image/*");
                            startActivityForResult(i1, MY_REQUEST_CODE_GALLERY);
                        }
                    } else {
                        Intent i2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        i2.setType("image/*");
                        startActivityForResult(i2, MY_REQUEST_CODE_GALLERY);
                    }
                } else {

                    // The camera path needs the camera permission and, below API 33, storage as
                    // well; either one missing leads to the permission popup instead.
                    if (!CommonMethods.isBuildBelowMarshMellow()) {
                        if ((checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) || (Build.VERSION.SDK_INT < 33 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                            showPermissionPopup();
                        } else {
                            // The photo goes to the app's files folder as
                            // Camera_<yyyyMMdd_HHmmss>.png, shared with the camera through the
                            // app's file provider. Its path is kept in imagePath for
                            // onActivityResult.
                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                            File photo = new File(getFilesDir(), "Camera_" + timeStamp + ".png");
                            Log.e("New Camera Image Path:-", photo.getAbsolutePath());
                            try {
                                if (!photo.exists()) {
                                    photo.createNewFile();
                                }
                                imagePath = photo.getAbsolutePath();
                                Uri outputFileUri = FileProvider.getUriForFile(ActionActivity.this, "com.torteno.fileprovider", photo);
                                Intent i2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                i2.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                                startActivityForResult(i2, MY_REQUEST_CODE_CAMERA);
                            } catch (Exception e) {
                                Log.e("ERROR", "Error", e);
                            }
                        }
                    } else {
                        // Same capture as above, without permission checks, for builds where
                        // isBuildBelowMarshMellow() is true.
                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        File photo = new File(getFilesDir(), "Camera_" + timeStamp + ".png");
                        Log.e("New Camera Image Path:-", photo.getAbsolutePath());
                        try {
                            if (!photo.exists()) {
                                photo.createNewFile();
                            }
                            imagePath = photo.getAbsolutePath();
                            Uri outputFileUri = FileProvider.getUriForFile(ActionActivity.this, "com.torteno.fileprovider", photo);
                            Intent i2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            i2.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                            startActivityForResult(i2, MY_REQUEST_CODE_CAMERA);
                        } catch (Exception e) {
                            Log.e("ERROR", "Error", e);
                        }
                    }

                    // Only the camera branch resets the index; this matches the fresh dialog,
                    // whose radio list starts with the first choice checked.
                    photoSourceIndex = 0;
                }
            }
        });
        // Initial checked item 0 matches photoSourceIndex's starting value, so pressing OK without
        // touching the list picks the gallery.
        builder.setSingleChoiceItems(photoSourceChoices, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                photoSourceIndex = i;
            }
        });
        // Kept in a field so the dialog can be reached after this method returns.
        alert2 = builder.create();
        alert2.show();

    }

    /**
     * The storage permission is requested. When a rationale is due it is also named in a message.
     */
    private void showPermissionPopupGallery() {
        String strMessage = "";
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                strMessage += "Storage, ";
            }
            // The permission is requested whether or not an explanation is shown.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_REQUEST_CODE_GALLERY);
        }
        // The trailing ", " is cut off: "Storage, " becomes "Storage", and the message ends with "
        // permissions.".
        if (strMessage.length() > 0) {
            strMessage = strMessage.substring(0, strMessage.length() - 2);
            strMessage = getString(R.string.id_need_pemission_msg) + strMessage + " permissions.";
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));
            builder.setMessage(strMessage);
            builder.setPositiveButton(getString(R.string.id_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.show();
        }
    }


    /**
     * Storage (below API 33) is checked before camera, so one call handles at most one permission.
     * The camera is asked about only once storage is granted.
     */
    private void showPermissionPopup() {
        String strMessage = "";
        if (Build.VERSION.SDK_INT < 33 && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                strMessage += "Storage, ";
            }
            // The permission is requested whether or not an explanation is shown.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_REQUEST_CODE_STORAGE);
        } else if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                strMessage += "Camera, ";
            }
            // The permission is requested whether or not an explanation is shown.
            requestPermissions(new String[]{Manifest.permission.CAMERA},
                    MY_REQUEST_CODE_CAMERA);
        }


        // Only one permission is ever added per call, so the trimmed list is "Storage" or
        // "Camera".
        if (strMessage.length() > 0) {
            strMessage = strMessage.substring(0, strMessage.length() - 2);
            Utils.showMessageBox(this, getString(R.string.id_need_pemission_msg) + strMessage + " permissions.");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        // A granted storage request from the gallery path goes straight on to the picker; a denial
        // does nothing further.
        if (requestCode == MY_REQUEST_CODE_GALLERY) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent i1 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i1.setType("image/*");
                startActivityForResult(i1, MY_REQUEST_CODE_GALLERY);
            }

        } else if (requestCode == MY_REQUEST_CODE_CAMERA) {
            // A granted camera request creates the photo file and opens the camera, as the dialog
            // would have done.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                File photo = new File(getFilesDir(), "Camera_" + timeStamp + ".png");
                Log.e("New Camera Image Path:-", photo.getAbsolutePath());
                try {
                    if (!photo.exists()) {
                        photo.createNewFile();
                    }
                    imagePath = photo.getAbsolutePath();
                    Uri outputFileUri = FileProvider.getUriForFile(this, "com.torteno.fileprovider", photo);
                    Intent i2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    i2.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    startActivityForResult(i2, MY_REQUEST_CODE_CAMERA);
                } catch (Exception e) {
                    Log.e("ERROR", "Error", e);
                }
            }
        } else if (requestCode == MY_REQUEST_CODE_STORAGE) {
            String strMessage = "";
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                File photo = new File(getFilesDir(), "Camera_" + timeStamp + ".png");
                Log.e("New Camera Image Path:-", photo.getAbsolutePath());
                try {
                    if (!photo.exists()) {
                        photo.createNewFile();
                    }
                    imagePath = photo.getAbsolutePath();
                    Uri outputFileUri = FileProvider.getUriForFile(this, "com.torteno.fileprovider", photo);
                    Intent i2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    i2.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    startActivityForResult(i2, MY_REQUEST_CODE_CAMERA);
                } catch (Exception e) {
                    Log.e("ERROR", "Error", e);
                }
            } else if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CAMERA)) {
                    strMessage += "Camera, ";
                }
                // The permission is requested whether or not an explanation is shown.
                requestPermissions(new String[]{Manifest.permission.CAMERA},
                        MY_REQUEST_CODE_CAMERA);
            }
            if (strMessage.length() > 0) {
                strMessage = strMessage.substring(0, strMessage.length() - 2);
                Utils.showMessageBox(this, getString(R.string.id_need_pemission_msg) + strMessage + " permissions.");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.e("CMH", "Result Code = "+resultCode);
        Log.e("CMH", "requestCode = "+requestCode);
        // A cancelled pick or capture changes nothing, so the empty photo file made for the camera
        // stays where it was created.
        if (resultCode == RESULT_OK){
            if(MY_REQUEST_CODE_GALLERY == requestCode) {
                // The picked content URI is turned into a file path; an empty or null path ends
                // the handling without adding an image.
                String changedSelectedPath = RealPathUtil.getPath(this,intent.getData());
                // This local imagePath hides the field: it is the new destination in the report
                // image directory, while this.imagePath below is the camera's file.
                String imagePath = getUniqueImageNamePath();
                if(changedSelectedPath != null && changedSelectedPath.length() > 0)
                {
                    // The CommonMethods helper writes the source image to the destination path;
                    // only when it returns true is the name added and saved.
                    if( CommonMethods.fixAndSaveImageToDirectory(changedSelectedPath, imagePath))
                    {
                        if(SelectedActionData != null) {
                            String imageName = CommonMethods.getFileName(imagePath);
                            SelectedActionData.pImagesArray.add(imageName);
                        }
                        // The new thumbnail's index is the last position of pImagesArray, which
                        // matches the name just added.
                        LoadImage(imagePath, SelectedActionData.pImagesArray.size() - 1);
                        bIsAnyChangeInActionsData = true;
                        // The image list is saved at once, without sending, so the file lists the
                        // new image even if the user leaves.
                        saveActionsDictionaryIfAnyChange(false, true);
                        adjustControls();
                    }
                }
            }
            else if(MY_REQUEST_CODE_CAMERA == requestCode) {
                String imagePath = getUniqueImageNamePath();
                // this.imagePath is the file the camera wrote into, set before the capture intent
                // was sent.
                if(this.imagePath != null && this.imagePath.length() > 0)
                {
                    if( CommonMethods.fixAndSaveImageToDirectory(this.imagePath, imagePath))
                    {
                        if(SelectedActionData != null) {
                            String imageName = CommonMethods.getFileName(imagePath);
                            SelectedActionData.pImagesArray.add(imageName);
                        }
                        LoadImage(imagePath, SelectedActionData.pImagesArray.size() - 1);
                        bIsAnyChangeInActionsData = true;
                        saveActionsDictionaryIfAnyChange(false, true);
                        adjustControls();
                    }
                }
            }
        }
    }


    void LoadImage(String i_ImagePath, int i_ImageIndex)
    {
        // A missing file adds no thumbnail, leaving the other thumbnails' indexes unchanged.
        File imageFile = new File(i_ImagePath);
        if(imageFile.exists())
        {
            SetImageView(CommonMethods.decodeFile(imageFile.getAbsolutePath()), i_ImageIndex);
        }
    }

    public void SetImageView(Bitmap bmp, int nImageIndex){
        ImageView thumbnail = new ImageView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Layout params sizes and margins are raw pixels, so the 65 by 65 thumbnail looks smaller
        // on denser screens.
        layoutParams.height = 65;
        layoutParams.width = 65;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins(10, 0, 0, 0);
        thumbnail.setLayoutParams(layoutParams);
        // A bitmap that could not be decoded adds no view at all.
        if(bmp!= null){
            thumbnail.setImageBitmap(bmp);
            thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The index captured here is the image's position in pImagesArray, used by the
                    // delete confirmation.
                    showcustommsgYesNo(nImageIndex);
                    return  false;
                }
            });
            imageRow.addView(thumbnail);
        }
    }

    /**
     * @brief  Get an unused image path for the selected action
     * @return return Image Path, or empty when none is available
     */
    String getUniqueImageNamePath()
    {
        // Stays empty when no action is selected or all 1000 candidate names are taken.
        String availableImagePath = "";
        if(SelectedActionData != null)
        {
            /**Same name action file name **/
            String strippedActionFileName = CommonMethods.stripExtension(SelectedActionData.pActionFileName);
            String reportImagesDir = CommonMethods.getReportImageDirPath(this);
            /** Check File with this name exist already for this action then give another name **/
            for(int i=0; i<1000; i++)
            {
                String suggestedImageFileName = "action_" + strippedActionFileName + "_" + i + ".jpg";
                String suggestedImageFilePath = reportImagesDir  + File.separator + suggestedImageFileName;
                File imageFile = new File(suggestedImageFilePath);
                if(!imageFile.exists())
                {
                    /** Found available name **/
                    availableImagePath = suggestedImageFilePath;
                    break;
                }
            }
        }
        return availableImagePath;
    }

    /**
     * Gives MyHorizontalScrollView the pane sizes, keeping action_button's width plus 30 pixels of
     * the detail pane in view when the menu is out.
     */
    static class SizeCallbackForMenu implements MyHorizontalScrollView.SizeCallback {
        int btnWidth;
        View btnSlide;

        public SizeCallbackForMenu(View btnSlide) {
            super();
            this.btnSlide = btnSlide;
        }

        @Override
        public void onGlobalLayout() {
            // Example: a 120 pixel button gives btnWidth 150.
            btnWidth = btnSlide.getMeasuredWidth() + 30;
            System.out.println("btnWidth=" + btnWidth);
        }

        @Override
        public void getViewSize(int idx, int w, int h, int[] dims) {
            dims[0] = w;
            dims[1] = h;
            // Only the menu, index 0, is narrowed: with w 1080 and btnWidth 150 it becomes 930
            // wide, while the detail pane keeps the full width.
            if (idx == 0) {
                dims[0] = w - btnWidth;
            }
        }
    }

    /**
     * Slides between the panes by scrolling the horizontal view; each click flips menuOut, so the
     * next click goes the other way.
     */
    static class ClickListenerForScrolling implements View.OnClickListener {
        HorizontalScrollView scrollView;
        View menu;
        /**
         * Starts false because the scroll view opens on the detail pane, scrollToViewIdx 1.
         */
        boolean menuOut = false;

        public ClickListenerForScrolling(HorizontalScrollView scrollView, View menu) {
            super();
            this.scrollView = scrollView;
            this.menu = menu;
        }

        @Override
        public void onClick(View v) {
            String msg = "Slide " + new Date();
            System.out.println(msg);
            // The menu's measured width is the scroll offset at which the detail pane fills the
            // screen.
            int menuWidth = menu.getMeasuredWidth();

            // Ensure menu is visible
            menu.setVisibility(View.VISIBLE);

            if (!menuOut) {
                // Scroll to 0 to reveal menu
                int left = 0;
                scrollView.smoothScrollTo(left, 0);
            } else {
                // Scroll to menuWidth so menu isn't on screen.
                int left = menuWidth;
                scrollView.smoothScrollTo(left, 0);
            }
            menuOut = !menuOut;
        }
    }

    /**
     * Asks before deleting the image at position i of the selected action's pImagesArray; the
     * dialog cannot be dismissed by tapping outside it or pressing Back.
     */
    public void showcustommsgYesNo(final int i){
        AlertDialog.Builder dialog = new AlertDialog.Builder(ActionActivity.this);
        dialog.setMessage(getString(R.string.id_do_you_want_delete_this_picture))
                .setCancelable(false)
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // deleteSavedImage rebuilds the thumbnails, so later positions shift down
                        // by one after the deletion.
                        deleteSavedImage(i);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = dialog.create();
        alert.show();
    }

}
