/*
 * Base fragment that, when a screen it started with MultiFragment.REQUEST_CODE_DETAIL returns
 * RESULT_OK, asks the application to show its ad page; every result still reaches the superclass
 * handler first.
 */
package app.album;

import android.app.Activity;
import android.content.Intent;

import app.photo.picker.BaseFragment;

import com.mt.downloader.InsApplication;
import com.mt.downloader.ui.main.MultiFragment;

public abstract class AdResultFragment extends BaseFragment {
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == MultiFragment.REQUEST_CODE_DETAIL) {
            InsApplication.getInsApplication().showAdPage();
        }
    }
}
