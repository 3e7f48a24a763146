/*
 * Image view that sets up, once per instance, a software layer whose paint has a yellow shadow
 * layer with a radius of 12 and no offset. Every constructor calls initShadow.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class BKThumbView  extends AppCompatImageView {

    Paint              paint = null;

    public BKThumbView(Context context) {
        super(context);

        this.initShadow();
    }

    public BKThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.initShadow();
    }

    public BKThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.initShadow();
    }

    public void initShadow() {
        // The null check means that calling initShadow again changes nothing.
        if(paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShadowLayer(12f, 0, 0, Color.YELLOW);

            this.setLayerType(LAYER_TYPE_SOFTWARE, paint);

        }
    }

}
