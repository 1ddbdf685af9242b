package com.torteno;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the device's side of pictures. A camera writes a JPEG (with its EXIF orientation, as
 * cameras do), and the device's media store ("media" authority) lists the pictures on its storage
 * and opens them, as the picker and the app read them.
 */
public final class DeviceMedia extends ContentProvider {
    private static final List<File> pictures = new ArrayList<>();

    /** Installs the media store with no pictures. */
    public static void install() {
        pictures.clear();
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
    }

    /** Takes a picture into storage folder (e.g. "DCIM/Camera") and returns its media store address. */
    public static Uri addPicture(String folder, String name) {
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        file.getParentFile().mkdirs();
        writeJpeg(file);
        pictures.add(file);
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(pictures.size()));
    }

    /** What a camera does with the picture it takes: a small JPEG with an EXIF orientation. */
    public static void writeJpeg(File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap bitmap = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(30, 120, 200));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            exif.saveAttributes();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static File fileOf(Uri uri) {
        return pictures.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Every picture (or the one the address names), whatever the selection: callers filter by path. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE});
        if (uri.getPathSegments().contains("internal")) {
            return cursor;
        }
        for (int i = 0; i < pictures.size(); i++) {
            if (uri.getLastPathSegment().matches("\\d+") && !uri.getLastPathSegment().equals(String.valueOf(i + 1))) {
                continue;
            }
            File file = pictures.get(i);
            cursor.addRow(new Object[]{i + 1, file.getAbsolutePath(), file.getParentFile().getName(), "image/jpeg"});
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
