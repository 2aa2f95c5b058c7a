/*
 * Carries out commands sent by pages hosted in WebX5View. Each public method takes the view, a
 * JsonModal of arguments and an AjwxTask. It returns either a result string, usually "[1]", or the
 * task itself when the answer arrives later through the task. JsonModal works as a cursor:
 * asModal, ofModal and push make a nested object current, and pop returns to the outer one. load
 * and layout post their view work through TaskDispatcher, while ajax and open run at once. Layout
 * commands place views either inside the web view, found by tag, or in the activity's BaseLayout
 * top layer, found by index.
 */
package com.elleno.webview;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.smtt.sdk.WebView;
import com.elleno.app.CoreActivity;
import com.elleno.app.QuickActivity;
import com.elleno.util.AjaxUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;
import com.elleno.view.BaseLayout;
import com.elleno.view.CoreFree;
import com.elleno.view.DialogAuxi;
import com.elleno.view.WebCoreMock;
import com.elleno.view.WebCoreView;

import java.util.HashMap;
import java.util.Iterator;

public class WebX5Ajwx {

    public String ajax(WebX5View core, JsonModal data, AjwxTask task) {
        String url = data.optString("url");
        String result;
        if (url == null) {
            AjaxUtil.abortHttpReq();
            result = "[" + 1 + "]";
        } else if (url.startsWith("file://")) {
            String path = url.substring("file://".length());
            result = AjaxUtil.runFileReq(AppUtil.getFilePath(core.main, path), data);
        } else {
            result = AjaxUtil.runHttpReq(core.main.getMainHttp(), url, data);
        }
        return result;
    }

    /**
     * Shows a dialog and returns the task rather than a string, so the page gets its answer
     * through the task handed to block.
     */
    public Object alert(WebX5View core, JsonModal data, AjwxTask task) {
        String title = data.optString("title", null);
        if (title == null) {
            data.put("title", core.getTitle());
        } else if (title.length() == 0) {
            // A missing title is filled with the page title, while an explicitly empty title is
            // removed so the dialog shows none.
            data.remove("title");
        }
        DialogAuxi.show(core.main, data).block(task);
        return task;
    }

    /**
     * Opens a url in one of three ways, checked in this order: download, external browser, or an
     * activity named by "intent". If none of those keys exists, the url is only resolved and
     * nothing opens. It returns null only when neither url nor key is given, otherwise "[1]".
     */
    public String open(WebX5View core, JsonModal data, AjwxTask task) {
        String url = data.optString("url");
        if (url == null) {
            url = data.optString("key");
            if (url == null) return null;
        } else if (url.startsWith("auxi://")) {
            url = url.substring("auxi://".length());
            data.put("key", url);
        } else {
            url = core.getAbsoluteUrl(url);
        }

        // "download" and "browser" are nested objects. asModal makes them current, so title, desc,
        // type and the rest are read from inside them, and pop restores the outer arguments.
        if (data.asModal("download") != null) {
            AppUtil.openDownload(core.main, url, data.optString("title"),
                    data.optString("desc"), data.optString("dirType"), data.optString("subPath"));
            data.pop();
        } else if (data.asModal("browser") != null) {
            AppUtil.openBrowser(core.main, url, data.optString("type"),
                    data.optString("packageName"), data.optString("className"));
            data.pop();
        } else if (data.exist("intent")) {
            openIntent(core, url, data);
        }

        return "[" + 1 + "]";
    }

