/*
 * Robolectric tests that call the frame layout's JNI entry points by name against a local
 * MockWebServer and check which lines the engine is told. They cover downloads that are refused,
 * found locally, fetched into the game cache or failed; WebSocket open, echo, close and error
 * order; HTTP methods, headers, bodies and failures; and aborting an HTTP call by tag. Each test
 * gets a fresh server and game, and both are shut down after it.
 */
package org.cocos2dx.lib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.ByteString;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DemoActivityNetworkTest {
    private final MockWebServer mServer = new MockWebServer();
    private TestGame mGame;
    private File mCacheDir;

    @Before
    public void setUp() throws Exception {
        mServer.start();
        mGame = TestGame.started();
        // The game cache folder under the app's files directory, where fetched files are expected
        // to land.
        mCacheDir = new File(mGame.activity.getFilesDir(), "superbrain/gameCacheDir");
    }

    @After
    public void tearDown() throws Exception {
        mGame.destroy();
        mServer.shutdown();
    }

    private void engineCalls(String method, Object... args) {
        TestGame.call(mGame.layout, method, args);
    }

    private String url(String path) {
        return mServer.url(path).toString();
    }

    /**
     * Starts a server and shuts it down, so its URL points at a port that was just released and
     * any connection to it is refused.
     */
    private static String deadUrl() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        server.shutdown();
        return server.url("/").toString();
    }

    @Test
    public void gameFiles() throws Exception {
        // Tags 1 to 5 are expected to be answered without touching the server: 1 and 2 are
        // refused, 3 is reported as bundled.js, 4 finds the file written below, and 5 fails.
        engineCalls("onTryDownloadFileJNI", url("/api/score.php"), 1);
        engineCalls("onTryDownloadFileJNI", "game/start", 2);
        engineCalls("onTryDownloadFileJNI", url("/bundled.js?v=1"), 3);
        File cached = new File(mCacheDir, "cached/a.js");
        cached.getParentFile().mkdirs();
        // Written before tag 4 is requested, so the cached copy is found and reported by its
        // relative path, cached/a.js.
        Files.write(cached.toPath(), "cached".getBytes(StandardCharsets.UTF_8));
        engineCalls("onTryDownloadFileJNI", url("/cached/a.js"), 4);
        // Built as a plain string, because the server's url helper would resolve the ".." segment.
        engineCalls("onTryDownloadFileJNI", "http://" + mServer.getHostName() + ":" + mServer.getPort() + "/../escape.js", 5);
        mGame.awaitEngine("nativeNotifyNotDownloadFileRequest: 1");
        mGame.awaitEngine("nativeNotifyNotDownloadFileRequest: 2");
        mGame.awaitEngine("nativeNotifyDownloadFileSuccess: bundled.js, true, 3");
        mGame.awaitEngine("nativeNotifyDownloadFileSuccess: cached/a.js, true, 4");
        mGame.awaitEngine("nativeNotifyDownloadFileFailure: 5");
        // None of the five requests above reached the server.
        assertEquals(0, mServer.getRequestCount());

        // Tag 6 is a real fetch: the success line carries the full cache path, the server sees the
        // query string, and the file holds the body.
        File main = new File(mCacheDir, "js/main.js");
        mServer.enqueue(new MockResponse().setBody("var a = 1;"));
        engineCalls("onTryDownloadFileJNI", url("/js/main.js?v=2"), 6);
        mGame.awaitEngine("nativeNotifyDownloadFileSuccess: " + main.getPath() + ", true, 6");
        assertEquals("/js/main.js?v=2", mServer.takeRequest().getPath());
        assertEquals("var a = 1;", new String(Files.readAllBytes(main.toPath()), StandardCharsets.UTF_8));
        // Tag 7 asks for the same path with another version and is served from the cache, so the
        // relative path comes back and the request count stays at 1.
        engineCalls("onTryDownloadFileJNI", url("/js/main.js?v=3"), 7);
        mGame.awaitEngine("nativeNotifyDownloadFileSuccess: js/main.js, true, 7");
        assertEquals(1, mServer.getRequestCount());

        // A 404 must leave neither the file nor its .part file behind.
        mServer.enqueue(new MockResponse().setResponseCode(404).setBody("not here"));
        engineCalls("onTryDownloadFileJNI", url("/missing.js"), 8);
        mGame.awaitEngine("nativeNotifyDownloadFileFailure: 8");
        assertFalse(new File(mCacheDir, "missing.js").exists());
        assertFalse(new File(mCacheDir, "missing.js.part").exists());
    }

    @Test
    public void blackListedSuffixesAndNonHttpRoot() throws Exception {
        // Tags 1 and 2 end in .do, before a query, and .action and are refused; tag 3, a relative
        // path, is reported as bundled.js like the http form.
        engineCalls("onTryDownloadFileJNI", url("/login.do?user=1"), 1);
        engineCalls("onTryDownloadFileJNI", url("/save.action"), 2);
        engineCalls("onTryDownloadFileJNI", "local/bundled.js", 3);
        mGame.awaitEngine("nativeNotifyNotDownloadFileRequest: 1");
        mGame.awaitEngine("nativeNotifyNotDownloadFileRequest: 2");
        mGame.awaitEngine("nativeNotifyDownloadFileSuccess: bundled.js, true, 3");
    }

    @Test
    public void webSockets() throws Exception {
        // Server-side echo: text comes back prefixed with "echo ", binary comes back unchanged,
        // and a close is answered with code 1000 and an empty reason.
        WebSocketListener echo = new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                webSocket.send("echo " + text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                webSocket.send(bytes);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(1000, "");
            }
        };
        // Two upgrades are queued in order: the first answers with the chat protocol, for socket
        // 21, and the second with none, for socket 22.
        mServer.enqueue(new MockResponse().setHeader("Sec-WebSocket-Protocol", "chat").withWebSocketUpgrade(echo));
        mServer.enqueue(new MockResponse().withWebSocketUpgrade(echo));
        engineCalls("onWebSocketRequestOpenJNI", url("/chat"), "chat", 21);
        mGame.awaitEngine("nativeNotifyWebSocketOnOpen: chat, 21");
        assertEquals("chat", mServer.takeRequest().getHeader("Sec-WebSocket-Protocol"));
        engineCalls("onWebSocketRequestOpenJNI", url("/plain"), "", 22);
        mGame.awaitEngine("nativeNotifyWebSocketOnOpen: , 22");
        // An empty protocol string sends no Sec-WebSocket-Protocol header, and the open line shows
        // an empty protocol before the tag.
        assertNull(mServer.takeRequest().getHeader("Sec-WebSocket-Protocol"));

        engineCalls("onWebSocketRequestSendStringJNI", "hi", 21);
        mGame.awaitEngine("nativeNotifyWebSocketOnStringMessage: echo hi, 21");
        engineCalls("onWebSocketRequestSendBinaryJNI", new byte[] {'a', 'b', 'c'}, 21);
        // Binary messages are logged as their length and content: 3 bytes "abc".
        mGame.awaitEngine("nativeNotifyWebSocketOnBinaryMessage: 3 bytes \"abc\", 21");
        engineCalls("onWebSocketRequestCloseJNI", 21);
        // A close the client asks for ends with the echo listener's empty reason.
        mGame.awaitEngine("nativeNotifyWebSocketOnClose: , 21");

        // Tag 23 cannot connect: an error naming ConnectException must arrive, then a close, and
        // the close must not be logged before the error.
        engineCalls("onWebSocketRequestOpenJNI", deadUrl(), "", 23);
        mGame.awaitEngine("nativeNotifyWebSocketOnError: java.net.ConnectException", ", 23");
        mGame.awaitEngine("nativeNotifyWebSocketOnClose: , 23");
        String log = mGame.engineLog();
        assertFalse(log.indexOf("nativeNotifyWebSocketOnClose: , 23") < log.indexOf("nativeNotifyWebSocketOnError"));

        // A close that the server starts is answered, so the game hears of it.
        mServer.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                webSocket.close(1000, "bye");
            }
        }));
        // The server's reason "bye" is passed through in tag 24's close line.
        engineCalls("onWebSocketRequestOpenJNI", url("/bye"), "", 24);
        mGame.awaitEngine("nativeNotifyWebSocketOnClose: bye, 24");

        // An exit error from the engine closes the sockets that are still open.
        mGame.layout.onExitGameError(1);
        // Socket 22 was still open, so the exit error closes it; 21, 23 and 24 had already closed.
        mGame.awaitEngine("nativeNotifyWebSocketOnClose: , 22");
    }

    @Test
    public void httpRequests() throws Exception {
        // The method index sent to the layout is the position in this array: 0 is GET and 4 is
        // PATCH.
        String[] methods = {"GET", "POST", "PUT", "DELETE", "PATCH"};
        for (int code = 0; code < methods.length; code++) {
            mServer.enqueue(new MockResponse().setHeader("X-Reply", "yes").setBody("ok" + code));
            // GET goes without a body; the other methods send a=1.
            byte[] body = code == 0 ? null : "a=1".getBytes(StandardCharsets.UTF_8);
            // Of the comma-separated header pairs, Accept and X-Id are expected to arrive and Url
            // is expected to be absent; tags run from 30 to 34.
            engineCalls("onHttpConnectionSendJNI", code, url("/api"), body, "Bad, Accept: text/plain, X-Id: 7, Url: http://x",
                    1000, 1000, 1000, 30 + code);
            RecordedRequest request = mServer.takeRequest();
            assertEquals(methods[code], request.getMethod());
            assertEquals("text/plain", request.getHeader("Accept"));
            assertEquals("7", request.getHeader("X-Id"));
            assertNull(request.getHeader("Url"));
            assertEquals(code == 0 ? "" : "a=1", request.getBody().readUtf8());
            // The expected line holds the status, the headers joined by backslash-n sequences, the
            // body's size and text, then the tag; for example, index 2 expects "ok2" and tag 32.
            mGame.awaitEngine("nativeNotifyHttpConnectionResponse: 200, X-Reply: yes\\nContent-Length: 3\\n, 3 bytes \"ok" + code + "\", " + (30 + code));
        }

        engineCalls("onHttpConnectionSendJNI", 0, deadUrl(), null, "", 1000, 1000, 1000, 40);
        // A refused connection gives a failure line, matched only by its start and by ", 40".
        mGame.awaitEngine("nativeNotifyHttpConnectionFailure: ", ", 40");

        // A POST without content sends an empty body.
        mServer.enqueue(new MockResponse());
        engineCalls("onHttpConnectionSendJNI", 1, url("/api"), null, "", 1000, 1000, 1000, 41);
        assertEquals(0, mServer.takeRequest().getBodySize());
        mGame.awaitEngine("nativeNotifyHttpConnectionResponse: 200", ", 41");
    }

    @Test
    public void abortCancelsTheCallWithThatTag() throws Exception {
        // Both responses stall, so download 50 and HTTP call 51 stay open.
        mServer.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        mServer.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        engineCalls("onTryDownloadFileJNI", url("/slow.js"), 50);
        // takeRequest returns once the server holds the request, so the abort below finds the call
        // already in flight.
        mServer.takeRequest();
        engineCalls("onHttpConnectionSendJNI", 0, url("/slow"), null, "", 10000, 10000, 10000, 51);
        mServer.takeRequest();
        // Aborting tag 51 must produce its failure line, while download 50 under a different tag
        // is left running with no failure reported.
        engineCalls("onHttpConnectionAbortJNI", 51);
        mGame.awaitEngine("nativeNotifyHttpConnectionFailure: ", ", 51");
        assertFalse(mGame.engineLog().contains("nativeNotifyDownloadFileFailure: 50"));
    }
}
