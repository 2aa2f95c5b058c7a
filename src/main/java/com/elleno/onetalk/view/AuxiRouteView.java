/*
 * Renders a horizontal breadcrumb bar from a "paths" list and turns taps into either a JavaScript
 * call or the finishing of activities up the parent chain. onLoad inflates the layout, reads
 * entry, select and index, and builds one item per path through renderList. onShow scrolls the
 * strip toward the selected item. onMessage relays messages to the parent activity, closes
 * activities above this one, or renames the selected item. Every method expects the root frame as
 * child 0 and the scroll strip as child 1.
 */
package com.elleno.onetalk.view;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;
import com.elleno.view.WebCoreView;

public class AuxiRouteView implements AuxiPort, AuxiPost, OnShowEvent, View.OnClickListener {
    private String entry;
    private String select;
    private int index;

    private WebCoreView core;

    public View onLoad(Object handle, int width, int height, JsonModal data) {
        AuxiLayout view = null;
        core = handle instanceof WebCoreView ? (WebCoreView)handle : null;
        if(core != null) {
            view = (AuxiLayout)core.getScaledLayout(R.layout.auxi_route_view);
            view.setAgency(this);

            // When entry is null, taps finish activities instead of calling JavaScript, and
            // renderList treats the last item as current.
            entry = data.optString("entry");
            select = data.optString("select");
            // -1 means no item is selected yet; renderList may fill it in from select.
            index = data.optInt("index", -1);

            if(data.asModal("paths") != null) {
                HorizontalScrollView sv = (HorizontalScrollView)view.getChildAt(1);
                sv.setHorizontalScrollBarEnabled(false);
                // renderList reads data by position after asModal("paths"), and pop is called only
                // once the items are built.
                renderList(data, (LinearLayout) sv.getChildAt(0));
                data.pop();
            }

            FrameLayout fl = (FrameLayout)view.getChildAt(0);
            fl.setOnClickListener(this);
        }
        return view;
    }

    private void renderList(JsonModal list, LinearLayout ll) {
        for(int i=0; i<list.length(); i++) {
            core.getScaledLayout(R.layout.item_route, ll);
            FrameLayout fl = (FrameLayout) ll.getChildAt(ll.getChildCount() - 1);
            // Tags are 1-based, so an item can be told apart from the untagged root frame; onClick
            // uses the tag as the JavaScript argument or to count the activities to finish.
            fl.setTag(i + 1);
            fl.setOnClickListener(this);

            TextView tv = (TextView) fl.getChildAt(1);
            tv.setText(list.optString(i));
        }
        if (entry != null) {
            if (index == -1 && select != null) {
                // Searching from the end picks the last item whose text equals select.
                for (int i = list.length() - 1; i >= 0; i--) {
                    if (select.equals(list.optString(i))) {
                        index = i;
                        break;
                    }
                }
            }
            // With entry set but no index and no match, no item is greyed out.
            if(index == -1) return;
        } else {
            // Without entry, the last item is the current page.
            index = ll.getChildCount() - 1;
        }

        FrameLayout fl = (FrameLayout) ll.getChildAt(index);
        TextView tv = (TextView) fl.getChildAt(1);
        tv.setTextColor(0xFF999999);
        // The selected item is greyed out and loses its listener, so tapping it does nothing.
        fl.setOnClickListener(null);
    }

    public void onClick(View v) {
        if(entry != null) {
            // The tag is formatted into the call, e.g. entry "go" and tag 2 give go(2); the root
            // frame has no tag and gives go(null).
            core.evalJavascript(String.format("%s(%s)", entry, v.getTag()));
        } else {
            int bc;
            Integer n = (Integer) v.getTag();
            if(n != null) {
                LinearLayout ll = (LinearLayout) v.getParent();
                // Example: with four items, tapping item 2 gives bc = 2, finishing the current
                // activity and its parent; tapping the root frame gives bc = 4.
                bc = ll.getChildCount() - n;
            } else {
                FrameLayout fl = (FrameLayout) v.getParent();
                HorizontalScrollView sv = (HorizontalScrollView) fl.getChildAt(1);
                LinearLayout ll = (LinearLayout) sv.getChildAt(0);
                bc = ll.getChildCount();
            }
            CoreActivity cur = core.main;
            for(int i=0; i<bc; i++) {
                cur.finish();
                cur = cur.parent;
            }
        }
    }

    public void onShow(View view) {
        // An index of 0 or -1 never scrolls.
        if(index > 0) {
            FrameLayout fl = (FrameLayout)view;
            HorizontalScrollView sv = (HorizontalScrollView)fl.getChildAt(1);
            LinearLayout ll = (LinearLayout) sv.getChildAt(0);
            int w = sv.getWidth();
            if(entry != null && index != ll.getChildCount() - 1) {
                int x = ll.getChildAt(index).getRight();
                // Scrolls just far enough to put the selected item's right edge at the strip's
                // right edge, e.g. right 450 in a 300-wide strip scrolls to 150.
                if(x > w) sv.scrollTo(x - w, 0);
            } else {
                int w2 = ll.getWidth();
                if (w2 > w) sv.scrollTo(w2 - w, 0);
            }
        }
    }

    private void closeChildren() {
        // Walks the parent chain from the activity that getActivity(-1) returns, finishing each
        // one until it reaches this view's own activity.
        CoreActivity cur = core.main, aim = CoreActivity.getActivity(-1);
        while(aim != null && aim != cur) {
            aim.finish();
            aim = aim.parent;
        }
    }

    public void onMessage(View view, String data, String target) {
        // A targeted message is forwarded to the parent activity's layout and is dropped when
        // there is no parent.
        if(target != null) {
            CoreActivity cur = core.main;
            if(cur.parent != null) {
                cur.parent.getBaseLayout().post(data, target);
            }
        } else if("active".equals(data)) {
            closeChildren();
        } else if("close".equals(data)) {
            closeChildren();
            core.main.finish();
        } else if(data != null && data.startsWith("text\t") && index != -1) {
            FrameLayout fl = (FrameLayout)view;
            HorizontalScrollView sv = (HorizontalScrollView)fl.getChildAt(1);
            LinearLayout ll = (LinearLayout) sv.getChildAt(0);

            fl = (FrameLayout) ll.getChildAt(index);
            TextView tv = (TextView) fl.getChildAt(1);
            // substring(5) strips the five-character "text\t" prefix, so "text\tHome" renames the
            // selected item to Home.
            tv.setText(data.substring(5));
        }
    }
}
