/*
 * Builds a temporary overlay page that lets the user add or remove a collect (favourite), or pick
 * an app from a group, and reports the choice back by storing a shared value under entry and then
 * finishing the activity. onLoad picks the mode from operation. In collect mode it places a single
 * popup button at the given left/top. In group mode it screenshots, darkens and blurs the parent
 * activity as a backdrop, then builds a titled, paged 3x3 grid of apps. initGroupAppView fills
 * mGroupApps and mLongClick before createGroupView and the page builders read them. Tapping the
 * empty backdrop finishes the page, and in group mode a long press can toggle an app's collected
 * state and notify the parent's web view.
 */
package com.elleno.onetalk.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.cloud.ViewPagerAdapter;
import com.elleno.social.Setting;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.WebCoreView;

public class AuxiCollectAppOperationPage implements AuxiPort, View.OnClickListener, ViewPager.OnPageChangeListener {

    private CoreActivity main;
    private CoreModal core;    
    private FixCoreView coreView;

    /**
     * Page indicator for the ViewPager; it stays null when the group fits on one page, which is
     * why updatePointerSelect checks it.
     */
    private View mPointView;

    private String entry;
    private Setting info;

    /**
     * App list for group mode, read from shared storage in initGroupAppView; createGroupView,
     * createAppPage and createAppView index into it, so it must be set before they run.
     */
    private JsonModal mGroupApps;
    private boolean mLongClick;

    @Override
    public View onLoad(Object handle, int width, int height, final JsonModal data) {
        core = new CoreModal(handle);
        main = core.getMain();
        info = (Setting)main.getSetting();
        entry = data.optString("entry");
        coreView = new FixCoreView(main);
        String operation =  data.optString("operation");

        if (TextUtils.equals(operation, "collect")) {
            // The popup is 112x38 scaled units; its left margin is clamped into [0, screenWidth -
            // width] so the button stays fully on screen horizontally, e.g. width 300 on a 1080
            // screen with left 900 becomes 780.
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(core.getScaledSize(112), core.getScaledSize(38));
            lp.leftMargin = core.getScaledSize(data.optInt("left"));
            if (lp.leftMargin < 0) {
                lp.leftMargin = 0;
            } else if (lp.leftMargin > main.getScreenWidth() - lp.width) {
                lp.leftMargin = main.getScreenWidth() - lp.width;
            }
            lp.topMargin = core.getScaledSize(data.optInt("top"));

            final boolean isCollected = data.optBoolean("isCollected");

            View view = createCollectView(isCollected, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the state from before the click (1 when it was already collected)
                    // under entry, then closes the page so the caller can read it.
                    main.setShared(entry, isCollected ? 1 : 0);
                    main.finish();
                }
            });

