/*
 * Opens SettingActivity, changes its rows and answers the confirm dialog shown before each change,
 * then checks what each change leaves behind: preference keys in the proxy's store, AppCompat
 * night mode, the locale, cache files, the save folder and the notice service's notification.
 * Shared helpers drain the main looper and click confirm or cancel on the latest dialog. Night
 * mode and the default locale are JVM-wide statics, so the @After step restores both. Some rows
 * are followed across activities: the restart intent from the finishing settings screen is fed to
 * a new MainActivity, and picker and system-page results are passed back with receiveResult.
 */
package com.mt.downloader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.proxy.AppProxyFactory;
import app.service.PreferenceStore;
import app.social.share.AppLanguage;
import app.util.MediaFiles;
import app.util.PremiumStatus;

import com.fbtake.downloader.R;
import com.mt.downloader.DayNight;
import com.mt.downloader.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import ru.bartwell.exfilepicker.ui.activity.ExFilePickerActivity;

/**
 * The rows of the settings screen, used as an ad-eligible user: each change first goes through
 * the rewarded-ad offer, which with the ad stand-in is a confirm dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Robolectric's application for the current test, used to read started activities and services
     * and to grant permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Captured when the test instance is made, before any test changes the default locale.
     */
    private final Locale systemLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(systemLocale);
        // The night-mode test switches to dark, so day mode is set back for the tests that follow.
        DayNight.restoreDayMode();
    }

    private static PreferenceStore prefs() {
        return AppProxyFactory.getProxy().getPreferences();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    /** Answers the rewarded-ad offer: watch (confirm) or not (cancel). */
    private static void answerAd(boolean watch) {
        // Idle first so the dialog posted by the click is on screen before getLatestDialog reads
        // it.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(watch ? R.id.btn_confirm : R.id.btn_cancel).performClick();
        idle();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void preferenceRowsAreSavedForTheirReaders() {
        SettingActivity activity = open();
        // The premise of these tests: without premium the user is ad-eligible, so each row change
        // is preceded by the offer dialog.
        assertTrue(PremiumStatus.isAdEligible());
        CheckBox deleteCb = activity.findViewById(R.id.cb_delete_mode);
        deleteCb.performClick();
        answerAd(false);
        // No ad watched: the box goes back and nothing is saved.
        assertFalse(deleteCb.isChecked());
        // A refused offer leaves "theme_delete" at its default of false.
        assertFalse(prefs().get("theme_delete", false));
        deleteCb.performClick();
        answerAd(true);
        assertTrue(deleteCb.isChecked());
        assertTrue(prefs().get("theme_delete", false));

        // The tail and help rows play the ad (the stand-in's fallback) without asking first.
        CheckBox tailCb = activity.findViewById(R.id.cb_tail);
        // No answerAd here; the idle alone runs the reward, and the preference is saved.
        tailCb.performClick();
        idle();
        assertTrue(prefs().get("only_tail", false));

        // The help row rewards high quality and shows until when.
        assertFalse(PremiumStatus.isHighQuality());
        activity.findViewById(R.id.ll_help).performClick();
        idle();
        assertTrue(PremiumStatus.isHighQuality());
        assertTrue(((CheckBox) activity.findViewById(R.id.cb_quality)).isChecked());
        // The text must not start with "1970", which shows that a real end time was formatted
        // rather than time zero.
        assertFalse(((TextView) activity.findViewById(R.id.tv_quality)).getText().toString().startsWith("1970"));

        // A new settings screen reads the saved states back.
        SettingActivity again = open();
        // The second screen sets its boxes from the saved preferences, not from the first screen's
        // views.
        assertTrue(((CheckBox) again.findViewById(R.id.cb_delete_mode)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_tail)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_quality)).isChecked());
    }

    @Test
    public void nightModeRestartsMainScreenInDark() {
        // Done before the screen opens, so the mode change recreates only this test's activities.
        DayNight.forgetEarlierActivities();
        SettingActivity activity = open();
        activity.findViewById(R.id.cb_theme_mode).performClick();
        answerAd(true);
        assertTrue(prefs().get("theme_night", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The settings screen finishes and starts MainActivity; building MainActivity from that
        // intent checks that it comes up dark.
        assertTrue(activity.isFinishing());
        Intent intent = nextStarted();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                main.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void languageChangeAppliesThatLocale() {
        SettingActivity activity = open();
        activity.findViewById(R.id.ll_language).performClick();
        answerAd(true);
        // The language list is a support DialogFragment tagged "language_dialog", shown after the
        // ad is confirmed.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("language_dialog");
        RecyclerView list = dialog.getView().findViewById(R.id.recycler_view);
        // Measured and laid out by hand so the adapter binds rows;
        // findViewHolderForAdapterPosition returns null for rows not laid out, so the height must
        // reach the German row.
        list.measure(0, 0);
        list.layout(0, 0, 600, 2000);
        // The row position is taken as the enum ordinal, so this relies on the list showing
        // AppLanguage in declaration order.
        int position = AppLanguage.DE.ordinal();
        RadioButton german = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rb_language);
        // The button is put in the pressed state, as a touch would do, before it is clicked.
        german.setPressed(true);
        german.performClick();
        idle();
        // The saved preference holds the language's display name, not its code.
        assertEquals(AppLanguage.DE.getDisplayName(), prefs().get("change_language", ""));
        assertTrue(activity.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
        // The restarted main screen uses the German locale in its configuration.
        assertEquals("de", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void cacheSizeShowsAndClearingEmptiesTheCache() throws Exception {
        // 2048 bytes in a subfolder of the cache dir: the size shown counts nested files and reads
        // "2.0K" (2048 / 1024), and "0K" once cleared.
        File cached = new File(app.getCacheDir(), "page/part.bin");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[2048]);
        }
        SettingActivity activity = open();
        TextView sizeTv = activity.findViewById(R.id.tv_app_cache);
        assertEquals("2.0K", sizeTv.getText().toString());
        // Clearing the cache runs right away, without the ad dialog.
        activity.findViewById(R.id.ll_app_cache).performClick();
        assertFalse(cached.exists());
        assertEquals("0K", sizeTv.getText().toString());
    }

    @Test
    public void chosenFolderBecomesTheSaveFolder() {
        // Legacy storage and both storage permissions let the picker list the external folders.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Created at the external storage root, which the picker lists, so "MyVideos" appears as
        // an item.
        File folder = new File(Environment.getExternalStorageDirectory(), "MyVideos");
        folder.mkdirs();
        SettingActivity activity = open();
        activity.findViewById(R.id.ll_download).performClick();
        answerAd(true);

        Intent pickerIntent = nextStarted();
        assertEquals(ExFilePickerActivity.class.getName(), pickerIntent.getComponent().getClassName());
        ExFilePickerActivity picker = Robolectric.buildActivity(ExFilePickerActivity.class, pickerIntent).setup().get();
        ListView listView = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        int position = -1;
        // Looks for the adapter item whose text equals the folder name.
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if ("MyVideos".equals(listView.getAdapter().getItem(i))) {
                position = i;
            }
        }
        // Clicking a folder picks it, and the picker finishes with its result set.
        listView.performItemClick(null, position, position);
        assertTrue(picker.isFinishing());

        // Robolectric does not pass results between activities it builds separately, so the
        // picker's result code and intent are handed to the settings screen here.
        shadowOf(activity).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(folder.getAbsolutePath(), MediaFiles.getSaveDirectory());
        assertEquals(folder.getAbsolutePath(), ((TextView) activity.findViewById(R.id.tv_address)).getText().toString());
    }

    @Test
    public void noticeToggleStartsTheNoticeAndOffRemovesIt() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        SettingActivity activity = open();
        CheckBox noticeCb = activity.findViewById(R.id.cb_notice);
        noticeCb.performClick();
        answerAd(true);
        // Turning the notice on starts NoticeService through the application; the shadow only
        // records the start and does not run it.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NoticeService.class.getName(), start.getComponent().getClassName());
        // Android creates the service for the start.
        ServiceController<NoticeService> service = Robolectric.buildService(NoticeService.class, start).create().startCommand(0, 1);
        // Runs the work the start command posted, which posts the notification.
        idle();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification notice = shadowOf(nm).getAllNotifications().get(0);
        // The notice is ongoing, and tapping it opens MainActivity.
        assertTrue((notice.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        noticeCb.performClick();
        answerAd(true);
        // The default of true means false here was saved on purpose.
        assertFalse(prefs().get("open_notice", true));
        // The off path starts the service again as well; its broadcast may arrive before or
        // after that start, and the notice must be gone either way.
        assertNotNull(shadowOf(app).getNextStartedService());
        // A second start, with start id 2, delivers the off request to the running service.
        service.startCommand(0, 2);
        idle();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void noticeNotAllowedUnticksWithoutAnotherAd() {
        // With notifications turned off, turning the notice on first shows a tip dialog and can
        // lead to the system settings page.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        SettingActivity activity = open();
        CheckBox noticeCb = activity.findViewById(R.id.cb_notice);
        // "Not now" in the notice tip, then refused in the system page: each unticks the box
        // and offers no ad for that.
        noticeCb.performClick();
        // Confirms the ad, then the next line declines the tip.
        answerAd(true);
        answerAd(false);
        assertFalse(noticeCb.isChecked());
        // After the refusal no dialog is left on screen, so no second ad was offered.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        noticeCb.performClick();
        // Ad and tip are both confirmed this time, which opens the app's notification settings
        // page.
        answerAd(true);
        answerAd(true);
        Intent page = nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, page.getAction());
        // RESULT_CANCELED stands for the user coming back without turning notifications on.
        shadowOf(activity).receiveResult(page, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(noticeCb.isChecked());
        // Nothing was saved for the notice, and no further dialog is open.
        assertFalse(prefs().get("open_notice", true));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
