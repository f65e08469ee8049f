/*
 * Helpers that act on a DownloadRecord. They copy its text to the clipboard, open the social app
 * matching its URL, or send its media or text to that app's share activity. Each helper that looks
 * up a social app returns silently when the record's URL matches none. Failures to start an
 * activity become a toast naming the app.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.core.feature.model.DownloadRecord;
import app.social.share.SocialApp;
import app.ui.common.Toaster;

import com.fbtake.downloader.R;

import java.util.ArrayList;

/**
 * 共享帮助类
 */
public class ShareHelper {

    public static void copyContent(DownloadRecord record) {
        // The content and then the label are appended after the builder's start, each only when it
        // is non-empty.
        StringBuilder sb = IntentUtils.newStringBuilder(record.getUrl(), record.getAvatar());
        if (!TextUtils.isEmpty(record.getContent())) {
            sb.append(record.getContent());
        }
        if (!TextUtils.isEmpty(record.getLabel())) {
            sb.append(record.getLabel());
        }
        // A toast confirms the copy.
        ClipboardHelper.copyToClipboard(sb.toString());
        Toaster.getInstance().showShort(R.string.tip_copy_content_yet);
    }


    /**
     * Opens the social app that matches the record's source with request code 1001. Any exception
     * from the launch is shown as the "use latest" tip that names the app. It does nothing when no
     * social app matches the record's source.
     */
    public static void launchApp(DownloadRecord record, Activity activity) {
        SocialApp socialApp = SocialApp.findAndRecord(record.getUrl());
        if (socialApp == null) {
            return;
        }
        try {
            IntentUtils.launchAppIntent(socialApp, activity, 1001);
        } catch (Exception e) {
            Toaster.getInstance().showShort(AdConfig.formatString(activity, R.string.tip_use_latest, socialApp.getAppName()));
        }
    }


    public static void shareContent(DownloadRecord record, Activity activity, String path) {
        SocialApp socialApp = SocialApp.findAndRecord(record.getUrl());
        if (socialApp == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                + Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClassName(socialApp.getPackageName(), socialApp.getShareActivity());
        // Types 1 and 2 share images and videos, types 3 and 4 share the record's content as plain
        // text, and any other type uses a wildcard MIME type.
        if (record.getType() == 1) {
            intent.setType("image/*");
        } else if (record.getType() == 2) {
            intent.setType("video/*");
        } else if (record.getType() == 3 || record.getType() == 4) {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, record.getContent());
        } else {
            intent.setType("*/*");
        }

        // Only image and video records attach streams.
        if ((record.getType() == 1 || record.getType() == 2)
                && !TextUtils.isEmpty(record.getUrls())) {
            // Paths are split on the literal "BreakChar". Example: "aBreakCharb" gives two parts,
            // while "BreakChar" alone gives an empty array, so no stream is attached.
            String[] paths = record.getUrls().split("BreakChar");
            if (paths != null && paths.length > 0) {
                //Instagram仅支持一个数据
                if (socialApp == SocialApp.INSTAGRAM || paths.length == 1) {
                    intent.putExtra(Intent.EXTRA_STREAM, UriUtils.toUri(path));
                } else {
                    ArrayList<Uri> list = new ArrayList<>();
                    for (String p : paths) {
                        list.add(UriUtils.toUri(p));
                    }
                    // Several parts switch the intent to ACTION_SEND_MULTIPLE, with one Uri for
                    // each part.
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
                }
            }
        }
        try {
            // The transferring toast appears only when starting the activity did not throw.
            activity.startActivityForResult(intent, 1001);
            Toaster.getInstance().showShort(AdConfig.formatString(activity, R.string.tip_is_transferring, socialApp.getAppName()));
        } catch (Exception e) {
            Toaster.getInstance().showShort(AdConfig.formatString(activity, R.string.tip_use_latest, socialApp.getAppName()));
        }
    }
}
