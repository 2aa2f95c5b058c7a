/*
 * Bridges Java and the native net_tool library. invokeSdk passes a function name and message to
 * native java2sdk and returns its string. Native code calls back through sdk2java, which forwards
 * to a handler held only weakly.
 */
package vulture.nettool;

import android.log.L;
import android.util.Log;

import java.lang.ref.WeakReference;

public class NNTJni {

    static {
        // Runs on first use of the class; if the library cannot be loaded, that first use fails
        // with UnsatisfiedLinkError.
        System.loadLibrary("net_tool");
    }

    private static final String TAG = "NNTJni";

    public interface MessageHandler {
        String onJniMessage(String function, String in);
    }

    /**
     * Weak reference: the handler must be held strongly elsewhere, or callbacks silently get "".
     */
    private static WeakReference<MessageHandler> mObserver;

    public static void setListener(MessageHandler listener) {
        mObserver = new WeakReference<MessageHandler>(listener);
    }

    public static String invokeSdk(String function, String msg) {
        L.i(TAG, String.format("a2n f=%s, msg=%s", function, msg));
        String result = java2sdk(function, msg);
        Log.i("NNTJni", "end a2n");
        return result;
    }

    /**
     * Returns "" when no handler was set or it has been garbage collected.
     */
    public static String sdk2java(String function, String msg) {
        L.i(TAG, String.format("a2n f=%s, msg=%s", function, msg));
        if (mObserver != null) {
            MessageHandler h = mObserver.get();
            if (h != null) {
                return h.onJniMessage(function, msg);
            }
        }
        return "";
    }

    private static native String java2sdk(String function, String msg);
}
