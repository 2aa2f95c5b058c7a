/*
 * A WebView subclass that configures its own settings and clients, guards JavaScript calls, and
 * turns height changes, back presses and long clicks into hooks that subclasses override. onLoad
 * can clear the cache, applies wrap to the settings, seeds the size from the CoreActivity and
 * loads the URL. Resource requests go through responseResource, which asks responseObject for a
 * file, asset stream, byte array or string from the registered domain root or the app files
 * directory. Most hooks are empty or return false. isClosed, set by destroy, stops later script
 * evaluation and makes key-ups be consumed.
 */
package com.elleno.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.elleno.app.CoreActivity;
import com.elleno.util.AppUtil;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

@SuppressLint("SetJavaScriptEnabled")
@SuppressWarnings({ "WeakerAccess", "unused" })
public class WebScaledView extends WebView {

    public Logger log;

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void wrap(WebSettings settings, boolean allowCache, boolean useWide, boolean zoomCtrl)
    {
        // Caching keeps the default mode unless allowCache is false. Text zoom is pinned to 100
        // percent, so the system font size does not scale page text.
        if (!allowCache) {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            settings.setTextZoom(100);
        }

        settings.setUseWideViewPort(useWide);
        settings.setBuiltInZoomControls(zoomCtrl);

        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");

        // The three helpers are bound to this view, and each call replaces the clients set before.
        setWebViewClient(new EasyWebViewClient(this));
        setWebChromeClient(new EasyWebChromeClient(this));
        setOnLongClickListener(new EasyWebLongClick(this));
    }

    //region 主框架代码

    public WebScaledView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public WebScaledView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public WebScaledView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    // Every constructor calls this, and the null check keeps a logger that is already set.
    public void init(Context context, AttributeSet attrs, int defStyle)
    {
        if (log == null) {
            log = new Logger(this.getClass());
        }
    }
    //endregion

    //region 封装JS方法

