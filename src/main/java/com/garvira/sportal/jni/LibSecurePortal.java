/*
 * Bridges Java and the native secure_portal library, which a static initializer loads when the
 * class is first used. Native code calls jniGetValue to fetch device and app values by key, and
 * calls jniNotifyCallback to report events. Those events are rebroadcast locally as
 * ACTION_SESSION_NOTIFY with topic and content extras. When an event carries a different
 * ha_vpn_host and ha_vpn_port, checkHaStatue renews the session against that address on a
 * background thread. On success it records the new address and restarts the NC service.
 */
package com.garvira.sportal.jni;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.garvira.sportal.service.PortalSession;

import org.json.JSONObject;

public class LibSecurePortal
{
	public static final String ACTION_SESSION_NOTIFY = "com.garvira.sdk.session.notification";

	public static native int nativeExeCmd(String host, String port, byte[] uri_buf, int type);

	public static native int nativeLogWrite(byte[] uri_buf, int type);

	public static native int nativeGetPort(int type, String type_arg1, int type_arg2);

	protected static boolean vspaceHooked = false;
    protected static boolean tunnelHooked = false;

	//Returns a device/app value requested by native code by key.
	public static String jniGetValue(Context ctx, String subCode)
	{
		// Unknown keys, an unmounted sdcard and any thrown exception all leave this empty default;
		// the android_id lookup may itself return null.
		String folder = "";
		try {
			if (subCode.equals("packagename")) {
				folder = SPApplication.getPkgName(ctx);
			}
			else if (subCode.equals("android_id")) {
				//Retrieves the android id for the device.
				folder = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			else if (subCode.equals("wifi_mac")) {
				folder = SPNetUtil.getWifiMac(ctx);
			}
			else if (subCode.equals("private_dir")) {
				folder = ctx.getFilesDir().getAbsolutePath();
			}
			else if (subCode.equals("sdcard")) {
				String state = Environment.getExternalStorageState();
				// The read-only mounted state also counts, so a card that can only be read still
				// yields its path.
				if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
					folder = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
			else if (subCode.equals("extsdcard")) {
				folder = SPStringUtil.opt(SPFileUtil.getExtSdCardPath(ctx));
			}
		}
		catch (Exception ex) {}
		return folder;
	}
	
	/**
	 * Synchronized on the class, so notifications from several native threads are broadcast and
	 * checked one at a time; the renewal thread started later is not covered by this lock.
	 */
	public static synchronized void jniNotifyCallback(final String topic, final String content)
	{
		PLog.v("LibSecurePortal.jniNotifyCallback topic=%s, content=%s", topic, content);
		
		Context ctx_ = SPApplication.appContext();
		// Without an application context nothing is broadcast and the address check is skipped as
		// well.
		if (ctx_ == null)
			return;
		
		Bundle data = new Bundle();
		data.putString("topic", topic);
		data.putString("content", content);
		if (SPApplication.appContext() != null) {
			SPIntentUtil.sendLocalBroadcast(SPApplication.appContext(), ACTION_SESSION_NOTIFY, data);
		}
		checkHaStatue(content);
	}

	/**
	 * A substring test guards the JSON parse. The renewal runs only when the host is non-empty,
	 * the port is positive, either value differs from PortalSession's current one, and the session
	 * is logged in. Null or malformed content is caught and logged.
	 */
	private static void checkHaStatue(String content) {

		try {
			if (content.contains("ha_vpn_host")) {
				final JSONObject jsonContent = new JSONObject(content);
				final String vpnHost = jsonContent.optString("ha_vpn_host");
				final int port = jsonContent.optInt("ha_vpn_port");
				PLog.i("checkHaStatue   jsonContent=%s , vpnHost= %s, port=%d ", jsonContent.toString(), PortalSession.vpnHost(), PortalSession.vpnPort());
				if (!TextUtils.isEmpty(vpnHost)&& port > 0  && (!PortalSession.vpnHost().equals(vpnHost)  || PortalSession.vpnPort() != port)) {
					final PortalSession session = PortalSession.instance((Context)null);
					if (session.isLogin()) {
						// The network request runs off the calling thread, so the native callback
						// returns at once.
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								GatewayReq req = new GatewayReq("sp_vpn_session_renew");
								req.ticket_str = SPStringUtil.opt(session.me().ticketstr);
								// The renewal is sent to the new address itself, and only an
								// errcode of 0 makes the switch.
								GatewayRsp resp = GatewayBroker.request(req, vpnHost, port, "");
								PLog.i(" LibSecurePortal.jniNotifyCallback resp : %s", resp.toString());
								if (resp.errcode == 0) {
									SPLibBridge.setHaVpnAddress(vpnHost, port);
									// Both the native side and PortalSession get the new address,
									// and the NC data below is then read back from PortalSession.
									PortalSession.setHaVpnAddress(vpnHost, port);
									PLog.i("checkHaStatue  update  address=%s", jsonContent.toString());
									PLog.i("checkHaStatue  SPVPNClient.needsVPNTunnel()=" + SPVPNClient.needsVPNTunnel()+", context: "+(SPNCServiceManagement.getInstanceContext()!= null) );
									try {
										if (SPVPNClient.needsVPNTunnel() && SPNCServiceManagement.getInstanceContext() != null) {
											PLog.i(" checkHaStatue  needs  vpn : %s", SPNCServiceManagement.mNCData.toString());
											SPNCServiceManagement.mNCData.vpn_host = PortalSession.vpnHost();
											SPNCServiceManagement.mNCData.vpn_port = PortalSession.vpnPort();
                                            PLog.i(" checkHaStatue  stop  nc : %s", SPNCServiceManagement.mNCData.toString());
											// The tunnel is stopped, given 200 ms, then started
											// again with the updated host and port.
											SPNCServiceManagement.stopNC(SPNCServiceManagement.getInstanceContext());
											Thread.sleep(200);
                                            PLog.i(" checkHaStatue  start  nc");
											SPNCServiceManagement.startNC(SPNCServiceManagement.getInstanceContext(), SPNCServiceManagement.mNCData);
										}
									} catch (Exception e) {
										PLog.e(" LibSecurePortal.jniNotifyCallback ha nc failed : " + e.toString());
									}
								}
							}
						});
						thread.start();

					}
				}
			}
		} catch (Exception ex) {
			PLog.e(" LibSecurePortal.jniNotifyCallback ha failed : " + ex.toString());
		}
	}

	/**
	 * Every Throwable, including a missing library, is swallowed, so callers cannot tell whether
	 * loading worked.
	 */
	public static void systemLoadLibrary(String libname)
	{
		try {
			System.loadLibrary(libname);
		}
		catch (Throwable ex) {}
	}

	//Dynamic load SPLib JNI library.
    protected synchronized static void loadLib()
    {
    	try {
    		System.loadLibrary("secure_portal");
    	}
		catch (Throwable ex) {
			ex.printStackTrace();
    	}
    }
    
    static {
    	// Runs once at class initialization; if loading fails, the native methods throw
    	// UnsatisfiedLinkError when called.
    	loadLib();
    }
}
