/*
 * Settings screen whose options (notice, high quality, night theme, delete mode, tail mode,
 * language, save folder) are stored in the proxy preferences. When PremiumStatus reports the user
 * as eligible for ads, most changes first require a rewarded ad. A checkbox listener then shows
 * the loading dialog and requests the ad; if no reward is earned, it flips the box back, and a
 * per-box automatic flag marks that flip so the listener skips the ad once and clears the flag.
 * Turning the notice on needs notification permission: without it a confirm dialog asks, and the
 * result comes back in onActivityResult, which either starts the notice service or resets the box.
 * Other rows open the app page, rating, feedback, a web page, a disclaimer, cache clearing and a
 * folder picker.
 */
package com.mt.downloader.ui;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import app.dialog.LanguageDialog;
import app.proxy.AppProxyFactory;
import app.social.share.AppLanguage;
import app.ui.common.Toaster;
import app.core.main.util.CacheManager;
import app.util.DateFormatter;
import app.core.main.util.LocaleHelper;
import app.util.MediaFiles;
import app.core.main.util.NotificationPermission;
import app.util.PremiumStatus;
import app.util2.DeviceInfo;

import com.fbtake.downloader.R;
import com.mt.downloader.InsApplication;
import com.mt.downloader.MainActivity;
import com.mt.downloader.ui.main.MainFragment;
import com.mt.downloader.utils.AppUtils;
import com.mt.downloader.widget.BaseDialogFragment;

import java.util.Locale;

import lib.permission.runtime.PermissionRequester;
import ru.bartwell.exfilepicker.ExFilePicker;
import ru.bartwell.exfilepicker.data.ExFilePickerResult;

public class SettingActivity extends ParentActivity implements View.OnClickListener {

    /**
     * Request code for the folder picker; its result is read in onActivityResult.
     */
    private static final int EX_FILE_PICKER_RESULT = 0;

    private static final int EX_FILE_ERROR_RESULT = 1;

    private TextView mCacheTv;

    private TextView mAddressTv;

    private CheckBox mNoticeCb;

    private CheckBox mQualityCb;

    private TextView mQualityTv;

    /**
     * Each flag below marks the next change of its checkbox as made by code, so that box's
     * listener skips the rewarded ad once and then clears the flag.
     */
    private boolean mThemeAutomatic = false;

    private boolean mNoticeAutomatic = false;

    private boolean mDeleteAutomatic = false;

    private boolean mQualityAutomatic = false;

    private boolean mTailAutomatic = false;

