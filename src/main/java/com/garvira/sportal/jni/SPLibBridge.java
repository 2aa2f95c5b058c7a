/*
 * Forwards JSON commands from Java to a native library, either directly through a native call that
 * fills a caller-sized response buffer, or as JSON-RPC over a loopback TCP socket to the port the
 * native proxy reports. Initialization starts a background thread that loads native libraries,
 * sends device and storage details, applies the native log level, loads SSL fingerprints from an
 * asset, and then sends any JSON-RPC requests that were queued while the proxy port was still 0.
 * Setters that may block often move their work to a new thread when called on the main thread.
 * State is shared through a static init flag, a JSON-RPC id counter and a queue of pending
 * requests.
 */
package com.garvira.sportal.jni;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.garvira.PLog;
import com.garvira.comm.SPLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.net.SPIPRange;
import com.garvira.comm.net.SPInetAddress;
import com.garvira.comm.utils.JDZYSKFUtils;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.IPHost;
import com.garvira.sportal.entry.SPLoadItem;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.entry.SPProxyServerOption;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPUserPolicy;
import com.garvira.sportal.gateway.GatewayLink;
import com.garvira.sportal.sdk.vpn.SPNCService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; callers use it without creating an instance.
 */
public class SPLibBridge {
	
	/**
	 * Flag bits for setTunnelOptions: the low nibble selects an SMX variant from 1 to 4, and 0x10
	 * marks two-way SSL. SM2 with two-way is 0x12, which gives ssl_smx 2 and two_way 1.
	 */
	public static final int SSL_FLAG_SMX_SM1 = 1;
	public static final int SSL_FLAG_SMX_SM2 = 2;
	public static final int SSL_FLAG_SMX_SM3 = 3;
	public static final int SSL_FLAG_SMX_SM4 = 4;
	public static final int SSL_FLAG_TWOWAY  = 0x10;
	
	/**
	 * Mode values passed as the first argument of nativeGetPort; getProxyPort uses
	 * MODE_PROXY_PROXY and openProxyMapping uses MODE_PROXY_MAPPING.
	 */
	public static final int MODE_RELAY         = 0x00;
	public static final int MODE_PROXY_PROXY   = 0x10;
	public static final int MODE_PROXY_MAPPING = 0x11;
	
	/**
	 * Set to true before the background init work starts, so later initLibrary calls return true
	 * at once; reInitLibrary clears it to force another run.
	 */
	private static AtomicBoolean _initialized = new AtomicBoolean(false);
	
	/**
	 * Clears the flag so setup runs again; an empty logdir falls back to the default log path from
	 * the one-argument overload.
	 */
	public static boolean reInitLibrary(Context ctx, String logdir) {
		_initialized.set(false);
		return TextUtils.isEmpty(logdir) ? initLibrary(ctx) : initLibrary(ctx, logdir);
	}
	
	public static boolean initLibrary(Context ctx) {
		// Default log path is the SD card root plus /Android/data/<package name>/logs/, for
		// example <sdcard>/Android/data/com.example/logs/.
		final String logdir = SPFileUtil.getSdCardPath() + "/Android/data/" + ctx.getPackageName() + "/logs/";
		return initLibrary(ctx, logdir);
	}
	
