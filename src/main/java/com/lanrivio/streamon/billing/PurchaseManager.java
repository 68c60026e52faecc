/*
 * Wraps the Play Billing client for two in-app products inside one shared instance.
 * setBillingProcessor binds a new client to an activity, connects, and on a successful setup
 * fetches the product details into mSkuDetailList. purchase(sku, payload) finds the matching
 * detail, launches the billing flow and keeps the payload. When the client later reports completed
 * purchases, requestItemBuy posts each purchase's JSON and signature, plus the payload, to the
 * server. Only after the server accepts does it consume the purchases, reload the purchase web
 * view and show a success toast. setBillingProcessor must run, and its connection must finish,
 * before purchase does anything.
 */
package com.lanrivio.streamon.billing;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.lanrivio.streamon.R;
import com.lanrivio.streamon.activity.PurchaseWebViewActivity;
import com.lanrivio.streamon.net.APIClient;
import com.lanrivio.streamon.net.APIController;
import com.lanrivio.streamon.util.UIUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 인앱 관리 클래스
 */
public class PurchaseManager {

    /**
     * Null until setBillingProcessor runs and replaced on each call; while it is null, purchase
     * returns without doing anything.
     */
    private BillingClient mBillingClient;
    /**
     * Set asynchronously by getSkuDetailList only after a successful connection; while it is null,
     * purchase returns early.
     */
    private List<SkuDetails> mSkuDetailList;
    /**
     * Payload given to purchase; requestItemBuy sends it with the purchases and clears it once the
     * server call succeeds or fails.
     */
    private String mPayLoad;
    Context mContext;
    /**
     * Activity used to launch the billing flow and to show dialogs and toasts; each
     * setBillingProcessor call replaces it.
     */
    private Activity mActivity;

    /**
     * Holder idiom: the JVM creates INSTANCE lazily and only once, on the first getInstance call,
     * because class initialization is thread-safe.
     */
    public static PurchaseManager getInstance() {
        return PurchaseManager.PurchaseManagerHolder.INSTANCE;
    }

    private static class PurchaseManagerHolder {
        private static final PurchaseManager INSTANCE = new PurchaseManager();
    }

    public PurchaseManager() {
    }

