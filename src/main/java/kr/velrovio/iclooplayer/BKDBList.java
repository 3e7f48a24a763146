/*
 * Shows a video library kept in a SQLite table as a RecyclerView, either as groups (folders or
 * tags, each with a file count) or as the files inside one group. setPath picks the level: an
 * empty path builds the group list from grouping queries, a non-empty path builds the file list,
 * and every call then queues a reload command. One background thread drains a Stack of commands.
 * It syncs the table with the media files found on the device, and extracts thumbnails and
 * metadata for rows that lack them. It then posts messages to mHandler, which reloads the current
 * path or refreshes one row on the main thread. The BKDB helper is static, so every instance
 * shares one database.
 */
package kr.velrovio.iclooplayer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Stack;

import kr.velrovio.tools.BKDB;
import kr.velrovio.tools.BKMedia;
import kr.velrovio.tools.BKTools;

public class BKDBList extends RecyclerView {

    static final String TAG = BKDBList.class.getSimpleName() ;

    /**
     * Created by the first constructed instance through initDB; the static addItemToDB also reads
     * it, so an instance must have been built before that is called.
     */
    public static BKDB mDB = null  ;
    public static BKDB getDB() { return mDB ; }

    static final int eITEM_FILE        = 0 ;
    static final int eITEM_FOLDER      = 1 ;
    static final int eMODE_DIRECTORY   = 0 ;
    static final int eMODE_TAG         = 2 ;

    public static String QUERY_FILE_LIST_WHOLE = "select rec_key, filename from TB_FILE_INFO " ;
    /**
     * One row per folder: column 1 is the folder name, column 2 its file count. SNAME is the
     * lowercased last path segment: for "/sdcard/Movies", the inner replace drops the slashes,
     * rtrim strips trailing characters from that set leaving "/sdcard/", and replacing that prefix
     * leaves "movies".
     */
    public static String QUERY_FOLDER_COUNT = "select added_date as SDATE, foldername, count(foldername), 0 as SCAT, replace(lower(foldername),rtrim(lower(foldername),replace(lower(foldername),'/','')),'') as SNAME  from TB_FILE_INFO group by foldername" ;
    /**
     * The newest file in a folder becomes the folder's representative, whose rec_key later
     * supplies the thumbnail for the folder row.
     */
    public static String QUERY_FOLDER_INFILE_LAST = "select rec_key, filename from TB_FILE_INFO where foldername=\"%s\" order by added_date desc limit 1" ;

    /**
     * Column order matters: makeFilelist reads rec_key, folder, filename, size, duration,
     * minetype, width, height by position 0 to 7.
     */
    public static String QUERY_FILE_LIST = "select rec_key, foldername, filename as SNAME, size,duration, minetype,width,height,playcount, added_date as SDATE from TB_FILE_INFO where lower(foldername) is lower(\"%s\")  " ;
    public static String QUERY_FILE_COUNT = "select count(*) from TB_FILE_INFO where lower(filename)==lower(\"%s\")" ;

    public static String TAG_EMPTY = "#NONAME" ;
    /**
     * The tag is bound as a parameter. Tag "cat" matches tags holding "#cat#", where the tags
     * column stores names between '#' marks, as QUERY_TAG_COUNT counts it.
     */
    public static String QUERY_WHERE_TAGS = "( lower(tags) like lower('%#' || ? || '#%'))" ;
    public static String QUERY_WHERE_TAGS_EMPTY = "(tags is null or tags='')" ;

    /**
     * Yields one row per tag name with the number of files whose tags column contains "#name#",
     * plus a union row named #NONAME counting untagged files. This string is passed to rawQuery
     * without String.format, so its "%%" reaches LIKE as two adjacent wildcards, which match the
     * same as one.
     */
    public static String QUERY_TAG_COUNT = "select  TL.rec_key as SDATE, tagname as SNAME, count(*),  0 as SCAT" +
            " FROM TB_HASHTAG_LIST TL"+
            " JOIN TB_FILE_INFO FI ON FI.tags like  \"%%#\"||TL.tagname||\"#%%\" " +
            " GROUP BY tagname"+
            " UNION select '2','#NONAME', count(*), 1 as SCAT from TB_FILE_INFO where (tags is null or tags='' or tags='####')"+
            ""  ;
    /**
     * The %s slot takes a whole WHERE clause such as QUERY_WHERE_TAGS, not a value.
     */
    public static String QUERY_TAG_INFILE_LAST = "select rec_key, filename from TB_FILE_INFO where %s  order by added_date desc limit 1" ;
    /**
     * Folder and filename sit at columns 1 and 2, the same positions as in QUERY_FILE_LIST, so one
     * cursor-reading loop in makeFilelist serves both modes.
     */
    public static String QUERY_TAGFILE_LIST = "select rec_key, foldername as SNAME, filename, size,duration, minetype,width,height,playcount, added_date as SDATE" +
            " from TB_FILE_INFO  where %s " ;

