/*
 * Creates an IWebSocket by type; only TYPE_DIRECT yields an OkHttp-backed instance, and any other
 * value returns null.
 */
package com.rt.game.cocos2d;

public class WebSocketFactory {
    public static final int TYPE_DIRECT = 0;
    public static final int TYPE_PROXY = 1;

    public static IWebSocket newWebSocket(final int type) {
        IWebSocket webSocket = null;
        if(type == TYPE_DIRECT) {
            webSocket = new WebSocketDirect();
        }
        return webSocket;
    }
}
