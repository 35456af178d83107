/*
 * Stand-in for the store SDK (in-app purchases and app update), which no registry here serves.
 * It is a store that is reachable and holds nothing; see README.
 */
package com.huawei.hms.iap.entity;

import java.util.ArrayList;
import java.util.List;

/** Purchase data and its signature, paired by index. */
public class OwnedPurchasesResult {
    private final List<String> inAppPurchaseDataList = new ArrayList<>();
    private final List<String> inAppSignature = new ArrayList<>();

    public List<String> getInAppPurchaseDataList() {
        return inAppPurchaseDataList;
    }

    public List<String> getInAppSignature() {
        return inAppSignature;
    }
}
