/*
 * Draws one wave polyline whose amplitude follows the stored volume, and animates it by advancing
 * a phase each frame. startAnim begins a frame loop, and onDraw keeps it going by asking for the
 * next frame while running and not paused. onPause lets the loop stop at the next draw and
 * onResume restarts it. stopAnim ends the loop and drops the wave to its smallest amplitude.
 */
package com.elleno.onetalk.fix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Wave line of the recording level: a sine line across the view whose height follows the last
 * volume (0 to 100, larger values are cut) and which moves while the animation runs.
 */
public class WaveLineView extends View {
    private static final int MAX_VOLUME = 100;
    private static final float PHASE_STEP = 0.25f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int volume;
    private float phase;
    private boolean running, paused;

    public WaveLineView(Context context) {
        this(context, null);
    }

    public WaveLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        paint.setColor(0xFF2F88FF);
    }

    public void setVolume(int volume) {
        // Clamped into 0..100, so the amplitude never exceeds half the height.
        this.volume = Math.max(0, Math.min(volume, MAX_VOLUME));
    }

    public int getVolume() {
        return volume;
    }

    public boolean isRunning() {
        return running;
    }

    public void startAnim() {
        running = true;
        postInvalidateOnAnimation();
    }

    public void stopAnim() {
        running = false;
        // A volume of 0 still draws the floor of 2 used in onDraw: a small, still wave.
        volume = 0;
        invalidate();
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
        if (running) postInvalidateOnAnimation();
    }

    public void release() {
        running = false;
        paused = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        if (width == 0 || height == 0) return;
        float middle = height / 2f;
        // At least 2% of half the height, so silence stays visible. Height 200 with volume 50
        // gives 100 * 50 / 100 = 50 pixels.
        float amplitude = middle * Math.max(volume, 2) / MAX_VOLUME;
        path.reset();
        // One point every 4 pixels; the last point lands on width only when width is a multiple of
        // 4.
        for (int x = 0; x <= width; x += 4) {
            // The ends stay on the middle line: the amplitude is shaped by a sine over the width.
            double shape = Math.sin(Math.PI * x / width);
            // 4π over the width gives two full periods, shifted by phase.
            float y = middle + (float) (amplitude * shape * Math.sin(4 * Math.PI * x / width + phase));
            if (x == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        canvas.drawPath(path, paint);
        // A frame asks for the next only while running and not paused, so stopping needs no timer
        // to cancel.
        if (running && !paused) {
            phase += PHASE_STEP;
            postInvalidateOnAnimation();
        }
    }
}
