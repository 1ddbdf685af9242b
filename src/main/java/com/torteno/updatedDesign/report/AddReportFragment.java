package com.torteno.updatedDesign.report;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.torteno.CommonMethods;
import com.torteno.Item;
import com.torteno.MyPreferences;
import com.torteno.QuestionsData;
import com.torteno.R;
import com.torteno.ReportActionsData;
import com.torteno.ReportHeaderData;
import com.torteno.SectionItem;
import com.torteno.TemplateActivty;
import com.torteno.updatedDesign.BaseActivity;
import com.torteno.updatedDesign.BaseFragment;
import com.torteno.updatedDesign.Utils.AppLocation;
import com.torteno.updatedDesign.Utils.LocationRequestAlertDialog;
import com.torteno.updatedDesign.Utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddReportFragment extends BaseFragment {
    private View parentView;
    private TextView pReportHeadingTextView;
    private TextView pReportReleaseDateTextView;
    private TextView pReportVersionNumberTextView;
    private TextView pReportOverviewTextView;
    private TextView pReportTitleTextView;
    private Button pOverviewDocButton;
    private TextView pDeleteReportButton;
    private JSONObject pReportsDictionary;
    private final ArrayList<CharSequence> maptypes2 = new ArrayList<CharSequence>();
    private LayoutInflater linf;
    private int indexfiletype2;
    private String imagePath;
    private double longitude;
    private double latitude;
    private EditText pSelectedTextBlock = null;

    private QuestionsData pSelectedQuestion;
    private QuestionsData pRootQuestion;
    private JSONObject pTemplateDictionary;

    private final List<View> viewstoexpand = new ArrayList<View>();
    private final List<Integer> sections = new ArrayList<Integer>();

    private Context context;

    private int SelectedIndex = 1;
    private LinearLayout report_detail_layout1, report_detail_layout2, action_list_layout, action_detail_layout, report_buttons_layout;

    private LocationRequestAlertDialog locationRequestAlertDialog;
    private final ArrayList<QuestionsData> requiredQuestions = new ArrayList<QuestionsData>();
    private final ArrayList<ReportActionsData> requiredActions = new ArrayList<ReportActionsData>();
    private String csOverViewDoc;

    private ArrayList<ReportHeaderData> pTableDatasourceArray = new ArrayList<ReportHeaderData>();

    private MyPreferences myPreferences;
    private final String TAG = "AddReportFragment";

    private final ArrayList<AppLocation> locationRequestList = new ArrayList<>();

    private Map<String, ArrayList<ReportHeaderData>> pTableGroupedDic = new HashMap<String, ArrayList<ReportHeaderData>>();
    private ArrayList<Item> itemsList = new ArrayList<Item>();
    private LinearLayout tempImageLayout;
    private ReportHeaderData SelectedReportHeaderData;
    private ArrayList<ReportActionsData> pActionsSourceArray = new ArrayList<>();
    private ArrayList<QuestionsData> pReportSourceArray = new ArrayList<>();
    private boolean bIsReportQueuedBefore = false;
    private boolean bIsAnyChangeInReportAnswers = false;
    private String pReportName = "";

    private FragmentListner callback;

    public interface FragmentListner {
        void onReportTitle(String title);

    }

    @Override
    public View onCreateView(LayoutInflater linf, ViewGroup parent, Bundle savedInstanceState) {
        this.linf = linf;
        // The inflated view is kept and returned again when the fragment's view is recreated, so
        // its widgets keep their state.
        if (parentView == null) {
            parentView = linf.inflate(R.layout.fragment_report_detail_v2, parent, false);
        }
        context = getContext();
        return parentView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The report name is read before any data loads, because LoadReportDataByName compares
        // each file name with it to pass the title to the callback.
        pReportName = getLastSelectedReport();

        initViews();
        // Loading must run before grouping, since generateReportGroups builds itemsList from the
        // loaded headers.
        getReportsData();
        generateReportGroups();

        MyPreferences prefs = new MyPreferences(context);
        // The show_report flag is cleared here, so it triggers only once.
        if (TemplateActivty.show_report) {
            TemplateActivty.show_report = false;
        }

        action_detail_layout.setOnClickListener(v -> {
            ((BaseActivity) context).hideKeyboard();
        });

        action_list_layout.setOnClickListener(v -> {
            ((BaseActivity) context).hideKeyboard();
        });

        pDeleteReportButton.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
            // Delete is wired to the negative button and Cancel to the positive one, so swapping
            // these listeners swaps the dialog's meaning.
            builder.setMessage(CommonMethods.CONFIRM_DELETE_REPORT_MSG).setCancelable(false).setPositiveButton("Cancel", (dialog2, id) -> dialog2.cancel()).setNegativeButton("Delete", (dialog2, id) -> {
                proceedToDeleteReport();
                dialog2.cancel();
            });
            AlertDialog alert = builder.create();
            alert.show();
        });

        parentView.findViewById(R.id.queue_report_button).setOnClickListener(v -> {
            requiredQuestions.clear();
            requiredActions.clear();
            // The change flag is forced on so that queueing saves even when no answer was edited.
            bIsAnyChangeInReportAnswers = true;
            saveReportsDictionaryIfAnyChange(true);
        });

        // Reports are ordered by schedule date, latest first; section headers compare as equal
        Collections.sort(itemsList, (item1, item2) -> {
            if ((item1).isSection() || (item2).isSection()) {
                return 0;
            }

            ReportHeaderData p1 = (ReportHeaderData) item1;
            ReportHeaderData p2 = (ReportHeaderData) item2;
            // Schedule dates are compared as plain strings, so this order follows time only when
            // the stored text sorts the same way as the dates. A report without "scheddate" has ""
            // and sorts last.
            int diff = p2.pReportScheduleDate.compareTo(p1.pReportScheduleDate);
            return diff;
        });
        // Reversing moves the first section header to the end, and rotating by one brings it back
        // to the front. For example, [S, a, b, c] becomes [c, b, a, S] and then [S, c, b, a]. Only
        // the last element moves, so with several sections the other headers stay in reversed
        // positions.
        if (prefs.getLIST_ORDER()) {
            Collections.reverse(itemsList);
            Collections.rotate(itemsList, 1);
        }


        // The selection prefers the report name read at creation, then the stored last selection,
        // and otherwise falls back to the first row.
        String lastReport = getLastSelectedReport();
        if (pReportName != null && pReportName.length() > 0) {
            selectFirstRowOrNewlyAddedReportByName(pReportName);
        } else if (lastReport != null && lastReport.length() > 0) {
            selectFirstRowOrNewlyAddedReportByName(lastReport);
        } else
            configureView();
    }

    private void initViews() {
        maptypes2.add(getString(R.string.id_slect_image));
        maptypes2.add(getString(R.string.take_picture));
        myPreferences = new MyPreferences(context);
        // The data lists are replaced on every view creation, so reloading doesn't mix with rows
        // from an earlier load.
        pTableDatasourceArray = new ArrayList<ReportHeaderData>();
        pActionsSourceArray = new ArrayList<ReportActionsData>();
        pReportSourceArray = new ArrayList<QuestionsData>();
        pTableGroupedDic = new HashMap<String, ArrayList<ReportHeaderData>>();
        itemsList = new ArrayList<Item>();

        pReportHeadingTextView = (TextView) parentView.findViewById(R.id.text_heading);
        pReportTitleTextView = (TextView) parentView.findViewById(R.id.text_title_text);
        pReportVersionNumberTextView = (TextView) parentView.findViewById(R.id.text_version_text);
        pReportReleaseDateTextView = (TextView) parentView.findViewById(R.id.text_release_text);
        pReportOverviewTextView = (TextView) parentView.findViewById(R.id.text_overview_text);
        pOverviewDocButton = (Button) parentView.findViewById(R.id.overview_doc_button);

        report_detail_layout1 = (LinearLayout) parentView.findViewById(R.id.report_detail_layout1);
        report_detail_layout2 = (LinearLayout) parentView.findViewById(R.id.report_detail_layout2);
        action_list_layout = (LinearLayout) parentView.findViewById(R.id.action_list_layout);
        action_detail_layout = (LinearLayout) parentView.findViewById(R.id.action_detail_layout);
        report_buttons_layout = (LinearLayout) parentView.findViewById(R.id.report_buttons_layout);
        pDeleteReportButton = (TextView) parentView.findViewById(R.id.delete_report_button);
    }

    public Bitmap lessResolution(String filePath,
                                 int width, int height) {
        Logger.exceptionLog("control coming in function lessResolution ");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only reads outWidth and outHeight without allocating pixels.
        // inJustDecodeBounds must be switched off again before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(filePath, options);
    }

    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // An image that fits within both requested sizes is decoded at full size (sample size 1).
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = Math.round((float) height / (float) reqHeight);
            final int halfWidth = Math.round((float) width / (float) reqWidth);
            // The smaller of the two rounded ratios is used, so the sharper dimension wins. For
            // example, 4000x3000 into 1000x1000 gives ratios 4 and 3, and 3 is returned.
            inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
        }

        return inSampleSize;
    }

    public void expand(final View v) {
        // The target height is measured before the layout height is zeroed, because it can't be
        // read once the view is squeezed.
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targtetHeight = v.getMeasuredHeight();

        // Height is set to 0 before the view is made visible, so it doesn't appear at full size
        // for one frame.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the height goes back to WRAP_CONTENT, so later content changes
                // still resize the view.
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

        // The duration is one millisecond per dp of height. For example, 300 px at density 2 gives
        // 150 ms.
        a.setDuration((int) (targtetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    public void collapse(final View v) {
        // This uses the last measured height, so the view must have been laid out before
        // collapsing.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    // On the last frame the view is hidden instead of being set to height 0.
                    // expand resets the height on its next run.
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

    void selectFirstRowOrNewlyAddedReportByName(String reportName) {
        // Rows store file names with the extension, so a bare name gets ".json" appended before
        // matching.
        if (!reportName.endsWith(".json")) {
            reportName = reportName + ".json";
        }

        if (itemsList.size() > 0) {
            // This holds the index of the matching row, and -1 means none matched.
            int pReportScheduleDate = -1;
            if (reportName != null) {
                for (int i = 0; i < itemsList.size(); ++i) {
                    Item item = itemsList.get(i);
                    if (!item.isSection()) {
                        ReportHeaderData row = (ReportHeaderData) item;
                        if (row.pReportName.compareTo(reportName) == 0) {
                            pReportScheduleDate = i;
                            break;
                        }
                    }
                }
            }

            // A matching name selects that row directly.
            if (pReportScheduleDate >= 0) {
                SelectedIndex = pReportScheduleDate;
                readTemplateForThisReport(pReportScheduleDate);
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

    void hideDetailView() {
        pReportHeadingTextView.setText(CommonMethods.NO_REPORT_AVAILABLE);
        LinearLayout top_row_layout = (LinearLayout) parentView.findViewById(R.id.top_row_layout);
        LinearLayout version_row_layout = (LinearLayout) parentView.findViewById(R.id.version_row_layout);
        LinearLayout release_row_layout = (LinearLayout) parentView.findViewById(R.id.release_row_layout);
        LinearLayout receiving_layout = (LinearLayout) parentView.findViewById(R.id.receiving_layout);
        LinearLayout overview_layout = (LinearLayout) parentView.findViewById(R.id.overview_layout);

        top_row_layout.setVisibility(View.GONE);
        version_row_layout.setVisibility(View.GONE);
        release_row_layout.setVisibility(View.GONE);
        receiving_layout.setVisibility(View.GONE);
        overview_layout.setVisibility(View.GONE);
        report_buttons_layout.setVisibility(View.GONE);
    }

    void showDetailView() {
        LinearLayout top_row_layout = (LinearLayout) parentView.findViewById(R.id.top_row_layout);
        LinearLayout version_row_layout = (LinearLayout) parentView.findViewById(R.id.version_row_layout);
        LinearLayout release_row_layout = (LinearLayout) parentView.findViewById(R.id.release_row_layout);
        LinearLayout receiving_layout = (LinearLayout) parentView.findViewById(R.id.receiving_layout);
        LinearLayout overview_layout = (LinearLayout) parentView.findViewById(R.id.overview_layout);

        top_row_layout.setVisibility(View.VISIBLE);
        version_row_layout.setVisibility(View.VISIBLE);
        release_row_layout.setVisibility(View.VISIBLE);
        receiving_layout.setVisibility(View.VISIBLE);
        overview_layout.setVisibility(View.VISIBLE);
    }

    void getReportsData()
    {
        pTableDatasourceArray.clear();
        String csPath = CommonMethods.getReportDataDirPath(myContext);
        File file = new File(csPath);
        String[] filesArray = file.list();
        ArrayList<String> filesList = new ArrayList<String>();

        // Only ".json" files in the report directory count as reports. Other files are ignored.
        for (String fileName : filesArray) {
            if (fileName.endsWith(".json")) {
                filesList.add(fileName);
            }
        }

        for (int i = 0; i < filesList.size(); ++i) {
            LoadReportDataByName(filesList.get(i), csPath);
        }
    }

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

            // A file that reads back as null adds no row and logs nothing.
            if (object != null) {
                // org.json getString throws when a key is missing, so a file without any of these
                // keys is skipped whole by the catch below. Only "scheddate" and "answers" are
                // optional.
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
                // A missing schedule date stays "", and missing or empty answers leave an empty
                // list.
                if (object.has("scheddate"))
                    pReportScheduleDate = object.getString("scheddate");
                ArrayList<String> arrList = new ArrayList<String>();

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
                // reports its summary as the title. callback has to be set before the view is
                // created.
                if (pReportName.equalsIgnoreCase(fileName)) {
                    callback.onReportTitle(summary);
                }

                pTableDatasourceArray.add(pReportHeaderData);
            }
        } catch (Exception e) {
            Log.e(TAG, "LoadReportDataByName: Exception = " + e.getMessage());
        }
    }

    void generateReportGroups() {
        if (pTableGroupedDic != null)
            pTableGroupedDic.clear();
        // The first pass creates one empty list per category and keeps the first spelling seen
        // when two differ only in case. An empty or null category is filed as "Untitled".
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

            // The map holds the same list objects, so adding here fills the groups in place.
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

    public void populateFinalList() {
        itemsList.clear();

        // Reports are sorted by template name first, so each section lists them in that order.
        Collections.sort(pTableDatasourceArray, new Comparator<ReportHeaderData>() {
            @Override
            public int compare(ReportHeaderData item1, ReportHeaderData item2) {
                return item1.pTemplateName.compareToIgnoreCase(item2.pTemplateName);
            }
        });

        List<String> list = new LinkedList<String>(pTableGroupedDic.keySet());
        // Section keys are sorted in natural String order, which is case-sensitive.
        Collections.sort(list);

        // each category becomes a section header followed by its reports
        for (String key : list) {
            // Each category becomes a section header followed by the reports whose category equals
            // it, ignoring case.
            itemsList.add(new SectionItem(key));
            for (ReportHeaderData pdata : pTableDatasourceArray) {
                String category = key;
                if (category.equalsIgnoreCase(pdata.pTemplateCategory))
                    itemsList.add(pdata);
            }
        }
    }

    void configureView() {
        if (itemsList != null && itemsList.size() > 0) {
            // Index 1 is the first report, because index 0 is always a section header.
            readTemplateForThisReport(1);
            populateReportDetail();
        } else {
            setHeaderLabelText();
        }
    }

}
