/*
 * Drives the detail screen for one chat, with pin and mute switches, file browsing, message
 * search, clear and exit rows, group alias, title and notice rows, and a grid of members with add
 * and remove actions. onLoad takes the ChatAdapter that an earlier page shared under
 * "chat_adapter" and builds the views once in initView. A later "loaded" message starts a refresh
 * of the chat through TaskDispatcher, and onUpdateChatEnd then fills the switches, texts and
 * member grid in updateSetting. Child pages report their edits back through onMessage, keyed by
 * tag. Pin and mute requests are answered by onUpdateStick and onUpdateMute.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.chat.ChatConfig;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.fix.chat.ChatMembersAdapter;
import com.elleno.social.ChatListUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.ContactUtil;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.social.chat.ChatUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.ButtonColor;
import com.elleno.view.CoreFree;

import java.util.ArrayList;
import java.util.List;

public class AuxiChattingDetailPage implements AuxiPort, AuxiPost, CoreFree, View.OnClickListener,
        ChatMembersAdapter.Callbacks {

    /**
     * Root view of the page; it also serves as the parent for pages opened from here and shows the
     * toasts.
     */
    private FixCoreView core;
    private CoreActivity main;
    private CoreInfo mCoreInfo;

    /**
     * Read from shared state in onLoad and may be null, which makes the page invalid; most click
     * paths dereference it without a check, so they rely on the isValid guard in onClick.
     */
    private ChatAdapter mChatAdapter;
    private ChatMembersAdapter mChatMembersAdapter;
    /**
     * False when there is no adapter or the chat status is 2; onClick then ignores every view
     * except the exit row.
     */
    private boolean isValid;
    private boolean isGroup;
    /**
     * Mirror the server's pin and mute state; they are set from the adapter in updateSetting and
     * flipped only when a toggle request succeeds.
     */
    private boolean isStick;
    private boolean isMute;

    private TextView mTvNickname;
    private TextView mTvGroupName;
    private TextView mTvGroupNotice;
    private ImageView mIvSwitchStick;
    private ImageView mIvSwitchMute;

    private final static int DEFAULT_SPAN_COUNT = 6;
    private final static String MSG_SEARCH_MESSAGE = "search";

    //记录服务号群成员加载的成员
    private Object[][] mMembers;
    /**
     * Number of other members shown in the grid besides the current user's own entry; set in
     * initView.
     */
    private int mMaxCount;

    @Override
    public View onLoad(Object model, int flag, int scale, JsonModal data) {
        AuxiModal am = new AuxiModal(model);
            main = am.getMain();
        View group = am.getScaledLayout(R.layout.auxi_chatting_detail_page);

        this.core = new FixCoreView(main);
            core.setLinear((LinearLayout) group);
            core.setAgency(this);
            core.setQuickGestureMode(1);
                core.parent = am.getParent();

        mChatAdapter = (ChatAdapter) main.getShared("chat_adapter", true);
        if (mChatAdapter == null)
            isValid = false;
        else{
            isGroup = mChatAdapter.isGroup();
            // Status 2 is the one case treated as an unusable chat; the page still opens, but only
            // with exit enabled.
            isValid = mChatAdapter.getStatus() != 2;
        }

        // Supplies the current user's uid and user info, which are used to pin the user's own
        // entry first and to tell self from others.
        mCoreInfo = (CoreInfo) main.getSetting();
        initView();
        return core;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initView() {
        View mFlFileImg = core.findViewById(R.id.fl_file_img);
        View mFlSearchHistory = core.findViewById(R.id.fl_search_history);
        View mFlClearHistory = core.findViewById(R.id.fl_clear_history);
        mIvSwitchStick = (ImageView) core.findViewById(R.id.iv_switch_stick);
        mIvSwitchMute = (ImageView) core.findViewById(R.id.iv_switch_mute);

        AppUtil.setBackgroundDrawable(mFlFileImg, new ButtonColor(Color.WHITE));
        AppUtil.setBackgroundDrawable(mFlSearchHistory, new ButtonColor(Color.WHITE));
        AppUtil.setBackgroundDrawable(mFlClearHistory, new ButtonColor(Color.WHITE));

        mFlFileImg.setOnClickListener(this);
        mFlSearchHistory.setOnClickListener(this);
        mFlClearHistory.setOnClickListener(this);
        mIvSwitchStick.setOnClickListener(this);
        mIvSwitchMute.setOnClickListener(this);

        /**
         * 服务号增加信息
         * 如果是客服，则需要增加管理项删除和增加用户
         */
        if (mChatAdapter != null && mChatAdapter.isService()) {
            // Service chats inflate an owner card from the adapter's owner logo and owner data,
            // with placeholder text when a field is missing.
            ViewStub vsMore = (ViewStub) core.findViewById(R.id.vs_more);
            vsMore.inflate();
            ImageView ivAvatar = (ImageView) core.findViewById(R.id.iv_avatar);
            TextView tvName = (TextView) core.findViewById(R.id.tv_name);
            TextView tvDescription = (TextView) core.findViewById(R.id.tv_description);

            Bitmap b = mChatAdapter.getOwnerLogo();
            if (b != null)
                ivAvatar.setImageBitmap(b);

            JsonModal ownerData = mChatAdapter.getOwnerData();
            String str = ownerData.optString("alias");
            if (str == null)
                str = "-";
            tvName.setText(str);
            str = ownerData.optString("description");
            if (str == null)
                str = "没有描述信息";
            tvDescription.setText(str);

            // Service chats always get the exit row, whether or not the user is an admin.
            ViewStub vsExit = (ViewStub) core.findViewById(R.id.vs_delete);
            vsExit.inflate();
                View exitAndDelete = core.findViewById(R.id.fl_exit);
                AppUtil.setBackgroundDrawable(exitAndDelete, new ButtonColor(Color.WHITE));
                exitAndDelete.setOnClickListener(this);

            // Only service admins get the fl_add row; its click handler passes the uids held in
            // mMembers to the add page.
            if (mChatAdapter.isAdmin()) {
                ViewStub vsAdd = (ViewStub) core.findViewById(R.id.vs_service_add);
                vsAdd.inflate();
                View flAdd = core.findViewById(R.id.fl_add);
                flAdd.setOnClickListener(this);
                AppUtil.setBackgroundDrawable(flAdd, new ButtonColor(Color.WHITE));
            }

        }

        //群聊要显示更多项
        if (isGroup) {
            ViewStub vsGroup = (ViewStub) core.findViewById(R.id.vs_group);
            vsGroup.inflate();

            View myNickname = core.findViewById(R.id.ll_nickname);
            View groupName = core.findViewById(R.id.ll_group_name);
            View groupNotice = core.findViewById(R.id.ll_group_notice);
            mTvNickname = (TextView) core.findViewById(R.id.tv_my_nickname);
            mTvGroupName = (TextView) core.findViewById(R.id.tv_group_name);
            mTvGroupNotice = (TextView) core.findViewById(R.id.tv_group_notice);

            AppUtil.setBackgroundDrawable(myNickname, new ButtonColor(Color.WHITE));
            AppUtil.setBackgroundDrawable(groupName, new ButtonColor(Color.WHITE));
            AppUtil.setBackgroundDrawable(groupNotice, new ButtonColor(Color.WHITE));
            myNickname.setOnClickListener(this);
            groupName.setOnClickListener(this);
            groupNotice.setOnClickListener(this);

            /**
             * 如果群聊不支持外部组织之间聊天，并且不是管理员，就不可以删除
             */
            if (!mChatAdapter.isExtOrg() || mChatAdapter.isAdmin()) {
                // Groups that allow external orgs inflate the exit row for admins only; all other
                // groups always inflate it.
                ViewStub vsExit = (ViewStub) core.findViewById(R.id.vs_delete);
                vsExit.inflate();
                View exitAndDelete = core.findViewById(R.id.fl_exit);
                AppUtil.setBackgroundDrawable(exitAndDelete, new ButtonColor(Color.WHITE));
                exitAndDelete.setOnClickListener(this);

                // An invalid group relabels the row as a plain exit; it stays usable because
                // onClick lets fl_exit through even when isValid is false.
                if (!isValid){
                    TextView tv = (TextView) core.findViewById(R.id.tv_exit);
                    tv.setText(R.string.chat_detail_group_exit);
                }
            }
        }

        RecyclerView rvMembers = (RecyclerView) core.findViewById(R.id.rv_members);
            rvMembers.setHasFixedSize(true);
            rvMembers.setNestedScrollingEnabled(false);
            rvMembers.setLayoutManager(new GridLayoutManager(main, DEFAULT_SPAN_COUNT));
            rvMembers.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);

                    int margin = core.getResources().getDimensionPixelOffset(R.dimen.page_content_margin_vertical);
                        outRect.bottom = margin;

                    int pos = parent.getChildAdapterPosition(view);
                    int line = pos / DEFAULT_SPAN_COUNT;

                    if (line == 0)
                        outRect.top = margin;
                }
            });

        /**
         * 如果不是管理员则隐藏删除人
         * 如果是外部组织只有管理员可现实删除和添加人
         * 服务号成员不能添加和删除，隐藏按钮
         */
        boolean isHideAdd = mChatAdapter == null || mChatAdapter.isService() || (mChatAdapter.isExtOrg() && !mChatAdapter.isAdmin());
        // Add is hidden when there is no adapter, for service chats, and for non-admins in
        // external-org chats; remove is hidden unless the user is an admin of a non-service chat.
        boolean isHideDel = mChatAdapter == null || mChatAdapter.isService() || !mChatAdapter.isAdmin();

        mChatMembersAdapter = new ChatMembersAdapter(isHideAdd, isHideDel, this);
        rvMembers.setAdapter(mChatMembersAdapter);

        // Each visible add or remove control takes one slot: an admin in an ordinary group sees
        // both, leaving 35 - 2 = 33 members besides the user's own entry.
        mMaxCount = 35;
        if (!isHideAdd)
            mMaxCount--;
        if (!isHideDel)
            mMaxCount--;
    }

    @Override
    public void onClick(View view) {
        // Exit stays clickable so that an invalid chat can still be left.
        if (!isValid && view.getId() != R.id.fl_exit)
            return;

        JsonModal data;
        switch (view.getId()) {
            // tv_title is the id that addShowMoreUI gives its "show more" text, so this branch
            // fires only after the member list has overflowed.
            case R.id.tv_title: //显示更多按钮,打开更多联系人列表页面
                openShowMoreUI();
                break;

            case R.id.iv_switch_stick: //聊天置顶
                data = new JsonModal(false);
                data.put("chat_id", mChatAdapter.getChatId());
                data.put("type", mChatAdapter.getType());
                // Sends the inverted flag; isStick itself changes only when onUpdateStick receives
                // a success reply.
                data.put("top", !isStick);

                // The reply is delivered to this object under the method name before the "@".
                AjwxUtil.runAjwxTask(core.parent, "onUpdateStick@chat.config", data, this);
                break;

            case R.id.iv_switch_mute: //消息免打扰
                data = new JsonModal(false);
                data.put("chat_id", mChatAdapter.getChatId());
                data.put("type", mChatAdapter.getType());
                data.put("quiet", !isMute);

                AjwxUtil.runAjwxTask(core.parent, "onUpdateMute@chat.config", data, this);
                break;

            case R.id.fl_file_img: //聊天文件和图片
                // The target page reads the adapter back from shared state, so it must be stored
                // before the page opens.
                main.setShared("chat_adapter", mChatAdapter);
                FixUtil.openPage(core, AuxiChatFileBrowserPage.class, "聊天文件与图片", null);
                break;

            case R.id.fl_search_history: //搜索聊天记录
                // Registers this page under the search tag so that onMessage can pop it and close
                // the search layer when the search finishes.
                core.pushBack(this, null, MSG_SEARCH_MESSAGE);
                data = new JsonModal(false);
                data.put("type", "$t");
                data.put("key", AuxiSearchMessage.class.getSimpleName());
                data.put("entry", MSG_SEARCH_MESSAGE);
                data.put("text", "搜索当前聊天");
                data.put("chat_id", mChatAdapter.getChatId());
                AjwxUtil.runAjwxTask(core, "fix.layout", data, null);
                break;

            case R.id.fl_clear_history: //清空聊天记录
                // The deletion is left to the parent, which receives "delete_all"; this page only
                // signals and closes.
                main.parent.setPost(null, "delete_all");
                main.finish();
                break;

            case R.id.fl_exit: //删除并退出
                // "delete_chat" tells the parent to delete the chat, and the page closes at once.
                main.parent.setPost(null, "delete_chat");
                main.finish();
                break;

            case R.id.ll_nickname: //我在本群的昵称
                data = new JsonModal(false);
                data.put("chat_id", mChatAdapter.getChatId());
                data.put("alias", mChatAdapter.getAlias());
                data.put("entry", "group_alias");
                // The web page reads "group_detail", and its "entry" value comes back as the
                // onMessage tag, here group_alias.
                main.setShared("group_detail", data);
                FixUtil.openWebPage(core, "group-alias.html", "修改群聊昵称", null);
                break;

            case R.id.ll_group_name: //编辑群名称
                data = new JsonModal(false);
                data.put("chat_id", mChatAdapter.getChatId());
                data.put("title", mChatAdapter.getTitle());
                data.put("entry", "group_title");
                main.setShared("group_detail", data);
                FixUtil.openWebPage(core, "group-title.html", "修改群聊标题", null);
                break;

            case R.id.ll_group_notice: //打开群公告页面
                main.setShared("chat_adapter", mChatAdapter);
                FixUtil.openPage(core, AuxiChatGroupNoticePage.class, "群公告", null);
                break;

            case R.id.fl_add:
                JsonModal title = new JsonModal(false);
                title.put("key", "AuxiTitleBarT5");
                title.put("entry", "onClickHead");
                title.put("text", "添加成员");

                JsonModal initData = new JsonModal(false);
                    initData.put("chat_id", mChatAdapter.getChatId());
                    // Member uids are sent only for service chats, where mMembers was filled
                    // during the refresh; otherwise the page gets just the chat id.
                    if (mMembers != null){
                        initData.push("members", true);
                        for (int i = 0, size = mMembers.length; i < size; i++) {
                            initData.put(mMembers[i][0]);
                        }
                        initData.pop();
                    }
                main.setShared("group_detail", initData);
                FixUtil.openWebPage(core, "new-group-a.html", title, null);
                break;

        }
    }

    @Override
    public void destroy() {
        // After this, onUpdateChatStart returns false and onUpdateChatEnd skips its UI work, so a
        // refresh that ends after close leaves the dead views alone.
        main = null;
        mMembers = null;
    }

    @Override
    public void onMessage(View view, String message, String tag) {
        // "loaded" starts the refresh that leads to onUpdateChatStart and then onUpdateChatEnd;
        // without an adapter the page stays empty.
        if (TextUtils.equals("loaded", tag)) {
            if (mChatAdapter != null) {
                TaskSafeRef task = new TaskSafeRef(this, "onUpdateChatStart", null, null, "onUpdateChatEnd", null);
                TaskDispatcher.push(task);
            }
        } else if (TextUtils.equals(MSG_SEARCH_MESSAGE, tag)) {
            // Search finished: removes the entry pushed in onClick and closes the top layer.
            core.popBack();
            FixUtil.closeTop(core);
        } else if (TextUtils.equals(tag, "group_invite")) {
            //邀请好友，更新成员
            main.setShared("selected_record", null);
            JsonModal chatMembers = mChatAdapter.getChatMembers();
                List<Object[]> pairs = new ArrayList<>();
            // The message is a comma-separated uid list, for example "u1,u2", which adds two
            // members, each given contact details before being registered with the adapter.
            String[] ujs = message.split(",");
                for (String uj : ujs){
                    JsonModal chatUser = new JsonModal(false);
                    chatUser.put("uid", uj);
                    ContactUtil.mapContact(main, mCoreInfo, chatUser, null);
                    pairs.add(new Object[]{uj, mChatAdapter.addMember(uj, chatUser)});
                    chatMembers.put(chatUser);
                }
            // New members are appended to the grid as [uid, member] pairs, the same shape that
            // loadMembers uses.
            mChatMembersAdapter.addData(pairs);
        } else if (TextUtils.equals(tag, "group_create")) {
            FixUtil.openChatting(core.parent, null, message, 1);
        } else if (TextUtils.equals(tag, "group_alias")) {
            mTvNickname.setText(message);
            mChatAdapter.setAlias(message);
            //更新会话成员的昵称
            Object[] oa = mChatAdapter.getMember(mCoreInfo.getUid());
            if (oa != null)
                oa[0] = ChatAdapter.getBestAlias(mChatAdapter.getChat(), mCoreInfo.getUserInfo());
        } else if (TextUtils.equals(tag, "group_title")) {
            mTvGroupName.setText(message);
            mChatAdapter.setTitle(message);
            // Passes the recomputed best title to the base layout so the screen behind shows the
            // new group name.
            main.parent.baseLayout.postToBehind(ChatAdapter.getBestTitle(mChatAdapter.getChat()), null);
        } else if (TextUtils.equals(tag, "remove_member")) {
            if (mChatAdapter == null || TextUtils.isEmpty(message))
                return;

            // Expects a JSON array of objects with a uid, for example [{"uid":"a"},{"uid":"b"}],
            // which gives ["a","b"]; each element is entered with ofModal and left with pop.
            JsonModal chatMembers = new JsonModal(message);
                String[] ujs = new String[chatMembers.length()];

                for (int i = 0, len = ujs.length; i < len; i++){
                    chatMembers.ofModal(i);
                    String uj = chatMembers.optString("uid");
                    ujs[i] = uj;
                    chatMembers.pop();
                }

            // onRemoveMemberStart sends the delete request, and onRemoveMemberEnd drops the uids
            // from the grid and the adapter.
            TaskSafeRef task = new TaskSafeRef(this, "onRemoveMemberStart", new Class[]{String[].class}, new Object[]{ujs},
                    "onRemoveMemberEnd", new Class[]{String[].class});
            TaskDispatcher.push(task);
        } else if (TextUtils.equals(tag, "group_notice")) {
            mTvGroupNotice.setText(message);
            // An empty notice hides its text view instead of showing a blank line.
            mTvGroupNotice.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
            main.parent.baseLayout.postToFront(message, tag);
        }
    }

    /**
     * Runs only from onUpdateChatEnd once the refreshed chat is in the adapter, so every value it
     * reads is current.
     */
    private void updateSetting() {
        //设置聊天置顶
        isStick = mChatAdapter.isTop();
            // Only the on state is drawn here; the off image is left as the layout provides it.
            if (isStick)
                mIvSwitchStick.setImageResource(R.drawable.switch_on);

        //设置消息免打扰
        isMute = mChatAdapter.isQuiet();
            if (isMute)
                mIvSwitchMute.setImageResource(R.drawable.switch_on);

        //设置群聊标题等
        if (isGroup) {
            String alias = mChatAdapter.getAlias();
            String title = mChatAdapter.getTitle();
            String groupNotice = mChatAdapter.getNotice();

            if (!TextUtils.isEmpty(alias))
                mTvNickname.setText(alias);

            if (!TextUtils.isEmpty(title))
                mTvGroupName.setText(title);

            mTvGroupNotice.setText(groupNotice);
            mTvGroupNotice.setVisibility(TextUtils.isEmpty(groupNotice) ? View.GONE : View.VISIBLE);

            // Groups, and one-to-one chats that are not service chats, list members from the
            // adapter.
            loadMembers();
        } else {
            if (mChatAdapter.isService()){
                if (mMembers != null){
                    // Service chats list members only if the refresh built mMembers from the
                    // chat's _m entry.
                    loadServiceMembers();
                }
            }else {
                loadMembers();
            }
        }
    }

    /**
     * Builds the "show more" row in code and gives it the tv_title id, which onClick maps to
     * openShowMoreUI.
     */
    private void addShowMoreUI() {
        TextView tvMore = new TextView(main);
            tvMore.setId(R.id.tv_title);
            tvMore.setText(R.string.chat_detail_show_more);
            tvMore.setTextSize(TypedValue.COMPLEX_UNIT_PX, main.getResDimension(R.dimen.page_setting_key));
            tvMore.setTextColor(main.getResColor(R.color.page_setting_value));
            tvMore.setGravity(Gravity.CENTER);

        tvMore.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(tvMore, new ButtonColor(Color.WHITE));
        RecyclerView rvMembers = (RecyclerView) core.findViewById(R.id.rv_members);
        ViewGroup par = (ViewGroup) rvMembers.getParent();
        int idx = par.indexOfChild(rvMembers);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, main.getResDimensionPixelSize(R.dimen.page_content_cell_height));
        // Inserts the row directly after the member grid in the grid's parent, at the cell height
        // of the page's other rows.
        par.addView(tvMore, idx + 1, lp);
    }

    private void loadMembers() {
        List<Object[]> pairs = new ArrayList<>();
        // The current user's entry always comes first; onAddClick relies on this and skips index
        // 0.
        pairs.add(new Object[] {
            mCoreInfo.getUid(), mChatAdapter.getMember(mCoreInfo.getUid())
        });
        /**
         * 加载群成员，超出显示数量时增加显示更多
         */
        Object[][] oaa = mChatAdapter.getMembers();
        // With mMaxCount 33 and 40 members, 33 are added and the "show more" row appears; with 20
        // members all 20 are shown and no row is added.
        int max = Math.min(mMaxCount, oaa.length);
        for (int i = 0; i < max; i++) {
            pairs.add(oaa[i]);
        }
        mChatMembersAdapter.addData(pairs);
        if (oaa.length > mMaxCount)
            addShowMoreUI();
    }

    /**
     * Same layout as loadMembers, but it reads the member pairs built from the service chat's _m
     * entry.
     */
    private void loadServiceMembers(){
        List<Object[]> pairs = new ArrayList<>();
            pairs.add(new Object[] {
                mCoreInfo.getUid(), mChatAdapter.getMember(mCoreInfo.getUid())
            });

        //加载数据
        Object[][] oaa = mMembers;
            int max = Math.min(mMaxCount, oaa.length);
            for (int i = 0; i < max; i++) {
                pairs.add(oaa[i]);
            }
        mChatMembersAdapter.addData(pairs);
        if (oaa.length > mMaxCount)
            addShowMoreUI();
    }

    private void openShowMoreUI() {
        JsonModal title = new JsonModal(false);
            title.put("key", "AuxiTitleBarT9");
            title.put("entry", MSG_SEARCH_MESSAGE);
            title.put("text", "搜索");

        // Prefers the service member list when it was loaded and otherwise uses the adapter's
        // members.
        Object[][] members = mMembers;
        if (members == null){
            members = mChatAdapter.getMembers();
        }

        main.setShared("chat_members", members);
        FixUtil.openPage(core, AuxiChatAllMembersPage.class, title, null);
    }

    @Override
    public void onMemberClick(String memberId) {
        // The second flag is false when the tapped member is the current user; the third is true
        // only outside groups.
        FixUtil.openPerson(core, memberId, !TextUtils.equals(memberId, mCoreInfo.getUid()), !isGroup);
    }

    @Override
    public void onAddClick() {
        JsonModal initData = new JsonModal(false);
            initData.push("members", true);
            // Index 0 is the user's own entry from loadMembers, so only the other uids already in
            // the grid are passed as preset members.
            List<Object[]> pairs = mChatMembersAdapter.getMembers();
            int size = pairs.size();
            for (int i = 1; i < size; i++) {
                initData.put(pairs.get(i)[0]);
            }
            initData.pop();
        JsonModal title = new JsonModal(false);
            title.put("key", "AuxiTitleBarT1");

            if (mChatAdapter.isGroup()){
                title.put("text", "添加成员");
                initData.put("chat_id", mChatAdapter.getChatId());
                /**
                 * 从本地加载最近的聊天记录，有记录则作为选中记录传递给添加成员页面
                 */
                JsonModal rs = ChatUtil.list(mChatAdapter.getUid(), mChatAdapter.getChatId(), 0L, ChatConfig.RECORD_TYPES, 30);
                if (rs.length() > 0){
                    List<ChatInfo> dataList = new ArrayList<>();
                        // Records are added in the reverse of the order that ChatUtil.list returns
                        // them.
                        for (int i = rs.length() - 1; i >= 0; i--) {
                            rs.ofModal(i);
                            dataList.add(rs.toClass(ChatInfo.class));
                            rs.pop();
                        }
                    // "total" counts every matching record and "count" only those passed on, so
                    // with 120 records the page gets total 120 and count 30.
                    main.setShared("selected_record",  ChatContentAdapter.createSelectedRecord(mChatAdapter, dataList, false));
                    initData.put("record", true);
                    initData.put("total", ChatUtil.getCount(mChatAdapter.getUid(), mChatAdapter.getChatId(), ChatConfig.RECORD_TYPES));
                    initData.put("count", dataList.size());
                }else {
                    main.setShared("selected_record", null);
                }
                // Group adds come back under group_invite; from a one-to-one chat the page creates
                // a new group, which comes back as group_create and opens that chat.
                initData.put("entry", "group_invite");
            }else{
                initData.put("entry", "group_create");
                title.put("text", "发起群聊");
            }

        main.setShared("group_detail", initData);
        FixUtil.openWebPage(core, "new-group-a.html", title, null);
    }

    @Override
    public void onRemoveClick() {
        JsonModal title = new JsonModal(false);
            title.put("key", "AuxiTitleBarT5");
            title.put("entry", "onClickHead");
            title.put("text", "删除成员");

        JsonModal initData = new JsonModal(false);
            initData.put("entry", "remove_member");
            initData.put("multi", true);

        // The selection page reads the full member list from shared state and replies under the
        // "remove_member" tag.
        main.setShared("remove_member", mChatAdapter.getMembers());
        FixUtil.openPage(core, AuxiChatMemberSelectPage.class, title, initData);
    }

    public boolean onUpdateChatStart(){
        // Reloads the chat record for this chat id through ChatListUtil.
        JsonModal chat = ChatListUtil.getChat(main, mCoreInfo, mChatAdapter.getChatId(), true);
        /**
         * 服务号从会话的_m中更新成员列表
         */
        if (chat != null && mChatAdapter.isService()){
            // For service chats, builds mMembers as [uid, member] pairs from the refreshed chat,
            // then pops and removes _m so it is not stored with the chat passed to the adapter.
            JsonModal members = chat.asModal("_m");
            if (members != null){
                int len = chat.length();
                if (len > 0){
                    mMembers = new Object[len][2];
                    for (int i = 0; i < len; i++) {
                        chat.ofModal(i);
                        String uj = chat.getString("uid");
                        mMembers[i] = new Object[]{uj, mChatAdapter.addMember(uj, chat)};
                        chat.pop();
                    }
                }
                chat.pop();
                chat.remove("_m");
            }
        }

        // The adapter receives a clone of the chat only when the generic object differs from the
        // one it already holds.
        if (chat != null && chat.toGeneric() != mChatAdapter.getChat().toGeneric()) {
            mChatAdapter.setChat(chat.clone());
        }

        // Reports whether the page is still alive; destroy sets main to null.
        return main != null;
    }

    public void onUpdateChatEnd() {
        if (main != null)
            updateSetting();
    }

    public Object[] onRemoveMemberStart(String[] userJIDs){
        Object[] newPairs = null;
        // The uids are joined with commas into the "members" parameter of the chat's member path,
        // which is sent as a DELETE request.
        String[] params = {"members", TextUtils.join(",", userJIDs)};
            String res = NetA2Mapper.formatUrl(mChatAdapter.getChatId() + "/member?", params);
        int code = core.main.getMainHttp().reqCode("chat.find", new String[]{res}, new NetReqParam("DELETE", null), NetClient.AUXI_TEXT);
        // Code 0 counts as success; the returned array wraps userJIDs as the one String[] argument
        // declared for onRemoveMemberEnd, and failure returns null.
        if (code == 0){
            CommonUtil.toast("删除成功");
            newPairs = new Object[]{userJIDs};
        }else {
            CommonUtil.toast("删除失败");
        }

        return newPairs;
    }

    /**
     * Removes the same uids from the grid and from the adapter's member data, keeping the two in
     * step.
     */
    public void onRemoveMemberEnd(String[] userJIDs){
        mChatMembersAdapter.removeMembers(userJIDs);
        mChatAdapter.removeChatMembers(userJIDs);
    }

    public void onUpdateStick(Object data) {
        if (data != null) {
            // "[0]" means success and flips the state; "[-1]" or a null reply shows the network
            // error, and any other reply shows the no-permission toast.
            if (data.equals("[0]")) {
                isStick = !isStick;
                mIvSwitchStick.setImageResource(isStick ? R.drawable.switch_on : R.drawable.switch_off);
                mChatAdapter.setTop(isStick);
                return;
            } else if (!data.equals("[-1]")) {
                core.showTextToast("您没有权限修改");
                return;
            }
        }

        // Reached for a null reply or "[-1]".
        core.showTextToast(main.getString(R.string.error_network));
    }

    public void onUpdateMute(Object data) {
        if (data != null) {
            if (data.equals("[0]")) {
                isMute = !isMute;
                mIvSwitchMute.setImageResource(isMute ? R.drawable.switch_on : R.drawable.switch_off);
                mChatAdapter.setQuiet(isMute);
                return;
            } else if (!data.equals("[-1]")) {
                core.showTextToast("您没有权限修改");
                return;
            }
        }

        core.showTextToast(main.getString(R.string.error_network));
    }

}
