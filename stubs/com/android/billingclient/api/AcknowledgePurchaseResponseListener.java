// Stand-in for Google Play Billing (com.android.billingclient, not served here; a billing service
// is not rebuilt).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
