/*
 * Receives native diagnosis callbacks and turns them into OnNetworkDiagnoseListener calls.
 * Constructing an instance registers it as the NNTJni handler, replacing any earlier one.
 * onJniMessage dispatches by function name, and the result and exception payloads are parsed from
 * JSON with JsonUtil. Events arriving while no listener is set are dropped.
 */
package vulture.nettool;

import android.log.L;

import com.valvirex.util.JsonUtil;

public class NNTJniListener implements NNTJni.MessageHandler {

    public interface OnNetworkDiagnoseListener {
        void onStart();
        void onResult(DiagnoseResult result);
        void onError();
        void onException(DiagnoseException e);
        void onComplete();
    }

    private OnNetworkDiagnoseListener mListener;

    public NNTJniListener() {
        // NNTJni keeps only a weak reference, so the caller must hold this object for callbacks to
        // reach it.
        NNTJni.setListener(this);
    }

    public void setListener(OnNetworkDiagnoseListener listener) {
        mListener = listener;
    }

    public OnNetworkDiagnoseListener getListener() {
        return mListener;
    }

    @Override
    public String onJniMessage(String function, String in) {
        L.i("NNTJniListener",
                "function : " + function + ", in : " + in);
        // Unknown function names fall through with no effect; a null name would throw
        // NullPointerException from the string switch.
        switch (function) {
            case "onStat":
                if (mListener != null) {
                    mListener.onStart();
                }
                break;
            case "onResult":
                if (mListener != null) {
                    // Parsing happens only when a listener is set, so a missing listener skips the
                    // JSON work entirely.
                    DiagnoseResult out = JsonUtil.toObject(in, DiagnoseResult.class);
                    mListener.onResult(out);
                }
                break;
            case "onException":
                if (mListener != null) {
                    DiagnoseException out = JsonUtil.toObject(in, DiagnoseException.class);
                    mListener.onException(out);
                }
                break;
            case "onComplete":
                if (mListener != null) {
                    mListener.onComplete();
                }
                break;
        }
        // Always null whatever the event, and NNTJni hands that value back to the native caller.
        return null;
    }
}
