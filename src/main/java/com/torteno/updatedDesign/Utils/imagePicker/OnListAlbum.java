/*
 * Callbacks that each receive an ImageModel. ListAlbumAdapter calls OnItemLongClick on every row
 * tap.
 */
package com.torteno.updatedDesign.Utils.imagePicker;

public interface OnListAlbum {
    void OnItemListAlbumClick(ImageModel mediaView);
    void OnItemLongClick(ImageModel mediaView);
}
