/*
 * Wraps a web-view handle (WebX5View, WebCoreView, or a BaseLayout fallback) and routes script
 * evaluation, URL resolution and sizing to whichever type the handle is. getWidth and getHeight
 * cast the handle to View, so it must be one.
 */
package com.elleno.onetalk.view;

import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.view.BaseLayout;
import com.elleno.view.WebCoreView;
import com.elleno.webview.WebX5View;

public class WebModal extends CoreModal{
    public WebModal(Object object) {
        super(object);
    }
    @Override
    public CoreActivity getMain(){
        return handle instanceof WebX5View ? ((WebX5View)handle).main : super.getMain();
    }
    /** refer to WebCoreView.evalJavascript(func) */
    public void evalJavascript(String func){
        if (handle instanceof WebCoreView) ((WebCoreView)handle).evalJavascript(func);
        if (handle instanceof WebX5View) ((WebX5View)handle).evalJavascript(func);
    }
    public boolean fromX5(){
        return handle instanceof WebX5View;
    }

    public int getWidth(){
        return ((View)handle).getWidth();
    }
    public int getHeight(){
        return ((View)handle).getHeight();
    }
    public String getAbsoluteUrl(String url){
        if (handle instanceof WebX5View) {
            return ((WebX5View) handle).getAbsoluteUrl(url);
        } else if (handle instanceof WebCoreView) {
            return ((WebCoreView) handle).getAbsoluteUrl(url);
        }
        else return url;
    }

    private static Object getWeb(BaseLayout baseLayout,int layer){
        WebCoreView web = baseLayout.getWebPort(layer);
        if (web == null && !((Object)web instanceof WebX5View)) web = null;
        return web;
    }
    /**
     * Tries layer 0 first, then walks up through parent activities, using each one's active layer,
     * until a web port is found or the chain ends.
     */
    public static Object getWeb(BaseLayout baseLayout){
        Object web = getWeb(baseLayout,0);
        while (web == null && baseLayout.main.parent != null){
            baseLayout = baseLayout.main.parent.baseLayout;
            if (baseLayout == null) break;
            web = getWeb(baseLayout,baseLayout.main.activeLayer);
        }
        return web;
    }
    /**
     * When no web port exists anywhere up the chain, the layout itself becomes the handle;
     * evalJavascript then does nothing and getAbsoluteUrl returns the url unchanged.
     */
    public static WebModal create(BaseLayout baseLayout){
        Object web = getWeb(baseLayout);
        if (web == null) web = baseLayout;
        return new WebModal(web);
    }
}
