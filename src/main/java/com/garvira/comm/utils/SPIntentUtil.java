/*
 * Android helpers for main-thread scheduling, in-process broadcasts and launching other
 * components: the home screen, file pickers, other apps, the installer, uninstall and runtime
 * permissions. runOnMainThread owns one lazily created main-looper Handler that
 * removeMainCallbacks and sendLocalBroadcast share. Many launch helpers catch their own exceptions
 * and report failure by a toast, a log line or a false return instead of throwing. The reflective
 * startActivity overloads accept any object that exposes a public method with that name and
 * signature.
 */
package com.garvira.comm.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class SPIntentUtil {
    /* mMainHandler集中管理runOnMainThread */
    private static AtomicReference<Handler> mMainHandler = new AtomicReference<>(null);

    /* 提供任务主线程执行，带延时 */
    public static synchronized void runOnMainThread(Runnable runnable, long delayTime) {
        // The Handler is bound to the main Looper on first use, and synchronized keeps two callers
        // from creating it twice. Negative delays are clamped to 0, so the task is still posted
        // and runs after work already queued, never inline.
        if (null == runnable) {
            return;
        }

        if (null == mMainHandler.get()) {
            mMainHandler.set(new Handler(Looper.getMainLooper()));
        }

        if (delayTime <= 0) {
            delayTime = 0;
        }

        mMainHandler.get().postDelayed(runnable, delayTime);
    }

    /* 清除主线程执行任务(清除未执行的前任) */
    public static synchronized void removeMainCallbacks(Runnable runnable) {
        // Removes only pending posts of this same Runnable instance, and does nothing before the
        // first runOnMainThread call creates the Handler.
        if (null != mMainHandler.get() && null != runnable) {
            mMainHandler.get().removeCallbacks(runnable);
        }
    }

    public static void runOnNoneMainThread(Runnable runnable) {
        // On the main thread a new Thread is started for each call; elsewhere the runnable runs
        // synchronously on the caller's thread.
        if (SPSystemUtil.isRunInMainThread()) {
            new Thread(runnable).start();
        } else {
            runnable.run();
        }
    }

    public static void gotoHome(Context context) {
        // An Activity moves its own task to the back instead of launching a home intent.
        if (context instanceof Activity) {
            ((Activity) context).moveTaskToBack(true);
            return;
        }

        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> launchers = packageManager.queryIntentActivities(home, PackageManager.MATCH_ALL);
        // FLAG_ACTIVITY_NEW_TASK is set on the chooser because it is started from the application
        // context, not from an Activity.
        if (launchers.size() > 1) {
            // 存在多个桌面时让用户选择
            String title = "请选择以下程序打开";
            Intent destIntent = Intent.createChooser(home, title);
            destIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(destIntent);
        } else {
            if (home.resolveActivity(context.getPackageManager()) != null) {
                context.getApplicationContext().startActivity(home);
            }
        }
    }

    /* 判断指定包(默认本应用)是否带有BYOD_LAUNCHER入口 */
    public static boolean isInTianjiSpace(Context context, String packageName) {
        // An empty packageName falls back to this app's package; any exception from the package
        // manager yields false.
        boolean inTianjiSpace = false;
        try {
            final String usePkgName =
                    TextUtils.isEmpty(packageName) ? context.getPackageName() : packageName;

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory("android.intent.category.BYOD_LAUNCHER");
            intent.setPackage(usePkgName);
            PackageManager pm = context.getApplicationContext().getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
            inTianjiSpace = list != null && list.size() > 0;
        } catch (Exception e) {
        }
        return inTianjiSpace;
    }

    public static boolean chooseFile(Activity activity, int reqCode, String action) {
        Intent intent;
        if (TextUtils.isEmpty(action)) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        } else {
            intent = new Intent(action);
        }
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String title = "请选择上传文件";
        Intent destIntent = Intent.createChooser(intent, title);

        // 若存在三星myfiles则作为附加选项
        Intent myFilesIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        myFilesIntent.putExtra("CONTENT_TYPE", "*/*");
        myFilesIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra PICK_DATA intent is offered in the chooser only when some activity resolves
        // it, so other devices see the plain chooser.
        if (activity.getPackageManager().resolveActivity(myFilesIntent, 0) != null) {
            destIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {myFilesIntent});
        }

        try {
            // The picked content arrives in onActivityResult under reqCode; false means nothing
            // could handle the chooser, and a toast was shown.
            activity.startActivityForResult(destIntent, reqCode);
            return true;
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "没有合适的文件管理器", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        // Retrieve all services that can match the given intent
        PackageManager pm = context.getPackageManager();
        // Zero or several matching services give null, so the caller must handle ambiguity;
        // services on Android 5.0 and later must be started or bound with an explicit intent like
        // the one returned.
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        // Make sure only one match was found
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }

        // Works on a copy, leaving the caller's implicit intent unchanged.
        Intent destIntent = new Intent(implicitIntent);

        // Get component info and create ComponentName
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        // Set the component to be explicit
        destIntent.setComponent(component);

        return destIntent;
    }

    public static void uninstall(Context context, String packageName) {
        try {
            // ACTION_DELETE expects a package:<name> URI; any failure to open the system uninstall
            // screen is swallowed silently.
            Uri packageUri = Uri.fromParts("package", packageName, null);

            Intent deleteIntent = new Intent(Intent.ACTION_DELETE, packageUri);
            context.startActivity(deleteIntent);
        } catch (Exception ignored) {
        }
    }

    /**
     * 注册本地广播接收器
     */
    public static void registLocalReceiver(Context context, String action, BroadcastReceiver receiver) {
        try {
            // Receivers registered here get only broadcasts sent through LocalBroadcastManager in
            // this process; errors are logged, not thrown.
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action));
        } catch (Throwable throwable) {
            PLog.v(throwable);
        }
    }

    /**
     * 注销本地广播接收器
     */
    public static void unregistLocalReceiver(Context context, BroadcastReceiver receiver) {
        try {
            // Must receive the same receiver instance that was passed to registLocalReceiver.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } catch (Throwable throwable) {
            PLog.v(throwable);
        }
    }

    /**
     * 本地发送广播
     */
    public static void sendLocalBroadcast(final Context context, final String action, final Bundle extras) {
        // Posting with delay 0 means the Intent is always built and sent on the main thread, later
        // than this call, even when the caller is already on the main thread.
        SPIntentUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(action);
                    if (null != extras) {
                        intent.putExtras(extras);
                    }
                    PLog.d("SPIntentUtil sendLocalBroadcast extras : %s ", extras);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } catch (Throwable throwable) {
                    PLog.v(throwable);
                }
            }
        }, 0);
    }

    public static void loadApp(Context context, String pkgName, String cls, Bundle data) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent intent;

            /* 启动指定组件 */
            if (!TextUtils.isEmpty(cls)) {
                // With an explicit class the component is started directly with ACTION_MAIN, so
                // pkgName must name the package that holds cls.
                intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(new ComponentName(pkgName, cls));
            } else {
                /* 启动默认启动页 */
                intent = pm.getLaunchIntentForPackage(pkgName);
            }

            /* intent兜底不判null，异常接管 */
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //创建新活动栈
            if (null != data) {
                intent.putExtras(data);
            }

            // A null launch intent (no launcher activity for the package) fails at addFlags; that
            // and any start failure end in the same toast.
            context.startActivity(intent);
        } catch (Exception ignored) {
            Toast.makeText(context, "启动失败", Toast.LENGTH_SHORT).show();
        }
    }

    public static void openFile(Context context, String filePath) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Uri data = Uri.fromFile(new File(filePath));
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                install.setDataAndType(data, "application/vnd.android.package-archive");
                context.startActivity(install);
            } else {
                // The authority is the package name plus ".fileProvider" and must match the
                // provider declared for this app; both branches treat the file as an APK to
                // install.
                Uri data = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", new File(filePath));
                Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                install.setData(data);
                // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI.
                install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(install);
            }
        } catch (Exception e) {
            // The toast includes the exception message when there is one.
            e.printStackTrace();
            String message = e.getMessage();
            if (!TextUtils.isEmpty(message)) {
                message = "打开失败: " + message;
            } else {
                message = "打开失败";
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void requestPermission(Activity activity, String[] permissions, int requestCode) {
        // 6.0以下不需要
        int targetVersion = 0;
        // targetVersion stays 0 when this lookup fails, which skips the request entirely.
        try {
            ApplicationInfo applicationInfo = activity.getPackageManager()
                    .getApplicationInfo(SPApplication.getPkgName(activity), 0);
            if (null != applicationInfo) {
                targetVersion = applicationInfo.targetSdkVersion;//获取应用的Target版本
            }
        } catch (Exception ignored) {
        }

        // targetSDK为23及以上则需要动态授权
        if (targetVersion > 22 && Build.VERSION.SDK_INT > 21) {
            try {
                for (int i = 0; i < permissions.length; i++) {
                    try {
                        // 0 is PackageManager.PERMISSION_GRANTED. At the first missing permission
                        // the whole array is requested once and the method returns; the answer
                        // arrives in onRequestPermissionsResult under requestCode.
                        if (ContextCompat.checkSelfPermission(activity, permissions[i]) != 0) {
                            ActivityCompat.requestPermissions(activity, permissions, requestCode);
                            return;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public static boolean startActivity(Object contextObj, Intent intent) {
        try {
            // getMethod finds a public method, including inherited ones. If none is found, false
            // is returned.
            Method method = contextObj.getClass().getMethod("startActivity", new Class[] {Intent.class});
            if (null != method) {
                // Invocation errors, including exceptions thrown by the target's own
                // startActivity, also end in the catch and return false.
                method.invoke(contextObj, new Object[] {intent});
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static boolean startActivityForResult(Object contextObj, Intent intent, int requestCode) {
        try {
            // Same lookup rule as startActivity: a public method, possibly inherited.
            Method method = contextObj.getClass().getMethod("startActivityForResult",
                    new Class[] {Intent.class, int.class});
            if (null != method) {
                // requestCode is boxed here and unboxed by reflection to match the int.class
                // parameter.
                method.invoke(contextObj, new Object[] {intent, requestCode});
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static boolean startActivityForResult(Object contextObj, Intent intent, int requestCode, Bundle options) {
        try {
            // Looks up the three-argument overload that takes a Bundle of options; objects without
            // it make the method return false.
            Method method = contextObj.getClass().getMethod("startActivityForResult",
                    new Class[] {Intent.class, int.class, Bundle.class});
            if (null != method) {
                method.invoke(contextObj, new Object[] {intent, requestCode, options});
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }
}
