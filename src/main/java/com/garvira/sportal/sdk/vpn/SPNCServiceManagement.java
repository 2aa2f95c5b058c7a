/*
 * Starts and stops the VPN service SPNCService. startOrStopNC builds an SPNCDataInfo from the
 * current PortalSession and passes it to startNC, or calls stopNC. startNC keeps the application
 * context and the latest data in static fields, applies package and OEM overrides, and sends a
 * startnc intent. If the service cannot start, a failure state is sent as a local broadcast on
 * ACTION_NC_STATE. stopNC falls back to the stored context, then to the application context,
 * before stopping the service.
 */
package com.garvira.sportal.sdk.vpn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garvira.comm.SPLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.net.SPInetAddress;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.sportal.service.PortalSession;

import java.util.List;

/**
 * VPN服务状态 管理
 *
 */
public class SPNCServiceManagement {
	
	private static SPLog mLog = SPLog.getLogp("[NC]");

	public static final int  REQUEST_CODE  				= 36010;
	public static final String MSG_EXTRA_STATE			= "com.garvira.sportal.sdk.vpn.MSG_EXTRA_STATE";
	public static final String MSG_EXTRA_TUN_IP			= "com.garvira.sportal.sdk.vpn.MSG_EXTRA_TUN_IP";
	public static final String MSG_EXTRA_ERRCODE		= "com.garvira.sportal.sdk.vpn.MSG_EXTRA_ERRCODE";
	public static final String ACTION_NC_STATE          = "com.garvira.sportal.sdk.vpn.MSG_ACTION";

    // VPN 服务消息
	public static final int STATE_STOPED    			= 0;
	public static final int STATE_CONNECTING 			= 1;
	public static final int STATE_CONNECTED  			= 2;
	public static final int STATE_ERROR      			= 3;
	public static final int STATE_SERVICE_FAILED 		= 4; // SPNCService 启动失败

    // 错误消息
	public static final int ERR_NC_CONNECT 				= 0x0F020001;   // 连接NC错误
	public static final int ERR_NC_HANDSHAKE 			= 0x0F020002;   // 握手错误
	public static final int ERR_NC_TUN       			= 0x0F020003;   // TUN错误
	public static final int ERR_NC_START_INTENT         = 0x0F020004;   // 启动服务错误

	public static SPNCDataInfo mNCData      = null;
	private static Context mContext = null;

	
	public static int getNCState(){
		return SPNCService.getTunState();
	}

	public static void startOrStopNC(Context context,
			boolean start, boolean showToastMsg, boolean mandatoryPwdLogin){
		// Defaults are an error count of 0 and no extra allowed packages.
		startOrStopNC(context, start, showToastMsg, mandatoryPwdLogin, 0, null);
	}

	/**
	 * 停止或重启VPN(密码重连)
	 * @param context Context
	 * @param start boolean
	 * @param showToastMsg boolean
	 * @param errorTimes int
	 */
	public static void startOrStopNC(Context context,
			boolean start, boolean showToastMsg, boolean mandatoryPwdLogin, int errorTimes){
		startOrStopNC(context, start, showToastMsg, mandatoryPwdLogin, errorTimes, null);
	}

