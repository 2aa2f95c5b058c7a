/*
 * Reruns device verification for a MainActivity. onCheck clears the stored aid and uid and starts
 * the inherited verify task, onDisplay reports whether both IDs came back and then closes the
 * activity, and onAbandon shows a blocking dialog whose button shuts the app down. The empty
 * overrides skip the privacy and grant steps.
 */
package com.elleno.onetalk.util;

import android.content.DialogInterface;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.MainActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.social.CommonUtil;

public class MainRtTimeline extends MainTimeline implements DialogInterface.OnClickListener {

    public MainRtTimeline(MainActivity main){
        super(main);
    }

    @Override
    public void onPrivacy(){}

    @Override
    public void onGrant(){}

    //清空两个ID后重新验证
    private int step;
    @Override
    public void onCheck() {
        CoreInfo info = (CoreInfo) main.getSetting();
        info.setAid(null);
        info.setUid(null);
        this.onVerify();
        this.step = 1;
	}

    @Override
    public void onVerify() {
        super.onVerify();
    }

    @Override
    public void onDisplay() {
        // Only a run started by onCheck sets step to 1, and the toast also needs both IDs filled
        // in again; the activity is finished in every case.
        if(step == 1){
            CoreInfo info = (CoreInfo) main.getSetting();
            if(info.getAid() != null && info.getUid() != null){
                CommonUtil.toast("设备信息已更新，请重新登录。");
            }
        }
        this.main.finish();
    }

	@Override
	public void onAbandon(){
		// An errorMsg of 0 means no string resource was set, so the message shows an empty reason.
		String tip = errorMsg != 0 ? main.getString(errorMsg) : "";
        AssistUtil.buildDialog(main)
                .setMessage("更新设备信息出现问题："+tip+"，请关闭重试！")
                .setCancelable(false)
                .setPositiveButton("关闭应用", this).show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		CoreActivity.setAppFlag(true);
		this.main.finish();
		this.main.getAppActivity().finish();
	}

}
