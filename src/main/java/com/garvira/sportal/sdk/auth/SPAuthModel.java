/*
 * Runs a staged VPN login against a gateway and reports progress to a listener. vpnConnect sends
 * sac_get_portal; its reply picks an auth server and moves to STAGE_AUTH_UNAME. vpnAuth then sends
 * sac_auth, and sac_auth_sub when a second step is required, after which user data is fetched,
 * with an optional host binding and app update check. accomplish then copies the results into
 * PortalSession and sets STAGE_AUTH_OVER. Every gateway reply returns through onGatewayBrokerRsp,
 * which dispatches on msgid and starts the next request. The pieces share mAuthChain, userinfo's
 * ticket (added by vpnRequest to every request) and mTrack (persisted by saveTracks).
 */
package com.garvira.sportal.sdk.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Base64;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.entry.SPX509Info;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.SPAppInfo;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPHaLineInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.entry.SPPortalInfo;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.entry.SPortalConf;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.gateway.msg.LoginReq;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.sdk.SPVPNTool;
import com.garvira.sportal.service.PortalSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Is its own broker callback, so each request it sends reports back into onGatewayBrokerRsp.
 */
public class SPAuthModel implements GatewayBroker.BrokerCallback
{
	/**
	 * Stages advance CONNECT, then UNAME, then optionally VCODE, then OVER; goBack returns UNAME
	 * or VCODE to CONNECT.
	 */
	public static final int STAGE_CONNECT = 0;
	public static final int STAGE_AUTH_UNAME = 1;
	public static final int STAGE_AUTH_VCODE = 2;
	public static final int STAGE_AUTH_OVER = 10;
	
	/**
	 * The fire helpers deliver every one of these on the main thread, whichever thread the gateway
	 * reply arrived on.
	 */
	public static interface OnAuthModelCallback { 
		void onAuthModelBusy(SPAuthModel authModel,boolean busy,String message);
		void onAuthModelAuthChanged(SPAuthModel authModel,SPAuthServerInfo authServer);
		void onAuthModelStageChanged(SPAuthModel authModel,int stage);
		void onAuthModelError(SPAuthModel authModel,int errcode,String errmsg);
	}
	
	private Context     mContext = null;

	public int          stage = STAGE_CONNECT;
	public boolean		remember = false;
	public String       vpn_host = "";
	public int          vpn_port = 443;
	public SPPortalInfo portalInfo = null;
	public SPUserInfo   userinfo = null;
	public SPUserDataInfo userdata = null;
    public boolean qrcode_state = true;

    public SPortalConf pkgconfig = null;
	public SPAuthRecord record = null;
	
	private OnAuthModelCallback mCallback = null;
	/**
	 * Built from the latest successful sac_auth reply and amended by sac_auth_sub; unlike record,
	 * it is written to storage only by saveTracks.
	 */
	private SPAuthRecord    mTrack = null;
    /**
     * The last element is the current server; size 1 means the first auth step, size 2 a second
     * step after a successful sac_auth.
     */
    private List<SPAuthServerInfo> mAuthChain = new ArrayList<>();

	private SPLiteBundle mExtras = null;
	/**
	 * First-step request kept so accomplish can hand it to the session with the refreshed ticket.
	 */
	private GatewayReq mLoginReq = null;
	/**
	 * Non-null while a request is in flight; the response handler and vpnAbort clear it.
	 */
	private GatewayBroker mPendingBroker = null;
	private boolean  mIsRepacked = false;
	/**
	 * Limits binding to one round: the sac_bind_host reply re-requests user data, and this flag
	 * stops a second bind on that pass.
	 */
	private boolean  mHasBinded = false;
	/**
	 * Only the first vpnConnect sets the OEM name, on a background thread before its request.
	 */
	private boolean  mFirstTime = true;

