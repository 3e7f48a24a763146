/*
 * Checks that BKFileObserver hands onEvent a full path. It reaches the first child observer in the
 * private mObservers list by reflection. It then fires two events on that child directly, one
 * without a name and one with a file name.
 */
package kr.velrovio.tools;

import android.os.FileObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** The folder-tree observer: each event reaches onEvent with a full path. */
@RunWith(RobolectricTestRunner.class)
public class BKFileObserverTest {
    @Test
    public void eventOnWatchedFolderItselfPassesThatFolder() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "watched");
        dir.mkdirs();
        final ArrayList<String> paths = new ArrayList<>();
        BKFileObserver observer = new BKFileObserver(dir.getPath()) {
            @Override
            public void onEvent(int event, String path) {
                paths.add(path);
            }
        };
        observer.startWatching();
        Field children = BKFileObserver.class.getDeclaredField("mObservers");
        children.setAccessible(true);
        FileObserver child = (FileObserver) ((List<?>) children.get(observer)).get(0);
        // the watched folder deleted: the event carries no name
        child.onEvent(FileObserver.DELETE_SELF, null);
        child.onEvent(FileObserver.CLOSE_WRITE, "a.mp4");
        observer.stopWatching();
        // A null name yields the folder path alone. A name is appended after a slash.
        assertEquals(dir.getPath(), paths.get(0));
        assertEquals(dir.getPath() + "/a.mp4", paths.get(1));
    }
}
