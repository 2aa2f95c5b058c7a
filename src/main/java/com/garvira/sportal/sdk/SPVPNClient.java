package com.garvira.sportal.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;

import com.garvira.PLog;
import com.garvira.comm.app.SPAppLifecycleHandler;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.entry.SPMessageCallback;
import com.garvira.comm.net.SPInetAddress;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPUriUtil;
import com.garvira.comm.utils.SPWebViewUtil;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.sportal.entry.SPHaLineInfo;
import com.garvira.sportal.entry.SPOnlineInfo;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPTunStatus;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.gateway.GatewayAgentAuth;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.GatewayBrokerSAC;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.LibSecurePortal;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.auth.GetCustomErrorATSDK;
import com.garvira.sportal.sdk.auth.SPAuthSDKTask;
import com.garvira.sportal.sdk.vpn.SPNCService;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.garvira.sportal.service.PortalSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class SPVPNClient {
	
	public static void loadNativeLibrary(String name) {
		LibSecurePortal.systemLoadLibrary(name);
	}
	
	/**
	 * Holds the single authentication task used by login, logout and multiAddressLogin. Login
	 * refuses to start while it is pending, a new full login aborts and replaces it, and the
	 * verify-code branch reuses it.
	 */
	private static AtomicReference<SPAuthSDKTask> mAuthTask = new AtomicReference<>(null);
	
	/**
	 * login 过程完成的回调接口
	 */
	public interface OnVPNLoginCallback {
		/**
		 * 
		 * @param msgId 
		 * <p>
		 * MSGID_LOGIN_SUCC 登录成功<br>
		 * MSGID_LOGIN_FAIL 登录失败<br>
		 * MSGID_LOGIN_NEED_EMAIL_ADDR 需要Email地址设置<br>
		 * MSGID_LOGIN_NEED_PHONE_NUM 需要电话号码设置<br>
		 * MSGID_LOGIN_NEED_VCCODE_EMAIL 需要Email验证码<br>
		 * MSGID_LOGIN_NEED_VCCODE_SMS 需要短信验证码<br>
		 * MSGID_LOGIN_NEED_VCCODE_TOKEN 需Token验证码<br>
		 */
		void onVPNLoginMessage(int msgId, String strMsg);
	}
	
	/**
	 * Called by initEngine on the UI thread; the shown code passes only true.
	 */
	public interface OnEngineInitCallback {
		void onEngineInitCallback(boolean bSuccess);
	}
	
	/**
	 * login 成功<br>
	 */
	public static final int MSGID_LOGIN_SUCC = 0;
	/**
	 * login 失败<br>
	 */
	public static final int MSGID_LOGIN_FAIL = 256;
	/**
	 * 登录时需要输入邮箱地址<br>
	 */
	public static final int MSGID_LOGIN_NEED_EMAIL_ADDR = 18;
	/**
	 * 登录时需要输入手机号码<br>
	 */
	public static final int MSGID_LOGIN_NEED_PHONE_NUM = 17;
	/**
	 * 需要邮件验证码<br>
	 */
	public static final int MSGID_LOGIN_NEED_VCCODE_EMAIL = 34;
	/**
	 * 需要短信验证码<br>
	 */
	public static final int MSGID_LOGIN_NEED_VCCODE_SMS = 33;
	/**
	 * 需要SecurID Token码<br>
	 */
	public static final int MSGID_LOGIN_NEED_VCCODE_TOKEN = 35;
	/**
	 * 需要SecurID 新的Token码<br>
	 */
	public static final int MSGID_LOGIN_NEED_SECID_TOKEN = 36;
	
	/**
	 * 登陆用户名
	 */
	public static final String PARAM_AUTH_USERNAME = "auth_username";
	/**
	 * 登陆密码
	 */
	public static final String PARAM_AUTH_PASSWORD = "auth_password";
	/**
	 * 登陆服务器
	 */
	public static final String PARAM_AUTH_SERVER = "auth_server";
	/**
	 * SDK签名
	 */
	public static final String PARAM_EXTRA_SIGN = "extra_sign";
	/**
	 * SDK原始数据
	 */
	public static final String PARAM_EXTRA_PLAIN = "extra_plain";
	/**
	 * SDK随机数
	 */
	public static final String PARAM_EXTRA_RANDOM = "extra_random";
	/**
	 * SDK证书 名称
	 */
	public static final String PARAM_EXTRA_CERT = "extra_cert";
	/**
	 * SD卡证书的密码（用于保护SD证书安全）
	 */
	public static final String PARAM_SDCARD_PIN = "sdcard_pin";
	/**
		按指定的字符串,合成base64编码数据,作为证书签名传输(用于客户负责获取证书的情况)<br>
		
		证书类型
	 */
	public static final String PARAM_CERT_TYPE = "extra_auth_cert_type";
	/**
		按指定的字符串,合成base64编码数据,作为证书签名传输(用于客户负责获取证书的情况)<br>
		
		public key base64 
	*/
	public static final String PARAM_CERT_BASE64 = "extra_auth_cert_base64";
	/**
	 *  按指定的字符串,合成base64编码数据,作为证书签名传输(用于客户负责获取证书的情况)<br>
		string to sign
	*/
	public static final String PARAM_CERT_ORIGINAL = "extra_auth_cert_original";
	/**
	 * 	按指定的字符串,合成base64编码数据,作为证书签名传输(用于客户负责获取证书的情况)<br>
		
		sign data
	*/
	public static final String PARAM_CERT_SIGN = "extra_auth_cert_sign";

	/**
	 * 是否启用Proxy服务器<br>
	 * true --- 启用<br>
	 * false --- 禁用<br>
	 */
	public static final String PARAM_PROXY_AUTHEN_ENABLE = "proxy_authen_enable";
	/**
	 * Proxy登陆用户名<br>
	 * 该字段名称前缀为 PARAM_PROXY_ 表示可以接受由SDK客户端指定值<br>
	 */
	public static final String PARAM_PROXY_AUTHEN_USER = "proxy_authen_user";
	/**
	 * Proxy登陆密码<br>
	 * 该字段名称前缀为 PARAM_PROXY_ 表示可以接受由SDK客户端指定值<br>
	 */
	public static final String PARAM_PROXY_AUTHEN_PASS = "proxy_authen_pass";
	/**
	 * Proxy的字符串list，用<br>
	 分号分隔，不使用Proxy服务器的字符串列表<br>
	 该字段名称前缀为 PARAM_PROXY_NO_ 表示可以接受由SDK客户端指定值<br>
	 */
	public static final String PARAM_PROXY_NO_BYPASS = "proxy_no_bypass";
	/**
	 * 不转换HTTP数据包<br>
	 * 该字段名称前缀为 PARAM_PROXY_NO_ 表示可以接受由SDK客户端指定值---<br>
	 * 仅限于只能用普通Proxy服务器的环境<br>
	 */
	public static final String PARAM_PROXY_NO_HTTP = "proxy_no_http";
	/**
	 * 不转换SOCKS4数据包<br>
	 * 该字段名称前缀为 PARAM_PROXY_NO_ 表示可以接受由SDK客户端指定值<br>
	 */
	public static final String PARAM_PROXY_NO_SOCKS4 = "proxy_no_socks4";
	/**
	 * 不转换SOCKS5数据包<br>
	 * 该字段名称前缀为 PARAM_PROXY_NO_ 表示可以接受由SDK客户端指定值---<br>
	 * 仅限于只能用普通Proxy服务器的环境<br>
	 */
	public static final String PARAM_PROXY_NO_SOCKS5 = "proxy_no_socks5";

	/**
	 * SecurID Token码<br>
	 */
	public static final String PARAM_TOKEN = "token";
	
	/**
	 * 登录用的SSLVPN地址<br>
	 */
	public static final String PARAM_VPN_HOST = "vpn_host";
	/**
	 * 登录用的SSLVPN端口号<br>
	 */
	public static final String PARAM_VPN_PORT = "vpn_port";
	
	/**
	 * 使用OEM版本定制的Server<br>
	 */
	public static final String PARAM_OEM_NAME = "oem_name";
	/**
	 * 手机号<br>
	 */
	public static final String PARAM_MOBILE  = "mobile";
	
	/**
	 * Read only by the verify-code branch of login, together with PARAM_AUTH_USERNAME, when no
	 * usable host and port are given.
	 */
	public static final String PARAM_VCODE_TARGET = "vcode_target";
	public static final String PARAM_VERIFY_CODE = "verify_code";
	
	/**
	 * 是否启用负载均衡状态<br>
	 */
	public static boolean loadBalanceStatue = false;

	/**
	 * Local broadcast action for tunnel state, delivered to receivers added with
	 * registVPNTunnelStateReceiver; the three extras below carry state, error code and tunnel IP.
	 */
	public static final String ACTION_NC_TUNNEL_STATE = "com.garvira.sportal.sdk.vpn.MSG_ACTION";
	public static final String EXTRA_KEY_NC_TUNNEL_STATE = "com.garvira.sportal.sdk.vpn.MSG_EXTRA_STATE";
	public static final String EXTRA_KEY_NC_TUNNEL_ERRCODE = "com.garvira.sportal.sdk.vpn.MSG_EXTRA_ERRCODE";
	public static final String EXTRA_KEY_NC_TUNNEL_IP = "com.garvira.sportal.sdk.vpn.MSG_EXTRA_TUN_IP";
	/**
	 * Local broadcast action delivered to receivers added with registSessionStateReceiver.
	 */
	public static final String ACTION_SESSION_NOTIFY = "com.garvira.sdk.session.notification";
	/**
	 * Values carried by the EXTRA_KEY_NC_TUNNEL_STATE extra.
	 */
	public static final int NC_TUNNEL_STATE_STOPED = 0;
	public static final int NC_TUNNEL_STATE_CONNECTING = 1;
	public static final int NC_TUNNEL_STATE_CONNECTED = 2;
	public static final int NC_TUNNEL_STATE_ERROR = 3;
	public static final int NC_TUNNEL_STATE_SERVICE_FAILED = 4;
	/**
	 * vpn tunnel请求发起的activity中实现 onActivityResult(),requestCode为本值,并在内部再调用本函数完成启动tunnel<br>
	 */
	public static final int REQUEST_CODE_VPN_TUNNEL = 36010;
	/**
	 * Appended to the package name to name the preferences file shared by saveLoginInfo,
	 * noCacheLogout and logout; package "a.b" gives file "a.b.noCacheLoginInfo".
	 */
	private static final String PARAM_NO_CACHE_LOG = ".noCacheLoginInfo";

	/**
	 * Written into the login and tunnel-start log lines next to the device time.
	 */
	public static String getJarVersion(){
		return "V1.6_1";
	}

	/**
	 * Runs a full login when a non-empty host and a positive port result from the parameters.
	 * Otherwise it continues the existing task with a verification code. A full login first logs
	 * out any previous session unless an access token is given, then aborts the old task and
	 * starts a new SPAuthSDKTask that reports MSGID_ codes to the callback.
	 */
	public static void login(final Context context, final Properties param, final OnVPNLoginCallback callback) {
		PLog.i("SPVPNClient.login current login time = " +getCurDeviceDate()+ "   jar version = " +getJarVersion());
		// One specific package name adds itself to the allowed package list before any other step.
		if("com.mobile.boe".equals(context.getPackageName())){
			SPVPNClient.addAllowedPackageName(context.getPackageName());
		}
		
		// Guards against overlapping logins. A second call while the task is pending reports
		// MSGID_LOGIN_FAIL and changes no state; with a null callback it simply returns.
		if(mAuthTask.get() != null && mAuthTask.get().isPending()) {
			if(callback != null) {
				PLog.i("SPVPNClient.login() repeated");
				callback.onVPNLoginMessage(MSGID_LOGIN_FAIL, "[0F000009]另一个登录流程正在进行中");
			}
			return;
		}
		
		// Stored first because logout returns early without sending anything when no app context
		// is set.
		SPApplication.setAppContext(context);
		// The hook is installed only once; later logins keep the first Runnable.
		if(SPAppLifecycleHandler.activedHook == null) {
			SPAppLifecycleHandler.activedHook = new Runnable() {
				@Override
				public void run() {
					SPVPNTool.setLogFlush();
				}
			};
		}
		
		// The port defaults to 443 when the property is absent.
		String vpn_host = param.getProperty(PARAM_VPN_HOST, "");
		int vpn_port = SPStringUtil.propOptInt(param, PARAM_VPN_PORT, 443);
		URL url = SPUriUtil.parseURL(vpn_host);
		if(url != null) {
			if(!TextUtils.isEmpty(url.getHost())) {
				vpn_host = url.getHost();
			}
			if((vpn_port < 1 || TextUtils.isEmpty(param.getProperty(PARAM_VPN_PORT))) && url.getPort() > 0) {
				vpn_port = url.getPort();
			}
		}
		// vpn_host is reassigned above, so final copies are needed for capture by the anonymous
		// callbacks below.
		final String finalVpn_host = SPStringUtil.opt(vpn_host);
		final int finalVpn_port = vpn_port;

		if (param != null) {
			// When custom_error is exactly "true", a task for the same host and port starts with
			// an empty callback, and login does not wait for it.
			if ("true".equals(param.getProperty("custom_error"))) {
				GetCustomErrorATSDK.IGetCustomErrorAT callbackGetError = new GetCustomErrorATSDK.IGetCustomErrorAT() {
					@Override
					public void callback() {
					}
				};
				GetCustomErrorATSDK getErrorAT =  new GetCustomErrorATSDK(callbackGetError,context.getApplicationContext());
				getErrorAT.execute(finalVpn_host,String.valueOf(finalVpn_port));
			}
		}
		
		// An explicit OEM name wins. Otherwise two host patterns select a built-in OEM name, and
		// any other host leaves the current name unchanged.
		String oemName = SPStringUtil.opt(param.getProperty(PARAM_OEM_NAME, ""));
		
		if(oemName.length() > 0) {
			SPApplication.setOEMName(oemName);
		} else {
			if(finalVpn_host.endsWith(".bankcomm.com")){
				SPApplication.setOEMName("bankcomm");
			}else if(finalVpn_host.indexOf(".sinopec.com") != -1) {
				SPApplication.setOEMName("sinopec");
			}
		}
		
		// Set on every call, so no session started through this method is persisted by
		// PortalSession.
		PortalSession.disablePersist = true;

		// An empty host or a non-positive port means this call is not a new login.
		if(finalVpn_host.length() > 0 && finalVpn_port > 0) {
			
			// Only "true" or "yes" (case-insensitive) sets the flag; nothing here ever resets it
			// to false.
			if("true".equalsIgnoreCase(param.getProperty("hook_disable", ""))
			|| "yes".equalsIgnoreCase(param.getProperty("hook_disable", ""))) {
				PortalSession.hookDisabled.set(true);
			}
			
			// The proxy options are initialized before this login's properties are applied to
			// them.
			PortalSession.proxyServerOption.initialize();
			PortalSession.proxyServerOption.fromProperties(param);

			// without an access token, log out the previous session before authenticating
			if (TextUtils.isEmpty(param.getProperty("extra_access_token", "")) || SPOEM.isOEM_lx_taizhou()) {
				PLog.i("SPVPNClient.logoutin start3 pid is:" + android.os.Process.myPid());

				// Authentication starts only inside the logout callback, so it begins after the
				// previous session's logout is handled. When no session is logged in, logout calls
				// back at once with an empty response.
				SPVPNClient.logout(new GatewayBroker.BrokerCallback() {
					@Override
					public void onGatewayBrokerRsp(GatewayRsp msgRsp) {
						int pid = android.os.Process.myPid();
						PLog.i("SPVPNClient.logout success rsp() msgrsp:" + msgRsp.toString() + "; pid:" + pid);

						SPVPNTool.setLogFlush();
						if(mAuthTask.get() != null) {
							mAuthTask.get().abort();
						}
						PLog.i("SPVPNClient.logoutin() param:" + param.keySet() + "; pid:" + pid);

						SPVPNTool.setLogFlush();
						// The new task is stored before vpnAuth, so the pending check in a later
						// login call sees it.
						mAuthTask.set(new SPAuthSDKTask(context, callback));
						mAuthTask.get().vpnAuth(finalVpn_host, finalVpn_port, param);
					}
				});
			} else {
				// With an access token no server logout is sent; only the previous task is
				// aborted.
				if(mAuthTask.get() != null) {
					mAuthTask.get().abort();
				}
				PLog.i("SPVPNClient.login() param:"+param.keySet());
				mAuthTask.set(new SPAuthSDKTask(context, callback));
				mAuthTask.get().vpnAuth(finalVpn_host, finalVpn_port, param);
			}
		} else
		if(mAuthTask.get() == null) {
			// No host and no earlier task means there is no session to continue.
			callback.onVPNLoginMessage(MSGID_LOGIN_FAIL, "[02000404]无效的登录会话");
		} else {
			// verifyCode again
			mAuthTask.get().setCallback(callback);
			// The verification-code step reuses the existing task with this call's callback, so
			// the result reaches the current caller.
			mAuthTask.get().vpnVerifyCode(
				param.getProperty(SPVPNClient.PARAM_AUTH_USERNAME),
				param.getProperty(SPVPNClient.PARAM_VCODE_TARGET),
				param.getProperty(SPVPNClient.PARAM_VERIFY_CODE)
			);
		}
	}

	/**
	 * Aborts any login task and stops the tunnel. It then sends sac_logout only when logged in;
	 * otherwise it calls logoutCB at once with an empty response whose code is 0. Local login
	 * state is cleared right after the request is issued, without waiting for its reply.
	 */
	public static void logout(GatewayBroker.BrokerCallback logoutCB) {
		PLog.i("SPVPNClient.logout(null):" + logoutCB);
		if(mAuthTask.get() != null) {
			PLog.i("logout(null) mAuthTask abort");
			mAuthTask.get().abort();
		}
		// Runs even when no app context exists.
		SPNCServiceManagement.stopNC(null);

		// Without an app context, nothing more happens and logoutCB is never called.
		if(SPApplication.appContext() == null) return;
		final PortalSession session = PortalSession.instance(SPApplication.appContext());
		if(!session.isLogin()) {
			if(logoutCB != null) {
				logoutCB.onGatewayBrokerRsp(new GatewayRsp("", 0L));
			}
		} else {
			PLog.i("logout(null) send logout message");
			PLog.i("logout(null) send logout message pid:" + android.os.Process.myPid()+";logoutCB:"+logoutCB);

			GatewayReq req = new GatewayReq("sac_logout");
			req.ticket_str = SPStringUtil.opt(session.me().ticketstr);
			int vpnPort = PortalSession.vpnPort();
			String vpnSNI = PortalSession.vpnSNI();
			// Uses the host, port and SNI recorded in PortalSession and the current user's ticket;
			// the callback receives the server response.
			GatewayBroker.request(req, PortalSession.vpnHost(), vpnPort, vpnSNI, logoutCB);
		}
		session.setLogin(null, null);
		// With the no-cache flag set, this opens the same preferences file that saveLoginInfo
		// writes.
		if(getNoCacheLogoutFlag()){
			SPApplication.appContext().getSharedPreferences(SPApplication.appContext().getPackageName() + PARAM_NO_CACHE_LOG, Context.MODE_PRIVATE).edit().apply();
		}
	}
	
	/**
	 * Logout with no completion callback.
	 */
	public static void logout() {
		PLog.i("SPVPNClient.logout()");
		SPVPNClient.logout(null);
	}

	/**
	 * Requires a logged-in session; otherwise it reports code 33555460 and sends nothing. Ticket,
	 * user name and auth server sub_id come from the session, and the gateway's code and message
	 * go straight to the callback.
	 */
	public static void changePassword(final String oldPwd, final String newPwd, final OnVPNLoginCallback callback) {
		PortalSession session = PortalSession.instance(SPApplication.appContext());
		if(!session.isLogin()) {
			if(callback != null) {
				callback.onVPNLoginMessage(33555460, "[02000404]请在登录成功后再修改密码");
			}
			return;
		}

		String ticket_str = SPStringUtil.opt(session.me().ticketstr);
		String username = SPStringUtil.opt(session.me().username);
		int sub_id = session.authsvr.sub_id;

		GatewayBrokerSAC.changePassword(PortalSession.vpnHost(), PortalSession.vpnPort(), ticket_str, username, oldPwd, newPwd, sub_id, "", new SPMessageCallback() {
			@Override
			public void onMessageCallback(int code, String errstr) {
				if(callback != null) {
					callback.onVPNLoginMessage(code, errstr);
				}
			}
		});
	}

	/**
	 * Sends the renew request synchronously with an empty host and port 0, and returns the
	 * broker's response directly.
	 */
	public static GatewayRsp sessionRenew() {
		GatewayReq req = new GatewayReq("sp_vpn_session_renew");
		return GatewayBroker.request(req, "", 0);
	}
	
	/**
	 * Returns null until login has stored the app context.
	 */
	public static SPOnlineInfo getOnlineInfo() {
		if(SPApplication.appContext() == null) {
			return null;
		}
		
		return PortalSession.instance(SPApplication.appContext()).onlineInfo();
	}
	
	/**
	 * Reports the server heartbeat result through the callback. When not logged in, it reports
	 * 33555460 at once without network traffic, and the callback is used unchecked in both
	 * branches.
	 */
	public static void heartbeat(final OnVPNLoginCallback callback) {
		PortalSession session = PortalSession.instance(null);
		if(session.isLogin()) {
			GatewayReq req = new GatewayReq("sac_heartbeat");
			req.ticket_str = SPStringUtil.opt(session.me().ticketstr);
			GatewayBroker.request(req, PortalSession.vpnHost(), PortalSession.vpnPort(), PortalSession.vpnSNI(),
				new GatewayBroker.BrokerCallback() {
					@Override
					public void onGatewayBrokerRsp(GatewayRsp msgRsp) {
						callback.onVPNLoginMessage(msgRsp.errcode, msgRsp.errmsg);
					}
				}
			);
		} else {
			callback.onVPNLoginMessage(33555460, "无效会话");
		}
	}
	
	/**
	 * True only when logged in and the user data lists at least one NC service.
	 */
	public static boolean needsVPNTunnel() {
		PortalSession session = PortalSession.instance(null);
		return (session.isLogin() && session.userdata().ncSvcList.size() > 0);
	}
	
	/**
	 * Start and stop differ only in the second argument; both pass true as the fourth.
	 */
	public static void startVPNTunnel(Context context, boolean hidenNotify, int iconRid) {
		PLog.i("SPVPNClient.startVPNTunnel current time = " +getCurDeviceDate()+ "   jar version = " +getJarVersion());
		SPNCServiceManagement.startOrStopNC(context, true, hidenNotify, true, iconRid);
	}
	
	public static void stopVPNTunnel(Context context, boolean hidenNotify, int iconRid) {
		SPNCServiceManagement.startOrStopNC(context, false, hidenNotify, true, iconRid);
	}
	
	/**
	 * The receiver gets ACTION_NC_TUNNEL_STATE broadcasts carrying the EXTRA_KEY_NC_TUNNEL_
	 * extras.
	 */
	public static void registVPNTunnelStateReceiver(Context context, final BroadcastReceiver receiver) {
		SPIntentUtil.registLocalReceiver(context, ACTION_NC_TUNNEL_STATE, receiver);
	}
	
	public static void registSessionStateReceiver(Context context, final BroadcastReceiver receiver) {
		SPIntentUtil.registLocalReceiver(context, ACTION_SESSION_NOTIFY, receiver);
	}
	
	public static void unregistBroadcastReceiver(Context context, final BroadcastReceiver receiver) {
		SPIntentUtil.unregistLocalReceiver(context, receiver);
	}
	
	public static boolean isNetHooking() {
		return SPLibBridge.isNetHooking();
	}
	
	/**
	 * Points at loopback using whatever port the native bridge reports at call time.
	 */
	public static Proxy getHttpProxy() {
		SocketAddress sa = new InetSocketAddress("127.0.0.1", SPLibBridge.getProxyPort());
		return new Proxy(Proxy.Type.HTTP, sa);
	}
	
	public static int getProxyPort() {
		return SPLibBridge.getProxyPort();
	}
	
	/**
	 * Both values are sent to the native layer as quoted strings inside JSON, and Locale.ENGLISH
	 * keeps the digits ASCII. For example, (10, 30) gives {"vpn_timeout_connect":"10",
	 * "vpn_timeout_io":"30"}.
	 */
	public static void setSSLTimeout(int iTimeout, int dataTimeout) {
		SPLibBridge.exeCmd("sys_set_ssl_timeout", String.format(
			Locale.ENGLISH, 
			"{\"vpn_timeout_connect\":\"%d\", \"vpn_timeout_io\":\"%d\"}", iTimeout, dataTimeout
		), null);
	}
	
	/**
	 * An empty or null name clears the list; duplicates are not checked, unlike in
	 * addBypassPackageName.
	 */
	public static void addAllowedPackageName(String packageName) {
		if(TextUtils.isEmpty(packageName)) {
			PortalSession.allowedPkgNames.clear();
		} else {
			PortalSession.allowedPkgNames.add(packageName);
		}
	}
	
	/**
	 * An empty or null name clears the list; a name is added only if absent.
	 */
	public static void addBypassPackageName(String packageName) {
		if(TextUtils.isEmpty(packageName)) {
			PortalSession.bypassPkgNames.clear();
		} else
		if(!PortalSession.bypassPkgNames.contains(packageName)) {
			PortalSession.bypassPkgNames.add(packageName);
		}
	}
	
	public static void addBypassAddress(String ipAddr, int port1, int port2) {
		if(TextUtils.isEmpty(ipAddr)) {
			PortalSession.bypassAddresses.clear();
		} else {
			try {
				SPInetAddress addrport = new SPInetAddress();
				addrport.ip = InetAddress.getByName(ipAddr).getHostAddress();
				addrport.port1 = Math.min(port1, port2);
				addrport.port2 = Math.max(port1, port2);
				// Ranges whose low port is 1 or less, or whose high port is 65536 or more, are
				// dropped silently.
				if(addrport.port1 <= 1 || addrport.port2 >= 65536) {
					return;
				}
				
				for(int i = 0; i < PortalSession.bypassAddresses.size(); i++) {
					SPInetAddress sa = PortalSession.bypassAddresses.get(i);
					if(sa.ip.equals(addrport.ip)) {
						// A true result means an entry with the same IP absorbed the range, so no
						// new entry is added.
						if(sa.mergePort(addrport.port1, addrport.port2)) {
							return;
						}
					}
				}
				
				// Reached only when no existing entry for this IP merged the range.
				PortalSession.bypassAddresses.add(addrport);
			} catch(Exception e) {}
		}
	}
	
	/**
	 * Turns off password saving before routing the WebView through the local proxy.
	 */
	public static void setWebViewProxy(WebView webView) {
		webView.getSettings().setSavePassword(false);
		SPWebViewUtil.setProxy(webView, "127.0.0.1", SPVPNClient.getProxyPort());
	}
	
	/**
	 * Returns a new list, proxy services first and then NC services, so adding or removing items
	 * does not touch the session's lists.
	 */
	public static List<SPServiceInfo> getServiceList() {
		List<SPServiceInfo> list = new ArrayList<SPServiceInfo>();
		list.addAll(PortalSession.instance(SPApplication.appContext()).userdata().proxySvcList);
		list.addAll(PortalSession.instance(SPApplication.appContext()).userdata().ncSvcList);
		return list;
	}

	public static List<SPHaLineInfo> getHaAddressList(){
		List<SPHaLineInfo> haLineList = null;
		// Copies the session's HA lines into a new list.
		haLineList = new ArrayList<SPHaLineInfo>(PortalSession.instance(SPApplication.appContext()).userdata().getHaLineInfo());
		return haLineList;
	}
	
	/**
	 * Opens a tunnel to host:ip through the local proxy with HTTP CONNECT, where ip is written as
	 * the port. The user name and password are joined with ':' and Base64-encoded into a Basic
	 * header, which is sent even when the shorter overloads pass null.
	 */
	public static Socket sconnect(String host, int ip, int conTimeout, int dataTimeout, String username, String password) throws IOException {
		Socket s = null;
		
		// The do/while(false) runs once. Success returns the socket, and every other outcome falls
		// through to close and throw.
		do {
			s = new Socket();
			s.connect(getHttpProxy().address(), conTimeout);
			// A data timeout of 0 keeps the socket's default read timeout.
			if(dataTimeout > 0) s.setSoTimeout(dataTimeout);
			
			StringBuilder sb = new StringBuilder();
			sb.append("CONNECT ").append(host).append(":").append(ip).append(" HTTP/1.1\r\n");
			sb.append("Proxy-Authorization: Basic ");
			sb.append(Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP)).append("\r\n\r\n");
			
			OutputStream o = s.getOutputStream();
			o.write(sb.toString().getBytes());
			
			byte[] b = new byte[128];
			InputStream i = s.getInputStream();
			int offset = 0;
			// read the proxy response until the blank line ending the headers
			for(offset = 0; offset < b.length; ) {
				// Reads one byte at a time and stops at \r\n\r\n or after 128 bytes, whichever
				// comes first.
				b[offset++] = (byte)i.read();
				// The end-of-headers check starts once five bytes have been read.
				if(offset > 4) {
					if(b[offset - 4] == '\r' && b[offset - 3] == '\n' &&
						b[offset - 2] == '\r' && b[offset - 1] == '\n'
					) break;
				}
			}
			
			String r = new String(b, 0, Math.min(offset, b.length), "UTF-8");
			// Only a reply starting with "HTTP/1.1 200 " counts as success, so a reply such as
			// "HTTP/1.0 200" closes the socket and throws.
			if(r.startsWith("HTTP/1.1 200 ")) return s;
		} while(false);
		
		try {
			s.close();
		} catch(Exception e) {
		}
		
		throw new IOException("Connect failed");
	}
	
	/**
	 * No credentials and no data timeout.
	 */
	public static Socket sconnect(String host, int ip, int timeout) throws IOException {
		return SPVPNClient.sconnect(host, ip, timeout, 0, null, null);
	}
	
	public static Socket sconnect(String host, int ip, int timeout, String username, String password) throws IOException {
		return SPVPNClient.sconnect(host, ip, timeout, 0, username, password);
	}
	
	/**
	 * Uses a 6000 ms connect timeout.
	 */
	public static Socket sconnect(String host, int ip, String username, String password) throws IOException {
		return SPVPNClient.sconnect(host, ip, 6 * 1000, username, password);
	}

	public static int mapToLoopback(String hostname, int port) {
		// Returns whatever the native bridge gives for this host and port, passing 0 as the first
		// argument.
		return SPLibBridge.openProxyMapping(0, hostname, port);
	}
	
	public static void updateAuthExtras(Properties props) {
		// Null is ignored; otherwise the properties are converted to JSON and sent as
		// session_set_auth_extra.
		if(props != null) {
			SPLibBridge.exeCmdEx("session_set_auth_extra", SPJSONUtil.propertiesToObject(props));
		}
	}
	
	public static SPTunStatus getTunnelStatus() {
		// Returns a clone, so the caller cannot change the shared tunnel status.
		return SPNCService.tunnelStatus.clone();
	}
	
	public static String diagnose(Context context, boolean bReturnMsg) {
		// Shows a popup only when no message is to be returned, and always returns an empty
		// string.
		if(!bReturnMsg) {
			SPPopupMsgBox.popup(context, "SDK 信息", "");
		}
		return "";
	}
	
	/**
	 * 获取SDK中保存的access_token
	 * @param context
	 * @return 如果获取不到，返回的aceess_token内容为空
	 */
	public static String getAccessToken(Context context) {
		// Stays empty when there is no user or no extra JSON.
		String access_token = "";
		PortalSession session = PortalSession.instance(context.getApplicationContext());
		SPUserInfo userInfo = session.me();
		if(userInfo != null) {
			JSONObject extraObject = session.me().extra;
			if(extraObject != null){
				access_token = extraObject.optString("access_token","");
			}
		}
		return access_token;
	}

	@Deprecated
	private static void enableDnsGateway(){
		PLog.i(" enableDnsGateway start");
		SPNCService.DNS_GATEWAY = true;
	}

	/**
	 * set vpncore.log dir
	 * @param context
	 * @param dir vpncore.log path to write to
	 */
	public static void setVpncoreDir(Context context,String dir) {
		// Reinitializes the native library with the new directory, then flushes the log.
		PLog.d("set vpncore.log Dir to " + dir);
		SPLibBridge.reInitLibrary(context.getApplicationContext(), dir);
		SPVPNTool.setLogFlush();
	}

	/**
	 *初始化引擎
	 * @param activity 当前页面的句柄
	 */
	public static void initEngine(final Activity activity, final OnEngineInitCallback onEngineInitCallback) {
		// Runs on a new thread: it looks up certificate info, waits one second, then reports true
		// on the activity's UI thread. The activity must still be usable when the callback is
		// posted.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				SPVPNTool.getTFCertInfo("", "", "");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					PLog.d("error: " + e.toString());
					Thread.currentThread().interrupt();
				}
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (onEngineInitCallback != null) {
							onEngineInitCallback.onEngineInitCallback(true);
						}
					}
				});
			}

		});
		thread.start();
	}

	public static JSONObject getPassPolicy() {
		// Returns an empty JSON object when not logged in.
		final PortalSession session = PortalSession.instance(SPApplication.appContext());
		if (!session.isLogin()) {
			return new JSONObject();
		}
		return session.portalInfo.passwPolicy.toJSON();
	}

	/**
	 * Set through setNoCacheLogoutFlag; it gates saveLoginInfo and the extra preferences step in
	 * logout.
	 */
	public static boolean noCacheLogoutFlag = false;

	public static boolean getNoCacheLogoutFlag() {
		return noCacheLogoutFlag;
	}

	/**
	 * interface for master App set when exit it can forceLogout
	 * @param isLogout true: exit the APP can forceLogout, false：on the contrary
	 */
	public static void setNoCacheLogoutFlag(boolean isLogout) {
		noCacheLogoutFlag = isLogout;
	}

	/**
	 * save cur Login user info
	 */
	public static void saveLoginInfo(Context context){
		// Does nothing unless the flag is set and a session is logged in. It then saves host, port
		// (as a string) and ticket as Base64 JSON under "noCacheInfo", which noCacheLogout reads
		// back.
		final PortalSession session = PortalSession.instance(SPApplication.appContext());
		boolean noCacheLogoutFlag = getNoCacheLogoutFlag();
		if(!noCacheLogoutFlag) return;

		if(session.isLogin()) {
			JSONObject jsonFormat = new JSONObject();
			SPJSONUtil.put(jsonFormat, "host", PortalSession.vpnHost());
			SPJSONUtil.put(jsonFormat, "port", String.valueOf(PortalSession.vpnPort()));
			SPJSONUtil.put(jsonFormat, "ticketStr", SPStringUtil.opt(session.me().ticketstr));
			String jsonBase64 = Base64.encodeToString(jsonFormat.toString().getBytes(), Base64.NO_WRAP);
			PLog.v("saveLoginInfo cur user jsonInfo saved");
			SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + PARAM_NO_CACHE_LOG, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("noCacheInfo", jsonBase64);
			prefsEditor.apply();
		}
	}

	/**
	 * force logout user account in server and stopNc tunnel
	 */
	public static void noCacheLogout(Context context) {
		// Ends a saved session using only the stored preferences. It stops the tunnel, decodes the
		// Base64 JSON and sends sac_logout with the saved ticket and host and no callback; the SNI
		// comes from the current PortalSession, not from the saved data.
		PLog.i("SPVPNClient.logout()");
		SPNCServiceManagement.stopNC(null);
		PLog.i("send logout message");

		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + PARAM_NO_CACHE_LOG, Context.MODE_PRIVATE);
		String jsonInfo = prefs.getString("noCacheInfo", "");
		PLog.v("noCacheLogout cur user jsonInfo loaded");

		JSONObject userInfo = null;
		userInfo = SPJSONUtil.parseObject(new String(Base64.decode(jsonInfo, Base64.NO_WRAP)));
		GatewayReq req = new GatewayReq("sac_logout");
		req.ticket_str = userInfo.optString("ticketStr","");
		// saveLoginInfo stores the port as a string, hence parseInt; "443" is used when the key is
		// missing.
		int vpnPort = Integer.parseInt(userInfo.optString("port","443"));
		String vpnSNI = PortalSession.vpnSNI();
		String vpnHost = userInfo.optString("host","");
		GatewayBroker.request(req, vpnHost, vpnPort, vpnSNI,null);
	}

	/**
	 * Holds the last fetched random; each getSignRandom call resets it first.
	 */
	private static String signRandom = "";
	/**
	 * 获取用于Cert方式登录的随机数（非签名）
	 * @return
	 */
	public static String getSignRandom(final String host,final int port){
		// Blocks the calling thread until a new thread finishes the portal request. It returns
		// sign_random when errcode is 0 and "" otherwise; after an execution error or interruption
		// it returns the current field value.
		signRandom = "";
		PLog.v(" getSignRandom host:"+host+" , port = "+port);
		final FutureTask<String> getSignRandom = new FutureTask<>(new Callable<String>() {
			@Override
			public String call() throws Exception {
				//在此进行耗时任务
				GatewayRsp getExtra = GatewayAgentAuth.getPortal(host,port,"");
				signRandom = (getExtra.errcode==0) ? getExtra.json.optString("sign_random"):"";
				return signRandom;
			}
		});
		try {
			new Thread(getSignRandom).start();
			return getSignRandom.get();
		} catch (ExecutionException e) {
			PLog.i("network error: %s", e.toString());
		} catch (InterruptedException e) {
			PLog.i("network error: %s", e.toString());
			Thread.currentThread().interrupt();
		}
		return signRandom;
	}

	/**
	 * Epoch-seconds time of the last multiAddressLogin call that was accepted.
	 */
	private static long preLoginTime = 0;
	/**
	 *
	 * @param context activity
	 * @param param1  first vpnLoginParam
	 * @param param2  second vpnLoginParam
	 * @param callback call back
	 * */
	public static void multiAddressLogin(final Context context, final Properties param1,final Properties param2, final OnVPNLoginCallback callback){
		// Calls less than two seconds after the last accepted one are ignored and get no callback.
		// The parity of the seconds picks which set to try first: an even time tries param1 first,
		// so at 1001 param2 is tried and param1 is the fallback.
		long curLoginTime = System.currentTimeMillis()/1000;
		PLog.i("SPVPNClient.multiAddressLogin() curLogin = "+curLoginTime);
		if(curLoginTime-preLoginTime > 1){
			preLoginTime = curLoginTime;
			final boolean subIn = (curLoginTime % 2) == 0;
			Properties useParam = subIn ? param1 : param2 ;
			SPVPNClient.login(context, useParam,new SPVPNClient.OnVPNLoginCallback(){
				@Override
				public void onVPNLoginMessage(int msgId, String strMsg) {
					// Only success is forwarded. Any other message, including a verification-code
					// request, aborts the first task and retries with the other parameter set.
					if(msgId == MSGID_LOGIN_SUCC){
						callback.onVPNLoginMessage(msgId, strMsg);
					}else{
						if(mAuthTask.get() != null) {
							PLog.i("mAuthTask abort");
							mAuthTask.get().abort();
						}
						Properties useParamAc = subIn ? param2 : param1 ;
						SPVPNClient.login(context, useParamAc,new SPVPNClient.OnVPNLoginCallback(){
							@Override
							public void onVPNLoginMessage(int msgId, String strMsg) {
								callback.onVPNLoginMessage(msgId, strMsg);
							}
						});
					}
				}
			});
		}
	}

	public static String getCurDeviceDate() {
		// Local device time with milliseconds, used in the login and tunnel log lines.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
		return sdf.format(System.currentTimeMillis());
	}
}
