/*
 * Hosts the app's two-page screen: page 0 (MainFragment) takes a media link and downloads it, and
 * page 1 (MultiFragment) lists the download records with sorting, a big or small view,
 * multi-select share and delete. onCreate creates or restores both fragments, then runs initPager,
 * initView and initData in that order, and reads the launching intent once the pager has laid out
 * its pages. The two listener fields pass events between the fragments and the header: new records
 * are appended to the list, and selection counts update the "chosen" label. Deleting runs off the
 * UI thread and then returns to it to update the adapter. The back key and the overflow menus
 * route to app-wide actions held by InsApplication.
 */
package com.mt.downloader;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.callback.ResultCallback;
import app.core.feature.model.DownloadRecord;
import app.dialog.PopupFactory;
import app.social.share.SocialApp;
import app.util.AdConfig;
import app.util.BillingManager;
import app.util.DimenUtils;
import app.util.IntentUtils;
import app.util.MediaFileUtils;
import base.common.app.util.NoticeUtils;
import app.util.PremiumStatus;
import app.proxy.AppProxyFactory;
import app.core.framework.proxy.task.TaskExecutor;
import app.ui.common.Toaster;
import app.util2.DisplayUtils;
import app.util2.log.Logger;

import com.fbtake.downloader.R;
import com.mt.downloader.ui.AlbumActivity;
import com.mt.downloader.ui.ParentActivity;
import com.mt.downloader.ui.SettingActivity;
import com.mt.downloader.ui.VipActivity;
import com.mt.downloader.ui.main.MainFragment;
import com.mt.downloader.ui.main.MultiFragment;
import com.mt.downloader.utils.AppUtils;
import com.mt.downloader.widget.BaseDialogFragment;
import com.mt.downloader.widget.ExitDialog;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ParentActivity {
    /**
     * Only one of the home and choice headers is shown at a time; the choice header replaces the
     * home header while the download list is in select mode.
     */
    private ViewGroup mHomeHeaderLayout, mChoiceHeaderLayout, mAppsLayout;
    private ImageView mShowTypeIv, mChoicesIv, mAlbumIv, mGameIv;
    private ViewGroup mShowTypeLayout;
    private TextView mChosenTv;

    /**
     * Both popups are built on the first tap of the more button and reused afterwards, so their
     * click listeners are attached only once.
     */
    private PopupWindow mHomePopupWindow;
    private PopupWindow mChoicePopupWindow;

    /**
     * Parallel lists filled in initPager and handed to initData: index 0 is the main page and
     * index 1 is the download list, which is why page 1 is checked for list-only behaviour
     * throughout.
     */
    private List<Fragment> mChildFragments = new ArrayList<>();
    private List<String> mChildTitles = new ArrayList<>();

    private MainFragment mMainFragment;
    private MultiFragment mMultiFragment;

    /**
     * Opens the chosen social app if it is installed, or offers to download it if not. Only the
     * Facebook icon maps to an app here; any other view id leaves app null and nothing happens.
     */
    private View.OnClickListener mAppClickListener = (view) -> {
        SocialApp app = null;
        if (view.getId() == R.id.iv_facebook) {
            app = SocialApp.FACEBOOK;
        }

        if (app != null) {
            try {
                // Launches the app's main activity directly by package and class name from
                // SocialApp, then shows a toast naming the app.
                if (AppUtils.getInstance().isInstalled(app.getPackageName())) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ComponentName componentName = new ComponentName(app.getPackageName(), app.getMainActivity());
                    intent.setComponent(componentName);
                    startActivity(intent);

                    String tip = AdConfig.formatString(this, R.string.tip_is_transferring, app.getAppName());
                    Toaster.getInstance().showShort(tip);
                } else {
                    String text = AdConfig.formatString(this, R.string.text_confirm_go_market, app.getAppName());
                    // app is reassigned above, so it is not effectively final; this final copy is
                    // what the anonymous listener captures.
                    final SocialApp targetApp = app;
                    InsApplication.getInsApplication().showConfirmDialog(this, text, new BaseDialogFragment.ConfirmListener() {
                        @Override
                        public void onConfirm(Object object) {
                            InsApplication.getInsApplication().downloadApp(MainActivity.this, targetApp);
                        }

                        @Override
                        public void onCancel() {}
                    });
                }
            } catch (Exception e) {
                // Any failure to launch, such as a missing activity class in an installed app, is
                // logged, the user is told to use the latest version, and the download flow starts
                // anyway.
                Logger.tag("MtDownload").log(e.getMessage());
                String tip = AdConfig.formatString(this, R.string.tip_use_latest, app.getAppName());
                Toaster.getInstance().showShort(tip);
                InsApplication.getInsApplication().downloadApp(this, app);
            }
        }
    };

    /**
     * Appends each record that MainFragment reports as added to the download list.
     */
    private MediaDownloadStatusListener mMediaDownloadStatusListener = new MediaDownloadStatusListener() {
        @Override
        public void onMediaAdded(DownloadRecord record) {
            mMultiFragment.addData(record);
        }
    };

    private MediaMultiActionListener mMediaMultiActionListener = new MediaMultiActionListener() {
        @Override
        public void onChosenCountChanged(int count) {
            // INVISIBLE rather than GONE keeps the label's space in the header, so the header
            // layout does not shift as the count moves between 0 and 1.
            mChosenTv.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
            mChosenTv.setText(AdConfig.formatString(MainActivity.this, R.string.tip_item_selected, count));
        }
    };

    /**
     * Pulls a link from a shared or viewed intent and puts it into MainFragment, switching to page
     * 0. Any exception is logged and the intent is otherwise ignored.
     */
    private void getDataFromBrowser(Intent intent, boolean isOnCreate) {
        try {
            String url = "";
            // A data URI wins over clip data; it is taken whole, as the post id of links such as
            // watch/?v= and story.php?story_fbid= is in the query string.
            if (intent.getData() != null) {
                Uri uri = intent.getData();
                url = uri.toString();
            } else if (intent.getClipData() != null) {
                // Only the first clip item is read; it is used only if it carries non-empty text.
                ClipData.Item itemAt = intent.getClipData().getItemAt(0);
                if (itemAt != null && !TextUtils.isEmpty(itemAt.getText())) {
                    url = itemAt.getText().toString();
                }
            }
            Logger.tag("MtDownload").log("MainActivity isOnCreate: " + isOnCreate + " url:" + url);
            if (!TextUtils.isEmpty(url)) {
                mMainFragment.setMediaUrl(url);
                mPager.setCurrentItem(0);
            } else {
                // When a later intent carries no link, the intent is started again and this
                // instance finishes. During onCreate, an empty link just leaves the screen as it
                // is.
                if (!isOnCreate) {
                    startActivity(intent);
                    finish();
                }
            }
        } catch (Exception e) {
            Logger.tag("MtDownload").log(e.getMessage());
        }
    }

    /**
     * Collects the checked positions, asks for confirmation, then deletes the records and their
     * files on a worker thread before removing them from the adapter. Nothing happens when no item
     * is checked.
     */
    private void handleDelete() {
        List<Boolean> listBoolean = mMultiFragment.getMultiAdapter().getSelectedFlags();
        List<DownloadRecord> listAll = mMultiFragment.getMultiAdapter().getData();
        List<Integer> listSelected = new ArrayList<>();
        // Positions come out in ascending order, e.g. flags [false, true, false, true, true] give
        // [1, 3, 4].
        for (int i = 0; i < listBoolean.size(); i++) {
            if (listBoolean.get(i)) {
                listSelected.add(i);
            }
        }

        if (listSelected.size() > 0) {
            String text = AdConfig.formatString(this, R.string.tip_confirm_multi_delete, listSelected.size());
            InsApplication.getInsApplication().showConfirmDialog(this, text, new BaseDialogFragment.ConfirmListener() {
                @Override
                public void onConfirm(Object object) {
                    // The posted runnable is cancelled in removeSelected, so it runs only if
                    // deleting is still going on after 500 ms.
                    mPager.postDelayed(mDeleteProgressRunnable, 500);
                    // listSelected and listAll are the snapshots taken before the dialog, so
                    // indexes refer to the adapter data as it was when the user tapped delete.
                    TaskExecutor.execute(() -> deleteRecords(listSelected, listAll));
                }

                @Override
                public void onCancel() {}

                // Runs off the UI thread; walks the selection from the last position to the first
                private void deleteRecords(List<Integer> listSelected, List<DownloadRecord> listAll) {
                    // After the loop, startPos holds the highest selected position and endPos the
                    // lowest. For [1, 3, 4] the loop visits 4, 3, 1, leaving startPos 4 and endPos
                    // 1; both stay -1 only if the selection is empty.
                    int endPos = -1;
                    int startPos = -1;
                    for (int k = listSelected.size() - 1; k > -1; k--) {
                        endPos = listSelected.get(k);
                        if (startPos == -1) {
                            startPos = endPos;
                        }

                        DownloadRecord record = listAll.get(endPos);

                        // Files are only removed from storage when the "theme_delete" option is off
                        boolean keepFiles = AppProxyFactory.getProxy().getPreferences().get("theme_delete", false);
                        if (!keepFiles && !TextUtils.isEmpty(record.getUrls())) {
                            // getUrls holds one or more file paths joined by the literal
                            // "BreakChar", and each path is deleted separately.
                            String[] array = record.getUrls().split("BreakChar");
                            for (String file : array) {
                                MediaFileUtils.deleteFiles(file);
                            }
                        }

                        // The database row is removed even when the files are kept, so the record
                        // always leaves the list.
                        InsApplication.getInsApplication().getDaoSession().getInsBeanDao().deleteByKey(record.getId());
                    }

                    // startPos and endPos change inside the loop, so they are copied into
                    // effectively final locals for the lambda.
                    int finalStart = startPos;
                    int finalEnd = endPos;
                    MainActivity.this.runOnUiThread(() -> removeSelected(listSelected, finalEnd, finalStart));
                }

                private void removeSelected(List<Integer> listSelected, int endPos, int startPos) {
                    // Removing from the highest position down keeps the lower positions valid. For
                    // [1, 3, 4], removing 4, then 3, then 1 never shifts an index that is still
                    // pending.
                    for (int k = listSelected.size() - 1; k > -1; k--) {
                        int pos = listSelected.get(k);
                        mMultiFragment.getMultiAdapter().remove(pos);
                    }
                    // Refreshes from the lowest to the highest removed position. For endPos 1 and
                    // startPos 4, the count is 4 - 1 + 1 = 4 rows starting at 1.
                    mMultiFragment.notifyItemRangeChanged(endPos, startPos - endPos + 1);

                    // The new count is the checked count minus the number just deleted, e.g. 4
                    // checked and 3 deleted reports 1; the adapter keeps it, so later ticks count
                    // on from there.
                    mMediaMultiActionListener.onChosenCountChanged(mMultiFragment.getMultiAdapter().selectedCount -= listSelected.size());
                    // Cancelling before dismissing stops the progress runnable from firing after
                    // the work is done when deleting took less than 500 ms.
                    mPager.removeCallbacks(mDeleteProgressRunnable);
                    dismissDeleteProgressDialog();
                    InsApplication.getInsApplication().showAdPage();
                }
            });
        }
    }

    /**
     * Wires the buttons of the select-mode header and starts the type button showing the VIP icon,
     * which matches page 0 at launch.
     */
    private void initChoice() {
        findViewById(R.id.fl_share).setOnClickListener((view) -> {
            // Every file path of every checked record is shared in one intent. The result returns
            // under REQUEST_CODE_SHARE and is handled in onActivityResult.
            List<Boolean> listBoolean = mMultiFragment.getMultiAdapter().getSelectedFlags();
            List<DownloadRecord> listAll = mMultiFragment.getMultiAdapter().getData();
            List<String> listShare = new ArrayList<>();
            for (int i = 0; i < listBoolean.size(); i++) {
                if (listBoolean.get(i)) {
                    DownloadRecord record = listAll.get(i);
                    if (!TextUtils.isEmpty(record.getUrls())) {
                        String[] array = record.getUrls().split("BreakChar");
                        for (String file : array) {
                            listShare.add(file);
                        }
                    }
                }
            }
            if (listShare.size() > 0) {
                IntentUtils.shareFiles(this, MultiFragment.REQUEST_CODE_SHARE, listShare);
            }
        });

        // Leaves select mode: restores the home header, clears the checks and switches select mode
        // off. Because toggleSelectMode flips the mode, it is called only when the mode is on.
        findViewById(R.id.fl_close).setOnClickListener((view) -> {
            mChoiceHeaderLayout.setVisibility(View.GONE);
            mHomeHeaderLayout.setVisibility(View.VISIBLE);
            mMultiFragment.getMultiAdapter().clearSelection();
            if (mMultiFragment.getMultiAdapter().isSelectMode()) {
                mMultiFragment.getMultiAdapter().toggleSelectMode();
            }
            mChoicesIv.setImageResource(R.drawable.bg_icon_choices_normal);
        });
        findViewById(R.id.fl_delete).setOnClickListener((view) -> handleDelete());
        // Flips between all checked and none checked; the icon shows the selected state only after
        // a check-all.
        findViewById(R.id.fl_choice).setOnClickListener((view) -> {
            boolean isAll = mMultiFragment.getMultiAdapter().isAllSelected();
            mMultiFragment.getMultiAdapter().setAllSelected(!isAll);
            mChoicesIv.setImageResource(!isAll ? R.drawable.bg_icon_choices_select : R.drawable.bg_icon_choices_normal);
        });

        mShowTypeLayout.setVisibility(View.VISIBLE);
        mShowTypeIv.setImageResource(R.drawable.bg_icon_vip);
    }

    /**
     * The more button shows a list menu (sort, select, settings) on page 1 and the app menu on any
     * other page. Each menu item dismisses its popup after acting.
     */
    private void initMore() {
        findViewById(R.id.fl_more).setOnClickListener((view) -> {
            if (mPager.getCurrentItem() == 1) {
                if (mChoicePopupWindow == null) {
                    PopupFactory popupFactory = new PopupFactory();
                    mChoicePopupWindow = popupFactory.createPopupWindow(this, R.layout.more_choice_window);
                    View contentView = mChoicePopupWindow.getContentView();
                    contentView.findViewById(R.id.tv_sort).setOnClickListener((view1) -> {
                        // The sort order is saved as read back after the toggle, so the preference
                        // always matches what the adapter now shows.
                        mMultiFragment.getMultiAdapter().toggleSort();
                        AppProxyFactory.getProxy().getPreferences().put("show_by_name", mMultiFragment.getMultiAdapter().isSortByName());

                        mChoicePopupWindow.dismiss();
                    });
                    contentView.findViewById(R.id.tv_choices).setOnClickListener((view1) -> {
                        mChoiceHeaderLayout.setVisibility(View.VISIBLE);
                        mHomeHeaderLayout.setVisibility(View.GONE);
                        mMultiFragment.getMultiAdapter().toggleSelectMode();

                        mChoicePopupWindow.dismiss();
                    });
                    contentView.findViewById(R.id.tv_settings).setOnClickListener((view1) -> {
                        startNewActivityForResult(SettingActivity.class, MainFragment.REQUEST_CODE_SETTING);

                        mChoicePopupWindow.dismiss();
                    });
                }
                // Dropped 7dp below the more button; the home menu uses 18dp.
                mChoicePopupWindow.showAsDropDown(findViewById(R.id.fl_more), 0, DisplayUtils.dpToPx(7.0F));
            } else {
                if (mHomePopupWindow == null) {
                    PopupFactory popupFactory = new PopupFactory();
                    mHomePopupWindow = popupFactory.createPopupWindow(this, R.layout.more_popup_window);
                    View contentView = mHomePopupWindow.getContentView();
                    contentView.findViewById(R.id.tv_download).setOnClickListener((view1) -> {
                        // Instructions and the privacy text live in MainFragment, so the pager
                        // moves to page 0 before calling them.
                        if (mPager.getCurrentItem() != 0) {
                            mPager.setCurrentItem(0);
                        }
                        mMainFragment.showHow2Use();

                        mHomePopupWindow.dismiss();
                    });
                    contentView.findViewById(R.id.tv_share).setOnClickListener((view1) -> {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, DimenUtils.getStringRes(this, R.string.str_share_title));
                        intent.putExtra(Intent.EXTRA_TEXT, DimenUtils.getStringRes(this, R.string.str_share_content));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(intent, DimenUtils.getStringRes(this, R.string.str_share_client)));

                        mHomePopupWindow.dismiss();
                    });
                    contentView.findViewById(R.id.tv_feedback).setOnClickListener((view1) -> {
                        InsApplication.getInsApplication().goFeedPage(this);

                        mHomePopupWindow.dismiss();
                    });
                    contentView.findViewById(R.id.tv_follow).setOnClickListener((view1) -> {
                        InsApplication.getInsApplication().goFollowPage(this);

                        mHomePopupWindow.dismiss();
                    });
                    contentView.findViewById(R.id.tv_group).setOnClickListener((view1) -> {
                        InsApplication.getInsApplication().goFamilyApp(this);

                        mHomePopupWindow.dismiss();
                    });
                    contentView.findViewById(R.id.tv_evaluate).setOnClickListener((view1) -> {
                        try {
                            // Opens this app's own store page through the market: scheme. If no
                            // activity can handle it, the exception shows a toast and the popup
                            // stays open.
                            Uri uri = Uri.parse("market://details?id=" + getPackageName());
                            Intent launchMarket = new Intent(Intent.ACTION_VIEW, uri);
                            launchMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(launchMarket);

                            mHomePopupWindow.dismiss();
                        } catch (Exception e) {
                            Logger.tag("MtDownload").log(e.getMessage());
                            Toaster.getInstance().showShort(R.string.str_evaluate_none_market);
                        }
                    });
                    contentView.findViewById(R.id.tv_policy).setOnClickListener((view1) -> {
                        if (mPager.getCurrentItem() != 0) {
                            mPager.setCurrentItem(0);
                        }
                        // The runnable passed to showPrivacy opens the email page, for use from
                        // inside the privacy view.
                        mMainFragment.showPrivacy(() -> InsApplication.getInsApplication().goEmailPage(this));

                        mHomePopupWindow.dismiss();
                    });

                    contentView.findViewById(R.id.tv_settings).setOnClickListener((view1) -> {
                        startNewActivityForResult(SettingActivity.class, MainFragment.REQUEST_CODE_SETTING);

                        mHomePopupWindow.dismiss();
                    });
                }
                mHomePopupWindow.showAsDropDown(findViewById(R.id.fl_more), 0, DisplayUtils.dpToPx(18.0F));
            }
        });
    }

    /**
     * Binds header views and click handlers, sets up both menus and the select-mode header, then
     * starts the purchase check. It must run after initPager, because the handlers read mPager and
     * the fragments.
     */
    private void initView() {
        mChoicesIv = findViewById(R.id.iv_choices);
        mChosenTv = findViewById(R.id.tv_chosen);
        mHomeHeaderLayout = findViewById(R.id.rl_home_header);
        mChoiceHeaderLayout = findViewById(R.id.rl_choice_header);
        mShowTypeLayout = findViewById(R.id.fl_type);
        mShowTypeIv = findViewById(R.id.iv_type);

        findViewById(R.id.iv_facebook).setOnClickListener(mAppClickListener);
        mGameIv = findViewById(R.id.iv_game);
        mAlbumIv = findViewById(R.id.iv_album);
        mAppsLayout = findViewById(R.id.ll_apps);
        findViewById(R.id.tv_title).setOnClickListener((view) -> {
            InsApplication.getInsApplication().goAppDetail(this, getPackageName());
        });
        mGameIv.setOnClickListener((view) -> {
            InsApplication.getInsApplication().goAppGame(this);
        });
        mAlbumIv.setOnClickListener((view) -> {
            startNewActivity(AlbumActivity.class);
        });

        // On page 0 this button opens the VIP screen. On the list page it flips between big and
        // small items; the icon and the "show_type_big" preference take the new state, computed
        // before the adapter is toggled.
        mShowTypeLayout.setOnClickListener((view) -> {
            if (mPager.getCurrentItem() == 0) {
                InsApplication.getInsApplication().go2VipActivity(this);
            } else {
                boolean isBig = mMultiFragment.getMultiAdapter().isBigMode();
                mShowTypeIv.setImageResource(!isBig ? R.drawable.bg_icon_list_big : R.drawable.bg_icon_list_small);
                AppProxyFactory.getProxy().getPreferences().put("show_type_big", !isBig);
                mMultiFragment.getMultiAdapter().toggleBigMode();
            }
        });

        initMore();
        initChoice();

        queryPurchase();
    }

    /**
     * Connects to billing and, once connected, queries existing purchases on the UI thread;
     * messages from the connection are ignored.
     */
    private void queryPurchase() {
        BillingManager.connect(this, new ResultCallback() {
            @Override
            public void onComplete() {
                MainActivity.this.runOnUiThread(() -> BillingManager.queryPurchases(MainActivity.this));
            }

            @Override
            public void onMessage(String msg) {

            }
        });
    }

    /**
     * Styles the tab strip, connects the fragment listeners and fills the page lists consumed by
     * initData. A missing MainFragment finishes the activity before anything is registered.
     */
    @Override
    public void initPager() {
        super.initPager();

        mPagerTab.setUnderlineColor(Color.TRANSPARENT);
        mPagerTab.setTextColor(DimenUtils.getColor(this, R.color.color_text_pager));
        mPagerTab.setTextSize(DisplayUtils.dpToPx(15.0F));
        mPagerTab.setTabSelectTextColor(DimenUtils.getColor(this, R.color.color_theme));
        mPagerTab.setTabSelectTextSize(DisplayUtils.dpToPx(16.0F));
        mPagerTab.setBackgroundResource(android.R.color.transparent);

        if (mMainFragment == null) {
            finish();
            return;
        }
        mMainFragment.setDownloadStatusListener(mMediaDownloadStatusListener);
        mMainFragment.setMediaMultiActionListener(mMediaMultiActionListener);
        mMultiFragment.setMediaMultiActionListener(mMediaMultiActionListener);

        mChildFragments.add(mMainFragment);
        mChildFragments.add(mMultiFragment);
        mChildTitles.add(getResources().getString(R.string.tab_main));
        mChildTitles.add(getResources().getString(R.string.tab_download));

        // Switching pages swaps the header tools: album and game icons on the list page, the
        // social app row on the main page.
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // On the list page the type icon shows the current item size when
                // PremiumStatus.isAdEligible is true; otherwise the type button is only made
                // visible.
                if (position == 1) {
                    if (PremiumStatus.isAdEligible()) {
                        boolean isBig = mMultiFragment.getMultiAdapter().isBigMode();
                        mShowTypeIv.setImageResource(isBig ? R.drawable.bg_icon_list_big : R.drawable.bg_icon_list_small);
                    } else {
                        mShowTypeLayout.setVisibility(View.VISIBLE);
                    }
                    mMultiFragment.reloadAd();

                    mAlbumIv.setVisibility(View.VISIBLE);
                    mGameIv.setVisibility(View.VISIBLE);
                    mAppsLayout.setVisibility(View.GONE);
                } else {
                    // A hidden home header means select mode is still on, so leaving the list runs
                    // the close button's handler to exit it before returning to page 0.
                    if (mHomeHeaderLayout.getVisibility() == View.GONE) {
                        findViewById(R.id.fl_close).performClick();
                    }
                    mMainFragment.reloadAd();
                    mShowTypeIv.setImageResource(R.drawable.bg_icon_vip);

                    mAlbumIv.setVisibility(View.GONE);
                    mGameIv.setVisibility(View.GONE);
                    mAppsLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Settings returning RESULT_OK opens the VIP screen; returning from a share starts the notice
     * service when notices are enabled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MainFragment.REQUEST_CODE_SETTING:
                if (resultCode == Activity.RESULT_OK) {
                    startNewActivity(VipActivity.class);
                }
                break;

            case MultiFragment.REQUEST_CODE_SHARE:
                if (NoticeUtils.isEnabled(this)) {
                    InsApplication.getInsApplication().startNoticeService(this);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this window is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.main_activity);
        // On a fresh start both fragments are created here. After a restore, the fragment manager
        // has already recreated them, so they are looked up by type instead of being created
        // again.
        if (savedInstanceState == null) {
            mMainFragment = MainFragment.newInstance();
            mMultiFragment = MultiFragment.getInstance(true, false);
        } else {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof MainFragment) {
                    mMainFragment = (MainFragment) fragment;
                } else if (fragment instanceof MultiFragment) {
                    mMultiFragment = (MultiFragment) fragment;
                }
            }

            Logger.tag("MtDownload").log(savedInstanceState + "" + (mMainFragment == null) + (mMultiFragment == null));
        }

        // If either page fragment could not be created or restored, a fresh instance of this
        // activity is started with the same intent, this one finishes and setup stops here.
        if (mMainFragment == null || mMultiFragment == null) {
            // The relaunch copies the current intent, so any shared link is read again by the new
            // instance.
            startActivity(new Intent(getIntent()).setClass(this, MainActivity.class));
            finish();
            return;
        }

        initPager();
        initView();
        initData(mChildTitles, mChildFragments);

        // The incoming intent is read once the pager has laid out its pages, so MainFragment has
        // its views, with isOnCreate true so an empty URL never relaunches the activity.
        mPager.post(() -> getDataFromBrowser(getIntent(), true));

        // Runs last, after the pages are set up and the intent read is queued.
        TaskExecutor.reset();
    }

    /**
     * When PremiumStatus.isAdEligible is true, back opens the exit dialog and returning true
     * consumes the key. Otherwise the default back handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && PremiumStatus.isAdEligible()) {
            ExitDialog.show(this, 0, new BaseDialogFragment.ConfirmListener() {
                @Override
                public void onConfirm(Object object) {
                    // Confirming exit clears the saved "download_task", resets the task executor
                    // and cancels all HTTP requests before finishing.
                    AppProxyFactory.getProxy().getPreferences().put("download_task", "");
                    TaskExecutor.reset();

                    AppProxyFactory.getProxy().getHttp().cancelAll();

                    finish();
                }

                @Override
                public void onCancel() {

                }
            });
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * A link shared while the activity is already running arrives here and is read straight away,
     * with isOnCreate false.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.tag("MtDownload").log("MainActivity onNewIntent");
        if (intent == null) {
            return;
        }

        getDataFromBrowser(intent, false);
    }

    /**
     * Implemented by this activity and given to both fragments, which report how many list items
     * are checked.
     */
    public interface MediaMultiActionListener {
        void onChosenCountChanged(int count);
    }

    public interface Callback {
        void onDone();
    }

    /**
     * Given to MainFragment so each newly added download record reaches the list page.
     */
    public interface MediaDownloadStatusListener {
        void onMediaAdded(DownloadRecord record);
    }
}
