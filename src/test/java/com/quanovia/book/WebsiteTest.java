/*
 * Drives the website features end to end under Robolectric: each test seeds my_websites in the
 * external files dir, builds MainActivity, takes the activity it started for a result, acts on its
 * buttons and dialogs, and hands the result back. Checks then read the saved files, the
 * WebsiteList singleton and the rebuilt home page. Each my_websites line is name, URL without
 * scheme, icon file and a flag that becomes 1 once the icon lookup is done. Icon lookups run on
 * another thread, so tests poll or sleep before reading what they save.
 */
package com.quanovia.book;

import static com.quanovia.book.StubServerRule.back;
import static com.quanovia.book.StubServerRule.homePage;
import static com.quanovia.book.StubServerRule.idle;
import static com.quanovia.book.StubServerRule.open;
import static com.quanovia.book.StubServerRule.page;
import static com.quanovia.book.StubServerRule.read;
import static com.quanovia.book.StubServerRule.write;
import static com.quanovia.book.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Websites: browse, add from the server's list, edit, icons; each from the home page. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private static final String HOST = "127.0.0.1:" + URI.create(System.getProperty("book.server")).getPort();
    private MainActivity main;
    private File dir;

    @Before
    public void setUp() {
        // Consent is stored first so no privacy dialog covers the screens; commit writes
        // synchronously, before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("qbr_book", Context.MODE_PRIVATE)
                .edit().putBoolean("user_privacy", true).commit();
        // The app keeps my_websites, list_websites and the ico folder here.
        dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    private void launch(String websites) throws Exception {
        // Written before the activity is built so the list it loads on create is this text.
        write(new File(dir, "my_websites"), websites);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // waits for the favicon lookup WebsiteList.favors runs on its own thread
    private static void awaitFavors() throws Exception {
        WebsiteList list = WebsiteList.getInstance();
        // Polls up to 200 times at 100 ms, about 20 s; an empty list counts as done at once.
        for (int n = 0; n < 200; n++) {
            boolean done = true;
            for (int i = 0; i < list.size(); i++) {
                // One website not yet at FAVOR_INIT keeps the whole list waiting.
                done &= list.get(i).favor == WebsiteList.Website.FAVOR_INIT;
            }
            if (done) {
                Thread.sleep(200);   // lets the save that follows finish
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("favicon lookup did not finish");
    }

    /**
     * A null argument leaves that field's prefilled text; the dialog is returned so the caller can
     * check whether OK closed it.
     */
    private static AlertDialog dialog(String label, String url) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (label != null) ((EditText) dialog.findViewById(R.id.edit_label)).setText(label);
        if (url != null) ((EditText) dialog.findViewById(R.id.edit_url)).setText(url);
        dialog.findViewById(R.id.button_ok).performClick();
        return dialog;
    }

    /**
     * A minimal request for calling the client's shouldOverrideUrlLoading directly, as a
     * main-frame GET with a gesture and no headers.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void openWebsiteAndLinkAndAddThePage() throws Exception {
        launch("甲," + HOST + "/a,1700393618240.ico,1\n");
        main.onWebsite(0);
        WebActivity web = open(main, WebActivity.class, MainActivity.RequestCode.REQUEST_WEBSITE_READ);
        // The stored URL has no scheme, so opening it loads the https form.
        assertEquals("https://" + HOST + "/a", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        web.onHome(null);
        // Result 0 means nothing was added, so the home page need not reload.
        assertEquals(0, shadowOf(web).getResultCode());
        back(main, web);

        WebView home = main.findViewById(R.id.web_view);
        // A link followed in the home page's WebView is handed to a new WebActivity instead of
        // loading in place.
        shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, request("http://" + HOST + "/b"));
        web = open(main, WebActivity.class, MainActivity.RequestCode.REQUEST_WEBSITE_READ);
        assertEquals("http://" + HOST + "/b", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        web.onAddWebsite(null);
        AlertDialog dialog = dialog("乙, 二", null);   // a title with a comma
        assertFalse(dialog.isShowing());
        web.onHome(null);
        assertEquals(1, shadowOf(web).getResultCode());
        // The saved line keeps the comma inside the name, takes default.ico and flag 0 until its
        // icon is looked up.
        assertTrue(read(new File(dir, "my_websites")).contains("乙, 二,http://" + HOST + "/b,default.ico,0"));

        back(main, web);
        // The new entry's flag 0 starts an icon lookup that saves the list afterwards, so it must
        // finish before the page is read.
        awaitFavors();
        String page = homePage(main);
        // The added page is second on the home page, index 1.
        assertTrue(page.contains("activity.onWebsite(1);'>") && page.contains("乙, 二"));
    }

    @Test
    public void addingAPagePresentIsRefused() throws Exception {
        launch("甲," + HOST + "/a,1700393618240.ico,1\n");
        main.onWebsite(0);
        WebActivity web = open(main, WebActivity.class, MainActivity.RequestCode.REQUEST_WEBSITE_READ);
        web.onAddWebsite(null);
        AlertDialog dialog = dialog("又一个", null);
        // Adding the page already listed keeps the dialog open and shows a message in the URL
        // field in place of the URL.
        assertTrue(dialog.isShowing());
        assertEquals("此网址已经存在", ((EditText) dialog.findViewById(R.id.edit_url)).getText().toString());
        idle(200);
        idle(1000);
        // After 1.2 s of main-looper time in all, the field holds the URL again.
        assertEquals(HOST + "/a", ((EditText) dialog.findViewById(R.id.edit_url)).getText().toString());
        web.onHome(null);
        assertEquals(0, shadowOf(web).getResultCode());
        // The refused add left the singleton with its one website.
        assertEquals(1, WebsiteList.getInstance().size());
    }

    @Test
    public void addWebsitesFromServerList() throws Exception {
        String[] news = Files.readAllLines(new File(StubServerRule.dataDir(), "websites.txt").toPath()).get(1).split(",");
        launch(news[1] + "," + news[2] + ",1700393618241.ico,1\n");
        main.addWebsites();
        AddWebsites add = open(main, AddWebsites.class, MainActivity.RequestCode.REQUEST_WEBSITE_ADD);
        waitFor(() -> page(add).contains("人教教材"));    // the server's list arrives after the screen opens
        String page = page(add);
        assertTrue(page.contains("onAddWebsite(0)"));
        assertFalse(page.contains("onAddWebsite(1)"));   // already on the home page: greyed
        assertTrue(page.contains("color:#999;'>添加"));
        // The fetched list is kept in list_websites with its fields in server order.
        assertTrue(read(new File(dir, "list_websites")).contains(news[0] + "," + news[1] + "," + news[2]));

        add.onAddWebsite(0);
        idle(200);
        // An entry once added loses its add link when the page redraws.
        assertFalse(page(add).contains("onAddWebsite(0)"));
        add.onHome(null);
        assertEquals(1, shadowOf(add).getResultCode());
        assertTrue(read(new File(dir, "my_websites")).contains("人教教材,"));
        // Its icon differs from the seeded entry's 1700393618241.ico, so the added line brought
        // its own icon name.
        assertTrue(read(new File(dir, "my_websites")).contains(",1700393618240.ico,1"));

        back(main, add);
        page = homePage(main);
        // The home page points at icons under the ico folder.
        assertTrue(page.contains("人教教材") && page.contains("ico/1700393618240.ico"));
    }

    @Test
    public void emptyServerListFallsBackToSavedList() throws Exception {
        // The rule copies stub data once per JVM, so emptying the server's list here would reach
        // later tests unless the finally block restores it.
        File list = new File(StubServerRule.dataDir(), "websites.txt");
        byte[] saved = Files.readAllBytes(list.toPath());
        try {
            write(list, "");
            launch("");
            // Written after launch, before the add screen opens, which falls back to this saved
            // list when the server's list is empty.
            write(new File(dir, "list_websites"), "本地,保存的网站," + HOST + "/s\n");
            main.addWebsites();
            AddWebsites add = open(main, AddWebsites.class, MainActivity.RequestCode.REQUEST_WEBSITE_ADD);
            assertTrue(page(add).contains("保存的网站") && page(add).contains("onAddWebsite(0)"));
            add.onHome(null);
            // Nothing was added, so the result is 0.
            assertEquals(0, shadowOf(add).getResultCode());
        } finally {
            Files.write(list.toPath(), saved);
        }
    }

    @Test
    public void editWebsitesAddMoveRenameDeleteAndSave() throws Exception {
        // 9.ico belongs only to 乙; default.ico is what new entries take.
        File icon = new File(dir, "ico/9.ico"), shared = new File(dir, "ico/default.ico");
        write(icon, "x");
        write(shared, "x");
        launch("甲," + HOST + "/a,1700393618240.ico,1\n乙," + HOST + "/b,9.ico,1\n");
        main.editWebsites();
        EditWebsites edit = open(main, EditWebsites.class, MainActivity.RequestCode.REQUEST_WEBSITE_EDIT);
        // As these tests use them, operator children 0, 2, 4, 6 and 8 add, move up, move down,
        // rename and delete.
        ViewGroup ops = edit.findViewById(R.id.root_operators);
        ViewGroup table = edit.findViewById(R.id.table_layout1);

        ops.getChildAt(0).performClick();                  // add 丙 at the end
        dialog("丙", HOST + "/c");
        ops.getChildAt(2).performClick();                  // move it up: 甲 丙 乙
        ops.getChildAt(6).performClick();                  // rename it
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        // Rename opens prefilled with the current URL, which dialog(…, null) keeps.
        assertEquals(HOST + "/c", ((EditText) rename.findViewById(R.id.edit_url)).getText().toString());
        dialog("丙二", null);
        // After the move the rows are 甲 丙二 乙, so row 2 is 乙.
        table.getChildAt(2).performClick();                // select 乙 and delete it
        ops.getChildAt(8).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_ok).performClick();
        ops.getChildAt(0).performClick();                  // add 丁, which shares 丙二's icon, and delete it
        dialog("丁", HOST + "/d");
        ops.getChildAt(8).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_ok).performClick();
        assertEquals(2, table.getChildCount());

        edit.onSave(null);
        assertEquals(1, shadowOf(edit).getResultCode());
        // Saving removes the icon of a deleted website that no other kept entry uses, while
        // default.ico stays for 丙二.
        assertFalse(icon.exists());
        assertTrue(shared.exists());
        // Entries added in the editor are saved with default.ico and flag 0.
        assertEquals("甲," + HOST + "/a,1700393618240.ico,1\n丙二," + HOST + "/c,default.ico,0\n",
                read(new File(dir, "my_websites")));
        back(main, edit);
        awaitFavors();
        String page = homePage(main);
        assertTrue(page.contains("丙二") && !page.contains("乙"));
    }

    @Test
    public void editWebsitesBackLeavesThemUnchanged() throws Exception {
        String websites = "甲," + HOST + "/a,9.ico,1\n乙," + HOST + "/b,1700393618241.ico,1\n";
        File icon = new File(dir, "ico/9.ico");
        write(icon, "x");
        launch(websites);
        main.editWebsites();
        EditWebsites edit = open(main, EditWebsites.class, MainActivity.RequestCode.REQUEST_WEBSITE_EDIT);
        ViewGroup ops = edit.findViewById(R.id.root_operators);
        ops.getChildAt(4).performClick();   // move 甲 down and delete it, then the back key
        ops.getChildAt(8).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_ok).performClick();
        // Back discards the moves and deletes, including the deferred icon delete, and cancels.
        edit.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        back(main, edit);
        assertEquals(websites, read(new File(dir, "my_websites")));
        assertTrue(icon.exists());
        // The singleton was not reordered by the discarded move.
        assertEquals("甲", WebsiteList.getInstance().get(0).name);
        String page = homePage(main);
        assertTrue(page.indexOf("甲") < page.indexOf("乙"));
    }

    @Test
    public void deletingTheLastWebsite() throws Exception {
        launch("甲," + HOST + "/a,1700393618240.ico,1\n");
        main.editWebsites();
        EditWebsites edit = open(main, EditWebsites.class, MainActivity.RequestCode.REQUEST_WEBSITE_EDIT);
        ViewGroup ops = edit.findViewById(R.id.root_operators);
        ops.getChildAt(8).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_ok).performClick();
        assertEquals(0, ((ViewGroup) edit.findViewById(R.id.table_layout1)).getChildCount());
        // With no rows left there is nothing to rename or delete, so both buttons are disabled.
        assertFalse(ops.getChildAt(6).isEnabled() || ops.getChildAt(8).isEnabled());
        edit.onSave(null);
        // An empty list saves as an empty file.
        assertEquals("", read(new File(dir, "my_websites")));
        back(main, edit);
        assertFalse(homePage(main).contains("activity.onWebsite("));
    }

    @Test
    public void websiteWithoutIconIsLookedUpOnce() throws Exception {
        // Flag 0 with the default icon makes the load start a lookup for this website.
        launch("本站," + HOST + ",default.ico,0\n");
        awaitFavors();
        // the lookup asks https://HOST/favicon.ico, then the page's shortcut icon; the stand-in
        // speaks plain http, so both fail and the website keeps the default icon, marked as done
        assertEquals("本站," + HOST + ",default.ico,1\n", read(new File(dir, "my_websites")));
        // A failed lookup writes no icon file, not even the folder.
        assertFalse(new File(dir, "ico").exists());
        assertTrue(homePage(main).contains("ico/default.ico"));
    }

    @Test
    public void reloadingIsWholeForOtherThreads() throws Exception {
        launch("甲," + HOST + "/a,1700393618240.ico,1\n乙," + HOST + "/b,1700393618241.ico,1\n");
        WebsiteList list = WebsiteList.getInstance();
        // Starts at -1 so a reader that never records its count also fails the check.
        AtomicInteger misses = new AtomicInteger(-1);
        Thread reader = new Thread(() -> {
            int n = 0;
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
                try {
                    // A miss is a reload seen midway, with 乙 absent or the list throwing; zero
                    // misses over one second of reloads shows each reload swaps in the whole list
                    // at once.
                    if (!list.contain(HOST + "/b")) n++;
                } catch (RuntimeException e) {   // a list seen half cleared
                    n++;
                }
            }
            misses.set(n);
        });
        reader.start();
        while (reader.isAlive()) list.loadWebsites(main);
        assertEquals(0, misses.get());
    }

    @Test
    public void deletingAWebsiteWhileItsIconIsLookedUp() throws Exception {
        // A loopback socket that accepts but never answers, so the lookup of 慢 blocks.
        try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            launch("慢,127.0.0.1:" + slow.getLocalPort() + ",default.ico,0\n本站," + HOST + ",default.ico,0\n");
            // accept returns once the lookup has connected, so the delete below happens while it
            // is in progress.
            slow.accept();   // the lookup of 慢 waits for an answer while 慢 is deleted
            main.editWebsites();
            EditWebsites edit = open(main, EditWebsites.class, MainActivity.RequestCode.REQUEST_WEBSITE_EDIT);
            ((ViewGroup) edit.findViewById(R.id.root_operators)).getChildAt(8).performClick();
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_ok).performClick();
        }
        // Gives the blocked lookup time to end after the socket closes.
        Thread.sleep(1000);
        // the lookup ends without marking 本站, which it never looked up
        assertEquals("本站", WebsiteList.getInstance().get(0).name);
        assertEquals(WebsiteList.Website.FAVOR_UNINIT, WebsiteList.getInstance().get(0).favor);
    }
}
