/*
 * Drives a multi-party talk window: RtcEvent.Callback events are forwarded to
 * TalkXnMultipl3Presenter helpers with the flag false. It also keeps a grid of remote participant
 * pids. A tab-separated roster from stream status creates or updates TalkInfo entries. updateGrid
 * then compares the first gridCount-1 remote pids with the last published grid. Only when they
 * differ does it store the new grid under the shared "payload" key and send a "layout" command
 * through rtcThird. onInitRender builds the grid once rendering starts.
 */
package com.elleno.onetalk.util;

import android.view.View;
import android.view.WindowManager;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.rtc.third.RtcThird;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;

import java.util.Arrays;

import org.webrtc.MediaStream;

public class RtcXYShrinks extends TalkXnMultipl3Presenter implements RtcEvent.Callback {

    /**
     * Number of grid slots; because entry 0 of talkInfos is excluded, at most gridCount-1 remote
     * users fill it.
     */
    private int gridCount = 4;
    /**
     * Last grid published; created all zeros on first use, so an empty first grid triggers no
     * layout command.
     */
    private int[] talkGrid = null;

    public RtcXYShrinks(WindowManager window, View main, RtcThird tpw, JsonModal layout) {
        init(window, main, layout);
        rtcThird = tpw;
    }

    public String onSession() {
        return getSid();
    }

    public boolean onVerify(String topic) {
        return (topic != null && topic.equals(getSid()));
    }

    public void onUpdate(String topic, int type, boolean init) {
        doUpdate(topic, type, init);
    }

    public boolean onCallSyn(String user, String uid, int pid) {
        return doCallSyn(user, uid, false);
    }

    public boolean onCallAck(String uid, String su, String session) {
        return doCallAck(uid, su, session, false);
    }

    public void onCallOut(String uid, String session) {
        doCallOut(uid, session);
    }

    public void onCallStatus(int code, String info) {
        doCallStatus(code, info);
    }

    @Override
    protected void onStatusOfStream(String info) {
        updateRoster(info);
    }

    @Override
    protected void onStatusOfOthers(int flag, String info) {
        // Only flag 1003 is acted on; any other flag is ignored.
        switch (flag) {
            case 1003:
                JsonModal data = (JsonModal) CoreActivity.getAppShared("payload", true);
                updateRoster(data);
                break;
        }
    }

    public void onLocalStream(MediaStream stream) {

    }

    public void onLocalStream() {

    }

    public void onAddRemoteStream(MediaStream stream, String subsid) {

    }

    public void onAddRemoteStream(String subsid) {
        updateStartedWindow();
    }

    public void onRemoveRemoteStream(MediaStream stream, String subsid) {

    }

    /**
     * The roster holds records of four tab-separated fields: num, name, uid, pid. i steps to each
     * pid, and a trailing incomplete record is skipped. For example,
     * "100\tAnn\tu1\t7\t101\tBob\tu2\t8" gives i=3 for (100, Ann, u1, 7) and i=7 for (101, Bob,
     * u2, 8).
     */
    private void updateRoster(String roster) {
        // talkInfos must already hold the local user at index 0; that user's own record is skipped
        // by uid.
        String uid = talkInfos.get(0).uid;
        String na[] = roster.split("\t");
        for(int i = 3; i < na.length; i += 4) {
            if (uid.equals(na[i - 1])) continue;
            // Entries are matched by num, so a known number only has its uid refreshed, while an
            // unknown one gets a new TalkInfo with a generated subsid.
            TalkInfo ti = getRemoteTalkByNum(na[i - 3]);
            if(ti == null) {
                Logger.t("RtcThird", "new roster user: " + na[i - 1], Logger.LEVEL_INFO);
                ti = new TalkInfo();
                ti.num = na[i - 3];
                ti.name = na[i - 2];
                ti.uid = na[i - 1];
                ti.subsid = genSub(na[i - 1], uid);
                ti.audio = isAudioTalk(ti.subsid);
                talkInfos.add(ti);
            } else {
                ti.uid = na[i - 1];
            }
            // parseInt throws NumberFormatException on a non-numeric pid, which aborts the
            // remaining records and the grid update.
            ti.pid = Integer.parseInt(na[i]);
            Logger.t("RtcThird", "roster [" + ti.pid + "] " + ti.name + " " + ti.num, Logger.LEVEL_INFO);
        }
        updateGrid();
    }

    private void updateRoster(JsonModal info) {
        if(info == null || info.length() == 0);
    }

    /**
     * Fills pa from talkInfos[1..min-1]; unused slots stay 0 and null. With gridCount 4 and three
     * entries, pa becomes [pid1, pid2, 0, 0].
     */
    private void updateGrid() {
        if(talkGrid == null) {
            talkGrid = new int[gridCount];
        }
        int pa[] = new int[gridCount];
        String na[] = new String[gridCount];
        int min = Math.min(gridCount, talkInfos.size());
        for(int i = 1; i < min; i ++) {
            TalkInfo ti = talkInfos.get(i);
            pa[i - 1] = ti.pid;
            na[i - 1] = ti.name;
        }
        Logger.t("RtcThird", "layout user: " + Arrays.toString(na) + " / " + Arrays.toString(pa));
        // Arrays.equals compares contents, so an unchanged set of pids in the same order sends no
        // command; reordering does.
        if(!Arrays.equals(pa, talkGrid)) {
            talkGrid = pa;
            // The grid is stored in the shared "payload" slot before the layout command goes out.
            CoreActivity.setAppShared("payload", talkGrid);
            rtcThird.callAck("cmd", "layout");
        }
    }

    public void onRemoveRemoteStream(String subsid) {
        doRemoveRemoteStream(subsid);
    }

    @Override
    protected void onInitRender() {
        updateGrid();
    }

    @Override
    protected String getThirdPage() {
        return "AuxiTalksXYPage";
    }

}
