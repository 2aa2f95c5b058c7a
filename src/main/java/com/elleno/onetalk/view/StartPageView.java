/*
 * Draws a start screen made of a bottom logo with a footer label, a horizontally swipeable row of
 * news images and page-indicator dots, and turns touches into taps, page turns or snap-backs. The
 * first onSizeChanged decides, once, whether the hosting MainActivity's timeline shows the privacy
 * step, the permission step or the check step. onTouchEvent records the gesture in the coordinates
 * array, onAnimatedDraw reads that array to offset the current and neighbouring images, and
 * horizon animates the offset to a full width or back to zero before clearing it. Taps and swipes
 * past the last page hand off through enter and next.
 */
package com.elleno.onetalk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.elleno.onetalk.app.ydyj.MainActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.NewsInfo;
import com.elleno.onetalk.task.MainGrantTask;
import com.elleno.onetalk.task.MainPrivacyTask;
import com.elleno.util.AppUtil;
import com.elleno.util.Logger;
import com.elleno.view.AnimatedView;

public class StartPageView extends AnimatedView {
    private Logger log;
    private TextPaint paint;
    private String footerInfo;
    private int footerColor;
    private float footerSize;
    private Drawable logoDrawable;
    private int logoWidth;
    private int logoHeight;
    private boolean hiddenLogo;
    /**
     * Last size reported by onSizeChanged; all drawing layout uses these values.
     */
    private int contentWidth;
    private int contentHeight;

    private MainActivity main;
    /**
     * Set on the first size change so the startup routing in onSizeChanged runs only once for this
     * view.
     */
    private boolean isRunning;
    private NewsInfo[] newsInfo;
    private int newsIndex;
    private RectF rect;
    /**
     * Gesture state, null while no touch is active: [0] direction (0 undecided, 1 horizontal, 2
     * vertical), [1] and [2] the down point, [3] and [4] the drag delta from it, [5] and [6] the
     * up point. It stays set while a page animation runs, so a new ACTION_DOWN is refused until
     * that animation ends.
     */
    private float[] coordinates;
    /**
     * Drag distance past which a slow swipe still turns the page: 30% of the width, e.g. 324 px on
     * a 1080 px wide view.
     */
    private float shiftPrecision;
    private boolean centerCrop;
    private long touchStartTime;
    private boolean allowedShowing;

