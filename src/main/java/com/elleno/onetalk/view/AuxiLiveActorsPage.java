/*
 * Shows and edits the list of people attached to a live stream or meeting, each with a role index,
 * and reports the result when the page closes. onLoad copies the incoming actors into an adapter,
 * and clicks and picker replies change roles, add people or delete them through setRole. Without
 * an event id, edits go straight into originActors. With an id, setRole records them in
 * modifyList, and the save button sends one background request per entry. onModifyActorEnd counts
 * the replies down and merges modifyList into originActors only when every request has succeeded.
 */
package com.elleno.onetalk.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.EasySwipeMenuLayout;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.chat.ActorInfo;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.PressTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * -直播参会人员界面
 */
public class AuxiLiveActorsPage implements AuxiPort, AuxiPost, CoreFree, BaseQuickAdapter.OnItemChildClickListener, View.OnClickListener {

    /**
     * Label tables indexed by role number. Role 0 is the plain member role, which newly picked
     * users get.
     */
    private static final String[] LIVE_ROLES = new String[]{"嘉宾", "管理员", "预约观众"};
    private static final String[] MEETING_ROLES = new String[]{"参会人员", "管理员"};

    private FixCoreView core;
    private CoreActivity main;

    /**
     * The actors as last saved. setRole compares pending edits against it, and destroy hands its
     * text form back to the caller.
     */
    private List<ActorInfo> originActors;
    private String entry;
    private String eid;
    private boolean liveFlag;

    private ActorAdapter mActorAdapter;
    /**
     * Set only after a successful save, so destroy knows to report originActors even when an event
     * id exists.
     */
    private boolean isChanged;

