/*
 * Shows a web page in a full-screen WebView, taking the URL from the "url" extra that launch puts
 * in the intent. Before loading, it configures the WebView settings and registers the photoManager
 * JavaScript interface. It also turns on cookies and sets one cookie for the URL. Downloads are
 * rewritten into a URL that is loaded back into the same WebView. A loading overlay covers only
 * the first page load. The back key opens an exit dialog that either closes the activity or steps
 * back through the page history.
 */
package com.mt.downloader.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.WebSettingsConfigurator;
import app.util2.log.Logger;

import com.fbtake.downloader.R;
import com.mt.downloader.http.WebViewPhotoManageScriptInterface;
import com.mt.downloader.widget.BaseDialogFragment;
import com.mt.downloader.widget.ExitDialog;

public class WebActivity extends ParentActivity {

    private ViewGroup mLoadingLayout;
    private WebView mWebView;
    /**
     * Stays true until the first page finishes, so the overlay appears for the initial load but
     * not for later navigation.
     */
    private boolean isFirst = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setInitStatusBar(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_activity);

        String url = getIntent().getStringExtra("url");

        mWebView = findViewById(R.id.web_view);
        // Downloads are not saved directly: getBase64StringFromBlobUrl turns the download URL into
        // a URL that the same WebView then loads.
        mWebView.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimeType, contentLength) -> {
            mWebView.loadUrl(WebViewPhotoManageScriptInterface.getBase64StringFromBlobUrl(downloadUrl));
        });
        mLoadingLayout = findViewById(R.id.fl_loading);
        WebSettingsConfigurator.configure(mWebView.getSettings());
        // The blob download script hands its base64 data back to this interface.
        mWebView.addJavascriptInterface(new WebViewPhotoManageScriptInterface(this), "photoManager");

        // CookieSyncManager.getInstance throws unless createInstance has run first, so this call
        // must stay before the sync below.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // The cookie is set before loadUrl so that the first request for the page can carry it.
        cookieManager.setCookie(url, "name=xxx;age=18");
        CookieSyncManager.getInstance().sync();

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

                return super.onConsoleMessage(consoleMessage);
            }
        });
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                Logger.tag("MtDownload").log("WebDialogFragment onPageFinished:" + url);

                // Hides the overlay and clears isFirst, so later onPageStarted calls leave the
                // overlay hidden.
                mLoadingLayout.setVisibility(View.GONE);
                isFirst = false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                Logger.tag("MtDownload").log("WebDialogFragment onPageStarted:" + url);
                if (isFirst)
                    mLoadingLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                // When the WebView reports no hit test result, it reloads the current page and
                // returns true, which keeps it from following the request; otherwise default
                // handling loads the URL inside the WebView.
                if (view.getHitTestResult() == null) {
                    view.reload();
                    Logger.tag("MtDownload").log("WebDialogFragment shouldOverrideUrlLoading:reload");
                    return true;
                }
                Logger.tag("MtDownload").log("WebDialogFragment shouldOverrideUrlLoading:" + mWebView.getUrl());
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        mWebView.loadUrl(url);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a context that is not an
     * activity.
     */
    public static void launch(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here. Confirming the dialog finishes the activity;
        // cancelling goes back one page, or finishes when there is no history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.tag("MtDownload").log("WebDialogFragment onKeyDown:" + mWebView.getUrl());

            ExitDialog.show(this, 1, new BaseDialogFragment.ConfirmListener() {
                @Override
                public void onConfirm(Object data) {
                    finish();
                }

                @Override
                public void onCancel() {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        finish();
                    }
                }
            });
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
