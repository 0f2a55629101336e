/*
 * Stand-in for the native game engine (libcocos2djs). The real engine is not rebuilt here: this
 * library implements every native method that the Java side declares, and each one prints one
 * line saying what the engine received (to stdout, and also appended to the file named by the
 * ENGINE_STUB_LOG environment variable when it is set). The init call starts the game as the
 * engine does: it keeps the layout, reads the game URL and path through the layout's getters,
 * hands Device its pointer, and reports the runtime ready and the game started.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define LINE_MAX_LEN 4096

static jobject g_layout = NULL;

static void say(const char *fmt, ...) {
    char line[LINE_MAX_LEN];
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof(line), fmt, args);
    va_end(args);
    printf("[engine] %s\n", line);
    fflush(stdout);
    const char *path = getenv("ENGINE_STUB_LOG");
    if (path != NULL && path[0] != '\0') {
        FILE *file = fopen(path, "a");
        if (file != NULL) {
            fprintf(file, "%s\n", line);
            fclose(file);
        }
    }
}

/* Copies bytes as one line of text: line breaks become "\n", other control bytes '.'. */
static void to_line(const char *src, size_t len, char *out, size_t size) {
    size_t o = 0;
    for (size_t i = 0; i < len && o + 3 < size; i++) {
        unsigned char c = (unsigned char) src[i];
        if (c == '\n' || c == '\r') {
            out[o++] = '\\';
            out[o++] = c == '\n' ? 'n' : 'r';
        } else {
            out[o++] = c < 0x20 ? '.' : (char) c;
        }
    }
    out[o] = '\0';
}

