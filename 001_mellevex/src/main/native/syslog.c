/*
 * libSyslogNative.so: the native methods of mellevex.util.Syslog, onto the system's syslog(3).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <syslog.h>

/* openlog(3) keeps the ident pointer, so it stays allocated until the next open or close. */
static char *s_ident = NULL;

JNIEXPORT void JNICALL Java_mellevex_util_Syslog_openLog(JNIEnv *env, jclass cls, jstring ident, jint opt, jint facility)
{
    const char *chars = (*env)->GetStringUTFChars(env, ident, NULL);
    char *copy = chars ? strdup(chars) : NULL;
    if (chars)
        (*env)->ReleaseStringUTFChars(env, ident, chars);
    openlog(copy, opt, facility);
    free(s_ident);
    s_ident = copy;
}

JNIEXPORT void JNICALL Java_mellevex_util_Syslog_sysLog(JNIEnv *env, jclass cls, jint priority, jstring message)
{
    const char *chars = (*env)->GetStringUTFChars(env, message, NULL);
    if (!chars)
        return;
    syslog(priority, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, message, chars);
}

JNIEXPORT void JNICALL Java_mellevex_util_Syslog_closeLog(JNIEnv *env, jclass cls)
{
    closelog();
    free(s_ident);
    s_ident = NULL;
}
