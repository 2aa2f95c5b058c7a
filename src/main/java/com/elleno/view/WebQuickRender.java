/*
 * Builds the activity's content from the JSON in the intent's "extra_data" extra. onRender parses
 * it, optionally sets the soft-input mode and prepares full-size params. renderBase adds head and
 * foot bars and moves those params' margins. Then renderQuick runs when "url" is present, or
 * renderAuxiliary when "key" is. renderQuick builds a WebQuickView with createQuick and hands it
 * to a reflectively loaded QuickRender, to a WebRootWrap with auxiliary views, or puts it straight
 * into the base layout. The reflective helpers log failures and return null.
 */
package com.elleno.view;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.elleno.app.CoreActivity;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;

import java.lang.reflect.Method;

/**
 * 默认快速渲染
 */
public class WebQuickRender implements BaseRender {
    /**
     * 通过类型名创建webData
     * @param clazz 类型名
     * @param quick 关联视图
     * @return 返回webData
     */
    public static WebCoreData createQuickAdapter(String clazz, WebQuickView quick) {
        WebCoreData out = null;
        // The class is instantiated through its no-argument constructor, and its own declared
        // createWebCoreData(WebCoreView) is invoked with the quick view. An inherited method is
        // not found by getDeclaredMethod, so it ends in the catch and yields null.
        try {
            /* core data */
            Class<?> webClass = Class.forName(clazz);
            Object webObj = webClass.newInstance();
            Method newData = webClass.getDeclaredMethod("createWebCoreData",
                    WebCoreView.class);
            out = (WebCoreData) newData.invoke(webObj, quick);
        }catch (Exception err) {
            Logger.t("WebQuickRender", "quick adapter error", err);
        }
        return out;
    }
    /**
     * 通过类型名创建quick view
     * @param clazz 类型名
     * @return 返回类型，失败时为null
     */
    public static Class<WebQuickView> createQuickClass(String clazz) {
        Class<WebQuickView> out = null;
        try {
            Class<?> trimClass = Class.forName(clazz);
            // The cast is unchecked, so any loadable class name returns non-null; null comes only
            // when the class cannot be loaded.
            out = (Class<WebQuickView>)trimClass;
        }catch (Exception err) {
            Logger.t("WebQuickRender", "quick class error", err);
        }
        return out;
    }
    /**
     * 获取指定类型名的QuickRender
     * @param clazz 类型名
     * @return 返回QuickRender对象
     */
    public static QuickRender createQuickRender(String clazz) {
        QuickRender out = null;
        try {
            Class<?> renderClass = Class.forName(clazz);
            Object instance = renderClass.newInstance();
            // A class that is not a QuickRender throws ClassCastException, which is caught and
            // yields null.
            out = (QuickRender)instance;
        }catch (Exception err) {
            Logger.t("WebQuickRender", "quick render error", err);
        }
        return out;
    }
    /**
     * 创建WebQuickView视图
     * @param main 父级Activity
     * @param extra 附加参数
     * @param url 首页地址
     * @return 返回WebQuickView视图对象
     */
    public static WebQuickView createQuick(CoreActivity main, JsonModal extra, String url) {
        /* create main view */
        int trimFlag = extra.optInt("trimFlag");
        Class<WebQuickView> quickClass = null;
        if (extra.exist("quickClass")) {
            String trimClassName = extra.getString("quickClass");
            // Class names are relative: "Foo" becomes VIEW_PREFIX + ".Foo". A missing or
            // unloadable class falls back to WebQuickView below.
            trimClassName = CoreActivity.VIEW_PREFIX + "." + trimClassName;
            quickClass = createQuickClass(trimClassName);
        }
        if (quickClass == null) {
            quickClass = WebQuickView.class;
        }
        WebQuickView mainView = WebCoreMock.trim(main, quickClass, trimFlag);
        mainView.setHomeUrl(url);
        /* strict mode */
        boolean strictMode = extra.optBoolean("strictMode");
        mainView.setStrictMode(strictMode);
        /* ime action */
        int imeAction = extra.optInt("imeAction");
        // 0 keeps the view's default IME action.
        if (imeAction != 0) {
            mainView.setImeAction(imeAction);
        }
        /* long click flag */
        int longClickFlag = extra.optInt("longClickFlag", -1);
        // -1 is the "not given" sentinel, so the default long-click flag is kept.
        if (longClickFlag != -1) {
            mainView.setLongClickFlag(longClickFlag);
        }
        /* block image */
        int blockImage = extra.optInt("blockImage");
        mainView.setBlockImage(blockImage);
        /* initial script */
        String initialScript = extra.optString("initialScript");
        mainView.setInitialScript(initialScript);
        /* progress view */
        if (extra.optBoolean("progress")) {
            // Sizes go through getGlobalSize. The view is added to the top layer now if a top
            // parent exists; otherwise WebQuickView.onStarted attaches it later.
            ProgressView progView = new ProgressView(main);
            progView.setTextSize(WebCoreMock.getGlobalSize(25));
            progView.setRoundRadius(WebCoreMock.getGlobalSize(50));
            progView.setRoundWidth(WebCoreMock.getGlobalSize(5));
            mainView.setProgView(progView);
            BaseLayout l = main.getBaseLayout();
            if (l.getTopParent() != null) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                l.addTopView(progView, lp);
            }
        }
        /* core data for adapter */
        WebCoreData coreData = null;
        // Strict mode skips the custom adapter. A missing "web_data_type" extra leaves it null.
        if (!mainView.isStrictMode()) {
            Intent intent = main.getIntent();
            String webType = intent.getStringExtra("web_data_type");
            // An adapter is built only for a class other than WebCoreData itself; otherwise
            // coreData stays null.
            if (webType != null && !webType.equals(WebCoreData.class.getName())) {
                coreData = createQuickAdapter(webType, mainView);
            }
        }
        /* on load view */
        boolean hasScroll = extra.optBoolean("hasScroll", true);
        boolean hasQuick = extra.optBoolean("hasQuick", true);
        /* init web */
        mainView.onLoad(null, false, hasScroll, hasQuick, null, null, coreData, extra);
        return mainView;
    }

    private int getLayoutWidth(BaseLayout base, RelativeLayout.LayoutParams wp) {
        // Before layout the base width can still be 0, so the activity's fits width is used
        // instead; wp is not read.
        int width = base.getWidth();
        if (width <= 0) {
            width = base.main.getFitsWidth();
        }
        return width;
    }

    private int getLayoutHeight(BaseLayout base, RelativeLayout.LayoutParams wp) {
        int height = base.getHeight();
        if (height <= 0) {
            // Only the fallback subtracts the head and foot margins: fits height 1920 with margins
            // 144 and 144 gives 1632. A measured height is returned unchanged.
            height = base.main.getFitsHeight();
            height -= wp.topMargin;
            height -= wp.bottomMargin;
        }
        return height;
    }

    /**
     * Default head and foot height, scaled by getGlobalSize before use.
     */
    private static final int DIP_TOOL_HEIGHT = 48;

    private void renderWrap(BaseLayout base, RelativeLayout.LayoutParams wp,
        JsonModal extra, WebQuickView quickView) {
        /* main view */
        WebRootWrap viewWrap = new WebRootWrap(base.main);
        FrameLayout.LayoutParams wp1 = new FrameLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);
        // Root view margins come from extra and are scaled; absent keys leave what optInt returns.
        wp1.topMargin = WebCoreMock.getGlobalSize(extra.optInt("topMargin"));
        wp1.bottomMargin = WebCoreMock.getGlobalSize(extra.optInt("bottomMargin"));
        wp1.leftMargin = WebCoreMock.getGlobalSize(extra.optInt("leftMargin"));
        wp1.rightMargin = WebCoreMock.getGlobalSize(extra.optInt("rightMargin"));
        viewWrap.setRootView(quickView, wp1);
        /* auxi views */
        int length = 1;
        if (extra.asModal("list") != null) {
            length = extra.length();
            extra.ofModal(0);
        }
        for (int i = 0; i < length; i++) {
            if (i > 0) {
                extra.pop();
                extra.ofModal(i);
            }
            String auxiKey = extra.optString("key");
            // Entries without a key add nothing.
            if (auxiKey == null) {
                continue;
            }
            /* param for render */
            int left = WebCoreMock.getGlobalSize(extra.optInt("left"), base.getWidth(), false);
            int top = WebCoreMock.getGlobalSize(extra.optInt("top"), base.getHeight(), false);
            int width = WebCoreMock.getGlobalSizeIfPositive(extra.optInt("width", -1));
            int height = WebCoreMock.getGlobalSizeIfPositive(extra.optInt("height", -1));
            int zIndex = extra.optInt("zIndex", -1);
            /* auxi view */
            int auxiWidth = width < 0 ? this.getLayoutWidth(base, wp) - left : width;
            int auxiHeight = height < 0 ? this.getLayoutHeight(base, wp) - top : height;
            View auxiView = base.main.getView(auxiKey, null, auxiWidth, auxiHeight, extra);
            if (auxiView == null) {
                continue;
            }
            /* for main view */
            FrameLayout.LayoutParams wp2 = new FrameLayout.LayoutParams(width, height);
            wp2.leftMargin = left;
            wp2.topMargin = top;
            wp2.gravity = Gravity.TOP | Gravity.LEFT;
            // A negative left counts from the right edge. With a width of 200 and left -300, the
            // view is right-aligned with rightMargin 100. With no width, left becomes 1080 - 300 =
            // 780.
            if (left < 0) {
                if (width > 0) {
                    wp2.gravity &= (~Gravity.LEFT);
                    wp2.gravity |= Gravity.RIGHT;
                    wp2.leftMargin = 0;
                    wp2.rightMargin = -width - left;
                }else {
                    wp2.leftMargin += getLayoutWidth(base, wp);
                }
            }
            // The same rule applies vertically: a negative top is anchored to the bottom when the
            // height is known, and is otherwise offset by the layout height.
            if (top < 0) {
                if (height > 0) {
                    wp2.gravity &= (~Gravity.TOP);
                    wp2.gravity |= Gravity.BOTTOM;
                    wp2.topMargin = 0;
                    wp2.bottomMargin = -height - top;
                }else {
                    wp2.topMargin += getLayoutHeight(base, wp);
                }
            }
            // zIndex -1 or one beyond the child count appends the view last; otherwise it is
            // inserted at that index.
            if (zIndex < 0 || zIndex > viewWrap.getChildCount()) {
                viewWrap.addView(auxiView, wp2);
            }else {
                viewWrap.addView(auxiView, zIndex, wp2);
            }
        }
        // The whole wrap uses the main params already moved by renderBase.
        base.putView(viewWrap, wp);
    }

    private void renderQuick(BaseLayout base, RelativeLayout.LayoutParams wp,
        JsonModal extra, String url) {
        /* quick view */
        WebQuickView mainView = createQuick(base.main, extra, url);
        /* for quick view & render */
        QuickRender quickRender = null;
        // Precedence: a loadable custom QuickRender first, then a "wrap" entry, then placing the
        // view directly.
        if (extra.exist("quickRender")) {
            String renderClassName = extra.getString("quickRender");
            renderClassName = CoreActivity.VIEW_PREFIX + "." + renderClassName;
            quickRender = createQuickRender(renderClassName);
        }
        if (quickRender != null) {
            quickRender.onRender(base, mainView, wp, extra);
        }else if (extra.asModal("wrap") != null) {
            this.renderWrap(base, wp, extra, mainView);
        }else {
            base.putView(mainView, wp);
        }
    }

    private void renderAuxiliary(BaseLayout base, RelativeLayout.LayoutParams wp,
        JsonModal extra, String auxiKey) {
        /* auxiliary fill View */
        int width = getLayoutWidth(base, wp);
        int height = getLayoutHeight(base, wp);
        // The auxiliary view fills the remaining area; if getView returns null, nothing is added.
        View auxiView = base.main.getView(auxiKey, null, width, height, extra);
        if (auxiView == null) {
            return;
        }
        base.putView(auxiView, wp);
    }

    private void renderBase(BaseLayout base, RelativeLayout.LayoutParams wp, JsonModal extra) {
        /* auxiliary head View */
        if (extra.asModal("head") != null) {
            /* auxiliary fill View */
            String key = extra.optString("key");
            do {
                if (key == null) {
                    break;
                }
                /* param for render */
                int height = WebCoreMock.getGlobalSize(extra.optInt("height", DIP_TOOL_HEIGHT));
                int width = getLayoutWidth(base, wp);
                View auxiView = base.main.getView(key, null, width, height, extra);
                if (auxiView == null) {
                    break;
                }
                /* for active layout */
                RelativeLayout.LayoutParams wp1 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, height);
                wp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                base.putView(auxiView, wp1);
                /* for children of active layout */
                wp.topMargin += height;
            } while (false);
            extra.pop();
        }
        /* auxiliary foot View */
        if (extra.asModal("foot") != null) {
            /* auxiliary fill View */
            String key = extra.optString("key");
            do {
                if (key == null) {
                    break;
                }
                /* param for render */
                int height = WebCoreMock.getGlobalSize(extra.optInt("height", DIP_TOOL_HEIGHT));
                int width = getLayoutWidth(base, wp);
                View auxiView = base.main.getView(key, null, width, height, extra);
                if (auxiView == null) {
                    break;
                }
                /* for active layout */
                RelativeLayout.LayoutParams wp1 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, height);
                wp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                base.putView(auxiView, wp1);
                /* for children of active layout */
                wp.bottomMargin = height;
            } while (false);
            extra.pop();
        }
    }

    @Override
    public void onRender(BaseLayout base) {
        /* get extra data */
        Intent intent = base.main.getIntent();
        String jsonStr = intent.getStringExtra("extra_data");
        // Without valid JSON in "extra_data" nothing is rendered.
        if (!LangUtil.hasJson(jsonStr)) {
            return;
        }
        /* active layout render */
        try {
            JsonModal extra = new JsonModal(jsonStr);
            /* soft input mode for window */
            int soft_input_mode = extra.optInt("softInput", -1);
            // -1 leaves the window's soft-input mode untouched.
            if (soft_input_mode != -1) {
                base.main.getWindow().setSoftInputMode(soft_input_mode);
            }
            /* for children of active layout */
            RelativeLayout.LayoutParams wp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            // Both edges are pinned with zero margins so that renderBase can shrink the area by
            // setting the margins.
            wp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            wp.topMargin = 0;
            wp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            wp.bottomMargin = 0;
            /* head and foot view */
            this.renderBase(base, wp, extra);
            /* quick view */
            String url = extra.optString("url");
            // "url" wins over "key" when both are present.
            if (url != null) {
                this.renderQuick(base, wp, extra, url);
            }else {
                /* auxiliary fill View */
                String key = extra.optString("key");
                if (key != null) {
                    this.renderAuxiliary(base, wp, extra, key);
                }
            }
        }catch (Exception err) {
            // Any failure while rendering is logged and stops the remaining steps.
            Logger.t("WebQuickRender", "render error", err);
        }
    }
}