	/**
	 * Returns true only when init already ran. Otherwise it starts the async setup and returns
	 * false, so the return value does not signal whether the native side finished.
	 */
	private static boolean initLibrary(Context ctx, final String logdir) {
		if (_initialized.get()) return true;
		_initialized.set(true);
		
		PLog.v("Init Jar Library, buildTime 2023-07-30 15:48:52, oem " + SPApplication.oemName());
		
		// The runnable carries the application context as mUserObject, and most calls below use
		// it; ctx itself is still captured for two OEM-specific values.
		new Thread(new SPRunnable<Context>(ctx.getApplicationContext()) {
			@Override
			public void run() {
				LibSecurePortal.systemLoadLibrary("xwalkcore");
				LibSecurePortal.systemLoadLibrary("xwalkdummy");
				
				// Sends an empty command with an empty object before any other native command in
				// this thread; the response is not used.
				SPLibBridge.exeCmdEx("", new JSONObject());
				
				//
				// probe storage, errors are ignored
				//
				try {
		            // Failures while probing storage are swallowed so the rest of the setup still
		            // runs.
		            SPFileUtil.probeStorage(mUserObject);
		        } catch (Throwable t) {
		        }
				
				Map<String, String> devinfo = SPDeviceUtil.getDeviceInfo(mUserObject);
				
				JSONObject sysinfo = new JSONObject();
				SPJSONUtil.put(sysinfo, "os",                "Android");
				SPJSONUtil.put(sysinfo, "os_version",         Build.VERSION.RELEASE);
				SPJSONUtil.put(sysinfo, "dev_model",          Build.MODEL);
				SPJSONUtil.put(sysinfo, "dev_id",             devinfo.get("devid"));
				SPJSONUtil.put(sysinfo, "pkgname",            LibSecurePortal.jniGetValue(mUserObject, "packagename"));
				SPJSONUtil.put(sysinfo, "wifi_mac",           LibSecurePortal.jniGetValue(mUserObject, "wifi_mac"));
				SPJSONUtil.put(sysinfo, "os_version_code",    Build.VERSION.SDK_INT);
				SPJSONUtil.put(sysinfo, "android_id",         LibSecurePortal.jniGetValue(mUserObject, "android_id"));
				SPJSONUtil.put(sysinfo, "app_priv_path",      LibSecurePortal.jniGetValue(mUserObject, "private_dir"));
				// The dev_imei source depends on the OEM name: one OEM builds an id from the
				// context, another uses the external IMEI, and all others use the "imei" entry
				// from device info.
				SPJSONUtil.put(sysinfo, "dev_imei",           SPApplication.oemName().equals("gzxxzx") ? JDZYSKFUtils.genDev(ctx) : SPApplication.oemName().equals("cym") ? SPDeviceUtil.getExternalIMEI() : devinfo.get("imei"));
				
				File logdirfd = new File(logdir);
				// Creates the log directory before its absolute path is handed to the native side;
				// the mkdirs result is ignored, so an existing directory is fine.
				logdirfd.mkdirs();
				
				SPJSONUtil.put(sysinfo, "log_dir",            logdirfd.getAbsolutePath());
				SPJSONUtil.put(sysinfo, "droid_sdcard",       SPFileUtil.getSdCardPath());
				SPJSONUtil.put(sysinfo, "droid_extsdcard",    SPFileUtil.getExtSdCardPath(mUserObject));
				SPJSONUtil.put(sysinfo, "droid_native_dir",   SPSystemUtil.getNativeLibraryDir(mUserObject));
				// Two OEM names add extra fields; for one of them the Context object itself is put
				// into the JSON instead of a string.
				if (SPApplication.oemName().equals("cym")) {
					SPJSONUtil.put(sysinfo, "urlParameter",   SPDeviceUtil.getUrlParameter());
					SPJSONUtil.put(sysinfo, "algVersionParameter", SPDeviceUtil.getAlgVersionParameter());
					SPJSONUtil.put(sysinfo, "appIdParameter",   SPDeviceUtil.getAppIdParameter());
				} else if (SPApplication.oemName().equals("hncourt")) {
					SPJSONUtil.put(sysinfo, "javaContext",    ctx);
				}
				SPJSONUtil.put(sysinfo, "droid_process_name", SPSystemUtil.getProcessName());
				
				// Sent without a response buffer; the native return code is ignored.
				SPLibBridge.exeCmd("sys_set_info", sysinfo.toString());
				
				SPMsgRspEmpty rsp_debug = SPLibBridge.exeCmdEx("get_debug", new JSONObject());
				rsp_debug.json.optInt("debug");
				// Applies the log level name from the native get_debug response to the Java
				// logger; the "debug" value read above is discarded.
				SPLog.setLevelByName(rsp_debug.json.optString("log_level_name"));
				
				SPSystemUtil.sleepEx(200);

				// The asset holds a JSON object with a "fingerprints" array. Each entry gives
				// host, or hostname when host is empty, plus port (default 443) and fingerprint.
				// For example {"hostname":"h","fingerprint":"f"} gives host h and port 443. An
				// entry that is not an object is skipped by the catch.
				String sslfp_json = SPFileUtil.readAssetsText(mUserObject, "sportal_ssl.conf");
				if (!TextUtils.isEmpty(sslfp_json)) {
					JSONArray fingerprints = (JSONArray)SPJSONUtil.parseObject(sslfp_json).opt("fingerprints");
					for (int i = 0; fingerprints != null && i < fingerprints.length(); ++i) {
						try {
							JSONObject sslfp = (JSONObject)fingerprints.get(i);
							String host = sslfp.optString("host");
							if (TextUtils.isEmpty(host)) {
								host = sslfp.optString("hostname");
							}
							// This thread is not the main thread, so putSSLFingerprint sends
							// synchronously over loopback; if the proxy port is still 0, the
							// request is queued instead.
							SPLibBridge.putSSLFingerprint(
									host,
									sslfp.optInt("port", 443),
									sslfp.optString("fingerprint"));
						} catch (Throwable e) {
						}
					}
				}
				
				// Sends the requests that were queued while the proxy port was unavailable, now
				// that setup is done.
				SPLibBridge.performPendingTasks();
			}
		}).start();
		
		// Waits briefly, then polls for the proxy port for up to about a second; the port value is
		// discarded, so this only delays the return to the caller.
		SPSystemUtil.sleepEx(50);
		getProxyPort();
		return false;
	}
	
	/**
	 * The buffer length is passed so the native side knows how much it may write; a null buffer
	 * gives size 0. An empty json becomes "{}".
	 */
	public static int exeCmd(String cmd, String json, byte[] rspbuf) {
		int bufsize = rspbuf != null ? rspbuf.length : 0;
		return LibSecurePortal.nativeExeCmd(cmd, TextUtils.isEmpty(json) ? "{}" : json, rspbuf, bufsize);
	}
	
