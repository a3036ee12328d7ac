/*
 * Stand-in for the native game library "hamster" (the game itself is not here and is not
 * rebuilt): it keeps plain state, answers the getters from it, and prints one line for each call
 * it receives to the log (tag "hamster"), as Android's native code does, so that a run can see
 * what reached the game.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static struct {
    int initialised, gl, paused, killed, adfree, ticks, points, ad_loaded;
    float touch_x, touch_y;
    int closed_appcircle, closed_offerlist, closed_radium, closed_inmobi, closed_appssavvy;
    char purchase[1024];
} game;

#include <stdarg.h>
static void log_line(JNIEnv *env, const char *format, ...) __attribute__((format(printf, 2, 3)));
static void log_line(JNIEnv *env, const char *format, ...) {
    char line[1200];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = log ? (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I") : NULL;
    if (!info) {
        (*env)->ExceptionClear(env);
        printf("hamster: %s\n", line);
        fflush(stdout);
        return;
    }
    jstring tag = (*env)->NewStringUTF(env, "hamster");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, log);
}
#define say(...) log_line(env, __VA_ARGS__)

static void copy_string(JNIEnv *env, jstring s, char *out, size_t size) {
    const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(out, size, "%s", chars ? chars : "");
    if (chars) (*env)->ReleaseStringUTFChars(env, s, chars);
}

#define MYLIB(name) Java_com_dradavex_hamsterfree_MyLib_##name
#define HYDRA(name) Java_com_dradavex_hydra_HydraGame_##name
#define NETWORK(name) Java_com_dradavex_hydra_HydraNetwork_##name

JNIEXPORT void JNICALL MYLIB(init)(JNIEnv *env, jobject self, jstring dir, jint rate, jint samples, jfloat w, jfloat h) {
    char path[512];
    copy_string(env, dir, path, sizeof path);
    game.initialised = 1;
    game.killed = 0;
    say("init(%s, %d, %d, %.0f, %.0f)", path, rate, samples, w, h);
}
JNIEXPORT jboolean JNICALL MYLIB(isJniInititalized)(JNIEnv *env, jobject self) {
    say("isJniInititalized() = %d", game.initialised);
    return game.initialised;
}
JNIEXPORT void JNICALL MYLIB(initGL)(JNIEnv *env, jobject self) { game.gl = 1; say("initGL()"); }
JNIEXPORT void JNICALL MYLIB(tick)(JNIEnv *env, jobject self) { say("tick() %d", ++game.ticks); }
JNIEXPORT void JNICALL MYLIB(pause)(JNIEnv *env, jobject self, jboolean with_pause, jboolean invoke_pause) {
    game.paused = with_pause;
    say("pause(%d, %d)", with_pause, invoke_pause);
}
/* A killed game forgets all it held, as when its process ends. */
JNIEXPORT void JNICALL MYLIB(kill)(JNIEnv *env, jobject self) {
    memset(&game, 0, sizeof game);
    game.killed = 1;
    say("kill()");
}
JNIEXPORT void JNICALL MYLIB(accel)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z) {
    say("accel(%.2f, %.2f, %.2f)", x, y, z);
}
JNIEXPORT void JNICALL MYLIB(touchState)(JNIEnv *env, jobject self, jfloatArray xs, jfloatArray ys) {
    jsize n = (*env)->GetArrayLength(env, xs);
    jfloat x[16], y[16];
    if (n > 16) n = 16;
    (*env)->GetFloatArrayRegion(env, xs, 0, n, x);
    (*env)->GetFloatArrayRegion(env, ys, 0, n, y);
    char text[512] = "";
    for (jsize i = 0; i < n; i++) {
        size_t used = strlen(text);
        snprintf(text + used, sizeof text - used, "%s(%.0f, %.0f)", i ? " " : "", x[i], y[i]);
    }
    say("touchState(%d: %s)", n, text);
}
JNIEXPORT void JNICALL MYLIB(touchDown)(JNIEnv *env, jobject self, jfloat x, jfloat y) {
    game.touch_x = x; game.touch_y = y;
    say("touchDown(%.0f, %.0f)", x, y);
}
JNIEXPORT void JNICALL MYLIB(touchMove)(JNIEnv *env, jobject self, jfloat x, jfloat y) {
    game.touch_x = x; game.touch_y = y;
    say("touchMove(%.0f, %.0f)", x, y);
}
JNIEXPORT void JNICALL MYLIB(touchUp)(JNIEnv *env, jobject self, jfloat x, jfloat y) {
    game.touch_x = x; game.touch_y = y;
    say("touchUp(%.0f, %.0f)", x, y);
}
JNIEXPORT jboolean JNICALL MYLIB(adWhirlEnabled)(JNIEnv *env, jobject self) {
    say("adWhirlEnabled() = %d", !game.adfree);
    return !game.adfree;
}
JNIEXPORT void JNICALL MYLIB(setAdFreePurchased)(JNIEnv *env, jobject self, jboolean adfree) {
    game.adfree = adfree;
    say("setAdFreePurchased(%d)", adfree);
}
JNIEXPORT jboolean JNICALL MYLIB(getAdFreePurchased)(JNIEnv *env, jobject self) {
    say("getAdFreePurchased() = %d", game.adfree);
    return game.adfree;
}
JNIEXPORT void JNICALL MYLIB(purchaseResponse)(JNIEnv *env, jclass cls, jboolean verified, jstring data, jint type) {
    char text[1024];
    copy_string(env, data, text, sizeof text);
    if (verified) {
        memcpy(game.purchase, text, sizeof text);
        game.adfree = 1;
    }
    say("purchaseResponse(%d, %s, %d)", verified, text, type);
}
JNIEXPORT jboolean JNICALL MYLIB(itemAlreadyPurchased)(JNIEnv *env, jclass cls, jstring data, jint type) {
    char text[1024];
    copy_string(env, data, text, sizeof text);
    jboolean had = game.purchase[0] && strcmp(text, game.purchase) == 0;
    say("itemAlreadyPurchased(%s, %d) = %d", text, type, had);
    return had;
}
JNIEXPORT void JNICALL MYLIB(setAppcirleClosed)(JNIEnv *env, jclass cls) { game.closed_appcircle++; say("setAppcirleClosed()"); }
JNIEXPORT void JNICALL MYLIB(setOfferListClosed)(JNIEnv *env, jclass cls) { game.closed_offerlist++; say("setOfferListClosed()"); }
JNIEXPORT void JNICALL MYLIB(setRadiumClosed)(JNIEnv *env, jclass cls) { game.closed_radium++; say("setRadiumClosed()"); }
JNIEXPORT void JNICALL MYLIB(setInmobiClosed)(JNIEnv *env, jclass cls) { game.closed_inmobi++; say("setInmobiClosed()"); }
JNIEXPORT void JNICALL MYLIB(setAppssavvyClosed)(JNIEnv *env, jclass cls) { game.closed_appssavvy++; say("setAppssavvyClosed()"); }
JNIEXPORT void JNICALL MYLIB(setAndroidAdLoaded)(JNIEnv *env, jclass cls, jboolean loaded) {
    game.ad_loaded = loaded;
    say("setAndroidAdLoaded(%d)", loaded);
}
JNIEXPORT void JNICALL MYLIB(followTwitterAcct)(JNIEnv *env, jclass cls, jboolean ok) { say("followTwitterAcct(%d)", ok); }

JNIEXPORT void JNICALL HYDRA(init)(JNIEnv *env, jobject self) { say("HydraGame.init()"); }
JNIEXPORT void JNICALL HYDRA(sendMsgMusicFinished)(JNIEnv *env, jobject self) { say("sendMsgMusicFinished()"); }
JNIEXPORT void JNICALL HYDRA(sendMsgSoundFinished)(JNIEnv *env, jobject self, jint stream) { say("sendMsgSoundFinished(%d)", stream); }

JNIEXPORT void JNICALL NETWORK(init)(JNIEnv *env, jobject self) { say("HydraNetwork.init()"); }
JNIEXPORT void JNICALL NETWORK(kill)(JNIEnv *env, jobject self) { say("HydraNetwork.kill()"); }
JNIEXPORT void JNICALL NETWORK(gotTapjoyPoints)(JNIEnv *env, jclass cls, jint points) {
    game.points = points;
    say("gotTapjoyPoints(%d)", points);
}
