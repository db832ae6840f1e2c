/*
 * Robolectric tests that drive the home page into the reader, add-book and edit-books screens and
 * check both what those screens show and the files they leave in the external files directory.
 * setUp writes a three-chapter book and a two-entry book list, then builds the home activity; each
 * test opens a child screen from it with open, acts on views or calls bridge methods directly, and
 * returns the result with back. Helpers fake touch drags, read private fields by reflection and
 * post multipart uploads to the edit screen's local port. Web pages come from the server whose
 * base address the tests read from the book.server property.
 */
package com.quanovia.book;

import static com.quanovia.book.StubServerRule.idle;
import static com.quanovia.book.StubServerRule.page;
import static com.quanovia.book.StubServerRule.waitFor;
import static com.quanovia.book.StubServerRule.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Books: reading, options, next-chapter download, adding, editing and resuming, from the home page. */
@RunWith(RobolectricTestRunner.class)
public class BookTest {
    /**
     * The rule's static helpers idle, page, waitFor, withText, open, back and reply are used
     * throughout the tests.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    private File dir;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The privacy choice is stored as accepted before the home activity is built.
        app.getSharedPreferences("qbr_book", Context.MODE_PRIVATE).edit().putBoolean("user_privacy", true).commit();
        dir = app.getExternalFilesDir(null);
        // three chapters of several pages each
        StringBuilder text = new StringBuilder();
        // Each chapter has a heading line followed by 30 paragraphs, which is enough text for
        // several pages per chapter.
        for (int c = 1; c <= 3; c++) {
            text.append("第").append(c).append("章 长夜").append(c).append('\n');
            for (int p = 0; p < 30; p++) {
                text.append("　　这是第").append(c).append("章的第").append(p).append("段，字句连绵，足够占满几页纸。\n");
            }
        }
        write("book/长书.txt", text.toString());
        // Each my_books line is name, file, chapter index and position; the first book opens at
        // chapter index 1, position 0.
        write("my_books", "长书,长书.txt,1,0\n示例书籍,sample.txt,0,0\n");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void write(String name, String text) throws Exception {
        StubServerRule.write(new File(dir, name), text);
    }

    private String read(String name) throws Exception {
        return StubServerRule.read(new File(dir, name));
    }

    // opens as StubServerRule.open does, then lets the new screen settle
    private <T extends Activity> T open(Class<T> cls, MainActivity.RequestCode code) {
        // Opens the child screen through the rule and then runs the main looper for 500 ms so its
        // first layout and posted work finish before the test touches it.
        T activity = StubServerRule.open(main, cls, code);
        idle(500);
        return activity;
    }

    // the finished screen's result back to the home page, which is drawn again
    private void back(Activity activity) {
        // The child must already be finishing, so the test proves the screen closed itself before
        // its result is handed back.
        assertTrue(activity.isFinishing());
        StubServerRule.back(main, activity);
        main.onWindowFocusChanged(true);
        idle(500);
    }

    private static void touch(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The first point becomes ACTION_DOWN, the last ACTION_UP and any others ACTION_MOVE.
            // The events are 10 ms apart per index: four points (i = 0, 2, 4, 6) are stamped t,
            // t+20, t+40 and t+60.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + i * 10L, action, xy[i], xy[i + 1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle(500);
    }

    /** drags a page to the left (forward) or right (back) */
    private static void drag(ViewPager pager, boolean forward) {
        // Everything is measured in the pager's own pixels, so the drag scales with its laid-out
        // size.
        float w = pager.getWidth(), y = pager.getHeight() / 2f;
        // A forward drag goes from 80% to 20% of the width; the path passes the midpoint and
        // repeats the end point, so the UP lands where the last move stopped.
        float from = forward ? w * 0.8f : w * 0.2f, to = forward ? w * 0.2f : w * 0.8f;
        touch(pager, from, y, (from + to) / 2, y, to, y, to, y);
    }

