/*
 * Pages one tab of a unit's applications into a swipe-refresh list. onLoad builds the views and
 * reads orgId, status and the page size. Every load (loadData, a swipe, or reaching the list's
 * end) goes through load, which sends one request at a time under isLock. The answer comes back on
 * this object to onLoadAudit, which replaces the rows for a first page, or to onLoadMore, which
 * appends a later page. Both pass through toList, which sets hasMore, and done, which frees the
 * lock and stops the spinner. A tap shares the row's record and opens its detail page.
 */
package com.elleno.onetalk.view;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;

import java.util.List;
import java.util.Locale;

/**
 * One tab of a unit's membership applications: those with one status (1 waiting, 2 agreed,
 * 3 rejected), or in search mode those matching a query. Rows are loaded a page (count rows) at a
 * time from "user.auditList", the next page when the list is scrolled to its end; a tap opens the
 * application's detail page.
 */
public class AuxiDepAuditTabView implements AuxiPort, SwipeRefreshLayout.OnRefreshListener,
        BaseQuickAdapter.OnItemClickListener {
    /** True until the first load, so a tab loads only when first shown. */
    public boolean isFirst = true;
    /** In search mode nothing loads without a query. */
    public boolean isSearch;

    /**
     * Wraps the host handle; it supplies the activity and the web view the detail page opens on.
     */
    private CoreModal modal;
    private CoreActivity main;
    private SwipeRefreshLayout mRefreshLayout;
    private AuditListAdapter mAdapter;
    private String orgId;
    private int status;
    /**
     * Rows asked for per request; also the yardstick for a full page in toList.
     */
    private int count;
    private String query;
    /**
     * True while a request is out; set only by load and cleared only by done.
     */
    private boolean isLock;
    /**
     * True when the last page came back full, so scrolling to the end may ask for more.
     */
    private boolean hasMore;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        orgId = data.optString("orgId");
        status = data.optInt("status");
        // Math.max keeps the page size at least 1. With a missing or zero count, toList's check
        // list.size() >= 0 would always hold, so hasMore would never turn false and every scroll
        // to the end would ask again.
        count = Math.max(1, data.optInt("count"));

        mRefreshLayout = new SwipeRefreshLayout(main);
        mRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mRefreshLayout.setOnRefreshListener(this);
        RecyclerView rvList = new RecyclerView(main);
        rvList.setLayoutManager(new LinearLayoutManager(main));
        rvList.addItemDecoration(new ItemDividerDecoration(main, 1));
        mAdapter = new AuditListAdapter();
        mAdapter.setOnItemClickListener(this);
        rvList.setAdapter(mAdapter);
        rvList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The offset of the next page is the number of rows already shown: with count 20
                // and 40 rows on screen the request asks from 40. A scroll while a page is loading
                // is dropped by load's lock.
                if (hasMore && !recyclerView.canScrollVertically(1)) load(mAdapter.getData().size());
            }
        });
        mRefreshLayout.addView(rvList);
        return mRefreshLayout;
    }

    /**
     * Loads the first page again, keeping whatever query is set.
     */
    public void loadData() {
        load(0);
    }

    /** Searches the applications for the query, from the first page. */
    public void loadData(String query) {
        // The query is kept so later pages and a pull to refresh search for the same text.
        this.query = query;
        load(0);
    }

    /**
     * With the query gone, a search tab's refresh only stops the spinner until loadData(query)
     * runs again.
     */
    public void clearData() {
        query = null;
        mAdapter.setNewData(null);
    }

    @Override
    public void onRefresh() {
        load(0);
    }

    /**
     * from is a row offset; 0 means a fresh first page whose answer replaces all rows.
     */
    private void load(int from) {
        // Nothing is sent here, so done will not run; the swipe spinner has to be stopped on this
        // path itself.
        if (isSearch && query == null) {
            mRefreshLayout.setRefreshing(false);
            return;
        }
        // A second call while a page is loading is dropped, not queued.
        if (isLock) return;
        isLock = true;
        isFirst = false;
        JsonModal param = new JsonModal(false);
        param.put("orgId", orgId);
        // A status of 0 sends no status, so the request is not narrowed to one status.
        if (status != 0) param.put("status", status);
        if (query != null) param.put("query", query);
        param.put("from", from);
        param.put("count", count);
        // The part before @ names the method of this object that takes the answer, so offset 0
        // goes to onLoadAudit and any other offset to onLoadMore.
        AjwxUtil.runAjwxTask(main, from == 0 ? "onLoadAudit@user.auditList" : "onLoadMore@user.auditList",
                param, this);
    }

    public void onLoadAudit(Object result) {
        List<AuditInfo> list = toList(result);
        // A null list (network failure or no elements) leaves the shown rows as they were.
        if (list != null) mAdapter.setNewData(list);
        done();
    }

    public void onLoadMore(Object result) {
        List<AuditInfo> list = toList(result);
        if (list != null) mAdapter.addData(list);
        done();
    }

    @SuppressWarnings("unchecked")
    private List<AuditInfo> toList(Object result) {
        // Any answer that is not a JsonModal counts as a network failure: a toast, no rows, and
        // hasMore unchanged.
        if (!(result instanceof JsonModal)) {
            CommonUtil.toast("网络好像有问题，请稍后再试");
            return null;
        }
        JsonModal json = (JsonModal) result;
        // Without an elements member the answer is ignored and hasMore keeps its last value.
        if (json.asModal("elements") == null) return null;
        List<AuditInfo> list = json.toList(AuditInfo.class);
        json.pop();
        // A short page marks the end. With count 20, a 20-row page keeps paging on, and a 7-row
        // page stops it.
        hasMore = list.size() >= count;
        return list;
    }

    /**
     * Runs after every answer, failed or not, so the lock is always freed once the callback
     * arrives.
     */
    private void done() {
        isLock = false;
        if (mRefreshLayout.isRefreshing()) mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        AuditInfo data = (AuditInfo) adapter.getItem(position);
        if (data != null) {
            // The record is put on the activity under audit_info before the detail page opens.
            main.setShared("audit_info", data);
            FixUtil.openPage(modal.getWeb(), AuxiDepAuditInfoPage.class, "申请详情", null);
        }
    }

    /**
     * Maps the status codes 1 to 3 to their labels; any other code gives an empty string, so the
     * row shows no status.
     */
    public static String getAuditStatus(int status) {
        switch (status) {
            case 1:
                return "待审核";
            case 2:
                return "已通过";
            case 3:
                return "已拒绝";
            default:
                return "";
        }
    }

    /** Rows of applications: applicant, unit, status and the time applied. */
    public static class AuditListAdapter extends BaseQuickAdapter<AuditInfo, BaseViewHolder> {
        public AuditListAdapter() {
            // Starts with no rows; the tab fills it through setNewData and addData.
            super(R.layout.item_dep_audit, null);
        }

        @Override
        protected void convert(BaseViewHolder helper, AuditInfo item) {
            // createTime is a long, so the formatter takes it as milliseconds since the epoch and
            // shows it in the default time zone. The %< flags reuse that single argument for year,
            // month, day, hour and minute.
            helper.setText(R.id.tv_name, item.getName())
                    .setText(R.id.tv_org, item.getOrgName())
                    .setText(R.id.tv_status, getAuditStatus(item.getStatus()))
                    .setText(R.id.tv_time, String.format(Locale.getDefault(), "%tY-%<tm-%<td %<tH:%<tM",
                            item.getCreateTime()));
        }
    }

    /** JSON-mapped record of one application to join a unit. */
    public static class AuditInfo extends JsonClass {
        private String uid;
        private String name;
        private String jobTitle;
        private String orgId;
        private String orgName;
        private String deptId;
        private int orgType;
        private String govArea;
        private String certFile;
        private String licFile;
        private int status;
        private String reason;
        private String comment;
        private long createTime;
        private long auditTime;

        public String getUid() { return uid; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getJobTitle() { return jobTitle; }
        public void setJobTitle(String jobTitle) { this.jobTitle = jobTitle; }
        public String getOrgId() { return orgId; }
        public String getOrgName() { return orgName; }
        public void setOrgName(String orgName) { this.orgName = orgName; }
        public String getDeptId() { return deptId; }
        public int getOrgType() { return orgType; }
        public String getGovArea() { return govArea; }
        public void setGovArea(String govArea) { this.govArea = govArea; }
        public String getCertFile() { return certFile; }
        public String getLicFile() { return licFile; }
        public int getStatus() { return status; }
        public void setStatus(int status) { this.status = status; }
        public String getReason() { return reason; }
        public void setReason(String reason) { this.reason = reason; }
        public String getComment() { return comment; }
        public long getCreateTime() { return createTime; }
        public long getAuditTime() { return auditTime; }
        public void setAuditTime(long auditTime) { this.auditTime = auditTime; }
    }
}
