/*
 * Full-screen pager that shows the media of a list of download records, one page per media file.
 * initData reads the records from the shared memory store under EXTRA_DATA_LIST and flattens them
 * into mUrls. It also fills mInsBeanMap from record id to record, so the toolbar buttons can find
 * the record behind the current page. mCurrentIndex, updated on each page change, is the index
 * every button uses. mDownloadListener is handed to each MediaFragment so pages can drive the
 * download button and the toolbar, and finish reports the current index and whether an ad page was
 * seen back to the caller.
 */
package com.mt.downloader.ui.main;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.core.feature.model.MediaItem;
import app.core.feature.model.DownloadRecord;
import app.util.UriUtils;
import app.util.IntentUtils;
import app.util.SystemUiHelper;
import app.util.ClipboardHelper;
import app.util.ShareHelper;
import app.proxy.AppProxyFactory;
import app.social.share.HtmlEmptyCallback;

import com.fbtake.downloader.R;
import com.mt.downloader.InsApplication;
import com.mt.downloader.ui.ParentActivity;
import com.mt.downloader.widget.BaseDialogFragment;
import com.mt.framework.view.widget.HackyViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DetailActivity extends ParentActivity {
    /**
     * One entry per page; a record with several URLs yields consecutive entries sharing the same
     * id.
     */
    private List<MediaItem> mUrls = new ArrayList<>(8);
    private int mCurrentIndex;
    private int mComeFrom;
    private HackyViewPager mPager;
    private TextView mIndicatorTv;
    private ImagePagerAdapter mAdapter;
    private List<DownloadRecord> mInsBeans;
    private Map<Long,DownloadRecord> mInsBeanMap = new HashMap<>(8);
    private ImageView mOriginIv;
    private ImageView mCopyIv;
    private ImageView mRepostIv;
    private ImageView mShareIv;
    private ImageView mDownloadIv;
    private ImageView mInfoIv;
    /**
     * Becomes false once any ad page has been selected and never turns back; returned to the
     * caller in finish.
     */
    private boolean mShowAdPage = true;

    private DetailActivity.IDownloadListener mDownloadListener = new DetailActivity.IDownloadListener() {

        @Override
        public void onDownload(boolean loading) {
            // Posted to the view so a page can report download state from any thread; the button
            // is hidden while loading.
            mDownloadIv.post(() -> mDownloadIv.setVisibility(loading ? View.INVISIBLE : View.VISIBLE));
        }

        @Override
        public void onShowAd(MediaItem mediaItem) {
            // Ad pages hide share, copy and open-in-app; for come-from 1, copy and open-in-app
            // stay hidden whatever the page.
            boolean show = !mediaItem.isAd();
            mShareIv.setVisibility(show ? View.VISIBLE : View.GONE);
            if (mComeFrom!=1) {
                mCopyIv.setVisibility(show ? View.VISIBLE : View.GONE);
                mOriginIv.setVisibility(show ? View.VISIBLE : View.GONE);
            }
            // The re-download button starts hidden on every page change and only comes back
            // through onDownload(false).
            mDownloadIv.setVisibility(View.GONE);
            // only media types 1 and 2 offer the detail dialog
            if (!show || (mediaItem.getType() != 2
                    && mediaItem.getType() != 1)) {
                mInfoIv.setVisibility(View.GONE);
            } else {
                mInfoIv.setVisibility(View.VISIBLE);
            }
            if (!show) {
                mShowAdPage = false;
            }
        }
    };

    public void actionClose(View v) {
        finish();
    }

    private void initData(Bundle savedInstanceState) {
        // Index and come-from default to 0 when the extras are missing.
        mCurrentIndex = getIntent().getIntExtra(EXTRA_DATA_INDEX, 0);
        mComeFrom = getIntent().getIntExtra(INTENT_COME_FROM, 0);
        mInsBeans = AppProxyFactory.getProxy().getMemory().get(EXTRA_DATA_LIST);
        // Without records there is nothing to page, so the activity closes; the overridden finish
        // still sets a result.
        if (null == mInsBeans || mInsBeans.isEmpty()) {
            finish();
            return;
        }
        for (int i = 0; i < mInsBeans.size(); i++) {
            DownloadRecord bean = mInsBeans.get(i);
            if (!TextUtils.isEmpty(bean.getUrls())) {
                // A non-empty urls field holds several paths joined by the literal BreakChar; each
                // becomes its own page typed from its path, e.g. two joined paths give two items
                // sharing the record id.
                String[] imageUrls = bean.getUrls().split("BreakChar");
                for (int j = 0; j < imageUrls.length; j++) {
                    String url = imageUrls[j];
                    UriUtils.MediaType mediaType = UriUtils.MediaType.fromPath(url);
                    MediaItem mediaItem = new MediaItem(bean.getId(), url,
                            bean.getAppId(), mediaType.getCategory());
                    mUrls.add(mediaItem);
                }
            } else {
                // Records without urls get a single page built from their content and their own
                // type.
                MediaItem mediaItem = new MediaItem(bean.getId(), bean.getContent(),
                        bean.getAppId(), bean.getType());
                mUrls.add(mediaItem);
            }
            // Keyed by id, so a second record with the same id replaces the first in the map.
            mInsBeanMap.put(bean.getId(),bean);
        }
        if (savedInstanceState != null) {
            // After recreation the saved page wins over the index from the intent.
            mCurrentIndex = savedInstanceState.getInt(EXTRA_DATA_INDEX);
        }
        mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), mUrls);
        // Keeps three pages on each side alive, so neighbours are not rebuilt on each swipe.
        mPager.setOffscreenPageLimit(3);
        mPager.setAdapter(mAdapter);
        String text = getString(R.string.sen_indicator, (mCurrentIndex + 1), mPager.getAdapter().getCount());
        mIndicatorTv.setText(text);
        mPager.setCurrentItem(mCurrentIndex);
        // The toolbar is set up for the starting page here; mCurrentIndex must lie within mUrls,
        // or get throws.
        mDownloadListener.onShowAd(mUrls.get(mCurrentIndex));
        if (mComeFrom ==1) {
            mOriginIv.setVisibility(View.GONE);
            mCopyIv.setVisibility(View.GONE);
        }
    }

    private void initView() {
        mDownloadIv = findViewById(R.id.iv_download);
        mShareIv = findViewById(R.id.iv_share);
        mCopyIv = findViewById(R.id.iv_copy);
        mOriginIv = findViewById(R.id.iv_origin);
        mRepostIv = findViewById(R.id.iv_repost);
        mInfoIv = findViewById(R.id.iv_info);
        // Only types 1 and 2 open the detail dialog; the flag passed is true for type 2.
        mInfoIv.setOnClickListener(v -> {
            MediaItem mediaItem = mUrls.get(mCurrentIndex);
            if (mediaItem.getType() == 2
                    || mediaItem.getType() == 1) {
                InsApplication.getInsApplication().showDetailDialog(this, mediaItem.getUrl(), mediaItem.getType() == 2);
            }
        });
        // instantiateItem hands back the page already on screen, so reDownload runs on its views.
        mDownloadIv.setOnClickListener((View v) -> {
            //点击重新下载
            MediaFragment fragment = (MediaFragment) mAdapter.instantiateItem(mPager, mCurrentIndex);
            fragment.reDownload();
        });
        mCopyIv.setOnClickListener(v-> {
           // The current page's record id looks up the full record to copy.
           DownloadRecord record = mInsBeanMap.get(mUrls.get(mCurrentIndex).getId());
            ShareHelper.copyContent(record);
        });
        mRepostIv.setOnClickListener((View v) -> {
            DownloadRecord record = mInsBeanMap.get(mUrls.get(mCurrentIndex).getId());
            ShareHelper.shareContent(record,this, mUrls.get(mPager.getCurrentItem()).getUrl());
        });
        mShareIv.setOnClickListener(v -> {
            IntentUtils.shareFile(this,MultiFragment.REQUEST_CODE_SHARE,mUrls.get(mCurrentIndex).getUrl());
        });
        mOriginIv.setOnClickListener(v -> {
            DownloadRecord record = mInsBeanMap.get(mUrls.get(mCurrentIndex).getId());
            ShareHelper.launchApp(record, this);
        });
        mPager = findViewById(R.id.pager);
        mIndicatorTv = findViewById(R.id.indicator);
        // Keeps mCurrentIndex, the position/total indicator and the toolbar in step with the
        // visible page.
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                mCurrentIndex = position;
                String text = getString(R.string.sen_indicator, (position + 1), mPager.getAdapter().getCount());
                mIndicatorTv.setText(text);
                mDownloadListener.onShowAd(mUrls.get(mCurrentIndex));
            }

        });
        // Tapping the indicator offers the purchase screen; confirming opens it and closes this
        // viewer, cancelling does nothing.
        mIndicatorTv.setOnClickListener(v -> {
            InsApplication.getInsApplication().showConfirmDialog(this, R.string.text_purchase_content, new BaseDialogFragment.ConfirmListener() {

                @Override
                public void onConfirm(Object arg) {
                    InsApplication.getInsApplication().go2VipActivity(DetailActivity.this);
                    finish();
                }

                @Override
                public void onCancel() {

                }
            });
        });
    }

    @Override
    public void finish() {
        // Overridden so every exit, including the early one in initData, reports the ad flag and
        // the last index.
        Intent intent = new Intent();
        intent.putExtra(INTENT_PAGE_AD, mShowAdPage);
        intent.putExtra(EXTRA_DATA_INDEX, mCurrentIndex);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in initData to reopen on the same page.
        outState.putInt(EXTRA_DATA_INDEX, mPager.getCurrentItem());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        setInitStatusBar(false);
        // Full-screen and keep-screen-on are set before super.onCreate and setContentView, so the
        // first layout already uses them.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_activity);
        // initView must run first: initData uses mPager, mIndicatorTv and the buttons it looks up.
        initView();
        initData(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape hides the title bar and indicator; portrait shows them again.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.title_layout).setVisibility(View.GONE);
            mIndicatorTv.setVisibility(View.GONE);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
            mIndicatorTv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Closes the viewer when the clipboard check reports false for isText.
        ClipboardHelper.checkClipboardText(mPager, new HtmlEmptyCallback() {
            public void onClipBoardChanged() {

            }

            @Override
            public void isEmptyWithHtml(boolean isText) {
                if (!isText) {
                    finish();
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // System UI is hidden again on every focus change, not only once at start.
        SystemUiHelper.hideWindowSystemUi(getWindow());
    }

    public class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public List<MediaItem> fileList;

        public ImagePagerAdapter(FragmentManager fm, List fileList) {
            super(fm);
            this.fileList = fileList;
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return fileList == null ? 0 : fileList.size();
        }

        @Override
        public MediaFragment getItem(int position) {
            MediaItem mediaItem = fileList.get(position);
            // A record's pages sit side by side; the page gets its place within its own record.
            int first = position;
            // Walks back over earlier items with the same record id; e.g. for [A, A, B], position
            // 1 gives first 0 and index 1, position 2 gives first 2 and index 0.
            while (first > 0 && Objects.equals(fileList.get(first - 1).getId(), mediaItem.getId())) {
                first--;
            }
            return MediaFragment.newInstance(position - first, mediaItem.getId(), mediaItem.getUrl(),
                    mediaItem.getFrom(), mediaItem.getType(), mediaItem.isAd(), mDownloadListener);
        }
    }

    /**
     * Passed to every MediaFragment; the activity itself calls onShowAd whenever a page becomes
     * current.
     */
    public interface IDownloadListener {
        void onDownload(boolean loading);

        void onShowAd(MediaItem mediaItem);
    }

    public static final String EXTRA_DATA_INDEX = "extra_data_index";
    public static final String INTENT_COME_FROM = "intent_come_from";
    public static final String EXTRA_DATA_LIST = "extra_data_list";
    public static final String INTENT_PAGE_AD = "intent_page_ad";

}
