/*
 * Drives the in-call sharing features of a talk screen: a click or long-click menu lets the user
 * open a whiteboard drawpad, mirror the screen, share a picture or view meeting details, and each
 * choice becomes a "cmd" call on the RtcThird taken from the presenter. Bulky data such as screen
 * frames, picture pixels and whiteboard messages passes through the activity's shared "payload"
 * slot, which is filled just before the matching command is issued. Incoming status codes reach
 * onStatusOfOthers, which forwards drawing messages, starts or ends dual-stream sending, and
 * refreshes the network-level and statistics views. The mode field links these paths: it picks
 * which menu is shown and which stop command stopSharing sends, and it is reset to 0 when sharing
 * ends. Screen frames come from a MediaProjection feeding an ImageReader, while picture sends are
 * held back by sendDelayed until status 1016 marks the stream as receiving.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.app.ydyj.TalkActivity;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.view.AuxiTaskPage;
import com.elleno.rtc.third.RtcThird;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Serves as the listener for both the menu trigger view and the menu dialog's item clicks, so one
 * instance handles the whole round trip from opening the menu to acting on the chosen item.
 */
public class XYLinkHelper implements View.OnLongClickListener, View.OnClickListener, DialogInterface.OnClickListener {

    /**
     * Set only when the presenter is a TalkMultipl3Presenter; in that case opening the whiteboard
     * also calls switchAudio for this sid.
     */
    private boolean isMulti;
    private CoreActivity main;
    private String sid;
    private RtcThird rtcThird;

    /**
     * 0: none
     * 1: whiteboard
     * 2: record screen
     * 3: shared picture
     */
    private int mode;

    /**
     * Last network level known, first from the constructor and then from status 1021, kept so the
     * meeting-info dialog can show it when it is opened later.
     */
    private int netLevel;
    private String meetingNum;
    private String meetingPwd;

    /**
     * rtcThird stays null unless the presenter is a TalkSingl3Presenter or a
     * TalkMultipl3Presenter, and every later command call goes through it.
     */
    public XYLinkHelper(TalkBasePresenter presenter, int initLevel){
        this.main = presenter.main;
        if (presenter instanceof TalkSingl3Presenter){
            rtcThird = ((TalkSingl3Presenter)presenter).rtcThird;
        }else if (presenter instanceof TalkMultipl3Presenter){
            rtcThird = ((TalkMultipl3Presenter)presenter).rtcThird;
            isMulti = true;
        }
        this.sid = getSid(presenter.payload);
        this.getMeetingInfo(presenter);
        this.netLevel = initLevel;
    }

    /**
     * ofModal steps into the session's nested "extras" object and pop steps back out, so the
     * session's cursor is left where it was. With no session both values stay null and the dialog
     * shows *** for them.
     */
    private void getMeetingInfo(TalkBasePresenter presenter) {
        JsonModal sess = presenter.session;
        if(sess != null) {
            sess.ofModal("extras");
            this.meetingNum = sess.optString("otAccessCode");
            this.meetingPwd = sess.optString("otPinCode");
            sess.pop();
        }
    }

    public void enableFullEvent(){
        rtcThird.callAck("cmd", "enable_multiple");
    }

    /**
     * The item order here must match the position switch in onClick(DialogInterface, int): while
     * sharing (mode above 0) there are two items, with position 0 ending the share and position 1
     * being the whiteboard toggle in mode 1 or a new picture otherwise. When idle there are four
     * items: position 0 whiteboard, 1 screen, 2 picture, 3 meeting info.
     */
    @Override
    public boolean onLongClick(View v) {
        if(mode > 0) {
            String sw = "清空白板";
            // With no whiteboard view, the second item offers clearing the board instead of
            // showing or hiding it.
            if(whiteboard != null)
                sw = whiteboard.getVisibility() == View.INVISIBLE ? "显示白板" : "隐藏白板";
            String[] items =new String[] { mode == 1 ? "关闭白板" : "结束共享", mode == 1 ? sw : "选择图片" };
            AssistUtil.buildDialog(main).setItems(items, this).setNegativeButton(android.R.string.cancel, null).show();
            return true;
        }
        String[] items = new String[] { "打开白板", "共享屏幕", "共享图片", main.getString(R.string.talk_meeting_info) };
        AssistUtil.buildDialog(main).setItems(items, this).setNegativeButton(android.R.string.cancel, null).show();
        return true;
    }

