/*
 * Recognizes, extracts and cleans http and https URLs in copied text and scraped HTML. isHttpUrl
 * and extractUrl share one pattern: an https or http prefix followed by a run of characters
 * outside the CJK ideograph range, with https chosen whenever "https" appears anywhere in the
 * text. matchAndDecodeGroups runs a caller's regex and URL-decodes the last match and its first
 * group. The rest are simple prefix checks.
 */
package app.util;

import android.text.TextUtils;

import app.social.share.SocialApp;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {
    public static boolean isHttpUrl(String copiedData) {
        if(TextUtils.isEmpty(copiedData)){
            return  false;
        }
        final String patternStr= copiedData.toLowerCase().contains("https")?"(?i)https://[^\u4e00-\u9fa5]+":"(?i)http://[^\u4e00-\u9fa5]+";
        final Pattern pattern = Pattern.compile(patternStr);
        return pattern.matcher(copiedData).find();
    }

    /**
     * Each find overwrites the array, so it ends with the last match and its group 1; both stay
     * null with no match. The regex needs at least one group, or group(1) throws.
     */
    public static String[] matchRegexGroups(String textResponse, String regex) {
        // 0: 整体匹配, 1: 第一个分组（取最后一次匹配）
        String[] urlResults = new String[2];
        Matcher matcher = Pattern.compile(regex).matcher(textResponse);
        while (matcher.find()) {
            urlResults[0] = matcher.group(0);
            urlResults[1] = matcher.group(1);
        }
        return urlResults;
    }

    public static String[] matchAndDecodeGroups(String html, String regex) {
        String[] videoUrls = matchRegexGroups(html, regex);

        // 移除转义字符并对URL进行解码
        if(!TextUtils.isEmpty(videoUrls[0])){
            videoUrls[0] = UrlUtils.decodeUrl(videoUrls[0]);
        }

        if(!TextUtils.isEmpty(videoUrls[1])){
            videoUrls[1] = UrlUtils.decodeUrl(videoUrls[1]);
        }
        return videoUrls;
    }


    /**
     * Turns backslash escapes into percent escapes, strips spaces and &quot; entities, then
     * decodes with the platform default charset: "a\2Fb" becomes "a%2Fb" and then "a/b". A
     * malformed % sequence throws IllegalArgumentException.
     */
    private static String decodeUrl(String videoUrl) {
        videoUrl = videoUrl.replace("\\", "%")
                .replace(" ", "")
                .replace("&quot;", "");
        videoUrl = URLDecoder.decode(videoUrl);
        return videoUrl;
    }

    /**
     * copiedData must not be null. The match runs up to the first CJK ideograph or the end of the
     * text, then is cut at the first space, loses a trailing full-width comma and is cut before
     * the last "Copy" of share text; with no match it returns null.
     */
    public static String extractUrl(String copiedData) {
        String url = null;

        final String patternStr= copiedData.toLowerCase().contains("https")?"(?i)https://[^\u4e00-\u9fa5]+":"(?i)http://[^\u4e00-\u9fa5]+";
        final Pattern pattern = Pattern.compile(patternStr);
        final Matcher matcher = pattern.matcher(copiedData);

        if (matcher.find()) {
            // 使用group()方法获取匹配内容
            url = matcher.group();

            SocialApp.findByText(url);

            //链接后含空格
            if (url.contains(" ")) {
                url = url.substring(0, url.indexOf(" "));
            }
            //链接后含 \uff0c 为中文逗号
            if (url.endsWith("\uff0c")) {
                url = url.substring(0, url.length() - 1);
            }
            //链接后含 Copy this 需要删除
            if (url.contains("Copy this")|| (url.contains("Copy")&&url.contains("this")&&url.contains("link")
                    && url.contains("and") && url.contains("open"))) {
                url = url.substring(0, url.lastIndexOf("Copy"));
            }

        }

        return url;
    }

    public static boolean isBase64Png(final String url) {
        //data:image/png;base64,
        return  !TextUtils.isEmpty(url)&&url.startsWith("data:image/png;base64");
    }

    public static boolean isHttpScheme(String url) {

        return !TextUtils.isEmpty(url) &&(url.startsWith("http")|| url.startsWith("https"));
    }

    /**
     * Only absolute paths starting with "/" count as local.
     */
    public static boolean isLocalPath(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("/");
    }
}
