// Stand-in for Play Billing 3.x (com.android.billingclient.api): always answers unpaid; no billing service here.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        // No purchase ever happens here, so the listener is never called.
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    public void startConnection(final BillingClientStateListener listener) {
        mHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), new ArrayList<Purchase>());
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        // Answers with an empty list whatever SKUs were asked for, while the real client returns
        // their details.
        mHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), new ArrayList<SkuDetails>()));
    }

    /**
     * Always returns BILLING_UNAVAILABLE and shows no purchase screen, while the real client opens
     * the Play purchase flow.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return result(BillingResponseCode.BILLING_UNAVAILABLE);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        mHandler.post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED)));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        mHandler.post(() -> listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED), params.mPurchaseToken));
    }
}