    @Override
    public View onLoad(Object handle, int w, int h, JsonModal args) {
        AuxiModal modal = new AuxiModal(handle);
        main = modal.getMain();

        eid = args.optString("eid");
        if (args.asModal("actors") != null) {
            // The array under "actors" is read and then popped, so the later optBoolean and
            // optString calls read the top-level args again.
            originActors = new ArrayList<>(Arrays.asList((ActorInfo[]) args.toArray(ActorInfo.class)));
            args.pop();
        } else {
            originActors = new ArrayList<>();
        }
        boolean isCreator = args.optBoolean("isCreator");
        liveFlag = args.optBoolean("liveFlag");
        entry = args.optString("entry");

        core = new FixCoreView(main);
        core.setBackgroundColor(0xFFFFFFFF);

        LinearLayout linear = new LinearLayout(core.getContext());
        linear.setOrientation(LinearLayout.VERTICAL);

        RecyclerView mRv = new RecyclerView(linear.getContext());
        mRv.setLayoutManager(new LinearLayoutManager(main));
        mRv.addItemDecoration(new ItemDividerDecoration(main, LinearLayoutManager.VERTICAL));

        // Each adapter row is a fresh ActorInfo copy, so changing a row's role leaves the matching
        // origin untouched and setRole can still compare old against new.
        mActorAdapter = new ActorAdapter((CoreInfo) main.getSetting(), isCreator, liveFlag);
        for (ActorInfo origin : originActors) {
            ActorInfo actor = new ActorInfo();
            actor.setActorId(origin.getActorId());
            actor.setActorName(origin.getActorName());
            actor.setRole(origin.getRole());
            mActorAdapter.addData(actor);
        }

        mActorAdapter.setOnItemChildClickListener(this);
        mRv.setAdapter(mActorAdapter);
        linear.addView(mRv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        // The save button is only added for the creator of an existing event. Without an event id,
        // edits apply locally and need no request.
        if (this.eid != null && isCreator) {
            PressTextView tvSave = new PressTextView(linear.getContext());
            tvSave.setGravity(Gravity.CENTER);
            tvSave.setBackgroundResource(R.drawable.round_button_bg);
            tvSave.setText("保存");
            tvSave.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvSave.setTextColor(0xFFFFFFFF);
            tvSave.setOnClickListener(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, main.getResDimensionPixelSize(R.dimen.title_height));
            int margin = main.getResDimensionPixelSize(R.dimen.page_button_margin_vertical);
            lp.setMargins(margin, margin / 2, margin, margin);
            linear.addView(tvSave, lp);
        }

        core.addView(linear);
        core.parent = modal.getParent();
        core.setAgency(this);
        return core;
    }

    /**
     * Pending server changes, one entry per actor id, holding the adapter row objects themselves.
     * A role of -1 marks a removal. It is created lazily on the first edit.
     */
    private List<ActorInfo> modifyList;

    /**
     * Records one role change. When eid is null, it applies the change to originActors directly,
     * removing on -1, updating an existing id or appending a new one. Otherwise it updates
     * modifyList. An actor seen for the first time is added. An actor already pending is dropped
     * again if its role now equals its origin role. A new actor that was never in originActors is
     * dropped when deleted.
     */
    private void setRole(ActorInfo actor) {
        if (eid == null) {
            boolean isExist = false;
            for (ActorInfo origin : originActors) {
                if (TextUtils.equals(origin.getActorId(), actor.getActorId())) {
                    isExist = true;
                    if (actor.getRole() == -1) {
                        originActors.remove(origin);
                    } else {
                        //修改角色
                        origin.setRole(actor.getRole());
                    }
                    break;
                }
            }
            if (!isExist) {
                originActors.add(actor);
            }
        } else {
            if (modifyList == null)
                modifyList = new ArrayList<>();

            boolean isExist = false;
            boolean isExistOrigin = false;
            // No role is copied here: the pending entry and the argument are the same adapter row,
            // so the entry already holds the new role.
            for (ActorInfo modify : modifyList) {
                if (TextUtils.equals(modify.getActorId(), actor.getActorId())) {
                    isExist = true;
                    for (ActorInfo origin : originActors) {
                        if (TextUtils.equals(origin.getActorId(), actor.getActorId())) {
                            isExistOrigin = true;
                            //角色修改后与原始保持一致
                            if (origin.getRole() == actor.getRole()) {
                                modifyList.remove(modify);
                            }
                            break;
                        }
                    }
                    break;
                }
            }

            if (!isExist) {
                modifyList.add(actor);
            } else {
                //新增的成员再次删除
                if (actor.getRole() == -1) {
                    if (!isExistOrigin) {
                        modifyList.remove(actor);
                    }
                }
            }
        }
    }

    /**
     * Adapter position of the row whose role picker is open, read back when the "select_role"
     * reply arrives.
     */
    private int actorSelected;

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        ActorInfo actor = (ActorInfo) adapter.getItem(position);
        if (actor == null)
            return;
        switch (view.getId()) {
            case R.id.btn_delete: {
                // Deletion is recorded as role -1 before the row leaves the adapter, so setRole
                // can queue or apply the removal.
                actor.setRole(-1);
                setRole(actor);
                mActorAdapter.remove(position);
                break;
            }
            case R.id.content: {
                FixUtil.openPerson(core, actor.getActorId(), true, false);
                break;
            }
            case R.id.fl_role: {
                this.actorSelected = position;
                // The picker highlights the current role only when it falls within 0..2. Any other
                // value, such as 9, falls back to 0.
                int checked = actor.getRole() >= 0 && actor.getRole() <= 2 ? actor.getRole() : 0;
                if (liveFlag) {
                    FixUtil.openChoice(core, "select_role", LIVE_ROLES, 0, checked);
                } else {
                    FixUtil.openChoice(core, "select_role", MEETING_ROLES, 0, checked);
                }
                break;
            }
        }
    }

