/*
 * Inflates its layout once in the constructor and keeps the text view, so setContent can change
 * the line later; setContent returns the dialog so it chains with show.
 */
package com.mt.downloader.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.fbtake.downloader.R;

/**
 * Small centred dialog with a spinner and one line of text.
 */
public class ProgressDialog extends Dialog {

    private final TextView mContentTv;

    public ProgressDialog(Context context) {
        super(context, R.style.CommonDialogStyle);
        setContentView(R.layout.progress_dialog);
        mContentTv = findViewById(R.id.tv_content);
    }

    public ProgressDialog setContent(int strRes) {
        mContentTv.setText(strRes);
        return this;
    }
}
