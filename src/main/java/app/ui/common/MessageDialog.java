/*
 * Wraps a Dialog built from dialog_message with a title, a message and up to two buttons. build
 * must run first, because it inflates the layout and creates the dialog that every setter and show
 * use. The setters return this for chaining and accept an Integer as a string resource id or a
 * String as literal text. Each button runs its listener and then dismisses the dialog.
 */
package app.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fbtake.downloader.R;

public class MessageDialog {
    public Context context;

    public Dialog dialog;
    public View contentView;
    public TextView titleView;
    public TextView messageView;
    public TextView positiveButton;
    public TextView negativeButton;
    public View divider;

    /**
     * Only stores the context; no view exists until build is called.
     */
    public MessageDialog(Context context) {
        this.context = context;
    }

    public MessageDialog build() {
        View layoutInflated = LayoutInflater.from(context).inflate(R.layout.dialog_message, null);
        contentView = layoutInflated.findViewById(R.id.dialog_content);
        titleView = layoutInflated.findViewById(R.id.dialog_title);
        messageView = layoutInflated.findViewById(R.id.dialog_message);
        positiveButton = layoutInflated.findViewById(R.id.dialog_positive);
        negativeButton = layoutInflated.findViewById(R.id.dialog_negative);
        divider = layoutInflated.findViewById(R.id.dialog_divider);
        dialog = new Dialog(context, R.style.MessageDialogStyle);
        dialog.setContentView(layoutInflated);
        return this;
    }

    /**
     * Does nothing before build or when the dialog is not showing.
     */
    public void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()){
                dialog.dismiss();
            }
        }
    }

    /**
     * An Integer is used as a string resource id; an empty String or any other type leaves the
     * text from the layout.
     */
    public MessageDialog setMessage(Object msg) {
        if (msg instanceof Integer) {
            messageView.setText((Integer) msg);
        } else if (msg instanceof String) {
            if (!TextUtils.isEmpty(msg.toString()))
                messageView.setText(msg.toString());
        }
        return this;
    }

    /**
     * Hides the divider shared by both buttons along with the button.
     */
    public void hidePositive() {
        positiveButton.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
    }

    /**
     * The listener is called without a null check, so a null clickListener throws on click before
     * the dialog is dismissed.
     */
    public MessageDialog setPositiveButton(Object ok, final View.OnClickListener clickListener) {
        if (ok instanceof Integer) {
            positiveButton.setText((Integer) ok);
        } else if (ok instanceof String) {
            if (!TextUtils.isEmpty(ok.toString()))
                positiveButton.setText(ok.toString());
        }
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onClick(v);
                dialog.dismiss();
            }
        });
        return this;
    }

    public void hideNegative() {
        negativeButton.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
    }

    /**
     * A null clickListener is allowed; the button then only dismisses the dialog.
     */
    public MessageDialog setNegativeButton(Object cancel, final View.OnClickListener clickListener) {
        if (cancel instanceof String) {
            if (!TextUtils.isEmpty(cancel.toString()))
                negativeButton.setText(cancel.toString());
        } else if (cancel instanceof Integer) {
            negativeButton.setText((Integer) cancel);
        }
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
                dismiss();
            }
        });

        return this;
    }

    /**
     * An empty String hides the title and a non-empty one shows it, while an Integer resource sets
     * the text without changing visibility.
     */
    public MessageDialog setTitle(Object title) {
        if (title instanceof String) {
            if (!TextUtils.isEmpty(title.toString())) {
                titleView.setText(title.toString());
                setTitleVisible(true);
            } else {
                setTitleVisible(false);
            }
        } else if (title instanceof Integer) {
            titleView.setText((Integer) title);
        }
        return this;
    }

    public void setTitleVisible(boolean visible) {
        titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Requires build first, since dialog is null until then.
     */
    public void show() {
        dialog.show();
    }


}
