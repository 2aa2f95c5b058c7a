/*
 * A login page for verification-code and dynamic-token authentication that adapts to the current
 * auth server's sub_type. When activated it sets hints and visibility for that sub_type, and after
 * 100 ms it simulates a tap that asks for a code or a token. A code request goes through
 * mAuthModel.vpnRequest as a "sac_code_send" message and disables the request button. A success
 * response starts a 60-second countdown on that button, and deactivating the page aborts the
 * request and cancels the countdown. Submit hands the typed code to mAuthModel.vpnAuth as the
 * token.
 */
package com.garvira.sportal.sdk.app;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPViewUtil;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.GatewayErrorText;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.sdk.LibSecIDSDKLite;
import com.garvira.sportal.sdk.auth.SPAuthViewKit;

/**
 * type_id = 2 , 验证码认证
 */
public class SPLoginPageVerify extends SPLoginPageHolder implements GatewayBroker.BrokerCallback {
	private View mBackBtn;
	private TextView mRequestBtn;
	private TextView mSecTokenBtn;
	private ImageView mTargetImage;
	private EditText mTargetText,mCodeText;
	private View mTargetPane;
	/**
	 * Time in milliseconds when the latest countdown started, restarted on each successful send.
	 */
	private long mCodeMS;
	/**
	 * Countdown runnable, created once and reused, and removed from the main queue when the page
	 * is deactivated.
	 */
	private Runnable mTimerTask;
	/**
	 * Handle of the in-flight code request, cleared on response or abort so a stale request is not
	 * aborted twice.
	 */
	private GatewayBroker mPendingTask;

	@Override
	public int index() {
		return 2;
	}
	@Override
	protected String layoutResName(Context activity) {
		return "sportal_page_login_valid";
	}

	@Override
	protected void onInflatedView() {
		mTargetPane=findSubView("sportal_login_pane_target");
		mTargetImage=(ImageView) findSubView("sportal_login_img_target");
		mTargetText=(EditText) findSubView("sportal_login_edit_target");
		mCodeText=(EditText) findSubView("sportal_login_edit_code");
		mRequestBtn=(TextView) findSubView("sportal_login_btn_request");
		mSecTokenBtn=(TextView) findSubView("sportal_login_btn_secid");
		mSubmitBtn=(Button) findSubView("sportal_login_btn_validate");
		mBackBtn=findSubView("sportal_login_img_back");

		// Registers the target and code fields as the holder's SECID username and token fields.
		this.mSecIDUnameText=mTargetText;
		this.mSecIDTokenText=mCodeText;
		SPViewUtil.disableAutoKB(mActivity,mCodeText);
		mRequestBtn.setOnClickListener(this);
		mSecTokenBtn.setOnClickListener(this);
		mSubmitBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		// Default layout shows the request button and hides the token button, and the SECID branch
		// of setPageActived swaps them.
		mRequestBtn.setVisibility(View.VISIBLE);
		mSecTokenBtn.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if(v == mSubmitBtn) {
			// A username is sent only for SECID servers, the password is always empty, and the
			// typed code travels as the token.
			String username="";
			if( mAuthModel.currentAuthServer().sub_type==SPAuthServerInfo.AUTH_TYPE_SECID ) {
				username=mTargetText.getText().toString().trim();
			}

			String password="";
			String token=mCodeText.getText().toString();
			mAuthModel.vpnAuth(username, password, token,null,null);
		} else if(v == mRequestBtn) {
			String target = SPStringUtil.opt(mTargetText.getText().toString());
			// Only a non-empty target sends a request, and the button is disabled first so
			// repeated taps cannot stack requests until a failure response or the countdown end
			// re-enables it.
			if(target.length() > 0) {
				mRequestBtn.setEnabled(false);
				vpnRequestVerifyCode(target);
			}
		} else if(v == mSecTokenBtn ) {
			LibSecIDSDKLite.generateToken(mActivity,"",443,"",true);
		} else if( v == mBackBtn ) {
			mAuthModel.goBack();
		}
	}

