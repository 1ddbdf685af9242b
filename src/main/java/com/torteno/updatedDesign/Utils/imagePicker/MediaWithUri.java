/*
 * A Parcelable record of a media Uri, an int creation date and a flag marking whether the item is
 * an image. It can be passed between Android components.
 */
package com.torteno.updatedDesign.Utils.imagePicker;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class MediaWithUri implements Parcelable {

    private Uri uri;


    private int createdDate;

    // Flag for is this a image or not
    private boolean isImage;

    public MediaWithUri(Uri uri, int createdDate, boolean isImage) {
        this.uri = uri;
        this.createdDate = createdDate;
        this.isImage = isImage;
    }


    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public int getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(int createdDate) {
        this.createdDate = createdDate;
    }

    public boolean getisImage() { return isImage; }

    public void setImage( boolean image ) { isImage = image; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The fields are written as Uri, then int, then byte, and the Parcel constructor reads
        // them back in that same order. Both must change together.
        dest.writeParcelable(this.uri, flags);
        dest.writeInt(this.createdDate);
        // The boolean travels as a single byte, and any nonzero byte is read back as true.
        dest.writeByte(this.isImage ? (byte) 1 : (byte) 0);
    }

    protected MediaWithUri(Parcel in) {
        this.uri = in.readParcelable(Uri.class.getClassLoader());
        this.createdDate = in.readInt();
        this.isImage = in.readByte() != 0;
    }

    /**
     * Android finds this static CREATOR field by name to rebuild objects, and whole arrays of
     * them, from a Parcel.
     */
    public static final Parcelable.Creator<MediaWithUri> CREATOR = new Parcelable.Creator<MediaWithUri>() {
        @Override
        public MediaWithUri createFromParcel(Parcel source) {
            return new MediaWithUri(source);
        }

        @Override
        public MediaWithUri[] newArray(int size) {
            return new MediaWithUri[size];
        }
    };
}
