/*
 * Drives two WebView lists, content and family, together with the ChapterView reading page, from a
 * Book and an Options object. The constructor configures both WebViews and loads their HTML. After
 * each page commits, the current colors and the selected row are pushed in through a setColors
 * script, and the view is scrolled to keep that row visible. Page scripts call back through the
 * "activity" interface. Those calls and updateChapter only post Messages with arg1 set to the
 * chosen index to the handler.
 */
package com.quanovia.book;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class BookWeb {

    /**
     * The activity's layout must contain every view id looked up here and in updateColors;
     * updateColors runs before loading so the reading views are colored from the start.
     */
    public BookWeb(Activity activity, Book book, Options options, Handler handler)
    {
        this.activity = activity;
        this.book = book;
        this.options = options;
        this.handler = handler;

        content = activity.findViewById(R.id.content_view);
        setWebView(content);

        family = activity.findViewById(R.id.family_view);
        setWebView(family);

        updateColors();

        content.loadDataWithBaseURL(null, book.getContentList(), "text/html", "utf-8", null);
        // Colors and scroll are applied once the page commits to display, which happens after
        // every load, including the one in reloadContentHTML.
        content.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageCommitVisible(WebView view, String url)
            {
                super.onPageCommitVisible(view, url);
                updateContentHTML();
            }
        });

        family.loadDataWithBaseURL(null, getFamilyHTML(), "text/html", "utf-8", null);
        family.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageCommitVisible(WebView view, String url)
            {
                super.onPageCommitVisible(view, url);
                updateFamilyHTML();
            }
        });
    }

    private void setWebView(WebView web)
    {
        web.setWebChromeClient(new WebChromeClient());
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setInitialScale(Utils.getWebViewInitialScale(activity));

        WebSettings setting = web.getSettings();
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        setting.setJavaScriptEnabled(true);
        setting.setAppCacheEnabled(true);
        setting.setDomStorageEnabled(true);
        setting.setDefaultTextEncodingName("utf-8");
        setting.setAllowUniversalAccessFromFileURLs(true);
        setting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        web.addJavascriptInterface(BookWeb.this, "activity");
    }

    /**
     * Sizes and redraws the page and header for new text. A which of 0 or more posts message 295
     * with arg1 set to which; a negative value skips it.
     */
    public void updateChapter(PageSplitter.PageText pageText, int which)
    {
        updateColors();

        float extra = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                options.getTextSize() * (options.getTextScale() - 0.5f), activity.getResources().getDisplayMetrics());

        // Height is the last glyph's baseline plus the margin; with yc ending at 1200 px, textSize
        // 18 and scale 1.5 the margin is 18 dp, or 36 px at density 2, giving 1236. yc must not be
        // empty.
        int h = (int) (pageText.yc.get(pageText.yc.size() - 1) + extra);

        ChapterView pageView = activity.findViewById(R.id.chapter_view);
        pageView.setHeight(h);
        pageView.setPageText(pageText);
        pageView.setTypefaceSizeScale(options.getTypeface(), options.getTextSize(), options.getTextScale());
        pageView.invalidate();

        ChapterView headView = activity.findViewById(R.id.chapter_header);
        headView.setPageText(pageText);
        headView.setTypefaceSizeScale(options.getTypeface(), options.getTextSize(), options.getTextScale());
        headView.invalidate();

        TextView prev = activity.findViewById(R.id.chapter_prev);
        prev.setTypeface(options.getTypeface());
        TextView next = activity.findViewById(R.id.chapter_next);
        next.setTypeface(options.getTypeface());

        if(which >= 0) {
            Message message = new Message();
            message.what = 295;
            message.arg1 = which;
            handler.sendMessage(message);
        }
    }

    /**
     * Passing null re-reads the asset list; the commit callback then reapplies colors and scroll
     * to the reloaded page.
     */
    protected void reloadContentHTML()
    {
        book.loadAssetList(activity, null);
        content.loadDataWithBaseURL(null, book.getContentList(), "text/html", "utf-8", null);
    }

    protected void updateContentHTML()
    {
        int n;

        activity.findViewById(R.id.content).setBackgroundColor(options.getForeColor());

        // Masking drops alpha for a CSS hex color, so 0xff336699 becomes '#336699'.
        int foreColor = options.getForeColor() & 0xffffff;
        int textColor = options.getTextColor() & 0xffffff;
        int listColor = options.getListColor() & 0xffffff;
        int chapter = book.getChapterIndex();
        String script = String.format("setColors('#%06x', '#%06x', '#%06x', %d)",
                foreColor, textColor, listColor, chapter);
        content.evaluateJavascript(script, null);

        n = book.getChapterNumber();
        int scroll;
        // The first four chapters, or lists of seven or fewer, need no scroll; middle rows scroll
        // by chapter - 3 rows; the last rows clamp at n - 7. With n = 20 and scale 1, chapter 10
        // gives 7*37 = 259 and chapter 18 gives 13*37 = 481.
        if(chapter < 4 || n <= 7)
            scroll = 0;
        else if(chapter <= n - 5)
            scroll = (int) ((chapter - 3) * 37 * content.getScale() + 0.5);
        else
            scroll = (int) ((n - 7) * 37 * content.getScale() + 0.5);
        content.setScrollY(scroll);
    }

    protected void updateFamilyHTML()
    {
        int n;

        activity.findViewById(R.id.family).setBackgroundColor(options.getForeColor());

        int foreColor = options.getForeColor() & 0xffffff;
        int textColor = options.getTextColor() & 0xffffff;
        int listColor = options.getListColor() & 0xffffff;
        int chapter = options.getFamilyIndex();
        String script = String.format("setColors('#%06x', '#%06x', '#%06x', %d)",
                foreColor, textColor, listColor, chapter);
        family.evaluateJavascript(script, null);

        n = options.getFamilyNumber();
        int scroll;
        // No list-length guard here: below 3 there is no scroll, up to n - 4 the scroll is chapter
        // - 2 rows, and beyond that the scroll is the full scaled content height minus the view
        // height, which is the bottom.
        if(chapter < 3)
            scroll = 0;
        else if(chapter <= n - 4)
            scroll = (int) ((chapter - 2) * 37 * family.getScale() + 0.5);
        else
            scroll = (int) (family.getContentHeight() * family.getScale() - family.getHeight() + 0.5);
        family.setScrollY(scroll);
    }

    /**
     * Runs on the WebView's script thread, so it only posts to the handler; message 291 is sent
     * only when book.setChapter accepts the index.
     */
    @JavascriptInterface
    public void onSetChapter(int which)
    {
        if(book.setChapter(which)) {
            Message message = new Message();
            message.what = 291;
            message.arg1 = which;
            handler.sendMessage(message);
        }
    }

    /**
     * Forwards the index unconditionally as message 292.
     */
    @JavascriptInterface
    public void onOptions(int index)
    {
        Message message = new Message();
        message.what = 292;
        message.arg1 = index;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void onSetFamily(int index)
    {
        Message message = new Message();
        message.what = 294;
        message.arg1 = index;
        handler.sendMessage(message);
    }

    private WebView content;
    private WebView family;
    private Activity activity;
    private Book book;
    private Options options;
    private Handler handler;

    /**
     * The prev and next buttons invert the page colors, with text in the back color on a tint of
     * the text color.
     */
    public void updateColors()
    {
        ChapterView textView = activity.findViewById(R.id.chapter_header);
        textView.setBackgroundColor(options.getBackColor());
        textView.setTextColor(options.getTextColor());

        activity.findViewById(R.id.chapter_scroll).setBackgroundColor(options.getBackColor());

        ChapterView pageView = activity.findViewById(R.id.chapter_view);
        pageView.setBackgroundColor(options.getBackColor());
        pageView.setTextColor(options.getTextColor());

        for(int id : new int[]{R.id.chapter_prev, R.id.chapter_next}) {
            TextView buttonView = activity.findViewById(id);
            buttonView.setTextColor(options.getBackColor());
            buttonView.setBackgroundTintList(ColorStateList.valueOf(options.getTextColor()));
        }
    }

    public String getFamilyHTML()
    {
        String color1 = String.format("#%06x", options.getForeColor() & 0xffffff);
        String color2 = String.format("#%06x", options.getTextColor() & 0xffffff);
        // replaceAll takes regexes, but these placeholders have no special characters, so every
        // literal "color1" and "color2" in the template becomes a hex color.
        return book.getContentFamily().replaceAll("color1", color1).replaceAll("color2", color2);
    }
}
