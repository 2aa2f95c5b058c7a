/*
 * Hosts a web page inside a layout-capable web view and connects it to native code and to sibling
 * or inner views. onLoad picks a quick or smooth gesture helper and, outside strict mode,
 * registers the CoreView javascript bridge before loading the page. onTouchEvent then routes each
 * touch through the pull-down helper, the gesture helpers, or plain WebView scrolling, and
 * onScrollChanged fires scroll-over points. Javascript calls arrive through onJsAjwx and run
 * synchronously or as posted tasks. onMessage and evalRecursive forward script to this page or to
 * a view named by a dotted tag path, hopping to the main thread when needed.
 */
package com.elleno.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.util.AjwxPort;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.SystemBarTintManager;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Web view with a javascript bridge, quick & smooth gestures, pull down,
 * scroll over points and inner sub views (body, foot, alert, pager, shadow).
 */
public class WebCoreView extends WebScaledView implements AuxiPost, AjwxPort {
    /**
     * the name of the javascript interface
     * */
    public static final String CORE_VIEW = "CoreView";

    /**
     * Only one of quickAuxi and smoothAuxi is created by onLoad; onTouchEvent tests quickAuxi
     * first, so a quick helper set later through setQuickGesture takes priority over a smooth one.
     */
    private QuickGesture quickAuxi;
    private SmoothGesture smoothAuxi;
    private PullDownAuxi pullDownAuxi;
    /**
     * Created only when openSmoothGesture returned a helper; it detects odd swipe values that go
     * to onSublayer while the sublayer flag is set.
     */
    private QuickGesture sublayerQuickAuxi;
    /**
     * scrolls this view to a given Y
     * */
    private ScrollToAuxi scrollToAuxi;
    /**
     * the points checked when the view scrolls over them
     * */
    private ArrayList<ScrollOverPoint> scrollOverPoint;
    /**
     * View-wide fallback listener, used only for points whose own event is null.
     */
    private OnScrollOverEvent scrollOverEvent;

    /**
     * Zero means no tint has been set yet; setTintColor and onShowed both branch on that.
     */
    private int tintColor;
    /**
     * Window soft input mode to restore in destroy; zero means nothing is restored.
     */
    private int oldSoftInputMode;

    /**
     * Swipe value that triggers onReqQuick instead of the normal quick gesture handling; the
     * default 0 never matches because a zero swipe is ignored.
     */
    private int reqQuick;
    /**
     * When true, growth of the view height asks the foot page to blur its input; see onUserInput.
     */
    private boolean blurInputFlag;
    /**
     * When true, a cancelled touch tells the page through _webview_blur_touch().
     */
    private boolean blurTouchFlag = true;
    /**
     * when false, touch events skip the pull down and gesture helpers
     * */
    public boolean auxiEventFlag = true;

    /**
     * the hosting activity
     * */
    public CoreActivity main;
    /**
     * the core view parent
     * */
    public WebCoreView parent;
    /**
     * the WebView Javascript interface
     * <p>you can extend this class and pass it to onLoad</p>
     * */
    public WebCorePort corePort;
    /**
     * the WebView Data interface
     * <p>you can extend this class and pass it to onLoad</p>
     * */
    public WebCoreData coreData;

    /**
     * the inner views of this web view.
     * <ul>
     * <li>innerShadow shadow layer, inserted under alert or foot</li>
     * <li>innerBody show body layer</li>
     * <li>innerFoot show foot bar</li>
     * <li>innerAlert show alert dialog layer</li>
     * <li>innerPager show pager layer</li>
     * </ul>
     * */
    public View innerBody, innerFoot, innerAlert, innerPager, innerShadow;
    /**
     * Must be set before onLoad: in strict mode no bridge or data object is created, so corePort
     * and coreData stay null and onShowed sends no show data.
     */
    private boolean strictMode;

    public WebCoreView(Context context) {
        super(context);
    }
    public WebCoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public WebCoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    @Override
    public void init(Context context, AttributeSet attrs, int defStyle){
        super.init(context, attrs, defStyle);
        // Reads the hosting activity once at init; destroy, onShowed, the tint and shadow setters
        // and runAjwxObj dereference it without a null check, while the dialog handlers fall back
        // to getContext().
        main = getCoreActivity();
    }

