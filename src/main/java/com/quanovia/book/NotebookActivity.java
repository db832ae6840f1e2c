/*
 * Shows one note in a WebView page built from an HTML template: an SVG header of four tabs, the
 * note text, and an SVG footer with lock, rotation, full-screen and exit buttons. Page clicks call
 * methods exposed as "activity", which set flags and post messages to handler; handleMessage does
 * the view work, and most changes end in CLICK_URL, which rebuilds and reloads the page. The lock
 * flag switches between plain text and an editable textarea; leaving edit mode with changes first
 * reads the textarea and saves it to the note file. Layout changes set save and are written
 * through MainActivity.home.notebook on exit.
 */
package com.quanovia.book;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;

public class NotebookActivity extends Activity implements Handler.Callback {
    /**
     * Message codes for handler; CLICK_SAVE_NOTE carries the note position in arg1.
     */
    private static final int CLICK_WEBVIEW = 1;
    private static final int CLICK_URL = 2;
    private static final int CLICK_ROTATION = 3;
    private static final int CLICK_FULLSCREEN = 4;
    private static final int CLICK_SAVE_NOTE = 5;

    /**
     * Created with the activity on the main thread, so queued messages run there, while JavaScript
     * interface calls arrive on another thread.
     */
    private final Handler handler = new Handler(this);
    private WebView webView;

    private Notebook notebook;
    /**
     * Read through the overridden getResources, so dp conversions here use its rounded density.
     */
    private float screenDensity;
    private int screenWidth;
    private int screenHeight;
    /**
     * Status bar height in pixels, used as top and bottom padding in portrait or left and right
     * padding in landscape when not full screen.
     */
    private int screenPad;

