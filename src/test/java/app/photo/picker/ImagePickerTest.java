/*
 * Drives the photo picker under Robolectric against GalleryProvider. Before each test, gallery()
 * resets the repository singleton and the cursor log and registers a fresh provider. It also
 * mounts a temporary storage and writes three real images and a small video file, each also
 * entered into MediaStore. Each test opens Host with a Bundle of picker options and works the grid
 * through helpers that click cells and idle the main looper. Screens the host starts for a result
 * are built from the recorded intent and answered through returnResult. Assertions read views,
 * toasts, dialogs, files on disk, provider row counts and the host's result intent.
 */
package app.photo.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.fbtake.downloader.R;
import com.mt.framework.view.activity.image.ImageClipActivity;
import com.mt.framework.view.activity.image.ImageViewActivity;
import com.mt.framework.view.widget.ImageFolderPopupWindow;

import example.PickerExample.Host;
import image.picker.data.MediaRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Job 17: the picker over a gallery of photos and a video known to MediaStore.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest {

    /** One device storage for the class: FileProvider keeps the roots it first read. */
    private static File storage;
    /**
     * Its content resolver reaches whichever GalleryProvider the current test registered under
     * media.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can compare result paths with these files and check whether a delete removed
     * them.
     */
    private File a, b, s, v;

    @Before
    public void gallery() throws Exception {
        // Reset so no test starts with the repository instance an earlier test left behind.
        MediaRepository.instance = null;
        // Leaves only this test's cursors for the closed-cursor check.
        GalleryProvider.cursors.clear();
        // A new provider instance means new empty tables, so rows one test inserts or deletes
        // never reach the next.
        Robolectric.setupContentProvider(GalleryProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only the first test creates the directory; later tests reuse the same path.
        if (storage == null) storage = java.nio.file.Files.createTempDirectory("sdcard").toFile();
        // public folders lie inside external storage, as on a device
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // DCIM and Pictures then resolve to subfolders of storage, so a lands at
        // storage/DCIM/Camera/a.jpg.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Dates taken 3, 2 and 1 put a before b and s, so with the camera cell first the grid
        // reads camera, a, b, s. a and b share bucket 1, and s alone is in bucket 2. a is 200x100,
        // which the clipping test later crops to 100x100.
        a = photo(new File(dcim, "Camera/a.jpg"), 200, 100, 3, "1", "Camera");
        b = photo(new File(dcim, "Camera/b.jpg"), 100, 100, 2, "1", "Camera");
        s = photo(new File(pictures, "Screenshots/s.png"), 100, 100, 1, "2", "Screenshots");
        // The video sits in DCIM/Camera beside a and b, so a /DCIM/ path picks it up while s in
        // Pictures drops out.
        v = new File(dcim, "Camera/v.mp4");
        // Four bytes only make the file exist, so the delete test can see it removed.
        java.nio.file.Files.write(v.toPath(), new byte[]{0, 0, 0, 24});
        // Entered in the video table, so image-only queries never count it.
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v, 4, "1", "Camera");
    }

    /**
     * Encodes a solid w x h bitmap as PNG or JPEG by file extension, then records it in the images
     * table. Parent folders are made first because FileOutputStream does not create them.
     */
    private File photo(File file, int w, int h, long taken, String bucketId, String bucket) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, taken, bucketId, bucket);
        return file;
    }

    private void insert(Uri uri, File file, long taken, String bucketId, String bucket) {
        ContentValues values = new ContentValues();
        // _data holds the full path, which later assertions compare with a.getPath() and the like.
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, bucketId);
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, bucket);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, taken);
        // Goes through the resolver, so the row lands in the GalleryProvider registered for media
        // and _id is assigned there.
        app.getContentResolver().insert(uri, values);
    }

    /**
     * Reads a written file back, so a test can check the pixel size of what the app saved.
     */
    private static Bitmap decode(String path) throws Exception {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Counts every row of one table and closes its cursor, which GalleryProvider also records.
     */
    private int rows(Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private static void idle() {
        // Runs everything posted to the main looper within the next 200 ms of simulated time, so
        // work started by a click finishes before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static Host open(Bundle args) {
        // setup drives create, start, post-create and resume. idle then lets work posted during
        // startup, such as loading the grid, finish.
        Host host = Robolectric.buildActivity(Host.class, new Intent().putExtras(args)).setup().visible().get();
        idle();
        return host;
    }

    private static RecyclerView grid(Activity host) {
        return host.findViewById(R.id.recycler_view);
    }

    private static View cell(Activity host, int position) {
        // Only bound positions have a holder; an unbound one gives null and a NullPointerException
        // here.
        return grid(host).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String number(Activity host, int position) {
        return ((TextView) cell(host, position).findViewById(R.id.check_number)).getText().toString();
    }

    private static void check(Activity host, int position) {
        // Clicks the check area only, because a click on the whole cell opens the preview or the
        // camera, as the tests below use.
        cell(host, position).findViewById(R.id.check_layout).performClick();
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <A extends Activity> A start(Class<A> type, Intent intent) {
        A activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        idle();
        return activity;
    }

    /** Hands the started screen's result back to the host, as Android does when it closes. */
    private static void returnResult(Activity host, ShadowActivity.IntentForResult request, Activity screen) {
        // Must come after the screen has set its result by finishing or pressing back, since code
        // and intent are read at this moment.
        shadowOf(host).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    private static PhotoPreviewFragment page(ImageViewActivity preview, int position) {
        // Only pages the pager has already created are in this list, so asking for any other
        // position ends in AssertionError.
        for (Fragment fragment : preview.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("key_intent_position") == position) {
                return (PhotoPreviewFragment) fragment;
            }
        }
        throw new AssertionError("no page " + position);
    }

    @Test
    public void gridShowsTheGalleryAndTheFolderPopupSwitchesFolders() {
        Host host = open(new Bundle());
        // camera cell, then the photos newest first; the video is not asked for
        assertEquals(4, grid(host).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, host.findViewById(R.id.layout_bottom_bar).getVisibility());

        // Opening the folder list turns the arrow to 180 degrees, and picking a folder closes the
        // list and turns it back to 0.
        host.findViewById(R.id.layout_folder).performClick();
        idle();
        ImageFolderPopupWindow popup = ((ImagePickerFragment) host.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).folderPopup;
        assertTrue(popup.isShowing());
        assertEquals(180f, host.findViewById(R.id.iv_folder_arrow).getRotation(), 0f);
        ListView folders = popup.getContentView().findViewById(R.id.lv_folder);
        // Labels carry the image count: bucket 1 holds a and b, bucket 2 only s, and the video is
        // not counted.
        assertEquals("Camera (2)", folders.getAdapter().getItem(0));
        assertEquals("Screenshots (1)", folders.getAdapter().getItem(1));
        // Screenshots is position 1; its grid is the camera cell plus s, so 2 items.
        folders.performItemClick(null, 1, 1);
        idle();
        assertFalse(popup.isShowing());
        assertEquals(0f, host.findViewById(R.id.iv_folder_arrow).getRotation(), 0f);
        assertEquals("Screenshots", text(host, R.id.tv_folder_name));
        assertEquals(2, grid(host).getAdapter().getItemCount());

        // a fixed path with images and videos: no folder switcher
        Bundle args = new Bundle();
        // Under /DCIM/ with images and videos the grid holds a, b and v, plus the camera cell, so
        // 4.
        args.putString("key_photo_display_path", "/DCIM/");
        args.putIntArray("key_media_display_type", new int[]{1, 2});
        Host both = open(args);
        assertEquals(4, grid(both).getAdapter().getItemCount());
        assertEquals(View.GONE, both.findViewById(R.id.layout_folder).getVisibility());
        // videos only: no camera cell
        args.putIntArray("key_media_display_type", new int[]{2});
        // Only v matches, and no camera cell is added, so 1.
        assertEquals(1, grid(open(args)).getAdapter().getItemCount());
        // every MediaStore query's cursor is closed once read
        for (Cursor cursor : GalleryProvider.cursors) assertTrue(cursor.isClosed());
    }

    @Test
    public void selectionStopsAtTheLimitAndConfirmReturnsTheChosenPaths() {
        Bundle args = new Bundle();
        args.putInt("max_add_image_size", 2);
        Host host = open(args);
        // Positions 2 and 3 are b and s, numbered 1 and 2 in the order they were checked.
        check(host, 2);
        check(host, 3);
        assertEquals("1", number(host, 2));
        assertEquals("2", number(host, 3));
        // A third pick (a, at position 1) is refused: a toast names the limit, no number appears
        // and the mask covers the cell.
        check(host, 1);
        assertEquals(app.getString(R.string.select_limit_hint, 2), ShadowToast.getTextOfLatestToast());
        assertEquals("", number(host, 1));
        assertEquals(View.VISIBLE, cell(host, 1).findViewById(R.id.mask).getVisibility());
        // Unchecking s leaves b as the only choice.
        check(host, 3);

        // a tap on a photo opens the preview, where the same limit holds
        cell(host, 1).performClick();
        // The host records the start instead of launching anything, so the preview is built from
        // that intent by hand.
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        ImageViewActivity preview = start(ImageViewActivity.class, request.intent);
        // a opens as 1 of 3, since the camera cell is not a page.
        assertEquals("1/3", text(preview, R.id.tv_indicator));
        // Choosing a makes two picks together with b.
        preview.findViewById(R.id.iv_select).performClick();
        preview.pager.setCurrentItem(2);
        // Page 2 is s; a third pick goes over the limit, so its button stays unselected and the
        // done count stays 2.
        preview.findViewById(R.id.iv_select).performClick();
        assertFalse(preview.findViewById(R.id.iv_select).isSelected());
        assertEquals("完成(2)", text(preview, R.id.tv_done));
        preview.onBackPressed();
        // The host then counts b and a, so the confirm button shows 2.
        returnResult(host, request, preview);
        assertEquals("添加(2)", text(host, R.id.tv_confirm));
        assertEquals(View.VISIBLE, host.findViewById(R.id.tv_confirm).getVisibility());

        // after dropping one, one more may be picked in the preview again
        check(host, 2);
        // Cell 3 is s, and this time selecting it in the preview succeeds.
        cell(host, 3).performClick();
        request = shadowOf(host).getNextStartedActivityForResult();
        preview = start(ImageViewActivity.class, request.intent);
        preview.findViewById(R.id.iv_select).performClick();
        assertTrue(preview.findViewById(R.id.iv_select).isSelected());
        preview.onBackPressed();
        returnResult(host, request, preview);

        // Confirming finishes the host with RESULT_OK, and image_list holds a's and s's paths in
        // that order.
        host.findViewById(R.id.tv_confirm).performClick();
        assertTrue(host.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
        assertEquals(Arrays.asList(a.getPath(), s.getPath()),
                shadowOf(host).getResultIntent().getStringArrayListExtra("image_list"));
    }

    @Test
    public void previewLongPressSharesAndDeletes() {
        Bundle args = new Bundle();
        // With this display type the grid has no camera cell, so a, b and s make 3 items, and the
        // preview hides its select button.
        args.putInt("key_photo_display_type", 1);
        Host host = open(args);
        assertEquals(3, grid(host).getAdapter().getItemCount());
        cell(host, 0).performClick();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        ImageViewActivity preview = start(ImageViewActivity.class, request.intent);
        assertEquals(View.GONE, preview.findViewById(R.id.iv_select).getVisibility());

        PhotoPreviewFragment page = page(preview, 0);
        // A long press opens the page's menu, where saving is hidden.
        page.photoView.performLongClick();
        View menu = page.popupWindow.getContentView();
        assertEquals(View.GONE, menu.findViewById(R.id.operate_save).getVisibility());
        menu.findViewById(R.id.operate_share).performClick();
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals("com.fbtake.downloader.fileProvider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // menu is reused from the first press, so this relies on the page showing the same popup
        // content again.
        page.photoView.performLongClick();
        menu.findViewById(R.id.operate_delete).performClick();
        idle();
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        assertFalse(a.exists());
        // Deleting a removes its file and its row, leaving 2 of the 3 image rows.
        assertEquals(2, rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        assertTrue(preview.isFinishing());
        // The preview finishes with key_intent_operate set to 3. Once that result is handed back,
        // the host grid drops from 3 items to 2.
        assertEquals(3, shadowOf(preview).getResultIntent().getIntExtra("key_intent_operate", 0));
        returnResult(host, request, preview);
        assertEquals(2, grid(host).getAdapter().getItemCount());
    }

    @Test
    public void previewGoesOnWithTheShownVideoOnlyAfterAPause() {
        Bundle args = new Bundle();
        args.putInt("key_photo_display_type", 1);
        args.putString("key_photo_display_path", "/DCIM/");
        args.putIntArray("key_media_display_type", new int[]{1, 2});
        // This grid holds a, b and v with no camera cell, so cell 1 is b and preview page 2 is the
        // video.
        Host host = open(args);
        // b, with the video as the next page, kept by the pager off screen
        cell(host, 1).performClick();
        // Kept as a controller so pause and resume can be driven, and set up without making it
        // visible.
        ActivityController<ImageViewActivity> preview = Robolectric.buildActivity(ImageViewActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup();
        ShadowVideoView video = shadowOf(page(preview.get(), 2).videoView);
        // While b is shown, a pause and resume leaves the video paused; after paging to it, the
        // same cycle starts it.
        preview.pause().resume();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        preview.get().pager.setCurrentItem(2);
        preview.pause().resume();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void deleteModeDeletesTheChosenFilesAfterConfirming() {
        Bundle args = new Bundle();
        // This display type puts the grid in a mode where long presses choose cells and confirm
        // deletes them.
        args.putInt("key_photo_display_type", 2);
        args.putString("key_photo_display_path", "/DCIM/");
        args.putIntArray("key_media_display_type", new int[]{1, 2});
        Host host = open(args);
        // long presses pick a, the video, then drop a: the video keeps its cell and becomes 1
        cell(host, 0).performLongClick();
        idle();
        cell(host, 2).performLongClick();
        idle();
        assertEquals("删除(2)", text(host, R.id.tv_confirm));
        cell(host, 0).performLongClick();
        idle();
        assertEquals("1", number(host, 2));
        assertEquals("删除(1)", text(host, R.id.tv_confirm));

        // Confirming first shows a dialog with the count, and only its positive button deletes.
        host.findViewById(R.id.tv_confirm).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确认删除1张图片", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        dialog.findViewById(R.id.dialog_positive).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Only v is removed, from disk and from the video table. The grid loses one of its 3
        // cells, and with nothing chosen the confirm button is hidden.
        assertFalse(v.exists());
        assertTrue(a.exists());
        assertEquals(0, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
        assertEquals(2, grid(host).getAdapter().getItemCount());
        assertEquals(View.GONE, host.findViewById(R.id.tv_confirm).getVisibility());
    }

    @Test
    public void cameraCellStartsTheCaptureAndReturnsTheCompressedPhoto() throws Exception {
        Host host = open(new Bundle());
        // With storage removed, tapping the camera cell only shows a toast and starts nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        cell(host, 0).performClick();
        idle();
        assertEquals("请插入手机SdCard", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivityForResult());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cell(host, 0).performClick();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // EXTRA_OUTPUT is a content uri; mapping the fragment's photoFile back through
        // FileProvider must give the same uri.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.fbtake.downloader.fileProvider", output.getAuthority());
        // the camera app writes its photo into the file the uri names
        File capture = ((ImagePickerFragment) host.getSupportFragmentManager().findFragmentById(android.R.id.content)).photoFile;
        assertEquals(FileProvider.getUriForFile(app, output.getAuthority(), capture), output);
        // No camera app runs, so the test writes a 300x200 JPEG into that file itself.
        try (OutputStream out = new FileOutputStream(capture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The result intent is null, because the photo travels in the file and not in the intent.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();

        assertTrue(host.isFinishing());
        ArrayList<String> list = shadowOf(host).getResultIntent().getStringArrayListExtra("image_list");
        assertEquals(1, list.size());
        // The returned file keeps the 300 px width, and the capture file itself is gone.
        assertEquals(300, decode(list.get(0)).getWidth());
        assertFalse(capture.exists());
    }

    @Test
    public void clippingReturnsACroppedFile() throws Exception {
        Bundle args = new Bundle();
        // Single choice with clipping: tapping a photo opens the clip screen instead of selecting
        // it.
        args.putBoolean("select_multi", false);
        args.putBoolean("select_clip", true);
        Host host = open(args);
        // Cell 1 is a, whose path the host passes to the clip screen under key_intent_url.
        cell(host, 1).performClick();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(a.getPath(), request.intent.getStringExtra("key_intent_url"));
        ImageClipActivity clip = start(ImageClipActivity.class, request.intent);
        // Finishing the clip writes a new file and returns its path under the same key. On the
        // 200x100 photo the crop comes out at 100x100.
        clip.findViewById(R.id.tv_clip_done).performClick();
        String path = shadowOf(clip).getResultIntent().getStringExtra("key_intent_url");
        Bitmap clipped = decode(path);
        assertEquals(100, clipped.getWidth());
        assertEquals(100, clipped.getHeight());

        // Handing the clip result back makes the host finish with that same path.
        returnResult(host, request, clip);
        assertTrue(host.isFinishing());
        assertEquals(path, shadowOf(host).getResultIntent().getStringExtra("key_intent_url"));
    }
}
