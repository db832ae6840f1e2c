/*
 * Shows one document folder in a WebView, either as a contents table or as the current document,
 * where an HTML document's bytes go in as they are and a PDF is drawn one page at a time into an
 * embedded PNG. loadAssetHTML fills the placeholders of the asset document.html, and every change
 * rebuilds and reloads the whole page through the CLICK_URL message. Links in the page call the
 * JavaScript bridge "activity", which changes the shared folder fields (index, scroll, orient,
 * screen) and sets save. onClickFinish writes those fields back to FolderList only when save is
 * set. For a PDF, folder.scroll holds the page index rather than a scroll offset.
 */
package com.quanovia.book;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class DocumentActivity extends Activity implements Handler.Callback {
    /**
     * Message codes handled in handleMessage; the bridge methods post these instead of touching
     * views themselves.
     */
    private static final int CLICK_URL = 2;
    private static final int CLICK_ROTATION = 3;
    private static final int CLICK_FULLSCREEN = 4;

    // password of the folder archives (.ydsg)
    public static final String YDSG_PASSWD = "YOUR_DOCUMENT_PASSWORD";

    /**
     * Created on the main thread with this activity as callback, so handleMessage runs on the UI
     * thread whatever thread sent the message.
     */
    private final Handler handler = new Handler(this);
    private WebView webView;

    private FolderList.Folder folder;
    private ArrayList<DocumentList.Document> documents;
    /**
     * screenWidth is the pixel width PDF pages are scaled to; screenPad is the status bar height,
     * used as padding on both edges when folder.screen is 1.
     */
    private int screenWidth;
    private int screenPad;

    private boolean list = false;   // 显示文档目录
    /**
     * Set whenever folder state changes; onClickFinish saves only if it is true.
     */
    private boolean save = false;
    /**
     * Set by getDocumentBody and getPdfPage, and read by the footer, the scroll placeholder,
     * onClickPage and setScroll; 0 means the body is not a PDF page.
     */
    private int pages = 0;          // pdf 页数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.document_activity);

        // From here on this object is the working state; onClickFinish copies index and scroll
        // into the FolderList entry with the same name.
        folder = (FolderList.Folder) getIntent().getSerializableExtra("folder");
        documents = DocumentList.loadDocuments(this, folder.name);
        // 内置的默认文件夹：档案取自资源 pdf/<folder>.ydsg
        String archive = "pdf/" + folder.name + "/" + folder.name + ".ydsg";
        // The asset archive is copied out only when the external copy is absent, so an existing
        // external archive is left as it is.
        if (folder.suffix == 1 && !new File(getExternalFilesDir(null), archive).exists())
            Utils.copyFromAssetToExternal(this, "pdf/" + folder.name + ".ydsg", archive);

        // The layout extends under the status and navigation bars, so only the padding set below
        // keeps content clear of the status bar.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Display cutout modes exist only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        getWindow().setAttributes(lp);

        Resources resources = getResources();
        screenPad = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
        screenWidth = resources.getDisplayMetrics().widthPixels;

        // 当前文档不是文件时显示目录
        list = folder.index < 0 || folder.index >= documents.size() || documents.get(folder.index).folder;
        loadHTML();

        // orient 0 is portrait, anything else landscape; the padding goes top and bottom in
        // portrait, left and right in landscape.
        if (folder.orient == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (folder.screen == 1) {
                findViewById(R.id.linear_layout).setPadding(0, screenPad, 0, screenPad);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            if (folder.screen == 1) {
                findViewById(R.id.linear_layout).setPadding(screenPad, 0, screenPad, 0);
            }
        }
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        // Rounds xdpi to the nearest multiple of 40 and derives density from it, e.g. xdpi 403.4
        // gives 10.585, truncated to 10, so 400 dpi and density 400/160 = 2.5. The shared
        // DisplayMetrics is changed on every call.
        dm.densityDpi = (int) (dm.xdpi/40 + 0.5) * 40;
        dm.scaledDensity = dm.density = (float) dm.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        return res;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Padding is screenPad only when folder.screen is 1, otherwise 0; orientations other than
        // landscape and portrait leave the padding unchanged.
        int pad = 0;
        if (folder.screen == 1) pad = screenPad;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.linear_layout).setPadding(pad, 0, pad, 0);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.linear_layout).setPadding(0, pad, 0, pad);
        }
        // Rebuilds the page after the new configuration.
        handler.sendEmptyMessage(CLICK_URL);
    }

    private void loadHTML() {
        webView = findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        // JavaScript is needed for the onclick calls into the bridge registered below.
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setInitialScale(Utils.getWebViewInitialScale(this));
        // The name "activity" must match the activity.onClick… calls written into the generated
        // HTML.
        webView.addJavascriptInterface(this, "activity");
        webView.setWebChromeClient(new WebChromeClient());
        // With the asset base URL, relative references inside document.html resolve to files under
        // assets.
        webView.loadDataWithBaseURL("file:///android_asset/", loadAssetHTML(), "text/html", "utf-8", null);
    }

    private String loadAssetHTML() {
        String html = Utils.loadAssetTxt(this, "document.html");
        html = html.replace("replace_document_header", getDocumentHeader());
        // The body must be built before the footer and the scroll value, because getDocumentBody
        // sets pages, which both of them read.
        html = html.replace("replace_document_body", getDocumentBody());
        html = html.replace("replace_document_footer", getDocumentFooter());
        // The page script receives 0 for the list or a PDF, since a PDF's folder.scroll is a page
        // index; for HTML it gets the saved offset, e.g. 1200.
        html = html.replace("replace_document_scroll", String.valueOf(list || pages > 0 ? 0 : folder.scroll));
        return html;
    }

    private String getDocumentHeader() {
        String title = folder.name;
        // e.g. a title "Folder · Chapter" when a document is open, and just the folder name in
        // list mode.
        if (!list)
            title += " · " + documents.get(folder.index).name;
        return "<div class='header'>" + escapeHtml(title) + "</div>";
    }

    // 文档目录，或者当前文档的内容
    private String getDocumentBody() {
        // Cleared so the list and HTML documents report no pages; only a successful PDF render
        // sets it again.
        pages = 0;
        if (list) {
            StringBuilder sb = new StringBuilder("<table class='list'>");
            for (int i = 0; i < documents.size(); ++i) {
                DocumentList.Document doc = documents.get(i);
                // Indent grows 16 px per level: level 1 gives 4 px, level 3 gives 36 px.
                sb.append("<tr><td style='padding-left:").append((doc.level - 1) * 16 + 4).append("px'>");
                // Subfolder rows are bold text with no link; file rows call onClickDocument with
                // their index and mark the open one with class current.
                if (doc.folder)
                    sb.append("<b>").append(escapeHtml(doc.name)).append("</b>");
                else
                    sb.append("<a href='javascript:void(0)' onclick='activity.onClickDocument(").append(i)
                            .append(")'").append(i == folder.index ? " class='current'>" : ">")
                            .append(escapeHtml(doc.name)).append("</a>");
                sb.append("</td></tr>");
            }
            sb.append("</table>");
            return sb.toString();
        }

        DocumentList.Document doc = documents.get(folder.index);
        // Only names ending in lower-case ".pdf" are rendered as images; every other file is read
        // as UTF-8 and inserted as HTML without escaping.
        if (doc.file.endsWith(".pdf"))
            return getPdfPage(doc);
        byte[] bytes = loadDocument(doc);
        if (bytes == null)
            return "<p>无法打开“" + escapeHtml(doc.name) + "”</p>";
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private String getDocumentFooter() {
        StringBuilder sb = new StringBuilder("<div class='footer'>");
        sb.append("<a href='javascript:void(0)' onclick='activity.onClickList()'>目录</a>");
        // Page controls show the 1-based page, e.g. scroll 0 of 12 pages shows "1/12".
        if (pages > 0) {
            sb.append("<a href='javascript:void(0)' onclick='activity.onClickPage(-1)'>上页</a>");
            sb.append("<span>").append(folder.scroll + 1).append("/").append(pages).append("</span>");
            sb.append("<a href='javascript:void(0)' onclick='activity.onClickPage(1)'>下页</a>");
        }
        sb.append("<a href='javascript:void(0)' onclick='activity.onClickRotation()'>旋转</a>");
        sb.append("<a href='javascript:void(0)' onclick='activity.onClickFullScreen()'>全屏</a>");
        sb.append("<a href='javascript:void(0)' onclick='activity.onClickFinish()'>返回</a>");
        sb.append("</div>");
        return sb.toString();
    }

    // 文档内容：Wi-Fi 上传的文件 pdf/<folder>/<file>，否则取自文件夹档案 pdf/<folder>/<folder>.ydsg
    private byte[] loadDocument(DocumentList.Document doc) {
        String path = getExternalFilesDir(null) + "/pdf/" + folder.name + "/";
        File file = new File(path + doc.file);
        // A loose file in the folder directory takes precedence over an archive entry of the same
        // name.
        if (file.exists()) {
            try {
                InputStream stream = new FileInputStream(file);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                // Copies in 4096-byte chunks until read returns -1 at end of file.
                while ((len = stream.read(buffer)) != -1)
                    out.write(buffer, 0, len);
                stream.close();
                return out.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        // Callers treat a null result as a document that cannot be opened.
        return ShareFiles.unzipFileBytes(path + folder.name + ".ydsg", doc.file, YDSG_PASSWD);
    }

    // pdf 的当前页（folder.scroll），按文档的裁边绘成图片
    private String getPdfPage(DocumentList.Document doc) {
        File file = new File(getExternalFilesDir(null) + "/pdf/" + folder.name + "/" + doc.file);
        try {
            // PdfRenderer needs a seekable file descriptor, so archive bytes are first written to
            // document.pdf in the cache, replacing the previous one.
            if (!file.exists()) {   // 档案中的 pdf 先写入缓存文件
                byte[] bytes = loadDocument(doc);
                if (bytes == null)
                    return "<p>无法打开“" + escapeHtml(doc.name) + "”</p>";
                file = new File(getCacheDir(), "document.pdf");
                FileOutputStream out = new FileOutputStream(file);
                out.write(bytes);
                out.close();
            }
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(fd);
            pages = renderer.getPageCount();
            // A stored page outside the range falls back to the first page, e.g. scroll 20 with 12
            // pages becomes 0.
            if (folder.scroll < 0 || folder.scroll >= pages)
                folder.scroll = 0;
            PdfRenderer.Page page = renderer.openPage(folder.scroll);
            // The scale makes the full page width fill the screen, then the crop fractions shrink
            // the bitmap; e.g. screen 1080, page 612 wide gives scale ≈1.765, and pdfx0 0.1 with
            // pdfx1 0.05 gives width 612 × 0.85 × 1.765 ≈ 918 px.
            float scale = (float) screenWidth / page.getWidth();
            int width = (int) (page.getWidth() * (1 - doc.pdfx0 - doc.pdfx1) * scale);
            int height = (int) (page.getHeight() * (1 - doc.pdfy0 - doc.pdfy1) * scale);
            // Clamped to 1 because Bitmap.createBitmap rejects a zero size, which very large crop
            // fractions would produce.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
            // The renderer draws only page content, so areas with no fill would stay transparent
            // without this.
            bitmap.eraseColor(Color.WHITE);
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            // Shifts the left and top crop out of the bitmap, e.g. pdfx0 0.1 on the page above
            // moves it about 108 px left; the right and bottom crop fall outside the bitmap's
            // size.
            matrix.postTranslate(-doc.pdfx0 * page.getWidth() * scale, -doc.pdfy0 * page.getHeight() * scale);
            page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // Page closes before the renderer, which allows only one open page at a time.
            page.close();
            renderer.close();
            fd.close();

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            // NO_WRAP keeps the base64 text on one line inside the src attribute.
            return "<img class='page' src='data:image/png;base64,"
                    + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP) + "'>";
        } catch (IOException e) {
            e.printStackTrace();
            // Resets pages so a failed render shows no page controls.
            pages = 0;
            return "<p>无法打开“" + escapeHtml(doc.name) + "”</p>";
        }
    }

    /**
     * Ampersand goes first so the entities added by the later replacements are not escaped again;
     * single quotes are escaped because the generated attributes use them.
     */
    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == CLICK_URL) {
            webView.loadDataWithBaseURL("file:///android_asset/", loadAssetHTML(), "text/html", "utf-8", null);
            return true;
        } else if (msg.what == CLICK_ROTATION) {
            // Any requested orientation other than portrait switches to portrait; the change
            // itself triggers a configuration change or recreation, which redraws the page.
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                folder.orient = 1;
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                folder.orient = 0;
            }
            save = true;
            return true;
        } else if (msg.what == CLICK_FULLSCREEN) {
            // Toggles the padding: if it is present it becomes 0, otherwise screenPad;
            // folder.screen records 1 for padded and 0 for unpadded.
            int pad = screenPad;
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                if (findViewById(R.id.linear_layout).getPaddingTop() > 0) pad = 0;
                findViewById(R.id.linear_layout).setPadding(0, pad, 0, pad);
            } else {
                if (findViewById(R.id.linear_layout).getPaddingLeft() > 0) pad = 0;
                findViewById(R.id.linear_layout).setPadding(pad, 0, pad, 0);
            }
            folder.screen = pad == 0 ? 0 : 1;
            save = true;
            return true;
        }
        return false;
    }

    /**
     * Bridge methods are called from the page's JavaScript on a WebView thread, not the UI thread,
     * so view work is posted to the handler.
     */
    @JavascriptInterface
    public void onClickList() {
        // The list toggles only while a real file is current; otherwise the contents stay on
        // screen and the page is still rebuilt.
        if (folder.index >= 0 && folder.index < documents.size() && !documents.get(folder.index).folder)
            list = !list;
        handler.sendEmptyMessage(CLICK_URL);
    }

    @JavascriptInterface
    public void onClickDocument(int index) {
        // Folder rows and bad indexes are ignored; picking the already open document keeps its
        // scroll or page.
        if (index >= 0 && index < documents.size() && !documents.get(index).folder) {
            if (index != folder.index) {
                folder.index = index;
                folder.scroll = 0;
                save = true;
            }
            list = false;
            handler.sendEmptyMessage(CLICK_URL);
        }
    }

    @JavascriptInterface
    public void onClickPage(int step) {
        // e.g. on page 0 a step of -1 gives -1 and nothing happens; for non-PDF documents pages is
        // 0, so every step is ignored.
        int page = folder.scroll + step;
        if (page >= 0 && page < pages) {
            folder.scroll = page;
            save = true;
            handler.sendEmptyMessage(CLICK_URL);
        }
    }

    // 页面滚动位置（html 文档）
    @JavascriptInterface
    public void setScroll(int scroll) {
        // Ignored for the list and for PDFs, where folder.scroll stands for a page index.
        if (!list && pages == 0 && scroll != folder.scroll) {
            folder.scroll = scroll;
            save = true;
        }
    }

    @JavascriptInterface
    public void onClickRotation() {
        handler.sendEmptyMessage(CLICK_ROTATION);
    }

    @JavascriptInterface
    public void onClickFullScreen() {
        handler.sendEmptyMessage(CLICK_FULLSCREEN);
    }

    @JavascriptInterface
    public void onClickFinish() {
        if (save) {
            FolderList folderList = FolderList.getInstance();
            // Orient and screen go through FolderList.setFolder, while index and scroll are copied
            // only to the first entry whose name matches.
            folderList.setFolder(folder.orient, folder.screen);
            for (int i = 0; i < folderList.size(); ++i) {
                FolderList.Folder item = folderList.get(i);
                if (item.name.equals(folder.name)) {
                    item.index = folder.index;
                    item.scroll = folder.scroll;
                    break;
                }
            }
            folderList.saveFolders(this);
        }
        // Closes the screen whether or not anything was saved.
        finish();
    }
}
