/*
 * Drives the small floating window of a multi-party call. init reads the call state from a
 * JsonModal, sets the status icon and starts the ring alert while the call is unanswered. The
 * doCall* and doUpdate handlers keep talkInfos, the per-member list, in step with signaling
 * messages whose addresses take the form session@subsid. restore packs the same state back into a
 * JsonModal and reopens the full call page through RtcUtil, while close defers onClose, which
 * subclasses override to release resources.
 */
package com.elleno.onetalk.util;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxPort;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.EasyScrollEvent;

import java.util.ArrayList;
import java.util.HashMap;

public class TalkXnMultiplePresenter extends TalkXnBasePresenter {

    /**
     * One entry per member. Remote entries are appended as call messages introduce them, and their
     * audio and close flags are changed in place.
     */
    protected ArrayList<TalkInfo> talkInfos;
    /**
     * Subsids whose status arrived before the member was known; each entry is consumed by
     * isAudioTalk.
     */
    protected HashMap<String, Boolean> talkAudios;
    /**
     * Set by updateStartedWindow so the answered icon and start time are applied only once.
     */
    protected boolean mAccepted;

    /**
     * The view must be a ViewGroup whose first child is an ImageView, and an AuxiLayout in video
     * mode. isAnswered defaults to true when the key is missing, so only calls explicitly marked
     * unanswered ring.
     */
    protected void init(WindowManager window, View view, JsonModal data) {
        this.window = window;
        this.view = view;

        event = new EasyScrollEvent(this, true);
        view.setOnTouchListener(event);

        sid = data.optString("sid");
        // talkInfos is filled only when a "users" modal is present; the lookup methods below
        // expect it to be set.
        if(data.asModal("users") != null) {
            talkInfos = (ArrayList) data.toList(TalkInfo.class);
            data.pop();
        }
        isSyn = data.optBoolean("isSyn");
        isAudio = data.optBoolean("isAudio");
        isAnswered = data.optBoolean("isAnswered", true);
        millis = data.optLong("millis");
        appsid = data.optString("appsid");
        session = data.optModal("session");

        // Subclass hook, run after the fields are read but before the icon is chosen.
        onInit(data);

        if(isAudio == false) {
            AuxiLayout agent = (AuxiLayout) view;
            agent.setAgency(this);
        }

        ImageView image = getImage();
        // Icon choice: an answered call gets talk_shrink_on; otherwise a sync call gets
        // talk_shrink_in, and anything else gets talk_shrink_out.
        int stat = R.drawable.talk_shrink_out;
        if (isAnswered) {
            stat = R.drawable.talk_shrink_on;
        } else if (isSyn) {
            stat = R.drawable.talk_shrink_in;
        }
        image.setImageResource(stat);

        if(isAnswered == false) startCallAlert();
    }

    protected void onInit(JsonModal data) {}

    protected ImageView getImage() {
        ViewGroup parent = (ViewGroup)view;
        return (ImageView) parent.getChildAt(0);
    }

