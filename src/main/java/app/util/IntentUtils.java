/*
 * Builds and launches intents for opening social apps and sharing local files. openApp and
 * launchAppIntent assemble a VIEW intent for a SocialApp, and both go through startAppIntent,
 * which falls back to an install prompt when no activity handles it. shareFile and shareFiles pick
 * a MIME type from UriUtils.MediaType categories and wrap existing files as URIs via getFileUri
 * before showing a chooser started for a result.
 */
package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import app.social.share.SocialApp;
import app.ui.common.Toaster;

import com.fbtake.downloader.R;
import com.mt.downloader.InsApplication;
import com.mt.downloader.utils.AppUtils;
import com.mt.downloader.widget.BaseDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IntentUtils {
    /**
     * Returns a new empty builder; neither argument is used.
     */
    public static StringBuilder newStringBuilder(String str, String ext) {
        return new StringBuilder();
    }
    /**
     * From Android N on, file URIs can't be handed to other apps, so a FileProvider content URI is
     * returned and the intent grants read access to it; older versions get a plain file URI.
     */
    public static Uri getFileUri(Intent intent, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return FileProvider.getUriForFile(InsApplication.getInsApplication(),
                    "com.fbtake.downloader.fileProvider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    public static boolean openApp(Context context, int appId, String name, String internalUrl) {
        SocialApp app = SocialApp.findById(appId);
        // Unknown app IDs fail at once.
        if (app == null) {
            return false;
        }
        // Instagram ignores the name and uses internalUrl instead, failing when internalUrl is
        // empty.
        if (app == SocialApp.INSTAGRAM) {
            if (TextUtils.isEmpty(internalUrl)) {
                return false;
            } else {
                name = internalUrl;
            }
        }
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        Uri data = SocialApp.buildProfileUri(app, name);
        if (data != null) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, data);
            intent.setPackage(app.getPackageName());
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // NEW_TASK lets a non-Activity context start the intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (app == SocialApp.INSTAGRAM) {
                // Instagram is also pinned to its URL activity, not just its package.
                intent.setComponent(new ComponentName(app.getPackageName(), app.getUrlActivity()));
            }
            // A request code of 0 makes startAppIntent use plain startActivity.
            return startAppIntent(context, intent, app, 0);
        }
        return false;
    }

    public static void launchAppIntent(SocialApp app, Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Opens the app's matched input as a URI in its URL activity.
        intent.setData(Uri.parse(app.getMatchedInput()));
        intent.setComponent(new ComponentName(app.getPackageName(), app.getUrlActivity()));
        // False means the app is installed but no activity handled the intent, so the user is
        // asked to use the latest version.
        if (!startAppIntent(activity, intent, app, requestCode)) {
            Toaster.getInstance().showShort(AdConfig.formatString(activity, R.string.tip_use_latest, app.getAppName()));
        }
    }

    /**
     * A positive requestCode needs an Activity context. Returns true on launch, and also when the
     * install prompt for the app is shown.
     */
    public static boolean startAppIntent(Context context, Intent intent, SocialApp app, int requestCode) {
        try {
            if (requestCode > 0) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
            // The transfer toast is shown only once the start call has not thrown.
            Toaster.getInstance().showShort(AdConfig.formatString(context, R.string.tip_is_transferring, app.getAppName()));
            return true;
        } catch (ActivityNotFoundException e) {
            // Offers to install the app that failed to open when it is missing.
            if (!AppUtils.getInstance().isInstalled(app.getPackageName())) {
                String hint = AdConfig.formatString(context, R.string.text_confirm_go_market, app.getAppName());
                InsApplication.getInsApplication().showConfirmDialog(context, hint, new BaseDialogFragment.ConfirmListener() {
                    @Override
                    public void onConfirm(Object tag) {
                        InsApplication.getInsApplication().downloadApp(context, app);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                return true;
            }
        }
        // Reached when the package is installed but no activity matched; other exceptions are not
        // caught here.
        return false;
    }

    public static void shareFile(Activity activity, int requestCode, String path) {
        final UriUtils.MediaType type = UriUtils.MediaType.fromPath(path);
        Intent shareIntent = new Intent();
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File file = new File(path);
        shareIntent.setAction(Intent.ACTION_SEND);
        // A missing file is shared as its path text instead of as a stream.
        if (file.exists()) {
            Uri uri = getFileUri(shareIntent, file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            shareIntent.putExtra(Intent.EXTRA_TEXT, path);
        }
        if (type.getCategory() == 1) {
            shareIntent.setType("image/*");
        } else if (type.getCategory() == 2) {
            shareIntent.setType("video/*");
        } else if (type.getCategory() == 4) {
            shareIntent.setType("text/plain");
        } else {
            shareIntent.setType("*/*");
        }
        Intent chooser = Intent.createChooser(shareIntent, DimenUtils.getStringRes(activity, R.string.str_share_client));
        // The chooser's result comes back to the activity under requestCode.
        activity.startActivityForResult(chooser, requestCode);
    }

    public static void shareFiles(Activity activity, int requestCode, List<String> paths) {
        // Exactly one path takes the single-file route with ACTION_SEND.
        if (paths != null && paths.size() == 1) {
            shareFile(activity, requestCode, paths.get(0));
        } else {
            UriUtils.MediaType type;
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ArrayList<Uri> uriList = new ArrayList<>();
            // shared category of all files, or -1 when they differ
            int preType = 0;
            File file;
            for (String path : paths) {
                file = new File(path);
                // Paths whose file doesn't exist are skipped entirely: they add no URI and have no
                // effect on the MIME type.
                if (file.exists()) {
                    uriList.add(getFileUri(shareIntent, file));
                    type = UriUtils.MediaType.fromPath(path);
                    if (preType == 0 || preType == type.getCategory()) {
                        preType = type.getCategory();
                    } else {
                        preType = -1;
                    }
                }
            }
            if (preType == 1) {
                shareIntent.setType("image/*");
            } else if (preType == 2) {
                shareIntent.setType("video/*");
            } else if (preType == 4) {
                shareIntent.setType("text/plain");
            } else {
                shareIntent.setType("*/*");
            }
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
            Intent chooser = Intent.createChooser(shareIntent, DimenUtils.getStringRes(activity, R.string.str_share_client));
            activity.startActivityForResult(chooser, requestCode);
        }
    }
}
