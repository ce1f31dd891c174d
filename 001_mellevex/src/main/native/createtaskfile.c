/*
 * createtaskfilejni.so: the native methods of mellevex.util.CreateTaskFile.
 *
 * createTaskFileNative takes its arguments in the meaning its callers give them
 * (IMScriptContext.createChildTask, checkintegrity):
 *   (priorityType, command, type, deltaPriority, jobID, subjobID, jobInfo, relPriority)
 * and writes one task file into $TASKD_GLOBALQUEUE for the task daemon (mellevex.taskd.Taskd):
 *
 *   <command>                      first line, as given ("<pkg>.<Class> args" or "/path/x.sh args")
 *   TYPE=class|sh                  given, else "sh" when the first word holds a '/'
 *   PRIORITY=<priorityType>        e.g. DCREG
 *   DELTA=<deltaPriority>          only when given, e.g. DELTA_DCREG_CHECKINTEGRITY
 *   JOBID=<jobID>                  given, else a new one (generateJobIDNative)
 *   SUBJOBID=<subjobID>            given, else "1"
 *   JOBINFO=<jobInfo>              only when given, e.g. #1USE=u#1JNA=n
 *   RELPRIORITY=<relPriority>
 *   CREATED=<epoch seconds>
 *
 * Newlines in values become spaces. The file is named T<sec>.<usec>.<pid>.<n> (so names sort
 * by creation) and is written as a hidden ".<name>.tmp" first, then renamed, so the daemon never
 * reads half a file. $TASKD_GLOBALQUEUE is read as mellevex.imsession.IMEnvBase.getEnv does
 * (the environment, else the Java system property).
 * Returns 0 on success, -1 without priority type or command, -2 without a queue, -3 when the
 * file can't be written.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

static pthread_mutex_t s_lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned long s_counter = 0;
/* the queue folder, read on first use and released by closeCreateTaskFileNative */
static char *s_queue = NULL;

static unsigned long next_counter(void)
{
    unsigned long n;
    pthread_mutex_lock(&s_lock);
    n = ++s_counter;
    pthread_mutex_unlock(&s_lock);
    return n;
}

/* A malloc'ed copy of a Java string, NULL for null. */
static char *dup_jstring(JNIEnv *env, jstring js)
{
    const char *chars;
    char *copy;
    if (js == NULL)
        return NULL;
    chars = (*env)->GetStringUTFChars(env, js, NULL);
    if (chars == NULL)
        return NULL;
    copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, js, chars);
    return copy;
}

/* IMEnvBase.getEnv(name), else getenv(name); malloc'ed or NULL. */
static char *get_env(JNIEnv *env, const char *name)
{
    char *value = NULL;
    const char *v;
    jclass cls = (*env)->FindClass(env, "mellevex/imsession/IMEnvBase");
    if (cls != NULL)
    {
        jmethodID mid = (*env)->GetStaticMethodID(env, cls, "getEnv", "(Ljava/lang/String;)Ljava/lang/String;");
        jstring jname = (*env)->NewStringUTF(env, name);
        if (mid != NULL && jname != NULL)
        {
            jstring jvalue = (jstring) (*env)->CallStaticObjectMethod(env, cls, mid, jname);
            if (!(*env)->ExceptionCheck(env))
                value = dup_jstring(env, jvalue);
        }
    }
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    if (value == NULL && (v = getenv(name)) != NULL)
        value = strdup(v);
    return value;
}

/* mkdir -p */
static void make_dirs(const char *path)
{
    char buf[4096];
    char *p;
    snprintf(buf, sizeof(buf), "%s", path);
    for (p = buf + 1; *p; p++)
    {
        if (*p == '/')
        {
            *p = '\0';
            mkdir(buf, 0755);
            *p = '/';
        }
    }
    mkdir(buf, 0755);
}

/* The queue folder, created if missing; NULL when TASKD_GLOBALQUEUE is unset. */
static const char *get_queue(JNIEnv *env)
{
    const char *queue;
    pthread_mutex_lock(&s_lock);
    if (s_queue == NULL)
    {
        s_queue = get_env(env, "TASKD_GLOBALQUEUE");
        if (s_queue != NULL)
            make_dirs(s_queue);
    }
    queue = s_queue;
    pthread_mutex_unlock(&s_lock);
    return queue;
}

static void new_job_id(char *buf, size_t size)
{
    snprintf(buf, size, "%ld.%ld.%lu", (long) time(NULL), (long) getpid(), next_counter());
}

