package org.cocos2dx.javascript.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the products' details and the player's owned purchases, by SKU.
 */
public class Inventory {
    /**
     * Package-private so only IabHelper fills them. The getters give null for an SKU that is not
     * present.
     */
    final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
