/*
 * Connects the RtcThird call framework to the Nemo SDK. Static methods move a shared availability
 * state from unchecked to supported, configure the SDK, log in, and report the outcome to the
 * worker through callReady. One instance, kept in the static xyLink, places and answers calls and
 * renders remote video into a VideoGroup. SDK events are turned into callWorker notifications.
 * Extra commands arrive through callAck("cmd", ...) and exchange their arguments and results
 * through the "payload" slot of CoreActivity's app-shared store. Several SDK internals are read or
 * written by reflection.
 */
package com.elleno.talk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.log.L;
import android.log.LogLevel;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valvirex.module.call.data.NewStatisticsInfo;
import com.valvirex.module.call.data.SDKLayoutInfo;
import com.valvirex.sdk.model.AICaptionInfo;
import com.valvirex.sdk.model.AIParam;
import com.valvirex.sdk.model.ConfMgmtState;
import com.valvirex.sdk.model.InOutMeetingInfo;
import com.valvirex.sdk.otf.ConnectNemoCallback;
import com.valvirex.sdk.otf.LoginResponseData;
import com.valvirex.sdk.otf.MakeCallResponse;
import com.valvirex.sdk.otf.NemoReceivedCallListener;
import com.valvirex.sdk.otf.NemoSDK;
import com.valvirex.sdk.otf.NemoSDKListener;
import com.valvirex.sdk.otf.Roster;
import com.valvirex.sdk.otf.RosterWrapper;
import com.valvirex.sdk.otf.Settings;
import com.valvirex.sdk.otf.Speaker;
import com.valvirex.sdk.otf.VideoInfo;
import com.valvirex.sdk.otf.VideoStreamInfo;
import com.valvirex.sdk.otf.WhiteboardChangeListener;
import com.elleno.app.CoreActivity;
import com.elleno.rtc.third.RtcLayout;
import com.elleno.rtc.third.RtcThird;
import com.elleno.talk.whiteboard.view.WhiteBoardCell;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import vulture.module.call.nativemedia.NativeDataSourceManager;

/**
 * The instance fields ready, shrink and videoGroup carry state from one lifecycle call to the
 * next. The static xyLink points at the instance that SDK events should reach; clear and onDestroy
 * set it to null, and any callback that checks it then skips its per-instance work.
 */
@TargetApi(11)
public class XYLink extends RtcThird {

    /**
     * Runs the capability check only while available is 0. It sets -1 before testing, so a failed
     * check stays at -1 and later calls return false without logging again. A passing check sets 1
     * and starts configuration. Once the state is non-zero, the result is true unless it is -1.
     */
    public static boolean checkRtc(Context context) {
        if (available == 0) {
            available = -1;
            // API level 23 is the lowest level accepted. Below it the state stays at -1 until
            // releaseRtc, which only acts on positive states.
            if (Build.VERSION.SDK_INT < 23) {
                Logger.t("RtcThird", "SDK version is low for xylink", Logger.LEVEL_WARN);
                return false;
            }
            available = 1;
            startRtc(context);
            return true;
        }
        return available != -1;
    }

    /**
     * Dispatches on available and on the instance's ready flag. In state 1 it configures the first
     * time, before any instance exists, or again when the instance has ready 0. In state 2 (logged
     * in) it repeats a successful onThirdReady for an instance that has not had one, and also for
     * a shrunk instance already at 2. In state 0 it reruns checkRtc for an instance still at ready
     * 0.
     */
    public static void startRtc(Context context) {
        if (available == 1) {
            // With no instance yet, config still runs. callReady later finds xyLink null, so it
            // only releases configLock, and login's success still sets available to 2.
            if (xyLink == null) {
                Logger.t("RtcThird", "xylink:" + NemoSDK.getInstance().version() + " is supported!");
                config(context);
            } else if (xyLink.ready == 0) {
                // A ready value of 1 marks configuration as started for this instance, so the next
                // startRtc does not configure again. callReady later replaces it with 2 or -1.
                xyLink.ready = 1;
                config(context);
            }
        } else if  (available == 2 && xyLink != null) {
            if (xyLink.ready == 0) {
                callReady(2, true);
            } else if (xyLink.ready == 2) {
                // An unshrunk instance already at ready 2 gets no repeat notice. A shrunk one is
                // told again, because its VideoGroup and call are kept alive across render cycles.
                if (xyLink.shrink) {
                    callReady(2, true);
                }
            }
        } else if (available == 0 && xyLink != null) {
            if (xyLink.ready == 0) {
                checkRtc(context);
            }
        }
    }

    /**
     * Acts only when logged in (state 2). It logs out and detaches both SDK listeners, then drops
     * back to 1 so that startRtc can configure and log in again.
     */
    public static void closeRtc(Context context) {
        if (available == 2) {
            available = 1;
            NemoSDK tk = NemoSDK.getInstance();
            tk.logout();
            tk.setNemoReceivedCallListener(null);
            tk.setNemoSDKListener(null);
        }
    }

    /**
     * Logs out first when logged in, then shuts the SDK down and resets the state to 0, so the
     * next checkRtc repeats the full check. A state of -1 is not positive, so it is left
     * untouched.
     */
    public static void releaseRtc(Context context) {
        if (available > 0) {
            closeRtc(context);
            available = 0;
            NemoSDK tk = NemoSDK.getInstance();
            tk.shutdown();
        }
    }

