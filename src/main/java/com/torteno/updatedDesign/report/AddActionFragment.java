/*
 * Shows one saved report file next to its downloaded template, lets the user answer its questions,
 * attach photos, signatures and barcodes, and edit its actions, then writes each change back to
 * the report's JSON file. init reads every report file into ReportHeaderData headers and groups
 * them by template category into itemsList, which holds section headers followed by reports. It
 * then picks a report by name or falls back to position 1. readTemplateForThisReport builds a
 * linked tree of QuestionsData under a synthetic Root node, copies saved answers into it by
 * position, and flattens it into pReportSourceArray, from which populateReportDetail draws the
 * rows. Edits change a question's pAnswersDictionary or the action list, set
 * bIsAnyChangeInReportAnswers and call saveReportsDictionaryIfAnyChange, which rebuilds answers,
 * actions and status from that state and writes the file; a queue attempt also validates required
 * answers and copies the report and its images into the queue directory.
 */
package com.torteno.updatedDesign.report;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.torteno.CommonMethods;
import com.torteno.DateTimePicker;
import com.torteno.Item;
import com.torteno.MyPreferences;
import com.torteno.QuestionsData;
import com.torteno.R;
import com.torteno.RealPathUtil;
import com.torteno.ReportActionsData;
import com.torteno.ReportHeaderData;
import com.torteno.ReportListAdapter;
import com.torteno.SectionItem;
import com.torteno.SignatureActivity;
import com.torteno.TemplateActivty;
import com.torteno.updatedDesign.BaseActivity;
import com.torteno.updatedDesign.BaseFragment;
import com.torteno.updatedDesign.Utils.Logger;
import com.torteno.updatedDesign.Utils.Utils;
import com.torteno.updatedDesign.dashboard.RoSDataListFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The selected report lives in SelectedReportHeaderData, pReportsDictionary and the QuestionsData
 * tree under pRootQuestion. readTemplateForThisReport replaces all three together, and the render,
 * save, validation and delete methods read them, so at any moment they describe one report.
 */
public class AddActionFragment extends BaseFragment implements RoSDataListFragment {


    /**
     * Labels for the photo source dialog. Position 0 is preselected there and means gallery,
     * position 1 means camera. initViews appends both labels each time it runs.
     */
    private final ArrayList<CharSequence> photoSourceChoices = new ArrayList<>();
    /**
     * One entry per rendered report row, in the same order as pReportSourceArray: null for a
     * section header, the row view for a question cell or an Add Section row. The section arrows
     * walk this list to hide or show the rows that follow their header.
     */
    private final List<View> viewstoexpand = new ArrayList<>();
    /**
     * Positions in pReportSourceArray of the section header rows, in render order. Consecutive
     * entries bound each section's rows: [0, 4] with seven rows gives the ranges 0..3 and 4..6.
     */
    private final List<Integer> sections = new ArrayList<>();
    /**
     * Request code for the gallery picker and also for the storage permission request made by
     * showPermissionPopupGallery, so onRequestPermissionsResult and onActivityResult both branch
     * on it.
     */
    private final int MY_REQUEST_CODE_GALLERY = 10;
    private final int MY_REQUEST_CODE_STORAGE = 30;
    /**
     * Request code for camera capture and for the camera permission request. The signature screen
     * is started with the literal code 1 instead.
     */
    private final int MY_REQUEST_CODE_CAMERA = 20;
    /**
     * Questions that validateReportsAnswers found missing during a queue attempt. A non-empty list
     * keeps the status In Progress, and its entries are listed in the incomplete-report message.
     */
    private final ArrayList<QuestionsData> requiredQuestions = new ArrayList<>();
    /**
     * Actions with an empty summary, appended by generateActionsForReportDictionaryAndVerify on
     * every save, queued or not. It is emptied only right before a queue attempt, so that
     * attempt's own save decides what is listed.
     */
    private final ArrayList<ReportActionsData> requiredActions = new ArrayList<>();
    /**
     * Last value passed to setUserVisibleHint; onStart and onStop read it before calling onVisible
     * or onInVisible.
     */
    protected boolean mIsVisibleToUser;
    /**
     * Absolute path of the empty file created for the camera to write into; onActivityResult
     * copies from it when the capture returns.
     */
    private String imagePath;
    private Button pOverviewDocButton;
    private LayoutInflater linf;
    private LinearLayout action_detail_layout;
    private LinearLayout report_detail_layout1;
    private LinearLayout report_detail_layout2;
    private LinearLayout action_list_layout;
    private LinearLayout tempImageLayout;
    private LinearLayout report_buttons_layout;
    private TextView pReportHeadingTextView;
    private TextView pReportTitleTextView;
    private TextView pReportVersionNumberTextView;
    private TextView pReportReleaseDateTextView;
    private TextView pReportOverviewTextView;
    private TextView pDeleteReportButton;
    /**
     * Template JSON of the selected report, read from the template data directory. The title,
     * version, overview, release date and overview document at the top of the screen come from it.
     */
    private JSONObject pTemplateDictionary;
    /**
     * The selected report's JSON, read in readTemplateForThisReport. Saving rewrites its answers,
     * actions and status keys in place and writes the whole object back, so keys this class does
     * not touch are kept across saves.
     */
    private JSONObject pReportsDictionary;
    /**
     * Question that the next photo, signature, GPS or image-delete result applies to. Rendering
     * sets it for photo and signature rows, so after populateReportDetail it names the last such
     * row until a button on another row sets it again.
     */
    private QuestionsData pSelectedQuestion;
    /**
     * Synthetic node of type Root at the head of the question tree. Its pChildObject is the first
     * top-level question, and the save, validation and delete walks start there.
     */
    private QuestionsData pRootQuestion;
    /**
     * Header of the report on screen. Its pReportName is the report file name including .json and
     * decides which file writeReportsDictionary overwrites.
     */
    private ReportHeaderData SelectedReportHeaderData;
    private SharedPreferences app_preferences;
    /**
     * Item picked in the photo source dialog, 0 for gallery and 1 for camera. It is reset to 0
     * after a camera choice so it matches the dialog's preselected item next time.
     */
    private int photoSourceIndex = 0;
    /**
     * Set when an overview document button asks for storage permission, so the permission result
     * opens csOverViewDoc instead of the gallery picker.
     */
    private boolean isAttachView = false;
    /**
     * Reference of the overview document whose button was tapped last; opened once storage
     * permission is present.
     */
    private String csOverViewDoc;
    private Handler gpsHandler;
    private double latitude;
    private double longitude;
    /**
     * Posted by setGPSLocation with a 60-second delay; when it runs it only removes any still
     * pending posts of itself from gpsHandler.
     */
    private final Runnable doPeriodicTask = new Runnable() {
        public void run() {
            gpsHandler.removeCallbacks(doPeriodicTask);
        }
    };
    /**
     * Barcode field that the next scan result is written into. The add-barcode button sets it and
     * populateReportDetail clears it each time the rows are rebuilt.
     */
    private EditText pSelectedTextBlock = null;
    /**
     * One header per report file that parsed, in directory listing order until populateFinalList
     * sorts it.
     */
    private ArrayList<ReportHeaderData> pTableDatasourceArray = new ArrayList<>();
    /**
     * Category name to reports. populateFinalList reads only its keys, which become the section
     * headers of itemsList.
     */
    private Map<String, ArrayList<ReportHeaderData>> pTableGroupedDic = new HashMap<>();
    /**
     * Rows of the report list: a SectionItem per category, each followed by that category's
     * ReportHeaderData entries. SelectedIndex and every readTemplateForThisReport call index into
     * it.
     */
    private ArrayList<Item> itemsList = new ArrayList<>();
    /**
     * Actions of the selected report plus AddNewAction marker entries. Rendering and saving skip
     * the markers, but the indexes handed to action rows count them.
     */
    private ArrayList<ReportActionsData> pActionsSourceArray = new ArrayList<>();
    /**
     * The question tree flattened in display order, plus synthetic AddNewSection entries. Row
     * indexes used by the signature handlers and the section toggles are positions in this list.
     */
    private ArrayList<QuestionsData> pReportSourceArray = new ArrayList<>();
    /**
     * True when the loaded report's status is Queued, or after a successful queue. While it is
     * set, most answer handlers show updateQueuedReportMessage instead of changing the report.
     */
    private boolean bIsReportQueuedBefore = false;
    /**
     * Dirty flag. saveReportsDictionaryIfAnyChange writes nothing while it is false and clears it
     * before writing, so callers set it right before they save.
     */
    private boolean bIsAnyChangeInReportAnswers = false;
    /**
     * Report name without .json once a report has been read. init seeds it from
     * getLastSelectedReport, and it names the queued report's folder and the files deleted with
     * the report.
     */
    private String pReportName = "";
    private MyPreferences myPreferences;
    /**
     * Position in itemsList of the report on screen. The default 1 is the first report, because
     * position 0 holds the first section header. It also goes into new image file names.
     */
    private int SelectedIndex = 1;
    private Context context;

