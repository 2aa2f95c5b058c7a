/*
 * Collects device details for reporting and derives a persistent device id. The id is kept in a
 * file on external storage, whose path isExternalStorageReady picks, and in a Base64-encoded JSON
 * record in shared preferences carrying the phone model and a CRC32 check value. devidLoad reads
 * the file first and falls back to the record; devidStore writes both. With a non-empty SDK device
 * id suffix from SPApplication only the file is used. Permission checks guard IMEI, Bluetooth and
 * storage access.
 */
package com.garvira.comm.utils;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONObject;

/**
 * 设备信息工具类
 */
public class SPDeviceUtil {

	/**
	 * Caller-supplied values kept only for the matching getters below.
	 */
	private static String externalIMEI;

	private static String urlParameter;

	private static String algVersionParameter;

	private static String appIdParameter;

	private SPDeviceUtil() {

	}

	/**
	 * 获取设备信息
	 */
	public static Map<String, String> getDeviceInfo(Context context) {
		Map<String, String> deviceInfo = new HashMap<String, String>();
		try {
			// A null context is replaced with the application context. Exceptions are only logged,
			// so the map may hold just the keys put before the failure.
			if (context == null)
				context = SPApplication.appContext();

			deviceInfo.put("os", "Android");
			deviceInfo.put("os_version", android.os.Build.VERSION.RELEASE);
			deviceInfo.put("model", android.os.Build.MODEL);
			deviceInfo.put("product", android.os.Build.PRODUCT);
			deviceInfo.put("name", getDeviceName(context));
			deviceInfo.put("wifi_address", SPNetUtil.getWifiMac(context));
			deviceInfo.put("imei", getIMEI(context));
			deviceInfo.put("serial", android.os.Build.SERIAL);
			deviceInfo.put("manufacturer", android.os.Build.MANUFACTURER);
			deviceInfo.put("devid", getDevID_Lagged(context));
			deviceInfo.put("antivirus", "1");
			deviceInfo.put("rooted", isRooted() ? "1" : "0");
			deviceInfo.put("package_name", SPApplication.getPkgName(context));
		} catch (Exception e) {
			PLog.v(e);
		}
		return deviceInfo;

	}

	/**
	 * 获取设备ID
	 */
	public static String getDevID_Lagged(Context context) {
		String ret = devidLoad(context);
		// A stored id is reused only if exactly 32 characters long; anything else is rebuilt and
		// stored again.
		if (TextUtils.isEmpty(ret) || ret.length() != 32) {
			String wifiMac = SPNetUtil.getWifiMac(context);
			String imei_imsi = getIMEI(context);

			// With neither IMEI nor Wi-Fi MAC the id hashes the Android ID alone; otherwise MAC,
			// IMEI and SDK suffix are concatenated before hashing, and a null part appends as the
			// text null.
			if (TextUtils.isEmpty(imei_imsi) && SPNetUtil.isEmptyWifiMAC(wifiMac)) {
				String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				ret = SPStringUtil.md5(androidId);
			} else {
				StringBuffer strBuff = new StringBuffer();
				strBuff.append(wifiMac).append(imei_imsi).append(SPApplication.getSdkDevIDSuffix());
				ret = SPStringUtil.md5(strBuff.toString());
			}
			devidStore(context, ret);
		}
		return ret;
	}

