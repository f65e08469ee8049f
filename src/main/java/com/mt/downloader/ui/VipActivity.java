/*
 * Shows the purchasable products as a single-choice list and starts a purchase for the chosen one.
 * On resume it connects through BillingManager. When no product has been chosen yet, it clears the
 * list and requests one one-time product and two subscription products. It then asks
 * BillingManager to refresh existing purchases. Each returned product is inflated as a row on the
 * UI thread, the rows share mCurrentRb and mCurrentSkuDetail as the selection, and the first row
 * added while nothing is chosen is picked automatically. The pay button launches the billing flow
 * for the chosen product, or restarts the product query when none is chosen.
 */
package com.mt.downloader.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import app.callback.ResultCallback;
import app.ui.common.Toaster;
import app.util.AdConfig;
import app.util.BillingManager;
import app.util2.log.Logger;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsParams;

import com.android.billingclient.api.SkuDetails;
import com.fbtake.downloader.R;

import java.util.ArrayList;
import java.util.List;

public class VipActivity extends ParentActivity {

    /**
     * Receives one inflated row per returned product; it is emptied before each reload so rows are
     * not doubled.
     */
    private ViewGroup mGoodsLayout;
    private TextView mErrorTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vip_activity);

        mGoodsLayout = findViewById(R.id.ll_goods);
        mErrorTv = findViewById(R.id.tv_error);

        findViewById(R.id.fl_close).setOnClickListener(v -> {
            onBackPressed();
        });

        findViewById(R.id.btn_pay).setOnClickListener(v -> {
            confirmPurchase();
        });

        findViewById(R.id.btn_check).setOnClickListener(v -> {
            queryPurchase();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // mCurrentSkuDetail becomes non-null once a row is picked, so after that the product list
        // is not reloaded on each resume, while purchases are still re-queried every time.
        if (mCurrentSkuDetail == null) {
            querySkuDetails();
        }
        queryPurchase();
    }

    /**
     * Builds an INAPP request holding the single id from AdConfig.getConfigVersionOld;
     * processPurchase turns the reply into rows.
     */
    private void queryOnce() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<> ();
        skuList.add(AdConfig.getConfigVersionOld());
        params.setType(BillingClient.SkuType.INAPP).setSkusList(skuList);
        processPurchase(params);
    }

    /**
     * Both subscription ids go into one SUBS request, so this reply can add up to two rows; it
     * runs independently of the INAPP request, so row order depends on which reply arrives first.
     */
    private void querySubscribe() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        List<String> skuList = new ArrayList<> ();
        skuList.add(AdConfig.getConfigVersionMid());
        skuList.add(AdConfig.getConfigVersionNew());
        params.setType(BillingClient.SkuType.SUBS).setSkusList(skuList);
        processPurchase(params);
    }

    /**
     * Keeps overlapping calls, such as one from onResume and one from a pay click, from starting a
     * second connect; both callback outcomes clear it.
     */
    private boolean mSkuQuerying = false;

    private void querySkuDetails() {
        if (mSkuQuerying) return;
        mSkuQuerying = true;

        BillingManager.connect(this, new ResultCallback() {
            @Override
            public void onComplete() {
                runOnUiThread(()-> refreshGoods());
            }

            private void refreshGoods() {
                // Old rows are removed before the two new queries start, so a reload replaces the
                // list rather than appending to it.
                mGoodsLayout.removeAllViews();
                mErrorTv.setVisibility(View.GONE);
                mSkuQuerying = false;
                queryOnce();
                querySubscribe();
            }

            @Override
            public void onMessage(String errorMessage) {
                runOnUiThread(()->showError(errorMessage));
            }

            // On failure the existing rows stay and the message is shown in their place; clearing
            // the flag lets the next resume or pay click try again.
            private void showError(String errorMessage) {
                mSkuQuerying = false;
                mErrorTv.setText(errorMessage);
                mErrorTv.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Called on every resume and from the check button; a connection failure only shows a toast,
     * and on success the refresh itself is left to BillingManager.queryPurchases.
     */
    private void queryPurchase() {
        BillingManager.connect(this, new ResultCallback() {
            @Override
            public void onComplete() {
                runOnUiThread(()->refreshPurchases());
            }

            @Override
            public void onMessage(String errorMessage) {
                Toaster.getInstance().showShort(errorMessage);
            }

            private void refreshPurchases() {
                BillingManager.queryPurchases(VipActivity.this);
            }
        });
    }

    /**
     * Radio button of the selected row, kept so it can be unchecked when another row is picked and
     * only one stays checked.
     */
    private RadioButton mCurrentRb;
    private SkuDetails mCurrentSkuDetail = null;

    /**
     * Only an OK response with a non-null list adds rows; any other response adds nothing and
     * shows no error, so the list can stay empty without a message.
     */
    private void processPurchase(SkuDetailsParams.Builder params) {
        BillingManager.getBillingClient(this).querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && skuDetailsList != null) {

                        for (SkuDetails skuDetails : skuDetailsList) {

                            Logger.tag("MtDownload").log("onSkuDetailsResponse skuDetails:" + skuDetails.getOriginalJson());

                            // post queues the row building on mGoodsLayout's UI thread, so views
                            // are touched there whichever thread delivers the response.
                            mGoodsLayout.post(() -> {
                                View view = LayoutInflater.from(this).inflate(R.layout.vip_item_layout, null);
                                mGoodsLayout.addView(view);

                                TextView tvGoods = view.findViewById(R.id.tv_goods);
                                TextView tvDesc = view.findViewById(R.id.tv_desc);
                                RadioButton rbGoods = view.findViewById(R.id.rb_goods);

                                tvGoods.setText(skuDetails.getPrice());
                                // The description is chosen by matching the SKU id against the
                                // three configured ids; an id that matches none keeps the layout's
                                // default text.
                                if (skuDetails.getSku().equals(AdConfig.getConfigVersionOld())) {
                                    tvDesc.setText(R.string.str_pay_forever);
                                } else if (skuDetails.getSku().equals(AdConfig.getConfigVersionMid())) {
                                    tvDesc.setText(R.string.str_pay_year);
                                } else if (skuDetails.getSku().equals(AdConfig.getConfigVersionNew())) {
                                    tvDesc.setText(R.string.str_pay_month);
                                }

                                view.setOnClickListener(v -> {
                                    // Clicking the already checked row does nothing; otherwise the
                                    // previous radio is unchecked and this product becomes the one
                                    // the pay button buys.
                                    if (rbGoods.isChecked()) {
                                        return;
                                    }
                                    if (mCurrentRb != null) {
                                        mCurrentRb.setChecked(false);
                                    }
                                    mCurrentSkuDetail = skuDetails;
                                    rbGoods.setChecked(true);
                                    mCurrentRb = rbGoods;
                                });

                                // The first row built while nothing is chosen selects itself
                                // through its own click handler; that sets mCurrentSkuDetail, so
                                // later rows skip this step.
                                if (mCurrentSkuDetail == null) {
                                    view.performClick();
                                }
                            });
                        }
                    }
                });
    }

    /**
     * With a product chosen, it shows a tip and launches the billing flow, and the returned result
     * is only logged. Without one, it starts the product query, so a later click can buy once a
     * row has been selected.
     */
    public void confirmPurchase() {
        if (mCurrentSkuDetail != null) {
            Toaster.getInstance().showShort(R.string.tip_is_querying);
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(mCurrentSkuDetail).build();
            BillingResult result = BillingManager.getBillingClient(this)
                    .launchBillingFlow(this, billingFlowParams);

            Logger.tag("MtDownload").log("purchase ResponseCode:" + result.getResponseCode() + "\n"
                    + "Error:" + result.getDebugMessage());

        } else {
            querySkuDetails();
        }
    }
}
