package com.torteno.updatedDesign;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base holder for list rows; subclasses keep references to their row's views.
 * */
public class MyViewHolder extends RecyclerView.ViewHolder {
    /**
     * Holds only the row's root view, reachable as itemView.
     */
    public MyViewHolder(View rootView) {
        super(rootView);
    }

}