    /**
     * Set by page script through setDone and cleared when a drag ends.
     */
    private boolean done = false;
    /**
     * Marks that index, orient or screen changed and must be written back on exit.
     */
    private boolean save = false;
    /**
     * True shows plain text; false shows the editing textarea and enables keyboard tracking.
     */
    private boolean lock = true;
    /**
     * Whether the layout listener last saw the soft keyboard open.
     */
    private boolean keyboard = false;
    /**
     * Set by the textarea's onchange; decides whether leaving edit mode saves the text.
     */
    private boolean changed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.document_activity);

        // onClickFinish later copies this object's layout fields back to
        // MainActivity.home.notebook.
        notebook = (Notebook) getIntent().getSerializableExtra("notebook");

        // Hides the system bars in sticky immersive mode and lets content reach the screen edges
        // and, from Android P, the cutout area.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        getWindow().setAttributes(lp);

        Resources resources = getResources();
        // Looks up the platform status_bar_height dimension by name.
        screenPad = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
        screenWidth = resources.getDisplayMetrics().widthPixels;
        screenHeight = resources.getDisplayMetrics().heightPixels;
        screenDensity = resources.getDisplayMetrics().density;

        // Must follow the size reads above, since header and footer widths are computed from them.
        loadHTML();

        if (notebook.orient == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // screen 1 means not full screen, so portrait is padded top and bottom by the status
            // bar height.
            if (notebook.screen == 1) {
                findViewById(R.id.linear_layout).setPadding(0, screenPad, 0, screenPad);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setListenerToRootView();
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        // Rounds xdpi to the nearest multiple of 40 and derives density from it: xdpi 403 gives
        // 10.575, cast to 10, so 400 dpi and density 400/160 = 2.5; the returned metrics are
        // rewritten on every call.
        dm.densityDpi = (int) (dm.xdpi/40 + 0.5) * 40;
        dm.scaledDensity = dm.density = (float) dm.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        return res;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pads the long-axis ends by the status bar height unless full screen: top and bottom in
        // portrait, left and right in landscape.
        int pad = 0;
        if (notebook.screen == 1) pad = screenPad;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.linear_layout).setPadding(pad, 0, pad, 0);
        } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            findViewById(R.id.linear_layout).setPadding(0, pad, 0, pad);
        }
        // Header and footer sizes depend on orientation, so the page is rebuilt.
        handler.sendEmptyMessage(CLICK_URL);
    }

    private void loadHTML() {
        webView = findViewById(R.id.web_view);
        webView.setOnTouchListener(new View.OnTouchListener() {
            // Tracks one gesture: DOWN from RELEASED is a touch, MOVE turns it into a drag, and
            // any other action or out-of-order event marks it UNDEFINED until the next UP resets
            // it.
            private static final int RELEASED = 0x0;
            private static final int TOUCHED  = 0x1;
            private static final int DRAGGING = 0x2;
            private static final int UNDEFINED= 0x3;
            private int state = RELEASED;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (state == RELEASED) state = TOUCHED;
                        else state = UNDEFINED;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (state == TOUCHED || state == DRAGGING) state = DRAGGING;
                        else state = UNDEFINED;
                        break;

                    case MotionEvent.ACTION_UP:
                        if (state == DRAGGING) {
                            state = RELEASED;
                            // Ending a drag also clears done.
                            if (done) done = false;
                        } else {
                            // Any UP that did not end a drag counts as a tap, including after
                            // UNDEFINED; only taps inside the middle 80% each way post
                            // CLICK_WEBVIEW, e.g. on a 1000-px-wide view x must lie between 100
                            // and 900.
                            state = RELEASED;
                            int width = view.getWidth();
                            int height = view.getHeight();
                            float x = event.getX();
                            float y = event.getY();
                            if ((x > (width * 0.1) && x < (width * 0.9)) &&
                                    (y > (height * 0.1) && y < (height * 0.9))) {
                                handler.sendEmptyMessageDelayed(CLICK_WEBVIEW, 50);
                            }
                        }
                        break;

                    default:
                        state = UNDEFINED;
                        break;
                }
                // Returning false lets the WebView still scroll and deliver clicks to the page.
                return false;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 链接在外部打开, 不在带 activity 接口的页面中加载
                try {
                    // A failure to start a viewer is swallowed; returning true keeps the WebView
                    // itself from navigating.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) { }
                return true;
            }
        });

        WebSettings settings = webView.getSettings();
        // JavaScript is needed for the page's onclick calls into the activity interface; file URLs
        // may not read other files or origins.
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // A fixed text zoom keeps the layout independent of the system font scale.
        settings.setTextZoom(100);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setInitialScale(Utils.getWebViewInitialScale(this));
        // Each @JavascriptInterface method here becomes callable from page script as
        // activity.name().
        webView.addJavascriptInterface(this, "activity");
        webView.setWebChromeClient(new WebChromeClient());
        // The asset base URL lets relative paths such as img/lock.png resolve to bundled assets.
        webView.loadDataWithBaseURL("file:///android_asset/", loadAssetHTML(), "text/html", "utf-8", null);
    }

    private String loadAssetHTML() {
        try {
            InputStream stream = getAssets().open("notebook.html");
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            StringBuilder html = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                html.append(line).append("\n");
            }
            stream.close();

            // Fills the three placeholders for the current notebook.index; null is returned if the
            // template can't be read.
            String page = html.toString();
            int index = notebook.index;
            page = page.replace("replace_notebook_header", getNotebookHeader(index));
            page = page.replace("replace_notebook_body", getNotebookBody(index));
            page = page.replace("replace_notebook_footer", getNotebookFooter());

            return page;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private String getNotebookHeader(int index) {
        // Width in dp of the side the header spans: screenWidth in portrait, screenHeight in
        // landscape, rounded.
        int width = (int) ((notebook.orient == 0 ? screenWidth : screenHeight) / screenDensity + 0.5);
        // Tab centres at fixed fractions of a 480-unit width; for width 360 they are 56, 138, 221
        // and 303.
        int[] pos = {
                width * 75/480, width * 185/480, width * 295/480, width * 405/480
        };
        // Twenty-one y-values easing from 28 down to 4, used as the rising edge of the selected
        // tab and, reversed, its falling edge.
        double[] line = {
                28.00, 27.85, 27.41, 26.69, 25.71, 24.49, 23.05, 21.45, 19.71, 17.88,
                16.00, 14.12, 12.29, 10.55, 8.95, 7.51, 6.29, 5.31, 4.59, 4.15, 4.00
        };

        StringBuilder header = new StringBuilder();
        header.append("<svg style=\"position:fixed; top:0; margin:0 -8px; background:#ffffff; display:block;\" width=\"100%\" height=\"32\" viewBox=\"0,0,");
        header.append(width).append(",32\" preserveAspectRatio=\"none\" xmlns=\"http://www.w3.org/2000/svg\" version=\"1.1\">");
        header.append("<polyline points=\"-10,0 -10,28 ");
        // The rising edge starts 55/480 of the width plus 10 left of the centre: with width 360
        // and tab 0, 56 - 41 - 10 = 5, so x runs 5 to 25.
        int pos0 = pos[index] - (width * 55 / 480) - 10;
        for (int i=0; i<21; i++) {
            header.append(String.format("%d,%.2f ", pos0 +i, line[i]));
        }
        // The falling edge mirrors it on the right: 56 + 41 - 10 = 87, running to 107.
        pos0 = pos[index] + (width * 55 / 480) - 10;
        for (int i=0; i<21; i++) {
            header.append(String.format("%d,%.2f ", pos0 +i, line[20 -i]));
        }
        // The outline begins and ends 10 units outside the viewBox, so its vertical sides stay off
        // view.
        header.append(String.format("%d,28 %d,0\" style=\"fill:#bbd4ee; stroke:black;stroke-width:1\" />", width +10, width +10));

        for (int i=0; i<4; i++) {
            String[] text = {"生活", "工作", "出行", "经济"};
            header.append("<text x=\"").append(pos[i]);
            header.append("\" y=\"21\" font-size=\"15\" font-weight=\"bold\" text-anchor=\"middle\" fill=\"");
            // The selected tab is blue; each label calls activity.onClickMenu with its own
            // position.
            header.append(i == index ? "#00f":"#000").append("\" onclick=\"activity.onClickMenu(").append(i).append(")\">");
            header.append(text[i]).append("</text>");
        }
        header.append("</svg>");

        return header.toString();
    }

    private String getNotebookBody(int index) {
        // Only an upper bound is checked; a position past the end returns null.
        if (index < notebook.files.size()) {
            String txt = notebook.loadNoteBody(this, index);
            // Escapes & first so the entities added by the later replacements are not escaped
            // again; e.g. "a<b" becomes "a&lt;b", shown as text in both modes.
            txt = txt.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            if (!lock) {
                // In edit mode the escaped text becomes the textarea content, onchange reports
                // edits through onTextChange, and the inline script sizes the textarea to the
                // window.
                txt = "<p>在下面文本框中编辑记事本内容，点击锁保存结果：</p><textarea id='note' onchange='activity.onTextChange()'>" + txt + "</textarea>";
                txt += "<script>document.getElementById('note').style.height = (window.innerHeight-89)+'px';document.getElementById('note').style.width = (window.innerWidth-16)+'px';</script>";
            }
            return txt;
        }
        return null;
    }

    private String getNotebookFooter() {
        // Landscape subtracts two status-bar pads unless full screen, matching the left and right
        // padding on linear_layout; portrait uses screenWidth as is.
        int width = (int) ((notebook.orient == 0 ? screenWidth : (notebook.screen == 0 ? screenHeight : screenHeight - screenPad * 2)) / screenDensity + 0.5);
        StringBuilder footer = new StringBuilder();
        footer.append("<svg style=\"position:fixed; bottom:0; margin:0 -8px; background:#bbd4ee; display:block;\" width=\"100%\" height=\"32\" viewBox=\"0,0,");
        footer.append(width).append(",32\" preserveAspectRatio=\"none\" xmlns=\"http://www.w3.org/2000/svg\" version=\"1.1\">");
        footer.append("<line x1=\"0\" y1=\"1\" x2=\"").append(width);
        footer.append("\" y2=\"1\" style=\"stroke:rgb(0,0,0);stroke-width:1\" />");
        // Buttons sit at the same 480-unit fractions as the header tabs, shifted 12 to centre each
        // 24-wide icon; the lock icon reflects the current mode.
        footer.append("<image x=\"").append(width * 75/480 -12).append("\" y=\"4\" width=\"24\" height=\"24\" href=\"img/").append(lock ? "lock.png":"unlock.png").append("\" onclick=\"activity.onClickLock()\"></image>");
        footer.append("<image x=\"").append(width * 185/480 -12).append("\" y=\"4\" width=\"24\" height=\"24\" href=\"img/rotation.png\" onclick=\"activity.onClickRotation()\"></image>");
        footer.append("<image x=\"").append(width * 295/480 -12).append("\" y=\"4\" width=\"24\" height=\"24\" href=\"img/fullscreen.png\" onclick=\"activity.onClickFullScreen()\"></image>");
        footer.append("<image x=\"").append(width * 405/480 -12).append("\" y=\"4\" width=\"24\" height=\"24\" href=\"img/exit.png\" onclick=\"activity.onClickFinish()\"></image>");
        footer.append("</svg>");
        return footer.toString();
    }

    @JavascriptInterface
    public void setDone(boolean done) {
        this.done = done;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Rebuilds the whole page from current state; lock, tab and size changes become visible
        // this way.
        if (msg.what == CLICK_URL) {
            String body = loadAssetHTML();
            webView.loadDataWithBaseURL("file:///android_asset/", body, "text/html", "utf-8", null);
            return true;
        } else if (msg.what == CLICK_WEBVIEW) {
            return true;
        } else if (msg.what == CLICK_ROTATION) {
            // Toggles the requested orientation and records it in orient, 1 for landscape.
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                notebook.orient = 1;
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                notebook.orient = 0;
            }
            save = true;
            return true;
        } else if (msg.what == CLICK_FULLSCREEN) {
            // Existing padding means switch to full screen with 0; otherwise the status bar height
            // is restored.
            int pad = screenPad;
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                if (findViewById(R.id.linear_layout).getPaddingTop() > 0) pad = 0;
                findViewById(R.id.linear_layout).setPadding(0, pad, 0, pad);
            } else {
                if (findViewById(R.id.linear_layout).getPaddingLeft() > 0) pad = 0;
                findViewById(R.id.linear_layout).setPadding(pad, 0, pad, 0);
                // Only landscape reloads, since only the landscape footer width depends on screen.
                handler.sendEmptyMessage(CLICK_URL);
            }
            notebook.screen = pad == 0 ? 0 : 1;
            save = true;
            return true;
        } else if (msg.what == CLICK_SAVE_NOTE) {
            int index = msg.arg1; // 编辑中的记事本
            // Reads the textarea through the page's getNoteValue(); the result arrives on the main
            // thread as JSON text.
            webView.evaluateJavascript("javascript:getNoteValue();", value -> {
                try {
                    // Wrapping the JSON string literal in an array lets JSONArray undo its quoting
                    // and escapes, so a result holding \n becomes a real line break.
                    value = new JSONArray("[" + value + "]").getString(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Saves to the note captured in arg1, which may differ from notebook.index once a
                // menu click has moved on; the lock then flips back to locked and the page
                // reloads.
                notebook.saveNoteBody(NotebookActivity.this, index, value);
                lock = !lock;
                handler.sendEmptyMessage(CLICK_URL);
            });
            return true;
        }
        return false;
    }

    @JavascriptInterface
    public String loadExternalHtml(String html) {
        String txt;
        try {
            File base = getExternalFilesDir(null);
            // Returns null when there is no external directory or no path.
            if (base == null || html == null) return null;
            // Canonical paths resolve .. and links before the prefix test; the trailing separator
            // makes a sibling such as files2 fail against files/.
            File file = new File(html).getCanonicalFile();
            if (!file.getPath().startsWith(base.getCanonicalPath() + File.separator)) {
                return null;
            }
            InputStream stream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            stream.close();
            txt = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            txt = null;
        }
        return txt;
    }

    @JavascriptInterface
    public void onClickMenu(int index) {
        if (!lock) onClickLock(); // 先保存编辑的内容
        // Set after onClickLock, so a pending save still uses the old note position.
        notebook.index = index;
        handler.sendEmptyMessage(CLICK_URL);
        save = true;
    }

    @JavascriptInterface
    public void onClickLock() {
        if (lock) {
            changed = false; // clear old changed flag
        } else {
            // unlock->lock, check if content changed
            if (changed) {
                changed = false; // clear old changed flag
                // Saving defers the lock flip and reload to the CLICK_SAVE_NOTE callback, after
                // the text has been written.
                handler.obtainMessage(CLICK_SAVE_NOTE, notebook.index, 0).sendToTarget();
                return;
            }
        }
        // Entering edit mode, or leaving it with unchanged text, toggles and reloads at once.
        lock = !lock;
        handler.sendEmptyMessage(CLICK_URL);
    }

    @JavascriptInterface
    public void onTextChange() {
        changed = true;
    }

    @JavascriptInterface
    public void onClickRotation() {
        if (!lock) onClickLock(); // 先保存编辑的内容
        // Orientation changes run on the main thread through handler.
        handler.sendEmptyMessage(CLICK_ROTATION);
    }

    @JavascriptInterface
    public void onClickFullScreen() {
        if (!lock) onClickLock(); // 先保存编辑的内容
        handler.sendEmptyMessage(CLICK_FULLSCREEN);
    }

    @JavascriptInterface
    public void onClickFinish() {
        // Only the three layout fields are copied back; saveNotebook writes them with the home
        // instance's own files list.
        if (save) {
            MainActivity.home.notebook.index = notebook.index;
            MainActivity.home.notebook.orient = notebook.orient;
            MainActivity.home.notebook.screen = notebook.screen;
            MainActivity.home.notebook.saveNotebook(this);
        }
        finish();
    }

    private void setListenerToRootView() {
        final View v = getWindow().getDecorView().findViewById(R.id.linear_layout);
        v.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // Keyboard tracking runs only in edit mode, where the textarea exists.
            if (lock) return;
            Rect r = new Rect();
            v.getWindowVisibleDisplayFrame(r);
            int bottom = r.bottom;
            // A visible frame ending above 80% of the layout's bottom is taken as an open
            // keyboard.
            if(bottom < (v.getBottom() *0.8)) {
                keyboard = true;
                // Converts the visible bottom to dp and subtracts 58: bottom 1200 px at density
                // 2.5 gives 480, so the textarea becomes 422px tall.
                int height = (int) (bottom/screenDensity + 0.5);
                height -= (16+25+16+1);
                String script = "document.getElementById('note').style.height='"+height+"px';";
                webView.evaluateJavascript(script, null);
            } else if (keyboard) {
                keyboard = false;
                String script = "document.getElementById('note').style.height=(window.innerHeight-89)+'px';";
                script += "document.getElementById('note').blur();";
                webView.evaluateJavascript(script, null);
            }
        });
    }
}
