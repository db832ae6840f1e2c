/*
 * Robolectric tests that drive the app's document features from MainActivity: reading a stored
 * folder, adding folders listed by a server, and editing folders with files sent to the Wi-Fi
 * upload page. Each test first lays out files under the app's external files directory, then
 * writes the home list "my_documents", and only then builds MainActivity, so the activity starts
 * with that state. Small helpers click operator buttons, confirm the latest dialog, read the
 * folder tree and post multipart uploads. Each test checks both the pages shown and the files left
 * in storage.
 */
package com.quanovia.book;

import static com.quanovia.book.StubServerRule.back;
import static com.quanovia.book.StubServerRule.idle;
import static com.quanovia.book.StubServerRule.open;
import static com.quanovia.book.StubServerRule.page;
import static com.quanovia.book.StubServerRule.read;
import static com.quanovia.book.StubServerRule.waitFor;
import static com.quanovia.book.StubServerRule.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.Button;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Documents: read a folder, add from the server, edit and upload; each from the home page. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest {
    /**
     * JUnit applies a rule only through a public field; the tests reach it through the statically
     * imported helpers.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    /**
     * A path relative to the test's working directory, holding the index and source files that
     * physics() copies into app storage.
     */
    private static final File DATA = new File("stubs/server/data/documents");
    private MainActivity main;
    private File dir;

    @Before
    public void setUp() {
        // commit() writes synchronously, so the flag is already stored when a test builds
        // MainActivity.
        RuntimeEnvironment.getApplication().getSharedPreferences("qbr_book", Context.MODE_PRIVATE)
                .edit().putBoolean("user_privacy", true).commit();
        // Every path the tests create or assert is resolved against this directory.
        dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    /**
     * The list is written before the activity is built, so it is on disk when setup() runs the
     * activity lifecycle.
     */
    private void launch(String documents) throws Exception {
        write(new File(dir, "my_documents"), documents);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // the folder "physics" as AddDocuments leaves it: pdf/physics.idx and the archive pdf/physics/physics.ydsg
    private void physics() throws Exception {
        // mkdirs creates both pdf and pdf/physics; Files.copy throws if the target exists, so each
        // test calls this at most once.
        new File(dir, "pdf/physics").mkdirs();
        Files.copy(new File(DATA, "physics.idx").toPath(), new File(dir, "pdf/physics.idx").toPath());
        // Arrays.asList throws a NullPointerException if the stub data folder is absent, since
        // listFiles then returns null.
        List<File> files = new ArrayList<>(Arrays.asList(new File(DATA, "physics").listFiles()));
        // The archive uses DocumentActivity.YDSG_PASSWD, the same password the tests later pass to
        // ShareFiles.unzipFileBytes.
        assertTrue(ShareFiles.zipFiles(files, dir + "/pdf/physics/physics.ydsg", DocumentActivity.YDSG_PASSWD));
    }

    /**
     * The child index is a button's position in its bar, so changing the bar's layout changes
     * which action the numbers below press.
     */
    private static void click(Activity activity, int id, int child) {
        ((ViewGroup) activity.findViewById(id)).getChildAt(child).performClick();
    }

    /**
     * An edit id of 0 means the dialog has no text field to fill; the 1200 ms idle lets posted
     * work finish, and the dialog is returned so callers can read its button text.
     */
    private static AlertDialog dialog(int edit, String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (edit != 0) ((EditText) dialog.findViewById(edit)).setText(text);
        dialog.findViewById(R.id.button_ok).performClick();
        idle(1200);
        return dialog;
    }

    /**
     * Joins the first cell of each row in table_layout2 with a trailing ';': rows intro and slides
     * give "intro;slides;", and an empty table gives "".
     */
    private static String tree(Activity activity) {
        StringBuilder sb = new StringBuilder();
        TableLayout table = activity.findViewById(R.id.table_layout2);
        for (int i = 0; i < table.getChildCount(); i++)
            sb.append(((TextView) ((TableRow) table.getChildAt(i)).getChildAt(0)).getText()).append(';');
        return sb.toString();
    }

    // a multipart POST to the Wi-Fi upload page, as a browser sends it
    private static void upload(String name, byte[] data) throws Exception {
        // The boundary must not occur in the uploaded bytes, or the server would split the body
        // there.
        String boundary = "----upload7";
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        // Port 8888 on loopback; editSubfolders occupies this port to test the case where it is
        // taken.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8888/").openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // The declared length must equal the bytes written: for intro.html that is head plus 12
        // data bytes plus tail.
        conn.setFixedLengthStreamingMode(head.length + data.length + tail.length);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(head);
            out.write(data);
            out.write(tail);
        }
        // The upload counts as done only with status 200 and a reply page carrying the completion
        // text.
        assertEquals(200, conn.getResponseCode());
        assertTrue(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("完成"));
    }

    @Test
    public void readFolder() throws Exception {
        physics();
        launch("physics,1,0,1,1,0\n");
        // Index 0 is the first line of my_documents, here the physics folder.
        main.onDocument(0);
        DocumentActivity doc = open(main, DocumentActivity.class, MainActivity.RequestCode.REQUEST_DOCUMENT_READ);
        assertTrue(page(doc).contains("速度是位移与时间之比"));          // index 1, from the archive
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, doc.getRequestedOrientation());

        // The list page links each entry to activity.onClickDocument with its index, which the
        // next assertion checks for entry 3.
        doc.onClickList();
        idle(1200);
        assertTrue(page(doc).contains("activity.onClickDocument(3)"));
        doc.onClickDocument(3);
        idle(1200);
        assertTrue(page(doc).contains("一辆车 2 小时"));

        doc.onClickFullScreen();
        doc.onClickRotation();
        idle(1200);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, doc.getRequestedOrientation());
        doc.onClickFinish();
        assertTrue(doc.isFinishing());
        // Choosing entry 3, full screen and rotation change the line from physics,1,0,1,1,0 to
        // physics,1,1,0,3,0.
        assertEquals("physics,1,1,0,3,0\n", read(new File(dir, "my_documents")));

        // Reopening shows the saved state: landscape, no left padding from full screen, and
        // document 3 again.
        main.onDocument(0);
        doc = open(main, DocumentActivity.class, MainActivity.RequestCode.REQUEST_DOCUMENT_READ);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, doc.getRequestedOrientation());
        assertEquals(0, doc.findViewById(R.id.linear_layout).getPaddingLeft());
        assertTrue(page(doc).contains("一辆车 2 小时"));

        // force.pdf leaves the archive for a cache file that PdfRenderer opens; Robolectric can't render it
        doc.onClickDocument(2);
        // fail throws an AssertionError that the catch also takes, but its stack lacks the
        // PdfRenderer constructor, so the check below still fails the test.
        try {
            idle(1200);
            fail("PdfRenderer rendered under Robolectric");
        } catch (Throwable t) {
            assertTrue(Arrays.toString(t.getStackTrace()).contains("android.graphics.pdf.PdfRenderer.<init>"));
        }
        // The file extracted into the cache must match the source PDF byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(DATA, "physics/force.pdf").toPath()),
                Files.readAllBytes(new File(doc.getCacheDir(), "document.pdf").toPath()));
    }

    @Test
    public void firstRunFolderFromAssets() throws Exception {
        // No physics() here: storage has no sample folder, and opening it must create sample.ydsg
        // from the app's bundled data.
        launch("sample,1,0,1,0,0\n");
        main.onDocument(0);
        DocumentActivity doc = open(main, DocumentActivity.class, MainActivity.RequestCode.REQUEST_DOCUMENT_READ);
        assertTrue(page(doc).contains("这是一个示例文档文件夹"));
        assertTrue(new File(dir, "pdf/sample/sample.ydsg").exists());
    }

    @Test
    public void addFromServer() throws Exception {
        launch("");
        main.addDocuments();
        AddDocuments add = open(main, AddDocuments.class, MainActivity.RequestCode.REQUEST_DOCUMENT_ADD);
        // The list arrives asynchronously, so the test polls until the physics link shows.
        waitFor(() -> page(add).contains("activity.onAddDocument('physics','documents/physics.ydsg')"));
        assertTrue(page(add).contains("activity.onAddDocument('history','documents/history.ydsg')"));

        // The call runs on its own thread as the WebView bridge would make it; join waits for it,
        // and idle(10) runs the UI work it posted so the dialog exists.
        Thread bridge = new Thread(() -> add.onAddDocument("physics", "documents/physics.ydsg")); // as the WebView calls it
        bridge.start();
        bridge.join();
        idle(10);
        Button ok = dialog(0, null).findViewById(R.id.button_ok);
        assertEquals("添加成功", ok.getText().toString());
        // The index is stored unchanged, and its second entry names speed.html inside the
        // downloaded archive.
        assertEquals(read(new File(DATA, "physics.idx")), read(new File(dir, "pdf/physics.idx")));
        assertEquals("speed.html", DocumentList.loadDocuments(add, "physics").get(1).file);
        assertTrue(new String(ShareFiles.unzipFileBytes(dir + "/pdf/physics/physics.ydsg", "speed.html",
                DocumentActivity.YDSG_PASSWD), StandardCharsets.UTF_8).contains("速度是位移"));

        // A second add of the same name, now on the main thread, must be refused rather than
        // overwrite the folder.
        add.onAddDocument("physics", "documents/physics.ydsg");
        assertEquals("文档已存在", ((Button) dialog(0, null).findViewById(R.id.button_ok)).getText().toString());

        add.onHome(null);
        // onHome reports result code 1; back and the focus change make MainActivity rebuild its
        // page, which then lists physics.
        assertEquals(1, shadowOf(add).getResultCode());
        back(main, add);
        main.onWindowFocusChanged(true);
        idle(1200);
        assertTrue(page(main).contains("activity.onDocument(0);'>physics"));
    }

    // the list comes while the screen is already up: all 27 documents, the last row too
    @Test
    public void addListsSlowReply() throws Exception {
        // The address is saved and restored in finally, so later tests see the original server.
        String address = Utils.SERVER;
        // Port 0 picks a free port; backlog 1 on loopback is enough for the single request served.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Utils.SERVER = "http://127.0.0.1:" + slow.getLocalPort();
            AddDocuments add = Robolectric.buildActivity(AddDocuments.class).setup().get();
            StringBuilder info = new StringBuilder();
            // Builds entries d0 to d26, with commas only between entries.
            for (int i = 0; i < 27; i++)
                info.append(i == 0 ? "" : ",").append("{\"name\":\"d").append(i).append("\",\"url\":\"documents/d.ydsg\"}");
            StubServerRule.reply(slow, "[" + info + "]");
            waitFor(() -> page(add).contains("activity.onAddDocument('d26'"));
            // split gives one piece more than the matches, so 27 links give 28.
            assertEquals(28, page(add).split("activity.onAddDocument\\(").length);
        } finally {
            Utils.SERVER = address;
        }
    }

    @Test
    public void addRefusesPathNames() throws Exception {
        launch("");
        main.addDocuments();
        AddDocuments add = open(main, AddDocuments.class, MainActivity.RequestCode.REQUEST_DOCUMENT_ADD);
        // A name with ".." must be rejected: nothing is written beside pdf, and the folder list
        // stays empty.
        add.onAddDocument("../physics", "documents/physics.ydsg");
        assertEquals("添加失败", ((Button) dialog(0, null).findViewById(R.id.button_ok)).getText().toString());
        assertFalse(new File(dir, "physics.idx").exists());
        assertEquals(0, FolderList.getInstance().size());
    }

    @Test
    public void idxLines() throws Exception {
        // Lines are type, level, title, then for files the file name and up to four PDF
        // coordinates; B has none, and C names an HTML file.
        write(new File(dir, "pdf/f.idx"), "folder,1,Part,0\nfile,2,A,a.pdf,0.050,0.100,0.150,0.200\n"
                + "file,2,B,b.pdf\nfile,1,C,c.html\n");
        List<DocumentList.Document> docs = DocumentList.loadDocuments(RuntimeEnvironment.getApplication(), "f");
        assertEquals(4, docs.size());
        assertTrue(docs.get(0).folder);
        assertEquals(2, docs.get(1).level);
        // "0.050" parses to 0.05, compared within 1e-6.
        assertEquals(0.05f, docs.get(1).pdfx0, 1e-6);
        assertEquals(0.2f, docs.get(1).pdfy1, 1e-6);
        // Missing coordinates default to 0.
        assertEquals(0f, docs.get(2).pdfx1, 0);
        assertEquals("c.html", docs.get(3).file);
        assertFalse(docs.get(3).folder);
    }

    @Test
    public void editFolders() throws Exception {
        physics();
        launch("physics,1,1,1,0,0\n");
        main.editDocuments();
        EditDocuments edit = open(main, EditDocuments.class, MainActivity.RequestCode.REQUEST_DOCUMENT_EDIT);
        // The tree lists the titles from physics.idx in file order.
        assertEquals("第一章 运动;速度;受力图;习题;", tree(edit));
        click(edit, R.id.root_operators, 6);                          // rename physics, archive too
        // Renaming moves both the index and the archive to the new name.
        dialog(R.id.edit_rename, "mechanics");
        assertTrue(new File(dir, "pdf/mechanics/mechanics.ydsg").exists());
        assertTrue(new File(dir, "pdf/mechanics.idx").exists());

        click(edit, R.id.root_operators, 0);                          // new folder, selected
        dialog(R.id.edit_new, "notes");
        // The new folder is selected and starts empty.
        assertEquals("", tree(edit));
        upload("intro.html", "<p>hello</p>".getBytes(StandardCharsets.UTF_8));
        upload("slides.pdf", Files.readAllBytes(new File(DATA, "physics/force.pdf").toPath()));
        idle(1200);
        // The later upload is listed first, and each upload is stored under the selected folder.
        assertEquals("slides;intro;", tree(edit));
        assertEquals("<p>hello</p>", read(new File(dir, "pdf/notes/intro.html")));

        click(edit, R.id.operators, 4);                               // slides down
        assertEquals("intro;slides;", tree(edit));
        click(edit, R.id.root_operators, 4);                          // notes after mechanics
        ((TableRow) ((TableLayout) edit.findViewById(R.id.table_layout2)).getChildAt(0)).getChildAt(0).performClick();
        click(edit, R.id.operators, 12);                              // delete intro
        dialog(0, null);
        assertFalse(new File(dir, "pdf/notes/intro.html").exists());
        assertEquals("slides;", tree(edit));

        // choosing mechanics saves the tree of notes; then mechanics is deleted with its files
        ((TableRow) ((TableLayout) edit.findViewById(R.id.table_layout1)).getChildAt(0)).getChildAt(0).performClick();
        assertEquals("file,1,slides,slides.pdf,0.000,0.000,0.000,0.000\n", read(new File(dir, "pdf/notes.idx")));
        click(edit, R.id.root_operators, 6);                          // mechanics can't take the name notes
        dialog(R.id.edit_rename, "notes");
        // The refused rename leaves notes.idx unchanged.
        assertEquals("file,1,slides,slides.pdf,0.000,0.000,0.000,0.000\n", read(new File(dir, "pdf/notes.idx")));
        click(edit, R.id.root_operators, 8);
        dialog(0, null);
        assertFalse(new File(dir, "pdf/mechanics").exists());
        assertFalse(new File(dir, "pdf/mechanics.idx").exists());

        edit.onSave(null);
        // Only notes remains in the home list once mechanics is deleted.
        assertEquals("notes,0,1,1,0,0\n", read(new File(dir, "my_documents")));
        back(main, edit);
        main.onWindowFocusChanged(true);
        idle(1200);
        assertTrue(page(main).contains("activity.onDocument(0);'>notes"));
        assertFalse(page(main).contains(">physics"));
    }

    @Test
    public void editSubfolders() throws Exception {
        // Levels give A containing B, which contains c; d is a second top-level entry.
        write(new File(dir, "pdf/notes.idx"), "folder,1,A,0\nfolder,2,B,0\nfile,3,c,c.html\nfile,1,d,d.html\n");
        write(new File(dir, "pdf/notes/c.html"), "c");
        launch("notes,0,1,1,0,0\n");
        main.editDocuments();
        ActivityController<EditDocuments> controller = Robolectric.buildActivity(EditDocuments.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        EditDocuments edit = controller.get();
        ((TableRow) ((TableLayout) edit.findViewById(R.id.table_layout2)).getChildAt(1)).getChildAt(0).performClick();
        click(edit, R.id.operators, 4);                               // B is last under A: it stays
        assertEquals("A;B;c;d;", tree(edit));
        click(edit, R.id.operators, 12);                              // delete B with c
        dialog(0, null);
        // Deleting a folder removes its nested entries and their files.
        assertEquals("A;d;", tree(edit));
        assertFalse(new File(dir, "pdf/notes/c.html").exists());

        edit.onBackPressed();                                         // the system back key stops the upload server
        controller.pause().stop().destroy();
        // After destroy no HttpServer thread may remain running.
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof HttpServer));

        try (ServerSocket taken = new ServerSocket(8888)) {           // another app holds the upload port
            main.editDocuments();
            edit = open(main, EditDocuments.class, MainActivity.RequestCode.REQUEST_DOCUMENT_EDIT);
            // Even when the port is taken, the screen opens, and saving still finishes it.
            edit.onSave(null);
            assertTrue(edit.isFinishing());
        }
    }
}
