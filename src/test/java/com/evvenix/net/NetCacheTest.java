/*
 * Tests NetCache and ApiClient against a local HttpServer. It answers every path with the body in
 * answer and the code in status, and records the raw query of the last request. The JVM proxy
 * points at it, so any host in a URL reaches this server. The tests walk the versioned cache
 * through fresh, not-modified, unparsable and offline answers, and check which calls bypass the
 * cache.
 */
package com.evvenix.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.evvenix.base.ResponseCache;
import com.evvenix.server.TestServer;
import com.evvenix.xyq.GameApplication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NetCacheTest {
    private HttpServer server;
    private String answer;
    private String lastQuery;
    private int status = 200;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and the chosen one is read back for the
        // proxy.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                lastQuery = exchange.getRequestURI().getRawQuery();
                byte[] body = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        TestServer.proxyTo(server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        // The server stops at once, and the proxy is cleared so the next test class sees no stale
        // setting.
        server.stop(0);
        TestServer.clearProxy();
    }

    @Test
    public void newerVersionsAreStoredAndNotModifiedUnparsableOrOfflineAnswersReturnTheCache() {
        UrlBuilder url = new UrlBuilder("http://common.gameapi.example/apis/rest/TestService/t");
        String first = "{\"code\":\"200\",\"version\":\"3\",\"data\":\"one\"}";
        answer = first;
        assertEquals(first, NetCache.fetchWithCache(url));
        assertEquals(3, new ResponseCache().getVersion(url.toString()));
        // Nothing is cached yet, so the request asks for version 0.
        assertTrue(lastQuery.endsWith("&version=0"));

        answer = "{\"code\":\"304\",\"version\":\"3\"}";
        // A 304 answer carries no data, so the text stored for version 3 is returned instead.
        assertEquals(first, NetCache.fetchWithCache(url).trim());
        assertTrue(lastQuery.endsWith("&version=3"));

        answer = "not json";
        // A body that is not JSON does not replace the cached text either.
        assertEquals(first, NetCache.fetchWithCache(url).trim());

        String second = "{\"code\":\"200\",\"version\":\"4\",\"data\":\"two\"}";
        answer = second;
        assertEquals(second, NetCache.fetchWithCache(url));
        assertEquals(4, new ResponseCache().getVersion(url.toString()));

        ConnectivityManager cm = (ConnectivityManager) GameApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the server's version 5 answer is never taken, and the stored
        // version 4 text comes back.
        shadowOf(cm).setActiveNetworkInfo(null);
        answer = "{\"code\":\"200\",\"version\":\"5\",\"data\":\"three\"}";
        assertEquals(second, NetCache.fetchWithCache(url).trim());
    }

    @Test
    public void signInRegisterAndInteractionAnswersAreNotTakenFromTheCache() {
        answer = "{\"code\":\"200\",\"version\":\"1\",\"data\":{\"userid\":\"1\"}}";
        assertEquals("1", ApiClient.login("test@example.com", "e10adc3949ba59abbe56e057f20f883e").getData().getUserid());
        assertEquals("1", ApiClient.register("new@example.com", "abcdef", "nick").getData().getUserid());
        answer = "{\"code\":\"200\",\"version\":\"1\",\"data\":\"TRUE\"}";
        assertEquals("TRUE", ApiClient.interactItem("1", "token", "1002", "fav").getData());

        // With the server stopped, each call gives null instead of its earlier answer, which shows
        // none of them was cached.
        server.stop(0);
        assertNull(ApiClient.login("test@example.com", "e10adc3949ba59abbe56e057f20f883e"));
        assertNull(ApiClient.register("new@example.com", "abcdef", "nick"));
        assertNull(ApiClient.interactItem("1", "token", "1002", "fav"));
    }

    @Test
    public void aRolesRingListAsksForTheGivenPage() {
        answer = "{\"code\":\"200\",\"version\":\"1\"}";
        ApiClient.fetchRing("1", "2", false);
        // The query starts with "&" because UrlBuilder puts one right after the "?".
        assertTrue(lastQuery, lastQuery.startsWith("&roleid=1&page=2&"));
    }

    @Test
    public void anUploadTheServerRefusesGivesNull() throws Exception {
        File picture = new File(GameApplication.appContext.getCacheDir(), "avatar.png");
        // The file only needs to exist and begin like a PNG; the 500 answer is what makes the
        // upload give null.
        Files.write(picture.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        status = 500;
        answer = "server error";
        assertNull(ApiClient.uploadAvatar("1", "token", picture.getPath()));
    }
}
