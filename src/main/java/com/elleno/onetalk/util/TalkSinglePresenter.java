/*
 * Runs the page for a one-to-one audio or video call, for both the calling side and the answering
 * side. init reads the call parameters, and renderSynOrCall then chooses the answering path (empty
 * uid) or the calling path. Views are inflated from ViewStubs in stages: header, then the call or
 * answer panel, then the talk view once a remote stream arrives. Signalling callbacks set msgId
 * and post this Runnable through TaskDispatcher, and handleMsg maps each msgId to a step. The
 * empty on… hooks are extension points, and doDestroy cancels pending tasks, alerts and the avatar
 * bitmap.
 */
package com.elleno.onetalk.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elleno.onetalk.app.ydyj.ChatActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.app.ydyj.TalkActivity;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.social.AccountUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiModal;

import java.util.Locale;

/**
 * 单人模式的基类
 */
public abstract class TalkSinglePresenter extends TalkBasePresenter implements PageLifecycle,
		View.OnClickListener, Runnable {
	/**
	 * Peer id. An empty value at init marks an incoming call, and renderSynOrCall then replaces it
	 * with the "syn" value.
	 */
	protected String uid;
	protected String name;
	/**
	 * Avatar loaded in initHeaderView and recycled in doDestroy.
	 */
	protected Bitmap bitmap;

	/** 9-1.初始化对象图层 **/
	@SuppressWarnings("ConstantConditions")
	protected void init(Object handle, int width, int height, JsonModal data){
		// The handle must resolve to a TalkActivity, or the cast on the next line throws.
		AuxiModal modal = new AuxiModal(handle);
		main = (TalkActivity) modal.getMain();
		main.setPage(this);
		main.baseLayout.setTintShadow(Color.BLACK);
		// The layout comes from getLayout, so a subclass can swap the whole page layout by
		// overriding it.
		core = (FixCoreView) modal.getScaledLayout(getLayout());
		core.setAgency(this);
		core.setQuickGestureMode(0);
		// 参数获取
		uid = data.optString("uid");
		name = data.optString("name");
		payload = data.optString("payload");
		isAudio = data.optBoolean("isAudio");
		isShrink = data.optBoolean("isShrink");
	}
	/** 9-1-1.获取布局界面 **/
	protected int getLayout(){
		return R.layout.auxi_talk_page;
	}
	/** 9-2-1.检测存在会话 **/
	protected boolean withSession(JsonModal data){
		// When a "session" object is present, the whole data is kept as session and payload
		// switches from "payload" to the "sid" value.
		if(data.asModal("session") != null){
			session = data.clone();
			payload = data.optString("sid");
			data.pop();
			return true;
		}
		return false;
	}
	/** 9-2-2.主叫或者被叫的处理 **/
	protected void renderSynOrCall(JsonModal data){
		// isSyn must be set before any of the init…View methods run, because initHeaderView,
		// initTalkView and the cancel paths branch on it.
		this.isSyn = TextUtils.isEmpty(this.uid);
		if(this.isSyn){
			this.uid = data.optString("syn");
			onRenderSyn();
			renderSyn();
		}else{
			onRenderCall();
			renderCall();
		}
	}
	/** 9-2-3.检测呼叫还原 **/
	protected boolean withShrink(JsonModal data){
		// When restored from the floating window, msgId 4 makes the next handleMsg run
		// restoreFromShrink, and isAnswered defaults to true.
		if(isShrink) {
			this.msgId = 4;
			this.isAnswered = data.optBoolean("isAnswered", true);
			if(isAnswered){
				long millis = data.optLong("millis");
				// Rebuilds elapsed seconds from the start time written by openShrink. For example,
				// shrinking at 90 s stores now−90000, and restoring 5 s later gives 95.
				this.timeCount = (System.currentTimeMillis() - millis) / 1000;
			}
			onWithShrink(data);
		}
		return isShrink;
	}
	/** 9-2-3-1.呼叫还原之后 **/
	protected void onWithShrink(JsonModal data){
	}

	/** 9-3-1.初始化缩小视图 **/
	protected void initShrinkView(){
		ImageView ivShrink = core.findViewById(R.id.iv_shrink);
		ivShrink.setOnClickListener(this);
		ivShrink.setVisibility(View.VISIBLE);
	}
	/** 9-3-2.初始化头部视图 **/
	@Override
	protected void initHeaderView(){
		// Only the audio header enables the shrink button here; a video call gets it once
		// initTalkView runs.
		if(isAudio){
			ViewStub vsAudioHeader = core.findViewById(R.id.vs_audio_header);
			vsAudioHeader.inflate();
			showMaskBackground(); // 显示阴影
			initShrinkView();
		}else{
			ViewStub vsPrepareHeader = core.findViewById(R.id.vs_prepare_header);
			vsPrepareHeader.inflate();
		}
		// 图标显示
		ImageView ivAvatar = core.findViewById(R.id.iv_avatar);
		// Cleared first so that, without a setting, no earlier avatar is reused; the view then
		// keeps its layout default.
		bitmap = null;
		if(main.getSetting() != null){
			bitmap = AccountUtil.loadAvatar(main, this.uid, 1, false);
		}
		if(bitmap != null){
			ivAvatar.setImageBitmap(bitmap);
		}
		// 通话提示
		TextView tvName = core.findViewById(R.id.tv_name);
		TextView tvTalkHint = core.findViewById(R.id.tv_talk_hint);
		tvName.setText(name);
		// Once answered the hint is hidden; otherwise it shows the incoming or outgoing text
		// chosen by isSyn.
		if(isAnswered){
			tvTalkHint.setVisibility(View.GONE);
		}else{
			tvTalkHint.setText(isSyn ? R.string.talk_hint_syn : R.string.talk_hint_call);
		}
	}
	/** 9-3-3.初始化呼叫视图 **/
	@Override
	protected void initCallView(){
		ViewStub vsPrepareCall = core.findViewById(R.id.vs_prepare_call);
		vsPrepareCall.inflate();
		View llCall = core.findViewById(R.id.ll_prepare_call);
		View llSwitch = core.findViewById(R.id.ll_switch);
		llCall.setVisibility(View.VISIBLE);
		// 取消按钮
		ImageView ivCancel = core.findViewById(R.id.iv_cancel);
		ivCancel.setOnClickListener(this);
		// 切换语音
		if(!isAudio){
			llSwitch.setVisibility(View.VISIBLE);
			llSwitch.setOnClickListener(this);
		}
		// 其他初始化
		onInitCallView();
	}
	/** 9-3-3-1.初始化呼叫之后 **/
	protected void onInitCallView(){
	}
	/** 9-3-4.初始化应答视图 **/
	@Override
	protected void initSynView(){
		ViewStub vsPrepare = core.findViewById(R.id.vs_prepare_syn);
		vsPrepare.inflate();
		View flSyn = core.findViewById(R.id.fl_prepare_syn);
		View llSwitch = core.findViewById(R.id.ll_switch);
		// This panel holds answer and hang-up; initTalkView later removes fl_prepare_syn by the
		// same id.
		flSyn.setVisibility(View.VISIBLE);
		// 按钮功能
		ImageView ivAnswer = core.findViewById(R.id.iv_answer);
		ImageView ivHangup = core.findViewById(R.id.iv_hangup);
		ivAnswer.setOnClickListener(this);
		ivHangup.setOnClickListener(this);
		// 切换语音
		if(!isAudio){
			llSwitch.setVisibility(View.VISIBLE);
			llSwitch.setOnClickListener(this);
		}
		// 其他初始化
		onInitSynView();
	}
	/** 9-3-4-1.初始化应答之后 **/
	protected void onInitSynView(){
	}
	/** 9-3-5.初始化对话视图 **/
	@SuppressWarnings("ConstantConditions")
	protected void initTalkView(){
		// 删除视图
		if(isSyn){
			// Removes whichever prepare panel was inflated for this direction, so isSyn must not
			// change between the two inflations.
			View flSyn = core.findViewById(R.id.fl_prepare_syn);
			ViewGroup parent = (ViewGroup) flSyn.getParent();
			parent.removeView(flSyn);
		}else{
			View llCall = core.findViewById(R.id.ll_prepare_call);
			ViewGroup parent = (ViewGroup) llCall.getParent();
			parent.removeView(llCall);
		}
		// 创建通话
		if(isAudio){
			TextView tvHint = core.findViewById(R.id.tv_talk_hint);
			tvHint.setVisibility(View.GONE);
			initAudioBottom();
		}else{
			// Video hides the avatar header and uses its own bottom bar, whose hang-up button
			// reuses the iv_cancel id.
			View llHeader = core.findViewById(R.id.ll_header);
			llHeader.setVisibility(View.GONE);
			ViewStub vsVideo = core.findViewById(R.id.vs_video);
			vsVideo.inflate();
			// 加载视图
			mTvTime = core.findViewById(R.id.tv_time);
			ImageView ivMute = core.findViewById(R.id.iv_mute);
			View ivSwitchAudio = core.findViewById(R.id.ll_switch_audio);
			ImageView ivHangup = core.findViewById(R.id.iv_cancel);
			ImageView ivSwitchCamera = core.findViewById(R.id.iv_switch_camera);
			// 按钮功能
			ivMute.setOnClickListener(this);
			ivSwitchAudio.setOnClickListener(this);
			ivHangup.setOnClickListener(this);
			ivSwitchCamera.setOnClickListener(this);
			// 其他初始化
			onInitVideoBottom();
		}
		// Shrink becomes available in both modes once talking, and the talk timer starts only
		// after the view exists.
		initShrinkView();
		onInitTalkView();
		startTalkTimer();
	}
	/** 9-3-5-1.初始化对话视图 **/
	protected void onInitTalkView(){
	}
	/** 9-3-6.初始化视频底部 **/
	protected void onInitVideoBottom(){
	}
	/** 9-3-7.初始化语音底部 **/
	@SuppressWarnings("ConstantConditions")
	protected void initAudioBottom(){
		ViewStub vsAudio = core.findViewById(R.id.vs_audio);
		vsAudio.inflate();
		// 显示功能
		mTvTime = core.findViewById(R.id.tv_time);
		ImageView ivMute = core.findViewById(R.id.iv_mute);
		ImageView ivHangup = core.findViewById(R.id.iv_cancel);
		ImageView ivSpeaker = core.findViewById(R.id.iv_speaker);
		// 按钮功能
		ivMute.setOnClickListener(this);
		ivHangup.setOnClickListener(this);
		ivSpeaker.setOnClickListener(this);
		// 其他初始化
		onInitAudioBottom();
	}
	/** 9-3-7-1.初始化语音底部 **/
	protected void onInitAudioBottom() {
	}
	/** 9-3-8.切换到语音之前 **/
	@SuppressWarnings("ConstantConditions")
	protected void switchAudioBefore(){
		// Used before the call is answered. isAudio is set first so the rebuilt header takes the
		// audio branch with mask and shrink button.
		isAudio = true;
		showMaskBackground(); // 显示阴影
		// 顶部删除
		View llHeader = core.findViewById(R.id.ll_header);
		ViewGroup parent = (ViewGroup) llHeader.getParent();
		parent.removeView(llHeader);
		initHeaderView();
		// 其他隐藏
		View llSwitch = core.findViewById(R.id.ll_switch);
		llSwitch.setVisibility(View.GONE);
		// 执行渲染
		switchRender();
	}
	/** 9-3-9.切换到语音之后 **/
	@SuppressWarnings("ConstantConditions")
	protected void switchAudioAfter(){
		// A null mTvTime means the talk view was never built, so there is no video bottom to
		// replace.
		if(mTvTime == null) {
			return;
		}
		isAudio = true;
		showMaskBackground(); // 显示阴影
		// 顶部删除
		View header = core.findViewById(R.id.ll_header);
		ViewGroup headerParent = (ViewGroup) header.getParent();
		headerParent.removeView(header);
		// 底部删除
		View bottom = core.findViewById(R.id.fl_video_bottom);
		ViewGroup bottomParent = (ViewGroup) bottom.getParent();
		bottomParent.removeView(bottom);
		// 初始视图
		initHeaderView();
		initAudioBottom();
		// initAudioBottom has just rebound mTvTime to the audio layout, so the elapsed time is
		// copied in at once. For example, 125 s shows "02:05".
		mTvTime.setText(String.format(Locale.US, "%02d:%02d", timeCount / 60, timeCount % 60));
		// 执行渲染
		switchRender();
	}
	/** 9-3-X.切换渲染进行 **/
	protected void switchRender() {
	}
	/** 9-4-1.发起呼叫 **/
	protected void startWaitAnswer(){
		// One-shot 60 s answer timeout. waitMsg is cleared first so doDestroy does not try to
		// remove a task that already ran.
		this.waitMsg = new Runnable(){
			@Override
			public void run() {
				waitMsg = null;
				// Does nothing if the call was answered meanwhile or the activity layout is gone.
				// The caller side also sends ack "24" and logs status 2.
				if(main.baseLayout != null && !isAnswered) {
					// 停止呼叫提示
					stopCallAlert();
					if(isSyn){
						CommonUtil.toast("应答超时");
					}else{
						// 打电话给对方发一个呼叫应答
						if(session != null){
							RtcUtil.callAck(payload, "24");
						}
						// 向本地发送呼叫超时
						sendToChat(2);
						// 界面显示
						CommonUtil.toast("呼叫超时");
					}
					main.finish();
				}
			}
		};
		TaskDispatcher.post(waitMsg, 60 * 1000);
	}
	/** 9-5-1.发送到聊天 **/
	protected void sendToChat(int status){
		// Status values used here: 0 duration, 1 refused, 2 timeout or offline, 3 cancelled, 4
		// busy. Only status 0 gets a "聊天时长" content line.
		JsonModal jsonModal = new JsonModal(false);
		jsonModal.put("ctype", 9);
		if(status == 0){
			String time = mTvTime == null ? "00:00" : mTvTime.getText().toString();
			jsonModal.put("content", "聊天时长 " + time);
		}
		jsonModal.push("extras", false);
		jsonModal.put("status", status);
		jsonModal.put("isAudio", isAudio);
		jsonModal.pop();
		// 发送处理-判断有无会话ID
		if(main.parent instanceof ChatActivity && uid.equals(((ChatActivity)main.parent).getPeerUid())){
			main.setShared("send_on_next", jsonModal);
			main.setFreePost(true, null,"send_on_next");
		}else if(appsid != null){
			// A prefixed appsid must start with "chat"; otherwise nothing is sent. For example,
			// "chat@abc" becomes "abc", which also overwrites the field.
			int idx = appsid.indexOf('@');
			if(idx != -1){
				if(!appsid.substring(0, idx).equals("chat")){
					return;
				}
				appsid = appsid.substring(idx + 1);
			}
			ChatHandler.sendToSelf(main, appsid, 1, jsonModal);
		}else if(uid.length() >= 36){
			ChatHandler.sendToChat(main, uid, jsonModal);
		}else{
			core.log.d(jsonModal);
		}
	}
	/** 9-6-1.页面退出的处理 **/
	protected void doDestroy(){
		stopCallAlert();
		// Both pending tasks are cancelled so that neither runs against a finished page.
		if (this.timerMsg != null) {
			TaskDispatcher.removeCallbacks(this.timerMsg);
			this.timerMsg = null;
		}
		if (this.waitMsg != null) {
			TaskDispatcher.removeCallbacks(this.waitMsg);
			this.waitMsg = null;
		}
		onRemoveRender();
		// 释放资源
		if(bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		onRemoveOthers();
		// onUnbind is skipped for a page opened from the floating window.
		if(!isShrink){
			onUnbind();
		}
	}
	/** 9-6-2.移除渲染控件 **/
	protected void onRemoveRender(){
	}
	/** 9-6-3.移除其他控件 **/
	protected void onRemoveOthers(){
	}
	/** a-1.取消RTC服务 **/
	protected void onUnbind(){
	}
	/** a-2.更新页面 **/
	protected void doUpdate(){
		// 语音模式不切换
		if(!isAudio){
			// Video only: after 5 s, msgId 3 makes handleMsg run changeToAudio.
			this.msgId = 3;
			TaskDispatcher.postLatch(this,5 * 1000);
		}
	}
	/** a-3.应答消息的处理 **/
	protected boolean doCallAck(String from, String user, String payload){
		// Returns true only for the first answer with a null payload. Any later answer goes to
		// onAnsweredAgain, and a non-null payload ends the page.
		if(main.isFinishing()){
			return false;
		}
		// 应答通话多次
		if(isAnswered){
			onAnsweredAgain(from, user, payload);
			return false;
		}
		// 标记已应答
		isAnswered = true;
		stopCallAlert(); // 停止呼叫的弹窗提示
		// 应答通话
		if(payload == null){
			onAnsweredFirst(from, user, payload);
			return true;
		}
		// 通话异常问题
		if(TextUtils.equals(payload, "21")){
			CommonUtil.toast(name + "已挂断");
		}else if(TextUtils.equals(payload, "22")){
			// For example, "22" logs status 1 to chat, shows the refusal toast and then finishes.
			// Of these codes, only "21" logs nothing.
			sendToChat(1);
			CommonUtil.toast(name + "已拒绝");
		}else if(TextUtils.equals(payload, "23")){
			sendToChat(4);
			CommonUtil.toast(name + "繁忙中");
		}else if(TextUtils.equals(payload, "12")) {
			sendToChat(2);
			CommonUtil.toast(name + "不在线");
		}else{
			CommonUtil.toast("通话已取消");
		}
		main.finish();
		return false;
	}
	/** 初次应答 **/
	protected void onAnsweredFirst(String from, String user, String payload){
	}
	/** 多次应答 **/
	protected void onAnsweredAgain(String from, String user, String payload){
	}
	/** a-4.呼叫挂断的处理 **/
	protected void doCallOut(String from, String payload){
		// Only the calling side records the duration (status 0) when the peer hangs up.
		if(!main.isFinishing() && isCallOut(from, payload)){
			CommonUtil.toast(name + "已挂断");
			if(!isSyn){
				sendToChat(0);
			}
			main.finish();
		}
	}
	/** a-4-1.当前是呼叫挂断吗？ **/
	protected boolean isCallOut(String from, String payload){
		return true;
	}
	/** a-5.路由状态跟踪 **/
	protected void doCallStatus(int status, String payload){
		if (status == -9) {
			// A null payload counts as 0. A non-numeric payload makes parseInt throw
			// NumberFormatException.
			StateReport.countTalkMeeting(payload == null ? 0 : Integer.parseInt(payload));
			if(payload != null) {
				CommonUtil.toast("通话加入失败", Toast.LENGTH_LONG, Gravity.CENTER);
			}
		} else if (status == -8) {
			CommonUtil.toast("已呼叫转移", Toast.LENGTH_LONG, Gravity.CENTER);
		} else if (status == -7) {
			onStatusOfReport(payload);
		} else if (status == -6) {
			onStatusOfStream(payload);
		} else if (status == -5) {
			onStatusOfReconnect(payload);
		} else if (status == -4) {
			// Network loss is handled on the dispatcher through msgId 5, which runs
			// switchAudioForLost.
			this.msgId = 5;
			TaskDispatcher.post(this);
		} else if (status == -3) {
			CommonUtil.toast("网络环境较差，建议切换到语音", Toast.LENGTH_LONG, Gravity.CENTER);
		} else if (status == -2) {
			CommonUtil.toast("通话连接失败");
		} else if (status == -1) {
		} else if (status == 0) {
			onStatusOfConnecting();
		} else if (status == 1) {
			onStatusOfConnected();
		} else {
			onStatusOfOthers(status, payload);
		}
	}
	/** 连接中 **/
	protected void onStatusOfConnecting(){
		CommonUtil.toast("通话正在连接");
	}
	/** 已连接 **/
	protected void onStatusOfConnected(){
		CommonUtil.cancelToast();
	}
	/** 重连 **/
	protected void onStatusOfReconnect(String payload){
	}
	/** 流 **/
	protected void onStatusOfStream(String payload){
	}
	/** 报告 **/
	protected void onStatusOfReport(String payload){
	}
	/** 其他 **/
	protected void onStatusOfOthers(int status, String payload) {
	}
	/** a-6.增加远程流显示 **/
	protected void doAddRemoteStream(String payload){
		// Guards against repeated remote-stream events: the talk view is built only while no timer
		// exists and step 1 is not already queued.
		if((this.timerMsg == null) && (this.msgId != 1)){
			this.msgId = 1;
			TaskDispatcher.post(this);
			onStartTimer();
		}
	}
	/** a-6-1.开启计时器 **/
	protected void onStartTimer(){
	}
	/** a-7.移除远程流显示 **/
	protected void doRemoveRemoteStream(String payload){
		if(!main.isFinishing() && isRemoveRemoteStream(payload)){
			CommonUtil.toast("对方已挂断");
			// msgId −1 makes handleMsg run finishTalk.
			this.msgId = -1;
			TaskDispatcher.post(this);
		}
	}
	/** a-7-1.当前是移除远程流吗？ **/
	protected boolean isRemoveRemoteStream(String payload){
		return true;
	}
	/** b-0.状态监控的消息 **/
	protected void handleMsg(){
		switch (msgId){
			case  0: bindCallback(); break;        // 绑定回调
			case  1: changeToTalk(); break;        // 接受远程流，切换到通话界面
			case  2: delayCalling(); break;        // 延时后呼叫对端
			case  3: changeToAudio(); break;       // 切换到语音模式
			case  4: restoreFromShrink(); break;   // 从缩小中恢复
			case  5: switchAudioForLost(); break;  // 网络不好，切换到语音
			case -1: finishTalk(); break;          // 对方挂断，退出界面
			default: break;
		}
	}
	/** b-1.绑定用的 **/
	protected void bindCallback(){
	}
	/** b-2.呼叫之前 **/
	protected void delayCalling(){
	}
	/** b-3.切换到交谈 **/
	protected void changeToTalk(){
		// The answer timeout is cancelled before the talk view is built, so it cannot end a
		// connected call.
		if(this.waitMsg != null){
			TaskDispatcher.removeCallbacks(this.waitMsg);
			this.waitMsg = null;
		}
		initTalkView();
	}
	/** b-4.切换到语音 **/
	protected void changeToAudio(){
		// An answered call has a talk view to replace; an unanswered one only has the prepare
		// header.
		if(isAnswered){
			switchAudioAfter();
		}else{
			switchAudioBefore();
		}
	}
	/** b-5.从缩小恢复 **/
	protected void restoreFromShrink(){
	}
	/** b-6.网络不好切换语音 **/
	protected void switchAudioForLost(){
		View v = core.findViewById(R.id.ll_switch_audio);
		// The view exists only after the video talk view is inflated. performClick reuses the same
		// path as a user tap.
		if(v != null){
			CommonUtil.toast("网络环境不好，已帮您切换到语音", Toast.LENGTH_SHORT, Gravity.CENTER);
			v.performClick();
		}
	}
	/** b-7.完成交谈 **/
	protected void finishTalk(){
		if(main.baseLayout != null){
			// The duration is recorded only by the calling side and only after the call was
			// answered.
			if(isAnswered && !isSyn){
				sendToChat(0);
			}
			main.finish();
		}
	}
	/** c-1.开启对方延时呼叫 **/
	protected void startDelayCalling(){
		startCallAlert();
		RtcUtil.check();
		this.msgId = 2;
		// Rings at once and queues step 2 (delayCalling) 2 s later.
		TaskDispatcher.post(this, 2000);
	}
	/** c-2.处理返回事件 **/
	protected void handleBack(boolean shrink){
		if(shrink) {
			ImageView ivShrink = core.findViewById(R.id.iv_shrink);
			// Back shrinks the window only when the shrink button is showing; otherwise, in shrink
			// mode, back is ignored.
			if(ivShrink != null && ivShrink.getVisibility() == View.VISIBLE){
				ivShrink.performClick();
			}
		}else{
			cancelTalk();
		}
	}
	/** c-3-1.会话应答 **/
	protected void answerTalk(){
		// A second tap only shows a toast. isAnswered is set before the ack is sent so the timeout
		// and doCallAck treat the call as answered.
		if(isAnswered){
			CommonUtil.toast("通话正在连接");
		}else{
			showProgressBar();
			isAnswered = true;
			onAnswerTalk();
			startWaitAck();
			stopCallAlert();
		}
	}
	/** c-3-2.应答的会话处理 **/
	protected void onAnswerTalk(){
		RtcUtil.callAck(payload, null);
	}
	/** c-4-1.取消交谈的处理 **/
	protected void cancelTalk(){
		// Setting isAnswered in the two unanswered branches makes a late doCallAck go to
		// onAnsweredAgain instead of repeating the end handling.
		if(isAnswered){ // 已应答过，那就发送一个呼叫挂断
			onCancelOfHangUp();
			CommonUtil.toast("通话已挂断");
			if(!isSyn){
				sendToChat(0);
			}
		}else if(isSyn){ // 默认关闭，拒绝应答RES=22
			isAnswered = true;
			onCancelOfRefuse();
			CommonUtil.toast("通话已拒绝");
		}else{ // 按钮关闭，打电话没有应答过，取消拨打RES=21
			isAnswered = true;
			onCancelOfExit();
			CommonUtil.toast("通话已取消");
			sendToChat(3);
		}
		stopCallAlert();
		main.finish();
	}
	/** c-4-2.取消为挂断的处理 **/
	protected void onCancelOfHangUp(){
		RtcUtil.callOut(payload, null);
	}
	/** c-4-3.取消为拒绝的处理 **/
	protected void onCancelOfRefuse(){
		RtcUtil.callAck(payload, "22");
	}
	/** c-4-4.取消为退出的处理 **/
	protected void onCancelOfExit(){
		RtcUtil.callAck(payload, "21");
	}
	/** c-5.取消交谈的处理（带信息） **/
	protected void cancelTalk(String info){
		// Same branching and ordering as cancelTalk(), with the caller's text shown instead of the
		// fixed toasts.
		if(isAnswered){ // 已应答过，那就发送一个呼叫挂断
			onCancelOfHangUp();
			CommonUtil.toast(info);
			if(!isSyn){
				sendToChat(0);
			}
		}else if(isSyn){ // 默认关闭，拒绝应答RES=22
			isAnswered = true;
			onCancelOfRefuse();
			CommonUtil.toast(info);
		}else{ // 按钮关闭，打电话没有应答过，取消拨打RES=21
			isAnswered = true;
			onCancelOfExit();
			CommonUtil.toast(info);
			sendToChat(3);
		}
		stopCallAlert();
		main.finish();
	}
	/** c-6-1.切换到语音之前 **/
	protected void clickSwitchAudioBefore(){
		switchAudioBefore();
		// On the answering side, switching to audio also answers the call; the caller only signals
		// the switch.
		if(isSyn){
			answerTalk();
		}else{
			onSwitchAudio();
		}
	}
	/** c-6-2.切换到语音之后 **/
	protected void clickSwitchAudioAfter(){
		switchAudioAfter();
		onSwitchAudio();
	}
	/** c-6-X.切换语音的处理 **/
	protected void onSwitchAudio(){
		RtcUtil.switchAudio(payload, 1);
	}
	/** 000.打开窗口还原 **/
	protected void openShrink(){
		// Without overlay permission, no state is saved and alertOverlay runs instead.
		boolean granted = AssistUtil.checkOverlay(main);
		if(granted){
			JsonModal data = new JsonModal(false);
			data.put("sid", payload);
			data.put("uid", uid);
			data.put("name", name);
			data.put("isSyn", this.isSyn);
			data.put("isAudio", isAudio);
			data.put("isAnswered", isAnswered);
			// Stores the call start time in place of the elapsed seconds; withShrink converts it
			// back.
			data.put("millis", System.currentTimeMillis() - this.timeCount * 1000);
			data.put("appsid", appsid);
			data.put("session", session);
			onOpenShrink(data);
		}else{
			alertOverlay();
		}
	}
	protected void onOpenShrink(JsonModal data){
	}
}
