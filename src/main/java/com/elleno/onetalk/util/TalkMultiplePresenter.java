/*
 * Drives the screen of a one-to-many audio or video call. It parses the start-up data into a
 * deduplicated member list, shows the outgoing-call or answer panel, and swaps in the in-call
 * controls once a remote stream arrives. Members live in talkInfos, with the local user at index
 * 0, and a grid of numbered cells kept in step with that list. Signalling callbacks such as
 * doCallSyn, doCallAck, doCallOut and doCallStatus add, reopen or drop members, and end the call
 * when none is left. Hang-up, timeout and cancel paths report a summary to the chat through
 * sendToChat. Empty protected hooks let subclasses add rendering and RTC behaviour.
 */
package com.elleno.onetalk.util;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elleno.onetalk.app.ydyj.ChatActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.app.ydyj.TalkActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.TalkInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiModal;

import java.util.ArrayList;
import java.util.HashMap;

/** 音视频通话多成员(一对多)的处理
 */
public abstract class TalkMultiplePresenter extends TalkBasePresenter implements PageLifecycle,
        View.OnClickListener, Runnable {

    /**
     * When non-null, sendToChat sends a content message for this id instead of a tip message. If
     * no other route matches, ids of 36 or more characters go through ChatHandler.sendToChat.
     */
    protected String single;
    /**
     * meeting 0 ends the call once no open remote member is left, and startWaitAnswer arms its
     * caller timeout only when meeting is 0 or less. pushCtrl 0 or 2 makes doLocalStream start
     * muted; it comes from the mute flag or the bc@ code. interMode comes from the bc@ code: bit 1
     * allows the mute button, bit 2 the camera button, and -1 leaves both.
     */
    protected int meeting, pushCtrl = -1, interMode = -1;

    /**
     * Ordered member list. After renderSynOrCall, index 0 is the local user and remote members
     * follow. Grid cell ids are the list index plus one.
     */
    protected ArrayList<TalkInfo> talkInfos;
    /**
     * Avatar cache created by showTalkUsers and cleared in doDestroy. addTalkUser and
     * updateTalkUser read it, so showTalkUsers must run before them.
     */
    protected BitmapCache bitmapCache;

    /** 初始化页面视图
     */
    protected void init(Object handle, int width, int height, JsonModal data) {
        // Binds to the hosting TalkActivity and the scaled core layout, then reads the member list
        // and call flags from data.
        AuxiModal modal = new AuxiModal(handle);
        main = (TalkActivity) modal.getMain();
        main.setPage(this);
        main.baseLayout.setTintShadow(0xff000000);
        core = (FixCoreView) modal.getScaledLayout(getLayout());
        core.setAgency(this);
        core.setQuickGestureMode(0);

        /* 解析通话用户列表 */
        if(data.asModal("users") != null) {
            // Reads the users entry as TalkInfo objects. pop is called once the list is read,
            // pairing with the asModal call above.
            ArrayList<TalkInfo> users = (ArrayList) data.toList(TalkInfo.class);

            // 去除重复的元素
            HashMap<String,Boolean> tiMap = new HashMap<>();
            // Walks the list from the end so that removing index i never shifts an element that
            // has not been visited yet. The last occurrence of each uid survives and earlier
            // duplicates are dropped. For example, uids [a, b, a] end as [b, a].
            for(int i = users.size() - 1; i >= 0; i --) {
                TalkInfo ti = users.get(i);
                if(!tiMap.containsKey(ti.uid)) {
                    tiMap.put(ti.uid, true);
                }
                else {
                    users.remove(i); // 消除重复的元素
                }
            }
            talkInfos = users;
            data.pop();
        }
        // Without a users entry the list starts empty, and renderSynOrCall later inserts the local
        // user.
        if(talkInfos == null) {
            talkInfos = new ArrayList<>();
        }

        payload = data.optString("payload");
        appsid = data.optString("appsid");
        isAudio = data.optBoolean("isAudio");
        isShrink = data.optBoolean("isShrink");
        meeting = data.optInt("meeting");
        single = data.optString("single");

        // The mute flag is applied before checkBc, so a push control value inside a bc@ appsid
        // overrides it.
        if(data.optInt("mute") == 1) {
            pushCtrl = 2; // 呼叫后静音
        }
        checkBc();
    }

    /** 获取视图布局
     */
    protected int getLayout() {
        // Subclasses may return another layout, but it must still contain every view id looked up
        // in this class.
        return R.layout.auxi_talks_page;
    }

    /** 读取会话信息
     */
    protected boolean withSession(JsonModal data) {
        // With a session entry, keeps a copy of the data and takes the session id from sid. The
        // return value tells the caller whether a session was found.
        if(data.asModal("session") != null) {
            session = data.clone();
            payload = data.optString("sid");
            data.pop();
            return true;
        }
        return false;
    }

    /* 校验呼叫代码 */
    protected void checkBc() {
        // 解析 bc@ 前缀的appsid: 会话ID@推流控制@互动模式
        if (appsid == null || !appsid.startsWith("bc@")) {
            return;
        }
        // Example: bc@abc@2@3 becomes abc@2@3, which splits into [abc, 2, 3], giving appsid abc,
        // pushCtrl 2 and interMode 3. A first part of bc:xyz is turned back into bc@xyz.
        // Integer.parseInt throws NumberFormatException if the second or third part is not a
        // number.
        appsid = appsid.substring(3);
        String[] sa = appsid.split("@"); // id:res@2[@10]
        appsid = sa[0];
        if (appsid.startsWith("bc:")) {
            appsid = "bc@" + appsid.substring(3);
        } else {
            appsid = sa[0];
        }
        if (sa.length > 1) {
            pushCtrl = Integer.parseInt(sa[1]);
            if (sa.length > 2) {
                interMode = Integer.parseInt(sa[2]);
            }
        }
    }

    /** 渲染呼叫或应答视图
     */
    protected void renderSynOrCall(JsonModal data) {
        // Builds the local user's entry from the logged-in account. Lookups that start at index 1
        // then treat every other entry as remote.
        CoreInfo info = (CoreInfo) main.getSetting();
        TalkInfo me = new TalkInfo(info.getUid());
        me.name = info.getUserInfo().optString("nickname");

        // A first entry with subsid * is a placeholder and is overwritten. Otherwise the local
        // user is inserted in front, shifting the others by one.
        if (talkInfos.size() > 0 && "*".equals(talkInfos.get(0).subsid)) {
            talkInfos.set(0, me); // 使用当前登陆用户
        } else {
            talkInfos.add(0, me);
        }

        // An audio call is still shown in video mode unless data sets isVideo to false. The local
        // entry is then marked audio, which the camera button treats as camera off.
        if(isAudio && data.optBoolean("isVideo", true)) { // 切换到视频模式
            isAudio = false;
            me.audio = true;
        }

        // No syn value means this side is calling; otherwise it is answering. isSyn later tells
        // initTalkView which prepare panel to remove.
        if(data.isNull("syn")) {
            onRenderCall();
            renderCall();
        }
        else {
            isSyn = true;
            onRenderSyn();
            renderSyn();
        }
    }

    /** 处理缩小而恢复
     */
    protected boolean withShrink(JsonModal data) {
        // Restoring from the shrunk window sets msgId 4, the value for which handleMsg calls
        // restoreFromShrink.
        if(!isShrink) return false;

        msgId = 4;
        isAnswered = data.optBoolean("isAnswered", true);

        if(isAnswered) {
            // timeCount is the number of whole seconds since millis. openShrink stores millis as
            // now minus timeCount, so the timer carries on. Example: shrunk 90 s into a call and
            // restored 10 s later gives 100.
            long millis = data.optLong("millis");
            timeCount = (System.currentTimeMillis() - millis) / 1000;
        }
        onWithShrink(data);

        isSyn = data.optBoolean("syn");
        if(isSyn) {
            renderSyn();
        }
        else {
            renderCall();
        }
        return true;
    }

    protected void onWithShrink(JsonModal data) {
        // do nothing
    }

    /** 初始化缩小和添加按钮
     */
    protected void initShrinkView() {
        // Both buttons share one parent, which is made visible as a whole.
        ImageView ivShrink = (ImageView) core.findViewById(R.id.iv_shrink);
        ImageView ivAdd = (ImageView) core.findViewById(R.id.iv_add);

        ivShrink.setOnClickListener(this);
        ivAdd.setOnClickListener(this);

        ViewGroup parent = (ViewGroup) ivShrink.getParent();
        parent.setVisibility(View.VISIBLE);
    }

    /** 呼叫或应答视图
     */
    @Override
    protected void initHeaderView() {
        // Audio calls show the mask background behind the header.
        if(isAudio) {
            showMaskBackground();
        }
        initShrinkView();
    }

    /** 用户昵称, 等待视图
     */
    @Override
    protected void initCallView() {
        // A ViewStub is replaced by its layout when inflated, so this lookup and inflate work only
        // once per page.
        ViewStub vsPrepareCall = (ViewStub) core.findViewById(R.id.vs_prepare_call);
        vsPrepareCall.inflate();
        core.findViewById(R.id.ll_prepare_call).setVisibility(View.VISIBLE);
        ImageView ivCancel = (ImageView) core.findViewById(R.id.iv_cancel);
        ivCancel.setOnClickListener(this);

        onInitCallView();
    }

    protected void onInitCallView() {
        // do nothing
    }

    /** 应答或拒绝
     */
    @Override
    protected void initSynView() {
        // Like initCallView, this inflates its stub, so it may run only once.
        ViewStub vsPrepare = (ViewStub) core.findViewById(R.id.vs_prepare_syn);
        vsPrepare.inflate();
        core.findViewById(R.id.fl_prepare_syn).setVisibility(View.VISIBLE);

        ImageView ivAnswer = (ImageView) core.findViewById(R.id.iv_answer);
        ImageView ivHangup = (ImageView) core.findViewById(R.id.iv_hangup);
        ivAnswer.setOnClickListener(this);
        ivHangup.setOnClickListener(this);

        onInitSynView();
    }

    protected void onInitSynView() {
        // 显示通话成员的提示信息
        showInvitedTip(0);
    }

    /** 通话中底部菜单
     */
    protected void initTalkView() {
        // Removes the panel shown before the call, choosing the answer panel or the calling panel
        // by isSyn, before the in-call controls are inflated.
        if(isSyn) {
            View flSyn = core.findViewById(R.id.fl_prepare_syn);
            ViewGroup parent = (ViewGroup) flSyn.getParent();
            parent.removeView(flSyn);
        }
        else {
            View llCall = core.findViewById(R.id.ll_prepare_call);
            ViewGroup parent = (ViewGroup) llCall.getParent();
            parent.removeView(llCall);
        }

        if(isAudio) {
            initAudioBottom();
        }
        else {
            ViewStub vsVideo = (ViewStub) core.findViewById(R.id.vs_video);
            vsVideo.inflate();
            // sendToChat reads this text as the call duration. While mTvTime is null, the duration
            // is reported as 00:00.
            mTvTime = (TextView) core.findViewById(R.id.tv_time);
            ImageView ivMute = (ImageView) core.findViewById(R.id.iv_mute);
            ImageView ivHangup = (ImageView) core.findViewById(R.id.iv_cancel);
            ImageView ivSpeaker = (ImageView) core.findViewById(R.id.iv_speaker);
            ImageView ivSwitchCamera = (ImageView) core.findViewById(R.id.iv_switch_camera);
            ImageView ivEnableCamera = (ImageView) core.findViewById(R.id.iv_enable_camera);

            ivMute.setOnClickListener(this);
            ivHangup.setOnClickListener(this);
            ivSpeaker.setOnClickListener(this);
            ivSwitchCamera.setOnClickListener(this);
            ivEnableCamera.setOnClickListener(this);

            onInitVideoBottom();

            // Only interMode 0 to 2 restricts buttons; 3 and the default -1 leave all of them
            // shown. Example: for interMode 2, bit 1 is clear, so the mute button and the view
            // right after it are hidden. Bit 2 is set, so the camera button stays.
            if(interMode >= 0 && interMode < 3) { // 自控互动模式（0无麦无视, 1有麦无视, 2无麦有视, 3有麦有视）
                if ((interMode & 1) == 0) { // 无麦
                    ivMute.setVisibility(View.INVISIBLE);
                    ViewGroup gpMute = (ViewGroup) ivMute.getParent();
                    int idx = gpMute.indexOfChild(ivMute);
                    // The bounds check avoids reading past the last child when the mute button is
                    // the last one in its parent.
                    if(idx + 1 < gpMute.getChildCount()) {
                        gpMute.getChildAt(idx + 1).setVisibility(View.INVISIBLE);
                    }
                }
                if ((interMode & 2) == 0) { // 无视频
                    ivEnableCamera.setVisibility(View.INVISIBLE);
                }
            }
            // audio true on the local entry means its camera is off. The enable button then shows
            // the disabled icon and the switch-camera button is removed from layout.
            if(getLocalTalk().audio) { // 本地已关闭摄像
                ivEnableCamera.setImageResource(R.drawable.talk_camera_disable);
                ivSwitchCamera.setVisibility(View.GONE);
            }
        }

        onInitTalkView();
        startTalkTimer();
    }

    protected void onInitTalkView() {
        // do nothing
    }

    protected void onInitVideoBottom() {
        // do nothing
    }

    protected void initAudioBottom() {
        // Audio calls get only the mute, hang-up and speaker buttons. This method sets mTvTime
        // just as the video branch does.
        ViewStub vsAudio = (ViewStub) core.findViewById(R.id.vs_audio);
        vsAudio.inflate();
        mTvTime = (TextView) core.findViewById(R.id.tv_time);
        ImageView ivMute = (ImageView) core.findViewById(R.id.iv_mute);
        ImageView ivHangup = (ImageView) core.findViewById(R.id.iv_cancel);
        ImageView ivSpeaker = (ImageView) core.findViewById(R.id.iv_speaker);

        ivMute.setOnClickListener(this);
        ivHangup.setOnClickListener(this);
        ivSpeaker.setOnClickListener(this);

        onInitAudioBottom();
    }

    protected void onInitAudioBottom() {
        // do nothing
    }

    /** 显示通话成员的提示信息 */
    protected void showInvitedTip(int bottom) {
        // A positive bottom moves an existing tip (the android title id) to that margin and shows
        // it, but never to a smaller margin than it already has.
        if(bottom > 0) {
            ViewGroup flSyn = (ViewGroup) core.findViewById(R.id.fl_prepare_syn);
            if(flSyn == null) return;
            TextView tv = (TextView) flSyn.findViewById(android.R.id.title);
            if(tv == null) return;

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tv.getLayoutParams();
            if(lp == null || bottom < lp.bottomMargin) return;

            lp.bottomMargin = bottom;
            tv.setLayoutParams(lp);
            tv.setVisibility(View.VISIBLE);
        }

        // The tip needs a caller besides the local user, so a list with fewer than two entries
        // shows nothing.
        if(talkInfos == null || talkInfos.size() < 2) return;
        ViewGroup flSyn = (ViewGroup) core.findViewById(R.id.fl_prepare_syn);
        if(flSyn == null) return;

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        // Margin is the sum of the content text size, the vertical content margin, the talk timer
        // margin and 72 scaled units.
        lp.bottomMargin = main.getResDimensionPixelSize(R.dimen.page_content_text_size) + // 行高
                main.getResDimensionPixelSize(R.dimen.page_content_margin_vertical) +
                main.getResDimensionPixelSize(R.dimen.talk_time_margin) + core.getScaledSize(72);

        TextView tv = new TextView(main);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setTextColor(0xffffffff);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, main.getResDimensionPixelSize(R.dimen.page_content_text_size));

        // Entry 1 is named as the inviter, entries 2 and 3 are listed after it, and any more
        // members add a trailing marker. Example: with me, A, B, C, D the text is A邀请您和B、C等,
        // followed by the call type.
        StringBuilder sb = new StringBuilder(talkInfos.get(1).name); // 有呼叫者
        sb.append("邀请您");
        int max = Math.min(4, talkInfos.size());
        for(int i = 2; i < max; i ++) {
            sb.append(i == 2 ? "和" : "、").append(talkInfos.get(i).name);
        }
        if(max < talkInfos.size()) {
            sb.append("等");
        }
        sb.append("，").append(
        getLocalTalk().audio ? "语音" : "视频"
        ).append("通话");
        tv.setText(sb.toString());
        tv.setId(android.R.id.title);
        // A negative bottom adds the tip hidden, so a later call with a positive bottom can reveal
        // it.
        if(bottom < 0) {
            tv.setVisibility(View.GONE);
        }
        flSyn.addView(tv, lp);
    }

    /** 显示参与用户
     */
    protected void showTalkUsers() {
        // Builds the member grid. Up to 4 members use 2 columns and more use 3. Each cell is a
        // square whose side is the shorter screen side divided by the column count.
        if(talkInfos == null || talkInfos.size() <= 0) return;
        bitmapCache = new BitmapCache();

        int size = talkInfos.size(), cols;
        if(size <= 4) {
            cols = 2;
        }
        else {
            cols = 3;
        }

        // Before layout the core view can report zero size, so the window's fit size is used
        // instead.
        int glWidth = Math.min(core.getWidth(), core.getHeight());
        if(glWidth == 0) {
            glWidth = Math.min(main.getFitsWidth(), main.getFitsHeight());
        }
        int width = glWidth / cols;

        LinearLayout ll = new LinearLayout(main);
        ll.setOrientation(LinearLayout.VERTICAL);
        // Id 100 marks the grid so that addTalkUser, increaseColumns and the full-size helpers can
        // find it again.
        ll.setId(100);
        // i advances only in the inner loop, so each outer pass fills one row of up to cols cells.
        // Example: 5 members on a shorter side of 720 gives cols 3 and width 240; member 4 lands
        // at j 1, xp 240, yp 4 / 3 * 240 = 240.
        for(int i = 0; i < size; ) {
            LinearLayout lr = new LinearLayout(main);
            for(int j = 0; i < size && j < cols; j ++, i ++) {
                TalkInfo ti = talkInfos.get(i);
                FrameLayout il = new FrameLayout(main);
                il.setBackgroundColor(0xff000000);
                // Cell ids are 1-based list indexes. showFullTalk(int) subtracts 1 to find the
                // member.
                il.setId(i + 1);
                il.setOnClickListener(this);

                ImageView iv = new ImageView(main);
                // Inside a cell, 101 is the avatar, 102 the status icon and 103 the name label
                // added by addUserName; updateTalkUser looks them up by these ids.
                iv.setId(101);
                il.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                ImageView iv_status = new ImageView(main);
                iv_status.setId(102);
                iv_status.setImageResource(R.drawable.chat_content_audio_send);

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(core.getScaledSize(16), core.getScaledSize(16));
                layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                layoutParams.rightMargin = core.getScaledSize(10);
                layoutParams.bottomMargin = core.getScaledSize(10);
                il.addView(iv_status, layoutParams);

                // Only the local user at index 0 starts bright. Remote cells start dimmed to 0.2
                // with the status icon hidden.
                if(i > 0) {
                    iv.setAlpha(0.2f);
                    iv_status.setVisibility(View.INVISIBLE);
                }

                // xp, yp, wp and hp copy the cell's position and size into the member, so a view
                // bound to it later can be placed over the cell.
                ti.hd = il;
                ti.xp = j * width;
                ti.yp = i / cols * width;
                ti.wp = width;
                ti.hp = width;

                Bitmap bm = bitmapCache.getAvatar(ti.uid, false, 1);
                if(bm != null) {
                    iv.setImageBitmap(bm);
                }
                else {
                    iv.setImageResource(R.drawable.default_avatar_40dp);
                }
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
                lr.addView(il, lp);
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.addView(lr, lp);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Inserted at child index 2 of the core layout, so the layout must already hold at least
        // two children.
        core.addView(ll, 2, lp);
    }

    /* 成员增多时切换为3列 */
    private int increaseColumns(int size, int glWidth) {
        // Detaches every existing cell in display order, then re-adds them to rows of three at the
        // new width, so ila index matches list index. size must not exceed the number of existing
        // cells.
        ArrayList<View> ila = new ArrayList<>();
        int cols = 3;
        int width = glWidth / cols;

        LinearLayout ll = (LinearLayout) core.findViewById(100);
        int i;
        for(i = 0; i < ll.getChildCount(); i ++) {
            LinearLayout lr = (LinearLayout) ll.getChildAt(i);
            for(int j = 0; j < lr.getChildCount(); j ++) {
                ila.add(lr.getChildAt(j));
            }
            lr.removeAllViews();
        }
        ll.removeAllViews();

        for(i = 0; i < size; ) {
            LinearLayout lr = new LinearLayout(main);
            for(int j = 0; i < size && j < cols; j ++, i ++) {
                TalkInfo ti = talkInfos.get(i);
                View il = ila.get(i);
                ti.hd = il;
                ti.xp = j * width;
                ti.yp = i / cols * width;
                ti.wp = width;
                ti.hp = width;

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
                lr.addView(il, lp);

                // A member's bound view (cb) is moved to the new cell position. When its tag holds
                // layout params, only those stored params are updated and the view's current
                // params are left as they are.
                if(ti.cb instanceof View) {
                    View v = (View) ti.cb;
                    FrameLayout.LayoutParams p;
                    if(v.getTag() != null) {
                        p = (FrameLayout.LayoutParams) v.getTag();
                    }
                    else {
                        p = (FrameLayout.LayoutParams) v.getLayoutParams();
                    }
                    p.leftMargin = ti.xp;
                    p.topMargin = ti.yp;
                    p.width = ti.wp;
                    p.height = ti.hp;
                    if(v.getTag() == null) {
                        v.setLayoutParams(p);
                    }
                }
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.addView(lr, lp);
        }
        return cols;
    }

    /** 增加用户
     */
    protected TalkInfo addTalkUser(String name, String uid, String subsid) {
        // Appends a remote member and its cell to the end of the grid. The grid is rebuilt only
        // when it grows past four members.
        TalkInfo ti = new TalkInfo();
        ti.name = name; // 昵称
        ti.uid = uid;
        ti.subsid = subsid;

        int glWidth = Math.min(core.getWidth(), core.getHeight());
        if(glWidth == 0) {
            glWidth = Math.min(main.getFitsWidth(), main.getFitsHeight());
        }
        int size = talkInfos.size();
        TalkInfo lc = getLocalTalk();
        // The column count is recovered from the local cell's width. Example: a shorter side of
        // 720 and a local width of 360 give cols 2.
        int width = lc.wp, cols = glWidth / width;

        int j;
        // Adding a fifth member to a two-column grid first re-flows it into three columns.
        // Example: size 4 and glWidth 720 give cols 3, width 240 and j = 4 % 3 = 1.
        if(size >= 4 && cols == 2) { // 达到4成员时切换为3列
            cols = increaseColumns(size, glWidth);
            width = glWidth / cols;
        }
        j = size % cols;

        talkInfos.add(ti);
        size ++;

        LinearLayout ll = (LinearLayout) core.findViewById(100);
        LinearLayout lr;
        // j 0 means the last row is full, so a new row is started. Otherwise the cell joins the
        // last row, and j becomes that row's child count.
        if(j == 0) {
            lr = new LinearLayout(main);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.addView(lr, lp);
        }
        else {
            lr = (LinearLayout) ll.getChildAt(ll.getChildCount() - 1);
            j = lr.getChildCount();
        }

        FrameLayout il = new FrameLayout(main);
        il.setBackgroundColor(0xff000000);
        // size was already incremented, so the id equals the new member's index plus one, matching
        // showTalkUsers.
        il.setId(size);
        il.setOnClickListener(this);

        ImageView iv = new ImageView(main);
        iv.setId(101);
        il.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        ImageView iv_status = new ImageView(main);
        iv_status.setId(102);
        iv_status.setImageResource(R.drawable.chat_content_audio_send);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(core.getScaledSize(16), core.getScaledSize(16));
        layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        layoutParams.rightMargin = core.getScaledSize(10);
        layoutParams.bottomMargin = core.getScaledSize(10);
        il.addView(iv_status, layoutParams);

        iv.setAlpha(0.2f);
        iv_status.setVisibility(View.INVISIBLE);

        ti.hd = il;
        ti.xp = j * width;
        // The row comes from the new index size - 1. Example: the fifth member after a re-flow
        // gets j 1, xp 240 and yp 4 / 3 * 240 = 240.
        ti.yp = (size - 1) / cols * width;
        ti.wp = width;
        ti.hp = width;

        Bitmap bm = bitmapCache.getAvatar(ti.uid, false, 1);
        if(bm != null) {
            iv.setImageBitmap(bm);
        }
        else {
            iv.setImageResource(R.drawable.default_avatar_40dp);
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, width);
        lr.addView(il, lp);
        return ti;
    }

    protected TalkInfo addTalkUserOnUi(final String name, final String uid, final String subsid) {
        // The one-element array carries the result out of the Runnable. If the Runnable has not
        // stored a value when postLatch returns, null is returned; doCreateRemoteTalk falls back
        // in that case.
        final TalkInfo[] oa = new TalkInfo[1];
        TaskDispatcher.postLatch(new Runnable() {
            @Override
            public void run() {
                oa[0] = getRemoteTalk(subsid);
                // A subsid that is already known is reopened instead of added twice.
                if (oa[0] != null) { // 重新建立连接
                    oa[0].close = false;
                } else {
                    oa[0] = addTalkUser(name,  uid, subsid);
                }
            }
        }, 5000);
        return oa[0];
    }

    /** 更新用户信息
     */
    protected void updateTalkUser(TalkInfo ti, String name, String uid, String subsid) {
        // Changes the identity fields in place. The avatar is replaced only when the cache has
        // one, otherwise the old image stays.
        ti.name = name;
        ti.uid = uid;
        ti.subsid = subsid;

        FrameLayout il = (FrameLayout) ti.hd;
        if(il != null) {
            ImageView iv = (ImageView) il.findViewById(101);
            if(iv != null) {
                Bitmap bm = bitmapCache.getAvatar(ti.uid, false, 1);
                if(bm != null) {
                    iv.setImageBitmap(bm);
                }
            }
            TextView tv = (TextView) il.findViewById(103);
            if(tv != null) {
                tv.setText(ti.name);
            }
            // The name label carries the member's num as its tag (set in addUserName), so a match
            // anywhere in core is renamed too.
            TextView tv1 = (TextView) core.findViewWithTag(ti.num);
            if(tv1 != null) {
                tv1.setText(ti.name);
            }
        }
    }

    protected void updateTalkUserOnUi(final TalkInfo ti, final String name, final String uid, final String subsid) {
        TaskDispatcher.postLatch(new Runnable() {
            @Override
            public void run() {
                updateTalkUser(ti, name, uid, subsid);
            }
        }, 5000);
    }

    protected void addUserName(FrameLayout view, TalkInfo ti) {
        // Adds a 32-unit name bar along the bottom of a cell. Its id 103 and num tag let
        // updateTalkUser find it later.
        TextView tv = new TextView(main);
        tv.setId(103);
        tv.setTag(ti.num);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, core.getScaledSize(12));
        tv.setTextColor(0xffffffff);
        tv.setBackgroundColor(0x80000000);
        tv.setGravity(Gravity.CENTER);
        tv.setText(ti.name);

        int padding = core.getScaledSize(26);
        tv.setPadding(padding, 0, padding, 0);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, core.getScaledSize(32));
        lp.gravity = Gravity.BOTTOM;
        view.addView(tv, lp);
    }

    /** 本地终端
     */
    protected TalkInfo getLocalTalk() {
        // Returns the first entry with a null subsid, or null if there is none. initTalkView,
        // addTalkUser and the other callers that use the result directly need the local entry to
        // exist.
        final int size = talkInfos.size();
        for(int i = 0; i < size; i ++) {
            if(talkInfos.get(i).subsid == null)
                return talkInfos.get(i);
        }
        return null;
    }

    /* 根据会话ID获取对方 */
    protected TalkInfo getRemoteTalk(String subsid) {
        // Searches from index 1, so the local entry is never returned. subsid must be non-null
        // because equals is called on it.
        final int size = talkInfos.size();
        for(int i = 1; i < size; i ++) {
            if(subsid.equals(talkInfos.get(i).subsid))
                return talkInfos.get(i);
        }
        return null;
    }

    /* 根据索引获取对方，已占用时取首个未绑定视图的对方 */
    protected TalkInfo getRemoteTalk(int res) {
        // Prefers the member at index res if it has no bound view, otherwise returns the first
        // unbound remote member. Example: if index 2 is bound and index 1 is not, res 2 returns
        // index 1. Returns null when all are bound.
        int size = talkInfos.size();
        if(res < size && talkInfos.get(res).cb == null) {
            return talkInfos.get(res);
        }
        for(int i = 1; i < size; i ++) {
            if(talkInfos.get(i).cb == null) {
                return talkInfos.get(i);
            }
        }
        return null;
    }

    /* 根据视图获取对方 */
    protected TalkInfo getRemoteTalk(View cb) {
        // Compares views by identity and starts at index 0, so the local member's view matches
        // too.
        final int size = talkInfos.size();
        for(int i = 0; i < size; i ++) {
            if(talkInfos.get(i).cb == cb)
                return talkInfos.get(i);
        }
        return null;
    }

    /* 根据用户ID获取对方 */
    protected TalkInfo getRemoteTalkByUid(String uid) {
        // Looks only at remote entries; uid must be non-null.
        final int size = talkInfos.size();
        for(int i = 1; i < size; i ++) {
            if(uid.equals(talkInfos.get(i).uid))
                return talkInfos.get(i);
        }
        return null;
    }

    /* 根据用户昵称获取对方 */
    protected TalkInfo getRemoteTalkByName(String name) {
        // Matches partial names: the first remote member whose name contains the text wins.
        final int size = talkInfos.size();
        for(int i = 1; i < size; i ++) {
            if(talkInfos.get(i).name.contains(name))
                return talkInfos.get(i);
        }
        return null;
    }

    /**
     * num is compared only when it is set; members without num are skipped.
     */
    protected TalkInfo getRemoteTalkByNum(String num) {
        final int size = talkInfos.size();
        for(int i = 1; i < size; i ++) {
            String str = talkInfos.get(i).num;
            if(str != null && num.equals(str))
                return talkInfos.get(i);
        }
        return null;
    }

    /**
     * Uses the same match as getRemoteTalkByNum but returns the list index, or -1 when nothing
     * matches.
     */
    protected int getRemoteIndexByNum(String num) {
        final int size = talkInfos.size();
        for(int i = 1; i < size; i ++) {
            String str = talkInfos.get(i).num;
            if(str != null && num.equals(str))
                return i;
        }
        return -1;
    }

    protected String getSid() {
        // The session id is the part of payload before the first @, or the whole payload if there
        // is no @.
        int idx = payload.indexOf('@');
        return idx == -1 ? payload : payload.substring(0, idx);
    }

    protected String getSid(String peer) {
        // Example: sid@sub gives sid. A peer without @ is returned whole.
        int idx = peer.indexOf('@');
        return idx != -1 ? peer.substring(0, idx) : peer;
    }

    protected String getSubSid(String peer) {
        // Example: sid@sub gives sub. Without @ the whole peer is returned, so a bare id is
        // treated as the sub id.
        int idx = peer.indexOf('@');
        return idx != -1 ? peer.substring(idx + 1) : peer;
    }

    protected String getSubName(String peer, boolean close) {
        // Matches the first remote member whose subsid ends peer and stores close on it, so a name
        // lookup also marks the member open or closed. Unknown peers get a generic member label.
        final int size = talkInfos.size();
        for(int i = 1; i < size; i ++) {
            TalkInfo ti = talkInfos.get(i);
            if(ti.subsid != null && peer.endsWith(ti.subsid)) {
                ti.close = close;
                return ti.name;
            }
        }
        return "成员";
    }

    protected int getTalkCount() {
        // count starts at 1 for the local user and adds each closed remote member, so the result
        // is the number of open remote members. Example: me plus 3 members with one closed gives 4
        // - 2 = 2.
        int size = talkInfos.size(), count = 1; // 自己
        for(int i = count; i < size; i ++) {
            TalkInfo ti = talkInfos.get(i);
            if(ti.close) {
                count ++;
            }
        }
        return size - count;
    }

    protected boolean isTalkEmpty(String from) {
        // from is not used here; subclasses may override this with their own rule.
        return getTalkCount() <= 0;
    }

    /* 生成会话ID，较大的用户ID置前 */
    protected String genSub(String id1, String id2) {
        // Orders the two ids so both ends derive the same value, then hashes it with SHA-1.
        // Example: (a, b) and (b, a) both hash b:a.
        String sub;
        if(id1.compareTo(id2) > 0) {
            sub = id1 + ":" + id2;
        }
        else {
            sub = id2 + ":" + id1;
        }
        return LangUtil.toSHA1(sub.getBytes());
    }

    /* 缓存尚未加入成员的音频状态 */
    protected HashMap<String,Boolean> talkAudios;
    /**
     * Remembers a subsid reported as audio before its member exists. isAudioTalk removes the entry
     * when it reads it, so the state is applied once.
     */
    protected void cacheAudioTalk(String subsid) {
        if(talkAudios == null) {
            talkAudios = new HashMap<>();
        }
        talkAudios.put(subsid, true);
    }
    protected boolean isAudioTalk(String subsid) {
        return talkAudios != null && talkAudios.remove(subsid) != null;
    }

    /** 添加到成员列表
     */
    protected void onInviteAddTalk(String name, String uid, String subsid) {
        // Members already known by subsid are not added again.
        if(getRemoteTalk(subsid) == null) { // 不重复添加
            addTalkUser(name, uid, subsid);
        }
    }

    /** 发送邀请
     */
    protected void onInviteNewTalk(Object to, String payload, String appsid) {
        RtcUtil.callSyn(to, payload, appsid);
    }

    /** 邀请好友加入通话
     */
    protected void inviteNewTalk(String str) {
        // str holds tab-separated uid and name pairs, such as u1 TAB Ann TAB u2 TAB Bob. Each pair
        // gets a sub id from the invitee uid and the local uid at index 0. A trailing uid without
        // a name is ignored.
        String[] sa = str.split("\t");
        JsonModal users = new JsonModal(true);
        String uid = talkInfos.get(0).uid; // 本地用户

        for(int i = 1; i < sa.length; i += 2) {
            String subsid = genSub(sa[i - 1], uid);
            // Each push and pop pair wraps one invitee's subsid and qn fields.
            users.push(false);
            users.put("subsid", subsid);
            users.put("qn", "uid:" + sa[i - 1]);
            users.pop();
            // The invitee is added to the grid before the invitation is sent.
            onInviteAddTalk(sa[i], sa[i - 1], subsid);
        }
        onInviteNewTalk(users.toGeneric(), getSid(), appsid);
    }

    protected void inviteNewTalkOnNext(final String str) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                inviteNewTalk(str);
            }
        });
    }

    /** 用户挂断或拒绝接听
     */
    protected void removeOldTalk(String from, String tip, boolean out) {
        // getSubName also marks the member closed, so the isTalkEmpty check right after sees the
        // reduced count.
        CommonUtil.toast(getSubName(from, true) + tip);
        // Only non-meeting calls end when the last remote member leaves. With out true, this side
        // also sends callOut and reports status 0 (ended); otherwise the report is status 3
        // (cancelled).
        if(meeting == 0 && isTalkEmpty(from)) {
            onRemoveOldTalkEmpty(from, out);
            if(out) {
                RtcUtil.callOut(getSid(), null);
                sendToChat(0);
            }
            else {
                sendToChat(3);
            }
            main.finish();
        }
        else {
            onRemoveOldTalkNotEmpty(from, out);
        }
    }

    protected void onRemoveOldTalkEmpty(String from, boolean out) {
        // do nothing
    }

    protected void onRemoveOldTalkNotEmpty(String from, boolean out) {
        // do nothing
    }

    /** 等待对方应答
     */
    protected void startWaitAnswer() {
        // Arms a 60 second timeout for the answering side, or for the caller when meeting is 0 or
        // less.
        if(isSyn || meeting <= 0) {
            waitMsg = new Runnable() {
                @Override
                public void run() {
                    waitMsg = null;
                    // Returns without acting if the page is gone or the call was answered in the
                    // meantime. Cancelling also sets isAnswered, so it stops the timeout too.
                    if(main.baseLayout == null || isAnswered) return;
                    stopCallAlert();
                    sendToChat(2);
                    if(isSyn) {
                        CommonUtil.toast("应答超时");
                    }
                    else {
                        // A caller that has a session also sends ack code 24 for it before
                        // closing.
                        if(session != null) {
                            RtcUtil.callAck(getSid(), "24");
                        }
                        CommonUtil.toast("呼叫超时"); // 作为发起方
                    }
                    main.finish();
                }
            };
            TaskDispatcher.post(waitMsg, 60 * 1000);
        }
    }

    /** 发送通话的状态到消息窗口
     */
    protected void sendToChat(int status) {
        // Builds and sends the call summary later through TaskDispatcher.push. As the tip texts
        // below show, status 0 means ended, 1 refused, 2 timed out and 3 cancelled.
        TaskDispatcher.push( new Runnable() {
            @Override
            public void run() {
                if (TalkMultiplePresenter.this.single != null) { // 内容消息
                    String uid = TalkMultiplePresenter.this.single;
                    JsonModal jsonModal = new JsonModal(false);
                    jsonModal.put("ctype", 9);
                    // Only an ended call (status 0) carries a duration, which is read from the
                    // timer text.
                    if(status == 0) {
                        String time;
                        if(TalkMultiplePresenter.this.mTvTime == null) {
                            time = "00:00"; // 未接
                        }
                        else {
                            time = TalkMultiplePresenter.this.mTvTime.getText().toString();
                        }
                        jsonModal.put("content", "聊天时长 " + time);
                    }
                    jsonModal.push("extras", false);
                    jsonModal.put("status", status);
                    jsonModal.put("isAudio", TalkMultiplePresenter.this.isAudio);
                    jsonModal.pop();

                    // If the parent chat is with this uid, the message is handed to it as shared
                    // data. Otherwise it is sent through ChatHandler.
                    if(TalkMultiplePresenter.this.main.parent instanceof ChatActivity &&
                            uid.equals(((ChatActivity) TalkMultiplePresenter.this.main.parent).getPeerUid())) {
                        TalkMultiplePresenter.this.main.setShared("send_on_next", jsonModal);
                        TalkMultiplePresenter.this.main.setFreePost(true, null, "send_on_next");
                    } else if (TalkMultiplePresenter.this.appsid != null) {
                        // An appsid with a prefix is used only when the prefix is chat, and the
                        // prefix is stripped from the field itself, so later calls see the bare
                        // id. Example: chat@g1 becomes g1, while room@g1 sends nothing.
                        int idx = TalkMultiplePresenter.this.appsid.indexOf('@');
                        if (idx != -1) {
                            if(!TalkMultiplePresenter.this.appsid.substring(0, idx).equals("chat")) return;
                            TalkMultiplePresenter.this.appsid = TalkMultiplePresenter.this.appsid.substring(idx + 1);
                        }
                        ChatHandler.sendToSelf(TalkMultiplePresenter.this.main, TalkMultiplePresenter.this.appsid, 1, jsonModal);
                    } else if(uid.length() >= 36) {
                        ChatHandler.sendToChat(TalkMultiplePresenter.this.main, uid, jsonModal);
                    } else {
                        TalkMultiplePresenter.this.core.log.d(jsonModal);
                    }
                } else if(TalkMultiplePresenter.this.appsid != null) { // 提示消息
                    int idx = TalkMultiplePresenter.this.appsid.indexOf('@');
                    if (idx != -1) {
                        if (!TalkMultiplePresenter.this.appsid.substring(0, idx).equals("chat")) return;
                        TalkMultiplePresenter.this.appsid = TalkMultiplePresenter.this.appsid.substring(idx + 1);
                    }
                    JsonModal jsonModal = new JsonModal(false);
                    jsonModal.put("ctype", 13);
                    // The tip lists up to two remote members. Example: me, A, B, C gives 您和A、B等的通话
                    // plus the status text. With only the local user, the delete removes 和 and
                    // leaves 您的通话.
                    StringBuilder buf = new StringBuilder("您和");
                    int len = Math.min(TalkMultiplePresenter.this.talkInfos.size(), 3);
                    for(int i = 1; i < len; i ++) {
                        if(i > 1) buf.append("、");
                        buf.append(TalkMultiplePresenter.this.talkInfos.get(i).name);
                    }
                    if(TalkMultiplePresenter.this.talkInfos.size() > len) {
                        buf.append("等");
                    }
                    buf.append("的通话");
                    if(len == 1) { // 无其他成员
                        buf.delete(1, 2);
                    }
                    switch (status) {
                        case 2:
                            buf.append(TalkMultiplePresenter.this.isSyn ? "应答超时" : "呼叫超时");
                            break;
                        case 0:
                            buf.append("已结束");
                            break;
                        case 1:
                            buf.append("已拒绝");
                            break;
                        case 3:
                            buf.append("已取消");
                            break;
                    }
                    jsonModal.put("content", buf.toString());

                    // Like the content branch, a parent chat with the same chat id receives the
                    // tip as shared data.
                    if(TalkMultiplePresenter.this.main.parent instanceof ChatActivity &&
                            TalkMultiplePresenter.this.appsid.equals(((ChatActivity) TalkMultiplePresenter.this.main.parent).getChatId())) {
                        TalkMultiplePresenter.this.main.setShared("send_to_self", jsonModal);
                        TalkMultiplePresenter.this.main.setFreePost(true, null, "send_to_self");
                    }
                    else {
                        ChatHandler.sendToSelf(TalkMultiplePresenter.this.main, TalkMultiplePresenter.this.appsid, 1, jsonModal);
                    }
                }
            }
        });
    }

    /** 窗口销毁回调
     */
    protected void doDestroy() {
        // Stops ringing, the call timer and the answer timeout before tearing down views, so
        // neither timer fires on a destroyed page.
        stopCallAlert();
        if(timerMsg != null) { // 计时器
            TaskDispatcher.removeCallbacks(timerMsg);
            timerMsg = null;
        }
        if(waitMsg != null) { // 计时器
            TaskDispatcher.removeCallbacks(waitMsg);
            waitMsg = null;
        }

        // Render teardown runs before the avatar cache is cleared.
        onRemoveRender();
        if(bitmapCache != null) { // 用户头像
            bitmapCache.clear();
            bitmapCache = null;
        }
        onRemoveOthers();
        // onUnbind is skipped when the page closes into the shrunk window.
        if(!isShrink) {
            onUnbind();
        }
    }

    protected void onRemoveRender() {
        // do nothing
    }

    protected void onRemoveOthers() {
        // do nothing
    }

    protected void onUnbind() {
        // do nothing
    }

    /** 处理多方通话接收
     */
    protected void doUpdate(String from, int mode, boolean force) {
        // Only video calls track the remote camera state. mode 1 marks a member as audio only. The
        // change is applied when it differs from the stored state and the member has a bound view,
        // or when force is set.
        if(!isAudio) {
            TalkInfo ti = getRemoteTalk(getSubSid(from));
            if(ti != null) {
                boolean flag = mode == 1 ? true : false;
                if(flag != ti.audio && (force || ti.cb != null)) {
                    // Because flag differs from ti.audio, the new value equals flag. The avatar
                    // head is shown at full alpha when audio turns on and dimmed to 0.2 when it
                    // turns off.
                    boolean shown = !ti.audio;
                    ti.head(shown, shown ? 1.0f : 0.2f);
                    ti.audio = shown;
                }
            }
            else if(mode == 1) { // 待设置
                // mode 1 for an unknown member is cached, and the three-argument doCallNew applies
                // it when the member is added.
                cacheAudioTalk(getSubSid(from));
            }
        }
    }

    protected boolean doCallSyn(String from, String name, boolean addIfNecessary) {
        // Ignores signals for another session id; otherwise it registers new members and acks
        // them.
        if(!getSid().equals(getSid(from))) return false;
        ArrayList<String> ackList = new ArrayList<>();

        doCallNew(from, name, ackList, addIfNecessary);
        if(isCallSyn(from)) {
            doCallSyn(from, ackList);
        }
        return true;
    }

    /**
     * name holds tab-separated triples of name, uid and subsid. Each subsid is collected for
     * acking, and the member is added if asked. Example: Ann TAB u1 TAB s1 TAB Bob TAB u2 TAB s2
     * gives ackList [s1, s2]. For a known subsid the member is only reopened.
     */
    protected void doCallNew(String from, String name, ArrayList<String> ackList, boolean addIfNecessary) {
        TalkInfo ti = getRemoteTalk(getSubSid(from));
        if(ti == null) {
            String[] na = name.split("\t");
            for(int i = 2; i < na.length; i += 3) {
                if(ackList != null) {
                    ackList.add(na[i]);
                }
                if(addIfNecessary) {
                    addTalkUserOnUi(na[i - 2], na[i - 1], na[i]); // 添加并更新
                }
            }
        }
        else { // 重新连接
            ti.close = false;
        }
    }

    protected boolean isCallSyn(String from) {
        return true;
    }

    /**
     * Acks from first, then each further collected subsid as sid@subsid. Entry 0 is not acked
     * separately.
     */
    protected void doCallSyn(String from, ArrayList<String> ackList) {
        onSendAck(from);
        if(ackList != null && ackList.size() > 1) {
            for(int i = 1; i < ackList.size(); i ++) {
                onSendAck(getSid() + "@" + ackList.get(i));
            }
        }
    }

    protected void onSendAck(String from) {
        RtcUtil.callAck(from, null);
    }

    /**
     * A null payload is an acceptance. Members named in user are added, and only the first
     * acceptance stops the ring and runs onAnsweredFirst; later ones go to onAnsweredAgain. Both
     * return true.
     */
    protected boolean doCallAck(String from, String user, String payload, boolean addIfNecessary) {
        if(main.isFinishing()) return false;
        if(payload == null) {
            if(user != null) {
                doCallNew(from, user, addIfNecessary); // 接受者（取得peer的id和name）
            }
            if(isAnswered) {
                onAnsweredAgain(from, user, payload);
                return true;
            }
            isAnswered = true;
            stopCallAlert();

            onAnsweredFirst(from, user, payload);
            return true;
        }
        else if(TextUtils.equals(payload, "21")) {
            // Each coded payload maps to a tip, and removeOldTalk may end the call once no open
            // member remains.
            removeOldTalk(from, "已挂断", false);
        }
        else if(TextUtils.equals(payload, "22")) {
            removeOldTalk(from, "已拒绝", false);
        }
        else if(TextUtils.equals(payload, "23")) {
            removeOldTalk(from, "繁忙中", false);
        }
        else if(TextUtils.equals(payload, "12")) {
            removeOldTalk(from, "不在线", false);
        }
        else if(TextUtils.equals(payload, "16")) {
            removeOldTalk(from, "应答超时", false);
        }
        else if(from.indexOf('@') != -1 && !TextUtils.equals(payload, "14")) {
            removeOldTalk(from, "已取消", false);
        }
        else {
            if(TextUtils.equals(payload, "14")) {
                CommonUtil.toast("通话已在其他端处理");
            }
            else {
                CommonUtil.toast("通话已取消");
            }
            main.finish();
        }
        // Every non-null payload returns false.
        return false;
    }

    protected void doCallNew(String from, String user, boolean addIfNecessary) {
        // Unlike the four-argument form, this applies any cached audio state to each member it
        // adds. That step needs addTalkUserOnUi to return a non-null member.
        TalkInfo ti = getRemoteTalk(getSubSid(from));
        if(ti == null) {
            if(addIfNecessary) {
                String[] na = user.split("\t"); // 多人通话
                for (int i = 2; i < na.length; i += 3) {
                    ti = addTalkUserOnUi(na[i - 2], na[i - 1], na[i]); // 添加并更新
                    if (isAudioTalk(na[i])) {
                        ti.head(true, 1.0f);
                        ti.audio = true;
                    }
                }
            }
        }
        else {
            ti.close = false;
        }
    }

    protected void onAnsweredFirst(String from, String user, String payload) {
        // do nothing
    }

    protected void onAnsweredAgain(String from, String user, String payload) {
        // do nothing
    }

    protected void doCallOut(String from, String payload) {
        // A from containing @ is one member hanging up, and the call may go on. A bare id ends the
        // whole call with status 0.
        if(main.isFinishing()) return;
        if(isCallOut(from, payload)) {
            if (from.indexOf('@') != -1) {
                removeOldTalk(from, "已挂断", true);
                onCallOutOfRemoved(from);
            } else {
                sendToChat(0);
                CommonUtil.toast("通话已挂断");
                main.finish();
            }
        }
    }

    protected boolean isCallOut(String from, String payload) {
        return true;
    }

    protected void onCallOutOfRemoved(String from) {
        // do nothing
    }

    protected void doCallStatus(int status, String payload) {
        switch (status) {
            case -9:
                // payload is the count passed to StateReport, or 0 when it is absent. A non-null
                // payload also shows a join failure toast. A non-numeric payload throws
                // NumberFormatException.
                StateReport.countTalkMeeting(payload != null ? Integer.parseInt(payload) : 0);
                if(payload != null) {
                    CommonUtil.toast("通话加入失败", Toast.LENGTH_LONG, Gravity.CENTER);
                }
                break;
            case -8:
                CommonUtil.toast("已呼叫转移", Toast.LENGTH_LONG, Gravity.CENTER);
                break;
            case -7:
                onStatusOfReport(payload);
                break;
            case -6:
                onStatusOfStream(payload);
                break;
            case -5:
                onStatusOfReconnect(payload);
                break;
            case -2:
                CommonUtil.toast("通话连接失败");
                break;
            case -1:
                break;
            case 0:
                onStatusOfConnecting();
                break;
            case 1:
                onStatusOfConnected();
                break;
            default:
                onStatusOfOthers(status, payload);
                break;
        }
    }

    protected void onStatusOfConnecting() {
        CommonUtil.toast("通话正在连接");
    }

    protected void onStatusOfConnected() {
        CommonUtil.cancelToast();
    }

    protected void onStatusOfReconnect(String payload) {
        // do nothing
    }

    protected void onStatusOfStream(String payload) {
        // do nothing
    }

    protected void onStatusOfReport(String payload) {
        // do nothing
    }

    protected void onStatusOfOthers(int status, String payload) {
        // do nothing
    }

    /* 按推流控制设置本地静音 */
    protected void doLocalStream() {
        // pushCtrl 0 or 2 starts the call with the microphone off and shows the muted mic icon on
        // the local cell.
        if(pushCtrl == 0 || pushCtrl == 2) {
            onSwitchAudioTrack(false); // 禁音
            TalkInfo ti = getLocalTalk();
            // View 104 may be the icon itself or a frame holding it as child 0. The mute flag and
            // icon change only when the icon is found, while the audio track has already been
            // turned off.
            View view = ti.hd.findViewById(104);
            ImageView ivMic = null;
            if(view instanceof FrameLayout) {
                ivMic = (ImageView) ((FrameLayout) view).getChildAt(0);
            }
            else if(view instanceof ImageView) {
                ivMic = (ImageView) view;
            }
            if(ivMic != null) {
                ti.mute = true;
                ivMic.setImageResource(R.drawable.live_mic_mute);
                ivMic.setColorFilter(0xffff0000);
            }
        }
    }

    protected void onSwitchAudioTrack(boolean flag) {
        RtcUtil.switchAudioTrack(flag);
    }

    protected void doAddRemoteStream(String payload) {
        // Only the first remote stream triggers the switch, because msgId 1 is the value for which
        // handleMsg calls changeToTalk. Later streams are ignored once the timer exists or msgId
        // is already 1.
        if(timerMsg == null && msgId != 1) {
            msgId = 1;
            TaskDispatcher.post(this);
            onStartTimer();
        }
    }

    protected void onStartTimer() {
        // do nothing
    }

    protected void doRemoveRemoteStream(String payload) {
        if(main.isFinishing()) return;
        if(isRemoveRemoteStream(payload)) {
            CommonUtil.toast("对方已挂断");
            // msgId -1 is the value for which handleMsg calls finishTalk.
            msgId = -1;
            TaskDispatcher.post(this);
        }
    }

    protected boolean isRemoveRemoteStream(String payload) {
        return true;
    }

    protected TalkInfo doCreateRemoteTalk(ViewGroup wrap, String name, String uid) {
        // Creates a member for a stream whose user is not in the list, deriving its sub id with
        // genSub from the local uid. If adding yields null, it falls back to the member at the
        // wrap's child count, or to the first unbound one.
        core.log.d("abnormal user: " + uid);
        TalkInfo ti = addTalkUserOnUi(name, uid,
                genSub(getLocalTalk().uid, uid)); // 添加并更新
        if(ti == null) {
            ti = getRemoteTalk(wrap.getChildCount());
        }
        return ti;
    }

    /* 成员列表隐藏时延时隐藏视图 */
    protected void hideDelayIfFull(View view) {
        // When the grid (id 100) is hidden, view is hidden after 3 seconds, provided the grid is
        // still hidden then.
        final View ll = core.findViewById(100);
        if(ll != null && ll.getVisibility() == View.INVISIBLE) {
            final View cv = view;
            TaskDispatcher.post( new Runnable() {
                @Override
                public void run() {
                    if(TalkMultiplePresenter.this.main.isFinishing()) return;
                    if (ll.getVisibility() == View.INVISIBLE) {
                        cv.setVisibility(View.INVISIBLE);
                    }
                }
            }, 3000);
        }
    }

    /* 恢复可视界面的视图 */
    protected void restoreLayoutIfFull(final View view, ViewGroup wrap) {
        // A view with a tag (the stored layout params that increaseColumns also honours) is passed
        // to showFullTalk with local false on the next post. The container is wrap when given,
        // otherwise the view's parent.
        ViewGroup group;
        if(wrap != null) {
            group = wrap;
        }
        else {
            group = (ViewGroup) view.getParent();
        }
        if(view.getTag() != null && group != null) {
            final ViewGroup pa = group;
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    showFullTalk(pa, view, false);
                    onRestoreLayoutIfFull();
                }
            });
        }
    }

    protected void onRestoreLayoutIfFull() {
        // do nothing
    }

    protected void showFullTalk(ViewGroup par, View view, boolean local) {
        // do nothing
    }

    protected void showFullTalk(int res) {
        // res is a cell id, one more than the list index. Audio-only members and members without a
        // bound view are skipped.
        TalkInfo ti = talkInfos.get(res - 1);
        if(ti != null && !ti.audio && ti.cb instanceof View) {
            View cv = (View) ti.cb;
            ViewGroup par = (ViewGroup) cv.getParent();
            boolean local = ti.subsid == null;
            showFullTalk(par, cv, local);
        }
    }

    /* 是否自动全屏展示 */
    protected boolean isAutoFullTalk() {
        // By default only a two-entry list, the local user plus one remote member, is shown full
        // size automatically.
        return talkInfos.size() == 2; // 默认
    }

    /* 自动展示双人通话 */
    protected void autoFullTalk(final TalkInfo ti) {
        if(isAutoFullTalk()) {
            // Skips when the grid is missing or hidden, and checks again after 1 second because
            // the state may change in between.
            final View ll = core.findViewById(100);
            if(ll == null || ll.getVisibility() == View.INVISIBLE) return;
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    if(TalkMultiplePresenter.this.main.isFinishing()) return;
                    if (ll.getVisibility() != View.INVISIBLE && !ti.audio && ti.cb instanceof View) {
                        View cv = (View) ti.cb;
                        ViewGroup par = (ViewGroup) cv.getParent();
                        boolean local = ti.subsid == null;
                        showFullTalk(par, cv, local);
                    }
                }
            }, 1000);
        }
    }

    /** 处理切换、挂断
     */
    protected void handleMsg() {
        // msgId values: 0 binds callbacks, 2 runs delayed calling, 1 switches to the talk view, -1
        // ends after the remote side left, and 4 restores from shrink. Any other value does
        // nothing.
        switch (msgId) {
            case 0:
                bindCallback();
                break;
            case 2:
                delayCalling();
                break;
            case 1:
                changeToTalk();
                break;
            case -1: // 对方结束
                finishTalk();
                break;
            case 4: // 恢复缩小状态
                restoreFromShrink();
                break;
        }
    }

    protected void bindCallback() {
        // do nothing
    }

    protected void delayCalling() {
        // do nothing
    }

    protected void changeToTalk() {
        // The answer timeout is cancelled first, so it cannot close an established call.
        if(waitMsg != null) {
            TaskDispatcher.removeCallbacks(waitMsg);
            waitMsg = null;
        }
        initTalkView();
    }

    protected void restoreFromShrink() {
        // do nothing
    }

    protected void finishTalk() {
        if(main.baseLayout != null) {
            sendToChat(0);
            main.finish();
        }
    }

    protected void startDelayCalling() {
        // Starts ringing and a status check, then posts with msgId 2 after 2 seconds, the value
        // for which handleMsg calls delayCalling.
        startCallAlert();
        RtcUtil.check(); // 检查状态
        msgId = 2;
        TaskDispatcher.post( this, 2000 );
    }

    protected void handleBack(boolean shrink) {
        // Back with shrink opens the shrunk window only while a call is running; back without
        // shrink cancels the call.
        if(shrink) {
            if(RtcUtil.isTalking()) {
                openShrink();
            }
        }
        else {
            cancelTalk();
        }
    }

    protected void answerTalk() {
        // A second tap while the call connects only shows a toast. isAnswered is set before
        // acking, so the answer timeout from startWaitAnswer returns without closing.
        if(isAnswered) {
            CommonUtil.toast("通话正在连接");
            return;
        }
        showProgressBar();
        isAnswered = true;
        onAnswerTalk();
        startWaitAck();
        stopCallAlert();
    }

    protected void onAnswerTalk() {
        RtcUtil.callAck(payload, null);
    }

    protected void cancelTalk() {
        // State decides the action. An answered call is hung up with status 0, an unanswered
        // incoming call is refused with status 1, and an unanswered outgoing call is cancelled
        // with status 3. isAnswered is set so any pending answer timeout does nothing.
        if(isAnswered) { // 挂断
            onCancelOfHangUp();
            CommonUtil.toast("通话已挂断");
            sendToChat(0);
        }
        else if(isSyn) { // 拒绝接听
            isAnswered = true;
            onCancelOfRefuse();
            CommonUtil.toast("通话已拒绝");
            sendToChat(1);
        }
        else { // 取消呼叫
            isAnswered = true;
            onCancelOfExit();
            CommonUtil.toast("通话已取消");
            sendToChat(3);
        }
        stopCallAlert();
        main.finish();
    }

    protected void onCancelOfHangUp() {
        // Hangs up through callOut on the session id.
        RtcUtil.callOut(getSid(), null);
    }

    protected void onCancelOfRefuse() {
        // Sends code 22, the same code doCallAck maps to the refusal tip.
        RtcUtil.callAck(getSid(), "22");
    }

    protected void onCancelOfExit() {
        // Sends code 21, the same code doCallAck maps to the hang-up tip.
        RtcUtil.callAck(getSid(), "21");
    }

    /** 以指定提示结束通话
     */
    protected void cancelTalk(String info) {
        // Follows the same flow as cancelTalk() but shows the caller's text.
        if(isAnswered) { // 挂断
            onCancelOfHangUp();
            CommonUtil.toast(info);
            sendToChat(0);
        }
        else if(isSyn) { // 拒绝接听
            isAnswered = true;
            onCancelOfRefuse();
            CommonUtil.toast(info);
            sendToChat(1);
        }
        else { // 取消呼叫
            isAnswered = true;
            onCancelOfExit();
            CommonUtil.toast(info);
            sendToChat(3);
        }
        stopCallAlert();
        main.finish();
    }

    protected void clickEnableCamera() {
        // A true flag means the camera is now off: the local member shows its avatar, is marked
        // audio, and mode 1 is reported. A false flag restores video with mode 0. The track is
        // toggled even when no local member exists.
        boolean flag = onEnableVideoTrack();
        TalkInfo talk = getLocalTalk();
        if(talk == null) return;
        ImageView ivEnableCamera = (ImageView) core.findViewById(R.id.iv_enable_camera);
        ImageView ivSwitchCamera = (ImageView) core.findViewById(R.id.iv_switch_camera);
        ivEnableCamera.setImageResource(!flag ? R.drawable.talk_camera_enable : R.drawable.talk_camera_disable);
        ivSwitchCamera.setVisibility(!flag ? View.VISIBLE : View.GONE);
        if(flag) { // 选择关闭摄像
            talk.head(true, 0.0f);
            talk.audio = true;
            onSwitchVideoTrack(1);
        }
        else { // 选择开启摄像
            talk.head(false, 0.0f);
            talk.audio = false;
            onSwitchVideoTrack(0);
        }
    }

    protected boolean onEnableVideoTrack() {
        return RtcUtil.enableVideoTrack();
    }

    protected void onSwitchVideoTrack(int mode) {
        RtcUtil.switchVideoTrack();
        RtcUtil.switchAudio(getSid(), mode);
    }

    protected void openShrink() {
        // 检测权限
        if(!AssistUtil.checkOverlay(main)) {
            alertOverlay();
            return;
        }
        // Packs state that the restored page reads back through init, withSession and withShrink,
        // such as users, appsid, isAudio, isAnswered, millis, session and sid.
        JsonModal data = new JsonModal(false);
        data.put("sid", payload);
        data.put("users", talkInfos);
        data.put("isSyn", isSyn);
        data.put("isAudio", isAudio);
        data.put("isAnswered", isAnswered);
        data.put("millis", System.currentTimeMillis() - timeCount * 1000);
        data.put("appsid", appsid);
        data.put("session", session);
        onOpenShrink(data);
    }

    protected void onOpenShrink(JsonModal data) {
        // do nothing
    }

    /** 打开选择好友窗格
     */
    protected void openSelectNewTalk() {
        // Lists the uids to exclude from the picker, namely members for which excludeNewTalk is
        // true, adds the chat id, and opens the selection page.
        JsonModal cvData = new JsonModal(false);
        cvData.put("mode", 2);
        cvData.put("entry", "select_user");
        cvData.push("members", true);
        for(int i = 0; i < talkInfos.size(); i ++) {
            TalkInfo ti = talkInfos.get(i);
            if(excludeNewTalk(ti)) {
                cvData.put(talkInfos.get(i).uid);
            }
        }
        cvData.pop();

        // chat@g1 gives chat id g1, any other prefix gives none, and an appsid without @ is used
        // whole.
        if(appsid != null) {
            String chatId = null;
            int idx = appsid.indexOf('@');
            if(idx != -1) {
                if(appsid.substring(0, idx).equals("chat")) {
                    chatId = appsid.substring(idx + 1);
                }
            }
            else {
                chatId = appsid;
            }
            if(chatId != null) {
                cvData.put("chat_id", chatId);
            }
        }
        main.setShared("select_user", cvData);
        CoreInfo info = (CoreInfo) main.getSetting();
        FixUtil.openWebPage(new AuxiModal(main.baseLayout).getParent(),
                info.getAbsUrlWithHome("select-user-d.html"),
                "选择好友", null);
    }

    protected boolean excludeNewTalk(TalkInfo ti) {
        // By default, members that are still joining are excluded from the picker.
        return ti.isJoining();
    }
}
