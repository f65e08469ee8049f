/*
 * Base class for dialog fragments. Subclasses supply a layout id and an initView hook, and
 * showDialog attaches any dialog fragment to an activity by tag. onCreateView styles the dialog
 * window, inflates the layout into rootView and then calls initView, so findView works inside
 * initView. onResume widens rootView to the screen width; subclasses may override this to size
 * themselves differently.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.fbtake.downloader.R;
import com.mt.downloader.widget.BaseDialogFragment;

/**
 * 基础弹窗类
 */
public abstract class BaseDialog extends DialogFragment {

    public BaseDialogFragment.ConfirmListener listener;
    public View rootView;

    /**
     * Returns quietly for a null context, a finishing activity or a null dialog. Otherwise the
     * context must be a FragmentActivity, because it is cast to Activity and then to
     * FragmentActivity. The dialog is added by tag with no container, so it shows as its own
     * window.
     */
    public static void showDialog(Context context, DialogFragment dialog, String tag) {
        if (context == null) {
            return;
        }
        if (((Activity) context).isFinishing()) {
            return;
        }
        if (dialog == null) {
            return;
        }
        FragmentTransaction ft = ((FragmentActivity) context).getSupportFragmentManager().beginTransaction();
        ft.add(dialog, tag);
        ft.commit();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int defaultStyle = DialogFragment.STYLE_NO_TITLE;
        setStyle(defaultStyle, R.style.DimDialogFragmentStyle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        applyWindowStyle();
        // Inflated with no parent, so rootView gets layout params only once the dialog holds it.
        // initView runs after this assignment so that findView can reach the views.
        rootView = inflater.inflate(getLayoutId(), null);
        initView();
        return rootView;
    }


    public void applyWindowStyle() {
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().setGravity(Gravity.CENTER);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public abstract void initView();

    @LayoutRes
    public abstract int getLayoutId();

    public void setListener(BaseDialogFragment.ConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * Works only after onCreateView has set rootView. The found view is cast to whatever type the
     * caller expects.
     */
    public <T extends View> T findView(@IdRes int id) {
        return rootView.findViewById(id);
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewGroup.LayoutParams layout = rootView.getLayoutParams();
        // Example: on a display 1080 pixels wide, the root view becomes 1080 pixels wide.
        layout.width = getResources().getDisplayMetrics().widthPixels;
        rootView.setLayoutParams(layout);
    }
}