    /**
     * Returns null when the SDK was found unusable. Otherwise it makes this the instance that SDK
     * events reach and applies per-session options from data.
     */
    public RtcThird onCreate(final Object handle, JsonModal data) {
        if (available == -1) return null;
        // handle must be a Context. Only its application context is stored, and config and
        // setAudioMode later use that for system services.
        this.cxt = ((Context)handle).getApplicationContext();
        xyLink = this;
        // syn is decided by the key's presence, not its value. When set, changeVideo skips sending
        // onCallAck for new remote streams.
        syn = data.exist("syn");
        multiple = data.optBoolean("multiple");
        extId = data.optString("extId");
        cloud = data.optString("cloud");
        // max defaults to 5 and is passed to VideoLayoutMax. The layout_max and layout commands
        // can replace this builder later.
        int max = data.optInt("max", 5);
        NemoSDK.getInstance().setLayoutBuilder(new VideoLayoutMax(max));
        // An absent "resolution" (-1) leaves the SDK's video configuration unchanged. Any positive
        // value selects "1280_720", and 0 or a negative value selects "640_360". For example,
        // resolution 0 gives "640_360".
        int res = data.optInt("resolution", -1);
        if (res != -1) {
            NemoSDK.getInstance().setVideoConfiguration(res > 0 ? "1280_720" : "640_360");
        }
        boolean ef = data.optBoolean("enhancer");
        int gain = data.optInt("gain");
        // The enhancer starts only when it is enabled and the gain is above zero. Otherwise
        // ENHANCER_MB is reset to 0, so a gain from an earlier session does not remain in the
        // static field.
        if (ef && gain > 0) {
            AudioTrack.ENHANCER_MB = gain;
            AudioTrack.startEnhancer(cxt);
        } else AudioTrack.ENHANCER_MB = 0;
        return xyLink;
    }

    public void onCreate() {
    }

    /**
     * Creates the VideoGroup only if none exists. A shrunk session keeps its group, and here it is
     * rewired with the new callback, layout, multiple flag and muteRes. Attaching to layout
     * happens on the dispatcher.
     */
    public void onCreateRender(final FrameLayout layout, final Runnable readyCallback, RtcLayout rtcLayout) {
        if (videoGroup == null) videoGroup = new VideoGroup(cxt);
        videoGroup.setReadyCallback(readyCallback);
        videoGroup.setMultiple(multiple);
        videoGroup.setRtcLayout(rtcLayout);
        videoGroup.setMuteRes(muteRes);
        TaskDispatcher.post(new Runnable() {
            public void run() {
                // onDisposeRender may null videoGroup before this posted task runs.
                if (videoGroup == null) return;
                if (shrink) videoGroup.overlapRemoteCell();
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                layout.addView(videoGroup, lp);
                // A reused group is not expected to signal readiness again, so the callback is
                // removed from the group and posted directly instead.
                if (shrink && readyCallback != null) {
                    videoGroup.setReadyCallback(null);
                    TaskDispatcher.post(readyCallback);
                }
            }
        });
    }

    public void onCreateLocal() {
        // Nothing happens when shrunk, since the kept group already has its cells. The camera is
        // requested only while video is enabled.
        if (videoGroup != null && !shrink) {
            videoGroup.createLocalCell();
            callWorker("onLocalStream", null, null);
            if (video) NemoSDK.getInstance().requestCamera();
        }
    }

    public void onCreateRemote(String payload) {
        //不可用
    }

    public void callOut(String to, String payload) {
        NemoSDK tk = NemoSDK.getInstance();
        // to and payload are ignored. This only hangs up and detaches the instance; calls are
        // placed by callSyn.
        tk.hangup();
        clear();
    }

