/*
 * Edits one media file's record kept in the SQLite database reached through
 * BKFileFinderAdaptor.getDB(). setItemdata supplies a copy of the record, and onViewCreated wires
 * the buttons. onStart then posts message 1, and its handler fills the title, path, duration, tags
 * and thumbnail. updateFileinfo renames the file on disk if the title changed, rewrites the tag
 * string, and adds new tags to the tag list. It then sends message 200 to MainActivity's handler.
 * Delete removes the file and its rows and sends message 202 with the record key. Share sends the
 * file to a system chooser, and Play starts BKVideoBaseActivity.
 */
package kr.velrovio.iclooplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.net.URLConnection;

import kr.velrovio.tools.BKFileFinderAdaptor;
import kr.velrovio.tools.BKTools;

/**
 * Property screen for one file: rename, tags, delete, share and playback. Edits are written back
 * on every onStop and by Save.
 */
public class BKFilePropertyFragment extends Fragment implements View.OnClickListener {
    static final String TAG = BKFilePropertyFragment.class.getSimpleName();
    BKTools.BKMetaData mItemData;
    /**
     * Bound to the looper of the thread that creates the fragment; message 1 runs updateData
     * there.
     */
    Handler mHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    updateData();
                break;
            }
        }
    };
    /**
     * Succeeds only when the source and its folder exist, nothing already sits at the destination,
     * and renameTo works. An existing file is therefore never overwritten, and on failure nothing
     * is scanned.
     */
    boolean rename_file(String strsrc, String strdst) {
        boolean bRet = false;
        File fsrc = new File(strsrc);
        File fdst = new File(strdst);
        if( fsrc.getParentFile().exists() && fsrc.exists() && !fdst.exists() && fsrc.renameTo(fdst)) {
            BKTools.sendMediaScan(getActivity(), strsrc);
            BKTools.sendMediaScan(getActivity(), strdst);
            bRet = true;
        }
        return bRet;
    }
    /**
     * Returns false if the file is missing or cannot be deleted; the media scan runs only after a
     * successful delete.
     */
    boolean delete_file(String strfile) {
        boolean bRet = false;
        File f = new File(strfile);
        if( f.exists() && f.delete()) {
            BKTools.sendMediaScan(getActivity(), strfile);
            bRet = true;
        }
        return bRet;
    }
    /**
     * The MIME type is guessed from the file extension alone. Any exception, such as FileProvider
     * rejecting the path, makes this return false.
     */
    boolean share_file(String strfile) {
        File f = new File(strfile);
        Intent shareIn = new Intent(Intent.ACTION_SEND);
        try {
            String strMimeType = URLConnection.guessContentTypeFromName(strfile);
            shareIn.setType(strMimeType);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                shareIn.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", f));
            } else {
                shareIn.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + strfile));
            }

            Intent chooser = Intent.createChooser(shareIn, getString(R.string.menu_share));
            startActivity(chooser);

        }catch(Exception e) {
            return false;
        }

        return true;
    }

    public void setItemdata(BKTools.BKMetaData data) {
        // Works on a clone, so edits here reach the caller's record only through the database.
        mItemData = data.clone();
    }

    /**
     * Doubles double quotes so a value can sit inside a "quoted" literal in the query formats; null
     * passes through unchanged.
     */
    private static String sqlText(String value) {
        // For example, a"b becomes a""b.
        return value == null ? null : value.replace("\"", "\"\"");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fileproperty, container, false);
    }


    void updateFileinfo() {
        if(mItemData == null) return;
        SQLiteDatabase db = BKFileFinderAdaptor.getDB().getWritableDatabase();

        String strTag1 = ((EditText)getView().findViewById(R.id.txtTag1)).getText().toString();
        String strTag2 = ((EditText)getView().findViewById(R.id.txtTag2)).getText().toString();
        String strTag3 = ((EditText)getView().findViewById(R.id.txtTag3)).getText().toString();
        String strNewTitle = ((EditText)getView().findViewById(R.id.txtFilename)).getText().toString();
        // Both sides are compared ignoring case, so a case-only change such as Clip to clip never
        // renames the file.
        String strOldTitle = BKTools.getOnlyFiletitle(mItemData.strFilename).toLowerCase();
        String[] tags = {strTag1, strTag2, strTag3};

        // Rename update
        if(!strNewTitle.equalsIgnoreCase(strOldTitle)) {
             // The new path is the old folder, a slash, the typed title, a dot and the old
             // extension, so the extension can't be changed here.
             String strdst = BKTools.getOnlyFilepath(mItemData.strFilename) + "/" + strNewTitle + "." + BKTools.getOnlyFileext(mItemData.strFilename);
            Log.d(TAG, "FILE-RENAME :" + strOldTitle + "  TO  >> " + strdst);
            // The database and mItemData are updated only after the disk rename succeeds. Updating
            // strFilename means a later call, such as onStop after Save, sees no title change and
            // does not rename again.
            if(rename_file(mItemData.strFilename, strdst)) {
                BKTools.sendMediaScan(getActivity(), strdst);
                String strQuery = String.format(BKFileFinderAdaptor.QUERY_UPDATE_FILEINFO, sqlText(strdst), mItemData.rec_key);
                Log.d(TAG, "FILE-RENAME :" + strQuery);
                db.execSQL(strQuery);
                mItemData.strFilename = strdst;

                MainActivity.g_main.mHandler.sendEmptyMessage(200);
            }
        }

        // Tag Update
        String strtag ="#" + tags[0] + "#" + tags[1] + "#" + tags[2] + "#";
        String strQuery = String.format(BKFileFinderAdaptor.QUERY_UPDATE_FILETAGS, sqlText(strtag), mItemData.rec_key);
        db.execSQL(strQuery);

        // alter taglist
        for(int i = 0; i < tags.length; i++) {
            // Empty tags are never added to the tag list.
            if (tags[i] == null || tags[i].length() < 1) continue;
            Cursor res = db.rawQuery(BKFileFinderAdaptor.QUERY_SELECT_RECKEY_TAGLIST, new String[]{tags[i]});
            // The tag is inserted only when the bound-parameter lookup finds no row, so each tag
            // text is stored once. The cursor is closed on both paths.
            if (res == null || !res.moveToNext()) {
                if (res != null) res.close();
                strQuery = String.format(BKFileFinderAdaptor.QUERY_INSERT_TAGLIST, sqlText(tags[i]));
                db.execSQL(strQuery);
            } else {
                res.close();
            }
        }

        MainActivity.g_main.mHandler.sendEmptyMessage(200);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        AdView mAdView = view.findViewById(R.id.adView);
        View layerAdview = view.findViewById(R.id.layerAdView);
        MainActivity.bannerLoad(mAdView);
        layerAdview.setVisibility(View.VISIBLE);

        //Register Event
        view.findViewById(R.id.btnBack).setOnClickListener(this);
        view.findViewById(R.id.btnPlayBack).setOnClickListener(this);
        view.findViewById(R.id.btnSave).setOnClickListener(this);
        view.findViewById(R.id.btnDelete).setOnClickListener(this);
        view.findViewById(R.id.btnSare).setOnClickListener(this);
        view.findViewById(R.id.btnModeSwingTracer).setOnClickListener(this);

        if(mItemData == null) {
            Log.e(TAG, "mItemData is null");
            return;
        }

        // A duration below 1 is treated as unknown and read from the media file instead.
        if(mItemData.lDuration < 1) {
            BKTools.BKMetaData itemdata = BKTools.getMediadata(getActivity(), mItemData.strFilename);
            if(itemdata != null )
                mItemData.lDuration = itemdata.lDuration;
        }
    }

    @Override
    public void onStop() {
        // Runs before super.onStop while the view still exists, because updateFileinfo reads the
        // edit fields through getView().
        updateFileinfo();
        super.onStop();

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    void updateData() {
        View view = getView();

        if(mItemData == null || view == null) return;
        TextView txtFilePath = view.findViewById(R.id.txtFilepath);
        txtFilePath.setText(BKTools.getOnlyFilepath(mItemData.strFilename));

        TextView txtFileTitle = view.findViewById(R.id.txtFilename);
        String strTitle = BKTools.getOnlyFiletitle(mItemData.strFilename);
        if(strTitle != null && strTitle.length() >= 1) {
            txtFileTitle.setText(strTitle);
        } else {
            txtFileTitle.setText(BKTools.getOnlyFilename(mItemData.strFilename));
        }

        TextView txtDuration = view.findViewById(R.id.videoDuration);
        // lDuration is in milliseconds, so 95500 becomes 95 seconds before formatting.
        String strDuration = BKTools.makeDurationFromSec((int)mItemData.lDuration / 1000);
        txtDuration.setText(strDuration);

        // A folder that can't be written to hides Delete and locks the title, because both actions
        // need write access.
        if(!BKTools.isWritable(BKTools.getOnlyFilepath(mItemData.strFilename))) {
            view.findViewById(R.id.btnDelete).setVisibility(View.GONE);
            view.findViewById(R.id.txtFilename).setEnabled(false);
        } else {
            view.findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
            view.findViewById(R.id.txtFilename).setEnabled(true);
        }

        SQLiteDatabase db= BKFileFinderAdaptor.getDB().getReadableDatabase();
        String strQuery = String.format(BKFileFinderAdaptor.QUERY_SELECT_FILETAGS, mItemData.rec_key);
        Cursor res = db.rawQuery(strQuery, null);
        String tagstr = "";
        if(res != null && res.moveToNext()) {
            tagstr = res.getString(0);
            if(tagstr == null) tagstr = "";
            res.close();
        } else if (res != null) {
            res.close();
        }
        // Java drops trailing empty strings, so #golf### splits to {"", "golf"}. Index 0 is always
        // the text before the first #, which is why the loop starts at 1. The length check below
        // clears tags 2 and 3 in that case.
        String tags[] = tagstr.split("#");

        EditText txtInput = null;
        for(int i = 1; i <= 3; i++) {
            switch(i) {
                case 1:
                    txtInput = view.findViewById(R.id.txtTag1);
                    BKTools.applyTextlimit(txtInput);
                    break;
                case 2:
                    txtInput = view.findViewById(R.id.txtTag2);
                    BKTools.applyTextlimit(txtInput);
                    break;
                case 3:
                    txtInput = view.findViewById(R.id.txtTag3);
                    BKTools.applyTextlimit(txtInput);
                    break;
                default:txtInput = null;
                    break;
            }

            if(tags!= null && tags.length > i && tags[i] != null)
                txtInput.setText(tags[i]);
            else
                txtInput.setText("");

        }

        updateThumnail(mItemData.strFilename, view.findViewById(R.id.videoImage));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The 10 ms delay moves the filling of the view onto the handler, after onStart returns.
        mHander.sendEmptyMessageDelayed(1, 10);
    }


    private void updateThumnail(String strfilename, ImageView pSetter) {
        boolean bFound = false;
        SQLiteDatabase db = BKFileFinderAdaptor.getDB().getWritableDatabase();
        // The thumbnail cached in the database for this exact filename is tried first; Glide loads
        // its blob.
        String strQuery = String.format(BKFileFinderAdaptor.QUERY_FILE_THUMB_FROM_FILENAME, sqlText(strfilename));
        Cursor res = db.rawQuery(strQuery, null);
        if (res != null && res.moveToNext()) {
            byte[] binary = res.getBlob(0);
            if (binary != null) {
                Glide.with(getActivity()).load(binary).into(pSetter);
                bFound = true;
            }
            res.close();
        } else if (res != null) {
            res.close();
        }
        if (!bFound) {
            // Up to three attempts, each calling createVideoThumbnail up to twice. A null result
            // sleeps 500 ms on this thread, so three failures cost 1.5 s.
            for(int i = 0; i < 3 ; i++ ) {
                Bitmap bmp = ThumbnailUtils.createVideoThumbnail(strfilename, MediaStore.Images.Thumbnails.MINI_KIND);
                if (bmp == null || bmp.isRecycled() || bmp.getWidth() < 1 || bmp.getHeight() < 1)
                    bmp = ThumbnailUtils.createVideoThumbnail(strfilename, MediaStore.Images.Thumbnails.MINI_KIND);

                if (bmp == null) {
                    Log.e(TAG, "updateThumbnail not found create new thumb");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                Log.d(TAG, "updateThumbnail found create new thumb");
                pSetter.setImageBitmap(bmp);
                break ;
            }

            View view = getView();
            // In the fallback path the duration is also refreshed from the file's own metadata.
            BKTools.BKMetaData itemdata = BKTools.getMediadata( getActivity(), strfilename );
            if(itemdata != null && view != null) {
                TextView txtDuration = view.findViewById(R.id.videoDuration);
                String strDuration = BKTools.makeDurationFromSec((int)itemdata.lDuration / 1000);
                txtDuration.setText(strDuration);
            }
        }
    }


    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btnBack:
                getActivity().onBackPressed();
                break;
            case R.id.btnDelete:
                BKTools.AlertConfirmPopup(getActivity(), getActivity().getString(R.string.notice_delete_file),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Bookmark rows for the key are deleted before the file row. The
                                // fragment closes whether or not the delete succeeded.
                                if( delete_file(mItemData.strFilename)) {

                                    // delete data
                                    SQLiteDatabase db = BKFileFinderAdaptor.getDB().getWritableDatabase();
                                    db.execSQL(String.format(BKFileFinderAdaptor.QUERY_DELETE_BOOKMARK, mItemData.rec_key));
                                    String strQuery = String.format(BKFileFinderAdaptor.QUERY_DELETE_FILE, mItemData.rec_key);
                                    db.execSQL(strQuery);

                                    // Message 202 carries the deleted record key as its obj.
                                    MainActivity.g_main.mHandler.sendMessage(Message.obtain(MainActivity.g_main.mHandler, 202, mItemData.rec_key));
                                }
                                getActivity().onBackPressed();
                            }});
                break;
            case R.id.btnSave:
                // onStop will call updateFileinfo again, but the title then matches, so only the
                // tag writes repeat.
                updateFileinfo();
                getActivity().onBackPressed();
                break;
            case R.id.btnSare:
                share_file(mItemData.strFilename);
                break;
            case R.id.btnModeSwingTracer:
            {
                // The four stored values default to 0 and are passed as left, top, right and
                // bottom.
                int left = MainActivity.getPref("posetracer_01", 0);
                int top = MainActivity.getPref("posetracer_02", 0);
                int right = MainActivity.getPref("posetracer_03", 0);
                int bottom = MainActivity.getPref("posetracer_04", 0);
                BKVideoBaseActivity.popup_makePoseTracer(getActivity(), mItemData.strFilename, null,
                        left, top, right, bottom);
                break;
            }
            case R.id.btnPlayBack:
            {
                // After 200 ms, any media playing in BKVideoBaseActivity is stopped before this
                // file starts, and the file is remembered as MainActivity.strLastFilename.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            if (BKVideoBaseActivity.pMain != null && BKVideoBaseActivity.pMain.mHandler != null)
                                BKVideoBaseActivity.pMain.mHandler.sendEmptyMessage(BKVideoBaseActivity.MSG_STOP_MEDIA);
                            BKVideoBaseActivity.StartPlayer(getContext(), mItemData.strFilename, null, false);
                            MainActivity.strLastFilename = mItemData.strFilename;
                        }catch(Exception e) {

                        }
                    }
                }, 200);
                break;
            }
        }

    }
}
