/*
 * Lays out a horizontally paged set of web pages, one MainRootWrap per tab, with an optional
 * native tab strip above it. load reads the JSON config, turns tabsLink into absolute URLs and
 * builds either the tab strip with its pages (createTabList) or just the pages (createDefault);
 * only the selected page loads at once. The others load lazily through load(int) when
 * onPagerChanged reports a switch, whether it came from a tab tap, a swipe or a message. Without a
 * tab strip, page changes are broadcast to the tabsTarget names and index messages from them move
 * the pager, so an outside tab bar and the pager stay in step.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elleno.app.CoreActivity;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.view.BoxTextView;
import com.elleno.view.ButtonColor;
import com.elleno.view.CascadeStyle;
import com.elleno.view.OnPagerEvent;
import com.elleno.view.PagerWrap;
import com.elleno.view.WebCoreMock;
import com.elleno.view.WebQuickView;
import com.elleno.view.WebRootPager;
import com.elleno.view.WebRootView;

/**
 * 根包装辅助组件
 */
public class AuxiRootPager extends WebRootPager implements OnPagerEvent, View.OnClickListener {

    private CoreActivity main;

    /**
     * Comma-separated target names that receive the page index on each change; the tabsTarget
     * branches only run when no tab strip was built.
     */
    private String tabsTarget;
    private String tabsRegex;
    /**
     * Bit mask over page indexes; a set bit makes that page load with its index, tabsTarget and
     * tabsLayout as extra arguments.
     */
    private int tabsLoaded;
    private String tabsLayout;

    /**
     * Absolute URL for each page index; null entries are skipped and such pages never load.
     */
    private String urls[];
    /**
     * Native tab strip whose child index equals the page index; null when tabsName is not a nested
     * value.
     */
    private LinearLayout tabsList;

    public AuxiRootPager(Context context) {
        super(context);
    }

    public AuxiRootPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AuxiRootPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void load(WebQuickView view, JsonModal json) {
        main = view.main;
        final String entry = json.optString("entry");

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The top margin pushes the pager down, and the tab strip is later given exactly this
        // height.
        lp.topMargin = WebCoreMock.getGlobalSize(json.optInt("topMargin"));
        setRootPager(lp);
        getPagerWrap().setPagerEvent(this);
        if (json.optBoolean("lockScroll")) {
            getPagerWrap().setLockScroll(1);
        }

        // Relative links are resolved against the hosting view's URL.
        urls = (String[]) LangUtil.toArray(json.getJsonArray("tabsLink"), String.class);
        for (int i=0; i<urls.length; i++) {
            if (urls[i] == null) continue;
            urls[i] = view.getAbsoluteUrl(urls[i]);
        }

        final int select = json.optInt("select");
        // When asModal finds tabsName, the titles come from json.toArray() and json.pop() follows;
        // otherwise tabsName is read as a string of target names.
        if (json.asModal("tabsName") != null) {
            String names[] = (String[]) LangUtil.toArray(json.toArray(), String.class);
            tabsList = new LinearLayout(view.main);
            createTabList(view, names, entry, select);
            // Width -1 fills the row and the height equals the top margin, so the strip sits in
            // the space left above the pager.
            addView(tabsList, -1, lp.topMargin);
            json.pop();
        } else {
            tabsTarget = json.optString("tabsName");
            tabsRegex = json.optString("tabsRegex");
            tabsLoaded = json.optInt("tabsLoaded");
            tabsLayout = json.optString("tabsLayout");
            if (tabsTarget != null) {
                createDefault(view, entry, json.optInt("select"));
            }
        }
    }

    /**
     * Loads a page the first time it is shown; an index with no page or no URL is ignored, and a
     * page that already has a web view is left untouched.
     */
    private void load(int idx) {
        PagerWrap wrap = getPagerWrap();
        MainRootWrap root = (MainRootWrap) wrap.linear.getChildAt(idx);
        if (root == null) return;
        if (root.getWebRootView() == null) { // 延时加载页面
            if (urls != null && urls.length > idx && urls[idx] != null) {
                // With tabsLoaded 5 (binary 101), pages 0 and 2 get the extended load and page 1
                // the plain one.
                if (tabsLoaded > 0 && (tabsLoaded & (1 << idx)) != 0) {
                    root.load(urls[idx], String.valueOf(idx), tabsTarget, tabsLayout);
                } else {
                    root.load(urls[idx]);
                }
            }
        }
    }

