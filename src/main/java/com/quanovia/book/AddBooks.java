/*
 * Shows a WebView home page built from an asset HTML template, with one table of book sites
 * fetched off the UI thread and one of the user's own sites read from a local file of "name,url"
 * lines. Script in the page reaches the activity through the "activity" interface to start
 * searches, open the site editor or hand over page markup; the calls that touch the WebView go
 * through a Handler using message codes 256 to 258, so the work runs on the UI thread. Dialogs let
 * the user add the current page as a book through online.saveFirstChapter, save a new site, or
 * reorder and delete saved sites. The editor's changes are written back to the file, and the home
 * page is rebuilt from it. The fields data, selected and updated are shared by the editor dialog
 * and its buttons. html holds the last markup sent by the page.
 */
package com.quanovia.book;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

public class AddBooks extends Activity {

    /**
     * Immutable pair of a display name and a link, used for both the fetched list and the user's
     * file.
     */
    static class NameUrl {
        public final String name;
        public final String url;
        NameUrl(String name, String url) {
            this.name = name; this.url = url;
        }
    }

    /**
     * Stays 0 unless saveFirstChapter reports OK, which sets it to 1; onHome passes it to
     * setResult.
     */
    private int resultCode = 0;
    private WebView webView;
    private ImageView backward;
    private ImageView orientation;
    private BookOnline online;
    /**
     * Markup of the current page, delivered later by getHtmlByJs; onAddBook sets it to null when
     * the page is not http(s).
     */
    private String html;
    /**
     * Only used to derive row padding in the site editor (scale/50).
     */
    private int scale;
    /**
     * Dialog width in density-independent units, multiplied by density in onCreate, so 440 becomes
     * 1100 px at density 2.5; used to center the add dialogs.
     */
    private int dialogWidth = 440;
    /**
     * The user's saved sites in file order; loadHtml reloads it, the editor reorders it or removes
     * items, and saveBookSites writes it back.
     */
    ArrayList<NameUrl> data = new ArrayList<>();
    /**
     * Index into data of the item highlighted in the editor; reset to 0 when the dialog opens and
     * after a delete.
     */
    private int selected = 0;
    /**
     * Set by any edit in the editor; the close button saves and rebuilds the page only when it is
     * true.
     */
    private boolean updated = false;
    /**
     * Starts empty, so the first render shows only blank rows until the fetch completes and
     * replaces it on the UI thread.
     */
    private List<NameUrl> builtIn = new ArrayList<>();   // 服务器的书源，在另一线程中取得

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_book_activity);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(0xffeeeeee);
        getWindow().setNavigationBarColor(0xffeeeeee);
        // Light status bar gives dark icons on the light bars; the navigation bar stays hidden
        // until swiped in.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );

        // Runs before the fetch thread starts, so backward exists when the callback reads it and
        // the first page is built with an empty builtIn.
        loadPage();
        new Thread(() -> { // 在另一线程中取书源列表，收到后重新生成首页
            List<NameUrl> sites = RequestAPIs.getBookSites();
            runOnUiThread(() -> {
                builtIn = sites;
                // Rebuild only while back is disabled, meaning the generated home page is still
                // showing; otherwise the user's browsing is left alone and the new list appears on
                // the next rebuild.
                if (!backward.isEnabled()) handler.sendEmptyMessage(258);
            });
        }).start();

        online = new BookOnline(this);
        html = null;
        // 缩放尺寸
        dialogWidth *= getResources().getDisplayMetrics().density;
    }

    @Override 
    public Resources getResources() {
        // Replaces the density with one derived from the physical horizontal dpi, rounded to a
        // multiple of 40: xdpi 401.3 gives (int)(10.03+0.5)=10, so 400 dpi and density 2.5. This
        // mutates the shared metrics, so every later size conversion in this activity uses it.
        Resources res = super.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        dm.densityDpi = (int)(dm.xdpi/40+0.5)*40;
        dm.density = dm.scaledDensity = dm.densityDpi/160f;
        return res; 
    }

    @Override protected void onStart() {
        super.onStart();
        Lifecycle.onStart(this);
    }

    @Override protected void onStop() {
        super.onStop();
        Lifecycle.onStop(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadPage() {
        // Black when enabled, light grey when disabled, so disabled toolbar icons appear greyed.
        ColorStateList colors = new ColorStateList(
                new int[][]{
                        new int[] {android.R.attr.state_enabled},
                        new int[] {-android.R.attr.state_enabled},
                },
                new int[]{ 0xff000000, 0xffcccccc }
        );

        backward = findViewById(R.id.backward);
        backward.setBackgroundTintList(colors);
        // Back and orientation start disabled; they are enabled once the user leaves the generated
        // home page and disabled again on returning to it.
        backward.setEnabled(false);

        orientation = findViewById(R.id.screen_orientation);
        orientation.setBackgroundTintList(colors);
        orientation.setEnabled(false);

        findViewById(R.id.add_book).setBackgroundTintList(colors);
        findViewById(R.id.add_site).setBackgroundTintList(colors);
        findViewById(R.id.home).setBackgroundTintList(colors);

        scale = Utils.getWebViewInitialScale(this);
        webView = findViewById(R.id.web_view);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // 50 percent initial zoom; the scale field read just above does not feed this call.
        webView.setInitialScale(50);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setTextZoom(100);

        // Exposes this activity to page script as window.activity. Only @JavascriptInterface
        // methods are callable, and they run on a WebView thread, not the UI thread.
        webView.addJavascriptInterface(this, "activity");
        webView.setWebViewClient(new WebViewClient() {
            // FONTOON must be tested first because it also starts with "http". Its pages get
            // REMOVE_ADS at 300, 600 and 1200 ms to catch elements inserted late. Any other
            // http(s) page gets JS_FIX at once and again after 1 s.
            private void process(WebView view, String url) {
                if (url.startsWith(FONTOON)) {
                    // 去除广告
                    view.postDelayed(() -> view.loadUrl("javascript:(" + REMOVE_ADS + ")();"), 300);
                    view.postDelayed(() -> view.loadUrl("javascript:(" + REMOVE_ADS + ")();"), 600);
                    view.postDelayed(() -> view.loadUrl("javascript:(" + REMOVE_ADS + ")();"), 1200);
                } else if (url.startsWith(HTTP)) {
                    // 去除广告
                    view.loadUrl("javascript:(" + JS_FIX + ")();");
                    view.loadUrl("javascript:setTimeout(" + JS_FIX + ", 1000);");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Any link navigation means the user has left the home page, so back and rotation
                // become usable.
                if (!backward.isEnabled()) backward.setEnabled(true);
                if (!orientation.isEnabled()) orientation.setEnabled(true);
                process(view, request.getUrl().toString());
                // The default result lets the WebView load the URL itself.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // process also runs at navigation start, so the scripts can run twice per page;
                // this call acts on the loaded document.
                process(view, url);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
            }

            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Requests to the listed hosts get an empty response with no type, encoding or
                // body, so they are never fetched; all others load normally.
                if (url.startsWith("https://www.googletagmanager.com")
                        || url.startsWith("https://hm.baidu.com")
                        || url.startsWith("https://js.123ylk3q.cc")
                        || url.contains("vjhibht.com")
                        || url.contains("saitgys.com"))
                    return new WebResourceResponse(null, null, null);
                else
                    return super.shouldInterceptRequest(view, request);
            }

        });

        // The asset base URL makes relative links in the template resolve to app assets.
        webView.loadDataWithBaseURL("file:///android_asset/", loadHtml(), "text/html", "utf-8", null);
    }

    /**
     * Reads the template, reloads data from the file, and fills placeholder replace_1 with the
     * builtIn table and replace_2 with the user table. Because data is reread each time, it
     * matches the file after every rebuild.
     */
    private String loadHtml() {
        String html = Utils.loadAssetTxt(this, "book_resources.html");

        // Cleared first so repeated calls do not duplicate entries.
        data.clear();
        try {
            String file = getExternalFilesDir(null) + "/my_booksites";
            if (new File(file).exists()) {
                InputStream is = new FileInputStream(file);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                String line;
                while((line = bufferedReader.readLine()) != null) {
                    String[] datum = line.trim().split(",", 2);   // 网址中可含逗号
                    if (datum.length == 2) data.add(new NameUrl(datum[0], datum[1]));
                }
                is.close();
            }
        } catch (IOException e) {
        }

        {
            // Rows = ceil(n/3) via (n+2)/3, at least 2: 7 sites gives 9/3=3 rows, and 0 sites
            // gives 2 empty rows.
            int lines = Math.max(2, (builtIn.size()+2)/3);
            StringBuilder buff = new StringBuilder();
            for (int i = 0; i < lines; ++i) {
                // Odd rows get class 'alt' so the template can stripe them.
                if (i%2==0) buff.append("<tr>");
                else buff.append("<tr class='alt'>");

                for (int j = 0; j < 3; ++j) {
                    buff.append("<td>");
                    // Cells fill row by row; positions past the end stay empty.
                    int index = i*3+j;
                    if (index < builtIn.size()) {
                        NameUrl site = builtIn.get(index);
                        // target='_self' keeps the link in this WebView, so
                        // shouldOverrideUrlLoading sees it and enables back.
                        buff.append("<a href='").append(site.url).append("' target='_self'>").append(site.name).append("</a>");
                    }
                    buff.append("</td>");
                }

                buff.append("</tr>");
            }

            // String.replace substitutes every occurrence of the placeholder.
            html = html.replace("replace_1", buff.toString());
        }

        {
            // At least 4 rows here: 13 sites gives 15/3=5 rows, and 2 sites gives 4 rows.
            int lines = Math.max(4, (data.size()+2)/3);
            StringBuilder buff = new StringBuilder();
            for (int i = 0; i < lines; ++i) {
                if (i%2==0) buff.append("<tr>");
                else buff.append("<tr class='alt'>");

                for (int j = 0; j < 3; ++j) {
                    buff.append("<td>");
                    int index = i*3+j;
                    if (index < data.size()) {
                        NameUrl site = data.get(index);
                        buff.append("<a href='").append(site.url).append("' target='_self'>").append(site.name).append("</a>");
                    }
                    buff.append("</td>");
                }

                buff.append("</tr>");
            }

            html = html.replace("replace_2", buff.toString());
        }

        return html;
    }

    /**
     * Append mode adds one "name,url" line and creates the file if absent; I/O errors are silently
     * dropped.
     */
    private void saveBookSite(String name, String url) {
        try {
            String file = getExternalFilesDir(null) + "/my_booksites";
            File f = new File(file);
            FileWriter fw = new FileWriter(f, true);
            fw.write(name);
            fw.write(",");
            fw.write(url);
            fw.write("\n");
            fw.flush();
            fw.close();
        } catch (IOException e) {
        }
    }

    /**
     * Overwrites the whole file in the list's current order, which is the order loadHtml reads
     * back.
     */
    private void saveBookSites(ArrayList<NameUrl> sites) {
        try {
            String file = getExternalFilesDir(null) + "/my_booksites";
            File f = new File(file);
            FileWriter fw = new FileWriter(f);
            for (int i = 0; i < sites.size(); ++i) {
                NameUrl site = sites.get(i);
                fw.write(site.name);
                fw.write(",");
                fw.write(site.url);
                fw.write("\n");
            }
            fw.flush();
            fw.close();
        } catch (IOException e) {
        }
    }

    /**
     * Called from the script onAddBook injects; the OK handler reads the field at click time, so
     * it passes whatever arrived last.
     */
    @JavascriptInterface
    public void getHtmlByJs(String html) {
        this.html = html;
    }

    @JavascriptInterface
    public void onSearch1(String name) {
        // Runs on a WebView thread; the message hands the text to the handler so loadUrl runs on
        // the UI thread.
        Message msg = new Message();
        msg.what = 256;
        msg.obj = name;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void onSearch2(String name) {
        // Same as onSearch1 but with code 257, which adds a different keyword to the query.
        Message msg = new Message();
        msg.what = 257;
        msg.obj = name;
        handler.sendMessage(msg);
    }

    @JavascriptInterface
    public void onEditBookSites() {
        if (Looper.myLooper() != Looper.getMainLooper()) { // 由WebView的线程调用时，转到UI线程中创建对话框
            // Re-enters on the UI thread and returns, so the dialog is built only once.
            runOnUiThread(this::onEditBookSites);
            return;
        }
        @SuppressLint("InflateParams")
        View view = getLayoutInflater().inflate(R.layout.edit_booksite_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        // Not cancelable, so only the close button dismisses it, and only that button saves
        // changes.
        builder.setView(view).setCancelable(false);
        AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        window.getDecorView().setPadding(12, 0, 12, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Each opening highlights the first item and starts with no pending changes.
        selected = 0;
        updated = false;

        setItems(view);
        setOperators(view, dialog);

        dialog.show();
    }

    /**
     * Rebuilds the table with three names per row; a row is attached when full or at the last
     * item. With 5 items, row one is added at i=2 and row two at i=4. Rows after the first get
     * vertical padding of scale/50.
     */
    private void setItems(View view) {
        final TableLayout layout = view.findViewById(R.id.table_layout);
        layout.removeAllViews();
        // An empty list leaves the table empty.
        if (data.size() == 0) return;

        final int padding = scale/50;

        TableRow row = new TableRow(this);
        for (int i = 0; i < data.size(); ++i) {
            NameUrl site = data.get(i);

            TextView text = new TextView(view.getContext());
            text.setTextSize(18);
            text.setText(site.name);
            text.setGravity(Gravity.CENTER);
            text.setLetterSpacing(-0.04f);
            text.setTextColor(i==selected ? 0xff0000ff : 0xff000000);
            // Walks every cell row by row, counting, so selected becomes the clicked cell's
            // position in data; this relies on cells being laid out in data order. All other cells
            // turn black.
            text.setOnClickListener(w -> {
                TextView me = (TextView) w;
                me.setTextColor(0xff0000ff);
                int index = 0;
                for (int x = 0; x < layout.getChildCount(); ++x) {
                    TableRow line = (TableRow) layout.getChildAt(x);
                    for (int y = 0; y < line.getChildCount(); ++y) {
                        TextView txt = (TextView) line.getChildAt(y);
                        if (txt == me) {
                            selected = index;
                        } else {
                            txt.setTextColor(0xff000000);
                        }
                        ++index;
                    }
                }
                updateOperators(view);
            });

            row.addView(text);

            // Attach the row after every third item or after the last one.
            if ((i+1)%3==0 || i+1==data.size()) {
                layout.addView(row);
                if (i+1 < data.size()) {
                    row = new TableRow(this);
                    row.setPadding(0, padding, 0, padding);
                }

            }
        }
    }

    /**
     * Builds move-earlier, move-later, delete and close buttons separated by weighted spacers.
     * updateOperators finds the first three at child indexes 0, 2 and 4, so the add order must
     * stay.
     */
    private void setOperators(View view, Dialog dialog) {
        ColorStateList colors = new ColorStateList(
                new int[][]{
                        new int[] {android.R.attr.state_enabled},
                        new int[] {-android.R.attr.state_enabled},
                },
                new int[]{ 0xff000000, 0xffcccccc }
        );

        LinearLayout operators = view.findViewById(R.id.operators);
        operators.removeAllViews();

        TextView backward1 = new TextView(this);
        backward1.setTextSize(18);
        backward1.setText("前移");
        backward1.setGravity(Gravity.CENTER_VERTICAL);

        {
            Drawable drawable = getDrawable(R.drawable.backward2);
            // Icon scaled to 20/24 of its intrinsic size (48 px becomes 40 px); close uses 18/24.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth()*20/24, drawable.getIntrinsicHeight()*20/24);
            DrawableCompat.setTintList(drawable, colors);
            backward1.setCompoundDrawables(drawable, null, null, null);
        }

        backward1.setTextColor(colors);

        // Initial state only; the listener still checks bounds, since the selection changes while
        // the dialog is open.
        if (data.size() == 0 || selected == 0) backward1.setEnabled(false);
        backward1.setOnClickListener(v -> {
            if (selected > 0 && selected < data.size()) {
                // Swap with the previous item; selected follows it, so repeated taps keep moving
                // it: from 2, swap(1,2) and selected becomes 1.
                Collections.swap(data, selected-1, selected);
                --selected;
                updated = true;
                setItems(view);
                updateOperators(view);
            }
        });

        TextView forward2 = new TextView(this);
        forward2.setTextSize(18);
        forward2.setText("后移");
        forward2.setGravity(Gravity.CENTER_VERTICAL);

        {
            Drawable drawable = getDrawable(R.drawable.forward);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth()*20/24, drawable.getIntrinsicHeight()*20/24);
            DrawableCompat.setTintList(drawable, colors);
            forward2.setCompoundDrawables(drawable, null, null, null);
        }

        forward2.setTextColor(colors);

        if (data.size() == 0 || selected+1 == data.size()) forward2.setEnabled(false);
        forward2.setOnClickListener(v -> {
            if (selected+1 < data.size()) {
                // Swap with the next item and follow it, so the last item cannot move further.
                Collections.swap(data, selected, selected+1);
                ++selected;
                updated = true;
                setItems(view);
                updateOperators(view);
            }
        });

        TextView delete = new TextView(this);
        delete.setTextSize(18);
        delete.setText("删除");
        delete.setGravity(Gravity.CENTER_VERTICAL);

        {
            Drawable drawable = getDrawable(R.drawable.delete);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth()*20/24, drawable.getIntrinsicHeight()*20/24);
            DrawableCompat.setTintList(drawable, colors);
            delete.setCompoundDrawables(drawable, null, null, null);
        }

        delete.setTextColor(colors);

        // With an empty list no listener is attached; data cannot grow while the dialog is open.
        if (data.size() == 0) delete.setEnabled(false);
        else delete.setOnClickListener(v -> {
            if (selected < data.size()) {
                data.remove(selected);
                // After removal the highlight returns to the first item.
                selected = 0;
                updated = true;
                setItems(view);
                updateOperators(view);
            }
        });

        TextView close = new TextView(this);
        close.setTextSize(18);
        close.setText("关闭");
        close.setGravity(Gravity.CENTER_VERTICAL);

        {
            Drawable drawable = getDrawable(R.drawable.cancel);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth()*18/24, drawable.getIntrinsicHeight()*18/24);
            DrawableCompat.setTintList(drawable, colors);
            close.setCompoundDrawables(drawable, null, null, null);
        }

        close.setTextColor(colors);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Unchanged lists skip the write. Otherwise the file is rewritten, and message 258
                // rebuilds the home page, which rereads the file.
                if (updated) {
                    updated = false;
                    saveBookSites(data);

                    handler.sendEmptyMessage(258);
                }
            }
        });

        // Zero size with weight 1 makes the spacers share the leftover width equally; the three
        // spacers share this params object.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
        params.weight = 1;

        View space1 = new View(view.getContext());
        space1.setLayoutParams(params);
        View space2 = new View(view.getContext());
        space2.setLayoutParams(params);
        View space3 = new View(view.getContext());
        space3.setLayoutParams(params);

        operators.addView(backward1);
        operators.addView(space1);
        operators.addView(forward2);
        operators.addView(space2);
        operators.addView(delete);
        operators.addView(space3);
        operators.addView(close);
    }

    /**
     * Recomputes enabled states after a selection or list change: earlier needs selected in
     * 1..size-1, later needs selected+1 < size, delete needs a non-empty list.
     */
    private void updateOperators(View view) {
        LinearLayout operators = view.findViewById(R.id.operators);
        View backward = operators.getChildAt(0);
        backward.setEnabled(selected > 0 && selected < data.size());
        View forward = operators.getChildAt(2);
        forward.setEnabled(selected+1 < data.size());
        View delete = operators.getChildAt(4);
        delete.setEnabled(data.size() > 0);
    }

    public void onBack(View view) {
        boolean check = true;
        if (webView.canGoBack()) {
            // check stays true only if no entry lies two steps back, so this back reaches the
            // first page. With history [home, A] the buttons reset; with [home, A, B] they stay
            // enabled. With no history check stays true as well.
            check = !webView.canGoBackOrForward(-2);
            webView.goBack();
        }
        if (check) {
            backward.setEnabled(false);
            // Returning home forces portrait and locks the orientation button.
            if (getRequestedOrientation() == SCREEN_ORIENTATION_LANDSCAPE) setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
            orientation.setEnabled(false);
        }
    }

    public void onAddBook(View view) {
        String url = webView.getUrl();
        // For web pages, asks the page to send its markup through getHtmlByJs; otherwise html is
        // cleared so older markup is not reused.
        if (url != null && url.startsWith(HTTP))
            webView.loadUrl("javascript:window.activity.getHtmlByJs(document.getElementsByTagName('html')[0].innerHTML);");
        else
            html = null;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        @SuppressLint("InflateParams")
        View content = getLayoutInflater().inflate(R.layout.add_book_dialog, null);
        builder.setView(content).setCancelable(false);
        AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        // 左右留出部分以缩放
        int margin = Math.max(12, getWindow().getDecorView().getWidth() - dialogWidth) / 2;
        // Margin = max(12, screen width - dialogWidth)/2: width 1600 with dialogWidth 1100 gives
        // 250 px per side; width 1080 gives max(12,-20)/2 = 6 px.
        window.getDecorView().setPadding(margin, 0, margin, 0);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();

        // Lookups come after show(), once the dialog's content has been installed.
        EditText editName = dialog.findViewById(R.id.edit_name);
        editName.setText("");

        EditText editUrl = dialog.findViewById(R.id.edit_url);
        WebView web = findViewById(R.id.web_view);
        if (web.getUrl().startsWith(HTTP)) {
            editUrl.setText(web.getUrl());
            editUrl.setEnabled(false);
        } else {
            editUrl.setText("https://");
        }

        dialog.findViewById(R.id.button_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.button_ok).setOnClickListener(v -> {
            // Name must be non-empty and URL at least 10 characters; the failing field gets focus
            // and the dialog stays open.
            if (editName.getText().length() == 0) {
                editName.requestFocus();
                return;
            }
            if (editUrl.getText().length() < 10) {
                editUrl.requestFocus();
                return;
            }
            // Inputs and both buttons are locked while the request runs, so it cannot be sent
            // twice.
            if (editName.isEnabled()) editName.setEnabled(false);
            if (editUrl.isEnabled()) editUrl.setEnabled(false);
            Button cancel = dialog.findViewById(R.id.button_cancel);
            cancel.setEnabled(false);
            Button ok = dialog.findViewById(R.id.button_ok);
            ok.setText("添加中···");
            ok.setTextColor(0xff0000ff);
            ok.setEnabled(false);

            // Needed because the site file splits each line at its first comma.
            String name = editName.getText().toString().replace(",", "，");   // 逗号改为全角字符
            String bookUrl = editUrl.getText().toString();
            online.saveFirstChapter(name, bookUrl, html, state -> {
                // The label is set through post, so the button is updated on the UI thread; the
                // dialog closes 2 s later, and on OK the activity finishes with result 1.
                ok.post(() -> ok.setText(getStateString(state)));
                v.postDelayed(() -> {
                    dialog.dismiss();
                    if (state == BookCallback.State.OK) {
                        resultCode = 1;
                        onHome(v);
                    }
                }, 2000);
            });
        });
    }

    /**
     * Same dialog layout as onAddBook. OK appends the site to the file, rebuilds the home page so
     * the new entry shows, and resets the buttons as on returning home.
     */
    public void onAddSite(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        @SuppressLint("InflateParams")
        View content = getLayoutInflater().inflate(R.layout.add_booksite_dialog, null);
        builder.setView(content).setCancelable(false);
        AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        // 左右留出部分以缩放
        int margin = Math.max(12, getWindow().getDecorView().getWidth() - dialogWidth) / 2;
        window.getDecorView().setPadding(margin, 0, margin, 0);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.show();

        EditText editName = dialog.findViewById(R.id.edit_name);
        editName.setText("");

        EditText editUrl = dialog.findViewById(R.id.edit_url);
        WebView web = findViewById(R.id.web_view);
        if (web.getUrl().startsWith(HTTP)) {
            editUrl.setText(web.getUrl());
            editUrl.setEnabled(false);
        } else {
            editUrl.setText("https://");
        }

        dialog.findViewById(R.id.button_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.button_ok).setOnClickListener(v -> {
            if (editName.getText().length() == 0) {
                editName.requestFocus();
                return;
            }
            if (editUrl.getText().length() < 10) {
                editUrl.requestFocus();
                return;
            }
            if (editName.isEnabled()) editName.setEnabled(false);
            if (editUrl.isEnabled()) editUrl.setEnabled(false);
            Button cancel = dialog.findViewById(R.id.button_cancel);
            cancel.setEnabled(false);
            Button ok = dialog.findViewById(R.id.button_ok);
            ok.setText("添加中···");
            ok.setTextColor(0xff0000ff);
            ok.setEnabled(false);

            String name = editName.getText().toString().replace(",", "，");   // 逗号改为全角字符
            String url = editUrl.getText().toString();
            saveBookSite(name, url);

            web.loadDataWithBaseURL("file:///android_asset/", loadHtml(), "text/html", "utf-8", null);
            backward.setEnabled(false);
            if (getRequestedOrientation() == SCREEN_ORIENTATION_LANDSCAPE) setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
            orientation.setEnabled(false);

            dialog.dismiss();
        });
    }

    public void onHome(View view) {
        // 1 after a successful add, otherwise 0.
        setResult(resultCode);
        finish();
    }

    /**
     * Maps the callback state to the button label; any state not listed gets the generic failure
     * text.
     */
    private String getStateString(BookCallback.State state) {
        if (state == BookCallback.State.OK) return "添加成功";
        else if (state == BookCallback.State.NETWORK_ERR) return "无网络连接";
        else if (state == BookCallback.State.HTML_ERR) return "访问网址失败";
        else if (state == BookCallback.State.RESOLVE_ERR) return "解析内容失败";
        else return "添加失败";
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);

        // Landscape goes full screen with content under the bars, and the toggle icon offers
        // portrait; portrait restores the light status bar, and the icon offers landscape.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // Cutout mode exists only from API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                //全屏时允许内容延伸到刘海区域
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(params);
            }
            findViewById(R.id.main).setPadding(0, 0, 0, 0);
            findViewById(R.id.screen_orientation).setBackgroundResource(R.drawable.screen_portrait);
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
            findViewById(R.id.main).setPadding(0, 0, 0, 0);
            findViewById(R.id.screen_orientation).setBackgroundResource(R.drawable.screen_landscape);
        }
    }

    public void onScreenOrientation(View view) {
        // Any requested orientation other than portrait leads to portrait.
        if (getRequestedOrientation() == SCREEN_ORIENTATION_PORTRAIT)
            setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Created on the UI thread during construction, so messages from the WebView threads are
     * handled there. Codes 256 and 257 search for the text with different keywords and enable
     * back; 258 rebuilds the home page.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 256) {
                // Uri.encode escapes the text; the keyword follows "+", which is a space in the
                // query.
                webView.loadUrl("https://cn.bing.com/search?q=" + Uri.encode((String) msg.obj) + "+阅读&FORM=BESBTB");
                if (!backward.isEnabled()) {
                    backward.setEnabled(true);
                }
            } else if (msg.what == 257) {
                webView.loadUrl("https://cn.bing.com/search?q=" + Uri.encode((String) msg.obj) + "+网站&FORM=BESBTB");
                if (!backward.isEnabled()) {
                    backward.setEnabled(true);
                }
            } else if (msg.what == 258) {
                webView.loadDataWithBaseURL("file:///android_asset/", loadHtml(), "text/html", "utf-8", null);
            }
        }
    };

    /**
     * The prefix matches both http and https URLs.
     */
    private static final String HTTP = "http";
    private static final String FONTOON = "https://m.gulongbbs.com/";

    /**
     * Hides elements with a fixed class name by setting display none; they stay in the page.
     */
    private static final String REMOVE_ADS = "function(){"
            + "var obj = document.getElementsByClassName('adsbygoogle');\n"
            + "if(obj && obj.length>0){ for(var i=0; i<obj.length; i++) obj[i].style.display='none'; }\n"
            + "}";

    /**
     * Clears timer ids 0 to 99, then collects every element depth first, children before their
     * parent. It removes scripts that reference blocked hosts, empty elements with an inline
     * z-index or a non-initial background size, and INS elements with a z-index.
     */
    private static final String JS_FIX = "function(){\n"
            + " for(var i=0; i<100; ++i) clearTimeout(i); var objArr = [];\n"
            + " function getChildren(obj) {\n"
            + "  for (var i=0; i<obj.length; ++i) {\n"
            + "   if (obj[i].children) getChildren(obj[i].children);\n"
            + "   objArr.push(obj[i]);\n"
            + "  }\n"
            + " }\n"
            + " getChildren(document.children);\n"
            + " for (var i=0; i<objArr.length; ++i) {\n"
            + "  var remove = false;\n"
            + "  var obj = objArr[i];\n"
            + "  if (obj.tagName=='SCRIPT') {\n"
            + "   if (obj.innerHTML && obj.innerHTML.indexOf('hm.baidu.com')!=-1) remove = true;\n"
            + "   else if (obj.src && (obj.src.indexOf('hm.baidu.com')!=-1 || obj.src.indexOf('js.123ylk3q.cc')!=-1 || obj.src.indexOf('vjhibht.com')!=-1)) remove = true;\n"
            + "  } else if ((obj.style.zIndex || obj.style.backgroundSize && obj.style.backgroundSize!='initial') && !obj.innerHTML) remove = true;\n"
            + "  else if (obj.tagName=='INS' && obj.style.zIndex) remove = true;\n"
            + "  if (remove) obj.parentNode.removeChild(obj);\n"
            + " }\n"
            + "}";

}
