/*
 * Shows the .big files recorded in a SQLite table in a RecyclerView, as square grid tiles or as
 * list rows depending on a saved preference. Attaching the adapter starts a worker thread that
 * runs reload(). reload() installs two bundled sample files on first launch, registers the .big
 * files in the ghost folder through addSingleItem(), deletes rows whose file is gone, and then
 * calls setPath() to read every row. setPath() posts the new list to mHandler, which swaps it into
 * mDataSet and refreshes on the main thread. Binding loads each thumbnail with Glide, either from
 * a stored path or from bytes read through BKImageList, and item clicks are passed to the listener
 * given to the constructor.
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

import androidx.annotation.NonNull;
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

import kr.velrovio.core.BKImageList;
import kr.velrovio.iclooplayer.MainActivity;
import kr.velrovio.iclooplayer.R;

public class BKBigFileAdaptor extends RecyclerView.Adapter<BKBigFileAdaptor.BKViewHolder>
{
    public static String TAG = BKBigFileAdaptor.class.getSimpleName();

    /**
     * Kept from the constructor; its layout manager supplies the span count, and its Context is
     * used by reload() and for the price strings.
     */
    RecyclerView mRecyclerview = null;
    /**
     * Set from the parent view in each onCreateViewHolder(), so it stays null until the first
     * holder exists; the delete dialog and the add-new drawable read it.
     */
    Context mContext = null;

    BKFileFinderAdaptor.OnItemClickListener mListener = null;
    /**
     * Handler() with no argument binds to the looper of the thread that builds the adapter, so
     * build the adapter on the main thread. Message 1 is how setPath(), which runs on a worker
     * thread in reload(), hands over the new list to be swapped in before notifyDataSetChanged()
     * on that thread.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if( msg.what == 1 ) {
                if( msg.obj != null ) mDataSet = (ArrayList<BKTools.BKMetaData>) msg.obj;
                notifyDataSetChanged();
            }
        }
    };

    public static boolean USING_NEWGHOST_MAKE = false;
    public static final String NEWGHOST_STRING = "NEWGHOSTMAKE";

    /**
     * The templates are filled with String.format, and their %s slots sit inside double quotes,
     * which is why callers pass text through escapeSql() first.
     */
    public static String QUERY_FILE_LIST_WHOLE = "select rec_key, filename from TB_GHOSTFILE_INFO ";
    /**
     * Matches the full path without regard to case; addSingleItem() uses this count to refuse
     * duplicates, so an existing row keeps its original type and price.
     */
    public static String QUERY_FILE_COUNT = "select count(*) from TB_GHOSTFILE_INFO where lower(filename)==lower(\"%s\")";
    /**
     * setPath() reads these columns by index 0 to 11 and skips index 8 (added_date), so their
     * order must stay as written.
     */
    public static String QUERY_FILE_LIST = "select rec_key, foldername, filename, size,duration, minetype,width,height, added_date, id,type,price from TB_GHOSTFILE_INFO ";
    public static String QUERY_FILE_ADD = "insert into TB_GHOSTFILE_INFO (foldername, filename, size, added_date,  id,type,price) values (\"%s\", \"%s\", %d, datetime(CURRENT_TIMESTAMP, 'localtime'),   %d,%d,%d) ";
    /**
     * Here added_date comes from the caller, as a "yyyy-MM-dd HH:mm:ss" string built from the
     * file's modification time.
     */
    public static String QUERY_FILE_ADD_CREATEDATE = "insert into TB_GHOSTFILE_INFO (foldername, filename, size, added_date,  id,type,price) values (\"%s\", \"%s\", %d, \"%s\",  %d,%d,%d)";
    public static String QUERY_DELETE_FILE = "delete from TB_GHOSTFILE_INFO where rec_key=%d";


    /**
     * Row height in pixels for icon mode; 0 means it has not been measured yet, and once it is set
     * every later holder reuses it.
     */
    int nHeightOfItem= 0;
    LayoutInflater inflater = null;
    /**
     * mHandler replaces this list as a whole instead of editing it in place; other reads lock on
     * it.
     */
    public ArrayList<BKTools.BKMetaData> mDataSet = new ArrayList<>();

    /**
     * Copies a raw resource to the given path in 1 KB chunks and overwrites any file already
     * there; both streams are closed in finally, and the IOException still reaches the caller.
     */
    private void CopyRAWtoSDCard(Context context, int id, String path) throws IOException {
        InputStream in = context.getResources().openRawResource(id);
        FileOutputStream out = null;
        byte[] buff = new byte[1024];
        int read = 0;

        try {
            out = new FileOutputStream(path);
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
        } finally {
            in.close();
            if( out != null ) out.close();
        }
    }
    /**
     * Loading does not start here but only when the adapter is attached, since reload() needs the
     * RecyclerView's context.
     */
    public BKBigFileAdaptor(RecyclerView recyclerView, BKFileFinderAdaptor.OnItemClickListener listener) {
        this.mListener = listener;
        this.mRecyclerview = recyclerView;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Every attach starts a new background load.
        async_reload();
    }

    /**
     * Any stored value other than 0 selects icon mode, and the default of 2 means icon mode also
     * applies when nothing is stored.
     */
    public boolean isIconMode() {
        int view_option =  MainActivity.getPref("view_option", 2);

        return view_option != 0;
    }

    /**
     * Inflates the grid tile or the list row according to isIconMode(), which is checked again for
     * each new holder.
     */
    @NonNull
    @Override
    public BKViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder");

        View view;
        inflater = LayoutInflater.from(parent.getContext());

        mContext = parent.getContext();
        if( isIconMode() ) {
            view = inflater.inflate(R.layout.listview_icon_item, parent, false);

            // Square thumbnails: item height follows the column width
            if( nHeightOfItem < 1){
                // In icon mode the layout manager must be a GridLayoutManager for this cast to
                // work. Example: a measured width of 1080 with 3 spans gives rows 360 px high.
                GridLayoutManager layoutManager = (GridLayoutManager) mRecyclerview.getLayoutManager();
                int nSpanCounter = layoutManager.getSpanCount();
                nHeightOfItem = parent.getMeasuredWidth() / nSpanCounter;
                // The measured width is 0 before the parent has been measured, so the laid-out
                // width is tried next; if that is 0 too, this holder gets height 0 and the next
                // holder measures again.
                if( nHeightOfItem < 1 ) {
                    nHeightOfItem = parent.getWidth() / nSpanCounter;
                }
            }
            ImageView viewThumb = view.findViewById(R.id.videoImage);
            ViewGroup.LayoutParams params = viewThumb.getLayoutParams();
            params.height = nHeightOfItem;

            Log.d(TAG, "onCreateViewHolder   height:" + nHeightOfItem);

            viewThumb.setLayoutParams(params);
        } else
            view = inflater.inflate(R.layout.listview_item, parent, false);

        TextView txtTitle = view.findViewById(R.id.videoTitle);
        if( txtTitle != null ) {
            txtTitle.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.colorBigThumbTitle));
        }

        return new BKViewHolder(view, this);
    }


    /**
     * The listeners are set again on every bind, which replaces those left from the row this
     * holder showed before.
     */
    @Override
    public void onBindViewHolder(@NonNull final BKViewHolder holder, final int position) {
        if( holder.itemView != null ) {
            // The clicks read the holder's position at click time; a click while a new list awaits
            // layout (no position) is ignored.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = holder.getAdapterPosition();
                    if( pos == RecyclerView.NO_POSITION ) return;
                    BKTools.BKMetaData metaData = mDataSet.get(pos);
                    if (mListener != null) {
                        mListener.onItemClick(this, pos, metaData);
                    }

                    // Once the listener returns, every row is rebound.
                    notifyDataSetChanged();
                }
            });
        }

        if( holder.btnDelete != null ) {
            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = holder.getAdapterPosition();
                    if( pos == RecyclerView.NO_POSITION ) return;
                    final BKTools.BKMetaData item = mDataSet.get(pos);

                    // The file is removed through BKTools.delete_file() only after the user
                    // confirms; on success a full reload runs on a worker thread and rebuilds the
                    // list from the folder and the table.
                    BKTools.AlertConfirmPopup(mContext, mContext.getString(R.string.notice_delete_file), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();

                            if(BKTools.delete_file(mContext, item.strFilename ) ) {
                                async_reload();
                            }
                        }
                    });
                }
            });
        }

        // The item is read by the position RecyclerView passes in, not by the holder's current
        // adapter position.
        synchronized (mDataSet) {
            final BKTools.BKMetaData item = mDataSet.get(position);
            // A type 21 row gets a fixed add-new drawable and no title, price, type tag or delete
            // button. setPath() only builds type 20 rows.
            if (item != null && item.type == 21 ) {
                holder.txtTitle.setText("");
                holder.viewThumb.setBackground(mContext.getDrawable(R.drawable.add_newbig ));
                if( holder.txtNewitem != null ) holder.txtNewitem.setVisibility(TextView.VISIBLE);
                if( holder.txtPrice != null ) holder.txtPrice.setVisibility(TextView.GONE);

                if( holder.txtVideoType != null ) holder.txtVideoType.setVisibility(TextView.GONE);
                if( holder.btnDelete != null ) holder.btnDelete.setVisibility(View.GONE);

            }else {
                // A stored thumbnail path is used first. Without one, the file is opened with
                // BKImageList and its thumbnail bytes are used, falling back to the data of item
                // 0; if neither gives bytes, no image is loaded for this row.
                if (item.strThumb != null && item.strThumb.length() > 0) {
                    Glide.with(inflater.getContext()).load(item.strThumb).into(holder.viewThumb);
                } else {
                    BKImageList mImgList = new BKImageList();
                    mImgList.open(item.strFilename, "");

                    byte[] data = mImgList.getThumbItemData();
                    if( data == null) {
                        data = mImgList.getItemData(0);
                    }

                    if (data != null) {
                        Log.d(TAG, "  BKThums..onBindViewHolder  data:" + data.length);

                        Glide.with(inflater.getContext()).load(data).into(holder.viewThumb);
                    }
                }

                String strTitle = BKTools.getOnlyFiletitle(item.strFilename );
                Log.d(TAG, "   BKThums... mImgList.getTitle() : " +  strTitle);

                if( holder.txtTitle != null ) {
                    holder.txtTitle.setText(strTitle);
                }

                // The delete button is shown again here because a recycled holder may have hidden
                // it for a type 21 row.
                holder.btnDelete.setVisibility(View.VISIBLE);

                // The two bundled sample files are shown under fixed display titles instead of
                // their file names.
                if( strTitle.contains("default") )
                {
                    if( strTitle.contains("default01")  )
                    {
                        if( holder.txtTitle != null ) {
                            holder.txtTitle.setText( "Jisoo Han Driver(Face On)"  );
                        }
                    }else if( strTitle.contains("default02")  ) {
                        if( holder.txtTitle != null ) {
                            holder.txtTitle.setText( "Jisoo Han Iron(DTL)"  );
                        }
                    }
                }

                // A nonzero price shows the second price string and zero shows the first. The view
                // is made visible in both cases, which undoes the GONE set for a type 21 row on a
                // recycled holder.
                if( item.db_price != 0 ) {
                    holder.txtPrice.setVisibility(View.VISIBLE);
                    holder.txtPrice.setText(mRecyclerview.getContext().getString(R.string.desc_content_price_2));
                }else {
                    holder.txtPrice.setVisibility(View.VISIBLE);
                    holder.txtPrice.setText(mRecyclerview.getContext().getString(R.string.desc_content_price_1));
                }
            }
        }
    }

    /**
     * Returns null for a position past the end instead of throwing.
     */
    public BKTools.BKMetaData getItem(int nPos)
    {
        synchronized (mDataSet) {
            if (mDataSet.size() <= nPos) return null;

            return mDataSet.get(nPos);
        }
    }


    @Override
    public int getItemCount() {
        synchronized (mDataSet) {
            return mDataSet.size();
        }
    }

    /**
     * Looks up its views once; a view missing from a layout comes back null, which is why binding
     * checks several of them. The price text goes into the view with id videoType.
     */
    public class BKViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener , View.OnLongClickListener
    {
        ImageView viewThumb;
        TextView  txtTitle;

        TextView  txtPrice;
        TextView  txtVideoType;
        TextView  txtNewitem;
        View btnDelete;

        public BKViewHolder(@NonNull View itemView, BKBigFileAdaptor adapter) {
            super(itemView);

            viewThumb = itemView.findViewById(R.id.videoImage);
            txtTitle = itemView.findViewById(R.id.videoTitle);

            txtPrice = itemView.findViewById(R.id.videoType);
            txtVideoType= itemView.findViewById(R.id.videoDuration);

            txtNewitem= itemView.findViewById(R.id.videoNewitemInfo);

            btnDelete = itemView.findViewById(R.id.btnFiledelete);

            // The duration view, which is also held as txtVideoType, and the properties button are
            // hidden in both layouts; each layout must contain them, or these calls throw.
            View txtLength =  itemView.findViewById(R.id.videoDuration);
            txtLength.setVisibility(View.GONE);

            View btnProp =  itemView.findViewById(R.id.btnFileprop);
            btnProp.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {

        }

        @Override
        public boolean onLongClick(View view) {
            return false;
        }
    }

    // Doubles embedded quotes so a value can sit inside a "..." SQL literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * Returns false when there is no DB, when a row with the same path already exists regardless
     * of case, or when any query throws; it returns true once the insert has run. Type and price
     * are written only for a new row.
     */
    public static boolean addSingleItem(File f, int user_id, int type, int price) {
        String strFileAbs = f.getAbsolutePath();
        String strParentPath = f.getParent();
        long lfileSize = f.length();

        BKDB db = BKFileFinderAdaptor.getDB();
        if (db == null) return false;

        boolean bRet = false;
        try {
            SQLiteDatabase mDB = db.getWritableDatabase();
            // The path is escaped because it is placed inside a quoted literal.
            Cursor cursor = mDB.rawQuery(String.format(QUERY_FILE_COUNT, escapeSql(strFileAbs)), null);

            cursor.moveToFirst();

            int n = cursor.getInt(0);
            if (cursor != null && n >= 1) {
                cursor.close();
                return false;
            }
            cursor.close();

            File f2 = new File(strFileAbs);

            // Calendar.MONTH counts from 0, so month index 2 is written as 03; every field is
            // zero-padded, for example hour 9 becomes 09.
            Calendar c = new GregorianCalendar();
            c.setTimeInMillis(f2.lastModified());
            String strLastDate = String.format("%04d-%02d-%02d %02d:%02d:%02d",
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));

            mDB.execSQL(String.format(QUERY_FILE_ADD_CREATEDATE, escapeSql(strParentPath), escapeSql(strFileAbs), lfileSize, strLastDate, user_id, type, price));

            if (mDB.isReadOnly()) {
                Log.d(TAG, " QUERY ERROR");
            }
            bRet = true;
        } catch (Exception ex) {
            bRet = false;
        }

        return bRet;
    }

    /**
     * Each call starts its own thread, so two calls close together run reload() side by side, and
     * their lists reach mHandler in whichever order they finish.
     */
    public void async_reload(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                reload();
            }
        }).start();
    }

    /**
     * Runs off the main thread. The DB inserts and deletes must finish before setPath() reads the
     * table, which is why setPath() comes last.
     */
    public void reload()
    {
        String ghostPath = BKTools.getGhostPath(mRecyclerview.getContext());

        // On first launch, install the bundled sample files
        int first = MainActivity.getPref("first_open_ghost", 0);
        // The flag is set even when copying fails, so the samples are only tried once.
        if( first == 0 )
        {
            try {
                String strDefault01, strDefault02;
                strDefault01 = ghostPath + "/default01.big";
                strDefault02 = ghostPath + "/default02.big";

                if( !BKTools.isExistFile(strDefault01) ) {
                    CopyRAWtoSDCard(mRecyclerview.getContext(), R.raw.default01, strDefault01);
                }
                if( !BKTools.isExistFile(strDefault02) ) {
                    CopyRAWtoSDCard(mRecyclerview.getContext(), R.raw.default02, strDefault02);
                }

                File f1= new File(strDefault01);
                File f2= new File(strDefault02);

                // The samples are registered with type 99 and price 0 before the folder scan
                // below, which would otherwise add them with type 0 and price 1000.
                BKBigFileAdaptor.addSingleItem(f1, 0, 99, 0);
                BKBigFileAdaptor.addSingleItem(f2, 0, 99, 0);

            } catch (IOException e) {
                e.printStackTrace();
            }
            MainActivity.setPref("first_open_ghost" , 1);
        }

        // listFiles() returns null when the folder is missing or unreadable, and then no files are
        // added.
        File file = new File(ghostPath);
        File[] files = file.listFiles();
        if( files != null ) {
            for(File f:files ) {
                // The extension is compared in lower case, so both ".BIG" and ".big" files are
                // registered; duplicates are refused inside addSingleItem().
                String strExt = BKTools.getOnlyFileext(f.getAbsolutePath()).toLowerCase();
                if( strExt.equals("big") ) {
                    addSingleItem( f, 0, 0, 1000);
                }
            }
        }
        BKDB db = BKFileFinderAdaptor.getDB();
        if (db == null) return;
        SQLiteDatabase mDB = db.getWritableDatabase();
        // Drop records whose file no longer exists
        Cursor cursor = mDB.rawQuery(QUERY_FILE_LIST_WHOLE, null);
        // Stored file names are absolute paths, so each one can be checked for existence directly.
        while( cursor != null && cursor.moveToNext() ){
            long rec_key = cursor.getLong(0);
            String fileName = cursor.getString(1);
            File f2 = new File(fileName);
            if( !f2.exists() ) {
                mDB.execSQL( String.format(QUERY_DELETE_FILE,  rec_key ));
            }
        }
        if( cursor != null ) cursor.close();

        // The empty argument has no effect on which rows are loaded.
        setPath("");
    }

    /**
     * The argument is only logged; every row is loaded. A fresh list is built and handed to
     * mHandler, which swaps it in and refreshes on the UI thread. Returns the new list, or null
     * when there is no DB.
     */
    public ArrayList<BKTools.BKMetaData> setPath(String strpath)
    {
        BKDB db = BKFileFinderAdaptor.getDB();
        if (db == null) return null;

        ArrayList<BKTools.BKMetaData> mDataSetTemp = new ArrayList<>();
        synchronized (mDataSet) {

            SQLiteDatabase mDB = db.getReadableDatabase();

            Cursor cursor = mDB.rawQuery(String.format(QUERY_FILE_LIST), null);
            if (cursor != null) {

                while (cursor != null && cursor.moveToNext()) {
                    BKTools.BKMetaData data = new BKTools.BKMetaData();
                    // Every row built here gets type 20, so none of them takes the type 21 branch
                    // in binding.
                    data.type = 20;

                    data.rec_key = cursor.getLong(0);
                    data.strFolder = cursor.getString(1);
                    data.strFilename = cursor.getString(2);
                    data.lFileSize = cursor.getLong(3);
                    data.lDuration = cursor.getLong(4);
                    data.strMineType = cursor.getString(5);

                    if( data.strMineType != null ) {
                        // Only the text after the last "enc:" is parsed, e.g. "enc:3" gives 3. A
                        // non-numeric rest throws NumberFormatException.
                        int index = data.strMineType.lastIndexOf("enc:");
                        if( index >= 0 )
                        {
                            String strEnType = data.strMineType.substring(index + 4);
                            data.nEncType = Integer.valueOf(strEnType);
                        }
                    }
                    data.lVideoWidth = cursor.getLong(6);
                    data.lVideoHeight = cursor.getLong(7);

                    data.db_id = cursor.getInt(9);
                    data.db_type = cursor.getInt(10);
                    data.db_price = cursor.getInt(11);

                    // nProcess is set only for rows with a positive duration; other rows keep the
                    // BKMetaData default.
                    if (data.lDuration > 0)
                        data.nProcess = 1;

                    mDataSetTemp.add(data);
                }

                cursor.close();
            }

            // The whole new list is handed over; mDataSet itself is not changed on this thread.
            mHandler.obtainMessage(1, mDataSetTemp).sendToTarget();
            Log.d(TAG, "setPath end:" + strpath);
        }

        return mDataSetTemp;
    }
}
