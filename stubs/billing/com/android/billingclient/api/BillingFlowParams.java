// Stand-in for Play Billing 3.x (com.android.billingclient.api): always answers unpaid; no billing service here.
package com.android.billingclient.api;

public class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public Builder setOldSku(String oldSku, String purchaseToken) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
