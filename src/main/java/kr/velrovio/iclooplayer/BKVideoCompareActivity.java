package kr.velrovio.iclooplayer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

/**
 * Two videos side by side on the main and compare cores. The jog dial steps the videos whose
 * chkJogMain/chkJogSub boxes are checked; flip uses the same choice.
 */
public class BKVideoCompareActivity extends BKVideoBaseActivity {
    @Override
    public void initLayout() {
        ViewGroup rootLayout = findViewById(R.id.rootview);
        rootLayout.findViewById(R.id.viewmode_jogshutle).setVisibility(View.VISIBLE);
        View compareLayout = getLayoutInflater().inflate(R.layout.viewmode_compare, null);
        compareLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        rootLayout.addView(compareLayout);
    }

    @Override
    public void onRunPlayer(int nResult) {
        if (nResult != 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_open_video), Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
