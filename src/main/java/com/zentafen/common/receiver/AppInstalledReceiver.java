/*
 * Listens for package added, replaced and removed broadcasts and publishes an AppInfo, tagged with
 * one of three state codes, on the LiveDataBus channel KEY_APP_OPERATE_CHANGE. register and
 * unregister both use the one shared instance, so the object that is registered is the same one
 * that is later removed. Added and removed broadcasts sent as part of an update are ignored,
 * leaving the replaced broadcast to report the update.
 */
package com.zentafen.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zentafen.common.bean.AppInfo;
import com.zentafen.common.utils.AppUtils;
import com.zentafen.common.utils.LiveDataBus;

public class AppInstalledReceiver extends BroadcastReceiver {
    private static final String TAG = "AppInstalledReceiver";

    public final static String KEY_APP_OPERATE_CHANGE = "keyAppOperateChange";

    /**
     * State codes stored in AppInfo so subscribers can tell the three events apart.
     */
    public final static int ACTION_PACKAGE_ADDED = 0;
    public final static int ACTION_PACKAGE_REPLACED = 1;
    public final static int ACTION_PACKAGE_REMOVED = 2;

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and class initialization
     * keeps that creation thread-safe.
     */
    public static class SingletonInstance {
        private static final AppInstalledReceiver INSTANCE = new AppInstalledReceiver();

        private SingletonInstance() {
        }
    }

    /**
     * 获取单例实例
     * 
     * @return 单例
     */
    public static AppInstalledReceiver getInstance() {
        return SingletonInstance.INSTANCE;
    }

    /**
     * 注册广播
     * 
     * @param context
     */
    public static void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: URI, so without this scheme the filter would match
        // none of them.
        filter.addDataScheme("package");
        context.registerReceiver(getInstance(), filter);
    }

    /**
     * 解注册
     * 
     * @param context
     */
    public static void unregister(Context context) {
        context.unregisterReceiver(getInstance());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppInfo appInfo = null;
        // An update sends removed and added with EXTRA_REPLACING set to true, plus replaced; the
        // false default treats a missing extra as a plain install or uninstall.
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING,
                false);
        // 接收安装广播
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
                && !replacing) {
            // 获取安装包名
            String packageName = intent.getData().getSchemeSpecificPart();
            appInfo = AppUtils.getAppInfo(packageName);
            appInfo.setAppState(ACTION_PACKAGE_ADDED);

        } else if (Intent.ACTION_PACKAGE_REPLACED
                .equals(intent.getAction())) {// 接收替换广播
            // 获取安装包名
            String packageName = intent.getData().getSchemeSpecificPart();
            appInfo = AppUtils.getAppInfo(packageName);
            appInfo.setAppState(ACTION_PACKAGE_REPLACED);

        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                && !replacing) {// 接收卸载广播
            // 获取安装包名
            String packageName = intent.getData().getSchemeSpecificPart();
            // The package is already gone, so the AppInfo is built from its name alone instead of
            // being looked up.
            appInfo = new AppInfo(packageName);
            appInfo.setAppState(ACTION_PACKAGE_REMOVED);
        }
        if (appInfo != null) {
            LiveDataBus.get().with(KEY_APP_OPERATE_CHANGE).setValue(appInfo);
        }
    }
}
