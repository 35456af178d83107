/*
 * Stand-in for the store SDK (in-app purchases and app update), which no registry here serves.
 * It is a store that is reachable and holds nothing; see README.
 */
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IapClient {
    public static final class PriceType {
        public static final int IN_APP_NONCONSUMABLE = 1;
        public static final int IN_APP_SUBSCRIPTION = 2;
    }

    /** What the store holds: empty, and filled by nothing but a test's own call. */
    public static final List<ProductInfo> PRODUCTS = new ArrayList<>();
    /** Owned purchases by price type: none, unless a test's own call puts them here. */
    public static final Map<Integer, OwnedPurchasesResult> OWNED = new HashMap<>();

    public Task<IsEnvReadyResult> isEnvReady() {
        return new Task<>(new IsEnvReadyResult(), null);
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        OwnedPurchasesResult result = OWNED.get(req.getPriceType());
        return new Task<>(result == null ? new OwnedPurchasesResult() : result, null);
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        ProductInfoResult result = new ProductInfoResult();
        for (ProductInfo info : PRODUCTS) {
            if (info.getPriceType() == req.getPriceType() && req.getProductIds().contains(info.getProductId())) {
                result.getProductInfoList().add(info);
            }
        }
        return new Task<>(result, null);
    }

    /** The answer carries the store's cashier as its resolution. */
    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        Intent cashier = new Intent("com.huawei.hms.iap.action.PAY")
                .putExtra("productId", req.getProductId())
                .putExtra("priceType", req.getPriceType());
        return new Task<>(new PurchaseIntentResult(new Status(0, cashier)), null);
    }

    /** A result without a return code reads as cancelled (60000). */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        return new PurchaseResultInfo(data.getIntExtra("returnCode", 60000));
    }
}