	/**
	 * Uses a fixed 10240-byte response buffer parsed as JSON. The returned errcode is the
	 * "_errcode" field of that JSON (0 when absent), which replaces the native return code, and
	 * errmsg is "_errmsg".
	 */
	public static SPMsgRspEmpty exeCmdEx(String cmd, JSONObject reqjson) {
		PLog.v("SPLibBridge.exeCmdEx cmd=%s, json=%s", cmd, reqjson != null ? reqjson.toString() : "");
		
		SPMsgRspEmpty rsp = new SPMsgRspEmpty();
		
		byte[] rspbuf = new byte[10240];

		rsp.errcode = SPLibBridge.exeCmd(cmd, reqjson != null ? reqjson.toString() : "{}", rspbuf);
		rsp.json = SPJSONUtil.parseObject(new String(rspbuf));
		
		rsp.errcode = rsp.json.optInt("_errcode", 0);
		rsp.errmsg  = rsp.json.optString("_errmsg");
		
		return rsp;
	}
	
	/**
	 * Shorthand that discards any response body and returns only the native code.
	 */
	private static int exeCmd(String cmd, String json) {
		return exeCmd(cmd, TextUtils.isEmpty(json) ? "{}" : json, null);
	}
	
	private static int exeCmd(String cmd) {
		return exeCmd(cmd, "{}", null);
	}
	
	/**
	 * Makes one query plus up to 20 retries 50 ms apart, so it waits about 1000 ms at most. It
	 * returns 0 if the native proxy still reports no port.
	 */
	public static int getProxyPort() {
		int port = LibSecurePortal.nativeGetPort(MODE_PROXY_PROXY, "", 0);
		for (int i = 0; i < 20 && port == 0; ++i, port = LibSecurePortal.nativeGetPort(MODE_PROXY_PROXY, "", 0)) {
			SPSystemUtil.sleepEx(50);
		}
		return port;
	}
	
	/**
	 * Asks the native side for a local port mapped to host:port; the returned value is whatever
	 * nativeGetPort gives.
	 */
	public static int openProxyMapping(int svcid, String host, int port) {
		return LibSecurePortal.nativeGetPort(MODE_PROXY_MAPPING, host, port);
	}
	
	/**
	 * vpn_ip_fixed is "1" when the caller asks for fixed DNS or the OEM resolves hosts once. On
	 * the main thread the command runs on a new thread and the result is dropped; otherwise it
	 * runs inline.
	 */
	public static void setVpnAddress(String host, int port, String sni, boolean fixdns) {
		final JSONObject req_json = new JSONObject();
		SPJSONUtil.put(req_json, "vpn_host", host);
		SPJSONUtil.put(req_json, "vpn_port", port);
		SPJSONUtil.put(req_json, "vpn_sni",  sni);
		SPJSONUtil.put(req_json, "vpn_ip_fixed", fixdns || SPOEM.isHostResolveOnce() ? "1" : "0");
		SPRunnable<String> runnable = new SPRunnable<String>(req_json.toString()) {
			@Override
			public void run() {
				SPLibBridge.exeCmd("session_set_vpn", mUserObject);
			}
		};
		if (SPSystemUtil.isRunInMainThread())
			new Thread(runnable).start();
		else
			runnable.run();
	}
	
	/**
	 * An empty host does nothing; otherwise the threading works as in setVpnAddress.
	 */
	public static void setHaVpnAddress(String host, int port) {
		if (!TextUtils.isEmpty(host)) {
			final JSONObject req_json = new JSONObject();
			SPJSONUtil.put(req_json, "vpn_host", host);
			SPJSONUtil.put(req_json, "vpn_port", port);
			SPRunnable<String> runnable = new SPRunnable<String>(req_json.toString()) {
				@Override
				public void run() {
					SPLibBridge.exeCmd("ha_set_vpn_address", mUserObject);
				}
			};
			if (SPSystemUtil.isRunInMainThread())
				new Thread(runnable).start();
			else
				runnable.run();
		}
	}
	
	/**
	 * Null or empty lists become empty JSON arrays, so the native side always receives both keys.
	 * Off the main thread the Thread object's run() is called directly, so it executes inline.
	 */
	public static void setBypass(final List<SPInetAddress> addrs, final List<String> pkgnames) {
		Thread runnable = new Thread() {
			@Override
			public void run() {
				JSONObject req_json = new JSONObject();
				
				JSONArray addrs_json = new JSONArray();
				if (addrs != null && addrs.size() > 0) {
					for (SPInetAddress one : addrs) {
						JSONObject one_json = new JSONObject();
						SPJSONUtil.put(one_json, "ip",   one.ip);
						// The port range is encoded as "tcp:<port1>-<port2>"; port1 80 and port2
						// 443 give "tcp:80-443".
						SPJSONUtil.put(one_json, "port", "tcp:" + one.port1 + "-" + one.port2);
						addrs_json.put(one_json);
					}
				}
				SPJSONUtil.put(req_json, "address",  addrs_json);
				
				JSONArray pkgnames_json = new JSONArray();
				if (pkgnames != null && pkgnames.size() > 0) {
					for (String one : pkgnames)
						pkgnames_json.put(one);
				}
				SPJSONUtil.put(req_json, "pkgname",  pkgnames_json);
				
				SPLibBridge.exeCmd("session_set_bypass", req_json.toString());
			}
		};
		if (SPSystemUtil.isRunInMainThread())
			runnable.start();
		else
			runnable.run();
	}
	
