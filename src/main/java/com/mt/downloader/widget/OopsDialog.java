package com.mt.downloader.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fbtake.downloader.R;

/**
 * Shown when the post page asks to log in. Confirm lets the user use the page; cancel offers to
 * stop. Only the two buttons close it.
 */
public class OopsDialog extends BaseDialogFragment {

    private static final String OOPS_DIALOG = "oops_dialog";

    @Override
    public void initView() {
        // Back presses and touches outside do not dismiss it.
        setCancelable(false);
        findView(R.id.btn_confirm).setOnClickListener(v -> {
            if (mConfirmListener != null) {
                // onConfirm is always given null here.
                mConfirmListener.onConfirm(null);
            }
            // dismissAllowingStateLoss avoids an IllegalStateException when the click lands after
            // the host has saved its state.
            dismissAllowingStateLoss();
        });
        findView(R.id.btn_cancel).setOnClickListener(v -> {
            if (mConfirmListener != null) {
                mConfirmListener.onCancel();
            }
            dismissAllowingStateLoss();
        });
    }

    @Override
    public int getInflateResource() {
        return R.layout.oops_dialog;
    }

    /**
     * Safe from any thread: the page bridge calls it from its own, so showing is posted to the
     * main thread.
     */
    public static void show(Context context, ConfirmListener confirmListener) {
        // Each call builds a new dialog.
        new Handler(Looper.getMainLooper()).post(() -> {
            OopsDialog dialog = new OopsDialog();
            dialog.setConfirmListener(confirmListener);
            dialogShow(context, dialog, OOPS_DIALOG);
        });
    }
}
