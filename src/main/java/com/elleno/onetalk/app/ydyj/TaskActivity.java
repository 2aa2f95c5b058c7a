/*
 * Activity base that forwards activity results to an optional TaskPort. It also tracks a pause,
 * stop and restart cycle, so subclasses get onActivate when they are resumed after being fully
 * stopped.
 */
package com.elleno.onetalk.app.ydyj;

import android.content.Intent;

import com.elleno.app.QuickActivity;
import com.elleno.onetalk.util.TaskPort;
import com.elleno.stat.UMUtil;

/** QuickActivity
 */
public class TaskActivity extends QuickActivity {
    public boolean isAppSleeping() {
        return appSleep >= 0;
    }
    public void setAppSleeping(boolean req) {
        appSleep = req ? 0 : -1;
    }
    /**
     * The values mean -1 untracked, 0 tracking, 1 paused, 2 stopped and 3 restarted. The field
     * starts at 0, so tracking is on by default, and any pause leaves it at 0 or 1.
     */
    private int appSleep; //[-1, 0, 1, 2, 3]

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (taskPort != null) {
            taskPort.response(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause() {
        UMUtil.closePage(getIntent());
        UMUtil.pauseSession();

        if (isAppSleeping()) appSleep = 1; else appSleep = 0;
        super.onPause();
    }
    @Override
    protected void onStop() {
        if (appSleep == 1) appSleep = 2;
        super.onStop();
    }
    @Override
    protected void onResume() {
        if (appSleep == 3) onActivate();
        // onActivityResult does not clear taskPort, so a port that already answered is also
        // cancelled here.
        if (taskPort != null) { taskPort.cancel(); taskPort = null; }
        super.onResume();

        UMUtil.startPage(getIntent());
        UMUtil.resumeSession();
    }
    @Override
    protected void onRestart() {
        if (appSleep == 2) appSleep = 3;
        super.onRestart();
    }

    protected void onActivate() {
    }

    public TaskPort getTaskPort() {
        return taskPort;
    }
    public void setTaskPort(TaskPort port) {
        taskPort = port;
    }
    private TaskPort taskPort;
}