    /**
     * These templates wrap values in double-quoted SQL literals, so string values must pass
     * through escapeQuotes first.
     */
    public static String QUERY_UPDATE_FILEINFO = "update TB_FILE_INFO set filename=\"%s\" where rec_key=%d" ;
    public static String QUERY_SELECT_FILETAGS = "select tags from TB_FILE_INFO where rec_key=%d" ;
    public static String QUERY_UPDATE_FILETAGS = "update TB_FILE_INFO set tags=\"%s\" where rec_key=%d" ;
    public static String QUERY_SELECT_RECKEY_TAGLIST = "select rec_key from TB_HASHTAG_LIST where tagname=\"%s\"" ;
    public static String QUERY_INSERT_TAGLIST = "insert into TB_HASHTAG_LIST (tagname) values (\"%s\")" ;
    public static String QUERY_DELETE_TAGITEM= "delete from TB_HASHTAG_LIST where tagname=\"%s\"" ;

    public static String QUERY_FILE_ADD = "insert into TB_FILE_INFO (foldername, filename, size,  playcount, added_date) " +
                                            "values (\"%s\", \"%s\", %d, 0, datetime(CURRENT_TIMESTAMP, 'localtime'))" ;

    /**
     * addItemToDB fills the last slot with the file's modification time as "yyyy-MM-dd HH:mm:ss",
     * matching the text form datetime() writes, so ordering by added_date sorts both kinds of row
     * together.
     */
    public static String QUERY_FILE_ADD_CREATEDATE = "insert into TB_FILE_INFO (foldername, filename, size,  playcount, added_date) " +
            "values (\"%s\", \"%s\", %d, 0, \"%s\")" ;


    /**
     * The reload scan runs QUERY_DELETE_BOOKMARK before this, so bookmarks of a vanished file are
     * removed along with its row.
     */
    public static String QUERY_DELETE_FILE = "delete from TB_FILE_INFO where rec_key=%d" ;
    public static String QUERY_DELETE_BOOKMARK = "delete from TB_BOOKMARK where file_key=%d" ;

    /**
     * The "thumb not null" filter means a row without a thumbnail returns no cursor row, which
     * onBindViewHolder takes as the cue to queue extraction.
     */
    public static String QUERY_FILE_THUMB = "select thumb from TB_FILE_INFO where rec_key=%d and thumb not null" ;
    public static String QUERY_FILE_THUMB_FROM_FILENAME = "select thumb from TB_FILE_INFO where filename=\"%s\" and thumb not null" ;
    public static String QUERY_FOLDER_THUMB = "select thumb from TB_FILE_INFO where foldername=\"%s\" order by added_date desc limit 1" ;


    /**
     * A value of 1 selects tags in makeFolderlist and makeFilelist; any other value selects
     * folders. nListViewMode 0 is a linear list; setViewMode treats any other value as a
     * two-column grid, but onCreateViewHolder inflates layouts only for 0 and 2.
     */
    int nListModeype = 0 ;
    int nListViewMode = 0 ;

    /**
     * Scratch bitmap used by updateMetaDataToDB on the worker thread; it is recycled before each
     * new thumbnail is made and again after its bytes are stored.
     */
    static Bitmap mThumnail = null  ;
    public int getListViewMode() { return nListViewMode ;}
    public int getListType() { return nListModeype ;}
    /**
     * An empty path means the group level (folders or tags); a non-empty path means the file
     * level.
     */
    public boolean isFileview() { return strCurrentPath != null  && strCurrentPath.length() > 0 ; }