    /**
     * load the url; unless in strict mode the javascript interface is registered.
     * @see #evalJavascript(String)
     * @see #postJavascript(String)
     * @see #destroy()
     * @param url address to load
     * @param hasScroll the vertical scroll bar
     * @param hasQuick use the quick gesture instead of the smooth gesture
     * @param parent parent core view
     * @param corePort the WebView Javascript interface, or null for the default
     * @param coreData the WebView Data interface, or null for the default
     * @param data extra settings, may be null
     */
    public void onLoad(String url, boolean clear, boolean hasScroll, boolean hasQuick,
                       WebCoreView parent, WebCorePort corePort, WebCoreData coreData, JsonModal data) {
        this.parent = parent;

        /*
         * hasAllScroll
         */
        boolean hasAllScroll = data!=null?data.optBoolean("hasAllScroll"):false;
        setVerticalScrollBarEnabled(hasScroll||hasAllScroll);
        setHorizontalScrollBarEnabled(hasAllScroll);
        /*
         * QuickGesture or SmoothGesture
         */
        if(hasQuick) {
            // The smooth gesture and its sublayer helper are not created on this path.
            quickAuxi = openQuickGesture();
        }else{
            smoothAuxi = openSmoothGesture();
            // openSmoothGesture returns null by default, so a subclass must override it to get
            // smooth gestures at all.
            if(smoothAuxi!=null)
                sublayerQuickAuxi = openSubQuickGesture();
        }
        /*
         * javascript interface & client
         */
        if(strictMode){
            // Strict mode starts from all three settings true and lets data override each one.
            boolean hasCache = true;
            boolean hasViewport = true;
            boolean hasZoom = true;
            if(data!=null){
                hasCache = data.optBoolean("hasCache", hasCache);
                hasViewport = data.optBoolean("hasViewport", hasViewport);
                hasZoom = data.optBoolean("hasZoom", hasZoom);
            }

            super.onLoad(url, clear, hasCache, hasViewport, hasZoom);
        }else {
            // Defaults are built with this view so the bridge and the data object can call back
            // into it.
            this.corePort = corePort != null ? corePort : new WebCorePort(this);
            this.coreData = coreData != null ? coreData : new WebCoreData(this);
            addJavascriptInterface(this.corePort, CORE_VIEW);
            // customize runs before the three getters, so values it applies act as defaults;
            // explicit hasCache, hasViewport or hasZoom keys in data still override them below.
            this.coreData.customize(data);  // apply the extra settings
            boolean hasCache = this.coreData.hasCache();
            boolean hasViewport = this.coreData.hasViewport();
            boolean hasZoom = this.coreData.hasZoom();
            if (data != null) {
                hasCache = data.optBoolean("hasCache", hasCache);
                hasViewport = data.optBoolean("hasViewport", hasViewport);
                hasZoom = data.optBoolean("hasZoom", hasZoom);
            }
            /*
             * load the url
             */
            super.onLoad(url, clear, hasCache, hasViewport, hasZoom);
        }
    }
    @Override
    public void destroy(){
        // Each inner view is detached before it is destroyed, and its field is nulled so later
        // routing in evalRecursive and onInput skips it.
        if(innerBody!=null){
            removeView(innerBody);
            if(innerBody instanceof WebView)
                ((WebView)innerBody).destroy();
            else if(innerBody instanceof CoreFree)
                ((CoreFree)innerBody).destroy();
            innerBody = null;
        }

        if(innerFoot!=null){
            removeView(innerFoot);
            if(innerFoot instanceof WebView)
                ((WebView)innerFoot).destroy();
            else if(innerFoot instanceof CoreFree)
                ((CoreFree)innerFoot).destroy();
            innerFoot = null;
        }

        if(innerAlert!=null){
            removeView(innerAlert);
            if(innerAlert instanceof WebView)
                ((WebView)innerAlert).destroy();
            else if(innerAlert instanceof CoreFree)
                ((CoreFree)innerAlert).destroy();
            innerAlert = null;
        }

        if(innerPager!=null){
            removeView(innerPager);
            if(innerPager instanceof WebView)
                ((WebView)innerPager).destroy();
            else if(innerPager instanceof CoreFree)
                ((CoreFree)innerPager).destroy();
            innerPager = null;
        }

        // Drains any remaining children, such as the shadow layer, always taking index 0 until the
        // view is empty.
        while(getChildCount()>0){
            View vi = getChildAt(0);
            removeViewAt(0);

            if(vi instanceof WebView)
                ((WebView)vi).destroy();
            else if(vi instanceof CoreFree)
                ((CoreFree)vi).destroy();
        }

        // Restoring the saved soft input mode needs the activity window, so it happens before
        // super.destroy tears down this view.
        if(oldSoftInputMode!=0)
            main.getWindow().setSoftInputMode(oldSoftInputMode);
        super.destroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = true;
        // A cancelled touch counts as a blur even when the event is later passed straight to
        // WebView handling.
        if(event.getAction()==MotionEvent.ACTION_CANCEL)
            onBlurTouch();
        // While the editor or clipboard is open, or auxi events are disabled, all helpers are
        // skipped.
        if(!auxiEventFlag||editorOpenFlag||clipOpenFlag){
            return super.onTouchEvent(event);
        }else if(pullDownAuxi!=null&&pullDownAuxi.pullEvent(event)){
            return ret;
        }else if(quickAuxi!=null){
            int swipe = quickAuxi.quickEvent(event);
            if(swipe!=0){
                boolean flag = false;
                // Example: with reqQuick 3, a swipe of 3 calls _webview_on_quick() and never
                // reaches onQuickGesture.
                if(swipe==reqQuick) {
                    onReqQuick();
                    flag = true;
                }else if(hasSublayer&&swipe%2==1){
                    onSublayer(swipe);
                    flag = true;
                }

                // Only an unflagged swipe that onQuickGesture reports as handled stops the event;
                // flagged swipes still reach super.onTouchEvent.
                if(!flag && onQuickGesture(swipe))
                    return ret;
            }
        }else if(smoothAuxi!=null){
            // While the sublayer flag is set the smooth helper is not fed at all; only odd swipes
            // from the sublayer quick helper act.
            if(hasSublayer){
                if(sublayerQuickAuxi!=null){
                    int swipe = sublayerQuickAuxi.quickEvent(event);
                    if(swipe!=0&&swipe%2==1)
                        onSublayer(swipe);
                }
            }else{
                if(smoothAuxi.smoothEvent(event)!=0){
                    // A completed smooth gesture that is accepted drops the helper, so later
                    // touches skip this branch; a rejected one is moved back and stays active.
                    if(onSmoothGesture()) {
                        smoothAuxi = null;
                    }else{
                        smoothAuxi.back();
                    }
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt){
        if(scrollOverPoint!=null&&scrollOverPoint.size()>0){
            for(ScrollOverPoint sop : scrollOverPoint){
                int type;
                // Top points compare only the scroll offset, while bottom points also need the
                // view height and the content height scaled to pixels.
                if(sop.isTop()){
                    type = sop.isTopOver(t);
                    if(type!=0){
                        // A point's own listener wins over scrollOverEvent; the boolean passed is
                        // whether isTopOver or isBottomOver returned a positive type.
                        if(sop.getEvent()!=null)
                            sop.getEvent().onScrollOver(sop, type>0);
                        else if(scrollOverEvent!=null)
                            scrollOverEvent.onScrollOver(sop, type>0);
                    }
                }else {
                    int baseY = getScaledSize(getContentHeight());
                    type = sop.isBottomOver(t, getHeight(), baseY);
                    if(type!=0){
                        if(sop.getEvent()!=null)
                            sop.getEvent().onScrollOver(sop, type > 0);
                        else if(scrollOverEvent!=null)
                            scrollOverEvent.onScrollOver(sop, type > 0);
                    }
                }
            }
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * clear the inner reference (body, foot or alert) that is the given view
     * @param view sub
     */
    public void clearInnerRef(View view){
        if(view==innerBody) innerBody = null;
        else if(view==innerFoot) innerFoot = null;
        else if(view==innerAlert) innerAlert = null;
    }

    // =========== the quick gesture

    public void onReqQuick(){
        // Calls a page function with no guard, so the page is expected to define
        // _webview_on_quick.
        evalJavascript("_webview_on_quick()");
    }
    public QuickGesture getQuickGesture() {
        return quickAuxi;
    }
    /**
     * set a QuickGesture
     * @param quickAuxi the auxi will be replace
     * @see #openQuickGesture()
     */
    public void setQuickGesture(QuickGesture quickAuxi) {
        this.quickAuxi = quickAuxi;
    }
    /**
     * called for create QuickGesture
     * @see #onQuickGesture(int)
     * @return new QuickGesture
     */
    public QuickGesture openQuickGesture(){
        // Default factory used by onLoad when hasQuick is true; a subclass can return a configured
        // helper.
        return new QuickGesture();
    }
    /**
     * called when quick gesture event
     * @param swipe the swipe direction
     * @see QuickGesture
     * @return true if the gesture is handled
     */
    public boolean onQuickGesture(int swipe){
        // Default handles nothing, so every quick swipe continues to super.onTouchEvent.
        return false;
    }

    // =========== the smooth gesture

    public SmoothGesture getSmoothGesture() {
        return smoothAuxi;
    }
    /**
     * set a SmoothGesture
     * @param smoothAuxi the auxi will be replace
     * @see #openSmoothGesture()
     */
    public void setSmoothGesture(SmoothGesture smoothAuxi) {
        this.smoothAuxi = smoothAuxi;
    }
    public QuickGesture getSublayerQuickGesture() {
        return sublayerQuickAuxi;
    }
    /**
     * set the QuickGesture used for the sublayer while a smooth gesture is set
     * @param sublayerQuickAuxi the auxi will be replace
     * @see #openSubQuickGesture()
     * @see #openSmoothGesture()
     */
    public void setSublayerQuickGesture(QuickGesture sublayerQuickAuxi) {
        this.sublayerQuickAuxi = sublayerQuickAuxi;
    }
    /**
     * called for create SmoothGesture
     * @see #onSmoothGesture()
     * @return new SmoothGesture, null by default
     */
    public SmoothGesture openSmoothGesture(){
        // Default null leaves the view without any gesture helper when onLoad is called with
        // hasQuick false.
        return null;
    }
    public QuickGesture openSubQuickGesture(){
        // Default null means sublayer swipes are never detected in smooth mode.
        return null;
    }

    /**
     * called when the smooth gesture completes
     * @return if true then delete the auxi, else it is moved back
     */
    public boolean onSmoothGesture(){
        // Default false makes every completed smooth gesture move back and stay active.
        return false;
    }

    // ============ the interact with the user

    @Override
    public boolean onJsAlert(String title, String message, JsResult result){
        // The same event object serves as button and cancel listener, so OK and dismissal both
        // resolve the JsResult.
        EasyResultDialogEvent ev = new EasyResultDialogEvent(result, null);
        // Falls back to the view's own context when no activity was found at init.
        Context cxt = main !=null? main :getContext();
        DialogReflex.build(cxt).setTitle(title).setMessage(message).
                setPositiveButton(android.R.string.ok, ev).setOnCancelListener(ev).show();
        return true;
    }
    @Override
    public boolean onJsConfirm(String title, String message, JsResult result){
        EasyResultDialogEvent ev = new EasyResultDialogEvent(result, null);
        Context cxt = main !=null? main :getContext();
        // The cancel button and dismissal share the event object, which resolves the confirm
        // result.
        DialogReflex.build(cxt).setTitle(title).setMessage(message).
                setPositiveButton(android.R.string.ok, ev).
                setNegativeButton(android.R.string.cancel, ev).setOnCancelListener(ev).show();
        return true;
    }
    @Override
    public boolean onJsPrompt(String title, String message, String defaultValue, JsPromptResult result) {
        DialogReflex dr = DialogReflex.build(main != null ? main : getContext());
        // Views are built with the dialog builder's context rather than the raw activity.
        Context cxt = dr.getContext();
        LinearLayout li = new LinearLayout(cxt);
        li.setOrientation(LinearLayout.VERTICAL);
        if (message != null && message.length() > 0) {
            TextView tv = new TextView(cxt);
            // Padding of 8 density units; example: DEVICE_DENSITY 2.0 gives 16 pixels on left, top
            // and right.
            int p = (int) (CoreActivity.DEVICE_DENSITY * 8);
            tv.setPadding(p, p, p, 0);
            tv.setText(message);
            // Long prompt messages are cut to five lines with an ellipsis so the input field stays
            // visible.
            tv.setMaxLines(5);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            li.addView(tv, -1, -2);
        }
        EditText et = new EditText(cxt);
        if (defaultValue != null && defaultValue.length() > 0)
            et.setText(defaultValue);
        li.addView(et, -1, -2);

        // The edit text is passed in so the event can read the typed value when the prompt is
        // confirmed.
        EasyResultDialogEvent ev = new EasyResultDialogEvent(result, et);
        dr.setTitle(title).setView(li).setPositiveButton(android.R.string.ok, ev).
                setNegativeButton(android.R.string.cancel, ev).setOnCancelListener(ev).show();
        return true;
    }
    @Override
    public void onEditorAction(){
        evalJavascript("_webview_editor_action()");
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onInput(int w, int h, int ow, int oh){
        // setY exists only from Honeycomb; older devices leave the foot where it is.
        if(innerFoot!=null&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            float topY = innerFoot.getY();
            // Moves the foot by the height change; example: height 1800 to 1000 moves it up by 800
            // pixels.
            topY +=h - oh;
            innerFoot.setY(topY);
        }
        // super.onInput runs before the copy below so the inner views receive the editor flag it
        // has just set.
        super.onInput(w, h, ow, oh);
        if(innerBody instanceof WebScaledView)
            ((WebScaledView)innerBody).editorOpenFlag = editorOpenFlag;
        if(innerFoot instanceof WebScaledView)
            ((WebScaledView)innerFoot).editorOpenFlag = editorOpenFlag;
    }
    @Override
    public void onUserInput(int w, int h, int ow, int oh) {
        // Only a height increase (h greater than oh) triggers the blur, and only when the foot is
        // itself a web scaled view.
        if(blurInputFlag&&h>oh&&innerFoot instanceof WebScaledView){
            ((WebScaledView)innerFoot).evalJavascript("_webview_blur_input()");
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onClipBoard(int w, int h, int ow, int oh){
        // Same foot shift as onInput, for the clipboard bar.
        if(innerFoot!=null&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            float topY = innerFoot.getY();
            topY +=h - oh;
            innerFoot.setY(topY);
        }
        super.onClipBoard(w, h, ow, oh);
        // Unlike onInput, only the body receives the clipboard flag.
        if(innerBody instanceof WebScaledView)
            ((WebScaledView)innerBody).clipOpenFlag = clipOpenFlag;

    }
    @Override
    public void onUserLongClick(int type){
        // Forwards the long-click type as an integer argument to the page function.
        evalJavascript(String.format("_webview_long_click(%d)", type));
    }
    @Override
    public void onShowed(int w, int h, boolean focus) {
        super.onShowed(w, h, focus);
        // The first show stores the default tint without applying it; later shows reapply a tint
        // color that is already set.
        if(tintColor==0){
            tintColor = SystemBarTintManager.DEFAULT_TINT_COLOR;
        }else{
            main.getBaseLayout().setTintColor(tintColor);
        }
        // corePort is set only by onLoad outside strict mode, so strict-mode pages get no show
        // callback.
        if(corePort!=null){
            String coreData = null;
            if(this.coreData!=null)
                coreData = this.coreData.getShowData();
            // Locale.US keeps a dot as decimal separator in the %f values; the show data string is
            // inserted as raw script, so a null becomes the literal null.
            evalJavascript(String.format(Locale.US, "window._webview_show_data=%s;if(window._webview_on_showed)" +
                            "_webview_on_showed(%d,%d,%f,%f,%f)",
                    coreData,
                    w, h, CoreActivity.DEVICE_DENSITY, scale, density));
        }
    }
    @Override
    public void onSublayer(int swipe){
        // Passes the swipe value on to the page's go-back handler.
        evalJavascript(String.format("_webview_go_back(%d)", swipe));
    }

    @Override
    public boolean onReceivedError(EasyReceivedError receivedError) {
        // Without a data object (strict mode) errors are reported as not handled.
        return coreData!=null && coreData.onReceivedError(receivedError);
    }

    public void onBlurTouch(){
        if(blurTouchFlag){
            // Guarded by blurTouchFlag, which is true by default.
            evalJavascript("_webview_blur_touch()");
        }
    }

    // =========== normal get or set
    public boolean isStrictMode() {
        return strictMode;
    }
    public void setStrictMode(boolean strictMode) {
        this.strictMode = strictMode;
    }
    /**
     * set the tint color; applied to the base layout once a tint color was set before
     * @param tintColor the tint color
     * @see #onShowed(int, int, boolean)
     */
    public void setTintColor(int tintColor) {
        // The base layout is updated only when a tint was already set; the first call just records
        // the color for onShowed.
        if(this.tintColor!=0){
            BaseLayout baseLayout = main.getBaseLayout();
            // 1: to white, 0: neither white, -1: from white
            int mode = -1;
            // Examples: black to white gives 1, white to black gives -1, red to blue gives 0;
            // white to white also gives 1 because that test comes first.
            if(tintColor==Color.WHITE) mode = 1;
            else if(this.tintColor!=Color.WHITE) mode = 0;
            baseLayout.setTintColor(tintColor, mode);
        }
        this.tintColor = tintColor;
    }
    /**
     * set the tint shadow color of the base layout
     * @param color the shadow color
     */
    public void setTintShadow(int color) {
        main.getBaseLayout().setTintShadow(color);
    }
    public void setOldSoftInputMode(int oldSoftInputMode) {
        this.oldSoftInputMode = oldSoftInputMode;
    }
    public boolean isAuxiEventFlag() {
        return auxiEventFlag;
    }
    public void setAuxiEventFlag(boolean auxiEventFlag) {
        this.auxiEventFlag = auxiEventFlag;
    }
    public void setReqQuick(int reqQuick) {
        this.reqQuick = reqQuick;
    }
    public void setBlurInputFlag(boolean blurInputFlag) {
        this.blurInputFlag = blurInputFlag;
    }
    public void setBlurTouchFlag(boolean blurTouchFlag) {
        this.blurTouchFlag = blurTouchFlag;
    }

    public void setShadow(int background, String data, String target){
        // Any current shadow is detached before a new one is built or the shadow is turned off.
        if(innerShadow!=null)
            removeView(innerShadow);
        if(background!=0){
            ShadowView shadowView = new ShadowView(main);
            shadowView.onLoad(this, background, data, target);

            // Inserting at the alert's index, or else the foot's, places the shadow just below
            // that layer in drawing order; with neither present it is added on top.
            int index = -1;
            if(innerAlert!=null)
                index = indexOfChild(innerAlert);
            else if(innerFoot!=null)
                index = indexOfChild(innerFoot);

            if(index==-1) addView(shadowView);
            else addView(shadowView, index);
            innerShadow = shadowView;
            // The base layout shadow follows the same color, and a zero background resets it to 0.
            main.getBaseLayout().setTintShadow(background);
        }else{
            main.getBaseLayout().setTintShadow(0);
        }
    }

    /**
     * -1: notify end, -2: notify wait, -3: remove, other negative: max distance,
     * otherwise the wait distance
     */
    public void setPullDown(int waitDistance, boolean stopIfWait, OnPullDownEvent event){
        // Pull-down support is limited to API level 12 and above; on older devices every call is
        // ignored.
        if(android.os.Build.VERSION.SDK_INT>=12) {
            if (waitDistance == -1) {
                if (pullDownAuxi != null)
                    pullDownAuxi.notifyEnd();
            } else if (waitDistance == -2) {
                if (pullDownAuxi != null)
                    pullDownAuxi.notifyWait();
            } else if (waitDistance == -3) {
                pullDownAuxi = null;
            } else if (waitDistance < 0) {
                // Example: waitDistance -200 sets the max distance to 200; like -1 and -2 it does
                // nothing until a helper exists.
                if (pullDownAuxi != null)
                    pullDownAuxi.setMaxDistance(-waitDistance);
            } else {
                // Zero and positive values are wait distances; an existing helper is reconfigured
                // in place, so its current pull state is kept.
                if (pullDownAuxi != null) {
                    pullDownAuxi.setWaitDistance(waitDistance);
                    pullDownAuxi.setStopIfWait(stopIfWait);
                    pullDownAuxi.setPullEvent(event);
                } else {
                    pullDownAuxi = new PullDownAuxi(this, 0, waitDistance, stopIfWait, event);
                }
            }
        }
    }
    /**
     * set the pull down status
     * @see #setPullDown(int, boolean, OnPullDownEvent)
     * @param status equal setPullDown(value, true, null)
     */
    public void setPullDownStatus(int status){
        // Non-negative values are ignored, so this can only notify, remove or set a max distance,
        // never create the helper.
        if(status < 0)
            setPullDown(status, true, null);
    }
    /**
     * set the pull down max distance
     * @see #setPullDown(int, boolean, OnPullDownEvent)
     * @param distance the max distance
     */
    public void setPullDownMax(int distance){
        if(pullDownAuxi != null)
            pullDownAuxi.setMaxDistance(distance);
    }
    /**
     * set the pull down event
     * @see #setPullDown(int, boolean, OnPullDownEvent)
     * @param pullEvent the interact with the user
     */
    public void setPullDownEvent(OnPullDownEvent pullEvent){
        if(pullDownAuxi != null)
            pullDownAuxi.setPullEvent(pullEvent);
    }

    public void setScrollY(final int y, boolean isSmooth, String callbackRef){
        // Also limited to API 12; one ScrollToAuxi is reused, and each call overwrites its smooth
        // flag and callback.
        if(android.os.Build.VERSION.SDK_INT>=12) {
            if(scrollToAuxi==null)
                scrollToAuxi = new ScrollToAuxi(this, isSmooth, callbackRef);
            else{
                scrollToAuxi.setSmooth(isSmooth);
                scrollToAuxi.setCallback(callbackRef);
            }
            // The maximum is computed when the task runs, so it uses the content height at that
            // time; scrollToAuxi is read then as well, so a later call's settings apply.
            TaskDispatcher.postIfNot(new Runnable() {
                @Override
                public void run() {
                    int max = getScaledSize(getContentHeight());
                    scrollToAuxi.scrollTo(max, y);
                }
            });
        }
    }

    public ArrayList<ScrollOverPoint> getScrollOverPoint() {
        return scrollOverPoint;
    }
    public void setScrollOverPoint(ArrayList<ScrollOverPoint> scrollOverPoint) {
        this.scrollOverPoint = scrollOverPoint;
    }
    public void removeScrollOverPoint(){
        scrollOverPoint = null;
    }
    public ScrollOverPoint getScrollOverPoint(String tag) {
        if(scrollOverPoint!=null){
            Iterator<ScrollOverPoint> iterator = scrollOverPoint.iterator();
            while(iterator.hasNext()){
                ScrollOverPoint sop = iterator.next();
                // The match is decided by ScrollOverPoint's own equals with the tag string; the
                // first match is returned.
                if(sop.equals(tag))
                    return sop;
            }
        }
        return null;
    }
    public void addScrollOverPoint(ScrollOverPoint scrollOverPoint) {
        if(this.scrollOverPoint==null)
            this.scrollOverPoint = new ArrayList<ScrollOverPoint>();
        // Duplicates are kept, and each copy fires its own callback in onScrollChanged.
        this.scrollOverPoint.add(scrollOverPoint);
    }
    public void removeScrollOverPoint(String tag) {
        if(scrollOverPoint!=null){
            int i = 0, len = scrollOverPoint.size();
            // Stops at the first match; when nothing matches i equals len, so the bounds test
            // below removes nothing.
            for(;i<len; i++){
                if(scrollOverPoint.get(i).equals(tag))
                    break;
            }
            if(i>=0&&i<len)
                scrollOverPoint.remove(i);
        }
    }

    public void setScrollOverEvent(OnScrollOverEvent scrollOverEvent) {
        this.scrollOverEvent = scrollOverEvent;
    }

    // =============== ajwx (use custom or configed method)
    @Override
    public String onJsAjwx(String method, String param) { // use for javascript, high frequency
        // Bridge calls always use the UI-thread form, so async tasks are posted to this view.
        return runAjwxTask(method, param, true);
    }
    @Override
    public Object runAjwxObj(String method, JsonModal json, AjwxTask task){
        Object result = null;
        try {
            // Looks up the method on WebCoreView through AjwxUtil; when no such method exists the
            // activity gets the call instead.
            result = AjwxUtil.runAjwxObj(WebCoreView.class, this, method, json, task);
        }catch(NoSuchMethodException e){
            result = main.runAjwxObj(method, json, task);
        }catch(Exception e){
            // Any other failure is logged and the caller receives null.
            log.d("ajwx error", e);
        }
        return result;
    }
    public Object runAjwxObj(String method, String param, AjwxTask task){
        JsonModal json;
        // Param text that LangUtil.hasJson rejects yields a null JsonModal rather than a parse
        // attempt.
        if(LangUtil.hasJson(param)){
            json = new JsonModal(param);
        }else{
            json = null;
        }
        return runAjwxObj(method, json, task);
    }

    /**
     * run the method directly, or as an async task when it has the form callback@method
     */
    public String runAjwxTask(String method, String param, boolean isUiThread){
        String result = null;

        // Null, empty and the script value undefined are refused with a warning and a null result.
        if(method!=null&&method.length()!=0&&!method.equals("undefined")){
            int at = method.indexOf('@');
            if(at==-1){
                Object obj = runAjwxObj(method, param, null);
                if(obj!=null){
                    // Non-string results are returned through toString, so the page always
                    // receives text or null.
                    if(obj instanceof String)
                        result = (String)obj;
                    else
                        result = obj.toString();
                }
            }else{
                // Example: onDone@loadList gives callback onDone and method loadList; an @ at
                // index 0 gives an empty callback.
                String callback = method.substring(0, at);
                method = method.substring(at+1);

                WebAjwxTask task = new WebAjwxTask(this, callback, method, param);

                // The async form returns null at once; the WebAjwxTask carries the callback name
                // for the later result.
                if(isUiThread)
                    post(task);
                else
                    TaskDispatcher.push(task);
            }
        }else{
            log.d("ajwx: method not null", Logger.LEVEL_WARN);
        }
        return result;
    }

    public void evalRecursive(String param, String tagref){
        // The base layout gets the first chance to deliver the message; local routing runs only
        // when there is none or it declines.
        if(main.getBaseLayout()==null||!main.getBaseLayout().post(param, tagref)) {
            if (tagref.startsWith("$p")) {
                // Example: $p:2.foo targets child 2 of the WebRootWrap parent with remaining path
                // foo; $p:-1 targets its last child and plain $p targets child 0.
                ViewGroup group = (ViewGroup) getParent();
                if (group instanceof WebRootWrap) {
                    String tag, remain;
                    int at = tagref.indexOf('.');
                    if (at > 0) {
                        tag = tagref.substring(0, at);
                        remain = tagref.substring(at + 1);
                    } else {
                        tag = tagref;
                        remain = null;
                    }
                    int index = 0;
                    at = tag.indexOf(':');
                    if (at > 0)
                        index = Integer.parseInt(tag.substring(at + 1));
                    if (index < 0) index += group.getChildCount();
                    // Indexes still outside the child range after the negative adjustment are
                    // dropped silently.
                    if (index >= 0 && index < group.getChildCount()) {
                        View vi = group.getChildAt(index);
                        if (vi instanceof AuxiPost)
                            ((AuxiPost) vi).onMessage(vi, param, remain);
                    }
                }
            } else if (tagref.startsWith("body")) {
                // Prefixes are tested with startsWith, so any tag beginning with body, foot,
                // alert, pager or parent is routed to that layer; the text after the first dot is
                // the remaining path.
                if (innerBody instanceof AuxiPost) {
                    String remain = null;
                    int at = tagref.indexOf('.');
                    if (at > 0)
                        remain = tagref.substring(at + 1);
                    ((AuxiPost) innerBody).onMessage(innerBody, param, remain);
                }
            } else if (tagref.startsWith("foot")) {
                if (innerFoot instanceof AuxiPost) {
                    String remain = null;
                    int at = tagref.indexOf('.');
                    if (at > 0)
                        remain = tagref.substring(at + 1);
                    ((AuxiPost) innerFoot).onMessage(innerFoot, param, remain);
                }
            } else if (tagref.startsWith("alert")) {
                if (innerAlert instanceof AuxiPost) {
                    String remain = null;
                    int at = tagref.indexOf('.');
                    if (at > 0)
                        remain = tagref.substring(at + 1);
                    ((AuxiPost) innerAlert).onMessage(innerAlert, param, remain);
                }
            } else if (tagref.startsWith("pager")) {
                if (innerPager instanceof AuxiPost) {
                    String remain = null;
                    int at = tagref.indexOf('.');
                    if (at > 0)
                        remain = tagref.substring(at + 1);
                    ((AuxiPost) innerPager).onMessage(innerPager, param, remain);
                } else if (innerPager instanceof WebPagerWrap) {
                    String tag, remain;
                    int at = tagref.indexOf('.');
                    if (at > 0) {
                        tag = tagref.substring(0, at);
                        remain = tagref.substring(at + 1);
                    } else {
                        tag = tagref;
                        remain = null;
                    }
                    View vi = null;
                    at = tag.indexOf(':');
                    // pager:N selects page N of the linear container, negative counting from the
                    // end; plain pager selects the active page.
                    if (at > 0) {
                        ViewGroup linear = ((WebPagerWrap) innerPager).getLinear();
                        int index = Integer.parseInt(tag.substring(at + 1));
                        if (index < 0) index += linear.getChildCount();
                        if (index >= 0 && index < linear.getChildCount())
                            vi = linear.getChildAt(index);
                    } else {
                        vi = ((WebPagerWrap) innerPager).getActivePager();
                    }
                    if (vi instanceof AuxiPost)
                        ((AuxiPost) vi).onMessage(vi, param, remain);
                }
            } else if (tagref.startsWith("parent")) {
                if (parent != null) {
                    String remain = null;
                    int at = tagref.indexOf('.');
                    if (at > 0)
                        remain = tagref.substring(at + 1);
                    // The parent receives the remaining path, so further hops are resolved from
                    // there.
                    parent.onMessage(parent, param, remain);
                }
            } else {
                String tag, remain;
                int at = tagref.indexOf('.');
                if (at > 0) {
                    tag = tagref.substring(0, at);
                    remain = tagref.substring(at + 1);
                } else {
                    tag = tagref;
                    remain = null;
                }
                // Any other first segment is looked up as a view tag within this view's own
                // subtree.
                View vi = findViewWithTag(tag);
                if (vi instanceof AuxiPost)
                    ((AuxiPost) vi).onMessage(vi, param, remain);
            }
        }
    }
    public void postRecursive(final String param, final String tagref){
        // Used off the main thread; the routing itself then runs inside the task posted to
        // TaskDispatcher.
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                evalRecursive(param, tagref);
            }
        });
    }

    @Override
    public void onMessage(View view, String param, String tagref) {
        // A null path means the script is meant for this page; otherwise the path names the target
        // view.
        if(tagref==null){
            // Work already on the main thread runs directly; other threads hand it over, for
            // javascript through postJavascript and for routing through postRecursive.
            if(Looper.myLooper()==Looper.getMainLooper()){
                evalJavascript(param);
            }else{
                postJavascript(param);
            }
        }else{
            if(Looper.myLooper()==Looper.getMainLooper()){
                evalRecursive(param, tagref);
            }else{
                postRecursive(param, tagref);
            }
        }
    }
}
