/*
 * End-to-end Robolectric tests of the link download flow on the main screen. A link arrives by
 * paste, by a VIEW intent or as shared text. The tests wait for the post-page dialog's WebView to
 * load it, then act as the page's script by passing HTML to the dialog's JavaScript bridge. Media
 * URLs in that HTML point at a local MockWebServer started fresh for every test, and a shadow
 * media scanner completes each scan at once so the flow can finish. Results are read back through
 * InsBeanDao, the written file, views and toasts; the last test calls PostParser directly.
 */
package com.mt.downloader.ui.main;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.feature.model.DownloadRecord;
import app.util.PostParser;

import com.fbtake.downloader.R;
import com.mt.downloader.InsApplication;
import com.mt.downloader.MainActivity;
import com.mt.downloader.bean.InsBeanDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Jobs 2 and 3: a Facebook link, pasted or shared, is read from its post page, downloaded from a
 * local server, saved, stored and shown; plus the checked mistakes and the PostParser rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadFlowTest.CompletingScanner.class)
public class DownloadFlowTest {
    /**
     * The post link most tests paste or share; appending "2" to it gives a second, distinct link.
     */
    private static final String LINK = "https://www.facebook.com/ann/posts/1001";
    /**
     * A new server is started per test, so getRequestCount counts only that test's media requests.
     */
    private MockWebServer server;

    /**
     * The media scanner's part: a scan completes and reports back, which Robolectric's own shadow
     * never does.
     */
    @Implements(MediaScannerConnection.class)
    public static class CompletingScanner {
        /**
         * Calls the listener once per path, synchronously, with a file URI built from that path,
         * so code waiting for a scan result goes on within the same call.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                callback.onScanCompleted(path, Uri.fromFile(new File(path)));
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // Granted up front so the flow is not held at a permission request; the rationale test
        // denies them again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The device keeps the legacy storage the manifest asks for (no MediaStore provider here).
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        server = new MockWebServer();
        // Routes by path prefix. /missing answers 404, /photo sends its body in chunks of at most
        // 5 bytes with no Content-Length, and anything else gets a plain body. Every body is
        // "bytes of " plus the path, so a saved file can be compared with the URL it came from.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // photos come chunked, with no length given
                return request.getPath().startsWith("/missing") ? new MockResponse().setResponseCode(404)
                        : request.getPath().startsWith("/photo") ? new MockResponse().setChunkedBody("bytes of " + request.getPath(), 5)
                        : new MockResponse().setBody("bytes of " + request.getPath());
            }
        });
        // Port 0 lets the system pick a free port on the loopback address; server.url then builds
        // URLs with that port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String videoPage(String mediaPath) {
        // The og:video meta points at the local server. The profile link carries id=42, which the
        // flow stores as the user id, and its text "Ann" appears as the name on the result card.
        // &amp; is the HTML-escaped query separator.
        return "<html><head><meta property=\"og:video\" content=\"" + server.url(mediaPath) + "\">"
                + "<meta property=\"og:description\" content=\"Sunset\"></head><body>"
                + "<h3><strong><a href=\"/profile.php?id=42&amp;refid=8\">Ann</a></strong></h3></body></html>";
    }

    /** Runs the main thread (and its clock) until the condition holds, while downloads run. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds, each advancing the main looper's clock by 50 ms and sleeping 10 ms
        // of real time for download threads. That is up to 20 s of looper time and about 4 s of
        // wall time before the final assertion fails the test.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void paste(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.et_url)).setText(text);
        activity.findViewById(R.id.tv_paste).performClick();
    }

    /** Waits for the post-page dialog to load the link and returns its page bridge. */
    private static WebDialogFragment.Bridge openedPage(Activity activity, String link) throws InterruptedException {
        // A one-element array lets the lambda hand out the WebView it found.
        WebView[] web = new WebView[1];
        waitFor(() -> {
            Fragment dialog = activity.getFragmentManager().findFragmentByTag("web_dialog");
            // The dialog and its view may not exist yet, so both are checked before the WebView is
            // looked up.
            web[0] = dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(R.id.web_view);
            return web[0] != null && link.equals(shadowOf(web[0]).getLastLoadedUrl());
        });
        // The interface registered as "java_obj" on the dialog's WebView. Tests call its getSource
        // with HTML, as the page's script would.
        return (WebDialogFragment.Bridge) shadowOf(web[0]).getJavascriptInterface("java_obj");
    }

