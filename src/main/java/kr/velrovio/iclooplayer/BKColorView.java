/*
 * Holds five colour-adjustment values edited through five seek bars, as fractions from 0.0 to 1.0,
 * alongside a backup copy of them. Moving a bar updates the live value and sends CHANGE_COLOR to
 * the owner's Handler, which can read the live array through getColor(). Apply copies the live
 * values into the backup, and Cancel copies the backup back and redraws the bars. This gives the
 * panel a commit-or-revert model: nothing in the backup changes until save() runs.
 */
package kr.velrovio.iclooplayer;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class BKColorView extends FrameLayout implements View.OnClickListener{
    public static final int CHANGE_COLOR = 201;
    /**
     * Live values, one per seek bar, as progress divided by 100; getColor() hands out this same
     * array, so a caller always sees the current values.
     */
    private float fColor[] = new float[5];
    private float fColorFilter[] = new float[2];
    /**
     * Backup written by save() and read by restore(); it starts equal to the defaults set in
     * initButtonEvent().
     */
    private float fbkColor[] = new float[5];
    private float fbkColorFilter[] = new float[2];
    private Handler mHandler = null;
    public  float[] getColor() { return fColor; }
    public  float[] getColorFilter() { return fColorFilter; }

    // default color
    final int nColorDefaultValue[] = {50, 50,50,50,50};
    final int nColorMaxValue[] = {100, 100,100,100,100};

    public void save() {
        for (int i = 0; i < 5; i++)
            fbkColor[i] = fColor[i];
        for (int i = 0; i < 2; i++)
            fbkColorFilter[i] = fColorFilter[i];
    }

    public void restore() {
        for (int i = 0; i < 5; i++)
            fColor[i] = fbkColor[i];
        for (int i = 0; i < 2; i++)
            fColorFilter[i] = fbkColorFilter[i];
    }

    public BKColorView(Context context, Handler pHandler) {
        super(context);

        mHandler = pHandler;
        // Inflating with this view as the root returns the root itself, so the layout params and
        // GONE below apply to this frame, which starts hidden.
        View view = inflate(context, R.layout.viewmode_color, this);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(param);
        view.setVisibility(View.GONE);

        initButtonEvent();
    }

    void initButtonEvent() {

        // color
        for (int i = 0; i < 5; i++) {
            final int nColorIndex = i;
            // Assumes the five seek bar ids, and the five label ids below, are consecutive
            // resource ids.
            SeekBar seekbar = findViewById(R.id.seekbarColor1 + i);
            seekbar.setMax(nColorMaxValue[i]);
            seekbar.setProgress(nColorDefaultValue[i]);
            // Live value and backup both start at 50 / 100 = 0.5.
            fbkColor[i] = fColor[i] = nColorDefaultValue[i] / 100f;
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user change the live value and notify; setProgress calls
                    // from updateColorProperty just refresh the label.
                    if (fromUser) {
                        // For example, dragging bar 3 to 73 stores 0.73 in slot 2.
                        fColor[nColorIndex] = (progress / 100f);
                        if (mHandler != null)
                            mHandler.sendEmptyMessage(CHANGE_COLOR);
                    }
                    TextView pTxt = findViewById(R.id.txtColorSeekProgress1 + nColorIndex);
                    if (pTxt != null) {
                        String strTxt = String.format("%d", progress);
                        pTxt.setText(strTxt);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        findViewById(R.id.btnColorReset).setOnClickListener(this);
        findViewById(R.id.btnFilterReset).setOnClickListener(this);
        findViewById(R.id.btnColorApply).setOnClickListener(this);
        findViewById(R.id.btnColorCancel).setOnClickListener(this);
        findViewById(R.id.btnViewFold).setOnClickListener(this);
    }

    /**
     * Pushes the live values back onto the bars, e.g. 0.5 becomes progress 50; bEvent decides
     * whether the owner is told to redraw.
     */
    public void updateColorProperty(boolean bEvent) {
        for(int i = 0; i < 5; i++) {
            SeekBar seekbar = findViewById(R.id.seekbarColor1 + i);
            seekbar.setProgress((int)(fColor[i] * 100));
        }

        if(bEvent && mHandler != null)
            mHandler.sendEmptyMessage(CHANGE_COLOR);
    }
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btnColorReset:
                // Resets slots 0 to 3 only; slot 4 is reset by the filter button below.
                for(int i = 0; i < 4; i++)
                    fColor[i] = (nColorDefaultValue[i] / 100f);
                updateColorProperty(true);
                break;
            case R.id.btnFilterReset:
                for(int i = 0; i < 1; i++)
                    fColor[4+i] = (nColorDefaultValue[4+i] / 100f);
                updateColorProperty(true);
            break;
            case R.id.btnColorApply:
                // Keeps the current values as the new backup, so a later Cancel returns to this
                // point.
                save();
                BKBaseDrawView.showLayerAnim(this, false);
                break;
            case R.id.btnColorCancel:
                // Reverts to the last Apply and notifies, so the owner redraws with the restored
                // values.
                restore();
                updateColorProperty(true);
                BKBaseDrawView.showLayerAnim(this, false);
                break;
            case R.id.btnViewFold:
                // Folding neither saves nor restores, so the live values stay in effect until a
                // later Apply or Cancel.
                BKBaseDrawView.showLayerAnim(this, false);
                break;
        }
    }
}
