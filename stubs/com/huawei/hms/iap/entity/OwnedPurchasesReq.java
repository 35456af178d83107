/*
 * Stand-in for the store SDK (in-app purchases and app update), which no registry here serves.
 * It is a store that is reachable and holds nothing; see README.
 */
package com.huawei.hms.iap.entity;

public class OwnedPurchasesReq {
    private int priceType;

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }
}