	/**
	 * When called on the main thread, it re-invokes itself on a worker thread, because the
	 * loopback socket call at the end blocks. For uid > 0, usrinfo, policy, services and iphosts
	 * must be non-null, since they are dereferenced without checks.
	 */
	public static void setUserData(final int uid, final Properties usrinfo, final List<SPServiceInfo> services,
			final List<IPHost> iphosts, final SPUserPolicy policy, final List<SPLoadItem> loads, final SPProxyServerOption proxyopt) {
		if (SPSystemUtil.isRunInMainThread()) {
			new Thread() {
				@Override
				public void run() {
					SPLibBridge.setUserData(uid, usrinfo, services, iphosts, policy, loads, proxyopt);
				}
			}.start();
		}
		else {
			JSONObject req_json = new JSONObject();
			SPJSONUtil.put(req_json, "uid",       Integer.toString(uid));
			// When uid is 0 or negative, only the "uid" field is sent.
			if (uid > 0) {
				SPJSONUtil.put(req_json, "oem_name",          SPApplication.oemName());
				SPJSONUtil.put(req_json, "dns_gateway",       SPNCService.DNS_GATEWAY ? "1" : "0");
				SPJSONUtil.put(req_json, "eid",               usrinfo.getProperty("eid", ""));
				SPJSONUtil.put(req_json, "auth_type",         usrinfo.getProperty("auth_type", ""));
				SPJSONUtil.put(req_json, "username",          usrinfo.getProperty("username", ""));
				SPJSONUtil.put(req_json, "ticket",            usrinfo.getProperty("ticket", ""));
				SPJSONUtil.put(req_json, "proto_version",     usrinfo.getProperty("proto_version", ""));
				String login_json = usrinfo.getProperty("login_json", "");
				// A login_json value that starts with '{' is treated as raw JSON and
				// Base64-encoded without line wraps; any other value is passed through unchanged.
				if (!TextUtils.isEmpty(login_json)) SPJSONUtil.put(req_json, "login_json",
					login_json.charAt(0) == '{' ? Base64.encodeToString(login_json.getBytes(), Base64.NO_WRAP) : login_json);
				SPJSONUtil.put(req_json, "tunnel_block_tlv",  usrinfo.getProperty("tunnel_block_tlv", "0"));
				String sslsmx_cipher = usrinfo.getProperty("sslsmx_cipher", "");
				// The same value derived from the cipher string is sent as both sslsmx_enable and
				// sslsmx_version.
				final int sslsmx_version = GatewayLink.getSSLSMXVersion(sslsmx_cipher);
				SPJSONUtil.put(req_json, "sslsmx_enable",     String.valueOf(sslsmx_version));
				SPJSONUtil.put(req_json, "sslsmx_version",    String.valueOf(sslsmx_version));
				SPJSONUtil.put(req_json, "sslsmx_alg_cipher", sslsmx_cipher);
				SPJSONUtil.put(req_json, "vspace_enable",     policy.vspaceEnable ? "1" : "0");
				SPJSONUtil.put(req_json, "vspace_algo",       policy.vspaceAlgo);
				SPJSONUtil.put(req_json, "net_hook_enable",   usrinfo.getProperty("net_hook_enable", "1"));
				JSONObject policy_json = new JSONObject();
				// With no DNS split policy, an explicit {"enable":"0"} is sent so the native side
				// always gets the key.
				JSONObject dns_split   = policy != null ? policy.dnsSplit : null;
				if (dns_split == null) {
					dns_split = new JSONObject();
					SPJSONUtil.put(dns_split, "enable", "0");
				}
				SPJSONUtil.put(policy_json, "dns_split", dns_split);
				SPJSONUtil.put(req_json, "policy", policy_json);
				JSONArray svcs_json = new JSONArray();
				for (SPServiceInfo service : services) {
					svcs_json.put(service.toJSON());
				}
				SPJSONUtil.put(req_json, "service", svcs_json);
				JSONArray hosts_json = new JSONArray();
				for (IPHost hostinfo : iphosts) {
					hosts_json.put(hostinfo.ip + " " + hostinfo.host);
				}
				SPJSONUtil.put(req_json, "hosts",   hosts_json);
				SPJSONUtil.put(req_json, "inet_blocking_enable", policy.inetBlockingEnable ? "1" : "0");
				JSONArray inet_blocking_blacks = new JSONArray();
				for (SPIPRange range : policy.inetBlockingBlackList) {
					String r = SPIPUtil.longToIP(range.start) + "-" + SPIPUtil.longToIP(range.end);
					inet_blocking_blacks.put(r);
				}
				SPJSONUtil.put(req_json, "inet_blocking_blacks", inet_blocking_blacks);
				JSONArray loads_json = new JSONArray();
				if (loads != null) {
					for (SPLoadItem load : loads) {
						JSONObject load_json = new JSONObject();
						SPJSONUtil.put(load_json, "host", load.host);
						SPJSONUtil.put(load_json, "port", String.valueOf(load.port));
						SPJSONUtil.put(load_json, "load", String.valueOf(load.load));
						loads_json.put(load_json);
					}
				}
				SPJSONUtil.put(req_json, "loads",        loads_json);
				// A null proxy option is replaced by a freshly initialized default before
				// serialization.
				SPJSONUtil.put(req_json, "proxy_option",
						(proxyopt == null ? new SPProxyServerOption().initialize() : proxyopt).toJSON());
				JSONArray vspace_whites = new JSONArray();
				JSONArray vspace_blacks = new JSONArray();
				// The lists are filled only when vspace is enabled. They are semicolon-separated,
				// entries are trimmed and empty ones dropped, so " a; ;b " becomes ["a","b"].
				if (policy.vspaceEnable) {
					if (policy.vspaceWhiteList != null) {
						for (String one : policy.vspaceWhiteList.split(";")) {
							one = one.trim();
							if (one.length() > 0) {
								vspace_whites.put(one);
							}
						}
					}
					if (policy.vspaceBlackList != null) {
						for (String one : policy.vspaceBlackList.split(";")) {
							one = one.trim();
							if (one.length() > 0) {
								vspace_blacks.put(one);
							}
						}
					}
				}
				SPJSONUtil.put(req_json, "vspace_whites", vspace_whites);
				SPJSONUtil.put(req_json, "vspace_blacks", vspace_blacks);
			}
			// Goes over loopback JSON-RPC, so it is queued rather than sent while the proxy port
			// is still 0.
			loopbackExeCmdEx("session_set_userdata", req_json);
			// The virtual space is erased after the user data is sent, and only when the policy
			// asks for it on a rooted device.
			if (uid > 0 && policy != null && policy.vspaceEraseOnRooted && SPDeviceUtil.isRooted()) {
				eraseVSpace();
			}
		}
	}
	
