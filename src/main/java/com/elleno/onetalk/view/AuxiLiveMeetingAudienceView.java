/*
 * Builds and drives the audience panel of a live meeting: a tab strip over a ViewPager holding an
 * online-audience page, a link-request page for moderators or admins while the session has
 * liveFlag 2 and linkFlag 1, and a page of invited actors who have not joined. That last page has
 * no tab entry, sits after the tabbed pages and is reached through the tvUnJoined label. It exists
 * only while unJoinedAdapter has rows, and every path that adds or removes rows also adds or
 * removes the page. onLoad must run first because it creates every view and adapter. onMessage
 * handles targets by their string, updating actorList, the unjoined list and the tabs, then
 * forwards every message to the child pages in mViews. The invite and mute buttons send
 * "notice.modifyEvent" requests whose result comes back to onModifyEvent, with isLock blocking a
 * second request until that result arrives.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.chat.ActorInfo;
import com.elleno.onetalk.fix.cloud.ViewPagerAdapter;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;
import com.elleno.view.PressTextView;

import java.util.ArrayList;
import java.util.List;

public class AuxiLiveMeetingAudienceView
        implements AuxiPort, AuxiPost, OnShowEvent, BaseQuickAdapter.OnItemChildClickListener,
        ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Wraps the load handle and supplies the activity, the fix object and the web view used here.
     */
    private CoreModal modal;
    private CoreActivity main;
    /**
     * Read from the fix object's tag; it supplies the role checks, the session JSON and which
     * actors are currently linking.
     */
    private LiveUtil mLive;
    private ViewPager mPager;
    /**
     * Holds one title per tabbed page, so its item count is also the pager index of the untabbed
     * unjoined page.
     */
    private AuxiLiveBlocksView.TabAdapter tabAdapter;
    private PressTextView tvUnJoined;
    private PressTextView tvMute;
    private PressTextView tvInvitor;
    /**
     * Key 0 holds the audience page and key 1 the link-request page while it exists; messages are
     * forwarded to these.
     */
    private SparseArray<AuxiPort> mViews;
    private ViewPagerAdapter pageAdapter;
    private RecyclerView rvUnJoined;
    private UnJoinedAdapter unJoinedAdapter;
    /**
     * Invited actors known to this meeting, linking ones included; stored back to the session
     * under "actors". It stays null until onShow finds session actors or an invite succeeds.
     */
    private List<ActorInfo> actorList;
    /**
     * Invitees from the last invite request who were not linking; merged and then cleared by
     * onModifyEvent.
     */
    private List<ActorInfo> modifiedList;
    /**
     * Records which request is in flight: 1 for an invite, 0 for mute. onModifyEvent acts only on
     * 1.
     */
    private int modifyFlag;
    /**
     * Set when an invite or mute request is sent and cleared in the result callbacks, so clicks
     * and invites in between are ignored.
     */
    private boolean isLock;


    /**
     * Builds the whole panel: tab strip and unjoined label on top, the pager below, and, for
     * moderators and admins, a bottom bar with the mute and invite buttons.
     */
    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle);
        main = modal.getMain();
        mLive = (LiveUtil) modal.getFix().getTag();

        AuxiLinear view = new AuxiLinear(main);
        view.setOrientation(LinearLayout.VERTICAL);

        LinearLayout titleLayout = new LinearLayout(view.getContext());
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);

        RecyclerView rv = new RecyclerView(view.getContext());
        List<String> titles = new ArrayList<String>(2) {
            {
                add("在线用户");
                if ((mLive.isModerator() || mLive.isAdmin()) && mLive.getSession().optInt("liveFlag") == 2
                        && mLive.getSession().optInt("linkFlag") == 1) {
                    add("连线申请");
                }
            }
        };

        tabAdapter = new AuxiLiveBlocksView.TabAdapter(titles);
        tabAdapter.setOnItemChildClickListener(this);
        // The strip sits inside a fixed-height row, so it does not take part in nested scrolling.
        rv.setNestedScrollingEnabled(false);
        LinearLayoutManager manager = new LinearLayoutManager(main);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv.setLayoutManager(manager);
        rv.setAdapter(tabAdapter);
        // Weight 1 lets the tab strip fill whatever width the unjoined label does not use.
        titleLayout.addView(rv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1));

        tvUnJoined = new PressTextView(view.getContext());
        // Hidden until there is at least one unjoined actor; the unjoined page is added at the
        // same moment.
        tvUnJoined.setVisibility(View.GONE);
        tvUnJoined.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        tvUnJoined.setTextColor(Color.BLACK);
        tvUnJoined.setGravity(Gravity.CENTER);
        tvUnJoined.setOnClickListener(this);

        LinearLayout.LayoutParams tvLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        tvLP.rightMargin = main.getResDimensionPixelSize(R.dimen.page_content_margin_vertical);

        titleLayout.addView(tvUnJoined, tvLP);
        view.addView(titleLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                main.getResDimensionPixelSize(R.dimen.title_height)));

        mPager = new ViewPager(view.getContext());
        pageAdapter = new ViewPagerAdapter();

        mViews = new SparseArray<>(titles.size());
        AuxiLiveAudienceView audienceView = new AuxiLiveAudienceView();
        mViews.put(0, audienceView);
        pageAdapter.addView(audienceView.onLoad(modal.getFix(), width, height, new JsonModal(false)));
        if ((mLive.isModerator() || mLive.isAdmin()) && mLive.getSession().optInt("liveFlag") == 2
                && mLive.getSession().optInt("linkFlag") == 1) {
            AuxiLiveAudienceTalkView audienceTalkView = new AuxiLiveAudienceTalkView();
            mViews.put(1, audienceTalkView);
            pageAdapter.addView(audienceTalkView.onLoad(modal.getFix(), width, height, new JsonModal(false)));
        }
        // Created now but not put into the pager until unjoined actors appear.
        rvUnJoined = new RecyclerView(mPager.getContext());
        rvUnJoined.setLayoutManager(new LinearLayoutManager(rvUnJoined.getContext()));
        rvUnJoined.addItemDecoration(new ItemDividerDecoration(main, 1));
        unJoinedAdapter = new UnJoinedAdapter((CoreInfo) main.getSetting());
        rvUnJoined.setAdapter(unJoinedAdapter);
        mPager.addOnPageChangeListener(this);
        mPager.setAdapter(pageAdapter);
        // The pager takes half the screen height, for example 960 px on a 1920 px screen.
        view.addView(mPager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, main.getScreenHeight() / 2));

        // tvMute and tvInvitor are created only here and stay null for other users; the
        // update-live handler checks the same role before using tvMute.
        if (mLive.isModerator() || mLive.isAdmin()) {
            int padding = main.getResDimensionPixelSize(R.dimen.page_content_margin_horizontal) / 2;
            LinearLayout bottomLinear = new LinearLayout(view.getContext());
            bottomLinear.setOrientation(LinearLayout.HORIZONTAL);
            // For example, with a 32 px margin the padding is 16: 16 px on the left, 8 px on the
            // right, and each button gets 16 px margins on both sides.
            bottomLinear.setPadding(padding, 0, padding / 2, 0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
            lp.leftMargin = padding;
            lp.rightMargin = padding;

            tvMute = new PressTextView(bottomLinear.getContext());
            int muteFlag = mLive.getSession().optInt("muteFlag");
            // A tag of 1 marks the meeting as muted; onClick reads it to send the opposite flag.
            tvMute.setTag(muteFlag == 1 ? 1 : null);
            tvMute.setText(muteFlag == 1 ? "解除全员静音" : "全员静音");
            tvMute.setGravity(Gravity.CENTER);
            tvMute.setBackgroundResource(R.drawable.news_tag_normal);
            tvMute.setOnClickListener(this);
            bottomLinear.addView(tvMute, lp);

            tvInvitor = new PressTextView(bottomLinear.getContext());
            tvInvitor.setText("邀请");
            tvInvitor.setGravity(Gravity.CENTER);
            tvInvitor.setBackgroundResource(R.drawable.news_tag_normal);
            tvInvitor.setOnClickListener(this);
            bottomLinear.addView(tvInvitor, lp);

            view.addView(bottomLinear, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    main.getResDimensionPixelSize(R.dimen.foot_height)));
        }
        view.setAgency(this);
        return view;
    }


    /**
     * Tab clicks move the pager only when changeTab returns true and the pager is not already
     * there, so the following onPageSelected call does not move it again.
     */
    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        if (adapter instanceof AuxiLiveBlocksView.TabAdapter) {
            if (((AuxiLiveBlocksView.TabAdapter) adapter).changeTab(position) && mPager.getCurrentItem() != position) {
                mPager.setCurrentItem(position);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Keeps the tab highlight in step with swipes and switches the label style between normal and
     * highlighted.
     */
    @Override
    public void onPageSelected(int position) {
        tabAdapter.changeTab(position);
        // A position at or past the tab count is the unjoined page; with two tabs, position 2
        // highlights the label.
        if (position < tabAdapter.getItemCount()) {
            // The tag records that the label is highlighted, so it is reset only once after
            // leaving the unjoined page.
            if (tvUnJoined.getTag() != null) {
                tvUnJoined.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                tvUnJoined.setTextColor(Color.BLACK);
                tvUnJoined.setTag(null);
            }
        } else {
            // The same 18 sp, title_wrap and tag 1 styling is applied by onClick.
            tvUnJoined.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            tvUnJoined.setTextColor(main.getResColor(R.color.title_wrap));
            tvUnJoined.setTag(1);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Result callback for both invite and mute requests, named in the task string. Null data means
     * the request failed; a code of 0 means success.
     */
    public void onModifyEvent(Object data) {
        isLock = false;
        if (data != null) {
            int code = (int) data;
            if (code == 0) {
                switch (modifyFlag) {
                    case 1:
                        //未入会列表为空时先添加该页
                        if (unJoinedAdapter.getItemCount() == 0) {
                            tvUnJoined.setVisibility(View.VISIBLE);
                            pageAdapter.addView(rvUnJoined);
                            pageAdapter.notifyDataSetChanged();
                        }
                        boolean isExist;
                        if (actorList == null) {
                            actorList = new ArrayList<>();
                        }
                        // Each invitee is added to the unjoined list and to actorList only if no
                        // entry with the same actor id exists, so repeated invites do not
                        // duplicate rows.
                        for (ActorInfo info : modifiedList) {
                            isExist = false;
                            for (ActorInfo actor : unJoinedAdapter.getData()) {
                                if (TextUtils.equals(actor.getActorId(), info.getActorId())) {
                                    isExist = true;
                                    break;
                                }
                            }

                            if (!isExist) {
                                unJoinedAdapter.addData(info);
                            }

                            isExist = false;
                            for (ActorInfo actor : actorList) {
                                if (TextUtils.equals(actor.getActorId(), info.getActorId())) {
                                    isExist = true;
                                    break;
                                }
                            }

                            if (!isExist) {
                                actorList.add(info);
                            }
                        }

                        // The label shows the row count, for example "未入会(3)" for three unjoined
                        // actors.
                        tvUnJoined.setText(String.format("未入会(%d)", unJoinedAdapter.getItemCount()));
                        // Stores the merged list in the session so onShow and the invite picker
                        // see it later.
                        mLive.setSession("actors", actorList);
                        modifiedList.clear();
                        break;

                }
            }
        } else {
            CommonUtil.toast(R.string.error_network);
        }
    }

    /**
     * Clears the lock and shows the network error toast when no result came back.
     */
    public void onModifyMuteEvent(Object data) {
        isLock = false;
        if (data != null) {
            int flag = (int) data;
        } else {
            CommonUtil.toast(R.string.error_network);
        }
    }

    /**
     * Dispatches on target. Tab-separated data is split without checking length, so each sender
     * must supply every field named below.
     */
    @Override
    public void onMessage(View view, String data, String target) {
        if (TextUtils.equals(target, "tab")) {
            // Data is "position\ttitle"; for example "1\tX" replaces tab 1's title only if it
            // differs, refreshing just that item.
            String[] tabData = data.split("\t");
            int position = Integer.parseInt(tabData[0]);
            String title = tabData[1];
            if (!TextUtils.equals(tabAdapter.getItem(position), title)) {
                tabAdapter.getData().set(position, title);
                tabAdapter.notifyItemChanged(position);
            }
        } else if (TextUtils.equals(target, "invite_member")) {
            // Data alternates id and name, for example "u1\tA\tu2\tB" gives two invitees; an
            // unpaired last field is ignored. Invites that arrive while a request is pending are
            // dropped.
            if (!TextUtils.isEmpty(data) && !isLock) {
                String[] invitees = data.split("\t");
                JsonModal modifyData = new JsonModal(false);
                if (modifiedList == null) {
                    modifiedList = new ArrayList<>();
                } else {
                    modifiedList.clear();
                }
                List<String> uids = new ArrayList<>();

                for (int i = 1; i < invitees.length; i += 2) {
                    ActorInfo actorInfo = new ActorInfo(invitees[i - 1], invitees[i], 0);
                    // Actors already linking are still sent as invitees but are not queued for the
                    // unjoined list.
                    if (!mLive.isLinking(actorInfo.getActorId())) {
                        modifiedList.add(actorInfo);
                    }
                    uids.add(actorInfo.getActorId());
                }
                isLock = true;
                modifyFlag = 1;
                // The invitees as a comma-joined list, for example "u1,u2", and the eid are put
                // between the push of "invitation" and the pop.
                modifyData.push("invitation", false);
                modifyData.put("invitees", TextUtils.join(",", uids));
                modifyData.put("eid", LiveUtil.getEid());
                modifyData.pop();
                // The first part of the task string names the method that receives the result,
                // here onModifyEvent.
                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", modifyData, this);
            }
        } else if (TextUtils.equals(target, "update-online")) {
            // Data is "uid\tflag"; Boolean.parseBoolean treats anything but "true", in any case,
            // as false. The split array is captured by the posted task.
            String[] arr = data.split("\t");
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    String uid = arr[0];
                    boolean isAdd = Boolean.parseBoolean(arr[1]);

                    // A true flag means the actor came online, so their unjoined row is removed;
                    // false means they left, and they are restored from actorList.
                    if (isAdd) {
                        for (int i = 0; i < unJoinedAdapter.getItemCount(); i++) {
                            ActorInfo info = unJoinedAdapter.getItem(i);
                            if (TextUtils.equals(uid, info.getActorId())) {
                                unJoinedAdapter.remove(i);
                                int count = unJoinedAdapter.getItemCount();
                                if (count > 0) {
                                    tvUnJoined.setText(String.format("未入会(%d)", count));
                                } else {
                                    tvUnJoined.setVisibility(View.GONE);
                                    // The pager leaves the unjoined page before that page is
                                    // removed, so its current index never points past the last
                                    // page.
                                    if (mPager.getCurrentItem() >= tabAdapter.getItemCount()) {
                                        mPager.setCurrentItem(0);
                                    }
                                    pageAdapter.removeView(rvUnJoined);
                                    pageAdapter.notifyDataSetChanged();
                                }
                                break;
                            }
                        }

                    } else {
                        // Only actors in actorList can be restored, and never twice.
                        if (!unJoinedAdapter.isExistData(uid)) {
                            for (ActorInfo actor : actorList) {
                                if (TextUtils.equals(uid, actor.getActorId())) {
                                    if (unJoinedAdapter.getItemCount() == 0) {
                                        tvUnJoined.setVisibility(View.VISIBLE);
                                        pageAdapter.addView(rvUnJoined);
                                        pageAdapter.notifyDataSetChanged();
                                    }
                                    unJoinedAdapter.addData(actor);
                                    tvUnJoined.setText(String.format("未入会(%d)", unJoinedAdapter.getItemCount()));
                                    break;
                                }
                            }
                        }
                    }

                }
            });
        } else if (TextUtils.equals(target, "call_out")) {
            // Data is a single uid; the actor returns to the unjoined list if they are in
            // actorList and not already listed.
            String uid = data;
            if (!unJoinedAdapter.isExistData(uid)) {
                TaskDispatcher.post(new Runnable() {
                    @Override
                    public void run() {
                        for (ActorInfo actor : actorList) {
                            if (TextUtils.equals(uid, actor.getActorId())) {
                                if (unJoinedAdapter.getItemCount() == 0) {
                                    tvUnJoined.setVisibility(View.VISIBLE);
                                    pageAdapter.addView(rvUnJoined);
                                    pageAdapter.notifyDataSetChanged();
                                }
                                unJoinedAdapter.addData(actor);
                                tvUnJoined.setText(String.format("未入会(%d)", unJoinedAdapter.getItemCount()));
                                break;
                            }
                        }
                    }
                });
            }

        } else if (TextUtils.equals(target, "update-role")) {
            // Data is "uid\trole"; the literal string "null" as the role means the actor left the
            // meeting.
            String[] arr = data.split("\t");
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    String uid = arr[0];
                    String role = arr[1];
                    boolean isExist = false;
                    ActorInfo actor;

                    for (int i = 0; i < actorList.size(); i++) {
                        actor = actorList.get(i);
                        if (TextUtils.equals(actor.getActorId(), uid)) {
                            isExist = true;
                            // A removed actor is dropped from actorList and from the unjoined
                            // rows, hiding the page when it becomes empty, as in update-online.
                            if (TextUtils.equals(role, "null")) {
                                actorList.remove(i);
                                for (int j = 0; j < unJoinedAdapter.getItemCount(); j++) {
                                    ActorInfo info = unJoinedAdapter.getItem(j);
                                    if (TextUtils.equals(info.getActorId(), uid)) {
                                        unJoinedAdapter.remove(j);
                                        int count = unJoinedAdapter.getItemCount();
                                        if (count > 0) {
                                            tvUnJoined.setText(String.format("未入会(%d)", count));
                                        } else {
                                            tvUnJoined.setVisibility(View.GONE);
                                            if (mPager.getCurrentItem() >= tabAdapter.getItemCount()) {
                                                mPager.setCurrentItem(0);
                                            }
                                            pageAdapter.removeView(rvUnJoined);
                                            pageAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }

                    // An unknown uid with a real role is added to actorList under the name from
                    // AuxiLivePage.getValidName, and to the unjoined rows unless linking. A known
                    // uid with a real role changes nothing.
                    if (!isExist && !TextUtils.equals(role, "null")) {
                        actor = new ActorInfo(uid, AuxiLivePage.getValidName(uid), 0);
                        actorList.add(actor);
                        if (!mLive.isLinking(uid)) {
                            if (unJoinedAdapter.getItemCount() == 0) {
                                tvUnJoined.setVisibility(View.VISIBLE);
                                pageAdapter.addView(rvUnJoined);
                                pageAdapter.notifyDataSetChanged();
                            }
                            unJoinedAdapter.addData(actor);
                            tvUnJoined.setText(String.format("未入会(%d)", unJoinedAdapter.getItemCount()));
                        }
                    }

                }
            });
        } else if (TextUtils.equals(target, "update-live")) {
            if (mLive.isModerator() || mLive.isAdmin()) {
                if (TextUtils.equals(data, "muteFlag")) {
                    // Syncs the button text and tag with the session flag; on unmute the audience
                    // page is told with target "all_mute" and null data.
                    boolean mute=mLive.getSession().optInt("muteFlag") == 1;
                    tvMute.setText(mute ? "解除全员静音" : "全员静音");
                    tvMute.setTag(mute ? 1 : null);
                    if (!mute) {
                        AuxiPort port = mViews.get(0);
                        if (port instanceof AuxiPost) {
                            ((AuxiPost) port).onMessage(main.baseLayout.getBehindPort(), null, "all_mute");
                        }
                    }

                } else if (TextUtils.equals(data, "liveFlag")) {
                    TaskDispatcher.post(new Runnable() {
                        @Override
                        public void run() {
                            int linkFlag = mLive.getSession().optInt("linkFlag");
                            int liveFlag = mLive.getSession().optInt("liveFlag");
                            // Either flag at 0 removes the link-request tab, view and page;
                            // liveFlag 2 with linkFlag 1 adds them back at index 1. Any other
                            // combination leaves the pages as they are.
                            if (liveFlag == 0 || linkFlag == 0) {
                                if (mViews.get(1) != null) {
                                    tabAdapter.remove(1);
                                    mViews.remove(1);
                                    // The pager leaves page 1 before that page is removed.
                                    if (mPager.getCurrentItem() == 1) {
                                        mPager.setCurrentItem(0);
                                    }
                                    pageAdapter.removeViewAtIndex(1);
                                    pageAdapter.notifyDataSetChanged();
                                }
                            } else if (liveFlag == 2 && linkFlag == 1) {
                                if (mViews.get(1) == null) {
                                    tabAdapter.addData("连线申请");
                                    AuxiLiveAudienceTalkView audienceTalkView = new AuxiLiveAudienceTalkView();
                                    mViews.put(1, audienceTalkView);
                                    // Width and height 0 are passed here, unlike the sizes given
                                    // at load time.
                                    pageAdapter.addViewAt(1, audienceTalkView.onLoad(modal.getFix(), 0, 0, new JsonModal(false)));
                                    pageAdapter.notifyDataSetChanged();
                                    //插入新页后原第二页后移一位
                                    if (mPager.getCurrentItem() == 1) {
                                        mPager.setCurrentItem(2);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }
        // Every message, whatever its target, reaches the child pages. get(i) by count works
        // because the keys are 0 and, when present, 1.
        AuxiPort port;
        for (int i = 0; i < mViews.size(); i++) {
            port = mViews.get(i);
            if (port instanceof AuxiPost) {
                ((AuxiPost) port).onMessage(view, data, target);
            }
        }
    }

    /**
     * Handles the label and both bottom buttons.
     */
    @Override
    public void onClick(View v) {
        if (v == tvUnJoined) {
            // The tab count equals the unjoined page index; with one tab, page 1 is selected.
            int last = tabAdapter.getItemCount();
            tabAdapter.changeTab(last);
            mPager.setCurrentItem(last);
            tvUnJoined.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
            tvUnJoined.setTextColor(main.getResColor(R.color.title_wrap));
            tvUnJoined.setTag(1);
        } else if (v == tvMute) {
            if (!isLock) {
                isLock = true;
                modifyFlag = 0;
                JsonModal muteData = new JsonModal(false);
                muteData.put("eid", LiveUtil.getEid());
                muteData.push("liveConfig", false);
                // A null tag means not muted, so 1 is requested, otherwise 0. The eid is put
                // before the push, outside liveConfig. The button label is changed only by the
                // update-live muteFlag message.
                muteData.put("muteFlag", v.getTag() == null ? 1 : 0);
                muteData.pop();
                AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", muteData, this);
            }
        } else if (v == tvInvitor) {
            // Opens the user picker with entry "invite_member", the same string as the onMessage
            // target that takes the picked users.
            JsonModal jsonModal = new JsonModal(false);
            jsonModal.put("mode", 2);
            jsonModal.put("entry", "invite_member");
            // When the session holds actors, their ids are shared under "select_user" as existing
            // members; the pop pairs with this asModal call.
            if (mLive.getSession().asModal("actors") != null) {
                jsonModal.push("members", true);
                for (ActorInfo info : actorList) {
                    jsonModal.put(info.getActorId());
                }
                jsonModal.pop();
                main.setShared("select_user", jsonModal);
                mLive.getSession().pop();
            }
            CoreInfo info = (CoreInfo) main.getSetting();
            FixUtil.openWebPage(modal.getWeb(), info.getAbsUrlWithHome("select-user-d.html"), "选择好友", null);
        }
    }

    /**
     * Reloads actorList from the session when "actors" is present, then shows every actor not
     * currently linking on the unjoined page.
     */
    @Override
    public void onShow(View view) {

        if (mLive.getSession().asModal("actors") != null) {
            actorList = (List) mLive.getSession().toList(ActorInfo.class);
            mLive.getSession().pop();
        }
        if (actorList != null) {
            List<ActorInfo> list = new ArrayList<>(actorList);
            ActorInfo info;
            // Iterating from the end keeps removals from shifting entries that have not been
            // checked yet.
            for (int i = list.size() - 1; i >= 0; i--) {
                info = list.get(i);
                if (mLive.isLinking(info.getActorId())) {
                    list.remove(info);
                }
            }
            // An empty filtered list leaves the current rows and page as they are.
            if (!list.isEmpty()) {
                if (unJoinedAdapter.getItemCount() == 0) {
                    pageAdapter.addView(rvUnJoined);
                    pageAdapter.notifyDataSetChanged();
                }
                unJoinedAdapter.setNewData(list);
                tvUnJoined.setVisibility(View.VISIBLE);
                tvUnJoined.setText(String.format("未入会(%d)", unJoinedAdapter.getItemCount()));
            }
        }
    }

    /**
     * Lists unjoined actors with avatar and name from the item_live_audience layout.
     */
    private static class UnJoinedAdapter extends BaseQuickAdapter<ActorInfo, BaseViewHolder> {
        private CoreInfo mCoreInfo;

        public UnJoinedAdapter(CoreInfo info) {
            super(R.layout.item_live_audience);
            mCoreInfo = info;
        }

        @Override
        protected void convert(BaseViewHolder helper, ActorInfo item) {
            // Avatars load from the user's cached "head/h.png"; the default avatar shows while
            // loading and on failure, with no fade animation.
            Glide.with(helper.itemView.getContext()).load(mCoreInfo.getUserCacheDir(item.getActorId(),
                    "head/h.png")).placeholder(R.drawable.default_avatar_40dp).error(R.drawable.default_avatar_40dp)
                    .dontAnimate().into((ImageView) helper.getView(R.id.iv_avatar));
            helper.setText(R.id.tv_nickname, item.getActorName());
        }

        /**
         * Linear scan by actor id; TextUtils.equals makes a null uid match only rows whose id is
         * null.
         */
        public boolean isExistData(String uid) {
            boolean isExist = false;
            for (ActorInfo actor : getData()) {
                if (TextUtils.equals(uid, actor.getActorId())) {
                    isExist = true;
                    break;
                }
            }
            return isExist;
        }
    }
}
