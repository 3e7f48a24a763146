/*
 * Extends FileObserver to cover a whole directory tree. startWatching walks the tree breadth-first
 * from the given path and starts one child observer per directory, and each child passes its
 * events to this object's onEvent with a full path. The base observer is never started itself; the
 * child for the root path covers it. stopWatching stops and drops every child. onEvent here is
 * empty, so events only have an effect in a subclass that overrides it.
 */
package kr.velrovio.tools;

import android.os.Environment;
import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BKFileObserver extends FileObserver {
    static final String TAG = BKFileObserver.class.getSimpleName();
    static final String MEDIA_PATH = Environment.getExternalStorageDirectory().getPath();
    /**
     * Passed to every child through mMask; it holds the same bits given to the base constructor.
     */
    static final int filter = FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.CLOSE_WRITE
            | FileObserver.MOVED_TO | FileObserver.MOVED_FROM| FileObserver.MOVE_SELF;

    private int mMask;
    private String mPath;

    public BKFileObserver(String path)
    {
        super(path, FileObserver.DELETE | FileObserver.DELETE_SELF |FileObserver.CLOSE_WRITE
                | FileObserver.MOVED_TO | FileObserver.MOVED_FROM| FileObserver.MOVE_SELF);
        mPath = path;
        mMask = filter;
    }

    /**
     * null means not watching: startWatching builds the list only when it is null, and
     * stopWatching sets it back to null.
     */
    private List<BKSingleFileObserver> mObservers;

    private class BKSingleFileObserver extends FileObserver
    {
        private BKFileObserver parent = null;
        private String mPath;
        public BKSingleFileObserver(BKFileObserver perent, String path, int mask)
        {
            super(path, mask);
            mPath = path;
            this.parent = perent;
        }

        @Override
        public void onEvent(int event, String path)
        {
            // Child observers receive names relative to their own directory. Prefixing the
            // directory gives the parent an absolute path; an event on the directory itself
            // (no name) passes the directory.
            path = (path == null) ? mPath : mPath + "/" + path;
            if(this.parent != null)
                this.parent.onEvent(event, path);
        }
    }

    @Override
    public void startWatching() {
        // A second call while watching does nothing, so no directory gets two observers.
        if (mObservers != null)
            return;

        mObservers = new ArrayList<BKSingleFileObserver>();
        // Despite its name this list works as a FIFO queue: the head is taken from index 0 and
        // children are appended, so directories are visited level by level.
        List<String> stack = new ArrayList<String>();
        stack.add(mPath);

        while(stack.size() > 0)
        {
            String parent = stack.get(0);
            stack.remove(0);
            // The directory is watched before it is listed, so one that cannot be listed is still
            // watched but is not descended into.
            BKSingleFileObserver s = new BKSingleFileObserver(this, parent, mMask);
            s.startWatching();
            mObservers.add(s);
            File path = new File(parent);
            File[] files = path.listFiles();
            if (files == null)
                continue;
            for (int i = 0; i < files.length; ++i)
            {
                if (files[i].isDirectory())
                {
                    // Name and path are lowercased and compared with a lowercased prefix, so case
                    // does not matter. Appending "/" makes ".../Android" itself match
                    // ".../android/", while ".../Androids" does not.
                    String strName = files[i].getName().toLowerCase();
                    String strPath = files[i].getPath().toLowerCase();

                    //[[특정 폴더 제외
                    if((strPath + "/").startsWith((MEDIA_PATH +"/android/").toLowerCase()))
                        continue;
                    if((strPath + "/").startsWith((MEDIA_PATH +"/data/").toLowerCase()))
                        continue;
                    if(strName.startsWith("."))
                        continue;
                    if(strName.startsWith(".."))
                        continue;
                    //]]특정 폴더 제외

                    stack.add(files[i].getPath());
                }
            }
        }
    }

    @Override
    public void stopWatching() {
        if (mObservers == null)
            return;

        // Every child is stopped before the list is dropped. Setting it to null lets a later
        // startWatching rebuild the tree.
        for (int i = 0; i < mObservers.size(); ++i)
            mObservers.get(i).stopWatching();

        mObservers.clear();
        mObservers = null;
    }


    /**
     * Receives each child's forwarded event with the directory already prefixed to the name.
     */
    @Override
    public void onEvent(int event, String path){
    }
}
