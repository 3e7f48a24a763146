/*
 * Hosts the video player screen. It resolves the file to open from the launching intent, builds
 * the native decoder, audio and GL renderer objects and every overlay view, and starts decoding on
 * a background task. It then routes touch gestures, toolbar clicks and core events into playback,
 * zoom, drawing, recording, section repeat, ghost overlay and pose-trace setup. Two main-thread
 * handlers carry results back from background work: mHandler drives media start, overlay text,
 * mask, color and upload results, and mHandlerTextInfo drives the brightness/volume info box,
 * toasts and notices. onCreate must build mBKClickListen before initFilename and initVideoView
 * run, because initVideoView attaches that listener and starts runPlayer, which needs the cores
 * made by initRenderer. Static helpers at the end run the pose tracer dialog, build a watermark
 * bitmap and post files to a server.
 */
package kr.velrovio.iclooplayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import kr.velrovio.BKEncorder.BKGLSurfaceViewCapturable;
import kr.velrovio.billing.BKBillingActivity;
import kr.velrovio.core.BKARenderAL;
import kr.velrovio.core.BKCore;
import kr.velrovio.core.BKSwingTrace;
import kr.velrovio.core.BKVRenderGL;
import kr.velrovio.core.S_BKMEDIAINFO;
import kr.velrovio.core.S_BKSWINGINFO;
import kr.velrovio.tools.BKBigFileAdaptor;
import kr.velrovio.tools.BKDB;
import kr.velrovio.tools.BKFileFinderAdaptor;
import kr.velrovio.tools.BKMultipartUtility;
import kr.velrovio.tools.BKRadioButton;
import kr.velrovio.tools.BKSystemControl;
import kr.velrovio.tools.BKThumsAdaptor;
import kr.velrovio.tools.BKTools;
import kr.velrovio.tools.OnBKTouchListener;
import kr.velrovio.tools.OnBKTouchListener2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base player screen shared by the single-video and compare activities; subclasses fill initLayout
 * and onRunPlayer, and purchase checks such as isCanUses come from the billing parent.
 */
public class BKVideoBaseActivity extends BKBillingActivity {
    /**
     * Number of fan-out buttons that expandFabMenu moves; with 4, calcFABMenuPos spreads them 30
     * degrees apart, from 90 to 180 degrees.
     */
    static final int MAX_MENU_COUNT = 4;

    /**
     * Step the speed buttons add to or take from the size of the play speed; changePlaySpeed then
     * rounds the result to one decimal, so float drift from repeated 0.1 steps does not build up.
     */
    public static final float SPEED_INTERVAL = 0.1f;
    /**
     * Codes for mHandler. They share values with the text-info codes below, which works only
     * because each set goes to its own handler. MSG_START_MEDIA (1) is also sent by
     * runPoseTracer_new to the pose dialog handler, where 1 is its progress-text case.
     */
    public static final int MSG_START_MEDIA = 1;
    public static final int MSG_START_MEDIA_OK = 2;
    public static final int MSG_START_MEDIA_FAIL = 0;
    public static final int MSG_FORCE_STOP_RECORD = 5;
    public static final int MSG_STOP_MEDIA = 3;
    /**
     * Codes for mHandlerTextInfo: 1 shows the info box, 2 fades it out, 3 shows a toast, 4 a
     * notice dialog; MSG_FORCE_STOP_RECORD (5) is handled there as well.
     */
    public static final int MSG_UPDATE_TEXTINFO = 1;
    public static final int MSG_HIDE_TEXTINFO = 2;
    public static final int MSG_TOAST_TEXT = 3;
    public static final int MSG_POPUP_TEXT = 4;
    public static final int VIDEO_MODE_GHOST = 6;

    /**
     * Values for nPlayMode. setPlayMode maps each one to a set of visible tool buttons, and any
     * value not listed falls back to the NORMAL set.
     */
    public static final int VIDEO_MODE_NORMAL = 0;
    public static final int VIDEO_MODE_SWINGTRACE_SETTINGS = 3;
    public static final int VIDEO_MODE_SECTION_SETTINGS = 4;
    public static final int VIDEO_MODE_SECTION_PLAYING = 5;

    /**
     * Instance codes for mHandler, kept above the 0 to 5 start/stop codes so they do not clash in
     * the same switch.
     */
    public final int MSG_DISPLAY_OVERLAY_TEXTINFO = 11;
    public final int MSG_DISPLAY_OVERLAY_TEXTINFOHIDE = 12;
    public final int MSG_MAKE_GHOSTPOPUP = 20;
    public final int MSG_RESPONSE_MESSAGE = 99;

    /**
     * Compile-time switches. USING_NEWBIGFILELIST is the only one that is not final; it starts
     * false, so the ghost picker uses MainActivity.popupBigFilelist_old unless something sets it
     * to true.
     */
    public static final boolean USING_OPENFOLDER = false;
    public static final boolean USING_SURFACE_ROTATE = true;
    public static boolean USING_NEWBIGFILELIST;
    public static final boolean USING_MEDIA_ROTATE_CORRECTION = true;
    public static final boolean USING_BKSWINGTRACE = true;
    public static final boolean USING_FIXED_RECORD_RATE = true;

    /**
     * Recording output size in landscape order. startRecord replaces it with 1920x1080 or 1280x720
     * on every start and swaps the two values for a portrait surface.
     */
    static Point szRectOutputSize = new Point(1280, 720);
    /**
     * Main decoder core. It is null before initRenderer and after closePlayer, which makes
     * runPlayer return -1 until initRenderer runs again.
     */
    public BKCore mBKCore = null;
    /**
     * Second core, opened only when a compare file is given; it shares mVSurface with the main
     * core and draws into slot 1.
     */
    public BKCore mBKCoreCompare = null;
    public BKVRenderGL mVSurface = null;
    public BKARenderAL mARenderer = null;
    /**
     * Path or URL of the main file. initFilename sets it, the open-folder picker replaces it, and
     * runPlayer, the bookmark view and the capture and record filename helpers read it.
     */
    public String strFileURLMain = "";
    /**
     * Compare file; null or empty means single-video playback, and StartPlayer uses the same test
     * to pick the activity class.
     */
    public String strFileURLSub = "";
    /**
     * Title that runPlayer takes from the main file name; reqMakeGhost sends it URL-encoded with
     * the upload.
     */
    public String strFileTitle = "";
    /**
     * Comes from the usingstream extra; while true, setPlayMode hides the swing trace button in
     * every mode.
     */
    public boolean bUsingStreamURL = false;
    public boolean bProcessedURLParse = false;
    /**
     * Last created instance, set in onCreate. The bookmark view, the capture and record filename
     * helpers, and makeDebugInfoString read it, so it points at whichever player screen was
     * created most recently.
     */
    public static BKVideoBaseActivity pMain = null;
    /**
     * Set true by the pose dialog's close button; it is logged when Make is tapped.
     */
    public static boolean brunPoseTracer = false;
    OnBKTouchListener mBKTouchListener = null;
    View.OnClickListener mBKClickListen = null;
    /**
     * Shared pose tracer, created on the first runPoseTracer_new call and reused after that; the
     * dialog's close button stops whatever run it holds.
     */
    static BKSwingTrace mBKSwingTrace = null;

    /**
     * Current mode, one of the VIDEO_MODE values; only setPlayMode writes it.
     */
    int nPlayMode = VIDEO_MODE_NORMAL;
    /**
     * Set by runPlayer when either file reports enctype 3 or 4; updateRecStatus then keeps both
     * record buttons hidden.
     */
    boolean bIsDownloadContents = false;

    /**
     * User drawing layer. Its bitmap is pushed to the surface before capture and recording, and
     * the mask messages build mask bitmaps from it.
     */
    BKDrawView mDrawLayerView = null;
    /**
     * Separate drawing layer that holds the swing mask shape, kept apart from the user's own
     * drawings.
     */
    BKBaseDrawView mSwingDrawLayerView = null;
    FrameLayout mPageCrop = null;
    /**
     * Color panel; it posts CHANGE_COLOR to mHandler, which reads its color and filter arrays.
     */
    BKColorView mColorView = null;
    BKBookmarkView mBookmarkView = null;
    FrameLayout mPageGuide = null;
    FrameLayout mPageGuide02 = null;
    FrameLayout mPageGuide04 = null;
    FrameLayout mPageGuide05 = null;

    AlertDialog alertDialog = null;
    BKBigFileAdaptor adapter_popup2 = null;

