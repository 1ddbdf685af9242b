/*
 * Two shared lists of file-name extensions, one for images and one for videos. Each extension
 * appears in lower case and in upper case.
 */
package com.torteno.updatedDesign.Utils.imagePicker;

import java.util.ArrayList;

public class FileType
{
    /**
     * Entries are compared as exact strings, so ".jpg" and ".JPG" are present, but a mixed-case
     * form such as ".Jpg" is in neither list.
     */
    public static ArrayList<String> FORMAT_IMAGE = new ImageTypeList();
    public static ArrayList<String> FORMAT_VIDEO = new ImageTypeListVideo();

    static class ImageTypeListVideo extends ArrayList<String> {
        ImageTypeListVideo()
        {
            add(".3gp");
            add(".3GP");
            add(".mp4");
            add(".MP4");
            add(".ts");
            add(".TS");
            add(".webm");
            add(".WEBM");
            add(".mkv");
            add(".MKV");
            add(".avi");
            add(".AVI");
        }
    }

    static class ImageTypeList extends ArrayList<String> {
        ImageTypeList()
        {
            add(".PNG");
            add(".JPEG");
            add(".jpg");
            add(".png");
            add(".jpeg");
            add(".JPG");
            add(".bmp");
            add(".BMP");

        }
    }
}
