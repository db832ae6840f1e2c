/*
 * Displays one of two bundled HTML documents, the user agreement or the privacy policy, chosen by
 * the "page" string extra of the starting intent, in a WebView with a matching title; the window
 * styling and density override match those of AboutActivity.
 */
package com.quanovia.book;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

public class AboutWebview extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_webview);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(0xFFEEEEEE);
        getWindow().setNavigationBarColor(0xFFEEEEEE);

        View view = getWindow().getDecorView();
        int vis = view.getSystemUiVisibility();
        vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        view.setSystemUiVisibility(vis);

        Intent intent = getIntent();
        // The extra must be present, since loadPage calls equals on it directly.
        String page = intent.getStringExtra("page");

        loadPage(page);
    }

    @Override
    public Resources getResources() {
        Resources resource = super.getResources();
        // Round the density to a multiple of 40 dpi derived from the horizontal dpi.
        DisplayMetrics dm = resource.getDisplayMetrics();
        // Same rounding as AboutActivity: xdpi 320 gives 320 / 40 + 0.5 = 8.5, truncated to 8, so
        // densityDpi is 320 and density 2.0.
        dm.densityDpi = (int)(dm.xdpi / 40 + 0.5) * 40;
        dm.density = dm.densityDpi / 160.0f;
        dm.scaledDensity = dm.density;
        return resource;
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

    public void loadPage(String page) {
        WebView webView = findViewById(R.id.web_view);

        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setInitialScale(Utils.getWebViewInitialScale(this));
        // Any other page value leaves the WebView empty and the title as laid out.
        if (page.equals("agreement")) {
            TextView title = findViewById(R.id.title);
            title.setText("用户协议");
            String data = Utils.loadAssetTxt(this, "about_agreement.html");
            // The asset-folder base URL lets relative links and images in the HTML resolve against
            // bundled assets.
            webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", null);
        } else if (page.equals("privacy")) {
            TextView title = findViewById(R.id.title);
            title.setText("隐私政策");
            String data = Utils.loadAssetTxt(this, "about_privacy.html");
            webView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", null);
        }
    }

    public void onBack(View v) {
        finish();
    }
}
