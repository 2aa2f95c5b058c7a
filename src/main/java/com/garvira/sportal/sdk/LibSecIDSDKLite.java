/*
 * Sends requests to a separate ID app and returns its answers. It does this either by launching
 * the app's home activity for a result, or by calling the app's content provider in the
 * background. The public entry points for login, logout, token generation, app authorization and
 * auth codes each store an application context in the static mContext. They then fill a Bundle of
 * string values and pass it to launchSecID, which picks the target package through SecidPkgName
 * and starts the activity with a request code. The silent variants skip the UI and make the
 * provider call off the main thread. They report the outcome through OnLibSecIDSDKCallback on the
 * main thread. An OEM package name, when set, is tried before the two built-in package names.
 */
package com.garvira.sportal.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.secid.SPSecIDClient;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

/**
 * 掌中信工作台SDK
 * 
 */
public class LibSecIDSDKLite {
	/**
	 * Request codes passed to startActivityForResult, so the caller's onActivityResult can tell
	 * which command the returned result belongs to.
	 */
	public static final int REQUEST_CODE_LOGIN = 36021;
	public static final int REQUEST_CODE_LOGOUT = 36022;
	public static final int REQUEST_CODE_GEN_TOKEN = 36024;
	public static final int REQUEST_CODE_AUTH_APP = 36023;
	public static final int REQUEST_CODE_GET_AUTHCODE = 36025;
	
	/**
	 * Error codes returned by the launching methods and passed to callbacks by the silent path; a
	 * launch that was started returns 0 instead.
	 */
	public static final int ERR_SECID_NOT_INSTALLED = 251658754;
	public static final int ERR_SECID_LAUNCH_FAILED = 251658753;
	public static final int ERR_SECID_UNKOWN = 251658755;
	
	/**
	 * Keys of the string extras sent to the ID app. The errcode and errmsg keys are read back from
	 * the provider's response Bundle in silentInvoke.
	 */
	public static final String KEY_SECID_HOST = "secid_svr_host";
	public static final String KEY_SECID_PORT = "secid_svr_port";
	public static final String KEY_SECID_USERNAME = "secid_username";
	public static final String KEY_SECID_PASSWORD = "secid_password";
	public static final String KEY_SECID_VERIFY_CODE = "secid_verify_code";
	public static final String KEY_SECID_APP_PKGNAME = "secid_app_pkgname";
	public static final String KEY_SECID_APP_SIGHASH = "secid_app_sighash";
	public static final String KEY_SECID_APP_QRCODE = "secid_app_qrcode";
	public static final String KEY_SECID_APP_UNAME = "secid_app_uname";
	public static final String KEY_SECID_APP_PASSW = "secid_app_passw";
	public static final String KEY_SECID_ERRCODE = "secid_errcode";
	public static final String KEY_SECID_ERRMSG = "secid_errmsg";
	public static final String KEY_SECID_POPUP = "secid_popup";
	public static final String KEY_SECID_AUTHCODE_TTL = "secid_authcode_ttl";
	public static final String KEY_SECID_AUTHCODE_JSONARRAY = "secid_authcode_jsonarray";
	public static final String KEY_SECID_AUTHCODE = "secid_authcode";
	public static final String KEY_SECID_TOTP_TOKEN = "totp_token";
	public static final String KEY_SECID_TOTP_EXPIRES = "totp_expires";
	
	/**
	 * @deprecated
	 *         强烈建议使用KEY_SECID_TOTP_TOKEN
	 */
	public static final String KEY_TOTP_TOKEN = "totp_token";
	/**
	 * @deprecated
	 *         强烈建议使用KEY_SECID_TOTP_EXPIRES
	 */
	public static final String KEY_TOTP_EXPIRES = "totp_expires";
	
	/**
	 * Keys added to every request. They carry the command name, the request time in milliseconds
	 * and the caller's own package name.
	 */
	public static final String KEY_REQUEST_CMD = "secid_requset_cmd";
	public static final String KEY_REQUEST_TIME = "secid_request_time";
	public static final String KEY_REQUEST_PKGNAME = "secid_requset_pkgname";
	
