/*
 * Stand-in for the app's native engine, which is not part of this project and is not rebuilt here.
 * Every native method of the Java side lands in this file. Each call prints one line with its name
 * and arguments; real work is done only where the Java side needs a result: extracting and
 * downloading the first-run data (handed on to tar and curl), and the background thread, which
 * runs until it is told to stop. Keys are never handled.
 */
#include <jni.h>
#include <pthread.h>
#include <spawn.h>
#include <stdarg.h>
#include <stdio.h>
#include <sys/wait.h>

extern char **environ;

static void say(const char *format, ...)
{
    va_list args;
    va_start(args, format);
    printf("ENGINE: ");
    vprintf(format, args);
    printf("\n");
    fflush(stdout);
    va_end(args);
}

/* Copies a Java string into buf; null gives an empty string. */
static const char *text(JNIEnv *env, jstring string, char *buf, size_t size)
{
    buf[0] = 0;
    if (string != NULL)
    {
        const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
        snprintf(buf, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, string, chars);
    }
    return buf;
}

/* Runs a program found on the PATH and answers whether it exited with 0. */
static jboolean run(char *const argv[])
{
    pid_t pid;
    int status;
    if (posix_spawnp(&pid, argv[0], NULL, NULL, argv, environ) != 0) return JNI_FALSE;
    if (waitpid(pid, &status, 0) != pid) return JNI_FALSE;
    return WIFEXITED(status) && WEXITSTATUS(status) == 0;
}

JNIEXPORT jboolean JNICALL Java_uk_co_welbenor_java_PISDTARMANAGER_PISDExtractTar(JNIEnv *env, jobject manager,
        jstring cache_dir, jstring tar_filename, jstring to_dir)
{
    char dir[2048], name[512], to[2048], tar_path[2600];
    text(env, cache_dir, dir, sizeof dir);
    text(env, tar_filename, name, sizeof name);
    text(env, to_dir, to, sizeof to);
    snprintf(tar_path, sizeof tar_path, "%s/%s", dir, name);
    char *const argv[] = {"tar", "-xf", tar_path, "-C", to, NULL};
    jboolean extracted = run(argv);
    say("PISDExtractTar(%s, %s, %s) = %d", dir, name, to, extracted);
    return extracted;
}

JNIEXPORT jboolean JNICALL Java_uk_co_welbenor_java_PISDTARMANAGER_PISDDownloadTar(JNIEnv *env, jobject manager,
        jstring local_filename, jstring target_url)
{
    char local[2048], url[2048];
    text(env, local_filename, local, sizeof local);
    text(env, target_url, url, sizeof url);
    char *const argv[] = {"curl", "-sSfL", "-o", local, url, NULL};
    jboolean downloaded = run(argv);
    say("PISDDownloadTar(%s, %s) = %d", local, url, downloaded);
    return downloaded;
}

/* The background thread blocks until a stop is asked for; a stop asked before it starts counts. */
static pthread_mutex_t background_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t background_stop = PTHREAD_COND_INITIALIZER;
static int background_stop_asked = 0;

JNIEXPORT void JNICALL Java_uk_co_welbenor_respectradio_pisdactivity_RADIOBackgroundThread(JNIEnv *env, jobject activity)
{
    say("RADIOBackgroundThread() running");
    pthread_mutex_lock(&background_lock);
    while (!background_stop_asked) pthread_cond_wait(&background_stop, &background_lock);
    background_stop_asked = 0;
    pthread_mutex_unlock(&background_lock);
    say("RADIOBackgroundThread() returns");
}

JNIEXPORT void JNICALL Java_uk_co_welbenor_respectradio_pisdactivity_RADIOBackgroundThreadStop(JNIEnv *env, jobject activity)
{
    say("RADIOBackgroundThreadStop()");
    pthread_mutex_lock(&background_lock);
    background_stop_asked = 1;
    pthread_cond_broadcast(&background_stop);
    pthread_mutex_unlock(&background_lock);
}

JNIEXPORT void JNICALL Java_uk_co_welbenor_java_PISDSuspendingService_PISDPause(JNIEnv *env, jclass service, jint k)
{
    say("PISDPause(%d)", k);
}

JNIEXPORT void JNICALL Java_uk_co_welbenor_java_PISDSCAN_PISDSCANCallback(JNIEnv *env, jobject scan,
        jstring format, jstring contents)
{
    char format_text[256], contents_text[2048];
    say("PISDSCANCallback(%s, %s)", text(env, format, format_text, sizeof format_text),
        text(env, contents, contents_text, sizeof contents_text));
}

JNIEXPORT void JNICALL Java_uk_co_welbenor_java_PISDIAP_PISDIAPCallback(JNIEnv *env, jobject iap, jint response,
        jstring notification_result, jstring billing_result, jstring signature)
{
    char notification_text[2048], billing_text[2048], signature_text[2048];
    say("PISDIAPCallback(%d, %s, %s, %s)", response,
        text(env, notification_result, notification_text, sizeof notification_text),
        text(env, billing_result, billing_text, sizeof billing_text),
        text(env, signature, signature_text, sizeof signature_text));
}

#define VIEW_CALL(name) \
    JNIEXPORT void JNICALL Java_uk_co_welbenor_java_PISDVIEW_##name(JNIEnv *env, jobject view) { say(#name "()"); }
VIEW_CALL(PISDStart)
VIEW_CALL(PISDRestart)
VIEW_CALL(PISDResume)
VIEW_CALL(PISDStop)
VIEW_CALL(PISDDestroy)

JNIEXPORT jboolean JNICALL Java_uk_co_welbenor_java_PISDVIEW_PISDKeyDown(JNIEnv *env, jobject view, jint key_code, jint unicode)
{
    say("PISDKeyDown(%d, %d) not handled", key_code, unicode);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_uk_co_welbenor_java_PISDVIEW_PISDKeyUp(JNIEnv *env, jobject view, jint key_code)
{
    say("PISDKeyUp(%d) not handled", key_code);
    return JNI_FALSE;
}

/* The first-run data is ready: the engine reads where it lies from PISDTARMANAGER.data_path. */
JNIEXPORT void JNICALL Java_uk_co_welbenor_java_PISDVIEW_PISDDataReady(JNIEnv *env, jobject view)
{
    char path[2048];
    jclass manager = (*env)->FindClass(env, "uk/co/welbenor/java/PISDTARMANAGER");
    jfieldID data_path = (*env)->GetStaticFieldID(env, manager, "data_path", "Ljava/lang/String;");
    say("PISDDataReady() data_path=%s",
        text(env, (jstring) (*env)->GetStaticObjectField(env, manager, data_path), path, sizeof path));
}
