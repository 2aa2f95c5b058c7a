/*
 * Device admin receiver that logs each admin and password event; when admin rights are disabled it
 * waits three seconds and then calls DeviceManager's onActivate.
 */
package com.zentafen.common.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zentafen.common.utils.DeviceManager;
import com.zentafen.common.utils.LogUtil;

public class DeviceReceiver extends DeviceAdminReceiver {

	private static final String TAG = "DeviceReceiver";

	public DeviceReceiver() {
		super();
	}

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		LogUtil.d(TAG, "设备管理：警告有关禁止用户的请求");
		// The base implementation returns null, so no extra warning is shown.
		return super.onDisableRequested(context, intent);
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		LogUtil.d(TAG, "设备管理：不可用");
		// Handler() binds to the calling thread's Looper, the main thread for receiver callbacks,
		// and the 3000 ms delay runs after onDisabled returns.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				DeviceManager.getInstance().onActivate();
			}
		}, 3000);
	}

	@Override
	public void onEnabled(Context context, Intent intent) {
		LogUtil.d(TAG, "设备管理：可用");
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent) {
		LogUtil.d(TAG, "设备管理：密码己经改变");
	}

	@Override
	public void onPasswordFailed(Context context, Intent intent) {
		LogUtil.d(TAG, "设备管理：改变密码失败");
	}

	@Override
	public void onPasswordSucceeded(Context context, Intent intent) {
		LogUtil.d(TAG, "设备管理：改变密码成功");
	}

}
