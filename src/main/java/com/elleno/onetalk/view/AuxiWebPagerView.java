/*
 * Builds an auto-advancing pager with one AuxiWebInnerView per entry of "pages". Each inner view
 * loads widget.html with its entry URL-encoded as data and sits in PagerWrap's linear container.
 * An optional "slide" view from AuxiSlideView lies over it. show tracks the current page; it is
 * set by pager events and by run, which advances and wraps every interval milliseconds and tells
 * the slide view. destroy stops the timer and destroys the children.
 */
package com.elleno.onetalk.view;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.OnPagerEvent;
import com.elleno.view.OnShowEvent;
import com.elleno.view.PagerWrap;
import com.elleno.view.WebCoreMock;
import com.elleno.view.WebCoreView;
import com.elleno.view.WebInnerView;

public class AuxiWebPagerView implements
        AuxiPort, CoreFree, OnShowEvent, OnPagerEvent, Runnable {

    private CoreModal core;
    private PagerWrap pagerWrap;

    private View slideView;
    private int size;
    private int interval;
    private int show;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        core = new CoreModal(handle);
        CoreActivity main = core.getMain();
        WebCoreView web = core.getWeb();

        AuxiLayout view = new AuxiLayout(main);
        view.setAgency(this);

        PagerWrap group = new PagerWrap(main);
        group.onLoad(0, false, false);
        group.setPagerEvent(this);

        // asModal and ofModal step into "pages" and item i, and each is matched by a pop. This
        // keeps later reads such as interval on the outer object.
        if (data.asModal("pages") != null) {
            size = data.length();
            for (int i = 0; i < size; i++) {
                data.ofModal(i);

                String url = AssistUtil.getAbsUrlWithHome("widget.html?data=" +
                        Uri.encode(String.valueOf(data.toGeneric())));
                WebInnerView w = WebCoreMock.trim(main,
                        AuxiWebInnerView.class, 0);
                w.onLoad(url, false, false, false, web, web.coreData.createWebCorePort(w),
                        web.coreData.createWebCoreData(w), data, null, group.getLinear(), width, height,
                        0, 0, false, false);

                data.pop();
            }

            data.pop();
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        view.addView(group, lp);
        pagerWrap = group;

        if (data.asModal("slide") != null) {
            // The height and top values are read inside "slide" and scaled before being used for
            // the slide view and its margin.
            int slideHeight = core.getScaledSize(data.optInt("height"));
            int slideTop = core.getScaledSize(data.optInt("top"));
            slideView = new AuxiSlideView().onLoad(handle, width,
                    slideHeight, data);
            lp = new FrameLayout.LayoutParams(width, slideHeight);
            lp.topMargin = slideTop;
            view.addView(slideView, lp);

            data.pop();
        }
        // The interval is read only when there are at least two pages; otherwise it stays 0 and
        // nothing auto-advances.
        if (size > 1) {
            interval = data.optInt("interval");
        }
        return view;
    }

    @Override
    public void onPagerChanged(int newPager, int oldPager) {
        show = newPager;
        if (slideView instanceof AuxiPost) {
            ((AuxiPost) slideView).onMessage(slideView,
                    String.valueOf(show), null);
        }
    }

    @Override
    public void onShow(View view) {
        if (interval > 0) {
            // Pending runs are removed before posting, so showing the view again never starts a
            // second timer chain.
            TaskDispatcher.removeCallbacks(this);
            TaskDispatcher.post(this, interval);
        }
    }

    @Override
    public void run() {
        // With size 3, show steps 0, 1, 2 and then wraps back to 0.
        if (show + 1 < size) {
            show++;
        } else {
            show = 0;
        }
        if (pagerWrap != null) {
            pagerWrap.scrollToPager(show);
        }
        if (slideView instanceof AuxiPost) {
            ((AuxiPost) slideView).onMessage(slideView,
                    String.valueOf(show), null);
        }
        // run reposts itself while interval is positive; destroy sets it to 0, which ends the
        // chain.
        if (interval > 0) {
            TaskDispatcher.post(this, interval);
        }
    }

    @Override
    public void destroy() {
        if (interval > 0) {
            TaskDispatcher.removeCallbacks(this);
            interval = 0;
        }
        View view;
        if (this.pagerWrap != null) {
            ViewGroup group = this.pagerWrap.getLinear();
            this.pagerWrap.removeView(group);
            // Children are taken from index 0 until none remain. WebViews and CoreFree children
            // are destroyed after being removed.
            while (group.getChildCount() > 0) {
                view = group.getChildAt(0);
                group.removeViewAt(0);
                if (view instanceof WebView) {
                    WebView wv = (WebView) view;
                    wv.destroy();
                } else if (view instanceof CoreFree) {
                    CoreFree fw = (CoreFree) view;
                    fw.destroy();
                }
            }
        }
        if (this.slideView instanceof CoreFree) {
            CoreFree api = (CoreFree) this.slideView;
            api.destroy();
        }
    }
}
