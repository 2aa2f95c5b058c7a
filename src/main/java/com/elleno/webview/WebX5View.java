/*
 * Extends the SDK WebView into an app page host. onLoad sets up scrolling, registers corePort
 * under the JavaScript name CoreView, merges config flags over coreData defaults and loads the
 * URL, and the first size change loads homeUrl. Native code calls page functions through
 * evalJavascript, which runs a call only when the named window function exists and stops once
 * isClosed is set. responseObject can answer page requests from local storage, either under the
 * app file directory through a protocol marker or, for a registered domain, from a web root or APK
 * assets. Ajwx method names go through AjwxUtil with a fallback to the parent WebCoreView, and
 * messages are routed down a dotted tag path to child views.
 */
package com.elleno.webview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.MimeTypeMap;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.elleno.app.CoreActivity;
import com.elleno.util.AjwxPort;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.SystemBarTintManager;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.DialogReflex;
import com.elleno.view.WebCoreView;
import com.elleno.view.WebScaledView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

public class WebX5View extends WebView implements AuxiPost, AjwxPort, CoreFree {
    public Logger log;
    /**
     * Null when the context is not a CoreActivity, yet onQuickGesture, the tint setters, the ajwx
     * fallback and evalRecursive dereference it, so those need the view to live inside a
     * CoreActivity.
     */
    public CoreActivity main;

    public WebX5View(Context context) {
        super(context);
        init(context, null, 0);
    }

    public WebX5View(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public WebX5View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * All three constructors end here; the null check keeps an existing logger if init is called
     * again.
     */
    public void init(Context context, AttributeSet attrs, int defStyle) {
        if(log == null){
            log = new Logger(getClass());
        }
        main = getCoreActivity();
    }

    /**
     * Applies the resolved flags to the settings and installs fresh client instances, each bound
     * to this view, on every call.
     */
    @SuppressLint("SetJavaScriptEnabled") //不要系统警告
    @TargetApi(14)
    public void wrap(WebSettings ws, boolean hasCache, boolean hasViewport, boolean hasZoom){
        //禁止使用缓存
        if(!hasCache)ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

        //修正网页文字显示大小跟系统字体设置有关系的问题
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            // Pins text zoom at 100 percent, so page text size does not follow the system font
            // scale.
            ws.setTextZoom(100);
        }

        //提高HTML5页面布局的兼容性
        ws.setUseWideViewPort(hasViewport);

        ws.setBuiltInZoomControls(hasZoom);

        ws.setJavaScriptEnabled(true);

        ws.setDefaultTextEncodingName("UTF-8");
        setWebViewClient(new EasyWebViewClient(this));
        setWebChromeClient(new EasyWebChromeClient(this));
    }
    /**
     * Must run before onShowed(..., true) and the touch-flag setters, because it creates
     * webTouchEvent, which they use.
     */
    public void onLoad(String url, boolean hasCache, boolean hasScroll, WebCorePort corePort, WebCoreData coreData, JsonModal config){
        // hasAllScroll turns on both scroll bars, while hasScroll alone turns on only the vertical
        // one.
        boolean hasAllScroll = config != null ? config.optBoolean("hasAllScroll") : false;
        setVerticalScrollBarEnabled(hasScroll || hasAllScroll);
        setHorizontalScrollBarEnabled(hasAllScroll);
        webTouchEvent = new EasyWebTouchEvent(this);

        // Falls back to ports bound to this view when the caller passes none, so corePort and
        // coreData are never null after this call.
        this.corePort = corePort != null ? corePort : new WebCorePort(this);
        this.coreData = coreData != null ? coreData : new WebCoreData(this);
        addJavascriptInterface(this.corePort, "CoreView");
        // Runs before the hasCache, hasViewport and hasZoom reads below, so a customized coreData
        // supplies their defaults.
        this.coreData.customize(config);

        // The hasCache argument only decides whether to clear the cache now; the variable is then
        // reused for the cache-mode flag taken from coreData and config.
        if(hasCache){
            clearCache(true);
        }
        WebSettings ws = getSettings();
        hasCache = this.coreData.hasCache();
        boolean hasViewport = this.coreData.hasViewport();
        boolean hasZoom = this.coreData.hasZoom();
        if(config != null){
            // Config keys win over coreData: with hasZoom absent from config, coreData.hasZoom()
            // stands, and with "hasZoom":false it becomes false.
            hasCache = config.optBoolean("hasCache", hasCache);
            hasViewport = config.optBoolean("hasViewport", hasViewport);
            hasZoom = config.optBoolean("hasZoom", hasZoom);
        }
        wrap(ws, hasCache, hasViewport, hasZoom);
        if(url != null){
            loadUrl(url);
        }
    }

