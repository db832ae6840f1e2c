/*
 * Lists suggested websites in a WebView table and lets the user add them to WebsiteList. onCreate
 * shows the list cached in the external files list_websites, then a worker thread asks RequestAPIs
 * for a fresh list. A non-empty reply is written back to the cache, swapped into data on the UI
 * thread, and the page is rebuilt through MyHandler message 100. Each add link calls onAddWebsite
 * with its row index through the "activity" JavaScript bridge; that adds the site with an icon
 * picked from its URL, sets resultCode to 1 and refreshes the page. onHome saves websiteList only
 * when something was added.
 */
package com.quanovia.book;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AddWebsites extends Activity {

    private int resultCode;
    private WebView webView;
    /**
     * Bound to the main looper, so bridge calls from other threads can ask for a page rebuild with
     * message 100.
     */
    private Handler handler;
    private WebsiteList websiteList;
    /**
     * Row i of the page holds data.get(i); the list is replaced whole, never changed in place.
     */
    List<Website> data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_document_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(0xffeeeeee);
        getWindow().setNavigationBarColor(0xffeeeeee);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); //状态栏图标变成黑色，隐藏导航栏
        websiteList = WebsiteList.getInstance();
        handler = new MyHandler(this);
        // The cached list is read first so the page has content before the network answers; a
        // missing file gives an empty list.
        data = loadListWebsites(this);
        new Thread(() -> { // 在另一线程中取网站列表，收到后重新生成页面
            List<Website> list = RequestAPIs.getWebsites(MyPreferences.getInstance(this).get());
            // An empty reply keeps both the shown list and the cache file unchanged.
            if (list.size() > 0) {
                saveListWebsites(this, list);
                runOnUiThread(() -> {
                    // data is swapped on the UI thread before the rebuild message is sent, so
                    // loadHtml sees the new list.
                    data = list;
                    handler.sendEmptyMessage(100);
                });
            }
        }).start();
        resultCode = 0; //requires added counts > 0 to set as resultCode 1
        // Runs after data is set, because loadHtml reads it.
        loadPage();
    }

    @Override
    public Resources getResources()
    {
        final Resources resources = super.getResources();
        final DisplayMetrics dm = resources.getDisplayMetrics();
        // dpi
        dm.densityDpi = (int)(dm.xdpi/40 + 0.5) * 40;
        // Same rounding as in AddDocuments: densityDpi is xdpi rounded to a multiple of 40 (xdpi
        // 401 gives 400, density 2.5), and text ignores the font scale.
        dm.density = dm.densityDpi / 160f;
        dm.scaledDensity = dm.density;
        return resources;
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

    public void loadPage() {
        //返回按钮颜色
        final ColorStateList csl = new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_enabled }, //enabled
                        new int[] {-android.R.attr.state_enabled}, //disabled
                },
                new int[] {
                        0xff000000, //enabled
                        0xffcccccc, //disabled
                }
        );
        findViewById(R.id.home).setBackgroundTintList(csl);

        webView = findViewById(R.id.web_view);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER); // 去掉弹动效果
        webView.setInitialScale(50);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setJavaScriptEnabled(true); //启用js
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true); //启用html file://
        settings.setAllowUniversalAccessFromFileURLs(true); //可以访问http地址
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW); //同时访问http及https
        settings.setTextZoom(100);

        //js调用java
        webView.addJavascriptInterface(this, "activity");
        webView.setWebChromeClient(new WebChromeClient());
        // Page scripts reach onAddWebsite through the "activity" interface added above.
        webView.loadDataWithBaseURL("file:///android_asset/", loadHtml(), "text/html", "utf-8", null);
    }

    //========================================================================================================

    private String loadHtml() {
        //website_resources.html
        String source = Utils.loadAssetTxt(this, "website_resources.html");

        // One site per row with four cells, at least 8 rows; missing rows get four empty cells.
        StringBuilder table = new StringBuilder();
        int lines = 8; // 至少8行
        lines = Math.max(lines, data.size());
        for (int i = 0; i < lines; i++) {
            // zebra
            if (i % 2 == 0) {
                table.append("<tr>");
            } else {
                table.append("<tr class='alt'>");
            }
            if (i < data.size()) {
                Website web = data.get(i);
                table.append("<td style='text-align:left;'>").append(escapeHtml(web.name)).append("</td>");
                String link = web.url;
                // URLs longer than 21 characters are cut to 20 lowercased characters plus "…"; a
                // 21-character URL is shown whole and keeps its case.
                if (link.length() > 21) {
                    link = link.substring(0, 20).toLowerCase() + "…";
                }
                table.append("<td style='text-align:left;letter-spacing:0px;'>").append(escapeHtml(link)).append("</td>");
                table.append("<td>").append(escapeHtml(web.cate)).append("</td>");
                table.append("<td style='text-align:right;'>");
                // A site whose URL is already in websiteList gets a grey link with no click
                // handler, so it cannot be added twice from this page.
                if (websiteList.contain(web.url)) {
                    table.append("<a style='disabled:true;color:#999;'>添加</a>");
                } else {
                    // Only the row index goes into the script, so no string needs JS escaping;
                    // onAddWebsite looks the index up in data.
                    table.append("<a href='javascript:void(0)' onclick='activity.onAddWebsite(").append(i).append(")'>添加");
                    table.append("</a>");
                }
                table.append("</td>");
            } else {
                table.append("<td></td><td></td><td></td><td></td>");
            }
            table.append("</tr>");
        }

        return source.replace("replace", table.toString());
    }

    // 转义HTML特殊字符
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @JavascriptInterface
    public void onAddWebsite(int i) {
        // An index outside data is ignored.
        if (i >= 0 && i < data.size()) {
            Website web = data.get(i);
            // The icon file depends on which URL substring matches first; matched sites get
            // FAVOR_INIT, and all others get default.ico with FAVOR_UNINIT.
            if (web.url.contains("jccs.mypep.com.cn") || web.url.contains("book.pep.com.cn")) { // 人教教材
                websiteList.add(new WebsiteList.Website(web.name, web.url, "1700393618240.ico", WebsiteList.Website.FAVOR_INIT));
            } else if (web.url.contains("m.news.cn")) { // 新华网
                websiteList.add(new WebsiteList.Website(web.name, web.url, "1700393618241.ico", WebsiteList.Website.FAVOR_INIT));
            } else if (web.url.contains("www.people.com.cn")) { // 人民网
                websiteList.add(new WebsiteList.Website(web.name, web.url, "1700393618242.ico", WebsiteList.Website.FAVOR_INIT));
            } else if (web.url.contains("m.sm.cn")) {
                websiteList.add(new WebsiteList.Website(web.name, web.url, "1700393618243.ico", WebsiteList.Website.FAVOR_INIT));
            } else if (web.url.contains("m.qigushi.com")) {
                websiteList.add(new WebsiteList.Website(web.name, web.url, "1700393618237.ico", WebsiteList.Website.FAVOR_INIT));
            } else {
                websiteList.add(new WebsiteList.Website(web.name, web.url, "default.ico", WebsiteList.Website.FAVOR_UNINIT));
            }
            // resultCode 1 makes onHome save the list; the rebuild goes through handler because
            // this runs on a bridge thread.
            resultCode = 1;
            handler.sendEmptyMessage(100);
        }
    }

    /**
     * Overwrites the cache with one "cate,name,url" line per site and returns false on
     * IOException; the loader assumes cate and url hold no comma.
     */
    public boolean saveListWebsites(Context context, List<Website> data) {
        try {
            String path = context.getExternalFilesDir(null) + "/list_websites";
            File file = new File(path);
            file.createNewFile();
            FileWriter writer = new FileWriter(file);
            try {
                for (int i = 0; i < data.size(); i++) {
                    Website website = data.get(i);
                    String line = String.format("%s,%s,%s\n", website.cate, website.name, website.url);
                    writer.write(line);
                }
                writer.flush();
            } finally {
                writer.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Any IOException, a missing file included, is swallowed, and the lines read so far are
     * returned.
     */
    public List<Website> loadListWebsites(Context context) {
        List<Website> data = new ArrayList<>();
        try {
            final String path = context.getExternalFilesDir(null) + "/list_websites";
            FileInputStream inputStream = new FileInputStream(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0) continue;
                    String[] array = line.split(",");
                    if (array.length >= 3) { // cate,name,url; 名称中的逗号使字段多于三个
                        String name = line.substring(array[0].length() + 1, line.lastIndexOf(','));
                        data.add(new Website(array[0], name, array[array.length - 1]));
                    }
                }
            } finally {
                reader.close();
                inputStream.close();
            }
        } catch (IOException e) {}
        return data;
    }

    //========================================================================================================

    public void onHome(View view) { //返回主页
        // Returns resultCode and writes websiteList to storage only when a site was added.
        setResult(resultCode);
        if (resultCode == 1) {
            websiteList.saveWebsite(this);
        }
        finish();
    }

    //============================================================================================

    static class MyHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep a finished activity from being
         * collected.
         */
        private final WeakReference<AddWebsites> weakRef;

        MyHandler(AddWebsites addWebsites) {
            super(Looper.getMainLooper());
            weakRef = new WeakReference<>(addWebsites);
        }

        @Override
        public void handleMessage(Message msg) {
            AddWebsites addWebsites = weakRef.get();
            switch (msg.what) {
                case 100:
                    // Rebuilds the whole page from the current data, so newly added sites show the
                    // grey link.
                    addWebsites.webView.loadDataWithBaseURL("file:///android_asset/", addWebsites.loadHtml(), "text/html", "utf-8", null);
                    break;
            }
        }
    }

    /**
     * One row of the list, from the server or from the cache file; cate is the category shown in
     * the third column.
     */
    static class Website {
        public final String cate; // 网站分类
        public final String name;
        public final String url;

        Website(String cate, String name, String url) {
            this.cate = cate;
            this.name = name;
            this.url = url;
        }
    }

}
