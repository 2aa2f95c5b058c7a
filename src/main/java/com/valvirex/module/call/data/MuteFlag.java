/*
 * Pairs a media type number with a mute flag, both public final and set once.
 */
package com.valvirex.module.call.data;

/**
 * Mute state of one media type (0 microphone, 2 camera) at call start.
 */
public class MuteFlag {

    public final int mediaType;
    public final boolean mute;

    public MuteFlag(int mediaType, boolean mute) {
        this.mediaType = mediaType;
        this.mute = mute;
    }
}
