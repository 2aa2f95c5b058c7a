/*
 * Shows a calendar event page that either creates an event or loads an existing one by its eid. It
 * then lets the creator edit, invite, attach files and delete, and lets an invitee view, join the
 * call or leave. onLoad picks the mode: with no eid the editable layout is built at once;
 * otherwise the "loaded" message in onMessage requests the detail, and onEventDetail builds the
 * creator or invitee layout. Each server request goes through AjwxUtil under a task name whose
 * first part matches a public handler method below. isLock blocks a second request until that
 * handler clears it. Uploads chain through onUploadStart and onUploadEnd, and a self-posting run()
 * keeps the meeting banner's elapsed time current.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.CdnInfo;
import com.elleno.onetalk.fix.EasySwipeMenuLayout;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.chat.ActorInfo;
import com.elleno.onetalk.fix.chat.CalendarInviteeAdapter;
import com.elleno.onetalk.fix.chat.ChatConfig;
import com.elleno.onetalk.fix.cloud.CloudExplorerAdapter;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.ChatFileChooser;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.RtcSession;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.ButtonColor;
import com.elleno.view.ButtonDrawable;
import com.elleno.view.CoreFree;

import java.io.File;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The page is its own click, invitee-row, attachment-row and banner-timer listener, so every
 * callback below reads and writes the same fields.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AuxiCalendarPage implements AuxiPost, AuxiPort, CoreFree,
        View.OnClickListener, CalendarInviteeAdapter.Callbacks, BaseQuickAdapter.OnItemChildClickListener, Runnable {

    /**
     * Host activity; destroy sets it to null, which is why onUploadStart copies it into a local
     * and rechecks it.
     */
    private CoreActivity main;
    private FixCoreView core;

    private DatePicker mDatePicker;
    private TimePicker mTimePicker;

    private EditText mEtTitle;
    private EditText mEtLocation;
    private TextView mTvAlertAdvance;

    private CalendarInviteeAdapter mInviteeAdapter;//接收人列表
    private FileAttachAdapter mAttachAdapter;//附件列表
    /**
     * Null means create mode; a value means an existing event whose detail is fetched after the
     * page reports "loaded".
     */
    private String eid;
    private String mTitle;
    private String entry;
    private String partnerId;
    private String sendEntry;
    /**
     * Holds two different things: for a creator, the snapshot built by updateCreatorView and
     * compared in btn_modify; for an invitee with a link, that link URL, which the tv_title click
     * opens.
     */
    private String mOldData;
    private List<String> mAlertAdvanceList;
    /**
     * Minutes-in-advance value sent to the server; it is kept in step with the label in
     * mTvAlertAdvance.
     */
    private int alertAdvance;
    private int mOldAttachCount;

    private boolean sendChat;
    /**
     * Set before each request or upload run and cleared by its handler, so repeated taps cannot
     * start a second one while the first is pending.
     */
    private boolean isLock;
    /**
     * Set only after a successful create with an entry key, so destroy posts the shared result
     * back to the parent layer.
     */
    private boolean postDelay;
    private boolean isCreator;
    private boolean changedFlag;

    private PopupMenu mPopupMenu;
    /**
     * Folder or item the file chooser last returned; it is passed back on the next tv_add click so
     * the chooser can reopen there.
     */
    private Uri lastUri;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        // Only the parts that do not depend on the event detail are set up here; with an eid the
        // layout is chosen later in onEventDetail.
        AuxiModal modal = new AuxiModal(handle);
        this.main = modal.getMain();
        core = new FixCoreView(main);

        eid = data.optString("eid");
        // Create mode needs no server data, so the editable layout, pickers and attachment list
        // are built right away.
        if (eid == null) {//创建日程
            View view = modal.getScaledLayout(R.layout.auxi_calendar_page);
            core.setLinear((LinearLayout) view);
            initCreatorView();
            initAttachView(null);
        }
        core.setAgency(this);
        core.setQuickGestureMode(1);
        core.parent = modal.getParent();
        // These keys are read after the views are built; that is harmless because they are only
        // used when a click or a reply arrives.
        partnerId = data.optString("partnerId");
        entry = data.optString("entry");

        sendChat = data.optBoolean("sendChat");
        sendEntry = data.optString("sendEntry");
        changedFlag = data.optBoolean("changedFlag");
        return core;
    }

    /**
     * Walks the picker's view tree and gives every NumberPicker the same width with zero margins,
     * so the date and time wheels fit the configured picker width. Only LinearLayout children are
     * searched further; their padding is cleared after their own children are adjusted.
     */
    private void renderNumberPicker(ViewGroup group, int width) {
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = group.getChildAt(i);
            if (view instanceof NumberPicker) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                mlp.width = width;
                mlp.topMargin = 0;
                mlp.bottomMargin = 0;
                mlp.leftMargin = 0;
                mlp.rightMargin = 0;
            } else if (view instanceof LinearLayout) {
                renderNumberPicker((LinearLayout) view, width);
                view.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Wires the editable form shared by create mode and by a creator editing an existing event.
     * The new button is shown only in create mode.
     */
    private void initCreatorView() {
        mEtTitle = (EditText) core.findViewById(R.id.et_title);
        mEtLocation = (EditText) core.findViewById(R.id.et_location);
        mDatePicker = (DatePicker) core.findViewById(R.id.date_picker);
        mTimePicker = (TimePicker) core.findViewById(R.id.time_picker);
        View llAlertAdvance = core.findViewById(R.id.ll_alert_advance);
        mTvAlertAdvance = (TextView) core.findViewById(R.id.tv_alert_advance);
        Button btnNew = (Button) core.findViewById(R.id.btn_new);

        mTimePicker.setIs24HourView(true);
        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls the day over, so at 23:xx the proposed hour becomes 0. Only the hour
        // is set; the minute keeps the picker's own value.
        calendar.add(Calendar.HOUR_OF_DAY, 1);
        //设置新建的日程为当前小时数加1
        if (calendar.get(Calendar.HOUR_OF_DAY)
                != mTimePicker.getCurrentHour()) {
            mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        }

        int width = core.getResources().getDimensionPixelOffset(R.dimen.calendar_picker_width);
        renderNumberPicker(mDatePicker, width);
        renderNumberPicker(mTimePicker, width);

        // Index 4 of the alert arrays is the default for a new event; the value and its label are
        // taken from the same position so they agree.
        alertAdvance = ChatConfig.CALENDAR_ALERT_ADVANCE_VALUE[4];
        mTvAlertAdvance.setText(ChatConfig.CALENDAR_ALERT_ADVANCE[4]);

        llAlertAdvance.setOnClickListener(this);
        if (eid == null) {
            btnNew.setOnClickListener(this);
            AppUtil.setBackgroundDrawable(btnNew,
                    new ButtonDrawable(core.getResources().getDrawable(R.drawable.round_button_bg)));
        } else {
            btnNew.setVisibility(View.GONE);
        }
        ContextThemeWrapper wrapper = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
        mPopupMenu = new PopupMenu(wrapper, mTvAlertAdvance);
        // The popup lists the labels in array order, so a tapped item's position in this list is
        // also its position in the value array.
        mAlertAdvanceList = Arrays.asList(ChatConfig.CALENDAR_ALERT_ADVANCE);
        for (String at : mAlertAdvanceList) {
            mPopupMenu.getMenu().add(at);
        }
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                boolean result = false;
                // The index is looked up by the item's title and checked against the value array's
                // length, so a title not found, or a label with no matching value, leaves the
                // current choice unchanged and reports the click as not handled.
                int index = mAlertAdvanceList.indexOf(item.getTitle());
                if (index != -1 && index < ChatConfig.CALENDAR_ALERT_ADVANCE_VALUE.length) {
                    alertAdvance = ChatConfig.CALENDAR_ALERT_ADVANCE_VALUE[index];
                    mTvAlertAdvance.setText(ChatConfig.CALENDAR_ALERT_ADVANCE[index]);
                    result = true;
                }
                return result;
            }
        });
    }

    /**
     * Fills the editable form from the event detail and records mOldData as title, location,
     * begin, alertAdvance and each attachment cid, one per line. btn_modify rebuilds the same
     * string from the form to detect whether anything changed.
     */
    private void updateCreatorView(JsonModal data) {
        StringBuilder buffer = new StringBuilder();

        String meetingTitle = data.optString("title");
        buffer.append(meetingTitle).append("\n");
        mEtTitle.setText(meetingTitle);

        String meetingLocation = data.optString("location", "");
        buffer.append(meetingLocation).append("\n");
        mEtLocation.setText(meetingLocation);

        // The begin value is parsed as 14 digits, year to second. On a parse failure the error is
        // logged and the pickers keep the defaults from initCreatorView.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String beginDate = data.optString("begin");
        buffer.append(beginDate).append("\n");
        if (beginDate != null) {
            try {
                Date beginDate_ = dateFormat.parse(beginDate);
                // The calendar view and the spinner fields are both set, so either picker style
                // shows the event's day.
                mDatePicker.getCalendarView().setDate(beginDate_.getTime());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(beginDate_);
                mDatePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
            } catch (ParseException e) {
                Logger.t(AuxiCalendarPage.class.getSimpleName(), "date parse error", e);
            }
        }
        alertAdvance = data.optInt("alertAdvance");
        // The label is the first listed value that is at least the stored minutes. If no listed
        // value reaches it, the default label from initCreatorView stays. A negative value shows
        // the label at index 5.
        if (alertAdvance >= 0) {
            //提前时间转换为中文
            for (int i = 0; i < ChatConfig.CALENDAR_ALERT_ADVANCE_VALUE.length; i++) {
                if (ChatConfig.CALENDAR_ALERT_ADVANCE_VALUE[i] >= alertAdvance) {
                    mTvAlertAdvance.setText(ChatConfig.CALENDAR_ALERT_ADVANCE[i]);
                    break;
                }
            }
        } else {
            //不提醒
            mTvAlertAdvance.setText(ChatConfig.CALENDAR_ALERT_ADVANCE[5]);
        }
        buffer.append(alertAdvance);

        // asModal and ofModal move data's cursor down and each pop moves it back up, so the pops
        // must pair with the successful descents. Otherwise initInviterView and initAttachView,
        // which read the same detail afterwards, would start at the wrong level.
        JsonModal extras = data.asModal("extras");
        if (extras != null) {
            JsonModal files = data.asModal("files");
            if (files != null) {
                // After descending into files, length counts the attachment entries, and each cid
                // is appended in list order. Reordering or removing attachments therefore also
                // counts as a change.
                int len = data.length();
                for (int i = 0; i < len; i++) {
                    data.ofModal(i);
                    buffer.append("\n").append(data.optString("cid"));
                    data.pop();
                }
                data.pop();
            }
            data.pop();
        }

        mOldData = buffer.toString();
    }

    /**
     * Builds the invitee list and the bottom buttons for both the creator and the invitee layouts.
     * Only a creator gets modify and invite actions, and the adapter is told whether rows can be
     * deleted.
     */
    private void initInviterView(JsonModal detail, String uid) {
        RecyclerView rvInvitees = (RecyclerView) core.findViewById(R.id.rv_invitees);
        View llInvitePartner = core.findViewById(R.id.ll_invite_partner);
        Button btnDelete = (Button) core.findViewById(R.id.btn_delete);
        Button btnModify = (Button) core.findViewById(R.id.btn_modify);
        View ivCall = core.findViewById(R.id.iv_call);

        ivCall.setOnClickListener(this);
        if (isCreator) {
            btnModify.setOnClickListener(this);//修改
            AppUtil.setBackgroundDrawable(btnModify, new ButtonDrawable(core.main.getResDrawable(R.drawable.round_button_bg)));
            llInvitePartner.setOnClickListener(this);
            AppUtil.setBackgroundDrawable(llInvitePartner, new ButtonColor());
        } else {
            btnModify.setVisibility(View.GONE);
            llInvitePartner.setVisibility(View.GONE);
        }

        rvInvitees.setNestedScrollingEnabled(false);
        rvInvitees.setHasFixedSize(true);
        rvInvitees.setLayoutManager(new LinearLayoutManager(main));
        rvInvitees.addItemDecoration(new ItemDividerDecoration(main, DividerItemDecoration.VERTICAL));
        ((SimpleItemAnimator) rvInvitees.getItemAnimator()).setSupportsChangeAnimations(false);
        mInviteeAdapter = new CalendarInviteeAdapter(isCreator, this);

        List<ActorInfo> dataList = new ArrayList<>();
        // isActor starts true only for a non-creator and becomes false once the user's uid is
        // found among the actors. It ends true only for an invitee no longer on the list.
        boolean isActor = !isCreator;
        JsonModal actor = detail.asModal("actor");
        if (actor != null) {
            // The actor entries are converted one by one into ActorInfo with the same cursor
            // pairing as elsewhere, and the closing pop returns to the event level for
            // initAttachView.
            int len = detail.length();
            for (int i = 0; i < len; i++) {
                detail.ofModal(i);
                ActorInfo info = detail.toClass(ActorInfo.class);
                dataList.add(info);
                detail.pop();
                if (isActor && uid.equals(info.getActorId())) {
                    isActor = false;
                }
            }
            detail.pop();
        }
        // With one actor the list holds only a single person, so the invitee section stays hidden
        // unless there are at least two.
        if (dataList.size() > 1) {
            core.findViewById(R.id.invitees).setVisibility(View.VISIBLE);
        }
        mInviteeAdapter.setData(dataList);
        rvInvitees.setAdapter(mInviteeAdapter);

        // A user who has left sees a notice on the delete button, and no listener is attached to
        // it.
        if (isActor) {
            btnDelete.setText("您已退出该日程");
        } else {
            btnDelete.setOnClickListener(this);
            AppUtil.setBackgroundDrawable(btnDelete, new ButtonDrawable(core.main.getResDrawable(R.drawable.round_button_bg_gray)));
        }
    }

    /**
     * Fills the invitee's read-only layout. When the detail carries a non-empty url, the plain
     * title is swapped for a clickable link title, and the url is kept in mOldData for onClick.
     */
    private void initActorView(JsonModal data) {
        TextView tvTitle = (TextView) core.findViewById(R.id.tv_title);
        TextView tvDate = (TextView) core.findViewById(R.id.tv_date);
        TextView tvTime = (TextView) core.findViewById(R.id.tv_time);
        TextView tvAlertAdvance = (TextView) core.findViewById(R.id.tv_alert_advance);
        TextView tvLocation = (TextView) core.findViewById(R.id.tv_location);
        String url = data.optString("url");
        if (!TextUtils.isEmpty(url)) {
            ViewGroup group = (ViewGroup) tvTitle.getParent();
            // The link layout is inserted at the old title's index, which pushes the old title to
            // index + 1 where it is removed. tv_title is then looked up again so the new view gets
            // the text and the click listener.
            int index = group.indexOfChild(tvTitle);
            View view = core.getScaledLayout(R.layout.content_calendar_link);
            group.addView(view, index);
            group.removeViewAt(index + 1);
            tvTitle = (TextView) group.findViewById(R.id.tv_title);
            tvTitle.setOnClickListener(this);
            mOldData = url;
        }
        tvTitle.setText(data.optString("title"));

        String date = data.optString("begin");
        // Only a 14-character begin value is shown. Characters 0-4, 4-6 and 6-8 give year, month
        // and day, and 8-10 and 10-12 give hour and minute; the seconds are not shown. Any other
        // length leaves both fields unchanged.
        if (date.length() == 14) {
            tvDate.setText(String.format("%s年%s月%s日", date.substring(0, 4),
                    date.substring(4, 6), date.substring(6, 8)));
            tvTime.setText(String.format("%s:%s", date.substring(8, 10), date.substring(10, 12)));
        }

        int alert = data.optInt("alertAdvance");
        // alert is set to -1 after a matching label is found. Since this branch runs only for
        // alert >= 0, -1 cannot be a real value, and the raw-minutes text is shown only when no
        // listed value reaches the stored one. For example, 90 larger than every listed value
        // shows "(提前90分钟提醒)".
        if (alert >= 0) {
            for (int i = 0; i < ChatConfig.CALENDAR_ALERT_ADVANCE_VALUE.length; i++) {
                if (ChatConfig.CALENDAR_ALERT_ADVANCE_VALUE[i] >= alert) {
                    tvAlertAdvance.setText("(" + ChatConfig.CALENDAR_ALERT_ADVANCE[i] + "提醒)");
                    alert = -1;
                    break;
                }
            }
            if (alert != -1) {
                tvAlertAdvance.setText("(提前" + alert + "分钟提醒)");
            }
        } else {
            tvAlertAdvance.setText("(不提醒)");
        }

        String location = data.optString("location");
        // The location row stays hidden when the location is empty.
        if (!TextUtils.isEmpty(location)) {
            tvLocation.setText("地点：" + location);
            ((View) tvLocation.getParent()).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化附件视图
     */
    private void initAttachView(@Nullable JsonModal detail) {
        // Attachments can be added only while creating, or by the creator of an existing event;
        // the same condition enables swipe-to-delete in the adapter.
        if (!isCreator && eid != null) {
            core.findViewById(R.id.tv_add).setVisibility(View.GONE);
        } else {
            core.findViewById(R.id.tv_add).setOnClickListener(this);
        }
        RecyclerView rvAttach = (RecyclerView) core.findViewById(R.id.rv_attach);
        rvAttach.setLayoutManager(new LinearLayoutManager(main));
        rvAttach.addItemDecoration(new ItemDividerDecoration(main, DividerItemDecoration.VERTICAL));
        rvAttach.setNestedScrollingEnabled(false);
        rvAttach.setHasFixedSize(true);

        List<CdnInfo> dataList = new ArrayList<>();
        // The list is filled before setAdapter runs, so the first layout already shows the stored
        // attachments.
        mAttachAdapter = new FileAttachAdapter(dataList, isCreator || eid == null);
        mAttachAdapter.setOnItemChildClickListener(this);

        if (detail != null) {
            JsonModal extras = detail.asModal("extras");
            if (extras != null) {
                JsonModal files = detail.asModal("files");
                if (files != null) {
                    int len = detail.length();
                    // mOldAttachCount records how many attachments the server returned.
                    mOldAttachCount = len;
                    for (int i = 0; i < len; i++) {
                        detail.ofModal(i);
                        dataList.add(detail.toClass(CdnInfo.class));
                        detail.pop();
                    }
                    detail.pop();
                }
                detail.pop();
            }
        }
        rvAttach.setAdapter(mAttachAdapter);
    }

    /**
     * Shown when the detail request returns null, which this page treats as a deleted event.
     */
    private void initInvalidView() {
        View view = core.getScaledLayout(R.layout.auxi_calendar_result_page);
        core.addView(view);
        ((TextView) core.findViewById(R.id.tv_title)).setText("该日程已被删除");
    }

    @Override
    public void destroy() {
        // Stops the banner timer, which would otherwise keep reposting run() after the page is
        // gone.
        TaskDispatcher.removeCallbacks(this);
        // The create result was shared under entry in onCreateEvent; posting here, as the page is
        // torn down, hands it to the parent layer.
        if (postDelay) {
            AuxiModal.postToLayer(main.parent, null, entry);
        }
        main = null;
    }

    @Override
    public void onMessage(View src, String event, String data) {
        // The data argument carries the message kind and event carries its payload. "loaded"
        // starts the detail request only for an existing event.
        if (TextUtils.equals(data, "loaded")) {//装载
            if (eid != null) {
                isLock = true;
                JsonModal jsonModal = new JsonModal(false);
                jsonModal.put("eid", eid);
                AjwxUtil.runAjwxTask(main, "onEventDetail@notice.event", jsonModal, this);
            }
        } else if (TextUtils.equals(data, "select_user")) {//选择人
            if (!TextUtils.isEmpty(event)) {
                // The payload is tab-separated pairs of fields, each turned into one ActorInfo.
                // With four fields two users are added; an odd trailing field is ignored. They go
                // to the adapter's edit list, which btn_modify sends as new invitations.
                String[] arrays = event.split("\t");
                List<ActorInfo> users = new ArrayList<>();
                for (int i = 1; i < arrays.length; i += 2) {
                    users.add(new ActorInfo(arrays[i - 1], arrays[i], 0));
                }
                mInviteeAdapter.addEditData(users);
                core.findViewById(R.id.invitees).setVisibility(View.VISIBLE);
            }

        } else if (TextUtils.equals(data, "cdn_download")) {//下载文件
            if (TextUtils.isEmpty(event)) {
                core.showTextToast("文件下载失败");
            } else {
                openFile(event);
            }

        } else if (TextUtils.equals(data, "file_charles")) {
            // An empty payload clears lastUri. Otherwise the first field is the chooser location,
            // where "/" means none, and every further field is a file path to upload.
            if (TextUtils.isEmpty(event)) {
                lastUri = null;
            } else {
                String[] files = event.split("\t");
                lastUri = files[0].equals("/") ? null : Uri.parse(files[0]);
                if (files.length > 1) {
                    isLock = true;
                    // The upload chain starts at index 1 because index 0 is the chooser location.
                    // The toast shows file 1 of files.length - 1.
                    TaskDispatcher.push(new TaskSafeRef(this,
                            "onUploadStart", new Class[]{String[].class, int.class},
                            new Object[]{files, 1},
                            "onUploadEnd", new Class[]{String[].class, int.class, Object.class}));
                    CommonUtil.toast(main.getString(R.string.uploading_multi,
                            1, files.length - 1));
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Only an http link is opened, and only for an existing event. The {uid} and {eid}
            // placeholders are filled with the current user and this event before the web app
            // opens.
            case R.id.tv_title: {
                //打开链接
                if (mOldData != null && mOldData.startsWith("http") && eid != null) {
                    CoreInfo coreInfo = (CoreInfo) main.getSetting();
                    String uid = coreInfo.getUid();
                    String url = mOldData.replace("{uid}", uid);
                    url = url.replace("{eid}", eid);
                    FixUtil.openWebApp(core, url, null, false);
                }
                break;
            }
            case R.id.ll_alert_advance: {
                //提醒
                mPopupMenu.show();
                break;
            }
            case R.id.btn_new: {
                //新建
                if (!isLock) {
                    mTitle = mEtTitle.getText().toString();
                    if (TextUtils.isEmpty(mTitle)) {
                        core.showTextToast("标题不能为空");
                    } else {
                        // DatePicker months start at 0, hence getMonth() + 1. The begin value has
                        // fourteen digits, year to second, with the seconds fixed at 00, the same
                        // format updateCreatorView parses.
                        String meetingDatTime = String.format(Locale.US, "%04d%02d%02d%02d%02d00",
                                mDatePicker.getYear(), mDatePicker.getMonth() + 1, mDatePicker.getDayOfMonth(),
                                mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
                        isLock = true;
                        String meetingLocation = mEtLocation.getText().toString();
                        JsonModal jsonModal = new JsonModal(false);
                        jsonModal.put("begin", meetingDatTime);
                        jsonModal.put("title", mTitle);
                        jsonModal.put("location", meetingLocation);
                        jsonModal.put("alertAdvance", alertAdvance);
                        // partnerId from the page data is sent as the invitees of a new event.
                        jsonModal.put("invitees", partnerId);
                        jsonModal.put("ackType", 2);
                        // The nested params object gets an extras.files entry only when at least
                        // one attachment has been added; the two pops close extras and params in
                        // order.
                        jsonModal.push("params", false);
                        if (!mAttachAdapter.getData().isEmpty()) {
                            jsonModal.push("extras", false);
                            jsonModal.put("files", mAttachAdapter.getData());
                            jsonModal.pop();
                        }
                        jsonModal.pop();
                        AjwxUtil.runAjwxTask(main, "onCreateEvent@notice.createEvent", jsonModal, this);
                    }
                }
                break;

            }
            case R.id.tv_add: {
                // The chooser reports back through the "file_charles" branch of onMessage, which
                // starts the upload chain.
                ChatFileChooser.charles(main,
                        10, lastUri);
                break;
            }
            case R.id.ll_invite_partner: {
                //邀请参与人
                selectUser();
                break;
            }
            case R.id.iv_call:
            case R.id.btn_join: {
                // A call starts only when no other request is pending and no RTC talk is already
                // running. isLock is cleared in onCall whether or not it succeeds.
                if (!isLock && !RtcUtil.isTalking()) {
                    //rtc
                    isLock = true;
                    JsonModal jsonModal = new JsonModal(false);
                    // The first character of the RTC module name is dropped before it is used as
                    // the preferModule value.
                    jsonModal.put("sid", eid + "?preferModule=" + RtcUtil.getRtcModule().substring(1));
                    jsonModal.put("app", "conf");
                    jsonModal.put("appsid", eid);
                    AjwxUtil.runAjwxTask(main, "onCall@notice.meeting", jsonModal, this);
                }
                break;
            }
            case R.id.btn_delete: {

                if (!isLock) {
                    isLock = true;
                    JsonModal jsonModal = new JsonModal(false);
                    jsonModal.put("eid", eid);
                    AjwxUtil.runAjwxTask(main, "onDeleteEvent@notice.deleteEvent", jsonModal, this);
                }
                break;
            }
            case R.id.btn_modify: {

                // Rebuilds the snapshot in the same line order as updateCreatorView. An equal
                // string means the event fields are unchanged, so only new invitees, if any, need
                // sending.
                if (!isLock) {
                    mTitle = mEtTitle.getText().toString();
                    if (TextUtils.isEmpty(mTitle)) {
                        core.showTextToast("标题不能为空");
                    } else {
                        String beginTime = String.format(Locale.US, "%04d%02d%02d%02d%02d00",
                                mDatePicker.getYear(), mDatePicker.getMonth() + 1, mDatePicker.getDayOfMonth(),
                                mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());

                        String location = mEtLocation.getText().toString();
                        StringBuilder buffer = new StringBuilder();
                        buffer.append(mTitle).append("\n");
                        buffer.append(location).append("\n");
                        buffer.append(beginTime).append("\n");
                        buffer.append(alertAdvance);
                        List<CdnInfo> files = mAttachAdapter.getData();
                        if (!files.isEmpty()) {
                            for (CdnInfo info : files) {
                                buffer.append("\n").append(info.getCid());
                            }
                        }
                        boolean equal = buffer.toString().equals(mOldData);
                        List<ActorInfo> editData = mInviteeAdapter.getEditData();
                        if (equal && editData.isEmpty()) {
                            core.showTextToast("日程没有改变");
                        } else {
                            isLock = true;
                            JsonModal jsonModal = new JsonModal(false);
                            // Event fields are sent only when the snapshot differs. Invitations
                            // are sent only when users were added. Both can go in one request, and
                            // the request is skipped with a toast when neither applies.
                            if (!equal) {
                                jsonModal.put("eid", eid);
                                jsonModal.put("begin", beginTime);
                                jsonModal.put("title", mTitle);
                                jsonModal.put("location", location);
                                jsonModal.put("alertAdvance", alertAdvance);
                                jsonModal.push("extras", false);
                                if (!mAttachAdapter.getData().isEmpty()) {
                                    jsonModal.put("files", mAttachAdapter.getData().toArray());
                                }
                                jsonModal.pop();
                            }
                            if (editData.size() > 0) {
                                List<String> invitees = new ArrayList<>();
                                for (ActorInfo info : editData) {
                                    invitees.add(info.getActorId());
                                }
                                jsonModal.push("invitation", false);
                                jsonModal.put("invitees", TextUtils.join(",", invitees));
                                jsonModal.put("eid", eid);
                                jsonModal.pop();
                            }
                            AjwxUtil.runAjwxTask(main, "onModifyEvent@notice.modifyEvent", jsonModal, this);
                        }
                    }
                }
                break;
            }
        }//switch
    }

    /**
     * Hands the select-user web page the ids of both the stored and the newly added invitees, so
     * it can mark them as already chosen. The selection returns through the "select_user" branch
     * of onMessage.
     */
    private void selectUser() {
        JsonModal jsonMember = new JsonModal(false);
        jsonMember.put("mode", 2);
        jsonMember.put("entry", "select_user");
        jsonMember.push("members", true);
        List<ActorInfo> dataList = mInviteeAdapter.getData();
        for (ActorInfo member : dataList) {
            jsonMember.put(member.getActorId());
        }
        dataList = mInviteeAdapter.getEditData();
        for (ActorInfo member : dataList) {
            jsonMember.put(member.getActorId());
        }
        jsonMember.pop();
        main.setShared("select_user", jsonMember);
        FixUtil.openWebPage(core, "select-user-d.html", "选择好友", null);
    }

    /**
     * 日程详情
     */
    public void onEventDetail(Object result) {
        // meetingStatus is taken out of the detail before any view reads it, and its presence
        // alone decides whether the ongoing-meeting banner is shown.
        if (result != null) {
            JsonModal detail = (JsonModal) result;
            JsonModal meetingStatus = (JsonModal) detail.remove("meetingStatus");
            CoreInfo coreInfo = (CoreInfo) main.getSetting();
            String uid = coreInfo.getUid();
            // The user is the creator only when the detail's initiator equals their uid; this flag
            // then drives layout, buttons and attachment permissions.
            isCreator = TextUtils.equals(detail.optString("initiator"), uid);

            View view;
            if (isCreator) {
                view = core.getScaledLayout(R.layout.auxi_calendar_page);//创建者
                core.setLinear((LinearLayout) view);
                initCreatorView();
                updateCreatorView(detail);
                // The stub is inflated here, after the creator form is filled and before
                // initInviterView and initAttachView search the page for their views.
                ViewStub vs_inviter = (ViewStub) core.findViewById(R.id.vs_inviter);
                vs_inviter.inflate();
            } else {
                view = core.getScaledLayout(R.layout.auxi_calendar_actor_page);//参与者
                core.setLinear((LinearLayout) view);
                initActorView(detail);
            }
            // Both layouts then share the invitee and attachment setup, which reads the same
            // detail after updateCreatorView or initActorView has returned its cursor to the event
            // level.
            initInviterView(detail, uid);
            initAttachView(detail);
            if (meetingStatus != null) {
                mMeetingCreated = meetingStatus.optLong("created");
                mMeetingInviterTitle = meetingStatus.optString("inviterTitle");
                showTopMeetingHintView();
            }
        } else {
            initInvalidView();
        }
        // Cleared in both branches, ending the lock set when the detail request was sent.
        isLock = false;
    }

    /**
     * 创建日程
     */
    public void onCreateEvent(Object result) {
        // A null result counts as a network failure and unlocks the form so the user can retry.
        if (result != null) {
            if (entry != null) {
                JsonModal modal = (JsonModal) result;
                // The title typed by the user is added to the server reply before it is shared
                // under entry, and destroy later posts that entry to the parent layer.
                modal.put("title", mTitle);
                main.setShared(entry, modal);
                postDelay = true;
            } else if (changedFlag) {
                main.setShared("recent_changed", Boolean.TRUE);
            }
            main.finish();
        } else {
            core.showTextToast(R.string.error_network);
            isLock = false;
        }
    }

    public void onDeleteEvent(Object result) {
        // The delete reply is an Integer where 0 means success. A null or non-zero reply shows the
        // network error and unlocks.
        if (result != null && ((Integer) result) == 0) {
            core.showTextToast("日程已删除");
            if (sendEntry != null) {
                // With a sendEntry the parent is notified on resume; otherwise changedFlag only
                // marks the recent list as changed.
                AuxiModal.postOnResume(main.parent, null, sendEntry);
            } else if (changedFlag) {
                main.setShared("recent_changed", Boolean.TRUE);
            }
            main.finish();
        } else {
            core.showTextToast(R.string.error_network);
            isLock = false;
        }
    }

    /**
     * Builds a type-6 chat message carrying the event title and its eid. A new object is built for
     * each recipient in onModifyEvent.
     */
    private JsonModal createCalendarChat() {
        JsonModal msg = new JsonModal(false);
        msg.put("ctype", 6);
        msg.put("content", mTitle);
        msg.push("extras", false);
        msg.put("eid", eid);
        msg.pop();
        return msg;
    }

    public void onModifyEvent(Object result) {
        if (result != null && ((Integer) result) == 0) {
            core.showTextToast("日程已修改");
            // With sendChat, a chat message goes only to the users newly invited in this edit; in
            // that case the recent_changed flag is not set.
            if (sendChat) {
                List<ActorInfo> inviteeEdits = mInviteeAdapter.getEditData();
                if (inviteeEdits.size() > 0) {
                    int len = inviteeEdits.size();
                    for (int i = 0; i < len; i++) {
                        ChatHandler.sendToUser(main, inviteeEdits.get(i).getActorId(),
                                createCalendarChat());
                    }
                }
            } else if (changedFlag) {
                main.setShared("recent_changed", Boolean.TRUE);
            }
            main.finish();
        } else {
            core.showTextToast(R.string.error_network);
            isLock = false;
        }
    }

    /**
     * Server creation time of the ongoing meeting; the banner subtracts it from the current time
     * in milliseconds to show how long the meeting has run.
     */
    private long mMeetingCreated;
    private String mMeetingInviterTitle;
    private View mTopMeetingHintView;

    /**
     * Hides the banner, removes the scroll view's top offset and stops the one-second timer;
     * called once a call has opened.
     */
    private void hideTopMeetingHintView() {
        if (mTopMeetingHintView != null) {
            mTopMeetingHintView.setVisibility(View.GONE);
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) core.getScroll().getLayoutParams();
        params.topMargin = 0;
        core.getScroll().setLayoutParams(params);
        TaskDispatcher.removeCallbacks(this);

    }

    /**
     * Reuses the banner if it is already in the page, otherwise inflates it and wires its join
     * button to the same handler as the call icon. The scroll view is pushed down by one cell
     * height so the banner does not cover the content.
     */
    private void showTopMeetingHintView() {
        mTopMeetingHintView = core.findViewById(R.id.top_meeting_hint);
        if (mTopMeetingHintView == null) {
            mTopMeetingHintView = core.getScaledLayout(R.layout.content_meeting_status, core);
            core.addView(mTopMeetingHintView);
            mTopMeetingHintView.findViewById(R.id.btn_join).setOnClickListener(this);
        } else {
            mTopMeetingHintView.setVisibility(View.VISIBLE);
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) core.getScroll().getLayoutParams();
        params.topMargin = core.getResources().getDimensionPixelOffset(R.dimen.page_content_cell_height);
        core.getScroll().setLayoutParams(params);
        updateTopMeetingHint();
    }

    private void updateTopMeetingHint() {
        // Each update shows the elapsed time and posts this page again for one second later; run()
        // calls back here, so the loop continues until removeCallbacks in hideTopMeetingHintView
        // or destroy.
        String text = String.format("%s发起了会议,进行中(%s)", mMeetingInviterTitle, stringForTime((int) (System.currentTimeMillis() - mMeetingCreated)));
        TextView tvHint = (TextView) mTopMeetingHintView.findViewById(R.id.tv_hint);
        tvHint.setText(text);
        TaskDispatcher.post(this, 1000L);
    }

    /**
     * Formats milliseconds as m:ss with two-digit minutes, or h:mm:ss once an hour has passed. For
     * example, 3725000 ms is 3725 s, giving "1:02:05", and 65000 ms gives "01:05".
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        return hours > 0 ? String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    public void onCall(Object result) {
        if (result != null) {
            JsonModal jsonModal = (JsonModal) result;
            // On success the RTC session opens and the banner is hidden, since the user has now
            // joined.
            RtcSession.open(main, jsonModal, true);
            hideTopMeetingHintView();
        } else {
            core.showTextToast(R.string.error_network);
        }
        isLock = false;
    }

    @Override
    public void onPersonClick(String uid) {
        FixUtil.openPerson(core, uid, true, false);
    }

    @Override
    public void onInviteeDelete(int position) {
        // The adapter removes the row at this position.
        mInviteeAdapter.removeData(position);
    }

    /**
     * Returns true whenever the file exists, even if no app can open it. Callers therefore start a
     * download only when the cached file is missing, not when opening fails.
     */
    private boolean openFile(String path) {
        boolean result = false;
        File file = new File(path);
        if (file.exists()) {
            result = true;
            try {
                AppUtil.openBrowser(main, "file://" + file.getAbsolutePath(),
                        URLConnection.guessContentTypeFromName(file.getName()));
            } catch (Exception e) {
                core.showTextToast("找不到打开此文件的应用");
            }
        }
        return result;
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        CdnInfo info = (CdnInfo) adapter.getItem(position);
        if (info != null) {
            switch (view.getId()) {
                case R.id.content: {
                    // A tap on a row opens the cached copy of its URL if present; otherwise a
                    // download task is queued and the user is told it has started.
                    if (!openFile(CdnUploadTask.getCachePath(main, info.getUrl()))) {
                        TaskDispatcher.push(new CdnDownloadTask(main, info.getUrl()));
                        core.showTextToast("文件正在下载");
                    }
                    break;
                }
                case R.id.btn_delete: {
                    // Removing an attachment here changes the cid list that btn_modify compares
                    // against the snapshot.
                    adapter.remove(position);
                    break;
                }
            }
        }
    }

    @Override
    public void run() {
        updateTopMeetingHint();
    }

    /**
     * Handles one file of the chain. It hashes the file, asks the CDN for an entry with that
     * uppercase SHA-1 digest, and uploads the file by POST only when the lookup returns nothing.
     * The returned array matches onUploadEnd's parameters: files, the next index (or -1 on
     * failure) and the reply.
     */
    public Object onUploadStart(String[] files, int index) {
        Object[] input = null;
        File file = new File(files[index]);
        String sha1 = AssistUtil.toSHA1(file);
        if (sha1 == null) {
            input = new Object[]{files, -1, null};
        } else {
            // main is copied because destroy can set it to null while this runs. A page already
            // gone makes the method return null instead of a result.
            CoreActivity activity = main;
            if (activity == null) {
                return null;
            }
            JsonModal jsonModal = activity.getMainHttp().reqModal("cdn",
                    new String[]{"digest", sha1.toUpperCase()}, null);
            if (jsonModal == null) {
                //文件上传
                jsonModal = activity.getMainHttp().reqModal("cdn",
                        new String[]{"digest", sha1.toUpperCase()},
                        new NetReqBody("POST", file,
                                URLConnection.guessContentTypeFromName(file.getName())));
            }
            // If main became null during the network calls, input stays null and no result is
            // returned.
            if (main != null) {
                if (jsonModal != null && jsonModal instanceof JsonModal) {
                    input = new Object[]{files, index + 1, jsonModal};
                } else {
                    input = new Object[]{files, -1, jsonModal};
                }
            }
        }
        return input;
    }

    /**
     * Uses index - 1 because onUploadStart already advanced it. For files {location, "/a/b.pdf",
     * "/c/d.png"} the first call names "b.pdf", sees 2 < 3 and returns {files, 2}. The next call
     * adds "d.png", reaches 3 and shows success. A -1 index ends the chain with an error toast.
     */
    public Object onUploadEnd(String[] files, int index, Object result) {
        Object[] input = null;
        if (index == -1) {
            CommonUtil.toast(R.string.uploading_error);
            isLock = false;
        } else {
            JsonModal modal = (JsonModal) result;
            CdnInfo fileInfo = modal.toClass(CdnInfo.class);
            // The attachment title is the text after the last "/" of the uploaded path, or the
            // whole path when there is none.
            int lastIndexOf = files[index - 1].lastIndexOf("/");
            String fileName = files[index - 1].substring(lastIndexOf + 1);
            fileInfo.setTitle(fileName);
            mAttachAdapter.addData(fileInfo);
            // The returned {files, index} matches onUploadStart's parameters for the next file; a
            // null return, at the end or after an error, comes with isLock cleared.
            if (index < files.length) {
                CommonUtil.toast(main.getString(R.string.uploading_multi, index, files.length - 1));
                input = new Object[]{files, index};
            } else {
                CommonUtil.toast("上传成功");
                isLock = false;
            }
        }
        return input;
    }

    /**
     * Lists attachments with title and readable size, and reports taps on the row body and on its
     * delete button to the page's onItemChildClick.
     */
    public static class FileAttachAdapter extends BaseQuickAdapter<CdnInfo, BaseViewHolder> {

        private boolean enableDelete;

        FileAttachAdapter(@Nullable List<CdnInfo> data, boolean delete) {
            super(R.layout.item_calendar_file_attach, data);
            enableDelete = delete;
        }

        @Override
        protected void convert(final BaseViewHolder helper, final CdnInfo item) {
            helper.setText(R.id.tv_title, item.getTitle())
                    .setText(R.id.tv_size, CloudExplorerAdapter.convertStorage(item.getSize()))
                    .addOnClickListener(R.id.content)
                    .addOnClickListener(R.id.btn_delete);
            EasySwipeMenuLayout menuLayout = (EasySwipeMenuLayout) helper.itemView;
            // Left swipe reveals the delete button, so it is allowed only when the page permits
            // removing attachments.
            menuLayout.setCanLeftSwipe(enableDelete);
        }

        @Override
        public void addData(@NonNull CdnInfo data) {
            // Appends to the adapter's list and refreshes every row, keeping the list in the same
            // order the snapshot in btn_modify reads it.
            mData.add(data);
            notifyDataSetChanged();
        }
    }


}
