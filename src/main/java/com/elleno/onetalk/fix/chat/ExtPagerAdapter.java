/*
 * Pages an extension panel's icons, ITEM_COUNT_PER to a page, each page being a new RecyclerView
 * in a four-column grid with a ChatExtensionAdapter over that page's slice of icon ids and titles.
 * The page count is fixed in the constructor from copies of the lists. Spacing is added as an item
 * decoration once, after the page's first layout, from screen width and density.
 */
package com.elleno.onetalk.fix.chat;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.fix.GridSpacesItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * 扩展功能面板 viewPager adapter
 */

public class ExtPagerAdapter extends PagerAdapter
{
    private final int ITEM_COUNT_PER = 8;

    private final List<Integer> resIds;
    private final List<String> titles;

    private final Context context;
    private final ChatExtensionAdapter.Callbacks callbacks;
    private final int pagerCount;

    public ExtPagerAdapter(List<Integer> resIds, List<String> titles, ViewPager viewPager, ChatExtensionAdapter.Callbacks callbacks)
    {
        // The lists are copied, so later changes to the caller's lists don't affect the slices.
        // titles must be at least as long as resIds or subList throws.
        this.resIds = new ArrayList<>(resIds);
        this.titles = new ArrayList<>(titles);
        this.context = viewPager.getContext();
        this.callbacks = callbacks;
        // Ceiling division: 10 icons give (10 + 7) / 8 = 2 pages, 8 give 1, and 0 give 0.
        pagerCount = (resIds.size() + ITEM_COUNT_PER - 1) / ITEM_COUNT_PER;
    }

    @Override
    public int getCount()
    {
        return pagerCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object o)
    {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // The end index is capped at the list size; e.g. page 1 of 10 icons takes indices 8 to 10,
        // giving 2 icons.
        int to = (position + 1) * ITEM_COUNT_PER <= resIds.size() ? (position + 1) * ITEM_COUNT_PER : resIds.size();
        List<Integer> subIds = resIds.subList(position * ITEM_COUNT_PER, to);
        List<String> subTitles = titles.subList(position * ITEM_COUNT_PER, to);

        final RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        recyclerView.setNestedScrollingEnabled(false);
        if (Build.VERSION.SDK_INT >= 9)
        {
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new ChatExtensionAdapter(subIds, subTitles, callbacks));

        container.addView(recyclerView);

        // 图标 4列
        // 图标宽 56
        // 总间距 (总宽 - 56 * 4) / 5
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The listener is removed on its first call so the decoration is added only once;
                // otherwise every layout pass would stack another decoration.
                if (Build.VERSION.SDK_INT >= 16)
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Horizontal gap between four 56dp icons with five gaps; e.g. 1080px wide at
                // density 3 gives (1080 - 672) / 5 = 81px.
                int space = (int) ((CoreActivity.SCREEN_WIDTH - 56 * CoreActivity.DEVICE_DENSITY * 4) / 5);

                // 图标56 + 字体12 + 字体padding 6
                recyclerView.addItemDecoration(new GridSpacesItemDecoration(
                        space,
                        4,
                        2,
                        (int) (74 * CoreActivity.DEVICE_DENSITY),
                        true));
            }
        });
        return recyclerView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object)
    {
        // POSITION_NONE makes the ViewPager destroy and recreate every page when the adapter
        // reports a data change.
        return POSITION_NONE;
    }
}
