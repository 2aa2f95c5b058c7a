/*
 * Serves the calls a page's script makes on a web view (ajax, alert, open, back, load and layout)
 * and carries them out on the native side against that view (a WebCoreView), its activity and the
 * shared base layout. Each public method takes the calling view, a JsonModal of arguments and an
 * AjwxTask. It either returns a result string at once or returns the task, so the answer comes
 * later through that task. Work that touches views is posted through TaskDispatcher, and the
 * private helpers run inside that posted work. The layout helpers rely on JsonModal keeping a
 * current position: asModal or ofModal steps into a nested object, the following reads see only
 * that object, and pop steps back out, so every step in has to be matched by a pop.
 */
package com.elleno.view;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.elleno.app.CoreActivity;
import com.elleno.app.QuickActivity;
import com.elleno.util.AjaxUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The class keeps no state of its own; every method works on the view, activity and modal it is
 * given, and on the child slots of that view (innerBody, innerFoot, innerAlert, innerPager).
 */
public class WebCoreAjwx {
    /**
     * A URL with this prefix is taken as a native view key, not a web address: open and layout
     * strip the prefix and store what is left under "key".
     */
    public static final String AUXILIARY_PROTOCOL = "auxi://";

    /**
     * Picks the request type from the URL scheme and returns whatever the AjaxUtil runner returns,
     * unchanged, as the script's result.
     */
    public String ajax(final WebCoreView core, final JsonModal data, AjwxTask task) {
        String url = data.optString("url");
        // With no "url" the call means cancel: it aborts the HTTP request through AjaxUtil and
        // reports "[1]" without starting anything.
        if(url == null){
            AjaxUtil.abortHttpReq();
            return "[1]";
        }
        if(url.startsWith("file://")){
            String path = url.substring(7);
            path = AppUtil.getFilePath(core.main, path);
            return AjaxUtil.runFileReq(path, data);
        }
        if(url.startsWith("assets://")){
            String path = url.substring(9);
            return AjaxUtil.runAssetsReq(path, data);
        }
        return AjaxUtil.runHttpReq(core.main.getMainHttp(), url, data);
    }

    /**
     * Shows a dialog built from the modal and returns the task, so the script gets its answer only
     * when the dialog calls back through block(task).
     */
    public Object alert(final WebCoreView core, final JsonModal data, AjwxTask task) {
        String text = data.optString("title", null);
        // A missing title falls back to the page's own title, while an empty string removes the
        // key, so the dialog is given no title at all.
        if(text == null){
            data.put("title", core.getTitle());
        } else if(text.length() == 0) {
            data.remove("title");
        }
        DialogAuxi.show(core.main, data).block(task);
        return task;
    }

