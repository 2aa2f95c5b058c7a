/*
 * Implements pull-to-refresh for a WebCoreView. onLoad builds a PullDownView and registers this
 * object with the core, which then drives the start, move, over, wait, lock and end callbacks. On
 * wait, the header is parked at its wait distance, the page's JavaScript function named by entry
 * is called with 1, the core is shifted down, and an eight-frame icon animation is reposted every
 * 150 ms. The page reports the outcome through onMessage, which shows a result and hands a
 * pull-down status to the core. All instances share static icon bitmaps, counted by ICONS_REF:
 * checkIcons adds a reference and recycleIcons in destroy releases it.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.OnPullDownEvent;
import com.elleno.view.WebCoreView;

/**
 * 下拉刷新
 */
public class AuxiPullDown implements AuxiPort,
        AuxiPost, CoreFree, OnPullDownEvent, Runnable {
    private WebCoreView core;
    private String entry;
    private PullDownView pull;
    /**
     * Index into GIF_ICONS of the frame now shown; run advances it.
     */
    private int gifFrame = 0;
    /**
     * -1 means the core is not shifted, 0 or more holds the top margin saved by lockPosition, and
     * -2 means the core's layout params had no margins, so shifting is skipped.
     */
    private int topMargin = -1;
    /**
     * Height saved before locking; used only when the params are not RelativeLayout params.
     */
    private int savedHeight;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        // Only a WebCoreView handle is supported; for anything else no view is returned.
        core = handle instanceof WebCoreView ? (WebCoreView) handle : null;
        if (core == null) {
            return null;
        }
        // The function name used to build calls such as entry(1) on wait.
        entry = data.optString("entry");
        pull = new PullDownView(core.main);
        // Each dip constant is converted by the core's getScaledSize before it reaches the view.
        pull.setMeasure(core.getScaledSize(PullDownView.DIP_WAIT_DISTANCE),
                core.getScaledSize(PullDownView.DIP_TEXT_GAP), core.getScaledSize(PullDownView.DIP_TEXT_SIZE),
                core.getScaledSize(PullDownView.DIP_ICON_SIZE));
        pull.setAgency(this);
        // Adds this instance's reference to the shared icons; destroy balances it through
        // recycleIcons.
        checkIcons(core.main);
        core.setPullDown(pull.getWaitDistance(), true, this);
        // The height given to onLoad becomes the core's pull-down maximum.
        core.setPullDownMax(height);
        return pull;
    }

    @Override
    public void onPullStart() {
        core.onBlurTouch();
        pull.setIconMode(PullDownView.MODE_START);
        // ICONS[0] is the plain pull-down arrow bitmap.
        pull.setDragIcon(ICONS[0]);
        pull.setDragText("下拉刷新");
        pull.invalidate();
    }

    @Override
    public void onPullMove(int distance) {
        pull.setDistance(distance);
        pull.invalidate();
    }

    @Override
    public void onPullOver(boolean isOver) {
        pull.setDragText(isOver ? " 松开刷新" : "下拉刷新");
    }

    @Override
    public void onPullWait() {
        // If the shared icons were already recycled, the refresh is not started: no JavaScript
        // call, no shift, no animation.
        if (ICONS == null) {
            return;
        }
        // Snapping to exactly the wait distance matters, because onMessage uses distance ==
        // waitDistance to tell that a refresh is still pending.
        pull.setDistance(pull.getWaitDistance());
        pull.setIconAngle(0);
        pull.setIconMode(PullDownView.MODE_WAIT);
        pull.setDragIcon(ICONS[1]);
        pull.setDragText("请稍后");
        pull.invalidate();
        // For example, entry "reload" evaluates "reload(1)".
        core.evalJavascript(String.format("%s(1)", entry));
        lockPosition();
        // Starts the frame loop; run keeps reposting itself while nextIconFrame returns true.
        pull.postDelayed(this, 150);
    }

    @Override
    public void onPullLock() {
        core.onBlurTouch();
    }

    @Override
    public void onPullEnd() {
        pull.setDistance(0);
        pull.invalidate();
        unlockPosition();
    }

    @Override
    public void run() {
        // ICONS[1] is GIF_ICONS[0], so the loop starts right after the frame already shown.
        if (pull.nextIconFrame()) {
            // The frame wraps with modulo: from frame 7, (7 + 1) % 8 gives 0.
            gifFrame = (gifFrame + 1) % GIF_ICONS.length;
            pull.setDragIcon(GIF_ICONS[gifFrame]);
            pull.invalidate();
            pull.postDelayed(this, 150);
        }
    }

    @Override
    public void onMessage(View view, String data, String target) {
        // Here target carries the outcome. "-1" shows the failure icon, null or "-2" a generic
        // success, "0" no new content, and any other value is shown as a count, so "5" reports
        // five new items.
        if ("end-ok".equals(data)) {
            // Ignored unless the header is still parked at the wait distance.
            if (pull.getDistance() == pull.getWaitDistance()) {
                final String text;
                boolean ok = true;
                if ("-1".equals(target)) {
                    text = "网络好像有问题喔！";
                    ok = false;
                } else if (target == null || "-2".equals(target)) {
                    text = "刷新成功";
                } else if ("0".equals(target)) {
                    text = "暂时没有新的内容";
                } else {
                    text = "已获取" + target + "条新的内容";
                }
                pull.setIconMode(PullDownView.MODE_END);
                pull.setDragIcon(ICONS[ok ? 2 : 3]);
                pull.setDragText(text);
                pull.invalidate();
                // The result icon and text stay visible for 500 ms before status -1 is handed to
                // the core.
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        core.setPullDownStatus(-1);
                    }
                }, 500);
            }
        } else if ("end-cancel".equals(data)) {
            if (pull.getDistance() == pull.getWaitDistance()) {
                // A cancel hands over the same status at once, with no result display.
                core.setPullDownStatus(-1);
            }
        } else if ("wait".equals(data)) {
            // Acts only when the header is fully retracted.
            if (pull.getDistance() == 0) {
                core.setPullDownStatus(-2);
            }
        }
    }

    @Override
    public void destroy() {
        pull.setIconMode(PullDownView.MODE_END);
        core.setPullDownStatus(-3);
        recycleIcons();
    }

    private static int ICONS_REF = 0;
    private static Bitmap ICONS[];
    private static Bitmap GIF_ICONS[];

    /**
     * Only the first holder decodes the bitmaps; later callers just add to the count. Both arrays
     * are created together, so checking GIF_ICONS alone is enough.
     */
    private static void checkIcons(Context context) {
        ICONS_REF++;
        if (GIF_ICONS == null) {
            Resources res = context.getResources();
            GIF_ICONS = new Bitmap[8];
            GIF_ICONS[0] = BitmapFactory.decodeResource(res, R.drawable.pull_refresh01);
            GIF_ICONS[1] = BitmapFactory.decodeResource(res, R.drawable.pull_refresh02);
            GIF_ICONS[2] = BitmapFactory.decodeResource(res, R.drawable.pull_refresh03);
            GIF_ICONS[3] = BitmapFactory.decodeResource(res, R.drawable.pull_refresh04);
            GIF_ICONS[4] = BitmapFactory.decodeResource(res, R.drawable.pull_refresh05);
            GIF_ICONS[5] = BitmapFactory.decodeResource(res, R.drawable.pull_refresh06);
            GIF_ICONS[6] = BitmapFactory.decodeResource(res, R.drawable.pull_refresh07);
            GIF_ICONS[7] = BitmapFactory.decodeResource(res, R.drawable.pull_refresh08);
            ICONS = new Bitmap[4];
            ICONS[0] = BitmapFactory.decodeResource(res, R.drawable.pull_down);
            ICONS[1] = GIF_ICONS[0];
            ICONS[2] = BitmapFactory.decodeResource(res, R.drawable.pull_success);
            ICONS[3] = BitmapFactory.decodeResource(res, R.drawable.pull_failure);
        }
    }

    /**
     * Also adds a reference, so every caller must balance it with recycleIcons. The returned
     * arrays are the shared ones, which recycleIcons later empties.
     */
    public static Bitmap[][] getIcons(Context context) {
        checkIcons(context);
        return new Bitmap[][]{GIF_ICONS, ICONS};
    }

    public static void recycleIcons() {
        ICONS_REF--;
        // Bitmaps are freed only when the last holder releases them. With two loaded views the
        // count is 2: the first release leaves 1 and frees nothing, the second frees all. Clamping
        // at 0 keeps extra releases from going negative.
        if (ICONS_REF <= 0) {
            ICONS_REF = 0;
            if (ICONS != null) {
                for (int i = 0; i < ICONS.length; i++) {
                    if (ICONS[i] != null) {
                        ICONS[i].recycle();
                        ICONS[i] = null;
                    }
                }
                ICONS = null;
            }
            if (GIF_ICONS != null) {
                for (int i = 0; i < GIF_ICONS.length; i++) {
                    if (GIF_ICONS[i] != null) {
                        GIF_ICONS[i].recycle();
                        GIF_ICONS[i] = null;
                    }
                }
                GIF_ICONS = null;
            }
        }
    }

    /**
     * Moves the core down by the wait distance so the header stays visible during a refresh. With
     * RelativeLayout params the bottom margin shrinks by the same amount; otherwise the height is
     * pinned to the current height. With a wait distance of 60 and a top margin of 0, the top
     * becomes 60 and the bottom -60.
     */
    private void lockPosition() {
        // Runs only when not already shifted, so repeated waits never stack the offset.
        if (topMargin == -1) {
            ViewGroup.LayoutParams params = core.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margin
                        = (ViewGroup.MarginLayoutParams) params;
                topMargin = margin.topMargin;
                margin.topMargin += pull.getWaitDistance();
                if (margin instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams r
                            = (RelativeLayout.LayoutParams) margin;
                    r.bottomMargin -= pull.getWaitDistance();
                } else {
                    savedHeight = margin.height;
                    margin.height = core.getHeight();
                }
                // The size-changed flag is off while shifted and turned back on by unlockPosition.
                core.setSizeChangedFlag(false);
                core.setLayoutParams(params);
            } else {
                // Marks the params as unsupported; lockPosition never retries and unlockPosition
                // skips them.
                topMargin = -2;
            }
        }
    }

    /**
     * Reverses lockPosition with the saved margin and height, then resets topMargin to -1 so the
     * next wait can shift again.
     */
    private void unlockPosition() {
        if (topMargin >= 0) {
            ViewGroup.LayoutParams params = core.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margin
                        = (ViewGroup.MarginLayoutParams) params;
                margin.topMargin = topMargin;
                if (margin instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams r
                            = (RelativeLayout.LayoutParams) margin;
                    r.bottomMargin += pull.getWaitDistance();
                } else {
                    margin.height = savedHeight;
                }
                topMargin = -1;
                core.setSizeChangedFlag(true);
                core.setLayoutParams(params);
            }
        }
    }
}
