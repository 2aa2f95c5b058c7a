/*
 * Shows the devices the account is logged in on and lets the user log any of them out. onLoad
 * returns an empty FixCoreView; each "loaded" or "onUpdateAssit()" message requests
 * notice.listDevice, and the result arrives in onDeviceList. onDeviceList builds the layout on the
 * first call and, on every call, rebuilds one exit button per device through updateView. A button
 * click asks for confirmation in a dialog and then sends notice.exitDevice, whose result arrives
 * in onExit. deviceData holds a copy of the last list, and each button's tag is an index into it,
 * so names and aids are looked up through that copy.
 */
package com.elleno.onetalk.view;

import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.PressTextView;

import java.util.ArrayList;
import java.util.List;

public class AuxiMultiDevicesPage implements AuxiPort, AuxiPost, View.OnClickListener {

    private CoreActivity main;
    private FixCoreView core;
    private TextView tvDesc;
    /**
     * Set while an exit request is pending and cleared in onExit whatever the result, so a second
     * confirmed click cannot send another request in the meantime.
     */
    private boolean isLock;
    /**
     * Index in deviceData of the device whose exit request is pending; onExit matches it against
     * the button tags.
     */
    private int position;
    /**
     * Copy of the last device list. Button tags and getDeviceName both index into it, so it must
     * be assigned before updateView runs.
     */
    private JsonModal deviceData;

