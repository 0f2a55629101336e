/*
 * Implements GLSurfaceView.Renderer by forwarding surface creation, size changes and frames to
 * native code, all on the GL thread. onSurfaceCreated records a start time and passes the frame
 * layout and game size to nativeInit. onSurfaceChanged stores the size on the view before telling
 * the engine. Each onDrawFrame renders once unless mStopRender is set, and may also report a frame
 * rate to the layout's listener.
 */
package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Drives the engine from the GL thread: its init once the surface exists, then one render a frame.
 */
public class Cocos2dxRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = Cocos2dxRenderer.class.getSimpleName();
    private static final long NANOSECONDS_PER_SECOND = 1000000000L;

    private final Cocos2dxFrameLayout mCocos2dxFrameLayout;
    private final Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;
    private final int mGameWidth;
    private final int mGameHeight;

    /**
     * When true, each frame returns before rendering and FPS counting pauses too; the GL thread
     * keeps running.
     */
    public boolean mStopRender = false;

    /**
     * Reset on every surface creation, so notifyStartGameSuccess measures from the latest init.
     */
    private long mInitTime;
    /**
     * Off until showFPS is called; nothing in this class turns it off again.
     */
    private boolean mShowFPS = false;
    private long mFPSStartTime;
    private int mFPSFrames;

    public Cocos2dxRenderer(Cocos2dxFrameLayout layout, Cocos2dxGLSurfaceView view, int gameWidth, int gameHeight) {
        mCocos2dxFrameLayout = layout;
        mCocos2dxGLSurfaceView = view;
        mGameWidth = gameWidth;
        mGameHeight = gameHeight;
    }

    private static native void nativeInit(Cocos2dxFrameLayout layout, int gameWidth, int gameHeight);

    private static native void nativeOnSurfaceChanged(int width, int height);

    private static native void nativeRender();

    private static native void nativeDestroy();

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mInitTime = System.nanoTime();
        // Runs on every surface creation, so the engine is initialised again whenever the GL
        // context is recreated.
        nativeInit(mCocos2dxFrameLayout, mGameWidth, mGameHeight);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The view's size fields are written only here, on the GL thread.
        mCocos2dxGLSurfaceView.mWidth = width;
        mCocos2dxGLSurfaceView.mHeight = height;
        nativeOnSurfaceChanged(width, height);
    }

    /**
     * With FPS shown, the frames per second are reported about once a second.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        if (mStopRender) {
            return;
        }
        nativeRender();

        if (mShowFPS) {
            mFPSFrames++;
            // Measured from the start of the current window, not from the previous frame.
            long elapsed = System.nanoTime() - mFPSStartTime;
            if (elapsed >= NANOSECONDS_PER_SECOND) {
                // For example, 61 frames over 1016000000 ns report 61 * 1e9 / 1016000000, about
                // 60.04.
                mCocos2dxFrameLayout.mOnGameInfoUpdatedListener.onFPSUpdated(mFPSFrames * (float) NANOSECONDS_PER_SECOND / elapsed);
                // The next window starts where this one ended, so no time is lost between reports.
                mFPSStartTime += elapsed;
                mFPSFrames = 0;
            }
        }
    }

    public void showFPS() {
        // Restarts the window, so the first report covers only frames drawn after this call.
        mFPSStartTime = System.nanoTime();
        mFPSFrames = 0;
        mShowFPS = true;
    }

    public void notifyStartGameSuccess() {
        // Integer division by 1000000 truncates to whole milliseconds: 1234567890 ns logs 1234ms.
        Log.i(TAG, "Starting game wastes: " + ((System.nanoTime() - mInitTime) / 1000000) + "ms");
    }

    /**
     * Releases the engine; runs on the GL thread.
     */
    public void handleDestroy() {
        nativeDestroy();
    }
}
