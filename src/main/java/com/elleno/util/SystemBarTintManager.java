/*
 * Draws a status-bar-coloured strip and an optional one-pixel line below it into the window's
 * decor view, and offers static helpers that change window flags for transparent or light status
 * bars. The constructor fills SystemBarConfig's static fields once per process and sizes both
 * views from the status bar height it reads. Both views start hidden: setStatusBarTintEnabled must
 * run before setStatusBarShadow, because the line is shown only while the strip is enabled.
 * SystemBarConfig keeps all its data in static fields, so any instance reads the values from the
 * first initialize call.
 */
package com.elleno.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * 状态栏着色
 *
 * 窗口为透明状态栏时，在窗口顶部放一块状态栏高度的色块（和一条可选的底部阴影线），
 * 由 BaseLayout 设置颜色；亮色模式（深色图标）用系统的 LIGHT_STATUS_BAR 标志。
 */
public class SystemBarTintManager {
    /** 默认的状态栏颜色 */
    public static int DEFAULT_TINT_COLOR = 0x99000000;
    /** 状态栏阴影线颜色 */
    public static int BOTTOM_LINE_COLOR = 0x33dddddd;

    private final View statusBarTintView;
    private final View statusBarShadowView;
    private boolean statusBarTintEnabled;

    public SystemBarTintManager(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Initialization runs only once; later managers reuse the cached height even if another
        // activity is created.
        if (!SystemBarConfig.isInitValue()) SystemBarConfig.initialize(activity);
        int height = SystemBarConfig.getStatusBarHeight();
        statusBarTintView = new View(activity);
        // FrameLayout params with TOP gravity pin the strip to the top of the decor container,
        // over the content.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, height);
        params.gravity = android.view.Gravity.TOP;
        statusBarTintView.setLayoutParams(params);
        statusBarTintView.setBackgroundColor(DEFAULT_TINT_COLOR);
        statusBarTintView.setVisibility(View.GONE);
        decor.addView(statusBarTintView);

        statusBarShadowView = new View(activity);
        FrameLayout.LayoutParams line = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, 1);
        line.gravity = android.view.Gravity.TOP;
        // The top margin equals the strip height, so the line sits just below the strip; if the
        // height is 0, the line sits at the very top.
        line.topMargin = height;
        statusBarShadowView.setLayoutParams(line);
        statusBarShadowView.setBackgroundColor(BOTTOM_LINE_COLOR);
        statusBarShadowView.setVisibility(View.GONE);
        decor.addView(statusBarShadowView);
    }

    /** 系统栏的配置（导航栏的有无和高度） */
    public SystemBarConfig getConfig() {
        // The new instance has no state of its own; it reads the static values, which are zero or
        // false until initialize has run.
        return new SystemBarConfig();
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        statusBarTintEnabled = enabled;
        statusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        // Disabling also hides the line, but enabling does not bring it back; call
        // setStatusBarShadow again after enabling.
        if (!enabled) statusBarShadowView.setVisibility(View.GONE);
    }

    public boolean isStatusBarTintEnabled() {
        return statusBarTintEnabled;
    }

    public void setStatusBarTintColor(int color) {
        statusBarTintView.setBackgroundColor(color);
    }

    /**
     * 状态栏下的阴影线；颜色为 0 时隐藏。
     */
    public void setStatusBarShadow(int color) {
        statusBarShadowView.setBackgroundColor(color);
        // The line shows only when the strip is enabled and the colour is non-zero; for example,
        // 0x33dddddd with the strip on shows it, and 0 hides it.
        statusBarShadowView.setVisibility(statusBarTintEnabled && color != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * 去掉系统在透明状态栏下画的阴影（Android 5.0 起用透明色的状态栏代替）。
     */
    public static void removeStatusBarShadow(Activity activity) {
        // Below API 21 nothing changes. On newer versions the layout still extends under the
        // status bar, but the system now draws a transparent bar background instead of the
        // translucent one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    public static void removeTranslucentStatus(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * 亮色状态栏（深色图标）；系统不支持时返回 false。
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean setStatusBarLightMode(Activity activity, boolean light) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        View decor = activity.getWindow().getDecorView();
        // The flags are read, changed and written back, so the other system UI flags stay as they
        // were.
        int flags = decor.getSystemUiVisibility();
        if (light) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);
        return true;
    }

    /**
     * @return 1 亮色模式，0 非亮色，-1 系统不支持
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static int getStatusBarLightMode(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return -1;
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        return (flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0 ? 1 : 0;
    }

    /**
     * 魅族 Android 6.0 以前的亮色状态栏：窗口参数里的私有标志位。
     */
    public static boolean fixMeizuStatusBarLightMode(WindowManager.LayoutParams params) {
        try {
            // Both fields are looked up by name through reflection. If they are missing, the
            // exception is caught and false is returned, and params is left unchanged.
            java.lang.reflect.Field darkFlag = WindowManager.LayoutParams.class
                    .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            java.lang.reflect.Field meizuFlags = WindowManager.LayoutParams.class
                    .getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int bit = darkFlag.getInt(null);
            // The bit is read from the static field and ORed into the params instance; the method
            // only changes this params object and does not apply it to any window.
            meizuFlags.setInt(params, meizuFlags.getInt(params) | bit);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * 系统栏的配置：状态栏高度（启动时读取一次）、多窗口和透明状态栏的判断。
     */
    public static class SystemBarConfig {
        private static boolean initValue;
        private static int statusBarHeight;
        private static boolean hasNavigationBar;
        private static int navigationBarHeight;

        public static boolean isInitValue() {
            return initValue;
        }

        public static void initialize(Context context) {
            Resources res = context.getResources();
            int id = res.getIdentifier("status_bar_height", "dimen", "android");
            // getIdentifier returns 0 when a resource is missing, so each value falls back to 0 or
            // false.
            statusBarHeight = id > 0 ? res.getDimensionPixelSize(id) : 0;
            id = res.getIdentifier("config_showNavigationBar", "bool", "android");
            hasNavigationBar = id > 0 && res.getBoolean(id);
            id = res.getIdentifier("navigation_bar_height", "dimen", "android");
            navigationBarHeight = id > 0 ? res.getDimensionPixelSize(id) : 0;
            // The flag is set last, after all three values have been stored.
            initValue = true;
        }

        public static int getStatusBarHeight() {
            return statusBarHeight;
        }

        /** 屏幕上有虚拟导航栏 */
        public boolean hasNavigtionBar() {
            // Both the config flag and a non-zero height are needed, so a device that reports a
            // bar but has no height dimen counts as having none.
            return hasNavigationBar && navigationBarHeight > 0;
        }

        public int getNavigationBarHeight() {
            return hasNavigationBar ? navigationBarHeight : 0;
        }

        public static boolean isInMultiWindowMode(Activity activity) {
            // The version check runs first, so the API 24 method is never called on older systems.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
        }

        /**
         * 窗口标志或主题（android:windowTranslucentStatus）声明了透明状态栏。
         */
        public static boolean isTranslucentStatus(Activity activity) {
            Window window = activity.getWindow();
            // The window flag is checked first; the theme attribute is read only when the flag is
            // absent.
            if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0)
                return true;
            android.content.res.TypedArray a = activity.obtainStyledAttributes(
                    new int[]{android.R.attr.windowTranslucentStatus});
            try {
                return a.getBoolean(0, false);
            } finally {
                // The TypedArray is recycled in finally, so it is released even though the try
                // block returns.
                a.recycle();
            }
        }
    }
}
