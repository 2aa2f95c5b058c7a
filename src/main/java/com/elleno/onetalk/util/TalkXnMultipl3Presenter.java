/*
 * Extends the multi-party call presenter with an RtcThird engine: initRender has it build video
 * views inside the floating FrameLayout, onRestore hands the engine to app-shared state when the
 * full call page reopens, and onClose tears it down. rtcThird must be assigned before initRender
 * or onRestore runs, because neither checks it for null. Acks carry an extra "offer" argument
 * through RtcUtil.
 */
package com.elleno.onetalk.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elleno.app.CoreActivity;
import com.elleno.rtc.third.RtcLayout;
import com.elleno.rtc.third.RtcThird;
import com.elleno.util.JsonModal;

public class TalkXnMultipl3Presenter extends TalkXnMultiplePresenter {

    protected RtcThird rtcThird;

    /**
     * Removes the window first, then ends the call on both channels. RtcUtil.callOut is sent only
     * once answered, and rtcThird.callOut is always sent; both use the session part of sid. The
     * engine is then shrunk, destroyed and unbound, and the field is cleared so a repeat close
     * skips this block.
     */
    @Override
    protected void onClose() {
        if (view != null) {
            removeWindow();
        }
        if (rtcThird != null) {
            if (isAnswered) {
                RtcUtil.callOut(getSid(), null);
            }
            rtcThird.callOut(getSid(), null);
            rtcThird.shrinks(null);
            rtcThird.onDestroy();
            rtcThird.unbind();
            RtcUtil.unbindDirectly();
            rtcThird = null;
        }
    }

    @Override
    protected void removeWindow() {
        window.removeView(view);
        // In video mode the view holds engine-created children, and all of them are cleared so
        // they do not stay attached to the removed container. Audio mode leaves the children
        // alone.
        if (isAudio == false) {
            ViewGroup parent = (ViewGroup) view;
            parent.removeAllViews();
        }
        view = null;
        stopCallAlert();
    }

    @Override
    protected void initRender() {
        rtcThird.onCreateRender((FrameLayout) view, new Runnable() {
            @Override
            public void run() {
                // Runs once the engine has built its views. The last child is moved SCREEN_WIDTH
                // to the right, past the right edge of the screen. Only then is the engine resumed
                // and the onInitRender hook called.
                FrameLayout parent = (FrameLayout) view;
                int count = parent.getChildCount();
                View pip = parent.getChildAt(count - 1);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pip.getLayoutParams();
                lp.leftMargin = CoreActivity.SCREEN_WIDTH;
                pip.setLayoutParams(lp);
                rtcThird.onResume();
                onInitRender();
            }
        }, new RtcLayout() {
            @Override
            public void onCreateLocalVideo(ViewGroup wrap, View video, String name) {
            }
            @Override
            public void onCreateRemoteVideo(ViewGroup wrap, View video, String from) {
            }
            @Override
            public void onRemoveRemoteVideo(ViewGroup wrap, View v, String from) {
            }
            @Override
            public void onClickVideo(View target) {
            }
        });
    }

    /**
     * Hook for subclasses, called after the render is ready; empty here.
     */
    protected void onInitRender(){}

    @Override
    protected void onSendAck(String from) {
        RtcUtil.callAck(from, "offer", null);
    }

    /**
     * Unlike onClose, this does not destroy the engine: it unbinds it and parks it under
     * "rtc_third" in app-shared state. It also names the page to open as talkView, which is null
     * unless getThirdPage is overridden.
     */
    @Override
    protected void onRestore(JsonModal data) {
        data.put("talkView", getThirdPage());
        rtcThird.unbind();
        CoreActivity.setAppShared("rtc_third", rtcThird);
    }

    protected String getThirdPage() {
        return null;
    }

}
