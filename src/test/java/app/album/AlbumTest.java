/*
 * Robolectric tests for the album screen. Each test writes real files into the preferred save
 * folder, registers them through a MediaStore content provider, opens AlbumActivity and drives its
 * grid. setUp grants storage permissions and turns on legacy external storage before
 * DeviceStorage.prepare. save must run before open, and waitFor pumps the main looper while work
 * off the main thread fills the grid or loads thumbnails. The tests cover the filled grid and the
 * viewer it opens, edit mode with selecting, sharing and deleting, and an empty folder.
 */
package app.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.feature.model.DownloadRecord;
import app.photo.picker.GalleryProvider;
import app.proxy.AppProxyFactory;
import app.util.MediaFiles;

import com.fbtake.downloader.R;
import com.mt.downloader.DeviceStorage;
import com.mt.downloader.ui.AlbumActivity;
import com.mt.downloader.ui.main.DetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Job 8: the album grid over the photos and videos of the save folder that MediaStore knows.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in save order, so indices 0, 1 and 2 match the names passed to save.
     */
    private final List<File> files = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        DeviceStorage.prepare();
    }

    /** Saves the files into the save folder and lists them in MediaStore, as a scan would. */
    private void save(String... names) throws Exception {
        // Registers GalleryProvider under the media authority so that the inserts below reach it.
        Robolectric.setupContentProvider(GalleryProvider.class, "media");
        for (String name : names) {
            File file = new File(MediaFiles.getPreferredSaveDirectory(), name);
            if (name.endsWith(".mp4")) {
                Files.write(file.toPath(), name.getBytes());
            } else {
                // Pictures get real 60x40 image data so that a thumbnail can decode. A video file
                // only needs to exist, so it holds its own name as bytes.
                ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", file);
            }
            files.add(file);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            // DATE_TAKEN falls with each save: 9, 8 and 7 for three files, because files.size() is
            // read after the add.
            values.put(MediaStore.MediaColumns.DATE_TAKEN, 10 - files.size());
            app.getContentResolver().insert(name.endsWith(".mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 200 rounds of 50 ms of main-looper time, each with a 10 ms real sleep for
        // background threads. The final assert fails the test if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the album and waits until its grid is filled. */
    private static AlbumActivity open(int count) throws InterruptedException {
        AlbumActivity activity = Robolectric.buildActivity(AlbumActivity.class).setup().visible().get();
        RecyclerView grid = activity.findViewById(R.id.rv);
        // Checks both the adapter count and the laid-out children, because later steps click cells
        // through grid.getChildAt by index.
        waitFor(() -> grid.getAdapter().getItemCount() == count && grid.getChildCount() == count);
        return activity;
    }

    private static String chosen(AlbumActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_chosen)).getText().toString();
    }

    @Test
    public void gridShowsTheSavedMediaAndATapOpensTheViewerAtIt() throws Exception {
        save("IMG_a.png", "IMG_b.jpg", "VIDEO_c.mp4");
        // Saved files show offline too.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AlbumActivity activity = open(3);
        RecyclerView grid = activity.findViewById(R.id.rv);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_empty).getVisibility());
        ImageView thumbnail = grid.getChildAt(0).findViewById(R.id.iv_image);
        // Waits until the first cell's thumbnail has a drawable, which shows that a saved picture
        // gets drawn.
        waitFor(() -> thumbnail.getDrawable() != null);

        grid.getChildAt(2).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        // Tapping the third cell, the video, must open DetailActivity at index 2.
        assertEquals(2, intent.getIntExtra(DetailActivity.EXTRA_DATA_INDEX, -1));

        DetailActivity viewer = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // The indicator counts from one, so index 2 of 3 reads 3/3.
        assertEquals("3/3", ((TextView) viewer.findViewById(R.id.indicator)).getText().toString());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.iv_info).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.iv_copy).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.iv_origin).getVisibility());
    }

    @Test
    public void editModeSelectsSharesAndDeletes() throws Exception {
        save("IMG_a.png", "IMG_b.jpg", "VIDEO_c.mp4");
        AlbumActivity activity = open(3);
        RecyclerView grid = activity.findViewById(R.id.rv);

        // A long press enters edit mode, which shows the delete action.
        assertTrue(grid.getChildAt(0).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_delete).getVisibility());
        // A cell's own fl_choice toggles that one item, while the activity-level fl_choice selects
        // all.
        grid.getChildAt(1).findViewById(R.id.fl_choice).performClick();
        assertEquals("1 selected", chosen(activity));
        View selectAll = activity.findViewById(R.id.fl_choice);
        selectAll.performClick();
        assertEquals("3 selected", chosen(activity));

        activity.findViewById(R.id.fl_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Sharing goes through a chooser whose EXTRA_INTENT is a multiple send holding all three
        // selected streams.
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals(3, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // A second tap on select all clears the selection, so the next two taps pick only cells 0
        // and 2.
        selectAll.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        grid.getChildAt(0).findViewById(R.id.fl_choice).performClick();
        grid.getChildAt(2).findViewById(R.id.fl_choice).performClick();
        assertEquals("2 selected", chosen(activity));
        activity.findViewById(R.id.fl_delete).performClick();
        // Confirms the delete dialog. The grid then shrinks to the one cell left, and files 0 and
        // 2 must be gone from disk while file 1 remains.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> grid.getAdapter().getItemCount() == 1 && grid.getChildCount() == 1);
        assertFalse(files.get(0).exists());
        assertTrue(files.get(1).exists());
        assertFalse(files.get(2).exists());

        // The viewer gets the grid as it is now.
        grid.getChildAt(0).performClick();
        shadowOf(activity).getNextStartedActivity();
        // The viewer's records come from the shared memory store under EXTRA_DATA_LIST, so after
        // the delete they hold only the surviving file.
        List<DownloadRecord> records = AppProxyFactory.getProxy().getMemory().get(DetailActivity.EXTRA_DATA_LIST);
        assertEquals(1, records.size());
        assertEquals(files.get(1).getPath(), records.get(0).getUrls());

        // Closing edit mode drops the selection.
        grid.getChildAt(0).findViewById(R.id.fl_choice).performClick();
        activity.findViewById(R.id.fl_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After edit mode is entered again, the cell picked before closing must show as
        // unselected.
        assertTrue(grid.getChildAt(0).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(grid.getChildAt(0).findViewById(R.id.fl_choice).isSelected());
    }

    @Test
    public void emptyFolderShowsTheEmptyView() throws Exception {
        // Saves nothing, but save still registers the provider, so the album's query finds no
        // rows.
        save();
        AlbumActivity activity = open(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rv).getVisibility());
    }
}
