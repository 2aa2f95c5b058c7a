/*
 * Stand-in for libsecure_portal, the secure-portal SDK's native engine (SSL tunnel to the VPN
 * gateway, local loopback proxy, device hooks, key and file crypto). JNI of
 * com.garvira.sportal.jni.LibSecurePortal.
 *
 * It answers the engine's commands plainly and hands back the loopback proxy port, which is
 * the Java system property "sportal.gateway.port" (the stand-in gateway of stubs/server listens
 * there and speaks the engine's loopback framing); 0 when unset, as when the engine is not up.
 * No SSL, no hooks, no port mapping, and no crypt commands: those answer an error, decoding
 * nothing.
 *
 * From its first command on, the engine watches its session: it asks the loopback side
 * ("session_get_state" in the JRPC framing) every 300 ms and reports each change of the state
 * through LibSecurePortal.jniNotifyCallback("session_status", {"session_state":"online"|"offline"}).
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static int tunnel_enabled = 0;
static JavaVM *java_vm;
static jclass portal_class;
static pthread_mutex_t watch_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    java_vm = vm;
    return JNI_VERSION_1_6;
}

static int gateway_port(JNIEnv *env)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "sportal.gateway.port");
    jstring value = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, key);
    int port = 0;
    if (value != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, value, NULL);
        port = atoi(text);
        (*env)->ReleaseStringUTFChars(env, value, text);
    }
    return port;
}

/* The session state the loopback side tells: 1 online, 0 offline, -1 when it does not answer. */
static int session_state(int port)
{
    const char *body = "{\"jsonrpc\":\"2.0\",\"id\":\"0\",\"method\":\"session_get_state\",\"params\":{}}";
    unsigned char head[8] = {'J', 'R', 'P', 'C'};
    uint32_t length = htonl((uint32_t)strlen(body));
    struct sockaddr_in addr;
    char reply[512];
    int got = 0, n, fd = socket(AF_INET, SOCK_STREAM, 0);
    memcpy(head + 4, &length, 4);
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_port = htons((uint16_t)port);
    addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    if (connect(fd, (struct sockaddr *)&addr, sizeof addr) == 0 && write(fd, head, 8) == 8
            && write(fd, body, strlen(body)) == (ssize_t)strlen(body)) {
        shutdown(fd, SHUT_WR);
        while (got < (int)sizeof reply - 1 && (n = read(fd, reply + got, sizeof reply - 1 - got)) > 0) got += n;
    }
    close(fd);
    if (got <= 4) return -1;
    reply[got] = 0;
    return strstr(reply + 4, "\"online\"") != NULL;
}

static void *watch_session(void *unused)
{
    JNIEnv *env;
    int last = 0;
    (*java_vm)->AttachCurrentThreadAsDaemon(java_vm, (void **)&env, NULL);
    for (;;) {
        usleep(300 * 1000);
        (*env)->PushLocalFrame(env, 16);
        int port = gateway_port(env);
        int state = port > 0 ? session_state(port) : -1;
        if (state >= 0 && state != last) {
            jmethodID notify = (*env)->GetStaticMethodID(env, portal_class, "jniNotifyCallback",
                                                         "(Ljava/lang/String;Ljava/lang/String;)V");
            last = state;
            (*env)->CallStaticVoidMethod(env, portal_class, notify, (*env)->NewStringUTF(env, "session_status"),
                    (*env)->NewStringUTF(env, state ? "{\"session_state\":\"online\"}" : "{\"session_state\":\"offline\"}"));
            (*env)->ExceptionClear(env);
        }
        (*env)->PopLocalFrame(env, NULL);
    }
    return NULL;
}

/* Writes the reply text (NUL-terminated when it fits) into the caller's buffer. */
static void reply(JNIEnv *env, jbyteArray buf, jint size, const char *text)
{
    jsize len = (jsize)strlen(text);
    if (buf == NULL || size <= 0) return;
    if (len >= size) len = size - 1;
    (*env)->SetByteArrayRegion(env, buf, 0, len, (const jbyte *)text);
    jbyte zero = 0;
    (*env)->SetByteArrayRegion(env, buf, len, 1, &zero);
}

JNIEXPORT jint JNICALL Java_com_garvira_sportal_jni_LibSecurePortal_nativeExeCmd(
        JNIEnv *env, jclass cls, jstring jcmd, jstring jjson, jbyteArray rspbuf, jint bufsize)
{
    const char *cmd = (*env)->GetStringUTFChars(env, jcmd, NULL);
    const char *json = jjson != NULL ? (*env)->GetStringUTFChars(env, jjson, NULL) : "";
    char out[256];
    jint ret = 0;
    pthread_t watcher;

    pthread_mutex_lock(&watch_lock);
    if (portal_class == NULL) {
        portal_class = (*env)->NewGlobalRef(env, cls);
        pthread_create(&watcher, NULL, watch_session, NULL);
        pthread_detach(watcher);
    }
    pthread_mutex_unlock(&watch_lock);

    if (strcmp(cmd, "get_debug") == 0) {
        reply(env, rspbuf, bufsize, "{\"debug\":\"0\",\"log_level_name\":\"info\"}");
    } else if (strcmp(cmd, "sys_get_hook") == 0) {
        /* no system hooks: apps reach the gateway through the loopback proxy */
        reply(env, rspbuf, bufsize, "{\"net\":\"0\",\"vspace\":\"0\"}");
    } else if (strcmp(cmd, "session_set_tunnel") == 0) {
        if (strstr(json, "\"state\":\"1\"") != NULL) tunnel_enabled = 1;
        else if (strstr(json, "\"state\":\"2\"") != NULL) tunnel_enabled = 0;
        snprintf(out, sizeof(out), "{\"tunnel_enable\":\"%d\"}", tunnel_enabled);
        reply(env, rspbuf, bufsize, out);
    } else if (strncmp(cmd, "vspace_crypt_", 13) == 0 || strcmp(cmd, "message") == 0
               || strncmp(cmd, "ssl_", 4) == 0 || strncmp(cmd, "sys_ssl_", 8) == 0
               || strncmp(cmd, "token_", 6) == 0
               || strncmp(cmd, "secid_", 6) == 0) {
        /* crypto, certificate and key-device commands: not in the stand-in */
        reply(env, rspbuf, bufsize, "{\"_errcode\":-1,\"_errmsg\":\"not supported by the engine stand-in\"}");
        ret = -1;
    } else {
        reply(env, rspbuf, bufsize, "{}");
    }

    (*env)->ReleaseStringUTFChars(env, jcmd, cmd);
    if (jjson != NULL) (*env)->ReleaseStringUTFChars(env, jjson, json);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_garvira_sportal_jni_LibSecurePortal_nativeLogWrite(
        JNIEnv *env, jclass cls, jbyteArray buf, jint type)
{
    return 0;
}

/* 0x10: the loopback proxy's port; 0x11 (a port mapped to host:port): none in the stand-in. */
JNIEXPORT jint JNICALL Java_com_garvira_sportal_jni_LibSecurePortal_nativeGetPort(
        JNIEnv *env, jclass cls, jint type, jstring host, jint port)
{
    return type == 0x10 ? gateway_port(env) : 0;
}
