package com.mt.downloader.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import app.ui.common.Toaster;
import app.util.DownloadUtils;
import app.util.MediaFileUtils;
import app.util.MediaFiles;
import app.util.UriUtils;

import com.fbtake.downloader.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Page-side bridge, registered on a WebView as "photoManager": saves a tapped image, and receives
 * the data of a blob read by the script of getBase64StringFromBlobUrl; both are written into the
 * save folder.
 */
public class WebViewPhotoManageScriptInterface {

    private final Context mContext;

    /**
     * Tells the user whether the file was saved.
     */
    private final MediaFiles.DownloadListener mSaveListener = new MediaFiles.DownloadListener() {
        @Override
        public void onDownloadStatus(boolean status, String filePath, Exception e) {
            Toaster.getInstance().showShort(status ? R.string.tip_download_success : R.string.tip_download_fail);
        }

        @Override
        public void onDownloadProgress(int progress) {
        }

        @Override
        public void onFakeDownload() {
        }
    };

    public WebViewPhotoManageScriptInterface(Context context) {
        mContext = context;
    }

    /**
     * Saves the image the user tapped: a web image is downloaded, a data URL is decoded.
     */
    @JavascriptInterface
    public void saveResource(String src) {
        // JavascriptInterface methods run on the WebView's bridge thread, not the main thread.
        if (TextUtils.isEmpty(src)) {
            return;
        }
        if (src.startsWith("data:")) {
            // A data URL holds the image itself, so it is written the same way as blob data.
            getBase64FromBlobData(src);
            return;
        }
        String extension = UriUtils.MediaType.resolveByNameOrCategory(1, src).getExtension();
        DownloadUtils.downloadUrl(1, src, DownloadUtils.getSavePath(src, 1, extension), mSaveListener);
    }

    /**
     * Writes the data URL ("data:mime;base64,...") the blob script hands back into the save folder.
     */
    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data) {
        // Null input, or input without a comma, only reports failure.
        int comma = base64Data == null ? -1 : base64Data.indexOf(',');
        if (comma < 0) {
            mSaveListener.onDownloadStatus(false, null, null);
            return;
        }
        // For "data:image/png;base64,...", this is "data:image/png;base64", and the payload
        // follows the comma.
        String mimeType = base64Data.substring(0, comma);
        UriUtils.MediaType mediaType = UriUtils.MediaType.resolveByNameOrCategory(1, mimeType);
        // Any category other than 2 is saved as type 1.
        int type = mediaType.getCategory() == 2 ? 2 : 1;
        File file = new File(DownloadUtils.getSavePath(base64Data, type, mediaType.getExtension()));
        try {
            // Base64.decode throws IllegalArgumentException on bad input; it is caught below
            // together with write errors.
            byte[] data = Base64.decode(base64Data.substring(comma + 1), Base64.DEFAULT);
            try (FileOutputStream os = new FileOutputStream(file)) {
                os.write(data);
            }
        } catch (IOException | IllegalArgumentException e) {
            mSaveListener.onDownloadStatus(false, file.getPath(), e);
            return;
        }
        // The stream is already closed here, so the gallery sees the whole file.
        MediaFileUtils.saveToGallery(mContext, file, mSaveListener);
    }

    /**
     * The "javascript:" URL that reads the blob at the url and hands its data, as a base64 data URL,
     * to getBase64FromBlobData.
     */
    public static String getBase64StringFromBlobUrl(String blobUrl) {
        // Backslashes are doubled before quotes are escaped. The other order would double the
        // backslash added before each quote. For example, "it's" becomes "it\'s".
        String url = blobUrl.replace("\\", "\\\\").replace("'", "\\'");
        // Non-200 responses call nothing back. The page must have this object registered as
        // "photoManager".
        return "javascript:(function(){"
                + "var xhr = new XMLHttpRequest();"
                + "xhr.open('GET', '" + url + "', true);"
                + "xhr.responseType = 'blob';"
                + "xhr.onload = function() {"
                + "if (this.status == 200) {"
                + "var reader = new FileReader();"
                + "reader.onloadend = function() { window.photoManager.getBase64FromBlobData(reader.result); };"
                + "reader.readAsDataURL(this.response);"
                + "}};"
                + "xhr.send();"
                + "})()";
    }
}
