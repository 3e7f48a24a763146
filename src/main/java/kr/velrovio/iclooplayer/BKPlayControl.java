/*
 * Builds the playback control bar from the viewmode_playcontrol layout and connects it to the
 * activity's first BKCore. Transport and speed buttons go to onClick, which works out a new speed
 * or seek target; the mode and record buttons go to the activity's own listener. A self-reposting
 * runnable polls the core every 100 ms to update the time text and seek bar. The bar's units are
 * 100 ms, so progress is time divided by 100. bProgressTracking, shared by the seek bar listener
 * and the timer, stops the timer from moving the thumb during a drag.
 */
package kr.velrovio.iclooplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import kr.velrovio.core.BKCore;
import kr.velrovio.tools.BKTools;

public class BKPlayControl extends FrameLayout implements View.OnClickListener {
    public final static String TAG = BKPlayControl.class.getSimpleName();

    /**
     * Amount by which the speed up and speed down buttons change the speed's magnitude.
     */
    public final static float SPEED_INTERVAL = 0.1f;

    public final static int HIDE_CTRLBAR = 1;
    public final static int CHANGE_PLAYSPEED = 10;
    public final static int UPDATE_CURRENTTIME = 11;
    public final static int CHANGE_MODE_NORMAL = 20;
    public final static int HIDE_PROPERTY_VIEW = 4;
    public final static int UPDATE_MEDIALOAD = 30;

    public final static boolean USING_RECFILENAME_ORG = false;
    public final static boolean USING_NEWDRAWCAPTURE = true;
    public final static boolean USING_SEEK_TRACKING = false;

    private Context root_context = null;
    private BKVideoActivity root_activity = null;
    private Handler mHandler = null;

    /**
     * Always uses core index 0 of the hosting activity, and returns null when no activity is set.
     */
    private BKCore getBKCore(){
        if(root_activity==null) return null;
        return root_activity.getBKCore(0);
    }

    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds this
     * view.
     */
    private Handler mHandlerUpdatePos = new Handler();
    private Runnable updateTimerThread = new Runnable(){
        // Re-posts itself every 100 ms whether or not anything changed, until the view leaves its
        // window. It skips the update while the user drags the seek bar, so the thumb is not
        // pulled from under the finger. It also skips it when status is not 4 or 5.
        public void run()
        {
            /** Refresh the time display and seek bar every 100 ms */
            BKCore bkCore = getBKCore();
            if(bkCore != null && !bProgressTracking){
                int status = bkCore.getStatus();
                if(status == BKCore.BKSTATUS_E_PLAYING || status == BKCore.BKSTATUS_E_PAUSE) {
                    long time = bkCore.getCurrentTime();
                    String strHmsText = BKTools.getStringFromTime(time, true);
                    TextView textview = findViewById(R.id.textTime);
                    if (textview != null) {
                        textview.setText(strHmsText);
                    }
                    SeekBar seekbar = findViewById(R.id.controlbar_seekbar);
                    if (seekbar != null) {
                        // Progress is in 100 ms units: 65,432 ms becomes 654.
                        seekbar.setProgress((int) (time/100));
                    }
                }
            }
            mHandlerUpdatePos.postDelayed(this, 100);
        }
    };

