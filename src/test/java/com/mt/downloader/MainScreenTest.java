/*
 * Drives MainActivity through its UI and checks what each action leaves behind. The helpers start
 * the activity and drain the main looper, open the more menu and click an item in the latest
 * popup, read the resource a header icon was created from, and register packages with the shadow
 * package manager. The tests then assert on the intents recorded by ShadowActivity, on the
 * fragment shown in fl_content, and on the exit flow, which empties the saved download queue and
 * cancels pending HTTP calls on the shared client. Robolectric gives each test a new application,
 * so packages and preferences set in one test do not carry into the next.
 */
package com.mt.downloader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.proxy.AppProxyFactory;

import com.fbtake.downloader.R;
import com.mt.downloader.ui.SettingActivity;
import com.mt.downloader.ui.main.PrivacyFragment;
import com.mt.downloader.ui.main.UsageFragment;
import com.mt.downloader.widget.ExitDialog;
import com.mt.framework.view.activity.PagerTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * Main screen (jobs 1, 12, 13): tabs and header, both popup menus, the usage and privacy pages and
 * the exit dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The application Robolectric created for the current test; it is used for the package manager
     * and for popup and intent shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup runs create, start, resume and makes the activity visible; the idle call then runs
     * whatever those steps posted.
     */
    private MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Every call reopens the popup from fl_more and checks that an item click closes it. The final
     * idle lets posted actions run before the caller reads the started intents.
     */
    private void clickMenu(MainActivity activity, int itemId) {
        activity.findViewById(R.id.fl_more).performClick();
        // Returns the popup shown most recently, so it must be read right after the click that
        // opened it.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(itemId).performClick();
        assertFalse(popup.isShowing());
        shadowOf(getMainLooper()).idle();
    }

    private int imageRes(MainActivity activity, int id) {
        // getCreatedFromResId gives the drawable's source resource, so icons are compared by
        // R.drawable id rather than by pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Registers only a package name with no activities, so lookups for the package find it.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void bothTabsShowAndSwitchingPagesChangesTheHeader() {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        PagerTab tabs = activity.findViewById(R.id.pager_tab);
        assertEquals(2, tabs.getChildCount());
        TextView home = (TextView) tabs.getChildAt(0);
        TextView downloads = (TextView) tabs.getChildAt(1);
        assertEquals(activity.getString(R.string.tab_main), home.getText().toString());
        assertEquals(activity.getString(R.string.tab_download), downloads.getText().toString());
        int selectedColor = ContextCompat.getColor(activity, R.color.color_theme);
        assertEquals(selectedColor, home.getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_apps).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_album).getVisibility());
        // The header icon switches between the vip icon on home and the small list icon on
        // downloads.
        assertEquals(R.drawable.bg_icon_vip, imageRes(activity, R.id.iv_type));

        downloads.performClick();
        shadowOf(getMainLooper()).idle();
        // The pager field is read directly to confirm that the tab click moved to page 1.
        assertEquals(1, activity.mPager.getCurrentItem());
        assertEquals(selectedColor, downloads.getCurrentTextColor());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_apps).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_album).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_game).getVisibility());
        assertEquals(R.drawable.bg_icon_list_small, imageRes(activity, R.id.iv_type));

        home.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, activity.mPager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_apps).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_game).getVisibility());
        assertEquals(R.drawable.bg_icon_vip, imageRes(activity, R.id.iv_type));
    }

    @Test
    public void everyMenuItemDoesItsAction() {
        // Both packages are installed before start so the menu actions that look them up find
        // them.
        install("com.android.vending");
        install("com.instagram.android");
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // The next line drains intents started during startup, so each later
        // getNextStartedActivity returns the one from the item just clicked.
        ShadowActivity shadow = shadowOf(activity);
        while (shadow.getNextStartedActivity() != null) ;

        clickMenu(activity, R.id.tv_share);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing goes through a chooser whose EXTRA_INTENT holds the ACTION_SEND intent with the
        // share text.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.str_share_content), share.getStringExtra(Intent.EXTRA_TEXT));

        clickMenu(activity, R.id.tv_feedback);
        Intent feedback = shadow.getNextStartedActivity();
        // Feedback opens a post URL explicitly in Instagram's package.
        assertEquals("com.instagram.android", feedback.getComponent().getPackageName());
        assertEquals("https://www.instagram.com/p/example_post/", feedback.getDataString());

        clickMenu(activity, R.id.tv_follow);
        assertEquals("http://instagram.com/_u/samplestudio.app", shadow.getNextStartedActivity().getDataString());

        clickMenu(activity, R.id.tv_group);
        assertEquals("market://search?q=pub:SampleStudio", shadow.getNextStartedActivity().getDataString());

        clickMenu(activity, R.id.tv_evaluate);
        assertEquals("market://details?id=" + app.getPackageName(), shadow.getNextStartedActivity().getDataString());

        clickMenu(activity, R.id.tv_settings);
        // Settings is started for a result with request code 1003.
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(1003, settings.requestCode);

        // The downloads page has its own menu.
        activity.mPager.setCurrentItem(1);
        // Idle after the page change so the header switches to the downloads menu before it is
        // opened.
        shadowOf(getMainLooper()).idle();
        clickMenu(activity, R.id.tv_settings);
        // The downloads menu has its own settings item under the same id, and it starts settings
        // with the same request code.
        assertEquals(1003, shadow.getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void usageAndPrivacyPagesShowAndTheContactLinkOpensTheMailChooser() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));

        // The tv_download item places UsageFragment in fl_content and shows it.
        clickMenu(activity, R.id.tv_download);
        Fragment usage = activity.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        assertTrue(usage instanceof UsageFragment);
        assertTrue(usage.getView().isShown());

        clickMenu(activity, R.id.tv_policy);
        Fragment privacy = activity.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        assertTrue(privacy instanceof PrivacyFragment);
        WebView webView = privacy.getView().findViewById(R.id.web_function);
        assertTrue(webView.isShown());
        // The privacy page loads the bundled asset page, not a remote URL.
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());

        // The page's part: a tap on its contact link.
        String html;
        // The asset is read so the test uses the page's real mailto link; the "\\A" delimiter
        // makes Scanner return the whole stream as one token.
        try (InputStream in = activity.getAssets().open("index.html")) {
            html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        Matcher link = Pattern.compile("href=\"(mailto:[^\"]+)\"").matcher(html);
        assertTrue(link.find());
        // Calling the client's shouldOverrideUrlLoading stands for the tap; true means the app
        // handled the URL itself instead of the WebView loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1)));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void backShowsTheExitDialogAndConfirmingClearsTheQueueAndFinishes() throws Exception {
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN));
        // One queued URL is saved before exit, so the check below sees that the queue was emptied.
        AppProxyFactory.getProxy().getPreferences().put("download_task", "[\"https://www.facebook.com/a/videos/1/\"]");
        MockWebServer server = new MockWebServer();
        // NO_RESPONSE keeps the connection open without answering, so the call is still pending
        // when the exit is confirmed.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        server.start();
        Call pending = AppProxyFactory.getProxy().getHttp().getClient()
                .newCall(new Request.Builder().url(server.url("/media.mp4")).build());
        // The empty callback only puts the call on the shared client's dispatcher; its results are
        // never used.
        pending.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, java.io.IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
            }
        });

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idle();
        // The exit dialog lives in the framework fragment manager, not the support one, under the
        // tag "exit_confirm".
        ExitDialog dialog = (ExitDialog) activity.getFragmentManager().findFragmentByTag("exit_confirm");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
        // Back alone only asks; the activity stays open until the user confirms.
        assertFalse(activity.isFinishing());

        dialog.getDialog().findViewById(R.id.tv_exit).performClick();
        shadowOf(getMainLooper()).idle();
        // The "unset" default tells an empty saved string apart from a missing key: confirming
        // writes "" rather than removing the queue.
        assertEquals("", AppProxyFactory.getProxy().getPreferences().get("download_task", "unset"));
        // Exit cancels calls still in flight on the shared HTTP client.
        assertTrue(pending.isCanceled());
        assertTrue(activity.isFinishing());
        server.shutdown();
    }
}
