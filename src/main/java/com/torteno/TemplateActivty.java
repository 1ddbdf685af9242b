/*
 * Builds the template browser screen: header JSON files from the template header directory become
 * TemplateHeaderData rows, which are grouped by category into one flat itemsList of SectionItem
 * headers, each followed by its templates, and shown through TemplateListAdapter in a sliding menu
 * beside a detail panel. onCreate runs the pipeline in a fixed order: load, group and flatten,
 * sort each section by release date, restore the last selection, optionally reverse each section,
 * and only then build the adapter over itemsList. Choosing a row fills the detail panel and slides
 * the menu away. The panel's use button writes an empty report JSON for the chosen template and
 * opens the report editor. itemsList and SelectedTemplateData are shared by the list callbacks,
 * the search watcher and the detail panel.
 */
package com.torteno;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.torteno.updatedDesign.BaseActivity;
import com.torteno.updatedDesign.dashboard.MainActivity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

public class TemplateActivty extends BaseActivity {
    LinearLayout template_linear;
    RelativeLayout no_template_relative;
    EditText search_text;
    ImageView clear_search;
    ListView template_list;
    View menu;
    View temp_detail;
    Button template_button, send_recive_button, actions_button, reports_button;
    SharedPreferences app_preferences;
    MyHorizontalScrollView scrollView;
    private GoogleApiClient client;
    MyPreferences myPreferences;
    int search_click = 0;
    TextView search_category_text;
    /**
     * All template headers that parsed; LoadTemplatesHeaderData clears and refills it, and
     * populateFinalList re-sorts it by title.
     */
    ArrayList<TemplateHeaderData> pTableDatasourceArray;
    /**
     * Template shown in the detail panel. Only populateTemplateDetail sets it, and the use button
     * and generateEmpryReportForThisTemplate read it, so it is null until a template row has been
     * shown.
     */
    TemplateHeaderData SelectedTemplateData;
    /**
     * Maps each category key to a template list; populateFinalList uses only its key set to build
     * the sections.
     */
    Map<String, ArrayList<TemplateHeaderData>> pTableGroupedDic;
    /**
     * Flat list mixing SectionItem headers and TemplateHeaderData rows, with each header placed
     * before its templates; list positions index into it.
     */
    ArrayList<Item> itemsList, searchItemsList = new ArrayList<>();
    TemplateListAdapter adapter;
    List<String> sortedKeys;

    /**
     * Static flag that this class only ever sets to true, just before the report editor is opened
     * from the use button.
     */
    public static Boolean show_report = false;
    /**
     * Counts header files whose required JSON keys failed to read; it is never reset, so repeated
     * loads add to it.
     */
    int count = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(TemplateActivty.this);
        // The horizontal scroll view is the whole content; menu and temp_detail are inflated on
        // their own and handed to it later through initViews.
        scrollView = (MyHorizontalScrollView) inflater.inflate(
                R.layout.activity_template, null);
        setContentView(scrollView);

        addExceptionConfiguration();

        myPreferences = new MyPreferences(TemplateActivty.this);
        app_preferences = PreferenceManager
                .getDefaultSharedPreferences(TemplateActivty.this);

        pTableDatasourceArray = new ArrayList<>();
        pTableGroupedDic = new HashMap<>();
        itemsList = new ArrayList<>();
        menu = inflater.inflate(R.layout.horz_scroll_menu, null);
        // Stays hidden until the first slide click, where ClickListenerForScrolling makes it
        // visible.
        menu.setVisibility(View.INVISIBLE);
        temp_detail = inflater.inflate(R.layout.template_detail, null);
        template_button = temp_detail
                .findViewById(R.id.template_button);

        template_linear = temp_detail
                .findViewById(R.id.template_linear);
        no_template_relative = temp_detail
                .findViewById(R.id.no_template_relative);
        clear_search = menu.findViewById(R.id.clear_serch);
        // The LAST_USE preference decides which of the two panel states shows first: the template
        // details or the no-template placeholder.
        if (myPreferences.getLAST_USE()) {
            no_template_relative.setVisibility(View.GONE);
        } else {
            template_linear.setVisibility(View.GONE);
        }
        template_list = menu.findViewById(R.id.list);
        search_text = menu.findViewById(R.id.searchtemplate);

        search_category_text = menu
                .findViewById(R.id.search_category_text);

