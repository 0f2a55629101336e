/*
 * Hosts one game instance as a FrameLayout that holds a Cocos2d-x GL surface. The constructor
 * checks the configured paths and then builds the Device, surface view, renderer, debug listener
 * and edit box. Host lifecycle calls (onPause, onResume, exitGame, onDestroy) fan out to these
 * objects. Methods ending in JNI let the engine reach the host through IEngineCallback and
 * IStartGameCallback, often hopping to the UI thread, while the notify* methods queue the host's
 * replies onto the GL thread. Shutdown runs either through requestExit (GL thread releases the
 * engine, then the UI thread stops the surface) or through onDestroy; flags make onDestroy a no-op
 * once either has started.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rt.lib.R;

import java.io.File;
import java.util.Locale;
import java.util.Map;

public class Cocos2dxFrameLayout extends FrameLayout {

    /**
     * Set from the constructor's context by a cast, so construction throws ClassCastException when
     * that context is not an Activity; used for window metrics, thread posting and starting
     * intents.
     */
    public Activity mActivity;
    public Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;
    public Cocos2dxEditBox mCocos2dxEditBox;

    /**
     * Cleared once a start success or failure has been delivered, and on exit or destroy;
     * notifyRuntimeReadyJNI uses it without clearing it.
     */
    private IStartGameCallback mStartGameCallback;
    private IExitGameCallback mExitGameCallback;
    /**
     * Target of almost every engine-to-host forward; each forward checks it for null, so once
     * exit, destroy or onExitGameError clears it, later engine events are dropped silently.
     */
    private IEngineCallback mGameLauncherCallback;

    private TextView mFPSTextView;
    private TextView mJSBInvocationTextView;
    private TextView mGLOptModeTextView;
    private TextView mGameInfoTextView_0;
    private TextView mGameInfoTextView_1;
    private TextView mGameInfoTextView_2;

    /**
     * Created lazily by onOpenDebugView; a non-null value means the debug panel is already open.
     */
    private LinearLayout mLinearLayoutForDebugView;

    private static final String TAG = Cocos2dxFrameLayout.class.getSimpleName();
    private static String sVersion = "0.0.0";

    private Cocos2dxRenderer mRenderer;

    private final int[] mGLContextAttrs = {8, 8, 8, 8, 24, 8};

    /**
     * Set by requestExit before any teardown is queued, so a later onDestroy (explicit or from
     * window detach) returns at once instead of tearing down a second time.
     */
    private boolean mWasRequestExit = false;
    /**
     * Makes onDestroy run its teardown at most once, even when both the host and the detach
     * callback call it.
     */
    private boolean mWasOnDestroyCalled = false;

    private Device mDevice = null;

    /**
     * Written by notifyStartGameFailureJNI and read later by its UI-thread runnable, so the
     * runnable reports whatever message is stored when it actually runs.
     */
    public String mStartGameErrorMsg = "";
    private boolean mIsStartGameCallbackInvoked = false;

    /**
     * True only after the constructor's path checks pass; cleared by both shutdown paths, and
     * requestExit refuses to run while it is false.
     */
    private boolean mIsInitialized = false;

    /**
     * Built by addDebugInfo in the constructor; the JNI debug setters below call it without a null
     * check.
     */
    public OnGameInfoUpdatedListener mOnGameInfoUpdatedListener = null;

    /**
     * All path fields stay empty strings when the constructor rejects the config.
     */
    public String mSharedDir = "";
    public String mSharedWritableDir = "";
    public String mGameUrl = "";
    public String mGamePath = "";
    public String mGameCacheDir = "";
    public String mGameWritablePath = "";
    public boolean mUseWebSocketProxy = false;

    /**
     * Static counter shared by all instances; each construction pre-increments it, so the first
     * instance gets index 1, the second 2, and so on. mInstanceIndex is used only in log lines
     * here.
     */
    private static int sInstanceCount = 0;
    public int mInstanceIndex = 0;

    /**
     * Start outcome: failure comes from the constructor on an invalid config or from
     * notifyStartGameFailureJNI, success from notifyStartGameSuccessJNI, and readiness from
     * notifyRuntimeReadyJNI.
     */
    public interface IStartGameCallback {
        void onStartGameSuccess();

        void onRuntimeReady();

        void onStartGameFailure(int err, String msg);
    }

    /**
     * Exit outcome: failure comes from the early checks in requestExit, success from the runnable
     * that exitGame passes to it.
     */
    public interface IExitGameCallback {
        void onExitGameSuccess();

        void onExitGameFailure(int err, String msg);
    }

    /**
     * Registered for audio focus in onResume and unregistered in onPause, onDestroy and
     * requestExit.
     */
    Cocos2dxAudioFocusManager mCocos2dxAudioFocusManager = new Cocos2dxAudioFocusManager(this);

    /**
     * Static native entry points, so they receive no instance. The Java wrappers below queue them
     * on the GL thread, except that nativeNotifyReceiveDataFromNetProxy is called directly when
     * the caller is already on a thread named GLThread.
     */
    public static native void nativeSendMessageToGame(String type, Map<String, Object> message, int tag);

    public static native void nativeNotifyReceiveDataFromNetProxy(String context, String header, byte[] body);

    public static native void nativeNotifyWebSocketOnOpen(String selectedProtocol, int tag);

    public static native void nativeNotifyWebSocketOnStringMessage(String message, int tag);

    public static native void nativeNotifyWebSocketOnBinaryMessage(byte[] message, int tag);

    public static native void nativeNotifyWebSocketOnError(String errorInfo, int tag);

    public static native void nativeNotifyWebSocketOnClose(String reason, int tag);

    public static native void nativeNotifyHttpConnectionResponse(int statusCode, String headers, byte[] body, int tag);

    public static native void nativeNotifyHttpConnectionFailure(String reason, int tag);

    public static native void nativeNotifyDownloadFileSuccess(String path, boolean isFromCache, int tag);

    public static native void nativeNotifyDownloadFileFailure(int tag);

    public static native void nativeNotifyDownloadFileProgress(int downloadedBytes, int totalBytes, int tag);

    public static native void nativeNotifyNotDownloadFileRequest(int tag);

    public static native void nativeEvalString(String str);

    private String getSharedDir() {
        return mSharedDir;
    }

    private String getSharedWritableDir() {
        return mSharedWritableDir;
    }

    private String getGameUrl() {
        return mGameUrl;
    }

    private String getGamePath() {
        return mGamePath;
    }

    private String getGameCacheDir() {
        return mGameCacheDir;
    }

    private String getGameWritablePath() {
        return mGameWritablePath;
    }

    /**
     * Returns the primitive field boxed as a Boolean.
     */
    private Boolean getUseWebSocketProxy() {
        return mUseWebSocketProxy;
    }

    private Device getDevice() {
        return mDevice;
    }

    private Cocos2dxEditBox getCocos2dxEditBox() {
        return mCocos2dxEditBox;
    }

    /**
     * Order matters here. The layout is inflated before findViewById can find the surface, and the
     * constructor returns early on an invalid config, leaving the surface, renderer, Device and
     * edit box unset. startGameCallback must be non-null in that case because it is called
     * directly.
     */
    public Cocos2dxFrameLayout(Context context,
                               String sharedDir, String sharedWritableDir, String gameUrl, String gamePath, String gameCachedDir, String gameWritablePath, boolean useWebSocketProxy,
                               boolean isDebug, int gameWidth, int gameHeight,
                               IStartGameCallback startGameCallback, IEngineCallback engineCallback) {
        super(context);

        mInstanceIndex = ++sInstanceCount;

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // attachToRoot is true, so the inflated children become children of this layout, which is
        // what lets findViewById(R.id.game_view) below find the surface.
        layoutInflater.inflate(R.layout.cc_game_view_layout, this, true);

        mActivity = (Activity) context;
        mStartGameCallback = startGameCallback;
        mGameLauncherCallback = engineCallback;

        // sharedDir is only logged, not checked, so an empty sharedDir still passes.
        if (TextUtils.isEmpty(sharedWritableDir)
                || TextUtils.isEmpty(gameUrl)
                || TextUtils.isEmpty(gamePath)
                || TextUtils.isEmpty(gameCachedDir)
                || TextUtils.isEmpty(gameWritablePath)) {

            Log.e(TAG, "Invalid config object: sharedDir: " + sharedDir + ", sharedWritableDir: " + sharedWritableDir + ", gameUrl: " + gameUrl + ", gamePath: " + gamePath + ", gameCacheDir: " + gameCachedDir + ", gameWritablePath: " + gameWritablePath);
            mStartGameCallback.onStartGameFailure(GameLauncherConstants.ERROR_INVALID_CONFIG_OBJECT, "Invalid config object");
            return;
        } else {
            // A trailing separator is added so that names appended later form valid paths; for
            // example, "/data/w" becomes "/data/w/", while "/data/w/" is left unchanged.
            if (!gameWritablePath.endsWith(File.separator)) {
                gameWritablePath += File.separator;
            }

            this.mSharedDir = sharedDir;
            this.mSharedWritableDir = sharedWritableDir;
            this.mGameUrl = gameUrl;
            this.mGamePath = gamePath;
            this.mGameCacheDir = gameCachedDir;
            this.mGameWritablePath = gameWritablePath;
            this.mUseWebSocketProxy = useWebSocketProxy;

            this.mIsInitialized = true;
        }


        DisplayMetrics metrics = new DisplayMetrics();
        this.mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Converts the density scale to dpi and truncates. For example, density 2.75 gives 440,
        // and 1.33 gives 212.8, which truncates to 212.
        int densityDPI = (int) (160 * metrics.density);

        this.mDevice = new Device(this, densityDPI);

        // Undone by unregisterBatteryLevelReceiver in onDestroy; the requestExit path calls
        // mDevice.release instead.
        mDevice.registerBatteryLevelReceiver(this.mActivity);

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        this.mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        this.mCocos2dxGLSurfaceView = findViewById(R.id.game_view);
        // Removing this layout from its window triggers onDestroy, so the engine is torn down even
        // without an explicit call; onDestroy's guards make this harmless after requestExit or a
        // prior onDestroy.
        this.mCocos2dxGLSurfaceView.setDetachedFromWindowCallback(new Runnable() {
            @Override
            public void run() {
                Cocos2dxFrameLayout.this.onDestroy();
            }
        });
        this.mCocos2dxGLSurfaceView.mCocos2dxFrameLayout = this;

        Cocos2dxEGLConfigChooser chooser = new Cocos2dxEGLConfigChooser(this.mGLContextAttrs);
        // GLSurfaceView requires the config chooser to be set before a renderer is installed,
        // which is why this comes before setCocos2dxRenderer.
        this.mCocos2dxGLSurfaceView.setEGLConfigChooser(chooser);

        this.mRenderer = new Cocos2dxRenderer(this, this.mCocos2dxGLSurfaceView, gameWidth, gameHeight);

        this.mCocos2dxGLSurfaceView.setCocos2dxRenderer(this.mRenderer);

        // Only creates the listener; the debug views themselves are built later by
        // onOpenDebugView.
        this.addDebugInfo();

        mCocos2dxEditBox = new Cocos2dxEditBox(this);

    }


    /**
     * Forwards the error once and clears the host callback, so every later engine-to-host forward
     * is dropped.
     */
    public void onExitGameError(int errorCode) {
        if (this.mGameLauncherCallback != null) {
            this.mGameLauncherCallback.onExitGameError(errorCode);
            this.mGameLauncherCallback = null;
        } else {
            Log.e(TAG, "onExitGameError: mGameLauncherCallback is null!");
        }
    }

    public void onReceiveMessage(String type, Map<String, Object> message, int tag) {
        if (this.mGameLauncherCallback != null) {
            this.mGameLauncherCallback.onReceiveMessage(type, message, tag);
        }
    }

    public void onSetCrashExtensionField(String pageUrl) {
        if (this.mGameLauncherCallback != null) {
            this.mGameLauncherCallback.onSetCrashExtensionField(pageUrl);
        }
    }

    public void onNotifyNetProxySendData(String context, byte[] headerBytes, byte[] body) {
        if (this.mGameLauncherCallback != null) {
            this.mGameLauncherCallback.onNotifyNetProxySendData(context, headerBytes, body);
        }
    }

    /**
     * Requires the surface to be strictly wider than it is tall, so a square surface counts as
     * portrait.
     */
    boolean isOrientationLandscape() {
        return this.mCocos2dxGLSurfaceView.mWidth > this.mCocos2dxGLSurfaceView.mHeight;
    }

    /**
     * The callback is stored before requestExit because requestExit's failure branches read
     * mExitGameCallback directly. The success runnable runs on the UI thread only after the engine
     * is released and the surface is stopped; if requestExit fails early, it never runs and the
     * start and host callbacks stay set.
     */
    public void exitGame(IExitGameCallback exitLauncherCallback) {
        mExitGameCallback = exitLauncherCallback;
        requestExit(new Runnable() {
            @Override
            public void run() {
                if (mExitGameCallback != null) {
                    mExitGameCallback.onExitGameSuccess();
                    Log.i(TAG, "Set mExitGameCallback to null!");
                } else {
                    Log.e(TAG, "退出多次有错");
                }

                // Clearing these after success means any native event arriving later is not
                // forwarded to the host.
                mStartGameCallback = null;
                mGameLauncherCallback = null;
            }
        });
    }

    /**
     * Order: audio focus is given up, the Device is paused, then the surface is paused.
     */
    public void onPause() {
        Log.i(TAG, "onPause");
        mCocos2dxAudioFocusManager.unregisterAudioFocusListener(this.mActivity);
        mDevice.onPause();

        if (this.mCocos2dxGLSurfaceView != null) {
            this.mCocos2dxGLSurfaceView.onPause();
        }
    }

    public void onResume() {
        Log.i(TAG, "onResume");
        mCocos2dxAudioFocusManager.registerAudioFocusListener(this.mActivity);
        mDevice.onResume();

        if (this.mCocos2dxGLSurfaceView != null) {
            this.mCocos2dxGLSurfaceView.onResume();
        }
    }

    /**
     * Called on the GL thread by both shutdown paths. The renderer is nulled after handleDestroy,
     * so a second call skips teardown. The elapsed nanoseconds are divided by 1,000,000, so
     * 45,000,000 ns logs as 45ms. A failed memory lookup logs as null.
     */
    private void releaseEngine() {
        String availableMemory = getAvailableMemory();
        Log.i(TAG, "[memory] releaseEngine: available memory: " + availableMemory);
        long beginDestroyEngineTime = System.nanoTime();

        if (this.mRenderer != null) {
            this.mRenderer.handleDestroy();
            this.mRenderer = null;
        }

        long endDestroyEngineTime = System.nanoTime();
        Log.i(TAG, "Destroying engine wastes: " + ((endDestroyEngineTime - beginDestroyEngineTime) / 1000000) + "ms, js-instance: " + mInstanceIndex);
    }

    /**
     * Returns at once if requestExit has already started, because that path releases the engine,
     * surface and Device itself; the second guard makes repeated calls no-ops.
     */
    public void onDestroy() {
        Log.i(TAG, "onDestroy");

        if (this.mWasRequestExit) {
            return;
        }

        if (this.mWasOnDestroyCalled) {
            return;
        }

        this.mWasOnDestroyCalled = true;

        Log.i(TAG, "onDestroy begin ...");


        mCocos2dxAudioFocusManager.unregisterAudioFocusListener(this.mActivity);
        mDevice.unregisterBatteryLevelReceiver(this.mActivity);

        if (this.mCocos2dxGLSurfaceView != null) {

            // Switching to on-demand rendering stops continuous frame requests while the surface
            // shuts down.
            this.mCocos2dxGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            // releaseEngine runs from the GL thread's exit callback, so renderer teardown happens
            // on the GL thread rather than on the calling thread.
            this.mCocos2dxGLSurfaceView.setGLThreadExitCallback(new Runnable() {
                @Override
                public void run() {

                    releaseEngine();
                }
            });

            this.mCocos2dxGLSurfaceView.requestExitAndWait();

            // Once the field is null, runOnGLThread drops every later queued event, including
            // pending notify* replies.
            this.mCocos2dxGLSurfaceView = null;
        }

        this.mIsInitialized = false;

        mDevice.onDestroy();

        Log.i(TAG, "onDestroy end ...");

        // Clears all host callbacks so late engine events go nowhere.
        this.mStartGameCallback = null;
        this.mExitGameCallback = null;
        this.mGameLauncherCallback = null;
    }

    /**
     * Both failure branches dereference mExitGameCallback, so it must be set first, as exitGame
     * does. On success the steps are: set the exit flag, drop audio focus, render on demand,
     * release the engine on the GL thread, then on the UI thread stop the surface, clear the
     * initialized flag, release the Device, run the caller's runnable and null the surface.
     */
    public void requestExit(final Runnable runnable) {
        Log.i(TAG, "requestExit begin");
        if (!this.mIsInitialized) {
            Log.w(TAG, "requestExit: Cocos2dxHelper.isInitialized: " + this.mIsInitialized);
            this.mExitGameCallback.onExitGameFailure(GameLauncherConstants.ERROR_NOT_INITIALIZED, "Cocos2dxHelper is not initialized");
            return;
        }

        Activity activity = this.mActivity;
        if (activity == null) {
            Log.w(TAG, "requestExit: Cocos2dxHelper.getActivity(): null");
            this.mExitGameCallback.onExitGameFailure(GameLauncherConstants.ERROR_NULL_ACTIVITY, "Activity is null");
            return;
        }

        // Set before anything is queued, so an onDestroy from window detach in the meantime
        // returns instead of starting a second teardown.
        this.mWasRequestExit = true;

        Log.i(TAG, "requestExit: activity: " + activity);

        mCocos2dxAudioFocusManager.unregisterAudioFocusListener(this.mActivity);

        if (this.mCocos2dxGLSurfaceView != null) {
            this.mCocos2dxGLSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }

        Log.i(TAG, "requestExit before runOnGLThread");
        // If the surface is already null, runOnGLThread drops this runnable, and the caller's
        // completion runnable never runs.
        this.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "requestExit in GL thread begin");

                releaseEngine();

                // Hops back to the UI thread so the surface is stopped and the caller notified
                // from there rather than from inside the GL thread.
                Cocos2dxFrameLayout.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "requestExit run on UI thread begin!");

                        if (mCocos2dxGLSurfaceView != null) {
                            mCocos2dxGLSurfaceView.requestExitAndWait();
                        }

                        mIsInitialized = false;

                        mDevice.release();

                        Log.i(TAG, "requestExit run on UI thread end!");

                        // The caller's runnable runs while mCocos2dxGLSurfaceView is still set; it
                        // is nulled only afterwards.
                        runnable.run();

                        mCocos2dxGLSurfaceView = null;
                    }
                });
            }
        });

        Log.i(TAG, "requestExit: " + this + ", js-instance: " + mInstanceIndex);
    }

    /**
     * Silently ignores an empty type or a null message; otherwise the message is queued to the GL
     * thread.
     */
    public void sendMessage(String type, Map<String, Object> message, int tag) {
        if (!TextUtils.isEmpty(type) && message != null) {
            sendMessageToGame(type, message, tag);
        }
    }

    /**
     * Empty code is ignored; otherwise it is evaluated on the GL thread, and nothing runs if the
     * surface is gone.
     */
    public void evalString(final String codeStr) {
        if (TextUtils.isEmpty(codeStr)) {
            return;
        }
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeEvalString(codeStr);
            }
        });
    }

    /**
     * Each callback posts to the UI thread because Android views may only be changed there. Text
     * updates check their view for null, so updates arriving before the debug panel is opened are
     * dropped.
     */
    private void addDebugInfo() {
        mOnGameInfoUpdatedListener = new OnGameInfoUpdatedListener() {
            @Override
            public void onFPSUpdated(final float fps) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mFPSTextView != null) {
                            // 阈值限制
                            mFPSTextView.setText("FPS: " + Math.min((int) Math.ceil(fps), 60));
                        }
                    }
                });
            }

            @Override
            public void onJSBInvocationCountUpdated(final int count) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mJSBInvocationTextView != null) {
                            mJSBInvocationTextView.setText("JSB: " + count);
                        }
                    }
                });
            }

            @Override
            public void onOpenDebugView() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A second open logs an error and returns here, but the showFPS call after
                        // the post still runs.
                        if (mLinearLayoutForDebugView != null) {
                            Log.e(TAG, "onOpenDebugView: failed!");
                            return;
                        }

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(30, 0, 0, 0);


                        mLinearLayoutForDebugView = new LinearLayout(mActivity);
                        mLinearLayoutForDebugView.setOrientation(LinearLayout.VERTICAL);

                        // Added after the inflated children, so FrameLayout draws the panel on top
                        // of the GL surface.
                        addView(mLinearLayoutForDebugView);

                        mFPSTextView = new TextView(mActivity);
                        mFPSTextView.setBackgroundColor(Color.RED);
                        mFPSTextView.setTextColor(Color.WHITE);
                        mLinearLayoutForDebugView.addView(mFPSTextView, params);

                        mJSBInvocationTextView = new TextView(mActivity);
                        mJSBInvocationTextView.setBackgroundColor(Color.GREEN);
                        mJSBInvocationTextView.setTextColor(Color.WHITE);
                        mLinearLayoutForDebugView.addView(mJSBInvocationTextView, params);

                        mGLOptModeTextView = new TextView(mActivity);
                        mGLOptModeTextView.setBackgroundColor(Color.BLUE);
                        mGLOptModeTextView.setTextColor(Color.WHITE);
                        mGLOptModeTextView.setText("GL Opt: Enabled");
                        mLinearLayoutForDebugView.addView(mGLOptModeTextView, params);

                        mGameInfoTextView_0 = new TextView(mActivity);
                        mGameInfoTextView_0.setBackgroundColor(Color.RED);
                        mGameInfoTextView_0.setTextColor(Color.WHITE);
                        mLinearLayoutForDebugView.addView(mGameInfoTextView_0, params);

                        mGameInfoTextView_1 = new TextView(mActivity);
                        mGameInfoTextView_1.setBackgroundColor(Color.GREEN);
                        mGameInfoTextView_1.setTextColor(Color.WHITE);
                        mLinearLayoutForDebugView.addView(mGameInfoTextView_1, params);

                        mGameInfoTextView_2 = new TextView(mActivity);
                        mGameInfoTextView_2.setBackgroundColor(Color.BLUE);
                        mGameInfoTextView_2.setTextColor(Color.WHITE);
                        mLinearLayoutForDebugView.addView(mGameInfoTextView_2, params);
                    }
                });

                // Runs immediately on the calling thread, not in the posted runnable, and whether
                // or not the panel was created.
                Cocos2dxFrameLayout.this.mRenderer.showFPS();
            }

            @Override
            public void onDisableBatchGLCommandsToNative() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mGLOptModeTextView != null) {
                            mGLOptModeTextView.setText("GL Opt: Disabled");
                        }
                    }
                });
            }

            @Override
            public void onGameInfoUpdated_0(final String info) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mGameInfoTextView_0 != null) {
                            mGameInfoTextView_0.setText(info);
                        }
                    }
                });
            }

            @Override
            public void onGameInfoUpdated_1(final String info) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mGameInfoTextView_1!= null) {
                            mGameInfoTextView_1.setText(info);
                        }
                    }
                });
            }

            @Override
            public void onGameInfoUpdated_2(final String info) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mGameInfoTextView_2 != null) {
                            mGameInfoTextView_2.setText(info);
                        }
                    }
                });
            }
        };
    }

    private int getSDKVersionJNI() {
        return Build.VERSION.SDK_INT;
    }

    private String getSystemVersionJNI() {
        return Build.VERSION.RELEASE;
    }

    private String getCurrentLanguageJNI() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Maps null to an empty string; the field itself starts as an empty string and is set only
     * with a separator-terminated path.
     */
    private String getCocos2dxWritablePathJNI() {
        return this.mGameWritablePath == null ? "" : this.mGameWritablePath;
    }

    /**
     * The renderer is told on the calling thread before the UI-thread post. The start callback is
     * then used once and cleared, so a repeated call only logs an error.
     */
    void notifyStartGameSuccessJNI() {
        this.mRenderer.notifyStartGameSuccess();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mStartGameCallback != null) {
                    mStartGameCallback.onStartGameSuccess();
                    mStartGameCallback = null;
                } else {
                    Log.e(TAG, "onStartGameSuccess: mStartGameCallback is null!");
                }
            }
        });
    }

    void notifyStartGameFailureJNI(String errorMsg) {
        mStartGameErrorMsg = errorMsg;
        // Sets the renderer's stop flag immediately on the calling thread; the host is told on the
        // UI thread with error ERROR_FAILED_TO_INIT_ENGINE.
        this.mRenderer.mStopRender = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mStartGameCallback != null) {
                    mStartGameCallback.onStartGameFailure(GameLauncherConstants.ERROR_FAILED_TO_INIT_ENGINE, mStartGameErrorMsg);
                    mStartGameCallback = null;
                } else {
                    Log.e(TAG, "onStartGameFailure: mStartGameCallback is null!");
                }
            }
        });
    }

    /**
     * Runs on the calling thread with no UI hop and leaves the callback set, so success or failure
     * can still be reported afterwards.
     */
    private void notifyRuntimeReadyJNI() {
        if (mStartGameCallback != null) {
            this.mStartGameCallback.onRuntimeReady();
        } else {
            Log.e(TAG, "onRuntimeReady: mStartGameCallback is null!");
        }
    }

    /**
     * Returns true only if startActivity returned normally. Any exception, such as no activity
     * able to handle the URI or a null url failing in Uri.parse, is printed and yields false.
     */
    private boolean openURLJNI(String url) {
        boolean ret = false;
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            i.setData(uri);
            mActivity.startActivity(i);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns a human-readable size string from the system's available-memory figure, or null if
     * any step throws.
     */
    public String getAvailableMemory() {
        String ret = null;
        try {
            ActivityManager activityManager = (ActivityManager) this.mActivity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(outInfo);
            ret = Formatter.formatFileSize(mActivity.getBaseContext(), outInfo.availMem);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The id passed here is the one the host later hands back to the matching notifyWebSocket*
     * methods.
     */
    private void onWebSocketRequestOpenJNI(String url, String subprotocol, int id) {
        if (mGameLauncherCallback != null) {
            mGameLauncherCallback.onWebSocketRequestOpen(url, subprotocol, id);
        }
    }

    private void onWebSocketRequestSendStringJNI(String message, int id) {
        if (mGameLauncherCallback != null) {
            mGameLauncherCallback.onWebSocketRequestSendString(message, id);
        }
    }

    private void onWebSocketRequestSendBinaryJNI(byte[] message, int id) {
        if (mGameLauncherCallback != null) {
            mGameLauncherCallback.onWebSocketRequestSendBinary(message, id);
        }
    }

    private void onWebSocketRequestCloseJNI(int id) {
        if (mGameLauncherCallback != null) {
            mGameLauncherCallback.onWebSocketRequestClose(id);
        }
    }

    /**
     * Timeouts and the method code are passed through unchanged; the reply comes back through
     * notifyHttpConnectionResponse or notifyHttpConnectionFailure with the same id.
     */
    private void onHttpConnectionSendJNI(int method, String url, byte[] data, String headers, int readTimeout, int writeTimeout, int connectTimeout, int id) {
        if (mGameLauncherCallback != null) {
            mGameLauncherCallback.onHttpConnectionSend(method, url, data, headers, readTimeout, writeTimeout, connectTimeout, id);
        }
    }

    private void onHttpConnectionAbortJNI(int id) {
        if (mGameLauncherCallback != null) {
            mGameLauncherCallback.onHttpConnectionAbort(id);
        }
    }

    /**
     * The host answers through the notifyDownloadFile* methods or notifyNotDownloadFileRequest,
     * using the same id.
     */
    private void onTryDownloadFileJNI(String url, int id) {
        if (mGameLauncherCallback != null) {
            mGameLauncherCallback.onTryDownloadFile(url, id);
        }
    }

    /**
     * Routes to one of three info lines; any id other than 0, 1 or 2 is ignored.
     */
    private void setGameInfoDebugViewTextJNI(int id, String info) {
        if (id == 0) {
            mOnGameInfoUpdatedListener.onGameInfoUpdated_0(info);
        } else if (id == 1) {
            mOnGameInfoUpdatedListener.onGameInfoUpdated_1(info);
        } else if (id == 2) {
            mOnGameInfoUpdatedListener.onGameInfoUpdated_2(info);
        }
    }

    private void setJSBInvocationCountJNI(int count) {
        mOnGameInfoUpdatedListener.onJSBInvocationCountUpdated(count);
    }

    private void openDebugViewJNI() {
        mOnGameInfoUpdatedListener.onOpenDebugView();
    }

    private void disableBatchGLCommandsToNativeJNI() {
        mOnGameInfoUpdatedListener.onDisableBatchGLCommandsToNative();
    }

    /**
     * Asynchronous: an empty type is rejected, but a null message is still passed on; delivery
     * happens on the UI thread.
     */
    public void sendMessageToAppJNI(final String type, final Map<String, Object> message, final int tag) {
        if (TextUtils.isEmpty(type)) {
            Log.e(TAG, "sendMessageToAppJNI, type is null!");
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onReceiveMessage(type, message, tag);
            }
        });
    }

    /**
     * Synchronous: the host callback runs on the calling thread and its return value goes back to
     * the engine. Returns null for an empty type or when the host callback has been cleared.
     */
    private Object sendMessageToAppSyncJNI(String type, Map<String, Object> message, int tag) {
        if (TextUtils.isEmpty(type)) {
            Log.e(TAG, "sendMessageToAppSyncJNI, type is null!");
            return null;
        }
        if (mGameLauncherCallback != null) {
            return mGameLauncherCallback.onReceiveMessageSync(type, message, tag);
        }
        return null;
    }

    /**
     * Reported as a script exception, with an empty string for the last argument.
     */
    private void reportScriptExceptionJNI(String description, String script, String inferredCause) {
        if (mGameLauncherCallback != null) {
            mGameLauncherCallback.onReportException(IEngineCallback.EXCEPTION_TYPE_SCRIPT, description, script, inferredCause, "");
        }
    }

    public void logMessageJNI(final int level, final String tag, final String message) {
        if (mGameLauncherCallback != null) {
            mGameLauncherCallback.onLogMessage(level, tag, message);
        }
    }

    private void onStatisticEventJNI(String type, String data) {
        if (mGameLauncherCallback != null) {
            mGameLauncherCallback.onStatisticEvent(type, data);
        }
    }

    /**
     * The header string is encoded as UTF-8 bytes before forwarding. A null headerStr throws
     * inside the try, and that is logged rather than propagated.
     */
    private void onNotifyNetProxySendDataJNI(String context, String headerStr, byte[] body) {
        try {
            byte[] header = headerStr.getBytes("UTF-8");
            onNotifyNetProxySendData(context, header, body);
        } catch (Exception e) {
            Log.e(TAG, "onNotifyNetProxySendDataJNI convert (" + headerStr + ") failed!", e);
        }
    }

    /**
     * Activity.runOnUiThread runs the task immediately when already on the UI thread; otherwise it
     * posts the task.
     */
    public void runOnUiThread(Runnable runnable) {
        this.mActivity.runOnUiThread(runnable);
    }

    /**
     * Silently drops the runnable when the surface is null, either after an early constructor
     * return or after shutdown.
     */
    public void runOnGLThread(final Runnable runnable) {
        if (this.mCocos2dxGLSurfaceView != null) {
            this.mCocos2dxGLSurfaceView.queueEvent(runnable);
        }
    }

    /**
     * Exceptions thrown by the native call are caught and printed on the GL thread, so they never
     * reach the queue.
     */
    public void sendMessageToGame(final String type, final Map<String, Object> message, final int tag) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxFrameLayout.nativeSendMessageToGame(type, message, tag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * GLSurfaceView names its render thread starting with "GLThread". A caller already on it calls
     * native directly, which keeps ordering with other GL work; any other thread queues the call.
     * A null header throws in the String constructor and is logged.
     */
    public void notifyReceiveDataFromNetProxy(final String context, final byte[] header, final byte[] body) {
        try {
            final String strHeader = new String(header, "UTF-8");

            String currentThreadName = Thread.currentThread().getName();
            if (currentThreadName.startsWith("GLThread")) {
                Cocos2dxFrameLayout.nativeNotifyReceiveDataFromNetProxy(context, strHeader, body);
            } else {
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxFrameLayout.nativeNotifyReceiveDataFromNetProxy(context, strHeader, body);
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "notifyReceiveDataFromNetProxy, convert header to string failed!", e);
        }
    }

    /**
     * Every notify* method below queues its native call on the GL thread and drops it once the
     * surface is gone; each id matches the one given in the original request.
     */
    public void notifyWebSocketOnOpen(final String selectedProtocol, final int id) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxFrameLayout.nativeNotifyWebSocketOnOpen(selectedProtocol, id);
            }
        });
    }

    public void notifyWebSocketOnStringMessage(final String content, final int id) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxFrameLayout.nativeNotifyWebSocketOnStringMessage(content, id);
            }
        });
    }

    public void notifyWebSocketOnBinaryMessage(final byte[] content, final int id) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxFrameLayout.nativeNotifyWebSocketOnBinaryMessage(content, id);
            }
        });
    }

    public void notifyWebSocketOnError(final String errorMessage, final int id) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxFrameLayout.nativeNotifyWebSocketOnError(errorMessage, id);
            }
        });
    }

    public void notifyWebSocketOnClose(final String reason, final int id) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxFrameLayout.nativeNotifyWebSocketOnClose(reason, id);
            }
        });
    }

    public void notifyHttpConnectionResponse(final int statusCode, final String headers, final byte[] content, final int id) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxFrameLayout.nativeNotifyHttpConnectionResponse(statusCode, headers, content, id);
            }
        });
    }

    public void notifyHttpConnectionFailure(final String reason, final int id) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxFrameLayout.nativeNotifyHttpConnectionFailure(reason, id);
            }
        });
    }

    /**
     * Arguments are passed by position: source goes to the native path, and isPkgFile to
     * isFromCache.
     */
    public void notifyDownloadFileSuccess(final String source, final boolean isPkgFile, final int id) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxFrameLayout.nativeNotifyDownloadFileSuccess(source, isPkgFile, id);
            }
        });
    }

    public void notifyDownloadFileFailure(final int id) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxFrameLayout.nativeNotifyDownloadFileFailure(id);
            }
        });
    }

    /**
     * Byte counts are ints, so values above Integer.MAX_VALUE cannot be passed.
     */
    public void notifyDownloadFileProgress(final int current, final int total, final int id) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxFrameLayout.nativeNotifyDownloadFileProgress(current, total, id);
            }
        });
    }

    public void notifyNotDownloadFileRequest(final int id) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxFrameLayout.nativeNotifyNotDownloadFileRequest(id);
            }
        });
    }
}
