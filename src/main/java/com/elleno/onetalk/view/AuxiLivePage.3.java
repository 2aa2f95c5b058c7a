package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.chat.ActorInfo;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.util.OneRtc;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.TalkORMultipl3Presenter;
import com.elleno.rtc.third.RtcThird;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiPort;
import com.elleno.view.OnShowEvent;
import com.elleno.view.PressImageView;
import java.util.ArrayList;
import java.util.List;
import org.webrtc.RendererCommon;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class AuxiLivePage extends TalkORMultipl3Presenter implements AuxiPort, OnShowEvent,
        View.OnClickListener, AuxiLiveInputView.OnInputListener,
        LiveUtil.LiveEvent, BaseQuickAdapter.OnItemChildClickListener,
        View.OnTouchListener {
    // 聊天举报类型
    private static String[] CHAT_REPORT = {"色情低俗", "非法广告", "辱骂",
            "违法违规", "涉嫌诈骗", "其他"};
    private boolean ignoreTips;
    private boolean isExit;
    private boolean isLock;
    private boolean isOpenDrawpad;
    protected boolean isOpeningDrawpad;
    private boolean isShowingToast;
    private PressImageView ivClose;
    private ImageView ivMicrophone;
    private PressImageView ivPlay;
    private ChatAdapter mAdapter;
    private boolean mCamStatus;
    private CoreInfo mCoreInfo;
    protected AuxiLiveInputView mInputView;
    private View mLiteAppView;
    protected LiveUtil mLive;
    private long mShowTime;
    protected long onViewShowTime;
    protected AlertDialog positiveLinkDialog;
    private VideoRenderer.Callbacks remoteRender;
    private VideoRenderer remoteRenderObj;
    private RecyclerView rvChat;
    private ChatInfo selectedChatInfo;
    private String selectedUid;
    private TextView tvRecord;
    private List<String> removeIds = new ArrayList<>();
    private boolean canScroll = true;
    private long statsTimeCount = -1L;
    private long recordTimeCount = -1L;

    //------------------------------- 窗口控制&消息 ------------------------------------

    @Override // 消息回调
    @TargetApi(11)
    public void onMessage(View page, String data, String tag) {
        // The page reports it has finished loading. Status and talk creation are posted to the
        // dispatcher rather than run inline, so they run after the current callback returns.
        // Meetings always create the talk. Live moderators create it only when the RTC backend is
        // exactly OneRtc; a subclass does not match because getClass() is compared with equals.
        if (TextUtils.equals(tag, "loaded")) { // 页面加载完成
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    showStatus(mLive.getSession().optInt("status"));
                    if (mLive.isMeeting()) {
                        createTalk();
                    }else if (mLive.isModerator()){
                        if(rtcThird.getClass().equals(OneRtc.class)){
                            createTalk();
                        }
                    }
                }
            });
        }else if (TextUtils.equals(tag, "back")) { // 关闭
            // 点击关闭按钮
            if (ivClose != null) {
                ivClose.performClick();
            }
        }else if (TextUtils.equals(tag, "speaker")) { // 扬声器状态
            ImageView iv = mInputView.getSpeakerView();
            if (iv != null) {
                iv.setImageResource("1".equals(data) ? R.drawable.live_speaker_on2 : R.drawable.live_receiver);
            }
            RtcUtil.switchAudioGain("1".equals(data)); // 切换音频回传
        }else if (TextUtils.equals(tag, "liveBack")) { // 返回
            // "-1" means the back action was cancelled, so nothing is closed. Otherwise the
            // current timeCount is recorded as the show time before the top layer is closed and
            // popped.
            if (!TextUtils.equals(data, "-1")) {
                onViewShowTime = timeCount;
                FixUtil.closeTop(core);
                core.popBack();
            }
        }else if (TextUtils.equals(tag, "send_to_user")) {
            // 转发到聊天
            if (data != null) {
                // The meeting flag comes from the shared value stored by the
                // share_live/share_meeting handler (case 2) before it opened the user picker. If
                // nothing was stored, the default true is used and the card is treated as a
                // meeting invitation.
                boolean isM = (boolean) main.getShared("live_meeting", true);
                JsonModal mdl = new JsonModal(false);
                mdl.put("ctype", 8);
                mdl.put("title", String.format(mLive.getSession().optString("title")));
                if (isM){
                    mdl.put("content", "邀请您参加会议");
                }else{
                    String notice = mLive.getSession().optString("notice");
                    if (TextUtils.isEmpty(notice)){
                        notice = "邀请您进入直播间";
                    }
                    mdl.put("content", notice);
                }
                mdl.put("format", "h5");
                // "extras" is pushed as an object and "btns" as an array inside it. The unnamed
                // push(false) then opens one button object inside that array. Because of this
                // nesting, the second put of "title" writes the button label and does not
                // overwrite the card title set earlier.
                mdl.push("extras", false);
                mdl.put("share", true);
                mdl.push("btns", true);
                mdl.push(false);
                mdl.put("title", isM ? "参加" : "进入");
                String url;
                if (isM) {
                    // A meeting link carries only the event id. A live link also carries the
                    // optional "hd" and "layer" session values as query parameters, and each is
                    // added only when it exists in the session.
                    url = String.format("rtc:meeting:%s", LiveUtil.getEid());
                }else{
                    JsonModal args = new JsonModal(false);
                    if (mLive.getSession().exist("hd")) {
                        args.put("hd", mLive.getSession().optInt("hd"));
                    }
                    if (mLive.getSession().exist("layer")) {
                        args.put("layer", mLive.getSession().optInt("layer"));
                    }
                    url = String.format("live:%s?", LiveUtil.getEid());
                    url = NetA2Mapper.formatUrl(url, LangUtil.toParams(args.toGeneric()));
                }
                mdl.put("url", url);
                // The three pops close, in reverse order, the "btns" array, the anonymous button
                // object, and the "extras" object opened above. This brings the cursor back to the
                // root before the modal is serialised or sent. If the pops do not match the
                // pushes, later puts land in the wrong object.
                mdl.pop();mdl.pop();mdl.pop();
                JsonModal chats = new JsonModal(data);
                int len2 = chats.length();
                // With more than one recipient, the payload is serialised once up front and a
                // fresh JsonModal is rebuilt from that snapshot after each send. Each recipient
                // therefore gets an untouched copy, even if sendToChat changes or consumes the
                // modal it is given. With one recipient, or none, no snapshot is taken and the
                // original modal is used directly.
                String mStringOne = len2 > 1 ? mdl.toGeneric().toString() : null;
                for (int i = 0; i < len2; i++) {
                    // ofModal(i) moves the cursor into the i-th chat entry, and the matching pop
                    // below returns it to the array. The braces only mark that scope; reads
                    // between them come from the entry.
                    chats.ofModal(i); {
                        String to = chats.optString("uid");
                        int ctype = chats.optInt("type");
                        ChatHandler.sendToChat(main, to, ctype, mdl);
                    }chats.pop();
                    if (mStringOne != null) {
                        mdl = new JsonModal(mStringOne);
                    }
                }
                CommonUtil.toast("分享成功");
            }
        }else if (TextUtils.equals(tag, "talk_link")) {
            // 连线/连麦
            mInputView.setTalk(Integer.parseInt(data));
        }else if (TextUtils.equals(tag, "audience_operation")) {
            // 观众操作
            main.baseLayout.post(data, "$t." + tag);
        }else if(TextUtils.equals(tag, "more_event")){
            // Every "more_event" action refreshes onViewShowTime, so the view's visibility timer
            // restarts from this moment.
            onViewShowTime = timeCount;
            switch (Integer.parseInt(data)) {
                case 0: // 切换音视频模式
                    // Mode 2 of the camera combiner is screen sharing. While it is active, the
                    // camera and audio/video mode cannot be switched.
                    if (cameraCombiner != null && cameraCombiner.getMode() == 2) {
                        CommonUtil.toast("屏幕共享中");
                    }else{
                        // 切换音视频会议模式
                        TalkInfo ti = getLocalTalk();
                        if (ti != null) {
                            // ti.audio being false means the local talk is currently audio-only,
                            // so this switch turns video on. The new mode is saved to preferences
                            // with commit(), which writes synchronously, so the next meeting can
                            // reuse it.
                            boolean isVideo = !ti.audio;
                            main.getMainEdit().putBoolean("recent_meeting_mode", isVideo).commit();
                            if (isVideo) {
                                ti.head(true, 1.0f);
                                toggleHead(ti.hd, true);
                                ti.audio = true;
                                onSwitchVideoTrack(1);
                            }else{
                                toggleHead(ti.hd, false);
                                ti.audio = false;
                                onSwitchVideoTrack(0);
                            }
                            // The grid-wide audio mode is changed only when the local user is the
                            // sole visible speaker: a lone moderator in a live, or a meeting with
                            // exactly one talk.
                            if (onlyModerator()&&mLive.isModerator() ||
                                    (mLive.isMeeting()&&talkInfos.size() == 1))
                                setAudioMode(isVideo);
                        }
                    }break;
                case 1: // 切换摄像头
                    if (cameraCombiner != null && cameraCombiner.getMode() == 2) {
                        CommonUtil.toast("屏幕共享中");
                    }else{
                        rtcThird.switchCamera();
                    }break;
                case 2: // 切换麦克风
                    // 首先判断是否被静音
                    if (!(mLive.isModerator() || mLive.isAdmin())){
                        if (mLive.getSession().optInt("muteFlag") == 1) {
                            // isShowingToast is set for two seconds after a role-change toast, so
                            // that toast is not immediately covered by a mute toast.
                            if (!isShowingToast) {
                                CommonUtil.toast("会议已开启全员静音");
                            }
                            if (!rtcThird.enableAudioTrack()){break;}
                        }else if (mLive.getSession().optBoolean("muteMic")) {
                            if (!isShowingToast) {
                                CommonUtil.toast("您已被静音");
                            }
                            if (!rtcThird.enableAudioTrack()){break;}
                        }
                    }
                    rtcThird.switchAudioTrack(); // 切换语音
                    // The mute state is read back from the track after toggling, not derived from
                    // the previous value. The UI therefore reflects what the RTC layer actually
                    // did.
                    boolean isMute = !rtcThird.enableAudioTrack();
                    // 切换静音时，要保存静音状态到shared
                    main.getMainEdit().putBoolean("recent_meeting_mute", isMute).commit();
                    TalkInfo ti = getLocalTalk();
                    if(ti != null && ti.hd != null) {
                        ti.mute = isMute;
                        // 104 is the view id of the mic overlay inside the local talk's head view.
                        // Child 0 is the mic icon and child 1 is hidden while muted.
                        // getLocalTalk() is called again here, so it must return the same talk as
                        // ti.
                        FrameLayout frameLayout = (FrameLayout) getLocalTalk().hd.findViewById(104);
                        ImageView mute = (ImageView) frameLayout.getChildAt(0);
                        mute.setImageResource(ti.mute ? R.drawable.live_mic_mute : R.drawable.live_mic);
                        mute.setColorFilter(ti.mute ? Color.RED : Color.WHITE);
                        frameLayout.getChildAt(1).setVisibility(ti.mute ? View.INVISIBLE : View.VISIBLE);
                        setSpeakerMic(ti);
                    }
                    if (mLive.isMeeting()) { // 会议
                        if (talkInfos.size() == 1){
                            if (ivMicrophone != null) {
                                ivMicrophone.setImageResource(isMute ?
                                        R.drawable.live_mic_mute : R.drawable.live_mic);
                            }else{
                                mLive.setSession("live_mute", isMute);
                            }
                        }
                        RtcUtil.switchMute(getSid(), isMute); // 切换音频
                    }else{
                        // In a live that has not started, only the local track changes. The mute
                        // signal is sent to the server only while living.
                        if (mLive.isLiving()) {
                            RtcUtil.switchMute(getSid(), isMute); // 切换音频
                        }
                        if (mLive.isModerator()){ // 如果是主持人则需要修改麦克风按钮
                            if (ivMicrophone != null) {
                                ivMicrophone.setImageResource(isMute ?
                                        R.drawable.live_mic_mute : R.drawable.live_mic);
                            }else{
                                mLive.setSession("live_mute", isMute);
                            }
                        }
                    }
                    break;
                case 3: // 打开白板
                    // Opening the drawpad first removes every video window. Meetings hand the
                    // drawpad to the camera combiner. Lives open it as a separate page, turn the
                    // video track off and switch audio, and only the moderator broadcasts that the
                    // drawpad is shared.
                    removeAllVideoStreams(false); // 隐藏所有视频窗口
                    if (mLive.isMeeting()) {
                        cameraCombiner.openDrawpad();
                    }else{
                        FixUtil.openDrawpad(core, LiveUtil.getEid());
                        RtcUtil.switchVideoTrack(false); // 切换视频
                        RtcUtil.switchAudio(LiveUtil.getEid(), 1);
                        if (mLive.isModerator()) { // 如果是主持人需要发送共享白板消息
                            RtcUtil.switchDrawpad(LiveUtil.getEid(), true); // 切换白板
                        }
                    }break;
                case 5: // 清屏
                    mAdapter.getData().clear();
                    mAdapter.notifyDataSetChanged();break;
                case 10: // 离开
                    if (mLive.isMeeting()) {
                        AssistUtil.buildDialog(AssistUtil.newCompactTheme(main))
                                .setMessage("离开会议？").setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which){
                                        isExit = true;
                                        exit();
                                    }
                                }).setNegativeButton(android.R.string.cancel, null).show();
                    } else if(mLive.isModerator()){
                        AssistUtil.buildDialog(AssistUtil.newCompactTheme(main))
                                .setMessage("是否关闭直播").setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // isLock prevents a second network task from being queued
                                        // while one is in flight. It must be cleared in the
                                        // matching *End callback, or every later locked action is
                                        // silently ignored.
                                        if (!isLock){
                                            isLock = true;
                                            // TaskSafeRef calls onLiveStart("stop") in the
                                            // background by reflection and then onLiveEnd(int,
                                            // String). The Class arrays must match those method
                                            // signatures exactly.
                                            TaskDispatcher.push(new TaskSafeRef(AuxiLivePage.this, "onLiveStart",
                                                    new Class[]{String.class}, new Object[]{"stop"},
                                                    "onLiveEnd", new Class[]{int.class, String.class}));
                                        }
                                    }
                                }).setNegativeButton(android.R.string.cancel, null).show();
                    }else{
                        // 观众: 点击退出按钮调用停止连线接口
                        if (!isLock) {
                            isLock = true;
                            TaskDispatcher.push(new TaskSafeRef(AuxiLivePage.this, "onStopLinkStart",
                                    null, null, "onStopLinkEnd", new Class[]{int.class}));
                        }}break;
                case 11: // 开始/关闭直播
                    if (!isLock){
                        isLock = true;
                        // 此处需要根据当前直播状态，切换接口传递的参数
                        TaskDispatcher.push(new TaskSafeRef(AuxiLivePage.this, "onLiveStart",
                                new Class[]{String.class}, new Object[]{mLive.isLiving() ? "stop" : "start"},
                                "onLiveEnd", new Class[]{int.class, String.class}));
                    }break;
                case 12: // 扬声器模式
                    ImageView iv = mInputView.getSpeakerView();
                    if (iv != null){OneRtc.selectDevice(rtcThird, main, iv,
                            R.drawable.live_speaker_on2, R.drawable.live_receiver, true);
                    }break;
                case 13: // 会议信息
                    // Meeting info is shown after a 100 ms delay, giving the menu that triggered
                    // it time to close first.
                    TaskDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cameraCombiner != null) {
                                cameraCombiner.showMeetingInfo();
                            }
                        }
                    }, 100);break;
                case 14: // 共享屏幕
                    if (cameraCombiner != null) {   // 录制状态时不能屏幕共享
                        if (cameraCombiner.isRecording()) {
                            CommonUtil.toast("当前正在录制会议，无法共享屏幕");
                        }else{
                            // Mode 0 means the camera is idle and mode 2 means sharing. A new
                            // share starts only when no one else's substream exists. Pressing
                            // during an active share stops it, and any other mode does nothing.
                            switch (cameraCombiner.getMode()) {
                                case 0:
                                    if (subStreams != null && subStreams.size() > 0) {
                                        CommonUtil.toast("他人正在共享，此时无法开始屏幕分享");
                                    } else {
                                        cameraCombiner.startCapture(true);
                                    }break;
                                case 2:
                                    cameraCombiner.stopSharing(); break;
                                default: break;
                            }
                        }
                    }
                    break;
                case 15: // 录制会议
                    if (cameraCombiner != null) {   // 共享屏幕状态时不能录制会议
                        if (cameraCombiner.getMode() == 2) {
                            CommonUtil.toast("当前正在共享屏幕，无法进行录制会议");
                        }else{
                            if (!cameraCombiner.isRecording()) {
                                // The recording path is only set when not already recording, then
                                // the same click toggles the recording. The folder name is the MD5
                                // of "eid_uid". The file name is the start time, for example
                                // 20240102_030405.mp4, built from one timestamp argument reused by
                                // %<t.
                                cameraCombiner.setRecordPath(String.format("%s/%s/%tY%<tm%<td_%<tH%<tM%<tS.mp4",
                                        AssistUtil.getWorkPath(main, "VID"),
                                        LangUtil.toMD5(String.format("%s_%s", LiveUtil.getEid(),
                                                mCoreInfo.getUid()).getBytes()), System.currentTimeMillis()));
                            }cameraCombiner.onClick(null, 4);
                        }
                    }break;
                default: break;
            }
            // 聊天内容的点击事件：“复制”、“@”、“举报”
        }else if (TextUtils.equals(tag, "chat_click")) {
            switch (Integer.parseInt(data)) {
                case 0: // @
                    // selectedChatInfo must have been set by the chat item long-press before this
                    // menu fires, because there is no null check here.
                    String uid = selectedChatInfo.getFrom_uid();
                    mInputView.setMentionMember(uid, getValidName(uid));break;
                case 1: // 复制
                    String copyText = selectedChatInfo.getContent();
                    if (!TextUtils.isEmpty(copyText)) {
                        ClipboardManager cmb = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (cmb != null) {
                            ClipData clip = ClipData.newPlainText(null, copyText);
                            cmb.setPrimaryClip(clip);
                            CommonUtil.toast("复制成功");
                        }
                    }break;
                case 2: // 聊天举报
                    mLive.openMenu(core, "chat_report", CHAT_REPORT);break;
            }
            // 直播/会议 举报按钮
        }else if (TextUtils.equals(tag, "chat_report")) {
            if (!isLock){
                isLock = true;
                TaskDispatcher.push(new TaskSafeRef(AuxiLivePage.this, "onAdviceStart",
                        new Class[]{String.class}, new Object[]{CHAT_REPORT[Integer.parseInt(data)]},
                        "onAdviceEnd", new Class[]{int.class}));
            }
            /** 直播事件 **/
        }else if (TextUtils.equals(tag, "start-live")) { // 直播已开始
            if (mLive.isMeeting()) {
                showStatus(1);
                // ignoreTips hides one start/stop toast, for example when the local user triggered
                // the change. It is cleared after every meeting event, so it only covers the next
                // event.
                if (!ignoreTips){
                    CommonUtil.toast("直播已开始", 0, Gravity.CENTER);
                    main.baseLayout.post(data, "$t." + tag);
                }
                ignoreTips = false;
            }else if(!mLive.isModerator()){
                showStatus(1);
                CommonUtil.toast("直播已开始", 0, Gravity.CENTER);
            }
        }else if (TextUtils.equals(tag, "stop-live")) { // 直播已结束
            if (!main.isFinishing()){
                showStatus(2);
                if (mLive.isMeeting()) {
                    if (!ignoreTips){
                        CommonUtil.toast("直播已结束", 0, Gravity.CENTER);
                        main.baseLayout.post(data, "$t." + tag);
                    }
                    ignoreTips = false;
                }else if(!mLive.isModerator()) {
                    // A non-moderator viewer of a live that has ended is sent back out of the page
                    // before the toast is shown.
                    main.baseLayout.post(null, "$t.liveBack");
                    CommonUtil.toast("直播已结束", 0, Gravity.CENTER);
                }
            }
        }else if(TextUtils.equals(tag, "update-live")) { // 编辑直播间
            /** 修改聊天、连线、公告、全员静音、水印等设置 **/
            JsonModal map = new JsonModal(data);
            if (map.exist("chatFlag")) {
                mLive.setSession("chatFlag", map.optInt("chatFlag"));
                mInputView.setMute();
            }
            if (map.exist("linkFlag")) {
                int linkFlag = map.optInt("linkFlag");
                // The local input view is updated from linkFlag only when its talk mode is not 3.
                // Mode 3 is left untouched by this remote setting.
                mLive.setSession("linkFlag", map.optInt("linkFlag"));
                if (mInputView.getTalkMode() != 3){
                    mInputView.setTalk(linkFlag == 1 ? 0 : -1);
                }
            }
            if (map.exist("notice")) {
                // 添加公告消息
                String notice = map.optString("notice");
                if (!TextUtils.equals(notice, mLive.getSession().optString("notice"))) {
                    mLive.setSession("notice", notice);
                    showSysInfo(notice);
                }
            }
            if (map.exist("muteFlag")){
                // 全员静音
                int muteFlag = map.optInt("muteFlag");
                // Mute-all reacts only to a real change. It also overwrites the personal muteMic
                // with the same value, so lifting mute-all also lifts an individual mic mute.
                if (muteFlag != mLive.getSession().optInt("muteFlag")) {
                    mLive.setSession("muteFlag", muteFlag);
                    mLive.setSession("muteMic", muteFlag == 1);
                    if (mLive.isMeeting() || (mLive.getSession().optBoolean("liveMeeting") && localStreamUrl != null)) {
                        // 静音弹窗提示
                        CommonUtil.toast(String.format("会议已%s全员静音", muteFlag == 1 ? "开启" : "解除"));
                        // An ordinary participant whose mic is still on when mute-all begins has
                        // the input view refreshed to disable the mic.
                        if (!(mLive.isModerator() || mLive.isAdmin()) && muteFlag == 1 && RtcUtil.enableAudioTrack()) {
                            // 禁用麦克风
                            mInputView.updateInputView();
                        }
                        main.baseLayout.post("muteFlag", "$t:-1." + tag);
                    }
                }
            }
            // A "liveFlag" change, or a "linkFlag" change without one, asks the page to refresh
            // the live flag, so the page redraws its controls.
            if (map.exist("liveFlag")) {
                int localFlag = map.optInt("liveFlag");
                mLive.setSession("liveFlag", localFlag);
                if (main !=null && main.baseLayout != null) {
                    main.baseLayout.post("liveFlag", "$t:-1." + tag);
                }
            }else if (map.exist("linkFlag")){
                if (main != null && main.baseLayout != null) {
                    main.baseLayout.post("liveFlag", "$t:-1." + tag);
                }
            }
            // 添加水印
            if (map.exist("maskFlag")) {
                // getInt is used, unlike the optInt calls elsewhere, so maskFlag must be present
                // and numeric.
                int maskFlag = map.getInt("maskFlag");
                mLive.setSession("maskFlag", maskFlag);
                updateWatermark();
            }
            /** 删除直播 **/
        }else if(TextUtils.equals(tag, "delete-live")) { // 删除
            CommonUtil.toast(String.format("%s已被删除", mLive.isMeeting() ||
                    mLive.getSession().optBoolean("liveMeeting") ? "会议" : "直播间"));
            // The "update-live" session key is set to "delete" before finishing, so code reading
            // the session on exit can tell the room was deleted.
            mLive.setSession("update-live", "delete");
            main.finish();
            /** 禁言、拉黑、静音 **/
        }else if (TextUtils.equals(tag, "update-block")) {
            JsonModal json = new JsonModal(data);
            // 三种事件的总控,包含数据：{audienceId:"xxx, muteChat:true|false, ban:true|false, muteMic:true|false}
            String userId = json.optString("audienceId");
            boolean muteChat = json.optBoolean("muteChat"); // 判断是否禁言
            boolean ban = json.optBoolean("ban");           // 判断是否拉黑
            boolean muteMic = json.optBoolean("muteMic");   // 判断是否静音麦克风
            String name = null;
            // For events about the local user the display name is "您", and each field is applied
            // only if present in the payload. For another user, only a ban acts locally, by
            // removing that user from the roster.
            if (TextUtils.equals(userId, mCoreInfo.getUid())) { // 对自己操作
                name = "您";
                if (json.exist("muteChat")) {
                    mLive.setSession("muteChat", muteChat);
                    mInputView.setMute();
                }
                if (json.exist("ban")) {
                    // Only ban=true causes an exit. Lifting a ban on oneself changes nothing
                    // locally.
                    if (ban){
                        mLive.setSession("ban", ban);
                        exit();
                        CommonUtil.toast(String.format("您已被踢出%s", mLive.isMeeting() ? "会议" : "直播间"));
                    }
                }
                if (json.exist("muteMic")) {
                    mLive.setSession("muteMic", muteMic);
                    mInputView.updateInputView();
                    main.baseLayout.post("muteMic", "$t." + tag);
                }
            }else{ // 针对他人进行操作
                if (ban) {
                    // 从列表中移除被拉黑者
                    TalkInfo ti = getRemoteTalkByUid(userId);
                    removeRosterOnUi(ti);
                }
            }
            if (name == null) {
                name = getValidName(userId);
            }
            if (json.exist("muteChat")) {
                showSysInfo(String.format("%s已被%s禁言", name, muteChat ? "" : "解除"));
            }
            if (json.exist("ban")){
                showSysInfo(String.format("%s已被%s黑名单", name, ban ? "加入" : "解除"));
            }
            if (json.exist("muteMic")){
                showSysInfo(String.format("%s已被%s静音", name, muteMic ? "" : "解除"));
            }
            if (mLive.isModerator() || mLive.isAdmin()) {
                // The page receives "uid\tmuteChat\tban\tmuteMic". Each field is true or false, or
                // -1 when absent, so the page can leave the unchanged ones alone.
                StringBuilder roster = new StringBuilder();
                roster.append(userId).append("\t");
                if (json.exist("muteChat")) {
                    roster.append(muteChat);
                }else{
                    roster.append(-1);
                }
                roster.append("\t");
                if (json.exist("ban")) {
                    roster.append(ban);
                }else{
                    roster.append(-1);
                }
                roster.append("\t");
                if (json.exist("muteMic")) {
                    roster.append(muteMic);
                }else{
                    roster.append(-1);
                }
                // 将状态传递到页面
                main.baseLayout.post(roster.toString(), "$t." + tag);
            }
        }else if(TextUtils.equals(tag, "update-link")) {
            /** 连线申请/邀请的处理结果 {type, status:1同意 | 2拒绝 | 3取消, mode, disposer:{id, name}, audience:{id}} **/
            JsonModal json = new JsonModal(data);
            int type = json.optInt("type");
            int status = json.optInt("status");
            if (!mLive.isModerator()) {
                // For non-moderators, mode 1 means the link is audio-only, and it sets the local
                // talk's audio flag. getLocalTalk() must not be null here.
                getLocalTalk().audio = json.optInt("mode") == 1; // 是否连语音
            }
            String disposerId = null, disposerName = null;

            String str = "";
            if (status == 1){
                str = "同意";
            }else if(status == 2){
                str = "拒绝";
            }else if(status == 3){
                str = "取消";
            }
            if (json.asModal("disposer") != null) {
                // asModal("disposer") moves the cursor into the disposer object, so id and name
                // are read from it until the pop.
                disposerId = json.optString("id");
                if (TextUtils.equals(disposerId, mCoreInfo.getUid())) { // 自己
                    disposerName = "";
                }else{ // 他人
                    disposerName = json.optString("name", "");
                }json.pop();
            }
            if (json.asModal("audience") != null) {
                String audienceId = json.optString("id");
                if (TextUtils.equals(audienceId, mCoreInfo.getUid())) { // 自己
                    main.baseLayout.post(null, "$t.liveBack");
                    // A notice is shown only when someone else handled the request. An audience
                    // member cancelling their own request gets no message.
                    if (!TextUtils.equals(disposerId, audienceId)){
                        showSysInfo(String.format("%s已%s您的连线申请", disposerName, str));
                    }
                    if(status == 1) {
                        TalkInfo ti = getLocalTalk();
                        // An accepted link while mute-all or a personal mic mute is active starts
                        // muted. pushCtrl 2 is set before the talk user is added so the stream is
                        // created muted.
                        if (mLive.getSession().optInt("muteFlag") == 1) {
                            mLive.setSession("live_mute", true);
                            pushCtrl = 2;
                            CommonUtil.toast("会议已开启全员静音");
                        }else if(mLive.getSession().optBoolean("muteMic")){
                            mLive.setSession("live_mute", true);
                            pushCtrl = 2;
                            CommonUtil.toast("您已被静音");
                        }
                        addTalkUserOnUi(ti.name, ti.uid, ti.subsid);
                    }
                }else if(mLive.isModerator() || mLive.isAdmin()) {
                    String txt;
                    if (type == 0) {
                        txt = "%s已%s连线申请";
                    }else{
                        txt = "%s已%s连线邀请";
                    }
                    showSysInfo(String.format(txt, disposerName, str)); // 操作行为
                    // 将连线状态传递到页面
                    String args = String.format("%s\t%s\t%s", audienceId, type, status);
                    main.baseLayout.post(args, "$t.update-status");
                }json.pop();
            }
            /** 连线申请 **/
        }else if (TextUtils.equals(tag, "init-link")) {
            if (mLive.isModerator() || mLive.isAdmin()) {
                JsonModal json = new JsonModal(data);
                int type = json.optInt("type");
                int status = json.optInt("status");
                if (json.asModal("audience") != null) {
                    String audienceId = json.optString("id");
                    String audienceName = json.optString("name", "");
                    mInputView.showRedDot(true);
                    showSysInfo(String.format("%s申请连线", audienceName));
                    // 刷新连线状态
                    String args = String.format("%s\t%s\t%s", audienceId, type, status);
                    main.baseLayout.post(args, "$t.update-status");
                    json.pop();
                }
            }
            /** 邀请连线 {type, status, mode, initiator:{id, name}, audience:{id, name}} **/
        } else if (TextUtils.equals(tag, "invite-link")) {
            // 接收方：是否收到邀请
            JsonModal json = new JsonModal(data);
            int type = json.optInt("type");
            int status = json.optInt("status");
            int mode = json.optInt("mode");
            String disposerName = null;
            if (json.asModal("initiator") != null) {
                if (TextUtils.equals(json.optString("id"), mCoreInfo.getUid())) {
                    disposerName = "您";
                }else{
                    disposerName = json.optString("name");
                    mLive.setSession("initiatorName", disposerName);
                }json.pop();
            }
            if (json.asModal("audience") != null) {
                String audienceId = json.optString("id");
                String audienceName = json.optString("name");
                if (TextUtils.equals(audienceId, mCoreInfo.getUid())) {
                    // The local talk's audio mode and the talk state of the input view are set
                    // only when the RTC view is bound to this payload. The invite message and link
                    // view open either way.
                    if (RtcUtil.isBinding(payload)){
                        getLocalTalk().audio = mode == 1; // 是否连语音
                        mInputView.setTalk(2);
                    }
                    showSysInfo(String.format("%s邀请您进行连线", disposerName));
                    openLinkView(2, "talk_link");
                }else if (mLive.isModerator() || mLive.isAdmin()){
                    showSysInfo(String.format("%s邀请%s进行连线", disposerName, audienceName));
                    String args = String.format("%s\t%s\t%s", audienceId, type, status);
                    main.baseLayout.post(args, "$t.update-status");
                }
                json.pop();
            }
            /** 结束连线 {type, status, disposer:{id, name}, audience:{id, name}} **/
        } else if (TextUtils.equals(tag, "stop-link")) {
            JsonModal json = new JsonModal(data);
            int type = json.optInt("type");
            int status = json.optInt("status");
            String disposerId = null, disposerName = null;
            if (json.asModal("disposer") != null) {
                disposerId = json.optString("id");
                disposerName = json.optString("name");
                json.pop();
            }
            if (json.asModal("audience") != null) {
                String audienceId = json.optString("id"); // 被挂断者ID
                String audienceName = json.optString("name");
                if (TextUtils.equals(audienceId, mCoreInfo.getUid())) {
                    if (mLive.isMeeting()){ // 会议中，参与人或观众被挂断
                        // During a meeting, removal calls exit(). The finishing check stops a
                        // second removal event from running exit again on an activity already
                        // closing.
                        if (main.isFinishing()){
                            return;
                        }
                        CommonUtil.toast("您已被移出会议");
                        exit(); // 执行退出方法
                    }else{ // 连线中，自己被挂断
                        showSysInfo("连线已结束");
                        stopLink(true);
                        main.baseLayout.post(null, "$t.liveBack");
                    }
                }else if(mLive.isModerator() || mLive.isAdmin()) { // 主持人/管理员操作
                    String args = String.format("%s\t%s\t%s", audienceId, type, status);
                    main.baseLayout.post(args, "$t.update-status");
                    if (TextUtils.equals(audienceId, disposerId)) {
                        showSysInfo(String.format("%s已结束连线", disposerName)); // 主动断开
                    }else{
                        showSysInfo(String.format("已结束和%s的连线", audienceName)); // 被动断开
                    }
                }json.pop();
            }
        } else if (TextUtils.equals(tag, "direction")) { // 屏幕方向改变
            super.onMessage(page, data, tag);
            main.baseLayout.post(null, "$t.liveBack");
            mInputView.hideExtOrKeyboard();
            if (onlyModerator() && existShare()) {
                TalkInfo ti = null;
                if (mLive.isModerator()) {
                    ti = getLocalTalk();
                }else{
                    ti = getRemoteTalkByUid(mLive.getUid());
                }
                if (ti == null) {
                    return;
                }
                rotateRender((View) ti.cb);
            }
            // 调整远端小窗位置
            if (remoteRender != null && remoteRenderObj != null) {
                // The small remote window is a quarter of the page in each dimension. It is placed
                // 72% across from the page offset and 3% down, with width and height swapped in
                // landscape. For example, a 1080x1920 portrait page gives 270x480 at left 777 and
                // top 57.
                int pgW = gridAuxi.isPageLandscape() ? // 页面横竖判断
                        gridAuxi.getPageHeight() : gridAuxi.getPageWidth();
                int pgH = gridAuxi.isPageLandscape() ? // 页面横竖判断
                        gridAuxi.getPageWidth() : gridAuxi.getPageHeight();
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(pgW / 4, pgH / 4);
                lp.leftMargin = gridAuxi.getPageOffset() + (int)(pgW * 0.72);
                lp.topMargin = (int)(pgH * 0.03);
                VideoRendererGui.update(remoteRender, lp, RendererCommon.ScalingType.SCALE_ASPECT_FILL, false);
            }
        }else if (TextUtils.equals(tag, "select_layer")) {// 播放视频层
            if (mLive.isMeeting()){ // 会议切换播放层
                main.baseLayout.post(data, "$t." + tag);
                cameraCombiner.changePlayLayer();
            }else if (mLive.isLiving() && RtcUtil.isBinding(payload)){
                // 切换播放层码流(如果已绑定rtc界面则直接切换层)(直播中)
                cameraCombiner.changePlayLayer();
            }else{
                if (cameraCombiner != null) {
                    // The UI sends a zero-based layer index, while setSelectLayer and setPlayLayer
                    // use one-based layers, hence the +1.
                    cameraCombiner.setSelectLayer(Integer.parseInt(data) + 1);
                }else{
                    OneRtc.setPlayLayer(rtcThird, Integer.parseInt(data) + 1);
                }
            }
            /** 分享**/
        } else if (TextUtils.equals(tag, "share_live") || TextUtils.equals(tag, "share_meeting")) {
            FixUtil.closeTop(core);
            int position = Integer.parseInt(data);
            // -1 means the share sheet was dismissed, and the top layer is closed either way.
            if (position != -1) {
                boolean isM = TextUtils.equals(tag, "share_meeting");
                JsonModal roster = new JsonModal(false);
                if (mLive.getSession().exist("hd")) {
                    roster.put("hd", mLive.getSession().optInt("hd"));
                }
                if (mLive.getSession().exist("layer")) {
                    roster.put("layer", mLive.getSession().optInt("layer"));
                }
                String url = String.format("https://live.example/otapp/third/live/?eventId=%s?", LiveUtil.getEid());
                url = NetA2Mapper.formatUrl(url, LangUtil.toParams(roster.toGeneric()));
                String content = String.format("分享%s的%s%s: %s", mLive.getSession().optString("initiatorName"),
                        mLive.getSession().optString("title"), isM ? "会议" : "直播间", url);
                switch (position) {
                    // Positions 0 and 1 go to the WeChat share page, and each position becomes
                    // share type 2 or 3. Position 2 sends the link to a chat, position 3 copies
                    // it, and any other position uses the system share sheet.
                    case 0:case 1:
                        JsonModal mdl = new JsonModal(false);
                        mdl.push("port", false);
                        mdl.put("type", position+2);
                        mdl.put("url", url);
                        mdl.put("text", "分享直播间");
                        mdl.put("desc", String.format("%s的直播间%s", mLive.getSession().
                                optString("initiatorName"), mLive.getSession().optString("title")));
                        mdl.put("autoClose", 1000);
                        mdl.put("noVerbose", true);
                        mdl.pop();
                        FixUtil.openFadePage(core, AuxiSharePage.class, "wxapi.WXEntryActivity", null, mdl);break;
                    case 2:
                        // 打开通讯录选择页面，选择转发方
                        JsonModal args = new JsonModal(false);
                        args.put("entry", "send_to_user");
                        main.setShared("select_user", args);
                        // 是否为会议
                        main.setShared("live_meeting", isM);
                        FixUtil.openWebPage(core, mCoreInfo.getAbsUrlWithHome("select-user-c.html"), "选择聊天", null);
                        break;
                    case 3:
                        ClipboardManager cmb = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (cmb != null) {
                            ClipData clip = ClipData.newPlainText(null, content);
                            cmb.setPrimaryClip(clip);
                            CommonUtil.toast("链接已复制");
                        }break;
                    default:
                        AppUtil.shareText(main, "分享到", content);
                        break;
                }
            }
        } else if (TextUtils.equals(tag, "close_drawpad")) {
            isOpeningDrawpad = false;
            if (mLive.isMeeting()){ // 关闭白板
                // Closing the drawpad restores the local view. An audio-only local talk hides its
                // head and stops the video track. A video talk returns to full size unless the
                // double layout is in use.
                if (talkInfos.contains(getLocalTalk())) {
                    if (!getLocalTalk().audio) {
                        toggleHead(getLocalTalk().hd, false);
                        onSwitchVideoTrack(0);
                    }else if(!isDoubleLayout()) { //如果是双视图则不需要全屏显示
                        getLocalTalk().head(true, 1.0f);
                    }
                }
                if (talkInfos.size() == 1){
                    TalkInfo tif = talkInfos.get(0);
                    if (!tif.audio){setAudioMode(false);}
                }
            }else if(mLive.isModerator()) {
                RtcUtil.switchDrawpad(LiveUtil.getEid(), false);
                if (!getLocalTalk().audio) {
                    toggleHead(getLocalTalk().hd, false);
                    onSwitchVideoTrack(0);
                    if (onlyModerator()) {
                        setAudioMode(false);
                    }
                }else {
                    if (!onlyModerator()) {
                        getLocalTalk().head(true, 1.0f);
                    }
                }
            }else {
                if (cameraCombiner != null) {
                    cameraCombiner.setNeedDrawpad(true);
                }
                if (!onlyModerator()) {
                    if (talkInfos.contains(getLocalTalk())) {
                        if (!getLocalTalk().audio) {
                            toggleHead(getLocalTalk().hd, false);
                            onSwitchVideoTrack(0);
                        }else{
                            getLocalTalk().head(true, 1.0f);
                        }
                    }
                }else{
                    TalkInfo tif = getRemoteTalkByUid(mLive.getUid());
                    if (tif != null) {
                        setAudioMode(tif.audio);
                    }
                }
            }onMoveColumn(gridAuxi.getColIndex());
        } else if (TextUtils.equals(tag, "stop_link")) {
            if (!TextUtils.equals(data, "-1") && selectedUid != null) {
                if (!isLock) {
                    isLock = true;
                    TaskDispatcher.push(new TaskSafeRef(AuxiLivePage.this, "onCutLinkStart",
                            new Class[]{String.class}, new Object[]{selectedUid},
                            "onCutLinkEnd", new Class[]{int.class}));
                    // selectedUid is cleared as soon as the cut task is queued, so a repeated
                    // "stop_link" cannot target the same user twice.
                    selectedUid = null;
                }
            }
        } else if (TextUtils.equals(tag, "switch_chat")){ // 切换 会议/直播 聊天区域的显隐
            boolean isHidden = Boolean.parseBoolean(data);
            // The chat is scrolled to the last item before hiding, so the messages still shown
            // start at the newest. A list with no items scrolls to -1.
            rvChat.scrollToPosition(mAdapter.getItemCount() - 1);
            canScroll = !isHidden;
            mShowTime = timeCount;
            mAdapter.showOnlyMsg(isHidden);
        } else if (TextUtils.equals(tag, "adjust_keyboard")) { // 调整键盘显示
            int keyHeight = Integer.parseInt(data);
            // Heights equal to the screen width, the screen height or their difference are
            // ignored, because they come from layout changes and not from the keyboard.
            if ((main.getScreenWidth() - main.getScreenHeight()) != keyHeight && main.getScreenWidth() != keyHeight &&           //过滤与屏幕尺寸相关的高度
                    main.getScreenHeight() != keyHeight)
                main.baseLayout.post(data, "$t:-1." + tag);
        } else if (TextUtils.equals(tag, "close_talk")) { // 暂停/关闭视频
            // When the talk has stopped, it is recreated after 2000 ms, only for moderators or for
            // viewers of a running live who are not bound to the RTC view. The play overlay is
            // removed first.
            if (!RtcUtil.isTalking()) {
                if(rtcThird.getClass().equals(RtcThird.class)) {
                    if (mLive.isModerator()){    // 主持人
                        TaskDispatcher.post(new Runnable() {
                            @Override
                            public void run() {
                                createTalk();
                            }
                        }, 2000);
                    }else if (!RtcUtil.isBinding(payload)){            // 普通参会者，直播
                        if (ivPlay != null) {
                            main.baseLayout.removeView(ivPlay);
                            ivPlay = null;
                        }if (mLive.isLiving()){
                            TaskDispatcher.post(new Runnable() {
                                @Override
                                public void run() {
                                    createTalk();
                                }
                            }, 2000);
                        }
                    }
                }else if(rtcThird.getClass().equals(OneRtc.class)){
                    // 使用OneRtc模式
                    if (!RtcUtil.isBinding(payload)){            // 普通参会者，直播
                        if (ivPlay != null) {
                            main.baseLayout.removeView(ivPlay);
                            ivPlay = null;
                        }if (mLive.isLiving()) {
                            TaskDispatcher.post(new Runnable() {
                                @Override
                                public void run() {
                                    createTalk();
                                }
                            }, 2000);
                        }
                    }
                }
            }
        } else if (TextUtils.equals(tag, "select_share")) {
            // 选择分享
            int position = Integer.parseInt(data);
            // Position 0 means an audio link, which is the boolean passed to onCreateLinkStart. -1
            // is a cancel, and the request is skipped while another locked task is running.
            if (position != -1 && !isLock) {
                isLock = true;
                TaskDispatcher.push(new TaskSafeRef(AuxiLivePage.this, "onCreateLinkStart",
                        new Class[]{String.class, boolean.class}, new Object[]{LiveUtil.getEid(), position == 0},
                        "onCreateLinkEnd", new Class[]{int.class, JsonModal.class, boolean.class}));
            }
        } else if (TextUtils.equals(tag, "remove_audience")) { // 移除与会者
            removeIds.add(data);
        } else if (TextUtils.equals(tag, "update-role")) {
            JsonModal json = new JsonModal(data);
            String audienceId = json.optString("audienceId");
            String role = json.optString("role");
            if(main != null && main.baseLayout != null){
                main.baseLayout.post(String.format("%s\t%s", audienceId, role), "$t." + tag);
            }
            if(TextUtils.equals(audienceId, mCoreInfo.getUid())) {
                if (TextUtils.isEmpty(role)) { // 清理角色
                    // When the role is cleared, the toast is based on the previous role still in
                    // the session, so it is read before that role is removed below. isShowingToast
                    // is set for two seconds so mute toasts do not cover it.
                    String roleName = getRoleName(mLive.getSession().optString("role"));
                    if (!TextUtils.isEmpty(roleName)) {
                        CommonUtil.toast(String.format("您已被取消%s身份", roleName));
                        isShowingToast = true;

                        TaskDispatcher.post(new Runnable() {
                            @Override
                            public void run() {
                                isShowingToast = false;
                            }
                        }, 2000);

                        // 判断是否正处于录制
                        if (cameraCombiner != null && cameraCombiner.isRecording() &&
                                TextUtils.equals(mLive.getSession().optString("role"), "admin")) {
                            cameraCombiner.onClick(null, 4);
                        }
                    }
                    mLive.getSession().remove("role");
                }else{ // 设置角色
                    String roleName = getRoleName(role);
                    if (!TextUtils.isEmpty(roleName)) {
                        CommonUtil.toast(String.format("您被设置为%s", roleName));
                    }
                    // This check runs before the new role is stored, so it tests the previous
                    // role. A user who was admin and is recording has the recording stopped when
                    // given a new role.
                    if (cameraCombiner != null && cameraCombiner.isRecording() &&
                            TextUtils.equals(mLive.getSession().optString("role"), "admin")) {
                        isShowingToast = true;

                        TaskDispatcher.post(new Runnable() {
                            @Override
                            public void run() {
                                isShowingToast = false;
                            }
                        }, 2000);

                        cameraCombiner.onClick(null, 4);
                    }
                    mLive.setSession("role", role);
                    // 管理员解除禁言、拉黑、静音
                    if (mLive.isAdmin()){
                        // An admin cannot stay chat-muted, banned or mic-muted, so all three are
                        // cleared. The input refresh is posted to run after this handler.
                        mLive.setSession("muteChat", false);
                        mLive.setSession("ban", false);
                        mLive.setSession("muteMic", false);
                        TaskDispatcher.post(new Runnable() {
                            @Override
                            public void run() {
                                mInputView.setMute();
                            }
                        });
                    }
                }
                if (!mLive.isMeeting() && positiveLinkDialog != null && positiveLinkDialog.isShowing()){
                    positiveLinkDialog.dismiss();
                }
                mInputView.updateInputView();
                main.baseLayout.post(null, "$t.liveBack");
            }
            if (mLive.getSession().asModal("admins") != null) {
                // toList is read while the cursor is inside "admins". The pop must come before
                // setSession, or the write would go into the nested array.
                List<String> admins = (List<String>) mLive.getSession().toList(String.class);
                if (TextUtils.equals(role, "admin")) {
                    if (!admins.contains(audienceId)) {
                        admins.add(audienceId);
                    }
                }else{
                    admins.remove(audienceId);
                }mLive.getSession().pop();
                mLive.setSession("admins", admins);
            }
            if (mLive.getSession().asModal("actors") != null) {
                // 修改角色数据
                List<ActorInfo> mData = (List<ActorInfo>) mLive.getSession().toList(ActorInfo.class);
                boolean isExist = false;
                for (ActorInfo actor : mData) {
                    if (TextUtils.equals(actor.getActorId(), audienceId)) {
                        isExist = true;
                        if (TextUtils.isEmpty(role)) {
                            // Removing inside the for-each is allowed only because the loop breaks
                            // right after. Continuing to iterate would throw
                            // ConcurrentModificationException.
                            mData.remove(actor);
                        }break;
                    }
                }
                if (!isExist && !TextUtils.isEmpty(role)) {
                    ActorInfo bean = new ActorInfo(audienceId, getValidName(audienceId), 0);
                    mData.add(bean);
                }mLive.getSession().pop();
                if (mData != null) {
                    // 更新角色数据
                    mLive.setSession("actors", mData);
                }return;
            }
        } else if(TextUtils.equals(tag, "close_share")) {
            if (isOpenDrawpad){
                isOpenDrawpad = false;
                removeAllVideoStreams(true);
                FixUtil.openDrawpad(core, LiveUtil.getEid());
                RtcUtil.switchVideoTrack(false); // 切换视频
                RtcUtil.switchAudio(LiveUtil.getEid(), 1);
            }
        } else if(TextUtils.equals(tag, "share_screen")) {
            if (TextUtils.equals(data, "1")){
                if (!mLive.getSession().optBoolean("shareScreen")){
                    mLive.setSession("shareScreen", true);
                    mInputView.setSwitchCamStatus(false);
                    // When a screen share starts, the camera state is remembered, and a camera
                    // that was on is shrunk to a 0.2 head. If the local talk holds the locked grid
                    // cell, the full view is released.
                    mCamStatus = onEnableVideoTrack();
                    if(mCamStatus) {onSwitchVideoTrack(1);
                        getLocalTalk().audio = true;
                        getLocalTalk().head(true, 0.2f);
                        toggleHead(getLocalTalk().hd, true);
                        if (talkInfos.size() == 1) {
                            setAudioMode(true);
                        }else if (talkInfos.indexOf(getLocalTalk()) == gridAuxi.getLockGrid()) {
                            hideFullView(getLocalTalk());
                            unlockGrid();
                        }
                    }
                }
            }else{
                if (mLive.getSession().optBoolean("shareScreen")){
                    mLive.setSession("shareScreen", false);
                    // Video is restored when sharing stops only if the camera was on when it
                    // started.
                    if(mCamStatus){
                        onSwitchVideoTrack(0);
                        getLocalTalk().audio = false;
                        toggleHead(getLocalTalk().hd, false);
                        if (talkInfos.size() == 1) {
                            setAudioMode(false);
                        }
                        mInputView.setSwitchCamStatus(true);
                    }
                }
            }
        }else if(TextUtils.equals(tag, "rtc_statistics")) {
            // 开启或关闭统计
            if (TextUtils.equals(data, "open")){
                // statsTimeCount is -1 while stats are closed and otherwise holds the time they
                // were opened. Closing returns focus to the top view.
                statsTimeCount = timeCount;
                mStats.setRange(0);
            }else if(TextUtils.equals(data, "close")){
                mStats.setRange(1);
                statsTimeCount = -1;
                View view = main.baseLayout.getTopView(0, false);
                if (view != null) {
                    view.requestFocus();
                }
            }
        }else if(TextUtils.equals(tag, "invite_member")) {
            // 选择与会人员
            main.baseLayout.post(data, "$t." + tag);
        }else if(TextUtils.equals(tag, "share_to_user")) {
            main.baseLayout.post(data, "$t." + tag);
        }else if(TextUtils.equals(tag, "quick_inviter")) {
            if (!TextUtils.isEmpty(data)){
                String[] userList = data.split("\t");
                JsonModal mo = new JsonModal(false);
                List<String> userIds = new ArrayList<>();
                // data alternates uid and name separated by tabs, and only uids at even positions
                // are collected. A trailing uid with no name is dropped, for example "a\tA\tb"
                // gives only a.
                for (int i = 1;i < userList.length;i+=2){
                    userIds.add(userList[i-1]);
                }
                mo.push("invitation", false); // 直播间邀请参会
                mo.put("invitees", TextUtils.join(",", userIds));
                mo.put("eid", LiveUtil.getEid());
                mo.pop();
                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", mo, this);
            }
        }else if(TextUtils.equals(tag, "start_record")) {
            tvRecord.setVisibility(View.VISIBLE);
            recordTimeCount = timeCount;
        }else if(TextUtils.equals(tag, "stop_record")) {
            tvRecord.setVisibility(View.GONE);
            recordTimeCount = -1;
            if (!TextUtils.isEmpty(data)){
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtil.toast(String.format("录制成功，文件保存在%s", data));
                    }
                }, isShowingToast ? 2500 : 0);
            }else{
                cameraCombiner.setRecordPath(null);
            }
        }else if(TextUtils.equals(tag, "roll_record")) {
            recordTimeCount = timeCount;
        }else if (TextUtils.equals(tag, "open_lite_app"))  {
            // 关闭视频流, 打开小应用时设置音频
            removeAllVideoStreams(true);
            RtcUtil.switchAudio(LiveUtil.getEid(), 1);
            if (data != null) {
                if (mLiteAppView != null && mLiteAppView.getTag() != null) {
                    String id = String.valueOf(mLiteAppView.getTag());
                    for (String str : (List<String>) mLive.getSession()
                            .optModal("liteApps").toList(String.class)){
                        JsonModal mo = new JsonModal(str);
                        // Lite app uris are "app:<id>", and the prefix is cut before comparing
                        // with the open view's tag. A uri shorter than the prefix throws.
                        if (TextUtils.equals(mo.optString("uri").substring("app:".length()),
                                id)){
                            toggleLiteAppView(false, str);
                            break;
                        }
                    }
                }
            }
        }else if (TextUtils.equals(tag, "close_lite_app"))  {
            isOpeningDrawpad = false;
            if (mLive.isMeeting()){ // 会议
                if (talkInfos.contains(getLocalTalk())) {
                    if (!getLocalTalk().audio) {
                        toggleHead(getLocalTalk().hd, false);
                        onSwitchVideoTrack(0);
                    }else{
                        if (!isDoubleLayout()) {
                            getLocalTalk().head(true, 1.0f);
                        }
                    }
                }
                if (talkInfos.size() == 1){
                    final TalkInfo tif = talkInfos.get(0);
                    if (!tif.audio){setAudioMode(false);}
                }
            }else if(mLive.isModerator()) { // 主持人关闭
                if (!getLocalTalk().audio) {
                    toggleHead(getLocalTalk().hd, false);
                    onSwitchVideoTrack(0);
                    if (onlyModerator()) {
                        setAudioMode(false);
                    }
                }else {
                    if (!onlyModerator()) {
                        getLocalTalk().head(true, 1.0f);
                    }
                }
            }else{ // 观众
                if (!onlyModerator()) {
                    if (talkInfos.contains(getLocalTalk())) {
                        if (!getLocalTalk().audio) {
                            toggleHead(getLocalTalk().hd, false);
                            onSwitchVideoTrack(0);
                        }else{
                            getLocalTalk().head(true, 1.0f);
                        }
                    }
                }else{
                    TalkInfo tif = getRemoteTalkByUid(mLive.getUid());
                    if (tif != null) {
                        setAudioMode(tif.audio);
                    }
                }
            }if (data != null) {
                JsonModal app = new JsonModal(data);
                String uri = String.format("app:%s", app.optString("id"));
                JsonModal mo = new JsonModal(false);
                mo.push("extras", false);
                mo.put("uri",  uri);
                mo.put("url", app.optString("url"));
                mo.put("avatarType", app.optInt("avatarType"));
                mo.put("title", app.optString("title"));
                mo.put("description", app.optString("description"));
                mo.pop();
                RtcUtil.appEvent(LiveUtil.getEid(), "stop-app", uri, mo);
            }onMoveColumn(gridAuxi.getColIndex());
        } else if (TextUtils.equals(tag, "select_org")){
            main.baseLayout.post(data, "$t." + tag);
        }
    }


}