	/**
	 * Built-in package names. SecidPkgName prefers the new one over the old one when both are
	 * installed.
	 */
	public static final String SECID_PACKAGE_NAME_OLD = "com.garvira.secid";		// ID老包名
	public static final String SECID_PACKAGE_NAME_NEW = "com.esg.id";			// ID新包名
	/**
	 * An empty value means no OEM package is configured. It is public and mutable, and
	 * setOemPackageName writes to it.
	 */
	public static String secid_oem_package_name = "";

	/**
	 * Command names sent under KEY_REQUEST_CMD. The silent path also uses them as the method name
	 * of the content provider call.
	 */
	private static final String REQUEST_CMD_LOGIN = "login";
	private static final String REQUEST_CMD_LOGOUT = "logout";
	public static final String REQUEST_CMD_GEN_TOKEN = "generate_token";
	public static final String REQUEST_CMD_AUTH_APP = "authorize_app";
	public static final String REQUEST_CMD_GET_AUTHCODE = "get_authcode";
	
	/**
	 * The activity class name is fixed, but the package it is combined with varies, so each
	 * candidate package is expected to host this same class.
	 */
	private static final String SECID_MAIN_ACTIVITY = "com.garvira.secid.activity.HomeActivity";

	/**
	 * Written by every public launching entry point. getLaunchAuthCodeImpl reads it to compute the
	 * signature hash, so it must be set before that method runs.
	 */
	private static Context mContext = null;
	
	/**
	 * Receives the outcome of a silent request. errcode is 0 unless the ID app reported otherwise
	 * or one of the ERR_SECID codes applied, and rspdata is null for failures detected before or
	 * during the provider call.
	 */
	public interface OnLibSecIDSDKCallback {
		public void onLibSecIDSDKResponse(int errcode, String errmsg, Bundle rspdata);
	}
	
	/**
	 * With an OEM name set, only that package counts. Otherwise either built-in package counts,
	 * whereas SecidPkgName still falls back to the built-in names when the OEM package is absent.
	 */
	private static boolean secIDInstalled(Context context) {
		if (TextUtils.isEmpty(secid_oem_package_name)) {
			return secIDInstalled(context, SECID_PACKAGE_NAME_NEW) || secIDInstalled(context, SECID_PACKAGE_NAME_OLD);
		} else {
			return  secIDInstalled(context, secid_oem_package_name);
		}
	}
	