	/**
	 * 获取设备ID, 效果强化. 包括IMEI , wifi mac 一个不变都可以取回
	 */
	public static String getDevID_Enhanced(Context context) {
		String ret = devidLoad(context);
		if (TextUtils.isEmpty(ret) || ret.length() != 32) {
			String wifiMac = SPNetUtil.getWifiMac(context);
			String imei_imsi = getIMEI(context);
			String buildSerial = android.os.Build.SERIAL;
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			// Empty parts are skipped and each kept part gets a dash, so with no MAC, IMEI X,
			// serial S and Android ID A the input is X-S-A before the salt is added and the result
			// hashed twice.
			StringBuffer strBuff = new StringBuffer();
			if (!SPNetUtil.isEmptyWifiMAC(wifiMac)) {
				strBuff.append(wifiMac).append("-");
			}
			if (!TextUtils.isEmpty(imei_imsi)) {
				strBuff.append(imei_imsi).append("-");
			}
			if (!TextUtils.isEmpty(buildSerial)) {
				strBuff.append(buildSerial).append("-");
			}
			ret = strBuff.append(androidId).toString();
			ret = SPStringUtil.md5(ret + "_secureportal");
			ret = SPStringUtil.md5(ret);
			devidStore(context, ret);
		}
		return ret;
	}

	private static void devidStore(Context context, String devid) {
		// The external file is written in every case; the preference record only when the SDK
		// suffix is empty.
		saveDevidEStorage(context, devid);
		if (!TextUtils.isEmpty(SPApplication.getSdkDevIDSuffix())) {
			return;
		}
		JSONObject record = new JSONObject();
		SPJSONUtil.put(record, "model", android.os.Build.MODEL);
		SPJSONUtil.put(record, "wifi", SPNetUtil.getWifiMac(context));
		devid = SPStringUtil.opt(devid);
		// The check value covers the id from its ninth character on; ids of 8 characters or fewer
		// get neither did nor crc32.
		if (devid.length() > 8) {
			SPJSONUtil.put(record, "did", devid);
			CRC32 crc32 = new CRC32();
			crc32.update(devid.substring(8).getBytes());
			SPJSONUtil.put(record, "crc32", String.valueOf(crc32.getValue()));
		}
		String str = record.toString();
		// Stored Base64-encoded without line breaks under the devid key.
		str = Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
		PLog.v("devidStore devid=%s", devid);
		PLog.v("devidStore str=%s", str);

		SharedPreferences.Editor editor = context.getSharedPreferences("sportal_devinfo", Context.MODE_PRIVATE).edit();
		editor.putString("devid", str);
		editor.commit();
	}

	private static String devidLoad(Context context) {
		// An id found in the external file wins and the preference record is not read.
		String ret = getDevidEStorage(context);
		if (!TextUtils.isEmpty(ret)) {
			return ret;
		}
		// With an SDK suffix the preference record is ignored, and the empty result makes the
		// caller build a new id.
		if (!TextUtils.isEmpty(SPApplication.getSdkDevIDSuffix())) {
			return "";
		}
		String str = context.getSharedPreferences("sportal_devinfo", Context.MODE_PRIVATE).getString("devid", "");
		PLog.v("devidLoad str=%s", str);
		String devid = new String(Base64.decode(str, Base64.NO_WRAP));
		// A JSON record is accepted only if its model matches this device and its crc32 matches
		// the CRC32 of did from the ninth character; an accepted id is stored again, which also
		// rewrites the external file.
		if (devid.length() > 1 && devid.charAt(0) == '{') {
			JSONObject record = SPJSONUtil.parseObject(devid);
			if (record.optString("model").equalsIgnoreCase(android.os.Build.MODEL)) {
				String storedDevid = record.optString("did");
				if (storedDevid.length() > 8) {
					CRC32 crc32 = new CRC32();
					crc32.update(storedDevid.substring(8).getBytes());
					if (crc32.getValue() == SPStringUtil.parseLong(record.optString("crc32"))) {
						devidStore(context, storedDevid);
						ret = storedDevid;

					}
				}
			}
			// When validation fails ret still holds the empty external value, so the result is
			// empty.
			devid = ret;
		} else {
			// Content that is not JSON, including the empty string when nothing is stored, goes to
			// devidStore and is returned as is; callers rebuild anything not 32 characters long.
			devidStore(context, devid);
		}
		PLog.v("devidLoad devid=%s", devid);
		ret = devid;
		return ret;
	}

