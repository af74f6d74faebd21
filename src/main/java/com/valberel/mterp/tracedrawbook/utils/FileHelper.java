/*
 * Turns a picked image uri into a filesystem path: a uri with any scheme other than content gives
 * its own path, and a content uri is queried for the media DATA column.
 */
package com.valberel.mterp.tracedrawbook.utils;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.apache.cordova.CordovaInterface;

public class FileHelper {

    /**
     * The file path behind a picked image: the DATA column of a content uri, the path of a file uri.
     */
    public static String getRealPath(Uri uri, CordovaInterface cordova) {
        if (!"content".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = cordova.getActivity().getContentResolver().query(uri, proj, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first row is read; null is returned when the query yields no cursor or
                // no rows.
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }
}
