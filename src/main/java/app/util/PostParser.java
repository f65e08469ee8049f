package app.util;

import app.core.feature.model.DownloadRecord;
import app.social.share.SocialApp;

import org.jsoup.Jsoup;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a Facebook post out of the page HTML that WebDialogFragment's bridge receives: media from
 * the Open Graph tags and the mobile page's inline video data, the caption and the poster.
 */
public class PostParser {
    /**
     * Inline video keys of the page scripts, best quality first.
     */
    private static final String[] VIDEO_KEYS = {"hd_src", "playable_url_quality_hd", "sd_src", "playable_url"};

    /**
     * urls holds the direct media URLs joined by "BreakChar" (the video of a video post, else the
     * image). A page with none gives a record without media.
     */
    public static DownloadRecord parsePost(String html) {
        Document doc = Jsoup.parse(html);
        // Entities decoded, so JSON held in attributes such as data-store reads like script JSON.
        String page = Parser.unescapeEntities(html, false);
        // Sources are tried in order and the first hit wins: og:video, then og:video:url, then the
        // script keys, then data-store.
        String videoUrl = httpOrNull(meta(doc, "og:video"));
        if (videoUrl == null) {
            videoUrl = httpOrNull(meta(doc, "og:video:url"));
        }
        // Keys are searched in VIDEO_KEYS order, so an hd_src anywhere in the page beats an sd_src
        // that appears earlier.
        for (int i = 0; videoUrl == null && i < VIDEO_KEYS.length; i++) {
            videoUrl = jsonUrl(page, VIDEO_KEYS[i]);
        }
        for (Element store : doc.select("[data-store]")) {
            if (videoUrl != null) {
                break;
            }
            // jsoup returns the attribute with its entities already decoded; jsonUrl undoes the
            // JSON escapes inside it.
            videoUrl = jsonUrl(store.attr("data-store"), "src");
        }
        // Read even for a video post, where it is kept in imageUrl beside the video.
        String imageUrl = httpOrNull(meta(doc, "og:image"));

        DownloadRecord record = new DownloadRecord();
        record.setVideoUrl(videoUrl);
        record.setImageUrl(imageUrl);
        if (videoUrl != null) {
            // 2 marks a video and 1 an image; with neither, type and urls keep the DownloadRecord
            // defaults.
            record.setType(2);
            record.setUrls(videoUrl);
        } else if (imageUrl != null) {
            record.setType(1);
            record.setUrls(imageUrl);
        }
        record.setContent(meta(doc, "og:description"));
        // The poster's link: "/profile.php?id=123..." or "/user.name?...".
        Element actor = doc.selectFirst("h3 strong a, strong.actor a, strong.actor");
        if (actor != null) {
            record.setUserName(actor.text());
            // "/profile.php?id=1234&x=1" gives "1234" and "/user.name?ref=a" gives "user.name". An
            // absolute href matches neither, so no user id is set.
            Matcher id = Pattern.compile("^/(?:profile\\.php\\?id=(\\d+)|([^/?&]+))").matcher(actor.attr("href"));
            if (id.find()) {
                record.setUserId(id.group(1) != null ? id.group(1) : id.group(2));
            }
        }
        Element avatar = doc.selectFirst("img.profpic");
        if (avatar != null) {
            record.setAvatar(avatar.attr("src"));
        }
        record.setAppId(SocialApp.FACEBOOK.getAppId());
        record.setTime(System.currentTimeMillis());
        return record;
    }

    /**
     * Content of the meta tag with that property (or name), null when absent.
     */
    private static String meta(Document doc, String property) {
        Element meta = doc.selectFirst("meta[property=" + property + "], meta[name=" + property + "]");
        return meta == null ? null : meta.attr("content");
    }

    private static String httpOrNull(String url) {
        return url != null && url.startsWith("http") ? url : null;
    }

    /**
     * The http(s) URL of "key":"..." in JSON text, with its JSON escapes (\/ and \\uXXXX) undone.
     */
    private static String jsonUrl(String json, String key) {
        // The value ends at the first double quote. The key must be quoted on both sides, so "src"
        // does not match inside "hd_src".
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"(https?:[^\"]+)\"").matcher(json);
        if (!m.find()) {
            return null;
        }
        Matcher u = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(m.group(1).replace("\\/", "/"));
        StringBuffer sb = new StringBuffer();
        while (u.find()) {
            // quoteReplacement stops a decoded "$" or "\" from being read as a group reference or
            // an escape.
            u.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(u.group(1), 16))));
        }
        u.appendTail(sb);
        return sb.toString();
    }
}