    BKDBListAdaptor mAdaptor = null  ;
    String strCurrentPath = ""  ;

    OnItemClickListener mClickListener = null ;

    // handles reload (1) and row refresh (2) requests posted by the worker thread
    Handler mHandler =   new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                // Rebuilds the data set from the database for the current path. setPath queues
                // another reload itself, so each reload that changed the table triggers one more
                // scan, and the chain stops once a scan finds nothing to add or delete.
                case 1 :
                    setPath(getPath());
                    break ;

                // arg1 is the adapter position captured when the thumbnail was requested; if the
                // list was rebuilt since, it may name a different row.
                case 2 :
                    getAdapter().notifyItemChanged(msg.arg1);
                    break ;
            }
        }
    } ;

    public interface OnItemClickListener {
        void onItemClick(int pos, BKTools.BKMetaData value);
    }

    /**
     * Layouts differ by mode, so any of these views may be absent and left null; onBindViewHolder
     * checks each before use.
     */
    public   class BKDBListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ImageView viewThumb = null ;
        TextView txtTitle = null  ;
        TextView txtDuration = null  ;
        TextView txtSize = null  ;
        TextView txtResolution = null  ;
        TextView txtFileCount = null  ;

        public BKDBListViewHolder(View itemView) {
            super(itemView);

            viewThumb = itemView.findViewById(R.id.videoImage);
            txtTitle = itemView.findViewById(R.id.videoTitle);
            txtDuration = itemView.findViewById(R.id.videoDuration);
            txtSize = itemView.findViewById(R.id.videoSize);
            txtResolution = itemView.findViewById(R.id.videoResolution);
            txtFileCount = itemView.findViewById(R.id.videoCount);

            // Plain item clicks are not set here but in onBindViewHolder, where the bound item is
            // known.
            itemView.setOnLongClickListener(this);

            // Only some item layouts contain this button.
            View view = itemView.findViewById(R.id.btnFileprop) ;
            if (view != null) {
                view.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            int pos = getAdapterPosition() ;
            BKTools.BKMetaData item = ((BKDBListAdaptor)getAdapter()).getItem(pos) ;

            v.getId() ;
        }
        /**
         * Returning true consumes the long press, so no click fires after it.
         */
        @Override
        public boolean onLongClick(View v) {
            int pos = getAdapterPosition() ;
            BKTools.BKMetaData item = ((BKDBListAdaptor)getAdapter()).getItem(pos) ;

            return true ;
        }
    }

    /**
     * setPath replaces mDataSet wholesale on each path change rather than editing it in place.
     */
    public class BKDBListAdaptor extends RecyclerView.Adapter<BKDBListViewHolder> {
        public ArrayList<BKTools.BKMetaData>  mDataSet = new ArrayList<>() ;
        BKDBList parentListView = null  ;

        // --- constructors
        public BKDBListAdaptor(BKDBList BKDBrecyclerView, Handler handler) {
            mDataSet.clear();
            parentListView = BKDBrecyclerView  ;

        }

        // --- public methods

        @Override
        public BKDBListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = null  ;

            // The layout is chosen from the view mode and from whether a path is set, so group
            // rows and file rows get different views.
            if (parentListView.getListViewMode() == 2) {

                if (strCurrentPath == null || strCurrentPath.length() < 1) {
                    view = inflater.inflate(R.layout.listview_icon_folderitem, parent, false);
                } else {
                    view = inflater.inflate(R.layout.listview_icon_item, parent, false);
                }

                // Makes grid cells square, with height equal to the parent width divided by the
                // span count: 1080 px wide with 2 spans gives cells 540 px tall. The cast relies
                // on setViewMode having installed a GridLayoutManager for this mode.
                int lm_pagecount = ((GridLayoutManager) parentListView.getLayoutManager()).getSpanCount();
                int nItemWidth = (parent.getMeasuredWidth() / lm_pagecount);
                GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
                lp.height = nItemWidth;
                view.setLayoutParams(lp);
            } else if (parentListView.getListViewMode() == 0) {
                if (strCurrentPath == null || strCurrentPath.length() < 1) {
                    view = inflater.inflate(R.layout.listview_folderitem, parent, false);
                } else {
                    view = inflater.inflate(R.layout.listview_item, parent, false);
                }
            }

            // A view mode other than 0 or 2 inflates nothing.
            if (view == null) return null  ;  // unsupported view mode


            return new BKDBListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BKDBListViewHolder holder, int position) {
            if (mDataSet == null || mDataSet.size() < 1 || mDataSet.size() <= position) return;
            final int pos = position  ;
            final BKTools.BKMetaData item = getItem(position) ;

            if (holder.itemView != null) {
                // The listener is replaced on every bind so it captures this row's item and
                // position. Group rows drill down through setPath(strFolder); in tag mode
                // strFolder holds the tag name, which becomes makeFilelist's filter.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                        public void onClick(View v) {
                        if (item.type == eITEM_FOLDER) {
                            setPath(item.strFolder) ;
                        } else if (mClickListener != null) {
                            mClickListener.onItemClick(pos, item) ;
                        }
                    }
                });
            }

            if (item != null) {
                if (holder.itemView!=null) {
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(getContext(),
                            R.color.colorListBackground));
                }

                if (holder.txtTitle != null) {
                    String strTitle = "";
                    // Directory mode shows the last segment of the file or folder path. Tag mode
                    // shows file names, or "#" plus the tag name, with TAG_EMPTY replaced by a
                    // localized label.
                    if (getListType() == eMODE_DIRECTORY) {
                        strTitle = isFileview() ? BKTools.getOnlyFilename(item.strFilename) : BKTools.getOnlyFilename(item.strFolder);
                    } else {
                        String strName = item.strFolder ;
                        if (strName.equals(TAG_EMPTY)) {
                            strName = getContext().getString(R.string.tag_emptyname);
                        }
                        strTitle = isFileview() ? BKTools.getOnlyFilename(item.strFilename) : "#" + BKTools.getOnlyFilename(strName) ;
                    }
                    holder.txtTitle.setText(strTitle);
                }


                // Runs on the main thread for each bind. For group rows rec_key is the newest
                // file's key, set by makeFolderlist, so a folder or tag shows that file's
                // thumbnail.
                SQLiteDatabase db = mDB.getReadableDatabase();
                Cursor cursor = db.rawQuery(String.format(QUERY_FILE_THUMB, item.rec_key), null);
                boolean blThumbFinded = false;
                // Only the first row is read; the loop exits after it.
                while (cursor != null && cursor.moveToNext()) {
                    byte[] bitmapdata = cursor.getBlob(0);
                    if (bitmapdata != null) {
                        Glide.with(MainActivity.g_main).load(bitmapdata).into(holder.viewThumb);
                        blThumbFinded = true;
                    }
                    cursor.close();
                    break;
                }
                if (cursor != null) cursor.close();

                // Clearing first keeps a recycled holder from showing the previous row's image.
                // The worker then extracts the thumbnail and, on success, refreshes this row
                // through handler message 2; on failure nothing is stored, so the next bind queues
                // it again.
                if (!blThumbFinded) {
                    Glide.with(MainActivity.g_main).clear(holder.viewThumb);
                    reqCommand(FILEPROCES_CMD_EXTRACTTHUMBS, item.rec_key, pos);
                }


                if (holder.txtFileCount != null) {
                    holder.txtFileCount.setText(String.format("%d", item.nFileCountInFolder));
                }
                if (holder.txtDuration != null) {
                    holder.txtDuration.setText(BKTools.getStringFromTime(item.lDuration, true));
                }
                if (holder.txtSize != null) {
                    holder.txtSize.setText(BKTools.getStringFromSize(item.lFileSize));
                }
                if (holder.txtResolution != null) {
                    holder.txtResolution.setText(String.format("%dx%d", item.lVideoWidth, item.lVideoHeight));
                }

            }
        }

        @Override
        public int getItemCount() {
            if (mDataSet == null) return 0 ;
            return mDataSet.size();
        }

        /**
         * Positions at or past the end give null instead of throwing.
         */
        public BKTools.BKMetaData getItem(int position) {
            if (mDataSet.size() <= position) return null ;
            return mDataSet.get(position) ;
        }

        /**
         * Linear search used by the worker thread to find the live item for a queued rec_key. It
         * returns the first match, or null when the list was rebuilt without that key.
         */
        public BKTools.BKMetaData getItemFromReckey(long rec_key) {
            for (int i = 0 ; i < mDataSet.size() ; i++) {
                BKTools.BKMetaData item = mDataSet.get(i) ;
                if (item.rec_key == rec_key) {
                    return item ;
                }
            }
            return null ;
        }
    }

    public BKDBList(Context context) {
        super(context);

        initDB() ;
    }

    public BKDBList(Context context, AttributeSet attrs) {
        super(context, attrs);

        initDB() ;
    }

    public BKDBList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initDB() ;
    }

    /**
     * Only the first instance creates the helper; later instances reuse the static one.
     */
    void initDB() {
        if (mDB == null) {
            mDB = new BKDB(getContext()) ;
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mClickListener = listener ;
    }


    /**
     * Builds group rows: for each folder or tag with at least one file, it looks up the newest
     * file to give the row a rec_key and filename for its thumbnail.
     */
    private ArrayList<BKTools.BKMetaData> makeFolderlist(int nListType)  {
        // --- folder list
        ArrayList<BKTools.BKMetaData>  listDataSet = new ArrayList<>() ;

        try {
            SQLiteDatabase db = mDB.getReadableDatabase() ;

            Cursor cursor = (nListType == 1) ? db.rawQuery(QUERY_TAG_COUNT, null) : db.rawQuery(QUERY_FOLDER_COUNT, null) ;

            while(cursor != null && cursor.moveToNext()) {
                BKTools.BKMetaData item = new BKTools.BKMetaData() ;
                item.type = eITEM_FOLDER ;
                item.strFolder = cursor.getString(1) ;
                item.nFileCountInFolder = cursor.getInt(2) ;

                // A row with a count below 1, such as #NONAME when every file has tags, is not
                // listed, and a tag of that name is deleted from TB_HASHTAG_LIST.
                if (item.nFileCountInFolder < 1) {
                    db.execSQL(String.format(QUERY_DELETE_TAGITEM, escapeQuotes(item.strFolder))) ;
                }
                else {
                    Cursor cursor2 = null;
                    if (nListType == 1) {
                        // The tag name is bound as the single parameter. The #NONAME group instead
                        // uses the empty-tags clause with no arguments.
                        String query = String.format(QUERY_TAG_INFILE_LAST, QUERY_WHERE_TAGS);
                        String[] args = new String[]{item.strFolder};
                        if (item.strFolder.equals(TAG_EMPTY)) {
                            query = String.format(QUERY_TAG_INFILE_LAST, QUERY_WHERE_TAGS_EMPTY);
                            args = null;
                        }
                        cursor2 = db.rawQuery(query, args);
                    } else {
                        cursor2 = db.rawQuery(String.format(QUERY_FOLDER_INFILE_LAST, escapeQuotes(item.strFolder)), null);
                    }
                    while (cursor2 != null && cursor2.moveToNext()) {
                        item.rec_key = cursor2.getInt(0);
                        item.strFilename = cursor2.getString(1);
                        break;
                    }
                    if (cursor2 != null) cursor2.close();



                    listDataSet.add(item);
                }
            }

            if (cursor != null) cursor.close() ;

        } catch (Exception e) {

        }

        return listDataSet ;
    }

    /**
     * Builds file rows. In tag mode the filter is one or more tag names; otherwise it is the
     * folder path, matched case-insensitively.
     */
    private ArrayList<BKTools.BKMetaData> makeFilelist(int nListType, String filter)  {
        // --- file list
        ArrayList<BKTools.BKMetaData>  listDataSet = new ArrayList<>() ;

        try {
            SQLiteDatabase db = mDB.getReadableDatabase() ;
            Cursor   cursor = null ;
            if (nListType == 1) {
                String strPattern = filter.trim() ;
                // Space-separated tags are ANDed. "a b" gives (...#a#...) and (...#b#...), each
                // bound to one tag, so a file must carry both tags.
                String[] strTags = strPattern.split(" ") ;
                if (strTags != null ) {
                    String strWHERE = "" ;
                    for (int i=0 ; i < strTags.length ; i++) {
                        if (i>0)  {
                            strWHERE += " and " ;
                        }
                        strWHERE +=  QUERY_WHERE_TAGS ;
                    }
                    // One QUERY_WHERE_TAGS per split tag, so the placeholder count always equals
                    // strTags.length and the array can be passed straight as bind arguments.
                    String query = String.format(QUERY_TAGFILE_LIST, strWHERE) ;

                    // The TAG_EMPTY filter switches to the empty-tags clause with no arguments.
                    cursor = db.rawQuery(strPattern.equals(TAG_EMPTY) ? String.format(QUERY_TAGFILE_LIST, QUERY_WHERE_TAGS_EMPTY): query, strPattern.equals(TAG_EMPTY) ? null : strTags) ;
                }
            } else {
                cursor = db.rawQuery(String.format(QUERY_FILE_LIST, escapeQuotes(filter)), null);
            }
            if (cursor != null) {
                while (cursor != null && cursor.moveToNext()) {
                    BKTools.BKMetaData item = new BKTools.BKMetaData();
                    item.type = eITEM_FILE;
                    item.rec_key = cursor.getLong(0);

                    item.strFolder = cursor.getString(1);
                    item.strFilename = cursor.getString(2);
                    item.lFileSize = cursor.getLong(3);
                    item.lDuration = cursor.getLong(4);
                    item.strMineType = cursor.getString(5);
                    item.lVideoWidth = cursor.getLong(6);
                    item.lVideoHeight = cursor.getLong(7);

                    // A known duration marks the item as already processed (nProcess 1), since
                    // metadata is written only after extraction.
                    if (item.lDuration > 0) {
                        item.nProcess = 1;
                    }

                    listDataSet.add(item);
                }
                cursor.close();
            }
        } catch (Exception e) {

        }

        return listDataSet ;
    }

    /**
     * Sets the list type, then returns to the group level of that type.
     */
    void initListLayout(int nListType) {
        nListModeype = nListType  ;
        setPath("") ;
    }

    /**
     * Must run after setPath has created mAdaptor, since it calls notifyDataSetChanged on it.
     * Reattaching the adapter makes the list recreate its views, so the layouts match the new
     * mode.
     */
    public void setViewMode(int nListViewMode) {
        this.nListViewMode = nListViewMode  ;
        if (this.nListViewMode == 0) {
            setLayoutManager(new LinearLayoutManager(getContext()));
        } else {
            setLayoutManager(new GridLayoutManager(getContext(), 2));
        }

        setAdapter(mAdaptor);
        mAdaptor.notifyDataSetChanged();
    }

    /**
     * The path must not be null, since its length is read.
     */
    public void setPath(String path) {
        Log.d(TAG, "setPath : " + path) ;

        // create adapter on first use
        if (mAdaptor == null) {
            mAdaptor =  new BKDBListAdaptor(this, null);
        }

        if (path.length() > 0) {
            // In directory mode the path is a folder name; in tag mode it is the tag filter.
            mAdaptor.mDataSet = makeFilelist(getListType(), path) ;
        } else {
            mAdaptor.mDataSet = makeFolderlist(nListModeype);
        }
        setAdapter(mAdaptor);
        mAdaptor.notifyDataSetChanged();

        setViewMode(nListViewMode);

        // Assigned after setAdapter, but rows are created and bound in a later layout pass on the
        // main thread, which reads the new value through isFileview and onCreateViewHolder.
        strCurrentPath = path  ;

        // Every navigation also triggers a background sync of the table with the files on the
        // device.
        reqCommand(FILEPROCES_CMD_RELOADFILELIST, -1, -1) ;  // auto reload filelist
    }

    public String getPath() { return strCurrentPath; }

//---------------------------------------------------------------

    // doubles quotes so a value can sit inside the "..." literals of the queries above
    static String escapeQuotes(String value) {
        // Doubles each double quote, so She said "hi" becomes She said ""hi"" and stays one SQL
        // literal. A null value is returned as null.
        return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * Returns true only if the file exists, no row already has the same filename ignoring case,
     * and the insert runs. strFilename is a full path, checked on disk and stored as the filename
     * column.
     */
    public static boolean addItemToDB(String strFolderpath, String strFilename, long filesize) {
        boolean bInserted=false ;

        if (strFilename != null && strFolderpath != null && new File(strFilename).exists()) {
            try {
                SQLiteDatabase db = mDB.getWritableDatabase();
                Cursor cursor = db.rawQuery(String.format(QUERY_FILE_COUNT, escapeQuotes(strFilename)), null);
                cursor.moveToFirst();
                int cfiles = cursor.getInt(0);
                if (cursor == null || cfiles < 1)
                {
                    cursor.close();
                    File file = new File(strFilename);
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTimeInMillis(file.lastModified());

                    // Calendar.MONTH is zero-based, hence the +1, so March is stored as 03.
                    String strDate = String.format("%04d-%02d-%02d %02d:%02d:%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));


                    db.execSQL(String.format(QUERY_FILE_ADD_CREATEDATE, escapeQuotes(strFolderpath), escapeQuotes(strFilename), filesize, strDate));
                    bInserted = true;

                    if (db.isReadOnly()) {
                        Log.d(TAG, " QUERY ERROR");
                    }
                } else {
                    cursor.close();
                }
            } catch (Exception e) {

            }
        }

        return bInserted ;
    }

//---------------------------------------------------------------
    boolean updateMetaDataToDB(BKTools.BKMetaData item) {
        // Runs on the worker thread. It makes a MINI_KIND thumbnail from the file, and only when
        // that bitmap is larger than 1x1 writes minetype, duration, width, height and the
        // thumbnail bytes, then returns true. Otherwise the row is left unchanged and false is
        // returned.
        if (item == null) return false  ;

        if (mThumnail != null) {
            mThumnail.recycle();
            mThumnail = null ;
        }
        mThumnail = ThumbnailUtils.createVideoThumbnail(item.strFilename, MediaStore.Video.Thumbnails.MINI_KIND);

        if (mThumnail != null && mThumnail.getWidth() > 1 && mThumnail.getHeight() > 1) {
            SQLiteDatabase db = mDB.getWritableDatabase();

            ContentValues cv = new ContentValues();

            // Stores the encoding type with an "ee:" prefix, so nEncType 3 is saved as "ee:3".
            String strMinetype = String.format("ee:%d", item.nEncType) ;
            cv.put("minetype", strMinetype);
            Log.d(TAG, "updateMetaData to DB,  mintypeeee:" + strMinetype) ;

            cv.put("duration", item.lDuration);
            cv.put("width", item.lVideoWidth);
            cv.put("height", item.lVideoHeight);

            if (mThumnail != null) {
                cv.put("thumb", BKTools.getByteFromBitmap(mThumnail));
            }


            // The row to update is chosen by the rec_key field of the passed item.
            db.update("TB_FILE_INFO", cv, "rec_key=" + item.rec_key, null);

            if (mThumnail != null) {
                mThumnail.recycle();
                mThumnail = null ;
            }

            return true ;
        }

        return false;
    }

//---------------------------------------------------------------

    private class THREAD_FILEPROC extends  Thread {

        @Override
        public void run() {
            // The thread runs until the stack is empty, and reqCommand starts a new one when
            // needed. Stack pops the latest request first, so rows bound most recently get
            // thumbnails first.
            Log.d(TAG, "ThumbThread start ");

            while (queueThumbs.size() > 0) {
                stFileProcessItem item = queueThumbs.pop();
                if (item == null) continue;

                switch (item.cmd) {
                    case FILEPROCES_CMD_EXTRACTTHUMBS :
                        // The item is looked up again by rec_key because the list may have been
                        // rebuilt since the request; if the key is gone, the request is dropped.
                        BKTools.BKMetaData value = mAdaptor.getItemFromReckey(item.rec_key);
                        if (value != null) {
                            BKTools.BKMetaData mi = BKTools.getMediadata(getContext(), value.strFilename);
                            Log.d(TAG, " FILEPROCES_CMD_EXTRACTTHUMBS , BKTools.getMediadata  ");
                            if (updateMetaDataToDB(mi)) {
                                // The live item is updated before the refresh is posted, so the
                                // rebind shows the new duration and size fields.
                                value.copy_from(mi);
                                mHandler.sendMessage(Message.obtain(mHandler, 2, item.row_toupdate, 0, 0));
                            }
                        }
                        break;

                    case FILEPROCES_CMD_RELOADFILELIST : {
                        // Two passes: first, media files on the device missing from the table are
                        // added; then rows whose file no longer exists are deleted along with
                        // their bookmarks. A reload is posted only if either pass changed
                        // something.
                        ArrayList<String> listSDCardVideoFiles = BKMedia.getContentResolverMedia(getContext()) ;
                        int nAdded = 0;

                        int nNeedUpdate = 0;
                        if (listSDCardVideoFiles != null && listSDCardVideoFiles.size() > 0) {
                            for (int index = 0; index < listSDCardVideoFiles.size(); index++) {
                                final String strFilename = listSDCardVideoFiles.get(index);
                                File file = new File(strFilename);
                                if (addItemToDB(file.getParent(), strFilename, file.length())) {
                                    nNeedUpdate = 1;
                                    nAdded++;
                                }
                            }
                        }

                        SQLiteDatabase db = mDB.getWritableDatabase();
                        Cursor cursor = db.rawQuery(QUERY_FILE_LIST_WHOLE, null);
                        int nDeleted = 0;

                        while (cursor != null && cursor.moveToNext()) {
                            long rec_key = cursor.getLong(0);
                            String filename = cursor.getString(1);
                            File file = new File(filename);

                            if (!file.exists()) {
                                nNeedUpdate = 1;

                                db.execSQL(String.format(QUERY_DELETE_BOOKMARK, rec_key));
                                db.execSQL(String.format(QUERY_DELETE_FILE, rec_key));

                                nDeleted++;
                            }
                        }
                        if (cursor != null) cursor.close();

                        // Posting only on change keeps the reload chain started by setPath from
                        // repeating forever.
                        if (nNeedUpdate == 1) {
                            Log.d(TAG, String.format("DB Updated. file added:%d, deleted:%d", nAdded, nDeleted)) ;
                            mHandler.sendEmptyMessage(1);
                        }
                    }
                    break;
                }
            }

            Log.d(TAG, "ThumbThread end");
        }
    }

    /**
     * One queued request: the command code, the target row's rec_key (-1 for reloads) and the
     * adapter position to refresh (-1 for reloads).
     */
    class stFileProcessItem {
        public int cmd ;
        public long rec_key ;
        public int row_toupdate ;
    }

    final int FILEPROCES_CMD_RELOADFILELIST = 0  ;
    final int FILEPROCES_CMD_EXTRACTTHUMBS = 1  ;


    /**
     * Pushed from the main thread and popped by the worker; Stack extends Vector, so each push and
     * pop is synchronized.
     */
    Stack<stFileProcessItem> queueThumbs = new Stack<>() ;
    THREAD_FILEPROC thFileProcess = null  ;


    // --- public methods
    public void reqCommand(int cmd, long rec_key, int row) {

        // The request is pushed before the thread check, so a running worker picks it up in its
        // loop and a new worker finds it at once.
        stFileProcessItem item = new stFileProcessItem();
        item.cmd = cmd;
        item.rec_key = rec_key;
        item.row_toupdate = row;

        queueThumbs.push(item);
        if (thFileProcess != null) {

            Thread.State threadState = thFileProcess.getState();

            switch (threadState) {
                // A finished Thread cannot be restarted, so a fresh one is created and started.
                case TERMINATED:
                case NEW:
                    thFileProcess = new THREAD_FILEPROC();
                    thFileProcess.start();

                    break;
                // A live thread will reach the new item in its loop, so nothing more is needed.
                case TIMED_WAITING:
                case WAITING:
                case RUNNABLE:
                case BLOCKED:
            }

        } else {
            thFileProcess = new THREAD_FILEPROC();
            thFileProcess.start();
        }
    }

    /**
     * Queues a full device-versus-table sync; the list reloads only if the sync changes the table.
     */
    public void reqReload() {
        reqCommand(FILEPROCES_CMD_RELOADFILELIST, -1, -1) ;
    }

    /**
     * Queues thumbnail and metadata extraction for one record; row is the adapter position
     * refreshed on success.
     */
    public void reqUpdateThumbnailsFromReckey(long rec_key, int row) {
        reqCommand(FILEPROCES_CMD_EXTRACTTHUMBS, rec_key, row) ;
    }
}
