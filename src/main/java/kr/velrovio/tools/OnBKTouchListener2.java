/*
 * Touch listener that passes every event to a GestureDetector and a ScaleGestureDetector, and also
 * tracks single-finger moves itself. ACTION_DOWN resets the state and copies the press event. A
 * second finger marks the gesture as multi-touch and stops swipe handling. onMove routes each move
 * to one overridable hook, chosen at the first move past the slop. Subclasses override the empty
 * hooks. Their return values are ignored, except onScale's, which goes back to the
 * ScaleGestureDetector.
 */
package kr.velrovio.tools;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Turns touches into player callbacks: tap, double tap, pinch scale, drag while isDragMode, and
 * vertical swipes (left third brightness, middle third frame step, right third volume). Distances
 * are the finger's movement since the previous event, in pixels, down and right positive.
 */
public class OnBKTouchListener2 extends OnBKTouchListener {
    /**
     * Asked with the press event, at the first move past the slop, whether the gesture becomes a
     * drag instead of a swipe.
     */
    public interface OnCheckDragMode {
        boolean isDragMode(MotionEvent ev);
    }

    static final int SWIPE_NONE = 0;
    static final int SWIPE_BRIGHTNESS = 1;
    static final int SWIPE_STEP = 2;
    static final int SWIPE_VOLUME = 3;
    static final int SWIPE_DRAG = 4;

    OnCheckDragMode mCheckDragMode = null;
    GestureDetector mGesture = null;
    ScaleGestureDetector mScaleGesture = null;
    /**
     * A copy made with MotionEvent.obtain, because the framework may reuse the passed event object
     * after onTouch returns. It is replaced on the next press.
     */
    MotionEvent mDownEvent = null;
    /**
     * The live event, valid only during the current onTouch call. It is passed to onScale as e2.
     */
    MotionEvent mCurEvent = null;
    float fLastX, fLastY;
    /**
     * The product of every scale factor since the last ACTION_DOWN.
     */
    float fTotalScale = 1f;
    int nSwipeType = SWIPE_NONE;
    boolean bMultiTouch = false;
    int nViewWidth = 0;

    public OnBKTouchListener2(OnCheckDragMode checkDragMode) {
        mCheckDragMode = checkDragMode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Both detectors need a Context, so they are built lazily from the first view touched.
        if (mGesture == null) {
            mGesture = new GestureDetector(v.getContext(), new GestureDetector.SimpleOnGestureListener() {
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    onTapUp(e, bMultiTouch);
                    return (true);
                }

                public boolean onDoubleTapEvent(MotionEvent e) {
                    if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                        onDoubleTapUp(e, bMultiTouch);
                    }
                    return (true);
                }
            });
            mScaleGesture = new ScaleGestureDetector(v.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                public boolean onScale(ScaleGestureDetector detector) {
                    // A factor of 1.1 gives a relative change of 0.1, and two such steps make
                    // fTotalScale 1.21. x and y receive the same values because the detector
                    // reports a single span.
                    float fRelative = detector.getScaleFactor() - 1f;
                    fTotalScale *= detector.getScaleFactor();
                    return (OnBKTouchListener2.this.onScale(fTotalScale, fTotalScale, fRelative, fRelative, mDownEvent, mCurEvent));
                }
            });
        }
        // The width is reread on every event, so the thirds used in onMove follow layout changes.
        nViewWidth = v.getWidth();
        mCurEvent = event;
        // The detectors see each event before the switch below. GestureDetector posts
        // onSingleTapConfirmed later, so that callback reads bMultiTouch as it stands at that
        // moment.
        mScaleGesture.onTouchEvent(event);
        mGesture.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mDownEvent = MotionEvent.obtain(event);
                fLastX = event.getX();
                fLastY = event.getY();
                fTotalScale = 1f;
                nSwipeType = SWIPE_NONE;
                bMultiTouch = false;
            } break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                // After a second finger lands, single-finger moves are ignored until the next
                // ACTION_DOWN, even once that finger lifts.
                bMultiTouch = true;
                nSwipeType = SWIPE_NONE;
            } break;
            case MotionEvent.ACTION_MOVE: {
                if (!bMultiTouch && (mDownEvent != null)) {
                    onMove(event);
                }
            } break;
        }
        return (true);
    }

    /**
     * The gesture type is fixed by the first move past the touch slop of 8 px.
     */
    void onMove(MotionEvent e2) {
        // dx and dy are measured from the last handled position. Movement inside the slop, or
        // while no type is chosen, is therefore carried into the first handled step.
        float dx = e2.getX() - fLastX;
        float dy = e2.getY() - fLastY;
        if (nSwipeType == SWIPE_NONE) {
            float fTotalX = e2.getX() - mDownEvent.getX();
            float fTotalY = e2.getY() - mDownEvent.getY();
            // The slop is measured from the press. A move of 5 px right and 6 px down is 7.8 px,
            // still under 8, so nothing happens.
            if (Math.hypot(fTotalX, fTotalY) < 8) {
                return;
            }
            // Drag mode takes priority over direction. Otherwise only a mostly vertical move picks
            // a type; a mostly horizontal move leaves SWIPE_NONE, so later moves are checked
            // again.
            if (mCheckDragMode != null && mCheckDragMode.isDragMode(mDownEvent)) {
                nSwipeType = SWIPE_DRAG;
            } else if (Math.abs(fTotalY) > Math.abs(fTotalX)) {
                float x = mDownEvent.getX();
                // The zone comes from the press x. In a 900 px view, x below 300 is brightness, x
                // above 600 is volume, and anything else is step.
                nSwipeType = (x < nViewWidth / 3f) ? SWIPE_BRIGHTNESS : ((x > nViewWidth * 2 / 3f) ? SWIPE_VOLUME : SWIPE_STEP);
            }
        }
        switch (nSwipeType) {
            case SWIPE_BRIGHTNESS: onBrightness(dx, dy, mDownEvent, e2); break;
            case SWIPE_VOLUME:     onVolume(dx, dy, mDownEvent, e2); break;
            case SWIPE_STEP:       onStepMove(dx, dy, mDownEvent, e2); break;
            case SWIPE_DRAG:       onDrag(e2.getX() - mDownEvent.getX(), e2.getY() - mDownEvent.getY(), dx, dy, mDownEvent, e2); break;
            default:               return;
        }
        // The last position updates only after a hook has run, so each hook call gets the movement
        // since the previous call.
        fLastX = e2.getX();
        fLastY = e2.getY();
    }

    public void onTapUp(MotionEvent e, boolean bMultiTouch) {
    }

    public void onDoubleTapUp(MotionEvent e, boolean bMultiTouch) {
    }

    public boolean onBrightness(float distanceX, float distanceY, MotionEvent e1, MotionEvent e2) {
        return (false);
    }

    public boolean onVolume(float distanceX, float distanceY, MotionEvent e1, MotionEvent e2) {
        return (false);
    }

    public boolean onStepMove(float distanceX, float distanceY, MotionEvent e1, MotionEvent e2) {
        return (false);
    }

    /**
     * distanceX/Y are measured from the press, vdistanceX/Y from the previous event.
     */
    public boolean onDrag(float distanceX, float distanceY, float vdistanceX, float vdistanceY, MotionEvent e1, MotionEvent e2) {
        return (false);
    }

    /**
     * scalex/y is the scale since the pinch began; x and y are this step's relative change (0.1 =
     * 10 percent larger).
     */
    public boolean onScale(float scalex, float scaley, float x, float y, MotionEvent e1, MotionEvent e2) {
        return (false);
    }
}
