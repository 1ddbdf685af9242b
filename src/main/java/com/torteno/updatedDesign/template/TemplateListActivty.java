/*
 * Builds the template list screen from the JSON header files in the template header directory.
 * Each file becomes a TemplateHeaderData, templates are grouped under category keys, and
 * populateFinalList flattens them into itemsList as a section row followed by its templates.
 * loadingTemplatesFromFiles runs that chain, reorders the rows and hands itemsList to a new
 * TemplateListAdapter; it runs on creation and on each swipe refresh. The search box filters the
 * adapter and rebuilds itemsList to the same matches. After the first load, the last selected
 * template name is looked up among the rows and saved again, or row 1 is tried instead.
 */
package com.torteno.updatedDesign.template;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torteno.CommonMethods;
import com.torteno.Item;
import com.torteno.MyPreferences;
import com.torteno.R;
import com.torteno.SectionItem;
import com.torteno.TemplateHeaderData;
import com.torteno.updatedDesign.BaseActivity;
import com.torteno.updatedDesign.Utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class TemplateListActivty extends BaseActivity {

    /**
     * Maps each category key to a list of templates, with keys deduplicated ignoring case;
     * populateFinalList reads only its keys.
     */
    private final Map<String, ArrayList<TemplateHeaderData>> pTableGroupedDic = new HashMap<>();
    /**
     * Holds every template parsed by LoadTemplatesHeaderData and is cleared at the start of each
     * load.
     */
    private final ArrayList<TemplateHeaderData> pTableDatasourceArray = new ArrayList<>();
    /**
     * Holds the flattened display rows, with sections and templates interleaved; each new adapter
     * copies it when built.
     */
    private final ArrayList<Item> itemsList = new ArrayList<>();
    private TemplateListAdapter adapter;
    private RecyclerView templateList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_v2);
        init();
    }

    private void init() {
        ((TextView) findViewById(R.id.tvTitleCenter)).setText(getString(R.string.id_templates));
        templateList = findViewById(R.id.list);
        initSearch();
        loadingTemplatesFromFiles();
        // Runs after the load because it searches itemsList; getLastSelectedTemplate supplies the
        // name saved by an earlier visit.
        selectFirstRowOrPreviousTemplateByName(getLastSelectedTemplate());
        initSwipeRefreshView();
    }

    private void initSwipeRefreshView() {
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.update_status_blue, R.color.colorPrimary_aux, R.color.colorAccent_aux, R.color.error_status_red);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(true);
            // Reloading rebuilds itemsList and creates a new adapter, which also replaces the
            // static TemplateListAdapter.arraylist that the search listener reads.
            loadingTemplatesFromFiles();
            /* Keep the refresh animation for half a second */
            new Handler().postDelayed(() -> swipeRefreshLayout.setRefreshing(false), 500);
        });
    }

    private void loadingTemplatesFromFiles() {
        LoadTemplatesHeaderData();
        generateTemplateGroups();
        // Template rows go newest release date first by plain string compare, which follows date
        // order for yyyy-MM-dd text. Any pair involving a section compares as equal, so rows keep
        // to their sections only because populateFinalList has already put them in this order.
        Collections.sort(itemsList, (item1, item2) -> {
            if(!item1.isSection() && !item2.isSection()){
                TemplateHeaderData item = (TemplateHeaderData) item1;
                TemplateHeaderData nextItem = (TemplateHeaderData) item2;
                return nextItem.pTemplateReleaseDate.compareTo(item.pTemplateReleaseDate);
            }else{
                return 0;
            }
        });
        MyPreferences preferences = new MyPreferences(this);
        // When true, the loop below reverses each section's rows, turning newest-first into
        // oldest-first.
        boolean listOrder = preferences.getLIST_ORDER();
        // Each section's rows are reversed in place, so every template stays under its own
        // category: [S, a, b, T, c] becomes [S, b, a, T, c].
        if (listOrder) {
            int sectionRow = 0;
            // i runs one past the last index so the final section is reversed too; sectionRow
            // starts at 0 because row 0 is taken as a header.
            for (int i = 1; i <= itemsList.size(); i++) {
                if (i == itemsList.size() || itemsList.get(i).isSection()) {
                    Collections.reverse(itemsList.subList(sectionRow + 1, i));
                    sectionRow = i;
                }
            }
        }
        // A new adapter is built on every load, so any filter applied to the old one is dropped.
        initRecyclerView();
    }


    private void initSearch() {
        EditText searchTemplate = findViewById(R.id.searchtemplate);
        searchTemplate.setImeActionLabel("Search", EditorInfo.IME_ACTION_DONE);
        searchTemplate.setOnEditorActionListener((v, actionId, event) -> {
            // Only the IME next action hides the keyboard and is consumed; other actions go to
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                hideKeyboard();
                return true;
            } else {
                return false;
            }
        });

        // Returning false lets the touch reach the field; focus is switched back on here after the
        // clear button turned it off.
        searchTemplate.setOnTouchListener((v, event) -> {
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            return false;
        });

        searchTemplate.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is lower-cased with the default locale, like every title it is matched
                // against.
                String text = searchTemplate.getText().toString().toLowerCase(Locale.getDefault());
                adapter.filter(text);

                text = text.toLowerCase(Locale.getDefault());
                // itemsList is rebuilt with the same rules that adapter.filter applies, so it
                // holds the rows now shown. Sections and templates are each kept on their own
                // title, so a header can stay without any template, and a template can stay
                // without its header.
                itemsList.clear();
                if (text.length() == 0) {
                    itemsList.addAll(TemplateListAdapter.arraylist);
                    Log.e("LENGTH","reset");
                } else {
                    for (Item wp : TemplateListAdapter.arraylist) {
                        if(wp.isSection()){
                            SectionItem sectionItem = (SectionItem) wp;
                            if (sectionItem.getTitle().toLowerCase(Locale.getDefault()).contains(text)) {
                                itemsList.add(sectionItem);
                            }
                        }else{
                            TemplateHeaderData item = (TemplateHeaderData) wp;
                            if (item.pTemplateTitle.toLowerCase(Locale.getDefault()).contains(text)) {
                                itemsList.add(item);
                            }
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        /*clear_serch button action*/
        findViewById(R.id.clear_serch).setOnClickListener(view -> {
            // Clearing the text fires onTextChanged with empty text, which restores every row.
            searchTemplate.setText("");
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                View view1 = getCurrentFocus();
                if (view1 != null) {
                    imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Turning focus off keeps the keyboard from returning until the touch listener enables
            // it again.
            searchTemplate.setFocusable(false);
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.backImg) {
            finish();
        }
    }

    private void initRecyclerView() {
        Logger.errorLog("initRecyclerView fun called list size  = " + itemsList.size());
        TextView tvNoRecordFound = findViewById(R.id.tvNoRecordFound);
        tvNoRecordFound.setText(getString(R.string.id_no_template_found));
        // The no-record message shows only when itemsList is empty, for example when the header
        // directory has no .json files.
        tvNoRecordFound.setVisibility((itemsList.size() > 0) ? View.GONE : View.VISIBLE);
        adapter = new TemplateListAdapter(this, itemsList);
        templateList.setLayoutManager(new LinearLayoutManager(this));
        templateList.setAdapter(adapter);
    }

    void LoadTemplatesHeaderData() {
        pTableDatasourceArray.clear();
        String cTemplateHeaderJsonDirPath = CommonMethods.getTemplateHeaderDirPath(this);
        File file = new File(cTemplateHeaderJsonDirPath);
        final String[] files = file.list();
        List<String> filesAtSourceCatTemp = new ArrayList<>();

        // Only names ending in .json are read; other entries in the directory are skipped.
        for (final String s : files) { //Take fileName(xxxxxx.json) and draw path
            if (s.endsWith(".json")) filesAtSourceCatTemp.add(s);
        }
        Log.e("JSONTemplate", filesAtSourceCatTemp.toString());
        // The try wraps the whole loop, so a file missing a required key makes getString throw and
        // stops the load; templates already added stay in pTableDatasourceArray.
        try {
            for (int i = 0; i < filesAtSourceCatTemp.size(); i++) {
                String fileName = filesAtSourceCatTemp.get(i);
                String cTemplatePathToRead_ForListDisplay = cTemplateHeaderJsonDirPath + File.separator + fileName; //path is getting generated
                Log.d(TAG, TAG + " path to read when making template list for template screen " + cTemplatePathToRead_ForListDisplay);
                JSONObject jsonObject = CommonMethods.readJasonFromFile(cTemplatePathToRead_ForListDisplay);
                Log.e("JSONTemplate", String.valueOf(jsonObject));
                // A file for which readJasonFromFile returns null is skipped without stopping the
                // loop.
                if (jsonObject != null) {
                    String pTemplateID = jsonObject.getString("_id");
                    String pTemplateURI = jsonObject.getString("_uri");
                    String templateFileName = CommonMethods.getFileName(pTemplateURI);
                    String pTemplateCategory = jsonObject.getString("category");
                    String pTemplateTitle = jsonObject.getString("title");
                    String pTemplateVersion = jsonObject.getString("version");
                    String pTemplateOverview = jsonObject.getString("overview");
                    String pTemplateStatus = jsonObject.getString("status");
                    String pTemplateSubcategory = jsonObject.getString("subcategory");
                    String pTemplateReleaseDate = jsonObject.getString("releasedate");
                    // optString gives an empty string for a missing key, so templates without
                    // allowadhocreport default to Y and keep the use button on the detail screen.
                    String adhocReport = jsonObject.optString("allowadhocreport");
                    if(adhocReport==null||adhocReport.isEmpty()){
                        adhocReport="Y";
                    }
                    TemplateHeaderData rec = new TemplateHeaderData(pTemplateID, templateFileName, pTemplateURI, pTemplateCategory, pTemplateTitle, pTemplateVersion, pTemplateOverview,
                            pTemplateStatus, pTemplateSubcategory, pTemplateReleaseDate,adhocReport);
                    pTableDatasourceArray.add(rec);
                }
            }
        } catch (Exception e) {
            Logger.exceptionLog("trv,s catch general exception LoadTemplatesHeaderData: ", e);
        }
    }

    void generateTemplateGroups() {

        String cTableGroupKey;
        if (pTableGroupedDic != null) pTableGroupedDic.clear();
        //Initialize New Arrays as per dic keys (groups)
        for (int i = 0; i < pTableDatasourceArray.size(); i++) {
            cTableGroupKey = pTableDatasourceArray.get(i).pTemplateCategory;

            if (cTableGroupKey == null || cTableGroupKey.length() <= 0) cTableGroupKey = "Untitled";

            boolean arrayFound = false;
            List<String> GroupKeys = new LinkedList<>(pTableGroupedDic.keySet());

            for (String GroupKey : GroupKeys) {

                if (GroupKey.equalsIgnoreCase(cTableGroupKey))
                    arrayFound = true;
            }
            if (!arrayFound) { //Requied Group not exists, need to add group in dic
                ArrayList<TemplateHeaderData> templates = new ArrayList<>();
                pTableGroupedDic.put(cTableGroupKey, templates);
            }
        }

        //Loop and add all reports to group arrays as per group names
        for (TemplateHeaderData doc : pTableDatasourceArray) {
            cTableGroupKey = doc.pTemplateCategory;
            if (cTableGroupKey == null || cTableGroupKey.length() <= 0) cTableGroupKey = "Untitled";
            ArrayList<TemplateHeaderData> tableGroupArrayForKey = pTableGroupedDic.get(cTableGroupKey);
            if (tableGroupArrayForKey == null) {
                ArrayList<TemplateHeaderData> templates = new ArrayList<>();
                templates.add(doc);
            } else {
                tableGroupArrayForKey.add(doc);
            }
        }
        populateFinalList();
    }

    /**
     * Rebuilds itemsList with category keys in case-sensitive String order. Each key is followed
     * by its templates, newest release first and then by title ignoring case, matched to the key
     * ignoring case.
     */
    public void populateFinalList() {
        itemsList.clear();
        //Sort list data first

        Collections.sort(pTableDatasourceArray, new Comparator<TemplateHeaderData>() {
            public int compare(TemplateHeaderData o1, TemplateHeaderData o2) {
                    return  o1.pTemplateTitle.compareToIgnoreCase(o2.pTemplateTitle);
            }
        });
        Collections.sort(pTableDatasourceArray, (o1, o2) -> o2.pTemplateReleaseDate.compareTo(o1.pTemplateReleaseDate));

        List<String> keys = new LinkedList<>(pTableGroupedDic.keySet());
        // Natural String order puts upper case before lower case, so a key 'Zeta' comes before
        // 'alpha'.
        Collections.sort(keys);

        for (String key : keys) {
            itemsList.add(new SectionItem(key));
            // Each template is checked against every key; since keys are unique ignoring case,
            // each template lands under exactly one header.
            for (TemplateHeaderData wp : pTableDatasourceArray) {
                String category = wp.pTemplateCategory == null || wp.pTemplateCategory.length() <= 0 ? "Untitled" : wp.pTemplateCategory;
                if (key.equalsIgnoreCase(category)) itemsList.add(wp);
            }
        }
    }

    void selectFirstRowOrPreviousTemplateByName(String templateName) {
        /** From different screen we're coming to template screen with
         new templateName, lets store it anyway, so when back from another screen (menu item)
         and not tapping anything else afterwards, we'll auto show same template.
         If it was sent from somewhere else, it gets saved, if it's not being sent (nothing sent), previously saved name will be found right away */

        int reqdIndex = -1;
        // Matches the first template row whose file name equals templateName ignoring case; a null
        // name skips the search.
        if (templateName != null) {
            reqdIndex = -1;
            for (int i = 0; i < itemsList.size(); i++) {
                Item template = itemsList.get(i);
                if (!template.isSection()) {
                    TemplateHeaderData wp = (TemplateHeaderData) template;
                    String fileNameOfCurItem = wp.pTemplateFileName;
                    if (fileNameOfCurItem.equalsIgnoreCase(templateName)) {
                        reqdIndex = i;
                        break;
                    }
                }
            }
        }

        if (reqdIndex >= 0) {
            populateTemplateDetail(reqdIndex);
        } else {
            // With no match, row 1 is tried; populateTemplateDetail saves nothing if that row is a
            // section.
            if (itemsList.size() > 0) populateTemplateDetail(1);
        }
    }

    void populateTemplateDetail(int atRow) {
        Item template = itemsList.get(atRow);
        // Section rows are ignored, so the saved template name is left as it was.
        if (!template.isSection()) {
            try {
                TemplateHeaderData temp = (TemplateHeaderData) template;
                String templateName = temp.pTemplateFileName;
                // Stores the file name, not the title, since
                // selectFirstRowOrPreviousTemplateByName matches on file name.
                setLastSelectedTemplate(templateName);
            } catch (Exception ex) {
                Logger.errorLog("populateTemplateDetail: " + ex.getMessage());
            }
        }
    }
}
