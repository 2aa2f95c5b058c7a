// Stand-in for the conferencing vendor's native call SDK (libcall_sdk): its JNI entry points. The
// stand-in engine (CallSdkImpl) is plain Java, so nothing is loaded.
package vulture.module.call.sdk;

import android.content.res.AssetManager;

public class CallSdkJni {

    private static volatile CallSdkJniListener listener;

    public static void initFaceDetectModel(AssetManager assets) {
    }

    static void setListener(CallSdkJniListener jniListener) {
        listener = jniListener;
    }

    static CallSdkJniListener getListener() {
        return listener;
    }
}
