/*
 * Shows one web page, passed in through intent extras, on a toolbar screen. The WebView is built
 * in code and added to a frame from the layout. start puts the "title" and "url" extras into the
 * intent. onCreate reads them, inflates the layout, sets up the WebView and then loads the page.
 * PageClient and ChromeClient react to load events by switching the progress bar and the error
 * view; PageClient reaches the activity through a weak reference, while ChromeClient holds a
 * strong one. onDestroy detaches the WebView and destroys it.
 */
package com.xxx.czean.mazzer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.xxx.czean.mazzer.base.ToolbarActivity;
import com.xxx.czean.mazzer.device.SystemUtils;

import java.lang.ref.WeakReference;

public class WebViewActivity extends ToolbarActivity {

    private FrameLayout webLayout;
    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout errorLayout;

    private String url;

    public static void start(Context context, String title, String url) {
        Intent intent = new Intent(context.getApplicationContext(), WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        // A context that is not an Activity has no task to launch into, so NEW_TASK is needed to
        // start the screen from it.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // With no "url" extra the screen closes at once, and webView stays null for onDestroy.
        if (extras == null || !extras.containsKey("url")) {
            finish();
        } else {
            url = extras.getString("url");

            // An empty url leaves the activity open with no layout, no WebView and no title set.
            if (!TextUtils.isEmpty(url)) {
                SystemUtils.setLayoutStableFlag(this);

                // This also runs ToolbarActivity's toolbar setup, and it must come before the
                // findViewById lookups below.
                setContentView(R.layout.webview_activity);
                webLayout = findViewById(R.id.web_layout);
                progressBar = findViewById(R.id.web_progress_bar);
                errorLayout = findViewById(R.id.ll_error_tips);
                // setupWebView needs webLayout to be assigned, and loadPage needs the webView that
                // setupWebView creates.
                setupWebView();
                loadPage();

                setTitle(extras.getString("title"));
            }
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWebView() {
        // Built from the application context instead of this activity and filled to the frame's
        // size below.
        webView = new WebView(getApplicationContext());
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webLayout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        settings.setSaveFormData(true);
        settings.setSavePassword(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        settings.setDomStorageEnabled(true);

        // The app cache limit is 8 * 1024 * 1024 = 8,388,608 bytes (8 MiB), kept in the app's
        // cache directory.
        settings.setAppCacheMaxSize(8 * 1024 * 1024);
        settings.setAppCachePath(this.getApplicationContext().getCacheDir().getAbsolutePath());

        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.setWebViewClient(new PageClient(this));
        webView.setWebChromeClient(new ChromeClient(this));
    }

    private void loadPage() {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onDestroy() {
        // webView is null when onCreate returned early, and then there is nothing to tear down.
        if (webView != null) {
            SystemUtils.removeJavascriptInterfaces(webView);

            webView.setWebChromeClient(null);
            // The view is taken out of the hierarchy before it stops loading and is destroyed.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }

            webView.stopLoading();
            webView.removeAllViews();

            webView.destroy();
        }

        super.onDestroy();
    }

    class PageClient extends WebViewClient {
        WeakReference<WebViewActivity> activityRef;

        PageClient(WebViewActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            return null;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            WebViewActivity activity = activityRef.get();
            if (activity != null) {
                activity.progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            WebViewActivity activity = activityRef.get();
            if (activity != null) {
                activity.progressBar.setVisibility(View.GONE);
            }
        }

        /**
         * On a load error the page is swapped for errorLayout and the spinner is hidden.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            WebViewActivity activity = activityRef.get();
            if (activity != null) {
                activity.errorLayout.setVisibility(View.VISIBLE);
                if (activity.webView != null) {
                    activity.webView.setVisibility(View.GONE);
                }

                activity.progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL error cancels the load instead of proceeding.
            if (handler != null) {
                handler.cancel();
            }
        }
    }

    class ChromeClient extends WebChromeClient {
        final WebViewActivity activity;

        ChromeClient(WebViewActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar is hidden, which overlaps with onPageFinished; whichever fires first
            // hides it.
            if (newProgress == 100) {
                activity.progressBar.setVisibility(View.GONE);
            }

            super.onProgressChanged(view, newProgress);
        }
    }
}
