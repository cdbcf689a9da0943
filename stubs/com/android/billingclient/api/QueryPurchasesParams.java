// Stand-in for Google Play Billing (com.android.billingclient, not served here; a billing service
// is not rebuilt): which owned purchases to list.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /** The stand-in owns only in-app products, so the type is not kept. */
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
