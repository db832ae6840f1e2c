package com.quanovia.book;

import com.quanovia.book.server.StubServer;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Starts the app-server stand-in once per JVM on the port of System.getProperty("book.server"),
 * serving a fresh copy of stubs/server/data, and resets the app's singletons before each test. Use as {@code @Rule public StubServerRule server = new StubServerRule();}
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
            field.set(null, f[0].equals("Lifecycle") ? (Object) 0 : null);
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
}
