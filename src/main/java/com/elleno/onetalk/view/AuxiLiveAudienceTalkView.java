/*
 * Shows a paged, pull-to-refresh list for a live session, where the host accepts pending link-up
 * applications and invites audience members to link up. Pages load in sections: pending
 * applications from the links endpoint first, then, outside meeting mode, audience members from
 * the audiences endpoint. The adapter keeps the offset, the section, where the section starts and
 * how many members it skipped. Each request goes through TaskDispatcher as a start method paired
 * with an end callback, and the shared isLock flag allows one request in flight at a time. Pushed
 * messages update, remove or reload rows by uid, and a row's button either accepts an application
 * or sends an invite.
 */
package com.elleno.onetalk.view;

import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.JsonClass;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;
import com.elleno.view.PressTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as its own layout's agency and as the refresh, load-more and row-button listener, so
 * all list state lives in this one instance.
 */
public class AuxiLiveAudienceTalkView implements AuxiPort, AuxiPost, OnShowEvent, BaseQuickAdapter.OnItemChildClickListener,
        SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {

    private CoreModal modal;
    private CoreActivity main;
    private CoreInfo mCoreInfo;
    private LiveUtil mLive;

    private SwipeRefreshLayout mRefresh;
    private AudienceTalkAdapter mAdapter;

    /**
     * isLock is set while a load, accept or invite request is pending and is cleared first in each
     * end callback. isLoadEnd turns true only when the links section ends in meeting mode, and it
     * is cleared when a first links page replaces the list.
     */
    private boolean isLock, isLoadEnd;
    /**
     * selected holds the last clicked or located row index. audio is read once from the load data
     * and sent as the invite mode.
     */
    private int selected, audio;
    /**
     * The row object clicked last, kept so the end callbacks can find where it sits now even if
     * rows moved meanwhile.
     */
    private AudienceTalkInfo selectedInfo;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle); main = modal.getMain();
        // The fix's tag is cast to LiveUtil, so it must hold one before this view loads.
        mCoreInfo = (CoreInfo) main.getSetting(); mLive = (LiveUtil) modal.getFix().getTag();

        audio = data.optInt("audio");

        AuxiLayout view = new AuxiLayout(main);
        mRefresh = new SwipeRefreshLayout(view.getContext());
        mRefresh.setColorSchemeColors(ContextCompat.getColor(main, R.color.title_wrap));
        mRefresh.setOnRefreshListener(this);

        RecyclerView recyclerView = new RecyclerView(mRefresh.getContext());
        recyclerView.addItemDecoration(new ItemDividerDecoration(main, 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        mAdapter = new AudienceTalkAdapter(mCoreInfo, mLive);
        // Registering with the RecyclerView lets the adapter call onLoadMoreRequested as the list
        // reaches its end.
        mAdapter.setOnLoadMoreListener(this, recyclerView);
        mAdapter.setOnItemChildClickListener(this);
        recyclerView.setAdapter(mAdapter);

        mRefresh.addView(recyclerView);
        view.addView(mRefresh);
        view.setAgency(this);
        return view;
    }

    /**
     * Accepts a pending application with a PUT to the session's link path for that audience
     * member, with status=1. Only the result code is returned, for onLinkEnd.
     */
    public Object onLinkStart(String audienceId) {
        JsonModal data = new JsonModal(false);
        data.put("status", 1);
        String params = NetA2Mapper.formatUrl(LiveUtil.getEid()+"/link/"+audienceId+"?",
                LangUtil.toParams(data.toGeneric()));
        int code = main.getMainHttp().reqCode("live", new String[]{params},
                new NetReqBody("PUT", null), NetClient.AUXI_TEXT);
        return new Object[]{code};
    }

    /**
     * Clears isLock before anything else so the next click or load is not refused. On code 0 the
     * row is marked accepted; codes 1, 2 and 3 give no-permission and expired toasts, and any
     * other code is logged and reported as a failure.
     */
    public void onLinkEnd(int code) {
        isLock = false;
        if (code == 0) {
            AudienceTalkInfo info = selectedInfo;
            info.setStatus(1);
            // indexOf gives -1 when the row is gone, for example after a refresh replaced the list
            // with new objects or call_out removed it, and then no row is redrawn.
            selected = mAdapter.getData().indexOf(info);
            if (selected >= 0) mAdapter.notifyItemChanged(selected);
        } else if (code == 1) {
            CommonUtil.toast("没有权限");
        } else if (code == 2 || code == 3) {
            CommonUtil.toast("已过期");
        } else {
            main.log.d("link error: " + code);
            CommonUtil.toast("连线失败");
        }
    }

    /**
     * Sends an invite as a POST to the same link path, with mode taken from the audio value read
     * in onLoad.
     */
    public Object onInviteStart(String audienceId) {
        JsonModal data = new JsonModal(false);
        data.put("mode", audio);
        String params = NetA2Mapper.formatUrl(LiveUtil.getEid()+"/link/"+audienceId+"?",
                LangUtil.toParams(data.toGeneric()));
        int code = main.getMainHttp().reqCode("live", new String[]{params},
                new NetReqBody("POST", null), NetClient.AUXI_TEXT);
        return new Object[]{code};
    }

    public void onInviteEnd(int code) {
        isLock = false;
        if (code == 0) {
            AudienceTalkInfo info = selectedInfo;
            // Status 0 with type 1 makes the adapter draw the greyed, unclickable invited label.
            info.setStatus(0); info.setType(1);
            selected = mAdapter.getData().indexOf(info);
            if (selected >= 0) mAdapter.notifyItemChanged(selected);
        } else if (code == 2) {
            // Code 2 means the broadcast has not started yet.
            CommonUtil.toast("尚未开播");
        } else {
            main.log.d("invite error: " + code);
            CommonUtil.toast("邀请失败");
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // isLock is shared with the page loads, so only one request runs at a time. A click while
        // a page loads is ignored. The clicked item is kept for the end callback, which finds its
        // current row.
        if (isLock) return;
        isLock = true; selected = position;
        AudienceTalkInfo talkInfo = mAdapter.getItem(position);
        selectedInfo = talkInfo;
        // A banned row releases the lock at once and sends nothing.
        if (talkInfo.isBan()) {
            isLock = false;
            CommonUtil.toast("不能邀请已加入黑名单的用户");
            return;
        }
        // Only a pending application (status 0, type 0, the row labelled accept) takes the accept
        // path. Every other clickable row, such as status -1 audience rows or status 4 and 5 rows
        // from update-online, gets an invite.
        if (talkInfo.getStatus() == 0 && talkInfo.getType() == 0) {
            TaskDispatcher.push(new TaskSafeRef(this, "onLinkStart", new Class[]{String.class},
                    new Object[]{mAdapter.getItem(position).getUid()}, "onLinkEnd", new Class[]{int.class}));
        } else {
            TaskDispatcher.push(new TaskSafeRef(this, "onInviteStart", new Class[]{String.class},
                    new Object[]{mAdapter.getItem(position).getUid()}, "onInviteEnd", new Class[]{int.class}));
        }
    }

    @Override
    public void onMessage(View view, String data, String from) {
        // update-status data is uid, type and status separated by tabs, and it is applied to the
        // matching list row in a posted task.
        if (TextUtils.equals(from, "update-status")) {
            final String[] inviteData = data.split("\t");
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    String uid = inviteData[0];
                    int type = Integer.valueOf(inviteData[1]);
                    int status = Integer.valueOf(inviteData[2]);
                    boolean isExist = false;
                    for (int i = 0; i < mAdapter.getItemCount(); i++) {
                        // Title rows and other view types are skipped, so only list rows are
                        // matched by uid.
                        if (mAdapter.getItemViewType(i) == AudienceTalkInfo.TYPE_LIST) {
                            AudienceTalkInfo info = mAdapter.getItem(i);
                            if (TextUtils.equals(uid, info.getUid())) {
                                isExist = true;
                                info.setType(type); info.setStatus(status);
                                mAdapter.notifyItemChanged(i); break;
                            }
                        }
                    }
                    // A new application (type 0, status 0) for a uid not yet shown reloads the
                    // list. This happens only in meeting mode and only after the links section has
                    // fully loaded, so it does not fire while paging.
                    if (mLive.isMeeting() && !isExist && type == 0 && status == 0 && isLoadEnd) {
                        AuxiLiveAudienceTalkView.this.onRefresh();
                    }
                }
            });
        } else if (TextUtils.equals(from, "update-block")) {
            // update-block data carries the uid first and the ban flag third. A flag of -1 leaves
            // ban as it was; otherwise Boolean.parseBoolean maps anything but true to false. No
            // redraw follows, because ban is only read on click.
            String[] blockData = data.split("\t");
            for (int i=0; i< mAdapter.getData().size(); i++) {
                AudienceTalkInfo talkInfo = mAdapter.getItem(i);
                if (TextUtils.equals(blockData[0], talkInfo.getUid())) {
                    if (!TextUtils.equals(blockData[2], "-1")) talkInfo.setBan(Boolean.parseBoolean(blockData[2]));
                    break;
                }
            }
        } else if (TextUtils.equals(from, "call_out")) {
            // call_out data is the bare uid, and the matching row is removed from the adapter.
            final String uid = data;
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    for (int i=0; i< mAdapter.getData().size(); i++) {
                        AudienceTalkInfo info = mAdapter.getItem(i);
                        if (TextUtils.equals(uid, info.getUid())) {
                            mAdapter.remove(i); break;
                        }
                    }
                }
            });
        } else if (TextUtils.equals(from, "update-online")) {
            // update-online data is a uid and a boolean separated by a tab. The row becomes type 0
            // with status 4 when added and 5 otherwise, which the adapter draws as linking if
            // LiveUtil reports the uid linking and as an invite button otherwise.
            final String[] arr = data.split("\t");
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    String uid = arr[0];
                    boolean isAdd = Boolean.parseBoolean(arr[1]);
                    for (int i = 0; i < mAdapter.getData().size(); i++) {
                        AudienceTalkInfo info = mAdapter.getItem(i);
                        if (TextUtils.equals(uid, info.getUid())) {
                            info.setType(0);
                            info.setStatus(isAdd ? 4 : 5);
                            mAdapter.notifyItemChanged(i);
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Requests one audience page of 15 from the current section offset, asking for block and link
     * flags. reqData fills result, and the code and result are handed to onLoadAudienceEnd.
     */
    public Object onLoadAudienceStart() {
        JsonModal result = new JsonModal(false);

        JsonModal data = new JsonModal(false);
        data.put("withBlockFlag", true);
        data.put("withLinkFlag", true);
        data.put("from", mAdapter.getFrom());
        data.put("count", 15);
        String params = NetA2Mapper.formatUrl(LiveUtil.getEid()+"/audiences?",
                LangUtil.toParams(data.toGeneric()));
        int code = main.getMainHttp().reqData("live", new String[]{params}, null, result);
        return new Object[]{code, result};
    }

    /**
     * Turns an audience page into rows and skips some members, counting each one it skips. Members
     * without a link get status -1; the others copy the link's type, mode, status and times.
     */
    public void onLoadAudienceEnd(int code, JsonModal result) {
        isLock = false;
        if (code == 0 && result.asModal("elements") != null) {
            if (result.length() > 0) {
                List<AuxiLiveAudienceView.AudienceInfo> audienceList = (List)
                        result.toList(AuxiLiveAudienceView.AudienceInfo.class);
                List<AudienceTalkInfo> talkInfos = new ArrayList<>();
                for (AuxiLiveAudienceView.AudienceInfo audience : audienceList) {
                    if (TextUtils.equals(audience.getUid(), mCoreInfo.getUid()) ||
                            TextUtils.equals(audience.getUid(), mLive.getSession().optString("initiator"))) {
                        // 从 观众列表 中排除 自己 和 发起人
                        mAdapter.addRemoveCount();
                        continue;
                    }
                    AuxiLiveAudienceView.LinkInfo linkInfo = audience.getLink();
                    if (linkInfo == null) {
                        talkInfos.add(new AudienceTalkInfo(audience.getUid(),
                                audience.getName(), -1));
                    } else if (linkInfo.getStatus() == 0 && linkInfo.getType() == 0) {
                        // 从 观众列表 中移除 已在申请列表中的 观众
                        mAdapter.addRemoveCount();
                    } else {
                        AudienceTalkInfo talkInfo = new AudienceTalkInfo(audience.getUid(),
                                audience.getName(), linkInfo.getType(), linkInfo.getMode(), linkInfo.getStatus(),
                                linkInfo.getCreateTime(), linkInfo.getModifyTime());
                        talkInfos.add(talkInfo);
                    }
                }
                // 给 首个观众 添加 标题
                if (mAdapter.getData().size() == mAdapter.getLastPosition() && talkInfos.size() > 0) {
                    talkInfos.add(0, new AudienceTalkInfo("邀请连线", -1));
                }
                mAdapter.addData(talkInfos);
                // The offset advances by the raw page length, skipped members included, to keep
                // step with the server's paging.
                mAdapter.addFrom(result.length());
            }
            result.pop();
        }
        // Worked case outside meeting mode: 16 link rows (title plus 15) set lastPosition to 16. A
        // full audience page of 15 with 2 skipped adds the title plus 13, so a size of 30 gives 2
        // + 30 - 16 - 1 = 15 counted. Below the total more pages are allowed; otherwise the
        // section ends.
        if (mAdapter.getDataCount() < result.optInt("total")) {
            mAdapter.loadMoreComplete();
        } else {
            // next() moves to kind 2, so onLoadMoreRequested ends loading. isLock was cleared at
            // the top, so chained loads are not refused.
            mAdapter.next();
            onLoadMoreRequested();
        }
    }

    /**
     * Takes isLock and queues the audience request, or returns silently while another request
     * holds the lock.
     */
    private void loadAudiences() {
        if (isLock) return;
        isLock = true;
        TaskDispatcher.push(new TaskSafeRef(this, "onLoadAudienceStart", null,
                null, "onLoadAudienceEnd", new Class[]{int.class, JsonModal.class}));
    }

    /**
     * Requests one page of 15 pending applications (type 0, status 0) from the current offset.
     */
    public Object onLoadLinkStart() {
        JsonModal result = new JsonModal(false);

        JsonModal data = new JsonModal(false);
        data.put("type", 0); data.put("status", 0);
        data.put("from", mAdapter.getFrom());
        data.put("count", 15);
        String params = NetA2Mapper.formatUrl(LiveUtil.getEid()+"/links?",
                LangUtil.toParams(data.toGeneric()));
        int code = main.getMainHttp().reqData("live", new String[]{params}, null, result);
        return new Object[]{code, result};
    }

    public void onLoadLinkEnd(int code, JsonModal result) {
        // The spinner is stopped here because a pull-to-refresh always starts with a links load.
        isLock = false; mRefresh.setRefreshing(false);
        if (code == 0) {
            if (result.asModal("elements") != null) {
                if (result.length() > 0) {
                    List<AudienceTalkInfo> audienceList = (List)
                            result.toList(AudienceTalkInfo.class);

                    // Offset 0 means a fresh first page, which replaces the whole list rather than
                    // appending to it.
                    if (mAdapter.getFrom() == 0) {
                        // 给 首个申请消息 添加 标题
                        if (!mLive.isMeeting()) {
                            audienceList.add(0, new AudienceTalkInfo("申请消息", -1));
                        }
                        isLoadEnd = false;
                        mAdapter.setNewData(audienceList);
                    } else {
                        mAdapter.addData(audienceList);
                    }
                    mAdapter.addFrom(result.length());
                }
                result.pop();
            }
            // Once all applications are loaded, meeting mode stops paging here and sets isLoadEnd.
            // Otherwise next() records where the section starts and the audience section loads at
            // once.
            if (mAdapter.getDataCount() < result.optInt("total")) {
                mAdapter.loadMoreComplete();
            } else if (mLive.isMeeting()) {
                isLoadEnd = true;
                mAdapter.loadMoreEnd(true);
            } else {
                mAdapter.next();
                onLoadMoreRequested();
            }
        } else {
            mAdapter.loadMoreFail();
        }
    }

    /**
     * Same lock handling as loadAudiences, for the applications request.
     */
    private void loadLinks() {
        if (isLock) return;
        isLock = true;
        TaskDispatcher.push(new TaskSafeRef(this, "onLoadLinkStart", null,
                null, "onLoadLinkEnd", new Class[]{int.class, JsonModal.class}));
    }

    @Override
    public void onRefresh() {
        // A refresh during a pending request is dropped and the spinner stopped, since reset would
        // clear rows that the pending callback still counts on.
        if (isLock) {
            mRefresh.setRefreshing(false);
            return;
        }
        // reset returns to the links section at offset 0, so onLoadLinkEnd replaces the list.
        mAdapter.reset();
        loadLinks();
    }

    @Override
    public void onLoadMoreRequested() {
        // kind 0 pages applications, 1 pages audience members, and any later value ends loading.
        switch (mAdapter.getKind()) {
            case 0: loadLinks(); break;
            case 1: loadAudiences(); break;
            default: mAdapter.loadMoreEnd(true);
        }
    }

    @Override
    public void onShow(View view) {
        // A show while paging is still in the links section starts a links load. It is ignored
        // while another request holds isLock.
        if (mAdapter.getKind() == 0) loadLinks();
    }

    /**
     * Holds both sections' rows plus the paging state shared with the view. from is the server
     * offset in the current section, kind is the section index, lastPosition is the row count when
     * the section began, and removeCount counts members skipped in it.
     */
    private static class AudienceTalkAdapter extends BaseMultiItemQuickAdapter<AudienceTalkInfo, BaseViewHolder> {

        private CoreInfo mCoreInfo;
        private LiveUtil mLive;

        private int lastPosition, from, kind, removeCount;

        public AudienceTalkAdapter(CoreInfo coreInfo, LiveUtil liveUtil) {
            super(null);
            mCoreInfo = coreInfo; mLive = liveUtil;

            addItemType(AudienceTalkInfo.TYPE_TITLE, R.layout.item_live_audience_talk_title);
            addItemType(AudienceTalkInfo.TYPE_LIST, R.layout.item_live_audience_talk);
        }

        @Override
        protected void convert(BaseViewHolder helper, AudienceTalkInfo item) {
            // Title rows show only the name. List rows get an avatar, a name and an operator
            // button.
            switch (helper.getItemViewType()) {
                case AudienceTalkInfo.TYPE_TITLE:
                    helper.setText(R.id.tv_title, item.getName());
                    break;
                case AudienceTalkInfo.TYPE_LIST:
                    // The avatar is loaded from the user's cached head image, and the default
                    // avatar shows while loading or on error.
                    Glide.with(helper.itemView.getContext())
                            .load(mCoreInfo.getUserCacheDir(item.getUid(), "head/h.png"))
                            .placeholder(R.drawable.default_avatar_40dp)
                            .error(R.drawable.default_avatar_40dp)
                            .dontAnimate()
                            .into((ImageView) helper.getView(R.id.iv_avatar));
                    // addOnClickListener routes taps on the button to onItemChildClick.
                    helper.setText(R.id.tv_nickname, item.getName()).addOnClickListener(R.id.tv_operator);

                    PressTextView tvOperator = helper.getView(R.id.tv_operator);
                    boolean clickable = true;
                    String text = "邀请";

                    // Status 0 gives accept for type 0 and a greyed invited label for type 1;
                    // other types keep invite. Otherwise a uid LiveUtil reports as linking shows
                    // greyed linking, status 1 shows greyed accepted, and anything else keeps the
                    // invite button.
                    int status = item.getStatus();
                    if (status == 0) {
                        int type = item.getType();
                        if (type == 0) text = "接受";
                        else if (type == 1) {
                            text = "已邀请"; clickable = false;
                        }
                    } else if (mLive.isLinking(item.getUid())) {
                        text = "连线中"; clickable = false;
                    } else if (status == 1) {
                        text = "已接受"; clickable = false;
                    }
                    tvOperator.setText(text);
                    // Clickability and background are set in both branches because recycled
                    // holders keep the previous row's state.
                    if (clickable) {
                        tvOperator.setClickable(true);
                        tvOperator.setBackgroundResource(R.drawable.round_button_bg);
                    } else {
                        tvOperator.setClickable(false);
                        tvOperator.setBackgroundResource(R.drawable.round_button_bg_gray);
                    }
                    break;
            }
        }

        public int getFrom() {
            return from;
        }

        public void setFrom(int from) {
            this.from = from;
        }

        public int getKind() {
            return kind;
        }

        public int getLastPosition() {
            return lastPosition;
        }

        public void addFrom(int offset) {
            from += offset;
        }

        public void addRemoveCount() {
            removeCount++;
        }

        /**
         * Counts the server items this section has handled so far: rows added since lastPosition
         * plus skipped members, minus one title row outside meeting mode. An empty section returns
         * just removeCount. For example, a first audience page holding only self and the initiator
         * gives 2 and adds no title.
         */
        public int getDataCount() {
            int total = getData().size();
            return total == lastPosition ? removeCount :
                    removeCount + total - lastPosition - (mLive.isMeeting()?0:1);
        }

        /**
         * Starts the next section: its rows begin at the current size, and its offset and skip
         * count restart at zero.
         */
        public void next() {
            from = 0; kind++;
            lastPosition = getData().size();
            removeCount = 0;
        }

        /**
         * Returns to the first section. The backing list is cleared directly, so the screen
         * changes on the next setNewData or addData.
         */
        public void reset() {
            from = 0; kind = 0;
            lastPosition = 0;
            removeCount = 0;
            getData().clear();
        }
    }

    /**
     * One row of either section. Title rows use the name-and-type constructor with a negative
     * type; list rows come from toList on response elements or from the other constructors.
     */
    public static class AudienceTalkInfo extends JsonClass implements MultiItemEntity {

        public static final int TYPE_TITLE = 0;
        public static final int TYPE_LIST = 1;

        private String uid, name, initiator, initiatorName, disposer, disposerName;
        private int type, mode, status;
        private Object linkBegin;
        private long linkEnd, createTime, modifyTime;

        private boolean ban;

        public AudienceTalkInfo() {
        }
        /**
         * Used for section titles with type -1, which getItemType maps to a title row.
         */
        public AudienceTalkInfo(String name, int type) {
            this.name = name; this.type = type;
        }
        /**
         * An audience row with no link. type stays 0, so it is a list row, and callers pass a
         * status of -1.
         */
        public AudienceTalkInfo(String uid, String name, int status) {
            this.uid = uid; this.name = name; this.status = status;
        }
        public AudienceTalkInfo(String uid, String name, int type, int mode, int status, long createTime, long modifyTime) {
            this.uid = uid; this.name = name; this.type = type; this.mode = mode; this.status = status;
            this.createTime = createTime; this.modifyTime = modifyTime;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public String getInitiator() {
            return initiator;
        }

        public void setInitiator(String initiator) {
            this.initiator = initiator;
        }

        public String getInitiatorName() {
            return initiatorName;
        }

        public void setInitiatorName(String initiatorName) {
            this.initiatorName = initiatorName;
        }

        public String getDisposer() {
            return disposer;
        }

        public void setDisposer(String disposer) {
            this.disposer = disposer;
        }

        public String getDisposerName() {
            return disposerName;
        }

        public void setDisposerName(String disposerName) {
            this.disposerName = disposerName;
        }

        public boolean isBan() {
            return ban;
        }

        public void setBan(boolean ban) {
            this.ban = ban;
        }

        public long getCreateTime() {
            return createTime;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public long getModifyTime() {
            return modifyTime;
        }

        public void setModifyTime(long modifyTime) {
            this.modifyTime = modifyTime;
        }

        public Object getLinkBegin() {
            return linkBegin;
        }

        public void setLinkBegin(Object linkBegin) {
            this.linkBegin = linkBegin;
        }

        public long getLinkEnd() {
            return linkEnd;
        }

        public void setLinkEnd(long linkEnd) {
            this.linkEnd = linkEnd;
        }

        @Override
        public int getItemType() {
            // Any negative type is a title, and 0 and above are list rows, matching the adapter's
            // two layouts.
            return getType() < 0 ? TYPE_TITLE : TYPE_LIST;
        }
    }
}
