/*
 * Draws an icon centered in the view and, while rippling is on, a translucent circle behind it
 * whose radius grows with the last reported volume. The base radius comes from a styled attribute
 * at construction, or else from the view size in onSizeChanged. setVolume, startRippling and
 * stopRippling only store state and invalidate, so onDraw redraws from the new values.
 */
package com.elleno.onetalk.fix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.AppUtil;

public class AudioRecognizerView extends View {
    /**
     * Volume at which the ripple reaches one full extra gap; larger volumes are not clamped and
     * draw beyond it.
     */
    private static final float MAX_VOLUME = 30f;

    private Paint mRipplePaint, mBgPaint, mBitmapPaint;
    private Bitmap mBitmap;

    private int volume, radius, rippleGap, centerX, centerY;
    private boolean isRipple;

    public AudioRecognizerView(Context context) {
        this(context, null);
    }

    public AudioRecognizerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AudioRecognizerView(Context context, @Nullable AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRipplePaint = new Paint();
        mRipplePaint.setColor(AppUtil.getResColor(context, R.color.title_wrap));
        mRipplePaint.setAntiAlias(true);
        mRipplePaint.setAlpha(127);

        mBgPaint = new Paint();
        mBgPaint.setColor(Color.TRANSPARENT);
        mBgPaint.setAntiAlias(true);

        mBitmapPaint = new Paint();
        mBitmapPaint.setColor(AppUtil.getResColor(context, R.color.title_wrap));
        mBitmapPaint.setAntiAlias(true);

        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.audio_recognize);

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AudioRecognizerView);
            // Attribute index 0 of the styleable, with the button-size dimension as the default,
            // is halved into a radius. Without attrs the radius stays 0 until onSizeChanged sets
            // it.
            radius = typedArray.getDimensionPixelOffset(
                    0,
                    getResources().getDimensionPixelOffset(R.dimen.audio_recognize_btn_size)) / 2;
            typedArray.recycle();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int size = Math.min(w - getPaddingLeft() - getPaddingRight(),
                h - getPaddingTop() - getPaddingBottom());

        if (radius == 0) {
            // The fallback radius is a quarter of the smaller padded side; it is set only once, on
            // the first size change.
            radius = size / 4;
        }
        // Example: with size 200 and radius 50, the gap is (100 - 50) / 2 = 25, so the ripple
        // spans from 75 at volume 0 to 100 at volume 30.
        rippleGap = (size / 2 - radius) / 2;

        // The center uses the full size, ignoring padding.
        centerX = w / 2;
        centerY = h / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // mBgPaint is transparent, so this rectangle leaves the canvas unchanged.
        canvas.drawRect(0, 0, getWidth(), getHeight(), mBgPaint);
        if (isRipple) {
            // Because MAX_VOLUME is a float, the division keeps fractions: volume 15 adds half a
            // gap.
            canvas.drawCircle(centerX, centerY, radius + rippleGap + rippleGap * (volume / MAX_VOLUME),
                    mRipplePaint);
        }
        canvas.drawBitmap(mBitmap, centerX - mBitmap.getWidth() / 2f,
                centerY - mBitmap.getHeight() / 2f, mBitmapPaint);
    }

    public void setVolume(int volume) {
        this.volume = volume;
        invalidate();
    }

    public void startRippling() {
        this.isRipple = true;
        invalidate();
    }

    public void stopRippling() {
        this.isRipple = false;
        invalidate();
    }
}
