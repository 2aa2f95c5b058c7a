/*
 * A single-method listener that callers implement to receive the outcome.
 */
package com.garvira.comm.entry;

/** Result of an SDK call: code 0 for success, else an error code with its text. */
public interface SPMessageCallback {
    void onMessageCallback(int code, String errstr);
}
