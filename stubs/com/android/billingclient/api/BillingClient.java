// Stand-in for Google Play Billing (com.android.billingclient, not served here; a billing service
// is not rebuilt). It answers unpaid: it connects, owns nothing, describes every product
// asked for, and its purchase flow ends USER_CANCELED. Only a test's own call to
// grantPurchasesForTest makes the flow grant the purchase. Answers come on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    static boolean grantsPurchases;
    static final List<Purchase> ownedPurchases = new ArrayList<>();

    /** For tests only: whether the purchase flow grants; false also forgets what was bought. */
    public static void grantPurchasesForTest(boolean grants) {
        grantsPurchases = grants;
        if (!grants) {
            ownedPurchases.clear();
        }
    }

    final PurchasesUpdatedListener purchasesUpdatedListener;
    final Handler handler = new Handler(Looper.getMainLooper());

    BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        // The context is not used here, whereas the library's client binds to the Play Store
        // billing service through it.
        return new Builder();
    }

    public static final class Builder {
        PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            // Does nothing here, whereas the library's build throws unless pending purchases were
            // enabled.
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        handler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        // Only drops queued answers, and later calls still succeed; the library's client answers
        // SERVICE_DISCONNECTED after endConnection.
        handler.removeCallbacksAndMessages(null);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>(ownedPurchases);
        handler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId));
        }
        handler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (grantsPurchases) {
            List<String> products = new ArrayList<>();
            for (BillingFlowParams.ProductDetailsParams productParams : params.productDetailsParamsList) {
                products.add(productParams.productDetails.getProductId());
            }
            Purchase purchase = new Purchase(products, UUID.randomUUID().toString());
            ownedPurchases.add(purchase);
            handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase)));
        } else {
            handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED), null));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        for (Purchase purchase : ownedPurchases) {
            if (purchase.purchaseToken.equals(params.purchaseToken)) {
                purchase.acknowledged = true;
            }
        }
        handler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }
}
