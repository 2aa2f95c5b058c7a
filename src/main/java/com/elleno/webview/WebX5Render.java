/*
 * Creates X5 web views and prepares the X5 engine. createX5 picks the view class and optional data
 * class named in the extra arguments and loads both by reflection. It falls back to WebX5View when
 * the view class lookup fails, then calls onLoad with the data and its port. initX5 reports
 * whether the engine is ready now; otherwise it starts asynchronous initialization and reports
 * through X5Render, gated by isX5Installed when checkWx is set.
 */
package com.elleno.webview;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;
import com.elleno.app.CoreActivity;
import com.elleno.util.JsonModal;
import com.elleno.util.LogLevel;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class WebX5Render {

    /**
     * initX5 sends 0 or 2 from the view-init callback and 1 through TaskDispatcher. render is not
     * called when the core was already initialized.
     */
    public interface X5Render {

        /**
         * @param code 0: success; 1: X5 not installed; 2: view init failed.
         */
        void onRender(int code);
    }

    public static final String TAG = "WebX5Render";

    /**
     * The named class needs a public no-argument constructor and a declared
     * createWebCoreData(WebX5View) method. Any failure is logged and yields null, which leaves the
     * view with no data and no port.
     */
    private static WebCoreData createX5Adapter(String webDataClass, WebX5View core) {
        WebCoreData coreData;
        try {
            Class<?> clazz = Class.forName(webDataClass);
            Object obj = clazz.newInstance();
            Method method = clazz.getDeclaredMethod("createWebCoreData", WebX5View.class);
            coreData = (WebCoreData) method.invoke(obj, core);
        } catch (Exception ex) {
            coreData = null;
            Logger.t(TAG, "X5 adapter error", ex);
        }
        return coreData;
    }

    /**
     * The cast is unchecked. A lookup failure returns null, which createX5 replaces with
     * WebX5View.
     */
    private static Class<WebX5View> createX5Class(String quickClass) {
        Class<?> clazz;
        try {
            clazz = Class.forName(quickClass);
        } catch (Exception ex) {
            clazz = null;
            Logger.t(TAG, "X5 class error", ex);
        }
        return (Class<WebX5View>) clazz;
    }

    /**
     * Calls the class's public constructor taking one Context; any failure is logged and returns
     * null.
     */
    private static <T> T createX5View(Context context, Class<T> clazz) {
        T webView;
        try {
            Constructor<?> cons = clazz.getConstructor(Context.class);
            Object obj = cons.newInstance(context);
            webView = clazz.cast(obj);
        } catch (Exception ex) {
            webView = null;
            Logger.t(TAG, "X5 webview error", ex);
        }
        return webView;
    }

    public static WebX5View createX5(CoreActivity main, JsonModal extra, String url) {
        Class<WebX5View> quickClass = null;
        // quickClass "Chat" loads CoreActivity.VIEW_PREFIX + ".x5.Chat".
        if (extra.exist("quickClass")) {
            String suffix = extra.getString("quickClass");
            quickClass = createX5Class(CoreActivity.VIEW_PREFIX + ".x5." + suffix);
        }
        if (quickClass == null) {
            quickClass = WebX5View.class;
        }
        WebX5View mainView = createX5View(main, quickClass);
        mainView.setHomeUrl(url);

        WebCoreData coreData = null;
        if (extra.exist("dataClass")) {
            String webDataClass = extra.getString("dataClass");
            coreData = createX5Adapter(webDataClass, mainView);
        }

        WebCorePort corePort = coreData != null ? coreData.createWebCorePort(mainView) : null;
        // hasScroll defaults to true.
        boolean hasScroll = extra.optBoolean("hasScroll", true);
        mainView.onLoad(null, false, hasScroll, corePort, coreData, extra);
        return mainView;
    }

    /**
     * Returns true only when the core is already initialized; otherwise it returns false and the
     * outcome arrives later. With checkWx false, initialization always starts. With checkWx true,
     * it starts only when isX5Installed finds a core; otherwise render gets 1. The listener only
     * logs download and install progress.
     */
    public static boolean initX5(final CoreActivity main, final X5Render render, boolean checkWx) {
        boolean x5 = false;
        if (QbSdk.isTbsCoreInited()) {
            x5 = true;
        } else if (!checkWx || isX5Installed(main)) {
            QbSdk.setTbsListener(new TbsListener() {
                @Override
                public void onDownloadFinish(int i) {
                    Logger.t(TAG, "X5 download finish: " + i, Logger.LEVEL_INFO);
                }

                @Override
                public void onDownloadProgress(int i) {
                    Logger.t(TAG, "X5 download progress: " + i, Logger.LEVEL_INFO);
                }

                @Override
                public void onInstallFinish(int i) {
                    Logger.t(TAG, "X5 install finish: " + i, Logger.LEVEL_INFO);
                }
            });
            QbSdk.initX5Environment(main.getApplicationContext(), new QbSdk.PreInitCallback() {
                @Override
                public void onViewInitFinished(boolean flag) {
                    Logger.t(TAG, "X5 view inited: " + flag, Logger.LEVEL_INFO);
                    if (render != null) render.onRender(flag ? 0 : 2);
                }

                @Override
                public void onCoreInitFinished() {
                    Logger.t(TAG, "X5 core inited", Logger.LEVEL_INFO);
                }
            });
        } else if (render != null) {
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    render.onRender(1);
                }
            });
        }
        return x5;
    }

    /**
     * 检测微信是否安装且带有共享的X5内核
     */
    public static boolean isWXAppInstalled(Context context) {
        // The data root is derived from this app's own cache dir: root/own.pkg/cache gives root.
        // The shared core is then looked for as res.apk under the other package's directory. Any
        // exception, including the package not being found, counts as not installed.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.tencent.mm",
                    PackageManager.GET_SIGNATURES);
            if (packageInfo != null) {
                String path = context.getCacheDir().getParentFile().getParent();
                File coreRoot = new File(path + "/com.tencent.mm/app_tbs/core_share/res.apk");
                boolean x5 = coreRoot.exists();
                LogLevel level = Logger.LEVEL_WARN;
                Logger.t(TAG, "weixin has " + (x5 ? "X5" : "no X5"), level);
                return x5;
            }
        } catch (Exception ex) {
            LogLevel level = Logger.LEVEL_WARN;
            Logger.t(TAG, "weixin not installed", level);
        }
        return false;
    }

    /**
     * True when the shared core file exists or the X5 SDK reports a positive TBS version for this
     * context.
     */
    public static boolean isX5Installed(Context context) {
        return isWXAppInstalled(context) || QbSdk.getTbsVersion(context) > 0;
    }
}
