/*
 * Shows the user's own audit applications in a refreshable list and opens a detail page when one
 * is tapped. onLoad builds the view from the handle and wires the list through initView; data is
 * first requested when the host sends the "loaded" message. Pull-to-refresh and scrolling to the
 * bottom also call loadData. The result arrives in onLoadAudit, which refills the adapter. Tapping
 * a row passes that row's data through the activity's shared store to AuxiDepAuditInfoPage.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.ArrayList;
import java.util.List;

public class AuxiDepApplyPage implements AuxiPort, AuxiPost, SwipeRefreshLayout.OnRefreshListener,
        BaseQuickAdapter.OnItemClickListener {
    private CoreModal modal;
    private FixCoreView core;
    private SwipeRefreshLayout mRefreshLayout;
    private AuxiDepAuditTabView.AuditListAdapter mAuditListAdapter;
    private CoreActivity main;
    private TextView footView;
    private TextView mTipsTv;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal passed) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        View view = modal.getScaledLayout(R.layout.auxi_my_audit_apply_page);

        core = (FixCoreView) view;
        core.setQuickGestureMode(1);
        core.setAgency(this);

        initView(view);
        return view;
    }

    private void initView(View view) {
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl);
        mRefreshLayout.setOnRefreshListener(this);

        RecyclerView rvList = (RecyclerView) view.findViewById(R.id.rv_list);
        rvList.addItemDecoration(new ItemDividerDecoration(main, 1));
        mAuditListAdapter = new AuxiDepAuditTabView.AuditListAdapter();
        mAuditListAdapter.setOnItemClickListener(this);

        // The adapter shows this view when its data is empty; mTipsTv is kept so onLoadAudit can
        // set the hint text.
        View emptyView = modal.getScaledLayout(R.layout.view_empty_list);
        mTipsTv = (TextView) emptyView.findViewById(R.id.tv_hint);
        mAuditListAdapter.setEmptyView(emptyView);

        rvList.setAdapter(mAuditListAdapter);
        // Reload once the list can no longer scroll down
        rvList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (!ViewCompat.canScrollVertically(recyclerView,1)) {
                    loadData();
                }
            }
        });

        // Built once here but attached only when a non-empty list arrives, so it marks the end of
        // the full list.
        footView = new TextView(main);
        footView.setText("✓已全部加载");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The same scaled size is used for the top and bottom margins.
        int topBottom = core.getScaledSize(17);
        lp.setMargins(0, topBottom, 0, topBottom);
        footView.setLayoutParams(lp);
        footView.setGravity(Gravity.CENTER);
        footView.setTextColor(Color.parseColor("#000000"));
    }

    @Override
    public void onRefresh() {
        loadData();
    }

    /**
     * Receives the result of the task started in loadData. A non-JsonModal result means failure. A
     * response without "elements" leaves the current rows and footer as they are. An empty list
     * shows the hint, clears the rows and drops the footer.
     */
    public void onLoadAudit(Object result) {
        if (!(result instanceof JsonModal)) {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        } else {
            JsonModal repJson = (JsonModal) result;
            if(repJson.asModal("elements") != null) {
                List<AuxiDepAuditTabView.AuditInfo> list = repJson.toList(AuxiDepAuditTabView.AuditInfo.class);
                if(list == null || list.size() == 0) {
                    mTipsTv.setText("您还没有申请~~");
                    mAuditListAdapter.setNewData(new ArrayList<AuxiDepAuditTabView.AuditInfo>());
                    mAuditListAdapter.removeFooterView(footView);
                } else {
                    mAuditListAdapter.setNewData(list);
                    mAuditListAdapter.setFooterView(footView);
                }
            }
        }
        // Reached on every path, including failure, so the refresh spinner is always stopped.
        if (mRefreshLayout.isRefreshing()) {
            mRefreshLayout.setRefreshing(false);
        }
    }

    private void loadData() {
        // The parameters are null, so each call asks for the same full list rather than a further
        // page.
        AjwxUtil.runAjwxTask(main, "onLoadAudit@user.myAuditList", null, this);
    }

    @Override
    public void onMessage(View view, String data, String message) {
        // The first load waits for this message rather than running in onLoad.
        if (TextUtils.equals(message, "loaded")) {
            loadData();
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        AuxiDepAuditTabView.AuditInfo data = (AuxiDepAuditTabView.AuditInfo) adapter.getItem(position);
        if (data != null) {
            // The detail page gets the item through the "audit_info" key, so it must be stored
            // before the page opens.
            main.setShared("audit_info", data);
            FixUtil.openPage(modal.getWeb(), AuxiDepAuditInfoPage.class, "申请详情", null);
        }
    }
}
