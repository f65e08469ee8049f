/*
 * Base activity for the app's screens. It applies the saved locale to the context and owns two
 * progress dialogs, one for querying and one for deleting, each built on first use and reused
 * afterwards. Runnables that show these dialogs are exposed so they can be posted to run later.
 * After a successful result for either of two request codes, it asks the application to show its
 * ad page.
 */
package com.mt.downloader.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.core.main.util.LocaleHelper;

import com.fbtake.downloader.R;
import com.mt.downloader.InsApplication;
import com.mt.downloader.widget.ProgressDialog;
import com.mt.framework.view.activity.ScrollActivity;

public class ParentActivity extends ScrollActivity {

    private ProgressDialog mLoadingProgressDialog;

    private ProgressDialog mDeleteProgressDialog;

    /**
     * Both runnables hold this activity; running one shows its dialog.
     */
    public Runnable mLoadProgressRunnable = () ->
            showLoading();

    public Runnable mDeleteProgressRunnable = () ->
            showDeleteProgressDialog();

    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping the context before super means the activity's resources resolve in the chosen
        // locale.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    public void dismissDeleteProgressDialog() {
        // Dismissing before the first show does nothing, since the dialog is only built when first
        // shown.
        if (mDeleteProgressDialog != null) {
            mDeleteProgressDialog.dismiss();
        }
    }

    public void dismissLoading() {
        if (mLoadingProgressDialog != null) {
            mLoadingProgressDialog.dismiss();
        }
    }

    public Runnable getDeleteProgressRunnable() {
        return mDeleteProgressRunnable;
    }

    public Runnable getLoadProgressRunnable() {
        return mLoadProgressRunnable;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode && (requestCode == 1001 || requestCode == 1002)) {
            InsApplication.getInsApplication().showAdPage();
        }
    }

    public void showDeleteProgressDialog() {
        if (mDeleteProgressDialog == null) {
            // The delete dialog ignores outside touches and the back key, so the user cannot close
            // it.
            mDeleteProgressDialog = new ProgressDialog(this).setContent(R.string.tip_is_deleting);
            mDeleteProgressDialog.setCanceledOnTouchOutside(false);
            mDeleteProgressDialog.setCancelable(false);
        }
        mDeleteProgressDialog.show();
    }

    public void showLoading() {
        if (mLoadingProgressDialog == null) {
            mLoadingProgressDialog = new ProgressDialog(this).setContent(R.string.tip_is_querying);
        }
        // The same dialog is reused and only shown if it is not already visible, so repeated calls
        // do not stack dialogs.
        if(!mLoadingProgressDialog.isShowing()) {
            mLoadingProgressDialog.show();
        }

    }
}
