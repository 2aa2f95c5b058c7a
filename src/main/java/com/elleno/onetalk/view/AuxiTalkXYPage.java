/*
 * Runs a one-to-one call through a plugin whose class name getThirdClass supplies; the page never
 * uses WebRTC streams. onLoad fills the plugin inputs from the session and gain settings before
 * createThrid. The plugin then reports back: onMessage "loaded" binds callbacks, onThirdReady
 * starts the render, and onBindCallback dials an outgoing number. Background lookups turn the
 * number or uid into a display name. When an answered call loses its peer, isCallOut starts a
 * retry loop through delayMsg and reconnectMs, which onAddRemoteStream ends; lastMute carries the
 * microphone state across that reconnect.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.onetalk.util.RtcEvent;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.TalkSingl3Presenter;
import com.elleno.onetalk.util.XYLinkHelper;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import org.webrtc.MediaStream;

@TargetApi(13)
public class AuxiTalkXYPage extends TalkSingl3Presenter
		implements AuxiPort, AuxiPost, Runnable, RtcEvent.Callback, PageLifecycle, View.OnClickListener
{
	private String number; //被叫的号码
	/**
	 * Read only when there is no session; answerCall sends it as the first argument of callAck.
	 */
	private int callIndex; //来电下标
	/**
	 * Set by onThirdReady; answerTalk refuses with a toast until it is true.
	 */
	private boolean isReady; //插件已经加载完毕
	/**
	 * Kept by onUpdateMute; when true, onStatusOfConnected keeps the microphone off on every
	 * connect.
	 */
	private boolean lastMute; //上一次麦克风状态
	@Override
	public View onLoad(Object host, int width, int height, JsonModal inputs)
	{
		super.init(host, width, height, inputs);
		// With a session, number stays null and callIndex 0, which later checks use to tell an
		// outgoing call from an answered one.
		if(!withSession(inputs)) {
			number = inputs.optString("number");
			callIndex = inputs.optInt("call");
		}
		inputs.put("multiple", multiple); //无论呼出电话还是接听都传递参数
		this.renderSynOrCall(inputs);
		// A shrink restore returns the existing core before any plugin inputs are added or the
		// plugin is created.
		if(withShrink(inputs)) {
			return this.core;
		}
		if(session != null) {
			// A "pri" cloud mode passes the session host as "cloud"; an enterpriseId, when
			// present, goes in as "extId".
			if("pri".equals(session.opt("cloudMode"))) {
				inputs.putNotCast("cloud", session.opt("host"));
			}
			if(session.exist("enterpriseId")) {
				inputs.putNotCast("extId", session.opt("enterpriseId"));
			}
		}
		// 添加预处理
		inputs.put("enhancer", RtcUtil.RTC_GAIN >= 0.01);
		// The enhancer is on only when RTC_GAIN is at least 0.01, so a smaller gain counts as off.
		inputs.put("gain", RtcUtil.getGainMB());
		// 创建插件
		this.createThrid(inputs);
		
		return this.core;
	}
	@Override //子类实现
	protected String getThirdClass() {
		return "com.elleno.talk.XYLink";
	}
	@Override //在Render同步状态下执行
	protected void onRenderSyn() {
		// Only an outgoing call with a number maps its uid; payload defaults to that number, and
		// onSession and onVerify compare against it.
		if(session == null && number != null) {
			TaskDispatcher.pushLatch(new TaskReflex(this, "mapUid"), 5000);
			if(payload == null) {
				payload = number;
			}
		}
	}
	@Override //在Render呼叫状态下执行
	protected void onRenderCall() {
		if(session == null) {
			TaskDispatcher.pushLatch(new TaskReflex(this, "mapNumber"), 5000);
		}
	}
	public void mapUid() { //利用服务页面翻译UID
		// A uid with an underscore is decoded locally without a lookup: "nm_ab$cd" gives name "nm"
		// and uid "ab-cd".
		int at = this.uid.lastIndexOf('_');
		if(at != -1) {
			String text = this.uid.substring(at + 1).replace('$', '-');
			this.name = this.uid.substring(0, at);
			this.uid = text;
			return;
		}
		String url = "http://map.example/cgi-bin/cache/map.txt?" + this.number;
		String text = main.getMainHttp().reqText(url, null, null);
		if(text != null) {
			text = text.trim();
			if(text.length() > 0) {
				// The reply is split on '/'; the first part is the display name and the last part
				// chooses the uid.
				String[] sa = text.split("/");
				if(sa.length > 1) {
					// A negative last part is an offset from the end: for "N/a/b/-2" the length is
					// 4, so index 4 + (-2) = 2 picks "b".
					if(sa[sa.length - 1].charAt(0) == '-') { //末段为负数时按偏移选取UID
						this.uid = sa[sa.length + Integer.parseInt(
								sa[sa.length - 1])];
					}else { //默认使用最后一段UID
						this.uid = sa[sa.length - 1];
					}
					this.name = sa[0] + "(" + this.number + ")";
				}
			}
		}
		// With no reply, or a reply of one part, the name falls back to the uid.
		if(this.name == null) {
			this.name = this.uid; //设置默认的NAME
		}
	}
	/**
	 * This is the reverse of mapUid for answered calls: it queries by uid and parses the reply the
	 * same way into number and name. A missing or one-part reply leaves both unchanged.
	 */
	public void mapNumber() { //利用服务页面翻译号码
		String url = "http://map.example/cgi-bin/cache/map.txt?" + this.uid;
		String text = main.getMainHttp().reqText(url, null, null);
		if(text != null) {
			text = text.trim();
			if(text.length() > 0) {
				String[] sa = text.split("/");
				if(sa.length > 1) {
					if(sa[sa.length - 1].charAt(0) == '-') { //末段为负数时按偏移选取number
						this.number = sa[sa.length + Integer.parseInt(
								sa[sa.length - 1])];
					}else { //默认使用最后一段number
						this.number = sa[sa.length - 1];
					}
					this.name = sa[0] + "(" + this.number + ")";
				}
			}
		}
	}
	@Override //创建渲染对象
	protected void createRender() {
		// Before the base render is built, the plugin gets front_camera and orientation commands
		// and the shared "payload" is reset to 0.
		this.rtcThird.callAck("cmd", "front_camera");
		main.setShared("payload", 0);
		this.rtcThird.callAck("cmd", "orientation");
		super.createRender();
	}
	/**
	 * Built by toggleWhiteboardView for video calls only and destroyed in disposeRender; the other
	 * users check it for null first.
	 */
	private XYLinkHelper xylinkHelper;
	private void toggleWhiteboardView() {
		// Audio calls get no whiteboard button, and one added by an earlier video render is
		// removed.
		if(this.isAudio) {
			ImageView iv = (ImageView)core.findViewById(R.id.iv_scale);
			if(iv != null) {
				core.removeView(iv); //移除控件
			}
			return;
		}
		
		// A new helper is made on every video toggle and becomes the button's click listener.
		xylinkHelper = new XYLinkHelper(this, 0);
		
		//创建白板按钮控件
		ImageView pv = (ImageView)core.findViewById(R.id.iv_shrink);
		ImageView ni = new ImageView(main);
		FrameLayout.LayoutParams lp;
		lp = (FrameLayout.LayoutParams)pv.getLayoutParams();
		lp = AssistUtil.copyLayoutParams(lp);
		// The button copies iv_shrink's params and sits one width plus one margin to its right:
		// leftMargin 10 and width 40 give 10*2+40 = 60.
		lp.leftMargin = lp.leftMargin * 2 + lp.width;
		ni.setId(R.id.iv_scale);
		ni.setImageResource(R.drawable.talk_whiteboard);
		ni.setOnClickListener(xylinkHelper);
		
		ViewGroup slp = (ViewGroup)pv.getParent();
		slp.addView(ni, lp);
	}
	@Override //初始化通话界面时执行
	protected void onInitTalkView() {
		this.toggleWhiteboardView();
	}
	@Override //切换渲染时执行
	protected void onSwitchRender() {
		this.toggleWhiteboardView();
		// This matches onStartTimer, which starts orientation handling under the same flag.
		if(RtcUtil.RTC_ROTATE) { //恢复屏幕方向
			main.restoreOrientation();
		}
	}
	@Override //销毁VideoView中渲染对象后执行
	protected void disposeRender() {
		super.disposeRender();
		if(xylinkHelper != null) {
			xylinkHelper.onDestroy();
			xylinkHelper = null;
		}
		FixUtil.closeDrawpad();
	}
	@Override //移除其他非接收的talkInfo时执行
	protected void onRemoveOthers() {
		super.onRemoveOthers();
		FixUtil.closeDrawpad(); //关闭绘图板
	}
	@Override
	public void onCreate() {
		super.doCreate();
	}
	@Override
	public void onDestroy() {
		super.doDestroy();
	}
	@Override
	public void onPause() {
		super.doPause();
	}
	@Override
	public void onResume() {
		super.doResume();
	}
	@Override
	public String onSession() {
		return this.payload;
	}
	@Override
	public boolean onVerify(String from) {
		// Only messages from the current payload are accepted; a null sender never matches.
		return from != null && from.equals(this.payload);
	}
	@Override
	public void onUpdate(String payload, int state, boolean force) {
		super.doUpdate();
	}
	@Override
	public boolean onCallSyn(String from, String name, int mode) {
		// Incoming sync requests are always declined on this page.
		return false;
	}
	@Override
	public boolean onCallAck(String from, String to, String code) {
		return super.doCallAck(from, to, code);
	}
	@Override
	public void onCallOut(String from, String code) {
		super.doCallOut(from, code);
	}
	@Override
	protected boolean isCallOut(String from, String code) {
		// A "*" sender with code "-1" on an answered session call counts as peer loss. The toast
		// blames the peer when this device has network, and the local user otherwise. The plugin
		// is reset, and onReconnectPeer is scheduled after 2 s. Returning false here skips the
		// base check.
		if("*".equals(from) && "-1".equals(code) && this.isAnswered && this.session != null) {
			CommonUtil.toast((AppUtil.hasActiveNetwork(main)?"对方":"您") + "已离线");
			this.reconnectMs = System.currentTimeMillis();
			this.rtcThird.callAck("cmd", "reset");
			this.delayMsg = new TaskReflex(this, "onReconnectPeer");
			TaskDispatcher.post(this.delayMsg, 2 * 1000);
			return false;
		}
		return super.isCallOut(from, code);
	}
	@Override
	public void onCallStatus(int status, String code) {
		super.doCallStatus(status, code);
	}
	@Override
	protected void onStatusOfConnecting() {
		// While reconnecting, reconnectMs is non-zero and the connecting toast is not shown.
		if(this.reconnectMs != 0) { //重新连接中
			return;
		}
		CommonUtil.toast("通话正在连接");
	}
	@Override
	protected void onStatusOfConnected() {
		CommonUtil.cancelToast();
		if(this.isAudio) {
			this.rtcThird.setVideo(false); //关闭视频
		}
		// A muted call stays muted after connecting, and the reconnect handling below is skipped.
		if(this.lastMute) { //保持静音状态
			this.rtcThird.setAudio(false); //关闭麦克风
			return;
		}
		// After a reconnect the microphone is re-enabled. If that fails, the mute icon is shown
		// and lastMute is set, so later connects keep it off.
		if(this.reconnectMs != 0) { //重新连接成功
			if(this.rtcThird.enableAudioTrack()) { //开启麦克风
				return;
			}
			this.lastMute = true; //无法开启麦克风时显示为静音
			ImageView iv = (ImageView)this.core.findViewById(R.id.iv_mute);
			iv.setImageResource(R.drawable.talk_mute_active);
		}
	}
	@Override
	protected void onStatusOfOthers(int status, String code) {
		// The helper may handle a status first; the base handler sees it only when the helper
		// returns false.
		if(this.xylinkHelper != null && this.xylinkHelper.onStatusOfOthers(status, code)) {
			return;
		}
		super.onStatusOfOthers(status, code);
	}
	@Override //插件模式下不使用WebRTC视频流
	public void onLocalStream(MediaStream stream) {
	}
	public void onLocalStream() {
	}
	@Override //插件模式下不使用WebRTC视频流
	public void onAddRemoteStream(MediaStream stream, String uid) {
	}
	public void onAddRemoteStream(String ukey) {
		// A remote stream that arrives while the timer runs ends any reconnect: the pending retry
		// is removed and reconnectMs is cleared. On session calls, where number is null, a
		// "content@" stream turns on the helper's full event.
		if(this.timerMsg != null) { // 通话计时中
			if(this.delayMsg != null) { //重新连接
				TaskDispatcher.removeCallbacks(this.delayMsg);
				this.delayMsg = null;
			}
			this.reconnectMs = 0; //重连成功
			if(this.xylinkHelper != null && this.number == null && ukey != null) {
				if(ukey.startsWith("content@")) { //共享内容流
					this.xylinkHelper.enableFullEvent();
				}
			}
		}
		super.doAddRemoteStream(ukey);
	}
	@Override //计时器启动时处理，横竖屏切换
	protected void onStartTimer() {
		// Orientation handling starts only once a render exists.
		if(!this.hasRender) {
			return;
		}
		if(RtcUtil.RTC_ROTATE) {
			main.startOrientation();
			main.setRotateScreen(true);
		}
	}
	@Override //插件模式下不使用WebRTC视频流
	public void onRemoveRemoteStream(MediaStream stream, String uid) {
	}
	public void onRemoveRemoteStream(String ukey) {
		super.doRemoveRemoteStream(ukey);
	}
	@Override
	protected boolean isRemoveRemoteStream(String ukey) {
		// Only outgoing calls pass non-content streams to the base check; every other stream is
		// never removed here.
		if(this.number != null) {
			if(ukey == null || !ukey.startsWith("content@")) {
				return super.isRemoveRemoteStream(ukey);
			}
		}
		return false;
	}
	public void onThirdReady(boolean ready) {
		// A page that is already finishing ignores the plugin's report.
		if(main.isFinishing()) {
			return;
		}
		this.isReady = ready;
		if(ready) {
			this.initRender(); //初始化核心关联
		}else {
			CommonUtil.toast("模块初始失败");
			// A failed plugin ends the page with a toast.
			main.finish();
		}
	}
	/**
	 * 0 means no reconnect is in progress; isCallOut sets it and onAddRemoteStream clears it.
	 */
	private long reconnectMs; //断线重连开始时间
	public void onReconnectPeer() {
		if(main.isFinishing()) {
			return; //忽略后续处理
		}
		// Once RtcUtil reports connected, the meeting is rejoined. Until then the same delayMsg is
		// retried every 5 s, unless the page is finishing.
		if(RtcUtil.isConnected()) { //需要重新加入会议
			this.core.log.d("make meeting...", Logger.LEVEL_WARN);
			this.makeMeeting();
			return;
		}
		RtcUtil.check();
		TaskDispatcher.post(this.delayMsg, 5 * 1000);
	}
	//子类实现，调用rtcThird.callSyn
	@Override
	protected void makeMeeting() {
		// The two reads below are taken after ofModal("extras"), and pop follows before dialing.
		this.session.ofModal("extras");
		String meetingNum = this.session.optString("meetingNum");
		String password = this.session.optString("password");
		this.session.pop(); //弹出原始数据
		this.rtcThird.callSyn(meetingNum, password);
	}
	@Override //绑定监听接口
	protected void onBindCallback() {
		if(this.session == null) { //呼叫电话
			// An outgoing call without a number uses a fixed default.
			if(this.number == null) {
				this.number = "10081595862";
			}
			this.payload = this.number;
			
			// A comma separates the meeting number from its password: "123,456" dials "123" with
			// password "456".
			int at = this.number.indexOf(',');
			if(at == -1) {
				this.rtcThird.callSyn(this.number, null);
			}else { //逗号后为密码
				String m = this.number.substring(0,  at);
				String p = this.number.substring(at + 1);
				this.rtcThird.callSyn(m, p);
			}
		}
	}
	@Override
	public void run() { //处理异步消息
		this.handleMsg();
	}
	@Override //接听电话
	protected void answerCall(boolean agree) {
		// Accepting sends a null code; rejecting sends "22".
		this.rtcThird.callAck(String.valueOf(callIndex), agree?null:"22");
	}
	@Override
	public void onClick(View view) {
		this.handleClick(view);
	}
	@Override //接听通话
	protected void answerTalk() {
		if(!this.isReady) {
			CommonUtil.toast("模块正在初始");
			return;
		}
		super.answerTalk();
	}
	@Override //处理插件发来的消息
	public void onMessage(View current, String text, String heard) {
		// The page binds itself as the callback before startThird, so the plugin's first events
		// reach it.
		if(TextUtils.equals(heard, "loaded")) {
			this.rtcThird.bind(this);
			RtcUtil.startThird(main, this.rtcThird);
		}else if(TextUtils.equals(heard, "back")) {
			super.handleBack(true);
		}else if(TextUtils.equals(heard, "direction")) {
			// "0" means portrait, "1" means left landscape, and anything else means reverse
			// landscape; rotate_local is always sent afterwards.
			if("0".equals(text)) {
				this.rtcThird.callAck("cmd", "portrait");
			}else if("1".equals(text)) { //使用左横屏
				this.rtcThird.callAck("cmd", "landscape");
			}else { //使用右横屏
				this.rtcThird.callAck("cmd", "reverse_landscape");
			}
			this.rtcThird.callAck("cmd", "rotate_local");
		}else if(TextUtils.equals(heard, "close_drawpad")) {
			// When the drawpad closes, video is turned back on for video calls only.
			if(!this.isAudio) {
				this.rtcThird.setVideo(true);
			}
		}
	}
	@Override
	protected void onUpdateMute(boolean mute) {
		this.lastMute = mute;
	}
	@Override
	protected boolean newShrinkWindow(JsonModal param) {
		return RtcUtil.shrinkXY(this.rtcThird, param);
	}
}