	/**
	 * Runs on the caller's thread. Port values become strings through putStr, match_domains is an
	 * empty array only when dnsgateway is set, and filter_enable is always "1".
	 */
	public static void setNCConfig(final String vpn_host, int vpn_port,
			final String utun_ip, final String utun_ipv6, boolean dnsgateway,
			final List<SPServiceInfo> services, final List<String> dnslist, final List<String> dnssufflist) {
		JSONObject req_json = new JSONObject();
		SPJSONUtil.put(req_json, "vpn_host",     vpn_host);
		SPJSONUtil.putStr(req_json, "vpn_port",  vpn_port);
		SPJSONUtil.put(req_json, "utun_ipv4",    utun_ip);
		SPJSONUtil.put(req_json, "utun_ipv6",    utun_ipv6);
		SPJSONUtil.put(req_json, "oem_name",     SPApplication.oemName());
		SPJSONUtil.put(req_json, "dns_gateway",  dnsgateway ? "1" : "0");
		if (dnsgateway) {
			SPJSONUtil.put(req_json, "match_domains", new JSONArray());
		}
		SPJSONUtil.put(req_json, "filter_enable", "1");
		JSONArray svcs_json = new JSONArray();
		JSONArray dnslist_json = new JSONArray();
		if (services != null) {
			for (SPServiceInfo service : services) {
				svcs_json.put(service.toJSON());
			}
		}
		if (dnslist != null) {
			for (String one : dnslist) {
				dnslist_json.put(one);
			}
		}
		SPJSONUtil.put(req_json, "service", svcs_json);
		SPJSONUtil.put(req_json, "dns", dnslist_json);
		SPLibBridge.exeCmd("session_set_ncdata", req_json.toString());
	}
	
	/**
	 * The SSL flag is sent as the sslsmx_version string; the native return code is returned
	 * directly.
	 */
	public static int setSSLCertificate(String pfx_base64, String pfx_password, int flag) {
		JSONObject req_json = new JSONObject();
		SPJSONUtil.put(req_json, "pfx_base64",      pfx_base64);
		SPJSONUtil.put(req_json, "password",        pfx_password);
		SPJSONUtil.put(req_json, "sslsmx_version",  String.valueOf(flag));
		return exeCmd("ssl_certificate_set", req_json.toString());
	}
	
	/**
	 * On the main thread the request is sent from a new thread and 0 is returned at once, so the
	 * real result is lost. Otherwise the loopback errcode is returned.
	 */
	public static int putSSLFingerprint(String host, int port, String fingerprint) {
		final JSONObject req_json = new JSONObject();
		SPJSONUtil.put(req_json, "host",  host);
		SPJSONUtil.putStr(req_json, "port", port);
		SPJSONUtil.put(req_json, "fingerprint", fingerprint);
		if (SPSystemUtil.isRunInMainThread()) {
			new Thread() {@Override public void run() {
				SPLibBridge.loopbackExeCmdEx("ssl_fingerprint_put", req_json);
			}}.start();
			return 0;
		}
		else {
			return loopbackExeCmdEx("ssl_fingerprint_put", req_json).errcode;
		}
	}
	
