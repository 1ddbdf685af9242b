/*
 * Feeds a list view from a mix of section headers and action rows, drawing every row from
 * filteredList instead of the list handed to the superclass. getView inflates a header or an
 * action layout for each item, colours the action's date line green, red or amber from its status
 * and isActionOverdue, and shows either the reformatted due date or the status. filter rebuilds
 * filteredList from arraylist by case-insensitive substring match, then calls notifyDataSetChanged
 * so the list redraws.
 */
package com.torteno;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Adapter over a mixed list of section headers and action rows. arraylist keeps every item given
 * to the constructor, and filter() searches it; filteredList holds only the items currently shown.
 */
public class ActionListAdapter extends ArrayAdapter<Item> {

    private Context context;
    private LayoutInflater vi;
    private ArrayList<Item> filteredList;
    ArrayList<Item> arraylist;

    /**
     * Both lists receive their own copies of the items, so adding to or removing from the caller's
     * list afterwards changes neither what filter searches nor what is shown.
     */
    public ActionListAdapter(Context context, ArrayList<Item> items) {
        super(context, 0, items);
        this.context = context;
        filteredList = new ArrayList<>();
        arraylist = new ArrayList<>();
        arraylist.addAll(items);
        filteredList.addAll(items);
        vi = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The count comes from filteredList, so only items matching the last filter are shown.
        return filteredList.size();
    }

    @Override
    public Item getItem(int position) {
        try {
            // An out-of-range position is caught and yields null, which getView treats as nothing
            // to draw, returning convertView as it came.
            return filteredList.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        final Item i = getItem(position);
        if (i != null) {
            if (i.isSection()) {
                SectionItem si = (SectionItem) i;
                // convertView is never reused; a fresh row is inflated on every call, so a
                // recycled header view is never reused for an action row or the reverse.
                v = vi.inflate(R.layout.list_section_row, null);
                // Clearing the listeners and long-clickability leaves header rows unresponsive to
                // taps and long presses.
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);

                final TextView sectionText = v.findViewById(R.id.category_text);
                sectionText.setText(si.getTitle());

            } else {
                ReportActionsData rA = (ReportActionsData) i;
                v = vi.inflate(R.layout.action_list_adapter, null);

                TextView title = v.findViewById(R.id.action_title);
                TextView dueDate = v.findViewById(R.id.action_description);

                String date = rA.pActionDueDate;
                String pActionStatus = rA.pActionStatus;
                // With a null status the date text keeps the layout's default colour.
                if (pActionStatus != null) {
                    // A status equal to the id_updated string or "Completed", ignoring case, wins
                    // over the overdue check, so a completed action whose due day has passed still
                    // shows green.
                    if (pActionStatus.equalsIgnoreCase(context.getString(R.string.id_updated)) || pActionStatus.equalsIgnoreCase("Completed")) {
                        dueDate.setTextColor(ContextCompat.getColor(context, R.color.action_list_desc_green_color));
                    } else if (isActionOverdue(date)) {
                        dueDate.setTextColor(ContextCompat.getColor(context, R.color.action_list_desc_red_color));
                    } else {
                        dueDate.setTextColor(ContextCompat.getColor(context, R.color.action_list_desc_amber_color));
                    }
                }

                if (title != null)
                    title.setText(rA.pActionSummary);

                // Text in yyyy-MM-dd form is rewritten as the full month name, two-digit day and
                // year; if parsing fails the description keeps the layout's text.
                if (date != null && date.length() > 0) {
                    String inputPattern = "yyyy-MM-dd";
                    SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);

                    try {
                        Date newDate = inputFormat.parse(date);
                        String outputPattern = "MMMM dd, yyyy";
                        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern);
                        date = outputFormat.format(newDate);
                        dueDate.setText(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Without a due date the status text takes its place.
                    dueDate.setText(rA.pActionStatus);
                }
            }
        }
        return v;
    }

    /**
     * Returns false for null, empty or unparsable dates, so those never turn red.
     */
    boolean isActionOverdue(String DueDate) {
        boolean isOverdue = false;
        if (DueDate != null && DueDate.length() > 0) {
            String inputPattern = "yyyy-MM-dd";
            SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);

            try {
                Date dueDate = inputFormat.parse(DueDate);
                // Both dates are midnight at the start of their day, so an action turns overdue
                // only once its due day has passed.
                Date currentDate = inputFormat.parse(inputFormat.format(new Date()));
                // Only a strictly earlier day counts: a due date equal to today is not overdue.
                if (dueDate.compareTo(currentDate) < 0)
                    isOverdue = true;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return isOverdue;
    }


    // Filters the shown items by the given text
    public void filter(String charText) {
        // Both sides are lowercased with the default locale, which makes matching
        // case-insensitive.
        charText = charText.toLowerCase(Locale.getDefault());
        filteredList.clear();
        // Empty text restores every item in its original order.
        if (charText.length() == 0) {
            filteredList.addAll(arraylist);
        } else {
            for (Item item : arraylist) {
                // Headers are matched on their own title, so a header can be dropped while its
                // actions stay, or kept without any of them.
                if (item.isSection()) {
                    SectionItem si = (SectionItem) item;
                    if (si.getTitle().toLowerCase(Locale.getDefault())
                            .contains(charText))
                        filteredList.add(si);
                } else {
                    ReportActionsData rA = (ReportActionsData) item;
                    if (rA.pActionSummary.toLowerCase(Locale.getDefault()).contains(charText))
                        filteredList.add(rA);
                }

            }
        }

        // Makes the attached list query getCount and getView again.
        notifyDataSetChanged();
    }

}
