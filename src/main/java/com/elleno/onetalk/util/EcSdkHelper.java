/*
 * Drives the in-call controls of a conference session through a third-party RTC bridge and builds
 * the login and call payloads that bridge expects. Menu choices from a long press or a tap send
 * commands with rtcThird.callAck. Results come back through onStatusOfOthers as a status number
 * plus a string value, where "0" marks success. Attendee lists pass through the activity's shared
 * "payload" slot: a menu choice stores 2003 or 2004 there before asking for the list, and the
 * status with the same number later reads a list from that slot. The chairman flag, set from these
 * replies, decides which management menu is shown.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.rtc.third.RtcThird;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

public class EcSdkHelper implements View.OnLongClickListener,
        View.OnClickListener, DialogInterface.OnClickListener {
    private CoreActivity main;
    private boolean isAudio;
    /**
     * True while this user holds the chairman role; it switches the management menu between six
     * entries and two.
     */
    private boolean chairman;
    private RtcThird rtcThird;
    private String meetingNum;
    private String meetingPwd;
    private AlertDialog meetInfoDialog;
    /**
     * Tracks whether the bottom tool bar was last shown; it changes only when the bar view is
     * found.
     */
    private boolean toolBarVisibility = true;

    public EcSdkHelper(TalkBasePresenter presenter) {
        main = presenter.main;
        isAudio = presenter.isAudio;
        // Only these two presenter types carry an rtcThird; any other presenter leaves it null.
        if (presenter instanceof TalkSingl3Presenter) {
            rtcThird = ((TalkSingl3Presenter) presenter).rtcThird;
        } else if (presenter instanceof TalkMultipl3Presenter) {
            rtcThird = ((TalkMultipl3Presenter) presenter).rtcThird;
        }
        getMeetingInfo(presenter);
    }

    public static void joinLoginData(JsonModal session, JsonModal data) {
        // The reads between ofModal and pop come from the session's extras entry.
        session.ofModal("extras");
        String serverUrl = "203.0.113.10";
        String smc = session.optString("smc");
        int serverPort = 5060;
        // smc holds host or host:port. "host:5061" gives serverUrl "host" and port 5061, a bare
        // "host" keeps port 5060, and a non-numeric port throws NumberFormatException. Without smc
        // the fixed default host is used.
        if (smc != null) {
            int index = smc.indexOf(':');
            if (index != -1) {
                serverUrl = smc.substring(0, index);
                serverPort = Integer.parseInt(smc.substring(index + 1));
            } else {
                serverUrl = smc;
            }
        }
        // Missing credentials fall back to fixed defaults.
        String userName = session.optString("userId", "00000000");
        String password = session.optString("userPswd", "PASSWORD_PLACEHOLDER");
        session.pop();
        // The login fields are written into a nested config entry, closed by the pop that follows.
        data.push("config", false);
        data.put("isVPN", false);
        data.put("userId", 1);
        data.put("userName", userName);
        data.put("password", password);
        data.put("serverUrl", serverUrl);
        data.put("serverPort", serverPort);
        data.pop();
    }

    public static String getLoginNumber() {
        // Reads the user's own login number, kept in the app-wide shared values under
        // ecsdk_number.
        return (String)(CoreActivity.getAppShared("ecsdk_number", false));
    }

    public static Object getCallData(String number, boolean book) {
        Object callData = number;
        JsonModal data = null;
        // The first character picks the payload shape, so an empty number throws
        // StringIndexOutOfBoundsException. A leading + builds a group call list that starts with
        // the own number: "+101,102" gives [{number:own},{number:"101"},{number:"102"}].
        if (number.charAt(0) == '+') {
            data = new JsonModal(true);
            data.push(false);
            data.put("number", getLoginNumber());
            data.pop();
            String[] array = number.substring(1).split(",");
            for (String one : array) {
                data.push(false);
                data.put("number", one);
                data.pop();
            }
        } else if (number.charAt(0) == '@') { //格式为 @accessNumber,confId,confPassword
            data = new JsonModal(false);
            data.put("number", getLoginNumber());
            if (number.length() > 1) {
                String[] array = number.substring(1).split(",");
                data.put("accessNumber", array[0]);
                if (array.length > 1) {
                    data.put("confId", array[1]);
                }
                if (array.length > 2) {
                    data.put("confPassword", array[2]);
                }
            }
        } else if (book) {
            data = new JsonModal(true);
            data.push(false);
            data.put("number", getLoginNumber());
            data.pop();
            data.push(false);
            data.put("number", number);
            data.pop();
        }
        return (data != null) ? data : callData;
    }

    public static Object getCallData(JsonModal session) {
        session.ofModal("extras");
        // accessCode is always written into the join object, while the password is added only when
        // present.
        String accessCode = session.optString("accessCode");
        String password = session.optString("password");
        session.pop();
        JsonModal data = new JsonModal(false);
        data.put("number", getLoginNumber());
        data.put("accessNumber", accessCode);
        if (password != null) {
            data.put("confPassword", password);
        }
        return data;
    }

    public void onStatusOfOthers(int status, String value) {
        switch (status) {
            case 1000:
                // Status 1000 shows the member list taken from the shared payload slot.
                showWatchAttendee((JsonModal) main.getShared("payload", true));
                break;
            case 1002:
                // For the command replies, a value of "0" is success; any other value is shown
                // after the failure text.
                if ("0".equals(value)) {
                    CommonUtil.toast("主席申请成功");
                    // The chairman flag changes here only on a successful request or release.
                    chairman = true;
                } else {
                    CommonUtil.toast("主席申请失败：" + value);
                }
                break;
            case 1003:
                if ("0".equals(value)) {
                    CommonUtil.toast("主席取消成功");
                    chairman = false;
                } else {
                    CommonUtil.toast("主席取消失败：" + value);
                }
                break;
            case 1004:
                if ("0".equals(value)) {
                    CommonUtil.toast("邀请成员成功");
                } else {
                    CommonUtil.toast("邀请成员失败：" + value);
                }
                break;
            case 1005:
                if ("0".equals(value)) {
                    CommonUtil.toast("移除成员成功");
                } else {
                    CommonUtil.toast("移除成员失败：" + value);
                }
                break;
            case 1006:
                if ("0".equals(value)) {
                    CommonUtil.toast("静音成员成功");
                } else {
                    CommonUtil.toast("静音成员失败：" + value);
                }
                break;
            case 1007:
                if ("0".equals(value)) {
                    CommonUtil.toast("移除静音成功");
                } else {
                    CommonUtil.toast("移除静音失败：" + value);
                }
                break;
            case 1008:
                if ("0".equals(value)) {
                    CommonUtil.toast("结束会议成功");
                } else {
                    CommonUtil.toast("结束会议失败：" + value);
                }
                break;
            case 2003:
                // Statuses 2003 and 2004 open the remove and mute pickers on the list held in the
                // payload slot.
                showRemoveAttendee((JsonModal) main.getShared("payload", true));
                break;
            case 2004:
                showMuteAttendee((JsonModal) main.getShared("payload", true));
                break;
            case 3001:
                // Status 3001 forwards the value to the web front end under the mute_changed
                // target.
                postToFront(value, "mute_changed");
                break;
            case 3002:
                // Status 3002 sets the chairman flag directly: "1" grants it, and any other value
                // clears it.
                chairman = "1".equals(value);
                break;
        }
    }

    private void postToFront(String data, String target) {
        // The reflective call to postToFront(String, String) on the base layout is skipped when no
        // layout exists.
        if (main.baseLayout != null) {
            TaskDispatcher.postReflex(main.baseLayout, "postToFront",
                    new Class[]{String.class, String.class}, new Object[]{data, target});
        }
    }

    @Override
    public boolean onLongClick(View v) {
        showCtrlMenu(v);
        // Returning true consumes the long press.
        return true;
    }

    private void showCtrlMenu(View view) {
        // The item order must match the indices handled in onClick(DialogInterface, int). The
        // short menu offers only indices 0 and 1, and index 1 there requests the role because
        // chairman is false.
        if (chairman) {
            AssistUtil.buildDialog(main).setItems(new String[]{"查看成员",
                    "取消主席", "邀请成员", "移除成员", "切换静音", "结束会议"}, this)
                    .setNegativeButton(android.R.string.cancel, null).show();
        } else {
            AssistUtil.buildDialog(main).setItems(new String[]{
                     "查看成员", "申请主席"}, this)
                    .setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    private void showAttendeeList(String title, final JsonModal list, final String cmd) {
        main.log.d(list);
        // Watch lists get one extra slot for the overall layout entry.
        String[] items = new String[ "watch".equals(cmd)
                ? (list.length() + 1) : (list.length()) ];
        for (int i = 0; i < list.length(); i++) {
            list.ofModal(i);
            items[i] = list.optString("number");
            if (list.optInt("role") == 1) {
                // Rows read "number / state / isMute", with a leading * for role 1 and a (me)
                // suffix on the own entry, for example "*101 / 1 / 0 (me)".
                items[i] = "*" + items[i]; //主席
            }
            items[i] += (" / " + list.optInt("state"));
            items[i] += (" / " + list.optInt("isMute"));
            if (list.optInt("isSelf") != 0) { //特殊处理自己
                items[i] += (" (me)");
            } else {
                items[i] += (" (" + list.opt("displayName") + ")");
            }
            list.pop();
        }
        // Only the watch case leaves the last slot empty; an entry with an empty number is then
        // appended to the list so the extra row's index maps to a list entry.
        if (items.length > 0 && items[items.length - 1] == null) {
            items[items.length - 1] = "整体布局";
            list.push(false);
            list.put("number", "");
            list.pop();
        }
        AssistUtil.buildDialog(main).setTitle(title).setItems(items,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null cmd, used for audio calls, makes the list display-only.
                if (cmd != null) {
                    JsonModal data = new JsonModal(true);
                    main.setShared("payload", data);
                    // When the ecsdk_smc3 shared value is set the member is addressed by userId,
                    // otherwise by number. The chosen id goes into a fresh array stored as the
                    // payload before the command is sent.
                    boolean isSmc3 = (main.getShared("ecsdk_smc3", false) != null);
                    list.ofModal(which);
                    data.put( isSmc3 ? list.opt("userId") : list.opt("number"));
                    if ("mute".equals(cmd)) { //切换静音
                        String mc;
                        // Mute toggles against the member's current isMute state.
                        if (list.optInt("isMute") != 0) {
                            mc = "unmute_attendee";
                        } else {
                            mc = "mute_attendee";
                        }
                        rtcThird.callAck("cmd", mc);
                    } else {
                        rtcThird.callAck("cmd", cmd);
                    }
                    list.pop();
                }
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    private void showWatchAttendee(JsonModal list) {
        showAttendeeList("查看成员", list, isAudio ? null : "watch");
    }

    private void showAddAttendee() {
        Context context = AssistUtil.newCompactTheme(main);
        int space = main.getResources().getDimensionPixelOffset(
                R.dimen.page_button_margin_horizontal);
        final EditText editText = new EditText(context);
        editText.setHint("请输入号码");
        AssistUtil.newCompactBuilder(context).setTitle("邀请成员")
                .setView(editText, space, 0, space, 0)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = editText.getText().toString();
                        // Empty input sends nothing; "101,102" becomes a two-number payload for
                        // add_attendee.
                        if (text.length() > 0) {
                            JsonModal data = new JsonModal(text.split(","));
                            main.setShared("payload", data); //多个人用逗号分隔
                            rtcThird.callAck("cmd", "add_attendee");
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    private void showRemoveAttendee(JsonModal list) {
        showAttendeeList("移除成员", list, "remove_attendee");
    }

    private void showMuteAttendee(JsonModal list) {
        showAttendeeList("切换静音", list, "mute");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Indices follow the chairman menu order; at index 1 the chairman flag chooses release or
        // request.
        switch (which) {
            case 0://查看成员
                rtcThird.callAck("cmd", "list");
                break;
            case 1://申请主席
                rtcThird.callAck("cmd", chairman ? "release_chairman" : "request_chairman");
                break;
            case 2://邀请成员
                showAddAttendee();
                break;
            case 3://移除成员
                // Before the list request, 2003 or 2004 is stored in the payload slot; these are
                // the same numbers as the statuses that open the remove and mute pickers.
                main.setShared("payload", 2003);
                rtcThird.callAck("cmd", "list");
                break;
            case 4://切换静音
                main.setShared("payload", 2004);
                rtcThird.callAck("cmd", "list");
                break;
            case 5://结束会议
                rtcThird.callAck("cmd", "end_conf");
                break;
        }
    }

    /** 用于查看会议号码和密码 */
    private void getMeetingInfo(TalkBasePresenter presenter) {
        // Meeting number and password are read once, at construction, from the session extras;
        // without a session both stay null.
        JsonModal session = presenter.session;
        if (session != null) {
            session.ofModal("extras");
            meetingNum = session.optString("accessCode");
            meetingPwd = session.optString("password");
            session.pop();
        }
    }

    private void showMeetingInfo() {
        // The dialog is built on first use and then reused, so its text keeps the first values.
        // The copy buttons read the fields at click time.
        if (meetInfoDialog == null) {
            ViewGroup meetInfoView = (ViewGroup) View.inflate(main, R.layout.content_talk_meeting_info, null);
            TextView tvMeetNum = (TextView) meetInfoView.findViewById(R.id.tv_talk_meeting_num);
            TextView tvMeetPwd = (TextView) meetInfoView.findViewById(R.id.tv_talk_meeting_password);
            ImageView ivMeetNum = (ImageView) meetInfoView.findViewById(R.id.iv_talk_meeting_num);
            ImageView ivMeetPwd = (ImageView) meetInfoView.findViewById(R.id.iv_talk_meeting_password);
            // Empty or null values are shown as ***.
            tvMeetNum.setText(TextUtils.isEmpty(meetingNum) ? "***" : meetingNum);
            tvMeetPwd.setText(TextUtils.isEmpty(meetingPwd) ? "***" : meetingPwd);
            //去除网络等级视图
            RelativeLayout layoutNetLevel = (RelativeLayout) meetInfoView.findViewById(R.id.layout_talk_net_level);
            int netLevelIndex = meetInfoView.indexOfChild(layoutNetLevel);
            // Removes the network level layout together with every child after it.
            meetInfoView.removeViews(netLevelIndex, meetInfoView.getChildCount() - netLevelIndex);

            ivMeetNum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AssistUtil.clipboard(main, meetingNum);
                    CommonUtil.toast("复制成功");
                }
            });
            ivMeetPwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AssistUtil.clipboard(main, meetingPwd);
                    CommonUtil.toast("复制成功");
                }
            });
            meetInfoDialog = AssistUtil.buildDialog(main).setView(meetInfoView).create();
            Window window = meetInfoDialog.getWindow();
            // Anchors the dialog to the bottom edge at full width with no decor padding.
            window.setGravity(Gravity.BOTTOM);
            window.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
            window.getDecorView().setBackgroundResource(R.drawable.round_button_bg_white);
        }
        meetInfoDialog.show();
    }

    private View getToolBar() {
        View core = main.baseLayout.getBehindPort();
        View vgRoot = core.findViewById(R.id.fl_video_bottom);
        // Falls back to the parent of the call timer view when there is no bottom video bar;
        // returns null when neither is found.
        if (vgRoot == null) {
            View view = core.findViewById(R.id.tv_time);
            if (view != null) {
                vgRoot = (View)(view.getParent());
            } else {
                vgRoot = null;
            }
        }
        return vgRoot;
    }

    private void hideToolBar() {
        View vgRoot = getToolBar();
        if (vgRoot != null) {
            // INVISIBLE keeps the bar's space in the layout, so the call view doesn't shift.
            vgRoot.setVisibility(View.INVISIBLE);
            toolBarVisibility = false;
        }
    }

    private void showToolBar() {
        View vgRoot = getToolBar();
        if (vgRoot != null) {
            vgRoot.setVisibility(View.VISIBLE);
            toolBarVisibility = true;
        }
    }

    @Override
    public void onClick(View v) {
        // The second item's label follows toolBarVisibility, and picking it toggles the bar.
        AssistUtil.buildDialog(main).setItems(new String[]{main.getString(R.string.talk_meeting_info),
                toolBarVisibility ? "隐藏按钮" : "显示按钮", "管理会议"},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                showMeetingInfo();
                                break;
                            case 1:
                                if (toolBarVisibility) {
                                    hideToolBar();
                                } else {
                                    showToolBar();
                                }
                                break;
                            case 2:
                                // Opens the chairman or member management menu, chosen by the
                                // current chairman flag.
                                showCtrlMenu(null);
                                break;
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

}
