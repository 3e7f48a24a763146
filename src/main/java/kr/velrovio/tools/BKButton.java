/*
 * A button drawn at full opacity when enabled and at 30% opacity when disabled; the alpha is
 * updated each time its drawable state changes. The XML constructor reads one string attribute,
 * but only to log it.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

public class BKButton extends AppCompatButton implements View.OnClickListener {
    static final String TAG = BKButton.class.getSimpleName();
    public BKButton(Context context) {
        super(context);
    }
    public BKButton(final Context context, AttributeSet attrs) {
        super(context, attrs);

        //속성을 얻어온다.
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{
                0
        });
        String strTextAttach = array.getString(0);
        // Recycled at once, since the string has already been copied out.
        array.recycle();

        Log.d(TAG, "strTextAttach :" + strTextAttach);

    }
    @Override
    protected void drawableStateChanged() {
        boolean enable = isEnabled();
        if (enable) {
            setAlpha(1.0f);
        }
        else {
            setAlpha(0.3f);
        }

        // The alpha is set before the base class refreshes its drawables, so one setEnabled call
        // updates both.
        super.drawableStateChanged();
    }

    void initLayout(Context context) {
    }
    @Override
    public void onClick(View view) {

    }
}
