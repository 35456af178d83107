/*
 * Stand-in for the store SDK (in-app purchases and app update), which no registry here serves.
 * It is a store that is reachable and holds nothing; see README.
 */
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase, read from the JSON the store signs. */
public class InAppPurchaseData {
    private final int purchaseState;
    private final long expirationDate;

    public InAppPurchaseData(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        purchaseState = object.optInt("purchaseState", -1);
        expirationDate = object.optLong("expirationDate", 0);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public long getExpirationDate() {
        return expirationDate;
    }
}
