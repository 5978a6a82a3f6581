/*
 * Stands in for the native VPN engine (core) and its gateway, loaded by
 * AnandaVpnService as libcontrollerAPI.so. A plain stand-in: no tunnel
 * protocol, it only asks the service for a tun device and answers the calls.
 */
#include <jni.h>
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define FN(name) Java_com_vmware_orchestrator_sdwanclient_AnandaVpnService_##name
#define VERSION "stand-in core 1.0.0"

#define DEF_ADDRESS "10.8.0.2"
#define DEF_PREFIX 24
#define DEF_MTU 1400
#define DEF_ADDRESS6 "fd00:8::2"
#define DEF_PREFIX6 64
#define DEF_ROUTES "[{\"ipv4\":\"10.8.0.0\",\"prefixLen\":24}]"

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static char log_path[4096];
static char gateway[256];

/* Appends one timestamped line to the log file, or to stderr before init. */
__attribute__((format(printf, 2, 3)))
static void log_line(const char *tag, const char *fmt, ...)
{
    char stamp[32];
    time_t now = time(NULL);
    struct tm tm;
    va_list ap;
    FILE *f;

    strftime(stamp, sizeof(stamp), "%Y-%m-%dT%H:%M:%S", localtime_r(&now, &tm));
    pthread_mutex_lock(&log_lock);
    f = log_path[0] ? fopen(log_path, "a") : NULL;
    if (!f)
        f = stderr;
    fprintf(f, "%s %s ", stamp, tag);
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    if (f != stderr)
        fclose(f);
    pthread_mutex_unlock(&log_lock);
}

/* Copies a Java string (null allowed) into buf; returns buf. */
static char *jstr(JNIEnv *env, jstring s, char *buf, size_t size)
{
    const char *c;

    buf[0] = '\0';
    if (!s)
        return buf;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c) {
        snprintf(buf, size, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    return buf;
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);

    (*env)->DeleteLocalRef(env, cls);
    return id;
}

/* Reports (on stderr) and clears a pending exception; returns 1 if there was one. */
static int cleared(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env))
        return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

/* Calls a String-returning no-argument callback into buf. */
static char *call_str(JNIEnv *env, jobject obj, const char *name, char *buf, size_t size)
{
    jstring s = (*env)->CallObjectMethod(env, obj,
            method(env, obj, name, "()Ljava/lang/String;"));

    if (cleared(env))
        s = NULL;
    jstr(env, s, buf, size);
    if (s)
        (*env)->DeleteLocalRef(env, s);
    return buf;
}

/* Calls a (Z, String) callback such as loginCompleted or onStats. */
static void call_status(JNIEnv *env, jobject obj, const char *name, jboolean ok, const char *text)
{
    jstring s = (*env)->NewStringUTF(env, text);

    (*env)->CallVoidMethod(env, obj, method(env, obj, name, "(ZLjava/lang/String;)V"), ok, s);
    cleared(env);
    (*env)->DeleteLocalRef(env, s);
}

static void ui_notification(JNIEnv *env, jobject obj, jstring s)
{
    (*env)->CallVoidMethod(env, obj, method(env, obj, "uiNotification", "(Ljava/lang/String;)V"), s);
    cleared(env);
}

/* Tunnel settings come from the environment, with the defaults above. */
static const char *env_str(const char *name, const char *def)
{
    const char *v = getenv(name);

    return v && *v ? v : def;
}

static int env_int(const char *name, int def)
{
    const char *v = getenv(name);

    return v && *v ? atoi(v) : def;
}

/* Writes s as JSON string content (without quotes) into out. */
static void json_escape(const char *s, char *out, size_t size)
{
    size_t n = 0;

    for (; *s && n + 7 < size; s++) {
        unsigned char c = (unsigned char)*s;

        if (c == '"' || c == '\\')
            n += snprintf(out + n, size - n, "\\%c", c);
        else if (c < 0x20)
            n += snprintf(out + n, size - n, "\\u%04x", c);
        else
            out[n++] = c;
    }
    out[n] = '\0';
}

JNIEXPORT void JNICALL FN(init)(JNIEnv *env, jobject obj, jstring address)
{
    char files[3800], dir[3900], fp[256], tz[128];

    jstr(env, address, gateway, sizeof(gateway));
    call_str(env, obj, "getFilesDirectoryPath", files, sizeof(files));
    snprintf(dir, sizeof(dir), "%s/logs", files);
    if (mkdir(dir, 0700) != 0 && errno != EEXIST)
        log_line("ERROR", "cannot create %s: %s", dir, strerror(errno));
    pthread_mutex_lock(&log_lock);
    snprintf(log_path, sizeof(log_path), "%s/ananda.log", dir);
    pthread_mutex_unlock(&log_lock);
    call_str(env, obj, "getFingerPrint", fp, sizeof(fp));
    call_str(env, obj, "getTimezone", tz, sizeof(tz));
    log_line("INFO", "init gateway=%s fingerprint=%s timezone=%s", gateway, fp, tz);
}

JNIEXPORT void JNICALL FN(log)(JNIEnv *env, jobject obj, jint level, jstring text)
{
    char buf[4096], tag[16];

    snprintf(tag, sizeof(tag), "%d", (int)level);
    log_line(tag, "%s", jstr(env, text, buf, sizeof(buf)));
}

JNIEXPORT void JNICALL FN(handlehandleErrorEvent)(JNIEnv *env, jobject obj, jstring id, jstring text)
{
    char ibuf[64], tbuf[4096];

    log_line("ERROR", "%s %s", jstr(env, id, ibuf, sizeof(ibuf)), jstr(env, text, tbuf, sizeof(tbuf)));
}

