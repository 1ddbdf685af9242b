package com.torteno.updatedDesign.Utils.imagePicker;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.torteno.R;

import java.io.File;
import java.util.List;

/**
 * Grid adapter for the albums: each row shows the album's cover picture, its folder name and the
 * number of files it holds. A tap hands the album's position to the OnAlbum set with setOnItem.
 * The context must be an Activity, because getView takes its inflater.
 */
public class AlbumAdapter extends ArrayAdapter<ImageModel> {

    private int layoutResourceId;
    private Context context;
    private List<ImageModel> data;
    private OnAlbum onItem;

    public AlbumAdapter(Context context, int layoutResourceId, List<ImageModel> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RecordHolder holder;

        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new RecordHolder();
            holder.imageItem = row.findViewById(R.id.imageItem);
            holder.textName = row.findViewById(R.id.textName);
            holder.textCount = row.findViewById(R.id.textCount);
            row.setTag(holder);
        } else {
            holder = (RecordHolder) row.getTag();
        }
        ImageModel item = data.get(position);

        // An album's name is its folder's path; only the last segment is shown.
        holder.textName.setText(new File(item.getName()).getName());
        holder.textCount.setText(String.valueOf(item.getNoOFFilesinFolder()));

        Glide
                .with(context)
                .load(item.getUri())
                .apply(
                        new RequestOptions().placeholder(R.drawable.piclist_icon_default)
                )
                .into(holder.imageItem);

        row.setOnClickListener(view -> onItem.OnItemAlbumClick(position));

        return row;
    }

    public void setOnItem(OnAlbum onItem) {
        this.onItem = onItem;
    }

    static class RecordHolder {
        ImageView imageItem;
        TextView textName;
        TextView textCount;
    }
}
