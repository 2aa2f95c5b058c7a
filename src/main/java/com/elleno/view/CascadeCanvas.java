/*
 * Keeps one shape for a host view and paints it onto a Canvas: a rectangle or circle within an
 * area, text centred in the view, a path, or a bitmap fitted to the view. Setters store colour,
 * sizes, type and content; init then binds the view and copies those values into the Paint. draw
 * returns at once until init has run. setCurve fills the path from control points through
 * calculate, which yields one Cubic per gap between points.
 */
package com.elleno.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * 视图图形化画布
 *   矩形、圆、文本、图形路径、位图
 */
@SuppressWarnings("unused")
public class CascadeCanvas {
    public static final int TYPE_RECTANGLE = 1;
    public static final int TYPE_CIRCLE = 2;
    public static final int TYPE_TEXT = 3;
    public static final int TYPE_PATH = 4;
    public static final int TYPE_BITMAP = 5;

    private View view;
    private Paint paint;
    private int color = Color.GRAY;
    private int lineSize = 1; // 笔线大小
    private int textSize = 24; // 文本字体大小
    private Style style = Style.FILL;
    /**
     * Zero draws nothing; setType turns a negative value into stroke style and a positive one into
     * fill.
     */
    private int type; // 画布类型（-值代表绘制线）
    private String text;
    private Path path;
    private Bitmap bitmap; // 绘制的位图（及放大后的area对象，在draw()中完成）
    /**
     * For the bitmap type, draw fits the bitmap to the view and caches the result here while this
     * is null; a non-null area set beforehand is used as it is.
     */
    private RectF area; // 绘制区域，img类型时为图像显示区域

    /**
     * The paint is created once and reused, and it takes colour, style, line size and text size
     * only here, so setters called after init change nothing drawn until init runs again.
     */
    public CascadeCanvas init(View target) {
        view = target;
        if (paint == null) paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(style);
        paint.setStrokeWidth(lineSize);
        paint.setTextSize(textSize);
        return this;
    }

    @SuppressWarnings("ConstantConditions")
    public void draw(Canvas canvas) {
        if (paint == null) return;
        if (type != 0) {
            // Math.abs lets the negative, stroked types share the same shape cases.
            switch (Math.abs(type)) {
                case TYPE_RECTANGLE:
                    if (area == null || area.isEmpty()) break;
                    canvas.drawRect(area, paint);
                    break;
                case TYPE_CIRCLE:
                    if (area == null || area.isEmpty()) break;
                    // Radius is half the shorter side, so a 100 by 60 area gives a circle of
                    // radius 30 centred in it.
                    canvas.drawCircle(area.centerX(), area.centerY(), Math.min(area.width(), area.height()) / 2, paint);
                    break;
                case TYPE_TEXT:
                    if (text == null) break;
                    paint.setTextAlign(Align.CENTER);
                    // The baseline sits textSize times TEXT_MIDDLE_RATIO below the view centre, so
                    // the glyphs appear vertically centred; with size 24 that is 8.4 pixels down.
                    canvas.drawText(text, view.getWidth() / 2, view.getHeight() / 2 + textSize * CoreConfig.TEXT_MIDDLE_RATIO, paint);
                    break;
                case TYPE_PATH:
                    if (path == null) break;
                    canvas.drawPath(path, paint);
                    break;
                case TYPE_BITMAP:
                    if (bitmap == null) break;
                    // Scales to the view width keeping the aspect ratio, shrinks again if the
                    // height then overflows, and centres: a 100 by 200 bitmap in a 400 by 300 view
                    // becomes 400 by 800, then 150 by 300 at x 125, y 0. The result stays cached
                    // across view resizes.
                    if (area == null) {
                        area = new RectF();
                        float aw, ah, x = 0, y = 0;
                        aw = bitmap.getWidth();
                        ah = bitmap.getHeight();
                        float vw = view.getWidth();
                        if (aw != vw) { //横向放大缩小
                            ah = ah + ah * ((vw - aw) / aw);
                            aw = vw;
                        }
                        float vh = view.getHeight();
                        if (ah > vh) { //纵向放大缩小
                            aw = aw + aw * ((vh - ah) / ah);
                            ah = vh;
                        }
                        if (vw != aw) x = (vw - aw) / 2; //居中
                        if (vh != ah) y = (vh - ah) / 2;
                        area.set(x, y, x + aw, y + ah);
                    }
                    canvas.drawBitmap(bitmap, null, area, paint);
                    break;
            }
        }
    }

