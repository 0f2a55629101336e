/*
 * Lists the callbacks a host implements to receive engine traffic: asynchronous and synchronous
 * messages, file downloads, logging, exception reports, net proxy data, WebSocket and HTTP
 * requests, crash fields, statistics and exit errors. Most calls carry a reqId that ties each
 * request to its replies.
 */
package org.cocos2dx.lib;

import java.util.Map;

public interface IEngineCallback {
    void onReceiveMessage(String msgName, Map<String, Object> msgData, int reqId);

    Object onReceiveMessageSync(final String msgName, final Map<String, Object> msgData, final int reqId);

    void onTryDownloadFile(final String url, final int reqId);

    void onLogMessage(final int logLevel, final String tag, final String log);

    /**
     * exceptionType is one of the EXCEPTION_TYPE_ constants below.
     */
    void onReportException(final int exceptionType, final String exception, final String assertStackTrace, final String scriptCallStack, final String buildName);

    void onNotifyNetProxySendData(String requestData, byte[] requestBuffer, byte[] extraData);

    void onWebSocketRequestOpen(String url, String protocol, int reqId);

    void onWebSocketRequestSendString(String data, int reqId);

    void onWebSocketRequestSendBinary(byte[] data, int reqId);

    void onWebSocketRequestClose(int reqId);

    /**
     * method is one of the HTTP_METHOD_ constants; the three timeouts are passed separately for
     * reading, writing and connecting.
     */
    void onHttpConnectionSend(int method, String url, byte[] data, String header, int readTimeout, int writeTimeout, int connectTimeout, int reqId);

    void onHttpConnectionAbort(int reqId);

    void onSetCrashExtensionField(String gameInfo);

    void onStatisticEvent(final String event, final String statisticData);

    int HTTP_METHOD_GET = 0;
    int HTTP_METHOD_POST = 1;
    int HTTP_METHOD_PUT = 2;
    int HTTP_METHOD_DELETE = 3;
    int HTTP_METHOD_PATCH = 4;

    int EXCEPTION_TYPE_SCRIPT = 0;
    int EXCEPTION_TYPE_CPP_ASSERT = 1;

    void onExitGameError(int errorCode);
}
