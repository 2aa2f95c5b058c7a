/*
 * Drives a pull-to-refresh header for a FixCoreView. onLoad() builds a PullDownView sized from
 * scaled dip constants. It registers this object as the core's pull-down listener, with the wait
 * distance as the trigger and twice that as the maximum pull, and adds the header to the
 * activity's base layout just below the title bar. The core then calls the onPull* methods as the
 * gesture goes on. onPullWait() sends MSG_PULL_WAIT to the core, shifts the core down by the wait
 * distance and starts a 150 ms icon animation loop in run(). The refresh outcome comes back
 * through setStatus(), which shows a result text and icon and, 500 ms later, asks the core to
 * close with status -1.
 */
package com.elleno.onetalk.fix;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.view.AuxiPullDown;
import com.elleno.onetalk.view.PullDownView;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.OnPullDownEvent;

/**
 * pull down document refresh
 */
public class FixPullDown implements OnPullDownEvent, Runnable {
    /**
     * Operation codes for setStatus(): END_OK shows a result, END_CANCEL closes at once, and WAIT
     * asks the core to go into its waiting state when the header is hidden.
     */
    public static final int END_OK = 1;
    public static final int END_CANCEL = 2;
    public static final int WAIT = 3;
    public static final String MSG_PULL_WAIT = "pull_wait";

    private FixCoreView core;
    private PullDownView pull;
    /**
     * icons[0] holds the animation frames cycled by run(). icons[1] holds still icons used by
     * index: 0 while dragging, 1 while waiting, 2 on success and 3 on failure. It is null after
     * destroy(), which turns onPullStart() and onPullWait() into no-ops.
     */
    private Bitmap[][] icons;
    private int gifFrame;
    /**
     * -1 means the core is not locked and -2 means locking was tried on layout params without
     * margins. Any value of zero or more is the saved original top margin.
     */
    private int topMargin = -1;
    /**
     * Style 1 changes the text shown when zero items come back to the "no more history" message.
     */
    private int tipMode;

    public FixPullDown() { }
    public FixPullDown(int style) {
        tipMode = style;
    }

