/*
 * Drives the start-up checks of MainActivity. onPrivacy, onGrant, onCheck and onVerify each hand a
 * task to TaskDispatcher, onDisplay may schedule an automatic update, and onAbandon toasts the
 * error. errorMsg holds a string resource id that both getErrorLayout and onAbandon read, and
 * subclasses such as MainRtTimeline override steps to change them.
 */
package com.elleno.onetalk.util;

import com.elleno.onetalk.app.ydyj.MainActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.task.MainCheckTask;
import com.elleno.onetalk.task.MainGrantTask;
import com.elleno.onetalk.task.MainPrivacyTask;
import com.elleno.onetalk.task.MainUpdateTask;
import com.elleno.onetalk.task.MainVerifyTask;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.TaskDelayed;
import com.elleno.util.TaskDispatcher;

/**
 * 启动前检查消息的时间轴
 */
public class MainTimeline {

    protected int errorMsg;

    protected MainActivity main;

    public MainTimeline(MainActivity main) {
        this.main = main;
    }

    public int getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(int errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * A lost-uid error selects the alternate layout activity_main2, and every other value,
     * including 0, selects activity_main.
     */
    public int getErrorLayout() {
        return (this.errorMsg == R.string.error_lost_uid)
                ? R.layout.activity_main2 : R.layout.activity_main;
    }



    public void onPrivacy() {
        TaskDispatcher.post(new MainPrivacyTask(this.main));
    }

    public void onGrant() {
        TaskDispatcher.post(new MainGrantTask(this.main));
    }

    public void onCheck() {
        TaskDispatcher.push(new MainCheckTask(this.main));
    }

    public void onVerify() {
        TaskDispatcher.push(new MainVerifyTask(this.main));
    }

    /**
     * 正常启动
     */
    public void onDisplay() {
           //显示时检测更新
           CoreInfo info = (CoreInfo) this.main.getSetting();
           // The update runs only when settings are loaded, auto-update is on, there is no
           // "logout" shared entry, a network is active and MainUpdateTask allows it; it is then
           // wrapped in a TaskDelayed of 3000.
           if (info != null && info.isAutoUpdate() && this.main.getShared("logout", false) == null
                   && AppUtil.hasActiveNetwork(this.main)
                   && MainUpdateTask.canAutoUpdate(this.main)) {
                   TaskDispatcher.start(new TaskDelayed(new MainUpdateTask(this.main), 3000));
           }
    }

    /**
     * 异常退出APP
     */
    public void onAbandon() {
        // Falls back to info_abandon when errorMsg is not a positive resource id.
        String msg = this.main.getString(this.errorMsg > 0 ?
                this.errorMsg : R.string.info_abandon);
        CommonUtil.toast(msg, 1, 0);
    }

}
