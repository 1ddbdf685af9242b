/*
 * Builds the reports page from the .json files in the report data directory. loadData runs three
 * steps in order: getReportsData parses each file into a ReportHeaderData in
 * pTableDatasourceArray, generateReportGroups collects the category keys in pTableGroupedDic, and
 * populateFinalList sorts the reports and flattens them into itemsList as a section header
 * followed by its reports. itemsList is the same list object handed to ReportsListAdapter,
 * refilled in place and then passed to notifyChange. Reloads come from swipe-to-refresh, the
 * adapter's listener, the template list result and refrestData calls from the activity.
 */
package com.torteno.updatedDesign.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torteno.CommonMethods;
import com.torteno.Item;
import com.torteno.MyPreferences;
import com.torteno.R;
import com.torteno.ReportHeaderData;
import com.torteno.SectionItem;
import com.torteno.updatedDesign.BaseActivity;
import com.torteno.updatedDesign.BaseFragment;
import com.torteno.updatedDesign.Utils.Logger;
import com.torteno.updatedDesign.template.TemplateListActivty;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsFragment extends BaseFragment implements RoSDataListFragment {

    /**
     * One entry per report file that parsed, rebuilt from scratch on every load.
     */
    private ArrayList<ReportHeaderData> pTableDatasourceArray = new ArrayList<>();
    /**
     * Keyed by template category; populateFinalList reads only the keys, to decide which sections
     * to show.
     */
    private Map<String, ArrayList<ReportHeaderData>> pTableGroupedDic = new HashMap<>();
    /**
     * Mixes SectionItem headers and ReportHeaderData rows in display order.
     */
    private ArrayList<Item> itemsList = new ArrayList<>();
    private List<String> sortedKeys;
    private ReportsListAdapter reportAdapter;
    private View tvNoRecordFound;
    private SwipeRefreshLayout swipeRefresh;
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvNoRecordFound = view.findViewById(R.id.tvNoRecordFound);
        //SWIPE TO REFRESH
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        // Sets the colours the refresh spinner cycles through.
        swipeRefresh.setColorSchemeResources(R.color.update_status_blue, R.color.colorPrimary_aux, R.color.colorAccent_aux, R.color.error_status_red);
        swipeRefresh.setRefreshing(false);
        // loadData runs synchronously here, so the spinner is shown during the reload and kept for
        // another 500 ms so it is visible even when loading finishes at once.
        swipeRefresh.setOnRefreshListener(() -> {
            swipeRefresh.setRefreshing(true);
            loadData();
            new Handler().postDelayed(() -> swipeRefresh.setRefreshing(false), 500);
        });

        // Fresh collections are made before initRecyclerView, so the new adapter and this fragment
        // share the same itemsList object.
        pTableDatasourceArray = new ArrayList<>();
        pTableGroupedDic = new HashMap<>();
        itemsList = new ArrayList<>();
        initRecyclerView(view);
        loadData();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The adapter exists only after onViewCreated, so a resume before that does nothing.
        if (reportAdapter != null) {
            reportAdapter.onFramentResumed();
        }
    }

    private void loadData() {
        pTableDatasourceArray.clear();
        getReportsData();
        generateReportGroups();
    }

    private void initRecyclerView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.hazard_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        reportAdapter = new ReportsListAdapter(getContext(), itemsList);
        // Lets the adapter ask for a full reload from disk.
        reportAdapter.setListner(new ReportsListAdapter.AdapterListner() {
            @Override
            public void refreshData() {
                loadData();
            }
        });
        recyclerView.setAdapter(reportAdapter);
    }

    void getReportsData() {

        pTableDatasourceArray.clear();
        // Without a context the list stays empty, so the later steps build an empty page.
        if (myContext == null) return;

        String dirPath = CommonMethods.getReportDataDirPath(getContext());
        File f = new File(dirPath);
        String filesList[] = f.list();
        ArrayList<String> fileNames = new ArrayList<>();
        for (String file : filesList) {
            // Only names ending in ".json" are read; other files in the directory are ignored.
            if (file.endsWith(".json")) {
                fileNames.add(file);
            }
        }

        for (int i = 0; i < fileNames.size(); i++) {
            // Each file adds at most one report.
            LoadReportDataByName(fileNames.get(i), dirPath);
        }

    }

    void LoadReportDataByName(String title, String dataDirPath) {
        // The file name, extension included, is stored as the report's title.
        String filePath = dataDirPath + File.separator + title;

        String localReportId;

        JSONObject parentObject = null;
        try {
            parentObject = CommonMethods.readJasonFromFile(filePath);
            // A file that can't be read as JSON is skipped without a log entry.
            if (parentObject == null) {
                return;
            }
            logd("mLogs", "reading data from a file : " + parentObject.toString());

            // getString and getJSONObject throw when a key is missing, so "_id", "_uri",
            // "template", "reference", "summary" and "status" are required, and a file missing any
            // of them is dropped in the catch below.
            localReportId = parentObject.getString("_id");
            String localReportUri = parentObject.getString("_uri");

            String templateUri;
            String templateName;
            String templateNameCategory;
            JSONObject templateObject = parentObject.getJSONObject("template");
            if (templateObject != null) {
                templateUri = templateObject.getString("_uri");
                templateName = templateObject.getString("title");
                templateNameCategory = templateObject.getString("category");
            } else {
                templateUri = "";
                templateName = "";
                templateNameCategory = "";
            }
            String reference = parentObject.getString("reference");
            String summary = parentObject.getString("summary");
            String status = parentObject.getString("status");
            String schedDate = "";
            // The schedule date is optional and defaults to an empty string.
            if (parentObject.has("scheddate")) {
                schedDate = parentObject.getString("scheddate");
            }
            ArrayList<String> answersArray = null;
            // Each answer is stored as its string form; a missing or empty array gives an empty
            // list.
            if (parentObject.has("answers") && parentObject.getJSONArray("answers") != null && parentObject.getJSONArray("answers").length() > 0) {
                answersArray = new ArrayList<>();
                JSONArray jsonArray = parentObject.getJSONArray("answers");
                if (jsonArray != null) {
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        answersArray.add(jsonArray.get(i).toString());
                    }
                }
            } else {
                answersArray = new ArrayList<>();
            }
            // Builds the action count label: no array or zero entries gives the no-action text,
            // one entry gives "1 " plus the singular word, and three give "3 " plus the plural
            // word.
            String noOfActions = getString(R.string.id_no_action);
            if (parentObject.has("actions") && parentObject.getJSONArray("actions") != null) {
                if (parentObject.getJSONArray("actions").length() == 1) {
                    noOfActions = parentObject.getJSONArray("actions").length() + " " + getString(R.string.id_action);
                } else if (parentObject.getJSONArray("actions").length() > 1) {
                    noOfActions = parentObject.getJSONArray("actions").length() + " " + getString(R.string.id_actions);
                }
            }
            ReportHeaderData reportObj = new ReportHeaderData(localReportId, localReportUri, title, templateUri, templateName, templateNameCategory, reference, summary, status, schedDate, answersArray, noOfActions);
            pTableDatasourceArray.add(reportObj);
        } catch (JSONException e) {
            Logger.exceptionLog("LoadReportDataByName JSONException = " + e.getMessage());
            e.printStackTrace();
        }
    }

    void generateReportGroups() {

        if (pTableGroupedDic != null) {
            pTableGroupedDic.clear();
        }

        for (int i = 0; i < pTableDatasourceArray.size(); i++) {
            ReportHeaderData report = pTableDatasourceArray.get(i);
            String key = report.pTemplateCategory;
            // An empty or null category is grouped under "Untitled".
            key = key == null || key.length() <= 0 ? "Untitled" : key;
            boolean keyfound = false;
            // Keys are matched ignoring case, so "Fire" and "fire" share one key, spelled as the
            // first report seen with it.
            for (String theKey : new LinkedList<>(pTableGroupedDic.keySet())) {
                if (theKey.equalsIgnoreCase(key)) {
                    keyfound = true;
                    break;
                }
            }

            if (!keyfound) {
                ArrayList<ReportHeaderData> reportsList = new ArrayList<>();
                pTableGroupedDic.put(key, reportsList);
            }
        }

        for (ReportHeaderData report : pTableDatasourceArray) {
            String key = report.pTemplateCategory;
            key = key == null || key.length() <= 0 ? "Untitled" : key;
            ArrayList<ReportHeaderData> reportsList = pTableGroupedDic.get(key);
            if (reportsList == null) {
                reportsList = new ArrayList<>();
                reportsList.add(report);

            } else {
                reportsList.add(report);
            }
        }
        populateFinalList();
    }

    public void populateFinalList() {
        itemsList.clear();

        // Name order is set first so that the date sort after it keeps it as the tie-breaker.
        Collections.sort(pTableDatasourceArray, new Comparator<ReportHeaderData>() {
            @Override
            public int compare(ReportHeaderData obj1, ReportHeaderData obj2) {
                return obj1.pTemplateName.compareToIgnoreCase(obj2.pTemplateName);
            }
        });

        // Newest schedule date first. The sort is stable, so reports of the same date keep their
        // template name order.
        Collections.sort(pTableDatasourceArray, (d1, d2) -> d2.pReportScheduleDate.compareTo(d1.pReportScheduleDate));

        sortedKeys = new LinkedList<>(pTableGroupedDic.keySet());
        // Keys use String's natural order, which is case-sensitive: "Zone" sorts before "audit".
        Collections.sort(sortedKeys);
        // The reversed order reverses the sections and the reports within each, every header
        // staying above its own reports. For example, [S1, a, b, S2, c] becomes [S2, c, S1, b, a].
        if (myContext != null && new MyPreferences(myContext).getLIST_ORDER()) {
            Collections.reverse(sortedKeys);
            Collections.reverse(pTableDatasourceArray);
        }

        // Each section scans every report, so the work grows with sections times reports, and a
        // report joins the first key that matches its category ignoring case.
        for (String theKey : sortedKeys) {
            itemsList.add(new SectionItem(theKey));
            for (ReportHeaderData report : pTableDatasourceArray) {
                // Reports without a category belong to the "Untitled" section
                String category = report.pTemplateCategory;
                category = category == null || category.length() <= 0 ? "Untitled" : category;
                if (theKey.equalsIgnoreCase(category)) {
                    itemsList.add(report);
                }
            }
        }
        // Without a context the list is built but not shown.
        if (myContext == null) {
            Logger.exceptionLog(TAG + " myContext == null");
            return;
        }

        // There are no items only when there are no reports, because a section is added only for a
        // category that some report has.
        tvNoRecordFound.setVisibility(itemsList.size() > 0 ? View.GONE : View.VISIBLE);
        reportAdapter.notifyChange(itemsList);
    }

    @Override
    public void setFilter(String query) {
        // Before the view is created there is no adapter, and the query is dropped.
        if (reportAdapter != null) {
            reportAdapter.setFilter(query);
        }
    }

    @Override
    public void onFabClicked() {
        if (myContext == null) return;
        Intent intent = new Intent(myContext, TemplateListActivty.class);
        ((BaseActivity) getLifecycleActivity()).startActivityForResult(intent, 10, (requestCode, resultCode, data) -> {
            loadData();
        });
    }

    @Override
    public CharSequence getPageTitle() {
        // A fixed tab title, used by the activity's tab layout.
        return "Reports";
    }

    /**
     * Called by the activity when this page is selected or a sync completes; it reloads everything
     * from disk.
     */
    public void refrestData() {
        Logger.errorLog(TAG + " refrestData ", true);
        loadData();
    }

}