    /**
     * Reads forward into the next chapter and back, leaves through home, and checks that the
     * stored place and the reopened page match.
     */
    @Test
    public void readsPagesAcrossChaptersAndSavesThePlace() throws Exception {
        main.onBook(0);
        BookActivity reader = open(BookActivity.class, MainActivity.RequestCode.REQUEST_BOOK_READ);
        ViewPager pager = reader.findViewById(R.id.pages);
        Book book = Book.getInstance();
        assertEquals(1, book.getChapterIndex());
        int first = pager.getCurrentItem();
        // The start page is not the pager's first item, so pages of neighbouring text come before
        // it in the same pager.
        assertTrue(first > 0);

        drag(pager, true);
        assertEquals(first + 1, pager.getCurrentItem());
        // Up to 20 forward drags are made until the chapter index changes, so a failure ends the
        // loop instead of spinning.
        for (int i = 0; i < 20 && book.getChapterIndex() == 1; i++) {
            drag(pager, true);
        }
        assertEquals(2, book.getChapterIndex());
        drag(pager, false);
        assertEquals(1, book.getChapterIndex());
        drag(pager, false);
        int page = pager.getCurrentItem();

        View options = reader.findViewById(R.id.options);
        // A down and an up at the same centre point count as a tap, which shows the options panel.
        touch(pager, pager.getWidth() / 2f, pager.getHeight() / 2f, pager.getWidth() / 2f, pager.getHeight() / 2f);
        assertEquals(View.VISIBLE, options.getVisibility());
        reader.findViewById(R.id.home).performClick();
        // Home writes the place back into the first line of my_books: still chapter 1, with the
        // pager item as the position.
        assertEquals("长书,长书.txt,1," + page, read("my_books").split("\n")[0]);
        back(reader);

        main.onBook(0);
        reader = open(BookActivity.class, MainActivity.RequestCode.REQUEST_BOOK_READ);
        assertEquals(1, book.getChapterIndex());
        // Reopening restores both the chapter and the exact pager item saved above.
        assertEquals(page, ((ViewPager) reader.findViewById(R.id.pages)).getCurrentItem());

        // a jump from the chapter list, one on and then two back, opens that chapter's first page
        reader.onChapter(2);
        // The heading was written with a plain space but is shown with the ideographic space
        // U+3000 between number and name.
        assertTrue(shown(reader).title && shown(reader).chapter.equals("第3章\u3000长夜3"));
        reader.onChapter(0);
        assertTrue(shown(reader).title && shown(reader).chapter.equals("第1章\u3000长夜1"));
    }

    private static PageSplitter.PageText shown(BookActivity reader) throws Exception {
        // adapter is a private field of the reader, read through reflection.
        PageAdapter adapter = field(reader, "adapter");
        int item = ((ViewPager) reader.findViewById(R.id.pages)).getCurrentItem();
        return ((PageFragment) adapter.getItem(item)).getPageText();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object object, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so the field must be declared
        // there and not inherited.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    private static String shown(ChapterView view) throws Exception {
        return ((PageSplitter.PageText) field(view, "pageText")).chapter;
    }

    /** what the page's script hands over: the inner html of a page of the server stand-in */
    private static String innerHtml(String url) throws Exception {
        // Returns the page from the opening "<head>" up to, but not including, "</html>"; a page
        // without either tag makes substring throw.
        try (InputStream in = new URL(url).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return page.substring(page.indexOf("<head>"), page.indexOf("</html>"));
        }
    }

