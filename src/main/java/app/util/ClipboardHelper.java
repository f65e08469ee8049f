package app.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import app.social.share.HtmlEmptyCallback;
import app.social.share.SocialApp;

/**
 * Reads and writes the system clipboard, where users paste the links to download.
 */
public class ClipboardHelper {

    private static Context sContext;
    /**
     * The last text this app put on the clipboard itself; it is not a new link to download.
     */
    private static String sCopiedText;

    public static void init(Context context) {
        // The application context keeps this static field from holding an activity. init must run
        // before the other methods, which use sContext.
        sContext = context.getApplicationContext();
    }

    private static ClipboardManager getManager() {
        return (ClipboardManager) sContext.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * The text of the first clip item, or null when the clipboard is empty.
     */
    public static String readClipboardText() {
        ClipboardManager manager = getManager();
        ClipData clip = manager == null ? null : manager.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        // coerceToText also turns a URI or intent clip into text.
        CharSequence text = clip.getItemAt(0).coerceToText(sContext);
        return text == null ? null : text.toString();
    }

    public static void clearClipboard() {
        ClipboardManager manager = getManager();
        if (manager == null) {
            return;
        }
        // clearPrimaryClip exists only from Android P; earlier versions overwrite the clipboard
        // with an empty clip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            manager.clearPrimaryClip();
        } else {
            manager.setPrimaryClip(ClipData.newPlainText("", ""));
        }
    }

    public static void copyToClipboard(String text) {
        ClipboardManager manager = getManager();
        if (manager != null) {
            // Remembered so that checkClipboardText ignores text the app copied itself.
            sCopiedText = text;
            manager.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }

    /**
     * Once the view is attached, reports false to the callback when a new supported link waits on
     * the clipboard (the main screen picks it up), otherwise true.
     */
    public static void checkClipboardText(View view, HtmlEmptyCallback callback) {
        // post runs the check on the main thread once the view is attached.
        view.post(() -> {
            String text = readClipboardText();
            // Empty, self-copied or unsupported text all count as no new link.
            boolean newLink = !TextUtils.isEmpty(text) && !text.equals(sCopiedText)
                    && isSupportedLink(UrlUtils.extractUrl(text));
            callback.isEmptyWithHtml(!newLink);
        });
    }

    /**
     * Only Facebook links are downloaded, as on the main screen.
     */
    private static boolean isSupportedLink(String url) {
        return !TextUtils.isEmpty(url) && SocialApp.findByText(url) == SocialApp.FACEBOOK;
    }
}