    public void onLoad(FixCoreView core) {
        this.core = core;
        pull = new PullDownView(core.main);
        pull.setMeasure(core.getScaledSize(PullDownView.DIP_WAIT_DISTANCE), core.getScaledSize(PullDownView.DIP_TEXT_GAP), core.getScaledSize(PullDownView.DIP_TEXT_SIZE), core.getScaledSize(PullDownView.DIP_ICON_SIZE));

        icons = AuxiPullDown.getIcons(this.core.main);
        // The header is twice the wait distance tall, matching the maximum pull, so a full pull
        // never shows past its bottom edge.
        core.setPullDown(pull.getWaitDistance(), true, this);
        core.setPullDownMax(pull.getWaitDistance() * 2);

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, pull.getWaitDistance() * 2);
        // The header's top margin equals the title height, so it sits right under the title bar
        // rather than behind it.
        flp.topMargin = core.main.getResources().getDimensionPixelSize(R.dimen.title_height);
        core.main.getBaseLayout().addTopView(pull, flp);
    }

    public void onPullStart() {
        if (icons != null) {
            core.cancelTouchEvent();
            pull.setIconMode(PullDownView.MODE_START);
            pull.setDragIcon(icons[1][0]);
            pull.setDragText("下拉刷新");
            pull.invalidate();
        }
    }
    public void onPullMove(int dis) {
        pull.setDistance(dis);
        pull.invalidate();
    }
    public void onPullOver(boolean over) {
        pull.setDragText(over ? " 松开刷新" : "下拉刷新");
    }
    public void onPullWait() {
        if (icons != null) {
            pull.setDistance(pull.getWaitDistance());
            pull.setIconAngle(0);
            pull.setIconMode(PullDownView.MODE_WAIT);
            pull.setDragIcon(icons[1][1]);
            pull.setDragText("请稍后");
            pull.invalidate();
            // The core is told about the wait before the position is locked, and the first
            // animation frame comes 150 ms later.
            core.onMessage(pull, null, MSG_PULL_WAIT);
            lockPosition();
            pull.postDelayed(this, 150);
        }
    }
    public void onPullLock() {
        core.cancelTouchEvent();
    }
    public void onPullEnd() {
        pull.setDistance(0);
        pull.invalidate();
        unlockPosition();
    }

    /**
     * The work is posted through TaskDispatcher rather than done inline. For END_OK, count -1
     * shows the network-error text with the failure icon, and -2 shows a plain success. 0 shows
     * the "nothing new" or "no more history" text, and a positive count such as 5 shows
     * "已获取5条新的内容" with the success icon.
     */
    public void setStatus(final int operate, final int count) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if (operate == END_OK) {
                    // The result is dropped unless the header is still resting at the wait
                    // distance, for example when the user has already moved or closed it.
                    if (pull.getDistance() != pull.getWaitDistance())
                        return;
                    String title; boolean ok = true;
                    if (count == -1) {
                        ok = false;
                        title = "网络好像有问题喔！";
                    } else if (count == -2) {
                        title = "刷新成功";
                    } else if (count == 0) {
                        title = tipMode == 1 ? "没有更多历史消息" : "暂时没有新的内容";
                    } else {
                        title = "已获取" + count + "条新的内容";
                    }
                    pull.setDragText(title);
                    pull.setIconMode(PullDownView.MODE_END);
                    pull.setDragIcon(icons[1][ok ? 2 : 3]);
                    pull.invalidate();
                    // Keeps the result text on screen for 500 ms before the core closes the
                    // header.
                    TaskDispatcher.post(new Runnable() {
                        public void run() {
                            core.setPullDownStatus(-1);
                        }
                    }, 500);
                } else if(operate == END_CANCEL) {
                    if (pull.getDistance() != pull.getWaitDistance())
                        return;
                    core.setPullDownStatus(-1);
                } else if (operate == WAIT) {
                    // Only acts while the header is fully hidden, at distance 0.
                    if (pull.getDistance() == 0) {
                        core.setPullDownStatus(-2);
                    }
                }
            }
        });
    }

    // show waiting gif-animation
    public void run() {
        // Stops rescheduling itself once nextIconFrame() returns false. The frame index wraps by
        // the number of frames; with 4 frames, index 3 goes back to 0.
        if (pull.nextIconFrame()) {
            gifFrame++;
            gifFrame = gifFrame % icons[0].length;
            pull.setDragIcon(icons[0][gifFrame]);
            pull.invalidate();
            pull.postDelayed(this, 150);
        }
    }

    /**
     * After this, status -3 has been sent to the core and the shared icons are recycled. icons is
     * set to null, so later start and wait callbacks do nothing.
     */
    public void destroy() {
        pull.setIconMode(PullDownView.MODE_END);
        core.setPullDownStatus(-3);
        AuxiPullDown.recycleIcons();
        icons = null;
    }

    // lock: scroll is scrollable, and lock top margin and height at the same time.
    private void lockPosition() {
        // Guards against a second lock overwriting the margin saved by the first.
        if (topMargin != -1) return;
        ViewGroup.LayoutParams lp = core.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)lp;
            topMargin = mlp.topMargin;
            // Moves the core down by the wait distance. In a RelativeLayout the bottom margin
            // shrinks by the same amount, so a wait distance of 100 turns margins of 0 and 0 into
            // 100 and -100 and the view moves instead of shrinking. Other layouts pin the height
            // to the current height for the same effect.
            mlp.topMargin += pull.getWaitDistance();
            if (mlp instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mlp;
                rlp.bottomMargin -= pull.getWaitDistance();
            } else {
                mlp.height = core.getHeight();
            }
            core.setLayoutParams(lp);
        } else {
            // Marks the lock as done but not undoable, so unlockPosition() returns without
            // changes.
            topMargin = -2;
        }
    }
    private void unlockPosition() {
        if (topMargin < 0) {
            return;
        }
        ViewGroup.LayoutParams lp = core.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)lp;
            mlp.topMargin = topMargin;
            if (mlp instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mlp;
                rlp.bottomMargin += pull.getWaitDistance();
            } else {
                mlp.height = core.getHeight();
            }
            // Going back to -1 lets the next wait lock again and save a fresh margin.
            topMargin = -1;
            core.setLayoutParams(lp);
        }
    }
}
