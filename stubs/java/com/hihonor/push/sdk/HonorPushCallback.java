// Stand-in for the Honor push SDK (Honor maven repo, served by no registry): it hands a token and
// delivers messages to the app's HonorMessageService as the SDK does, with no vendor service.
package com.hihonor.push.sdk;

public interface HonorPushCallback<T> {
    void onSuccess(T result);

    void onFailure(int errorCode, String errorString);
}
