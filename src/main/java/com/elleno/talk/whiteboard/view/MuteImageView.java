/*
 * Image view that shows one of two drawable resources, picked by a muted flag that is set at
 * construction or through setMuted.
 */
package com.elleno.talk.whiteboard.view;

import android.content.Context;
import android.widget.ImageView;

public class MuteImageView extends ImageView {

    private int mMuteDrawable;
    private int mUnmuteDrawable;

    private boolean isMuted;

    public MuteImageView(Context context) {
        super(context);
    }

    /**
     * setMuted runs after both ids are stored, so the first image shown already matches the mute
     * argument.
     */
    public MuteImageView(Context context, int muteDraw, int unmuteDraw, boolean mute) {
        super(context);
        mMuteDrawable = muteDraw;
        mUnmuteDrawable = unmuteDraw;
        setMuted(mute);
    }

    public boolean isMuted() {
        return isMuted;
    }

    public void setMuted(boolean mute) {
        isMuted = mute;
        setImageResource(isMuted ? mMuteDrawable : mUnmuteDrawable);
    }
}
