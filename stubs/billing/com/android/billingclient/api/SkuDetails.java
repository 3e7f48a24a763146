// Stand-in for Play Billing 3.x (com.android.billingclient.api): always answers unpaid; no billing service here.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String mOriginalJson;
    private final JSONObject mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mOriginalJson = jsonSkuDetails;
        mJson = new JSONObject(jsonSkuDetails);
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public String getPrice() {
        return mJson.optString("price");
    }

    public long getPriceAmountMicros() {
        return mJson.optLong("price_amount_micros");
    }
}
