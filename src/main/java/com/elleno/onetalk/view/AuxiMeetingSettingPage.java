/*
 * Settings screen shown before joining a meeting or live event, with audio-mode and mute switches
 * and, depending on the load parameters, inputs for the meeting number and password. Enter follows
 * one of three paths. A nested "params" modal makes it look up the event by uid through
 * notice.findEvent and then call RtcUtil.open. A non-empty eid calls LiveUtil.open. Otherwise the
 * typed or given access code, with an optional pin, is sent to rtc.code and then to
 * RtcSession.open. The network calls go through TaskDispatcher with TaskSafeRef, which names the
 * start and end methods as strings with their parameter types, so renaming them or changing their
 * signatures breaks the link. isLock blocks a second request until the end method clears it.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.onetalk.util.RtcSession;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.PressImageView;

public class AuxiMeetingSettingPage implements AuxiPort, AuxiPost, View.OnClickListener {

  private CoreActivity main;
  /**
   * True while a lookup or join request is pending. onEventEnd and onJoinMeetingEnd clear it.
   */
  private boolean isLock;
  private EditText etMeetingCode;
  private EditText etMeetingPwd;
  private boolean isAudio;
  private boolean isMute;
  private String eid;
  /**
   * The nested "params" modal. When it is present, the page works in event mode and hides both
   * input rows.
   */
  private JsonModal params;
  private String mAccessCode;
  private CoreModal modal;

  @Override
  public View onLoad(Object app, int bdW, int bdH, JsonModal params) {
    modal = new CoreModal(app);
    main = modal.getMain();
    mAccessCode = params.optString("accessCode");
    eid = params.optString("eid");
    this.params = params.optModal("params");
    // The layout's root must be an AuxiLayout, because the cast and setAgency depend on it.
    AuxiLayout view = (AuxiLayout) modal.getScaledLayout(R.layout.auxi_meeting_setting_page);
    view.setOnClickListener(this);
    view.setTag(this.getClass().getSimpleName());
    this.initView(view);
    view.setAgency(this);
    return view;
  }

  private void initView(View v) {
    PressImageView ivAudio = (PressImageView) v.findViewById(R.id.switch_audio);
    PressImageView ivMute = (PressImageView) v.findViewById(R.id.switch_mute);
    // In event mode, etMeetingCode and etMeetingPwd stay null. onClick's enter branch returns
    // before reading them in that case.
    if (params != null) {
      v.findViewById(R.id.ll_meeting_code).setVisibility(View.GONE);
      v.findViewById(R.id.ll_meeting_pwd).setVisibility(View.GONE);
    } else {
      etMeetingCode = (EditText) v.findViewById(R.id.et_meeting_code);
      // With no access code, both inputs stay editable unless an eid is given, in which case both
      // rows are hidden and enter opens the live event.
      if (mAccessCode == null) {
        etMeetingPwd = (EditText) v.findViewById(R.id.et_meeting_pwd);
        if (eid != null) {
          v.findViewById(R.id.ll_meeting_code).setVisibility(View.GONE);
          v.findViewById(R.id.ll_meeting_pwd).setVisibility(View.GONE);
        }
      } else {
        // A given code is shown read-only, and the password row is hidden. etMeetingPwd stays
        // null, so the join request is sent without a pin.
        etMeetingCode.setText(mAccessCode);
        etMeetingCode.setFocusable(false);
        etMeetingCode.setFocusableInTouchMode(false);
        v.findViewById(R.id.ll_meeting_pwd).setVisibility(View.GONE);
        v.findViewById(R.id.iv_copy).setVisibility(View.VISIBLE);
        v.findViewById(R.id.iv_copy).setOnClickListener(this);
      }
    }
    // An explicit mode in params overrides the saved preference, and only mode 1 means audio. For
    // example, mode 0 leaves isAudio false even when meeting_mode is saved as true.
    if (params == null || !params.exist("mode")) {
      boolean audio = main.getMainPref().getBoolean("meeting_mode", false);
      if (audio) isAudio = true;
    } else if (params.optInt("mode") == 1) {
      isAudio = true;
    }
    if (isAudio) {
      // An on state is drawn with the switch_off image, and onClick keeps the same mapping when
      // toggling.
      ivAudio.setImageResource(R.drawable.switch_off);
    }
    if (params == null || !params.exist("mute")) {
      boolean mute = main.getMainPref().getBoolean("meeting_mute", false);
      if (mute) {
        isMute = true;
        ivMute.setImageResource(R.drawable.switch_off);
      }
    } else {
      int mute = params.optInt("mute");
      if (mute == 1) {
        isMute = true;
        ivMute.setImageResource(R.drawable.switch_off);
      }
    }
    if (isMute) {
      ivMute.setImageResource(R.drawable.switch_off);
    }
    ivAudio.setOnClickListener(this);
    ivMute.setOnClickListener(this);
    v.findViewById(R.id.btn_enter).setOnClickListener(this);
  }

  //---------------------------------------------------------------------------
  public Object onEventStart(String eid) {
    // Runs as the start step of the TaskSafeRef pushed in onClick, with the uid from params as its
    // argument. The one-element array it returns becomes onEventEnd's JsonModal argument.
    JsonModal event = main.getMainHttp().reqModal("notice.findEvent", new String[]{eid}, null);
    return new Object[]{event};
  }

  public void onEventEnd(JsonModal event) {
    isLock = false;
    // A missing event, or one without liveFlag, is reported as deleted. isLock is already cleared,
    // so the user can press enter again.
    if (event == null || !event.exist("liveFlag")) {
      CommonUtil.toast("该直播/会议日程已被删除");
      return;
    }
    // params already carries the mode and mute values written at enter, so RtcUtil.open receives
    // the switch states.
    RtcUtil.open(modal.getWeb(), params);
  }
  //---------------------------------------------------------------------------
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.switch_mute: // 静音
        isMute = !isMute;
        main.getMainEdit().putBoolean("meeting_mute", isMute).commit();
        ((PressImageView) v).setImageResource(
                isMute ? R.drawable.switch_off : R.drawable.switch_on);
        break;
      case R.id.switch_audio: // 音频模式
        isAudio = !isAudio;
        main.getMainEdit().putBoolean("meeting_mode", isAudio).commit();
        ((PressImageView) v).setImageResource(
                isAudio ? R.drawable.switch_off : R.drawable.switch_on);
        break;
      case R.id.btn_enter:
        if (params != null) {
          params.put("mode", isAudio ? 1 : 0);
          params.put("mute", isMute ? 1 : 0);
          // The lock keeps repeated taps from queuing more than one lookup while one is pending.
          if (!isLock) {
            isLock = true;
            TaskDispatcher.push(new TaskSafeRef(this, "onEventStart",
                    new Class<?>[]{String.class}, new Object[]{params.optString("uid")},
                    "onEventEnd", new Class<?>[]{JsonModal.class}));
          }
          return;
        }
        // The eid path opens directly and takes no lock.
        if (!TextUtils.isEmpty(eid)) {
          LiveUtil.open(main, modal.getWeb(), eid, isAudio, isMute);
          return;
        }
        String accessCode = etMeetingCode.getText().toString();
        if (TextUtils.isEmpty(accessCode)) {
          CommonUtil.toast("请输入会议号");
          return;
        }
        // 会议号已给定时不显示密码输入框
        String pinCode = etMeetingPwd != null ? etMeetingPwd.getText().toString() : null;
        // The param modal starts empty and only gets mode and mute in onJoinMeetingEnd.
        JsonModal param = new JsonModal(false);
        if (!isLock) {
          isLock = true;
          TaskDispatcher.push(new TaskSafeRef(this, "onJoinMeetingStart",
                  new Class<?>[]{CoreActivity.class, String.class, String.class, JsonModal.class},
                  new Object[]{main, accessCode, pinCode, param}, "onJoinMeetingEnd",
                  new Class<?>[]{CoreActivity.class, int.class, JsonModal.class, JsonModal.class}));
        }
        break;
      case R.id.iv_copy: // 复制会议号
        AssistUtil.clipboard(main, etMeetingCode.getText().toString());
        CommonUtil.toast("复制成功");
        break;
      default:
        // Any other click, such as a tap on the page background, hides the soft keyboard.
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        break;
    }
  }
  //---------------------------------------------------------------------------
  public Object onJoinMeetingStart(CoreActivity main, String accessCode, String pinCode, JsonModal param) {
    JsonModal data = new JsonModal(false);
    JsonModal result = new JsonModal(false);
    // The pin is only sent when non-empty, so a page with a given code sends an empty body.
    if (!TextUtils.isEmpty(pinCode)) {
      data.put("pinCode", pinCode);
    }
    NetReqBody entity = new NetReqBody("PUT", data);
    // The access code is the path argument of the PUT to rtc.code, and result is filled with the
    // response. The returned array follows the order of onJoinMeetingEnd's parameter types.
    int code = main.getMainHttp().reqData("rtc.code", new String[]{accessCode}, entity, result);
    return new Object[]{main, code, result, param};
  }

  public void onJoinMeetingEnd(CoreActivity main, int result, JsonModal data, JsonModal param) {
    isLock = false;
    if (result == 0) {
      // The switch states are read when the request completes, so a toggle made while the request
      // was pending is the one that is used.
      param.put("mode", isAudio ? 1 : 0);
      param.put("mute", isMute ? 1 : 0);
      RtcSession.open(main, data, true, param);
    } else {
      main.log.d("rtc join fail: " + result, Logger.LEVEL_WARN);
      String tip = "入会失败";
      // Codes 4, 5 and 6 get specific messages, and any other non-zero code shows the generic
      // failure. For example, 5 reports an invalid number or password.
      switch (result) {
        case 4:
          tip = "需要实名认证开启功能";
          break;
        case 5:
          tip = "会议号或密码无效";
          break;
        case 6:
          tip = "超出会议用户数限制";
          break;
      }
      CommonUtil.toast(tip);
    }
  }

  @Override
  public void onMessage(View view, String type, String action) {
    // Only the "close_setting" action is handled, and it finishes the whole activity.
    if (TextUtils.equals(action, "close_setting")) {
      main.finish();
    }
  }
}
