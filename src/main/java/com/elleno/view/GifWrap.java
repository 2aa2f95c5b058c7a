/*
 * Shows an animation made of drawable resource frames in one centred ImageView. When isGif is set
 * and there is more than one frame, the view registers with GifUtil as a GifPort, exposing
 * nextGifFrame to step frames and isUpdateGif, which is true while the view is shown; destroy
 * unregisters it when isGif was set.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elleno.util.GifPort;
import com.elleno.util.GifUtil;

public class GifWrap extends FrameLayout implements GifPort, CoreFree {

    private ImageView image;
    private int[] gifImages;
    private int gifIndex;
    private boolean hasGif;

    public GifWrap(Context context) {
        super(context);
    }

    public GifWrap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifWrap(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onLoad(int[] gifArray, boolean isGif, int width, int height, ImageView.ScaleType scaleType) {
        // A null or empty array does nothing and creates no ImageView.
        if (gifArray != null && gifArray.length != 0) {
            this.gifImages = gifArray;
            this.hasGif = isGif;
            setImageView(width, height, scaleType);
            image.setImageResource(gifArray[0]); // 默认为第一帧
            if (isGif && gifArray.length > 1) {
                GifUtil.addGif(this);
            }
        }
    }

    public void onLoad(int[] gifArray, boolean isGif) {
        onLoad(gifArray, isGif, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, ImageView.ScaleType.CENTER);
    }

    public void setImageView(int width, int height, ImageView.ScaleType scaleType) {
        // Each call adds a further ImageView; image points to the newest one.
        image = new ImageView(getContext());
        image.setScaleType(scaleType);
        LayoutParams layout = new LayoutParams(width, height);
        layout.gravity = Gravity.CENTER;
        this.addView(image, layout);
    }

    @Override
    public void destroy() {
        if (hasGif)
            GifUtil.removeGif(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming every touch keeps it from reaching views underneath.
        return true;
    }

    @Override
    public boolean isUpdateGif() {
        return isShown();
    }

    @Override
    public void nextGifFrame() {
        // Wraps past the last frame: with 3 frames, index 2 goes to 0.
        gifIndex = (gifIndex + 1) % gifImages.length;
        image.setImageResource(gifImages[gifIndex]);
    }

}
