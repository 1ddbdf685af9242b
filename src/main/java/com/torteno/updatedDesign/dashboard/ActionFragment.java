/*
 * Builds the dashboard list of actions from the JSON files in the app's action data directory.
 * onViewCreated binds the views, creates the adapter and then loads the data. Each load runs
 * LoadAllActionsData, then generateActionGroups, then populateFinalList, which flattens the
 * actions into section headers and rows and hands them to ActionsListAdapter. Pull-to-refresh, the
 * adapter's listener, the FAB result callback and refrestData all rerun the same load.
 */
package com.torteno.updatedDesign.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torteno.CommonMethods;
import com.torteno.Item;
import com.torteno.MyPreferences;
import com.torteno.R;
import com.torteno.ReportActionsData;
import com.torteno.SectionItem;
import com.torteno.updatedDesign.BaseActivity;
import com.torteno.updatedDesign.BaseFragment;
import com.torteno.updatedDesign.Utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionFragment extends BaseFragment implements RoSDataListFragment {

    /**
     * Parsed actions from the last load; cleared and refilled by each LoadAllActionsData call,
     * then sorted in place by populateFinalList.
     */
    private ArrayList<ReportActionsData> pTableDatasourceArray = new ArrayList<>();
    /**
     * Category name to actions; populateFinalList builds its sections from these keys only.
     */
    private Map<String, ArrayList<ReportActionsData>> pTableGroupedDic = new HashMap<>();
    private List<String> sortedKeys;
    /**
     * Flattened header-and-row list; after the first notifyChange the adapter holds this same list
     * object as its unfiltered source.
     */
    private ArrayList<Item> itemsList = new ArrayList<>();
    private ActionsListAdapter actionsAdapter;
    private View tvNoRecordFound;
    private SwipeRefreshLayout swipeRefresh;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init must run before initRecyclerView because it replaces itemsList. The adapter must
        // exist before loadData, since populateFinalList calls actionsAdapter.notifyChange.
        init(view);
        initRecyclerView(view);
        loadData();
    }

    private void init(View view) {
        tvNoRecordFound = view.findViewById(R.id.tvNoRecordFound);
        swipeRefresh = view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setColorSchemeResources(R.color.update_status_blue, R.color.colorPrimary_aux, R.color.colorAccent_aux, R.color.error_status_red);
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setOnRefreshListener(() -> {
            // The reload runs synchronously on the main thread, so the spinner is switched off 500
            // ms later rather than when loading ends.
            swipeRefresh.setRefreshing(true);
            loadData();
            new Handler().postDelayed(() -> swipeRefresh.setRefreshing(false), 500);

        });
        pTableDatasourceArray = new ArrayList<>();
        pTableGroupedDic = new HashMap<>();
        itemsList = new ArrayList<>();
    }

    private void loadData() {

        LoadAllActionsData();
        generateActionGroups();
    }

    private void initRecyclerView(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.hazard_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        actionsAdapter = new ActionsListAdapter(getContext(), itemsList);
        // Lets a row's detail screen trigger a reload when it returns RESULT_OK.
        actionsAdapter.setListner(() -> loadData());
        recyclerView.setAdapter(actionsAdapter);
    }


    /**
     * Reads every file ending in .json in the action data directory and turns each into one
     * ReportActionsData. A file that lacks _id, _uri or _deleted, or whose JSON makes any getter
     * fail, throws JSONException and is skipped, while the rest still load. Optional keys default
     * to an empty string and a missing images key gives an empty list.
     */
    void LoadAllActionsData() {
        pTableDatasourceArray.clear();

        ReportActionsData headerData;
        String pActionId;
        String pActionUri;
        boolean isUploaded;
        String pActionType;
        String pActionStatus;
        String pActionDueDate;
        String pActionCategory;
        String pActionReference;
        String pActionSummary;
        String pActionDetails;
        String pActionComments;
        String pActionReportId;
        String pActionReportUri;
        String pFilePath;
        String pActionComment;
        String pActionOwner;
        boolean pIsActionDeleted;
        boolean isActionInvalid;
        ArrayList<String> pActionImagesArray;

        if (myContext != null) {
            String directory;
            String fileName;

            directory = CommonMethods.getActionDataDirPath(myContext);

            File dir = new File(directory);
            fileName = "";

            String[] fileList = dir.list();

            ArrayList<String> fileListforJson = new ArrayList<>();
            for (String name : fileList) {
                if (name.endsWith(".json")) {
                    fileListforJson.add(name);
                }
            }

            for (int i = 0; i < fileListforJson.size(); i++) {

                String filePath;
                JSONObject readJason;
                JSONArray jArray;
                try {

                    fileName = fileListforJson.get(i);
                    filePath = directory + File.separator + fileName;
                    readJason = CommonMethods.readJasonFromFile(filePath);
                    if (readJason != null) {

                        pActionId = readJason.getString("_id");
                        pActionUri = readJason.getString("_uri");
                        // Marks the action invalid when the id or the uri is empty.
                        isActionInvalid = pActionId == null || pActionId.length() <= 0 || pActionUri == null || pActionUri.length() <= 0;
                        // Any _deleted value except "N" (in any case) counts as deleted, so "Y",
                        // "yes" or "" all mark the action deleted.
                        pIsActionDeleted = !readJason.getString("_deleted").equalsIgnoreCase("N");
                        if (readJason.has("type")) {
                            pActionType = readJason.getString("type");
                        } else
                            pActionType = "";
                        if (readJason.has("status")) {
                            pActionStatus = readJason.getString("status");
                        } else
                            pActionStatus = "";
                        if (readJason.has("duedate")) {
                            pActionDueDate = readJason.getString("duedate");
                        } else
                            pActionDueDate = "";

                        if (readJason.has("category")) {
                            pActionCategory = readJason.getString("category");
                        } else
                            pActionCategory = "";

                        if (readJason.has("reference")) {
                            pActionReference = readJason.getString("reference");
                        } else
                            pActionReference = "";

                        if (readJason.has("action")) {
                            pActionSummary = readJason.getString("action");
                        } else
                            pActionSummary = "";

                        if (readJason.has("details")) {
                            pActionDetails = readJason.getString("details");
                        } else
                            pActionDetails = "";

                        if (readJason.has("comments")) {
                            pActionComments = readJason.getString("comments");
                        } else
                            pActionComments = "";

                        //Report
                        if (readJason.has("report")) {
                            pActionReportId = readJason.getString("report");
                        } else
                            pActionReportId = "";
                        if (readJason.has("report_uri")) {
                            pActionReportUri = readJason.getString("report_uri");
                        } else
                            pActionReportUri = "";
                        if (readJason.has("assignedby")) {
                            pActionOwner = readJason.getString("assignedby");
                        } else
                            pActionOwner = "";
                        if (readJason.has("comment")) {
                            pActionComment = readJason.getString("comment");
                        } else
                            pActionComment = "";
                        
                        pActionImagesArray = new ArrayList<>();
                        if (readJason.has("images")) {
                            if (readJason.getJSONArray("images") != null && readJason.getJSONArray("images").length() > 0) {
                                pActionImagesArray = new ArrayList<String>();
                                jArray = readJason.getJSONArray("images");
                                if (jArray != null) {
                                    int pJArrayLength = jArray.length();
                                    for (int iImageIndex = 0; iImageIndex < pJArrayLength; iImageIndex++) {
                                        // Each image entry is stored through toString, so
                                        // non-string entries still go in.
                                        pActionImagesArray.add(jArray.get(iImageIndex).toString());
                                    }
                                }
                            } else {
                                pActionImagesArray = new ArrayList<String>();
                            }
                        } else
                            pActionImagesArray = new ArrayList<>();

                        // Only the bare file name is kept, not the full path; the adapter passes
                        // it on as the actionFileName extra.
                        pFilePath = fileName;

                        isUploaded = false;

                        headerData = new ReportActionsData(pActionId, pActionType, pActionSummary, pActionDetails, isUploaded, pActionUri, pActionStatus, pActionCategory,
                                pActionDueDate, pActionReference, pActionComments, pActionReportId, pActionReportUri, pFilePath, pActionImagesArray, pActionComment, pActionOwner, pIsActionDeleted, isActionInvalid);
                        pTableDatasourceArray.add(headerData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Collects one map key per distinct category, matching names without regard to case, then
     * calls populateFinalList. An empty category falls under "Untitled". Example: categories
     * "Fire", "fire" and "" give the keys "Fire" (the first spelling seen) and "Untitled".
     */
    void generateActionGroups() {

        if (pTableGroupedDic != null) {
            pTableGroupedDic.clear();
        }

        for (int index = 0; index < pTableDatasourceArray.size(); index++) {

            String pathSectionHeader = pTableDatasourceArray.get(index).pActionCategory;
            if (pathSectionHeader == null || pathSectionHeader.length() <= 0)
                pathSectionHeader = "Untitled";

            LinkedList<String> allKeys = new LinkedList<>(pTableGroupedDic.keySet());
            boolean isAlreadyAdded = false;
            // Compares without regard to case, so it scans the keys rather than using containsKey.
            for (String sectionKey : allKeys) {
                if (sectionKey.equalsIgnoreCase(pathSectionHeader))
                    isAlreadyAdded = true;
            }

            if (!isAlreadyAdded) {
                ArrayList<ReportActionsData> groupArrayForThisKey = new ArrayList<>();
                pTableGroupedDic.put(pathSectionHeader, groupArrayForThisKey);
            }
        }

        for (ReportActionsData pathObjData : pTableDatasourceArray) {
            String pathSectionHeader = pathObjData.pActionCategory;

            if (pathSectionHeader == null || pathSectionHeader.length() <= 0)
                pathSectionHeader = "Untitled";

            ArrayList<ReportActionsData> groupArrayForThisKey = pTableGroupedDic.get(pathSectionHeader);
            if (groupArrayForThisKey == null) {
                groupArrayForThisKey = new ArrayList<>();
                groupArrayForThisKey.add(pathObjData);
            } else {
                groupArrayForThisKey.add(pathObjData);
            }
        }
        populateFinalList();
    }

    public void populateFinalList() {

        itemsList.clear();
        // Rows are ordered by summary, ignoring case, before sections are built, so each section
        // lists its rows in that order.
        Collections.sort(pTableDatasourceArray, (obj1, obj2) -> obj1.pActionSummary.compareToIgnoreCase(obj2.pActionSummary));
        sortedKeys = new LinkedList<>(pTableGroupedDic.keySet());
        // Keys use the natural String order, which is case-sensitive. Example: "Fire",
        // "electrical" and "Untitled" sort as "Fire", "Untitled", "electrical".
        Collections.sort(sortedKeys);
        // The reversed order reverses the sections and the rows within each, every header staying
        // above its own rows.
        if (myContext != null && new MyPreferences(myContext).getLIST_ORDER()) {
            Collections.reverse(sortedKeys);
            Collections.reverse(pTableDatasourceArray);
        }

        for (String pKey : sortedKeys) {
            itemsList.add(new SectionItem(pKey));

            // Rows match their section key without regard to case, so actions filed as "fire"
            // appear under the "Fire" header. Every key came from at least one action, so each
            // header gets at least one row.
            for (ReportActionsData pathObjDataSorted : pTableDatasourceArray) {
                String pCategory = pathObjDataSorted.pActionCategory;
                if (pCategory == null || pCategory.length() <= 0)
                    pCategory = "Untitled";
                if (pKey.equalsIgnoreCase(pCategory)) {
                    itemsList.add(pathObjDataSorted);
                }
            }
        }

        if (myContext != null) {
            // The "no record" view shows only when there are no headers or rows at all. Search
            // filtering in the adapter does not change it.
            tvNoRecordFound.setVisibility(itemsList.size() > 0 ? View.GONE : View.VISIBLE);
            actionsAdapter.notifyChange(itemsList);
        }
    }

    @Override
    public void setFilter(String query) {
        if (actionsAdapter != null) {
            // A no-op until initRecyclerView has created the adapter.
            actionsAdapter.setFilter(query);
        }
    }

    @Override
    public void onFabClicked() {
        // Returns early while the host activity is missing, finishing or destroyed, so no new
        // screen is started from a dying activity.
        if (getLifecycleActivity() == null || getLifecycleActivity().isFinishing()
                || getLifecycleActivity().isDestroyed()) return;
        Intent intent = ((BaseActivity) getLifecycleActivity()).getActionsActivityIntent(true, 0);
        ((BaseActivity) getLifecycleActivity()).startActivityForResult(intent, 10, (requestCode, resultCode, data) -> loadData());
    }

    public void refrestData() {
        Logger.errorLog(TAG + " refrestData ", true);
        loadData();
    }


    @Override
    public CharSequence getPageTitle() {
        return "Actions";
    }
}
