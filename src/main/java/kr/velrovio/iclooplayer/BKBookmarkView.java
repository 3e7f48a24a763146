/*
 * Shows a fold-away panel listing the bookmarks of one media file, stored in the SQLite table
 * TB_BOOKMARK and linked to the file through the rec_key of its TB_FILE_INFO row. The add button
 * reads the current time from BKCore, refuses a time that is already bookmarked, resolves the file
 * key, and opens a description dialog; only OK in that dialog inserts the row. A long press reuses
 * the same dialog to update a description, a tap seeks to the bookmark, and each row's delete
 * button removes it. After every write the adapter re-reads the table so the list matches the
 * database.
 */
package kr.velrovio.iclooplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import kr.velrovio.core.BKCore;
import kr.velrovio.tools.BKDB;
import kr.velrovio.tools.BKTools;

public class BKBookmarkView extends FrameLayout implements View.OnClickListener {

    private Activity mMainActivity = null;
    private BKCore mBKCore = null;
    private Handler mHandler = null;
    private BKDB mDB = null;

    /**
     * Filename of the media whose bookmarks are shown; it is set in initLayout and used to look up
     * the file's rec_key for the duplicate check and for new bookmarks.
     */
    private String strCurFilename = "";

    //bookmark sql queries
    public static String QUERY_SELECT_BOOKMARK_TIME = "select count(*) from TB_BOOKMARK where position=%d and file_key=(select rec_key from TB_FILE_INFO where filename=\"%s\")";
    /**
     * Rows are ordered by position ascending, so index 0 is the earliest bookmark and the row
     * numbers drawn in getView follow playback order.
     */
    public static String QUERY_SELECT_BOOKMARK =
            "select file_key, position, description, thumb from TB_BOOKMARK "
                    + " where file_key=(select rec_key from TB_FILE_INFO where filename=\"%s\") "
                    + " ORDER BY position asc ";
    public static String QUERY_GET_RECKEY = "select rec_key from TB_FILE_INFO where filename=\"%s\"";
    public static String QUERY_GET_THUMBNAIL = "select thumb from TB_BOOKMARK where file_key=%d and position=%d";
    public static String QUERY_DELETE_BOOKMARK = "delete from TB_BOOKMARK where file_key=%d and position=%d";
    /**
     * Only the description is bound as a ? argument; the two numeric keys are formatted into the
     * text with %d.
     */
    public static String QUERY_UPDATE_DESCRIPTION = "update TB_BOOKMARK set description=? where file_key=%d and position=%d";

    // doubles quotes so the text stays inside the quoted literal of the queries above
    static String escapeQuote(String text) {
        // Example: the name my"clip becomes my""clip, which SQLite reads back as a single quote
        // inside the double-quoted filename literal of the subqueries. Null passes through as
        // null.
        if (text == null) return null;
        return text.replace("\"", "\"\"");
    }

