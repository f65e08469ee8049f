package app.photo.picker;

import com.fbtake.downloader.R;

/**
 * Layout resources of the picker, the preview and the message dialog.
 */
public final class Layouts {
    public static final int camera_header = R.layout.camera_header;
    public static final int fragmentPhotoPreview = R.layout.fragment_photo_preview;
    public static final int popupOperateImage = R.layout.popup_operate_image;
    public static final int dialogMessage = R.layout.dialog_message;
}