	/**
	 * Being found by the package manager counts as installed; NameNotFoundException is the only
	 * case that yields false.
	 */
	private static boolean secIDInstalled(Context context, String secIDPkgName) {
		try {
			context.getPackageManager().getPackageInfo(secIDPkgName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}
	
	private static boolean secIDRunning(Context context) {
		Uri uri = Uri.parse("content://" + getSecidProviderName(context));
		try {
			context.getContentResolver().call(uri, "probe", null, null);
		} catch (IllegalArgumentException e) {
			// Any other IllegalArgumentException message falls through to true, just like a
			// successful call.
			if (e.getMessage().startsWith("Unknown URI content://")) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Resolves an Activity from an Activity, framework Fragment or support Fragment host, checks
	 * that the home activity can be resolved, and fills the intent extras. It then starts the
	 * activity from the host itself, so onActivityResult reaches that same object.
	 */
	private static int launchSecID(Object host, String cmd, Bundle bundle, int reqcode) {
		Activity activity = null;
		boolean isSupportFragment = false;
		// Sets isSupportFragment only if the support Fragment class can be referenced at run time;
		// the later support-Fragment branches depend on this flag.
		try {
			// 检查support库的Fragment类是否可用
			boolean probe = host instanceof android.support.v4.app.Fragment;
			isSupportFragment = true;
		} catch (Exception e1) {
		}
		
		if (host instanceof Activity) {
			activity = (Activity)host;
		} else if (host instanceof android.app.Fragment) {
			activity = ((android.app.Fragment)host).getActivity();
		} else if (isSupportFragment && host instanceof android.support.v4.app.Fragment) {
			activity = ((android.support.v4.app.Fragment)host).getActivity();
		} else {
			// Any other host, such as a plain application Context, ends here without starting
			// anything.
			return ERR_SECID_LAUNCH_FAILED;
		}
		try {
			final String pkgname = SecidPkgName(activity);
			final Intent intent = new Intent(Intent.ACTION_MAIN);
			final ComponentName comp = new ComponentName(pkgname, SECID_MAIN_ACTIVITY);
			intent.setComponent(comp);
			// 判断是否能启动
			if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
				return secIDInstalled(activity) ? ERR_SECID_LAUNCH_FAILED : ERR_SECID_NOT_INSTALLED;
			}
			// Caller extras go in first, so the command, time and package-name keys written after
			// them always take precedence.
			if (bundle != null) {
				intent.putExtras(bundle);
			}
			intent.putExtra(KEY_REQUEST_CMD, cmd);
			intent.putExtra(KEY_REQUEST_TIME, System.currentTimeMillis());
			// The caller package is sent under two keys, the plain package_name and
			// KEY_REQUEST_PKGNAME.
			intent.putExtra("package_name", activity.getPackageName());
			intent.putExtra(KEY_REQUEST_PKGNAME, activity.getPackageName());
			// The fragment's own startActivityForResult is used so that the result is delivered to
			// the fragment rather than only to its activity.
			if (host instanceof android.app.Fragment) {
				((android.app.Fragment)host).startActivityForResult(intent, reqcode);
			} else if (isSupportFragment && host instanceof android.support.v4.app.Fragment) {
				((android.support.v4.app.Fragment)host).startActivityForResult(intent, reqcode);
			} else {
				activity.startActivityForResult(intent, reqcode);
			}
			// 0 means only that the activity was started; the actual answer arrives later in
			// onActivityResult.
			return 0;
		} catch(Exception e) {
			// 异常情况较多且不好区分，只按是否已安装笼统处理
			if (secIDInstalled(activity)) {
				return ERR_SECID_LAUNCH_FAILED;
			} else {
				return ERR_SECID_NOT_INSTALLED;
			}
		}
	}
	
	/**
	 * A null value is stored as an empty string, so the receiver always gets a String under each
	 * key it sets.
	 */
	private static void putBundleStr(Bundle bundle, String key, String val) {
		bundle.putString(key, val == null ? "" : val);
	}
	
	/**
	 * Positive values become decimal text, and anything else stores the fallback. For example,
	 * 8443 gives "8443", while 0 or -1 stores jie_mian, which every caller here passes as "".
	 */
	private static void putBundleInt(Bundle bundle, String key, int val, String jie_mian) {
		bundle.putString(key, val > 0 ? String.valueOf(val) : jie_mian);
	}
	
	/**
	 * Builds "user@host:port", substituting "" for null strings and 443 for a non-positive port.
	 * For example, ("h", 0, "u") gives "u@h:443".
	 */
	private static String formatUserID(String higo_host, int higo_port, String higo_username) {
		return String.format(
				Locale.ENGLISH, "%s@%s:%d", 
				higo_username == null ? "" : higo_username,
				higo_host == null ? "" : higo_host,
				higo_port > 0 ? higo_port : 443
		);
	}
	
	/**
	 * 登录
	 * 
	 * @param activity
	 *            用于发起intent启动掌中信
	 * @param higo_host
	 *            服务器地址
	 * @param higo_port
	 *            服务器端口，正数有效，否则使用默认值
	 * @param higo_username
	 *            用户名
	 * @param higo_password
	 *            登录密码
	 */
	public static int login(Activity activity, String higo_host, int higo_port,
			String higo_username, String higo_password) {
		// Stores the application context rather than the activity, so the static field does not
		// hold the activity itself.
		mContext = activity.getApplicationContext();
		return loginImpl(activity, higo_host, higo_port, higo_username, higo_password);
	}
	
	private static int loginImpl(Object host, String higo_host, int higo_port,
			String higo_username, String higo_password) {
		// Every key is written even when empty; the verify code is always sent as "".
		Bundle bundle = new Bundle();
		putBundleStr(bundle, KEY_SECID_HOST, higo_host);
		putBundleInt(bundle, KEY_SECID_PORT, higo_port, "");
		putBundleStr(bundle, KEY_SECID_USERNAME, higo_username);
		putBundleStr(bundle, KEY_SECID_PASSWORD, higo_password);
		putBundleStr(bundle, KEY_SECID_VERIFY_CODE, "");
		return launchSecID(host, REQUEST_CMD_LOGIN, bundle, REQUEST_CODE_LOGIN);
	}

	/**
	 * 注销用户
	 * 
	 * @param activity
	 *            用于发起intent启动掌中信
	 * @param higo_host
	 *            服务器地址
	 * @param higo_port
	 *            服务器端口，正数有效，否则使用默认值
	 * @param higo_username
	 *            用户名
	 */
	public static int logout(Activity activity, String higo_host, int higo_port, String higo_username) {
		mContext = activity.getApplicationContext();
		return logoutImpl(activity, higo_host, higo_port, higo_username);
	}
	
	private static int logoutImpl(Object host, String higo_host, int higo_port, String higo_username) {
		// Sends only the logout command. The host, port and username arguments are not put into
		// the intent.
		return launchSecID(host, REQUEST_CMD_LOGOUT, null, REQUEST_CODE_LOGOUT);
	}
	
	/**
	 * 生成动态令牌
	 * 
	 * @param activity
	 *            用于发起intent启动掌中信
	 * @param higo_host
	 *            服务器地址
	 * @param higo_port
	 *            服务器端口，正数有效，否则使用默认值
	 * @param higo_username
	 *            用户名
	 * @param popup
	 *            是否显示用户界面
	 */
	public static int generateToken(Activity activity, String higo_host, int higo_port, 
			String higo_username, boolean popup) {
		mContext = activity.getApplicationContext();
		return generateTokenImpl(activity, higo_host, higo_port, higo_username, popup);
	}
	
	private static int generateTokenImpl(Object host, String higo_host, int higo_port, String higo_username, boolean popup) {
		Bundle bundle = new Bundle();
		putBundleStr(bundle, KEY_SECID_HOST, higo_host);
		putBundleInt(bundle, KEY_SECID_PORT, higo_port, "");
		putBundleStr(bundle, KEY_SECID_USERNAME, higo_username);
		// The popup flag is encoded as the string "1" or "0", not as a boolean extra.
		putBundleStr(bundle, KEY_SECID_POPUP, popup ? "1" : "0");
		return launchSecID(host, REQUEST_CMD_GEN_TOKEN, bundle, REQUEST_CODE_GEN_TOKEN);
	}
	
	/**
	 * 生成动态令牌
	 * 
	 * @param fragment
	 *            用于发起intent启动掌中信
	 * @param higo_host
	 *            服务器地址
	 * @param higo_port
	 *            服务器端口，正数有效，否则使用默认值
	 * @param higo_username
	 *            用户名
	 * @param popup
	 *            是否显示用户界面
	 */
	public static int generateToken(Fragment fragment, String higo_host,
			int higo_port, String higo_username, boolean popup) {
		// The fragment must be attached, since getActivity() is dereferenced immediately.
		mContext = fragment.getActivity().getApplicationContext();
		return generateTokenImpl(fragment, higo_host, higo_port, higo_username, popup);
	}

	/**
	 * 生成动态令牌
	 * 
	 * @param fragment
	 *            用于发起intent启动掌中信
	 * @param higo_host
	 *            服务器地址
	 * @param higo_port
	 *            服务器端口，正数有效，否则使用默认值
	 * @param higo_username
	 *            用户名
	 * @param popup
	 *            是否显示用户界面
	 */
	public static int generateToken(android.app.Fragment fragment, String higo_host, int higo_port, 
			String higo_username, boolean popup) {
		mContext = fragment.getActivity().getApplicationContext();
		return generateTokenImpl(fragment, higo_host, higo_port, higo_username, popup);
	}

	/**
	 * 应用认证/授权 
	 * 
	 * @param fragment
	 *            用于发起intent启动掌中信
	 * @param higo_host
	 *            服务器地址
	 * @param higo_port
	 *            服务器端口，正数有效，否则使用默认值
	 * @param higo_username
	 *            用户名
	 * @param qrcode
	 *            扫码登录信息
	 * @param username
	 *            账号登陆-用户名
	 * @param password
	 *            账号登陆-密码
	 */
	public static int authorizeApp(android.app.Fragment fragment, String higo_host, int higo_port,
			String higo_username, String qrcode, String username, String password) {
		mContext = fragment.getActivity().getApplicationContext();
		return authorizeAppImpl(fragment, higo_host, higo_port, higo_username, qrcode, username, password);
	}

	/**
	 * 应用认证/授权
	 *
	 * @param fragment
	 *            用于发起intent启动掌中信
	 * @param higo_host
	 *            服务器地址
	 * @param higo_port
	 *            服务器端口，正数有效，否则使用默认值
	 * @param higo_username
	 *            用户名
	 * @param qrcode
	 *            扫码登录信息
	 * @param username
	 *            账号登陆-用户名
	 * @param password
	 *            账号登陆-密码
	 */
	public static int authorizeApp(Fragment fragment, String higo_host, int higo_port,
			String higo_username, String qrcode, String username, String password) {
		mContext = fragment.getActivity().getApplicationContext();
		return authorizeAppImpl(fragment, higo_host, higo_port, higo_username, qrcode, username, password);
	}
	
	/**
	 * 应用认证/授权
	 * 
	 * @param activity
	 *            用于发起intent启动掌中信
	 * @param higo_host
	 *            服务器地址
	 * @param higo_port
	 *            服务器端口，正数有效，否则使用默认值
	 * @param higo_username
	 *            用户名
	 * @param qrcode
	 *            扫码登录信息
	 * @param username
	 *            账号登陆-用户名
	 * @param password
	 *            账号登陆-密码
	 */
	public static int authorizeApp(Activity activity, String higo_host, int higo_port,
			String higo_username, String qrcode, String username, String password) {
		mContext = activity.getApplicationContext();
		return authorizeAppImpl(activity, higo_host, higo_port, higo_username, qrcode, username, password);
	}
	
	private static int authorizeAppImpl(Object host, String higo_host, int higo_port,
			String higo_username, String qrcode, String username, String password) {
		// The QR code, user name and password are all sent, and absent ones become "" through
		// putBundleStr.
		Bundle bundle = new Bundle();
		putBundleStr(bundle, KEY_SECID_HOST, higo_host);
		putBundleInt(bundle, KEY_SECID_PORT, higo_port, "");
		putBundleStr(bundle, KEY_SECID_USERNAME, higo_username);
		putBundleStr(bundle, KEY_SECID_APP_QRCODE, qrcode);
		putBundleStr(bundle, KEY_SECID_APP_UNAME, username);
		putBundleStr(bundle, KEY_SECID_APP_PASSW, password);
		return launchSecID(host, REQUEST_CMD_AUTH_APP, bundle, REQUEST_CODE_AUTH_APP);
	}
	
	/**
	 * @param host
	 * @param higo_host
	 *            服务器地址
	 * @param higo_port
	 *            服务器端口，正数有效，否则使用默认值
	 * @param higo_username
	 *            用户名
	 * @param app_pkgname
	 *            app包名
	 * @param popup
	 *            是否显示用户界面
	 * @return
	 */
	private static int getLaunchAuthCodeImpl(Object host, String higo_host, int higo_port, 
			String higo_username, String app_pkgname, boolean popup) {
		Bundle bundle = new Bundle();
		putBundleStr(bundle, KEY_SECID_HOST, higo_host);
		putBundleInt(bundle, KEY_SECID_PORT, higo_port, "");
		putBundleStr(bundle, KEY_SECID_USERNAME, higo_username);
		putBundleStr(bundle, KEY_SECID_APP_PKGNAME, app_pkgname);
		// The signature is looked up with mContext, which is why every public caller sets mContext
		// before reaching this method.
		putBundleStr(bundle, KEY_SECID_APP_SIGHASH, SPStringUtil.md5(SPSystemUtil.getSignature(mContext, app_pkgname)));
		putBundleStr(bundle, KEY_SECID_POPUP, popup ? "1" : "0");
		return launchSecID(host, REQUEST_CMD_GET_AUTHCODE, bundle, REQUEST_CODE_GET_AUTHCODE);
	}
	
	/**
	 * 设置掌中信的OEM包名
	 * @param packageName
	 */
	public static void setOemPackageName(String packageName) {
		// Setting a package name makes it take priority in SecidPkgName and makes it the only
		// package checked by secIDInstalled(Context).
		secid_oem_package_name = SPStringUtil.opt(packageName);
	}

	/**
	 * @param activity
	 * @param higo_host
	 *            服务器地址
	 * @param higo_port
	 *            服务器端口，正数有效，否则使用默认值
	 * @param higo_username
	 *            用户名
	 * @param app_pkgname
	 *            app包名
	 * @param popup
	 *            是否显示用户界面
	 * @return
	 */
	public static int getLaunchAuthCode(Activity activity, String higo_host, int higo_port, 
			String higo_username, String app_pkgname, boolean popup) {
		mContext = activity.getApplicationContext();
		return getLaunchAuthCodeImpl(activity, higo_host, higo_port, higo_username, app_pkgname, popup);
	}
	
	public static int getLaunchAuthCode(Fragment fragment, String higo_host, int higo_port, 
			String higo_username, String app_pkgname, boolean popup) {
		mContext = fragment.getActivity().getApplicationContext();
		return getLaunchAuthCodeImpl(fragment, higo_host, higo_port, higo_username, app_pkgname, popup);
	}

	public static int getLaunchAuthCode(android.app.Fragment fragment, String higo_host, int higo_port,
			String higo_username, String app_pkgname, boolean popup) {
		mContext = fragment.getActivity().getApplicationContext();
		return getLaunchAuthCodeImpl(fragment, higo_host, higo_port, higo_username, app_pkgname, popup);
	}

	/**
	 * 批量获取授权码。
	 * @param context
	 * @param higo_host
	 *            服务器地址
	 * @param higo_port
	 *            服务器端口，正数有效，否则使用默认值
	 * @param higo_username
	 *            用户名
	 * @param app_pkgnames
	 *            APP包名列表，以JSON数组形式传递
	 * @param popup
	 *            是否显示用户界面
	 * @return
	 */
	public static int getAuthCode(Context context, String higo_host, int higo_port, 
			String higo_username, ArrayList<String> app_pkgnames, boolean popup) {
		mContext = context.getApplicationContext();
		JSONArray al = null;
		// A null or empty list leaves al null and sends "". For example, ["a","b"] is sent as the
		// JSON text ["a","b"].
		if (app_pkgnames != null && app_pkgnames.size() > 0) {
			al = new JSONArray();
			for (String item : app_pkgnames) {
				al.put(item);
			}
		}
		String app_pkgnames_str = al == null ? "" : al.toString();
		// The Context is passed on as the launch host, and launchSecID only proceeds when that
		// Context is an Activity.
		return getLaunchAuthCodeImpl(context, higo_host, higo_port, higo_username, app_pkgnames_str, popup);
	}

	/**
	 * Mutable holder that lets the worker thread hand errcode, errmsg and rspdata to the
	 * main-thread callback.
	 */
	private static class SilentResult {
		int errcode = 0;
		String errmsg = "";
		Bundle rspdata = null;
	}
	
	/**
	 * If the provider is not reachable, this first starts the ID app and waits, and then hands the
	 * request to SPSecIDClient. The client is called on a new thread when the current thread is
	 * the main thread.
	 */
	private static void silentInvokeMsg(
			final Context context, final String cmd, final String higo_host, final int higo_port,
			final String higo_username, final Bundle bundle, final OnLibSecIDSDKCallback callback
	) {
		if (!secIDInstalled(context)) {
			if (callback != null) {
				callback.onLibSecIDSDKResponse(ERR_SECID_NOT_INSTALLED, "请安装并运行ID", null);
			}
			return;
		}
		String secidpkgname = SecidPkgName(context);
		if(!secIDRunning(context)){
			SPIntentUtil.loadApp(context,secidpkgname,SECID_MAIN_ACTIVITY,null);
			// Gives the newly launched app time to publish its provider before the request is
			// sent.
			SPSystemUtil.sleepEx(2000L);
		}
		final Bundle reqdata = new Bundle();
		reqdata.putString(KEY_SECID_HOST, SPStringUtil.opt(higo_host));
		// Unlike putBundleInt, a port of 0 is kept here as "0", and only negative ports become "".
		reqdata.putString(KEY_SECID_PORT, higo_port < 0?"":String.valueOf(higo_port));
		reqdata.putString(KEY_SECID_USERNAME, SPStringUtil.opt(higo_username));
		reqdata.putString(KEY_REQUEST_CMD, SPStringUtil.opt(cmd));
		reqdata.putString(KEY_REQUEST_TIME, "" + System.currentTimeMillis());
		reqdata.putString(KEY_REQUEST_PKGNAME, context.getPackageName());
		// The caller's bundle is merged last, so its keys override the standard ones written
		// above.
		if (bundle != null) {
			reqdata.putAll(bundle);
		}
		if (SPSystemUtil.isRunInMainThread()) {
			new Thread() {
				public void run() {
					SPSecIDClient.request(context, reqdata.getString(KEY_REQUEST_CMD), reqdata, callback);
				}
			}.start();
		} else {
			SPSecIDClient.request(context, reqdata.getString(KEY_REQUEST_CMD), reqdata, callback);
		}
	}
	
	private static void silentInvoke(
			final Context context, final String cmd, final String svr_host, final int svr_port,
			final String username, final Bundle data, final OnLibSecIDSDKCallback callback
	) {
		// On the main thread this re-enters itself on a new thread and returns at once. The
		// recursive call then runs off the main thread and continues below, so the blocking
		// provider call never runs on the UI thread.
		if (SPSystemUtil.isRunInMainThread()) {
			new Thread() {
				public void run() {
					silentInvoke(context, cmd, svr_host, svr_port, username, data, callback);
				}
			}.start();
			return ;
		}
		// The result starts as success with an empty message and null rspdata; each branch below
		// overwrites it.
		final SilentResult result = new SilentResult();
		if (secIDInstalled(context)) {
			// Unlike silentInvokeMsg, this path does not launch the app and fails immediately when
			// the provider is absent.
			if (!secIDRunning(context)) {
				result.errcode = ERR_SECID_LAUNCH_FAILED;
				result.errmsg = "请先手动运行ID";
			} else {
				try {
					final Bundle reqdata = new Bundle();
					// Caller data is merged first, so the host, port, user, command, time and
					// package keys written next override any same-named caller keys.
					if (data != null) {
						reqdata.putAll(data);
					}
					reqdata.putString(KEY_SECID_HOST, SPStringUtil.opt(svr_host));
					reqdata.putString(KEY_SECID_PORT, svr_port<0?"":String.valueOf(svr_port));
					reqdata.putString(KEY_SECID_USERNAME, username);
					reqdata.putString(KEY_REQUEST_CMD, cmd);
					reqdata.putString(KEY_REQUEST_TIME, "" + System.currentTimeMillis());
					reqdata.putString(KEY_REQUEST_PKGNAME, context.getPackageName());
					Uri uri = Uri.parse("content://" + getSecidProviderName(context));
					// The command doubles as the provider method name, and reqdata travels as the
					// extras of the call.
					result.rspdata = context.getContentResolver().call(uri, cmd, null, reqdata);
					// A null reply is turned into an exception, so it ends up as ERR_SECID_UNKOWN
					// with that text in the message.
					if (result.rspdata == null) {
						throw new Exception("不支持的请求");
					}
					// Missing keys give errcode 0 and an empty message, so a reply without them
					// counts as success.
					result.errcode = result.rspdata.getInt(KEY_SECID_ERRCODE, 0);
					result.errmsg = result.rspdata.getString(KEY_SECID_ERRMSG, "");
				} catch (Exception e) {
					PLog.v(e);
					// An "Unknown URI" error means the provider disappeared between the probe and
					// the call, and it is reported as a launch failure.
					if (e instanceof IllegalArgumentException && e.getMessage().startsWith("Unknown URI content://")) {
						result.errcode = ERR_SECID_LAUNCH_FAILED;
						result.errmsg = "请先运行ID";
					} else {
						result.errcode = ERR_SECID_UNKOWN;
						result.errmsg = "未知错误["+e.getLocalizedMessage()+"]";
					}
				}
			}
		} else {
			result.errcode = ERR_SECID_NOT_INSTALLED;
			result.errmsg = "请安装并运行ID";
		}
		if (callback != null) {
			// The result is wrapped in an SPRunnable and read back as mUserObject on the main
			// thread after a 10 ms delay. Without a callback, the outcome is simply dropped.
			SPIntentUtil.runOnMainThread(new SPRunnable<SilentResult>(result) {
				@Override
				public void run() {
					callback.onLibSecIDSDKResponse(mUserObject.errcode, mUserObject.errmsg, mUserObject.rspdata);
				}
			}, 10L);
		}
	}
	
	/**
	 * 静默方式获取掌中信AuthCode
	 * @param context
	 * @param higo_host
	 * @param higo_port
	 * @param higo_username
	 * @param app_pkgname
	 * @param callback
	 */
	public static void silentGetLaunchAuthCode(final Context context, final String higo_host, final int higo_port, 
			final String higo_username, final String app_pkgname, final OnLibSecIDSDKCallback callback) {
		// Both the package name and the MD5 of its signature go into the data, and silentInvoke
		// adds the standard keys on top of them.
		final Bundle data = new Bundle();
		putBundleStr(data, KEY_SECID_APP_PKGNAME, app_pkgname);
		putBundleStr(data, KEY_SECID_APP_SIGHASH, SPStringUtil.md5(SPSystemUtil.getSignature(context, app_pkgname)));
		silentInvoke(context, REQUEST_CMD_GET_AUTHCODE, higo_host, higo_port, higo_username, data, callback);
	}
	
	/**
	 * 静默方式获取掌中信AuthCode
	 * 
	 * @param context
	 * @param app_pkgname
	 * @param callback
	 */
	public static void silentGetAuthCode(final Context context, final String app_pkgname, final OnLibSecIDSDKCallback callback) {
		final Bundle data = new Bundle();
		putBundleStr(data, KEY_SECID_APP_PKGNAME, app_pkgname);
		putBundleStr(data, KEY_SECID_APP_SIGHASH, SPStringUtil.md5(SPSystemUtil.getSignature(context, app_pkgname)));
		// Sends an empty host and user and port 0, which silentInvoke stores as "", "" and "0".
		silentInvoke(context, REQUEST_CMD_GET_AUTHCODE, "", 0, "", data, callback);
	}
	
	/**
	 * 静默方式获取动态令牌
	 * 
	 * @param context
	 * @param callback
	 */
	public static void silentGetOtp(final Context context,final OnLibSecIDSDKCallback callback) {
		// Requests a token through the generate_token provider method, with no extra data beyond
		// the standard keys.
		silentInvoke(context, REQUEST_CMD_GEN_TOKEN, "", 0, "", new Bundle(), callback);
	}
	
	/**
	 * Order of choice: an installed OEM package first, then the new name, then the old name. If
	 * none is installed, the new name is still returned so that callers always get a package to
	 * try.
	 */
	private static String SecidPkgName(Context context) {
		if (!TextUtils.isEmpty(secid_oem_package_name) && secIDInstalled(context, secid_oem_package_name)) {
			return secid_oem_package_name;
		} else if(secIDInstalled(context, SECID_PACKAGE_NAME_NEW)){
			return SECID_PACKAGE_NAME_NEW;
		} else if (secIDInstalled(context, SECID_PACKAGE_NAME_OLD)) {
			return SECID_PACKAGE_NAME_OLD;
		} else {
			return SECID_PACKAGE_NAME_NEW;
		}
	}
	

	/**
	 * The provider authority is the chosen package plus ".provider". For example, with only the
	 * old package installed it is com.garvira.secid.provider.
	 */
	public static String getSecidProviderName(Context context) {
		String packageName = SecidPkgName(context);
		return packageName+".provider";
	}
}
