/*
 * Feeds a RecyclerView with a mixed list of section headings and report rows, filtered by a search
 * string. originalList holds every item and items holds the rows shown. setFilter rebuilds items
 * from originalList, and notifyChange swaps originalList and then reapplies the last query.
 * getItemViewType and onCreateViewHolder pick one of two layouts per row. onBindViewHolder fills
 * the row, colours its status and wires a click that opens the report screen through the hosting
 * BaseActivity; a shared isButtonClicked flag blocks repeat clicks until a 2000 ms timer or
 * onFramentResumed clears it.
 */
package com.torteno.updatedDesign.dashboard;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torteno.CommonMethods;
import com.torteno.Item;
import com.torteno.R;
import com.torteno.ReportHeaderData;
import com.torteno.SectionItem;
import com.torteno.updatedDesign.BaseActivity;
import com.torteno.updatedDesign.MyViewHolder;
import com.torteno.updatedDesign.Utils.Logger;
import com.torteno.updatedDesign.Utils.SendReciveFun;
import com.torteno.updatedDesign.Utils.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReportsListAdapter extends MyListAdapter<MyViewHolder> {

    /**
     * Rows currently shown, and every position used by the binding and view-type methods indexes
     * this list. After construction only setFilter changes it.
     */
    private final List<Item> items = new ArrayList<>();
    private final Context context;
    private final int SectionHeaderRow = 0;
    private final int DataRow = 1;
    /**
     * Unfiltered list. The constructor copies into it, but notifyChange stores the caller's list
     * reference, so later changes to that list show up on the next setFilter.
     */
    private List<Item> originalList = new ArrayList<>();
    /**
     * Last query, kept so notifyChange can reapply it. After a non-empty filter it holds the
     * lower-cased form.
     */
    private String searchQuery = "";
    private ReportsListAdapter.AdapterListner mListner;
    /**
     * Set on a row click and cleared after 2000 ms or by onFramentResumed. While it is true,
     * further row clicks return at once.
     */
    private boolean isButtonClicked = false;


    /**
     * Copies the given items into both lists, so the adapter starts unfiltered.
     */
    public ReportsListAdapter(Context context, List<Item> items) {
        originalList.addAll(items);
        this.items.addAll(items);
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType == SectionHeaderRow) {
            View view = layoutInflater.inflate(R.layout.item_report_section_header_v2, parent, false);
            return new SectionHeaderViewHolder(view);
        } else {
            View view = layoutInflater.inflate(R.layout.item_report_list_updated, parent, false);
            return new DataViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The casts rely on getItemViewType having given section items the header holder, since
        // both methods branch on isSection.
        if (items.get(position).isSection()) {
            SectionHeaderViewHolder sectionHeaderViewHolder = (SectionHeaderViewHolder) holder;
            SectionItem section = (SectionItem) items.get(position);
            sectionHeaderViewHolder.category_text.setText(section.getTitle());

        } else {
            DataViewHolder dataViewHolder = (DataViewHolder) holder;
            final ReportHeaderData data = (ReportHeaderData) items.get(position);
            Log.w(TAG, "onBindViewHolder: pReportName = " + data.pReportName + " \n pReportScheduleDate" + data.pReportScheduleDate);
            dataViewHolder.tvName.setText(data.pReportSummary);
            String date = data.pReportScheduleDate;
            String newFormatedDate = "";
            // Schedule dates arrive as yyyy-MM-dd and are reformatted for display. If parsing
            // throws ParseException, the raw string is shown instead, so the field still gets
            // text.
            try {
                String OLD_FORMAT = "yyyy-MM-dd";
                SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT);
                Date d = sdf.parse(date);
                newFormatedDate = Utils.getFormattedDate(d);
                dataViewHolder.tvAction.setText(newFormatedDate);
            } catch (ParseException e) {
                Logger.errorLog("onBindViewHolder: error occur during date parsing pReportScheduleDate = " + data.pReportScheduleDate, true);
                newFormatedDate = data.pReportScheduleDate;
                dataViewHolder.tvAction.setText(newFormatedDate);
            }

            dataViewHolder.tvActionNo.setText(data.numOfActions);
            final String pReportStatus = data.pReportStatus;
            dataViewHolder.tvStatus.setText(pReportStatus);

            // Scheduled is red once overdue and amber before that. In Progress is amber and Queued
            // is green. Any other status gets the layout's grey (#E0E0E0) back, as the row view may
            // be reused.
            if (pReportStatus.equalsIgnoreCase("Scheduled")) {
                if (isReportOverdue(data.pReportScheduleDate))
                    dataViewHolder.tvStatus.setBackgroundColor(context.getResources().getColor(R.color.red));
                else
                    dataViewHolder.tvStatus.setBackgroundColor(context.getResources().getColor(R.color.amber_color));
            } else if (pReportStatus.equalsIgnoreCase("In Progress")) {
                dataViewHolder.tvStatus.setBackgroundColor(context.getResources().getColor(R.color.amber_color));
            } else if (pReportStatus.equalsIgnoreCase("Queued")) {
                dataViewHolder.tvStatus.setBackgroundColor(context.getResources().getColor(R.color.green_color));
            } else {
                dataViewHolder.tvStatus.setBackgroundColor(0xFFE0E0E0);
            }
            holder.itemView.setOnClickListener(v -> {
                // Guards against a double tap starting the report screen twice.
                // startListeneingButtonClick at the end of this handler clears the flag later.
                if (isButtonClicked) {
                    Logger.errorLog("isButtonClicked is returning  isButtonClicked= " + isButtonClicked);
                    return;
                }
                isButtonClicked = true;
                Logger.errorLog("is Button Clicked making value " + isButtonClicked);
                Log.d("mLogs", "isServiceRunniung getting from variable" + SendReciveFun.isServiceInProgress);
                // A queued report cannot be opened while a sync is running, so only the message is
                // shown.
                if (SendReciveFun.isServiceInProgress && pReportStatus.equalsIgnoreCase("Queued")) {
                    // show message that can't open this report now because a sync Process Progress
                    Log.d("mLogs", "onBindViewHolder: isMyServiceRunning = true");
                    CommonMethods.showCutomMessage(context.getString(R.string.id_sync_progress), context);
                } else {
                    // The template file name comes from pTemplateURI and is looked up in the
                    // template data directory. The report opens only when that file exists;
                    // otherwise a toast says the template is not downloaded.
                    final String templateFileNameWithoutPrifx = CommonMethods.getFileName(data.pTemplateURI);
                    String pReportMainTemplateName = CommonMethods.getTemplateDataDirPath(context) + File.separator + templateFileNameWithoutPrifx;
                    if (new File(pReportMainTemplateName).exists()) {
                        Log.d("mLogs", "onBindViewHolder: isMyServiceRunning = false");
                        ((BaseActivity) context).setLastSelectedReport(data.pReportName);
                        Intent reportdetailIntent = ((BaseActivity) context).getReportActivityIntent(data.pReportName, true, position);
                        ((BaseActivity) context).startActivityForResult(reportdetailIntent, 11, (requestCode, resultCode, intent) -> {
                            // When the report screen started with request code 11 returns, the
                            // owner reloads through refreshData, so setListner must have been
                            // called before any click.
                            mListner.refreshData();
                        });
                    } else {
                        toast(context, context.getResources().getString(R.string.id_template_not_downloaded));
                    }
                }
                startListeneingButtonClick();
            });
        }
    }

    /**
     * Parses a yyyy-MM-dd date to midnight of that day and compares it with the current time. For
     * example, today's date gives midnight today, which is already earlier than now, so it counts
     * as overdue, while tomorrow's date does not. An empty or unparseable string returns false.
     */
    boolean isReportOverdue(String dateStr) {
        if (dateStr.length() > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date = sdf.parse(dateStr);
                if (date.compareTo(new Date()) < 0) {
                    return true;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position).isSection()) {
            return SectionHeaderRow;
        } else {
            return DataRow;
        }
    }

    @Override
    public void setFilter(String searchText) {
        // An empty query restores every item. Otherwise the query is lower-cased, and an item is
        // kept when its section title or report summary contains it. Headers match only on their
        // own title, so a matching row can appear without its header, and a header without its
        // rows.
        searchQuery = searchText;
        items.clear();
        if (searchQuery.length() == 0) {
            items.addAll(originalList);
        } else {
            Log.d("mLogs", searchText);
            searchQuery = searchQuery.toLowerCase(Locale.getDefault());
            items.clear();
            for (Item data : originalList) {
                if (data.isSection()) {
                    SectionItem temp = (SectionItem) data;
                    if (temp.getTitle().toLowerCase(Locale.getDefault()).contains(searchQuery)) {
                        items.add(temp);
                    }

                } else {
                    ReportHeaderData temp = (ReportHeaderData) data;
                    if (temp.pReportSummary.toLowerCase(Locale.getDefault()).contains(searchQuery)) {
                        items.add(temp);
                    }
                }
            }
        }
        Log.d("LENGTH", "Len" + items.size());
        notifyDataSetChanged();
    }

    /**
     * Replaces the unfiltered list with the caller's list and reruns the stored query, so the rows
     * shown keep the current search.
     */
    public void notifyChange(List<Item> items) {
        originalList = items;
        setFilter(searchQuery);
    }


    public void setListner(ReportsListAdapter.AdapterListner mListner) {
        this.mListner = mListner;
    }

    public interface AdapterListner {
        void refreshData();
    }

    /**
     * Lets a caller clear the click guard at once instead of waiting for the 2000 ms timer.
     */
    public void onFramentResumed() {
        Log.d(TAG, "onFramentResumed: ");
        isButtonClicked = false;
    }

    public synchronized void startListeneingButtonClick() {

        // Handler() binds to the calling thread's looper, here the thread running the click
        // handler, so the reset runs on that thread 2000 ms later.
        new Handler().postDelayed(() -> {
            isButtonClicked = false;
            Logger.errorLog("is Button Clicked making value " + isButtonClicked);

        }, 2000);
    }

    public class DataViewHolder extends MyViewHolder {
        private final TextView tvName,tvStatus,tvAction,tvActionNo;

        public DataViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            tvStatus = view.findViewById(R.id.tvStatus);
            tvAction = view.findViewById(R.id.tvAction);
            tvActionNo = view.findViewById(R.id.tvActionNo);
        }
    }

    public class SectionHeaderViewHolder extends MyViewHolder {
        private final TextView category_text;

        public SectionHeaderViewHolder(View view) {
            super(view);
            category_text = view.findViewById(R.id.category_text);
        }
    }
}
