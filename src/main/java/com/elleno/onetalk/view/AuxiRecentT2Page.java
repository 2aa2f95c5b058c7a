/*
 * Builds a form page for creating a scheduled event with a title, a start time, an alert lead
 * time, invitees and file attachments. onLoad inflates the layout and routes every click to
 * onClick, which opens a date dialog, a popup menu, a user picker page or a file chooser. Picker
 * results come back through the dialog callback, the menu listener and onMessage. Attachments
 * upload one file per step through the onUploadStart/onUploadEnd pair and collect in mAttaches.
 * createEvent validates the fields and sends everything to notice.createEvent, and onCreateEvent
 * handles the reply. The shared isLock flag makes createEvent return early while an upload batch
 * or a create request is pending, and onLoad must run first because it sets main, mEtTitle and
 * both lists.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.net.Uri;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.codbking.widget.DatePickDialog;
import com.codbking.widget.OnSureLisener;
import com.codbking.widget.bean.DateType;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.CdnInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.chat.ActorInfo;
import com.elleno.onetalk.fix.chat.ChatConfig;
import com.elleno.onetalk.util.AdjustResize;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.ChatFileChooser;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.OnSizeEvent;

import java.io.File;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AuxiRecentT2Page implements AuxiPort, AuxiPost, OnSizeEvent, CoreFree, View.OnClickListener {

    /**
     * Set when an upload batch starts or a create request is sent. It is cleared on an upload
     * error, after the last file of a batch, or when the create request fails.
     */
    private boolean isLock;
    /**
     * First tab-separated field of the last file chooser reply, handed back to
     * ChatFileChooser.charles on the next attach click. It is null when nothing was chosen or the
     * field is "/".
     */
    private Uri lastUri;

    private AuxiModal modal;
    private CoreActivity main;
    /**
     * Shared key read from the load data; on a successful create it is set to Boolean.TRUE when
     * non-null.
     */
    private String entry;

    /**
     * Chosen start time as 14 digits in yyyyMMddHHmmss order, or null when none is chosen.
     */
    private String mDate;
    /**
     * Alert lead time in minutes taken from CALENDAR_ALERT_ADVANCE_VALUE; a negative value means
     * no alert, and -1 is the starting state.
     */
    private int alertAdvance = -1;
    /**
     * Menu titles, whose positions index into CALENDAR_ALERT_ADVANCE_VALUE.
     */
    private List<String> mAlertAdvanceList;

    private List<ActorInfo> mInvitees;

    /**
     * Upload results, one per file, sent under params.extras.files.
     */
    private List<CdnInfo> mAttaches;

    private PopupMenu mPopupMenu;

    private EditText mEtTitle;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new AuxiModal(handle);
        main = modal.getMain();
        entry = data.optString("entry");

        View view = modal.getScaledLayout(R.layout.auxi_recent_meet);
        if (view instanceof AuxiLayout) {
            ((AuxiLayout) view).setAgency(this);
            // destroy resets this shadow to 0.
            main.baseLayout.setTintShadow(main.getResColor(R.color.alert_shadow));
        }

        // The container id lets onClick treat a tap outside the form as closing the page.
        view.setId(R.id.container);
        view.setOnClickListener(this);
        ((ViewGroup) view).getChildAt(0).setOnClickListener(this); // dummy
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.ll_date).setOnClickListener(this);
        view.findViewById(R.id.ll_alert_advance).setOnClickListener(this);
        view.findViewById(R.id.ll_attach).setOnClickListener(this);
        view.findViewById(R.id.ll_invite_partner).setOnClickListener(this);

        mEtTitle = (EditText) view.findViewById(R.id.et_title);

        // Both lists are created here once; onMessage, createEvent and onUploadEnd assume they are
        // non-null.
        mInvitees = new ArrayList<>();
        mAttaches = new ArrayList<>();

        return view;
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the title field's window token, so it hides the keyboard no matter which view was
        // tapped.
        imm.hideSoftInputFromWindow(mEtTitle.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        // Runs before every dispatch so no picker opens with the keyboard still up.
        hideSoftInput();
        switch (v.getId()) {
            case R.id.container:
                main.finish();
                break;
            case R.id.ll_alert_advance:
                openAlert(v);
                break;
            case R.id.btn_ok:
                createEvent();
                break;
            case R.id.btn_cancel:
                main.finish();
                break;
            case R.id.ll_attach:
                // The chooser is passed request code 10 and the last location; its reply is
                // handled in onMessage under target file_charles.
                ChatFileChooser.charles(main, 10, lastUri);
                break;
            case R.id.ll_date:
                openDate();
                break;
            case R.id.ll_invite_partner:
                selectUser();
                break;
        }
    }

    /**
     * Stores a request under the shared key select_user, with mode 2 and a members array that
     * holds the current user's uid, then opens the picker page. The picked users are handled in
     * onMessage under that same target.
     */
    private void selectUser() {
        JsonModal modal = new JsonModal(false);
        modal.put("mode", 2);
        modal.put("entry", "select_user");
        modal.push("members", true);
        CoreInfo coreInfo = (CoreInfo) main.getSetting();
        modal.put(coreInfo.getUid());
        // pop closes the members array opened by push; without it later puts would land inside the
        // array.
        modal.pop();
        main.setShared("select_user", modal);

        FixUtil.openWebPage(this.modal.getParent(), "select-user-d.html", "选择好友", null);
    }

    private void showDatePickDialog(Date date) {
        DatePickDialog dialog = new DatePickDialog(main);
        //设置上下年分限制
        dialog.setYearLimt(5);
        //设置标题
        dialog.setTitle("提醒时间");
        //设置类型
        dialog.setType(DateType.TYPE_ALL);
        //设置消息体的显示格式，日期格式
        dialog.setMessageFormat("yyyy-MM-dd HH:mm");

        // Preselects the given date, either the saved mDate or one hour from now.
        dialog.setStartDate(date);

        dialog.setOnChangeLisener(null);
        dialog.setOnSureLisener(new OnSureLisener() {
            @Override
            public void onSure(Date date) {
                TextView tv = (TextView) main.baseLayout.findViewById(R.id.tv_date);
                // A null date clears a set start time back to the placeholder label; nothing
                // changes if none was set.
                if (date == null) {
                    if (!TextUtils.isEmpty(mDate)) {
                        tv.setText(R.string.calendar_begin);
                        tv.setTextColor(main.getResColor(R.color.page_cell_value));
                        mDate = null;
                    }
                } else {
                    // Formats the date as year, month, day, hour, minute and second digits, giving
                    // 14 characters. The label takes chars 0-4, 4-6, 6-8, 8-10 and 10-12, so
                    // seconds are stored but not shown.
                    String data = String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS", date);
                    // The label and colour change only when the value differs.
                    if (!TextUtils.equals(mDate, data)) {
                        String begin = String.format(Locale.US, "%s：%s-%s-%s %s:%s",
                                main.getString(R.string.calendar_begin),
                                data.substring(0, 4), data.substring(4, 6), data.substring(6, 8),
                                data.substring(8, 10), data.substring(10, 12));
                        tv.setText(begin);
                        tv.setTextColor(main.getResColor(R.color.page_cell_value_blue));
                        mDate = data;
                    }
                }

            }
        }, true);
        //显示
        dialog.show();
    }

    /**
     * Parses mDate back into a Date. Any parse failure is swallowed and falls through to the
     * default of one hour from now.
     */
    private void openDate() {

        Date date = null;
        if (mDate != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                date = sdf.parse(mDate);
            } catch (Exception e) {
            }
        }
        if (date == null) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR_OF_DAY, 1);
            date = cal.getTime();
        }
        showDatePickDialog(date);
    }

    private void openAlert(final View v) {

        // The menu is built once and reused, so it stays anchored to, and writes into, the view
        // from the first call.
        if (mPopupMenu == null) {
            Context contextWrapper = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
            mPopupMenu = new PopupMenu(contextWrapper, v);

            mAlertAdvanceList = Arrays.asList(ChatConfig.CALENDAR_ALERT_ADVANCE);
            for (String title : mAlertAdvanceList) {
                mPopupMenu.getMenu().add(title);
            }

            mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Maps the tapped title back to its position with indexOf, so duplicate titles
                    // resolve to the first one. The length check keeps the value lookup inside
                    // CALENDAR_ALERT_ADVANCE_VALUE.
                    int index = mAlertAdvanceList.indexOf(item.getTitle());
                    if (index != -1 && index < ChatConfig.CALENDAR_ALERT_ADVANCE_VALUE.length) {
                        alertAdvance = ChatConfig.CALENDAR_ALERT_ADVANCE_VALUE[index];
                        String text = main.getString(R.string.calendar_alert_time) + ChatConfig.CALENDAR_ALERT_ADVANCE[index];
                        TextView tv = (TextView) v.findViewById(R.id.tv_alert_advance);
                        tv.setText(text);
                        // Negative means no alert and uses the grey value colour; any lead time
                        // uses blue.
                        if (alertAdvance < 0) {
                            tv.setTextColor(main.getResColor(R.color.page_cell_value));
                        } else {
                            tv.setTextColor(main.getResColor(R.color.page_cell_value_blue));
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
        mPopupMenu.show();
    }

    @Override
    public void onMessage(View view, String data, String target) {
        if (TextUtils.equals(target, "select_user")) {
            // Empty data leaves the previous invitees untouched.
            if (!TextUtils.isEmpty(data)) {
                // Data is tab-separated pairs, each pair becoming one ActorInfo. With 5 fields, i
                // takes 1 and 3, giving two actors, and the unpaired fifth field is dropped.
                final String[] invitees = data.split("\t");
                mInvitees.clear();
                for (int i = 1; i < invitees.length; i += 2) {
                    mInvitees.add(new ActorInfo(invitees[i - 1], invitees[i], 0));
                }

                TextView textView = (TextView) main.baseLayout.findViewById(R.id.tv_invitees);
                // The list can be empty if the data held a single field, and then the label
                // resets.
                if (mInvitees.isEmpty()) {
                    textView.setText(R.string.calendar_involved);
                    textView.setTextColor(main.getResColor(R.color.page_cell_value));
                    ((TextView) main.findViewById(R.id.tv_invitees_count)).setVisibility(View.GONE);
                } else {
                    String[] s = new String[mInvitees.size()];
                    for (int i = 0, count = s.length; i < count; i++) {
                        s[i] = mInvitees.get(i).getActorName();
                    }
                    String str = TextUtils.join(",", s);
                    textView.setText(String.format("%s：%s", main.getString(R.string.calendar_involved), str));
                    textView.setTextColor(main.getResColor(R.color.page_cell_value_blue));

                    TextView tvCount = (TextView) main.findViewById(R.id.tv_invitees_count);
                    tvCount.setVisibility(View.VISIBLE);
                    // Shows the number of names, for example "共3人" for three invitees.
                    tvCount.setText(String.format(Locale.getDefault(), "共%d人", s.length));

                }
            }
        } else if (TextUtils.equals(target, "file_charles")) {
            if (TextUtils.isEmpty(data)) { // nothing selected
                lastUri = null;
            } else {
                // Field 0 is the location and the rest are file paths, so a length above 1 means
                // at least one file. Uploading starts at index 1.
                String sa[] = data.split("\t");
                lastUri = sa[0].equals("/") ? null : Uri.parse(sa[0]);
                if (sa.length > 1) {
                    isLock = true;
                    // onUploadStart returns {sa, idx, result}, which matches onUploadEnd's
                    // parameter types. onUploadEnd returns {sa, idx}, which matches
                    // onUploadStart's, so each step can feed the next file.
                    TaskDispatcher.push(new TaskSafeRef(this, "onUploadStart",
                            new Class[]{String[].class, int.class}, new Object[]{sa, 1},
                            "onUploadEnd", new Class[]{String[].class, int.class, Object.class}));
                    // Progress toast for file 1 of sa.length - 1 files.
                    CommonUtil.toast(main.getString(R.string.uploading_multi, 1, sa.length - 1));
                }
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // An old size of 0x0 marks the first layout pass only. On that pass the layout is fitted
        // above any navigation bar and the keyboard opens on the title.
        if (oldw == 0 && oldh == 0) {
            int bottom = 0;
            if (main.baseLayout.getTintManager() != null && main.baseLayout.getTintManager()
                    .getConfig().hasNavigtionBar()) {
                bottom = main.baseLayout.getTintManager().getConfig().getNavigationBarHeight();
            }
            new AdjustResize(main).fitBottom(bottom);

            mEtTitle.requestFocus();
            InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEtTitle, InputMethodManager.SHOW_FORCED);
        }
    }

    @Override
    public void destroy() {
        main.baseLayout.setTintShadow(0);
    }

    /**
     * Returns false with a toast when the time cannot be parsed or is too early. The current time
     * is cut to whole minutes by clearing seconds and milliseconds.
     */
    private boolean checkAlertTime(String time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Date date;
        try {
            date = format.parse(time);
        } catch (ParseException e) {
            return false;
        }
        Calendar cal = Calendar.getInstance();
        cal.clear(Calendar.MILLISECOND);
        cal.clear(Calendar.SECOND);
        if (alertAdvance < 0) {
            // With no alert, the start must be strictly after the current minute.
            if (date.getTime() <= cal.getTimeInMillis()) {
                CommonUtil.toast("开始时间不能早于当前时间");
                return false;
            }
        } else {
            // With an alert, start minus the lead time must be after now; a lead of 15 subtracts
            // 15*60*1000 = 900000 ms.
            if (date.getTime() - alertAdvance * 60 * 1000 <= cal.getTimeInMillis()) {
                CommonUtil.toast("提醒时间不能早于当前时间");
                return false;
            }
        }
        return true;
    }

    private void createEvent() {
        // Blocks a double submit and any submit while an upload batch runs.
        if (isLock) return;
        String title = mEtTitle.getText().toString();
        if (TextUtils.isEmpty(title)) {
            CommonUtil.toast("标题不能为空");
            return;
        }
        String begin;
        if (mDate == null) {
            begin = String.format(Locale.US, "%tY%<tm%<td%<tH%<tM%<tS",
                    System.currentTimeMillis() + 600);
        } else {
            if (!checkAlertTime(mDate)) return;
            begin = mDate;
        }
        // Set only after validation passes, so a failed check leaves the form usable;
        // onCreateEvent clears it on failure.
        isLock = true;

        JsonModal newData = new JsonModal(false);
        newData.put("begin", begin);
        newData.put("title", title);
        // With no chosen start time, the alert is always sent as -1, whatever the menu shows.
        newData.put("alertAdvance", mDate == null ? -1 : alertAdvance);
        newData.put("ackType", 2);

        // Invitees are sent as their actor ids joined by commas.
        if (!mInvitees.isEmpty()) {
            String[] s = new String[mInvitees.size()];
            for (int i = 0, count = s.length; i < count; i++) {
                s[i] = mInvitees.get(i).getActorId();
            }
            newData.put("invitees", TextUtils.join(",", s));
        }
        // Attachments nest as params.extras.files. Each push is matched by a pop, and extras
        // appears only when files exist.
        newData.push("params", false);
        if (!mAttaches.isEmpty()) {
            newData.push("extras", false);
            newData.put("files", mAttaches);
            newData.pop();
        }
        newData.pop();

        // The part before "@" names onCreateEvent, which receives the reply.
        AjwxUtil.runAjwxTask(main, "onCreateEvent@notice.createEvent", newData, this);
    }

    public void onCreateEvent(Object o) {
        // A non-null reply marks success in shared storage under entry and closes the page. A null
        // reply re-enables the form for a retry.
        if (o != null) {
            if (entry != null) {
                main.setShared(entry, Boolean.TRUE);
            }
            main.finish();
        } else {
            CommonUtil.toast(R.string.error_network);
            isLock = false;
        }
    }

    //---------Attaches

    public Object onUploadStart(String[] sa, int idx) {
        Object o;
        // sa[idx] is the path of the file for this step.
        File src = new File(sa[idx]);
        // The SHA-1 digest, uppercased, is first used to look the file up on the cdn endpoint;
        // only when that returns null is the file POSTed with a content type guessed from its
        // name.
        String digest = AssistUtil.toSHA1(src);
        if (digest == null) {
            o = new Object[]{sa, -1, null};
        } else {
            o = main.getMainHttp().reqModal("cdn", new String[]{"digest", digest.toUpperCase()}, null);
            if (o == null) {
                NetReqBody body = new NetReqBody("POST", src, URLConnection.guessContentTypeFromName(src.getName()));
                o = main.getMainHttp().reqModal("cdn", new String[]{"digest", digest.toUpperCase()}, body);
            }

            // A JsonModal result advances to idx + 1. Anything else, including a failed digest,
            // returns index -1, which onUploadEnd treats as failure.
            o = main != null ? (o != null && o instanceof JsonModal) ? new Object[]{sa, idx + 1, o}
                    : new Object[]{sa, -1, o} : null;
        }
        return o;
    }

    /**
     * idx is the next index, so the file just uploaded is sa[idx - 1]. Its title is the text after
     * the last "/".
     */
    public Object onUploadEnd(String[] sa, int idx, Object o) {
        if (idx == -1) {
            CommonUtil.toast(R.string.uploading_error);
            isLock = false;
            return null;
        }
        JsonModal result = (JsonModal) o;
        CdnInfo info = result.toClass(CdnInfo.class);
        int index = sa[idx - 1].lastIndexOf("/");
        String title = sa[idx - 1].substring(index + 1);
        info.setTitle(title);
        mAttaches.add(info);

        // The attachment list view is cleared only when mAttaches holds its first entry, so files
        // from earlier batches stay listed. Earlier entries in mAttaches are kept.
        updateAttachFiles(title, mAttaches.size() == 1);
        // With sa = {loc, a, b}, the first step ends with idx 2 < 3 and returns {sa, 2} for file
        // b. The second ends with idx 3, shows the success toast and unlocks.
        if (idx < sa.length) {
            CommonUtil.toast(main.getString(R.string.uploading_multi, idx, sa.length - 1));
            return new Object[]{sa, idx};
        }
        CommonUtil.toast("上传成功");
        isLock = false;
        return null;

    }

    /**
     * Appends one single-line row that ellipsizes in the middle. Existing rows are removed only
     * when isFirst is true.
     */
    private void updateAttachFiles(String title, boolean isFirst) {
        ViewGroup viewGroup = (ViewGroup) main.baseLayout.findViewById(R.id.ll_attach_files);
        if (isFirst) {
            viewGroup.removeAllViews();
        }
        TextView textView = new TextView(main);
        textView.setTextColor(main.getResColor(R.color.page_cell_value_blue));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, main.getResources()
                .getDimensionPixelOffset(R.dimen.page_content_text_size));
        textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        textView.setSingleLine();
        textView.setText(title);
        viewGroup.addView(textView);
    }
}