            coreView.addView(view, lp);
        } else if (TextUtils.equals(operation, "group")) {
            final ViewGroup par = coreView;
            final JsonModal finalData = data;

            // The backdrop is built inside a task handed to TaskDispatcher.push from the parent
            // activity's window, scaled down and darkened by getScreenShot and then blurred at
            // radius 25; the view work continues through initGroupAppView.
            TaskDispatcher.push(new Runnable() {
                @Override
                public void run() {
                    BitmapDrawable drawable = new BitmapDrawable(
                            rsBlur(main, getScreenShot(main.parent), 25));
                    initGroupAppView(par, finalData, drawable);
                }
            });
        }

        coreView.setOnClickListener(this);

        return coreView;
    }

    /**
     * White rounded pill with a star icon and a label that reads remove when isCollected is true
     * and add otherwise; the caller supplies the click action, so the same view serves both modes.
     */
    private View createCollectView(boolean isCollected, View.OnClickListener listener) {
        LinearLayout linear = new LinearLayout(main);
        linear.setOrientation(LinearLayout.HORIZONTAL);
        linear.setGravity(Gravity.CENTER);
        linear.setElevation(8);

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.WHITE);
        gd.setCornerRadius((float)core.getScaledSize(6));
        linear.setBackground(gd);

        ImageView iv = new ImageView(main);
        iv.setImageResource(R.drawable.icon_star);
        int iconSize = core.getScaledSize(16);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconSize, iconSize);
        linear.addView(iv, lp);

        TextView tv = new TextView(main);
        tv.setText(isCollected ? "取消收藏" : "添加收藏");
        tv.setTextColor(Color.parseColor("#202327"));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp1.leftMargin = core.getScaledSize(4);
        linear.addView(tv, lp1);

        linear.setOnClickListener(listener);

        return linear;
    }

    /**
     * Posts the view setup through TaskDispatcher.post and skips it if the activity is already
     * finishing, so nothing is attached to a closing page; the fade-in animates the whole
     * container alpha from 0 to 1 over 300 ms.
     */
    private void initGroupAppView(final ViewGroup par, final JsonModal data, final Drawable bgDrawable) {
        TaskDispatcher.post(new Runnable() {

            @Override
            public void run() {
                    if (!main.isFinishing()) {
                        // The shared value named by apps_group is parsed into the app list here,
                        // before createGroupView below reads it.
                        mGroupApps = new JsonModal(main.getShared(data.optString("apps_group"), true));
                        mLongClick = data.optBoolean("long_click");
                        if (main.baseLayout != null) {
                            main.baseLayout.setTintShadow(main.getResColor(R.color.alert_shadow));
                        }

                        par.setBackground(bgDrawable);

                        View view = createGroupView(data.optString("title"));
                        Animator animator = ObjectAnimator.ofFloat(par, "alpha", 0, 1);
                        animator.setDuration(300);
                        animator.start();

                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        lp.gravity = Gravity.CENTER;
                        lp.bottomMargin = core.getScaledSize(64);

                        par.addView(view, lp);
                    }

            }
        });
    }

    private View createGroupView(String title) {
        LinearLayout linear = new LinearLayout(main);
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setGravity(Gravity.CENTER);
        linear.setClickable(true);

        // Panel side is 80% of screen width, e.g. 864 px on a 1080 px screen; the title uses this
        // width and the app panel is a square of this size.
        int size = (int)(main.getScreenWidth() * 0.8);

        TextView tv = new TextView(main);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setShadowLayer(1, -3, 3, Color.BLACK);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        tv.setText(title);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.WRAP_CONTENT);
        linear.addView(tv, lp);

        LinearLayout appLinear = new LinearLayout(main);
        appLinear.setOrientation(LinearLayout.VERTICAL);
        int padding = core.getScaledSize(20);
        appLinear.setPadding(padding, padding, padding, padding);
        int width = size - padding * 2;

        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(core.getScaledSize(32));
        gd.setColor(Color.parseColor("#B2FFFFFF"));
        appLinear.setBackground(gd);

        ViewPager viewPager = new ViewPager(main);
        viewPager.addOnPageChangeListener(this);

        ViewPagerAdapter pageAdapter = new ViewPagerAdapter();

        // One page per block of up to 9 apps: with 20 apps, len goes 20, 11, 2, giving pages
        // starting at 0, 9 and 18, the last holding 2 apps; an empty list creates no pages.
        for (int start = 0, len = mGroupApps.length(); len > 0; len -= 9) {
            pageAdapter.addView(createAppPage(start, width));
            start += 9;
        }

        viewPager.setAdapter(pageAdapter);
        // The pager height equals the inner width (panel minus padding on both sides), so each 3x3
        // page is square.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, width);
        appLinear.addView(viewPager, lp1);

        // The slide indicator is only built for more than one page, sized to the inner width and 5
        // scaled units tall, with the page count passed in slData.
        if (pageAdapter.getCount() > 1) {
            JsonModal slData = new JsonModal(false);
            slData.put("count", pageAdapter.getCount());
            slData.put("normalColor", Color.WHITE);
            slData.put("alpha", 1f);

            int slHeight = core.getScaledSize(5);
            mPointView = new AuxiSlideView().onLoad(coreView, width, slHeight, slData);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(width, slHeight);
            lp2.topMargin = core.getScaledSize(8);

            appLinear.addView(mPointView, lp2);
        }

        lp = new LinearLayout.LayoutParams(size, size);

        // A second child exists only when the indicator was added, and the panel then grows by 20
        // scaled units to fit it below the square pager.
        if (appLinear.getChildCount() > 1) {
            lp.height = lp.height + core.getScaledSize(20);
        }


        lp.topMargin = core.getScaledSize(38);
        linear.addView(appLinear, lp);

        return linear;
    }

    /**
     * Lays out up to 9 cells in a 3x3 grid using absolute margins, each cell width/3 square; the
     * loop stops when start reaches the list length, so the last page may be partially filled.
     */
    private View createAppPage(int start, int width) {
        FrameLayout layout = new FrameLayout(main);

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3 && start < mGroupApps.length(); col++, start++) {
                int size = width / 3;

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
                lp.leftMargin = col * size;
                lp.topMargin = row * size;
                layout.addView(createAppView(start), lp);
            }
        }

        return layout;
    }

    private View createAppView(int index) {
        final JsonModal data = mGroupApps.optModal(index);

        LinearLayout linear = new LinearLayout(main);
        linear.setOrientation(LinearLayout.VERTICAL);
        linear.setGravity(Gravity.CENTER);

        int iconSize = core.getScaledSize(52);

        ImageView iv = new ImageView(main);

        // Icon URL is the CDN base plus the app id; the app drawable shows while loading and on
        // failure, and the image is center-cropped before the corners are rounded.
        Glide.with(main)
                .load(String.format("%s/imgs/avatar/m/%s.png", info.getCdnUrl(), data.optString("id")))
                .placeholder(R.drawable.app)
                .error(R.drawable.app)
                .dontAnimate()
                .transform(new CenterCrop(main), new GlideRoundTransform(main))
                .into(iv);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconSize, iconSize);
        linear.addView(iv, lp);


        TextView tv = new TextView(main);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tv.setTextColor(Color.parseColor("#202327"));
        tv.setText(data.optString("title"));
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp1.topMargin = core.getScaledSize(8);
        linear.addView(tv, lp1);

        linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap stores the selected app's JSON as a string under entry and closes the
                // page.
                main.setShared(entry, data.toGeneric().toString());
                main.finish();
            }
        });

        if (mLongClick) {

            // The long press highlights the cell and adds a full-layer transparent overlay holding
            // a collect popup above the cell; returning true consumes the press so the tap
            // listener does not also fire.
            linear.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final View clickView = v;

                    GradientDrawable gd = new GradientDrawable();
                    gd.setCornerRadius(core.getScaledSize(6));
                    gd.setColor(Color.parseColor("#D2D5D9"));
                    clickView.setBackground(gd);

                    final FrameLayout layout = new FrameLayout(main);
                    layout.setBackgroundColor(Color.TRANSPARENT);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            core.getScaledSize(112), core.getScaledSize(38));
                    int[] location = new int[2];
                    clickView.getLocationInWindow(location);
                    // Centers the popup horizontally over the cell: for a cell at x=100 that is 80
                    // wide and a popup 112 wide, leftMargin = 100 - (112 - 80) / 2 = 84.
                    lp.leftMargin = location[0] - ((lp.width - clickView.getMeasuredWidth()) / 2);
                    // Places the popup directly above the cell, with main.getTintHeight()
                    // subtracted from the window y position.
                    lp.topMargin = location[1] - lp.height - main.getTintHeight();
                    layout.addView(createCollectView(data.optBoolean("isCollected"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clickView != null) {
                                clickView.setBackgroundColor(Color.TRANSPARENT);
                            }

                            ViewGroup par = (ViewGroup) layout.getParent();
                            if (par != null) par.removeView(layout);

                            // Flips isCollected in the item data so the next long press shows the
                            // opposite label, and passes the previous value (1 = was collected)
                            // plus the id to onCollectCallback in the parent's active web layer.
                            boolean isCollected = data.optBoolean("isCollected");
                            data.put("isCollected", !isCollected);
                            String func = String.format("onCollectCallback(%d, '%s')", isCollected ? 1 : 0, data.optString("id"));
                            CoreActivity parent = main.parent;
                            WebCoreView port = parent.baseLayout.getWebPort(parent.activeLayer);
                            if (port != null) {
                                port.onMessage(port, func, null);
                            }
                        }
                    }), lp);
                    // Tapping anywhere else on the overlay clears the highlight and removes the
                    // overlay without changing anything.
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (clickView != null) {
                                clickView.setBackgroundColor(Color.TRANSPARENT);
                            }
                            ViewGroup par = (ViewGroup)v.getParent();
                            if (par != null) par.removeView(v);
                        }
                    });

                    main.baseLayout.putView(layout, null);

                    return true;
                }
            });
        }

        return linear;
    }


    /**
     * Click on the page background (coreView) closes the page with no shared value set here.
     */
    @Override
    public void onClick(View v) {
        main.finish();
    }

    /**
     * Sends the selected page index as a string to the indicator through AuxiPost.onMessage,
     * posted through TaskDispatcher.
     */
    private void updatePointerSelect(final int count) {
        if (mPointView != null) {
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    ((AuxiPost) mPointView).onMessage(mPointView, String.valueOf(count), null);
                }
            });
        }
    }

    /**
     * Captures the window's decor view from its drawing cache, draws it at a quarter size
     * (1080x1920 becomes 270x480) through a darkening filter, then releases the cache; the smaller
     * bitmap keeps the later blur cheaper.
     */
    private Bitmap getScreenShot(CoreActivity main) {

        View view = main.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap source = view.getDrawingCache();

        Bitmap darkenedBitmap;
        float scaleRate = 4f;
        darkenedBitmap = Bitmap.createBitmap((int) (source.getWidth() / scaleRate),
                (int) (source.getHeight() / scaleRate), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(darkenedBitmap);
        canvas.scale(1 / scaleRate, 1 / scaleRate);
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // 每个颜色通道减去固定值以压暗截图
        float progress = 75;
        // The offsets are in 0-255 units and results clamp at 0, so a pixel (200, 120, 40) becomes
        // (125, 45, 0); alpha is left unchanged.
        float[] array = {1, 0, 0, 0, -progress, 0, 1, 0, 0, -progress, 0, 0, 1,
                0, -progress, 0, 0, 0, 1, 0};

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(array);
        paint.setColorFilter(filter);

        canvas.drawBitmap(source, 0, 0, paint);
        view.destroyDrawingCache();
        return darkenedBitmap;
    }

    @TargetApi(17)
    private Bitmap rsBlur(Context context, Bitmap src, int radius) {
        // Works on a mutable copy so the screenshot passed in is not modified; the blurred pixels
        // are written back into this copy.
        Bitmap inputBmp = src.copy(src.getConfig(), true);

        Canvas canvas = new Canvas(inputBmp);
        canvas.drawBitmap(src, 0, 0, null);

        // 创建RenderScript内核对象
        RenderScript renderScript = RenderScript.create(context);
        // 创建一个模糊效果的RenderScript的工具对象
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

        // 由于RenderScript并没有使用VM来分配内存，所以需要使用Allocation类来创建和分配内存空间
        Allocation input = Allocation.createFromBitmap(renderScript, inputBmp);
        Allocation output = Allocation.createTyped(renderScript, input.getType());

        // 设置渲染的模糊程度, 25f是最大模糊度
        blurScript.setRadius(radius);
        // 设置blurScript对象的输入内存
        blurScript.setInput(input);
        // 将输出数据保存到输出内存中
        blurScript.forEach(output);

        // 将输出内存中的数据复制回位图
        output.copyTo(inputBmp);

        // 释放资源
        renderScript.destroy();

        return inputBmp;
    }
    /**
     * Glide transformation that rounds a bitmap's corners with a radius given in scaled units, 5
     * by default.
     */
    private class GlideRoundTransform extends BitmapTransformation {

        private float radius = 0f;

        public GlideRoundTransform(Context context, int size) {
            super(context);
            this.radius = core.getScaledSize(size);
        }

        public GlideRoundTransform(Context context) {
            this(context, 5);
        }

        @Override protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            return roundCrop(pool, toTransform);
        }

        private Bitmap roundCrop(BitmapPool pool, Bitmap source) {
            if (source == null) return null;

            // Reuses a same-sized ARGB_8888 bitmap from Glide's pool when one is available,
            // otherwise allocates one.
            Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            RectF rectF = new RectF(0f, 0f, source.getWidth(), source.getHeight());
            canvas.drawRoundRect(rectF, radius, radius, paint);
            return result;
        }

        @Override
        public String getId() {
            // The radius is part of the id so that bitmaps rounded with different radii are cached
            // separately.
            return getClass().getName() + Math.round(radius);
        }
    }

    /**
     * Keeps the indicator in sync with the current page.
     */
    @Override
    public void onPageSelected(int index) {
        updatePointerSelect(index);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

}
