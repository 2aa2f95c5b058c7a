/*
 * Builds a tabbed panel listing live-room audience members by block type: a horizontal tab strip
 * sits above a ViewPager, and each page holds a pull-to-refresh list for one type. The panel has
 * two pages, plus a third only when mLive reports a meeting. Each page's BlockAdapter is stored as
 * the tag of its SwipeRefreshLayout and registered in mViews under its type; page index plus one
 * gives the type. Loads and block toggles go through TaskDispatcher as start/end method pairs
 * named by string, and the adapter's lock keeps one request per page at a time. Tab taps and page
 * swipes keep the tab highlight and the pager in step, and "update-block" messages patch matching
 * rows.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.cloud.ViewPagerAdapter;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.util.ArrayList;
import java.util.List;

public class AuxiLiveBlocksView implements AuxiPort, AuxiPost, ViewPager.OnPageChangeListener,
        BaseQuickAdapter.OnItemChildClickListener, SwipeRefreshLayout.OnRefreshListener,
        BaseQuickAdapter.RequestLoadMoreListener {
    private CoreActivity main;
    private CoreModal modal;
    private TabAdapter tabAdapter;
    private ViewPager mPager;
    private LiveUtil mLive;
    /**
     * Maps block type (1 to 3) to its page's SwipeRefreshLayout. Every lookup by type goes through
     * this map, so a type without a page gives null.
     */
    private SparseArray<SwipeRefreshLayout> mViews;

    /**
     * Type values double as page order: page index i holds type i + 1, which onRefresh and
     * onLoadMoreRequested rely on.
     */
    private static final int TYPE_MUTE_CHAT = 1;//禁言
    private static final int TYPE_BAN = 2;//拉黑
    private static final int TYPE_MUTE_MIC = 3;//静音


    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        // The fix's tag must be a LiveUtil; its isMeeting result decides whether the mic-mute tab
        // and page exist.
        mLive = (LiveUtil) modal.getFix().getTag();

        AuxiLinear view = new AuxiLinear(main);
        view.setOrientation(LinearLayout.VERTICAL);

        RecyclerView rv = new RecyclerView(view.getContext());

        List<String> titles = new ArrayList<>(2);
        titles.add("禁言");
        titles.add("黑名单");
        if (mLive.isMeeting())//多方音视频会议
            titles.add("静音");

        tabAdapter = new TabAdapter(titles);
        tabAdapter.setOnItemChildClickListener(this);

        rv.setNestedScrollingEnabled(false);
        LinearLayoutManager manager = new LinearLayoutManager(main);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv.setLayoutManager(manager);
        rv.setAdapter(tabAdapter);
        view.addView(rv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, main.getResDimensionPixelSize(R.dimen.title_height)));

        mPager = new ViewPager(main);
        ViewPagerAdapter pageAdapter = new ViewPagerAdapter();
        // Created before the pages because renderPage registers each page here and then starts its
        // first load, which finds the adapter through this map.
        mViews = new SparseArray<>(titles.size());

        // Pages must be added in type order so that page index plus one equals the type.
        pageAdapter.addView(renderPage(mPager, TYPE_MUTE_CHAT));
        pageAdapter.addView(renderPage(mPager, TYPE_BAN));
        if (mLive.isMeeting()) {//多方音视频会议
            pageAdapter.addView(renderPage(mPager, TYPE_MUTE_MIC));
        }

        mPager.addOnPageChangeListener(this);
        mPager.setAdapter(pageAdapter);
        view.addView(mPager);

        view.setAgency(this);
        return view;
    }

    /**
     * Start half of a TaskSafeRef pair: requests one batch of 15 entries beginning at the
     * adapter's from offset and returns {code, result} for loadBlocksEnd. The type is written into
     * result so the end half can tell which page the answer belongs to.
     */
    public Object loadBlocksStart(int type) {
        JsonModal result = new JsonModal(false);
        result.put("type", type);

        JsonModal params = new JsonModal(false);
        params.put("type", type);
        params.put("from", getAdapterOfType(type).getFrom());
        params.put("count", 15);
        String url = LiveUtil.getEid() + "/blocks?";
        url = NetA2Mapper.formatUrl(url, LangUtil.toParams(params.toGeneric()));
        // reqData fills result with the response and returns the status code that loadBlocksEnd
        // branches on.
        int code = main.getMainHttp().reqData("live", new String[]{url}, null, result);
        return new Object[]{code, result};
    }

    /**
     * Clears the spinner and the lock on every outcome, then merges the entries: a from of 0
     * replaces the list, any other value appends, and from advances by the count received.
     * Example: with total 40, the list grows to 15, 30, then 40 items, and only the third answer
     * ends load-more.
     */
    public void loadBlocksEnd(int code, JsonModal result) {
        SwipeRefreshLayout mRefresh = mViews.get(result.optInt("type"));
        mRefresh.setRefreshing(false);
        BlockAdapter adapter = (BlockAdapter) mRefresh.getTag();
        adapter.setLock(false);
        // Any nonzero code marks the load-more footer as failed before the code-specific toast
        // below.
        if (code != 0)
            adapter.loadMoreFail();
        if (code == 0) {
            if (result.asModal("elements") != null) {
                List<AuxiLiveAudienceView.AudienceInfo> audienceList = (List) result.toList(AuxiLiveAudienceView.AudienceInfo.class);
                int from = adapter.getFrom();
                if (from == 0) {
                    adapter.setNewData(audienceList);
                } else {
                    adapter.addData(audienceList);
                }
                from += audienceList.size();
                adapter.setFrom(from);
                // Closes the asModal step above before total is read.
                result.pop();
            }

            // If elements was absent, from and the list stay unchanged and only this completion
            // check runs.
            if (adapter.getData().size() < result.optInt("total"))
                adapter.loadMoreComplete();
            else adapter.loadMoreEnd(true);
        } else if (code == 1) {
            CommonUtil.toast("没有权限");
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
    }

    /**
     * Looks up the adapter by type, not by current page. It throws if that type has no page, for
     * example TYPE_MUTE_MIC outside a meeting.
     */
    private BlockAdapter getAdapterOfType(int type) {
        SwipeRefreshLayout mRefresh = mViews.get(type);
        return (BlockAdapter) mRefresh.getTag();
    }

    /**
     * Skips the request while the adapter is locked by a load or a block toggle, so repeated
     * refresh or scroll events do not stack duplicate requests. loadBlocksEnd releases the lock.
     */
    private void loadBlocks(int type) {
        BlockAdapter mAdapter = getAdapterOfType(type);
        if (!mAdapter.isLock()) {
            mAdapter.setLock(true);
            TaskDispatcher.push(new TaskSafeRef(this, "loadBlocksStart",
                    new Class[]{int.class}, new Object[]{type},
                    "loadBlocksEnd", new Class[]{int.class, JsonModal.class}));
        }
    }

    /**
     * Builds one page for a type and immediately starts its first load. Because mViews.put runs
     * before loadBlocks, getAdapterOfType can find the adapter during that call.
     */
    private View renderPage(ViewPager pager, int type) {
        SwipeRefreshLayout mRefresh = new SwipeRefreshLayout(pager.getContext());
        mRefresh.setColorSchemeColors(ContextCompat.getColor(pager.getContext(), R.color.title_wrap));
        RecyclerView rv = new RecyclerView(mRefresh.getContext());

        // The adapter is stored as the SwipeRefreshLayout's tag. getAdapterOfType and
        // loadBlocksEnd recover it from there.
        BlockAdapter mAdapter = new BlockAdapter(R.layout.item_live_blacklist, (CoreInfo) main.getSetting(), type);
        View emptyView = modal.getScaledLayout(R.layout.view_empty_list);
        ((TextView) emptyView.findViewById(R.id.tv_hint)).setText("暂无用户~~");
        mAdapter.setEmptyView(emptyView);
        // Load-more requests go to onLoadMoreRequested, and row button taps go to
        // onItemChildClick.
        mAdapter.setOnLoadMoreListener(this, rv);
        mAdapter.setOnItemChildClickListener(this);

        rv.setLayoutManager(new LinearLayoutManager(pager.getContext()));
        rv.addItemDecoration(new ItemDividerDecoration(pager.getContext(), LinearLayoutManager.VERTICAL));
        rv.setAdapter(mAdapter);
        mRefresh.setTag(mAdapter);

        mRefresh.addView(rv);
        mRefresh.setOnRefreshListener(this);
        mViews.put(type, mRefresh);

        loadBlocks(type);
        return mRefresh;
    }

    /**
     * Start half of a block toggle. It copies clickPos into selected, so onBlockEnd updates the
     * row that was tapped even if clickPos changes meanwhile. It then sends a PUT for that member
     * carrying, as a query parameter, the current flag for the adapter's type.
     */
    public Object onBlockStart(BlockAdapter adapter) {
        adapter.setSelected(adapter.getClickPos());
        AuxiLiveAudienceView.AudienceInfo info = adapter.getItem(adapter.getSelected());
        String id = info.getUid();
        JsonModal data = new JsonModal(false);
        if (adapter.getType() == TYPE_MUTE_CHAT)
            data.put("muteChat", info.isMuteChat());//禁言
        else if (adapter.getType() == TYPE_BAN)
            data.put("ban", info.isBan());//拉黑
        else if (adapter.getType() == TYPE_MUTE_MIC)
            data.put("muteMic", info.isMuteMic());//静音

        String url = String.format("%s/block/%s?", LiveUtil.getEid(), id);
        url = NetA2Mapper.formatUrl(url, LangUtil.toParams(data.toGeneric()));
        int code = main.getMainHttp().reqCode("live", new String[]{url},
                new NetReqParam("PUT", null), NetClient.AUXI_TEXT);
        return new Object[]{code, adapter};
    }

    /**
     * Builds the result toast from the type's label; when flag is true, the lifting word is put in
     * front of the label.
     */
    private void toast(boolean flag, int type) {
        String str = null;
        if (type == TYPE_MUTE_CHAT)
            str = "禁言";
        else if (type == TYPE_BAN)
            str = "拉黑";
        else if (type == TYPE_MUTE_MIC)
            str = "静音";

        CommonUtil.toast(String.format("已%s%s", flag ? "解除" : "", str));
    }

    /**
     * The lock is released first on every path. On code 0, inverts the local flag for the
     * adapter's type on the selected row, toasts the new state and redraws only that row.
     */
    public void onBlockEnd(int code, BlockAdapter adapter) {
        adapter.setLock(false);
        if (code == 0) {
            AuxiLiveAudienceView.AudienceInfo info = adapter.getItem(adapter.getSelected());
            if (adapter.getType() == TYPE_MUTE_CHAT) {
                boolean flag = !info.isMuteChat();
                info.setMuteChat(flag);
                toast(flag, TYPE_MUTE_CHAT);
            } else if (adapter.getType() == TYPE_BAN) {
                boolean flag = !info.isBan();
                info.setBan(flag);
                toast(flag, TYPE_BAN);
            } else if (adapter.getType() == TYPE_MUTE_MIC) {
                boolean flag = !info.isMuteMic();
                info.setMuteMic(flag);
                toast(flag, TYPE_MUTE_MIC);
            }
            adapter.notifyItemChanged(adapter.getSelected());
        } else if (code == 1) {
            CommonUtil.toast("没有权限");
        } else {
            main.log.d("block error" + code);
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
    }

    /**
     * Uses the same lock as loadBlocks, so a toggle cannot start during a page load on that
     * adapter, and vice versa; a tap in that window is dropped.
     */
    private void blockAudience(BlockAdapter adapter) {
        if (!adapter.isLock()) {
            adapter.setLock(true);
            TaskDispatcher.push(new TaskSafeRef(this, "onBlockStart",
                    new Class[]{BlockAdapter.class}, new Object[]{adapter},
                    "onBlockEnd", new Class[]{int.class, BlockAdapter.class}));
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // changeTab returns false when the tab is already selected, so a repeated tap neither
        // redraws nor moves the pager. Moving the pager then fires onPageSelected, whose own
        // changeTab call returns false.
        if (adapter instanceof TabAdapter) {
            if (((TabAdapter) adapter).changeTab(position)) {
                if (mPager.getCurrentItem() != position)
                    mPager.setCurrentItem(position);
            }
        } else if (adapter instanceof BlockAdapter) {
            BlockAdapter mAdapter = (BlockAdapter) adapter;
            // The position is stored on the adapter because the request runs later through
            // TaskDispatcher and receives only the adapter.
            mAdapter.setClickPos(position);
            blockAudience(mAdapter);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        tabAdapter.changeTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onRefresh() {
        // Page index plus one is the type. Resetting from to 0 makes loadBlocksEnd replace the
        // list instead of appending.
        int type = mPager.getCurrentItem() + 1;
        getAdapterOfType(type).setFrom(0);
        loadBlocks(type);
    }

    @Override
    public void onLoadMoreRequested() {
        loadBlocks(mPager.getCurrentItem() + 1);
    }

    /**
     * Expects data as uid, chat flag and ban flag separated by tabs, where "-1" leaves that list
     * untouched; at least three fields are needed. Each stored flag is set to the inverse of the
     * received value, and only the first row with that uid in the chat and ban lists is redrawn.
     */
    @Override
    public void onMessage(View view, String data, String target) {
        if (TextUtils.equals(target, "update-block")) {
            String[] blockData = data.split("\t");
            String audienceId = blockData[0];
            if (!TextUtils.equals(blockData[1], "-1")) {
                boolean muteChat = Boolean.parseBoolean(blockData[1]);
                BlockAdapter adapter = getAdapterOfType(TYPE_MUTE_CHAT);
                for (int i = 0; i < adapter.getItemCount(); ++i) {
                    AuxiLiveAudienceView.AudienceInfo info = adapter.getItem(i);
                    if (TextUtils.equals(info.getUid(), audienceId)) {
                        info.setMuteChat(!muteChat);
                        adapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
            if (!TextUtils.equals(blockData[2], "-1")) {
                boolean ban = Boolean.parseBoolean(blockData[2]);
                BlockAdapter adapter = getAdapterOfType(TYPE_BAN);
                for (int i = 0; i < adapter.getItemCount(); ++i) {
                    AuxiLiveAudienceView.AudienceInfo info = adapter.getItem(i);
                    if (TextUtils.equals(info.getUid(), audienceId)) {
                        info.setBan(!ban);
                        adapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Per-page list adapter that also holds the page's paging offset, request lock, tapped row,
     * selected row and block type.
     */
    private static class BlockAdapter extends BaseQuickAdapter<AuxiLiveAudienceView.AudienceInfo, BaseViewHolder> {
        private int clickPos;//单击的位置
        private int selected;//选中的会员
        /**
         * Offset of the next batch to request. onRefresh resets it to 0, and loadBlocksEnd
         * advances it.
         */
        private int from;
        private boolean isLock;
        private CoreInfo mCoreInfo;
        private int type;

        public BlockAdapter(int layoutResId, CoreInfo coreInfo, int type) {
            super(layoutResId);
            mCoreInfo = coreInfo;
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getFrom() {
            return from;
        }

        public void setFrom(int from) {
            this.from = from;
        }

        public boolean isLock() {
            return isLock;
        }

        public void setLock(boolean lock) {
            isLock = lock;
        }

        public int getClickPos() {
            return clickPos;
        }

        public void setClickPos(int clickPos) {
            this.clickPos = clickPos;
        }

        public int getSelected() {
            return selected;
        }

        public void setSelected(int selected) {
            this.selected = selected;
        }

        /**
         * The avatar path comes from the user's cache directory keyed by uid, and the default
         * avatar shows while loading and on error.
         */
        @Override
        protected void convert(BaseViewHolder helper, AuxiLiveAudienceView.AudienceInfo item) {
            Glide.with(helper.itemView.getContext())
                    .load(mCoreInfo.getUserCacheDir(item.getUid(), "head/h.png"))
                    .placeholder(R.drawable.default_avatar_40dp)
                    .error(R.drawable.default_avatar_40dp)
                    .dontAnimate()
                    .into((ImageView) helper.getView(R.id.iv_avatar));

            // The button shows the type's own label when the member has that type's flag set, and
            // the lifting label otherwise. Its click is reported through onItemChildClick.
            String operation = "解除";
            if (getType() == TYPE_MUTE_CHAT && item.isMuteChat())//禁言
                operation = "禁言";
            else if (getType() == TYPE_BAN && item.isBan())//拉黑
                operation = "拉黑";
            else if (getType() == TYPE_MUTE_MIC && item.isMuteMic())//静音
                operation = "静音";

            helper.setText(R.id.tv_nickname, item.getName())
                    .setText(R.id.tv_cancel, operation)
                    .addOnClickListener(R.id.tv_cancel);
        }
    }

    /**
     * Tab strip adapter that remembers one selected position and draws that row larger and in the
     * accent color.
     */
    public static class TabAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
        private int selected;

        public TabAdapter(@Nullable List<String> data) {
            super(R.layout.item_topic, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            TextView tvTitle = helper.getView(R.id.tv_title);
            helper.setText(R.id.tv_title, item)
                    .addOnClickListener(R.id.tv_title);
            if (helper.getAdapterPosition() == selected) {
                helper.setTextColor(R.id.tv_title, AppUtil.getResColor(helper.itemView.getResources(), R.color.title_wrap));
                tvTitle.setTextSize(18F);
            } else {
                helper.setTextColor(R.id.tv_title, Color.BLACK);
                tvTitle.setTextSize(16F);
            }
        }

        /**
         * Redraws both the old and new rows so the highlight moves, and returns true only when the
         * position actually changed. Example: with selected 0, changeTab(1) redraws rows 0 and 1
         * and returns true; calling changeTab(1) again returns false.
         */
        public boolean changeTab(int position) {
            boolean flag = false;
            int oldSelect = selected;
            if (position != selected) {
                flag = true;
                selected = position;
                notifyItemChanged(oldSelect);
                notifyItemChanged(position);
            }
            return flag;
        }
    }
}
