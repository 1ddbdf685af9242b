package com.torteno;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Finds the file behind the address of a picked image, so that it can be copied into the app's
 * folders.
 */
public class RealPathUtil {

    /**
     * A file:// address gives its own path. A document address gives the file it names: on the
     * primary external storage by its relative path, a media document by its row in MediaStore.
     * Any other content:// address gives the _data column of its row. Returns null when the
     * address names no file.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        if (DocumentsContract.isDocumentUri(context, uri)) {
            // The document id is "<volume or type>:<path or row id>".
            String docId = DocumentsContract.getDocumentId(uri);
            String type = docId.substring(0, Math.max(docId.indexOf(':'), 0));
            String rest = docId.substring(docId.indexOf(':') + 1);

            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + rest;
                }
                return null;
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // Images and videos share the row ids of the Files table.
                return getDataColumn(context, MediaStore.Files.getContentUri("external"),
                        MediaStore.MediaColumns._ID + "=?", new String[]{rest});
            }
        }

        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (column >= 0) {
                    return cursor.getString(column);
                }
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
