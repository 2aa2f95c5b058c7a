package com.elleno.onetalk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;

/**
 * 下拉拖拽视图
 */
public class PullDownView extends View implements CoreFree, AuxiPost {
        /**
         * MODE_START rotates the icon with the pull up to 180 degrees; MODE_WAIT uses iconAngle.
         */
        public static final int MODE_END = 0; //动画停止
        public static final int MODE_START = 1; //正在拖动，最多旋转180度
        public static final int MODE_WAIT = 2; //等待执行，按iconAngle旋转

        public static final int DIP_WAIT_DISTANCE = 50; //等待滚动距离
        public static final int DIP_TEXT_GAP = 5; //文字之间的空隙
        public static final int DIP_TEXT_SIZE = 14; //文字尺寸
        public static final int DIP_ICON_SIZE = 18; //图标尺寸

        private int iconMode; //箭头图标状态（MODE_END：结束态；MODE_START：中间态；MODE_WAIT：等待态）
        private int iconAngle;
        private float distance;
        private int width;
        private float fontMiddle;

        //消息和释放都转交给它
        private Object agency;

        private int dragColor = 0xffeeeeee; //拖拽背景填充色
        private String dragText;            //拖拽文本
        private Bitmap dragIcon;            //拖拽图标
        private int textColor = 0xff999999; //文字颜色

        private int waitDistance;
        private float fontGap;
        private float fontSize;
        private int iconSize;

        private Matrix matx;
        private Paint paint;

        public PullDownView(Context context) {
            super(context);
        }

        public PullDownView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public PullDownView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Drawing setup happens only on the first size change, so setMeasure must be called
            // before layout and later width changes are ignored.
            if (paint == null) {
                width = getWidth();
                // 0.35 of the font size is added to the baseline to centre the text vertically,
                // e.g. 14 px text shifts by 4.9 px.
                fontMiddle = fontSize * 0.35f;
                matx = new Matrix();
                paint = new Paint();
                paint.setAntiAlias(true);
                paint.setTextSize(fontSize);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A zero distance draws nothing at all.
            if (paint == null || distance == 0) {
                return;
            }
            paint.setColor(dragColor);
            canvas.drawRect(0, 0, width, distance,paint);
            canvas.clipRect(0, 0, width, distance);
            // Icon and text are centred within waitDistance, not within the whole pulled height;
            // integer division makes 51 become 25.
            float c = waitDistance / 2;
            float l = width / 2;
            //图标和文字整体居中
            float w = 0;
            if (dragIcon != null) {
                w += dragIcon.getWidth() + fontGap;
            }
            if (dragText != null) {
                w += paint.measureText(dragText);
            }
            l -= w / 2;
            if (dragIcon != null) {
                float w1 = dragIcon.getWidth() / 2;
                float h1 = dragIcon.getHeight() / 2;
                float scale = (float) iconSize / (float)dragIcon.getWidth();
                matx.setTranslate(l, c - h1);
                if (iconMode == MODE_START) { //ROTATE: 0 to 180, center
                    float turn;
                    if(distance > waitDistance) {
                        // Past the wait distance the icon is fixed at 180 degrees and moves down
                        // by the excess, and its scale is multiplied by 1 - excess/distance; with
                        // wait 50 and distance 100 the scale is halved.
                        scale = scale * (1 - ((distance - waitDistance) / distance));
                        c = c + (distance - waitDistance);
                        matx.preTranslate(0, distance - waitDistance);
                        turn = 1;
                    }
                    else {
                        // Under the wait distance the rotation is proportional, so a pull of 25 of
                        // 50 gives 90 degrees.
                        turn = distance / waitDistance;
                    }
                    matx.preRotate(180 * turn, w1, h1);
                }
                else if (iconMode == MODE_WAIT && iconAngle != 0) {
                    matx.preRotate(iconAngle, w1, h1);
                }
                // The icon is scaled to iconSize about its centre, but its layout width still uses
                // the bitmap width.
                matx.preScale(scale, scale, w1, h1);
                canvas.drawBitmap(dragIcon, matx, paint);
                l += dragIcon.getWidth() + fontGap;
            }
            if (dragText != null) {
                paint.setColor(textColor);
                canvas.drawText(dragText, l, c + fontMiddle, paint);
            }
        }

        public void onMessage(View view, String data, String target) {
            if (agency instanceof AuxiPost) {
                ((AuxiPost)agency).onMessage(view, data, target);
            }
        }

        public void destroy() {
            if (agency instanceof CoreFree) {
                ((CoreFree)agency).destroy();
            }
        }

        public void setAgency(Object agency) {
            this.agency = agency;
        }

        public void setDragColor(int dragColor) {
            this.dragColor = dragColor;
        }

        public void setTextColor(int textColor) {
            this.textColor = textColor;
        }

        public void setDragIcon(Bitmap dragIcon) {
            this.dragIcon = dragIcon;
        }

        public void setDragText(String dragText) {
            this.dragText = dragText;
        }

        public void setIconMode(int iconMode) {
            this.iconMode = iconMode;
        }

        public void setIconAngle(int iconAngle) {
            this.iconAngle = iconAngle;
        }

        /**
         * 可以动画时增加图标角度
         * @param angle 角度增量
         * @return 是否已增加
         */
        public boolean incIconAngle(int angle) {
            if (!nextIconFrame()) {
                return false;
            }
            // The angle is kept in the 0–359 range; it advances only in MODE_WAIT at exactly the
            // wait distance.
            this.iconAngle = (iconAngle + angle) % 360;
            return true;
        }

        /**
         * 等待态且处于等待距离时，可以继续等待动画
         * @return 是否可以等待动画
         */
        public boolean nextIconFrame() {
            // Distance is compared exactly, so the animation runs only when the view rests at
            // waitDistance.
            return (iconMode == MODE_WAIT && distance == waitDistance);
        }

        public void setMeasure(int wait, int fontGap, int fontSize, int iconSize) {
            this.waitDistance = wait;
            this.fontGap = fontGap;
            this.fontSize = fontSize;
            this.iconSize = iconSize;
        }

        public int getWaitDistance() {
            return waitDistance;
        }

        public float getDistance() {
            return distance;
        }

        public void setDistance(int distance) {
            this.distance = distance;
        }
    }
