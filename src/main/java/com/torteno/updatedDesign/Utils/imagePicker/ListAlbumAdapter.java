/*
 * Shows ImageModel items as square thumbnails, each a third of the screen width, with Glide
 * loading the images. Tapping a row toggles that item's selection, passes the item to the
 * OnListAlbum listener, and redraws the list. The selection overlay is shown only while
 * updateMultiSelectionStart has set the flag; any bind made while it is off clears the item's
 * selection. Items whose path passes Utils.isVideoFile are probed with MediaMetadataRetriever and
 * marked corrupt if they have no playable video track.
 */
package com.torteno.updatedDesign.Utils.imagePicker;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.torteno.R;
import com.torteno.updatedDesign.Utils.Utils;

import java.util.List;

public class ListAlbumAdapter extends ArrayAdapter<ImageModel> {

    private int layoutResourceId;
    private Context context;
    private List<ImageModel> data = null;
    private OnListAlbum onListAlbum;
    /**
     * When this is false, getView clears the selection of every selected item it binds.
     */
    private boolean isMultiSelectionStart = false;
    private int pHeightItem;
    private boolean bMultiSelectEnabled;
    public ListAlbumAdapter(Context context, int layoutResourceId, List<ImageModel> data, boolean bMultiSelectEnabled) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.bMultiSelectEnabled = bMultiSelectEnabled;
        // For example, a screen 1080 px wide gives 360 px items. The cast means the context passed
        // in must be an Activity.
        pHeightItem = getDisplayInfo((Activity) context).widthPixels / 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RecordHolder holder = null;

        // The views are looked up and sized only when a row is inflated. Recycled rows keep their
        // sizes and reuse the holder stored in the tag.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new RecordHolder();
            holder.imageItem = row.findViewById(R.id.imageItem);
            holder.click = row.findViewById(R.id.click);
            holder.selectionLayout = row.findViewById(R.id.selectionLayout);
            holder.layoutRoot = row.findViewById(R.id.layoutRoot);
            // size items dynamically so they stay square
            holder.layoutRoot.getLayoutParams().height = pHeightItem;
            holder.imageItem.getLayoutParams().width = pHeightItem;
            holder.imageItem.getLayoutParams().height = pHeightItem;
            holder.click.getLayoutParams().width = pHeightItem;
            holder.click.getLayoutParams().height = pHeightItem;
            row.setTag(holder);
        } else {
            holder = (RecordHolder) row.getTag();
        }
        final ImageModel item = data.get(position);

        // The video icon is looked up on every bind, not cached in the holder.
        View layoutImageIcon = row.findViewById(R.id.imgVideoIcon);
        layoutImageIcon.setVisibility(Utils.isVideoFile(item.getPathFile()) ? View.VISIBLE : View.GONE);

        // check if this is a video and verify if it can be reproduced by this device
        if (Utils.isVideoFile(item.getPathFile())) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                Uri videoFileUri = Uri.parse(item.getPathFile());
                retriever.setDataSource(context, videoFileUri);
                String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);

                // The retriever reports "yes" only when a video track exists, so a null or any
                // other value marks the item corrupt, just as an exception does.
                boolean isVideo = hasVideo != null && hasVideo.equalsIgnoreCase("yes");
                if(!isVideo) {
                    item.setIsCorruptFile(true);
                }
            } catch (Exception e) {
                item.setIsCorruptFile(true);
            } finally {
                try {
                    // The release runs in finally, so the retriever is freed on both the success
                    // path and the error path.
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }

        // A selected item that is bound while multi-selection is off loses its selection and its
        // overlay.
        if(item.getIsSelected()) {
            if(isMultiSelectionStart) {
                holder.selectionLayout.setVisibility(View.VISIBLE);
            } else {
                item.setIsSelected(false);
                holder.selectionLayout.setVisibility(View.GONE);
            }

        } else {
            holder.selectionLayout.setVisibility(View.GONE);
        }

        // load image with glide
        Glide
                .with(context)
                .load(item.getUri())
                .apply(
                        new RequestOptions().placeholder(R.drawable.piclist_icon_default)
                )
                .into(holder.imageItem);


        // setOnListAlbum must be called before any row is tapped. notifyDataSetChanged redraws
        // every row, so with multi-selection off, a tap selects the item, reports it, and then the
        // redraw clears the selection again.
        row.setOnClickListener(view -> {
            item.setIsSelected(!item.getIsSelected());
            onListAlbum.OnItemLongClick(item);
            notifyDataSetChanged();
        });

        return row;
    }

    /**
     * This only stores the flag. Overlays change only on the next redraw, such as a
     * notifyDataSetChanged call from the caller.
     */
    public void updateMultiSelectionStart(boolean isMultiSelectionStart) {
        this.isMultiSelectionStart = isMultiSelectionStart;
    }

    /**
     * Caches the row's child views so recycled rows skip the findViewById lookups.
     */
    static class RecordHolder {
        ImageView imageItem;
        ImageView click;
        RelativeLayout selectionLayout;
        RelativeLayout layoutRoot;
    }

    public OnListAlbum getOnListAlbum() {
        return onListAlbum;
    }

    public void setOnListAlbum(OnListAlbum onListAlbum) {
        this.onListAlbum = onListAlbum;
    }

    private static DisplayMetrics getDisplayInfo(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
