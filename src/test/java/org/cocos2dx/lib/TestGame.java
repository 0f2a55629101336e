/*
 * Wraps one DemoActivity built and resumed by Robolectric, with the handles tests need and helpers
 * to run the main looper, run work on the GL thread, call private methods by name and read the
 * engine log. Every game shares the log file named by ENGINE_STUB_LOG, so each TestGame remembers
 * the file's length when it is built and engineLog returns only what came after.
 */
package org.cocos2dx.lib;

import android.os.Looper;
import android.view.ViewGroup;

import com.rt.superbrain.DemoActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A DemoActivity started as the app starts, and what the engine stand-in received since the
 * game was made (ENGINE_STUB_LOG).
 */
final class TestGame {
    /**
     * Path of the engine's log file, read from the environment.
     */
    private static final String ENGINE_LOG = System.getenv("ENGINE_STUB_LOG");

    final ActivityController<DemoActivity> controller;
    final DemoActivity activity;
    final Cocos2dxFrameLayout layout;
    final Cocos2dxGLSurfaceView view;
    /**
     * Field initialisers run before the constructor body, so the offset is taken before the
     * activity is built and everything this game causes is written after it.
     */
    private final long mEngineLogStart = engineLogLength();

    /**
     * Created and resumed, without a surface: the game has not started yet.
     */
    TestGame() {
        controller = Robolectric.buildActivity(DemoActivity.class).setup();
        activity = controller.get();
        // The game layout is the first child of the content view.
        layout = (Cocos2dxFrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        view = layout.mCocos2dxGLSurfaceView;
    }

    /**
     * Created and resumed, and the game started on its surface.
     */
    static TestGame started() throws InterruptedException {
        // The game counts as started once the engine has received hideLoading; waiting lets the
        // main looper deliver what is sent after the surface comes up.
        TestGame game = new TestGame();
        GameStart.giveSurface(game.view, 1080, 1920);
        game.idle();
        game.awaitEngine("nativeSendMessageToGame: hideLoading");
        return game;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void onGLThread(Runnable task) throws InterruptedException {
        GameStart.onGLThread(view, task);
    }

    void destroy() {
        // This is skipped when a test already destroyed the activity, so tearDown can always call
        // it.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Calls a method by name, as the engine calls the private ...JNI methods.
     */
    static Object call(Object target, String name, Object... args) {
        // The first declared method with that name and parameter count wins: types are not
        // compared and inherited methods are not searched. Primitives arrive boxed, and any
        // reflective failure, including an exception the method throws, becomes an AssertionError.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    String engineLog() {
        try (RandomAccessFile file = new RandomAccessFile(ENGINE_LOG, "r")) {
            // Reads from the saved offset to the current end; a missing or unreadable file gives
            // an empty string.
            byte[] bytes = new byte[(int) (file.length() - mEngineLogStart)];
            file.seek(mEngineLogStart);
            file.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    void awaitEngine(String line) throws InterruptedException {
        // String.endsWith is always true for an empty suffix, so only the start is checked.
        awaitEngine(line, "");
    }

    /**
     * Waits for a line with that start and end, letting the main looper run (and its clock move
     * on) meanwhile.
     */
    void awaitEngine(String start, String end) throws InterruptedException {
        // Polls 200 times: in all, 20 s of looper clock and 5 s of real sleep before failing.
        for (int i = 0; i < 200; i++) {
            for (String line : engineLog().split("\n")) {
                if (line.startsWith(start) && line.endsWith(end)) {
                    return;
                }
            }
            // Idling with time lets delayed main-looper posts run, and the real sleep gives the GL
            // thread time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        fail("The engine did not receive \"" + start + "…" + end + "\"; it received:\n" + engineLog());
    }

    /**
     * File.length gives 0 for a file that does not exist.
     */
    private static long engineLogLength() {
        return new java.io.File(ENGINE_LOG).length();
    }
}
