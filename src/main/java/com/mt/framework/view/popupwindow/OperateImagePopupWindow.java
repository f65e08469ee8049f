/*
 * Bottom menu over a preview page. The constructor wraps the given content view in a focusable
 * full-width popup, hooks the four items to onClick and starts the slide-in. onClick then turns
 * the tapped item into a code for the listener.
 */
package com.mt.framework.view.popupwindow;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;

import com.fbtake.downloader.R;

/**
 * Bottom menu of a preview page: save, filter, share and delete. A tap reports the item's id
 * (0 save, 1 filter, 2 share, 3 delete) and closes the menu.
 */
public class OperateImagePopupWindow extends PopupWindow implements View.OnClickListener {
    /**
     * Required: onClick calls it with no null check.
     */
    public final OnOperateListener listener;

    public OperateImagePopupWindow(Activity activity, View contentView, OnOperateListener listener) {
        // The last argument makes the popup focusable, so the back key and outside taps reach it.
        // The transparent background set below is what older platforms need before an outside
        // touch will dismiss a PopupWindow.
        super(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.listener = listener;
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
        contentView.findViewById(R.id.operate_save).setOnClickListener(this);
        contentView.findViewById(R.id.operate_filter).setOnClickListener(this);
        contentView.findViewById(R.id.operate_share).setOnClickListener(this);
        contentView.findViewById(R.id.operate_delete).setOnClickListener(this);
        startAnim();
    }

    /**
     * Slides the menu up from the bottom edge.
     */
    public void startAnim() {
        // Y moves from one full height of the view below its place back to 0 over 200 ms, while X
        // stays put.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(200);
        getContentView().startAnimation(animation);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The menu is dismissed before the callback runs, so the listener can open a screen or
        // dialog without this menu still showing.
        dismiss();
        if (id == R.id.operate_save) {
            listener.onOperate(0);
        } else if (id == R.id.operate_filter) {
            listener.onOperate(1);
        } else if (id == R.id.operate_share) {
            listener.onOperate(2);
        } else if (id == R.id.operate_delete) {
            listener.onOperate(3);
        }
    }

    public interface OnOperateListener {
        void onOperate(int id);
    }
}