    /**
     * Switches to scroll mode, checks the larger text setting and the prev, next and list
     * controls, then checks that the scroll offset survives a reopen.
     */
    @Test
    public void scrollModeShowsTheChapterWithPrevNextAndTheListJumps() throws Exception {
        main.onBook(0);
        BookActivity reader = open(BookActivity.class, MainActivity.RequestCode.REQUEST_BOOK_READ);
        reader.findViewById(R.id.turn_web).performClick();
        idle(500);
        // In scroll mode the chapter view replaces the page view, and it shows the book's saved
        // chapter, index 1.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.chapter).getVisibility());
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.pages).getVisibility());
        ChapterView chapter = reader.findViewById(R.id.chapter_view);
        assertEquals("第2章\u3000长夜2", shown(chapter));
        // a larger text chosen here splits the pages again when pages are turned on
        PageAdapter adapter = field(reader, "adapter");
        // The page count is taken before the eight font increases so the re-split can be compared
        // with it.
        int pages = adapter.getCount();
        for (int i = 0; i < 8; i++) {
            reader.findViewById(R.id.font_add).performClick();
        }
        reader.findViewById(R.id.turn_page).performClick();
        idle(500);
        assertTrue(adapter.getCount() > pages);
        reader.findViewById(R.id.turn_web).performClick();
        idle(500);

        reader.findViewById(R.id.chapter_next).performClick();
        idle(500);
        assertEquals("第3章\u3000长夜3", shown(chapter));
        reader.findViewById(R.id.chapter_next).performClick();   // the last chapter has no next
        idle(500);
        // The index is still 2, the last of the three chapters, so next did nothing.
        assertEquals(2, Book.getInstance().getChapterIndex());
        reader.findViewById(R.id.chapter_prev).performClick();
        idle(500);
        assertEquals("第2章\u3000长夜2", shown(chapter));

        reader.findViewById(R.id.list).performClick();
        View content = reader.findViewById(R.id.content);
        assertEquals(View.VISIBLE, content.getVisibility());
        WebView list = reader.findViewById(R.id.content_view);
        // The list page holds one clickable paragraph per chapter, and the script evaluated
        // afterwards ends with the current chapter index, 1.
        assertTrue(shadowOf(list).getLastLoadDataWithBaseURL().data.contains("<p id='p0' onclick='activity.onSetChapter(0)'>第1章　长夜1</p>"));
        assertTrue(shadowOf(list).getLastEvaluatedJavascript().endsWith(", 1)"));
        ((BookWeb) shadowOf(list).getJavascriptInterface("activity")).onSetChapter(0);
        // onSetChapter(0) is called directly on the registered "activity" interface, as the list
        // page's script would call it.
        idle(500);
        assertEquals(View.INVISIBLE, content.getVisibility());
        assertEquals("第1章\u3000长夜1", shown(chapter));

        // left two screens down, the book reopens there
        ScrollView scroll = reader.findViewById(R.id.chapter_scroll);
        // The place saved in scroll mode is this scroll offset, stored in the position field next
        // to chapter 0 from the list jump.
        int y = 2 * scroll.getHeight();
        scroll.setScrollY(y);
        assertEquals(y, scroll.getScrollY());
        reader.findViewById(R.id.home).performClick();
        assertEquals("长书,长书.txt,0," + y, read("my_books").split("\n")[0]);
        // The chosen reading mode is kept in my_options.
        assertTrue(read("my_options").contains("turn:web"));
        back(reader);
        main.onBook(0);
        reader = open(BookActivity.class, MainActivity.RequestCode.REQUEST_BOOK_READ);
        assertEquals(y, ((ScrollView) reader.findViewById(R.id.chapter_scroll)).getScrollY());
    }

    @Test
    public void readingOptionsSurviveARestart() throws Exception {
        // The bundled font file is copied under a second name so the font list has two entries to
        // choose from.
        Files.copy(RuntimeEnvironment.getApplication().getAssets().open("font/MiSans.ttf"), new File(dir, "book/kai.ttf").toPath());
        write("my_fonts", "MiSans,MiSans.ttf\n楷体,kai.ttf\n");
        // The font list is reloaded through the home activity's static reference, so the reader
        // sees the new my_fonts.
        MainActivity.home.loadFonts();
        main.onBook(0);
        BookActivity reader = open(BookActivity.class, MainActivity.RequestCode.REQUEST_BOOK_READ);
        // The third colour, second texture and third spacing buttons are stored below as the
        // zero-based values 2, 1 and 2.
        reader.findViewById(R.id.color3).performClick();
        reader.findViewById(R.id.texture2).performClick();
        reader.findViewById(R.id.lines_3).performClick();
        for (int i = 0; i < 14; i++) {
            reader.findViewById(R.id.font_add).performClick();
        }
        // Fourteen increases from the default end at 32.
        assertEquals("32", ((TextView) reader.findViewById(R.id.font_size)).getText().toString());
        reader.findViewById(R.id.font_set).performClick();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.family).getVisibility());
        WebView family = reader.findViewById(R.id.family_view);
        assertTrue(shadowOf(family).getLastLoadDataWithBaseURL().data.contains("activity.onSetFamily(1)'>楷体"));
        ((BookWeb) shadowOf(family).getJavascriptInterface("activity")).onSetFamily(1);
        idle(500);
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.family).getVisibility());
        reader.findViewById(R.id.home).performClick();
        // Options are saved as key:value lines in a fixed order; font 1 is the second entry of
        // my_fonts.
        assertEquals("color:2\ntexture:1\nturn:page\nspacing:2\nfont:1\nsize:32\n", read("my_options"));
        back(reader);

        main.onBook(0);
        reader = open(BookActivity.class, MainActivity.RequestCode.REQUEST_BOOK_READ);
        assertEquals("32", ((TextView) reader.findViewById(R.id.font_size)).getText().toString());
        ViewPager pager = reader.findViewById(R.id.pages);
        // With a texture chosen, the page background is a bitmap rather than a plain colour.
        assertTrue(pager.getChildAt(0).getBackground() instanceof BitmapDrawable);
        WebView fonts = reader.findViewById(R.id.family_view);
        assertNull(shadowOf(fonts).getLastEvaluatedJavascript());    // not before the page is there
        // Calling the client's onPageCommitVisible by hand fakes the font page being drawn, which
        // triggers the script with the saved colours and font index.
        shadowOf(fonts).getWebViewClient().onPageCommitVisible(fonts, null);
        assertTrue(shadowOf(fonts).getLastEvaluatedJavascript().endsWith("'#ffe5cc', '#000000', '#cc9900', 1)"));
        reader.findViewById(R.id.font_set).performClick();
        assertTrue(shadowOf((WebView) reader.findViewById(R.id.family_view)).getLastEvaluatedJavascript().endsWith("'#ffe5cc', '#000000', '#cc9900', 1)"));
    }

    @Test
    public void textSizeStopsAt16() throws Exception {
        // With the size already at 16, the decrease button leaves it at 16.
        write("my_options", "size:16\n");
        main.onBook(0);
        BookActivity reader = open(BookActivity.class, MainActivity.RequestCode.REQUEST_BOOK_READ);
        reader.findViewById(R.id.font_sub).performClick();
        assertEquals("16", ((TextView) reader.findViewById(R.id.font_size)).getText().toString());
    }

    @Test
    public void aSavedPageOutsideTheChapterFallsBackToItsFirstPage() throws Exception {
        // A stored position of 999 lies beyond the chapter's pages, so the reader falls back to
        // item 0.
        write("my_books", "长书,长书.txt,0,999\n");
        main.onBook(0);
        BookActivity reader = open(BookActivity.class, MainActivity.RequestCode.REQUEST_BOOK_READ);
        assertEquals(0, ((ViewPager) reader.findViewById(R.id.pages)).getCurrentItem());
    }

    @Test
    public void bookFindsChapterHeadingsAndKeepsThemInIdx() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Headings found: the numbered chapter line, the numbered line with a different counter,
        // the line wrapped in dashes and the afterword line. The opening line before the first
        // heading and a line starting with a number word but no counter do not become chapters.
        write("book/a.txt", "序\n第1章 起,始\n一\n第一次不是标题\n第二十回 风\n二\n---番外---\n三\n后记\n完\n");
        Book book = Book.getInstance();
        book.loadBook(app, "a.txt");
        assertEquals(4, book.getChapterNumber());
        String[] idx = read("book/a.idx").split("\n");
        // Commas inside a title become full-width commas in the idx, because the comma separates
        // its fields.
        assertEquals("第1章\u3000起，始,2,0", idx[1]);
        assertEquals("第二十回\u3000风,20,0", idx[2]);
        assertEquals("番外,29,0", idx[3]);
        assertEquals("后记,40,0", idx[4]);
        // The [END] line's offset, 45, is the total character length of the text.
        assertEquals("[END],45,0", idx[5]);
        Book.Chapter chapter = book.getChapterContent(app, 0);
        assertEquals("第1章\u3000起,始", chapter.title);
        // The content is the lines between the heading and the next heading, without the heading
        // itself.
        assertEquals(Arrays.asList("一", "第一次不是标题"), chapter.content);
        write("book/c.txt", "---前言,序---\n正文\n");
        book.loadBook(app, "c.txt");
        book.loadBook(app, "c.txt");    // again, from c.idx
        // The second load reads c.idx, and the title with a comma comes back from the text
        // unchanged.
        assertEquals("前言，序,0,0", read("book/c.idx").split("\n")[1]);
        assertEquals("前言,序", book.getChapterContent(app, 0).title);

        File gbk = new File(dir, "book/b.txt");
        // A GBK-encoded file is detected, recorded as "GBK" on the first idx line, and decoded
        // correctly.
        Files.write(gbk.toPath(), "第1章 旧文\n正文\n".getBytes("GBK"));
        book.loadBook(app, "b.txt");
        assertEquals("GBK", read("book/b.idx").split("\n")[0]);
        assertEquals("第1章\u3000旧文", book.getChapterContent(app, 0).title);
    }

    @Test
    public void aSecondSplitPlacesOnlyTheTextAppendedSince() {
        // Text is appended in two steps with a split after each, so the second split must lay out
        // only the new chapter.
        PageSplitter splitter = new PageSplitter(1080, 1920, 30, 60, 1.5f, 1.8f);
        TextPaint paint = new TextPaint();
        paint.setTextSize(40);
        splitter.append("第1章\n一\n");
        splitter.splitPages("书", "第1章", 0, paint);
        splitter.append("第2章\n二\n");
        splitter.splitPages("书", "第2章", 0.5f, paint);
        // The second split adds exactly one page, holding just the text appended after the first
        // split.
        assertEquals(2, splitter.getPages().size());
        PageSplitter.PageText second = splitter.getPages().get(1);
        assertEquals("第2章\n二\n", second.text.toString());
        assertTrue(second.chapter.equals("第2章") && !second.title);
    }

    @Test
    public void theNextChapterIsFetchedNearTheEndAndShowsUp() throws Exception {
        // The chapter pages are served under this path on the server named by book.server.
        String site = System.getProperty("book.server") + "/books/yunzhong/";
        String first = "---第1章　风起---\n山谷里起了风。\n";
        write("book/云中记.txt", first);
        // The idx has a header, chapter 1 at offset 0 with its page address, and an [END] line at
        // the text's length that holds the next chapter's address.
        write("book/云中记.idx", "UTF-8\n第1章　风起,0," + site + "1.html\n[END]," + first.length() + "," + site + "2.html\n");
        write("my_books", "云中记,云中记.txt,0,0\n");
        main.onBook(0);
        BookActivity reader = open(BookActivity.class, MainActivity.RequestCode.REQUEST_BOOK_READ);
        BookOnline online = field(reader, "online");
        WebView web = field(online, "webView");
        // Opening the book, whose last chapter is already showing, starts loading the next
        // chapter's page in the loader's WebView.
        assertEquals(site + "2.html", shadowOf(web).getLastLoadedUrl());

        String html = innerHtml(site + "2.html");
        // getHtmlByJs receives the page's inner html as the script would pass it.
        Thread bridge = new Thread(() -> online.getHtmlByJs(html));    // the page's script calls in on the bridge thread
        bridge.start();
        bridge.join();
        assertFalse(shadowOf(web).wasClearHistoryCalled());    // the WebView is used on its own thread only
        // Running the main looper carries out the work posted from the bridge thread.
        idle(500);
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        // The new chapter is appended after a blank line, with its heading wrapped in dashes.
        assertTrue(read("book/云中记.txt").startsWith(first + "\n---第2章　雨夜---\n雨下了一整夜"));
        // The new chapter's idx line starts at the old end of the text and keeps the address it
        // came from.
        assertEquals("第2章　雨夜," + first.length() + "," + site + "2.html", read("book/云中记.idx").split("\n")[2]);
        // The [END] line now points to the following page, which the loader has already started to
        // load.
        assertTrue(read("book/云中记.idx").endsWith(site + "3.html\n"));
        assertEquals(site + "3.html", shadowOf(web).getLastLoadedUrl());
        // a next page with a title but no text that can be found saves nothing
        String idx = read("book/云中记.idx");
        online.getHtmlByJs("<head></head><body><h1>Chapter 3</h1><div id=\"content\"></div></body>");
        idle(500);
        assertEquals(idx, read("book/云中记.idx"));
        ViewPager pager = reader.findViewById(R.id.pages);
        // Up to five forward drags move the reader into the downloaded chapter.
        for (int i = 0; i < 5 && Book.getInstance().getChapterIndex() == 0; i++) {
            drag(pager, true);
        }
        assertEquals(1, Book.getInstance().getChapterIndex());
        // a server error page in place of the next chapter is told on the screen's thread
        Thread cdn = new Thread(() -> online.getHtmlByJs("<head></head><body><h1>如何解决？</h1><div id=\"content\">"
                + "如果您是网站用户，请稍后重试，或者联系管理员。<br>请检查CDN节点与源服务器之间的链路是否畅通。</div></body>"));
        cdn.start();
        cdn.join();
        idle(500);
        // The failure appears as the app's custom toast, whose message view holds the text.
        assertEquals("无网络连接，读取下一章失败", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
    }

    // the server's book sites come while the screen is already up
    @Test
    public void addBooksShowsTheServersSitesWhenTheyArrive() throws Exception {
        String address = Utils.SERVER;
        // The socket listens on a free loopback port with a backlog of one and does not answer
        // until reply is called, so the screen opens before the sites arrive.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Utils.SERVER = "http://127.0.0.1:" + slow.getLocalPort();
            main.addBooks();
            AddBooks add = open(AddBooks.class, MainActivity.RequestCode.REQUEST_BOOK_ADD);
            StubServerRule.reply(slow, "[{\"name\":\"慢书城\",\"url\":\"http://127.0.0.1/s\"}]");
            // waitFor repeats the check until the site link appears in the page.
            waitFor(() -> page(add).contains(">慢书城</a>"));
        } finally {
            // SERVER is a static shared by all tests, so it is restored even when the test fails.
            Utils.SERVER = address;
        }
    }

    // the add-books screen once the server's book sites have arrived
    private AddBooks openAddBooks() throws InterruptedException {
        AddBooks add = open(AddBooks.class, MainActivity.RequestCode.REQUEST_BOOK_ADD);
        // The screen is ready only once the site list from the server shows the sample site.
        waitFor(() -> page(add).contains("示例书城"));
        return add;
    }

    /** fills in and confirms the add-book dialog; html is what the page's script returns, if it runs */
    private static String addBook(AddBooks add, String html, String url) {
        // The dialog fields are set after add_book has been pressed and the html handed over.
        add.findViewById(R.id.add_book).performClick();
        if (html != null) {
            add.getHtmlByJs(html);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_name)).setText("云中记");
        ((EditText) dialog.findViewById(R.id.edit_url)).setText(url);
        dialog.findViewById(R.id.button_ok).performClick();
        idle(500);
        // The OK button's text after the click is the outcome message that the tests compare.
        return ((Button) dialog.findViewById(R.id.button_ok)).getText().toString();
    }

    @Test
    public void addsABookFromAWebPageAndEditsTheBookSites() throws Exception {
        String index = System.getProperty("book.server") + "/books/index.html";
        String chapter = System.getProperty("book.server") + "/books/yunzhong/1.html";
        write("my_booksites", "我的书源," + index + "\n");
        // Without my_books the home page starts from the bundled list, so the new book lands at
        // index 1.
        assertTrue(new File(dir, "my_books").delete());     // a fresh install: only the bundled list
        main.addBooks();
        AddBooks add = openAddBooks();
        WebView web = add.findViewById(R.id.web_view);
        String page = page(add);
        assertTrue(page.contains("<a href='" + index + "' target='_self'>示例书城</a>"));
        assertTrue(page.contains(">我的书源</a>"));
        add.onSearch1("云中记");
        idle(500);
        // The search URL carries the book name percent-encoded as UTF-8, followed by the reading
        // keyword.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://cn.bing.com/search?q=%E4%BA%91%E4%B8%AD%E8%AE%B0+阅读"));

        web.loadUrl(chapter);    // the user follows the links to the first chapter
        assertEquals("添加成功", addBook(add, innerHtml(chapter), chapter));
        // Three seconds of looper time let the first chapter be saved and the next chapter's
        // address be recorded.
        idle(3000);
        // The idx ends with the address of the following chapter page, 2.html, ready for the next
        // download.
        assertTrue(read("book/云中记.idx").endsWith("," + chapter.replace("1.html", "2.html") + "\n"));
        back(add);
        page = page(main);
        // The home page lists the bundled sample book at 0 and the added book at 1.
        assertTrue(page.contains("activity.onBook(0);'>示例书籍") && page.contains("activity.onBook(1);'>云中记"));

        main.addBooks();
        add = openAddBooks();
        web = add.findViewById(R.id.web_view);
        web.loadUrl(chapter);
        add.findViewById(R.id.add_site).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The add-site dialog is prefilled with the address of the page being shown.
        assertEquals(chapter, ((EditText) dialog.findViewById(R.id.edit_url)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edit_name)).setText("新书源");
        dialog.findViewById(R.id.button_ok).performClick();
        assertTrue(page(add).contains(">新书源</a>"));

        Thread bridge = new Thread(add::onEditBookSites);     // the page's script calls it on the WebView's thread
        bridge.start();
        bridge.join();
        idle(500);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup operators = dialog.findViewById(R.id.operators);
        ((ViewGroup) ((ViewGroup) dialog.findViewById(R.id.table_layout)).getChildAt(0)).getChildAt(1).performClick();
        // A row is selected by clicking its second cell before an operator button is pressed.
        operators.getChildAt(0).performClick();     // 新书源 first
        ((ViewGroup) ((ViewGroup) dialog.findViewById(R.id.table_layout)).getChildAt(0)).getChildAt(1).performClick();
        operators.getChildAt(4).performClick();     // delete 我的书源
        operators.getChildAt(6).performClick();     // close
        idle(500);
        // Closing the editor saves only the remaining site to my_booksites.
        assertEquals("新书源," + chapter + "\n", read("my_booksites"));
        page = page(add);
        assertTrue(page.contains(">新书源</a>") && !page.contains(">我的书源</a>"));
    }

    @Test
    public void addingABookShowsWhyItFailed() throws Exception {
        String chapter = System.getProperty("book.server") + "/books/yunzhong/1.html";
        main.addBooks();
        AddBooks add = openAddBooks();
        ConnectivityManager cm = (ConnectivityManager) add.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Setting no active network makes the network check fail.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((WebView) add.findViewById(R.id.web_view)).loadUrl(chapter);
        assertEquals("无网络连接", addBook(add, innerHtml(chapter), chapter));
        shadowOf(cm).setActiveNetworkInfo(network);

        ((WebView) add.findViewById(R.id.web_view)).loadUrl(chapter);
        // A page with no chapter text is reported as a parse failure.
        assertEquals("解析内容失败", addBook(add, "<head></head><body><p>这一页没有章节</p></body>", chapter));

        String missing = System.getProperty("book.server") + "/books/missing.html";
        add.findViewById(R.id.add_book).performClick();    // the WebView shows no http page now: the typed url is loaded
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_name)).setText("云中记");
        ((EditText) dialog.findViewById(R.id.edit_url)).setText(missing);
        dialog.findViewById(R.id.button_ok).performClick();
        BookOnline online = field(add, "online");
        WebView loader = field(online, "webView");
        // With no http page showing, the loader's WebView is sent to the typed address.
        assertEquals(missing, shadowOf(loader).getLastLoadedUrl());
        // The proxy answers getUrl with the missing page's address and isForMainFrame with true;
        // every other method answers with the Boolean false.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(missing) : method.getName().equals("isForMainFrame"));
        // The error is raised through the loader's WebViewClient, as the WebView would report a
        // failed main-frame load.
        shadowOf(loader).getWebViewClient().onReceivedError(loader, request, new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "404"; }
        });
        online.getHtmlByJs("<head></head><body>404</body>");
        idle(500);
        assertEquals("访问网址失败", ((Button) dialog.findViewById(R.id.button_ok)).getText().toString());
        // The failed add leaves no book file behind.
        assertFalse(new File(dir, "book/云中记.txt").exists());
    }

    /** a multipart POST of one file, as the upload page's form sends it */
    private static void upload(String name, byte[] data) throws Exception {
        // The post goes to port 8888 on the loopback address, where the edit screen listens.
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:8888/").openConnection();
        post.setDoOutput(true);
        post.setReadTimeout(3000);
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = post.getOutputStream()) {
            // The body is one form-data part named "file" between the "XyZ" boundaries, ending
            // with the closing "--XyZ--" line.
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // A 200 answer shows the upload was taken; the idle lets the screen update afterwards.
        assertEquals(200, post.getResponseCode());
        idle(500);
    }

    @Test
    public void editBooksReordersRenamesDeletesTakesUploadsAndSaves() throws Exception {
        Files.copy(RuntimeEnvironment.getApplication().getAssets().open("font/MiSans.ttf"), new File(dir, "book/kai.ttf").toPath());
        write("my_fonts", "MiSans,MiSans.ttf\n楷体,kai.ttf\n");
        MainActivity.home.loadFonts();
        byte[] font = Files.readAllBytes(new File(dir, "book/kai.ttf").toPath());
        main.editBooks();
        EditBooks edit = open(EditBooks.class, MainActivity.RequestCode.REQUEST_BOOK_EDIT);
        ViewGroup books = edit.findViewById(R.id.book_table);
        ViewGroup operators = edit.findViewById(R.id.book_operators);
        ((ViewGroup) books.getChildAt(0)).getChildAt(1).performClick();
        // The first operator moves the selected book to the top.
        operators.getChildAt(0).performClick();      // 示例书籍 first
        operators.getChildAt(4).performClick();      // rename it
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_rename)).setText("示例");
        dialog.findViewById(R.id.button_ok).performClick();
        ((ViewGroup) books.getChildAt(0)).getChildAt(1).performClick();
        // The deleted book's text file is removed right after confirming.
        operators.getChildAt(6).performClick();      // delete 长书
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_ok).performClick();
        assertFalse(new File(dir, "book/长书.txt").exists());
        ((ViewGroup) ((ViewGroup) edit.findViewById(R.id.font_table)).getChildAt(0)).getChildAt(1).performClick();
        ((ViewGroup) edit.findViewById(R.id.font_operators)).getChildAt(6).performClick();
        // Confirming the font delete removes the font file.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_ok).performClick();
        assertFalse(new File(dir, "book/kai.ttf").exists());

        // A plain GET is answered with the upload form, which uses multipart encoding.
        try (InputStream in = new URL("http://127.0.0.1:8888/").openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("enctype=\"multipart/form-data\""));
        }
        // a client that resets its connection, and one that drops off mid-upload, leave the server serving
        try (Socket reset = new Socket("127.0.0.1", 8888)) {
            // A linger time of 0 makes close send a TCP reset instead of a normal shutdown.
            reset.setSoLinger(true, 0);
        }
        try (Socket drop = new Socket("127.0.0.1", 8888)) {
            // The request announces 100000 bytes but sends only the headers and first boundary
            // before the socket closes.
            drop.getOutputStream().write(("POST / HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=XyZ\r\n"
                    + "Content-Length: 100000\r\n\r\n--XyZ\r\n").getBytes(StandardCharsets.UTF_8));
        }
        upload("new.txt", "第1章 新书\n第一段".getBytes(StandardCharsets.UTF_8));
        upload("song.ttf", font);
        // The upload label shows the name of the latest file received.
        assertEquals("song.ttf", ((TextView) edit.findViewById(R.id.uploadBook)).getText().toString());
        assertEquals(font.length, new File(dir, "book/song.ttf").length());
        withText(edit, "保存").performClick();
        // The saved list has the renamed book, no deleted book, and the uploaded text named after
        // its file without the extension.
        assertEquals("示例,sample.txt,0,0\nnew,new.txt,0,0\n", read("my_books"));
        // The deleted font is gone and the uploaded font is added under its file name without the
        // extension.
        assertEquals("MiSans,MiSans.ttf\nsong,song.ttf\n", read("my_fonts"));
        back(edit);
        assertTrue(page(main).contains("activity.onBook(1);'>new"));

        main.onBook(1);
        BookActivity reader = open(BookActivity.class, MainActivity.RequestCode.REQUEST_BOOK_READ);
        assertEquals("new", Book.getInstance().getBookName());
        assertTrue(shadowOf((WebView) reader.findViewById(R.id.family_view)).getLastLoadDataWithBaseURL().data.contains("onSetFamily(1)'>song"));
        assertEquals("第1章\u3000新书", Book.getInstance().getChapterContent(main, 0).title);
    }

    @Test
    public void editBooksTakesUploadsAfterTheUserComesBackAndSavesWithoutItsServer() throws Exception {
        main.editBooks();
        // The edit screen is built from the intent the home activity started, so it has its result
        // flow.
        ActivityController<EditBooks> edit = Robolectric.buildActivity(EditBooks.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
        // A pause and stop followed by restart, start and resume stands for the user briefly
        // leaving the screen.
        edit.pause().stop();    // the user leaves the screen briefly and comes back
        edit.restart().start().resume();
        upload("new.txt", "第1章 新书".getBytes(StandardCharsets.UTF_8));
        withText(edit.get(), "保存").performClick();
        assertTrue(read("my_books").endsWith("\nnew,new.txt,0,0\n"));

        // Holding port 8888 stops the upload server from starting; saving still ends the screen.
        try (ServerSocket taken = new ServerSocket(8888)) {     // another app holds the upload port
            main.editBooks();
            edit = Robolectric.buildActivity(EditBooks.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
            withText(edit.get(), "保存").performClick();
            edit.pause().stop();
            assertTrue(edit.get().isFinishing());
        }
    }

    // the finished child's result and the parent's return to the front, in Android's order for the
    // app's target: up to 30 the result comes before onStart, from 31 between onStart and onResume
    private static void comeBack(ActivityController<MainActivity> home, Activity child) {
        // targetSdkVersion up to R (30) takes the first order, where the result is delivered
        // before restart; a later target gets it after start.
        boolean first = home.get().getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.R;
        if (first) StubServerRule.back(home.get(), child);
        home.restart().start();
        if (!first) StubServerRule.back(home.get(), child);
        home.resume();
    }

    @Test
    public void comingBackWhileTheAppRunsReopensTheBookAtItsPage() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.get().onBook(0);
        Intent intent = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        home.pause();
        // The home activity pauses before the reader starts and stops after it, in the order
        // Android uses for a new screen.
        ActivityController<BookActivity> reader = Robolectric.buildActivity(BookActivity.class, intent).setup();
        home.stop();
        ViewPager pager = reader.get().findViewById(R.id.pages);
        drag(pager, true);
        int page = pager.getCurrentItem();

        // the user leaves the app while reading, then comes back to it
        reader.pause().saveInstanceState(new Bundle()).stop();
        assertTrue(reader.get().isFinishing());
        comeBack(home, reader.get());
        reader.destroy();
        // On its return the home activity has started the reader again, at the saved chapter and
        // page.
        BookActivity again = StubServerRule.open(home.get(), BookActivity.class, MainActivity.RequestCode.REQUEST_BOOK_READ);
        assertEquals(1, Book.getInstance().getChapterIndex());
        assertEquals(page, ((ViewPager) again.findViewById(R.id.pages)).getCurrentItem());

        // home from the book, then the settings and back: the home page stays
        home.pause().stop();
        again.findViewById(R.id.home).performClick();
        comeBack(home, again);
        home.get().about();
        home.pause().stop();
        AboutActivity about = StubServerRule.open(home.get(), AboutActivity.class, MainActivity.RequestCode.REQUEST_ABOUT);
        about.onBack(null);
        comeBack(home, about);
        // After home from the reader and a return from the about screen, no further screen is
        // started.
        assertNull(shadowOf(home.get()).getNextStartedActivityForResult());
    }

    @Test
    public void leavingWhileReadingReopensTheBookOnTheNextStart() {
        main.onBook(1);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<BookActivity> reader = Robolectric.buildActivity(BookActivity.class, intent).setup();
        reader.pause().saveInstanceState(new Bundle()).stop();
        assertTrue(reader.get().isFinishing());

        // A fresh home activity starts the reader with the book index of the book that was left
        // open.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(BookActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("book_index", 0));
    }
}
