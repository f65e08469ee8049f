package app.util2;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.common.MessageDialog;

/**
 * RecyclerView layout setup and a two-button confirm dialog.
 */
public class RecyclerHelper {

    public enum LayoutType {
        RECYCLE_LV, RECYCLE_GV
    }

    /**
     * RECYCLE_GV gives a grid of spanCount columns, RECYCLE_LV a vertical list (spanCount unused).
     */
    public static void setupLayout(Context context, RecyclerView recyclerView, LayoutType type, int spanCount) {
        // Any other type, null included, gives the list.
        if (type == LayoutType.RECYCLE_GV) {
            // GridLayoutManager throws IllegalArgumentException for a spanCount below 1.
            recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        }
    }

    /**
     * Shows a MessageDialog; the positive button runs callback.onConfirm with the clicked view,
     * the negative one only closes it. Either button can be hidden.
     */
    public static void showDialog(Activity activity, String title, String message, final ConfirmCallback callback,
                                  String negative, String positive, boolean hideNegative, boolean hidePositive) {
        MessageDialog dialog = new MessageDialog(activity).build()
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(negative, null)
                .setPositiveButton(positive, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With a null callback, the positive button runs no code of its own.
                        if (callback != null) {
                            // The clicked button view, passed on as an Object.
                            callback.onConfirm(v);
                        }
                    }
                });
        // Both flags may be true, which leaves a dialog with no buttons.
        if (hideNegative) {
            dialog.hideNegative();
        }
        if (hidePositive) {
            dialog.hidePositive();
        }
        dialog.show();
    }

    public interface ConfirmCallback {
        void onConfirm(Object o);
    }
}