    public Paint getPaint() {
        return paint;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int value) {
        this.color = value;
    }

    public int getLineSize() {
        return lineSize;
    }

    public void setLineSize(int value) {
        this.lineSize = value;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int value) {
        this.textSize = value;
    }

    /**
     * 画布类型
     * @return > 0: 填充; < 0: 描边
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
        if (type < 0) {
            style = Style.STROKE;
        } else {
            style = Style.FILL;
        }
    }

    /**
     * 绘制区域
     *   图片时代表外接矩形
     * @return 目标范围
     */
    public RectF getArea() {
        return area;
    }

    public void setArea(RectF value) {
        this.area = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String value) {
        this.text = value;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path value) {
        this.path = value;
    }

    /**
     * 样条曲线计算（分段）
     * @param x 各点在该轴上的位置
     * @return 所有三次方程
     */
    private Cubic[] calculate(int[] x) {
        // Solves the tridiagonal system for the slopes D of a natural cubic spline, by forward
        // elimination (gamma, delta) and back substitution. Each Cubic runs from x[i] at u=0 to
        // x[i+1] at u=1. At least two values are needed, or the gamma indexing fails. For {0, 10}:
        // D is {10, 10}, giving 0 + 10u.
        int n = x.length - 1;
        float[] gamma = new float[n + 1];
        float[] delta = new float[n + 1];
        float[] D = new float[n + 1];
        int i;
        gamma[0] = 1 / 2.0f;
        for (i = 1; i < n; i++) {
            gamma[i] = 1 / (4 - gamma[i - 1]);
        }
        gamma[n] = 1 / (2 - gamma[n - 1]);
        delta[0] = 3 * (x[1] - x[0]) * gamma[0];
        for (i = 1; i < n; i++) {
            delta[i] = (3 * (x[i + 1] - x[i - 1]) - delta[i - 1]) * gamma[i];
        }
        delta[n] = (3 * (x[n] - x[n - 1]) - delta[n - 1]) * gamma[n];
        D[n] = delta[n];
        for (i = n - 1; i >= 0; i--) {
            D[i] = delta[i] - gamma[i] * D[i + 1];
        }
        /* now compute the coefficients of the cubics */
        Cubic[] cubics = new Cubic[n];
        for (i = 0; i < n; i++) {
            Cubic cubic = new Cubic(x[i],
                                    D[i],
                                    3 * (x[i + 1] - x[i]) - 2 * D[i] - D[i + 1],
                                    2 * (x[i] - x[i + 1]) + D[i] + D[i + 1]);
            cubics[i] = cubic;
        }
        return cubics;
    }

    /**
     * 从分过段的方程计算路径
     * @param x 参考 calculate() 方法
     * @param y 参考 calculate() 方法
     */
    public void setCurve(int[] x, int[] y) {
        // Each segment becomes CURVE_STEPS straight lines, so four points give 36 lineTo calls. y
        // needs at least as many values as x.
        path = new Path();
        Cubic[] calculate_x = calculate(x);
        Cubic[] calculate_y = calculate(y);
        path.moveTo(calculate_x[0].eval(0), calculate_y[0].eval(0));
        for (int i = 0; i < calculate_x.length; i++) {
            //绘制到下一个点
            for (int j = 1; j <= CURVE_STEPS; j++) {
                float u = j / (float) CURVE_STEPS;
                path.lineTo(calculate_x[i].eval(u), calculate_y[i].eval(u));
            }
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap value) {
        this.bitmap = value;
    }

    private class Cubic {
        private float a, b, c, d;         /* a + b*u + c*u^2 +d*u^3 */
        public Cubic(float a, float b, float c, float d){
            this.a = a;
            this.b = b;
            this.c = c;
            this.d = d;
        }
        /** Evaluate this cubic.
         * @param u  point to evaluate in 0,1 range*/
        public float eval(float u) {
            // Horner form of a + b*u + c*u^2 + d*u^3.
            return (((d*u) + c)*u + b)*u + a;
        }
    }

    /** points to evaluate in each step */
    static public final int CURVE_STEPS = 12;
}