	/**
	 * Goes through the generic "message" command, with msgid naming the check; it returns true
	 * only when the native code is 0.
	 */
	public static boolean checkSSLFingerprint(String host, int port, String servername, String fingerprint) {
		SPNetUtil.networkOnMainThreadException();
		JSONObject req_json = new JSONObject();
		SPJSONUtil.put(req_json, "host",   host);
		SPJSONUtil.put(req_json, "servername", servername);
		SPJSONUtil.putStr(req_json, "port",  port);
		SPJSONUtil.put(req_json, "fingerprint", fingerprint);
		SPJSONUtil.put(req_json, "msgid",  "ssl_fingerprint_check");
		return exeCmd("message", req_json.toString()) == 0;
	}
	
	/**
	 * Sent through loopbackExeCmdEx, whose socket I/O blocks the caller.
	 */
	public static SPMsgRspEmpty setSSLSMX(String cipher, String container, String app, String pin) {
		final JSONObject req_json = new JSONObject();
		SPJSONUtil.put(req_json, "cipher",    SPStringUtil.opt(cipher));
		SPJSONUtil.put(req_json, "container", SPStringUtil.opt(container));
		SPJSONUtil.put(req_json, "app",       SPStringUtil.opt(app));
		SPJSONUtil.put(req_json, "pin",       SPStringUtil.opt(pin));
		return loopbackExeCmdEx("sys_set_ssl_smx", req_json);
	}
	
	/**
	 * Splits flag into ssl_smx (low nibble) and two_way (bit 0x10). svcid is always 0, and a null
	 * auth becomes an empty string instead of Base64.
	 */
	public static int setTunnelOptions(int mode, int app_port, int flag, byte[] auth) {
		final JSONObject req_json = new JSONObject();
		SPJSONUtil.putStr(req_json, "mode",    mode);
		SPJSONUtil.putStr(req_json, "app_port", app_port);
		SPJSONUtil.putStr(req_json, "two_way", (flag & SSL_FLAG_TWOWAY) > 0 ? 1 : 0);
		SPJSONUtil.putStr(req_json, "ssl_smx", (flag & 0x0F));
		SPJSONUtil.putStr(req_json, "svcid", 0);
		SPJSONUtil.put(req_json, "auth",    auth != null ? Base64.encodeToString(auth, Base64.NO_WRAP) : "");
		return exeCmd("tunnel_set_option", req_json.toString());
	}
	
	/**
	 * Returns the native return code without reading a response body.
	 */
	public static int getWhoami() {
		return exeCmd("session_get_whoami");
	}
	
	/**
	 * Uses the same thread split as setVpnAddress: a new thread on the main thread, inline
	 * otherwise.
	 */
	public static void eraseVSpace() {
		if (SPSystemUtil.isRunInMainThread()) {
			new Thread() {@Override public void run() {
				SPLibBridge.exeCmd("vspace_erase");
			}}.start();
		}
		else {
			exeCmd("vspace_erase");
		}
	}
	
	/**
	 * Uses a 128-byte response buffer; a positive "net" field means network hooking is active.
	 */
	public static boolean isNetHooking() {
		byte[] rspbuf = new byte[128];
		SPLibBridge.exeCmd("sys_get_hook", "{}", rspbuf);
		JSONObject nethook = SPJSONUtil.parseObject(new String(rspbuf));
		return nethook.optInt("net") > 0;
	}
	
	public static boolean isTunnelEnabled() {
		byte[] rspbuf = new byte[128];
		// Sends set_tunnel_state "0" instead of "state" and reads tunnel_enable from the response
		// to learn the current state.
		SPLibBridge.exeCmd("session_set_tunnel", "{\"set_tunnel_state\":\"0\"}", rspbuf);
		JSONObject tunnel = SPJSONUtil.parseObject(new String(rspbuf));
		return tunnel.optInt("tunnel_enable") > 0;
	}
	
	public static boolean setTunnelEnabled(boolean enabled) {
		byte[] rspbuf = new byte[128];
		// State 1 enables and 2 disables; the return value is the tunnel_enable state the native
		// side reports afterwards.
		SPLibBridge.exeCmd("session_set_tunnel", String.format(Locale.ENGLISH, "{\"state\":\"%d\"}", enabled ? 1 : 2), rspbuf);
		JSONObject tunnel = SPJSONUtil.parseObject(new String(rspbuf));
		return tunnel.optInt("tunnel_enable") > 0;
	}
	
	/**
	 * Any non-zero native return from get_debug counts as debug mode.
	 */
	public static boolean isDebug() {
		return exeCmd("get_debug") != 0;
	}
	