    /**
     * Starts an activity whose class is the app package plus the "intent" name: package "com.app"
     * and intent "ui.Detail" load com.app.ui.Detail. The launch goes through
     * CoreActivity.getActivity(-1), which need not be the view's own activity, hence the core.main
     * == main check below. CoreActivity targets also get post data, tint and transition settings.
     * QuickActivity targets additionally get a serialized "extra" object. Any failure, including
     * an unknown class, clears the post data and is only logged.
     */
    private void openIntent(final WebX5View core, final String url, final JsonModal data) {
        final CoreActivity main = CoreActivity.getActivity(-1);
        try {
            String pkg = main.getPackageName();
            String name = data.getString("intent");
            Class<?> clazz = Class.forName(pkg + "." + name);

            Intent intent = new Intent(main, clazz);
            if (CoreActivity.class.isAssignableFrom(clazz)) {
                // tint_flag defaults to true on KitKat and later and to false before it.
                intent.putExtra("extra_tint", data.optBoolean("tint_flag",
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT));
                String post_data = data.optString("post_data");
                String post_target = data.optString("post_target");
                // Post data and target are stored on the launching activity before the start; the
                // catch clears them, so a failed launch leaves none behind.
                main.setPost(post_data, post_target);

                // Only when the view belongs to the launching activity does its index in the base
                // layout become the active layer.
                if (data.optBoolean("active_layer") && core.main == main) {
                    int idx = main.getBaseLayout().getSpecialIndex(core);
                    main.setActiveLayer(idx);
                }

                if (QuickActivity.class.isAssignableFrom(clazz)) {
                    boolean isAuxi = data.exist("key");
                    boolean isX5 = data.optBoolean("x5", true);
                    // Reuses an existing "extra" object or pushes a new one. Either way the puts
                    // below go into it, and the pop after serialization returns to the outer
                    // arguments.
                    if (data.asModal("extra") == null) {
                        data.push("extra", false);
                    }
                    // An auxi key is passed as key. By default (x5 true) the url goes under x5 and
                    // the key becomes the proxy auxi from coreData. With x5 false the url is
                    // passed plainly, together with the class name of the parent web view's data
                    // when a parent exists.
                    if (isAuxi) {
                        data.put("key", url);
                    } else if (isX5) {
                        data.put("x5", url);
                        data.put("key", core.coreData.getProxyAuxi());
                    } else {
                        data.put("url", url);
                        WebCoreView web = core.main.getBaseLayout().getWebParent();
                        if (web != null) {
                            intent.putExtra("web_data_type", web.coreData.getClass().getName());
                        }
                    }
                    intent.putExtra("extra_data", data.toGeneric().toString());
                    data.pop();
                }
                // These transition settings are static fields on CoreActivity, set just before the
                // launch; fadeIn and fadeOut default to false.
                CoreActivity.TRANSITION_START_FLAG = true;
                CoreActivity.TRANSITION_START_FADE = data.optBoolean("fadeIn");
                CoreActivity.TRANSITION_FINISH_FADE = data.optBoolean("fadeOut");

                // A nonzero flags value replaces the intent's flags outright; a nonzero post_code
                // launches for a result with that request code.
                int n = data.optInt("flags");
                if (n != 0) intent.setFlags(n);
                n = data.optInt("post_code");
                if (n == 0) {
                    main.startActivity(intent);
                } else {
                    main.startActivityForResult(intent, n);
                }

            } else {
                // Activities that are not CoreActivity subclasses start with no extras at all.
                main.startActivity(intent);
            }
        } catch (Exception ex) {
            main.setPost(null, null);
            core.log.d("open intent error", ex);
        }
    }

    /**
     * Marks the view closed first, then hands finishing the activity to TaskDispatcher.postIfNot.
     * The page gets "[1]" immediately, not after the activity has finished.
     */
    public String back(final WebX5View core, JsonModal data, AjwxTask task) {
        core.setClosed(true);
        TaskDispatcher.postIfNot(new Runnable() {
            @Override
            public void run() {
                core.main.finish();
            }
        });
        return "[" + 1 + "]";
    }

    /**
     * Loads content into the view on the dispatcher and answers "[1]" before loading starts. data
     * may be null, which loads homeUrl with no headers.
     */
    public String load(final WebX5View core, final JsonModal data, AjwxTask task) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                boolean fromCache;
                if (data != null) {
                    // When clear is true, the cache is cleared before the new load.
                    fromCache = data.optBoolean("clear");
                } else {
                    fromCache = false;
                }
                if (fromCache) {
                    core.clearCache(true);
                }

