package com.torteno;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter over a mixed list of section headers and templates. Rows come from filteredList, the
 * filtered copy, not from the list handed to super.
 */
public class TemplateListAdapter extends ArrayAdapter<Item> {
    private ArrayList<Item> filteredList;
    private LayoutInflater vi;
    private Context context;
    public ArrayList<Item> arraylist;
    public ArrayList<Item> searchList;

    public TemplateListAdapter(Context context1, ArrayList<Item> pList) {
        super(context1, 0, pList);
        context = context1;
        // filteredList holds what is shown and is rebuilt by filter(). arraylist keeps every item
        // so each filter starts from the full set. Both are new lists, so later adds or removes on
        // pList do not reach them.
        filteredList = new ArrayList<Item>();
        arraylist = new ArrayList<Item>();
        arraylist.addAll(pList);
        filteredList.addAll(pList);
        // searchList refers to the caller's list itself, not a copy.
        searchList = pList;
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The count follows the filtered list, so the rows shown match filter() rather than the list
     * given to super.
     */
    public int getCount() {
        return filteredList.size();
    }

    /**
     * An out-of-range position yields null instead of throwing. getView then returns convertView
     * unchanged.
     */
    public Item getItem(int pPosition) {
        try {
            return filteredList.get(pPosition);
        } catch (Exception pE) {
            pE.printStackTrace();
            return null;
        }
    }


    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;
        final Item i = getItem(position);
        if (i != null) {
            if (i.isSection()) {
                SectionItem si = (SectionItem) i;
                // convertView is never reused and each call inflates a new row. This keeps a
                // recycled template row from showing as a section, or the other way round.
                v = vi.inflate(R.layout.list_section_row, null);
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);
                TextView sectionView = v.findViewById(R.id.category_text);
                sectionView.setText(si.getTitle());
            } else {
                TemplateHeaderData template = (TemplateHeaderData) i;
                v = vi.inflate(R.layout.list_adapter, null);
                TextView temp = v.findViewById(R.id.template_title);
                TextView version = v.findViewById(R.id.template_version);
                if (temp != null)
                    temp.setText(template.pTemplateTitle);

                if (version != null) {
                    // The subcategory is prefixed only when non-empty, e.g. "Fire - 2" versus "2".
                    if(template.pTemplateSubcategory != null &&template.pTemplateSubcategory.length()>0) {
                        version.setText(template.pTemplateSubcategory + " - " + template.pTemplateVersion);
                    }
                    else
                    version.setText(template.pTemplateVersion);
                }
            }
        }

        return v;

    }

    // Filters the shown items by title; an empty text restores the full list
    public void filter(String charText) {
        // Both sides are lowercased with the default locale, so matching ignores case. A null
        // argument throws here.
        charText = charText.toLowerCase(Locale.getDefault());
        filteredList.clear();
        if (charText.length() == 0) {
            filteredList.addAll(arraylist);
            Log.e("LENGTH", "reset");
        } else {
            for (Item wp : arraylist) {
                // Sections match on their own title only, so a header can appear without its
                // templates, and templates without their header.
                if (wp.isSection()) {
                    SectionItem si = (SectionItem) wp;
                    if (si.getTitle().toLowerCase(Locale.getDefault()).contains(charText))
                        filteredList.add(si);
                } else {
                    TemplateHeaderData th = (TemplateHeaderData) wp;
                    if (th.pTemplateTitle.toLowerCase(Locale.getDefault()).contains(charText))
                        filteredList.add(th);
                }
            }
            Log.e("LENGTH", "Len" + filteredList.size());
            // searchList now points at the shown list, so later filter calls change its contents.
            // The empty-text branch leaves it as it was.
            searchList = filteredList;
        }
        notifyDataSetChanged();
    }
}
