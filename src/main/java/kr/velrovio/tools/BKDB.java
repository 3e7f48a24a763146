/*
 * Opens the app's SQLite database at schema version 2 and makes sure its five tables exist: file
 * info, bookmarks, hashtags, ghost files and URL links. The constructor opens the database for
 * writing right away, which runs onCreate or onUpgrade as needed. It then runs the same CREATE IF
 * NOT EXISTS statements again, so the tables are present even on a database that is already
 * current, and existing tables are left as they are.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class BKDB extends SQLiteOpenHelper {
    public static final String DB_FILE_PATH = "bkplayer_db";
    public static final int VERSION = 2;
    static final String TAG = BKDB.class.getSimpleName();
    final String TB_CREATE_FILEINFO = "CREATE TABLE  IF NOT EXISTS 'TB_FILE_INFO'" +
            " (\n rec_key integer PRIMARY KEY,\n" +
            " foldername varchar2(128),\n filename varchar2(128),\n" +
            " minetype varchar2(10),\n size integer,\n" +
            " width integer,\n height integer,\n" +
            " duration integer,\n bitrate integer,\n" +
            " added_date date,\n rotation integer,\n" +
            " thumb blob, \n playcount integer,\n" +
            " favorite boolean\n);";

    /**
     * The current file-info layout is the first layout plus a tags column; the upgrade adds that
     * same column to tables created before version 2.
     */
    final String TB_CREATE_FILEINFO_V2 = "CREATE TABLE  IF NOT EXISTS 'TB_FILE_INFO'" +
            " (\n rec_key integer PRIMARY KEY,\n" +
            " foldername varchar2(128),\n filename varchar2(128),\n" +
            " minetype varchar2(10),\n size integer,\n" +
            " width integer,\n height integer,\n" +
            " duration integer,\n bitrate integer,\n" +
            " added_date date,\n rotation integer,\n" +
            " thumb blob, \n playcount integer,\n" +
            " favorite boolean,\n tags varchar2\n);";

    final String TB_UPGRADE_FILEINF_V2 = "alter table 'TB_FILE_INFO'" +
            " ADD tags varchar2";

    final String TB_CREATE_HASHLIST = "CREATE TABLE  IF NOT EXISTS  'TB_HASHTAG_LIST'" +
            " (\n rec_key integer PRIMARY KEY, \n" +
            " tagname varchar2(128) );";

    final String TB_CREATE_BOOKMARK = "CREATE TABLE  IF NOT EXISTS 'TB_BOOKMARK'" +
            " (\n rec_key integer PRIMARY KEY,\n file_key integer,\n" +
            " position integer,\n thumb blob, \n description varchar2(128)\n);";

    /**
     * Ghost file rows: id, type and price are filled by the adapter's insert, and filename holds
     * the full path.
     */
    final String TB_CREATE_GHOSTFILE = "CREATE TABLE  IF NOT EXISTS 'TB_GHOSTFILE_INFO' (\n rec_key integer PRIMARY KEY,\n" +
            " foldername varchar2(128), filename varchar2(128),  id integer, type integer, price integer, \n" +
            " minetype varchar2(10), size integer, width integer, height integer, duration integer, \n" +
            " added_date date, rotation integer, thumb blob,  tags varchar2 \n" +
            ");";


    final String TB_CREATE_URLLINK = "CREATE TABLE  IF NOT EXISTS 'TB_URLLINK_INFO' (\n" +
            " rec_key integer PRIMARY KEY,\n url varchar2(2048), title varchar2(128), type integer, minetype varchar2(10), width integer, height integer,\n" +
            " bitrate integer, added_date date \n);";


    public BKDB(Context context) {
        super(context, DB_FILE_PATH, null, VERSION);
        Log.d(TAG, "DB Created.");
        // Opening here runs onCreate or onUpgrade first, so initTable sees a database that is
        // already at VERSION.
        SQLiteDatabase db = getWritableDatabase();
        initTable(db);
    }

    public void initTable(SQLiteDatabase db) {
        db.execSQL(TB_CREATE_FILEINFO_V2);
        db.execSQL(TB_CREATE_BOOKMARK);
        db.execSQL(TB_CREATE_HASHLIST);
        db.execSQL(TB_CREATE_GHOSTFILE);
        db.execSQL(TB_CREATE_URLLINK);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        initTable(db);
        Log.d(TAG, "BKDB onCreate DB");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The base implementation throws, so opening a database whose stored version is newer than
        // VERSION fails.
        super.onDowngrade(db, oldVersion, newVersion);
        Log.d(TAG, "BKDB onDowngrade DB");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Inside onUpgrade the stored version is still the old one, so this step runs for
        // databases older than version 2. It adds tags to TB_FILE_INFO and creates the hashtag
        // table.
        if(db.getVersion() < 2) {
            db.execSQL(TB_UPGRADE_FILEINF_V2);
            db.execSQL(TB_CREATE_HASHLIST);
        }
        Log.d(TAG, "BKDB onUpgrade DB");
    }
}
