/*
 * Hosts a Cocos2d-x game inside an Android activity and acts as the engine's host callback for
 * file lookups, WebSockets, HTTP requests, logging and messages. onCreate prepares directories
 * under the app's files directory, reads the device audio output settings and builds a
 * Cocos2dxFrameLayout with them, and the lifecycle methods forward to that layout. Engine requests
 * carry an int tag that is echoed back in every notification, so the engine can match answers to
 * requests. WebSockets are tracked in a static map keyed by that tag, and HTTP calls are tagged on
 * the shared OkHttpClient so they can be cancelled by tag. onDestroy sets the layout to null,
 * which is why every late network callback checks it before notifying.
 */
package com.rt.superbrain;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.rt.game.cocos2d.IWebSocket;
import com.rt.game.cocos2d.IWebSocketCallback;
import com.rt.game.cocos2d.WebSocketFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.cocos2dx.lib.Cocos2dxApplication;
import org.cocos2dx.lib.Cocos2dxFrameLayout;
import org.cocos2dx.lib.IEngineCallback;

public class DemoActivity extends Activity implements IEngineCallback {
    private static final String TAG = DemoActivity.class.getSimpleName();

    /**
     * Asset-relative game root. It is passed to the layout and also prefixed to paths when
     * onTryDownloadFile probes the APK assets.
     */
    private String mGamePath;
    /**
     * Set in onCreate. onTryDownloadFile stores downloads under it and rejects any path that
     * resolves outside it.
     */
    private String mGameCacheDir;
    /**
     * Null before onCreate and again after onDestroy. Callbacks test it so that a response
     * arriving after teardown is dropped.
     */
    private Cocos2dxFrameLayout mCocos2dxFrameLayout = null;
    /**
     * Base client for every request. Per-request clients are derived from it, and
     * onHttpConnectionAbort scans its dispatcher; the client is also handed to FileDownloader.
     */
    private OkHttpClient mOkHttpClient = new OkHttpClient();

    /**
     * Request code identifying the storage permission request made by verifyStoragePermissions.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE" };

    /**
     * Creates the directory together with any missing parents. A failure is only logged, so
     * onCreate carries on with a directory that may not exist.
     */
    private void ensureDirExists(String dirPath) {
        File path = new File(dirPath);
        if (!path.exists()) {
            if (!path.mkdirs()) {
                Log.e(TAG, "Create (" + dirPath + ") failed!");
            }
        }
    }

