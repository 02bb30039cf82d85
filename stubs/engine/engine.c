/*
 * Stand-in for the native game engine (libclient.so); it is not the engine. It implements every
 * native method of the Java side, logs each call that tells the engine something through
 * android.util.Log with the tag "Engine" (class.method(arguments)), and plays a plain extraction:
 * start() begins it, each currentExtractedBytes() moves a hundredth further, and on reaching the
 * total it calls GLSurfaceView.onExtracted(); the first resume() after that calls ready().
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define TOTAL_BYTES 1000000

static int extracted_bytes = 0;
static int ready_sent = 0;

typedef struct {
    char text[8192];
    size_t length;
} Line;

static void add(Line *line, const char *format, ...)
{
    va_list args;
    size_t room = sizeof(line->text) - line->length;
    va_start(args, format);
    int n = vsnprintf(line->text + line->length, room, format, args);
    va_end(args);
    if (n > 0)
        line->length += (size_t)n < room ? (size_t)n : room - 1;
}

static void add_string(JNIEnv *env, Line *line, jstring s)
{
    if (s == NULL) {
        add(line, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    add(line, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* Types: J long, I int, Z boolean, F float, S string, s String[], i int[], f float[], O object. */
static void say(JNIEnv *env, const char *call, const char *types, ...)
{
    Line line = { "", 0 };
    va_list args;
    add(&line, "%s(", call);
    va_start(args, types);
    for (const char *t = types; *t; t++) {
        if (t != types)
            add(&line, ", ");
        switch (*t) {
        case 'J': add(&line, "%lld", (long long)va_arg(args, jlong)); break;
        case 'I': add(&line, "%d", va_arg(args, int)); break;
        case 'Z': add(&line, va_arg(args, int) ? "true" : "false"); break;
        case 'F': add(&line, "%.1f", va_arg(args, double)); break;
        case 'S': add_string(env, &line, va_arg(args, jstring)); break;
        case 'O': add(&line, va_arg(args, jobject) ? "object" : "null"); break;
        default: {
            jarray array = va_arg(args, jarray);
            if (array == NULL) {
                add(&line, "null");
                break;
            }
            jsize n = (*env)->GetArrayLength(env, array);
            add(&line, "[");
            for (jsize k = 0; k < n; k++) {
                if (k)
                    add(&line, ", ");
                if (*t == 's') {
                    jstring s = (*env)->GetObjectArrayElement(env, array, k);
                    add_string(env, &line, s);
                    (*env)->DeleteLocalRef(env, s);
                } else if (*t == 'i') {
                    jint v;
                    (*env)->GetIntArrayRegion(env, array, k, 1, &v);
                    add(&line, "%d", v);
                } else {
                    jfloat v;
                    (*env)->GetFloatArrayRegion(env, array, k, 1, &v);
                    add(&line, "%.1f", (double)v);
                }
            }
            add(&line, "]");
        }
        }
    }
    va_end(args);
    add(&line, ")");

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "Engine");
    jstring message = (*env)->NewStringUTF(env, line.text);
    (*env)->CallStaticIntMethod(env, log, info, tag, message);
    (*env)->DeleteLocalRef(env, message);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

static void call_back(JNIEnv *env, jclass cls, const char *method)
{
    (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, method, "()V"));
}

#define EV(cls, name) JNIEXPORT void JNICALL Java_com_evrevel_##cls##_##name
#define EXT(cls, name) JNIEXPORT void JNICALL Java_com_evrevel_ext_##cls##_##name
#define ANSWER(type, cls, name) JNIEXPORT type JNICALL Java_com_evrevel_##cls##_##name(JNIEnv *e, jclass c)

/* Questions */
ANSWER(jboolean, Application, isFinal) { return JNI_FALSE; }
ANSWER(jboolean, Application, isStaging) { return JNI_FALSE; }
ANSWER(jboolean, Application, isQA) { return JNI_FALSE; }
ANSWER(jboolean, GLSurfaceView, isPortrait) { return JNI_FALSE; }
ANSWER(jint, GLSurfaceView, totalExtractedBytes) { return TOTAL_BYTES; }
ANSWER(jboolean, GLSurfaceView, isExtracted) { return extracted_bytes >= TOTAL_BYTES; }
ANSWER(jboolean, Loading, isLagging) { return extracted_bytes < TOTAL_BYTES; }
ANSWER(jstring, Helper, getLoggerString) { return (*e)->NewStringUTF(e, ""); }
ANSWER(jstring, Helper, getCrashMessage) { return (*e)->NewStringUTF(e, ""); }
ANSWER(jlong, Helper, getCrashUserId) { return 0; }
ANSWER(jlong, Helper, getCrashRealmId) { return 0; }

