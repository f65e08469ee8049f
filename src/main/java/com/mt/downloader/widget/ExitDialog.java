/*
 * Shows an exit confirmation sheet with a banner ad. show packs the type into the fragment's
 * arguments and adds the fragment; initView reads that type to choose the styling and the back-key
 * behaviour. Type 1 shows a back button, white text on both buttons, back-page and close-page
 * strings and a different background; other types keep the layout's defaults. The exit button
 * reports onConfirm(null), the back button reports onCancel, and both dismiss with state loss
 * allowed.
 */
package com.mt.downloader.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.AdConfig;
import app.util.AdFactory;

import com.fbtake.downloader.R;

public class ExitDialog extends BaseDialogFragment {

    private static final String KEY_TYPE = "key_type";

    private TextView  mBackTv;
    private TextView  mExitTv;
    private ViewGroup mRootLayout;


    private int mType = 0;
    private static final String EXIT_CONFIRM = "exit_confirm";

    @Override
    public void initView() {
        // Requires arguments to be set, which holds when the dialog is created through show.
        mType = getArguments().getInt(KEY_TYPE);

        mRootLayout = findView(R.id.ll_root);
        mBackTv = findView(R.id.tv_back);
        mExitTv = findView(R.id.tv_exit);

        mBackTv.setOnClickListener(v -> {
            if (mConfirmListener != null) {
                mConfirmListener.onCancel();
            }
            dismissAllowingStateLoss();
        });

        mExitTv.setOnClickListener(v -> {
            if (mConfirmListener != null) {
                mConfirmListener.onConfirm(null);
            }
            dismissAllowingStateLoss();
        });

        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            // Only the first back-key event acts, so holding the key does not repeat it. Type 1
            // treats back as the back button; other types treat it as exit.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                if (mType == 1) {
                    mBackTv.performClick();
                } else {
                    mExitTv.performClick();
                }
            }
            // Returning true consumes every key event, so the dialog's default back handling never
            // cancels it.
            return true;
        });

        if (mType == 1) {
            mBackTv.setVisibility(View.VISIBLE);
            mBackTv.setTextColor(getResources().getColor(android.R.color.white));
            mExitTv.setTextColor(getResources().getColor(android.R.color.white));
            mBackTv.setText(R.string.text_back_page);
            mExitTv.setText(R.string.text_close_page);
            mRootLayout.setBackgroundResource(R.drawable.bg_shape_top_game_window);
        }

        initAd();
    }

    @Override
    public int getInflateResource() {
        return R.layout.exit_dialog;
    }

    public static ExitDialog show(Context context, int type, ConfirmListener confirmListener) {
        ExitDialog dialog = new ExitDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_TYPE, type);
        dialog.setArguments(bundle);
        dialog.setConfirmListener(confirmListener);
        // The transaction commits asynchronously, so initView has not run yet when this returns
        // the dialog.
        dialogShow(context, dialog, EXIT_CONFIRM);

        return dialog;
    }

    private void initAd() {
        // Loads a banner into the ad_view container using the unit id from
        // AdConfig.getResultAdUnitId, with no listener.
        AdFactory.createBannerAd(findView(R.id.ad_view), 270, AdConfig.getResultAdUnitId(), null);
    }

}