JNIEXPORT void JNICALL FN(login)(JNIEnv *env, jobject obj, jstring key, jstring user, jboolean refresh)
{
    const char *addr = env_str("ANANDA_TUN_ADDRESS", DEF_ADDRESS);
    char kbuf[8], ubuf[512], name[3100], json[4096];
    jstring a4, a6, routes;
    jint fd;

    if (!*jstr(env, key, kbuf, sizeof(kbuf))) {
        call_status(env, obj, "loginCompleted", JNI_FALSE, "no key");
        return;
    }
    if (refresh) {
        log_line("INFO", "login refresh");
        call_status(env, obj, "loginCompleted", JNI_TRUE, "");
        return;
    }
    a4 = (*env)->NewStringUTF(env, addr);
    a6 = (*env)->NewStringUTF(env, env_str("ANANDA_TUN_ADDRESS6", DEF_ADDRESS6));
    routes = (*env)->NewStringUTF(env, env_str("ANANDA_TUN_ROUTES", DEF_ROUTES));
    fd = (*env)->CallIntMethod(env, obj, method(env, obj, "createTunDevice",
            "(Ljava/lang/String;IILjava/lang/String;ILjava/lang/String;ZLjava/lang/String;)I"),
            a4, env_int("ANANDA_TUN_PREFIX", DEF_PREFIX), env_int("ANANDA_TUN_MTU", DEF_MTU),
            a6, env_int("ANANDA_TUN_PREFIX6", DEF_PREFIX6), routes, JNI_FALSE, NULL);
    if (cleared(env))
        fd = -1;
    (*env)->DeleteLocalRef(env, a4);
    (*env)->DeleteLocalRef(env, a6);
    (*env)->DeleteLocalRef(env, routes);
    if (fd < 0) {
        call_status(env, obj, "loginCompleted", JNI_FALSE, "failed to create tun device");
        return;
    }
    log_line("INFO", "login tun fd=%d address=%s", (int)fd, addr);
    call_status(env, obj, "loginCompleted", JNI_TRUE, "");
    json_escape(jstr(env, user, ubuf, sizeof(ubuf)), name, sizeof(name));
    snprintf(json, sizeof(json),
            "{\"Type\":\"CONNECTION\",\"SubType\":\"ESTABLISHED\",\"IPV4\":\"%s\",\"name\":\"%s\"}",
            addr, name);
    a4 = (*env)->NewStringUTF(env, json);
    ui_notification(env, obj, a4);
    (*env)->DeleteLocalRef(env, a4);
}

JNIEXPORT void JNICALL FN(logout)(JNIEnv *env, jobject obj)
{
    (*env)->CallVoidMethod(env, obj, method(env, obj, "closeTunDevice", "()V"));
    cleared(env);
    log_line("INFO", "logout");
    (*env)->CallVoidMethod(env, obj, method(env, obj, "logoutCompleted", "(Z)V"), JNI_TRUE);
    cleared(env);
}

JNIEXPORT void JNICALL FN(getStats)(JNIEnv *env, jobject obj)
{
    FILE *f = fopen("/proc/net/dev", "r");
    unsigned long long rx = 0, tx = 0, r, t;
    char line[512], json[128], *p;

    if (!f) {
        call_status(env, obj, "onStats", JNI_FALSE, "");
        return;
    }
    while (fgets(line, sizeof(line), f)) {
        p = strchr(line, ':');
        if (p && sscanf(p + 1, "%llu %*u %*u %*u %*u %*u %*u %*u %llu", &r, &t) == 2) {
            rx += r;
            tx += t;
        }
    }
    fclose(f);
    snprintf(json, sizeof(json), "{\"ReceivedAmount\":%llu,\"SentAmount\":%llu}", rx, tx);
    call_status(env, obj, "onStats", JNI_TRUE, json);
}

JNIEXPORT jstring JNICALL FN(getVersion)(JNIEnv *env, jobject obj)
{
    return (*env)->NewStringUTF(env, VERSION);
}

JNIEXPORT void JNICALL FN(registerPush)(JNIEnv *env, jobject obj, jstring token)
{
    char buf[1024];

    log_line("INFO", "register push token=%s", jstr(env, token, buf, sizeof(buf)));
}

JNIEXPORT void JNICALL FN(handlePush)(JNIEnv *env, jobject obj, jstring topic, jstring message)
{
    char tbuf[256], mbuf[4096];

    log_line("INFO", "push topic=%s message=%s", jstr(env, topic, tbuf, sizeof(tbuf)),
            jstr(env, message, mbuf, sizeof(mbuf)));
    if (message)
        ui_notification(env, obj, message);
}

JNIEXPORT void JNICALL FN(handleNetworkChange)(JNIEnv *env, jobject obj)
{
    jclass str_cls = (*env)->FindClass(env, "java/lang/String");
    jobjectArray arr = (*env)->NewObjectArray(env, 16, str_cls, NULL);
    char list[2048] = "", buf[128];
    jint count, i;

    count = (*env)->CallIntMethod(env, obj, method(env, obj, "getDnsServer",
            "([Ljava/lang/String;)I"), arr);
    if (cleared(env) || count < 0)
        count = 0;
    for (i = 0; i < count && i < 16; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, arr, i);

        snprintf(list + strlen(list), sizeof(list) - strlen(list), "%s%s",
                i ? " " : "", jstr(env, s, buf, sizeof(buf)));
        if (s)
            (*env)->DeleteLocalRef(env, s);
    }
    log_line("INFO", "network change: %d dns server(s) %s", (int)count, list);
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, str_cls);
}
