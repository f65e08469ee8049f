/*
 * Builds a centered confirm dialog from one layout. The Builder collects title, content, button
 * and checkbox texts plus listeners. build inflates the layout, shows or hides each view from
 * those settings, and wires each click, rating and check event back to the Builder's private
 * handlers. A text value is read as a string resource id when it is an Integer and as literal text
 * when it is a String; any other type leaves the view's default text. Both buttons dismiss the
 * dialog, first calling the confirm listener if the context check passes.
 */
package com.mt.downloader.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import app.lib.core.util.ContextUtils;

import com.fbtake.downloader.R;

public class ConfirmDialog extends Dialog {

    public ConfirmDialog(Context context) {
        super(context);
    }

    public ConfirmDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Window features must be requested before content is set, which is why this runs in the
        // constructor, ahead of build's setContentView.
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    }

    public static class Builder {
        public Context context;
        public Object title;
        public Object content;
        public BaseDialogFragment.ConfirmListener confirmListener;
        public RatingListener ratingListener;
        public CheckListener checkListener;
        public Object negativeText;
        public Object positiveText;
        /**
         * Visibility flags. showTitle is changed only by writing the public field directly.
         */
        public boolean showTitle = true;
        public boolean showContent = true;
        public boolean showNegative = true;
        public boolean inputMode = false;
        /**
         * False by default, so back presses and outside taps do not close the dialog; only the two
         * buttons do.
         */
        public boolean cancelable = false;

        public Object checkBoxText;
        public View rootView;
        /**
         * The default layout must contain every view id that build looks up, since none of those
         * lookups is null-checked.
         */
        public int layoutRes = R.layout.confirm_dialog;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setTitle(Object title) {
            this.title = title;
            return this;
        }

        public Builder setContent(Object content) {
            this.content = content;
            return this;
        }


        public Builder setConfirmListener(BaseDialogFragment.ConfirmListener confirmListener) {
            this.confirmListener = confirmListener;
            return this;
        }

        public Builder setRatingListener(RatingListener ratingListener) {
            this.ratingListener = ratingListener;
            return this;
        }

        public Builder setCheckListener(CheckListener checkListener) {
            this.checkListener = checkListener;
            return this;
        }

        public Builder setNegativeText(Object negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public Builder setPositiveText(Object positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder setNegativeVisible(boolean showNegative) {
            this.showNegative = showNegative;
            return this;
        }

        public Builder setCheckBoxText(Object checkBoxText){
            this.checkBoxText = checkBoxText;
            return this;
        }

        public Builder setInputMode(boolean inputMode) {
            this.inputMode = inputMode;
            // Input mode swaps the text view for the edit field: content becomes the field's
            // initial text and the plain content view is hidden.
            this.showContent = false;
            return this;
        }

        public ConfirmDialog build() {

            // Each call creates a new dialog and inflates a new root view, overwriting the
            // rootView left by any earlier build.
            ConfirmDialog dialog = new ConfirmDialog(context, R.style.CommonDialogStyle);

            rootView = LayoutInflater.from(context).inflate(layoutRes, null);

            TextView titleView = rootView.findViewById(R.id.tv_title);
            TextView contentView = rootView.findViewById(R.id.tv_content);
            TextView confirmView = rootView.findViewById(R.id.btn_confirm);
            TextView cancelView = rootView.findViewById(R.id.btn_cancel);
            EditText editText = rootView.findViewById(R.id.et_content);

            titleView.setVisibility(showTitle ? View.VISIBLE : View.GONE);
            cancelView.setVisibility(showNegative ? View.VISIBLE : View.GONE);

            if (title != null) {
                if (title instanceof Integer){
                    titleView.setText((int)title);
                }else if(title instanceof String){
                    titleView.setText((String)title);
                }
            }

            if (content != null) {
                if(inputMode){
                    // Content is cast to String here, so only String content suits input mode.
                    editText.setText((String)content);
                }else{
                    if (content instanceof Integer){
                        contentView.setText((int)content);
                    }else if(content instanceof String){
                        contentView.setText((String)content);
                    }
                }
            }


            contentView.setVisibility(showContent ? View.VISIBLE : View.GONE);
            editText.setVisibility(inputMode ? View.VISIBLE : View.GONE);

            contentView.setMovementMethod(new ScrollingMovementMethod());
            contentView.setScrollbarFadingEnabled(true);

            RatingBar ratingBar = rootView.findViewById(R.id.rating_bar);
            // The rating bar is shown only when a rating listener is set. Its change listener is
            // still always attached and forwards a rating only if a listener exists.
            if (ratingListener != null) {
                ratingBar.setVisibility(View.VISIBLE);
            }
            ratingBar.setOnRatingBarChangeListener((ratingBar1, rating, fromUser) -> onRatingChanged(ratingBar1, rating, fromUser));

            CheckBox checkBox = rootView.findViewById(R.id.cb_box);

            // The checkbox appears only when text is given. As with the rating bar, its check
            // listener is always attached but forwards only when checkListener is set.
            if (checkBoxText != null) {
                checkBox.setVisibility(View.VISIBLE);
                if (checkBoxText instanceof Integer){
                    checkBox.setText((int)checkBoxText);
                }else if(checkBoxText instanceof String){
                    checkBox.setText((String)checkBoxText);
                }
            }

            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckedChanged(buttonView, isChecked));

            if (positiveText != null) {
                if (positiveText instanceof Integer){
                    confirmView.setText((int)positiveText);
                }else if(positiveText instanceof String){
                    confirmView.setText((String)positiveText);
                }
            }
            confirmView.setOnClickListener(v -> onConfirmClicked(editText, dialog, v));

            if (negativeText != null) {
                if (negativeText instanceof Integer){
                    cancelView.setText((int)negativeText);
                }else if(negativeText instanceof String){
                    cancelView.setText((String)negativeText);
                }
            }
            cancelView.setOnClickListener(v -> onCancelClicked(dialog, v));
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // rootView is attached here, and setContentView below sets the same view again as the
            // sole content once the window attributes are in place.
            dialog.addContentView(rootView, layoutParams);

            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // Width is 80% of the screen, truncated to int: a screen 1080 pixels wide gives 864.
            params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8);
            params.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(params);
            // A transparent window background lets the layout's own background define the visible
            // shape.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(rootView);
            dialog.setCancelable(cancelable);
            return dialog;
        }

        private void onRatingChanged(RatingBar ratingBar1, float rating, boolean fromUser) {
            if (ratingListener != null) {
                ratingListener.onRating(rating);
            }
        }

        private void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (checkListener != null) {
                checkListener.onChecked(isChecked);
            }
        }

        private void onConfirmClicked(EditText editText, ConfirmDialog dialog, View v) {
            if (confirmListener != null) {
                // Confirm passes the original content, or in input mode the field's Editable
                // rather than a String, so the listener must handle both kinds.
                Object object = content;
                if (inputMode) {
                    object = editText.getText();
                }

                // The listener is skipped when ContextUtils.isAvailable rejects the context, but
                // the dialog is dismissed regardless.
                if (ContextUtils.isAvailable(context)) {
                    confirmListener.onConfirm(object);
                }
            }
            dialog.dismiss();
        }

        private void onCancelClicked(ConfirmDialog dialog, View v) {
            // Applies the same context check as confirm; cancel passes no value.
            if (confirmListener != null && ContextUtils.isAvailable(context)) {
                confirmListener.onCancel();
            }
            dialog.dismiss();
        }
    }

    public interface CheckListener {
        void onChecked(boolean checked);
    }

    public interface RatingListener {
        void onRating(float rating);
    }
}