    /**
     * A plain click opens the same menu as a long click.
     */
    @Override
    public void onClick(View v) { this.onLongClick(v); }

    /**
     * Dispatches on position alone, so positions 0 and 1 are read using the current mode, which
     * has to still equal the mode the menu was built with.
     */
    @Override
    public void onClick(DialogInterface dialog, int position) {
        switch(position){
            case 3:
                showMeetingInfo();
                break;
            case 1:
                // In modes 2 and 3, position 1 is picture selection, so the chosen picture is sent
                // without changing mode.
                if(mode > 1){
                    selectPicture();
                    break;
                }
                if(this.mode == 1){
                    if(this.whiteboard != null){
                        if(this.whiteboard.getVisibility() == View.INVISIBLE)
                            this.whiteboard.setVisibility(View.VISIBLE);
                        else this.whiteboard.setVisibility(View.INVISIBLE);
                    }else clearWhiteboard();
                    break;
                }
                // Only reached in mode 0, where position 1 is the screen-sharing item.
                startCapture();
                break;
            case 0:
                // stopSharing picks its command from the current mode, so mode is reset only after
                // it has run.
                if(mode > 0){
                    stopSharing();
                    mode = 0;
                    break;
                }
                main.baseLayout.postToBehind(null, "open_drawpad");
                FixUtil.openDrawpad(main.baseLayout.getWebParent(), sid);
                rtcThird.setVideo(false);
                if(isMulti){
                    rtcThird.switchAudio(sid, 1);
                }
                // needDrawpad is also cleared by status 1008, so switchDrawpad is called here only
                // if that status has not yet arrived, and at most once.
                if(needDrawpad){
                    needDrawpad = false;
                    RtcUtil.switchDrawpad(sid, true);
                }
                break;
            case 2:
                selectPicture();
                break;
            default:
                break;
        }
    }

