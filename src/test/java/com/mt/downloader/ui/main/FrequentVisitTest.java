/*
 * Robolectric tests of the main page's frequent-accounts fragment, driven through MainActivity
 * with records saved by the helpers shared from DownloadsListTest. Each test starts the activity,
 * waits for the grid through grid(), then clicks items and reads what the shadows recorded: the
 * next started intent, the memory-store list the viewer reads, and the shown dialogs and toasts.
 * Packages registered with install(), together with checkActivities(true), decide whether a
 * profile intent resolves, and that chooses between opening the profile and the fallback paths.
 */
package com.mt.downloader.ui.main;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.feature.model.DownloadRecord;
import app.proxy.AppProxyFactory;
import app.proxy.CrashHandler;

import com.fbtake.downloader.R;
import com.mt.downloader.MainActivity;
import com.mt.downloader.ui.adapter.FrequentAdapter;
import com.mt.downloader.widget.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import static com.mt.downloader.ui.main.DownloadsListTest.fragment;
import static com.mt.downloader.ui.main.DownloadsListTest.mediaFile;
import static com.mt.downloader.ui.main.DownloadsListTest.save;
import static com.mt.downloader.ui.main.DownloadsListTest.settle;
import static com.mt.downloader.ui.main.DownloadsListTest.start;
import static com.mt.downloader.ui.main.DownloadsListTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Frequent accounts on the main page (job 4): the grid ranked by saved posts, a tap opening the
 * Facebook profile or the account's posts in the viewer, the last-post card and the hidden
 * crash-log button.
 */
@RunWith(RobolectricTestRunner.class)
public class FrequentVisitTest {

    /**
     * Waits until at least min(accounts, 4) item views are attached, then checks that the adapter
     * holds exactly accounts entries. For 7 accounts it waits for 4 children and expects 7 items;
     * for 5 accounts it also waits for 4. With the cap, the wait does not depend on every item
     * being attached.
     */
    private static RecyclerView grid(MainActivity activity, int accounts) throws InterruptedException {
        RecyclerView grid = fragment(activity, FrequentVisit.class).getView().findViewById(R.id.recycler_view);
        waitUntil(() -> grid.getChildCount() >= Math.min(accounts, 4));
        assertEquals(accounts, grid.getAdapter().getItemCount());
        return grid;
    }

    /**
     * Reads the name label of an item that is already laid out; findViewHolderForAdapterPosition
     * returns null for an item with no attached view, so callers use only the first positions.
     */
    private static String name(RecyclerView grid, int position) {
        View item = grid.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) item.findViewById(R.id.tv_name)).getText().toString();
    }

    /**
     * Registers a bare package with the shadow package manager so that package queries see it as
     * installed; no activities are declared for it.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void accountsRankedBySavedPostsAndTapOpensProfileOrPosts() throws Exception {
        // u2 (bob) gets three saved records, one of them joining two media paths with "BreakChar",
        // and u1 (alice) gets one, so the grid holds 2 saved accounts plus 5 samples, 7 in all.
        save("u2", "bob", 1, mediaFile("b1.jpg").getPath(), 1);
        save("u2", "bob", 1, mediaFile("b2.jpg").getPath() + "BreakChar" + mediaFile("b3.jpg").getPath(), 2);
        save("u2", "bob", 2, mediaFile("b4.mp4").getPath(), 3);
        save("u1", "alice", 1, mediaFile("a.jpg").getPath(), 4);
        install("com.facebook.katana");
        MainActivity activity = start().get();
        RecyclerView grid = grid(activity, 7);
        // bob has the most saved posts; the five sample accounts follow the saved ones.
        assertEquals("bob", name(grid, 0));
        assertEquals("alice", name(grid, 1));
        assertEquals("sample_account_a", name(grid, 2));

        // Facebook shows the account's profile.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals("fb://profile/u2", profile.getDataString());
        assertEquals("com.facebook.katana", profile.getPackage());

        // A Facebook that cannot open the profile leaves the posts to the viewer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The fallback starts the viewer only after further work, so the test polls for the
        // started intent instead of reading it at once.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), viewer.getComponent().getClassName());
        List<DownloadRecord> posts = AppProxyFactory.getProxy().getMemory().get("extra_data_list");
        // Three entries and not four files: the list holds one entry per saved record of u2, even
        // though one record has two paths.
        assertEquals(3, posts.size());
        for (DownloadRecord post : posts) {
            assertEquals("u2", post.getUserId());
        }

        // A post of a new account, shown after its download, adds the account to the grid; its
        // card opens the viewer with that post alone.
        DownloadRecord dave = save("u4", "dave", 1, mediaFile("d.jpg").getPath(), 5);
        FrequentVisit visit = fragment(activity, FrequentVisit.class);
        // Position 7 is one past the seven entries the grid already had, so the new account is
        // expected at the end.
        visit.showPost(dave);
        settle();
        assertEquals("dave", ((FrequentAdapter) grid.getAdapter()).getData().get(7).getUserName());
        View card = visit.getView().findViewById(R.id.layout_small_view);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("caption of dave5", ((TextView) card.findViewById(R.id.tv_content)).getText().toString());
        card.performClick();
        assertEquals(DetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        List<DownloadRecord> one = AppProxyFactory.getProxy().getMemory().get("extra_data_list");
        assertEquals(List.of(dave), one);
    }

    @Test
    public void accountWithoutSavedPostsEndsTheLoading() throws Exception {
        // The sample accounts belong to Instagram; an Instagram that cannot open them leaves the
        // query, which finds nothing.
        install("com.instagram.android");
        // Set before start so the resolve check applies from the first tap.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // Only the five sample accounts, since nothing is saved in this test.
        RecyclerView grid = grid(activity, 5);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Several settle rounds let work queued by the tap finish before the dialogs are checked.
        for (int i = 0; i < 5; i++) {
            settle();
        }
        // Any ProgressDialog shown for the tap must be dismissed once the query has found nothing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Leaving right after a tap: what was still pending for it does nothing.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The activity is destroyed while the second tap's work is still queued; the settle loop
        // after it has no assertions, so the test passes as long as that late work throws nothing.
        controller.pause().stop().destroy();
        for (int i = 0; i < 5; i++) {
            settle();
        }
    }

    @Test
    public void doubleTapOnTipsRevealsCrashLogShare() throws Exception {
        MainActivity activity = start().get();
        View root = fragment(activity, FrequentVisit.class).getView();
        View upload = root.findViewById(R.id.btn_upload);
        // The upload button stays hidden until the tips text has been tapped twice.
        assertEquals(View.GONE, upload.getVisibility());
        root.findViewById(R.id.tv_tips).performClick();
        root.findViewById(R.id.tv_tips).performClick();
        assertEquals(View.VISIBLE, upload.getVisibility());

        // No log file exists yet, so this tap only shows a toast; settle lets the toast be posted
        // before it is read.
        upload.performClick();
        settle();
        assertEquals(activity.getString(R.string.tip_error_none), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Writing to the path CrashHandler gives for the activity means the next tap finds a log,
        // which makes it start a share instead of showing the toast.
        File log = new File(CrashHandler.getInstance().getLogFilePath(activity));
        try (FileWriter writer = new FileWriter(log)) {
            writer.write("java.lang.IllegalStateException");
        }
        upload.performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the share intent, and that inner intent must carry an EXTRA_STREAM.
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).hasExtra(Intent.EXTRA_STREAM));
    }
}
