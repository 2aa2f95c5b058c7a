/*
 * Wires the extension panel: finds the pager and indicator container inside the given view,
 * installs an ExtPagerAdapter, and keeps a row of page dots in step with the selected page. The
 * dots are rebuilt from scratch on every selection, and none are shown when there is one page or
 * none.
 */
package com.elleno.onetalk.fix.chat;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;

import java.util.List;

public class ExtPanel {

    public static ViewPager init(View ui, List<Integer> resIds, List<String> titles, ChatExtensionAdapter.Callbacks callbacks)
    {
        ViewPager pager = (ViewPager) ui.findViewById(R.id.pager);
        ViewGroup indicator = (ViewGroup) ui.findViewById(R.id.indicator);

        pager.setAdapter(new ExtPagerAdapter(resIds, titles, pager, callbacks));
        // The page count is read once; the adapter fixes it at construction.
        initPageListener(indicator, pager.getAdapter().getCount(), pager);
        return pager;
    }

    private static void initPageListener(final ViewGroup indicator, final int count, final ViewPager viewPager)
    {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                setIndicator(indicator, count, position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        // Draws page 0's dots immediately, since onPageSelected fires only on a later change.
        setIndicator(indicator, count, 0);
    }

    private static void setIndicator(ViewGroup indicator, int count, int current)
    {
        // With a single page or none, any existing dots are cleared and nothing is drawn.
        if (count <= 1)
        {
            indicator.removeAllViews();
            return;
        }

        indicator.removeAllViews();
        for (int i = 0; i < count; i++)
        {
            ImageView imgCur = new ImageView(indicator.getContext());
            // Dot ids are their indices, 0 to count - 1.
            imgCur.setId(i);
            if (i == current)
            {
                imgCur.setBackgroundResource(R.drawable.page_indicator_selected);
            } else
            {
                imgCur.setBackgroundResource(R.drawable.page_indicator_unselected);
            }
            // 10 by 4 dp converted to pixels; e.g. density 2 gives 20 by 8 px.
            int w = (int) (10 * CoreActivity.DEVICE_DENSITY);
            int h = (int) (4 * CoreActivity.DEVICE_DENSITY);
            // LinearLayout params are used, which fit only if the indicator container is a
            // LinearLayout.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
            indicator.addView(imgCur, layoutParams);
        }
    }
}
