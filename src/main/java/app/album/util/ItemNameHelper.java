/*
 * Chooses a display name for a download record: its path when that path looks like an image or
 * video, otherwise the first BreakChar-separated entry of its URLs if that looks like media,
 * otherwise an empty string.
 */
package app.album.util;

import android.text.TextUtils;

import app.core.feature.model.DownloadRecord;
import app.util.UriUtils;

public class ItemNameHelper {

    public static String getItemName(DownloadRecord record) {
        String itemName;
        if (TextUtils.isEmpty(record.getPath())) {
            itemName = getNameFromBreakChar(record);
        } else {
            String name = record.getPath();
            if (!ItemNameHelper.isImageOrVideo(name)) {
                itemName = getNameFromBreakChar(record);
            } else {
                itemName = name;
            }
        }
        return itemName;
    }

    // uses the first entry of the "BreakChar"-joined list
    public static String getNameFromBreakChar(DownloadRecord record) {
        String name = "";
        if (!TextUtils.isEmpty(record.getUrls())) {
            // Example: "a.jpgBreakCharb.mp4" yields "a.jpg"; a first entry without a media
            // extension yields "".
            name = record.getUrls().split("BreakChar")[0];
            if (TextUtils.isEmpty(name) || !ItemNameHelper.isImageOrVideo(name)) {
                name = "";
            }
        }
        return name;
    }

    public static boolean isImageOrVideo(String name) {
        final UriUtils.MediaType type = UriUtils.MediaType.fromPath(name);
        // Categories 1 and 2 are the image and video groups of UriUtils.MediaType.
        return type.getCategory() == 1 || type.getCategory() == 2;
    }
}