	/**
	 * 获取设备名称
	 */
	public static String getDeviceName(Context context) {
		String name = "";
		// Without the Bluetooth permission both lookups are skipped. The adapter name is tried
		// first, then the device_name system setting; errors from either are ignored.
		if (hasPermission(context, "android.permission.BLUETOOTH")) {
			try {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				name = SPStringUtil.opt(adapter.getName());
			} catch (Throwable t) {
			}
			if (SPStringUtil.opt(name).length() < 1) {
				try {
					name = SPStringUtil
							.opt(android.provider.Settings.System.getString(context.getContentResolver(), "device_name"));
				} catch (Throwable t) {
				}
			}
		}
		name = SPStringUtil.opt(name);
		if (name.length() <= 0) {
			// Example: with no name found the result is brand and model joined by a space.
			name = android.os.Build.BRAND + " " + android.os.Build.MODEL;
		}
		return name;
	}

	/**
	 * Cache for getIMEI; starts empty, so a caller without permission gets an empty string.
	 */
	private static String imei = "";

	/**
	 * 获取IMEI号
	 */
	public static String getIMEI(Context context) {

		// A non-empty value is cached for the life of the process; empty results are looked up
		// again next call.
		if (!TextUtils.isEmpty(imei)) {
			return imei;
		}

		if (hasPermission(context, "android.permission.READ_PHONE_STATE")) {
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				imei = SPStringUtil.opt(tm.getDeviceId());
				// An empty or all-zero value is treated as missing and the ro.gsm.imei system
				// property is used instead.
				if ((imei.length() < 1) || "000000000000000".equals(imei))
					imei = SPStringUtil.opt(SPSystemUtil.getProperty("ro.gsm.imei"));
			} catch (SecurityException e) {
				PLog.e("getIMEI SecurityException %s", e.getMessage());
			} catch (Exception e) {
				if (imei == null) {
					imei = "000000000000000";
				}
				PLog.e("getIMEI Exception %s", e.getMessage());
			}
		}
		return imei;
	}

	/**
	 * Cache for getIMSI; a null result is asked for again on the next call.
	 */
	private static String imsi = null;

	/**
	 * 获取IMSI号
	 */
	public static String getIMSI(Context context) {
		if (imsi != null) {
			return imsi;
		}

		if (hasPermission(context, "android.permission.READ_PHONE_STATE")) {
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				imsi = tm.getSubscriberId();
			} catch (Exception e) {
			}
		}
		return imsi;
	}

	/**
	 * 获取蓝牙地址
	 */
	@SuppressLint("NewApi")
	public static String getBluetoothAddress(Context context) {
		String ret = "";
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		try {
			// Reads the default adapter's private mService field and calls its getAddress by
			// reflection; any failure, a missing adapter included, is swallowed and leaves ret
			// empty.
			Field bluetoothServiceField = BluetoothAdapter.class.getDeclaredField("mService");// Find Private
																								// Declared Field
			Object bluetoothManagerService = bluetoothServiceField.get(adapter);// Get Instance Of BluetoothManagerService

			if (bluetoothManagerService != null) {
				Method getAddrMethod = bluetoothManagerService.getClass().getDeclaredMethod("getAddress");// Find The
																											// getAddress
																											// Method
				Object address = getAddrMethod.invoke(bluetoothManagerService);
				if (address != null && address instanceof java.lang.String) {
					ret = SPStringUtil.opt((String) address);
				}
			}
		} catch (Throwable e1) {
		}
		// Falls back to a system property, then to the bluetooth_address secure setting when a
		// context is given.
		if (ret.isEmpty()) {
			ret = SPStringUtil.opt(SPSystemUtil.getProperty("persist.service.bdroid.bdaddr"));
		}

		if (ret.isEmpty() && context != null) {
			ret = SPStringUtil.opt(
					android.provider.Settings.Secure.getString(context.getContentResolver(), "bluetooth_address"));
		}
		return ret;
	}

	/**
	 * 获取SDK版本
	 */
	public static int getSdkVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * 判断是否模拟器
	 */
	public static boolean isEmulator() {
		String productInfo = android.os.Build.PRODUCT;
		// Matches a product of exactly sdk or one containing _sdk or sdk_; a null product counts
		// as not an emulator.
		return productInfo == null ? false
				: (productInfo.equals("sdk") || productInfo.contains("_sdk") || productInfo.contains("sdk_"));
	}

	/**
	 * 判断是否平板设备.
	 * 
	 * @param context 当前上下文
	 * @return 是否平板
	 */
	public static boolean isTablet(Context context) {
		// True for the large and xlarge screen size buckets.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * 判断是否横屏
	 */
	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * 是否ROOTED过的设备
	 */
	public static boolean isRooted() {
		// Rooted if any of these three checks succeeds; they run in order and stop at the first
		// hit.
		return (checkRootMethod2() || checkRootMethod3() || checkRootMethod4());
	}

	private static boolean checkRootMethod1() {
		String buildTags = android.os.Build.TAGS;
		return null != buildTags && buildTags.contains("test-keys");
	}

	private static boolean checkRootMethod2() {
		File file = new File("/system/app/Superuser.apk");
		return file.exists();
	}

	private static boolean checkRootMethod3() {
		// Returns true at the first of these su paths that exists.
		String location[] = { "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
				"/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su" };
		boolean result = false;
		for (String el : location) {
			File file = new File(el);
			if (file.exists()) {
				result = true;
				break;
			}
		}
		return result;
	}

	private static boolean checkRootMethod4() {
		Process process = null;
		BufferedReader bufferedReader = null;
		try {
			// Runs which su; any line of output means su was found. The process is destroyed in
			// every case, and any error counts as not rooted.
			process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			return (bufferedReader.readLine() != null);
		} catch (Throwable t) {
			return false;
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}

	public final static String exteranlStorageDirName = "secqax";

	/**
	 * 获取SD卡上的DeivceID文件
	 * 
	 * @return SD卡上的deviceID文件
	 */
	private static String getDevidEStorage(Context context) {

		// An empty path means storage cannot be used, and an empty id is returned.
		String deviceFilePath = isExternalStorageReady(context);
		if (TextUtils.isEmpty(deviceFilePath)) {
			return "";// 不具备读取SD卡条件，不读取直接返回
		}
		String str = new String(SPFileUtil.readFile(deviceFilePath));
		PLog.i("getDevid frome ExternalStorage " + str + " , devidFilePath ");
		return str;
	}

	/**
	 * 将DeviceID写入到SD卡上的DeviceID文件
	 * 
	 * @return 是否成功写入
	 */
	private static boolean saveDevidEStorage(Context context, String devidStr) {
		String path = isExternalStorageReady(context);
		if (TextUtils.isEmpty(path)) {
			return false;// 不具备读取SD卡条件，不读取直接返回
		}
		PLog.i("sdk save DeviceID to ExternalStorage " + devidStr + "             " + path);

		SPFileUtil.writeFile(path, devidStr.getBytes());
		return true;
	}

	/**
	 * 获取SD卡上DeviceID文件的路径
	 * 
	 * @return 文件路径, 当前环境不能操作SD卡时返回空串
	 */
	private static String isExternalStorageReady(Context context) {

		// Without storage permission no path is returned, so reading and writing the external id
		// are both skipped.
		if (!hasStoragePermission(context)) // 系统为6.0以上版本且，有可能用户拒绝权限操作
		{
			Log.i("sdk", "no storagePermission granted");
			return "";
		}

		String deviceFilePath = "";
		String packageExternalStorageDirName = "";

		String sdPath = SPFileUtil.getSdCardPath();
		packageExternalStorageDirName = sdPath + "/" + exteranlStorageDirName;

		// The directory under the storage root must pass SPFileUtil.checkDirExist, otherwise the
		// external id is not used.
		boolean hasSdcard = 
				(sdPath != null && !TextUtils.isEmpty(sdPath) && SPFileUtil.checkDirExist(packageExternalStorageDirName));

		if (!hasSdcard) { // 当前环境不能操作SD卡，直接返回
			return "";
		}

		// Two candidate names: one hashed from this app's package name, one from the directory
		// name plus SDK suffix. The package file is preferred; if only the other exists it is used
		// and, when SPFileUtil.checkFileExist allows, copied to the package file. If neither
		// exists the package path is returned so writes go there.
		String deviceFilePathPackage = packageExternalStorageDirName + "/" + SPStringUtil.md5(context.getPackageName());
		String deviceFilePathdevid = packageExternalStorageDirName + "/"
				+ SPStringUtil.md5(exteranlStorageDirName + SPApplication.getSdkDevIDSuffix());

		if (SPFileUtil.getFileExist(deviceFilePathPackage)) {
			deviceFilePath = deviceFilePathPackage;
			PLog.i(" deviceFilePathPackage  : " + deviceFilePathPackage);
		} else if (SPFileUtil.getFileExist(deviceFilePathdevid)) { // 存在devid文件
			deviceFilePath = deviceFilePathdevid;
			if (SPFileUtil.checkFileExist(deviceFilePathPackage)) {
				File newDeviceFilePathPackage = new File(deviceFilePathPackage);
				// 如果之前保存的是devid文件，则进行转存
				try {
					PLog.i(" deviceFilePath  : " + deviceFilePathdevid);
					SPFileUtil.copyFile(new File(deviceFilePathdevid), newDeviceFilePathPackage);
				} catch (Exception e) {
					PLog.e(" isExternalStorageReady error : " + e.toString());
				}
			}
		} else { // 不存在任何文件
			deviceFilePath = deviceFilePathPackage;
			PLog.i(" deviceFilePathPackage else  : " + deviceFilePathPackage);
		}

		return deviceFilePath;
	}

	/**
	 * 判断是否拥有SD卡读写权限, 6.0以下版本直接视为拥有
	 * 
	 * @param context 当前上下文
	 * @return true表示拥有读写权限
	 */
	public static boolean hasStoragePermission(Context context) {
		boolean ret = true;

		// Below API 23 permission counts as granted; otherwise read and write must both be
		// granted. NoSuchMethodError from ContextCompat counts as granted, any other error as
		// denied.
		if (Build.VERSION.SDK_INT >= 23) {
			try {
				int readPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
				int writePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (readPermission != PERMISSION_GRANTED || writePermission != PERMISSION_GRANTED) {
					return false;
				}
			} catch (NoSuchMethodError e) {
				return true;
			} catch (Throwable e) {
				return false;
			}
		}

		return ret;
	}

	public static String getExternalIMEI() {
		return externalIMEI;
	}

	public static void setExternalIMEI(String externalIMEI) {
		SPDeviceUtil.externalIMEI = externalIMEI;
	}

	public static String getUrlParameter() {
		return urlParameter;
	}

	public static void setUrlParameter(String urlParameter) {
		SPDeviceUtil.urlParameter = urlParameter;
	}

	public static String getAlgVersionParameter() {
		return algVersionParameter;
	}

	public static void setAlgVersionParameter(String algVersionParameter) {
		SPDeviceUtil.algVersionParameter = algVersionParameter;
	}

	public static String getAppIdParameter() {
		return appIdParameter;
	}

	public static void setAppIdParameter(String appIdParameter) {
		SPDeviceUtil.appIdParameter = appIdParameter;
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static boolean hasPermission(Context context, String permission) {
		// Below Android M every permission counts as granted; from M on, an error in the check
		// counts as denied.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				if (ContextCompat.checkSelfPermission(context, permission) == PERMISSION_GRANTED) { // 拥有权限
					return true;
				}
			} catch (Throwable tr) {
			}
			return false;
		} else {
			return true;
		}
	}
}
