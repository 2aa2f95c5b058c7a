/*
 * Static helpers that query the running Android process and package: thread identity, sleeping,
 * system properties via the getprop command, permissions, the foreground task, process names, the
 * native library path, APK build time, device admins and signing certificates, plus a best-effort
 * routine that ends processes. No state is shared between methods; each call reads from the
 * Context, the platform services or the APK it is given. getActiveAdmins chains
 * getActiveAdminPkgnames and getSignature, and both signature checks read the calling package's
 * own signers. Many methods swallow exceptions and fall back to a default such as an empty string,
 * 0, false or an empty list.
 */
package com.garvira.comm.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPSystemUtil {

	/**
	 * 判断是否运行在主线程中
	 */
	public static boolean isRunInMainThread() {
		// The main thread is taken from the main Looper, so this is true only on the thread that
		// runs the application's UI loop.
		if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
			return true;
		} else {
			return false;
		}
	}

	public static void sleepEx(long msec) {
		// SystemClock.sleep keeps sleeping through interrupts, unlike the two-argument overload
		// below, which returns early on interrupt and drops the exception.
		SystemClock.sleep(msec);
	}

	public static void sleepEx(long msec, int nsec) {
		try {
			Thread.sleep(msec, nsec);
		} catch (Exception e) {
			// ignore
		}
	}

	//停止并等待指定线程返回。
	public static void stopAndWaitThread(Thread thread, long msec) {
		try {
			// Interrupting first wakes a thread blocked in sleep or wait so it can exit; join then
			// waits at most msec milliseconds (0 means wait without limit), and a null thread or
			// an interrupt of the caller is silently ignored.
			thread.interrupt();
			thread.join(msec);
		} catch (Exception ignore) {
		}
	}

	/**
	 * 获取系统属性
	 */
	public static String getProperty(String property) {
		String value = "";
		Process p = null;
		try {
			// Runs the getprop shell command and keeps only its first output line; if the command
			// prints nothing, readLine yields null and that null is returned instead of the empty
			// default.
			p = Runtime.getRuntime().exec("getprop " + property);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(p.getInputStream()));
			value = reader.readLine();
		} catch (Exception e) {
			// ignore
		}
		if (p != null) {
			// The child process is destroyed whether or not reading succeeded.
			p.destroy();
		}
		return value;
	}

	/**
	 * 判断当前应用是否有指定权限
	 */
	public static boolean hasPermission(Context ctx, String permission) {
		return (ctx.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
	}

	public static boolean hasPermissions(Context ctx, String... permissions) {
		// An empty permission list yields true; the loop does not stop at the first denied
		// permission, but the result is the same.
		boolean b = true;
		for (String permission : permissions) {
			if (!hasPermission(ctx, permission)) {
				b = false;
			}
		}
		return b;
	}

	public static boolean isApplicationBroughtToBackground(final Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the topmost running task is requested; the app counts as backgrounded when that
		// task's top activity belongs to another package, and an empty list gives false.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(SPApplication.getPkgName(context))) {
				return true;
			}
		}
		return false;
	}

	public static String getProcessName(Context ctx) {
		String processName = "";
		try {
			int pid = android.os.Process.myPid();
			ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
			// Matches this process's pid against the running process list; if none matches or the
			// lookup throws, the empty string is returned.
			for (ActivityManager.RunningAppProcessInfo process : processList) {
				if (process.pid == pid) {
					processName = process.processName;
					break;
				}
			}
		} catch (Exception ignore) {
		}
		return processName;
	}

	public static String getNativeLibraryDir(Context context) {
		try {
			// API 9 and up reads nativeLibraryDir, 4 to 8 appends "/lib" to the data directory,
			// and any lower level or any exception falls back to a path built from the package
			// name.
			if (Build.VERSION.SDK_INT >= 9) {
				return context.getApplicationInfo().nativeLibraryDir;
			} else if (Build.VERSION.SDK_INT >= 4) {
				return context.getApplicationInfo().dataDir + "/lib";
			}
		} catch (Exception e) {
			// ignore
		}
		return "/data/data/" + context.getPackageName() + "/lib";
	}

	public static void killProcess(Context context, int pid, String pkg) {
		// Each kill attempt below is wrapped on its own, so a failure in one, such as a missing su
		// binary, does not stop the next; a pid of zero or below skips the pid-based attempts.
		if (pid > 0) {
			try {
				android.os.Process.killProcess(pid);
			} catch (Throwable ignore) { }
			try {
				Runtime.getRuntime().exec("su adb shell kill -9 " + pid);
			} catch (Throwable ignore) { }
		}

		if (!TextUtils.isEmpty(pkg)) {
			try {
				ActivityManager mAm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				mAm.killBackgroundProcesses(pkg);
			} catch (Throwable ignore) { }
			try {
				Runtime.getRuntime().exec("su adb shell killall " + pkg);
			} catch (Throwable ignore) { }
			try {
				// Opens a su shell and writes commands to its stdin one line at a time, flushing
				// after each; closing the stream ends input so waitFor can return once the shell
				// exits.
				Process process = Runtime.getRuntime().exec("su");
				DataOutputStream os = new DataOutputStream(process.getOutputStream());
				os.writeBytes("adb shell\n");
				os.flush();
				os.writeBytes("am force-stop " + pkg + "\n");
				os.flush();
				os.close();
				process.waitFor();
			} catch (Throwable ignore) { }
		}
	}

	/**
	 * 获取程序中classes.dex的时间
	 *
	 * @param context
	 * @return long value for timestamp with unit millisecond，same as System.currentTimeMillis(). 0 for ERROR
	 */
	public static long getAppPackTime(Context context) {
		long ts = 0;
		try {
			// Looks up this package's own APK path and delegates; any lookup failure is logged and
			// 0 is returned.
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(SPApplication.getPkgName(context), 0);
			String sourcePath = appInfo.sourceDir;
			ts = getAppPackTimeOfApkFile(sourcePath);
		} catch (Exception e) {
			PLog.v(e);
		}
		return ts;
	}

	public static long getAppPackTimeOfApkFile(String apkFile) {
		long ts = 0;
		try {
			ZipFile zf = new ZipFile(apkFile);
			// The time comes from the classes.dex zip entry, not from the APK file's modification
			// time; a missing entry makes getTime throw, which is caught and leaves 0.
			ZipEntry ze = zf.getEntry("classes.dex");
			ts = ze.getTime();
			// Truncates to whole seconds, e.g. 1234567 ms becomes 1234000 ms.
			ts = ts - (ts % 1000);
			zf.close();
		} catch (Exception e) {
			PLog.v(e);
		}
		return ts;
	}

	/**
	 * 确认有没有注册相关的管理器，如果有返回管理器的信息
	 */
	public static JSONArray getActiveAdmins(Context ctx) {
		JSONArray array = new JSONArray();
		try {
			List<String> admins = getActiveAdminPkgnames(ctx);
			for (String admin : admins) {
				JSONObject object = new JSONObject();
				SPJSONUtil.put(object, "pkgname", admin);
				// Each entry holds the admin's package name and SPStringUtil.md5 of the
				// concatenated signature strings from getSignature.
				SPJSONUtil.put(object, "sign_hash", SPStringUtil.md5(getSignature(ctx, admin)));
				array.put(object);
			}
		} catch (Exception e) {
			PLog.v(e);
		}
		return array;
	}

	public static List<String> getActiveAdminPkgnames(Context ctx) {
		List<String> ret = new ArrayList<String>();
		try {
			DevicePolicyManager dpm = (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
			List<ComponentName> list = dpm.getActiveAdmins();
			// A null admin list, returned when no admins are active, yields an empty result rather
			// than an error.
			if (list != null) {
				for (ComponentName cn : list) {
					ret.add(cn.getPackageName());
				}
			}
		} catch (Exception e) {
			PLog.v(e);
		}
		return ret;
	}

	public static String getProcessName() {
		String processName = "";
		// From API 28 the public Application.getProcessName is used; earlier levels call a hidden
		// ActivityThread static by reflection, currentProcessName from API 18 and
		// currentPackageName below, and a reflection failure leaves the empty string.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			processName = Application.getProcessName();
		} else {
			try {
				Class<?> c = Class.forName("android.app.ActivityThread");
				Method method = c.getDeclaredMethod(Build.VERSION.SDK_INT >= 18 ? "currentProcessName" : "currentPackageName");
				processName = (String) method.invoke(null);
			} catch (Exception ignore) {
			}
		}

		processName = SPStringUtil.opt(processName);
		// Keeps only the suffix after the first colon, e.g. "com.example:push" becomes "push"; a
		// name without a colon, as for the main process, is returned whole.
		int ix = processName.indexOf(':');
		if (ix >= 0)//只保留冒号之后的部分
		{
			ix++;
			processName = processName.substring(ix);
		}
		return processName;
	}

	/**
	 * 获得程序的签名信息
	 */
	public static String getSignature(Context context, String pkgName) {
		String signature = null;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
			StringBuilder sb = new StringBuilder();
			// Concatenates the char form of every signer's signature in order; any failure,
			// including an unknown package, returns null.
			for (Signature sig : info.signatures) {
				sb.append(sig.toCharsString());
			}
			signature = sb.toString();
		} catch (Exception e) {
		}
		return signature;
	}

	// 判断是否是正版签名
	public static boolean isLegendsecSignature(Context context) {
		String legendsecSign = "308203833082026ba003020102020437b4c4ba300d06092a864886f70d01010b05003072310c300a06035504061303303836310e300c060355040813056368696e613110300e060355040713076368656e67647531123010060355040a13096c6567656e6473656331163014060355040b130d6c6567656e64736563206e6574311430120603550403130b66796e6167206368656e67301e170d3134303630363038343033365a170d3234303630333038343033365a3072310c300a06035504061303303836310e300c060355040813056368696e613110300e060355040713076368656e67647531123010060355040a13096c6567656e6473656331163014060355040b130d6c6567656e64736563206e6574311430120603550403130b66796e6167206368656e6730820122300d06092a864886f70d01010105000382010f003082010a02820101008425b63df87ea2ea6948c3f16c4bd8b19ac3ead1195e6784e1fdc3814a4cba1b2108c5ecb15b556259ef4f02c0130c04a65eb66b12ab6f614882aad2c2635e7b9ce65d25aacde2497f1b4ef0ba725297720f2ac1a68cf1af4dd336fc69aa2c675e68e30fee1c0aff77bd8e69c47be41d6d43ea05372536cbd1d6f600c36b5839e3d4ac68d23fe8a995fb566ecf5a6e02418d3ae9c210f4c884f87e66301f305bb38a76d650ca8382056d39af1744bced46cbca3fc6c171f2bea3ad272e382831be2db3fd287d2a9ced56e2971642d4365a8a45de2ef3a860fbce8ed03a77bfbe3c2dbad266ec03d1fe00c180e1a060cd2580588125a8559ba45a75fc5d01557f0203010001a321301f301d0603551d0e04160414964e5cd8f76413f4a9e4648a14bd831e1df9819d300d06092a864886f70d01010b050003820101006cf8263135cd4bc15d9a2c804d7b3af0cb00addf51450ee979f25d79cee75b806cde5642d9da73543fbbdfbb13ab92bd4e10a1724c5539098a16c1ff92836ced103b7de3946703b2b8c7c5341f0d3bf4c3aea45337f312035b716bc4c5fedb59facc9e57d2704bbac13de0a0d132c4cf73ee8cc8bb783eb1d903c3a09759683947d3b5fd1715e56d3fe6c001856b53e5e246f7546020edd4a3b4ee983251d35d55ad0c374c5a8c5099af53262c4e5a5d4e9199515c3c552e800e55227fe72c220978dedb236978daa910a2b83237a4073d81b2adb1c5742cfb1b9710b8f24ee77e291d0ca977e8522f689dbadc54f3c90c218597e66f5377c15f0cf77eafe8b4";
		// Compares the calling package's concatenated signature string with the embedded constant,
		// ignoring case; a null signature gives false.
		String sig = getSignature(context, context.getPackageName());
		return legendsecSign.equalsIgnoreCase(sig);
	}

	/**
	 * 是否是测试签名
	 */
	public static boolean isDebugSignature(Context context) {
		boolean ret = false;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X500Principal debug = new X500Principal("CN=Android Debug,O=Android,C=US");
			// Each signature is parsed as an X.509 certificate and its subject compared with the
			// standard Android debug subject; the loop stops at the first match, and a parse error
			// returns false.
			for (Signature signature : pi.signatures) {
				InputStream input = new ByteArrayInputStream(signature.toByteArray());
				X509Certificate cert = (X509Certificate) cf.generateCertificate(input);
				ret = cert.getSubjectX500Principal().equals(debug);
				if (ret) {
					break;
				}
			}
		} catch (Exception e) {
			PLog.v(e);
		}
		return ret;
	}

	public static void getInstalledApps(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		List<ApplicationInfo> info = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo i : info) {
		}
	}
}