    /**
     * Returns a container with no children; initView fills it when the first device list arrives,
     * and that empty state is how onDeviceList tells a first load from a refresh. The tag set here
     * is one of the two targets onMessage reacts to.
     */
    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        CoreModal modal = new CoreModal(handle);
        main = modal.getMain();
        core = new FixCoreView(modal.getMain());
        core.setTag("onUpdateAssit()");
        core.setAgency(this);
        return core;
    }

    /**
     * Rebuilds the button column, which is child 1 because initView adds it second, from scratch:
     * one button for each non-null entry, tagged with its index i. The description joins the names
     * with "/". Names are read from deviceData, not from data, so for devices aliased A, B and C
     * the text reads "A/B/C", while the buttons show titles where those are set.
     */
    private void updateView(JsonModal data) {
        LinearLayout btnLayout = (LinearLayout) core.getChildAt(1);
        btnLayout.removeAllViews();

        StringBuilder devices = new StringBuilder();
        LinearLayout.LayoutParams tvBtnLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                main.getResDimensionPixelSize(R.dimen.title_height));
        tvBtnLP.topMargin = main.getResDimensionPixelSize(R.dimen.activity_horizontal_margin);
        for (int i = 0; i < data.length(); i++) {
            JsonModal deviceInfo = data.asModal(i);
            if (deviceInfo == null) {
                continue;
            }
            if (i > 0) {
                devices.append("/");
            }
            // The description prefers each device's alias and falls back to its title; the button
            // text below does the reverse.
            devices.append(getDeviceName(i, false));

            PressTextView tvBtn = new PressTextView(btnLayout.getContext());
            // The tag is the device's index in deviceData; onClick, onExit and onDeviceList parse
            // it back with Integer.parseInt.
            tvBtn.setTag(i);
            tvBtn.setBackgroundResource(R.drawable.round_button_bg);
            tvBtn.setGravity(Gravity.CENTER);
            tvBtn.setText(String.format("退出 %s ", getDeviceName(i)));
            tvBtn.setTextColor(Color.WHITE);
            tvBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tvBtn.setOnClickListener(this);
            btnLayout.addView(tvBtn, tvBtnLP);
            data.pop();
        }
        tvDesc.setText(String.format("您已在 %s 设备登录", devices.toString()));
    }

    private void initView() {
        LinearLayout showLayout = new LinearLayout(core.getContext());
        showLayout.setOrientation(LinearLayout.VERTICAL);
        showLayout.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams showLP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        showLP.topMargin = main.getResDimensionPixelSize(R.dimen.title_height);
        core.addView(showLayout, showLP);

        ImageView ivLogo = new ImageView(showLayout.getContext());
        ivLogo.setImageResource(R.drawable.multi_devices);
        int size = core.getScaledSize(200);
        showLayout.addView(ivLogo, new LinearLayout.LayoutParams(size, size));

        tvDesc = new TextView(showLayout.getContext());
        tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        LinearLayout.LayoutParams descLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        descLP.topMargin = main.getResDimensionPixelSize(R.dimen.activity_horizontal_margin);
        showLayout.addView(tvDesc, descLP);

        LinearLayout btnLayout = new LinearLayout(core.getContext());
        btnLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = main.getResDimensionPixelSize(R.dimen.page_button_margin_vertical);
        btnLayout.setPadding(padding, 0, padding, 0);
        FrameLayout.LayoutParams btnLP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        btnLP.bottomMargin = core.getScaledSize(60);
        core.addView(btnLayout, btnLP);
    }

    /**
     * Callback for notice.listDevice. An empty core means a first load: store the list, build the
     * layout, then fill it. Otherwise the list is a refresh: compare it with the buttons still
     * shown, toast the first device that disappeared, and rebuild; if no device remains, close the
     * page.
     */
    public void onDeviceList(Object o) {
        if (null == o) {
            return;
        }
        JsonModal data = (JsonModal) o;
        if (null == data.asModal("devices")) {
            return;
        }

        if (core.getChildCount() > 0) {
            LinearLayout btnLayout = (LinearLayout) core.getChildAt(1);
            if (data.length() > 0) {
                List<String> aids = new ArrayList<>();
                int i;
                // Collect the aids of the new list so that each shown button's device can be
                // checked for membership.
                for (i=0; i<data.length(); i++ ) {
                    aids.add(data.optModal(i).optString("aid"));
                }

                // Names are looked up here, before deviceData is replaced below, because a device
                // missing from the new list has no entry there. The break means only the first
                // missing device gets a toast.
                for (i = 0; i < btnLayout.getChildCount(); i++) {
                    Object tag = btnLayout.getChildAt(i).getTag();
                    if (!aids.contains(deviceData.optModal(Integer.parseInt(String.valueOf(tag))).optString("aid"))) {
                        CommonUtil.toast(String.format("%s 已退出登录", getDeviceName(Integer.parseInt(String.valueOf(tag)))));
                        break;
                    }
                }
                deviceData = data.clone();
                updateView(data);
            } else {
                // With an empty list, the device of the first remaining button is named as logged
                // out and the page closes.
                Object tag = btnLayout.getChildAt(0).getTag();
                CommonUtil.toast(String.format("%s 已退出登录", getDeviceName(Integer.parseInt(String.valueOf(tag)))));
                main.finish();
            }
        } else {
            // deviceData must be set before updateView, which reads names from it.
            deviceData = data.clone();
            initView();
            updateView(data);
        }
        data.pop();
    }

    private String getDeviceName(int pos) {
        return getDeviceName(pos, true);
    }

    /**
     * reverse decides which key is tried first: true tries "title" and then "alias", false tries
     * "alias" and then "title". For an entry {title:"Pad", alias:""}, both forms return "Pad",
     * because an empty first choice falls through to the other key.
     */
    private String getDeviceName(int pos, boolean reverse) {
        JsonModal deviceInfo = deviceData.optModal(pos);
        String deviceName = deviceInfo.optString(reverse ? "title" : "alias");
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = deviceInfo.optString(reverse ? "alias" : "title");
        }
        return deviceName;
    }

    @Override
    public void onMessage(View view, String data, String target) {
        if (TextUtils.equals(target, "loaded") || TextUtils.equals(target, "onUpdateAssit()")) {
            AjwxUtil.runAjwxTask(main, "onDeviceList@notice.listDevice", null, this);
        }
    }

    /**
     * Callback for notice.exitDevice. Only the Integer 0 counts as success; anything else,
     * including null, shows a failure toast. On success, the button whose tag equals position has
     * its tag cleared and is removed, and the other buttons' names rebuild the description. If no
     * other buttons remain, the page closes.
     */
    public void onExit(Object o) {
        isLock = false;
        if (null != o && o instanceof Integer && (Integer) o == 0) {
            List<String> deviceNameList = new ArrayList<>();
            LinearLayout btnLayout = (LinearLayout) core.getChildAt(1);
            View exited = null;
            for (int i = 0; i < btnLayout.getChildCount(); i++) {
                View view = btnLayout.getChildAt(i);
                Object tag = view.getTag();
                if (tag != null) {
                    if (Integer.parseInt(String.valueOf(tag)) == position) {
                        exited = view;
                        view.setTag(null);
                    } else {
                        // Names here prefer the title, unlike the description built in updateView,
                        // which prefers the alias.
                        deviceNameList.add(getDeviceName(Integer.parseInt(String.valueOf(tag))));
                    }

                }
            }
            CommonUtil.toast(String.format("退出 %s 成功", getDeviceName(position)));
            if (deviceNameList.isEmpty()) {
                main.finish();
            } else {
                if (exited != null) {
                    btnLayout.removeView(exited);
                }
                tvDesc.setText(String.format("您已在 %s 设备登录", TextUtils.join("/", deviceNameList)));
            }
        } else {
            CommonUtil.toast("退出失败，请稍后再试");
        }
    }

    @Override
    public void onClick(View v) {
        if (null == deviceData) {
            return;
        }
        // The clicked button's tag is its index in deviceData. deviceInfo is captured before the
        // dialog opens, so OK sends the aid of the entry that was current at click time.
        final int pos = Integer.parseInt(String.valueOf(String.valueOf(v.getTag())));
        final JsonModal deviceInfo = deviceData.optModal(pos);
        String deviceName = getDeviceName(pos);
        AssistUtil.buildDialog(AssistUtil.newCompactTheme(main))
                .setMessage(String.format("确认退出 %s ？", deviceName))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // isLock drops confirmations while an earlier exit is still pending;
                        // position records which button onExit should remove.
                        if (!isLock) {
                            isLock = true;
                            position = pos;
                            JsonModal jsonModal = new JsonModal(false);
                            jsonModal.put("aid", deviceInfo.optString("aid"));
                            AjwxUtil.runAjwxTask(main, "onExit@notice.exitDevice", jsonModal, AuxiMultiDevicesPage.this);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }
}
