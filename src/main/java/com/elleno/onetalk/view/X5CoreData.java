/*
 * Per-view configuration for X5-based web views. customize applies domain registration,
 * mixed-content, autoplay, DOM storage and wide-mode presets from the app's CoreInfo. Wide mode
 * means the core is an AuxiThirdView and also enables viewport and zoom. Load errors are turned
 * into an in-view error page, posted through TaskDispatcher and wired by method name through
 * reflection. Clicking it reloads the home URL.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.EventReflex;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.webview.EasyReceivedError;
import com.elleno.webview.WebCoreData;
import com.elleno.webview.WebX5View;

public class X5CoreData extends WebCoreData{
    private CoreInfo info;
    public X5CoreData(){}
    /**
     * info comes from the activity's settings; the no-arg constructor leaves it null.
     */
    public X5CoreData(WebX5View view){
        super(view);
        this.info = (CoreInfo)view.main.getSetting();
    }

    public WebCoreData createWebCoreData(WebX5View view){
        return new X5CoreData(view);
    }

    @TargetApi(21)
    public void customize(JsonModal extra){
        // Domain registration is on unless extra explicitly sets hasDomain to false.
        boolean hasDomain = true;
        if (extra != null) hasDomain = extra.optBoolean("hasDomain",hasDomain);

        if (hasDomain && info.getWebDomain() != null)
            core.regDomain(info.getWebDomain(),info.getWebRoot());

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {  // Android 5    http 和 https混合使用，兼容模式：https页面不加载http脚本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                core.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            core.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        //支持本地数据库存储
        core.getSettings().setDomStorageEnabled(true);
        // A wide view starts with loadCount at 1000.
        if (isWide()){
            //wide显示时预置加载计数
            core.loadCount = 1000;
        }
        if (info != null && info.isConsole() && isWide())
            //控制台模式下发送started_script消息
            core.onMessage(core, null, "started_script");
    }//customize

    public boolean hasCache(){
        return !info.isNoCache();
    }

    //AuxiThirdView按wide显示，且允许使用缩放功能
    private boolean isWide(){
        return core instanceof com.elleno.onetalk.view.x5.AuxiThirdView;
    }

    /**
     * Besides answering, this sets the initial scale to 100 and hides the zoom controls in wide
     * mode.
     */
    public boolean hasViewport(){
        if (isWide()){
            core.setInitialScale(100);
            core.getSettings().setDisplayZoomControls(false);//去除缩放控件
            return true;
        }
        else return false;
    }
    public boolean hasZoom(){
        return isWide();
    }
    public String getProxyAuxi(){
        return X5WebView.class.getSimpleName();
    }
    public Intent getNotifyIntent(){
        return AssistUtil.createIntent(core.main);
    }

    /**
     * Always reports the error as handled. The page is built later through TaskReflex, which finds
     * setErrorPage by name and String parameter, so renaming it breaks this.
     */
    public boolean onReceivedError(EasyReceivedError error){
        core.log.d("received error: " + error.toString(), Logger.LEVEL_ERROR);
        if (error.handler != null) error.handler.cancel();
        TaskDispatcher.post(new TaskReflex(this, "setErrorPage",
                new Class[] {String.class},
                new Object[] {error.getBrief()}
        ));
        return true;
    }
    public void setErrorPage(String reason){
        ViewGroup errPage = (ViewGroup) core.getScaledLayout(R.layout.view_network_error_page);
        TextView textView = (TextView)errPage.findViewById(R.id.tv_text);
        textView.setOnClickListener(new EventReflex(this,"onErrorClick"));
        textView.setText(reason);
        // Needed height is the icon height plus 65 scaled units. If it exceeds the view height,
        // only the first child's width shrinks: vs=400 and p.height=500 give 0.8, so width 300
        // becomes 240.
        int hs = core.getResources().getDimensionPixelSize(R.dimen.network_error_icon_height);
        int bs = core.getScaledSize(65);
        hs += bs;
        int vs = core.getHeight();
        if (hs > vs && vs > 0) {
            View child = errPage.getChildAt(0);
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)child.getLayoutParams();
            float scale = vs / (float)p.height;
            p.width *= scale;
        }
        // When the view height is still 0, the page uses the base layout width, or the screen
        // width, with height -1; with no usable width it is added with defaults.
        if (vs > 0){//能够获取到webView的size，全屏填充
            AppUtil.addView(core,errPage,0,0,core.getWidth(),core.getHeight());
        }
        else {
            int ws;
            if (core.main.baseLayout != null) ws = core.main.baseLayout.getWidth();
            else ws = CoreActivity.SCREEN_WIDTH;
            if (ws > 0) AppUtil.addView(core,errPage,0,0,ws,-1);
            else core.addView(errPage);
        }
    }
    public void onErrorClick(View view){
        // The clicked view's parent is taken as the error page, so tv_text must stay a direct
        // child of the layout root; nothing happens without homeUrl.
        if (core.homeUrl != null){
            View errPage = (View)view.getParent();
            core.removeView(errPage);
            core.loadUrl(core.homeUrl);
        }
    }
}
