/*
 * Shows the details of one call record, taken from the host's shared value "talk_record", as a
 * scrolling page inside a DialActivity. A header shows the other party or the participants, the
 * date, the time and the status. Below it, a one-to-one record lists up to 20 recent calls between
 * the same two users, fetched when the page reports "loaded". A group record lists its
 * participants instead. Dial taps either open AuxiTalkChooser, whose answer returns through
 * onMessage with the tag "talk_chooser", or start background checks that are matched to callback
 * methods by name. isLock blocks repeated dial taps until one of those callbacks clears it.
 * prepareData is filled in onClick and read later by onMessage and onCheckGroupEnd.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.ydyj.DialActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.talk.ActorsInfo;
import com.elleno.onetalk.fix.talk.TalkRecordAdapter;
import com.elleno.onetalk.fix.talk.TalkRecordDetailAdapter;
import com.elleno.onetalk.fix.talk.TalkRecordInfo;
import com.elleno.onetalk.fix.talk.TalksRecordDetailAdapter;
import com.elleno.onetalk.util.RtcSession;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the page's agent through AuxiPort and AuxiPost, and handles header clicks and
 * participant row clicks. onLoad must run first, because every other method reads the fields it
 * sets.
 */
public class AuxiTalkRecordDetailPage implements AuxiPort, AuxiPost, View.OnClickListener, BaseQuickAdapter.OnItemClickListener {

    private FixCoreView core;
    private CoreModal modal;
    private CoreActivity main;

    /**
     * Taken from the prepared "type" value. 0 selects the one-to-one layout and history query, and
     * any other value selects the group layout.
     */
    private int type;
    private CoreInfo mCoreInfo;                     //用户信息
    private TalkRecordInfo mTalkRecordInfo;         //聊天记录实体类
    private TalkRecordDetailAdapter mTalksRecordDetailAdapter;      //适配器
    private SimpleDateFormat mDateFormat;
    /**
     * Replaced with a new object on every click. The chooser reply and onCheckGroupEnd read
     * whichever instance the latest click created.
     */
    private JsonModal prepareData;
    /**
     * Set before an asynchronous dial request starts and reset to false in the callbacks, so a
     * second tap on the group dial button does nothing while a request is pending.
     */
    private boolean isLock;

    @Override
    public View onLoad(Object modal, int width, int height, JsonModal prepared) {
        this.modal = new CoreModal(modal);
        this.main = this.modal.getMain();

        // Several later calls cast main.parent to DialActivity, so any other host gets no view.
        if (!(this.main.parent instanceof DialActivity)) {
            return null;
        }

        type = prepared.optInt("type");
        // Without a record there is nothing to show, so the page returns no view.
        mTalkRecordInfo = (TalkRecordInfo) this.main.getShared("talk_record", true);
        if (mTalkRecordInfo == null) {
            return null;
        }

        // Parses the created, begin and end strings after AuxiTalkRecordView.fixSolrTime rewrites
        // them, so those strings must match this pattern exactly.
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        core = new FixCoreView(this.main);
        core.setAgency(this);
        core.setQuickGestureMode(1);

        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The list is the first child of core. initView gets it back with getChildAt(0), so
        // nothing may be added to core before it.
        core.addView(new RecyclerView(main), lps);
        // init header view
        // init list view
        initView();

        return core;
    }

