/*
 * Holds one replaceable WebInnerView and keeps the load settings so that the inner view can be
 * rebuilt later. onLoad must run first. It stores the url, the flags, the parent, a clone of extra
 * and the size, applies visibility, background and an optional bottom view, and attaches the wrap
 * to a container. loadInnerView then destroys and/or builds the inner view through
 * WebCoreMock.trim, using the configured class and the port and data made by parent.coreData.
 * Messages go to the current inner view, and destroy tears down every child.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.elleno.app.CoreActivity;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;

/**
 * 内嵌视图的容器
 */
public class WebInnerWrap extends FrameLayout implements AuxiPost, CoreFree {
    /** 容器中的内嵌视图 */
    private WebInnerView innerView;
    /** 内嵌视图的类 */
    private Class<WebInnerView> innerClass;

    /** 主调视图 */
    private WebCoreView parent;
    /** 主调Activity */
    private CoreActivity main;

    /* web view */
    private String url;
    private boolean clear;
    private boolean hasScroll;
    private boolean hasQuick;
    private JsonModal extra;
    /* height, width */
    private int width;
    private int height;
    private boolean isWait;

    /* init view */
    public WebInnerWrap(Context context) {
        super(context);
        // Only a CoreActivity context sets main; otherwise main stays null, and loadInnerView
        // passes that null to WebCoreMock.trim.
        init(context, null, 0);
    }
    public WebInnerWrap(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }
    public WebInnerWrap(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
    public void init(Context context, AttributeSet attrs, int defStyle) {
        if (context instanceof CoreActivity) {
            this.main = (CoreActivity)context;
        }
    }

    /* on load view */
    public void onLoad(String url, boolean clear, boolean hasScroll, boolean hasQuick,
        WebCoreView parent, JsonModal extra, ViewGroup free, int width, int height,
        int left, int top, boolean isWait, boolean isHidden, int background,
        View bottom) {
        /* web view */
        this.url = url;
        this.clear = clear;
        this.hasScroll = hasScroll;
        this.hasQuick = hasQuick;
        this.parent = parent;
        // extra must not be null here; a clone is stored instead of the caller's instance, and
        // each rebuilt inner view receives it.
        this.extra = extra.clone();
        /* height, width */
        this.width = width;
        this.height = height;
        this.isWait = isWait;
        /* is hidden */
        if (isHidden) {
            // INVISIBLE, unlike GONE, keeps the wrap's layout space.
            this.setVisibility(View.INVISIBLE);
        }
        /* background & bottom */
        if (background != 0) {
            // A background of 0 is treated as "keep the default", so a fully transparent colour
            // cannot be applied through this parameter.
            this.setBackgroundColor(background);
        }
        if (bottom != null) {
            this.addView(bottom);
        }
        // 自由容器
        if (free == null) {
            // With no free container the wrap is placed in the parent at left/top; with one, left
            // and top are ignored and only width and height apply.
            AppUtil.addView(parent, this, left, top, width, height);
        }else {
            free.addView(this, width, height);
        }
    }

    /**
     * 获取内嵌视图的类型
     * @return 类型
     */
    public Class<WebInnerView> getInnerClass() {
        return innerClass;
    }
    /**
     * 设置内嵌视图的类型
     * @param clazz 类型
     */
    public void setInnerClass(Class<WebInnerView> clazz) {
        // A null class makes loadInnerView fall back to WebInnerView.
        this.innerClass = clazz;
    }
    /**
     * 获取内嵌视图
     * @return 内嵌视图
     */
    public WebInnerView getInnerView() {
        return innerView;
    }
    /**
     * 加载内嵌视图
     * @param mode 模式，0-已存在时不重建，1-重建，2及以上-仅销毁
     */
    public void loadInnerView(int mode) {
        // 校验
        if (innerView != null) {
            // Mode trace: with an existing view, 0 does nothing, 1 destroys and rebuilds, 2
            // destroys only; with no view, 2 or more does nothing and 0 or 1 builds one.
            if (mode <= 0) return;
            // 移除和销毁
            this.removeView(innerView);
            innerView.destroy();
            innerView = null;
            // 仅销毁
            if (mode > 1) return;
        }else {
            if (mode > 1) return;
        }
        // 新建
        Class<WebInnerView> clazz= this.innerClass != null ? this.innerClass : WebInnerView.class;
        // parent.coreData is dereferenced below, so onLoad must have set parent before any build;
        // the inner view gets this wrap as its container, the stored size and zero offsets.
        innerView = WebCoreMock.trim(main, clazz, 0);
        // 加载
        innerView.onLoad(url, clear, hasScroll, hasQuick, parent,
                parent.coreData.createWebCorePort(innerView),
                parent.coreData.createWebCoreData(innerView),
                extra, this, null, width, height, 0, 0, isWait, false);
    }

    @Override
    public void destroy() {
        // Always taking index 0 avoids skipping children as the indices shift. WebViews and
        // CoreFree children are destroyed, and other views are only detached. The innerView field
        // is not cleared here.
        while (this.getChildCount() > 0) {
            View child = this.getChildAt(0);
            this.removeViewAt(0);
            if (child instanceof WebView) {
                WebView web = (WebView)child;
                web.destroy();
            }else if (child instanceof CoreFree) {
                ((CoreFree)child).destroy();
            }
        }
    }

    @Override
    public void onMessage(View peer, String data, String target) {
        if (innerView != null) {
            // The inner view is passed as the peer in place of the caller's peer; messages are
            // dropped when no inner view exists.
            innerView.onMessage(innerView, data, target);
        }
    }
}
