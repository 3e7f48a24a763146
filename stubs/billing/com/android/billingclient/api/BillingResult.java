// Stand-in for Play Billing 3.x (com.android.billingclient.api): always answers unpaid; no billing service here.
package com.android.billingclient.api;

public class BillingResult {
    private int mResponseCode;

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public static class Builder {
        private final BillingResult mResult = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            mResult.mResponseCode = responseCode;
            return this;
        }

        public BillingResult build() {
            return mResult;
        }
    }
}
