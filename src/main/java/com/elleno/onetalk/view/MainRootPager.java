/*
 * Bottom paged tab bar. A strip of BoxTextView tabs (tabsList) is paired index by index with
 * MainRootWrap pages in the PagerWrap's linear layout, and with the page URLs in urlsList. Pages
 * load lazily on first selection. A switch restyles the tabs, suspends the old page, activates the
 * new one and scrolls the strip so the selected tab is visible. setTabsData rebuilds tabs, pages
 * and URLs from JSON, reusing pages whose URL ends in "?id". A pager can stand in for the
 * activity's top pager, copy that pager's tab data once it is sized, and restore it on destroy.
 * The tabs list, URLs, colours and text sizes must be set, and load() run, before tabs are clicked
 * or updated.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.BoxTextView;
import com.elleno.view.OnPagerEvent;
import com.elleno.view.PagerWrap;
import com.elleno.view.WebRootPager;

//! 底层分页标签

public class MainRootPager extends WebRootPager implements View.OnClickListener, OnPagerEvent {

    public MainRootPager(Context context) {
        super(context);
    }

    public MainRootPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainRootPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Pixel offset applied by load(), so it must be set before load() is called.
     */
    private int topMargin = 0;

    public void setTopMargin(int topMargin) { this.topMargin = topMargin; }

    public void load()
    {
        // Builds the root pager at full size below topMargin and registers this object as the
        // PagerWrap's event listener.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.topMargin = topMargin;
        setRootPager(params);
        getPagerWrap().setPagerEvent(this);
    }

    private LinearLayout tabsList;
    /** 需要渲染的页面列表 */
    private String[] urlsList;

    /**
     * Normal and selected tab styling; the text sizes are applied in pixels.
     */
    private int colorNormal;
    private int colorSelect;
    private float textSizeNormal;
    private float textSizeSelect;

    private void adjustTabArea(View nowTab)
    {
        // Needs tabsList inside a HorizontalScrollView. The strip scrolls as little as possible to
        // show the tab: with width 300 and scrollX 100 the visible range is 100 to 400, so a tab
        // spanning 350 to 480 scrolls to 480 - 300 = 180.
        HorizontalScrollView sv = (HorizontalScrollView) tabsList.getParent();

        int vw = sv.getRight() - sv.getLeft();
        int vl = sv.getScrollX(); // TabsLeft
        int vr = vl + vw;

        if (nowTab.getLeft() < vl)
            sv.scrollTo(nowTab.getLeft(), 0);
        else if (nowTab.getRight() > vr)
            sv.scrollTo(nowTab.getRight() - vw, 0);
    }

    @Override
    public void onClick(View view)
    {
        // Image buttons are not tabs. The one tagged "close" finishes the activity from
        // getActivity(-1); any other is passed to the active page.
        if (view instanceof ImageView) {
            if (TextUtils.equals("close", String.valueOf(view.getTag())))
                CoreActivity.getActivity(-1).finish();
            else {
                MainRootWrap rwrap = (MainRootWrap) getPagerWrap().getActivePager();
                if (rwrap != null)
                    rwrap.onClick(view);
            }
            return;
        }
        int what = tabsList.indexOfChild(view), old = getPagerWrap().getActiveIndex();
        // Clicking the selected tab again sends EVENT_CLICK_PAGER_TAB to its page instead of switching.
        if (what == old) { // 双击已经选中的tab项
            MainRootWrap rwrap = (MainRootWrap) getPagerWrap().getActivePager();
            if (rwrap != null)
                rwrap.eval(MainRootWrap.EVENT_CLICK_PAGER_TAB);
            return;
        }

        onPagerChanged(what, old);
        getPagerWrap().scrollToPager(what);
        adjustTabArea(view);
    }

    @Override
    public void onPagerChanged(int newPager, int oldPager)
    {
        // getChildAt returns null for an index out of range, such as -1 when no tab was active, so
        // that restyle is skipped.
        BoxTextView tv = (BoxTextView) tabsList.getChildAt(oldPager);
        if (tv != null) {
            tv.setTextColor(colorNormal);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
        }
        tv = (BoxTextView) tabsList.getChildAt(newPager);
        if (tv != null) {
            tv.setTextColor(colorSelect);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSelect);
            adjustTabArea(tv);
        }

        // The old page is only told to hide (EVENT_SUSPEND_VIEW) if it has loaded. The new one is loaded lazily or
        // resumed (EVENT_ACTIVATE_VIEW).
        hide(oldPager);
        load(newPager);
    }

    private void hide(int idx)
    {
        PagerWrap pwrap = getPagerWrap();
        MainRootWrap rwrap = (MainRootWrap) pwrap.linear.getChildAt(idx);
        // Only a page whose web view exists has anything to suspend.
        if (rwrap != null && rwrap.getWebRootView() != null)
            rwrap.eval(MainRootWrap.EVENT_SUSPEND_VIEW);
    }

    private void load(int idx)
    {
        PagerWrap pwrap = getPagerWrap();
        MainRootWrap rwrap = (MainRootWrap) pwrap.linear.getChildAt(idx);
        if (rwrap != null)
            load(idx, rwrap);
    }

    private void load(int idx, MainRootWrap rwrap)
    {
        // On first selection the page loads its URL from urlsList, resolved against home, if one
        // exists; later selections only reactivate it. Both paths record the page's home URL with
        // MainTabsClick.
        if (rwrap.getWebRootView() == null) {
            if (urlsList != null && urlsList.length > idx && urlsList[idx] != null) {
                rwrap.load(getUrl(urlsList[idx]));
                MainTabsClick.setCurrentPage(rwrap.getWebRootView().homeUrl);
            }
        } else {
            rwrap.eval(MainRootWrap.EVENT_ACTIVATE_VIEW);
            MainTabsClick.setCurrentPage(rwrap.getWebRootView().homeUrl);
        }
    }

    private String getUrl(String url)
    {
        // Requires the context to be a CoreActivity whose settings are a CoreInfo.
        CoreInfo info = (CoreInfo) ((CoreActivity) getContext()).getSetting();
        return info.getAbsUrlWithHome(url);
    }

    /**
     * Clone of the last data applied by setTabsData; a pager standing in for this one reads it in
     * onShow.
     */
    private JsonModal tabsData;

    public JsonModal getTabsData() { return tabsData; }

    /**
     * Tabs match by a URL suffix equal to "?" and the id, searched from idx onward so earlier placed tabs
     * are not moved again.
     */
    private int findTab(int idx, String id) {
        for (int i = idx; i < urlsList.length; i++) {
            // For example, id "news" matches "list?news" but not "list?news2".
            if (urlsList[i] != null && urlsList[i].endsWith("?" + id))
                return i;
        }
        return -1;
    }

    /**
     * Swaps the pages and URLs at a and b, but not the tabs, whose titles setTabsData sets by
     * index. The higher index is removed first so the lower one stays valid. With pages P0 to P3
     * and a=1, b=3, the order becomes P0, P3, P2, P1.
     */
    private void switchTab(int a, int b) {
        if (a > b) {
            int c = a; a = b; b = c;
        }
        View vb = pagerWrap.linear.getChildAt(b);
        pagerWrap.linear.removeViewAt(b);
        View va = pagerWrap.linear.getChildAt(a);
        pagerWrap.linear.removeViewAt(a);
        pagerWrap.linear.addView(vb, a);
        pagerWrap.linear.addView(va, b);
        String sa = urlsList[a];
        urlsList[a] = urlsList[b];
        urlsList[b] = sa;
    }

    public void setTabsData(final String url, final JsonModal data)
    {
        // Each data entry i supplies a title and an id. Its tab is reused or created, and its page
        // is found by the "?id" suffix at index i or later and swapped into place. Otherwise a new
        // page with URL url?id is appended and swapped into place. Items past the data length are
        // then dropped.
        TaskDispatcher.postIfNot(new Runnable() {
            @Override
            public void run()
            {
                if (pagerWrap == null || pagerWrap.linear == null) return;
                int len = data.length();
                CoreActivity main = (CoreActivity) getContext();
                MainRootWrap rwn = (MainRootWrap) pagerWrap.linear.getChildAt(0);
                BoxTextView tvn = (BoxTextView) tabsList.getChildAt(0);
                BoxTextView tv;
                for (int i = 0; i < len; i++) {
                    // ofModal enters entry i, and the pop at the end of the loop leaves it.
                    data.ofModal(i);

                    if (i < tabsList.getChildCount()) {
                        tv = (BoxTextView) tabsList.getChildAt(i);
                        tv.setTextColor(colorNormal);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
                        tv.setText(data.optString("title"));
                    } else {
                        // New tabs copy padding, gravity and layout params from tab 0, so tab 0
                        // must already exist.
                        tv = new BoxTextView(main);
                        tv.setPadding(tvn.getPaddingLeft(), 0, tvn.getPaddingRight(), 0);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeNormal);
                        tv.setGravity(tvn.getGravity());

                        tv.setTextColor(colorNormal);
                        tv.setText(data.optString("title"));
                        tv.setOnClickListener(MainRootPager.this);
                        tabsList.addView(tv, tvn.getLayoutParams());
                    }

                    boolean exists = false;
                    if (i < pagerWrap.linear.getChildCount()) {
                        int j = findTab(i, data.optString("id"));
                        if (j != -1) {
                            exists = true;
                            if (j != i)
                                switchTab(i, j);
                        }
                    }
                    if (!exists) {
                        // With URLs [a?x, a?y] and ids [y, z]: entry 0 swaps y to the front,
                        // giving [a?y, a?x]. Entry 1 appends u?z and swaps it to index 1, giving
                        // [a?y, u?z, a?x]. The trim below then destroys the x page and leaves
                        // [a?y, u?z].
                        MainRootWrap rw = new MainRootWrap(main);
                        // New pages share page 0's entry.
                        rw.setEntry(rwn.getEntry());
                        pagerWrap.linear.addView(rw, pagerWrap.getPagerWidth(), FrameLayout.LayoutParams.MATCH_PARENT);
                        String[] ua = new String[urlsList.length + 1];
                        System.arraycopy(urlsList, 0, ua, 0, urlsList.length);
                        urlsList = ua;
                        urlsList[urlsList.length - 1] = url + "?" + data.optString("id");
                        if (i < urlsList.length - 1)
                            switchTab(i, urlsList.length - 1);
                    }

                    data.pop();
                }

                if (len < tabsList.getChildCount())
                    tabsList.removeViews(len, tabsList.getChildCount() - len);
                if (len < pagerWrap.linear.getChildCount()) {
                    // Surplus pages are removed from the end and destroyed after removal.
                    while (len < pagerWrap.linear.getChildCount()) {
                        int position = pagerWrap.linear.getChildCount() - 1;
                        MainRootWrap rw = (MainRootWrap) pagerWrap.linear.getChildAt(position);

                        pagerWrap.linear.removeViewAt(position);
                        rw.destroy();
                    }
                }
                if (len < urlsList.length) {
                    String[] ua = new String[len];
                    System.arraycopy(urlsList, 0, ua, 0, len);
                    urlsList = ua;
                }

                data.pop();
                tabsData = data.clone();
                // After a rebuild, tab 0 is shown as selected and the pager returns to its start.
                tv = (BoxTextView) tabsList.getChildAt(0);
                tv.setTextColor(colorSelect);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSelect);
                pagerWrap.scrollTo(0, 0);

                // Page 0 is focused and loaded only while this pager is visible.
                if (getVisibility() == View.VISIBLE) {
                    MainRootWrap rw = (MainRootWrap) pagerWrap.linear.getChildAt(0);
                    if (rw.getWebRootView() != null)
                        rw.getWebRootView().requestFocus();
                    load(0, rw);
                }

                // A replaced top pager mirrors the same tab data.
                if (topWrap != null)
                    topWrap.setTabsData(url, data);
            }
        });
    }

    /**
     * Goes through performClick so a selection takes the same path as a tap; indices at or past
     * the tab count are ignored.
     */
    public void activateTab(int select) {
        if (select < tabsList.getChildCount()) {
            BoxTextView tv = (BoxTextView) tabsList.getChildAt(select);
            tv.performClick();
        }
    }

    /**
     * The activity's previous top pager while this one stands in for it; null otherwise.
     */
    private MainRootPager topWrap;

    public void saveTopWrap()
    {      // 记住原有的顶层分页，并以本分页替代
        CoreInfo info = (CoreInfo) ((CoreActivity) getContext()).getSetting();
        // Replaces the wrap only once, and only when the current one is a MainRootPager.
        if (topWrap == null && info.getPagerTag().getWrap() instanceof MainRootPager)
        {
            topWrap = (MainRootPager) info.getPagerTag().getWrap();
            info.getPagerTag().setWrap(this);
        }
    }

    /**
     * Loads the active page if it has no web view yet, then copies the tabs from topWrap, which
     * must be set.
     */
    public void onShow() {
        PagerWrap pwrap = getPagerWrap();
        if (pwrap != null) {
            int idx = pwrap.getActiveIndex();
            if (idx != -1) {
                MainRootWrap rwrap = (MainRootWrap) pwrap.linear.getChildAt(idx);
                if (rwrap.getWebRootView() == null) {
                    String[] urls = getUrlsList();
                    if (urls != null && urls.length > idx && urls[idx] != null)
                        rwrap.load(getUrl(urls[idx]));
                }
            }
        }

        setTabsData(urlsList[1], topWrap.getTabsData());
        setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int ow, final int oh)
    {
        super.onSizeChanged(w, h, ow, oh);
        // A change from size 0x0 is the first layout. onShow is posted to run later rather than
        // inline during the size change.
        if (oh == 0 && ow == 0 && topWrap != null) {
            TaskDispatcher.postReflex(this, "onShow");
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Gives the top pager slot back to the pager that was replaced.
        if (topWrap != null) {
            CoreInfo info = (CoreInfo) ((CoreActivity) getContext()).getSetting();
            info.getPagerTag().setWrap(topWrap);
            topWrap = null;
        }
    }

    public void setTabsList(LinearLayout tabsList) {
        this.tabsList = tabsList;
    }

    public String[] getUrlsList() {
        return urlsList;
    }

    public void setUrlsList(String[] urlsList) {
        this.urlsList = urlsList;
    }

    public void setColorNormal(int colorNormal) {
        this.colorNormal = colorNormal;
    }

    public void setColorSelect(int colorSelect) {
        this.colorSelect = colorSelect;
    }

    public void setTextSizeNormal(float textSizeNormal) {
        this.textSizeNormal = textSizeNormal;
    }

    public void setTextSizeSelect(float textSizeSelect) {
        this.textSizeSelect = textSizeSelect;
    }
}
