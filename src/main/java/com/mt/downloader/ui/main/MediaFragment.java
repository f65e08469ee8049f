/*
 * Shows one media item on a detail page, with the type deciding the content: 1 shows an image, 2 a
 * video, 3 a web page and 4 text. onCreate reads the arguments built by newInstance. initView
 * binds only the views that type needs, and onActivityCreated fills them. When mShowPageAd is set,
 * neither step touches the media views, so they stay null. For an image or video given as an http
 * URL, checkLocalUrl either swaps in the saved file path or calls reDownload. The download
 * callback then shows the file and writes the local path back into the stored download record.
 */
package com.mt.downloader.ui.main;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.util.AdConfig;
import app.util.DateFormatter;
import app.util.DownloadUtils;
import app.util.ImageLoader;
import app.util.MediaFiles;
import app.util.UriUtils;
import app.util.UrlUtils;
import app.util.WebSettingsConfigurator;
import app.proxy.CrashHandler;
import app.util2.DisplayUtils;
import app.util2.log.Logger;
import app.ui.common.Toaster;
import app.core.feature.model.DownloadRecord;

import com.bumptech.glide.request.target.ImageViewTarget;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.fbtake.downloader.R;
import com.github.chrisbanes.photoview.PhotoView;
import com.mt.downloader.InsApplication;
import com.mt.downloader.bean.InsBeanDao;
import com.mt.downloader.http.WebViewPhotoManageScriptInterface;
import com.mt.downloader.widget.SpecialVideoView;

import org.greenrobot.greendao.AbstractDao;

import java.io.File;
import java.util.List;

/**
 * 媒体界面(图片/视频/网址/文字)
 */

public class MediaFragment extends AdFragment {

    public final static String KEY_INTENT_ID = "key_intent_id";
    public final static String KEY_INTENT_POSITION = "key_intent_position";
    public final static String KEY_INTENT_URL = "key_intent_url";
    public final static String KEY_INTENT_FROM = "key_intent_from";
    public final static String KEY_INTENT_TYPE = "key_intent_type";
    public final static String KEY_INTENT_AD = "key_intent_ad";
    /**
     * Thresholds for showImage: a side of at least 4096 px, or a side-to-side ratio of at least 6
     * (integer division), sends the image to the subsampling view instead of PhotoView.
     */
    private final static int MAX_SCALE = 6;
    private final static int MAX_SIZE = 4096;

    /**
     * The default of 4 (text) only survives when no arguments were set, since onCreate overwrites
     * it.
     */
    private int mMediaType = 4;
    /**
     * Starts at -1, but newInstance stores 0 when it is given a null id, and onCreate then reads
     * that value.
     */
    private long mMediaId = -1; //应用内部数据库主键id
    /**
     * Index of this item in the record's "BreakChar"-separated URL list, used by reDownload to
     * replace the right entry.
     */
    private int mMediaPosition;
    /**
     * Holds a remote URL, a local file path, a page address or the text body, depending on the
     * type. It is replaced by the local path once a saved file is found or downloaded.
     */
    private String mMediaUrl;
    /**
     * When true, the page is an ad page and no media view is bound or loaded.
     */
    private boolean mShowPageAd;

    private ScrollView mContentSv;
    private TextView mContentTv;
    private PhotoView mImageView;
    private SubsamplingScaleImageView mScaleIv;//超大图缩放控件
    private SpecialVideoView mVideoView;
    private ProgressBar mProgressBar;
    private WebView mWebView;
    private DetailActivity.IDownloadListener mDownloadListener;

    /**
     * The listener is set on the instance, not in the Bundle. A fragment the system recreates from
     * its arguments therefore has no listener, and the null checks skip every notification.
     */
    public static MediaFragment newInstance(int position, Long id, String url, int from, int mediaType, boolean showPageAd, DetailActivity.IDownloadListener downloadListener) {
        MediaFragment fragment = new MediaFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_INTENT_POSITION, position);// 该位置的媒体是群组里的媒体文件
        args.putLong(KEY_INTENT_ID, id != null ? id : 0L);
        args.putInt(KEY_INTENT_FROM, from);
        args.putInt(KEY_INTENT_TYPE, mediaType);// 媒体类型
        args.putString(KEY_INTENT_URL, url);
        args.putBoolean(KEY_INTENT_AD, showPageAd);
        fragment.setDownloadListener(downloadListener);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns false only when mMediaUrl is an http URL and nothing exists at the save path. It
     * then starts reDownload, and the caller stops, leaving display to the download callback. If
     * the file exists, mMediaUrl becomes its path. Non-http values return true unchanged.
     */
    private boolean checkLocalUrl() {
        boolean result = true;
        if (UrlUtils.isHttpUrl(mMediaUrl)) { //若未下载则重新下载
            File file = new File(getFilePath());
            if (!file.exists() && !file.isFile()) {
                result = false;
                reDownload();
            } else {
                mMediaUrl = file.getPath();
            }
        }
        return result;
    }

