/*
 * Adapts an OkHttp WebSocket to the IWebSocket and IWebSocketCallback pair. open() builds the
 * handshake request, starts the connection and keeps the socket handle that the send and close
 * methods use, so open() must run first. Open and message events pass straight to the callback on
 * the thread OkHttp calls them on. Close and failure are posted to the main thread one second
 * later, and a flag lets the close callback fire at most once per connection.
 */
package com.rt.game.cocos2d;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketDirect implements IWebSocket {
    private final static String TAG = "WebSocketDirect";

    /**
     * Shared by every instance; runs the delayed close and error callbacks on the main looper's
     * thread.
     */
    private static final Handler sMainThreadHandler = new Handler(Looper.getMainLooper());
    private OkHttpClient mOkHttpClient = new OkHttpClient();
    /**
     * Set by open(); sendString, sendBinary and close use it, so they need open() to have been
     * called.
     */
    private WebSocket mWebSocketImpl;

    private IWebSocketCallback mWebSocketCallback;

    WebSocketDirect() {
    }

    protected void finalize() throws Throwable {
        super.finalize();
        Log.d(TAG, "WebSocketDirect.finalize: " + this);
    }

    @Override
    public void open(final String url, final String protocol, final IWebSocketCallback cb) {
        mWebSocketCallback = cb;

        Headers.Builder builder = new Headers.Builder();
        if(protocol.isEmpty() == false) {
            builder.add("Sec-WebSocket-Protocol", protocol);
        }
        final Headers headers = builder.build();
        final Request request = new Request.Builder().get().headers(headers).url(url).build();
        mWebSocketImpl = mOkHttpClient.newWebSocket(request, new WebSocketListener() {
            // Belongs to this one connection; both posted runnables read and set it on the main
            // thread, so if onClosed and onFailure both occur, only the first to run calls
            // onWebSocketClose.
            private boolean mIsOnCloseCallbackInvoked = false;

            @Override
            public void onOpen(final WebSocket webSocket, final Response response) {
                super.onOpen(webSocket, response);

                // Falls back to an empty string when the server picks no subprotocol.
                final String selectedProtocol = response.header("Sec-WebSocket-Protocol", "");
                Log.d(TAG, "OkHttpClient, websocket.onOpen(" + webSocket.request().url() + "), selectedProtocol: " + selectedProtocol);

                WebSocketDirect.this.mWebSocketCallback.onWebSocketOpen(selectedProtocol);
            }

            @Override
            public void onMessage(final WebSocket webSocket, final String text) {
                super.onMessage(webSocket, text);

                WebSocketDirect.this.mWebSocketCallback.onWebSocketStringMessage(text);
            }

            @Override
            public void onMessage(final WebSocket webSocket, final ByteString bytes) {
                super.onMessage(webSocket, bytes);

                // OkHttp delivers binary frames as a ByteString; the callback takes a plain byte
                // array.
                WebSocketDirect.this.mWebSocketCallback.onWebSocketBinaryMessage(bytes.toByteArray());
            }

            @Override
            public void onClosing(final WebSocket webSocket, final int code, final String reason) {
                Log.d(TAG, "OkHttpClient, websocket.onClosing");
                super.onClosing(webSocket, code, reason);
                // Replying to the server's close lets OkHttp finish it and call onClosed.
                webSocket.close(1000, "");
            }

            @Override
            public void onClosed(final WebSocket webSocket, final int code, final String reason) {
                super.onClosed(webSocket, code, reason);
                Log.d(TAG, "OkHttpClient, websocket.onClosed");

                // Runs 1000 ms later on the main thread; reason is the one the closing frame
                // carried.
                WebSocketDirect.sMainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mIsOnCloseCallbackInvoked == false) {
                            WebSocketDirect.this.mWebSocketCallback.onWebSocketClose(reason);
                            mIsOnCloseCallbackInvoked = true;
                        }
                    }
                }, 1000);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);

                Log.d(TAG, "OkHttpClient, websocket.onFailure");

                final String errorInfo = t.toString();

                WebSocketDirect.sMainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The error is always reported first, then close with an empty reason
                        // unless a close was already delivered.
                        WebSocketDirect.this.mWebSocketCallback.onWebSocketError(errorInfo);
                        if(mIsOnCloseCallbackInvoked == false) {
                            WebSocketDirect.this.mWebSocketCallback.onWebSocketClose("");
                            mIsOnCloseCallbackInvoked = true;
                        }
                    }
                }, 1000);
            }
        });
    }

    @Override
    public void sendString(final String data) {
        mWebSocketImpl.send(data);
    }

    @Override
    public void sendBinary(final byte[] data) {
        mWebSocketImpl.send(ByteString.of(data, 0, data.length));
    }

    @Override
    public void close() {
        // 1000 is the WebSocket protocol's normal-closure status code.
        mWebSocketImpl.close(1000, "");
    }
}
