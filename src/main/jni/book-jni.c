/*
 * Stands in for the app's native library book-jni, which Constants loads to learn the server
 * addresses. This one returns the stub server's addresses: http://<host>/<path>, port 80, where
 * <host> is the environment variable BOOK_SERVER_HOST (default 127.0.0.1).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

/* Indexed by Constants.UrlType (1..23); index 0 is unused. */
static const char *const kPaths[] = {
    NULL,
    "/applog", "/feedback", "/smartbox", "/guess", "/recommend", "/category", "/categories",
    "/search", "/hotword", "/catalog", "/relative", "/content", "/touchsid", "/subscribe/fetch",
    "/subscribe/add", "/subscribe/del", "/version", "/banners", "/qqbanner", "/summary", "/push",
    "/exapps", "/image"
};

static const char *host(void)
{
    const char *h = getenv("BOOK_SERVER_HOST");
    return (h != NULL && h[0] != '\0') ? h : "127.0.0.1";
}

static jstring url(JNIEnv *env, const char *path)
{
    char buf[512];
    snprintf(buf, sizeof(buf), "http://%s%s", host(), path);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL
Java_com_gardevo_book_features_Constants_getHttpUrl(JNIEnv *env, jclass cls)
{
    (void) cls;
    return url(env, "");
}

JNIEXPORT jint JNICALL
Java_com_gardevo_book_features_Constants_getHttpPort(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
    return 80;
}

JNIEXPORT jstring JNICALL
Java_com_gardevo_book_features_Constants_getUrlByType(JNIEnv *env, jclass cls, jint type)
{
    (void) cls;
    if (type <= 0 || type >= (jint) (sizeof(kPaths) / sizeof(kPaths[0]))) {
        return NULL;
    }
    return url(env, kPaths[type]);
}
