/*
 * Draws a faint, rotated text watermark across its bounds in one of three layouts chosen by mode,
 * and installs it as a view's foreground. The paint and spacing are built lazily on the first draw
 * and reused, and draw saves and restores the canvas so its rotations do not leak. The setView
 * overloads either take the text directly or build it from the current CoreActivity's user info;
 * they and clearView act only on API 23+, where View.setForeground exists.
 */
package com.elleno.onetalk.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.view.WebCoreMock;

/**
 * 水印显示
 */
@SuppressWarnings({"all"})
public class WatermarkDrawable extends Drawable {
    private static final int DEFAULT_TEXT_SIZE = WebCoreMock.getGlobalSize(14);
    private int mode;
    private String logo;
    private Paint paint;
    private int mTextSize;

    // 水印配置
    private int x, y, xs, ys, tw, th;

    public WatermarkDrawable(int mode, String logo) {
        this(mode, logo, DEFAULT_TEXT_SIZE);
    }

    public WatermarkDrawable(int mode, String logo, int textSize) {
        this.mode = mode;
        this.logo = logo;
        this.mTextSize = textSize;
    }

    @Override
    public void draw(Canvas canvas) {
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(0xff000000);
            paint.setTextSize(mTextSize);
            // Alpha 25 of 255 keeps the text at roughly a tenth of full opacity.
            paint.setAlpha(25);
            if (mode == 1) {
                paint.setTextAlign(Paint.Align.CENTER);
            }

            // Margin, gap and tile size for mode 0, all passed through WebCoreMock.getGlobalSize.
            y = x = WebCoreMock.getGlobalSize(20);
            ys = xs = WebCoreMock.getGlobalSize(50);
            tw = WebCoreMock.getGlobalSize(100);
            th = WebCoreMock.getGlobalSize(40);
        }

        Rect r = getBounds();
        int width = r.width();
        int height = r.height();
        canvas.save();
        if (mode == 0) {
            // Mode 0 tiles a grid: columns and rows count how many tile-plus-gap cells fit after
            // the margin, and the grid is shifted to centre it. E.g. with sizes of 20, 50, 100 and
            // 40 and width 1080: 7 columns, grid width 1020, first x 50, then steps of 150.
            int ox = (width - x) / (tw + xs);
            int oy = (height - y) / (th + ys);

            int ow = x + tw * ox + xs * (ox - 1);
            int oh = y + th * oy + ys * (oy - 1);

            int oxe = tw / 2, oye = th / 2;
            for (int i = 0; i < oy; i++) {
                int tmpy = y + (height - oh) / 2 + (th + ys) * i;
                for (int j = 0; j < ox; j++) {
                    int tmpx = x + (width - ow) / 2 + (tw + xs) * j;
                    // Each copy is tilted 15 degrees about its tile centre and the rotation undone
                    // before the next, so tilts do not accumulate.
                    canvas.rotate(-15, tmpx + oxe, tmpy + oye);
                    canvas.drawText(logo, tmpx, tmpy, paint);
                    canvas.rotate(15, tmpx + oxe, tmpy + oye);
                }
            }
        } else if (mode == 1) {
            // Mode 1 draws a single copy at the centre, matching the centre text alignment set for
            // this mode.
            int tmpx = width / 2;
            int tmpy = height / 2;
            canvas.rotate(-15, tmpx, tmpy);
            canvas.drawText(logo, tmpx, tmpy, paint);
            canvas.rotate(15, tmpx, tmpy);
        } else {
            // Any other mode rotates the whole canvas 30 degrees about the origin and fills rows
            // every tenth of the height; each row starts at -width, shifted one text width right
            // on alternate rows, and repeats every two text widths.
            canvas.rotate(-30);
            float lw = paint.measureText(logo);
            int index = 0;
            for (int tmpy = height / 10; tmpy <= height; tmpy += height / 10) {
                float tmpx = -width + (index++ % 2) * lw;
                for (; tmpx < width; tmpx += lw * 2) {
                    canvas.drawText(logo, tmpx, tmpy, paint);
                }
            }
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }

    public static void setView(View v, int mode, String logo) {
        setView(v, mode, logo, DEFAULT_TEXT_SIZE);
    }

    public static void setView(View v, int mode, String logo, int textSize) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            v.setForeground(
                new WatermarkDrawable(mode, logo, textSize)
            );
        }
    }

    public static void setView(View v, int mode) {
        setView(v, mode, DEFAULT_TEXT_SIZE);
    }

    public static void setView(View v, int mode, int textSize) {
        // Text comes from the settings of CoreActivity.getActivity(0): the nickname, or the app
        // name when it has no length, plus a space and the last four characters of the mobile
        // value; without user info the app name alone is used, and without an activity or settings
        // nothing is installed.
        CoreActivity main = CoreActivity.getActivity(0);
        if (main != null) {
            CoreInfo info = (CoreInfo) main.getSetting();
            if (info != null) {
                StringBuilder buf = new StringBuilder();
                JsonModal ui = info.getUserInfo();
                if (ui != null) {
                    String nickname = ui.optString("nickname");
                    if (!LangUtil.hasLength(nickname)) {
                        nickname = main.getString(R.string.app_name);
                    }
                    buf.append(nickname);
                    String mobile = ui.optString("mobile");
                    if (mobile != null) {
                        buf.append(" ").append(mobile.substring(mobile.length() - 4));
                    }
                }
                if (buf.length() == 0) {
                    buf.append(main.getString(R.string.app_name));
                }
                setView(v, mode, buf.toString(), textSize);
            }
        }
    }

    public static void setView(View v) {
        setView(v, 0);
    }

    // Removes whatever foreground the view has, not only a watermark.
    public static void clearView(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            v.setForeground(null);
        }
    }
}
