/*
 * Holds process-wide setup and shared helpers for the app's screens, which reach it through the
 * static getInsApplication accessor. onCreate sets up crash handling, preferences, a database
 * session, night mode and billing, but only in the process named after the app package. The other
 * methods open store, mail and Instagram pages, build ConfirmDialog variants, and manage two
 * interstitial ads and one rewarded ad that start their next load when closed. The reward flow
 * runs showAdReward, then disPlayAdReward on the UI thread; it shows the rewarded ad or falls back
 * to the detail interstitial, and reports the outcome through RewardCallback.
 */
package com.mt.downloader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;

import app.common.downloader.db.DaoMaster;
import app.common.downloader.db.DaoSession;
import app.social.share.SocialApp;
import app.common.downloader.util.ActivityUtils;
import app.util.AdConfig;
import app.util.AdFactory;
import app.util.BillingManager;
import app.util.ClipboardHelper;
import app.util.DimenUtils;
import app.util.MediaFileUtils;
import app.util.PremiumStatus;
import app.util.WebViewFixer;
import app.video.download.VideoTrimmer;
import app.proxy.AppProxyFactory;
import app.proxy.AppProxyImpl;
import app.proxy.CrashHandler;
import app.core.framework.proxy.task.TaskExecutor;
import app.ui.common.Toaster;
import app.common.framework.util.GoogleAvailability;
import app.common.framework.util.ProcessUtils;
import app.util2.log.Logger;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;

