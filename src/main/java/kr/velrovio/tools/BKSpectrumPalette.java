/*
 * Custom view that splits its width into equal cells, one per entry of COLORS, and draws each cell
 * as a filled circle. The cell matching nSelectedColor also gets a ring. When a finger lifts over
 * a cell, its x position maps to a cell index; that colour is stored, the view redraws, and the
 * listener is notified. setSelectedColor moves the ring without notifying the listener.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of colour cells. Touching a cell selects its colour and reports it to the listener; the
 * selected cell is drawn with a ring.
 */
public class BKSpectrumPalette extends View {
    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    static final int[] COLORS = {
            Color.WHITE, Color.LTGRAY, Color.GRAY, Color.BLACK, Color.RED, 0xffff8000,
            Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA
    };

    OnColorSelectedListener mListener = null;
    int nSelectedColor = Color.WHITE;
    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BKSpectrumPalette(Context context) {
        super(context);
    }

    public BKSpectrumPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        mListener = listener;
    }

    public void setSelectedColor(int color) {
        nSelectedColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With 11 colours in a view 330 px wide and 40 px tall, each cell is 30 px and the radius
        // is min(30, 40) * 0.4 = 12 px.
        float fCell = getWidth() / (float) COLORS.length;
        float fRadius = Math.min(fCell, getHeight()) * 0.4f;
        for (int i = 0; i < COLORS.length; i++) {
            float cx = fCell * (i + 0.5f);
            float cy = getHeight() / 2f;
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(COLORS[i]);
            canvas.drawCircle(cx, cy, fRadius, mPaint);
            // Alpha is forced to opaque on both sides, so a selected colour that differs only in
            // alpha still matches.
            if ((COLORS[i] | 0xff000000) == (nSelectedColor | 0xff000000)) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(fRadius * 0.25f);
                // The ring contrasts with its cell. A channel sum over 384, such as yellow at
                // 255+255+0 = 510, gets dark grey. A darker colour, such as blue at 255, gets
                // white.
                mPaint.setColor((Color.red(COLORS[i]) + Color.green(COLORS[i]) + Color.blue(COLORS[i]) > 384) ? Color.DKGRAY : Color.WHITE);
                canvas.drawCircle(cx, cy, fRadius * 0.8f, mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if ((event.getActionMasked() == MotionEvent.ACTION_UP) && (getWidth() > 0)) {
            // The index is x scaled by the cell count. At x = 100 in a 330 px view, 100 * 11 / 330
            // = 3.33, which truncates to 3 (black). Clamping keeps touches at or past the edges
            // inside the array.
            int index = (int) (event.getX() * COLORS.length / getWidth());
            index = Math.max(0, Math.min(COLORS.length - 1, index));
            setSelectedColor(COLORS[index]);
            if (mListener != null) {
                mListener.onColorSelected(COLORS[index]);
            }
        }
        // Returning true claims the whole gesture, so the later ACTION_UP reaches this view.
        return (true);
    }
}
