// Stand-in for the AdMob banner API (com.google.android.gms.ads): no ad network here, every load fails.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(AdRequest request) {
        post(() -> {
            if (mAdListener != null) mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
        });
    }
}
