/*
 * Runs a drawing-pad page hosted in a web view: on load it makes the host window fullscreen, and
 * once shown it builds a white title bar with rounded top corners and a close button, then shifts
 * the behind-port and the base layout so the drawing area starts 30% down the screen. openTask
 * stores one request and posts run(), which asks the "layout" task to show a two-button
 * picture-source menu. The menu answer comes back through onMessage, which opens AuxiTaskPage in
 * album or camera mode and hands the resulting path to the stored EasyFileChooser. onTouch lets
 * the view with id iv_back be dragged within the screen, and destroy posts "close_drawpad" to
 * main.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.EasyFileChooser;
import com.elleno.view.PressTextView;
import com.elleno.view.WebCoreData;
import com.elleno.view.WebCorePort;
import com.elleno.view.WebCoreView;

public class AuxiDrawpadView extends AuxiThirdView implements View.OnClickListener, View.OnTouchListener {
    private int msg;
    /**
     * Holds the arg from openTask; setFileResult casts it to EasyFileChooser, so a file request
     * must pass a chooser here, and clears it after answering.
     */
    private Object extra;
    /**
     * Non-null while a request is held; openTask refuses any new request while it is set.
     */
    private AjwxTask task;

    public AuxiDrawpadView(Context context) {
        super(context);
    }

    public AuxiDrawpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuxiDrawpadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onLoad(String url, boolean isMixed, boolean sNested,
                       boolean sFling, WebCoreView web, WebCorePort port,
                       WebCoreData data, JsonModal setting) {
        super.onLoad(url, isMixed, sNested, sFling, web, port, data, setting);
        // The window change is posted through TaskDispatcher rather than done inline, after
        // super.onLoad has returned.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // go fullscreen: hide the status-bar
                main.baseLayout.setTintEnabled(false);
                WindowManager.LayoutParams winp = main.getWindow().getAttributes();
                // OR-ing keeps the window's existing flags, and setAttributes is what applies the
                // changed params to the window.
                winp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                main.getWindow().setAttributes(winp);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onShowed(int msgTyp, int msgArg) {
        super.onShowed(msgTyp, msgArg);
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // One height is reused for the title bar, the square close button and the
                // behind-port's top margin, so all three stay aligned.
                int height = main.getResDimensionPixelSize(R.dimen.title_height);
                // 5 dp converted to pixels, e.g. a density of 2.0 gives a 10 px radius.
                int radius = (int) (5 * CoreActivity.DEVICE_DENSITY);
                View view = null;
                // head title box
                FrameLayout titleBox = new FrameLayout(main);
                GradientDrawable background = new GradientDrawable();
                background.setShape(GradientDrawable.RECTANGLE);
                background.setColor(Color.WHITE);
                // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left,
                // so only the two top corners are rounded.
                background.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
                titleBox.setBackground(background);
                // head title
                TextView titleView = new TextView(titleBox.getContext());
                titleView.setText("白板");
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                titleView.setTextColor(AppUtil.getResColor(getResources(), R.color.top_tip_text));
                view = titleView;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER);
                titleBox.addView(view, params);
                // head close
                PressTextView closeBox = new PressTextView(titleBox.getContext());
                closeBox.setText("关闭");
                closeBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
                closeBox.setTextColor(AppUtil.getResColor(getResources(), R.color.top_tip_text));
                closeBox.setGravity(Gravity.CENTER);
                view = closeBox;
                closeBox.setOnClickListener(AuxiDrawpadView.this);
                // A height-by-height square pinned to the right edge, so the tap target matches
                // the bar height.
                params = new FrameLayout.LayoutParams(height, height, Gravity.RIGHT);
                titleBox.addView(view, params);
                // head bottom-line
                View bottomLine = new View(titleBox.getContext());
                bottomLine.setBackgroundColor(AppUtil.getResColor(getResources(),
                        R.color.page_content_divider));
                view = bottomLine;
                int divider_height = main.getResDimensionPixelSize(R.dimen.page_content_divider_height);
                // Full-width line of divider height laid along the bar's bottom edge.
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, divider_height,
                        Gravity.BOTTOM);
                titleBox.addView(view, params);
                // put the title view on the behind-port
                RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, height);
                view = titleBox;
                // The title box is added on top of baseLayout with RelativeLayout params matching
                // the parent's width.
                main.baseLayout.addView(view, layout);
                view = main.baseLayout.getBehindPort();
                // The cast requires the behind-port to be a RelativeLayout child; its top margin
                // then moves it below the title box.
                layout = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layout.topMargin = height;
                view.setLayoutParams(layout);
                // padding top for paint view
                int padding_y = (int) (main.getScreenHeight() * 0.3);
                // Top padding makes the bar end where the content begins, e.g. a 1920 px screen
                // gives padding_y 576, and with a 96 px bar the padding is 480, the bar covers
                // 480–576 and the behind-port starts at 576.
                main.baseLayout.setPadding(0, padding_y - height, 0, 0);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Only the close box is registered here, so any click ends the host activity.
        main.finish();
    }

    private int lastX, lastY, startX, startY;

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int viewId = view.getId();
        switch (viewId) {
            // Only iv_back is handled; every other view gets false, so its own touch handling
            // runs.
            case R.id.iv_back:
                // Raw coordinates are screen-based, so deltas are not disturbed when the view
                // itself moves under the finger.
                int nowX = (int) motionEvent.getRawX();
                int nowY = (int) motionEvent.getRawY();
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = nowX;
                        startX = nowX;
                        lastY = nowY;
                        startY = nowY;
                        break;
                    case MotionEvent.ACTION_UP:
                        lastX = nowX;
                        lastY = nowY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The delta is measured from the previous event, not from the down point,
                        // so each move adds only the new travel.
                        int dx = nowX - lastX;
                        int dy = nowY - lastY;

                        int l = view.getLeft() + dx;
                        int t = view.getTop() + dy;

                        int r = view.getRight() + dx;
                        int b = view.getBottom() + dy;
                        // keep the view inside the screen bounds
                        if (l < 0) {
                            l = 0;
                            r = l + view.getWidth();
                        }

                        if (t < 0) {
                            t = 0;
                            b = t + view.getHeight();
                        }

                        if (r > main.getScreenWidth()) {
                            r = main.getScreenWidth();
                            l = r - view.getWidth();
                        }

                        if (b > main.getScreenHeight()) {
                            b = main.getScreenHeight();
                            t = b - view.getHeight();
                        }

                        FrameLayout.LayoutParams lpp = (FrameLayout.LayoutParams) view.getLayoutParams();
                        // Clearing gravity makes the margins position the view absolutely; the
                        // cast requires a FrameLayout parent.
                        lpp.gravity = Gravity.NO_GRAVITY;
                        lpp.setMargins(l, t, 0, 0);
                        view.setLayoutParams(lpp);

                        lastX = nowX;
                        lastY = nowY;
                        break;

                    default:
                        break;
                }
                // Consumes the event once lastX or lastY is 5 px or more beyond the down point,
                // e.g. down at x=100 and now x=106 returns true; smaller moves return false.
                return lastX - startX >= 5 || lastY - startY >= 5;
        }
        return false;
    }

    private void closeTop() {
        // Sends a "layout" request of type "$t" with remove -1; onMessage issues it before acting
        // on the menu choice.
        JsonModal data = new JsonModal(false);
        data.put("type", "$t");
        data.put("remove", -1);
        AjwxUtil.runAjwxTask(this, "layout", data, null);
    }

    private void setFileResult(String file) {
        EasyFileChooser fileChooser = (EasyFileChooser)extra;
        // A null or empty path is answered with a null Uri.
        if (LangUtil.isEmpty(file)) fileChooser.onReceiveValue(null);
        else {
            Uri uri = Uri.parse("file://" + file);
            fileChooser.onReceiveValue(uri);
        }
        extra = null;
    }

    @Override
    public void run() {
        // The entry value "select_pic" comes back as args in onMessage, and the pressed button's
        // index comes back as op.
        JsonModal data = new JsonModal(false);
        data.put("entry", "select_pic");
        // push opens the "buttons" array so the two labels are appended to it, and pop returns to
        // the root before the remaining keys are set.
        data.push("buttons", true);
        data.put("相册");
        data.put("拍照");
        data.pop();
        data.put("type", "$t");
        data.put("key", AuxiMenuView.class.getSimpleName());
        AjwxUtil.runAjwxTask(main, "layout", data, null);
    }

    @Override
    public boolean openTask(int what, Object arg, AjwxTask tk) {
        if(this.task != null) return false; // check and lock
        msg = what;
        extra = arg;
        this.task = tk;
        // The stored request is handled later in run(), which shows the picture-source menu.
        TaskDispatcher.post(this);
        return true;
    }

    @Override
    public void onMessage(View view, String op, String args) {
        if(TextUtils.equals(args, "select_pic")) {
            closeTop();
            // op must be a decimal index; anything else makes parseInt throw
            // NumberFormatException.
            int index = Integer.parseInt(op);
            switch (index) {
                case 0: // select from album
                    // AuxiTaskPage mode 2 is used for the album and mode 4 for the camera. The
                    // callback turns the result into a string, and a null result is passed on
                    // as null, so it cancels the chooser.
                    AuxiTaskPage.open(main.baseLayout.getWebParent(),
                            2, null, new AjwxTask() {
                        public void run() {
                        }

                        public void post(Object value) {
                            setFileResult(value == null ? null : String.valueOf(value));
                        }
                    });
                    break;
                case 1: // select from camera
                    AuxiTaskPage.open(main.baseLayout.getWebParent(),
                            4, null, new AjwxTask() {
                        public void run() {
                        }

                        public void post(Object value) {
                            setFileResult(value == null ? null : String.valueOf(value));
                        }
                    });
                    break;
                default:
                    // Any other index answers the chooser with null.
                    setFileResult(null);
                    break;
            }
        } else super.onMessage(view, op, args);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Notifies main with "close_drawpad" after the base teardown.
        main.setFreePost(true, null, "close_drawpad");
    }
}
