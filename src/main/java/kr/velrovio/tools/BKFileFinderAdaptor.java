/*
 * Lists media files recorded in a SQLite table in a RecyclerView, either as groups or as the files
 * of one group. A group is a folder, or a hashtag when the list type is 1. The constructor builds
 * the group list and starts a background scan. The scan adds media-store files missing from the
 * table and deletes rows whose file is gone. setFolder and setPath replace mDataSet and post a
 * message that rebinds the whole adapter on the UI handler. Binding a row with no thumbnail or
 * duration queues a request for one worker thread, which writes metadata and a thumbnail back to
 * the table and then posts a refresh for that row.
 */
package kr.velrovio.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Stack;

import kr.velrovio.core.BKCore;
import kr.velrovio.iclooplayer.MainActivity;
import kr.velrovio.iclooplayer.R;

public class BKFileFinderAdaptor extends RecyclerView.Adapter<BKFileFinderAdaptor.BKViewHolder> {
    public static String TAG = BKFileFinderAdaptor.class.getSimpleName();
    /**
     * Shared by every instance and by the static helpers. getDB returns null until the first
     * constructor call sets it.
     */
    public static BKDB mDB = null;

    /**
     * reload reads every row through this query to check that each file still exists on disk.
     */
    public static String QUERY_FILE_LIST_WHOLE = "select rec_key, filename from TB_FILE_INFO ";
    /**
     * Groups rows by folder, ignoring case. SNAME is the last path segment. For "/sdcard/movies",
     * removing '/' gives "sdcardmovies". rtrim strips trailing characters in that set, leaving
     * "/sdcard/", and replacing that prefix leaves "movies". SCAT is 0 for every row, so only
     * SDATE or SNAME decides the order. SDATE is the added_date of one row in the group.
     */
    public static String QUERY_FOLDER_COUNT = "select added_date as SDATE, foldername, count(foldername), 0 as SCAT, replace(lower(foldername),rtrim(lower(foldername),replace(lower(foldername),'/','')),'') as SNAME  from TB_FILE_INFO group by lower(foldername)";
    /**
     * setFolder takes the newest file in a folder as the group's representative, and icon mode
     * loads its thumbnail.
     */
    public static String QUERY_FOLDER_INFILE_LAST = "select rec_key, filename from TB_FILE_INFO where foldername=\"%s\" order by added_date desc limit 1";
    /**
     * setPath reads this by column index: 0 rec_key, 1 folder, 2 name, 3 size, 4 duration, 5
     * minetype, 6 width, 7 height. The folder test ignores case, as the grouping in
     * QUERY_FOLDER_COUNT does. makeSortString appends the order clause.
     */
    public static String QUERY_FILE_LIST = "select rec_key, foldername, filename as SNAME, size,duration, minetype,width,height,playcount, added_date as SDATE from TB_FILE_INFO where lower(foldername) is lower(\"%s\")  ";
    /**
     * addSingleItem treats any row whose filename matches, ignoring case, as already present.
     */
    public static String QUERY_FILE_COUNT = "select count(*) from TB_FILE_INFO where lower(filename)==lower(\"%s\")";

    /**
     * Stands for files without tags. The untagged row of QUERY_TAG_COUNT uses the same literal,
     * and setPath and setFolder switch to QUERY_WHERE_TAGS_EMPTY when they see it.
     */
    public static String TAG_EMPTY = "#NONAME";
    /**
     * The tag is bound as a parameter. For tag "cat" this matches tags holding "#cat#", as
     * QUERY_TAG_COUNT counts it, so "#concat#" does not match.
     */
    public static String QUERY_WHERE_TAGS = "( lower(tags) like lower('%#' || ? || '#%'))";
    /**
     * A file counts as untagged when tags is null, empty, or just "####".
     */
    public static String QUERY_WHERE_TAGS_EMPTY = "(tags is null or tags='' or tags='####')";
    /**
     * Gives one row per tag in TB_HASHTAG_LIST with the number of files whose tags contain
     * "#tag#", plus an untagged row with SCAT 1, so sorting by SCAT puts it after the tags. Here
     * SDATE is the tag's rec_key. setFolder uses this string as it is, without String.format, so
     * LIKE sees "%%#", and two % wildcards match like one. The inner join yields no row for a tag
     * with no files.
     */
    public static String QUERY_TAG_COUNT = "select  TL.rec_key as SDATE, tagname as SNAME, count(*),  0 as SCAT FROM TB_HASHTAG_LIST TL JOIN TB_FILE_INFO FI ON FI.tags like  \"%%#\"||TL.tagname||\"#%%\"  GROUP BY tagname UNION select '2','#NONAME', count(*), 1 as SCAT from TB_FILE_INFO where (tags is null or tags='' or tags='####')";

    /**
     * The %s takes a whole WHERE clause: QUERY_WHERE_TAGS with one bound tag, or the untagged
     * clause.
     */
    public static String QUERY_TAG_INFILE_LAST = "select rec_key, filename from TB_FILE_INFO where %s  order by added_date desc limit 1";
    /**
     * Same column order as QUERY_FILE_LIST.
     */
    public static String QUERY_TAGFILE_LIST = "select rec_key, foldername, filename as SNAME, size,duration, minetype,width,height,playcount, added_date as SDATE from TB_FILE_INFO  where %s ";

    /**
     * Values go between double quotes, so text passed in here needs the same quote doubling that
     * escapeQuery does.
     */
    public static String QUERY_UPDATE_FILEINFO = "update TB_FILE_INFO set filename=\"%s\" where rec_key=%d";
    public static String QUERY_SELECT_FILETAGS = "select tags from TB_FILE_INFO where rec_key=%d";
    public static String QUERY_UPDATE_FILETAGS = "update TB_FILE_INFO set tags=\"%s\" where rec_key=%d";
    /**
     * The tag name is bound as a parameter rather than formatted into the text.
     */
    public static String QUERY_SELECT_RECKEY_TAGLIST = "select rec_key from TB_HASHTAG_LIST where tagname=?";
    public static String QUERY_INSERT_TAGLIST = "insert into TB_HASHTAG_LIST (tagname) values (\"%s\")";

