/*
 * Drives MainActivity under Robolectric into its side screens and checks what they leave in the
 * external files dir and in shared preferences. setUp stores the privacy acceptance before
 * building the activity, so every test starts on a plain home page. Screens started for a result
 * are entered with StubServerRule's open and left with its back. The music tests also speak HTTP
 * to the upload server the music dialog listens on at port 8888, then read back the play list file
 * and the player's current, next and last tracks.
 */
package com.quanovia.book;

import static com.quanovia.book.StubServerRule.back;
import static com.quanovia.book.StubServerRule.homePage;
import static com.quanovia.book.StubServerRule.idle;
import static com.quanovia.book.StubServerRule.open;
import static com.quanovia.book.StubServerRule.page;
import static com.quanovia.book.StubServerRule.read;
import static com.quanovia.book.StubServerRule.withText;
import static com.quanovia.book.StubServerRule.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Notebook, music list, settings, agreement and privacy pages and exit, each from the home page. */
@RunWith(RobolectricTestRunner.class)
public class MiscTest {
    /**
     * Built fresh in setUp for each test. Its external files dir holds the note, music and list
     * files the assertions read.
     */
    private MainActivity main;
    private File dir;
    /**
     * The same preferences file the app reads, so a value committed here before an action changes
     * what the next screen shows.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The privacy flag is committed before the activity is built. Without it the privacy
        // dialog would be showing first, as ServerTest.registration relies on.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("qbr_book", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("user_privacy", true).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Taken from the activity after setup, so the paths built below match the ones the app
        // writes.
        dir = main.getExternalFilesDir(null);
    }

    @Test
    public void notebookSwitchesEditsSavesAndKeepsScreen() throws Exception {
        main.onNotebook();
        // Picks up the NotebookActivity that onNotebook started for a result under
        // REQUEST_NOTEBOOK.
        NotebookActivity note = open(main, NotebookActivity.class, MainActivity.RequestCode.REQUEST_NOTEBOOK);
        WebView web = note.findViewById(R.id.web_view);
        File file = null;
        // Tabs 0 to 3 are shown in turn. Tab i is backed by the notebook's files.get(i), and the
        // page must contain that file's first line. The loop leaves file pointing at tab 3.
        for (int i = 0; i < 4; i++) {
            note.onClickMenu(i);
            idle(200);
            file = new File(dir, "note/" + MainActivity.home.notebook.files.get(i));
            assertTrue(page(note).contains(read(file).split("\n")[0]));
        }
        // A freshly shown tab is read-only, which the lock image marks.
        assertTrue(page(note).contains("img/lock.png"));

        note.onClickLock();
        idle(200);
        // The first lock click turns the page into an editable textarea.
        assertTrue(page(note).contains("<textarea id='note'"));
        // Without this change mark the next lock would save nothing (see the next test).
        note.onTextChange();
        note.onClickLock();
        idle(200);
        // The second lock does not write at once; it asks the page for its text through
        // getNoteValue and saves in the callback.
        assertEquals("javascript:getNoteValue();", shadowOf(web).getLastEvaluatedJavascript());
        // The callback receives a JSON string literal. The file must hold it decoded, with the
        // escaped newline and quotes turned back into real characters.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"新的一行\\n\\\"第二行\\\"\"");
        idle(200);
        assertEquals("新的一行\n\"第二行\"", read(file).trim());
        assertTrue(page(note).contains("img/lock.png"));

        note.onClickRotation();
        note.onClickFullScreen();
        idle(200);
        note.onClickFinish();
        assertTrue(note.isFinishing());
        // After tab 3 was shown last and rotation and full screen were each toggled once, the
        // first line of my_notebook must read 3,1,1.
        assertEquals("3,1,1", read(new File(dir, "my_notebook")).split("\n")[0]);
    }

    @Test
    public void notebookLockWithoutChangeSavesNothing() throws Exception {
        main.onNotebook();
        NotebookActivity note = open(main, NotebookActivity.class, MainActivity.RequestCode.REQUEST_NOTEBOOK);
        WebView web = note.findViewById(R.id.web_view);
        File file = new File(dir, "note/" + MainActivity.home.notebook.files.get(MainActivity.home.notebook.index));
        String before = read(file);

        note.onClickLock();
        idle(200);
        note.onClickLock();
        idle(200);
        // Unlocking and locking with no onTextChange in between never asks the page for its text,
        // so no script runs and the file stays byte for byte as before.
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        assertEquals(before, read(file));
        assertTrue(page(note).contains("img/lock.png"));
    }

    @Test
    public void notebookShowsTextAsTextSavesBeforeTabAndOpensLinksOutside() throws Exception {
        File file = new File(dir, "note/" + MainActivity.home.notebook.files.get(0));
        // Tab 0's file gets HTML special characters before the notebook opens, so the page must
        // show them as entities rather than as markup.
        write(file, "a<b & b>c");
        main.onNotebook();
        NotebookActivity note = open(main, NotebookActivity.class, MainActivity.RequestCode.REQUEST_NOTEBOOK);
        WebView web = note.findViewById(R.id.web_view);
        assertTrue(page(note).contains("a&lt;b &amp; b&gt;c"));

        note.onClickLock();
        idle(200);
        note.onTextChange();
        // Switching tabs with a change pending reads the text first through the script callback,
        // then saves it to the old tab's file.
        note.onClickMenu(1);
        idle(200);
        // The JSON literal is decoded to a<b before it is written.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"a<b\"");
        idle(200);
        assertEquals("a<b", read(file));
        assertTrue(page(note).contains("img/lock.png"));

        // A link clicked in the page is not loaded in the WebView; it goes out as an activity
        // intent carrying the same URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/");
        assertEquals("https://example.com/", shadowOf(note).getNextStartedActivity().getDataString());
    }

    @Test
    public void musicDialogEditsUploadsAndFeedsThePlayer() throws Exception {
        // Three list lines, each a name and a checked flag. Only a.mp3 exists on disk (a single
        // byte), so its deletion can be checked.
        write(new File(dir, "my_musics"), "a.mp3,1\nb.mp3,0\nc.mp3,0\n");
        File a = new File(dir, "music/a.mp3");
        a.getParentFile().mkdirs();
        Files.write(a.toPath(), new byte[]{1});

        Thread bridge = new Thread(main::onMusicList);    // the page's script calls it on the WebView's thread
        bridge.start();
        bridge.join();
        // The thread is joined and the main looper run, so the dialog exists by the time it is
        // fetched.
        idle(200);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup row = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.table_layout)).getChildAt(0);
        // The operator buttons are addressed by position: 0 moves the selection first, 4 deletes
        // it, 6 saves.
        ViewGroup operators = dialog.findViewById(R.id.operators);
        row.getChildAt(1).performClick();          // select b
        row.getChildAt(1).performClick();          // check b
        operators.getChildAt(0).performClick();    // move b first: b, a, c
        row.getChildAt(1).performClick();          // select a
        // Delete asks for confirmation in a second dialog, and its ok removes the file from disk
        // at once, before any save.
        operators.getChildAt(4).performClick();    // delete a
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_ok).performClick();
        assertFalse(a.exists());

        HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:8888/").openConnection();
        // While the dialog is open, a plain GET on port 8888 returns a page with a multipart
        // upload form.
        assertTrue(new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("multipart/form-data"));
        upload("d.mp3");
        // The part's body, the three bytes ID3, is stored as music/d.mp3.
        assertEquals("ID3", read(new File(dir, "music/d.mp3")));

        operators.getChildAt(6).performClick();    // save
        idle(200);
        assertFalse(dialog.isShowing());
        // Save closes the dialog and rewrites my_musics in the shown order: a gone, b first and
        // now checked, c unchecked, and the upload d appended as checked.
        assertEquals("b.mp3,1\nc.mp3,0\nd.mp3,1\n", read(new File(dir, "my_musics")));
        // The page is told to reload music. The player then steps through checked songs only:
        // current b, next d, next wraps to b, and last from b goes back to d.
        assertEquals("javascript:loadMusic();", shadowOf((WebView) main.findViewById(R.id.web_view)).getLastEvaluatedJavascript());
        assertEquals(dir + "/music/b.mp3", main.getCurrentMusic());
        assertEquals(dir + "/music/d.mp3", main.getNextMusic());
        assertEquals(dir + "/music/b.mp3", main.getNextMusic());
        assertEquals(dir + "/music/d.mp3", main.getLastMusic());
    }

    // a song sent to the dialog's upload server as a browser sends it
    private static void upload(String name) throws Exception {
        // The multipart body is built by hand with boundary XyZ and a single file part whose
        // content is ID3. The request must answer 200, then the looper runs so the dialog can list
        // the new song.
        byte[] body = ("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
                + "Content-Type: audio/mpeg\r\n\r\nID3\r\n--XyZ--\r\n").getBytes();
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:8888/").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = post.getOutputStream()) { out.write(body); }
        assertEquals(200, post.getResponseCode());
        idle(200);
    }

    @Test
    public void musicDialogOpenedEmptyDeletesAnUpload() throws Exception {
        write(new File(dir, "my_musics"), "");
        main.onMusicList();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup operators = dialog.findViewById(R.id.operators);
        upload("d.mp3");
        // With an empty list, a song uploaded while the dialog is open can be deleted straight
        // away. Saving afterwards leaves my_musics empty.
        assertTrue(operators.getChildAt(4).isEnabled());
        operators.getChildAt(4).performClick();    // delete d
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_ok).performClick();
        assertFalse(new File(dir, "music/d.mp3").exists());
        operators.getChildAt(6).performClick();    // save
        assertEquals("", read(new File(dir, "my_musics")));

        // With port 8888 already bound, the dialog still opens and save still closes it.
        try (ServerSocket taken = new ServerSocket(8888)) {    // another app holds the upload port
            main.onMusicList();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((ViewGroup) dialog.findViewById(R.id.operators)).getChildAt(6).performClick();    // save
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void settingsShowSavedValuesAndSaveOnBack() {
        prefs.edit().putInt("website_color", 2).commit();
        // website_color 2 is committed before the home page is first drawn and shows as a #eee
        // background.
        assertTrue(homePage(main).contains("background:#eee"));
        main.about();
        AboutActivity about = open(main, AboutActivity.class, MainActivity.RequestCode.REQUEST_ABOUT);
        // The settings screen checks button 2 of group0 from the stored colour, and the first
        // button of group2b while document_style is unset.
        assertTrue(((RadioButton) ((RadioGroup) about.findViewById(R.id.group0)).getChildAt(2)).isChecked());
        assertTrue(((RadioButton) ((RadioGroup) about.findViewById(R.id.group2b)).getChildAt(0)).isChecked());

        withText(about, "用户协议").performClick();
        ShadowActivity.IntentForResult page = shadowOf(about).getNextStartedActivityForResult();
        assertEquals(AboutWebview.class.getName(), page.intent.getComponent().getClassName());
        // The agreement and privacy buttons start AboutWebview for a result, with a page extra
        // naming which page to show.
        assertEquals("agreement", page.intent.getStringExtra("page"));
        withText(about, "隐私政策").performClick();
        assertEquals("privacy", shadowOf(about).getNextStartedActivityForResult().intent.getStringExtra("page"));

        about.findViewById(R.id.switch_border).performClick();
        about.findViewById(R.id.switch_background).performClick();
        ((RadioGroup) about.findViewById(R.id.group2b)).getChildAt(1).performClick();
        withText(about, "返回").performClick();
        assertTrue(about.isFinishing());
        // The border, background and style changes are saved together on back. RESULT_FIRST_USER
        // tells the home page to redraw; an unchanged visit returns RESULT_CANCELED instead.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(about).getResultCode());
        assertFalse(prefs.getBoolean("cell_border", true));
        assertEquals(1, prefs.getInt("document_style", 0));

        back(main, about);
        String home = homePage(main);
        assertFalse(home.contains("background:#eee"));
        // Once the result is delivered the home page is redrawn: the background is gone with #eee,
        // and the cell image follows the changed settings.
        assertTrue(home.contains("img/cell_1_7b.png"));
    }

    @Test
    public void settingsUnchangedReturnCancelled() {
        // The home page is drawn before settings open, so require can only be false because
        // nothing changed.
        homePage(main);
        main.about();
        AboutActivity about = open(main, AboutActivity.class, MainActivity.RequestCode.REQUEST_ABOUT);
        // onBack with a null view takes the same path as the back button.
        about.onBack(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(about).getResultCode());
        assertFalse(prefs.contains("cell_border"));
        back(main, about);
        assertFalse(MainActivity.home.require);
    }

    @Test
    public void homeOpensAgreementAndPrivacy() throws Exception {
        // Title text and asset file for which 0 and 1, in the order privacy(which) takes them.
        String[][] pages = {{"用户协议", "about_agreement.html"}, {"隐私政策", "about_privacy.html"}};
        for (int which = 0; which < 2; which++) {
            main.privacy(which);
            AboutWebview view = open(main, AboutWebview.class, MainActivity.RequestCode.REQUEST_PRIVACY);
            assertEquals(pages[which][0], ((TextView) view.findViewById(R.id.title)).getText().toString());
            try (InputStream in = main.getAssets().open(pages[which][1])) {
                String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // The WebView shows the asset's HTML unchanged apart from surrounding whitespace,
                // which both sides trim.
                assertEquals(html.trim(), page(view).trim());
            }
        }
    }

    @Test
    public void exitEndsTheApp() {
        // The exit button finishes the home activity itself.
        main.onClickFinish();
        assertTrue(main.isFinishing());
    }
}