    protected void updateStartedWindow() {
        // Acts only on the first call. The icon change and millis reset are posted through
        // TaskDispatcher, so millis restarts when the post runs, not when this method was called.
        if(mAccepted == false) {
            mAccepted = true;
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    ImageView image = getImage();
                    image.setImageResource(R.drawable.talk_shrink_on);
                    millis = System.currentTimeMillis();
                }
            });
        }
    }

    /**
     * The local user is the first entry with no subsid; returns null if there is none.
     */
    protected TalkInfo getLocalTalk() {
        int count = talkInfos.size();
        for(int i=0; i<count; i++) {
            TalkInfo talkInfo = talkInfos.get(i);
            if(talkInfo.subsid == null) return talkInfo;
        }
        return null;
    }

    /**
     * Starts at index 1, so the entry at index 0 is never matched. Returns null when no subsid
     * matches; subsid itself must not be null.
     */
    protected TalkInfo getRemoteTalk(String subsid) {
        int count = talkInfos.size();
        for(int i=1; i<count; i++) {
            TalkInfo talkInfo = talkInfos.get(i);
            if(subsid.equals(talkInfo.subsid)) return talkInfo;
        }
        return null;
    }

    protected TalkInfo getRemoteTalkByUid(String uid) {
        int count = talkInfos.size();
        for(int i=1; i<count; i++) {
            TalkInfo talkInfo = talkInfos.get(i);
            if(uid.equals(talkInfo.uid)) return talkInfo;
        }
        return null;
    }

    /**
     * Entries with no num are skipped; num itself must not be null.
     */
    protected TalkInfo getRemoteTalkByNum(String num) {
        int count = talkInfos.size();
        for(int i=1; i<count; i++) {
            TalkInfo talkInfo = talkInfos.get(i);
            if(talkInfo.num == null) continue;
            if(num.equals(talkInfo.num)) return talkInfo;
        }
        return null;
    }

    /**
     * Session part of sid: "abc@s1" gives "abc", and a sid without '@' is returned whole.
     */
    protected String getSid() {
        int i = sid.indexOf('@');
        return (i == -1) ? sid : sid.substring(0, i);
    }

    protected String getSid(String payload) {
        int i = payload.indexOf('@');
        return (i != -1) ? payload.substring(0, i) : payload;
    }

    /**
     * Returns the text after the first '@', so "abc@s1" gives "s1". Without an '@' the whole
     * payload comes back, the same result as getSid(payload).
     */
    protected String getSubSid(String payload) {
        int i = payload.indexOf('@');
        return (i != -1) ? payload.substring(i + 1) : payload;
    }

    /**
     * Matches by suffix, so the payload need not be split first. When no remote member matches,
     * the fixed fallback label is returned.
     */
    protected String getSubName(String payload) {
        int count = talkInfos.size();
        for(int i=1; i<count; i++) {
            TalkInfo talkInfo = talkInfos.get(i);
            if(talkInfo.subsid == null) continue;
            if(payload.endsWith(talkInfo.subsid)) return talkInfo.name;
        }
        return "成员";
    }

    /**
     * Orders the pair before hashing so both sides derive the same key: ("a","b") and ("b","a")
     * both hash "b:a".
     */
    protected String genSub(String subsid1, String subsid2) {
        String text;
        if(subsid1.compareTo(subsid2) > 0) {
            text = subsid1 + ":" + subsid2;
        } else {
            text = subsid2 + ":" + subsid1;
        }
        return LangUtil.toSHA1(text.getBytes());
    }

    protected void cacheAudioTalk(String subsid) {
        if(talkAudios == null) talkAudios = new HashMap<>();
        talkAudios.put(subsid, true);
    }

    /**
     * Reads and removes in one step, so a cached flag answers true once and false afterwards.
     */
    protected boolean isAudioTalk(String subsid) {
        return talkAudios != null && talkAudios.remove(subsid) != null;
    }

    protected void onClose(){}

    /**
     * onClose runs through TaskDispatcher after a delay of 100 rather than inline.
     */
    protected void close() {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                onClose();
            }
        }, 100);
    }

    @Override
    protected void restore() {
        // With no activity to host the full call page, the call is closed instead of restored.
        CoreActivity top = CoreActivity.getActivity(-1);
        if(top == null) {
            close(); return;
        }
        JsonModal data = new JsonModal(false);
        if(isSyn) data.put("syn", true);
        data.put("users", talkInfos);
        data.put("payload", this.sid);
        data.put("isAudio", isAudio);
        data.put("isAnswered", isAnswered);
        data.put("millis", millis);
        data.put("appsid", appsid);
        data.put("session", session);
        // isShrink is always true here. onRestore runs last so subclasses can add or replace keys
        // before RtcUtil.open.
        data.put("isShrink", true);
        onRestore(data);

        AjwxPort port = top.baseLayout.getWebParent();
        RtcUtil.open(port, data);
    }

    protected void onRestore(JsonModal data) {
    }

    /**
     * Ignored in audio calls. A known member gets audio set to whether status is 1. For an unknown
     * member only status 1 is remembered, via cacheAudioTalk, and it is applied when
     * doCallNew(from, user, isMember) adds that member.
     */
    protected void doUpdate(String from, int status, boolean isMember) {
        if(isAudio) return;
        TalkInfo talkInfo = getRemoteTalk(getSubSid(from));
        if(talkInfo != null) {
            boolean haveCam = status == 1;
            if(haveCam != talkInfo.audio) {
                talkInfo.audio = !talkInfo.audio;
            }
        }
        else if(status == 1) {
            cacheAudioTalk(getSubSid(from));
        }
    }

    /**
     * Returns false and touches nothing when from belongs to another session. Otherwise it
     * registers the members listed in name and sends acks.
     */
    protected boolean doCallSyn(String from, String name, boolean isMember) {
        String session = getSid();
        if(session.equals(getSid(from)) == false) return false;
        ArrayList<String> ackList = new ArrayList<>();
        doCallNew(from, name, ackList, isMember);
        if(isCallSyn(from)) {
            doCallSyn(from, ackList);
        }
        return true;
    }

    /**
     * When the sender is already known, this only clears its close flag, and ackList stays empty.
     * Otherwise each complete triple adds its subsid to ackList, plus a TalkInfo for members, and
     * a trailing partial triple is ignored. Only the sender's subsid is looked up, so listed
     * entries are appended without a duplicate check.
     */
    protected void doCallNew(String from, String user, ArrayList<String> ackList, boolean isMember) {
        TalkInfo talkInfo = getRemoteTalk(getSubSid(from));
        if(talkInfo == null) {
            // entries come in triples: name, uid, subsid
            String[] list = user.split("\t");
            for(int i=2; i<list.length; i+=3) {
                if(ackList != null) ackList.add(list[i]);
                if(isMember) {
                    talkInfo = new TalkInfo();
                    talkInfo.name = list[i - 2];
                    talkInfo.uid = list[i - 1];
                    talkInfo.subsid = list[i];
                    talkInfos.add(talkInfo);
                }
            }
        }
        else talkInfo.close = false;
    }

    protected boolean isCallSyn(String from) {
        return true;
    }

    /**
     * Acks the sender, then every ackList entry after the first as session@subsid. For example,
     * ackList [s1, s2] with sid "abc@x" acks from and then "abc@s2".
     */
    protected void doCallSyn(String from, ArrayList<String> ackList) {
        onSendAck(from);
        if(ackList != null && ackList.size() > 1) {
            String subsid = getSid();
            for(int i=1; i<ackList.size(); i++ ) {
                onSendAck(subsid + "@" + ackList.get(i));
            }
        }
    }

    protected void onSendAck(String from) {
        RtcUtil.callAck(from, null);
    }

    /**
     * A null payload means the ack was accepted. New members are added when user is given; the
     * first accept stops the ring and calls onAnsweredFirst, later ones call onAnsweredAgain, and
     * the method returns true. Any other payload shows a toast naming the sender, with one message
     * per known code and one for the rest, and returns false without changing state.
     */
    protected boolean doCallAck(String from, String user, String payload, boolean isMember) {
        if(payload == null) {
            if(user != null) doCallNew(from, user, isMember);
            if(isAnswered) {
                onAnsweredAgain(from, user, payload);
            }
            else {
                isAnswered = true;
                stopCallAlert();
                onAnsweredFirst(from, user, payload);
            }
            return true;
        }
        if(TextUtils.equals(payload, "21")) {
            CommonUtil.toast(getSubName(from) + "已挂断");
        }
        else if(TextUtils.equals(payload, "22")) {
            CommonUtil.toast(getSubName(from) + "已拒绝");
        }
        else if(TextUtils.equals(payload, "23")) {
            CommonUtil.toast(getSubName(from) + "繁忙中");
        }
        else {
            CommonUtil.toast(getSubName(from) + "不在线");
        }
        return false;
    }

    /**
     * Like the four-argument version, but with no ack list. Non-members are skipped entirely, and
     * each new entry's audio flag is seeded from the cache that doUpdate fills.
     */
    protected void doCallNew(String from, String user, boolean isMember) {
        TalkInfo talkInfo = getRemoteTalk(getSubSid(from));
        if(talkInfo == null) {
            if(isMember == false) return;
            String[] list = user.split("\t");
            for(int i=2; i<list.length; i+=3) {
                talkInfo = new TalkInfo();
                talkInfo.name = list[i - 2];
                talkInfo.uid = list[i - 1];
                talkInfo.subsid = list[i];
                talkInfo.audio = isAudioTalk(list[i]);
                talkInfos.add(talkInfo);
            }
        }
        else talkInfo.close = false;
    }

    protected void onAnsweredFirst(String from, String user, String payload) {}
    protected void onAnsweredAgain(String from, String user, String payload) {}

    protected void doCallOut(String from, String payload) {
        CommonUtil.toast(getSubName(from) + "已挂断");
    }

    /**
     * Status -1 is ignored; 0, 1, -5 and -6 go to overridable hooks; -2 shows a failure toast; any
     * other status goes to onStatusOfOthers.
     */
    protected void doCallStatus(int status, String payload) {
        switch (status) {
            case -1:
                break;
            case 0:
                onStatusOfConnecting();
                break;
            case 1:
                onStatusOfConnected();
                break;
            case -2:
                CommonUtil.toast("通话连接失败");
                break;
            case -5:
                onStatusOfReconnect(payload);
                break;

            case -6:
                onStatusOfStream(payload);
                break;

            default:
                onStatusOfOthers(status, payload);
        }
    }

    protected void onStatusOfConnecting() {
        CommonUtil.toast("通话正在连接");
    }

    protected void onStatusOfConnected() {
        CommonUtil.cancelToast();
    }

    protected void onStatusOfReconnect(String payload) {

    }

    protected void onStatusOfStream(String subsid) {

    }

    protected void onStatusOfOthers(int status, String payload) {

    }

    /**
     * The toast is shown in every mode; only video calls also clear the member's audio flag.
     */
    protected void doRemoveRemoteStream(String from) {
        CommonUtil.toast(getSubName(from) + "已挂断");
        if(isAudio) return;
        TalkInfo talkInfo = getRemoteTalk(getSubSid(from));
        if(talkInfo != null) {
            talkInfo.audio = false;
        }
    }

}
