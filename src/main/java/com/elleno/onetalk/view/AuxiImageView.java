/*
 * An ImageView that forwards size changes, page messages and destroy calls to an agency object.
 * Each call is forwarded only when the agency implements the matching interface, and otherwise it
 * is dropped. The agency is null until setAgency is called.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.OnSizeEvent;

public class AuxiImageView extends ImageView implements CoreFree, AuxiPost {

    private Object agency;

    public AuxiImageView(Context context) {
        super(context);
    }

    public AuxiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuxiImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The view's own resize handling runs first; the agency is told afterwards, and only if it
        // is an OnSizeEvent.
        if (agency instanceof OnSizeEvent) {
            ((OnSizeEvent)agency).onSizeChanged(w, h, oldw, oldh);
        }
    }

    public void onMessage(View holder, String data, String type) {
        if (agency instanceof AuxiPost) {
            ((AuxiPost)agency).onMessage(holder, data, type);
        }
    }

    public void destroy() {
        if (agency instanceof CoreFree) {
            ((CoreFree)agency).destroy();
        }
    }

    /**
     * Replaces any earlier agency. Passing null stops all forwarding.
     */
    public void setAgency(Object agency) {
        this.agency = agency;
    }
}