    private static InsBeanDao dao() {
        return InsApplication.getInsApplication().getDaoSession().getInsBeanDao();
    }

    @Test
    public void pastedLinkIsDownloadedSavedAndShownThenKnownAsDownloaded() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        paste(activity, LINK);
        openedPage(activity, LINK).getSource(videoPage("/clip.mp4"));
        // The record count and the card's visibility are awaited together, so the checks below see
        // the finished download.
        waitFor(() -> dao().count() == 1 && activity.findViewById(R.id.layout_small_view).getVisibility() == View.VISIBLE);

        DownloadRecord record = dao().loadAll().get(0);
        assertEquals(LINK, record.getUrl());
        assertEquals("42", record.getUserId());
        // A video post is stored with type 2; the parser test gives the same value for an inline
        // video.
        assertEquals(2, record.getType());
        assertEquals("bytes of /clip.mp4", new String(Files.readAllBytes(new File(record.getUrls()).toPath())));
        ProgressBar bar = activity.findViewById(R.id.pb_download_progress);
        // Progress above zero with the bar hidden shows the bar was driven during the download and
        // then put away.
        assertTrue(bar.getProgress() > 0);
        assertEquals(View.GONE, bar.getVisibility());
        View card = activity.findViewById(R.id.layout_small_view);
        assertEquals("Ann", ((TextView) card.findViewById(R.id.tv_name)).getText().toString());
        // The downloads tab's fragment lives in the support fragment manager, unlike the web
        // dialog, which is in the framework one.
        MultiFragment downloads = (MultiFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MultiFragment).findFirst().get();
        assertEquals(record.getId(), downloads.getMultiAdapter().getData().get(0).getId());

        paste(activity, LINK);
        waitFor(() -> ShadowToast.showedToast("Already downloaded"));
        assertEquals(1, dao().count());
        // The repeated link is recognised as downloaded without a second media request, so the
        // server count stays 1.
        assertEquals(1, server.getRequestCount());

        // A link saved elsewhere while its page was read: the database refuses the second record,
        // which is shown as already downloaded.
        String other = LINK + "2";
        paste(activity, other);
        WebDialogFragment.Bridge page = openedPage(activity, other);
        DownloadRecord meanwhile = new DownloadRecord();
        meanwhile.setUrl(other);
        // Inserted directly while the page dialog is open. The check made at paste time has
        // already passed, so the record the flow later tries to store meets this existing URL.
        dao().insert(meanwhile);
        // Cleared so the toast from the earlier repeat paste can't satisfy the wait below.
        ShadowToast.reset();
        page.getSource(videoPage("/other.mp4"));
        waitFor(() -> ShadowToast.showedToast("Already downloaded"));
        // Two records: the first download and the one inserted here; none is added for this page.
        assertEquals(2, dao().count());
    }

    @Test
    public void wrongLinkLoginWallAndFailedDownloadThenTheNextLinkStarts() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        paste(activity, "https://example.com/watch/1");
        waitFor(() -> ShadowToast.showedToast("This link is not supported"));

        paste(activity, LINK);
        WebDialogFragment.Bridge page = openedPage(activity, LINK);
        String next = "https://www.facebook.com/bob/videos/2002";
        // A VIEW intent delivered while a link is still in progress is queued, not opened at once.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(next)));
        waitFor(() -> ShadowToast.showedToast("Link added to the download queue"));