                String text;
                if (data != null) {
                    text = data.optString("data");
                } else {
                    text = null;
                }
                // A "data" string is loaded as the page body. base defaults to homeUrl, a given
                // base or fail url is made absolute, and encoding defaults to UTF-8, so the body's
                // relative links resolve against base.
                if (text != null) {
                    String base = data.optString("base");
                    if (base == null) base = core.homeUrl;
                    else base = core.getAbsoluteUrl(base);
                    String fail = data.optString("fail");
                    if (fail != null) fail = core.getAbsoluteUrl(fail);
                    String mime = data.optString("mime");
                    String encoding = data.optString("encoding", "UTF-8");
                    core.loadDataWithBaseURL(base, text, mime, encoding, fail);
                } else {
                    String url;
                    if (data != null) {
                        url = data.optString("url");
                    } else {
                        url = null;
                    }
                    // A missing url reloads homeUrl, and javascript: urls skip resolution so the
                    // script text reaches loadUrl unchanged.
                    if (url == null) {
                        url = core.homeUrl;
                    } else if (!url.startsWith("javascript:")) {
                        url = core.getAbsoluteUrl(url);
                    }

                    HashMap<String, String> headers = null;
                    // headers is a nested object whose keys and string values become request
                    // headers. An empty headers object is still popped but yields no map, so plain
                    // loadUrl is used.
                    if (data != null && data.asModal("headers") != null) {
                        if (data.length() > 0) {
                            headers = new HashMap<>();
                            Iterator<?> keys = data.keys();
                            while (keys.hasNext()) {
                                String key = keys.next().toString();
                                headers.put(key, data.optString(key));
                            }
                        }
                        data.pop();
                    }
                    if (headers != null) {
                        core.loadUrl(url, headers);
                    } else {
                        core.loadUrl(url);
                    }
                }
            }
        });
        return "[" + 1 + "]";
    }

    /**
     * Applies one layout entry, or each entry of a "list" array, on the dispatcher and returns the
     * task; the task gets "[1]" after all entries are processed. For a list of 3, size is 3: entry
     * 0 is entered by ofModal(0), and entries 1 and 2 by pop then ofModal(i).
     */
    public Object layout(final WebX5View core, final JsonModal data, final AjwxTask task) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                int size;
                if (data.asModal("list") == null) {
                    size = 1;
                } else {
                    size = data.length();
                    data.ofModal(0);
                }
                for (int i = 0; i < size; i++) {
                    if (i > 0) {
                        data.pop();
                        data.ofModal(i);
                    }
                    String url = data.optString("url");
                    if (url == null) {
                        url = data.optString("key");
                    } else if (url.startsWith("auxi://")) {
                        url = url.substring("auxi://".length());
                        data.put("key", url);
                    } else {
                        url = core.getAbsoluteUrl(url);
                    }
                    String type = data.optString("type");
                    // Type "$t" sends the entry to the activity's top layer; any other type is the
                    // tag of an inner view in this web view.
                    if (type != null && type.equals("$t")) {
                        layoutTop(core.main, core, url, data);
                    } else {
                        layoutInner(core, type, url, data);
                    }
                }
                if (task != null) task.post("[" + 1 + "]");
            }
        });
        return task;
    }

    /**
     * With a url and a type, the tagged view is replaced unless "check" names a tag that already
     * has a view, which makes changeInnerView in mode 2 return nonzero. Without a url, remove,
     * hide, gone and show are tried in that order, each naming a tag, and only the first present
     * one applies.
     */
    private void layoutInner(WebX5View core, String type, String url, JsonModal data) {
        if (url != null) {
            if (type != null) {
                if (!data.exist("check") || changeInnerView(core, data.getString("check"), 2) == 0) {
                    replaceInnerView(core, type, url, data);
                }
            }
        } else {
            if (data.exist("remove")) {
                replaceInnerView(core, data.getString("remove"), null, null);
            } else if (data.exist("hide")) {
                changeInnerView(core, data.getString("hide"), -1);
            } else if (data.exist("gone")) {
                changeInnerView(core, data.getString("gone"), 0);
            } else if (data.exist("show")) {
                changeInnerView(core, data.getString("show"), 1);
            }
        }
    }

    /**
     * Builds the inner view for an entry that has "key" and adds it to the web view at scaled
     * coordinates; entries without key produce no view. If overTop 20 scales to s, top becomes -s,
     * placing the view s pixels above the web view's top, which is why the parent's child clipping
     * is turned off.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private View layoutInnerView(WebX5View core, String type, String url, JsonModal data) {
        View view = null;
        final boolean isHidden = data.optBoolean("isHidden");
        int left = core.getScaledSize(data.optInt("left"), core.getWidth(), false);
        core.getScaledSize(data.optInt("top"), core.getHeight(), false);
        int top;
        if (data.exist("overTop")) {
            top = core.getScaledSize(data.getInt("overTop"));
            if (top > 0) {
                ((ViewGroup) core.getParent()).setClipChildren(false);
                top = -top;
            }
        } else {
            top = core.getScaledSize(data.optInt("top"), core.getHeight(), false);
        }
        int width = core.getScaledSize(data.optInt("width"), core.getWidth(), true);
        int height = core.getScaledSize(data.optInt("height"), core.getHeight(), true);

        // The view is added invisible with its frame already set. A posted runnable then lays it
        // out at the same bounds and shows it unless isHidden, so it does not appear before its
        // position is applied.
        if (data.exist("key")) {
            view = core.main.getView(url, core, width, height, data);
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
                final int viewLeft = left;
                final int viewTop = top;
                final int viewRight = left + width;
                final int viewBottom = top + height;
                view.setLeft(viewLeft);
                view.setRight(viewRight);
                view.setTop(viewTop);
                view.setBottom(viewBottom);
                core.addView(view);
                final View target = view;
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        target.layout(viewLeft, viewTop, viewRight, viewBottom);
                        if (!isHidden) target.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
        return view;
    }

    /**
     * Any view already carrying this tag is removed first, and WebView or CoreFree instances are
     * destroyed. A null url makes this a pure removal. Setting the tag afterwards is what lets
     * later check, hide, gone, show and remove find the new view.
     */
    private void replaceInnerView(WebX5View core, String type, String url, JsonModal data) {
        View view = core.findViewWithTag(type);
        if (view != null) {
            core.removeView(view);
            if (view instanceof WebView) ((WebView) view).destroy();
            else if (view instanceof CoreFree) ((CoreFree) view).destroy();
        }
        if (url != null) {
            view = layoutInnerView(core, type, url, data);
            if (view != null) view.setTag(type);
        }
    }

    /**
     * findViewWithTag searches the web view and its descendants, so nested tagged views are found
     * too.
     */
    private View getViewRecursive(WebX5View web, String target) {
        return web.findViewWithTag(target);
    }

    /**
     * Mode -1 makes the view INVISIBLE, 0 makes it GONE and 1 makes it VISIBLE, and visibility is
     * only set when it differs. Any other mode only probes: it returns 0 when no view has the tag,
     * 2 for an AuxiPost and 1 for any other view.
     */
    private int changeInnerView(WebX5View core, String type, int mode) {
        int i = 0;
        View view = getViewRecursive(core, type);
        if (view != null) {
            switch (mode) {
                case -1:
                    if (view.getVisibility() != View.INVISIBLE) view.setVisibility(View.INVISIBLE);
                    break;
                case 0:
                    if (view.getVisibility() != View.GONE) view.setVisibility(View.GONE);
                    break;
                case 1:
                    if (view.getVisibility() != View.VISIBLE) view.setVisibility(View.VISIBLE);
                    break;
                default:
                    i = view instanceof AuxiPost ? 2 : 1;
                    break;
            }
        }
        return i;
    }

    public Object layout(final CoreActivity main, JsonModal data, AjwxTask task) {
        String key = data.optString("key");
        layoutTop(main, null, key, data);
        return true;
    }

    /**
     * Same dispatch as layoutInner, but views are addressed by integer index in the BaseLayout top
     * layer, so check, remove, hide, gone and show carry indexes instead of tags.
     */
    private void layoutTop(CoreActivity main, Object handle, String key, JsonModal data) {
        if (key != null) {
            if (!data.exist("check") || changeTopView(main, data.getInt("check"), 2) == 0) {
                replaceTopView(main, handle, key, data);
            }
        } else {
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
     * left and top are scaled against the base layout's size. width and height default to -1;
     * while negative, getView gets the base layout's width or height instead, whereas the
     * LayoutParams keep the raw value, where -1 equals MATCH_PARENT. index defaults to -1 and
     * replace to false when passed to addTopView.
     */
    private void replaceTopView(CoreActivity main, Object handle, String key, JsonModal data) {
        BaseLayout base = main.getBaseLayout();
        if (key == null) {
            int index = data.getInt("remove");
            base.removeTopView(index);
        } else {
            int left = WebCoreMock.getGlobalSize(data.optInt("left"), base.getWidth(), false);
            int top = WebCoreMock.getGlobalSize(data.optInt("top"), base.getHeight(), false);
            int width = WebCoreMock.getGlobalSizeIfPositive(data.optInt("width", -1));
            int height = WebCoreMock.getGlobalSizeIfPositive(data.optInt("height", -1));
            View view = main.getView(key, handle, width < 0 ? base.getWidth() : width, height < 0 ? base.getHeight() : height, data);
            if (view != null) {
                int index = data.optInt("index", -1);
                boolean replace = data.optBoolean("replace");
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                params.leftMargin = left;
                params.topMargin = top;
                base.addTopView(view, params, index, replace);
            }
        }
    }

    /**
     * Same modes and return codes as changeInnerView, applied to the top-layer view at the given
     * index.
     */
    private int changeTopView(CoreActivity main, int index, int mode) {
        int i = 0;
        View view = main.getBaseLayout().getTopView(index, false);
        if (view != null) {
            switch (mode) {
                case -1:
                    if (view.getVisibility() != View.INVISIBLE) view.setVisibility(View.INVISIBLE);
                    break;
                case 0:
                    if (view.getVisibility() != View.GONE) view.setVisibility(View.GONE);
                    break;
                case 1:
                    if (view.getVisibility() != View.VISIBLE) {
                        view.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    i = view instanceof AuxiPost ? 2 : 1;
                    break;
            }
        }
        return i;
    }
}
