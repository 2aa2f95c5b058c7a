/*
 * Activity that, when flagged through setRefresh, sends a "refresh" message to the front view on
 * its next resume.
 */
package com.elleno.onetalk.app.ydyj;

import android.view.View;

import com.elleno.view.AuxiPost;

public class DialActivity extends AuxiActivity {

    private boolean isRefresh;

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is one-shot: it is cleared before the message is sent, so one setRefresh(true)
        // gives exactly one refresh.
        if (isRefresh) {
            isRefresh = false;
            View v = baseLayout.getFrontPort();
            if (v != null) {
                ((AuxiPost) v).onMessage(v, null, "refresh");
            }
        }
    }

    public boolean isRefresh() {
        return isRefresh;
    }

    public void setRefresh(boolean refresh) {
        isRefresh = refresh;
    }
}
