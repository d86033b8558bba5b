/* Stand-in for Play Billing's QueryPurchasesParams; nothing is owned, so no choice changes the answer. */
package com.android.billingclient.api;

public class QueryPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setProductType(String productType) {
            return this;
        }

        public Builder includeSuspendedSubscriptions(boolean include) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
