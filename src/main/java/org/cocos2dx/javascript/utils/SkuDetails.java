/*
 * Parses a product's JSON once for its productId and keeps the whole text for logging.
 */
package org.cocos2dx.javascript.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as Google Play reports them.
 */
public class SkuDetails {
    private final String mSku;
    private final String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        // A JSON text without productId throws JSONException, so no SkuDetails exists without a
        // SKU.
        mSku = new JSONObject(jsonSkuDetails).getString("productId");
    }

    public String getSku() {
        return mSku;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + mJson;
    }
}
