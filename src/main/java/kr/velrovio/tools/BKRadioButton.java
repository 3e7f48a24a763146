/*
 * Draws up to three extra centered text lines on top of the normal RadioButton rendering.
 * setString supplies the texts and setTextColor supplies the two colors. onDraw sizes the lines at
 * half, full and two thirds of the button's text size and skips any line that is null or empty.
 * The setters do not trigger a redraw themselves.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class BKRadioButton extends RadioButton {
    /**
     * Filled on the first draw; 0 means not yet read.
     */
    float density = 0;
    public BKRadioButton(Context context) {
        super(context);
    }

    public BKRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BKRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    String strDesc1;
    String strDesc2;
    String strDesc3;

    public void setString(String strMessage1, String strMessage2, String strMessage3){
        strDesc1 = strMessage1;
        strDesc2 = strMessage2;
        strDesc3 = strMessage3;
    }


    public void setStringTitle(String strMessage){
    }

    int mColor;
    int mColor2;

    /**
     * This two-argument overload sits beside TextView's setTextColor(int). The first color is for
     * the top line and the second for the other two. Until it is called both are 0, which is fully
     * transparent, so the lines do not show.
     */
    public void setTextColor(int nColor, int nColor2){
        mColor = nColor;
        mColor2 = nColor2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //textsize 재조절
        Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
        // Example: a text size of 30px gives 15px for the top line, 30px for the middle line and
        // 20px for the bottom line.
        paint.setTextSize(getTextSize()/2);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(mColor);
        paint.setTypeface( Typeface.create(Typeface.DEFAULT, Typeface.BOLD) );

        Paint textPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        textPaint.setTextSize(getTextSize());
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(mColor2);

        Paint textPaint2 = new Paint( Paint.ANTI_ALIAS_FLAG );
        textPaint2.setTextSize((getTextSize()/3)*2);
        textPaint2.setStyle(Paint.Style.FILL);
        textPaint2.setTextAlign(Paint.Align.CENTER);
        textPaint2.setColor(mColor2);

        if(density == 0)
            density = getResources().getDisplayMetrics().density;
        // A 10dp margin in pixels: at density 2.0 this is 20px, and half of it is added below the
        // top edge.
        float textmargin_y = Math.round(10 * density);

        // Lines are centered in the clip bounds, not in the view's own size.
        Rect r = canvas.getClipBounds();
        if(strDesc1 != null && strDesc1.length() > 0)
            canvas.drawText(strDesc1, r.centerX(), r.top + paint.getTextSize() + (textmargin_y/2), paint);
        if(strDesc2 != null && strDesc2.length() > 0)
            canvas.drawText(strDesc2, r.centerX(), r.centerY(), textPaint);
        // The bottom baseline sits two middle-line sizes below the vertical center, e.g. 60px
        // lower at a text size of 30px.
        if(strDesc3 != null && strDesc3.length() > 0)
            canvas.drawText(strDesc3, r.centerX(), r.centerY()+((textPaint.getTextSize())*2), textPaint2);
    }
}