    /**
     * Resolves the target, then does one of four things, checked in this order: download, external
     * browser, start an activity ("intent"), or open a new layer over the page. It returns "[1]",
     * or null when neither "url" nor "key" is given.
     */
    public String open(final WebCoreView core, final JsonModal data, AjwxTask task) {
        String url = data.optString("url");
        if(url == null){
            url = data.optString("key");
            if(url == null) return null;
        }else if(url.startsWith(AUXILIARY_PROTOCOL)) {
            url = url.substring(AUXILIARY_PROTOCOL.length());
            data.put("key", url);
        }else{
            url = core.getAbsoluteUrl(url);
        }
        // "download" and "browser" are nested objects: asModal steps into them, their fields are
        // read from there, and the pop after each branch steps back out.
        if(data.asModal("download") != null){
            AppUtil.openDownload(core.main, url,
                    data.optString("title"), data.optString("desc"),
                    data.optString("dirType"), data.optString("subPath"));
            // This pop must follow the branch whatever the call did, or later reads on the same
            // modal would still see the download object.
            data.pop();
        }else if(data.asModal("browser") != null){
            try{
                AppUtil.openBrowser(core.main, url,
                        data.optString("type"),
                        data.optString("packageName"),
                        data.optString("className"));
            }catch(Exception e){
                AppUtil.callErrorTracer("com.elleno.view.WebCoreAjwx#open", e);
            }
            data.pop();
        }else if(data.exist("intent")){
            openIntent(core, url, data);
        }else{
            // The layer is built later on the dispatcher, so the resolved URL is copied into an
            // effectively final local for the Runnable to use.
            final String layerUrl = url;
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    openLayer(core, layerUrl, data);
                }
            });
        }
        // The result only says the request was accepted; the layer, activity or download comes
        // later or is handed to the system.
        return "[1]";
    }
    /**
     * Starts an activity whose class name is the app package plus the "intent" value, passing the
     * page's arguments as extras, or posts it as a notification when "pending" is given.
     */
    private void openIntent(final WebCoreView core, String url, final JsonModal data){
        // The activity used to start things is the one returned by getActivity(-1), which need not
        // be the caller's own activity; the code below compares the two.
        CoreActivity main = CoreActivity.getActivity(-1);
        try {
            String pkg = main.getPackageName();
            String name = data.getString("intent");
            // For package "com.app" and intent "ui.Detail" this loads "com.app.ui.Detail"; an
            // unknown name throws and ends up in the catch below.
            Class<?> cn = Class.forName(pkg+"."+name);
            Intent intent = new Intent(main, cn);
            // Classes that are not CoreActivity subclasses skip all options and are simply
            // started.
            if (CoreActivity.class.isAssignableFrom(cn)) {
                // "extra_tint" defaults to true from KitKat on and to false before it, unless the
                // page sets "tint_flag" itself.
                int tint_flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 1 : 0;
                intent.putExtra("extra_tint", data.optBoolean("tint_flag", tint_flag > 0));
                String post_data  = data.optString("post_data");
                String post_target  = data.optString("post_target");
                // post_data and post_target are stored on the starting activity before the start,
                // so they are in place when the result or message comes back.
                main.setPost(post_data, post_target);
                // With "active_layer", and only when the caller belongs to that same activity, the
                // layer holding the caller is made active; an inner view is looked up through its
                // parent, since the base layout indexes top-level web views. Otherwise, when the
                // caller runs in another task and no flags are given, the caller's own activity
                // does the start.
                if (data.optBoolean("active_layer") && core.main == main) {
                    BaseLayout layout = main.getBaseLayout();
                    int index;
                    if (core instanceof WebInnerView)
                        index = layout.getWebIndex(core.parent);
                    else
                        index = layout.getWebIndex(core);
                    main.setActiveLayer(index);
                }
                else if(core.main.getTaskId() != main.getTaskId() && data.optInt("flags") == 0){
                    main = core.main;   //原始跨项目启动Intent, 需使用当前项目对象
                }
                // A QuickActivity receives the page arguments as a JSON string in "extra_data",
                // holding either the native key or the resolved URL.
                if (QuickActivity.class.isAssignableFrom(cn)) {
                    boolean isAuxi = data.exist("key");
                    // When there is no "extra" object, push creates one and steps into it, so in
                    // both cases the following writes go to extra and the pop below matches the
                    // step in.
                    if (data.asModal("extra") == null) {
                        data.push("extra", false);
                    }
                    if(isAuxi){
                        data.put("key", url);
                    } else {
                        data.put("url", url);
                        intent.putExtra("web_data_type", core.coreData.getClass().getName());
                    }
                    // For a URL, "web_data_type" carries the class name of the caller's data
                    // object so the new activity can create the same kind.
                    intent.putExtra("extra_data", data.toGeneric().toString());
                    data.pop();
                }
                // With "pending" the intent is not started but wrapped into a notification with
                // the given id, content and extra fields; the pop leaves the pending object.
                if (data.asModal("pending") != null) {
                    Object[] extra = new Object[] {data.opt("title"), data.opt("content"),
                            data.opt("badge"), data.opt("full"), data.opt("channel")};
                    AppUtil.sendNotification(main, data.optInt("id", 0), intent,
                            data.optString("content"), extra);
                    data.pop();
                }else{
                    // These static flags are set before the start, for the next CoreActivity to
                    // read when it runs its open and close transitions.
                    CoreActivity.TRANSITION_START_FLAG = true;
                    CoreActivity.TRANSITION_START_FADE = data.optBoolean("fadeIn");
                    CoreActivity.TRANSITION_FINISH_FADE = data.optBoolean("fadeOut");
                    int flags = data.optInt("flags");
                    if(flags != 0) intent.setFlags(flags);
                    // A non-zero "post_code" turns the start into startActivityForResult with that
                    // request code, so the result comes back to main.
                    int code = data.optInt("post_code");
                    if(code == 0) {
                        main.startActivity(intent);
                    }else{
                        main.startActivityForResult(intent, code);
                    }
                }
            } else {
                // Activities outside the CoreActivity family get a plain intent with no extras.
                main.startActivity(intent);
            }
        }catch(Exception e){
            // On any failure the stored post data is cleared so a later result is not sent to a
            // stale target, and the error is logged on the calling view.
            main.setPost(null, null);
            core.log.d("open intent error", e);
        }
    }
    /**
     * Builds a layer over the whole activity from the page options; defaults are scroll on, quick
     * on, wait for load on, smooth 5 and switchRatio 0.
     */
    private void openLayer(final WebCoreView core, String url, final JsonModal data) {
        boolean hasScroll = data.optBoolean("hasScroll", true);
        boolean hasQuick  = data.optBoolean("hasQuick", true);
        boolean waitLoad  = data.optBoolean("isWait", true);
        boolean isHidden  = data.optBoolean("isHidden");
        int     smooth    = data.optInt("smooth", 5);
        float ratio       = (float) data.optDouble("switchRatio", 0.0);
        int     align     = data.optInt("align");
        int     direction = data.optInt("direction");
        long    duration  = data.optLong("duration");
        int    interpolator = data.optInt("interpolator");
        int    minitrim = data.optInt("minitrim");
        String post_data = data.optString("post_data", null);
        String post_target = data.optString("post_target", null);
        ViewGroup baseLayout = core.main.getBaseLayout();
        int totalWidth = baseLayout.getWidth();
        int totalHeight = baseLayout.getHeight();
        // weight and height hold the left and top offsets and width and depth the size, all scaled
        // against the base layout; the last argument is false for offsets and true for sizes.
        int weight = core.getScaledSize(data.optInt("left"), totalWidth, false);
        int height = core.getScaledSize(data.optInt("top"), totalHeight, false);
        int width = core.getScaledSize(data.optInt("width"), totalWidth, true);
        int depth = core.getScaledSize(data.optInt("height"), totalHeight, true);

        // The layer view comes from WebCoreMock.trim, and its port and data objects come from the
        // caller's coreData, so the layer gets the same kinds of helpers as its opener.
        WebLayerView layerView = WebCoreMock.trim(core.main, WebLayerView.class, 0);
        layerView.onLoad(url, false, hasScroll, hasQuick, core,
                core.coreData.createWebCorePort(layerView), core.coreData.createWebCoreData(layerView),
                data, waitLoad, isHidden, post_data, post_target, smooth, ratio, align, direction, duration, interpolator, minitrim,
                width, depth, weight, height);
    }

    /**
     * Closes the calling view according to its kind: a root view finishes its activity, a layer
     * animates back out, and an inner view is detached from its parent page and destroyed.
     */
    public String back(final WebCoreView core, final JsonModal data, AjwxTask task) {
        // The view is marked closed at once, before the posted work runs, and the script gets
        // "[1]" right away.
        core.setClosed(true);
        TaskDispatcher.postIfNot(new Runnable() {
            @Override
            public void run() {
                if (core instanceof WebRootView) {
                    core.main.finish();
                } else if (core instanceof WebLayerView) {
                    ((WebLayerView) core).getLayerAnimation().backView();
                } else if (core instanceof WebInnerView) {
                    // The parent's reference to the inner view is cleared first, so the parent no
                    // longer reaches a view that is about to be destroyed.
                    WebInnerView inner = (WebInnerView) core;
                    inner.parent.clearInnerRef(inner);
                    ViewGroup wrap = inner.getWrap();
                    // An inner view with no wrap is removed and destroyed directly; a wrapped one
                    // is removed through its wrap, which is destroyed only when it is a CoreFree.
                    if (wrap == null) {
                        ((ViewGroup) inner.getParent()).removeView(inner);
                        inner.destroy();
                    } else {
                        ((ViewGroup) wrap.getParent()).removeView(wrap);
                        if (wrap instanceof CoreFree) {
                            ((CoreFree) wrap).destroy();
                        }
                    }
                }
            }
        });
        return "[1]";
    }

    /**
     * Reloads the calling view on the dispatcher, either from inline HTML in "data" or from a URL,
     * and returns "[1]" before any loading has started.
     */
    public String load(final WebCoreView core, final JsonModal data, AjwxTask task) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // data may be null here, which means a plain reload of homeUrl; "clear" first
                // empties the cache, disk files included.
                boolean clear = data != null && data.optBoolean("clear");
                if(clear) core.clearCache(true);
                String html = data != null ? data.optString("data") : null;
                // Inline HTML needs a base URL for its relative links: homeUrl when none is given,
                // otherwise the given one made absolute; the encoding defaults to UTF-8.
                if(html != null){
                    String base = data.optString("base");
                    if(base == null){
                        base = core.homeUrl;
                    } else {
                        base = core.getAbsoluteUrl(base);
                    }
                    String fail = data.optString("fail");
                    if(fail != null) fail = core.getAbsoluteUrl(fail);
                    String mime = data.optString("mime");
                    String code = data.optString("encoding", "UTF-8");
                    core.loadDataWithBaseURL(base, html, mime, code, fail);
                }else{
                    String url = data != null ? data.optString("url") : null;
                    // "javascript:" URLs are passed on untouched, since making them absolute would
                    // turn the script into a page address.
                    if(url == null) {
                        url = core.homeUrl;
                    }else if(!url.startsWith("javascript:")) {
                        url = core.getAbsoluteUrl(url);
                    }
                    HashMap<String, String> headers = null;
                    // After asModal the modal shows the headers object, so length and keys list
                    // the header names; an empty object yields no map and the plain loadUrl is
                    // used.
                    if(data != null && data.asModal("headers") != null){
                        if(data.length() > 0){
                            headers = new HashMap<>();
                            Iterator<?> it = data.keys();
                            while(it.hasNext()){
                                String key = it.next().toString();
                                String val = data.optString(key);
                                headers.put(key, val);
                            }
                        }
                        data.pop(); //headers
                    }
                    if(headers != null){
                        core.loadUrl(url, headers);
                    }else{
                        core.loadUrl(url);
                    }
                }
            }
        });
        return "[1]";
    }

    /**
     * Lays out one item, or each entry of a "list" array, on the dispatcher, then answers through
     * the task with "[1]"; the task itself is the value returned at once.
     */
    public Object layout(final WebCoreView core, final JsonModal data, AjwxTask task) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // Without a list the loop runs once over the top-level arguments; with a list,
                // ofModal(0) steps into the first entry.
                int len = 1;
                if(data.asModal("list") != null){
                    len = data.length();
                    data.ofModal(0);    //item
                }
                for(int i=0 ; i<len ; i++){
                    // Each later entry first pops out of the previous one and then steps into
                    // entry i, so every pass reads only its own entry.
                    if(i > 0){
                        data.pop();         //item
                        data.ofModal(i);    //item
                    }
                    String url = data.optString("url");
                    if(url == null){
                        url = data.optString("key");
                    }else if(url.startsWith(AUXILIARY_PROTOCOL)){
                        url = url.substring(AUXILIARY_PROTOCOL.length());
                        data.put("key", url);
                    }else{
                        url = core.getAbsoluteUrl(url);
                    }
                    String tag = data.optString("type");
                    if(tag != null){
                        // Type "$t" puts the item in the activity's top layer over all web views,
                        // passing the calling view as the argument for getView.
                        if(tag.equals("$t")){
                            layoutTop(core.main, core, url, data);
                            continue;
                        }
                        // Type "$p" adds to the calling view's parent, and only when that parent
                        // is a WebRootWrap; otherwise the item is skipped.
                        if(tag.equals("$p")){
                            ViewGroup group = (ViewGroup) core.getParent();
                            if(group instanceof WebRootWrap){
                                layoutPack(core, url, data, group);
                            }
                            continue;
                        }
                    }
                    // All other types, including none, go to the inner slots of the calling view.
                    layoutInner(core, tag, url, data);
                }
                // The task is posted only after every item has been handled, so the script's
                // answer means the whole layout is done.
                if (task != null) {
                    task.post("[1]");
                }
            }
        });
        return task;
    }

    /**
     * With a URL it creates or replaces the view named by tag; without one it applies the first
     * action key found, in the order remove, hide, gone, show, load, reload, release, scrollTo.
     */
    private void layoutInner(final WebCoreView core, final String tag, final String url, final JsonModal data){
        if(url != null) {
            // A URL without a type has no slot to go to, so nothing happens.
            if (tag == null) return;
            // "check" names an existing view; the new one is built only when changeInnerView
            // reports 0, which happens when that view is not found.
            if (!data.exist("check") || changeInnerView(core, data.getString("check"), 2) == 0) {
                replaceInnerView(core, tag, url, data);
            }
        }else {
            // hide, gone and show pass -1, 0 and 1 to changeInnerView for invisible, gone and
            // visible; load, reload and release pass 0, 1 and 2 to the wrap's loadInnerView.
            if (data.exist("remove")) {
                replaceInnerView(core, data.getString("remove"), null, null);
            } else if (data.exist("hide")) {
                changeInnerView(core, data.getString("hide"), -1);
            } else if (data.exist("gone")) {
                changeInnerView(core, data.getString("gone"), 0);
            } else if (data.exist("show")) {
                changeInnerView(core, data.getString("show"), 1);
            } else if (data.exist("load")) {
                loadInnerView(core, data.getString("load"), 0);
            } else if (data.exist("reload")) {
                loadInnerView(core, data.getString("reload"), 1);
            } else if (data.exist("release")) {
                loadInnerView(core, data.getString("release"), 2);
            } else if (data.exist("scrollTo") && core.innerPager != null && core.innerPager instanceof WebPagerWrap) {
                WebPagerWrap pager = (WebPagerWrap) core.innerPager;
                pager.scrollToPager(data.getInt("scrollTo"));
            }
        }
    }

    /**
     * Builds web views for urls, each either a WebInnerWrap (when isWrap) or a plain inner view of
     * innerClazz. With no viewGroup the first view built is returned and the other URLs are
     * ignored; with a viewGroup each view is put into it and null is returned.
     */
    private View layoutInnerView(WebCoreView core, String[] urls, boolean clear, boolean hasScroll,
                                 boolean hasQuick, JsonModal quickDataOrWrapInfo, int width, int depth, int weight, int height,
                                 boolean waitLoad, boolean isHidden,
                                 boolean isWrap, ViewGroup viewGroup, String innerClass){
        Class<WebInnerView> innerClazz;
        // innerClass is a class name relative to CoreActivity.VIEW_PREFIX; without it the plain
        // WebInnerView class is used.
        if(innerClass != null) {
            String className = CoreActivity.VIEW_PREFIX + "." + innerClass;
            innerClazz = WebInnerView.createInnerClass(className);
        }else{
            innerClazz = WebInnerView.class;
        }
        for(String url : urls) {
            if (isWrap) {
                int background = quickDataOrWrapInfo.optInt("backgroundColor");
                boolean hasBg = quickDataOrWrapInfo.optBoolean("hasBackground");
                boolean hasGIF = quickDataOrWrapInfo.optBoolean("hasGif");
                WebInnerWrap wrapView = new WebInnerWrap(core.main);
                wrapView.setInnerClass(innerClazz);
                wrapView.onLoad(url, clear, hasScroll, hasQuick, core, quickDataOrWrapInfo, viewGroup,
                        width, depth, weight, height, waitLoad, isHidden,
                        background, (hasBg ? core.coreData.getBackground(hasGIF) : null));
                // A wrap takes its background colour and, with "hasBackground", a drawable from
                // coreData, where "hasGif" picks which one; here the modal carries the wrap
                // settings rather than quick data.
                if (viewGroup == null) return wrapView;
            } else {
                WebInnerView innerView = WebCoreMock.trim(core.main, innerClazz, 0);
                innerView.onLoad(url, clear, hasScroll, hasQuick, core,
                        core.coreData.createWebCorePort(innerView), core.coreData.createWebCoreData(innerView),
                        quickDataOrWrapInfo, null, viewGroup, width, depth, weight, height, waitLoad, isHidden);
                if (viewGroup == null) return innerView;
            }
        }
        return null;
    }
    /**
     * Places one item for replaceInnerView: it scales its position and size against the calling
     * view, prepares the pager group for "pager" tags, and then builds a native view for a key or
     * web views for URLs. It returns the pager when grouping, else the new view.
     */
    private View layoutInnerView(final WebCoreView core,
            String tag, String url, final JsonModal data) {
        boolean isHidden  = data.optBoolean("isHidden");
        int weight = core.getScaledSize(data.optInt("left"), core.getWidth(), false);
        core.getScaledSize(data.optInt("top"), core.getHeight(), false);
        int height;
        // "overTop" sets the top offset: a positive value is scaled and negated to move the view
        // up by that much, and the parent stops clipping children so the part above stays visible.
        if(data.exist("overTop")) {
            height = core.getScaledSize(data.getInt("overTop"));
            if(height > 0){ //向上超出
                ((ViewGroup)core.getParent()).setClipChildren(false);
                height = -height;
            }
        }else{
            height = core.getScaledSize(data.optInt("top"), core.getHeight(), false);
        }
        int width  = core.getScaledSize(data.optInt("width"), core.getWidth(), true);
        int depth = core.getScaledSize(data.optInt("height"), core.getHeight(), true);
        boolean isWrap = false, isGroup = false;
        String[] urls = null;
        // Pager tags group pages in a WebPagerWrap unless "isGroup" is false; a non-pager view
        // already in the slot is removed and destroyed before a pager is created.
        if (tag.startsWith("pager")) {
            isGroup = data.optBoolean("isGroup", true);
            if(isGroup){
                // An existing WebPagerWrap is kept, so later calls add pages to it and its
                // switchRatio, pagerChanged and hasGroupScroll settings stay as they were first
                // set.
                if(core.innerPager != null && !(core.innerPager instanceof WebPagerWrap)){
                    core.removeView(core.innerPager);
                    if(core.innerPager instanceof WebView){
                        ((WebView)core.innerPager).destroy();
                    }else if(core.innerPager instanceof CoreFree){
                        ((CoreFree)core.innerPager).destroy();
                    }
                    core.innerPager = null;
                }
                if(core.innerPager == null) {
                    WebPagerWrap pager = new WebPagerWrap(core.main);
                    float switchRatio = (float) data.optDouble("switchRatio", 0);
                    String pagerChanged = data.optString("pagerChanged", null);
                    boolean hasGroupScroll = data.optBoolean("hasGroupScroll", true);
                    pager.onLoad(switchRatio, isHidden, hasGroupScroll, width, depth, weight, height, core, pagerChanged);
                    core.innerPager = pager;
                }
                // "pagerList" turns one URL into many by adding each entry to it: url ".../tab"
                // with entries "1" and "2" gives ".../tab1" and ".../tab2".
                if(data.asModal("pagerList") != null){
                    urls = new String[data.length()];
                    for(int i=0 ; i < urls.length ; i++){
                        urls[i] = url + data.optString(i);
                    }
                    data.pop(); //pagerList
                }
            }else if(core.innerPager != null){
                // With isGroup false, a pager tag drops whatever the pager slot holds and the new
                // view is built ungrouped.
                core.removeView(core.innerPager);
                if(core.innerPager instanceof WebView){
                    ((WebView)core.innerPager).destroy();
                }else if(core.innerPager instanceof CoreFree){
                    ((CoreFree)core.innerPager).destroy();
                }
                core.innerPager = null;
            }
        }
        View view;
        // A "key" means a native view from the activity instead of a web page; it goes into the
        // pager's linear group, or into the calling view at the scaled offsets.
        if(data.exist("key")){
            view = core.main.getView(url, core, width, depth, data);
            if(view != null){
                if(isHidden){
                    view.setVisibility(View.INVISIBLE);
                }
                // When grouped, a native view is added to the pager's linear group with only a
                // size, without the offsets.
                if(isGroup){
                    WebPagerWrap wrap = (WebPagerWrap) core.innerPager;
                    ViewGroup viewGroup = wrap.getLinear();
                    viewGroup.addView(view, width, depth);
                }else{
                    AppUtil.addView(core, view, weight, height, width, depth);
                }
            }
            // A null view from getView still returns the pager when grouping, so the slot keeps
            // the pager.
            return isGroup ? core.innerPager : view;
        }
        boolean clear = false;
        boolean hasScroll = data.optBoolean("hasScroll", true);
        boolean hasQuick  = data.optBoolean("hasQuick", true);
        boolean waitLoad  = data.optBoolean("isWait", true);
        isWrap   = data.optBoolean("isWrap");
        String  innerClass = data.optString("innerClass");
        if(urls == null) {
            urls = new String[1];
            urls[0] = url;
        }
        // In a group, isHidden was already given to the pager, so the pages themselves are built
        // visible and put into the pager's linear group.
        view = layoutInnerView(core, urls, clear, hasScroll, hasQuick, data, width, depth, weight, height, waitLoad,
                isGroup ? false : isHidden, isWrap, isGroup ? ((WebPagerWrap) core.innerPager).getLinear() : null, innerClass);
        return isGroup ? core.innerPager : view;
    }

    /**
     * Swaps the view in a named slot: the old view is removed and destroyed first, then, when a
     * URL is given, a new one is built. A null URL just removes.
     */
    private void replaceInnerView(final WebCoreView core, String tag, String url, JsonModal data) {
        // body, foot and alert each hold at most one view in their own field on the calling view,
        // matched without regard to case.
        if(tag.equalsIgnoreCase("body")) {
            if(core.innerBody != null) {
                core.removeView(core.innerBody);
                if(core.innerBody instanceof WebView){
                    ((WebView)core.innerBody).destroy();
                }else if(core.innerBody instanceof CoreFree){
                    ((CoreFree)core.innerBody).destroy();
                }
                core.innerBody = null;
            }
            // The slot stays null when there is no URL, and also when layoutInnerView returns
            // null.
            if (url != null) {
                core.innerBody = layoutInnerView(core, tag, url, data);
            }
        }else if(tag.equalsIgnoreCase("foot")) {
            if(core.innerFoot != null) {
                core.removeView(core.innerFoot);
                if(core.innerFoot instanceof WebView){
                    ((WebView)core.innerFoot).destroy();
                }else if(core.innerFoot instanceof CoreFree){
                    ((CoreFree)core.innerFoot).destroy();
                }
                core.innerFoot = null;
            }
            if (url != null) {
                core.innerFoot = layoutInnerView(core, tag, url, data);
            }
        }else if(tag.equalsIgnoreCase("alert")) {
            if(core.innerAlert != null) {
                core.removeView(core.innerAlert);
                if(core.innerAlert instanceof WebView){
                    ((WebView)core.innerAlert).destroy();
                }else if(core.innerAlert instanceof CoreFree){
                    ((CoreFree)core.innerAlert).destroy();
                }
                core.innerAlert = null;
            }
            if (url != null) {
                core.innerAlert = layoutInnerView(core, tag, url, data);
            }
        }else if (tag.startsWith("pager")) {
            // Removing from a pager: "pager:N" or "pager:active" removes one page, and a plain
            // "pager" removes the whole pager.
            if (url == null) {
                if(core.innerPager != null) {
                    if(core.innerPager instanceof WebPagerWrap){
                        WebPagerWrap pager = (WebPagerWrap)core.innerPager;
                        // indexOf must be above 0, so a tag that starts with ':' counts as having
                        // no index.
                        int index = tag.indexOf(':');
                        if(index > 0){
                            ViewGroup viewGroup = pager.getLinear();
                            if(tag.endsWith(":active")){
                                index = pager.getActiveIndex();
                            }else{
                                index = Integer.parseInt(tag.substring(index + 1));
                                // Negative indexes count from the end: with 3 pages, "pager:-1"
                                // gives 2; indexes still out of range are ignored.
                                if(index < 0) index += viewGroup.getChildCount();
                            }
                            if(index >= 0 && index < viewGroup.getChildCount()){
                                View removeView = viewGroup.getChildAt(index);
                                viewGroup.removeViewAt(index);
                                if(removeView instanceof WebView){
                                    ((WebView) removeView).destroy();
                                }else if(removeView instanceof CoreFree){
                                    ((CoreFree) removeView).destroy();
                                }
                                // Removing the last page also removes and destroys the pager and
                                // clears the slot, so the next pager tag builds a new one.
                                if(viewGroup.getChildCount() == 0){
                                    core.removeView(pager);
                                    pager.destroy();
                                    core.innerPager = null;
                                }
                            }
                        }else{
                            // Only a WebPagerWrap can hold pages; any other view in this slot is
                            // simply removed and destroyed.
                            core.removeView(pager);
                            pager.destroy();
                            core.innerPager = null;
                        }
                    }else{
                        core.removeView(core.innerPager);
                        if(core.innerPager instanceof WebView){
                            ((WebView)core.innerPager).destroy();
                        }else if(core.innerPager instanceof CoreFree){
                            ((CoreFree)core.innerPager).destroy();
                        }
                        core.innerPager = null;
                    }
                }
            } else {
                // With a URL, the view returned (the pager when grouping, or a single view) is
                // stored as the slot.
                View convert = layoutInnerView(core, tag, url, data);
                if(convert != core.innerPager) {
                    core.innerPager = convert;
                }
            }
        } else {
            // Any other tag names a free view found through findViewWithTag; the new view is given
            // the same tag so later calls find it again.
            View view = core.findViewWithTag(tag);
            if(view != null) {
                core.removeView(view);
                if(view instanceof WebView){
                    ((WebView)view).destroy();
                }else if(view instanceof CoreFree){
                    ((CoreFree)view).destroy();
                }
            }
            if (url != null) {
                View convert = layoutInnerView(core, tag, url, data);
                if(convert != null){
                    convert.setTag(tag);
                }
            }
        }
    }
    /**
     * Resolves a path tag to a view. "self", "body", "foot", "alert" and "pager" name the calling
     * view and its slots; "pager:N" or "pager:active" name one page; "parent.rest" and
     * "layer:N.rest" step to another view and resolve the rest there; "layer" alone is the base
     * layout; anything else is looked up by tag. Returns null when nothing matches.
     */
    private View getViewRecursive(WebCoreView core, String tag) {
        View view = null;
        if(tag.equalsIgnoreCase("self")) {
            view = core;
        }else if(tag.equalsIgnoreCase("body")) {
            view = core.innerBody;
        }else if(tag.equalsIgnoreCase("foot")) {
            view = core.innerFoot;
        }else if(tag.equalsIgnoreCase("alert")) {
            view = core.innerAlert;
        }else if (tag.startsWith("pager")) {
            if(core.innerPager != null) {
                if(core.innerPager instanceof WebPagerWrap){
                    int index = tag.indexOf(':');
                    if(index > 0){
                        if(tag.endsWith(":active")){
                            view = ((WebPagerWrap)core.innerPager).getActivePager();
                        }else{
                            ViewGroup viewGroup = ((WebPagerWrap)core.innerPager).getLinear();
                            index = Integer.parseInt(tag.substring(index + 1));
                            if(index < 0) index += viewGroup.getChildCount();
                            if(index >= 0 && index < viewGroup.getChildCount()){
                                view = viewGroup.getChildAt(index);
                            }
                        }
                    }else{
                        view = core.innerPager;
                    }
                }else{
                    view = core.innerPager;
                }
            }
        }else if(tag.startsWith("parent")){
            // "parent.foot" resolves "foot" on the parent; the text before the dot is not checked,
            // so "parentX.foot" works the same way.
            int index = tag.indexOf('.');
            if(index > 0) {
                view = getViewRecursive(core.parent, tag.substring(index + 1));
            }else{
                view = core.parent;
            }
        }else if(tag.startsWith("layer")){
            int index = tag.indexOf(':');
            if(index > 0) {
                ArrayList<WebCoreView> list = core.main.getBaseLayout().getWebList();
                // The number runs up to the next dot or the end: "layer:-1.body" with 4 web views
                // picks index 3 and resolves "body" on that view.
                int pos = tag.indexOf('.', index);
                index = Integer.parseInt(tag.substring(index + 1, pos == -1 ? tag.length() : pos));
                if(index < 0) index += list.size();
                if(index >= 0 && index < list.size()) {
                    core = list.get(index);
                    if (pos == -1) {
                        view = core;
                    } else {
                        view = getViewRecursive(core, tag.substring(pos + 1));
                    }
                }
            }else{
                // "layer" with no colon gives the whole base layout, so hide and show then work on
                // every layer at once.
                view = core.main.getBaseLayout();
            }
        } else {
            view = core.findViewWithTag(tag);
        }
        return view;
    }
    /**
     * Applies a visibility action to the view found by the tag: -1 invisible, 0 gone, 1 visible,
     * and any other value (the checks pass 2) only tests for it. The result is 0 when no view is
     * found or a visibility was set.
     */
    private int changeInnerView(WebCoreView core, String tag, int action) {
        View view = getViewRecursive(core, tag);
        int state = 0;
        if(view != null) {
            switch(action) {
                // For the check action, 2 means the view is an AuxiPost and 1 any other view;
                // callers build the new view only on 0.
                default:
                    state = (view instanceof AuxiPost) ? 2 : 1;
                    break;
                case 1:
                    if(view.getVisibility() != View.VISIBLE) {
                        view.setVisibility(View.VISIBLE);
                    }
                    break;
                case 0:
                    if(view.getVisibility() != View.GONE) {
                        view.setVisibility(View.GONE);
                    }
                    break;
                case -1:
                    if(view.getVisibility() != View.INVISIBLE) {
                        view.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }
        return state;
    }
    /**
     * Tells a WebInnerWrap found by the tag to load, reload or release its page (action 0, 1 or
     * 2); views that are not wraps are left alone.
     */
    private void loadInnerView(WebCoreView core, String tag, int action) {
        if(tag.equalsIgnoreCase("body")) {
            if(core.innerBody instanceof WebInnerWrap){
                ((WebInnerWrap) core.innerBody).loadInnerView(action);
            }
        }else if(tag.equalsIgnoreCase("foot")) {
            if(core.innerFoot instanceof WebInnerWrap){
                ((WebInnerWrap) core.innerFoot).loadInnerView(action);
            }
        }else if(tag.equalsIgnoreCase("alert")) {
            if(core.innerAlert instanceof WebInnerWrap){
                ((WebInnerWrap) core.innerAlert).loadInnerView(action);
            }
        }else if (tag.startsWith("pager")) {
            if(core.innerPager != null) {
                if(core.innerPager instanceof WebPagerWrap){
                    WebPagerWrap pager = (WebPagerWrap)core.innerPager;
                    // Unlike replaceInnerView, a plain "pager" here acts on the active page, not
                    // on the whole pager.
                    int index = tag.indexOf(':');
                    if(index > 0){
                        ViewGroup viewGroup = pager.getLinear();
                        index = Integer.parseInt(tag.substring(index + 1));
                        if(index < 0) index += viewGroup.getChildCount();
                        if(index >= 0 && index < viewGroup.getChildCount()){
                            View view = viewGroup.getChildAt(index);
                            if(view instanceof WebInnerWrap) {
                                ((WebInnerWrap) view).loadInnerView(action);
                            }
                        }
                    }else{
                        View view = pager.getActivePager();
                        if(view instanceof WebInnerWrap){
                            ((WebInnerWrap) view).loadInnerView(action);
                        }
                    }
                }else if(core.innerPager instanceof WebInnerWrap){
                    ((WebInnerWrap) core.innerPager).loadInnerView(action);
                }
            }
        } else {
            View view = core.findViewWithTag(tag);
            if (view instanceof WebInnerWrap) {
                ((WebInnerWrap) view).loadInnerView(action);
            }
        }
    }

    //WebCoreLayout-Pack~~Start[key/type]
    private void layoutPack(final WebCoreView core, final String key,
                            final JsonModal data, final ViewGroup wrap) {
        // Works like layoutInner but on the children of the calling view's parent wrap, picked by
        // numeric index instead of tag.
        if (key != null) {
            //type:URL
            if (!data.exist("check") || changePackView(core, data.getInt("check"),
                    2, wrap) == 0) {
                replacePackView(core, key, data, wrap);
            }
        } else {
            //type=null:remove/hide/gone/show
            if (data.exist("remove")) {
                replacePackView(core, null, data, wrap);
            } else if (data.exist("hide")) {
                changePackView(core, data.getInt("hide"), -1, wrap);
            } else if (data.exist("gone")) {
                changePackView(core, data.getInt("gone"), 0, wrap);
            } else if (data.exist("show")) {
                changePackView(core, data.getInt("show"), 1, wrap);
            }
        }
    }
    /**
     * A null key removes the child at "remove"; a key builds a native view and adds it with its
     * scaled margins, at "index" when that is in range, otherwise at the end.
     */
    private void replacePackView(WebCoreView core, String key, JsonModal data, ViewGroup wrap) {
        if (key == null) {
            int index = data.getInt("remove");
            // With 5 children, remove -2 gives index 3; indexes still out of range do nothing.
            if(index < 0) index += wrap.getChildCount();
            if(index >= 0 && index < wrap.getChildCount()) {
                View view = wrap.getChildAt(index);
                wrap.removeViewAt(index);
                if (view instanceof WebView) {
                    ((WebView) view).destroy();
                } else if (view instanceof CoreFree) {
                    ((CoreFree) view).destroy();
                }
            }
        } else {
            int weight = core.getScaledSize(data.optInt("left"), core.getWidth(), false);
            int height = core.getScaledSize(data.optInt("top"), core.getHeight(), false);
            int width  = core.getScaledSize(data.optInt("width"), core.getWidth(), true);
            int depth = core.getScaledSize(data.optInt("height"), core.getHeight(), true);
            //type=key//index:-1/replace:false,left,top,width,height
            View view = core.main.getView(key, core, width, depth, data);
            if (view != null) {
                // "index" defaults to -1, which means add at the end; a valid index inserts there,
                // and with "replace" the old child at that spot is removed and destroyed first.
                int index = data.optInt("index", -1);
                boolean replace = data.optBoolean("replace");
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, depth);
                lp.leftMargin = weight;
                lp.topMargin = height;
                if(index >= 0 && index < wrap.getChildCount()) {
                    if(replace) {
                        View item = wrap.getChildAt(index);
                        wrap.removeViewAt(index);
                        if(item instanceof WebView){
                            ((WebView)item).destroy();
                        }else if(item instanceof CoreFree){
                            ((CoreFree)item).destroy();
                        }
                    }
                    wrap.addView(view, index, lp);
                } else {
                    wrap.addView(view, lp);
                }
            }
        }
    }
    /**
     * Same actions and results as changeInnerView, but on the child of wrap at an index that may
     * count from the end; an index out of range gives 0 without touching anything.
     */
    private int changePackView(WebCoreView core, int index, int action, ViewGroup wrap) {
        if(index < 0) index += wrap.getChildCount();
        if(index < 0 || index >= wrap.getChildCount())
            return 0;
        View view = wrap.getChildAt(index);
        int state = 0;
        switch(action) {
            default:
                state = (view instanceof AuxiPost) ? 2 : 1;
                break;
            case 1:
                if(view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
                break;
            case 0:
                if(view.getVisibility() != View.GONE) {
                    view.setVisibility(View.GONE);
                }
                break;
            case -1:
                if(view.getVisibility() != View.INVISIBLE) {
                    view.setVisibility(View.INVISIBLE);
                }
                break;
        }
        return state;
    }
    //WebCoreLayout-Pack~~End

    //CoreActivityTop
    public Object layout(final CoreActivity main, final JsonModal data,
                         AjwxTask task) {
        // The activity-level form: it reads the native key from "key", handles it at once in the
        // caller's thread without a dispatcher, and reports TRUE right away.
        String url = data.optString("key");
        layoutTop(main, null, url, data);
        return Boolean.TRUE;
    }
    /**
     * Adds, removes or changes views in the base layout's top layer; args is passed to getView as
     * it stands, null here or the calling web view when coming from layout.
     */
    private void layoutTop(final CoreActivity main, Object args,
                           final String key, final JsonModal data) {
        if (key != null) {
            //type:URL
            if (!data.exist("check") || changeTopView(main, data.getInt("check"), 2) == 0) {
                replaceTopView(main, args, key, data);
            }
        } else {
            //type=null:remove/hide/gone/show
            if (data.exist("remove")) {
                replaceTopView(main, null, null, data);
            } else if (data.exist("hide")) {
                changeTopView(main, data.getInt("hide"), -1);
            } else if (data.exist("gone")) {
                changeTopView(main, data.getInt("gone"), 0);
            } else if (data.exist("show")) {
                changeTopView(main, data.getInt("show"), 1);
            }
        }
    }
    /**
     * A null key removes the top view at "remove"; a key builds a native view and lets the base
     * layout place it at "index", with "replace" deciding whether the view there is replaced.
     */
    private void replaceTopView(CoreActivity main, Object args, String key, JsonModal data) {
        BaseLayout layout = main.getBaseLayout();
        if (key == null) {
            int index = data.getInt("remove");
            layout.removeTopView(index);
        } else {
            int weight = WebCoreMock.getGlobalSize(data.optInt("left"), layout.getWidth(), false);
            int height = WebCoreMock.getGlobalSize(data.optInt("top"), layout.getHeight(), false);
            // Width and height default to -1; when they come back negative, the view is asked for
            // at the layout's full size, and the same values go into the layout params.
            int width  = WebCoreMock.getGlobalSizeIfPositive(data.optInt("width", -1));
            int depth  = WebCoreMock.getGlobalSizeIfPositive(data.optInt("height", -1));
            View view = main.getView(key, args, width < 0 ? layout.getWidth() : width,
                    depth < 0 ? layout.getHeight() : depth, data);
            if (view != null) {
                int index = data.optInt("index", -1);
                boolean replace = data.optBoolean("replace");
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, depth);
                lp.leftMargin = weight;
                lp.topMargin = height;
                layout.addTopView(view, lp, index, replace);
            }
        }
    }
    /**
     * Same actions and results as changeInnerView, but on a top view that the base layout finds by
     * index; no view found gives 0.
     */
    private int changeTopView(CoreActivity main, int index, int action) {
        BaseLayout baseLayout = main.getBaseLayout();
        View view = baseLayout.getTopView(index, false);
        if(view == null) return 0;
        int state = 0;
        switch(action) {
            default:
                state = (view instanceof AuxiPost) ? 2 : 1;
                break;
            case 1:
                if(view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
                break;
            case 0:
                if(view.getVisibility() != View.GONE) {
                    view.setVisibility(View.GONE);
                }
                break;
            case -1:
                if(view.getVisibility() != View.INVISIBLE) {
                    view.setVisibility(View.INVISIBLE);
                }
                break;
        }
        return state;
    }
}
