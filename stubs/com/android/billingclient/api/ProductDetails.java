// Stand-in for Google Play Billing (com.android.billingclient, not served here; a billing service
// is not rebuilt): a product that the store sells.
package com.android.billingclient.api;

public final class ProductDetails {
    final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
