/*
 * Requests and releases music-stream audio focus with a single listener created for each instance.
 * Every focus change the system reports is logged and then passed to native code on the GL thread
 * through the frame layout. Registering and unregistering must use the same instance, because
 * focus is abandoned by listener.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * Asks for audio focus for the game's music and hands each focus change to the engine.
 */
class Cocos2dxAudioFocusManager {
    private static final String TAG = Cocos2dxAudioFocusManager.class.getSimpleName();

    /**
     * The object given to requestAudioFocus must be the same one later given to abandonAudioFocus,
     * so it is created once and kept.
     */
    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener;

    Cocos2dxAudioFocusManager(final Cocos2dxFrameLayout cocos2dxFrameLayout) {
        mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(final int focusChange) {
                Log.d(TAG, "onAudioFocusChange: " + focusChange);
                // The native side is reached through the GL thread's queue, never directly from
                // the thread that delivers the callback.
                cocos2dxFrameLayout.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        nativeOnAudioFocusChange(focusChange);
                    }
                });
            }
        };
    }

    private static native void nativeOnAudioFocusChange(int focusChange);

    void registerAudioFocusListener(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // AUDIOFOCUS_GAIN asks for lasting focus; a refusal is only logged and nothing else
        // changes.
        int result = audioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        Log.d(TAG, "requestAudioFocus: " + (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "granted" : "refused"));
    }

    void unregisterAudioFocusListener(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Ends this listener's hold on focus, after which its changes no longer reach the engine.
        audioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
    }
}
