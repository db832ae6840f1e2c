/*
 * Screen that browses one website in a WebView and can add the page being shown to the home page's
 * website list. onCreate gives the start URL a scheme and calls loadPage, which styles the back
 * button and sets up the WebView; its client turns the back button on at the first link the user
 * follows. onAddWebsite shows a dialog that adds the page to the shared WebsiteList and sets
 * resultCode. onHome saves the list only when something was added, then returns resultCode to the
 * caller.
 */
package com.quanovia.book;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

/**
 * Browses one website, started with the extra "url": a stored website (without a scheme) or a
 * link of the home page (with one). Adding the current page to the website list returns 1.
 */
public class WebActivity extends Activity {

    /**
     * Stays 0 until onAddWebsite adds a site, then becomes 1; onHome both decides whether to save
     * and reports this value.
     */
    private int resultCode = 0;
    private WebView webView;
    private Button backward;
    private String url;

    // 存储的网址不带协议头，打开时补上
    static String prefix(String url) {
        return url.contains("://") ? "" : "https://";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_activity);

        // The flag lets the window colour the status and navigation bars; the light-status-bar
        // flag switches the status icons to dark so they show on the light grey.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(0xffeeeeee);
        getWindow().setNavigationBarColor(0xffeeeeee);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        url = getIntent().getStringExtra("url");
        // The prefixed URL is kept in the field, because onAddWebsite falls back to it when the
        // WebView has no current URL yet.
        url = prefix(url) + url;
        loadPage();
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        // Rounds xdpi to the nearest multiple of 40 and derives density from it: an xdpi of 420
        // gives (int)(10.5 + 0.5) * 40 = 440 dpi and a density of 440 / 160 = 2.75. The metrics
        // object is changed in place on every call.
        dm.densityDpi = (int)(dm.xdpi/40+0.5)*40;
        dm.density = dm.scaledDensity = dm.densityDpi/160f;
        return res;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Lifecycle.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Lifecycle.onStop(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadPage() {
        // The back button's text is black while enabled and light grey while disabled.
        ColorStateList colors = new ColorStateList(
                new int[][]{
                        new int[] {android.R.attr.state_enabled},
                        new int[] {-android.R.attr.state_enabled},
                },
                new int[]{ 0xff000000, 0xffcccccc }
        );

        backward = findViewById(R.id.backward);
        backward.setTextColor(colors);
        // Back starts disabled; only a navigation reported by shouldOverrideUrlLoading turns it
        // on.
        backward.setEnabled(false);

        webView = findViewById(R.id.web_view);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The 50% start scale works with the wide viewport and overview mode set below to fit
        // pages on screen.
        webView.setInitialScale(50);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // A fixed text zoom of 100 keeps the system font size from scaling page text.
        settings.setTextZoom(100);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning the superclass result lets the WebView load the link itself; the
                // client only watches navigation here.
                if (!backward.isEnabled()) backward.setEnabled(true);
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        webView.loadUrl(url);
    }

    public void onBack(View view) {
        if (webView.canGoBack()) {
            // If no entry exists two steps back, this goBack reaches the first page, so the button
            // is disabled beforehand: with a history of A then B, going back from B to A turns it
            // off.
            if (!webView.canGoBackOrForward(-2)) backward.setEnabled(false);
            webView.goBack();
        } else {
            backward.setEnabled(false);
        }
    }

    // 把当前页面添加到主页的网站列表
    public void onAddWebsite(View view) {
        // Before any page has loaded, getUrl may be null, so the URL the screen was opened with is
        // used.
        String current = webView.getUrl() != null ? webView.getUrl() : url;
        // 与网站列表一样，不保存 https 协议头
        if (current.startsWith("https://")) current = current.substring(8);
        final String site = current;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        @SuppressLint("InflateParams")
        View content = getLayoutInflater().inflate(R.layout.edit_website_dialog, null);
        builder.setView(content).setCancelable(false);
        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        // The width is set to fill the screen before show, so the dialog spans the window apart
        // from the 12-pixel side padding.
        window.getDecorView().setPadding(12, 0, 12, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.show();

        // The views are looked up after show, when the dialog's content has been installed.
        EditText editLabel = dialog.findViewById(R.id.edit_label);
        EditText editUrl = dialog.findViewById(R.id.edit_url);
        editLabel.setText(webView.getTitle());
        editUrl.setText(site);

        dialog.findViewById(R.id.button_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.button_ok).setOnClickListener(v -> {
            String label = editLabel.getText().toString();
            // An empty label keeps the dialog open and moves focus to the label field.
            if (label.length() == 0) {
                editLabel.requestFocus();
                return;
            }

            WebsiteList websiteList = WebsiteList.getInstance();
            // For a duplicate, the URL field shows a red notice and OK is disabled for one second;
            // then the field shows the site again and OK works again.
            if (websiteList.contain(site)) {
                // 已经存在，提示后恢复
                editUrl.setText("此网址已经存在");
                editUrl.setTextColor(Color.RED);
                v.setEnabled(false);
                editUrl.postDelayed(() -> {
                    editUrl.setText(site);
                    editUrl.setTextColor(0xff000000);
                    v.setEnabled(true);
                }, 1000);
                return;
            }

            // The new entry starts with the default icon and FAVOR_UNINIT; it lives only in memory
            // until onHome saves the list.
            websiteList.add(new WebsiteList.Website(label, site, "default.ico", WebsiteList.Website.FAVOR_UNINIT));
            resultCode = 1;
            dialog.dismiss();
        });
    }

    public void onHome(View view) {
        if (resultCode == 1) {
            // The list is written only when something was added during this visit; the result code
            // tells the caller whether the list changed.
            WebsiteList.getInstance().saveWebsite(this);
        }
        setResult(resultCode);
        finish();
    }
}
