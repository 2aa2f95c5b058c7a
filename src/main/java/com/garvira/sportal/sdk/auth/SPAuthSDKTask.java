/*
 * Runs a VPN login for SDK callers without a login UI, reporting each step through
 * SPVPNClient.OnVPNLoginCallback. vpnAuth stores the caller's Properties and connects through
 * SPAuthModel, which calls back here as stages advance. At STAGE_AUTH_UNAME the credentials are
 * taken from the Properties and submitted. At STAGE_AUTH_VCODE the caller is told which second
 * factor is needed, and a code is sent when the target is already known. The caller then answers
 * through vpnVerifyCode, which mState gates. Every caller message goes through fireLoginMessage,
 * which rewrites text using GetCustomErrorATSDK.errorBox and posts it to the main thread.
 */
package com.garvira.sportal.sdk.auth;

import android.content.Context;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.SPVPNClient;

import java.util.Locale;
import java.util.Properties;
import java.util.Set;

public class SPAuthSDKTask implements GatewayBroker.BrokerCallback , SPAuthModel.OnAuthModelCallback {

    /**
     * Progress values for mState; 0 means a new session with no stage reached.
     */
    private static final int STATE_CONNECTED=1;
    private static final int STATE_AUTHEN_ONE=2;
    private static final int STATE_SENT_CODE = 3;
    private static final int STATE_FINISHED = 4;
    private static final int STATE_ERROR = 10;

    private Context mContext;
    private SPVPNClient.OnVPNLoginCallback mCallback;
    private SPAuthModel mModel;
    private Properties mParams;
    private GatewayBroker mPendingTask;

    private int mState;
    public SPAuthSDKTask(Context context,SPVPNClient.OnVPNLoginCallback callback){
        // Keeps the application context.
        if(context!=null)
            mContext = context.getApplicationContext();
        if(callback!=null)
            mCallback=callback;

        mPendingTask=null;

        // The model reports stages and errors back to this object.
        mModel = new SPAuthModel(mContext, this, false);

        mState = 0;
    }

    public void setCallback(SPVPNClient.OnVPNLoginCallback callback){
        if(callback!=null)
            mCallback=callback;
    }

    @Override
    public void onGatewayBrokerRsp(GatewayRsp msg) {
        // Only failures are reported, and a successful code send waits for the caller to supply
        // the code through vpnVerifyCode.
        mPendingTask = null;
        if(msg.errcode != 0 ) {
            fireErrorMessage(msg.errcode, msg.errmsg);
        }

    }

    public boolean isPending() {
        // True while this task's own code request or any model request is still running.
        return mPendingTask!=null || mModel.hasPendingTask();
    }

    public void abort() {
        if(mPendingTask != null) {
            mPendingTask.abort();
            mPendingTask = null;
        }
        mModel.vpnAbort();
    }

    public void vpnAuth(String auth_server, int timeout, Properties params){
        //params  auth_server ; auth_username , auth_password
        mState = 0;
        mParams = params;
        mModel.vpnConnect(auth_server, timeout);
    }

    public void vpnVerifyCode(String username,String vcodetarget, String vcode) {
        //默认用户名
        String cur_username = SPStringUtil.opt(username);
        //手机号或邮箱
        String target = SPStringUtil.opt(vcodetarget);
        String code = SPStringUtil.opt(vcode);

        // SECID is accepted in any state, and an empty username falls back to the model's
        // username.
        if( mModel.currentAuthServer().sub_type==SPAuthServerInfo.AUTH_TYPE_SECID ) {
            mModel.vpnAuth(cur_username.length()<=0?mModel.getUsername():cur_username,"",code,null,null);
        } else if(target.length() > 0&&mState==STATE_AUTHEN_ONE) {
            GatewayReq req =new GatewayReq("sac_code_send");
            if( mModel.currentAuthServer().sub_type==SPAuthServerInfo.AUTH_TYPE_VCODE_SMS ) {
                req.data.put("code_type", "sms");
            } else if( mModel.currentAuthServer().sub_type==SPAuthServerInfo.AUTH_TYPE_VCODE_MAIL ) {
                req.data.put("code_type", "email");
            } else {
                // For other sub types nothing is sent and no message reaches the caller.
                return;
            }

            mModel.currentAuthServer().vcode_target = target;
            req.data.put("code_target", target);
            mPendingTask = mModel.vpnRequest(req, this);
            mState = STATE_SENT_CODE;

        } else if(code.length() > 0&& (mState==STATE_SENT_CODE) ) {
            mModel.vpnAuth(mModel.getUsername(), "", code,null,null);

        } else {
            fireLoginMessage(SPVPNClient.MSGID_LOGIN_FAIL, "[02000404]无效的认证会话", 10);
        }
    }

