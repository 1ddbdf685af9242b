/*
 * Shows the template list as section header rows and template rows, choosing the layout from each
 * item's isSection. The constructor copies the given rows into the static arraylist and into
 * filteredList. filter rebuilds filteredList from arraylist, and all counting and binding read
 * filteredList. Tapping a template row opens TemplateUseActivity with that template as the
 * slectedItem extra, under request code 10, and hands the result to
 * BaseActivity.handleActivityResult.
 */
package com.torteno.updatedDesign.template;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torteno.Item;
import com.torteno.R;
import com.torteno.SectionItem;
import com.torteno.TemplateHeaderData;
import com.torteno.updatedDesign.BaseActivity;
import com.torteno.updatedDesign.MyViewHolder;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows section and template rows from filteredList, which is the filtered view. The static
 * arraylist keeps the unfiltered rows of the most recently built adapter.
 */
public class TemplateListAdapter extends RecyclerView.Adapter<MyViewHolder> {


    /**
     * These are the view types returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private int SectionTitleViewType = 0;
    private int TemplateDataViewType = 1;
    private ArrayList<Item> filteredList;
    private Context context;
    /**
     * Static, so it is shared by every instance and replaced by each constructor;
     * TemplateListActivty's search listener reads it too.
     */
    public static ArrayList<Item> arraylist;
    /**
     * Points to the constructor's list, then to filteredList after any non-empty filter.
     */
    public static ArrayList<Item> searchList;

    public TemplateListAdapter(Context context, ArrayList<Item> tempList) {
        this.context = context;
        filteredList = new ArrayList<>();
        arraylist = new ArrayList<>();
        arraylist.addAll(tempList);
        filteredList.addAll(tempList);
        searchList = tempList;
    }


    public Item getItem(int position) {
        // An index outside filteredList returns null instead of throwing; onBindViewHolder then
        // binds nothing.
        try{
            return filteredList.get(position);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public void filter(String text) {
        text = text.toLowerCase(Locale.getDefault());
        filteredList.clear();
        // Empty text restores every row. Otherwise sections and templates are kept separately by
        // title, so "saf" over [Safety, Fire Drill, Site Safety Check] keeps the Safety header and
        // Site Safety Check, and a matching header does not bring its templates along.
        if (text.length() == 0) {
            filteredList.addAll(arraylist);
            Log.e("LENGTH", "reset");
        } else {
            for (Item wp : arraylist) {
                if(wp.isSection()){
                    SectionItem sectionItem = (SectionItem) wp;
                    if (sectionItem.getTitle().toLowerCase(Locale.getDefault()).contains(text)) {
                        filteredList.add(sectionItem);
                    }
                }else{
                    TemplateHeaderData item = (TemplateHeaderData) wp;
                    if (item.pTemplateTitle.toLowerCase(Locale.getDefault()).contains(text)) {
                        filteredList.add(item);
                    }
                }

            }
            Log.e("LENGTH", "Len" + filteredList.size());
            // Only a non-empty filter moves searchList; clearing the text leaves it where it was.
            searchList = filteredList;
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == SectionTitleViewType){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_section_header_v2,parent,false);
            return new SectionViewHolder(view);
        }else{
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_v2,parent,false);
            return new TemplateViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Item currentItem = getItem(position);
        if(currentItem!=null){
            if(holder.getItemViewType()==SectionTitleViewType){
                if(currentItem.isSection()){
                    SectionItem sectionItem = (SectionItem) currentItem;
                    ((SectionViewHolder)holder).category_text.setText(sectionItem.getTitle());
                }
            }else{
                TemplateHeaderData currentTemplate = (TemplateHeaderData) currentItem;
                TemplateViewHolder mViewHolder = (TemplateViewHolder) holder;
                mViewHolder.template_title.setText(currentTemplate.pTemplateTitle);
                String version = currentTemplate.pTemplateVersion;
                // The subcategory is prefixed when present: subcategory Electrical with version 2
                // shows "Electrical - 2", otherwise just "2".
                if (currentTemplate.pTemplateSubcategory != null && currentTemplate.pTemplateSubcategory.length() > 0) {
                    version = currentTemplate.pTemplateSubcategory + " - " + currentTemplate.pTemplateVersion;
                }
                mViewHolder.template_version.setText(version);
                mViewHolder.itemView.setOnClickListener(view->{
                    // context is cast to BaseActivity for its callback form of
                    // startActivityForResult, so the adapter must be built with a BaseActivity.
                    Intent intent = new Intent(context,TemplateUseActivity.class);
                    intent.putExtra("slectedItem",currentTemplate);
                    ((BaseActivity)context).startActivityForResult(intent,10,
                            (requestCode, resultCode, data) -> ((BaseActivity)context).handleActivityResult(resultCode, data));
                });
            }

        }
    }

    @Override
    public int getItemViewType(int position) {
        // Reads filteredList, the same list getItemCount sizes, so positions index the same rows
        // that are bound.
        if (filteredList.get(position).isSection()) {
            return SectionTitleViewType;
        } else {
            return TemplateDataViewType;
        }
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    public class SectionViewHolder extends MyViewHolder{

        private final TextView category_text ;

        public SectionViewHolder(@NonNull View itemView) {
            super(itemView);
            category_text = itemView.findViewById(R.id.category_text);
        }
    }

    public class TemplateViewHolder extends MyViewHolder{

        private final TextView template_title;
        private final TextView template_version;

        public TemplateViewHolder(@NonNull View itemView) {
            super(itemView);
            template_title = itemView.findViewById(R.id.template_title);
            template_version = itemView.findViewById(R.id.template_version);
        }
    }

}
