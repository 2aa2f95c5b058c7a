// Stand-in for the iFlytek MSC speech SDK (vendor jar and cloud, served by no registry): a plain
// stand-in. Dictation answers the text of system property iflytek.dictation (empty when unset) as the
// cloud's transcript; synthesis plays nothing and reports its steps on the main thread.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
