/*
 * Drives a full-screen recording page that can pause, resume and hand its state to a floating
 * window. onLoad restores an earlier duration and segment list from the incoming JsonModal,
 * inflates the layout and creates a MediaRecorderHelper, and onShow starts the first session. Each
 * pause or shrink copies the live recording into a timestamped segment in mCachePath and adds its
 * length to duration, so the timer and the audio span several recorder sessions. Confirming queues
 * this object on TaskDispatcher, and run merges the segments, uploads the result, then either
 * posts it to the shared callback or creates an event titled from a dialog.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.ydyj.AudioRecordingActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.CdnInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixGrantPort;
import com.elleno.onetalk.fix.MediaRecorderHelper;
import com.elleno.onetalk.fix.WaveLineView;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.AudioRecordShrink;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;
import com.elleno.view.DialogReflex;
import com.elleno.view.OnShowEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AuxiAudioRecordPage implements AuxiPort, CoreFree, PageLifecycle,
        OnShowEvent, MediaRecorderHelper.onUpdateMicStatusListener, View.OnClickListener, Runnable {
    /**
     * Millisecond units for formatDuration; duration, the recorder's lengths and the one-second
     * minimum in onClick are all in milliseconds.
     */
    private final static int HOUR = 3600 * 1000;
    private final static int MINUTE = 60 * 1000;
    private final static int SECOND = 1000;

    private AudioRecordingActivity main;
    private FixCoreView core;

    /**
     * Set once segments are handed to run or to the floating window, so destroy, which finish
     * triggers, must not delete them.
     */
    private boolean isLock;//锁定创建过程?
    private boolean isRecording;//正在录制吗?
    /**
     * Status 1 is set before finishing in callback mode, so destroy does not post the cancel null;
     * run sets 2 after a successful upload.
     */
    private int recordStatus;//录制的状态(0: 取消, 1: 正在处理, 2: 已返回)
    /**
     * Holds only finished sessions; the live session's length is added on top in onUpdateMicStatus
     * and is folded in by saveToCache or the ok button.
     */
    private int duration;//目前录制已有的时长
    private String mTitle;//输入的日程标题
    /**
     * Non-null only when the data has an entry; it also hides the shrink button and replaces the
     * title dialog with a direct post.
     */
    private AjwxTask mCallback;//录制完成后的回调

    private WaveLineView mWaveLineView;
    private TextView mTvTime;
    private ImageView mIvStatus;
    private MediaRecorderHelper mRecorderHelper;
    /**
     * Finished segment files in recording order; mergeAudio concatenates them in exactly this
     * order.
     */
    private List<String> mCachePath = new ArrayList<>();
    /**
     * Upload settings for CdnUploadTask, read only when an entry is present and otherwise null.
     */
    private JsonModal cdnConfig;

    @Override
    public View onLoad(Object host, int width, int height, JsonModal ajw) {
        CoreModal provider = new CoreModal(host);
        duration = ajw.optInt("duration");
        // Restores the fileCache array that the shrink branch of onClick writes, so segments
        // recorded before shrinking are merged later; pop follows the asModal and toArray read.
        if (ajw.asModal("fileCache") != null) {
            String[] ps = (String[]) ajw.toArray(String.class);
            mCachePath.addAll(Arrays.asList(ps));
            ajw.pop();
        }

        String entry = ajw.optString("entry");
        // With an entry the page works in callback mode: the upload result goes to the shared
        // task, and cdn settings are read for the upload.
        if (entry != null){
            mCallback = (AjwxTask) provider.getMain().getShared(entry, true);
            cdnConfig = ajw.optModal("cdn");
        }

        this.main = (AudioRecordingActivity) provider.getMain();
        this.main.setPage(this);
        this.main.getBaseLayout().setTintShadow(this.main.getResColor(R.color.alert_shadow));
        this.core = (FixCoreView) provider.getScaledLayout(R.layout.auxi_audio_record_page);
        this.core.setAgency(this);
        this.core.setQuickGestureMode(1);

        // Must run after the layout is inflated and after mCallback is resolved, since it chooses
        // whether to hide the shrink button.
        this.initView();

        //实例化录音工具类
        String filename = AppUtil.getFilePath(main, main.getString(R.string.file_record));
        // The helper records into the fixed record file; saveToCache copies out of it, and
        // mergeAudio later overwrites that same path with the merged audio.
        mRecorderHelper = new MediaRecorderHelper(filename);
        mRecorderHelper.setOnUpdateMicStatusListener(this);
        FixGrantPort.forAudio().to(this.core);
        return this.core;
    }

    private void initView(){
        mWaveLineView = (WaveLineView) core.findViewById(R.id.wave_line);
        mTvTime = (TextView) core.findViewById(R.id.tv_time);
        mIvStatus = (ImageView) core.findViewById(R.id.iv_status);
        core.findViewById(R.id.iv_close).setOnClickListener(this);
        core.findViewById(R.id.iv_cancel).setOnClickListener(this);
        core.findViewById(R.id.iv_ok).setOnClickListener(this);

        if (mCallback != null){//回调时禁用
            core.findViewById(R.id.iv_shrink).setVisibility(View.GONE);
        }else {
            core.findViewById(R.id.iv_shrink).setOnClickListener(this);
        }
        mIvStatus.setOnClickListener(this);

        // Shows the restored total before any mic update arrives, e.g. 65000 ms is shown as 01:05.
        mTvTime.setText(this.formatDuration(this.duration));
    }

    @Override
    public void onShow(View root) {
        mWaveLineView.startAnim();
        this.start();
        // If permission was missing or start failed, isRecording is false and the paused icon is
        // shown.
        mIvStatus.setImageResource(this.isRecording ? R.drawable.record_start : R.drawable.record_pause);
    }

    /**
     * Starts a new session only with audio permission; otherwise a dialog offers the app settings,
     * and declining finishes the page. On failure the helper is released and isRecording stays
     * false, so pause and ok skip stopping it.
     */
    private void start(){
        if (GrantPermission.isGrantedAudio(this.main)) {
            this.isRecording = mRecorderHelper.startRecord();
            if (!this.isRecording){
                CommonUtil.toast("无法开启录音");
                mRecorderHelper.stopAndRelease();
            }
        } else {
            DialogReflex.build(this.main).setMessage("没有录音权限，是否跳转授权？")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AssistUtil.showAppSettings(main);
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            main.finish();
                        }
                    }).show();
        }
    }

    @Override
    public void destroy() {
        mWaveLineView.stopAnim();
        // Stops a live session; its audio is not saved as a segment here.
        if (isRecording) {
            mRecorderHelper.stopAndRelease();
        }
        if (!isLock){
            this.cleanupCache();
        }
        this.main.getBaseLayout().setTintShadow(0);//清空阴影
        if (mCallback != null && recordStatus == 0){//之前未成功，则执行取消任务
            mCallback.post(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                // Close is only visible while recording; it discards the live session, and finish
                // leads to destroy, which deletes unlocked segments.
                mRecorderHelper.cancel();
                main.finish();
                break;

            case R.id.iv_status:
                this.toggleStatus();
                break;

            case R.id.iv_cancel:
                this.cleanupCache();
                this.main.finish();
                break;

            case R.id.iv_ok:
                // Locked before anything else so destroy, triggered by finish, leaves the segments
                // for run.
                this.isLock = true;
                if (this.isRecording) {
                    mRecorderHelper.stopAndRelease();
                    // With earlier segments the live session becomes one more segment to merge;
                    // with none, the record file already is the whole recording and only its
                    // length is added.
                    if (this.mCachePath.size() > 0){//与文件合并
                        this.saveToCache();
                    }else {//没有分段文件, 直接使用录音文件
                        this.duration += mRecorderHelper.getDuration();
                    }
                }

                // Below 1000 ms nothing is processed; e.g. 800 ms shows a too-short toast and the
                // page stays open.
                if (this.duration < SECOND){
                    CommonUtil.toast("录音时间过短");
                }else if (mCallback != null){
                    this.recordStatus = 1;//正在处理
                    // The merge and upload happen in run through TaskDispatcher while the page
                    // closes.
                    TaskDispatcher.push(this);//后续处理
                    main.finish();//完成录音任务
                }else {
                    showInputDialog();//显示输入标题的对话框, 后续处理在对话框中
                }
                break;

            case R.id.iv_shrink: //需要overlay权限
                if (!AssistUtil.checkOverlay(this.main)) {
                    this.alertOverlay();//提示请授权
                    break;
                }
                // Remembers that this branch paused the recorder, so a failed shrink can restart
                // recording.
                boolean forceStop = false;
                if (this.isRecording) {
                    mRecorderHelper.stopAndRelease();
                    this.saveToCache();
                    this.isRecording = false;
                    forceStop = true;
                    mWaveLineView.setVolume(10);
                }
                // Carries exactly the two keys onLoad reads back: duration and fileCache.
                JsonModal data = new JsonModal(false);
                data.put("duration", this.duration);
                data.put("fileCache", this.mCachePath.toArray());
                // On success the segments are locked so destroy keeps them for the floating
                // window.
                if (this.shrink(data)) {
                    this.isLock = true;
                    main.finish();
                } else {
                    CommonUtil.toast("您没有权限打开悬浮窗");
                    if (forceStop){//可能是主动停止, 还原状态
                        this.start();
                    }
                }
                break;
        }
    }

    /**
     * Pausing saves the live session as a segment and swaps close for cancel and ok; resuming
     * starts a fresh session and shows only close. A fixed volume of 10 is given to the wave while
     * paused.
     */
    private void toggleStatus(){
        if (this.isRecording){
            core.findViewById(R.id.iv_close).setVisibility(View.GONE);
            core.findViewById(R.id.iv_cancel).setVisibility(View.VISIBLE);
            core.findViewById(R.id.iv_ok).setVisibility(View.VISIBLE);

            mRecorderHelper.stopAndRelease();
            this.saveToCache();
            this.isRecording = false;
            mWaveLineView.setVolume(10);
        }else {
            core.findViewById(R.id.iv_close).setVisibility(View.VISIBLE);
            core.findViewById(R.id.iv_cancel).setVisibility(View.GONE);
            core.findViewById(R.id.iv_ok).setVisibility(View.GONE);

            this.start();
        }
        mIvStatus.setImageResource(this.isRecording ? R.drawable.record_start : R.drawable.record_pause);
    }

    /**
     * Returns true only when the float view was built and added to the window manager; any
     * exception is logged and gives false.
     */
    private boolean shrink(JsonModal data){
        boolean shown = false;
        try{
            View vw = this.createFloatView();
            if (vw != null){
                WindowManager wm  = (WindowManager) vw.getContext().getSystemService(Context.WINDOW_SERVICE);
                new AudioRecordShrink(wm, vw, data);
                wm.addView(vw, vw.getLayoutParams());
                shown = true;
            }
        }catch (Exception ex){
            Logger.t(this.getClass().getSimpleName(), "shrink error", ex);
        }
        return shown;
    }

    /**
     * Builds a square icon sized by title_height, placed at the top right with the menu margins as
     * offsets, from the application context and AssistUtil.newOverlay params.
     */
    private View createFloatView() {
        Context cxt = main.getApplicationContext();
        int size = (int)cxt.getResources().getDimension(R.dimen.title_height);
        int left = (int)cxt.getResources().getDimension(R.dimen.menu_margin_left);
        int top = (int)cxt.getResources().getDimension(R.dimen.menu_margin_top);
        WindowManager.LayoutParams lp = AssistUtil.newOverlay(size, size, left, top);
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        ImageView vw = new ImageView(cxt);
        vw.setImageResource(R.drawable.record_floating);
        vw.setLayoutParams(lp);
        return vw;
    }

    private void alertOverlay(){
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button requests the overlay permission; other buttons just
                // close the alert.
                if (which == DialogInterface.BUTTON_POSITIVE){
                    AssistUtil.requestOverlay(main);
                }
            }
        };
        String msg = "您的手机没有给应用授权悬浮窗权限，请在应用设置中打开";
        CommonUtil.alert("悬浮窗权限", msg, listener);
    }

    /**
     * Delete failures are ignored and the list is cleared anyway, so a later merge sees no
     * segments.
     */
    private void cleanupCache(){
        for (int i = 0; i < mCachePath.size(); i++){
            try{
                File file = new File(mCachePath.get(i));
                file.delete();
            }catch (Exception ignored){
            }
        }
        this.mCachePath.clear();
    }

    private void saveToCache(){
        String path = AppUtil.getFilePath(main, main.getString(R.string.file_record));
        // The time suffix gives each segment its own name, e.g. record.amr becomes
        // record-<millis>.amr.
        path = path.replace(".amr", "-" + System.currentTimeMillis() + ".amr");
        DataUtil.copyFile(mRecorderHelper.getCurrentFilePath(), path);
        this.mCachePath.add(path);
        // Folds the finished session into the total, so onUpdateMicStatus only needs to add the
        // live session.
        this.duration += mRecorderHelper.getDuration();
    }

    @Override
    public void onUpdateMicStatus(int duration, double db) {
        mWaveLineView.setVolume((int) db);
        mTvTime.setText(this.formatDuration(this.duration + duration));
    }

    /**
     * Splits milliseconds by integer division and drops leftover ms; hours appear only when
     * nonzero. E.g. 3725000 gives 1 h, 2 min, 5 s, shown as 01:02:05, and 59999 shows 00:59.
     */
    private String formatDuration(int duration){
        int hour = duration / HOUR;
        int minute = (duration - hour * HOUR) / MINUTE;
        int second = (duration - hour * HOUR - minute * MINUTE) / SECOND;
        StringBuilder sb = new StringBuilder();
        if (hour > 0) {
            if (hour < 10) sb.append("0");
            sb.append(hour);
            sb.append(":");//小时与分钟间的分隔符
        }
        if (minute < 10) sb.append("0");
        sb.append(minute);
        sb.append(":");//分钟与秒间的分隔符
        if (second < 10) sb.append("0");
        sb.append(second);
        return sb.toString();
    }

    /**
     * Called from run when there is no callback; posts notice.createEvent through main's HTTP
     * client and reports the outcome by toast.
     */
    private void createAudioEvent(CdnInfo cdn){
        // The formatted length is the attachment title and the default event title when the dialog
        // was cancelled or left empty.
        String fileName = this.formatDuration(this.duration);
        if (TextUtils.isEmpty(this.mTitle)){
            this.mTitle = fileName;
        }
        JsonModal newData = new JsonModal(false);
        // A yyyyMMddHHmmss local timestamp ten seconds ahead, e.g. a time of 09:05:50 gives a
        // stamp ending 090600.
        String begin = String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS",
                System.currentTimeMillis() + 10 * 1000);

        newData.put("begin", begin);//开始时间是10秒钟之后
        newData.put("title", this.mTitle);
        newData.put("alertAdvance", -1);//提前秒数
        newData.put("ackType", 2);//确认类型
        // The files entry is written while params and extras are pushed; the two pops return to
        // the top level before params is removed and sent as the body.
        newData.push("params", false);
        newData.push("extras", false);
        cdn.setTitle(fileName);//设置用了附件标题
        newData.put("files", new CdnInfo[]{cdn});
        newData.pop();
        newData.pop();
        Object params = newData.remove("params");

        String reqType = params != null ? null : "application/json";
        NetReqBody reqBody = new NetReqBody("POST", params, reqType);
        JsonModal resp = main.getMainHttp().reqModal("notice.createEvent", LangUtil.toParams(newData.toGeneric()), reqBody);
        if (resp != null){
            CommonUtil.toast("语音日程创建成功，请刷新");
        }else {
            CommonUtil.toast(R.string.error_network);
        }
    }

    /**
     * An empty list means the record file already holds the whole recording, so it counts as
     * merged. Otherwise segments are written in order over the record file, and any I/O exception
     * returns false.
     */
    private boolean mergeAudio(){
        if (this.mCachePath.isEmpty())
            return true;

        boolean result = false;
        try{
            int size = this.mCachePath.size();
            FileOutputStream fos = new FileOutputStream(AppUtil.getFilePath(this.main, this.main.getString(R.string.file_record)));
            RandomAccessFile ra = null;
            int len;
            for (int i = 0; i < size; i++){
                ra = new RandomAccessFile(this.mCachePath.get(i), "r");
                if (i != 0) ra.seek(6);//只有第一个文件不过滤文件头
                byte[] buffer = new byte[1024*8];
                while ((len = ra.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                ra.close();
            }
            fos.close();
            result = true;
        }catch (Exception ignored){
        }
        return result;
    }

    @Override
    public void run() {
        // isRecording stays true after ok stops the recorder, so a single-session recording with
        // no segments still passes; only a paused page with no segments ends here, posting null in
        // callback mode.
        if (!this.isRecording && this.mCachePath.isEmpty()){
            if (this.mCallback != null){
                this.mCallback.post(null);
            }
            return;
        }
        boolean merged = this.mergeAudio();
        // Segments are deleted right after merging, whether it succeeded or not.
        this.cleanupCache();

        if (merged){
            File src = new File(mRecorderHelper.getCurrentFilePath());
            // The MIME type is guessed from the file name's extension and may be null.
            String mime = URLConnection.guessContentTypeFromName(src.getName());
            JsonModal result = CdnUploadTask.upload(this.main, src, mime, this.cdnConfig);
            if (result == null){
                CommonUtil.toast("语音上传失败");
            }else if (mCallback != null){
                this.recordStatus = 2;
                mCallback.post(result);
            }else {
                // A copy is kept at the cache path derived from the returned url, then the upload
                // result becomes the event's attachment.
                String cacheFile = CdnUploadTask.getCachePath(this.main, result.getString("url"));
                DataUtil.copyFile(mRecorderHelper.getCurrentFilePath(), cacheFile);
                createAudioEvent(result.toClass(CdnInfo.class));
            }
        }else {
            CommonUtil.toast("文件处理出错");
        }
        // In callback mode, "{}" is posted whenever no upload result was posted, e.g. after a
        // failed merge or upload.
        if (this.recordStatus != 2 && mCallback != null) {
            mCallback.post("{}");
        }
    }

    private void showInputDialog(){
        // Built on the activity from CoreActivity.getActivity(-1) under the AppCompat theme. Both
        // buttons queue run and finish the page; cancel clears the title so createAudioEvent falls
        // back to the formatted duration.
        Context cxt = new ContextThemeWrapper(CoreActivity.getActivity(-1), R.style.AppTheme_AppCompat);
        int pmh = cxt.getResources().getDimensionPixelOffset(R.dimen.page_button_margin_horizontal);

        final EditText editText = new EditText(cxt);
        // Prefilled with the current local date and minute followed by a recording suffix.
        editText.setText(String.format(Locale.getDefault(), "%tY-%<tm-%<td %<tH:%<tM录音", System.currentTimeMillis()));
        editText.setHint("请输入日程标题");
        new AlertDialog.Builder(cxt).setMessage("新建语音日程").setView(editText, pmh, 0, pmh, 0)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mTitle = editText.getText().toString();
                        TaskDispatcher.push(AuxiAudioRecordPage.this);
                        main.finish();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mTitle = null;
                        TaskDispatcher.push(AuxiAudioRecordPage.this);
                        main.finish();
                    }
                }).create().show();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onPause() {
        mWaveLineView.onPause();
    }

    @Override
    public void onResume() {
        mWaveLineView.onResume();
    }

    @Override
    public void onDestroy() {
        // Frees the wave view at the end of the page lifecycle; destroy only stops its animation.
        mWaveLineView.release();
    }
}