    @TargetApi(16)
    private void initView() {
        //加载头布局
        View headerView = modal.getScaledLayout(R.layout.content_talk_record_detail_header);
        ImageView ivAvatar = (ImageView) headerView.findViewById(R.id.iv_avatar);
        TextView tvActors = (TextView) headerView.findViewById(R.id.tv_actors);
        ImageView ivDialSingle = (ImageView) headerView.findViewById(R.id.iv_dial_single);
        TextView tvDate = (TextView) headerView.findViewById(R.id.tv_date);
        TextView tvTime = (TextView) headerView.findViewById(R.id.tv_time);
        TextView tvStatus = (TextView) headerView.findViewById(R.id.tv_status);
        TextView tvListTitle = (TextView) headerView.findViewById(R.id.tv_list_title);
        // This is the RecyclerView added in onLoad; the header layout becomes the adapter's header
        // row rather than a separate view.
        RecyclerView rvTalksRecord = (RecyclerView) core.getChildAt(0);

        mCoreInfo = (CoreInfo) main.getSetting();

        StringBuilder sb = new StringBuilder();
        boolean isCalling = false;      //是否通话中
        // True when the current user placed the call. In that case the other party is the "to"
        // side, and the same test is repeated in onClick.
        boolean isCallOut = TextUtils.equals(mCoreInfo.getUid(), mTalkRecordInfo.getS_from_id());

        // States 1 and 2 show "正在进行" and mark the call as ongoing, which later changes the group
        // button text. State 3 shows "未接听". State 4 shows 呼出 or 呼入 followed by
        // secToTime(duration). Any other state leaves the status empty.
        if ((mTalkRecordInfo.getState() == 1) || (mTalkRecordInfo.getState() == 2)) {
            sb.append("正在进行");
            isCalling = true;
        }
        if (mTalkRecordInfo.getState() == 3) {
            sb.append("未接听");
        } else if (mTalkRecordInfo.getState() == 4) {
            if (isCallOut) {
                sb.append("呼出");
            } else {
                sb.append("呼入");
            }
            sb.append(TalkRecordAdapter.secToTime(mTalkRecordInfo.getDuration()));
        }

        tvActors.setText(mTalkRecordInfo.getActorsName());
        // %<t reuses the previous argument, so a single created value fills the year, month and
        // day fields. Likewise it fills hour and minute on the next line.
        tvDate.setText(String.format(Locale.getDefault(), "%tY年%<tm月%<td日", mTalkRecordInfo.getCreated()));
        tvTime.setText(String.format(Locale.getDefault(), "%tH:%<tM", mTalkRecordInfo.getCreated()));
        tvStatus.setText(sb);

        if (type == 0) { //单人

            tvListTitle.setText("历史记录");
            ivAvatar.setBackground(null);
            // Loads the other party's cached head image, using the same caller test as isCallOut.
            // The default avatar covers both loading and failure.
            Glide.with(main)
                    .load(mCoreInfo.getUserCacheDir(isCallOut ? mTalkRecordInfo.getS_to_id() : mTalkRecordInfo.getS_from_id(), "head/h.png"))
                    .placeholder(R.drawable.default_avatar_40dp)
                    .error(R.drawable.default_avatar_40dp)
                    .dontAnimate()
                    .into(ivAvatar);

            ivAvatar.setOnClickListener(this);
            ivDialSingle.setOnClickListener(this);

            rvTalksRecord.addItemDecoration(new ItemDividerDecoration(main, LinearLayoutManager.VERTICAL));
            // Starts empty. onLoadTalkRecord fills it once the "loaded" message triggers the
            // history search, and it is given the current uid.
            mTalksRecordDetailAdapter = new TalkRecordDetailAdapter(mCoreInfo.getUid());
            mTalksRecordDetailAdapter.setHeaderView(headerView);
            rvTalksRecord.setAdapter(mTalksRecordDetailAdapter);

        } else {    // 多人

            TextView tvTalksType = (TextView) headerView.findViewById(R.id.tv_talks_type);
            TextView tvDialMulti = (TextView) headerView.findViewById(R.id.tv_dial_multi);
            View diaLayout = headerView.findViewById(R.id.dial);
            diaLayout.setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.iv_dial_multi).setOnClickListener(this);

            tvListTitle.setText("参与人员");
            tvTalksType.setVisibility(View.VISIBLE);
            // Ongoing group calls offer "加入" (join) and finished ones offer "重拨" (redial). Both
            // labels lead to the same click handler.
            tvDialMulti.setText(isCalling ? "加入" : "重拨");

            // A three-way split: rtcmeeting 0 is a group call, s_rtcapp "chat" is a group meeting,
            // and anything else is a meeting. onClick makes the same split to choose its dial
            // path.
            if (mTalkRecordInfo.getRtcmeeting() == 0) {
                tvTalksType.setText("群通话");
            } else if (TextUtils.equals(mTalkRecordInfo.getS_rtcapp(), "chat")) {
                tvTalksType.setText("群会议");
            } else {
                tvTalksType.setText("会议");
            }

            ivDialSingle.setVisibility(View.GONE);

            ItemDividerDecoration divider = new ItemDividerDecoration(main, LinearLayoutManager.VERTICAL);
            divider.setPaddingLeft(modal.getScaledSize(25));
            rvTalksRecord.addItemDecoration(divider);
            // Participants come from the record's actors data. The raw List cast lets toList's
            // result be used as List<ActorsInfo>.
            List<ActorsInfo> actorsInfoList = (List) mTalkRecordInfo.getActors().toList(ActorsInfo.class);
            TalksRecordDetailAdapter talksRecordDetailAdapter = new TalksRecordDetailAdapter(mCoreInfo, actorsInfoList);
            // Tells the adapter which participant started the call, using s_from_id.
            talksRecordDetailAdapter.setCaller(mTalkRecordInfo.getS_from_id());
            talksRecordDetailAdapter.setHeaderView(headerView);
            talksRecordDetailAdapter.setOnItemClickListener(this);
            rvTalksRecord.setAdapter(talksRecordDetailAdapter);
        }