import com.fbtake.downloader.R;
import com.mt.downloader.ui.NoticeService;
import com.mt.downloader.ui.VipActivity;
import com.mt.downloader.ui.WebActivity;
import com.mt.downloader.utils.AppUtils;
import com.mt.downloader.widget.BaseDialogFragment;
import com.mt.downloader.widget.ConfirmDialog;
import com.mt.framework.application.FrameworkApplication;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public class InsApplication extends FrameworkApplication {

    /**
     * Interstitial built from the album ad unit id and shown by showAdPage; initAdPage replaces it
     * only when it is null or not loaded.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Interstitial built from the detail ad unit id, used by showAdNewPage and as the fallback in
     * the reward flow when no rewarded ad is loaded.
     */
    private InterstitialAd mInterstitialNewAd;
    /**
     * Built by initAdReward and shown by disPlayAdReward; several callbacks call initAdReward,
     * which may replace this field.
     */
    private RewardedAd mRewardedAd;
    /**
     * Session over the "ins_download" database, created in onCreate only in the main process, so
     * it stays null in any other process.
     */
    private DaoSession mDaoSession;
    /**
     * Assigned only after the process-name check in onCreate, so it is null before onCreate and in
     * every other process.
     */
    private static InsApplication sInsApplication;
    /**
     * Start time of the latest interstitial load, used only to log how long that load took.
     */
    private long mPageAdInitTime;
    private long mRewardAdInitTime;
    /**
     * Last value from the rate dialog's rating listener; showRateDialog resets it to 5 so a dialog
     * confirmed without touching the stars counts as 5.
     */
    private float mRatingStar = 5f;


    @Override
    public void onCreate() {
        // Forced to false before super.onCreate so the framework setup and the crash-handler check
        // below both run in non-debug mode.
        FrameworkApplication.isDebug = false;
        Logger.tag("MtDownload").log("isDebug:" + FrameworkApplication.isDebug);
        super.onCreate();
        if(!FrameworkApplication.isDebug) {
            CrashHandler.getInstance().init(this);
        }
        // Any process whose name is not the app package returns here, after the crash handler is
        // installed; the rest of the setup runs only in the main process.
        if (!ProcessUtils.getProcessName(this).equals("com.fbtake.downloader")) {
            return;
        }
        sInsApplication = this;
        // The proxy class must be registered before getProxy is called on the next line and again
        // for the theme preference below.
        AppProxyFactory.registerProxy(AppProxyImpl.class);
        AppProxyFactory.getProxy().getPreferences().open(this, "pref_ins_download");

        // The writable database is opened on the calling thread during startup, and the session is
        // cached for getDaoSession.
        org.greenrobot.greendao.database.DatabaseOpenHelper helper = new DaoMaster.DbOpenHelper(this, "ins_download");
        mDaoSession = new DaoMaster(helper.getWritableDb()).newSession();

        AppUtils.init(this);
        ClipboardHelper.init(this);
        // The stored night-mode flag, false by default, is applied before any activity is created
        // so the first screen already uses the chosen theme.
        boolean dark = AppProxyFactory.getProxy().getPreferences().get("theme_night", Boolean.FALSE).booleanValue();
        AppCompatDelegate.setDefaultNightMode(dark ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        WebViewFixer.applyCompatFixes();
        BillingManager.initBillingClient(this);
    }

    /**
     * Returns null in a secondary process or before onCreate has run.
     */
    public static InsApplication getInsApplication() {
        return sInsApplication;
    }

    /**
     * Sends a HEAD request to the Google home page on a TaskExecutor thread and calls the callback
     * on that thread, not on the caller's thread. It passes true only for a 2xx status; any other
     * status, a timeout of 5 s on connect or read, or any exception gives false.
     */
    public void checkGoogle(ResultCallback callback) {
        TaskExecutor.execute(()->{
            try {
                // This setter is static, so it changes redirect handling for every
                // HttpURLConnection made later in the process; a 301 that leads to a 200 page
                // still yields true.
                HttpURLConnection.setFollowRedirects(true);
                HttpURLConnection con =  (HttpURLConnection) new URL("https://www.google.com/")
                        .openConnection();
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                con.setRequestMethod("HEAD");
                int responseCode = con.getResponseCode();
                if(responseCode >= 200 && responseCode < 300) {
                    callback.onResult(true);
                } else {
                    callback.onResult(false);
                }
            } catch (Exception e) {
                callback.onResult(false);
                Logger.tag("MtDownload").log("checkGoogle:" + e.getMessage());
            }
        });
    }

    /**
     * Opens the store page for the given app through a market: URI, and shows the hint toast only
     * after the launch succeeds. If no activity takes the market: URI and the Play Store package
     * is missing, the app's base URL opens instead. If the store package is present, only a
     * not-found toast appears. If even the URL launch throws, a long toast shows the hint with the
     * URL appended.
     */
    public void downloadApp(Context context, SocialApp app) {
        try {
            Uri uri = Uri.parse("market://details?id=" + app.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK is required because startActivity is called on the Application context
            // rather than on the passed context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            Toaster.getInstance().showShort(AdConfig.formatString(context, R.string.tip_go_download, app.getAppName()));
        } catch (ActivityNotFoundException exception) {
            Logger.tag("MtDownload").log(exception.getMessage());
            try {
                if(!AppUtils.isPackageInstalled(this, "com.android.vending")) {
                    Uri uri = Uri.parse(app.getBaseUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                  } else {
                    Toaster.getInstance().showShort(app.getAppName() + " cannot be found in your appstore~");
                }
            } catch (Exception e) {
                Toaster.getInstance().showLong(AdConfig.formatString(context, R.string.tip_go_download, app.getAppName()) +
                        " " + app.getBaseUrl());
            }
        }
    }

    public DaoSession getDaoSession() {
        return mDaoSession;
    }

    /**
     * Starts the screen with the caller's context, so no NEW_TASK flag is added here.
     */
    public void go2VipActivity(Context context) {
        Intent intent = new Intent(context, VipActivity.class);
        context.startActivity(intent);
    }

    /**
     * Does nothing beyond a toast when the Play Store package is missing, and returns silently
     * when pkgName is null or empty. The intent is pinned to the store package so no other app
     * handles the market: URI. Launch errors are only logged.
     */
    public void goAppDetail(Context context, String pkgName) {
        if(AppUtils.isPackageInstalled(this, "com.android.vending")) {
            try {
                if(TextUtils.isEmpty(pkgName)) {
                    return;
                }
                Toaster.getInstance().showShort(AdConfig.formatString(context, R.string.tip_is_transferring, "GooglePlay Store"));
                Uri uri = Uri.parse("market://details?id=" + pkgName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setPackage("com.android.vending");
                startActivity(intent);
            } catch (Exception e) {
                Logger.tag("MtDownload").log("goAppDetail:" + e.getMessage());
            }
        } else {
            Toaster.getInstance().showShort("Download GooglePlay First!");
        }
    }

    /**
     * The confirm dialog needs the Activity, but confirming launches WebActivity from the
     * application context. When GoogleAvailability reports false, only a toast is shown.
     */
    public void goAppGame(Activity activity) {
        if(GoogleAvailability.isAvailable()) {
            showConfirmDialog(activity, R.string.tip_go_game_center, new BaseDialogFragment.ConfirmListener(){
                @Override
                public void onConfirm(Object selected) {
                    WebActivity.launch(InsApplication.this, "https://www.gamezop.com/?id=YOUR_GAMEZOP_ID");
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            Toaster.getInstance().showShort(R.string.tip_google_not_availabe);
        }
    }

    /**
     * Subject, body and chooser title all come from string resources. The chooser is started with
     * the caller's context, and NEW_TASK is set only on the wrapped mail intent.
     */
    public void goEmailPage(Context context) {
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, null);
        mailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mailIntent.setData(Uri.parse("mailto:support@mail.example")); // only email apps should handle this
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, DimenUtils.getStringRes(context, R.string.str_email_title));
        mailIntent.putExtra(Intent.EXTRA_TEXT, DimenUtils.getStringRes(context, R.string.str_email_content));
        context.startActivity(Intent.createChooser(mailIntent, DimenUtils.getStringRes(context, R.string.str_email_client)));
    }

    /**
     * Opens a store search for the publisher's apps, pinned to the store package. The toast is
     * shown before startActivity, so it appears even when the launch then fails and is only
     * logged.
     */
    public void goFamilyApp(Context context) {
        if(AppUtils.isPackageInstalled(this, "com.android.vending")) {
            Uri uri = Uri.parse("market://search?q=pub:SampleStudio");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.vending");
            try {
                Toaster.getInstance().showShort(AdConfig.formatString(context, R.string.tip_is_transferring, "GooglePlay Store"));
                startActivity(intent);
              } catch (Exception e) {
                Logger.tag("MtDownload").log(e.getMessage());
            }
        } else {
            Toaster.getInstance().showShort("Download GooglePlay First!");
        }
    }

    /**
     * Sends a post link straight to Instagram's URL activity through an explicit ComponentName, so
     * no chooser or browser is involved. It runs only when the Instagram package is installed.
     * showRateDialog calls this for ratings below 4.
     */
    public void goFeedPage(Context context) {
        SocialApp app = SocialApp.INSTAGRAM;
        if(AppUtils.isPackageInstalled(this, app.getPackageName())) {
            Intent likeIng = new Intent(Intent.ACTION_VIEW);
            likeIng.addCategory(Intent.CATEGORY_BROWSABLE);
            likeIng.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName cn = new ComponentName(app.getPackageName(), app.getUrlActivity());
            likeIng.setData(Uri.parse("https://www.instagram.com/p/example_post/"));
            likeIng.setComponent(cn);
            try {
                Toaster.getInstance().showShort(AdConfig.formatString(context, R.string.tip_is_transferring, app.getAppName()));
                startActivity(likeIng);
            } catch (ActivityNotFoundException e) {
                Logger.tag("MtDownload").log(e.getMessage());
            }
        } else {
            Toaster.getInstance().showShort("Download Instagram First,Follow us -SampleStudio.App!");
        }
    }

    /**
     * Same explicit launch as goFeedPage, but with a profile link instead of a post link.
     */
    public void goFollowPage(Context context) {
        SocialApp app = SocialApp.INSTAGRAM;
        if(AppUtils.isPackageInstalled(this, app.getPackageName())) {
            Intent likeIng = new Intent(Intent.ACTION_VIEW);
            likeIng.addCategory(Intent.CATEGORY_BROWSABLE);
            likeIng.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName cn = new ComponentName(app.getPackageName(), app.getUrlActivity());
            likeIng.setData(Uri.parse("http://instagram.com/_u/samplestudio.app"));
            likeIng.setComponent(cn);
            try {
                Toaster.getInstance().showShort(AdConfig.formatString(context, R.string.tip_is_transferring, app.getAppName()));
                startActivity(likeIng);
            } catch (ActivityNotFoundException e) {
                Logger.tag("MtDownload").log(e.getMessage());
            }
        } else {
            Toaster.getInstance().showShort("Download Instagram First,Follow us -SampleStudio.App!");
        }
    }


    public void initAdNewPage() {
        // The ad is rebuilt only when the field is null or not loaded yet, so repeated calls
        // don't replace an existing instance.
        if(mInterstitialNewAd == null || !mInterstitialNewAd.isLoaded()) {
            mInterstitialNewAd = AdFactory.createInterstitialAd(this, AdConfig.getDetailAdUnitId(), new AdFactory.AdCallback() {

                @Override
                public void onLoadAdSuccess() {

                }

                @Override
                public void onLoadAdFail() {
                    // A failed load is not retried here; the next showAdNewPage or a close loads again.
                }

                @Override
                public void onAdClose() {
                    // Calling back into this method starts the next load once the shown ad closes;
                    // the null-or-unloaded check decides whether a new instance is built.
                    initAdNewPage();
                }
            });
        }
    }

    public void initAdPage() {
        // As in initAdNewPage, a failed load here is only logged. A new load starts on close or
        // on the next showAdPage call.
        if(mInterstitialAd == null || !mInterstitialAd.isLoaded()) {
            // The timestamp is set only when a new ad is built, so both log lines measure from
            // this creation to the load result.
            mPageAdInitTime = System.currentTimeMillis();
            mInterstitialAd = AdFactory.createInterstitialAd(this, AdConfig.getAlbumAdUnitId(), new AdFactory.AdCallback() {

                @Override
                public void onLoadAdSuccess() {
                    Logger.tag("MtDownload").log("initAdPage Success Time :" + (System.currentTimeMillis() - mPageAdInitTime));
                }

                @Override
                public void onLoadAdFail() {
                    Logger.tag("MtDownload").log("initAdPage Fail Time :" + (System.currentTimeMillis() - mPageAdInitTime));
                }

                @Override
                public void onAdClose() {
                    // Reloads after each close, so showAdPage can find a loaded ad next time.
                    initAdPage();
                }
            });
        }
    }

    /**
     * Returns at once when the exit ad unit id is empty, and the callback is not called in that
     * case. A non-null callback gets true or false from the load result, or true at once when an
     * ad is already loaded. Reloads started from callbacks pass null, so nobody is notified.
     */
    public void initAdReward(ResultCallback callback) {
        if(TextUtils.isEmpty(AdConfig.getExitAdUnitId())) {
            return;
        }
        // When the rewarded ad field is set and already loaded, no new load happens and the
        // callback gets true at once.
        if(mRewardedAd == null || !mRewardedAd.isLoaded()) {
            mRewardAdInitTime  = System.currentTimeMillis();
            mRewardedAd = AdFactory.createRewardedAd(this, new AdFactory.AdCallback() {
                @Override
                public void onLoadAdSuccess() {
                    Logger.tag("MtDownload").log("initAdReward Success Time :" + (System.currentTimeMillis() - mRewardAdInitTime));
                    if(callback != null) {
                        callback.onResult(true);
                    }
                }

                @Override
                public void onLoadAdFail() {
                    Logger.tag("MtDownload").log("initAdReward Fail Time :" + (System.currentTimeMillis() - mRewardAdInitTime));
                    if(callback != null) {
                        callback.onResult(false);
                    }
                }

                @Override
                public void onAdClose() {
                    // Passing null means the reload after a close reports to no one.
                    initAdReward(null);
                }
            });
        } else {
            if(callback != null) {
                callback.onResult(true);
            }
        }
    }

    /**
     * Sends an implicit broadcast with NoticeService's action and a boolean extra under its key;
     * only receivers registered for that action get it.
     */
    public void sendNoticeBroadCast(boolean open) {
        Intent noticeIntent = new Intent(NoticeService.INTENT_ACTION_MESSAGE_NOTICE);
        noticeIntent.putExtra(NoticeService.INTENT_KEY_OPEN_NOTICE, open);
        sendBroadcast(noticeIntent);
    }

    /**
     * Returns without showing or loading when PremiumStatus says ads are not allowed. A call that
     * finds no loaded ad shows nothing and only starts a load, so the ad appears on a later call.
     */
    public void showAdNewPage() {
        if(!PremiumStatus.isAdEligible()) {
            return;
        }
        if(mInterstitialNewAd != null && mInterstitialNewAd.isLoaded()) {
            mInterstitialNewAd.show();
        } else {
            initAdNewPage();
        }
    }

    /**
     * Like showAdNewPage, but it also returns on first launch, and in that case no load starts
     * either.
     */
    public void showAdPage() {
        if(!PremiumStatus.isAdEligible()) {
            return;
        }
        if(PremiumStatus.isFirstLaunch()) {
            return;
        }
        if(mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            initAdPage();
        }
    }

    /**
     * Network availability is checked on the caller's thread. The display step is posted to the UI
     * thread because it shows dialogs and ads. When offline, the callback gets false after a
     * toast.
     */
    public void showAdReward(Activity activity, RewardCallback callback, boolean skipShow) {
        if(AppUtils.getInstance().isNetworkAvailable(activity)) {
            activity.runOnUiThread(()-> disPlayAdReward(activity, callback, skipShow));
        } else {
            Toaster.getInstance().showShort(R.string.tip_google_not_availabe);
            if(callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Passes a null title, so the dialog falls back to whatever ConfirmDialog shows without one.
     */
    public void showChoiceDialog(Context context, Object tips, Object checkBoxStr, BaseDialogFragment.ConfirmListener confirmListener, ConfirmDialog.CheckListener checkListener) {
        showNormalDialog(context, null, tips, checkBoxStr, confirmListener, checkListener);
    }

    /**
     * Single-button notice with the negative button hidden; the listener may be null, as
     * showDetailDialog passes.
     */
    public void showClaimDialog(Context context, Object title, Object tips, BaseDialogFragment.ConfirmListener confirmListener) {
        new ConfirmDialog.Builder().setContext(context).setTitle(title).setContent(tips).setPositiveText(R.string.str_known)
                .setNegativeVisible(false).setConfirmListener(confirmListener).build()
                .show();
    }

    /**
     * Uses the builder's default title and button texts.
     */
    public void showConfirmDialog(Context context, Object tips, BaseDialogFragment.ConfirmListener confirmListener) {
        new ConfirmDialog.Builder().setContext(context).setContent(tips).setConfirmListener(confirmListener).build().show();
    }

    /**
     * Same dialog with explicit title, positive and negative button texts.
     */
    public void showConfirmDialog(Context context, Object title, Object tips, Object ok, Object cancel , BaseDialogFragment.ConfirmListener confirmListener) {
        new ConfirmDialog.Builder().setContext(context).setTitle(title).setContent(tips).setPositiveText(ok)
                .setNegativeText(cancel).setConfirmListener(confirmListener).build().show();
    }

    /**
     * Builds a detail text for a file path or a content URI and shows it in a notice dialog; paths
     * of any other SourceType show nothing. Both branches pass height before width, matching the
     * argument order of the text_format_file_img string.
     */
    public void showDetailDialog(Context context, String path, boolean isVideo) {
        MediaFileUtils.SourceType type = MediaFileUtils.SourceType.parseSource(path);
        if(type == MediaFileUtils.SourceType.FILE) {
            // For the FILE branch, size comes from File.length, which is 0 for a missing file.
            File file = new File(path);
            StringBuilder builder = new StringBuilder(AdConfig.formatString(context,
                    R.string.text_format_file_base, file.getPath(), MediaFileUtils.formatFileSize(file.length())));
            if(isVideo) {
                VideoTrimmer.appendVideoInfo(context, builder, path);
            } else {
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                // Decoding bounds only fills outWidth, outHeight and outMimeType without
                // allocating the bitmap's pixels.
                bitmapOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), bitmapOptions);
                builder.append(AdConfig.formatString(context, R.string.text_format_file_img,
                        bitmapOptions.outHeight, bitmapOptions.outWidth, bitmapOptions.outMimeType));
            }
            showClaimDialog(context, R.string.text_title_detail, builder.toString(), null);
        } else if(type == MediaFileUtils.SourceType.URI) {
            Uri uri = Uri.parse(path);
            StringBuilder builder = new StringBuilder();
            ContentResolver cr = context.getContentResolver();
            String[] projection = new String[] { MediaStore.MediaColumns.SIZE, MediaStore.Images.ImageColumns.HEIGHT,
                    MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.MIME_TYPE };
            String[] videoProjection = new String[] { MediaStore.MediaColumns.SIZE, MediaStore.Video.VideoColumns.HEIGHT,
                    MediaStore.Video.VideoColumns.WIDTH, MediaStore.Video.VideoColumns.DURATION };
            // The projection is chosen before the query; in both projections SIZE comes first.
            Cursor cursor = cr.query(uri, isVideo ? videoProjection : projection, null, null, null);
            int index = 0;
            int width = 0;
            int height = 0;
            String mimeType ="";
            // An item that is gone (no cursor or no row) has no details to show.
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }
            // Column 0 is SIZE in both projections, so the size is read the same way for images
            // and videos. A null size reads as 0.
            long contentSize = cursor.getLong(index);
            builder.append(AdConfig.formatString(context, R.string.text_format_file_base, uri.toString(), MediaFileUtils.formatFileSize(contentSize)));
            if(isVideo) {
                VideoTrimmer.appendVideoInfo(context, builder, path);
            } else {
                // all columns are read from the same row
                index ++;
                // The image projection is SIZE, HEIGHT, WIDTH, MIME_TYPE, so the index steps 1, 2,
                // 3 read height, width and MIME type in that order.
                height = cursor.getInt(index);
                index ++;
                width = cursor.getInt(index);
                index ++;
                mimeType = cursor.getString(index);
                builder.append(AdConfig.formatString(context, R.string.text_format_file_img, height, width, mimeType));
            }
            // The cursor is closed before the dialog is shown; the dialog only needs the built
            // string.
            cursor.close();
            showClaimDialog(context, R.string.text_title_detail, builder.toString(), null);
        }
    }

    /**
     * Same builder with input mode switched on; the hint is passed through setContent.
     */
    public void showEditDialog(Context context, Object hint, BaseDialogFragment.ConfirmListener confirmListener) {
        new ConfirmDialog.Builder().setContext(context).setInputMode(true).setContent(hint).setConfirmListener(confirmListener).build().show();
    }

    /**
     * Same as showConfirmDialog but takes the content only as an int resource id.
     */
    public void showGroupDialog(Context context, int tips, BaseDialogFragment.ConfirmListener confirmListener) {
        new ConfirmDialog.Builder().setContext(context).setContent(tips).setConfirmListener(confirmListener).build().show();
    }

    /**
     * General form used by showChoiceDialog and the reward flow; a null title or check-box text is
     * passed on to the builder as is.
     */
    public void showNormalDialog(Context context, Object title, Object tips, Object checkBoxStr, BaseDialogFragment.ConfirmListener confirmListener, ConfirmDialog.CheckListener checkListener) {
        new ConfirmDialog.Builder().setContext(context).setTitle(title).setContent(tips).setConfirmListener(confirmListener)
                .setCheckListener(checkListener).setCheckBoxText(checkBoxStr).build().show();
    }

    /**
     * The rating listener updates mRatingStar while the dialog is open, and confirm branches on
     * the last value. For example, picking 3 stars gives 3 < 4 and opens the Instagram post.
     * Picking 4, or leaving the stars at 5, opens this app's own store page. Cancel does nothing.
     */
    public void showRateDialog(Context context) {
        mRatingStar = 5f;
        new ConfirmDialog.Builder().setContext(context).setTitle(R.string.str_evaluate_app).setContent(R.string.text_evaluate)
                .setPositiveText(R.string.str_rate).setConfirmListener(new BaseDialogFragment.ConfirmListener(){
            @Override
            public void onConfirm(Object selected) {
                if(mRatingStar < 4f) {
                    goFeedPage(context);
                } else {
                    goAppDetail(context, getPackageName());
                }
            }

            @Override
            public void onCancel() {

            }
        }).setRatingListener(rating -> mRatingStar = rating).build().show();
    }

    /**
     * On Android 8.0 (O) and later the service is started as a foreground service from the
     * activity, and the platform then requires it to call startForeground promptly. Older versions
     * use a plain startService on the application context.
     */
    public void startNoticeService(Activity activity) {
        Intent intent = new Intent(activity, NoticeService.class);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            activity.startForegroundService(intent);
        } else{
            startService(intent);
        }
    }

    /**
     * Runs on the UI thread, posted by showAdReward. With a loaded rewarded ad, it shows the ad at
     * once when skipFirstConfirm is true, or otherwise after a confirm dialog. Without one, it
     * starts a load and uses the detail interstitial instead. In that case the callback gets true
     * whether or not showAdNewPage displays anything. If the activity is no longer alive and no
     * skip was asked, no dialog appears and the callback is not called.
     */
    private void disPlayAdReward(Activity activity, RewardCallback callback, boolean skipFirstConfirm) {
        if(mRewardedAd != null && mRewardedAd.isLoaded()) {
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                // The flag belongs to this callback instance, so each show tracks its own reward;
                // close and show failure report false only if no reward was earned first.
                public boolean rewarded = false;

                @Override
                public void onUserEarnedReward(RewardItem reward) {
                    rewarded = true;
                    if(callback != null) {
                        callback.onResult(true);
                        // The toast is tied to the callback check, so it appears only when a
                        // callback was given.
                        Toaster.getInstance().showShort(R.string.tip_no_watermark_video_yet);
                    }
                    Logger.tag("MtDownload").log("The rewarded ad onUserEarnedReward");
                }

                @Override
                public void onRewardedAdClosed() {
                    Logger.tag("MtDownload").log("The rewarded ad onRewardedAdClosed");
                    if(!rewarded && callback != null) {
                        callback.onResult(false);
                        Toaster.getInstance().showShort(R.string.tip_no_watermark_video_none);
                    }
                    // Closing after a show starts loading the next rewarded ad.
                    initAdReward(null);
                }

                @Override
                public void onRewardedAdOpened() {
                    Logger.tag("MtDownload").log("The rewarded ad onRewardedAdOpened");
                    // A reload starts as soon as the ad opens, and again on close or failure. Each
                    // call only rebuilds when the current ad is null or not loaded.
                    initAdReward(null);
                }

                @Override
                public void onRewardedAdFailedToShow(AdError error) {
                    super.onRewardedAdFailedToShow(error);
                    Logger.tag("MtDownload").log("The rewarded ad onRewardedAdFailedToShow");
                    if(!rewarded && callback != null) {
                        callback.onResult(false);
                        Toaster.getInstance().showShort(R.string.tip_no_watermark_video_none);
                    }
                    initAdReward(null);
                }
            };
            if(skipFirstConfirm) {
                mRewardedAd.show(activity, adCallback);
            } else if(ActivityUtils.isActivityAlive(activity)){
                showNormalDialog(activity, R.string.text_reward, R.string.text_no_watermark_video, null, new BaseDialogFragment.ConfirmListener(){
                    @Override
                    public void onConfirm(Object selected) {
                        // mRewardedAd is read again when the user confirms, not when the dialog
                        // was built.
                        mRewardedAd.show(activity , adCallback);
                    }

                    @Override
                    public void onCancel() {
                        // Dismissing the dialog counts as no reward.
                        if(callback != null) {
                            callback.onResult(false);
                        }
                    }
                }, null);
            }
        } else {
            // A rewarded load starts before the fallback, so the next call may find a loaded
            // rewarded ad.
            initAdReward(null);
            if(skipFirstConfirm) {
                // With skipFirstConfirm, the interstitial path grants the reward at once with no
                // dialog.
                showAdNewPage();
                if(callback != null) {
                    callback.onResult(true);
                    Toaster.getInstance().showShort(R.string.tip_no_watermark_video_yet);
                }
            } else if(ActivityUtils.isActivityAlive(activity)){
                showNormalDialog(activity, R.string.text_reward, R.string.text_no_watermark_video, null, new BaseDialogFragment.ConfirmListener(){
                    @Override
                    public void onConfirm(Object selected) {
                        showAdNewPage();
                        if(callback != null) {
                            callback.onResult(true);
                            Toaster.getInstance().showShort(R.string.tip_no_watermark_video_yet);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if(callback != null) {
                            callback.onResult(false);
                        }
                    }
                }, null);
            }
            // Logged on every pass through this branch, including when no dialog was shown.
            Logger.tag("MtDownload").log("The rewarded ad wasn't loaded yet.");
        }
    }

    /**
     * Receives the reward-flow outcome; it may be called from ad callbacks, dialog buttons or
     * directly by showAdReward when offline.
     */
    public interface RewardCallback {
        void onResult(boolean success);
    }

    /**
     * Used by checkGoogle, which calls it on a worker thread, and by initAdReward, which passes
     * the ad load result.
     */
    public interface ResultCallback {
        void onResult(boolean success);
    }
}