    /**
     * Adds one equal-weight cell and one full-screen-width page per title, so cell i and page i
     * share an index; the selected cell gets the highlight colours and only the selected page
     * loads now.
     */
    private void createTabList(WebQuickView view, String[] names, String entry, int select) {
        final int ts = WebCoreMock.getGlobalSize(14);
        final int bs = WebCoreMock.getGlobalSize(1);
        final int w = main.getScreenWidth();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        for (int i=0; i<names.length; i++) {
            BoxTextView cell = new BoxTextView(main);
            CascadeStyle cs = new CascadeStyle();
            if (i == select) {
                cs.setBorderBottom(bs, 0xff1C82D3);
                cell.setTextColor(0xff1C82D3);
            } else {
                cs.setBorderBottom(bs, 0xffdddddd);
                cell.setTextColor(0xff222222);
            }
            cell.setCascadeStyle(cs);
            cell.setText(names[i]);
            cell.setGravity(Gravity.CENTER);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
            cell.setOnClickListener(this);
            AppUtil.setBackgroundDrawable(cell, new ButtonColor(0xffffffff, 0xfff3f3f3));
            tabsList.addView(cell, lp);

            MainRootWrap root = new MainRootWrap(main);
            root.setEntry(entry); // 设置入口参数
            if (i == select) {
                root.load(view); // 当前页面
            }
            getPagerWrap().linear.addView(root,
                    w, LinearLayout.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Creates one page per URL; with no tab strip, switching is driven by swipes and messages.
     */
    private void createDefault(WebQuickView view, String entry, int select) {
        final int w = main.getScreenWidth();
        for (int i=0; i<urls.length; i++) {
            MainRootWrap root = new MainRootWrap(main);
            root.setEntry(entry); // 设置入口参数
            if (i == select) {
                root.load(view); // 当前页面
            }
            getPagerWrap().linear.addView(root,
                    w, LinearLayout.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onClick(View v) {
        // The tapped cell's index in the strip is the page to show.
        int newPage = tabsList.indexOfChild(v);
        int oldPage = getPagerWrap().getActiveIndex();
        // Tapping the active tab reloads that page with eval(EVENT_CLICK_PAGER_TAB) instead of switching.
        if (newPage == oldPage) {
            // 当前页刷新，其他不改变
            MainRootWrap root = (MainRootWrap) getPagerWrap().getActivePager();
            if (root != null) root.eval(MainRootWrap.EVENT_CLICK_PAGER_TAB);
        } else {
            // Called directly so the tab colours update and the target page loads before the
            // scroll starts.
            onPagerChanged(newPage, oldPage);
            getPagerWrap().scrollToPager(newPage);
        }
    }

    @Override
    public void onPagerChanged(int newPager, int oldPager) {
        // Moves the highlight from the old cell to the new one; the null checks cover indexes with
        // no cell.
        if (tabsList != null) {
            BoxTextView old = (BoxTextView) tabsList.getChildAt(oldPager);
            if (old != null) {
                old.setTextColor(0xff222222);
                old.getCascadeStyle().setBorderBottomColor(0xffdddddd);
            }
            BoxTextView cell = (BoxTextView) tabsList.getChildAt(newPager);
            if (cell != null) {
                cell.setTextColor(0xff1C82D3);
                cell.getCascadeStyle().setBorderBottomColor(0xff1C82D3);
            }
        } else if (tabsTarget != null) {
            String data = String.valueOf(newPager);
            postAll(main, data, tabsTarget);
        }
        // Runs on every switch, so each page is loaded on its first visit.
        load(newPager); // 加载页面
    }

    @Override
    public void onMessage(View root, String data, String target) {
        // "reset" focuses the active page and, given non-empty data and a loaded web view, reloads
        // it at its URL after replacing each tabsRegex match with data; with regex "type=\\d+" and
        // data "type=5", ".../list?type=1" becomes ".../list?type=5"; data is a replaceAll
        // replacement, so "$" and "\" in it are special.
        if ("reset".equals(target)) { // 重新定位当前页
            MainRootWrap cur = (MainRootWrap) pagerWrap.getActivePager();
            cur.requestFocus();
            if (LangUtil.hasLength(data)) {
                WebRootView webView = cur.getWebRootView();
                if (webView == null || !webView.isLoaded) return;
                int idx = pagerWrap.getActiveIndex();
                String url = urls[idx];
                if (tabsRegex != null) url = url.replaceAll(tabsRegex, data);
                webView.loadUrl(url);
            }
        }else if (target == null && tabsTarget != null) {
            int newPager = Integer.parseInt(data);
            int oldPage = getPagerWrap().getActiveIndex();
            if (newPager == oldPage) {
                // 当前页刷新，其他不改变
                MainRootWrap cur = (MainRootWrap) getPagerWrap().getActivePager();
                if (cur != null) cur.eval(MainRootWrap.EVENT_CLICK_PAGER_TAB);
            } else {
                load(newPager);
                getPagerWrap().scrollToPager(newPager);
            }
        } else super.onMessage(root, data, target);
    }

    /**
     * Posts the same data to each comma-separated name in turn; "a,b" posts to "a" and then to
     * "b".
     */
    public static void postAll(CoreActivity main, String data, String target) {
        String[] names = target.split(",");
        for (String name : names) {
            main.baseLayout.post(data, name);
        }
    }
}