    public BKPlayControl(BKVideoActivity parent, Handler handler) {
        // The application context serves both the view and the inflater; the activity is kept
        // separately for callbacks and listeners.
        super(parent.getApplicationContext());
        root_context = parent.getApplicationContext();
        root_activity = parent;
        mHandler = handler;
        LayoutInflater inflater = (LayoutInflater)root_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root makes the layout's widgets children of this view, so
        // findViewById here finds them.
        inflater.inflate(R.layout.viewmode_playcontrol, this);
        initButtonEvent();
        // Polling starts at once, even before the view is attached, and stops only when
        // onDetachedFromWindow removes the callback.
        mHandlerUpdatePos.postDelayed(updateTimerThread, 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without removing the callback, the runnable would keep re-posting itself and holding
        // this view after it leaves the screen.
        mHandlerUpdatePos.removeCallbacks(updateTimerThread);
        super.onDetachedFromWindow();
    }

    public void updateSubmenuLayout(){
        // Only portrait and landscape change anything; any other orientation leaves both buttons
        // as they are.
        int orientation = getResources().getConfiguration().orientation;
        switch( orientation )
        {
            case Configuration.ORIENTATION_PORTRAIT:
                findViewById(R.id.btnFABmodeColor).setVisibility(VISIBLE);
                findViewById(R.id.btnModeColor).setVisibility(GONE);
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                // INVISIBLE hides the floating button but keeps its space in the layout, unlike
                // GONE in the portrait case.
                findViewById(R.id.btnFABmodeColor).setVisibility(INVISIBLE);
                findViewById(R.id.btnModeColor).setVisibility(VISIBLE);
                break;
        }
    }

    private float fOldSeekingSpeed = 0f;
    void initButtonEvent(){

        SeekBar seekbar = findViewById(R.id.controlbar_seekbar);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The timer's own setProgress calls pass fromUser false, so only real drags reach
                // the activity here.
                if (fromUser) {
                    root_activity.showPlayControl((getVisibility() == View.VISIBLE));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pauses the timer's updates so it does not move the thumb while the user drags
                // it.
                bProgressTracking = true;
                root_activity.showPlayControl((getVisibility() == View.VISIBLE));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                BKCore bkCore = getBKCore();
                int progress = seekBar.getProgress();
                if (bkCore != null) {
                    // Converts progress back to milliseconds: progress 654 seeks to 65,400 ms.
                    long seekTime = progress * 100;
                    String seektime = BKTools.getStringFromTime(seekTime);
                    root_activity.showOverlayText(seektime, 0);
                    bkCore.seekTime(seekTime);
                }
                root_activity.showPlayControl((getVisibility() == View.VISIBLE));
                // The flag is cleared only after the seek call, so the timer's next update shows
                // the new position.
                bProgressTracking = false;
            }
        });

        findViewById(R.id.controlbar_bottom).setOnClickListener(this);   /** 탭 취소 */

        findViewById(R.id.btnPlay).setOnClickListener(this);
        findViewById(R.id.btnPlayBack).setOnClickListener(this);
        findViewById(R.id.btnPause).setOnClickListener(this);
        findViewById(R.id.btnStepBackward).setOnClickListener(this);
        findViewById(R.id.btnStepForward).setOnClickListener(this);
        findViewById(R.id.btnFastBackward).setOnClickListener(this);
        findViewById(R.id.btnFastForward).setOnClickListener(this);
        // These buttons go to the activity's shared listener rather than to this class's onClick.
        findViewById(R.id.btnModeColor).setOnClickListener(root_activity.mBKClickListen);
        findViewById(R.id.btnModeCapture).setOnClickListener(root_activity.mBKClickListen);
        findViewById(R.id.btnRecord).setOnClickListener(root_activity.mBKClickListen);
        findViewById(R.id.btnRecordPause).setOnClickListener(root_activity.mBKClickListen);
        findViewById(R.id.btnRecordResume).setOnClickListener(root_activity.mBKClickListen);
        findViewById(R.id.btnRecordStop).setOnClickListener(root_activity.mBKClickListen);
        findViewById(R.id.btnBack).setOnClickListener(root_activity.mBKClickListen);
        findViewById(R.id.btnModeBookmark).setOnClickListener(root_activity.mBKClickListen);
        findViewById(R.id.btnGuide).setOnClickListener(root_activity.mBKClickListen);
        findViewById(R.id.btnFABmodeColor).setOnClickListener(root_activity.mBKClickListen);