	public SPAuthModel(Context context,OnAuthModelCallback callback,boolean isRepacked)
	{
		if(context == null) {
			context = SPApplication.appContext();
		}

		mContext = context;
		SPApplication.setAppContext(context);
		
		SPLibBridge.initLibrary(mContext);

		mIsRepacked = isRepacked;
		// Only repacked builds read a stored configuration; others use defaults.
		pkgconfig = isRepacked? SPortalConf.load(mContext) : new SPortalConf();
		
		record = new SPAuthRecord();
		record.load(mContext);

		// Any positive stored flag turns QR login on.
		qrcode_state = (record.qrcode_flag>0);
		// reset clears vpn_host and vpn_port, so the packaged address must be assigned after it,
		// as the lines below do.
		reset();

		mCallback = callback;
		vpn_host = SPStringUtil.opt(pkgconfig.vpn_host);
		vpn_port = pkgconfig.vpn_port;
	}
	
	/**
	 * Clears connection and auth progress only; record, pkgconfig, userdata, mTrack, remember and
	 * the bind and first-time flags survive.
	 */
	private void reset()
	{
		vpn_host = "";
		vpn_port = 443;
		portalInfo = null;
		userinfo = null;
		stage = STAGE_CONNECT;
		mAuthChain.clear();
		mPendingBroker = null;
		mExtras = null;
		mLoginReq = null;

	}

    /**
     * Prefill order: a carried identity (carry 1 or 2) wins; otherwise, on the first step, the
     * packaged autologin name, else the stored name if the stored server matches the current one;
     * on a second step, the stored second-step name when that server matches. Requires a current
     * auth server, because currentAuthServer returns null on an empty chain.
     */
    public String getUsername(){

        String uname = "";

        final SPAuthServerInfo curAuth = this.currentAuthServer();

        //先认虚拟身份
        if (curAuth.carry == 1 || curAuth.carry == 2)
        {
            uname = curAuth.carry_uname;
        }
        else
        {
            if (this.mAuthChain.size() == 1) //正常第一步认证
            {
                if (this.pkgconfig.auth_autologin)
                {
                    uname = this.pkgconfig.auth_username;
                } else {
                    if(this.currentAuthServer().name.equals(this.record.auth_server)
                            && SPStringUtil.opt(this.record.username).length() > 0)
                    {
                        uname = this.record.username;
                    }
                }
            }
            else if (this.mAuthChain.size() == 2) //辅助认证
            {
                if(this.currentAuthServer().name.equals(this.record.second_authname))
                {
                    uname = this.record.second_uname;
                }
            }
        }

        return SPStringUtil.opt(uname);

    }

    /**
     * Only carry 2 supplies a password; with carry 1 the name is carried but the password follows
     * the first-step rules. A stored password is offered only when auto_login was saved and the
     * stored server matches. A second step never gets a prefilled password.
     */
    public String getPassword(){

        String pwd = "";

        final SPAuthServerInfo curAuth = this.currentAuthServer();

        if(curAuth.carry == 2) {
            pwd = curAuth.carry_passw;
        }else{
            if (this.mAuthChain.size() == 1) //正常第一步认证
            {
                if (this.pkgconfig.auth_autologin)
                {
                    pwd = this.pkgconfig.auth_password;
                } else {
                    if(this.record.auto_login
                            && this.currentAuthServer().name.equals(this.record.auth_server)
                            && !TextUtils.isEmpty(this.record.password))
                    {
                        pwd = this.record.password;
                    }
                }
            }
        }

        return pwd != null ? pwd : "";
    }
	
	/**
	 * Does nothing before a sac_auth reply has created mTrack. With packaged autologin, the name,
	 * password, QR flag and auto_login are blanked before storing; if the user did not ask to be
	 * remembered, only the password is blanked.
	 */
	public void saveTracks()
	{
		if(mTrack != null) {
			if(this.pkgconfig.auth_autologin) {
				mTrack.username = "";
				mTrack.password = "";
                mTrack.qrcode_flag = 0;
				mTrack.auto_login = false;
			}else if(mTrack.auto_login==false) {
				mTrack.password = "";
			}
			mTrack.store(mContext);
		}
	}

	public boolean hasPendingTask()
	{
		return (mPendingBroker != null);
	}

