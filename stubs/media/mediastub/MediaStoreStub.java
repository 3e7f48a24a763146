// Stand-in for the phone's media provider: answers MediaStore video queries with the video files in the emulated storage.
package mediastub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;

import kr.velrovio.tools.BKFileFinderAdaptor;

/**
 * Stand-in for the phone's media provider (Robolectric has none): a video query lists the video
 * files now in the emulated external storage, as the media scanner would; other queries are empty.
 */
public class MediaStoreStub extends ContentProvider {

    /** Registers the stand-in under the MediaStore authority for the running Robolectric app. */
    public static void register() {
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Ignores selection, selectionArgs and sortOrder and lists every video file found, while the
     * real provider filters and orders its rows.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (projection == null) {
            projection = new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_MODIFIED};
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        if (!uri.getPath().contains("/video/")) {
            return cursor;
        }
        ArrayList<File> files = new ArrayList<>();
        findVideos(Environment.getExternalStorageDirectory(), files);
        for (int i = 0; i < files.size(); i++) {
            File f = files.get(i);
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                switch (projection[c]) {
                    // Here _ID is the file's position in this scan, so it can change between
                    // queries, unlike the real provider's stable row ids.
                    case MediaStore.Video.Media._ID: row[c] = i + 1; break;
                    case MediaStore.Video.Media.DATA: row[c] = f.getAbsolutePath(); break;
                    case MediaStore.Video.Media.DISPLAY_NAME: row[c] = f.getName(); break;
                    case MediaStore.Video.Media.SIZE: row[c] = f.length(); break;
                    case MediaStore.Video.Media.DATE_MODIFIED: row[c] = f.lastModified() / 1000; break;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static void findVideos(File dir, ArrayList<File> out) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                findVideos(f, out);
                continue;
            }
            String name = f.getName().toLowerCase();
            for (String ext : BKFileFinderAdaptor.mVideoExt) {
                if (name.endsWith(ext)) {
                    out.add(f);
                    break;
                }
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