    /**
     * Only the write permission is checked, but if it is missing, both storage permissions are
     * requested together. The request is asynchronous, so the caller does not wait for the user's
     * answer, and any exception is printed and swallowed.
     */
    public static void verifyStoragePermissions(Activity activity) {
        try {
            int permission = ActivityCompat.checkSelfPermission(activity,
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            if (permission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate begin");
        super.onCreate(savedInstanceState);

        // Strict comparison: the request is made only on releases newer than M, so nothing is
        // requested on M itself.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            verifyStoragePermissions(this);
        }

        mGamePath = "js-games/superbrain";

        // Resulting layout: files/superbrain/writablePath and files/superbrain/gameCacheDir for
        // this game, plus files/sharedWritableDir, which sits outside the superbrain folder.
        String writablePath = getFilesDir().getAbsolutePath() + File.separator + "superbrain" +
                File.separator + "writablePath";
        ensureDirExists(writablePath);

        String gameCacheDir = getFilesDir().getAbsolutePath() + File.separator + "superbrain" +
                File.separator + "gameCacheDir";
        ensureDirExists(gameCacheDir);
        // Kept in a field because onTryDownloadFile builds cache paths from it long after onCreate
        // returns.
        mGameCacheDir = gameCacheDir;

        String sharedWritableDir = getFilesDir().getAbsolutePath() + File.separator +
                "sharedWritableDir";
        ensureDirExists(sharedWritableDir);

        // Fallback values, used when the API level is below 17, when a property is null, or when
        // parsing throws before the assignment.
        int sampleRate = 44100;
        int bufferSizeInFrames = 192;
        // AudioManager.getProperty exists only from API 17 (JELLY_BEAN_MR1), which the else
        // branch's log refers to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            // Each value is assigned as soon as it parses. If the sample rate parses but the frame
            // count is not a number, the device rate is kept with the default 192 frames.
            try {
                String sampleRateStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                String framesPerBufferStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
                if (sampleRateStr != null) {
                    sampleRate = Integer.parseInt(sampleRateStr);
                }
                if (framesPerBufferStr != null) {
                    bufferSizeInFrames = Integer.parseInt(framesPerBufferStr);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } catch (Error error) {
                Log.e(TAG, error.getMessage(), error);
            }
            Log.i(TAG, "sampleRate: " + sampleRate + ", framesPerBuffer: " + bufferSizeInFrames);
        } else {
            Log.i(TAG, "android version is lower than 17");
        }

        // The final argument makes this activity the engine callback, so every engine request
        // below arrives through this object. The anonymous callback reports whether the game
        // started.
        mCocos2dxFrameLayout = new Cocos2dxFrameLayout(this,
                "runtime_shared",
                sharedWritableDir,
                "https://localhost:8888/?hello=world&aaa=111&bbb=222",
                mGamePath,
                gameCacheDir,
                writablePath,
                false,
                false,
                sampleRate,
                bufferSizeInFrames,
                new Cocos2dxFrameLayout.IStartGameCallback() {
                    @Override
                    public void onStartGameSuccess() {
                        Log.d(TAG,"onStartGameSuccess ...");
                        // The layout is made visible only after a successful start. The engine is
                        // then sent "hideLoading" with an empty map and tag 1234.
                        mCocos2dxFrameLayout.setVisibility(View.VISIBLE);

                        Map<String, Object> message = new HashMap<>();
                        String cmd = "hideLoading";
                        mCocos2dxFrameLayout.sendMessage(cmd, message, 1234);

                        // Registers a font from the assets under the name "zh_LABEL" once the game
                        // is running.
                        Cocos2dxApplication.getInstance().loadTypefaceJNI("zh_LABEL", "@assets/zh.ttf");
                    }

                    @Override
                    public void onStartGameFailure(int errorCode, String message) {
                        Log.d(TAG,"onStartGameFailure: " + message);
                        // On a start failure the user sees the message, and finish() leads to
                        // onDestroy, which tears the layout down.
                        Toast.makeText(DemoActivity.this, message, Toast.LENGTH_LONG).show();
                        finish();
                    }

                    @Override
                    public void onRuntimeReady() {
                        Log.d(TAG,"onRuntimeReady ...");
                    }
                },
                this);
        setContentView(mCocos2dxFrameLayout);
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        // Forwarded after super. The null check covers a call made after onDestroy has cleared the
        // field.
        if(mCocos2dxFrameLayout != null){
            mCocos2dxFrameLayout.onResume();
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
        if(mCocos2dxFrameLayout != null){
            mCocos2dxFrameLayout.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Sockets are closed before the layout is destroyed and nulled, so their close callbacks
        // can still reach the layout. Callbacks that arrive later find null and skip notifying.
        super.onDestroy();
        closeWebSockets();
        if(mCocos2dxFrameLayout != null) {
            mCocos2dxFrameLayout.onDestroy();
            mCocos2dxFrameLayout = null;
        }
    }

    /**
     * Public entry point for leaving the game. The engine's exit result arrives in
     * mExitGameCallback, and both outcomes finish the activity. Nothing happens once the layout
     * has been destroyed.
     */
    public void callExitGame(){
        if(mCocos2dxFrameLayout == null){
            Log.e(TAG,"IExitGameCallback: callExitGame: mCocos2dxFrameLayout is null ");
            return;
        }
        if(mExitGameCallback == null){
            Log.e(TAG,"IExitGameCallback: callExitGame: mExitGameCallback is null ");
            return;
        }
        Log.i(TAG,"IExitGameCallback: callExitGame");
        mCocos2dxFrameLayout.exitGame(mExitGameCallback);
    }

    /**
     * Success and failure are handled the same way: the result is logged and the activity
     * finishes.
     */
    private Cocos2dxFrameLayout.IExitGameCallback mExitGameCallback = new Cocos2dxFrameLayout.IExitGameCallback() {
        @Override
        public void onExitGameSuccess() {
            Log.i(TAG,"IExitGameCallback: onExitGameSuccess");
            finish();
        }

        @Override
        public void onExitGameFailure(int errorCode, String errorDesc) {
            Log.i(TAG,"IStartGameCallback: onExitGameFailure errorCode=" + errorCode + " message:" + errorDesc);
            finish();
        }
    };

    /**
     * Closes all tracked WebSockets but leaves the activity running.
     */
    @Override
    public void onExitGameError(int errorCode) {
        Log.i(TAG,"onExitGameError: errorCode=" + errorCode);
        closeWebSockets();
    }

    /**
     * Static, so it is shared by every instance of this activity. Maps an engine tag to its open
     * socket, and all access synchronizes on the map itself. A repeated tag in put replaces the
     * earlier socket without closing it.
     */
    private static final HashMap<Integer, IWebSocket> mWebSocketMap = new HashMap<>();

    /**
     * Closes every tracked socket and empties the map, so later send or close requests for those
     * tags find nothing and are ignored.
     */
    private void closeWebSockets() {
        synchronized (mWebSocketMap) {
            for (IWebSocket webSocket : mWebSocketMap.values()) {
                webSocket.close();
            }
            mWebSocketMap.clear();
        }
    }

    @Override
    public void onReceiveMessage(String cmd, Map<String, Object> message, int tag) {
        Log.i(TAG,"onReceiveMessage: type=" + cmd + " tag=" + tag + " msgObj=" + mapToString(message) );
    }

    @Override
    public Object onReceiveMessageSync(String cmd, Map<String, Object> message, int tag) {
        Log.i(TAG,"onReceiveMessageSync: type" + cmd + " tag=" + tag + " msgObj=" + mapToString(message));
        // Every synchronous message gets null as its reply.
        return null;
    }

    @Override
    public void onReportException(int category, String location, String name, String reason, String callStack) {
        // Only the location, name and reason are logged. The category and call stack are not
        // written out.
        Log.i(TAG,"onReportException: location" + location + " message=" + name + " stack=" + reason);
    }

    @Override
    public void onSetCrashExtensionField(String key) {
        Log.i(TAG,"onSetCrashExtensionField:" + key);
    }

    @Override
    public void onLogMessage(int logType, String tag, String message) {
        // Maps android.util.Log priority constants to the matching Log call. Any other value,
        // including VERBOSE and ASSERT, is logged at verbose level.
        switch (logType) {
            case Log.ERROR:{
                Log.e(tag, message);
                break;}
            case Log.WARN:{
                Log.w(tag, message);
                break;}
            case Log.INFO:{
                Log.i(tag, message);
                break;}
            case Log.DEBUG:{
                Log.d(tag, message);
                break;}
            default: {
                Log.v(tag, message);
            }
        }
    }

    @Override
    public void onStatisticEvent(String name, String property) {
        Log.i(TAG,"onStatisticEvent: eventName" + name + " jsonData=" + property);
    }

    @Override
    public void onNotifyNetProxySendData(String key, byte[] content, byte[] response) {
        // Only the key is logged. The content and response arrays are not read.
        Log.i(TAG,"onNotifyNetProxySendData: context" + key);
    }

    @Override
    public void onTryDownloadFile(String downloadUrl, final int tag) {
        // Rejected URLs get notifyNotDownloadFileRequest, which is sent directly on the calling
        // thread.
        if (containsBlackSuffix(downloadUrl))
        {
            if (mCocos2dxFrameLayout != null) {
                mCocos2dxFrameLayout.notifyNotDownloadFileRequest(tag);
            }
            return;
        }

        String urlRoot = "";
        if (downloadUrl.startsWith("http"))
        {
            int start = downloadUrl.indexOf("//");
            if (start != -1)
            {
                start += 2;
                urlRoot = downloadUrl.indexOf("/", start) != -1 ? downloadUrl.substring(0, downloadUrl.indexOf("/", start) + 1) : "";
            }
        }
        else
        {
            // Without an http prefix, everything up to and including the first slash is treated as
            // the root. For example, "res/a.png" yields urlRoot "res/" and clearPath "a.png".
            urlRoot = downloadUrl.indexOf("/") != -1 ? downloadUrl.substring(0, downloadUrl.indexOf("/") + 1) : "";
        }

        if (!urlRoot.isEmpty()) {
            String filePath = downloadUrl.substring(urlRoot.length());

            // The "?" is searched for in the whole URL, and the query string is cut off only when
            // one is present.
            int queryIndex = downloadUrl.indexOf("?");
            String clearPath = "";
            if (queryIndex > 0)
            {
                clearPath = downloadUrl.substring(urlRoot.length(), queryIndex);
            }
            else
            {
                clearPath = filePath;
            }

            boolean existed = true;
            InputStream inputStream = null;
            // Opening the stream only proves that the asset exists; open throws when it does not.
            // The stream is closed straight away in finally.
            try {
                inputStream = getAssets().open(mGamePath + "/" + clearPath);
            }
            catch (Exception e)
            {
                Log.d(TAG,"file ( " + clearPath + " ) doesn't exist in APK");
                existed = false;
            }
            finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            if (existed)
            {
                Log.d(TAG,"onDownloadFileSuccess in APK: " + clearPath);
                final String path = clearPath;
                // Both local hits report success through runOnUiThread with the relative clearPath
                // and true.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCocos2dxFrameLayout != null) {
                            mCocos2dxFrameLayout.notifyDownloadFileSuccess(path, true, tag);
                        }
                    }
                });
                return;
            }

            String cacheFilePath = mGameCacheDir + File.separator + clearPath;
            File cacheFile = new File(cacheFilePath);
            // Canonical paths catch escapes: a clearPath of "../x" resolves to superbrain/x, which
            // lies outside gameCacheDir, so the request fails before any file is written.
            if (!isInsideDir(new File(mGameCacheDir), cacheFile))
            {
                Log.e(TAG,"onTryDownloadFile failed, path ( " + clearPath + " ) is outside the cache directory!");
                if (mCocos2dxFrameLayout != null) {
                    mCocos2dxFrameLayout.notifyDownloadFileFailure(tag);
                }
                return;
            }
            // Any file already at that path counts as a hit.
            if (cacheFile.exists())
            {
                Log.d(TAG,"file ( " + cacheFilePath + " ) exists, use cache directly");
                final String path = clearPath;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCocos2dxFrameLayout != null) {
                            mCocos2dxFrameLayout.notifyDownloadFileSuccess(path, true, tag);
                        }
                    }
                });
                return;
            }

            Log.d(TAG,"file ( " + cacheFilePath + " ) doesn't exist, try to download from ( " + downloadUrl + " )");
            // Unlike the local hits, these notifications are made directly inside the listener and
            // are not posted through runOnUiThread. The success case reports the filePath that
            // FileDownloader passes back, not clearPath.
            FileDownloader.downLoadFile(mOkHttpClient, downloadUrl, cacheFilePath,
                    new FileDownloader.OnFileDownloaderListener() {
                        @Override
                        public void onDownloadFileSuccess(String filePath) {
                            Log.d(TAG,"onDownloadFileSuccess: " + filePath);
                            if (mCocos2dxFrameLayout != null) {
                                mCocos2dxFrameLayout.notifyDownloadFileSuccess(filePath, true, tag);
                            }
                        }

                        @Override
                        public void onDownloadFileFailure(String filePath) {
                            Log.e(TAG,"onDownloadFileFailure: " + filePath);
                            if (mCocos2dxFrameLayout != null) {
                                mCocos2dxFrameLayout.notifyDownloadFileFailure(tag);
                            }
                        }
                    });
        } else {
            // Reached when an http URL has no slash after the host, or a plain path has no slash
            // at all.
            Log.e(TAG,"onTryDownloadFile failed, could not find url root!");
            if (mCocos2dxFrameLayout != null) {
                mCocos2dxFrameLayout.notifyDownloadFileFailure(tag);
            }
        }
    }

    @Override
    public void onWebSocketRequestOpen(String url, String protocol, final int tag)
    {
        Log.d(TAG, "onWebSocketRequestOpen: url: " + url + ", tag: " + tag);
        // The socket is stored under its tag before open is called. Send or close requests that
        // arrive while it is connecting can therefore find it.
        IWebSocket webSocket = WebSocketFactory.newWebSocket(WebSocketFactory.TYPE_DIRECT);
        synchronized (mWebSocketMap) {
            mWebSocketMap.put(tag, webSocket);
        }
        // Every callback forwards to the layout with the same tag. Only onWebSocketClose also
        // drops the map entry.
        webSocket.open(url, protocol, new IWebSocketCallback() {
            @Override
            public void onWebSocketOpen(String response){
                Log.d(TAG, "onWebSocketOpen: " + tag);
                if (mCocos2dxFrameLayout != null)
                {
                    mCocos2dxFrameLayout.notifyWebSocketOnOpen(response, tag);
                }
            }

            @Override
            public void onWebSocketStringMessage(String message){
                if (mCocos2dxFrameLayout != null)
                {
                    mCocos2dxFrameLayout.notifyWebSocketOnStringMessage(message, tag);
                }
            }

            @Override
            public void onWebSocketBinaryMessage(byte[] bytes){
                if (mCocos2dxFrameLayout != null)
                {
                    mCocos2dxFrameLayout.notifyWebSocketOnBinaryMessage(bytes, tag);
                }
            }

            @Override
            public void onWebSocketError(String error){
                Log.d(TAG, "onWebSocketError: " + tag);
                if (mCocos2dxFrameLayout != null)
                {
                    mCocos2dxFrameLayout.notifyWebSocketOnError(error, tag);
                }
            }

            @Override
            public void onWebSocketClose(String reason){
                Log.d(TAG, "onWebSocketClose: " + tag);
                if (mCocos2dxFrameLayout != null)
                {
                    mCocos2dxFrameLayout.notifyWebSocketOnClose(reason, tag);
                }
                synchronized (mWebSocketMap) {
                    if (mWebSocketMap.containsKey(tag)) {
                        mWebSocketMap.remove(tag);
                    }
                }
                Log.d(TAG, "onWebSocketClose size: " + mWebSocketMap.size());
            }
        });

    }

    @Override
    public void onWebSocketRequestSendString(String message, int tag)
    {
        // A tag that is not in the map is ignored silently, for example one whose socket has
        // already closed.
        synchronized (mWebSocketMap) {
            if (mWebSocketMap.containsKey(tag)) {
                mWebSocketMap.get(tag).sendString(message);
            }
        }
    }

    @Override
    public void onWebSocketRequestSendBinary(byte[] data, int tag)
    {
        synchronized (mWebSocketMap) {
            if (mWebSocketMap.containsKey(tag)) {
                mWebSocketMap.get(tag).sendBinary(data);
            }
        }
    }

    @Override
    public void onWebSocketRequestClose(int tag)
    {
        // Only asks the socket to close. The map entry is removed later, when onWebSocketClose
        // fires.
        synchronized (mWebSocketMap) {
            if (mWebSocketMap.containsKey(tag)) {
                mWebSocketMap.get(tag).close();
            }
        }
    }

    /**
     * Every request body is sent as form-urlencoded, whatever the headers passed in say.
     */
    private final static MediaType MEDIA_TYPE_CONTENT_TYPE = MediaType.parse("application/x-www-form-urlencoded");
    private final static MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Sends one HTTP request asynchronously and reports either notifyHttpConnectionResponse or
     * notifyHttpConnectionFailure with the same tag.
     */
    @Override
    public void onHttpConnectionSend(int method,
                                     String url,
                                     byte[] content,
                                     String headers,
                                     int readTimeoutInMS,
                                     int writeTimeoutInMS,
                                     int connectTimeoutInMS,
                                     final int tag)
    {
        Log.d(TAG, "onHttpConnectionSend: method: " + method + ", url: " + url +
                ", body length: " + (content != null ? content.length : 0) + ", header: " + headers +
                ", timeout: " + readTimeoutInMS +
                ", tag: " + tag);
        // Timeouts are in milliseconds, and OkHttp treats 0 as no timeout. The derived client
        // reuses the base client's dispatcher, so the abort scan can still find the call.
        OkHttpClient.Builder builder = mOkHttpClient.newBuilder();
        builder.readTimeout(readTimeoutInMS, TimeUnit.MILLISECONDS);
        builder.writeTimeout(writeTimeoutInMS, TimeUnit.MILLISECONDS);
        builder.connectTimeout(connectTimeoutInMS, TimeUnit.MILLISECONDS);
        OkHttpClient client = builder.build();
        final Request.Builder requestbuilder = new Request.Builder();
        requestbuilder.url(url);
        if(!TextUtils.isEmpty(headers)){
            // Headers are expected as "Name: value" pairs joined by commas. A pair that splits
            // into anything other than two parts is skipped: "Host: a:8080" gives three parts. A
            // value containing a comma is split into separate pairs.
            String[] headerArray = headers.split(",");
            for(String kvString : headerArray){
                String[] kvArray = kvString.split(":");
                if(kvArray.length == 2) {
                    requestbuilder.header(kvArray[0].trim(), kvArray[1].trim());
                }else{
                    Log.e(TAG, "Invalid key value pair: " + kvArray.length);
                }
            }
        }
        RequestBody body = null;
        if (content != null)
        {
            body = RequestBody.create(MEDIA_TYPE_CONTENT_TYPE, content);
        }
        // POST, PUT and PATCH must carry a body, so a request without content sends an empty one.
        RequestBody requiredBody = body != null ? body : RequestBody.create(MEDIA_TYPE_CONTENT_TYPE, new byte[0]);
        // GET ignores any content. DELETE sends a body only when content was given. An unknown
        // method is logged, and the builder keeps OkHttp's default of GET.
        switch (method) {
            case HTTP_METHOD_GET:
                requestbuilder.get();
                break;
            case HTTP_METHOD_DELETE:
                if (body != null) {
                    requestbuilder.delete(body);
                } else {
                    requestbuilder.delete();
                }
                break;
            case HTTP_METHOD_POST:
                requestbuilder.post(requiredBody);
                break;
            case HTTP_METHOD_PUT:
                requestbuilder.put(requiredBody);
                break;
            case HTTP_METHOD_PATCH:
                requestbuilder.patch(requiredBody);
                break;
            default:
                Log.e(TAG, "onHttpConnectionSend, wrong method: " + method);
                break;
        }

        // The tag is stored as a boxed Integer, which is the form onHttpConnectionAbort compares
        // against.
        requestbuilder.tag(tag);
        Call call = client.newCall(requestbuilder.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Calls cancelled through onHttpConnectionAbort also end up here, and the failure
                // is reported with the exception's message.
                e.printStackTrace();
                if (mCocos2dxFrameLayout != null) {
                    mCocos2dxFrameLayout.notifyHttpConnectionFailure(e.getMessage(), tag);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // OkHttp invokes this on its own threads. bytes() reads the whole body into
                // memory. If reading throws, the request is reported as failed.
                try {
                    byte[] body = null;
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        body = responseBody.bytes();
                    }
                    if (mCocos2dxFrameLayout != null) {
                        // Headers.toString gives one "name: value" line per header, and body stays
                        // null when there is no response body.
                        mCocos2dxFrameLayout.notifyHttpConnectionResponse(response.code(),
                                response.headers().toString(),
                                body,
                                tag);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mCocos2dxFrameLayout != null) {
                        mCocos2dxFrameLayout.notifyHttpConnectionFailure(e.getMessage(), tag);
                    }
                }
            }
        });
    }

    @Override
    public void onHttpConnectionAbort(int tag) {

        // Both the queued and the running lists are scanned because a call may be in either one.
        // Clients built through newBuilder share this dispatcher. Calls without a tag, such as
        // file downloads, never match.
        for (Call call : mOkHttpClient.dispatcher().queuedCalls()) {
            // request().tag() returns an Object, so the int is boxed before equals is used. An
            // untagged request returns null and never matches.
            if (Integer.valueOf(tag).equals(call.request().tag())) {
                call.cancel();
            }
        }

        for (Call call : mOkHttpClient.dispatcher().runningCalls()) {
            if (Integer.valueOf(tag).equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links. A separator is
     * appended to the base so that a sibling such as gameCacheDir2 does not pass the prefix test
     * against gameCacheDir. The directory itself and any IOException yield false.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // URLs without a dot or pointing at dynamic pages are not treated as file downloads
    private boolean containsBlackSuffix(String url)
    {
        // "res/b.php?x=1" matches ".php?" and is rejected, while "res/b.png" matches nothing and
        // goes on to be resolved.
        if (url.contains("."))
        {
            return url.endsWith(".jsp") ||
                    url.endsWith(".php") ||
                    url.endsWith(".do") ||
                    url.endsWith(".cgi") ||
                    url.endsWith(".action") ||
                    url.contains(".jsp?") ||
                    url.contains(".php?") ||
                    url.contains(".do?") ||
                    url.contains(".cgi?") ||
                    url.contains(".action?");
        }
        return true;
    }

    /**
     * Renders each entry as "[key:value]", concatenated in the map's iteration order, so {a=1}
     * gives "[a:1]". A null or empty map gives "".
     */
    private static String mapToString(Map<String, Object> map) {

        if (map == null || map.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (String key : map.keySet()) {
            builder.append("[");
            builder.append(key);
            builder.append(":");
            builder.append(map.get(key));
            builder.append("]");
        }

        return builder.toString();
    }
}