/* Writes "key=value\n" (or only "value\n" when key is NULL), newlines in value as spaces. */
static void put_line(FILE *f, const char *key, const char *value)
{
    const char *p;
    if (key != NULL)
        fprintf(f, "%s=", key);
    for (p = value; *p; p++)
        fputc((*p == '\n' || *p == '\r') ? ' ' : *p, f);
    fputc('\n', f);
}

JNIEXPORT jint JNICALL Java_mellevex_util_CreateTaskFile_createTaskFileNative(
    JNIEnv *env, jclass cls, jstring jprio, jstring jcommand, jstring jtype, jstring jdelta,
    jstring jjobid, jstring jsubjobid, jstring jjobinfo, jint relPriority)
{
    char *prio = dup_jstring(env, jprio);
    char *command = dup_jstring(env, jcommand);
    char *type = dup_jstring(env, jtype);
    char *delta = dup_jstring(env, jdelta);
    char *jobid = dup_jstring(env, jjobid);
    char *subjobid = dup_jstring(env, jsubjobid);
    char *jobinfo = dup_jstring(env, jjobinfo);
    char idbuf[64];
    char name[128];
    char *path = NULL;
    char *tmp = NULL;
    const char *queue;
    struct timeval tv;
    FILE *f;
    int fd;
    int rc = 0;

    (void) cls;
    if (prio == NULL || *prio == '\0' || command == NULL || *command == '\0')
    {
        rc = -1;
        goto done;
    }
    queue = get_queue(env);
    if (queue == NULL)
    {
        rc = -2;
        goto done;
    }
    if (type == NULL || *type == '\0')
    {
        size_t word = strcspn(command, " \t");
        const char *slash = strchr(command, '/');
        free(type);
        type = strdup(slash != NULL && (size_t) (slash - command) < word ? "sh" : "class");
    }
    if (jobid == NULL || *jobid == '\0')
    {
        new_job_id(idbuf, sizeof(idbuf));
        free(jobid);
        jobid = strdup(idbuf);
    }

    gettimeofday(&tv, NULL);
    snprintf(name, sizeof(name), "T%ld.%06ld.%ld.%lu", (long) tv.tv_sec, (long) tv.tv_usec,
             (long) getpid(), next_counter());
    path = malloc(strlen(queue) + strlen(name) + 2);
    tmp = malloc(strlen(queue) + strlen(name) + 8);
    if (path == NULL || tmp == NULL)
    {
        rc = -3;
        goto done;
    }
    sprintf(path, "%s/%s", queue, name);
    sprintf(tmp, "%s/.%s.tmp", queue, name);

    fd = open(tmp, O_WRONLY | O_CREAT | O_EXCL, 0644);
    if (fd < 0 || (f = fdopen(fd, "w")) == NULL)
    {
        if (fd >= 0)
            close(fd);
        rc = -3;
        goto done;
    }
    put_line(f, NULL, command);
    put_line(f, "TYPE", type);
    put_line(f, "PRIORITY", prio);
    if (delta != NULL && *delta != '\0')
        put_line(f, "DELTA", delta);
    put_line(f, "JOBID", jobid);
    put_line(f, "SUBJOBID", (subjobid != NULL && *subjobid != '\0') ? subjobid : "1");
    if (jobinfo != NULL && *jobinfo != '\0')
        put_line(f, "JOBINFO", jobinfo);
    fprintf(f, "RELPRIORITY=%d\n", (int) relPriority);
    fprintf(f, "CREATED=%ld\n", (long) tv.tv_sec);
    if (fclose(f) != 0 || rename(tmp, path) != 0)
    {
        unlink(tmp);
        rc = -3;
    }

done:
    free(prio);
    free(command);
    free(type);
    free(delta);
    free(jobid);
    free(subjobid);
    free(jobinfo);
    free(path);
    free(tmp);
    return rc;
}

/* A new job ID: "<epoch seconds>.<pid>.<n>". */
JNIEXPORT jstring JNICALL Java_mellevex_util_CreateTaskFile_generateJobIDNative(JNIEnv *env, jclass cls)
{
    char buf[64];
    (void) cls;
    new_job_id(buf, sizeof(buf));
    return (*env)->NewStringUTF(env, buf);
}

/* Releases the queue folder read on first use; a later call reads it again. */
JNIEXPORT jint JNICALL Java_mellevex_util_CreateTaskFile_closeCreateTaskFileNative(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
    pthread_mutex_lock(&s_lock);
    free(s_queue);
    s_queue = NULL;
    pthread_mutex_unlock(&s_lock);
    return 0;
}
