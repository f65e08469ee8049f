/*
 * Converts file paths into shareable URIs and sorts paths into media categories: 1 for images, 2
 * for videos, 3 for .htm or http paths, 4 for text.
 */
package app.util;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.mt.downloader.InsApplication;

import java.io.File;

public class UriUtils {
    public static Uri toUri(String absolutePath) {
        // On Android N and later a FileProvider content URI under the app's provider authority is
        // returned; on earlier versions it is a file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(InsApplication.getInsApplication(),
                    "com.fbtake.downloader.fileProvider", new File(absolutePath));
        } else {
            return Uri.fromFile(new File(absolutePath));
        }
    }

    /**
     * Lookups walk the entries in declaration order and the first hit wins, so image patterns are
     * tried before video, HTML and text ones.
     */
    public enum MediaType {
        IMA_JPG(".jpg",1),
        IMA_PNG(".png",1),
        IMA_JPEG(".jpeg",1),
        IMA_BMP(".bmp",1),
        IMA_GIF(".gif",1),
        IMA_WEBP(".webp",1),
        VI_MP4(".mp4",2),
        VI_3GP(".3gp",2),
        VI_AVI(".avi",2),
        VI_WMV(".wmv",2),
        IVI_RMVB(".rmvb",2),
        IVI_FLV(".flv",2),
        VI_DY("aweme.snssdk.com",2),
        VI_HS("/v.xiaohongshu.com",2),
        VI_XG(".ixigua.com/",2),
        HTML_HTM(".htm",3),
        HTML_HTTP("http",3),
        OTHER_TEXT(".txt",4);

        public String extension;
        public int category;

        MediaType(String extension, int category) {
            this.extension = extension;
            this.category = category;
        }

        public String getExtension() {
            return extension;
        }

        public int getCategory() {
            return category;
        }

        public static MediaType fromPath(String path) {
            if (!TextUtils.isEmpty(path)) {
                for (MediaType mediaType : values()) {
                    if (path.toLowerCase().contains(mediaType.getExtension().substring(1))) {
                        // The three host-pattern entries are reported as VI_MP4.
                        if (mediaType == VI_DY || mediaType == VI_HS || mediaType == VI_XG) {
                            return VI_MP4;
                        } else {
                            return mediaType;
                        }
                    }
                }
            }
            // Null, empty and unmatched paths all fall back to OTHER_TEXT.
            return OTHER_TEXT;
        }

        public static MediaType resolveByNameOrCategory(int category, String name) {
            for (MediaType mediaType : values()) {
                if (!TextUtils.isEmpty(name) && name.toLowerCase().contains(mediaType.getExtension().substring(1))) {
                    if (mediaType == VI_DY || mediaType == VI_HS || mediaType == VI_XG) {
                        return VI_MP4;
                    } else {
                        return mediaType;
                    }
                }
            }
            // Without a name match, the category picks a default: 1 gives IMA_JPG, 2 gives VI_MP4,
            // and anything else gives OTHER_TEXT.
            if (category == IMA_JPG.getCategory()) {
                return IMA_JPG;
            } else if (category == VI_MP4.getCategory()) {
                return VI_MP4;
            } else {
                return OTHER_TEXT;
            }
        }

        public static boolean matchesCategory(String name, int category) {
            boolean matches = false;
            if (!TextUtils.isEmpty(name)) {
                for (MediaType mediaType : values()) {
                    // Unlike fromPath, this matches the full pattern including its first
                    // character, and only the first matching entry decides, e.g. "a.mp4" with
                    // category 2 gives true.
                    if (name.toLowerCase().contains(mediaType.getExtension())) {
                        matches = mediaType.getCategory() == category;
                        break;
                    }
                }
            }
            return matches;
        }

    }
}
