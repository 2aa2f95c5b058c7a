/*
 * Live-room variant of RtcORShrinks: it shows its own third page, ignores touches for the first
 * second, refuses outgoing talk and does nothing on the connecting status.
 */
package com.elleno.onetalk.util;

import android.view.View;
import android.view.WindowManager;

import com.elleno.rtc.third.RtcThird;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

public class RtcLiveShrinks extends RtcORShrinks {
    private boolean canClick;

    public RtcLiveShrinks(WindowManager window, View view, RtcThird third, JsonModal param) {
        super(window, view, third, param);
        // canClick turns true 1000 ms after creation, so onDown ignores taps made right after the
        // window appears.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {canClick = true;}
        }, 1000);//不允许立即点击
    }

    @Override
    protected String getThirdPage() {return "AuxiLiveGridLayoutPage";}

    public void onDown(float x, float y) {
        if (canClick) super.onDown(x, y);
    }

    protected boolean callOutTalk(String uid) {return false;}
    @Override
    protected void onStatusOfConnecting() {}
}
