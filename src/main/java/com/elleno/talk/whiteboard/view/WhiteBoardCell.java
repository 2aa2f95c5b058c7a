/*
 * Builds a drawing panel: a full-size whiteboard texture view, with two toolbars of the same size
 * stacked at the bottom center, only one of them shown at a time. The draw toolbar picks a pen
 * type, clears the board or opens the color palette. The palette bar sets the local pen color and
 * returns to the draw toolbar. Touches on the panel are shifted into the whiteboard's coordinates
 * and clipped at its edges before being forwarded. Lifecycle, message, capture and size calls are
 * passed straight to the whiteboard and do nothing once it has been destroyed.
 */
package com.elleno.talk.whiteboard.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.elleno.talk.whiteboard.message.PenType;
import com.elleno.view.AuxiPost;

import java.util.ArrayList;

public class WhiteBoardCell extends FrameLayout implements View.OnClickListener {

    // 框架
    private WhiteBoardTextureView mVideoView;
    /**
     * Holds the pencil, marker, eraser, clear and palette buttons; the palette bar below holds the
     * four swatches and a back button in the same five slots.
     */
    private LinearLayout mWhiteboardDrawToolbar;
    private LinearLayout mWhiteboardColorSelectToolbar;
    private MuteImageView mWhiteboardPencil;
    private MuteImageView mWhiteboardMarker;
    private MuteImageView mWhiteboardEraser;
    private ImageButton mWhiteboardClearAll;
    private ImageButton mWhiteboardSelectColor;
    private ImageButton mWhiteboardYellow;
    private ImageButton mWhiteboardBlack;
    private ImageButton mWhiteboardBlue;
    private ImageButton mWhiteboardRed;
    private ImageButton mWhiteboardColorBack;

    /**
     * Pen colors handed to setLocalColor, paired in the same order with the swatch drawables at
     * cellRes 13 to 16.
     */
    private static final int YELLOW = 0xFFC766;
    private static final int BLACK = 0x181818;
    private static final int BLUE = 0x2081BF;
    private static final int RED = 0xFF6666;

    // 边界检查
    private boolean mTouchOutofRange = false;
    /**
     * Last touch point that fell inside the whiteboard, in its own coordinates, used to end the
     * stroke there when a finger leaves it. Both start at -1, so if the first event lands outside,
     * the ACTION_UP sent carries -1, -1.
     */
    private float mPrevX = -1;
    private float mPrevY = -1;

    /**
     * True while the palette bar replaces the draw toolbar; showWhiteboardToolBar reads it to
     * choose which bar to show.
     */
    private boolean isColorSelecting = false;
    /**
     * Sizes and drawable ids read by index: 0 and 1 are toolbar width and height, 2 the bottom
     * margin, 3 the outer margin of the first and last slot, 4 the toolbar background, 5 to 10 the
     * muted and unmuted pairs for pencil, marker and eraser, 11 clear, 12 the palette button, 13
     * to 16 the swatches and 17 back. Fewer than 18 entries makes initView throw
     * ArrayIndexOutOfBoundsException.
     */
    private int[] cellRes;

    /**
     * Builds no child views, so mVideoView stays null: every forwarding method does nothing,
     * onCapture returns null and touches are consumed without effect.
     */
    public WhiteBoardCell(Context context) {
        super(context);
    }

    public WhiteBoardCell(Context context, int[] res){
        super(context);
        this.cellRes = res;
        initView(context);
    }

    public WhiteBoardCell(Context context, int[] res, AuxiPost post) {
        // Delegating first ensures mVideoView exists before the post is attached to it.
        this(context, res);
        mVideoView.setPost(post);
    }

