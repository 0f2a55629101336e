/*
 * Drives DemoActivity under Robolectric through TestGame and checks several areas: start-up
 * folders and permissions, start and exit failures, pause, resume and teardown, messages both
 * ways, engine reports and the debug overlay. Each test reads two records. One is Android's log,
 * read through ShadowLog with the logged helper. The other is the engine log that
 * TestGame.engineLog returns, which holds only what was written after that TestGame was built.
 * Tests that need a running game use TestGame.started, which returns once the engine has received
 * hideLoading; GL-thread work goes through onGLThread so it has finished before the test asserts.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DemoActivityTest {
    /**
     * Set at the start of each test so tearDown can destroy the activity even when an assertion
     * fails midway; JUnit makes a new instance per test, so it is null only if building the game
     * threw.
     */
    private TestGame mGame;

    @After
    public void tearDown() {
        // TestGame.destroy skips an activity that is already destroyed, so tests that destroy it
        // themselves are not torn down twice.
        if (mGame != null) {
            mGame.destroy();
        }
    }

    /**
     * True when any record under tag has exactly this priority and begins with message. Prefix
     * matching lets a check ignore trailing text, so logged("Game", Log.WARN, "care") matches a
     * WARN record "careful".
     */
    private static boolean logged(String tag, int level, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.type == level && item.msg.startsWith(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void launchStartsTheGame() throws Exception {
        mGame = TestGame.started();
        File files = mGame.activity.getFilesDir();
        // Start-up must have created the game's writable and cache folders under superbrain, and a
        // shared writable folder, all in the app's files directory.
        assertTrue(new File(files, "superbrain/writablePath").isDirectory());
        assertTrue(new File(files, "superbrain/gameCacheDir").isDirectory());
        assertTrue(new File(files, "sharedWritableDir").isDirectory());
        // Both storage permissions are asked for in one request, in this order.
        assertArrayEquals(new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"},
                shadowOf(mGame.activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(View.VISIBLE, mGame.layout.getVisibility());
        assertTrue(mGame.layout.isShown());
        // The engine log records the URL and game path the game was started with.
        assertTrue(mGame.engineLog().contains("gameUrl=https://localhost:8888/?hello=world&aaa=111&bbb=222, gamePath=js-games/superbrain"));
        assertTrue(logged("DemoActivity", Log.DEBUG, "onRuntimeReady"));
        assertTrue(logged("Cocos2dxApplication", Log.INFO, "loadTypeface: zh_LABEL from @assets/zh.ttf"));
    }

    @Test
    public void emptyConfigFieldFailsWithCode2() {
        mGame = new TestGame();
        final List<String> failures = new ArrayList<>();
        // The first config string is empty, so the constructor must report code 2 through the
        // callback.
        Cocos2dxFrameLayout layout = new Cocos2dxFrameLayout(mGame.activity, "", "/w", "", "g", "/c", "/p", false, false, 1, 1,
                new Cocos2dxFrameLayout.IStartGameCallback() {
                    public void onStartGameSuccess() {
                        failures.add("success");
                    }

                    public void onRuntimeReady() {
                    }

                    public void onStartGameFailure(int err, String msg) {
                        failures.add(err + " " + msg);
                    }
                }, mGame.activity);
        // A singleton list also proves that onStartGameSuccess was never called.
        assertEquals(Collections.singletonList("2 Invalid config object"), failures);

        // Not initialised: exit fails with code 3.
        layout.exitGame(new Cocos2dxFrameLayout.IExitGameCallback() {
            public void onExitGameSuccess() {
                failures.add("exited");
            }

            public void onExitGameFailure(int err, String msg) {
                failures.add(err + " " + msg);
            }
        });
        // Index 1 is the exit result, which follows the start failure at index 0.
        assertEquals("3 Cocos2dxHelper is not initialized", failures.get(1));
    }

    @Test
    public void engineStartFailureStopsRenderingAndFinishes() throws Exception {
        // The game is built but never given a surface, so the failure arrives before any frame of
        // a started game.
        mGame = new TestGame();
        mGame.onGLThread(new Runnable() {
            public void run() {
                // The failure is reported on the GL thread and a frame is drawn right after it;
                // the engine log must then hold no nativeRender, so a reported failure stops
                // rendering.
                mGame.layout.notifyStartGameFailureJNI("engine broke");
                mGame.view.mCocos2dxRenderer.onDrawFrame(null);
            }
        });
        mGame.idle();
        // A second report from the main thread must not raise a second toast: the count stays 1
        // and the text stays the first one's.
        mGame.layout.notifyStartGameFailureJNI("reported once");
        mGame.idle();
        assertEquals("engine broke", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        // The failure also finishes the activity.
        assertTrue(mGame.activity.isFinishing());
        assertFalse(mGame.engineLog().contains("nativeRender"));
    }

    @Test
    public void pauseResumeAndDestroy() throws Exception {
        mGame = TestGame.started();
        AudioManager audio = (AudioManager) mGame.activity.getSystemService(Context.AUDIO_SERVICE);
        // Pausing abandons audio focus; resuming requests it again with that same listener on the
        // music stream.
        mGame.controller.pause();
        AudioManager.OnAudioFocusChangeListener abandoned = shadowOf(audio).getLastAbandonedAudioFocusListener();
        assertNotNull(abandoned);
        mGame.controller.resume();
        assertSame(abandoned, shadowOf(audio).getLastAudioFocusRequest().listener);
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(audio).getLastAudioFocusRequest().streamType);

        // The GL thread is captured so the test can wait for it to end after destroy.
        final Thread[] glThread = new Thread[1];
        mGame.onGLThread(new Runnable() {
            public void run() {
                glThread[0] = Thread.currentThread();
            }
        });
        // While running, exactly one BatteryReceiver is registered on the activity's base context,
        // and destroy unregisters it.
        assertEquals(1, batteryReceivers(mGame.activity.getBaseContext()));
        mGame.destroy();
        assertEquals(0, batteryReceivers(mGame.activity.getBaseContext()));
        glThread[0].join(5000); // the GL thread reports its exit just before its run() returns
        assertFalse(glThread[0].isAlive());
        String log = mGame.engineLog();
        // nativeDestroy must come before the pointer is freed and occur once. split with limit -1
        // keeps trailing empty pieces, so pieces minus one counts occurrences: "a nativeDestroy b"
        // gives 2 pieces, one occurrence.
        assertTrue(log.indexOf("nativeDestroy") < log.indexOf("nativeRelease: pointer freed"));
        assertEquals(1, log.split("nativeDestroy", -1).length - 1);
    }

    /**
     * Counts receivers on the application whose context is this very object, compared by identity,
     * and that are BatteryReceiver instances; other receivers and contexts are ignored.
     */
    private static int batteryReceivers(Context context) {
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.context == context && wrapper.broadcastReceiver instanceof BatteryReceiver) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void exitGameReleasesTheEngineOnce() throws Exception {
        mGame = TestGame.started();
        final Thread[] glThread = new Thread[1];
        mGame.onGLThread(new Runnable() {
            public void run() {
                glThread[0] = Thread.currentThread();
            }
        });
        // Exit goes through the activity's own exit path. The engine must see nativeDestroy and
        // then the freed pointer, and the activity must be finishing.
        mGame.activity.callExitGame();
        mGame.awaitEngine("nativeDestroy");
        mGame.awaitEngine("nativeRelease: pointer freed");
        assertTrue(mGame.activity.isFinishing());
        glThread[0].join(5000); // the GL thread reports its exit just before its run() returns
        assertFalse(glThread[0].isAlive());
        assertTrue(logged("DemoActivity", Log.INFO, "IExitGameCallback: onExitGameSuccess"));

        // Destroying the activity afterwards must not call nativeDestroy a second time.
        mGame.destroy();
        assertEquals(1, mGame.engineLog().split("nativeDestroy", -1).length - 1);
    }

    @Test
    public void messagesBothWays() throws Exception {
        mGame = TestGame.started();
        Map<String, Object> message = Collections.<String, Object>singletonMap("score", 7);
        // The message with an empty type is dropped before the app callback, while the typed one
        // is logged with its tag and map contents.
        mGame.layout.sendMessageToAppJNI("greet", message, 3);
        mGame.layout.sendMessageToAppJNI("", message, 4);
        mGame.idle();
        assertTrue(logged("DemoActivity", Log.INFO, "onReceiveMessage: type=greet tag=3 msgObj=[score:7]"));
        assertFalse(logged("DemoActivity", Log.INFO, "onReceiveMessage: type= tag=4"));
        // The synchronous call returns null here, and the app still logs the message with tag 5.
        assertNull(TestGame.call(mGame.layout, "sendMessageToAppSyncJNI", "ask", message, 5));
        assertTrue(logged("DemoActivity", Log.INFO, "onReceiveMessageSync: typeask tag=5"));

        // Empty types and scripts toward the game are dropped as well. Checking for the reply only
        // after waiting for the later eval line relies on both reaching the engine in call order.
        mGame.layout.sendMessage("", message, 6);
        mGame.layout.evalString("");
        mGame.layout.sendMessage("reply", message, 7);
        mGame.layout.evalString("cc.log(1)");
        mGame.awaitEngine("nativeEvalString: cc.log(1)");
        assertTrue(mGame.engineLog().contains("nativeSendMessageToGame: reply, {score=7}, 7"));
        // No line ends with tag 6, so the message with the empty type never reached the engine.
        assertFalse(mGame.engineLog().contains(", 6\n"));
        // Exactly one nativeEvalString, so the empty script was not forwarded.
        assertEquals(1, mGame.engineLog().split("nativeEvalString", -1).length - 1);
    }

    @Test
    public void engineReportsReachTheApp() throws Exception {
        mGame = TestGame.started();
        // logMessageJNI logs under the given tag at the given priority, except that Log.ASSERT
        // comes out as VERBOSE, as the second assert below shows.
        TestGame.call(mGame.layout, "logMessageJNI", Log.WARN, "Game", "careful");
        TestGame.call(mGame.layout, "logMessageJNI", Log.ASSERT, "Game", "odd level");
        // Each of these reports is passed to DemoActivity, which logs it under its own tag.
        TestGame.call(mGame.layout, "reportScriptExceptionJNI", "main.js:3", "TypeError", "undefined");
        TestGame.call(mGame.layout, "onStatisticEventJNI", "level_up", "{\"level\":2}");
        TestGame.call(mGame.layout, "onSetCrashExtensionField", "page=1");
        TestGame.call(mGame.layout, "onNotifyNetProxySendDataJNI", "ctx", "header", new byte[] {1});
        // A net proxy send with a null header never reaches DemoActivity.
        TestGame.call(mGame.layout, "onNotifyNetProxySendDataJNI", "nullHeader", null, new byte[] {1});
        assertTrue(logged("Game", Log.WARN, "careful"));
        assertTrue(logged("Game", Log.VERBOSE, "odd level"));
        assertTrue(logged("DemoActivity", Log.INFO, "onReportException: locationmain.js:3 message=TypeError stack=undefined"));
        assertTrue(logged("DemoActivity", Log.INFO, "onStatisticEvent: eventNamelevel_up jsonData={\"level\":2}"));
        assertTrue(logged("DemoActivity", Log.INFO, "onSetCrashExtensionField:page=1"));
        assertTrue(logged("DemoActivity", Log.INFO, "onNotifyNetProxySendData: contextctx"));
        assertFalse(logged("DemoActivity", Log.INFO, "onNotifyNetProxySendData: contextnullHeader"));

        // Data from the net proxy reaches the engine with its context, the header as text, and the
        // body's length and text: 4 bytes for "body".
        mGame.layout.notifyReceiveDataFromNetProxy("ctx", "h: 1".getBytes("UTF-8"), "body".getBytes("UTF-8"));
        mGame.awaitEngine("nativeNotifyReceiveDataFromNetProxy: ctx, h: 1, 4 bytes \"body\"");
    }

    @Test
    public void debugOverlayIsBuiltOnceAndShowsTheEngineInfo() throws Exception {
        mGame = TestGame.started();
        // The children are counted first so that the overlay, appended last, is found at this
        // index.
        int children = mGame.layout.getChildCount();
        // Opening twice adds only one child, because the overlay is built once.
        TestGame.call(mGame.layout, "openDebugViewJNI");
        TestGame.call(mGame.layout, "openDebugViewJNI");
        mGame.idle();
        assertEquals(children + 1, mGame.layout.getChildCount());
        LinearLayout overlay = (LinearLayout) mGame.layout.getChildAt(children);
        // Six TextViews: FPS, JSB count, GL batching state and three info lines.
        assertEquals(6, overlay.getChildCount());

        // 58.3 is shown as 59, and 75 below is shown as 60, so the shown figure goes up to a whole
        // number and is capped at 60.
        mGame.layout.mOnGameInfoUpdatedListener.onFPSUpdated(58.3f);
        TestGame.call(mGame.layout, "setJSBInvocationCountJNI", 12);
        TestGame.call(mGame.layout, "disableBatchGLCommandsToNativeJNI");
        for (int i = 0; i < 4; i++) {
            // Indices 0 to 3 are sent, but only 0 to 2 have a view among the six children.
            TestGame.call(mGame.layout, "setGameInfoDebugViewTextJNI", i, "{\"info\":" + i + "}");
        }
        mGame.idle();
        String[] expected = {"FPS: 59", "JSB: 12", "GL Opt: Disabled", "{\"info\":0}", "{\"info\":1}", "{\"info\":2}"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((TextView) overlay.getChildAt(i)).getText().toString());
        }

        mGame.layout.mOnGameInfoUpdatedListener.onFPSUpdated(75.0f);
        mGame.idle();
        assertEquals("FPS: 60", ((TextView) overlay.getChildAt(0)).getText().toString());

        // The renderer reports the frames per second about once a second.
        mGame.onGLThread(new Runnable() {
            public void run() {
                // Frames are drawn every 50 ms or a little more for 1.1 s, so the report after the
                // first second counts about 20 frames; the range 10 to 21 leaves room for slow
                // scheduling.
                long end = System.nanoTime() + 1100000000L;
                while (System.nanoTime() < end) {
                    mGame.view.mCocos2dxRenderer.onDrawFrame(null);
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        });
        mGame.idle();
        String fps = ((TextView) overlay.getChildAt(0)).getText().toString();
        int value = Integer.parseInt(fps.substring("FPS: ".length()));
        assertTrue(fps, value >= 10 && value <= 21);
    }
}
