/*
 * Drives the share screens from the home page through Robolectric controllers. setUp registers two
 * numbers on StubServerRule's server, and the other side's actions go through post or RequestAPIs.
 * open and back move between a screen and the one it started for a result, stopping the parent and
 * delivering the child's result code back. as swaps the stored number, so the same install can act
 * for someone else. Rows are found by the text of their first cell, and their cells' labels and
 * icons show the states the screens build from server replies.
 */
package com.quanovia.book;

import static com.quanovia.book.ServerTest.post;
import static com.quanovia.book.StubServerRule.homePage;
import static com.quanovia.book.StubServerRule.idle;
import static com.quanovia.book.StubServerRule.read;
import static com.quanovia.book.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// Sharing, run from the home page's share button. The other install is a second number on the
// stand-in; it acts through RequestAPIs (or the same screens) with its number swapped in.
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private Context app;
    private SharedPreferences prefs;
    private File dir;
    /**
     * me is the number stored at the start. peer is a second registered number, which as()
     * switches to when a test plays the other side.
     */
    private int me, peer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dir = app.getExternalFilesDir(null);
        prefs = MyPreferences.getInstance(app).get();
        me = Integer.parseInt(post("post_info", "uuid", "me-" + System.nanoTime()));
        peer = Integer.parseInt(post("post_info", "uuid", "peer-" + System.nanoTime()));
        // Both numbers come from post_info with unique uuids. The preferences mark privacy and
        // registration as done and hold a current version stamp, so the activity starts as an
        // already registered install.
        prefs.edit().putBoolean("user_privacy", true).putBoolean("user_info", true).putInt("ydsg_id", me)
                .putString("remote_version", "2.5").putLong("remote_timestamp", System.currentTimeMillis()).commit();
    }

    /**
     * Only the stored number changes, so every later request from the app or RequestAPIs goes out
     * as that number.
     */
    private void as(int number) {
        prefs.edit().putInt("ydsg_id", number).commit();
    }

    private void write(String name, String text) throws Exception {
        StubServerRule.write(new File(dir, name), text);
    }

    // the home page and its share button
    private ActivityController<ShareActivity> share(ActivityController<MainActivity> main) throws Exception {
        main.get().onClickShare();
        return open(main);
    }

    // the screen the parent started for a result, with the parent stopped behind it
    @SuppressWarnings("unchecked")
    private <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> parent) throws Exception {
        // The child is built from the started intent itself, so extras such as the friend's number
        // reach it. The parent is paused before the child sets up and stopped after, in Android's
        // lifecycle order.
        Intent intent = shadowOf(parent.get()).getNextStartedActivityForResult().intent;
        parent.pause();
        ActivityController<T> child = (ActivityController<T>) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        parent.stop();
        return child;
    }

    // the child finished: its result goes back to the parent, which comes to the front again
    private void back(ActivityController<? extends Activity> child, ActivityController<? extends Activity> parent) {
        // The child must already be finishing. Its result code is matched to the parent's request
        // through the child's intent, with null data, and the parent resumes before the child is
        // destroyed.
        assertTrue(child.get().isFinishing());
        child.pause();
        shadowOf(parent.get()).receiveResult(child.getIntent(), shadowOf(child.get()).getResultCode(), null);
        parent.restart().start().resume();
        child.stop().destroy();
    }

    private static String text(View view) {
        // Cells that hold no text read as empty, so row searches and status strings never throw on
        // image or layout cells.
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    // the table row whose first cell reads first
    private static TableRow row(Activity activity, int table, String first) {
        TableLayout layout = activity.findViewById(table);
        for (int i = 0; i < layout.getChildCount(); i++) {
            TableRow row = (TableRow) layout.getChildAt(i);
            View cell = row.getChildAt(0);
            // EditText is also a TextView; it is excluded so the add-friend input row never
            // matches on what was typed into it.
            if (cell instanceof TextView && !(cell instanceof EditText) && text(cell).equals(first)) {
                return row;
            }
        }
        return null;
    }

    private static int icon(View cell) {
        // The resource id of the left compound drawable, which is how a cell's icon is told apart.
        return shadowOf(((TextView) cell).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void friendsListShowsWhatIsNew() throws Exception {
        // the peer is a friend and has sent a message and a book; a third number asks to be one
        int asker = Integer.parseInt(post("post_info", "uuid", "asker-" + System.nanoTime()));
        post("send_friend", "ydsg_id", "" + me, "type", "0", "friend", "" + peer);
        post("send_friend", "ydsg_id", "" + peer, "type", "1", "friend", "" + me);
        post("send_friend", "ydsg_id", "" + asker, "type", "0", "friend", "" + me);
        post("send_message", "ydsg_id", "" + peer, "friend", "" + me, "text", Base64.getEncoder().encodeToString("hi".getBytes()));
        String doc = post("send_share", "ydsg_id", "" + peer, "friend", "" + me, "name", Base64.getEncoder().encodeToString("漂流".getBytes(StandardCharsets.UTF_8)),
                "suffix", "TXT", "size", "1", "time", "2026-01-01 08:00:00");
        // The first three characters of the send_share reply are dropped to get the id that
        // send_document takes.
        post("send_document", "ydsg_id", "" + peer, "doc_id", doc.substring(3), "data", "AAAA");

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShareActivity activity = share(main).get();
        assertEquals("朋友", text(activity.findViewById(R.id.title)));
        // The list fills asynchronously, so the wait repeats the search until the peer's message
        // and document cells show the new icons.
        waitFor(() -> row(activity, R.id.table_layout, "" + peer) != null
                && icon(row(activity, R.id.table_layout, "" + peer).getChildAt(2)) == R.drawable.share_message_new
                && icon(row(activity, R.id.table_layout, "" + peer).getChildAt(3)) == R.drawable.share_document_new);
        TableRow add = row(activity, R.id.table_layout, "添加朋友");
        assertEquals(R.drawable.share_add_user_new, icon(add.getChildAt(0)));
        assertFalse(add.getChildAt(2).isEnabled());
        // The pending request marks the add-friend row new but gets no row of its own: the table
        // holds only the peer and the add row.
        assertEquals(2, ((TableLayout) activity.findViewById(R.id.table_layout)).getChildCount());

        activity.findViewById(R.id.share_weixin).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_ok).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://a.app.qq.com/o/simple.jsp?pkgname=com.quanovia.book",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The share_weixin dialog's ok copies the app's download link into the clipboard and
        // closes.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void addAndAcceptFriends() throws Exception {
        int asker = Integer.parseInt(post("post_info", "uuid", "asker-" + System.nanoTime()));
        post("send_friend", "ydsg_id", "" + asker, "type", "0", "friend", "" + me);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<ShareActivity> share = share(main);
        // The asker's request must reach the local database before the add row is used.
        waitFor(() -> Database.getInstance(app).hasNewFriends());
        row(share.get(), R.id.table_layout, "添加朋友").getChildAt(0).performClick();
        ActivityController<ShareFriendActivity> friends = open(share);
        ShareFriendActivity activity = friends.get();

        // ask the peer: the request waits for them
        TableRow input = (TableRow) ((TableLayout) activity.findViewById(R.id.table_layout)).getChildAt(0);
        ((TextView) input.getChildAt(0)).setText("" + peer);
        // Row 0 of the friends table is the input row: cell 0 takes the number and cell 2 is the
        // add button.
        input.getChildAt(2).performClick();
        waitFor(() -> row(activity, R.id.table_layout, "" + peer) != null);
        assertEquals("等待对方通过", text(row(activity, R.id.table_layout, "" + peer).getChildAt(2)));
        // In peer's reply, the part after the bar lists requests to peer, and me appears there
        // with state 0 (asking).
        assertTrue(post("update_friends", "ydsg_id", "" + peer).endsWith("|" + me + ":0"));

        // accept the asker: a friend here and, through the server, on their side
        ViewGroup buttons = (ViewGroup) row(activity, R.id.table_layout, "" + asker).getChildAt(2);
        assertEquals("通过", text(buttons.getChildAt(2)));
        // Cell 2 of the asker's row is a button group whose third child accepts.
        buttons.getChildAt(2).performClick();
        waitFor(() -> text(row(activity, R.id.table_layout, "" + asker).getChildAt(2)).equals("朋友"));
        // Asker's own reply starts with me:1 before the bar: its request now stands accepted.
        assertTrue(post("update_friends", "ydsg_id", "" + asker).startsWith(me + ":1|"));

        // a remark name for the new friend
        ViewGroup name = (ViewGroup) row(activity, R.id.table_layout, "" + asker).getChildAt(1);
        ((TextView) name.getChildAt(0)).setText("老友");
        assertEquals("保存", text(name.getChildAt(1)));
        name.getChildAt(1).performClick();
        activity.onFinish(null);
        back(friends, share);
        // The remark saved on the friends screen shows in cell 1 of the share list once it is back
        // in front.
        assertEquals("老友", text(row(share.get(), R.id.table_layout, "" + asker).getChildAt(1)));
    }

    @Test
    public void addChecksInTheirOrder() throws Exception {
        // peer is stored as a friend (state 2). Number 0 makes the first checks run as an
        // unregistered install.
        Database.getInstance(app).writeFriend(peer, 2);
        as(0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<ShareActivity> share = share(main);
        row(share.get(), R.id.table_layout, "添加朋友").getChildAt(0).performClick();
        ShareFriendActivity activity = this.<ShareFriendActivity>open(share).get();
        TableRow input = (TableRow) ((TableLayout) activity.findViewById(R.id.table_layout)).getChildAt(0);
        TextView number = (TextView) input.getChildAt(0), add = (TextView) input.getChildAt(2);

        // each check answers on the button, which comes back after two seconds
        String[][] checks = {{"", "0", "请输入号码"}, {"12345", "0", "检查自己号码"}, {"12345", "" + me, "号码不存在"},
                {"" + me, "" + me, "不能添加自己"}, {"" + peer, "" + me, "已经添加"}, {"100000000", "" + me, "号码不存在"}};
        // Each triple is the typed text, the stored number and the expected label. The checks run
        // in order: empty input, own registration, existence on the server, self, already added.
        // So 12345 gets different answers depending on the stored number.
        for (String[] check : checks) {
            number.setText(check[0]);
            as(Integer.parseInt(check[1]));
            add.performClick();
            waitFor(() -> text(add).equals(check[2]));
            assertFalse(add.isEnabled());
            idle(2000);
            assertEquals("添加", text(add));
        }
        // Only peer, stored before, remains; no check added anyone.
        assertEquals(1, Database.getInstance(app).readFriends(false).size());
    }

    @Test
    public void messagesBothWays() throws Exception {
        Database.getInstance(app).writeFriend(peer, 2);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<ShareActivity> share = share(main);
        row(share.get(), R.id.table_layout, "" + peer).getChildAt(2).performClick();
        ActivityController<ShareMessageActivity> controller = open(share);
        ShareMessageActivity activity = controller.get();
        TableLayout table = activity.findViewById(R.id.table_layout);
        // Clean is disabled while there are no messages.
        assertFalse(activity.findViewById(R.id.clean).isEnabled());

        // back within the poll's second: still one poll loop, which ends once stopped
        controller.pause().stop();
        idle(500);
        controller.restart().start().resume();
        idle(600);
        controller.pause().stop();
        idle(500);
        // Handler what 257 is the poll. Nothing queued after the last stop shows that stopping
        // removes it even after a restart mid-interval.
        assertFalse(activity.handler.hasMessages(257));
        controller.restart().start().resume();

        // sent: stored once the server took it (a date row and a text row per message)
        ((TextView) activity.findViewById(R.id.message)).setText("今晚读第三章");
        activity.onSendMessage(null);
        // The field clears at once, but the message is stored and shown only after the server
        // accepts it. The table starts with one row, and the text lands in row 1.
        assertEquals("", text(activity.findViewById(R.id.message)));
        waitFor(() -> table.getChildCount() == 3);
        assertEquals("今晚读第三章", text(((TableRow) table.getChildAt(1)).getChildAt(0)));

        // the other side receives it, and its answer arrives by polling
        as(peer);
        List<String> got = new ArrayList<>();
        RequestAPIs.receiveMessages(app, (state, result) -> got.add(result));
        waitFor(() -> got.size() == 1);
        // As peer the message arrives as sender, [sep], text, [sep] and the rest.
        assertTrue(got.get(0).startsWith(me + "[sep]今晚读第三章[sep]"));
        RequestAPIs.sendMessage(app, me, "好的", (state, result) -> got.add(state.name()));
        waitFor(() -> got.size() == 2);
        as(me);
        // Back as me, the poll still running picks up the answer, adding rows 3 and 4.
        waitFor(() -> table.getChildCount() == 5);
        assertEquals("好的", text(((TableRow) table.getChildAt(3)).getChildAt(0)));

        activity.onCleanMessage(null);
        assertEquals(1, table.getChildCount());
        // Clean empties the stored chat too, leaving only the table's first row.
        assertTrue(Database.getInstance(app).readMessages(peer).isEmpty());
        assertFalse(activity.findViewById(R.id.clean).isEnabled());
    }

    @Test
    public void longChatStoredFromAnotherThreadShowsTheNewest() throws Exception {
        // 120 messages stored on another thread while this one reads; the screen shows the last 100
        Database database = Database.getInstance(app);
        Thread writer = new Thread(() -> {
            for (int i = 0; i < 120; i++) {
                // Times are one minute apart: i/60 hours and i%60 minutes. Message 119 is the
                // latest at 01:59.
                database.writeMessages(peer + "[sep]第" + i + "条[sep]" + String.format("2026-01-01 %02d:%02d:00", i / 60, i % 60));
            }
        });
        writer.start();
        while (writer.isAlive()) {
            // Reading on this thread while the writer stores on its own, so both use the database
            // at once.
            database.hasNewMessages(peer);
        }
        Intent intent = new Intent(app, ShareMessageActivity.class).putExtra("ydsg_id", peer);
        TableLayout table = Robolectric.buildActivity(ShareMessageActivity.class, intent).setup().get().findViewById(R.id.table_layout);
        // 100 messages of two rows each plus the first row makes 201. Row 1 holds message 20 (120
        // minus 100), and row 199 message 119.
        assertEquals(201, table.getChildCount());
        assertEquals("第20条", text(((TableRow) table.getChildAt(1)).getChildAt(0)));
        assertEquals("第119条", text(((TableRow) table.getChildAt(199)).getChildAt(0)));
    }

    // the friend's documents screen, opened from their row once it is listed
    private ActivityController<ShareDocumentActivity> documents(ActivityController<ShareActivity> share, int friend) throws Exception {
        waitFor(() -> row(share.get(), R.id.table_layout, "" + friend) != null);
        // Cell 3 of a friend's row opens their documents.
        row(share.get(), R.id.table_layout, "" + friend).getChildAt(3).performClick();
        return open(share);
    }

    // the status cell of each row of the received/sent table
    private static List<String> states(Activity activity) {
        TableLayout table = activity.findViewById(R.id.table_layout);
        List<String> states = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            // Cell 1 holds the name and cell 4 the status, joined by a space.
            states.add(text(row.getChildAt(1)) + " " + text(row.getChildAt(4)));
        }
        return states;
    }

    @Test
    public void sendAndReceiveBookAndFolder() throws Exception {
        post("send_friend", "ydsg_id", "" + me, "type", "0", "friend", "" + peer);
        post("send_friend", "ydsg_id", "" + peer, "type", "1", "friend", "" + me);
        write("book/漂流.txt", "第一章 出海\n　　风起了。\n");
        write("book/漂流.idx", "0,第一章 出海\n");
        write("book/潮汐.txt", "第一章 退潮\n　　沙滩露了出来。\n");   // uploaded, never opened: no .idx
        // my_books lines are a title, the file name and two numbers. The folder document is a
        // directory of pages plus an .idx listing them.
        write("my_books", "漂流,漂流.txt,0,0\n潮汐,潮汐.txt,0,0\n");
        write("pdf/讲义/a.html", "<p>力</p>");
        write("pdf/讲义.idx", "a.html\n");
        write("my_documents", "讲义,0,1,1,0,0\n");

        // I send both to the peer: packed, uploaded when the server asks, then sent
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<ShareActivity> share = share(main);
        ActivityController<ShareDocumentActivity> send = documents(share, peer);
        row(send.get(), R.id.table_layout_send, "漂流").getChildAt(2).performClick();
        row(send.get(), R.id.table_layout_send, "潮汐").getChildAt(2).performClick();
        row(send.get(), R.id.table_layout_send, "讲义").getChildAt(2).performClick();
        // A send button is disabled once clicked, so the same item cannot be sent twice while it
        // is in progress.
        assertFalse(row(send.get(), R.id.table_layout_send, "漂流").getChildAt(2).isEnabled());
        waitFor(() -> states(send.get()).containsAll(List.of("漂流 已发送", "潮汐 已发送", "讲义 已发送")));
        send.get().onFinish(null);
        back(send, share);
        // No connectivity receiver remains registered after the documents screen is left.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
        share.get().onFinish(null);
        back(share, main);

        // the peer's install, which has neither yet, receives them
        as(peer);
        for (String name : new String[]{"book/漂流.txt", "book/漂流.idx", "book/潮汐.txt", "pdf/讲义/a.html", "pdf/讲义", "pdf/讲义.idx",
                "share/漂流_TXT", "share/潮汐_TXT", "share/讲义_DIR", "share"}) {
            // delete must succeed, so every path existed: books, folder and the packs under share/
            // named by title and TXT or DIR. share goes last, after it is empty.
            assertTrue(new File(dir, name).delete());
        }
        write("my_books", "");
        write("my_documents", "");
        ActivityController<MainActivity> peerMain = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<ShareActivity> peerShare = share(peerMain);
        ActivityController<ShareDocumentActivity> receive = documents(peerShare, me);
        waitFor(() -> states(receive.get()).containsAll(List.of("漂流 接收", "潮汐 接收", "讲义 接收")));
        for (int i = 0; i < 3; i++) {
            ((TableRow) ((TableLayout) receive.get().findViewById(R.id.table_layout)).getChildAt(i)).getChildAt(4).performClick();
        }
        waitFor(() -> states(receive.get()).containsAll(List.of("漂流 已接收", "潮汐 已接收", "讲义 已接收")));
        assertEquals("第一章 出海\n　　风起了。\n", read(new File(dir, "book/漂流.txt")));
        assertTrue(new File(dir, "pdf/讲义/a.html").exists() && new File(dir, "pdf/讲义.idx").exists());
        String books = read(new File(dir, "my_books"));
        // Book order is not fixed, so each line is checked with contains, in the same format the
        // sender used.
        assertTrue(books.contains("漂流,漂流.txt,0,0\n") && books.contains("潮汐,潮汐.txt,0,0\n"));
        assertEquals("讲义,0,1,1,0,0\n", read(new File(dir, "my_documents")));

        // result 1 all the way back: the home page is drawn again with them
        receive.get().onFinish(null);
        // Each screen finishes before back, which requires it.
        back(receive, peerShare);
        peerShare.get().onFinish(null);
        back(peerShare, peerMain);
        String page = homePage(peerMain.get());
        assertTrue(page.contains("漂流") && page.contains("潮汐") && page.contains("讲义"));

        // and the book that came without an index opens in the reader
        peerMain.get().onBook(books.startsWith("潮汐") ? 0 : 1);
        open(peerMain);
        assertEquals("第一章\u3000退潮", Book.getInstance().getChapterContent(app, 0).title);
    }

    @Test
    public void ownProfileShowsRegisteredNumber() throws Exception {
        prefs.edit().remove("ydsg_id").remove("user_info").commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<ShareActivity> share = share(main);
        share.get().onProfile(null);
        ActivityController<ShareProfileActivity> profile = open(share);
        // With no number stored, the profile shows the not-yet-registered hint.
        assertEquals("还没有号码，联网后自动获取", text(profile.get().findViewById(R.id.ydsg_id)));
        profile.get().onFinish(null);
        back(profile, share);

        // registered by RequestAPIs.postInfo
        prefs.edit().putString("uuid", "profile-" + System.nanoTime()).commit();
        // A fresh uuid makes postInfo register a new number, which the profile then shows.
        RequestAPIs.postInfo(prefs);
        waitFor(() -> prefs.getBoolean("user_info", false));
        share.get().onProfile(null);
        assertEquals("" + prefs.getInt("ydsg_id", 0), text(open(share).get().findViewById(R.id.ydsg_id)));
    }

    @Test
    public void friendListParsing() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShareActivity activity = share(main).get();
        // Runs the pending main-looper work before the replies below are posted.
        idle(200);
        // my requests: 0 waits, else a friend; requests to me: 0 asks, else a friend; bad pairs dropped
        for (String reply : new String[]{null, "111111111:1", "123456789:0,234567890:1,x:1,345678901|456789012:0,567890123:2",
                "|678901234:0", "789012345:0|1:0"}) {
            // Each reply is posted as message 0x100, the friends reply, in update_friends form: my
            // requests before the bar, requests to me after it.
            activity.handler.obtainMessage(0x100, reply).sendToTarget();
        }
        idle(10);
        Map<Integer, Integer> states = new TreeMap<>();
        for (Database.Friend friend : Database.getInstance(app).readFriends(false)) {
            states.put(friend.ydsgId, friend.state);
        }
        // States are 0 waiting, 1 asking and 2 friend. 234567890:1 in my part becomes 2, and
        // 456789012:0 in theirs becomes 1. x:1, 345678901 without a state, and 1:0 are dropped.
        assertEquals("{123456789=0, 234567890=2, 456789012=1, 567890123=2, 678901234=1, 789012345=0}", states.toString());
        // Two friends plus the add row; waiting and asking numbers get no row.
        assertEquals(3, ((TableLayout) activity.findViewById(R.id.table_layout)).getChildCount());
    }

    @Test
    public void sendsTheServerRefusesLeaveNoSentMark() throws Exception {
        int gone = 100000000;
        // 100000000 is a friend locally but unknown to the server, so the server refuses the
        // message and it is never stored.
        Database.getInstance(app).writeFriend(gone, 2);
        Database.getInstance(app).writeFriend(peer, 2);
        write("book/漂流.txt", "第一章 出海\n");
        write("book/漂流.idx", "0,第一章 出海\n");
        write("my_books", "漂流,漂流.txt,0,0\n");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<ShareActivity> share = share(main);

        row(share.get(), R.id.table_layout, "" + gone).getChildAt(2).performClick();
        ActivityController<ShareMessageActivity> message = open(share);
        ((TextView) message.get().findViewById(R.id.message)).setText("在吗");
        message.get().onSendMessage(null);
        Thread.sleep(1000);
        idle(500);
        assertTrue(Database.getInstance(app).readMessages(gone).isEmpty());
        message.get().onFinish(null);
        back(message, share);

        ActivityController<ShareDocumentActivity> send = documents(share, gone);
        row(send.get(), R.id.table_layout_send, "漂流").getChildAt(2).performClick();
        Thread.sleep(1000);
        idle(500);
        assertEquals(List.of("漂流 发送中"), states(send.get()));
        // The refused document send stays in sending, and its stored state stays 0.
        assertEquals(0, Database.getInstance(app).readDocuments(gone).get(0).state);

        // the share is taken, but the upload is refused: my number is unknown by then
        send.get().onFinish(null);
        back(send, share);
        ActivityController<ShareDocumentActivity> upload = documents(share, peer);
        row(upload.get(), R.id.table_layout_send, "漂流").getChildAt(2).performClick();
        // Switching after the click makes the later upload carry an unknown number, so the row
        // still reads sending after two rounds.
        as(gone);
        for (int i = 0; i < 2; i++) {
            Thread.sleep(1000);
            idle(500);
        }
        assertEquals(List.of("漂流 发送中"), states(upload.get()));
    }

    @Test
    public void invalidArchiveIsNotAdded() throws Exception {
        Database.getInstance(app).writeFriend(peer, 2);
        String doc = post("send_share", "ydsg_id", "" + peer, "friend", "" + me, "name", Base64.getEncoder().encodeToString("坏书".getBytes(StandardCharsets.UTF_8)),
                "suffix", "TXT", "size", "9", "time", "2026-01-01 08:00:00");
        // The document data is Base64 of bytes that are not a zip.
        post("send_document", "ydsg_id", "" + peer, "doc_id", doc.substring(3), "data", Base64.getEncoder().encodeToString("not a zip".getBytes()));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<ShareActivity> share = share(main);
        ActivityController<ShareDocumentActivity> receive = documents(share, peer);
        waitFor(() -> states(receive.get()).equals(List.of("坏书 接收")));
        ((TableRow) ((TableLayout) receive.get().findViewById(R.id.table_layout)).getChildAt(0)).getChildAt(4).performClick();
        waitFor(() -> states(receive.get()).equals(List.of("坏书 已接收")));
        assertTrue(new File(dir, "share/坏书_TXT").exists());
        // The pack is kept under share/, but no book is unpacked.
        assertFalse(new File(dir, "book/坏书.txt").exists());
        receive.get().onFinish(null);
        // Result code 0, unlike the 1 a successful receive returns, so nothing is reported as
        // added.
        assertEquals(0, shadowOf(receive.get()).getResultCode());
    }
}
