/*
 * Adds an RtcThird engine to the one-to-one call presenter. initRender builds the engine's views
 * in the floating FrameLayout and resumes it, onRestore hands the engine to app-shared state, and
 * onClose ends the call and destroys it. Unlike the multi-party variant, it uses the full sid.
 */
package com.elleno.onetalk.util;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elleno.app.CoreActivity;
import com.elleno.rtc.third.RtcThird;
import com.elleno.util.JsonModal;

public class TalkXnSingl3Presenter extends TalkXnSinglePresenter {

    protected RtcThird rtcThird;

    /**
     * RtcUtil.callOut is sent only once answered, and rtcThird.callOut is always sent. Clearing
     * rtcThird makes repeat closes skip the teardown.
     */
    @Override
    protected void onClose() {
        if (view != null) {
            removeWindow();
        }
        if (rtcThird != null) {
            if (isAnswered) {
                RtcUtil.callOut(sid, null);
            }
            rtcThird.callOut(sid, null);
            rtcThird.shrink(null);
            rtcThird.onDestroy();
            rtcThird.unbind();
            RtcUtil.unbindDirectly();
            rtcThird = null;
        }
    }

    @Override
    protected void removeWindow() {
        window.removeView(view);
        // In video mode only the first child, if there is one, is removed from the container.
        if (isAudio == false) {
            ViewGroup parent = (ViewGroup) view;
            if(parent.getChildAt(0) != null) {
                parent.removeViewAt(0);
            }
        }
        view = null;
        stopCallAlert();
    }

    @Override
    protected void initRender() {
        // No layout callback is passed, and the engine is resumed as soon as its render is
        // created.
        rtcThird.onCreateRender((FrameLayout) view, new Runnable() {
            @Override
            public void run() {
                rtcThird.onResume();
            }
        }, null);
    }

    @Override
    protected void onRestore(JsonModal data) {
        // Unbinds the engine and stores it under "rtc_third" instead of destroying it as onClose
        // does.
        data.put("talkView", getThirdPage());
        rtcThird.unbind();
        CoreActivity.setAppShared("rtc_third", rtcThird);
    }

    protected String getThirdPage() {
        return null;
    }

}
