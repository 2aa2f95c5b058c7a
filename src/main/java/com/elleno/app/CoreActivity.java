/*
 * Base activity that keeps process-wide state in static fields shared by every instance: an
 * ordered list of live activities with the root at index zero, cached screen metrics, package
 * info, main and per-user preference files, an in-memory shared map, one HTTP helper and a loader
 * flag. Each onCreate appends the new instance to that list and takes the previous tail as its
 * parent; finish and onDestroy remove it again. A message set with setPost is delivered to a web
 * port of this activity's layout on resume, and one set with setFreePost goes to the parent's
 * layout on destroy. isBackground and goForeground let threads block until the activity returns to
 * the foreground, through a per-instance status counter. release drops the static references and
 * shuts down the helper modules.
 */
package com.elleno.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elleno.http.Net2Auxi;
import com.elleno.http.Net2Client;
import com.elleno.net.NetBaseSim;
import com.elleno.sqlite.SQLiteHelper;
import com.elleno.util.AjwxPort;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
import com.elleno.util.GifUtil;
import com.elleno.util.GrantPort;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.SyncInteger;
import com.elleno.util.SystemBarTintManager;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPort;
import com.elleno.view.BaseLayout;
import com.elleno.view.WebCoreMock;
import com.elleno.view.WebCoreView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 核心Activity
 */
public class CoreActivity extends Activity implements AjwxPort {

    /**
     * Positive flag set by isCreated(true) and setAppFlag(false); the negative FLAG_PARKED values
     * are written by runLoader, and zero means unset (see isParked).
     */
    public static final int FLAG_CREATED = 1;
    /**
     * 加载器失败值
     * @see #APP_FLAG
     */
    public static final int FLAG_PARKED_FAILURE = -2;
    /**
     * Written by runLoader when finding the loader class, finding its main method or running main
     * throws.
     */
    public static final int FLAG_PARKED_ERROR = -3;
    /**
     * 加载器成功值
     * @see #APP_FLAG
     */
    public static final int FLAG_PARKED_OK = -1;
    /**
     * 当前屏幕分辨率宽度
     * @see #onCreate
     */
    public static int SCREEN_WIDTH, APP_FLAG;
    /**
     * 屏幕像素密度
     * @see #onCreate
     */
    public static float DEVICE_DENSITY;
    /**
     * 视图类前缀-
     * 用于getView动态加载视图类
     */
    public static String VIEW_PREFIX = "com.elleno.view";
    /**
     * 应用加载类-
     * 用于runLoader反射调用其main方法
     */
    public static String APP_LOADER = "com.elleno.util.AppLoader";
    /**
     * 记录Activity的过渡动画-
     * onPause使用[0]或[4]与[1]，finish使用[2]与[3]或[5]
     * @see #onPause
     * @see QuickActivity#finish
     */
    public static int[] TRANSITION_ANIMATION;
    /**
     * Set before a transition begins; onPause consumes and clears it, and applies
     * TRANSITION_ANIMATION entries only while it is true.
     */
    public static boolean TRANSITION_START_FLAG;
    /**
     * Makes onPause use entry 4 instead of entry 0 as the enter animation when the array has more
     * than three entries; cleared once used.
     */
    public static boolean TRANSITION_START_FADE;
    /**
     * Makes QuickActivity.finish use entry 5 instead of entry 3 as the exit animation when the
     * array has more than four entries; cleared once used.
     */
    public static boolean TRANSITION_FINISH_FADE;
    /**
     * 当前应用状态
     * [0] 前台
     * [1] 后台
     * [>1] 有线程等待前台
     */
    public SyncInteger mainStatus;
    /**
     * 当前所有存活的Activity-
     * [0] 根Activity
     */
    public static ArrayList<CoreActivity> CORE_LIST;
    /**
     * 文件偏好设置
     * @see #getAppMainPref 获取主设置项
     * @see #getAppUserPref 获取用户设置项
     * @see #listUserPref 获取用户设置列表
     */
    public static SharedPreferences MAIN_PREF_OBJ, USER_PREF_OBJ;
    /**
     * @see CoreActivity#getAppMainPref
     * @see CoreActivity#getAppUserPref
     */
    public static String MAIN_PREF_NAME, USER_PREF_NAME;
    /**
     * @see CoreActivity#getShared()
     */
    public static HashMap<String, Object> MAIN_SHARED_MAP;
    /**
     * @see #getAppPackageInfo
     */
    public static PackageInfo PACKAGE_INFO;
    /**
     * @see #getAppMainHttp
     */
    public static NetBaseSim MAIN_HTTP_AUXI;
    /**
     * @see #getSetting
     */
    public static Object MAIN_SETTING;
    /**
     * Prefix of every per-user preference file name; listUserPref counts or deletes files by this
     * prefix.
     */
    public final static String USER_PREFIX = "u-";
    public final static String EXTRA_PUSH_KEY = "extra_push";
    /**
     * Intent boolean extra read by containTint and containFits; when absent it counts as true.
     */
    public final static String EXTRA_TINT_KEY = "extra_tint";
    /**
     * Shared-map key of a GrantPort; onRequestPermissionsResult removes it when a result arrives,
     * so one stored port serves one result.
     */
    public final static String GRANT_PORT = "grant_port";

