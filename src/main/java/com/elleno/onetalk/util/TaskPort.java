/*
 * Callback for a pending task: response delivers request code, result code and Intent; cancel
 * abandons it.
 */
package com.elleno.onetalk.util;

import android.content.Intent;

public interface TaskPort {
    void response(int requestCode, int resultCode, Intent data);
    void cancel();
}