        // The drawpad row stays hidden unless the record has a drawpad. Its image opens the
        // drawpad for this record's s_sid.
        if (mTalkRecordInfo.isDrawpad()) {
            RelativeLayout rlDrawpad = (RelativeLayout) headerView.findViewById(R.id.drawpad);
            ImageView ivDrawpad = (ImageView) headerView.findViewById(R.id.iv_drawpad);
            rlDrawpad.setVisibility(View.VISIBLE);
            ivDrawpad.setOnClickListener(this);
        }

        rvTalksRecord.setBackgroundColor(Color.WHITE);
        // Nested scrolling is turned off for the list, and a vertical LinearLayoutManager is set
        // only after the adapter is attached.
        rvTalksRecord.setNestedScrollingEnabled(false);
        rvTalksRecord.setLayoutManager(new LinearLayoutManager(main));
    }

    @Override
    public void onClick(View v) {
        // A fresh object per click means data from an earlier tap never leaks into the next
        // chooser or group call.
        prepareData = new JsonModal(false);
        switch (v.getId()) {
            // Opens the other party's profile. The caller comparison picks s_to_id when the
            // current user called and s_from_id otherwise.
            case R.id.iv_avatar:
                // 头像显示的是对方，打开对方资料
                FixUtil.openPerson(modal.getWeb(),
                        TextUtils.equals(mCoreInfo.getUid(), mTalkRecordInfo.getS_from_id())
                                ? mTalkRecordInfo.getS_to_id() : mTalkRecordInfo.getS_from_id(), true, false);
                break;
            case R.id.iv_dial_single:
                // The redial target is always the other party. The chooser opened below answers
                // through onMessage with the tag "talk_chooser", which finishes the call using
                // this prepareData.
                if (TextUtils.equals(mCoreInfo.getUid(), mTalkRecordInfo.getS_from_id())) {
                    prepareData.put("uid", mTalkRecordInfo.getS_to_id());
                    prepareData.put("name", mTalkRecordInfo.getS_to_name());
                } else {
                    prepareData.put("uid", mTalkRecordInfo.getS_from_id());
                    prepareData.put("name", mTalkRecordInfo.getS_from_name());
                }
                prepareData.put("talkView", "?*");
                AuxiTalkChooser.layout(core);
                break;
            case R.id.iv_dial_multi:
                if (mTalkRecordInfo.getRtcmeeting() == 0) {     //群通话
                    // TaskSafeRef names onCheckGroupStart, which takes no arguments, and
                    // onCheckGroupEnd, which takes a JsonModal and a boolean. The start method
                    // returns false or a two-element array of that shape.
                    if (!isLock) {
                        isLock = true;
                        TaskDispatcher.push(new TaskSafeRef(this, "onCheckGroupStart", new Class[0], null,
                                "onCheckGroupEnd", new Class[]{JsonModal.class, boolean.class}));
                    }
                } else if (TextUtils.equals(mTalkRecordInfo.getS_rtcapp(), "chat")) { //群会议
                    if (!isLock) {
                        isLock = true;
                        TaskDispatcher.push(new TaskSafeRef(this, "onCheckMeetingStart", new Class[0], null,
                                "onCheckMeetingEnd", new Class[]{JsonModal.class, boolean.class}));
                    }
                } else { //会议
                    if (!isLock) {
                        // No join is attempted while a call is already active, and isLock stays
                        // false in that case. substring(1) drops the first character of the RTC
                        // module string before it goes into preferModule.
                        if (!RtcUtil.isTalking()) {
                            isLock = true;
                            JsonModal param = new JsonModal(false);
                            param.put("sid", mTalkRecordInfo.getS_sid() + "?preferModule=" + RtcUtil.getRtcModule().substring(1));
                            param.put("app", mTalkRecordInfo.getS_rtcapp());
                            param.put("appsid", mTalkRecordInfo.getS_rtcappsid());
                            // The reply is delivered to onMeetingJoin, named before the "@" in the
                            // task string.
                            AjwxUtil.runAjwxTask(main, "onMeetingJoin@notice.meeting", param, this);
                        }
                    }
                }
                break;
            case R.id.iv_drawpad:
                FixUtil.openDrawPad(main.baseLayout.getWebParent(), mTalkRecordInfo.getS_sid());
                break;
        }
    }

    @Override
    public void onMessage(View view, String cmd, String tag) {
        // Only one-to-one records load history. The query sorts newest first, returns 20 rows and
        // asks only for the listed fields.
        if (TextUtils.equals(tag, "loaded")) {
            if (type == 0) {
                String s_from_id = mTalkRecordInfo.getS_from_id();
                String s_to_id = mTalkRecordInfo.getS_to_id();

                JsonModal param = new JsonModal(false);
                param.put("topics", "myrtccdr");
                param.put("sortby", "created desc");
                param.put("count", 20);
                // Both id lists contain both users, so calls in either direction match. With ids A
                // and B the filter reads {"type":0,"s_from_id":["A","B"],"s_to_id":["A","B"]}.
                param.put("fq", "{\"type\":0,\"s_from_id\":[\"" + s_from_id + "\",\"" + s_to_id + "\"],\"s_to_id\":[\"" + s_from_id + "\",\"" + s_to_id + "\"]}");
                param.put("fl", "begin,type,title,s_sid,s_from_id,s_from_name,s_to_id,s_to_name,actors,duration,state,s_rtcapp,s_rtcappsid,rtcmeeting");

                AjwxUtil.runAjwxTask(modal.getWeb(), "onLoadTalkRecord@notice.search", param, this);
            }
        } else if (TextUtils.equals(tag, "talk_chooser")) {
            // The chooser is closed whatever the answer. A null cmd means no call is placed, cmd
            // "1" sets isAudio to true, and any other value sets it to false.
            FixUtil.closeTop(core);
            core.popBack();
            if (cmd != null) {
                prepareData.put("isAudio", TextUtils.equals(cmd, "1"));
                RtcUtil.open(modal.getWeb(), prepareData);
                ((DialActivity) main.parent).setRefresh(true);
            }
        }
    }

    /**
     * Walks a cursor over the response: asModal("item") enters the list, ofModal(i) enters row i,
     * and asModal("props") enters its fields. Each successful enter is matched by a pop, so title
     * and the times are read back at row level.
     */
    public void onLoadTalkRecord(Object body) throws Exception {
        if (body instanceof JsonModal) {
            JsonModal props = (JsonModal) body;
            List<TalkRecordInfo> talksList = new ArrayList<>();
            if (props.asModal("item") != null) {
                int l = props.length();
                for (int i = 0; i < l; i++) {

                    TalkRecordInfo talkData = null;
                    props.ofModal(i);
                    if (props.asModal("props") != null) {
                        talkData = props.toClass(TalkRecordInfo.class);
                        if (talkData != null) {
                            // The one-to-one label is the other party's name. A group label joins
                            // every actor name with a full-width comma, so actors A and B give
                            // "A，B".
                            if (talkData.getType() == 0) { //单人
                                if (TextUtils.equals(talkData.getS_from_id(), mCoreInfo.getUid())) {
                                    talkData.setActorsName(talkData.getS_to_name());    //对方为电话接收方
                                } else {
                                    talkData.setActorsName(talkData.getS_from_name());  //对方为电话发送方
                                }
                            } else { //群
                                if (talkData.getActors() != null) {
                                    List<ActorsInfo> actorsInfoList = (List) talkData.getActors().toList(ActorsInfo.class);
                                    if (actorsInfoList != null) {
                                        String[] actorsName = new String[actorsInfoList.size()];
                                        for (int j = 0; j < actorsName.length; j++) {
                                            actorsName[j] = actorsInfoList.get(j).getName();
                                        }
                                        talkData.setActorsName(TextUtils.join("，", actorsName));
                                    }
                                }
                            }
                        }
                        // The record is added while still inside "props". The pop that follows
                        // returns to row level before title and the times are read.
                        talksList.add(talkData);
                        props.pop();
                    }
                    if (talkData != null) {
                        // title, created, begin and end are read from the row itself, not from
                        // "props". A ParseException from a badly formatted time leaves the method
                        // before setNewData.
                        talkData.setTitle(props.optString("title"));
                        String temp;
                        temp = props.optString("created");
                        if (temp != null) {
                            Date date = mDateFormat.parse(AuxiTalkRecordView.fixSolrTime(temp));
                            if (date != null) {
                                talkData.setCreated(date.getTime());
                            }
                        }
                        temp = props.optString("begin");
                        if (temp != null) {
                            Date date = mDateFormat.parse(AuxiTalkRecordView.fixSolrTime(temp));
                            if (date != null) {
                                talkData.setBegin(date.getTime());
                            }
                        }
                        temp = props.optString("end");
                        if (temp != null) {
                            Date date = mDateFormat.parse(AuxiTalkRecordView.fixSolrTime(temp));
                            if (date != null) {
                                talkData.setEnd(date.getTime());
                            }
                        }
                    }
                    props.pop();
                }
                props.pop();
            }
            // Replaces the whole list. A body that is not a JsonModal shows a network toast and
            // leaves the list as it was.
            mTalksRecordDetailAdapter.setNewData(talksList);
        } else {
            CommonUtil.toast("网络异常，请稍后再试");
        }

        isLock = false;
    }

    /**
     * A non-null reply opens the session with the flag true, the same flag used for joining
     * elsewhere, and asks the host to refresh. A null reply only shows a toast.
     */
    public void onMeetingJoin(Object body) {
        if (body != null) {
            JsonModal props = (JsonModal) body;
            RtcSession.open(main, props, true);
            ((DialActivity) main.parent).setRefresh(true);
        } else {
            CommonUtil.toast(R.string.error_network);
        }
        isLock = false;
    }

    /**
     * Asks chat.find whether the group behind s_rtcappsid has a meeting. Code 0 means it does: the
     * method PUTs to rtc.meeting with app and appsid and returns {props, true}. Any other code
     * PUTs a new meeting request with mode 0 and returns {props, false}. A finishing activity
     * yields false.
     */
    public Object onCheckMeetingStart() {
        Object rt;
        int r = main.getMainHttp().reqCode("chat.find", new String[]{mTalkRecordInfo.getS_rtcappsid() + "/meeting"}, null, NetClient.AUXI_TEXT);
        if (main.isFinishing()) {
            rt = false;
        } else if (r == 0) {
            String sid = mTalkRecordInfo.getS_sid() + "?preferModule=" + RtcUtil.getRtcModule().substring(1);
            JsonModal body = new JsonModal(false);
            body.put("app", mTalkRecordInfo.getS_rtcapp());
            body.put("appsid", mTalkRecordInfo.getS_rtcappsid());
            JsonModal props = main.getMainHttp().reqModal("rtc.meeting", new String[]{sid},
                    new NetReqBody("PUT", body));
            rt = new Object[]{props, true};
        } else {
            JsonModal param = new JsonModal(false);
            param.put("mode", 0);
            param.put("preferModule", RtcUtil.getRtcModule().substring(1));
            String[] params = LangUtil.toParams(param.toGeneric());
            String url = NetA2Mapper.formatUrl(mTalkRecordInfo.getS_rtcappsid() + "/meeting?", params);
            JsonModal props = main.getMainHttp().reqModal("chat.find", new String[]{url},
                    new NetReqParam("PUT"));
            rt = new Object[]{props, false};
        }
        return rt;
    }

    /**
     * true joins the existing meeting, and false with props opens the new one. A null props means
     * the request failed, so "发起会议失败" is shown.
     */
    public void onCheckMeetingEnd(JsonModal props, boolean goJoin) {
        if (goJoin) {
            RtcSession.open(main, props, true);
            ((DialActivity) main.parent).setRefresh(true);
        } else if (props != null) {
            RtcSession.open(main, props, false);
            ((DialActivity) main.parent).setRefresh(true);
        } else {
            CommonUtil.toast("发起会议失败");
        }

        isLock = false;
    }

    /**
     * A non-null GET of rtc.meeting for s_sid means the call still exists, so it is joined with a
     * PUT. A null result returns {null, false}, which makes onCheckGroupEnd start a new group
     * call.
     */
    public Object onCheckGroupStart() {
        Object rt;
        JsonModal props = main.getMainHttp()
                .reqModal("rtc.meeting", new String[]{mTalkRecordInfo.getS_sid()}, null);
        if (main.isFinishing()) {
            rt = false;
        } else if (props != null) {
            String sid = mTalkRecordInfo.getS_sid() + "?preferModule=" + RtcUtil.getRtcModule().substring(1);
            JsonModal body = new JsonModal(false);
            body.put("app", mTalkRecordInfo.getS_rtcapp());
            body.put("appsid", mTalkRecordInfo.getS_rtcappsid());
            props = main.getMainHttp().reqModal("rtc.meeting", new String[]{sid},
                    new NetReqBody("PUT", body));
            rt = new Object[]{props, true};
        } else {
            rt = new Object[]{null, false};
        }

        return rt;
    }

    /**
     * Without a live call, prepareData gets a "users" array of every actor except the current
     * user. With actors self, A and B, it holds two entries, A and B, each with uid and name. The
     * sid is added, and the chooser is opened as in a single redial.
     */
    public void onCheckGroupEnd(JsonModal props, boolean goJoin) {
        if (goJoin) {
            RtcSession.open(main, props, true);
            ((DialActivity) main.parent).setRefresh(true);
        } else {
            //群发起
            int l = mTalkRecordInfo.getActors().length();
            prepareData.push("users", true);
            for (int i = 0; i < l; i++) {
                mTalkRecordInfo.getActors().ofModal(i);
                String id = mTalkRecordInfo.getActors().optString("id");
                if (!TextUtils.equals(id, mCoreInfo.getUid())) {
                    prepareData.push(false);
                    prepareData.put("uid", id);
                    prepareData.put("name", mTalkRecordInfo.getActors().optString("name"));
                    prepareData.pop();
                }
                mTalkRecordInfo.getActors().pop();
            }
            prepareData.pop();
            prepareData.put("talkView", "?*");
            prepareData.put("sid", mTalkRecordInfo.getS_sid());
            AuxiTalkChooser.layout(core);
        }
        isLock = false;
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        ActorsInfo actorsInfo = (ActorsInfo) adapter.getItem(position);
        if (actorsInfo != null) {
            FixUtil.openPerson(modal.getWeb(), actorsInfo.getId(), true, false);
        }
    }
}