    /**
     * Shows the info box and short messages on the main thread. Code that may run elsewhere, such
     * as the capture callback and updateInfo, posts here instead of touching views directly.
     */
    public Handler mHandlerTextInfo = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_TEXTINFO: {
                    // Drop a pending fade so that a new value restarts the 1000 ms timer, rather
                    // than being hidden early by the timer of the previous value.
                    mHandlerTextInfo.removeMessages(MSG_HIDE_TEXTINFO);
                    int nTextType = msg.arg1;
                    final String strLastInfotxt = (String) msg.obj;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ((TextView) viewInfoview.findViewById(R.id.txt_info)).setText(strLastInfotxt);
                            // arg1 picks the icon: 1 shows brightness, 2 shows volume, anything
                            // else shows neither. updateInfo passes 1 from onGestureBrightness and
                            // 2 from onGestureVolume.
                            switch (nTextType) {
                                case 1:
                                    viewInfoview.findViewById(R.id.imgBright).setVisibility(View.VISIBLE);
                                    viewInfoview.findViewById(R.id.imgVolume).setVisibility(View.GONE);
                                    break;
                                case 2:
                                    viewInfoview.findViewById(R.id.imgBright).setVisibility(View.GONE);
                                    viewInfoview.findViewById(R.id.imgVolume).setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    viewInfoview.findViewById(R.id.imgBright).setVisibility(View.GONE);
                                    viewInfoview.findViewById(R.id.imgVolume).setVisibility(View.GONE);
                                    break;
                            }
                            viewInfoview.setVisibility(View.VISIBLE);
                            // Reset alpha because a fade-out started by showControl may have left
                            // the box at 0, and setting VISIBLE alone would keep it invisible.
                            viewInfoview.setAlpha(1);
                            // Schedule the fade 1000 ms after the latest update; a continuous
                            // swipe keeps cancelling and re-adding it, so the box stays up until
                            // the finger stops.
                            mHandlerTextInfo.sendEmptyMessageDelayed(MSG_HIDE_TEXTINFO, 1000);
                        }
                    });
                    break;
                }
                case MSG_HIDE_TEXTINFO: {
                    // showControl returns at once if the box is already hidden, so an extra hide
                    // message does nothing.
                    showControl(viewInfoview, false);
                    break;
                }
                case MSG_TOAST_TEXT: {
                    final String strMessage = (String) msg.obj;
                    Toast.makeText(getApplicationContext(), strMessage, Toast.LENGTH_SHORT).show();
                    break;
                }
                // Generic notice dialog whose text comes in obj.
                case MSG_POPUP_TEXT: {
                    final String strMessage = (String) msg.obj;
                    AlertDialog.Builder alert = new AlertDialog.Builder(BKVideoBaseActivity.this);
                    alert.setTitle(getString(R.string.notice));
                    LayoutInflater vi = (LayoutInflater) BKVideoBaseActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View dialogview = vi.inflate(R.layout.popup_warnning, null);
                    ((TextView) dialogview.findViewById(R.id.txtNoticeDesc)).setText(strMessage);
                    alert.setView(dialogview);
                    alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((CheckBox) dialogview.findViewById(R.id.chkShowNever)).isChecked();
                        }
                    });
                    // show the builder to the screen
                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                    break;
                }
                // Stops recording, then shows the time-limit notice unless the user has turned it
                // off; ticking the never-show box stores 1 through setNeedReclimitNotice.
                case MSG_FORCE_STOP_RECORD: {
                    stopRecord();
                    if (MainActivity.isNeedReclimitNotice()) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(BKVideoBaseActivity.this);
                        alert.setTitle(getString(R.string.notice));
                        LayoutInflater vi = (LayoutInflater) BKVideoBaseActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View dialogview = vi.inflate(R.layout.popup_warnning, null);

                        ((TextView) dialogview.findViewById(R.id.txtNoticeDesc)).setText(getString(R.string.notice_rectime_limit));
                        alert.setView(dialogview);
                        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                boolean bChecked = ((CheckBox) dialogview.findViewById(R.id.chkShowNever)).isChecked();
                                if (bChecked) {
                                    MainActivity.setNeedReclimitNotice(1);
                                }
                            }
                        });
                        // show the builder to the screen
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    }
                    break;
                }
            }
        }
    };
    /**
     * Info box inflated in initVideoView; both handlers use it, so it must be built before any
     * info text is posted.
     */
    View viewInfoview = null;
    View viewRecinfoview = null;

    /**
     * Main-thread handler for player work: results of background media starts, overlay text, the
     * ghost request popup, drawing and color updates, upload results and mask effects all arrive
     * here.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_MEDIA_FAIL: {
                    // Every start failure reaches the subclass as -10, whatever code runPlayer
                    // returned.
                    onRunPlayer(-10);
                } break;
                case MSG_START_MEDIA: {
                    // Opens the files off the main thread, since runPlayer waits on the native
                    // startFile calls; the result comes back to this handler after 2 ms as
                    // START_MEDIA_OK or START_MEDIA_FAIL.
                    class SimpleTask extends AsyncTask<String, String, Void> {
                        @Override
                        protected Void doInBackground(String... params) {
                            if (runPlayer(strFileURLMain, strFileURLSub) != 0) {
                                mHandler.sendEmptyMessageDelayed(MSG_START_MEDIA_FAIL, 2);
                            } else {
                                mHandler.sendEmptyMessageDelayed(MSG_START_MEDIA_OK, 2);
                            }
                            return null;
                        }
                    }
                    new SimpleTask().execute("", "");
                } break;
                case MSG_START_MEDIA_OK: {
                    ((BKJogCtrlView) findViewById(R.id.imgJogCtrl)).setBKCore(mBKCore);
                    onRunPlayer(0);
                } break;
                case MSG_STOP_MEDIA: {
                    closePlayer();
                } break;
                // Unlike mHandlerTextInfo, this variant does not schedule its own hide;
                // showOverlayText sends the hide message separately with a 1000 ms delay.
                case MSG_DISPLAY_OVERLAY_TEXTINFO: {
                    final int nTextType = msg.arg1;
                    final String strLastInfotxt = (String) msg.obj;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ((TextView) findViewById(R.id.txt_info)).setText(strLastInfotxt);
                            switch (nTextType) {
                                case 1:
                                    findViewById(R.id.imgBright).setVisibility(View.VISIBLE);
                                    findViewById(R.id.imgVolume).setVisibility(View.GONE);
                                    break;
                                case 2:
                                    findViewById(R.id.imgBright).setVisibility(View.GONE);
                                    findViewById(R.id.imgVolume).setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    findViewById(R.id.imgBright).setVisibility(View.GONE);
                                    findViewById(R.id.imgVolume).setVisibility(View.GONE);
                                    break;
                            }
                            viewInfoview.setVisibility(View.VISIBLE);
                            viewInfoview.setAlpha(1);
                        }
                    });
                } break;
                case MSG_DISPLAY_OVERLAY_TEXTINFOHIDE: {
                    showControl(viewInfoview, false);
                } break;
                case MSG_MAKE_GHOSTPOPUP: {
                    String strBitmapfile = (String) msg.obj;
                    popup_reqMakeGhost(BKVideoBaseActivity.this, strBitmapfile);
                } break;
                // Nothing is pushed when not recording; startRecord and the capture button push
                // the overlay themselves before they start.
                case BKBaseDrawView.UPDATE_ITEM_DRAWING: {
                    // refresh the drawing overlay of a running recording
                    if ((mVSurface != null) && mVSurface.isRecord()) {
                        mVSurface.updateOverlayImage(mDrawLayerView.getBitmap());
                    }
                } break;
                case BKColorView.CHANGE_COLOR: {
                    // Entries 0 to 4 of the color array go to applyColor and entries 0 to 1 of the
                    // filter array to applyFilter; mVSurface must already exist.
                    float[] fColor = mColorView.getColor();
                    float[] fColorFilter = mColorView.getColorFilter();
                    mVSurface.applyColor(fColor[0], fColor[1], fColor[2], fColor[3], fColor[4]);
                    mVSurface.applyFilter(fColorFilter[0], fColorFilter[1]);
                } break;
                case MSG_RESPONSE_MESSAGE: {
                    // arg1 holds reqMakeGhost's result: 0 shows the success notice, any other
                    // value shows the error with the code appended, for example -1 after an
                    // IOException.
                    if (msg.arg1 != 0) {
                        BKTools.AlertErrorPopup(BKVideoBaseActivity.this, getString(R.string.fail_content_upload) + " :" + msg.arg1, null);
                    } else {
                        BKTools.AlertNoticePopup(BKVideoBaseActivity.this, getString(R.string.success_content_upload), null);
                    }
                } break;
                case BKBaseDrawView.CHANGE_MASK_EFFECT:
                case BKBaseDrawView.CHANGE_MASK_MOSAIC:
                case BKBaseDrawView.CHANGE_MASK_BLUR:
                case BKBaseDrawView.CHANGE_MASK_HIGHLIGHT:
                case BKBaseDrawView.CHANGE_MASK_SHARPNESS:
                case BKBaseDrawView.CHANGE_MASK_EDGEDETECT: {
                    // Holds the drawing view's monitor while the mask bitmap is built and handed
                    // to the surface.
                    synchronized (mDrawLayerView) {
                        // Mask type is the offset from CHANGE_MASK_EFFECT. CHANGE_MASK_EFFECT
                        // itself gives 0 and is skipped, so only the later codes reach applyMask;
                        // updateMaskEffect sends CHANGE_MASK_EFFECT + 1, which gives type 1.
                        int nMaskType = msg.what - BKBaseDrawView.CHANGE_MASK_EFFECT;
                        if (nMaskType > 0) {
                            Bitmap mMaskBmp = mDrawLayerView.saveToBitmap(nMaskType);
                            mVSurface.applyMask(nMaskType, mMaskBmp);
                            Log.d(TAG, String.format("applyMask type:%d", nMaskType));
                        }
                    }
                } break;
            }
        }
    };

    /**
     * Picks the compare activity when a non-empty second file is given and the single-video
     * activity otherwise; initFilename in the new screen reads the file, file2 and usingstream
     * extras. FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing instance of the
     * target on the task.
     */
    public static void StartPlayer(Context ac, String filename, String filename2, boolean bUsingUrl) {
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(filename), ac,
                ((filename2 != null) && (filename2.length() >= 1)) ? BKVideoCompareActivity.class : BKVideoActivity.class);
        it.putExtra("file", filename);
        it.putExtra("usingstream", bUsingUrl);
        if (filename != null) {
            it.putExtra("file2", filename2);
        }
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ac.startActivity(it);
    }

    public BKVideoBaseActivity() {
    }

    public int getPlayMode() {
        return (nPlayMode);
    }

    /**
     * Shows the thumbnail strip only once its adaptor has loaded, and the second ghost panel with
     * its collapse button only while surface configure slot 1 is 0 or above; it runs after mode
     * changes and after rotation.
     */
    public void updateGhostThums() {
        RecyclerView mlistThums = (RecyclerView) findViewById(R.id.listGhostThums);
        BKThumsAdaptor mAdaptor = (BKThumsAdaptor) mlistThums.getAdapter();
        mAdaptor.setSelColor(1, R.color.colorBigThumbSel);
        if (mAdaptor.isLoaded()) {
            mlistThums.setVisibility(View.VISIBLE);
        } else {
            mlistThums.setVisibility(View.GONE);
        }
        if (mVSurface.getConfigure(1) >= 0) {
            findViewById(R.id.layGhostSub2).setVisibility(View.VISIBLE);
            findViewById(R.id.btnGhostCollapse).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layGhostSub2).setVisibility(View.GONE);
            findViewById(R.id.btnGhostCollapse).setVisibility(View.GONE);
        }
    }

    /**
     * Stores the mode, then works out which tool buttons show. Each mode case sets all six flags;
     * the compare activity then turns off section repeat, swing trace and ghost, and stream
     * playback turns off swing trace. The jog wheel and the speed panel swap, so only
     * SECTION_PLAYING shows the speed panel.
     */
    public void setPlayMode(int newPlayMode) {
        boolean bUsesDraw = true;
        boolean bUsesFlipY = true;
        boolean bUsesSwingTrace = true;
        boolean bShowSectionMode = false;
        boolean bUsesSectionRepeat = true;
        boolean bUsesGhost = true;
        Log.d(TAG, "setPlayMode :" + newPlayMode);
        nPlayMode = newPlayMode;

        // Stop any blink left from an earlier section-playing mode; the SECTION_PLAYING case
        // starts it again.
        findViewById(R.id.btnModeSectionRepeat).clearAnimation();
        switch (nPlayMode) {
            case VIDEO_MODE_SECTION_PLAYING:
                bUsesSectionRepeat = true;
                bShowSectionMode = true;
                bUsesDraw = true;
                bUsesFlipY = true;
                bUsesSwingTrace = false;
                bUsesGhost = false;

                BKTools.showAnimTwingle(findViewById(R.id.btnModeSectionRepeat));
                break;
            case VIDEO_MODE_SECTION_SETTINGS:
                bUsesSectionRepeat = true;
                bShowSectionMode = false;
                bUsesDraw = false;
                bUsesFlipY = false;
                bUsesSwingTrace = false;
                bUsesGhost = false;
                break;
            case VIDEO_MODE_SWINGTRACE_SETTINGS:
                bUsesSectionRepeat = false;
                bShowSectionMode = false;
                bUsesDraw = false;
                bUsesFlipY = false;
                bUsesSwingTrace = true;
                bUsesGhost = false;
                break;
            case VIDEO_MODE_GHOST:
                bUsesSectionRepeat = false;
                bShowSectionMode = false;
                bUsesDraw = true;
                bUsesFlipY = true;
                bUsesSwingTrace = false;
                bUsesGhost = true;
                break;
            case VIDEO_MODE_NORMAL:
            default:
                bUsesSectionRepeat = true;
                bShowSectionMode = false;
                bUsesDraw = true;
                bUsesFlipY = true;
                bUsesSwingTrace = true;
                bUsesGhost = true;
                break;
        }
        // In the compare activity the orientation follows the sensor while a ghost image is
        // visible (alpha above 0) and is held landscape otherwise.
        if (this instanceof BKVideoCompareActivity) {
            findViewById(R.id.layToolMenu).setVisibility(View.VISIBLE);
            findViewById(R.id.btnModeOpenfolder).setVisibility(View.GONE);
            findViewById(R.id.layFABToolMenu).setVisibility(View.GONE);
            if (mVSurface.getGhostAlpha() > 0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            bUsesSectionRepeat = false;
            bShowSectionMode = false;
            bUsesSwingTrace = false;
            bUsesGhost = false;
        } else {
            findViewById(R.id.layToolMenu).setVisibility(View.VISIBLE);
            findViewById(R.id.layFABToolMenu).setVisibility(View.GONE);
        }
        // Stream playback hides the swing trace button whatever the mode.
        if (bUsingStreamURL) {
            bUsesSwingTrace = false;
        }
        findViewById(R.id.btnModeDraw).setVisibility(bUsesDraw ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnModeSectionRepeat).setVisibility(bUsesSectionRepeat ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnModeSectionRepeatMode).setVisibility(bShowSectionMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnModeFlipY).setVisibility(bUsesFlipY ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnModeSwingTracer).setVisibility(bUsesSwingTrace ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnModeGhost).setVisibility(bUsesGhost ? View.VISIBLE : View.GONE);
        findViewById(R.id.imgJogCtrl).setVisibility((getPlayMode() != VIDEO_MODE_SECTION_PLAYING) ? View.VISIBLE : View.GONE);
        findViewById(R.id.layPlaySpeed).setVisibility((getPlayMode() == VIDEO_MODE_SECTION_PLAYING) ? View.VISIBLE : View.GONE);
        findViewById(R.id.viewmode_ghost).setVisibility((getPlayMode() == VIDEO_MODE_GHOST) ? View.VISIBLE : View.GONE);
        updateGhostThums();
        Log.d(TAG, "setPlayMode :" + nPlayMode + ", bShowSectionMode:" + bShowSectionMode + ", bUsesSwingTrace:" + bUsesSwingTrace);
    }

    /**
     * Posts to mHandlerTextInfo, so it may be called from any thread; textType 1 or 2 chooses the
     * brightness or the volume icon.
     */
    public void updateInfo(String infoText, int textType) {
        Message msg = new Message();
        msg.what = MSG_UPDATE_TEXTINFO;
        msg.obj = infoText;
        msg.arg1 = textType;
        mHandlerTextInfo.sendMessage(msg);
    }

    /**
     * Fades a view in or out over 250 ms. It returns early when the view is already in the
     * requested state, so repeated calls do not restart the fade. For a fade-in, alpha is set to 0
     * before the view becomes visible so it does not flash at full opacity; a fade-out keeps the
     * view visible until the end listener sets it GONE.
     */
    public void showControl(final View writeView, final boolean bVisible) {
        if (bVisible && (writeView.getVisibility() == View.VISIBLE)) {
            return;
        } else if (!bVisible && (writeView.getVisibility() != View.VISIBLE)) {
            return;
        }
        // If the view is not visible we need to set the opacity to 0 before making it visible
        if (bVisible) {
            writeView.setAlpha(0f);
            writeView.setVisibility(View.VISIBLE);
        }
        writeView.setVisibility(View.VISIBLE);
        // Start the animation
        writeView.animate()
                .setDuration(250)
                .alpha(bVisible ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // If the view is not visible we finally set the visiblity to GONE after the animation is finished
                        writeView.setVisibility(bVisible ? View.VISIBLE : View.GONE);
                        writeView.setAlpha(bVisible ? 1f : 0f);
                    }
                });
    }

    /**
     * Display density, read on the first dpToPx call; 0 means not read yet.
     */
    private float density = 0;

    /**
     * Rounds dp times density: at density 2.75, dpToPx(3) is round(8.25) = 8 px, which is the
     * step-move threshold.
     */
    public int dpToPx(int dp) {
        if (density == 0) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            density = metrics.density;
        }
        int px = Math.round(dp * density);
        return px;
    }

    /**
     * Pixel size of the default display in the current orientation; runPlayer passes it to
     * setConfigure.
     */
    public Point getScreenSize() {
        Display d = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);
        return (size);
    }

    /**
     * Re-fits the side panels after rotation, since resizePropLayer sizes them from the current
     * rotation and screen height.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawLayerView != null) {
            resizePropLayer(mDrawLayerView);
        }
        if (mColorView != null) {
            resizePropLayer(mColorView);
        }
        updateGhostThums();
    }

    /**
     * Creates each native object only if it is missing, so this can run again after closePlayer.
     * The main core's event handler is static in BKCore, so speed events go to the screen that
     * made the latest main core. The GL surface is added to rootview before initVideoView adds the
     * overlays, which keeps it beneath them.
     */
    public void initRenderer() {
        if (mBKCore == null) {
            mBKCore = new BKCore();
            BKCore.mHandler = mHandlerEvent;
        }
        if (mBKCoreCompare == null) {
            mBKCoreCompare = new BKCore();
        }
        if (mARenderer == null) {
            mARenderer = new BKARenderAL();
        }
        if (mVSurface == null) {
            mVSurface = new BKVRenderGL(getApplicationContext());
            ((ViewGroup) findViewById(R.id.rootview)).addView(mVSurface);
        }
    }

    /**
     * Stops and releases the main core, the compare core, the audio renderer and then the surface,
     * nulling each one so a second call does nothing. A finished recording is sent to the media
     * scanner before the surface is released, since the surface holds that file name. After this,
     * runPlayer returns -1 until initRenderer runs again.
     */
    public void closePlayer() {
        if (mBKCore != null) {
            Log.d(TAG, "closePlayer... mBKCore");
            mBKCore.stopFile();
            mBKCore.native_release();
            mBKCore = null;
            Log.d(TAG, "closePlayer... mBKCore complete");
        }
        if (mBKCoreCompare != null) {
            Log.d(TAG, "closePlayer... mBKCoreCompare");
            mBKCoreCompare.stopFile();
            mBKCoreCompare.native_release();
            mBKCoreCompare = null;
            Log.d(TAG, "closePlayer... mBKCoreCompare complete");
        }
        if (mARenderer != null) {
            Log.d(TAG, "closePlayer... mARenderer ");
            mARenderer.native_release();
            mARenderer = null;
            Log.d(TAG, "closePlayer... mARenderer complete");
        }
        if (mVSurface != null) {
            Log.d(TAG, "closePlayer... mVSurface ");
            if (mVSurface.getLastEncodeFilename() != null) {
                BKTools.sendMediaScan(getApplicationContext(), mVSurface.getLastEncodeFilename());
            }
            mVSurface.native_release();
            mVSurface = null;
            Log.d(TAG, "closePlayer... mVSurface complete");
        }
        Log.d(TAG, "closePlayer... ALL complete");
        System.gc();
    }

    /**
     * Receives core events through BKCore's static handler; only play speed changes are handled.
     */
    public Handler mHandlerEvent = new Handler() {
        public void handleMessage(Message msg) {
            // play state changed: refresh the speed buttons
            if ((msg.what == BKCore.E_EVENT_PLAYSPEED_CHAGNES) && (mBKCore != null)) {
                // Round to one decimal before formatting: 1.25 gives Math.round(12.5) = 13, so the
                // button reads 1.3x. Both speed buttons get the same text, and either may be
                // missing from the layout.
                String strSpeed = String.format("%.1fx", Math.round(mBKCore.getPlaySpeed() * 10d) / 10d);
                Button mBtnSpeed = (Button) findViewById(R.id.btnSpeed);
                if (mBtnSpeed != null) {
                    mBtnSpeed.setText(strSpeed);
                }
                mBtnSpeed = (Button) findViewById(R.id.btnSpeed2);
                if (mBtnSpeed != null) {
                    mBtnSpeed.setText(strSpeed);
                }
            }
        }
    };

    /**
     * The surface renders from Choreographer frame callbacks; removing it here stops frames while
     * paused, and onResume posts it again.
     */
    protected void onPause() {
        super.onPause();
        Choreographer choreographer = Choreographer.getInstance();
        if (mVSurface != null) {
            if ((mVSurface.mRenderThread != null) && (choreographer != null)) {
                choreographer.removeFrameCallback(mVSurface);
            }
        }
    }

    protected void onStart() {
        super.onStart();
        if (mVSurface != null) {
            mVSurface.setVisibility(View.VISIBLE);
            mVSurface.setKeepScreenOn(true);
        }
    }

    protected void onResume() {
        super.onResume();
        // Marks this screen as MainActivity's foreground activity.
        MainActivity.mForgroundActivity = this;
        Choreographer choreographer = Choreographer.getInstance();
        if (mVSurface != null) {
            if ((mVSurface.mRenderThread != null) && (choreographer != null)) {
                choreographer.postFrameCallback(mVSurface);
            }
        }
        // Re-push the drawing overlay in case a recording is still running.
        mHandler.sendEmptyMessage(BKBaseDrawView.UPDATE_ITEM_DRAWING);
    }

    /**
     * True only when a ghost image is loaded (configure slot 1 is 0 or above) and a thumbnail is
     * selected; touch routing and drag mode both depend on it.
     */
    public boolean isVideoGhostActivated() {
        boolean bSel = false;
        RecyclerView mlistThums = (RecyclerView) findViewById(R.id.listGhostThums);
        BKThumsAdaptor mAdaptor = (BKThumsAdaptor) mlistThums.getAdapter();
        if ((mVSurface.getConfigure(1) >= 0) && (mAdaptor.getSelected() >= 0)) {
            bSel = true;
        }
        return (bSel);
    }

    /**
     * Chooses which layer a gesture acts on: 1 (the ghost) when the ghost is active, 0 when a
     * ghost is loaded but not selected, otherwise whatever video the surface finds under the touch
     * point.
     */
    public int getVideoIndexForTouchAction(MotionEvent e1) {
        int nPlaymodeIndex = 0;
        if (isVideoGhostActivated()) {
            nPlaymodeIndex = 1;
        } else if (mVSurface.getConfigure(1) >= 0) {
            nPlaymodeIndex = 0;
        } else {
            nPlaymodeIndex = mVSurface.getVideoIndexForTouchAction(e1);
        }
        return (nPlaymodeIndex);
    }

    /**
     * -1 and 0 return the main core, 1 the compare core, and any other index null; callers check
     * for null.
     */
    public BKCore getBKCore(int index) {
        switch (index) {
            case -1:
            case 0: {
                return (mBKCore);
            }
            case 1: {
                return (mBKCoreCompare);
            }
        }
        return (null);
    }

    /**
     * A panel counts as open only if both the panel and its viewmode_root child are visible.
     */
    boolean isVisibleLayer(View mCtrlView) {
        if ((mCtrlView != null) &&
                (mCtrlView.getVisibility() == View.VISIBLE)) {
            View mModeLayer = mCtrlView.findViewById(R.id.viewmode_root);
            if ((mModeLayer != null) &&
                    (mModeLayer.getVisibility() == View.VISIBLE)) {
                return (true);
            }
        }
        return (false);
    }

    /**
     * Empty hook for subclasses.
     */
    void onGestureTapup(MotionEvent e1, boolean bMultiTouch) {
    }

    /**
     * A one-finger double tap passes the touched layer's scale through normalizeScale with its
     * last argument true, unlike the pinch path, which passes false. It is ignored during
     * multitouch and while the swing trace panel is open.
     */
    void onGestureDoubleTapup(MotionEvent e1, boolean bMultiTouch) {
        if (bMultiTouch) {
            return;
        }

        View mViewSwingTrace = findViewById(R.id.viewmode_swingtracer);
        if (mViewSwingTrace.getVisibility() == View.VISIBLE) {
            return;
        }
        int nPlaymodeIndex = getVideoIndexForTouchAction(e1);

        float fCurScale = mVSurface.getDrawScale(nPlaymodeIndex);
        fCurScale = mVSurface.normalizeScale(nPlaymodeIndex, fCurScale, true);
        mVSurface.setDrawScale(nPlaymodeIndex, fCurScale, true);
    }

    /**
     * Acts only in NORMAL mode; other modes take the swipe and do nothing. Swipes under 3 dp are
     * ignored. Otherwise one frame step forward for positive distanceY and back for negative, then
     * speed 0 so playback stays on that frame.
     */
    boolean onGestureStepmove(float fBrightdist, final float distanceY, MotionEvent e1, MotionEvent e2) {
        if (getPlayMode() != VIDEO_MODE_NORMAL) {
            return (true);
        }
        if (Math.abs(distanceY) < dpToPx(3)) {
            return (false);
        }
        int nPlaymodeIndex = getVideoIndexForTouchAction(e1);
        BKCore mBKCore = getBKCore(nPlaymodeIndex);
        if (mBKCore != null) {
            if (distanceY > 0) {
                mBKCore.moveStep(1);
            } else {
                mBKCore.moveStep(-1);
            }
            changePlaySpeed(0);
        }
        return (true);
    }

    /**
     * Ignored while the draw, color or bookmark panel is open, so swipes there reach the panel.
     */
    boolean onGestureBrightness(float fBrightdist, final float distanceY, MotionEvent e1, MotionEvent e2) {
        if (isVisibleLayer(mDrawLayerView) || isVisibleLayer(mColorView) || isVisibleLayer(mBookmarkView)) {
            return (false);
        }
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // -(distanceY)/(height*2)*2 equals -distanceY/height: on a 1080 px tall screen, distanceY
        // -108 gives +0.1, one tenth of the full range.
        float fVelocity = -(distanceY) / (height * 2) * 2;
        if (fVelocity == 0) {
            return (false);
        }
        float fValueCur = BKSystemControl.getBrightness(getWindow());
        float fValuePre = BKSystemControl.getBrightness(getWindow());

        Log.d(TAG, "BrightCtrl cur:" + fValuePre + ",  tar:" + fVelocity
                + ",  vel:" + distanceY + ",  fValuePre:" + fValueCur + ",  size.y:" + size.y);
        // Clamp to 0..1 and store under brightness in this activity's preferences.
        fValuePre = Math.max(0, Math.min(1, fValueCur + fVelocity));
        BKSystemControl.setBrightness(getWindow(), fValuePre);

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat("brightness", fValuePre);
        editor.apply();
        // Shown as a whole percent: 0.437 gives 43%.
        updateInfo(String.format("%d%%", (int) (100 * fValuePre)), 1);
        return (true);
    }

    /**
     * Ignored while paused (speed 0). Uses the same -distanceY/height step as brightness, clamped
     * to 0..1, but does not store the value.
     */
    boolean onGestureVolume(float fBrightdist, final float distanceY, MotionEvent e1, MotionEvent e2) {
        BKCore mBKCore = getBKCore(0);
        if (mBKCore.getPlaySpeed() == 0) {
            return (false);
        }
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        float fVelocity = -(distanceY) / (height * 2) * 2;
        if (fVelocity == 0) {
            return (false);
        }
        float fValuePre = BKSystemControl.getVolumn(getApplicationContext());
        fValuePre = Math.max(0, Math.min(1, fValuePre + fVelocity));
        BKSystemControl.setVolumn(getApplicationContext(), fValuePre);
        updateInfo(String.format("%d%%", (int) (100 * fValuePre)), 2);
        return (true);
    }

    boolean onGestureDrag(float distanceX, final float distanceY, float vdistanceX, float vdistanceY, MotionEvent e1, MotionEvent e2) {
        int nPlaymodeIndex = getVideoIndexForTouchAction(e1);

        float[] fNewCenter = new float[2];
        mVSurface.getDrawOffset(nPlaymodeIndex, fNewCenter);
        float fCurScale = mVSurface.getDrawScale(nPlaymodeIndex);

        // The pan offset is in surface-width units divided by zoom: with a 1080 px wide surface at
        // scale 2, vdistanceX 108 moves the center by 0.05. The vertical part is also divided by
        // the width.
        fNewCenter[0] += vdistanceX / mVSurface.getWidth() / fCurScale;
        fNewCenter[1] += vdistanceY / mVSurface.getWidth() / fCurScale;

        mVSurface.setDrawOffset(nPlaymodeIndex, fNewCenter[0], fNewCenter[1]);

        // Re-apply mask type 1 after each pan; onGestureScale does the same after each zoom.
        updateMaskEffect();
        return (true);
    }

    /**
     * x is used as the relative scale change: x = 0.1 at scale 2 gives 2.2 before normalizeScale
     * adjusts it. A zero x or y is taken as no change and consumed.
     */
    boolean onGestureScale(float scalex, final float scaley, float x, float y, MotionEvent e1, MotionEvent e2) {
        if (x == 0 || y == 0) {
            return (true);
        }

        View mViewSwingTrace = findViewById(R.id.viewmode_swingtracer);
        if (mViewSwingTrace.getVisibility() == View.VISIBLE) {
            return (true);
        }
        int nPlaymodeIndex = getVideoIndexForTouchAction(e1);
        float fCurScale = mVSurface.getDrawScale(nPlaymodeIndex);
        fCurScale *= (x + 1);
        fCurScale = mVSurface.normalizeScale(nPlaymodeIndex, fCurScale, false);
        mVSurface.setDrawScale(nPlaymodeIndex, fCurScale, false);

        updateMaskEffect();
        return (true);
    }

    /**
     * Asks the content resolver for the MediaStore DATA column. It returns an empty string when
     * there is no cursor, no row, or the query throws, and initFilename then falls back to the URI
     * string.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String url = "";
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    if (cursor.getCount() > 0) {
                        url = cursor.getString(0);
                    }
                }
            } catch (Throwable t) {
            } finally {
                cursor.close();
            }
        }
        return (url);
    }

    /**
     * Fills strFileURLMain, strFileURLSub and the two stream flags from the launching intent;
     * nothing is set when the intent or its action is null.
     */
    private void initFilename() {
        Intent intent = getIntent();
        if ((intent != null) && (intent.getAction() != null)) {
            final String action = intent.getAction();
            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) {
                // EXTRA_STREAM, as sent by a share, wins over the intent's data URI.
                final Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                Uri dataUri = (u != null) ? u : intent.getData();
                if (dataUri != null) {
                    final String strUriPath = dataUri.toString();
                    final String strFile = getRealPathFromURI(dataUri);
                    // A MediaStore path is used only when it is longer than one character;
                    // otherwise the raw URI string is kept.
                    if ((strFile != null) && (strFile.length() > 1)) {
                        strFileURLMain = strFile;
                    } else {
                        strFileURLMain = strUriPath;
                    }
                } else {
                    final Bundle mBundle = intent.getExtras();
                    // With no URI, the main file comes from EXTRA_TEXT, or an empty string when
                    // there are no extras.
                    strFileURLMain = ((mBundle != null) ? mBundle.getString(Intent.EXTRA_TEXT) : "");
                }
                Log.d(TAG, "initVideoView  (send/view) :" + strFileURLMain);
            }
            if (strFileURLMain != null) {
                // An empty result falls back to the file extra that StartPlayer sets; file2 is
                // always read from its extra.
                if (strFileURLMain.length() < 1) {
                    strFileURLMain = intent.getStringExtra("file");
                }
                strFileURLSub = intent.getStringExtra("file2");
            }

            bUsingStreamURL = intent.getBooleanExtra("usingstream", false);
            bProcessedURLParse = intent.getBooleanExtra("doneurlparse", false);

            // Content and file URIs are copied into a cache file so the core gets a plain path;
            // the fixed name means each open overwrites the previous copy.
            if (strFileURLMain.contains("content://") || strFileURLMain.contains("file://")) {
                Uri uri = Uri.parse(strFileURLMain);
                Cursor c = getContentResolver().query(uri, null, null, null, null);

                if ((c != null) && (c.moveToFirst())) {
                    try {
                        File newfile = new File(getCacheDir(), "icloo_temp");
                        final InputStream is = getContentResolver().openInputStream(uri);
                        final FileOutputStream fos = new FileOutputStream(newfile);
                        try {
                            // Buffer size is available() capped at 1 MiB (1048576 bytes), or 1 MiB
                            // when available() reports less than 1.
                            int nBufSize = Math.min(is.available(), 1048576);
                            if (nBufSize < 1) {
                                nBufSize = 1048576;
                            }
                            byte[] mData = new byte[nBufSize];
                            while (true) {
                                final int read = is.read(mData);
                                if (read == -1) {
                                    break;
                                }
                                fos.write(mData, 0, read);
                            }
                            Log.e(TAG, "BKCore  new file name : " + newfile.getAbsolutePath());
                            is.close();
                            fos.close();
                            // The copy's path replaces the URI only after the whole stream has
                            // been written.
                            strFileURLMain = newfile.getAbsolutePath();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Builds the whole player screen in order: the renderers first, since later steps use
     * mVSurface, then the jog control, ghost strip, color and draw layers, bookmarks, info and
     * record boxes, mode overlays, crop and guide pages and the touch listener, then the
     * background media start, click listeners and per-setting button hiding, and last NORMAL mode.
     */
    private void initVideoView() {
        ViewGroup rootLayout = (ViewGroup) findViewById(R.id.rootview);

        // Re-apply the current window brightness.
        float fValue = BKSystemControl.getBrightness(getWindow());
        BKSystemControl.setBrightness(getWindow(), fValue);
        initRenderer();

        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View JogshutleLayout = vi.inflate(R.layout.viewmode_jogshutle, null);
        JogshutleLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rootLayout.addView(JogshutleLayout);
        rootLayout.findViewById(R.id.viewmode_jogshutle).setVisibility(View.GONE);
        AdView mAdView = (AdView) rootLayout.findViewById(R.id.adView_jog);
        // The jog banner is loaded only when MainActivity allows player banners.
        if (MainActivity.bShowPlayerBanner) {
            MainActivity.bannerAd(mAdView);
        }

        BKJogCtrlView mJogCtrl = (BKJogCtrlView) rootLayout.findViewById(R.id.imgJogCtrl);
        mJogCtrl.setOnTouchListener(new BKJogCtrlView.OnBKJogCtrlTouchListener(mJogCtrl) {
            // A tap toggles direction: forward play becomes reverse at the default speed, and
            // anything else (paused or reverse) becomes forward at the default speed.
            public boolean onClickJogCtrl() {
                BKCore mBKCore = getBKCore(0);
                if ((mBKCore != null) && (mBKCore.getPlaySpeed() > 0)) {
                    mBKCore.setPlaySpeed(mBKCore.getDefaultSpeed() * -1);
                } else {
                    mBKCore.setPlaySpeed(mBKCore.getDefaultSpeed());
                }
                return (true);
            }

            public boolean onChangePosition(float relativeLerpPos, float relativePos, float absolutePos) {
                // Steps one frame once the wheel has moved more than 3 units; smaller moves are
                // ignored and return false. With both checkboxes present, each checked video
                // steps, so compare mode can move one video alone; without them only the main core
                // steps.
                if (Math.abs(relativeLerpPos) > 3.0) {
                    CheckBox mChkBoxV[] = new CheckBox[2];
                    mChkBoxV[0] = (CheckBox) rootLayout.findViewById(R.id.chkJogMain);
                    mChkBoxV[1] = (CheckBox) rootLayout.findViewById(R.id.chkJogSub);
                    if ((mChkBoxV[0] == null) || (mChkBoxV[1] == null)) {
                        BKCore mCurCore = getBKCore(0);
                        if (mCurCore != null) {
                            if (relativeLerpPos > 0) {
                                mCurCore.moveStep(1);
                            } else {
                                mCurCore.moveStep(-1);
                            }
                        }
                    } else {
                        BKCore mCurCore = getBKCore(0);
                        if (mChkBoxV[0].isChecked() && (mCurCore != null)) {
                            if (relativeLerpPos > 0) {
                                mCurCore.moveStep(1);
                            } else {
                                mCurCore.moveStep(-1);
                            }
                        }
                        mCurCore = getBKCore(1);
                        if (mChkBoxV[1].isChecked() && (mCurCore != null)) {
                            if (relativeLerpPos > 0) {
                                mCurCore.moveStep(1);
                            } else {
                                mCurCore.moveStep(-1);
                            }
                        }
                    }
                    return (true);
                }
                return (false);
            }
        });
        Log.d(TAG, " setConf type:" + mVSurface.getConfigure(1));
        // Subclass layout hook; it runs after the jog view exists and before the ghost and overlay
        // views are added.
        initLayout();
        findViewById(R.id.btnModeSwingTracer).setVisibility(View.GONE);
        findViewById(R.id.btnModeFlipY).setVisibility(View.VISIBLE);

        View ghostLayout = vi.inflate(R.layout.viewmode_ghost, null);
        rootLayout.addView(ghostLayout);
        rootLayout.findViewById(R.id.viewmode_ghost).setVisibility(View.GONE);

        RecyclerView mlistThums = (RecyclerView) findViewById(R.id.listGhostThums);
        mlistThums.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Picking a thumbnail loads that position's image through updateBKImage with last argument
        // 1 and enters ghost mode; negative positions only log.
        BKThumsAdaptor mAdaptor = new BKThumsAdaptor(this, mlistThums, new BKThumsAdaptor.OnItemClickListener() {
            public boolean onItemClick(BKThumsAdaptor mAdapter, int pos, BKTools.BKMetaData infoItem) {
                Log.d(TAG, "BKThumb.onItemClick  pos:" + pos);
                if (pos >= 0) {
                    mVSurface.updateBKImage(infoItem.strFilename, "", pos, 1);
                    setPlayMode(VIDEO_MODE_GHOST);
                }
                Log.d(TAG, " setConf type:" + mVSurface.getConfigure(1));
                return (false);
            }
        });
        mlistThums.setAdapter(mAdaptor);

        mColorView = new BKColorView(this, mHandler);
        mColorView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        rootLayout.addView(mColorView);
        // The color panel starts from the surface's current color values.
        if (mVSurface != null) {
            mVSurface.getColor(mColorView.getColor());
        }
        mDrawLayerView = new BKDrawView(this, mHandler);
        mDrawLayerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mDrawLayerView.setVisibility(View.GONE);
        rootLayout.addView(mDrawLayerView);

        // Opened from another app, no list has opened the DB; it is opened as the list's adaptor does.
        if (BKFileFinderAdaptor.getDB() == null) {
            BKFileFinderAdaptor.mDB = new BKDB(getApplicationContext());
        }
        // Uses pMain, set in onCreate, and the core from initRenderer; the bookmark list belongs
        // to the main file path.
        mBookmarkView = new BKBookmarkView(pMain, mHandler, BKFileFinderAdaptor.getDB(), getBKCore(0), pMain.strFileURLMain);
        mBookmarkView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mBookmarkView.setVisibility(View.GONE);
        rootLayout.addView(mBookmarkView);

        // 정보창 보여주는 부분
        viewInfoview = vi.inflate(R.layout.viewmode_overinfo, null);
        if (viewInfoview != null) {
            viewInfoview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            viewInfoview.setVisibility(View.GONE);
            rootLayout.addView(viewInfoview);
        }

        // 녹화정보창 보여주는 부분
        viewRecinfoview = vi.inflate(R.layout.viewmode_recinfo, null);
        if (viewRecinfoview != null) {
            viewRecinfoview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            viewRecinfoview.setVisibility(View.GONE);
            // After 1000 ms, if the banner is showing, the record button row, tool menu and draw
            // menu are moved 140 px down to clear it and the ghost ad area appears; otherwise both
            // ad views are hidden.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (MainActivity.isBannerShow() && MainActivity.bShowPlayerBanner) {
                        LinearLayout toLinLay = (LinearLayout) viewRecinfoview.findViewById(R.id.osdRecordButton);
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) toLinLay.getLayoutParams();
                        lp.setMargins(0, 140, 0, 0);
                        toLinLay.setLayoutParams(lp);
                        toLinLay = (LinearLayout) findViewById(R.id.layToolMenu);
                        lp = (FrameLayout.LayoutParams) toLinLay.getLayoutParams();
                        lp.setMargins(0, 140, 0, 0);
                        toLinLay.setLayoutParams(lp);
                        toLinLay = (LinearLayout) findViewById(R.id.viewmode_draw);
                        lp = (FrameLayout.LayoutParams) toLinLay.getLayoutParams();
                        lp.setMargins(0, 140, 0, 0);
                        toLinLay.setLayoutParams(lp);
                        MainActivity.bannerAd(mAdView);
                        rootLayout.findViewById(R.id.layGhostAdsArea).setVisibility(View.VISIBLE);
                        Log.d(TAG, "isBAnnerShow2 : VISIBLE");
                    } else {
                        mAdView.setVisibility(View.GONE);
                        rootLayout.findViewById(R.id.layGhostAdsArea).setVisibility(View.GONE);
                        Log.d(TAG, "isBAnnerShow2 : GONE");
                    }
                }
            }, 1000);
            rootLayout.addView(viewRecinfoview);
        }

        // Swing tracer and section repeat overlays are added hidden; updatePoseState and
        // updateSectionState show them.
        rootLayout.addView(vi.inflate(R.layout.viewmode_swingtracer, null));
        rootLayout.findViewById(R.id.viewmode_swingtracer).setVisibility(View.GONE);
        rootLayout.addView(vi.inflate(R.layout.viewmode_sectionrepeat, null));
        rootLayout.findViewById(R.id.viewmode_sectionrepeat).setVisibility(View.GONE);
        mSwingDrawLayerView = new BKBaseDrawView(this, mHandler);
        mSwingDrawLayerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        rootLayout.addView(mSwingDrawLayerView);

        mPageCrop = (FrameLayout) vi.inflate(R.layout.viewmode_cropimage, null);
        mPageCrop.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mPageCrop.setVisibility(View.GONE);
        rootLayout.addView(mPageCrop);

        mPageGuide = (FrameLayout) vi.inflate(R.layout.viewmode_guide, null);
        mPageGuide.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mPageGuide.setVisibility(View.GONE);
        rootLayout.addView(mPageGuide);

        mPageGuide02 = (FrameLayout) vi.inflate(R.layout.viewmode_guide02, null);
        mPageGuide02.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mPageGuide02.setVisibility(View.GONE);
        rootLayout.addView(mPageGuide02);

        mPageGuide04 = (FrameLayout) vi.inflate(R.layout.viewmode_guide04, null);
        mPageGuide04.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mPageGuide04.setVisibility(View.GONE);
        rootLayout.addView(mPageGuide04);

        mPageGuide05 = (FrameLayout) vi.inflate(R.layout.viewmode_guide05, null);
        mPageGuide05.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mPageGuide05.setVisibility(View.GONE);
        rootLayout.addView(mPageGuide05);

        View ResizeLayout = vi.inflate(R.layout.viewmode_fileproperty, null);
        if (ResizeLayout != null) {
            ResizeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            rootLayout.addView(ResizeLayout);
        }

        // isDragMode reports true while the touched layer is zoomed (scale not 1) or the ghost is
        // active.
        rootLayout.setOnTouchListener(new OnBKTouchListener2(new OnBKTouchListener2.OnCheckDragMode() {
            public boolean isDragMode(MotionEvent ev) {
                int nPlaymodeIndex = getVideoIndexForTouchAction(ev);
                float fCurScale = mVSurface.getDrawScale(nPlaymodeIndex);
                if ((fCurScale != 1) || isVideoGhostActivated()) {
                    return (true);
                }
                return (false);
            }
        }) {
            public void onTapUp(MotionEvent e, boolean bConsumed) {
                onGestureTapup(e, bConsumed);
            }

            public void onDoubleTapUp(MotionEvent e, boolean bConsumed) {
                onGestureDoubleTapup(e, bConsumed);
            }

            public boolean onBrightness(float distanceX, float distanceY, MotionEvent e1, MotionEvent e2) {
                for (int i = 0; i < 5; i++) {
                    Log.d(TAG, "check getSettingInfo : " + i + ", " + MainActivity.getSettingInfo(i));
                }
                // Each of these gestures runs only when its setting slot equals 1: slot 1
                // brightness, 2 volume, 3 step move. All three callbacks return true either way,
                // so the touch is taken even when the gesture is off.
                if (MainActivity.getSettingInfo(1) == 1) {
                    onGestureBrightness(distanceX, distanceY, e1, e2);
                }
                return (true);
            }

            public boolean onVolume(float distanceX, float distanceY, MotionEvent e1, MotionEvent e2) {
                if (MainActivity.getSettingInfo(2) == 1) {
                    onGestureVolume(distanceX, distanceY, e1, e2);
                }
                return (true);
            }

            public boolean onStepMove(float distanceX, float distanceY, MotionEvent e1, MotionEvent e2) {
                if (MainActivity.getSettingInfo(3) == 1) {
                    onGestureStepmove(distanceX, distanceY, e1, e2);
                }
                return (true);
            }

            public boolean onDrag(float distanceX, final float distanceY, float vdistanceX, float vdistanceY, MotionEvent e1, MotionEvent e2) {
                onGestureDrag(distanceX, distanceY, vdistanceX, vdistanceY, e1, e2);
                return (true);
            }

            public boolean onScale(float scalex, final float scaley, float x, float y, MotionEvent e1, MotionEvent e2) {
                onGestureScale(scalex, scaley, x, y, e1, e2);
                return (true);
            }
        });

        // Row 0 controls ghost alpha and row 1 ghost color; neither gets a mirror seekbar.
        setGhostProgSetting(rootLayout.findViewById(R.id.layGhostAlpha), null, 0);
        setGhostProgSetting(rootLayout.findViewById(R.id.layGhostColor), null, 1);
        // The collapse button swaps the sub-panel's visibility and the arrow image.
        rootLayout.findViewById(R.id.btnGhostCollapseImg).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                View subLayout = rootLayout.findViewById(R.id.layGhostSub);
                if (subLayout.getVisibility() == View.VISIBLE) {
                    subLayout.setVisibility(View.GONE);
                    rootLayout.findViewById(R.id.btnGhostCollapseImg).setBackgroundResource(R.drawable.btn_collapse_down);
                } else {
                    subLayout.setVisibility(View.VISIBLE);
                    rootLayout.findViewById(R.id.btnGhostCollapseImg).setBackgroundResource(R.drawable.btn_collapse_up);
                }

            }
        });

        // Starts the media on a background task; runPlayer needs the cores made by initRenderer
        // above, and the result comes back to mHandler.
        class SimpleTask extends AsyncTask<String, String, Void> {
            @Override
            protected Void doInBackground(String... params) {
                if (runPlayer(strFileURLMain, strFileURLSub) != 0) {
                    mHandler.sendEmptyMessageDelayed(MSG_START_MEDIA_FAIL, 2);
                } else {
                    mHandler.sendEmptyMessageDelayed(MSG_START_MEDIA_OK, 2);
                }
                return null;
            }
        }
        new SimpleTask().execute("", "");

        // 툴바 클릭 리스너
        updateClickListen(rootLayout.findViewById(R.id.btnModeDraw), mBKClickListen);
        updateClickListen(rootLayout.findViewById(R.id.btnModeOpenfolder), mBKClickListen);
        updateClickListen(rootLayout.findViewById(R.id.btnModeFlipY), mBKClickListen);
        updateClickListen(rootLayout.findViewById(R.id.btnModeSwingTracer), mBKClickListen);
        updateClickListen(rootLayout.findViewById(R.id.btnModeSectionRepeat), mBKClickListen);
        updateClickListen(rootLayout.findViewById(R.id.btnModeSectionRepeatMode), mBKClickListen);
        updateClickListen(rootLayout.findViewById(R.id.btnSectionrepeatMake), mBKClickListen);
        updateClickListen(rootLayout.findViewById(R.id.btnModeGhost), mBKClickListen);

        updateClickListen(rootLayout.findViewById(R.id.btnFABMenu), mBKClickListen);
        updateClickListen(rootLayout.findViewById(R.id.btnFABMenu1), mBKClickListen);
        updateClickListen(rootLayout.findViewById(R.id.btnFABMenu2), mBKClickListen);
        updateClickListen(rootLayout.findViewById(R.id.btnFABMenu3), mBKClickListen);
        updateClickListen(rootLayout.findViewById(R.id.btnFABMenu4), mBKClickListen);
        updateClickListen(rootLayout.findViewById(R.id.btnFABMenu5), mBKClickListen);
        updateClickListen(rootLayout.findViewById(R.id.btnCloseGuide), mBKClickListen);

        updateClickListen(rootLayout.findViewById(R.id.btnModeCapture2), mBKClickListen);
        updateClickListen(rootLayout.findViewById(R.id.btnRecord2), mBKClickListen);
        updateClickListen(rootLayout.findViewById(R.id.btnRecordPause2), mBKClickListen);
        updateClickListen(rootLayout.findViewById(R.id.btnRecordResume2), mBKClickListen);
        updateClickListen(rootLayout.findViewById(R.id.btnRecordStop2), mBKClickListen);

        findViewById(R.id.layPoseTime).setVisibility(View.GONE);
        updateClickListen(rootLayout.findViewById(R.id.btnSwingMake), mBKClickListen);
        updateClickListen(rootLayout.findViewById(R.id.btnSwingMask), mBKClickListen);
        updateClickListen(rootLayout.findViewById(R.id.btnCloseSwing), mBKClickListen);
        // Set the record buttons for the idle state before playback starts.
        updateRecStatus();
        updateClickListen(rootLayout.findViewById(R.id.btnCloseGhost), mBKClickListen);
        updateClickListen(rootLayout.findViewById(R.id.btnCloseSectionRepeat), mBKClickListen);
        updateClickListen(rootLayout.findViewById(R.id.btnSectionrepeatMake), mBKClickListen);
        updateClickListen(rootLayout.findViewById(R.id.btnSpeedUp2), mBKClickListen);
        updateClickListen(rootLayout.findViewById(R.id.btnSpeedDown2), mBKClickListen);
        updateClickListen(rootLayout.findViewById(R.id.btnMoveBack3), mBKClickListen);
        updateClickListen(rootLayout.findViewById(R.id.btnMoveFoward3), mBKClickListen);

        mPageGuide02.findViewById(R.id.btnCloseGuide).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mPageGuide02.setVisibility(View.GONE);
            }
        });
        mPageGuide02.findViewById(R.id.btnCloseNeverShow).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mPageGuide02.setVisibility(View.GONE);
                MainActivity.setPref("nevershow_guide02", 1);
            }
        });
        // Guide 2 shows on each open until its never-show preference is 1, and only when
        // MainActivity.g_main exists.
        if ((MainActivity.g_main != null) && (MainActivity.getPref("nevershow_guide02", 0) == 0)) {
            mPageGuide02.setVisibility(View.VISIBLE);
        }
        mPageGuide04.findViewById(R.id.btnCloseGuide).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mPageGuide04.setVisibility(View.GONE);
            }
        });
        mPageGuide04.findViewById(R.id.btnCloseNeverShow).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mPageGuide04.setVisibility(View.GONE);
                MainActivity.setPref("nevershow_guide04", 1);
            }
        });
        mPageGuide05.findViewById(R.id.btnCloseGuide).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mPageGuide05.setVisibility(View.GONE);
            }
        });
        mPageGuide05.findViewById(R.id.btnCloseNeverShow).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mPageGuide05.setVisibility(View.GONE);
                MainActivity.setPref("nevershow_guide05", 1);
            }
        });

        // Setting slots 11 to 18 hide tool button containers when 0: 11 color, 12 capture, 13
        // record, 14 draw, 15 section repeat, 16 flip, 17 swing tracer, 18 ghost.
        if (MainActivity.getSettingInfo(11) == 0) {
            if (rootLayout.findViewById(R.id.laybtnModeColor) != null) {
                rootLayout.findViewById(R.id.laybtnModeColor).setVisibility(View.GONE);
            }
            if (rootLayout.findViewById(R.id.layerFABmode) != null) {
                rootLayout.findViewById(R.id.layerFABmode).setVisibility(View.GONE);
            }
        }
        if (MainActivity.getSettingInfo(12) == 0) {
            rootLayout.findViewById(R.id.layCapture2).setVisibility(View.GONE);
            if (rootLayout.findViewById(R.id.layCapture) != null) {
                rootLayout.findViewById(R.id.layCapture).setVisibility(View.GONE);
            }
        }
        if (MainActivity.getSettingInfo(13) == 0) {
            rootLayout.findViewById(R.id.layRecord2).setVisibility(View.GONE);
            if (rootLayout.findViewById(R.id.layRecord) != null) {
                rootLayout.findViewById(R.id.layRecord).setVisibility(View.GONE);
            }
        }
        if (MainActivity.getSettingInfo(14) == 0) {
            rootLayout.findViewById(R.id.laybtnModeDraw).setVisibility(View.GONE);
        }
        if (MainActivity.getSettingInfo(15) == 0) {
            rootLayout.findViewById(R.id.laybtnModeSectionRepeat).setVisibility(View.GONE);
        }
        if (MainActivity.getSettingInfo(16) == 0) {
            rootLayout.findViewById(R.id.laybtnModeFlipY).setVisibility(View.GONE);
        }
        if (MainActivity.getSettingInfo(17) == 0) {
            rootLayout.findViewById(R.id.laybtnModeSwingTracer).setVisibility(View.GONE);
        }
        if (MainActivity.getSettingInfo(18) == 0) {
            rootLayout.findViewById(R.id.laybtnModeGhost).setVisibility(View.GONE);
        }

        // Start in NORMAL mode so the tool buttons match it.
        setPlayMode(VIDEO_MODE_NORMAL);
    }

    /**
     * Creates the full-screen window and the shared click listener, then reads the intent and
     * builds the views; the listener must exist before initVideoView, which attaches it to every
     * button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so anything built below can read it.
        pMain = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        setContentView(R.layout.video_main);

        // One listener serves every toolbar, fan, record and overlay button, switching on the view
        // id.
        mBKClickListen = new View.OnClickListener() {
            public void onClick(View view) {
                // Reads the field at click time, so it sees the core from the latest initRenderer.
                BKCore mBKCore = BKVideoBaseActivity.this.mBKCore;
                ViewGroup rootLayout = (ViewGroup) findViewById(R.id.rootview);
                switch (view.getId()) {
                    case R.id.btnBack: {
                        finish();
                    } break;
                    case R.id.btnGuide: {
                        showControl(mPageGuide, true);
                    } break;
                    case R.id.btnMoveBack3: {
                        if (mBKCore != null) {
                            // Seek 1000 units of getCurrentTime back; the next button seeks the
                            // same amount forward.
                            mBKCore.seekTime(mBKCore.getCurrentTime() - 1000);
                        }
                    } break;
                    case R.id.btnMoveFoward3: {
                        if (mBKCore != null) {
                            mBKCore.seekTime(mBKCore.getCurrentTime() + 1000);
                        }
                    } break;
                    // Step 1 stores the start time and step 2 the end time; the next state is then
                    // 2 (show the end marker) or 3 (start looping playback).
                    case R.id.btnSectionrepeatMake: {
                        switch (nSectionSetStep) {
                            case 1: {
                                lSectionPose01 = mBKCore.getCurrentTime();
                            } break;
                            case 2: {
                                lSectionPose02 = mBKCore.getCurrentTime();
                            } break;
                        }
                        updateSectionState(nSectionSetStep + 1);
                    } break;
                    case R.id.btnSpeedDown2: {
                        // Moves toward zero: 1.0 gives 0.9 and -1.0 gives -0.9, since the step
                        // takes the sign of the speed.
                        changePlaySpeed(mBKCore.getPlaySpeed() - ((mBKCore.getPlaySpeed() >= 0) ? 1f : -1f) * SPEED_INTERVAL);
                    } break;
                    case R.id.btnSpeedUp2: {
                        // Moves away from zero: 1.0 gives 1.1 and -1.0 gives -1.1.
                        changePlaySpeed(mBKCore.getPlaySpeed() + ((mBKCore.getPlaySpeed() >= 0) ? 1f : -1f) * SPEED_INTERVAL);
                    } break;
                    case R.id.btnCloseGhost: {
                        // Unload the ghost and reset pan and zoom on both slots before returning
                        // to NORMAL.
                        mVSurface.updateBKImage("", "", 0, 1);
                        mVSurface.setDrawOffset(0, 0f, 0f);
                        mVSurface.setDrawScale(0, 1f, false);
                        mVSurface.setDrawOffset(1, 0f, 0f);
                        mVSurface.setDrawScale(1, 1f, false);
                        setPlayMode(VIDEO_MODE_NORMAL);
                    } break;
                    case R.id.btnCloseGuide: {
                        showControl(mPageGuide, false);
                    } break;
                    case R.id.btnCloseSectionRepeat: {
                        updateSectionState(0);
                    } break;
                    case R.id.btnCloseSwing: {
                        rootLayout.findViewById(R.id.viewmode_swingtracer).setVisibility(View.GONE);
                        updatePoseState(-1);
                    } break;
                    case R.id.btnFABMenu: {
                        expandFabMenu(!bExpandFAB);
                    } break;
                    case R.id.btnFABMenu1:
                    case R.id.btnModeDraw: {
                        expandFabMenu(false);
                        // Size the panel for the current rotation before it slides in.
                        resizePropLayer(mDrawLayerView);
                        BKBaseDrawView.showLayerAnim(mDrawLayerView, true);
                    } break;
                    case R.id.btnFABMenu2:
                    case R.id.btnModeFlipY: {
                        expandFabMenu(false);
                        // Flip each loaded video whose checkbox is ticked; when the checkboxes are
                        // absent, as in the single-video layout, every loaded video flips. The
                        // flip value toggles between 1 and 0.
                        CheckBox mChkBoxV[] = new CheckBox[2];
                        mChkBoxV[0] = (CheckBox) rootLayout.findViewById(R.id.chkJogMain);
                        mChkBoxV[1] = (CheckBox) rootLayout.findViewById(R.id.chkJogSub);
                        for (int i = 0; i < mVSurface.getLoadedTextureCount(); i++) {
                            if ((mChkBoxV[i] == null) || mChkBoxV[i].isChecked()) {
                                int nFlip = (mVSurface.getDrawFlip(i) == 1) ? 0 : 1;
                                mVSurface.setDrawFlip(i, nFlip);
                            }
                        }
                    } break;
                    case R.id.btnFABmodeColor:
                    case R.id.btnFABMenu3:
                    case R.id.btnModeColor: {
                        expandFabMenu(false);
                        resizePropLayer(mColorView);
                        BKBaseDrawView.showLayerAnim(mColorView, true);
                    } break;
                    case R.id.btnFABMenu4:
                    case R.id.btnModeOpenfolder: {
                        expandFabMenu(false);
                        if (MainActivity.g_main != null) {
                            // Choosing a file reloads the bookmark list for it and starts the
                            // media again on a background task with no compare file.
                            MainActivity.g_main.popupFilelist(pMain, new BKFileFinderAdaptor.OnItemClickListener() {
                                public boolean onItemClick(Object mAdapter, int pos, BKTools.BKMetaData infoItem) {
                                    strFileURLMain = infoItem.strFilename;
                                    mBookmarkView.initLayout(strFileURLMain);
                                    class SimpleTask extends AsyncTask<String, String, Void> {
                                        @Override
                                        protected Void doInBackground(String... params) {
                                            if (runPlayer(strFileURLMain, "") != 0) {
                                                mHandler.sendEmptyMessageDelayed(MSG_START_MEDIA_FAIL, 2);
                                            } else {
                                                mHandler.sendEmptyMessageDelayed(MSG_START_MEDIA_OK, 2);
                                            }
                                            return null;
                                        }
                                    }
                                    new SimpleTask().execute("", "");
                                    MainActivity.g_main.popupFilelistClose();
                                    return (true);
                                }
                            });
                        }
                    } break;
                    case R.id.btnModeBookmark: {
                        resizePropLayer(mBookmarkView);
                        BKBaseDrawView.showLayerAnim(mBookmarkView, true);
                    } break;
                    case R.id.btnModeCapture:
                    case R.id.btnModeCapture2: {
                        // Push the current drawing so the capture includes it.
                        mVSurface.updateOverlayImage(mDrawLayerView.getBitmap());
                        mVSurface.setCapture(new BKGLSurfaceViewCapturable.OnCaptureListener() {
                            public void onComplete(Bitmap bmp) {
                                long lCurmsec = getBKCore(0).getCurrentTime();
                                String strFilename = BKTools.getCaptureFilename(pMain, pMain.strFileURLMain, lCurmsec);
                                BKTools.saveBitmap(bmp, strFilename);
                                BKTools.sendMediaScan(getApplicationContext(), strFilename);
                                String strMessage = getApplicationContext().getString(R.string.success_capture) + "\n" + strFilename;
                                // The success toast is posted through mHandlerTextInfo rather than
                                // shown in the callback.
                                mHandlerTextInfo.sendMessage(Message.obtain(mHandlerTextInfo, MSG_TOAST_TEXT, strMessage));
                            }

                            public void onError(int nErrorCode) {}
                        });
                    } break;
                    case R.id.btnModeGhost: {
                        if (MainActivity.g_main != null) {
                            // Opening the ghost picker first clears the thumbnail list and any
                            // loaded ghost, returns to NORMAL and resets pan and zoom for slots
                            // -1, 0 and 1.
                            findViewById(R.id.layGhostSub).setVisibility(View.VISIBLE);
                            findViewById(R.id.btnGhostCollapseImg).setBackgroundResource(R.drawable.btn_collapse_up);
                            BKThumsAdaptor mAdaptor = (BKThumsAdaptor) ((RecyclerView) findViewById(R.id.listGhostThums)).getAdapter();
                            if (mAdaptor != null) {
                                mAdaptor.setImageList(null);
                                mVSurface.updateBKImage("", "", 0, 1);
                                Log.d(TAG, "BKCore mAdaptor.getItemCount:" + mAdaptor.getItemCount());
                                setPlayMode(VIDEO_MODE_NORMAL);
                                updateGhostThums();
                            }
                            for (int i = -1; i < 2; i++) {
                                mVSurface.setDrawOffset(i, 0f, 0f);
                                mVSurface.setDrawScale(i, 1f, false);
                            }
                            BKFileFinderAdaptor.OnItemClickListener mListener = new BKFileFinderAdaptor.OnItemClickListener() {
                                public boolean onItemClick(Object mAdapter, int pos, BKTools.BKMetaData infoItem) {
                                    // Type 21 or the NEWGHOSTMAKE entry starts the make-a-ghost
                                    // flow: the list closes through onBackPressed and the crop
                                    // page opens. Any other item is a ghost to load.
                                    if ((infoItem.type != 21) && !infoItem.strFilename.equals("NEWGHOSTMAKE")) {
                                        // A priced item needs the pro-download item; without it a
                                        // notice offers the subscription and returns true, leaving
                                        // the list open.
                                        if ((infoItem.db_price > 0) && !BKBillingActivity.isCanUses(BKBillingActivity.ITEM_PREG_USES_PRODOWNLOAD)) {
                                            new AlertDialog.Builder(BKVideoBaseActivity.this)
                                                    .setTitle(getString(R.string.notice))
                                                    .setMessage(getString(R.string.error_content_subscribe))
                                                    .setCancelable(true)
                                                    .setNeutralButton(getString(R.string.menu_purchase), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int whichButton) {
                                                            BKBillingActivity.popup_buysubscribe(BKVideoBaseActivity.this, MainActivity.g_main.mBiltools, BKBillingActivity.ITEM_PURPOSE_DOWNLOAD);
                                                        }
                                                    })
                                                    .setPositiveButton(getString(R.string.ok), null)
                                                    .show();
                                            return (true);
                                        }
                                        BKThumsAdaptor mThumsAdaptor = (BKThumsAdaptor) ((RecyclerView) findViewById(R.id.listGhostThums)).getAdapter();
                                        if (mThumsAdaptor != null) {
                                            // Load the item's images, select the first one, and
                                            // show guide 5 until the user hides it for good.
                                            mThumsAdaptor.setImageList(infoItem.strFilename);
                                            mThumsAdaptor.setSelected(0);
                                            if (MainActivity.getPref("nevershow_guide05", 0) == 0) {
                                                mPageGuide05.setVisibility(View.VISIBLE);
                                            }
                                        }
                                        MainActivity.g_main.popupFilelistClose();
                                        setPlayMode(VIDEO_MODE_GHOST);
                                    } else {
                                        onBackPressed();
                                        runMakeBIGImage();
                                    }
                                    updateGhostThums();
                                    return (true);
                                }
                            };
                            // USING_NEWBIGFILELIST picks the fragment list here or MainActivity's
                            // older popup.
                            if (USING_NEWBIGFILELIST) {
                                popupBigFilelist(mListener);
                            } else {
                                MainActivity.g_main.popupBigFilelist_old(mListener);
                            }
                        }
                    } break;
                    case R.id.btnModeSectionRepeat: {
                        // Section repeat and swing trace exclude each other: neither opens while
                        // the other's overlay is showing.
                        if (rootLayout.findViewById(R.id.viewmode_swingtracer).getVisibility() == View.VISIBLE) {
                            return;
                        }
                        // From any other mode, setup starts at step 1; from either section mode,
                        // -1 falls into the reset branch.
                        if ((getPlayMode() != VIDEO_MODE_SECTION_SETTINGS) && (getPlayMode() != VIDEO_MODE_SECTION_PLAYING)) {
                            updateSectionState(1);
                        } else {
                            updateSectionState(-1);
                        }
                    } break;
                    case R.id.btnModeSectionRepeatMode: {
                        // A negative type means section replay is not active and the tap does
                        // nothing. Otherwise replay type toggles between 1 and 2, a negative speed
                        // is made positive, and the button image follows the new type.
                        int nReplayType = mBKCore.getSectionReplayType();
                        Log.d(TAG, "  getSectionReplayType : " + nReplayType);
                        if (nReplayType >= 0) {
                            int nNewType = (nReplayType == 1) ? 2 : 1;
                            mBKCore.setSectionReplay(true, -1, -1, nNewType);
                            float fSpeed = mBKCore.getPlaySpeed();
                            if (fSpeed < 0) {
                                mBKCore.setPlaySpeed(fSpeed * -1);
                            }
                            if (nNewType == 1) {
                                findViewById(R.id.btnModeSectionRepeatMode).setBackground(getResources().getDrawable(R.drawable.btn_repeat_mode1, null));
                            } else {
                                findViewById(R.id.btnModeSectionRepeatMode).setBackground(getResources().getDrawable(R.drawable.btn_repeat_mode2, null));
                            }
                        }
                    } break;
                    case R.id.btnModeSwingTracer: {
                        if (rootLayout.findViewById(R.id.viewmode_sectionrepeat).getVisibility() == View.VISIBLE) {
                            return;
                        }
                        // Swing trace is a purchased item; without it a buy popup shows and
                        // nothing else happens.
                        if (!BKVideoActivity.isCanUses(BKBillingActivity.ITEM_PREG_SWINGTRACER)) {
                            BKBillingActivity.popup_buyitem(BKBillingActivity.ITEM_PURPOSE_SWINGTRACER,
                                    BKVideoActivity.pMain.getString(R.string.notice_buy_swingtrace), R.drawable.preview_item_swingtracer);
                            return;
                        }
                        // Toggle: closing passes -1, which returns to NORMAL, and opening passes
                        // 0, which enters swing settings with the guide.
                        if (rootLayout.findViewById(R.id.viewmode_swingtracer).getVisibility() == View.VISIBLE) {
                            rootLayout.findViewById(R.id.viewmode_swingtracer).setVisibility(View.GONE);
                            updatePoseState(-1);
                        } else {
                            rootLayout.findViewById(R.id.viewmode_swingtracer).setVisibility(View.VISIBLE);
                            updatePoseState(0);
                        }
                    } break;
                    case R.id.btnRecord:
                    case R.id.btnRecord2: {
                        startRecord();
                    } break;
                    case R.id.btnRecordPause:
                    case R.id.btnRecordPause2: {
                        // The pause button toggles pause only while recording; the button states
                        // are refreshed either way.
                        if (mVSurface.isRecord()) {
                            mVSurface.pauseRecord(!mVSurface.isPauseRecord());
                        }
                        updateRecStatus();
                    } break;
                    case R.id.btnRecordResume:
                    case R.id.btnRecordResume2: {
                        if (mVSurface.isPauseRecord()) {
                            mVSurface.pauseRecord(false);
                        }
                        updateRecStatus();
                    } break;
                    case R.id.btnRecordStop:
                    case R.id.btnRecordStop2: {
                        stopRecord();
                    } break;
                    case R.id.btnSwingMake: {
                        // Steps 1 to 4 store the current time for each pose and show it in its
                        // field; the step then advances and updatePoseState highlights the next
                        // pose.
                        switch (nSwingSetStep) {
                            case 1: {
                                lSwingPose01 = mBKCore.getCurrentTime();
                                ((TextView) findViewById(R.id.editValue1)).setText(String.format("%d", (int) lSwingPose01));
                            } break;
                            case 2: {
                                lSwingPose02 = mBKCore.getCurrentTime();
                                ((TextView) findViewById(R.id.editValue2)).setText(String.format("%d", (int) lSwingPose02));
                            } break;
                            case 3: {
                                lSwingPose03 = mBKCore.getCurrentTime();
                                ((TextView) findViewById(R.id.editValue3)).setText(String.format("%d", (int) lSwingPose03));
                            } break;
                            case 4: {
                                lSwingPose04 = mBKCore.getCurrentTime();
                                ((TextView) findViewById(R.id.editValue4)).setText(String.format("%d", (int) lSwingPose04));
                            } break;
                        }
                        nSwingSetStep++;
                        updatePoseState(nSwingSetStep);
                        // After pose 4 the pose set reaches MainActivity's handler as message 400
                        // after 800 ms, and this screen finishes.
                        if (nSwingSetStep > 4) {
                            // render the mask shapes into a bitmap and hand the pose set to the main activity
                            ArrayList<BKObjectItem> mOBJLIST = mSwingDrawLayerView.getCurOBJLIST();
                            Bitmap mMaskBmp = Bitmap.createBitmap(mSwingDrawLayerView.getWidth(), mSwingDrawLayerView.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(mMaskBmp);
                            // Clear, then fill white; each shape is drawn over it in red at full
                            // alpha with no stroke width.
                            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                            canvas.drawColor(Color.WHITE);
                            for (int i = 0; i < mOBJLIST.size(); i++) {
                                BKObjectItem mPoint = mOBJLIST.get(i);
                                if (mPoint != null) {
                                    mPoint.fShapeWidth = 0f;
                                    mPoint.nShapeColor = 0xffffff;
                                    mPoint.nShapeColor = 0xff0000;
                                    mPoint.fShapeAlpha = 1f;
                                    mPoint.draw(canvas, false, false);
                                }
                            }
                            float[] fDrawRect = new float[4];
                            float[] fLastRect = new float[4];
                            fDrawRect[0] = mVSurface.getDrawRect().left;
                            fDrawRect[1] = mVSurface.getDrawRect().top;
                            fDrawRect[2] = mVSurface.getDrawRect().width();
                            fDrawRect[3] = mVSurface.getDrawRect().height();
                            mVSurface.getDrawRectLast(-1, fLastRect);
                            BKVideoPoseSet mPoseSet = new BKVideoPoseSet();
                            Log.d(TAG, " btnSwingMake :" + (int) fLastRect[0] + ", " + (int) fLastRect[1] + ", " + (int) fLastRect[2] + ", " + (int) fLastRect[3]);
                            Log.d(TAG, " btnSwingMake  mBitmap :" + mMaskBmp.getWidth() + ",  " + mMaskBmp.getHeight());
                            // The crop origin is clamped to 0 so a picture pushed past the left or
                            // top edge does not give a negative offset, which Bitmap.createBitmap
                            // rejects; width and height are used as the surface returned them.
                            fLastRect[0] = Math.max(fLastRect[0], 0f);
                            fLastRect[1] = Math.max(fLastRect[1], 0f);
                            // A cropped mask is passed on only while the mask is enabled;
                            // otherwise the pose set carries null.
                            if (bUsesMask && (mMaskBmp != null)) {
                                mPoseSet.mMaskExclude = Bitmap.createBitmap(mMaskBmp, (int) fLastRect[0], (int) fLastRect[1], (int) fLastRect[2], (int) fLastRect[3]);
                            } else {
                                mPoseSet.mMaskExclude = null;
                            }
                            mPoseSet.strFilename = pMain.strFileURLMain;
                            mPoseSet.nValue1 = (int) lSwingPose01;
                            mPoseSet.nValue2 = (int) lSwingPose02;
                            mPoseSet.nValue3 = (int) lSwingPose03;
                            mPoseSet.nValue4 = (int) lSwingPose04;
                            MainActivity.g_main.mHandler.sendMessageDelayed(Message.obtain(MainActivity.g_main.mHandler, 400, mPoseSet), 800);
                            finish();
                        }
                    } break;
                    case R.id.btnSwingMask: {
                        // Toggling the mask restarts pose entry: mask off goes to step 1, mask on
                        // to step 0 with the guide.
                        bUsesMask = !bUsesMask;
                        updatePoseState(!bUsesMask ? 1 : 0);
                    } break;
                }
            }
        };
        // Read the file first, since initVideoView starts runPlayer with strFileURLMain and builds
        // the bookmark view for it.
        initFilename();
        initVideoView();
    }

    /**
     * Hook for subclasses, called from initVideoView after the jog view is added.
     */
    public void initLayout() {
    }

    /**
     * Hook called on the main thread with 0 after a successful start or -10 after any failure.
     */
    public void onRunPlayer(int nResult) {
    }

    /**
     * Sets up the swing trace overlay for step nNewState: 0 is the intro, 1 to 4 highlight the
     * pose being marked, and any other value closes it. It also shows the mask layer while the
     * mask is on, creates a default shape the first time, stores the step and resets zoom to 1.
     */
    void updatePoseState(int nNewState) {
        if (bUsesMask) {
            findViewById(R.id.relPose01).setVisibility(View.VISIBLE);
            findViewById(R.id.relPose02).setVisibility(View.GONE);
            Button mBtnMask = (Button) findViewById(R.id.btnSwingMask);
            mBtnMask.setText(getResources().getString(R.string.pose_mask_off));
        } else {
            findViewById(R.id.relPose01).setVisibility(View.GONE);
            findViewById(R.id.relPose02).setVisibility(View.VISIBLE);
            Button mBtnMask = (Button) findViewById(R.id.btnSwingMask);
            mBtnMask.setText(getResources().getString(R.string.pose_mask_on));
        }
        findViewById(R.id.imgSwingFocus01).setVisibility(View.GONE);
        findViewById(R.id.imgSwingFocus02).setVisibility(View.GONE);
        findViewById(R.id.imgSwingFocus03).setVisibility(View.GONE);
        findViewById(R.id.imgSwingFocus04).setVisibility(View.GONE);
        findViewById(R.id.imgSwingFocus201).setVisibility(View.GONE);
        findViewById(R.id.imgSwingFocus202).setVisibility(View.GONE);
        findViewById(R.id.imgSwingFocus203).setVisibility(View.GONE);
        findViewById(R.id.imgSwingFocus204).setVisibility(View.GONE);

        mSwingDrawLayerView.setVisibility((bUsesMask) ? View.VISIBLE : View.GONE);
        if (mSwingDrawLayerView.getObjectSize() < 1) {
            // First call: one shape of type 2 centered at 0.5, 0.5.
            BKObjectItem mPoint = mSwingDrawLayerView.addNewObject(0, 2 /* ShapeType */);
            mPoint.fShapeAlpha = 0.3f;
            mPoint.fShapeStokeAlpha = 0f;
            mPoint.fShapeWidth = 0f;
            mPoint.nShapeColor = 0xff0000;

            // Half width and half height of the default shape. Upright videos (rotation 0 with
            // width under height, or rotation 90 or 270) keep 0.25 by 0.15, other videos get 0.15
            // by 0.25, and with no media open (status 0 or less) both are 0.15.
            float xPer = 0.25f;
            float yPer = 0.15f;
            int nStatus = mBKCore.getStatus();
            if (nStatus > 0) {
                S_BKMEDIAINFO mInfo = new S_BKMEDIAINFO();
                mBKCore.getMediaInfo(mInfo);
                if (!(((mInfo.rotation == 0) && (mInfo.width < mInfo.height)) || (mInfo.rotation == 90) || (mInfo.rotation == 270))) {
                    xPer = 0.15f;
                    yPer = 0.25f;
                }
            } else {
                xPer = 0.15f;
            }
            // Corners built from the half sizes: with 0.25 and 0.15 they are (0.25, 0.35), (0.75,
            // 0.65), (0.25, 0.65) and (0.75, 0.35).
            mPoint.poObject[0] = new PointF(0.5f - xPer, 0.5f - yPer);
            mPoint.poObject[1] = new PointF(0.5f + xPer, 0.5f + yPer);
            mPoint.poObject[2] = new PointF(0.5f - xPer, 0.5f + yPer);
            mPoint.poObject[3] = new PointF(0.5f + xPer, 0.5f - yPer);
        } else {
            // Later calls restyle existing shapes to the translucent look, undoing the full-alpha
            // style that btnSwingMake gives them.
            ArrayList<BKObjectItem> mOBJLIST = mSwingDrawLayerView.getCurOBJLIST();
            for (int i = 0; i < mOBJLIST.size(); i++) {
                BKObjectItem mPoint = mOBJLIST.get(i);
                if (mPoint != null) {
                    mPoint.fShapeAlpha = 0.3f;
                    mPoint.fShapeStokeAlpha = 0f;
                    mPoint.fShapeWidth = 0f;
                    mPoint.nShapeColor = 0xff0000;

                }
            }
        }
        // Only 0, 1 and the default branch change the mode; steps 2 to 4 stay in the swing
        // settings mode that step 1 set.
        switch (nNewState) {
            case 0: {
                if (MainActivity.getPref("nevershow_guide04", 0) == 0) {
                    mPageGuide04.setVisibility(View.VISIBLE);
                }
                setPlayMode(VIDEO_MODE_SWINGTRACE_SETTINGS);
            } break;
            case 1: {
                findViewById(R.id.imgSwingFocus01).setVisibility(View.VISIBLE);
                findViewById(R.id.imgSwingFocus201).setVisibility(View.VISIBLE);
                setPlayMode(VIDEO_MODE_SWINGTRACE_SETTINGS);
            } break;
            case 2: {
                findViewById(R.id.imgSwingFocus02).setVisibility(View.VISIBLE);
                findViewById(R.id.imgSwingFocus202).setVisibility(View.VISIBLE);
            } break;
            case 3: {
                findViewById(R.id.imgSwingFocus03).setVisibility(View.VISIBLE);
                findViewById(R.id.imgSwingFocus203).setVisibility(View.VISIBLE);
            } break;
            case 4: {
                findViewById(R.id.imgSwingFocus04).setVisibility(View.VISIBLE);
                findViewById(R.id.imgSwingFocus204).setVisibility(View.VISIBLE);
            } break;
            default: {
                mSwingDrawLayerView.setVisibility(View.GONE);
                setPlayMode(VIDEO_MODE_NORMAL);
            } break;
        }
        switch (nNewState) {
            case 0: {
                ((TextView) findViewById(R.id.txtSwingDesc)).setText(R.string.guide_swing_descript_5);
            } break;
            case 1: {
                ((TextView) findViewById(R.id.txtSwingDesc)).setText(R.string.guide_swing_descript_1);
            } break;
            case 2: {
                ((TextView) findViewById(R.id.txtSwingDesc)).setText(R.string.guide_swing_descript_2);
            } break;
            case 3: {
                ((TextView) findViewById(R.id.txtSwingDesc)).setText(R.string.guide_swing_descript_3);
            } break;
            case 4: {
                ((TextView) findViewById(R.id.txtSwingDesc)).setText(R.string.guide_swing_descript_4);
            } break;
        }
        // The stored step is what btnSwingMake reads on the next tap.
        nSwingSetStep = nNewState;
        mVSurface.setDrawScale(-1, 1.0f, true);
        Log.d(TAG, " setDrawScale  1.f   true");
    }

    /**
     * Step 1 or 2 shows the overlay with the start or end marker. Step 3 sets speed 1, enters
     * section playing and asks the core to loop between the two stored times with type 1. Any
     * other value returns to NORMAL, turns replay off and stores 0.
     */
    void updateSectionState(int nNewState) {
        TextView mTxtDesc = (TextView) findViewById(R.id.txtSectionDesc);
        switch (nNewState) {
            case 1: {
                setPlayMode(VIDEO_MODE_SECTION_SETTINGS);
                findViewById(R.id.viewmode_sectionrepeat).setVisibility(View.VISIBLE);
                findViewById(R.id.imgSectionFocus01).setVisibility(View.VISIBLE);
                findViewById(R.id.imgSectionFocus02).setVisibility(View.GONE);
                if (mTxtDesc != null) {
                    mTxtDesc.setText(getString(R.string.guide_section_repeat_1));
                }
            } break;
            case 2: {
                setPlayMode(VIDEO_MODE_SECTION_SETTINGS);
                findViewById(R.id.viewmode_sectionrepeat).setVisibility(View.VISIBLE);
                findViewById(R.id.imgSectionFocus01).setVisibility(View.GONE);
                findViewById(R.id.imgSectionFocus02).setVisibility(View.VISIBLE);
                if (mTxtDesc != null) {
                    mTxtDesc.setText(getString(R.string.guide_section_repeat_2));
                }
            } break;
            case 3: {
                changePlaySpeed(1f);
                setPlayMode(VIDEO_MODE_SECTION_PLAYING);
                findViewById(R.id.viewmode_sectionrepeat).setVisibility(View.GONE);
                mBKCore.setSectionReplay(true, lSectionPose01, lSectionPose02, 1);
            } break;
            default: {
                setPlayMode(VIDEO_MODE_NORMAL);
                mBKCore.setSectionReplay(false, -1, -1, 1);
                findViewById(R.id.viewmode_sectionrepeat).setVisibility(View.GONE);
                findViewById(R.id.imgSectionFocus01).setVisibility(View.GONE);
                findViewById(R.id.imgSectionFocus02).setVisibility(View.GONE);
                nNewState = 0;
            } break;
        }
        nSectionSetStep = nNewState;
    }

    /**
     * Attaches the renderers and opens one or two files. Returns -1 without a core, -10 for an
     * empty main name or a failed main start, -11 when the compare file fails, and 0 on success;
     * it runs on a background task.
     */
    public int runPlayer(String filename, String filename2) {
        if (mBKCore == null) {
            return (-1);
        }
        if (mVSurface != null) {
            mVSurface.setVisibility(View.VISIBLE);
            mVSurface.setKeepScreenOn(true);
        }
        mBKCore.attachRendererA(mARenderer);
        mBKCore.attachRendererV(mVSurface);
        mBKCoreCompare.attachRendererV(mVSurface);
        // The memory budget is read once per process and kept in BKCore's static field.
        if (BKCore.nSizeOfMemAlloc < 1) {
            BKCore.nSizeOfMemAlloc = BKTools.getBKMaxMemsize(this);
        }

        Point szView = getScreenSize();

        int hwOptions = 6;
        boolean bUsesHwDecode = (!BKCore.bUsesSWDecode);
        // Compare playback passes 99 as both resize values unless downscaling is turned off; a
        // single file passes 0.
        float fResizePer = (((filename2 != null) && (filename2.length() >= 1) && !BKCore.bNoUseComparevideo_downscale) ? 99.f : 0.f);
        if ((filename != null) && (filename.length() >= 1)) {
            if ((filename2 != null) && (filename2.length() >= 1)) {
                // With two files, each core gets half the memory budget and its own slot, 0 and 1.
                mBKCore.setConfigure(0, szView.x, szView.y, BKCore.nSizeOfMemAlloc / 2, hwOptions, fResizePer, fResizePer);
                mBKCoreCompare.setConfigure(1, szView.x, szView.y, BKCore.nSizeOfMemAlloc / 2, hwOptions, fResizePer, fResizePer);
                Log.d(TAG, "BKCore startFile(compare) :" + filename);
                // The pro key is set only for users with the pro-download item; the decode key is
                // always the device id.
                if (MainActivity.isCanUses(ITEM_PREG_USES_PRODOWNLOAD)) {
                    mBKCore.setEncProKey("PRO");
                }
                mBKCore.setEncDecKey(BKTools.getAndroidID(getApplicationContext()));
                if (mBKCore.startFile(filename, bUsesHwDecode) != 0) {
                    return (-10);
                }
                // Unless compare videos are set to play on start, both open paused at speed 0.
                if (!BKCore.bUseComparevideo_playonstart) {
                    mBKCore.setPlaySpeed(0.f);
                }

                if (MainActivity.isCanUses(ITEM_PREG_USES_PRODOWNLOAD)) {
                    mBKCoreCompare.setEncProKey("PRO");
                }
                mBKCoreCompare.setEncDecKey(BKTools.getAndroidID(getApplicationContext()));
                // The compare file always opens with the decode flag false.
                if (mBKCoreCompare.startFile(filename2, false) != 0) {
                    return (-11);
                }
                if (!BKCore.bUseComparevideo_playonstart) {
                    mBKCoreCompare.setPlaySpeed(0.f);
                }
            } else {
                mBKCore.setConfigure(0, szView.x, szView.y, BKCore.nSizeOfMemAlloc, hwOptions, fResizePer, fResizePer);
                if (MainActivity.isCanUses(ITEM_PREG_USES_PRODOWNLOAD)) {
                    mBKCore.setEncProKey("PRO");
                }
                mBKCore.setEncDecKey(BKTools.getAndroidID(getApplicationContext()));
                if (mBKCore.startFile(filename, bUsesHwDecode) != 0) {
                    return (-10);
                }
            }
            S_BKMEDIAINFO mInfo = new S_BKMEDIAINFO();
            // Apply each file's rotation to its surface slot and flag download content; the
            // compare core is read first, then the main core, reusing one info object.
            if ((mBKCoreCompare != null) && (mBKCoreCompare.getStatus() > 0)) {
                mBKCoreCompare.getMediaInfo(mInfo);
                if (USING_MEDIA_ROTATE_CORRECTION) {
                    if ((mVSurface != null) && (mInfo.rotation != 0)) {
                        mVSurface.setDrawRotate(1, mInfo.rotation);
                    }
                }
                if ((mInfo.enctype == 3) || (mInfo.enctype == 4)) {
                    bIsDownloadContents = true;
                }

                if ((mBKCore != null) && (mBKCore.getStatus() > 0)) {
                    mBKCore.getMediaInfo(mInfo);
                    if (USING_MEDIA_ROTATE_CORRECTION) {
                        if ((mVSurface != null) && (mInfo.rotation != 0)) {
                            mVSurface.setDrawRotate(0, mInfo.rotation);
                        }
                    }
                    if ((mInfo.enctype == 3) || (mInfo.enctype == 4)) {
                        bIsDownloadContents = true;
                    }
                }
            } else {
                if ((mBKCore != null) && (mBKCore.getStatus() > 0)) {
                    mBKCore.getMediaInfo(mInfo);
                    if (USING_MEDIA_ROTATE_CORRECTION) {
                        if ((mVSurface != null) && (mInfo.rotation != 0)) {
                            mVSurface.setDrawRotate(0, mInfo.rotation);
                        }
                    }
                    if ((mInfo.enctype == 3) || (mInfo.enctype == 4)) {
                        bIsDownloadContents = true;
                    }
                }
            }

            // The title is the last path part without its extension: /sdcard/DCIM/swing.mp4 gives
            // swing. With no dot, or a slash only at index 0, the previous title stays.
            if ((filename != null) && (filename.length() > 0)) {
                int nSlashPos = filename.lastIndexOf("/");
                if (nSlashPos > 0) {
                    String strTemp = filename.substring((nSlashPos + 1));
                    int nDotPos = strTemp.lastIndexOf(".");
                    if (nDotPos >= 0) {
                        strFileTitle = strTemp.substring(0, nDotPos);
                    }
                }
            }
            return (0);
        }
        return (-10);
    }

    /**
     * Null-tolerant setter, since many ids exist only in some layouts.
     */
    void updateClickListen(View writeView, View.OnClickListener mClickListen) {
        if ((writeView != null)) {
            writeView.setOnClickListener(mClickListen);
        }
    }

    void updateVisible(View writeView, int visiValue) {
        if ((writeView != null)) {
            writeView.setVisibility(visiValue);
        }
    }

    /**
     * Shows the record controls for the current state: idle shows capture and record; recording
     * shows pause and stop with a blinking mark; paused shows resume and stop with a pause mark.
     * Download content never shows record.
     */
    public void updateRecStatus() {
        updateVisible(findViewById(R.id.btnRecordResume), View.GONE);
        updateVisible(findViewById(R.id.btnRecordResume2), View.GONE);
        if (mVSurface.isRecord()) {
            viewRecinfoview.setVisibility(View.VISIBLE);
            // Clear the blink before deciding whether to start it again.
            viewRecinfoview.findViewById(R.id.imgRecording).clearAnimation();
            updateVisible(findViewById(R.id.btnModeCapture), View.GONE);
            updateVisible(findViewById(R.id.btnModeCapture2), View.GONE);
            if (mVSurface.isPauseRecord()) {
                updateVisible(viewRecinfoview.findViewById(R.id.imgRecording), View.GONE);
                updateVisible(viewRecinfoview.findViewById(R.id.imgRecordingPause), View.VISIBLE);
                updateVisible(findViewById(R.id.btnRecordResume), View.VISIBLE);
                updateVisible(findViewById(R.id.btnRecordResume2), View.VISIBLE);
                updateVisible(findViewById(R.id.btnRecord), View.GONE);
                updateVisible(findViewById(R.id.btnRecord2), View.GONE);
                updateVisible(findViewById(R.id.btnRecordPause), View.GONE);
                updateVisible(findViewById(R.id.btnRecordPause2), View.GONE);
            } else {
                updateVisible(viewRecinfoview.findViewById(R.id.imgRecording), View.VISIBLE);
                updateVisible(viewRecinfoview.findViewById(R.id.imgRecordingPause), View.GONE);
                BKTools.showAnimTwingle(viewRecinfoview.findViewById(R.id.imgRecording));
                updateVisible(findViewById(R.id.btnRecord), View.GONE);
                updateVisible(findViewById(R.id.btnRecord2), View.GONE);
                updateVisible(findViewById(R.id.btnRecordPause), View.VISIBLE);
                updateVisible(findViewById(R.id.btnRecordPause2), View.VISIBLE);
            }
            updateVisible(findViewById(R.id.btnRecordStop), View.VISIBLE);
            updateVisible(findViewById(R.id.btnRecordStop2), View.VISIBLE);
        } else {
            viewRecinfoview.setVisibility(View.GONE);
            updateVisible(findViewById(R.id.btnModeCapture), View.VISIBLE);
            updateVisible(findViewById(R.id.btnModeCapture2), View.VISIBLE);
            updateVisible(findViewById(R.id.btnRecord), View.VISIBLE);
            updateVisible(findViewById(R.id.btnRecord2), View.VISIBLE);
            updateVisible(findViewById(R.id.btnRecordStop), View.GONE);
            updateVisible(findViewById(R.id.btnRecordPause), View.GONE);
            updateVisible(findViewById(R.id.btnRecordStop2), View.GONE);
            updateVisible(findViewById(R.id.btnRecordPause2), View.GONE);
        }

        // Applied last so it overrides the idle branch above.
        if (bIsDownloadContents) {
            updateVisible(findViewById(R.id.btnRecord), View.GONE);
            updateVisible(findViewById(R.id.btnRecord2), View.GONE);
        }
    }

    /**
     * Starts a recording if none is running and always refreshes the buttons.
     */
    public void startRecord() {
        if (!mVSurface.isRecord()) {
            // Push the current drawing so it appears in the recording.
            mVSurface.updateOverlayImage(mDrawLayerView.getBitmap());

            String strReturnFilename = BKTools.getRECFilename(pMain, pMain.strFileURLMain);
            // A name whose title is over 20 characters is replaced by a generic video path.
            if (BKTools.getOnlyFiletitle(strReturnFilename).length() > 20) {
                strReturnFilename = BKTools.getVideoFilePath(pMain);
            }
            Log.d(TAG, "BKPlayer startREC :" + strReturnFilename);
            int nCurWidth = mVSurface.getWidth();
            int nCurHeight = mVSurface.getHeight();
            if (BKBillingActivity.isCanUses(ITEM_PREG_RECFHD)) {
                szRectOutputSize = new Point(1920, 1080);
            } else {
                szRectOutputSize = new Point(1280, 720);
            }
            // A landscape surface records 1280x720 or 1920x1080; a portrait or square surface
            // swaps them to 720x1280 or 1080x1920.
            if (nCurWidth > nCurHeight) {
                nCurWidth = szRectOutputSize.x;
                nCurHeight = szRectOutputSize.y;
            } else { // Vertical
                nCurWidth = szRectOutputSize.y;
                nCurHeight = szRectOutputSize.x;
            }
            Configuration mConf = getResources().getConfiguration();
            Log.d(TAG, "BKPlayer startREC  orientation:" + mConf.orientation);
            int nCurOrientation = mConf.orientation;
            // Orientation is held on its current side during the recording, following the sensor
            // only within portrait or within landscape; stopRecord releases it.
            if ((mConf.orientation == Configuration.ORIENTATION_PORTRAIT) ||
                    (mConf.orientation == 7)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }

            // Setting slot 21 equal to 1 is passed as the last flag.
            mVSurface.startRecord(strReturnFilename, nCurWidth, nCurHeight, (MainActivity.getSettingInfo(21) == 1));
        }
        updateRecStatus();
    }

    /**
     * Does nothing unless recording. Afterwards the new file joins the file list, the list moves
     * to its folder (or resets to TAG_EMPTY for list type 1), and its property panel opens if the
     * list finds it.
     */
    public void stopRecord() {
        if ((mVSurface != null) && mVSurface.isRecord()) {
            mVSurface.stopRecord();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            updateRecStatus();
            String strEncFilename = mVSurface.getLastEncodeFilename();
            File mFile = new File(strEncFilename);
            BKFileFinderAdaptor.addSingleItem(mFile.getParent(), strEncFilename, mFile.length());
            if ((MainActivity.g_main != null) && (MainActivity.g_main.adapter != null)) {
                MainActivity.g_main.adapter.setPath(MainActivity.g_main.adapter.getFilelistType() == 1 ? BKFileFinderAdaptor.TAG_EMPTY : BKTools.getOnlyFilepath(strEncFilename));
                BKTools.BKMetaData mMeta = MainActivity.g_main.adapter.getItemFromFilename(strEncFilename);
                if (mMeta != null) {
                    popupFileproperty(mMeta);
                }
            }
        }
    }

    /**
     * Cancels any pending show and hide so new text replaces the old and its 1000 ms timer
     * restarts.
     */
    public void showOverlayText(String infoText, int textType) {
        mHandler.removeMessages(MSG_DISPLAY_OVERLAY_TEXTINFO);
        mHandler.removeMessages(MSG_DISPLAY_OVERLAY_TEXTINFOHIDE);
        Message msg = new Message();
        msg.what = MSG_DISPLAY_OVERLAY_TEXTINFO;
        msg.obj = infoText;
        msg.arg1 = textType;
        mHandler.sendMessage(msg);
        mHandler.sendEmptyMessageDelayed(MSG_DISPLAY_OVERLAY_TEXTINFOHIDE, 1000);
    }

    /**
     * Swing pose entry state: the current step and the four times captured from getCurrentTime.
     */
    int nSwingSetStep = 1;
    long lSwingPose01 = 0;
    long lSwingPose02 = 0;
    long lSwingPose03 = 0;
    long lSwingPose04 = 0;
    /**
     * Whether the mask shape is used; starts true.
     */
    boolean bUsesMask = true;
    /**
     * Section repeat step and its start and end times.
     */
    int nSectionSetStep = 1;
    long lSectionPose01 = 0;
    long lSectionPose02 = 0;
    /**
     * Auto values from the last getAutoParameters run, in the order samplerate1, refinterval1,
     * samplerate2, refinterval2, samplerate3, refinterval3; the sensitivity sliders offset from
     * them. Static, so every pose dialog shares them.
     */
    static int[] nAuto_SampleRateValues = new int[6];

    /**
     * Grabs the current frame and paints the drawing overlay onto it, scaled from view pixels to
     * frame pixels; returns null for a missing or empty frame.
     */
    public Bitmap getCaptureToBitmap() {
        Bitmap bmp = mVSurface.getFrameToBitmap(-1, -1);
        if ((bmp == null) || (bmp.getWidth() < 1) || (bmp.getHeight() < 1)) {
            Log.e(TAG, "getCaptureToBitmap failed");
            return (null);
        }
        if (mDrawLayerView != null) {
            final Canvas canvas = new Canvas(bmp);
            final Bitmap overBmp = mDrawLayerView.getBitmap();
            if ((overBmp != null) && (overBmp.getWidth() >= 1) && (overBmp.getHeight() >= 1)) {
                Paint defPaint = new Paint();
                defPaint.setAntiAlias(true);
                defPaint.setFilterBitmap(true);
                defPaint.setDither(true);
                RectF destRect = mVSurface.getDrawDestRect();

                // The scale is frame size over destination rect size: a 1920 px frame shown 960 px
                // wide gives 2, so the overlay is drawn twice as wide, and a rect left of -100
                // places it at x = 200.
                float afterW = (((float) bmp.getWidth()) / (destRect.width())) * overBmp.getWidth();
                float afterH = (((float) bmp.getHeight()) / destRect.height()) * overBmp.getHeight();
                float dL = (((float) bmp.getWidth()) / (destRect.width())) * (-destRect.left);
                float dT = (((float) bmp.getHeight()) / destRect.height()) * (-destRect.top);
                canvas.drawBitmap(overBmp, new Rect(0, 0, overBmp.getWidth(), overBmp.getHeight()),
                        new Rect((int) dL, (int) dT, (int) (dL + afterW), (int) (dT + afterH)), defPaint);
            }
        } else {
            // Without a draw layer the frame is fetched again with the same arguments.
            bmp = mVSurface.getFrameToBitmap(-1, -1);
        }
        return (bmp);
    }

    /**
     * Saves a frame with the overlay at the video's own size and returns its path, or an empty
     * string when no frame was grabbed or saving failed.
     */
    public String writeScreenCapture() {
        String strFilename = "";
        BKCore mBKCore = getBKCore(0);
        long lCurmsec = mBKCore.getCurrentTime();
        Bitmap mCaptBmp = getCaptureToBitmap();
        if (mCaptBmp != null) {
            strFilename = BKTools.getCaptureFilename(pMain, pMain.strFileURLMain, lCurmsec);
            Log.d(TAG, "capture bitmap info :" + mCaptBmp.getWidth() + ", " + mCaptBmp.getHeight() + ", name:" + strFilename);

            int nResizeWidth = 0;
            int nResizeHeight = 0;
            S_BKMEDIAINFO mInfo = new S_BKMEDIAINFO();
            mBKCore.getMediaInfo(mInfo);
            nResizeWidth = mInfo.width;
            nResizeHeight = mInfo.height;
            // A 1920x1080 video with rotation 90 is saved as 1080x1920.
            if ((mInfo.rotation == 90) || (mInfo.rotation == 270)) { // ROTATION
                nResizeWidth = mInfo.height;
                nResizeHeight = mInfo.width;
            }
            mCaptBmp = Bitmap.createScaledBitmap(mCaptBmp, nResizeWidth, nResizeHeight, true);

            boolean bSuccess = BKTools.saveBitmap(mCaptBmp, strFilename);
            mCaptBmp.recycle();
            if (!bSuccess) {
                strFilename = "";
            }

        }
        return (strFilename);
    }

    /**
     * Rounds to one decimal, so 0.96 becomes 1.0, and ignores calls when there is no main core.
     */
    public void changePlaySpeed(float newspeed) {
        BKCore mBKCore = getBKCore(0);
        if (mBKCore == null) {
            return;
        }
        newspeed = (float) (Math.round(newspeed * 10.0) / 10.0);
        mBKCore.setPlaySpeed(newspeed);
    }

    /**
     * Opens the property fragment in fragmentContainer on the back stack, so Back closes it
     * through onBackPressed.
     */
    public void popupFileproperty(BKTools.BKMetaData infoItem) {
        BKFilePropertyFragment mFragment = new BKFilePropertyFragment();
        mFragment.setItemdata(infoItem);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fileprop_open, R.anim.fileprop_close, R.anim.fileprop_open, R.anim.fileprop_close);
        ft.replace(R.id.fragmentContainer, mFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Same as popupFileproperty but commits allowing state loss, so it also runs after the state
     * has been saved; always returns null.
     */
    public View popupBigFilelist(BKFileFinderAdaptor.OnItemClickListener mListener) {
        BKBigfileFragment mFragment = new BKBigfileFragment(mListener);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.fileprop_open, R.anim.fileprop_close, R.anim.fileprop_open, R.anim.fileprop_close);
        ft.replace(R.id.fragmentContainer, mFragment);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        return (null);
    }

    /**
     * The loop runs once, for i = 1.
     */
    public void updateMaskEffect() {
        for (int i = 1; i < 2; i++) {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(i + BKBaseDrawView.CHANGE_MASK_EFFECT);
            }
        }
    }

    /**
     * Sizes a panel's item_property child for the rotation. At 90 or 270 it is 200 dp wide and the
     * screen height minus 200 dp (65 + 135) tall, so at density 3 on a 1080 px tall screen it is
     * 1080 - 600 = 480 px; otherwise it is 200 by 240 dp. A bmlistview inside gets the same
     * height.
     */
    void resizePropLayer(View writeLayout) {
        boolean bLandLeft = false;
        int nOrientation = BKTools.getRotation(this);
        if ((nOrientation == Surface.ROTATION_90) || (nOrientation == Surface.ROTATION_270)) {
            bLandLeft = true;
        }
        View mPropertyView = writeLayout.findViewById(R.id.item_property);
        ViewGroup.LayoutParams newlay = mPropertyView.getLayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int nScreenWidth = metrics.widthPixels;
        final int nScreenHeight = metrics.heightPixels;
        int nOffsetY = 0;
        if (!bLandLeft) {
            newlay.width = dpToPx(200);
            newlay.height = dpToPx(160 + 80);
        } else {
            nOffsetY += dpToPx(30 + 35);
            final ViewGroup rootLay = (ViewGroup) findViewById(R.id.rootview);
            nOffsetY += dpToPx(135);
            newlay.width = dpToPx(200);
            newlay.height = (nScreenHeight - nOffsetY);
        }
        mPropertyView.setLayoutParams(newlay);

        ListView mList = (ListView) writeLayout.findViewById(R.id.bmlistview);
        if (mList != null) {
            ViewGroup.LayoutParams listlay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, newlay.height);
            mList.setLayoutParams(listlay);
        }
    }

    /**
     * Binds one ghost slider row: type 0 starts at 100 and sets ghost alpha, types 1 and 2 start
     * at 50 and set ghost ext value 0. Progress maps to progress/100, so 35 sets 0.35; a second
     * row, if given, mirrors the progress.
     */
    void setGhostProgSetting(View viewItem, View viewItem2, int type) {
        View layGhostItem = viewItem;
        final TextView txtAlpha = (TextView) layGhostItem.findViewById(R.id.txtTextValue);
        final TextView txtTitle = (TextView) layGhostItem.findViewById(R.id.txtTextTitle);
        final ImageView imgText = (ImageView) layGhostItem.findViewById(R.id.imgText);
        SeekBar sbarAlpha = (SeekBar) layGhostItem.findViewById(R.id.seekbar);
        final View viewSearchSub = viewItem2;

        switch (type) {
            case 0: {
                txtTitle.setText(getString(R.string.menu_ghostalpha));
                imgText.setBackground(getResources().getDrawable(R.drawable.icon_alpha, null));
                sbarAlpha.setProgress(100);
                txtAlpha.setText("100");
            } break;
            case 1:
            case 2: {
                txtTitle.setText(getString(R.string.menu_ghostcolor));
                imgText.setBackground(getResources().getDrawable(R.drawable.icon_color, null));
                sbarAlpha.setProgress(50);
                txtAlpha.setText("50");
            } break;
        }
        sbarAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (type == 0) {
                    mVSurface.setGhostAlpha(progress / 100.f);
                } else {
                    mVSurface.setGhostExtValue(0, (progress / 100.f));
                }
                txtAlpha.setText(String.format("%d", progress));
                if (viewSearchSub != null) {
                    SeekBar sbarAlpha2 = (SeekBar) viewSearchSub.findViewById(R.id.seekbar);
                    sbarAlpha2.setProgress(progress);
                }

                Log.d(TAG, " setGhost Seek:" + type + ",  value : " + (progress / 100.f));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

    }

    /**
     * Pose set handed to MainActivity: the source file, an optional mask bitmap and the four pose
     * times.
     */
    public static class BKVideoPoseSet {
        public String strFilename;
        public String strOutFilename;
        public Bitmap mMaskExclude;
        public int nValue1;
        public int nValue2;
        public int nValue3;
        public int nValue4;
    }

    /**
     * Handler for the debug timer; it must be set before updateTimerThread is posted, since the
     * runnable posts itself again on it every 500 ms.
     */
    Handler mThreadDebuginfo = null;
    Runnable updateTimerThread = new Runnable() {
        public void run() {
            TextView txtDebuginfo = (TextView) findViewById(R.id.txtDebugInfo);
            txtDebuginfo.setText(makeDebugInfoString(getBKCore(0)));
            mThreadDebuginfo.postDelayed(this, 500);
        }
    };

    /**
     * Native objects are released before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        Log.d(BKBillingActivity.TAG, "onDestroy 1");
        closePlayer();
        Log.d(BKBillingActivity.TAG, "onDestroy 2");
        super.onDestroy();
        Log.d(BKBillingActivity.TAG, "onDestroy 3");
    }

    /**
     * Back first walks web history, then pops a fragment, then closes guide 1, guide 2 and the
     * draw layer, and only after that leaves the screen.
     */
    @Override
    public void onBackPressed() {
        WebView mWeb = (WebView) findViewById(R.id.webview);
        if ((mWeb != null) && mWeb.canGoBack()) {
            mWeb.goBack();
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            ft.commit();
            return;
        }
        if ((mPageGuide != null) && (mPageGuide.getVisibility() == View.VISIBLE)) {
            showControl(mPageGuide, false);
            return;
        }
        if ((mPageGuide02 != null) && (mPageGuide02.getVisibility() == View.VISIBLE)) {
            showControl(mPageGuide02, false);
            return;
        }
        if ((mDrawLayerView != null) && (mDrawLayerView.isVisibleLayer())) {
            BKBaseDrawView.showLayerAnim(mDrawLayerView, false);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Draws the fixed label in bold white with a black shadow onto a transparent bitmap just big
     * enough for it. Text size is the shorter side over 25, so 1920x1080 gives 43.2. Width is the
     * text width plus 10, height is twice -(ascent + descent) plus 10, and the baseline sits at
     * half that height plus 5.
     */
    public static Bitmap make_watermark(int nWidth, int nHeight) {
        int nMinSize = Math.min(nWidth, nHeight);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(nMinSize / 25.f);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(5.f, 2.f, 2.f, Color.BLACK);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        Paint.FontMetrics fm = paint.getFontMetrics();
        float fTextWidth = paint.measureText("iCLOO") + 10.f;
        float fTextHeight = -(fm.ascent + fm.descent) * 2.f + 10.f;
        int nBmpWidth = (int) fTextWidth;
        int nBmpHeight = (int) fTextHeight;
        Bitmap bmp = Bitmap.createBitmap(nBmpWidth, nBmpHeight, Bitmap.Config.ARGB_8888);
        Log.d(TAG, String.format("make_watermark  create %dx%d", nBmpWidth, nBmpHeight));
        if (bmp != null) {
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            canvas.drawText("iCLOO", 5.f, fTextHeight / 2.f + 5.f, paint);
        }
        return (bmp);
    }

    /**
     * Puts the memory figures from BKTools, divided by 1024 and labelled MB, above the core's log;
     * returns null when there is no core.
     */
    public static String makeDebugInfoString(BKCore mTools) {
        if (mTools == null) {
            return (null);
        }
        String strFormat = "-------------------------------------\n"
                + "1. Tot(Max) Memory : " + (int) (BKTools.ReadMaxMem(pMain) / 1024.f) + "MB\n"
                + "2. Available free Memory : " + (int) (BKTools.ReadAvailableMem(pMain) / 1024.f) + "MB\n"
                + "-------------------------------------\n"
                + mTools.getLogString();
        return (strFormat);
    }

    /**
     * Spreads items over a quarter circle of radius 220 from 90 to 180 degrees: with 4 items,
     * index 0 sits at (0, 220) and index 3 at (-220, 0), below and to the left in view
     * coordinates.
     */
    public PointF calcFABMenuPos(int index, int maxitem) {
        float fDegree = (90f / (maxitem - 1)) * index;
        fDegree = 90 + fDegree;
        double rad = Math.toRadians(fDegree);

        PointF mPos = new PointF();
        mPos.x = (float) Math.cos(rad) * 220f;
        mPos.y = (float) Math.sin(rad) * 220f;
        return (mPos);
    }

    boolean bExpandFAB = false;

    /**
     * Animates the fan buttons to their arc positions, or back to 0, over 180 ms and stores the
     * state for the next toggle.
     */
    public void expandFabMenu(boolean bExpand) {
        for (int i = 0; i < MAX_MENU_COUNT; i++) {
            final FloatingActionButton mFAB;
            switch (i) {
                case 1:         mFAB = (FloatingActionButton) findViewById(R.id.btnFABMenu2); break;
                case 2:         mFAB = (FloatingActionButton) findViewById(R.id.btnFABMenu3); break;
                case 3:         mFAB = (FloatingActionButton) findViewById(R.id.btnFABMenu4); break;
                case 4:         mFAB = (FloatingActionButton) findViewById(R.id.btnFABMenu5); break;
                default:        mFAB = (FloatingActionButton) findViewById(R.id.btnFABMenu1); break;
            }
            if (mFAB != null) {
                PointF mPos = calcFABMenuPos(i, MAX_MENU_COUNT);
                mFAB.animate().translationX((bExpand) ? mPos.x : 0).translationY((bExpand) ? mPos.y : 0).setDuration(180).start();
            }
        }
        bExpandFAB = bExpand;
    }

    /**
     * Runs the pose tracer on the calling thread until it ends, so callers use a worker thread. It
     * reports start and end to mHander as message 1 with arg1 1 and 3, which the pose dialog shows
     * as progress text. The output name comes from getPoseFilename; unless runPoseTrace returns 1,
     * that file is deleted and an empty string returned.
     */
    public static String runPoseTracer_new(String strSrcFilename, long pose1, long pose2, long pose3, long pose4, int samplerate1,
                                           int refinterval1, int samplerate2, int refinterval2, int samplerate3, int refinterval3, boolean bUsesSectino1,
                                           boolean bUsesSectino2, boolean bUsesSectino3, boolean bUsesVer2, Handler mHander, Bitmap mMask) {
        String strFilename = "";
        if (mBKSwingTrace == null) {
            mBKSwingTrace = new BKSwingTrace();
        }
        if (mHander != null) {
            mHander.sendMessage(Message.obtain(mHander, MSG_START_MEDIA, 1, 0));
        }
        // Clear any watermark left from an earlier run, then add one only for users without the
        // remove-watermark item.
        mBKSwingTrace.setWatermark(null);

        if (!BKBillingActivity.isCanUses(BKBillingActivity.ITEM_PREG_REMOVE_WATERMARK)) {
            Bitmap mWaterBmp = BKTools.loadBitmap(MainActivity.g_main, R.drawable.watermark2);
            mBKSwingTrace.setWatermark(mWaterBmp);
        }
        // Progress from the native tracer reaches the dialog through BKSwingTrace's static
        // handler.
        BKSwingTrace.mHandler = mHander;
        Log.d(BKVideoBaseActivity.TAG, "Pose setBitmask :" + mMask);
        mBKSwingTrace.setBitmask(mMask);

        S_BKSWINGINFO mInfo = new S_BKSWINGINFO();
        mInfo.samplerate1 = samplerate1;
        mInfo.samplerate2 = samplerate2;
        mInfo.samplerate3 = samplerate3;
        mInfo.refinterval1 = refinterval1;
        mInfo.refinterval2 = refinterval2;
        mInfo.refinterval3 = refinterval3;
        mInfo.bUsesSectino1 = bUsesSectino1;
        mInfo.bUsesSectino2 = bUsesSectino2;
        mInfo.bUsesSectino3 = bUsesSectino3;
        mInfo.bUsesVer2 = bUsesVer2;

        strFilename = BKTools.getPoseFilename(MainActivity.g_main, strSrcFilename);

        String strAndroidID = BKTools.getAndroidID(MainActivity.g_main);
        boolean bIsPro = MainActivity.isCanUses(BKBillingActivity.ITEM_PREG_USES_PRODOWNLOAD);
        mBKSwingTrace.setEncDecKey(strAndroidID, bIsPro ? "PRO" : "");
        int nRet = mBKSwingTrace.runPoseTrace(strSrcFilename, strFilename, pose1, pose2, pose3, pose4, mInfo);
        if (nRet != 1) {
            File mFile = new File(strFilename);
            mFile.delete();
            strFilename = "";
        }
        if (mHander != null) {
            mHander.sendMessage(Message.obtain(mHander, MSG_START_MEDIA, 3, 0));
        }
        return (strFilename);
    }

    /**
     * Shows the pose-trace dialog. It opens in a prepare state with Make disabled while a worker
     * thread computes auto parameters; message 10 fills them in and enables Make. Make runs the
     * tracer on another worker thread, and message 3 adds the result to the file list.
     */
    public static void popup_makePoseTracer(Context ac, final String strSrcFilename, final Bitmap mMask, int pose1, int pose2, int pose3, int pose4) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ac);
        alert.setTitle(R.string.title_posetracer);
        LayoutInflater vi = (LayoutInflater) ac.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogview = vi.inflate(R.layout.popup_swingtrace, null);
        ImageView mImageView = (ImageView) dialogview.findViewById(R.id.imageView);
        mImageView.setImageResource(R.drawable.preview_item_protector);
        final AdView mAdView = (AdView) dialogview.findViewById(R.id.adView);
        MainActivity.popupSwingAd(mAdView);
        dialogview.findViewById(R.id.adViewTop).setVisibility(View.GONE);
        // The handler is bound to the thread that calls this method, which must have a looper.
        final Handler mHander = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Message 1: arg1 1 switches to the progress layout and relabels Make as
                    // cancel, 2 shows a step number from arg2, 3 the done text, and -1 the error
                    // text.
                    case 1: {
                        int nValue = msg.arg1;
                        String strDesc = "";
                        switch (nValue) {
                            case 1: {
                                strDesc = dialogview.getResources().getString(R.string.swing_progress_01);
                                dialogview.findViewById(R.id.laySwingProperty).setVisibility(View.GONE);
                                dialogview.findViewById(R.id.laySwingProgress).setVisibility(View.VISIBLE);
                                ((Button) dialogview.findViewById(R.id.btnMake)).setText(R.string.cancel);
                            } break;
                            case 2: {
                                strDesc = String.format("%s %d", dialogview.getResources().getString(R.string.swing_progress_02), msg.arg2);
                            } break;
                            case 3: {
                                strDesc = dialogview.getResources().getString(R.string.swing_progress_03);
                            } break;
                            case -1: {
                                strDesc = dialogview.getResources().getString(R.string.swing_progress_04);
                            } break;
                        }
                        ((TextView) dialogview.findViewById(R.id.txtLog)).setText(strDesc);
                    } break;
                    case 2: {
                        String strDesc = String.format("%d / %d", msg.arg1, msg.arg2);
                        // Percent is done over total: 30 of 120 gives 25%.
                        int nPercent = (int) ((((float) msg.arg1 / (float) msg.arg2) * 100f));
                        String strPer = String.format("%d%%", nPercent);
                        ((TextView) dialogview.findViewById(R.id.txtLog)).setText(strDesc);
                        ((TextView) dialogview.findViewById(R.id.txtPercent)).setText(strPer);
                        ((ProgressBar) dialogview.findViewById(R.id.progressBar)).setProgress(nPercent);

                        Bitmap mBmp = (Bitmap) msg.obj;
                        if (mBmp != null) {
                            ((ImageView) dialogview.findViewById(R.id.imageView)).setImageBitmap(mBmp);
                        }
                    } break;
                    // Adds the result to the file list; an empty name (a failed or cancelled trace)
                    // adds nothing. List type 1 resets the list to TAG_EMPTY, otherwise the output
                    // folder is shown. The property panel opens if the file is found.
                    case 3: {
                        String strRetFilename = (String) msg.obj;
                        if (strRetFilename.length() < 1) {
                            break;
                        }
                        File mFile = new File(strRetFilename);
                        BKFileFinderAdaptor.addSingleItem(mFile.getParent(), strRetFilename, mFile.length());
                        if (MainActivity.g_main.adapter.getFilelistType() == 1) {
                            MainActivity.g_main.adapter.setPath(BKFileFinderAdaptor.TAG_EMPTY);
                        } else {
                            MainActivity.g_main.adapter.setPath(BKTools.getOnlyFilepath(strRetFilename));
                        }

                        BKTools.BKMetaData mMeta = MainActivity.g_main.adapter.getItemFromFilename(strRetFilename);
                        if (mMeta != null) {
                            MainActivity.g_main.popupFileproperty(mMeta);
                        }
                    } break;
                    // Message 10 carries six auto values in the order SR1, RI1, SR2, RI2, SR3,
                    // RI3. They are stored for the sliders and shown in the fields when the layout
                    // has them; then the property layout appears and Make is enabled.
                    case 10: {
                        int[] nRetValus = (int[]) msg.obj;
                        for (int i = 0; i < 6; i++) {
                            nAuto_SampleRateValues[i] = nRetValus[i];
                        }
                        EditText mEdit = (EditText) dialogview.findViewById(R.id.editSR01);
                        if (mEdit != null) {
                            mEdit = (EditText) dialogview.findViewById(R.id.editSR01);
                            mEdit.setText(String.valueOf(nRetValus[0]));
                            mEdit = (EditText) dialogview.findViewById(R.id.editRI01);
                            mEdit.setText(String.valueOf(nRetValus[1]));
                            mEdit = (EditText) dialogview.findViewById(R.id.editSR02);
                            mEdit.setText(String.valueOf(nRetValus[2]));
                            mEdit = (EditText) dialogview.findViewById(R.id.editRI02);
                            mEdit.setText(String.valueOf(nRetValus[3]));
                            mEdit = (EditText) dialogview.findViewById(R.id.editSR03);
                            mEdit.setText(String.valueOf(nRetValus[4]));
                            mEdit = (EditText) dialogview.findViewById(R.id.editRI03);
                            mEdit.setText(String.valueOf(nRetValus[5]));
                        }
                        dialogview.findViewById(R.id.laySwingPrepare).setVisibility(View.GONE);
                        dialogview.findViewById(R.id.laySwingProperty).setVisibility(View.VISIBLE);
                        dialogview.findViewById(R.id.btnMake).setEnabled(true);
                    } break;
                }

            }
        };

        alert.setView(dialogview);
        alert.setCancelable(false);

        // The pose times prefill the fields when the layout has them.
        EditText mEdit = (EditText) dialogview.findViewById(R.id.editValue1);
        if (mEdit != null) {
            mEdit = (EditText) dialogview.findViewById(R.id.editValue1);
            mEdit.setText(String.valueOf(pose1));
            mEdit = (EditText) dialogview.findViewById(R.id.editValue2);
            mEdit.setText(String.valueOf(pose2));
            mEdit = (EditText) dialogview.findViewById(R.id.editValue3);
            mEdit.setText(String.valueOf(pose3));
            mEdit = (EditText) dialogview.findViewById(R.id.editValue4);
            mEdit.setText(String.valueOf(pose4));
        }
        final AlertDialog alertDialog = alert.create();
        dialogview.findViewById(R.id.btnMake).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Make is disabled at once so a second tap cannot start a second run.
                Log.d(BKBillingActivity.TAG, "Pose btnmake  clicked   brunPoseTracer:" + brunPoseTracer);
                ((Button) dialogview.findViewById(R.id.btnMake)).setEnabled(false);
                dialogview.findViewById(R.id.adViewTop).setVisibility(View.VISIBLE);
                new Thread(new Runnable() {
                    public void run() {
                        Log.d(BKBillingActivity.TAG, "Pose btnmake start thread");
                        EditText mEdit = (EditText) dialogview.findViewById(R.id.editValue1);
                        int nOffset01 = BKTools.StringToInt(mEdit.getText().toString());
                        mEdit = (EditText) dialogview.findViewById(R.id.editValue2);
                        int nOffset02 = BKTools.StringToInt(mEdit.getText().toString());
                        mEdit = (EditText) dialogview.findViewById(R.id.editValue3);
                        int nOffset03 = BKTools.StringToInt(mEdit.getText().toString());
                        mEdit = (EditText) dialogview.findViewById(R.id.editValue4);
                        int nOffset04 = BKTools.StringToInt(mEdit.getText().toString());

                        mEdit = (EditText) dialogview.findViewById(R.id.editSR01);
                        int nSampleRate1 = BKTools.StringToInt(mEdit.getText().toString());
                        mEdit = (EditText) dialogview.findViewById(R.id.editSR02);
                        int nSampleRate2 = BKTools.StringToInt(mEdit.getText().toString());
                        mEdit = (EditText) dialogview.findViewById(R.id.editSR03);
                        int nSampleRate3 = BKTools.StringToInt(mEdit.getText().toString());
                        mEdit = (EditText) dialogview.findViewById(R.id.editRI01);
                        int nRefInterval1 = BKTools.StringToInt(mEdit.getText().toString());
                        mEdit = (EditText) dialogview.findViewById(R.id.editRI02);
                        int nRefInterval2 = BKTools.StringToInt(mEdit.getText().toString());
                        mEdit = (EditText) dialogview.findViewById(R.id.editRI03);
                        int nRefInterval3 = BKTools.StringToInt(mEdit.getText().toString());
                        CheckBox mCheck = (CheckBox) dialogview.findViewById(R.id.checkBox1);
                        boolean bUsesSection1 = mCheck.isChecked();
                        mCheck = (CheckBox) dialogview.findViewById(R.id.checkBox2);
                        boolean bUsesSection2 = mCheck.isChecked();
                        mCheck = (CheckBox) dialogview.findViewById(R.id.checkBox3);
                        boolean bUsesSection3 = mCheck.isChecked();
                        boolean bUsesVer2 = true;

                        long lprev = System.currentTimeMillis();
                        // Waits until the trace ends; an empty result from a failed run still goes
                        // to message 3, which ignores it.
                        String strFilename = runPoseTracer_new(strSrcFilename, nOffset01, nOffset02, nOffset03, nOffset04, nSampleRate1, nRefInterval1, nSampleRate2, nRefInterval2, nSampleRate3, nRefInterval3, bUsesSection1, bUsesSection2, bUsesSection3, bUsesVer2, mHander, mMask);
                        long lCur = System.currentTimeMillis();
                        Log.d(BKBillingActivity.TAG, "PoseTrace check time  :" + (lCur - lprev));
                        BKTools.sendMediaScan(ac, strFilename);
                        alertDialog.dismiss();
                        if (mHander != null) {
                            mHander.sendMessage(Message.obtain(mHander, 3, strFilename));
                        }
                        Log.d(BKBillingActivity.TAG, "Pose btnmake end thread");
                    }
                }).start();
            }
        });
        SeekBar mSeekA = (SeekBar) dialogview.findViewById(R.id.seekSensitivity);
        mSeekA.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                // The sensitivity slider sets the three reference intervals from the auto values,
                // and only for user moves: position 0 subtracts 2, 1 subtracts 1, 2 keeps the
                // value, 3 adds 2, 4 adds 5, never below 1. With an auto value of 3, position 0
                // gives 1 and position 4 gives 8.
                EditText mEdit = (EditText) dialogview.findViewById(R.id.editRI01);
                int nValue = nAuto_SampleRateValues[1];
                switch (progress) {
                    case 0: {
                        nValue = Math.max((nValue - 2), 1);
                    } break;
                    case 1: {
                        nValue = Math.max((nValue - 1), 1);
                    } break;
                    case 2: {
                        nValue = Math.max(nValue, 1);
                    } break;
                    case 3: {
                        nValue = Math.max((nValue + 2), 1);
                    } break;
                    case 4: {
                        nValue = Math.max((nValue + 5), 1);
                    } break;
                }
                mEdit.setText(String.valueOf(nValue));
                mEdit = (EditText) dialogview.findViewById(R.id.editRI02);
                nValue = nAuto_SampleRateValues[3];
                switch (progress) {
                    case 0: {
                        nValue = Math.max((nValue - 2), 1);
                    } break;
                    case 1: {
                        nValue = Math.max((nValue - 1), 1);
                    } break;
                    case 2: {
                        nValue = Math.max(nValue, 1);
                    } break;
                    case 3: {
                        nValue = Math.max((nValue + 2), 1);
                    } break;
                    case 4: {
                        nValue = Math.max((nValue + 5), 1);
                    } break;
                }
                mEdit.setText(String.valueOf(nValue));
                mEdit = (EditText) dialogview.findViewById(R.id.editRI03);
                nValue = nAuto_SampleRateValues[5];
                switch (progress) {
                    case 0: {
                        nValue = Math.max((nValue - 2), 1);
                    } break;
                    case 1: {
                        nValue = Math.max((nValue - 1), 1);
                    } break;
                    case 2: {
                        nValue = Math.max(nValue, 1);
                    } break;
                    case 3: {
                        nValue = Math.max((nValue + 2), 1);
                    } break;
                    case 4: {
                        nValue = Math.max((nValue + 5), 1);
                    } break;
                }
                mEdit.setText(String.valueOf(nValue));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        SeekBar mSeekB = (SeekBar) dialogview.findViewById(R.id.seekSensitivity2);
        mSeekB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                // The same steps are applied to the three sample rates, starting from auto values
                // 0, 2 and 4.
                EditText mEdit = (EditText) dialogview.findViewById(R.id.editSR01);
                int nValue = nAuto_SampleRateValues[0];
                switch (progress) {
                    case 0: {
                        nValue = Math.max((nValue - 2), 1);
                    } break;
                    case 1: {
                        nValue = Math.max((nValue - 1), 1);
                    } break;
                    case 2: {
                        nValue = Math.max(nValue, 1);
                    } break;
                    case 3: {
                        nValue = Math.max((nValue + 2), 1);
                    } break;
                    case 4: {
                        nValue = Math.max((nValue + 5), 1);
                    } break;
                }
                mEdit.setText(String.valueOf(nValue));
                mEdit = (EditText) dialogview.findViewById(R.id.editSR02);
                nValue = nAuto_SampleRateValues[2];
                switch (progress) {
                    case 0: {
                        nValue = Math.max((nValue - 2), 1);
                    } break;
                    case 1: {
                        nValue = Math.max((nValue - 1), 1);
                    } break;
                    case 2: {
                        nValue = Math.max(nValue, 1);
                    } break;
                    case 3: {
                        nValue = Math.max((nValue + 2), 1);
                    } break;
                    case 4: {
                        nValue = Math.max((nValue + 5), 1);
                    } break;
                }
                mEdit.setText(String.valueOf(nValue));
                mEdit = (EditText) dialogview.findViewById(R.id.editSR03);
                nValue = nAuto_SampleRateValues[4];
                switch (progress) {
                    case 0: {
                        nValue = Math.max((nValue - 2), 1);
                    } break;
                    case 1: {
                        nValue = Math.max((nValue - 1), 1);
                    } break;
                    case 2: {
                        nValue = Math.max(nValue, 1);
                    } break;
                    case 3: {
                        nValue = Math.max((nValue + 2), 1);
                    } break;
                    case 4: {
                        nValue = Math.max((nValue + 5), 1);
                    } break;
                }
                mEdit.setText(String.valueOf(nValue));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        dialogview.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Close stops any running trace and dismisses the dialog.
                brunPoseTracer = true;
                if (mBKSwingTrace != null) {
                    mBKSwingTrace.stopPoseTrace();
                }
                alertDialog.dismiss();
            }
        });
        // Start in the prepare layout with Make disabled until message 10 arrives.
        dialogview.findViewById(R.id.laySwingPrepare).setVisibility(View.VISIBLE);
        dialogview.findViewById(R.id.laySwingProperty).setVisibility(View.GONE);
        dialogview.findViewById(R.id.laySwingProgress).setVisibility(View.GONE);
        dialogview.findViewById(R.id.btnMake).setEnabled(false);
        // Auto parameters come from a separate BKSwingTrace instance, not the shared one; each
        // value starts at 1 before it is replaced.
        new Thread(new Runnable() {
            public void run() {
                S_BKSWINGINFO mInfo = new S_BKSWINGINFO();
                BKSwingTrace mBKSwing = new BKSwingTrace();
                mBKSwing.getAutoParameters(strSrcFilename, pose1, pose2, pose3, pose4, mInfo);
                Log.d(BKBillingActivity.TAG, String.format("BKSwingTrace  SetTime (time): %d,%d,%d,%d", pose1, pose2, pose3, pose4));

                int[] nRetValus = new int[6];
                for (int i = 0; i < 6; i++) {
                    nRetValus[i] = 1;
                }
                nRetValus[0] = mInfo.samplerate1;
                nRetValus[1] = mInfo.refinterval1;
                nRetValus[2] = mInfo.samplerate2;
                nRetValus[3] = mInfo.refinterval2;
                nRetValus[4] = mInfo.samplerate3;
                nRetValus[5] = mInfo.refinterval3;
                Log.d(TAG, String.format("BKSwingTrace  getAutoParameters  :%d,%d, %d,%d, %d,%d", nRetValus[0], nRetValus[1], nRetValus[2], nRetValus[3], nRetValus[4], nRetValus[5]));
                if (mHander != null) {
                    mHander.sendMessage(Message.obtain(mHander, 10, nRetValus));
                }
            }
        }).start();
        dialogview.setKeepScreenOn(true);
        alertDialog.show();
    }

    /**
     * Posts one file as a multipart form part named bitmap with the file name bitmap.bmp, using
     * the fixed boundary *****, and returns the response body with each line ended by a newline.
     * The whole file is read into memory first. Each stage catches its own exceptions, prints them
     * and goes on.
     */
    public static String reqURLPost(String urlServer, String strFilename) {
        String strReturn = "";
        HttpURLConnection connection = null;
        DataOutputStream outputStream = null;
        String pathToOurFile = strFilename;
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";
        try {
            URL url = new URL(urlServer);
            connection = (HttpURLConnection) url.openConnection();

            connection.setUseCaches(false);
            connection.setDoOutput(true);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (ProtocolException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        try {
            outputStream = new DataOutputStream(connection.getOutputStream());
            // Part header: the boundary line, Content-Disposition, then the blank line that
            // separates the headers from the data.
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + "bitmap" + "\";filename=\"" + "bitmap.bmp" + "\"" + lineEnd);
            outputStream.writeBytes(lineEnd);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        File mFile = new File(pathToOurFile);
        byte[] buffer = new byte[(int) mFile.length()];
        try {
            BufferedInputStream fileInputStream = new BufferedInputStream(new FileInputStream(mFile));
            fileInputStream.read(buffer, 0, buffer.length);
            fileInputStream.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        try {
            outputStream.write(buffer);
            outputStream.writeBytes(lineEnd);
            // The closing boundary has -- on both sides.
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            outputStream.flush();
            outputStream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        StringBuilder mContentString = new StringBuilder();

        try {
            BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
            BufferedReader mReader = new BufferedReader(new InputStreamReader(bis));
            String sLine = mReader.readLine();
            while (sLine != null) {
                mContentString.append(sLine).append("\n");
                sLine = mReader.readLine();
            }
            mReader.close();
        } catch (IOException exb) {
            exb.printStackTrace();
        }

        strReturn = mContentString.toString();
        connection.disconnect();
        return (strReturn);
    }

    /**
     * Posts strGets and then strPosts written one after the other with nothing between them, and
     * returns the response lines joined by newlines; any IOException gives an empty string.
     */
    public static String requestURL2(String strURL, String strGets, String strPosts) {
        Log.d("URLTEST", " requestURL :" + strURL);
        URL url;
        String response = "";
        try {
            url = new URL(strURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data");
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(strGets);
            wr.write(strPosts);
            wr.flush();
            wr.close();

            InputStreamReader isr = new InputStreamReader(conn.getInputStream());
            BufferedReader br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
            response = sb.toString();
            isr.close();
            br.close();
        } catch (IOException e) {
        }

        return (response);
    }

    /**
     * Opens the crop page over the video. OK captures the current frame, cuts out the rectangle of
     * crop object 0, saves it as croptemp.jpg in the private folder and asks mHandler to show the
     * ghost request popup.
     */
    public void runMakeBIGImage() {
        final BKBaseDrawView mView = (BKBaseDrawView) findViewById(R.id.layCropDrawView);
        mPageCrop.setVisibility(View.VISIBLE);
        mPageCrop.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mPageCrop.findViewById(R.id.btnCropOk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mPageCrop.setVisibility(View.GONE);
                mVSurface.setCapture(new BKGLSurfaceViewCapturable.OnCaptureListener() {
                    public void onComplete(Bitmap bmp) {
                        BKObjectItem mObj = mView.getObject(0);
                        if (mObj != null) {
                            Rect mRect = mObj.getCrop();
                            Log.d(TAG, "CROP BITMAP : " + mRect);
                            // The crop rectangle is used in the captured bitmap's pixel
                            // coordinates.
                            Bitmap cropBmp = Bitmap.createBitmap(bmp, mRect.left, mRect.top, mRect.width(), mRect.height());
                            final String strFilename = BKTools.getPrivatePath(getApplicationContext()) + "/croptemp.jpg";
                            boolean bRet = BKTools.saveBitmap(cropBmp, strFilename);
                            Log.d(TAG, "CROP BITMAP  filename : " + strFilename + ",  strFileTitle:" + strFileTitle + ", bitmap:" + bRet);
                            mHandler.sendMessage(Message.obtain(mHandler, MSG_MAKE_GHOSTPOPUP, 0, 0, strFilename));
                        }
                    }

                    public void onError(int nErrorCode) {}
                });

            }
        });
        mPageCrop.findViewById(R.id.btnCropCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mPageCrop.setVisibility(View.GONE);
            }
        });

        // On first use the crop shape is added after 100 ms, once the page has been made visible,
        // with a locked aspect rate of 1 and a translucent fill.
        if (mView.getObjectSize() < 1) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mView.bUsingClip = true;
                    int width = mView.getWidth();
                    int height = mView.getHeight();
                    Log.d(TAG, "WEIGHT  :" + width + ", HEIGHT  :" + height);

                    BKObjectItem mPoint = mView.addNewObject(0, 1 /* ShapeType */);
                    mPoint.nLockRate = 1;
                    mPoint.fShapeAlpha = 0.3f;
                    mPoint.fShapeStokeAlpha = 1.f;
                    mPoint.fShapeWidth = 1.f;
                    mPoint.nShapeColor = 0x50000000;
                }
            }, 100);
        }
    }

    /**
     * Asks which request to send for the cropped image. OK starts the upload on an AsyncTask after
     * 10 ms and closes the dialog; the result returns to mHandler as MSG_RESPONSE_MESSAGE.
     */
    public void popup_reqMakeGhost(final Context ac, final String strBitmapfile) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ac);
        LayoutInflater vi = (LayoutInflater) ac.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogview = vi.inflate(R.layout.popup_buyghost, null);

        alert.setView(dialogview);
        final AlertDialog alertDialog = alert.create();
        dialogview.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        dialogview.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        dialogview.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // The second radio button sends price 1; any other choice sends 0.
                                final int nCheckId = ((RadioGroup) dialogview.findViewById(R.id.chkPrice1)).getCheckedRadioButtonId();
                                int nRetCode = 0;
                                switch (nCheckId) {
                                    case R.id.chkPrice12: {
                                        nRetCode = reqMakeGhost(1, strBitmapfile);
                                    } break;
                                    default: {
                                        nRetCode = reqMakeGhost(0, strBitmapfile);
                                    } break;
                                }
                                mHandler.sendMessage(Message.obtain(mHandler, MSG_RESPONSE_MESSAGE, nRetCode, 0, null));
                                return null;
                            }
                        }.execute();
                    }
                }, 10);
                alertDialog.dismiss();
            }
        });

        BKRadioButton button1 = (BKRadioButton) dialogview.findViewById(R.id.chkPrice11);
        button1.setTextColor(ac.getColor(R.color.colorActionbarTitle), ac.getColor(R.color.colorFocus));
        button1.setString("", "0포인트", "미리보기");
        BKRadioButton button2 = (BKRadioButton) dialogview.findViewById(R.id.chkPrice12);
        button2.setTextColor(ac.getColor(R.color.colorActionbarTitle), ac.getColor(R.color.colorFocus));
        button2.setString("", "50포인트", "유료");
        alertDialog.show();
    }

    /**
     * Uploads the cropped image with a signed JSON request and returns the server's return code,
     * or -1 on IOException.
     */
    public int reqMakeGhost(int nPrice, String strBitmapfile) {
        int nRetCode = 0;
        String charset = "UTF-8";
        File uploadFile1 = new File(strBitmapfile);
        String requestURL = MainActivity.mDeviceInfo.ghost_upload_url;

        try {
            BKMultipartUtility multipart = new BKMultipartUtility(requestURL, charset);

            multipart.addHeaderField("User-Agent", "CodeJava");
            multipart.addHeaderField("Test-Header", "Header-Value");

            // The title is URL-encoded before it goes into the JSON, and BKTools.makeAuthString
            // wraps the whole JSON for the authinfo field.
            String strParam = String.format("{ \"user_id\":\"%s\", \"uuid\":\"%s\",  \"package\":\"%s\", \"req_type\":\"%d\",  \"filename\":\"%s\" }",
                    "sample_user", getDeviceID(), BKTools.getPkgname(this), nPrice, URLEncoder.encode(strFileTitle));
            String strAuth = BKTools.makeAuthString(getBaseContext(), strParam);
            Log.d(TAG, "CROP BITMAP  param:" + strParam);
            multipart.addFormField("authinfo", strAuth);
            multipart.addFilePart("image", uploadFile1);

            // Each response line is decoded and parsed; a later line with a return field
            // overwrites an earlier one, and lines that fail to parse are skipped.
            for (String line : multipart.finish()) {
                try {
                    JSONObject mCheckObj = new JSONObject(BKTools.makeAuthResult(line));
                    nRetCode = BKTools.getJSONInt(mCheckObj, "return");
                    String strMessage = BKTools.getJSONString(mCheckObj, "retDesc");
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        } catch (IOException ex) {
            nRetCode = -1;
            System.err.println(ex);
        }
        return (nRetCode);
    }
}
