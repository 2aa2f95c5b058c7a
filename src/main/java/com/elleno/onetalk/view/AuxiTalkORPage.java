/*
 * Runs a one-to-one audio/video call page on the OneRtc client: lifecycle and call callbacks pass
 * to the presenter's do* methods, while stream callbacks attach local and remote media to two
 * VideoRendererGui renders. Peers are named by a prefix plus a key: "p:" plus the session payload
 * for the outgoing stream, and "v:"/"a:" plus the one subscribed remote stream URL. createPeer and
 * removePeer queue work on RtcUtil's thread. Server stream status picks which remote URL to
 * subscribe to. A removed stream starts a self-reposting reconnect task. Shrink mode carries
 * remoteStreamUrl through the shrink conf so it can be restored.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CameraCombiner;
import com.elleno.onetalk.util.OneRtc;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.onetalk.util.RtcClient;
import com.elleno.onetalk.util.RtcEvent;
import com.elleno.onetalk.util.RtcStats;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.RtcWrapper;
import com.elleno.onetalk.util.TalkSingl3Presenter;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

/**
 * 视音频会议(One-Rtc)页面
 */
public class AuxiTalkORPage extends TalkSingl3Presenter
	implements AuxiPort, AuxiPost,
		Runnable, RtcEvent.Callback, PageLifecycle, View.OnClickListener
{
	/**
	 * Local preview rectangle, as percentages of the render surface: the full screen (0,0,100,100)
	 * while connecting, then a 25-by-25 box at x 72, y 3 once remote video is shown.
	 */
	private static final int LOCAL_X_CONNECTING = 0;
	private static final int LOCAL_Y_CONNECTING = 0;
	private static final int LOCAL_WIDTH_CONNECTING = 100;
	private static final int LOCAL_HEIGHT_CONNECTING = 100;
	private static final int LOCAL_X_CONNECTED = 72;
	private static final int LOCAL_Y_CONNECTED = 3;
	private static final int LOCAL_WIDTH_CONNECTED = 25;
	private static final int LOCAL_HEIGHT_CONNECTED = 25;

	private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
	/**
	 * The render callbacks are made in createRender; the *Obj renderers are attached to a stream
	 * and kept so they can be detached later, and null means none is attached.
	 */
	private VideoRenderer.Callbacks localRender;
	private VideoRenderer.Callbacks remoteRender;
	private VideoRenderer localRenderObj;
	private VideoRenderer remoteRenderObj;

	/**
	 * The single remote stream being received; it is set by onStatusOfStream or onWithShrink and
	 * forms the key of the "v:"/"a:" peer ids.
	 */
	private String remoteStreamUrl;
	private String remoteUid;
	private String remoteName;

	/**
	 * Made lazily by the "rtc_statistics" message or by toggleDebugView, filled on each timer loop
	 * and handed to OneRtc.startStats in makeMeeting.
	 */
	private RtcStats mStats;
	private TextView mTvStats;

	private CameraCombiner cameraCombiner;

	@Override
	public View onLoad(Object dependent, int width, int height, JsonModal attrs) {
		// If withShrink returns true, the page is being reopened from a shrink window, and the
		// third-party client is not created again.
		this.init(dependent, width, height, attrs);
		this.withSession(attrs);
		this.renderSynOrCall(attrs);

		if (this.withShrink(attrs))
			return this.core;

		this.createThrid(attrs);
		return this.core;
	}

	@Override
	protected String getThirdClass() {
		return "com.elleno.onetalk.util.OneRtc";
	}

	@Override
	public void onCreate() {
		this.doCreate();
	}

	@Override
	public void onDestroy() {
		this.doDestroy();
	}

	@Override
	public void onPause() {
		this.doPause();
	}

	@Override
	public void onResume() {
		this.doResume();
	}

	@Override
	public String onSession() {
		return this.payload;
	}

	@Override
	public boolean onVerify(String from) {
		// Only an exact match with the session payload passes; a null sender is rejected.
		return from != null && from.equals(this.payload);
	}

	@Override
	public void onUpdate(String from, int width, boolean force) {
		this.doUpdate();
	}

	@Override
	public boolean onCallSyn(String take, String call, int seat) {
		return false;
	}

	@Override
	public boolean onCallAck(String peer, String uid, String ext) {
		return doCallAck(peer, uid, ext);
	}

	@Override
	public void onCallOut(String peer, String reason) {
		this.doCallOut(peer, reason);
	}

	@Override
	public void onCallStatus(int status, String reason) {
		// Status 0 is dropped unless its reason refers to the push peer; reason is read only in
		// that case.
		if (status != 0 || reason.startsWith(TYPE_PUSH)) {
			this.doCallStatus(status, reason);
		}
	}

	@Override
	public void onLocalStream(MediaStream localStream) {
		// The layout is reset to full screen even when the stream has no video track, so that no
		// renderer is attached.
		if (this.hasRender) {
			if (localStream.videoTracks.size() > 0) {
				this.localRenderObj = RtcClient.createVideoRenderer(localStream, this.localRender);
			}
			VideoRendererGui.update(this.localRender, LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
					LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING,
					this.scalingType, false);
		}
	}

	@Override
	public void onAddRemoteStream(MediaStream remoteStream, String peerId) {
		// The gain is applied only when it is at least 0.01 and the speaker is on; every remote
		// audio track gets the same volume.
		if (RtcUtil.RTC_GAIN >= 0.01 &&
				remoteStream.audioTracks.size() > 0 && this.rtcThird.enableSpeakOn()) {
			for (AudioTrack t : remoteStream.audioTracks) {
				t.setVolume(RtcUtil.RTC_GAIN);
			}
		}
		if (this.hasRender) {
			// Remote video fills the width and is centered, and the local preview moves to its
			// corner box; doAddRemoteStream runs whether or not a render exists.
			if (remoteStream.videoTracks.size() > 0) {
				// add the remote video renderer
				this.remoteRenderObj = RtcClient.createVideoRenderer(remoteStream, this.remoteRender);
				VideoRendererGui.update(this.remoteRender,
						new FrameLayout.LayoutParams(
								FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.WRAP_CONTENT,
								Gravity.CENTER),
						this.scalingType, false);
				VideoRendererGui.update(this.localRender, LOCAL_X_CONNECTED, LOCAL_Y_CONNECTED,
						LOCAL_WIDTH_CONNECTED, LOCAL_HEIGHT_CONNECTED,
						this.scalingType, false);
			}
		}
		this.doAddRemoteStream(peerId);
	}

	/**
	 * Called through TaskReflex from onRemoveRemoteStream, with that same task as the first
	 * argument. If pinging works, the peer is recreated unless RtcUtil still holds it, and the
	 * retries end. Otherwise RtcUtil.check runs and the task reposts itself after 5 seconds.
	 */
	public void onReconnectPeer(final Runnable task, String peerId) {
		if (main.isFinishing()) {
			RtcUtil.tryPing(false);
			return ;
		}
		// Peers matching neither the session payload nor the current remote URL stop retrying, so
		// a stream that was switched away from is not reconnected.
		if (!peerId.contains(payload) && !(remoteStreamUrl != null && peerId.contains(remoteStreamUrl)))
			return;
		if (RtcUtil.tryPing(true)) {
			if (!RtcUtil.containsPeer(peerId))
				createPeer(peerId);
			return;
		}
		RtcUtil.check();
		TaskDispatcher.post(task, 5000);
	}

	@Override
	public void onRemoveRemoteStream(MediaStream remoteStream, String peerId) {
		if (main.isFinishing())	return ;
		// The push peer has no remote renderer to detach; for other peers a null stream ends here,
		// with no reconnect scheduled.
		if (!peerId.startsWith(TYPE_PUSH)) {
			if (remoteStream == null)
				return;
			if (this.remoteRenderObj != null) {
				if (remoteStream.videoTracks.size() > 0) {
					RtcClient.removeVideoRenderer(remoteStream, this.remoteRenderObj);
				}
				this.remoteRenderObj = null;
			}
		}
		// The TaskReflex is passed in as its own task, so onReconnectPeer can post it again.
		TaskReflex delay = new TaskReflex(this, "onReconnectPeer");
		delay.types(new Class<?>[]{Runnable.class, String.class});
		delay.datas(new Object[]{delay, peerId});
		TaskDispatcher.post(delay, 2000);
	}

	@Override
	protected void makeMeeting() {
		// ofModal enters "extras" and pop leaves it; the access and PIN codes are only logged.
		if (this.session != null) {
			this.session.ofModal("extras");
			String num = this.session.optString("otAccessCode");
			String pwd = this.session.optString("otPinCode");
			this.session.pop();
			this.core.log.d("join call ("+ num + "/" + pwd +")", Logger.LEVEL_INFO);
		}
		// The SFU's answers reach the peers through OneRtc's queue, which runs from here, as in
		// the group page.
		OneRtc.startStats(this.rtcThird, this.payload, this.mStats);
		// The push peer is always created; remote peers are created here only if a URL is already
		// known, for example after onWithShrink, and audio-only calls skip the video peer.
		this.createPeer(TYPE_PUSH + this.payload);
		if (!TextUtils.isEmpty(remoteStreamUrl)) {
			if (!this.isAudio) {
				this.createPeer(TYPE_VIDEO + remoteStreamUrl);
			}
			this.createPeer(TYPE_AUDIO + remoteStreamUrl);
		}
	}

	public void run() {
		this.handleMsg();
	}

	// ====== define audio-video mode ======
	private static final String TYPE_VIDEO = "v:";
	/**
	 * With TYPE_VIDEO above, these are the peer-id prefixes: video receive, audio receive and own
	 * push.
	 */
	private static final String TYPE_AUDIO = "a:";
	private static final String TYPE_PUSH = "p:";

	@Override
	public void onClick(View v) {
		// A tag of TRUE on iv_scale means the remote view is in fit mode; a tap switches to fill
		// at full width, and the next tap goes back to a centered, fit, wrap-sized view.
		switch (v.getId()) {
		case R.id.iv_scale: {
			if (this.remoteRender != null) {
				View remoView = (View) this.remoteRender;
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) remoView.getLayoutParams();
				if (v.getTag() == Boolean.TRUE) {
					v.setTag(Boolean.FALSE);
					((ImageView) v).setImageResource(R.drawable.talk_scale_fit);
					lp.width = FrameLayout.LayoutParams.MATCH_PARENT; // as the remote video was laid out
					VideoRendererGui.update(this.remoteRender, lp,
							RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
				} else {
					v.setTag(Boolean.TRUE);
					((ImageView) v).setImageResource(R.drawable.talk_scale_full);
					// WRAP_CONTENT makes the fitted view size to its content, and it is
					// centered.
					lp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
					lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
					lp.gravity = Gravity.CENTER;
					VideoRendererGui.update(this.remoteRender, lp,
							RendererCommon.ScalingType.SCALE_ASPECT_FIT, false);
				}
			}
			break;
		}
		// tv_time gets this listener only from toggleDebugView(true), and a click on it does
		// nothing here.
		case R.id.tv_time: {
			break;
		}
		case R.id.iv_speaker: {
			// OneRtc.selectDevice is given the speaker button and both icons, and works on the
			// speaker setting.
			OneRtc.selectDevice(this.rtcThird, this.main, (ImageView) v,
					R.drawable.talk_speaker_active, R.drawable.talk_speaker, true);
			break;
		}
		default:
			// Ids not handled here go to the presenter.
			this.handleClick(v);
		}
	}

	/**
	 * Swaps width and height for views with a fixed size; MATCH_PARENT and WRAP_CONTENT are
	 * negative and are skipped.
	 */
	private void rotateRender(View v) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
		if (lp.width <= 0 || lp.height <= 0)
			return;
		int t;
		t = lp.width;
		lp.width = lp.height;
		lp.height = t;
		// A full-screen view at the origin gives up the tint height; for example, 1080x1920 with a
		// tint of 72 becomes 1920x1080, then 1992x1008.
		if (lp.leftMargin == 0 && lp.topMargin == 0) {
			if (this.main.containTint()) {
				int th = this.main.getTintHeight();
				lp.height -= th;
				lp.width += th;
			}
		} else if (lp.rightMargin == 0) {
			// For a corner view, lr is four times the new height. With height 200 and leftMargin
			// 500, rightMargin becomes 800-200-500=100, the gravity becomes RIGHT and leftMargin
			// takes topMargin.
			float lr = lp.height / 0.25F;
			lp.rightMargin = Math.round(lr - lp.height - lp.leftMargin);
			lp.gravity = Gravity.RIGHT;
			lp.leftMargin = lp.topMargin;
		}
		v.setLayoutParams(lp);
	}

	@Override
	public void onMessage(View sender, String msg, String type) {
		if (TextUtils.equals(type, "loaded")) {
			this.initRender();
		} else if (TextUtils.equals(type, "back")) {
			// 返回消息在此不做处理
		} else if (TextUtils.equals(type, "direction")) {
			// On "direction", each existing render view is rotated; "speaker" with msg "1" shows
			// the active icon and turns on audio gain.
			if (this.localRender != null) {
				this.rotateRender((View) this.localRender);
			}
			if (this.remoteRender != null) {
				this.rotateRender((View) this.remoteRender);
			}
		} else if (TextUtils.equals(type, "close_drawpad")) {
			if (!this.isAudio) RtcUtil.switchVideoTrack(true);
		} else if (TextUtils.equals(type, "rtc_statistics")) {
			if (TextUtils.equals(msg, "open")) {
				if (this.mStats == null) {
					// Only this path sets mode 1; the debug-view path creates stats without it.
					this.mStats = new RtcStats(0);
					this.mStats.setMode(1);					
				}
				this.mStats.setGatherInfo(true);
			} else if (TextUtils.equals(msg, "close")) {
				if (this.mStats != null) this.mStats.setGatherInfo(false);
				// On close, focus returns to the base layout's top view.
				View v = this.main.baseLayout.getTopView(0, false);
				if (v != null) v.requestFocus();
			}
		} else if (TextUtils.equals(type, "speaker")) {
			ImageView v = (ImageView) this.core.findViewById(R.id.iv_speaker);
			if (v != null) v.setImageResource("1".equals(msg) ?
					R.drawable.talk_speaker_active : R.drawable.talk_speaker);
			RtcUtil.switchAudioGain("1".equals(msg));
		}
	}

	@Override
	protected void createRender() {
		super.createRender();
		// Remote render is centered and full width; local starts full screen until remote video
		// arrives.
		this.remoteRender = VideoRendererGui.create(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER),
				this.scalingType, false);
		this.localRender = VideoRendererGui.create(LOCAL_X_CONNECTING, LOCAL_Y_CONNECTING,
				LOCAL_WIDTH_CONNECTING, LOCAL_HEIGHT_CONNECTING,
				this.scalingType, false);
		if (RtcUtil.RTC_ROTATE) {
			this.main.startOrientation();
			this.main.setRotateScreen(true);
		}
	}

	@Override
	protected void delayCalling() {
		// A null baseLayout means the page is gone. If the server cannot be reached, the page
		// shows a toast, sends status 2 to chat and finishes.
		if (this.main.baseLayout == null)
			return;
		if (this.rtcThird.isConnected()) {
			if (this.session != null) {
				this.waitMeet = true;
			}
			this.onBindCallback();
			this.startDelayAlert();
		} else {
			this.stopCallAlert();
			CommonUtil.toast("服务器无法连接");
			this.sendToChat(2);
			this.main.finish();
		}
	}

	@Override
	protected void bindCallback() {
		// The second argument of both binds is true for video calls. startWaitAnswer runs first in
		// every branch. If neither isSyn nor a live connection holds, delayCalling checks the
		// connection again later.
		this.rtcThird.bind(this, !isAudio);
		RtcUtil.bind(new RtcWrapper(this.rtcThird), !isAudio);
		this.startWaitAnswer();
		if (this.isSyn) {
			OneRtc.requestAudioFocus(this.rtcThird);
			this.startCallAlert();
		} else if (this.rtcThird.isConnected()) {
			if (this.session != null) {
				this.waitMeet = true;
			}
			this.onBindCallback();
			this.startDelayAlert();
		} else {
			OneRtc.requestAudioFocus(this.rtcThird);
			this.startDelayCalling();
		}
	}

	@Override
	protected void onStartTimer() {
		if (RtcUtil.RTC_ROTATE) {
			this.main.startOrientation();
			this.main.setRotateScreen(true);
		}
	}

	@Override
	protected void onInitTalkView() {
		// Both buttons are placed in slots beside iv_shrink; with leftMargin 20 and width 60,
		// scale goes to 100 and share to 180.
		this.toggleScaleView();
		this.toggleShareView();
	}

	private void toggleScaleView() {
		if (this.isAudio) {
			// 仅音频可以取消调整尺寸按钮
			ImageView ivScale = (ImageView) this.core.findViewById(R.id.iv_scale);
			if (ivScale != null) this.core.removeView(ivScale);
		} else {
			ImageView ivShrink = (ImageView) this.core.findViewById(R.id.iv_shrink);
			ImageView ivScale = new ImageView(this.main);
			FrameLayout.LayoutParams lp = AssistUtil.copyLayoutParams(
					(FrameLayout.LayoutParams) ivShrink.getLayoutParams());
			lp.leftMargin *= 2; lp.leftMargin += lp.width;
			ivScale.setId(R.id.iv_scale);
			ivScale.setImageResource(R.drawable.talk_scale_fit);
			ivScale.setOnClickListener(this);
			((ViewGroup) ivShrink.getParent()).addView(ivScale, lp);
			// The final icon is the full one, and the TRUE tag tells onClick that the view is in
			// fit mode.
			ivScale.setImageResource(R.drawable.talk_scale_full);
			ivScale.setTag(Boolean.TRUE);
		}
	}

	private void toggleShareView() {
		if (this.isAudio) {
			// 仅音频可以取消共享白板按钮
			ImageView ivShare = (ImageView) this.core.findViewById(R.id.iv_share);
			if (ivShare != null) this.core.removeView(ivShare);
		} else {
			// Exists only for video calls. It handles share clicks, gets the first look at
			// onStatusOfOthers and is destroyed in disposeRender.
			this.cameraCombiner = new CameraCombiner(this);

			ImageView ivShrink = (ImageView) this.core.findViewById(R.id.iv_shrink);
			ImageView ivShare = new ImageView(this.main);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					(FrameLayout.LayoutParams) ivShrink.getLayoutParams());
			lp.leftMargin *= 3; lp.leftMargin += lp.width * 2;
			ivShare.setId(R.id.iv_share);
			ivShare.setImageResource(R.drawable.talk_whiteboard);
			ivShare.setOnClickListener(this.cameraCombiner);
			((ViewGroup) ivShrink.getParent()).addView(ivShare, lp);
		}
	}

	/**
	 * With isBack the method only wires tv_time clicks. Otherwise the first call adds a stats
	 * label 40 scaled units from the top and starts gathering, and each later call toggles
	 * gathering and the label's visibility together.
	 */
	private void toggleDebugView(boolean isBack) {
		if (this.mTvTime == null)
			return;
		if (isBack) {
			this.mTvTime.setOnClickListener(this);
		} else if (this.mTvStats == null) {
			this.mTvStats = new TextView(this.main);
			this.mTvStats.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					this.main.getResDimensionPixelSize(R.dimen.page_content_text_size_small));
			this.mTvStats.setTextColor(Color.WHITE);
			this.mTvStats.setText("...");
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.topMargin = this.core.getScaledSize(40);
			this.core.addView(this.mTvStats, lp);
			if (this.mStats == null)
				this.mStats = new RtcStats(0);
			this.mStats.setGatherInfo(true);
		} else {
			this.mStats.setGatherInfo(!this.mStats.isGatherInfo());
			this.mTvStats.setVisibility(!this.mStats.isGatherInfo() ?
					View.INVISIBLE : View.VISIBLE);
		}
	}

	@Override
	protected void onStatusOfReport(final String payload) {
		TaskDispatcher.postLatch(new Runnable() {
			@Override
			public void run() {
				List<String> dataList = new ArrayList<>(
						Arrays.asList(payload.split("\t")));
				// With 12 fields, i is 11 then 5. A record [a,true,c,d,e,f] becomes
				// [uid,name,true,c,d,e,f]; false picks the remote uid and name, and an empty name
				// becomes "匿名".
				for (int i = dataList.size() - 1; i >= 5; i -= 6) {
					// 本地上报数据进行格式化
					boolean sent = Boolean.parseBoolean(dataList.get(i - 4));
					String uid = sent ? AuxiTalkORPage.this.uid : AuxiTalkORPage.this.remoteUid;
					String name = sent ? AuxiTalkORPage.this.name : AuxiTalkORPage.this.remoteName;
					dataList.set(i - 5, uid);
					dataList.add(i - 4, TextUtils.isEmpty(name) ? "匿名" : name);
				}
				AuxiTalkORPage.this.main.baseLayout.post(TextUtils.join("\t", dataList),
						"$t:-1.talk_report");
			}
		}, 5000);
	}

	@Override
	protected void onTalkTimerLoop() {
		if (this.mStats != null) {
			// Stats are refreshed on every timer tick once they exist.
			RtcUtil.getAllStats(this.mStats);
		}
	}

	@Override
	protected void onStatusOfOthers(int status, String payload) {
		// The camera combiner sees every status first and can consume it.
		if (this.cameraCombiner != null && this.cameraCombiner.onStatusOfOthers(status, payload))
			return;

		switch (status) {
		case -10: {
			// 本地 SDP 已发送, 请求远端 SDP
			JsonModal data = new JsonModal(payload);
			// The payload is stored with this session's id under "payload" before the remote SDP
			// is requested, so the stored data is set when the request is sent.
			data.put("sid", this.payload);
			this.main.setShared("payload", data);
			this.rtcThird.callAck("cmd", "reqRemoteSdp");
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onStatusOfStream(String payload) {
		// Records have five fields, and i points at the last: closed flag, eid, name, stream URL,
		// with field i-4 unread.
		if (payload.startsWith("@"))
			payload = payload.substring(1);

		String[] na = payload.split("\t");
		// For example, "@x\tfalse\tu1\tBob\turl1" gives closed false, eid u1 and url1. If
		// answered, u1 equals uid and url1 is new, the page subscribes to url1.
		for (int i = 4; i < na.length; i += 5) {
			boolean closed = Boolean.parseBoolean(na[i - 3]);
			String eid = na[i - 2];
			String name = na[i - 1];
			String streamUrl = na[i];
			// Parsing stops at the first record when the call is unanswered or eid differs from
			// uid.
			if (!this.isAnswered || !TextUtils.equals(eid, uid)) break;
			if (closed) {
				// Only closing the current URL removes its peers and clears it; a new open URL
				// replaces the subscription and its uid and name.
				if (TextUtils.equals(streamUrl, this.remoteStreamUrl)) {
					this.removePeer(TYPE_AUDIO + streamUrl);
					this.removePeer(TYPE_VIDEO + streamUrl);
					this.remoteStreamUrl = null;
				}
			} else if (!TextUtils.equals(streamUrl, this.remoteStreamUrl)) {
				this.remoteStreamUrl = streamUrl;
				this.remoteUid = eid;
				this.remoteName = name;
				if (!this.isAudio) {
					this.createPeer(TYPE_VIDEO + streamUrl);
				}
				this.createPeer(TYPE_AUDIO + streamUrl);
			}
		}
	}

	private void removeFrames() {
		MediaStream ms;
		if (this.localRenderObj != null) {
			// The local renderer is detached from RtcUtil's local stream, and the remote one from
			// the stream found under this.payload. The fields are cleared even when no stream is
			// found.
			ms = RtcUtil.getLocalMediaStream();
			if (ms != null && ms.videoTracks.size() > 0) {
				RtcClient.removeVideoRenderer(ms, this.localRenderObj);
			}
			this.localRenderObj = null;
		}
		if (this.remoteRenderObj != null) {
			ms = RtcUtil.getRemoteMediaStream(this.payload);
			if (ms != null && ms.videoTracks.size() > 0) {
				RtcClient.removeVideoRenderer(ms, this.remoteRenderObj);
			}
			this.remoteRenderObj = null;
		}
	}

	@Override
	protected void disposeRender() {
		// Frames are detached before the renderer GUI is disposed.
		super.disposeRender();
		this.removeFrames();
		RtcClient.disposeVideoRendererGui();
		if (this.cameraCombiner != null) {
			this.cameraCombiner.onDestroy();
			this.cameraCombiner = null;
		}
	}

	@Override
	protected void onRemoveOthers() {
		super.onRemoveOthers();
		// Releases audio focus and closes any open drawpad.
		OneRtc.abandonAudioFocus(this.rtcThird);
		FixUtil.closeDrawpad();
	}

	@Override
	protected void switchRender() {
		// Video stops and the render is removed before the buttons are rebuilt, and tv_time
		// becomes clickable.
		RtcUtil.setVideo(false);
		this.removeRender();

		this.toggleScaleView();
		this.toggleShareView();
		this.toggleDebugView(true);

		if (RtcUtil.RTC_ROTATE) {
			this.main.restoreOrientation();
		}
	}

	@Override
	protected boolean newShrinkWindow(JsonModal conf) {
		return RtcUtil.shrinkOR(this.rtcThird, conf);
	}

	@Override
	protected void onOpenShrink(JsonModal conf) {
		// Saved so onWithShrink can restore the remote URL when the page reopens.
		conf.put("streamUrl", this.remoteStreamUrl);
		super.onOpenShrink(conf);
	}

	@Override
	protected void onWithShrink(JsonModal conf) {
		super.onWithShrink(conf);
		this.remoteStreamUrl = conf.optString("streamUrl");
	}

	@Override
	protected void restoreFromShrink() {
		// Rebinds the client to this page and leaves shrink mode. An unanswered call rings again;
		// an audio call only rebuilds the talk view.
		RtcUtil.bindDirectly(new RtcWrapper(this.rtcThird));
		this.rtcThird.shrink(null);
		this.rtcThird.bind(this);
		this.isShrink = false;

		if (!this.isAnswered) {
			OneRtc.requestAudioFocus(this.rtcThird);
			this.startCallAlert();
			return;
		}
		if (this.isAudio) {
			this.initTalkView();
			return;
		}

		// Replays the current streams through onLocalStream and onAddRemoteStream, which attach
		// renderers again; the remote stream is looked up by its "v:" peer id.
		MediaStream ms = RtcUtil.getLocalMediaStream();
		if (ms != null)	this.onLocalStream(ms);

		String peerId = TYPE_VIDEO + this.remoteStreamUrl;
		ms = RtcUtil.getRemoteMediaStream(peerId);
		if (ms != null)	this.onAddRemoteStream(ms, peerId);
	}

	private void createPeer(final String peerId) {
		// Peer setup is sent as an "init" message from peerId onto RtcUtil's queue, so it runs in
		// order with other peer messages.
		RtcUtil.post(new Runnable() {
			@Override
			public void run() {
				JsonModal w = new JsonModal(false);
				w.put("from", peerId);
				w.put("type", "init");
				RtcUtil.runPeerMessage(w.toGeneric());
			}
		});
	}

	private void removePeer(final String peerId) {
		// Removal is queued too, so it runs after any create queued earlier.
		RtcUtil.post(new Runnable() {
			@Override
			public void run() {
				RtcUtil.removePeer(peerId);
			}
		});
	}
}