    /**
     * setFolder runs this for a group row whose count is below 1.
     */
    public static String QUERY_DELETE_TAGITEM = "delete from TB_HASHTAG_LIST where tagname=\"%s\"";

    /**
     * Stamps the insert time in local time. QUERY_FILE_ADD_CREATEDATE below takes the date as text
     * instead, in the same "yyyy-MM-dd HH:mm:ss" form, so SDATE sorting compares both kinds alike.
     */
    public static String QUERY_FILE_ADD = "insert into TB_FILE_INFO (foldername, filename, size,  playcount, added_date) values (\"%s\", \"%s\", %d, 0, datetime(CURRENT_TIMESTAMP, 'localtime'))";
    public static String QUERY_FILE_ADD_CREATEDATE = "insert into TB_FILE_INFO (foldername, filename, size,  playcount, added_date) values (\"%s\", \"%s\", %d, 0, \"%s\")";

    /**
     * reload runs QUERY_DELETE_BOOKMARK for the key first, then this, so no bookmark row keeps a
     * removed file key.
     */
    public static String QUERY_DELETE_FILE = "delete from TB_FILE_INFO where rec_key=%d";
    public static String QUERY_DELETE_BOOKMARK = "delete from TB_BOOKMARK where file_key=%d";

    /**
     * Returns no row until a thumbnail has been stored for the key, and the binding code then
     * requests extraction.
     */
    public static String QUERY_FILE_THUMB = "select thumb from TB_FILE_INFO where rec_key=%d and thumb not null";
    public static String QUERY_FILE_THUMB_FROM_FILENAME = "select thumb from TB_FILE_INFO where filename=\"%s\" and thumb not null";

    /**
     * Takes the thumb of the newest row in the folder, which may be null because no non-null
     * filter applies.
     */
    public static String QUERY_FOLDER_THUMB = "select thumb from TB_FILE_INFO where foldername=\"%s\" order by added_date desc limit 1";

    static Bitmap mThumbnail = null;

    /**
     * When true, reload_async scans on a new thread. When false, the scan runs on the caller's
     * thread.
     */
    public boolean USING_ASYNC_RELOAD = true;
    /**
     * setPath and setFolder replace this reference instead of editing the list, so code holding an
     * earlier reference keeps reading the old list.
     */
    public ArrayList<BKTools.BKMetaData> mDataSet = new ArrayList<>();
    /**
     * Set in onCreateViewHolder. The worker thread and the Glide calls take their Context from it,
     * so they rely on at least one holder having been created.
     */
    private LayoutInflater inflater = null;
    /**
     * Set in onAttachedToRecyclerView. The full-rebind message and icon sizing use it.
     */
    private RecyclerView parentView = null;
    /**
     * setPath sets 0 and setFolder sets 1, and that choice selects the layout and click behaviour.
     */
    private int nMode = 0;       // 0:file mode, 1:folder mode
    /**
     * Called for clicks on file rows. Folder rows open the folder instead.
     */
    private BKFileFinderAdaptor.OnItemClickListener listener = null;
    private Context mContext = null;
    /**
     * setPath sends what 201 with the path as obj here after building each list.
     */
    private Handler mHandlerEvent = null;
    /**
     * Full path of the selected file. A file row is highlighted on an exact match, and a folder
     * row when this path starts with the folder path.
     */
    public String strSelItem_filename = "";
    public String strSelItem_filename2 = "";
    /**
     * 1 makes setPath and setFolder work on tags instead of folders. 2 hides the property button
     * and, like 0, shows folder names.
     */
    int nFilelistType = 0;
    /**
     * arg1 carries a row position to refresh, or -1 for a full rebind.
     */
    final int MSG_UPDATE_ROW = 0;
    final int MSG_REFRESH_PATH = 1;

    /**
     * Runs setFolder synchronously before the scan starts, so the first screen shows the groups
     * already in the table. The scan then posts a refresh only if it changed something.
     */
    public BKFileFinderAdaptor(Context context, RecyclerView rv, int filelist_type, Handler eventhandler, BKFileFinderAdaptor.OnItemClickListener _listener) {
        mDataSet.clear();

        listener = _listener;
        mContext = context;
        nFilelistType = filelist_type;
        mHandlerEvent = eventhandler;

        // The DB is static and created once, by the first adapter (or by a player opened from
        // another app). addSingleItem and the other static methods depend on that having happened.
        if (null == mDB) {
            mDB = new BKDB(context);
        }

        Log.d(TAG, "BKFileFinderAdaptor start");
        setFolder();

        reload_async();

        Log.d(TAG, "BKFileFinderAdaptor end");

    }

    static public BKDB getDB() {
        return mDB;
    }

    public int getFilelistType() {
        return nFilelistType;
    }

    public void setFilelistType(int nType) {
        nFilelistType = nType;
    }

    /**
     * Any stored value other than 0 gives the grid layout, and the default 2 does too.
     * onCreateViewHolder and onBindViewHolder check this on every call.
     */
    public boolean isIconMode() {
        return MainActivity.getPref("view_option", 2) != 0;
    }

    public boolean isFolderMode() {
        return nMode == 1;
    }

    public static void UPDATE_TEXT(TextView textView, String msg) {
        textView.setText(msg);
    }

    /**
     * Only stores the preferences. The order changes at the next setFolder or setPath, when
     * makeSortString reads them.
     */
    public void setSort(int type, boolean bAsc) {
        MainActivity.setPref("view_sortcolumn", type);
        MainActivity.setPref("view_sortasc", bAsc ? 1 : 0);
    }

