/*
 * Base class for the dashboard's RecyclerView adapters: each subclass must implement setFilter to
 * narrow its list by search text, and may use toast to log and show short messages.
 */
package com.torteno.updatedDesign.dashboard;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

public abstract class MyListAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected String TAG = MyListAdapter.class.getSimpleName();

    protected void toast(Context context, String text) {
        Log.d("mLogs", "toast: " + text);
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public abstract void setFilter(String query);

}
