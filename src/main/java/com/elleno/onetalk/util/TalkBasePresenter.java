/*
 * Base for call-screen presenters. It holds the views and call state, and it declares empty hooks
 * for subclasses to override. It also provides helpers for a progress spinner, a call timer, an
 * ack timeout, a delayed ringtone and vibration, and an overlay-permission prompt. renderCall()
 * and renderSyn() both run initHeaderView() before the init for their own mode. The timers run as
 * TaskDispatcher posts and do nothing once main.baseLayout is null.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.app.ydyj.TalkActivity;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

import java.util.Locale;

public class TalkBasePresenter {
    //region View
    protected TalkActivity main;
    protected FixCoreView core;
    //endregion

    //region Run-Time
    protected long timeCount = 0; //时间点
    /**
     * Target of the talk timer, which writes elapsed seconds as mm:ss. Subclasses must set it
     * before startTalkTimer().
     */
    protected TextView mTvTime;

    /**
     * Not null while a delayed alert is pending. It also serves as the lock shared by its own
     * run() and stopCallAlert().
     */
    protected Runnable delayMsg;
    protected Runnable waitMsg;
    /**
     * Set once the talk timer starts; the delayed alert checks it so that no ringing starts during
     * a call.
     */
    protected Runnable timerMsg;
    protected Vibrator mVibrator;
    protected MediaPlayer mMediaPlayer;
    protected boolean isSyn;//是否同步
    protected boolean isShrink;//是否缩小窗口
    protected boolean isAnswered;//是否已接听
    protected boolean isAudio;//是否是语音模式
    //endregion

    //region Arguments
    protected String appsid;
    protected String payload;
    protected int msgId;
    //endregion

    protected JsonModal session;

    //region 基本功能

    protected void showMaskBackground() {
        View vm = core.findViewById(R.id.mask);
        vm.setVisibility(View.VISIBLE);
    }

    protected void showProgressBar() {
        ViewGroup body = (ViewGroup) core.findViewById(R.id.fl_prepare_syn);
        if (body == null) return;
        // The spinner is 36 scaled units square and sits bottom-centre, above the text. Example:
        // text 42px, margin 30px and a scaled 18 of 54 give a bottom margin of 126px.
        int wh_pb = core.getScaledSize(36);
        FrameLayout.LayoutParams form = new FrameLayout.LayoutParams(wh_pb, wh_pb);
        form.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        int h_tv = main.getResDimensionPixelSize(R.dimen.page_content_text_size);
        int p_tv = main.getResDimensionPixelSize(R.dimen.page_content_margin_vertical);
        int bm = h_tv + p_tv + core.getScaledSize(18);
        form.bottomMargin = bm;
        Context ctx = AssistUtil.newCompactTheme(main);
        ProgressBar pb = new ProgressBar(ctx);
        pb.setIndeterminate(true);
        body.addView(pb, form);
    }

    protected void initHeaderView() {

    }

    protected void onRenderCall() {

    }

    protected void initCallView() {

    }

    protected void renderCall() {
        initHeaderView();
        initCallView();
    }

    protected void onRenderSyn() {

    }

    protected void initSynView() {

    }

    protected void renderSyn() {
        initHeaderView();
        initSynView();
    }

    protected void onTalkTimerLoop() {

    }

    protected void startTalkTimer() {
        timerMsg = new Runnable() {
            @Override
            public void run() {
                if (main.baseLayout == null) return;
                // Example: timeCount 125 gives "02:05". After 99 minutes the minute field grows to
                // three digits.
                mTvTime.setText(String.format(Locale.US, "%02d:%02d", timeCount / 60, timeCount % 60));
                timeCount++;
                onTalkTimerLoop();
                // Reposts itself every second, so the loop ends only when baseLayout becomes null.
                TaskDispatcher.post(timerMsg, 1000);
            }
        };
        TaskDispatcher.post(timerMsg);
    }

    protected void startWaitAck() {
        // Cancels any pending timeout first, so only one 60-second wait is queued at a time.
        if (waitMsg != null) {
            TaskDispatcher.removeCallbacks(waitMsg);
            waitMsg = null;
        }
        waitMsg = new Runnable() {
            @Override
            public void run() {
                waitMsg = null;
                if (main.baseLayout == null) return;
                CommonUtil.toast("等待超时");
            }
        };
        TaskDispatcher.post(waitMsg, 60 * 1000);
    }

    protected void startDelayAlert() {
        // An RTC_ALERT of 0 turns the delayed alert off.
        if (RtcUtil.RTC_ALERT == 0) return;
        delayMsg = new Runnable() {
            @Override
            public void run() {
                if (delayMsg != null) synchronized (delayMsg) {
                    // Checked again under the lock because stopCallAlert() may have cleared it. No
                    // alert starts if the activity is finishing, the timer is running or the call
                    // was answered.
                    if (delayMsg == null) return;
                    if (main.isFinishing() || timerMsg != null || isAnswered) {
                        delayMsg = null;
                        return;
                    }
                    startCallAlert();
                    delayMsg = null;
                }
            }
        };
        TaskDispatcher.post(delayMsg, 2000);
    }

    protected void startCallAlert() {
        if (RtcUtil.isAlertRing()) {
            mMediaPlayer = AssistUtil.startCallRingtone(main);
        }
        //震动功能仅在数据同步模式下
        if (RtcUtil.isAlertVibrator() && isSyn) {
            mVibrator = AssistUtil.startCallVibrator(main);
        }
    }

    protected void stopCallAlert() {
        // Cancels a pending delayed alert before the player and vibrator are released, so it
        // cannot start them again afterwards.
        if (delayMsg != null) synchronized (delayMsg) {
            if (delayMsg != null) {
                TaskDispatcher.removeCallbacks(delayMsg);
                delayMsg = null;
            }
        }
        // Stops and releases the player and cancels the vibration; errors are logged and not
        // rethrown.
        try {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            if (mVibrator != null) {
                mVibrator.cancel();
                mVibrator = null;
            }
        } catch (Exception e) {
            core.log.d("stop call alert error", e);
        }
    }

    protected void alertOverlay() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button opens the overlay permission request.
                if (which != DialogInterface.BUTTON_POSITIVE) return;
                AssistUtil.requestOverlay(main);
            }
        };
        CommonUtil.alert("悬浮窗权限", "您的手机没有给应用授权悬浮窗权限，请在应用设置中打开", listener);
    }
    //endregion
}
