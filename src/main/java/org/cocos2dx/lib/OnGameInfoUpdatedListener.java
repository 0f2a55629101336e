/*
 * Listener for runtime game info: frame rate, JSON info updates, debug view, JSB call count and
 * batching.
 */
package org.cocos2dx.lib;

public interface OnGameInfoUpdatedListener {
    void onFPSUpdated(float fps);

    void onGameInfoUpdated_0(String json);

    void onGameInfoUpdated_1(String json);

    void onGameInfoUpdated_2(String json);

    void onOpenDebugView();

    void onJSBInvocationCountUpdated(int count);

    void onDisableBatchGLCommandsToNative();
}
