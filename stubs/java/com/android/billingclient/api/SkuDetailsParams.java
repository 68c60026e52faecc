// Stand-in for com.android.billingclient.api.SkuDetailsParams (Google Play Billing Library, not served here).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries the skus and type; querySkuDetailsAsync echoes one SkuDetails per sku with this type.
 */
public class SkuDetailsParams {
    final List<String> mSkus;
    final String mType;

    private SkuDetailsParams(List<String> skus, String type) {
        mSkus = skus;
        mType = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> mSkus;
        private String mType;

        private Builder() {
        }

        public Builder setSkusList(List<String> skusList) {
            mSkus = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(mSkus, mType);
        }
    }
}
