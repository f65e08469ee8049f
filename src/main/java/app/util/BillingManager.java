/*
 * Wraps one shared Play Billing client to connect, react to purchase updates, finish purchases and
 * restore premium flags from purchases the account already holds. getBillingClient builds the
 * static client once and registers a purchase listener that sends successful or already-owned
 * purchases into handlePurchase. connect starts the connection and reconnects after a disconnect,
 * up to a shared retry counter. handlePurchase consumes, acknowledges or just records a purchase,
 * storing a boolean under one of two AdConfig keys, and handleAcknowledge shows a confirmation
 * dialog on success. queryPurchases re-reads in-app and subscription purchases and rewrites those
 * same flags, which the billing library only allows once connect has succeeded.
 */
package app.util;

import android.content.Context;
import android.content.Intent;

import app.callback.ResultCallback;

import app.proxy.AppProxyFactory;

import app.ui.common.Toaster;

import app.util2.log.Logger;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;

import com.android.billingclient.api.Purchase;
import com.fbtake.downloader.R;
import com.mt.downloader.InsApplication;
import com.mt.downloader.MainActivity;
import com.mt.downloader.widget.BaseDialogFragment;

public class BillingManager {
    /**
     * Created lazily by initBillingClient and then reused by every method here; its purchase
     * listener keeps the Context from the first call and passes it to handlePurchase.
     */
    public static BillingClient billingClient;

    /**
     * Counts reconnect attempts after disconnects across all connect calls; it is set back to 0
     * only in the disconnect path, once the limit is reached.
     */
    public static int retryCount;

    /**
     * Sets and returns the counter; called with 0 so counting restarts after the limit is hit.
     */
    public static int setRetryCount(int retryCount) {
        BillingManager.retryCount = retryCount;
        return retryCount;
    }

    /**
     * Pre-increment, so the first disconnect after a reset returns 1.
     */
    public static int incrementRetryCount() {
        return ++retryCount;
    }