    private void changeLanguage() {
        LanguageDialog.showLanguageDialog(this, new BaseDialogFragment.ConfirmListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm(Object o) {
                AppLanguage language = (AppLanguage) o;
                // The locale is built from the language code and region; for AppLanguage.SY it is
                // taken from the first entry of LocaleHelper's default configuration instead.
                Locale locale = new Locale(language.getLangCode(), language.getRegion());
                if (language == AppLanguage.SY) {
                    locale = LocaleHelper.getDefaultConfig().getLocale(0);
                }
                LocaleHelper.setLocale(SettingActivity.this, locale);
                // The main screen is started and this one finished, so the screens that come next
                // are built in the new locale.
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                AppProxyFactory.getProxy().getPreferences().put("change_language", language.getDisplayName());
                SettingActivity.this.finish();
            }
        });
    }

    private void changeNightTheme(boolean night) {
        AppProxyFactory.getProxy().getPreferences().put("theme_night", night);
        // The night mode is set globally and the main screen is started again, so the next screens
        // use the chosen theme.
        AppCompatDelegate.setDefaultNightMode(night ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }

    private void changeNoticeStatus(boolean open) {
        AppProxyFactory.getProxy().getPreferences().put("open_notice", open);
        // Turning off never needs permission. Turning on goes ahead only with notification
        // permission; otherwise the confirm dialog asks. The preference is stored before this
        // check, so a refusal must write it back to false, which onCancel and the permission
        // result do.
        if (!open || NotificationPermission.isGranted(this)) {
            // The service is started as well as sent the broadcast, so the change reaches it even
            // if it was not running.
            InsApplication.getInsApplication().startNoticeService(this);
            InsApplication.getInsApplication().sendNoticeBroadCast(open);
        } else {
            showConfirmNotice();
        }
    }

    private void chooseSavePath() {
        ExFilePicker exFilePicker = new ExFilePicker();
        // Only directories can be picked, and the picker's dark theme follows the stored night
        // setting.
        exFilePicker.setChoiceType(ExFilePicker.ChoiceType.DIRECTORIES);
        exFilePicker.setUseDarkTheme(AppProxyFactory.getProxy().getPreferences().get("theme_night", false));
        exFilePicker.start(this, EX_FILE_PICKER_RESULT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Super runs first, so the parent's ad-page check still sees every result.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MainFragment.REQUEST_CODE_NOTICE: {
                if (NotificationPermission.isGranted(this)) {
                    // Permission was granted: the preference is already true on both paths here
                    // (changeNoticeStatus and the check on creation), so only the service and
                    // broadcast remain.
                    InsApplication.getInsApplication().startNoticeService(this);
                    InsApplication.getInsApplication().sendNoticeBroadCast(true);
                } else {
                    // If permission was refused, the box is unchecked here as an automatic change
                    // (flagged only when it is checked, as only then the listener runs), so no ad
                    // is asked for; the saved preference is also forced back to off.
                    mNoticeAutomatic = mNoticeCb.isChecked();
                    mNoticeCb.setChecked(false);
                    AppProxyFactory.getProxy().getPreferences().put("open_notice", false);
                }
                break;
            }
            case EX_FILE_PICKER_RESULT:
                ExFilePickerResult exFilePickerResult = ExFilePickerResult.getFromIntent(data);
                // The result code is not checked; a missing or empty selection just leaves the
                // path unchanged.
                if (exFilePickerResult != null && exFilePickerResult.getCount() > 0) {
                    String path = exFilePickerResult.getPath();
                    // Only the first chosen name is used, and it is joined to the parent path as
                    // is, so a parent path of /sdcard/ and a name of Movies give /sdcard/Movies.
                    path += exFilePickerResult.getNames().get(0);
                    AppProxyFactory.getProxy().getPreferences().put("save_path", path);
                    mAddressTv.setText(path);
                }
                break;
            case EX_FILE_ERROR_RESULT:
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.iv_logo:
            case R.id.tv_version:
                // Both the logo and the version label open the app's detail page.
                InsApplication.getInsApplication().goAppDetail(this, getPackageName());
                break;
            case R.id.ll_privicy:
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse("http://www.baidu.com");
                intent.setData(content_url);
                this.startActivity(intent);
                break;
            case R.id.ll_evaluate:
                InsApplication.getInsApplication().showRateDialog(this);
                break;
            case R.id.ll_feedback:
                InsApplication.getInsApplication().goFeedPage(this);
                break;
            case R.id.ll_app_cache:
                CacheManager.clearCache(this);
                // The label is set to zero directly rather than measured again after clearing.
                mCacheTv.setText("0K");
                Toaster.getInstance().showShort(R.string.str_cache_cleared);
                break;
            case R.id.ll_web_cache:
                CookieManager cookieManager = CookieManager.getInstance();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // From Lollipop the removal is asynchronous, so the toast waits for its
                    // callback; older versions remove the cookies synchronously and toast at once.
                    cookieManager.removeAllCookies(value -> Toaster.getInstance().showShort(R.string.str_cache_cleared));
                } else {
                    cookieManager.removeAllCookie();
                    Toaster.getInstance().showShort(R.string.str_cache_cleared);
                }
                break;
            case R.id.ll_disclaimer:
                InsApplication.getInsApplication().showClaimDialog(this, R.string.str_disclaimer,
                        R.string.text_disclaimer, null);
                break;
            case R.id.ll_download:
                // For users eligible for ads the folder picker opens only after a rewarded ad; the
                // loading dialog is closed whatever the outcome.
                if (PremiumStatus.isAdEligible()) {
                    showLoading();
                    InsApplication.getInsApplication().showAdReward(this, aBoolean -> {
                        dismissLoading();
                        if (aBoolean) {
                            chooseSavePath();
                        }
                    }, false);
                } else {
                    chooseSavePath();
                }
                break;
            case R.id.ll_help:
                // This row always requests a rewarded ad, whatever the eligibility, and on a
                // reward turns high quality on and records the ad time.
                InsApplication.getInsApplication().showAdReward(this, aBoolean -> {
                    if (aBoolean) {
                        AppProxyFactory.getProxy().getPreferences().put("high_quality", true);
                        // The box is flagged as automatic only when it will actually change, since
                        // the listener that clears the flag runs only on a change; a flag left set
                        // would skip the user's next ad.
                        if (!mQualityCb.isChecked()) {
                            mQualityAutomatic = true;
                            mQualityCb.setChecked(true);
                        }
                        PremiumStatus.updateQualityAdTime(true);
                        // The label is refreshed so it shows the time just recorded.
                        showQualityTime();
                    }
                }, true);
                break;
        }
    }

    private void showConfirmNotice() {
        InsApplication.getInsApplication().showChoiceDialog(this, R.string.text_app_notice_tip, null, new BaseDialogFragment.ConfirmListener() {
            @Override
            public void onCancel() {
                // The same guard as for a refused permission: the flag is set only if unchecking
                // will fire the listener, and the preference is forced back to off.
                mNoticeAutomatic = mNoticeCb.isChecked();
                SettingActivity.this.mNoticeCb.setChecked(false);
                AppProxyFactory.getProxy().getPreferences().put("open_notice", false);
            }

            @Override
            public void onConfirm(Object o) {
                // The answer returns to onActivityResult under the notice request code.
                NotificationPermission.request(SettingActivity.this, MainFragment.REQUEST_CODE_NOTICE);
            }
        }, null);
    }

    private void showQualityTime() {
        // A time of 0 is read when none has been stored yet.
        long showTime = AppProxyFactory.getProxy().getPreferences().get("show_quality_ad_time", 0L);
        String showDate = DateFormatter.format(showTime);
        mQualityTv.setText(showDate);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        findViewById(R.id.fl_close).setOnClickListener(v -> onBackPressed());
        mCacheTv = findViewById(R.id.tv_app_cache);
        mAddressTv = findViewById(R.id.tv_address);
        // The address label starts with the current save directory; a folder picked later replaces
        // it.
        mAddressTv.setText(MediaFiles.getSaveDirectory());
        TextView versionTv = findViewById(R.id.tv_version);
        versionTv.setText(new StringBuilder().append("V").append(DeviceInfo.getVersionName()).toString());
        findViewById(R.id.tv_version).setOnClickListener(this::onClick);
        findViewById(R.id.iv_logo).setOnClickListener(this::onClick);
        findViewById(R.id.ll_evaluate).setOnClickListener(this::onClick);
        findViewById(R.id.ll_feedback).setOnClickListener(this::onClick);
        findViewById(R.id.ll_privicy).setOnClickListener(this::onClick);
        findViewById(R.id.ll_disclaimer).setOnClickListener(this::onClick);
        findViewById(R.id.ll_help).setOnClickListener(this::onClick);
        findViewById(R.id.ll_app_cache).setOnClickListener(this::onClick);
        findViewById(R.id.ll_web_cache).setOnClickListener(this::onClick);
        mNoticeCb = findViewById(R.id.cb_notice);
        // Each checkbox gets its saved state before its listener is attached, so restoring the
        // state fires no listener and shows no ad.
        mNoticeCb.setChecked(AppProxyFactory.getProxy().getPreferences().get("open_notice", false));
        mNoticeCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (PremiumStatus.isAdEligible()) {
                // Example: an eligible user checks the box, so isChecked is true and the flag is
                // false, and an ad is shown. With no reward the flag becomes true and
                // setChecked(false) re-enters this listener with false; that call sees the flag,
                // skips the ad and clears it, so the box ends unchecked and the preference
                // untouched.
                if (!mNoticeAutomatic) {
                    showLoading();
                    InsApplication.getInsApplication().showAdReward(this, aBoolean -> {
                        if (aBoolean) {
                            changeNoticeStatus(isChecked);
                        } else {
                            mNoticeAutomatic = true;
                            mNoticeCb.setChecked(!isChecked);
                        }
                        dismissLoading();
                    }, false);
                }
                // Cleared after every eligible call, so a flag set for an automatic flip covers
                // only that one change.
                mNoticeAutomatic = false;
            } else {
                changeNoticeStatus(isChecked);
            }
        });
        // If the notice was saved as on but the permission is now missing, the user is asked again
        // when the screen opens.
        if (mNoticeCb.isChecked() && !NotificationPermission.isGranted(this)) {
            showConfirmNotice();
        }
        mQualityCb = findViewById(R.id.cb_quality);
        mQualityTv = findViewById(R.id.tv_quality);
        showQualityTime();
        // The box starts from PremiumStatus rather than reading the high quality preference
        // directly.
        mQualityCb.setChecked(PremiumStatus.isHighQuality());
        mQualityCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (PremiumStatus.isAdEligible()) {
                if (!mQualityAutomatic) {
                    showLoading();
                    InsApplication.getInsApplication().showAdReward(this, aBoolean -> {
                        if (aBoolean) {
                            AppProxyFactory.getProxy().getPreferences().put("high_quality", isChecked);
                            // A reward records the ad time with false here, while the help row
                            // records it with true.
                            PremiumStatus.updateQualityAdTime(false);
                        } else {
                            mQualityAutomatic = true;
                            mQualityCb.setChecked(!isChecked);
                        }
                        dismissLoading();
                    }, false);
                }
                mQualityAutomatic = false;
            } else {
                AppProxyFactory.getProxy().getPreferences().put("high_quality", isChecked);
            }
        });
        CheckBox themeCb = findViewById(R.id.cb_theme_mode);
        themeCb.setChecked(AppProxyFactory.getProxy().getPreferences().get("theme_night", false));
        themeCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (PremiumStatus.isAdEligible()) {
                if (!mThemeAutomatic) {
                    showLoading();
                    InsApplication.getInsApplication().showAdReward(this, aBoolean -> {
                        if (aBoolean) {
                            changeNightTheme(isChecked);
                        } else {
                            mThemeAutomatic = true;
                            themeCb.setChecked(!isChecked);
                        }
                        dismissLoading();
                    }, false);
                }
                mThemeAutomatic = false;
            } else {
                changeNightTheme(isChecked);
            }
        });
        CheckBox deleteCb = findViewById(R.id.cb_delete_mode);
        // Delete mode is stored under the theme_delete key.
        deleteCb.setChecked(AppProxyFactory.getProxy().getPreferences().get("theme_delete", false));
        deleteCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (PremiumStatus.isAdEligible()) {
                if (!mDeleteAutomatic) {
                    showLoading();
                    InsApplication.getInsApplication().showAdReward(this, aBoolean -> {
                        if (aBoolean) {
                            AppProxyFactory.getProxy().getPreferences().put("theme_delete", isChecked);
                        } else {
                            mDeleteAutomatic = true;
                            deleteCb.setChecked(!isChecked);
                        }
                        dismissLoading();
                    }, false);
                }
                mDeleteAutomatic = false;
            } else {
                AppProxyFactory.getProxy().getPreferences().put("theme_delete", isChecked);
            }
        });
        // The language dialog opens only after a rewarded ad for users eligible for ads, or
        // straight away for others.
        findViewById(R.id.ll_language).setOnClickListener(v -> {
            if (PremiumStatus.isAdEligible()) {
                showLoading();
                InsApplication.getInsApplication().showAdReward(this, aBoolean -> {
                    dismissLoading();
                    if (aBoolean) {
                        changeLanguage();
                    }
                }, false);
            } else {
                changeLanguage();
            }
        });
        CheckBox tailCb = findViewById(R.id.cb_tail);
        tailCb.setChecked(AppProxyFactory.getProxy().getPreferences().get("only_tail", false));
        tailCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (PremiumStatus.isAdEligible()) {
                if (!mTailAutomatic) {
                    showLoading();
                    InsApplication.getInsApplication().showAdReward(this, aBoolean -> {
                        if (aBoolean) {
                            AppProxyFactory.getProxy().getPreferences().put("only_tail", isChecked);
                        } else {
                            mTailAutomatic = true;
                            tailCb.setChecked(!isChecked);
                        }
                        dismissLoading();
                    }, true);
                }
                mTailAutomatic = false;
            } else {
                AppProxyFactory.getProxy().getPreferences().put("only_tail", isChecked);
            }
        });
        // The save folder row is clickable only when scoped storage is off and both storage
        // permissions are held; otherwise its arrow is hidden and no click listener is attached.
        if (AppUtils.isScopedStorageEnabled() || !PermissionRequester.hasPermissions(InsApplication.getInsApplication(), Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            findViewById(R.id.iv_down_arrow).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ll_download).setOnClickListener(this::onClick);
        }
        mCacheTv.setText(CacheManager.getCacheSize(this));
    }

}
