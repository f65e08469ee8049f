package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import app.proxy.AppProxyFactory;

import com.fbtake.downloader.R;
import com.google.android.gms.ads.AdView;
import com.mt.downloader.InsApplication;
import com.mt.downloader.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Job 16: with the ad stand-in no ad ever loads, and the app's flows go on without ads.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Runs the main looper until nothing is due; false when the tasks keep coming.
     */
    private static boolean settles() {
        // The cap of 100 tasks turns an endless chain of re-posted tasks into a false result
        // instead of a hung test.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 100 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        return looper.isIdle();
    }

    @Test
    public void rewardFlowFallsBackAndGrantsTheReward() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Boolean> results = new ArrayList<>();
        // Without the confirm dialog: the fallback grants the reward at once.
        InsApplication.getInsApplication().showAdReward(activity, results::add, true);
        // The failed loads are reported once each and do not restart themselves without end.
        assertTrue(settles());
        // Exactly one entry: a failure reported twice would add a second result here.
        assertEquals(Collections.singletonList(true), results);

        // With the confirm dialog: confirming grants the reward.
        InsApplication.getInsApplication().showAdReward(activity, results::add, false);
        assertTrue(settles());
        // The confirm dialog is the latest dialog once the looper has settled.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertTrue(settles());
        // The first flow's result stays at index 0, so the second flow's result is at index 1.
        assertEquals(2, results.size());
        assertTrue(results.get(1));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bannerOfTheMainPageIsAddedAndItsFailedLoadIsReported() {
        // Not the first launch of an ad-eligible user: the main page shows its banner.
        AppProxyFactory.getProxy().getPreferences().put("first_download_time", 1L);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(settles());
        List<AdView> banners = new ArrayList<>();
        collectAdViews(activity.getWindow().getDecorView(), banners);
        assertFalse(banners.isEmpty());
        // The banner sits directly inside the small ad container.
        assertEquals(R.id.ad_small_view, ((View) banners.get(0).getParent()).getId());
        // The default true makes this fail unless the failed banner load wrote false.
        assertFalse(AppProxyFactory.getProxy().getPreferences().get("ad_display_success", true));
        assertFalse(activity.isFinishing());
    }

    /**
     * Depth-first walk that does not search inside an AdView's own children.
     */
    private static void collectAdViews(View view, List<AdView> found) {
        if (view instanceof AdView) {
            found.add((AdView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectAdViews(group.getChildAt(i), found);
            }
        }
    }
}
