package kr.velrovio.iclooplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.tools.BKBigFileAdaptor;
import kr.velrovio.tools.BKDeviceInfo;
import kr.velrovio.tools.BKFileFinderAdaptor;
import kr.velrovio.tools.BKFirebaseMessageService;
import kr.velrovio.tools.BKTools;
import kr.velrovio.tools.BKURLLinkAdaptor;
import kr.velrovio.tools.BKURLTools;
import kr.velrovio.tools.BKYoutube;

/**
 * The main screen (folders or tags, then their videos; settings; file properties) and the hub
 * whose statics, prefs and handler the other classes use.
 */
public class MainActivity extends BKBillingActivity {

    public static MainActivity g_main = null;
    public static BKBillingActivity mForgroundActivity = null;
    public static BKDeviceInfo mDeviceInfo = null;
    public static boolean CHECKED_DEVICE_INFO = false;
    public static boolean bShowPlayerBanner = true;
    public static ArrayList<BKTools.BKMetaData> mDataEventitem = new ArrayList<>();
    public static String strDownloadURL = "";
    public static int nDownloadWaittime = 0;
    public static String strGhostDownloadURL = "";
    public static int nGhostDownloadWaittime = 0;
    public static String strLastFilename = "";

    public BKFileFinderAdaptor adapter = null;
    RecyclerView mListView = null;
    TextView txtPath = null;
    Dialog mPopupDialog = null;
    boolean bCompareMode = false;

    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100: {
                    bannerLoad(findViewById(R.id.adViewMain));
                    reloadList();
                } break;
                case 200: {
                    reloadList();
                } break;
                case 201: {
                    txtPath.setText(BKFileFinderAdaptor.TAG_EMPTY.equals(msg.obj) ? getString(R.string.tag_emptyname)
                            : (adapter.getFilelistType() == 1 ? "#" : "") + msg.obj);
                } break;
                case 202: {
                    adapter.deleteItemFromReckey((Long) msg.obj, true);
                } break;
                case 400: {
                    BKVideoBaseActivity.BKVideoPoseSet set = (BKVideoBaseActivity.BKVideoPoseSet) msg.obj;
                    BKVideoBaseActivity.popup_makePoseTracer(MainActivity.this, set.strFilename, set.mMaskExclude,
                            set.nValue1, set.nValue2, set.nValue3, set.nValue4);
                } break;
                case 600: {
                    BKJavaInterface.BKDownloadObj item = (BKJavaInterface.BKDownloadObj) msg.obj;
                    // Priced items need the download licence, as the player's paid-ghost gate asks.
                    if ((item.nPrice > 0) && !isCanUses(ITEM_PREG_USES_PRODOWNLOAD)) {
                        new AlertDialog.Builder(mForgroundActivity)
                                .setTitle(getString(R.string.notice))
                                .setMessage(getString(R.string.error_content_subscribe))
                                .setNeutralButton(getString(R.string.menu_purchase), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        popup_buysubscribe(mForgroundActivity, mBiltools, ITEM_PURPOSE_DOWNLOAD);
                                    }
                                })
                                .setPositiveButton(getString(R.string.ok), null)
                                .show();
                        break;
                    }
                    downloadGhost(item.strURL, item.nPrice);
                } break;
                case 111:
                case 230:
                case 500: {
                    // Registration results (500: the push token that BKFirebaseMessageService registers): logged only.
                    Log.d(TAG, "message " + msg.what + " : " + msg.obj);
                } break;
            }
        }
    };

    BKFileFinderAdaptor.OnItemClickListener mFileClickListener = new BKFileFinderAdaptor.OnItemClickListener() {
        @Override
        public boolean onItemClick(Object vi, int position, BKTools.BKMetaData item) {
            if (item.type == 2) {
                // server event row: strFilename is its link
                BKTools.openYoutube(MainActivity.this, item.strFilename);
            } else if (!bCompareMode) {
                BKVideoBaseActivity.StartPlayer(MainActivity.this, item.strFilename, null, false);
            } else if (adapter.strSelItem_filename.length() < 1) {
                adapter.strSelItem_filename = item.strFilename;
                adapter.notifyDataSetChanged();
            } else {
                BKVideoBaseActivity.StartPlayer(MainActivity.this, adapter.strSelItem_filename, item.strFilename, false);
                setCompareMode(false);
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first: BKBillingActivity.onCreate resets the licence keys in this activity's prefs.
        g_main = this;
        super.onCreate(savedInstanceState);
        mParentHandler = mHandler;
        if (BKFirebaseMessageService.strPendingToken != null) {
            new RegAuthKeyTask(BKFirebaseMessageService.strPendingToken).execute();
            BKFirebaseMessageService.strPendingToken = null;
        }
        setContentView(R.layout.activity_main);

        txtPath = findViewById(R.id.txtMainPath);
        mListView = findViewById(R.id.listMain);
        adapter = new BKFileFinderAdaptor(this, mListView, 0, mHandler, mFileClickListener);
        setListLayout(mListView, adapter.isIconMode());
        mListView.setAdapter(adapter);
        updateTitle();

        findViewById(R.id.btnMainListType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setFilelistType(adapter.getFilelistType() == 1 ? 0 : 1);
                adapter.setFolder();
                updateTitle();
            }
        });
        findViewById(R.id.btnMainCompare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCompareMode(!bCompareMode);
            }
        });
        findViewById(R.id.btnMainLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupURLLink();
            }
        });
        findViewById(R.id.btnMainSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new BKSettingsFragment());
            }
        });
        bannerLoad(findViewById(R.id.adViewMain));
    }

    @Override
    protected void onDestroy() {
        if (g_main == this) {
            g_main = null;
        }
        super.onDestroy();
    }

    /**
     * Back leaves a folder's files for the folder list before it closes the screen.
     */
    @Override
    public void onBackPressed() {
        if ((getSupportFragmentManager().getBackStackEntryCount() == 0) && !adapter.isFolderMode()) {
            adapter.setFolder();
            updateTitle();
            return;
        }
        super.onBackPressed();
    }

    void updateTitle() {
        boolean bTags = (adapter.getFilelistType() == 1);
        txtPath.setText(bTags ? R.string.main_tags : R.string.main_folders);
        ((TextView) findViewById(R.id.btnMainListType)).setText(bTags ? R.string.main_folders : R.string.main_tags);
    }

    void setCompareMode(boolean bOn) {
        bCompareMode = bOn;
        adapter.strSelItem_filename = "";
        adapter.notifyDataSetChanged();
        ((TextView) findViewById(R.id.btnMainCompare)).setText(bOn ? R.string.main_compare_pick : R.string.main_compare);
    }

    static void setListLayout(RecyclerView rv, boolean bIconMode) {
        rv.setLayoutManager(new GridLayoutManager(rv.getContext(), bIconMode ? 2 : 1));
    }

    /**
     * Rebuilds the shown folder/tag list or file list with the current view and sort prefs.
     */
    void reloadList() {
        setListLayout(mListView, adapter.isIconMode());
        if (adapter.isFolderMode()) {
            adapter.setFolder();
        } else {
            adapter.setPath(adapter.getPath());
        }
    }

    void showFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fileprop_open, R.anim.fileprop_close, R.anim.fileprop_open, R.anim.fileprop_close);
        ft.replace(R.id.fragmentContainer, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    public void popupFileproperty(BKTools.BKMetaData infoItem) {
        BKFilePropertyFragment mFragment = new BKFilePropertyFragment();
        mFragment.setItemdata(infoItem);
        showFragment(mFragment);
    }

    void showPopup(Dialog dialog, View content) {
        mPopupDialog = dialog;
        dialog.setContentView(content);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.show();
    }

    /**
     * A video list over the caller (no property buttons); back goes from files to folders.
     */
    public void popupFilelist(Activity ac, BKFileFinderAdaptor.OnItemClickListener listener) {
        RecyclerView rv = new RecyclerView(ac);
        final BKFileFinderAdaptor popupAdaptor = new BKFileFinderAdaptor(ac, rv, 2, null, listener);
        setListLayout(rv, popupAdaptor.isIconMode());
        rv.setAdapter(popupAdaptor);
        showPopup(new Dialog(ac) {
            @Override
            public void onBackPressed() {
                if (popupAdaptor.isFolderMode()) {
                    dismiss();
                } else {
                    popupAdaptor.setFolder();
                }
            }
        }, rv);
    }

    /**
     * A link field with Play over the links played before (newest first); a link plays through runStreamURL.
     */
    void popupURLLink() {
        View content = getLayoutInflater().inflate(R.layout.popup_urllink, null);
        RecyclerView rv = content.findViewById(R.id.listURLLink);
        rv.setLayoutManager(new LinearLayoutManager(this));
        final BKURLLinkAdaptor linkAdaptor = new BKURLLinkAdaptor(rv, null);
        rv.setAdapter(linkAdaptor);
        final TextView txtURL = content.findViewById(R.id.txtURLLink);
        content.findViewById(R.id.btnURLLinkPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strURL = txtURL.getText().toString().trim();
                if (strURL.length() < 1) {
                    Toast.makeText(MainActivity.this, R.string.main_link_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                runStreamURL(MainActivity.this, strURL, linkAdaptor);
            }
        });
        showPopup(new Dialog(this), content);
    }

    /**
     * The ghost (.big) list over the foreground activity.
     */
    public void popupBigFilelist_old(BKFileFinderAdaptor.OnItemClickListener listener) {
        RecyclerView rv = new RecyclerView(mForgroundActivity);
        BKBigFileAdaptor bigAdaptor = new BKBigFileAdaptor(rv, listener);
        setListLayout(rv, bigAdaptor.isIconMode());
        rv.setAdapter(bigAdaptor);
        showPopup(new Dialog(mForgroundActivity), rv);
    }

    public void popupFilelistClose() {
        if (mPopupDialog != null) {
            mPopupDialog.dismiss();
            mPopupDialog = null;
        }
    }

    /**
     * Saves the file where getDownloadFilename puts it and registers it in the ghost list.
     */
    void downloadGhost(final String strURL, final int nPrice) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String strFilename = BKTools.getDownloadFilename(MainActivity.this, strURL);
                try {
                    InputStream in = new URL(strURL).openStream();
                    FileOutputStream out = new FileOutputStream(strFilename);
                    byte[] buff = new byte[4096];
                    int read;
                    while ((read = in.read(buff)) > 0) {
                        out.write(buff, 0, read);
                    }
                    in.close();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                BKBigFileAdaptor.addSingleItem(new File(strFilename), 0, 0, nPrice);
                if ((BKBigfileFragment.g_biglist_fragment != null) && (BKBigfileFragment.g_biglist_fragment.mFileAdaptor != null)) {
                    BKBigfileFragment.g_biglist_fragment.refresh();
                }
            }
        }).start();
    }

    /**
     * Resolves the link through the parser server off the UI thread, then plays the stream and,
     * given an adaptor, records the link there.
     */
    public static void runStreamURL(final Context context, final String strURL, final BKURLLinkAdaptor adaptor) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BKYoutube.StreamingData2 stream = BKURLTools.getStreamURLFromYouTube3(context, strURL);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ((stream == null) || (stream.url == null) || (stream.url.length() < 1)) {
                            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (adaptor != null) {
                            adaptor.addLink(strURL, (stream.title != null) ? stream.title : strURL);
                        }
                        BKVideoBaseActivity.StartPlayer(context, stream.url, null, true);
                    }
                });
            }
        }).start();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  PREFERENCES (the store that BKBillingActivity.setPurchaseReg uses)

    public static int getPref(String strKey, int nDefault) {
        if (g_main == null) return nDefault;
        return g_main.getPreferences(MODE_PRIVATE).getInt(strKey, nDefault);
    }

    public static void setPref(String strKey, int nValue) {
        if (g_main == null) return;
        g_main.getPreferences(MODE_PRIVATE).edit().putInt(strKey, nValue).apply();
    }

    public static String getPrefString(String strKey) {
        if (g_main == null) return "";
        return g_main.getPreferences(MODE_PRIVATE).getString(strKey, "");
    }

    public static void setPrefString(String strKey, String strValue) {
        if (g_main == null) return;
        g_main.getPreferences(MODE_PRIVATE).edit().putString(strKey, strValue).apply();
    }

    /**
     * Keys 1-3 gestures, 11-18 toolbar icons (both on unless turned off), 21 the record option.
     */
    static String getSettingKey(int nKey) {
        if (nKey >= 21) return String.format(BKPREF_SETTINGS_RECORD, nKey - 20);
        if (nKey >= 11) return String.format(BKPREF_SETTINGS_VISIBLE, nKey - 10);
        return String.format(BKPREF_SETTINGS_GESTURE, nKey);
    }

    public static int getSettingInfo(int nKey) {
        return getPref(getSettingKey(nKey), (nKey >= 21) ? 0 : 1);
    }

    public static void setSettingInfo(int nKey, int nValue) {
        setPref(getSettingKey(nKey), nValue);
    }

    public static boolean isFuncSupportsInfo(int nKey) {
        return true;
    }

    public static boolean isNeedReclimitNotice() {
        return getPref(BKPREF_RECLIMIT_NEVERSHOW, 0) == 0;
    }

    public static void setNeedReclimitNotice(int nNeverShow) {
        setPref(BKPREF_RECLIMIT_NEVERSHOW, nNeverShow);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  ADS AND NOTICE

    /**
     * Loads a banner when banners are shown, else hides the view.
     */
    public static void bannerLoad(AdView adView) {
        if (isBannerShow()) {
            adView.setVisibility(View.VISIBLE);
            adView.loadAd(new AdRequest.Builder().build());
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    public static void bannerAd(AdView adView) {
        bannerLoad(adView);
    }

    public static void popupSwingAd(AdView adView) {
        bannerLoad(adView);
    }

    /**
     * The event-link notice stored by CheckRegAsyncTask: its image, and OK opens its link.
     */
    public static void popup_notice(final Activity ac) {
        final String strLink = getPrefString(BKPREF_EVENT_LINK_LINK);
        setPrefString(BKPREF_EVENT_LINK_LASTREAD, getPrefString(BKPREF_EVENT_LINK_ID));

        ImageView img = new ImageView(ac);
        img.setAdjustViewBounds(true);
        Glide.with(ac).load(getPrefString(BKPREF_EVENT_LINK_URL)).into(img);
        AlertDialog.Builder builder = new AlertDialog.Builder(ac).setTitle(R.string.notice).setView(img)
                .setNegativeButton(R.string.cancel, null);
        if (strLink.length() > 0) {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ac.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strLink)));
                }
            });
        }
        builder.show();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //  SEEKBAR

    public interface BKCallback {
        void onEvent(int value, SeekBar seekBar, boolean fromUser);
    }

    /**
     * Shows the bar's value (progress + nMin) in its label and passes changes to the callback.
     * With a pref key the bar starts at that pref's value.
     */
    public static void MapBKSeekbar(View root, int nSeekId, int nLabelId, final int nMin, String strPrefKey, final BKCallback callback) {
        SeekBar seekBar = root.findViewById(nSeekId);
        final TextView label = root.findViewById(nLabelId);
        if (strPrefKey != null) {
            seekBar.setProgress(getPref(strPrefKey, seekBar.getProgress() + nMin) - nMin);
        }
        label.setText(String.valueOf(seekBar.getProgress() + nMin));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                label.setText(String.valueOf(progress + nMin));
                callback.onEvent(progress + nMin, bar, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }
}
