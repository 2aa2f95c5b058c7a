/*
 * Shows a web page as a sheet docked to the bottom of a translucent, full-screen activity, with a
 * header above it that holds a title and a close button. onLoad styles the window, builds the web
 * view from the incoming JSON, stacks the header on it and starts an orientation listener.
 * Dragging the header resizes the web view, and a rotation between portrait and landscape swaps in
 * the height last used in the other orientation. destroy reports the entry key and extras through
 * setFreePost and stops the listener.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.PressTextView;
import com.elleno.view.WebCoreMock;

import java.lang.reflect.Method;

public class AuxiLiteAppPage implements AuxiPort, AuxiPost, CoreFree,
        View.OnClickListener, View.OnTouchListener {

    private String entry;
    private OrientationEventListener mOrientation;
    /**
     * -1 means no orientation applied yet; since -1 % 2 is -1 in Java, the first adjustScreen call
     * always passes the parity check.
     */
    private int mLastDirection = -1;
    /**
     * Height the web view had before the last portrait/landscape switch, swapped back in on the
     * next switch; starts at 0, so the first switch clamps to the minimum.
     */
    private int mLastHeight;
    private CoreActivity main;
    /**
     * Set once a drag on the header has moved more than 24 px; only then do move events resize the
     * web view.
     */
    private boolean isMv;
    private float ry;
    private JsonModal extra;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        CoreModal modal = new CoreModal(handle);
        main = modal.getMain();
        setStyle(main);

        // entry and text are removed before cloning, so extra, which is passed to the web view,
        // holds neither.
        entry = String.valueOf(data.remove("entry"));
        String text = String.valueOf(data.remove("text"));
        extra = data.clone();
        extra.put("quickClass", AuxiThirdView.class.getSimpleName());
        extra.put("hasQuick", false);
        extra.put("x5", data.remove("link"));

        View view = new X5WebView().onLoad(main.baseLayout, 0, 0, extra);
        // An id of 1 is handled as a special case: the view gets a white clickable background, and
        // the header is placed by a computed top margin instead of a rule relative to the view's
        // id.
        if (view.getId() == 1) {
            view.setBackgroundColor(Color.WHITE);
            view.setClickable(true);
        } else {
            // A unique id is needed so the header can use RelativeLayout.ABOVE against this view.
            view.setId(view.hashCode());
        }
        // Sheet height is 90% of the screen, or 70% for close_drawpad; for a 2000 px screen that
        // is 1800 or 1400 px.
        int vh = (int) (main.getScreenHeight() * 0.9);
        if (TextUtils.equals(entry, "close_drawpad")) {
            vh = (int) (main.getScreenHeight() * 0.7);
        }
        {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, vh);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            main.baseLayout.putView(view, lp);
        }

        AuxiLinear linear = new AuxiLinear(main.baseLayout.getContext());
        linear.setOrientation(LinearLayout.VERTICAL);
        if (entry != null) {
            linear.setTag(entry);
        }

        {
            int px = WebCoreMock.getGlobalSize(5);
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setColor(Color.WHITE);
            // Radii come in x,y pairs for top-left, top-right, bottom-right, bottom-left, so only
            // the top corners are rounded.
            float[] ar = new float[]{px, px, px, px, 0, 0, 0, 0};
            gd.setCornerRadii(ar);
            linear.setBackground(gd);
        }
        linear.setClickable(true);

        FrameLayout titleBar = new FrameLayout(linear.getContext());
        titleBar.setClickable(true);
        // Touches on the bar drive the drag-to-resize logic in onTouch.
        titleBar.setOnTouchListener(this);
        {
            TextView title = new TextView(titleBar.getContext());
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            titleBar.addView(title, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            setText(title, text);

            PressTextView close = new PressTextView(titleBar.getContext());
            close.setGravity(Gravity.CENTER);
            int dd = WebCoreMock.getGlobalSize(10);
            close.setPadding(dd, 0, dd, 0);
            close.setText("关闭");
            close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            close.setOnClickListener(this);
            titleBar.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        }
        linear.addView(titleBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, main.getResDimensionPixelSize(R.dimen.title_height)));

        View line = new View(titleBar.getContext());
        line.setBackgroundColor(main.getResources().getColor(R.color.page_content_divider));
        linear.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, main.getResDimensionPixelSize(R.dimen.page_content_divider_height)));

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (view.getId() == 1) {
            // place the header directly above the bottom-aligned web view
            lp.topMargin = main.getScreenHeight() - vh - main.getResDimensionPixelSize(R.dimen.title_height) - main.getResDimensionPixelSize(R.dimen.page_content_divider_height);
        } else {
            lp.addRule(RelativeLayout.ABOVE, view.getId());
        }
        // Index 0 makes the header the first child of the base layout.
        main.baseLayout.addView(linear, 0, lp);

        startOrientation();

        linear.setAgency(this);
        return null;
    }

    private void startOrientation() {
        // Applies the parent's requested orientation first, so the sheet starts in the same
        // orientation as the parent.
        int orient = main.parent.getRequestedOrientation();
        adjustScreen(orient);

        // The listener is built once and reused; destroy clears it.
        if (null == mOrientation) {
            mOrientation = new OrientationEventListener(main, SensorManager.SENSOR_DELAY_NORMAL) {

                @Override
                public void onOrientationChanged(int rotation) {
                    // Values of 0 or below are skipped, which includes the unknown reading of -1.
                    if (null == main || main.isFinishing() || rotation <= 0) {
                        return;
                    }
                    int direction = mLastDirection;

                    // Readings within 4 degrees of upright map to 1 (portrait); readings within 4
                    // degrees of 90, 180 or 270 map to 8, 9 and 0 (reverse landscape, reverse
                    // portrait, landscape). Anything in between keeps the last direction, so the
                    // screen does not flip near the boundaries.
                    if (rotation >= 5 && rotation <= 355) {
                        if (rotation > 85 && rotation < 95) {
                            direction = 8;
                        } else if (rotation > 175 && rotation < 185) {
                            direction = 9;
                        } else if (rotation > 265 && rotation < 275) {
                            direction = 0;
                        }
                    } else {
                        direction = 1;
                    }
                    adjustScreen(direction);
                }
            };
        }
        mOrientation.enable();
    }

    // trigger the screen to rotate by the direction you want
    private void adjustScreen(int direction) {
        if (direction != mLastDirection) {
            int orient = main.getRequestedOrientation();
            // Portrait constants are odd and landscape constants are even, so a parity change
            // means the screen's width and height swap.
            if (orient != direction && (direction % 2 != mLastDirection % 2)) {
                View view = main.baseLayout.getFrontPort();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                int min = WebCoreMock.getGlobalSize(350);
                // The current screen width bounds the height because it becomes the screen height
                // once the rotation applies.
                int max = main.getScreenWidth() - main.getResDimensionPixelSize(R.dimen.title_height);
                if (min > max) min = max;

                // Swaps the current height with the one saved from the other orientation, so each
                // orientation keeps its own sheet height.
                int temp = lp.height;
                lp.height = mLastHeight;
                mLastHeight = temp;

                if (lp.height < min) {
                    lp.height = min;
                } else if (lp.height > max) {
                    lp.height = max;
                }
                view.setLayoutParams(lp);
            }
            main.setRequestedOrientation(direction);
            mLastDirection = direction;
        }
    }

    private void setStyle(CoreActivity main) {
        translucentActivity(main);

        WindowManager.LayoutParams lp = main.getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        main.getWindow().setAttributes(lp);

        main.baseLayout.setTintEnabled(false);
        // Tinting is turned off both on the layout and in the intent extra.
        main.getIntent().putExtra("extra_tint", false);
        main.baseLayout.setLayoutParams(main.getFitsLayoutParams());
        // A tap on the base layout outside the sheet goes to onClick and closes the page.
        main.baseLayout.setOnClickListener(this);
    }

    private void setText(TextView tv, String text) {
        tv.setText(text);
        // Margins and ellipsizing are set only once; after that, later titles just replace the
        // text.
        if (tv.getEllipsize() != TextUtils.TruncateAt.END) {
            // Example: a 20-character title becomes one line, ends with an ellipsis and gets a
            // title-height margin on each side, which keeps it clear of the close button.
            if (text.length() > 15) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
                lp.leftMargin = tv.getResources().getDimensionPixelSize(R.dimen.title_height);
                lp.rightMargin = lp.leftMargin;
                tv.setSingleLine();
                tv.setEllipsize(TextUtils.TruncateAt.END);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // When extras exist, only clicks from a TextView, such as the close button, ask to confirm
        // closing the app; other clicks do nothing. Without extras, any click finishes the
        // activity.
        if (extra.exist("extras")) {
            if (v instanceof TextView) {
                AssistUtil.buildDialog(main)
                        .setMessage("确定关闭应用？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                main.finish();
                            }
                        }).setNegativeButton("取消", null).show();
            }
        } else {
            main.finish();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        View view = main.baseLayout.getFrontPort();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                View par = (View) v.getParent();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) par.getLayoutParams();
                // On the first touch, a header placed by a top margin is switched to an ABOVE
                // rule, so it then follows the web view as its height changes.
                if (view.getId() == 1 && lp.topMargin > 0) {
                    lp.topMargin = 0;
                    view.setId(view.hashCode());
                    lp.addRule(RelativeLayout.ABOVE, view.getId());
                    par.setLayoutParams(lp);
                }
                {
                    isMv = false;
                    ry = event.getRawY();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isMv) {
                    int min = WebCoreMock.getGlobalSize(350);
                    // The maximum leaves room for the header within the screen height; the minimum
                    // is reduced to the maximum on small screens.
                    int max = main.getScreenHeight() - main.getResDimensionPixelSize(R.dimen.title_height);
                    if (min > max) min = max;

                    // getY is relative to the title bar, so a finger 30 px above the bar's top
                    // gives -30 and the sheet grows by 30 px.
                    int dy = (int) event.getY();
                    RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    lp2.height -= dy;
                    if (lp2.height < min) {
                        lp2.height = min;
                    } else if (lp2.height > max) {
                        lp2.height = max;
                    }
                    view.setLayoutParams(lp2);
                } else {
                    float dp = event.getRawY() - ry;
                    // The move that crosses the 24 px threshold only starts the drag; it does not
                    // resize.
                    isMv = Math.abs(dp) > 24;
                }
                break;
        }
        // Returning false lets the bar and its children still receive clicks.
        return false;
    }

    @Override
    public void onMessage(View view, String data, String tag) {
        if (null == tag && !extra.optBoolean("useTitle")) {
            // The casts expect the header layout from onLoad: the title bar as its first child,
            // with the title text as the bar's first child.
            ViewGroup par = (ViewGroup) ((ViewGroup) view).getChildAt(0);
            setText((TextView) par.getChildAt(0), data);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void translucentActivity(Activity activity) {
        try {
            // The transparent window background and the cleared decor background are set before
            // any reflection, so a reflection failure leaves them in place.
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            activity.getWindow().getDecorView().setBackground(null);
            // getActivityOptions and convertToTranslucent are looked up by reflection on Activity;
            // the listener type is found by its nested-class name, and null is passed for the
            // listener.
            Method getActivityOptions = Activity.class.getDeclaredMethod("getActivityOptions");
            getActivityOptions.setAccessible(true);
            Object options = getActivityOptions.invoke(activity);
            Class<?>[] classes = Activity.class.getDeclaredClasses();
            Class<?> TranslucentConversionListener = null;
            for (final Class clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    TranslucentConversionListener = clazz;
                }
            }
            Method convertToTranslucent = Activity.class.getDeclaredMethod("convertToTranslucent",
                    TranslucentConversionListener, ActivityOptions.class);
            convertToTranslucent.setAccessible(true);
            convertToTranslucent.invoke(activity, null, options);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void destroy() {
        if (entry != null) {
            String data = null;
            // When extras exist, extra is serialized to a string for setFreePost, and pop is
            // called after serializing; otherwise setFreePost gets null data.
            if (extra != null && extra.asModal("extras") != null) {
                data = extra.toGeneric().toString();
                extra.pop();
            }
            main.setFreePost(true, data, entry);
        }
        if (null != mOrientation) {
            mOrientation.disable();
            // Clearing the listener makes a later startOrientation build a new one.
            mOrientation = null;
        }
    }
}