    @Override
    public void onMessage(View view, String eventKey, String targetKey) {
        if (TextUtils.equals(targetKey, "add_actors")) {
            //添加预约观众 / 参会人员
            JsonModal args = new JsonModal(false);
            // The current actor ids are shared as "members" under "select_user" before the
            // selection web page opens. The picked users come back through onMessage with
            // targetKey "select_user".
            args.put("mode", 2);
            args.put("entry", "select_user");
            args.push("members", true);
            List<ActorInfo> actors = mActorAdapter.getData();
            for (ActorInfo actor : actors) {
                args.put(actor.getActorId());
            }
            args.pop();
            main.setShared("select_user", args);
            FixUtil.openWebPage(core, "select-user-d.html", "选择好友", null);

        } else if (TextUtils.equals(targetKey, "select_user")) {
            //选择好友列表
            if (!TextUtils.isEmpty(eventKey)) {
                // The reply alternates id and name separated by tabs. For example,
                // "a\tAnn\tb\tBob" yields the pairs (a, Ann) and (b, Bob). A trailing unpaired
                // element is skipped because the loop stops at i < length.
                String[] invitees = eventKey.split("\t");
                List<ActorInfo> newList = new ArrayList<>();
                for (int i = 1; i < invitees.length; i += 2) {
                    ActorInfo selectUser = new ActorInfo(invitees[i - 1], invitees[i], 0);
                    //默认为普通角色
                    selectUser.setRole(0);
                    setRole(selectUser);
                    newList.add(selectUser);
                }
                mActorAdapter.addData(newList);
            }
        } else if (TextUtils.equals(targetKey, "select_role")) {
            //选择角色
            ActorInfo actor = mActorAdapter.getItem(actorSelected);
            // A reply of -1, or the same role again, changes nothing. The picker is closed in
            // every case.
            int type = Integer.valueOf(eventKey);
            if (type != -1 && type != actor.getRole()) {
                actor.setRole(type);
                setRole(actor);
                mActorAdapter.notifyItemChanged(actorSelected);
            }
            FixUtil.closeTop(core);
        }
    }

    @Override
    public void destroy() {
        if (entry != null) {
            // originActors is passed back as a string when a save succeeded or when edits were
            // local. Otherwise null is passed under the same entry.
            main.setFreePost(true, isChanged || eid == null ? originActors.toString() : null, entry);
        }
    }

    /**
     * True from the moment a save dispatches its requests until every reply has arrived. A second
     * press in between sends nothing.
     */
    private boolean isLock;

    /**
     * Runs on a background task for one pending entry. The path is "<eid>/actor/<actorId>?". A
     * removal sends DELETE on that path, and a role change sends PUT with the role appended as a
     * query parameter. The request code is wrapped in a one-element array to match the single int
     * parameter that onClick declares for onModifyActorEnd.
     */
    public Object onModifyActorStart(String actorId, final int role) {
        boolean isRemove = role == -1;
        String params;
        if (isRemove) {
            params = String.format("%s/actor/%s?", eid, actorId);
        } else {
            JsonModal data = new JsonModal(false);
            data.put("role", role);
            String path = String.format("%s/actor/%s?", eid, actorId);
            params = NetA2Mapper.formatUrl(path, LangUtil.toParams(data.toGeneric()));
        }

        int code = main.getMainHttp().reqCode("notice.findEvent",
                new Object[]{params},
                new NetReqParam(isRemove ? "DELETE" : "PUT", null),
                NetClient.AUXI_TEXT);
        return new Object[]{code};
    }

    /**
     * The number of requests still awaiting a reply in the current save. onClick sets it to the
     * size of modifyList.
     */
    private int modifyCount;
    private boolean modifyFailed;

    /**
     * Called once per finished request. A non-zero code marks the whole batch as failed. The last
     * reply of a clean batch applies every pending entry to originActors: it removes the entry on
     * -1, updates the role of a known id, or appends a copy for a new id. It then clears the
     * pending list.
     */
    public void onModifyActorEnd(int code) {
        modifyCount--;
        if (code != 0)
            modifyFailed = true;
        if (!modifyFailed) {
            if (modifyCount == 0) {
                isLock = false;
                for (ActorInfo modify : modifyList) {
                    boolean isExist = false;
                    for (ActorInfo origin : originActors) {
                        if (TextUtils.equals(origin.getActorId(), modify.getActorId())) {
                            isExist = true;
                            if (modify.getRole() == -1) {
                                originActors.remove(origin);
                            } else {
                                //修改角色
                                origin.setRole(modify.getRole());
                            }
                            break;
                        }
                    }
                    if (!isExist) {
                        originActors.add(new ActorInfo(modify.getActorId(), modify.getActorName(), modify.getRole()));
                    }
                }
                modifyList.clear();
                isChanged = true;
                core.showTextToast("保存成功");
            }
        } else if (modifyCount == 0) {
            // After a failure, the lock is released once every request has replied. The pending list is kept, so pressing save
            // again resends every entry and resets modifyCount from its size.
            isLock = false;
            modifyFailed = false;
            CommonUtil.toast("操作失败");
        }
    }