	/**
	 * Works in place when cipherFile is empty or equal to srcFile. A side file named by the MD5 of
	 * a path keeps the cipher tail: on encrypt it is keyed by the target path, on decrypt by the
	 * source path. Encrypting a.txt in place and later decrypting a.txt therefore uses the same
	 * tail file.
	 */
	public static boolean encryptFile(boolean encrypt, String srcFile, String cipherFile, String password) {
		byte[]   rspbuf = new byte[128];
		String storage  = SPFileUtil.getSdCardPath() + "/Android/data/.secureportal/encrypt";
		boolean  success= false;
		
		new File(storage).mkdirs();
		
		// A timestamp-suffixed copy is made before the paths are resolved, so a failed native call
		// can restore the original bytes.
		File backup = new File(srcFile + "." + System.currentTimeMillis());
		
		SPFileUtil.copyFile(new File(srcFile), backup);
		
		srcFile    = SPFileUtil.realpath(srcFile);
		cipherFile = SPFileUtil.realpath(cipherFile);
		if (TextUtils.isEmpty(cipherFile) || cipherFile.equalsIgnoreCase(srcFile)) {
			cipherFile = srcFile;
		}
		
		String cipher_tail_file = null;
		String cipher_tail      = "";
		
		if (encrypt) {
			cipher_tail_file = storage + "/" + SPStringUtil.md5(cipherFile);
		}
		else {
			cipher_tail_file = storage + "/" + SPStringUtil.md5(srcFile);
			// Decryption needs the tail saved by the earlier encryption of this path.
			cipher_tail      = new String(SPFileUtil.readFile(cipher_tail_file));
		}
		
		JSONObject req_json = new JSONObject();
		SPJSONUtil.put(req_json, "encrypt", encrypt ? "1" : "0");
		SPJSONUtil.put(req_json, "src_file", srcFile);
		SPJSONUtil.put(req_json, "dst_file", cipherFile);
		// The password travels Base64-encoded without line wraps.
		SPJSONUtil.put(req_json, "password", Base64.encodeToString(password.getBytes(), Base64.NO_WRAP));
		SPJSONUtil.put(req_json, "cipher_tail", cipher_tail);
		
		if (exeCmd("vspace_crypt_file", req_json.toString(), rspbuf) == 0) {
			success = true;
			
			if (encrypt) {
				// The tail from the native response is kept so a later decrypt of this path can
				// supply it.
				SPFileUtil.writeFile(cipher_tail_file,
						SPJSONUtil.parseObject(new String(rspbuf)).optString("cipher_tail").getBytes());
			}
			else {
				// After a successful decrypt the tail is no longer needed, so its file is removed.
				new File(cipher_tail_file).delete();
			}
		}
		
		if (success) {
			backup.delete();
		}
		else {
			// On failure the possibly damaged source is replaced by the backup copy.
			new File(srcFile).delete();
			SPFileUtil.copyFile(backup, new File(srcFile));
		}
		
		return success;
	}
	
	/**
	 * When encrypting, the plaintext is Base64-encoded and the Base64 ciphertext from the response
	 * is returned as-is. When decrypting, the input must already be Base64 and the response is
	 * decoded to text. On a non-zero native code, the input is returned unchanged.
	 */
	public static String encryptString(boolean encrypt, String mixed, String password, String cipher) {
		JSONObject req_json = new JSONObject();
		
		SPJSONUtil.put(req_json, "encrypt",  encrypt ? "1" : "0");
		SPJSONUtil.put(req_json, "password", password);
		if (!TextUtils.isEmpty(cipher)) {
			SPJSONUtil.put(req_json, "algorithm", cipher);
		}
		if (encrypt) {
			SPJSONUtil.put(req_json, "base64",   Base64.encodeToString(mixed.getBytes(), Base64.NO_WRAP));
		}
		else {
			SPJSONUtil.put(req_json, "base64",   mixed);
		}
		
		// The response must fit in 64 KiB, Base64 included.
		byte[] rspbuf = new byte[65536];
		if (exeCmd("vspace_crypt_buffer", req_json.toString(), rspbuf) == 0) {
			mixed = SPJSONUtil.parseObject(new String(rspbuf))
					.optString("base64");
			if (!encrypt) {
				mixed = new String(Base64.decode(mixed, Base64.NO_WRAP));
			}
		}
		
		return mixed;
	}
	
	/**
	 * Builds errcode and errmsg from the result's "_errcode" and "_errmsg" fields. A request
	 * queued because the port was not ready yields an empty result and errcode 0.
	 */
	public static SPMsgRspEmpty loopbackExeCmdEx(String method, JSONObject params) {
		SPMsgRspEmpty rsp = new SPMsgRspEmpty();
		SPNetUtil.networkOnMainThreadException();
		rsp.json    = loopbackJsonRpc(method, params == null ? new JSONObject() : params);
		rsp.errcode = rsp.json.optInt("_errcode", 0);
		rsp.errmsg  = rsp.json.optString("_errmsg");
		return rsp;
	}
	
	/**
	 * A JSON-RPC request kept until the proxy port becomes available.
	 */
	private static class JRPCTask {
		public JRPCTask(String c, JSONObject p) {
			this.cmd = c;
			this.req_json = p;
		}
		String cmd;
		JSONObject req_json;
	}
	
	/**
	 * Starts at 1 and is read with incrementAndGet, so the first request id is 2; ids only grow
	 * within the process.
	 */
	private static AtomicInteger     _jsonrpc_id    = new AtomicInteger(1);
	/**
	 * Synchronized because requests can be queued from any calling thread.
	 */
	private static List<JRPCTask>    _jsonrpc_tasks = Collections.synchronizedList(new ArrayList<JRPCTask>());
	
