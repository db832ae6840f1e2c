/*
 * Downloads a chapter page of an online novel, pulls out its title, body text and next-chapter
 * link, and saves them through Book. The HTML comes from a plain HttpURLConnection GET or from an
 * off-screen WebView. After the WebView page loads, an injected script hands the markup back to
 * getHtmlByJs through the JavaScript bridge named "activity". saveFirstChapter and saveNextChapter
 * run the same chain: getBody, getTitle, getContent with a per-host pattern, then getNextUrl, and
 * report one BookCallback state. The WebView path keeps the page URL and callback in fields, so
 * one load should be pending at a time, and lastTitle carries over between saveNextChapter calls.
 */
package com.quanovia.book;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class BookOnline
{
    /**
     * Receives the page HTML, or null when the WebView load failed on its main frame or the direct
     * request did not return readable 200 content.
     */
    public interface WebViewCallback
    {
        void update(String html);
    }

    /**
     * URL given to the last getHtmlByWebview call; shouldInterceptRequest compares every request
     * against it, so it has to be set before loadUrl.
     */
    private String url;
    /**
     * One-shot receiver for the pending WebView load; getHtmlByJs clears it after the first
     * delivery so a repeated onPageFinished delivers nothing more.
     */
    private WebViewCallback callback;
    /**
     * Reset when a page starts, set on a main-frame error, and read by getHtmlByJs to hand over
     * null instead of an error page's markup.
     */
    private boolean receivedError;
    /**
     * Title of the chapter most recently saved by saveNextChapter, kept across calls to spot a
     * page that repeats itself with no onward link.
     */
    private String lastTitle;
    private final WebView webView;
    private final Context  context;

    /**
     * Builds the off-screen WebView and its client; the object must be created on a thread with a
     * Looper that may own a WebView, normally the UI thread.
     */
    BookOnline(Context context)
    {
        receivedError = false;
        url = null;
        lastTitle = null;
        this.context = context;

        webView  = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // JavaScript has to be on for the script injected in onPageFinished to call back into
        // getHtmlByJs.
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Exposes this object to page scripts as window.activity; only methods marked
        // @JavascriptInterface, here getHtmlByJs, are callable from the page.
        webView.addJavascriptInterface(this, "activity");
        webView.setWebViewClient(new WebViewClient()
        {
            // 阻止页面跳转
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                // Returning true makes the WebView refuse every navigation it asks about, so the
                // content stays the page passed to loadUrl.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                receivedError = false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
            {   // 只加载当前页面本身，其他资源请求一律返回空响应
                String reqUrl = request.getUrl().toString();
                if (BookOnline.this.url.equals(reqUrl))
                {
                    return super.shouldInterceptRequest(view, request);
                }
                else
                {
                    return new WebResourceResponse(null, null, null);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                super.onReceivedError(view, request, error);
                // Failures of subresources are ignored, so only a failed main document makes
                // getHtmlByJs deliver null.
                if (request.isForMainFrame())       // 只关心主页面的加载错误
                {
                    receivedError = true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                // Stops any remaining loading, then injects a script that passes the inner HTML of
                // the html element, head and body without the outer tag, to getHtmlByJs.
                // onPageFinished may fire more than once; the one-shot callback absorbs the extra
                // deliveries.
                view.stopLoading();
                // 得到网页上的 html 字符串
                view.loadUrl("javascript:window.activity.getHtmlByJs(document.getElementsByTagName('html')[0].innerHTML);");
            }

            @Override
            public void onPageCommitVisible(WebView view, String url)
            {
            }
        });
    }

    /**
     * Runs on the JavaScript bridge thread, so callback.update, and with it the parsing and saving
     * done by the save methods, also runs off the UI thread. The callback is cleared before the
     * cache and history are cleared.
     */
    @JavascriptInterface
    public void getHtmlByJs(String html)
    {
        if (callback != null)
        {
            if (receivedError)
                callback.update(null);
            else
                callback.update(html);
            callback = null;
            // 本方法运行在 JavaScript 桥线程，WebView 方法只能回到其 UI 线程调用
            new Handler(Looper.getMainLooper()).post(() -> {
                webView.clearCache(true);
                webView.clearHistory();
            });
        }
    }

    /**
     * Fetches a page synchronously with five-second connect and read timeouts, reads the whole
     * body into memory, gunzips it when Content-Encoding is exactly "gzip", then picks UTF-8 or
     * GBK. Returns null for a non-200 status, an IOException or a gzip body that fails to
     * decompress.
     */
    private String getHtml(String url)
    {
        String html = null;

        HttpURLConnection conn = null;
        try
        {
            boolean utf8 = true;
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setUseCaches(false);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Accept", "text/html");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36");
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                String encoding = conn.getContentEncoding();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] tmpbuf = new byte[1024 * 4];
                int num;
                InputStream inStream = conn.getInputStream();
                while (true)
                {
                    num = inStream.read(tmpbuf);
                    if (num == -1)
                        break;
                    baos.write(tmpbuf, 0, num);
                }
                inStream.close();
                byte[] output = baos.toByteArray();
                if ("gzip".equals(encoding))
                    output = decompress(output);
                if (output != null)
                {
                    // The scan stops 32 bytes short of the end so the lookahead of up to six bytes
                    // stays inside the array; a body of 32 bytes or fewer skips the scan and is
                    // decoded as UTF-8. The first marker found wins: "utf-8" in any letter case
                    // gives UTF-8; lowercase "gb2312", or "gbk" followed by a double quote, gives
                    // GBK; "</head>" reached first gives UTF-8. For example, meta charset="gbk"
                    // selects GBK, but charset=gbk without a quote does not.
                    int offset = output.length - 32;
                    // 根据网页里出现的字符集标记判断编码，默认按 UTF-8
                    for (int i = 0; i < offset; i++)
                    {
                        if ((output[i] == 'u' || output[i] == 'U') && (output[i + 1] == 't' || output[i + 1] == 'T') &&
                                (output[i + 2] == 'f' || output[i + 2] == 'F') && (output[i + 3] == '-') && (output[i + 4] == '8'))
                        {
                            utf8 = true;
                            break;
                        }
                        else if (((output[i] == 'g') && (output[i + 1] == 'b') && (output[i + 2] == '2') && (output[i + 3] == '3') && (output[i + 4] == '1') && (output[i + 5] == '2')) || ((output[i] == 'g') && (output[i + 1] == 'b') && (output[i + 2] == 'k') && (output[i + 3] == '"')))
                        {
                            utf8 = false;
                            break;
                        }
                        // 到了 </head> 还没有字符集标记，按 UTF-8 处理
                        else if ((output[i] == '<') && (output[i + 1] == '/') && (output[i + 2] == 'h') && (output[i + 3] == 'e') && (output[i + 4] == 'a') && (output[i + 5] == 'd') && (output[i + 6] == '>'))
                        {
                            utf8 = true;
                            break;
                        }
                    }
                    html = new String(output, utf8 ? "UTF-8" : "GBK");
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (conn != null)
                conn.disconnect();
        }
        return html;
    }

    // 用 HttpURLConnection 直接获取网页
    public void getHtmlByRequest(String url, WebViewCallback callback)
    {
        // Runs the blocking request on the caller's thread, which therefore cannot be Android's
        // main thread, and passes the result, possibly null, straight to the callback.
        callback.update(getHtml(url));
    }

    /**
     * Overwrites any pending url and callback, so a second call before the first page finishes
     * takes over the delivery; loadUrl has to be called on the WebView's own thread.
     */
    public void getHtmlByWebview(String url, WebViewCallback callback)
    {
        this.url = url;
        this.callback = callback;
        webView.loadUrl(this.url);
    }

    // 过滤 \r 和 \n 后只保留 body 的内容部分
    private String getBody(String html)
    {
        if (html == null)
            return null;
        html = html.replace("\r", "").replace("\n", "");
        Pattern pattern = Pattern.compile("<body[^>]*>.*</body>");
        Matcher matcher = pattern.matcher(html);
        if (matcher.find())
        {
            html = html.substring(matcher.start(), matcher.end());
            int start = html.indexOf('>');      // 要考虑 <body attr1="value"> 等情况
            int end = html.lastIndexOf('<');    // end 是 "</body>" 的开始位置，在只保留内容中要剔除
            if ((start >= 0) && (start < end))
                html = html.substring(start + 1, end);      // 只要 body 内容部分
        }
        return html.replace("&amp;", "&");
    }

    // 返回章节标题，没找到则返回 null
    public String getTitle(String html, String url)
    {
        if ((html == null) || (html.length() < 32))
            return null;
        Pattern pattern = getTitlePattern(url);
        if (pattern == null)
        {
            if (html.contains("</h1>") || html.contains("</h2>") || html.contains("</h3>" ) )
                pattern = Pattern.compile("<h[123][^>]*>.*?</h[123]>");
            else if (html.contains("class=\"chapterName\""))
                pattern = Pattern.compile("<div[^>]*class=\"chapterName\"[^>]*>[^<]*</div>");
            else
                return null;
        }
        Matcher matcher = pattern.matcher(html);
        String title = null;
        while (matcher.find())
            title = matcher.group();        // 取最后一个匹配
        if (title != null)
        {
            int start = title.indexOf('>');
            int end = title.lastIndexOf('<');   // end 是结束标记的开始位置，在只保留内容中要剔除
            if ((start >= 0) && (end >= 0) && (start < end))
            {
                title = title.substring(start + 1, end).replace("<b>", "").replace("</b>", "").trim();
                // 去掉 <br ...> 及其后面的部分
                int n = title.indexOf("<br");
                // n > 0 keeps a title that starts with "<br"; the next character must be a space,
                // '/' or '>' so that longer tag names beginning with "br" are not cut.
                if (n > 0)
                {
                    if ((n + 3 < title.length()) && ((title.charAt(n + 3) == ' ') || (title.charAt(n + 3) == '/') || (title.charAt(n + 3) == '>')))
                        title = title.substring(0, n);
                }
                // 去掉 <small> 及其后面的部分
                n = title.indexOf("<small>");
                if (n > 0)
                {
                    title = title.substring(0, n);
                }
                // 连续空格合并成一个
                StringBuilder temp = new StringBuilder();
                char pre = 0;
                for (int pos = 0; pos < title.length(); pos++)
                {
                    char chr = title.charAt(pos);
                    if (chr == ' ')
                    {
                        if (pre != ' ')
                            temp.append(chr);
                    }
                    else
                        temp.append(chr);
                    pre = chr;
                }
                if (title.length() > temp.length())
                    title = temp.toString();
                int total = 0;
                for (int i = 0; i < title.length(); i++)
                {
                    if (title.charAt(i) == ' ')
                        total++;
                }
                if (total == 1)
                {   // 标题中只有一个空格，变成中文空格
                    title = title.replace(" ", "\u3000");
                }
                else if (total > 1)
                {   // 标题中有多个空格，全部去掉
                    title = title.replace(" ", "");
                }
                if (title.matches("第.+卷.+第.+章.+"))
                {   // 在卷名、章号前后补中文空格
                    // Adds an ideographic space after '卷', before the next '第' and after the
                    // following '章', each only when not already there; each search starts from the
                    // previous position so the later '第' and '章' are found, not the first ones.
                    int pos = title.indexOf('卷');
                    if ((pos > 0) && (pos + 1 < title.length()) && (title.charAt(pos + 1) != '\u3000'))
                        title = title.substring(0, pos + 1) + '\u3000' + title.substring(pos + 1);
                    if (pos > 0)
                    {
                        pos = title.indexOf('第', pos);
                        if ((pos > 0) && (pos + 1 < title.length()) && (title.charAt(pos - 1) != '\u3000'))
                            title = title.substring(0, pos) + '\u3000' + title.substring(pos);
                    }
                    if (pos > 0)
                    {
                        pos = title.indexOf('章', pos);
                        if ((pos > 0) && (pos + 1 < title.length()) && (title.charAt(pos + 1) != '\u3000'))
                            title = title.substring(0, pos + 1) + '\u3000' + title.substring(pos + 1);
                    }
                }
                else if (title.matches("第.+章.+") || title.matches("[0-9].+章.+"))
                {   // 在章号后补中文空格
                    int pos = title.indexOf('章');
                    if ((pos > 0) && (pos + 1 < title.length()) && (title.charAt(pos + 1) != '\u3000'))
                        title = title.substring(0, pos + 1) + '\u3000' + title.substring(pos + 1);
                }
                title = getTitleClean(title, url);
                return title.replace(",", "，");        //防止对 CSV 处理的文件格式出现额外的列分隔效果
            }
        }
        return null;
    }

    // 去掉所有匹配 pattern 的部分，没有剩余内容时返回原串
    private String removePattern(String html, Pattern pattern)
    {
        // Collects the text between matches. When nothing matches, pos stays 0, the builder stays
        // empty and the input comes back unchanged; the same happens when the matches cover the
        // whole input. Example: removing "<x>" from "a<x>b" gives "ab".
        Matcher matcher = pattern.matcher(html);
        StringBuilder builder = new StringBuilder();
        int pos = 0;
        while (matcher.find())
        {
            int start = matcher.start();
            if (pos < start)
                builder.append(html.substring(pos, start));
            pos = matcher.end();
        }
        if ((pos > 0) && (pos < html.length()))
            builder.append(html.substring(pos));
        if (builder.length() == 0)
            return html;
        return builder.toString();
    }

    private String removePattern(String html, String pat)
    {
        return removePattern(html, Pattern.compile(pat));
    }

    // 返回章节内容，没找到返回null
    public String getContent(String html, Pattern pattern)
    {
        if ((html == null) || (html.length() < 32))
            return null;
        // These patterns drop inline scripts without a '<' inside, whole links with their text,
        // paragraphs carrying attributes, centred divs and ad containers; they rely on getBody
        // having removed line breaks, since "." here does not cross them.
        html = removePattern(html, "<script>[^<]*</script>");
        // 把 <a> 内容整体剥离掉
        html = removePattern(html, "<a[^>]*>((?!(<a|</a>)).)*</a>");
        html = removePattern(html, "<p [^>]+=[^>]+>.*?</p>");
        html = removePattern(html, "<div [^>]+text-align: center[^>]+>[^<]*</div>");
        html = removePattern(html, "<div [^>]+google-auto-placed[^>]+><ins [^>]*>((?!(<ins|</ins>)).)*</ins></div>");
        String text = null;
        int start = 0;
        int end = 0;
        boolean match = false;
        if (pattern == null)
        {
            // Whitespace is normalised first: ideographic spaces, spaces and tabs go, and
            // paragraph ends and br tags become newlines. The double-newline replace is a single
            // pass, so three newlines in a row leave two.
            text = html.replace("\u3000", "").replace(" ", "").replace("\t", "").replace("<p>", "").replace("</p>", "\n").replace("<br/>", "\n").replace("<br>", "\n").replace("\n\n", "\n");
            Pattern p = Pattern.compile("<[^>]+>");
            Matcher m = p.matcher(text);
            int last = -1;  // 标记之间文本的开始位置
            // 找两个标记之间非 ASCII 字符最多的一段
            int max = 0;
            // For each stretch between two consecutive tags, counts characters above 0xff, which
            // covers CJK text, and keeps the stretch with the highest count; an earlier stretch
            // wins a tie. A stretch closed by "</script>" is skipped. Because br and paragraph
            // tags are already gone, a chapter's paragraphs form one stretch. start and end index
            // into text.
            while (m.find())
            {
                if (last >= 0)
                {
                    int pos = m.start();
                    if (!text.substring(m.start(), m.end()).equals("</script>"))
                    {
                        int count = 0;
                        for (int x = last; x < pos; x++)
                        {
                            if (text.charAt(x) > 0xff)
                                count++;
                        }
                        if (max < count)
                        {
                            max = count;
                            start = last;
                            end = pos;
                        }
                    }
                }
                last = m.end();
            }
            match = (max > 0);
        }
        else
        {   // 按指定 pattern 匹配正文单元
            // start is the '>' closing the matched opening tag and end the '<' opening its closing
            // tag; at least eight characters must lie between them. Text then holds only that
            // inner part, so the range resets to the whole string.
            Matcher m0 = pattern.matcher(html);
            if (m0.find())
            {
                match = true;
                int pos = m0.start();
                start = html.indexOf('>', pos);
                pos = m0.end() - 1;
                end = html.lastIndexOf('<', pos);
                if ((start > 0) && (start + 8 < end))
                {
                    text = html.substring(start + 1, end).replace("\u3000", "").replace(" ", "").replace("\t", "").replace("<p>", "").replace("</p>", "\n").replace("<br/>", "\n").replace("<br>", "\n").replace("\n\n", "\n");
                    start = 0;
                    end = text.length();
                }
                else
                    match = false;
            }
        }
        if (match)
        {
            // 跳过开头的空白字符
            int last = start;
            // Spaces are already gone, so only tabs, newlines, non-breaking spaces, ideographic
            // spaces and a BOM have to be skipped here.
            while (last < end)
            {
                char chr = text.charAt(last);
                if ((chr != '\t') && (chr != '\n') && (chr != '\u00a0') && (chr != '\u3000') && (chr != 0xfeff))
                    break;
                last++;
            }
            int pos = text.indexOf('\n', last);      // \n 为行尾
            if (pos > 0)
            {
                String s = text.substring(last, pos);
                // 正文前带有章节名或网址的首行要去除
                if (s.matches("第[0-9]+章.+")
                    || s.matches("第[零一二三四五六七八九十百千〇廿]+章.+")
                    || ((s.length() < 64) && s.contains("www.")))
                    last = pos + 1;
            }
            // Trims the remainder and decodes a few HTML entities; an empty range gives null.
            if (last < end)
                return text.substring(last, end).trim().replace("&nbsp;", "").replace("\u00a0", "").replace("&ldquo;", "“").replace("&rdquo;", "”").replace("&lsquo;", "‘").replace("&rsquo;", "’").replace("&hellip;", "…");
        }
        return null;
    }

    // 查找文字为“下一章”或“下一页”的链接
    private String getNextUrlByLinkText(String root, String html, List<String> urls)
    {
        String url = null;
        Pattern pn1 = Pattern.compile("<a[^>]*>((?!(<a|</a>)).)*下一[章页]((?!(<a|</a>)).)*</a>");
        Matcher m1 = pn1.matcher(html);
        if (m1.find())
        {
            String text = html.substring(m1.start(), m1.end());
            do
            {   // 把标记里的跳转指向地址取出来
                int cursor = text.indexOf("href=");
                if ((cursor <= 0) || (cursor + 8 >= text.length()))
                    break;
                // 链接可能用单引号，也可能用双引号
                char ch = text.charAt(cursor + 5);
                if ((ch != '"') && (ch != '\''))
                    break;
                int e = text.indexOf(ch, cursor + 7);
                if (e <= 0)
                    break;
                // 有的指向地址不带协议或域名
                if (text.length() < 256)
                {
                    String href = text.substring(cursor + 6, e);
                    if (href.startsWith("//"))
                        href = (root.startsWith("https:")? "https:" : "http:") + href;
                    else if (href.charAt(0) == '/')
                        href = root + href;
                    else if (href.charAt(0) != 'h')
                        href = null;
                    if ((href != null) && !urls.contains(href))
                        url = href;
                }
            } while (false);
        }
        return url;
    }

    // 根据网页内容、书的章节链接查找下一章页面，找不到返回null
    public String getNextUrl(List<String> urls, String html)
    {
        String last = urls.get(urls.size() - 1);
        if ((last == null) || (html == null) || (html.length() < 32))
            return null;
        if (!last.startsWith("https://") && !last.startsWith("http://"))
            return null;
        // 确定网址的根主机部分（含协议）
        int start = last.indexOf('/', 8);  // 从 https:// 之后开始找
        if (start == -1)
            return null;
        String root = last.substring(0, start);
        // Removes script elements so text inside scripts is not taken for links.
        html = removePattern(html, Pattern.compile("<script[^>]*>((?!(<script|</script>)).)*</script>", Pattern.DOTALL));
        // 查找下一章，可能以“下一页”为标记
        String url = getNextUrlByLinkText(root, html, urls);
        if (url != null)
            return url;
        int middle = start;
        // Starting two characters from the end skips a trailing '/' so a directory-style URL such
        // as ".../b/12/" still yields "/b/". With no separator after the root, prefix stays empty.
        int end = last.length() - 2;
        while (middle < end)
        {   // 从后往前找网址中最后一个分隔符
            char ch = last.charAt(end);
            if ((ch == '/') || (ch == '-') || (ch == '=') || (ch == '&') || (ch == '?'))
                break;
            end--;
        }
        String suffix = null;
        if (last.endsWith(".html"))
            suffix = ".html";
        else if (last.endsWith(".htm"))
            suffix = ".htm";
        else if (last.endsWith("/"))
            suffix = "/";
        String prefix = "";                 // 当前网址中的地址段，用于比较
        if (middle < end)
            prefix = last.substring(middle, end + 1);
        List<String> links = new ArrayList<>();
        Pattern pn2 = Pattern.compile("<a[^>]*>");
        Matcher m2 = pn2.matcher(html);
        search:
        while (m2.find())
        {
            int pos = m2.start();
            int tagEnd = m2.end();
            String text = html.substring(pos, tagEnd);
            do
            {   // 把标记里的跳转指向地址取出来
                int x = text.indexOf("href=");
                if ((x <= 0) || (x + 8 >= text.length()))
                    break;
                // 链接可能用单引号，也可能用双引号
                char ch = text.charAt(x + 5);
                if ((ch != '"') && (ch != '\''))
                    break;
                int e = text.indexOf(ch, x + 7);
                if (e <= 0) break;
                String href = text.substring(x + 6, e).trim();
                // href 与当前网址后缀相同，或没有后缀时最后一个字符是数字
                char lastChar = href.charAt(href.length() - 1);
                // A candidate must end with the current suffix or, when there is none, with a
                // digit. It is resolved when it is root-relative under the prefix,
                // protocol-relative or absolute under root plus prefix, or a bare number plus
                // suffix such as "13.html". Any other href is dropped.
                if (((suffix != null) && href.endsWith(suffix)) || ((suffix == null) && ('0' <= lastChar) && (lastChar <= '9')))
                {
                    if ((href.charAt(0) == '/') && href.startsWith(prefix))
                        href = root + href;
                    // 页面链接可能不带协议
                    else if (href.startsWith("//") && (("https:" + href).startsWith(root + prefix)))
                        href = "https:" + href;
                    else if ((href.charAt(0) == 'h') && href.startsWith(root + prefix))
                        ;
                    else if ((suffix != null) && href.matches("[0-9]+" + suffix))
                        href = root + prefix + href;
                    else
                        href = null;
                    // links keeps every resolved candidate in page order, visited or not, for the
                    // host-specific rule below.
                    if (href != null)
                        links.add(href);
                    if ((href != null) && !urls.contains(href))
                    {
                        url = href;
                        // An unvisited candidate is accepted at once if its link text starts with
                        // "下一章" or "下一页", or if the 16 characters before the tag, after the last
                        // '>', contain "下一章" or "下一篇". Without either cue the search goes on, so
                        // the last unvisited candidate on the page wins.
                        String nearText = html.substring(tagEnd, tagEnd + 3);
                        // 第一顺位：链接文字是“下一章”或“下一页”
                        if (nearText.equals("下一章") || nearText.equals("下一页"))
                            break search;
                        // 第二顺位：链接前面的文字是“下一章”或“下一篇”
                        nearText = html.substring(Math.max(0, pos - 16), pos).replace("</strong>", "");
                        int o = nearText.lastIndexOf('>');
                        if (o >= 0)
                            nearText = nearText.substring(o + 1);
                        if (nearText.contains("下一章") || nearText.contains("下一篇"))
                            break search;
                        // 否则先记下，继续找
                    }
                }
            } while (false);
        }
        // For this host the current page is looked up among the page's links: the one after it is
        // returned if unvisited, otherwise the one before it, otherwise the candidate found above.
        if (last.contains("www.jinyongwang.net"))
        {   // 在链接队列中找到当前地址，优先取它后面的一个，重复则取它前面的一个
            for (int i = 0; i < links.size(); i++)
            {
                if (last.equals(links.get(i)))
                {
                    if ((i + 1 < links.size()) && !urls.contains(links.get(i + 1)))
                        return links.get(i + 1);
                    if ((i > 0) && !urls.contains(links.get(i - 1)))
                        return links.get(i - 1);
                    break;
                }
            }
        }
        return url;
    }

    /**
     * Parses the digits between the last '/' and the last '.', so ".../123.html" gives 123;
     * returns -1 for null, when no '.' follows the last '/', or when that part is not a number.
     */
    private int getNumberInUrl(String url)
    {
        if (url == null)
            return -1;
        int n = url.lastIndexOf('/');
        int m = url.lastIndexOf('.');
        if ((n > 0) && (n < m))
        {
            try
            {
                return Integer.parseInt(url.substring(n + 1, m));
            }
            catch (NumberFormatException e)
            {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Inflates a whole gzip byte array in memory; returns null for null input or any IOException,
     * such as data that is not gzip.
     */
    private byte[] decompress(byte[] source)
    {
        if (source == null)
            return null;
        ByteArrayInputStream bais = new ByteArrayInputStream(source);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            GZIPInputStream ungzip = new GZIPInputStream(bais);
            byte[] buff = new byte[1024 * 4];
            int pos;
            while ((pos = ungzip.read(buff)) > -1)
            {
                baos.write(buff, 0, pos);
            }
            return baos.toByteArray();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    // 把网页对应文本保存到本机某个书籍的首章，结果通过 callback 返回，
    // url为当前页面地址，not null；html 为 null 时用 WebView 加载
    public void saveFirstChapter(String name, String url, String html, BookCallback callback)
    {
        if (!Utils.isNetworkAvailable(context))
        {
            callback.update(BookCallback.State.NETWORK_ERR);
            return;
        }
        WebViewCallback webCallback = html1 -> {
            html1 = getBody(html1);
            if (html1 != null)
            {
                String title = getTitle(html1, url);
                if (title != null)
                {
                    String text = getContent(html1, getContentPattern(url));
                    if (text != null)
                    {
                        // A one-entry list makes url both the current page and the only visited
                        // one for getNextUrl.
                        List<String> urls = new Vector<>();
                        urls.add(url);
                        String nextUrl = getNextUrl(urls, html1);
                        if (Book.getInstance().saveChapter(context, name, true, title, text, url, nextUrl))
                            callback.update(BookCallback.State.OK);
                        else
                            callback.update(BookCallback.State.EXCEPTION);
                    }
                    else
                        callback.update(BookCallback.State.RESOLVE_ERR);
                }
                else
                    callback.update(BookCallback.State.RESOLVE_ERR);
            }
            else
                callback.update(BookCallback.State.HTML_ERR);
        };
        if (html != null)
            webCallback.update(html);
        else
            getHtmlByWebview(url, webCallback);
    }

    // 把网页对应文本保存到本机某个书籍的下一章，结果通过 callback 返回
    public void saveNextChapter(String name, BookCallback callback)
    {
        if (!Utils.isNetworkAvailable(context))
        {
            callback.update(BookCallback.State.NETWORK_ERR);
            return;
        }
        // Strips a ".txt" extension so the book name matches the one passed to saveChapter.
        if (name.endsWith(".txt"))
            name = name.substring(0, name.length() - 4);
        final String textBook = name;
        // 获取下一个 URL 地址
        Vector<String> urls = Book.getInstance().getUrls();
        // The URL list needs at least two entries; its last entry is the page to fetch, and "0" is
        // the marker written below when no next chapter was found.
        if ((urls == null) || (urls.size() < 2))
        {
            callback.update(BookCallback.State.URL_ERR);
            return;
        }
        String url = urls.lastElement();
        if (url.equals("0"))
        {
            callback.update(BookCallback.State.URL_LAST);
            return;
        }
        WebViewCallback webCallback = html -> {
            html = getBody(html);
            if (html != null)
            {
                String title = getTitle(html, url);
                if (title != null)
                {
                    String text = getContent(html, getContentPattern(url));
                    if (text == null)
                        callback.update(BookCallback.State.RESOLVE_ERR);
                    else if (!isCDNError(title, text))
                    {
                        // Passing the whole list makes every page already in it count as visited
                        // when choosing the next link.
                        String nextUrl = getNextUrl(urls, html);
                        // 标题与上一次成功保存的相同，并且没有下一页
                        if (title.equals(lastTitle) && (nextUrl == null))
                            callback.update(BookCallback.State.PAGE_ERR);
                        else
                        {
                            lastTitle = title;
                            // The "0" marker makes the next saveNextChapter call report URL_LAST
                            // instead of fetching.
                            if (nextUrl == null)    // 用 "0" 标记没有下一章
                                nextUrl = "0";
                            if (Book.getInstance().saveChapter(context, textBook, false, title, text, url, nextUrl))
                                callback.update(BookCallback.State.OK);
                            else
                                callback.update(BookCallback.State.SAVE_ERR);
                        }
                    }
                    else
                        callback.update(BookCallback.State.NETWORK_ERR);
                }
                else
                    callback.update(BookCallback.State.RESOLVE_ERR);
            }
            else
                callback.update(BookCallback.State.HTML_ERR);
        };
        getHtmlByWebview(url, webCallback);
    }

    // 从特定网站获得标题用 Pattern
    private Pattern getTitlePattern(String url)
    {
        if (url.contains("m.23sk.net"))
        {
            return Pattern.compile("<div class=\"nr_title\" id=\"nr_title\"[^>]*>.*?</div>");
        }
        else if (url.contains("m.dingdianks.com"))
        {
            return Pattern.compile("<span class=\"title\"[^>]*>.*?</span>");
        }
        return null;
    }

    // 去掉标题后面的分页等无用部分，url为章节页面链接
    private String getTitleClean(String title, String url)
    {
        if (url.contains("m.dingdianks.com"))
        {
            // Cuts at the last double "&nbsp;", but only when it is not at the start.
            int last = title.lastIndexOf("&nbsp;&nbsp;");
            if (last > 0)
                return title.substring(0, last);
        }
        // 去掉末尾的 “（第…页）”
        if (title.endsWith("页）"))
        {
            int last = title.lastIndexOf("（第");
            if (last > 0)
                title = title.substring(0, last);
        }
        return title;
    }

    // 从特定网站获得正文用 Pattern
    private Pattern getContentPattern(String url)
    {
        if (url.contains("biquge365.net"))
        {   // 正文在 div id="txt" 内
            return Pattern.compile("<div +id=\"txt\"[^>]*>.*?</div>");
        }
        else if (url.contains("www.biqugie.com"))
        {   // 正文在 div id="chaptercontent" 内
            return Pattern.compile("<div +id=\"chaptercontent\"[^>]*>.*?</div>");
        }
        return null;
    }

    // 判断得到的是否为 CDN 的错误页面
    private boolean isCDNError(String title, String body)
    {
        return title.equals("如何解决？")
                && body.startsWith("如果您是网站用户，请稍后重试，或者联系管理员。")
                && body.endsWith("检查CDN节点与源服务器之间的链路是否畅通。");
    }
}
