/*
 * Every answer marks the products as loaded, even an error or a null list, so productsLoaded means
 * only that the store replied.
 */
package com.torlenex.android.deltaaltitude;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;

import java.util.List;

/**
 * The store's answer with the details of the upgrade product.
 */
class ProductDetailsListener implements ProductDetailsResponseListener {

    final PurchaseApp activity;

    ProductDetailsListener(PurchaseApp activity) {
        this.activity = activity;
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        activity.productsLoaded = true;
        if (productDetailsList == null) {
            return;
        }
        for (ProductDetails details : productDetailsList) {
            // Only purchase_ads3 is kept; if the list lacks it, productDetails keeps whatever it
            // held before, and if it appears twice the last one wins.
            if ("purchase_ads3".equals(details.getProductId())) {
                activity.productDetails = details;
            }
        }
    }
}
