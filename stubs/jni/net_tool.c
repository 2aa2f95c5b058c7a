/*
 * Stand-in for the conferencing vendor's network diagnosis library libnet_tool (vulture.nettool.NNTJni).
 * "start" takes the JSON of NetDiagnoseSdk, and on a thread of its own reports, through
 * NNTJni.sdk2java, "onStat", then either "onResult" (a TCP connect to serverIp:serverPort, an
 * address or a host name, and the time it took) or "onException" (no server given), then
 * "onComplete". "initNNT" and "stop" only answer.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <netdb.h>
#include <sys/socket.h>
#include <sys/time.h>

static JavaVM *vm;
static jclass nnt_class;

struct job {
    char ip[64];
    int port;
};

static void report(JNIEnv *env, const char *function, const char *msg) {
    jmethodID m = (*env)->GetStaticMethodID(env, nnt_class, "sdk2java",
                                            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring f = (*env)->NewStringUTF(env, function);
    jstring s = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticObjectMethod(env, nnt_class, m, f, s);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, f);
    (*env)->DeleteLocalRef(env, s);
}

static long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec * 1000L + tv.tv_usec / 1000;
}

static void *diagnose(void *arg) {
    struct job *job = arg;
    JNIEnv *env;
    char out[256];
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    report(env, "onStat", "{}");
    if (job->ip[0] == 0 || job->port <= 0) {
        report(env, "onException", "{\"code\":1,\"message\":\"no server\"}");
    } else {
        struct addrinfo hints, *addr = NULL;
        struct timeval timeout = {3, 0};
        char port[16];
        int fd = socket(AF_INET, SOCK_STREAM, 0);
        long start = now_ms();
        int ok;
        memset(&hints, 0, sizeof hints);
        hints.ai_family = AF_INET;
        hints.ai_socktype = SOCK_STREAM;
        snprintf(port, sizeof port, "%d", job->port);
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
        ok = getaddrinfo(job->ip, port, &hints, &addr) == 0
             && connect(fd, addr->ai_addr, addr->ai_addrlen) == 0;
        if (addr != NULL) freeaddrinfo(addr);
        close(fd);
        snprintf(out, sizeof out,
                 "{\"serverIp\":\"%s\",\"serverPort\":%d,\"reachable\":%s,\"rtt\":%ld,\"message\":\"%s\"}",
                 job->ip, job->port, ok ? "true" : "false", now_ms() - start, ok ? "connected" : "unreachable");
        report(env, "onResult", out);
    }
    report(env, "onComplete", "{}");
    (*vm)->DetachCurrentThread(vm);
    free(job);
    return NULL;
}

/* Reads a string or number member of a flat JSON object. */
static void member(const char *json, const char *name, char *out, size_t size) {
    char key[64];
    const char *p;
    size_t n = 0;
    out[0] = 0;
    snprintf(key, sizeof key, "\"%s\":", name);
    p = strstr(json, key);
    if (p == NULL) return;
    p += strlen(key);
    if (*p == '"') p++;
    while (*p && *p != '"' && *p != ',' && *p != '}' && n + 1 < size) out[n++] = *p++;
    out[n] = 0;
}

JNIEXPORT jstring JNICALL Java_vulture_nettool_NNTJni_java2sdk(JNIEnv *env, jclass clazz, jstring function, jstring msg) {
    const char *f = (*env)->GetStringUTFChars(env, function, NULL);
    const char *m = (*env)->GetStringUTFChars(env, msg, NULL);
    if (vm == NULL) {
        (*env)->GetJavaVM(env, &vm);
        nnt_class = (*env)->NewGlobalRef(env, clazz);
    }
    if (strcmp(f, "start") == 0) {
        struct job *job = calloc(1, sizeof *job);
        char port[16];
        pthread_t thread;
        member(m, "serverIp", job->ip, sizeof job->ip);
        member(m, "serverPort", port, sizeof port);
        job->port = atoi(port);
        pthread_create(&thread, NULL, diagnose, job);
        pthread_detach(thread);
    }
    (*env)->ReleaseStringUTFChars(env, function, f);
    (*env)->ReleaseStringUTFChars(env, msg, m);
    return (*env)->NewStringUTF(env, "0");
}
