package com.elleno.onetalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.CoreFree;
import com.elleno.view.WebCoreMock;
import com.elleno.view.WebCoreView;
import com.elleno.view.WebRootView;
import com.elleno.view.WebRootWrap;

/**
 * 封装一个由网页构成的应用视图，包括应用的入口
 */
public class MainRootWrap extends WebRootWrap implements View.OnClickListener, View.OnLongClickListener {
    //EVENT_CLICK_BASE_TAB: 已选中的Tab再次被点击时，会发送此事件
    public static final int EVENT_CLICK_BASE_TAB = -1;
    public static final int EVENT_CLICK_PAGER_TAB = -2;
    //EVENT_ACTIVATE_VIEW: 页面被激活
    public static final int EVENT_ACTIVATE_VIEW = -3;
    //EVENT_BASE_TAB_CHANGE: Tab的气泡计数有更新
    public static final int EVENT_BASE_TAB_CHANGE = -4;
    //EVENT_SUSPEND_VIEW: 页面被隐藏
    public static final int EVENT_SUSPEND_VIEW = -5;
    //MSG_RESET：请求重置根视图
    public static final String MSG_RESET = "reset";

    private String entry;
    private boolean third;
    private int topMargin = 0;

    public MainRootWrap(Context context) {
        super(context);
    }

    public MainRootWrap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainRootWrap(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // 设置顶部缩进的距离
    public void setTopMargin(int topMargin) {
        this.topMargin = topMargin;
    }

    /**
     * 加载由网页构成的应用视图
     * @param root 待加载应用视图
     */
    public void load(WebRootView root) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // The top margin is read at load time, so setTopMargin affects only views loaded
        // afterwards.
        params.topMargin = topMargin;
        setRootView(root, params);
    }

    /**
     * 通过网页Url加载由网页构成的应用视图
     * @param url 应用视图的页面Url
     */
    public void load(String url) {
        Context context = getContext();
        // AuxiWebRapidView is assigned to a MainRapidView variable, so it must be a subclass of
        // it; the third flag picks the class.
        Class<? extends MainRapidView> clazz = third ? AuxiWebRapidView.class : MainRapidView.class;
        @SuppressWarnings("ResourceType")
        MainRapidView root = WebCoreMock.trim(context, clazz, 0);
        root.onLoad(url); //仅加载Url
        load(root);
    }

    /**
     * 通过网页Post请求加载由网页构成的应用视图
     * @param url 应用视图的页面Url
     * @param data POST数据
     * @param decoration 页面装饰
     */
    public void load(String url, String data, String target, String decoration) {
        Context context = getContext();
        @SuppressWarnings("ResourceType")
        AuxiRapidView root = WebCoreMock.trim(context, AuxiRapidView.class, 0);
        root.setPost(data, target);
        root.setDecoration(decoration);
        root.onLoad(url);
        load(root);
    }

    public void onClick(View v) {
        eval(v.getTag());
    }

    public boolean onLongClick(View v) {
        Object tag = v.getTag();
        if (tag != null) {
            // A long-click sends ten times the tag's number, so tag 4 arrives as 40; the tag must
            // parse as an integer or parseInt throws.
            int help = Integer.parseInt(tag.toString()) * 10;
            eval(help); //long-click发送为实际识别码的十倍
        }
        return true;
    }

    // Javascript入口
    public void eval(Object tag) {
        if (getWebRootView() == null || this.entry == null) {
            return;
        }
        // The tag is inserted verbatim as the argument, so a tag of -3 produces entry(-3); string
        // tags are not quoted and must already be valid script.
        String script = String.format("%s(%s)", this.entry, tag);
        getWebRootView().evalJavascript(script);
    }

    // Javascript入口 Setter&Getter
    public String getEntry() {
        return entry;
    }
    public void setEntry(String entry) {
        this.entry = entry;
    }

    // 为true时使用AuxiWebRapidView加载
    public boolean isThird() {
        return third;
    }
    public void setThird(boolean third) {
        this.third = third;
    }

    // 重置主视图
    public void removeMainView() {
        // Index 0 is kept and every later child is removed, each WebView or CoreFree child being
        // destroyed after it leaves the layout.
        removeRootView();
        //第一个子视图保留
        int index = 1;
        while (getChildCount() > index) {
            View v = getChildAt(index);
            removeViewAt(index);
            if (v instanceof WebView) {
                ((WebView) v).destroy();
            }
            else if (v instanceof CoreFree) {
                ((CoreFree) v).destroy();
            }
        }
    }

    //处理重置消息，其余消息交给父类
    public void onMessage(View view, String data, String target) {
        if (MSG_RESET.equals(target)) {
            removeMainView();
            if (data != null && data.length() > 0) {
                CoreActivity main = CoreActivity.getActivity(0);
                // Null and empty data values are skipped above.
                if (data.charAt(0) == '*') {
                    //如果路径以*开头，则需要重置根结点
                    MainTabsClick.resetRootWrap(main);
                    // With "*foo" the root is reset first and then "foo" runs as script; a bare
                    // "*" only resets.
                    data = data.substring(1);
                    if (data.length() == 0) {
                        return;
                    }
                }
                WebCoreView core = main.baseLayout.getWebPort(0);
                core.evalJavascript(data);
            }
        }
        else {
            super.onMessage(view, data, target);
        }
    }

    //使用外部浏览器打开一个Url
    public void openUrl(JsonModal data) {
        String url = data.optString("url");
        // optString may return an empty string rather than null, which still reaches openExtUrl.
        if (url != null) {
            WebCoreView core = getWebRootView();
            if (core != null) {
                AssistUtil.openExtUrl(core, core.main, url);
            }
        }
    }
}
