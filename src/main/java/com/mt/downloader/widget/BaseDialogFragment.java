/*
 * Base for bottom-anchored dialog fragments. Subclasses supply a layout id and an initView hook.
 * onCreateView applies the window style, inflates the layout into mRootView and then calls
 * initView, so findView works only from initView onward. onResume then stretches the root view to
 * the full screen width, and dialogShow adds a fragment through a transaction that tolerates state
 * loss.
 */
package com.mt.downloader.widget;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fbtake.downloader.R;

public abstract class BaseDialogFragment extends DialogFragment {

    public View mRootView;
    public ConfirmListener mConfirmListener;

    public abstract int getInflateResource();

    public abstract void initView();

    public static void dialogShow(Context context, DialogFragment dialogFragment, String tag) {
        // The context is cast to Activity, so callers must pass an Activity. A null context, a
        // finishing Activity or a null fragment means nothing is shown.
        if (context != null && !((Activity) context).isFinishing()
                && dialogFragment != null) {
            FragmentManager fm = ((Activity) context).getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(dialogFragment, tag);
            // Lets the dialog be added even after the Activity has saved its state, at the cost of
            // the dialog not being restored with that state.
            ft.commitAllowingStateLoss();
        }
    }

    public <T extends View> T findView(int id) {
        return mRootView.findViewById(id);
    }

    public void initDialogStyle() {
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DimDialogFragmentStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initDialogStyle();
        // Inflated with no parent, so the layout root's own width attributes are not applied;
        // onResume sets the width instead.
        mRootView = inflater.inflate(getInflateResource(), null);
        initView();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewGroup.LayoutParams params = mRootView.getLayoutParams();
        // Uses the full display width in pixels, e.g. 1080 on a 1080-pixel-wide screen, so the
        // bottom sheet spans edge to edge.
        params.width = getResources().getDisplayMetrics().widthPixels;
        mRootView.setLayoutParams(params);
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.mConfirmListener = confirmListener;
    }

    public interface ConfirmListener {
        void onConfirm(Object object);

        void onCancel();
    }
}
