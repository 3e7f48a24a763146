/*
 * Queries the MediaStore's external video table for only the DATA column and copies each row's
 * path into a list. It returns an empty list when the query yields no cursor.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;

public class BKMedia {
    /**
     * Absolute paths of the device's video files, as the MediaStore lists them.
     */
    public static ArrayList<String> getContentResolverMedia(Context context) {
        ArrayList<String> ret = new ArrayList<>();
        String[] projection = {MediaStore.Video.Media.DATA};
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        // query can return null, for example when the provider is unavailable. Callers then get an
        // empty list rather than null.
        if (cursor == null) {
            return ret;
        }
        while (cursor.moveToNext()) {
            ret.add(cursor.getString(0));
        }
        cursor.close();
        return ret;
    }
}