	/**
	 * Off the main thread it reposts itself through SPIntentUtil.runOnMainThread, so the listener
	 * only runs on the main thread.
	 */
	public void fireBusy(final boolean busy,final String notice)
	{
		if(mCallback == null) return;
		if(SPSystemUtil.isRunInMainThread()) {
			mCallback.onAuthModelBusy(this,busy,notice);
		}else{
			SPIntentUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					fireBusy(busy,notice);
				}}, 5);
		}
	}
	
	private void fireError(final int errcode,final String errmsg)
	{
		if(mCallback == null) return;
		if(SPSystemUtil.isRunInMainThread()) {
			mCallback.onAuthModelError(this,errcode,errmsg);
		}else{
			SPIntentUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					mCallback.onAuthModelError(SPAuthModel.this,errcode,errmsg);
				}}, 5);
		}
	}
	
	private void fireStageChanged(final int stage)
	{
		if(mCallback == null) return;
		if(SPSystemUtil.isRunInMainThread()) {
			mCallback.onAuthModelStageChanged(this,stage);
		}else{
			SPIntentUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					fireStageChanged(stage);
				}}, 5);
		}
	}
	
	private void fireAuthServerChanged()
	{
		if(mCallback == null) return;
		if(SPSystemUtil.isRunInMainThread()) {
			mCallback.onAuthModelAuthChanged(this,currentAuthServer());
		}else{
			SPIntentUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					fireAuthServerChanged();
				}}, 5);
		}
	}
	
	/**
	 * Returns null when no server has been chosen, e.g. before the portal reply or after goBack.
	 */
	public SPAuthServerInfo currentAuthServer()
	{
		return (mAuthChain.size()>0)?mAuthChain.get(mAuthChain.size()-1):null;
	}

	/**
	 * Replaces the whole chain with one entry, which drops any second step; needs portalInfo
	 * loaded and a valid index.
	 */
	public SPAuthServerInfo setAuthServer(int index)
	{
		SPAuthServerInfo next = portalInfo.authList.get(index);
		mAuthChain.clear();
		mAuthChain.add(next);

		fireAuthServerChanged();
		return next;
	}

	/**
	 * A name that matches no entry, including null, falls back to the first server; opt keeps null
	 * entry names from throwing.
	 */
	public SPAuthServerInfo setAuthServer(String serverName)
	{
		for(int i=0;i<portalInfo.authList.size();i++) {
			if(SPStringUtil.opt(portalInfo.authList.get(i).name).equals(serverName)) {
				return setAuthServer(i);
			}
		}

		return setAuthServer(0); //找不到时使用第一个认证服务器
	}

	@Override
	public void onGatewayBrokerRsp(GatewayRsp rsp)
	{
		// Cleared first so handlers below can start the next request and hasPendingTask reports
		// false meanwhile.
		mPendingBroker = null;
		fireBusy(false, "");

		PLog.v("onGatewayBrokerRsp msgid=%s, errcode=%d, errmsg=%s",rsp.msgid,rsp.errcode,rsp.errmsg);
		SPVPNTool.setLogFlush();

		// Auth replies check their own errors. This branch and the app-list branch do not return,
		// but none of the later msgid tests match them.
		if("sac_auth".equals(rsp.msgid) || "sac_auth_sub".equals(rsp.msgid)) {
			onBrokerAuthResponse(rsp);
		}else if("sac_app_list".equals(rsp.msgid)) {
			SPAppInfo latest = null;
			if(rsp.errcode == 0 && rsp.json != null) {
				String pkgname = mContext.getPackageName();
				JSONArray arr = rsp.json.optJSONArray("applist");
				for(int i=0;arr!=null && i<arr.length();i++) {
					if(arr.optJSONObject(i)==null) continue;
					if(pkgname.equals(arr.optJSONObject(i).optString("package_name"))) {
						SPAppInfo info = SPAppInfo.fromBrokerJSON(arr.optJSONObject(i));
						// Among entries for this package, keeps the one with the largest mtime; on
						// equal mtime the earlier entry stays.
						if(latest==null || info.mtime>latest.mtime) {
							latest = info;
						}
					}
				}
				// Update info is attached only when the newest mtime differs from
				// getAppPackTime(...)/1000. Both URLs are built from the current gateway host and
				// port; the download URL uses appid rather than appfile.
				if(latest != null && latest.mtime != SPSystemUtil.getAppPackTime(mContext)/1000) {
					if(!TextUtils.isEmpty(latest.iconfile)) {
						latest.iconfile = String.format(Locale.ENGLISH, "https://%s:%d%s",vpn_host,vpn_port,latest.iconfile);
					}
					if(!TextUtils.isEmpty(latest.appfile)){
						latest.appfile = String.format(Locale.ENGLISH, "https://%s:%d/fw/down.php?id=%d",vpn_host,vpn_port,latest.appid);
					}
					userdata.pkg_appinfo = latest;
				}
			}
			accomplish();
		}else if(rsp.errcode != 0){
			fireError(rsp.errcode, rsp.errmsg);
			return;
		}
		
		if("sac_get_portal".equals(rsp.msgid)) {
			portalInfo = SPPortalInfo.fromBrokerJSON(rsp.json);
			JSONObject oem = new JSONObject();
			// A positive extended port replaces vpn_port and sets ssl_smx_global to "1";
			// ssl_smx_global_only is always "1".
			if(portalInfo.vpnPortEx > 0) {
				vpn_port = portalInfo.vpnPortEx;
				PortalSession.setVpnAddress(vpn_host, vpn_port, vpn_host);
				SPJSONUtil.put(oem, "ssl_smx_global", "1");
			}
			else{
				SPJSONUtil.put(oem, "ssl_smx_global", "0");
			}
			SPJSONUtil.put(oem, "ssl_smx_global_only", "1");
			SPLibBridge.exeCmdEx("sys_set_oem", oem);

			SPAuthServerInfo autoAuth = null;

			mAuthChain.clear();

			// Server choice: the stored record name, then the packaged config name, then the first
			// entry. Example: stored "A" absent and config "B" present, so B is chosen.
			if(portalInfo.authList.size() > 0) {
				autoAuth = portalInfo.getAuthServerByName(record.auth_server);
				autoAuth = (autoAuth != null)? autoAuth : portalInfo.getAuthServerByName(pkgconfig.auth_server);
				autoAuth = (autoAuth != null)? autoAuth : portalInfo.authList.get(0);

				mAuthChain.add(autoAuth);
				stage = STAGE_AUTH_UNAME;
				fireStageChanged(stage);
			}else{
				// With no servers the stage stays at CONNECT.
				fireError(33555458, "无效认证服务器");
			}
		}
		else if("sac_get_userdata".equals(rsp.msgid)) {
			userdata = SPUserDataInfo.fromBrokerJSON(rsp.json);
			if(userdata.getHaLineInfo() != null) {
				if(userdata.getHaLineInfo().size() > 0)
                    setLoadBalance(userdata);
			}

			// Binding interrupts the flow; the bind reply fetches user data again, and mHasBinded
			// makes this check pass on that pass.
			if(0 != userdata.needsBind && !mHasBinded) {
				vpnPutHostBinddings();
				return;
			}


			// Missing keys in the packaged policy JSON default to 0, i.e. disabled.
			JSONObject policyobj = SPJSONUtil.parseObject(pkgconfig.app_policy);
			userdata.policy.pkgappNCEnable = (0 != policyobj.optInt("nc_enable", 0));
			userdata.policy.pkgappNotifyEnable = (0 != policyobj.optInt("notify_enable", 0));
			userdata.policy.pkgappUpgrade = policyobj.optInt("upgrade_policy", 0);
			// Only repacked builds with a non-zero upgrade policy check for updates; that reply
			// (sac_app_list) calls accomplish instead.
			if(mIsRepacked && userdata.policy.pkgappUpgrade != 0)
			{
				PLog.v("Check Update");
				fireBusy(true, "检查APP更新");
				GatewayReq req = new GatewayReq("sac_app_list");
				req.ticket_str = userinfo.ticketstr;
				req.data.put("app_identify", TextUtils.isEmpty(pkgconfig.app_identify)? mContext.getPackageName() : pkgconfig.app_identify);
				req.data.put("package_name", mContext.getPackageName());
				req.data.put("os","Android");
				mPendingBroker = vpnRequest(req, this);
			}else {
				accomplish();
			}
		}else if("sac_bind_host".equals(rsp.msgid)) {
			vpnGetUserdata();
		}
	}

    /**
     * Chooses the line with the lowest load. While the chosen line has an empty ip, each entry
     * replaces it; afterwards an entry must have a strictly lower load. Example: loads 5, 3, 3
     * select the second entry.
     */
    private void setLoadBalance(SPUserDataInfo userdata) {

		// Set whenever lines exist, even when no switch follows.
		SPVPNClient.loadBalanceStatue = true;
		SPHaLineInfo finalLine = new SPHaLineInfo();

		for(SPHaLineInfo entry : userdata.getHaLineInfo()) {
			if(!TextUtils.isEmpty(finalLine.ip) && entry.load >=finalLine.load) {
				continue;
			}else {
				finalLine = entry;
			}
		}

		// Switches only if the current host and the chosen ip are both non-empty and host or port
		// differ; the old address is saved as the float port first.
		if(!TextUtils.isEmpty(vpn_host) && !TextUtils.isEmpty(finalLine.ip) && (!vpn_host.equals(finalLine.ip) || vpn_port != finalLine.port)) {
			PortalSession.setHaFloatPort(vpn_host,vpn_port);
			SPLibBridge.setHaVpnAddress(finalLine.ip,finalLine.port);
			PortalSession.setHaVpnAddress(finalLine.ip,finalLine.port);
			vpn_host = finalLine.ip;
			vpn_port = finalLine.port;
		}
	}

	/**
	 * Needs userinfo, portalInfo, userdata and a non-empty chain. The session's server is
	 * chain[0], the primary one, even after a second step.
	 */
	@SuppressWarnings("deprecation")
	private void accomplish()
	{
		PortalSession session = PortalSession.instance(mContext);
		session.setVpnAddress(vpn_host, vpn_port,vpn_host,true,portalInfo.vpnIPFixed);
		session.username = userinfo.username;
		session.password = userinfo.password;
		session.authsvr = mAuthChain.get(0);
		userinfo.authsvr = session.authsvr;
		session.setLogin(userinfo, mExtras);
		session.portalInfo = portalInfo;
		if(mLoginReq != null) mLoginReq.ticket_str = userinfo.ticketstr;
		session.loginBrokerReq = mLoginReq;
		stage = STAGE_AUTH_OVER;
		session.setUserdata(userdata);

		// On the main thread the stage event is posted with argument 1000; otherwise the thread
		// sleeps 200 before firing, and fireStageChanged reposts to the main thread.
		if(SPSystemUtil.isRunInMainThread()) {
			SPIntentUtil.runOnMainThread(new Runnable(){
				public void run() {
					fireStageChanged(stage);
				}}, 1000);
		}else{
			SPSystemUtil.sleepEx(200);
			fireStageChanged(stage);
		}
	}
	
	private void onBrokerAuthResponse(GatewayRsp rsp)
	{
		// Besides 0, code 33555497 is also handled as a successful auth reply.
		if(rsp.errcode != 0 && rsp.errcode != 33555497) {
			fireError(rsp.errcode, rsp.errmsg);
            return;
		}

		SPUserInfo info = SPUserInfo.fromBrokerJSON(rsp.json);
		
		SPAuthServerInfo next = info.authsvr;
		
		PLog.v("onBrokerAuthResponse next.sub_id=%d, nex.sub_type=%d",next.sub_id,next.sub_type);
		
		// The stored name and password are the ones the user typed, carried in callbackData, not
		// values from the gateway.
		if("sac_auth".equals(rsp.msgid)) {
			userinfo = info;
			userinfo.password = rsp.callbackData.getStr("password");
			mTrack = new SPAuthRecord();
			mTrack.vpn_host = vpn_host;
			mTrack.vpn_port = vpn_port;
			mTrack.auth_server = this.mAuthChain.get(0).name;
			mTrack.auto_login = remember;

            mTrack.qrcode_flag = rsp.callbackData.getInt("qrcode_flag");
			mTrack.username = rsp.callbackData.getStr("username");
			mTrack.password = rsp.callbackData.getStr("password");
		}else if("sac_auth_sub".equals(rsp.msgid)) {
			// Relies on mTrack from the earlier sac_auth reply and on the second chain entry added
			// below.
			mTrack.second_authname = this.mAuthChain.get(1).name;
			mTrack.second_uname = rsp.callbackData.getStr("username");
		}

		// sub_id 0 means no further step, so user data is fetched. Otherwise a second step is
		// allowed only after the first step and only for sub_type 9, 14, 12, 20 or 16. Pushing it
		// makes the chain size 2, so the next vpnAuth sends sac_auth_sub. A second-step reply with
		// non-zero sub_id reports an error.
		if(next.sub_id == 0) {
			mHasBinded = false;
			vpnGetUserdata();
		}else if("sac_auth".equals(rsp.msgid)&&(9 == next.sub_type||14 == next.sub_type||12 == next.sub_type||20 == next.sub_type||16 == next.sub_type)) {
			mAuthChain.add(next);
			stage = STAGE_AUTH_VCODE;
			fireStageChanged(stage);
		}else{
			fireError(251658464, "第二步认证 只支持示例ID口令、短信验证码、邮箱验证码");
		}
	}

	/**
	 * Does not abort a pending request or clear userinfo.
	 */
	public void goBack()
	{
		if(stage == STAGE_AUTH_UNAME || stage == STAGE_AUTH_VCODE) {
			stage = STAGE_CONNECT;
			mAuthChain.clear();
			fireStageChanged(stage);
		}
	}

	/**
	 * 取消当前网关请求
	 */
	public void vpnAbort()
	{
		if(mPendingBroker != null) {
			mPendingBroker.abort();
			// The busy notice is cleared only when something was in flight.
			fireBusy(false, "");
		}
		
		mPendingBroker = null;
	}
	
	/**
	 * 连接VPN网关
	 */
	public void vpnConnect(final String vpnAddr,int vpnPort)
	{
		PLog.v("vpnConnect addr=%s:%d",vpnAddr,vpnPort);
		
		reset();
		vpn_host = vpnAddr;
		vpn_port = vpnPort;
		mAuthChain.clear();

		fireBusy(true, "连接服务器");
		
		final GatewayReq req = new GatewayReq("sac_get_portal");
		req.data.put("hostname", vpn_host);
						
		// The first call sets the OEM name and sends the request on a new thread; later calls send
		// from the calling thread.
		if(mFirstTime) {
			mFirstTime = false;
			new Thread() {
				public void run() {
					SPOEM.setOEMName(pkgconfig.oem_name,true);
					mPendingBroker = vpnRequest(req,SPAuthModel.this);
				}}.start();
		}else {
			mFirstTime = false;
			mPendingBroker = vpnRequest(req,SPAuthModel.this);
		}
	}
	
	/**
	 * Called on the main thread, it restarts itself on a new thread, so certificate reads and
	 * signing run off the main thread.
	 */
	public void vpnAuth(final String _username,final String _password,final String _vcode,final SPLiteBundle extras,final SPLiteBundle venderExtras)
	{
		if(SPSystemUtil.isRunInMainThread()) {
			new Thread() {
				public void run() {
					vpnAuth(_username,_password,_vcode,extras,venderExtras);
				}}.start();
			return;
		}
		
		final SPAuthServerInfo next = currentAuthServer();
		if(next == null) {
			fireError(33555458, "无效认证服务器");
			return;
		}
		
		fireBusy(true, "认证用户信息");
		
		// device_info is added at build time only when msgid is sac_auth, so second-step requests
		// omit it.
		GatewayReq req = new GatewayReq(0, true) {
			@Override
			protected void buildJSON(JSONObject json)
			{
				super.buildJSON(json);
				if("sac_auth".equals(this.msgid)) {
					JSONObject objDevInfo = LoginReq.devInfo(null, extras);
					if(SPOEM.isOEM_MPolicyZJ()) {
						SPJSONUtil.put(objDevInfo, "devid", SPDeviceUtil.getDevID_Enhanced(mContext));
					}
					SPJSONUtil.put(json, "device_info", objDevInfo);
				}
			}};

		// Echoed back in the reply so onBrokerAuthResponse can fill mTrack.
		req.callbackData.put("username", _username);
		req.callbackData.put("password", _password);

        if (mAuthChain.size() > 1) { //第二步认证
			req.msgid = "sac_auth_sub";
		}
		else {
			// Extras go only into the first-step request and are kept for accomplish.
			mExtras = extras;
			req.msgid = "sac_auth";
			req.data.put(extras);
			mLoginReq = req;
		}
		
		req.data.put("ticket", (userinfo != null)? userinfo.ticketstr : "");
		req.data.put("auth_id", String.valueOf(next.id));
		req.data.put("auth_sub_id", String.valueOf(next.sub_id));
		req.data.put("auth_sub_type", String.valueOf(next.sub_type));
		req.data.put("auth_sub_uname", next.sub_uname);
		
		String vpassword = _password;
		
		// The username may be a readable file path, whose bytes are sent base64-encoded; otherwise
		// the text itself is sent.
		if(next.sub_type == SPAuthServerInfo.AUTH_TYPE_CERT) {
			StringBuilder sbuname = new StringBuilder();
			if(!TextUtils.isEmpty(_username)) {
				File certFile = new File(_username);
				if(certFile.isFile()&&certFile.canRead()) {
					sbuname.append(Base64.encodeToString(SPFileUtil.readFile(certFile.getAbsolutePath()), Base64.NO_WRAP));
				}else{
					sbuname.append(_username);
				}
			}
			
			req.data.put("username", sbuname.toString());
			req.ssl_twoway = true;
			
			if(portalInfo.smxCertEnable) {
				req.ssl_smx = SPLibBridge.SSL_FLAG_SMX_SM2;
			}
		}else if(next.sub_type == SPAuthServerInfo.AUTH_TYPE_CERTPASSW) {
			// The typed username is ignored; the server's sub_uname is sent.
			req.data.put("username", SPStringUtil.opt(next.sub_uname));
		}
		else if(next.sub_type == SPAuthServerInfo.AUTH_TYPE_CERT_SIGN) {
			String authkey = SPStringUtil.opt(_username);
			String signature = SPStringUtil.opt(_password);
			String pin = SPStringUtil.opt(_vcode);
			
			req.data.put("auth_key_container", portalInfo.smxContainer);
			req.data.put("auth_key_app", portalInfo.smxApp);
			req.data.put("auth_key_pin", pin);
			
			if(authkey.length()>0 && signature.length()>0) {
				req.data.put("auth_cert_base64", authkey);
				req.data.put("auth_cert_sign", signature);
				if(portalInfo.smxCertEnable) {
					req.data.put("auth_cert_type","SM2_SM3_SM2_SKF");
				}else{
					req.data.put("auth_cert_type","SM2_SM3_SM2_OPENSSL");
				}
			}else{ //未传入证书和签名，自动生成证书签名
				SPX509Info certInfo = SPVPNTool.getTFCertInfo(pin,portalInfo.smxApp,portalInfo.smxContainer);
				// A positive notAfter marks a usable local certificate; otherwise a fresh
				// signature is made with the key.
				if(certInfo.notAfter > 0) {
					req.data.put("auth_cert_base64", Base64.encodeToString(certInfo.pem.getBytes(), Base64.NO_WRAP));
					req.data.put("auth_cert_sign", certInfo.signature);
					req.data.put("auth_cert_type","SM2_SM3_SM2_SKF");
				}else { //本地没有有效证书时，实时签名生成
					SPMsgRspEmpty rspSign = SPVPNTool.getTFKeyCertSignImpl(pin,portalInfo.smxApp,portalInfo.smxContainer,authkey);
					if(rspSign.errcode != 0) {
						// No request is sent, so busy must be cleared here.
						fireBusy(false, "");
						fireError(251658484, rspSign.errmsg);
						return;
					}
					req.data.put("auth_cert_base64", rspSign.json.optString("pem"));
					req.data.put("auth_cert_sign", rspSign.json.optString("signature"));
					req.data.put("auth_cert_type","SM2_SM3_SM2_SKF");
				}
			}
			
			req.data.put("username", "");
			
			vpassword = "";
		}
		else {
			String username = SPStringUtil.opt(_username);
			// An empty username falls back to the server's sub_uname.
			if(username.length()<1) {
				username = SPStringUtil.opt(next.sub_uname);
			}
			
			req.data.put("username",username);
			
			// The code is sent as a QR token only when the server supports QR; it is also sent as
			// verify_code below.
			if(next.sub_qrcode > 0 && !TextUtils.isEmpty(_vcode)) {
				req.data.put("qrcode_flag", "1");
				req.data.put("qrcode_token", _vcode);
			}
		}

		req.data.put("password", SPStringUtil.opt(vpassword));
		req.data.put("verify_code", SPStringUtil.opt(_vcode));
		req.data.put("app_oem", SPOEM.oemName());
		
		String pkgname = TextUtils.isEmpty(pkgconfig.app_identify)? mContext.getPackageName() : pkgconfig.app_identify;
		req.data.put("app_identify", pkgname);
		req.data.put("app_pkgname", pkgname);

		// venderExtras is read only for this OEM and must be non-null then.
		if(SPOEM.isOEM_lx_taizhou()){
			JSONObject accessObj = venderExtras.toJSON(null);
			req.data.put("extra_access_token", accessObj);
		}
		
		try {
			// If the lookup fails, app_version is simply left out.
			PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(pkgname, 0);
			req.data.put("app_version", pinfo.versionName);
		} catch (Exception e) {}
		
		// Lets the auth reply store the QR flag in mTrack; it is absent for non-QR logins.
		req.callbackData.put("qrcode_flag", req.data.getStr("qrcode_flag"));
		PLog.e("vpnauth sparrow req msgid=" + req.msgid);
		mPendingBroker = vpnRequest(req,this);
	}
	
	/**
	 * 获取用户数据
	 */
	public void vpnGetUserdata()
	{
		PLog.v("vpnGetUserdata");
		
		fireBusy(true, "获取用户数据");
		
		GatewayReq req = new GatewayReq("sac_get_userdata");
		req.data.put("app_identify", TextUtils.isEmpty(pkgconfig.app_identify)? mContext.getPackageName() : pkgconfig.app_identify);
        // The same device id is sent as hostbinds by the bind request.
        req.data.put("hostbinds", SPDeviceUtil.getDevID_Lagged(SPApplication.appContext()));
		mPendingBroker = vpnRequest(req, this);
	}
	
	public void vpnPutHostBinddings()
	{
		PLog.v("vpnPutHostBinddings");
		
		fireBusy(true, "绑定设备信息");

		// Set before sending, so the following user-data reply does not bind again.
		mHasBinded = true;

		GatewayReq req = new GatewayReq("sac_bind_host");
		req.data.put("hostbinds", SPDeviceUtil.getDevID_Lagged(SPApplication.appContext()));

		mPendingBroker = vpnRequest(req, this);
	}

	/**
	 * 发送网关请求，网关IP固定时直接使用该IP
	 */
	public GatewayBroker vpnRequest(GatewayReq req,GatewayBroker.BrokerCallback callback)
	{
		// Every request carries the current ticket, or an empty one before the first login.
		req.ticket_str = (userinfo!=null)? userinfo.ticketstr : "";
		
		// A fixed IPv4 gateway address is used for every request except the portal query, whose
		// reply provides it; vpn_host is still passed as the host argument.
		if(!"sac_get_portal".equals(req.msgid) && portalInfo != null && portalInfo.vpnIPFixed && SPIPUtil.isIPv4(portalInfo.vpnIPAddr)) {
			return GatewayBroker.request(req, portalInfo.vpnIPAddr, vpn_port, vpn_host, callback);
		}else {
			return GatewayBroker.request(req, vpn_host, vpn_port, vpn_host, callback);
		}
	}

}
