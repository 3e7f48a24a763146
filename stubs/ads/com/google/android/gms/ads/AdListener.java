// Stand-in for the AdMob banner API (com.google.android.gms.ads): no ad network here, every load fails.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
