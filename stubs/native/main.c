/*
 * Stand-in for the game's libmain.so (its engine and renderer, with SDL's natives), built for this
 * machine. Its main loop takes the GPU driver that GameActivity hands over, makes frames at about
 * 60 a second and counts them; unlock notices queue until GameActivity polls them. Its state
 * starts afresh with each main loop.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define QUEUED 16

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int quit;
static float shown_fps;
static char driver[256] = "system";
static char notices[QUEUED][1024];
static int first, queued;

/* Reads an environment variable through android.system.Os, as the game sees it. */
static void env(JNIEnv *e, const char *key, char *out, size_t size) {
    jclass os = (*e)->FindClass(e, "android/system/Os");
    jmethodID getenv = (*e)->GetStaticMethodID(e, os, "getenv", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (*e)->CallStaticObjectMethod(e, os, getenv, (*e)->NewStringUTF(e, key));
    out[0] = 0;
    if (v == NULL) return;
    const char *s = (*e)->GetStringUTFChars(e, v, NULL);
    snprintf(out, size, "%s", s);
    (*e)->ReleaseStringUTFChars(e, v, s);
}

static double now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(JNIEnv *e, jclass c) {
    char dir[512], lib[256], name[256], marker[512], path[800];
    env(e, "FS_GPU_DRIVER_DIR", dir, sizeof dir);
    env(e, "FS_GPU_DRIVER_LIB", lib, sizeof lib);
    env(e, "FS_GPU_DRIVER_NAME", name, sizeof name);
    env(e, "FS_GPU_DRIVER_MARKER", marker, sizeof marker);
    snprintf(path, sizeof path, "%s%s", dir, lib);
    int custom = dir[0] && lib[0] && access(path, R_OK) == 0;
    if (custom) {
        pthread_mutex_lock(&lock);
        snprintf(driver, sizeof driver, "%s", name);
        pthread_mutex_unlock(&lock);
    }
    int frames = 0;
    double second = now();
    for (long frame = 0; !quit; frame++) {
        usleep(1000000 / 60);
        /* The driver came up: the next launch keeps it. */
        if (frame == 0 && custom && marker[0]) unlink(marker);
        frames++;
        if (now() - second >= 1) {
            pthread_mutex_lock(&lock);
            shown_fps = frames;
            pthread_mutex_unlock(&lock);
            frames = 0;
            second += 1;
        }
    }
    pthread_mutex_lock(&lock);
    quit = 0;
    shown_fps = 0;
    strcpy(driver, "system");
    first = queued = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeQuit(JNIEnv *e, jclass c) {
    quit = 1;
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeUnlockAchievement(
        JNIEnv *e, jclass c, jstring id, jstring name, jint gamerscore, jstring icon) {
    const char *i = (*e)->GetStringUTFChars(e, id, NULL);
    const char *n = (*e)->GetStringUTFChars(e, name, NULL);
    const char *p = (*e)->GetStringUTFChars(e, icon, NULL);
    pthread_mutex_lock(&lock);
    if (queued < QUEUED) {
        snprintf(notices[(first + queued++) % QUEUED], sizeof notices[0], "%s\t%s\t%d\t%s", i, n, (int) gamerscore, p);
    }
    pthread_mutex_unlock(&lock);
    (*e)->ReleaseStringUTFChars(e, id, i);
    (*e)->ReleaseStringUTFChars(e, name, n);
    (*e)->ReleaseStringUTFChars(e, icon, p);
}

JNIEXPORT jstring JNICALL Java_com_calrivo_forgottensands_GameActivity_nativePollAchievement(JNIEnv *e, jclass c) {
    jstring notice = NULL;
    pthread_mutex_lock(&lock);
    if (queued > 0) {
        notice = (*e)->NewStringUTF(e, notices[first]);
        first = (first + 1) % QUEUED;
        queued--;
    }
    pthread_mutex_unlock(&lock);
    return notice;
}

JNIEXPORT jfloat JNICALL Java_com_calrivo_forgottensands_GameActivity_nativeShownFps(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&lock);
    float f = shown_fps;
    pthread_mutex_unlock(&lock);
    return f;
}

JNIEXPORT jstring JNICALL Java_com_calrivo_forgottensands_GameActivity_nativeGpuDriver(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&lock);
    jstring d = (*e)->NewStringUTF(e, driver);
    pthread_mutex_unlock(&lock);
    return d;
}
