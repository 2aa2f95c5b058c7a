/*
 * Lets the user walk down an organization's department tree one level at a time and pick a
 * department, or search the whole organization by keyword. The pick is returned through the
 * activity's shared store under "dep", and then the page finishes. mPaths is the breadcrumb stack
 * from the root organization to curDep. loadDep shows curDep's children from mCaches or asks
 * contact.catalog for them, and updatePath redraws the clickable breadcrumb. The RecyclerView
 * swaps between the child list and the search results, and one isLock flag lets only one catalog
 * load or search run at a time.
 */
package com.elleno.onetalk.view;

import android.support.annotation.NonNull;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.view.AuxiDepEditPage.DepInfo;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AuxiSearchDepPage implements AuxiPort, AuxiPost, BaseQuickAdapter.OnItemClickListener,
        BaseQuickAdapter.OnItemChildClickListener {

    private CoreActivity main;
    private CoreModal modal;

    private TextView mTvPath;
    private RecyclerView mRecyclerView;
    private DepAdapter mDepAdapter;
    private AuxiSearchOrgPage.OrgAdapter mSearchAdapter;

    /**
     * Set while a contact.catalog or user.searchDep request is running and cleared in its
     * callback. While it is set, further searches are dropped; a skipped load is requested again
     * after the pending catalog reply.
     */
    private boolean isLock;
    /**
     * Id of the level whose catalog request is in flight; onLoadDep files its reply under this id
     * even if curDep has moved on since.
     */
    private String mLoadingId;
    private String orgTitle;
    private String orgId;
    private String entry;
    private DepInfo curDep;
    /**
     * Child lists keyed by department or org id; an entry exists only after a successful catalog
     * reply, and an empty list still counts as loaded.
     */
    private HashMap<String, List<DepInfo>> mCaches;
    /**
     * Breadcrumb stack; index 0 is always the root org built from orgId and orgTitle, and the last
     * element is always curDep.
     */
    private List<DepInfo> mPaths;

    @Override
    public View onLoad(final Object window, final int whiteHeight, final int blackHeight, final JsonModal vars) {

        this.modal = new CoreModal(window);
        this.main = this.modal.getMain();

        this.orgId = vars.optString("orgId");
        this.orgTitle = vars.optString("orgTitle");
        this.entry = vars.optString("entry");
        // Root level; if orgTitle is null here, onLoadDep fills in the title later from the root's
        // own entry in a reply.
        this.curDep = new DepInfo(orgId, orgTitle);

        this.mCaches = new HashMap<>();
        this.mPaths = new ArrayList<>();
        this.mPaths.add(this.curDep);


        this.core = (FixCoreView) this.modal.getScaledLayout(R.layout.auxi_search_org_page);
        this.core.setQuickGestureMode(1);
        this.core.pushBack(AuxiSearchDepPage.this);
        this.core.setAgency(this);

        initView();
        return this.core;
    }

    private FixCoreView core;


    private void initView() {


        mTvPath = core.findViewById(R.id.tv_path);
        // Without LinkMovementMethod the ClickableSpans set by updatePath would not receive taps.
        mTvPath.setMovementMethod(LinkMovementMethod.getInstance());
        mRecyclerView = core.findViewById(R.id.rv_list);
        mRecyclerView.addItemDecoration(new ItemDividerDecoration(main, DividerItemDecoration.VERTICAL));

        // Search results use the org page's adapter with only item clicks wired, so a result is
        // picked by tapping its row.
        mSearchAdapter = new AuxiSearchOrgPage.OrgAdapter();
        mSearchAdapter.setOnItemClickListener(this);

        mDepAdapter = new DepAdapter();
        mDepAdapter.setOnItemClickListener(this);
        // A child-view click picks the department itself, while a row click drills into it.
        mDepAdapter.setOnItemChildClickListener(this);
        mRecyclerView.setAdapter(mDepAdapter);
    }

    @Override
    public void onMessage(View v, String type, String data) { //接收到的消息
        // data carries the event name; for a search, type carries the keyword.
        if (TextUtils.equals(data, "loaded")) {
            loadDep();
        } else if (TextUtils.equals(data, "back")) {
            // Back first returns from search results to the current level without changing the
            // path.
            if (mRecyclerView.getAdapter() == mSearchAdapter) {
                mRecyclerView.setAdapter(mDepAdapter);
            } else {
                // At the root there is no level to pop, so the page closes without a result.
                if (mPaths.size() <= 1) {
                    main.finish();
                } else {
                    mPaths.remove(mPaths.size() - 1);
                    curDep = mPaths.get(mPaths.size() - 1);
                    loadDep();
                }
            }
        } else if (TextUtils.equals(data, "onClickHead")) {//搜索
            searchDep(type);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (adapter == mSearchAdapter) {
            DepInfo depInfo = (DepInfo) adapter.getItem(position);
            if (depInfo != null) {
                main.setShared("dep", depInfo);
                main.setFreePost(true, null, entry);
                main.finish();
            }
        } else if (adapter == mDepAdapter) {
            DepInfo depInfo = (DepInfo) adapter.getItem(position);
            if (depInfo != null) {
                // Drilling down pushes the row onto the breadcrumb before its children are loaded.
                mPaths.add(depInfo);
                curDep = depInfo;
                loadDep();
            }
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        DepInfo depInfo = (DepInfo) adapter.getItem(position);
        if (depInfo != null) {
            main.setShared("dep", depInfo);
            main.setFreePost(true, null, entry);
            main.finish();
        }
    }

    private void scrollToTop() {
        mRecyclerView.getLayoutManager().scrollToPosition(0);
    }

    private void loadDep() {

        // A cached list, even an empty one, is shown synchronously. A miss is shown only when
        // onLoadDep fires. If isLock is set, the miss is requested once the pending catalog reply
        // arrives.
        if (mCaches.containsKey(curDep.getId())) {
            mDepAdapter.setNewData(mCaches.get(curDep.getId()));
            if (mRecyclerView.getAdapter() != mDepAdapter) {
                mRecyclerView.setAdapter(mDepAdapter);
            }
            scrollToTop();

        } else {
            loadDepOnline();
        }

        // The breadcrumb is redrawn even on a cache miss, so until the reply arrives it can name a
        // level while the list still shows the previous one.
        updatePath();
    }

    private void updatePath() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        final int size = mPaths.size();
        for (int i = 0; i < size; i++) {
            int start = ssb.length();
            DepInfo depInfo = mPaths.get(i);
            // Entries with a null or empty title get no span and no separator, so they drop out of
            // the breadcrumb; a root with a null title and one child B renders just "B".
            if (depInfo != null) {
                if (depInfo.getTitle() != null)
                    ssb.append(depInfo.getTitle());
            }
            int end = ssb.length();
            if (start < end) {
                IndexedClickableSpan span = new IndexedClickableSpan(i) {
                    @Override
                    public void onClick(@NonNull View widget, int index) {
                        // Tapping the last crumb does nothing; for path [R, A, B] (size 3),
                        // tapping A (index 1) makes A current and clears index 2 onward, leaving
                        // [R, A].
                        if (index != size - 1) {
                            curDep = mPaths.get(index);
                            if (size > index + 1) {
                                mPaths.subList(index + 1, size).clear();
                            }
                            loadDep();
                        }
                    }
                };
                ssb.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (i != size - 1) ssb.append(" > ");
            }
        }
        mTvPath.setText(ssb);
    }

    private void loadDepOnline() {
        // While another request holds the lock this call is dropped; onLoadDep sends it afterwards
        // if curDep is still uncached.
        if (!isLock) {
            isLock = true;
            mLoadingId = curDep.getId();
            // Asks for one level below curDep; the reply goes to onLoadDep, the name before the @.
            JsonModal param = new JsonModal(false);
            param.put("mode", 1);
            param.put("orgOrDeptId", curDep.getId());
            param.put("depth", 1);
            param.put("filter", 1);
            AjwxUtil.runAjwxTask(main, "onLoadDep@contact.catalog", param, this);
        }
    }

    public void onLoadDep(Object data) {
        // Read once up front so that skipping, caching and the final comparison all use the
        // requested id, even though loadDepOnline at the end may overwrite mLoadingId.
        String loadedId = mLoadingId;
        if (data instanceof JsonModal) {
            JsonModal result = (JsonModal) data;
            List<DepInfo> depInfoList = new ArrayList<>();
            JsonModal orgList = result;
            // Each step into the org array, an element or extras is undone by a pop, including on
            // the skip path, so the cursor ends back at the reply's top.
            if (orgList.asModal("org") != null) {
                int len = orgList.length();
                for (int i = 0; i < len; i++) {
                    orgList.ofModal(i);
                    DepInfo depInfo = new DepInfo();
                    String oId = orgList.optString("orgId");
                    // Fills the root crumb's title when none was given.
                    if (orgTitle == null && TextUtils.equals(orgId, oId)) {
                        orgTitle = orgList.optString("orgTitle");
                        mPaths.get(0).setTitle(orgTitle);
                        updatePath();
                    }
                    // The requested node itself and entries with orgType 1 are left out of the
                    // list.
                    if (TextUtils.equals(loadedId, oId) || orgList.optInt("orgType") == 1) {
                        orgList.pop();
                        continue;
                    }
                    depInfo.setId(oId);
                    depInfo.setShowOrder(orgList.optInt("showOrder"));
                    depInfo.setTitle(orgList.optString("orgTitle"));
                    JsonModal extras = orgList.asModal("extras");
                    if (extras != null) {
                        // With the cursor inside extras, an alias there overrides orgTitle as the
                        // shown title.
                        if (orgList.exist("alias")) {
                            depInfo.setTitle(orgList.optString("alias"));
                        }
                        orgList.pop();
                    }
                    orgList.pop();
                    depInfoList.add(depInfo);
                }
                orgList.pop();
            }
            Collections.sort(depInfoList, new Comparator<DepInfo>() {
                @Override
                public int compare(DepInfo a, DepInfo b) {
                    // Ascending showOrder with ties broken by title: showOrder 2 vs 5 gives -3, so
                    // the 2 sorts first.
                    if (a.getShowOrder() != b.getShowOrder()) {
                        return a.getShowOrder() - b.getShowOrder(); //先按显示顺序比较
                    } else {
                        return a.getTitle().compareTo(b.getTitle());    //如果相同按标题比较
                    }
                }
            });
            // Stored under the id that was requested, and shown only if that level is still
            // current.
            mCaches.put(loadedId, depInfoList);
            if (TextUtils.equals(loadedId, curDep.getId())) {
                mDepAdapter.setNewData(depInfoList);
                if (mRecyclerView.getAdapter() != mDepAdapter) {
                    mRecyclerView.setAdapter(mDepAdapter);
                }
                scrollToTop();
            }
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
        // Cleared on both outcomes; a failed load caches nothing, so returning to that level asks
        // again.
        isLock = false;
        // If the user moved to another uncached level while this ran, that load was dropped by the
        // lock and is sent now; e.g. while A loads the user opens B, A's reply is cached, then B
        // is requested.
        if (!TextUtils.equals(loadedId, curDep.getId()) && !mCaches.containsKey(curDep.getId())) {
            loadDepOnline();
        }
    }

    private void searchDep(String keyword) {
        // A search while a load or search runs, or with an empty keyword, is dropped without
        // feedback.
        if (!isLock && !TextUtils.isEmpty(keyword)) {
            isLock = true;
            JsonModal param = new JsonModal(false);
            param.put("keyword", keyword);
            // Searches the whole root organization, not only curDep's subtree.
            param.put("orgId", orgId);

            AjwxUtil.runAjwxTask(main, "onSearchDep@user.searchDep", param, this);
        }
    }

    public void onSearchDep(Object data) {
        if (data != null) {
            JsonModal result = (JsonModal) data;
            // Unlike onLoadDep, this neither caches results nor sends a level load that was
            // skipped while it held the lock.
            List<DepInfo> list = result.toList(DepInfo.class);
            mSearchAdapter.setNewData(list);
            if (mRecyclerView.getAdapter() != mSearchAdapter) {
                mRecyclerView.setAdapter(mSearchAdapter);
            }
            scrollToTop();
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
        isLock = false;
    }

    static class DepAdapter extends BaseQuickAdapter<DepInfo, BaseViewHolder> {

        DepAdapter() {
            super(R.layout.item_dep_read);
        }

        @Override
        protected void convert(BaseViewHolder helper, DepInfo item) {
            // Rows never show the selected marker on this page.
            helper.setText(R.id.tv_org, item.getTitle())
                    .setVisible(R.id.iv_selected, false);
        }
    }

    abstract static class IndexedClickableSpan extends ClickableSpan {
        /**
         * Fixed at construction, so each breadcrumb span reports its own position in mPaths.
         */
        private int index;

        public IndexedClickableSpan(int index) {
            this.index = index;
        }

        @Override
        public void onClick(@NonNull View widget) {
            onClick(widget, index);
        }

        public abstract void onClick(@NonNull View widget, int index);
    }

}
