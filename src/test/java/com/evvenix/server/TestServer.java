/*
 * Test support shared by the suites. As a JUnit rule, it starts ApiServer on a free port before
 * each test, optionally with extra seed lines, and points the JVM's HTTP proxy at it. After the
 * test it stops the server and clears the proxy. The static helpers set or clear that proxy, make
 * URL content read as a raw stream, and poll a condition while running the Robolectric main
 * looper.
 */
package com.evvenix.server;

import static org.junit.Assert.assertTrue;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * As a @Rule: the API server replacement runs for each test, the JVM's HTTP proxy pointing at it.
 * Also what the tests share: URL content as Android gives it, and waiting for background work.
 */
public class TestServer extends ExternalResource {
    private final String[] moreSeedLines;
    private ApiServer server;

    /** moreSeedLines: lines served besides those of stubs/server/seed.txt. */
    public TestServer(String... moreSeedLines) {
        this.moreSeedLines = moreSeedLines;
    }

    @Override
    protected void before() throws IOException {
        installAndroidUrlContent();
        // Without extra lines, the server uses its default seed. Otherwise the base file plus the
        // extra lines go into a temporary file, which is deleted once start has returned.
        if (moreSeedLines.length == 0) {
            server = ApiServer.start(0);
        } else {
            List<String> seed = new ArrayList<>(Files.readAllLines(Path.of("stubs/server/seed.txt"), StandardCharsets.UTF_8));
            seed.addAll(Arrays.asList(moreSeedLines));
            Path file = Files.createTempFile("seed", ".txt");
            Files.write(file, seed, StandardCharsets.UTF_8);
            server = ApiServer.start(0, file);
            Files.delete(file);
        }
        proxyTo(server.port());
    }

    @Override
    protected void after() {
        stop();
        clearProxy();
    }

    /** The running server; while a test holds its lock it answers nothing. */
    public ApiServer apiServer() {
        return server;
    }

    /** Stops the server: from now on every request fails. */
    public void stop() {
        // server is null after an earlier stop, so a second call, such as after following a test's
        // own stop, does nothing.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static void proxyTo(int port) {
        // HttpURLConnection reads these properties for http URLs, so every http host, real or made
        // up, goes to the local port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    public static void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * On Android URLConnection.getContent() gives the body stream, which ImageLoader and DiskCache read;
     * the JVM would decode a picture into an image source instead. Makes the JVM answer as Android does
     * (once per JVM).
     */
    public static void installAndroidUrlContent() {
        // The factory can be set only once per JVM. A second call throws an Error, which is caught
        // below, and the first factory stays in place.
        try {
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
        }
    }

    /** Lets background work post to the main looper until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, ShadowLooper::idleMainLooper);
    }

    /** As waitFor, and the main looper's clock moves on 50 ms a round (delayed posts, scrolling). */
    public static void waitForAsTimePasses(Callable<Boolean> condition) throws Exception {
        waitFor(condition, () -> ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS));
    }

    private static void waitFor(Callable<Boolean> condition, Runnable idleMainLooper) throws Exception {
        // 200 rounds of 50 ms give the 10 s limit. The condition is tested before each sleep, so
        // one that is already true returns at once.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            idleMainLooper.run();
        }
        // The condition is checked once more so that a timeout fails the test instead of letting
        // it run on.
        assertTrue("timed out", condition.call());
    }
}
