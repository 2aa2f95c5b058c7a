/*
 * Static helpers that read package metadata through the PackageManager of the shared Application
 * held in app, and that build and launch an install intent for an APK file. The no-argument
 * getters pass the current package name to the per-package overloads, which return null or -1 when
 * the name is empty or the package is not found, logging the lookup failure. getAppInfo combines
 * several of those lookups into one AppInfo, querying the package manager once per field.
 * getAllAppInfo and isApplicationInstalled instead walk the full installed-package list from a
 * caller-supplied Context.
 */
package com.zentafen.common.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.zentafen.common.CommonUtils;
import com.zentafen.common.bean.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * App工具类
 */
public class AppUtils {

	private static final String TAG = "AppUtils";
	/**
	 * Read once when the class is initialized, so whatever CommonUtils returns at that moment is
	 * what every helper below uses from then on.
	 */
	public static final Application app = CommonUtils.getCommonApp();

	/**
	 * 创建安装新应用意图
	 *
	 * @param context 上下文
	 * @param file  新应用文件
	 * @return 意图
	 */
	public static Intent createInstallIntent(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Needed because the intent may be started from a non-Activity context, as installApk does
		// with the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 授予读取权限
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The URI is built by FileUtils with this app's own package name as the third argument,
		// and the read-grant flag above lets the receiving installer open it.
		Uri uri = FileUtils.getUriFromFile(context, file, context.getPackageName());

		// The APK MIME type is what makes this view intent resolve to a package installer.
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		return intent;
	}

