/*
 * Lists the documents offered by the server in a WebView table and lets the user add one to the
 * local folder list. onCreate shows the page with empty rows, then getDocuments fetches the JSON
 * list on a worker thread, fills data and rebuilds the page on the UI thread. Each link calls
 * onAddDocument through the "activity" JavaScript bridge, which opens a confirmation dialog. Its
 * OK button tries a server download, falls back to copying bundled assets, then records the name
 * in folderList and saves it. resultCode turns 1 after a successful add and goes back to the
 * caller from onHome.
 */
package com.quanovia.book;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDocuments extends Activity {

    /**
     * Sent to the caller by onHome through setResult; stays 0 until a document has been added.
     */
    private int resultCode = 0;
    /**
     * Holds dp only until onCreate scales it by density; after that it is pixels, e.g. 440 dp at
     * density 2.5 gives 1100 px.
     */
    private int dialogWidth = 440; // dp
    private WebView webView;
    FolderList folderList;
    /**
     * Cleared by getDocuments, filled on the worker thread, and read by loadHtml to build the
     * table.
     */
    ArrayList<NameUrl> data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_document_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(0xffeeeeee);
        getWindow().setNavigationBarColor(0xffeeeeee);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); //状态栏图标变成黑色，隐藏导航栏
        // getResources is overridden below, so this density is the rounded value it computes, not
        // the one the device reports.
        dialogWidth = (int)(dialogWidth * getResources().getDisplayMetrics().density);
        data = new ArrayList<>();
        folderList = FolderList.getInstance();
        // The page is built before the fetch starts, so the user first sees eight empty rows,
        // which are replaced once the list arrives.
        loadPage();
        getDocuments();
    }

    @Override
    public Resources getResources()
    {
        final Resources resources = super.getResources();
        final DisplayMetrics dm = resources.getDisplayMetrics();
        // dpi
        dm.densityDpi = (int)(dm.xdpi/40 + 0.5) * 40;
        // densityDpi is xdpi rounded to the nearest multiple of 40, e.g. xdpi 401 gives
        // (int)(10.025 + 0.5) * 40 = 400, so density 2.5; scaledDensity equals density, so text
        // ignores the system font scale. The shared DisplayMetrics object is changed in place on
        // every call.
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
        // Black while enabled, light grey while disabled.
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
        webView.loadDataWithBaseURL("file:///android_asset/", loadHtml(), "text/html", "utf-8", null);
    }

    //========================================================================================================

    // 在另一线程中取文档列表，收到后重新生成页面
    private void getDocuments() {
        // Cleared before the thread starts so that a repeated call does not append the list a
        // second time.
        data.clear();

        // http + json
        Thread t = new Thread(()->{
            HttpURLConnection connection = null;
            try {
                URL url = new URL(Utils.SERVER + "/request.php?list_documents");
                connection = (HttpURLConnection) url.openConnection();
                // Connect and read each time out after 3 s; a timeout throws IOException, which is
                // caught below, and the page is still rebuilt.
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                connection.setRequestMethod("GET");
                InputStream inputStream = connection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // readLine drops the line breaks and the lines are joined directly; JSON still
                    // parses because whitespace between tokens carries no meaning.
                    response.append(line);
                }
                JSONObject jObject = new JSONObject(response.toString());
                int code = jObject.getInt("code");
                // Only code 0 is read, from a reply shaped like
                // {"code":0,"info":[{"name":...,"url":...}]}; any other code leaves data empty.
                if (code == 0) {
                    JSONArray jArray = jObject.getJSONArray("info");
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject object =  jArray.getJSONObject(i);
                        String name = object.getString("name");
                        String url2  = object.getString("url");
                        data.add(new NameUrl(name, url2));
                    }
                }
            } catch (IOException | JSONException e) {
                // Entries parsed before a failure stay in data and still appear, because the page
                // reload after this block runs in every case.
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // The WebView may only be touched on the UI thread, so the rebuild is posted there on
            // success and failure alike.
            runOnUiThread(() -> webView.loadDataWithBaseURL("file:///android_asset/", loadHtml(), "text/html", "utf-8", null));
        });
        t.start();
    }

    /**
     * Builds the rows, three documents per row, and puts them where the template contains the word
     * "replace"; String.replace changes every occurrence of that word.
     */
    private String loadHtml() {
        //document_resources.html
        String source = Utils.loadAssetTxt(this, "document_resources.html");

        StringBuilder table = new StringBuilder();
        // At least 8 rows, and more while i*3 < size: 25 entries give rows 0 to 8, with entry 24
        // alone in the first cell of row 8 and the other cells empty.
        for (int i = 0; i < 8 || i*3 < data.size(); i++) {
            // zebra
            if (i % 2 == 0) {
                table.append("<tr>");
            } else {
                table.append("<tr class='alt'>");
            }
            for (int j = 0; j < 3; j++) {
                table.append("<td>");
                int index = i * 3 + j;
                if (index < data.size()) {
                    NameUrl nu = data.get(index);
                    // Name and URL go into a single-quoted JS string inside a double-quoted
                    // attribute, so they are escaped for JS first and for HTML second; the browser
                    // removes the HTML layer first. O'Neil becomes O\'Neil, then O\&#39;Neil, and
                    // the script receives O'Neil intact. The link text only needs HTML escaping.
                    table.append("<a href='javascript:void(0)' onclick=\"activity.onAddDocument('").
                            append(escapeHtml(escapeJs(nu.name))).append("','").append(escapeHtml(escapeJs(nu.url))).append("')\">").
                            append(escapeHtml(nu.name)).append("</a>");
                }
                table.append("</td>");
            }
            table.append("</tr>");
        }

        return source.replace("replace", table.toString());
    }

    // 转义HTML特殊字符
    private static String escapeHtml(String s) {
        // Null is returned as is; StringBuilder.append then writes the text "null".
        if (s == null) {
            return null;
        }
        // & is replaced first, so the & in entities added by the later replacements is not escaped
        // a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    // 转义后放入js单引号字符串
    private static String escapeJs(String s) {
        if (s == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of
        // each quote is not doubled.
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    @JavascriptInterface
    public void onAddDocument(String name, String url) {
        // Bridge calls arrive on a WebView thread, but the dialog must be built on the main
        // thread, so the call reposts itself there and returns.
        if (Looper.myLooper() != Looper.getMainLooper()) { // 由WebView的线程调用时，转到UI线程中创建对话框
            runOnUiThread(() -> onAddDocument(name, url));
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        LayoutInflater inflater = getLayoutInflater();
        // Not cancelable: the back key and outside taps do nothing, so only Cancel or the timed
        // dismiss after OK close it.
        builder.setView(inflater.inflate(R.layout.add_document_dialog, null)).setCancelable(false);
        AlertDialog dialog = builder.create();

        Window window = dialog.getWindow();
        int screenWidth = getWindow().getDecorView().getWidth();
        // Centres a dialog of dialogWidth px with at least 6 px per side: screen 1080 with dialog
        // 880 gives margin 100; a screen narrower than the dialog falls back to 12 / 2 = 6.
        int margin = (Math.max(12, screenWidth - dialogWidth)) / 2;
        window.getDecorView().setPadding(margin, 0, margin, 0);
        WindowManager.LayoutParams params = window.getAttributes();
        // Full width minus the padding on both sides gives the visible width of the dialog.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        // 以下控件需在show之后才能获取

        ((TextView)dialog.findViewById(R.id.message)).setText("添加文档“" + name + "”");
        dialog.findViewById(R.id.button_cancel).setOnClickListener((View v)->{
            dialog.dismiss();
        });

        // Disables Cancel, checks for a folder with exactly the same name (case-sensitive), and
        // then tries the add.
        dialog.findViewById(R.id.button_ok).setOnClickListener((View v)->{
            // disable buttons
            dialog.findViewById(R.id.button_cancel).setEnabled(false);
            // now check exist
            boolean exist = false;
            for (int i = 0; i < folderList.size(); i++) {
                if (name.equals(folderList.get(i).name)) {
                    exist = true;
                    break;
                }
            }
            // disable buttons
            Button btnOk = dialog.findViewById(R.id.button_ok);
            btnOk.setEnabled(false);

            if (exist) {
                btnOk.setText("文档已存在");
                btnOk.setTextColor(0xffff0000);
            } else {
                btnOk.setText("添加中···");
                btnOk.setTextColor(0xff0000ff);
                // The asset copy runs only when the download returns false (&& short-circuits);
                // when both fail, the failure text is shown.
                if (!addDocumentFromRemote(name, url) && !addDocumentFromAsset(name, url)) {
                    btnOk.setText("添加失败");
                } else {
                    // Saved at once so the new folder survives even if the activity ends another
                    // way.
                    folderList.add(name, 1);
                    folderList.saveFolders(this);
                    btnOk.setText("添加成功");
                    // Lets onHome report a change to the caller.
                    resultCode = 1;
                }
            }

            // The dialog closes one second after the outcome; both buttons stay disabled, so OK
            // cannot run twice.
            v.postDelayed(()->dialog.dismiss(), 1000);
        });
    }

    //复制idx/ydsg到files
    private boolean addDocumentFromAsset(String name, String url) {
        // Uses the URL's last path segment as the .ydsg file name, e.g. 2011b/jssw/jw/2011b.ydsg
        // gives 2011b.ydsg; a URL without '/' is used whole.
        int i = url.lastIndexOf('/');
        String path = url;
        if (i >= 0) {
            path = url.substring(i + 1); // 2011b/jssw/jw/2011b.ydsg -> 2011b.ydsg
        }
        // Both parts must be single path components, so the targets stay under pdf/.
        if (!isFileName(name) || !isFileName(path)) {
            return false;
        }
        // Copies pdf/<name>.idx, then pdf/<name>.ydsg to pdf/<name>/<segment>; the second copy is
        // skipped if the first fails.
        return Utils.copyFromAssetToExternal(this, "pdf/" + name + ".idx", "pdf/" + name + ".idx")
                && Utils.copyFromAssetToExternal(this, "pdf/" + name + ".ydsg", "pdf/" + name + "/" + path);
    }

    //下载idx/ydsg到files
    private boolean addDocumentFromRemote(String name, String url) {
        // Name validation comes first because the name becomes part of the target paths.
        if (!isFileName(name)) {
            return false;
        }
        // Without a network the method returns false right away, and the caller falls back to
        // assets.
        if (!Utils.isNetworkAvailable(this)) {
            return false;
        }
        //url: "/jyb/2011b/jssw/jw/2011b.ydsg"; need to convert to "/jyb/2011b/jssw/jw/2011b.idx"
        String idxUrl = Utils.SERVER + "/" + url.replace(".ydsg", ".idx");
        String ydsgUrl = Utils.SERVER + "/" + url;
        return Utils.copyFromRemoteToExternal(this, idxUrl, "pdf/" + name + ".idx")
                && Utils.copyFromRemoteToExternal(this, ydsgUrl, "pdf/" + name + "/" + name + ".ydsg");
    }

    //单个文件名，不含目录
    private static boolean isFileName(String s) {
        // Rejects null, empty, ".", "..", and anything holding '/', '\\' or NUL; "2011b.ydsg"
        // passes, "jw/2011b.ydsg" fails.
        return s != null && !s.isEmpty() && !s.equals(".") && !s.equals("..")
                && s.indexOf('/') < 0 && s.indexOf('\\') < 0 && s.indexOf('\0') < 0;
    }

    //========================================================================================================

    public void onHome(View view) { //返回主页
        // Passes resultCode to the caller and closes the screen.
        setResult(resultCode);
        finish();
    }

    //========================================================================================================

    static class NameUrl {
        /**
         * An immutable name/URL pair from the server list; index i*3+j in data maps to row i,
         * column j.
         */
        public final String name;
        public final String url;

        NameUrl(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }
}
