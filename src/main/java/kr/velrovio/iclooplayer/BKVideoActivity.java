package kr.velrovio.iclooplayer;

import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import kr.velrovio.core.S_BKMEDIAINFO;

/**
 * Single-video player: the base player plus the BKPlayControl bar, which a tap shows or hides.
 */
public class BKVideoActivity extends BKVideoBaseActivity {
    static final int PLAYCONTROL_HIDE_DELAY = 5000;

    BKPlayControl mPlayControl = null;

    Runnable mHidePlayControl = new Runnable() {
        public void run() {
            showControl(mPlayControl, false);
        }
    };

    @Override
    public void initLayout() {
        findViewById(R.id.viewmode_jogshutle).setVisibility(View.VISIBLE);
        mPlayControl = new BKPlayControl(this, mHandler);
        mPlayControl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ((ViewGroup) findViewById(R.id.rootview)).addView(mPlayControl);
        mPlayControl.updateSubmenuLayout();
    }

    /**
     * Showing restarts the auto-hide timer, so every click on the bar keeps it up a while longer.
     */
    public void showPlayControl(boolean bShow) {
        mPlayControl.removeCallbacks(mHidePlayControl);
        showControl(mPlayControl, bShow);
        if (bShow) {
            mPlayControl.postDelayed(mHidePlayControl, PLAYCONTROL_HIDE_DELAY);
        }
    }

    @Override
    public void onRunPlayer(int nResult) {
        if (nResult == 0) {
            S_BKMEDIAINFO mInfo = new S_BKMEDIAINFO();
            getBKCore(0).getMediaInfo(mInfo);
            mPlayControl.updateDuration(mInfo.duration);
            showPlayControl(true);
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.error_open_video), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    void onGestureTapup(MotionEvent e1, boolean bMultiTouch) {
        showPlayControl(mPlayControl.getVisibility() != View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mPlayControl.updateSubmenuLayout();
    }
}
