/*
 * Runs one page that creates, edits or views a scheduled live broadcast or meeting; onLoad picks
 * the mode from whether an eid and editData arrive. Create and edit read the form, build a
 * JsonModal request and send it through AjwxUtil.runAjwxTask, whose named callbacks
 * (onCreateEvent, onModifyEvent, onDeleteEvent, onEvent) clear the shared isLock flag that stops a
 * second request from starting while one is pending. View mode waits for the "loaded" message,
 * fetches liveData on a background task, then builds the read-only form in onEvent. onMessage
 * takes results from the pages it opens: the user picker, actor list, file chooser, share targets
 * and menu. In the TaskSafeRef pairs such as onUploadStart and onUploadEnd, the array one method
 * returns becomes the other's arguments.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.codbking.widget.DatePickDialog;
import com.codbking.widget.OnSureLisener;
import com.codbking.widget.bean.DateType;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.app.ydyj.TaskActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.CdnInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.chat.ActorInfo;
import com.elleno.onetalk.util.AdjustResize;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.ChatFileChooser;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.Setting;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.PressImageView;

import java.io.File;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@TargetApi(21)
public class AuxiLiveNewPage implements AuxiPort, AuxiPost, CoreFree, View.OnClickListener, BaseQuickAdapter.OnItemChildClickListener {
    /**
     * Role codes used to split mActorList when the create request is built. Elsewhere the code
     * also uses 9 for the creator and -1 in role changes to mean removal.
     */
    private static final int ROLE_ACTOR    = 0;
    private static final int ROLE_ADMIN    = 1;
    private static final int ROLE_ATTENDER = 2;

    private FixCoreView core;
    private CoreActivity main;
    private AuxiModal modal;
    /**
     * Uri last reported by the file chooser; it is handed back to ChatFileChooser.charles on the
     * next attach click.
     */
    private Uri lastUri;
    /**
     * entry names a shared key set to TRUE after a successful create. eid is null in create mode;
     * otherwise it identifies the event being edited or viewed.
     */
    private String entry, eid;
    /**
     * changedFlag asks for "recent_changed" to be set after a successful create, save or delete.
     * isEdit marks edit mode, and isLoaded lets initView build the form only once.
     */
    private boolean changedFlag, isEdit, isLoaded;
    /**
     * liveData holds the live record, fetched or passed in. editData is the event record handed to
     * the edit page. modifyData is the last save request, read back in onModifyEvent to update
     * liveData.
     */
    private JsonModal liveData, editData, modifyData;
    /**
     * mDate is the begin time as a 14-digit yyyyMMddHHmmss string, or null after the picker is
     * cleared. accessCode and pinCode are the meeting number and password shown for copying.
     */
    private String mDate, accessCode, pinCode;
    /**
     * isLock is set before each network request and cleared in its callback, so repeated taps do
     * nothing meanwhile. isLive, isChat and isLink mirror the three switches.
     */
    private boolean isLock, isLive = true, isChat = true, isLink = true;
    /**
     * liveFlag is 1 for a live broadcast. Any other value is a meeting, where 2 means the meeting
     * switch is on and 0 means it is off.
     */
    private int liveFlag, modifyActorCount;
    /**
     * Actors in display order. The code places the creator first when it builds or loads this
     * list.
     */
    private List<ActorInfo> mActorList;
    /**
     * Attachment adapter taken from the calendar page; its CdnInfo rows are what the requests send
     * as extras.files.
     */
    private AuxiCalendarPage.FileAttachAdapter mAttachAdapter;
    private CoreInfo mCoreInfo;
    /**
     * Newline-joined snapshot of the editable values as last loaded or saved. The save path
     * rebuilds the same string and skips the request when the two match.
     */
    private String mOldData;

    private EditText etTitle, etNotice;
    private TextView tvCalendar, tvActors, tvCode, tvPwd;
    private PressImageView switchChat, switchLink, switchMeeting;
    private LinearLayout mActorsLayout;
    private ImageView ivActors;

    /**
     * Reads the launch data and picks the mode. No eid means create: the form is built at once
     * with the begin time preset one hour ahead. An eid with editData means edit, and the form is
     * filled from editData. An eid alone leaves the page empty until the "loaded" message starts
     * the fetch that ends in onEvent.
     */
    @Override public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new AuxiModal(handle);
        main = modal.getMain();
        mCoreInfo = (CoreInfo) main.getSetting();
        core = new FixCoreView(main);
        core.parent = modal.getParent();
        core.setQuickGestureMode(1);

        entry = data.optString("entry");
        eid = data.optString("eid");
        changedFlag = data.optBoolean("changedFlag");
        // A missing liveFlag defaults to 1, a live broadcast.
        liveFlag = data.optInt("liveFlag", 1);
        // liveData and editData are nested objects. Each is cloned while asModal has stepped into
        // it, then pop() returns to the launch data before the next lookup.
        if (data.asModal("liveData") != null) {
            liveData = data.clone();
            data.pop();
        }
        if (data.asModal("editData") != null) {
            editData = data.clone();
            data.pop();
        }
        if (eid == null) {
            initView(true);
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR_OF_DAY, 1);
            Date date = cal.getTime();
            // Fourteen digits: year, month, day, hour, minute and second. This is the layout
            // setDate slices and openDate parses back.
            String datetime = String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS", date);
            setDate(datetime);
        }
        else {
            // Without editData nothing is built here; the page stays empty until the "loaded"
            // message arrives.
            if (editData != null) {
                isEdit = true;
                initView(true);
                initData(editData);
            }
        }
        core.setAgency(this);
        return core;
    }

    /**
     * Expects the 14-digit form. Offsets 0-4, 4-6, 6-8, 8-10 and 10-12 give year, month, day, hour
     * and minute, so the seconds at 12-14 are kept in mDate but not shown. A string shorter than
     * 12 characters makes substring throw.
     */
    private void setDate(String datetime) {
        String begin = String.format(Locale.US, "%s：%s-%s-%s %s:%s",
                main.getString(R.string.calendar_begin),
                datetime.substring(0, 4), datetime.substring(4, 6), datetime.substring(6, 8),
                datetime.substring(8, 10), datetime.substring(10, 12));
        tvCalendar.setText(begin);
        mDate = datetime;
    }

    /**
     * Sets up the attachment list. Only creators get a layout manager that sizes the list to hold
     * all of its rows.
     */
    private void initAttachList(boolean isCreator) {
        RecyclerView rvAttach = (RecyclerView) core.findViewById(R.id.rv_attach);
        if (isCreator) {
            LinearLayoutManager manager = new LinearLayoutManager(main) {
                @Override
                public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
                    int count = state.getItemCount();
                    if (count > 0) {
                        int itemHeight = main.getResDimensionPixelSize(R.dimen.page_content_cell_height);
                        int realHeight = (itemHeight * state.getItemCount());
                        setMeasuredDimension(widthSpec, realHeight);
                    } else {
                        super.onMeasure(recycler, state, widthSpec, heightSpec);
                    }
                }
            };
            manager.setAutoMeasureEnabled(false);
            rvAttach.setLayoutManager(manager);

        } else {
            rvAttach.setLayoutManager(new LinearLayoutManager(main));
        }
        rvAttach.addItemDecoration(new ItemDividerDecoration(main, 1));
        // Creators' lists grow and shrink as files are uploaded or removed, so fixed size is
        // claimed only for other users.
        rvAttach.setHasFixedSize(!isCreator);
        // Nested scrolling is off so the list scrolls together with the page rather than on its
        // own.
        rvAttach.setNestedScrollingEnabled(false);

        // The second argument is true only when the creator is creating or editing, not when the
        // creator merely views an existing event.
        mAttachAdapter = new AuxiCalendarPage.FileAttachAdapter(null, isCreator && (eid == null || isEdit));
        // Child clicks on a row, such as delete and content, come back to onItemChildClick.
        mAttachAdapter.setOnItemChildClickListener(this);
        rvAttach.setAdapter(mAttachAdapter);
    }

    /**
     * Builds the form from the layout only on the first call. Later calls return at once because
     * isLoaded is already set, so a refresh through onEvent adds no second copy of the views.
     */
    private void initView(boolean isCreator) {
        if (!isLoaded) {
            isLoaded = true;
        }
        else {
            return;
        }
        LinearLayout linear = (LinearLayout) modal.getScaledLayout(R.layout.auxi_live_new_page);
        core.addView(linear);
        core.setBackgroundColor(AppUtil.getResColor(main, R.color.page_background));
        etTitle = (EditText) core.findViewById(R.id.et_title);
        tvCalendar = (TextView) core.findViewById(R.id.tv_calendar);
        switchChat = (PressImageView) core.findViewById(R.id.switch_chat);
        switchLink = (PressImageView) core.findViewById(R.id.switch_link);
        tvActors = (TextView) core.findViewById(R.id.tv_actors);
        mActorsLayout = (LinearLayout) core.findViewById(R.id.ll_actors);
        etNotice = (EditText) core.findViewById(R.id.et_notice);
        core.findViewById(R.id.rl_actors).setOnClickListener(this);
        core.findViewById(R.id.btn_new).setOnClickListener(this);

        // The meeting number and password rows appear only when the creator views an existing
        // meeting. In edit mode the main button reads save instead.
        if (eid != null) {
            if (isCreator) {
                if (!isEdit) {
                    if (liveFlag != 1) {
                        tvCode = (TextView) core.findViewById(R.id.tv_code);
                        core.findViewById(R.id.rl_code).setVisibility(View.VISIBLE);
                        core.findViewById(R.id.iv_code_right).setOnClickListener(this);

                        tvPwd = (TextView) core.findViewById(R.id.tv_pwd);
                        core.findViewById(R.id.rl_pwd).setVisibility(View.VISIBLE);
                        core.findViewById(R.id.iv_pwd_right).setOnClickListener(this);
                    }
                }
                else {
                    ((TextView) core.findViewById(R.id.btn_new)).setText("保存");
                }
            }
        }
        else {
            ((TextView) core.findViewById(R.id.btn_new)).setText("创建");

            // In create mode the actor row shows a tinted edit icon sized to 32 scaled units. The
            // first select_user result swaps it for a smaller arrow.
            ivActors = (ImageView) core.findViewById(R.id.iv_actors);
            ivActors.setImageResource(R.drawable.home_edit1);
            ivActors.setColorFilter(main.getResources().getColor(R.color.title_wrap));
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ivActors.getLayoutParams();
            lp.width = core.getScaledSize(32);
            lp.height = core.getScaledSize(32);
            ivActors.setLayoutParams(lp);
        }

        // Only meetings get the meeting switch. While it is off, the link switch is drawn greyed
        // (saturation 0, alpha 0.3), the same look onClick and initData apply.
        if (liveFlag != 1) {
            core.findViewById(R.id.rl_meeting).setVisibility(View.VISIBLE);
            switchMeeting = (PressImageView) core.findViewById(R.id.switch_meeting);
            // isLive follows liveFlag: 2 is on and any other meeting value is off.
            isLive = (liveFlag == 2);
            toggleSwitch(switchMeeting, isLive);
            if (isLive) {
                switchLink.clearColorFilter();
                switchLink.setAlpha(1.0f);
            }
            else {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                switchLink.setColorFilter(filter);
                switchLink.setAlpha(0.3f);
            }
        }

        // The form is read-only when the user is not the creator, or is viewing an existing event
        // without edit data. Then the text fields cannot take focus, and the calendar arrow and
        // attach button are hidden. Otherwise the calendar row, the switches and the attach button
        // get click handlers.
        if (!isCreator || (eid != null && editData == null)) {
            etTitle.setFocusableInTouchMode(false);
            etTitle.setFocusable(false);
            etNotice.setFocusableInTouchMode(false);
            etNotice.setFocusable(false);
            etNotice.setHint(null);
            core.findViewById(R.id.iv_calendar_right).setVisibility(View.GONE);
            core.findViewById(R.id.tv_attach).setVisibility(View.GONE);
        }
        else {
            core.findViewById(R.id.rl_calendar).setOnClickListener(this);
            if (switchMeeting != null) switchMeeting.setOnClickListener(this);
            switchChat.setOnClickListener(this);
            switchLink.setOnClickListener(this);
            core.findViewById(R.id.tv_attach).setOnClickListener(this);
        }

        initAttachList(isCreator);
    }

    /**
     * Fills the form from an event record and records mOldData. In view mode it also keeps a copy
     * as editData, which the edit menu entry later passes to the edit page. Chat, link and notice
     * are read from liveData rather than from the event record, so liveData must be set before
     * this runs.
     */
    private void initData(JsonModal data) {
        if (!isEdit) editData = data.clone();

        accessCode = data.optString("accessCode");
        // tvCode and tvPwd exist only when the creator views a meeting; in other modes the values
        // are stored but not shown.
        if (tvCode != null) tvCode.setText(String.format("会议号：%s", accessCode));

        if (tvPwd != null) {
            pinCode = data.optString("pinCode");
            tvPwd.setText(String.format("密码：%s", pinCode));
        }

        StringBuilder buf = new StringBuilder();

        String title = data.optString("title");
        etTitle.setText(title);
        buf.append(title).append('\n');

        // setDate fills mDate, which then goes into the snapshot and back into liveData as begin.
        setDate(data.optString("begin"));
        buf.append(mDate).append('\n');
        liveData.put("begin", mDate);

        liveFlag = data.optInt("liveFlag", 1);
        // Outside edit mode the main button becomes the enter button, worded for a live room when
        // liveFlag is 1 and for a meeting otherwise.
        if (!isEdit) ((TextView) core.findViewById(R.id.btn_new)).setText(String.format("进入%s", liveFlag == 1 ? "直播" : "会议"));
        if (liveFlag != 1) {
            isLive = liveFlag == 2;
            toggleSwitch(switchMeeting, isLive);
            if (isLive) {
                switchLink.clearColorFilter();
                switchLink.setAlpha(1.0f);
            }
            else {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                switchLink.setColorFilter(filter);
                switchLink.setAlpha(0.3f);
            }
            // The raw liveFlag (0 or 2) goes into the snapshot. The save path writes isLive ? 2 :
            // 0 in the same place, so an untouched meeting switch compares equal.
            buf.append(liveFlag).append('\n');
        }

        // Only the value 1 turns a switch on.
        isChat = liveData.optInt("chatFlag") == 1;
        isLink = liveData.optInt("linkFlag") == 1;
        toggleSwitch(switchChat, isChat);
        toggleSwitch(switchLink, isLink);
        buf.append(isChat ? 1 : 0).append('\n');
        buf.append(isLink ? 1 : 0).append('\n');

        String notice = liveData.optString("notice");
        if (TextUtils.isEmpty(notice)) {
            etNotice.setHint("暂无公告");
        }
        else {
            etNotice.setText(notice);
        }
        // The notice is appended even when it is empty, so the snapshot always has a line for it.
        buf.append(notice);

        List<String> adminList = new ArrayList<>();
        // The actor list is read from the nested actor array, and admins are gathered along the
        // way. The cursor is then popped back.
        if (data.asModal("actor") != null) {
            mActorList = data.toList(ActorInfo.class);
            if (mActorList != null && !mActorList.isEmpty()) {
                for (int i = 0; i < mActorList.size(); i++) {
                    ActorInfo info = mActorList.get(i);
                    if (info.getRole() == ROLE_ADMIN) {
                        adminList.add(info.getActorId());
                    }
                    // the creator (role 9) is moved to the front
                    if (info.getRole() == 9 && i != 0) {
                        Collections.swap(mActorList, 0, i);
                    }
                }
            }
            data.pop();
        }
        updateActors();
        // The collected admin ids are stored in liveData after the avatars are refreshed.
        liveData.put("admins", adminList);

        List<CdnInfo> cdnList = null;
        // Attachments sit under extras.files. Each cid goes on its own line, in the same order the
        // save path walks the adapter. With no files, setNewData receives null.
        if (data.asModal("extras") != null) {
            if (data.asModal("files") != null) {
                cdnList = (List) data.toList(CdnInfo.class);
                if (cdnList != null) {
                    for (CdnInfo info : cdnList) {
                        buf.append('\n').append(info.getCid());
                    }
                }
                data.pop();
            }
            data.pop();
        }
        mAttachAdapter.setNewData(cdnList);

        mOldData = buf.toString();
    }

    /**
     * Shows at most three avatars and reuses ones already in place, matched by the actor id kept
     * in each view's tag. For example, take avatars a, b, c and a new list a, x, c, d. At index 2,
     * c matches. At index 1, b differs, so views 1 and 2 are removed. Index 0 stays. The second
     * loop then adds x and c at indexes 1 and 2.
     */
    private void updateActors() {
        int actorsCount = mActorList.size();
        int avatarSize = core.getScaledSize(35);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(avatarSize, avatarSize);
        lp.rightMargin = main.getResDimensionPixelSize(R.dimen.page_content_margin_vertical);
        View view;
        // The loop runs backwards so that removeViewAt(i) does not shift the children at lower
        // indices that are still to be checked. Any avatar whose tag no longer matches the actor
        // at the same position is dropped together with every avatar after it, and any avatar
        // whose position is past the list end is dropped.
        for (int i = 2; i >= 0; i--) {
            view = mActorsLayout.getChildAt(i);
            if (view != null) {
                if (i < actorsCount) {
                    if (!TextUtils.equals(String.valueOf(view.getTag(R.id.rl_actors)), mActorList.get(i).getActorId())) {
                        mActorsLayout.removeViews(i, mActorsLayout.getChildCount() - i);
                    }
                }
                else {
                    mActorsLayout.removeViewAt(i);
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            if (i < actorsCount && mActorsLayout.getChildAt(i) == null) {
                String actorId = mActorList.get(i).getActorId();
                ImageView imageView = new ImageView(mActorsLayout.getContext());
                imageView.setTag(R.id.rl_actors, actorId);
                // Each avatar loads from the actor's cached head image, with the default avatar
                // used as placeholder and on error.
                Glide.with(mActorsLayout.getContext()).load(mCoreInfo.getUserCacheDir(actorId, "head/h.png"))
                        .placeholder(R.drawable.default_avatar_40dp).error(R.drawable.default_avatar_40dp).dontAnimate().into(imageView);
                // Inserting at index i keeps the avatars in list order after the removals above.
                mActorsLayout.addView(imageView, i, lp);
            }
        }

        tvActors.setText(String.format("共%d人", actorsCount));
        // The total count is shown only when there are more actors than avatars, that is above
        // three.
        tvActors.setVisibility(actorsCount > 3 ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the date picker at the given date. A confirmed null clears mDate and resets the label.
     * A changed date is stored in the same 14-digit form setDate uses.
     */
    private void showDatePickDialog(Date date) {
        DatePickDialog dialog = new DatePickDialog(main);
        //设置上下年分限制
        dialog.setYearLimt(50);
        //设置标题
        dialog.setTitle("提醒时间");
        //设置类型
        dialog.setType(DateType.TYPE_ALL);
        //设置消息体的显示格式，日期格式
        dialog.setMessageFormat("yyyy-MM-dd HH:mm");
        dialog.setStartDate(date);
        dialog.setOnChangeLisener(null);
        //设置点击确定按钮回调
        dialog.setOnSureLisener(new OnSureLisener() {
            @Override
            public void onSure(Date date) {
                TextView tv = (TextView) core.findViewById(R.id.tv_calendar);
                // Acts only if a date was set, so clearing twice leaves the label alone.
                if (date == null) {
                    if (!TextUtils.isEmpty(mDate)) {
                        tv.setText(R.string.calendar_begin);
                        mDate = null;
                    }
                }
                else {
                    String data = String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS", date);
                    // Picking the same minute and second again changes nothing.
                    if (!TextUtils.equals(mDate, data)) {
                        String begin = String.format(Locale.US, "%s：%s-%s-%s %s:%s",
                                main.getString(R.string.calendar_begin),
                                data.substring(0, 4), data.substring(4, 6), data.substring(6, 8),
                                data.substring(8, 10), data.substring(10, 12));
                        tv.setText(begin);
                        mDate = data;
                    }
                }
            }
        });
        dialog.show();
    }

    /**
     * Starts the picker at the current mDate. If mDate is unset or fails to parse, it starts one
     * hour from now, and the parse error is swallowed so that fallback applies.
     */
    private void openDate() {
        Date date = null;
        if (mDate != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                date = sdf.parse(mDate);
            }
            catch (Exception e) {
            }
        }
        if (date == null) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR_OF_DAY, 1);
            date = cal.getTime();
        }
        showDatePickDialog(date);
    }

    /**
     * Appends one object holding role and invitees to the actors array the caller has pushed, with
     * the ids comma-joined. For example, ids a and b with role 1 give invitees "a,b". A null list,
     * meaning no actor had that role, adds nothing.
     */
    private void setActors(JsonModal data, int role, List<String> roleList) {
        if (roleList != null) {
            data.push(false);
            data.put("role", role);
            data.put("invitees", TextUtils.join(",", roleList));
            data.pop();
        }
    }

    /**
     * Callback for the create request. A JsonModal payload means success: the launching page is
     * flagged through entry, or through recent_changed when there is no entry and changedFlag is
     * set, and the page closes. Any other payload shows a failure toast naming a live room or
     * meeting.
     */
    public void onCreateEvent(Object payload) {
        isLock = false;
        if (payload instanceof JsonModal) {
            if (entry != null) {
                main.setShared(entry, Boolean.TRUE);
            }
            else if (changedFlag) {
                main.setShared("recent_changed", Boolean.TRUE);
            }
            main.finish();
        }
        else {
            CommonUtil.toast(String.format("创建%s失败", liveFlag == 1 ? "直播间" : "会议"));
        }
    }

    /**
     * Callback for the save request. The saved values are copied from modifyData into liveData,
     * and a new snapshot is built in initData's order, so saving the same values again is reported
     * as unmodified.
     */
    public void onModifyEvent(Object payload) {
        isLock = false;
        int code;
        // A null payload, or any code other than 0, is reported as a network error and changes
        // nothing.
        if (payload != null && (code = (int)payload) == 0) {
            StringBuilder buf = new StringBuilder();
            String title = modifyData.optString("title");
            liveData.put("title", title);
            buf.append(title).append('\n');
            String date = modifyData.optString("begin");
            liveData.put("begin", date);
            buf.append(date).append('\n');
            // liveFlag is in the request only for meetings, so a broadcast keeps its flag and has
            // no snapshot line for it.
            if (modifyData.exist("liveFlag")) {
                liveFlag = modifyData.optInt("liveFlag");
                liveData.put("liveFlag", liveFlag);
                buf.append(liveFlag).append('\n');
            }
            // asModal steps into liveConfig, so chatFlag, linkFlag and notice are read from there.
            // pop() then returns to the top level.
            if (modifyData.asModal("liveConfig") != null) {
                int chatFlag = modifyData.optInt("chatFlag");
                liveData.put("chatFlag", chatFlag);
                buf.append(chatFlag).append('\n');
                int linkFlag = modifyData.optInt("linkFlag");
                liveData.put("linkFlag", linkFlag);
                buf.append(linkFlag).append('\n');
                String notice = modifyData.optString("notice");
                liveData.put("notice", notice);
                buf.append(notice);
                modifyData.pop();
            }
            // The attachment cids come from the adapter, which already holds what was sent.
            for (CdnInfo cdnInfo : mAttachAdapter.getData()) {
                buf.append('\n').append(cdnInfo.getCid());
            }
            mOldData = buf.toString();

            core.showTextToast("保存成功");
            if (changedFlag) {
                main.setShared("recent_changed", Boolean.TRUE);
            }
        }
        else {
            core.showTextToast(R.string.error_network);
        }
    }

    /**
     * Any non-null payload closes the page. The deleted toast and recent_changed follow only a 0
     * code. A null payload shows a network error and leaves the page open.
     */
    public void onDeleteEvent(Object payload) {
        isLock = false;
        if (payload != null) {
            if ((int)payload == 0) {
                core.showTextToast(String.format("%s已删除", liveFlag == 1 ? "直播间" : "会议"));
                if (changedFlag) {
                    main.setShared("recent_changed", Boolean.TRUE);
                }
            }
            main.finish();
        } else {
            core.showTextToast(R.string.error_network);
        }
    }

    /**
     * Prefers the signed-in user's nickname and falls back to the event's initiator name when the
     * nickname is empty.
     */
    private String getInvitorName() {
        Setting info = (Setting) CoreActivity.MAIN_SETTING;
        String nickname = info.getUserInfo().optString("nickname");
        if (TextUtils.isEmpty(nickname)) {
            nickname = liveData.optString("initiatorName");
        }
        return nickname;
    }

    /**
     * Routes taps to their handlers. Several branches check isLock first, so they do nothing while
     * a request is pending.
     */
    @Override public void onClick(View view) {
        switch (view.getId()) {
        // The main button creates an event when there is no eid, saves in edit mode, and otherwise
        // enters the live room or meeting.
        case R.id.btn_new:
            if (eid == null) {
                // do { } while (false) lets each check leave with break before the lock is taken.
                do {
                    if (isLock) break;
                    String title = etTitle.getText().toString();
                    if (TextUtils.isEmpty(title)) {
                        CommonUtil.toast("标题不能为空");
                        etTitle.requestFocus();
                        break;
                    }
                    String notice = etNotice.getText().toString();
                    isLock = true;

                    // Request layout: title, begin and category at the top. params holds liveFlag,
                    // liveConfig (chatFlag, linkFlag, maskFlag and an optional notice), the actors
                    // array, and extras.files. Each pop steps back out of the block just filled,
                    // and the last one leaves params.
                    JsonModal data = new JsonModal(false);
                    data.put("title", title);
                    data.put("begin", mDate);
                    data.put("category", "conf");

                    data.push("params", false);
                    // A live broadcast keeps 1. A meeting sends 2 when its switch is on and 0 when
                    // it is off.
                    data.put("liveFlag", liveFlag == 1 ? liveFlag : isLive ? 2 : 0);
                    data.push("liveConfig", false);
                    data.put("chatFlag", isChat ? 1 : 0);
                    data.put("linkFlag", isLink ? 1 : 0);
                    data.put("maskFlag", 1);
                    if (!TextUtils.isEmpty(notice)) {
                        data.put("notice", notice);
                    }
                    data.pop();

                    if (mActorList != null && !mActorList.isEmpty()) {
                        data.push("actors", true);
                        List<String> actorList = null;
                        List<String> adminList = null;
                        List<String> attenderList = null;
                        // The creator, added with role 9, falls through to default and is not sent
                        // as an invitee. Only roles 0, 1 and 2 are split into lists.
                        for (ActorInfo info : mActorList) {
                            switch (info.getRole()) {
                            case 0:
                                if (actorList == null) {
                                    actorList = new ArrayList<>();
                                }
                                actorList.add(info.getActorId());
                                break;
                            case 1:
                                if (adminList == null) {
                                    adminList = new ArrayList<>();
                                }
                                adminList.add(info.getActorId());
                                break;
                            case 2:
                                if (attenderList == null) {
                                    attenderList = new ArrayList<>();
                                }
                                attenderList.add(info.getActorId());
                                break;
                            default:
                                break;
                            }
                        }
                        setActors(data, ROLE_ACTOR, actorList);
                        setActors(data, ROLE_ADMIN, adminList);
                        setActors(data, ROLE_ATTENDER, attenderList);
                        data.pop();
                    }

                    // extras is sent only when at least one file is attached.
                    if (!mAttachAdapter.getData().isEmpty()) {
                        data.push("extras", false);
                        data.put("files", mAttachAdapter.getData());
                        data.pop();
                    }
                    data.pop();

                    // The name before @ is the callback that gets the result, here onCreateEvent.
                    AjwxUtil.runAjwxTask(main, "onCreateEvent@notice.createEvent", data, this);
                } while (false);
            }
            else if (isEdit) {
                do {
                    if (isLock) break;

                    String title = etTitle.getText().toString();
                    if (TextUtils.isEmpty(title)) {
                        CommonUtil.toast("标题不能为空");
                        etTitle.requestFocus();
                        break;
                    }

                    // Rebuilds the snapshot in initData's order to detect an unchanged form. As in
                    // initData, the meeting line is written only for meetings.
                    StringBuilder buf = new StringBuilder();
                    buf.append(title).append('\n');
                    buf.append(mDate).append('\n');
                    if (liveFlag != 1) {
                        buf.append(isLive ? 2 : 0).append('\n');
                    }
                    buf.append(isChat ? 1 : 0).append('\n');
                    buf.append(isLink ? 1 : 0).append('\n');
                    buf.append(etNotice.getText().toString());
                    List<CdnInfo> files = mAttachAdapter.getData();
                    if (!files.isEmpty()) {
                        for (CdnInfo info : files) {
                            buf.append('\n').append(info.getCid());
                        }
                    }
                    // No request is sent when nothing changed, and the lock stays free.
                    if (TextUtils.equals(buf.toString(), mOldData)) {
                        CommonUtil.toast("会议日程未修改");
                        break;
                    }
                    isLock = true;
                    modifyData = new JsonModal(false);
                    modifyData.put("eid", eid);
                    modifyData.put("title", title);
                    modifyData.put("begin", mDate);
                    // liveFlag is sent only for meetings; a broadcast's flag is never changed
                    // here.
                    if (liveFlag != 1) {
                        modifyData.put("liveFlag", isLive ? 2 : 0);
                    }
                    // liveConfig and extras are always sent. With no attachments, extras goes out
                    // without files.
                    modifyData.push("liveConfig", false);
                    modifyData.put("chatFlag", isChat ? 1 : 0);
                    modifyData.put("linkFlag", isLink ? 1 : 0);
                    modifyData.put("notice", etNotice.getText().toString());
                    modifyData.pop();
                    modifyData.push("extras", false);
                    if (!mAttachAdapter.getData().isEmpty()) {
                        modifyData.put("files", mAttachAdapter.getData().toArray());
                    }
                    modifyData.pop();

                    // Turning a running meeting's switch off first sends a stop control request on
                    // a background task. Only a code of 0 or 2 goes on to the modify request. Any
                    // other code unlocks the page, logs the code and shows a failure toast.
                    if (liveFlag == 2 && !isLive) {
                        TaskDispatcher.push(new Runnable() {
                            @Override public void run() {
                                JsonModal data = new JsonModal(false);
                                data.put("action", "stop");
                                String params = NetA2Mapper.formatUrl(eid + "/control?", LangUtil.toParams(data.toGeneric()));
                                int code = main.getMainHttp().reqCode("live", new String[]{params}, new NetReqParam("PUT", null), NetClient.AUXI_TEXT);
                                if (code == 0 || code == 2) {
                                    AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", modifyData, AuxiLiveNewPage.this);
                                }
                                else {
                                    isLock = false;
                                    main.log.d("live close failed, " + code, Logger.LEVEL_INFO);
                                    CommonUtil.toast("修改失败");
                                }
                            }
                        });
                    }
                    else {
                        AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", modifyData, this);
                    }
                } while (false);
            }
            else {
                // Enter path: broadcasts open directly. Meetings reuse the saved mode and mute
                // preferences when both exist; otherwise the meeting settings page opens with the
                // access code and eid.
                if (liveFlag == 1) {
                    LiveUtil.open(main, core, eid);
                }
                else {
                    if (main.getMainPref().contains("recent_meeting_mode") && main.getMainPref().contains("recent_meeting_mute")) {
                        LiveUtil.open(main, core, eid,
                                main.getMainPref().getBoolean("recent_meeting_mode", false),
                                main.getMainPref().getBoolean("recent_meeting_mute", false));
                    }
                    else {
                        JsonModal extra = new JsonModal(false);
                        extra.put("accessCode", accessCode);
                        extra.put("eid", eid);
                        FixUtil.openPage(core, AuxiMeetingSettingPage.class, "进入会议", extra);
                    }
                }
            }
            break;
        case R.id.switch_chat:
            if (!isLock) {
                isChat = !isChat;
                toggleSwitch(switchChat, isChat);
            }
            break;
        case R.id.switch_link:
            // The link switch responds only while the meeting switch is on.
            if (!isLock && isLive) {
                isLink = !isLink;
                toggleSwitch(switchLink, isLink);
            }
            break;
        case R.id.rl_calendar:
            if (!isLock) {
                openDate();
            }
            break;
        case R.id.iv_code_right:
            // Copies the meeting number. An empty value or a missing clipboard service does
            // nothing.
            if (!TextUtils.isEmpty(accessCode)) {
                ClipboardManager cmb = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cmb != null) {
                    ClipData clipData = ClipData.newPlainText(null, accessCode);
                    cmb.setPrimaryClip(clipData);
                    CommonUtil.toast("复制成功");
                }
            }
            break;
        case R.id.iv_pwd_right:
            if (!TextUtils.isEmpty(pinCode)) {
                ClipboardManager cmb = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cmb != null) {
                    ClipData clipData = ClipData.newPlainText(null, pinCode);
                    cmb.setPrimaryClip(clipData);
                    CommonUtil.toast("复制成功");
                }
            }
            break;
        // Flipping the meeting switch also greys or restores the link switch, but leaves isLink as
        // it was.
        case R.id.switch_meeting:
            if (!isLock) {
                isLive = !isLive;
                toggleSwitch(switchMeeting, isLive);
                if (isLive) {
                    switchLink.clearColorFilter();
                    switchLink.setAlpha(1.0f);
                }
                else {
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                    switchLink.setColorFilter(filter);
                    switchLink.setAlpha(0.3f);
                }
            }
            break;
        case R.id.rl_actors:

            // With no event and no actors yet, the web user picker opens in mode 2. Its result
            // comes back as the select_user message.
            if (eid == null && mActorList == null) {// 创建会议，选择参与人
                JsonModal jsonModal = new JsonModal(false);
                jsonModal.put("mode", 2);
                jsonModal.put("entry", "select_user");
                main.setShared("select_user", jsonModal);
                FixUtil.openWebPage(core, "select-user-d.html", "选择好友", null);
            }
            else if (mActorList != null && (liveData == null || liveData.length() != 0)) {// 跳转参与人员页面
                boolean isCreator = (eid == null) || TextUtils.equals(liveData.optString("initiator"), mCoreInfo.getUid());
                JsonModal actorsTitle = new JsonModal(false);
                actorsTitle.put("key", "AuxiTitleBarT2");
                actorsTitle.put("text", "参与人员");
                if (isCreator) {
                    actorsTitle.put("entry", "add_actors");
                    actorsTitle.put("button", "home_edit1");
                }

                JsonModal actorsData = new JsonModal(false);
                if (eid != null) actorsData.put("eid", eid);
                actorsData.put("actors", mActorList);
                actorsData.put("isCreator", isCreator);
                // liveFlag is passed as a boolean, true for a broadcast.
                actorsData.put("liveFlag", liveFlag == 1);
                actorsData.put("entry", "update_actors");
                FixUtil.openPage(core, AuxiLiveActorsPage.class, actorsTitle, actorsData);
            }
            break;
        case R.id.tv_attach:
            // The chosen files come back as the file_charles message. lastUri is handed in so the
            // chooser gets the last result.
            ChatFileChooser.charles(main, 10, lastUri);
            break;
        // Both ids open the same delete confirmation. The lock is checked when OK is tapped, not
        // when the dialog opens.
        case R.id.btn_delete:
        case R.id.btn_modify:
            AssistUtil.buildDialog(main).setMessage(String.format("是否删除%s？", liveFlag == 1 ? "直播间" : "会议"))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialogInterface, int i) {
                            if (isLock) return;
                            isLock = true;
                            JsonModal jsonModal = new JsonModal(false);
                            jsonModal.put("eid", eid);
                            AjwxUtil.runAjwxTask(main, "onDeleteEvent@notice.deleteEvent", jsonModal, AuxiLiveNewPage.this);
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
            break;
        // Asks for a short link on a background task, then opens the share card. Meetings add an
        // attend parameter and the access code.
        case R.id.ll_invite_partner:
            if (!isLock) {
                isLock = true;
                TaskDispatcher.push(new Runnable() {
                    @Override public void run() {
                        JsonModal result = new JsonModal(false);
                        String surl = String.format("https://meeting.example/live/latest/?eid=%s%s", eid, liveFlag != 1 ? "&attend=1" : "");
                        int code = main.getMainHttp().reqData("link", new String[]{NetA2Mapper.encodeUrl(surl)}, new NetReqParam("POST", null), result);
                        // The lock is released before the result is checked, so a failure also
                        // frees the page.
                        isLock = false;
                        if (code == 0) {
                            JsonModal title = new JsonModal(false);
                            title.put("key", "AuxiTitleBarT2");
                            title.put("text", String.format("%s二维码", liveFlag == 1 ? "直播" : "会议"));
                            title.put("entry", "onClickHead");
                            title.put("button", "head_share");
                            JsonModal extra = new JsonModal(false);
                            extra.put("name", getInvitorName());
                            extra.put("title", liveData.optString("title"));
                            if (liveFlag != 1) {
                                extra.put("code", accessCode);
                            }
                            extra.put("datetime", liveData.optLong("begin"));
                            extra.put("surl", result.optString("surl"));
                            extra.put("eid", liveData.optString("eid"));
                            FixUtil.openPage(core, AuxiLiveShareCardPage.class, title, extra);
                        }
                        else {
                            CommonUtil.toast("生成分享链接失败，请稍后再试");
                        }
                    }
                });
            }
            break;
        }
    }

    /**
     * Changes or removes one actor's role on the server. Role -1 sends DELETE to eid/actor/uid;
     * any other role sends PUT with role as a query parameter. The code is returned inside an
     * array, the form the start methods use for their end method's arguments.
     */
    public Object onModifyRoleStart(String audienceId, int role) {
        String uid = audienceId;
        String params;
        boolean isRemove = (role == -1);
        if (isRemove) {
            params = String.format("%s/actor/%s?", eid, uid);
        } else {
            JsonModal data = new JsonModal(false);
            data.put("role", role);
            params = NetA2Mapper.formatUrl(String.format("%s/actor/%s?", eid, uid), LangUtil.toParams(data.toGeneric()));
        }
        String method = isRemove ? "DELETE" : "PUT";
        int code = main.getMainHttp().reqCode("notice.findEvent", new Object[]{params}, new NetReqParam(method, null), NetClient.AUXI_TEXT);
        return new Object[]{code};
    }

    /**
     * Only swaps the drawable; callers keep the matching boolean themselves.
     */
    private void toggleSwitch(PressImageView view, boolean on) {
        view.setImageResource(on ? R.drawable.switch_on : R.drawable.switch_off);
    }

    /**
     * Shown in place of the form when the event lookup returns no record; it says the event has
     * been deleted.
     */
    private void initInvalidView() {
        core.addView(core.getScaledLayout(R.layout.auxi_calendar_result_page));
        ((TextView)core.findViewById(R.id.tv_title)).setText("该日程已被删除");
    }

    /**
     * Lists a directory's entries in the reverse of the order listFiles gives. A missing path or
     * non-directory, for which listFiles returns null, yields an empty list.
     */
    private List<File> listFilesInDir(String path) {
        List<File> list = new ArrayList<>();
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            Collections.addAll(list, files);
            Collections.reverse(list);
        }
        return list;
    }

    /**
     * Callback for the event lookup, which runs after liveData is fetched. A payload that is not a
     * JsonModal shows the deleted view. Otherwise the form is built with creator rights when the
     * initiator matches the user, filled from the result, and the local recordings for this event
     * are listed.
     */
    public void onEvent(Object payload) {
        isLock = false;
        if (payload == null || !(payload instanceof JsonModal)) {
            initInvalidView();
        }
        else {
            JsonModal result = (JsonModal) payload;
            boolean isCreator = TextUtils.equals(result.optString("initiator"), mCoreInfo.getUid());
            initView(isCreator);
            initData(result);
            // Recordings live under the VID work path, in a folder named by the MD5 of eid_uid, so
            // each user finds only their own recordings of this event.
            List<File> list = listFilesInDir(String.format("%s/%s",
                    AssistUtil.getWorkPath(main, "VID"),
                    LangUtil.toMD5(String.format("%s_%s", eid, mCoreInfo.getUid()).getBytes())
            ));
            if (list != null && list.size() > 0) {
                core.findViewById(R.id.ll_playback).setVisibility(View.VISIBLE);
                // The playback list is set up on the first load that finds recordings and is
                // reused on later refreshes.
                if (mPlaybackAdapter == null) {
                    RecyclerView rvPlayback = (RecyclerView) core.findViewById(R.id.rv_playback);
                    rvPlayback.setLayoutManager(new LinearLayoutManager(main));
                    rvPlayback.addItemDecoration(new ItemDividerDecoration(main, 1));
                    rvPlayback.setHasFixedSize(false);
                    rvPlayback.setNestedScrollingEnabled(false);
                    mPlaybackAdapter = new PlaybackAdapter();
                    mPlaybackAdapter.setOnItemChildClickListener(this);
                    rvPlayback.setAdapter(mPlaybackAdapter);
                }
                mPlaybackAdapter.setNewData(list);
            }
            else {
                core.findViewById(R.id.ll_playback).setVisibility(View.GONE);
            }
            // The title bar's right button is a more icon for the creator and a share label for
            // others. Taps on it return as the right message.
            main.baseLayout.postToBehind(String.format("%s\tright", (isCreator ? "res://navi_more" : "分享")), "right");
        }
    }

    /**
     * Handles messages by target name, mostly results from pages and dialogs this page opened.
     */
    @Override public void onMessage(View view, String data, String target) {
        // loaded: in view mode, liveData is fetched on a background task, and a 0 code then asks
        // for the event, which ends in onEvent. In edit mode the page is adjusted for the keyboard
        // instead.
        if (TextUtils.equals(target, "loaded")) {
            if (eid != null) {
                if (editData == null) {
                    isLock = true;
                    TaskDispatcher.push(new Runnable() {
                        @Override public void run() {
                            liveData = new JsonModal(false);
                            int code = main.getMainHttp().reqData("live", new String[]{eid}, null, liveData);
                            if (code == 0) {
                                JsonModal eventData = new JsonModal(false);
                                eventData.put("eid", eid);
                                AjwxUtil.runAjwxTask(main, "onEvent@notice.event", eventData, AuxiLiveNewPage.this);
                            }
                        }
                    });
                }
                else {
                    // The bottom offset is the navigation bar height when the tint config reports
                    // a bar, otherwise 0.
                    int bottom = 0;
                    if (main.baseLayout.getTintManager() != null
                        && main.baseLayout.getTintManager().getConfig().hasNavigtionBar())
                    {
                        bottom = main.baseLayout.getTintManager().getConfig().getNavigationBarHeight();
                    }
                    new AdjustResize(main, new AdjustResize.OnKeyboardStatusChangeListener() {
                        @Override public void onKeyboardStatusChanged(boolean isShow) {
                            // When the keyboard opens, the page's scroll view, the first child of
                            // core's first child, is scrolled by one pixel.
                            if (isShow && core.getChildCount() != 0) {
                                View rootView = core.getChildAt(0);
                                NestedScrollView scrollView = (NestedScrollView) ((ViewGroup)core.getChildAt(0)).getChildAt(0);
                                if (scrollView != null) scrollView.smoothScrollBy(0, 1);
                            }
                        }
                    }).fitBottom(bottom);
                }
            }
        }
        else if (TextUtils.equals(target, "select_user")) {
            // select_user: the first result creates the list with the current user as creator
            // (role 9) and turns the actor icon into a 10-unit arrow. Each id and name pair is
            // then appended with role 0, so "id1\tname1\tid2\tname2" adds two actors.
            if (!TextUtils.isEmpty(data)) {
                if (mActorList == null) {
                    mActorList = new ArrayList<>();
                    ActorInfo actor = new ActorInfo(mCoreInfo.getUid(), mCoreInfo.getUserInfo().optString("nickname"), 0);
                    actor.setRole(9);
                    mActorList.add(actor);

                    if (ivActors != null) {
                        ivActors.setImageResource(R.drawable.arrow_right);
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ivActors.getLayoutParams();
                        lp.width = core.getScaledSize(10);
                        lp.height = lp.width;
                        ivActors.setLayoutParams(lp);
                    }
                }
                ActorInfo actorInfo;
                // pairs of id and name, separated by tabs
                String[] invitees = data.split("\t");
                // The loop reads entries i-1 and i, so a trailing id without a name is ignored.
                for (int i = 1; i < invitees.length; i += 2) {
                    actorInfo = new ActorInfo(invitees[i - 1], invitees[i], 0);
                    mActorList.add(actorInfo);
                }
                updateActors();
            }
        }
        else if (TextUtils.equals(target, "file_charles")) {
            // file_charles: an empty result clears lastUri. Otherwise the first field is the
            // chooser's Uri, or "/" for none, and the rest are file paths. Uploads start at index
            // 1 through onUploadStart and onUploadEnd, and the toast reports file 1 of the number
            // of paths.
            if (TextUtils.isEmpty(data)) {
                lastUri = null;
                return;
            }
            String[] sources = data.split("\t");
            lastUri = sources[0].equals("/") ? null : Uri.parse(sources[0]);
            if (sources.length > 1) {
                isLock = true;
                TaskDispatcher.push(new TaskSafeRef(this, "onUploadStart", new Class[] { String[].class, int.class }, new Object[] { sources, 1 },
                        "onUploadEnd", new Class[] { String[].class, int.class, Object.class }));
                CommonUtil.toast(main.getString(R.string.uploading_multi, 1, sources.length - 1));
            }
        }
        else if (TextUtils.equals(target, "open")) {
            if (liveFlag == 1) {
                LiveUtil.open(main, core, eid);
            }
            else {
                JsonModal extra = new JsonModal(false);
                extra.put("accessCode", accessCode);
                extra.put("eid", eid);
                FixUtil.openPage(core, AuxiMeetingSettingPage.class, "进入会议", extra);
            }
        }
        else if (TextUtils.equals(target, "share_live")) {
            // share_live: data is a JSON array of recipients, each with uid and type. The message
            // is a ctype 8 h5 card with one button. For a broadcast the button points to a live
            // address built from eid, with optional hd and layer parameters; for a meeting it
            // points to an rtc meeting address.
            if (data != null) {
                JsonModal jsonModal = new JsonModal(false);
                jsonModal.put("ctype", 8);
                jsonModal.put("title", liveData.optString("title"));
                if (liveFlag == 1) {
                    String notice = liveData.optString("notice");
                    if (TextUtils.isEmpty(notice)) {
                        notice = "邀请您进入直播间";
                    }
                    jsonModal.put("content", notice);
                }
                else {
                    jsonModal.put("content", "邀请您参加会议");
                }
                jsonModal.put("format", "h5");
                // The three pushes open extras, the btns array and one button object; the three
                // pops close them in reverse order.
                jsonModal.push("extras", false);
                jsonModal.put("share", true);
                jsonModal.push("btns", true);
                jsonModal.push(false);
                jsonModal.put("title", liveFlag == 1 ? "进入" : "参加");
                String url;
                if (liveFlag == 1) {
                    JsonModal params = new JsonModal(false);
                    if (liveData.exist("hd")) {
                        params.put("hd", liveData.optInt("hd"));
                    }
                    if (liveData.exist("layer")) {
                        params.put("layer", liveData.optInt("layer"));
                    }
                    url = NetA2Mapper.formatUrl(String.format("live:%s?", liveData.optString("eid")), LangUtil.toParams(params.toGeneric()));
                }
                else {
                    url = String.format("rtc:meeting:%s", eid);
                }
                jsonModal.put("url", url);
                jsonModal.pop();
                jsonModal.pop();
                jsonModal.pop();
                JsonModal list = new JsonModal(data);
                int len = list.length();
                String jsonStr = null;
                // With more than one recipient, the message is serialized once and rebuilt after
                // each send, so every recipient gets its own JsonModal instance.
                if (len > 1) {
                    jsonStr = jsonModal.toGeneric().toString();
                }
                for (int i = 0; i < len; i++) {
                    list.ofModal(i);
                    ChatHandler.sendToChat(main, list.optString("uid"), list.optInt("type"), jsonModal);
                    if (jsonStr != null) {
                        jsonModal = new JsonModal(jsonStr);
                    }
                    list.pop();
                }
                CommonUtil.toast("分享成功");
            }
        }
        else if (TextUtils.equals(target, "update-live")) {
            // update-live: "delete" closes the page. Anything else fetches liveData and the event
            // again, as on loaded, and onEvent refills the form without building it a second time.
            if (TextUtils.equals(data, "delete")) {
                main.finish();
            }
            else if (eid != null) {
                isLock = true;
                TaskDispatcher.push(new Runnable() {
                    @Override public void run() {
                        liveData = new JsonModal(false);
                        int code = main.getMainHttp().reqData("live", new String[]{eid}, null, liveData);
                        if (code == 0) {
                            JsonModal eventData = new JsonModal(false);
                            eventData.put("eid", eid);
                            AjwxUtil.runAjwxTask(main, "onEvent@notice.event", eventData, AuxiLiveNewPage.this);
                        }
                    }
                });
            }
        }
        else if (TextUtils.equals(target, "update_actors")) {
            // update_actors: replaces the whole list with the one the actor page returned, then
            // redraws the avatars.
            if (!TextUtils.isEmpty(data)) {
                JsonModal result = new JsonModal(data);
                mActorList = result.toList(ActorInfo.class);
                updateActors();
            }
        }
        else if (TextUtils.equals(target, "right")) {
            // right: the creator gets a menu of share, edit and delete, whose choice returns by
            // index as right_more. Others go straight to the share card.
            if (TextUtils.equals(liveData.optString("initiator"), mCoreInfo.getUid())) {
                JsonModal menuData = new JsonModal(false);
                menuData.put("entry", "right_more");
                menuData.push("buttons", true);
                menuData.put("分享");
                menuData.put("编辑");
                menuData.put("删除");
                menuData.pop();
                menuData.put("cancelWhenTap", true);
                menuData.put("smallMenu", true);
                menuData.put("type", "$t");
                menuData.put("key", AuxiMenuView.class.getSimpleName());
                AjwxUtil.runAjwxTask(main, "layout", menuData, null);
            } else {
                createShareCard();
            }
        }
        else if (TextUtils.equals(target, "right_more")) {
            // right_more: closes the menu first. Then 0 shares, 1 opens this page again in edit
            // mode with liveData and editData, and 2 asks before deleting. Integer.parseInt throws
            // on non-numeric data.
            FixUtil.closeTop(core);
            switch (Integer.parseInt(data)) {
            case 0:
                createShareCard();
                break;
            case 1:
                JsonModal jsonModal = new JsonModal(false);
                jsonModal.put("eid", eid);
                jsonModal.put("liveFlag", liveFlag);
                jsonModal.put("liveData", liveData);
                jsonModal.put("editData", editData);
                // The edit page posts update-live when it is destroyed, and the update-live branch
                // above handles it by fetching again.
                FixUtil.openPage(core, AuxiLiveNewPage.class, TaskActivity.class, String.format("编辑%s", liveFlag == 1 ? "直播" : "会议"), jsonModal);
                break;
            case 2:
                AssistUtil.buildDialog(main).setMessage(String.format("是否删除%s？", liveFlag == 1 ? "直播间" : "会议"))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialogInterface, int i) {
                                if (isLock) return;
                                isLock = true;
                                JsonModal jsonModal = new JsonModal(false);
                                jsonModal.put("eid", eid);
                                AjwxUtil.runAjwxTask(main, "onDeleteEvent@notice.deleteEvent", jsonModal, AuxiLiveNewPage.this);
                            }
                        }).setNegativeButton(android.R.string.cancel, null).show();
                break;
            }
        }
    }

    /**
     * Runs on a background task through TaskSafeRef, and its three values become onCreateLinkEnd's
     * arguments. isMeeting adds an attend parameter to the shared address.
     */
    public Object onCreateLinkStart(String eid, boolean isMeeting) {
        JsonModal result = new JsonModal(false);
        String surl = String.format("https://meeting.example/live/latest/?eid=%s%s", eid, isMeeting ? "&attend=1" : "");
        int code = main.getMainHttp().reqData("link", new String[]{NetA2Mapper.encodeUrl(surl)}, new NetReqParam("POST", null), result);
        return new Object[]{code, result, isMeeting};
    }

    /**
     * Releases the lock. On code 0 it opens the share card with the short link from result, and
     * meetings also carry the access code.
     */
    public void onCreateLinkEnd(int code, JsonModal result, boolean isMeeting) {
        isLock = false;
        if (code == 0) {
            JsonModal title = new JsonModal(false);
            title.put("key", "AuxiTitleBarT2");
            title.put("text", String.format("%s二维码", isMeeting ? "会议" : "直播"));
            title.put("entry", "onClickHead");
            title.put("button", "head_share");
            JsonModal extra = new JsonModal(false);
            extra.put("name", getInvitorName());
            extra.put("title", liveData.optString("title"));
            if (isMeeting) {
                extra.put("code", accessCode);
            }
            extra.put("datetime", liveData.optLong("begin"));
            extra.put("surl", result.optString("surl"));
            extra.put("eid", liveData.optString("eid"));
            FixUtil.openPage(core, AuxiLiveShareCardPage.class, title, extra);
        }
        else {
            CommonUtil.toast("生成分享链接失败，请稍后再试");
        }
    }

    /**
     * Starts the short-link request unless another request holds the lock. A liveFlag other than 1
     * counts as a meeting.
     */
    private void createShareCard() {
        if (!isLock) {
            isLock = true;
            TaskDispatcher.push(new TaskSafeRef(this, "onCreateLinkStart", new Class[] { String.class, boolean.class }, new Object[]{ eid, liveFlag != 1 },
                    "onCreateLinkEnd", new Class[] { int.class, JsonModal.class, boolean.class }));
        }
    }

    /**
     * Applies one actor change to a list, matched by id. Role -1 removes the match, any other role
     * overwrites it, and an unknown id is appended. The removal inside the loop is followed at
     * once by break, so the iterator is not used after the list changes. A null list is ignored.
     */
    private void updateActorData(List<ActorInfo> list, ActorInfo actor) {
        if (list != null) {
            boolean isExist = false;
            for (ActorInfo actorInfo : list) {
                if (!TextUtils.equals(actorInfo.getActorId(), actor.getActorId())) {
                    continue;
                }
                isExist = true;
                if (actor.getRole() == -1) {
                    list.remove(actorInfo);
                }
                else {
                    actorInfo.setRole(actor.getRole());
                }
                break;
            }
            if (!isExist) {
                list.add(actor);
            }
        }
    }

    /**
     * Uploads sources[idx] on a background task. The file's SHA-1 is looked up on the CDN first,
     * and only when that returns nothing is the file posted, with a type guessed from its name.
     * Success returns idx + 1 for onUploadEnd; a null digest or a failed upload returns -1.
     */
    public Object onUploadStart(String[] sources, int idx) {
        File src = new File(sources[idx]);
        String digest = AssistUtil.toSHA1(src);
        Object[] output = null;
        if (digest == null) {
            output = new Object[] { sources, -1, null };
        } else {
            // The digest is upper-cased for both the lookup and the upload.
            JsonModal cdnResult = main.getMainHttp().reqModal("cdn", new String[]{ "digest", digest.toUpperCase() }, null);
            if (cdnResult == null) {
                cdnResult = main.getMainHttp().reqModal("cdn", new String[]{ "digest", digest.toUpperCase() },
                        new NetReqBody("POST", src, URLConnection.guessContentTypeFromName(src.getName())));
            }
            if (main == null) {
                output = null;
            } else if (cdnResult != null && cdnResult instanceof JsonModal) {
                output = new Object[] { sources, idx + 1, cdnResult };
            } else {
                output = new Object[]{ sources, -1, cdnResult };
            }
        }
        return output;
    }

    /**
     * Adds the uploaded file's CdnInfo, titled with the last path segment, then returns the next
     * start arguments or finishes. With a Uri and two files (length 3): the first end gets idx 2,
     * adds sources[1], toasts 2 of 2 and returns {sources, 2}. The second end gets idx 3, adds
     * sources[2], and since 3 equals the length it reports success and unlocks.
     */
    public Object onUploadEnd(String[] sources, int idx, Object payload) {
        Object[] output = null;
        if (idx == -1) {
            // A failure ends the chain with the lock released; files already added stay in the
            // list.
            CommonUtil.toast(R.string.uploading_error);
            isLock = false;
        } else {
            JsonModal result = (JsonModal) payload;
            CdnInfo info = result.toClass(CdnInfo.class);
            // sources[idx - 1] is the file just uploaded, because onUploadStart already advanced
            // idx.
            int index = sources[idx - 1].lastIndexOf("/");
            String title = sources[idx - 1].substring(index + 1);
            info.setTitle(title);
            mAttachAdapter.addData(info);
            if (idx < sources.length) {
                CommonUtil.toast(main.getString(R.string.uploading_multi, idx, sources.length - 1));
                output = new Object[] { sources, idx };
            } else {
                CommonUtil.toast("上传成功");
                isLock = false;
            }
        }
        return output;
    }

    /**
     * Returns true whenever the file exists, even if no app could open it, so callers start a
     * download only for files missing from the cache.
     */
    private boolean openFile(String path) {
        boolean opened = false;
        File file = new File(path);
        if (file.exists()) {
            try {
                AppUtil.openBrowser(main, "file://" + file.getAbsolutePath(), URLConnection.guessContentTypeFromName(file.getName()));
            }
            catch (Exception e) {
                core.showTextToast("找不到打开此文件的应用");
            }
            opened = true;
        }
        return opened;
    }

    /**
     * Plays a cached video if the file exists, and reports whether it did.
     */
    private boolean openVideo(String path) {
        boolean opened = false;
        File file = new File(path);
        if (file.exists()) {
            FixUtil.openVideo(core, path);
            opened = true;
        }
        return opened;
    }

    /**
     * Opens a cached document under the given title if the file exists, and reports whether it
     * did.
     */
    private boolean openDocument(String path, String title) {
        boolean opened = false;
        File file = new File(path);
        if (file.exists()) {
            FixUtil.openDocument(core, path, title);
            opened = true;
        }
        return opened;
    }

    /**
     * Handles the delete and content buttons of both the attachment list and the playback list.
     */
    @Override public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        if (adapter instanceof AuxiCalendarPage.FileAttachAdapter) {
            CdnInfo info = (CdnInfo) adapter.getItem(position);
            if (info != null) {
                switch (view.getId()) {
                case R.id.btn_delete:
                    adapter.remove(position);
                    break;
                case R.id.content:
                    // Attachments open by MIME type, each from its cached path. A CdnDownloadTask
                    // starts when the cache lacks the file.
                    String mimeType = info.getMime();
                    if (!TextUtils.isEmpty(mimeType)) {
                        // Images open the full cached copy first, then the cached small copy
                        // (passing the full url and size along). Otherwise a download starts: the
                        // small image with the full url and size in the task's third argument when
                        // a small url exists, or else the full image.
                        if (mimeType.startsWith("image/")) {
                            String url = info.getUrl();
                            String small = info.getS_url();
                            long size = info.getSize();
                            File file = new File(CdnUploadTask.getCachePath(main, url));
                            if (file.exists()) {
                                FixUtil.openImage(core, file.getAbsolutePath(), null, 0L);
                                return;
                            }
                            if (small != null) {
                                File smallFile = new File(CdnUploadTask.getCachePath(main, small));
                                if (smallFile.exists()) {
                                    FixUtil.openImage(core, smallFile.getAbsolutePath(), url, size);
                                    return;
                                }
                                url = small;
                            }
                            String fix;
                            if (small == null) {
                                fix = String.valueOf(1);
                            } else {
                                fix = "" + 1 + "\t" + info.getUrl() + "\t" + size;
                                url = small;
                            }
                            TaskDispatcher.push(new CdnDownloadTask(main, url, fix));
                            core.showTextToast("文件正在下载");
                        }
                        //播放视频
                        else if (mimeType.startsWith("video/")) {
                            if (!openVideo(CdnUploadTask.getCachePath(main, info.getUrl()))) {
                                String fix = String.valueOf(10);
                                TaskDispatcher.push(new CdnDownloadTask(main, info.getUrl(), fix));
                                core.showTextToast("文件正在下载");
                            }
                        }
                        //打开文档
                        else if (mimeType.equals("text/plain") || mimeType.equals("text/xml") || mimeType.equals("text/html")
                                || mimeType.equals("application/pdf") || mimeType.equals("application/msword")
                                || mimeType.equals("application/vnd.ms-powerpoint") || mimeType.equals("application/vnd.ms-excel")
                                || mimeType.startsWith("application/vnd.openxmlformats")) {
                            if (!openDocument(CdnUploadTask.getCachePath(main, info.getUrl()), info.getTitle())) {
                                TaskDispatcher.push(new CdnDownloadTask(main, info.getUrl()));
                                core.showTextToast("文件正在下载");
                            }
                        }
                        //打开其他
                        else {
                            if (!openFile(CdnUploadTask.getCachePath(main, info.getUrl()))) {
                                TaskDispatcher.push(new CdnDownloadTask(main, info.getUrl()));
                                core.showTextToast("文件正在下载");
                            }
                        }
                    }
                    else {
                        if (!openFile(CdnUploadTask.getCachePath(main, info.getUrl()))) {
                            TaskDispatcher.push(new CdnDownloadTask(main, info.getUrl()));
                            core.showTextToast("文件正在下载");
                        }
                    }
                    break;
                }
            }
        }
        else if (adapter instanceof PlaybackAdapter) {
            // Playback rows: delete asks first, naming the recording by the date and time in its
            // file name. Content plays the file.
            File file = (File) adapter.getItem(position);
            switch (view.getId()) {
            case R.id.btn_delete:
                String fileName = file.getName();
                AssistUtil.buildDialog(AssistUtil.newCompactTheme(main))
                        .setMessage(String.format("是否删除%s的会议录制？",
                                String.format("%s年%s月%s日 %s:%s",
                                        fileName.substring(0, 4),
                                        fileName.substring(4, 6),
                                        fileName.substring(6, 8),
                                        fileName.substring(9, 11),
                                        fileName.substring(11, 13)
                                )))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        // A file that is already missing also removes the row; a failed delete
                        // keeps it.
                        if (file != null && (!file.exists() || (file.isFile() && file.delete()))) {
                            adapter.remove(position);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
                break;
            case R.id.content:
                openVideo(file.getPath());
                break;
            }
        }
    }

    /**
     * Created on the first load that finds recordings.
     */
    private PlaybackAdapter mPlaybackAdapter;
    /**
     * Rows show the 1-based position and the file name read as 8 date digits, one skipped
     * character, then hour and minute. A name shorter than 13 characters makes substring throw.
     */
    private static class PlaybackAdapter extends BaseQuickAdapter<File, BaseViewHolder> {
        public PlaybackAdapter() {
            super(R.layout.item_live_playback);
        }
        @Override protected void convert(BaseViewHolder helper, File file) {
            String fileName = file.getName();
            helper.setText(R.id.tv_order, String.valueOf(helper.getAdapterPosition() + 1))
                    .setText(R.id.tv_item, String.format("%s年%s月%s日 %s:%s",
                            fileName.substring(0, 4),
                            fileName.substring(4, 6),
                            fileName.substring(6, 8),
                            fileName.substring(9, 11),
                            fileName.substring(11, 13)
                    ))
                    .addOnClickListener(R.id.btn_delete)
                    .addOnClickListener(R.id.content);
        }
    }

    /**
     * Only the edit page posts update-live when it closes, so the page that opened it can refresh.
     */
    @Override public void destroy() {
        if (isEdit) {
            main.setFreePost(true, null, "update-live");
        }
    }
}
