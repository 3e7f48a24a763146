/*
 * Lists ghost files in a RecyclerView, either from local files registered in the TB_GHOSTFILE_INFO
 * table or from a server download list, as chosen by nType. async_reload runs the load on a new
 * thread. The local path seeds two bundled defaults on first run, registers each .big file in the
 * ghost folder, deletes rows whose file is gone, and then reads the table back into BKMetaData
 * items. Both paths build a fresh list and post it to mHandler, which swaps mDataSet and refreshes
 * the view on the handler's thread. Binding draws a remote thumbnail or one read from the local
 * file, a title, a price label, and click and delete handlers.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import kr.velrovio.core.BKImageList;
import kr.velrovio.iclooplayer.MainActivity;
import kr.velrovio.iclooplayer.R;

public class BKBigFileAdaptor2 extends RecyclerView.Adapter<BKBigFileAdaptor2.BKViewHolder> {
    public final static String NEWGHOST_STRING = "NEWGHOSTMAKE";
    public static String TAG = BKBigFileAdaptor2.class.getSimpleName();
    public static boolean USING_NEWGHOST_MAKE = false;
    /**
     * Whole-table scan, used only to delete rows whose file no longer exists on disk.
     */
    public static String QUERY_FILE_LIST_WHOLE = "select rec_key, filename from TB_GHOSTFILE_INFO ";
    /**
     * Matches the full path without regard to letter case; addSingleItem inserts only when this
     * count is below 1.
     */
    public static String QUERY_FILE_COUNT = "select count(*) from TB_GHOSTFILE_INFO where lower(filename)==lower(\"%s\")";
    /**
     * This column order fixes the cursor indices read in reload_local: 0 is rec_key and 11 is
     * price, and added_date at index 8 is left unread.
     */
    public static String QUERY_FILE_LIST = "select rec_key, foldername, filename, size,duration, minetype,width,height, added_date, id,type,price from TB_GHOSTFILE_INFO ";
    public static String QUERY_FILE_ADD = "insert into TB_GHOSTFILE_INFO (foldername, filename, size, added_date,  id,type,price) values (\"%s\", \"%s\", %d, datetime(CURRENT_TIMESTAMP, 'localtime'),   %d,%d,%d) ";
    /**
     * Takes the added date as text, which addSingleItem fills from the file's modification time;
     * both string values must pass through escapeQuotes first.
     */
    public static String QUERY_FILE_ADD_CREATEDATE = "insert into TB_GHOSTFILE_INFO (foldername, filename, size, added_date,  id,type,price) values (\"%s\", \"%s\", %d, \"%s\",  %d,%d,%d)";
    public static String QUERY_DELETE_FILE = "delete from TB_GHOSTFILE_INFO where rec_key=%d";
    int nType = -1; //0: Local, 1,2: server list (req_type = nType-1)
    RecyclerView mRecyclerview = null;
    /**
     * Replaced by the parent's context on each onCreateViewHolder, and used for the delete dialog
     * and for reloads.
     */
    Context mContext = null;
    BKFileFinderAdaptor.OnItemClickListener mListener = null;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter.
     * Background reloads post what=1 with the new list here, so the list is swapped in and
     * notifyDataSetChanged runs on that thread; what=2 starts another reload.
     */
    public Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 1:
                    // A null obj keeps the current list but still refreshes the view.
                    if (msg.obj != null) mDataSet = (ArrayList<BKTools.BKMetaData>) msg.obj;
                    notifyDataSetChanged();
                    break;
                case 2:
                    // Starts a fresh background load, whose result comes back here as what=1.
                    async_reload(mContext);
                    break;
            }
        }
    };
    public ArrayList<BKTools.BKMetaData> mDataSet = new ArrayList<BKTools.BKMetaData>();
    /**
     * Thumbnail height in icon mode; 0 means it is not computed yet, and it is computed from the
     * first holder and then reused.
     */
    int nHeightOfItem = 0;
    /**
     * Set in onCreateViewHolder and used by onBindViewHolder as the Glide context, so it is ready
     * before any bind.
     */
    LayoutInflater inflater = null;

    /**
     * Only keeps the view and its context; loading starts later, when the adapter is attached.
     */
    public BKBigFileAdaptor2(RecyclerView rv, int nType, BKFileFinderAdaptor.OnItemClickListener listener) {
        this.nType = nType;
        mListener = listener;
        mRecyclerview = rv;
        mContext = rv.getContext();
    }
    /**
     * Each call starts a new thread, so overlapping calls can finish in any order, and the last
     * list posted to mHandler is the one shown. An nType other than 0, 1 or 2 does nothing. The
     * server request uses this parameter, not the field.
     */
    public void async_reload(Context mContext) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                switch(nType){
                    case 0: { //Local
                        reload_local();
                    }
                    break;
                    case 1:
                    case 2: {
                        Map<String,String> params = new HashMap<String, String>();
                        // The server list kind is nType minus one, so nType 1 asks for req_type
                        // "0" and nType 2 asks for "1".
                        params.put("req_type", String.valueOf(nType-1) );
                        String strret =
                                BKURLTools.reqBKURLQuery(mContext,
                                    "http://player.example/app/users/ghost_download_list.php", params);
                        // The reply text is parsed into a BKDownList, whose mList is logged and
                        // then mapped into list items.
                        BKURLTools.BKDownList list =
                                BKURLTools.parseBKRULQuery(strret,BKURLTools.BKDownList.class);
                        for(BKURLTools.BKDownItemInfo item : list.mList) {
                            Log.d(TAG, " == INFO :" + item.id + ", " + item.title + ", " + item.file_url);
                        }
                        reload_fromData(list);

                    }
                    break;
                }
            }
        }).start();

    }

    /**
     * Runs on the loader thread in a fixed order: seed the defaults, register the files on disk,
     * delete rows that have no file, then read the table. This order makes the posted list match
     * what is on disk.
     */
    private void reload_local() {
        Context context = mRecyclerview.getContext();
        String strPath = BKTools.getGhostPath(mRecyclerview.getContext());
        // A pref value of 0 means the defaults are not seeded yet; it is set to 1 after the try,
        // so a failed copy is not retried.
        if(MainActivity.getPref("first_open_ghost", 0) == 0) {
            //디폴트 빅파일 복사해주기.
            try {
                String strDBFile = strPath + "/default01.big";
                String strDBFile2= strPath + "/default02.big";

                // An existing file at the same path is kept and not overwritten.
                if(!BKTools.isExistFile(strDBFile)) {
                    CopyRAWtoSDCard(context, R.raw.default01, strDBFile);
                }
                if(!BKTools.isExistFile(strDBFile2)) {
                    CopyRAWtoSDCard(context, R.raw.default02, strDBFile2);
                }
                File file1 = new File(strDBFile) ;
                File file2 = new File(strDBFile2) ;

                // Registered with type 99 and price 0 before the folder scan, so the scan finds
                // them already present and they keep these values.
                addSingleItem(file1,0,99,0);
                addSingleItem(file2,0,99,0);
            } catch(IOException io) {
                io.printStackTrace();
            }
            MainActivity.setPref("first_open_ghost", 1);
        }
        // listFiles returns null when the folder is missing or unreadable, and then the scan is
        // skipped.
        File[] list = new File(strPath).listFiles();
        if(list != null)
            for(File file : list ) {
                // The extension is lowered before comparing, so both .big and .BIG files are
                // taken.
                if(BKTools.getOnlyFileext(file.getAbsolutePath()).
                        toLowerCase().equals("big")) {
                    // New files get id 0, type 0 and price 1000; files already in the table keep
                    // their stored values, because addSingleItem skips them.
                    addSingleItem(file,0,0,1000);
                }
            }
        //파일이 더 이상 존재하지 않는 항목은 디비에서 삭제
        BKDB db = BKFileFinderAdaptor.getDB();
        // Without a database no message is posted, so the view keeps its current list.
        if(db == null) return;
        SQLiteDatabase sqliteDB=db.getWritableDatabase();
        Cursor cursor = sqliteDB.rawQuery( QUERY_FILE_LIST_WHOLE,null);
        while(cursor != null && cursor.moveToNext()) {
            long rec_key = cursor.getLong(0);
            String strFilename = cursor.getString(1);
            // filename holds the absolute path written by addSingleItem, so File.exists can check
            // it directly.
            File f = new File(strFilename);
            if(!f.exists())
                sqliteDB.execSQL(String.format(QUERY_DELETE_FILE, rec_key));

        }
        if (cursor != null) cursor.close();
        // The new list is filled aside and handed to mHandler, which replaces mDataSet on the UI
        // thread, so readers see either the old list or the complete new one.
        synchronized (mDataSet) {
            ArrayList<BKTools.BKMetaData> array = new ArrayList<>();
            cursor = sqliteDB.rawQuery(String.format(QUERY_FILE_LIST), null);
            if (cursor != null) {
                while (cursor != null && cursor.moveToNext()) {
                    // onBindViewHolder draws type 21 as the add-new tile; every row read here is
                    // an ordinary item.
                    BKTools.BKMetaData meta = new BKTools.BKMetaData();
                    meta.type = 20; //일반타입 20
                    meta.rec_key = cursor.getLong(0);
                    meta.strFolder = cursor.getString(1);
                    meta.strFilename = cursor.getString(2);
                    meta.lFileSize = cursor.getLong(3);
                    meta.lDuration = cursor.getLong(4);
                    meta.strMineType = cursor.getString(5);
                    // A minetype holding "enc:n" gives encryption type n; for example "enc:2"
                    // gives 2. Digits are read from just after the last "enc:".
                    if (meta.strMineType != null && meta.strMineType.lastIndexOf("enc:") >= 0)
                        meta.nEncType = Integer.valueOf(meta.strMineType.substring(meta.strMineType.lastIndexOf("enc:") + 4));
                    meta.lVideoWidth = cursor.getLong(6);
                    meta.lVideoHeight = cursor.getLong(7);
                    meta.db_id = cursor.getInt(9);
                    meta.db_type = cursor.getInt(10);
                    meta.db_price = cursor.getInt(11);
                    // nProcess becomes 1 only when a stored duration is above 0; otherwise it
                    // keeps its default.
                    if (meta.lDuration > 0)
                        meta.nProcess = 1;
                    array.add(meta);
                }
                cursor.close();
            }
            mHandler.obtainMessage(1, array).sendToTarget();
        }
    }
    /**
     * Copies a raw resource to a file in 1024-byte chunks until read returns no more bytes. Both
     * streams are closed in finally, the output only if it was opened. An open or write failure is
     * thrown to reload_local, which then skips registering both defaults.
     */
    private void CopyRAWtoSDCard(Context ctx, int id, String file) throws IOException {
        InputStream in = ctx.getResources().openRawResource(id);
        FileOutputStream out = null;
        byte[] buff = new byte[1024];
        int read = 0;
        try {
            out = new FileOutputStream(file);
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
        } finally {
            in.close();
            if (out != null) out.close();
        }
    }

    /**
     * Adds one row per path unless a row with the same path, in any letter case, already exists.
     * Returns true only when a row is inserted. It returns false when there is no database, when
     * the row exists, or when any exception occurs, and the exception is swallowed.
     */
    public static boolean addSingleItem(File file, int fid, int ftype,int price) {
        final String strFilename = file.getAbsolutePath();
        final String strFoldername = file.getParent();
        long lFilesize = file.length();
        BKDB db = BKFileFinderAdaptor.getDB();
        if(db == null) return false;
        try {
            SQLiteDatabase sqliteDB=db.getWritableDatabase();
            // The path sits inside a double-quoted literal, so a quote in a name would end the
            // literal early if it were not escaped.
            Cursor cursor = sqliteDB.rawQuery( String.format(QUERY_FILE_COUNT, escapeQuotes(strFilename)),null );
            cursor.moveToFirst();
            int nFileCount = cursor.getInt(0);
            if(cursor == null || nFileCount < 1) {
                cursor.close();
                File fileSingle = new File(strFilename);
                // The added date is the file's last-modified time in the device time zone, not the
                // time of the insert.
                Calendar calendar = new GregorianCalendar();
                calendar.setTimeInMillis(fileSingle.lastModified());
                // Calendar.MONTH counts from 0, hence the +1, so January is written as 01; the
                // text has the form YYYY-MM-DD HH:MM:SS.
                final String strDateAdded = String.format("%04d-%02d-%02d %02d:%02d:%02d",calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DATE),
                        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                        calendar.get(Calendar.SECOND));
                String queryAdd = String.format(QUERY_FILE_ADD_CREATEDATE, escapeQuotes(strFoldername),
                        escapeQuotes(strFilename), lFilesize, strDateAdded,fid,ftype,price);
                sqliteDB.execSQL(queryAdd);
                // This only logs; the insert has already run, and true is still returned.
                if(sqliteDB.isReadOnly()){
                    Log.d(TAG, " QUERY ERROR");
                }
                return true;
            }
            cursor.close();
        }catch(Exception e) {

        }
        return false;
    }

    // 쿼리의 "..." 리터럴 안에 넣을 수 있도록 큰따옴표를 이중으로 처리
    private static String escapeQuotes(String value) {
        // For example a"b becomes a""b, and null stays null.
        return value == null ? null : value.replace("\"", "\"\"");
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Loading starts here, so each attach to a RecyclerView triggers a fresh background load.
        async_reload(recyclerView.getContext());
    }

    public boolean isIconMode() {
        // Because the default is 2, icon mode is on unless view_option is stored as 0.
        return MainActivity.getPref("view_option",2) != 0;
    }

    @Override
    public BKViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG,"onCreateViewHolder");
        View view = null;
        inflater = LayoutInflater.from(parent.getContext());
        mContext = parent.getContext();
        if(isIconMode()){
            view = inflater.inflate(R.layout.listview_icon_item, parent, false);
            // Computed once as the measured height divided by the span count and by 2; for example
            // 1200 / 3 / 2 gives 200 px. Before measuring, the height is 0 and the width is used
            // instead. The layout manager must be a GridLayoutManager in icon mode, or the cast
            // fails.
            if(nHeightOfItem < 1) {
                final int nCols = ((GridLayoutManager)mRecyclerview.getLayoutManager()).getSpanCount();
                nHeightOfItem = parent.getMeasuredHeight() / nCols / 2;
                if (nHeightOfItem < 1)
                    nHeightOfItem = parent.getWidth() / nCols / 2;
            }
            View file_thumb = view.findViewById(R.id.videoImage);
            ViewGroup.LayoutParams lp = file_thumb.getLayoutParams();
            lp.height = nHeightOfItem;
            Log.d(TAG,"onCreateViewHolder   height:" + nHeightOfItem);
            file_thumb.setLayoutParams(lp);
        }
        else
            view = inflater.inflate(R.layout.listview_item, parent, false);
        TextView txtTitle = view.findViewById(R.id.videoTitle);
        if(txtTitle != null) {
            txtTitle.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.colorBigThumbTitle));
        }
        return new BKViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(final BKViewHolder bkViewHolder, final int position) {
        if(bkViewHolder.itemView != null) {
            // Both click handlers read the holder's position and mDataSet at click time; a click
            // while a new list awaits layout (no position) is ignored.
            bkViewHolder.itemView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = bkViewHolder.getAdapterPosition();
                    if(pos == RecyclerView.NO_POSITION) return;
                    BKTools.BKMetaData meta = mDataSet.get(pos);
                    if(mListener != null)
                        mListener.onItemClick(this, pos, meta);
                    // The whole list is redrawn after the listener runs, so any change it makes to
                    // item state shows up.
                    notifyDataSetChanged();
                }
            });
        }
        if(bkViewHolder.btnDelete != null){
            bkViewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = bkViewHolder.getAdapterPosition();
                    if(pos == RecyclerView.NO_POSITION) return;
                    // The item is captured now, so the dialog acts on the tapped entry even if the
                    // list is swapped before the user confirms.
                    final BKTools.BKMetaData item = mDataSet.get(pos);
                    BKTools.AlertConfirmPopup(mContext, mContext.getString(R.string.notice_delete_file),
                            new DialogInterface.OnClickListener() {
                            @Override
                             public void onClick(DialogInterface dialog, int which) {
                                 // 다이얼로그 닫기
                                 dialog.dismiss();
                                 // Data삭제 하기
                                 if(BKTools.delete_file(mContext, item.strFilename)){
                                     // A reload starts only when delete_file reports success; for
                                     // local lists the pruning step then removes the row of the
                                     // deleted file.
                                     async_reload(mContext);
                                 }
                             }});
                }
            });
        }
        // Runs on the UI thread; loaders build their lists separately, and the swap happens in
        // mHandler on this same thread.
        synchronized(mDataSet) {
            BKTools.BKMetaData meta = mDataSet.get(position);
            // A type 21 item is the add-new tile: blank title, fixed image, new-item text shown,
            // and price, type and delete hidden; binding stops here.
            if (meta != null && meta.type == 21) {
                bkViewHolder.txtTitle.setText("");
                Glide.with(inflater.getContext()).load(R.drawable.add_newbig).into(bkViewHolder.viewThumb);
                if(bkViewHolder.txtNewitem != null)
                    bkViewHolder.txtNewitem.setVisibility(View.VISIBLE);
                if(bkViewHolder.txtPrice != null)
                    bkViewHolder.txtPrice.setVisibility(View.GONE);
                if(bkViewHolder.txtVideoType != null)
                    bkViewHolder.txtVideoType.setVisibility(View.GONE);
                if(bkViewHolder.btnDelete != null)
                    bkViewHolder.btnDelete.setVisibility(View.GONE);
                return;
            }
            if(meta.strThumb != null && meta.strThumb.length() > 0) { //원격지 데이터
                Glide.with(inflater.getContext()).load(meta.strThumb).into(bkViewHolder.viewThumb);
            }
            else { //Local
                // A local item is opened as a BKImageList, and its thumbnail data is used, or the
                // first item's data when there is no thumbnail; when both are null no image is
                // loaded.
                BKImageList imglist = new BKImageList();
                imglist.open(meta.strFilename,"");
                byte[] itemdata = imglist.getThumbItemData();
                if (itemdata == null) itemdata = imglist.getItemData(0);
                if (itemdata != null) {
                    Log.d(TAG,"  BKThums..onBindViewHolder  data:" + itemdata.length);
                    Glide.with(inflater.getContext()).load(itemdata).into(bkViewHolder.viewThumb);
                }
            }

            // The title is the file-name part of strFilename; for server items that field holds
            // the item title.
            String strTitle = BKTools.getOnlyFiletitle(meta.strFilename);
            Log.d(TAG, "   BKThums... mImgList.getTitle() : " + strTitle );
            if(bkViewHolder.txtTitle != null)
                bkViewHolder.txtTitle.setText(strTitle );
            // Delete is made visible for each ordinary item, which undoes the hiding that a
            // recycled add-new holder may carry.
            bkViewHolder.btnDelete.setVisibility(View.VISIBLE);
            //디폴트명 변환..
            if(strTitle.contains("default")){
                if (strTitle.contains("default01")) {
                    if(bkViewHolder.txtTitle != null)
                        bkViewHolder.txtTitle.setText("Sample Pro Driver(Face On)");
                }
                else if (strTitle.contains("default02")){
                    if(bkViewHolder.txtTitle != null)
                        bkViewHolder.txtTitle.setText("Sample Pro Iron(DTL)");
                }
            }
            // Any nonzero price shows the price_2 label and zero shows price_1; the amount itself
            // is not shown. Both branches set the view visible again after a recycled add-new
            // holder hid it.
            if(meta.db_price != 0) {
                bkViewHolder.txtPrice.setVisibility(View.VISIBLE);
                bkViewHolder.txtPrice.setText(mRecyclerview.getContext().getString(R.string.desc_content_price_2));
            }
            else {
                bkViewHolder.txtPrice.setVisibility(View.VISIBLE);
                bkViewHolder.txtPrice.setText(mRecyclerview.getContext().getString(R.string.desc_content_price_1));
            }
        }
    }
    public BKTools.BKMetaData getItem(int nPos){
        synchronized (mDataSet) {
            // A position at or past the end returns null instead of throwing.
            if(mDataSet.size() <= nPos ) return null;
            return mDataSet.get(nPos);
        }
    }
    @Override
    public int getItemCount() {
        synchronized (mDataSet) {
            Log.d(TAG, "getItemCount : " + mDataSet.size());
            return mDataSet.size();
        }
    }

    /**
     * Maps each server entry into list metadata and posts it the same way reload_local does.
     * rec_key 0 and zero size, duration and dimensions mark items that do not come from the table,
     * so nProcess is never set here. The title fills strFilename and the subtitle fills strFolder.
     */
    public void reload_fromData(BKURLTools.BKDownList list) {
        ArrayList<BKTools.BKMetaData> array = new ArrayList<>();
        synchronized (this.mDataSet) {

            for (BKURLTools.BKDownItemInfo info : list.mList) {
                BKTools.BKMetaData meta = new BKTools.BKMetaData();
                meta.type = 20; //일반타입 20
                meta.rec_key = 0;
                meta.strFilename = info.title;
                meta.strThumb = info.thumbnail;
                meta.strFolder = info.subtitle;
                meta.lFileSize = 0;
                meta.lDuration = 0;
                meta.strMineType = info.type;
                // Same enc: rule as the local load, applied to the server's type text.
                if (meta.strMineType != null && meta.strMineType.lastIndexOf("enc:") >= 0)
                    meta.nEncType = Integer.valueOf(meta.strMineType.substring(meta.strMineType.lastIndexOf("enc:") + 4));
                meta.lVideoWidth = 0;
                meta.lVideoHeight = 0;
                meta.db_price = info.price;
                if (meta.lDuration > 0)
                    meta.nProcess = 1;
                array.add(meta);
            }
        }
        mHandler.obtainMessage(1, array).sendToTarget();
    }

    /**
     * Holds one item's views; each holder hides the duration and file-properties views.
     */
    public class BKViewHolder extends RecyclerView.ViewHolder
                    implements View.OnClickListener, View.OnLongClickListener {
        ImageView viewThumb;
        TextView txtTitle, txtPrice, txtVideoType, txtNewitem;
        View btnDelete;

        public BKViewHolder(View itemView, BKBigFileAdaptor2 adaptor) {
            super(itemView);
            itemView.findViewById(R.id.videoDuration).setVisibility(View.GONE);
            itemView.findViewById(R.id.btnFileprop).setVisibility(View.GONE);
            viewThumb = itemView.findViewById(R.id.videoImage);
            txtTitle = itemView.findViewById(R.id.videoTitle);
            // txtPrice binds to the videoType view, and txtVideoType binds to the videoDuration
            // view hidden just above.
            txtPrice = itemView.findViewById(R.id.videoType);
            txtVideoType = itemView.findViewById(R.id.videoDuration);
            txtNewitem = itemView.findViewById(R.id.videoNewitemInfo);
            btnDelete = itemView.findViewById(R.id.btnFiledelete);
        }

        @Override
        public void onClick(View view) {
        }

        @Override
        public boolean onLongClick(View view) {
            // Returning false leaves a long press unconsumed.
            return false;
        }
    }
}
