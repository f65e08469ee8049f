/*
 * Builds a wrap-content PopupWindow from a layout resource. The window is touchable and focusable,
 * it accepts touches outside its bounds, and it is given an empty bitmap as its background. Each
 * call inflates a new content view.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class PopupFactory {

    public PopupWindow createPopupWindow(Context context, int layoutResId) {
        View content = LayoutInflater.from(context).inflate(layoutResId, null);
        PopupWindow popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(content);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        return popupWindow;
    }
}
