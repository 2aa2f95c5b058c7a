/*
 * Acts as the root RelativeLayout that a CoreActivity builds its screen into. It also manages the
 * status-bar tint, two registries of views and string-addressed message routing. WebCoreView
 * children added through addView are tracked in webList. topList holds views that addTopView
 * places into this layout's parent ViewGroup, beside this layout rather than inside it. A
 * BaseRender given to setRender runs once, posted after the first size is assigned, while
 * useRender runs at once. post(data, target) parses a target prefix to pick an activity, top view,
 * child or web view and calls its receiver, and clear tears down both registries, the children and
 * this layout itself.
 */
package com.elleno.view;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.elleno.app.CoreActivity;
import com.elleno.util.SystemBarTintManager;

import java.util.ArrayList;

/**
 * 基础布局类
 *
 */
public class BaseLayout extends RelativeLayout {
    /**
     * Every constructor ends in init, so the tint manager and both lists exist before the layout
     * is used.
     */
    public BaseLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public BaseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public BaseLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * The owning activity, assigned only when the context is a CoreActivity; init, the tint calls,
     * getWebParent and the $i routing all read it.
     */
    public CoreActivity main;
    /**
     * Non-null only when the activity reported containTint during init; the tint methods do
     * nothing while it is null, and addTopView uses it to decide on the status-bar offset.
     */
    private SystemBarTintManager tintManager;
    /**
     * WebCoreView children in the order addView received them, which is the index space of
     * getWebPort and the $w target; only the removeView(View) override takes entries out, apart
     * from clear.
     */
    private ArrayList<WebCoreView> webList;
    /**
     * Views placed in the parent ViewGroup by addTopView, indexed by getTopView, getTopIndex and
     * the $t target; they are not children of this layout.
     */
    private ArrayList<View> topList;
    /**
     * One-shot renderer stored by setRender and consumed on the first size assignment.
     */
    private BaseRender render;