    /**
     * Builds the save path from the URL, the type and the extension resolved from both.
     * checkLocalUrl and reDownload both call this with the same fields to locate the file.
     */
    private String getFilePath() {
        return DownloadUtils.getSavePath(mMediaUrl, mMediaType, UriUtils.MediaType.resolveByNameOrCategory(mMediaType, mMediaUrl).getExtension());
    }

    /**
     * Reads the image dimensions first. A null result or a zero side returns without telling the
     * listener anything.
     */
    private void showImage(final String url) {
        if (!TextUtils.isEmpty(url)) {
            int[] sizes = MediaFiles.getImageSize(url);
            if (sizes == null) return;
            int w = sizes[0];
            int h = sizes[1];
            if (w == 0 || h == 0) return;

            // Rough memory estimate in MB, used only for logging. Example: 1000×1000 at density 3
            // gives 1,000,000×3×4/1024/1024 ≈ 11.4.
            float size = w * h * DisplayUtils.getDensity() * 4.0f / 1024 / 1024;
            Logger.tag("MtDownload").info(w + ":" + h + "大小：" + size);

            // The ratios use integer division. For 800×4000, the height is below 4096 and 4000/800
            // = 5, so PhotoView is used. For 1000×7000, the ratio is 7, so the scale view is used.
            if (h >= MAX_SIZE || h / w >= MAX_SCALE
                    || w >= MAX_SIZE || w / h >= MAX_SCALE) {
                mImageView.setVisibility(View.GONE);
                mScaleIv.setVisibility(View.VISIBLE);

                // The scale view starts at the scale from calculateScale, with its centre point at
                // (0, 0) and no rotation.
                float scale = MediaFiles.calculateScale(url);
                mScaleIv.setImage(ImageSource.uri(url), new ImageViewState(scale, new PointF(0, 0), 0));
            } else {
                // The Glide target shows the progress bar only while the PhotoView has no drawable
                // yet, and hides it when a non-null resource is set.
                ImageLoader.loadImageWithCallback(getActivity(), url, new ImageViewTarget<Drawable>(mImageView) {

                    @Override
                    public void onStart() {
                        super.onStart();
                        if (mImageView.getDrawable() == null) {//首次加载
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void setResource(Drawable resource) {
                        if (resource != null) {
                            mImageView.setImageDrawable(resource);
                            mProgressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }

            // Success is reported as soon as a non-empty path has been handed to a view, before
            // the image has finished loading. An empty path reports failure.
            if (mDownloadListener != null) {
                mDownloadListener.onDownload(true);
            }
        } else {
            if (mDownloadListener != null) {
                mDownloadListener.onDownload(false);
            }
        }
    }

    /**
     * Can be called from setUserVisibleHint before initView or for non-video pages, hence the null
     * guard. If no file exists at mMediaUrl (for example, it is still a remote URL), no path is
     * set, but the view is still made visible.
     */
    private void startPlayVideo() {
        if (mVideoView == null) return;
        File file = new File(mMediaUrl);
        // The file's modification time is only logged.
        String timstamp = DateFormatter.formatTimestamp(file.lastModified());
        Logger.tag("MtDownload").info("date:" + timstamp);
        if (file.exists()) {
            mVideoView.setVideoPath(mMediaUrl);
        }
        mVideoView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Video gets no bottom margin in landscape and 25 dp in portrait. The cast requires the
        // video view's parent to be a FrameLayout.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mVideoView != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
                params.bottomMargin = 0;
                mVideoView.setLayoutParams(params);
            }
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mVideoView != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
                params.bottomMargin = DisplayUtils.dpToPx(25);
                mVideoView.setLayoutParams(params);
            }
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.media_fragment;
    }

    @Override
    public void initView() {
        // The progress bar is bound for every page, including ad pages, because both
        // onActivityCreated and reDownload use it.
        mProgressBar = getElementView(R.id.progress_bar);

        if (!mShowPageAd) {
            //根据不同类型媒体内容分别加载
            if (mMediaType == 1) {
                mImageView = getElementView(R.id.iv_image);
                mScaleIv = getElementView(R.id.iv_scale);
                // Tapping the photo closes the hosting activity.
                mImageView.getAttacher().setOnPhotoTapListener((view, v, v1) -> getActivity().finish());
            } else if (mMediaType == 2) {
                mVideoView = getElementView(R.id.video_view);
            } else if (mMediaType == 3) {
                mWebView = getElementView(R.id.web_view);
                mWebView.setBackgroundColor(Color.TRANSPARENT);
                // Exposes the script interface to page JavaScript as "photoManager". The script
                // injected in onPageFinished calls it.
                mWebView.addJavascriptInterface(new WebViewPhotoManageScriptInterface(getActivity()), "photoManager");
                WebSettings webSettings = mWebView.getSettings();
                WebSettingsConfigurator.configure(webSettings);

                mWebView.setWebChromeClient(new WebChromeClient() {
                });
                mWebView.setWebViewClient(new WebViewClient() {
                    // JavaScript is enabled again at page start and page finish, before the image
                    // click script is injected.
                    @Override    //等待加载完毕才加载需要的JS
                    public void onPageFinished(WebView view, String url) {
                        view.getSettings().setJavaScriptEnabled(true);
                        super.onPageFinished(view, url);
                        Logger.tag("MtDownload").info("InsDetailFragment onPageFinished:" + url);
                        mProgressBar.setVisibility(View.GONE);
                        addImageClickListener(view);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        view.getSettings().setJavaScriptEnabled(true);
                        super.onPageStarted(view, url, favicon);
                        Logger.tag("MtDownload").info("InsDetailFragment onPageStarted:" + url);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        if (view.getHitTestResult() == null) {
                            view.reload();
                            Logger.tag("MtDownload").info("InsDetailFragment shouldOverrideUrlLoading:reload");
                            return true;
                        }
                        return super.shouldOverrideUrlLoading(view, request);
                    }

                    // Assigns an onclick to every img present when the page finishes, passing the
                    // image's src to photoManager.saveResource. Images added later are not
                    // covered.
                    private void addImageClickListener(WebView view) {
                        view.loadUrl("javascript:(function(){" +
                                "var objs = document.getElementsByTagName(\"img\"); " +
                                "for(var i=0;i<objs.length;i++)  " +
                                "{    objs[i].onclick=function()      " +
                                "{          window.photoManager.saveResource(this.src);      " +
                                "}  " +
                                "}})()");
                    }
                });
            } else if (mMediaType == 4) {
                // Text mode uses a ScrollView set to fill the viewport, so short text still fills
                // the page.
                mContentTv = getElementView(R.id.tv_content);
                mContentSv = getElementView(R.id.sv_content);
                mContentSv.setFillViewport(true);
            }
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!mShowPageAd) {
            //根据不同类型媒体内容分别加载
            if (mMediaType == 1) {
                if (!checkLocalUrl())
                    return;
                showImage(mMediaUrl);
            } else if (mMediaType == 2) {
                if (!checkLocalUrl())
                    return;
                if (getUserVisibleHint())
                    startPlayVideo();
            } else if (mMediaType == 3) {
                mProgressBar.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.VISIBLE);
                mWebView.loadUrl(mMediaUrl);
            } else if (mMediaType == 4) {
                mContentSv.setVisibility(View.VISIBLE);
                // Empty text shows a placeholder. containsHtmlTag decides between rendering the
                // text as HTML and showing it plain.
                if (TextUtils.isEmpty(mMediaUrl)) {
                    mContentTv.setText("暂无内容");
                } else {
                    if (AdConfig.containsHtmlTag(mMediaUrl)) {
                        mContentTv.setText(Html.fromHtml(mMediaUrl));
                    } else {
                        mContentTv.setText(mMediaUrl);
                    }
                }
            }
        }
    }

    @Override
    public String getAdUnitId() {
        return AdConfig.getBannerAdUnitId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing keys give the Bundle defaults: 0, null or false. Without arguments, the field
        // defaults stay.
        if (getArguments() != null) {
            mMediaId = getArguments().getLong(KEY_INTENT_ID);
            mMediaPosition = getArguments().getInt(KEY_INTENT_POSITION);
            mMediaUrl = getArguments().getString(KEY_INTENT_URL);
            mMediaType = getArguments().getInt(KEY_INTENT_TYPE);
            mShowPageAd = getArguments().getBoolean(KEY_INTENT_AD);
        }
    }

    @Override
    public boolean showBigAd() {
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The video view gets its own destroy, pause and resume calls, matching the fragment
        // lifecycle.
        if (mVideoView != null) {
            mVideoView.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null) {
            mVideoView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes only while the page is visible, so off-screen pager pages stay paused.
        if (mVideoView != null && getUserVisibleHint()) {
            mVideoView.onResume();
        }
    }

    /**
     * Shows the progress bar and downloads mMediaUrl to the same path that getFilePath gives
     * checkLocalUrl.
     */
    public void reDownload() {
        mProgressBar.setVisibility(View.VISIBLE);

        DownloadUtils.downloadUrl(mMediaType, mMediaUrl, getFilePath(), new MediaFiles.DownloadListener() {
                    @Override
                    public void onDownloadStatus(boolean isSuccess, String filePath, Exception exception) {
                        // mMediaUrl is set to the file before the posted call, so showImage or
                        // startPlayVideo reads the local path. The posts through mProgressBar run
                        // the UI work on that view's thread.
                        if (isSuccess) {
                            if (mMediaType == 1) {
                                mMediaUrl = filePath;
                                mProgressBar.post(() -> showImage(filePath));
                            } else if (mMediaType == 2) {
                                mMediaUrl = filePath;
                                mProgressBar.post(MediaFragment.this::startPlayVideo);
                            }

                            // Looks up the stored record by mMediaId and rewrites its URL list, so
                            // later openings find the local file instead of the remote URL.
                            AbstractDao daoBase = InsApplication.getInsApplication().getDaoSession().getInsBeanDao();
                            List<DownloadRecord> downloadBeanList = daoBase.queryRaw("where " + InsBeanDao.Properties.Id.columnName + "=?", String.valueOf(mMediaId));
                            if (downloadBeanList.size() > 0) {
                                DownloadRecord downloadBean = downloadBeanList.get(0);
                                String originUrls = downloadBean.getUrls();
                                if (!TextUtils.isEmpty(originUrls)) {
                                    //替换在群组原来位置的链接
                                    String[] array = originUrls.split("BreakChar");
                                    if (array.length > mMediaPosition) {
                                        array[mMediaPosition] = filePath;

                                        StringBuilder resultBuilder = new StringBuilder();
                                        for (String url : array) {
                                            resultBuilder.append(url);
                                            resultBuilder.append("BreakChar");
                                        }
                                        String resultUris = resultBuilder.toString();
                                        //去掉末尾的分隔符
                                        downloadBean.setUrls(resultUris.substring(0, resultUris.length() - 9));

                                        daoBase.update(downloadBean);
                                    }
                                }
                            }
                        } else {
                            // On failure, the exception goes to the crash handler and a short
                            // download-failed toast is shown.
                            CrashHandler.getInstance().handleException(exception);
                            Toaster.getInstance().showShort(R.string.tip_download_fail);
                        }

                        // For both outcomes, the listener gets the result and the progress bar is
                        // hidden.
                        if (mDownloadListener != null) {
                            mDownloadListener.onDownload(isSuccess);
                        }
                        mProgressBar.post(() -> mProgressBar.setVisibility(View.GONE));
                    }

                    @Override
                    public void onDownloadProgress(int progress) {

                    }

                    @Override
                    public void onFakeDownload() {

                    }
                }
        );
    }

    public void setDownloadListener(DetailActivity.IDownloadListener downloadListener) {
        mDownloadListener = downloadListener;
    }

    /**
     * Only replaces the field; nothing is reloaded or redisplayed.
     */
    public void setMediaUrl(String mediaUrl) {
        mMediaUrl = mediaUrl;
    }

    /**
     * Called when the page becomes shown or hidden. Showing it starts the video and hiding it
     * pauses the video; startPlayVideo's null guard covers non-video pages and views not yet
     * bound.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            startPlayVideo();
        } else {
            if (mVideoView != null) {
                mVideoView.onPause();
            }
        }
    }
}
