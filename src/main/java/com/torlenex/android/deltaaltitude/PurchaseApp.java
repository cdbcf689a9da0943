/*
 * Runs an in-app purchase screen on the Play Billing library. onCreate opens a billing connection
 * and records when it started. A successful setup queries owned purchases and the details of one
 * in-app product. The upgrade button starts the purchase flow once those details exist; before
 * that, it shows a retry or error dialog depending on how long ago the connection began. Completed
 * purchases come back through onPurchasesUpdated, which acknowledges them, stores a purchased flag
 * and posts a delayed follow-up task on the shared Handler that onDestroy removes.
 */
package com.torlenex.android.deltaaltitude;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PurchaseApp extends AppCompatActivity implements BillingClientStateListener, PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    /**
     * Built in startBillingConnection, so it is null before onCreate runs; the public methods
     * check for that.
     */
    private BillingClient billingClient;
    /**
     * Holds the most recently posted post-purchase runnable so onDestroy can take it off the
     * handler.
     */
    private Runnable pendingPostPurchase;
    /**
     * elapsedRealtime read right after startConnection; the upgrade button measures its 3 s and 8
     * s windows from it.
     */
    private long connectTimeMs;
    Handler handler;
    Runnable delayedTask;
    /**
     * onUpgradeAppButtonClicked launches the billing flow only when productsLoaded is true and
     * this is non-null.
     */
    ProductDetails productDetails;
    boolean productsLoaded = false;

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // An OK code with a null list fails this test and also misses the USER_CANCELED branch, so
        // it ends in the error toast.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase == null) continue;
                int state = purchase.getPurchaseState();
                if (state == Purchase.PurchaseState.PURCHASED) { // purchase completed, so grant entitlement
                    // Purchases that are already acknowledged, and any purchase not in the
                    // PURCHASED state, leave the preference and handler untouched.
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams.Builder acknowledgePurchaseParamsBuilder = AcknowledgePurchaseParams.newBuilder();
                        acknowledgePurchaseParamsBuilder.setPurchaseToken(purchase.getPurchaseToken());
                        AcknowledgePurchaseParams ackParams = acknowledgePurchaseParamsBuilder.build();
                        // The acknowledgement is asynchronous and reports to
                        // onAcknowledgePurchaseResponse, so the flag below is written before its
                        // outcome is known.
                        billingClient.acknowledgePurchase(ackParams, this);
                        SharedPreferences prefs = getSharedPreferences("purchase_pref", Context.MODE_PRIVATE);
                        // commit writes synchronously, so the flag is stored before the delayed
                        // task can run.
                        prefs.edit().putBoolean("appIsPurchased", true).commit();
                        Runnable askForReview = new PostPurchaseTask(this);
                        pendingPostPurchase = askForReview;
                        // Uses the same 1300 ms delay as schedulePostPurchase and overwrites
                        // pendingPostPurchase.
                        handler.postDelayed(askForReview, 1300);
                    }
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(this, R.string.purchase_canceled, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.purchase_error, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Results arrive asynchronously in QueryPurchasesListener. Nothing happens before a client
     * exists.
     */
    public void queryOwnedProducts() {
        if (billingClient == null) return;
        QueryPurchasesParams.Builder queryPurchasesParamsBuilder = QueryPurchasesParams.newBuilder();
        queryPurchasesParamsBuilder.setProductType(BillingClient.ProductType.INAPP);
        QueryPurchasesParams queryPurchasesParams = queryPurchasesParamsBuilder.build();
        billingClient.queryPurchasesAsync(queryPurchasesParams, new QueryPurchasesListener(this));
    }

    public void showUpgradeErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert);
        builder.setMessage(R.string.product_error);
        builder.setPositiveButton(R.string.ok, new UpgradeErrorOkListener(this));
        builder.create().show();
    }

    public void showRetryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert);
        builder.setMessage(R.string.repeat_purchase_cycle);
        builder.setNegativeButton(R.string.ok, new RetryClickListener(this));
        builder.create().show();
    }

    /**
     * With false nothing is posted; with true it schedules the same delayed task as a fresh
     * purchase.
     */
    public void schedulePostPurchase(boolean isAppUpgraded) {
        if (isAppUpgraded) {
            Runnable askForReview = new PostPurchaseTask(this);
            pendingPostPurchase = askForReview;
            handler.postDelayed(askForReview, 1300);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_app);
        // Created before the connection starts, so purchase callbacks always find a handler to
        // post on; it is bound to the looper of the thread running onCreate.
        handler = new Handler();
        startBillingConnection();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the billing connection and, with a null token, removes every posting of each
        // pending runnable so none runs after destruction.
        if (billingClient != null) billingClient.endConnection();
        if (handler != null) {
            if (pendingPostPurchase != null) {
                handler.removeCallbacks(pendingPostPurchase, null);
            }
            if (delayedTask != null) {
                handler.removeCallbacks(delayedTask, null);
            }
        }
    }

    @Override
    public void onResume() {
        // Owned purchases are re-queried on every resume, before super.onResume.
        queryOwnedProducts();
        super.onResume();
    }

    public void onUpgradeAppButtonClicked(View view) {
        if (billingClient == null) return;
        long currentTime = SystemClock.elapsedRealtime();
        if (!productsLoaded) {
            // within 3 seconds do nothing, between 3 and 8 seconds show the retry dialog, later the error dialog
            long timeElapsedSinceConnection = currentTime - connectTimeMs;
            // Example: a click 2500 ms after connecting does nothing, one at 5000 ms shows the
            // retry dialog, and one at 8000 ms or later ends the connection and shows the error
            // dialog.
            if (timeElapsedSinceConnection <= 3000L) return; // too soon to look for the product
            else if (timeElapsedSinceConnection > 3000L && timeElapsedSinceConnection < 8000L) {
                try {
                    // Any exception from building or showing the dialog is ignored and the click
                    // simply returns.
                    showRetryDialog();
                } catch (Exception e) {
                }
                return;
            }
            if (billingClient != null) {
                // billingClient stays non-null after this, so later clicks still pass the first
                // check and land here again while products remain unloaded.
                billingClient.endConnection();
            }
            try {
                showUpgradeErrorDialog();
            } catch (Exception e) {
            }
            return;
        }
        // By the time the code reaches here, we can be sure productsLoaded is true
        if (productDetails == null) { // couldn't load current product
            // within 3 seconds do nothing, between 3 and 8 seconds show the retry dialog, later the error dialog
            long timeElapsedSinceConnection = currentTime - connectTimeMs;
            if (timeElapsedSinceConnection <= 3000L) return; // too soon to look for the product
            else if (timeElapsedSinceConnection > 3000L && timeElapsedSinceConnection < 8000L) {
                try {
                    showRetryDialog();
                } catch (Exception e) {
                }
                return;
            }
            if (billingClient != null) {
                billingClient.endConnection();
            }
            try {
                showUpgradeErrorDialog();
            } catch (Exception e) {
            }
            return;
        }

        // If the code reaches here, the upgrade product details were loaded.
        ArrayList<ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        ProductDetailsParams.Builder productDetailsParamsBuilder = ProductDetailsParams
                .newBuilder();
        productDetailsParamsBuilder.setProductDetails(productDetails);
        productDetailsParamsList.add(productDetailsParamsBuilder.build());
        // The flow always carries exactly one product.
        List<ProductDetailsParams> immutableProductDetailsParamsList = Collections.unmodifiableList(productDetailsParamsList);

        // Launch the purchase flow
        BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
        billingFlowParamsBuilder.setProductDetailsParamsList(immutableProductDetailsParamsList);
        BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();
        // This only starts the flow; the purchase outcome is delivered later to
        // onPurchasesUpdated.
        BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);

        // A non-OK code here means the flow did not open, which is different from a purchase that
        // failed.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            try {
                showUpgradeErrorDialog();
            } catch (Exception e) {
            }
        }
    }


    public void startBillingConnection() {
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.setListener(this);
        // Pending transactions are allowed, but onPurchasesUpdated acts only on purchases in the
        // PURCHASED state.
        builder.enablePendingPurchases();
        billingClient = builder.build();
        billingClient.startConnection(this);
        // Taken after startConnection returns, not when setup completes.
        connectTimeMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void onBillingServiceDisconnected() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert);
            builder.setMessage(R.string.no_connection);
            // Retry and dismissal behaviour live in the two listeners, which both receive this
            // activity.
            builder.setPositiveButton(R.string.ok, new ConnectionErrorRetryListener(this));
            Dialog dlg = builder.create();
            dlg.setOnDismissListener(new ConnectionErrorDismissListener(this));
            dlg.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // A non-OK result does nothing, so productsLoaded and productDetails keep their values.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            queryOwnedProducts();
            ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();

            QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
            // Only this one in-app product is requested.
            productBuilder.setProductId("purchase_ads3").setProductType(BillingClient.ProductType.INAPP);
            productList.add(productBuilder.build());

            List<QueryProductDetailsParams.Product> immutableProductList = Collections.unmodifiableList(productList);
            QueryProductDetailsParams.Builder queryProductDetailsParamsBuilder = QueryProductDetailsParams.newBuilder();
            queryProductDetailsParamsBuilder.setProductList(immutableProductList);
            QueryProductDetailsParams originalQueryParams = queryProductDetailsParamsBuilder.build();
            // The product details come back asynchronously in ProductDetailsListener.
            billingClient.queryProductDetailsAsync(originalQueryParams, new ProductDetailsListener(this));
        }
    }

    // The acknowledgement result is handled like the setup result.
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // A successful acknowledgement therefore re-queries owned purchases and product details; a
        // failed one changes nothing.
        onBillingSetupFinished(billingResult);
    }
}