    public void callSyn(final Object to, final String payload) {
        // Both outcomes report status -9 to the worker. Success sends a null reason. Failure sends
        // the digits of errorCode: for example, "E_503x" becomes "503", a code with no digits
        // becomes "1", and a null code stays null.
        NemoSDK.getInstance().makeCall(to.toString(), payload, new MakeCallResponse() {
            public void onCallSuccess() {
                Logger.t("RtcThird", "make call (" + to + "/" + payload + ") success", Logger.LEVEL_INFO);
                // Registers the SDK listener again, because closeRtc may have set it to null since
                // login.
                setListener();
                callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{-9, null});
            }
            public void onCallFail(String errorCode, String errorMessage) {
                String reason;
                if (errorCode == null) reason = null;
                else {
                    reason = errorCode.replaceAll("\\D", "");
                    if (reason.length() == 0) reason = "1";
                }
                Logger.t("RtcThird", "make call (" + to + "/" + payload + ") fail [" + errorCode + "] " + errorMessage, Logger.LEVEL_WARN);
                callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{-9, reason});
            }
        });
    }

    /**
     * When to is "cmd", payload is a command name for callCmd. Otherwise to must be the numeric
     * call index that setCall delivered as "call", because Integer.parseInt throws on anything
     * else. A null payload answers, "22" declines, "21" hangs up, and any other payload is
     * ignored.
     */
    public void callAck(String to, String payload) {
        if ("cmd".equals(to)) callCmd(payload);
        else if (payload == null) { // answer
            NemoSDK.getInstance().answerCall(Integer.parseInt(to), true);
        } else if (payload.equals("22")) { // decline
            NemoSDK.getInstance().answerCall(Integer.parseInt(to), false);
            clear();
        } else if (payload.equals("21")) { // cancel
            NemoSDK.getInstance().hangup();
            clear();
        }
    }

    /**
     * Each command takes its argument from the shared "payload" slot. Most commands report their
     * own onCallStatus code. When a command returns data, it writes the data back into "payload"
     * and sends the string "payload" as the status text, naming that slot. Unrecognised command
     * names do nothing.
     */
    private void callCmd(String payload) {
        if ("list".equals(payload)) {
            Object mode = CoreActivity.getAppShared("payload", true);
            JsonModal data = new JsonModal(true);
            List list;
            // The "payload" value selects the source list: "1" gives SDK layouts, "2" gives the
            // last roster, and anything else gives the SDK's video infos.
            if ("1".equals(mode)) list = getLayoutList();
            else if ("2".equals(mode)) list = getRosters();
            else list = getVideoList();
            if (list != null) {
                if ("2".equals(mode)) { // Roster 额外添加 dataSourceID
                    List<VideoInfo> infos = getVideoList();
                    for (int i = 0; i < list.size(); i++) {
                        Map<String, Object> map = LangUtil.toMap(list.get(i), false);
                        if (infos != null) {
                            // Each roster map must hold a numeric participantId. When several
                            // video infos share that id, the last one's dataSourceID is kept.
                            // Rosters with no video get no key.
                            int pid = ((Number)map.get("participantId")).intValue();
                            for (VideoInfo info : infos) {
                                if (info.getParticipantId() == pid) map.put("dataSourceID", info.getDataSourceID());
                            }
                        }
                        data.put(map);
                    }
                } else {
                    for (int i = 0; i < list.size(); i++) {
                        Map<String, Object> map = LangUtil.toMap(list.get(i), false);
                        data.put(map);
                    }
                }
            }
            // When the chosen list is null, an empty array is still stored and reported as 1000.
            CoreActivity.setAppShared("payload", data);
            callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{1000, "payload"});
        } else if ("force".equals(payload)) { // force(req[])
            Object req = CoreActivity.getAppShared("payload", true);
            int[] pids;
            if (req != null) {
                String pid = (String)req;
                // The argument is a comma-separated list of participant ids. For example, "12,15"
                // calls forceLayout(12) and then forceLayout(15), and reports 1001 with "[12,
                // 15]". A missing argument forces id 0 once. A non-numeric entry throws before any
                // id is forced.
                String[] pis = pid.split(",");
                pids = new int[pis.length];
                for (int i = 0; i < pids.length; i++) {
                    pids[i] = Integer.parseInt(pis[i]);
                }
            } else pids = new int[1];
            NemoSDK tk = NemoSDK.getInstance();
            for (int i = 0; i < pids.length; i++) {
                tk.forceLayout(pids[i]);
            }
            callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{1001, Arrays.toString(pids)});
        } else if ("landscape".equals(payload)) { // landscape()    1台横屏
            NemoSDK.getInstance().setOrientation(3);
            callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{1002, null});
        } else if ("reverse_landscape".equals(payload)) { // reverse_landscape() 会场1台横屏
            NemoSDK.getInstance().setOrientation(2);
            callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{1002, null});
        } else if ("portrait".equals(payload)) { // portrait()     1台竖屏
            NemoSDK.getInstance().setOrientation(0);
            callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{1002, null});
        } else if ("orientation".equals(payload)) { // orientation(req)
            // The payload must hold an Integer, which is unboxed for the reflective write in
            // setOrientation. No status is reported.
            setOrientation((Integer) CoreActivity.getAppShared("payload", true));
        } else if ("rotate_local".equals(payload)) { // rotate_local() 水平自动旋转本地视频
            // These three commands act only on an existing group: 0 follows the device, 1 keeps
            // the local view landscape, and 2 keeps it portrait. None of them reports a status.
            if (videoGroup != null) videoGroup.rotateLocalLayout(0);
        } else if ("keep_local_landscape".equals(payload)) { // keep_local_landscape() 保持本地视频横屏
            if (videoGroup != null) videoGroup.rotateLocalLayout(1);
        } else if ("keep_local_portrait".equals(payload)) { // keep_local_portrait() 保持本地视频竖屏
            if (videoGroup != null) videoGroup.rotateLocalLayout(2);
        } else if ("layout".equals(payload)) { // layout(req)
            // The argument is an int[] handed to VideoLayoutFit. It replaces the max-count builder
            // installed in onCreate until layout_max sets one again.
            int[] pids = (int[])CoreActivity.getAppShared("payload", true);
            NemoSDK.getInstance().setLayoutBuilder(new VideoLayoutFit(pids));
            callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{1004, null});
        } else if ("layout_max".equals(payload)) { // layout_max(req)
            Integer max = (Integer)CoreActivity.getAppShared("payload", true);
            NemoSDK.getInstance().setLayoutBuilder(new VideoLayoutMax(max));
            callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{1004, null});
        } else if ("reset".equals(payload)) { // reset() 重置远程视频(非正常操作)
            // Passing an empty list makes changeVideo remove every cached remote cell and send
            // onRemoveRemoteStream for each. Status 1005 is reported even when there were no
            // cells.
            if (videoGroup != null && videoGroup.getCachedVideoCells().size() > 0) {
                changeVideo(new ArrayList<VideoInfo>());
            }
            callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{1005, null});
        } else if ("res_mute".equals(payload)) { // res_mute(null) 不显示等待提示
            // muteRes is applied only in onCreateRender, so it affects groups rendered after this
            // command, not the current one.
            muteRes = (int[]) CoreActivity.getAppShared("payload", true);
            callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{1006, null});
        } else if ("start_whiteboard".equals(payload)) { // start_whiteboard()
            NemoSDK.getInstance().startWhiteboard();
        } else if ("stop_whiteboard".equals(payload)) { // stop_whiteboard()
            NemoSDK.getInstance().stopWhiteboard();
        } else if ("send_whiteboard".equals(payload)) { // send_whiteboard(req)
            String message = (String) CoreActivity.getAppShared("payload", true);
            NemoSDK.getInstance().sendWhiteboardData(message);
            callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{1012, null});
        } else if ("share_picture".equals(payload)) { // share_picture()
            // Sharing uses type 3 for pictures and 0 for the screen. The stop commands must pass
            // the same type to end the matching stream.
            NemoSDK.getInstance().dualStreamStart(3, false);
            callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{1013, null});
        } else if ("share_screen".equals(payload)) { // share_screen()
            NemoSDK.getInstance().dualStreamStart(0, false);
            callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{1013, null});
        } else if ("stop_picture".equals(payload)) { // stop_picture()
            NemoSDK.getInstance().dualStreamStop(3);
            callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{1014, null});
        } else if ("stop_screen".equals(payload)) { // stop_screen()
            NemoSDK.getInstance().dualStreamStop(0);
            callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{1014, null});
        } else if ("send_stream".equals(payload)) { // send_stream(data[], width, height, size?, stride?)
            // The argument is an Object[] of a byte buffer, width and height, with optional size
            // and stride that default to 0. For example, {buf, 640, 360} sends size 0 and stride
            // 0.
            Object req = CoreActivity.getAppShared("payload", true);
            // Without an SDK data source id no frame is sent, but 1015 is still reported.
            String datasourceId = NemoSDK.getInstance().getDataSourceId();
            if (datasourceId != null) {
                Object[] data = (Object[]) req;
                byte[] buffer = (byte[])data[0];
                int width = ((Number)data[1]).intValue();
                int height = ((Number)data[2]).intValue();
                int size = data.length > 3 ? ((Number)data[3]).intValue() : 0;
                int stride = data.length > 4 ? ((Number)data[4]).intValue() : 0;
                NativeDataSourceManager.putContentData2(datasourceId, buffer, buffer.length,
                        width, height, size, stride, 0, true);
            }
            callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{1015, null});
        } else if ("base_whiteboard".equals(payload)) { // base_whiteboard(req)
            int[] location = (int[])CoreActivity.getAppShared("payload", true);
            // The int[] argument in "payload" is replaced by a new WhiteBoardCell built from it.
            // The worker is told to read that cell back from the slot.
            CoreActivity.setAppShared("payload", new WhiteBoardCell(cxt, location));
            callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{1018, "payload"});
        } else if ("enable_multiple".equals(payload)) { // enable_multiple()
            if (videoGroup != null) videoGroup.enableMultiple();
            callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{1019, null});
        } else if ("front_camera".equals(payload)) { // front_camera()
            // front is static, so the chosen camera survives instances, and default_camera and
            // switchCamera continue from it.
            front = true;
            NemoSDK.getInstance().switchCamera(1);
            callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{1020, null});
        } else if ("back_camera".equals(payload)) { // back_camera()
            front = false;
            NemoSDK.getInstance().switchCamera(0);
            callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{1020, null});
        } else if ("default_camera".equals(payload)) { // default_camera()
            NemoSDK.getInstance().switchCamera(front ? 1 : 0);
            callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{1020, null});
        } else if ("statistics_info".equals(payload)) {
            // Copies three fields of the SDK's statistics into a JSON object, which the worker
            // reads from "payload" after status 1022.
            NewStatisticsInfo info = NemoSDK.getInstance().getStatisticsInfo();
            JsonModal data = new JsonModal(false);
            data.put("content", info.content);
            data.put("networkInfo", info.networkInfo);
            data.put("people", info.people);
            CoreActivity.setAppShared("payload", data);
            callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{1022, "payload"});
        } else if ("open_camera".equals(payload)) { // open_camera()
            NemoSDK.getInstance().requestCamera();
        } else if ("close_camera".equals(payload)) { // close_camera()
            NemoSDK.getInstance().releaseCamera();
        }
    }

    /**
     * Follows a chain of private SDK fields by reflection and writes ori into the int field at the
     * end of the chain. It returns silently when any link is null. Any reflective failure, such as
     * a renamed field, is only logged.
     */
    public void setOrientation(int ori) {
        try {
            Field f = NemoSDK.class.getDeclaredField("i");
            f.setAccessible(true);
            Object o = f.get(NemoSDK.getInstance());
            if (o == null) return;
            f = o.getClass().getDeclaredField("g");
            f.setAccessible(true);
            o = f.get(o);
            if (o == null) return;
            f = o.getClass().getDeclaredField("g");
            f.setAccessible(true);
            o = f.get(o);
            if (o == null) return;
            f = o.getClass().getDeclaredField("a");
            f.setAccessible(true);
            o = f.get(o);
            if (o == null) return;
            f = o.getClass().getDeclaredField("v");
            f.setAccessible(true);
            f.setInt(o, ori);
        } catch (Exception ex) {
            Logger.t("RtcThird", "setOrientation error", ex);
        }
    }

    public boolean enableVideoTrack() {
        return video;
    }
    public boolean enableAudioTrack() {
        return !muted;
    }
    public boolean enableSpeakOn() {
        return speakerOn;
    }

    public void setVideo(boolean add) {
        video = add;
        // The flag and the SDK mute are kept as opposites: video true means unmuted.
        NemoSDK.getInstance().setVideoMute(!add);
    }

    public void setAudio(boolean add) {
        muted = !add;
        // The muted flag is passed straight to enableMic, and switchAudioTrack does the same after
        // toggling.
        NemoSDK.getInstance().enableMic(muted, true);
    }

    public void switchVideoTrack() {
        video = !video;
        NemoSDK.getInstance().setVideoMute(!video);
        if (videoGroup != null) {
            // The layout status follows the new video flag: 1 when video is on, 0 when it is off.
            videoGroup.setLayoutStatus(video ? 1 : 0);
        }
    }

    public void switchAudioTrack() {
        muted = !muted;
        NemoSDK.getInstance().enableMic(muted, true);
    }

    public void switchSpeakOn() {
        speakerOn = !speakerOn;
        NemoSDK.getInstance().switchSpeakerOnModle(speakerOn);
        // The audio enhancer is switched on and off together with the speaker.
        AudioTrack.enableEnhancer(speakerOn);
    }

    public void switchCamera() {
        front = ! front;
        NemoSDK.getInstance().switchCamera(front ? 1 : 0);
    }

    public void switchAudio(String sid, int ldx) {
    }

    public boolean containsPeer(String id) {
        // id is matched by getVideoInfo(String): short all-digit ids match participant ids, and
        // other ids match remote id or name.
        return getVideoInfo(id) != null;
    }

    public void removePeer(String sid) {
    }

    public int getPeerCount() {
        // Counts the cells' cached layout infos. Before onCreateRender, or after a non-shrunk
        // dispose, this is 0.
        return videoGroup == null ? 0 : videoGroup.getCachedCellLayoutInfos().size();
    }

    public boolean isConnected() {
        return available == 2;
    }

    private int[] muteRes;
    private boolean shrink;
    /**
     * shrinks and shrink behave identically. Any non-null data sets shrink and null clears it, and
     * both always return true. While shrink is set, onDestroy keeps the call and onDisposeRender
     * keeps the VideoGroup.
     */
    public boolean shrinks(JsonModal data) {
        if (data == null) shrink = false;
        else shrink = true;
        return true;
    }
    public boolean shrink(JsonModal data) {
        if (data == null) shrink = false;
        else shrink = true;
        return true;
    }

    public void bind(Object obj, boolean video) {
        // Besides the base binding, the video flag is pushed to the SDK's mute state.
        super.bind(obj, video);
        this.setVideo(video);
    }

    public void bind(Object obj) {
        super.bind(obj);
    }

    public void unbind() {
        super.unbind();
    }

    public void onResume() {
        if (videoGroup != null) videoGroup.onResume();
    }

    public void onPause() {
        if (videoGroup != null) videoGroup.onPause();
    }

    public void onDestroy() {
        // A shrunk instance keeps its call, camera and static registration untouched.
        if (shrink) return;
        try {
            NemoSDK tk = NemoSDK.getInstance();
            // Hangs up only while an instance is registered. After clear, xyLink is null and the
            // call has already been hung up or declined.
            if (xyLink != null) {
                tk.hangup();
            }
            tk.releaseLayout();
            tk.releaseCamera();
        } catch (Exception ex) {
            Logger.t("RtcThird", "xylink release error", ex);
        }
        AudioTrack.closeEnhancer();
        xyLink = null;
        // The audio mode is restored only if changeVideo switched it to MODE_IN_COMMUNICATION
        // during this instance.
        if (setAudioMode) {
            setAudioMode = false;
            setAudioMode(AudioManager.MODE_NORMAL);
        }
    }

    public void onDisposeRender() {
        if (videoGroup == null) return;
        // When shrunk, the group is only detached from its parent and unhooked, so the next
        // onCreateRender can attach it again with its cells intact.
        if (shrink) {
            ViewGroup par = (ViewGroup) videoGroup.getParent();
            if (par != null) par.removeView(videoGroup);
            videoGroup.setRtcLayout(null);
            videoGroup.setReadyCallback(null);
        } else {
            videoGroup.destroy();
            videoGroup = null;
        }
    }

    //==================================================

    private int ready = 0;
    /**
     * These flags mirror what was last sent to the SDK. muted is also overwritten by conference
     * management events.
     */
    private boolean video = true;
    private boolean muted = false;
    private boolean speakerOn = true;

    /**
     * When set, extId and cloud replace the same keys in the init data during config.
     */
    private String extId;
    private String cloud;
    private Context cxt;
    /**
     * Holds the rendered cells. It is null before onCreateRender and after a non-shrunk dispose,
     * and changeVideo only signals the worker while it is null.
     */
    private VideoGroup videoGroup;
    private boolean multiple;
    private boolean syn;

    /**
     * Set the first time a remote stream appears, so the audio mode is switched once per instance
     * and restored in onDestroy.
     */
    private boolean setAudioMode;

    private static boolean front = true;

    /**
     * Holds 0 when unchecked or released, -1 when unsupported, 1 when supported but not logged in,
     * and 2 when logged in.
     */
    private static int available;
    private static XYLink xyLink;
    /**
     * Blocks overlapping config runs. It is released only in callReady, which runs on every
     * failure path and on login success.
     */
    private static boolean configLock;

    /**
     * Stores the outcome in the instance's ready field (2 or -1) and posts onThirdReady with
     * result. The posted task checks xyLink again, because it may have been cleared in between.
     */
    private static void callReady(int ready, final boolean result) {
        if (xyLink != null) {
            xyLink.ready = ready;
            TaskDispatcher.post(new Runnable() {
                public void run() {
                    if (xyLink != null) {
                        callWorker("onThirdReady", new Object[]{boolean.class}, new Object[]{result});
                    }
                }
            });
        }
        // Released even when there is no instance, so a later startRtc can configure again.
        configLock = false;
    }

    private static void config(final Context context) {
        if (configLock) return;
        configLock = true;
        final JsonModal data;
        // Init data comes from the caller under the key "xylink". Without a caller or data,
        // configuration fails at once with ready -1.
        if (RTC_CALLER != null) data = RTC_CALLER.<JsonModal>getInitData("xylink");
        else data = null;
        if (data == null) {
            Logger.t("RtcThird", "no configuration for xylink", Logger.LEVEL_WARN);
            callReady(-1, false);
            return;
        }
        //避免触发OnErrorNotImplementedException
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            public void accept(Throwable error) throws Exception {
                Logger.t("RtcThird", "rx missing error handler", error);
            }
        });

        // Settings, SDK init and login run on the dispatcher. Any exception there, including one
        // from login's call, fails configuration through callReady(-1, false).
        TaskDispatcher.post(new Runnable() {
            public void run() {
                try {
                    if (xyLink != null) {
                        // Instance values are written into the init data itself, so they also stay
                        // in that object after this run.
                        if (xyLink.extId != null) data.put("extId", xyLink.extId);
                        if (xyLink.cloud != null) data.put("cloud", xyLink.cloud);
                    }
                    Settings settings = new Settings(data.optString("extId"));//外部系统用户身份ID
                    // A "cloud" entry sets the private cloud address. Without it, a fixed default
                    // address is used.
                    if (data.exist("cloud")) {
                        String address = data.optString("cloud");//指定私有地址
                        settings.setPrivateCloudAddress(address);
                    } else settings.setPrivateCloudAddress("cloud.xylink.com");//默认线上地址
                    if (data.exist("front")) {
                        front = data.optBoolean("front");
                        settings.setDefaultCameraId(front ? 1 : 0);
                    }
                    if (data.exist("enableLog")) {
                        settings.setEnableLog(data.optBoolean("enableLog"));//是否开启日志
                    }
                    if (data.exist("logLevel")) {
                        // LogLevel.valueOf throws for an unknown name, and the outer catch then
                        // fails the whole configuration.
                        String level = data.optString("logLevel");
                        settings.setLogLevel(LogLevel.valueOf(level));
                    }
                    // debugLog sets a private static flag in the L logging class by reflection. If
                    // that fails, it is only logged and configuration continues.
                    if (data.optBoolean("debugLog")) {
                        try {
                            Field tag = L.class.getDeclaredField("isDebug");
                            tag.setAccessible(true);
                            tag.setBoolean(null, true);
                        } catch (Exception ex) {
                            Log.e("NEMO_UI", "debug log error", ex);
                        }
                    }
                    NemoSDK tk = NemoSDK.getInstance();
                    // An Activity is replaced by its application context before init.
                    Context cxt = context instanceof Activity ? context.getApplicationContext() : context;
                    tk.init(cxt, settings);// 进行初始化
                    // Login uses "displayName" and "externalId". These are separate from "extId",
                    // which goes into Settings.
                    login(data.optString("displayName"), data.optString("externalId"));
                } catch (Exception ex) {
                    Logger.t("RtcThird", "xylink check error", ex);
                    callReady(-1, false);
                }
            }
        });
    }

    private static void login(String name, String sid) {
        // Replaces each of ; : , = - ( ) [ ] { } @ # * backslash, CR, LF and TAB with '$'. The
        // replacement "\\$" is a literal dollar sign. For example, "Ann (A)" becomes "Ann $A$",
        // and spaces are kept.
        String enc = name.replaceAll("[;:,=\\-\\(\\)\\[\\]\\{\\}@#\\*\\\\\\r\\n\\t]", "\\$");
        NemoSDK.getInstance().loginExternalAccount(enc, sid, new ConnectNemoCallback() {
            @Override
            public void onFailed(String errorCode) { //返回登陆错误码
                Logger.t("RtcThird", "xylink login fail: " + errorCode, Logger.LEVEL_WARN);
                callReady(-1, false);
            }
            @Override
            public void onSuccess(LoginResponseData data, boolean isDetectingNetworkTopology) {
                Logger.t("RtcThird", "xylink login done: " + data, Logger.LEVEL_INFO);
                setCall();
                setListener();
                // available becomes 2 before callReady posts onThirdReady, so isConnected is
                // already true when the worker is notified.
                available = 2;
                // The call number is published both to the caller and to the app-shared store
                // under "xylink_number".
                if (RTC_CALLER != null) RTC_CALLER.setThirdData("xylinkNumber", data.getCallNumber());
                CoreActivity.setAppShared("xylink_number", data.getCallNumber());
                callReady(2, true);
            }
            @Override
            public void onNetworkTopologyDetectionFinished(LoginResponseData data) {
                Logger.t("RtcThird", "onNetworkTopologyDetectionFinished");
            }
        });
    }

    private static void setCall() {
        NemoSDK.getInstance().setNemoReceivedCallListener(new NemoReceivedCallListener() {
            public void onReceivedCall(String number, String uuid, int callIndex) {
                JsonModal data = new JsonModal(false);
                data.put("third", "xylink");
                // An incoming call is forwarded with number as "syn", uuid as "number", and
                // callIndex as "call". That index is what callAck later parses to answer or
                // decline.
                data.put("syn", number);
                data.put("number", uuid);
                data.put("call", callIndex);
                RTC_CALLER.onCallSyn(data);
            }
        });
    }

    private static void setListener() {
        NemoSDK.getInstance().setNemoSDKListener(new NemoSDKListener() {
            public void onCallStateChange(com.valvirex.sdk.otf.NemoSDKListener.CallState state, String reason) {
                Logger.t("RtcThird", "onCallStateChange state=" + state + "=reason=" + reason, Logger.LEVEL_INFO);
                // On disconnect, a reason of "CANCEL" becomes onCallAck "21" and "BUSY" becomes
                // "23". Any other non-null reason becomes onCallOut, with null for "STATUS_OK" and
                // "-1" otherwise. A null reason sends nothing.
                if (state == CallState.DISCONNECTED) {
                    if ("CANCEL".equals(reason)) {
                        callWorker("onCallAck", new Object[] {String.class, String.class, String.class}, new Object[] {"*", null, "21"});
                    } else if ("BUSY".equals(reason)) {
                        callWorker("onCallAck", new Object[] {String.class, String.class, String.class}, new Object[] {"*", null, "23"});
                    } else if (reason != null) {
                        callWorker("onCallOut", new Object[] {String.class, String.class}, new Object[] {"*", "STATUS_OK".equals(reason) ? null : "-1"});//用户主动挂断不算
                    }
                } else if (state == CallState.CONNECTED) {
                    callWorker("onCallStatus", new Object[] {int.class, String.class}, new Object[] {1, null});
                } else if (state == CallState.CONNECTING) {
                    callWorker("onCallStatus", new Object[] {int.class, String.class}, new Object[] {0, null});
                }
            }
            public void onVideoDataSourceChange(List<VideoInfo> infos, boolean hasDualStream) {
                // The infos are copied before being passed on, so the task changeVideo posts works
                // on a fixed snapshot.
                Logger.t("RtcThird", "onVideoDataSourceChange is " + infos.toString(), Logger.LEVEL_INFO);
                if (xyLink != null) xyLink.changeVideo(new ArrayList<>(infos));
            }
            public void onConfMgmtStateChanged(ConfMgmtState confMgmtState) {
                // muted is true only when the operation is "mute", and any other operation clears
                // it. The raw operation string goes out with status 1004.
                if (xyLink != null) xyLink.muted = "mute".equals(confMgmtState.operation);
                callWorker("onCallStatus", new Object[] {int.class, String.class}, new Object[] {1004, confMgmtState.operation});
            }
            public void onRecordStatusNotification(int status, boolean isStart, String displayName) {
                Logger.t("RtcThird", "onRecordStatusNotification callIndex=" + status + "=isStart=" + isStart + "=displayName=" + displayName);
            }
            public void onKickOut(int type, int subType) {
                Logger.t("RtcThird", "onKickOut code=" + type + "=reason=" + subType);
            }
            public void onRosterChange(RosterWrapper rosterWrapper) {
                Logger.t("RtcThird", "onRosterChange roster.size=" + rosterWrapper.getRosters().size(), Logger.LEVEL_INFO);
                for (Roster roster : rosterWrapper.getRosters()) {
                    Logger.t("RtcThird", "onRosterChange deviceId="+roster.getDeviceId()+", deviceName="+roster.getDeviceName()+", pid="+roster.getParticipantId(), Logger.LEVEL_INFO);
                }
                if (xyLink != null) {
                    // The roster is kept for getRosters, callCmd's "2" mode and changeVideo's
                    // empty-list check. It is also published as maps in "payload" with status
                    // 1003.
                    xyLink.rosters = rosterWrapper.getRosters();
                    JsonModal list = new JsonModal(true);
                    for (Roster roster : rosterWrapper.getRosters()) {
                        Map<String, Object> map = LangUtil.<Map<String, Object>>toMap(roster, false);
                        list.put(map);
                    }
                    CoreActivity.setAppShared("payload", list);
                    callWorker("onCallStatus", new Object[] {int.class, String.class}, new Object[] {1003, "payload"});
                }
            }
            public void onNetworkIndicatorLevel(int level) {
                callWorker("onCallStatus", new Object[] {int.class, String.class}, new Object[] {1021, String.valueOf(level)});
            }
            public void onVideoStatusChange(int status) {
                Logger.t("RtcThird", "onVideoStatusChange videoStatus=" + status, Logger.LEVEL_INFO);
            }
            public void onIMNotification(int status, String displayName, String text) {
                Logger.t("RtcThird", "onIMNotification callIndex=" + status + "=type=" + displayName+"=values=" + text);
            }
            public void onCallReceive(String displayName, String number, int ci) {
                Logger.t("RtcThird", "ConCallReceive name=" + displayName + "=number=" + number+"=callIndex=" + ci);
            }
            public void onDualStreamStateChange(NemoDualState state, String reason, int type) {
                Logger.t("RtcThird", "onDualStreamStateChange state=" + state + "=reason=" + reason + "=type=" + type);
                // Incoming dual streams report 1016 on receiving and 1017 on going idle, each with
                // the SDK's reason. Other dual states are only logged.
                if (state == NemoDualState.NEMO_DUAL_STATE_RECEIVING) {
                    callWorker("onCallStatus", new Object[] {int.class, String.class}, new Object[] {1016, reason});
                } else if (state == NemoDualState.NEMO_DUAL_STAT_IDLE) {
                    callWorker("onCallStatus", new Object[] {int.class, String.class}, new Object[] {1017, reason});
                }
            }
            public void onAiCaption(AICaptionInfo aiCaptionInfo) {
                Logger.t("RtcThird", "onAiCaption");
            }
            public void onAiFace(AIParam aiParam, boolean faceSatus) {
                Logger.t("RtcThird", "onAiFace");
            }
            public void onCallInvite(NemoSDKListener.CallState state, int callIndex, String callNumber, String callName) {
                Logger.t("RtcThird", "onCallInvite state=" + state + "=callIndex=" + callIndex + "=callNumber=" + callNumber + "=callName=" + callName);
            }
            public void onSpeakerChanged(List<Speaker> speakerList) {
            }
            public void onCaptionNotification(String a, String b, String c, String d, String e, String f, String g, String h, String i) {
                Logger.t("RtcThird", "onCaptionNotification");
            }
            public void onGpuInfoResult(List<String> gpuInfoList) {
                Logger.t("RtcThird", "onGpuInfoResult "+ gpuInfoList);
            }
            public void onHowlingDetected(boolean b) {
                Logger.t("RtcThird", "onHowlingDetected " + b);
            }
            public void onInOutReminder(List<InOutMeetingInfo> list) {
                Logger.t("RtcThird", "onInOutReminder");
            }
            public void onMeetingLocked(String meetingId, boolean isMeetingLocked) {
                Logger.t("RtcThird", "onMeetingLocked "+ meetingId + "=" + isMeetingLocked);
            }
            public void onVideoStreamInfo(VideoStreamInfo videoStreamInfo) {
                Logger.t("RtcThird", "onVideoStreamInfo " +  videoStreamInfo);
            }
        });
        NemoSDK.getInstance().setOnStateChangeListener(new NemoSDK.OnStateChangeListener() {
            public void onConnectStateChanged(boolean connected) {
                Logger.t("RtcThird", "xy onConnectStateChanged " + connected, Logger.LEVEL_INFO);
            }
            public void unauthorized() {
                Logger.t("RtcThird", "xy unauthorized", Logger.LEVEL_INFO);
            }
            public void onTokenExpired() {
                Logger.t("RtcThird", "xy onTokenExpired", Logger.LEVEL_INFO);
            }
        });//连接信号变化监听器
        // 白板信息监听器
        NemoSDK.getInstance().registerWhiteboardChangeListener(new WhiteboardChangeListener() {
            public void onWhiteboardStart() {
                Logger.t("RtcThird", "onWhiteboardStart");
                // Whiteboard events report 1008 on start and 1009 on stop. A single message sends
                // 1010 with the JSON inline, and a batch is stored in "payload" with 1011.
                callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{1008, "payload"});
            }

            public void onWhiteboardStop() {
                Logger.t("RtcThird", "onWhiteboardStop");
                callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{1009, "payload"});
            }

            public void onWhiteboardMessage(String json) {
                Logger.t("RtcThird", "onWhiteboardMessage is "+json);
                callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{1010, json});
            }

            public void onWhiteboardMessages(ArrayList<String> message) {
                Logger.t("RtcThird", "onWhiteboardMessages is "+message);
                CoreActivity.setAppShared("payload", message);
                callWorker("onCallStatus", new Object[]{int.class, String.class}, new Object[]{1011, "payload"});
            }

            public void onAnnotationSending() {
                Logger.t("RtcThird", "onAnnotationSending");
            }
        });
    }

    private boolean equalsVideo(VideoInfo cellInfo, VideoInfo newInfo) {
        // A remote participant's camera and its shared content have the same remote id but differ
        // in isContent, so they count as separate cells.
        return cellInfo.getRemoteID().equals(newInfo.getRemoteID()) && cellInfo.isContent() == newInfo.isContent();
    }

    private void changeVideo(final List<VideoInfo> videoInfos) {
        if (videoGroup == null) {
            // Without a group there are no cells to diff. A non-empty list announces only its
            // first entry. An empty list reports a "remote" removal only when no roster entries
            // remain.
            if (videoInfos.size() > 0) {
                String to = getVideoFrom(videoInfos.get(0));
                if (!syn) callWorker("onCallAck", new Object[] {String.class, String.class, String.class}, new Object[] {to, null, null});
                callWorker("onAddRemoteStream", new Object[] {String.class}, new Object[] {to});
                if (!setAudioMode) {
                    setAudioMode = true;
                    setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
                }
            } else {
                List<Roster> rosters = getRosters();
                if (rosters == null || rosters.isEmpty()) {
                    callWorker("onRemoveRemoteStream", new Object[] {String.class}, new Object[] {"remote"});
                }
            }
        } else {
            // With a group, the new list is diffed against the cached cells on the dispatcher. For
            // example, cells [A, B] and infos [B, C] remove A, update B's layout and create C.
            TaskDispatcher.post(new Runnable() {
                public void run() {
                    // onDisposeRender may have destroyed the group before this runs.
                    if (videoGroup == null) return;
                    ArrayList<VideoInfo> viList = videoGroup.getCachedCellLayoutInfos();
                    ArrayList<VideoCell> vcList = videoGroup.getCachedVideoCells();
                    // Iterating from the last index down means a removal at i cannot shift entries
                    // that have not been visited yet.
                    for (int i = viList.size() - 1; i >= 0; i--) {
                        VideoInfo cellInfo = viList.get(i);
                        boolean remove = true;
                        for (int j = 0; j < videoInfos.size(); j++) {
                            VideoInfo newInfo = videoInfos.get(j);
                            if (equalsVideo(cellInfo, newInfo)) {
                                remove = false;
                                // The index i addresses both cached lists, so layout infos and
                                // video cells must stay in the same order.
                                vcList.get(i).setLayoutInfo(newInfo);//更新布局
                                break;
                            }
                        }
                        if (remove) {
                            videoGroup.removeRemoteCell(i);
                            callWorker("onRemoveRemoteStream", new Object[] {String.class}, new Object[] {getVideoFrom(cellInfo)});
                        }
                    }
                    // If several infos are flagged as the active speaker, the last one is reported
                    // with 3001. When none is flagged, nothing is sent.
                    String active = null;
                    for (int j = 0; j < videoInfos.size(); j++) {
                        VideoInfo newInfo = videoInfos.get(j);
                        Logger.t("RtcThird", "change video: " + newInfo.getParticipantId(), Logger.LEVEL_INFO);
                        if (newInfo.isActiveSpeaker()) active = getVideoFrom(newInfo);
                        boolean create = true;
                        for (int i = 0; i < viList.size(); i++) {
                            VideoInfo cellInfo = viList.get(i);
                            if (equalsVideo(cellInfo, newInfo)) {
                                create = false;
                                break;
                            }
                        }
                        if (create) {
                            videoGroup.createRemoteCell(newInfo);
                            String to = getVideoFrom(newInfo);
                            if (!syn) callWorker("onCallAck", new Object[] {String.class, String.class, String.class}, new Object[] {to, null, null});
                            callWorker("onAddRemoteStream", new Object[] {String.class}, new Object[] {to});
                            // The audio switch happens only on the first stream of the instance,
                            // whether it comes from this path or from the no-group path.
                            if (!setAudioMode) {
                                setAudioMode = true;
                                setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
                            }
                        }
                    }
                    if (active != null) {
                        callWorker("onCallStatus", new Object[] {int.class, String.class}, new Object[] {3001, active});
                    }
                }
            });
        }
    }

    private void setAudioMode(int mode) {
        // Uses the application context stored in onCreate.
        AudioManager am = (AudioManager)cxt.getSystemService(Context.AUDIO_SERVICE);
        am.setMode(mode);
    }

    private String getVideoFrom(VideoInfo newInfo) {
        String num = newInfo.getRemoteAlias();
        // Keeps only the part of the alias after its last '-'. An alias without '-' is used whole.
        int idx = num.lastIndexOf('-');
        if (idx != -1) num = num.substring(idx + 1);
        // For alias "abc-1234", content gives "content@1234". A camera with remote id "r1" and
        // name "Bob" gives "r1", TAB, "Bob", TAB, "1234".
        return newInfo.isContent() ? "content@" + num : newInfo.getRemoteID() + '\t' + newInfo.getRemoteName() + '\t' + num;
    }

    public List<VideoInfo> getVideoList() {
        List list;
        try {
            // Reads a private list field of the SDK singleton by reflection and returns that same
            // object. Any failure gives null.
            Field f = NemoSDK.class.getDeclaredField("t");
            f.setAccessible(true);
            list = (List) f.get(NemoSDK.getInstance());
        } catch (Exception ex) {
            Logger.t("RtcThird", "get video info error", ex);
            list = null;
        }
        return list;
    }

    public VideoInfo getVideoInfo(int index) {
        List<VideoInfo> all = getVideoList();
        // Only the upper bound is checked. A missing list or an index at or past its size gives
        // null.
        if (all != null && index < all.size()) {
            return all.get(index);
        }
        return null;
    }

    public VideoInfo getVideoInfo(String id) {
        List<VideoInfo> all = getVideoList();
        int num = 0;
        String uuid = null;
        if (all != null) {
            // An id shorter than 10 characters made only of digits is treated as a participant id;
            // for example, "42" matches participantId 42. "0" and longer ids fall through to the
            // text match.
            if (id.length() < 10 && TextUtils.isDigitsOnly(id)) num = Integer.parseInt(id);
            if (num == 0) {
                // Replacing '-' with '$' matches the escaping done in login, so an id with dashes
                // can find an escaped display name.
                uuid = id.replace('-', '$');
            }
            for (int i = 0; i < all.size(); i++) {
                VideoInfo info = all.get(i);
                if (num > 0) {
                    if (info.getParticipantId() == num) return info;
                } else {
                    if (info.getRemoteID().equals(id) || info.getRemoteName().contains(uuid)) return info;
                }
            }
        }
        return null;
    }

    public List<SDKLayoutInfo> getLayoutList() {
        List list;
        try {
            // Works like getVideoList but reads a different private field, which holds the SDK
            // layout infos.
            Field f = NemoSDK.class.getDeclaredField("u");
            f.setAccessible(true);
            list = (List) f.get(NemoSDK.getInstance());
        } catch (Exception ex) {
            Logger.t("RtcThird", "get layout info error", ex);
            list = null;
        }
        return list;
    }

    /**
     * Null until the first roster event, so callers must allow for null.
     */
    private ArrayList<Roster> rosters;
    public ArrayList<Roster> getRosters() {
        return rosters;
    }

    /**
     * After this, SDK callbacks that check xyLink skip their work, and callReady no longer records
     * ready on this instance.
     */
    private void clear() {
        RTC_WORKER = null;
        xyLink = null;// Help clearing instance from event listeners
    }
}
