/*
 * Applies JSON layout commands to a FixCoreView inside a runnable posted to TaskDispatcher,
 * handling either the data as one command or each element of its "list". Each command's "type"
 * picks a target. "$t" works on the base layout's top views by index, and "$p" works on this
 * frame's direct children by index. Any other type works on views inside the scrolling linear
 * layout, found by using the type as the view tag. A non-null "key" builds a view through
 * core.main.getView; without a key, only the first of "remove", "hide", "gone" or "show" present
 * is applied.
 */
package com.elleno.onetalk.fix;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;
import com.elleno.view.BaseLayout;
import com.elleno.view.CoreFree;
import com.elleno.view.WebCoreMock;

public class FixCoreAjwx {

    /**
     * Returns the task it was given. The runnable posts "[1]" to that task only after every
     * command has been handled, and skips the report when task is null.
     */
    public Object layout(final FixCoreView core, final JsonModal data, final AjwxTask task) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // Without a "list" entry the data is a single command. With one, count comes from
                // data.length() and ofModal(0) runs before the loop; each later pass calls pop()
                // then ofModal(i), so the key and type reads below run once per element.
                int count;
                if (data.asModal("list") == null) count = 1;
                else { count = data.length(); data.ofModal(0); }
                for (int i = 0; i < count; i++) {
                    if (i > 0) { data.pop(); data.ofModal(i); }
                    String key = data.optString("key"), type = data.optString("type");
                    if (type != null) {
                        // "$t" and "$p" commands end here through continue; every other type,
                        // including a null one, falls through to layoutInner.
                        if (type.equals("$t")) { layoutTop(core, key, data); continue; }
                        if (type.equals("$p")) { layoutPack(core, key, data); continue; }
                    }
                    layoutInner(core, type, key, data);
                }
                if (task != null) task.post("[1]");
            }
        });
        return task;
    }

    private void layoutInner(FixCoreView core, String type, String key, JsonModal data) {
        if (key != null) {
            // Creation needs both a key and a type, since the type becomes the new view's tag.
            // changeInnerView with state 2 returns non-zero when a view with the "check" tag
            // exists, so such a view blocks creation.
            if (type != null && (!data.exist("check") || changeInnerView(core, data.getString("check"), 2) == 0)) {
                replaceInnerView(core, type, key, data);
            }
        } else {
            // "remove" passes a null key, so replaceInnerView deletes the tagged view without
            // building a new one.
            if (data.exist("remove")) replaceInnerView(core, data.getString("remove"), null, null);
            else if (data.exist("hide")) changeInnerView(core, data.getString("hide"), -1);
            else if (data.exist("gone")) changeInnerView(core, data.getString("gone"), 0);
            else if (data.exist("show")) changeInnerView(core, data.getString("show"), 1);
        }
    }

    private View layoutInnerView(FixCoreView core, String type, String key, JsonModal data) {
        boolean isHidden = data.optBoolean("isHidden");
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(core.getWidth(), core.getHeight());
        // Left and width are measured against the core width. A negative left counts back from the
        // right edge (density 2, width 720, left -10 gives 700), and a width of 0 means the full
        // core width. Top and height are only scaled, so a height of 0 stays 0.
        param.leftMargin = core.getScaledSize(data.optInt("left"), core.getWidth(), false);
        param.topMargin = core.getScaledSize(data.optInt("top"));
        param.width = core.getScaledSize(data.optInt("width"), core.getWidth(), true);
        param.height = core.getScaledSize(data.optInt("height"));
        param.weight = data.optFloat("weight");
        // getView receives the already scaled width and height; a null result adds nothing and is
        // passed back as null.
        View widget = core.main.getView(key, core, param.width, param.height, data);
        if (widget != null) {
            if (isHidden) widget.setVisibility(View.INVISIBLE);
            // The view is appended at the end of the linear layout, so a replaced view moves to
            // the bottom instead of keeping its old position.
            core.getLinear().addView(widget);
            widget.setLayoutParams(param);
        }
        return widget;
    }

    private void replaceInnerView(FixCoreView core, String type, String key, JsonModal data) {
        // The type string works as a slot name. A view in the linear layout already holding that
        // tag is detached and, if it is a CoreFree, destroyed before a new view takes the same
        // tag.
        View widget = core.getLinear().findViewWithTag(type);
        if (widget != null) {
            ViewGroup root = (ViewGroup)widget.getParent();
            root.removeView(widget);
            if (widget instanceof CoreFree) ((CoreFree)widget).destroy();
        }
        if (key != null) {
            widget = layoutInnerView(core, type, key, data);
            if (widget != null) widget.setTag(type);
        }
    }

    /**
     * Unlike replaceInnerView, the tag is searched in the whole core tree. States -1, 0 and 1 hide
     * the view, take it out of layout or show it, and return 0. Any other state returns 2 for an
     * AuxiPost view and 1 for other views. The method returns 0 when no view has the tag.
     */
    private int changeInnerView(FixCoreView core, String type, int state) {
        int msg = 0;
        View widget = core.findViewWithTag(type);
        if (widget != null) {
            switch (state) {
                case -1: // hide
                    // Visibility is written only when it differs from the current value.
                    if (widget.getVisibility() != View.INVISIBLE) widget.setVisibility(View.INVISIBLE);
                    break;
                case 0: // gone
                    if (widget.getVisibility() != View.GONE) widget.setVisibility(View.GONE);
                    break;
                case 1: // show
                    if (widget.getVisibility() != View.VISIBLE) widget.setVisibility(View.VISIBLE);
                    break;
                default: msg = (widget instanceof AuxiPost) ? 2 : 1; break;
            }
        }
        return msg;
    }

    /**
     * Same command shape as layoutInner, but "check", "hide", "gone", "show" and "remove" hold
     * integer child indices of the core frame.
     */
    private void layoutPack(FixCoreView core, String key, JsonModal data) {
        if (key != null) {
            if (!data.exist("check") || changePackView(core, data.getInt("check"), 2) == 0) {
                replacePackView(core, key, data);
            }
        } else {
            if (data.exist("remove")) replacePackView(core, null, data);
            else if (data.exist("hide")) changePackView(core, data.getInt("hide"), -1);
            else if (data.exist("gone")) changePackView(core, data.getInt("gone"), 0);
            else if (data.exist("show")) changePackView(core, data.getInt("show"), 1);
        }
    }

    private void replacePackView(FixCoreView core, String key, JsonModal data) {
        if (key == null) {
            int offset = data.getInt("remove");
            // Negative offsets count from the end: with 3 children, -1 becomes 2. An offset still
            // out of range removes nothing.
            if (offset < 0) offset += core.getChildCount();
            if (offset >= 0 && offset < core.getChildCount()) {
                View widget = core.getChildAt(offset);
                core.removeViewAt(offset);
                if (widget instanceof WebView) ((WebView)widget).destroy();
                else if (widget instanceof CoreFree) ((CoreFree)widget).destroy();
            }
        } else {
            // Unlike the inner views, top and height are measured against the core height, so
            // negative values count up from the bottom. A zero width or height fills the frame.
            int left = core.getScaledSize(data.optInt("left"), core.getWidth(), false);
            int top = core.getScaledSize(data.optInt("top"), core.getHeight(), false);
            int width = core.getScaledSize(data.optInt("width"), core.getWidth(), true);
            int height = core.getScaledSize(data.optInt("height"), core.getHeight(), true);
            View widget = core.main.getView(key, core, width, height, data);
            if (widget != null) {
                // A negative or too-large "index" is not counted from the end; the new view is
                // simply appended above the other children. Within range, "replace" first removes
                // and destroys the child at that index so the new view takes its place. Without
                // "replace", later children shift up by one.
                int offsetOf = data.optInt("index", -1);
                boolean replace = data.optBoolean("replace");
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width, height);
                param.leftMargin = left;
                param.topMargin = top;
                if (offsetOf >= 0 && offsetOf < core.getChildCount()) {
                    if (replace) {
                        View oldWidget = core.getChildAt(offsetOf);
                        core.removeViewAt(offsetOf);
                        if (oldWidget instanceof WebView) ((WebView)oldWidget).destroy();
                        else if (oldWidget instanceof CoreFree) ((CoreFree)oldWidget).destroy();
                    }
                    core.addView(widget, offsetOf, param);
                } else {
                    core.addView(widget, param);
                }
            }
        }
    }

    /**
     * Mirrors changeInnerView for a child index, with negative indices counted from the end. An
     * index still outside 0 to childCount-1 returns 0.
     */
    private int changePackView(FixCoreView core, int index, int state) {
        int msg = 0;
        if (index < 0) index += core.getChildCount();
        if (index >= 0 && index < core.getChildCount()) {
            View widget = core.getChildAt(index);
            switch (state) {
                case -1: // hide
                    if (widget.getVisibility() != View.INVISIBLE) widget.setVisibility(View.INVISIBLE);
                    break;
                case 0: // gone
                    if (widget.getVisibility() != View.GONE) widget.setVisibility(View.GONE);
                    break;
                case 1: // show
                    if (widget.getVisibility() != View.VISIBLE) widget.setVisibility(View.VISIBLE);
                    break;
                default: msg = (widget instanceof AuxiPost) ? 2 : 1; break;
            }
        }
        return msg;
    }

    private void layoutTop(FixCoreView core, String key, JsonModal data) {
        if (key != null) {
            if (!data.exist("check") || changeTopView(core, data.getInt("check"), 2) == 0) {
                replaceTopView(core, key, data);
            }
        } else {
            if (data.exist("remove")) replaceTopView(core, null, data);
            else if (data.exist("hide")) changeTopView(core, data.getInt("hide"), -1);
            else if (data.exist("gone")) changeTopView(core, data.getInt("gone"), 0);
            else if (data.exist("show")) changeTopView(core, data.getInt("show"), 1);
        }
    }

    /**
     * Top views live in the activity's base layout, not in this frame, and removal, insertion and
     * index handling are left to BaseLayout.
     */
    private void replaceTopView(FixCoreView core, String key, JsonModal data) {
        BaseLayout baseView = core.main.getBaseLayout();
        if (key == null) {
            int offset = data.getInt("remove");
            baseView.removeTopView(offset);
        } else {
            int left = WebCoreMock.getGlobalSize(data.optInt("left"), baseView.getWidth(), false);
            int top = WebCoreMock.getGlobalSize(data.optInt("top"), baseView.getHeight(), false);
            // Width and height default to -1. When the result is negative, getView is told the
            // base layout's full size, while the layout params keep the negative value, which
            // Android reads as MATCH_PARENT for -1 and WRAP_CONTENT for -2.
            int width = WebCoreMock.getGlobalSizeIfPositive(data.optInt("width", -1));
            int height = WebCoreMock.getGlobalSizeIfPositive(data.optInt("height", -1));
            View widget = core.main.getView(key, core,
                width < 0 ? baseView.getWidth() : width,
                height < 0 ? baseView.getHeight() : height, data);
            if (widget != null) {
                int offsetOf = data.optInt("index", -1);
                boolean replace = data.optBoolean("replace");
                FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(width, height);
                param.leftMargin = left;
                param.topMargin = top;
                baseView.addTopView(widget, param, offsetOf, replace);
            }
        }
    }

    private int changeTopView(FixCoreView core, int index, int state) {
        int msg = 0;
        BaseLayout baseView = core.main.getBaseLayout();
        // A null result from getTopView returns 0, so a "check" naming a missing top view lets
        // creation go ahead.
        View widget = baseView.getTopView(index, false);
        if (widget != null) {
            switch (state) {
                case -1: // hide
                    if (widget.getVisibility() != View.INVISIBLE) widget.setVisibility(View.INVISIBLE);
                    break;
                case 0: // gone
                    if (widget.getVisibility() != View.GONE) widget.setVisibility(View.GONE);
                    break;
                case 1: // show
                    if (widget.getVisibility() != View.VISIBLE) widget.setVisibility(View.VISIBLE);
                    break;
                default: msg = (widget instanceof AuxiPost) ? 2 : 1; break;
            }
        }
        return msg;
    }
}
