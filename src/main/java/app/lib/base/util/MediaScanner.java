package app.lib.base.util;

import android.media.MediaScannerConnection;

import com.mt.framework.application.FrameworkApplication;

public class MediaScanner {

    /**
     * Asks the media scanner to (re)index the file so the gallery sees it.
     */
    public static void scanFile(String path) {
        // Returns at once; indexing finishes later with no callback.
        MediaScannerConnection.scanFile(FrameworkApplication.getApplication(), new String[]{path}, null, null);
    }
}
