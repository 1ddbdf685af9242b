/*
 * Feeds a list view with a mix of section headers and report rows held in one Item list. getView
 * picks a layout by isSection. For each report row it reads that report's JSON file from the
 * report data directory to count its actions, and it colours the status line by status and
 * schedule date. filter rebuilds the shown list from a snapshot taken at construction, matching
 * section titles and report summaries. pActionsSourceArray is scratch state shared by getView,
 * getActionsOfReport, addActionDataToArrayWithID and getActionCount, and it is cleared before each
 * row is drawn.
 */
package com.torteno;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportListAdapter extends ArrayAdapter<Item> {

    private LayoutInflater vi;
    /**
     * The shown list. It is the same instance handed to ArrayAdapter, so filter's in-place changes
     * are what the adapter displays.
     */
    private ArrayList<Item> items;
    private Context context;
    /**
     * Actions of the report currently being counted, rebuilt for each row.
     */
    ArrayList<ReportActionsData> pActionsSourceArray = new ArrayList<ReportActionsData>();
    /**
     * Snapshot of the items at construction. filter reads from it and never changes it, so rows
     * removed by one query can come back with the next.
     */
    ArrayList<Item> arraylist;
    /**
     * Holds the report file most recently read by getActionsOfReport.
     */
    JSONObject pReportsDictionary;

    /**
     * Copies the items into the snapshot before keeping the list itself, so later filtering of
     * items leaves the snapshot as it was.
     */
    public ReportListAdapter(Context context, ArrayList<Item> items) {
        super(context, 0,items);
        this.context = context;
        arraylist = new ArrayList<Item>();
        arraylist.addAll(items);
        this.items = items;
        vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns null instead of throwing when position is out of range.
     */
    @Override
    public Item getItem(int position) {
        try {
            return items.get(position);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }
    /**
     * Inflates a new row on each call rather than reusing convertView. If the item is null,
     * convertView is returned unchanged.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Cleared here so this row's count does not include actions left over from the previous
        // row.
        pActionsSourceArray.clear();
        Item i = getItem(position);
        if (i != null) {
            if(i.isSection() == true){
                SectionItem si = (SectionItem)i;
                // Header rows drop click and long-click handling so they do not respond like
                // report rows.
                rowView = vi.inflate(R.layout.list_section_row, null);
                rowView.setOnClickListener(null);
                rowView.setOnLongClickListener(null);
                rowView.setLongClickable(false);
                TextView sectionView = rowView.findViewById(R.id.category_text);
                sectionView.setText(si.getTitle());
            } else{
                // Every non-section item is cast to ReportHeaderData.
                ReportHeaderData ei = (ReportHeaderData) i;
                rowView = vi.inflate(R.layout.action_list_adapter, null);
                TextView titleView = rowView.findViewById(R.id.action_title);
                TextView descriptionView = rowView.findViewById(R.id.action_description);
                TextView actionsCountView = rowView.findViewById(R.id.textActionCount);

                // Reads and parses the report file each time the row is drawn; the file name is
                // the report's pReportName.
                int reportActionsCount = getActionsOfReport(ei.pReportName);

                String title = ei.pReportSummary;
                String status_report = ei.pReportStatus;
                String scheduleDate = ei.pReportScheduleDate;
                // Status colours: Scheduled is red when the schedule date is past and amber
                // otherwise; In Progress is amber; Queued is green. Any other status keeps the
                // layout's colour.
                if(status_report != null){
                    if(status_report.equalsIgnoreCase("Scheduled")){
                        if(ei.pReportScheduleDate != null && ei.pReportScheduleDate.length() > 0 && isReportOverdue(ei.pReportScheduleDate)){
                            descriptionView.setTextColor(ContextCompat.getColor(context, R.color.action_list_desc_red_color));
                        } else{
                            descriptionView.setTextColor(ContextCompat.getColor(context, R.color.action_list_desc_amber_color));
                        }
                    } else if(status_report.equalsIgnoreCase("In Progress")){
                        descriptionView.setTextColor(ContextCompat.getColor(context, R.color.action_list_desc_amber_color));
                    } else if(status_report.equalsIgnoreCase("Queued")){
                        descriptionView.setTextColor(ContextCompat.getColor(context, R.color.action_list_desc_green_color));
                    }
                }
                // Count text: 0 gives an empty label, 1 gives "1 Action", and 3 gives "3 Actions".
                if(reportActionsCount == 0){
                    actionsCountView.setText("");
                } else if(reportActionsCount > 1){
                    actionsCountView.setText(reportActionsCount + " Actions");
                } else {
                    actionsCountView.setText(reportActionsCount + " Action");
                }
                if(titleView != null){
                    titleView.setText(title);
                }
                if(descriptionView != null){
                    descriptionView.setText(scheduleDate + " " + status_report);
                }
            }
        }
        return rowView;
    }

    /**
     * Parses yyyy-MM-dd as midnight local time and compares it with the current time. Today's date
     * therefore already counts as overdue once the day has begun. An unparsable date returns
     * false.
     */
    boolean isReportOverdue(String pScheduleDate){
        boolean bIsOverdue = false;
        if(pScheduleDate.length() > 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date mDate = dateFormat.parse(pScheduleDate);

                if(mDate.compareTo(new Date()) < 0){
                    bIsOverdue = true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return  bIsOverdue;
    }
    /**
     * Matching is a case-insensitive substring search using the default locale. Section headers
     * are kept by their own title, independently of the rows under them. A header can therefore
     * stay with no rows below it, and rows can appear without their header.
     */
    public void filter(String charText){
        charText = charText.toLowerCase(Locale.getDefault());
        items.clear();
        // An empty query restores the full snapshot.
        if (charText.length() == 0) {
            items.addAll(arraylist);
        } else {
            for (Item i : arraylist){
                if(i.isSection() == true){
                    SectionItem si = (SectionItem)i;
                    if (si.getTitle().toLowerCase(Locale.getDefault()).contains(charText))
                    {
                        items.add(si);
                    }
                } else{
                    ReportHeaderData ei = (ReportHeaderData) i;
                    if (ei.pReportSummary.toLowerCase(Locale.getDefault()).contains(charText))
                    {
                        items.add(ei);
                    }
                }
            }
        }
        // Redraws the list from the changed items.
        notifyDataSetChanged();
    }

    /**
     * Fills pActionsSourceArray with the file's actions plus one AddNewAction entry, then returns
     * a count that leaves that entry out. A missing "_id", "type", "action" or "details" in any
     * action throws JSONException, which is caught. The actions read before the throw still count,
     * and the AddNewAction entry is not added.
     */
    public int getActionsOfReport(String reportFileName){
        JSONArray pActionsArray = null;

        pReportsDictionary = CommonMethods.readJasonFromFile(CommonMethods.getReportDataDirPath(context) + File.separator + reportFileName);
        try {
            if (pReportsDictionary.has("actions")) {
                pActionsArray = pReportsDictionary.getJSONArray("actions");
            }
            if (pActionsArray != null && pActionsArray.length() > 0) {

                for (int i = 0; i < pActionsArray.length(); i++) {
                    JSONObject curActionDocument = pActionsArray.getJSONObject(i);
                    if (curActionDocument != null) {
                        String pID = curActionDocument.getString("_id");
                        if(pID == null){
                            pID = "";
                        }
                        String pType = curActionDocument.getString("type");
                        String pSummary = curActionDocument.getString("action");
                        String pDetail = curActionDocument.getString("details");
                        addActionDataToArrayWithID(pID, pType, pSummary, pDetail);
                    }
                }
            }
            // The AddNewAction placeholder goes after the real actions; getActionCount skips it.
            String pType = "AddNewAction";
            String pID = "";
            String pSummary = "";
            String pDetail = "";
            addActionDataToArrayWithID(pID, pType, pSummary, pDetail);

        }catch (JSONException e) {
        e.printStackTrace();
        }
        return getActionCount();
    }

    /**
     * Appends an action with only ID, type, summary and detail set; other fields keep their
     * defaults.
     */
    void addActionDataToArrayWithID(String pID, String pType, String pSummary, String pDetail){
        ReportActionsData curObject = new ReportActionsData();
        curObject.pActionID = pID;
        curObject.pActionType = pType;
        curObject.pActionSummary = pSummary;
        curObject.pActionDetail = pDetail;
        pActionsSourceArray.add(curObject);
    }

    /**
     * Counts entries whose type is not AddNewAction: two actions plus the placeholder give 3
     * entries and a count of 2.
     */
    public int getActionCount(){
        int count = 0;
        int  totalActions =  pActionsSourceArray.size();
        for(int i = 0; i < totalActions; i++) {
            ReportActionsData curAction = pActionsSourceArray.get(i);
            if(!curAction.pActionType.equalsIgnoreCase("AddNewAction")) {
                count++;
            }
        }
        return  count;
    }
}