        // A page holding the mobile_login_bar element is read as a login wall and answered with
        // the oops dialog.
        page.getSource("<html><body><div id=\"mobile_login_bar\">Log In</div></body></html>");
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("oops_dialog") != null);
        DialogFragment oops = (DialogFragment) activity.getFragmentManager().findFragmentByTag("oops_dialog");
        oops.getDialog().findViewById(R.id.btn_confirm).performClick();
        View loading = activity.getFragmentManager().findFragmentByTag("web_dialog").getView().findViewById(R.id.fl_loading);
        // Confirming the oops dialog hides the page dialog's loading overlay.
        assertEquals(View.GONE, loading.getVisibility());

        page.getSource(videoPage("/missing.mp4"));
        waitFor(() -> ShadowToast.showedToast("Download failed"));
        // Three requests, although this test handed out only one media URL, so the 404 download
        // was tried three times in all before it failed.
        assertEquals(3, server.getRequestCount());
        assertEquals(0, dao().count());
        // After the failure, the queued link is opened in the page dialog.
        openedPage(activity, next);

        // Offline: the WebView shows its error page, and the post is loaded again after a pause.
        WebView web = activity.getFragmentManager().findFragmentByTag("web_dialog").getView().findViewById(R.id.web_view);
        web.loadUrl("about:blank");
        // The post's URL is given as the failing URL. The reload does not happen within this call,
        // which the next assertion checks.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", next);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        // The reload arrives later, once waitFor has advanced the looper clock.
        waitFor(() -> next.equals(shadowOf(web).getLastLoadedUrl()));
    }

    @Test
    public void storageAllowedAfterTheRationaleLetsLaterLinksStart() throws Exception {
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // setUp granted both permissions, so they are denied again here. A true rationale for the
        // write permission makes the app show its explanation dialog first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(storage[1], true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        paste(activity, LINK);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Confirming the explanation leads to the system request, whose fragment is tagged
        // "permission_request".
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // The user's part: allowing storage in the system's request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("permission_request") != null);
        // The result is delivered by hand, with request code 1 and both permissions granted, as
        // the system would after the user allows them.
        activity.getSupportFragmentManager().findFragmentByTag("permission_request")
                .onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        openedPage(activity, LINK).getSource(videoPage("/clip.mp4"));
        waitFor(() -> activity.findViewById(R.id.layout_small_view).getVisibility() == View.VISIBLE);

        String next = "https://www.facebook.com/bob/videos/2002";
        // A second link also opens its page, showing the flow is not left stuck after the
        // permission round.
        paste(activity, next);
        openedPage(activity, next);
    }

    @Test
    public void linkSharedAtColdStartIsDownloaded() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "See " + LINK);
        // As the system does when it starts an activity with shared text.
        send.setClipData(ClipData.newPlainText(null, "See " + LINK));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        openedPage(activity, LINK).getSource("<html><head><meta property=\"og:image\" content=\""
                + server.url("/photo.jpg") + "\"><meta property=\"og:description\" content=\"Hi\"></head></html>");
        waitFor(() -> dao().count() == 1);
        DownloadRecord record = dao().loadAll().get(0);
        assertEquals(LINK, record.getUrl());
        // This page has no profile link, so the user id "ann" comes from the link's path.
        assertEquals("ann", record.getUserId());
        // The photo body comes chunked with no length and is still saved whole.
        assertEquals("bytes of /photo.jpg", new String(Files.readAllBytes(new File(record.getUrls()).toPath())));
    }

    @Test
    public void postParserReadsInlineVideoOrNoMedia() {
        DownloadRecord video = PostParser.parsePost("<html><body><meta property=\"og:image\" content=\"https://img.example/cover.jpg\">"
                + "<div data-sigil=\"inlineVideo\" data-store=\"{&quot;videoID&quot;:&quot;7&quot;,"
                + "&quot;src&quot;:&quot;https:\\/\\/video.example\\/v.mp4?a=1\\u00262&quot;}\"></div></body></html>");
        assertEquals(2, video.getType());
        assertEquals("https://video.example/v.mp4?a=1&2", video.getUrls());
        // The og:image of the same page is kept as the cover image.
        assertEquals("https://img.example/cover.jpg", video.getImageUrl());

        DownloadRecord none = PostParser.parsePost("<html><body><p>Nothing to see</p></body></html>");
        // A page without media still yields a record, with every media field null.
        assertNull(none.getUrls());
        assertNull(none.getVideoUrl());
        assertNull(none.getImageUrl());
    }
}