    private void initView(Context context) {
        setBackgroundColor(0xFFEBEBEB);

        mVideoView = new WhiteBoardTextureView(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        addView(mVideoView, lp);

        mWhiteboardDrawToolbar = new LinearLayout(context);
        mWhiteboardDrawToolbar.setBackgroundResource(this.cellRes[4]);
        // Both toolbars get the same size, gravity and margin, so they occupy the same spot and
        // showWhiteboardToolBar can swap them by visibility alone.
        lp = new FrameLayout.LayoutParams(this.cellRes[0], this.cellRes[1]);
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = this.cellRes[2];
        addView(mWhiteboardDrawToolbar, lp);

        // 初始化调色板
        mWhiteboardColorSelectToolbar = new LinearLayout(context);
        // The palette starts hidden, leaving the draw toolbar visible by default.
        mWhiteboardColorSelectToolbar.setVisibility(GONE);
        mWhiteboardColorSelectToolbar.setBackgroundResource(this.cellRes[4]);
        lp = new LayoutParams(this.cellRes[0], this.cellRes[1]);
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = this.cellRes[2];
        addView(mWhiteboardColorSelectToolbar, lp);

        // 画笔
        mWhiteboardPencil = new MuteImageView(context, this.cellRes[5], this.cellRes[6], false);
        // 马克笔
        mWhiteboardMarker = new MuteImageView(context, this.cellRes[7], this.cellRes[8], true);
        // 橡皮
        mWhiteboardEraser = new MuteImageView(context, this.cellRes[9], this.cellRes[10], true);
        // 清屏
        mWhiteboardClearAll = new ImageButton(context);
        mWhiteboardClearAll.setBackgroundResource(this.cellRes[11]);

        // 点击查看涂鸦板的颜色
        mWhiteboardSelectColor = new ImageButton(context);
        mWhiteboardSelectColor.setBackgroundResource(this.cellRes[12]);

        // 调色板黄色
        mWhiteboardYellow = new ImageButton(context);
        mWhiteboardYellow.setBackgroundResource(this.cellRes[13]);

        // 调色板黑色
        mWhiteboardBlack = new ImageButton(context);
        mWhiteboardBlack.setBackgroundResource(this.cellRes[14]);

        // 调色板蓝色
        mWhiteboardBlue = new ImageButton(context);
        mWhiteboardBlue.setBackgroundResource(this.cellRes[15]);

        // 调色板红色
        mWhiteboardRed = new ImageButton(context);
        mWhiteboardRed.setBackgroundResource(this.cellRes[16]);

        // 调色板返回
        mWhiteboardColorBack = new ImageButton(context);
        mWhiteboardColorBack.setBackgroundResource(this.cellRes[17]);

        // Width 0 with weight 1 splits each bar's width equally among its five buttons. The same
        // params object is shared by the two buttons in matching slots of both bars, so those
        // slots line up.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        llp.weight = 1;
        llp.leftMargin = this.cellRes[3];
        mWhiteboardDrawToolbar.addView(mWhiteboardPencil, llp); // 画笔
        mWhiteboardColorSelectToolbar.addView(mWhiteboardYellow, llp); // 调色板黄色

        // Each slot gets a copy so that margin edits do not alter params already attached; only
        // the first slot keeps the left margin, and only the last gets a right margin of
        // cellRes[3].
        llp = new LinearLayout.LayoutParams(llp);
        llp.leftMargin = 0;
        mWhiteboardDrawToolbar.addView(mWhiteboardMarker, llp); // 马克笔
        mWhiteboardColorSelectToolbar.addView(mWhiteboardBlack, llp); // 调色板黑色

        llp = new LinearLayout.LayoutParams(llp);
        mWhiteboardDrawToolbar.addView(mWhiteboardEraser, llp); // 橡皮
        mWhiteboardColorSelectToolbar.addView(mWhiteboardBlue, llp); // 调色板蓝色

        llp = new LinearLayout.LayoutParams(llp);
        mWhiteboardDrawToolbar.addView(mWhiteboardClearAll, llp); // 清屏
        mWhiteboardColorSelectToolbar.addView(mWhiteboardRed, llp); // 调色板红色

        llp = new LinearLayout.LayoutParams(llp);
        llp.rightMargin = this.cellRes[3];
        mWhiteboardDrawToolbar.addView(mWhiteboardSelectColor, llp); // 调色板
        mWhiteboardColorSelectToolbar.addView(mWhiteboardColorBack, llp); // 调色板返回

        // All ten buttons route to onClick, which tells them apart by identity.
        mWhiteboardPencil.setOnClickListener(this);
        mWhiteboardMarker.setOnClickListener(this);
        mWhiteboardEraser.setOnClickListener(this);
        mWhiteboardClearAll.setOnClickListener(this);
        mWhiteboardSelectColor.setOnClickListener(this);
        mWhiteboardYellow.setOnClickListener(this);
        mWhiteboardBlack.setOnClickListener(this);
        mWhiteboardBlue.setOnClickListener(this);
        mWhiteboardRed.setOnClickListener(this);
        mWhiteboardColorBack.setOnClickListener(this);

        // Matches the blue swatch, so a new panel draws in blue, while the palette button keeps
        // its own drawable until a swatch is chosen.
        mVideoView.setLocalColor(BLUE);
    }

    public void onPause() {
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    public void onResume() {
        if (mVideoView != null) {
            mVideoView.resume();
        }
    }

    /**
     * After the board is destroyed and detached, mVideoView is null, so every other forwarding
     * method here does nothing and onCapture returns null; a second call also does nothing.
     */
    public void onDestory() {
        if (mVideoView != null) {
            mVideoView.destroy();
            removeView(mVideoView);
            mVideoView = null;
        }
    }

    public void onMessage(String pMessageStr) {
        if (mVideoView != null) {
            mVideoView.onMessage(pMessageStr);
        }
    }

    public void onMessages(ArrayList<String> pMessageStrArray) {
        if (mVideoView != null) {
            mVideoView.onMessages(pMessageStrArray);
        }
    }

    public Bitmap onCapture() {
        if(mVideoView != null) {
            return mVideoView.onCapture();
        }
        return null;
    }

    public void setNotTranslucent(boolean notTranslucent) {
        if (mVideoView != null) {
            mVideoView.setNotTranslucent(notTranslucent);
        }
    }

    public void setWhiteBoardSize(int width, int height) {
        if (mVideoView != null) {
            mVideoView.setWhiteBoardSize(width, height);
        }
    }

    public void setBigPencilWidth(int width) {
        if (mVideoView != null) {
            mVideoView.setBigPencilWidth(width);
        }
    }

    /**
     * Returning true for every event, ACTION_DOWN included, keeps Android delivering the rest of
     * the gesture to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVideoView != null) {
            float x = event.getX();
            float y = event.getY();
            // Offsets assume the whiteboard sits centered in the cell. For example, a 1080-wide
            // cell with a 1000-wide board gives hFill 40, so a touch at x 50 reaches the board as
            // x 10.
            int hFill = (getWidth() - mVideoView.getWidth()) / 2;
            int vFill = (getHeight() - mVideoView.getHeight()) / 2;
            x -= hFill;
            y -= vFill;
            // Bounds are inclusive, so a point exactly on the board's right or bottom edge still
            // counts as inside.
            if (x < 0 || x > mVideoView.getWidth() || y < 0 || y > mVideoView.getHeight()) {
                // Only the first event outside sends a synthetic ACTION_UP at the last inside
                // point, ending the stroke there; later outside events are dropped.
                if (!mTouchOutofRange) {
                    mVideoView.onTouch(MotionEvent.ACTION_UP, mPrevX, mPrevY);
                }
                mTouchOutofRange = true;
            } else {
                mPrevX = x;
                mPrevY = y;
                // On re-entry, a move or down starts a new stroke with ACTION_DOWN at the entry
                // point instead of joining the old one. Any other action arriving on re-entry,
                // such as an up, is not forwarded but still clears the out-of-range flag.
                if (mTouchOutofRange) {
                    if (MotionEvent.ACTION_MOVE == event.getAction() || event.getAction() == MotionEvent.ACTION_DOWN) {
                        mVideoView.onTouch(MotionEvent.ACTION_DOWN, x, y);
                    }
                    mTouchOutofRange = false;
                } else {
                    mVideoView.onTouch(event.getAction(), x, y);
                }
            }
        }
        return true;
    }

    /**
     * Shows exactly one of the two bars when toShow is true, chosen by isColorSelecting; false
     * hides both. Returns early if either bar was never built.
     */
    private void showWhiteboardToolBar(boolean toShow) {
        if (mWhiteboardDrawToolbar == null || mWhiteboardColorSelectToolbar == null) {
            return;
        }
        if (toShow && isColorSelecting) {
            mWhiteboardDrawToolbar.setVisibility(GONE);
            mWhiteboardColorSelectToolbar.setVisibility(VISIBLE);
        } else if(toShow && !isColorSelecting) {
            mWhiteboardDrawToolbar.setVisibility(VISIBLE);
            mWhiteboardColorSelectToolbar.setVisibility(GONE);
        } else {
            mWhiteboardDrawToolbar.setVisibility(GONE);
            mWhiteboardColorSelectToolbar.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Picking a pen type unmutes its own button and mutes the other two, so the unmuted
        // drawable marks the active tool; the pencil is built unmuted, making it active at start.
        if (v == mWhiteboardPencil) {
            mVideoView.setCurrentLocalPenType(PenType.OPAQUE);
            mWhiteboardPencil.setMuted(false);
            mWhiteboardMarker.setMuted(true);
            mWhiteboardEraser.setMuted(true);
        } else if (v == mWhiteboardMarker) {
            mVideoView.setCurrentLocalPenType(PenType.TRANSLUCENT);
            mWhiteboardMarker.setMuted(false);
            mWhiteboardPencil.setMuted(true);
            mWhiteboardEraser.setMuted(true);
        } else if (v == mWhiteboardEraser) {
            mVideoView.setCurrentLocalPenType(PenType.ERASER);
            mWhiteboardEraser.setMuted(false);
            mWhiteboardPencil.setMuted(true);
            mWhiteboardMarker.setMuted(true);
        } else if (v == mWhiteboardClearAll) {
            mVideoView.clear();
        } else if (v == mWhiteboardSelectColor) {
            // Only swaps the bars; the pen color stays as it was until a swatch is picked.
            isColorSelecting = true;
            showWhiteboardToolBar(true);
        } else if (v == mWhiteboardYellow) {
            // A swatch shows its drawable on the palette button, closes the palette back to the
            // draw toolbar and sets the pen color. The index and color pairs are 13 yellow, 14
            // black, 15 blue and 16 red.
            mWhiteboardSelectColor.setBackgroundResource(this.cellRes[13]);
            isColorSelecting = false;
            showWhiteboardToolBar(true);
            mVideoView.setLocalColor(YELLOW);
        } else if (v == mWhiteboardBlack) {
            mWhiteboardSelectColor.setBackgroundResource(this.cellRes[14]);
            isColorSelecting = false;
            showWhiteboardToolBar(true);
            mVideoView.setLocalColor(BLACK);
        } else if (v == mWhiteboardBlue) {
            mWhiteboardSelectColor.setBackgroundResource(this.cellRes[15]);
            isColorSelecting = false;
            showWhiteboardToolBar(true);
            mVideoView.setLocalColor(BLUE);
        } else if (v == mWhiteboardRed) {
            mWhiteboardSelectColor.setBackgroundResource(this.cellRes[16]);
            isColorSelecting = false;
            showWhiteboardToolBar(true);
            mVideoView.setLocalColor(RED);
        } else if (v == mWhiteboardColorBack){
            isColorSelecting = false;
            showWhiteboardToolBar(true);
        }
    }
}
