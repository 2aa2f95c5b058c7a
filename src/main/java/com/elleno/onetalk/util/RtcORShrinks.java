/*
 * Runs a multi-party call window in which remote members appear as sub-members built from stream
 * status lists, each with at most one audio peer connection. RtcEvent callbacks drop events for
 * known sub-members and pass the rest to the parent presenter's do* methods. onStatusOfStream
 * parses tab-separated status text into talkInfos and two shared maps: streams maps a sub-member
 * to its current stream url, and audioPeers maps it to the url an audio peer was requested for.
 * Peer creation and removal are posted to the RtcUtil thread under "a:"-prefixed ids. onRestore
 * saves state that onInit reads back, and an orientation listener switches camera capture until
 * removeWindow stops it.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.rtc.third.RtcThird;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.webrtc.MediaStream;

public class RtcORShrinks extends TalkXnMultipl3Presenter implements RtcEvent.Callback {
    /** 参与音频数目上限 **/
    private static final int MAX_AUDIO = 20;
    /** 音频类型 **/
    private static final String TYPE_AUDIO = "a:";

    private String localStreamUrl; // 本地的stream地址
    /**
     * Maps a sub-member id (subsid) to the stream url it currently publishes. onStatusOfStream
     * writes it, and getStreamUrl and createPeer read it to resolve and check peer ids.
     */
    private HashMap<String, String> streams;
    /**
     * Maps a subsid to the stream url an audio peer was requested for. Its size is checked against
     * MAX_AUDIO before each new peer.
     */
    private HashMap<String, String> audioPeers;
    /**
     * Only carried through onInit and onRestore here, with no other use in this class.
     */
    private List<String> subStreams;

    private OrientationEventListener orientationEvent;
    /**
     * Stays -1 only until startOrientation sets it from the screen shape. After that, 1 means
     * portrait and 0 means landscape, matching the listener's own labels.
     */
    private int mDirection = -1;

    public RtcORShrinks(WindowManager wm, View mainView, RtcThird third, JsonModal cache) {
        this.init(wm, mainView, cache);
        this.rtcThird = third;

        // Orientation listening starts after rtcThird is assigned, because the delayed task looks
        // up the camera combiner through it.
        this.startOrientation(mainView.getContext());
    }

    @Override
    protected void onInit(JsonModal cache) {
        // Every key is optional. When a map or list key is absent, the field keeps its current
        // value.
        this.localStreamUrl = cache.optString("localStreamUrl");

        if (cache.asModal("streams") != null) {
            // Each pop follows its asModal, so the next key is looked up from the same level as
            // the first one.
            this.streams = (HashMap) cache.toMap(null);
            cache.pop();
        }
        if (cache.asModal("audioPeers") != null) {
            this.audioPeers = (HashMap) cache.toMap(null);
            cache.pop();
        }
        if (cache.asModal("subStreams") != null) {
            this.subStreams = (List) cache.toList(String.class);
            cache.pop();
        }
    }
    //
    // -------- RtcEvent.Callback
    //

    @Override
    public String onSession() {
        return this.getSid();
    }

    @Override
    public boolean onVerify(String remoteId) {
        // Accepts only an exact match with this session id. A null remote id is refused.
        return remoteId != null && remoteId.equals(this.getSid());
    }

    @Override
    public void onUpdate(String eid, int oper, boolean force) {
        // Audio-only talks and events for already known sub-members never reach the parent's
        // update logic.
        if (this.isAudio || this.isSubsid(eid)) {
            return;
        }

        this.doUpdate(eid, oper, force);
    }

    @Override
    public boolean onCallSyn(String eid, String recvId, int count) {
        // The count argument is not used.
        return this.doCallSyn(eid, recvId, false);
    }

    @Override
    public boolean onCallAck(String eid, String name, String status) {
        // An ack that carries a status is refused for a known sub-member, while a null status
        // passes through even for one.
        if (status != null && this.isSubsid(eid)) {
            return false; // 子成员忽略
        }
        // The status codes are rewritten only for eids that end with the local uid. Every other
        // eid keeps its status unchanged.
        if (eid.endsWith(getLocalTalk().uid)) {
            eid = this.getSid(eid); // 本地成员
            if (TextUtils.equals(status, "21")) {
                status = "";
            } else if (TextUtils.equals(status, "22")) {
                status = "14";
            }
        }
        return this.doCallAck(eid, name, status, false);
    }

    @Override
    public void onCallOut(String eid, String msg) {
        if (this.isSubsid(eid)) {
            return; // 子成员忽略
        }
        if (eid.endsWith(getLocalTalk().uid)) {
            eid = this.getSid(eid); // 本地成员
        }
        // When the hangup leaves only the local member, or the local member plus this one,
        // callOutTalk has already torn the window down, so doCallOut is skipped.
        if (this.callOutTalk(this.getSubSid(eid))) {
            return; // 通话已结束
        }
        this.doCallOut(eid, msg);
    }
    /*********************
     * WorkThread-Handler
     ***************************************************************************************/
    @Override
    protected void onStatusOfOthers(int key, String old) {
        switch (key) {
            // Key -10 adds this session id to the given payload, shares it under "payload", and
            // then asks the third-party side for the remote SDP. Every other key is ignored.
            case -10: {
                JsonModal req = new JsonModal(old);
                req.put("sid", this.getSid());
                CoreActivity.getActivity(-1).setShared("payload", req);
                this.rtcThird.callAck("cmd", "reqRemoteSdp");
                break;
            }
        }
    }

    @Override
    protected void onStatusOfStream(String status) {
        // talkInfos entry 0 is treated as the local member; callOutTalk compares it with
        // getLocalTalk().
        String localEid = talkInfos.get(0).uid;
        HashMap<String, Boolean> curSubsids = null;
        boolean isOrder = status.startsWith("@"); // 完整列表，需移除不在其中的流
        if (isOrder) {
            curSubsids = new HashMap<String, Boolean>();
            status = status.substring(1);
        }

        // 每5项一组：分层级数、是否关闭、eid、名称、流地址
        String[] na = status.split("\t");
        // For example, "1\tfalse\tu7\tAnn\ts9" splits into 5 fields, so the loop runs once at i=4.
        // A trailing group of fewer than 5 fields is skipped, and a non-numeric layer field makes
        // parseInt throw.
        int len = na.length;
        HashMap<String, String> newPeers = new HashMap<String, String>();
        for (int i = 4; i < len; i += 5) {
            // The layer count is applied to every entry, including the local one, before the local
            // check.
            int layer = Integer.parseInt(na[i - 4]);
            boolean delst = Boolean.parseBoolean(na[i - 3]);
            String eid = na[i - 2];
            String name = na[i - 1];
            String stream = na[i];

            // 设置分层级数
            OneRtc.setLayerCount(this.rtcThird, stream, layer);

            // Local entries only move localStreamUrl. A delete clears it only when it names the
            // url currently held, so a stale delete cannot drop a newer stream.
            if (TextUtils.equals(localEid, eid)) {
                // 本地流
                if (delst) {
                    if (TextUtils.equals(stream, this.localStreamUrl)) {
                        this.localStreamUrl = null;
                    }
                } else {
                    // 设置本地流
                    this.localStreamUrl = stream;
                }
                continue;
            }

            // An unknown eid gets a new TalkInfo, appended to talkInfos, whose subsid comes from
            // genSub(localEid, eid).
            TalkInfo talk = this.getRemoteTalkByUid(eid);
            if (talk == null) {
                talk = new TalkInfo();
                talk.name = name;
                talk.uid = eid;
                talk.subsid = this.genSub(localEid, eid);
                talk.audio = this.isAudioTalk(talk.subsid);
                talkInfos.add(talk);
            }
            String subsid = talk.subsid; // 子成员ID

            // 更新状态
            if (curSubsids != null) {
                // Records every subsid seen in a full list so the pruning pass after the loop
                // keeps it.
                curSubsids.put(subsid, true);
            }

            // 移除子成员
            if (delst) {
                // 尝试 移除音频连接
                String peerId = this.getPeerId(TYPE_AUDIO, stream, subsid);
                // The removal is posted whether or not the maps still hold this stream.
                this.removePeer(peerId);
                // 移除音频流，保存音频连接
                if (this.streams.containsKey(subsid)) {
                    String oldId = this.streams.get(subsid);
                    if (TextUtils.equals(stream, oldId)) { // 忽略归属其他音频流的成员
                        this.streams.remove(subsid);
                        // The member leaves talkInfos only when the deleted stream is the one
                        // stored for it.
                        talkInfos.remove(talk);
                    }
                }
                if (this.audioPeers.containsKey(subsid)) {
                    String oldId = this.audioPeers.get(subsid);
                    if (TextUtils.equals(stream, oldId)) {
                        this.audioPeers.remove(subsid); // 移除音频关联
                    }
                }
                continue;
            }

            // 移除旧的音频
            if (this.streams.containsKey(subsid)) {
                // Uses the stored url for this sub-member, because a subsid contains no "@" form.
                String old = this.getStreamUrl(subsid);
                if (TextUtils.equals(stream, old)) {
                    // When the url is unchanged, the member is not put into newPeers, so no second
                    // peer is requested for it.
                    continue;
                }

                // 移除旧的音频连接
                String peerId = this.getPeerId(TYPE_AUDIO, old, subsid);
                this.removePeer(peerId);
                if (this.audioPeers.containsKey(subsid)) {
                    String oldId = this.audioPeers.get(subsid);
                    if (TextUtils.equals(old, oldId)) {
                        this.audioPeers.remove(subsid);
                    }
                }
            }
            this.streams.put(subsid, stream); // 修改音频流
            newPeers.put(subsid, stream); // 尝试新建音频连接
        }

        // 移除不在新列表中的音频流
        if (curSubsids != null) {
            // Goes through the iterator so entries can be removed during the walk without a
            // ConcurrentModificationException.
            Iterator<String> et = this.streams.keySet().iterator();
            while (et.hasNext()) {
                String subsid = et.next();
                if (curSubsids.containsKey(subsid)) {
                    continue;
                }
                // 尝试删除音频回传连接
                String peerId = this.getPeerId(TYPE_AUDIO, subsid, subsid);
                this.removePeer(peerId);
                // The mapping is dropped only after the peer id is built, because getStreamUrl
                // resolves the subsid through streams. Without the mapping, the id would contain
                // the subsid in place of the url.
                et.remove(); // 移除流
                this.audioPeers.remove(subsid); // 移除音频关联
            }
        }
        // 新建音频回传连接
        for (Map.Entry<String, String> entry : newPeers.entrySet()) {
            String subsid = entry.getKey();
            String stream = entry.getValue();
            // Once 20 audio peers are recorded, the remaining newPeers entries get no peer in this
            // pass.
            if (this.audioPeers.size() >= MAX_AUDIO) {
                break; // 数目达到上限，忽略
            }
            // Skips only when the subsid already has an entry and the url occurs among any of
            // audioPeers' values.
            if (this.audioPeers.containsKey(subsid) && this.audioPeers.containsValue(stream)) {
                continue; // 该音频回传连接已存在
            }
            // The entry is recorded before the peer is posted, so it counts toward MAX_AUDIO at
            // once.
            this.audioPeers.put(subsid, stream);

            String peerId = this.getPeerId(TYPE_AUDIO, stream, subsid);
            this.createPeer(peerId); // 新建音频回传连接
        }
    }

    @Override
    public void onCallStatus(int key, String value) {
        this.doCallStatus(key, value);
    }

    @Override
    public void onLocalStream(MediaStream localStream) {
    }

    @Override
    public void onAddRemoteStream(MediaStream stream, String peerId) {
        // Any added remote stream refreshes the window. The peer id is not used.
        this.updateStartedWindow();
    }

    @Override
    public void onRemoveRemoteStream(MediaStream stream, String peerId) {
        this.doRemoveRemoteStream(peerId);
    }

    @Override
    protected void initRender() {
        // Posted through TaskDispatcher rather than run inline.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                RtcUtil.onResume();
            }
        });
    }

    @Override
    protected void onRestore(JsonModal cache) {
        super.onRestore(cache);

        // Writes under the same keys that onInit reads.
        cache.put("localStreamUrl", this.localStreamUrl);
        cache.put("streams", this.streams);
        cache.put("audioPeers", this.audioPeers);
        cache.put("subStreams", this.subStreams);
    }

    @Override
    protected void removeWindow() {
        super.removeWindow();
        // Stops the sensor listener after the parent has removed the window. callOutTalk relies on
        // this when it ends the call.
        this.stopOrientation();
    }

    @Override
    protected String getThirdPage() {
        return "AuxiTalksORPage";
    }

    @Override
    protected TalkInfo getRemoteTalk(String subsid) {
        // Falls back to a uid lookup, so callers may pass either a subsid or a uid.
        TalkInfo talk = super.getRemoteTalk(subsid);
        if (talk == null) {
            // 增加查询uid功能
            talk = this.getRemoteTalkByUid(subsid);
        }
        return talk;
    }

    @Override
    protected String getSubName(String streamUrl) {
        int len = talkInfos.size();
        String name = "成员";
        // Starts at index 1 to skip the local member. A url ending with a member's subsid or uid
        // yields that member's name, and the name falls back to "成员" when nothing matches.
        for (int i = 1; i < len; i++) {
            TalkInfo ti = talkInfos.get(i);
            if (ti.subsid != null) {
                if (streamUrl.endsWith(ti.subsid) || streamUrl.endsWith(ti.uid)) {
                    name = ti.name;
                    break;
                }
            }
        }
        return name;
    }
    //
    // -------- RtcORShrinks
    //

    private boolean isSubsid(String eid) {
        String sid = this.getSubSid(eid);
        // Calls the parent lookup directly, so the uid fallback of the override does not apply
        // here.
        TalkInfo ti = super.getRemoteTalk(sid);
        return ti != null;
    }

    /** 返回 streamUrl **/
    private String getStreamUrl(String typeUrl) {
        // A peer id such as "a:s9@x1" yields "s9", because the two-character type prefix and
        // everything from "@" are cut. Without "@", a known subsid maps to its stored url, and any
        // other text is returned unchanged.
        int i = typeUrl.indexOf("@");
        if (i != -1) {
            typeUrl = typeUrl.substring(2, i);
        } else {
            if (this.streams.containsKey(typeUrl)) {
                typeUrl = this.streams.get(typeUrl);
            }
        }
        return typeUrl;
    }

    private void createPeer(final String peerId) {
        // The request is dropped when its url no longer matches the one stored for its sub-member,
        // because the stream changed after the peer was queued.
        String subSid = this.getSubSid(peerId);
        if (this.streams.containsKey(subSid)) {
            String stream = this.getStreamUrl(peerId);
            String oldString = this.streams.get(subSid);
            if (!TextUtils.equals(stream, oldString)) {
                return;
            }
        }
        RtcUtil.post(new Runnable() {
            @Override
            public void run() {
                JsonModal wsjm = new JsonModal(false);
                wsjm.put("from", peerId);
                wsjm.put("type", "init");
                // An "init" message whose "from" is the peer id is fed into RtcUtil as if it came
                // from the peer.
                RtcUtil.runPeerMessage(wsjm.toGeneric());
            }
        });
    }

    private void removePeer(final String peerId) {
        RtcUtil.post(new Runnable() {
            @Override
            public void run() {
                RtcUtil.removePeer(peerId);
            }
        });
    }

    /**
     * Builds "a:" + url + "@" + subsid, leaving out the suffix for an empty subsid. Because
     * streamUrl goes through getStreamUrl, a subsid or a full peer id also resolves to its url.
     */
    private String getPeerId(String type, String streamUrl, String subSid) {
        StringBuilder sb = new StringBuilder();
        sb.append(type);
        sb.append(this.getStreamUrl(streamUrl));
        if (!TextUtils.isEmpty(subSid)) {
            sb.append("@").append(subSid);
        }
        return sb.toString();
    }

    protected boolean callOutTalk(String sid) {
        // 仅剩本地成员或指定成员时结束通话
        boolean callOut = false;
        // With no sid, the call ends whenever the first entry is the local talk object, regardless
        // of list size. The check compares identity, not equality.
        if (TextUtils.isEmpty(sid)) {
            if (talkInfos.get(0) == getLocalTalk()) {
                callOut = true;
            }
        } else {
            int len = talkInfos.size();
            // With a sid, the call ends only when the list is the local member plus that uid, or
            // the local member alone.
            if (len == 2) {
                if (talkInfos.get(0) == getLocalTalk() && TextUtils.equals(talkInfos.get(1).uid, sid)) {
                    callOut = true;
                }
            } else if (len == 1) {
                if (talkInfos.get(0) == getLocalTalk()) {
                    callOut = true;
                }
            }
        }
        if (callOut) {
            // Teardown order: destroy and clear the combiner, detach the third-party view, unbind,
            // remove the window (which also stops orientation), then notify the user.
            CameraCombiner combiner = OneRtc.getCameraCombiner(rtcThird);
            if (combiner != null) {
                combiner.onDestroy();
                OneRtc.setCameraCombiner(rtcThird, null);
            }
            rtcThird.shrinks(null);
            rtcThird.unbind();
            this.removeWindow();
            CommonUtil.toast("通话已结束");
        }
        return callOut;
    }

    /** 监听屏幕的角度改变 **/
    private void startOrientation(final Context context) {
        // Runs 1000 ms later, and only when no listener exists and the camera combiner is in mode
        // 2.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // 开启监听角度变化
                if (orientationEvent == null && context != null) {
                    final CameraCombiner cc = OneRtc.getCameraCombiner(rtcThird);
                    if (cc == null || cc.getMode() != 2) {
                        return;
                    }
                    orientationEvent = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
                        @Override
                        public void onOrientationChanged(int orientation) {
                            int direction = mDirection;
                            // Angles within 5° of 0 or 180, and ORIENTATION_UNKNOWN (-1), give
                            // portrait. Angles within 5° of 90 or 270 give landscape, and the rest
                            // keep the last direction, so 88 gives 0, 178 gives 1 and 45 changes
                            // nothing.
                            if (orientation >= 5 && orientation <= 355
                                    && (orientation <= 175 || orientation >= 185)) {
                                if (orientation > 85 && orientation < 95 || orientation > 265
                                        && orientation < 275) {
                                    direction = 0; // 横屏
                                }
                            } else {
                                direction = 1; // 竖屏
                            }
                            // Capture is switched only when the direction actually changes.
                            if (direction != mDirection) {
                                cc.changeCapture();
                                mDirection = direction;
                            }
                        }
                    };
                    orientationEvent.enable();
                }
            }
        }, 1000);
        // 按屏幕宽高设置初始方向
        CoreActivity main = CoreActivity.getActivity(0);
        // The direction is set at once from the screen shape, before the delayed listener exists.
        // A square screen counts as portrait.
        int w = main.getScreenWidth();
        int h = main.getScreenHeight();
        if (w <= h) {
            this.mDirection = 1;
        } else {
            this.mDirection = 0;
        }
    }

    public void stopOrientation() {
        // The field is cleared so that a later startOrientation can register a new listener.
        if (this.orientationEvent != null) {
            this.orientationEvent.disable();
            this.orientationEvent = null;
        }
    }
}