	/**
	 * Copies and then clears the queue before sending, so nested calls through loopbackJsonRpc
	 * find it empty; the reentrant lock lets those nested calls enter. A request that meets port 0
	 * again is queued anew.
	 */
	private static synchronized void performPendingTasks() {
		List<JRPCTask> tasks = new ArrayList<JRPCTask>(_jsonrpc_tasks);
		_jsonrpc_tasks.clear();
		for (JRPCTask task : tasks) {
			PLog.v("performPendingTasks cmd=" + task.cmd);
			loopbackExeCmdEx(task.cmd, task.req_json);
		}
	}
	
	/**
	 * Frame format: 4 ASCII bytes "JRPC", a big-endian 4-byte body length, then the JSON body. A
	 * 50-byte body is sent as "JRPC" followed by 00 00 00 32. The reply is a 4-byte length
	 * followed by that many bytes.
	 */
	private static JSONObject loopbackJsonRpc(String method, JSONObject params) {
		ByteArrayOutputStream byteout = new ByteArrayOutputStream();
		
		try {
			int port = getProxyPort();
			// With no port yet, the request is queued and an empty result is returned, which
			// callers read as errcode 0.
			if (port < 1) {
				_jsonrpc_tasks.add(new JRPCTask(method, params));
				return new JSONObject();
			}
			else {
				performPendingTasks();
			}
			Socket sock = new Socket();
			// Connecting may take up to 1 s and each read up to 30 s, so callers can block for a
			// long time.
			sock.connect(new InetSocketAddress("127.0.0.1", port), 1000);
			sock.setSoTimeout(30000);
			byte[] buffer = new byte[256];
			ByteBuffer bytbuf = ByteBuffer.wrap(buffer);
			JSONObject req_json = new JSONObject();
			SPJSONUtil.put(req_json, "jsonrpc", "2.0");
			SPJSONUtil.putStr(req_json, "id", _jsonrpc_id.incrementAndGet());
			SPJSONUtil.put(req_json, "method", method);
			SPJSONUtil.put(req_json, "params", params);
			byte[] body_bytes = req_json.toString().getBytes();
			bytbuf.order(ByteOrder.BIG_ENDIAN);
			bytbuf.put("JRPC".getBytes(), 0, 4);
			bytbuf.putInt(body_bytes.length);
			sock.getOutputStream().write(buffer, 0, 8);
			sock.getOutputStream().write(body_bytes);
			sock.getOutputStream().flush();
			((Buffer) bytbuf).clear();
			// If fewer than 4 bytes arrive, no body is read and the empty output leads to an empty
			// result.
			if (4 == sock.getInputStream().read(buffer, 0, 4)) {
				int rsplen = bytbuf.getInt();
				while (rsplen > 0) {
					// Reads at most 256 bytes at a time and stops early if the stream ends before
					// the announced length is reached.
					int readlen = sock.getInputStream().read(buffer, 0, Math.min(rsplen, buffer.length));
					if (readlen <= 0)
						break;
					byteout.write(buffer, 0, readlen);
					rsplen -= readlen;
				}
			}
			sock.close();
		} catch (Exception e) {
			PLog.v(e);
		}
		
		JSONObject rsp_json = SPJSONUtil.parseObject(byteout.toString());
		// Only the "result" object is returned; an error reply or unparsable output gives an empty
		// object.
		JSONObject rsp_result = rsp_json.optJSONObject("result");
		if (rsp_result != null) {
			return rsp_result;
		}
		else {
			PLog.v("loopbackJsonRpc parse response JSON failed: ", byteout.toString());
			return new JSONObject();
		}
	}
	
	/**
	 * POSTs the JSON to /_inner/control/<cmd> on the proxy port, with a 1 s connect timeout and a
	 * 2 s read timeout. Any exception yields "{}".
	 */
	private static String loopbackHttpExeCmd(String cmd, String json) {
		try {
			byte[] reqbytes = json.getBytes();
			URL url = new URL("http://127.0.0.1:" + getProxyPort() + "/_inner/control/" + cmd);
			HttpURLConnection c = (HttpURLConnection)url.openConnection();
			c.setConnectTimeout(1000);
			c.setReadTimeout(2000);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.setRequestProperty("Content-Length", String.valueOf(reqbytes.length));
			c.connect();
			c.getOutputStream().write(reqbytes);
			c.getOutputStream().flush();
			try {c.getOutputStream().close();} catch (Exception e) {}
			// A reply without Content-Length gives -1, so the array allocation throws and the
			// catch returns "{}".
			int content_len = c.getContentLength();
			byte[] rspbuf = new byte[content_len];
			int pos = 0;
			while (content_len > 0) {
				// Reads into the array at offset pos, asking for the bytes still missing, until
				// the announced length is reached or the stream ends.
				int readlen = c.getInputStream().read(rspbuf, pos, content_len);
				if (readlen < 1) {
					break;
				}
				content_len -= readlen;
				pos += readlen;
			}
			try {c.getInputStream().close(); c.disconnect();} catch (Exception e) {}
			return new String(rspbuf);
		} catch (Exception e) {
			PLog.v(e);
			return "{}";
		}
	}
}
