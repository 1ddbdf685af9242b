package com.torteno.updatedDesign;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Helps in keep a refernce to a certain View so that next time we just need to use that ref.
 * */
public class MyViewHolder extends RecyclerView.ViewHolder {
    /**
     * Holds only the row's root view, reachable as itemView.
     */
    public MyViewHolder(View rootView) {
        super(rootView);
    }

}
