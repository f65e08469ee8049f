package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import app.social.share.SocialApp;

import com.fbtake.downloader.R;
import com.mt.downloader.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rules the download and list jobs rest on: the link taken out of a pasted text, the app it
 * belongs to, and the offer to install the app that could not be opened.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {

    @Test
    public void linkAndAppFromPastedTexts() {
        String url = UrlUtils.extractUrl("Look at this https://www.facebook.com/watch/?v=123 nice");
        assertEquals("https://www.facebook.com/watch/?v=123", url);
        assertEquals(SocialApp.FACEBOOK, SocialApp.findByText(url));
        // a short link ending in a Chinese comma
        url = UrlUtils.extractUrl("https://fb.watch/abc/\uff0c分享");
        // The full-width comma ends the link and is not part of it.
        assertEquals("https://fb.watch/abc/", url);
        assertEquals(SocialApp.FACEBOOK, SocialApp.findByText(url));
        // a hint split by line breaks right after the link
        assertEquals("https://fb.watch/abc/", UrlUtils.extractUrl("https://fb.watch/abc/Copy\nthis\nlink\nand\nopen"));
        assertEquals(SocialApp.INSTAGRAM, SocialApp.findByText(UrlUtils.extractUrl("https://www.instagram.com/p/x/")));
        // No link gives null, not an empty string.
        assertNull(UrlUtils.extractUrl("no link here"));
        assertNull(SocialApp.findByText(null));
        // A host of none of the known apps gives null, as null input does.
        assertNull(SocialApp.findByText("https://example.com/post"));
    }

    @Test
    public void failedLaunchOffersToInstallTheAppThatFailed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        // With activity checks on, starting an intent that no installed activity resolves throws,
        // as on a device without the app.
        app.checkActivities(true);
        // Facebook is not installed, so its profile cannot be opened.
        assertTrue(IntentUtils.openApp(activity, SocialApp.FACEBOOK.getAppId(), "100", null));
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.tv_content);
        assertTrue(content.getText().toString().contains(SocialApp.FACEBOOK.getAppName()));

        // Checks off again so the store intent is recorded although no store app is installed.
        app.checkActivities(false);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        Intent store = null;
        // Only the last started intent counts; the loop drains the ones started before it.
        for (Intent next = app.getNextStartedActivity(); next != null; next = app.getNextStartedActivity()) {
            store = next;
        }
        assertEquals("market://details?id=" + SocialApp.FACEBOOK.getPackageName(), store.getDataString());
    }
}