    /**
     * With column 1, ascending and a folder list, this gives " order by SCAT, SNAME  asc". asc
     * applies only to the last column, so SCAT stays ascending and the untagged row stays after
     * the tags. Any column value other than 1 sorts by SDATE. With the defaults 0 and 0, the
     * newest rows come first.
     */
    private String makeSortString(boolean isFolder) {
        int sort_column = MainActivity.getPref("view_sortcolumn", 0);
        int sort_asc = MainActivity.getPref("view_sortasc", 0);

        String strOrderBy = "";
        if (sort_column == 1) {
            strOrderBy = isFolder ? " order by SCAT, SNAME " : " order by SNAME ";
        } else {
            strOrderBy = isFolder ? " order by SCAT, SDATE " : " order by SDATE ";
        }
        strOrderBy += (sort_asc == 1 ? " asc" : " desc");

        return strOrderBy;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Kept so the handler can rebind the whole adapter and so icon sizing can read the layout
        // manager.
        this.parentView = recyclerView;
    }

    /**
     * Two passes. First, media-store files missing from the table are inserted. Second, every row
     * whose file no longer exists, or whose extension is "lsf", is removed together with its
     * bookmarks. listCount counts inserts only.
     */
    public void reload() {
        ArrayList<String> ret = BKMedia.getContentResolverMedia(mContext);
        int listCount = 0;

        boolean bIsChanged = false;

        if (ret != null && ret.size() > 0) {
            for (int i = 0; i < ret.size(); i++) {
                String strTemp = ret.get(i);
                String strExt = BKTools.getOnlyFileext(strTemp);

                // ".lsf" files are never inserted, and the second pass removes any that are
                // already in the table.
                if (strExt != null && strExt.toLowerCase().equals("lsf")) {
                    continue;
                }

                File file = new File(strTemp);
                // Returns true only for a new row, so files already recorded do not count as a
                // change.
                boolean bUpdated = addSingleItem(file.getParent(), strTemp, file.length());

                if (bUpdated) {
                    bIsChanged = true;
                    listCount++;
                }
            }
        }

        SQLiteDatabase db = mDB.getWritableDatabase();
        int deletedCount = 0;
        Cursor cursor = db.rawQuery(QUERY_FILE_LIST_WHOLE, null);
        while (cursor != null && cursor.moveToNext()) {
            long reckey = cursor.getLong(0);
            String strfilename = cursor.getString(1);

            // Check file information
            File file = new File(strfilename);
            String strExt = BKTools.getOnlyFileext(strfilename);
            if (strExt == null) {
                strExt = "";
            } else {
                strExt = strExt.toLowerCase();
            }

            // The extension check ignores case: "clip.LSF" is deleted even though the file exists.
            if (file.exists() && !strExt.equals("lsf")) {
                continue;
            }

            db.execSQL(String.format(QUERY_DELETE_BOOKMARK, reckey));
            db.execSQL(String.format(QUERY_DELETE_FILE, reckey));
            deletedCount++;
            bIsChanged = true;
        }
        if (cursor != null) {
            cursor.close();
        }

        // file list 가 변경되었다면 화면 갱신
        if (bIsChanged) {
            // Rebuilds whichever view is showing: the folder/tag list, or the last opened path. It
            // runs on the UI thread that binds the rows, as every other list change does.
            Log.d("BKFileFinderAdaptor", String.format("DB Updated. file added:%d, deleted:%d", listCount, deletedCount));
            mHander.post(new Runnable() {
                @Override
                public void run() {
                    if (isFolderMode()) {
                        setFolder();
                    } else {
                        // Runs the last path query again. getPath returns "" until the first
                        // setPath call.
                        setPath(getPath());
                    }
                }
            });
        }

    }

