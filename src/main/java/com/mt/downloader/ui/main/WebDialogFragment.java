/*
 * Loads a post URL in a WebView inside a dialog that cannot be cancelled directly. After each
 * relevant page load, it injects a script that passes the page's full HTML back through the Bridge
 * JavaScript interface. Bridge checks the HTML in order. A login wall asks the user what to do
 * through OopsDialog. A first permalink reloads that link. Anything else is parsed by PostParser
 * into a DownloadRecord, and incomplete results schedule another grab through getWholeHtml. A
 * complete post reaches IHtmlListener as JSON, the listener is cleared and the dialog closes, so
 * onDismiss reports dismiss only when no post was delivered. Callers use the static show, which
 * stores the URL in arguments for initView to load.
 */
package com.mt.downloader.ui.main;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.core.feature.model.DownloadRecord;
import app.social.share.SocialApp;
import app.util.GsonHolder;
import app.util.PostParser;
import app.util.WebSettingsConfigurator;
import app.util2.log.Logger;
import app.ui.common.Toaster;

import com.fbtake.downloader.R;
import com.mt.downloader.InsApplication;
import com.mt.downloader.widget.BaseDialogFragment;
import com.mt.downloader.widget.OopsDialog;

import org.jsoup.Jsoup;

import java.util.Map;

import org.jsoup.nodes.Document;

/**
 * @describe: 用来加载解析html的web Fragment
 */
public class WebDialogFragment extends BaseDialogFragment {

    /**
     * Argument key under which show stores the URL that initView reads back and loads.
     */
    private static final String KEY_INTENT_URL = "key_intent_url";
    private static final String WEB_DIALOG = "web_dialog";

    private ProgressBar mProgressBar;
    private WebView mWebView;
    private ViewGroup mLoadingLayout;

    /**
     * Receives the parsed post at most once; it is set to null after delivery so onDismiss does
     * not also call its dismiss.
     */
    private IHtmlListener mHtmlListener;
    /**
     * URL being scraped: it starts as the argument URL and is replaced by a discovered permalink.
     * It is reloaded after redirects to home or login pages and after load errors.
     */
    private String mWebUrl;
    /**
     * Guards the failure toast so it shows once per dialog.
     */
    private boolean mRetryToast = false;
    /**
     * Set once a login page finishes loading; after that, page starts no longer force the loading
     * overlay visible, so the user can work with the page.
     */
    private boolean mShowLogin = false;
    /**
     * Delay in milliseconds before each HTML grab and before each reload after a load error; it is
     * static, so every instance shares it.
     */
    public static long mIntervalTime = 3000;
    /**
     * Counts parses that reach the caption check; values 0, 1 and 2 pass, allowing three extra
     * grabs for an empty caption.
     */
    private int mRetryCount = 0;
    /**
     * Limits the permalink reload to one, so a permalink page that still contains the marker is
     * parsed instead of reloaded again.
     */
    private boolean mGotPermalink;

    public interface IHtmlListener {
        void receiveData(String post);

        void dismiss();
    }

