// Stand-in for the conferencing vendor's SDK API (NemoSDK, com.valvirex.sdk.otf): the view that renders one video source (a plain view here: the stand-in engine has no pictures).
package com.valvirex.sdk.otf;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class OpenGLTextureView extends View {
    private String sourceID;
    private boolean content;
    private int renders;

    public OpenGLTextureView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setSourceID(String sourceID) {
        this.sourceID = sourceID;
    }

    public void setContent(boolean content) {
        this.content = content;
    }

    public void requestRender() {
        renders++;
        invalidate();
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