    /**
     * Each call starts a thread of its own. Nothing here waits for an earlier scan to finish.
     */
    public void reload_async() {
        if (USING_ASYNC_RELOAD) {
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            reload();
                        }
                    }
            ).start();
        } else {
            reload();
        }
    }

    /**
     * The rec_key finds the item again in whatever list is current when the worker runs. The
     * position is the row to refresh afterwards.
     */
    class STMetaQueueItem {
        long reckey = 0;
        int position = 0;

        public STMetaQueueItem(long _reckey, int _position) {
            reckey = _reckey;
            position = _position;
        }
    }

    /**
     * A Handler made without a Looper uses the Looper of the thread that builds the adapter, so
     * all list redraws run on that thread. setAdapter with this same adapter makes the
     * RecyclerView drop its views and call onCreateViewHolder again, which is how a mode change
     * gets its other layout. A position at or past the item count is ignored because the list may
     * have shrunk.
     */
    Handler mHander = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // 이벤트 처리

            if (msg.what == MSG_UPDATE_ROW) {
                Log.d(TAG, "mHandler.MSG_UPDATE_ROW :" + msg.arg1);
                synchronized (mDataSet) {

                    if( msg.arg1 < 0 ) {
                        parentView.setAdapter(getAdaptor());
                    }else if (getItemCount() > msg.arg1) {
                        notifyItemChanged(msg.arg1);

                    }
                }
            }
        }
    };

    /**
     * A stack, so the most recently bound row is processed first. A row bound twice is pushed
     * twice.
     */
    Stack<STMetaQueueItem> queueThumbs = new Stack<STMetaQueueItem>();
    /**
     * Read and cleared only while holding the adapter's monitor, which this method and the
     * worker's empty-queue check share.
     */
    Thread thThumbExtract = null;

    /**
     * Synchronized on the adapter, the same monitor the worker holds when it finds the queue empty
     * and clears thThumbExtract.
     */
    public synchronized void addReqThumbExtract(int position, long reckey) {
        STMetaQueueItem item = new STMetaQueueItem(reckey, position);
        queueThumbs.push(item);

        // A new worker is started only when none exists or the previous one has terminated or
        // left its loop (it clears thThumbExtract under this lock). Otherwise the running worker
        // will pop the item just pushed.
        if (thThumbExtract != null) {
            Thread.State state = thThumbExtract.getState();
            // NEW and TERMINATED fall through to starting a new worker. Any other state means the
            // running worker will take this item.
            switch (state) {
                case NEW:
                case TERMINATED: {
                    break;
                }
                default: {
                    return;
                }
            }
        }

        thThumbExtract = new Thread() {
            @Override
            public void run() {
                Log.d(TAG, "ThumbThread start ");
                while (true) {
                    synchronized (BKFileFinderAdaptor.this) {
                        // The empty check and the clearing of thThumbExtract happen together under
                        // the monitor. A request added at the same moment either lands before the
                        // check and is popped, or finds the field null and starts a new worker.
                        if (queueThumbs.size() < 1) { thThumbExtract = null; break; }
                    }
                    STMetaQueueItem item = queueThumbs.pop();
                    // The item may be gone if the list was swapped. A null then reaches the catch
                    // below, and the request is dropped.
                    BKTools.BKMetaData videoData = getItemFromReckey(item.reckey);

                    try {
                        // 파라미터 획득
                        if (videoData != null && videoData.lDuration <= 0) {
                            BKTools.BKMetaData newItem = BKTools.getMediadata(inflater.getContext(), videoData.strFilename);

                            if (newItem != null) {
                                videoData.strMineType = newItem.strMineType;
                                videoData.lDuration = newItem.lDuration;
                                videoData.lBitrate = newItem.lBitrate;

                                videoData.lVideoWidth = newItem.lVideoWidth;
                                videoData.lVideoHeight = newItem.lVideoHeight;
                                videoData.lVideoRotation = newItem.lVideoRotation;
                                videoData.nEncType = newItem.nEncType;
                                videoData.nProcess = newItem.nProcess;
                            }
                        }

                        Log.d(TAG, "updateMetaData reckey=" + videoData.rec_key + ", " + videoData.nProcess);

                        // 썸네일 획득 & DB update
                        if (videoData.nProcess == 1 && updateMetaDataToDB(videoData)) {
                            Message msg = Message.obtain(mHander, MSG_UPDATE_ROW, item.position, 0);
                            mHander.sendMessage(msg);
                        }
                    } catch (Exception e) {

                    }
                }

                Log.d(TAG, "ThumbThread end.. ");
            }
        };

        thThumbExtract.start();
    }

    /**
     * viewType is not used, and the layout depends only on the current icon and folder modes. This
     * is why a mode change needs the full rebind in mHander, not per-row updates.
     */
    @Override
    public BKViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder");
        inflater = LayoutInflater.from(parent.getContext());
        View view = null;

        if (isIconMode()) {
            if (isFolderMode()) {
                view = inflater.inflate(R.layout.listview_icon_folderitem, parent, false);
            } else {
                view = inflater.inflate(R.layout.listview_icon_item, parent, false);
            }
        } else {
            // folder list
            if (isFolderMode()) {
                view = inflater.inflate(R.layout.listview_folderitem, parent, false);
            } else {
                view = inflater.inflate(R.layout.listview_item, parent, false);
            }
        }

        // List type 2 hides the property button. The holder's click listener on it is then never
        // reached.
        if (getFilelistType() == 2) {
            View viewProperty = view.findViewById(R.id.btnFileprop);
            if (viewProperty != null) {
                viewProperty.setVisibility(View.GONE);
            }
        }


        // set item size to icon size(aspect 1:1)
        if (isIconMode()) {
            // Icon mode expects a GridLayoutManager. Each cell is as tall as it is wide: 1080 px
            // across 3 spans gives 360 px. getWidth is used when the parent has not been measured
            // yet.
            GridLayoutManager glm = (GridLayoutManager) parentView.getLayoutManager();
            int nCount = glm.getSpanCount();
            int nWidth = parent.getMeasuredWidth() / nCount;
            if (nWidth < 1) {
                nWidth = parent.getWidth() / nCount;
            }

            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            layoutParams.height = nWidth;
            view.setLayoutParams(layoutParams);
        }

        return new BKFileFinderAdaptor.BKViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(BKFileFinderAdaptor.BKViewHolder holder, int position) {
        if (mDataSet == null || mDataSet.size() < 1) {
            return;
        }

        if (mDataSet.size() <= position) {
            return;
        }

        synchronized (mDataSet) {
            final BKTools.BKMetaData item = mDataSet.get(position);

            if (holder.itemView != null) {
                // The listener keeps the item and position from this bind. In folder mode,
                // item.strFolder is a folder path or a tag name, and setPath uses it as the group
                // to open.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdaptor().isFolderMode()) {
                            getAdaptor().setPath(item.strFolder);
                        } else {

                            if (listener != null) {

                                listener.onItemClick(getAdaptor(), position, item);

                            }
                        }
                    }
                });
            }


            if (isFolderMode()) {
                if (item != null) {
                    String strFoldername = item.strFolder;

                    // The selected path "/sdcard/movies/a.mp4" highlights the folder row
                    // "/sdcard/movies". A selection of length 0 or 1 highlights nothing.
                    if (strSelItem_filename.length() > 1) {
                        if (strSelItem_filename.startsWith(strFoldername)) {
                            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorListBackgroundSelected));
                        } else {
                            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorListBackground));
                        }
                    } else {
                        holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorListBackground));
                    }


                    String strName = "";
                    // Types 0 and 2 show the last path segment. Type 1 puts "#" before the tag and
                    // shows the tag_emptyname string for the untagged row. Any other type leaves
                    // the title empty.
                    switch (getFilelistType()) {
                        case 0:
                        case 2: {
                            strName = BKTools.getOnlyFilename(strFoldername);
                            break;
                        }
                        case 1: {
                            if (strFoldername.equals(TAG_EMPTY) && mContext != null) {
                                strFoldername = mContext.getString(R.string.tag_emptyname);
                            }
                            strName = "#" + BKTools.getOnlyFilename(strFoldername);
                            break;
                        }
                    }

                    holder.txtTitle.setText(strName);

                    if (holder.txtFileCount != null) {
                        holder.txtFileCount.setText(String.format("%d", item.nFileCountInFolder));
                    }

                    if (isIconMode()) {
                        // In folder mode, rec_key is the group's newest file from setFolder.
                        // Without a stored thumbnail, extraction is queued for that file and this
                        // row.
                        SQLiteDatabase db = mDB.getReadableDatabase();
                        Cursor cursor = db.rawQuery(String.format(QUERY_FILE_THUMB, item.rec_key), null);
                        boolean bThumbIsVaild = false;
                        if (cursor != null && cursor.moveToNext()) {
                            byte data[] = cursor.getBlob(0);
                            if (data != null) {
                                Glide.with(inflater.getContext()).load(data).into(holder.viewThumb);
                                bThumbIsVaild = true;
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (!bThumbIsVaild) {
                            addReqThumbExtract(position, item.rec_key);
                        }
                    }

                }

            } else {
                if (item != null) {
                    if (strSelItem_filename.equals(item.strFilename)) {
                        holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorListBackgroundSelected));
                    } else {
                        holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorListBackground));
                    }

                    if (holder.txtEncType != null) {
                        // Only the values 3 and 4 show a label. They are read in setPath from the
                        // "enc:N" minetype.
                        switch (item.nEncType) {
                            case 3:
                                holder.txtEncType.setVisibility(View.VISIBLE);
                                holder.txtEncType.setText(mContext.getString(R.string.desc_content_price_1));
                                break;
                            case 4:
                                holder.txtEncType.setVisibility(View.VISIBLE);
                                holder.txtEncType.setText(mContext.getString(R.string.desc_content_price_2));
                                break;
                            default:
                                holder.txtEncType.setVisibility(View.GONE);
                                break;
                        }

                    }

                    // Type 2 rows take title, subtitle and thumbnail source from strFolder,
                    // strSubFolder and strThumb, and skip the table lookups.
                    if (item.type != 2) {
                        holder.txtTitle.setText(BKTools.getOnlyFilename(item.strFilename));

                        // RUN THUMBNAIL PROCESS
                        if (item.nProcess < 1) {
                            Log.d(TAG, "addReqThumbExtract pos:" + position + ",  reckey:" + item.rec_key);
                            addReqThumbExtract(position, item.rec_key);
                            return;
                        }

                        if (holder.txtDuration != null) {
                            holder.txtDuration.setText(BKTools.getStringFromTime(item.lDuration, true));
                        }

                        try {
                            SQLiteDatabase db = mDB.getReadableDatabase();
                            Cursor cursor = db.rawQuery(String.format(QUERY_FILE_THUMB, item.rec_key), null);
                            if (cursor != null && cursor.moveToNext()) {
                                byte data[] = cursor.getBlob(0);
                                // Glide decodes the stored blob bytes straight into the image
                                // view.
                                Glide.with(inflater.getContext()).load(data).into(holder.viewThumb);
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "BKFileFindAdaptor::onBindViewHolder error");
                        }

                        if (holder.txtSize != null) {
                            holder.txtSize.setText(BKTools.getStringFromSize(item.lFileSize));
                        }
                        if (holder.txtResolution != null) {
                            holder.txtResolution.setText(String.format("%dx%d", item.lVideoWidth, item.lVideoHeight));
                        }
                    } else {
                        holder.txtTitle.setText(item.strFolder);
                        holder.txtEncType.setText(item.strSubFolder);
                        holder.txtEncType.setVisibility(View.VISIBLE);
                        holder.txtDuration.setVisibility(View.GONE);

                        Glide.with(inflater.getContext()).load(item.strThumb).into(holder.viewThumb);
                        View viewProperty = holder.itemView.findViewById(R.id.btnFileprop);
                        if (viewProperty != null) {
                            viewProperty.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        synchronized (mDataSet) {
            return mDataSet.size();
        }
    }


    /**
     * Returns null for a position at or past the end instead of throwing.
     */
    public BKTools.BKMetaData getItem(int position) {
        synchronized (mDataSet) {
            if (mDataSet.size() <= position) {
                return null;
            }
            return mDataSet.get(position);
        }
    }

    /**
     * Acts only in folder mode, where it opens the clicked group.
     */
    public void onItemClick(int position) {
        if (isFolderMode()) {
            BKTools.BKMetaData item = this.getItem(position);
            if (item != null) {
                setPath(item.strFolder);
            }
        }
    }

    // escapes double quotes for values placed inside "..." in the queries
    private static String escapeQuery(String value) {
        // A null value passes through, and String.format then writes the text "null" into the
        // query. For example, a"b becomes a""b, which SQLite reads inside "..." as one quote
        // character.
        if (value == null) {
            return null;
        }
        return value.replace("\"", "\"\"");
    }

    /**
     * Returns true only when it inserted a new row. It returns false for a null argument, a
     * missing file, a filename already present ignoring case, or any exception. mDB must already
     * be set by an adapter constructor.
     */
    public static boolean addSingleItem(String strFoldername, String strFilename, long fileSize) {
        if (strFoldername == null || strFilename == null) {
            return false;
        }

        File file = new File(strFilename);
        if( !file.exists() ){
            return false;
        }

        try {
            SQLiteDatabase db = mDB.getWritableDatabase();

            Cursor cursor = db.rawQuery(String.format(QUERY_FILE_COUNT, escapeQuery(strFilename)), null);
            if (!cursor.moveToFirst()) {
                cursor.close();
                return false;
            }

            int cnt = cursor.getInt(0);
            if (cursor != null && cnt >= 1) {
                cursor.close();
            } else {
                cursor.close();
                // Uses the file's modification time in the default time zone. Calendar.MONTH
                // counts from 0, hence the +1. Zero-padded fields make the text sort in time
                // order.
                Calendar cal = new GregorianCalendar();
                cal.setTimeInMillis(file.lastModified());

                // yyyy-MM-dd HH:mm:ss
                String date_string = String.format("%04d-%02d-%02d %02d:%02d:%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                        cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)
                );

                db.execSQL(String.format(QUERY_FILE_ADD_CREATEDATE, escapeQuery(strFoldername), escapeQuery(strFilename), fileSize, date_string));
                // This only logs, and the method still reports an insert.
                if (db.isReadOnly()) {
                    Log.d(TAG, " QUERY ERROR");
                }
                return true;
            }
        }catch( Exception e){

        }
        return false;
    }

    /**
     * Returns the argument of the last setPath call before tag trimming, or "" before any call.
     */
    public String getPath() {
        return strLastPath;
    }

    /**
     * Read by setPath on its next call. setFileFilter does not rebuild the list by itself.
     */
    String strFilefilter = "";
    public void setFileFilter(String strfilter){
        strFilefilter = strfilter;
    }

    final String MEDIA_PATH = Environment.getExternalStorageDirectory().getPath();
    String strLastPath = "";
    /**
     * Builds a new list with clones of MainActivity's event items first, then the matching DB
     * rows. In tag mode (type 1) the path is a space-separated tag list, and all tags must match.
     * Example: "a b" gives two LIKE clauses joined by "and", each bound to one tag. TAG_EMPTY
     * instead selects files with no tags. A non-empty file filter keeps only rows whose full
     * filename contains it, case-sensitively.
     */
    public ArrayList<BKTools.BKMetaData> setPath(String strPath) {
        synchronized (mDataSet) {
            ArrayList<BKTools.BKMetaData> arItem = new ArrayList<BKTools.BKMetaData>();
            // Stored before the tag-mode trim, so getPath returns the text as given.
            strLastPath = strPath;

            // Event item
            for (int i = 0; i < MainActivity.mDataEventitem.size(); i++) {
                BKTools.BKMetaData item = MainActivity.mDataEventitem.get(i);
                BKTools.BKMetaData itemclone = item.clone();
                if (itemclone != null) {
                    arItem.add(itemclone);
                }
            }

            Log.d(TAG, "setPath start:" + strPath);
            SQLiteDatabase db = mDB.getReadableDatabase();
            Cursor cursor = null;

            {
                if (getFilelistType() == 1) {
                    strPath = strPath.trim();
                    String strTagsArray[] = strPath.split(" ");
                    if (strTagsArray != null) {
                        String strWhereQuery = "";
                        for (int i = 0; i < strTagsArray.length; i++) {
                            if (i > 0) {
                                strWhereQuery += " and ";
                            }
                            strWhereQuery += QUERY_WHERE_TAGS;
                        }
                        String strQuery = String.format(QUERY_TAGFILE_LIST, strWhereQuery);
                        // One bound value per LIKE clause, in the same order as the tags.
                        String[] args = strTagsArray;

                        // Compared after trimming, so " #NONAME " also selects untagged files.
                        if (strPath.equals(TAG_EMPTY)) {
                            strQuery = String.format(QUERY_TAGFILE_LIST, QUERY_WHERE_TAGS_EMPTY);
                            args = null;
                        }

                        strQuery += makeSortString(false);

                        Log.d(TAG, "TAG QUERY :" + strQuery);
                        cursor = db.rawQuery(strQuery, args);
                    }
                } else {
                    // The %s in the tag queries is replaced by a clause that itself holds %, and
                    // String.format copies substituted text as it is. Only the template's own %
                    // signs are parsed.
                    String strSQL = String.format(QUERY_FILE_LIST, escapeQuery(strPath)) + makeSortString(false);
                    cursor = db.rawQuery(strSQL, null);

                }
            }

            if (cursor != null) {
                while (cursor != null && cursor.moveToNext()) {
                    BKTools.BKMetaData data = new BKTools.BKMetaData();

                    // Columns 8 (playcount) and 9 (SDATE) are selected but not read.
                    data.type = 0;     // 0:file, 1:folder

                    data.rec_key = cursor.getLong(0);
                    data.strFolder = cursor.getString(1);
                    data.strFilename = cursor.getString(2);

                    // filter apply
                    if( strFilefilter.length() > 0 && (data.strFilename == null || !data.strFilename.contains(strFilefilter)))
                        continue;

                    data.lFileSize = cursor.getLong(3);
                    data.lDuration = cursor.getLong(4);
                    data.strMineType = cursor.getString(5);
                    if (data.strMineType != null) {
                        // updateMetaDataToDB stores minetype as "enc:N". The number after the
                        // last "enc:" becomes nEncType. Example: "enc:3" gives 3, which
                        // onBindViewHolder shows with desc_content_price_1.
                        int idx = data.strMineType.lastIndexOf("enc:");
                        if (idx >= 0) {
                            data.nEncType = Integer.parseInt(data.strMineType.substring(idx + 4));
                        }
                    }
                    data.lVideoWidth = cursor.getLong(6);
                    data.lVideoHeight = cursor.getLong(7);

                    // A known duration marks the row complete, so binding shows it directly. Rows
                    // with duration 0 are queued for the worker when they are bound.
                    if (data.lDuration > 0) {
                        data.nProcess = 1;
                    }

                    arItem.add(data);
                }
                cursor.close();
            }

            if (mHandlerEvent != null) {
                // In tag mode the path sent here is trimmed. Otherwise it is the path as given.
                Message msg = Message.obtain(mHandlerEvent, 201, strPath);
                mHandlerEvent.sendMessage(msg);
            }


            synchronized (mDataSet) {
                // The list is swapped and the mode set before the redraw message, so the handler's
                // setAdapter sees the new list and mode. The old list is left as it is for any
                // reader still holding it.
                mDataSet = arItem;
                nMode = 0;
                if( mHander != null ) {
                    Message msg = Message.obtain(mHander, MSG_UPDATE_ROW, -1, 0);
                    mHander.sendMessage(msg);
                }
            }
            Log.d(TAG, "setPath end:" + strPath);
        }

        // The returned reference is the list just built, and later setPath or setFolder calls
        // replace it.
        return mDataSet;
    }

    /**
     * Builds the group rows for folders or, in type 1, for tags. Each row gets the newest matching
     * file's rec_key and name so icon mode can show its thumbnail. Any exception ends the loop,
     * and the rows built so far still replace the list. The mode then becomes 1 and a full rebind
     * is posted.
     */
    public ArrayList<BKTools.BKMetaData> setFolder() {
        synchronized (mDataSet) {
            ArrayList<BKTools.BKMetaData> arItem = new ArrayList<BKTools.BKMetaData>();

            try {
                SQLiteDatabase db = mDB.getReadableDatabase();
                // Not passed through String.format: the count queries hold no placeholders.
                String strSQL = (getFilelistType() == 1) ? QUERY_TAG_COUNT : QUERY_FOLDER_COUNT;
                strSQL += makeSortString(true);
                Cursor cursor = db.rawQuery(strSQL, null);

                while (cursor != null && cursor.moveToNext()) {
                    BKTools.BKMetaData data = new BKTools.BKMetaData();
                    data.type = 1;     // 0:file, 1:folder
                    data.strFolder = cursor.getString(1);
                    data.nFileCountInFolder = cursor.getInt(2);
                    // With the two count queries, a count below 1 can only come from the untagged
                    // row, when every file has a tag. That row is skipped here and the delete runs
                    // for its name.
                    if( data.nFileCountInFolder < 1 ){
                        db.execSQL(String.format(QUERY_DELETE_TAGITEM, escapeQuery(data.strFolder) ));
                        continue;
                    }

                    Cursor cursor_Folder = null;
                    if (getFilelistType() == 1) {
                        // Leaves one ? in the query, bound to the tag name.
                        String tagsQuery = String.format(QUERY_TAG_INFILE_LAST, QUERY_WHERE_TAGS);
                        String[] args = new String[]{data.strFolder};
                        if (data.strFolder.equals(TAG_EMPTY)) {
                            tagsQuery = String.format(QUERY_TAG_INFILE_LAST, QUERY_WHERE_TAGS_EMPTY);
                            args = null;
                        }
                        cursor_Folder = db.rawQuery(tagsQuery, args);
                    } else {
                        cursor_Folder = db.rawQuery(String.format(QUERY_FOLDER_INFILE_LAST, escapeQuery(data.strFolder)), null);
                    }
                    if (cursor_Folder != null && cursor_Folder.moveToNext()) {
                        data.rec_key = cursor_Folder.getInt(0);
                        data.strFilename = cursor_Folder.getString(1);
                    }
                    if (cursor_Folder != null) {
                        cursor_Folder.close();
                    }

                    arItem.add(data);
                }

                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {

            }

            // mHander is an instance field initialised before the constructor body, so it already
            // exists when the constructor calls this method.
            mDataSet = arItem;
            nMode = 1;
            Message msg = Message.obtain(mHander, MSG_UPDATE_ROW, -1, 0);
            mHander.sendMessage(msg);

            Log.d(TAG, "setFolder size:" + mDataSet.size());
        }
        return mDataSet;
    }

    /**
     * Removes the first item with that key from the current list only and leaves the table as it
     * is. A full rebind is posted only when asked for. Returns false when no item has the key.
     */
    public boolean deleteItemFromReckey(long reckey, boolean bUIupdate) {
        for (int i = 0; i < mDataSet.size(); i++) {
            BKTools.BKMetaData item = mDataSet.get(i);
            if (item.rec_key == reckey) {
                mDataSet.remove(i);

                if (bUIupdate) {
                    Message msg = Message.obtain(mHander, MSG_UPDATE_ROW, -1, 0);
                    mHander.sendMessage(msg);
                }
                return true;
            }
        }

        return false;
    }

    public BKTools.BKMetaData getItemFromReckey(long reckey) {
        // Read once: the thumbnail thread calls this while the UI thread may swap the list.
        ArrayList<BKTools.BKMetaData> list = mDataSet;
        for (int i = 0; i < list.size(); i++) {
            BKTools.BKMetaData item = list.get(i);
            if (item.rec_key == reckey) {
                return item;
            }
        }
        return null;
    }

    /**
     * Compares full paths exactly, including case. In folder mode, group rows hold their newest
     * file's name, so a group row can match.
     */
    public BKTools.BKMetaData getItemFromFilename(String strFilename) {
        for (int i = 0; i < mDataSet.size(); i++) {
            BKTools.BKMetaData item = mDataSet.get(i);
            if (item.strFilename.equals(strFilename)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Shared by both update methods. It is recycled before each extraction and after each write so
     * that only one bitmap is held at a time.
     */
    static Bitmap mThumnail = null;

    /**
     * Tries the platform video thumbnail first. If that returns null, it uses BKCore with the
     * device's Android ID. A bitmap 1 px wide or high counts as a failure. On success it writes
     * the minetype as "enc:N", the duration, the size and the thumbnail bytes, and returns true
     * without checking how many rows were updated.
     */
    boolean updateMetaDataToDB(BKTools.BKMetaData videoData) {
        if (videoData == null) {
            return false;
        }

        // 썸네일 획득
        if (mThumnail != null) {
            mThumnail.recycle();
            mThumnail = null;
        }
        mThumnail = ThumbnailUtils.createVideoThumbnail(videoData.strFilename, MediaStore.Video.Thumbnails.MINI_KIND);

        if (mThumnail == null) {
            Log.d(TAG, "updateMetaData  extract thumbnail using BKCore::extract ");
            BKCore core = new BKCore();
            mThumnail = core.extractThumbnailBitmap(videoData.strFilename, BKTools.getAndroidID(getAdaptor().mContext));
            Log.d(TAG, "updateMetaData  extract thumbnail using BKCore::extract end... ");
        }

        Log.d(TAG, "updateMetaData to DB,  " + mThumnail);
        if (mThumnail == null || mThumnail.getWidth() <= 1 || mThumnail.getHeight() <= 1) {
            return false;
        }

        // 정보 업데이트
        SQLiteDatabase db = mDB.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        // With nEncType 4 this stores "enc:4", which setPath parses back into nEncType.
        String strMintype = String.format("enc:%d", videoData.nEncType);
        Log.d(TAG, "updateMetaData to DB,  mintype:" + strMintype);
        newValues.put("minetype", strMintype);
        newValues.put("duration", videoData.lDuration);
        newValues.put("width", videoData.lVideoWidth);
        newValues.put("height", videoData.lVideoHeight);

        if (mThumnail != null) {
            newValues.put("thumb", BKTools.getByteFromBitmap(mThumnail));
        }
        Log.d(TAG, "updateMetaData to DB,  favorite:" + videoData.nEncType);
        db.update("TB_FILE_INFO", newValues, "rec_key=" + videoData.rec_key, null);

        // The bytes are already in newValues, so the bitmap can be recycled after the update.
        if (mThumnail != null) {
            mThumnail.recycle();
            mThumnail = null;
        }

        return true;
    }

    /**
     * A static variant that uses BKCore alone with the given ID and needs no adapter instance,
     * only mDB. It shares mThumnail with updateMetaDataToDB.
     */
    public static boolean updateMetaDataToDB2(BKTools.BKMetaData videoData, String androidID) {
        if (videoData == null) {
            return false;
        }

        if (mThumnail != null) {
            mThumnail.recycle();
            mThumnail = null;
        }
        BKCore core = new BKCore();
        mThumnail = core.extractThumbnailBitmap(videoData.strFilename, androidID);

        if (mThumnail == null || mThumnail.getWidth() <= 1 || mThumnail.getHeight() <= 1) {
            return false;
        }

        // 정보 업데이트
        SQLiteDatabase db = mDB.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        String strMintype = String.format("enc:%d", videoData.nEncType);
        Log.d(TAG, "updateMetaData to DB,  mintype:" + strMintype);
        newValues.put("minetype", strMintype);
        newValues.put("duration", videoData.lDuration);
        newValues.put("width", videoData.lVideoWidth);
        newValues.put("height", videoData.lVideoHeight);

        if (mThumnail != null) {
            newValues.put("thumb", BKTools.getByteFromBitmap(mThumnail));
        }

        Log.d(TAG, "updateMetaData to DB,  favorite:" + videoData.nEncType);
        db.update("TB_FILE_INFO", newValues, "rec_key=" + videoData.rec_key, null);

        if (mThumnail != null) {
            mThumnail.recycle();
            mThumnail = null;
        }

        return true;
    }

    /**
     * Gives the anonymous classes and the view holder a name for the enclosing adapter.
     */
    BKFileFinderAdaptor getAdaptor() {
        return this;
    }

    public interface OnItemClickListener {
        /**
         * The adapter ignores the boolean returned.
         */
        boolean onItemClick(Object adaptor, int position, BKTools.BKMetaData item);
    }

    /**
     * Any of these views can be null, depending on which of the four layouts was inflated. The
     * bind code checks most of them before use.
     */
    public class BKViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView viewThumb;
        TextView txtTitle;
        TextView txtEncType;
        TextView txtDuration;
        TextView txtSize;
        TextView txtResolution;
        TextView txtFileCount;
        TextView txtType;

        public BKViewHolder(View view, BKFileFinderAdaptor adaptor) {
            super(view);

            viewThumb = view.findViewById(R.id.videoImage);
            txtTitle = view.findViewById(R.id.videoTitle);

            txtEncType = view.findViewById(R.id.videoType);
            txtDuration = view.findViewById(R.id.videoDuration);
            txtSize = view.findViewById(R.id.videoSize);
            txtResolution = view.findViewById(R.id.videoResolution);
            txtFileCount = view.findViewById(R.id.videoCount);

            view.setOnLongClickListener(this);

            View viewProperty = view.findViewById(R.id.btnFileprop);
            if (viewProperty != null) {
                viewProperty.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            int postion = getAdapterPosition();

            BKFileFinderAdaptor adaptor = getAdaptor();
            BKTools.BKMetaData videodata = adaptor.getItem(postion);

            // Only the property button is handled here. Row clicks go to the listener set in
            // onBindViewHolder.
            if (v.getId() == R.id.btnFileprop) {
                if (videodata != null) {
                    MainActivity.g_main.popupFileproperty(videodata);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int postion = getAdapterPosition();
            Log.d(TAG, "onLongClick :" + postion);
            return true;
        }
    }


    /*
    * File Scanner
    * */
    public static final String[] mVideoExt = {".mp4", ".mkv", ".avi", ".3g2", ".3gp", ".3gpp", ".amv",
            ".mpv", ".asf", ".asx", ".divx", ".dmskm", ".dpg", ".dsf", ".dts", ".f4v", ".flv", ".flv", ".k3g", ".lmp4",
            ".m2ts", ".m2v", ".m3u", ".m3u8", ".m4b", ".m4p", ".m4v", ".mka", ".mkv", ".mod", ".mov", ".mp2v", ".mp4",
            ".mpc", ".mpe", ".mpeg", ".mpg", ".mpv2", ".mqv", ".mts", ".mxf", ".ogm", ".ogv", ".opus", ".psb", ".qt",
            ".ram", ".rm", ".rmvb", ".rpm", ".rt", ".sbv", ".skm", ".swf", ".tp", ".tpr", ".ts", ".vob", ".wax", ".webm",
            ".wm", ".wmp", ".wmv", ".wmx", ".wtv", ".wv", ".wvx", ".xspf"};

    /**
     * Entries are lowercase and start with a dot, like the other extension arrays, so any
     * comparison against them must use that same form.
     */
    public static final String[] mAudioExt = {".aac", ".ac3", ".amr", ".ass", ".eac3", ".flac", ".m2a", ".tak", ".m4a", ".m1a", ".m2t", ".mp2", ".mp3", ".mpa", ".ogg", ".ra", ".tta", ".wav", ".wma"};

    // extend
    public static final String[] mETCExt = {".idx", ".ape", ".cda", ".cue",
            ".dpl",
            ".dtshd", "dvr-ms", ".evo", ".ifo", ".mpl", ".mpls", ".nsr", ".nsv", ".pls",
            ".ttml", ".usf", ".vtt"};

}