    /**
     * Decodes the file twice: the first pass with inJustDecodeBounds only fills outWidth and
     * outHeight, which calculateInSampleSize turns into a subsampling factor for the real decode,
     * so a large photo is decoded subsampled for a thumbnail. BitmapFactory returns null when the
     * file cannot be decoded, and SetImageView answers that with a dialog.
     */
    public Bitmap lessResolution(String filePath, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Takes the smaller of the rounded height and width ratios, so the tighter side stays near the
     * requested size. Example: a 4000x3000 image with a 30x30 request gives round(3000/30)=100 and
     * round(4000/30)=133, so the factor is 100. An image within both limits keeps factor 1.
     */
    private int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            inSampleSize = Math.min(heightRatio, widthRatio);
        }
        return inSampleSize;
    }

    // Expand an item layout
    public void expand(final View v) {

        // Measures the view's full height, starts it at height 0 and visible, then grows it
        // linearly with the interpolated time. On the final frame the height becomes WRAP_CONTENT
        // so the view can still resize when its content changes later.
        v.measure(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1
                        ? FrameLayout.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // The duration is one millisecond per density-independent pixel of height: a 300-pixel
        // view at density 2 animates for 150 ms.
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    // Collapse an item layout
    public void collapse(final View v) {
        // Shrinks the view from its current measured height toward zero and sets it GONE on the
        // last frame. The shrunken height stays in its layout params until expand sets the height
        // again.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }

            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Same speed rule as expand: height in pixels divided by density gives the milliseconds.
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Inflated by the first onCreateView and returned again by later calls, so the rows and
     * listeners that init builds into it remain in the view the fragment shows.
     */
    private View parentView;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        linf = inflater;
        if (parentView == null) {
            parentView = inflater.inflate(R.layout.fragment_action_detail_v2, container, false);
        }
        // Used for dialogs, preferences and the casts to BaseActivity throughout the class.
        context = getContext();
        return parentView;


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init looks up child views of parentView and fills them, so it runs once the view exists.
        init();
    }

    private void init() {
        // Order matters: initViews creates the preferences and finds the views that every later
        // step writes to, getReportsData and generateReportGroups fill itemsList, and
        // loadReportViews runs last because it selects a report from that list and renders it.
        pReportName = getLastSelectedReport();
        initViews();
        getReportsData();
        generateReportGroups();
        if (TemplateActivty.show_report) {
            TemplateActivty.show_report = false;
        }
        // Tapping a blank part of the action area or the action list hides the keyboard.
        action_detail_layout.setOnClickListener(view -> ((BaseActivity) context).hideKeyboard());
        action_list_layout.setOnClickListener(view -> ((BaseActivity) context).hideKeyboard());

        // Adds an empty action, for which addNewEmptyAction sets the dirty flag, saves so the new
        // entry is written to the file, then shows the action list in place of the questions.
        parentView.findViewById(R.id.add_actions_layout).setOnClickListener(view -> {
            addNewEmptyAction();
            saveReportsDictionaryIfAnyChange(false);
            populateActionDetail();
        });

        pDeleteReportButton.setOnClickListener(view -> {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(myContext);
            // The positive button is labelled Cancel and only closes the dialog; the negative
            // button labelled Delete removes the report's files and reloads the list.
            builder1.setMessage(CommonMethods.CONFIRM_DELETE_REPORT_MSG)
                    .setCancelable(false)
                    .setPositiveButton("Cancel",
                            (dialog, id) -> {
                                dialog.cancel();
                            })
                    .setNegativeButton("Delete",
                            (dialog, id) -> {
                                proceedToDeleteReport();
                                dialog.cancel();
                            });
            AlertDialog alert11 = builder1.create();
            alert11.show();
        });

        parentView.findViewById(R.id.queue_report_button).setOnClickListener(view -> {
            // Rebuilds the tree and actions from the files, so validation runs on what was last
            // saved, and draws the rows again from that tree, so later edits reach it.
            readTemplateForThisReport(SelectedIndex);
            populateReportDetail();
            // The save steps only append to these lists, so they are emptied here to let this
            // attempt's own generation and validation decide whether the report is queued.
            requiredQuestions.clear();
            requiredActions.clear();
            // Forced on so the save below does not return early when nothing was edited since the
            // last save.
            bIsAnyChangeInReportAnswers = true;
            saveReportsDictionaryIfAnyChange(true);
        });
        loadReportViews();
    }

    private void loadReportViews() {
        // Reports are ordered by schedule date string, newest first. Pairs involving a section
        // header compare as equal, so reports keep to their sections only because
        // populateFinalList has already put them in this order.
        Collections.sort(itemsList, (item, item1) -> {
            if (!item.isSection() && !item1.isSection()) {
                ReportHeaderData s1 = (ReportHeaderData) item;
                ReportHeaderData s2 = (ReportHeaderData) item1;
                return s2.pReportScheduleDate.compareTo(s1.pReportScheduleDate);
            }

            return 0;
        });
        if (myPreferences.getLIST_ORDER()) {
            // Each section's reports are reversed in place, so every report stays under its own
            // category: [S, a, b, T, c] becomes [S, b, a, T, c].
            int sectionRow = 0;
            // i runs one past the last index so the reports after the final header are reversed
            // too.
            for (int i = 1; i <= itemsList.size(); i++) {
                if (i == itemsList.size() || itemsList.get(i).isSection()) {
                    Collections.reverse(itemsList.subList(sectionRow + 1, i));
                    sectionRow = i;
                }
            }
        }
        // Selection falls back in three steps: pReportName, seeded in init and updated by each
        // report read; then the stored last selected report; then configureView, which shows
        // position 1.
        String lastSelectedReportName = getLastSelectedReport();
        if (pReportName != null && pReportName.length() > 0) {
            selectFirstRowOrNewlyAddedReportByName(pReportName);
        } else if (lastSelectedReportName != null && lastSelectedReportName.length() > 0) {
            selectFirstRowOrNewlyAddedReportByName(lastSelectedReportName);
        } else {
            configureView();
        }
    }



    private void initViews() {
        // The order matters: position 0 is the gallery and 1 the camera in showPhotoSourceDialog.
        photoSourceChoices.add(getString(R.string.id_slect_image));
        photoSourceChoices.add(getString(R.string.take_picture));
        myPreferences = new MyPreferences(context);
        app_preferences = PreferenceManager.getDefaultSharedPreferences(myContext);
        // New collections replace the ones from the field initialisers, so a repeated init starts
        // from empty lists.
        pTableDatasourceArray = new ArrayList<ReportHeaderData>();
        pActionsSourceArray = new ArrayList<ReportActionsData>();
        pReportSourceArray = new ArrayList<QuestionsData>();
        pTableGroupedDic = new HashMap<String, ArrayList<ReportHeaderData>>();
        itemsList = new ArrayList<Item>();

        pReportHeadingTextView = parentView.findViewById(R.id.text_heading);
        pReportTitleTextView = parentView.findViewById(R.id.text_title_text);
        pReportVersionNumberTextView = parentView.findViewById(R.id.text_version_text);
        pReportReleaseDateTextView = parentView.findViewById(R.id.text_release_text);
        pReportOverviewTextView = parentView.findViewById(R.id.text_overview_text);
        pOverviewDocButton = parentView.findViewById(R.id.overview_doc_button);
        report_detail_layout1 = parentView.findViewById(R.id.report_detail_layout1);
        report_detail_layout2 = parentView.findViewById(R.id.report_detail_layout2);
        action_list_layout = parentView.findViewById(R.id.action_list_layout);
        action_detail_layout = parentView.findViewById(R.id.action_detail_layout);
        report_buttons_layout = parentView.findViewById(R.id.report_buttons_layout);
        pDeleteReportButton = parentView.findViewById(R.id.delete_report_button);
    }

    /**
     * Searches itemsList for a header whose file name equals the given name exactly, case
     * included, and selects and renders it. With no match, position 1 is shown, the first report
     * under the first header. Example: the name site7 is searched for as site7.json.
     */
    void selectFirstRowOrNewlyAddedReportByName(String strReportName) {
        // Names of report files end with .json

        if (!strReportName.endsWith(".json"))
            strReportName = strReportName + ".json";

        if (itemsList.size() > 0) {
            int nIndexToSelect = -1;
            if (strReportName != null) {
                for (int j = 0; j < itemsList.size(); j++) {
                    Item item = itemsList.get(j);
                    if (!item.isSection()) {
                        ReportHeaderData reportHeaderObj = (ReportHeaderData) item;
                        if (reportHeaderObj.pReportName.compareTo(strReportName) == 0) {
                            // Found Report
                            // directly select it in the table
                            nIndexToSelect = j;
                            break;
                        }
                    }
                }
            }

            // If the report to select was not found select first report
            if (nIndexToSelect >= 0) {
                // SelectedIndex is set before the read because new image names and report deletion
                // use it.
                SelectedIndex = nIndexToSelect;
                readTemplateForThisReport(nIndexToSelect);
                populateReportDetail();
            } else {

                if (itemsList.size() > 0) {

                    SelectedIndex = 1;
                    readTemplateForThisReport(1);
                    populateReportDetail();
                }

                // NO REPORT AVAILABLE
                else {
                    hideDetailView();
                }
            }
        } else {
            // NO REPORT AVAILABLE
            hideDetailView();
        }

    }

    /**
     * Shows the no-report text in the heading and hides the header rows and the Queue/Delete
     * buttons. showDetailView brings back the rows but not the buttons, which populateReportDetail
     * shows itself.
     */
    void hideDetailView() {

        pReportHeadingTextView.setText(CommonMethods.NO_REPORT_AVAILABLE);
        LinearLayout top_row_layout = parentView.findViewById(R.id.top_row_layout);
        LinearLayout version_row_layout = parentView.findViewById(R.id.version_row_layout);
        LinearLayout release_row_layout = parentView.findViewById(R.id.release_row_layout);
        LinearLayout receivingLayout = parentView.findViewById(R.id.receiving_layout);
        LinearLayout overview_layout = parentView.findViewById(R.id.overview_layout);
        top_row_layout.setVisibility(View.GONE);
        version_row_layout.setVisibility(View.GONE);
        release_row_layout.setVisibility(View.GONE);
        receivingLayout.setVisibility(View.GONE);
        overview_layout.setVisibility(View.GONE);
        report_buttons_layout.setVisibility(View.GONE);

    }

    void showDetailView() {

        LinearLayout top_row_layout = parentView.findViewById(R.id.top_row_layout);
        LinearLayout version_row_layout = parentView.findViewById(R.id.version_row_layout);
        LinearLayout release_row_layout = parentView.findViewById(R.id.release_row_layout);
        LinearLayout receivingLayout = parentView.findViewById(R.id.receiving_layout);
        LinearLayout overview_layout = parentView.findViewById(R.id.overview_layout);
        top_row_layout.setVisibility(View.VISIBLE);
        version_row_layout.setVisibility(View.VISIBLE);
        release_row_layout.setVisibility(View.VISIBLE);
        receivingLayout.setVisibility(View.VISIBLE);
        overview_layout.setVisibility(View.VISIBLE);

    }

    void setHeaderLabelText() {
    }

    /**
     * Rebuilds pTableDatasourceArray from the .json files in the report data directory; other
     * files are ignored. A file that does not parse is left out inside LoadReportDataByName, so
     * the list can be shorter than the file count.
     */
    void getReportsData() {
        pTableDatasourceArray.clear();
        String reportDataDirectoryPath = CommonMethods.getReportDataDirPath(myContext);
        File directory = new File(reportDataDirectoryPath);
        ArrayList<String> reportsFilesNames = new ArrayList<String>();
        String[] listOfFiles = directory.list();
        for (String fName : listOfFiles) {
            if (fName.endsWith(".json")) {
                reportsFilesNames.add(fName);
            }
        }
        int nFileIndex = 0;
        while (nFileIndex < reportsFilesNames.size()) {
            String strObject = reportsFilesNames.get(nFileIndex);
            LoadReportDataByName(strObject, reportDataDirectoryPath);
            nFileIndex = nFileIndex + 1;
        }
    }

    /**
     * Reads one report file into a ReportHeaderData. _id, _uri, template (with its _uri, title and
     * category), reference, summary and status must be present, or a JSONException leaves this
     * report out; scheddate defaults to an empty string and answers to an empty list. A null
     * result from readJasonFromFile also leaves it out.
     */
    void LoadReportDataByName(String strReportFileName, String pReportsDataDir) {
        String strReportFullPath = pReportsDataDir + File.separator + strReportFileName;
        try {
            JSONObject pReportDictionary = CommonMethods.readJasonFromFile(strReportFullPath);
            if (pReportDictionary != null) {
                String strReportID = pReportDictionary.getString("_id");
                String strReportURI = pReportDictionary.getString("_uri");
                JSONObject pReportTemplateDictionary = pReportDictionary.getJSONObject("template");

                String TemplateId_URI = "";
                String strTemplateName = "";
                String strTemplateCategory = "";
                if (pReportTemplateDictionary != null) {
                    TemplateId_URI = pReportTemplateDictionary.getString("_uri");
                    strTemplateName = pReportTemplateDictionary.getString("title");
                    strTemplateCategory = pReportTemplateDictionary.getString("category");
                }

                String pReportTitle = pReportDictionary.getString("reference");
                String pReportDescription = pReportDictionary.getString("summary");

                String strReportStatus = pReportDictionary.getString("status");
                String pReportScheduleDate = "";
                if (pReportDictionary.has("scheddate")) {
                    pReportScheduleDate = pReportDictionary.getString("scheddate");

                }
                ArrayList<String> pReportAnswersArray = new ArrayList<>();
                if (pReportDictionary.has("answers")) {
                    if (pReportDictionary.getJSONArray("answers") != null && pReportDictionary.getJSONArray("answers").length() > 0) {
                        JSONArray answersArray = pReportDictionary.getJSONArray("answers");
                        if (answersArray != null) {
                            int nCount = answersArray.length();
                            int nc = 0;
                            while (nc < nCount) {
                                // toString keeps each answer element as its JSON text, so an
                                // answer object becomes its serialized string.
                                String reportAnswer = answersArray.get(nc).toString();
                                pReportAnswersArray.add(reportAnswer);
                                nc++;
                            }
                        }
                    }
                }

                ReportHeaderData reportHeaderData = new ReportHeaderData(strReportID, strReportURI, strReportFileName, TemplateId_URI, strTemplateName,
                        strTemplateCategory, pReportTitle, pReportDescription, strReportStatus,
                        pReportScheduleDate, pReportAnswersArray);
                pTableDatasourceArray.add(reportHeaderData);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The first pass creates one empty list per category, matching existing keys while ignoring
     * case, so Audit and audit share whichever spelling was seen first. A missing or empty
     * category becomes Untitled. populateFinalList then builds itemsList from the keys.
     */
    void generateReportGroups() {
        if (pTableGroupedDic != null)
            pTableGroupedDic.clear();

        int nCount = 0;
        while (nCount < pTableDatasourceArray.size()) {

            ReportHeaderData itemData = pTableDatasourceArray.get(nCount);
            String strTemplateCategory = itemData.pTemplateCategory;
            if (strTemplateCategory == null || strTemplateCategory.length() <= 0)
                strTemplateCategory = "Untitled";
            boolean bCategory_found = false;
            Iterator<String> iterator = new LinkedList<String>(pTableGroupedDic.keySet()).iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (key.equalsIgnoreCase(strTemplateCategory)) {
                    bCategory_found = true;
                    break;
                }
            }

            // Key (Category) not found in Map, add it
            if (bCategory_found == false) {
                ArrayList<ReportHeaderData> array_list = new ArrayList<ReportHeaderData>();
                pTableGroupedDic.put(strTemplateCategory, array_list);
            }

            nCount = nCount + 1;
        }

        {
            // go through all events in pTableDatasourceArray array and place it
            // on
            // array corresponding key (category)
            nCount = 0;
            while (nCount < pTableDatasourceArray.size()) {

                ReportHeaderData itemData = pTableDatasourceArray.get(nCount);
                String strTemplateCategory = itemData.pTemplateCategory;
                if (strTemplateCategory == null || strTemplateCategory.length() <= 0)
                    strTemplateCategory = "Untitled";

                ArrayList<ReportHeaderData> child_array = pTableGroupedDic.get(strTemplateCategory);

                if (child_array == null) {
                    ArrayList<ReportHeaderData> array_list = new ArrayList<ReportHeaderData>();
                    array_list.add(itemData);
                } else {
                    child_array.add(itemData);
                }

                nCount = nCount + 1;
            }
            // Runs after both passes, so every key is in place when the final list is built.
            populateFinalList();
        }
    }

    /**
     * itemsList holds one section header per category key, in sorted order, each followed by that
     * category's reports, newest schedule date first and then by template name. Index 0 is
     * therefore always a header when the list is not empty.
     */
    public void populateFinalList() {
        // Populate List View Here
        itemsList.clear();
        // Sort list of templates alphabetically
        Collections.sort(pTableDatasourceArray, new Comparator<ReportHeaderData>() {
            @Override
            public int compare(ReportHeaderData t1, ReportHeaderData t2) {
                return t1.pTemplateName.compareToIgnoreCase(t2.pTemplateName);
            }

        });
        // Two sorts: by template name ignoring case, then by schedule date descending.
        // Collections.sort keeps equal elements in their order, so reports with the same date stay
        // in name order. Dates compare as plain strings, so the order follows the characters of
        // the stored text.
        Collections.sort(pTableDatasourceArray, (t1, t2) -> t2.pReportScheduleDate.compareTo(t1.pReportScheduleDate));

        List<String> list = new LinkedList<String>(pTableGroupedDic.keySet());
        // Keys sort in natural String order, which is case-sensitive: Zeta comes before alpha.
        Collections.sort(list);
        for (String key : list) {
            itemsList.add(new SectionItem(key));

            // Each key scans the whole sorted list, so every section's reports keep the sorted
            // order.
            for (final ReportHeaderData pTmplDataObj : pTableDatasourceArray) {
                // Reports without a category belong to the "Untitled" section.
                if (key.equalsIgnoreCase(pTmplDataObj.pTemplateCategory == null || pTmplDataObj.pTemplateCategory.length() <= 0 ? "Untitled" : pTmplDataObj.pTemplateCategory)) {
                    itemsList.add(pTmplDataObj);
                }
            }
        }
    }


    /**
     * Fallback when no report name is known: shows position 1, the first report after the leading
     * header.
     */
    void configureView() {
        if (itemsList != null && itemsList.size() > 0) {
            readTemplateForThisReport(1);
            populateReportDetail();
        } else {
            setHeaderLabelText();
        }
    }


    /**
     * Loads the report at the given itemsList position; section rows are ignored. The template
     * file is found in the template data directory by the last path part of the report's template
     * URI. If it is missing, only a toast appears and the previous report's tree and rows stay.
     * Otherwise both JSON files are read, the header texts filled, and the tree, saved answers,
     * actions and flat row list rebuilt in that order.
     */
    void readTemplateForThisReport(int selectedIndex) {
        itemsList.get(selectedIndex);

        Item item = itemsList.get(selectedIndex);
        if (item.isSection()) {
        } else {
            try {
                SelectedReportHeaderData = (ReportHeaderData) item;
                Log.e("TEST", SelectedReportHeaderData.pReportID + " sd");

                if (SelectedReportHeaderData != null) {
                    ((BaseActivity) context).setLastSelectedReport(SelectedReportHeaderData.pReportName);
                    String strReportFileName = SelectedReportHeaderData.pReportName;
                    // The status comparison ignores case, so queued in any case locks editing.
                    bIsReportQueuedBefore = SelectedReportHeaderData.pReportStatus.equalsIgnoreCase("Queued");
                    String strReportURI = SelectedReportHeaderData.pReportURI;
                    // The Delete button appears only for a report with an empty URI.
                    // buildNewSourceTableArray reads this visibility to decide whether ReadOnly
                    // questions are listed.
                    if (strReportURI != null && strReportURI.length() > 0) {
                        pDeleteReportButton.setVisibility(View.GONE);
                    } else {
                        pDeleteReportButton.setVisibility(View.VISIBLE);
                    }

                    pReportName = CommonMethods.stripExtension(strReportFileName);
                    String assessmentFileName = CommonMethods.getFileName(SelectedReportHeaderData.pTemplateURI);
                    String assessmentFileFullPath = CommonMethods.getTemplateDataDirPath(myContext) + File.separator + assessmentFileName;
                    String reportsFullPath = CommonMethods.getReportDataDirPath(myContext) + File.separator + strReportFileName;

                    File template_file = new File(assessmentFileFullPath);
                    if (template_file.exists()) {
                        // pReportsDictionary must be read before LoadTemplatesDictonary, which
                        // counts repeated sections in it.
                        pReportsDictionary = CommonMethods.readJasonFromFile(reportsFullPath);
                        pTemplateDictionary = CommonMethods.readJasonFromFile(assessmentFileFullPath);
                        pReportHeadingTextView.setText(pTemplateDictionary.getString("title"));
                        pReportTitleTextView.setText(pTemplateDictionary.getString("title"));
                        pReportVersionNumberTextView.setText(pTemplateDictionary.getString("version"));
                        pReportOverviewTextView.setText(pTemplateDictionary.getString("overview"));
                        pTemplateDictionary.optString("allowadhocreport");
                        String releaseDate = pTemplateDictionary.getString("releasedate");
                        // releasedate is stored as yyyy-MM-dd and shown as MMMM dd, yyyy. An empty
                        // value clears the label; a value that does not parse ends this load in
                        // the ParseException handler below, before the tree is built.
                        if (releaseDate.length() > 0) {
                            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(releaseDate);
                            SimpleDateFormat format = new SimpleDateFormat("MMMM dd, yyyy");
                            String ActualDate = format.format(date);
                            pReportReleaseDateTextView.setText(ActualDate);
                        } else {
                            pReportReleaseDateTextView.setText("");
                        }
                        // The document button shows only when overviewdoc exists and is non-empty.
                        if (pTemplateDictionary.has("overviewdoc")
                                && pTemplateDictionary.getString("overviewdoc").length() > 0) {
                            pOverviewDocButton.setVisibility(View.VISIBLE);
                        } else {
                            pOverviewDocButton.setVisibility(View.GONE);
                        }

                        // Sets isAttachView so that, when storage permission has to be asked for,
                        // the permission result opens this document instead of the gallery.
                        pOverviewDocButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {
                                    csOverViewDoc = pTemplateDictionary.getString("overviewdoc");
                                    isAttachView = true;
                                    int hasWriteStoragePermission = ContextCompat.checkSelfPermission(myContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                    if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                                        showPermissionPopupGallery();
                                    } else {
                                        CommonMethods.openAttachedFile(myContext, csOverViewDoc);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // Both lists are cleared because the builders below only append.
                        pReportSourceArray.clear();
                        pActionsSourceArray.clear();

                        // add root question (default)
                        pRootQuestion = new QuestionsData();
                        pRootQuestion.pType = "Root";
                        pRootQuestion.bIsSection = true;

                        // Order: the template builds the tree and its repeated sections, the saved
                        // answers are then laid onto it by position, the actions get their
                        // trailing marker, and only then is the tree flattened into rows.
                        LoadTemplatesDictonary(pTemplateDictionary, pRootQuestion);
                        LoadReportAnswer(pReportsDictionary, pRootQuestion.pChildObject);
                        LoadActionsAssociatedToDictonary(pReportsDictionary);
                        buildNewSourceTableArray(pRootQuestion);
                    } else {
                        toast("Template not downloaded correctly");
                    }
                }
            } catch (JSONException e1) {
                Logger.exceptionLog("JSONException readTemplateForThisReport", e1);
            } catch (ParseException e2) {
                Logger.exceptionLog("ParseException readTemplateForThisReport", e2);
            }
        }
    }

    // adds answers from dictionary to question object

    void LoadReportAnswer(JSONObject pAnswerDictionary, QuestionsData pParentObject) {
        // Walks a sibling chain and gives the nth question the nth object of the dictionary's
        // answers array, recursing into a question's children with that object's own answers.
        // Extra saved answers are ignored, and questions past the saved count keep their template
        // values. Example: three siblings and two saved answers fill only the first two. A missing
        // answers key throws and ends this level.
        try {
            int nAnswersCount = 0;

            JSONArray pAnswerArray = pAnswerDictionary.getJSONArray("answers");
            if (pAnswerArray != null && pAnswerArray.length() > 0)
                nAnswersCount = pAnswerArray.length();
            int nCount = 0;
            QuestionsData pQuestion = pParentObject;

            // go through questions and assign the stored answers to them
            while (pQuestion != null) {
                // replace question answer dic with answers stored in report
                // details
                JSONObject pQuestionDetails = null;
                if (nCount < nAnswersCount) {
                    pQuestionDetails = pAnswerArray.getJSONObject(nCount);

                    // Children are filled first, from the answers nested inside the same saved
                    // entry.
                    if (pQuestion.pChildObject != null) {
                        LoadReportAnswer(pQuestionDetails, pQuestion.pChildObject);
                        pQuestionDetails.getJSONArray("answers");
                        new JSONArray();
                    }

                    // The Root placeholder has no answer dictionary of its own to replace.
                    if (!pQuestion.pType.equalsIgnoreCase("Root")) {

                        pQuestion.AssignAnswerDictionaryValues(pQuestionDetails);
                    }
                }

                nCount = nCount + 1;
                if (pQuestion.pNext != null) {
                    pQuestion = pQuestion.pNext;
                } else {
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one ReportActionsData per saved action, in file order, then one AddNewAction marker at
     * the end; each action needs _id, type, action and details.
     */
    void LoadActionsAssociatedToDictonary(JSONObject pReportDetails) {
        try {

            JSONArray pActionArray = null;
            if (pReportDetails.has("actions"))
                pActionArray = pReportDetails.getJSONArray("actions");
            if (pActionArray != null && pActionArray.length() > 0) {
                for (int j = 0; j < pActionArray.length(); j++) {
                    JSONObject pActionObject = pActionArray.getJSONObject(j);
                    if (pActionObject != null) {
                        String strActionID = pActionObject.getString("_id");
                        if (strActionID == null)
                            strActionID = "";
                        String strActionType = pActionObject.getString("type");
                        String strActionSummary = pActionObject.getString("action");
                        String strActionDetail = pActionObject.getString("details");
                        addActionDataToArrayWithID(strActionID, strActionType, strActionSummary, strActionDetail);
                    }
                }
            }

            // add action data with always last to show Add New Action Button
            addActionDataToArrayWithID("", "AddNewAction", "", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends an empty action and another AddNewAction marker, so markers accumulate. Rendering
     * and saving skip them, and the empty summary makes the new action fail validation until it is
     * filled.
     */
    void addNewEmptyAction() {
        bIsAnyChangeInReportAnswers = true;
        ReportActionsData actionObj = new ReportActionsData();
        actionObj.pActionID = "";
        actionObj.pActionType = "";
        actionObj.pActionSummary = "";
        actionObj.pActionDetail = "";
        pActionsSourceArray.add(actionObj);

        addActionDataToArrayWithID("", "AddNewAction", "", "");
    }

    void addActionDataToArrayWithID(String ActionID, String ActionType, String ActionSummary, String ActionDetail) {
        ReportActionsData actionObj = new ReportActionsData();
        actionObj.pActionID = ActionID;
        actionObj.pActionType = ActionType;
        actionObj.pActionSummary = ActionSummary;
        actionObj.pActionDetail = ActionDetail;
        pActionsSourceArray.add(actionObj);
    }

    /**
     * Turns a questions array into a sibling chain under pParentObject. Each question's nested
     * questions are built first, the first question becomes the parent's pChildObject, and later
     * ones link after the previous node. For a section whose child question count is below
     * maxRequired, the times its id occurs in the saved report, minus one, gives the clones to add
     * after it, and the last copy is flagged so an Add Section row follows it. Example: an id
     * found three times gets two clones.
     */
    void LoadTemplatesDictonary(JSONObject pAssessmentDict, QuestionsData pParentObject) {
        try {

            JSONArray pQuestionsArray = pAssessmentDict.getJSONArray("questions");
            QuestionsData pPreviousQuestiion = null;
            for (int j = 0; j < pQuestionsArray.length(); j++) {
                JSONObject pArrayJson = pQuestionsArray.getJSONObject(j);
                if (pArrayJson != null) {
                    QuestionsData pTempQuestion = new QuestionsData(pArrayJson);
                    JSONArray pItemQuestionsArray = new JSONArray();
                    if (pArrayJson.has("questions"))
                        pItemQuestionsArray = pArrayJson.getJSONArray("questions");
                    boolean bItemHasQuestions = false;
                    int questionsCount = pItemQuestionsArray.length();
                    if (pItemQuestionsArray != null && questionsCount > 0) {
                        bItemHasQuestions = true;
                    }
                    // initialize question while reading data from
                    // dictionary

                    if (bItemHasQuestions) {
                        LoadTemplatesDictonary(pArrayJson, pTempQuestion);
                    }

                    // Every question gets the parent link, while only the first becomes the
                    // parent's pChildObject; later ones hang off it through pNext.
                    pTempQuestion.pParentObject = pParentObject;
                    if (pParentObject.pChildObject == null) {
                        pParentObject.pChildObject = pTempQuestion;
                    }

                    int nNumberOfSectionAdded = 0;
                    QuestionsData pQuestionToPrint = pTempQuestion;
                    boolean bReapeatSection = false;
                    if (pTempQuestion.bIsSection) {
                        // Check label to find if clones required or not
                        if (questionsCount < pTempQuestion.maxRequired) {
                            // Get total number of sections of this id present
                            // in Reports.json
                            nNumberOfSectionAdded = findHowManySectionsAddedToReportsJson(pTempQuestion.pID, pReportsDictionary);
                            // The template already supplies one copy, so only the extra ones are
                            // cloned.
                            nNumberOfSectionAdded = nNumberOfSectionAdded - 1;
                            if (nNumberOfSectionAdded > 0) {
                                bReapeatSection = true;
                            }

                            while (nNumberOfSectionAdded > 0) {
                                // Each clone is made next to the previous copy, so the copies stay
                                // consecutive and pQuestionToPrint ends on the last one.
                                QuestionsData cloned_question = QuestionsData.cloneNextToTheNode(pQuestionToPrint);
                                nNumberOfSectionAdded = nNumberOfSectionAdded - 1;
                                pQuestionToPrint = cloned_question;
                            }
                            pQuestionToPrint.bIsAddedNewSectionForIt = true;
                        }
                    }

                    // Without repeats the chain is cut here; with them pNext already leads into
                    // the clones and is kept.
                    if (bReapeatSection == false) {
                        pTempQuestion.pNext = null;
                    }

                    pTempQuestion.pPrevious = pPreviousQuestiion;
                    if (pPreviousQuestiion != null) {
                        pPreviousQuestiion.pNext = pTempQuestion;
                    }

                    // The next template question links after the last copy, not after the
                    // original.
                    pPreviousQuestiion = pQuestionToPrint;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts Section entries whose question id equals pID, ignoring case, in the given answers
     * array and in the answers nested under each Section entry, so copies inside other sections
     * count too. Non-section entries are not searched. Example: an entry for S holding another
     * entry for S counts 2. A JSON error returns the count reached so far.
     */
    int findHowManySectionsAddedToReportsJson(String pID, JSONObject pReportsDictionary) {
        int nCount = 0;
        try {
            JSONArray pAnswerArray = pReportsDictionary.getJSONArray("answers");
            if (pAnswerArray != null && pAnswerArray.length() > 0) {

                for (int j = 0; j < pAnswerArray.length(); j++) {
                    JSONObject pArrayAnswer = pAnswerArray.getJSONObject(j);

                    if (pArrayAnswer != null) {
                        String strType = pArrayAnswer.getString("type");
                        if (strType != null) {
                            if (strType.equalsIgnoreCase("Section")) {
                                String strQuestion = pArrayAnswer.getString("question");
                                if (strQuestion.equalsIgnoreCase(pID)) {
                                    nCount = nCount + 1;
                                }

                                JSONArray pItemAnswersArray = pArrayAnswer.getJSONArray("answers");
                                int nAnswerCount = pItemAnswersArray.length();
                                boolean bItemHasAnswers;
                                if (pItemAnswersArray != null && nAnswerCount > 0)
                                    bItemHasAnswers = true;
                                else
                                    bItemHasAnswers = false;

                                if (bItemHasAnswers == true) {
                                    nCount = nCount + findHowManySectionsAddedToReportsJson(pID, pArrayAnswer);
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return nCount;
    }

    /**
     * Flattens the tree depth first, each question before its children. Root, ReadOnly and
     * questions labelled audit summary in any case are left out, except that ReadOnly questions
     * are listed while the Delete button is hidden. After a flagged section's children an
     * AddNewSection entry is added while fewer than maxRequired copies exist: two copies with
     * maxRequired 3 give S, its children, S, its children, Add Section S.
     */
    void buildNewSourceTableArray(QuestionsData pQuestionToCheckFrom) {
        QuestionsData pQuestion = pQuestionToCheckFrom;
        while (pQuestion != null) {
            if ((pQuestion.pType.equalsIgnoreCase("Root") == false)
                    && (pQuestion.pType.equalsIgnoreCase("ReadOnly") == false)
                    && (pQuestion.pLabel.toLowerCase().equals("audit summary") == false)) {
                pReportSourceArray.add(pQuestion);
            }

            if (pQuestion.pType.equalsIgnoreCase("ReadOnly")) {
                if (pDeleteReportButton.getVisibility() == View.GONE) {
                    pReportSourceArray.add(pQuestion);
                }
            }

            if (pQuestion.bIsSection) {

                buildNewSourceTableArray(pQuestion.pChildObject);
                if (pQuestion.bIsAddedNewSectionForIt) {
                    // Copies are counted across the whole tree, not only among siblings.
                    int nCount = findNumberOdSectionsInTreeByQuestionID(pRootQuestion.pChildObject, pQuestion.pID);
                    if (nCount < pQuestion.maxRequired) {
                        QuestionsData pAddNewSectionButtonObj = new QuestionsData();
                        pAddNewSectionButtonObj.bIsSection = false;
                        pAddNewSectionButtonObj.pLabel = "Add Section " + pQuestion.pLabel;
                        pAddNewSectionButtonObj.pType = "AddNewSection";
                        pReportSourceArray.add(pAddNewSectionButtonObj);
                        // pPrevious ties the button entry to its section, which the button row
                        // clones and GetCompleteSequenceNumber numbers from.
                        pAddNewSectionButtonObj.pPrevious = pQuestion;

                    }
                }
            }

            pQuestion = pQuestion.pNext;
        }
    }

    /**
     * Counts section nodes with the given id, ignoring case, in the chain starting here and in
     * each subtree below it.
     */
    int findNumberOdSectionsInTreeByQuestionID(QuestionsData pQuestionToCheckFrom, String pQuestionID) {
        int nCount = 0;
        QuestionsData pQuestion = pQuestionToCheckFrom;
        while (pQuestion != null) {
            if (pQuestion.pChildObject != null) {
                nCount += findNumberOdSectionsInTreeByQuestionID(pQuestion.pChildObject, pQuestionID);
            }

            if (pQuestion.bIsSection == true) {
                if (pQuestionID.equalsIgnoreCase(pQuestion.pID)) {
                    nCount = nCount + 1;
                }
            }
            pQuestion = pQuestion.pNext;
        }
        return nCount;
    }

    /**
     * Replaces the question rows with the action list: clears the report rows and buttons, then
     * adds one cell per real action. j is passed as the action's index in pActionsSourceArray,
     * markers included, so deleting by that index removes the right entry.
     */
    void populateActionDetail() {
        action_detail_layout.setVisibility(View.VISIBLE);
        removeAllViewsFromReportDetailLayout();
        reportDataLayoutVisibility(View.GONE);

        action_list_layout.removeAllViews();
        action_list_layout.setVisibility(View.GONE);
        report_buttons_layout.setVisibility(View.GONE);

        action_detail_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((BaseActivity) context).hideKeyboard();
            }
        });

        showDetailView();

        for (int j = 0; j < pActionsSourceArray.size(); j++) {
            ReportActionsData action_data = pActionsSourceArray.get(j);
            if (action_data.pActionType.equalsIgnoreCase("AddNewAction") == false) {
                AddNewActionCell(action_data, j);
            }
        }
    }

    /**
     * Draws pReportSourceArray row by row. The loop index j is the same position that
     * viewstoexpand and sections record, so the section toggles and the signature handlers can map
     * rows back to questions.
     */
    void populateReportDetail() {

        // remember whether there were changes before the rows were built
        boolean bHadChangesBefore = false;
        if (bIsAnyChangeInReportAnswers)
            bHadChangesBefore = true;
        pSelectedTextBlock = null;
        action_list_layout.removeAllViews();
        action_list_layout.setVisibility(View.GONE);
        action_detail_layout.setVisibility(View.GONE);
        removeAllViewsFromReportDetailLayout();
        // Every row is added again below, so the expand bookkeeping starts again with them.
        viewstoexpand.clear();
        sections.clear();
        reportDataLayoutVisibility(View.GONE);
        // Queue and Delete buttons show with the questions and are hidden while the action list is
        // shown.
        report_buttons_layout.setVisibility(View.VISIBLE);
        showDetailView();
        {
            Log.e("TAG", "populateReportDetail: " + pReportSourceArray.size());
            for (int j = 0; j < pReportSourceArray.size(); j++) {
                final QuestionsData questions_data = pReportSourceArray.get(j);
                if (questions_data.bIsSection) {
                    AddNewReportSectionRow(questions_data, j);
                } else if (questions_data.pType.equalsIgnoreCase("AddNewSection")) {
                    AddNewReportSectionButtonRow(questions_data);
                } else {
                    AddNewReportCell(questions_data, j);
                }
            }
        }

        // changes made only while building the rows are not kept as unsaved
        if (bHadChangesBefore == false && bIsAnyChangeInReportAnswers) {
            bIsAnyChangeInReportAnswers = false;
        }
    }

    /**
     * Adds a section header row. The null pushed into viewstoexpand keeps that list's positions
     * equal to pReportSourceArray positions.
     */
    void AddNewReportSectionRow(final QuestionsData pDataItem, final int nReportQuestionIndex) {
        viewstoexpand.add(null);
        sections.add(nReportQuestionIndex);
        // Populate Row With Data
        View rowView = linf.inflate(R.layout.report_section_row_v2, null);
        final TextView ques_id = rowView.findViewById(R.id.txt_question_index);
        final TextView text_section_heading = rowView.findViewById(R.id.section_text);
        final TextView section_detail_text = rowView.findViewById(R.id.section_detail_text);
        final Button overview_doc_button = rowView.findViewById(R.id.overview_doc_button);
        final ImageView image_section_expandCollapse = rowView.findViewById(R.id.imageView);

        // The number comes from GetCompleteSequenceNumber, e.g. 3 for a top-level section numbered
        // 3.
        ques_id.setText(GetCompleteSequenceNumber(pDataItem));
        text_section_heading.setText(pDataItem.pLabel);
        section_detail_text.setText(pDataItem.pLabel);

        // An empty pOverviewDoc hides the document button; otherwise it stays and opens the
        // document, asking for storage permission first when needed.
        if (pDataItem.pOverviewDoc.length() > 0) {
        } else {
            overview_doc_button.setVisibility(View.GONE);
        }

        // Section overview text, when present, replaces the label repeated under the heading.
        if (pDataItem.pOverview.length() > 0) {
            section_detail_text.setText(pDataItem.pOverview);
            section_detail_text.setVisibility(View.VISIBLE);
        } else {
            section_detail_text.setVisibility(View.GONE);
        }
        // Sections start collapsed, with the right-pointing arrow and top padding 0.
        image_section_expandCollapse.setPadding(0, 0, 0, 0);
        image_section_expandCollapse.setImageResource(R.drawable.arrowright);

        overview_doc_button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                csOverViewDoc = pDataItem.pOverviewDoc;
                isAttachView = true;
                int hasWriteStoragePermission = ContextCompat.checkSelfPermission(myContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                    showPermissionPopupGallery();
                } else {
                    CommonMethods.openAttachedFile(myContext, csOverViewDoc);
                }
            }
        });

        // Tapping anywhere on the header acts like tapping the arrow.
        rowView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                image_section_expandCollapse.performClick();
            }
        });

        // The top padding of the arrow marks whether the section is expanded
        image_section_expandCollapse.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                // Collapsing hides rows from this header's position up to the next header's
                // position, or to the end for the last section. Example: sections [0, 4] with
                // seven rows: the first header covers 0..3, the second 4..6. Nested headers are
                // boundaries too, so a parent section reaches only the rows before its first
                // nested section.
                if (image_section_expandCollapse.getPaddingTop() == 2) {
                    image_section_expandCollapse.setImageResource(R.drawable.arrowright);
                    image_section_expandCollapse.setPadding(0, 0, 0, 0);
                    int pos = sections.indexOf(nReportQuestionIndex);
                    int nextSectionIndex;
                    if (pos + 1 >= sections.size())
                        nextSectionIndex = viewstoexpand.size();
                    else nextSectionIndex = sections.get(pos + 1);
                    int offset = -(sections.get(pos) - nextSectionIndex);
                    for (int i = sections.get(pos); i < sections.get(pos) + (offset); i++) {
                        try {
                            viewstoexpand.get(i).setVisibility(View.GONE);


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Expanding shows the same range and sets top padding 2 to record the open
                    // state.
                    image_section_expandCollapse.setImageResource(R.drawable.expand_down);
                    image_section_expandCollapse.setPadding(0, 2, 0, 0);
                    int pos = sections.indexOf(nReportQuestionIndex);
                    int nextSectionIndex;
                    if (pos + 1 >= sections.size())
                        nextSectionIndex = viewstoexpand.size();
                    else nextSectionIndex = sections.get(pos + 1);
                    int offset = -(sections.get(pos) - nextSectionIndex);
                    for (int i = sections.get(pos); i < sections.get(pos) + (offset); i++) {
                        try {
                            viewstoexpand.get(i).setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        addViewIntoReportDetailLayout(rowView);
        reportDataLayoutVisibility(View.VISIBLE);

    }

    /**
     * The first ten rows go into the first layout and every later row into the second.
     */
    private void addViewIntoReportDetailLayout(View view) {
        if (report_detail_layout1.getChildCount() < 10)
            report_detail_layout1.addView(view);
        else
            report_detail_layout2.addView(view);
    }

    private void removeAllViewsFromReportDetailLayout() {
        report_detail_layout1.removeAllViews();
        report_detail_layout2.removeAllViews();
    }

    private void reportDataLayoutVisibility(int visibility) {
        report_detail_layout1.setVisibility(visibility);
        report_detail_layout2.setVisibility(visibility);
    }

    /**
     * Row that adds another copy of the section held in pPrevious. The clone takes over the flag,
     * the flat list is rebuilt, the report is saved and all rows are drawn again, which starts
     * every section collapsed.
     */
    void AddNewReportSectionButtonRow(final QuestionsData pDataItem) {
        View rowView = linf.inflate(R.layout.report_new_section_row_v2, null);
        final TextView text_section_heading = rowView.findViewById(R.id.text_section_heading);

        text_section_heading.setText(pDataItem.pLabel);
        rowView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                bIsAnyChangeInReportAnswers = true;
                QuestionsData pPreviousObject = pDataItem.pPrevious;

                // Clone the previous section at position next
                QuestionsData pNewClonedNode = QuestionsData.cloneNextToTheNode(pPreviousObject);
                pNewClonedNode.bIsAddedNewSectionForIt = true;

                // Clear the Flag for older view
                pPreviousObject.bIsAddedNewSectionForIt = false;
                pReportSourceArray.clear();
                buildNewSourceTableArray(pRootQuestion);
                saveReportsDictionaryIfAnyChange(false);
                populateReportDetail();
            }
        });
        addViewIntoReportDetailLayout(rowView);
        reportDataLayoutVisibility(View.VISIBLE);
        // Like question cells, the row starts hidden unless it is the first entry, and its
        // section's arrow reveals it.
        viewstoexpand.add(rowView);
        if (viewstoexpand.size() > 1) {
            rowView.setVisibility(View.GONE);

        }
    }

    /**
     * Builds a question row. Shared controls (number, label, icon, overview, comments, photos) are
     * set from the question, then a type-specific input is added to custome_layout. Changes return
     * through handlers that edit pDataItem.pAnswersDictionary and save.
     */
    void AddNewReportCell(final QuestionsData pDataItem, final int nReportQuestionIndex) {
        View rowView = linf.inflate(R.layout.report_row_v2, null);
        // This is the question's own answer dictionary, so anything written into it changes the
        // tree that saving serializes.
        final JSONObject pQuestionDetails = pDataItem.pAnswersDictionary;
        // Populate Row With Data
        final TextView ques_id = rowView.findViewById(R.id.txt_question_index);
        final TextView question_text = rowView.findViewById(R.id.question_text);
        final ImageView tag_image = rowView.findViewById(R.id.tag_imageView);
        final ImageView red_dot_image = rowView.findViewById(R.id.red_dot_imageView);
        final Button overview_doc_button = rowView.findViewById(R.id.overview_doc_button);
        final Button expand_overview_button = rowView.findViewById(R.id.expand_overview_button);
        final Button speech_button = rowView.findViewById(R.id.speech_button);
        final Button camera_button = rowView.findViewById(R.id.camera_button);
        final ImageButton text_remove_comment_button = rowView.findViewById(R.id.btn_remove_comment);
        final TextView overview_text = rowView.findViewById(R.id.overview_text);
        final TextView text_prev_comments_heading = rowView.findViewById(R.id.text_prev_comments_heading);
        final LinearLayout custome_layout = rowView.findViewById(R.id.custome_layout);
        final LinearLayout comments_layout = rowView.findViewById(R.id.comments_layout);
        final LinearLayout images_layout = rowView.findViewById(R.id.images_layout);
        final EditText text_comments = rowView.findViewById(R.id.text_new_comments_text);
        final LinearLayout barcode_layout = rowView.findViewById(R.id.barcode_row);
        final ImageButton text_remove_barcode_button = rowView.findViewById(R.id.btn_remove_barcode);
        final Button text_add_barcode_button = rowView.findViewById(R.id.btn_add_barcode);
        EditText text_barcode = rowView.findViewById(R.id.text_barcode);
        final LinearLayout signature_row = rowView.findViewById(R.id.signature_row);
        final LinearLayout signature_area = rowView.findViewById(R.id.signature_area);
        final ImageButton text_remove_signature_button = rowView.findViewById(R.id.btn_remove_signature);
        final Button text_add_signature_button = rowView.findViewById(R.id.btn_add_signature);

        text_comments.setClickable(true);
        rowView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ((BaseActivity) context).hideKeyboard();
            }
        });

        text_comments.setFocusableInTouchMode(true);

        text_barcode.setClickable(true);
        text_barcode.setFocusableInTouchMode(true);

        // Losing focus in a text field of the row hides the keyboard.
        text_barcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    ((BaseActivity) context).hideKeyboard();
                }
            }
        });
        text_comments.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    ((BaseActivity) context).hideKeyboard();
                }
            }
        });
        // Barcode rows use the barcode row's own field with scan and clear buttons; the camera and
        // speech buttons are hidden for them.
        if (pDataItem.pType.equalsIgnoreCase("Barcode")) {
            camera_button.setBackgroundResource(R.drawable.barcode_reader);
            speech_button.setBackgroundResource(R.drawable.erase_icon);
            camera_button.setVisibility(View.GONE);
            speech_button.setVisibility(View.GONE);
            barcode_layout.setVisibility(View.VISIBLE);

        } else {
            barcode_layout.setVisibility(View.GONE);
        }

        ques_id.setText(GetCompleteSequenceNumber(pDataItem));
        question_text.setText(pDataItem.pLabel);

        // The icon path is relative to the server base; GetFilePath resolves it to a local file
        // and returns null when the folder is missing.
        if (pDataItem.iconImagePath.length() > 0) {
            String pIconImagePath = GetFilePath(pDataItem.iconImagePath);
            if (pIconImagePath != null) {
                LoadIconImage(pIconImagePath, tag_image);
            }
            if (pDataItem.bIsValidationFailed == false) {
                LinearLayout.LayoutParams linearparams = (LinearLayout.LayoutParams) question_text.getLayoutParams();
                linearparams.setMargins(5, 0, 0, 0);
            }
        }

        // The red dot marks a question flagged by the last validation; answer handlers clear the
        // flag when the answer changes.
        if (pDataItem.bIsValidationFailed) {
            red_dot_image.setVisibility(View.VISIBLE);
        } else {
            red_dot_image.setVisibility(View.GONE);
        }

        if (pDataItem.pOverviewDoc.length() > 0) {
        } else {
            overview_doc_button.setVisibility(View.GONE);
        }

        // bIsOverviewVisible lives on the question, so the expanded state survives a redraw.
        boolean bIsOverviewExpanded = pDataItem.bIsOverviewVisible;
        if (bIsOverviewExpanded) {
            expand_overview_button.setBackgroundResource(R.drawable.dots_vertical);
        } else {
            expand_overview_button.setBackgroundResource(R.drawable.dots_horizontal);
        }

        // The overview toggle appears only when there is overview text.
        if (pDataItem.pOverview.length() > 0) {
            expand_overview_button.setVisibility(View.VISIBLE);
        } else {
            expand_overview_button.setVisibility(View.GONE);
        }

        if (bIsOverviewExpanded) {
            overview_text.setText(pDataItem.pOverview);
        } else {
            overview_text.setText(pDataItem.pOverview);
            overview_text.setVisibility(View.GONE);
        }

        // The saved comment is filled in before the watcher below is added, so loading it does not
        // trigger a save.
        if (pDataItem.bIsCommentsVisible) {
            if (pQuestionDetails.length() > 0) {
                if (pQuestionDetails.has("comment")) {
                    try {
                        String strAnswer = pQuestionDetails.getString("comment");
                        text_comments.setText(strAnswer);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            comments_layout.setVisibility(View.GONE);
            text_prev_comments_heading.setVisibility(View.GONE);
        }

        if (pDataItem.allowComments) {
            speech_button.setVisibility(View.VISIBLE);
        } else {
            speech_button.setVisibility(View.GONE);
        }

        // tempImageLayout and pSelectedQuestion are set before loadSavedImages because the
        // thumbnail code adds views to tempImageLayout and reads names from pSelectedQuestion.
        if (pDataItem.allowPhotos) {
            camera_button.setVisibility(View.VISIBLE);
            images_layout.setVisibility(View.VISIBLE);
            tempImageLayout = images_layout;
            pSelectedQuestion = pDataItem;
            loadSavedImages(images_layout);
        } else {
            camera_button.setVisibility(View.GONE);
            images_layout.setVisibility(View.GONE);
        }

        overview_doc_button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                csOverViewDoc = pDataItem.pOverviewDoc;
                isAttachView = true;
                int hasWriteStoragePermission = ContextCompat.checkSelfPermission(myContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                    showPermissionPopupGallery();
                } else {
                    CommonMethods.openAttachedFile(myContext, csOverViewDoc);
                }
            }
        });

        // Flips bIsOverviewVisible and the overview text together and swaps the dots icon to
        // match.
        expand_overview_button.setOnClickListener(v -> {
            boolean bIsOverviewExpanded1 = pDataItem.bIsOverviewVisible;
            if (bIsOverviewExpanded1) {
                pDataItem.bIsOverviewVisible = false;
                overview_text.setVisibility(View.GONE);
                expand_overview_button.setBackgroundResource(R.drawable.dots_horizontal);
            } else {
                pDataItem.bIsOverviewVisible = true;
                overview_text.setVisibility(View.VISIBLE);
                expand_overview_button.setBackgroundResource(R.drawable.dots_vertical);
            }
        });


        if (pDataItem.pType.equalsIgnoreCase("Barcode")) {

        } else {
            // Makes this row the photo target, then opens the source dialog only while fewer than
            // four images are stored: with 3 a fourth can be added, with 4 the limit message
            // appears.
            camera_button.setOnClickListener(v -> {
                try {
                    tempImageLayout = images_layout;
                    pSelectedQuestion = pDataItem;
                    if (pDataItem.pAnswersDictionary.getJSONArray("images").length() < 4) {
                        showPhotoSourceDialog();
                    } else {
                        CommonMethods.showCutomMessage(getString(R.string.msg_cannot_add_more_photos), myContext);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            });
            // Toggles the comment area with the expand and collapse animations and keeps the state
            // on the question. Opening reloads the saved comment and puts the cursor at its end.
            speech_button.setOnClickListener(v -> {
                if (pDataItem.bIsCommentsVisible) {
                    collapse(comments_layout);
                    text_prev_comments_heading.setVisibility(View.GONE);
                    pDataItem.bIsCommentsVisible = false;
                    text_prev_comments_heading.clearFocus();
                } else {
                    pDataItem.bIsCommentsVisible = true;
                    expand(comments_layout);
                    text_prev_comments_heading.setVisibility(View.VISIBLE);
                    text_comments.setFocusable(true);
                    text_comments.setFocusableInTouchMode(true);
                    text_comments.setCursorVisible(true);
                    text_comments.requestFocus();
                    ((BaseActivity) context).hideKeyboard();

                    JSONObject answerDic = pDataItem.pAnswersDictionary;
                    if (answerDic.length() > 0) {
                        if (answerDic.has("comment")) {
                            try {
                                String strAnswer = answerDic.getString("comment");
                                text_comments.setText(strAnswer);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    text_comments.setSelection(text_comments.getText().length());
                }

            });
        }

        // Clearing the field already fires the comment watcher, which stores and saves the empty
        // comment.
        text_remove_comment_button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                text_comments.setText("");
                bIsAnyChangeInReportAnswers = true;
                commentsFieldValueHasChanged(pDataItem, text_comments.getText().toString(), true);
            }
        });

        // Each edit stores the comment and writes the report file, so the file follows the field
        // keystroke by keystroke.
        text_comments.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                bIsAnyChangeInReportAnswers = true;
                commentsFieldValueHasChanged(pDataItem, text_comments.getText().toString(), true);
                // The same question is read back by row index only to log its stored comment.
                JSONObject pSelectedDictionary = pReportSourceArray.get(nReportQuestionIndex).pAnswersDictionary;
                try {
                    Log.d("index :--->", pSelectedDictionary.getString("comment"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // TextBlock and TextLine get a new EditText placed in custome_layout inside a bordered
        // RelativeLayout with its own clear button; Barcode keeps the barcode row's field.
        if (pDataItem.pType.equalsIgnoreCase("TextBlock") || pDataItem.pType.equalsIgnoreCase("TextLine") || pDataItem.pType.equalsIgnoreCase("Barcode")) {
            RelativeLayout relativeLayout = new RelativeLayout(myContext);
            ImageButton remove_text_button = new ImageButton(myContext);
            if (!pDataItem.pType.equalsIgnoreCase("Barcode")) {
                text_barcode = new EditText(myContext);
            }
            LinearLayout.LayoutParams linearLayoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams relative_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // TextBlock: at least four lines, multi-line input, text at the top and scrolling
            // inside the field.
            if (pDataItem.pType.equalsIgnoreCase("TextBlock")) {
                relativeLayout.setBackgroundResource(R.drawable.textview_border);
                relativeLayout.setLayoutParams(linearLayoutparams);

                relative_params.setMargins((int) CommonMethods.pxFromDp(myContext, 2), 0, 0, 0);
                text_barcode.setPadding(0, 0, 0, 0);
                text_barcode.setLayoutParams(relative_params);
                text_barcode.setBackgroundColor(Color.TRANSPARENT);
                text_barcode.setScroller(new Scroller(myContext));
                text_barcode.setMinLines(4);
                text_barcode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                text_barcode.setTextSize(18);
                text_barcode.setVerticalScrollBarEnabled(true);
                text_barcode.setGravity(Gravity.TOP);
                text_barcode.setClickable(true);
                text_barcode.setFocusableInTouchMode(true);
                text_barcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            ((BaseActivity) context).hideKeyboard();
                        }
                    }
                });
                text_barcode.setMovementMethod(new ScrollingMovementMethod());
            } else if (pDataItem.pType.equalsIgnoreCase("TextLine")) {
                // TextLine: one vertically centred line with smaller text.
                relativeLayout.setBackgroundResource(R.drawable.textview_border);
                relativeLayout.setLayoutParams(linearLayoutparams);
                relative_params.setMargins((int) CommonMethods.pxFromDp(myContext, 2), 0, 0, 0);
                text_barcode.setLayoutParams(relative_params);

                text_barcode.setPadding(0, 0, 0, 0);
                text_barcode.setBackgroundColor(Color.TRANSPARENT);
                text_barcode.setTextSize(16);
                text_barcode.setGravity(Gravity.CENTER_VERTICAL);
                text_barcode.setClickable(true);
                text_barcode.setFocusableInTouchMode(true);
                text_barcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            ((BaseActivity) context).hideKeyboard();
                        }
                    }
                });
                if (pDataItem.pType.equalsIgnoreCase("Barcode")) {
                    text_barcode.setEnabled(false);
                    camera_button.setVisibility(View.VISIBLE);
                    speech_button.setVisibility(View.VISIBLE);
                }
            }

            final EditText pTextBlock = text_barcode;
            // Barcode: the clear button shows only while the field has text. The add button
            // remembers this field in pSelectedTextBlock and starts the scanner, whose result
            // onActivityResult writes back into it.
            if (pDataItem.pType.equalsIgnoreCase("Barcode")) {
                if (pTextBlock.getText().toString().length() > 0) {
                    text_remove_barcode_button.setVisibility(View.VISIBLE);
                } else {
                    text_remove_barcode_button.setVisibility(View.GONE);
                }
                text_add_barcode_button.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        pSelectedTextBlock = pTextBlock;
                        new IntentIntegrator((Activity) myContext).initiateScan();
                    }
                });
                text_remove_barcode_button.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        pTextBlock.setText("");
                        text_remove_barcode_button.setVisibility(View.GONE);
                    }
                });
            }

            // Each change replaces the question's first answer and saves; the clear button follows
            // whether the field is empty.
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

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });

            // The saved answer is set after the watcher above was added, so, unless the report is
            // queued, it writes the same first answer back and saves while the row is being drawn.
            if (pQuestionDetails != null) {
                try {
                    JSONArray pAnswerArray = pQuestionDetails.getJSONArray("answers");
                    if (pAnswerArray != null && pAnswerArray.length() > 0) {
                        String strAnswer = pAnswerArray.getString(0);
                        text_barcode.setText(strAnswer);
                        text_barcode.setSelection(strAnswer.length());
                        remove_text_button.setVisibility(View.VISIBLE);
                        text_remove_barcode_button.setVisibility(View.GONE);
                    } else {
                        remove_text_button.setVisibility(View.GONE);
                        text_remove_barcode_button.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }


            // Non-barcode text inputs get a 25 dp clear button at the right, centred for TextLine
            // and top-aligned for TextBlock.
            if (!pDataItem.pType.equalsIgnoreCase("Barcode")) {
                RelativeLayout.LayoutParams remove_button_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                remove_button_params.height = (int) CommonMethods.pxFromDp(myContext, 25);
                remove_button_params.width = (int) CommonMethods.pxFromDp(myContext, 25);
                remove_button_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                if (pDataItem.pType.equalsIgnoreCase("TextLine"))
                    remove_button_params.addRule(RelativeLayout.CENTER_VERTICAL);
                else
                    remove_button_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                remove_text_button.setBackgroundResource(R.drawable.ic_cross);
                remove_text_button.setBackgroundColor(Color.TRANSPARENT);
                remove_text_button.setLayoutParams(remove_button_params);

                relative_params.addRule(RelativeLayout.LEFT_OF, 1);
                relativeLayout.addView(remove_text_button);
                relativeLayout.addView(text_barcode);
                custome_layout.addView(relativeLayout);
                remove_text_button.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // Clearing the text fires the watcher, which removes the first answer; the
                        // comment is written back as it is.
                        pTextBlock.setText("");
                        bIsAnyChangeInReportAnswers = true;
                        commentsFieldValueHasChanged(pDataItem, pDataItem.pAnswersDictionary.optString("comment"), true);
                    }
                });
            }
        }

        // Type-specific inputs. SingleSelect uses its data subtype, buttons for radio buttons and
        // droplist for a picker, and a SingleSelect with another subtype gets no input.
        if (pDataItem.pType.equalsIgnoreCase("TimeStamp")) {
            CreateTimeLayout(custome_layout, pDataItem);
        } else if (pDataItem.pType.equalsIgnoreCase("Currency") || pDataItem.pType.equalsIgnoreCase("Numeric")) {
            CreateCurrencyLayout(custome_layout, pDataItem);
        } else if (pDataItem.pType.equalsIgnoreCase("GPS")) {
            CreateGPSLayout(custome_layout, pDataItem);
        } else if (pDataItem.pType.equalsIgnoreCase("MultiSelect")) {
            CreateMultiSelectLayout(custome_layout, pDataItem);
        } else if (pDataItem.pType.equalsIgnoreCase("SingleSelect")
                && pDataItem.pDataSubType.equalsIgnoreCase("buttons")) {
            CreateSingleSelectRadioLayout(custome_layout, pDataItem);
        } else if (pDataItem.pType.equalsIgnoreCase("SingleSelect")
                && pDataItem.pDataSubType.equalsIgnoreCase("droplist")) {
            CreateSingleSelectDropdownLayout(custome_layout, pDataItem);
        } else if (pDataItem.pType.equalsIgnoreCase("Signature")) {

            // pSelectedQuestion and tempImageLayout must point at this row before
            // loadSignatureImage, which draws the stored signature as the area's background. The
            // clear button shows only when a signature was drawn.
            signature_row.setVisibility(View.VISIBLE);
            pSelectedQuestion = pDataItem;
            final LinearLayout lclImageLayout = signature_area;
            tempImageLayout = lclImageLayout;
            boolean bSavedSignatre = loadSignatureImage();
            if (bSavedSignatre) {
                text_remove_signature_button.setVisibility(View.VISIBLE);
            } else {
                text_remove_signature_button.setVisibility(View.GONE);
            }
            tempImageLayout.setVisibility(View.VISIBLE);

            text_add_signature_button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    pSelectedQuestion = pDataItem;
                    tempImageLayout = lclImageLayout;
                    // The row index lets the signature result find this question again in
                    // pReportSourceArray.
                    proceedToSignatureView(pDataItem, pReportName, nReportQuestionIndex);
                }
            });

            text_remove_signature_button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // The clear button hides only when the deletion went through, which does not
                    // happen for a queued report.
                    if (signatureDeletedInTableViewCell(nReportQuestionIndex)) {
                        text_remove_signature_button.setVisibility(View.GONE);
                    }
                }
            });
        }
        addViewIntoReportDetailLayout(rowView);
        reportDataLayoutVisibility(View.VISIBLE);
        // Cells start hidden unless they are the first entry in viewstoexpand, so a section's
        // questions appear when its arrow is opened.
        viewstoexpand.add(rowView);
        if (viewstoexpand.size() > 1) {
            rowView.setVisibility(View.GONE);

        }
    }

    /**
     * Builds the editor for one action. actionIndex is the action's position in
     * pActionsSourceArray, markers included. Changes to type, summary or detail clear the red dot,
     * update pDataItem and save at once.
     */
    void AddNewActionCell(final ReportActionsData pDataItem, final int actionIndex) {
        final View rowView = linf.inflate(R.layout.report_action_layout_v2, action_list_layout, false);
        // Populate Row With Data
        final TextView pActionType = rowView.findViewById(R.id.type_text);
        final TextView pActionSummary = rowView.findViewById(R.id.text_new_action);
        final TextView pActionDetail = rowView.findViewById(R.id.text_new_action_detail);
        final ImageView select_type_image = rowView.findViewById(R.id.image_capture_button);
        final ImageButton btn_remove_new_action = rowView.findViewById(R.id.btn_remove_new_action);
        final ImageButton btn_remove_new_action_detal = rowView.findViewById(R.id.btn_remove_new_action_detal);
        final TextView tv_delete = rowView.findViewById(R.id.tvDelete);


        pActionType.setText(pDataItem.pActionType);
        pActionSummary.setText(pDataItem.pActionSummary);
        pActionDetail.setText(pDataItem.pActionDetail);

        rowView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ((BaseActivity) context).hideKeyboard();
            }
        });

        ImageView redDotImage = rowView.findViewById(R.id.red_dot_imageView);

        // The flag is set when a save finds this action's summary empty.
        if (pDataItem.bIsValidationFailed) {
            redDotImage.setVisibility(View.VISIBLE);
        } else {
            redDotImage.setVisibility(View.GONE);
        }


        // Clear buttons start visible only for fields that already hold text.
        if (pActionSummary.getText().toString().length() > 0) {
            btn_remove_new_action.setVisibility(View.VISIBLE);
        } else {
            btn_remove_new_action.setVisibility(View.GONE);
        }

        if (pActionDetail.getText().toString().length() > 0) {
            btn_remove_new_action_detal.setVisibility(View.VISIBLE);
        } else {
            btn_remove_new_action_detal.setVisibility(View.GONE);
        }

        // The four choices offered as the action type.
        final ArrayList<String> optionsArray = new ArrayList<String>();
        optionsArray.add("Corrective Action");
        optionsArray.add("Preventative Action");
        optionsArray.add("Remedial Action");
        optionsArray.add("Other");

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, optionsArray);

        // Emptying the summary fires the summary watcher, which stores and saves it; this handler
        // then stores the empty value and saves again.
        btn_remove_new_action.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                pActionSummary.setText("");
                pDataItem.bIsValidationFailed = false;
                pDataItem.pActionSummary = pActionSummary.getText().toString();
                bIsAnyChangeInReportAnswers = true;
                saveReportsDictionaryIfAnyChange(false);
                btn_remove_new_action.setVisibility(View.GONE);
            }
        });

        btn_remove_new_action_detal.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                pActionDetail.setText("");
                pDataItem.bIsValidationFailed = false;
                pDataItem.pActionDetail = pActionDetail.getText().toString();
                saveReportsDictionaryIfAnyChange(false);
                btn_remove_new_action_detal.setVisibility(View.GONE);
            }
        });

        // A choice writes its label into the type field and the action, then saves; negative
        // positions are ignored.
        select_type_image.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                AlertDialog.Builder b = new AlertDialog.Builder(myContext);
                b.setTitle("");
                b.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which > -1) {
                            String str = optionsArray.get(which);
                            pActionType.setText(str);
                            pDataItem.bIsValidationFailed = false;
                            bIsAnyChangeInReportAnswers = true;
                            pDataItem.pActionType = pActionType.getText().toString();
                            saveReportsDictionaryIfAnyChange(false);
                        }
                    }

                });
                AlertDialog dialog = b.create();
                dialog.show();
            }
        });

        // Summary changes are stored and saved; the clear button shows while the summary has text.
        pActionSummary.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                pDataItem.bIsValidationFailed = false;
                pDataItem.pActionSummary = pActionSummary.getText().toString();
                bIsAnyChangeInReportAnswers = true;
                saveReportsDictionaryIfAnyChange(false);
                if (pActionSummary.getText().toString().length() > 0) {
                    btn_remove_new_action.setVisibility(View.VISIBLE);
                } else {
                    btn_remove_new_action.setVisibility(View.GONE);
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // Detail changes are stored and saved the same way as the summary.
        pActionDetail.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                bIsAnyChangeInReportAnswers = true;
                pDataItem.bIsValidationFailed = false;
                pDataItem.pActionDetail = pActionDetail.getText().toString();
                saveReportsDictionaryIfAnyChange(false);
                if (pActionDetail.getText().toString().length() > 0) {
                    btn_remove_new_action_detal.setVisibility(View.VISIBLE);
                } else {
                    btn_remove_new_action_detal.setVisibility(View.GONE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });


        select_type_image.setOnClickListener(v -> {

            AlertDialog.Builder b = new AlertDialog.Builder(myContext);
            b.setTitle("");
            b.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which > -1) {
                        String str = optionsArray.get(which);
                        pActionType.setText(str);
                        pDataItem.bIsValidationFailed = false;
                        bIsAnyChangeInReportAnswers = true;
                        pDataItem.pActionType = pActionType.getText().toString();
                        saveReportsDictionaryIfAnyChange(false);
                    }
                }

            });
            AlertDialog dialog = b.create();
            dialog.show();


        });
        // false selects action deletion in deleteActionMessage.
        tv_delete.setOnClickListener(v -> {
            deleteActionMessage(false, actionIndex);
        });
        action_list_layout.addView(rowView);
        action_list_layout.setVisibility(View.VISIBLE);

    }

    /**
     * One checkbox per option, labelled with the option's app text and checked when the question's
     * answers hold the option's id. answersArray is the answers array as it stands now, and each
     * box's listener updates that same array.
     */
    void CreateMultiSelectLayout(LinearLayout container, QuestionsData pDataItem) {

        try {
            JSONArray optionsArray = pDataItem.pQuestionsOptionsArray;
            JSONArray answersArray = pDataItem.pAnswersDictionary.getJSONArray("answers");

            View rowView = linf.inflate(R.layout.row_multiplechoice, container, false);

            CheckBox[] rb = new CheckBox[optionsArray.length()];
            TextView[] ed = new TextView[optionsArray.length()];

            if (optionsArray != null) {

                for (int i = 0; i < optionsArray.length(); i++) {
                    System.out.println("option:::" + i + "   " + optionsArray.getString(i));
                    JSONObject arrayItem = optionsArray.getJSONObject(i);
                    final String opt = arrayItem.getString("app");
                    String opt_id = arrayItem.getString("id");

                    rb[i] = new CheckBox(myContext);
                    // Boxes are checked before their listener is attached, so restoring saved
                    // choices does not save.
                    if (isItemChecked(answersArray, opt_id)) {
                        rb[i].setChecked(true);
                    }

                    LinearLayout ll = new LinearLayout(myContext);
                    ll.setOrientation(LinearLayout.HORIZONTAL);

                    ed[i] = new TextView(myContext);
                    ed[i].setText(opt);

                    rb[i].setText(opt);
                    rb[i].setTextColor(Color.BLACK);
                    ed[i].setTextColor(Color.WHITE);
                    ed[i].setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
                    ed[i].setTextSize(1);

                    ll.addView(rb[i]);
                    ll.addView(ed[i]);

                    ((LinearLayout) rowView.findViewById(R.id.lay_mul)).addView(ll);

                    rb[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            multiSelectedOptionsHasChanged(pDataItem, answersArray, opt_id, isChecked);
                        }
                    });
                }
            }
            container.addView(rowView);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored entries are option ids, and an entry equal to optionID, ignoring case, checks the
     * box.
     */
    boolean isItemChecked(JSONArray answersArray, String optionID) {
        boolean bIsChecked = false;
        if (answersArray != null) {
            for (int k = 0; k < answersArray.length(); k++) {
                try {
                    String strOptionID = answersArray.getString(k);
                    if (strOptionID != null && strOptionID.equalsIgnoreCase(optionID)) {
                        bIsChecked = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return bIsChecked;
    }

    /**
     * Checking appends the option id to the shared array; unchecking keeps the entries that differ
     * from it, ignoring case. The array is then copied into a new one that replaces the question's
     * answers, and the report is saved. The listeners keep the original array, so later clicks
     * edit it and copy it again. Example: ['2'], then checking 5 gives ['2','5'], then unchecking
     * 2 gives ['5'].
     */
    void multiSelectedOptionsHasChanged(QuestionsData pDataItem, JSONArray answersArray, String pOptionID, boolean IsItemChecked) {
        if (IsItemChecked) {
            answersArray.put(pOptionID);
        } else {
            try {
                ArrayList<String> listdata = new ArrayList<String>();
                if (answersArray != null) {
                    for (int i = 0, counti = answersArray.length(); i < counti; i++) {
                        if (answersArray.get(i).toString().equalsIgnoreCase(pOptionID) == false) {
                            listdata.add(answersArray.get(i).toString());
                        }
                    }
                }
                // Emptied and refilled in place, so the other boxes' listeners see the removal too.
                while (answersArray.length() > 0) answersArray.remove(0);
                for (String value : listdata) answersArray.put(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // For a queued report the confirmation dialog is shown instead of a save.
        if (bIsReportQueuedBefore) {
            updateQueuedReportMessage();
        } else {
            bIsAnyChangeInReportAnswers = true;
            if (pDataItem != null) {
                pDataItem.bIsValidationFailed = false;
                JSONObject pAnswerDictionary = pDataItem.pAnswersDictionary;
                if (pAnswerDictionary != null) {
                    try {
                        JSONArray pAnswerArray = pAnswerDictionary.getJSONArray("answers");
                        JSONArray pNewAnswerArray = new JSONArray();

                        if (answersArray != null && answersArray.length() > 0) {
                            for (int i = 0; i < answersArray.length(); i++) {
                                try {
                                    // Each entry is already an option id.
                                    pNewAnswerArray.put(answersArray.getString(i));
                                } catch (Exception e) {

                                    e.printStackTrace();
                                }
                            }
                        }
                        pAnswerDictionary.put("answers", pNewAnswerArray);
                        saveReportsDictionaryIfAnyChange(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * One radio button per option, with the option id parsed as an integer used as the button's
     * view id. The saved first answer checks its button before the group listener exists, so
     * loading does not save.
     */
    void CreateSingleSelectRadioLayout(LinearLayout container, QuestionsData pDataItem) {
        try {
            String csSelectedOptionID = "";

            JSONArray optionsArray = pDataItem.pQuestionsOptionsArray;
            JSONArray answersArray = pDataItem.pAnswersDictionary.getJSONArray("answers");
            if (answersArray != null && answersArray.length() > 0) {
                csSelectedOptionID = answersArray.getString(0);
            }

            View rowView = linf.inflate(R.layout.row_multiplechoice, container, false);

            final RadioGroup rg = new RadioGroup(myContext);
            RadioButton[] rb = new RadioButton[optionsArray.length()];

            if (optionsArray != null) {
                {

                    for (int i = 0; i < optionsArray.length(); i++) {
                        final JSONObject selectedObject = optionsArray.getJSONObject(i);
                        String opt = selectedObject.getString("app");
                        String opt_id = selectedObject.getString("id");
                        rb[i] = new RadioButton(myContext);
                        rb[i].setText(opt);
                        rb[i].setTextColor(Color.BLACK);
                        rb[i].setId(Integer.parseInt(opt_id));
                        if (csSelectedOptionID.length() > 0) {
                            if (csSelectedOptionID.equalsIgnoreCase(opt_id)) {
                                rb[i].setChecked(true);
                            }
                        }

                        rg.addView(rb[i]);
                    }
                }

                rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The checked child's position in the group equals its option's position,
                        // which selects the option object. Example: ids 3 and 7; checking 7 finds
                        // child 1 and stores ['7'].
                        for (int i = 0; i < group.getChildCount(); i++) {
                            RadioButton child = (RadioButton) group.getChildAt(i);
                            if (child.getId() == checkedId) {
                                try {
                                    // button ids are option ids, the option is looked up by its position
                                    final JSONObject selectedObject = (JSONObject) optionsArray.get(i);
                                    singleSelectedOptionsHasChanged(pDataItem, selectedObject);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                    }
                });
            }
            ((LinearLayout) rowView.findViewById(R.id.lay_mul)).addView(rg);
            container.addView(rowView);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the saved option's label in a bordered text view beside a picker icon. Tapping either
     * opens a list of all labels, and a choice stores that option's id as the only answer and
     * updates the label.
     */
    void CreateSingleSelectDropdownLayout(LinearLayout container, QuestionsData pDataItem) {
        try {
            String csSelectedOptionID = "";

            final JSONArray optionsArray = pDataItem.pQuestionsOptionsArray;
            JSONArray answersArray = pDataItem.pAnswersDictionary.getJSONArray("answers");
            if (answersArray != null && answersArray.length() > 0) {
                csSelectedOptionID = answersArray.getString(0);
            }

            final TextView pTextBlock = new TextView(myContext);
            final ImageView pDropdownImage = new ImageView(myContext);

            // The container now lays out label and icon side by side, weighted 8.2 to 0.2.
            container.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(65, 50, 0.2f); //linear

            lp1.gravity = Gravity.CENTER_VERTICAL;
            lp1.setMargins(2, 0, 0, 0);
            pDropdownImage.setLayoutParams(lp1);
            pDropdownImage.setBackgroundResource(R.drawable.single_select_icon);

            LinearLayout.LayoutParams textBlockLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 8.2f);
            textBlockLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            pTextBlock.setLayoutParams(textBlockLayoutParams);
            pTextBlock.setBackgroundResource(R.drawable.textview_border);
            pTextBlock.setTextSize(20);
            pTextBlock.setTextColor(Color.BLACK);
            pTextBlock.setGravity(Gravity.CENTER_VERTICAL);

            final ArrayList<String> optionsValuesArray = new ArrayList<String>();

            for (int i = 0; i < optionsArray.length(); i++) {

                JSONObject seletedObject = optionsArray.getJSONObject(i);
                String opt = seletedObject.getString("app");
                String opt_id = seletedObject.getString("id");
                optionsValuesArray.add(opt);

                if (csSelectedOptionID.length() > 0) {
                    if (csSelectedOptionID.equalsIgnoreCase(opt_id)) {
                        pTextBlock.setText(opt);
                    }
                }
            }

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, optionsValuesArray);

            pTextBlock.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    pDropdownImage.performClick();
                }
            });

            // The dialog position indexes both the option objects and the labels, since both lists
            // were filled in the same order.
            pDropdownImage.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder b = new AlertDialog.Builder(myContext);
                    b.setTitle("");
                    b.setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                JSONObject selectedObject = (JSONObject) optionsArray.get(which);
                                singleSelectedOptionsHasChanged(pDataItem, selectedObject);
                                pTextBlock.setText(optionsValuesArray.get(which));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    AlertDialog dialog = b.create();
                    dialog.show();
                }
            });

            container.addView(pTextBlock);
            container.addView(pDropdownImage);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the answers with a one-element array holding the chosen option id and saves, unless
     * the report is queued.
     */
    void singleSelectedOptionsHasChanged(QuestionsData pDataItem, JSONObject selectedObject) {
        if (bIsReportQueuedBefore) {
            updateQueuedReportMessage();
        } else {
            bIsAnyChangeInReportAnswers = true;
            if (pDataItem != null) {
                try {
                    JSONObject pAnswerDictionary = pDataItem.pAnswersDictionary;
                    if (pAnswerDictionary != null) {
                        pDataItem.bIsValidationFailed = false;
                        JSONArray pAnswerArray = pAnswerDictionary.getJSONArray("answers");
                        JSONArray pNewAnswerArray = new JSONArray();
                        String strOptionID = selectedObject.getString("id");
                        pNewAnswerArray.put(strOptionID);

                        pAnswerDictionary.put("answers", pNewAnswerArray);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            saveReportsDictionaryIfAnyChange(false);
        }
    }

    /**
     * Opens the signature screen with the question's current signature image name (the first of
     * its images, or empty), the report file name and the row index. The result arrives in
     * onActivityResult with request code 1.
     */
    void proceedToSignatureView(QuestionsData pDataItem, String pParentReportName, int nQuestionIndex) {
        // If report is already in Queue then do nothing until users select
        // confirm
        // action that it wants to make update and
        // change queue status back to other
        if (bIsReportQueuedBefore) {
            updateQueuedReportMessage();
        } else {
            String csImageName = "";
            try {
                if (pDataItem != null) {
                    pDataItem.bIsValidationFailed = false;
                    JSONObject pAnswerDictionary = pDataItem.pAnswersDictionary;
                    if (pAnswerDictionary != null) {
                        JSONArray pImagesArray = pAnswerDictionary.getJSONArray("images");
                        if (pImagesArray != null && pImagesArray.length() > 0) {
                            csImageName = pImagesArray.getString(0);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(myContext, SignatureActivity.class);
            intent.putExtra("imageName", csImageName);
            intent.putExtra("reportName", SelectedReportHeaderData.pReportName);
            intent.putExtra("nQuestionIndex", nQuestionIndex);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Records the returned image name only when the question has no image yet. The row index must
     * still point at the same entry of pReportSourceArray as when the signature screen opened.
     */
    void signatureUpdatedInTableViewCell(String pSignatureImageName, int nReportQuestionInex) {
        if (bIsReportQueuedBefore) {
            updateQueuedReportMessage();
        } else {
            try {
                bIsAnyChangeInReportAnswers = true;
                {
                    QuestionsData pSelectedQuestionDataItem;
                    if (pReportSourceArray.size() > nReportQuestionInex) {
                        pSelectedQuestionDataItem = pReportSourceArray.get(nReportQuestionInex);
                        if (pSelectedQuestionDataItem != null) {
                            pSelectedQuestionDataItem.bIsValidationFailed = false;
                            JSONObject pAnswerDictionary = pSelectedQuestionDataItem.pAnswersDictionary;
                            if (pAnswerDictionary != null) {
                                JSONArray pImagesArray = pAnswerDictionary.getJSONArray("images");
                                if (pImagesArray != null && pImagesArray.length() == 0) {
                                    pImagesArray.put(pSignatureImageName);
                                }
                            }
                        }
                    }
                }

                saveReportsDictionaryIfAnyChange(false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the question's signature by emptying its images array and saves. Returns false for a
     * queued report or a failed write, so the caller keeps its clear button.
     */
    boolean signatureDeletedInTableViewCell(int nReportQuestionInex) {
        if (bIsReportQueuedBefore) {
            updateQueuedReportMessage();
        } else {
            tempImageLayout.setBackgroundColor(Color.TRANSPARENT);
            bIsAnyChangeInReportAnswers = true;
            {
                QuestionsData pSelectedQuestionDataItem;
                if (pReportSourceArray.size() > nReportQuestionInex) {
                    pSelectedQuestionDataItem = pReportSourceArray.get(nReportQuestionInex);
                    if (pSelectedQuestionDataItem != null) {
                        pSelectedQuestionDataItem.bIsValidationFailed = false;
                        JSONObject pAnswerDictionary = pSelectedQuestionDataItem.pAnswersDictionary;
                        if (pAnswerDictionary != null) {
                            try {
                                pAnswerDictionary.put("images", new JSONArray());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return false;
                            }
                        }
                    }
                }
            }

            saveReportsDictionaryIfAnyChange(false);
            return true;
        }
        return false;
    }

    /**
     * Shows a stored TimeStamp answer in readable form: yyyy-MM-dd HH:mm for datetime becomes MMMM
     * dd, yyyy with 24-hour or am/pm time per preference, and yyyy-MM-dd for date becomes MMMM dd,
     * yyyy. Tapping the row opens the picker, without the time part for date. Other subtypes show
     * no value and ignore taps.
     */
    void CreateTimeLayout(LinearLayout container, final QuestionsData pDataItem) {
        JSONObject pQuestionDetails = pDataItem.pAnswersDictionary;

        final EditText pTextBlock = new EditText(myContext);
        final ImageView pCalenderImage = new ImageView(myContext);

        container.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(65, 80, 0.2f); //linear

        lp1.gravity = Gravity.CENTER_VERTICAL;
        lp1.setMargins(2, 0, 0, 0);
        pCalenderImage.setLayoutParams(lp1);
        pCalenderImage.setBackgroundResource(R.drawable.calander_icon);

        LinearLayout.LayoutParams textBlockLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 8.2f);
        textBlockLayoutParams.setMargins((int) CommonMethods.pxFromDp(myContext, 2), 0, 0, 0);
        pTextBlock.setHeight(45);
        pTextBlock.setLayoutParams(textBlockLayoutParams);
        pTextBlock.setBackgroundResource(R.drawable.textview_border);
        pTextBlock.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
        pTextBlock.setTextColor(Color.BLACK);
        pTextBlock.setGravity(Gravity.CENTER_VERTICAL);

        if (pQuestionDetails != null) {
            try {
                JSONArray pAnswerArray = pQuestionDetails.getJSONArray("answers");
                if (pAnswerArray != null && pAnswerArray.length() > 0) {
                    String strAnswer = pAnswerArray.getString(0);
                    if (pDataItem.pDataSubType.equalsIgnoreCase("datetime")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        try {
                            Date date = sdf.parse(strAnswer);
                            String dateFormat = myPreferences.getTWENTYFOUR_HOUR() ? "MMMM dd, yyyy HH:mm" : "MMMM dd, yyyy hh:mm aa";
                            SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
                            String ActualDate = formatter.format(date);
                            pTextBlock.setText(ActualDate);
                            pTextBlock.setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else if (pDataItem.pDataSubType.equalsIgnoreCase("date")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                        try {
                            Date date = sdf.parse(strAnswer);
                            SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy");
                            String ActualDate = formatter.format(date);
                            pTextBlock.setText(ActualDate);
                            pTextBlock.setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The whole container reacts to taps, so the calendar icon and the field both open the
        // picker.
        container.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (pDataItem.pDataSubType.equalsIgnoreCase("datetime")) {
                    showDateTimeDialog(pTextBlock, pDataItem, false);
                } else if (pDataItem.pDataSubType.equalsIgnoreCase("date")) {
                    showDateTimeDialog(pTextBlock, pDataItem, true);
                }

            }
        });


        container.addView(pTextBlock);
        container.addView(pCalenderImage);
        pTextBlock.setHeight(50);
    }


    /**
     * The picked value is stored in the machine formats read by CreateTimeLayout and shown in the
     * readable one.
     */
    private void showDateTimeDialog(TextView pTextBlock, QuestionsData pDataItem, boolean bShouldNotDisplayTime) {
        // Create the dialog
        final Dialog mDateTimeDialog = new Dialog(context);
        // Inflate the root layout
        final RelativeLayout mDateTimeDialogView = (RelativeLayout) getLayoutInflater().inflate(R.layout.date_time_dialog, null);
        // Grab widget instance
        final DateTimePicker mDateTimePicker = mDateTimeDialogView.findViewById(R.id.DateTimePicker);
        if (bShouldNotDisplayTime)
            mDateTimePicker.disableTime();

        // Store the picked value and update the text when the "OK" button is clicked
        mDateTimeDialogView.findViewById(R.id.SetDateTime).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mDateTimePicker.clearFocus();
                int nYear = mDateTimePicker.get(Calendar.YEAR);
                int nMonth = mDateTimePicker.get(Calendar.MONTH);
                int nDay = mDateTimePicker.get(Calendar.DAY_OF_MONTH);
                int nHour = mDateTimePicker.get(Calendar.HOUR_OF_DAY);
                int nMin = mDateTimePicker.get(Calendar.MINUTE);

                String csYear = "";
                String csMonth = "";
                String csDay = "";
                String csHour = "";
                String csMin = "";

                // Each part below 10 gets a leading zero, so minute 5 becomes 05 and the stored
                // text has fixed-width fields.
                if (nYear < 10)
                    csYear = "0" + nYear;
                else
                    csYear = String.valueOf(nYear);

                // Calendar months start at 0, so one is added: month index 0 is stored as 01.
                nMonth = nMonth + 1;
                if (nMonth < 10)
                    csMonth = "0" + nMonth;
                else
                    csMonth = String.valueOf(nMonth);

                if (nDay < 10)
                    csDay = "0" + nDay;
                else
                    csDay = String.valueOf(nDay);

                if (nHour < 10)
                    csHour = "0" + nHour;
                else
                    csHour = String.valueOf(nHour);

                if (nMin < 10)
                    csMin = "0" + nMin;
                else
                    csMin = String.valueOf(nMin);

                String csDateValue;
                if (bShouldNotDisplayTime == true) {
                    csDateValue = csYear + "-" + csMonth + "-" + csDay;
                    // textLineFieldAnswerValueHasChanged sets the dirty flag itself for TimeStamp
                    // questions, so this call saves.
                    textLineFieldAnswerValueHasChanged(pDataItem, csDateValue, true);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        Date date = sdf.parse(csDateValue);
                        SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy");
                        String ActualDate = formatter.format(date);
                        pTextBlock.setText(ActualDate);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    csDateValue = csYear + "-" + csMonth + "-" + csDay + " " + csHour + ":" + csMin;
                    textLineFieldAnswerValueHasChanged(pDataItem, csDateValue, true);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    try {
                        Date date = sdf.parse(csDateValue);
                        String dateFormat = myPreferences.getTWENTYFOUR_HOUR() ? "MMMM dd, yyyy HH:mm" : "MMMM dd, yyyy hh:mm aa";
                        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
                        String ActualDate = formatter.format(date);
                        pTextBlock.setText(ActualDate);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                mDateTimeDialog.dismiss();
            }
        });

        // Cancel the dialog when the "Cancel" button is clicked
        mDateTimeDialogView.findViewById(R.id.CancelDialog).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mDateTimeDialog.cancel();
            }
        });

        // Reset Date and Time pickers when the "Reset" button is clicked
        mDateTimeDialogView.findViewById(R.id.ResetDateTime).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mDateTimePicker.reset();
            }
        });

        // Matches the picker to the same 24-hour preference used for display.
        mDateTimePicker.setIs24HourView(myPreferences.getTWENTYFOUR_HOUR());

        // No title on the dialog window
        mDateTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set the dialog content view
        mDateTimeDialog.setContentView(mDateTimeDialogView);

        // Display the dialog
        mDateTimeDialog.show();

    }

    /**
     * Numeric and Currency input: an optional symbol from pCurrencySymbolDic, then a one-line
     * field with a clear button. The saved first answer is filled in before the watcher is added;
     * each edit afterwards replaces the first answer and saves.
     */
    void CreateCurrencyLayout(LinearLayout container, final QuestionsData pDataItem) {
        final JSONObject pQuestionDetails = pDataItem.pAnswersDictionary;

        RelativeLayout relativeLayout = new RelativeLayout(myContext);
        ImageButton remove_text_button = new ImageButton(myContext);
        final EditText pTextBlock = new EditText(myContext);
        final TextView pcurrencySymbol = new TextView(myContext);

        container.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(60, 45);
        RelativeLayout.LayoutParams textBlockLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 45);

        LinearLayout.LayoutParams linearLayoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pTextBlock.setClickable(true);
        pTextBlock.setFocusableInTouchMode(true);
        pTextBlock.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    ((BaseActivity) context).hideKeyboard();
                }
            }
        });
        lp1.gravity = Gravity.CENTER_VERTICAL;
        pcurrencySymbol.setTextSize(13);
        pcurrencySymbol.setLayoutParams(lp1);
        pcurrencySymbol.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // Without a symbol entry the symbol label stays empty but still takes its 60-pixel slot.
        if (pDataItem.pCurrencySymbolDic != null && pDataItem.pCurrencySymbolDic.has("symbol")) {
            try {
                pcurrencySymbol.setTextColor(Color.BLACK);

                pcurrencySymbol.setText(pDataItem.pCurrencySymbolDic.getString("symbol"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            pcurrencySymbol.setText("");
        }
        relativeLayout.setBackgroundResource(R.drawable.textview_border);
        relativeLayout.setLayoutParams(linearLayoutparams);
        textBlockLayoutParams.setMargins((int) CommonMethods.pxFromDp(myContext, 2), 0, 0, 0);
        pTextBlock.setPadding(0, 0, 0, 0);
        pTextBlock.setTextSize(16);
        pTextBlock.setLayoutParams(textBlockLayoutParams);
        pTextBlock.setBackgroundColor(Color.TRANSPARENT);
        pTextBlock.setSingleLine(true);
        pTextBlock.setTextSize(16);
        // The keyboard allows digits, a decimal point and a sign.
        pTextBlock.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        pTextBlock.setGravity(Gravity.CENTER_VERTICAL);

        if (pQuestionDetails != null) {
            try {
                JSONArray pAnswerArray = pQuestionDetails.getJSONArray("answers");
                if (pAnswerArray != null && pAnswerArray.length() > 0) {
                    String strAnswer = pAnswerArray.getString(0);
                    pTextBlock.setText(strAnswer);
                    remove_text_button.setVisibility(View.VISIBLE);
                } else {
                    remove_text_button.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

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

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        pDataItem.pType.equalsIgnoreCase("Currency");
        container.addView(pcurrencySymbol);

        RelativeLayout.LayoutParams remove_button_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        remove_button_params.height = (int) CommonMethods.pxFromDp(myContext, 25);
        remove_button_params.width = (int) CommonMethods.pxFromDp(myContext, 25);
        remove_button_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        remove_button_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        remove_text_button.setBackgroundResource(R.drawable.ic_cross);
        remove_text_button.setBackgroundColor(Color.TRANSPARENT);
        remove_text_button.setLayoutParams(remove_button_params);

        textBlockLayoutParams.addRule(RelativeLayout.LEFT_OF, 1);
        relativeLayout.addView(remove_text_button);
        relativeLayout.addView(pTextBlock);
        container.addView(relativeLayout);
        remove_text_button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Clearing the text fires the watcher, which removes the first answer; the comment
                // is written back as it is.
                pTextBlock.setText("");
                bIsAnyChangeInReportAnswers = true;
                commentsFieldValueHasChanged(pDataItem, pDataItem.pAnswersDictionary.optString("comment"), true);
            }
        });
    }

    /**
     * Shows the stored location text if there is one, with a red status line when hasGPS or
     * checkGPS returns false. With no stored answer setGPSLocation runs at once. Tapping the row
     * shows the progress bar and calls setGPSLocation again.
     */
    void CreateGPSLayout(LinearLayout container, final QuestionsData pDataItem) {
        final JSONObject pQuestionDetails = pDataItem.pAnswersDictionary;

        LinearLayout row = new LinearLayout(myContext);
        final TextView pTextBlock = new TextView(myContext);
        final TextView pStatusTextBlock = new TextView(myContext);
        final ImageView pGPSImage = new ImageView(myContext);
        final ProgressBar pProgressBar = new ProgressBar(myContext, null, android.R.attr.progressBarStyleSmall);

        row.setOrientation(LinearLayout.HORIZONTAL);
        container.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(45, LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f); //linear
        lp0.gravity = Gravity.CENTER_VERTICAL;
        lp0.setMargins((int) CommonMethods.pxFromDp(myContext, 2), 0, 2, 0);
        pProgressBar.setLayoutParams(lp0);

        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(65, 65, 0.2f); //linear
        lp1.gravity = Gravity.CENTER_VERTICAL;
        lp1.setMargins((int) CommonMethods.pxFromDp(myContext, 2), 0, 0, 0);
        pGPSImage.setLayoutParams(lp1);
        pGPSImage.setBackgroundResource(R.drawable.refresh_icon);

        LinearLayout.LayoutParams textBlockLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 6f); //linear
        textBlockLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        textBlockLayoutParams.setMargins((int) CommonMethods.pxFromDp(myContext, 2), 0, 0, 0);
        pTextBlock.setLayoutParams(textBlockLayoutParams);
        pTextBlock.setBackgroundResource(R.drawable.textview_border);
        pTextBlock.setTextSize(16);
        pTextBlock.setTextColor(Color.BLACK);
        pTextBlock.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams statusTextBlockLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 8f);
        statusTextBlockLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        statusTextBlockLayoutParams.setMargins((int) CommonMethods.pxFromDp(myContext, 2), 0, 0, 0);
        pStatusTextBlock.setLayoutParams(statusTextBlockLayoutParams);
        pStatusTextBlock.setTextSize(16);
        pStatusTextBlock.setTypeface(null, Typeface.ITALIC);
        pStatusTextBlock.setTextColor(Color.RED);
        pStatusTextBlock.setGravity(Gravity.CENTER_VERTICAL);

        pProgressBar.setVisibility(View.GONE);

        if (pQuestionDetails != null) {
            try {
                JSONArray pAnswerArray = pQuestionDetails.getJSONArray("answers");
                if (pAnswerArray != null && pAnswerArray.length() > 0) {
                    String strAnswer = pAnswerArray.getString(0);
                    pTextBlock.setText(strAnswer);
                    pProgressBar.setVisibility(View.GONE);
                    if (hasGPS() == false) {
                        pGPSImage.setVisibility(View.GONE);
                        pStatusTextBlock.setText(getString(R.string.id_gps_hardware_not_embed));
                    }

                    if (checkGPS() == false) {
                        pGPSImage.setVisibility(View.GONE);
                        pStatusTextBlock.setText(getString(R.string.id_gps_not_enabled));
                    }
                } else {
                    setGPSLocation(pDataItem, pStatusTextBlock, pTextBlock, pProgressBar, pGPSImage, false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            setGPSLocation(pDataItem, pStatusTextBlock, pTextBlock, pProgressBar, pGPSImage, false);
        }

        // A tap starts a new location request for this question.
        row.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                pProgressBar.setVisibility(View.VISIBLE);
                setGPSLocation(pDataItem, pStatusTextBlock, pTextBlock, pProgressBar, pGPSImage, false);
            }
        });

        row.addView(pTextBlock);
        row.addView(pProgressBar);
        row.addView(pGPSImage);
        container.addView(row);
        container.addView(pStatusTextBlock);
    }

    /**
     * Stops with a status message when hasGPS or checkGPS returns false; otherwise makes pDataItem
     * the selected question before asking for a provider.
     */
    void setGPSLocation(final QuestionsData pDataItem, final TextView pStatusTextBlock, final TextView pTextBlock, final ProgressBar pProgressBar,
                        final ImageView pGPSImage, boolean bIsRefresh) {
        if (hasGPS() == false) {
            pProgressBar.setVisibility(View.GONE);
            pStatusTextBlock.setText(getString(R.string.id_gps_hardware_not_embed));
            return;
        }

        if (checkGPS() == false) {
            pProgressBar.setVisibility(View.GONE);
            pStatusTextBlock.setText(getString(R.string.id_gps_not_enabled));
            return;
        }

        // The location fields are reset before a new fix is requested.
        pSelectedQuestion = pDataItem;
        latitude = 0;
        longitude = 0;
        if (enableProvider()) {
            pGPSImage.setVisibility(View.VISIBLE);
            gpsHandler = new Handler();
            gpsHandler.postDelayed(doPeriodicTask, 60000);
        } else {
            toast(getString(R.string.id_gps_seevice_not_found));
        }
    }

    private boolean enableProvider() {
        if (hasGPS() == false)
            return false;
        if (isGPSEnabled() == false) {

        } else {
            return false;
        }

        return false;
    }

    /**
     * Builds a dotted number by walking up through pParentObject and putting each level's
     * GetSequenceString in front. Under Root the walk starts from 0, which a section replaces and
     * a plain question keeps: top-level section 3 gives 3, top-level question 2 gives 2.0,
     * question 4 inside section 3 gives 3.4. An AddNewSection entry is numbered as the section in
     * pPrevious.
     */
    String GetCompleteSequenceNumber(QuestionsData pDataItem) {
        String strCompleteSequenceNumber = "";
        if (pDataItem.pType.equalsIgnoreCase("AddNewSection")) {
            pDataItem = pDataItem.pPrevious;
        }

        // The 0 start only applies to items whose parent is the Root node.
        if (pDataItem.pParentObject.pType.equalsIgnoreCase("Root")) {
            strCompleteSequenceNumber = "0";
        }

        while (pDataItem != null) {
            if (pDataItem.pType.equalsIgnoreCase("Root")) {
                break;
            } else {
                if (pDataItem.pParentObject != null) {
                    if (strCompleteSequenceNumber.length() > 0) {
                        if (pDataItem.bIsSection && strCompleteSequenceNumber.equalsIgnoreCase("0")) {
                            strCompleteSequenceNumber = pDataItem.GetSequenceString();
                        } else {
                            strCompleteSequenceNumber = pDataItem.GetSequenceString() + "." + strCompleteSequenceNumber;
                        }

                    } else {
                        strCompleteSequenceNumber = pDataItem.GetSequenceString();
                    }
                }
            }
            pDataItem = pDataItem.pParentObject;
        }
        return strCompleteSequenceNumber;
    }

    /**
     * Returns at once unless the dirty flag is set, and clears it first. Rebuilds answers from the
     * tree and actions from pActionsSourceArray inside pReportsDictionary; a queue attempt also
     * clears the old queue folder, copies images and validates. The status becomes Queued only for
     * a queue attempt with both required lists empty, otherwise In Progress, so an ordinary save
     * also unlocks a queued report. Then the file is written, and a queue attempt ends in
     * setResultOK or a message listing what is missing.
     */
    void saveReportsDictionaryIfAnyChange(boolean bReportWillBeQueued) {
        if (bIsAnyChangeInReportAnswers) {
            bIsAnyChangeInReportAnswers = false;
        } else {
            return;
        }

        if (pReportsDictionary == null) {
            Log.e(CommonMethods.TAG, "pReportsDictionary is NULL");
            return;
        }
        try {
            // The answers array is emptied because generateReportsJsonFromTree only appends.
            pReportsDictionary.put("answers", new JSONArray());

            if (bReportWillBeQueued) {
                // Old queued images go before the tree walk copies the current ones.
                deleteAlreadyQueuedDirectory();
            }

            // Generate New Report Data
            generateReportsJsonFromTree(pRootQuestion.pChildObject, pReportsDictionary, bReportWillBeQueued);

            // Generate Actions for the report dictionary
            generateActionsForReportDictionaryAndVerify(pReportsDictionary);

            // Generated report can not be queued if required answer is missing
            if (bReportWillBeQueued) {
                validateReportsAnswers(pRootQuestion.pChildObject);
            }

            // requiredQuestions and requiredActions are filled by the generation and validation
            // steps. Queue attempts empty both lists before they call this.
            if (bReportWillBeQueued && requiredQuestions.size() == 0 && requiredActions.size() == 0) {
                // bIsReportQueuedBefore follows the status being written, so edits after a
                // successful queue meet the confirmation dialog.
                pReportsDictionary.put("status", "Queued");
                bIsReportQueuedBefore = true;
                writeReportsDictionary(bReportWillBeQueued);
            } else {
                pReportsDictionary.put("status", "In Progress");
                bIsReportQueuedBefore = false;
                writeReportsDictionary(false);
            }

            if (bReportWillBeQueued) {
                if (requiredQuestions.size() == 0 && requiredActions.size() == 0) {
                    ((BaseActivity) context).setResultOK();

                } else {
                    // Lists each missing question as its sequence number and label, e.g. 3.4
                    // Inspector name, and adds the action line when an action summary is empty.
                    String msg = CommonMethods.INCOMPLETE_REPORT_MSG;
                    if (requiredQuestions.size() > 0) {
                        String strMsg = msg + CommonMethods.INCOMPLETE_REPORT_QUESTION_MSG;
                        for (QuestionsData requiredQuestion : requiredQuestions) {
                            String seqNumber = GetCompleteSequenceNumber(requiredQuestion);
                            String label = requiredQuestion.pLabel;
                            strMsg = strMsg + seqNumber + " " + label + "\n";
                        }

                        msg = strMsg + "\n";
                    }

                    if (requiredActions.size() > 0) {
                        msg = msg + "Actions:\n\n";
                        msg = msg + CommonMethods.INCOMPLETE_REPORT_ACTION_MSG;
                    }
                    CommonMethods.showCutomMessage("", msg, myContext);
                }
            } else {
                if (SelectedReportHeaderData.pReportStatus.equalsIgnoreCase(pReportsDictionary.getString("status"))) {
                    new ReportListAdapter(myContext, itemsList);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a server-relative path to a local path through CommonMethods and returns null when the
     * local folder is missing. The file itself is checked later by LoadIconImage.
     */
    String GetFilePath(String RelativeURI) {
        String cFileUrl = CommonMethods.base_url + "/" + RelativeURI;

        String fileName = CommonMethods.getFileName(cFileUrl);
        String folderPath = CommonMethods.getFolderPath(cFileUrl, CommonMethods.base_url, myContext);
        File file = new File(folderPath);
        if (file.exists()) {

        } else {
            return null;
        }
        return folderPath + File.separator + fileName;
    }

    /**
     * Removes the queue folder named after the report; a failure is only logged.
     */
    void deleteAlreadyQueuedDirectory() {
        String imageDirPathForQueuedReport = CommonMethods.getReportQueueDirPath(myContext) + File.separator + pReportName;
        boolean bDeleted = CommonMethods.deleteRootFolder(new File(imageDirPathForQueuedReport));
        if (bDeleted == false) {
            Log.e(CommonMethods.TAG, "deleteAlreadyQueuedDirectory: Failed to delete queued images directory (" + pReportName + ")");
        }
    }

    /**
     * Resets a section's own answers array so the tree walk refills it with the current children
     * instead of adding to the old list.
     */
    void removeAnswersDictionaryFromSection(JSONObject section_question) {
        try {
            JSONArray sectionAnswers = new JSONArray();
            section_question.put("answers", sectionAnswers);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the tree into nested answers arrays: each question's own answer dictionary object is
     * appended, and a question with children has its answers rebuilt from those children. Example:
     * section S with questions A and B becomes one S entry whose answers are [A, B]. In a queue
     * attempt, images of leaf questions are copied into the queue folder.
     */
    void generateReportsJsonFromTree(QuestionsData pQuestion, JSONObject pTempUpdatedReportDictionary, boolean bReportWillBeQueued) {
        try {
            // Iterate through the tree from top to bottom or start
            while (pQuestion != null) {
                JSONArray pAnswerArray = pTempUpdatedReportDictionary.getJSONArray("answers");
                if (pQuestion.pChildObject != null) {
                    removeAnswersDictionaryFromSection(pQuestion.pAnswersDictionary);
                    pAnswerArray.put(pQuestion.pAnswersDictionary);
                    generateReportsJsonFromTree(pQuestion.pChildObject, pQuestion.pAnswersDictionary, bReportWillBeQueued);
                } else {
                    pAnswerArray.put(pQuestion.pAnswersDictionary);
                    if (bReportWillBeQueued) {
                        JSONArray pImagesArray = pQuestion.pAnswersDictionary.getJSONArray("images");
                        moveImagesToQueueReportDirectory(pImagesArray);
                    }
                }

                pQuestion = pQuestion.pNext;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void generateActionsForReportDictionaryAndVerify(JSONObject pTempUpdatedReportDictionary) {
        // The list may hold AddNewAction markers only; when no real action is left, the actions key
        // is removed from the report.
        if (pActionsSourceArray != null && pActionsSourceArray.size() > 1) {
            try {
                JSONArray pUpdatedActionsArray = new JSONArray();
                int nLoopCount = 0;
                while (nLoopCount < pActionsSourceArray.size()) {
                    ReportActionsData action = pActionsSourceArray.get(nLoopCount);
                    if (action != null && action.pActionType.equalsIgnoreCase("AddNewAction") == false) {
                        JSONObject pActionDictionary = new JSONObject();
                        pActionDictionary.put("_id", action.pActionID);
                        pActionDictionary.put("type", action.pActionType);
                        String strSummary = action.pActionSummary;
                        // An empty summary is written as an empty string, and the action is
                        // flagged and listed so a queue attempt fails.
                        if (strSummary == null || strSummary.length() <= 0) {
                            strSummary = "";
                            action.bIsValidationFailed = true;
                            requiredActions.add(action);
                        }
                        pActionDictionary.put("action", strSummary);
                        pActionDictionary.put("details", action.pActionDetail);
                        pUpdatedActionsArray.put(pActionDictionary);
                    }
                    nLoopCount = nLoopCount + 1;
                }

                // The actions key is kept only when at least one real action was written.
                if (pUpdatedActionsArray.length() > 0)
                    pTempUpdatedReportDictionary.put("actions", pUpdatedActionsArray);
                else
                    pTempUpdatedReportDictionary.remove("actions");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            pTempUpdatedReportDictionary.remove("actions");
        }
    }

    /**
     * Checks leaf questions for a queue attempt and lists failures in requiredQuestions. ReadOnly
     * questions pass. With a non-empty first answer, text, time stamp and GPS answers are trimmed
     * and fail when only spaces remain, whether or not the question is required. With no answer, a
     * required Signature needs an image, a required GPS question passes, any other required
     * question fails, and a question that is not required has its flag cleared.
     */
    void validateReportsAnswers(QuestionsData pQuestion) {
        while (pQuestion != null) {
            // Iterate through the tree from top to bottom or start
            if (pQuestion.pChildObject != null) {
                validateReportsAnswers(pQuestion.pChildObject);
            } else {

                if (pQuestion.bIsSection == false) {
                    try {
                        JSONObject pAnswersDictionary = pQuestion.pAnswersDictionary;
                        String strType = pAnswersDictionary.getString("type");
                        JSONArray pAnswerArray = pAnswersDictionary.getJSONArray("answers");
                        if (strType.equalsIgnoreCase("ReadOnly") == false) {
                            if (pAnswerArray != null && pAnswerArray.length() > 0) {
                                Log.e("ROS", "pAnswerArray == " + pAnswerArray.toString());
                                String strAnswer = pAnswerArray.getString(0);
                                if (strAnswer != null && strAnswer.length() > 0) {
                                    // Text , Time stamp the value should not be
                                    // all spaces
                                    if (strType.equalsIgnoreCase("TextLine") || strType.equalsIgnoreCase("TextBlock") || strType.equalsIgnoreCase("TimeStamp")
                                            || strType.equalsIgnoreCase("GPS")) {
                                        strAnswer = strAnswer.trim();
                                    }

                                    if (strType.equalsIgnoreCase("SingleSelect") || strType.equalsIgnoreCase("Boolean") || strType.equalsIgnoreCase("Numeric")
                                            || strType.equalsIgnoreCase("Currency") || strType.equalsIgnoreCase("MultiSelect")) {

                                        try {
                                            // Numbers and numeric text are read as integers; other
                                            // text is kept as read, so the value stays non-empty
                                            // and passes the check below.
                                            strAnswer = Integer.toString(pAnswerArray.getInt(0));
                                        } catch (Exception e) {

                                            e.printStackTrace();
                                            strAnswer = pAnswerArray.getString(0);
                                        }
                                    }

                                    if (strAnswer == null || strAnswer.length() <= 0) {
                                        pQuestion.bIsValidationFailed = true;
                                        requiredQuestions.add(pQuestion);
                                    }
                                }
                            } else {
                                // report can not be queued
                                if (strType.equalsIgnoreCase("Signature") && pQuestion.bIsRequired) {
                                    JSONArray pImagesArray = pAnswersDictionary.getJSONArray("images");
                                    if (pImagesArray.length() == 0) {
                                        pQuestion.bIsValidationFailed = true;
                                        requiredQuestions.add(pQuestion);
                                    }
                                } else {
                                    if (pQuestion.bIsRequired == false) {
                                        pQuestion.bIsValidationFailed = false;
                                    } else if (strType.equalsIgnoreCase("GPS")) {
                                        // a missing GPS answer does not block queueing
                                    } else {

                                        pQuestion.bIsValidationFailed = true;
                                        requiredQuestions.add(pQuestion);
                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            pQuestion = pQuestion.pNext;
        }
    }

    /**
     * Copies each named image from the report image directory into this report's queue folder,
     * creating the folder first. The originals stay in place, and a failed copy is logged while
     * the remaining images continue.
     */
    void moveImagesToQueueReportDirectory(JSONArray pImagesArray) {
        if (pImagesArray != null) {
            String imageDirPath = CommonMethods.getReportImageDirPath(myContext);
            String imageDirPathForQueuedReport = CommonMethods.getReportQueueDirPath(myContext) + File.separator + pReportName;
            CommonMethods.CreateDirAtPath(imageDirPathForQueuedReport);

            // Iterate through the images
            for (int j = 0; j < pImagesArray.length(); j++) {
                try {
                    String strImageName = pImagesArray.getString(j);
                    String cCurrentImagePath = imageDirPath + File.separator + strImageName;
                    String cFilePath = imageDirPathForQueuedReport + File.separator + strImageName;
                    CommonMethods.copyFile(cCurrentImagePath, cFilePath);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the report JSON over its data file; for a queue attempt the queued copy is deleted
     * and replaced by a copy of that file.
     */
    void writeReportsDictionary(boolean bReportWillBeQueued) {
        String reportDataPath = CommonMethods.getReportDataDirPath(myContext);
        String cReportFileName = SelectedReportHeaderData.pReportName;
        String cFilePath = reportDataPath + File.separator + cReportFileName;
        pReportsDictionary.length();
        Log.e("ROS", pReportsDictionary.toString());
        CommonMethods.wirteJasonInFile(cFilePath, pReportsDictionary);

        if (bReportWillBeQueued) {
            String reportQueueDirPath = CommonMethods.getReportQueueDirPath(myContext);
            CommonMethods.CreateDirAtPath(reportQueueDirPath);
            String cFilePathQueue = reportQueueDirPath + File.separator + cReportFileName;
            CommonMethods.deleteFile(cFilePathQueue);
            try {
                CommonMethods.copyFile(cFilePath, cFilePathQueue);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws the icon only when the file exists and decodes.
     */
    void LoadIconImage(String csPath, final ImageView tag_image) {
        File f = new File(csPath);
        if (f.exists()) {
            Bitmap b = CommonMethods.decodeFile(f.getAbsolutePath());
            if (b == null) {
                return;
            }
            SetIconImageView(b, csPath, tag_image);
        }
    }

    /**
     * Sizes the icon to a centred 30 dp square with no margins.
     */
    public void SetIconImageView(Bitmap bmImg, String fileNameWithPath, ImageView tag_image) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tag_image.getLayoutParams();
        layoutParams.height = (int) CommonMethods.pxFromDp(myContext, 30);
        layoutParams.width = (int) CommonMethods.pxFromDp(myContext, 30);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins(0, 0, 0, 0);

        if (bmImg != null) {
            tag_image.setImageBitmap(bmImg);
        }
    }

    /**
     * Replaces the first entry of the question's answers with the new text and keeps the rest;
     * empty text drops the first entry instead. Examples: ['a','b'] with x gives ['x','b'], with
     * empty text gives ['b']; an empty array gets the text as its only entry, even when empty. For
     * a queued report nothing changes and no dialog is shown.
     */
    void textLineFieldAnswerValueHasChanged(QuestionsData pDataItem, String csTextLineValue, boolean bShouldSaveToFileSystem) {
        if (bIsReportQueuedBefore) {
        } else {
            if (pDataItem != null) {
                // Only TimeStamp callers rely on the flag being set here; the text watchers set it
                // themselves before calling.
                if (pDataItem.pType.equalsIgnoreCase("TimeStamp")) {
                    bIsAnyChangeInReportAnswers = true;
                }
                pDataItem.bIsValidationFailed = false;
                JSONObject pAnswerDictionary = pDataItem.pAnswersDictionary;
                if (pAnswerDictionary != null) {
                    try {
                        JSONArray pAnswerArray = pAnswerDictionary.getJSONArray("answers");

                        // replace the first answer value; a blank value is
                        // not added to the new array
                        if (pAnswerArray != null && pAnswerArray.length() > 0) {
                            ArrayList<String> listdata = new ArrayList<String>();
                            for (int i = 0, counti = pAnswerArray.length(); i < counti; i++) {
                                listdata.add(pAnswerArray.get(i).toString());
                            }
                            listdata.remove(0);
                            if (csTextLineValue.length() > 0) {
                                listdata.add(0, csTextLineValue);
                            }
                            pAnswerArray = new JSONArray(listdata);
                            pAnswerDictionary.put("answers", pAnswerArray);
                        } else {
                            ArrayList<String> listdata = new ArrayList<String>();
                            listdata.add(csTextLineValue);
                            pAnswerArray = new JSONArray(listdata);
                            pAnswerDictionary.put("answers", pAnswerArray);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                pDataItem.pAnswersDictionary = pAnswerDictionary;
            }
            if (bShouldSaveToFileSystem) {
                saveReportsDictionaryIfAnyChange(false);
            }
        }
    }

    /**
     * Stores the comment text in the question's answer dictionary and saves; a queued report gets
     * the confirmation dialog instead.
     */
    void commentsFieldValueHasChanged(QuestionsData pDataItem, String csTextLineValue, boolean bShouldSaveToFileSystem) {
        if (bIsReportQueuedBefore) {
            updateQueuedReportMessage();
        } else {
            bIsAnyChangeInReportAnswers = true;
            if (pDataItem != null) {
                pDataItem.bIsValidationFailed = false;
                JSONObject pAnswerDictionary = pDataItem.pAnswersDictionary;
                try {
                    pAnswerDictionary.put("comment", csTextLineValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                pDataItem.pAnswersDictionary = pAnswerDictionary;
            }
            if (bShouldSaveToFileSystem) {
                saveReportsDictionaryIfAnyChange(false);
            }
        }
    }

    /**
     * Sets each stored image of pSelectedQuestion that exists as the background of
     * tempImageLayout, so with several images the last readable one remains. Returns true when at
     * least one was drawn.
     */
    boolean loadSignatureImage() {
        boolean bLoadedAtLeastOneImage = false;
        if (pSelectedQuestion != null) {
            try {
                {
                    JSONArray pImagesArray = pSelectedQuestion.pAnswersDictionary.getJSONArray("images");
                    String imageDirPath = CommonMethods.getReportImageDirPath(myContext);
                    if (pSelectedQuestion != null && pImagesArray != null) {
                        int lc = 0;
                        while (pImagesArray != null && lc < pImagesArray.length()) {
                            String strImageName = pImagesArray.getString(lc);
                            String ImagePath = imageDirPath + File.separator + strImageName;

                            File file = new File(ImagePath);
                            if (file.exists()) {

                                InputStream is;

                                try {
                                    is = new FileInputStream(file);
                                    final Bitmap bm = BitmapFactory.decodeStream(is);
                                    if (bm != null) {
                                        Drawable image = new BitmapDrawable(bm);

                                        tempImageLayout.setBackground(image);
                                        bLoadedAtLeastOneImage = true;
                                    }
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                                Log.d("tag", "shaddertrue");
                            }
                            lc = lc + 1;
                        }
                    }
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
        return bLoadedAtLeastOneImage;
    }

    /**
     * Rebuilds the thumbnails of pSelectedQuestion in the given layout: removes old ones, hides
     * the layout when there are no images, otherwise makes it tempImageLayout so SetImageView adds
     * into it.
     */
    void loadSavedImages(LinearLayout lclImageLayout) {
        lclImageLayout.removeAllViews();
        if (pSelectedQuestion != null) {
            try {
                JSONArray pImagesArray = pSelectedQuestion.pAnswersDictionary.getJSONArray("images");
                String imageDirPath = CommonMethods.getReportImageDirPath(myContext);

                if (pSelectedQuestion != null && pImagesArray.length() <= 0) {
                    lclImageLayout.setVisibility(View.GONE);
                } else {
                    lclImageLayout.setVisibility(View.VISIBLE);
                    tempImageLayout = lclImageLayout;
                }

                int lc = 0;
                while (pImagesArray != null && lc < pImagesArray.length()) {
                    String strImageName = pImagesArray.getString(lc);
                    String folderPath = imageDirPath + File.separator + strImageName;
                    LoadImage(folderPath, lc);
                    lc = lc + 1;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Choice 0 picks from the gallery and 1 takes a photo, following the order photoSourceChoices was
     * filled in initViews.
     */
    public void showPhotoSourceDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setTitle(R.string.id_plz_choose);
        alertDialog.setPositiveButton(context.getString(R.string.id_ok), (dialogInterface, i) -> {
            if (photoSourceIndex == 0) {
                // Gallery: Dexter checks both storage permissions, and the picker opens with the
                // gallery request code only when every one is granted.
                Dexter.withContext(context)
                        .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(
                                    MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    photoPickerIntent.setType("image/*");
                                    startActivityForResult(photoPickerIntent, MY_REQUEST_CODE_GALLERY);

                                } else {
                                    String permission = "Storage,";
                                    String name = permission.substring(0, 6);
                                    String message = getString(R.string.id_need_pemission_msg) + " " + name + " permissions.";
                                    Utils.showMessageBox(context, message);

                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(
                                    List<PermissionRequest> permissions,
                                    PermissionToken token) {
                                isAttachView = false;
                                String permission = "Location,";
                                String name = permission.substring(0, 7);
                                String message = getString(R.string.id_need_pemission_msg) + " " + name + " permissions.";
                                Utils.showMessageBox(context, message);
                                token.continuePermissionRequest();
                            }
                        }).check();

            } else {
                Dexter.withContext(context)
                        .withPermissions(Manifest.permission.CAMERA)
                        .withListener(new MultiplePermissionsListener() {

                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {

                                    // Camera: an empty timestamped PNG is created in the app's
                                    // files directory, shared through FileProvider as the capture
                                    // output, and its path kept in imagePath for onActivityResult.
                                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                    String imageFileName = "Camera_" + timeStamp + ".png";
                                    File myFile = new File(context.getFilesDir(), imageFileName);
                                    try {
                                        if (!myFile.exists()) {
                                            myFile.createNewFile();
                                        }
                                        imagePath = myFile.getAbsolutePath();
                                        Uri fileUri = FileProvider.getUriForFile(context, "com.torteno.fileprovider", myFile);
                                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                        startActivityForResult(cameraIntent, MY_REQUEST_CODE_CAMERA);
                                    } catch (Exception e) {
                                        Log.e("ERROR", "Error", e);
                                    }

                                } else {
                                    String permission = "Storage,";
                                    String name = permission.substring(0, 6);
                                    String message = getString(R.string.id_need_pemission_msg) + " " + name + " permissions.";
                                    Utils.showMessageBox(context, message);

                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                isAttachView = false;
                                String permission = "Storage,";
                                String name = permission.substring(0, 6);
                                String message = getString(R.string.id_need_pemission_msg) + " " + name + " permissions.";
                                Utils.showMessageBox(context, message);
                                token.continuePermissionRequest();

                            }
                        }).check();
                // Reset so the next dialog's state matches its preselected gallery item.
                photoSourceIndex = 0;
            }


        });
        // Item 0 is preselected, and picking an item only records its index; the OK button acts on
        // it.
        alertDialog.setSingleChoiceItems(photoSourceChoices.toArray(new String[photoSourceChoices.size()]), 0, (dialogInterface, index) -> photoSourceIndex = index);
        alertDialog.create().show();
    }

    /**
     * On API level 33 and above this does nothing. Below that, when write permission is missing it
     * requests it with the gallery code if the system says a rationale should be shown, and
     * otherwise shows a message naming Storage; the trailing comma and space are cut, so Storage,
     * becomes Storage.
     */
    private void showPermissionPopupGallery() {
        String reqPermission = "";
        if (Build.VERSION.SDK_INT >= 33) {
        } else if (ContextCompat.checkSelfPermission(myContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) myContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                reqPermission += "Storage, ";
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_REQUEST_CODE_GALLERY);
            }
        }
        if (reqPermission.length() > 0) {
            reqPermission = reqPermission.substring(0, reqPermission.length() - 2);
            String message = getString(R.string.id_need_pemission_msg) + reqPermission + " permissions.";
            Utils.showMessageBox(context, message);
        }
    }

    /**
     * Gallery code: a grant opens the pending overview document when isAttachView is set,
     * otherwise the image picker. Camera code: a grant creates the capture file and starts the
     * camera the same way showPhotoSourceDialog does.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_REQUEST_CODE_GALLERY) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (isAttachView)
                    CommonMethods.openAttachedFile(myContext, csOverViewDoc);
                else {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, MY_REQUEST_CODE_GALLERY);
                }
            }

        } else if (requestCode == MY_REQUEST_CODE_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String imageFileName = "Camera_" + timeStamp + ".png";
                File myFile = new File(context.getFilesDir(), imageFileName);
                Log.e("New Camera Image Path:-", myFile.getAbsolutePath());
                try {
                    if (!myFile.exists()) {
                        myFile.createNewFile();
                    }
                    imagePath = myFile.getAbsolutePath();
                    Uri fileUri = FileProvider.getUriForFile(context, "com.torteno.fileprovider", myFile);
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                    startActivityForResult(cameraIntent, MY_REQUEST_CODE_CAMERA);
                } catch (Exception e) {
                    Log.e("ERROR", "Error", e);
                }
            }

        } else if (requestCode == MY_REQUEST_CODE_STORAGE) {
            String reqPermission = "";
            if (ContextCompat.checkSelfPermission(myContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                String imageFileName = "Camera_" + timeStamp + ".png";
                File myFile = new File(context.getFilesDir(), imageFileName);
                Log.e("New Camera Image Path:-", myFile.getAbsolutePath());
                try {
                    if (!myFile.exists()) {
                        myFile.createNewFile();
                    }
                    imagePath = myFile.getAbsolutePath();
                    Uri fileUri = FileProvider.getUriForFile(context, "com.torteno.fileprovider", myFile);
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                    startActivityForResult(cameraIntent, MY_REQUEST_CODE_CAMERA);
                } catch (Exception e) {
                    Log.e("ERROR", "Error", e);
                }
            } else if (Build.VERSION.SDK_INT >= 33) {

            } else if (ContextCompat.checkSelfPermission(myContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) myContext, Manifest.permission.CAMERA)) {
                    reqPermission += "Camera, ";
                } else {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_REQUEST_CODE_CAMERA);
                }
            }
            if (reqPermission.length() > 0) {
                reqPermission = reqPermission.substring(0, reqPermission.length() - 2);
                String message = getString(R.string.id_need_pemission_msg) + reqPermission + " permissions.";
                Utils.showMessageBox(context, message);
            }
        }
    }

    /**
     * Scanner results are checked first. Otherwise, on RESULT_OK, gallery and camera images are
     * copied under a new unique name in the report image directory and attached to
     * pSelectedQuestion, and code 1 applies the signature screen's result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // parseActivityResult gives null for request codes that are not the scanner's, so those
        // results fall through to the branches below; scanned text goes into pSelectedTextBlock,
        // whose watcher stores and saves it.
        final IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode,
                intent);
        if (scanResult != null && scanResult.getContents() != null) {
            String cResult = scanResult.getContents();
            pSelectedTextBlock.setText(cResult);
            toast("Scan Result:" + cResult);
        } else if (resultCode == Activity.RESULT_OK) {
            if (MY_REQUEST_CODE_GALLERY == requestCode) {
                Uri uri = intent.getData();
                // get the actual path of the picked image
                String csSelectedImagePath = RealPathUtil.getPath(myContext, uri);
                // Save the image to the report images directory and load it
                String csCopiedImagepath = getUniqueImageNamePath();
                // The image is attached only when the copy call returns true.
                if (csSelectedImagePath != null && csSelectedImagePath.length() > 0) {
                    if (CommonMethods.fixAndSaveImageToDirectory(csSelectedImagePath, csCopiedImagepath) == true) {
                        LoadPicture(csCopiedImagepath);
                    }
                }
            } else if (MY_REQUEST_CODE_CAMERA == requestCode) {
                String csCopiedImagepath = getUniqueImageNamePath();
                if (imagePath != null && imagePath.length() > 0) {
                    if (CommonMethods.fixAndSaveImageToDirectory(imagePath, csCopiedImagepath) == true) {
                        LoadPicture(csCopiedImagepath);
                    }
                }
            } else if (requestCode == 1) {
                String csImageNameForQuestion = intent.getStringExtra("imageName");
                int nQuestionIndex = intent.getIntExtra("nQuestionIndex", -1);
                // A missing isImageDeleted extra counts as a deletion.
                boolean isImageDeleted = intent.getBooleanExtra("isImageDeleted", true);

                if (isImageDeleted) {
                    signatureDeletedInTableViewCell(nQuestionIndex);
                } else {
                    signatureUpdatedInTableViewCell(csImageNameForQuestion, nQuestionIndex);
                }

                if (isImageDeleted == false) {
                    loadSignatureImage();
                }
            }
        }
    }

    /**
     * Adds the thumbnail, then appends the file name to the question's images and saves.
     */
    private void LoadPicture(String csPath) {
        try {
            JSONArray pImagesArray = pSelectedQuestion.pAnswersDictionary.getJSONArray("images");
            LoadImage(csPath, pImagesArray.length() - 1);
            String csImageName = CommonMethods.getFileName(csPath);
            photoUpdatedInTableViewCell(csImageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes with a 30x30 target so only a small subsampled bitmap is kept for the thumbnail.
     */
    void LoadImage(String cImagePathToRead, int index) {
        File file = new File(cImagePathToRead);
        if (file.exists()) {
            Bitmap bmImg = lessResolution(cImagePathToRead, 30, 30);
            try {
                SetImageView(bmImg, cImagePathToRead, index);
            } catch (Exception ex) {
                Log.e("Image", ex.getMessage(), ex);
            }
        }
    }

    /**
     * Adds a 65-pixel thumbnail to tempImageLayout. The long-click handler captures the current
     * question and layout, so a later delete still targets this image's own question after
     * pSelectedQuestion has moved on.
     */
    public void SetImageView(Bitmap bmImg, String cImagePathToRead, int index) {

        ImageView pAnswerImageView = new ImageView(myContext);

        LinearLayout.LayoutParams linearLayoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutparams.height = 65;
        linearLayoutparams.width = 65;
        linearLayoutparams.gravity = Gravity.CENTER;
        linearLayoutparams.setMargins(10, 0, 0, 0);
        pAnswerImageView.setLayoutParams(linearLayoutparams);

        final QuestionsData tempSelectedQuestion = pSelectedQuestion;
        if (bmImg != null) {
            ExifInterface ei = null;
            try {
                ei = new ExifInterface(cImagePathToRead);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("Sam log", "ERROR", e);
            }
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Log.e("Sam log", "Ort " + orientation);

            pAnswerImageView.setImageBitmap(bmImg);

            // Long click offers deleting the image
            final LinearLayout lclImageLayout = tempImageLayout;
            pAnswerImageView.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    showcustommsgYesNo(cImagePathToRead, lclImageLayout, tempSelectedQuestion);
                    return false;
                }
            });

            tempImageLayout.setVisibility(View.VISIBLE);
            tempImageLayout.addView(pAnswerImageView);

        } else {
            NoImageDataDialog();
        }
    }

    /**
     * Alert dialog shown when an image has no data
     */
    private void NoImageDataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
        builder.setTitle("Alert");
        builder.setMessage("There is no image data.");
        // Setting Cancelable property for the dialog box
        builder.setCancelable(false);
        // Set the Icon for the Dialog
        builder.setIcon(R.drawable.alert_notification_warning);

        // Setting the positive button and its click listener
        builder.setPositiveButton(context.getString(R.string.id_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        // Creating the alert dialog box
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Restores the captured question into pSelectedQuestion before deleting, since
     * deleteSavedImage reads that field.
     */
    public void showcustommsgYesNo(final String cImagePathToRead, final LinearLayout lclImageLayout, final QuestionsData tempSelectedQuestion) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(myContext);
        builder1.setMessage(getString(R.string.id_do_you_want_delete_this_picture)).setCancelable(false).setPositiveButton("Delete",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        pSelectedQuestion = tempSelectedQuestion;
                        deleteSavedImage(cImagePathToRead, lclImageLayout);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Deletes the file first; only on success are the images entries with that name, compared
     * ignoring case, removed, the report saved and the thumbnails redrawn.
     */
    void deleteSavedImage(String pImagePath, LinearLayout lclImageLayout) {
        if (bIsReportQueuedBefore) {
            updateQueuedReportMessage();
        } else {
            {
                if (pSelectedQuestion != null) {
                    try {
                        JSONArray pImagesArray = pSelectedQuestion.pAnswersDictionary.getJSONArray("images");
                        String strImageName = CommonMethods.getFileName(pImagePath);
                        boolean bDeleted = deleteImageFromDirectory(strImageName);
                        if (bDeleted == true) {
                            bIsAnyChangeInReportAnswers = true;
                            ArrayList<String> listdata = new ArrayList<String>();
                            int lc = 0;
                            while (lc < pImagesArray.length()) {

                                try {
                                    String strImageInList = pImagesArray.get(lc).toString();
                                    if (strImageInList.equalsIgnoreCase(strImageName) == false) {
                                        listdata.add(strImageInList);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                lc = lc + 1;
                            }

                            pImagesArray = new JSONArray(listdata);
                            pSelectedQuestion.pAnswersDictionary.put("images", pImagesArray);
                            saveReportsDictionaryIfAnyChange(false);
                            loadSavedImages(lclImageLayout);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * A missing file counts as deleted. After deleting from the image directory it also deletes a
     * copy in the queue folder named action_ plus the report name, if one exists; the result is
     * that of the last delete tried.
     */
    boolean deleteImageFromDirectory(String strFileName) {
        boolean bDeleted = false;
        String imageDirPath = CommonMethods.getReportImageDirPath(myContext);
        String cPathOfImageDelete = imageDirPath + File.separator + strFileName;
        File file = new File(cPathOfImageDelete);
        if (file.exists()) {
            bDeleted = file.delete();
            if (bDeleted == false) {
                Log.e(CommonMethods.TAG, "Failed to delete image (" + strFileName + ") from data directory");
            } else {
                String strReportName = CommonMethods.stripExtension(SelectedReportHeaderData.pReportName);
                String reportQueueDirPath = CommonMethods.getReportQueueDirPath(myContext);
                String imageDirPathForQueuedReport = "action_" + strReportName;
                imageDirPathForQueuedReport = reportQueueDirPath + File.separator + imageDirPathForQueuedReport;
                String cPathOfImageDeleteForQueued = imageDirPathForQueuedReport + File.separator + strFileName;

                File fileQueued = new File(cPathOfImageDeleteForQueued);
                if (fileQueued.exists()) {
                    bDeleted = fileQueued.delete();
                    if (bDeleted == false) {
                        Log.e(CommonMethods.TAG, "Failed to delete image (" + strFileName + ") from queue directory");
                    }
                }
            }
        } else {
            bDeleted = true;
        }
        return bDeleted;
    }

    /**
     * Appends the file name to the selected question's images and saves; a queued report gets the
     * confirmation dialog instead.
     */
    void photoUpdatedInTableViewCell(String cFileName) {
        if (bIsReportQueuedBefore) {
            updateQueuedReportMessage();
        } else {
            bIsAnyChangeInReportAnswers = true;
            if (pSelectedQuestion != null) {
                pSelectedQuestion.bIsValidationFailed = false;
                JSONObject pAnswerDictionary = pSelectedQuestion.pAnswersDictionary;
                if (pAnswerDictionary != null) {
                    try {
                        JSONArray pImagesArray = pAnswerDictionary.getJSONArray("images");

                        // append the new image name to the images array
                        if (pImagesArray != null) {
                            ArrayList<String> listdata = new ArrayList<String>();
                            for (int i = 0, counti = pImagesArray.length(); i < counti; i++) {
                                listdata.add(pImagesArray.get(i).toString());
                            }
                            listdata.add(cFileName);
                            pImagesArray = new JSONArray(listdata);
                            pAnswerDictionary.put("images", pImagesArray);
                        } else {
                            ArrayList<String> listdata = new ArrayList<String>();
                            listdata.add(cFileName);
                            pImagesArray = new JSONArray(listdata);
                            pAnswerDictionary.put("images", pImagesArray);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            saveReportsDictionaryIfAnyChange(false);
        }
    }

    /**
     * Returns the first free path named report_SelectedIndex_n.jpg with n from 0 to 999, e.g.
     * site7_3_2.jpg when _0 and _1 exist for report site7 at position 3. Returns an empty string
     * when no report is selected or all 1000 names are taken.
     */
    String getUniqueImageNamePath() {
        String strImagePathToSaveData = "";
        if (SelectedReportHeaderData != null) {
            String strReportName = SelectedReportHeaderData.pReportName;
            strReportName = CommonMethods.stripExtension(strReportName);

            String imageDirPath = CommonMethods.getReportImageDirPath(myContext);
            int nImageNumber = 0;
            while (nImageNumber < 1000) {

                String csImageName = strReportName + "_" + SelectedIndex + "_" + nImageNumber + ".jpg";
                String csPathToSave = imageDirPath + File.separator + csImageName;

                File file2 = new File(csPathToSave);
                if (file2.exists()) {
                    nImageNumber = nImageNumber + 1;
                } else {
                    strImagePathToSaveData = csPathToSave;
                    break;
                }
            }
        }
        return strImagePathToSaveData;
    }

    void cleanReportsTree(QuestionsData pQuestion) {
        while (pQuestion != null) {
            // Iterate through the tree from top to bottom or start
            if (pQuestion.pChildObject != null) {
                cleanReportsTree(pQuestion.pChildObject);
            }
            pQuestion = pQuestion.pNext;
        }

    }

    /**
     * Removes the queue folder, the queued JSON, the report JSON and the images named in the tree,
     * then reloads the list from disk.
     */
    void proceedToDeleteReport() {
        deleteAlreadyQueuedDirectory();
        deleteQueuedReport();
        deleteReportFormDataDirectory();

        itemsList.remove(SelectedIndex);

        bIsAnyChangeInReportAnswers = false;
        toast("Report is Deleted");
        itemsList.clear();
        getReportsData();
        generateReportGroups();
        // Two entries mean one header and one report, so position 1 is shown; with fewer, the
        // activity's setResultOK is called.
        if (itemsList.size() >= 2) {
            SelectedIndex = 1;
            readTemplateForThisReport(1);
            populateReportDetail();
        } else {
            ((BaseActivity) context).setResultOK();
        }
    }

    /**
     * The queued copy is the report name plus .json in the queue directory; a failed delete is
     * only logged.
     */
    void deleteQueuedReport() {
        String reportQueueDirPath = CommonMethods.getReportQueueDirPath(myContext) + File.separator + pReportName + ".json";
        boolean bDeleted = CommonMethods.deleteFile(reportQueueDirPath);

        if (bDeleted == false) {
            Log.e(CommonMethods.TAG, "deleteQueuedReport: Failed to delete queued report " + pReportName + ") in queued directory ");
        }
    }

    /**
     * Deletes the report file, then the images referenced by the loaded tree.
     */
    void deleteReportFormDataDirectory() {
        String reportDataDirPath = CommonMethods.getReportDataDirPath(myContext) + File.separator + pReportName + ".json";
        boolean bDeleted = CommonMethods.deleteFile(reportDataDirPath);
        if (bDeleted == false) {
            Log.e(CommonMethods.TAG, "deleteReportFormDataDirectory: Failed to delete report " + pReportName + ") in data directory ");
        }

        if (pRootQuestion != null && pRootQuestion.pChildObject != null) {
            deleteImagesOfReportFromTree(pRootQuestion.pChildObject, pReportsDictionary);
        }
    }

    /**
     * Images are read from leaf questions only; sections are searched through their children.
     */
    void deleteImagesOfReportFromTree(QuestionsData pQuestion, JSONObject pTempUpdatedReportDictionary) {
        while (pQuestion != null) {
            // Iterate through the tree from top to bottom or start
            if (pQuestion.pChildObject != null) {
                deleteImagesOfReportFromTree(pQuestion.pChildObject, pQuestion.pAnswersDictionary);
            } else {
                try {
                    JSONArray pImagesArray = pQuestion.pAnswersDictionary.getJSONArray("images");
                    deleteImagesOfReport(pImagesArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            pQuestion = pQuestion.pNext;
        }
    }

    void deleteImagesOfReport(JSONArray pImagesArray) {
        if (pImagesArray != null) {
            String imageDirPath = CommonMethods.getReportImageDirPath(myContext);
            for (int j = 0; j < pImagesArray.length(); j++) {
                try {
                    String strImageName = pImagesArray.getString(j);
                    String cFilePath = imageDirPath + File.separator + strImageName;
                    if (!CommonMethods.deleteFile(cFilePath)) {
                        Log.e(CommonMethods.TAG, "Failed to delete image " + strImageName);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shown when a queued report is edited. Cancel leaves it queued; Continue clears the queued
     * flag and saves, which writes the status back as In Progress so later edits are accepted.
     * Errors from show are ignored.
     */
    void updateQueuedReportMessage() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(myContext);
        builder1.setMessage(CommonMethods.QUEUED_REPORT_MSG).setCancelable(false).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).setNegativeButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                bIsReportQueuedBefore = false;
                bIsAnyChangeInReportAnswers = true;
                saveReportsDictionaryIfAnyChange(false);
                dialog.cancel();
            }
        });
        AlertDialog alert11 = builder1.create();
        try {
            alert11.show();
        } catch (Exception e) {

        }
    }

    /**
     * Cancel is the positive button here; Continue deletes either the selected section copy or the
     * action at actionIndex.
     */
    void deleteActionMessage(final boolean isReportAction, final int actionIndex) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(myContext);
        builder1.setMessage(CommonMethods.CONFIRM_DELETE_SUB_ACTION_MSG).setCancelable(false).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).setNegativeButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (isReportAction) {
                    deleteReportSubAction();
                } else {
                    deleteActionSubAction(actionIndex);
                }
                dialog.cancel();
            }
        });
        AlertDialog alert11 = builder1.create();
        try {
            alert11.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes by position in pActionsSourceArray, the same index the cell was built with, then
     * saves and redraws the action list.
     */
    void deleteActionSubAction(int actionIndex) {
        pActionsSourceArray.remove(actionIndex);
        bIsAnyChangeInReportAnswers = true;
        saveReportsDictionaryIfAnyChange(false);
        populateActionDetail();
    }

    /**
     * Unlinks the selected section copy from its sibling chain when more than minRequired copies
     * would remain: three copies with minRequired 1 allow it, two do not. When the remaining count
     * is below maxRequired and the removed copy held the Add Section flag, the previous copy takes
     * it.
     */
    void deleteReportSubAction() {
        QuestionsData pSectionPrevious = pSelectedQuestion.pPrevious;
        QuestionsData pSectionNext = pSelectedQuestion.pNext;

        int nMaxSectionRequired = pSectionPrevious.maxRequired;
        int nMinSectionRequired = pSectionPrevious.minRequired;

        int nNumberOfSectionAdded = findNumberOdSectionsInTreeByQuestionID(pRootQuestion.pChildObject, pSelectedQuestion.pID);
        if ((nNumberOfSectionAdded - 1) > nMinSectionRequired) {
            bIsAnyChangeInReportAnswers = true;
            pSectionNext.pPrevious = pSectionPrevious;
            pSectionPrevious.pNext = pSelectedQuestion.pNext;
            nNumberOfSectionAdded = nNumberOfSectionAdded - 1;
            if (nNumberOfSectionAdded < nMaxSectionRequired) {
                if (pSelectedQuestion.bIsAddedNewSectionForIt) {
                    pSectionPrevious.bIsAddedNewSectionForIt = true;
                }
            }

            // Following copies of the same id are renumbered down by one so their sequence numbers
            // stay consecutive.
            while (pSectionNext != null && pSectionNext.pID.equalsIgnoreCase(pSelectedQuestion.pID)) {
                pSectionNext.nSectionSeqNumber = pSectionNext.nSectionSeqNumber - 1;
                pSectionNext = pSectionNext.pNext;
            }

            cleanReportsTree(pSelectedQuestion.pChildObject);
            pReportSourceArray.clear();
            buildNewSourceTableArray(pRootQuestion);
            saveReportsDictionaryIfAnyChange(false);
            populateReportDetail();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mIsVisibleToUser) {
            onVisible();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mIsVisibleToUser) {
            onInVisible();
        }
    }

    /**
     * Calls onVisible or onInVisible right away only when the fragment is resumed; otherwise
     * onStart or onStop does it from mIsVisibleToUser.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        mIsVisibleToUser = visible;
        if (isResumed()) { // fragment need to be created as Views are created here...
            if (mIsVisibleToUser) {
                onVisible();
            } else {
                onInVisible();
            }
        }
    }

    /**
     * Reloads the report files and the selection, then, when a header is given, forces a save
     * under that header's file name and shows the action list.
     */
    public void updateScreenData(ReportHeaderData selectedReportHeaderData) {
        getReportsData();
        generateReportGroups();
        if (TemplateActivty.show_report) {
            TemplateActivty.show_report = false;
        }

        loadReportViews();
        if (selectedReportHeaderData != null) {
            bIsAnyChangeInReportAnswers = true;
            SelectedReportHeaderData = selectedReportHeaderData;
            saveReportsDictionaryIfAnyChange(false);
            populateActionDetail();
        }
    }

    @Override
    public void setFilter(String filter) {

    }

    public void onInVisible() {
    }

    public void onVisible() {
    }

    public ResponseModel getSelectedReportHeaderData() {
        // Saves a pending change as a queue attempt, with the required lists emptied first as the
        // Queue button does: validation runs, and the status becomes Queued only if nothing is
        // missing.
        requiredQuestions.clear();
        requiredActions.clear();
        saveReportsDictionaryIfAnyChange(true);
        // The ResponseModel is built from the live action list, markers included.
        return new ResponseModel(pActionsSourceArray);
    }

    /**
     * Page title shown for this fragment.
     */
    @Override
    public CharSequence getPageTitle() {
        return "Action";
    }

    @Override
    public void onFabClicked() {
    }

}
