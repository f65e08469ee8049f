/*
 * Base fragment that inflates a subclass layout and runs one banner ad inside it. onCreateView
 * inflates getLayoutResId() into mRootView and calls initView. onViewCreated then runs initAd, and
 * every onResume runs reloadAd, so the banner is built once and afterwards only reloaded. The
 * mForbidAd flag, set through setAdLayoutVisible or setForbidAd, blocks creating, reloading and
 * showing the banner. The load callbacks store the outcome under the preference key
 * ad_display_success.
 */
package com.mt.downloader.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.album.AdResultFragment;
import app.util.PremiumStatus;
import app.util.DimenUtils;
import app.util.AdFactory;
import app.util2.DisplayUtils;
import app.proxy.AppProxyFactory;
import app.util2.log.Logger;

import com.fbtake.downloader.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public abstract class AdFragment extends AdResultFragment {

    /**
     * When true, no banner is created or reloaded, and a load that succeeds later does not make
     * the layout visible.
     */
    private boolean mForbidAd;
    private ViewGroup mAdLayout;
    private AdView mAdView;
    private TextView mAdTv;

    private void initAd(boolean big, String unitId) {
        // No ad is set up when it is forbidden, when the premium status rules it out, or on first
        // launch.
        if (mForbidAd || !PremiumStatus.isAdEligible()
                || PremiumStatus.isFirstLaunch()) {
            return;
        }
        mAdLayout = getElementView(R.id.ad_small_view);
        mAdTv = getElementView(R.id.tv_ad);
        // A child in the ad layout means the banner was already built, so it is only reloaded, and
        // only while the layout is showing.
        if (mAdLayout.getChildCount() > 0) {
            if (mAdLayout.getVisibility() == View.VISIBLE) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
            return;
        }
        // Default height is 90; a big ad is as tall as the screen is wide minus 16dp, converted
        // back to dp, e.g. 1080px at density 3 gives 1032px, about 344dp.
        int height = 90;
        if (big) {
            height = DisplayUtils.getScreenWidth() - DisplayUtils.dpToPx(16.0F);
            height = DimenUtils.pxToDp(height);
        }
        mAdView = AdFactory.createBannerAd(mAdLayout, height, unitId, new AdFactory.AdCallback() {
            @Override
            public void onAdClose() {
            }

            @Override
            public void onLoadAdSuccess() {
                Logger.tag("MtDownload").info("AdFragment onAdOpened:"+System.currentTimeMillis());
                // The flag is checked again because the ad may have been forbidden while the
                // request was in flight.
                if (!mForbidAd) {
                    mAdLayout.setVisibility(View.VISIBLE);
                    mAdTv.setVisibility(View.VISIBLE);
                }
                AppProxyFactory.getProxy().getPreferences().put("ad_display_success", true);
            }

            @Override
            public void onLoadAdFail() {
                AppProxyFactory.getProxy().getPreferences().put("ad_display_success", false);
            }

        });
    }

    public abstract int getLayoutResId();

    public abstract void initView();

    public abstract String getAdUnitId();

    public abstract boolean showBigAd();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(getLayoutResId(), container, false);
        initView();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadAd();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initAd(showBigAd(), getAdUnitId());
    }

    /**
     * Builds the banner if none exists yet; an existing one is reloaded only while its layout is
     * GONE, so a banner already on screen is left alone.
     */
    public void reloadAd() {
        if (mForbidAd) {
            return;
        }
        if (mAdView != null) {
            if (mAdLayout.getVisibility() == View.GONE) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
        } else {
            initAd(showBigAd(), getAdUnitId());
        }
    }

    public void setAdLayoutVisible(boolean visible) {
        if (visible) {
            setForbidAd(false);
            reloadAd();
        } else {
            setForbidAd(true);
            // The layout is null until initAd gets past its checks, so hiding before then only
            // sets the flag.
            if (mAdLayout != null) {
                mAdLayout.setVisibility(View.GONE);
                mAdTv.setVisibility(View.GONE);
            }
        }
    }

    public void setForbidAd(boolean forbidAd) {
        mForbidAd = forbidAd;
    }

}
