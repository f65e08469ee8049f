package app.photo.picker;

import com.fbtake.downloader.R;

/**
 * View ids of the picker cells, the preview page, its operate popup and the message dialog.
 */
public final class ViewIds {
    public static final int check_number = R.id.check_number;
    public static final int check_layout = R.id.check_layout;
    public static final int gif_tag = R.id.gif_tag;
    public static final int thumbnail = R.id.thumbnail;
    public static final int check_box = R.id.check_box;
    public static final int mask = R.id.mask;

    public static final int photoView = R.id.photo_view;
    public static final int videoView = R.id.video_view;
    public static final int progressBar = R.id.progress_bar;
    public static final int operateSave = R.id.operate_save;
    public static final int operateFilter = R.id.operate_filter;
    public static final int operateShare = R.id.operate_share;
    public static final int operateDelete = R.id.operate_delete;

    public static final int dialogContent = R.id.dialog_content;
    public static final int dialogTitle = R.id.dialog_title;
    public static final int dialogMessage = R.id.dialog_message;
    public static final int dialogPositive = R.id.dialog_positive;
    public static final int dialogNegative = R.id.dialog_negative;
    public static final int dialogDivider = R.id.dialog_divider;
}