    public StartPageView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public StartPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public StartPageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
        log = new Logger(getClass());

        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.StartPageView, defStyle, 0);

        footerInfo = a.getString(R.styleable.StartPageView_footerInfo);
        // Colour and size fall back to the fields' zero defaults when the attributes are absent.
        footerColor = a.getColor(R.styleable.StartPageView_footerColor, footerColor);
        footerSize = a.getDimension(R.styleable.StartPageView_footerFontSize, footerSize);

        if (a.hasValue(R.styleable.StartPageView_logoDrawable)) {
            logoDrawable = a.getDrawable(R.styleable.StartPageView_logoDrawable);
            // Without explicit dimensions the logo is drawn at the drawable's minimum size.
            logoWidth = (int) a.getDimension(R.styleable.StartPageView_logoWidth, logoDrawable.getMinimumWidth());
            logoHeight = (int) a.getDimension(R.styleable.StartPageView_logoHeight, logoDrawable.getMinimumHeight());
        }
        a.recycle();

        paint = new TextPaint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(footerSize);
        paint.setColor(footerColor);

        rect = new RectF(0, 0, 0, 0);
        // Inside MainActivity any footerInfo attribute is replaced by a build label followed by ":
        // " and the package versionName; elsewhere the attribute is kept and hello_world is used
        // only when it is absent.
        if (context instanceof MainActivity) {
            main = (MainActivity) context;
            boolean debug = false;
            if (debug)
                footerInfo = context.getString(R.string.info_build_debug);
            else
                footerInfo = context.getString(R.string.info_build_release);
            footerInfo = String.format("%s: %s", footerInfo, main.getPackageInfo().versionName);
        } else if (footerInfo == null) {
            footerInfo = context.getString(R.string.hello_world);
        }
    }

    @Override
    @SuppressWarnings("all")
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        log.d("size changed: " + w + "*" + h + ", " + oldw + "*" + oldh);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        log.d("density: " + dm.density + ", scaledDensity: " + dm.scaledDensity);

        contentWidth = w;
        contentHeight = h;
        shiftPrecision = (float) w * 0.3f;

        // Missing privacy consent is handled first, then on API 23+ missing grants, otherwise the
        // normal check; any exception is only logged so layout continues.
        if (!isRunning) {
            isRunning = true;
            if (main != null && !main.isFinishing() && main.getTimeline() != null) {
                try {
                    if (!MainPrivacyTask.hasPrivacy(main)) {
                        main.getTimeline().onPrivacy();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && !MainGrantTask.isSafe(main)) {
                        main.getTimeline().onGrant();
                    } else {
                        main.getTimeline().onCheck();
                    }
                } catch (Exception ex) {
                    log.d("start error", ex);
                }
            }
        }
    }

    @Override
    public void onAnimatedDraw(Canvas canvas) {
        int footerHeight = 0;
        // The logo sits just above the bottom padding, and that padding band holds the footer text
        // only when it is taller than footerSize.
        if (logoDrawable != null && !hiddenLogo) {
            int paddingV = getPaddingBottom();
            if (footerInfo != null && paddingV > footerSize) {
                float footerWidth = paint.measureText(footerInfo);
                float footerAll = (contentWidth - footerWidth) / 2.f;
                // Baseline half way down the padding band, pushed down by 0.35 of the text size so
                // the glyphs appear centred in the band.
                float baseline = contentHeight - (paddingV / 2) + footerSize * 0.35f;
                canvas.drawText(footerInfo, footerAll, baseline, paint);
            }

            int logoAll = (contentWidth - logoWidth) / 2;
            int logoTop = contentHeight - logoHeight - paddingV;
            logoDrawable.setBounds(logoAll, logoTop, logoAll + logoWidth, logoTop + logoHeight);
            logoDrawable.draw(canvas);

            // Space reserved at the bottom for images and dots; stays 0 when the logo is absent or
            // hidden, so images may use the full height.
            footerHeight = logoHeight + paddingV;
        }

        if (newsInfo != null) {
            if (newsIndex < newsInfo.length) {
                // Unless a horizontal drag is in progress, only the current image is drawn,
                // unshifted. While dragging, the current image moves by coordinates[3] and the
                // neighbour on the revealed side is placed one width away; e.g. width 1080 and
                // delta -300 draw the next image at x 780 and the current at -300. At either end
                // there is no neighbour and the current image stays put.
                if (coordinates == null || coordinates[0] != 1) {
                    draw(canvas, newsInfo[newsIndex].getImageObj(), footerHeight, 0);
                } else {
                    float shift = 0;
                    if (coordinates[3] < 0) {
                        if (newsIndex + 1 < newsInfo.length) {
                            draw(canvas, newsInfo[newsIndex + 1].getImageObj(
                                    ), footerHeight, contentWidth + coordinates[3]);
                            shift += coordinates[3];
                        }
                    } else if (coordinates[3] > 0) {
                        if (newsIndex - 1 >= 0) {
                            draw(canvas, newsInfo[newsIndex - 1].getImageObj(
                                    ), footerHeight, coordinates[3] - contentWidth);
                            shift += coordinates[3];
                        }
                    }
                    draw(canvas, newsInfo[newsIndex].getImageObj(), footerHeight, shift);
                }
            }

            // Dots appear only for two or more pages: radius is half the footer size and centres
            // are 4 radii apart, so the row spans (2n-1) diameters. E.g. footerSize 20, three
            // pages, width 1080: radius 10, span 100, centres at 500, 540 and 580; the current
            // page's dot is filled, the others outlined.
            if (newsInfo.length > 1) {
                float radius = footerSize / 2;
                float all = (newsInfo.length * 2 - 1) * radius * 2;
                float positionX = (contentWidth - all) / 2 + radius;
                // The dot row sits one diameter above the reserved footer band.
                float positionY = contentHeight - footerHeight - radius * 2;
                for (int i = 0; i < newsInfo.length; i++) {
                    paint.setStyle(i == newsIndex ? Paint.Style.FILL : Paint.Style.STROKE);
                    canvas.drawCircle(positionX, positionY, radius, paint);
                    positionX += radius * 4;
                }
            }
        }
    }

    /**
     * Fits a bitmap above the footer band and draws it at a horizontal shift. Its width is first
     * scaled to the view width keeping aspect ratio (h + h*rate equals h*contentWidth/w); then,
     * without centerCrop, an image taller than the available height is shrunk to fit, and with
     * centerCrop a shorter one is grown to fill it. E.g. 540x960 into 1080x1920 with a 300 footer:
     * 1080x1920, then 911.25x1620 placed at x 84.375.
     */
    private void draw(Canvas canvas, Bitmap bitmap, int footerHeight, float shift) {
        float w = (float) bitmap.getWidth();
        float h = (float) bitmap.getHeight();
        if (w != contentWidth) {
            float mathRate = (contentWidth - w) / w;
            h += h * mathRate;
            w = contentWidth;
        }

        float availableHeight = contentHeight - footerHeight;
        if ((!centerCrop && h > availableHeight) || (centerCrop && h < availableHeight)) {
            float mathRate = (availableHeight - h) / h;
            w += w * mathRate;
            h = availableHeight;
        }

        float pointX = 0;
        if (contentWidth != w)
            pointX = (contentWidth - w) / 2;

        float pointY = 0;
        // Vertical centring applies only when the logo is hidden; otherwise the image is
        // top-aligned.
        if (hiddenLogo)
            pointY = (availableHeight - h) / 2;

        if (shift != 0) {
            pointX += shift;
        }

        rect.set(pointX, pointY, pointX + w, pointY + h);
        // The shared rect is overwritten on every call; a null source rectangle draws the whole
        // bitmap.
        canvas.drawBitmap(bitmap, null, rect, paint);
    }

    @SuppressLint({"ClickableViewAccessibility", "SwitchIntDef"})
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A still-active gesture or running page animation makes the view refuse the new
                // touch.
                if (coordinates != null) return false;

                coordinates = new float[7];
                coordinates[1] = event.getX();
                coordinates[2] = event.getY();

                touchStartTime = System.currentTimeMillis();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                coordinates[3] = event.getX() - coordinates[1];
                coordinates[4] = event.getY() - coordinates[2];

                // Direction locks once either delta exceeds 24 px, to whichever axis moved
                // further, and then stays fixed for the rest of the gesture.
                if (coordinates[0] == 0 && (Math.abs(coordinates[3]) > 24
                        || Math.abs(coordinates[4]) > 24)) {
                    if (Math.abs(coordinates[3]) > Math.abs(coordinates[4]))
                        coordinates[0] = 1;
                    else
                        coordinates[0] = 2;
                }

                // Redraws only when a page exists on the side being dragged towards; a delta of 0
                // counts as dragging right.
                if (coordinates[0] == 1 && newsInfo != null) {
                    boolean hasNext = false;
                    if (coordinates[3] < 0) {
                        if (newsIndex + 1 < newsInfo.length)
                            hasNext = true;
                    } else {
                        if (newsIndex - 1 >= 0)
                            hasNext = true;
                    }
                    if (hasNext) {
                        this.invalidate();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled gesture ends without a tap or page turn; the current page is redrawn
                // unshifted.
                coordinates = null;
                this.invalidate();
                break;
            }
            case MotionEvent.ACTION_UP: {
                coordinates[5] = event.getX();
                coordinates[6] = event.getY();

                // No locked direction means a tap: enter gets the current page, or -1 when there
                // are no pages.
                if (coordinates[0] == 0) {
                    enter(newsInfo != null ? newsIndex : -1);
                } else if (coordinates[0] == 1 && coordinates[3] != 0 && newsInfo != null) {
                    long dfTime = System.currentTimeMillis() - touchStartTime;
                    // to codes: -1/1 animate to the next/previous page, -2/2 animate back to rest,
                    // -3/3 mean a qualifying swipe off the last/first page. A swipe qualifies if
                    // it took under 350 ms or went further than shiftPrecision.
                    int nextIndex = newsIndex, to = 0;
                    if (coordinates[3] < 0) {
                        if (dfTime < 350 || -coordinates[3] > shiftPrecision) {
                            if (newsIndex + 1 < newsInfo.length) {
                                to = -1;
                                nextIndex = newsIndex + 1;
                            } else {
                                to = -3;
                            }
                        } else {
                            to = -2;
                        }
                    } else {
                        if (dfTime < 350 || coordinates[3] > shiftPrecision) {
                            if (newsIndex - 1 >= 0) {
                                to = 1;
                                nextIndex = newsIndex - 1;
                            } else {
                                to = 3;
                            }
                        } else {
                            to = 2;
                        }
                    }
                    // horizon returns false when it started an animation; coordinates are then
                    // left for the animation to clear.
                    if (!horizon(to, nextIndex))
                        return true;
                }
                // Vertical drags and zero-delta horizontal drags end here without any page change.
                coordinates = null;
                break;
            }
        }
        return true;
    }

    /**
     * Edge codes (±3) call next or back at once with reason 0; other codes start an animation and
     * return false, keeping coordinates alive until onAnimationEnd.
     */
    private boolean horizon(final int to, final int index) {
        boolean result;
        if (Math.abs(to) == 3) {
            if (to < 0) next(0, index);
            else back(0, index);
            result = true;
        } else {
            startAnimation(new AnimatedEvent(5, 45, 100) {
                float unit;

                @Override
                public void onAnimationStart() {
                    if (Math.abs(to) == 1) {
                        // Per-step change so that after all steps the delta reaches a full width
                        // in the swipe direction for a page turn, or 0 for a snap-back. E.g. width
                        // 1080, delta -400, to -1: each step adds -680/times, ending at -1080
                        // where the next page is drawn at x 0.
                        unit = (contentWidth - Math.abs(coordinates[3])) / times;
                        unit = (to < 0 ? -1 : 1) * unit;
                    } else {
                        unit = (0 - coordinates[3]) / times;
                    }
                }

                @Override
                public void onAnimationLoop(int time) {
                    coordinates[3] += unit;
                }

                @Override
                public void onAnimationEnd() {
                    // newsIndex changes only here, once the offset has reached a full width, and
                    // clearing coordinates makes the next frame draw the new page unshifted and
                    // lets touches in again.
                    if (to == -1) { // next
                        next(1, index);
                        newsIndex = index;
                    } else if (to == 1) {
                        back(1, index);
                        newsIndex = index;
                    }
                    coordinates = null;
                }
            });
            result = false;
        }
        return result;
    }

    /**
     * Only reason 0, a swipe past the last page, posts to MainActivity, and only when showing is
     * allowed; animated page turns pass reason 1 and do nothing here.
     */
    public void next(int reason, int index) {
        if (reason == 0 && allowedShowing && main != null) {
            main.post();
        }
    }

    public void back(int reason, int index) {

    }

    public void enter(int index) {
        if (index == -1) {
            if (allowedShowing && main != null) {
                main.post();
            }
        } else {
            String msg = newsInfo[index].getAlt();
            if (msg != null) {
                log.d("news url: " + msg);
                if (msg.equals("home")) {
                    if (allowedShowing && main != null) {
                        main.post();
                    }
                } else if (msg.startsWith("http://")) {
                    if (main != null) {
                        AppUtil.openBrowser(main, msg);
                    }
                }
            }
        }
    }

    /**
     * Recycles every page bitmap and drops the array, so later draws and touches treat the view as
     * having no pages.
     */
    public void destroy() {
        if (newsInfo != null) {
            for (NewsInfo info : newsInfo) {
                info.getImageObj().recycle();
            }
            newsInfo = null;
        }
        log.d("start view is destroyed");
    }

    public void setAllowedShowing(boolean allowedShowing) {
        this.allowedShowing = allowedShowing;
    }

    /**
     * The paint holds its own colour, so it is updated as well.
     */
    public void setFooterColor(int footerColor) {
        this.footerColor = footerColor;
        paint.setColor(footerColor);
    }

    /**
     * Hiding the logo also hides the footer text, frees the bottom band for images and turns on
     * their vertical centring.
     */
    public void setHiddenLogo(boolean hiddenLogo) {
        this.hiddenLogo = hiddenLogo;
    }

    public void setNewsInfo(NewsInfo[] newsInfo) {
        this.newsInfo = newsInfo;
    }

    public void setCenterCrop(boolean centerCrop) {
        this.centerCrop = centerCrop;
    }
}
