/*
 * Circular timer view: a filled disc, a three-colour ring that rotates while a worker thread runs,
 * and the elapsed time as mm:ss. start launches a worker through TaskDispatcher. Every 100 ms the
 * worker sets progress from the clock, derives angle from duration and requests a redraw. stop
 * sets duration to -1 and interrupts the worker, which then clears thread, redraws once and calls
 * Callback.onStop. When the view is taller than it is wide, the circle sits at the bottom and the
 * strip above it repeats the elapsed time.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

public class CircleView extends View implements Runnable
{
    public interface Callback {
        void onStop();
    }

    /** 帧间隔时间, 毫秒数 */
    private static final int MILLS = 100;
    private Paint paint;
    private RectF rectF;
    /**
     * Ring rotation in degrees, from 0 up to below 360, updated by the worker.
     */
    private int angle;
    private int duration;
    /**
     * Milliseconds since start, written by the worker and read by onDraw.
     */
    private long progress;
    private Callback callback;
    private String message;

    public CircleView(Context context) {
        super(context);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** 背景颜色，外层圆形 */
    private int roundBackground = 0xffffffff;
    /** 字体颜色，秒数 */
    private int roundForeground = 0xff222222;
    /** 圆环颜色 */
    private int[] roundColor = {0xfff26a7a, 0xffd8f984, 0xff84f1f9};
    /** 文字尺寸, 圆环宽度 */
    private int textSize = 30, ringSize = 12;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Sizes and the rectangle are set only on the first size change. Later size changes keep
        // the first rectangle.
        if (paint == null) {
            // For example, a density of 2.0 gives a 12 px ring and 30 px text.
            this.ringSize = (int)(6 * CoreActivity.DEVICE_DENSITY);
            this.textSize = (int)(15 * CoreActivity.DEVICE_DENSITY);

            paint = new Paint();
            paint.setAntiAlias(true);
            rectF = new RectF(0, 0, w, h);
            paint.setTextSize(textSize);
            paint.setTextAlign(Paint.Align.CENTER);
            // 预留上半空间, 显示文字
            if (h > w) {
                int p = h - w;
                // For example, with w 100 and h 140 the top becomes 40, leaving a 100 by 100
                // circle at the bottom and a 40 px strip above it.
                rectF.top = p;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (paint != null) {
            paint.setColor(roundBackground);
            canvas.drawArc(rectF, 0, 360, true, paint);
            int rh = ringSize /2;
            // Insetting by half the stroke keeps the ring inside the disc. The matching negative
            // inset below restores the rectangle so it does not shrink on every frame.
            rectF.inset(rh, rh);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ringSize);
            // Canvas angles start at three o'clock and run clockwise, so -90 starts the first
            // segment at twelve o'clock.
            int rc = -90; // 标准顶点
            if (thread != null) {
                rc = rc + angle; // 偏移量
            }
            // 三段颜色各占 120 度
            for (int i = 0; i < roundColor.length; i++) {
                paint.setColor(roundColor[i]);
                canvas.drawArc(rectF, rc, 120, false, paint);
                rc = rc + 120;
            }
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            rectF.inset(-rh, -rh);
            // Moving the baseline down by 0.35 of the text size centres the digits roughly on the
            // vertical middle.
            float mid = rectF.centerY() + textSize * 0.35f;

            // 分:秒
            String msg = String.format("%02d:%02d", progress / 1000L / 60L, progress / 1000L % 60L);
            paint.setColor(roundForeground);
            // A set message replaces the time inside the circle.
            canvas.drawText(message != null? message : msg, rectF.centerX(), mid, paint);
            // The top strip shows the time, in the background colour, only while running or while
            // a message is set, and only when the circle was pushed down.
            if (rectF.top > 0 && (thread != null || message != null)) {
                paint.setColor(roundBackground);
                canvas.drawText(msg, rectF.centerX(), textSize, paint);
            }
        }
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
        invalidate();
    }

    private Thread thread;
    public void start(int duration)
    {
        // The call is ignored while a worker is still alive or when duration is 0 or below, so
        // after stop a new start works only once run has cleared thread.
        if (this.thread == null && duration > 0) {
            angle = 0;
            progress = 0;
            this.duration = duration;
            thread = TaskDispatcher.start(this, "circle");
        }
    }

    public void stop()
    {
        // -1 ends the loop at its next check even when no worker is running. getDuration returns
        // -1 from then on.
        duration = -1;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * 子线程任务
     */
    public void run()
    {
        try {
            Logger.t("CircleView", "circle start");
            long u, t = System.currentTimeMillis();
            while (duration != -1) {
                Thread.sleep(MILLS);
                progress = System.currentTimeMillis() - t;
                // For example, with duration 3000 and progress 4500, u is 1500 and the angle is
                // 180.
                u = progress % duration;
                angle = (int)((double)u / duration * 360.0d);
                // postInvalidate is used because this runs off the UI thread.
                postInvalidate();
            }
            Logger.t("CircleView", "circle stop");
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // The interrupt from stop is the normal way to end, so it is logged without an
                // exception.
                e = null; // stop by other
            }
            Logger.t("CircleView", "circle stop", e);
        }
        // thread is cleared before the final redraw, so that frame draws the ring unrotated and
        // hides the top strip unless a message is set.
        thread = null;
        postInvalidate();
        if (callback != null) {
            callback.onStop();
        }
    }
}
