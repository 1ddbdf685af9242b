/*
 * A callback that receives the position of a clicked album.
 */
package com.torteno.updatedDesign.Utils.imagePicker;

public interface OnAlbum {
    void OnItemAlbumClick(int position);
}
