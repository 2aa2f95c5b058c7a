/*
 * Paints the white bubble shape behind its children and pads the children so they stay inside the
 * box and clear of the arrow. One unit of 6 dp serves as the arrow depth, the corner radius and
 * the padding. setOrientation reapplies the padding and redraws, so the content moves to the side
 * away from the arrow.
 */
package com.elleno.onetalk.fix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The bubble behind a card message: a rounded box with a small arrow towards the sender's
 * avatar, on the left for a received message (orientation 0) and on the right for a sent one (1).
 */
public class BubbleLayout extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF box = new RectF();
    private int orientation;

    public BubbleLayout(Context context) {
        this(context, null);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A FrameLayout skips its own onDraw by default; without this line the bubble shape would
        // never be painted.
        setWillNotDraw(false);
        paint.setColor(Color.WHITE);
        applyPadding();
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        applyPadding();
        invalidate();
    }

    public int getOrientation() {
        return orientation;
    }

    private float arrow() {
        return 6 * getResources().getDisplayMetrics().density;
    }

    private void applyPadding() {
        int a = (int) arrow();
        int p = a;
        if (orientation == 0) {
            // The arrow side gets two units: at density 2 the unit is 12 px, so the arrow side
            // gets 24 px and the other sides 12 px.
            setPadding(p + a, p, p, p);
        } else {
            setPadding(p, p, p + a, p);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float a = arrow();
        float radius = a;
        float w = getWidth(), h = getHeight();
        path.reset();
        if (orientation == 0) {
            box.set(a, 0, w, h);
            path.addRoundRect(box, radius, radius, Path.Direction.CW);
            // The arrow is a triangle in the strip left free beside the box, spanning 2 to 3 units
            // down, with its tip on the outer edge at 2.5 units.
            path.moveTo(a, 2 * a);
            path.lineTo(0, 2.5f * a);
            path.lineTo(a, 3 * a);
        } else {
            // Mirror of the left case: the box stops one unit short of the right edge and the tip
            // sits on that edge.
            box.set(0, 0, w - a, h);
            path.addRoundRect(box, radius, radius, Path.Direction.CW);
            path.moveTo(w - a, 2 * a);
            path.lineTo(w, 2.5f * a);
            path.lineTo(w - a, 3 * a);
        }
        path.close();
        canvas.drawPath(path, paint);
        super.onDraw(canvas);
    }
}