	@Override
	public void setPageActived(boolean isactived) {
		if(isactived) {
			SPAuthServerInfo st = mAuthModel.currentAuthServer();
			// For SMS and mail the target field becomes read-only when the server already supplied
			// vcode_target, so the user can only type one when none was given.
			if( st.sub_type==SPAuthServerInfo.AUTH_TYPE_VCODE_SMS ) {
				mTargetPane.setVisibility(View.VISIBLE);
				mTargetText.setText(st.vcode_target);
				mTargetText.setHint("请输入手机号");
				mCodeText.setHint("请输入短信验证码");
				SPViewUtil.setTextReadonly(mTargetText,!TextUtils.isEmpty(st.vcode_target));
				mTargetImage.setImageLevel(1);
				// Delayed tap on the request button, so a code is requested as soon as the page
				// shows, provided the target field is not empty.
				SPIntentUtil.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						onClick(mRequestBtn);
					}
				},100);
			} else if( st.sub_type==SPAuthServerInfo.AUTH_TYPE_VCODE_MAIL ) {
				mTargetPane.setVisibility(View.VISIBLE);
				mTargetText.setText(st.vcode_target);
				mTargetText.setHint("请输入电子邮件地址");
				mCodeText.setHint("请输入电子邮件验证码");
				SPViewUtil.setTextReadonly(mTargetText,!TextUtils.isEmpty(st.vcode_target));
				mTargetImage.setImageLevel(2);
				SPIntentUtil.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						onClick(mRequestBtn);
					}
				},100);
			} else if( st.sub_type==SPAuthServerInfo.AUTH_TYPE_SECID ) {
				// sub_token picks the hint: 1 asks for password plus token, 2 for prefix plus
				// token, anything else for the token alone.
				if(st.sub_token==1){
					mCodeText.setHint("请输入密码+奇安信ID动态口令");
				} else if( st.sub_token==2) {
					mCodeText.setHint("请输入前缀+奇安信ID动态口令");
				} else {
					mCodeText.setHint("请输入奇安信ID动态口令");
				}
				mTargetText.setHint("请输入用户名");
				mTargetText.setText(mAuthModel.getUsername());
				mTargetImage.setImageLevel(0);
				mRequestBtn.setVisibility(View.INVISIBLE);
				mSecTokenBtn.setVisibility(View.VISIBLE);
				SPIntentUtil.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						onClick(mSecTokenBtn);
					}
				},100);
			} else {
				mCodeText.setHint("请输入动态口令");
				// Other sub types need only the code, so the target pane is hidden but keeps its
				// layout space.
				mTargetPane.setVisibility(View.INVISIBLE);
			}
		} else {
			// Leaving the page clears the busy indicator, aborts any pending request and stops the
			// countdown so no callback touches the hidden page.
			mAuthModel.fireBusy(false,"");
			if(mPendingTask != null) {
				mPendingTask.abort();
			}
			mPendingTask = null;
			SPIntentUtil.removeMainCallbacks(mTimerTask);
			mTimerTask = null;
		}
	}

	@Override
	public void onGatewayBrokerRsp(GatewayRsp msg) {
		// Any response ends the pending request and busy state, but only "sac_code_send" replies
		// are acted on.
		mPendingTask = null;
		mAuthModel.fireBusy(false,"");
		if("sac_code_send".equals(msg.msgid)) {
			if(msg.errcode == 0) {
				Toast.makeText(mActivity, "验证码已发送，请查收。", Toast.LENGTH_SHORT).show();
				sheduleTimerTask();
			} else {
				mRequestBtn.setEnabled(true);
				// Falls back to the text for the error code when the server sent no message.
				String errmsg = TextUtils.isEmpty(msg.errmsg)?GatewayErrorText.getErrMsg(msg.errcode):msg.errmsg;
				SPAuthViewKit.showMsgBox(mActivity,"提示","获取验证码失败: "+errmsg);
			}
		}
	}

	// 请求验证码
	private void vpnRequestVerifyCode(String target) {
		// Maps SMS to code_type "sms" and mail to "email", and other sub types send nothing.
		mAuthModel.fireBusy(true, "请求验证码");
		GatewayReq req =new GatewayReq("sac_code_send");
		if( mAuthModel.currentAuthServer().sub_type==SPAuthServerInfo.AUTH_TYPE_VCODE_SMS ) {
			req.data.put("code_type", "sms");
		} else if( mAuthModel.currentAuthServer().sub_type==SPAuthServerInfo.AUTH_TYPE_VCODE_MAIL ) {
			req.data.put("code_type", "email");
		} else {
			return;
		}
		req.data.put("code_target", target);
		mPendingTask = mAuthModel.vpnRequest(req, this);
	}

	private void sheduleTimerTask() {
		// Resets the start time even if a countdown is already running, so a new send restarts it
		// from 60.
		mCodeMS = System.currentTimeMillis();
		if(mTimerTask == null) {
			mTimerTask = new Runnable() {
				@Override
				public void run() {
					// Elapsed whole seconds: after 12.4 s post is 12 and the button shows 48, then
					// it reschedules itself every second until post reaches 60.
					long post = (System.currentTimeMillis() - mCodeMS) / 1000;
					if (post < 60) {
						mRequestBtn.setText(String.valueOf(60 - post));
						SPIntentUtil.runOnMainThread(this, 1000);
					} else {
						mRequestBtn.setText("发送");
						mRequestBtn.setEnabled(true);
					}
				}
			};
		}
		// First tick runs almost at once so the button shows 60 right after sending.
		SPIntentUtil.runOnMainThread(mTimerTask,1);
	}

}
