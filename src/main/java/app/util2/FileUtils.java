/*
 * File helpers for device storage: getStorageRoot picks the storage root and caches it, saveBitmap
 * writes a JPEG into an Image folder under that root and returns its path, and deleteFile removes
 * a file, logging any exception instead of throwing it.
 */
package app.util2;

import android.graphics.Bitmap;
import android.os.Environment;

import app.util2.log.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class FileUtils {
    public final static File externalDir = Environment.getExternalStorageDirectory();
    public final static File rootDir = Environment.getRootDirectory();
    /**
     * Stays empty until getStorageRoot first runs. After that, the root chosen on that first call
     * is reused even if the storage state later changes.
     */
    public static String cachedRoot = "";

    public static void deleteFile(String absolutePath) {
        try {
            File file = new File(absolutePath);
            // A path that does not exist returns without deleting or logging anything.
            if (!file.exists()) {
                return;
            }
            file.delete();
        } catch (Exception e) {
            Logger.tag("FileUtils").log("deleteFile failed:" + e);
        }
    }

    public static void logDeleted(String path) {
        Logger.tag("FileUtils").log("deleted:" + path);
    }

    public static String getStorageRoot() {
        if (cachedRoot.equals("")) {
            String state = Environment.getExternalStorageState();
            // Uses external storage only when its state is MEDIA_MOUNTED; otherwise it falls back
            // to the system root directory.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                cachedRoot = externalDir.getAbsolutePath();
            } else {
                cachedRoot = rootDir.getAbsolutePath();
            }
        }
        return cachedRoot;
    }

    public static String saveBitmap(Bitmap bitmap) {
        String dirName = getStorageRoot() + "/Image";
        File dir = new File(dirName);
        if (!dir.exists()) {
            dir.mkdir();
        }
        // The file name carries the current time in milliseconds, giving paths of the form
        // <root>/Image/image<millis>.jpg.
        String filePath = dirName + "/image" + new Date().getTime() + ".jpg";
        try (FileOutputStream fos = new FileOutputStream(filePath)) {
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            // Quality 100 is the highest JPEG quality. Closing bos also closes fos, and
            // try-with-resources then closes fos again, which has no further effect.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
            return filePath;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when opening or writing the file throws IOException, so the caller receives
        // null instead of a path.
        return null;
    }
}
