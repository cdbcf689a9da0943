// Stand-in for Google Play Billing (com.android.billingclient, not served here; a billing service
// is not rebuilt): the response code of a billing call.
package com.android.billingclient.api;

public final class BillingResult {
    final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