    public void evalJavascript(final String func) {
        if (isClosed) {
            return;
        }

        // Text before the first '(' is taken as a name, and the call runs only if window has that
        // property: 'app.show(1)' becomes if(window.app.show){app.show(1)}. An empty name or one
        // containing ';' is replaced by Object, which browsers always define, so that call runs
        // unguarded.
        int lf = func.indexOf('(');
        if (lf != -1) {
            String name = func.substring(0, lf);
            if (name.length() <= 0 || name.indexOf(';') != -1) {
                name = "Object";
            }
            String js = String.format("if(window.%s){%s}", name, func);
            // evaluateJavascript exists from KITKAT; older versions run the snippet as a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                evaluateJavascript(js, null);
            } else {
                loadUrl("javascript:" + js);
            }
        } else {
            // A string with no '(' is only logged and never run.
            log.d("eval error: " + func);
        }
    }

    public void postJavascript(final String func) {
        // Evaluation is queued on the view, so callers on any thread reach the WebView on its UI
        // thread.
        post(new Runnable() {
            @Override
            public void run() {
                evalJavascript(func);
            }
        });
    }
    //endregion

    //region 系统回调

    public boolean sizeChangedFlag = true;

    // A height change in pixels above this counts as the soft keyboard; smaller changes count as a
    // clipboard bar.
    public static final int INPUT_MIN_HEIGHT = 200;

    @Override
    protected void onSizeChanged(int newW, int newH, int oldW, int oldH) {
        log.d("size changed: " + newW + "*" + newH + ", " + oldW + "*" + oldH);

        // Only height changes at constant width, while sizeChangedFlag is set, are classified. A
        // difference of 6 or less is ignored, 7 to 200 goes to onClipBoard, and more than 200 goes
        // to onInput. For example, a height going from 1920 to 1100 (difference 820) is the
        // keyboard opening.
        if (newW == oldW && newH != oldH && sizeChangedFlag) {
            int diff = Math.abs(newH - oldH);
            if (diff > 6) {
                if (diff > INPUT_MIN_HEIGHT) {
                    onInput(newW, newH, oldW, oldH);
                } else {
                    onClipBoard(newW, newH, oldW, oldH);
                }
            }
        }

        super.onSizeChanged(newW, newH, oldW, oldH); //需要放在后面执行
        // The first layout from 0x0 counts as the view being shown, which requests focus and
        // records the scale.
        if (oldW == 0 && oldH == 0) {
            onShowed(newW, newH);
        }
    }
    //endregion

    //region 自定义导航

    public int loadCount;

    public boolean checkAllLink() {
        return false;
    }

    public boolean justCountHit() {
        return true;
    }

    // History back is allowed only while loadCount is above zero, and goBack lowers the count by
    // one per step.
    @Override
    public boolean canGoBack() {
        return super.canGoBack() &&
                loadCount > 0;
    }

    @Override
    public void goBack() {
        loadCount--;
        super.goBack();
    }
    //endregion

    //region 事件交互

    public boolean hasSublayer;

    public boolean isClosed;

    // Once closed, every key-up is consumed. Back closes a sublayer first through onSublayer(0),
    // otherwise it steps through counted history; if neither applies it returns false, so the host
    // sees the press. Other keys go to WebView.
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isClosed) {
            return true;
        }

        boolean intercepted = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasSublayer) {
                onSublayer(0);
                intercepted = true;
            } else {
                if (canGoBack()) {
                    goBack();
                    intercepted = true;
                }
            }
        } else {
            intercepted = super.onKeyUp(keyCode, event);
        }
        return intercepted;
    }

    public int imeAction;

    public EasyInputConnection easyInput;

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection input = super.onCreateInputConnection(outAttrs);
        if (input != null && outAttrs.imeOptions != 0) {
            if ((outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION) != EditorInfo.IME_ACTION_NONE) {
                // When the editor asks for an IME action, the action bits are replaced by the low
                // four bits of imeAction, which default to DONE when zero. The default is written
                // back into imeAction, so later editors keep DONE until setImeAction changes it.
                if ((imeAction & 0xf) == 0) {
                    imeAction |= EditorInfo.IME_ACTION_DONE;
                }
                outAttrs.imeOptions &= ~EditorInfo.IME_MASK_ACTION;
                outAttrs.imeOptions |= imeAction & 0xf;
            }
            // One EasyInputConnection is reused and retargeted to each new connection, so its own
            // state survives across editors.
            if (easyInput == null) {
                easyInput = new EasyInputConnection(this, input);
            } else {
                easyInput.setTarget(input);
            }
            input = easyInput;
        }
        return input;
    }

    @Override
    public boolean onCheckIsTextEditor() { // 捕获WebView内部异常
        boolean result;
        try {
            result = super.onCheckIsTextEditor();
        } catch (Exception ex) {
            log.d("onCheckIsTextEditor error", ex);
            result = false;
        }
        return result;
    }

    public boolean editorOpenFlag;

    public boolean clipOpenFlag;

    // Bits read by onClickLong: with the keyboard closed, 1 consumes a long click and 2 passes it
    // to onUserLongClick; with it open, 4 and 8 do the same. 0x10, 0x20 and 0x40 are one-shot
    // overrides, and bits from 8 up hold an index. The default 1|4 consumes long clicks in both
    // states.
    public int longClickFlag = 1 | 4;

    public boolean isJsPromptToAjwx;

    @Override
    public void destroy() {
        // The flag is set before the WebView is destroyed, so queued postJavascript calls and
        // later key events are ignored.
        isClosed = true;
        super.destroy();
    }
    //endregion

    //region 控制接口

    public String assetToFileFactor;

    public String assetToFileCache;

    public String webDomain;

    public AssetManager asset;

    public String webRoot;

    // responseObject searches for this marker anywhere in a URL and treats the text after it as a
    // filesystem path.
    public static String SECURITY_PROTOCOL = "security://";

    public String homeUrl;

    public String getHomeUrl() {
        return homeUrl;
    }

    public void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }

    public boolean isStarted, isLoaded;

    //region 属性管控

    public void setClosed(boolean isClosed) {
        this.isClosed = isClosed;
    }

    public void setImeAction(int imeAction) {
        this.imeAction = imeAction;
    }

    public void setLongClickFlag(int longClickFlag) {
        this.longClickFlag = longClickFlag;
    }

    public void setLongClickOnce(int mode) {
        // -1 arms 0x10 so the next long click is consumed, and -2 arms 0x20 so it is declined. Any
        // other mode arms 0x40 and stores -mode from bit 8; for example, mode -3 adds 0x40|0x300,
        // and the next long click calls onUserLongClick(3).
        switch (mode) {
            case -1:
                longClickFlag |= 0x10;
                break; // 此情形只允许一次
            case -2:
                longClickFlag |= 0x20;
                break;
            default:
                longClickFlag |= 0x40;
                mode = -mode;
                longClickFlag |= (mode << 8);
                break;
        }
    }

    public void setHasSublayer(boolean hasSublayer) {
        this.hasSublayer = hasSublayer;
    }

    public void setSizeChangedFlag(boolean sizeChangedFlag) {
        this.sizeChangedFlag = sizeChangedFlag;
    }

    public void setEditorOpenFlag(boolean editorOpenFlag) {
        this.editorOpenFlag = editorOpenFlag;
    }

    public void setClipOpenFlag(boolean clipOpenFlag) {
        this.clipOpenFlag = clipOpenFlag;
    }
    //endregion

    //region 系统回调

    public void onLoad(String url, boolean clear, boolean hasCache, boolean columnFlow, boolean zoomSupport) {
        // hasCache false selects no-cache mode through wrap, columnFlow sets the wide viewport and
        // zoomSupport the built-in zoom controls. A null url only applies the settings.
        if (clear) {
            clearCache(true);
        }
        wrap(getSettings(), hasCache, columnFlow, zoomSupport);

        if (url != null) {
            // When url is non-null the base context must be a CoreActivity, or main is null here.
            CoreActivity main = getCoreActivity();
            int pw = main.getFitsWidth(), ph = main.getFitsHeight();
            super.onSizeChanged(pw, ph, pw, ph); // 直接调用父类，不触发自身onSizeChanged
            loadUrl(url);
        }
    }

    public void onProgress(int percent) {
    }

    public void onStarted() {
    }

    public void onFinished() {
    }

    public void onLoaded() {
    }

    public void onShowed(int width, int height, boolean focused) {
        if (focused) {
            requestFocus();
        }
        // The cached scale is what getDensity falls back to when no explicit density is set.
        scale = getScale();
        log.d("current scale: " + scale);
    }

    public void onShowed(int width, int height) {
        onShowed(width, height, true);
    }

    public void onEditorAction() {
    }

    public void onInput(int newW, int newH, int oldW, int oldH) {
        // A shrinking height means the keyboard opened; growth means it closed.
        if (newH < oldH) {
            editorOpenFlag = true;
        } else {
            editorOpenFlag = false;
        }
        onUserInput(newW, newH, oldW, oldH);
    }

    public void onUserInput(int newW, int newH, int oldW, int oldH) {
    }

    // Returns true to consume the click. One-shot bits are checked in the order 0x10, 0x20, 0x40
    // and cleared as they fire: 0x10 consumes, 0x20 declines, and 0x40 passes the stored index and
    // then clears bits 8 and up. Without them, the keyboard state picks bits 4 and 8 or 1 and 2:
    // the lower bit consumes silently, the higher one calls onUserLongClick(0), and neither one
    // declines.
    public boolean onClickLong() {
        if ((longClickFlag & 0x10) > 0) {
            longClickFlag &= ~0x10;
        }else if ((longClickFlag & 0x20) > 0) {
            longClickFlag &= ~0x20;
            return false;
        } else if ((longClickFlag & 0x40) > 0) {
            longClickFlag &= ~0x40;
            onUserLongClick(longClickFlag >>> 8);
            longClickFlag &= 0xff;
        } else {
            if (editorOpenFlag) {
                if ((longClickFlag & 4) > 0) {
                    return true;
                } else if ((longClickFlag & 8) > 0) {
                    onUserLongClick(0);
                    return true;
                }
            } else {
                if ((longClickFlag & 1) > 0) {
                    return true;
                } else if ((longClickFlag & 2) > 0) {
                    onUserLongClick(0);
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public void onClipBoard(int newW, int newH, int oldW, int oldH) {
        // As with onInput, a shrinking height sets the flag and growth clears it.
        if (newH < oldH) {
            clipOpenFlag = true;
        } else {
            clipOpenFlag = false;
        }
    }

    public void onUserLongClick(int index) {
    }

    public void onSublayer(int index) {
    }
    //endregion

    //region 系统交互

    public boolean onJsAlert(String message, String defaultValue, JsResult result) {
        return false;
    }

    public boolean onJsConfirm(String message, String defaultValue, JsResult result) {
        return false;
    }

    public boolean onJsPrompt(String message, String defaultValue, String url, JsPromptResult result) {
        return false;
    }

    public boolean onChooseFile(EasyFileChooser fileChooser) {
        return false;
    }

    public boolean onShowCustomView(EasyCustomView customView) {
        return false;
    }

    public boolean onHideCustomView() {
        return false;
    }

    public boolean onReceivedError(EasyReceivedError receivedError) {
        return false;
    }

    public void onReceivedTitle(String title) {
    }

    public boolean onShowGeoPermission(EasyGeoPermissions geoPermissions) {
        return false;
    }

    public boolean onHideGeoPermission() {
        return false;
    }

    public boolean onPermissionRequest(EasyPermissionRequest permissionRequest) {
        return false;
    }

    public boolean onPermissionRequestCanceled(EasyPermissionRequest permissionRequest) {
        return false;
    }
    //endregion

    //region 资源响应

    public String onJsAjwx(String ajaxName, String args) {
        return null;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public WebResourceResponse responseResource(String url) throws Exception {
        // data: URLs are never intercepted, and a null return leaves the request to WebView. The
        // resolved object is turned into a stream by its type. The MIME type comes from the URL's
        // extension, and the charset is always declared UTF-8.
        if (!url.startsWith("data:")) {
            Object resource = responseObject(url);
            if (resource != null) {
                String extension;
                InputStream stream = null;
                String mimeType, charset = "UTF-8";

                if (resource instanceof InputStream) {
                    stream = (InputStream) resource;
                } else if (resource instanceof File) {
                    stream = new FileInputStream((File) resource);
                } else if (resource instanceof byte[]) {
                    stream = new ByteArrayInputStream((byte[]) resource);
                } else if (resource instanceof String) {
                    stream = new ByteArrayInputStream(((String) resource).getBytes("UTF-8"));
                }

                extension = MimeTypeMap.getFileExtensionFromUrl(url);
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                return new WebResourceResponse(mimeType, charset, stream);
            }
        }
        return null;
    }

    public Object responseObject(String url) throws Exception {
        Object response = null;
        int index = url.indexOf(SECURITY_PROTOCOL);
        if (index != -1) {
            int end = url.indexOf('#');
            if (end != -1) {
                url = url.substring(0, end);
            }
            end = url.lastIndexOf('?');
            if (end == -1) {
                end = url.length();
            }
            File file = new File(url.substring(index + SECURITY_PROTOCOL.length(), end));
            // 只提供应用文件目录内的文件
            String root = new File(AppUtil.getFilePath(getContext(), "")).getCanonicalPath();
            // Canonical paths resolve '..' and symlinks, and the trailing '/' keeps a sibling
            // directory whose name only starts with the root out. A directory is served through
            // its index.html.
            if (!file.getCanonicalPath().startsWith(root + "/")) return null;
            if (file.isFile()) {
                response = file;
            } else if (file.isDirectory()) {
                File figure = new File(file, "index.html");// 判断是否存在
                if (figure.exists()) {
                    response = figure;
                }
            }
        } else if (webDomain != null) {
            Uri link = Uri.parse(url);
            String hold = link.getHost();
            if (hold != null && hold.endsWith(webDomain)) { // 必须限制在域中
                if (asset == null) {
                    File file = new File(webRoot + link.getPath());
                    if (file.isFile()) {
                        response = file;
                    }
                } else {
                    String path = link.getPath();
                    if (assetToFileFactor != null && path.startsWith(assetToFileFactor)) {
                        File f = new File(assetToFileCache + path.substring(assetToFileFactor.length()));
                        if (f.isFile()) {
                            response = f;
                        }
                    } else {
                        response = AppUtil.getResource(asset, webRoot + path);
                    }
                }
            }
        }
        return response;
    }
    //endregion

    //region 扩展接口

    public String getBaseUrl() {
        return homeUrl == null ? null : LangUtil.getBaseUrl(homeUrl);
    }

    public String getRelativeUrl() {
        return homeUrl == null ? null : LangUtil.getRelativeUrl(homeUrl);
    }

    public String getAbsoluteUrl(String url) {
        if (homeUrl != null) {
            if (url.startsWith("/")) {
                url = getBaseUrl() + url;
            } else if (!url.matches(".+://.+")) {
                url = getRelativeUrl() + '/' + url;
            }
        }
        return url;
    }

    // A base starting with '/' is a filesystem directory; anything else is an asset path and
    // enables the asset branch of responseObject.
    public void regDomain(String domain, String base) {
        webDomain = domain;
        webRoot = base;
        asset = base.startsWith("/") ? null : getContext().getAssets();
    }
    //endregion

    //region 版本适应处理

    public float density;

    public float scale;

    // Prefers an explicit density, then the cached scale, then the device density. For example,
    // density 0 and scale 2.0 give 2.0, so getScaledSize(100) is 200 and getBrowserSize(300) is
    // 150.
    public float getDensity() {
        return density > 0 ? density : scale > 0 ? scale : CoreActivity.DEVICE_DENSITY;
    }

    public void setDensity(float density) {
        this.density = density;
    }

    public int getBrowserSize(int size) {
        return (int) (size / getDensity());
    }

    public int getScaledSize(int size) {
        return (int) (size * getDensity());
    }

    public int getScaledSize(int size, int parent, boolean zeroFullParent) {
        // Positive sizes are scaled and negative sizes are offsets from parent: -10 at density 2
        // in a 1080 parent gives 1060. Zero becomes parent only when zeroFullParent is true, and
        // stays 0 otherwise.
        if (size > 0) {
            size = getScaledSize(size);
        } else if (size < 0) {
            size = parent + getScaledSize(size);
        } else if (zeroFullParent) {
            size = parent;
        }
        return size;
    }

    public float getScaledDimension(int resId) {
        return AppUtil.getTrimDimension(getBaseContext(), resId, getDensity());
    }

    public View getScaledLayout(int resId) {
        return AppUtil.loadTrimLayout(getBaseContext(), resId, getDensity());
    }

    public View getScaledLayout(int resId, ViewGroup parent) {
        return AppUtil.loadTrimLayout(getBaseContext(), resId, getDensity(), parent);
    }

    public Context getBaseContext() {
        // A WebCoreMock is unwrapped, so resource and activity lookups see the context it holds.
        Context cxt = getContext();
        if (cxt instanceof WebCoreMock) {
            cxt = ((WebCoreMock) cxt).getBaseContext();
        }
        return cxt;
    }

    public boolean hasWebCoreMock() {
        return getContext() instanceof WebCoreMock;
    }

    public WebCoreMock getWebCoreMock() {
        Context cxt = getContext();
        if (cxt instanceof WebCoreMock) {
            cxt = (WebCoreMock) cxt;
        } else {
            cxt = null;
        }
        return (WebCoreMock) cxt;
    }

    public CoreActivity getCoreActivity() {
        // Null when the base context is not a CoreActivity.
        Context cxt = getBaseContext();
        if (cxt instanceof CoreActivity) {
            cxt = (CoreActivity) cxt;
        } else {
            cxt = null;
        }
        return (CoreActivity) cxt;
    }
    //endregion
}
