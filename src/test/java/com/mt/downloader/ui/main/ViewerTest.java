/*
 * Robolectric tests of DetailActivity, the viewer, opened as the screens open it: a record list in
 * the memory store and a start index in the intent. setUp writes real PNG files and a video file
 * of zero bytes into the save directory, and registers that video's length and size with
 * ShadowMediaPlayer. savedPosts() inserts the records into the database so later loads by id work.
 * Tests move the ViewPager with select(), advance the main looper with idle() or waitFor() while
 * loading runs in the background, and read views, dialogs, the clipboard and started intents. The
 * download test serves images from a local MockWebServer and counts its requests.
 */
package com.mt.downloader.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.core.feature.model.DownloadRecord;
import app.proxy.AppProxyFactory;
import app.util.DownloadUtils;
import app.util.MediaFileUtils;
import app.util.MediaFiles;

import com.fbtake.downloader.R;
import com.mt.downloader.DeviceStorage;
import com.mt.downloader.InsApplication;
import com.mt.downloader.bean.InsBeanDao;
import com.mt.downloader.http.WebViewPhotoManageScriptInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/**
 * Job 7: the viewer opened on saved records (an image post with a huge second image, a video, a
 * text-only post): its pages, indicator, info dialog, buttons and the download of a missing page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadFlowTest.CompletingScanner.class)
public class ViewerTest {
    /**
     * Base link of the first record; the other records append 1 to 4 so that each has its own URL.
     */
    private static final String LINK = "https://www.facebook.com/ann/posts/7";

    /**
     * JUnit creates a new instance for each test, so this field and the file fields below are set
     * afresh before every test by setUp.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File image;
    private File bigImage;
    private File video;

    @Before
    public void setUp() throws Exception {
        // The permissions and legacy external storage are set before DeviceStorage.prepare() runs
        // and before the save directory is resolved.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        DeviceStorage.prepare();
        File dir = new File(MediaFiles.getSaveDirectory());
        // The image is 300 wide by 200 high, and the info dialog test expects "200 x 300", so the
        // dialog lists the height first.
        image = png(new File(dir, "IMG_small.png"), 300, 200);
        // 6000 by 100 pixels; on this image's page the test expects iv_image hidden and iv_scale
        // shown.
        bigImage = png(new File(dir, "IMG_big.png"), 6000, 100);
        video = new File(dir, "VIDEO_clip.mp4");
        // 3000 zero bytes do not decode as video, so the duration and size come only from the
        // media info and listener registered below; the file length is what the info dialog's size
        // is checked against.
        Files.write(video.toPath(), new byte[3000]);
        // The decoder's part for the video file: 65 s, 640 x 480.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(video.getPath())),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        // The listener is static and runs for every MediaPlayer created while it is set.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 480);
        });
    }

    @After
    public void tearDown() {
        // Clears the static create listener so it cannot affect players created by later tests in
        // the same process.
        ShadowMediaPlayer.setCreateListener(null);
    }

    private static File png(File file, int width, int height) throws Exception {
        // Writes a TYPE_INT_RGB image, all pixels black, as a real PNG so it decodes and has a
        // real length on disk.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /**
     * Builds a record that is not yet saved; every record gets user name Ann, the same app id and
     * the current time, so records differ only by URL, type, paths and content.
     */
    private static DownloadRecord record(String url, int type, String urls, String content) {
        DownloadRecord record = new DownloadRecord();
        record.setUrl(url);
        record.setType(type);
        record.setAppId(7);
        record.setUrls(urls);
        record.setContent(content);
        record.setUserName("Ann");
        record.setTime(System.currentTimeMillis());
        return record;
    }

    private static InsBeanDao dao() {
        return InsApplication.getInsApplication().getDaoSession().getInsBeanDao();
    }

    /** Saved records as the downloads list has them: image post (two images), video, text only. */
    private List<DownloadRecord> savedPosts() {
        // The first record's two paths, joined by "BreakChar", give it two pages, so three records
        // make four pages: small image, big image, video, text. That is why the indicator starts
        // at "1/4".
        List<DownloadRecord> records = new ArrayList<>(Arrays.asList(
                record(LINK, 1, image.getPath() + "BreakChar" + bigImage.getPath(), "Caption"),
                record(LINK + "1", 2, video.getPath(), "Clip"),
                record(LINK + "2", 4, "", "Only <b>text</b>")));
        for (DownloadRecord record : records) {
            // Inserting assigns each record the id that dao().load() uses later.
            dao().insert(record);
        }
        return records;
    }

    /** Opens the viewer as the screens do: the list in the memory store, the index in the intent. */
    private static DetailActivity open(List<DownloadRecord> records, int index) {
        // The list must be in the memory store before the activity is built; only the start index
        // travels in the intent.
        AppProxyFactory.getProxy().getMemory().put(DetailActivity.EXTRA_DATA_LIST, records);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra(DetailActivity.EXTRA_DATA_INDEX, index);
        // setup() runs create, start and resume, and visible() attaches the window so views are
        // measured and laid out; idle() then runs what was posted meanwhile.
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().visible().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Runs every task that is due now on the paused main looper, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round moves the looper clock 50 ms and sleeps 10 ms of real time so that background
        // threads can post their results. 300 rounds cap the wait at 15 s of looper time and about
        // 3 s of sleep, after which the final assert fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static View select(DetailActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Passing false skips the smooth scroll, so the page changes at once.
        pager.setCurrentItem(position, false);
        idle();
        // The test relies on instantiateItem returning the fragment for that position, and then
        // inspects its view.
        return ((MediaFragment) ((DetailActivity.ImagePagerAdapter) pager.getAdapter())
                .instantiateItem(pager, position)).getView();
    }

    private static String indicator(DetailActivity activity) {
        return ((TextView) activity.findViewById(R.id.indicator)).getText().toString();
    }

    @Test
    public void showsEveryPageWithItsIndicator() throws Exception {
        DetailActivity activity = open(savedPosts(), 0);
        // Index 0 opens on the first of the four pages built by savedPosts().
        assertEquals("1/4", indicator(activity));

        View page = select(activity, 0);
        ImageView photo = page.findViewById(R.id.iv_image);
        // The photo loads in the background, so the test polls for its drawable.
        waitFor(() -> photo.getDrawable() != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_info).getVisibility());

        page = select(activity, 1);
        assertEquals("2/4", indicator(activity));
        // The very wide image is not placed in iv_image; iv_scale is shown instead.
        assertEquals(View.GONE, page.findViewById(R.id.iv_image).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_scale).getVisibility());

        page = select(activity, 2);
        assertEquals("3/4", indicator(activity));
        View videoView = page.findViewById(R.id.video_view);
        assertEquals(View.VISIBLE, videoView.getVisibility());
        // The video view must point at the file whose media info was registered in setUp.
        assertEquals(video.getPath(), shadowOf((android.widget.VideoView) videoView).getVideoPath());

        page = select(activity, 3);
        assertEquals("4/4", indicator(activity));
        assertEquals(View.VISIBLE, page.findViewById(R.id.sv_content).getVisibility());
        // The tags in the content are rendered, not shown as literal text.
        assertEquals("Only text", ((TextView) page.findViewById(R.id.tv_content)).getText().toString());
        // The info button is hidden on the text-only page.
        assertEquals(View.GONE, activity.findViewById(R.id.iv_info).getVisibility());

        // A tap on the photo closes the viewer.
        select(activity, 0);
        // A down and an up 50 ms apart at the photo's centre form one tap.
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, photo.getWidth() / 2f, photo.getHeight() / 2f, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, photo.getWidth() / 2f, photo.getHeight() / 2f, 0));
        // A tap counts as single once no second tap follows within the double-tap time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
        assertTrue(activity.isFinishing());
    }

    private static String detailOf(DetailActivity activity) {
        // Opens the info dialog for the current page and returns the text of its content view.
        activity.findViewById(R.id.iv_info).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString();
    }

    @Test
    public void infoDialogGivesSizeAndDimensions() {
        DetailActivity activity = open(savedPosts(), 0);
        String imageInfo = detailOf(activity);
        // formatFileSize is used on both sides, so the check does not depend on its exact output.
        assertTrue(imageInfo, imageInfo.contains(MediaFileUtils.formatFileSize(image.length())));
        assertTrue(imageInfo, imageInfo.contains("200 x 300"));

        // Page 2 is the video; its size comes from the create listener in setUp, 640 by 480, and
        // is expected as "480 x 640".
        select(activity, 2);
        String videoInfo = detailOf(activity);
        assertTrue(videoInfo, videoInfo.contains(MediaFileUtils.formatFileSize(video.length())));
        assertTrue(videoInfo, videoInfo.contains("480 x 640"));
    }

    @Test
    public void copyShareRepostAndOriginStartWhatTheyShould() {
        DetailActivity activity = open(savedPosts(), 0);

        activity.findViewById(R.id.iv_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text includes the current record's content.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("Caption"));

        activity.findViewById(R.id.iv_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.iv_repost).performClick();
        Intent repost = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, repost.getAction());
        // The repost intent is addressed explicitly to that package.
        assertEquals("com.facebook.katana", repost.getComponent().getPackageName());
        // Two streams, one for each image of the first record.
        assertEquals(2, repost.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        activity.findViewById(R.id.iv_origin).performClick();
        Intent origin = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, origin.getAction());
        // The origin button opens the record's own link, addressed to the same package.
        assertEquals(LINK, origin.getDataString());
        assertEquals("com.facebook.katana", origin.getComponent().getPackageName());
    }

    @Test
    public void missingPageAndTappedWebImageAreDownloaded() throws Exception {
        // The served bytes are a real 40 by 30 PNG, so the downloaded file can be decoded and its
        // length compared.
        byte[] served = Files.readAllBytes(png(new File(app.getCacheDir(), "served.png"), 40, 30).toPath());
        MockWebServer server = new MockWebServer();
        // Responses are used in order: the 404 answers the viewer's first attempt at the missing
        // page, the second answers the download button, and the third answers the image saved from
        // the web page. The final count of 3 checks that nothing else was fetched.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody(new Buffer().write(served)));
        server.enqueue(new MockResponse().setBody(new Buffer().write(served)));
        // Port 0 picks a free port on the loopback address.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            // subList(1, 3) keeps the video and text records, so the pages are video, text, the
            // post's image at index 2 and the web page at index 3.
            List<DownloadRecord> records = new ArrayList<>(savedPosts().subList(1, 3));
            DownloadRecord post = record(LINK + "3", 1, server.url("/photo.png").toString(), "Photo");
            // The page record is not inserted; only the post needs a database row for the checks
            // below.
            DownloadRecord page = record(LINK + "4", 3, server.url("/page.html").toString(), "Page");
            dao().insert(post);
            records.add(post);
            records.add(page);

            // The third page (the post's first) is not on disk: the first try fails.
            DetailActivity activity = open(records, 2);
            View download = activity.findViewById(R.id.iv_download);
            // The download button is expected to appear once the first attempt has failed.
            waitFor(() -> download.getVisibility() == View.VISIBLE);

            download.performClick();
            // After the download, the stored urls are replaced by a local path, so polling until
            // they no longer start with "http" waits for the save.
            waitFor(() -> !dao().load(post.getId()).getUrls().startsWith("http"));
            assertEquals(served.length, new File(dao().load(post.getId()).getUrls()).length());
            ImageView photo = select(activity, 2).findViewById(R.id.iv_image);
            waitFor(() -> photo.getDrawable() != null);

            // The web page loads its URL; an image tapped on it is saved into the save folder.
            WebView web = select(activity, 3).findViewById(R.id.web_view);
            assertEquals(page.getUrls(), shadowOf(web).getLastLoadedUrl());
            String src = server.url("/web.png").toString();
            ((WebViewPhotoManageScriptInterface) shadowOf(web).getJavascriptInterface("photoManager")).saveResource(src);
            // The path the app derives for a saved image from that URL.
            File saved = new File(DownloadUtils.getSavePath(src, 1, ".png"));
            // The test polls for the full length because the file can exist before all its bytes
            // are written.
            waitFor(() -> saved.length() == served.length);
            assertEquals(3, server.getRequestCount());
        } finally {
            server.shutdown();
        }
    }
}
