/*
 * Builds media file names, picks the save directory and measures images for display scaling,
 * extending FileUtils. DownloadUtils.getSavePath combines getSaveDirectory with buildMediaName,
 * and the DownloadListener declared here is the callback DownloadUtils and MediaFileUtils report
 * through. Which directory is used depends on AppUtils.isScopedStorageEnabled and a stored
 * "save_path" preference.
 */
package app.util;

import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import app.proxy.AppProxyFactory;

import app.util2.DisplayUtils;
import app.util2.FileUtils;

import com.mt.downloader.InsApplication;
import com.mt.downloader.utils.AppUtils;

import java.io.File;

public class MediaFiles extends FileUtils {

    public static String buildImageName(String url, String photoSuffix) {
        return "IMG_" + url + photoSuffix;
    }

    public static String buildVideoName(String url, String suffix) {
        return "VIDEO_" + url + suffix;
    }

    /**
     * mediaType 1 gives an IMG_ name, 2 a VIDEO_ name and anything else null; getSavePath passes
     * the URL's MD5 hex as url.
     */
    public static String buildMediaName(String url, int mediaType, String suffix) {
        String name = null;
        if (mediaType == 1) {
            name = buildImageName(url, suffix);
        } else if (mediaType == 2) {
            name = buildVideoName(url, suffix);
        }
        return name;
    }


    /**
     * Returns 2.0 for an empty path or unreadable bounds, otherwise screenWidth / width for most
     * sizes: a 540-px-wide image on a 1,080-px screen gives 2.0, a 2,160-px one gives 0.5. The 1.0
     * branch is taken only when width equals the screen width with height within the screen, or
     * width is smaller and height equals the screen height.
     */
    public static float calculateScale(String file) {
        if (TextUtils.isEmpty(file)) {
            return 2.0f;
        }
        int[] size = getImageSize(file);
        int width = size[0];
        int height = size[1];
        if (width <= 0 || height <= 0) {
            return 2.0f;
        }
        final int screenWidth = DisplayUtils.getScreenWidth();
        final int screenHeight = DisplayUtils.getScreenHeight();
        boolean imageWiderThanScreen = width > screenWidth && height <= screenHeight;
        boolean imageTallerThanScreen = width <= screenWidth && height > screenHeight;
        boolean imageSmallerThanScreen = width < screenWidth && height < screenHeight;
        boolean imageLargerThanScreen = width > screenWidth && height > screenHeight;
        if (imageWiderThanScreen || imageTallerThanScreen || imageSmallerThanScreen || imageLargerThanScreen) {
            return screenWidth * 1.0f / width;
        } else {
            return 1.0f;
        }
    }

    /**
     * Reads only the header through inJustDecodeBounds; an unreadable file gives {-1, -1} and an
     * empty path gives null.
     */
    public static int[] getImageSize(String file) {
        int[] imageSize = null;
        if (TextUtils.isEmpty(file)) {
            return imageSize;
        }

        final BitmapFactory.Options options=new BitmapFactory.Options();
        options.inJustDecodeBounds=true;
        BitmapFactory.decodeFile(file,options);
        imageSize=new int[]{options.outWidth,options.outHeight};

        return imageSize;
    }


    /**
     * With scoped storage it uses a subfolder of the app's own external DCIM directory and ignores
     * save_path; otherwise a non-empty save_path is returned as is, without being created, before
     * falling back to a subfolder of public DCIM. The fallback folders are created when missing.
     */
    public static String getSaveDirectory() {
        String saveDirectory = null;
        File imagePath=null;

        if(AppUtils.isScopedStorageEnabled()){
            imagePath = new File(InsApplication.getInsApplication().getExternalFilesDir(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/FbTake/");
        }else{
            imagePath=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/FbTake/");
            saveDirectory = AppProxyFactory.getProxy().getPreferences().get("save_path", "");

            if (!TextUtils.isEmpty(saveDirectory)) {
                return saveDirectory;
            }
        }


        if (!imagePath.exists()) {
            imagePath.mkdirs();
        }

        return imagePath.getAbsolutePath();
    }

    /**
     * status true comes with the final path and a null exception; false comes with the target path
     * and the cause, which can be null, as for an empty body. onFakeDownload is sent when the
     * length is unknown or at most 1 and progress was requested.
     */
    public interface DownloadListener {
        void onDownloadStatus(final boolean status, final String filePath, Exception e);

        void onDownloadProgress(int progress);

        void onFakeDownload();
    }


    /**
     * Same as getSaveDirectory except that the fallback is always the public DCIM subfolder, even
     * with scoped storage.
     */
    public static String getPreferredSaveDirectory() {

        File imagePath=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/FbTake/");

        String saveDirectory = "";

        if(!AppUtils.isScopedStorageEnabled()){
            saveDirectory= AppProxyFactory.getProxy().getPreferences().get("save_path", "");
            if (!TextUtils.isEmpty(saveDirectory)) {
                return saveDirectory;
            }
        }


        if (!imagePath.exists()) {
            imagePath.mkdirs();
        }

        return imagePath.getAbsolutePath();
    }
}
