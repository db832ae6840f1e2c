package com.quanovia.book;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Documents: read a folder, add from the server, edit and upload; each from the home page. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private static final File DATA = new File("stubs/server/data/documents");
    private MainActivity main;
    private File dir;
    private Intent started;

    @Before
    public void setUp() {
        RuntimeEnvironment.getApplication().getSharedPreferences("qbr_book", Context.MODE_PRIVATE)
                .edit().putBoolean("user_privacy", true).commit();
        dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    private void launch(String documents) throws Exception {
        write(new File(dir, "my_documents"), documents);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // the folder "physics" as AddDocuments leaves it: pdf/physics.idx and the archive pdf/physics/physics.ydsg
    private void physics() throws Exception {
        new File(dir, "pdf/physics").mkdirs();
        Files.copy(new File(DATA, "physics.idx").toPath(), new File(dir, "pdf/physics.idx").toPath());
        List<File> files = new ArrayList<>(Arrays.asList(new File(DATA, "physics").listFiles()));
        assertTrue(ShareFiles.zipFiles(files, dir + "/pdf/physics/physics.ydsg", DocumentActivity.YDSG_PASSWD));
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void idle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1200));
    }

    private static String page(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
    }

    private <T extends Activity> T open(Class<T> cls, MainActivity.RequestCode code) {
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        assertEquals(code.ordinal(), next.requestCode);
        started = next.intent;
        return Robolectric.buildActivity(cls, next.intent).setup().get();
    }

    private void back(Activity activity) {
        shadowOf(main).receiveResult(started, shadowOf(activity).getResultCode(), null);
    }

    private static void click(Activity activity, int id, int child) {
        ((ViewGroup) activity.findViewById(id)).getChildAt(child).performClick();
    }

    private static AlertDialog dialog(int edit, String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (edit != 0) ((EditText) dialog.findViewById(edit)).setText(text);
        dialog.findViewById(R.id.button_ok).performClick();
        idle();
        return dialog;
    }

    private static String tree(Activity activity) {
        StringBuilder sb = new StringBuilder();
        TableLayout table = activity.findViewById(R.id.table_layout2);
        for (int i = 0; i < table.getChildCount(); i++)
            sb.append(((TextView) ((TableRow) table.getChildAt(i)).getChildAt(0)).getText()).append(';');
        return sb.toString();
    }

    // a multipart POST to the Wi-Fi upload page, as a browser sends it
    private static void upload(String name, byte[] data) throws Exception {
        String boundary = "----upload7";
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8888/").openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setFixedLengthStreamingMode(head.length + data.length + tail.length);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(head);
            out.write(data);
            out.write(tail);
        }
        assertEquals(200, conn.getResponseCode());
        assertTrue(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("完成"));
    }

    @Test
    public void readFolder() throws Exception {
        physics();
        launch("physics,1,0,1,1,0\n");
        main.onDocument(0);
        DocumentActivity doc = open(DocumentActivity.class, MainActivity.RequestCode.REQUEST_DOCUMENT_READ);
        assertTrue(page(doc).contains("速度是位移与时间之比"));          // index 1, from the archive
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, doc.getRequestedOrientation());

        doc.onClickList();
        idle();
        assertTrue(page(doc).contains("activity.onClickDocument(3)"));
        doc.onClickDocument(3);
        idle();
        assertTrue(page(doc).contains("一辆车 2 小时"));

        doc.onClickFullScreen();
        doc.onClickRotation();
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, doc.getRequestedOrientation());
        doc.onClickFinish();
        assertTrue(doc.isFinishing());
        assertEquals("physics,1,1,0,3,0\n", read(new File(dir, "my_documents")));

        main.onDocument(0);
        doc = open(DocumentActivity.class, MainActivity.RequestCode.REQUEST_DOCUMENT_READ);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, doc.getRequestedOrientation());
        assertEquals(0, doc.findViewById(R.id.linear_layout).getPaddingLeft());
        assertTrue(page(doc).contains("一辆车 2 小时"));

        // force.pdf leaves the archive for a cache file that PdfRenderer opens; Robolectric can't render it
        doc.onClickDocument(2);
        try {
            idle();
            fail("PdfRenderer rendered under Robolectric");
        } catch (Throwable t) {
            assertTrue(Arrays.toString(t.getStackTrace()).contains("android.graphics.pdf.PdfRenderer.<init>"));
        }
        assertArrayEquals(Files.readAllBytes(new File(DATA, "physics/force.pdf").toPath()),
                Files.readAllBytes(new File(doc.getCacheDir(), "document.pdf").toPath()));
    }
}
