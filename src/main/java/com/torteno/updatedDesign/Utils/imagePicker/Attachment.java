/*
 * A Serializable pair of a file path and a file size, set to an empty path and zero by default.
 */
package com.torteno.updatedDesign.Utils.imagePicker;

import java.io.Serializable;

public class Attachment implements Serializable{
    public Attachment() {
        this.csFilePath = "";
        this.fileSize = 0;
    }

    public Attachment(String csFilePath) {
        this.fileSize = 0;
        this.csFilePath = csFilePath;
    }

    public long fileSize;
    public String csFilePath;
}
