/*
 * Receives authorization callbacks and hands each new intent to a WXAuthPort set through
 * setWXAuthPort. After onRestart, the pending authorization is cancelled if no intent arrives
 * within one second. onCreate keeps a page string from the launch extra in static lastPage and
 * replays it, marked handled, into a later launch that has none. run finishes the page when it has
 * no port.
 */
package com.elleno.onetalk.app.ydyj.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.elleno.app.QuickActivity;
import com.elleno.onetalk.util.WXAuthPort;
import com.elleno.stat.UMUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

/**
 * 微信授权返回的页面
 */
public class WXEntryActivity extends QuickActivity implements Runnable {
    /**
     * Static, so the extra from one launch survives into the next instance; cleared once replayed
     * or when a new intent arrives.
     */
    private static String lastPage;
    private WXAuthPort wxAuthPort;
    /**
     * True while run is queued by onRestart, so onNewIntent removes that callback before
     * forwarding the response.
     */
    private boolean cancelWait;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        log.d("entry intent: " + (wxAuthPort != null), Logger.LEVEL_INFO);
        if (wxAuthPort != null) {
            if (cancelWait) {
                TaskDispatcher.removeCallbacks(this);
                cancelWait = false;
            }
            wxAuthPort.response(intent);
        }
        if (lastPage != null) lastPage = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            String page = intent.getStringExtra("extra_data");
            if (page != null) {
                lastPage = page;
            } else if (lastPage != null) {
                String jointPage = lastPage;
                lastPage = null;
                // Assumes lastPage starts with "{": the first character is dropped and the flag
                // prepended, so {"p":1} becomes {"handle":true,"p":1}.
                jointPage = "{\"handle\":true," + jointPage.substring(1);
                intent.putExtra("extra_data", jointPage);
                TRANSITION_FINISH_FADE = true;
            }
        }
        super.onCreate(savedInstanceState);
        log.d("entry create", Logger.LEVEL_INFO);
        // Reached only with neither an extra nor a saved page; with no port set, run then finishes
        // the page after one second.
        if (intent == null || !intent.hasExtra("extra_data")) {
            TaskDispatcher.post(this, 1000L);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        log.d("entry destroy", Logger.LEVEL_INFO);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMUtil.startPage(getIntent());
        UMUtil.resumeSession();
    }

    @Override
    protected void onPause() {
        UMUtil.closePage(getIntent());
        UMUtil.pauseSession();
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        log.d("entry restart: " + (wxAuthPort != null), Logger.LEVEL_INFO);
        if (wxAuthPort != null) {
            // If onNewIntent doesn't deliver the response within one second, run cancels the
            // authorization.
            cancelWait = true;
            TaskDispatcher.post(this, 1000L);
        }
    }

    public void setWXAuthPort(WXAuthPort port) {
        this.wxAuthPort = port;
    }

    @Override
    public void run() {
        log.d("entry cancel: " + (wxAuthPort != null), Logger.LEVEL_INFO);
        if (wxAuthPort != null) {
            if (wxAuthPort.isRunning()) {
                wxAuthPort.cancel();
                wxAuthPort = null;
            }
        } else {
            finish();
        }
    }
}