    public Logger log;
    public CoreActivity parent;
    public BaseLayout baseLayout;
    /**
     * Pending message for a web port, delivered and cleared in onResume, or in onDestroy to the
     * parent when post_free is set.
     */
    public String post_data, post_target;
    public boolean post_free;
    /**
     * Layer index used to pick the web port; reset to zero after each delivery.
     */
    public int activeLayer; // 活动层次

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Static caches are filled only by the first activity created in the process; later
        // activities reuse them.
        super.onCreate(savedInstanceState);
        // 初始化日志对象
        if (log == null) {
            log = new Logger(this.getClass());
        }
        // 初始化活动集合
        if (CORE_LIST == null) CORE_LIST = new ArrayList<>();
        // 设置像素密度和屏幕分辨
        if (DEVICE_DENSITY == 0) {
            // DEVICE_DENSITY doubles as the "already read" marker, so SCREEN_WIDTH is set only
            // here, once, and release does not reset either value.
            DisplayMetrics dm = getResources().getDisplayMetrics();
            DEVICE_DENSITY = dm.density;
            SCREEN_WIDTH = dm.widthPixels;// 获取屏幕分辨率宽
            WebCoreMock.setGlobal(DEVICE_DENSITY);
        }
        // 任务分派初始化
        if (TaskDispatcher.getUiHandler() == null) {
            TaskDispatcher.createUiHandler();
        }
        // 父Activity为当前队尾
        parent = CORE_LIST.isEmpty() ? null : CORE_LIST.get(CORE_LIST.size()-1);
        CORE_LIST.add(this); // 注册尾部
        // Each activity has its own counter, so background waits are tracked per instance.
        mainStatus = new SyncInteger();
        // 初始化状态栏配置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The status bar configuration is initialised once per process, only on KitKat and
            // later.
            if (!SystemBarTintManager.SystemBarConfig.isInitValue()) {
                SystemBarTintManager.SystemBarConfig.initialize(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The message goes to the web port of activeLayer if one exists, otherwise through
        // postToSpecial; both fields are then cleared so it is delivered once.
        if (post_data != null || post_target != null) {
            WebCoreView port = baseLayout.getWebPort(activeLayer);
            if (port != null) {
                port.onMessage(port, post_data, post_target);
            } else {
                baseLayout.postToSpecial(activeLayer, post_data, post_target);
            }
            post_data = null; post_target = null;
        }
        // The next post targets layer zero unless a layer is set again.
        activeLayer = 0;
        // Marks the foreground and wakes any thread blocked in isBackground(true).
        goForeground();
    }

    @Override
    protected void onPause() {
        // Status 1 marks the background before the transition, so threads calling isBackground see
        // it; goForeground in onResume sets it back to zero.
        mainStatus.set(1);
        // 过渡效果
        if (TRANSITION_START_FLAG) {
            TRANSITION_START_FLAG = false;
            if (TRANSITION_ANIMATION != null && TRANSITION_ANIMATION.length > 1) {
                // Example: with six entries and start fade set, entries 4 and 1 are used; without
                // fade, entries 0 and 1.
                int id = 0;
                if (TRANSITION_START_FADE) {
                    if (TRANSITION_ANIMATION.length > 3) id = 4;
                    TRANSITION_START_FADE = false;
                }
                overridePendingTransition(TRANSITION_ANIMATION[id], TRANSITION_ANIMATION[1]);
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Leaving the list first means activities created later no longer pick this one as parent
        // or root.
        removeFromQueue();
        // A free post is handed to the parent activity's layout at the layer copied in
        // setFreePost.
        if (post_free) {
            post_free = false;
            if (parent != null && parent.baseLayout != null) {
                if (post_data != null || post_target != null) {
                    BaseLayout base = parent.baseLayout;
                    WebCoreView port = base.getWebPort(activeLayer);
                    if (port != null) {
                        port.onMessage(port, post_data, post_target);
                    } else {
                        base.postToSpecial(activeLayer, post_data, post_target);
                    }
                }
            }
            // Cleared even when there is no parent or layout, so in that case the message is
            // dropped.
            post_data = null; post_target = null; activeLayer = 0;
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // onDestroy calls this again; removeFromQueue leaves the list unchanged when this instance
        // is already gone.
        removeFromQueue();
        super.finish();
    }


    // ============ permission begin ============
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // The port is removed from the shared map, so a later result with no newly stored port is
        // ignored.
        GrantPort port = (GrantPort) getShared(GRANT_PORT, true);
        if (port != null) {
            port.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // ============ resource begin ============
    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    public int getResColor (int id) {
        // These getters use the resource overloads that take no theme argument; the annotation
        // silences their deprecation warnings.
        return getResources().getColor(id);
    }

    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    public Drawable getResDrawable (int id) {
        return getResources().getDrawable(id);
    }

    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    public float getResDimension (int id) {
        return getResources().getDimension(id);
    }

    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    public int getResDimensionPixelSize(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    // ============ resource end ============

    // ============ status and extra begin ============

    /**
     * 后台状态：主动-
     * 处理状态标记和阻塞
     * @param wait 是否等待前台
     * @return 后台状态
     */
    public boolean isBackground(boolean wait) {
        // Nonzero means background. With wait, the counter is raised above 1 so goForeground knows
        // to notify, then the caller blocks on the counter's monitor until notifyAll; true is
        // returned even after waking, and an interrupt is only logged.
        if (mainStatus.get() != 0) {
            if (wait) {
                synchronized (mainStatus) {
                    try {
                        mainStatus.increase();
                        mainStatus.wait();
                    } catch (Exception ex) {
                        log.d("background thread error");
                    }
                }
            }
            return true;
        }
        return false;
    }
    /**
     * 后台状态：被动-
     * 处理状态重置和唤醒
     */
    public void goForeground() {
        // A value above 1 means some thread incremented the counter while waiting, so notifyAll
        // runs only then; the counter is then reset to 0.
        if (mainStatus.get() != 0) {
            if (mainStatus.get() > 1) {
                synchronized (mainStatus) {
                    // 唤醒等待前台的线程
                    mainStatus.notifyAll();
                }
            }
            mainStatus.set(0);
        }
    }
    /**
     * 是否过渡休眠中-
     * @return 未标记开启过渡
     */
    public boolean isAppSleeping() {
        // True whenever no start transition is pending, i.e. TRANSITION_START_FLAG is false.
        return !CoreActivity.TRANSITION_START_FLAG;
    }
    /**
     * 获取额外配置设置对象
     * @param <T> 保持与实现方一致
     * @return MAIN_SETTING 或 null
     */
    @SuppressWarnings("unchecked")
    public <T> T getSetting() {
        // The cast is unchecked: a wrong T fails with ClassCastException at the caller's
        // assignment, not here.
        return ((T) MAIN_SETTING);
    }

    public BaseLayout getBaseLayout() {
        return baseLayout;
    }

    public void clearBaseLayout() {
        if (baseLayout != null) {
            // Clears the layout's content and drops the reference; a second call does nothing.
            baseLayout.clear(); baseLayout = null;
        }
    }

    // ============ status and extra end ============

    // ============ package begin ============
    public PackageInfo getPackageInfo() {
        // When nothing is cached, the root activity's application context is used for the lookup.
        return (PACKAGE_INFO == null ? getAppPackageInfo(getAppActivity().getApplicationContext()) : PACKAGE_INFO);
    }

    public static PackageInfo getAppPackageInfo(Context ctx) {
        // Caches the first successful lookup; on failure nothing is cached and null is returned,
        // so the next call tries again.
        if (PACKAGE_INFO == null) {
            try {
                PackageManager manager = ctx.getPackageManager();
                PACKAGE_INFO = manager.getPackageInfo(ctx.getPackageName(), 0);
            } catch (Exception e) {
                return null;
            }
        }
        return PACKAGE_INFO;
    }
    // ============ package end ============

    // ============ main pref edit access begin ============
    public SharedPreferences getMainPref() {
        // When nothing is cached, the file is opened through the root activity's application
        // context.
        return (MAIN_PREF_OBJ == null ? getAppMainPref(getAppActivity().getApplicationContext()) : MAIN_PREF_OBJ);
    }

    public SharedPreferences.Editor getMainEdit() {
        return getMainPref().edit();
    }

    public static SharedPreferences getAppMainPref(Context ctx) {
        // MAIN_PREF_NAME must be set beforehand; until then null is returned and nothing is
        // cached.
        if (MAIN_PREF_OBJ == null && MAIN_PREF_NAME != null) {
            MAIN_PREF_OBJ = ctx.getSharedPreferences(MAIN_PREF_NAME, MODE_PRIVATE);
        }
        return MAIN_PREF_OBJ;
    }

    public static SharedPreferences.Editor getAppMainEdit(Context ctx) {
        return getAppMainPref(ctx).edit();
    }
    // ============ main pref edit access end ============

    // ============ user pref edit access begin ============
    public SharedPreferences getUserPref(String id) {
        // The cached object is returned when the id matches the current user file, e.g. id 42
        // matches the name u-42; otherwise the cached user is switched.
        if (USER_PREF_NAME != null && USER_PREF_NAME.equals(USER_PREFIX + id)) {
            return USER_PREF_OBJ;
        } else {
            return getAppUserPref(getAppActivity().getApplicationContext(), id);
        }
    }

    public SharedPreferences.Editor getUserEdit(String id) {
        return getUserPref(id).edit();
    }

    public static SharedPreferences getAppUserPref(Context ctx, String id) {
        if (USER_PREF_NAME != null && USER_PREF_NAME.equals(CoreActivity.USER_PREFIX + id)) {
            return CoreActivity.USER_PREF_OBJ;
            // 同用户时不再次读取
        }
        // Loading another id replaces both cached fields, so the preferences of only one user are
        // held at a time.
        CoreActivity.USER_PREF_NAME = CoreActivity.USER_PREFIX + id;
        CoreActivity.USER_PREF_OBJ = ctx.getSharedPreferences(
                USER_PREF_NAME, MODE_PRIVATE);
        return CoreActivity.USER_PREF_OBJ;
    }

    public static SharedPreferences.Editor getAppUserEdit(Context ctx, String id) {
        return getAppUserPref(ctx, id).edit();
    }

    /**
     * Sums the byte sizes of preference files whose names start with the user prefix; with remove
     * set it deletes and counts only those not containing exclude. Example: u-1.xml of 100 bytes
     * and u-2.xml of 50 bytes, removed with exclude u-2, returns 100 and deletes u-1.xml. A
     * missing directory gives 0.
     */
    public static long listUserPref(Context ctx, boolean remove, String exclude) {
        long size = 0;
        File file = new File(getAppSharedPrefs(ctx, null, null));
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().startsWith(USER_PREFIX)) {
                        if (remove) {
                            if (exclude == null || !f.getName().contains(exclude)) {
                                // The size is read before deleting, since a deleted file reports
                                // length 0.
                                size += f.length(); f.delete();
                            }
                        } else {
                            size += f.length();
                        }
                    }
                }
            }
        }
        return size;
    }
    // ============ user pref edit access end ============

    // ============ shared data access begin ============
    public HashMap<String, Object> getShared() {
        return getAppShared();
    }

    public Object getShared(String key, boolean remove) {
        return getAppShared(key, remove);
    }

    public void setShared(String key, Object obj) {
        setAppShared(key, obj);
    }

    public void clearShared() {
        clearAppShared();
    }

    /**
     * Creates the map lazily; getAppShared(key, remove) does not create it and returns null
     * instead.
     */
    public static HashMap<String, Object> getAppShared() {
        if (MAIN_SHARED_MAP == null) {
            MAIN_SHARED_MAP = new HashMap<>();
        }
        return MAIN_SHARED_MAP;
    }

    public static Object getAppShared(String key, boolean remove) {
        if (MAIN_SHARED_MAP == null) return null;
        return (remove ? MAIN_SHARED_MAP.remove(key) : MAIN_SHARED_MAP.get(key));
    }

    public static void setAppShared(String key, Object obj) {
        if (MAIN_SHARED_MAP == null) {
            MAIN_SHARED_MAP = new HashMap<>();
        }
        // Values that LangUtil.isEmpty reports as empty remove the key rather than being stored.
        if (LangUtil.isEmpty(obj)) {
            MAIN_SHARED_MAP.remove(key);
        } else {
            MAIN_SHARED_MAP.put(key, obj);
        }
    }

    public static void clearAppShared() {
        if (MAIN_SHARED_MAP != null) {
            MAIN_SHARED_MAP.clear();
        }
    }
    // ============ shared data access end ============

    // ============ http auxi access begin ============
    public NetBaseSim getMainHttp() {
        // Returns the cached helper without creating it, unlike getAppMainHttp, so it is null
        // until that static method has run.
        return MAIN_HTTP_AUXI;
    }

    public static NetBaseSim getAppMainHttp() {
        if (MAIN_HTTP_AUXI == null) {
            // Created once and shared by all activities.
            MAIN_HTTP_AUXI = new Net2Auxi();
        }
        return MAIN_HTTP_AUXI;
    }
    // ============ http auxi access end ============

    // ============ post access begin ============
    public void setPost(String data, String target) {
        // Stored for delivery in this activity's onResume.
        post_data = data;
        post_target = target;
    }

    /**
     * With free set, the message goes to the parent on destroy, and activeLayer is copied from the
     * parent's current layer so it reaches that port.
     */
    public void setFreePost(boolean free, String data, String target) {
        post_free = free;
        post_data = data;
        post_target = target;
        if (free) { // 迁移父层次
            if (parent != null) {
                activeLayer = parent.activeLayer;
            }
        }
    }
    public void setActiveLayer(int layer) {
        activeLayer = layer;
    }
    // ============ post access end ============

    // ============ view access begin ============
    public View getView(String cls, Object ctx, int width, int height, JsonModal obj) {
        // Resolves cls under VIEW_PREFIX, e.g. cls X gives com.elleno.view.X, which needs a no-arg
        // constructor and must implement AuxiPort; a null ctx falls back to this activity's
        // layout. Any failure is logged and yields null.
        try {
            Class<?> clazz = Class.forName(VIEW_PREFIX + "." + cls);
            Object auxi = clazz.newInstance();
            if (!(auxi instanceof AuxiPort)) {
                throw new RuntimeException("not auxi view");
            }
            if (ctx == null) ctx = baseLayout;
            return ((AuxiPort) auxi).onLoad(ctx, width, height, obj);
        } catch (ClassNotFoundException ce) {
            log.d("auxi view not found");
        } catch (Exception ex) {
            log.d("auxi view error", ex);
        }
        return null; // 失败跳过
    }

    @Override
    public Object runAjwxObj(String method, JsonModal data, AjwxTask task) {
        try {
            // Dispatches by method name through AjwxUtil against the CoreActivity type; a missing
            // method is logged as a warning and, like any other failure, gives null.
            return AjwxUtil.runAjwxObj(CoreActivity.class, this, method, data, task);
        } catch (NoSuchMethodException me) {
            log.d(String.format("ajwx: [%s] not found", method), Logger.LEVEL_WARN);
        } catch (Exception ex) {
            log.d("ajwx error", ex);
        }
        return null;
    }
    // ============ view access end ============

    // ============ padding access begin ============
    public boolean containTint() {
        // True only when the tint extra is absent or true, the window is not in multi-window mode
        // and the status bar is translucent; content is then placed below the status bar.
        return (getIntent().getBooleanExtra(EXTRA_TINT_KEY, true) &&
                !SystemBarTintManager.SystemBarConfig.isInMultiWindowMode(this) &&
                SystemBarTintManager.SystemBarConfig.isTranslucentStatus(this));
    }

    public boolean containFits() {
        // Not the negation of containTint: with the extra unset, in a single window with a
        // translucent status bar, both return true.
        return (getIntent().getBooleanExtra(EXTRA_TINT_KEY, true) ||
                SystemBarTintManager.SystemBarConfig.isInMultiWindowMode(this) ||
                !SystemBarTintManager.SystemBarConfig.isTranslucentStatus(this));
    }

    public int getTintHeight() {
        return SystemBarTintManager.SystemBarConfig.getStatusBarHeight();
    }

    public int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 最常用-
     * 普通View布置在全屏
     * @return fits width
     */
    public int getFitsWidth() {
        return getScreenWidth();
    }

    /**
     * 最常用-
     * 普通View布置在全屏
     * @return fits height
     */
    public int getFitsHeight() {
        // Example: a 1920 pixel screen with a 72 pixel status bar under tint gives 1848.
        return (containTint() ? getScreenHeight() - getTintHeight() : getScreenHeight());
    }

    public FrameLayout.LayoutParams getFitsLayoutParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (containTint()) {
            // The top margin equals the height that getFitsHeight subtracts, so the view fills the
            // rest of the screen.
            lp.topMargin = getTintHeight();
        }
        return lp;
    }
    // ============ padding access end ============

    // ============ directory access begin ============
    public static String getAppSharedPrefs(Context ctx, String parent, String child) {
        // A null parent means the app's data directory, taken as the parent of the cache dir; the
        // result is parent/shared_prefs plus an optional /child, e.g. child a.xml gives
        // .../shared_prefs/a.xml.
        parent = (parent == null ? ctx.getCacheDir().getParent() : parent);
        return (parent + "/shared_prefs" + (child == null ? "" : ("/" + child)));
    }

    public String getSharedPrefs(String parent, String child) {
        return getAppSharedPrefs(this, parent, child);
    }
    public String getSharedPrefs(String child) {
        return getAppSharedPrefs(this, null, child);
    }
    public String getSharedPrefs() {
        return getAppSharedPrefs(this, null, null);
    }
    public File getSharedPrefsDir() {
        return new File(getAppSharedPrefs(this, null, null));
    }

    public String getDataPath(String child) {
        String extra = child == null ? "" : ("/" + child);
        // Goes two levels up from the cache dir, one level above the app's own data directory; a
        // non-null child is appended after a slash.
        return getCacheDir().getParentFile().getParent() + extra;
    }

    public File getDataDir(String child) {
        return new File(getDataPath(child));
    }

    public String getExternalPath(String child) {
        String extra = child == null ? "" : ("/" + child);
        // Built from the shared external storage root, with a non-null child appended after a
        // slash.
        return (Environment.getExternalStorageDirectory().getAbsolutePath() + extra);
    }

    public File getExternalDir(String child) {
        return new File(getExternalPath(child));
    }
    // ============ directory access end ============

    // ============ global operation begin ============
    public CoreActivity getAppActivity() {
        // Root activity at index 0, or this activity when the list is null or empty.
        CoreActivity activity = getActivity(0);
        return (activity == null ? this : activity);
    }

    /**
     * Swaps this activity with the tail so it becomes last, and therefore the parent of the next
     * activity created. Returns the activity moved out of the tail, or null when this one is
     * already last or not listed. Example: with [A, B, C], B.occupyFront() gives [A, C, B] and
     * returns C.
     */
    public CoreActivity occupyFront() {
        CoreActivity tail = null;
        if (CORE_LIST != null) {
            int last = CORE_LIST.size() - 1;
            int index = CORE_LIST.lastIndexOf(this);
            if (index != last && index != -1) {
                tail = CORE_LIST.get(last);
                CORE_LIST.set(last, this);
                CORE_LIST.set(index, tail);
            }
        }
        return tail;
    }

    public void removeFromQueue() {
        if (CORE_LIST != null && CORE_LIST.size() > 0) {
            // Only the last occurrence of this instance is removed; when it is absent the list is
            // unchanged.
            int index = CORE_LIST.lastIndexOf(this);
            if (index != -1) {
                CoreActivity last = CORE_LIST.remove(index);
                if (last != this) { // 自适应插入队尾
                    CORE_LIST.remove(this);
                    CORE_LIST.add(last);
                }
            }
        }
    }

    /**
     * 反射调用APP_LOADER的main方法并设置APP_FLAG
     * @param context 上下文
     * @param intent 入口参数
     * @return ok?
     * @see com.elleno.util.AppLoader#main
     */
    public static boolean runLoader(Context context, Intent intent) {
        // main must be a public static method taking Context and Intent. Only an explicit Boolean
        // false counts as failure, so a void or non-Boolean result sets FLAG_PARKED_OK; any
        // reflection error, including an exception thrown inside main, sets FLAG_PARKED_ERROR.
        boolean ret = false;
        try {
            Class<?> clazz = Class.forName(CoreActivity.APP_LOADER);
            Method main = clazz.getMethod("main", Context.class, Intent.class);
            Object obj = main.invoke(null, context, intent);
            if (obj instanceof Boolean && !((Boolean) obj)) {
                CoreActivity.APP_FLAG = FLAG_PARKED_FAILURE; // 业务加载失败
            } else {
                CoreActivity.APP_FLAG = FLAG_PARKED_OK; ret = true;
            }
        } catch (Exception e) {
            CoreActivity.APP_FLAG = FLAG_PARKED_ERROR;
            Logger.t("CoreActivity", "app loader not found"); ret = false;
        }
        return ret;
    }

    public static CoreActivity getActivity(int index) {
        CoreActivity activity;
        if (CORE_LIST != null) {
            // With three activities, -1 maps to index 2 and -4 stays negative, giving null.
            if (index < 0) index += CORE_LIST.size(); // 负数从末尾计
            if (index < 0 || index >= CORE_LIST.size()) {
                activity = null;
            } else {
                activity = CORE_LIST.get(index);
            }
        } else {
            activity = null;
        }
        return activity;
    }

    public static boolean isCreated(boolean selfCreate) {
        // Returns true only when the flag is already FLAG_CREATED. With selfCreate, a first call
        // sets the flag and still returns false, so a second call returns true; any parked
        // negative value is overwritten.
        if (CoreActivity.APP_FLAG == CoreActivity.FLAG_CREATED) {
            return true;
        }
        if (selfCreate) {
            CoreActivity.APP_FLAG = CoreActivity.FLAG_CREATED;
        }
        return false;
    }
    /**
     * APP_FLAG是否已被设置
     * @return ok?
     * @see #setAppFlag(boolean)
     */
    public static boolean isParked() {
        // Any nonzero flag counts, FLAG_CREATED and the parked values alike.
        return CoreActivity.APP_FLAG != 0;
    }
    /**
     * 设置APP_FLAG
     * @param stop 是否重置为0，否则设为FLAG_CREATED
     */
    public static void setAppFlag(boolean stop) {
        CoreActivity.APP_FLAG = (stop ? 0 : CoreActivity.FLAG_CREATED);
    }
    /**
     * 清空静态类内容
     * 只能清空static内容，不保证普通成员全清
     */
    public static void release() {
        // Only these static references are dropped; DEVICE_DENSITY, SCREEN_WIDTH, APP_FLAG,
        // MAIN_HTTP_AUXI and the transition flags keep their values, so a later onCreate rebuilds
        // the list but not the metrics.
        CORE_LIST = null;
        TRANSITION_ANIMATION = null;
        PACKAGE_INFO = null;
        MAIN_PREF_NAME = null;
        MAIN_PREF_OBJ = null;
        USER_PREF_NAME = null;
        USER_PREF_OBJ = null;
        MAIN_SHARED_MAP = null;
        MAIN_SETTING = null;

        SQLiteHelper.release();
        AjwxUtil.release();
        GifUtil.removeAllGif();
        TaskDispatcher.shutdownThreadPool();
        Net2Client.releaseNetwork();
    }
    // ============ global operation end ============
}
