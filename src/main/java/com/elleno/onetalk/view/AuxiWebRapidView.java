/*
 * When X5 is in use, loads the target page inside a local wrapper page and passes the real address
 * as a query parameter. Page messages whose event starts with "$b" drive the title bar of the
 * parent MainRootWrap: they set its text, show it or hide it. Each of these is posted through
 * TaskDispatcher as a call by name to a public method. A "started_script" message sets the scripts
 * that onStarted and onFinished evaluate, and all other events fall through to the parent handler.
 * x5Wrap, set in onLoad, tells showTitle and hideTitle to move the wrapper's view as well.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

/**
 * 可设置右上角标题文本以及右上角按钮的网页组件。
 * 增加支持在页面开始、结束时，执行预先定义的 JS 命令。
 */
public class AuxiWebRapidView extends MainRapidView
{
    public AuxiWebRapidView(Context context) {
        super(context);
    }

    public AuxiWebRapidView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuxiWebRapidView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set once a load has gone through the X5 wrapper and never cleared, so every later title
     * change also resizes the root's last child.
     */
    private boolean x5Wrap;
    @Override
    public void onLoad(String url)
    {
        if (X5WebView.useX5) {
            x5Wrap = true;
            CoreInfo si = (CoreInfo)main.getSetting();
            String name = "x5-wrap.html";
            // Encoding keeps characters such as '?' or '&' in the target address from splitting
            // the wrapper's query, so the whole address stays one url value.
            url = String.format("%s?url=%s", si.getAbsUrlWithHome(name), NetA2Mapper.encodeUrl(url));
        }
        super.onLoad(url);
    }

    /**
     * 设置右上角标题的文本
     * @param data 右上角标题文本
     */
    public void updateTitle(String data)
    {
        // With any other parent the call does nothing.
        if (getParent() instanceof MainRootWrap) {
            MainRootWrap root = (MainRootWrap)getParent();
            TextView text = (TextView)root.findViewById(R.id.root_title_t1_text);
            text.setText(data);
        }
    }

    public void showTitle()
    {
        // 显示右上角标题文字按钮
        if (getParent() instanceof MainRootWrap) {
            MainRootWrap root = (MainRootWrap)getParent();
            View btnView = root.findViewById(R.id.root_title_t1_btn1);
            // The button's parent frame is the bar being shown. Its current height becomes the
            // page's top margin so the page starts below it; before the bar is laid out, getHeight
            // gives 0.
            FrameLayout pp = (FrameLayout)btnView.getParent();
            pp.setVisibility(View.VISIBLE);
            // 调整内嵌页面位置
            FrameLayout.LayoutParams lp;
            lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            lp.topMargin = pp.getHeight();
            setLayoutParams(lp);
            if (x5Wrap) {
                // The root's last child gets the same parameters, so the X5 content moves together
                // with this view.
                View view = root.getChildAt(root.getChildCount()-1);
                view.setLayoutParams(lp);
            }
        }
    }

    public void hideTitle()
    {
        // 隐藏右上角标题文字按钮
        if (getParent() instanceof MainRootWrap) {
            MainRootWrap root = (MainRootWrap)getParent();
            View btnView = root.findViewById(R.id.root_title_t1_btn1);
            FrameLayout pp = (FrameLayout)btnView.getParent();
            pp.setVisibility(View.INVISIBLE);
            // 调整内嵌页面位置
            FrameLayout.LayoutParams lp;
            lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            );
            // INVISIBLE keeps the bar's space in the layout, but with a zero margin the page is
            // drawn over that area again.
            lp.topMargin = 0;
            setLayoutParams(lp);
            if (x5Wrap) {
                View view = root.getChildAt(root.getChildCount()-1);
                view.setLayoutParams(lp);
            }
        }
    }

    /**
     * opScript runs on every page start and edScript on every page finish. Both stay null until a
     * "started_script" message arrives.
     */
    private String opScript, edScript;

    @Override
    public void onMessage(View view, String data, String event)
    {
        // Title events end here and never reach super. An unknown "$b..." event is only logged.
        if (event != null && event.startsWith("$b")) {
            if (event.equals("$b")) {
                // postReflex finds the method by its name string, so updateTitle, showTitle and
                // hideTitle must keep these names and stay public.
                TaskDispatcher.postReflex(this, "updateTitle",
                        new Class<?>[]{String.class},
                        new Object[]{data}
                );
            } else if (event.equals("$b.show")) {
                TaskDispatcher.postReflex(this, "showTitle");
            } else if (event.equals("$b.hide")) {
                TaskDispatcher.postReflex(this, "hideTitle");
            } else {
                log.d("ignore post: " + data + "," + event, Logger.LEVEL_WARN);
            }
        } else {
            if ("started_script".equals(event)) {
                // With data, only the finish script is replaced and opScript keeps its old value.
                // Without data, both scripts come from AssistUtil.
                if (data != null) {
                    edScript = data;
                } else {
                    // 页面开始加载时执行的脚本
                    opScript = AssistUtil.getConsoleOpScript(main);
                    // 页面加载结束时执行的脚本
                    edScript = AssistUtil.getConsoleEdScript(main);
                }
            }
            // A "started_script" event still reaches super after the scripts are stored.
            super.onMessage(view, data, event);
        }
    }

    @Override
    public void onStarted()
    {
        // The parent's start handling runs first, then the extra script.
        super.onStarted();
        if (opScript != null) {
            evalJavascript(opScript);
        }
    }

    @Override
    public void onFinished()
    {
        super.onFinished();
        if (edScript != null) {
            evalJavascript(edScript);
        }
    }
}
