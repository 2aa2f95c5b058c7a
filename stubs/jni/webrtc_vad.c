/* Stand-in for libwebrtc_vad (the WebRTC voice activity detector): an energy detector.
 * nativeProcess gives 0 for silence, 1..10 for the loudness of speech, -1 for a bad frame. */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <stdint.h>

typedef struct { int sensitivity; } Vad;

static jfieldID pointer(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    return (*env)->GetFieldID(env, cls, "nativeVadPointer", "J");
}

JNIEXPORT void JNICALL Java_com_elleno_rtc_vad_WebRtcVad_nativeOpen(JNIEnv *env, jobject self, jint sensitivity) {
    Vad *vad = (Vad *) malloc(sizeof(Vad));
    vad->sensitivity = sensitivity < 0 ? 0 : (sensitivity > 3 ? 3 : sensitivity);
    (*env)->SetLongField(env, self, pointer(env, self), (jlong) (intptr_t) vad);
}

JNIEXPORT void JNICALL Java_com_elleno_rtc_vad_WebRtcVad_nativeClose(JNIEnv *env, jobject self) {
    jfieldID f = pointer(env, self);
    Vad *vad = (Vad *) (intptr_t) (*env)->GetLongField(env, self, f);
    free(vad);
    (*env)->SetLongField(env, self, f, (jlong) 0);
}

JNIEXPORT jint JNICALL Java_com_elleno_rtc_vad_WebRtcVad_nativeProcess(JNIEnv *env, jobject self, jint rate, jshortArray buffer) {
    Vad *vad = (Vad *) (intptr_t) (*env)->GetLongField(env, self, pointer(env, self));
    if (vad == NULL || buffer == NULL) return -1;
    if (rate != 8000 && rate != 16000 && rate != 32000 && rate != 48000) return -1;
    jsize n = (*env)->GetArrayLength(env, buffer);
    if (n <= 0) return -1;
    jshort *s = (*env)->GetShortArrayElements(env, buffer, NULL);
    double sum = 0;
    for (jsize i = 0; i < n; i++) sum += (double) s[i] * s[i];
    (*env)->ReleaseShortArrayElements(env, buffer, s, JNI_ABORT);
    double db = 10.0 * log10(sum / n + 1.0);           /* 0 .. about 90 dB */
    double threshold = 45.0 - 5.0 * vad->sensitivity;  /* a higher mode hears quieter speech */
    if (db < threshold) return 0;
    int level = (int) ((db - threshold) / 4.5) + 1;
    return level > 10 ? 10 : level;
}