        search_text
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {

                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {

                        // The Next action hides the keyboard and consumes the event; any other
                        // action returns false and gets default handling.
                        if (actionId == EditorInfo.IME_ACTION_NEXT) {

                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            return true;

                        }

                        return false;

                    }

                });
        search_text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // clear_search and item clicks switch focus off; a touch turns it back on, and
                // returning false lets the field still handle the touch normally.
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                return false;
            }
        });
        search_text.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
                // Relies on adapter being assigned near the end of onCreate, because every text
                // change dereferences it.
                String text = search_text.getText().toString()
                        .toLowerCase(Locale.getDefault());
                adapter.filter(text);
                String newText = text.toLowerCase(Locale.getDefault());
                // Keeps itemsList in step with the search text, since item clicks pass list
                // positions to populateTemplateDetail, which indexes itemsList. Empty text
                // restores every row from adapter.arraylist. A header is kept only when its own
                // title contains the text: typing pump keeps a Pumps header and a Pump valve row,
                // but drops a Valves header even though that row sits under it.
                itemsList.clear();
                if (newText.length() == 0) {
                    itemsList.addAll(adapter.arraylist);
                    Log.e("LENGTH", "reset");
                } else {
                    for (Item temp : adapter.arraylist) {

                        if (temp.isSection()) {

                            SectionItem sectionItem = (SectionItem) temp;

                            if (sectionItem.getTitle().toLowerCase(Locale.getDefault())
                                    .contains(newText)) {

                                itemsList.add(sectionItem);
                            }
                        } else {

                            TemplateHeaderData pTableRowData = (TemplateHeaderData) temp;

                            if (pTableRowData.pTemplateTitle.toLowerCase(Locale.getDefault())
                                    .contains(newText)) {
                                itemsList.add(pTableRowData);
                            }
                        }

                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });

        clear_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged with an empty string, which restores the
                // full list.
                search_text.setText("");

                try {
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);

                    View currentFocusedView = getCurrentFocus();
                    if (currentFocusedView != null) {
                        inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(),
                                0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Focus stays off until the next touch on the field turns it back on.
                search_text.setFocusable(false);
            }

        });
        TextView headingMainPage = menu
                .findViewById(R.id.text_heading);
        headingMainPage.setText("Templates");


        // This button, and the actions, reports and home buttons below, starts another screen and
        // then finishes this one, so Back does not return here.
        send_recive_button = temp_detail.findViewById(R.id.send_button);
        send_recive_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendRecievActivity = new Intent(TemplateActivty.this,
                        SendReciveActivity.class);
                startActivity(sendRecievActivity);
                finish();
            }
        });
        actions_button = temp_detail.findViewById(R.id.actions_button);
        actions_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent actionActivity = new Intent(TemplateActivty.this,
                        ActionActivity.class);
                startActivity(actionActivity);
                finish();

            }
        });
        reports_button = temp_detail.findViewById(R.id.reports_button);
        reports_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent reportActivity = new Intent(TemplateActivty.this,
                        com.torteno.updatedDesign.report.AddEditReportActivity.class);
                // Passes an empty ReportName, unlike the use button, which passes the name of the
                // report file it has just written.
                reportActivity.putExtra("ReportName", "");
                startActivity(reportActivity);
                finish();
            }
        });
        Button home_btn = menu.findViewById(R.id.home_button);
        home_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent dashBoardActivity = new Intent(TemplateActivty.this,
                        MainActivity.class);
                startActivity(dashBoardActivity);
                finish();
            }

        });

        template_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {

                Log.e(CommonMethods.TAG, "Item #" + position + "is clicked");

                // Hides the keyboard and drops search focus before the chosen row is shown.
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                View currentFocusedView = getCurrentFocus();
                if (currentFocusedView != null) {
                    inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(),
                            0);
                }

                search_text.setFocusable(false);
                no_template_relative.setVisibility(View.GONE);

                template_linear.setVisibility(View.VISIBLE);

                // Fills the panel from itemsList at this position; the position of a section
                // header leaves the panel unchanged.
                populateTemplateDetail(position);
                // While the menu is out, a slide click scrolls back to the detail panel, because
                // ClickListenerForScrolling flips menuOut on each click.
                template_button.performClick();
                Item listItem = adapter.searchList.get(position);
                if (listItem.isSection()) {
                    SectionItem si = (SectionItem) listItem;
                }

            }
        });

        // Order matters: the groups and itemsList must exist before the per-section sort, the
        // selection lookup and the adapter below.
        LoadTemplatesHeaderData();
        generateTemplateGroups();
        // Puts the newest release date first by comparing the date strings in reverse; for the
        // yyyy-MM-dd form that populateTemplateDetail parses, string order matches date order.
        // Collections.sort is stable, so templates with equal dates keep the title order set in
        // populateFinalList.
        Comparator<Item> byRelease = new Comparator<Item>() {
            public int compare(Item o1, Item o2) {
                if (o1.isSection() || o2.isSection()) {
                    return 0;
                }

                TemplateHeaderData e1 = (TemplateHeaderData) o1;
                TemplateHeaderData e2 = (TemplateHeaderData) o2;
                int value = e2.pTemplateReleaseDate
                        .compareTo(e1.pTemplateReleaseDate);
                return value;

            }
        };
        // Sorted section by section: headers compare equal to everything, so one sort over the
        // whole list moved templates under other categories.
        for (int start = 0, end = 1; end <= itemsList.size(); end++) {
            // For [S, a, b, T, c], end reaches T at 3 and indexes 1 to 2 are sorted; start becomes
            // 3, then end reaches the size 5 and index 4 alone is sorted. An empty list skips the
            // loop.
            if (end == itemsList.size() || itemsList.get(end).isSection()) {
                Collections.sort(itemsList.subList(start + 1, end), byRelease);
                start = end;
            }
        }

        // Restores the template last chosen here, which populateTemplateDetail stored, matched by
        // file name. This runs before the optional reversal, which does no harm, because only the
        // row's data is kept and not its index.
        String LastSelectedTemplate = getLastSelectedTemplate();
        selectFirstRowOrPreviousTemplateByName(LastSelectedTemplate);

        if (myPreferences.getLIST_ORDER()) {
            // Each section's rows are reversed in place, so every template stays under its own
            // category: [S, a, b, T, c] becomes [S, b, a, T, c].
            for (int start = 0, end = 1; end <= itemsList.size(); end++) {
                if (end == itemsList.size() || itemsList.get(end).isSection()) {
                    Collections.reverse(itemsList.subList(start + 1, end));
                    start = end;
                }
            }
        }
        // The adapter is created only now, over the final itemsList.
        adapter = new TemplateListAdapter(TemplateActivty.this,
                itemsList);
        template_list.setAdapter(adapter);
        template_button.setOnClickListener(new ClickListenerForScrolling(
                scrollView, menu));
        // Array order is scroll order: the menu sits on the left at index 0 and the detail panel
        // at index 1.
        View[] children = new View[]{menu, temp_detail};

        // Scroll to app (view[1]) when layout finished.
        int scrollToViewIdx = 1;
        scrollView.initViews(children, scrollToViewIdx,
                new SizeCallbackForMenu(template_button));

        // Built here so that onStart can connect it.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Installs CustomExceptionHandler, with the log directory path, as the process-wide default
     * handler only when the current default is not already one, so reopening this screen leaves an
     * existing instance in place.
     */
    public void addExceptionConfiguration() {
        Thread.UncaughtExceptionHandler currentHandler = Thread
                .getDefaultUncaughtExceptionHandler();
        if (!(currentHandler instanceof CustomExceptionHandler)) {

            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(
                    CommonMethods.getLogDirPath(TemplateActivty.this), ""));
        }
    }

    /**
     * Rebuilds pTableDatasourceArray from the .json files in the template header directory. A file
     * that reads as null is skipped. A file missing any key read with getString throws
     * JSONException, adds to count and is skipped, so one bad file does not stop the rest.
     * allowadhocreport is optional and becomes Y when missing or empty.
     */
    void LoadTemplatesHeaderData() {

        pTableDatasourceArray.clear();
        JSONObject currentTemplateObj;

        String templateDir = CommonMethods
                .getTemplateHeaderDirPath(TemplateActivty.this);
        File folder = new File(templateDir);
        String[] list = folder.list();
        ArrayList<String> filteredList = new ArrayList<>();
        for (String fname : list) {
            if (fname.endsWith(".json")) {
                filteredList.add(fname);

            }
        }
        Log.e("JSONTemplate", filteredList.toString());
        try {
            for (int i = 0; i < filteredList.size(); i++) {
                String item = filteredList.get(i);
                currentTemplateObj = CommonMethods.readJasonFromFile(templateDir
                        + File.separator + item);
                Log.e("JSONTemplate", String.valueOf(currentTemplateObj));
                if (currentTemplateObj != null) {


                    try {

                        String template_id = currentTemplateObj.getString("_id");
                        String template_uri = currentTemplateObj.getString("_uri");
                        // The stored file name comes from the _uri value, not from the header
                        // file's own name; the last-selection lookup matches against it.
                        String template_file_name = CommonMethods.getFileName(template_uri);
                        String template_category = currentTemplateObj.getString("category");
                        String template_title = currentTemplateObj.getString("title");
                        String template_version = currentTemplateObj.getString("version");
                        String template_overview = currentTemplateObj.getString("overview");
                        String template_status = currentTemplateObj.getString("status");
                        String template_subcategory = currentTemplateObj.getString("subcategory");
                        String template_releasedate = currentTemplateObj.getString("releasedate");
                        String template_allowadhocreport = currentTemplateObj.optString("allowadhocreport");
                        if (template_allowadhocreport == null || template_allowadhocreport.isEmpty())
                            template_allowadhocreport = "Y";
                        TemplateHeaderData mainDataItem = new TemplateHeaderData(
                                template_id, template_file_name, template_uri,
                                template_category, template_title, template_version,
                                template_overview, template_status,
                                template_subcategory, template_releasedate,
                                template_allowadhocreport);

                        pTableDatasourceArray.add(mainDataItem);

                    } catch (JSONException e) {
                        count++;
                        e.printStackTrace();
                    }
                }

            }
            Log.e("FailedTem", "Total Template: " + filteredList.size() + ":  Failed To Load _id:  " + count);
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Makes one key per category, with null or empty treated as Untitled and keys compared
     * ignoring case, so Safety and safety share whichever spelling appears first. Each template is
     * then appended to its key's list, and populateFinalList flattens the result.
     */
    void generateTemplateGroups() {

        if (pTableGroupedDic != null) {
            pTableGroupedDic.clear();
        }

        for (int i = 0; i < pTableDatasourceArray.size(); i++) {
            String pTabGrpKey = pTableDatasourceArray.get(i).pTemplateCategory;

            if (pTabGrpKey == null || pTabGrpKey.length() <= 0) {
                pTabGrpKey = "Untitled";
            }

            boolean isKeyExists = false;

            List<String> keyList = new LinkedList<>(pTableGroupedDic.keySet());

            for (String listCurrentKey : keyList) {
                if (listCurrentKey.equalsIgnoreCase(pTabGrpKey)) {
                    isKeyExists = true;
                    break;
                }
            }

            if (isKeyExists == false) {
                ArrayList<TemplateHeaderData> pTabRowList = new ArrayList<>();
                pTableGroupedDic.put(pTabGrpKey, pTabRowList);
            }
        }

        for (TemplateHeaderData dataItem : pTableDatasourceArray) {
            String dataItemCatKey = dataItem.pTemplateCategory;

            if (dataItemCatKey == null || dataItemCatKey.length() <= 0) {
                dataItemCatKey = "Untitled";
            }

            ArrayList<TemplateHeaderData> dataItemGroupList = pTableGroupedDic.get(dataItemCatKey);

            if (dataItemGroupList == null) {
                dataItemGroupList = new ArrayList<>();
                dataItemGroupList.add(dataItem);
            } else {
                dataItemGroupList.add(dataItem);
            }
        }

        populateFinalList();
    }

    /**
     * Fills itemsList with one section header per category key in sorted order, each followed by
     * its templates in title order ignoring case. Keys sort case-sensitively, so uppercase
     * initials come before lowercase ones. Every key comes from a template, so each header has at
     * least one row after it.
     */
    public void populateFinalList() {
        itemsList.clear();

        Collections.sort(pTableDatasourceArray,
                new Comparator<TemplateHeaderData>() {
                    public int compare(TemplateHeaderData f1,
                                       TemplateHeaderData f2) {
                        return f1.pTemplateTitle
                                .compareToIgnoreCase(f2.pTemplateTitle);
                    }
                });

        sortedKeys = new LinkedList<>(pTableGroupedDic.keySet());
        Collections.sort(sortedKeys);

        for (String key : sortedKeys) {

            itemsList.add(new SectionItem(key));

            for (TemplateHeaderData dataItem : pTableDatasourceArray) {
                // Templates without a category belong to the "Untitled" section.
                if (key.equalsIgnoreCase(dataItem.pTemplateCategory == null || dataItem.pTemplateCategory.length() <= 0 ? "Untitled" : dataItem.pTemplateCategory)) {
                    itemsList.add(dataItem);
                }
            }
        }

    }

    /**
     * Shows the first template row whose file name equals previousFile, ignoring case. With a null
     * name or no match it shows index 1, which is always a template, because every section has at
     * least one row. An empty itemsList shows nothing.
     */
    void selectFirstRowOrPreviousTemplateByName(String previousFile) {

        int tableSelectionPos = -1;

        if (previousFile != null) {

            for (int i = 0; i < itemsList.size(); i++) {
                Item listItem = itemsList.get(i);

                if (listItem.isSection() == false) {
                    TemplateHeaderData dataItem = (TemplateHeaderData) listItem;

                    if (dataItem.pTemplateFileName.equalsIgnoreCase(previousFile)) {
                        tableSelectionPos = i;

                        break;
                    }
                }
            }
        }

        if (tableSelectionPos >= 0) {

            populateTemplateDetail(tableSelectionPos);
        } else {
            if (itemsList.size() > 0) {

                // Index 0 holds the first section header
                populateTemplateDetail(1);
            }
        }
    }

    /**
     * Sizes the two scroll children: the detail panel gets the full width and height, while the
     * menu at index 0 gets the width minus btnWidth, leaving a strip for the slide button.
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
            // onGlobalLayout must run before getViewSize; otherwise btnWidth is 0 and the menu
            // takes the full width. A 120 px button gives 150, so a 1080 px screen yields a 930 px
            // menu.
            btnWidth = btnSlide.getMeasuredWidth() + 30;
            System.out.println("btnWidth=" + btnWidth);
        }

        @Override
        public void getViewSize(int idx, int w, int h, int[] dims) {
            dims[0] = w;
            dims[1] = h;
            final int menuIdx = 0;
            if (idx == menuIdx) {
                dims[0] = w - btnWidth;
            }
        }
    }

    /**
     * Toggles between the menu and the detail panel. menuOut starts false because the view first
     * scrolls to the detail panel; one click scrolls to x 0 to show the menu, and the next scrolls
     * by the menu's measured width back to the panel.
     */
    static class ClickListenerForScrolling implements View.OnClickListener {
        HorizontalScrollView scrollView;
        View menu;

        public ClickListenerForScrolling(HorizontalScrollView scrollView, View menu) {
            super();
            this.scrollView = scrollView;
            this.menu = menu;
        }

        boolean menuOut = false;

        @Override
        public void onClick(View v) {
            String str = "Slide " + new Date();
            System.out.println(str);

            int menuWidth = menu.getMeasuredWidth();

            // The menu starts INVISIBLE in onCreate, so every click makes it visible before
            // scrolling.
            menu.setVisibility(View.VISIBLE);

            if (!menuOut) {
                scrollView.smoothScrollTo(0, 0);
            } else {

                scrollView.smoothScrollTo(menuWidth, 0);
            }
            menuOut = !menuOut;
        }
    }

    /**
     * Writes a new report JSON for SelectedTemplateData into the report data directory and returns
     * its file name, a millisecond timestamp plus .json, such as 1234567890123.json. The report
     * starts as Scheduled, with empty id, uri, reference and schedule date, a copy of the template
     * header fields and an empty answers array. With no template selected it writes nothing and
     * returns an empty string.
     */
    String generateEmpryReportForThisTemplate() {

        if (SelectedTemplateData != null) {

            String pReportFileName = "";

            pReportFileName = System.currentTimeMillis() + ".json";

            try {

                JSONObject reportAnswersObj = new JSONObject();

                //Adding Basic Information
                reportAnswersObj.put("_id", "");
                reportAnswersObj.put("_uri", "");
                reportAnswersObj.put("reference", "");
                reportAnswersObj.put("summary", SelectedTemplateData.pTemplateTitle);
                reportAnswersObj.put("status", "Scheduled");
                reportAnswersObj.put("scheddate", "");

                //Adding Template Information
                JSONObject templateObj = new JSONObject();
                JSONArray answersArr = new JSONArray();


                templateObj.put("_uri", SelectedTemplateData.pTemplateURI);
                templateObj.put("category", SelectedTemplateData.pTemplateCategory);
                templateObj.put("subcategory", SelectedTemplateData.pTemplateSubcategory);
                templateObj.put("title", SelectedTemplateData.pTemplateTitle);
                templateObj.put("version", SelectedTemplateData.pTemplateVersion);
                templateObj.put("overview", SelectedTemplateData.pTemplateOverview);
                templateObj.put("status", SelectedTemplateData.pTemplateStatus);
                templateObj.put("releasedate", SelectedTemplateData.pTemplateReleaseDate);
                reportAnswersObj.put("template", templateObj);
                reportAnswersObj.put("answers", answersArr);


                String reportDir = CommonMethods
                        .getReportDataDirPath(TemplateActivty.this);
                String path = reportDir + File.separator + pReportFileName;

                CommonMethods.wirteJasonInFile(path, reportAnswersObj);


            } catch (JSONException e) {
                e.printStackTrace();
            }

            return pReportFileName;

        }
        return "";
    }

    /**
     * Shows the template at this itemsList position in the detail panel and records its file name
     * as the last selected template; a section header position does nothing.
     */
    void populateTemplateDetail(int position) {
        Item listItem = itemsList.get(position);

        if (listItem.isSection() == false) {

            try {
                SelectedTemplateData = (TemplateHeaderData) listItem;

                if (SelectedTemplateData != null) {

                    setLastSelectedTemplate(SelectedTemplateData.pTemplateFileName);

                    TextView heading = temp_detail
                            .findViewById(R.id.text_heading);
                    TextView title = temp_detail
                            .findViewById(R.id.text_title_text);
                    TextView version = temp_detail
                            .findViewById(R.id.text_version_text);
                    TextView release = temp_detail
                            .findViewById(R.id.text_release_text);
                    TextView overview = temp_detail
                            .findViewById(R.id.text_overview_text);

                    heading.setText(SelectedTemplateData.pTemplateTitle);
                    title.setText(SelectedTemplateData.pTemplateTitle);
                    version.setText(SelectedTemplateData.pTemplateVersion);
                    overview.setText(SelectedTemplateData.pTemplateOverview);


                    Button use_template_button = temp_detail.findViewById(R.id.use_template_button);
                    // Ad hoc reports are offered only for templates that are neither Archived nor
                    // flagged N, with both compared ignoring case.
                    if (SelectedTemplateData.pTemplateStatus.equalsIgnoreCase("Archived") || SelectedTemplateData.pTemplateAllowAdhocReport.equalsIgnoreCase("N")) {
                        use_template_button.setVisibility(View.GONE);
                    } else {
                        use_template_button.setVisibility(View.VISIBLE);
                    }
                    if (use_template_button != null) {
                        // The listener is replaced on each call and reads SelectedTemplateData at
                        // click time, so it acts on whichever template is shown then.
                        use_template_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                String file_name = CommonMethods.getFileName(SelectedTemplateData.pTemplateURI);
                                // The template's full data file sits in the template data
                                // directory under the name taken from its URI; if that file is
                                // absent, no report is created.
                                String templateDir = CommonMethods.getTemplateDataDirPath(TemplateActivty.this) + File.separator + file_name;
                                File templateFile = new File(templateDir);
                                if (templateFile.exists()) {
                                    String report_name = generateEmpryReportForThisTemplate();
                                    // The report screen opens on the last selected report.
                                    setLastSelectedReport(report_name);
                                    show_report = true;
                                    Intent reportActivity = null;
                                    try {
                                        reportActivity = new Intent(TemplateActivty.this, com.torteno.updatedDesign.report.AddEditReportActivity.class);
                                        reportActivity.putExtra("ReportName", report_name);
                                        startActivity(reportActivity);
                                        finish();
                                    } catch (Exception e) {

                                    }
                                } else {
                                    toast("Template not downloaded correctly");
                                }

                            }
                        });
                    }
                    String releaseDateStr = SelectedTemplateData.pTemplateReleaseDate;

                    // An empty release date leaves the release text of the previously shown
                    // template. Otherwise yyyy-MM-dd is reformatted as the full month name, a
                    // two-digit day and a four-digit year. A ParseException is caught below, after
                    // the other fields have already been filled.
                    if (releaseDateStr.length() > 0) {

                        Date releaseDate;

                        releaseDate = new SimpleDateFormat("yyyy-MM-dd")
                                .parse(releaseDateStr);
                        SimpleDateFormat curFormater = new SimpleDateFormat("MMMM dd, yyyy");
                        String dateStr = curFormater.format(releaseDate);

                        release.setText(dateStr);
                    }

                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "TemplateActivty Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.torteno/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "TemplateActivty Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.torteno/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }
}
