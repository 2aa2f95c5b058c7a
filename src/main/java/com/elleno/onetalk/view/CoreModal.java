/*
 * Wraps one handle, which is a WebCoreView, a FixCoreView or a BaseLayout, and offers the same
 * calls for all three: find the web view, fix view, front view, base layout or activity, scale
 * sizes, and post messages. Each method tests the handle's runtime type. Scaling falls back to
 * WebCoreMock's global helpers when the handle is not a web view. getBase and getMain cast any
 * handle that is neither a BaseLayout nor a WebCoreView to FixCoreView, so the handle must be one
 * of the three types.
 */
package com.elleno.onetalk.view;

import android.view.View;
import android.view.ViewGroup;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.view.AuxiModal;
import com.elleno.view.BaseLayout;
import com.elleno.view.WebCoreMock;
import com.elleno.view.WebCoreView;

//! 兼容通信模式的核心模块

public class CoreModal
{
    /**
     * Set only by the constructor in this class; every accessor branches on its runtime type.
     */
    protected Object handle;

    public CoreModal(Object hi)
    {       // hi: WebCoreView|FixCoreView|BaseLayout
        handle = hi;
    }

    public WebCoreView getWeb()
    {
        // For a non-web handle, tries port 0 of its own base layout first. It then climbs the
        // parent activities, taking each parent's port at that parent's active layer. A parent
        // with no base layout ends the search at the activity from getActivity(0). Returns null if
        // no web port turns up.
        if (!(handle instanceof WebCoreView)) {
            BaseLayout base = getBase();
            WebCoreView core = base.getWebPort(0);
            while (core == null && base.main.parent != null) {
                base = base.main.parent.baseLayout;
                if (base != null)
                    core = base.getWebPort(base.main.activeLayer);
                else {
                    CoreActivity act = CoreActivity.getActivity(0);
                    if (act != null && act.baseLayout != null)
                        core = act.baseLayout.getWebPort(act.activeLayer);
                    break;
                }
            }
            return core;
        }
        return (WebCoreView) handle;
    }

    public FixCoreView getFix()
    {
        // A fix handle is returned as is; for any other handle, the base layout's front port is
        // cast to FixCoreView.
        return handle instanceof FixCoreView ?
                (FixCoreView) handle : (FixCoreView) getBase().getFrontPort();
    }

    public View getFront()
    {
        return handle instanceof BaseLayout ?
                ((BaseLayout) handle).getFrontPort() : (View) handle;
    }

    public BaseLayout getBase()
    {
        // The two view types reach their base layout through their activity.
        return handle instanceof BaseLayout ?
                (BaseLayout) handle : (handle instanceof WebCoreView ?
                ((WebCoreView) handle).main.getBaseLayout() :
                ((FixCoreView) handle).main.getBaseLayout());
    }

    public CoreActivity getMain()
    {
        return handle instanceof BaseLayout ?
                ((BaseLayout) handle).main : (handle instanceof WebCoreView ?
                ((WebCoreView) handle).main : ((FixCoreView) handle).main);
    }

    public float getDensity()
    {
        return handle instanceof WebCoreView ?
                ((WebCoreView) handle).getDensity() : WebCoreMock.getGlobal();
    }

    public int getScaledSize(int origin)
    {
        return handle instanceof WebCoreView ?
                ((WebCoreView) handle).getScaledSize(origin) : WebCoreMock.getGlobalSize(origin);
    }

    public int getScaledSize(int origin, int baseWidth, boolean drill)
    {
        return handle instanceof WebCoreView ?
                ((WebCoreView) handle).getScaledSize(origin, baseWidth, drill) :
                WebCoreMock.getGlobalSize(origin, baseWidth, drill);
    }

    public float getScaledDimension(int id)
    {
        return handle instanceof WebCoreView ?
                ((WebCoreView) handle).getScaledDimension(id) : WebCoreMock.getGlobalDimension(getMain(), id);
    }

    public View getScaledLayout(int layoutResId)
    {
        return handle instanceof WebCoreView ?
                ((WebCoreView) handle).getScaledLayout(layoutResId) :
                WebCoreMock.trim(getMain(), layoutResId);
    }

    public View getScaledLayout(int layoutResId, ViewGroup root)
    {
        return handle instanceof WebCoreView ?
                ((WebCoreView) handle).getScaledLayout(layoutResId, root) :
                WebCoreMock.trim(getMain(), layoutResId, root);
    }

    public void post(String data, String callback)
    {
        // For a web view this evaluates callback(data) as JavaScript. With callback "onData" and
        // data {"a":1} it runs onData({"a":1}), so data must already be a valid JavaScript
        // expression. A fix view gets onMessage with itself as the source, and a base layout
        // forwards the message to its front.
        if (handle instanceof WebCoreView)
            ((WebCoreView) handle).evalJavascript(
                    String.format("%s(%s)", callback, data));
        else if (handle instanceof FixCoreView)
            ((FixCoreView) handle).onMessage(((FixCoreView) handle), data, callback);
        else
            ((BaseLayout) handle).postToFront(data, callback);
    }

    public void postToLayer(String data, String callback)
    {
        // Always goes through AuxiModal with the activity, whatever the handle type.
        AuxiModal.postToLayer(getMain(), data, callback);
    }

    /**
     * These three tests tell which kind of handle the wrapper holds.
     */
    public boolean fromWeb()
    {
        return handle instanceof WebCoreView;
    }

    public boolean fromFix()
    {
        return handle instanceof FixCoreView;
    }

    public boolean fromBase()
    {
        return handle instanceof BaseLayout;
    }
}
