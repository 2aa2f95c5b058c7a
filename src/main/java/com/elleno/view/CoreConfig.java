/*
 * Constants shared by the view package: ratios, durations and precisions, and a ratio that
 * CascadeCanvas multiplies by the text size to lower a centred baseline. The direction codes are
 * consecutive integers 0 to 5, so they can be compared but not combined as flags.
 */
package com.elleno.view;

public class CoreConfig {

    public final static float SWITCH_RATIO = 0.3F;
    public final static float MOVE_RATIO = 0.5F;
    public final static int MOVE_MAX_DELAY = 250;
    public final static int QUICK_DURATION = 350; //设定在350ms内完成动画
    public final static int QUICK_PRECISION = 44;
    public final static int SMOOTH_DURATION = 350; //设定在350ms内完成动画
    public final static int TOUCH_PRECISION = 24;
    public final static int GIF_DELAYED = 150;
    public final static int GIF_DURATION = 1000;
    // 文本在视图的中间位置（居中加一个比率）
    public final static float TEXT_MIDDLE_RATIO = 0.35F;

    /**
     * 无方向
     */
    public final static int DIRECTION_NONE = 0;
    /**
     * 左向
     */
    public final static int DIRECTION_LEFT = 1;
    /**
     * 上向
     */
    public final static int DIRECTION_TOP = 2;
    /**
     * 右向
     */
    public final static int DIRECTION_RIGHT = 3;
    /**
     * 下向
     */
    public final static int DIRECTION_BOTTOM = 4;
    /**
     * 锁定方向
     */
    public final static int DIRECTION_LOCK = 5;
}
