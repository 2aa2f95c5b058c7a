/*
 * Stand-in for the native SMF certificate engine libsmf (com.zentafen.smf_api.SmfApiJavah), for the
 * calls the SDK's certificate manager reaches. Configuration and the (offline or local) environment
 * init succeed and hand out a context, the error text of a code is "SMF error <code>". The device's
 * soft key store (import of a PFX, certificate state, list and export, SM2/RSA signing and
 * verifying, reset) and the online work with the certificate centre (sign-in, enroll, renew,
 * revoke, PIN reset, PIN check, the centre's certificate state) are done on the Java side over
 * BouncyCastle: standin.smf.SmfSm2Engine.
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

#define ENGINE "standin/smf/SmfSm2Engine"
#define NO_KEY 0x0A000011

static jmethodID engine(JNIEnv *env, jclass *cls, const char *name, const char *signature) {
    *cls = (*env)->FindClass(env, ENGINE);
    return (*env)->GetStaticMethodID(env, *cls, name, signature);
}

/* the user and the certificate centre of the context */
JNIEXPORT jint JNICALL PREFIX(SMF_1LocalEnvInit)(JNIEnv *env, jobject self, jbyteArray user, jbyteArray url,
                                                 jbyteArray dir, jbyteArray dfk, jbyteArray param, jobject ctx) {
    jclass cls;
    jmethodID m = engine(env, &cls, "localEnv", "([B[B)V");
    (*env)->CallStaticVoidMethod(env, cls, m, user, url);
    set_bytes(env, ctx, "smf-standin-ctx");
    return 0;
}

JNIEXPORT jint JNICALL PREFIX(SMF_1Uninitialize)(JNIEnv *env, jobject self, jbyteArray ctx) {
    return 0;
}

JNIEXPORT jint JNICALL PREFIX(SMF_1InitializeOffline_1Ex)(JNIEnv *env, jobject self, jbyteArray tid,
                                                           jbyteArray path, jbyteArray dir, jbyteArray dfk,
                                                           jobject ctx) {
    set_bytes(env, ctx, "smf-standin-ctx");
    return 0;
}

/* the engine's {code, value}: the value goes to the holder, the code is the answer */
static jint code_and_int(JNIEnv *env, jintArray answer, jobject holder) {
    jint values[2];
    (*env)->GetIntArrayRegion(env, answer, 0, 2, values);
    set_int(env, holder, values[1]);
    return values[0];
}

/* the certificate state: locally 0 CERT_ST_NOT_EXIST, 1 CERT_ST_EXIST; the centre's (where 0) as it tells */
JNIEXPORT jint JNICALL PREFIX(SMF_1CertState)(JNIEnv *env, jobject self, jbyteArray ctx, jint where, jobject state) {
    jclass cls;
    jmethodID m = engine(env, &cls, "certState", "(I)[I");
    return code_and_int(env, (*env)->CallStaticObjectMethod(env, cls, m, where), state);
}

JNIEXPORT jint JNICALL PREFIX(SMF_1VerifyPin)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray pin, jobject retry) {
    jclass cls;
    jmethodID m = engine(env, &cls, "verifyPin", "([B)[I");
    return code_and_int(env, (*env)->CallStaticObjectMethod(env, cls, m, pin), retry);
}

/* command (1 auth, 2 enroll, 3 delay, 4 revoke, 5 unlock), auth type, user, password, auth extension, PIN */
JNIEXPORT jint JNICALL PREFIX(SMF_1CertFastMgr)(JNIEnv *env, jobject self, jbyteArray ctx, jint cmd, jint auth,
                                                jbyteArray user, jbyteArray password, jbyteArray ext, jbyteArray pin) {
    jclass cls;
    jmethodID m = engine(env, &cls, "certFastMgr", "(II[B[B[B)I");
    return (*env)->CallStaticIntMethod(env, cls, m, cmd, auth, user, password, pin);
}

static jint set_array(JNIEnv *env, jobject holder, jobject array) {
    if (array == NULL) return NO_KEY;
    jclass cls = (*env)->GetObjectClass(env, holder);
    (*env)->SetObjectField(env, holder, (*env)->GetFieldID(env, cls, "value", "[B"), array);
    return 0;
}

JNIEXPORT jint JNICALL PREFIX(SMF_1CertQueryAllLocal)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray tip,
                                                      jobject list) {
    jclass cls;
    jmethodID m = engine(env, &cls, "certList", "()[B");
    return set_array(env, list, (*env)->CallStaticObjectMethod(env, cls, m));
}

JNIEXPORT jint JNICALL PREFIX(SMF_1ImportPfx)(JNIEnv *env, jobject self, jbyteArray ctx, jboolean sign,
                                              jbyteArray pfx, jbyteArray password) {
    jclass cls;
    jmethodID m = engine(env, &cls, "importPfx", "(Z[B[B)I");
    return (*env)->CallStaticIntMethod(env, cls, m, sign, pfx, password);
}

JNIEXPORT jint JNICALL PREFIX(SMF_1ExportCertificate)(JNIEnv *env, jobject self, jbyteArray ctx, jint type,
                                                      jobject cert) {
    jclass cls;
    jmethodID m = engine(env, &cls, "exportCertificate", "(I)[B");
    return set_array(env, cert, (*env)->CallStaticObjectMethod(env, cls, m, type));
}

JNIEXPORT jint JNICALL PREFIX(SMF_1SignData)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray data,
                                             jobject signed_data) {
    jclass cls;
    jmethodID m = engine(env, &cls, "signData", "([B)[B");
    return set_array(env, signed_data, (*env)->CallStaticObjectMethod(env, cls, m, data));
}

/* cert, digest type, data, signature: as the device manager passes them */
JNIEXPORT jint JNICALL PREFIX(SMF_1VerifyData)(JNIEnv *env, jobject self, jbyteArray ctx, jbyteArray cert,
                                               jint digest, jbyteArray data, jbyteArray signature) {
    jclass cls;
    jmethodID m = engine(env, &cls, "verifyData", "([BI[B[B)I");
    return (*env)->CallStaticIntMethod(env, cls, m, cert, digest, data, signature);
}

JNIEXPORT jint JNICALL PREFIX(SMF_1VerifyData_1ex)(JNIEnv *env, jobject self, jbyteArray ctx, jstring key,
                                                   jint key_type, jint digest, jstring input, jstring signature) {
    jclass cls;
    jmethodID m = engine(env, &cls, "verifyWithKey",
                         "(Ljava/lang/String;IILjava/lang/String;Ljava/lang/String;)I");
    return (*env)->CallStaticIntMethod(env, cls, m, key, key_type, digest, input, signature);
}

JNIEXPORT jint JNICALL PREFIX(SMF_1ResetAll)(JNIEnv *env, jobject self, jbyteArray ctx) {
    jclass cls;
    jmethodID m = engine(env, &cls, "resetAll", "()V");
    (*env)->CallStaticVoidMethod(env, cls, m);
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