	/**
	 * 得到当前进程的名称
	 *
	 * @return 进程名称
	 */
	public static String getCurrentProcessName() {
		int pid = android.os.Process.myPid();

		String processName = "";

		ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager != null) {
			// The loop does not stop at the first match, so the last entry with this pid wins;
			// with no match the empty string set above is returned.
			for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
				if (process.pid == pid) {
					processName = process.processName;
				}
			}
		}
		return processName;
	}

	/**
	 * 获取应用程序版本名
	 *
	 * @return 当前应用的版本名
	 */
	public static String getAppVersionName() {
		return getAppVersionName(app.getPackageName());
	}

	/**
	 * 获取应用程序版本code
	 *
	 * @return 当前应用的版本code
	 */
	public static int getAppVersionCode() {
		return getAppVersionCode(app.getPackageName());
	}

	/**
	 * 获取应用程序包名
	 *
	 * @return 当前应用的包名
	 */
	public static String getAppPackageName() {
		return app.getPackageName();
	}

	/**
	 * 获取应用程序安装目录的Apk文件路径
	 *
	 * @return 当前应用的路径
	 */
	public static String getAppPath() {
		return getAppPath(app.getPackageName());
	}

	/**
	 * 获取应用程序名称
	 *
	 * @return 当前应用的名称
	 */
	public static String getAppName() {
		return getAppName(app.getPackageName());
	}

	/**
	 * 获取应用程序图标
	 *
	 * @return 当前应用的图标
	 */
	public static Drawable getAppIcon() {
		return getAppIcon(app.getPackageName());
	}

	public static void installApk(String filePath) {

		Context context = CommonUtils.getAppContext();
		File installApkFile = new File(filePath);
		try {
			// Any exception while resolving the URI or starting the activity, such as no activity
			// handling the intent, is caught and shown as an error toast instead of propagating.
			context.startActivity(createInstallIntent(context, installApkFile));
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.showError("安装失败");
		}

	}

	/**
	 * 获取应用程序信息
	 */
	public static AppInfo getAppInfo(String packageName) {
		AppInfo info = new AppInfo(packageName);
		info.setIcon(getAppIcon(packageName));
		info.setLabel(getAppName(packageName));
		info.setVersionCode(getAppVersionCode(packageName));
		info.setVersionName(getAppVersionName(packageName));
		// Always false here, unlike getAllAppInfo, which reads the system flag from the package.
		info.setSystemApp(false);
		return info;
	}


	/**
	 * 获取应用程序版本名
	 *
	 * @param pkgName 应用包名
	 * @return 当前应用的版本名
	 */
	public static String getAppVersionName(String pkgName) {
		if (TextUtils.isEmpty(pkgName)) {
			return null;
		}
		try {
			// Flags 0 asks only for basic package fields; a package that is not installed throws
			// NameNotFoundException, which is logged and falls through to null.
			PackageInfo pi = app.getPackageManager().getPackageInfo(pkgName, 0);
			return pi != null ? pi.versionName : null;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.error(TAG, e);
		}
		return null;
	}

	/**
	 * 获取应用程序版本code
	 *
	 * @param pkgName 应用包名
	 * @return 当前应用的版本code
	 */
	public static int getAppVersionCode(String pkgName) {
		if (TextUtils.isEmpty(pkgName)) {
			return -1;
		}
		try {
			PackageInfo pi = app.getPackageManager().getPackageInfo(pkgName, 0);
			// -1 stands for both an empty name and a missing package, so callers cannot tell those
			// cases apart.
			return pi != null ? pi.versionCode : -1;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.error(TAG, e);
		}
		return -1;
	}

	/**
	 * 获取应用程序名称
	 */
	public static String getAppName(String pkgName) {
		if (TextUtils.isEmpty(pkgName)) {
			LogUtil.w(TAG, "getAppName failed with param null or empty");
			return null;
		}
		try {
			PackageManager pm = app.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(pkgName, 0);
			return pi != null ? pi.applicationInfo.loadLabel(pm).toString() : null;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.error(TAG, e);
		}
		return null;
	}

	/**
	 * 获取应用程序安装目录的Apk文件路径
	 */
	public static String getAppPath(String pkgName) {
		if (TextUtils.isEmpty(pkgName)) {
			return null;
		}
		try {
			PackageInfo pi = app.getPackageManager().getPackageInfo(pkgName, 0);
			// sourceDir is the path of the installed base APK.
			return pi != null ? pi.applicationInfo.sourceDir : null;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.error(TAG, e);
		}
		return null;
	}

	/**
	 * 获取应用程序图标
	 */
	public static Drawable getAppIcon(String pkgName) {
		if (TextUtils.isEmpty(pkgName)) {
			return null;
		}
		try {
			PackageManager pm = app.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(pkgName, 0);
			return pi != null ? pi.applicationInfo.loadIcon(pm) : null;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.error(TAG, e);
		}
		return null;
	}

	public static boolean isApplicationInstalled(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		// Exact, case-sensitive scan of every installed package; a null packageName gives false,
		// because equals(null) is false.
		List<PackageInfo> pinfoList = packageManager.getInstalledPackages(0);
		if (pinfoList != null) {
			for (int i = 0; i < pinfoList.size(); i++) {
				if (pinfoList.get(i).packageName.equals(packageName))
					return true;
			}
		}
		return false;
	}

	public static boolean isAvailableIntent(Intent intent) {
		PackageManager packageManager = app.getPackageManager();
		final List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				64);
		// Available means at least one activity resolves the intent; a null or empty result gives
		// false.
		return list != null && !list.isEmpty();
	}

	public static List<AppInfo> getAllAppInfo(Context context) {
		List<AppInfo> appList = new ArrayList<AppInfo>(); //用来存储获取的应用信息数据
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);

		// One AppInfo per installed package, in the order the package manager returns them.
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			AppInfo appInfo = new AppInfo();
			appInfo.setIcon(packageInfo.applicationInfo.loadIcon(pm));
			appInfo.setLabel(pm.getApplicationLabel(packageInfo.applicationInfo).toString());
			appInfo.setPackageName(packageInfo.applicationInfo.packageName);
			appInfo.setFirstInstallTime(packageInfo.firstInstallTime);
			appInfo.setLastUpdateTime(packageInfo.lastUpdateTime);
			appInfo.setVersionName(packageInfo.versionName);
			appInfo.setVersionCode(packageInfo.versionCode);

			int flags = packageInfo.applicationInfo.flags;
			// The same object is added before its system flag is set, so the flag assigned
			// afterwards is still visible in the list.
			appList.add(appInfo);
			// Example: flags with the FLAG_SYSTEM bit set give setSystemApp(true); with the bit
			// clear, false.
			if ((flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				appInfo.setSystemApp(true);
			} else {
				appInfo.setSystemApp(false);
			}
		}

		return appList;
	}

}
