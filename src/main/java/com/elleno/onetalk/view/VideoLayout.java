/*
 * Declares its own layout type; it only passes the context to AuxiLayout.
 */
package com.elleno.onetalk.view;

import android.content.Context;

import com.elleno.view.AuxiLayout;

/**
 * Holder of an inline video: the agency gets the layout's first show (to start playing), its
 * messages and its release (to stop the player).
 */
public class VideoLayout extends AuxiLayout {
    public VideoLayout(Context context) {
        super(context);
    }
}
