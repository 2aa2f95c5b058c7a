/*
 * Backs a ViewPager with a list of ready-made views. instantiateItem attaches the view at a
 * position and returns the view itself as the page key, which isViewFromObject compares by
 * identity. getItemPosition reports each view's current list index, or POSITION_NONE once it is
 * removed, so notifyDataSetChanged moves or drops pages to match the list.
 */
package com.elleno.onetalk.fix.cloud;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages of a ViewPager that are ready-made views, in the order they were added. A removed page
 * is dropped at the next notifyDataSetChanged.
 */
public class ViewPagerAdapter extends PagerAdapter {
    private final ArrayList<View> views = new ArrayList<>();

    public void addView(View view) {
        views.add(view);
    }

    public void addViewAt(int index, View view) {
        views.add(index, view);
    }

    public void removeView(View view) {
        views.remove(view);
    }

    public void removeViewAtIndex(int index) {
        views.remove(index);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        // A view can have only one parent, so it is detached from any earlier container before it
        // is added here.
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        int index = views.indexOf(object);
        // A view still in the list keeps its page at its new index; after addViewAt(0, ...), every
        // later page shifts by one.
        return index == -1 ? POSITION_NONE : index;
    }
}
