/*
 * Extends GLSurfaceView with two callbacks and a one-shot shutdown. requestExitAndWait queues the
 * exit callback on the GL thread and blocks until it has run. It then ends the GL thread through
 * the base class's detach handling. onDetachedFromWindow runs the detached callback on the calling
 * thread before the base class ends the GL thread. The renderer writes mWidth and mHeight from the
 * GL thread.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

/**
 * The game's GL view. Its GL thread can be ended on request, running an exit callback on that
 * thread first, and leaving the window runs the detached callback before the GL thread ends.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private static final String TAG = Cocos2dxGLSurfaceView.class.getSimpleName();

    /**
     * The GL surface's size, set by the renderer.
     */
    public int mWidth;
    public int mHeight;
    public Cocos2dxFrameLayout mCocos2dxFrameLayout;

    Cocos2dxRenderer mCocos2dxRenderer;
    private Runnable mDetachedFromWindowCallback;
    private Runnable mGLThreadExitCallback;
    private boolean mGLThreadExited = false;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDetachedFromWindowCallback(Runnable callback) {
        mDetachedFromWindowCallback = callback;
    }

    public void setGLThreadExitCallback(Runnable callback) {
        mGLThreadExitCallback = callback;
    }

    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
        mCocos2dxRenderer = renderer;
        // The base setRenderer starts the GL thread and may be called only once per view, so the
        // same holds for this method.
        setRenderer(renderer);
    }

    /**
     * Runs the exit callback as the GL thread's last task, then ends the GL thread and returns once
     * it has ended. Later calls do nothing.
     */
    public void requestExitAndWait() {
        if (mGLThreadExited) {
            return;
        }
        // The flag is set before anything is queued, so a second call returns at once even while
        // the first is still waiting.
        mGLThreadExited = true;
        final CountDownLatch lastTaskDone = new CountDownLatch(1);
        // Runs after any events already queued, so the exit callback is the GL thread's last task.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mGLThreadExitCallback != null) {
                    mGLThreadExitCallback.run();
                }
                lastTaskDone.countDown();
            }
        });
        try {
            // Blocks the caller until the callback has run; an interrupt only cuts the wait short,
            // and the GL thread is ended anyway.
            lastTaskDone.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "requestExitAndWait interrupted", e);
        }
        // GLSurfaceView ends its GL thread, and waits for it, when it leaves its window.
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The callback runs before the base class ends the GL thread, so the GL thread is still
        // alive while it runs.
        if (mDetachedFromWindowCallback != null) {
            mDetachedFromWindowCallback.run();
        }
        super.onDetachedFromWindow();
    }
}
