/*
 * Like SPMessageCallback, but it also passes an Object that the receiver must cast.
 */
package com.garvira.comm.entry;

/** Result of an SDK call with a payload: code 0 for success, the text, and the object it concerns. */
public interface SPMessageCallbackEx {
    void onMessageCallback(int code, String errstr, Object data);
}