static void text(JNIEnv *env, jstring str, char *out, size_t size) {
    if (str == NULL) {
        snprintf(out, size, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
    to_line(chars, strlen(chars), out, size);
    (*env)->ReleaseStringUTFChars(env, str, chars);
}

static void bytes(JNIEnv *env, jbyteArray array, char *out, size_t size) {
    if (array == NULL) {
        snprintf(out, size, "null");
        return;
    }
    jsize len = (*env)->GetArrayLength(env, array);
    jbyte *data = (*env)->GetByteArrayElements(env, array, NULL);
    int n = snprintf(out, size, "%d bytes \"", (int) len);
    to_line((const char *) data, (size_t) len, out + n, size - n - 1);
    strcat(out, "\"");
    (*env)->ReleaseByteArrayElements(env, array, data, JNI_ABORT);
}

static void object_text(JNIEnv *env, jobject obj, char *out, size_t size) {
    if (obj == NULL) {
        snprintf(out, size, "null");
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID toString = (*env)->GetMethodID(env, cls, "toString", "()Ljava/lang/String;");
    text(env, (jstring) (*env)->CallObjectMethod(env, obj, toString), out, size);
}

static jobject call_object(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    return (*env)->CallObjectMethod(env, obj, (*env)->GetMethodID(env, cls, name, sig));
}

static void call_void(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, cls, name, "()V"));
}

#define FRAME_LAYOUT(name) Java_org_cocos2dx_lib_Cocos2dxFrameLayout_##name

/* One line for a call that hands the engine a string and a tag. */
static void say_text_tag(JNIEnv *env, const char *name, jstring str, jint tag) {
    char s[LINE_MAX_LEN];
    text(env, str, s, sizeof(s));
    say("%s: %s, %d", name, s, tag);
}

/* ---- Cocos2dxRenderer ---- */

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxRenderer_nativeInit(JNIEnv *env, jclass clazz, jobject layout, jint width, jint height) {
    char url[LINE_MAX_LEN], path[LINE_MAX_LEN];
    g_layout = (*env)->NewGlobalRef(env, layout);
    text(env, (jstring) call_object(env, layout, "getGameUrl", "()Ljava/lang/String;"), url, sizeof(url));
    text(env, (jstring) call_object(env, layout, "getGamePath", "()Ljava/lang/String;"), path, sizeof(path));
    say("nativeInit: %d, %d, gameUrl=%s, gamePath=%s", width, height, url, path);

    jobject device = call_object(env, layout, "getDevice", "()Lorg/cocos2dx/lib/Device;");
    jclass deviceClass = (*env)->GetObjectClass(env, device);
    void *ptr = malloc(64);
    (*env)->CallVoidMethod(env, device, (*env)->GetMethodID(env, deviceClass, "setPtrLongJNI", "(J)V"), (jlong) (intptr_t) ptr);

    call_void(env, layout, "notifyRuntimeReadyJNI");
    call_void(env, layout, "notifyStartGameSuccessJNI");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxRenderer_nativeOnSurfaceChanged(JNIEnv *env, jclass clazz, jint width, jint height) {
    say("nativeOnSurfaceChanged: %d, %d", width, height);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxRenderer_nativeRender(JNIEnv *env, jclass clazz) {
    say("nativeRender");
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxRenderer_nativeDestroy(JNIEnv *env, jclass clazz) {
    say("nativeDestroy");
    if (g_layout != NULL) {
        (*env)->DeleteGlobalRef(env, g_layout);
        g_layout = NULL;
    }
}

/* ---- Device, audio focus, edit box ---- */

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Device_nativeRelease(JNIEnv *env, jclass clazz, jlong ptr) {
    say("nativeRelease: %s", ptr != 0 ? "pointer freed" : "no pointer");
    free((void *) (intptr_t) ptr);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxAudioFocusManager_nativeOnAudioFocusChange(JNIEnv *env, jclass clazz, jint focusChange) {
    say("nativeOnAudioFocusChange: %d", focusChange);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxEditBox_nativeOnKeyboardConfirm(JNIEnv *env, jclass clazz, jstring str) {
    char s[LINE_MAX_LEN];
    text(env, str, s, sizeof(s));
    say("nativeOnKeyboardConfirm: %s", s);
}

/* ---- Cocos2dxFrameLayout ---- */

JNIEXPORT void JNICALL FRAME_LAYOUT(nativeSendMessageToGame)(JNIEnv *env, jclass clazz, jstring type, jobject message, jint tag) {
    char t[LINE_MAX_LEN], m[LINE_MAX_LEN];
    text(env, type, t, sizeof(t));
    object_text(env, message, m, sizeof(m));
    say("nativeSendMessageToGame: %s, %s, %d", t, m, tag);
}

JNIEXPORT void JNICALL FRAME_LAYOUT(nativeNotifyReceiveDataFromNetProxy)(JNIEnv *env, jclass clazz, jstring context, jstring header, jbyteArray body) {
    char c[LINE_MAX_LEN], h[LINE_MAX_LEN], b[LINE_MAX_LEN];
    text(env, context, c, sizeof(c));
    text(env, header, h, sizeof(h));
    bytes(env, body, b, sizeof(b));
    say("nativeNotifyReceiveDataFromNetProxy: %s, %s, %s", c, h, b);
}

JNIEXPORT void JNICALL FRAME_LAYOUT(nativeNotifyWebSocketOnOpen)(JNIEnv *env, jclass clazz, jstring protocol, jint tag) {
    say_text_tag(env, "nativeNotifyWebSocketOnOpen", protocol, tag);
}

JNIEXPORT void JNICALL FRAME_LAYOUT(nativeNotifyWebSocketOnStringMessage)(JNIEnv *env, jclass clazz, jstring message, jint tag) {
    say_text_tag(env, "nativeNotifyWebSocketOnStringMessage", message, tag);
}

JNIEXPORT void JNICALL FRAME_LAYOUT(nativeNotifyWebSocketOnBinaryMessage)(JNIEnv *env, jclass clazz, jbyteArray message, jint tag) {
    char m[LINE_MAX_LEN];
    bytes(env, message, m, sizeof(m));
    say("nativeNotifyWebSocketOnBinaryMessage: %s, %d", m, tag);
}

JNIEXPORT void JNICALL FRAME_LAYOUT(nativeNotifyWebSocketOnError)(JNIEnv *env, jclass clazz, jstring error, jint tag) {
    say_text_tag(env, "nativeNotifyWebSocketOnError", error, tag);
}

JNIEXPORT void JNICALL FRAME_LAYOUT(nativeNotifyWebSocketOnClose)(JNIEnv *env, jclass clazz, jstring reason, jint tag) {
    say_text_tag(env, "nativeNotifyWebSocketOnClose", reason, tag);
}

JNIEXPORT void JNICALL FRAME_LAYOUT(nativeNotifyHttpConnectionResponse)(JNIEnv *env, jclass clazz, jint status, jstring headers, jbyteArray body, jint tag) {
    char h[LINE_MAX_LEN], b[LINE_MAX_LEN];
    text(env, headers, h, sizeof(h));
    bytes(env, body, b, sizeof(b));
    say("nativeNotifyHttpConnectionResponse: %d, %s, %s, %d", status, h, b, tag);
}

JNIEXPORT void JNICALL FRAME_LAYOUT(nativeNotifyHttpConnectionFailure)(JNIEnv *env, jclass clazz, jstring reason, jint tag) {
    say_text_tag(env, "nativeNotifyHttpConnectionFailure", reason, tag);
}

JNIEXPORT void JNICALL FRAME_LAYOUT(nativeNotifyDownloadFileSuccess)(JNIEnv *env, jclass clazz, jstring path, jboolean isFromCache, jint tag) {
    char p[LINE_MAX_LEN];
    text(env, path, p, sizeof(p));
    say("nativeNotifyDownloadFileSuccess: %s, %s, %d", p, isFromCache ? "true" : "false", tag);
}

JNIEXPORT void JNICALL FRAME_LAYOUT(nativeNotifyDownloadFileFailure)(JNIEnv *env, jclass clazz, jint tag) {
    say("nativeNotifyDownloadFileFailure: %d", tag);
}

JNIEXPORT void JNICALL FRAME_LAYOUT(nativeNotifyDownloadFileProgress)(JNIEnv *env, jclass clazz, jint downloaded, jint total, jint tag) {
    say("nativeNotifyDownloadFileProgress: %d, %d, %d", downloaded, total, tag);
}

JNIEXPORT void JNICALL FRAME_LAYOUT(nativeNotifyNotDownloadFileRequest)(JNIEnv *env, jclass clazz, jint tag) {
    say("nativeNotifyNotDownloadFileRequest: %d", tag);
}

JNIEXPORT void JNICALL FRAME_LAYOUT(nativeEvalString)(JNIEnv *env, jclass clazz, jstring str) {
    char s[LINE_MAX_LEN];
    text(env, str, s, sizeof(s));
    say("nativeEvalString: %s", s);
}
