/*
 * Builds a three-tab audit list page in which tab buttons and a ViewPager stay in step, with each
 * page an AuxiDepAuditTabView for one audit status. onLoad only inflates the layout and wires the
 * tabs to the pager. The tab views are created in onShow, once the view has a height, because the
 * number of rows to request is derived from that height. Pages load lazily: the first tab loads
 * when it is set up, and the others load the first time they are selected. Host messages either
 * refresh every tab or open a separate search page for the same orgId.
 */
package com.elleno.onetalk.view;

import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.cloud.ViewPagerAdapter;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

import java.util.ArrayList;
import java.util.List;

public class AuxiDepAuditListPage implements
        AuxiPort, AuxiPost, OnShowEvent,
        ViewPager.OnPageChangeListener, View.OnClickListener {
    private CoreActivity main;
    private CoreModal modal;
    private FixCoreView core;

    private ViewPager mPager;
    private ViewPagerAdapter mPagerAdapter;
    /**
     * Tab buttons in page order; index i is checked when pager page i is selected.
     */
    private List<Checkable> mCheckables;
    /**
     * Tab views in the same order as mCheckables and the pager pages; stays null until onShow
     * calls setupPagerData.
     */
    private List<AuxiDepAuditTabView> mAuxiDepAuditTabViews;
    /**
     * Taken from the load data and passed to every tab view and to the search page.
     */
    private String orgId;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain();

        orgId = data.optString("orgId");

        core = (FixCoreView) modal.getScaledLayout(R.layout.auxi_dep_audit_list_page);
        core.setQuickGestureMode(2);
        core.setAgency(this);

        initView();
        return core;
    }

    private void initView() {
        //设置ViewPager样式
        mPager = (ViewPager) core.findViewById(R.id.pager);
        mPagerAdapter = new ViewPagerAdapter();
        //控制左右预加载tab的数量
        mPager.setOffscreenPageLimit(3);
        mPager.addOnPageChangeListener(this);
        mPager.setAdapter(mPagerAdapter);

        CheckedTextView tab1 = (CheckedTextView) core.findViewById(R.id.ctv_tab1);
        CheckedTextView tab2 = (CheckedTextView) core.findViewById(R.id.ctv_tab2);
        CheckedTextView tab3 = (CheckedTextView) core.findViewById(R.id.ctv_tab3);

        tab1.setOnClickListener(this);
        tab2.setOnClickListener(this);
        tab3.setOnClickListener(this);

        // Labels are in page order (pending, passed, rejected) and match statuses 1, 2 and 3 given
        // to the views in setupPagerData.
        tab1.setText("未审核");
        tab2.setText("已通过");
        tab3.setText("已拒绝");

        mCheckables = new ArrayList<>();
        mCheckables.add(tab1);
        mCheckables.add(tab2);
        mCheckables.add(tab3);
    }

    private void setupPagerData(int count) {
        AuxiDepAuditTabView auditListView1 = new AuxiDepAuditTabView();
        AuxiDepAuditTabView auditListView2 = new AuxiDepAuditTabView();
        AuxiDepAuditTabView auditListView3 = new AuxiDepAuditTabView();

        mAuxiDepAuditTabViews = new ArrayList<>();
        mAuxiDepAuditTabViews.add(auditListView1);
        mAuxiDepAuditTabViews.add(auditListView2);
        mAuxiDepAuditTabViews.add(auditListView3);

        // One JsonModal is reused for all three tabs: orgId and count stay fixed, and only status
        // is overwritten to 1, 2 and 3 before each tab's onLoad.
        JsonModal jsonModal = new JsonModal(false);
        jsonModal.put("orgId", orgId);

        jsonModal.put("status", 1);
        jsonModal.put("count", count);
        mPagerAdapter.addView(auditListView1.onLoad(main.baseLayout, 0, 0, jsonModal));

        jsonModal.put("status", 2);
        mPagerAdapter.addView(auditListView2.onLoad(main.baseLayout, 0, 0, jsonModal));

        jsonModal.put("status", 3);
        mPagerAdapter.addView(auditListView3.onLoad(main.baseLayout, 0, 0, jsonModal));

        // Notifies once, after all three views are added, so the pager picks up the full page
        // count at once.
        mPagerAdapter.notifyDataSetChanged();

        //加载默认页
        auditListView1.loadData();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Checks only the tab matching the selected page, and loads that tab's view only while its
        // isFirst flag is set, so revisiting a tab does not reload it. The bound of 3 matches the
        // three tabs and views.
        for (int i = 0; i < 3; i++) {
            Checkable checkable = mCheckables.get(i);
            checkable.setChecked(position == i);
            if (position == i) {
                AuxiDepAuditTabView auditListView = mAuxiDepAuditTabViews.get(i);
                if (auditListView.isFirst) {
                    auditListView.loadData();
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        // Only switches the pager page; the resulting page selection updates the checked tab and
        // triggers loading through onPageSelected.
        switch (v.getId()) {
            case R.id.ctv_tab1:
                mPager.setCurrentItem(0);
                break;
            case R.id.ctv_tab2:
                mPager.setCurrentItem(1);
                break;
            case R.id.ctv_tab3:
                mPager.setCurrentItem(2);
                break;
        }
    }

    @Override
    public void onShow(View view) {
        // Rows that fit below the header area are (height − cell height) / item height, using
        // integer division, plus one for a partial row. For example, height 1000, cell 100 and
        // item 150 give 900 / 150 = 6, then 7.
        int count = (core.getHeight() - main.getResources().getDimensionPixelOffset(R.dimen.page_content_cell_height))
                / main.getResources().getDimensionPixelOffset(R.dimen.item_audit_height) + 1;

        setupPagerData(count);
    }

    @Override
    public void onMessage(View view, String data, String target) {
        // refresh goes to every tab view, while search opens the search page with the same orgId
        // and a title bar whose entry is search.
        if (TextUtils.equals(target, "refresh")) {
            for (AuxiDepAuditTabView auxiDepAuditTabView : mAuxiDepAuditTabViews) {
                auxiDepAuditTabView.onRefresh();
            }
        } else if (TextUtils.equals(target, "search")) {
            JsonModal jsonModal = new JsonModal(false);
            jsonModal.put("orgId", orgId);
            JsonModal title = new JsonModal(false);
            title.put("key", "AuxiTitleBarT9");
            title.put("entry", "search");
            title.put("text", "搜索申请");
            FixUtil.openCustomFadePage(modal.getWeb(), AuxiDepAuditTabPage.class,
                    null, title, jsonModal);
        }
    }
}
