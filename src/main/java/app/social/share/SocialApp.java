/*
 * Describes the supported social apps by id, package, activity names, host fragments and base URL,
 * and builds profile URIs for them. Text lookup splits each app's host on "BreakChar" and returns
 * the first app with a fragment contained in the text. findAndRecord then stores that text on the
 * shared enum constant, so the last recorded input overwrites earlier ones for every caller.
 */
package app.social.share;

import android.net.Uri;
import android.text.TextUtils;

public enum SocialApp {
    INSTAGRAM(1, "Instagram",
            "com.instagram.android",
            "com.instagram.android.activity.MainTabActivity",
            "com.instagram.url.UrlHandlerActivity",
            "com.instagram.direct.share.handler.DirectShareHandlerActivity",
            "instagram.com",
            "https://www.instagram.com",
            null),
    /**
     * Its host packs two fragments joined by "BreakChar", "facebook.com" and "fb.watch", so either
     * one identifies this app.
     */
    FACEBOOK(7, "FaceBook",
            "com.facebook.katana",
            "com.facebook.katana.activity.FbMainTabActivity",
            "com.facebook.katana.IntentUriHandler",
            "com.facebook.composer.shareintent.ImplicitShareIntentHandler",
            "facebook.comBreakCharfb.watch",
            "https://www.facebook.com",
            null);
    public int appId;
    public String appName;
    public String packageName;
    public String mainActivity;
    public String urlActivity;
    public String shareActivity;//分享页面
    public String host;
    public String baseUrl;
    /**
     * Starts null and is set only through setMatchedInput, for example by findAndRecord; being on
     * a singleton, it keeps the most recent value.
     */
    public String matchedInput;

    SocialApp(int appId, String appName, String packageName, String mainActivity, String urlActivity, String shareActivity, String host, String baseUrl, String matchedInput) {
        this.appId = appId;
        this.appName = appName;
        this.packageName = packageName;
        this.mainActivity = mainActivity;
        this.urlActivity = urlActivity;
        this.shareActivity = shareActivity;
        this.host = host;
        this.baseUrl = baseUrl;
        this.matchedInput = matchedInput;
    }

    /**
     * Returns null when no constant has the id; the ids in use are 1 and 7.
     */
    public static SocialApp findById(int appId) {
        for (SocialApp item : SocialApp.values()) {
            if (item.getAppId() == appId) {
                return item;
            }
        }
        return null;
    }

    public static SocialApp findByText(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        SocialApp[] shareApps = SocialApp.values();
        for (SocialApp shareApp : shareApps) {
            String[] hostArray = shareApp.getHost().split("BreakChar");
            for (String item : hostArray) {
                if (text.contains(item)) {
                    return shareApp;
                }
            }
        }
        return null;
    }

    public static SocialApp findAndRecord(String text) {
        SocialApp shareApp = SocialApp.findByText(text);
        if (shareApp != null) {
            shareApp.setMatchedInput(text);
        }
        return shareApp;
    }

    public static Uri buildProfileUri(SocialApp app, String userName) {
        if (app == INSTAGRAM) {
            return Uri.parse("http://instagram.com/_u/" + userName);
        } else if (app == FACEBOOK) {
            return Uri.parse("fb://profile/" + userName);
        }
        return null;
    }

    public String getUrlActivity() {
        return urlActivity;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getMainActivity() {
        return mainActivity;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getShareActivity() {
        return shareActivity;
    }

    public String getMatchedInput() {
        return matchedInput;
    }

    public int getAppId() {
        return appId;
    }

    public String getHost() {
        return host;
    }

    public void setMatchedInput(String matchedInput) {
        this.matchedInput = matchedInput;
    }
}
