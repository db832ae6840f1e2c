package com.quanovia.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.quanovia.book.server.StubServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Starts the app-server stand-in once per JVM on the port of System.getProperty("book.server"),
 * serving a fresh copy of stubs/server/data, and resets the app's singletons before each test. Use as {@code @Rule public StubServerRule server = new StubServerRule();}
 * Also holds the small helpers the tests share.
 */
public class StubServerRule extends ExternalResource {
    private static StubServer server;
    private static File dataDir;

    @Override
    protected void before() throws Exception {
        start();
        // the app's singletons outlive Robolectric's per-test application: start each test afresh
        for (String[] f : new String[][]{{"Lifecycle", "count"}, {"AppVersion", "instance"}, {"Database", "instance"}}) {
            Field field = Class.forName("com.quanovia.book." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, f[0].equals("Lifecycle") ? 0 : null);
        }
    }

    public static synchronized StubServer start() throws IOException {
        if (server == null) {
            Path data = Files.createTempDirectory("stub-data");
            Path source = new File("stubs/server/data").toPath();
            List<Path> paths;
            try (Stream<Path> walk = Files.walk(source)) {
                paths = walk.collect(Collectors.toList());
            }
            for (Path p : paths) {
                Path target = data.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
            dataDir = data.toFile();
            server = new StubServer(URI.create(System.getProperty("book.server")).getPort(), dataDir);
            server.start();
        }
        return server;
    }

    /** The stand-in's data directory, a copy tests may add files to. */
    public static File dataDir() {
        return dataDir;
    }

    public static StubServer server() {
        return server;
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    // runs the main looper's work posted within the next ms
    static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // runs posted work until the condition holds (bounded)
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    // what the activity's WebView last loaded
    static String page(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
    }

    // the home page as the WebView last loaded it, after the focus that builds it
    static String homePage(MainActivity main) {
        main.onWindowFocusChanged(true);
        idle(200);
        return page(main);
    }

    // the activity the parent started for a result, checked to be cls for code, set up
    static <T extends Activity> T open(Activity parent, Class<T> cls, MainActivity.RequestCode code) {
        ShadowActivity.IntentForResult next = shadowOf(parent).getNextStartedActivityForResult();
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        assertEquals(code.ordinal(), next.requestCode);
        return Robolectric.buildActivity(cls, next.intent).setup().get();
    }

    // the child's result handed back to the parent that opened it
    static void back(Activity parent, Activity child) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), null);
    }

    // answers the one request that reaches the socket with the app server's JSON info, once the test is ready
    static void reply(ServerSocket server, String info) throws IOException {
        try (Socket s = server.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            while (!in.readLine().isEmpty()) ;
            s.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n{\"code\":0,\"info\":" + info + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    static View withText(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views.get(0);
    }
}
