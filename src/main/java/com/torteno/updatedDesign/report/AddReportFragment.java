/*
 * Turns the report JSON files stored on the device into a picker list and an editable form. Every
 * .json file in the report data directory is read into a ReportHeaderData and grouped by template
 * category in itemsList. Selecting one reads its template, links the template's questions into a
 * QuestionsData tree under a synthetic Root node, assigns the report's saved answers to that tree
 * by position, and flattens it into pReportSourceArray for drawing. The report file must be read
 * before the tree is built, because repeatable sections are copied as many times as the saved
 * answers hold them. Saving walks the tree again to rebuild the "answers" array. The queue button
 * runs the same save with validation, and when nothing required is missing it copies the file and
 * its images into the queue directory.
 */
package com.torteno.updatedDesign.report;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.model.LatLng;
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
import com.torteno.updatedDesign.Utils.AppLocation;
import com.torteno.updatedDesign.Utils.FullImageActivity;
import com.torteno.updatedDesign.Utils.LocationRequestAlertDialog;
import com.torteno.updatedDesign.Utils.Logger;
import com.torteno.updatedDesign.Utils.Utils;
import com.torteno.updatedDesign.Utils.imagePicker.ImagePickerActivity;
import com.torteno.updatedDesign.Utils.imagePicker.MediaWithUri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.graphics.Color.TRANSPARENT;

/**
 * Loads the report template and saved answers, builds the list of report rows and actions,
 * and fills the report and action detail screens with section rows and expandable items.
 * <p>
 * Rows share the selected-question fields, so any action that depends on them sets them first.
 * Each edit is written back into the question's answers dictionary and saved. Once the report has
 * been queued, edits only trigger updateQueuedReportMessage.
 */
public class AddReportFragment extends BaseFragment {
    /**
     * Inflated once in onCreateView and reused when the fragment's view is created again, so the
     * widgets found in initViews keep pointing into the same tree.
     */
    private View parentView;
    //TextViews for the header of report
    private TextView pReportHeadingTextView;
    private TextView pReportReleaseDateTextView;
    private TextView pReportVersionNumberTextView;
    private TextView pReportOverviewTextView;
    private TextView pReportTitleTextView;
    /**
     * Shown only when the template has a non-empty "overviewdoc". Its click listener is replaced
     * each time a report is selected.
     */
    private Button pOverviewDocButton;
    /**
     * Visible only for a report with an empty report URI. buildNewSourceTableArray also reads its
     * visibility to decide whether ReadOnly questions are listed, so it must be set before the
     * tree is flattened.
     */
    private TextView pDeleteReportButton;
    //used to store the JSONObject of the individual report and template
    private JSONObject pReportsDictionary;
    /**
     * Labels for the photo source dialog, in the order its index is read: position 0 picks from
     * the gallery and any other position takes a picture. initViews appends to it on each call.
     */
    private final ArrayList<CharSequence> photoSourceChoices = new ArrayList<CharSequence>();
    private LayoutInflater linf;
    /**
     * Index chosen in the photo source dialog. It starts at 0 to match the dialog's preselected
     * first entry, and it is put back to 0 after a camera pick.
     */
    private int photoSourceIndex;
    /**
     * Absolute path of the file the camera writes to, kept so the capture result callback can copy
     * it into the report's image directory.
     */
    private String imagePath;
    /**
     * Working coordinates for the GPS fields. A 0 in either one counts as no fix, and both are
     * reset to 0 around each lookup.
     */
    private double longitude;
    private double latitude;
    /**
     * The barcode field that receives the next scan result in onActivityResult. It is set when the
     * scan button of a Barcode row is pressed.
     */
    private EditText pSelectedTextBlock = null;

    /**
     * Question that the next image, signature, GPS or section-removal step acts on. Row builders
     * and click handlers overwrite it, so it holds whichever row set it last.
     */
    private QuestionsData pSelectedQuestion;
    /**
     * Synthetic node of type Root that heads the question tree. Its pChildObject is the first
     * top-level question, and the save walk starts below it, so Root itself is not written to the
     * report.
     */
    private QuestionsData pRootQuestion;
    /**
     * Template JSON read from the template directory for the selected report. The question tree,
     * the header texts and the overview document all come from it.
     */
    private JSONObject pTemplateDictionary;

    /**
     * One entry per drawn row, in the same order as pReportSourceArray, so an index in one is an
     * index in the other. Section rows add null, because only the rows under them are shown and
     * hidden.
     */
    private final List<View> viewstoexpand = new ArrayList<View>();
    /**
     * Indexes in pReportSourceArray of the section rows, in drawing order. The expand toggle uses
     * the next entry to find where a section's rows end.
     */
    private final List<Integer> sections = new ArrayList<Integer>();

    private Context context;

    /**
     * Index in itemsList of the selected report. It starts at 1 because index 0 holds a section
     * header, and it is also part of every new image file name.
     */
    private int SelectedIndex = 1;
    /**
     * The first ten report rows go into report_detail_layout1 and the rest into
     * report_detail_layout2. The action screen uses the two action layouts instead.
     */
    private LinearLayout report_detail_layout1, report_detail_layout2, action_list_layout, action_detail_layout, report_buttons_layout;

    /**
     * Created on the first permission request and then reused, so one dialog instance serves every
     * GPS row.
     */
    private LocationRequestAlertDialog locationRequestAlertDialog;
    /**
     * Questions and actions found missing during a submitting save. The queue button clears both
     * before saving. A non-empty list keeps the report In Progress, and its items are listed in a
     * message.
     */
    private final ArrayList<QuestionsData> requiredQuestions = new ArrayList<QuestionsData>();
    private final ArrayList<ReportActionsData> requiredActions = new ArrayList<ReportActionsData>();
    private String csOverViewDoc;

    /**
     * One header per report file that parsed, in the order the directory listed them.
     * populateFinalList sorts it by template name.
     */
    private ArrayList<ReportHeaderData> pTableDatasourceArray = new ArrayList<ReportHeaderData>();

    private MyPreferences myPreferences;
    private final String TAG = "AddReportFragment";

    /**
     * GPS helpers that asked for location permission while it was missing. Once the permission is
     * granted they all start updates and the list is emptied.
     */
    private final ArrayList<AppLocation> locationRequestList = new ArrayList<>();

    /**
     * Category names that become section headers. The keys are unique ignoring case, and the first
     * spelling seen is the one shown.
     */
    private Map<String, ArrayList<ReportHeaderData>> pTableGroupedDic = new HashMap<String, ArrayList<ReportHeaderData>>();
    /**
     * Flat list for the report picker: a SectionItem per category, each followed by the reports in
     * that category.
     */
    private ArrayList<Item> itemsList = new ArrayList<Item>();
    /**
     * Layout that SetImageView adds thumbnails to and that loadSignatureImage paints. It must
     * point at the right row's image or signature area before either is called.
     */
    private LinearLayout tempImageLayout;
    /**
     * Header of the report loaded by readTemplateForThisReport. Image names, the signature screen,
     * the expanded-rows preference key and the save path are all taken from it.
     */
    private ReportHeaderData SelectedReportHeaderData;
    /**
     * Actions of the selected report followed by one placeholder of type AddNewAction. The
     * placeholder is skipped when drawing and when saving, so a size of 1 means the report has no
     * actions.
     */
    private ArrayList<ReportActionsData> pActionsSourceArray = new ArrayList<>();
    /**
     * The question tree flattened in drawing order. It holds ReadOnly rows only while the delete
     * button is hidden, plus extra AddNewSection entries for the add-section buttons.
     */
    private ArrayList<QuestionsData> pReportSourceArray = new ArrayList<>();
    /**
     * True while the report's status is Queued. Edit handlers then show updateQueuedReportMessage
     * instead of writing, and a save as In Progress sets it back to false.
     */
    private boolean bIsReportQueuedBefore = false;
    /**
     * Gate for saveReportsDictionaryIfAnyChange: a save writes only while this is true, and it
     * clears the flag first. Handlers set it before they call a save.
     */
    private boolean bIsAnyChangeInReportAnswers = false;
    /**
     * Starts as the last selected report name. Once a report is loaded it holds the file name
     * without the .json extension, which the queue image folder and the delete paths are built
     * from.
     */
    private String pReportName = "";

    /**
     * Set through setListner. When present, it receives the selected report's summary while the
     * files are read.
     */
    private FragmentListner callback;

    /**
     * Lets the host receive the selected report's summary so it can show it as a title.
     */
    public interface FragmentListner {
        void onReportTitle(String title);

    }

    /**
     * Reuses a view inflated earlier, so returning to this fragment keeps its widgets. The
     * inflater is stored because every row is inflated from it later.
     */
    @Override
    public View onCreateView(LayoutInflater linf, ViewGroup parent, Bundle savedInstanceState) {
        this.linf = linf;
        if (parentView == null) {
            parentView = linf.inflate(R.layout.fragment_report_detail_v2, parent, false);
        }
        context = getContext();
        return parentView;
    }

    /**
     * Startup order: read every report file, group the reports into itemsList, sort the list, then
     * select a report and draw it. The listeners below need the views that initViews looks up.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read before the files are loaded, because LoadReportDataByName compares each file name
        // with it to report the title.
        pReportName = getLastSelectedReport();

        initViews();
        getReportsData();
        generateReportGroups();

        MyPreferences prefs = new MyPreferences(context);
        // Clears a static flag of TemplateActivty. Nothing else in this fragment reads that flag.
        if (TemplateActivty.show_report) {
            TemplateActivty.show_report = false;
        }

        // Taps on the empty parts of the two action layouts close the keyboard.
        action_detail_layout.setOnClickListener(v -> {
            ((BaseActivity) context).hideKeyboard();
        });

        action_list_layout.setOnClickListener(v -> {
            ((BaseActivity) context).hideKeyboard();
        });

        // The confirm dialog's positive button is labelled Cancel and its negative button Delete.
        // Only Delete removes the report files.
        pDeleteReportButton.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
            builder.setMessage(CommonMethods.CONFIRM_DELETE_REPORT_MSG).setCancelable(false).setPositiveButton("Cancel", (dialog2, id) -> dialog2.cancel()).setNegativeButton("Delete", (dialog2, id) -> {
                proceedToDeleteReport();
                dialog2.cancel();
            });
            AlertDialog alert = builder.create();
            alert.show();
        });

        // Queuing empties the lists of missing items, so the message shows only this run's
        // findings. The change flag is forced true so that the submitting save is not skipped when
        // nothing was edited.
        parentView.findViewById(R.id.queue_report_button).setOnClickListener(v -> {
            requiredQuestions.clear();
            requiredActions.clear();
            bIsAnyChangeInReportAnswers = true;
            saveReportsDictionaryIfAnyChange(true);
        });

        // Reports are ordered by schedule date, latest first, within their section: the reports
        // between one header and the next are sorted on their own, so none leaves its header.
        for (int start = 0, end; start < itemsList.size(); start = end) {
            // end moves to the next section header or to the end of the list, so the sublist from
            // start + 1 to end holds exactly one section's reports.
            end = start + 1;
            while (end < itemsList.size() && !itemsList.get(end).isSection()) end++;
            // Dates are compared as strings, newest first. A report with no scheddate has an empty
            // string, which sorts lowest, so it ends up after every dated report in its section.
            Collections.sort(itemsList.subList(start + 1, end), (item1, item2) -> {
                ReportHeaderData p1 = (ReportHeaderData) item1;
                ReportHeaderData p2 = (ReportHeaderData) item2;
                return p2.pReportScheduleDate.compareTo(p1.pReportScheduleDate);
            });
        }
        // Reversing puts each section header after its reports, and rotating each header with its
        // reports by one brings the header back to their front. For example, [S1, a, b, S2, c]
        // becomes [c, S2, b, a, S1] and then [S2, c, S1, b, a].
        if (prefs.getLIST_ORDER()) {
            Collections.reverse(itemsList);
            // start marks the first item of the current run. At each header the run from start up
            // to that header is rotated by one, which moves the header from the run's end to its
            // front.
            for (int start = 0, end = 0; end < itemsList.size(); end++) {
                if (itemsList.get(end).isSection()) {
                    Collections.rotate(itemsList.subList(start, end + 1), 1);
                    start = end + 1;
                }
            }
        }


        String lastReport = getLastSelectedReport();
        // The name read at the start is tried first, then the last selected report. With neither,
        // configureView shows the first report.
        if (pReportName != null && pReportName.length() > 0) {
            selectFirstRowOrNewlyAddedReportByName(pReportName);
        } else if (lastReport != null && lastReport.length() > 0) {
            selectFirstRowOrNewlyAddedReportByName(lastReport);
        } else
            configureView();
    }

    /**
     * Resets the report lists and looks up the header and layout views. It must run before
     * getReportsData, which fills the pTableDatasourceArray created here.
     */
    private void initViews() {
        // Gallery first and camera second, the order that showPhotoSourceDialog relies on.
        photoSourceChoices.add(getString(R.string.id_slect_image));
        photoSourceChoices.add(getString(R.string.take_picture));
        myPreferences = new MyPreferences(context);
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
     * Decodes an image scaled down for a thumbnail. The first decode uses inJustDecodeBounds and
     * reads only the size, which sets the sample size for the second, real decode.
     */
    public Bitmap lessResolution(String filePath,
                                 int width, int height) {
        Logger.exceptionLog("control coming in function lessResolution ");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * The sample size is the smaller of the two rounded size ratios, and stays 1 when the image
     * already fits. For a 4000 by 3000 image with 80 by 80 asked, the ratios round to 50 and 38,
     * so 38 is returned. The decoder then rounds that down to a power of two, 32.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // A ratio under one half rounds to 0, and the decoder treats 0 the same as 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = Math.round((float) height / (float) reqHeight);
            final int halfWidth = Math.round((float) width / (float) reqWidth);
            inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
        }

        return inSampleSize;
    }