    /**
     * The save button handler. It refuses an empty pending list and, while unlocked, pushes one
     * TaskSafeRef per pending entry. Each task calls onModifyActorStart with that entry's id and
     * role, then onModifyActorEnd with the result.
     */
    @Override
    public void onClick(View v) {
        if (eid != null) {
            if (modifyList == null || modifyList.isEmpty()) {
                CommonUtil.toast("参会人员列表未修改");
                return;
            }
            if (!isLock) {
                isLock = true;
                modifyCount = modifyList.size();
                for (ActorInfo modify : modifyList) {
                    TaskDispatcher.push(new TaskSafeRef(this, "onModifyActorStart",
                            new Class[]{String.class, int.class},
                            new Object[]{modify.getActorId(), modify.getRole()},
                            "onModifyActorEnd",
                            new Class[]{int.class}));
                }
            }
        }
    }

    /**
     * Binds one row per actor. The role label comes from the table that matches the live flag.
     */
    private static final class ActorAdapter extends BaseQuickAdapter<ActorInfo, BaseViewHolder> {
        private CoreInfo mCoreInfo;
        private boolean isCreator;
        private boolean isLive;

        public ActorAdapter(CoreInfo coreInfo, boolean isCreator, boolean isLive) {
            super(R.layout.item_live_member);
            this.mCoreInfo = coreInfo;
            this.isCreator = isCreator;
            this.isLive = isLive;
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
        }

        @Override
        protected void convert(final BaseViewHolder helper, ActorInfo item) {
            String role = null;
            if (item.getRole() >= 0 && item.getRole() < 3) {
                if (isLive)
                    role = LIVE_ROLES[item.getRole()];
                else
                    role = MEETING_ROLES[item.getRole()];
            }
            if (isCreator) {
                // Role 9 rows are read-only even for the creator. They show an arrow sized 6 by 11
                // density units, get no role or delete click targets, and cannot be swiped.
                if (item.getRole() == 9) {
                    ImageView ivRole = helper.getView(R.id.iv_role);
                    ivRole.setImageResource(R.drawable.arrow_right);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivRole.getLayoutParams();
                    params.width = (int) (CoreActivity.DEVICE_DENSITY * 6);
                    params.height = (int) (CoreActivity.DEVICE_DENSITY * 11);
                    ivRole.setLayoutParams(params);
                } else {
                    helper.addOnClickListener(R.id.fl_role).addOnClickListener(R.id.btn_delete);
                }
            } else {
                // Non-creators get the same read-only arrow on every row. The swipe line below
                // also disables swiping for them.
                ImageView ivRole = helper.getView(R.id.iv_role);
                ivRole.setImageResource(R.drawable.arrow_right);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivRole.getLayoutParams();
                params.width = (int) (CoreActivity.DEVICE_DENSITY * 6);
                params.height = (int) (CoreActivity.DEVICE_DENSITY * 11);
                ivRole.setLayoutParams(params);
            }
            ((EasySwipeMenuLayout) helper.itemView).setCanLeftSwipe(isCreator && item.getRole() != 9);
            // The label is shown in parentheses, for example "(管理员)" for role 1. It is left empty
            // for roles outside 0..2.
            helper.setText(R.id.tv_nickname, item.getActorName())
                    .setText(R.id.tv_role, role == null ? null : String.format("(%s)", role))
                    .addOnClickListener(R.id.content);

            // The avatar is loaded from the per-user cache file head/h.png. The default avatar is
            // shown while it loads and when loading fails.
            Glide.with(helper.itemView.getContext()).load(mCoreInfo.getUserCacheDir(item.getActorId(), "head/h.png"))
                    .placeholder(R.drawable.default_avatar_40dp)
                    .error(R.drawable.default_avatar_40dp)
                    .dontAnimate()
                    .into((ImageView) helper.getView(R.id.iv_avatar));
        }
    }
}