    /**
     * After mIntervalTime, runs a script that wraps the html element's innerHTML in html tags and
     * hands it to Bridge.getSource; the delay gives page scripts time to render. Nothing is
     * scheduled before mLoadingLayout is bound.
     */
    private void getWholeHtml() {
        if (mLoadingLayout != null) {
            mLoadingLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null != mWebView) {
                        // KitKat and later use evaluateJavascript; older releases run the same
                        // script as a javascript: URL.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            mWebView.evaluateJavascript("javascript:window.java_obj.getSource('<html>'+" +
                                    "document.getElementsByTagName('html')[0].innerHTML+'</html>');", null);
                        } else {
                            mWebView.loadUrl("javascript:window.java_obj.getSource('<html>'+" +
                                    "document.getElementsByTagName('html')[0].innerHTML+'</html>');");
                        }
                    }
                }
            }, mIntervalTime);
        }
    }

    /**
     * Exposed to page scripts as java_obj. JavascriptInterface methods run on a WebView thread
     * rather than the main thread, which is why the permalink reload is posted to mWebView.
     */
    public final class Bridge {
        @JavascriptInterface
        public void getSource(final String html) {
            Document doc = Jsoup.parse(html);
            // Any one of three login-wall signs shows OopsDialog instead of parsing: the marker
            // div class, the text "Log In", or an element with id mobile_login_bar.
            if (html.contains("div class=\"_7nyo\"") ||
                    html.contains("Log In") ||
                    doc.selectFirst("div[id=mobile_login_bar]") != null) {
                OopsDialog.show(getActivity(), new ConfirmListener() {
                    @Override
                    public void onCancel() {//不重试，显示退出dialog
                        showExit(true);
                    }

                    @Override
                    public void onConfirm(Object data) {//隐藏loading，显示webview
                        mLoadingLayout.setVisibility(View.GONE);
                    }
                });
            } else if (html.contains("permalink:\"") && !mGotPermalink) {//第一次接到permenant link，再刷新一次
                mGotPermalink = true;
                mWebView.post(() -> {
                    // Takes the text between permalink:" and the next quote and appends it to the
                    // mobile host prefix; for example, permalink:"a/b" yields the path a/b.
                    String permalink = "https://m.facebook.com/" + html.split("permalink:\"")[1].split("\"")[0];
                    // Storing the permalink in mWebUrl makes later redirect and error reloads
                    // target it instead of the original URL.
                    mWebUrl = permalink;
                    mWebView.loadUrl(permalink);
                });
            } else {
                try {
                    DownloadRecord post = PostParser.parsePost(html);
                    // With no video or image URL, the page may still be rendering, so another grab
                    // follows after the delay; this path repeats without a counter.
                    if (TextUtils.isEmpty(post.getVideoUrl()) && TextUtils.isEmpty(post.getImageUrl())) {
                        getWholeHtml();
                        return;
                    }
                    //caption为空时可能解析错了，再解析一次，最多三次
                    if (mRetryCount++ < 3 && TextUtils.isEmpty(post.getContent())) {
                        getWholeHtml();
                        return;
                    }
                    // A null listener means a post was already delivered, so late results from
                    // pending grabs are ignored.
                    if (mHtmlListener != null) {
                        if ((!TextUtils.isEmpty(mWebUrl) && mWebUrl.contains(SocialApp.FACEBOOK.getHost())) && html.contains("div class=\"_7nyo\"")) {
                            return;
                        }
                        // The listener is cleared before dismissing so onDismiss skips its dismiss
                        // callback.
                        mHtmlListener.receiveData(GsonHolder.getGson().toJson(post));
                        mHtmlListener = null;
                        dismissAllowingStateLoss();
                    }
                } catch (Exception e) {
                    // A parse exception ends this grab; another happens only when a matching page
                    // load finishes again.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Routes the back key and outside taps to the exit confirmation instead of closing directly.
     * It needs getDialog to be non-null, so initView calls it last.
     */
    private void initDialog() {
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {
            // On back release, the exit prompt appears while the overlay is visible; otherwise the
            // WebView goes back in its history. Returning false leaves default handling, which
            // with setCancelable(false) does not close the dialog.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {//点击返回键
                if (mLoadingLayout.getVisibility() == View.VISIBLE) {
                    showExit(false);
                    return true;
                } else if (mWebView.canGoBack()) {
                    mWebView.goBack();
                    return true;
                }
            }
            return false;
        });
        //点击dialog外部区域时确认退出
        getDialog().getWindow().getDecorView().setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Touches within the root view's bounds plus a margin (10 px left, right and top,
                // 20 px below) count as inside and do nothing. Every touch is consumed, since the
                // listener returns true.
                if (event.getX() >= -10 && event.getY() >= -10 &&
                        event.getX() < (mRootView.getWidth() + 10) && event.getY() < (mRootView.getHeight() + 20)) {//点在dialog内

                } else {//点在dialog外
                    showExit(false);
                }
            }
            return true;
        });
    }

    /**
     * The bridge and both clients are installed before the first loadUrl, so the first page's
     * callbacks are handled.
     */
    @Override
    public void initView() {
        this.mProgressBar = findView(R.id.pb_progress);
        this.mWebView = findView(R.id.web_view);
        this.mWebView.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mLoadingLayout = findView(R.id.fl_loading);

        WebSettings settings = mWebView.getSettings();
        WebSettingsConfigurator.configure(settings);

        // This name must match window.java_obj in the script built by getWholeHtml.
        this.mWebView.addJavascriptInterface(new Bridge(), "java_obj");
        this.mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                mProgressBar.setProgress(newProgress);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.tag("MtDownload").log("WebDialogFragment onPageStarted:" + url);
                // Each page start shows the overlay unless a login page was detected earlier.
                if (!mShowLogin)
                    mLoadingLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.tag("MtDownload").log("WebDialogFragment onPageFinished:" + url);
                // A login page is recognised when the URL has login.php?next= with refsrc=, or
                // /login with next=. Returning skips the HTML grab for that page.
                if ((url.contains("login.php?next=") && url.contains("refsrc=")) || (url.contains("/login") && url.contains("next="))) {
                    mShowLogin = true;
                    OopsDialog.show(getActivity(), new ConfirmListener() {
                        @Override
                        public void onCancel() {//不重试，显示退出dialog
                            showExit(true);
                        }

                        @Override
                        public void onConfirm(Object data) {//隐藏loading，显示webview
                            mLoadingLayout.setVisibility(View.GONE);
                        }
                    });
                    return;
                }
                if (!mShowLogin)
                    mLoadingLayout.setVisibility(View.VISIBLE);
                // A landing on the home feed or a login redirect means the post was not shown, so
                // mWebUrl is loaded again when it is set.
                if (!TextUtils.isEmpty(mWebUrl) && (url.contains("facebook.com/home.php") ||
                        url.contains("m.facebook.com/?_rdr") ||
                        url.contains("login.php&_rdr"))) {//跳转到home.php或者login.php时，重新加载post的url
                    mWebView.loadUrl(mWebUrl);
                    return;
                }
                try {
                    // Only URLs that SocialApp.findByText maps to FACEBOOK trigger a grab; an
                    // exception from the lookup is swallowed and the page stays under the overlay.
                    if (SocialApp.findByText(url) == SocialApp.FACEBOOK) {
                        mLoadingLayout.setVisibility(View.VISIBLE);
                        getWholeHtml();
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                StringBuilder sb = new StringBuilder("WebDialogFragment shouldOverrideUrlLoading:");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    sb.append(request.getUrl()).append("\n").append(request.getMethod()).append("\n");
                    appendHeaders(sb, request.getRequestHeaders());
                }
                Logger.tag("MtDownload").log(sb.toString());
                // When getHitTestResult is null, the current page reloads and this navigation is
                // cancelled; otherwise the default decision applies.
                if (null == view.getHitTestResult()) {
                    view.reload();
                    Logger.tag("MtDownload").log("WebDialogFragment shouldOverrideUrlLoading:reload");
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.tag("MtDownload").log("onReceivedError errorCode" + errorCode + " description:" + description + " failingUrl:" + failingUrl);
                // Only negative codes below -1 count as load failures that trigger a reload of
                // mWebUrl after mIntervalTime. The toast is shown once per dialog, even across
                // repeated retries.
                if (errorCode < -1) {
                    // Each qualifying error posts its own delayed reload, so several errors in one
                    // load schedule several reloads.
                    view.postDelayed(() -> view.loadUrl(mWebUrl), mIntervalTime);
                    if (!mRetryToast) {
                        mRetryToast = true;
                        Toaster.getInstance().showLong(R.string.tip_query_fail);
                    }
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // HTTP error statuses are only logged; they do not trigger a reload.
                StringBuilder sb = new StringBuilder("onReceivedHttpError code:" + errorResponse.getStatusCode());
                sb.append(" ReasonPhrase:" + errorResponse.getReasonPhrase());
                appendHeaders(sb, errorResponse.getResponseHeaders());
                Logger.tag("MtDownload").log("onReceivedHttpError" + sb.toString());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // The load is cancelled on any certificate error, and the error is only logged.
                handler.cancel();
                Logger.tag("MtDownload").log("onReceivedSslError errorCode" + error.getPrimaryError() + error.getUrl());
            }
        });

        mWebUrl = getArguments().getString(KEY_INTENT_URL);
        this.mWebView.loadUrl(mWebUrl);
        Logger.tag("MtDownload").log("mWebUrl:" + mWebUrl);
        initDialog();

    }

    /**
     * Appends one key：value line per header entry; a null map adds nothing.
     */
    private void appendHeaders(StringBuilder str, Map<String, String> map) {
        if (null != map) {
            for (String key : map.keySet()
                    ) {
                str.append(key + "：" + map.get(key) + "\n");
            }
        }
    }

    /**
     * @param hideLoading 取消退出时是否隐藏loading
     */
    private void showExit(boolean hideLoading) {
        ConfirmListener listener = new ConfirmListener() {
            @Override
            public void onCancel() {
                if (hideLoading) {
                    mLoadingLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onConfirm(Object data) {
                dismissAllowingStateLoss();
            }
        };
        InsApplication.getInsApplication().showConfirmDialog(getActivity(), R.string.text_confirm_stop_download, listener);
    }

    /**
     * The URL goes into the arguments for initView to read, while the listener is set directly on
     * the instance before dialogShow displays it under WEB_DIALOG.
     */
    public static WebDialogFragment show(Context activity, String htmlUrl, IHtmlListener htmlListener) {
        WebDialogFragment fragment = new WebDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_INTENT_URL, htmlUrl);
        fragment.setArguments(bundle);
        fragment.setHtmlListener(htmlListener);
        dialogShow(activity, fragment, WEB_DIALOG);
        return fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Non-null only when no post was delivered, so the listener gets either receiveData or
        // dismiss, never both.
        if (mHtmlListener != null) {
            mHtmlListener.dismiss();
        }
    }

    @Override
    public int getInflateResource() {
        return R.layout.web_fragment;
    }

    public void setHtmlListener(IHtmlListener htmlListener) {
        this.mHtmlListener = htmlListener;
    }
}
