// Stand-in for the AdMob banner API (com.google.android.gms.ads): no ad network here, every load fails.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
