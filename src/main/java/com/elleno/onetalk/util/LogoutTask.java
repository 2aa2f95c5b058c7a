package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.view.MainRootRender;
import com.elleno.social.AccountUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

/**
 * 退出登录
 *
 * mode：-1 登录状态错误，0 服务器维护（reason 为服务器给出的说明），1 令牌不能再用，2 用户选择退出。
 * 在子线程清除令牌和用户数据，回到未登录状态，再在主线程提示原因并显示登录页。
 */
public class LogoutTask implements Runnable {
    private static final Logger log = new Logger(LogoutTask.class);
    private static boolean running;

    private final CoreActivity main;
    private final int mode;
    private final String reason;

    public LogoutTask(CoreActivity main, int mode, String reason) {
        this.main = main;
        this.mode = mode;
        this.reason = reason;
    }

    /**
     * 同时只执行一次；没有页面时（无界面启动）不处理。
     */
    public static void logout(int mode, String reason) {
        CoreActivity main = CoreActivity.getActivity(0);
        if (main == null || main.getSetting() == null) return;
        synchronized (LogoutTask.class) {
            if (running) return;
            running = true;
        }
        TaskDispatcher.start(new LogoutTask(main, mode, reason));
    }

    @Override
    public void run() {
        try {
            log.d("logout mode: " + mode + ", reason: " + reason, Logger.LEVEL_INFO);
            AccountUtil.logout(main);
        } catch (Exception ex) {
            log.d("logout error", ex);
        } finally {
            synchronized (LogoutTask.class) {
                running = false;
            }
        }
        if (reason != null && reason.length() > 0) CommonUtil.toast(reason);
        MainRootRender.showHome();
    }
}
