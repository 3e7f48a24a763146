/*
 * Draws a jog-wheel bitmap that turns with the finger and converts circular drags into signed
 * angle changes. The nested touch listener converts each touch point to an angle around the
 * centre, sets the view's rotation to it, and passes the shortest signed movement since a
 * reference event to onChangePosition. When play control is on and a BKCore is set, a tap in the
 * central box calls onClickJogCtrl instead of starting a drag. In that case onDraw also draws a
 * play-forward or play-backward button, chosen from the core's current speed.
 */
package kr.velrovio.iclooplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import kr.velrovio.core.BKCore;

public class BKJogCtrlView extends FrameLayout {
    final static String TAG = BKJogCtrlView.class.getSimpleName();

    /**
     * Degrees applied to the wheel bitmap in onDraw; the listener sets it to the finger's current
     * angle, from 0 up to but not including 360.
     */
    public float fAngleRotate = 0.f;

    /**
     * When true and a BKCore is set, the central box acts as a button and a play button is drawn
     * over the wheel.
     */
    public boolean USING_JOG_PLAYCONTROL = true;
    /**
     * These bitmaps are loaded on the first onDraw that needs them and then kept.
     */
    public Bitmap mBitmapJog = null;
    public Bitmap mBitmapJogPlayForward = null;
    public Bitmap mBitmapJogPlayBackward = null;

    private BKCore mBKCore = null;

    /**
     * The listener reaches its view through mJogCtrlParent; onChangePosition and onClickJogCtrl
     * are public hooks a subclass can override, and both return false by default.
     */
    public static class OnBKJogCtrlTouchListener implements View.OnTouchListener {
        /**
         * Copy of the event that movement is measured from; it is null while no drag is active, so
         * ACTION_MOVE does nothing.
         */
        MotionEvent motionEvent_start = null;
        BKJogCtrlView mJogCtrlParent = null;

        OnBKJogCtrlTouchListener(BKJogCtrlView jogCtrlParent) {
            mJogCtrlParent = jogCtrlParent;
        }

        /**
         * Returns the touch angle around the view centre in degrees, 0 at the top and rising
         * clockwise. The offsets are centre minus touch, and adding 3π/2 to atan2 moves zero to
         * the top. In a 200x200 view, touch (100,0) gives x 0 and y 100, so π/2 + 3π/2 = 2π = 360,
         * and mod 360 gives 0. Touch (200,100) gives x -100 and y 0, so π + 3π/2 = 450, and mod
         * 360 gives 90.
         */
        float calcPosToAngle(View v, MotionEvent event){
            float x, y;
            x = (v.getWidth()/2)  - event.getX();
            y = (v.getHeight()/2) - event.getY();

            float fReturnAngle = 0.f;
            float fCalcAngle = (float)Math.acos(y/x);

            fReturnAngle = (float)(Math.atan2(y, x) + Math.PI + Math.PI / 2);
            fReturnAngle = fReturnAngle * 360 / ((float)Math.PI * 2.f);
            fReturnAngle = (fReturnAngle) % 360;
            return fReturnAngle;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
             // Both down actions run the same test: a touch strictly inside 15% of the width and
             // height either side of the centre counts as a click when play control is on and a
             // core is set. Any other touch starts a drag by copying the event and making the view
             // fully opaque.
             case MotionEvent.ACTION_POINTER_DOWN:
                if(mJogCtrlParent.USING_JOG_PLAYCONTROL && mJogCtrlParent.mBKCore != null
                        && event.getX() > (v.getWidth()/2)-(v.getWidth()*0.15f) && event.getX() < (v.getWidth()/2)+(v.getWidth()*0.15f)
                        && event.getY() > (v.getHeight()/2)-(v.getHeight()*0.15f) && event.getY() < (v.getHeight()/2)+(v.getHeight()*0.15f)){
                    onClickJogCtrl();
                    v.invalidate();
                } else {
                    motionEvent_start = MotionEvent.obtain(event);
                    v.setAlpha(1f);
                }
                return true;
            case MotionEvent.ACTION_DOWN:
                if(mJogCtrlParent.USING_JOG_PLAYCONTROL && mJogCtrlParent.mBKCore != null
                        && event.getX() > (v.getWidth()/2)-(v.getWidth()*0.15f) && event.getX() < (v.getWidth()/2)+(v.getWidth()*0.15f)
                        && event.getY() > (v.getHeight()/2)-(v.getHeight()*0.15f) && event.getY() < (v.getHeight()/2)+(v.getHeight()*0.15f)){
                    onClickJogCtrl();
                    v.invalidate();
                } else {
                    motionEvent_start = MotionEvent.obtain(event);
                    v.setAlpha(1f);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Clearing the reference ends the drag, and the view drops to 25% opacity until
                // the next touch.
                motionEvent_start = null;
                v.setAlpha(0.25f);
                return true;
            case MotionEvent.ACTION_MOVE:
                if(motionEvent_start == null) return true; /** scale 이벤트 등 motionEvent_start 가 비활성화 된 경우 무시 */

                // The exact-class check means the view follows the finger only when it is a plain
                // BKJogCtrlView; movement is still reported either way.
                if((BKJogCtrlView.class == v.getClass())) {
                    BKJogCtrlView jogctrl = (BKJogCtrlView) v;
                    if(jogctrl != null) {
                        jogctrl.fAngleRotate = calcPosToAngle(v, event);
                        jogctrl.invalidate();
                    }
                }

                float fStartAngle = calcPosToAngle(v, motionEvent_start);
                float fEndAngle = calcPosToAngle(v, event);
                float fMoveAngle = fEndAngle-fStartAngle;
                if(fMoveAngle == 0) return true;

                // This picks the shorter way round the circle. From 350 to 10 the raw move is
                // -340, the reverse is (360-340)*1 = 20, and 20 is smaller, so +20 is reported.
                float fReverseMoveAngle = (360-Math.abs(fMoveAngle)) * (fMoveAngle>0?-1.f:1.f);
                if(Math.abs(fMoveAngle) > Math.abs(fReverseMoveAngle)) fMoveAngle = fReverseMoveAngle;

                // If the hook returns true, this event becomes the new reference and the next move
                // reports only the new increment; otherwise each move reports the total since the
                // down event.
                if(onChangePosition(fMoveAngle, fEndAngle, fStartAngle)) {
                    /** 터치 이벤트 연동 */
                    motionEvent_start = MotionEvent.obtain(event);
                }

                return true;
            default:
                return true;
            }
        }

