// Stand-in for Play Billing 3.x (com.android.billingclient.api): always answers unpaid; no billing service here.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