    /**
     * Slides a view open from height 0 to its measured height. The last frame sets WRAP_CONTENT
     * instead of the measured number, so content that grows later still fits.
     */
    public void expand(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targtetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targtetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // The duration is one millisecond per density-independent pixel of height, so a 300 px
        // view at density 2 opens in 150 ms.
        a.setDuration((int) (targtetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Shrinks a view from its current measured height to nothing and marks it GONE on the final
     * frame, so it takes no space afterwards. The duration follows the same one-millisecond-per-dp
     * rule as expand.
     */
    public void collapse(final View v) {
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

        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * Selects the report whose file name equals the given name, adding .json when it is missing.
     * The match is exact and case-sensitive. Without a match the first report row, at index 1, is
     * shown, and an empty list hides the detail area.
     */
    void selectFirstRowOrNewlyAddedReportByName(String reportName) {
        if (!reportName.endsWith(".json")) {
            reportName = reportName + ".json";
        }

        if (itemsList.size() > 0) {
            int matchingIndex = -1;
            if (reportName != null) {
                for (int i = 0; i < itemsList.size(); ++i) {
                    Item item = itemsList.get(i);
                    if (!item.isSection()) {
                        ReportHeaderData row = (ReportHeaderData) item;
                        if (row.pReportName.compareTo(reportName) == 0) {
                            matchingIndex = i;
                            break;
                        }
                    }
                }
            }

            // A match loads the template and answers for that row and draws it. SelectedIndex is
            // set first because new image names use it.
            if (matchingIndex >= 0) {
                SelectedIndex = matchingIndex;
                readTemplateForThisReport(matchingIndex);
                populateReportDetail();
            } else if (itemsList.size() > 0) {
                // fall back to the first report row (index 0 is a section header)
                SelectedIndex = 1;
                readTemplateForThisReport(SelectedIndex);
                populateReportDetail();
            } else {
                hideDetailView();
            }
        } else {
            hideDetailView();
        }
    }

    /**
     * Used when no report can be shown: the heading says so, and every detail block, including the
     * queue and delete buttons, is hidden.
     */
    void hideDetailView() {
        pReportHeadingTextView.setText(CommonMethods.NO_REPORT_AVAILABLE);
        LinearLayout top_row_layout = parentView.findViewById(R.id.top_row_layout);
        LinearLayout version_row_layout = parentView.findViewById(R.id.version_row_layout);
        LinearLayout release_row_layout = parentView.findViewById(R.id.release_row_layout);
        LinearLayout receiving_layout = parentView.findViewById(R.id.receiving_layout);
        LinearLayout overview_layout = parentView.findViewById(R.id.overview_layout);

        top_row_layout.setVisibility(View.GONE);
        version_row_layout.setVisibility(View.GONE);
        release_row_layout.setVisibility(View.GONE);
        receiving_layout.setVisibility(View.GONE);
        overview_layout.setVisibility(View.GONE);
        report_buttons_layout.setVisibility(View.GONE);
    }

    /**
     * Reverses hideDetailView for the header blocks only. report_buttons_layout is handled by
     * populateReportDetail and populateActionDetail.
     */
    void showDetailView() {
        LinearLayout top_row_layout = parentView.findViewById(R.id.top_row_layout);
        LinearLayout version_row_layout = parentView.findViewById(R.id.version_row_layout);
        LinearLayout release_row_layout = parentView.findViewById(R.id.release_row_layout);
        LinearLayout receiving_layout = parentView.findViewById(R.id.receiving_layout);
        LinearLayout overview_layout = parentView.findViewById(R.id.overview_layout);

        top_row_layout.setVisibility(View.VISIBLE);
        version_row_layout.setVisibility(View.VISIBLE);
        release_row_layout.setVisibility(View.VISIBLE);
        receiving_layout.setVisibility(View.VISIBLE);
        overview_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds pTableDatasourceArray from every file ending in .json in the report data directory.
     * Files that fail to parse are left out, and the listing order is not sorted here.
     */
    void getReportsData()
    {
        pTableDatasourceArray.clear();
        String csPath = CommonMethods.getReportDataDirPath(myContext);
        File file = new File(csPath);
        String[] filesArray = file.list();
        ArrayList<String> filesList = new ArrayList<String>();

        for (String fileName : filesArray) {
            if (fileName.endsWith(".json")) {
                filesList.add(fileName);
            }
        }

        for (int i = 0; i < filesList.size(); ++i) {
            LoadReportDataByName(filesList.get(i), csPath);
        }
    }

    /**
     * Reads one report file into a ReportHeaderData. The keys _id, _uri, template (with _uri,
     * title and category), reference, summary and status must be present: a missing one throws,
     * and the file is skipped after logging. scheddate and answers are optional.
     */
    void LoadReportDataByName(String fileName, String csPath) {
        ReportHeaderData pReportHeaderData = null;
        String fullPath = csPath + File.separator + fileName;
        try {
            String _id = "";
            String _uri = "";
            String summary = "";
            String reference = "";
            String status = "";
            String pReportScheduleDate = "";

            String pTemplateUri = "";
            String pTemplateName = "";
            String pTemplateCategory = "";
            JSONObject object = CommonMethods.readJasonFromFile(fullPath);

            if (object != null) {
                _id = object.getString("_id");
                _uri = object.getString("_uri");
                JSONObject template = object.getJSONObject("template");
                if (template != null) {
                    pTemplateUri = template.getString("_uri");
                    pTemplateName = template.getString("title");
                    pTemplateCategory = template.getString("category");
                }
                reference = object.getString("reference");
                summary = object.getString("summary");
                status = object.getString("status");
                if (object.has("scheddate"))
                    pReportScheduleDate = object.getString("scheddate");
                ArrayList<String> arrList = new ArrayList<String>();

                // Each saved answer is kept as its JSON text, one string per top-level entry.
                if (object.has("answers")) {
                    if (object.getJSONArray("answers") != null && object.getJSONArray("answers").length() > 0) {
                        arrList = new ArrayList<String>();
                        JSONArray jsonArray = object.getJSONArray("answers");
                        int len;
                        if (jsonArray != null) {
                            len = jsonArray.length();
                            for (int i = 0; i < len; i++) {
                                logd("jsonArray.get(i).toString()", jsonArray.get(i).toString());
                                arrList.add(jsonArray.get(i).toString());
                            }
                        }
                    }
                }

                pReportHeaderData = new ReportHeaderData(_id, _uri, fileName, pTemplateUri, pTemplateName, pTemplateCategory, reference, summary, status, pReportScheduleDate, arrList);
                // The match ignores case, and only the file whose name matches the selected report
                // reports its summary as the title, when a callback was set. A fragment the system
                // restores has none.
                if (callback != null && pReportName.equalsIgnoreCase(fileName)) {
                    callback.onReportTitle(summary);
                }

                pTableDatasourceArray.add(pReportHeaderData);
            }
        } catch (Exception e) {
            Log.e(TAG, "LoadReportDataByName: Exception = " + e.getMessage());
        }
    }

    /**
     * Collects the distinct categories as keys of pTableGroupedDic, then has populateFinalList
     * build itemsList from them. An empty or null category becomes "Untitled". Categories that
     * differ only in case share one key, in the spelling seen first: "Safety" followed by "safety"
     * gives the single key "Safety".
     */
    void generateReportGroups() {
        if (pTableGroupedDic != null)
            pTableGroupedDic.clear();
        for (int i = 0; i < pTableDatasourceArray.size(); ++i) {
            String strTmp = pTableDatasourceArray.get(i).pTemplateCategory;
            if (strTmp == null || strTmp.length() <= 0) {
                strTmp = "Untitled";
            }

            List<String> sections = new LinkedList<String>(pTableGroupedDic.keySet());
            boolean containGoupName = false;
            for (String g : sections) {
                String group = g.toString();
                if (group.equalsIgnoreCase(strTmp)) {
                    containGoupName = true;
                    break;
                }
            }

            if (!containGoupName) {
                ArrayList<ReportHeaderData> reportsArray = new ArrayList<ReportHeaderData>();
                pTableGroupedDic.put(strTmp, reportsArray);
            }
        }

        for (ReportHeaderData pReportHeaderData : pTableDatasourceArray) {
            String strTmp = pReportHeaderData.pTemplateCategory;
            if (strTmp == null || strTmp.length() <= 0) {
                strTmp = "Untitled";
            }

            ArrayList<ReportHeaderData> reportArray = pTableGroupedDic.get(strTmp);
            if (reportArray == null) {
                reportArray = new ArrayList<ReportHeaderData>();
                reportArray.add(pReportHeaderData);
            } else {
                reportArray.add(pReportHeaderData);
            }
        }
        populateFinalList();
    }

    /**
     * Sorts the reports by template name ignoring case and lays them out under section headers in
     * key order. The keys sort case-sensitively, so "Zeta" comes before "alpha". Each report lands
     * under the key that equals its category ignoring case.
     */
    public void populateFinalList() {
        itemsList.clear();

        Collections.sort(pTableDatasourceArray, new Comparator<ReportHeaderData>() {
            @Override
            public int compare(ReportHeaderData item1, ReportHeaderData item2) {
                return item1.pTemplateName.compareToIgnoreCase(item2.pTemplateName);
            }
        });

        List<String> list = new LinkedList<String>(pTableGroupedDic.keySet());
        Collections.sort(list);

        for (String key : list) {
            itemsList.add(new SectionItem(key));
            for (ReportHeaderData pdata : pTableDatasourceArray) {
                String category = key;
                // Reports without a category belong to the "Untitled" section.
                if (category.equalsIgnoreCase(pdata.pTemplateCategory == null || pdata.pTemplateCategory.length() <= 0 ? "Untitled" : pdata.pTemplateCategory))
                    itemsList.add(pdata);
            }
        }
    }

    /**
     * Shows the first report row, at index 1 after the first header. With no reports it leaves the
     * header empty.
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
     * Loads everything for the itemsList row at nCurrentIndex; a section header does nothing. It
     * stores the row as the last selected report, sets the queued flag from the status and sets
     * the delete button's visibility. It then reads the report and template files and rebuilds the
     * question tree, the action list and the flattened rows.
     */
    void readTemplateForThisReport(int nCurrentIndex) {
        Item item = itemsList.get(nCurrentIndex);
        if (!item.isSection()) {
            try {
                SelectedReportHeaderData = (ReportHeaderData) item;
                if (SelectedReportHeaderData != null) {
                    ((BaseActivity) context).setLastSelectedReport(SelectedReportHeaderData.pReportName);
                    String cReportName = SelectedReportHeaderData.pReportName;
                    // Queued is matched ignoring case; any other status lets edits through.
                    bIsReportQueuedBefore = SelectedReportHeaderData.pReportStatus.equalsIgnoreCase("Queued");
                    // Set here, before buildNewSourceTableArray reads this visibility to decide
                    // whether ReadOnly questions are shown.
                    if (SelectedReportHeaderData.pReportURI != null && SelectedReportHeaderData.pReportURI.length() > 0) {
                        pDeleteReportButton.setVisibility(View.GONE);

                    } else {
                        pDeleteReportButton.setVisibility(View.VISIBLE);
                    }
                    pReportName = CommonMethods.stripExtension(cReportName);
                    // The template file is found by the last segment of the template URI, inside
                    // the template data directory.
                    String cTemplateFileName = CommonMethods.getFileName(SelectedReportHeaderData.pTemplateURI);
                    String cPathToRead = CommonMethods.getTemplateDataDirPath(myContext) + File.separator + cTemplateFileName;
                    String cPathToWrite = CommonMethods.getReportDataDirPath(myContext) + File.separator + cReportName;
                    logd(TAG, "AddReportFragment reading from template in add report fragment from path = " + cPathToRead);
                    logd(TAG, "AddReportFragment reading from template in add report fragment from path cPathToWrite= " + cPathToWrite);


                    if (new File(cPathToRead).exists()) {
                        // The report is read before the template tree is built, because
                        // LoadTemplatesDictonary counts the saved sections in pReportsDictionary
                        // to decide how many copies of a repeatable section to make.
                        pReportsDictionary = CommonMethods.readJasonFromFile(cPathToWrite);
                        pTemplateDictionary = CommonMethods.readJasonFromFile(cPathToRead);
                        pReportHeadingTextView.setText(pTemplateDictionary.getString("title"));
                        pReportTitleTextView.setText(pTemplateDictionary.getString("title"));
                        pReportVersionNumberTextView.setText(pTemplateDictionary.getString("version"));
                        pReportOverviewTextView.setText(pTemplateDictionary.getString("overview"));
                        pTemplateDictionary.optString("allowadhocreport");
                        // A yyyy-MM-dd release date is shown with the month name, a two-digit day
                        // and the year. Any other non-empty form throws ParseException, which ends
                        // this load before the question tree is built.
                        String cLastUpdateDate = pTemplateDictionary.getString("releasedate");
                        if (cLastUpdateDate.length() > 0) {
                            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(cLastUpdateDate);
                            SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy");
                            String cLastUpdate = formatter.format(date);
                            pReportReleaseDateTextView.setText(cLastUpdate);
                        } else {
                            pReportReleaseDateTextView.setText("");
                        }
                        // The button appears only for a non-empty "overviewdoc". The listener
                        // below reads the value again when it is clicked.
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
                                    // From API 29 the document opens without a storage permission
                                    // request. Earlier versions ask for read and write storage
                                    // first.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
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
                                                    // With the trailing ", " removed this leaves
                                                    // "Storage", so the message names the one missing
                                                    // permission group.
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
                                                // Continuing lets the system permission dialog
                                                // appear without an explanation being shown first.
                                                token.continuePermissionRequest();
                                            }
                                        }).check();
                                    }
                                } catch (Exception e) {
                                    Logger.exceptionLog("onClick: " + e.getMessage());
                                }

                            }
                        });

                        // The old rows and actions are dropped and a fresh Root node heads the new
                        // tree. The steps below must run in this order: template tree first, then
                        // answers matched onto its nodes, then actions, then the flattened row
                        // list.
                        pReportSourceArray.clear();
                        pActionsSourceArray.clear();
                        pRootQuestion = new QuestionsData();
                        pRootQuestion.pType = "Root";
                        pRootQuestion.bIsSection = true;

                        LoadTemplatesDictonary(pTemplateDictionary, pRootQuestion);

                        LoadReportAnswer(pReportsDictionary, pRootQuestion.pChildObject);
                        LoadActionsAssociatedToDictonary(pReportsDictionary);

                        buildNewSourceTableArray(pRootQuestion);
                    } else {
                        // Without its template file the report cannot be shown.
                        toast("Template not downloaded correctly");
                    }
                }
            } catch (Exception e) {
                Logger.exceptionLog("readTemplateForThisReport: " + e.getMessage());
            }
        }
    }

    /**
     * Assigns saved answers to tree nodes by position: the n-th entry of "answers" goes to the
     * n-th node of the sibling chain that starts at FirstQuestionObject. A node with children gets
     * that entry's own "answers" recursively. Extra nodes keep their defaults and extra entries
     * are ignored: with template questions A, B, C and two saved entries, A and B get answers and
     * C does not.
     */
    void LoadReportAnswer(JSONObject pReportDict, QuestionsData FirstQuestionObject) {
        int nIndex = 0;
        try {
            JSONArray cReportAnswersArray = pReportDict.getJSONArray("answers");
            if (cReportAnswersArray != null && cReportAnswersArray.length() > 0) {
                QuestionsData pQuestionsDataCurrent = FirstQuestionObject;
                // The walk follows pNext, so section copies linked into the chain receive the
                // later saved entries.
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
                        // Root is skipped; every other node is passed its saved entry.
                        if (!pQuestionsDataCurrent.pType.equalsIgnoreCase("Root"))
                            pQuestionsDataCurrent.AssignAnswerDictionaryValues(cAnswerDict);
                    }
                    nIndex++;
                    pQuestionsDataCurrent = pQuestionsDataCurrent.pNext;
                }
            }
        } catch (Exception e) {
            // A failure, such as a missing "answers" key in an entry for a node with children,
            // stops this chain. Nodes before it keep what they were given.
            Logger.errorLog("LoadReportAnswer exception is = " + e.getMessage(), true);
        }
    }

    /**
     * Adds one ReportActionsData per entry of the report's "actions" array, then the AddNewAction
     * placeholder. Each action needs _id, type, action and details; a missing key throws, which
     * stops the loop and also skips the placeholder.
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
            // The placeholder goes last. generateActionsForReportDictionaryAndVerify treats a list
            // of size 1 as having no actions because of it.
            addActionDataToArrayWithID("", "AddNewAction", "", "");
        } catch (Exception e) {
            Logger.errorLog("LoadActionsAssociatedToDictonary: exception is = " + e.getMessage());
        }

    }

    /**
     * Wraps the four values in a ReportActionsData and appends it, so the list keeps the file's
     * order.
     */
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
        try {
            // The "questions" key is required at every level that is loaded. Without it the
            // exception is logged and this level stays empty.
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
                    // Children are built before the node is linked, so the node already has its
                    // subtree when it is cloned below.
                    if (bSectionObjectHasChild) {
                        LoadTemplatesDictonary(cQuestionsDictonary, pQuestionsDataCurrent);
                    }
                    // Every node at this level points back to the same parent, and only the first
                    // becomes the parent's pChildObject.
                    pQuestionsDataCurrent.pParentObject = pRootQuestion;
                    if (pRootQuestion.pChildObject == null) {
                        pRootQuestion.pChildObject = pQuestionsDataCurrent;
                    }
                    boolean bIsNextsubSectionTagged = false;

                    // the last node (the question itself or its last clone) is linked as the previous of the next question
                    QuestionsData nextSectionOfClonedNode = pQuestionsDataCurrent;
                    // A section whose template children number fewer than maxRequired can repeat.
                    // It gets one extra copy for each further saved section with its id, so three
                    // saved sections of that id link two copies after it. The last node of the run
                    // is flagged to carry the Add Section button.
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

                    // Without copies the node's pNext is cleared. With copies, the link to the
                    // first copy is kept.
                    if (!bIsNextsubSectionTagged) {
                        pQuestionsDataCurrent.pNext = null;
                    }
                    // The node is linked after the previous run, and the previous pointer moves to
                    // the last copy, so the next template question follows all copies of this one.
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
        // Counts across the whole chain and every subtree, matching the id ignoring case. A match
        // must also be a section, so leaves that share an id are not counted.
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
        // Counts saved answer entries of type Section whose "question" equals the id ignoring
        // case, including nested sections. Entries of other types are skipped without looking
        // inside them. A missing key throws, and the count reached so far is returned.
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
                        // Nested sections with at least one saved answer are searched, so sections
                        // inside sections count too.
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
     * Appends rows in display order: each node, then for a section its children, then possibly an
     * Add Section button. Root, ReadOnly and the label "audit summary" in any case are left out,
     * except that ReadOnly is included while the delete button is hidden.
     */
    void buildNewSourceTableArray(QuestionsData pQuestionsDataObjectCurrent) {
        while (pQuestionsDataObjectCurrent != null) {
            if (!pQuestionsDataObjectCurrent.pType.equalsIgnoreCase("Root") && !pQuestionsDataObjectCurrent.pType.equalsIgnoreCase("ReadOnly")
                    && !pQuestionsDataObjectCurrent.pLabel.equalsIgnoreCase("audit summary")) {
                pReportSourceArray.add(pQuestionsDataObjectCurrent);
            }
            if (pQuestionsDataObjectCurrent.pType.equalsIgnoreCase("ReadOnly") && pDeleteReportButton.getVisibility() == View.GONE) {
                pReportSourceArray.add(pQuestionsDataObjectCurrent);
            }
            if (pQuestionsDataObjectCurrent.bIsSection) {
                buildNewSourceTableArray(pQuestionsDataObjectCurrent.pChildObject);

                // Only the flagged last copy of a repeatable section is followed by the button,
                // and only while the tree holds fewer copies than maxRequired. With a maximum of
                // 3, two copies show the button and three do not.
                if (pQuestionsDataObjectCurrent.bIsAddedNewSectionForIt) {
                    int nNumberOfSectionsAlreadyAdded = findNumberOdSectionsInTreeByQuestionID(pRootQuestion.pChildObject, pQuestionsDataObjectCurrent.pID);
                    if (nNumberOfSectionsAlreadyAdded < pQuestionsDataObjectCurrent.maxRequired) {
                        QuestionsData pQuestionsDataForAddNewSectionButton = new QuestionsData();
                        pQuestionsDataForAddNewSectionButton.bIsSection = false;
                        pQuestionsDataForAddNewSectionButton.pLabel = "Add Section " + pQuestionsDataObjectCurrent.pLabel;
                        pQuestionsDataForAddNewSectionButton.pType = "AddNewSection";
                        pReportSourceArray.add(pQuestionsDataForAddNewSectionButton);
                        // The button keeps the section as pPrevious. GetCompleteSequenceNumber
                        // then numbers the button like the section, and the click handler clones
                        // after it.
                        pQuestionsDataForAddNewSectionButton.pPrevious = pQuestionsDataObjectCurrent;
                    }
                }
            }
            pQuestionsDataObjectCurrent = pQuestionsDataObjectCurrent.pNext;

        }
    }

    /**
     * Switches the detail area to the action list. Report rows are removed and hidden, the queue
     * buttons are hidden, and one cell is drawn per real action, skipping the placeholder.
     */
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
                // The index passed is the position in pActionsSourceArray, which is what
                // deleteActionSubAction removes by.
                AddNewActionCell(pDataItem, i);
            }
        }
    }

    /**
     * Redraws every report row from pReportSourceArray, clearing the action views and the expand
     * bookkeeping first.
     */
    void populateReportDetail() {
        // Filling in fields below fires text watchers that set the change flag. If the flag was
        // clear before drawing it is cleared again afterwards, so drawing alone does not count as
        // an edit.
        boolean bPreviousState = bIsAnyChangeInReportAnswers;
        // A scan started from an earlier row must not write into a field that is no longer on
        // screen.
        pSelectedTextBlock = null;
        action_list_layout.removeAllViews();
        action_list_layout.setVisibility(View.GONE);
        action_detail_layout.setVisibility(View.GONE);
        removeAllViewsFromReportDetailLayout();
        // Every row is added again below, so the expand bookkeeping starts again with them.
        viewstoexpand.clear();
        sections.clear();
        reportDataLayoutVisibility(View.GONE);
        report_buttons_layout.setVisibility(View.VISIBLE);

        showDetailView();
        Log.d("TAG", "populateReportDetail: " + pReportSourceArray.size());
        for (int i = 0; i < pReportSourceArray.size(); i++) {
            QuestionsData pDataItem = pReportSourceArray.get(i);
            // Sections, add-section buttons and questions each add exactly one entry to
            // viewstoexpand, which keeps its indexes equal to the loop index.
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

    /**
     * Draws a section header with its sequence number, label, optional overview text and overview
     * document button, and an arrow that shows or hides the rows that follow it.
     */
    void AddNewReportSectionRow(QuestionsData pDataItem, int nReportQuestionIndex) {
        // null keeps viewstoexpand aligned with the row index. The section row itself is never
        // hidden by the toggle.
        viewstoexpand.add(null);
        sections.add(nReportQuestionIndex);
        View listItem;

        listItem = linf.inflate(R.layout.report_section_row_v2, null);
        TextView txt_question_index = listItem.findViewById(R.id.txt_question_index);
        TextView section_text = listItem.findViewById(R.id.section_text);
        TextView section_detail_text = listItem.findViewById(R.id.section_detail_text);
        Button overview_doc_button = listItem.findViewById(R.id.overview_doc_button);
        ImageView imageView = listItem.findViewById(R.id.imageView);

        txt_question_index.setText(GetCompleteSequenceNumber(pDataItem));
        section_text.setText(pDataItem.pLabel);
        section_detail_text.setText(pDataItem.pLabel);

        if (pDataItem.pOverviewDoc.length() <= 0) {
            overview_doc_button.setVisibility(View.GONE);
        }
        // The detail line shows the overview when there is one and is hidden otherwise.
        if (pDataItem.pOverview.length() > 0) {
            section_detail_text.setText(pDataItem.pOverview);
            section_detail_text.setVisibility(View.VISIBLE);
        } else {
            section_detail_text.setVisibility(View.GONE);
        }

        imageView.setPadding(0, 0, 0, 0);
        imageView.setImageResource(R.drawable.arrowright);

        overview_doc_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                csOverViewDoc = pDataItem.pOverviewDoc;
                // On API 29 and up the document is shared from the app's own folder, with no
                // storage permission, which those versions no longer grant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    CommonMethods.openAttachedFile(myContext, csOverViewDoc);
                    return;
                }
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
        // Tapping anywhere on the header acts like tapping the arrow.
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
                    // Collapsing removes this section's index from the report's saved set, so it
                    // reopens collapsed next time.
                    List<String> expandedItems = getExpandedItemsIndicesFromPreferences();
                    expandedItems.remove(String.valueOf(nReportQuestionIndex));
                    setExpandedItemsIndicesInPreferences(expandedItems);
                    imageView.setImageResource(R.drawable.arrowright);
                    imageView.setPadding(0, 0, 0, 0);
                    // The rows toggled run from just after this section to just before the next
                    // section row. With sections at 0 and 4, clicking the first hides rows 1 to 3.
                    // The last step reaches slot 4, the next section's null, which throws and is
                    // caught by the per-step try. For the last section the walk runs to the end of
                    // the list, and its last step goes past it.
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
                    // Expanding adds the index only if it is absent, so reopening stores no
                    // duplicates.
                    List<String> expandedItems = getExpandedItemsIndicesFromPreferences();
                    String expandedIndex = String.valueOf(nReportQuestionIndex);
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
        // The saved expanded state is applied half a second later. By then the loop in
        // populateReportDetail has added the rows after this section, which the toggle walks.
        // callOnClick on the still-collapsed arrow expands it.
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
    
    /**
     * Puts the first ten rows in report_detail_layout1 and every later row in
     * report_detail_layout2.
     */
    private void addViewIntoReportDetailLayout(View view){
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
    
    /**
     * Draws the Add Section button. A click links a new copy after the section in pPrevious and
     * moves the button's flag from that section to the copy. It then rebuilds the rows, saves and
     * redraws.
     */
    void AddNewReportSectionButtonRow(final QuestionsData pDataItem) {
        final View row = linf.inflate(R.layout.report_new_section_row_v2, null);
        TextView txtSectionHeading = row.findViewById(R.id.text_section_heading);
        txtSectionHeading.setText(pDataItem.pLabel);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bIsAnyChangeInReportAnswers = true;
                QuestionsData pPrevious = pDataItem.pPrevious;

                QuestionsData pNextNode = QuestionsData.cloneNextToTheNode(pPrevious);
                pNextNode.bIsAddedNewSectionForIt = true;
                // Only the newest copy keeps the flag, so after the redraw the button follows it.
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
        // Only the first row added to viewstoexpand since the rows were last drawn starts visible.
        // Every later section row is hidden until it is expanded.
        if (viewstoexpand.size() > 1) row.setVisibility(View.GONE);
    }

    /**
     * Builds one question row: number, label, icon, validation dot, overview, comments, photos,
     * and an input chosen by the question type. Handlers capture pDataItem, so each edit goes to
     * this row's question whatever the shared fields hold when it fires.
     */
    void AddNewReportCell(final QuestionsData pDataItem, int nReportQuestionIndex) {
        final View row = linf.inflate(R.layout.report_row_v2, null);
        // The question's live answer object, read here to prefill the comment and text. Edits
        // replace entries in it.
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
        final LinearLayout commentsLayout = row.findViewById(R.id.comments_layout);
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
        row.setOnClickListener(view -> ((BaseActivity) context).hideKeyboard());
    
        pCommentsTextView.setFocusableInTouchMode(true);
        text_barcode.setClickable(true);
        text_barcode.setFocusableInTouchMode(true);
        // Losing focus closes the keyboard on both free-text fields.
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

        // Barcode rows use the barcode bar instead of the camera and comment buttons. The camera
        // and comment listeners below are also not set for this type.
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
            // A template icon is loaded only when its local folder exists. Unless the validation
            // dot is shown, the label's left margin is set to 5 px.
            String strpath = GetFilePath(pDataItem.iconImagePath);
            if (strpath != null) LoadIconImage(strpath, tag_imageView);

            if (!pDataItem.bIsValidationFailed) {
                LinearLayout.LayoutParams mParam = (LinearLayout.LayoutParams) question_text.getLayoutParams();
                mParam.setMargins(5, 0, 0, 0);
            }
        }

        red_dot_imageView.setVisibility(pDataItem.bIsValidationFailed ? View.VISIBLE : View.GONE);

        // Set Current object overview doc button and overview button
        if (pDataItem.pOverviewDoc.length() > 0) {
        } else {
            overview_doc_button.setVisibility(View.GONE);
        }

        // Overview and comment visibility are kept on the QuestionsData, so a row keeps its open
        // or closed state across redraws.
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

        if (pDataItem.bIsOverviewVisible) {
            overview_text.setText(pDataItem.pOverview);
        } else {
            overview_text.setText(pDataItem.pOverview);
            overview_text.setVisibility(View.GONE);
        }

        // The saved comment is filled in only when the comments panel is open. Otherwise the panel
        // and its heading start hidden.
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
            commentsLayout.setVisibility(View.GONE);
            text_prev_comments_heading.setVisibility(View.GONE);
        }

        if (pDataItem.allowComments) {
            speech_button.setVisibility(View.VISIBLE);
        } else {
            speech_button.setVisibility(View.GONE);
        }

        // The shared pSelectedQuestion and tempImageLayout point at this row before
        // loadSavedImages runs, because it reads the first and adds thumbnails into the second.
        if (pDataItem.allowPhotos) {
            camera_button.setVisibility(View.VISIBLE);
            imagesLayout.setVisibility(View.VISIBLE);
            tempImageLayout = imagesLayout;
            pSelectedQuestion = pDataItem;
            loadSavedImages(imagesLayout);
        } else {
            camera_button.setVisibility(View.GONE);
            imagesLayout.setVisibility(View.GONE);
        }
        
        // Overview doc button click
        overview_doc_button.setOnClickListener(view -> {
            csOverViewDoc = pDataItem.pOverviewDoc;
            // On API 29 and up the document is shared from the app's own folder, with no storage
            // permission, which those versions no longer grant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                CommonMethods.openAttachedFile(myContext, csOverViewDoc);
                return;
            }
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
                            token.continuePermissionRequest();
                        }
                    }).check();
        });

        // Overview   expand_overview_button click
        expand_overview_button.setOnClickListener(v -> {
            // Toggles the overview text and swaps the dots icon, storing the state on the
            // question.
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
        if(!pDataItem.pType.equalsIgnoreCase("Barcode")){
            // The shared fields are set on each press, because other rows may have changed them
            // since this row was drawn.
            camera_button.setOnClickListener(view -> {
                try {
                    tempImageLayout = imagesLayout;
                    pSelectedQuestion = pDataItem;
                    // If the answers dictionary has no "images" array, getJSONArray throws. The
                    // exception is logged and showPhotoSourceDialog is not reached.
                    pDataItem.pAnswersDictionary.getJSONArray("images").length();
                    showPhotoSourceDialog();
                } catch (Exception e) {
                    Logger.exceptionLog("AddNewReportCell: " +e.getMessage());
                }
            });
    
            // Opens or closes the comments panel with the slide animations. Opening focuses the
            // comment field, shows the saved comment and moves the cursor to its end.
            speech_button.setOnClickListener(v -> {
            
                if (pDataItem.bIsCommentsVisible) {
                    collapse(commentsLayout);
                    text_prev_comments_heading.setVisibility(View.GONE);
                    pDataItem.bIsCommentsVisible = false;
                    text_prev_comments_heading.clearFocus();
                } else {
                    pDataItem.bIsCommentsVisible = true;
                    expand(commentsLayout);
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
                    pCommentsTextView.setSelection(pCommentsTextView.getText().length());
                }
            });
        }
        // btn_remove_comment
        btn_remove_comment.setOnClickListener(v -> {
            // Clearing also fires the watcher below. The direct call writes the empty comment and
            // saves.
            pCommentsTextView.setText("");
            bIsAnyChangeInReportAnswers = true;
            commentsFieldValueHasChanged(pDataItem, pCommentsTextView.getText().toString(), true);
        });
    
        // Text changed for comments
        pCommentsTextView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        
            // Attached after the prefill above, so showing the saved comment does not count as an
            // edit. Every later keystroke writes the comment and saves the report.
            public void afterTextChanged(Editable s) {
                bIsAnyChangeInReportAnswers = true;
                commentsFieldValueHasChanged(pDataItem, pCommentsTextView.getText().toString(), true);
                // Reads the comment back through the row index, which equals the position in
                // pReportSourceArray.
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

            // Text, line and barcode answers share one text field. A Barcode row uses the field
            // from the layout; the other types get a new EditText set up below.
            RelativeLayout textview_label = new RelativeLayout(myContext);
            ImageButton remove_text_button = new ImageButton(myContext);
            EditText textBlock = text_barcode;
            if(!pDataItem.pType.equalsIgnoreCase("Barcode")){
                textBlock = new EditText(myContext);
            }
            final EditText pTextBlock = textBlock;
            LinearLayout.LayoutParams textview_label_layoutparams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams pTextBlock_layoutparams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // TextBlock is a scrolling multi-line field at least four lines tall, while TextLine
            // is a single line with 16 sp text.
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
            
            // The barcode clear button shows only while the field has text. A scan writes into the
            // field through onActivityResult, and the field's watcher then stores it.
            if(pDataItem.pType.equalsIgnoreCase("Barcode")){
                if (pTextBlock.getText().toString().length() > 0) {
                    btn_remove_barcode.setVisibility(View.VISIBLE);
                } else {
                    btn_remove_barcode.setVisibility(View.GONE);
                }
                btn_add_barcode.setOnClickListener(v -> {
                    pSelectedTextBlock = pTextBlock;
                    // Scan results come back to this fragment's onActivityResult, which needs
                    // pSelectedTextBlock set first.
                    IntentIntegrator.forSupportFragment(AddReportFragment.this).initiateScan();
                });
    
                // Clearing fires the field's watcher, which removes the first stored answer and
                // saves.
                btn_remove_barcode.setOnClickListener(v -> {
                    pTextBlock.setText("");
                    btn_remove_barcode.setVisibility(View.GONE);
                });
            }

            // Attached before the prefill below, so filling in the stored answer runs
            // afterTextChanged once and writes the same value back. Each later edit replaces the
            // first stored answer and saves.
            pTextBlock.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                public void afterTextChanged(Editable s) {
                    bIsAnyChangeInReportAnswers = true;
                    textLineFieldAnswerValueHasChanged(pDataItem, pTextBlock.getText().toString(), true);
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
                // Only the first stored answer is shown, with the cursor at its end. The clear
                // buttons appear when an answer exists.
                try {
                    JSONArray answers_str_array = pAnswersDictionary.getJSONArray("answers");

                    if (answers_str_array != null && answers_str_array.length() > 0) {
                        String answer_str = answers_str_array.getString(0);
                        pTextBlock.setText(answer_str);
                        pTextBlock.setSelection(answer_str.length());
                        remove_text_button.setVisibility(View.VISIBLE);
                        btn_remove_barcode.setVisibility(View.VISIBLE);
                    } else {
                        remove_text_button.setVisibility(View.GONE);
                        btn_remove_barcode.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    Logger.exceptionLog("AddNewReportCell: ", e);
                }
            }
            
            // Non-barcode fields get a 25 dp clear button on the right, centred for a line and at
            // the top for a block.
            if(!pDataItem.pType.equalsIgnoreCase("Barcode")){
                RelativeLayout.LayoutParams remove_textview_label_button_layoutparams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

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

                // A generated id lets the text field's LEFT_OF rule refer to the button.
                remove_text_button.setId(View.generateViewId());
                pTextBlock_layoutparams.addRule(RelativeLayout.LEFT_OF, remove_text_button.getId());

                // The text field ends where the clear button starts, so it doesn't cover it.
                textview_label.addView(remove_text_button);
                textview_label.addView(pTextBlock);

                cpLayout.addView(textview_label);

                // Clearing fires the watcher too. The direct call writes the empty value and
                // saves.
                remove_text_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pTextBlock.setText("");
                        bIsAnyChangeInReportAnswers = true;
                        textLineFieldAnswerValueHasChanged(pDataItem, pTextBlock.getText().toString(), true);
                    }
                });
            }
        }

        // TimeStamp
        if (pDataItem.pType.equalsIgnoreCase("TimeStamp")) {
            // Type-specific inputs go into the row's custom layout. SingleSelect needs the subtype
            // buttons or droplist; any other subtype gets no input.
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
            // The shared fields point at this row before loadSignatureImage paints its area. The
            // remove button shows only when an image was loaded.
            signature_row.setVisibility(View.VISIBLE);
            pSelectedQuestion = pDataItem;
            tempImageLayout = signature_area;
    
            if (loadSignatureImage()) {
                btn_remove_signature.setVisibility(View.VISIBLE);
            } else {
                btn_remove_signature.setVisibility(View.GONE);
            }
            tempImageLayout.setVisibility(View.VISIBLE);
    
            // The shared fields are set again on press, because later rows overwrite them while
            // the list is drawn.
            btn_add_signature.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pSelectedQuestion = pDataItem;
                    tempImageLayout = signature_area;
                    proceedToSignatureView(pDataItem, pReportName, nReportQuestionIndex);
                }
            });
    
            btn_remove_signature.setOnClickListener(v -> {
                // Clears the stored signature. The button is hidden only when that succeeds, which
                // it does not while the report is queued.
                if(signatureDeletedInTableViewCell(nReportQuestionIndex)){
                    btn_remove_signature.setVisibility(View.GONE);
                }
            });
        }


        addViewIntoReportDetailLayout(row);
        reportDataLayoutVisibility(View.VISIBLE);
        
        // Rows directly under Root start visible, as does any row labelled Dashboard. Rows inside
        // a section stay hidden until the section is expanded.
        viewstoexpand.add(row);
        if ((!pDataItem.pLabel.equalsIgnoreCase("Dashboard") && !pDataItem.pParentObject.pType.equalsIgnoreCase("Root"))) {
            row.setVisibility(View.GONE);
        }
    }

	/**
	 * Builds a question row like AddNewReportCell, with these differences: every row starts
	 * hidden, the camera refuses a fifth photo, a TextBlock is centred vertically, the clear icon
	 * differs, and keyboard hiding uses the fragment's own hideKeyboard.
	 */
	void AddNewReportCellV1(final QuestionsData pDataItem, final int nReportQuestionIndex) {
		View promptsView = linf.inflate(R.layout.report_row_v2, null);
		JSONObject pAnswersDictionary = pDataItem.pAnswersDictionary;
		final TextView txtQuestionIndex = promptsView.findViewById(R.id.txt_question_index);
		final TextView txtQuestion = promptsView.findViewById(R.id.question_text);
		final ImageView tagImageView = promptsView.findViewById(R.id.tag_imageView);
		final ImageView redDotImageView = promptsView.findViewById(R.id.red_dot_imageView);
		final Button overviewDocBtn = promptsView.findViewById(R.id.overview_doc_button);
		final Button expand_overview_btn = promptsView.findViewById(R.id.expand_overview_button);
		final Button speech_button = promptsView.findViewById(R.id.speech_button);
		final Button camera_button = promptsView.findViewById(R.id.camera_button);
		final ImageButton remove_comment = promptsView.findViewById(R.id.btn_remove_comment);
		final TextView OverView_Label = promptsView.findViewById(R.id.overview_text);
		final TextView textPrevCommentsHeading = promptsView.findViewById(R.id.text_prev_comments_heading);
		final LinearLayout customLayout = promptsView.findViewById(R.id.custome_layout);
		final LinearLayout comments_layout = promptsView.findViewById(R.id.comments_layout);
		final LinearLayout images_layout = promptsView.findViewById(R.id.images_layout);
		final EditText pCommentsTextView = promptsView.findViewById(R.id.text_new_comments_text);
		final LinearLayout barcodeRow = promptsView.findViewById(R.id.barcode_row);
		final ImageButton btn_remove_barcode = promptsView.findViewById(R.id.btn_remove_barcode);
		final Button btn_add_barcode = promptsView.findViewById(R.id.btn_add_barcode);
		// Barcode answers go into the layout's own barcode field; the other text types get a new
		// EditText below.
		final EditText pTextBlock = promptsView.findViewById(R.id.text_barcode);


		//signature
		final LinearLayout signature_row = promptsView.findViewById(R.id.signature_row);
		final LinearLayout signature_area = promptsView.findViewById(R.id.signature_area);
		final ImageButton btn_remove_signature = promptsView.findViewById(R.id.btn_remove_signature);
		final Button btn_add_signature = promptsView.findViewById(R.id.btn_add_signature);


		pCommentsTextView.setClickable(true);
		promptsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideKeyboard();
			}
		});
		pCommentsTextView.setFocusableInTouchMode(true);
		pTextBlock.setClickable(true);
		pTextBlock.setFocusableInTouchMode(true);
		pTextBlock.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if (!b) {
					hideKeyboard();
				}
			}
		});
		pCommentsTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if (!b) {
					hideKeyboard();

				}
			}
		});
		if (pDataItem.pType.equalsIgnoreCase("Barcode")) {
			camera_button.setBackgroundResource(R.drawable.barcode_reader);
			speech_button.setBackgroundResource(R.drawable.erase_icon);
			camera_button.setVisibility(View.GONE);
			speech_button.setVisibility(View.GONE);
			barcodeRow.setVisibility(View.VISIBLE);
		} else {
			barcodeRow.setVisibility(View.GONE);
		}
		// Set values for cell's elements
		// Sequence Number
		String csSequenceNumber = GetCompleteSequenceNumber(pDataItem);
		txtQuestionIndex.setText(csSequenceNumber);
		// Question
		txtQuestion.setText(pDataItem.pLabel);

		// Icon Image
		if (pDataItem.iconImagePath.length() > 0) {
			String csIconImagePath = GetFilePath(pDataItem.iconImagePath);
			if (csIconImagePath != null) {
				LoadIconImage(csIconImagePath, tagImageView);
			}

			if (!pDataItem.bIsValidationFailed){
				LinearLayout.LayoutParams textIndexLayoutParams = (LinearLayout.LayoutParams) txtQuestion.getLayoutParams();
				textIndexLayoutParams.setMargins(5, 0, 0, 0);
			}

		}

		// Red Dot Image
		redDotImageView.setVisibility(pDataItem.bIsValidationFailed ? View.VISIBLE : View.GONE);

		// Overview Doc
		if (pDataItem.pOverviewDoc.length() <= 0) {
			overviewDocBtn.setVisibility(View.GONE);
		}

		// Expand/Collapse
		boolean bIsOverviewVisible = pDataItem.bIsOverviewVisible;
		if (bIsOverviewVisible) {
			expand_overview_btn.setBackgroundResource(R.drawable.dots_vertical);
		} else {
			expand_overview_btn.setBackgroundResource(R.drawable.dots_horizontal);
		}

		if (pDataItem.pOverview.length() <= 0)
			expand_overview_btn.setVisibility(View.GONE);
		else {
			expand_overview_btn.setVisibility(View.VISIBLE);
		}

		// Overview Label Text
		if (bIsOverviewVisible) {
			OverView_Label.setText(pDataItem.pOverview);
		} else {
			OverView_Label.setText(pDataItem.pOverview);
			OverView_Label.setVisibility(View.GONE);
		}

		// Comments Text
		if (!pDataItem.bIsCommentsVisible) {
			comments_layout.setVisibility(View.GONE);
			textPrevCommentsHeading.setVisibility(View.GONE);
		} else {

			String csComment = "";
			if (pAnswersDictionary.length() > 0 && ((pAnswersDictionary.has("comment")))) {
				try {
					csComment = pAnswersDictionary.getString("comment");
					pCommentsTextView.setText(csComment);
				} catch (JSONException jsonError) {
					jsonError.printStackTrace();
				}
			}

		}

		// Show/Hide Micophone button.
		if (pDataItem.allowComments) {
			speech_button.setVisibility(View.VISIBLE);
		} else {
			speech_button.setVisibility(View.GONE);
		}

		// Show/Hide Camera Buttons
		if (pDataItem.allowPhotos == true) {
			// The shared row fields are set before the thumbnails load, because loadSavedImages
			// reads one and fills the other.
			camera_button.setVisibility(View.VISIBLE);
			images_layout.setVisibility(View.VISIBLE);

			tempImageLayout= images_layout;
			pSelectedQuestion = pDataItem;
			loadSavedImages(images_layout);
		} else {
			camera_button.setVisibility(View.GONE);
			images_layout.setVisibility(View.GONE);
		}
                /*
                    To Generate Document Overview
                 */

		overviewDocBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				csOverViewDoc = pDataItem.pOverviewDoc;
				// On API 29 and up the document is shared from the app's own folder, with no
				// storage permission, which those versions no longer grant.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					CommonMethods.openAttachedFile(myContext, csOverViewDoc);
					return;
				}
				Dexter.withContext(context)
						.withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {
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


                /*
                    On Expand Overview Button Click Listener
                 */
		expand_overview_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (pDataItem.bIsOverviewVisible) {
					pDataItem.bIsOverviewVisible = false;
					OverView_Label.setVisibility(View.GONE);
					expand_overview_btn.setBackgroundResource(R.drawable.dots_horizontal);
				} else {
					pDataItem.bIsOverviewVisible = true;
					OverView_Label.setVisibility(View.VISIBLE);
					expand_overview_btn.setBackgroundResource(R.drawable.dots_vertical);
				}
			}

		});


                /*
                    On Camera Button Click Listener

                 */
		if (!pDataItem.pType.equalsIgnoreCase("Barcode")) {
			camera_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						tempImageLayout= images_layout;
						pSelectedQuestion = pDataItem;
						JSONObject jsonObject = pSelectedQuestion.pAnswersDictionary;
						JSONArray jsonArray = jsonObject.getJSONArray("images");
						// Four photos is the limit here, so a fifth press shows a message instead
						// of the source dialog. A question without an "images" array throws, and
						// nothing is shown.
						if (jsonArray.length() >= 4) {

							CommonMethods.showCutomMessage(getString(R.string.msg_cannot_add_more_photos), myContext);

						} else {
							showPhotoSourceDialog();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			});
		}


        /*
            On Comments HideShow button click listener

         */

		if (!pDataItem.pType.equalsIgnoreCase("Barcode")) {
			speech_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pDataItem.bIsCommentsVisible) {

						collapse(comments_layout);
						textPrevCommentsHeading.setVisibility(View.GONE);
						pDataItem.bIsCommentsVisible = false;
						textPrevCommentsHeading.clearFocus();
					} else {
						pDataItem.bIsCommentsVisible = true;
						expand(comments_layout);
						textPrevCommentsHeading.setVisibility(View.VISIBLE);
						pCommentsTextView.setFocusable(true);
						pCommentsTextView.setFocusableInTouchMode(true);
						pCommentsTextView.setCursorVisible(true);
						pCommentsTextView.requestFocus();
						hideKeyboard();
						JSONObject jsonObject = pDataItem.pAnswersDictionary;
						if (jsonObject.length() > 0) {
							if ((jsonObject.has("comment"))) {
								try {
									String cscomment = jsonObject.getString("comment");
									pCommentsTextView.setText(cscomment);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
						pCommentsTextView.setSelection(pCommentsTextView.getText().length());
					}
				}
			});
		}

                /*
                Making Inline Class inner to access outer class members


                 */
		class MyCustomTextWatcher implements TextWatcher {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			/**
			 * Every change writes the comment and saves. The row index then reads the comment back
			 * from pReportSourceArray for the log.
			 */
			@Override
			public void afterTextChanged(Editable s) {
				bIsAnyChangeInReportAnswers = true;
				commentsFieldValueHasChanged(pDataItem, pCommentsTextView.getText().toString(), true);

				QuestionsData pTempReportObject = pReportSourceArray.get(nReportQuestionIndex);
				JSONObject localReportAnswers = pTempReportObject.pAnswersDictionary;

				try {
					Log.d("index :--->", localReportAnswers.getString("comment"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

                /*
                    On comments clear textbox button click listener.
                 */
		remove_comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pCommentsTextView.setText("");
				bIsAnyChangeInReportAnswers = true;
				commentsFieldValueHasChanged(pDataItem, pCommentsTextView.getText().toString(), true);

			}
		});
		// Attached after the prefill, so showing the saved comment is not treated as an edit.
		pCommentsTextView.addTextChangedListener(new MyCustomTextWatcher());

                /*
                    For Creating TextBlock and TextLine UI Inline

                 */
		if (pDataItem.pType.equalsIgnoreCase("TextBlock") || pDataItem.pType.equalsIgnoreCase("TextLine") || pDataItem.pType.equalsIgnoreCase("Barcode")) {
			final LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout text_area_temp = new RelativeLayout(myContext);
			final ImageButton remove_text_button = new ImageButton(myContext);
			// Barcode reuses the layout field; TextBlock and TextLine get a fresh EditText.
			final EditText text_area = pDataItem.pType.equalsIgnoreCase("Barcode") ? pTextBlock : new EditText(myContext);
			RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			if (pDataItem.pType.equalsIgnoreCase("TextBlock")) {
				text_area_temp.setBackgroundResource(R.drawable.textview_border);
				text_area_temp.setLayoutParams(layout);
				parms.setMargins((int) CommonMethods.pxFromDp(myContext, 2), 0, 0, 0);
				text_area.setPadding(0, 0, 0, 0);
				text_area.setLayoutParams(parms);
				text_area.setBackgroundColor(TRANSPARENT);
				text_area.setScroller(new Scroller(myContext));
				text_area.setMinLines(4);
				text_area.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				text_area.setTextSize(18);
				text_area.setVerticalScrollBarEnabled(true);
				text_area.setGravity(Gravity.CENTER_VERTICAL);
				text_area.setClickable(true);
				text_area.setFocusableInTouchMode(true);
				text_area.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean b) {
						if (!b) {
							hideKeyboard();

						}
					}
				});
				text_area.setMovementMethod(new ScrollingMovementMethod());
			} else if (pDataItem.pType.equalsIgnoreCase("TextLine")) {
				text_area_temp.setBackgroundResource(R.drawable.textview_border);
				text_area_temp.setLayoutParams(layout);
				parms.setMargins((int) CommonMethods.pxFromDp(myContext, 2), 0, 0, 0);
				text_area.setLayoutParams(parms);
				text_area.setPadding(0, 0, 0, 0);
				text_area.setBackgroundColor(TRANSPARENT);
				text_area.setTextSize(16);
				text_area.setGravity(Gravity.CENTER_VERTICAL);
				text_area.setClickable(true);
				text_area.setFocusableInTouchMode(true);
				text_area.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean b) {
						if (!b) {
							hideKeyboard();

						}
					}
				});
				if (pDataItem.pType.equalsIgnoreCase("Barcode")) {
					text_area.setEnabled(false);
					camera_button.setVisibility(View.VISIBLE);
					speech_button.setVisibility(View.VISIBLE);
				}
			}

			if (pDataItem.pType.equalsIgnoreCase("Barcode")) {
				if (text_area.getText().toString().length() > 0) {
					btn_remove_barcode.setVisibility(View.VISIBLE);
				} else {
					btn_remove_barcode.setVisibility(View.GONE);
				}

				btn_add_barcode.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						pSelectedTextBlock = text_area;
						IntentIntegrator.forSupportFragment(AddReportFragment.this).initiateScan();

					}
				});

				btn_remove_barcode.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						text_area.setText("");
						btn_remove_barcode.setVisibility(View.GONE);
					}
				});
			}

			class MyCustomTextWatcher2 implements TextWatcher {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {


				}

				@Override
				public void afterTextChanged(Editable s) {
					bIsAnyChangeInReportAnswers = true;
					textLineFieldAnswerValueHasChanged(pDataItem, text_area.getText().toString(), true);
					if (text_area.getText().toString().length() <= 0) {
						remove_text_button.setVisibility(View.GONE);
					} else {
						remove_text_button.setVisibility(View.VISIBLE);
					}


				}
			}

			// Attached before the stored answer is filled in, so that fill writes the same value
			// back once.
			text_area.addTextChangedListener(new MyCustomTextWatcher2());

			if (pAnswersDictionary != null) {
				try {

					JSONArray jsonArray = pAnswersDictionary.getJSONArray("answers");
					if (jsonArray != null && jsonArray.length() > 0) {
						String csAnswer = jsonArray.getString(0);
						text_area.setText(csAnswer);
						text_area.setSelection(csAnswer.length());
						remove_text_button.setVisibility(View.VISIBLE);
						btn_remove_barcode.setVisibility(View.VISIBLE);
					} else {
						remove_text_button.setVisibility(View.GONE);
						btn_remove_barcode.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (!pDataItem.pType.equalsIgnoreCase("Barcode")) {
				RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				relativeParams.height = (int) CommonMethods.pxFromDp(myContext, 25);
				relativeParams.width = (int) CommonMethods.pxFromDp(myContext, 25);

				relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				if (pDataItem.pType.equalsIgnoreCase("TextLine")) {
					relativeParams.addRule(RelativeLayout.CENTER_VERTICAL);
				} else {
					relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}

				// This variant uses icon_clear for the clear button.
				remove_text_button.setBackgroundResource(R.drawable.icon_clear);
				remove_text_button.setBackgroundColor(TRANSPARENT);
				remove_text_button.setLayoutParams(relativeParams);

				remove_text_button.setId(View.generateViewId());
				parms.addRule(RelativeLayout.LEFT_OF, remove_text_button.getId());
				text_area_temp.addView(remove_text_button);
				text_area_temp.addView(text_area);
				customLayout.addView(text_area_temp);


				remove_text_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						text_area.setText("");
						bIsAnyChangeInReportAnswers = true;
						textLineFieldAnswerValueHasChanged(pDataItem, text_area.getText().toString(), true);
					}
				});
			}

		}


                /*
                    Adding Questions, depending on the pDataItem
                    Each pDataItem have there on views which can be added into layout
                 */

		if (pDataItem.pType.equalsIgnoreCase("TimeStamp")) {
			CreateTimeLayout(customLayout, pDataItem);
		} else if (pDataItem.pType.equalsIgnoreCase("Currency") || pDataItem.pType.equalsIgnoreCase("Numeric")) {
			CreateCurrencyLayout(customLayout, pDataItem);
		} else if (pDataItem.pType.equalsIgnoreCase("GPS")) {
			CreateGPSLayout(customLayout, pDataItem);
		} else if (pDataItem.pType.equalsIgnoreCase("MultiSelect")) {
			CreateMultiSelectLayout(customLayout, pDataItem);

		} else if (pDataItem.pType.equalsIgnoreCase("SingleSelect") && pDataItem.pDataSubType.equalsIgnoreCase("buttons")) {

			CreateSingleSelectRadioLayout(customLayout, pDataItem);

		} else if (pDataItem.pType.equalsIgnoreCase("SingleSelect") && pDataItem.pDataSubType.equalsIgnoreCase("droplist")) {
			CreateSingleSelectDropdownLayout(customLayout, pDataItem);
		} else if (pDataItem.pType.equalsIgnoreCase("Signature")) {
			signature_row.setVisibility(View.VISIBLE);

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
				public void onClick(View view) {
					pSelectedQuestion = pDataItem;
					tempImageLayout = signature_area;
					proceedToSignatureView(pDataItem, pReportName, nReportQuestionIndex);
				}
			});


			btn_remove_signature.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (signatureDeletedInTableViewCell(nReportQuestionIndex)) {
						btn_remove_signature.setVisibility(View.GONE);
					}
				}
			});

		}


		addViewIntoReportDetailLayout(promptsView);
		reportDataLayoutVisibility(View.VISIBLE);

		viewstoexpand.add(promptsView);
		// Unlike AddNewReportCell, rows from this builder start hidden whatever their parent.
		promptsView.setVisibility(View.GONE);


	}


    /**
     * Draws one action: its type, summary and detail, a validation dot, clear buttons, a type
     * picker, and a long press that offers deletion. Every edit stores the value on pDataItem and
     * saves, and saving rebuilds the report's "actions" array from pActionsSourceArray.
     */
    void AddNewActionCell(ReportActionsData pDataItem, int nIndex) {

        View cell_view = linf.inflate(R.layout.report_action_layout_v2,
                action_list_layout, false);

        TextView btnNewAction = cell_view.findViewById(R.id.type_text);
        TextView TextNewAction = cell_view.findViewById(R.id.text_new_action);
        TextView TextNewActionDetail = cell_view.findViewById(R.id.text_new_action_detail);
        ImageView btnNewActionDetailAdd = cell_view.findViewById(R.id.image_capture_button);
        ImageButton btn_remove_new_action = cell_view.findViewById(R.id.btn_remove_new_action);
        ImageButton btn_remove_new_action_detal = cell_view.findViewById(R.id.btn_remove_new_action_detal);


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

        if (TextNewAction.getText().toString().length() > 0)
            btn_remove_new_action.setVisibility(View.VISIBLE);
        else
            btn_remove_new_action.setVisibility(View.GONE);

        if (TextNewActionDetail.getText().toString().length() > 0)
            btn_remove_new_action_detal.setVisibility(View.VISIBLE);
        else
            btn_remove_new_action_detal.setVisibility(View.GONE);

        // The type picker lists these four labels, and the chosen label becomes the action's type.
        ArrayList optionsArray = new ArrayList<>();
        optionsArray.add("Corrective Action");
        optionsArray.add("Preventative Action");
        optionsArray.add("Remedial Action");
        optionsArray.add("Other");

        ArrayAdapter<String> adapter_options = new ArrayAdapter<String>(
                context, android.R.layout.simple_spinner_dropdown_item, optionsArray);

        // Clearing the summary stores the empty value and saves. An empty summary is what makes
        // the action fail validation when the report is queued.
        btn_remove_new_action.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextNewAction.setText("");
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
                bIsAnyChangeInReportAnswers = true;
                saveReportsDictionaryIfAnyChange(false);
                btn_remove_new_action_detal.setVisibility(View.GONE);

            }
        });

        // setOnClickListener keeps only the last listener, so the identical one set further down
        // is the one that runs.
        View.OnClickListener captureClickListener = new View.OnClickListener() {

            public void onClick(View v) {

                AlertDialog.Builder alert = new AlertDialog.Builder(myContext);
                alert.setTitle("");
                alert.setAdapter(adapter_options,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // item is the tapped position in the list, which indexes
                                // optionsArray directly.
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
        };
        btnNewActionDetailAdd.setOnClickListener(captureClickListener);


        // Each keystroke in the summary clears the item's red-dot state, stores the text and saves
        // the report.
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

        // The detail text works the same way: it is stored and saved on every change.
        TextNewActionDetail.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                pDataItem.bIsValidationFailed = false;
                pDataItem.pActionDetail = TextNewActionDetail.getText().toString();
                bIsAnyChangeInReportAnswers = true;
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

        // A long press asks before removing the action at nIndex in pActionsSourceArray. Returning
        // false leaves the long press unconsumed.
        cell_view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                deleteActionMessage(false, nIndex);
                return false;
            }
        });


        action_list_layout.addView(cell_view);

        action_list_layout.setVisibility(View.VISIBLE);

    }


    /**
     * Opens the signature screen with the name of the first stored signature image (or an empty
     * name), the report name without extension and the row index. While the report is queued, the
     * dialog is shown instead.
     */
    void proceedToSignatureView(QuestionsData pQuestionsDataCurrent, String imageName, int nQuestionIndex) {
        if (bIsReportQueuedBefore) {
            updateQueuedReportMessage();
        } else {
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

            final Intent intent = new Intent(myContext, SignatureActivity.class);
            intent.putExtra("imageName", imageName);
            intent.putExtra("reportName", CommonMethods.stripExtension(SelectedReportHeaderData.pReportName));
            intent.putExtra("nQuestionIndex", nQuestionIndex);
            ((BaseActivity) getLifecycleActivity()).startActivityForResult(intent, 14, (requestCode, resultCode, data) -> {
                // Any other result, such as a cancelled signature screen, changes nothing.
                if (resultCode == Activity.RESULT_OK) {
                    String imageName1 = data.getStringExtra("imageName");
                    int nQuestionIndex1 = data.getIntExtra("nQuestionIndex", -1);
                    // The deleted flag defaults to true, so a result without it clears the
                    // signature. Otherwise the returned name is recorded and the signature area is
                    // repainted.
                    boolean isImageDeleted = data.getBooleanExtra("isImageDeleted", true);
                    if (isImageDeleted) {
                        signatureDeletedInTableViewCell(nQuestionIndex1);
                    } else {
                        signatureUpdatedInTableViewCell(imageName1, nQuestionIndex1);
                    }
                    if (!isImageDeleted) {
                        // loadSignatureImage paints whichever area tempImageLayout points at, and
                        // the signature row sets it before opening this screen.
                        loadSignatureImage();
                    }
                }
            });
        }
    }


    /**
     * Records a new signature image name for the question at nQuestionIndex. The name is added
     * only when the question has no image yet; an existing entry is kept. The report is then
     * saved.
     */
    void signatureUpdatedInTableViewCell(String imageName, int nQuestionIndex) {
        if (bIsReportQueuedBefore) {
            updateQueuedReportMessage();
        } else {
            try {
                bIsAnyChangeInReportAnswers = true;

                // The index is the row's position in pReportSourceArray. An index past its end
                // skips the update but still saves.
                if (pReportSourceArray.size() > nQuestionIndex) {
                    QuestionsData pQuestionsDataCurrent = pReportSourceArray.get(nQuestionIndex);
                    if (pQuestionsDataCurrent != null) {
                        pQuestionsDataCurrent.bIsValidationFailed = false;
                        JSONObject pAnswersDictionary = pQuestionsDataCurrent.pAnswersDictionary;
                        if (pAnswersDictionary != null) {
                            JSONArray imagesArray = pAnswersDictionary.getJSONArray("images");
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
     * Clears the signature area's background and the question's image list, then saves. It returns
     * false while queued or when the images key cannot be written, and true otherwise, even for an
     * index past the list.
     */
    boolean signatureDeletedInTableViewCell(int nQuestionIndex) {
        if (bIsReportQueuedBefore) {
            updateQueuedReportMessage();
            return false;
        } else {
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
     * Draws a droplist answer: a bordered text showing the selected option and a menu icon that
     * opens the option list. Choosing an option stores its id through
     * singleSelectedOptionsHasChanged.
     */
    void CreateSingleSelectDropdownLayout(LinearLayout dynamicLayoutParent, QuestionsData pQuestionsDataCurrent) {
        try {
            final ImageView pCalenderImage;
            final TextView pTextBlock;
            String selectedValue = "";
            int i;
            final JSONObject pAnswersDictionary = pQuestionsDataCurrent.pAnswersDictionary;
            final JSONArray pOptionsArray = pQuestionsDataCurrent.pQuestionsOptionsArray;
            final JSONArray pAnswersArray = pAnswersDictionary.getJSONArray("answers");
            // The stored answer is an option id, so the label shown is that of the option whose
            // "id" matches it ignoring case.
            if (pAnswersArray != null && pAnswersArray.length() > 0) {
                selectedValue = pAnswersArray.getString(0);
            }

            pTextBlock = new TextView(myContext);
            pCalenderImage = new ImageView(myContext);
            dynamicLayoutParent.setOrientation(LinearLayout.HORIZONTAL);

            // The icon and text share the row by weight, 0.2 to 8.2, with the icon fixed at 65 by
            // 50 px.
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
            // optionsArray holds the "app" labels in option order, so a tapped position indexes
            // pOptionsArray for the same option.
            for (i = 0; i < pOptionsArray.length(); i++) {
                JSONObject pOptionDescriptionDictionary = pOptionsArray.getJSONObject(i);
                String pOBtionValue = pOptionDescriptionDictionary.getString("app");
                String pOBtionId = pOptionDescriptionDictionary.getString("id");
                optionsArray.add(pOBtionValue);
                if (selectedValue.length() > 0) {
                    if (selectedValue.equalsIgnoreCase(pOBtionId)) {
                        pTextBlock.setText(pOBtionValue);
                    }
                }


            }

            final ArrayAdapter<String> adapter_options = new ArrayAdapter<String>(
                    context, android.R.layout.simple_spinner_dropdown_item, optionsArray);

            // Tapping the text opens the same list as the icon.
            pTextBlock.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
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
            dynamicLayoutParent.addView(pTextBlock);
            dynamicLayoutParent.addView(pCalenderImage);

        } catch (Exception e) {
            Logger.exceptionLog("CreateSingleSelectDropdownLayout: ", e);

        }
    }

    /**
     * Draws a SingleSelect with subtype buttons, either as a segmented Yes/No/N/A bar or as plain
     * radio buttons. Option ids must be integers, since each becomes a view id; a non-numeric id
     * throws and the whole input is left out.
     */
    void CreateSingleSelectRadioLayout(LinearLayout dynamicLayoutParent, QuestionsData pQuestionsDataCurrent) {
        try {
            String selectedValue = "";
            int i;
            final JSONArray pOptionsArray = pQuestionsDataCurrent.pQuestionsOptionsArray;
            final JSONObject pAnswersDictionary = pQuestionsDataCurrent.pAnswersDictionary;
            final JSONArray pAnswersArray = pAnswersDictionary.getJSONArray("answers");
            if (pAnswersArray != null && pAnswersArray.length() > 0) {
                selectedValue = pAnswersArray.getString(0);
            }
            RadioButton multipleChoiceRadioButton[];
            View cell_view = null;
            cell_view = linf.inflate(R.layout.row_multiplechoice_v2, dynamicLayoutParent, false);
            final RadioGroup radioGroup = new RadioGroup(myContext);
            multipleChoiceRadioButton = new RadioButton[pOptionsArray.length()];

            LinearLayout yesNoLayoutParent =  new LinearLayout(context);
            LinearLayout.LayoutParams yesno = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            yesNoLayoutParent.setLayoutParams(yesno);
            yesNoLayoutParent.setOrientation(LinearLayout.HORIZONTAL);
            yesNoLayoutParent.setWeightSum(pOptionsArray.length());
            yesNoLayoutParent.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.single_select_button_parent, context.getTheme()));

            boolean isSingleSelect = false;
            int nYesNOCount = 0;

            // Counts the options labelled Yes, No or N/A, ignoring case.
            for (i = 0; i < pOptionsArray.length(); i++) {
                JSONObject pOptionDescriptionDictionary = pOptionsArray.getJSONObject(i);
                String pOBtionValue = pOptionDescriptionDictionary.getString("app");

                if (pOBtionValue.equalsIgnoreCase("Yes") || pOBtionValue.equalsIgnoreCase("No") || pOBtionValue.equalsIgnoreCase("N/A"))
                    nYesNOCount++;

            }

            // Use the button bar only when every option is Yes / No / N/A
            if (nYesNOCount > 1 && nYesNOCount == pOptionsArray.length())
                isSingleSelect = true;

            // The bar is used when every option is Yes, No or N/A and there are at least two.
            // [Yes, No] gets the bar, while [Yes, No, Maybe] and a lone [Yes] get radio buttons.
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

                // Each bar cell gets the option id, which the click handler compares to clear the
                // other cells.
                singleSelect.setId(Integer.parseInt(csQuestionID));

                if (isSingleSelect) {
                    TextView multipleChoiceRadioButton1=(TextView) linf.inflate(R.layout.single_select_button, dynamicLayoutParent, false);
                    multipleChoiceRadioButton1.setText(pOptionValue);
                    multipleChoiceRadioButton1.setId(Integer.parseInt(csQuestionID));

                    ImageView singleSelectIcon =  (ImageView)linf.inflate(R.layout.single_select_icon, dynamicLayoutParent, false);

                    // The icon switch is case-sensitive, so a label such as "yes" gets the bar but
                    // no icon.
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

                    if (selectedValue.length() > 0) {
                        if (selectedValue.equalsIgnoreCase(csQuestionID)) {
                            singleSelect.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.single_select_button_selected, context.getTheme()));
                        }
                    }

                    // Tapping a cell highlights it, clears the background of every other cell
                    // (separators are RelativeLayouts and are skipped), and stores the option's
                    // id.
                    singleSelect.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            singleSelect.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.single_select_button_selected, context.getTheme()));
                            for (int i = 0; i < yesNoLayoutParent.getChildCount(); i++) {
                                  if (!(yesNoLayoutParent.getChildAt(i) instanceof RelativeLayout)){
                                      LinearLayout view1 = (LinearLayout) yesNoLayoutParent.getChildAt(i);
                                      if (view1.getId() != view.getId()){
                                          view1.setBackground(null);
                                      }
                                  }

                            }

                            try {
                                singleSelectedOptionsHasChanged(pQuestionsDataCurrent, pOptionDescriptionDictionary);
                            } catch (Exception e) {
                                Logger.exceptionLog("onCheckedChanged: ", e);
                            }
                        }
                    });

                    singleSelect.addView(multipleChoiceRadioButton1);
                    singleSelect.addView(singleSelectIcon);
                    yesNoLayoutParent.addView(singleSelect);
                    // A separator goes between cells, with none after the last.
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

                    // The listener is set again for each button, so the last one set handles them
                    // all. It finds the checked button's position and stores the option at the
                    // same position.
                    radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(RadioGroup p, int checkedId) {
                            for (int j = 0; j < p.getChildCount(); j++) {
                                RadioButton view = (RadioButton) p.getChildAt(j);
                                if (view.getId() == checkedId) {
                                    try {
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


            // Both the bar and the radio group are added; the one not used has no children.
            LinearLayout dynamicLayoutParenting = cell_view.findViewById(R.id.lay_mul);
            dynamicLayoutParenting.addView(yesNoLayoutParent);
            dynamicLayoutParenting.addView(radioGroup);

            dynamicLayoutParent.addView(cell_view);

        } catch (Exception e) {
            Logger.exceptionLog("CreateSingleSelectRadioLayout: ", e);

        }
    }

    /**
     * Stores the chosen option's "id" as the only answer, replacing what was there, and saves.
     * While the report is queued, only the dialog appears.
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
                        JSONArray pSelectedAnswersArray = new JSONArray();
                        pSelectedAnswersArray.put(pSelectedDescriptionDictionary.getString("id"));
                        pAnswersDictionary.put("answers", pSelectedAnswersArray);
                    }
                }
            } catch (Exception e) {
                Logger.exceptionLog("singleSelectedOptionsHasChanged: ", e);
            }
            saveReportsDictionaryIfAnyChange(false);
        }
    }


    // region Multi selected layout CreateMultiSelectLayout
    void CreateMultiSelectLayout(LinearLayout itemContainer, final QuestionsData pDataItem) {

        // Draws one checkbox per option, ticked when its id is among the stored answers. Each tick
        // change goes to multiSelectedOptionsHasChanged with the array captured here, which serves
        // as the working list of selected ids.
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

                if (isItemChecked(multiSelectAnswersArray, csQuestionID))
                    mCheckBox[op].setChecked(true);
                LinearLayout weighableLayout = new LinearLayout(myContext);
                weighableLayout.setOrientation(LinearLayout.HORIZONTAL);
                mChoiceName[op] = new TextView(myContext);
                mChoiceName[op].setText(OPtionName);
                mCheckBox[op].setText(OPtionName);
                mCheckBox[op].setTextColor(Color.BLACK);
                // Checkbox ids are 1-based positions in the option list.
                mCheckBox[op].setId(op + 1);
                mChoiceName[op].setTextColor(Color.WHITE);
                mChoiceName[op].setHeight(LayoutParams.WRAP_CONTENT);
                // A one-point white label sits beside each box; the visible text is on the
                // checkbox itself.
                mChoiceName[op].setTextSize(1);

                weighableLayout.addView(mCheckBox[op]);
                weighableLayout.addView(mChoiceName[op]);

                LinearLayout mul = multiChoice.findViewById(R.id.lay_mul);
                mul.addView(weighableLayout);

                mCheckBox[op].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton checkbox, boolean checked) {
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
    boolean isItemChecked(JSONArray answersArray, String optionID) {
        // True when any non-empty stored entry equals the option id ignoring case. A null array
        // means nothing is ticked.
        boolean result = false;
        if (answersArray != null) {
            for (int i = 0; i < answersArray.length(); i++) {
                try {
                    String str = answersArray.getString(i);
                    if (str != null && str.length() > 0) {
                        // Stored answers hold option ids, as the tick listener saves them.
                        if (str.equalsIgnoreCase(optionID)) {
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
     * Adds or removes newValue in the working array in place, then stores a filtered copy as the
     * question's answers and saves. Removal drops every entry equal to it ignoring case.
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
                // Set the JSONArray in place, so the tick listener's array loses the value too
                while (answerArray.length() > 0) answerArray.remove(0);
                for (String value : list) answerArray.put(value);
            } catch (Exception ex) {
                Logger.exceptionLog("isItemChecked: ", ex);
            }
        }

        if (bIsReportQueuedBefore) {
            updateQueuedReportMessage();
        } else {

            bIsAnyChangeInReportAnswers = true;

            if (dItem != null) {
                dItem.bIsValidationFailed = false;
                JSONObject selectedAnswerDic = dItem.pAnswersDictionary;
                if (selectedAnswerDic != null) {
                    try {

                        selectedAnswerDic.getJSONArray("answers");
                        JSONArray IDs = new JSONArray();

                        // The stored answers keep the working order but only ids that exist among
                        // the options. Working [3, 1, 9] with option ids 1, 2 and 3 is stored as
                        // [3, 1].
                        if (answerArray != null && answerArray.length() > 0) {
                            JSONArray pQuestionsOptionsArray = dItem.pQuestionsOptionsArray;
                            // Each entry is an option id, looked up among the options and stored as
                            // that option's "id". Entries that match no option are skipped.
                            for (int i = 0; i < answerArray.length(); i++) {
                                try {
                                    for (int op = 0; op < pQuestionsOptionsArray.length(); op++) {
                                        if (pQuestionsOptionsArray.getJSONObject(op).getString("id").equalsIgnoreCase(answerArray.getString(i)))
                                            IDs.put(pQuestionsOptionsArray.getJSONObject(op).getString("id"));
                                    }
                                } catch (Exception ex) {
                                    Logger.exceptionLog("multiSelectedOptionsHasChanged: ", ex);
                                }
                            }
                        }
                        // An empty working array stores an empty answers array.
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

        // Draws a number field, with the currency symbol to its left when the question has one.
        // The keyboard allows signed decimals, and each edit replaces the first stored answer and
        // saves.
        JSONObject selectedAnswerDic = pDataItem.pAnswersDictionary;

        RelativeLayout pWrappContainer = new RelativeLayout(myContext);

        final ImageButton remove_text_button = new ImageButton(myContext);
        final EditText pTextBlock = new EditText(myContext);
        TextView tvCurrency = new TextView(myContext);
        itemContainer.setOrientation(LinearLayout.HORIZONTAL);

        // The symbol label is 60 by 45 px, right-aligned and centred vertically.
        LayoutParams l = new LayoutParams(60, 45);
        final RelativeLayout.LayoutParams textBlockParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LayoutParams wrapperParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);

        pTextBlock.setClickable(true);
        pTextBlock.setFocusableInTouchMode(true);
        pTextBlock.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocused) {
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
        pWrappContainer.setLayoutParams(wrapperParams);

        textBlockParams.setMargins((int) CommonMethods.pxFromDp(myContext, 2), 0, 0, 0);
        pTextBlock.setPadding(0, 0, 0, 0);
        pTextBlock.setTextSize(16);
        pTextBlock.setLayoutParams(textBlockParams);
        pTextBlock.setBackgroundColor(Color.TRANSPARENT);
        pTextBlock.setSingleLine(true);
        pTextBlock.setTextSize(16);


        pTextBlock.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);

        pTextBlock.setGravity(Gravity.CENTER_VERTICAL);

        // The stored value is filled in before the watcher is attached, so the prefill is not
        // treated as an edit.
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

        textBlockParams.addRule(RelativeLayout.LEFT_OF, 1);
        pWrappContainer.addView(remove_text_button);
        pWrappContainer.addView(pTextBlock);

        itemContainer.addView(pWrappContainer);

        // Clearing the text fires the watcher, which removes the stored value. The direct call
        // then sets the comment to empty as well.
        remove_text_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pTextBlock.setText("");
                bIsAnyChangeInReportAnswers = true;
                commentsFieldValueHasChanged(pDataItem, pTextBlock.getText().toString(), true);
            }
        });

    }


    /**
     * Draws a GPS answer: the stored value with a spinner and a refresh icon, and a red italic
     * status line below. With no stored answer a lookup starts at once, and tapping the row starts
     * another.
     */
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
        // The first update stops further updates and re-reads the last known location into the
        // answer. If the fragment is detached by then, nothing is written.
        appLocation.setListener(new AppLocation.OnLocationUpdateListener() {
            @Override
            public void onLocationUpdate(Location updatedLocation) {
                Log.d("mLogs", "onLocationUpdate: ");
                appLocation.stopLocationUpdates();
                if (getLifecycleActivity() == null) {
                    Logger.exceptionLog("onLocationUpdate: getActivity() = null So Returned");
                    return;
                }
                updateGPSLocation(pDataItem, gpsAddressTextView, gpsTextView, progressBar, gpsImageView, appLocation);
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
                    gpsTextView.setText(answersArray.getString(0));
                    progressBar.setVisibility(View.GONE);

                    // With an answer stored, missing or disabled GPS only changes the status text
                    // and hides the refresh icon; the answer stays.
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

        gpsContainer.setOnClickListener(v -> {
            progressBar.setVisibility(View.VISIBLE);
            setGPSLocation(pDataItem, gpsAddressTextView, gpsTextView, progressBar, gpsImageView, appLocation);
        });
        gpsContainer.addView(gpsTextView);
        gpsContainer.addView(progressBar);
        gpsContainer.addView(gpsImageView);
        itemContainer.addView(gpsContainer);
        itemContainer.addView(gpsAddressTextView);
    }

    /**
     * Fills the answer from the last known location right away, then starts updates for a fresher
     * fix. Missing hardware or disabled GPS ends it with a status text. gpsonly stores "lat, lon",
     * gpsplusaddress stores the coordinates with a geocoded address, and other subtypes store
     * nothing.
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
        // Both coordinates must be non-zero: latitude 0 with longitude 5 counts as no fix and only
        // shows a toast.
        if (latitude != 0 && longitude != 0) {

            if (pDataItem.pDataSubType.equalsIgnoreCase("gpsonly")) {
                prgs.setVisibility(View.GONE);
                // Double.toString forms the text, so 12.5 and -3.25 give "12.5, -3.25".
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
        // Reset before updates start, so the next lookup begins from no fix.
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
     * Runs on the first location update. It works like setGPSLocation but skips the hardware and
     * enabled checks and does not start updates again.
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

        // Asks the geocoder for up to five results and uses the first. The text is the coordinates
        // followed by a newline, then the address line, locality and country on separate lines. If
        // geocoding fails or finds nothing, only the coordinates and the newline remain.
        Geocoder gcd = new Geocoder(myContext, Locale.getDefault());
        List<Address> addresses = null;
        String addressStr = "";
        try {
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

        String formattedAddress = latitude + ", " + longitude + ", ";
        formattedAddress = formattedAddress + "\n" + addressStr;
        Log.v(TAG, "getFormattedAddress: addresses = " + formattedAddress);
        return formattedAddress;
    }

    /**
     * Starts location updates and returns true when GPS exists, is enabled and the permission is
     * granted. Without permission it shows the request dialog and returns false; the updates then
     * start from that dialog's callback.
     */
    private boolean enableProvider(AppLocation appLocation) {
        if (!hasGPS()) {
            return false;
        }
        boolean result = false;
        if (isGPSEnabled()) {
            if (isLocationPermissionGranted()) {
                Log.d(TAG, "enableProvider: startLocationUpdates");
                appLocation.startLocationUpdates();
                return true;
            } else {
                showLocationPermissionDialog(appLocation);
            }
        }
        return result;
    }

    /**
     * Queues the helper and shows the permission dialog, creating the dialog on first use. On
     * grant every queued helper starts updates and the queue empties; on refusal the hosting
     * activity finishes.
     */
    private void showLocationPermissionDialog(AppLocation appLocation) {

        Log.d(TAG, "showLocationPermissionDialog");
        locationRequestList.add(appLocation);
        if (locationRequestAlertDialog == null) {
            locationRequestAlertDialog = new LocationRequestAlertDialog(myContext, result -> {
                if (result) {
                    Logger.debugLog("showLocationPermissionDialog: locationRequestList " + locationRequestList);
                    for (AppLocation location : locationRequestList)
                        location.startLocationUpdates();
                    locationRequestList.clear();
                } else {
                    toast(getString(R.string.id_deind_location_permission));
                    ((Activity) myContext).finish();
                }
            });
        }
        locationRequestAlertDialog.showPopUP();
    }

    /**
     * Draws a date or date-time answer as a disabled field with a calendar icon, and a tap on the
     * row opens the picker. Stored values use yyyy-MM-dd HH:mm for datetime and yyyy-MM-dd for
     * date, and are shown with the month name.
     */
    void CreateTimeLayout(LinearLayout pLayout, QuestionsData pDataItem) {
        JSONObject pAnswersDictionary = pDataItem.pAnswersDictionary;
        EditText edtAnswer = new EditText(myContext);
        Utils.setTextStyle(edtAnswer, myContext);


        ImageView imageTime = new ImageView(myContext);
        pLayout.setOrientation(LinearLayout.HORIZONTAL);


        LinearLayout.LayoutParams prams = new LinearLayout.LayoutParams(65, 50);
        prams.gravity = Gravity.CENTER_VERTICAL;
        prams.setMargins(2, 0, 0, 0);
        imageTime.setLayoutParams(prams);
        imageTime.setImageResource(R.drawable.calander_icon);

        // Disabled so that taps fall through to the row's listener instead of opening the
        // keyboard.
        edtAnswer.setEnabled(false);


        try {
            if (pAnswersDictionary != null) {
                JSONArray pAnswerArray = pAnswersDictionary.getJSONArray("answers");
                if (pAnswerArray != null && pAnswerArray.length() > 0) {
                    String dateTimeTemp = pAnswerArray.getString(0);
                    if (pDataItem.pDataSubType.equalsIgnoreCase("datetime")) {

                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        try {
                            Date date = dateFormat.parse(dateTimeTemp);
                            // The display follows the 24-hour preference: HH:mm, or hh:mm with
                            // AM/PM.
                            SimpleDateFormat postFormater = new SimpleDateFormat(myPreferences.getTWENTYFOUR_HOUR() ? "MMMM dd, yyyy HH:mm" : "MMMM dd, yyyy hh:mm aa");
                            String newDateStr = postFormater.format(date);
                            edtAnswer.setText(newDateStr);
                            edtAnswer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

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
                            edtAnswer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        } catch (ParseException e) {
                            Logger.exceptionLog("CreateTimeLayout: ", e);
                        }

                    }

                }
            }

        } catch (Exception e) {
            Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
        }

        // Subtypes other than datetime and date do nothing on tap.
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

    /**
     * Shows the picker dialog. Set writes the chosen value in the stored format and shows it
     * formatted, Cancel closes without change, and Reset only resets the picker.
     */
    private void showDateTimeDialog(final TextView _dateTime, final QuestionsData pDataItem, final boolean bOnlyDate) {

        final Dialog mDateTimeDialog = new Dialog(context);
        final RelativeLayout mDateTimeDialogView = (RelativeLayout) getLayoutInflater().inflate(R.layout.date_time_dialog, null);
        final DateTimePicker mDateTimePicker = mDateTimeDialogView.findViewById(R.id.DateTimePicker);

        if (bOnlyDate) {
            mDateTimePicker.disableTime();
        }


        //Applying the picked Date and Time to the answer
        mDateTimeDialogView.findViewById(R.id.SetDateTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDateTimePicker.clearFocus();
                int pYear = mDateTimePicker.get(Calendar.YEAR);
                int pMonth = mDateTimePicker.get(Calendar.MONTH);
                int pDay = mDateTimePicker.get(Calendar.DAY_OF_MONTH);
                int pHour = mDateTimePicker.get(Calendar.HOUR_OF_DAY);
                int pMinuite = mDateTimePicker.get(Calendar.MINUTE);

                // Each part is padded to two digits: month index 8, day 3, hour 7 and minute 5
                // give "09", "03", "07" and "05". Calendar months start at 0, hence the +1.
                String year = "" + pYear;
                String month = "" + (pMonth + 1);
                String day = "" + pDay;
                String hour = "" + pHour;
                String minuite = "" + pMinuite;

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
                    // TimeStamp answers set the change flag inside
                    // textLineFieldAnswerValueHasChanged, so this call does save.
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
                mDateTimePicker.reset();
            }
        });

        // The picker's clock follows the same 24-hour preference as the displayed text.
        mDateTimePicker.setIs24HourView(myPreferences.getTWENTYFOUR_HOUR());

        mDateTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDateTimeDialog.setContentView(mDateTimeDialogView);
        mDateTimeDialog.show();
    }


    /**
     * Builds the dotted number shown on a row by walking up to Root and prefixing each level's
     * GetSequenceString. A top-level section shows its own number, and a top-level question whose
     * sequence string is "3" shows "3.0". Question "4" inside section "2" shows "2.4". An
     * AddNewSection entry is numbered like the section it follows.
     */
    String GetCompleteSequenceNumber(QuestionsData pDataItem) {

        if (pDataItem.pType.equalsIgnoreCase("AddNewSection"))
            pDataItem = pDataItem.pPrevious;

        // The "0" seed marks a top-level row: a section replaces it, and a question keeps it as
        // the last part.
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
     * Rebuilds and writes the report when the change flag is set. The "answers" array is
     * regenerated from the tree, the actions from pActionsSourceArray, and the status is set. A
     * submitting save also clears the queued image folder, copies images into it and validates,
     * and it queues the report only when nothing is missing.
     */
    void saveReportsDictionaryIfAnyChange(boolean bIsSubmit) {

        if (bIsAnyChangeInReportAnswers) {

            // Cleared first, so the next save writes only after another edit sets it again.
            bIsAnyChangeInReportAnswers = false;

            if (pReportsDictionary == null) {
                Log.e(CommonMethods.TAG, "pReportsDictionary is NULL");
                return;
            }

            try {

        /*=====Start Writting Data to files====*/

                pReportsDictionary.put("answers", new JSONArray());

                if (bIsSubmit) {
                    // Deleted first, so the queue folder ends up holding only the images the
                    // report still names.
                    deleteAlreadyQueuedDirectory();
                }

                // The tree walk appends each node's dictionary to the fresh "answers" array set
                // just above.
                generateReportsJsonFromTree(pRootQuestion.pChildObject, pReportsDictionary, bIsSubmit);

                generateActionsForReportDictionaryAndVerify(pReportsDictionary);

                /*----------Collect required questions that are not answered when submitting----------*/

                if (bIsSubmit) {
                    validateReportsAnswers(pRootQuestion.pChildObject);
                }

                // Queued only when validation found nothing. The schedule date becomes today,
                // which also moves the report in the date-sorted list.
                if (bIsSubmit && requiredQuestions.size() == 0 && requiredActions.size() == 0) {

                    addScheDateOFTodayToReport();

                    pReportsDictionary.put("status", "Queued");
                    bIsReportQueuedBefore = true;
                    writeReportsDictionary(bIsSubmit);

                } else {

                    // Every other save marks the report In Progress and clears the queued flag, so
                    // a save of a queued report through here unqueues it.
                    pReportsDictionary.put("status", "In Progress");
                    bIsReportQueuedBefore = false;
                    writeReportsDictionary(false);
                }

                /*----------Finish or list the missing answers when submitting----------*/

                if (bIsSubmit) {
                    // When complete, the hosting activity gets an OK result. When incomplete, a
                    // message lists each missing question by number and label, plus one line for
                    // actions.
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


    /**
     * Sets scheddate to the current day in yyyy-MM-dd form.
     */
    private void addScheDateOFTodayToReport() {
        try {
            String strScheduleDate = CommonMethods.unixToStringDateTime("yyyy-MM-dd", System.currentTimeMillis());
            pReportsDictionary.put("scheddate", strScheduleDate);
        } catch (JSONException e) {
            Logger.exceptionLog("addScheDateOFTodayToReport: " + e.getMessage());
        }
    }

    /**
     * Maps a template icon path to its local copy under the folder that CommonMethods derives from
     * base_url. It returns null when that folder does not exist; only the folder is checked, not
     * the file.
     */
    String GetFilePath(String pPath) {

        String pURL = CommonMethods.base_url + "/" + pPath;
        String pFileName = CommonMethods.getFileName(pURL);
        String pFolderPath = CommonMethods.getFolderPath(pURL, CommonMethods.base_url, myContext);
        File file = new File(pFolderPath);

        return (file.exists()) ? pFolderPath + (File.separator) + pFileName : null;
    }

    /**
     * Removes the queue subfolder named after the report, which holds the images copied when it
     * was queued.
     */
    void deleteAlreadyQueuedDirectory() {
        String imageSubDirectory = CommonMethods.getReportQueueDirPath(myContext) + (File.separator) + pReportName;
        File subDirFile = new File(imageSubDirectory);

        if (!CommonMethods.deleteRootFolder(subDirFile))
            Log.e(CommonMethods.TAG, "deleteAlreadyQueuedDirectory: Failed to delete queued images directory (" + pReportName + ")");
    }

    /**
     * Empties a section's answers so the tree walk can append its children afresh.
     */
    void removeAnswersDictionaryFromSection(JSONObject pAnswersDictionary) {
        try {
            pAnswersDictionary.put("answers", new JSONArray());
        } catch (Exception e) {
            Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
        }
    }

    /**
     * Appends each node's answer dictionary to the parent's "answers", in chain order. A section's
     * dictionary is emptied and filled with its children's, so the JSON nests like the tree: a
     * section S holding q1 and q2, followed by q3, gives [S{answers:[q1, q2]}, q3]. On submit each
     * leaf's images are copied to the queue folder.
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

                    // A leaf without an "images" key throws here, which ends the walk of this
                    // chain and leaves its later nodes out of the saved answers.
                    if (bIsSubmit)
                        moveImagesToQueueReportDirectory(pDataItem.pAnswersDictionary.getJSONArray("images"));

                }

                pDataItem = pDataItem.pNext;
            }

        } catch (Exception e) {
            Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
        }
    }

    /**
     * Writes "actions" from every non-placeholder entry, flagging each one with an empty summary
     * as missing. With only the placeholder, the key is removed.
     */
    void generateActionsForReportDictionaryAndVerify(JSONObject pReportsDictionary) {

        if (pActionsSourceArray != null && pActionsSourceArray.size() > 1) {

            try {
                JSONArray pActiosnJsonArray = new JSONArray();

                for (int i = 0; i < pActionsSourceArray.size(); i++) {

                    ReportActionsData pActionRecord = pActionsSourceArray.get(i);

                    if (pActionRecord != null && !pActionRecord.pActionType.equalsIgnoreCase("AddNewAction")) {

                        JSONObject pActionObject = new JSONObject();
                        pActionObject.put("_id", pActionRecord.pActionID);
                        pActionObject.put("type", pActionRecord.pActionType);

                        String pSummaryStr = pActionRecord.pActionSummary;

                        // An empty summary is saved as "" and marks the action for the incomplete
                        // message and its red dot.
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

                if (pActiosnJsonArray.length() > 0)
                    pReportsDictionary.put("actions", pActiosnJsonArray);

            } catch (Exception e) {
                Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
            }

        } else
            pReportsDictionary.remove("actions");

    }

    /**
     * Walks the tree and adds unanswered questions to requiredQuestions, setting their red-dot
     * flag. Nodes with children are entered, sections without children are skipped, and ReadOnly
     * answers are not checked.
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
                        // A non-empty first answer is flagged only when it is empty after this
                        // normalising. For example, "   " on a TextLine trims to "" and fails. An
                        // empty first answer counts as no answer.
                        if (pAnswerArray != null && pAnswerArray.length() > 0 && pAnswerArray.getString(0).length() > 0) {

                            Log.e("ROS", "pAnswerArray == " + pAnswerArray.toString());


                            String strAnswerValue = pAnswerArray.getString(0);

                            if (strAnswerValue != null && strAnswerValue.length() > 0) {

                                // Only text-like types are trimmed. Numeric and choice types are
                                // read as an int where possible, falling back to the string, which
                                // cannot be empty at this point.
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

                            // A required signature with no answer passes only if an image name is
                            // stored.
                            JSONArray pImageArray = pAnswersDictionary.getJSONArray("images");

                            if (pImageArray.length() == 0) {
                                pDataItem.bIsValidationFailed = true;
                                requiredQuestions.add(pDataItem);
                            }

                        } else if (!pDataItem.bIsRequired) {
                            // Optional and empty: its flag is cleared.
                            pDataItem.bIsValidationFailed = false;
                        } else if (!method.equalsIgnoreCase("GPS")) {
                            // Required and empty fails, except for GPS, which is not flagged for a
                            // missing value.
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

    /**
     * Copies, rather than moves, each named image from the report image folder into the queue
     * folder named after the report. A failing copy is logged and the rest continue.
     */
    void moveImagesToQueueReportDirectory(JSONArray pImagesArray) {
        if (pImagesArray != null) {

            String srcImageDirectoryPath = CommonMethods.getReportImageDirPath(myContext);
            String destImageSubDirectory = CommonMethods.getReportQueueDirPath(myContext) + (File.separator) + pReportName;
            CommonMethods.CreateDirAtPath(destImageSubDirectory);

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
     * Writes the report JSON over its file in the report data directory. On submit, the queued
     * copy is replaced by a fresh copy of that file.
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
            CommonMethods.deleteFile(strQueuedReportsFilePath);

            try {
                CommonMethods.copyFile(strFilePath, strQueuedReportsFilePath);
            } catch (Exception e) {
                Logger.exceptionLog("writeReportsDictionary: ", e);
            }

        }

    }


    /**
     * Decodes an icon file and shows it. A missing or undecodable file leaves the view unchanged.
     */
    void LoadIconImage(final String strImagePath, final ImageView pIconImageView) {

        File pFile = new File(strImagePath);
        if (pFile.exists()) {

            Bitmap pBitmap = CommonMethods.decodeFile(pFile.getAbsolutePath());
            if (pBitmap == null)
                return;

            SetIconImageView(pBitmap, strImagePath, pIconImageView);

        }

    }

    /**
     * Sizes the icon to 30 dp square, centred with no margins, then sets the bitmap.
     */
    public void SetIconImageView(Bitmap _icon_image_bitmap, String _icon_image_url, ImageView _icon_image_view) {


        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) _icon_image_view.getLayoutParams();
        layoutParams.height = (int) CommonMethods.pxFromDp(myContext, 30);
        layoutParams.width = (int) (CommonMethods.pxFromDp(myContext, 30));
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.setMargins(0, 0, 0, 0);


        if (_icon_image_bitmap != null)
            _icon_image_view.setImageBitmap(_icon_image_bitmap);

    }


    /**
     * Replaces the first stored answer with the new value and saves when asked. Entries after the
     * first are kept: ["a", "b"] with "c" becomes ["c", "b"], and with "" becomes ["b"]. An empty
     * array with "" stores [""]. While the report is queued nothing happens, and no dialog is
     * shown.
     */
    void textLineFieldAnswerValueHasChanged(QuestionsData pDataItem, String _newValue, boolean bShouldSave) {

        if (!bIsReportQueuedBefore) {

            if (pDataItem != null) {

                // Date picks reach here without setting the change flag, so TimeStamp answers set
                // it here.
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
                            pAnswersMultiChoise.remove(0);
                            if (_newValue.length() > 0)
                                pAnswersMultiChoise.add(0, _newValue);
                            pAnswerArray = new JSONArray(pAnswersMultiChoise);
                            pAnswersDictionary.put("answers", pAnswerArray);

                        } else {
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

            // The save still depends on the change flag, which callers set before calling.
            if (bShouldSave) {
                saveReportsDictionaryIfAnyChange(false);
            }

        }

    }

    /**
     * Stores the comment text on the question's dictionary and saves when asked. While the report
     * is queued it shows the dialog instead.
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

  /**
   * Paints the signature image of pSelectedQuestion as the background of tempImageLayout and
   * reports whether one was decoded. Each stored name whose file exists is tried in turn, so the
   * last decodable one is what shows.
   */
  boolean loadSignatureImage() {
    boolean bImageLoaded = false;
    if (pSelectedQuestion != null) {
      try {
        JSONArray itemsArray = pSelectedQuestion.pAnswersDictionary.getJSONArray("images");
        String imagePath = CommonMethods.getReportImageDirPath(myContext);
        if (itemsArray != null) {
          for (int i = 0; i < itemsArray.length(); i++) {
            String imageName = itemsArray.getString(i);
            String imagePathToRead = imagePath + File.separator + imageName;
            File mLocalFile = new File(imagePathToRead);
            if (mLocalFile.exists()) {
              FileInputStream streamIn = null;
              try {
                streamIn = new FileInputStream(mLocalFile);
                Bitmap bitmap = BitmapFactory.decodeStream(streamIn);
                if (bitmap != null) {
                  BitmapDrawable background = new BitmapDrawable(bitmap);
                  tempImageLayout.setBackground(background);
                  bImageLoaded = true;
                }
              } catch (FileNotFoundException e) {
                Logger.exceptionLog("loadSignatureImage: ", e);
              }
              Log.d("tag", "shaddertrue");
            }
          }
        }
      } catch (Exception e) {
        Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
      }
    }
    return bImageLoaded;
  }

  /**
   * Clears the container and adds a thumbnail for each stored image of pSelectedQuestion. The
   * container is hidden when there are none; otherwise it becomes tempImageLayout, where
   * SetImageView adds the thumbnails.
   */
  void loadSavedImages(LinearLayout view) {
    view.removeAllViews();
    if (pSelectedQuestion != null) {
      try {
        JSONArray imageNamesArray = pSelectedQuestion.pAnswersDictionary.getJSONArray("images");
        String imagePath = CommonMethods.getReportImageDirPath(myContext);

        if (imageNamesArray.length() <= 0) {
          view.setVisibility(View.GONE);
        } else {
          view.setVisibility(View.VISIBLE);
          tempImageLayout = view;
        }

        // For all images
        if (imageNamesArray != null) {
          for (int i = 0; i < imageNamesArray.length(); i++) {
            String imageName = imageNamesArray.getString(i);
            String imagePathToRead = imagePath + File.separator + imageName;
            LoadImage(imagePathToRead, i);
          }
        }
      } catch (Exception e) {
        Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
      }
    }
  }

  /**
   * Asks for the photo source. On OK, index 0 picks one image from the gallery and any other index
   * takes a picture. From API 33 the gallery and camera run without a runtime permission request;
   * earlier versions ask for storage, plus camera for pictures.
   */
  public void showPhotoSourceDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.id_plz_choose);
    builder.setPositiveButton(context.getString(R.string.id_ok), (dialogInterface, i) -> {
      if (photoSourceIndex == 0) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // for above equal tiramisu
          Intent galleryIntent = new Intent(Intent.ACTION_PICK);
          galleryIntent.setType("image/*");
          galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
          ((BaseActivity) getLifecycleActivity()).startActivityForResult(galleryIntent, 11, (requestCode1, resultCode, data) -> {
            onSelectFromGalleryResult(data); });
        } else {
          // code for below 33
          Dexter.withContext(context)
                  .withPermissions(
                          Manifest.permission.READ_EXTERNAL_STORAGE,
                          Manifest.permission.WRITE_EXTERNAL_STORAGE)
                  .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                      logd("mLogs", "onPermissionsChecked all = " + report.areAllPermissionsGranted());
                      if (report.areAllPermissionsGranted()) {
                        Intent galleryIntent = new Intent(context, ImagePickerActivity.class);
                        galleryIntent.putExtra(ImagePickerActivity.KEY_LIMIT_MAX_IMAGE, 1);
                        galleryIntent.putExtra(ImagePickerActivity.KEY_LIMIT_MIN_IMAGE, 1);

                        galleryIntent.putExtra("ShowGallery", 1);
                        ((BaseActivity) getLifecycleActivity()).startActivityForResult(galleryIntent, 11, (requestCode1, resultCode, data) -> {
                                            Log.d(TAG, "onPermissionsChecked: data receivied");
                          onSelectFromGalleryResult(data);
                        });
                      } else {
                        showDialogDeniedStoragePermission();
                      }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions
                            , PermissionToken token) {
                      logd("mLogs", "onPermissionRationaleShouldBeShown ");
                      token.continuePermissionRequest();
                    }
                  }).check();
        }
      } else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
          pickImagesFromCamera();
        }
        else
        {
          Dexter.withContext(context)
                  .withPermissions(
                          Manifest.permission.CAMERA,
                          Manifest.permission.READ_EXTERNAL_STORAGE,
                          Manifest.permission.WRITE_EXTERNAL_STORAGE)
                  .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                      if (report.areAllPermissionsGranted()) {
                                        Log.d(TAG, "onPermissionsChecked: all permission granded");
                        pickImagesFromCamera();
                      } else {
                                        Log.d(TAG, "onPermissionsChecked: all permission not granded");
                        showDialogDeniedStoragePermission();
                      }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions
                            , PermissionToken token) {
                      logd("mLogs", "onPermissionRationaleShouldBeShown ");
                      token.continuePermissionRequest();
                    }
                  }).check();
        }
        // Put back to 0 to match the preselected first entry the next time the dialog opens.
        photoSourceIndex=0;
      }
    });

    // Every entry in photoSourceChoices must be a String. toArray into a String[] throws
    // ArrayStoreException for any other CharSequence.
    CharSequence[] photoSourceArray = photoSourceChoices.toArray(new String[photoSourceChoices.size()]);
    // The first entry starts checked, and a selection only updates photoSourceIndex until OK is
    // pressed.
    builder.setSingleChoiceItems(photoSourceArray, 0, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        photoSourceIndex = which;
      }
    });
    AlertDialog dlg = builder.create();
    dlg.show();
  }

  /**
   * Shows a message saying that the storage permission is needed.
   */
  private void showDialogDeniedStoragePermission() {
    String deniedStoragePermissionsList = "Storage,";
    // Strip the trailing comma
    deniedStoragePermissionsList = deniedStoragePermissionsList.substring(0, deniedStoragePermissionsList.length() - 1);
    String msg = getString(R.string.id_need_pemission_msg) + " " + deniedStoragePermissionsList + " permissions.";
    Utils.showMessageBox(context, msg);
  }

  /**
   * Saves a picked image into the report image folder under a new unique name, then shows and
   * records it. A single pick arrives as the intent's data, while the image picker returns a list
   * of MediaWithUri under "attachments". An image whose path cannot be resolved is skipped.
   */
  private void onSelectFromGalleryResult(Intent data) {
    String SelectedFilePath;

    if(data==null){
      Logger.errorLog("onSelectFromGalleryResult data Intent is null");
      return;
    }

    try {
      if (data.getData() != null) {
        Uri mImageCaptureUri = data.getData();
        SelectedFilePath = RealPathUtil.getPath(myContext, mImageCaptureUri);
        String imagePathToWrite = getUniqueImageNamePath();
        if (SelectedFilePath != null && SelectedFilePath.length() > 0) {
          if (CommonMethods.fixAndSaveImageToDirectoryV2(context, imagePathToWrite, mImageCaptureUri))
          {
            LoadPicture(imagePathToWrite);
          }
        }
      } else {
        ArrayList<MediaWithUri> returnValue = (ArrayList<MediaWithUri>) data.getExtras().getSerializable("attachments");
        if(returnValue==null){
          Logger.errorLog("onSelectFromGalleryResult attachments getting from Intent is null");
          return;
        }
        for (MediaWithUri m : returnValue) {
          final Uri singleImage = m.getUri();

          SelectedFilePath = RealPathUtil.getPath(myContext, singleImage);
          String imagePathToWrite = getUniqueImageNamePath();
          if (SelectedFilePath != null && SelectedFilePath.length() > 0) {
            if (CommonMethods.fixAndSaveImageToDirectoryV2(context, imagePathToWrite, singleImage))
            {
              LoadPicture(imagePathToWrite);
            }
          }
        }
      }
    }catch (Exception e){
      Logger.exceptionLog("onSelectFromGalleryResult: ", e);
    }
  }


  /**
   * Has the camera write a timestamped PNG into the app's files folder through the FileProvider
   * authority. The result callback then copies it into a unique report image name, deletes the
   * temporary file, and shows and records the image.
   */
  private void pickImagesFromCamera() {
    Logger.exceptionLog("coming in fun pick Images From Camera ");
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    try {
      String fileName = "Camera_" + timeStamp + ".png";
      File file = new File(context.getFilesDir().getAbsolutePath() + "/" + fileName);
      imagePath = file.getAbsolutePath();
      Uri outputFileUri = FileProvider.getUriForFile(context,
              "com.torteno.fileprovider", file);
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
      ((BaseActivity) getLifecycleActivity()).startActivityForResult(intent, 101, (requestCode1, resultCode, data) -> {
        Logger.exceptionLog("image gettting from camera imagePath  = " + imagePath);
        String imagePathToWrite = getUniqueImageNamePath();
        if (imagePath != null && imagePath.length() > 0) {
          // The temporary file is deleted only after a successful copy.
          if (CommonMethods.fixAndSaveImageToDirectory(imagePath, imagePathToWrite)) {
            file.delete();
            LoadPicture(imagePathToWrite);
          }
        }
      });
    } catch (Exception e) {
      Logger.exceptionLog("pickImagesFromCamera: ", e);
    }
  }

  /**
   * Delivers barcode scans: the text goes into the field set when the scan started, and that
   * field's watcher stores it. Results that are not scans are ignored here.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    IntentResult result=IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
    if (result != null) {
      if(result.getContents() != null) {
                Log.d(TAG, "onActivityResult: scan result");
        String thisText = result.getContents();
        if (pSelectedTextBlock !=null)
            pSelectedTextBlock.setText(thisText);

        toast("Scan Result:"+result.getContents());
      }
    }
  }

  /**
   * Shows the thumbnail first, then appends the file name to the question's images and saves.
   */
  private void LoadPicture(String imagePathToWrite) {
    try {
      Logger.exceptionLog("control come in fun LoadPicture: ");
      LoadImage(imagePathToWrite, pSelectedQuestion.pAnswersDictionary.getJSONArray("images").length() - 1);
      photoUpdatedInTableViewCell(CommonMethods.getFileName(imagePathToWrite));
    } catch (Exception e) {
      Logger.exceptionLog("LoadPicture exception is : ", e);
    }
  }

  /**
   * Decodes a file scaled for an 80 px request and adds it through SetImageView. A missing file
   * adds nothing.
   */
  void LoadImage(String imagePathToRead, int index) {
    Logger.exceptionLog("control coming in function LoadImage");
    Bitmap loadedImage = null;
    File mLocalFile = new File(imagePathToRead);
    if (mLocalFile.exists()) {
      int height = 80;
      int width = 80;
      loadedImage = lessResolution(imagePathToRead, height, width);
      try {
        SetImageView(loadedImage, imagePathToRead);
      } catch (Exception e) {
        Logger.exceptionLog("LoadImaging image " + imagePathToRead + " exception is : ", e);
      }
    }
  }

  /**
   * Adds a 150 px square, centre-cropped thumbnail with a 10 px left margin to tempImageLayout. A
   * long press offers deletion and a tap opens the full image. A null bitmap shows a no-image
   * alert instead.
   */
  public void SetImageView(Bitmap bitmap, String path) {
    Logger.exceptionLog("control coming in function SetImageView");
    ImageView imageView = new ImageView(myContext);

    // To solve the issue of corpping image if it is square by cropping it to center of square
    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
            (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    int height = 150;
    int gravity = Gravity.CENTER;
    int marginLeft = 5, marginTop = 0, marginRight = 0, marginBottom = 0;

    layoutParams.height = height;
    layoutParams.width = height;
    layoutParams.gravity = gravity;
    layoutParams.setMargins(marginLeft + 5, marginTop,
            marginRight, marginBottom);
    imageView.setLayoutParams(layoutParams);
    QuestionsData selectedQuestion = pSelectedQuestion;
    if (bitmap != null) {
      ExifInterface exif = null;

      try {
        exif = new ExifInterface(path);
      } catch (IOException e) {
        Logger.exceptionLog("SetImageView: IOException", e);
      }
      exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

      imageView.setImageBitmap(bitmap);
      // The layout and the question are captured now, so a later delete acts on this thumbnail's
      // row even after other rows change the shared fields.
      final LinearLayout tempLinearLayout = tempImageLayout;
      imageView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          showcustommsgYesNo(path, tempLinearLayout, selectedQuestion);
          return false;
        }
      });

      imageView.setOnClickListener(v -> {
        Intent intent = FullImageActivity.getIntent(myContext, path);
        ((BaseActivity) getLifecycleActivity()).startActivityForResult(intent, 13, (requestCode, resultCode, data) -> { logd("FullImageActivity result"); });
      });

      tempImageLayout.setVisibility(View.VISIBLE);
      tempImageLayout.addView(imageView);
      Logger.exceptionLog("control go out successfully from function SetImageView");
    } else {
      NoImageDataDialog();
    }
  }


  /**
   * Tells the user the image could not be decoded; OK just closes the alert.
   */
  private void NoImageDataDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
    builder.setTitle("Alert");
    builder.setMessage("There is no image data.");
    builder.setCancelable(false);
    builder.setIcon(R.drawable.alert_notification_warning);
    builder.setPositiveButton(context.getString(R.string.id_ok),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
              }
            });
    builder.setCancelable(false);
    AlertDialog alertList = builder.create();
    alertList.show();
  }

  /**
   * Confirms deletion. On Delete the captured question becomes pSelectedQuestion again, because
   * deleteSavedImage reads it.
   */
  public void showcustommsgYesNo(String cImagePathToRead, LinearLayout tempImageLayout, QuestionsData tempSelectedQuestion) {
    AlertDialog.Builder builder1 = new AlertDialog.Builder(myContext);
    builder1.setMessage(getString(R.string.id_do_you_want_delete_this_picture)).setCancelable(false).setPositiveButton("Delete", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        pSelectedQuestion = tempSelectedQuestion;
        deleteSavedImage(cImagePathToRead, tempImageLayout);
      }
    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });
    AlertDialog alert = builder1.create();
    alert.show();
  }

  /**
   * Deletes the image file. When that succeeds it removes the name (ignoring case) from the
   * question, saves and redraws the thumbnails. While the report is queued only the dialog shows.
   */
  void deleteSavedImage(String cImagePathToRead, LinearLayout tempImageLayout) {
    // Delete image from queue directory and reportData Directory
    // Need to Delete image only from queued directory if the report is already added
    if (bIsReportQueuedBefore == true) {
      updateQueuedReportMessage();
    }
    else if (pSelectedQuestion != null) {
      try {
        JSONArray itemsArray = pSelectedQuestion.pAnswersDictionary.getJSONArray("images");
        // Remove image from report data directory and queue directory
        // Only image name is stored in answer imgDictionary of question
        String imageName = CommonMethods.getFileName(cImagePathToRead);
        if (deleteImageFromDirectory(imageName)) {
          bIsAnyChangeInReportAnswers = true;
          // Remove the name of image from answer dictionary of question
          ArrayList<String> imageNames = new ArrayList<String>();
          int len = itemsArray.length();
          for (int i = 0; i < len; i++) {
            try {
              String storedName = itemsArray.get(i).toString();
              if (!storedName.equalsIgnoreCase(imageName)) {
                imageNames.add(storedName);
              }
            } catch (Exception e) {
              Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
            }
          }
          pSelectedQuestion.pAnswersDictionary.put("images", new JSONArray(imageNames));

          saveReportsDictionaryIfAnyChange(false);
          loadSavedImages(tempImageLayout);
        }
      } catch (Exception e) {
        Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
      }
    }
  }

  /**
   * Deletes the image from the report image folder and its copy in the queue's action_ folder for
   * the report. It returns false only when a deletion fails, so a file that is already gone counts
   * as success.
   */
  boolean deleteImageFromDirectory(String imageName) {
    boolean removeImageSuccess = true;

    String imagePathToRemove = CommonMethods.getReportImageDirPath(myContext) + File.separator + imageName;

    File file = new File(imagePathToRemove);
    if (file.exists()) {
      boolean deleted = file.delete();
      if (deleted == false) {
        removeImageSuccess = false;
        Log.e(CommonMethods.TAG, "Failed to delete image (" + imageName + ") from data directory");
      } else {
        // Remove image in reportActionQueueDir
        // else in queue dir image is stored as action_(reportName)/(imageName)
        String pReportNameOnly = CommonMethods.stripExtension(SelectedReportHeaderData.pReportName);
        String reportActionQueuePath = CommonMethods.getReportQueueDirPath(myContext);
        String actionDirectoryName = "action_" + pReportNameOnly;
        String actionSubdirectory = reportActionQueuePath + File.separator + actionDirectoryName;
        String fromImagePathToRead = actionSubdirectory + File.separator + imageName;
        File fromImageForAction = new File(fromImagePathToRead);
        if (fromImageForAction.exists()) {

          deleted = fromImageForAction.delete();
          if (deleted == false) {
            removeImageSuccess = false;
            Log.e(CommonMethods.TAG, "Failed to delete image (" + imageName + ") from queue directory");
          }
        }
      }
    }

    return removeImageSuccess;

  }

  /**
   * Appends a new image name to the question's images and saves. While the report is queued it
   * shows the dialog instead.
   */
  void photoUpdatedInTableViewCell(String imageName) {
    if (bIsReportQueuedBefore == true) {
      updateQueuedReportMessage();
    } else {
      bIsAnyChangeInReportAnswers = true;
      // Add new image name as answer for the question
      // Since it is multivalue option, have to add new answer to existing array
      if (pSelectedQuestion != null) {
        pSelectedQuestion.bIsValidationFailed = false;

        if (pSelectedQuestion.pAnswersDictionary != null) {
          try {
            JSONArray itemsArray = pSelectedQuestion.pAnswersDictionary.getJSONArray("images");
            if (itemsArray != null) {
              ArrayList<String> imageNames = new ArrayList<String>();
              int len = itemsArray.length();
              for (int i = 0; i < len; i++) {
                imageNames.add(itemsArray.get(i).toString());
              }
              imageNames.add(imageName);
              pSelectedQuestion.pAnswersDictionary.put("images", new JSONArray(imageNames));
            } else {
              ArrayList<String> imageNames = new ArrayList<String>();
              imageNames.add(imageName);
              pSelectedQuestion.pAnswersDictionary.put("images", new JSONArray(imageNames));
            }
          } catch (Exception e) {
            Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
          }

        }
      }

      saveReportsDictionaryIfAnyChange(false);
    }
  }


  /**
   * Returns a free path <report name>_<SelectedIndex>_<n>.jpg in the report image folder, trying n
   * from 0 to 999. For a report R on row 3 with R_3_0.jpg taken, the result is R_3_1.jpg. It
   * returns an empty string when no name is free or no report is selected.
   */
  String getUniqueImageNamePath() {
    String cImagePath = "";

    if (SelectedReportHeaderData != null) {
      String pReportNameWithoutExtension = CommonMethods.stripExtension(SelectedReportHeaderData.pReportName);
      String directory = CommonMethods.getReportImageDirPath(myContext);
      // Making unique name for the images by appending selected index and image index
      int nImageName = 0;
      String cFileName;
      while (nImageName < 1000) {
        cFileName = pReportNameWithoutExtension + "_" + SelectedIndex + "_" + nImageName + ".jpg";
        cImagePath = directory + File.separator + cFileName;
        // Checking whether there is already file with this name
        File f = new File(cImagePath);
        if (f.exists()) {
          // get a new name
          nImageName = nImageName + 1;
        } else {
          break;
        }
      }
      // No free name found
      if (nImageName >= 1000) {
        cImagePath = "";
      }
    }

    return cImagePath;
  }


  /**
   * Visits every node of a subtree, entering each node's children before moving along the chain,
   * without changing any of them.
   */
  void cleanReportsTree(QuestionsData pParentNode) {
    QuestionsData pQuestion = pParentNode;

    while (pQuestion != null) {
      // If Children exist, walk through them as well
      if (pQuestion.pChildObject != null) {
        cleanReportsTree(pQuestion.pChildObject);
      }
      pQuestion = pQuestion.pNext;
    }
  }

  /**
   * Deletes the report's queue folder, its queued file, and its data file with the images, then
   * reloads the report list and sets an OK result on the activity.
   */
  void proceedToDeleteReport() {

    deleteAlreadyQueuedDirectory();
    deleteQueuedReport();
    deleteReportFormDataDirectory();

    // Remove the report from the list and reload the reports
    itemsList.remove(SelectedIndex);
    bIsAnyChangeInReportAnswers = false;
    toast("Report is Deleted");
    itemsList.clear();
    getReportsData();
    generateReportGroups();
    ((BaseActivity)context).setResultOK();
  }

  /**
   * pReportName has no extension, so .json is added back here.
   */
  void deleteQueuedReport() {
    String pathToReport = CommonMethods.getReportQueueDirPath(myContext) + File.separator + pReportName + "." + "json";

    boolean deleted = CommonMethods.deleteFile(pathToReport);
    if (deleted == false) {
      Log.e(CommonMethods.TAG, "deleteQueuedReport: Failed to delete queued report " + pReportName + ") in queued directory ");
    }
  }

  /**
   * After the data file, every image named by a leaf of the tree is deleted from the report image
   * folder.
   */
  void deleteReportFormDataDirectory() {
    String pathToDataReport = CommonMethods.getReportDataDirPath(myContext) + File.separator + pReportName + "." + "json";

    boolean deleted = CommonMethods.deleteFile(pathToDataReport);
    if (deleted == false) {
      Log.e(CommonMethods.TAG, "deleteReportFormDataDirectory: Failed to delete report " + pReportName + ") in data directory ");
    }

    // Also need to remove images of the report in queue and report data directories
    QuestionsData pRootQuestion = this.pRootQuestion;
    if (pRootQuestion != null) {
      if (pRootQuestion.pChildObject != null) {
        deleteImagesOfReportFromTree(this.pRootQuestion.pChildObject, pReportsDictionary);
      }
    }

  }

    /**
     * Only leaves are checked; a section's own dictionary is not searched for images.
     */
    void deleteImagesOfReportFromTree(QuestionsData pQuestion, JSONObject pUpperAnswers) {
        while (pQuestion != null) {
            if (pQuestion.pChildObject != null) {
                deleteImagesOfReportFromTree(pQuestion.pChildObject, pQuestion.pAnswersDictionary);
            } else {
                try {
                    deleteImagesOfReport(pQuestion.pAnswersDictionary.getJSONArray("images"));
                } catch (Exception e) {
                    Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
                }
            }
            pQuestion = pQuestion.pNext;
        }
    }

    void deleteImagesOfReport(JSONArray pImageNamesArray) {
        if (pImageNamesArray != null) {
            String tImagesDirPath = CommonMethods.getReportImageDirPath(myContext);
            for (int cnt = 0; cnt < pImageNamesArray.length(); cnt++) {
                try {
                    String imageName = pImageNamesArray.getString(cnt);
                    if (!CommonMethods.deleteFile(tImagesDirPath + File.separator + imageName)) {
                        Log.e(CommonMethods.TAG, "Failed to delete image " + imageName);
                    }
                } catch (Exception e) {
                    Logger.exceptionLog("multiSelectedOptionsHasChanged: ", e);
                }
            }
        }
    }

    /**
     * Asks before editing a queued report. Continue marks it not queued and saves it as In
     * Progress. The edit that led here was not applied, so it has to be made again.
     */
    void updateQueuedReportMessage() {
        AlertDialog.Builder altBox = new AlertDialog.Builder(myContext);

        altBox.setMessage(CommonMethods.QUEUED_REPORT_MSG).setCancelable(false)
                .setPositiveButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setNegativeButton("Continue",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                bIsReportQueuedBefore = false;
                                bIsAnyChangeInReportAnswers = true;
                                saveReportsDictionaryIfAnyChange(false);
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = altBox.create();
        try {
            alert.show();
        } catch (Exception e) {

        }
    }

    /**
     * Confirms removal. isReportAction chooses between a repeated report section, reached through
     * pSelectedQuestion, and the action at actionIndex.
     */
    void deleteActionMessage(final boolean isReportAction, final int actionIndex) {
        AlertDialog.Builder altBox = new AlertDialog.Builder(myContext);

        altBox.setMessage(CommonMethods.CONFIRM_DELETE_SUB_ACTION_MSG).setCancelable(false)
                .setPositiveButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setNegativeButton("Continue",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (isReportAction) {
                                    deleteReportSubAction();
                                } else {
                                    deleteActionSubAction(actionIndex);
                                }
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = altBox.create();
        try {
            alert.show();
        } catch (Exception e) {
            Logger.exceptionLog("deleteActionMessage: ", e);
        }
    }

    /**
     * Removes by list position, saves the new actions array and redraws the action list.
     */
    void deleteActionSubAction(int listPos) {
        pActionsSourceArray.remove(listPos);
        bIsAnyChangeInReportAnswers = true;
        saveReportsDictionaryIfAnyChange(false);
        populateActionDetail();
    }

    /**
     * Removes the repeated section pSelectedQuestion from its chain when more than minRequired
     * copies would remain, using the previous node's limits. With a minimum of 1, three copies
     * allow removal and two do not. Later copies with the same id are renumbered down by one.
     */
    void deleteReportSubAction() {
        QuestionsData pPrevious, pNext, pCurrent;
        pPrevious = pSelectedQuestion.pPrevious;
        pCurrent = pSelectedQuestion;
        pNext = pSelectedQuestion.pNext;

        int tMaxLimit = pPrevious.maxRequired;
        int tMinLimit = pPrevious.minRequired;


        int totalSections = findNumberOdSectionsInTreeByQuestionID(pRootQuestion.pChildObject, pSelectedQuestion.pID);

        if (totalSections - 1 > tMinLimit) {       //  min limit check
            bIsAnyChangeInReportAnswers = true;
            if (pNext != null) {
                pNext.pPrevious = pPrevious;
            }
            pPrevious.pNext = pSelectedQuestion.pNext;

            totalSections--;
            // Once below the maximum again, the button flag moves to the previous node if the
            // removed one carried it.
            if (totalSections < tMaxLimit) { // max limit check

                if (pCurrent.bIsAddedNewSectionForIt) { // the removed section carried the flag, so the previous one takes it over
                    pPrevious.bIsAddedNewSectionForIt = true;
                }

            }
            // renumber the following sections of the same question
            while (pNext != null && pNext.pID.equalsIgnoreCase(pCurrent.pID)) {
                pNext.nSectionSeqNumber--;
                pNext = pNext.pNext;
            }

            cleanReportsTree(pCurrent.pChildObject);
            pReportSourceArray.clear();
            buildNewSourceTableArray(pRootQuestion);
            saveReportsDictionaryIfAnyChange(false);
            populateReportDetail();
        }
    }

    /**
     * Replaces the action list with the one in the response and sets the change flag, so the next
     * save writes it. Nothing is redrawn here.
     */
    public void updateScreenData(ResponseModel reportData) {
        if (reportData != null) {
            bIsAnyChangeInReportAnswers = true;
            pActionsSourceArray = reportData.reportActionsData;
        }
    }

    public ReportHeaderData getSelectedReportHeaderData() {
        return SelectedReportHeaderData;
    }

    void setHeaderLabelText() {
    }

    /**
     * Must be set before onViewCreated for the summary callback to fire while the files load.
     */
    public void setListner(FragmentListner Listner) {
        this.callback = Listner;
    }

    /**
     * Stores the expanded section indexes comma-joined, such as "0,4", under the report's file
     * name. commit writes synchronously.
     */
    private void setExpandedItemsIndicesInPreferences(List<String> indices) {
        StringBuilder indicesJoined = new StringBuilder();
        for (int i = 0; i < indices.size(); i++) {
            indicesJoined.append(indices.get(i));
            if (i < indices.size() - 1) {
                indicesJoined.append(',');
            }
        }

        context.getSharedPreferences("ExpandedItems", Context.MODE_PRIVATE).edit()
                .putString(SelectedReportHeaderData.pReportName, indicesJoined.toString()).commit();
    }

    /**
     * Reads the same key back; a missing or empty entry gives an empty list.
     */
    private List<String> getExpandedItemsIndicesFromPreferences() {
        List<String> indices = new ArrayList<>();
        String indicesJoined = context.getSharedPreferences("ExpandedItems", Context.MODE_PRIVATE).getString(SelectedReportHeaderData.pReportName, null);
        if (indicesJoined != null && indicesJoined.length() > 0) {
            indices.addAll(Arrays.asList(indicesJoined.split(",")));
        }
        return indices;
    }
}
