/*
 * Contract for opening a WebSocket, sending text or binary frames, and closing it.
 */
package com.rt.game.cocos2d;

public interface IWebSocket {
    public void open(final String url, final String protocol, final IWebSocketCallback callback);
    public void sendBinary(final byte[] data);
    public void sendString(final String data);
    public void close();
}
