package com.torteno.updatedDesign.Utils.imagePicker;

import android.net.Uri;

/**
 * One item of the image picker: a picture or video file, or an album (a folder, or "All Media")
 * with the file that stands for it and the number of files it holds.
 */
public class ImageModel {

    private String name;
    private String pathFile;
    private String pathFolder;
    private Uri uri;
    private boolean isSelected = false;
    private boolean isCorruptFile = false;
    private int noOFFilesinFolder = 0;

    public ImageModel() {
    }

    /**
     * Made from a folder's first file, so the album already holds that one file.
     */
    public ImageModel(String name, String pathFile, String pathFolder) {
        this.name = name;
        this.pathFile = pathFile;
        this.pathFolder = pathFolder;
        this.noOFFilesinFolder = 1;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPathFile() {
        return pathFile;
    }

    public void setPathFile(String pathFile) {
        this.pathFile = pathFile;
    }

    public String getPathFolder() {
        return pathFolder;
    }

    public void setPathFolder(String pathFolder) {
        this.pathFolder = pathFolder;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setIsCorruptFile(boolean isCorruptFile) {
        this.isCorruptFile = isCorruptFile;
    }

    public int getNoOFFilesinFolder() {
        return noOFFilesinFolder;
    }

    public void setNoOFFilesinFolder(int noOFFilesinFolder) {
        this.noOFFilesinFolder = noOFFilesinFolder;
    }

    public void IncreaseNumberofFile() {
        noOFFilesinFolder++;
    }
}
