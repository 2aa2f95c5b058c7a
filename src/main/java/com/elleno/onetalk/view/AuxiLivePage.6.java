package com.elleno.onetalk.view;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.util.RtcClient;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.TalkORMultipl3Presenter;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiPort;
import com.elleno.view.OnShowEvent;
import com.elleno.view.PressImageView;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class AuxiLivePage extends TalkORMultipl3Presenter implements AuxiPort,
        OnShowEvent, View.OnClickListener,AuxiLiveInputView.OnInputListener, LiveUtil.LiveEvent,
        BaseQuickAdapter.OnItemChildClickListener, View.OnTouchListener {

    private boolean isLock;
    protected boolean isOpeningDrawpad;
    private boolean isUnusualExit;
    private PressImageView ivClose;
    private PressImageView ivScale;
    private ChatAdapter mAdapter;
    private FrameLayout mDrawpad;
    protected AuxiLiveInputView mInputView;
    protected LiveUtil mLive;
    private long mShowTime;
    protected long onViewShowTime;
    private RecyclerView rvChat;
    private String selectedUid;
    private TextView tvLiving;
    private TextView tvRecord;
    // state
    private int networkStatus;
    private List<String> removeIds = new ArrayList<>();
    private boolean isStopPush;
    private int reConnPeerCount;

    @Override
    public void onCallOut(String from, String payload) {
        // Payload "19" ends the session at once, and isUnusualExit is set before exit().
        if (TextUtils.equals(payload, "19")) {
            isUnusualExit = true;
            CommonUtil.toast(String.format("您已在其它设备加入%s，请检查是否是您本人操作",
                    mLive.isMeeting() ? "会议" : "直播"));
            exit();
        } else if (mLive.isMeeting()) {
            // Sub-session ids, and senders without "@", are ignored in meetings.
            if (isSubsid(from) || from.indexOf("@") == -1) {
                return;
            }
            main.baseLayout.post(getSubSid(from), "$t.call_out");
            boolean isExist = false;
            for (TalkInfo ti : talkInfos) {
                if(TextUtils.equals(ti.uid, getSubSid(from))){
                    isExist=true;
                    break;
                }
            }
            if (isExist) {
                String tips ;
                // A uid that this page asked to remove is taken out of removeIds here. That lets
                // its hang-up be reported as a successful removal rather than a normal hang-up,
                // and each requested removal is reported only once.
                if(removeIds.remove(getSubSid(from))){
                    tips="移出会议成功";
                }else {
                    tips="已挂断";
                }
                CommonUtil.toast(getSubName(from, true) + tips);
            }
        }else if (mLive.getSession().optBoolean("liveMeeting")) {
            main.baseLayout.post(getSubSid(from), "$t.call_out");
        }
    }

    @Override
    public void onCallStatus(int status, String payload) {
        doCallStatus(status, payload);
    }

    @Override
    public void onLocalStream(final MediaStream localStream) {
        if (hasRender) {
            final TalkInfo ti = getLocalTalk();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ti.wp, ti.hp);
            lp.leftMargin = ti.xp;
            lp.topMargin = ti.yp;
            VideoRenderer.Callbacks cb = VideoRendererGui.create(lp, RendererCommon.ScalingType.SCALE_ASPECT_FILL, isMirror);
            VideoRenderer vr = RtcClient.createVideoRenderer(localStream, cb);
            ti.reset(cb, vr);
            toggleHead(ti.hd, ti.audio);
            if (ti.audio) {
                ti.head(true, 1f);
                RtcUtil.switchVideoTrack(false);
                // When we are alone in an audio-only meeting, audio mode is switched on.
                if (mLive.isMeeting() && talkInfos.size() == 1) {
                    setAudioMode(true);
                }
            }
            if(mLive.isMeeting()){
                String peerId=getPeerId("p:", LiveUtil.getEid());
                // The meeting push peer is created only if it is missing, so a repeated local
                // stream does not make a duplicate.
                if (!RtcUtil.containsPeer(peerId)) {
                    createPeer(peerId);
                }
                if(talkInfos.size()==1){
                    showFullView(ti, talkInfos.indexOf(ti));
                }
            }else{
                // In live mode, only non-moderators push here. isStopPush is cleared first so a
                // later loss of the push peer counts as a drop.
                if (!mLive.isModerator()) {
                    isStopPush = false;
                    createPeer(getPeerId("p:", LiveUtil.getEid()));
                    RtcUtil.switchAudio(getSid(), ti.audio ? 1 : 0);
                    mInputView.setTalk(3);
                }
                if(onlyModerator()){
                    showFullView(ti, talkInfos.indexOf(ti));
                }
            }
            // The mute flag follows the actual track state, not the earlier setting, and the mic
            // icon and level view are redrawn to match.
            ti.mute = !rtcThird.enableAudioTrack();
            FrameLayout flMic = (FrameLayout) ti.hd.findViewById(104);
            ImageView ivMute = (ImageView) flMic.getChildAt(0);
            ivMute.setImageResource(ti.mute ? R.drawable.live_mic_mute : R.drawable.live_mic);
            ivMute.setColorFilter(ti.mute ? Color.RED : Color.WHITE);
            flMic.getChildAt(1).setVisibility(ti.mute ? View.INVISIBLE : View.VISIBLE);
        }
        // The grid takes its extra view from the first video child only once, when the first
        // stream of either kind arrives.
        if (gridAuxi.getViewEx() == null) {
            gridAuxi.setViewEx(mGlsVideo.getChildAt(0));
            gridAuxi.updateLayout();
            if (gridAuxi.isPageLandscape()) {
                gridAuxi.updateClip();
            }
        }
        // A new local stream resets the network state to connected.
        networkStatus = 0;
        doLocalStream();
        setSpeakerMic(getLocalTalk());
    }

    @Override
    protected boolean isAutoFullTalk() {
        boolean result;
        if (mLive.isMeeting()) {
            result = talkInfos.size() == 1;
        } else if (mLive.getSession().optBoolean("liveMeeting")) {
            result = talkInfos.size()==1||isDoubleLayout();
        } else {
            result = onlyModerator()&&gridAuxi.getLockGrid()==-1;
        }
        return result;
    }

    @Override
    protected void onRestoreLayoutIfFull() {
        if (gridAuxi.getLockGrid() != -1) {
            unlockGrid();
        }
        if (onlyModerator()) {
            View ll = core.findViewById(100);
            if (ll != null) {
                ll.setVisibility(View.GONE);
            }
        }
        if(isDoubleLayout()||talkInfos.size()==1){
            gridAuxi.setPointerVisible(false);
        }
    }

    @Override
    public void onAddRemoteStream(MediaStream remoteStream, String payload) {
        isReconnecting = false;
        // This undoes the decrement made in onRemoveRemoteStream when our own stream dropped. Each
        // added stream raises networkStatus by one until it is back at 0, and calls reconnected()
        // each time.
        if (networkStatus < 0) {
            networkStatus += 1;
            reconnected();
        }
        // Gain is applied only above 0.01 and when the speaker is enabled.
        if (RtcUtil.RTC_GAIN >= 0.01 &&
                remoteStream.audioTracks.size() > 0 && rtcThird.enableSpeakOn()) {
            for (AudioTrack t : remoteStream.audioTracks) {
                t.setVolume(RtcUtil.RTC_GAIN);
            }
        }
        String streamUrl = getStreamUrl(payload);
        // A stream is kept only if its URL is still in streams and in the audio or video peer map.
        // Otherwise the peer is removed and the stream is ignored.
        if (streams.containsValue(streamUrl) && (audioPeers.containsValue(streamUrl) ||
                videoPeers.containsValue(streamUrl))) {
        } else {
            removePeer(payload);
            return;
        }
        TalkInfo ti = getRemoteTalk(getSubSid(payload, true));
        if (ti == null) {
            return;
        }
        if (hasRender) {
            final String type=getPeerType(payload);
            if (TextUtils.equals(type,"v:")){
                // While the drawpad is opening, incoming video is not shown. The video entry and
                // its peer are dropped instead.
                if(isOpeningDrawpad){
                    videoPeers.remove(ti.subsid);
                    removePeer(payload);
                    return;
                }
                updateRosterOnUi(remoteStream, ti);
                main.baseLayout.post(String.format("%s\t%b", ti.uid, true), "$t.update-online");
            }else if(TextUtils.equals(type,"a:")){
                ti.head(true, 1f);
                final ViewGroup par = (ViewGroup) ti.hd;
                if (par != null) {
                    // The last child of the head view is treated as the avatar and made fully
                    // opaque on the next frame.
                    final View avatarView = par.getChildAt(par.getChildCount() - 1);
                    avatarView.post(new Runnable() {
                        @Override
                        public void run() {
                            avatarView.setAlpha(1f);
                        }
                    });
                }
            }
        } else {
            ti.head(true, 1f);
            toggleHead(ti.hd, true);
        }
        if (gridAuxi.getViewEx() == null) {
            gridAuxi.setViewEx(mGlsVideo.getChildAt(0));
            gridAuxi.updateLayout();
            if (gridAuxi.isPageLandscape()) {
                gridAuxi.updateClip();
            }
        }
    }

    @Override
    public void onRemoveRemoteStream(MediaStream remoteStream, String payload) {
        if(!TextUtils.equals("p:",getPeerType(payload))){
            TalkInfo ti = getRemoteTalk(getSubSid(payload, true));
            if (ti == null) {
                return;
            }
            if (hasRender) {
                if (remoteStream != null && remoteStream.videoTracks != null &&
                        remoteStream.videoTracks.size() > 0) {
                    if (ti.vr != null) {
                        MediaStream ms = RtcUtil.getRemoteMediaStream(payload);
                        if (ms != null && ms.videoTracks.size() > 0) {
                            RtcClient.removeVideoRenderer(ms, ti.vr);
                        }
                    }
                    if (ti.cb instanceof View) {
                        if (onlyModerator()) {
                            if (ti.uid.startsWith("share_")) {//共享屏幕
                                resetFloatWindow();
                            } else {
                                restoreLayoutIfFull((View) ti.cb, null);
                            }
                        } else if (isDoubleLayout()) {
                            if (ti.uid.startsWith("share_")) {//共享屏幕
                                resetFloatWindow();
                            } else {
                                restoreLayoutIfFull((View) ti.cb, null);
                            }
                        } else {
                            restoreLayoutIfFull((View) ti.cb, null);
                        }
                        RtcClient.removeRendererCallbacks((VideoRenderer.Callbacks) ti.cb);
                    }
                    ti.reset(null, null);
                    if (!ti.audio) {
                        if (mLive.isMeeting() || !onlyModerator()) {
                            // A remote video that ends without audio leaves a dimmed head, the
                            // negative alpha. A pure live audience with only the moderator keeps
                            // no head.
                            ti.head(true, -0.2f);
                            toggleHead(ti.hd, true);
                        }
                    }
                }
            } else {
                ti.head(true, 0.2f);
                toggleHead(ti.hd, true);
            }
            // The reconnect scheduling below is skipped in these cases: the stream is null, the
            // talk is closed, or the peer is no longer registered in streams or in the audio or
            // video map for its type.
            if (remoteStream == null || ti.close || !streams.containsKey(ti.subsid) ||
                    (TextUtils.equals("a:", getPeerType(payload)) &&
                            !audioPeers.containsKey(ti.subsid)) || (TextUtils.equals("v:",
                    getPeerType(payload)) && !videoPeers.containsKey(ti.subsid))) {
                if (TextUtils.equals("v:", getPeerType(payload))) {//重新创建了Peer
                    // A "v:" peer that was marked for re-creation is rebuilt here, and its entry
                    // is consumed by the remove. The payload must match the stored peer id. The
                    // video mapping is restored from streams before createPeer, so the check in
                    // onAddRemoteStream accepts the new stream.
                    String peerId=mReCreateMap.remove(ti.subsid);
                    if (!TextUtils.isEmpty(peerId)&&TextUtils.equals(payload,peerId)) {
                        videoPeers.put(ti.subsid, streams.get(getSubSid(payload,true)));
                        createPeer(payload);
                        return;
                    }
                }
                return;
            }
        }else {
            // While pushing is paused, losing the local peer is expected. localStreamUrl is
            // cleared so nothing below treats it as a network drop.
            if (isStopPush) {//暂停推流
                localStreamUrl = null;
                return;
            }
            if (payload.startsWith("p:content:")) {//屏幕分享
                // The screen-share "p:content:" peer falls through to reconnect only when
                // cameraCombiner is null or in mode 2. Otherwise it is dropped without retry.
                if (cameraCombiner == null || cameraCombiner.getMode() == 2) {

                } else {
                    return;
                }
            }
        }
        boolean netFlag = false;
        if(mLive.isMeeting()){
            if (TextUtils.equals("p:", getPeerType(payload))) {//本地流
                netFlag = true;
            }
        }else if(!TextUtils.isEmpty(localStreamUrl)||mLive.isModerator()){
            if (TextUtils.equals("p:", getPeerType(payload))) {//本地流
                netFlag = true;
            }
        }else{
            // For a live viewer who is not pushing, our own connection counts as lost only when
            // the removed peer is the "a:" audio peer of our own uid that is still registered.
            TalkInfo talkInfo = getRemoteTalk(getSubSid(payload, true));
            if(talkInfo!=null&&TextUtils.equals(talkInfo.uid,mLive.getUid())
                    &&TextUtils.equals("a:",getPeerType(payload))
                    &&audioPeers.containsValue(getStreamUrl(payload))){
                netFlag=true;
            }
        }
        // Only the first drop of our own stream lowers networkStatus, from 0 to -1, and marks a
        // reconnect. Later removals while already negative leave it alone, so a single re-added
        // stream brings it back to 0.
        if (netFlag && networkStatus >= 0) {
            networkStatus -= 1;
            isReconnecting = true;
        }
        TaskReflex delay = new TaskReflex(this, "onReconnectPeer");
        delay.types(new Class[] { Runnable.class, String.class });
        delay.datas(new Object[] { delay, payload });
        // The retry runs two seconds later through reflection on onReconnectPeer. The task passes
        // itself as the first argument, so the handler can post the same task again.
        TaskDispatcher.post(delay, 2000);
    }

    public void onReconnectPeer(Runnable task, String peer) {
        // Retries stop, and pinging is turned off, once the activity is finishing or a plain live
        // has ended.
        if (main.isFinishing()||(!mLive.isMeeting()&&!mLive.getSession().optBoolean("liveMeeting")
                   &&!mLive.isLiving())) {
            RtcUtil.tryPing(false);
            return;
        }
        if (TextUtils.equals("p:", getPeerType(peer))) {
            if (!mLive.isMeeting() && !mLive.getSession().optBoolean("liveMeeting") &&
                    networkStatus < 0 &&!mLive.getSession().exist("role")) {
                // This uses a post-increment, so the check passes for counts 0 through 3 and the
                // fifth try gives up. Giving up clears localStreamUrl and resets the counter,
                // which stops further retries for the pushed stream. This cap applies only to a
                // plain live audience whose network is down and whose session has no "role".
                if(this.reConnPeerCount++ > 3){
                    localStreamUrl = null;
                    reConnPeerCount=0;
                    return;
                }
            }
        } else {
            String streamUrl = getStreamUrl(peer);
            if (!streams.containsValue(streamUrl) || (TextUtils.equals("a:",
                    getPeerType(peer)) && !audioPeers.containsValue(streamUrl)) ||
                    (TextUtils.equals("v:", getPeerType(peer)) &&
                            !videoPeers.containsValue(streamUrl))) {
                removePeer(peer);
                return;
            }
        }
        // While the ping fails, the same task is posted again every five seconds and
        // RtcUtil.check() is run. The toast shows only when the dropped peer carries our own
        // media.
        if (!RtcUtil.tryPing(true)) {
            boolean netFlag=false;
            if(mLive.isMeeting()){
                if (TextUtils.equals("p:", getPeerType(peer))) {//本地流
                    netFlag = true;
                }
            }else if(!TextUtils.isEmpty(localStreamUrl)||mLive.isModerator()){
                if (TextUtils.equals("p:", getPeerType(peer))) {//本地流
                    netFlag = true;
                }
            }else{
                TalkInfo talkInfo = getRemoteTalk(getSubSid(peer, true));
                if(talkInfo!=null&&TextUtils.equals(talkInfo.uid,mLive.getUid())
                        &&TextUtils.equals("a:",getPeerType(peer))
                        &&audioPeers.containsValue(getStreamUrl(peer))){
                    netFlag=true;
                }
            }
            if(netFlag){
                CommonUtil.toast("当前网络状态不佳");
            }
            RtcUtil.check();
            TaskDispatcher.post(task, 5000);
        } else if (!RtcUtil.containsPeer(peer) && (!TextUtils.equals("p:",
                getPeerType(peer)) || !isStopPush)) {
            createPeer(peer);
        }
    }

    /**
     * This runs off the UI thread. It sends a PUT with action=stop to the link control URL of the
     * audience member and returns the result code wrapped for onCutLinkEnd.
     */
    public Object onCutLinkStart(String audienceId) {
        JsonModal data = new JsonModal(false);
        data.put("action", "stop");
        String url=String.format("%s/link/%s/control?",LiveUtil.getEid(),audienceId);
        url=NetA2Mapper.formatUrl(url,LangUtil.toParams(data.toGeneric()));
        int code=main.getMainHttp().reqCode("live",new String[]{url},new NetReqBody("PUT",null),2);
        return new Object[]{code};
    }

    /**
     * isLock is released whatever the result. Code 1 means no permission, and any other nonzero
     * code is a general failure.
     */
    public void onCutLinkEnd(int code) {
        isLock = false;
        if (code != 0) {
            if (code == 1) {
                CommonUtil.toast("没有权限");
            } else {
                CommonUtil.toast("操作失败");
            }
        }
    }


    protected void onDoubleClickTalkUser() {
        if(selectedUid!=null){
            List<String> list = null;
            // The admins list is read by entering the "admins" modal and then popping back. Admins
            // cannot cut a member who is also an admin, while the moderator can cut anyone.
            if (mLive.getSession().asModal("admins") != null) {
                list = (List<String>) mLive.getSession().toList(String.class);
                mLive.getSession().pop();
            }
            if (mLive.isModerator() || (mLive.isAdmin() && (list==null||!list.contains(selectedUid)))) {
                mLive.openMenu(core, "stop_link", new String[]{mLive.isMeeting()?"移出会议":"断开连线"});
            }
        }
    }

    @Override
    public void onClickGrid(int index, int xCol, int yCol) {
        onDoubleClick(index, xCol, yCol);
    }

    protected void toggleView(boolean show) {
        if (mLive.isMeeting()) {
            core.findViewById(R.id.fl_meeting).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            ivScale.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            mTvTime.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            tvLiving.setVisibility(show&&mLive.isLiving()?View.VISIBLE:View.GONE);
            tvRecord.setVisibility(show&&cameraCombiner!=null&&cameraCombiner.isRecording()?View.VISIBLE:View.GONE);
            if (show) {
                // The meeting toolbar records when it was last shown so it can be hidden later,
                // measured in timeCount units.
                onViewShowTime = timeCount;
            }
        } else {
            core.findViewById(R.id.rl_live).setVisibility(show ? View.VISIBLE :
                    View.INVISIBLE);
            if (mDrawpad != null) {
                mDrawpad.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        }
        ivClose.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        rvChat.setVisibility(!show ? View.INVISIBLE : View.VISIBLE);
        mShowTime = timeCount;
        mAdapter.showMsg();
        onToggleView(show);
    }

    @Override
    public void onTap(MotionEvent event) {
        mInputView.toggleView();
        toggleView(mInputView.isShown());
    }

    @Override
    public void onScale(float scale, float centerX, float centerY) {
        onScaleSpeaker(scale, centerX, centerY);
    }

    @Override
    public void onScroll(float distanceX, float distanceY) {
        onScrollSpeaker(distanceX, distanceY);
    }

}
