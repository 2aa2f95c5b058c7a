// Stand-in for the iFlytek MSC speech SDK (vendor jar and cloud, served by no registry): a plain
// stand-in. Dictation answers the text of system property iflytek.dictation (empty when unset) as the
// cloud's transcript; synthesis plays nothing and reports its steps on the main thread.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