    public BKBookmarkView(final Activity mainActivity, Handler handler, final BKDB db, BKCore bkCore, String strFilename) {
        super(mainActivity);
        mMainActivity = mainActivity;
        mHandler = handler;
        mDB = db;
        mBKCore = bkCore;

        // The layout is inflated into this FrameLayout and starts hidden; the fold button hides it
        // again after it is shown.
        View view = View.inflate(mainActivity, R.layout.viewmode_bookmark, this);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        view.setVisibility(View.GONE);

        final BKBookmarkView rootView = this;
        //init button for folding bookmark view
        findViewById(R.id.btnViewFold).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BKBaseDrawView.showLayerAnim(rootView, false);
            }
        });

        initLayout(strFilename);
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////  UI related funcs /////////////////////////////////////////////////
    void initLayout(String strFilename) {
        findViewById(R.id.btnBookmarkAdd).setOnClickListener(this);

        strCurFilename = strFilename;

        // The adapter loads its rows in its constructor, so the list is filled before it is first
        // drawn.
        final ListviewAdapter adapter = new ListviewAdapter (mMainActivity, R.layout.listview_item_bookmark, mDB, strCurFilename);
        final ListView listview = findViewById(R.id.bmlistview);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                ListviewAdapter adapter = (ListviewAdapter)parent.getAdapter();
                if (adapter == null) return;

                // getItem returns null for an index at or past the end of the list, so a click on
                // a stale position does nothing instead of seeking.
                ItemBookMark curItem = adapter.getItem(position);
                if (curItem != null)
                    mBKCore.seekTime(curItem.position);
            }
        });
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                ListviewAdapter adapter = (ListviewAdapter)parent.getAdapter();
                if (adapter == null) return true;

                ItemBookMark curItem = adapter.getItem(position);
                // With bAdd false, OK in the dialog updates the existing row instead of inserting
                // a new one.
                if (curItem != null)
                    setBookmarkDesc(curItem, false);
                // Returning true consumes the long press, so the ordinary item click does not also
                // fire and seek.
                return true;
            }
        });
    }

    public void addBookmark(long filekey, long time, String comment, Bitmap bitmap) {
        SQLiteDatabase db = mDB.getWritableDatabase();
        if (db == null) return;

        ContentValues values = new ContentValues();
        values.put("file_key", filekey);
        values.put("position", time);
        values.put("description", comment);
        // The thumb column is written only when a bitmap is given; the dialog path passes null, so
        // rows added from it have no thumb value.
        if(bitmap!=null) {
            byte[] bytearray = BKTools.getByteFromBitmap(bitmap);
            values.put("thumb", bytearray);
        }

        // The second argument of insert is the nullColumnHack, which SQLite needs only when values
        // is empty; here file_key, position and description are always present.
        db.insert("TB_BOOKMARK","",values);

        //refresh bookmark sidebar
        final ListviewAdapter adapter = (ListviewAdapter) ((ListView) findViewById(R.id.bmlistview)).getAdapter();
        adapter.reloadBookmarkFromDB();
    }

    public void modifyBookmarkDesc(long filekey, long time, String comment) {
        SQLiteDatabase db = mDB.getWritableDatabase();
        if (db == null) return;

        // Example: filekey 3 and time 15000 give "... where file_key=3 and position=15000", with
        // comment bound to the ?.
        db.execSQL(String.format(QUERY_UPDATE_DESCRIPTION, filekey, time), new Object[]{comment});
        final ListviewAdapter adapter = (ListviewAdapter) ((ListView) findViewById(R.id.bmlistview)).getAdapter();
        adapter.reloadBookmarkFromDB();
    }

    public void setBookmarkDesc(final ItemBookMark item, final boolean bAdd) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mMainActivity);
        alertDialog.setTitle(mMainActivity.getString(R.string.title_bookmarkdesc));

        final EditText input = new EditText(mMainActivity);
        alertDialog.setView(input);
        // The field starts with the item's current text: empty for a new bookmark, and the stored
        // description for an edit.
        input.setText(item.desc);

        alertDialog.setPositiveButton(mMainActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The typed text is stored in the item before the database call, so the same
                // object carries it to the insert or the update.
                item.desc = input.getEditableText().toString();
                if(bAdd)
                    addBookmark(item.filekey, item.position, item.desc, null);
                else
                   modifyBookmarkDesc(item.filekey, item.position, item.desc);
            }
        });
        alertDialog.setNegativeButton(mMainActivity.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.create().show();
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////  Event func /////////////////////////////////////////////////
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBookmarkAdd:{
                mBKCore.setPlaySpeed(0);
                long pos = mBKCore.getCurrentTime();
                SQLiteDatabase db = mDB.getReadableDatabase();
                // Counts rows at exactly this position for the current file; a count above zero
                // means a bookmark already exists at this time, and the add stops after an error
                // popup.
                Cursor ret = db.rawQuery(String.format(QUERY_SELECT_BOOKMARK_TIME, pos, escapeQuote(strCurFilename)), null);
                int nNumOfBookmarkPos = 0;
                if(ret!=null && ret.moveToFirst()) {
                    nNumOfBookmarkPos = ret.getInt(0);
                    ret.close();
                }

                if(nNumOfBookmarkPos>0) {
                    BKTools.AlertErrorPopup(mMainActivity, mMainActivity.getString(R.string.error_same_bookmarktime), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    return;
                }

                ItemBookMark item = new ItemBookMark();
                // Resolves the file's rec_key; if the filename has no row, filekey keeps its
                // default of 0.
                ret = db.rawQuery(String.format(QUERY_GET_RECKEY, escapeQuote(strCurFilename)), null);
                if(ret!=null && ret.moveToFirst()) {
                    item.filekey = ret.getLong(0);
                    ret.close();
                } else if (ret != null) {
                    ret.close();
                }
                item.position = mBKCore.getCurrentTime();
                item.desc = "";

                // Nothing is written yet; the row is inserted only if the user confirms the
                // dialog, and cancel discards the item.
                setBookmarkDesc(item, true);
            } break;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// Adapter for bookmark list/////////////////////////////////////
    public static class ListviewAdapter extends BaseAdapter {
        @Override
        public long getItemId(int position) {
            // Item ids are list indexes, not database keys.
            return position;
        }

        private LayoutInflater inflater= null;
        private int nLayout = 0;
        private BKDB mDB = null;
        private String strFilename = "";

        private Activity mMainActivity = null;

        /**
         * In-memory copy of the file's bookmarks in query order. getCount, getItem and getView all
         * read from it, and only reloadBookmarkFromDB replaces its contents.
         */
        ArrayList<ItemBookMark > mBookmarkArray = new ArrayList<>();

        ListviewAdapter(Activity mainActivity, int aLayout, BKDB db, String filename) {
            inflater = (LayoutInflater)mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            nLayout = aLayout;
            mDB = db;
            strFilename = filename;
            mMainActivity = mainActivity;

            reloadBookmarkFromDB();

        }

        void reloadBookmarkFromDB() {
            if (mDB == null) return;

            SQLiteDatabase db = mDB.getReadableDatabase();
            if (db == null) return;

            Cursor ret = db.rawQuery(String.format(QUERY_SELECT_BOOKMARK, escapeQuote(strFilename)), null);

            // The array is cleared before reading, so a reload replaces the list instead of
            // appending duplicates.
            mBookmarkArray.clear();
            while(ret!=null&& ret.moveToNext())
            {
                ItemBookMark item = new ItemBookMark();
                item.filekey = ret.getInt(0);
                // A file_key below 1 ends the load at that row and keeps the rows already
                // collected.
                if(item.filekey<1) return; // check rec key column
                item.position = ret.getLong(1);
                item.desc = ret.getString(2);

                mBookmarkArray.add(item);
            }
            if (ret != null) ret.close();

            // Notifying here means every caller, including the constructor and the add, edit and
            // delete paths, redraws the ListView from the refreshed array.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mBookmarkArray.size();
        }

        @Override
        public ItemBookMark getItem(int index) {
            if(mBookmarkArray.size() <= index)
                return null;
            return mBookmarkArray.get(index);
        }



        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Row views are recycled, so every field below is set again on each bind; the
            // thumbnail is cleared when no thumb row is found.
            if (convertView == null) {
                convertView = inflater.inflate(nLayout, parent,false);
            }

            if(mBookmarkArray.size() <= position)
                return convertView;

            ItemBookMark itemBookMark = mBookmarkArray.get(position);
            if(itemBookMark==null)
                return convertView;

            TextView title = convertView.findViewById(R.id.bookmark_num);
            // Rows are numbered from 1 with two digits: index 0 shows 01 and index 11 shows 12.
            title.setText(String.format("%02d", position+1));

            TextView bookmark_desc = convertView.findViewById(R.id.bookmark_desc);
            bookmark_desc.setText(itemBookMark.desc);

            TextView bookmark_position = convertView.findViewById(R.id.bookmark_position);
            bookmark_position.setText(BKTools.getStringFromTime(itemBookMark.position, true));

            convertView.findViewById(R.id.bookmark_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item is looked up again at click time, using the position captured when
                    // this row was bound.
                    final ItemBookMark itemBookMark = mBookmarkArray.get(position);
                    BKTools.AlertConfirmPopup(mMainActivity, mMainActivity.getString(R.string.title_deletebookmark), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // The dialog is dismissed first, then the row is deleted and the list
                            // is reloaded from the table.
                            deleteBookmark(itemBookMark.filekey, itemBookMark.position);
                        }
                    });
                }
            });

            SQLiteDatabase db = mDB.getReadableDatabase();
            // The thumbnail is fetched per row by file_key and position; the add path refuses a
            // second bookmark at the same position, so the pair identifies one bookmark.
            Cursor ret = db.rawQuery(String.format(QUERY_GET_THUMBNAIL, itemBookMark.filekey, itemBookMark.position), null);
            if(ret!=null && ret.moveToNext()) {
                ImageView imageView = convertView.findViewById(R.id.videoImage);
                Glide.with(mMainActivity).load(ret.getBlob(0)).into(imageView);
                ret.close();
            } else {
                Glide.with(mMainActivity).clear((ImageView) convertView.findViewById(R.id.videoImage));
                if (ret != null) ret.close();
            }
            return convertView;
        }

        public void deleteBookmark(long filekey, long position)
        {
            SQLiteDatabase db = mDB.getWritableDatabase();
            if (db == null) return;

            db.execSQL(String.format(QUERY_DELETE_BOOKMARK, filekey, position));
            reloadBookmarkFromDB();
            notifyDataSetChanged();
        }
    }

    public static class ItemBookMark {
        /**
         * rec_key of the file's TB_FILE_INFO row; it is 0 when the add path's lookup finds no row.
         */
        long filekey;
        /**
         * Playback time stored in the position column and passed to seekTime when the row is
         * tapped.
         */
        long position;
        String desc;
    }
}
