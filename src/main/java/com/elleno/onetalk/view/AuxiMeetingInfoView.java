/*
 * Bottom sheet showing the meeting number, the meeting password and a network-quality row over a
 * full-screen shadow view. onLoad builds a white panel with rounded top corners, adds a title, the
 * two copyable items and the network row with a divider after each, and pins the panel to the
 * bottom. onClick routes clicks by view id: the copy icons put the stored number or password on
 * the clipboard, and the network row opens the talk statistics layout only while
 * RtcUtil.isTalkingAtThird is true. Tapping the shadow or releasing Back calls close.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.PressImageView;

/**查看会议号
 */
public class AuxiMeetingInfoView implements AuxiPort, View.OnKeyListener, View.OnClickListener {
  private CoreActivity main;
  private String meetingNum;
  private String meetingPwd;

  /**
   * These ids are given to the clickable views so that onClick can switch on them, so the three
   * values must stay distinct.
   */
  private static final int ID_MEETING_NUMBER_COPY = 0x101;
  private static final int ID_MEETING_CODE_COPY = 0x102;
  private static final int ID_NET_LEVEL = 0x103;

  //---------------------------------------------------------------------------
  @Override
  public View onLoad(Object app, int bdW, int bdH, JsonModal params) {
    AuxiModal modal = new AuxiModal(app);
    main = modal.getMain();
    // When a value is missing, "***" is shown and is also what the copy icon copies.
    meetingNum = params.optString("num", "***");
    meetingPwd = params.optString("pwd", "***");
    FixCoreView core = new FixCoreView(main);
    core.setBackgroundColor(main.getResources().getColor(R.color.alert_shadow));
    // Taps on the shadow around the panel reach onClick as a FixCoreView and close the sheet.
    core.setOnClickListener(this);
    core.setOnKeyListener(this);
    LinearLayout linear = new LinearLayout(core.getContext());
    linear.setOrientation(LinearLayout.VERTICAL);
    int padding = main.getResDimensionPixelSize(R.dimen.page_content_margin_horizontal);
    linear.setPadding(padding, padding, padding, padding);
    // The corner radius is 5 dp in pixels. For example, a density of 3 gives 15 px.
    int radius = (int) (CoreActivity.DEVICE_DENSITY * 5);
    GradientDrawable gd = new GradientDrawable();
    gd.setShape(GradientDrawable.RECTANGLE);
    gd.setColor(Color.WHITE);
    // The radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
    // the top corners are rounded, matching a panel that sits on the bottom edge.
    gd.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
    linear.setBackground(gd);
    // The panel takes its own clicks so that taps on it do not fall through to the shadow. Its id
    // matches no case in onClick, so nothing happens.
    linear.setOnClickListener(this);
    TextView tvTitle = new TextView(linear.getContext());
    setText(tvTitle, "会议信息");
    linear.addView(tvTitle);
    this.addDivider(linear);

    addMeetingItem(linear, "会议号", meetingNum, ID_MEETING_NUMBER_COPY);
    addDivider(linear);

    addMeetingItem(linear, "会议密码", meetingPwd, ID_MEETING_CODE_COPY);
    addDivider(linear);

    addNetItem(linear);
    addDivider(linear);

    // BOTTOM gravity in the frame's layout params anchors the panel to the bottom edge at full
    // width.
    core.addView(linear, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    return core;
  }

  private void addNetItem(LinearLayout linear) {
    FrameLayout item = new FrameLayout(linear.getContext());
    item.setId(ID_NET_LEVEL);
    item.setOnClickListener(this);
    TextView tvTitle = new TextView(item.getContext());
    setText(tvTitle, "网络质量");
    item.addView(tvTitle, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
    ImageView ivNetLevel = new ImageView(item.getContext());
    // Only two icons are possible: network_0 when isNetworkAvailable returns 0, and network_4 for
    // any other result. The icon is chosen once, at load time.
    ivNetLevel.setImageResource(AppUtil.isNetworkAvailable(main) == 0 ? R.drawable.network_0 : R.drawable.network_4);
    item.addView(ivNetLevel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    linear.addView(item, lp);
  }

  private void addMeetingItem(LinearLayout linear, String title, String data, int resId) {
    RelativeLayout item = new RelativeLayout(linear.getContext());
    TextView tvTitle = new TextView(item.getContext());
    setText(tvTitle, title);
    // A RelativeLayout rule can only refer to a view that has an id, so the title gets one here
    // and the value below is placed under it at 207.
    tvTitle.setId(tvTitle.hashCode());
    item.addView(tvTitle);
    TextView tvData = new TextView(item.getContext());
    tvData.setTextColor(main.getResources().getColor(R.color.page_cell_value_light));
    tvData.setText(data);
    RelativeLayout.LayoutParams boxLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    boxLp.topMargin = main.getResDimensionPixelSize(com.chad.library.R.dimen.dp_4);
    boxLp.addRule(RelativeLayout.BELOW, tvTitle.getId());
    item.addView(tvData, boxLp);
    PressImageView ivCopy = new PressImageView(item.getContext());
    // The caller's ID_ constant becomes the copy icon's id, and that is how onClick knows whether
    // to copy the number or the password.
    ivCopy.setId(resId);
    ivCopy.setImageResource(R.drawable.copy);
    ivCopy.setOnClickListener(this);
    RelativeLayout.LayoutParams boxLp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    boxLp1.addRule(RelativeLayout.CENTER_VERTICAL);
    // ALIGN_PARENT_END together with CENTER_VERTICAL puts the copy icon at the row's end edge,
    // level with the two text lines.
    boxLp1.addRule(RelativeLayout.ALIGN_PARENT_END);
    item.addView(ivCopy, boxLp1);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    linear.addView(item, lp);
  }

  private void addDivider(LinearLayout linear) {
    View divider = new View(linear.getContext());
    divider.setBackgroundColor(main.getResources().getColor(R.color.page_content_divider));
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            main.getResDimensionPixelSize(R.dimen.page_content_divider_height));
    // Each divider gets a dp_10 margin above and below, so consecutive rows are separated by the
    // divider height plus twice that margin.
    int margin = main.getResDimensionPixelSize(com.chad.library.R.dimen.dp_10);
    lp.topMargin = margin;
    lp.bottomMargin = margin;
    linear.addView(divider, lp);
  }

  private void setText(TextView tv, String title) {
    tv.setText(title);
    // Titles use a fixed 16 sp size in the page cell title color. Value text keeps the TextView's
    // default size.
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    tv.setTextColor(main.getResources().getColor(R.color.page_cell_title));
  }

  private void close() {
    // Closes by sending a "layout" task with type "$t" and remove set to -1, the same task name
    // and type that onClick uses, with a key, to open the statistics view.
    JsonModal jam = new JsonModal(false);
    jam.put("type", "$t");
    jam.put("remove", -1);
    AjwxUtil.runAjwxTask(main, "layout", jam, null);
  }
  //---------------------------------------------------------------------------
  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    boolean back = false;
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // Only ACTION_UP triggers close, so one press closes once. Returning true for both the
        // down and the up event keeps Back from reaching other handlers.
        if (event.getAction() == KeyEvent.ACTION_UP) close();
        back = true;
        break;
    }
    return back;
  }

  @Override
  public void onClick(View v) {
    // The shadow is checked before the id switch because its id matches none of the cases.
    if (v instanceof FixCoreView) {
      close();
      return;
    }
    switch (v.getId()) {
      case ID_MEETING_CODE_COPY: // 会议密码
        AssistUtil.clipboard(main, meetingPwd);
        CommonUtil.toast("复制成功");
        break;
      case ID_NET_LEVEL: // 网络质量检测
        boolean running = RtcUtil.isTalkingAtThird();
        // When no third-party talk is running, tapping the network row does nothing.
        if (!running) return;
        JsonModal jam = new JsonModal(false);
        jam.put("type", "$t");
        jam.put("key", AuxiTalkStatisticsView.class.getSimpleName());
        AjwxUtil.runAjwxTask(main, "layout", jam, null);
        break;
      case ID_MEETING_NUMBER_COPY: // 会议号
        AssistUtil.clipboard(main, meetingNum);
        CommonUtil.toast("复制成功");
        break;
    }
  }
}
