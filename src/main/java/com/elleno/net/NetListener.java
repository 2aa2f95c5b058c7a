/*
 * Callback on a request's outcome; returning true claims the response and skips default handling.
 */
package com.elleno.net;

public interface NetListener {
    boolean onComplete(int status);
}