    private void fireLoginMessage(final int msgid, final String text, long wait) {
        if(mCallback != null) {
            String hintText=text;
            // Each errorBox key found in the text replaces the whole text with "[key]" plus its
            // custom text. With several matches, later keys are tested against the already
            // replaced text in HashMap order.
            if(!GetCustomErrorATSDK.errorBox.isEmpty() && !TextUtils.isEmpty(text)) {

                for (String key : GetCustomErrorATSDK.errorBox.keySet()) {
                    if( hintText.contains(key) ) {
                        hintText = "[" + key + "]"+GetCustomErrorATSDK.errorBox.get(key);
                    }
                }
            }
            PLog.i("["+ SPVPNClient.getCurDeviceDate()+"] fireLoginMessage callback msgid: "+msgid+" , msgtext: "+hintText );

            final String fhintText=hintText;
            // Delivered on the main thread after wait ms, and exceptions from the caller's handler
            // are swallowed.
            SPIntentUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mCallback.onVPNLoginMessage(msgid, fhintText);
                    } catch(Exception ee) {
                    }
                }
            }, wait);
        }
    }

    private void fireErrorMessage(int errcode, String errmsg){
        // With no server message the text comes from the error code; otherwise withErrorCode
        // prefixes an 8-digit uppercase hex code, for example errcode 255 gives "[000000FF]"
        // before the text.
        if(TextUtils.isEmpty(errmsg))
            fireLoginMessage(SPVPNClient.MSGID_LOGIN_FAIL, GatewayErrorText.getErrMsg(errcode),10);
        else {
            if( GatewayErrorText.withErrorCode ) {
                fireLoginMessage(SPVPNClient.MSGID_LOGIN_FAIL, String.format(Locale.getDefault(),"[%08X]%s", errcode,errmsg),10);
            } else {
                fireLoginMessage(SPVPNClient.MSGID_LOGIN_FAIL,errmsg,10);
            }
        }
    }

    @Override
    public void onAuthModelError(SPAuthModel atmodel, int errcode, String errmsg) {
        // The error state blocks the code paths of vpnVerifyCode, so only a SECID submit or a new
        // vpnAuth continues.
        mState = STATE_ERROR;
        fireErrorMessage(errcode,errmsg);
    }

    @Override
    public void onAuthModelStageChanged(final SPAuthModel model, final int stage) {
        PLog.i("SPAuthSDKTask.onAuthModelStageChanged , current time = "+SPVPNClient.getCurDeviceDate()+"   stage = "+stage);
        if( stage==SPAuthModel.STAGE_AUTH_UNAME ) {
            SPAuthServerInfo st = mModel.currentAuthServer();
            // 国密TF卡认证在主线程时改到子线程执行
            if (st.sub_type == SPAuthServerInfo.AUTH_TYPE_CERT
                    && mModel.portalInfo.smxCertEnable
                    && SPSystemUtil.isRunInMainThread()
            ){
                // The same call is repeated on a new thread, where the main-thread check fails and
                // the normal path runs.
                new Thread() {	@Override public void run() {onAuthModelStageChanged(model,stage); }	}.start();
                return;
            } else {
                mState = STATE_CONNECTED;
                mModel.setAuthServer(mParams.getProperty("auth_server"));
                String username = mParams.getProperty("auth_username");
                String password = mParams.getProperty("auth_password");
                String token = mParams.getProperty("sdcard_pin");
                // A fixed default token is used when SPOEM.isOEM_MPolicyZJ() is true and no pin
                // was given.
                if( SPOEM.isOEM_MPolicyZJ() && TextUtils.isEmpty(token)){
                    token = "1111111";
                }

                SPLiteBundle vendorExt = new SPLiteBundle();

                // For SPOEM.isOEM_lx_taizhou() the trimmed mobile and token properties go into the
                // vendor bundle.
                if(SPOEM.isOEM_lx_taizhou()){
                    String mobile = mParams.getProperty("mobile","").trim();
                    String vicode = mParams.getProperty("token","").trim();
                    vendorExt.put("mobile",mobile);
                    vendorExt.put("token",vicode);
                }
                PLog.e("SPAuthSDKTask.onAuthModelStageChanged vpnauth extras:" + mParams.keySet().toString());
                PLog.e("SPAuthSDKTask.onAuthModelStageChanged vpnauth vendorExt:" + vendorExt.toString());

                // Extra keys keep their "extra_" prefix and their values are trimmed.
                SPLiteBundle extras = new SPLiteBundle();
                Set<Object> set = mParams.keySet();
                for (Object obj : set) {
                    String key = obj.toString();
                    if( key.startsWith("extra_") ) {
                        extras.put( key, mParams.getProperty(key,"").trim() );
                    }
                }
                // For SMX certificate login the SSL layer is set up with the pin, and the pin is
                // then sent as the password with username and token emptied.
                if (st.sub_type == SPAuthServerInfo.AUTH_TYPE_CERT && mModel.portalInfo.smxCertEnable) {
                    if (SPLibBridge.setSSLSMX(mModel.portalInfo.smxAlgCipher, mModel.portalInfo.smxContainer, mModel.portalInfo.smxApp, token).errcode != 0) {
                        onAuthModelError(null, GatewayErrorText.SP_ERR_SSL_SM2_SDCARD, "初始化国密TF卡失败");
                    }
                    password = token;
                    username = "";
                    token = "";
                } else if (st.sub_type != SPAuthServerInfo.AUTH_TYPE_CERT_SIGN) {
                    token = "";
                }

                mModel.vpnAuth(username, password, token, extras, vendorExt);
            }
        } else if (stage == SPAuthModel.STAGE_AUTH_VCODE) {
            mState = STATE_AUTHEN_ONE;
            SPAuthServerInfo st = mModel.currentAuthServer();
            if( st.sub_type == SPAuthServerInfo.AUTH_TYPE_SECID ) {
                // SECID and OTP tokens need no send, so the caller is only asked for a token.
                fireLoginMessage(SPVPNClient.MSGID_LOGIN_NEED_SECID_TOKEN, "", 10);

            } else if (st.sub_type == SPAuthServerInfo.AUTH_TYPE_TOKEN_OTP || st.sub_type == SPAuthServerInfo.AUTH_TYPE_TOKEN_OTP2) {
                fireLoginMessage(SPVPNClient.MSGID_LOGIN_NEED_VCCODE_TOKEN, "", 10);

            } else {
                String tip = SPStringUtil.opt(st.vcode_target);

                final int trigger;
                String code_type;
                if( st.sub_type==SPAuthServerInfo.AUTH_TYPE_VCODE_SMS ) {
                    // An empty vcode_target makes the caller supply a phone number first,
                    // otherwise the caller is asked for the SMS code.
                    trigger = TextUtils.isEmpty(st.vcode_target)?SPVPNClient.MSGID_LOGIN_NEED_PHONE_NUM:SPVPNClient.MSGID_LOGIN_NEED_VCCODE_SMS;
                    code_type = "sms";
                } else if( st.sub_type==SPAuthServerInfo.AUTH_TYPE_VCODE_MAIL ) {
                    trigger = TextUtils.isEmpty(st.vcode_target)?SPVPNClient.MSGID_LOGIN_NEED_EMAIL_ADDR:SPVPNClient.MSGID_LOGIN_NEED_VCCODE_EMAIL;
                    code_type = "email";
                } else {
                    onAuthModelError(null,GatewayErrorText.SP_ERR_AUTH_CHAIN,"不支持的多步认证");
                    return;
                }
                // When the server already knows the target the code is sent at once and the state
                // moves to SENT_CODE, so the caller only needs to pass the code.
                if(!TextUtils.isEmpty(st.vcode_target)) {
                    GatewayReq req = new GatewayReq("sac_code_send");
                    req.data.put("code_target", st.vcode_target);
                    req.data.put("code_type", code_type);
                    mPendingTask = mModel.vpnRequest(req, this);
                    mState = STATE_SENT_CODE;
                }
                // The caller gets the known target, possibly empty, as the message text.
                fireLoginMessage(trigger, tip, 10);
            }
        }else if (stage == SPAuthModel.STAGE_AUTH_OVER) {
            mState = STATE_FINISHED;
            // Success is delivered after 200 ms with the user's partial info as text.
            fireLoginMessage(SPVPNClient.MSGID_LOGIN_SUCC, model.userinfo.toPartString(), 200);
        }
    }



    /**
     * Server changes and busy changes concern a visible UI and are ignored here.
     */
    @Override
    public void onAuthModelAuthChanged(SPAuthModel atmodel, SPAuthServerInfo st) {

    }

    @Override
    public void onAuthModelBusy(SPAuthModel atmodel, boolean busy, String tip) {

    }
}