    /**
     * Starts the billing connection and reports through callback: onComplete when setup succeeds,
     * onMessage with the library's debug message when it fails.
     */
    public static void connect(final Context context, final ResultCallback callback) {
        BillingClient billingClient = getBillingClient(context);
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // 0 is the OK response code, the same value the purchase listener below tests.
                if (billingResult.getResponseCode() == 0) {
                    // The BillingClient is ready. You can query purchases here.
                    Logger.tag("MtDownload").info(" onBillingSetupFinished: OK");
                    callback.onComplete();
                } else {
                    callback.onMessage(billingResult.getDebugMessage());
                    Logger.tag("MtDownload").info(" onBillingSetupFinished: " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger.tag("MtDownload").info(" onBillingServiceDisconnected ");
                // 谷歌服务未连接，尝试重连
                if(incrementRetryCount()<3){
                    connect(context,callback);
                }else{
                    setRetryCount(0);
                    callback.onMessage("GooglePlay BillingServiceDisconnected");
                }
            }
        });

    }

    /**
     * Returns the shared client, building it on first use through initBillingClient.
     */
    public static BillingClient getBillingClient(Context context) {
        return initBillingClient(context);
    }

    /**
     * @param purchase
     * 支付成功，消费/确认购买项
     */
    public static void handlePurchase(final Context context, final Purchase purchase) {
        Logger.tag("MtDownload").info(" handlePurchase:" + purchase);


        // Three cases: an auto-renewing purchase is consumed and sets the getConfigVersionMid()
        // key; an unacknowledged one is acknowledged and sets the getConfigVersionOld() key; an
        // acknowledged one only sets the old key and shows a toast.
        if (purchase.isAutoRenewing()) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken()).build();
            getBillingClient(context)
                    .consumeAsync(consumeParams, (billingResult, s) -> {
                        Logger.tag("MtDownload").info(" consumeAsync ResponseCode:" + billingResult.getResponseCode() + " Error:" + s);
                        handleAcknowledge(context, billingResult);
                    });
            // Written right after consumeAsync is queued rather than in its callback, so the flag
            // is set whatever the consume result turns out to be.
            AppProxyFactory.getProxy().getPreferences().put(AdConfig.getConfigVersionMid(), true);
        } else if (!purchase.isAcknowledged()) {//若购买未确认，确认购买项
            final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            getBillingClient(context)
                    .acknowledgePurchase(params,
                            billingResult -> handleAcknowledge(context, billingResult));
            AppProxyFactory.getProxy().getPreferences().put(AdConfig.getConfigVersionOld(), true);
        } else if ((purchase.isAcknowledged())) {//已经购买并确认
            AppProxyFactory.getProxy().getPreferences().put(AdConfig.getConfigVersionOld(), true);
            Toaster.getInstance().showShort(R.string.text_vip_title);
        }

    }

    /**
     * Builds the client once, with pending purchases enabled. On code 0 with a list, each purchase
     * in state 1 goes to handlePurchase; on code 7, every listed purchase is handled whatever its
     * state, and a toast appears when PremiumStatus.isAdEligible() is true. Every result, other
     * codes included, is logged.
     */
    public static BillingClient initBillingClient(Context context) {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context).setListener((billingResult, list) -> {
                if (billingResult.getResponseCode() == 0 /*BillingResponseCode.OK.value*/ && list != null) {
                    for (Purchase purchase : list) {
                        if (purchase.getPurchaseState() == 1 /*Purchasestate.PURCHASEDE.value*/) {//当此APP已经是“购买”状态时，直接处理结果
                            handlePurchase(context, purchase);
                        }
                    }
                } else if (billingResult.getResponseCode() == 7 /*BillingResponseCode.ITEM_ALREADY_OWNED.value*/) {
                    if (list != null) {
                        for (Purchase purchase : list) {
                            handlePurchase(context, purchase);
                        }
                    }
                    if (PremiumStatus.isAdEligible()) {
                        Toaster.getInstance().showShort(R.string.str_vip_once);
                    }

                } 
                
                Logger.tag("MtDownload").info(" billingResult:" + billingResult.getResponseCode() + "DebugMessage:" + billingResult.getDebugMessage());
            }).enablePendingPurchases().build();
        }
        return billingClient;
    }

    /**
     * For code 0 it shows the claim dialog, whose confirm button opens MainActivity and whose
     * cancel does nothing, and returns true. For any other code it logs the result and returns
     * true only for 7. Both callers in handlePurchase ignore the return value.
     */
    public static boolean handleAcknowledge(Context context, BillingResult billingResult) {


        if (billingResult.getResponseCode() == 0) {
            InsApplication.getInsApplication().showClaimDialog(context, R.string.text_vip_title, R.string.text_vip_content, new BaseDialogFragment.ConfirmListener() {
                @Override
                public void onConfirm(Object extra) {
                    context.startActivity(new Intent(context, MainActivity.class));
                }

                @Override
                public void onCancel() {

                }
            });

            return true;
        } else {
            Logger.tag("MtDownload").info("onAcknowledgePurchaseResponse:" + billingResult);
            return billingResult.getResponseCode() == /*BillingResponseCode.ITEM_ALREADY_OWNED.value*/
                    7;
        }
    }

    /**
     * 查询未销毁的购买项
     */
    public static void queryPurchases(final Context context) {
        // Runs two independent async queries, in-app then subscriptions; their callbacks can
        // arrive in either order.
        BillingClient billingClient = getBillingClient(context);
        //查询单个商品已经购买并未销毁的项，若有立即处理
        billingClient.queryPurchasesAsync("inapp", (billingResult, purchasesList) -> {
            // Only the first in-app purchase is examined: state 1 goes to handlePurchase, any
            // other state writes false to the old key. A failed query or an empty list leaves the
            // stored flags as they were.
            if (billingResult.getResponseCode() == 0 && purchasesList != null && purchasesList.size() > 0) {
                    Purchase purchase= purchasesList.get(0);
                    if (purchase.getPurchaseState() == 1 /*Purchasestate.PURCHASEDE.value*/) {
                        handlePurchase(context, purchase);
                    }else{
                        AppProxyFactory.getProxy().getPreferences().put(AdConfig.getConfigVersionOld(), false);
                    }
            }
        });

        //查询订阅商品已经购买并未销毁的项，若有立即处理
        billingClient.queryPurchasesAsync("subs", (billingResult, purchasesList) -> {
            // flagMid starts false, so an OK result with no purchased auto-renewing subscription
            // writes false to the mid key and clears an earlier grant; a failed query writes
            // nothing.
            if (billingResult.getResponseCode() == 0  /*BillingResponseCode.OK.value*/) {

                boolean flagMid=false;
                if (purchasesList != null) {
                    for (Purchase purchase : purchasesList) {

                        // Stops at the first matching subscription; the consume result it triggers
                        // is ignored.
                        if (purchase.isAutoRenewing() && purchase.getPurchaseState() == 1 /*Purchasestate.PURCHASEDE.value*/) {
                            flagMid=true;

                            ConsumeParams consumeParams =
                                    ConsumeParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken()).build();
                            billingClient
                                    .consumeAsync(consumeParams,
                                            (billingResult1, s) -> {
                                            });
                            break;

                        }
                    }
                }

                AppProxyFactory.getProxy().getPreferences().put(AdConfig.getConfigVersionMid(), flagMid);
                if (flagMid) {
                    Toaster.getInstance().showShort(R.string.text_vip_title);
                }
            }
        });
    }

}
