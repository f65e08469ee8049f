package app.core.main.util;

import android.content.Context;

import app.util.MediaFileUtils;

import java.io.File;

/**
 * The app's caches: the internal and the external cache folders (Glide's disk cache and the
 * WebView cache live there too).
 */
public class CacheManager {

    /**
     * Size of both cache folders as a display string, e.g. "12.5K".
     */
    public static String getCacheSize(Context context) {
        // getExternalCacheDir can be null without external storage; getSize counts that as 0.
        return MediaFileUtils.formatFileSize(getSize(context.getCacheDir()) + getSize(context.getExternalCacheDir()));
    }

    /**
     * Deletes everything inside both cache folders; the folders themselves stay.
     */
    public static void clearCache(Context context) {
        deleteChildren(context.getCacheDir());
        deleteChildren(context.getExternalCacheDir());
    }

    private static long getSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // listFiles returns null for an unreadable folder, which then counts as 0 bytes.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    private static void deleteChildren(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Children go first because File.delete removes only empty directories.
            deleteChildren(child);
            // Failures are ignored; whatever cannot be deleted stays and is counted next time.
            child.delete();
        }
    }
}