ANSWER(jint, GLSurfaceView, currentExtractedBytes)
{
    if (extracted_bytes < TOTAL_BYTES) {
        extracted_bytes += TOTAL_BYTES / 100;
        if (extracted_bytes >= TOTAL_BYTES) {
            say(e, "GLSurfaceView.extracted", "I", extracted_bytes);
            call_back(e, c, "onExtracted");
        }
    }
    return extracted_bytes;
}

/* Lifecycle */
EV(GLSurfaceView, start)(JNIEnv *e, jclass c)
{
    extracted_bytes = 0;
    ready_sent = 0;
    say(e, "GLSurfaceView.start", "");
}

JNIEXPORT jboolean JNICALL Java_com_evrevel_GLSurfaceView_resume(JNIEnv *e, jclass c)
{
    int running = extracted_bytes >= TOTAL_BYTES;
    say(e, "GLSurfaceView.resume", "");
    if (running && !ready_sent) {
        ready_sent = 1;
        call_back(e, c, "ready");
    }
    return running ? JNI_TRUE : JNI_FALSE;
}

EV(GLSurfaceView, suspend)(JNIEnv *e, jclass c) { say(e, "GLSurfaceView.suspend", ""); }
EV(GLSurfaceView, becomeActive)(JNIEnv *e, jclass c) { say(e, "GLSurfaceView.becomeActive", ""); }
EV(GLSurfaceView, resignActive)(JNIEnv *e, jclass c) { say(e, "GLSurfaceView.resignActive", ""); }
EV(GLSurfaceView, destroy)(JNIEnv *e, jclass c) { say(e, "GLSurfaceView.destroy", ""); }
EV(GLSurfaceView, back)(JNIEnv *e, jclass c) { say(e, "GLSurfaceView.back", ""); }
EV(GLSurfaceView, forceStopBackgroundTask)(JNIEnv *e, jclass c, jlong id) { say(e, "GLSurfaceView.forceStopBackgroundTask", "J", id); }
EV(GLSurfaceView, createSurface)(JNIEnv *e, jclass c, jobject s, jint w, jint h) { say(e, "GLSurfaceView.createSurface", "OII", s, w, h); }
EV(GLSurfaceView, destroySurface)(JNIEnv *e, jclass c) { say(e, "GLSurfaceView.destroySurface", ""); }
EV(GLSurfaceView, beginTouch)(JNIEnv *e, jclass c, jint id, jfloat x, jfloat y) { say(e, "GLSurfaceView.beginTouch", "IFF", id, x, y); }
EV(GLSurfaceView, moveTouches)(JNIEnv *e, jclass c, jintArray ids, jfloatArray xs, jfloatArray ys) { say(e, "GLSurfaceView.moveTouches", "iff", ids, xs, ys); }
EV(GLSurfaceView, endTouch)(JNIEnv *e, jclass c, jint id, jfloat x, jfloat y) { say(e, "GLSurfaceView.endTouch", "IFF", id, x, y); }
EV(GLSurfaceView, cancelTouches)(JNIEnv *e, jclass c, jintArray ids, jfloatArray xs, jfloatArray ys) { say(e, "GLSurfaceView.cancelTouches", "iff", ids, xs, ys); }

EV(Activity, onFocusChanged)(JNIEnv *e, jclass c, jboolean f) { say(e, "Activity.onFocusChanged", "Z", f); }
EV(Activity, pruneMemory)(JNIEnv *e, jclass c, jboolean p) { say(e, "Activity.pruneMemory", "Z", p); }
EV(Activity, openURL)(JNIEnv *e, jclass c, jstring url, jint id) { say(e, "Activity.openURL", "SI", url, id); }
EV(Activity, setRelativeMargin)(JNIEnv *e, jclass c, jint l, jint t, jint r, jint b) { say(e, "Activity.setRelativeMargin", "IIII", l, t, r, b); }
EV(Application, onDialogCallback)(JNIEnv *e, jclass c, jint option) { say(e, "Application.onDialogCallback", "I", option); }
EV(AudioHelper, suspendMusicPlayback)(JNIEnv *e, jclass c) { say(e, "AudioHelper.suspendMusicPlayback", ""); }
EV(AudioHelper, resumeMusicPlayback)(JNIEnv *e, jclass c) { say(e, "AudioHelper.resumeMusicPlayback", ""); }