	public static void startOrStopNC(Context context,
			boolean start, boolean showToastMsg, boolean mandatoryPwdLogin, int errorTimes, List<String> allowedPkgNames){
		
		if( start ) {
			
			PortalSession session = PortalSession.instance(context);
			 
			SPNCDataInfo ncInfo = new SPNCDataInfo();

            // login
            ncInfo.toastMsg = showToastMsg;
            // The mandatoryPwdLogin argument is stored as autoLogin.
            ncInfo.autoLogin = mandatoryPwdLogin;
            ncInfo.errorTimes = errorTimes;

            // access info
			ncInfo.ticket   = session.me().ticket;
			ncInfo.username = session.me().username;
            ncInfo.vpn_host = PortalSession.vpnHost();
            ncInfo.vpn_port = PortalSession.vpnPort();

            // svc
            ncInfo.smxEncryptAlgorithm = session.userdata().smxAlgCipher;
            ncInfo.svcList.addAll( session.userdata().ncSvcList );

            // policy
            ncInfo.inetBlockingEnable = session.userdata().policy.inetBlockingEnable;
            ncInfo.inetBlockingBlackList.addAll( session.userdata().policy.inetBlockingBlackList );

            // access rules
            ncInfo.bypassPkgNames.addAll( PortalSession.bypassPkgNames );
            // Allowed packages are the session's list followed by the caller's extras, in that
            // order, and duplicates are kept.
            ncInfo.allowedPkgNames.clear();
            ncInfo.allowedPkgNames.addAll( PortalSession.allowedPkgNames );
            if( allowedPkgNames!=null && allowedPkgNames.size()>0 ){ ncInfo.allowedPkgNames.addAll( allowedPkgNames ); }
            // Only the ip field of each bypass address is copied; a null session list leaves
            // bypassIPs empty.
            if( PortalSession.bypassAddresses!=null ){ for(SPInetAddress inetAddress : PortalSession.bypassAddresses ){ ncInfo.bypassIPs.add(inetAddress.ip); } }
			startNC(context, ncInfo);
			
		}else {
			
			stopNC(context);
		}
		
	}

	public static Context getInstanceContext(){
		return mContext;
	}
	
	/**
	 * 启动VPN
	 * @param context Context
	 * @param ncData SPNCDataInfo
	 */
	public static void startNC(Context context, SPNCDataInfo ncData){
		
		// Null data, a null context or an empty service list returns silently, with no failure
		// broadcast.
		if((ncData==null) || ncData.svcList.size()<=0 || context==null){
			
			return;
		}

        // The application context is kept so getInstanceContext and stopNC can use it later
        // without holding the caller's activity.
        mContext = context.getApplicationContext();
		// After the checks above ncData is non-null, so this just makes it the current data,
		// keeping the same object when it is already current.
		if( mNCData!=ncData && ncData!=null){
			mNCData = ncData;
		}

        // legendsec, MPolicyZJ
        if( mContext.getPackageName().startsWith("com.legendsec.") || SPOEM.isOEM_MPolicyZJ() ){
            // These overrides change the stored object in place, which is also the caller's
            // object: the error count resets and toasts are forced on.
            mNCData.errorTimes = 0;
            mNCData.toastMsg = true;
        }
        mLog.v("NCServiceManagement.startNC: %s", ncData.toString());

		// bankcomm
		if(ncData.dnsGateway
                || ncData.vpn_host.endsWith(".bankcomm.com")
                || SPOEM.isOEM_Bankcomm()
                || mContext.getPackageName().startsWith("com.bankcomm.")
                ){
		    // Set when any condition above holds; nothing here resets it, so it stays true for
		    // later starts in the same process.
		    SPNCService.DNS_GATEWAY = true;
        }
		
		Intent vpnService = new Intent(mContext, SPNCService.class);
        // For this OEM build no ncdata extra is put in the intent.
        if( !SPOEM.isOEM_Sinopec()) {
            vpnService.putExtra("ncdata", mNCData);
        }
		vpnService.setAction("startnc");
		// startService can throw IllegalStateException when Android refuses to start a background
		// service; that failure is reported by broadcast instead of being passed to the caller.
		try{
		    context.startService(vpnService);
		}catch( IllegalStateException e ){
		    // 服务无法启动时广播失败状态
		    Bundle extras = new Bundle();
		    extras.putInt(MSG_EXTRA_STATE, STATE_SERVICE_FAILED);
		    extras.putInt(MSG_EXTRA_ERRCODE, ERR_NC_START_INTENT);
		    
		    SPIntentUtil.sendLocalBroadcast(mContext, ACTION_NC_STATE, extras);
		}
		
	}

	
	/**
	 * 停止VPN
	 * @param context Context
	 */
	public static void stopNC(Context context){
	    
	    // The context falls back from the argument to the one stored by startNC, then to the
	    // application context, and nothing is stopped if all three are null.
	    if(context==null){ context = mContext;}
	    if(context==null){ context = SPApplication.appContext(); }
	    if(context!=null){
            // The running flag is cleared before stopService is called.
            SPNCService.setRunning(false);
            Intent vpnService = new Intent(context, SPNCService.class);
            context.stopService(vpnService);
        }
		
	}
	
	

}
