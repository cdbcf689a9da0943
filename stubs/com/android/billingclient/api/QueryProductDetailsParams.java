// Stand-in for Google Play Billing (com.android.billingclient, not served here; a billing service
// is not rebuilt): which products to describe.
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    final List<Product> productList;

    QueryProductDetailsParams(List<Product> productList) {
        this.productList = productList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        List<Product> productList;

        public Builder setProductList(List<Product> productList) {
            this.productList = productList;
            return this;
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(productList);
        }
    }

    public static final class Product {
        final String productId;

        Product(String productId) {
            this.productId = productId;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            String productId;

            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }

            /** The stand-in sells only in-app products, so the type is not kept. */
            public Builder setProductType(String productType) {
                return this;
            }

            public Product build() {
                // Builds even without an id, whereas the library's build throws
                // IllegalArgumentException when the id or type is missing.
                return new Product(productId);
            }
        }
    }
}
