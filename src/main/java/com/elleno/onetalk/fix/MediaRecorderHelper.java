/*
 * Records microphone audio to a fixed path as 3GPP with AMR narrowband and, while recording, polls
 * the input level every 200 ms through TaskDispatcher. startRecord starts the recorder and the
 * poll loop, and each tick adds 200 to the elapsed time and passes it, with a decibel figure, to
 * the listener. stopAndRelease ends the loop and the recorder, cancel also deletes the file, and
 * getDuration measures the finished file with a temporary MediaPlayer.
 */
package com.elleno.onetalk.fix;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.io.File;

@TargetApi(10)
public class MediaRecorderHelper {
    /**
     * 麦克风状态刷新间隔（毫秒）
     */
    private static final int INTERVAL = 200;
    /**
     * 分贝计算基准值
     */
    private static final int BASE = 1;
    private MediaRecorder mMediaRecorder;

    private String mSavePath;
    private String mCurrentFilePath;
    private int mTimer;

    public interface onUpdateMicStatusListener {
        /**
         * 更新音量
         *
         * @param timer 已录制时间（毫秒）
         * @param db    实时分贝值
         */
        void onUpdateMicStatus(int timer, double db);
    }

    private onUpdateMicStatusListener mOnUpdateMicStatusListener;

    public MediaRecorderHelper(String savePath) {
        mSavePath = savePath;
    }

    /**
     * Every start reuses mSavePath, so a new recording overwrites the previous file. Any exception
     * during setup, prepare or start is logged, and the method returns false.
     */
    public boolean startRecord() {
        boolean started = true;
        try {
            mMediaRecorder = new MediaRecorder();
            mCurrentFilePath = mSavePath;
            mMediaRecorder.setOutputFile(mCurrentFilePath);
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // The elapsed time restarts at zero; the first updateMicStatus call reports 0, and
            // each later tick adds INTERVAL before reporting, giving 0, 200, 400 and so on.
            mTimer = 0;
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            updateMicStatus();
        } catch (Exception e) {
            Logger.t(MediaRecorderHelper.class.getSimpleName(), e.getMessage(), e);
            started = false;
        }
        return started;
    }

    private void deleteFile() {
        if (mCurrentFilePath != null) {
            File file = new File(mCurrentFilePath);
            file.delete();
            mCurrentFilePath = null;
        }
    }

    public void stopAndRelease() {
        if (mMediaRecorder != null) {
            // The pending poll is removed first so no further tick is run by the loop. If stop
            // throws, the recorder is reset and the file is deleted, since it holds no usable
            // recording.
            TaskDispatcher.removeCallbacks(mUpdateMicStatusTimer);
            try {
                mMediaRecorder.stop();
                mMediaRecorder.release();
                mMediaRecorder = null;
            } catch (Exception e) {
                mMediaRecorder.reset();
                deleteFile();
            }
        }
    }

    /**
     * Deleting after stopAndRelease also clears mCurrentFilePath, so getCurrentFilePath returns
     * null afterwards.
     */
    public void cancel() {
        stopAndRelease();
        deleteFile();
    }

    private Runnable mUpdateMicStatusTimer = new Runnable() {
        @Override
        public void run() {
            mTimer += INTERVAL;
            updateMicStatus();
        }
    };

    /**
     * 更新麦克风状态
     */
    private void updateMicStatus() {
        if (mMediaRecorder != null) {
            // getMaxAmplitude gives the peak since its previous call, so each value covers roughly
            // one interval. With BASE 1, a peak of 1000 gives 20 * log10(1000) = 60 dB, while
            // peaks of 0 or 1 report 0.
            double ratio = (double) mMediaRecorder.getMaxAmplitude() / BASE;
            double db = 0;// 分贝
            if (ratio > 1) {
                db = 20 * Math.log10(ratio);
            }

            if (mOnUpdateMicStatusListener != null) {
                mOnUpdateMicStatusListener.onUpdateMicStatus(mTimer, db);
            }
            // Reschedules itself; the loop continues until stopAndRelease removes the callback or
            // the recorder field is null.
            TaskDispatcher.post(mUpdateMicStatusTimer, INTERVAL);
        }
    }

    /**
     * 获取语音文件时长
     */
    public int getDuration() {
        // Returns the length in milliseconds; any failure, such as a missing or unreadable file,
        // yields 0.
        int duration = 0;
        try {
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(mCurrentFilePath);
            player.prepare();
            duration = player.getDuration();
            player.release();
        } catch (Exception e) {
            Logger.t(MediaRecorderHelper.class.getSimpleName(), e.getMessage(), e);
            duration = 0;
        }
        return duration;
    }

    public String getCurrentFilePath() {
        return mCurrentFilePath;
    }

    public void setOnUpdateMicStatusListener(onUpdateMicStatusListener onUpdateMicStatusListener) {
        mOnUpdateMicStatusListener = onUpdateMicStatusListener;
    }
}
