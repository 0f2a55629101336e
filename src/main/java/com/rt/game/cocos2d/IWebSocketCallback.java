/*
 * Receives one connection's events: open with the chosen subprotocol, text or binary messages,
 * close with a reason, and errors.
 */
package com.rt.game.cocos2d;

public interface IWebSocketCallback {
    public void onWebSocketOpen(final String selectedProtocol);
    public void onWebSocketStringMessage(final String data);
    public void onWebSocketBinaryMessage(final byte[] data);
    public void onWebSocketClose(final String reason);
    public void onWebSocketError(final String errorMessage);
}
