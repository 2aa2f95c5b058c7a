/*
 * Call screen that ties the current page, an optional result port and the orientation sensor to
 * the activity lifecycle. Lifecycle callbacks go to the page given by setPage, and statistics
 * sessions are paused and resumed around them. A TaskPort given by setPort receives the next
 * activity result, or is cancelled on resume. While startOrientation is active, sensed quarter
 * turns either rotate the screen itself when rotateScreen is set, or are passed on to the front
 * view or the camera. lockLandscape folds portrait readings into landscape, and restoreOrientation
 * returns everything to portrait.
 */
package com.elleno.onetalk.app.ydyj;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.app.QuickActivity;
import com.elleno.onetalk.fix.FixGrantPort;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CameraInterceptor;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.OauthHelper;
import com.elleno.onetalk.util.PageLifecycle;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.StateReport;
import com.elleno.onetalk.util.TaskPort;
import com.elleno.onetalk.view.AuxiTalkPage;
import com.elleno.onetalk.view.AuxiTalksPage;
import com.elleno.stat.UMUtil;
import com.elleno.view.AuxiPost;

/** QuickActivity : BaseActivity
 */
public class TalkActivity extends QuickActivity {
    public void setPage(PageLifecycle page) {
        mPage = page;
    }
    private PageLifecycle mPage;

    public void setPort(TaskPort port) {
        mPort = port;
    }
    private TaskPort mPort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AssistUtil.showAnyway(this);
        ChatHandler.cancelGhost(this);

        StateReport.countTalkRing();

        if (null != mPage) mPage.onCreate();
        if (null != baseLayout) FixGrantPort.forCamera(true).to(baseLayout.getFrontPort());
    }
    @Override
    protected void onStart() {
        super.onStart();
        OauthHelper.keep();
    }
    @Override
    protected void onDestroy() {
        RtcUtil.resetSetup();

        if (null != mPage) mPage.onDestroy();

        stopOrientation();

        // The previous activity is looked up before super.onDestroy, and a "close_talk" post is
        // sent only when it is another TalkActivity.
        CoreActivity before = CoreActivity.getActivity(-1);
        if (before instanceof TalkActivity) setFreePost(true, null, "close_talk");

        if (! RtcUtil.isTalking()) OauthHelper.back();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        UMUtil.closePage(getIntent());
        UMUtil.pauseSession();

        super.onPause();
        if (null != mPage) mPage.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (null != mPage) mPage.onResume();

        // A port still set here got no result, so it is cancelled; onActivityResult, which runs
        // before onResume, clears mPort after answering, so an answered port is not also
        // cancelled.
        if (null != mPort) { mPort.cancel(); mPort = null; }

        UMUtil.startPage(getIntent());
        UMUtil.resumeSession();
    }

    @Override
    public void finish() {
        TRANSITION_FINISH_FADE = true;
        if (null != parent) parent.goForeground();
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != mPort) {
            mPort.response(requestCode, resultCode, data);
            mPort = null;
        }
    }

    /**
     * Any page other than the two talk page types, including no page at all, counts as the front
     * camera.
     */
    private boolean isFrontCamera() {
        return mPage instanceof AuxiTalksPage ? ((AuxiTalksPage) mPage).isFrontCamera() :
                mPage instanceof AuxiTalkPage ? ((AuxiTalkPage) mPage).isFrontCamera() : true;
    }

    private OrientationEventListener orientationEvent;
    private int lastDirection = 0;
    public void startOrientation() {
        if (orientationEvent == null) {
            orientationEvent = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation < 0) return;

                    int dir = lastDirection;
                    if (orientation < 5 || orientation > 355) dir = 0;
                    else if (orientation > 85 && orientation < 95) dir = 3;
                    else if (orientation > 175 && orientation < 185) dir = 2;
                    else if (orientation > 265 && orientation < 275) dir = 1;

                    if (dir != lastDirection) {
                        lastDirection = dir;
                        // lastDirection keeps the raw sensor direction, while a locked landscape
                        // turns the portrait readings 0 and 2 into 1 for the handling below; for
                        // example, 180 is stored as 2 but acts as 1.
                        if (lockLandscape && dir % 2 == 0) dir = 1;
                        log.d("orientation changed: " + dir);

                        if (rotateScreen) {
                            int sensor = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                            int orient = getRequestedOrientation();
                            // Odd directions are landscape, so 1 requests LANDSCAPE and 3 requests
                            // REVERSE_LANDSCAPE, while 0 and 2 both request PORTRAIT and are
                            // reported as 0; if that orientation is already requested, the method
                            // returns before any message is sent.
                            if (dir % 2 == 1) {
                                if (dir == 1) {
                                    if (orient == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) return;
                                    sensor = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                                }
                                else {
                                    if (orient == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) return;
                                    sensor = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                                }
                            }
                            else {
                                dir = 0;
                                if (orient == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) return;
                                sensor = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            }
                            setRequestedOrientation(sensor);

                            // With a third party in the call, the front view gets the full
                            // direction; otherwise it gets only 0 for portrait or 1 for landscape.
                            if (RtcUtil.isTalkingAtThird()) {
                                View v = baseLayout.getFrontPort();
                                if (v != null) ((AuxiPost) v).onMessage(v, String.valueOf(dir), "direction");
                            }
                            else {
                                View v = baseLayout.getFrontPort();
                                if (v != null) ((AuxiPost) v).onMessage(v, String.valueOf(dir % 2), "orientation");
                            }
                        }
                        else {
                            // Without screen rotation the screen stays as it is and the camera
                            // image is rotated instead, unless a third party is in the call.
                            if (RtcUtil.isTalkingAtThird()) {
                                View v = baseLayout.getFrontPort();
                                if (v != null) ((AuxiPost) v).onMessage(v, String.valueOf(dir), "direction");
                            }
                            else {
                                boolean landscape = (dir % 2 == 1);
                                CameraInterceptor.rotate(landscape, TalkActivity.this.isFrontCamera());
                            }
                        }
                    }
                }
            };
            orientationEvent.enable();
        }
    }
    public void stopOrientation() {
        if (orientationEvent != null) {
            orientationEvent.disable();
            orientationEvent = null;
        }
    }

    public boolean isRotateScreen() {
        return rotateScreen;
    }
    public void setRotateScreen(boolean rotateScreen) {
        this.rotateScreen = rotateScreen;
    }
    private boolean rotateScreen = false;

    public boolean isLockLandscape() {
        return lockLandscape;
    }
    public void setLockLandscape(boolean lockLandscape) {
        this.lockLandscape = lockLandscape;
        // Feeds a synthetic 270 reading so that a listener left at a portrait direction is
        // re-evaluated at once as direction 1; this happens whether the lock is being set or
        // cleared.
        if (lastDirection%2 == 0 && orientationEvent != null) orientationEvent.onOrientationChanged(270);
    }
    private boolean lockLandscape = false;

    /**
     * Stops sensing and resets the direction before forcing portrait, so a later startOrientation
     * begins from direction 0.
     */
    public void restoreOrientation() {
        stopOrientation();
        lastDirection = 0;
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) return;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
