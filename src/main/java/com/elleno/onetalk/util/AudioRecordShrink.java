/*
 * Keeps recording audio behind a small floating window that can be dragged across the screen. The
 * constructor restores the running total duration and the list of earlier segment files from the
 * JSON, attaches the touch handler and starts the recorder. Drags move the window from the
 * position saved in onStart. onDown stops recording, copies the new segment into the cache,
 * removes the window and reopens the recording page with the updated duration and paths.
 */
package com.elleno.onetalk.util;

import android.view.View;
import android.view.WindowManager;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.AudioRecordingActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.MediaRecorderHelper;
import com.elleno.onetalk.view.AuxiAudioRecordPage;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.EasyScrollEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("deprecation")
public class AudioRecordShrink implements EasyScrollEvent.Callback,
        MediaRecorderHelper.onUpdateMicStatusListener {
    private final CoreActivity main;
    private WindowManager mWindowManager;
    private View mView;
    private MediaRecorderHelper mRecorderHelper;
    /**
     * Paths of the recorded segments, in the order they were made.
     */
    private List<String> mCachePath = new ArrayList<>();
    /**
     * Total length of the earlier segments; saveToCache adds the current one.
     */
    private int duration;
    private int vx;
    private int vy;

    public AudioRecordShrink(WindowManager wm, View view, JsonModal json) {
        mWindowManager = wm;
        mView = view;
        duration = json.getInt("duration");
        if (json.asModal("fileCache") != null) { // Array<String>
            String[] arr = (String[]) json.toArray(String.class);
            mCachePath.addAll(Arrays.asList(arr));
            json.pop();
        }
        mView.setOnTouchListener(new EasyScrollEvent(this, true));
        main = CoreActivity.getActivity(0);
        mRecorderHelper = new MediaRecorderHelper(AppUtil.getFilePath(main, main.getString(R.string.file_record)));
        mRecorderHelper.setOnUpdateMicStatusListener(this);
        mRecorderHelper.startRecord();
    }

    @Override
    public void onUpdateMicStatus(int timeLength, double db) {
    }

    /**
     * Saves the window position at the start of a drag; onScroll applies offsets to it.
     */
    @Override
    public void onStart(float fx, float fy) {
        WindowManager.LayoutParams layout = (WindowManager.LayoutParams) mView.getLayoutParams();
        vx = layout.x;
        vy = layout.y;
    }

    @Override
    public void onDown(float fx, float fy) {
        // The recorder is stopped and released before its file is copied, and the view is detached
        // before the page is reopened.
        mRecorderHelper.stopAndRelease();
        saveToCache();
        //noinspection ConstantConditions
        mWindowManager.removeView(mView);
        mView = null;
        JsonModal json = new JsonModal(false);
        json.put("duration", duration);
        json.put("fileCache", mCachePath.toArray());
        FixUtil.openPage(main.baseLayout.getWebParent(),
                AuxiAudioRecordPage.class, AudioRecordingActivity.class, json);
    }

    @Override
    public void onScroll(float fx, float fy, float dx, float dy) {
        WindowManager.LayoutParams layout = (WindowManager.LayoutParams) mView.getLayoutParams();
        // The offset is the current point minus the start point. x subtracts it and y adds it; for
        // example, vx=100, fx=50, dx=80 gives mx=30 and x=70.
        int mx = (int) (dx - fx), my = (int) (dy - fy);
        layout.x = vx - mx;
        layout.y = vy + my;
        mWindowManager.updateViewLayout(mView, layout);
    }

    /**
     * Builds a unique segment name by replacing ".amr" in the record path with "-" plus the
     * current milliseconds and ".amr", so earlier segments are not overwritten.
     */
    private void saveToCache() {
        // xxxx.amr 追加时间戳
        String path = AppUtil.getFilePath(main, main.getString(R.string.file_record));
        String name = "-" + System.currentTimeMillis() + ".amr";
        path = path.replace(".amr", name);
        DataUtil.copyFile(mRecorderHelper.getCurrentFilePath(), path);
        mCachePath.add(path);
        duration += mRecorderHelper.getDuration();
    }
}
