/*
 * Models one participant in a talk, identified by uid, with JSON-serializable fields plus
 * transient bindings to a click target, a video renderer and a head view. head posts visibility
 * and alpha changes for the head view onto that view's thread, and isTalkingNow reads the same
 * alpha back against a 0.9 threshold. reset moves the click listener from the previous target view
 * to the new one. Clicks and long clicks on the target are forwarded to the head view.
 */
package com.elleno.onetalk.data;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import com.elleno.util.JsonClass;

import org.webrtc.VideoRenderer;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TalkInfo extends JsonClass implements View.OnClickListener,
                             View.OnLongClickListener {
    /**
     * View ids looked up inside the head view hd through findViewById.
     */
    public final static int ID_LIST = 100;
    public final static int ID_HEAD = 101;
    public final static int ID_STATUS = 102;
    public final static int ID_NAME = 103;
    public final static int ID_MUTE = 104;

    public final static float ALPHA_CLOSE = 0.2f;

    public int pid;
    public String num;
    /**
     * isJoining returns its negation.
     */
    public boolean close;
    public String uid;
    public String name;
    public boolean mute, audio;
    public int xp, yp, wp, hp;
    public String subsid;
    /**
     * Runtime-only bindings, marked transient; reset replaces cb and vr, and the no-argument reset
     * also clears hd.
     */
    public transient Object cb;
    public transient VideoRenderer vr;
    public transient View hd;

    public TalkInfo(){
    }
    public TalkInfo(String uid) {
        this.uid = uid;
    }
    @Override
    public boolean equals(Object o) {
        if(o instanceof TalkInfo){
            TalkInfo info = (TalkInfo)o;
            // Compares uids, and a plain String is matched against the uid directly; uid must be
            // non-null on this instance.
            return this.uid.equals(info.uid);
        } else if(o instanceof String){
            return this.uid.equals(o);
        }
        return false;
    }
    /**
     * flag shows or hides the head view. The sign of alpha selects the mode. A positive alpha sets
     * the head alpha and shows the status only above 0.9. A negative alpha sets the head alpha to
     * its absolute value, hides the status and clears audio. Zero leaves alpha alone. Example:
     * -0.2 gives head alpha 0.2.
     */
    public void head(final boolean flag, final float alpha){
        if (this.hd != null) {
            this.hd.post(new Runnable() {
                @Override
                public void run() {
                    // hd is checked again because reset() may have cleared it between post and
                    // run.
                    if (hd != null) {
                        if (flag) {
                            if (hd.getVisibility() != View.VISIBLE) {
                                hd.setVisibility(View.VISIBLE);
                            }
                        } else if (hd.getVisibility() == View.VISIBLE) {
                            hd.setVisibility(View.INVISIBLE);
                        }
                        if (alpha > 0f) {
                            View hv = hd.findViewById(ID_HEAD);
                            hv.setAlpha(alpha);
                            View status = hd.findViewById(ID_STATUS);
                            // Example: alpha 1.0 shows the status, while alpha 0.5 hides it but
                            // keeps its space.
                            status.setVisibility(alpha > 0.9f ? View.VISIBLE : View.INVISIBLE);
                        } else if(alpha < 0){
                            float alphaCmp = -alpha;
                            View hv = hd.findViewById(ID_HEAD);
                            // Skips the work, including clearing audio, when the head already has
                            // this alpha.
                            if(alphaCmp != hv.getAlpha()){
                                hv.setAlpha(alphaCmp);
                                View status = hd.findViewById(ID_STATUS);
                                status.setVisibility(View.GONE);
                                audio = false;
                            }
                        }
                    }
                }
            });
        }
    }
    public boolean isTalkingNow(){
        if(hd == null) return false;
        // 头像隐藏时不检查透明度
        if(hd.getVisibility() == View.INVISIBLE) return true;
        View hv = hd.findViewById(ID_HEAD);
        return hv.getAlpha() > 0.9f;
    }
    public boolean isJoining() {
        return !close;
    }
    /**
     * With ev set, the listener is taken off the old cb view before this.cb is overwritten below;
     * after that the old view could no longer be reached. A cb that is not a View is stored
     * without any listener change.
     */
    public void reset(Object cb, VideoRenderer vr, boolean ev){
        if(ev && this.cb instanceof View){
            View cv = (View)this.cb;
            cv.setOnClickListener(null);
        }
        if(ev && cb instanceof View){
            View cv = (View)cb;
            cv.setOnClickListener(this);
        }
        this.cb = cb;
        this.vr = vr;
    }
    public void reset(Object cb, VideoRenderer vr){
        reset(cb, vr, true);
    }
    public void reset(Object cb){
        reset(cb, null, true);
    }
    public void reset(Object cb, boolean ev){
        reset(cb, null, ev);
    }
    public void reset(){
        reset(null, null, true);
        this.hd = null;
    }
    @Override
    public void onClick(View v) {
        if(this.hd != null) {
            this.hd.performClick();
        }
    }
    @Override
    public boolean onLongClick(View v) {
        if(this.hd != null) {
            this.hd.performLongClick();
        }
        // Reports the long click as consumed even when hd is null.
        return true;
    }
}
