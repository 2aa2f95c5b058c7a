/*
 * Keeps the screen on while shown and passes create, pause, resume and destroy on to an optional
 * PageLifecycle set from outside.
 */
package com.elleno.onetalk.app.ydyj;

import android.os.Bundle;
import android.view.WindowManager;

import com.elleno.onetalk.util.PageLifecycle;

public class AudioRecordingActivity extends AuxiActivity {

    private PageLifecycle mPage;

    /**
     * The page only receives onCreate if it is set before onCreate runs; if it is set later, it
     * gets only the callbacks that remain.
     */
    public void setPage(PageLifecycle page) {
        mPage = page;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mPage != null) {
            mPage.onCreate();
        }
    }

    @Override
    protected void onDestroy() {
        // The page is torn down before the superclass is destroyed, which is the reverse of the
        // order used in onCreate.
        if (mPage != null) {
            mPage.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPage != null) {
            mPage.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mPage != null) {
            mPage.onResume();
        }
    }
}
