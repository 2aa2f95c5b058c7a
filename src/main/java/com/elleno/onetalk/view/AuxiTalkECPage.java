/*
 * Runs a call page on top of TalkSingl3Presenter that drives a third-party RTC module to place an
 * outgoing call to a number or to answer or join an existing session. onLoad initializes the
 * presenter, takes the number and call index when there is no session, renders, and creates the
 * third-party module unless the page is shrunk. Lookup methods run through TaskDispatcher with a
 * 5000 limit. They resolve a display name plus a uid or number from a slash-separated text reply.
 * The "loaded" message binds and starts the module, after which onThirdReady either starts
 * rendering or cancels the talk. Lifecycle and RTC callbacks forward to the presenter's do
 * methods.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.EcSdkHelper;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.onetalk.util.RtcEvent;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.TalkSingl3Presenter;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import org.webrtc.MediaStream;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class AuxiTalkECPage extends TalkSingl3Presenter implements AuxiPort, AuxiPost, Runnable, RtcEvent.Callback, PageLifecycle, View.OnClickListener {
    private String number;
    private int callIndex;
    private EcSdkHelper ecSdkHelper;
    private boolean isReady;
    private boolean lastMute;
    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        init(handle, width, height, data);
        //1. 处理发起通话
        if (!withSession(data)) {
            this.number = data.optString("number");
            this.callIndex = data.optInt("call");
        }
        data.put("multiple", multiple);
        this.renderSynOrCall(data);
        // A shrunk page returns before the third-party module is created.
        if (withShrink(data)) {
            return this.core;
        }
        data.put("front", RtcUtil.RTC_FRONT);
        // logout is true exactly when no number was configured.
        data.put("logout", this.number == null);
        data.put("virtualLocal", R.drawable.talk_camera_enable);//补齐图像区域
        if (this.session != null) {
            EcSdkHelper.joinLoginData(this.session, data);
        }
        this.createThrid(data);
        return this.core;
    }
    @Override
    protected String getThirdClass() {
        return "com.elleno.ecsdk.EcSdk";
    }
    @Override
    protected void onRenderSyn() {
        // An outgoing call to a number schedules the uid lookup. The payload defaults to the
        // number, which onSession returns and onVerify compares against.
        if (this.session == null && this.number != null) {
            TaskDispatcher.pushLatch(new TaskReflex(this, "mapUid"), 5000);
            if (this.payload == null) {
                this.payload = this.number;
            }
        }
    }
    @Override
    protected void onRenderCall() {
        if (this.session == null) {
            TaskDispatcher.pushLatch(new TaskReflex(this, "mapNumber"), 5000);
        }
    }
    public void mapUid() {
        // Fields are split on "/". The first is the display name, and pickEntry chooses the uid.
        // For example, "Ann/x/y" with number 555 gives uid "y" and name "Ann(555)". When the
        // lookup yields nothing, the name falls back to the uid.
        String text = this.main.getMainHttp().reqText("http://lookup.example/cgi-bin/cache/map.txt?" + this.number, null, null);
        if (text != null) {
            text = text.trim();
            if (text.length() > 0) {
                String sa[] = text.split("/");
                if (sa.length > 1) {
                    String value = pickEntry(sa);
                    if (value != null) {
                        this.uid = value;
                        this.name = sa[0] + '(' + this.number + ')';
                    }
                }
            }
        }
        if (this.name == null) {
            this.name = this.uid;
        }
    }
    public void mapNumber() {
        // Queries with an "ec_" prefix on the uid and replaces the number with the picked field.
        // With at least four fields whose third starts with "+" or "@", the number becomes that
        // third field after the name is built. For example, "Ann/a/+100/b" gives name "Ann(b)" and
        // number "+100".
        String text = this.main.getMainHttp().reqText("http://lookup.example/cgi-bin/cache/map.txt?ec_" + this.uid, null, null);
        if (text != null) {
            text = text.trim();
            if (text.length() > 0) {
                String sa[] = text.split("/");
                if (sa.length > 1) {
                    String value = pickEntry(sa);
                    if (value != null) {
                        this.number = value;
                        this.name = sa[0] + '(' + this.number + ')';
                        if (sa.length > 3 && (sa[2].startsWith("+") || sa[2].startsWith("@"))) {
                            this.number = sa[2];
                        }
                    }
                }
            }
        }
    }
    /**
     * The last field is returned as is unless it begins with '-'. In that case it is read as an
     * offset back from the end; for example, ["A","B","C","-2"] gives index 4-2=2, which is "C". A
     * non-numeric or out-of-range offset gives null.
     */
    private static String pickEntry(String[] sa) {
        String last = sa[sa.length - 1];
        if (last.length() == 0 || last.charAt(0) != '-') {
            return last;
        }
        int index;
        try {
            index = sa.length + Integer.parseInt(last);
        } catch (NumberFormatException e) {
            return null;
        }
        return index >= 0 && index < sa.length ? sa[index] : null;
    }
    private void toggleWhiteboardView() {
        // Audio mode removes the whiteboard button, while video mode adds one beside the shrink
        // button.
        if (isAudio) {
            ImageView ivScale = (ImageView) core.findViewById(R.id.iv_scale);
            if (ivScale != null) { core.removeView(ivScale); }
        } else {
            ImageView ivShrink = (ImageView) core.findViewById(R.id.iv_shrink);
            ImageView ivScale = new ImageView(this.main);
            FrameLayout.LayoutParams lp = AssistUtil.copyLayoutParams((FrameLayout.LayoutParams) ivShrink.getLayoutParams());
            // Doubling the margin and adding the width places the new button one margin to the
            // right of the shrink button. For example, margin 10 and width 40 give 60, so the
            // shrink button ends at 50 and leaves a 10-pixel gap.
            lp.leftMargin *= 2;
            lp.leftMargin += lp.width;
            ivScale.setId(R.id.iv_scale);
            ivScale.setImageResource(R.drawable.talk_whiteboard);
            ivScale.setOnClickListener(this.ecSdkHelper);
            ((ViewGroup)ivShrink.getParent()).addView(ivScale, lp);
        }
    }
    @Override
    protected void onInitTalkView() {
        // The helper must exist before the toggle, because the toggle registers it as the
        // whiteboard click listener.
        this.ecSdkHelper = new EcSdkHelper(this);
        this.toggleWhiteboardView();
    }

    @Override
    protected void onSwitchRender() {
        if (RtcUtil.RTC_ROTATE) { this.main.restoreOrientation(); }
    }

    public void onCreate() { this.doCreate(); }
    public void onDestroy() { this.doDestroy(); }
    public void onPause() { this.doPause(); }
    public void onResume() { this.doResume(); }
    public String onSession() { return this.payload; }
    public boolean onVerify(String from) {
        // Only callbacks whose sender equals the current payload are accepted; a null payload
        // rejects everything.
        return from != null && from.equals(this.payload);
    }

    public void onUpdate(String from, int stream, boolean multiple) {
        this.doUpdate();
    }
    @Override
    public boolean onCallSyn(String from, String data, int status) {
        return false;
    }

    @Override
    public boolean onCallAck(String from, String data, String payload) {
        // A "*" sender with payload "21" cancels the talk and returns false without reaching the
        // presenter's handling.
        if ("*".equals(from) && "21".equals(payload)) {
            this.cancelTalk("通话加入失败");
            return false;
        }
        return this.doCallAck(from, data, payload);
    }
    public void onCallOut(String from, String data) {
        this.doCallOut(from, data);
    }
    public void onCallStatus(int status, String from) {
        this.doCallStatus(status, from);
    }
    protected void onStatusOfOthers(int status, String from) {
        if (this.ecSdkHelper != null) { this.ecSdkHelper.onStatusOfOthers(status, from); }
    }
    public void onLocalStream(MediaStream localStream) {}
    public void onLocalStream() {}
    public void onAddRemoteStream(MediaStream remoteStream, String uid) {}
    public void onAddRemoteStream(String payload) {
        this.doAddRemoteStream(payload);
    }

    @Override
    protected void onStartTimer() {
        if (this.hasRender && RtcUtil.RTC_ROTATE) {
            this.main.startOrientation();
            this.main.setRotateScreen(true);
            this.main.setLockLandscape(true);
        }
    }
    public void onRemoveRemoteStream(MediaStream remoteStream, String uid) {}
    public void onRemoveRemoteStream(String uid) {
        this.doRemoveRemoteStream(uid);
    }
    public void onThirdReady(boolean isReady) {
        if (this.main.isFinishing()) {
            return;
        }
        // answerTalk refuses with a toast until this flag is true.
        this.isReady = isReady;
        if (isReady) {
            this.initRender();
        } else {
            this.cancelTalk("模块初始失败");
        }
    }
    protected void makeMeeting() {
        Object data = EcSdkHelper.getCallData(this.session);
        this.rtcThird.callSyn(data, null);
    }
    @Override
    protected void onBindCallback() {
        // Only a page without a session places the outgoing call here. It falls back to a fixed
        // number when none was configured and sets the payload to the number so later callbacks
        // verify against it.
        if (this.session == null) {
            if (this.number == null) {
                this.number = "01234567";
            }
            this.payload = this.number;
            Object data = EcSdkHelper.getCallData(this.number, false);
            this.rtcThird.callSyn(data, null);
        }
    }
    @Override
    public void run() { this.handleMsg(); }
    protected void answerCall(boolean accept) {
        // Accepting sends null data and rejecting sends "22", both addressed to the call index.
        String data = accept ? null : "22";
        this.rtcThird.callAck(String.valueOf(callIndex), data);
    }
    public void onClick(View v) { this.handleClick(v); }
    protected void answerTalk() {
        if (!this.isReady) {
            CommonUtil.toast("模块正在初始");
        } else {
            super.answerTalk();
        }
    }

    @Override
    protected void onUpdateMute(boolean isMute) { this.lastMute = isMute; }
    public void onMessage(View view, String data, String name) {
        if (TextUtils.equals(name, "loaded")) {//ui loaded
            // The page binds itself as the module's callback before the module is started.
            this.rtcThird.bind(this);
            RtcUtil.startThird(this.main, this.rtcThird);
        } else if (TextUtils.equals(name, "back")) {
            this.handleBack(false);
        } else if (TextUtils.equals(name, "mute_changed")) {
            // Mute changes are ignored while mTvTime is null or when the state is unchanged.
            if (this.mTvTime == null) return;
            boolean isMute = "1".equals(data);
            if (isMute == this.lastMute) return;
            this.lastMute = isMute;
            ImageView ivMute = (ImageView) this.core.findViewById(R.id.iv_mute);
            ivMute.setImageResource(isMute ? R.drawable.talk_mute_active : R.drawable.talk_mute);
        } else if (TextUtils.equals(name, "direction")) {//页面方向
            // "0" maps to portrait, "1" to landscape and anything else to reverse landscape. A
            // second command then keeps the local view in portrait only for "0".
            if ("0".equals(data)) {
                this.rtcThird.callAck("cmd", "portrait");
            } else if ("1".equals(data)) {
                this.rtcThird.callAck("cmd", "landscape");
            } else {
                this.rtcThird.callAck("cmd", "reverse_landscape");
            }
            this.rtcThird.callAck("cmd", "0".equals(data) ? "keep_local_portrait" : "keep_local_landscape");
        }
    }
}
