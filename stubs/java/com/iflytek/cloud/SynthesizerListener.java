// Stand-in for the iFlytek MSC speech SDK (vendor jar and cloud, served by no registry): a plain
// stand-in. Dictation answers the text of system property iflytek.dictation (empty when unset) as the
// cloud's transcript; synthesis plays nothing and reports its steps on the main thread.
package com.iflytek.cloud;

import android.os.Bundle;

public interface SynthesizerListener {
    void onSpeakBegin();

    void onBufferProgress(int percent, int beginPos, int endPos, String info);

    void onSpeakPaused();

    void onSpeakResumed();

    void onSpeakProgress(int percent, int beginPos, int endPos);

    void onCompleted(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
