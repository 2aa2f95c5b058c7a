/*
 * Wraps the Umeng analytics SDK behind one static on/off flag. start picks a channel from the app
 * version type and initialises the SDK with manual page collection, and close reports process
 * shutdown. All other public methods do nothing while the flag is off. Page names come either from
 * intent extras, which are cached back into the intent, or from the last path segment of a
 * URL-like key, so start and close calls for a page should pass the same kind of source to get
 * matching names. count sends one event per feature value, whether given as a string, a modal or
 * an array.
 */
package com.elleno.stat;

import android.content.Intent;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.elleno.app.CoreActivity;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 友盟专用 */
public class UMUtil {
	private static final String CHANNEL_APP_MARKET = "App Market";
	private static final String CHANNEL_CANDIDATE = "Candidate";
	private static final String CHANNEL_DEVELOPER = "Developer";
	private static final String EXTRA_PAGE_NAME = "extra_page_key";

	/**
	 * Set by start and cleared by close, it stops the SDK from being initialised twice and stops
	 * calls to it before init.
	 */
	private static boolean open = false;

	/** 启动友盟SDK服务 */
	public static void start(CoreActivity main, String appKey) {
		if (open)
			return;
		open = true;

		String version = main.getPackageInfo().versionName;
		String type = AppUtil.getVersionType(version);
		// A version with a recognised type goes to the developer channel when it is a beta and to
		// the candidate channel otherwise, and a version with no type is reported as the
		// app-market build.
		String channel;
		if (type != null) {
			if (AppUtil.isVersionBeta(type)) {
				channel = CHANNEL_DEVELOPER;
			} else {
				channel = CHANNEL_CANDIDATE;
			}
		} else {
			channel = CHANNEL_APP_MARKET;
		}
		UMConfigure.preInit(main.getApplicationContext(), appKey, channel);
		UMConfigure.init(main.getApplicationContext(),
				UMConfigure.DEVICE_TYPE_PHONE, null);
		// In manual mode, page names reach the SDK only through the startPage and closePage
		// methods below.
		MobclickAgent.setPageCollectionMode(
				MobclickAgent.PageMode.MANUAL);
	}

	/** 关闭友盟SDK服务 */
	public static void close(CoreActivity main) {
		if (open) {
			open = false;
			MobclickAgent.onKillProcess(main);
		}
	}

	/** Session开启时触发 */
	public static void resumeSession() {
		if (open) {
			MobclickAgent.onResume(CoreActivity.getActivity(0));
		}
	}

	/** Session暂停时触发 */
	public static void pauseSession() {
		if (open) {
			MobclickAgent.onPause(CoreActivity.getActivity(0));
		}
	}

	// ----------------------------------
	// 页面统计

	/** 获取页面统计名称 */
	private static String getPage(Intent intent) {
		// An empty cached name means the intent was already scanned and matched nothing, so null
		// is returned without scanning again.
		String page, data = intent.getStringExtra(EXTRA_PAGE_NAME);
		if (data != null) {
			if (data.length() > 0)
				return data;
			else
				return null;
		} else {
			// With no cached name, the name is taken from the JSON-like extra_data text, or from
			// the intent object's class name when that extra is absent.
			data = intent.getStringExtra("extra_data");
			if (data == null) {
				data = intent.getClass().getName();
			} else {
				// Group 2 takes the file name from a url value, so "url":"x/android\/home.html"
				// gives home, and group 4 takes the text between Auxi and Page in a key value, so
				// "key":"AuxiNewsPage" gives News.
				Pattern pat = Pattern.compile("(\"url\"\\:\"\\S+?/android\\\\/(\\S+?)\\.html\\S*?\")|(\"key\"\\:\"Auxi([^\"]+?)Page\")");
				Matcher mat = pat.matcher(data);
				if (mat.find()) {
					data = mat.group(2);
					if (data == null)
						data = mat.group(4);
				} else data = "";
			}
			// The result is cached in the intent even when it is empty, so later calls for the
			// same intent skip the regex.
			intent.putExtra(EXTRA_PAGE_NAME, data);
			if (data.length() > 0) {
				page = data;
			} else {
				page = null;
			}
			return page;
		}
	}

	/** 获取URL统计名称 */
	private static String getPage(String key) {
		// Example: "a/b/home.html?x" gives home and "a/b/home" gives home, while a key with no
		// slash, or one whose only slash is at index 0, is returned whole.
		int pos = key.lastIndexOf('/');
		if (pos > 0) {
			int end = key.indexOf('.', pos + 1);
			if (end != -1) {
				return key.substring(pos + 1, end);
			} else {
				return key.substring(pos + 1);
			}
		} else {
			return key;
		}
	}

	/** 记录页面开启 */
	public static void startPage(Intent intent) {
		if (open) {
			String key = getPage(intent);
			if (key != null) {
				MobclickAgent.onPageStart(key);
			}
		}
	}

	/** 记录页面关闭 */
	@SuppressWarnings("unused")
	public static void closePage(Intent intent) {
		if (open) {
			String key = getPage(intent);
			if (key != null) {
				MobclickAgent.onPageEnd(key);
			}
		}
	}

	/** 记录页面开启 */
	public static void startPage(String key) {
		if (open) {
			key = getPage(key);
			if (key != null) {
				MobclickAgent.onPageStart(key);
			}
		}
	}

	/** 记录页面关闭 */
	@SuppressWarnings("unused")
	public static void closePage(String key) {
		if (open) {
			key = getPage(key);
			if (key != null) {
				MobclickAgent.onPageEnd(key);
			}
		}
	}

	// ----------------------------------
	// 事件统计

	/** 事件统计 */
	public static void count(String event, Object feature) {
		if (open) {
			if (feature == null) {
				MobclickAgent.onEvent(CoreActivity.getActivity(0), event);
			} else if (feature instanceof JsonModal) {
				JsonModal m = (JsonModal)feature;
				// When the feature entry yields a modal, the loop reads m by index and sends one
				// event per string before calling pop; otherwise a single event carries the
				// feature string, or none if that is absent.
				if (m.asModal("feature") != null) {
					CoreActivity main = CoreActivity.getActivity(0);
					Map<String, String> map = new HashMap<String, String>();
					int len = m.length();
					for (int index = 0; index < len; index++) {
						map.put("feature", m.optString(index));
						MobclickAgent.onEvent(main, event, map);
					}
					m.pop();
				} else {
					String value = m.optString("feature");
					if (value != null) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("feature", value);
						MobclickAgent.onEvent(CoreActivity.getActivity(0), event, map);
					} else {
						MobclickAgent.onEvent(CoreActivity.getActivity(0), event);
					}
				}
			} else if (feature instanceof String) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("feature", (String)feature);
				MobclickAgent.onEvent(CoreActivity.getActivity(0), event, map);
			} else {
				// Any other non-null feature is cast to String[], and the one map is reused
				// because each put replaces the single feature entry before its event is sent.
				CoreActivity main = CoreActivity.getActivity(0);
				Map<String, String> map = new HashMap<String, String>();
				String[] ss = (String[])feature;
				for (String s : ss) {
					map.put("feature", s);
					MobclickAgent.onEvent(main, event, map);
				}
			}
		}
	}
}
