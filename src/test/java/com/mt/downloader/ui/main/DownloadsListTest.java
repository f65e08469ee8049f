/*
 * Robolectric tests of the downloads tab on the main screen. Records are inserted straight into
 * InsBeanDao and given real files in external storage. The app is then started with storage
 * granted, the tab is opened, and the test waits until the RecyclerView shows the expected rows.
 * Taps on rows, their popup menus, the header menu and the choice bar are checked against the
 * adapter's data, the database, the files, the clipboard and the started intents. The tap helpers
 * run settle afterwards, since their results arrive through posted work.
 */
package com.mt.downloader.ui.main;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.core.feature.model.DownloadRecord;
import app.proxy.AppProxyFactory;
import app.util.MediaFileUtils;

import com.fbtake.downloader.R;
import com.mt.downloader.DeviceStorage;
import com.mt.downloader.InsApplication;
import com.mt.downloader.MainActivity;
import com.mt.downloader.bean.InsBeanDao;
import com.mt.downloader.ui.adapter.MultiAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads tab (jobs 5 and 6): rows of the saved records, row size and sort order, the row
 * actions, long-press delete and choice mode.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsListTest {

    /**
     * Each saved record's URL is this prefix plus its user name and time; bob at 100 ends in
     * bob100, so records in one test never share a URL.
     */
    static final String LINK = "https://www.facebook.com/alice/posts/";

    /** Saves a record through InsBeanDao, as the download flow does. */
    static DownloadRecord save(String userId, String userName, int type, String urls, long time) {
        DownloadRecord record = new DownloadRecord();
        record.setUrl(LINK + userName + time);
        record.setUserId(userId);
        record.setUserName(userName);
        record.setType(type);
        record.setUrls(urls);
        record.setAppId(7);
        // Captions such as "caption of alice50" differ per record, which lets clipboard and text
        // checks tell rows apart.
        record.setContent("caption of " + userName + time);
        record.setTime(time);
        // Later lookups through dao().load(record.getId()) depend on insert having set the
        // returned record's id.
        dao().insert(record);
        return record;
    }

    static InsBeanDao dao() {
        return InsApplication.getInsApplication().getDaoSession().getInsBeanDao();
    }

    static File mediaFile(String name) throws Exception {
        // mkdirs is needed because the folder may not exist yet in a fresh test environment.
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/FbTake");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 2048 zero bytes give every file a known size, which the detail check formats with
            // MediaFileUtils.formatFileSize.
            out.write(new byte[2048]);
        }
        return file;
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 10 s. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms looper time plus a 20 ms sleep, about 10 s. Running out just
        // returns without failing, so callers assert the outcome themselves.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // One more round after the condition holds lets work it posted, such as layout, finish.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Lets posted work and short delays run. */
    static void settle() throws InterruptedException {
        // Ten rounds give 200 ms of looper time and about 100 ms of real time.
        for (int i = 0; i < 10; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Starts the app and gives it the second a user takes before the first tap. */
    static ActivityController<MainActivity> start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceStorage.prepare();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // One second of looper time covers delays the main screen posts at start.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller;
    }

    static <F extends Fragment> F fragment(MainActivity activity, Class<F> type) {
        // Only the support fragment manager is searched; the first fragment of the given type is
        // returned, and null means there is none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Opens the downloads tab and waits for the given number of rows. */
    static RecyclerView openDownloads(MainActivity activity, int rows) throws InterruptedException {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Page 1 of the pager is the downloads tab; its MultiFragment owns the list.
        MultiFragment list = fragment(activity, MultiFragment.class);
        RecyclerView recycler = list.getView().findViewById(R.id.recycler_view);
        waitUntil(() -> recycler.getChildCount() == rows);
        // The row count is awaited first and the adapter size checked after it, so missing data
        // and missing layout fail at different lines.
        assertEquals(rows, list.getMultiAdapter().getData().size());
        return recycler;
    }

    static View row(RecyclerView recycler, int position) {
        // A row that has not been laid out has no view holder here.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens the small row's more menu and taps one of its entries. */
    static void rowMenu(RecyclerView recycler, int position, int item) throws InterruptedException {
        // Each small row has its own more button. The menu opens as a popup window, which the
        // application shadow returns as the latest one.
        row(recycler, position).findViewById(R.id.fl_more).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(item).performClick();
        settle();
    }

    static void confirm() throws InterruptedException {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that closed before the confirm fails here rather than at a later check.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_confirm).performClick();
        settle();
    }

    static void headerMenu(MainActivity activity, int item) throws InterruptedException {
        // The header's more button, looked up from the activity.
        activity.findViewById(R.id.fl_more).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(item).performClick();
        settle();
    }

    static List<String> names(MultiAdapter adapter) {
        List<String> names = new ArrayList<>();
        // Names in adapter order, the form every order check compares.
        for (DownloadRecord r : adapter.getData()) {
            names.add(r.getUserName());
        }
        return names;
    }

    @Test
    public void rowsShowAndSizeAndSortPersistAfterRestart() throws Exception {
        save("u1", "bob", 1, mediaFile("b.jpg").getPath(), 100);
        save("u2", "alice", 1, mediaFile("a.jpg").getPath(), 50);
        save("u3", "carol", 4, "", 300);
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        RecyclerView recycler = openDownloads(activity, 3);
        MultiAdapter adapter = fragment(activity, MultiFragment.class).getMultiAdapter();
        // By name at first; the rows show the name and the caption.
        assertEquals(List.of("alice", "bob", "carol"), names(adapter));
        assertEquals("alice", ((TextView) row(recycler, 0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("caption of alice50", ((TextView) row(recycler, 0).findViewById(R.id.tv_content)).getText().toString());
        // Small rows have no copy button; only big rows carry one.
        assertNull(row(recycler, 0).findViewById(R.id.fl_copy));

        headerMenu(activity, R.id.tv_sort);
        // After the sort toggle, the order follows the descending time values 300, 100 and 50.
        assertEquals(List.of("carol", "bob", "alice"), names(adapter));
        activity.findViewById(R.id.fl_type).performClick();
        // fl_type switches the row size; settle lets the list rebuild its rows before the next
        // check.
        settle();
        assertTrue(adapter.isBigMode());
        // Big rows carry their own action buttons.
        row(recycler, 0).findViewById(R.id.fl_copy).performClick();
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        // contains is used because the copied text holds the caption but may hold more.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("caption of carol300"));

        // The activity is destroyed and a new one started to show that row size and sort survive a
        // restart.
        controller.pause().stop().destroy();
        MainActivity again = start().get();
        openDownloads(again, 3);
        MultiAdapter restored = fragment(again, MultiFragment.class).getMultiAdapter();
        assertTrue(restored.isBigMode());
        assertFalse(restored.isSortByName());
        // Time order after a restart comes from the database: newest saved first.
        assertEquals(List.of("carol", "alice", "bob"), names(restored));
    }

    @Test
    public void rowActionsDoTheirJobs() throws Exception {
        File video = mediaFile("clip.mp4");
        // alice sorts first by name, so row 0 is this video record for every menu call below.
        DownloadRecord record = save("u1", "alice", 2, video.getPath(), 100);
        File image = mediaFile("kept.jpg");
        save("u2", "bob", 1, image.getPath(), 200);
        MainActivity activity = start().get();
        RecyclerView recycler = openDownloads(activity, 2);
        Application app = RuntimeEnvironment.getApplication();

        rowMenu(recycler, 0, R.id.tv_copy);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("caption of alice100"));

        rowMenu(recycler, 0, R.id.tv_share);
        // Each action's intent is taken off the shadow's queue, so it can't be mistaken for the
        // next action's.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The share is wrapped in a chooser; the stream sits in the inner intent.
        assertNotNull(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM));

        rowMenu(recycler, 0, R.id.tv_repost);
        Intent repost = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, repost.getAction());
        // Repost targets one app's package directly instead of offering a chooser.
        assertEquals("com.facebook.katana", repost.getComponent().getPackageName());
        assertNotNull(repost.getParcelableExtra(Intent.EXTRA_STREAM));

        rowMenu(recycler, 0, R.id.tv_origin);
        Intent origin = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, origin.getAction());
        assertEquals(record.getUrl(), origin.getDataString());

        rowMenu(recycler, 0, R.id.tv_detail);
        String detail = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString();
        // The detail text must show the file's path and its 2048-byte size in the app's format;
        // the text itself is passed as the failure message.
        assertTrue(detail, detail.contains(video.getPath()) && detail.contains(MediaFileUtils.formatFileSize(2048)));
        ShadowDialog.getLatestDialog().dismiss();

        rowMenu(recycler, 0, R.id.tv_rename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_content)).setText("renamed.mp4");
        confirm();
        // The rename keeps the file in the same folder under the typed name.
        File renamed = new File(video.getParentFile(), "renamed.mp4");
        assertTrue(renamed.exists() && !video.exists());
        // The database row now points at the new path.
        assertEquals(renamed.getPath(), dao().load(record.getId()).getUrls());

        // Delete removes the row, the database row and the file.
        rowMenu(recycler, 0, R.id.tv_delete);
        confirm();
        assertEquals(1, fragment(activity, MultiFragment.class).getMultiAdapter().getData().size());
        assertNull(dao().load(record.getId()));
        // The file deleted is the renamed one, as the record pointed there.
        assertFalse(renamed.exists());

        // With delete mode on, the file is kept; the last delete shows the empty view.
        AppProxyFactory.getProxy().getPreferences().put("theme_delete", true);
        rowMenu(recycler, 0, R.id.tv_delete);
        confirm();
        assertEquals(0, dao().count());
        assertTrue(image.exists());
        // With no rows left, the fragment shows its empty view.
        assertEquals(View.VISIBLE, fragment(activity, MultiFragment.class).getView().findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void detailOfAnItemGoneFromTheMediaStoreShowsNothing() throws Exception {
        // A content URI with no matching media entry; the record is still listed.
        save("u1", "alice", 1, "content://media/external/images/media/404", 1);
        MainActivity activity = start().get();
        rowMenu(openDownloads(activity, 1), 0, R.id.tv_detail);
        // No dialog has been shown earlier in this test, so null proves the detail dialog was
        // skipped.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void longPressDeletes() throws Exception {
        save("u1", "alice", 1, mediaFile("a.jpg").getPath(), 1);
        save("u2", "bob", 1, mediaFile("b.jpg").getPath(), 2);
        MainActivity activity = start().get();
        RecyclerView recycler = openDownloads(activity, 2);
        // Row 1 is bob in name order; performLongClick returns true only if the row handles the
        // long press.
        assertTrue(row(recycler, 1).performLongClick());
        confirm();
        assertEquals(List.of("alice"), names(fragment(activity, MultiFragment.class).getMultiAdapter()));
        assertEquals(1, dao().count());
    }

    @Test
    public void choiceModeSharesAndDeletesSelected() throws Exception {
        File a = mediaFile("a.jpg");
        save("u1", "alice", 1, a.getPath(), 1);
        // bob's urls joins two paths with "BreakChar", so one record owns two files.
        save("u2", "bob", 1, mediaFile("b.jpg").getPath() + "BreakChar" + mediaFile("c.jpg").getPath(), 2);
        save("u3", "carol", 1, mediaFile("d.jpg").getPath(), 3);
        save("u4", "dave", 1, mediaFile("e.jpg").getPath(), 4);
        MainActivity activity = start().get();
        RecyclerView recycler = openDownloads(activity, 4);
        TextView chosen = activity.findViewById(R.id.tv_chosen);
        headerMenu(activity, R.id.tv_choices);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_choice_header).getVisibility());
        // Choice mode swaps in the choice header and shows a tick area on each row.
        assertEquals(View.VISIBLE, row(recycler, 1).findViewById(R.id.fl_choice).getVisibility());

        row(recycler, 1).findViewById(R.id.fl_choice).performClick();
        // Ticking row 1 selects bob only.
        assertEquals("1 selected", chosen.getText().toString());
        activity.findViewById(R.id.fl_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // One selected record gives two streams, one per path in bob's urls.
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // Delete two ticked records and their files; the count goes on from the rows left.
        row(recycler, 0).findViewById(R.id.fl_choice).performClick();
        // Row 0 is alice, so alice and bob are now ticked.
        assertEquals("2 selected", chosen.getText().toString());
        activity.findViewById(R.id.fl_delete).performClick();
        confirm();
        MultiAdapter adapter = fragment(activity, MultiFragment.class).getMultiAdapter();
        // The delete completes through posted work, so both the data and the laid-out rows are
        // awaited.
        waitUntil(() -> adapter.getData().size() == 2 && recycler.getChildCount() == 2);
        assertEquals(List.of("carol", "dave"), names(adapter));
        assertEquals(2, dao().count());
        // alice's file is deleted along with her record.
        assertFalse(a.exists());
        // Row 0 is now carol; ticking and unticking it shows the count restarted from zero after
        // the delete.
        row(recycler, 0).findViewById(R.id.fl_choice).performClick();
        assertEquals("1 selected", chosen.getText().toString());
        row(recycler, 0).findViewById(R.id.fl_choice).performClick();
        assertEquals("0 selected", chosen.getText().toString());
        // At zero the label is hidden but keeps its space.
        assertEquals(View.INVISIBLE, chosen.getVisibility());

        activity.findViewById(R.id.fl_choice).performClick();
        // The header's fl_choice ticks every row left, which gives 2.
        assertEquals("2 selected", chosen.getText().toString());
        activity.findViewById(R.id.fl_close).performClick();
        // Closing choice mode brings back the home header.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_home_header).getVisibility());
    }
}
