/*
 * Classifies a URL or file name by the extension it contains. Each constant pairs an extension
 * with a category number: 1 for the IMA_ constants, 2 for the VI_ ones, 3 for the HTML_ ones and 4
 * for OTHER_TEXT.
 */
package app.media;

import java.util.regex.Pattern;

public enum MediaType {

    IMA_JPG(".jpg", 1),
    IMA_PNG(".png", 1),
    IMA_JPEG(".jpeg", 1),
    IMA_BMP(".bmp", 1),
    IMA_GIF(".gif", 1),
    VI_MP4(".mp4", 2),
    VI_3GP(".3gp", 2),
    VI_AVI(".avi", 2),
    VI_WMV(".wmv", 2),
    VI_RMVB(".rmvb", 2),
    VI_FLV(".flv", 2),
    VI_3U8(".m3u8", 2),
    VI_TS(".ts", 2),
    VI_MOV(".mov", 2),
    VI_M4V(".m4v", 2),
    VI_M2V(".m2v", 2),
    VI_MKV(".mkv", 2),
    VI_MPG(".mpg", 2),
    VI_RM(".rm", 2),
    VI_NDIVX(".ndivx", 2),
    VI_DIVX(".divx", 2),
    VI_F4V(".f4v", 2),
    VI_ASF(".asf", 2),
    VI_RAM(".ram", 2),
    VI_V8(".v8", 2),
    VI_SWF(".swf", 2),
    VI_ASX(".asx", 2),
    VI_RA(".ra", 2),
    HTML_HTTP("http", 3),
    HTML_HTTPS("https", 3),
    OTHER_TEXT("", 4);

    public String extension;
    public int category;

    MediaType(String ext, int category) {
        this.extension = ext;
        this.category = category;
    }

    /**
     * The first constant in declaration order whose extension occurs in url, not followed by a
     * letter or digit, wins; so ".ra" in "www.rakuten.com" does not count.
     */
    public static MediaType fromExtension(String url) {
        for (MediaType e : MediaType.values()) {
            if (Pattern.compile(Pattern.quote(e.extension) + "(?![A-Za-z0-9])").matcher(url).find()) {
                return e;
            }
        }
        return OTHER_TEXT;
    }

    public int getCategory() {
        return category;
    }
}