        findViewById(R.id.btnSpeedUp).setOnClickListener(this);
        findViewById(R.id.btnSpeedDown).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "btnClick id:"+v.getId());

        int id = v.getId();
        BKCore bkCore = getBKCore();
        // With no core, the click is ignored and showPlayControl is not called either.
        if(bkCore==null) return;

        switch(id){
            case R.id.btnPause:
                root_activity.changePlaySpeed(0f);
                break;

            case R.id.btnPlay:
                float speed1 = bkCore.getPlaySpeed();
                // Forward or paused speeds become 1.0; a reverse speed keeps its size but turns
                // forward, so -2 becomes 2.
                speed1 = speed1>=0.f?1.f:(speed1*-1.f);
                root_activity.changePlaySpeed(speed1);
                break;
            case R.id.btnSpeedUp:
                float speedup = bkCore.getPlaySpeed();
                // The speed grows in its current direction: 1.0 becomes 1.1, -1.0 becomes -1.1,
                // and 0 counts as forward and becomes 0.1.
                root_activity.changePlaySpeed(speedup + (speedup>=0.f?1f:-1f) * SPEED_INTERVAL);
                break;
            case R.id.btnSpeedDown:
                float speeddown = bkCore.getPlaySpeed();
                // The speed shrinks toward zero: 1.0 becomes 0.9 and -1.0 becomes -0.9. Zero
                // counts as forward, so 0 becomes -0.1.
                root_activity.changePlaySpeed(speeddown - (speeddown>=0.f?1f:-1f) * SPEED_INTERVAL);
                break;

            case R.id.btnPlayBack:
                float speed2 = bkCore.getPlaySpeed();
                // Paused or reverse speeds become -1.0; a forward speed keeps its size but turns
                // backward, so 1.5 becomes -1.5.
                speed2 = speed2<=0.f?-1.f:(speed2*-1.f);
                root_activity.changePlaySpeed(speed2);
                break;

            case R.id.btnFastForward:
            case R.id.btnFastBackward:
                if(bkCore != null) {
                    // The jump is the "setting_playseeking" preference in seconds, 10 by default.
                    // With that default, backward from 5,000 ms passes -5,000 to seekTime with no
                    // clamping here.
                    int intervalsec = MainActivity.getPref("setting_playseeking", 10);
                    long curTime = bkCore.getCurrentTime();
                    long seekingtime = curTime + (R.id.btnFastForward == v.getId() ? (intervalsec * 1000) : -(intervalsec * 1000));
                    String seektime = BKTools.getStringFromTime(seekingtime);
                    bkCore.seekTime(seekingtime);
                }
                break;
            case R.id.btnStepForward:
                // Stepping first sets the speed to 0 through the activity, then moves one step.
                root_activity.changePlaySpeed(0f);
                bkCore.moveStep(1);
                break;
            case R.id.btnStepBackward:
                root_activity.changePlaySpeed(0f);
                bkCore.moveStep(-1);
                break;
            default:
                break;
        }

        // Every handled click ends here, passing whether this bar is currently visible.
        root_activity.showPlayControl((getVisibility() == View.VISIBLE));
    }

    /**
     * True while the user drags the seek bar, set and cleared by its listener and read by the
     * timer.
     */
    boolean bProgressTracking = false;
    /**
     * Does the same update as the timer, but without checking the core's status or the tracking
     * flag.
     */
    public void updateTime(long time){
        String strHmsText = BKTools.getStringFromTime(time, true);
        TextView textview = findViewById(R.id.textTime);
        if(textview != null) {
            textview.setText(strHmsText);
        }
        SeekBar seekbar = findViewById(R.id.controlbar_seekbar);
        if (seekbar != null) {
            seekbar.setProgress((int) (time/100));
        }
    }

    public void updateDuration(long duration){
        SeekBar seekbar = findViewById(R.id.controlbar_seekbar);
        if(seekbar != null) {
            // The maximum uses the same 100 ms units as progress: a 90,000 ms duration gives a
            // maximum of 900.
            seekbar.setMax((int)(duration/100));
        }
        String strHmsText = BKTools.getStringFromTime(duration, true);
        TextView textview = findViewById(R.id.textDuration);
        if(textview != null) textview.setText(strHmsText);
    }
}