    public void init(Context context, AttributeSet attrs, int defStyle) {
        if (context instanceof CoreActivity) {
            main = (CoreActivity) context;
        }
        // With tint support the status-bar tint is enabled and its shadow removed; otherwise, only
        // in multi-window mode, a translucent status bar is turned off. The lists are created
        // after either branch.
        if (main.containTint()) {
            tintManager = new SystemBarTintManager(main);
            tintManager.setStatusBarTintEnabled(true);
            SystemBarTintManager.removeStatusBarShadow(main);
        } else if (SystemBarTintManager.SystemBarConfig.isInMultiWindowMode(main)) {
            if (SystemBarTintManager.SystemBarConfig.isTranslucentStatus(main))
                SystemBarTintManager.removeTranslucentStatus(main);
        }
        webList = new ArrayList<WebCoreView>();
        topList = new ArrayList<View>();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both old sizes are 0 only on the first size assignment, so the pending renderer fires
        // then; later resizes skip it.
        if (oldw == 0 && oldh == 0) {
            if (render != null) {
                final BaseRender br = render;
                // Cleared before posting, so this renderer runs exactly once per setRender.
                render = null;
                // Posting runs onRender on the UI thread after the current layout pass instead of
                // inside onSizeChanged.
                post(new Runnable() {
                    @Override
                    public void run() {
                        br.onRender(BaseLayout.this);
                    }
                });
            }
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // Registered before the real add, so getWebPort and $w indexing see the view in insertion
        // order.
        if (child instanceof WebCoreView) {
            webList.add((WebCoreView) child);
        }
        super.addView(child, params);
    }

    @Override
    public void removeView(View view) {
        if (view instanceof WebCoreView) {
            webList.remove(view);
        }
        super.removeView(view);
    }

    //-----------------------------------------------------------------------------

    /**
     * 放置控件，未指定布局参数时铺满
     *
     * @param view   控件
     * @param lParam 布局参数
     * @return 插件自身
     */
    public BaseLayout putView(View view, RelativeLayout.LayoutParams lParam) {
        // A null lParam means fill this layout, MATCH_PARENT in both directions.
        if (lParam == null) {
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            addView(view, lParam);
        }
        return this;
    }

    /**
     * 设置初始化绘制器，仅一次生效，适用于视图创建时的首次渲染
     *
     * @param render 绘制器
     * @return 插件自身
     */
    public BaseLayout setRender(BaseRender render) {
        // Only stored; if the layout already has a size, it stays pending until a size change
        // reports a zero old size.
        this.render = render;
        return this;
    }

    /**
     * 使用初始化绘制器，立即渲染视图
     *
     * @param render 绘制器
     * @return 插件自身
     */
    public BaseLayout useRender(BaseRender render) {
        // Runs synchronously on the calling thread, with no size check.
        render.onRender(this);
        return this;
    }

    /**
     * 设置状态栏颜色，以及文字颜色
     *
     * @param color 状态栏颜色
     * @param light 文字颜色，0:不变，1:浅色，其他:深色
     * @return 插件自身
     */
    public BaseLayout setTintColor(final int color, final int light) {
        // Without a tint manager nothing happens, but this is still returned for chaining.
        if (tintManager != null) {
            // light 0 also stores color in the static SystemBarTintManager.DEFAULT_TINT_COLOR,
            // shared by every instance; other light values leave it alone.
            if (light == 0)
                SystemBarTintManager.DEFAULT_TINT_COLOR = color;

            // Main-thread callers apply the change directly; other threads get the same work
            // posted to this view's queue.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                tintManager.setStatusBarTintColor(color);
                // 1 gives light mode true and any other non-zero value false, e.g. light 2 calls
                // setStatusBarLightMode(main, false).
                if (light != 0)
                    SystemBarTintManager.setStatusBarLightMode(main, light == 1);
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        tintManager.setStatusBarTintColor(color);
                        if (light != 0)
                            SystemBarTintManager.setStatusBarLightMode(main, light == 1);
                    }
                });
            }
        }
        return this;
    }

    /**
     * 设置状态栏颜色，文字颜色不变
     *
     * @param color 状态栏颜色
     * @return 插件自身
     */
    public BaseLayout setTintColor(final int color) {
        return setTintColor(color, 0);
    }

    /**
     * 设置状态栏阴影颜色
     *
     * @param color 状态栏阴影颜色
     */
    public void setTintShadow(final int color) {
        if (tintManager != null) {
            // Same main-thread rule as setTintColor.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                tintManager.setStatusBarShadow(color);
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        tintManager.setStatusBarShadow(color);
                    }
                });
            }
        }
    }

    /**
     * 检测当前状态栏是否可用
     *
     * @return 是否可用状态栏
     */
    public boolean isTintEnabled() {
        // False both when tinting was never set up and after it was switched off, e.g. by clear.
        return tintManager != null && tintManager.isStatusBarTintEnabled();
    }

    /**
     * 设置允许或禁止当前的状态栏
     *
     * @param enabled 是否开启状态栏
     */
    public void setTintEnabled(final boolean enabled) {
        if (tintManager != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                tintManager.setStatusBarTintEnabled(enabled);
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        tintManager.setStatusBarTintEnabled(enabled);
                    }
                });
            }
        }
    }

    /**
     * 获取当前状态栏管理器，未启用时为null
     *
     * @return 状态栏管理器
     */
    public SystemBarTintManager getTintManager() {
        // Null whenever the activity did not report containTint during init.
        return tintManager;
    }

    //--------------------------------------------------------------------------

    /**
     * 获取所有的Web浏览器列表
     *
     * @return Web浏览器列表
     */
    public ArrayList<WebCoreView> getWebList() {
        // The live list, so changes made by a caller alter what getWebPort and $w routing see.
        return webList;
    }

    /**
     * 获取索引号，通过检测Web浏览器是否存在
     *
     * @param obj web浏览器
     * @return 索引号
     */
    public int getWebIndex(Object obj) {
        return webList.indexOf(obj);
    }

    /**
     * 获取Web浏览器，通过检测列表中元素位置
     *
     * @param index 正数/负数（代表倒数）
     * @return web浏览器
     */
    public WebCoreView getWebPort(int index) {
        // Negative indexes count from the end: with 3 entries, -1 becomes 2 and -4 becomes -1,
        // which fails the range check and returns null.
        if (index < 0)
            index += webList.size();
        return (index >= 0 && index < webList.size()) ? webList.get(index) : null;
    }

    /**
     * 获取父级的Web浏览器对象
     *
     * @return web浏览器
     */
    public WebCoreView getWebParent() {
        BaseLayout base = this;
        WebCoreView core = base.getWebPort(0);
        // While no web view is found, climbs to the parent activity's layout and takes the web
        // view at that activity's activeLayer. If a parent has no layout, it tries once the layout
        // of CoreActivity.getActivity(0) and stops.
        while (core == null && base.main.parent != null) {
            base = base.main.parent.baseLayout;
            if (base != null) {
                core = base.getWebPort(base.main.activeLayer);
                // If that layer has no web view either, the next parent up is tried.
                continue;
            }
            CoreActivity main = CoreActivity.getActivity(0);
            if (main != null && main.baseLayout != null)
                core = main.baseLayout.getWebPort(main.activeLayer);
            break;
        }
        return core;
    }

    //--------------------------------------------------------------------------

    /**
     * 获取父级容器，通目前只有{@link ViewGroup}
     *
     * @return 父级容器
     */
    public ViewGroup getTopParent() {
        // Null until this layout is attached to a parent.
        return (ViewGroup) getParent();
    }

    /**
     * 获取所有的顶级控件，包括Web浏览器
     *
     * @return 顶级控件列表
     */
    public ArrayList<View> getTopList() {
        return topList;
    }

    /**
     * 获取顶级控件，包括Web浏览器
     *
     * @param index  正数/负数（代表倒数）
     * @param remove 可能将要移除
     * @return 控件
     */
    public View getTopView(int index, boolean remove) {
        // Same negative indexing as getWebPort. remove only takes the entry out of topList; the
        // view stays in the parent ViewGroup.
        if (index < 0)
            index += topList.size();
        if (index >= 0 && index < topList.size())
            return remove ? topList.remove(index) : topList.get(index);
        return null; //No exists
    }

    /**
     * 获取控件索引号，通过检测列表中元素位置
     *
     * @param view   控件
     * @param remove 可能将要移除
     * @return 索引号，-1代表不存在
     */
    public int getTopIndex(View view, boolean remove) {
        // Returns the index the view had before any removal, or -1; only the list is touched, not
        // the view hierarchy.
        int index = topList.indexOf(view);
        if (index != -1 && remove)
            topList.remove(index);
        return index; //-1 is No exists
    }

    /**
     * 添加顶级控件，要求关联的父级为{@link ViewGroup}，会计算状态栏的高度，以便后续定位
     *
     * @param view    控件对象
     * @param params  布局参数
     * @param index   索引号，小于0或大于等于列表长度时添加到末尾
     * @param replace 存在时销毁替换，否则插入
     */
    public void addTopView(View view, FrameLayout.LayoutParams params, int index, boolean replace) {
        // Nothing is added while this layout has no parent, so call it after attachment.
        ViewGroup group = getTopParent();
        if (group != null) {
            // The status-bar height is added to the caller's own params object, so passing the
            // same params twice adds the offset twice.
            if (tintManager != null) {
                int margin = main.getTintHeight();
                params.topMargin += margin;
            }
            int curIdx = -1;
            // An index inside topList maps to the parent position of the top view now at that
            // index; any other index appends.
            if (index >= 0 && index < topList.size()) {
                View cur = topList.get(index);
                curIdx = group.indexOfChild(cur);
            } else {
                index = -1; //add to list
            }
            // curIdx stays -1 when the index was out of range or the listed view is no longer a
            // child of the parent, and then the new view is appended to both.
            if (curIdx >= 0) {
                // With replace, the old view leaves the list and the parent and is destroyed if it
                // is a WebView or CoreFree.
                if (replace) {
                    View cur = topList.remove(index);
                    group.removeViewAt(curIdx);
                    if (cur instanceof WebView)
                        ((WebView) cur).destroy();
                    else if (cur instanceof CoreFree)
                        ((CoreFree) cur).destroy();
                }
                // Without replace this inserts before the old view: topList [A, B] with index 1
                // becomes [A, new, B], and the new view takes B's parent position.
                topList.add(index, view);
                group.addView(view, curIdx, params);
            } else {
                topList.add(view);
                group.addView(view, params);
            }
        }
    }

    /**
     * 添加顶级控件，要求关联的父级为{@link ViewGroup}，会计算状态栏的高度，以便后续定位
     *
     * @param view   控件对象
     * @param params 布局参数
     */
    public void addTopView(View view, FrameLayout.LayoutParams params) {
        // Index -1 always takes the append path.
        addTopView(view, params, -1, false);
    }

    /**
     * 移除顶级控件
     *
     * @param index 顶级控件索引号
     */
    public void removeTopView(int index) {
        // getTopView has already dropped the entry from topList; an out-of-range index does
        // nothing.
        View view = getTopView(index, true);
        if (view != null) {
            ViewGroup group = getTopParent();
            group.removeView(view);
            if (view instanceof WebView)
                ((WebView) view).destroy();
            else if (view instanceof CoreFree)
                ((CoreFree) view).destroy();
        }
    }

    /**
     * 移除顶级控件
     *
     * @param view 顶级控件对象
     */
    public void removeTopView(View view) {
        // The index result is ignored, so the view is detached and destroyed even when it was not
        // listed.
        getTopIndex(view, true);
        ViewGroup group = getTopParent();
        group.removeView(view);
        if (view instanceof WebView)
            ((WebView) view).destroy();
        else if (view instanceof CoreFree)
            ((CoreFree) view).destroy();
    }

    /**
     * 清理全部顶级控件，包括自己也会移除
     */
    public void clear() {
        // Order: top views last-first out of the parent and list with destruction, then webList,
        // then this layout out of its parent, then its own children, then the tint.
        ViewGroup group = getTopParent();
        while (topList.size() > 0) {
            int topIndex = topList.size() - 1;
            View view = topList.get(topIndex);
            if (group != null)
                group.removeView(view);
            topList.remove(topIndex);
            if (view instanceof WebView)
                ((WebView) view).destroy();
            else if (view instanceof CoreFree)
                ((CoreFree) view).destroy();
        }
        // Emptied directly because the child loop below uses removeViewAt, which does not pass
        // through the removeView override.
        webList.clear();
        if (group != null)
            group.removeView(this);

        while (getChildCount() > 0) {
            int topIndex = getChildCount() - 1;
            View view = getChildAt(topIndex);
            removeViewAt(topIndex); //under list no add to list of top
            if (view instanceof WebView)
                ((WebView) view).destroy();
            else if (view instanceof CoreFree)
                ((CoreFree) view).destroy();
        }
        // Only disables tinting; the manager is kept, so getTintManager still returns it.
        if (tintManager != null)
            tintManager.setStatusBarTintEnabled(false);
    }

    /**
     * 消息投递，依据消息目标
     *
     * @param data   消息内容
     * @param target 消息目标(如：$i[*][:级别数值].[控件名称]、$w[:序号].[控件名称]、
     *               $b[:序号].[控件名称]、$t[:序号].[控件名称])
     * @return 是否投递
     */
    public boolean post(String data, String target) {
        // A target is a prefix, an optional ':' with an integer index, then an optional '.' and a
        // name passed to the receiver as its third argument. An unrecognised prefix returns false,
        // and a recognised one returns true even when no receiver is found.
        boolean full = false;
        if (target.startsWith("$i")) {
            // Everything after the first '.' becomes val; with no '.' val stays null and code is
            // the whole target.
            int dot = target.indexOf('.');
            String code, val = null;
            if (dot > 0) {
                code = target.substring(0, dot);
                val = target.substring(dot + 1);
            } else {
                code = target;
            }
            int pipe;
            CoreActivity ca = null;
            // With an index, the activity comes from CoreActivity.CORE_LIST, negatives counting
            // from the end, e.g. "$i*:-1.x" sets full and picks the last activity. A non-numeric
            // index makes parseInt throw NumberFormatException.
            if ((pipe = code.indexOf(':')) > 0) {
                if (code.charAt(pipe - 1) == '*')
                    full = true;
                pipe = Integer.parseInt(code.substring(pipe + 1));
                if (pipe < 0)
                    pipe += CoreActivity.CORE_LIST.size();
                if (pipe >= 0 && pipe < CoreActivity.CORE_LIST.size())
                    ca = CoreActivity.CORE_LIST.get(pipe);
            } else {
                // Without an index, "$i*" addresses this layout's own activity through setFreePost
                // and plain "$i" its parent activity through setPost.
                if (code.charAt(code.length() - 1) == '*')
                    full = true;
                if (full) {
                    ca = main;
                } else {
                    ca = main.parent;
                }
            }
            if (ca != null) { //Can send
                if (full) {
                    ca.setFreePost(full, data, val);
                } else {
                    ca.setPost(data, val);
                }
            }
        } else if (target.startsWith("$t")) {
            int dot = target.indexOf('.');
            String code, val = null;
            if (dot > 0) {
                code = target.substring(0, dot);
                val = target.substring(dot + 1);
            } else {
                code = target;
            }
            int pipe;
            // $t indexes topList, default 0 and negatives via getTopView, and delivers only if
            // that view implements AuxiPost.
            if ((pipe = code.indexOf(':')) > 0)
                pipe = Integer.parseInt(code.substring(pipe + 1));
            else
                pipe = 0;
            View vi = getTopView(pipe, false);
            if (vi != null && vi instanceof AuxiPost) {
                AuxiPost ap = (AuxiPost) vi;
                ap.onMessage(vi, data, val);
            }
        } else if (target.startsWith("$b")) {
            int dot = target.indexOf('.');
            String code, val = null;
            if (dot > 0) {
                code = target.substring(0, dot);
                val = target.substring(dot + 1);
            } else {
                code = target;
            }
            int pipe;
            if ((pipe = code.indexOf(':')) > 0)
                pipe = Integer.parseInt(code.substring(pipe + 1));
            else
                pipe = 0;
            // $b indexes this layout's own children, AuxiPost or not, so an index landing on a
            // plain view delivers nothing.
            if (pipe < 0) pipe += getChildCount();
            if (pipe >= 0 && pipe < getChildCount()) {
                View vi = getChildAt(pipe);
                if (vi != null && vi instanceof AuxiPost) {
                    AuxiPost ap = (AuxiPost) vi;
                    ap.onMessage(vi, data, val);
                }
            }
        } else if (target.startsWith("$w")) {
            int dot = target.indexOf('.');
            String code, val = null;
            if (dot > 0) {
                code = target.substring(0, dot);
                val = target.substring(dot + 1);
            } else {
                code = target;
            }
            int pipe;
            if ((pipe = code.indexOf(':')) > 0)
                pipe = Integer.parseInt(code.substring(pipe + 1));
            else
                pipe = 0;
            // $w indexes webList, and the WebCoreView receives onMessage directly.
            ArrayList<WebCoreView> list = getWebList();
            if (pipe < 0) pipe += list.size();
            if (pipe >= 0 && pipe < list.size()) {
                WebCoreView vi = list.get(pipe);
                vi.onMessage(vi, data, val);
            }
        } else
            return full;

        return true;
    }

    /**
     * 获取当前焦点控件，即最上层的辅助接口控件，以便进行通讯
     *
     * @return 副级辅助接口对象
     */
    public View getFrontPort() {
        int len = getChildCount();
        // Scans from the last child, drawn on top, so the top-most AuxiPost wins.
        for (int i = len - 1; i >= 0; i--) {
            View vi = getChildAt(i);
            if (vi instanceof AuxiPost)
                return vi;
        }
        return null;
    }

    /**
     * 获取当前后续控件，即最底层的辅助接口控件，以便进行通讯
     *
     * @return 副级辅助接口对象
     */
    public View getBehindPort() {
        int len = getChildCount();
        // Scans from the first child, so the bottom-most AuxiPost wins.
        for (int i = 0; i < len; i++) {
            View vi = getChildAt(i);
            if (vi instanceof AuxiPost)
                return vi;
        }
        return null;
    }

    /**
     * 获取当前特殊层级
     *
     * @param vi 控件
     * @return 索引号
     */
    public int getSpecialIndex(Object vi) {
        int len = getChildCount();
        for (int i = 0; i < len; i++) {
            // Compares by identity, whereas getWebIndex and getTopIndex use equals through
            // indexOf.
            if (getChildAt(i) == vi)
                return i;
        }
        return -1;
    }

    /**
     * 获取当前特殊层级，以便进行通讯
     *
     * @param index 层级号：正数，第几个有效；负数，倒数几个
     * @return 副级辅助接口对象
     */
    public View getSpecialPort(int index) {
        int len = getChildCount();
        // Counts only AuxiPost children: 0 is the top-most, 1 the next below; -1 is the
        // bottom-most, -2 the next above. Children [A*, B, C*] with * marking AuxiPost: 0 gives C,
        // 1 gives A, 2 gives null, -1 gives A, -2 gives C.
        if (index >= 0) { //Off the positive border
            for (int i = len - 1; i >= 0; i--) {
                View vi = getChildAt(i);
                if (vi instanceof AuxiPost) {
                    if (index == 0)
                        return vi;
                    index--;
                }
            }
        } else {
            for (int i = 0; i < len; i++) {
                View vi = getChildAt(i);
                if (vi instanceof AuxiPost) {
                    if (index == -1)
                        return vi;
                    index++;
                }
            }
        }
        return null;
    }

    /**
     * 投递消息到当前焦点辅助元素
     *
     * @param data   消息内容
     * @param action 消息动作
     */
    public void postToFront(String data, String action) {
        View vi = getFrontPort();
        // Nothing is sent when no child implements AuxiPost.
        if (vi != null) {
            AuxiPost ap = (AuxiPost) vi;
            ap.onMessage(vi, data, action);
        }
    }

    /**
     * 投递消息到当前后续辅助元素
     *
     * @param data   消息内容
     * @param action 消息动作
     */
    public void postToBehind(String data, String action) {
        View vi = getBehindPort();
        if (vi != null) {
            AuxiPost ap = (AuxiPost) vi;
            ap.onMessage(vi, data, action);
        }
    }

    /**
     * 投递消息到指定层级的辅助元素
     *
     * @param index  层级号：正数，第几个有效；负数，倒数几个
     * @param data   消息内容
     * @param action 消息动作
     */
    public void postToSpecial(int index, String data, String action) {
        View vi = getSpecialPort(index);
        if (vi != null) {
            AuxiPost ap = (AuxiPost) vi;
            ap.onMessage(vi, data, action);
        }
    }
}
