/*
 * Stand-in for libspnet_redirector, the SDK's socket redirector (sends the app's TCP connects
 * to the engine's loopback proxy). JNI of com.garvira.test.SPRedirectTestActivity. It keeps the
 * switch and answers the state set; it redirects nothing.
 */
#include <jni.h>

static int enabled = 0;

JNIEXPORT jint JNICALL Java_com_garvira_test_SPRedirectTestActivity_nativeSetEnable(
        JNIEnv *env, jclass cls, jint enable)
{
    enabled = enable != 0;
    return enabled;
}
