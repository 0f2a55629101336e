/*
 * Runs the app's start sequence as one JUnit test, either from main or from a test runner, and
 * lends giveSurface and onGLThread to TestGame.
 */
package org.cocos2dx.lib;

import android.os.Looper;
import android.view.ViewGroup;

import com.rt.superbrain.DemoActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, the host (README: the start command); not a test. It does the
 * host's part: builds DemoActivity as Android would, gives the renderer its surface on the GL
 * thread as the GL thread would once it had one, lets the main looper run, then pauses and
 * destroys the activity. The app's log goes to stdout (robolectric.logging=stdout).
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    /**
     * The number of frames giveSurface draws after creating and sizing the surface.
     */
    private static final int FRAMES = 3;

    /**
     * Exits with 0 only when every test passed, after printing each failure's stack trace.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(GameStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws InterruptedException {
        ActivityController<DemoActivity> controller = Robolectric.buildActivity(DemoActivity.class).setup();
        // The game layout is the first child of the content view.
        ViewGroup content = (ViewGroup) controller.get().findViewById(android.R.id.content);
        Cocos2dxGLSurfaceView view = ((Cocos2dxFrameLayout) content.getChildAt(0)).mCocos2dxGLSurfaceView;
        giveSurface(view, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
        // The messages that the app sent to the game meanwhile reach the engine on the GL thread.
        onGLThread(view, null);
        controller.pause().stop().destroy();
    }

    /**
     * Calls the renderer's callbacks in GLSurfaceView's order (created, changed, then frames) with
     * null GL objects, on the GL thread, and returns when they are done.
     */
    static void giveSurface(final Cocos2dxGLSurfaceView view, final int width, final int height) throws InterruptedException {
        onGLThread(view, new Runnable() {
            @Override
            public void run() {
                view.mCocos2dxRenderer.onSurfaceCreated(null, null);
                view.mCocos2dxRenderer.onSurfaceChanged(null, width, height);
                for (int i = 0; i < FRAMES; i++) {
                    view.mCocos2dxRenderer.onDrawFrame(null);
                }
            }
        });
    }

    /**
     * Queues the task on the view's GL thread and blocks until it has run. Events run in queue
     * order, so returning also means every earlier queued event has run.
     */
    static void onGLThread(Cocos2dxGLSurfaceView view, final Runnable task) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The latch counts down after the task, so await returns only once the task has finished.
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (task != null) {
                    task.run();
                }
                done.countDown();
            }
        });
        done.await();
    }
}
