package com.elleno.onetalk.view;

import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TagInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.LogoutTask;
import com.elleno.social.NoticeUtil;
import com.elleno.stat.UMUtil;
import com.elleno.util.BadgeUtil;
import com.elleno.util.Logger;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.PagerWrap;
import com.elleno.view.WebRootWrap;

/**
 * Tabs组件的控制器，负责Tab的切换、气泡计数和对应视图的加载。
 * Tabs导航组中每个Tab(FrameLayout)的子视图依次为：
 * Tab文字(TextView)、Tab图标(ImageView)，以及气泡提示。
 */
public class MainTabsClick implements View.OnClickListener,
        CoreFree, AuxiPost, View.OnLongClickListener, DialogInterface.OnClickListener {
    public static final String TAG_BUBBLE = "bubble";

    private CoreActivity main;
    private LinearLayout tabsList;
    private TagInfo selected;
    private int colorNormal;
    private int colorSelect;
    public MainTabsClick(CoreActivity main, LinearLayout tabsList) {
        this.main = main;
        this.tabsList = tabsList;
    }

    public void onClick(View v) {
        TagInfo tag = (TagInfo) v.getTag();
        // A tab that is already selected is not switched again; its page only gets
        // EVENT_CLICK_BASE_TAB and nothing else changes.
        if (tag.equals(selected)) {
            //选中栏再次被点击时通知页面
            WebRootWrap rw = selected.getWrap();
            if (rw instanceof MainRootWrap) {
                MainRootWrap mw = (MainRootWrap) rw;
                mw.eval(MainRootWrap.EVENT_CLICK_BASE_TAB);
            }
            else if (rw instanceof MainRootPager) {
                PagerWrap pa = ((MainRootPager)rw).getPagerWrap();
                if (pa != null) {
                    MainRootWrap mw = (MainRootWrap)pa.getActivePager();
                    if (mw != null) {
                        mw.eval(MainRootWrap.EVENT_CLICK_BASE_TAB);
                    }
                }
            }
            return;
        }

        FrameLayout textAndIcon;
        ImageView hovering;
        TextView caption;

        // The previous tab is looked up by its TagInfo tag; selected must be non-null here because
        // getWrap is called on it further down.
        textAndIcon = tabsList.findViewWithTag(selected);
        if (textAndIcon != null) {
            caption = (TextView) textAndIcon.getChildAt(0);
            caption.setTextColor(colorNormal);
            hovering = (ImageView)textAndIcon.getChildAt(1);
            selected.useBestIcon(hovering, 0);
        }

        textAndIcon = tabsList.findViewWithTag(tag);
        if (textAndIcon != null) {
            caption = (TextView) textAndIcon.getChildAt(0);
            caption.setTextColor(colorSelect);
            hovering = (ImageView)textAndIcon.getChildAt(1);
            tag.useBestIcon(hovering, 1);
        }

        //隐藏原Tab的视图，显示新Tab的视图，并触发事件
        WebRootWrap prevWrap = selected.getWrap();
        if (prevWrap != null) {
            prevWrap.setVisibility(View.INVISIBLE);
            if (prevWrap instanceof MainRootWrap && prevWrap.getWebRootView() != null) {
                ((MainRootWrap)prevWrap).eval(MainRootWrap.EVENT_SUSPEND_VIEW);
            }
        }
        WebRootWrap nextWrap = tag.getWrap();
        if (nextWrap != null) {
            nextWrap.setVisibility(View.VISIBLE);
            if (nextWrap instanceof MainRootWrap) {
                MainRootWrap mw = (MainRootWrap)nextWrap;
                // A MainRootWrap is loaded lazily on its first selection; later selections just
                // send EVENT_ACTIVATE_VIEW.
                if (mw.getWebRootView() == null) {
                    String url = tag.getUrl();
                    if (url != null) {
                        mw.load(getUrl(url));
                        // Reporting the page to analytics closes the previous page before starting
                        // this one.
                        setCurrentPage(mw.getWebRootView().homeUrl);
                    }
                }
                else {
                    mw.eval(MainRootWrap.EVENT_ACTIVATE_VIEW);
                    setCurrentPage(mw.getWebRootView().homeUrl);
                }
            }
            else if (nextWrap instanceof MainRootPager) {
                PagerWrap pa = ((MainRootPager)nextWrap).getPagerWrap();
                if (pa != null) {
                    int idx = pa.getActiveIndex();
                    // An index of -1 means the pager has no active page, so nothing is loaded or
                    // activated.
                    if (idx != -1) {
                        MainRootWrap mw = (MainRootWrap) pa.linear.getChildAt(idx);
                        if (mw.getWebRootView() == null) {
                            String[] ua = ((MainRootPager)nextWrap).getUrlsList();
                            // The URL list may be shorter than the page count; a missing entry
                            // leaves the page unloaded.
                            if (ua != null && ua.length > idx && ua[idx] != null) {
                                mw.load(getUrl(ua[idx]));
                                setCurrentPage(mw.getWebRootView().homeUrl);
                            }
                        }
                        else {
                            mw.eval(MainRootWrap.EVENT_ACTIVATE_VIEW);
                            setCurrentPage(mw.getWebRootView().homeUrl);
                        }
                    }
                }
            }
        }

        // selected is updated only after the old and new views have been swapped, so the code
        // above still sees the previous tab.
        selected = tag;
    }

    /**
     * 激活当前可见Tab的根视图
     * @param main 当前的Activity
     */
    public static void wakenRootWrap(CoreActivity main) {
        CoreInfo info = (CoreInfo) main.getSetting();
        if (info == null) {
            return;
        }
        TagInfo[] tags = info.getTagInfo();
        if (tags == null) {
            return;
        }
        for (TagInfo tab : tags) {
            WebRootWrap rw = tab.getWrap();
            // The loop stops at the first tab without a wrap, so tabs after it are never checked.
            if (rw == null) {
                return;
            }
            else if (rw.getVisibility() == View.VISIBLE) {
                if (rw instanceof MainRootWrap) {
                    MainRootWrap mw = (MainRootWrap) rw;
                    mw.eval(MainRootWrap.EVENT_ACTIVATE_VIEW);
                }
                else if (rw instanceof MainRootPager) {
                    PagerWrap pa = ((MainRootPager)rw).getPagerWrap();
                    if (pa == null) {
                        return;
                    }
                    int idx = pa.getActiveIndex();
                    if (idx != -1) {
                        MainRootWrap mw = (MainRootWrap) pa.linear.getChildAt(idx);
                        mw.eval(MainRootWrap.EVENT_ACTIVATE_VIEW);
                    }
                }
                // Only the first visible tab is handled.
                return;
            }
        }
    }

    /**
     * 重置当前可见Tab的根视图
     * @param main 当前的Activity
     */
    public static void resetRootWrap(CoreActivity main) {
        CoreInfo info = (CoreInfo) main.getSetting();
        // Unlike wakenRootWrap, this does not check for a null setting.
        TagInfo[] tags = info.getTagInfo();
        if (tags == null) {
            return;
        }
        for (TagInfo tab : tags) {
            WebRootWrap rw = tab.getWrap();
            if (rw == null) {
                return;
            }
            if (rw.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (rw instanceof MainRootWrap) {
                MainRootWrap mw = (MainRootWrap) rw;
                // A tab that was never loaded stays unloaded; resetting does not force its first
                // load.
                if (mw.getWebRootView() == null) {
                    return;
                }
                //有url则加载url，否则什么都不做
                mw.removeMainView();
                String url = tab.getUrl();
                if (url != null) {
                    url = info.getAbsUrlWithHome(url);
                    mw.load(url);
                }
            }
            else if (rw instanceof MainRootPager) {
                PagerWrap pa = ((MainRootPager)rw).getPagerWrap();
                if (pa == null) {
                    return;
                }
                int idx = pa.getActiveIndex();
                if (idx == -1) {
                    return;
                }
                MainRootWrap mw = (MainRootWrap) pa.linear.getChildAt(idx);
                if (mw.getWebRootView() == null) {
                    return;
                }
                mw.removeMainView();
                String[] ua = ((MainRootPager)rw).getUrlsList();
                if (ua != null && ua.length > idx && ua[idx] != null) {
                    String url = info.getAbsUrlWithHome(ua[idx]);
                    mw.load(url);
                }
            }
            return;
        }
    }

    private static String CURRENT_PAGE = null;
    public static void setCurrentPage(String key) {
        if (key == null) {
            CURRENT_PAGE = null;
            return;
        }
        // Switching pages ends the analytics page and session of the old key before starting the
        // new one; a null key clears it without closing.
        if (CURRENT_PAGE != null) {
            closeCurrentPage();
        }
        CURRENT_PAGE = key;
        startCurrentPage();
    }

    public static void startCurrentPage() {
        if (CURRENT_PAGE != null) {
            UMUtil.startPage(CURRENT_PAGE);
            UMUtil.resumeSession();
        }
    }

    public static void closeCurrentPage() {
        if (CURRENT_PAGE != null) {
            UMUtil.closePage(CURRENT_PAGE);
            UMUtil.pauseSession();
        }
    }

    private String getUrl(String url) {
        CoreInfo info = (CoreInfo) main.getSetting();
        return info.getAbsUrlWithHome(url);
    }

    //target为tab时切换Tab；否则更新气泡计数：target为空是根气泡，否则为指定气泡
    //数据格式：data为整数，否则输出到日志
    public void onMessage(View view, String data, String target) {
        Integer index;
        FrameLayout textAndIcon;
        // Data must be an optional minus sign followed by digits; anything else is logged as a
        // warning and ignored.
        if (data == null || !data.matches("-?\\d+")) {
            main.log.d("wrong data to tabs: " + data, Logger.LEVEL_WARN);
            return;
        }
        if ("tab".equals(target)) {
            // "-1" means return to the default tab: tags[0].getShow() gives its index, or tab 0 is
            // used when none is set, and nothing happens if the current home already matches.
            if ("-1".equals(data)) {
                CoreInfo info = (CoreInfo) main.getSetting();
                if (info == null) {
                    return;
                }
                TagInfo[] tags = info.getTagInfo();
                // tags is assumed non-null and non-empty here.
                index = tags[0].getHome();
                Integer defIdx = tags[0].getShow();
                if (defIdx == null || defIdx == -1) {
                    if (index != null && index != 0) {
                        index = 0;
                    }
                    else {
                        return;
                    }
                }
                else if (index != null && index.equals(defIdx)) {
                    return;
                }
                else {
                    index = defIdx;
                }
            }
            else {
                index = Integer.parseInt(data);
            }
            // An out-of-range index gives a null child and is ignored.
            textAndIcon = (FrameLayout)tabsList.getChildAt(index);
            if (textAndIcon == null) {
                return;
            }
            if (!textAndIcon.getTag().equals(selected)) {
                onClick(textAndIcon);
            }
            return;
        }
        View bub = view.findViewWithTag(target == null ? TAG_BUBBLE : target);
        if (bub == null) {
            return;
        }
        int count = Integer.parseInt(data);
        if (target == null) { //全局消息
            // For the global bubble a negative count is added to IM_UNREAD and clamped at 0, so 5
            // with -2 gives 3; zero or more replaces it.
            if (count < 0) { //负数为增量，否则直接替换
                NoticeUtil.IM_UNREAD += count;
                if (NoticeUtil.IM_UNREAD < 0) {
                    NoticeUtil.IM_UNREAD = 0;
                }
                count = NoticeUtil.IM_UNREAD;
            }
            else {
                NoticeUtil.IM_UNREAD = count;
            }
        }
        else if (count < 0) {
            // For a named bubble -1 restores the stored count, -2 clears it, and other negatives
            // add count+2, so -5 on a stored 7 gives 4 and results of 0 or less are removed.
            if (count == -1) {
                CoreInfo info = (CoreInfo) main.getSetting();
                if (info == null) {
                    return;
                }
                //还原数据，而不修改值
                count = main.getUserPref(info.getUid()).getInt(target, 0);
            }
            else if (count == -2) {
                CoreInfo info = (CoreInfo) main.getSetting();
                if (info == null) {
                    return;
                }
                //复位数据
                count = main.getUserPref(info.getUid()).getInt(target, 0);
                if (count > 0) {
                    main.getUserEdit(info.getUid()).remove(target).commit();
                    count = 0;
                }
            }
            else {
                //按(count+2)的增量修改原值，结果不大于0则删除
                CoreInfo info = (CoreInfo) main.getSetting();
                if (info == null) {
                    return;
                }
                int oldCount = main.getUserPref(info.getUid()).getInt(target, 0);
                // With no stored count a decrement leaves the bubble hidden and stores nothing.
                if (oldCount > 0) {
                    count += oldCount + 2;
                    if (count > 0) {
                        main.getUserEdit(info.getUid()).putInt(target, count).commit();
                    }
                    else {
                        main.getUserEdit(info.getUid()).remove(target).commit();
                        count = 0;
                    }
                }
                else {
                    count = 0;
                }
            }
        }
        if (count == 0) { //隐藏
            if (bub.getVisibility() != View.INVISIBLE) {
                bub.setVisibility(View.INVISIBLE);
            }
        }
        else {
            if (bub instanceof TextView) {
                TextView tv = (TextView)bub;
                // Counts above 99 are shown as "99+" while the full value is kept.
                tv.setText(count > 99 ? "99+" : String.valueOf(count));
            }
            if (bub.getVisibility() != View.VISIBLE) {
                bub.setVisibility(View.VISIBLE);
            }
        }
        if (target == null) {
            // The global count is also written to the app badge and ends the method, so the tab
            // page is not notified.
            BadgeUtil.setBadge(main, count);
            if (!ChatHandler.hasSyncBadge()) {
                ChatHandler.syncBadge(null);
            }
            return;
        }

        // Only positive counts are shared with the page and followed by EVENT_BASE_TAB_CHANGE;
        // hiding a bubble sends no event.
        if (count > 0) { //计数存入共享数据，并通知气泡所在Tab的页面
            View p = (View) bub.getParent();
            if (p == null) {
                return;
            }
            // The bubble's parent must carry a TagInfo tag, or the cast fails.
            TagInfo t = (TagInfo) p.getTag();
            WebRootWrap w = t.getWrap();
            if (w instanceof MainRootWrap) {
                main.setShared(target, count);
                ((MainRootWrap) w).eval(MainRootWrap.EVENT_BASE_TAB_CHANGE);
            }
            else if (w instanceof MainRootPager) {
                PagerWrap pa = ((MainRootPager)w).getPagerWrap();
                if (pa != null) {
                    MainRootWrap mw = (MainRootWrap) pa.getActivePager();
                    if (mw != null) {
                        main.setShared(target, count);
                        mw.eval(MainRootWrap.EVENT_BASE_TAB_CHANGE);
                    }
                }
            }
        }
    }

    public void destroy() {
        CoreInfo info = (CoreInfo) main.getSetting();
        if (info == null) {
            return;
        }
        TagInfo[] tags = info.getTagInfo();
        if (tags != null) {
            for (TagInfo tag : tags) {
                tag.clear();
            }
        }
    }

    public TagInfo getSelected() {
        return selected;
    }

    public void setSelected(TagInfo selected) {
        this.selected = selected;
    }

    public int getColorNormal() {
        return colorNormal;
    }
    public void setColorNormal(int colorNormal) {
        this.colorNormal = colorNormal;
    }

    public int getColorSelect() {
        return colorSelect;
    }
    public void setColorSelect(int colorSelect) {
        this.colorSelect = colorSelect;
    }

    @Override //长按弹出Tab列表，可以快速切换Tab或退出登录
    public boolean onLongClick(View v) {
        CoreInfo info = (CoreInfo) main.getSetting();
        TagInfo[] tags = info.getTagInfo();
        String[] items = new String[tags.length];
        for (int i = 0; i < tags.length; i++) {
            items[i] = tags[i].getName();
        }
        AssistUtil.buildDialog(main)
            .setItems(items, this)
            .setPositiveButton("退出登录", this)
            .show();
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dialog list items give which >= 0; -1 is the positive button, which logs out.
        if (which >= 0) {
            CoreInfo info = (CoreInfo) main.getSetting();
            TagInfo[] tags = info.getTagInfo();
            FrameLayout textAndIcon = tabsList.findViewWithTag(tags[which]);
            if (textAndIcon != null) {
                onClick(textAndIcon);
            }
        }
        else if (which == -1) {
            LogoutTask.logout(2, null);
        }
    }
}