    private AlertDialog meetInfoDialog;
    private ImageView ivNetLevel;
    /**
     * Builds the meeting-info dialog on first use and reuses it afterwards. The net-level icon is
     * kept in ivNetLevel so later level updates can repaint it while the dialog is open.
     */
    private void showMeetingInfo(){
        if(this.meetInfoDialog == null){
            View content = View.inflate(main, R.layout.content_talk_meeting_info, null);
            TextView tvMeetingNum = (TextView) content.findViewById(R.id.tv_talk_meeting_num);
            TextView tvMeetingPwd = (TextView) content.findViewById(R.id.tv_talk_meeting_password);
            ImageView ivMeetingNum = (ImageView) content.findViewById(R.id.iv_talk_meeting_num);
            ImageView ivMeetingPwd = (ImageView) content.findViewById(R.id.iv_talk_meeting_password);
            ivNetLevel = (ImageView) content.findViewById(R.id.iv_talk_net_level);
            RelativeLayout layoutNetLevel = (RelativeLayout) content.findViewById(R.id.layout_talk_net_level);

            // An empty or missing code is shown as ***, but the copy buttons still copy the raw
            // value.
            tvMeetingNum.setText(TextUtils.isEmpty(meetingNum) ? "***" : meetingNum);
            tvMeetingPwd.setText(TextUtils.isEmpty(meetingPwd) ? "***" : meetingPwd);

            ivMeetingNum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AssistUtil.clipboard(main, meetingNum);
                    CommonUtil.toast("复制成功");
                }
            });
            ivMeetingPwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AssistUtil.clipboard(main, meetingPwd);
                    CommonUtil.toast("复制成功");
                }
            });
            // Tapping the network row creates the statistics dialog on first use, anchored at the
            // top at full width, and asks for fresh statistics on every tap; the results are drawn
            // when status 1022 arrives.
            layoutNetLevel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   if(statisticsInfoDialog == null){
                       statisticsInfoView = View.inflate(main, R.layout.content_talk_meeting_info_detail, null);
                       statisticsInfoDialog = AssistUtil.buildDialog(main)
                               .setView(statisticsInfoView).create();

                       Window dialogWin = statisticsInfoDialog.getWindow();
                       dialogWin.setGravity(Gravity.TOP);
                       dialogWin.getDecorView().setPadding(0, 0, 0, 0);
                       WindowManager.LayoutParams wla = dialogWin.getAttributes();
                       wla.width = WindowManager.LayoutParams.MATCH_PARENT;
                       dialogWin.setAttributes(wla);
                       dialogWin.getDecorView().setBackgroundColor(ContextCompat.getColor(main, com.elleno.imageeditor.R.color.image_color_black));
                   }
                   rtcThird.callAck("cmd", "statistics_info");
                   statisticsInfoDialog.show();
                }
            });

            // A bottom-anchored, full-width dialog with zero decor padding, so the rounded
            // background spans the whole width.
            meetInfoDialog = AssistUtil.buildDialog(main).setView(content)
                    .create();
            Window dialogWin = meetInfoDialog.getWindow();
            dialogWin.setGravity(Gravity.BOTTOM);
            dialogWin.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams wla = dialogWin.getAttributes();
            wla.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialogWin.setAttributes(wla);
            dialogWin.getDecorView().setBackgroundResource(R.drawable.round_button_bg_white);
        }

        // updateNetLevel ignores calls while the dialog is hidden, so it runs after show to paint
        // the stored level.
        this.meetInfoDialog.show();
        this.updateNetLevel(this.netLevel);
    }

    private AlertDialog statisticsInfoDialog;
    private View statisticsInfoView;
    /**
     * Walks the statistics JsonModal as a cursor stack: each successful ofModal step is paired
     * with exactly one pop, so the cursor is back at the level it started from after each section,
     * and sibling lookups such as "people" begin at the right level. A section that is missing
     * leaves its fields showing their previous text.
     */
    private void showStatisticsInfo(View content, JsonModal infoModal){

        // The rx and tx RTT fields are both filled from the single "rtt" key.
        if(infoModal.ofModal("networkInfo") != null){ // 网络条件
            ((TextView)content.findViewById(R.id.tv_rx_detect_bw))
                    .setText(infoModal.optString("rxDetectBw"));
            ((TextView)content.findViewById(R.id.tv_tx_detect_bw))
                    .setText(infoModal.optString("txDetectBw"));
            ((TextView)content.findViewById(R.id.tv_rx_lost))
                    .setText(infoModal.optString("rxLost"));
            ((TextView)content.findViewById(R.id.tv_tx_lost))
                    .setText(infoModal.optString("txLost"));
            ((TextView)content.findViewById(R.id.tv_rx_rtt))
                    .setText(infoModal.optString("rtt"));
            ((TextView)content.findViewById(R.id.tv_tx_rtt))
                    .setText(infoModal.optString("rtt"));
            ((TextView)content.findViewById(R.id.tv_rx_jitter))
                    .setText(infoModal.optString("rxJitter"));
            ((TextView)content.findViewById(R.id.tv_tx_jitter))
                    .setText(infoModal.optString("txJitter"));
            infoModal.pop();
        }

        if(infoModal.ofModal("people") != null){ // 音视频数据
            if(infoModal.ofModal("audioRxInfo")!= null){ // 接收音频
                if(infoModal.ofModal() != null){ // 第一项
                    ((TextView)content.findViewById(R.id.tv_rx_audio_codec_type))
                            .setText(infoModal.optString("codecType"));
                    ((TextView)content.findViewById(R.id.tv_rx_audio_act_bw))
                            .setText(infoModal.optString("actBw"));
                    infoModal.pop();
                }
                infoModal.pop();
            }

            if(infoModal.ofModal("audioTxInfo")!= null){ // 发送音频
                if(infoModal.ofModal() != null){ // 第一项
                    ((TextView)content.findViewById(R.id.tv_tx_audio_codec_type))
                            .setText(infoModal.optString("codecType"));
                    ((TextView)content.findViewById(R.id.tv_tx_audio_act_bw))
                            .setText(infoModal.optString("actBw"));
                    infoModal.pop();
                }
                infoModal.pop();
            }

            if(infoModal.ofModal("videoRxInfo")!= null){ // 接收视频
                if(infoModal.ofModal() != null){ // 第一项
                    ((TextView)content.findViewById(R.id.tv_rx_video_codec_type))
                            .setText(infoModal.optString("codecType"));
                    ((TextView)content.findViewById(R.id.tv_rx_video_resolution))
                            .setText(infoModal.optString("resolution"));
                    ((TextView)content.findViewById(R.id.tv_rx_video_frame_rate))
                            .setText(infoModal.optString("frameRate"));
                    ((TextView)content.findViewById(R.id.tv_rx_video_act_bw))
                            .setText(infoModal.optString("actBw"));
                    infoModal.pop();
                }
                infoModal.pop();
            }

            if(infoModal.ofModal("videoTxInfo") != null){ // 发送视频
                if(infoModal.ofModal() != null){ // 第一项
                    ((TextView)content.findViewById(R.id.tv_tx_video_codec_type))
                            .setText(infoModal.optString("codecType"));
                    ((TextView)content.findViewById(R.id.tv_tx_video_resolution))
                            .setText(infoModal.optString("resolution"));
                    ((TextView)content.findViewById(R.id.tv_tx_video_frame_rate))
                            .setText(infoModal.optString("frameRate"));
                    ((TextView)content.findViewById(R.id.tv_tx_video_act_bw))
                            .setText(infoModal.optString("actBw"));
                    infoModal.pop();
                }
                infoModal.pop();
            }
            infoModal.pop();
        }
    }

    /**
     * Levels 1 to 4 map to their own icons, and any other value, including 0, negatives or
     * anything above 4, shows network_0. Nothing is drawn unless the meeting dialog exists and is
     * showing.
     */
    private void updateNetLevel(int level){
        if(meetInfoDialog == null || !meetInfoDialog.isShowing() || ivNetLevel == null)
            return ;
        int levelId = R.drawable.network_0;
        switch (level){
            case 1: levelId = R.drawable.network_1; break;
            case 2: levelId = R.drawable.network_2; break;
            case 3: levelId = R.drawable.network_3; break;
            case 4: levelId = R.drawable.network_4; break;
            default: break;
        }
        ivNetLevel.setImageResource(levelId);
    }

    /**
     * Re-requests statistics only while the statistics dialog is visible, so it can be called
     * repeatedly without sending requests while the dialog is closed.
     */
    public void getStatisticInfo() {
        if(statisticsInfoDialog == null || !statisticsInfoDialog.isShowing())
            return;
        rtcThird.callAck("cmd", "statistics_info");
    }

    /**
     * One-shot flag shared by status 1008 and the local whiteboard item, so each drawpad step
     * guarded by it runs at most once for this helper.
     */
    private boolean needDrawpad = true;
    /**
     * Returns true for every code it consumes, including 1009 and 1018, which need no action, and
     * false for any other code so the caller can deal with it.
     */
    public boolean onStatusOfOthers(int newStatus, String meta) {
        switch (newStatus){
            case 1008:
                if(needDrawpad){
                    needDrawpad = false;
                    FixUtil.openDrawpad(main.baseLayout.getWebParent(), sid);
                }
                break;
            case 1016:
                doDualReceiving();
                break;
            case 1017:
                doDualIdle();
                mode = 0;
                CommonUtil.toast("共享已关闭");
                break;
            case 1010:
                doDrawCommand(meta);
                break;
            case 1011:
                // Line batches arrive through the shared payload slot, not through meta.
                ArrayList<String> messages = (ArrayList<String>) main.getShared("payload", true);
                doLineCommand(messages);
                break;
            case 1021: // 更新网络状态
                // meta must be a decimal integer here; parseInt throws NumberFormatException for
                // anything else.
                netLevel = Integer.parseInt(meta);
                updateNetLevel(netLevel);
                break;
            case 1022: // 显示音视频状态
                // Here meta is the shared-slot key under which the statistics JsonModal was
                // stored.
                JsonModal statisticsInfo = (JsonModal) main.getShared(meta, true);
                showStatisticsInfo(statisticsInfoView, statisticsInfo);
                break;
            case 1018:
            case 1009:
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Keeps the part before the first '@': "user@host" gives "user", and an address without '@' is
     * returned whole.
     */
    private String getSid(String addr){
        int p = addr.indexOf('@');
        return p != -1 ? addr.substring(0, p) : addr;
    }

    /**
     * With a whiteboard view present, the raw message is handed to its onMessage method.
     */
    private void doDrawCommand(String payload) {
        if(this.whiteboard != null)
            callWhiteboard("onMessage", new Class<?>[] { String.class }, new Object[] { payload });
        else {
            // Without a whiteboard view the message is only summarised: text that fails to parse
            // is dropped, type 0 with a prop shows that prop, type 2 (the kind clearWhiteboard
            // sends) announces a clear, and any other type is ignored.
            JsonModal json = JsonModal.create(payload);
            if(json == null)
                return;
            switch (json.optInt("type")) {
                case 0:
                    if(json.exist("prop"))
                        CommonUtil.toast("白板：" + json.opt("prop"));
                    break;
                case 2:
                    CommonUtil.toast("清空白板");
                    break;
            }
        }
    }

    /**
     * Passes the whole batch to the whiteboard's onMessages, or shows a placeholder toast when no
     * whiteboard view exists.
     */
    private void doLineCommand(ArrayList<String> lines){
        if(this.whiteboard != null)
            callWhiteboard("onMessages", new Class<?>[] { ArrayList.class }, new Object[] { lines });
        else CommonUtil.toast("画线...");
    }

    public void startWhiteboard(){
        rtcThird.callAck("cmd", "start_whiteboard");
    }

    /**
     * getDeclaredMethod finds only methods declared on the whiteboard's own class, not inherited
     * ones, and null types and values select and invoke a no-argument method. Any lookup or
     * invocation failure is logged and swallowed, so whiteboard errors never reach the caller.
     */
    private void callWhiteboard(String name, Class<?>[] types, Object[] values){
        try {
            Method method = this.whiteboard.getClass().getDeclaredMethod(name, types);
            method.invoke(this.whiteboard, values);
        } catch (Exception e) {
            main.log.d("call whiteboard error", e);
        }
    }

    /**
     * The null check keeps these lifecycle calls harmless when no whiteboard view exists.
     */
    public void pauseWhiteboard(){
        if(this.whiteboard != null)
            callWhiteboard("onPause", null, null);
    }

    public void resumeWhiteboard(){
        if(this.whiteboard != null)
            callWhiteboard("onResume", null, null);
    }

    private View whiteboard;
    /**
     * Detaches the view from the front port before telling it to shut down through onDestory, then
     * drops the reference so later messages take the no-whiteboard paths.
     */
    private void removeWhiteboard(){
        if(this.whiteboard != null && main.baseLayout != null){
            FrameLayout core = (FrameLayout) main.baseLayout.getFrontPort();
            core.removeView(whiteboard);
            callWhiteboard("onDestory", null, null);
            whiteboard = null;
        }
    }

    /**
     * The command carries only its name, so the payload must be stored in the shared slot before
     * the command is issued.
     */
    private void sendWhiteboard(String payload){
        main.setShared("payload", payload);
        rtcThird.callAck("cmd", "send_whiteboard");
    }

    /**
     * Sends a type 2 message, the same type doDrawCommand reports as a clear.
     */
    private void clearWhiteboard(){
        JsonModal json = new JsonModal(false);
        json.put("type", 2);
        sendWhiteboard(json.toString());
    }

    /**
     * The three capture resources are set together, and stopCapture treats a non-null
     * virtualDisplay as the sign that all three need releasing.
     */
    private VirtualDisplay virtualDisplay;
    private MediaProjection mediaProjection;
    private ImageReader imageReader;
    /**
     * Frame buffer reused across frames while the plane size stays the same, so a new array is not
     * allocated for every frame.
     */
    private byte[] lastData;

    /**
     * Needs API 23 or newer; on older systems it only shows a toast. Requests screen-capture
     * permission with request code 1 and installs a port callback on the activity, which assumes
     * main is a TalkActivity; the grant arrives later through that callback.
     */
    public void startCapture(){
        if (Build.VERSION.SDK_INT < 23) {
            CommonUtil.toast("您的系统不支持录屏");
            return ;
        }
        final MediaProjectionManager projectionManager = (MediaProjectionManager) main.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent captureIntent = projectionManager.createScreenCaptureIntent();
        main.startActivityForResult(captureIntent,1);

        TalkActivity activity = (TalkActivity) this.main;
        activity.setPort(new CaptureService.TaskCallback(this.main) {
            @Override
            public void response(int requestCode, int resultCode, Intent data) {
                // Only request code 1 is passed on, so other activity results reaching this port
                // are ignored.
                if(requestCode == 1) {
                    super.response(requestCode, resultCode, data);
                }
            }
            @Override
            public void onResult(int resultCode, Intent data) {
                // A null projection leaves mode unchanged and starts nothing.
                mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                if (mediaProjection != null) {
                    // shareScreen runs first, so mode becomes 2 and share_screen is sent before
                    // any frame is produced.
                    shareScreen();
                    captureScreen();
                }
            }
        });
    }

    /**
     * Sizes the capture to the real display size, including system bars. The dpi passed on is the
     * integer part of the density scale, so a density of 2.75 gives 2.
     */
    private void captureScreen() {
        WindowManager wmr = (WindowManager) main.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wmr.getDefaultDisplay().getRealMetrics(metrics);
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        final int dpi = (int) metrics.density;
        main.log.d("screen " + width + "*" + height + "/" + dpi);

        // Built without an explicit Looper, so it binds to the calling thread's looper; the same
        // handler is given to the image, projection and display callbacks, so they all run on that
        // thread. Message 1 forwards a frame and message 2 moves the task to the background.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg){
                if (msg.what == 1) {
                    main.setShared("payload", msg.obj);
                    rtcThird.callAck("cmd", "send_stream");
                    return true;
                }
                if (msg.what == 2) {
                    main.moveTaskToBack(true);
                }
                return false;
            }
        });

        int second = 3;// ImageReader.newInstance的第4个参数表示可接收的Image数量
        this.imageReader = ImageReader.newInstance(width, height, 1, second);
        Surface surface = this.imageReader.getSurface();
        this.imageReader.setOnImageAvailableListener(
                new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        try {
                            // acquireLatestImage discards older queued frames, so a slow consumer
                            // only ever gets the newest one.
                            Image image = imageReader.acquireLatestImage();
                            if(image != null && image.getPlanes() != null && image.getPlanes()[0].getBuffer() != null) {
                                final Image.Plane[] planes = image.getPlanes();
                                final ByteBuffer buffer = planes[0].getBuffer();
                                // Rows may be padded, so rowStride is sent along with the raw
                                // plane: at width 1080 with pixelStride 4 a row needs 4320 bytes,
                                // but rowStride may be larger.
                                int pixelStride = planes[0].getPixelStride();
                                int rowStride = planes[0].getRowStride();
                                // Beyond the existing note, the array is replaced only when the
                                // plane's capacity changes.
                                if(lastData == null || lastData.length != buffer.capacity()) // 无锁下申请
                                    lastData = new byte[buffer.capacity()];
                                buffer.get(lastData);
                                // Closing the image right after copying hands its slot back to the
                                // reader, which holds at most three images at once.
                                image.close();
                                // Frame payload layout: bytes, width, height, pixelStride,
                                // rowStride.
                                Object[] payload = new Object[]{ lastData, width, height, pixelStride, rowStride };
                                handler.sendMessage(handler.obtainMessage(1, payload));
                            }
                        }
                        catch (Exception e){
                            main.log.d("image reader error", e);
                        }
                    }
                }, handler);
        // Android 14 refuses a virtual display to a projection without a registered callback.
        this.mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() { stopSharing(); }
        }, handler);
        // AUTO_MIRROR copies the default display's content onto the reader's surface at the
        // measured size.
        this.virtualDisplay = this.mediaProjection.createVirtualDisplay("MainScreen",
                width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surface, new VirtualDisplay.Callback(){
                    @Override
                    public void onPaused() {
                        super.onPaused();
                        main.log.d("virtual display paused");
                    }
                    @Override
                    public void onResumed() {
                        super.onResumed();
                        main.log.d("virtual display resumed");
                        CommonUtil.toast("录屏已开始");
                        // Once mirroring resumes, message 2 moves the app's task to the
                        // background, so whatever lies underneath is what gets mirrored.
                        handler.sendEmptyMessage(2);
                    }
                    @Override
                    public void onStopped() {
                        super.onStopped();
                        main.log.d("virtual display stopped");
                    }
                }, handler);
    }

    /**
     * Releases the display, then the projection, then the reader, and clears every capture field.
     * When no display exists nothing is released, but CaptureService.remove runs in either case.
     */
    private void stopCapture(){
        if(this.virtualDisplay != null){
            this.virtualDisplay.release();
            this.mediaProjection.stop();
            this.imageReader.close();
            this.virtualDisplay = null;
            this.mediaProjection = null;
            this.imageReader = null;
            this.lastData = null;
        }
        CaptureService.remove(this.main);
    }

    /**
     * Moves from mode 0 to mode 2 and announces the share; in any other mode it sends nothing.
     */
    private void shareScreen(){
        if(this.mode == 0){
            this.mode = 2;
            rtcThird.callAck("cmd", "share_screen");
        }
    }

    /**
     * Opens the picker page with type 2. The chosen path arrives in post, and an empty or null
     * result ends the flow without touching mode.
     */
    public void selectPicture() {
        AuxiTaskPage.open(main.baseLayout.getWebParent(), 2, null, new AjwxTask() {
            @Override
            public void run() { }
            @Override
            public void post(Object result) {
                String photo = (String) result;
                if(TextUtils.isEmpty(photo))
                    return ;
                sharePicture(photo);
            }
        });
    }

    /**
     * A picture picked in mode 0 switches to mode 3 and sends share_picture; later pictures, or
     * pictures picked during screen sharing, keep the current mode. A file that fails to decode
     * still leaves the mode set but sends nothing.
     */
    private void sharePicture(String path) {
        if(this.mode == 0){
            this.mode = 3;
            rtcThird.callAck("cmd", "share_picture");
        }
        main.log.d("share picture: " + path);
        final Bitmap pic = BitmapFactory.decodeFile(path);
        if(pic != null) {
            main.log.d("picture size: " + pic.getWidth() + "*" + pic.getHeight());
            updatePreview(pic);
            final int width = pic.getWidth();
            final int height = pic.getHeight();
            // getByteCount is the pixel data size, so a 1000 by 800 bitmap at four bytes per pixel
            // gives 3,200,000 bytes, which the heap buffer holds exactly.
            final int havy = pic.getByteCount();

            ByteBuffer buffer = ByteBuffer.allocate(havy);
            pic.copyPixelsToBuffer(buffer);
            // The pixels are copied into this array before the send is queued, so the array does
            // not depend on the bitmap, which the preview may later recycle.
            final byte[] bytes = buffer.array();

            // Unlike a screen frame, this payload holds only bytes, width and height, with no
            // stride values, and it is delivered through sendDelayed.
            sendDelayed(new Runnable() {
                @Override
                public void run() {
                    main.setShared("payload", new Object[] { bytes, width, height, });
                    rtcThird.callAck("cmd", "send_stream");
                    main.log.d("picture sent: " + AssistUtil.toByteUnit(bytes.length));
                    CommonUtil.toast("图片已发送");
                }
            });
        }
    }

    /**
     * The preview owns these two: lastPic is recycled whenever it is replaced or the preview is
     * removed.
     */
    private ImageView picView;
    private Bitmap lastPic;

    /**
     * only create once
     */
    private void createPreview(Bitmap pic){
        // Without a base layout the picture cannot be shown, so it is recycled at once.
        if(main.baseLayout == null) {
            pic.recycle();
            return ;
        }
        // An existing view only swaps its image, and the previous bitmap is recycled once the view
        // has stopped showing it.
        if(this.picView != null) {
            this.picView.setImageBitmap(pic);
            if(this.lastPic != null)
                this.lastPic.recycle();
            this.lastPic = pic;
            return ;
        }
        this.picView = new ImageView(main);
        // Tag true marks the large centered layout and false the small inset layout; each click
        // switches between the two.
        this.picView.setTag(true);
        this.picView.setBackgroundColor(0xFFEBEBEB);
        this.picView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.picView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FrameLayout core = (FrameLayout) main.baseLayout.getFrontPort();
                if(Boolean.TRUE.equals(v.getTag())) {
                    picView.setTag(false);
                    int width = core.getWidth();
                    int height = core.getHeight();

                    // Worked example on a 1000 by 2000 core: left 720, top 60, size 250 by 500,
                    // then top becomes 60 + 500 + 60 = 620, so the inset sits at x 720, y 620.
                    int left = (int) Math.floor(width * 0.72f);
                    int top = (int) Math.floor(height * 0.03f);
                    int mw = (int) Math.floor(width * 0.25f);
                    int mh = (int) Math.floor(height * 0.25f);
                    top += mh + top;
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mw, mh);
                    params.leftMargin = left;
                    params.topMargin = top;
                    v.setLayoutParams(params);
                }else{
                    picView.setTag(true);
                    // Restores the largest centered square: on a 1080 by 1920 core the edge is
                    // 1080 and the top margin is (1920 - 1080) / 2 = 420.
                    int edge = Math.min(core.getWidth(), core.getHeight());
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(edge, edge);
                    if(core.getWidth() < core.getHeight()){
                        params.topMargin = (core.getHeight() - edge) / 2;
                    }else params.leftMargin = (core.getWidth() - edge) / 2;
                    v.setLayoutParams(params);
                }
            }
        });
        this.picView.setImageBitmap(pic);
        if(this.lastPic != null)
            this.lastPic.recycle();
        this.lastPic = pic;
        FrameLayout core = (FrameLayout) main.baseLayout.getFrontPort();
        // The first layout is the same centered square, based on the core's current size; a core
        // that has not been laid out yet reports 0 and gives a 0 by 0 view.
        int edge = Math.min(core.getWidth(), core.getHeight());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(edge, edge);
        if(core.getWidth() < core.getHeight()){
            params.topMargin = (core.getHeight() - edge) / 2;
        }else params.leftMargin = (core.getWidth() - edge) / 2;
        core.addView(picView, params);
    }

    /**
     * Removes the view only when the base layout exists, but recycles the held bitmap in either
     * case.
     */
    private void removePreview(){
        if(this.picView != null && main.baseLayout != null){
            FrameLayout core = (FrameLayout) main.baseLayout.getFrontPort();
            core.removeView(picView);
            picView = null;
        }
        if(lastPic != null) {
            lastPic.recycle();
            lastPic = null;
        }
    }

    /**
     * A non-null bitmap creates or refreshes the preview and null removes it; both go through
     * TaskDispatcher.postLatch rather than running directly.
     */
    private void updatePreview(final Bitmap pic){
        TaskDispatcher.postLatch(new Runnable() {
            @Override
            public void run() {
                if(pic != null) {
                    createPreview(pic);
                    return;
                }
                removePreview();
            }
        }, 5000);
    }

    /**
     * Time at which status 1016 was last seen, or 0 while the dual stream is idle.
     */
    private long sentStart;
    /**
     * The single picture send waiting for status 1016.
     */
    private Runnable sentFirst;
    /**
     * Once sending has started, the task is scheduled to run no earlier than one second after
     * sentStart: 300 ms elapsed gives a 700 ms delay, 1500 ms gives 0, and exactly 1000 ms gives
     * the full 1000 ms. Before that, the task is parked in sentFirst, replacing any task parked
     * earlier, so only the latest picture is sent.
     */
    private synchronized void sendDelayed(Runnable task){
        if(sentStart > 0){
            long len = System.currentTimeMillis() - sentStart;
            if(len > 1000) len = 0;
            else if(len < 1000) len = 1000 - len;
            TaskDispatcher.post(task, len);
            return ;
        }
        sentFirst = task;
    }

    /**
     * Marks the stream as receiving and releases the parked send one second later. Because this
     * and sendDelayed are synchronized, a concurrent send is either parked before this flush or
     * scheduled directly by sendDelayed.
     */
    private synchronized void doDualReceiving(){
        sentStart = System.currentTimeMillis();
        if(sentFirst != null){
            TaskDispatcher.post(sentFirst, 1000);
            sentFirst = null;
        }
    }

    /**
     * Clears the send timing so later pictures wait for a new 1016, stops screen capture and
     * removes the preview; the 1017 handler resets mode afterwards.
     */
    private synchronized void doDualIdle(){
        sentStart = 0;
        sentFirst = null;
        stopCapture();
        updatePreview(null);
    }

    /**
     * Sends only the stop command that matches mode, and nothing for mode 0. It does not change
     * mode itself: the menu resets it after calling this, and status 1017 also sets it to 0.
     */
    public void stopSharing() {
        switch (mode){
            case 1:
                rtcThird.callAck("cmd", "stop_whiteboard");
                break;
            case 2:
                rtcThird.callAck("cmd", "stop_screen");
                break;
            case 3:
                rtcThird.callAck("cmd", "stop_picture");
                break;
        }
    }

    /**
     * Tears down the whiteboard, the send state, the preview and the capture first, then sends the
     * stop command for whatever mode is still set; mode itself is left unchanged.
     */
    public void onDestroy() {
        removeWhiteboard();
        sentStart = 0;
        sentFirst = null;
        removePreview();

        stopCapture();
        stopSharing();
    }
}
