/*
 * A ContextWrapper under which a view, expected to be a WebScaledView, is constructed with a mock
 * screen density. The static trim(Context, Class, int) decides whether to mock and wraps the
 * context. On API 21+ it changes the default display's logical density through reflection, on
 * 19–20 it changes the application's shared DisplayMetrics, and below 19 it supplies its own
 * Resources. It then builds the view and restores the device density. GLOBAL_DENSITY also scales
 * sizes, dimensions and layouts via AppUtil.
 */
package com.elleno.view;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.elleno.app.CoreActivity;
import com.elleno.util.AppUtil;
import com.elleno.util.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class WebCoreMock extends ContextWrapper {

    private static final Logger log = new Logger(WebCoreMock.class);

    // 是否启用虚拟上下文
    private static boolean TRIMMED_CONTEXT = false;

    // 虚拟屏幕密度 (mock.density)
    private static float DEFAULT_DENSITY = 1.0F;
    /**
     * Used when trim is called with the global flag and by every size helper; set by fixGlobal or
     * setGlobal.
     */
    private static float GLOBAL_DENSITY = 1.0F;

    /**
     * Counts instances whose density restore was deferred by setRecover(false).
     */
    private static int RECOVER_COUNT = 0;

    // ----------------- 原生方式的虚拟上下文 ---------------

    private Resources cxt_resources;
    private DisplayMetrics cxt_metrics;
    /**
     * Density this instance imposes, chosen at construction from GLOBAL_DENSITY or
     * DEFAULT_DENSITY.
     */
    private float cxt_mock_density;

    public WebCoreMock(Context base, boolean global) {
        super(base);
        if(global){
            cxt_mock_density = GLOBAL_DENSITY;
        }else{
            cxt_mock_density = DEFAULT_DENSITY;
        }
        // Below API 19 the mock is private to this wrapper: it copies the real metrics with only
        // density changed, and getResources returns a Resources exposing them. The getResources
        // call above still returns the base resources because cxt_resources is assigned only
        // afterwards.
        if(Build.VERSION.SDK_INT < 19){
            cxt_metrics = new DisplayMetrics();
            cxt_metrics.setTo(getResources().getDisplayMetrics());
            cxt_metrics.density = cxt_mock_density;
            cxt_resources = new Resources(getAssets(), null, null){
                public DisplayMetrics getDisplayMetrics() {
                    return cxt_metrics;
                }
            };
        }
    }

    public Resources getResources() {
        return cxt_resources != null ? cxt_resources : super.getResources();
    }

    /**
     * Throws ClassCastException if the wrapped context is not a CoreActivity.
     */
    public CoreActivity getCoreActivity(){
        return (CoreActivity) super.getBaseContext();
    }

    public float getMockDensity() {
        return cxt_mock_density;
    }

    private Field getRefField(Class<?> clazz, String name) throws Exception{
        Field f = clazz.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private Object getProvider(Object obj) throws Exception {
        return getRefField(WebView.class, "mProvider").get(obj);
    }

    private Object getCallbackProxy(Object obj) throws Exception {
        return getRefField(obj.getClass(), "mCallbackProxy").get(obj);
    }

    private Field getContextField(Object obj) throws Exception {
        return getRefField(obj.getClass(), "mContext");
    }


    /**
     * Reaches the WebView's provider, then its callback proxy, and points that proxy's mContext at
     * the wrapped context instead of this wrapper. Any reflection failure is only logged.
     */
    public void recoverContext(Object obj){
        try{
            Object proxy = getCallbackProxy(getProvider(obj));
            Field cxtF = getContextField(proxy);
            cxtF.set(proxy, super.getBaseContext());
        }catch (Exception ex){
            log.d("recover context error", ex);
        }
    }

    /**
     * Writes into the application's shared DisplayMetrics, so every reader of them sees the mock
     * density until recover() puts CoreActivity.DEVICE_DENSITY back.
     */
    public void replace(){
        Context context = super.getBaseContext();
        DisplayMetrics device = context.getApplicationContext().getResources().getDisplayMetrics();
        device.density = cxt_mock_density;
    }

    public void recover(){
        Context dc = super.getBaseContext();
        DisplayMetrics device = dc.getApplicationContext().getResources().getDisplayMetrics();
        device.density = CoreActivity.DEVICE_DENSITY;
    }

    private boolean recover = true;

    public boolean isRecover() {
        return recover;
    }

    /**
     * Deferred restores are counted across instances: two setRecover(false) calls bring the count
     * to 2, and the device density is restored only when the second setRecover(true) brings it
     * back to 0.
     */
    public void setRecover(boolean recover) {
        if(recover){
            RECOVER_COUNT--;
            if(RECOVER_COUNT == 0){
                recover();
            }
        }else{
            RECOVER_COUNT++;
        }
        this.recover = recover;
    }

    private Object getDisplayInfo(Object obj) throws Exception {
        return getRefField(Display.class, "mDisplayInfo").get(obj);
    }

    private Field getDisplayIdField(Object obj) throws Exception {
        return getRefField(obj.getClass(), "mDisplayId");
    }

    private Field getValidFlagField(Object obj) throws Exception {
        return getRefField(obj.getClass(), "mIsValid");
    }

    private Field getDensityDpiField(Object obj) throws Exception {
        Field denF = obj.getClass().getDeclaredField("logicalDensityDpi");
        denF.setAccessible(true);
        return denF;
    }

    /**
     * Sets the default display's logical density dpi to the mock density times DENSITY_DEFAULT
     * (1.5 gives 240) and its id to -1. recoverDisplay puts back the device value, id 0 and the
     * valid flag. Failures are only logged.
     */
    public void replaceDisplay(){
        try{
            Context dc = super.getBaseContext().getApplicationContext();
            Display display = ((WindowManager) dc.getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay();
            Object disI = getDisplayInfo(display);
            Field denF = getDensityDpiField(disI);
            denF.setInt(disI, (int) (cxt_mock_density * DisplayMetrics.DENSITY_DEFAULT));
            Field didF = getDisplayIdField(display);
            didF.set(display, -1);
        }catch (Exception ex){
            log.d("replace display error", ex);
        }
    }

    public void recoverDisplay(){
        try{
            Context dc = super.getBaseContext().getApplicationContext();
            Display display = ((WindowManager) dc.getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay();
            Object disI = getDisplayInfo(display);
            Field denF = getDensityDpiField(disI);
            denF.setInt(disI, (int) (CoreActivity.DEVICE_DENSITY * DisplayMetrics.DENSITY_DEFAULT));
            Field didF = getDisplayIdField(display);
            didF.set(display, 0);
            getValidFlagField(display).setBoolean(display, true);
        }catch (Exception ex){
            log.d("recover display error", ex);
        }
    }

    // ---------------- 系统缩放 ----------------

    public static boolean isTrim() {
        return TRIMMED_CONTEXT;
    }

    public static void setTrim(boolean flag) {
        WebCoreMock.TRIMMED_CONTEXT = flag;
    }

    /**
     * With trimSize 1080 and fixSize 360 the ratio 3.0 exceeds 1.5, so the density becomes
     * 1080/540 = 2.0; with 480 and 360 the ratio 1.33 is kept. fixSize must be positive, since
     * zero yields an infinite or NaN density.
     */
    public static void fixGlobal(int trimSize, int fixSize){
        // >1.5 固定范围
        float density = (float)trimSize / fixSize;
        if(density > 1.5){
            density = trimSize / (fixSize * 1.5F);
        }
        WebCoreMock.GLOBAL_DENSITY = density;
    }

    public static float setGlobal(float global) {
        GLOBAL_DENSITY = global;
        return GLOBAL_DENSITY;
    }

    /** 获取虚拟尺寸密度 */
    public static float getGlobal(){
        return GLOBAL_DENSITY;
    }

    /** 获取虚拟尺寸 */
    public static int getGlobalSizeIfPositive(int trimSize){
        // Non-positive values pass through unscaled; positive ones are scaled and truncated, so
        // density 1.5 turns 3 into 4.
        return trimSize > 0 ? (int)(GLOBAL_DENSITY * trimSize) : trimSize;
    }

    public static int getGlobalSize(int trimSize){
        return (int)(GLOBAL_DENSITY * trimSize);
    }

    /**
     * A negative size counts back from outSize: with outSize 1000, size -100 and density 2 the
     * result is 800. Zero yields outSize or 0 depending on the flag.
     */
    public static int getGlobalSize(int size, int outSize, boolean outSizeIfZero){
        if(size > 0){
            return getGlobalSize(size);
        }else if(size < 0){
            return outSize + getGlobalSize(size);
        }else{
            return outSizeIfZero ? outSize : size;
        }
    }

    public static float getGlobalDimension(Context context, int dimensionId){
        return AppUtil.getTrimDimension(context, dimensionId, GLOBAL_DENSITY);
    }

    /** 构建备用模式组件 */
    public static View trim(Context context, int layoutId){
        return AppUtil.loadTrimLayout(context, layoutId, GLOBAL_DENSITY);
    }

    public static View trim(Context context, int layoutId, ViewGroup attachRoot){
        return AppUtil.loadTrimLayout(context, layoutId, GLOBAL_DENSITY, attachRoot);
    }

    /** 构建虚拟上下文对象 */
    public static <T> T trim(Context context, Class<? extends T> clazz, int trimType){
        // bit 1: skip trimming, bit 2: use the default density instead of the global one
        boolean trim = TRIMMED_CONTEXT && (trimType & 1) == 0;
        // glob selects GLOBAL_DENSITY unless bit 2 of trimType is set.
        boolean glob = (trimType & 2) == 0;
        // No mocking is needed when the chosen density already equals the device density.
        if(trim){
            if(glob){
                if(GLOBAL_DENSITY == CoreActivity.DEVICE_DENSITY) trim = false;
            }else{
                if(DEFAULT_DENSITY == CoreActivity.DEVICE_DENSITY) trim = false;
            }
        }
        try{
            // clazz needs a public constructor taking a Context; otherwise the catch below logs
            // and null is returned.
            Constructor<?> cons = clazz.getConstructor(Context.class);
            Object obj;
            if(trim){
                WebCoreMock cxt = new WebCoreMock(context, glob);
                if(Build.VERSION.SDK_INT >= 21){
                    cxt.replaceDisplay();
                }else if(Build.VERSION.SDK_INT >= 19){
                    cxt.replace();
                }
                // If construction throws, the density is restored before rethrowing, so the mock
                // does not stay in the shared display state.
                try{
                    obj = cons.newInstance(cxt);
                }catch (Exception e){
                    if(Build.VERSION.SDK_INT >= 21){
                        cxt.recoverDisplay();
                    }else if(Build.VERSION.SDK_INT >= 19){
                        cxt.recover();
                    }
                    throw e;
                }
                if(Build.VERSION.SDK_INT >= 21){
                    cxt.recoverDisplay();
                }else{
                    if(Build.VERSION.SDK_INT >= 19){
                        // On API 19 with release 4.4, or 4.4 followed by .1 to .3 groups, the mock
                        // density is left in place and counted; a later setRecover(true) restores
                        // it once the count reaches zero.
                        if(Build.VERSION.SDK_INT == 19 &&
                                Build.VERSION.RELEASE.matches("4\\.4(\\.[1-3])*")){
                            cxt.setRecover(false);
                        }else{
                            cxt.recover();
                        }
                    }else if(Build.VERSION.SDK_INT >= 14){
                        // 兼容考虑 WebView.context
                        cxt.recoverContext(obj);
                    }
                }
                // The mocked path requires a WebScaledView; any other class fails this cast after
                // the density was already restored, and the method returns null.
                WebScaledView scaled = (WebScaledView) obj;
                scaled.setDensity(cxt.cxt_mock_density);
            }else{
                // Without mocking, the view gets the original context untouched.
                obj = cons.newInstance(context);
            }
            return clazz.cast(obj);
        }catch (Exception ex){
            log.d("trim webview error", ex);
        }
        return null;
    }

}