        public boolean onChangePosition(float fMoveAngle, float fCurAngle, float fLastAngle){
            Log.d("BKObjectView", "fMoveAngle:"+fMoveAngle);
            return false;
        }

        public boolean onClickJogCtrl(){
            return false;
        }
    }
    /**
     * Built during field initialisation, before any constructor body runs, so initCtrl can install
     * it.
     */
    OnBKJogCtrlTouchListener mTouchListener = new OnBKJogCtrlTouchListener(this);


    public BKJogCtrlView(Context context) {
        super(context);
        initCtrl();
    }

    public BKJogCtrlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCtrl();
    }

    public BKJogCtrlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initCtrl();
    }

    static public Bitmap loadBitmap(Context parent, int resid){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without density scaling, the bitmap keeps the resource's own pixel size; onDraw
        // stretches it to the view anyway.
        options.inScaled = false;
        return BitmapFactory.decodeResource(parent.getResources(), resid, options);
    }

    void initCtrl(){
        setOnTouchListener(mTouchListener);
        // FrameLayout, being a ViewGroup, skips onDraw by default; without this call the wheel
        // would never be drawn.
        setWillNotDraw(false);
    }

    public void setBKCore(BKCore bkCore) {
        mBKCore = bkCore;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.drawColor(Color.TRANSPARENT);

        Rect clip_rect = canvas.getClipBounds();
        Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        if(mBitmapJog == null )mBitmapJog = loadBitmap(this.getContext(), R.drawable.jog_shuttle);
        canvas.drawARGB(1, 1, 0, 0);
        // Translating to the centre, rotating, then translating back turns the wheel about the
        // middle of the clip bounds.
        canvas.translate(clip_rect.width()/2,clip_rect.height()/2);
        canvas.rotate(fAngleRotate);
        canvas.translate(-clip_rect.width()/2,-clip_rect.height()/2);
        canvas.drawBitmap(mBitmapJog, new Rect(0, 0, mBitmapJog.getWidth(), mBitmapJog.getHeight()), clip_rect, mBitmapPaint);
        // Restoring before the button is drawn keeps the button upright while the wheel turns.
        canvas.restore();

        Rect rect = null;
        if(USING_JOG_PLAYCONTROL && mBKCore != null) {
            if(mBitmapJogPlayForward == null) mBitmapJogPlayForward = loadBitmap(this.getContext(), R.drawable.btn_play);
            if(mBitmapJogPlayBackward == null) mBitmapJogPlayBackward = loadBitmap(this.getContext(), R.drawable.btn_playback);
            // The button fills the middle 60%: a 200x200 clip gives the rect (40,40,160,160).
            rect = new Rect(clip_rect);
            rect.left += clip_rect.width()*0.2f;
            rect.top += clip_rect.height()*0.2f;
            rect.right -= clip_rect.width()*0.2f;
            rect.bottom -= clip_rect.height()*0.2f;
            if(mBKCore.getPlaySpeed() > 0f) /** 정방향 재생: 역방향 버튼 표시 */ {
                canvas.drawBitmap(mBitmapJogPlayBackward, new Rect(0, 0, mBitmapJogPlayBackward.getWidth(), mBitmapJogPlayBackward.getHeight()), rect, mBitmapPaint);
            } else {
                // A paused core (speed 0) and reverse play both show the forward button.
                canvas.drawBitmap(mBitmapJogPlayForward, new Rect(0, 0, mBitmapJogPlayForward.getWidth(), mBitmapJogPlayForward.getHeight()), rect, mBitmapPaint);
            }
        }
    }
}
