/*
 * Hosts a two-tab pager of call records and the join-meeting dialog flow. onLoad inflates the
 * layout and wires the pager. onShow needs the view's height, so it builds both AuxiTalkRecordView
 * tabs there, sizes their pages and loads only the first; onPageSelected loads the second on its
 * first visit. Messages from the host switch tabs, open the meeting settings page or refresh the
 * visible tab. The static methods form a loop: the dialog pushes a join task by method name,
 * onJoinMeetingStart sends the request, and onJoinMeetingEnd opens the session or shows a tip and
 * re-posts the dialog with the typed values.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.ydyj.DialActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.cloud.ViewPagerAdapter;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.OauthHelper;
import com.elleno.onetalk.util.RtcSession;
import com.elleno.social.CommonUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

public class AuxiTalkRecordPage implements AuxiPort,AuxiPost, OnShowEvent, ViewPager.OnPageChangeListener {

    private FixCoreView core;
    private CoreActivity main;
    private CoreModal modal;

    private ViewPager mPager;
    private ViewPagerAdapter mPagerAdapter;

    private AuxiTalkRecordView mAuxiTab1;
    private AuxiTalkRecordView mAuxiTab2;

    @Override
    public View onLoad(Object handle, int w, int h, JsonModal data) {
        // The handle is kept in modal so that onShow can load both tabs into the same host.
        this.modal = new CoreModal(handle);
        this.main = modal.getMain();
        this.core = (FixCoreView) modal.getScaledLayout(R.layout.auxi_talk_record_page);
        this.core.setQuickGestureMode(2);
        this.core.setAgency(this);
        initView();
        return this.core;
    }
    private void initView() {
        mPager=(ViewPager)core.findViewById(R.id.pager);
        mPagerAdapter=new ViewPagerAdapter();
        // A limit of 2 keeps both tab views attached while either one is shown, so a tab's list
        // and scroll position survive switching.
        mPager.setOffscreenPageLimit(2);
        mPager.addOnPageChangeListener(this);
        mPager.setAdapter(mPagerAdapter);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // the second tab loads its records lazily on first selection
        if(position!=0 && mAuxiTab2!=null){
            if(!mAuxiTab2.isInit){
                mAuxiTab2.isInit=true;
                mAuxiTab2.loadTalkRecord();
            }
        }
        // Every selection, the first tab included, is also posted to the base layout as a string
        // index such as "1".
        this.main.baseLayout.post(String.valueOf(position), "$b");
    }


    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public static void postMeetingDialog(CoreActivity main, String accessCode, String pinCode, JsonModal param) {
        // Finds the four-argument openMeetingDialog by name and parameter types, so these arrays
        // must match that overload exactly; the call is posted rather than run inline.
        TaskDispatcher.postReflex(AuxiTalkRecordPage.class, "openMeetingDialog",
                new Class[]{CoreActivity.class, String.class, String.class, JsonModal.class},
                new Object[]{main, accessCode, pinCode, param}
        );
    }

    /**
     * Background half of the join task: it returns its arguments plus the status code and filled
     * result, in the exact order of onJoinMeetingEnd's parameters, because the task passes this
     * array on to it.
     */
    public static Object onJoinMeetingStart(CoreActivity main, String accessCode, String pinCode, JsonModal param) {
        JsonModal data = new JsonModal(false);
        JsonModal result = new JsonModal(false);
        // An empty PIN is left out of the body entirely rather than sent as an empty string.
        if (!TextUtils.isEmpty(pinCode)) {
            data.put("pinCode", pinCode);
        }
        NetReqBody entity = new NetReqBody("PUT", data);
        // accessCode fills the path argument of the "rtc.code" request; the PUT response is
        // written into result, and the return value is the status code, where 0 means success.
        int code = main.getMainHttp().reqData("rtc.code", new String[]{accessCode}, entity, result);
        return new Object[]{main, code, result, accessCode, pinCode, param};
    }

    public static void onJoinMeetingEnd(CoreActivity main, int code, JsonModal result, String accessCode,
                                        String pinCode, JsonModal param) {
        // On success the join result opens the RTC session, and a DialActivity host is flagged to
        // refresh.
        if (code == 0) {
            RtcSession.open(main, result, true, param);
            if (main instanceof DialActivity) {
                ((DialActivity) main).setRefresh(true);
            }
        } else {
            main.log.d("rtc join fail: " + code, Logger.LEVEL_WARN);
            String tip;
            // Codes 5, 6 and 4 get their own tips; any other non-zero code, e.g. 3, falls to the
            // generic failure tip.
            switch (code) {
                case 5:
                    tip = "会议号或密码无效";
                    break;
                case 6:
                    tip = "超出会议用户数限制";
                    break;
                case 4:
                    tip = "需要实名认证开启功能";
                    break;
                default:
                    tip = "入会失败";
                    break;
            }
            CommonUtil.toast(tip);
            // Reopening the dialog with the same access code and PIN lets the user correct them
            // instead of retyping.
            AuxiTalkRecordPage.postMeetingDialog(main, accessCode, pinCode, param);
        }
    }

    public static void openMeetingDialog(final CoreActivity main, final String accessCode, final String pinCode, final JsonModal param) {
        // Views are built only on the main looper; from any other thread the call re-posts itself
        // and returns.
        if (!TaskDispatcher.isMainLooper()) {
            AuxiTalkRecordPage.postMeetingDialog(main, accessCode, pinCode, param);
            return;
        }
        final Context context = AssistUtil.newCompactTheme(main);
        // One margin is used for the left, top and right padding of the form.
        final int space = main.getResources().getDimensionPixelOffset(R.dimen.page_button_margin_horizontal);
        LinearLayout linear = new LinearLayout(context);
        linear.setOrientation(LinearLayout.VERTICAL);
        final EditText etCode = new EditText(context);
        final EditText etPwd = new EditText(context);
        etCode.setHint("请输入会议号");
        etPwd.setHint("请输入会议密码");
        // Null codes leave the fields empty, which the one-argument overload relies on.
        if (accessCode != null) etCode.setText(accessCode);
        if (pinCode != null) etPwd.setText(pinCode);
        linear.addView(etCode);
        linear.addView(etPwd);
        DialogInterface.OnClickListener ev = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    // Cancel calls OauthHelper.back() rather than only dismissing the dialog.
                    OauthHelper.back();
                } else {
                    String accessCode = etCode.getText().toString();
                    String pinCode = etPwd.getText().toString();
                    // An empty access code shows a toast and re-posts the dialog with what was
                    // typed, so the form comes back after the button closes it.
                    if (TextUtils.isEmpty(accessCode)) {
                        CommonUtil.toast("请输入会议号");
                        AuxiTalkRecordPage.postMeetingDialog(main, accessCode, pinCode, param);
                    } else {
                        // The task runs onJoinMeetingStart with these four values, then feeds its
                        // returned array to onJoinMeetingEnd; the second Class array must mirror
                        // that return order.
                        TaskDispatcher.push(new TaskSafeRef(
                                AuxiTalkRecordPage.class, "onJoinMeetingStart",
                                new Class[]{CoreActivity.class, String.class, String.class, JsonModal.class},
                                new Object[]{main, accessCode, pinCode, param},
                                "onJoinMeetingEnd",
                                new Class[]{CoreActivity.class, int.class, JsonModal.class, String.class, String.class, JsonModal.class}));
                    }
                }
            }
        };
        AlertDialog.Builder builder = AssistUtil.newCompactBuilder(context).setTitle("加入会议")
                .setView(linear, space, space, space, 0)
                .setPositiveButton(android.R.string.ok, ev)
                .setNegativeButton(android.R.string.cancel, ev)
                .setCancelable(false);
        AlertDialog dlg = builder.create();
        // Focus goes to the access-code field of the created dialog.
        AssistUtil.focueEditText(dlg, etCode);
    }

    public static void openMeetingDialog(CoreActivity main, JsonModal param) {
        // Both codes are removed from param, so the map passed on, and later given to
        // RtcSession.open, no longer holds them; a value that is not a String fails the cast.
        String accessCode = (String)param.remove("accessCode");
        String pinCode = (String)param.remove("pinCode");
        AuxiTalkRecordPage.openMeetingDialog(main, accessCode, pinCode, param);
    }

    public static void openMeetingDialog(CoreActivity main) {
        // All-null arguments give an empty form and a null param for the join.
        AuxiTalkRecordPage.openMeetingDialog(main, null, null, null);
    }

    @Override
    public void onMessage(View sender, String value, String name) {
        if (TextUtils.equals(name,"tabs_changed")) {
            // A value of "-1" is not a tab index: it opens the meeting settings page instead.
            if (value.equals("-1")) {
                FixUtil.openPage(modal.getWeb(), AuxiMeetingSettingPage.class, "进入会议", null);
            } else{
                // Any other value must be a numeric tab index, e.g. "1" selects the second tab;
                // non-numeric text throws NumberFormatException.
                int index=Integer.valueOf(value);
                mPager.setCurrentItem(index);
            }
        } else if (TextUtils.equals(name,"refresh")) {
            // Refresh goes only to the tab now shown; both tabs exist only after onShow.
            if(mPager.getCurrentItem()==0){
                mAuxiTab1.onRefresh();
            }else{
                mAuxiTab2.onRefresh();
            }
        }
    }


    @Override
    public void onShow(View sender) {
        // Page size is the number of record rows that fit in the view plus one, e.g. a 1000px
        // height with 120px rows gives 1000/120+1 = 9; it depends on core's height, so it needs
        // the view laid out.
        int count = core.getHeight()/main.getResources().getDimensionPixelOffset(R.dimen.talk_record_height)+1;

        mAuxiTab1=new AuxiTalkRecordView();
        mAuxiTab2=new AuxiTalkRecordView();
        JsonModal jsonModal1=new JsonModal(false);
        jsonModal1.put("type",0);
        jsonModal1.put("count",count);
        // Tab 1 is type 0 and tab 2 is type 1; the order they are added fixes their pager
        // positions 0 and 1, which onPageSelected and onMessage assume.
        mPagerAdapter.addView(mAuxiTab1.onLoad(this.modal.handle,0,0,jsonModal1));
        JsonModal jsonModal2=new JsonModal(false);
        jsonModal2.put("type",1);
        jsonModal2.put("count",count);
        mPagerAdapter.addView(mAuxiTab2.onLoad(this.modal.handle,0,0,jsonModal2));

        mPagerAdapter.notifyDataSetChanged();

        // Only the first tab loads now; the second waits for its first selection.
        mAuxiTab1.loadTalkRecord();
    }

}