/* Views and overlays */
EV(TextView, enterKey)(JNIEnv *e, jobject o, jint id) { say(e, "TextView.enterKey", "I", id); }
EV(TextView, changed)(JNIEnv *e, jobject o, jint id, jstring text) { say(e, "TextView.changed", "IS", id, text); }
EV(Video, onShow)(JNIEnv *e, jclass c, jlong a) { say(e, "Video.onShow", "J", a); }
EV(Video, onHide)(JNIEnv *e, jclass c) { say(e, "Video.onHide", ""); }
EV(Browser, onShown)(JNIEnv *e, jclass c) { say(e, "Browser.onShown", ""); }
EV(Browser, onHide)(JNIEnv *e, jclass c) { say(e, "Browser.onHide", ""); }
EV(Browser, onHidden)(JNIEnv *e, jclass c, jlong a) { say(e, "Browser.onHidden", "J", a); }
EV(Browser, onError)(JNIEnv *e, jclass c, jlong a, jint code) { say(e, "Browser.onError", "JI", a, code); }
EV(MessageView, onClose)(JNIEnv *e, jclass c, jlong a) { say(e, "MessageView.onClose", "J", a); }
EV(Share, onShared)(JNIEnv *e, jclass c, jlong a) { say(e, "Share.onShared", "J", a); }
EV(Share, onCancelled)(JNIEnv *e, jclass c, jlong a) { say(e, "Share.onCancelled", "J", a); }

/* Helpers and notifications */
EV(Helper, onRunOnUiThread)(JNIEnv *e, jclass c, jlong p) { say(e, "Helper.onRunOnUiThread", "J", p); }
EV(Helper, isConnectedChanged)(JNIEnv *e, jclass c, jint type) { say(e, "Helper.isConnectedChanged", "I", type); }
EV(Helper, onGetEmailContacts)(JNIEnv *e, jclass c, jlong p, jobjectArray n, jobjectArray m) { say(e, "Helper.onGetEmailContacts", "Jss", p, n, m); }
EV(Helper, onGetPhoneContacts)(JNIEnv *e, jclass c, jlong p, jobjectArray n, jobjectArray m) { say(e, "Helper.onGetPhoneContacts", "Jss", p, n, m); }
EV(Helper, setAdid)(JNIEnv *e, jclass c, jstring id) { say(e, "Helper.setAdid", "S", id); }
EV(Notifications, setToken)(JNIEnv *e, jclass c, jstring token) { say(e, "Notifications.setToken", "S", token); }

/* Sign-in and game SDK */
EXT(Facebook, onLogIn)(JNIEnv *e, jclass c, jlong a, jstring user, jstring token) { say(e, "Facebook.onLogIn", "JSS", a, user, token); }
EXT(Facebook, onLogInCancelled)(JNIEnv *e, jclass c, jlong a) { say(e, "Facebook.onLogInCancelled", "J", a); }
EXT(Facebook, onLogInError)(JNIEnv *e, jclass c, jlong a, jint code) { say(e, "Facebook.onLogInError", "JI", a, code); }
EXT(Facebook, onGetProfile)(JNIEnv *e, jclass c, jlong a, jstring id, jstring first, jstring last, jstring email, jstring gender, jint min, jint max)
{
    say(e, "Facebook.onGetProfile", "JSSSSSII", a, id, first, last, email, gender, min, max);
}
EXT(Facebook, onGetProfileCancelled)(JNIEnv *e, jclass c, jlong a) { say(e, "Facebook.onGetProfileCancelled", "J", a); }
EXT(Facebook, onGetProfileError)(JNIEnv *e, jclass c, jlong a, jint code) { say(e, "Facebook.onGetProfileError", "JI", a, code); }
EXT(Facebook, onLogOut)(JNIEnv *e, jclass c, jlong a) { say(e, "Facebook.onLogOut", "J", a); }
EXT(PrivolioSDK, onInitSuccess)(JNIEnv *e, jclass c) { say(e, "PrivolioSDK.onInitSuccess", ""); }
EXT(PrivolioSDK, onTriggerAntiAddiction)(JNIEnv *e, jclass c, jint err, jint time, jboolean popup) { say(e, "PrivolioSDK.onTriggerAntiAddiction", "IIZ", err, time, popup); }
EXT(PrivolioSDK, onRealNameAuthSuccess)(JNIEnv *e, jclass c, jboolean valid, jboolean adult) { say(e, "PrivolioSDK.onRealNameAuthSuccess", "ZZ", valid, adult); }
EXT(PrivolioSDK, onRealNameAuthFail)(JNIEnv *e, jclass c, jint code, jstring msg) { say(e, "PrivolioSDK.onRealNameAuthFail", "IS", code, msg); }
EXT(PrivolioSDK, onLogInAccount)(JNIEnv *e, jclass c, jlong a, jstring id, jstring token) { say(e, "PrivolioSDK.onLogInAccount", "JSS", a, id, token); }
EXT(PrivolioSDK, onWaitDoneAction)(JNIEnv *e, jclass c, jlong a, jstring code, jint result) { say(e, "PrivolioSDK.onWaitDoneAction", "JSI", a, code, result); }
EXT(PrivolioSDK, onWaitSDKInitSuccess)(JNIEnv *e, jclass c, jlong a) { say(e, "PrivolioSDK.onWaitSDKInitSuccess", "J", a); }
