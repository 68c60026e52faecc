// Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing Library 2.x-7.x SkuDetails API,
// not served here). There is no Play Store, and it answers unpaid:
// - startConnection: onBillingSetupFinished(OK);
// - querySkuDetailsAsync: OK with one SkuDetails per asked sku ({"productId": sku, "type": type});
// - launchBillingFlow returns OK (the flow "opened"), then the PurchasesUpdatedListener hears USER_CANCELED
//   with null purchases: no purchase ever completes;
// - consumeAsync: OK for the token of a purchase delivered and not yet consumed, else ITEM_NOT_OWNED;
// - after endConnection every call answers SERVICE_DISCONNECTED.
// All listeners are called on the main thread, as the real ones.
//
// TEST HOOK: testHookPurchaseJson is null and nothing in the app sets it. Only tests may set it to a purchase's
// JSON (e.g. {"productId":"sg_studio_30_1","purchaseToken":"t1"}); launchBillingFlow then answers OK with one
// Purchase made from that JSON and an empty signature.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {

    /** TEST HOOK, for tests only (see the top of this file). */
    public static volatile String testHookPurchaseJson = null;

    /** Tokens of delivered, not yet consumed purchases: what the device's Play Store would hold. */
    private static final Set<String> sUnconsumedTokens = new HashSet<>();

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mPurchasesUpdatedListener;
    private volatile boolean mEnded;

    private BillingClient(PurchasesUpdatedListener listener) {
        mPurchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (mListener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(mListener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mEnded = false;
        mMainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        mEnded = true;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (mEnded) {
            mMainHandler.post(() -> listener.onSkuDetailsResponse(
                    new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null));
            return;
        }
        final List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.mSkus) {
                details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.mType).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mMainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (mEnded) {
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        final String purchaseJson = testHookPurchaseJson;
        if (purchaseJson == null) {
            mMainHandler.post(() -> mPurchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED), null));
        } else {
            final Purchase purchase;
            try {
                purchase = new Purchase(purchaseJson, "");
            } catch (JSONException e) {
                throw new IllegalStateException("testHookPurchaseJson is not JSON", e);
            }
            synchronized (sUnconsumedTokens) {
                sUnconsumedTokens.add(purchase.getPurchaseToken());
            }
            mMainHandler.post(() -> mPurchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase)));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final int code;
        if (mEnded) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else {
            synchronized (sUnconsumedTokens) {
                code = sUnconsumedTokens.remove(params.mPurchaseToken)
                        ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
            }
        }
        mMainHandler.post(() -> listener.onConsumeResponse(new BillingResult(code), params.mPurchaseToken));
    }
}
