/*
 * Drives an organization search page: text arrives through onMessage, searchOrg sends a keyword
 * query with a paging cursor, and onSearchOrg fills an adapter-backed list and a footer showing
 * the match count with an optional "view more" link. A first search shows at most five rows.
 * Tapping the footer requests the next page with the stored cursor and then shows everything
 * gathered in dataList. Picking a row stores it under the shared key "org" and finishes the
 * activity with the entry; the create links finish it with "createOrg" instead, and isLock lets
 * only one request run at a time.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

import java.util.ArrayList;
import java.util.List;

public class AuxiSearchOrgPage implements AuxiPort, AuxiPost, OnShowEvent, BaseQuickAdapter.OnItemClickListener {
    private CoreModal modal;
    private CoreActivity main;
    /**
     * Paging cursor returned by the last response; the empty string asks for the first page, and
     * searchOrg resets it unless a load-more is in progress.
     */
    private String cursor = "";
    /**
     * Page size sent as "count"; a response with fewer items than this is treated as the last
     * page.
     */
    private int mCount = 30;
    private String entry;
    private FixCoreView core;
    private RecyclerView mRecyclerView;
    private OrgAdapter mOrgAdapter;
    private LinearLayout mNotFoundLayout;
    private String searchText;
    /**
     * Set while a request is in flight and cleared only in onSearchOrg, so searches issued
     * meanwhile are dropped rather than queued.
     */
    private boolean isLock;
    /**
     * True when the next response should be appended to dataList and shown whole; onMessage and
     * setNoLoadMore clear it.
     */
    private boolean isLoadMore;

    private int formatType = 1;
    private int orgType;

    private TextView tvLoadMore;
    /**
     * Filled with the shortened count from getCountStr.
     */
    private String countTips = "约有%s条匹配的记录";
    /**
     * Every hit gathered for the current keyword, including first-page hits hidden behind the
     * five-row preview; onMessage replaces it for each new input.
     */
    private List<AuxiDepEditPage.DepInfo> dataList = new ArrayList<>();

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        entry = data.optString("entry");
        // An orgType of 0 keeps the field out of the request, so results are not filtered by type.
        orgType = data.optInt("orgType");
        core = (FixCoreView) modal.getScaledLayout(R.layout.auxi_search_org_page);
        //更改系统手势主题为正常主题
        core.setQuickGestureMode(0);
        core.setAgency(this);
        initView();
        return core;
    }


    private void initView() {
        mRecyclerView = (RecyclerView) core.findViewById(R.id.rv_list);
        //暂无数据
        mNotFoundLayout = (LinearLayout) core.findViewById(R.id.ll_center);
        LinearLayout mNotFoundTopLayout = (LinearLayout) core.findViewById(R.id.ll_top);
        mNotFoundTopLayout.setVisibility(View.VISIBLE);
        TextView createTv1 = (TextView) core.findViewById(R.id.tv_notfound_create);
        TextView createTv2 = (TextView) core.findViewById(R.id.tv_notfound_create2);
        createTv1.setClickable(true);
        createTv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AuxiSearchOrgPage.this.createOrg(view);
            }
        });
        createTv2.setClickable(true);
        createTv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AuxiSearchOrgPage.this.createOrg(view);
            }
        });

        mRecyclerView.addItemDecoration(new ItemDividerDecoration(main, LinearLayoutManager.VERTICAL));
        mOrgAdapter = new OrgAdapter();
        //设置item点击事件
        mOrgAdapter.setOnItemClickListener(this);
        mRecyclerView.setAdapter(mOrgAdapter);

        // The footer is built in code: a horizontal LinearLayout holding tvLoadMore with a margin
        // of 10 scaled units on each side, set as the adapter footer so it follows the last row.
        int dpSize = 10;
        int spTextSize = 17;
        int pxSize = core.getScaledSize(dpSize);
        LinearLayout buttomLy = new LinearLayout(main);
        buttomLy.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        lp.setMargins(pxSize, pxSize, pxSize, pxSize);

        tvLoadMore = new TextView(main);
        tvLoadMore.setGravity(Gravity.CENTER);
        tvLoadMore.setTextSize(spTextSize);

        // Hidden until a response decides whether to show a plain count or a load-more link.
        tvLoadMore.setVisibility(View.GONE);
        tvLoadMore.setEnabled(true); //true 表示可以点击， false 表示不可以点击
        tvLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking a load-more stops searchOrg from clearing the cursor, so the request
                // continues after the last page, and makes onSearchOrg append instead of replace.
                isLoadMore = true;
                searchOrg(searchText);
            }
        });
        tvLoadMore.setText("");
        mOrgAdapter.setFooterView(buttomLy);
        buttomLy.addView(tvLoadMore, lp);
    }


    @Override
    public void onShow(View view) {
        // Reads back the organization chosen in onItemClick, if any, and posts its title with "$b"
        // to the base layout, or null when nothing was chosen.
        AuxiDepEditPage.DepInfo depInfo = (AuxiDepEditPage.DepInfo) main.getShared("org", true);
        main.baseLayout.post(depInfo != null ? depInfo.getTitle() : null, "$b");
    }


    /**
     * "search.1" requires at least two characters and toasts otherwise; "search.2" clears the list
     * on empty input, searches from two characters on and ignores a single character.
     */
    @Override
    public void onMessage(View view, String data, String target) {
        // Any new input starts a fresh result set. Without a fresh list, hits from the previous
        // keyword would be appended to the new ones.
        dataList = new ArrayList<>();
        isLoadMore = false;
        //带search.1标签
        if (TextUtils.equals(target, "search.1")) {
            if (data.length() > 1) {
                searchOrg(data);
            } else {
                CommonUtil.toast("请至少输入2个关键字");
                tvLoadMore.setVisibility(View.GONE);
            }
        } else if (TextUtils.equals(target, "search.2")) {//带search.2标签
            if (TextUtils.isEmpty(data)) {
                mOrgAdapter.setNewData(null);
                tvLoadMore.setVisibility(View.GONE);
            } else if (data.length() > 1) {
                searchOrg(data);
            }
        }
    }


    /**
     * Builds the request from keyword, cursor, count, format and the optional orgType, and runs it
     * as a task whose name begins with onSearchOrg, the handler below that reads the response.
     */
    private void searchOrg(String text) {
        // A new search must start from the first page, so the cursor is cleared before the lock
        // check.
        if (!isLoadMore) {
            cursor = "";
        }
        // While a request is pending the call does nothing, and searchText keeps the previous
        // keyword.
        if (!isLock) {
            isLock = true;
            searchText = text;
            JsonModal jsonModal = new JsonModal(false);
            jsonModal.put("keyword", text);
            jsonModal.put("cursor", cursor);
            jsonModal.put("count", mCount);
            jsonModal.put("format", formatType);
            if (orgType != 0) {
                jsonModal.put("orgType", orgType);
            }
            AjwxUtil.runAjwxTask(main, "onSearchOrg@user.searchOrg", jsonModal, this);
        }
    }

    /**
     * Counts of 10000 or more are shown in units of 10000 with a "W" suffix, using zero, one or
     * two decimals as needed: 30000 gives "3W", 25000 gives "2.5W", 12345 gives "1.23W", and 9999
     * stays "9999".
     */
    private String getCountStr(int count) {
        String countStr;
        if (count >= 10000) {
            if (count % 10000 == 0) {
                countStr = (count / 10000) + "W";
            } else {
                if (count % 1000 == 0) {
                    countStr = String.format("%.1f", count / 10000.0) + "W";
                } else {
                    countStr = String.format("%.2f", count / 10000.0) + "W";
                }
            }
        } else {
            countStr = count + "";
        }
        return countStr;
    }

    /**
     * Shows the count as plain grey text and disables the footer, so a disabled TextView no longer
     * fires its click listener, and leaves load-more mode.
     */
    private void setNoLoadMore(int count) {
        isLoadMore = false;
        tvLoadMore.setEnabled(false); //true 表示可以点击， false 表示不可以点击
        tvLoadMore.setVisibility(View.VISIBLE);
        String text = String.format(countTips, getCountStr(count));
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#646464")), 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tvLoadMore.setText(spannableString);
    }

    /**
     * Shows the count in grey followed by a blue "查看更多>>" link and enables the footer; the two
     * spans split at the end of the count part.
     */
    private void setNormalLoadMore(int count) {
        isLoadMore = true;
        tvLoadMore.setEnabled(true); //true 表示可以点击， false 表示不可以点击
        tvLoadMore.setVisibility(View.VISIBLE);
        String countText = String.format(countTips, getCountStr(count)) + "，";
        String loadMoreText = "查看更多>>";
        String text = countText + loadMoreText;
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#646464")), 0, countText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#2C8AD3")), countText.length(), text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tvLoadMore.setText(spannableString);
    }


    /**
     * A null result means the request failed and only a toast is shown; otherwise the next cursor
     * is saved and the branch follows page size and mode. Example: a first search returning 30 of
     * 100 hits stores all 30 in dataList, shows rows 1 to 5 and the link; tapping it sends the
     * saved cursor, and a reply of 12 (fewer than mCount) brings dataList to 42, shows all 42 and
     * the plain count.
     */
    public void onSearchOrg(Object data) {
        if (data != null) {
            JsonModal result = (JsonModal) data;
            int count = result.optInt("total");
            cursor = result.optString("cursor");
            JsonModal newResult = result.optModal("items");
            List<AuxiDepEditPage.DepInfo> list = newResult.toList(AuxiDepEditPage.DepInfo.class);
            if (list != null && list.size() != 0) {
                mNotFoundLayout.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                if (list.size() < mCount) {
                    //如果是加载更多 更新数据列表并改为无可加载的UI
                    if (isLoadMore) {
                        dataList.addAll(list);
                        mOrgAdapter.setNewData(dataList);
                        setNoLoadMore(count);
                    }
                    //如果不是加载更多 设置UI和数据
                    else {
                        dataList.addAll(list);
                        // On a first search the link appears only with at least five hits; with
                        // fewer, all are shown with the plain count.
                        if (list.size() >= 5) {
                            List<AuxiDepEditPage.DepInfo> newDataList = list.subList(0, 5);
                            mOrgAdapter.setNewData(newDataList);
                            setNormalLoadMore(count);
                        } else {
                            mOrgAdapter.setNewData(list);
                            setNoLoadMore(count);
                        }
                    }
                } else {
                    //如果是加载更多，更新UI并展示全部新的数据列表
                    dataList.addAll(list);
                    // A full page means more may follow, so the link stays in both modes;
                    // load-more shows the whole accumulated list, a first search only its first
                    // five rows.
                    if (isLoadMore) {
                        setNormalLoadMore(count);
                        mOrgAdapter.setNewData(dataList);
                    } else {
                        setNormalLoadMore(count);
                        List<AuxiDepEditPage.DepInfo> newDataList = list.subList(0, 5);
                        mOrgAdapter.setNewData(newDataList);
                    }
                }
            } else {
                // An empty page during load-more keeps what was gathered and only switches the
                // footer to the plain count; on a first search the not-found layout replaces the
                // list.
                if (isLoadMore) {
                    setNoLoadMore(count);
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mNotFoundLayout.setVisibility(View.GONE);
                    mOrgAdapter.setNewData(dataList);
                } else {
                    //无查询结果
                    tvLoadMore.setText("");
                    tvLoadMore.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.GONE);
                    mNotFoundLayout.setVisibility(View.VISIBLE);
                    mOrgAdapter.setNewData(null);
                }
            }
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
        // Unlocks after failures too, so the next search can be sent.
        isLock = false;
    }

    /**
     * Hides the keyboard and finishes the page with entry replaced by "createOrg", without storing
     * an organization.
     */
    public void createOrg(View view) {
        entry = "createOrg";
        InputMethodManager imm = (InputMethodManager) modal.getMain().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        main.setFreePost(true, null, entry);
        main.finish();
    }

    /**
     * Hides the keyboard first, then stores the tapped organization under "org" for the caller and
     * for onShow and finishes with the original entry; a null item leaves the page open.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        InputMethodManager imm = (InputMethodManager) modal.getMain().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        AuxiDepEditPage.DepInfo depInfo = (AuxiDepEditPage.DepInfo) adapter.getItem(position);
        if (depInfo != null) {
            main.setShared("org", depInfo);
            main.setFreePost(true, null, entry);
            main.finish();
        }
    }


    /**
     * Binds each row to its title and always hides the selection mark, since this list keeps no
     * selection.
     */
    public static class OrgAdapter extends BaseQuickAdapter<AuxiDepEditPage.DepInfo, BaseViewHolder> {
        OrgAdapter() {
            super(R.layout.item_dep_read);
        }

        @Override
        protected void convert(BaseViewHolder helper, AuxiDepEditPage.DepInfo item) {
            helper.setText(R.id.tv_org, item.getTitle())
                    .setVisible(R.id.iv_selected, false);
        }
    }

}
