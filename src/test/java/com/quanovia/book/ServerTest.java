/*
 * Runs MainActivity and RequestAPIs against the HTTP server StubServerRule starts for each test.
 * It checks registration, usage logs, calendar marks, the app update, a waiting message and the
 * two error states. post reaches that server directly, as another install would, and
 * acceptedPrivacy leaves the preferences the privacy dialog stores, so a test can skip the dialog.
 * The app's work runs on network threads, so outcomes are polled with waitFor rather than read
 * right after a call.
 */
package com.quanovia.book;

import static com.quanovia.book.StubServerRule.homePage;
import static com.quanovia.book.StubServerRule.read;
import static com.quanovia.book.StubServerRule.idle;
import static com.quanovia.book.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    /**
     * One server and data dir per test. post and the app both reach it through Utils.SERVER.
     */
    @Rule
    public StubServerRule server = new StubServerRule();

    // a request of another install, straight to the stand-in; returns the reply's info
    static String post(String action, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        // params come as name, value pairs. Each value is URL-encoded and every pair ends with &,
        // so an odd count throws on the missing value.
        for (int i = 0; i < params.length; i += 2) {
            body.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(Utils.SERVER + "/request.php?" + action).openConnection();
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Everything up to the last info key and its optional opening quote is cut, as is an
        // optional closing quote and brace. So {"code":0,"info":"abc"} yields abc, and a bare
        // number yields itself.
        return reply.replaceAll("^.*\"info\":\"?|\"?}$", "");
    }

    // what the privacy dialog stores once accepted
    static SharedPreferences acceptedPrivacy() {
        SharedPreferences prefs = MyPreferences.getInstance(RuntimeEnvironment.getApplication()).get();
        // The uuid is unique per call through nanoTime, so each test registers a new number.
        // user_info is false so registration still runs when the activity starts.
        prefs.edit().putBoolean("user_privacy", true).putBoolean("user_info", false)
                .putString("uuid", "test-" + System.nanoTime()).putString("reg_time", "2026-01-01 08:00:00").commit();
        return prefs;
    }

    @Test
    public void registration() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // No acceptance is stored, so the privacy dialog is up after setup, and its ok starts
        // registration.
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.button_ok).performClick();

        SharedPreferences prefs = MyPreferences.getInstance(controller.get()).get();
        waitFor(() -> prefs.getBoolean("user_info", false));
        int id = prefs.getInt("ydsg_id", 0);
        // Registration is done once user_info turns true, and the stored number must have nine
        // digits.
        assertTrue(id >= 100000000 && id <= 999999999);
    }

    @Test
    public void usageLogsReachServerAndAreMarkedSent() throws Exception {
        SharedPreferences prefs = acceptedPrivacy();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> prefs.getBoolean("user_info", false));
        int id = prefs.getInt("ydsg_id", 0);

        controller.pause().stop();
        // Pausing and stopping adds a stop log after the start log, and the server must hold both
        // under this number.
        waitFor(() -> StubServerRule.server().logs(id).size() >= 2);
        List<String> acts = new ArrayList<>();
        for (String log : StubServerRule.server().logs(id)) {
            // Only the action is compared; each log's first 20 characters are dropped.
            acts.add(log.substring(20));
        }
        assertEquals(List.of("start", "stop"), acts);
        // The local log table empties once the server has taken the logs.
        waitFor(() -> Database.getInstance(controller.get()).readLogs(100).isEmpty());
    }

    @Test
    public void calendarMarksServerDays() throws Exception {
        // a holiday on this Wednesday and a working Saturday next week, in the files of their years
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
        // Moves to this week's Monday in UTC+8, with Sunday as the week's last day (six days
        // back), then two days on to Wednesday. On a Friday, dow 6 gives 2-6+2 = -2, which is
        // Wednesday; ten more days is next week's Saturday.
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        cal.add(Calendar.DAY_OF_MONTH, (dow == Calendar.SUNDAY ? -6 : Calendar.MONDAY - dow) + 2);
        String holiday = String.format("%tY%<tm%<td", cal);
        cal.add(Calendar.DAY_OF_MONTH, 10);
        String workday = String.format("%tY%<tm%<td", cal);
        for (String line : new String[]{holiday, holiday + ":休假", workday, workday + ":补班"}) {
            // Each date goes into its year's file, named by the first four digits, once bare and
            // once with its label, appended so earlier lines stay.
            try (FileWriter w = new FileWriter(new File(StubServerRule.dataDir(), "calendar/" + line.substring(0, 4) + ".txt"), true)) {
                w.write(line + "\n");
            }
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String page = homePage(activity);
        // rest days are drawn pink, working days grey, each with the server's label
        assertTrue(page.matches("(?s).*background:#f2dada;[^<]*>(<div[^<]*>[^<]*</div>)?<div[^<]*>休假</div>"
                + Integer.parseInt(holiday.substring(6)) + "</td>.*"));
        // The working Saturday is grey, with its label directly before the day number.
        assertTrue(page.matches("(?s).*background:#e6e6e6;[^<]*><div[^<]*>补班</div>"
                + Integer.parseInt(workday.substring(6)) + "</td>.*"));
        // from December 15th the next year's days are fetched too
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
        String stored = read(new File(activity.getExternalFilesDir(null), "my_calendar"));
        // The next year's 0101 entry is stored exactly when today in UTC+8 is December 15 or
        // later, so the check holds on either side of that date.
        assertEquals(now.get(Calendar.MONTH) == 11 && now.get(Calendar.DAY_OF_MONTH) >= 15,
                stored.contains((now.get(Calendar.YEAR) + 1) + "0101:元旦"));
    }

    @Test
    public void appUpdateDownloadsAndInstalls() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        // Startup learns of a newer version from the server and has the page show the update hint.
        waitFor(() -> "javascript:hintUpdate();".equals(shadowOf(webView).getLastEvaluatedJavascript()));

        // The bridge thread is joined and the looper run, so the update dialog exists when
        // fetched.
        Thread bridge = new Thread(activity::onClickUpdate);    // the page's script calls it on the WebView's thread
        bridge.start();
        bridge.join();
        idle(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView version = dialog.findViewById(R.id.version);
        // The server's 2.10 must count as newer than 2.5, which plain string order would not give.
        waitFor(() -> version.getText().toString().equals("当前版本2.5，最新版本2.10"));
        assertTrue(dialog.findViewById(R.id.button_ok).isEnabled());

        dialog.findViewById(R.id.button_ok).performClick();
        waitFor(() -> !dialog.isShowing());
        File apk = new File(activity.getExternalFilesDir(null), "yuedushiguang.apk");
        // Ok downloads the apk into the external files dir and closes the dialog.
        assertTrue(apk.length() > 0);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Installation goes through an intent with the package archive type and a content URI from
        // the app's file provider.
        assertEquals("content://com.quanovia.book.fileprovider/files/yuedushiguang.apk", install.getData().toString());
    }

    @Test
    public void waitingMessageHintsShareOnStart() throws Exception {
        SharedPreferences prefs = acceptedPrivacy();
        int me = Integer.parseInt(post("post_info", "uuid", "me-" + System.nanoTime()));
        int friend = Integer.parseInt(post("post_info", "uuid", "friend-" + System.nanoTime()));
        // Both numbers are registered directly. The stored preferences make the activity start as
        // me, already registered, with a current version stamp.
        prefs.edit().putInt("ydsg_id", me).putBoolean("user_info", true)
                .putString("remote_version", "2.5").putLong("remote_timestamp", System.currentTimeMillis()).commit();
        // The message text is Base64 of the UTF-8 bytes, as the server takes it.
        post("send_message", "ydsg_id", "" + friend, "friend", "" + me,
                "text", Base64.getEncoder().encodeToString("你好".getBytes(StandardCharsets.UTF_8)));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        waitFor(() -> "javascript:hintShare(true);".equals(shadowOf(webView).getLastEvaluatedJavascript()));
        // On start the waiting message is fetched, stored under the friend's number and hinted on
        // the share button.
        assertEquals("你好", Database.getInstance(activity).readMessages(friend).get(0).text);
    }

    @Test
    public void unknownNumberAndNoConnectionAreToldApart() throws Exception {
        SharedPreferences prefs = acceptedPrivacy();
        prefs.edit().putInt("ydsg_id", Integer.parseInt(post("post_info", "uuid", "me-" + System.nanoTime()))).commit();
        List<RequestAPIs.Callback.State> states = new ArrayList<>();
        // 100000000 was never registered here, so the server answers and the callback reports
        // YDSGID_ERR.
        RequestAPIs.sendFriend(RuntimeEnvironment.getApplication(), 0, 100000000, (state, result) -> states.add(state));
        waitFor(() -> states.size() == 1);

        String address = Utils.SERVER;
        // Nothing answers on port 9 of localhost, so the same call reports NETWORK_ERR. SERVER is
        // static and shared, hence the restore in finally.
        Utils.SERVER = "http://127.0.0.1:9";
        try {
            RequestAPIs.sendFriend(RuntimeEnvironment.getApplication(), 0, 100000000, (state, result) -> states.add(state));
            waitFor(() -> states.size() == 2);
        } finally {
            Utils.SERVER = address;
        }
        assertEquals(List.of(RequestAPIs.Callback.State.YDSGID_ERR, RequestAPIs.Callback.State.NETWORK_ERR), states);
    }
}
