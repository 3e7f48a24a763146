// Stand-in for Play Billing 3.x (com.android.billingclient.api): always answers unpaid; no billing service here.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