    public WebCoreData coreData;
    public WebCorePort corePort;
    private EasyWebTouchEvent webTouchEvent;

    /**
     * Everything before the first '(' is taken as the function name, so "_webview_on_quick()"
     * becomes "if(window._webview_on_quick){_webview_on_quick()}" and is a no-op when the page
     * lacks that function. A string with no '(' is only logged.
     */
    public void evalJavascript(String eval){
        if(!isClosed){
            int idx = eval.indexOf('(');
            if(idx != -1){
                String fun = eval.substring(0, idx);
                eval = String.format("if(window.%s){%s}", fun, eval);
                evaluateJavascript(eval, null);
            }else{
                log.d("eval error: " + eval);
            }
        }
    }
    /**
     * Queues the evaluation on this view's UI message queue, for callers on other threads.
     */
    public void postJavascript(final String eval){
        post(new Runnable() {
            @Override
            public void run() {
                evalJavascript(eval);
            }
        });
    }
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        log.d("size changed: " + w + "*" + h + ", " + ow + "*" + oh);
        super.onSizeChanged(w, h, ow, oh);
        // An old size of 0x0 marks the first layout, and only then does the two-argument onShowed
        // load homeUrl.
        if(ow == 0 && oh == 0)onShowed(w, h);
    }

    public int loadCount;
    @Override
    public boolean canGoBack() {
        // Back navigation needs both SDK history and a positive loadCount; this class only
        // decrements the counter, in goBack.
        return super.canGoBack() && loadCount > 0;
    }
    @Override
    public void goBack() {
        loadCount--;
        super.goBack();
    }
    @Override
    public void destroy() {
        // getView returns the inner view the SDK renders into. Its children are removed from index
        // 0 until none remain, and each nested WebView or CoreFree child is destroyed after
        // removal.
        View cur = getView();
        if (cur instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) cur;
            while (vg.getChildCount() > 0) {
                View vi = vg.getChildAt(0);
                vg.removeViewAt(0);
                if(vi instanceof WebView){
                    ((WebView)vi).destroy();
                }else if(vi instanceof CoreFree){
                    ((CoreFree)vi).destroy();
                }
            }
        }
        // Set before the SDK teardown so that evalJavascript drops any later call.
        isClosed = true;
        super.destroy();
        log.d("X5 is destroyed: " + homeUrl);
    }

    /**
     * Page scale captured in onShowed; while it is above zero it replaces device density in every
     * size conversion.
     */
    public float scale;
    public String homeUrl;
    public boolean isClosed;
    public boolean isLoaded;
    public boolean isStarted;
    public boolean hasSublayer; //是否有子层

    /**
     * The progress and lifecycle hooks here do nothing in this class.
     */
    public void onProgress(int progress) { //=100表示加载完成
    }
    public void onStarted(){}
    public void onFinished(){}

    /**
     * Zero means no color has been applied yet; the first onShowed then stores the default tint
     * instead of pushing anything to the base layout.
     */
    private int tintColor;
    public void onLoaded(){
        onShowed(getWidth(), getHeight(), true);
    }
    /**
     * Focus, the key listener and the touch listener are installed only when canFocused is true,
     * as it is from onLoaded.
     */
    public void onShowed(int width, int height, boolean canFocused){
        if(canFocused){
            View v = getView();
            v.requestFocus();
            v.setOnKeyListener(new EasyWebKeyClick(this));
            v.setOnTouchListener(webTouchEvent);
        }
        scale = getScale();
        log.d("current scale: " + scale);
        if(corePort != null){
            // Locale.US keeps '.' as the decimal separator, so JavaScript gets valid numbers, for
            // example "_webview_on_showed(1080,1920,3.000000,3.000000,0)".
            String eval = String.format(Locale.US, "_webview_on_showed(%d,%d,%f,%f,0)",
                    width, height, CoreActivity.DEVICE_DENSITY, scale);
            evalJavascript(eval);
        }
        if(tintColor == 0){
            tintColor = SystemBarTintManager.DEFAULT_TINT_COLOR;
        }else{
            main.getBaseLayout().setTintColor(tintColor);
        }
    }
    /**
     * Reached from onSizeChanged on first layout; it only loads homeUrl.
     */
    public void onShowed(int width, int height){
        loadUrl(homeUrl);
    }
    public void onSublayer(int curType){
        String eval = String.format("_webview_go_back(%d)", curType);
        evalJavascript(eval);
    }
    public void onReqQuick(){
        String eval = "_webview_on_quick()";
        evalJavascript(eval);
    }
    /**
     * Returns true when the gesture was consumed. For direction 3 at horizontal scroll 0, it goes
     * back if possible and otherwise finishes the activity. Direction 1 goes forward only when
     * that is possible.
     */
    public boolean onQuickGesture(int direction){
        boolean result = true;
        if(direction == 3){
            if(getScrollX() == 0){
                if(canGoBack()){
                    goBack();
                }else{
                    main.finish();
                }
            }else{
                result = false;
            }
        }else if(direction == 1){
            if(canGoForward()){
                goForward();
            }else{
                result = false;
            }
        }else{
            result = false;
        }
        return result;
    }

    public void onBlurTouch(){
        String eval = "_webview_blur_touch()";
        evalJavascript(eval);
    }
    /**
     * Shows a dialog whose OK button has no listener and reports the alert as handled.
     */
    public boolean onJsAlert(String title, String message){
        DialogReflex db = DialogReflex.build(main != null ? main : this.getContext());
        db.setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        return true;
    }
    /**
     * One EasyResultDialogEvent serves OK, cancel and dialog cancel, so every way out of the
     * dialog reaches the same JsResult.
     */
    public boolean onJsConfirm(String title, String message, JsResult result){
        EasyResultDialogEvent ev = new EasyResultDialogEvent(result, null);
        DialogReflex db = DialogReflex.build(main != null ? main : this.getContext());
        db.setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, ev)
                .setNegativeButton(android.R.string.cancel, ev)
                .setOnCancelListener(ev)
                .show();
        return true;
    }
    public boolean onJsPrompt(String title, String text, String def, JsPromptResult result) {
        DialogReflex db = DialogReflex.build(main != null ? main : this.getContext());
        Context cxt = db.getContext();
        LinearLayout li = new LinearLayout(cxt);
        li.setOrientation(LinearLayout.VERTICAL);
        if(text != null && text.length() > 0){
            TextView tv = new TextView(cxt);
            tv.setText(text);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving full-width rows of natural
            // height.
            li.addView(tv, -1, -2);
        }
        EditText et = new EditText(cxt);
        if(def != null && def.length() > 0)et.setText(def);
        li.addView(et, -1, -2);

        // The event gets the EditText so it can read the typed text when the dialog closes.
        EasyResultDialogEvent ev = new EasyResultDialogEvent(result, et);
        db.setTitle(title).setView(li)
                .setPositiveButton(android.R.string.ok, ev)
                .setNegativeButton(android.R.string.cancel, ev)
                .setOnCancelListener(ev)
                .show();
        return true;
    }

    /**
     * Returns null rather than throwing when the context is some other Context.
     */
    public CoreActivity getCoreActivity() {
        Context ctx = this.getContext();
        ctx = ctx instanceof CoreActivity ? (CoreActivity) ctx : null;
        return (CoreActivity) ctx;
    }
    private com.elleno.view.ScrollToAuxi scrollToAuxi;
    /**
     * Below API 12 this does nothing. A single ScrollToAuxi is created once and later calls only
     * update its smooth flag and callback.
     */
    public void setScrollY(int y, boolean smooth, String callback) {
        int lv = Build.VERSION.SDK_INT;
        if (lv >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            if(scrollToAuxi == null){
                scrollToAuxi = new com.elleno.view.ScrollToAuxi(this, smooth, callback);
            }else{
                scrollToAuxi.setSmooth(smooth);
                scrollToAuxi.setCallback(callback);
            }
            final int cy = y;
            TaskDispatcher.postIfNot(new Runnable() {
                @Override
                public void run() {
                    // The content height is converted to screen pixels through getScaledSize
                    // before the scroller uses it.
                    scrollToAuxi.scrollTo(getScaledSize(getContentHeight()), cy);
                }
            });
        }
    }

    public void setHasSublayer(boolean hasSublayer) {
        this.hasSublayer = hasSublayer;
    }
    public void setAuxiEventFlag(boolean auxiEventFlag) {
        webTouchEvent.setAuxiEventFlag(auxiEventFlag);
    }
    public void setReqQuick(int reqQuick){
        webTouchEvent.setReqQuick(reqQuick);
    }
    public void setBlurTouchFlag(boolean blurTouchFlag) {
        webTouchEvent.setBlurTouchFlag(blurTouchFlag);
    }

    /**
     * Applied right away only after a first onShowed has set a non-zero color; before that it is
     * stored and applied by onShowed.
     */
    public void setTintColor(int tintColor) {
        if(this.tintColor != 0){
            main.getBaseLayout().setTintColor(tintColor);
        }
        this.tintColor = tintColor;
    }
    public void setTintShadow(int tintShadow) {
        main.getBaseLayout().setTintShadow(tintShadow);
    }

    public String getBaseUrl(){
        return homeUrl == null ? null : LangUtil.getBaseUrl(homeUrl);
    }
    public String getRelativeUrl(){
        return homeUrl == null ? null : LangUtil.getRelativeUrl(homeUrl);
    }
    public String getAbsoluteUrl(String url){
        if(homeUrl != null){
            if(url.startsWith("/")){
                url = getBaseUrl() + url;
            }else if(!url.matches(".+://.+")){ //相对路径
                url = getRelativeUrl() + "/" + url;
            }
        }
        return url;
    }
    public float getDensity(){
        return scale > 0 ? scale : CoreActivity.DEVICE_DENSITY;
    }
    /**
     * Screen pixels to page units, truncated: 301 px at density 3 gives 100.
     */
    public int getBrowserSize(int px){
        return (int)(px / getDensity());
    }
    public int getScaledSize(int px){
        return (int)(px * getDensity());
    }
    /**
     * A negative px is an offset back from max: px -10 at density 2 with max 500 gives 500 - 20 =
     * 480. Zero gives max only when zeroMax is true.
     */
    public int getScaledSize(int px, int max, boolean zeroMax){
        if(px > 0){
            px = getScaledSize(px);
        }else if(px < 0){
            px = max + getScaledSize(px);
        }else if(zeroMax){
            px = max;
        }
        return px;
    }
    public float getScaledDimension(int id){
        return AppUtil.getTrimDimension(this.getContext(), id, getDensity());
    }
    public View getScaledLayout(int id){
        return AppUtil.loadTrimLayout(this.getContext(), id, getDensity());
    }
    public View getScaledLayout(int id, ViewGroup root){
        return AppUtil.loadTrimLayout(this.getContext(), id, getDensity(), root);
    }

    /**
     * These hooks return false, meaning nothing outside handled the event.
     */
    public boolean onChooseFile(EasyFileChooser fileChooser) {
        boolean hasOutside = false;
        return hasOutside;
    }
    public boolean onShowCustomView(EasyCustomView cv) {
        boolean hasOutside = false;
        return hasOutside;
    }
    public boolean onHideCustomView() {
        boolean hasOutside = false;
        return hasOutside;
    }
    public boolean onReceivedError(EasyReceivedError rer) {
        boolean hasOutside = false;
        if(coreData != null){
            hasOutside = coreData.onReceivedError(rer);
        }
        return hasOutside;
    }
    public void onReceivedTitle(String title) {}
    public boolean onShowGeoPermission(EasyGeoPermissions ggp) {
        boolean hasOutside = false;
        return hasOutside;
    }
    public boolean onHideGeoPermission() {
        boolean hasOutside = false;
        return hasOutside;
    }

    /**
     * Returns null to let the SDK load normally. Data URLs are never intercepted.
     */
    @TargetApi(11)
    public WebResourceResponse responseResource(String url) throws Exception {
        WebResourceResponse ret = null;
        if(!url.startsWith("data:")){
            Object obj = responseObject(url);
            if(obj != null){
                InputStream it = null;
                if(obj instanceof InputStream){
                    it = (InputStream)obj;
                }else if(obj instanceof File){
                    it = new FileInputStream((File)obj);
                }else if(obj instanceof byte[]){
                    it = new ByteArrayInputStream((byte[])obj);
                }else if(obj instanceof String){
                    it = new ByteArrayInputStream(((String)obj).getBytes("UTF-8"));
                }
                // The MIME type comes from the URL's extension and may be null for unknown ones.
                // The charset is always reported as UTF-8.
                String ext = MimeTypeMap.getFileExtensionFromUrl(url);
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                ret = new WebResourceResponse(mime,"UTF-8", it);
            }
        }
        return ret;
    }
    /**
     * Returns a File, an asset resource or null. Only URLs containing the security protocol
     * marker, or URLs on the registered webDomain, are considered.
     */
    public Object responseObject(String url) throws Exception {
        Object ret = null;
        int ks = url.indexOf(WebScaledView.SECURITY_PROTOCOL);
        if(ks != -1){ //只在App内部使用的文件
            //截断#及其后的字符
            int idx = url.indexOf('#');
            if(idx != -1){
                url = url.substring(0, idx);
            }
            // The query starts at the last '?'; the fragment is already gone, so what lies between
            // the marker and that point is the file path.
            idx = url.lastIndexOf('?');
            if(idx == -1){
                idx = url.length();
            }
            int begin = ks + WebScaledView.SECURITY_PROTOCOL.length();
            File f = new File(url.substring(begin, idx));
            //只提供应用文件目录内的文件
            String root = new File(AppUtil.getFilePath(getContext(), "")).getCanonicalPath();
            // Canonical paths resolve ".." and links before the prefix test, and the trailing "/"
            // means the root directory itself is refused.
            if(!f.getCanonicalPath().startsWith(root + "/")) return null;
            if(f.isFile()){
                ret = f;
            }else if(f.isDirectory()){
                File html = new File(f, "index.html");
                if(html.exists()){
                    ret = html;
                }
            }
        }else if(webDomain != null){
            Uri addr = Uri.parse(url);
            String host = addr.getHost();
            // Any host ending in webDomain qualifies. Paths containing a ".." segment are rejected
            // before joining them to webRoot.
            if(host != null && host.endsWith(webDomain) && !hasParentSegment(addr.getPath())){ //应用内的页面
                // regDomain leaves asset null when webRoot is an absolute path, so files are read
                // straight from disk.
                if(asset == null){//直接读取文件
                    File f = new File(webRoot + addr.getPath());
                    if(f.isFile()){
                        ret = f;
                    }
                }else{//从APK中读内置文件
                    String path = addr.getPath();
                    // Paths under assetToFileFactor are redirected to the assetToFileCache
                    // directory with that prefix removed; every other path is read from assets
                    // under webRoot.
                    if(assetToFileFactor != null && path.startsWith(assetToFileFactor)){
                        //从文件缓存目录读取
                        File f = new File(assetToFileCache + path.substring(assetToFileFactor.length()));
                        if(f.isFile()){
                            ret = f;
                        }
                    }else{
                        path = webRoot + path;
                        ret = AppUtil.getResource(asset, path);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Only whole segments count: "/a/../b" is true, while "/a..b" and a null path are false.
     */
    private static boolean hasParentSegment(String path) {
        if(path == null){
            return false;
        }
        for(String seg : path.split("/")){
            if(seg.equals("..")){
                return true;
            }
        }
        return false;
    }

    public String webDomain, webRoot, assetToFileFactor, assetToFileCache;
    public AssetManager asset;
    public void regDomain(String webDomain, String webRoot) {
        this.webDomain = webDomain;
        this.webRoot = webRoot;
        // A webRoot starting with "/" selects the file system; any other value is treated as an
        // asset path in the APK.
        asset = webRoot.startsWith("/") ? null : getContext().getAssets();
    }

    //外部控制
    public void setHomeUrl(String url){homeUrl = url;}
    public void setClosed(boolean closed){isClosed = closed;}


    @Override
    public Object runAjwxObj(String method, JsonModal data, AjwxTask task) {
        try{
            // The "x5" tag goes to AjwxUtil with this class and instance. A NoSuchMethodException
            // passes the call on to the parent WebCoreView, and any other failure is logged,
            // returning null.
            return AjwxUtil.runAjwxObj(WebX5View.class, this, method, data, task, "x5");
        }catch(NoSuchMethodException e){ //交由父级WebCoreView处理
            WebCoreView wcv = main.getBaseLayout().getWebParent();
            if(wcv != null)return wcv.runAjwxObj(method, data, task);
            log.d(String.format("ajwx: [%s] not found", method), Logger.LEVEL_WARN);
        }catch(Exception e){
            log.d("ajwx error", e);
        }
        return null;
    }
    public Object runAjwxObj(String method, String data, AjwxTask task) {
        // Data is parsed only when LangUtil.hasJson accepts it; otherwise the method gets null.
        JsonModal js = LangUtil.hasJson(data) ? new JsonModal(data) : null;
        return runAjwxObj(method, js, task);
    }
    public String runAjwxTask(String method, String data, boolean onMainThread) {
        // "undefined" is rejected as well as null or empty, which covers a missing JavaScript
        // value passed as text.
        if(method == null || method.length() == 0 || method.equals("undefined")){
            log.d("ajwx: method not null", Logger.LEVEL_WARN);
            return null;
        }
        // Without '@' the call runs synchronously and its result comes back as a string. With '@',
        // as in "foo@bar", the parts "foo" and "bar" go to a WebAjwxTask that runs later, and null
        // is returned at once.
        int pos = method.indexOf('@');
        if(pos == -1){
            Object obj = runAjwxObj(method, data, null);
            if(obj != null){
                return obj instanceof String ? (String)obj : obj.toString();
            }
            return null;
        }
        AjwxTask task = new WebAjwxTask(this, method.substring(0, pos), method.substring(pos + 1), data);
        if(onMainThread){
            this.post(task);
        }else{
            TaskDispatcher.push(task);
        }
        return null;
    }

    /**
     * The base layout gets the first chance to take the message; only when its post returns false
     * does routing continue through this view's tagged children.
     */
    public void evalRecursive(String eval, String path) {
        if(main.getBaseLayout() != null){
            if(main.getBaseLayout().post(eval, path)){
                return ;
            }
        }
        // The head of the path becomes the tag, so "a.b.c" gives tag "a" and path "b.c", and "a"
        // gives path null. A leading '.' keeps the whole path as the tag.
        int pos = path.indexOf('.');
        String tag;
        if(pos > 0){
            tag = path.substring(0, pos);
            path = path.substring(pos + 1);
        }else{
            tag = path;
            path = null;
        }
        // findViewWithTag searches this view and its descendants; anything found that is not an
        // AuxiPost ends routing silently.
        View vi = findViewWithTag(tag);
        if(vi instanceof AuxiPost){
            ((AuxiPost)vi).onMessage(vi, eval, path);
        }
    }
    public void postRecursive(final String eval, final String path) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                evalRecursive(eval, path);
            }
        });
    }
    /**
     * A null path means this view is the target and the script runs here. Either way, work runs
     * directly on the main thread and is posted from any other thread.
     */
    @Override
    public void onMessage(View self, String eval, String path) {
        if(path == null){ //最后一个子景
            if(Looper.myLooper() == Looper.getMainLooper()){
                evalJavascript(eval);
            }else{
                postJavascript(eval);
            }
        }else{
            if(Looper.myLooper() == Looper.getMainLooper()){
                evalRecursive(eval, path);
            }else{
                postRecursive(eval, path);
            }
        }
    }
}
