/*
 * Stand-in for the native SMF certificate engine libsmf (com.zentafen.smf_api.SmfApiJavah), for the
 * calls the certificate list reaches: a device with no certificates. Configuration and the (offline or
 * local) environment init succeed and hand out a context, the certificate state is "no certificate", the
 * local certificate list is empty, and the error text of a code is "SMF error <code>".
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define PREFIX(name) Java_com_zentafen_smf_1api_SmfApiJavah_##name

static void set_bytes(JNIEnv *env, jobject holder, const char *text) {
    jclass cls = (*env)->GetObjectClass(env, holder);
    jfieldID field = (*env)->GetFieldID(env, cls, "value", "[B");
    jsize length = (jsize) strlen(text);
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) text);
    (*env)->SetObjectField(env, holder, field, array);
}

static void set_int(JNIEnv *env, jobject holder, jint value) {
    jclass cls = (*env)->GetObjectClass(env, holder);
    (*env)->SetIntField(env, holder, (*env)->GetFieldID(env, cls, "value", "I"), value);
}

JNIEXPORT jint JNICALL PREFIX(SMF_1ConfigInit)(JNIEnv *env, jobject self, jobject config) {
    return 0;
}

JNIEXPORT jint JNICALL PREFIX(SMF_1LocalEnvInit)(JNIEnv *env, jobject self, jbyteArray user, jbyteArray url,
                                                 jbyteArray dir, jbyteArray dfk, jbyteArray param, jobject ctx) {
    set_bytes(env, ctx, "smf-standin-ctx");
    return 0;
}

JNIEXPORT jint JNICALL PREFIX(SMF_1InitializeOffline_1Ex)(JNIEnv *env, jobject self, jbyteArray tid,
                                                           jbyteArray path, jbyteArray dir, jbyteArray dfk,
                                                           jobject ctx) {
    set_bytes(env, ctx, "smf-standin-ctx");
    return 0;
}

/* 0: CERT_ST_NOT_EXIST */
JNIEXPORT jint JNICALL PREFIX(SMF_1CertState)(JNIEnv *env, jobject self, jbyteArray ctx, jint where, jobject state) {
    set_int(env, state, 0);
    return 0;
}

JNIEXPORT jint JNICALL PREFIX(SMF_1CertQueryAllLocal)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray tip,
                                                      jobject list) {
    set_bytes(env, list, "{\"certs\":[]}");
    return 0;
}

JNIEXPORT jint JNICALL PREFIX(SMF_1ErrString)(JNIEnv *env, jobject self, jbyteArray ctx, jint code, jobject text) {
    char message[64];
    snprintf(message, sizeof message, "SMF error %d", code);
    set_bytes(env, text, message);
    return 0;
}

JNIEXPORT jint JNICALL PREFIX(SMF_1GetLastDetailError)(JNIEnv *env, jobject self, jbyteArray ctx, jint code,
                                                       jobject text) {
    set_bytes(env, text, "");
    return 0;
}