    /**
     * 빌링 세팅
     *
     * @param activity
     */
    public void setBillingProcessor1(Activity activity) {
        // Ends the earlier client's connection before a client for the new activity is built.
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
        mActivity = activity;
        mBillingClient = BillingClient.newBuilder(activity)
                .setListener((billingResult, list) -> {
                    // OK means the list holds finished purchases to report to the server;
                    // USER_CANCELED stays silent and any other code shows a failure toast.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // PurchasesUpdatedListener
                        UIUtils.showProgressDialog(mActivity);
                        requestItemBuy(list);
                    } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                        UIUtils.showToast(mActivity, R.string.msg_Failure, Toast.LENGTH_LONG);
                    }
                })
                .enablePendingPurchases()
                .build();
        // The connection is asynchronous, and only an OK setup result triggers the product detail
        // query.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    getSkuDetailList();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Runs the same steps as setBillingProcessor1: it replaces the client, registers the purchase
     * listener, connects, and then loads the product details.
     */
    public void setBillingProcessor(Activity activity) {
        if (mBillingClient != null) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
        mActivity = activity;
        mBillingClient = BillingClient.newBuilder(activity)
                .setListener((billingResult, list) -> {
                    // A progress dialog is shown here, and requestItemBuy's server callbacks
                    // dismiss it.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // PurchasesUpdatedListener
                        UIUtils.showProgressDialog(mActivity);
                        requestItemBuy(list);
                    } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                        UIUtils.showToast(mActivity, R.string.msg_Failure, Toast.LENGTH_LONG);
                    }
                })
                .enablePendingPurchases()
                .build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    getSkuDetailList();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * sku 상품 아이템 id
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SKU_ITEM {
        // sku 상품 아이템
        String PRO_30 = "sg_studio_30_1";   // 프로버전 - 30일 아이디값
        /**
         * getSkuDetailList requests both ids, and purchase accepts only ids that appear in the
         * returned details.
         */
        String PRO_365 = "sg_studio_365";    // 프로버전 - 365일 아이디값
    }

    /**
     * 결재 상품 구매 요청
     *
     * @param skuItem - 구매할 sku item id
     */
    public void purchase(@SKU_ITEM String skuItem, String payload) {
        // 상품 정보를 아직 받지 못한 경우에도 무시한다.
        if (mBillingClient == null || mSkuDetailList == null) {
            return;
        }

        // A linear search over the loaded details; for example, "sg_studio_365" picks the entry
        // whose getSku equals it, and if several matched, the last one would win.
        SkuDetails skuDetails = null;
        for (int i = 0; i < mSkuDetailList.size(); i++) {
            if (mSkuDetailList.get(i).getSku().equals(skuItem))
                skuDetails = mSkuDetailList.get(i);
        }

        // An id the store did not return leaves skuDetails null, so no flow is launched and the
        // payload stays unchanged.
        if (skuDetails == null) {
            return;
        }

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();

        // The purchase result arrives later through the listener set in setBillingProcessor, and
        // that path reads the mPayLoad stored next.
        mBillingClient.launchBillingFlow(mActivity, flowParams);
        mPayLoad = payload;
    }

    /**
     * 아이템 상세 정보를 구글에 요청한다.
     */
    private void getSkuDetailList() {
        // Both ids are queried as INAPP one-time products, which must be consumed before they can
        // be bought again.
        List<String> items = new ArrayList<>();
        items.add(SKU_ITEM.PRO_30);
        items.add(SKU_ITEM.PRO_365);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params
                .setSkusList(items)
                .setType(BillingClient.SkuType.INAPP);

        // Stores whatever list the callback supplies without checking billingResult.
        mBillingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> mSkuDetailList = skuDetailsList);
    }

    /**
     * Notify the server that a purchase was made and to increase the bank account
     *
     * @param purchases
     */
    private void requestItemBuy(List<Purchase> purchases) {
        // 구매 완료된 아이템에 대해 경제서버로 전송하여 재화가 지급되도록 한다.
        try {
            // Starts from the common request fields, then adds "pays" and "payload".
            HashMap<String, Object> store = APIClient.getCommonRequest(mActivity);

            JSONArray pays = new JSONArray();
            // Each purchase becomes {"response_data": original JSON, "signature": ...}; two
            // purchases give a two-element array, sent as one string.
            for (Purchase purchase : purchases) {
                JSONObject purchaseJson = new JSONObject();
                purchaseJson.put("response_data", purchase.getOriginalJson());
                purchaseJson.put("signature", purchase.getSignature());
                pays.put(purchaseJson);
            }

            store.put("pays", pays.toString());   // 구매 결과
            store.put("payload", mPayLoad);
            APIClient
                    .getClient()
                    .create(APIController.class)
                    .postItemBuy(store)
                    .enqueue(new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            // Purchases are consumed only on a successful HTTP status; any other
                            // status just closes the dialog and clears the payload, with no toast.
                            if (response.isSuccessful()) {
                                // 지급이 완료되면 컨슘한다.
                                for (Purchase purchase : purchases) {
                                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();

                                    // Consuming after the server grant lets the same product be
                                    // bought again; the consume result is ignored.
                                    mBillingClient.consumeAsync(consumeParams,
                                            (billingResult, purchaseToken) -> {});
                                }

                                // 구매 성공 시에 새로고침 하자
                                ((PurchaseWebViewActivity) PurchaseWebViewActivity.mContext).reload();
                                UIUtils.showToast(mActivity, R.string.msg_success_purchase, Toast.LENGTH_LONG);
                            }

                            // Runs for every response, closing the dialog opened in the purchase
                            // listener.
                            UIUtils.dismissProgressDialog(mActivity);
                            mPayLoad = null;
                        }

                        // A network failure leaves the purchases unconsumed and clears the
                        // payload.
                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            // 구매는 했지만 전송에 실패한 경우 (사용자에겐 실패 안내)
                            UIUtils.dismissProgressDialog(mActivity);
                            UIUtils.showToast(mActivity, R.string.msg_Failure, Toast.LENGTH_LONG);
                            mPayLoad = null;
                        }
                    });
        } catch (Exception e) {
            // Errors while building the JSON or the request only show the failure toast.
            UIUtils.showToast(mActivity, R.string.msg_Failure, Toast.LENGTH_LONG);
        }
    }
}
