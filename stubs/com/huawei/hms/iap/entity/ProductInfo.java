/*
 * Stand-in for the store SDK (in-app purchases and app update), which no registry here serves.
 * It is a store that is reachable and holds nothing; see README.
 */
package com.huawei.hms.iap.entity;

public class ProductInfo {
    private final int priceType;
    private final String productId;
    private final String price;

    public ProductInfo(int priceType, String productId, String price) {
        this.priceType = priceType;
        this.productId = productId;
        this.price = price;
    }

    public int getPriceType() {
        return priceType;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }
}
