/*
 * Runs a multi-party call through a plugin whose class getThirdClass names, with participants kept
 * as TalkInfo entries in talkInfos. onLoad builds the plugin inputs and joins session login data
 * through EcSdkHelper. onMessage and onThirdReady then start the render, and onBindCallback dials
 * an outgoing number. Background lookups append the callee's entry (mapUid) or rename the entry at
 * index 1 (mapNumber). The plugin's video views arrive through the RtcLayout callbacks, which
 * match them to entries by a uid encoded in the view name or create new entries.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.EcSdkHelper;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.onetalk.util.RtcEvent;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.TalkMultipl3Presenter;
import com.elleno.rtc.third.RtcLayout;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import org.webrtc.MediaStream;

@TargetApi(11)
public class AuxiTalksECPage extends TalkMultipl3Presenter
		implements AuxiPort, AuxiPost, Runnable, RtcEvent.Callback,
		PageLifecycle, View.OnClickListener, View.OnLongClickListener, PopupMenu.OnMenuItemClickListener,
		RtcLayout
{
	/**
	 * Read only when there is no session; onBindCallback dials it and mapNumber may replace it.
	 */
	private String number; //被叫的号码
	private int callIndex; //来电下标
	/**
	 * Set by onThirdReady; answerTalk refuses with a toast until it is true.
	 */
	private boolean isReady; //插件已经加载完毕
	/**
	 * Mirrors the mute state from onUpdateMute and the plugin's "mute_changed" message.
	 */
	private boolean lastMute; //上一次麦克风状态
	@Override
	public View onLoad(Object host, int width, int height, JsonModal inputs)
	{
		super.init(host, width, height, inputs);
		if(!withSession(inputs)) {
			number = inputs.optString("number");
			callIndex = inputs.optInt("call");
		}
		// The shrink check runs before renderSynOrCall here, so a shrink restore skips both
		// mapping and plugin creation.
		if(withShrink(inputs)) {
			return this.core;
		}
		this.renderSynOrCall(inputs);
		// When the local entry is marked audio, the whole call is treated as audio.
		if(this.getLocalTalk().audio) {
			this.isAudio = true;
		}
		inputs.put("front", RtcUtil.RTC_FRONT);
		// logout is true whenever no number was read.
		inputs.put("logout", this.number == null);
		if(session != null) {
			EcSdkHelper.joinLoginData(session, inputs);
		}

		// 创建插件
		this.createThrid(inputs);
		
		return this.core;
	}
	@Override //子类实现
	protected String getThirdClass() {
		return "com.elleno.ecsdk.EcSdk";
	}
	@Override //在Render同步状态下执行
	protected void onRenderSyn() {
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
		// mapUid always appends exactly one entry. A reply with two or more parts is parsed as a
		// name and a uid, with a negative last part read as an offset from the end. Otherwise both
		// uid and name are the number.
		TalkInfo ti = new TalkInfo();
		String url = "http://map.example/cgi-bin/cache/map.txt?" + this.number;
		String text = main.getMainHttp().reqText(url, null, null);
		if(text != null) {
			text = text.trim();
			if(text.length() > 0) {
				String[] sa = text.split("/");
				if(sa.length > 1) {
					if(sa[sa.length - 1].charAt(0) == '-') { //末段为负数时按偏移选取UID
						ti.uid = sa[sa.length + Integer.parseInt(
								sa[sa.length - 1])];
					}else { //默认使用最后一段UID
						ti.uid = sa[sa.length - 1];
					}
					ti.name = sa[0] + "(" + this.number + ")";
				}
			}
		}
		if(ti.name == null) {
			ti.uid = this.number;
			ti.name = this.number;
		}
		talkInfos.add(ti); //添加信息对象
	}
	public void mapNumber() { //利用服务页面翻译号码
		// mapUid reads the entry at index 1, so it does nothing until the list holds at least two
		// entries. The uid is queried with an "ec_" prefix.
		if(talkInfos.size() < 2) { //不存在
			return;
		}
		TalkInfo ti = talkInfos.get(1);
		String url = "http://map.example/cgi-bin/cache/map.txt?ec_" + ti.uid;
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
					ti.name = sa[0] + "(" + this.number + ")";
					// With more than three parts, a third part starting with '+' or '@' replaces
					// number only after the name is built. For "N/a/+b/c", the name is "N(c)" and
					// number becomes "+b".
					if(sa.length > 3 && (sa[2].charAt(0) == '+' || sa[2].charAt(0) == '@')) {
						this.number = sa[2]; //使用第三段号码
					}
				}
			}
		}
	}
	/**
	 * Must exist before toggleWhiteboardView runs, since it becomes the button's click listener.
	 */
	private EcSdkHelper ecSdkHelper;
	/**
	 * 添加白板按钮
	 */
	private void toggleWhiteboardView() {
		//创建白板按钮控件
		ImageView pv = (ImageView)core.findViewById(R.id.iv_shrink);
		ImageView ni = new ImageView(main);
		FrameLayout.LayoutParams lp;
		lp = (FrameLayout.LayoutParams)pv.getLayoutParams();
		lp = AssistUtil.copyLayoutParams(lp);
		// This is the same placement as the single-call page: one button width plus one margin to
		// the right of iv_shrink.
		lp.leftMargin = lp.leftMargin * 2 + lp.width;
		ni.setId(R.id.iv_scale);
		ni.setImageResource(R.drawable.talk_whiteboard);
		ni.setOnClickListener(ecSdkHelper);
		
		ViewGroup slp = (ViewGroup)pv.getParent();
		slp.addView(ni, lp);
	}
	@Override //初始化通话界面时执行
	protected void onInitTalkView() {
		// The helper is created first so that the button gets a non-null listener.
		this.ecSdkHelper = new EcSdkHelper(this);
		this.toggleWhiteboardView();
	}
	@Override
	public void onCreate() {
		super.doCreate();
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
	public void onDestroy() {
		super.doDestroy();
	}
	@Override
	public String onSession() {
		return this.getSid();
	}
	@Override
	public boolean onVerify(String from) {
		if(from == null) {
			return false;
		}
		return from.equals(this.getSid());
	}
	@Override
	public void onUpdate(String from, int mode, boolean force) {
		super.doUpdate(from, mode, force);
	}
	@Override
	public boolean onCallSyn(String from, String sid, int state) {
		// Incoming syncs are always forwarded to the base with the extra flag true.
		return super.doCallSyn(from, sid, true);
	}
	@Override
	public boolean onCallAck(String from, String to, String code) {
		// A "*" sender with code "21" cancels the call with a join-failure message and bypasses
		// the base.
		if("*".equals(from) && "21".equals(code)) {
			cancelTalk("通话加入失败");
			return false;
		}
		return super.doCallAck(from, to, code, true);
	}
	@Override
	public void onCallOut(String from, String code) {
		super.doCallOut(from, code);
	}
	@Override
	public void onCallStatus(int status, String code) {
		super.doCallStatus(status, code);
	}
	@Override
	protected void onStatusOfOthers(int status, String code) {
		// Other statuses go only to the helper; the base handler is never called.
		if(this.ecSdkHelper != null) {
			this.ecSdkHelper.onStatusOfOthers(status, code);
		}
	}
	@Override //添加本地视频流
	public void onLocalStream(MediaStream stream) {
		super.doLocalStream();
	}
	public void onLocalStream() {
		super.doLocalStream();
	}
	@Override //插件模式下不使用WebRTC视频流
	public void onAddRemoteStream(MediaStream stream, String uid) {
	}
	public void onAddRemoteStream(String ukey) {
		// Before any render exists, a remote stream calls head(true, 1.0F) on the local entry and
		// the first remote entry.
		if(!this.hasRender) {
			TalkInfo ti = this.getLocalTalk();
			if(ti != null) { //本地
				ti.head(true, 1.0F);
			}
			ti = this.getRemoteTalk(1);
			if(ti != null) { //远程
				ti.head(true, 1.0F);
			}
		}
		super.doAddRemoteStream(ukey);
	}
	@Override //计时器启动时处理，横竖屏切换
	protected void onStartTimer() {
		if(!this.hasRender) {
			return;
		}
		if(RtcUtil.RTC_ROTATE) {
			main.startOrientation();
			main.setRotateScreen(true);
			main.setLockLandscape(true);
		}
	}
	@Override //插件模式下不使用WebRTC视频流
	public void onRemoveRemoteStream(MediaStream stream, String uid) {
	}
	public void onRemoveRemoteStream(String ukey) {
		super.doRemoveRemoteStream(ukey);
	}
	/**
	 * 暂不支持点击事件
	 * 
	 */
	@Override
	public void onClickVideo(View current) { }
	@Override
	public void onCreateLocalVideo(ViewGroup wrap, View view, String name) {
		super.doCreateLocalVideo(wrap, view, name, false, true);
	}
	@Override
	public void onCreateRemoteVideo(ViewGroup wrap, View view, String name) {
		TalkInfo ti = null;
		// "remote" maps to the first remote entry, but a name with '_' is looked up by its decoded
		// uid instead.
		if("remote".equals(name)) {
			ti = getRemoteTalk(1);
		}
		int at = -1;
		if(name != null) {
			at = name.lastIndexOf('_');
			if(at != -1) { //反向查找
				String uid = name.substring(at + 1).replace('$', '-');
				ti = this.getRemoteTalkByUid(uid);
			}
		}
		// With no match a new entry is created. A null name uses the current time as both name and
		// image, and a name without '_' is its own image. "nm_ab$cd" gives name "nm" and image
		// "ab-cd".
		if(ti == null) {
			String image;
			if(name == null) {
				name = String.valueOf(System.currentTimeMillis());
				image = name;
			}else if(at == -1) {
				image = name;
			}else {
				image = name.substring(at + 1).replace('$', '-');
				name = name.substring(0, at);
			}
			ti = super.doCreateRemoteTalk(wrap, name, image);
		}
		if(ti != null) {
			super.doCreateRemoteVideo(wrap, view, ti, false, true);
		}
	}
	@Override
	public void onRemoveRemoteVideo(ViewGroup wrap, View view, String name) {
		super.doRemoveRemoteVideo(wrap, view, name, true, false);
	}
	public void onThirdReady(boolean ready) {
		if(main.isFinishing()) {
			return;
		}
		this.isReady = ready;
		if(ready) {
			this.initRender(); //初始化核心关联
		}else {
			// A failed plugin cancels the talk rather than finishing the page.
			this.cancelTalk("模块初始失败");
		}
	}
	//子类实现，调用rtcThird.callSyn
	@Override
	protected void makeMeeting() {
		Object account = EcSdkHelper.getCallData(session);
		this.rtcThird.callSyn(account, null);
	}
	@Override
	protected void onRemoveOldTalkEmpty(String uid, boolean local) {
		// On answered calls, an emptied old-talk list cancels the call for payload through
		// callOut.
		if(session != null) { //接听
			rtcThird.callOut(this.payload, null); //取消寻呼
		}
	}
	@Override //绑定监听接口
	protected void onBindCallback() {
		if(this.session == null) { //呼叫电话
			if(this.number == null) {
				// An outgoing call without a number uses a fixed default.
				this.number = "06630114";
			}
			this.payload = this.number;
			
			Object account = EcSdkHelper.getCallData(this.number, true);
			this.rtcThird.callSyn(account, null);
		}
	}
	@Override
	public void run() { //处理异步消息
		this.handleMsg();
	}
	@Override //接听电话
	protected void answerCall(boolean agree) {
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
		if(TextUtils.equals(heard, "loaded")) {
			this.rtcThird.bind(this);
			RtcUtil.startThird(main, this.rtcThird);
		}else if(TextUtils.equals(heard, "back")) {
			super.handleBack(false);
		}else if(TextUtils.equals(heard, "select_user")) {
			this.inviteNewTalkOnNext(text);
		}else if(TextUtils.equals(heard, "mute_changed")) {
			// The mute icon is synced only once the time view exists, and only when the reported
			// state differs from lastMute.
			if(this.mTvTime != null) {
				boolean mute = "1".equals(text);
				if(mute != this.lastMute) { //同步静音按钮状态
					this.lastMute = mute;
					ImageView iv = (ImageView)this.core.findViewById(R.id.iv_mute);
					iv.setImageResource(mute ? R.drawable.talk_mute_active : R.drawable.talk_mute);
				}
			}
		}else if(TextUtils.equals(heard, "direction")) {
			// Same mapping as the single-call page, but no rotate_local command follows.
			if("0".equals(text)) {
				this.rtcThird.callAck("cmd", "portrait");
			}else if("1".equals(text)) { //使用左横屏
				this.rtcThird.callAck("cmd", "landscape");
			}else { //使用右横屏
				this.rtcThird.callAck("cmd", "reverse_landscape");
			}
		}
	}
	@Override
	protected void onUpdateMute(boolean mute) {
		this.lastMute = mute;
	}
	@Override
	protected boolean isAutoFullTalk() {
		return true;
	}
	@Override
	public boolean onLongClick(View view) {
		// A long click opens the talk menu for the view's id and always consumes the event.
		this.showTalkMenu(view, view.getId());
		return true;
	}
	@Override
	public boolean onMenuItemClick(MenuItem menu) {
		return this.doMenuItemClick(menu);
	}
}
