/*
 * Callback pair that reports either a Throwable failure or a typed success result.
 */
package com.zentafen.kzt.ssologin.util;

public interface ResponseCallback<T> {
    void onFailure(Throwable t);

    void onSuccess(T data);
}
