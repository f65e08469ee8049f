/*
 * Robolectric tests that reach WebActivity the way a user does. With the store package installed,
 * a tap on the main screen's game icon and a confirm in its dialog start the activity, and the
 * recorded intent is then used to build it. One test checks the first URL and the two choices of
 * the back dialog against the history held by the shadow WebView. The other feeds a blob download
 * through the WebView's download listener, answers it through the registered JavaScript interface,
 * and checks the failure toast and the saved file.
 */
package com.mt.downloader.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebView;

import android.app.DialogFragment;

import app.util.MediaFiles;

import com.fbtake.downloader.R;
import com.mt.downloader.MainActivity;
import com.mt.downloader.http.WebViewPhotoManageScriptInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The in-app browser, opened from the game icon of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * Shared by the helpers for its package manager and for the queue of activities it was asked
     * to start.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        // Runs every task already posted to the main looper, so dialogs and fragments shown after
        // a click exist before the test looks them up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Google Play present, game icon, confirm: the browser with the game page. */
    private WebActivity openFromGameIcon() {
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        // A PackageInfo with only its package name set is enough for the shadow package manager to
        // report that package as installed.
        shadowOf(app.getPackageManager()).installPackage(play);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.iv_game).performClick();
        // The game icon's dialog appears through posted work, so the looper must be idled before
        // getLatestDialog can return it.
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // Robolectric records the started intent instead of launching it. Building WebActivity
        // from that same intent hands it whatever extras the main screen put in.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    private static WebView webView(WebActivity activity) {
        return activity.findViewById(R.id.web_view);
    }

    private static void pressBackAndChoose(WebActivity activity, int button) {
        // onKeyDown is called directly, so the activity's own back handling runs without a window
        // to dispatch the key.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        // The back key only opens this confirm dialog, found by its tag in the framework fragment
        // manager. The chosen button then decides between stepping back and finishing.
        DialogFragment exit = (DialogFragment) activity.getFragmentManager().findFragmentByTag("exit_confirm");
        exit.getView().findViewById(button).performClick();
        idle();
    }

    @Test
    public void loadsThePageAndBackOffersBackAndExit() {
        WebActivity activity = openFromGameIcon();
        String start = "https://www.gamezop.com/?id=YOUR_GAMEZOP_ID";
        assertEquals(start, shadowOf(webView(activity)).getLastLoadedUrl());
        // The user opens a second page (the shadow WebView keeps the history it is given).
        shadowOf(webView(activity)).pushEntryToHistory(start);
        // With two entries the WebView can go back once, to the start page.
        shadowOf(webView(activity)).pushEntryToHistory("https://www.gamezop.com/game/1");

        // "Back" steps back in the page history while there is one, then closes the screen.
        pressBackAndChoose(activity, R.id.tv_back);
        assertFalse(activity.isFinishing());
        assertEquals(start, webView(activity).getUrl());
        // Only one entry is left, so this Back has no page to return to and finishes the activity.
        pressBackAndChoose(activity, R.id.tv_back);
        assertTrue(activity.isFinishing());

        WebActivity other = openFromGameIcon();
        shadowOf(webView(other)).pushEntryToHistory(start);
        shadowOf(webView(other)).pushEntryToHistory("https://www.gamezop.com/game/1");
        pressBackAndChoose(other, R.id.tv_exit);
        assertTrue(other.isFinishing());
    }

    @Test
    public void blobDownloadIsWrittenToAFile() throws Exception {
        // The manifest asks for legacy storage, so files stay in the save folder.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        WebActivity activity = openFromGameIcon();
        WebView webView = webView(activity);
        // The arguments are the URL, a user agent, an empty content disposition, the MIME type and
        // a length of 4.
        shadowOf(webView).getDownloadListener().onDownloadStart("blob:https://www.gamezop.com/1f2e", "UA", "", "image/png", 4);
        // The activity answers a blob URL by loading script into the page rather than fetching the
        // URL itself.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
        // The page's script answers through the interface the activity registered.
        WebViewPhotoManageScriptInterface bridge =
                (WebViewPhotoManageScriptInterface) shadowOf(webView).getJavascriptInterface("photoManager");
        // Data that can't be decoded is answered "Download failed" and leaves no file behind.
        bridge.getBase64FromBlobData("data:image/png;base64,iVBOR");
        idle();
        assertEquals(activity.getString(R.string.tip_download_fail), ShadowToast.getTextOfLatestToast());
        // Seven arbitrary bytes; NO_WRAP keeps the encoded text on one line, as a data URL needs.
        byte[] data = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        bridge.getBase64FromBlobData("data:image/png;base64," + Base64.encodeToString(data, Base64.NO_WRAP));
        idle();
        // Only .png files are listed, matching the image/png type; a count of 1 shows the failed
        // attempt left nothing behind.
        File[] saved = new File(MediaFiles.getSaveDirectory()).listFiles((dir, name) -> name.endsWith(".png"));
        assertEquals(1, saved.length);
        assertArrayEquals(data, Files.readAllBytes(saved[0].toPath()));
    }
}
