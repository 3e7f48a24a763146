// Stand-in for Play Billing 3.x (com.android.billingclient.api): always answers unpaid; no billing service here.
package com.android.billingclient.api;

public class ConsumeParams {
    String mPurchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ConsumeParams mParams = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            mParams.mPurchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return mParams;
        }
    }
}
