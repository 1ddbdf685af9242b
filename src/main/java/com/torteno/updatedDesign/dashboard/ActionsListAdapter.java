/*
 * Shows the flattened list of category headers and action rows built by ActionFragment. Rows
 * display the summary, a status label tinted by status and due date, and the formatted due date.
 * notifyChange stores a new source list and reapplies the current search, and setFilter rebuilds
 * the visible items from that source. Tapping a row opens the action's detail screen and asks the
 * listener to reload when that screen returns RESULT_OK.
 */
package com.torteno.updatedDesign.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torteno.Item;
import com.torteno.R;
import com.torteno.ReportActionsData;
import com.torteno.SectionItem;
import com.torteno.updatedDesign.BaseActivity;
import com.torteno.updatedDesign.MyViewHolder;
import com.torteno.updatedDesign.Utils.Logger;
import com.torteno.updatedDesign.Utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActionsListAdapter extends MyListAdapter<MyViewHolder> {

    private final Context context;
    /**
     * Visible items after filtering; onBindViewHolder, getItemViewType and getItemCount all read
     * this list.
     */
    private final List<Item> items = new ArrayList<>();
    private final int SectionHeaderRow = 0;
    private final int DataRow = 1;
    /**
     * Unfiltered source; after notifyChange it is the caller's list object, not a copy.
     */
    private List<Item> originalList = new ArrayList<>();
    /**
     * Kept so notifyChange can reapply the last search; stored in lower case once a non-empty
     * query is applied.
     */
    private String searchQuery = "";
    private ReportsListAdapter.AdapterListner mListner;

    public ActionsListAdapter(Context context, List<Item> items) {

        // Copies the starting entries so later changes to the caller's list do not alter what is
        // shown before notifyChange.
        this.items.addAll(items);
        originalList.addAll(items);
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View v;
        if (viewType == SectionHeaderRow) {
            v = inflater.inflate(R.layout.item_report_section_header_v2, parent, false);
            return new SectionHeaderViewHolder(v);
        }
        v = inflater.inflate(R.layout.item_action_list_v2, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder viewHolder, final int position) {

        String pFinalDueDate = "";

        // Chooses the holder cast the same way getItemViewType chose the layout, so each cast
        // matches the holder created for that position.
        if (items.get(position).isSection()) {
            SectionHeaderViewHolder viewHolderforSection = (SectionHeaderViewHolder) viewHolder;
            SectionItem item = (SectionItem) items.get(position);
            viewHolderforSection.category_text.setText(item.getTitle());
        } else {
            ViewHolder dataViewHolder = (ViewHolder) viewHolder;
            ReportActionsData headerData = (ReportActionsData) items.get(position);

            dataViewHolder.tvName.setText(headerData.pActionSummary);
            String pStatus = headerData.pActionStatus;
            dataViewHolder.tvStatus.setText(pStatus);

            pFinalDueDate = headerData.pActionDueDate;

            // Scheduled is red once overdue and amber otherwise, In Progress is amber, and Queued
            // is green. Any other status gets the layout's grey (#E0E0E0) back, as the row view may
            // be reused.
            if (pStatus.equalsIgnoreCase("Scheduled")) {
                if (isActionOverdue(pFinalDueDate)) {
                    dataViewHolder.tvStatus.setBackgroundColor(context.getResources().getColor(R.color.red));
                } else {
                    dataViewHolder.tvStatus.setBackgroundColor(context.getResources().getColor(R.color.amber_color));
                }

            } else if (pStatus.equalsIgnoreCase("In Progress")) {
                dataViewHolder.tvStatus.setBackgroundColor(context.getResources().getColor(R.color.amber_color));
            } else if (pStatus.equalsIgnoreCase("Queued")) {
                dataViewHolder.tvStatus.setBackgroundColor(context.getResources().getColor(R.color.green_color));
            } else {
                dataViewHolder.tvStatus.setBackgroundColor(0xFFE0E0E0);
            }

            // Due dates are expected as yyyy-MM-dd. An empty or unparseable one shows no date (an
            // unparseable one is logged); the text is cleared first, as the row view may be reused.
            dataViewHolder.tvAction.setText("");
            if (pFinalDueDate != null && pFinalDueDate.length() > 0) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date date = df.parse(pFinalDueDate);
                    dataViewHolder.tvAction.setText(Utils.getFormattedDate(date));
                } catch (ParseException e) {
                    Logger.exceptionLog("onBindViewHolder ParseException = " + e.getMessage());
                }
            } else {
                Log.d(TAG, "onBindViewHolder: headerData.pActionStatus= " + headerData.pActionStatus);
            }
            dataViewHolder.itemView.setOnClickListener(v -> {
                // Uses the position captured at bind time together with the action's file name to
                // open its detail screen with request code 10.
                Intent intent = ((BaseActivity) context).getActionsActivityIntent(false, position);
                intent.putExtra("actionFileName", headerData.pActionFileName);
                ((BaseActivity) context).startActivityForResult(intent, 10, (requestCode, resultCode, data) -> {
                    if (resultCode == Activity.RESULT_OK) {
                        // Requires setListner to have been called; ActionFragment sets it when it
                        // creates the adapter.
                        mListner.refreshData();
                    }
                });
            });
        }
    }


    @Override
    public int getItemViewType(int position) {
        return items.get(position).isSection() ? SectionHeaderRow : DataRow;
    }

    /**
     * Returns true only when the date parses and lies before now. Parsing gives midnight at the
     * start of that day in the default time zone, so a due date of today already counts as overdue
     * once that day has begun. Null, empty or unparseable dates count as not overdue.
     */
    boolean isActionOverdue(String pFinalDueDate) {

        // Captures the current instant, including time of day, for the comparison below.
        Date todayDate = new Date();

        boolean isPastDueDate = false;
        if (pFinalDueDate != null && pFinalDueDate.length() > 0) {

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date date = df.parse(pFinalDueDate);
                if (date.compareTo(todayDate) < 0) {
                    isPastDueDate = true;
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return isPastDueDate;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void notifyChange(List<Item> originalList) {
        this.originalList = originalList;
        // Reapplies the current query so an active search still holds after the data reloads.
        setFilter(searchQuery);
    }


    /**
     * An empty query shows the whole source. Otherwise section titles and action summaries each
     * match on a lower-case substring independently, so a header can show without its rows and
     * rows without their header. Example: query "fire" with header "Fire" and row "Check alarms"
     * shows only the header.
     */
    @Override
    public void setFilter(String query) {
        searchQuery = query;
        items.clear();
        if (searchQuery.length() == 0) {
            items.addAll(originalList);
        } else {
            Log.d("mLogs", searchQuery);
            searchQuery = searchQuery.toLowerCase(Locale.getDefault());
            items.clear();
            for (Item item : originalList) {
                if (item.isSection()) {
                    SectionItem sectionItem = (SectionItem) item;
                    if (sectionItem.getTitle().toLowerCase(Locale.getDefault()).contains(searchQuery)) {
                        items.add(sectionItem);
                    }
                } else {
                    ReportActionsData itemData = (ReportActionsData) item;
                    if (itemData.pActionSummary.toLowerCase(Locale.getDefault()).contains(searchQuery)) {
                        items.add(itemData);
                    }
                }
            }
        }
        Log.d("LENGTH", "Len" + items.size());
        // The whole list is redrawn because items is rebuilt from scratch each time.
        notifyDataSetChanged();
    }

    public class ViewHolder extends MyViewHolder {
        private final TextView tvName;
        private final TextView tvStatus;
        private final TextView tvAction;


        ViewHolder(View v) {
            super(v);

            tvName = v.findViewById(R.id.tvName);
            tvStatus = v.findViewById(R.id.tvStatus);
            tvAction = v.findViewById(R.id.tvAction);
        }
    }

    public class SectionHeaderViewHolder extends MyViewHolder {
        private final TextView category_text;

        public SectionHeaderViewHolder(View itemView) {
            super(itemView);

            category_text = itemView.findViewById(R.id.category_text);
        }
    }

    public void setListner(ReportsListAdapter.AdapterListner pListner) {
        mListner = pListner;
    }
}
