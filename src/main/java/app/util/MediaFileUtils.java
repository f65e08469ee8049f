/*
 * Moves downloaded media into the device gallery and covers small file chores. saveToGallery
 * inserts a MediaStore entry on Android Q and later, copies the bytes with copyStreamSafely and
 * switches to the path from getFilePathFromUri when scoped storage is on, then runs a media scan
 * and reports success through the download listener once the scan completes. On older versions it
 * only scans the file where it is. The other helpers format byte counts, delete files from a
 * joined path list, look up a mime type from a file name and sort a source string into a
 * SourceType.
 */
package app.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import app.util2.FileUtils;

import app.util2.log.Logger;

import com.mt.downloader.utils.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.text.DecimalFormat;

public class MediaFileUtils {

    /**
     * 稳健地拷贝流
     */
    public static boolean  copyStreamSafely(InputStream is, OutputStream os){
        // Returns false if a read or write throws and true otherwise; both streams are closed
        // either way, so callers get them back closed. A read returning 0 also ends the loop
        // because the test is > 0.
        int len;
        try{
            byte[] buf = new byte[1024];
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
        }catch (Exception e){
            e.printStackTrace();
            return  false;
        }finally {
            try{
                is.close();
                if(os!=null)
                   os.close();
            }catch (Exception e){
            }

        }

        return  true;
    }

    public static void deleteFiles(String paths) {
        if (!TextUtils.isEmpty(paths)) {
            // paths holds several paths joined by the literal separator "BreakChar"; a file that
            // fails to delete is skipped, and only successful deletes are logged.
            for (String path : TextUtils.split(paths, "BreakChar")) {
                final File file = new File(path);
                if (file.delete()) {
                    FileUtils.logDeleted(path);
                }
            }
        }
    }


    /**
     * Returns the path itself for no scheme or a file scheme, the images DATA column of the first
     * row for a content URI, and null for a null URI, any other scheme, a null cursor, no rows or
     * a missing column.
     */
    public static String getFilePathFromUri(Context context, Uri uri, boolean isVideoType) {
        if (null == uri) {
            return null;
        }
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }

        return data;
    }
    /**
     * Uses the largest unit the size reaches, with one decimal: 1,536 bytes gives 1,536 / 1,024 =
     * 1.5, so "1.5K", and 1,073,741,824 gives "1.0G". Below 1,024 the size prints as whole bytes,
     * and 0 or negative as "0B".
     */
    public static String formatFileSize(long fileS) {
        StringBuffer fileSizeString = new StringBuffer();
        DecimalFormat df = new DecimalFormat("###.0");
        if (fileS >= 1024 * 1024 * 1024) {
            fileSizeString.append(df.format((double) fileS / (1024 * 1024 * 1024))).append("G");
        } else if (fileS >= 1024 * 1024) {
            fileSizeString.append(df.format((double) fileS / (1024 * 1024))).append("M");
        } else if (fileS >= 1024) {
            fileSizeString.append(df.format((double) fileS / 1024)).append("K");
        } else if (fileS < 1024) {
            if (fileS <= 0) {
                fileSizeString.append("0B");
            } else {
                fileSizeString.append((int) fileS).append("B");
            }
        }
        return fileSizeString.toString();
    }


    public static void saveToGallery(Context context, File file, MediaFiles.DownloadListener listener) {
        String fileName = file.getName();
        // 获取mimeType
        final String mimeType = getMimeType(file);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            String relativePath = Environment.DIRECTORY_DCIM + "/FbTake/";
            contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
            ContentResolver contentResolver = context.getContentResolver();

            // Category 2 sends the entry to the video collection; every other category goes to
            // images, under DCIM with the file's name and mime type.
            boolean flagVideoMedia =
                    UriUtils.MediaType.fromPath(fileName).getCategory()
                            == 2;

            if (flagVideoMedia) {
                uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            } else {
                uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            }
            try {
                String path = file.getPath();

                // The bytes are copied into the new entry only when scoped storage is on and
                // insert returned a Uri; the original file is then deleted and the MediaStore file
                // path is scanned and reported. Otherwise the original path is used.
                if (AppUtils.isScopedStorageEnabled() && uri != null) {
                    OutputStream os = contentResolver.openOutputStream(uri);
                    FileInputStream fileInputStream = new FileInputStream(file);
                    // copyStreamSafely closes both streams itself, success or not, so the explicit
                    // closes below repeat it.
                    if (!copyStreamSafely(fileInputStream,os)) {
                        throw new IOException("copy to gallery failed: " + path);
                    }
                    fileInputStream.close();
                    os.close();
                    String newPath = getFilePathFromUri(context, uri,flagVideoMedia);
                    if(!TextUtils.isEmpty(newPath)) {
                        file.delete();
                        path = newPath;
                        Logger.tag("FileUtils").info(newPath);
                    }
                }
                // Final copy for the lambda, since path may be reassigned above.
                final String sourcePath = path;
                // Success is reported only from the scan callback, after the scan finishes, and
                // with sourcePath rather than the scanner's path argument.
                MediaScannerConnection.scanFile(context,
                        new String[]{path},
                        new String[]{mimeType},
                        (p, pUri) -> {
                            if (null != listener) {
                                listener.onDownloadStatus(true, sourcePath, null);
                            }
                        });
            } catch (IOException e) {
                // Covers openOutputStream, the FileInputStream and the copy failure; the reported
                // path is the original file's.
                if (null != listener) {
                    listener.onDownloadStatus(false, file.getPath(), e);
                }
            }
        } else {
            MediaScannerConnection.scanFile(context,
                    new String[]{file.getPath()},
                    new String[]{mimeType},
                    (path, pUri) -> {
                        if (null != listener) {
                            listener.onDownloadStatus(true, file.getPath(), null);
                        }
                    });
        }
    }


    /**
     * Looks up the mime type by extension in the JDK file-name table; an unknown extension gives
     * null, which then goes into ContentValues and the scan unchanged.
     */
    public static String getMimeType(File file) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        return fileNameMap.getContentTypeFor(file.getName());
    }



    //资源类型
    public enum SourceType {
        DEFAULT(0), HTTP(1), FILE(2), URI(3);

        public int code;

        SourceType(int code) {
            this.code = code;
        }

        /**
         * Checked in order: "http" prefix (https included), "content" prefix, then an existing
         * regular file on disk; null, empty or unmatched strings give DEFAULT.
         */
        public static SourceType parseSource(String source) {
            if (!TextUtils.isEmpty(source)) {
                if(source.startsWith("http")){
                    return HTTP;
                }else if(source.startsWith("content")){
                    return URI;
                }else if(new File(source).isFile()){
                    return FILE;
                }
            }
            return DEFAULT;
        }
    }
}
