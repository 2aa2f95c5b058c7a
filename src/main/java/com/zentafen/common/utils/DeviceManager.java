/*
 * Wraps the platform DevicePolicyManager for this app's device-admin component, named by
 * DeviceReceiver, covering lock, password, camera, encryption, lock-timeout and wipe policies. The
 * single instance is built on first getInstance through a holder class and captures the
 * application context, the policy service and the component once. onActivate launches the system
 * screen that asks the user to grant admin rights. Most other methods check isAdminActive first,
 * and when the admin is inactive they show an error toast instead of calling the service.
 */
package com.zentafen.common.utils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zentafen.common.CommonUtils;
import com.zentafen.common.receiver.DeviceReceiver;

public class DeviceManager {
    private final Context context;
    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName componentName;

    /**
     * The holder class is initialised on first access, so construction is lazy, and the JVM's
     * class-initialisation lock makes it happen once.
     */
    public static DeviceManager getInstance() {
        return MDeviceMethodHolder.mDeviceMethod;
    }

    private DeviceManager() {
        // CommonUtils.getAppContext() must already return a usable context when getInstance is
        // first called, since it is dereferenced at once.
        context = CommonUtils.getAppContext();
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Every isAdminActive check and policy call below names this component.
        componentName = new ComponentName(context, DeviceReceiver.class);
    }

    public static final class MDeviceMethodHolder {
        static final DeviceManager mDeviceMethod = new DeviceManager();

        private MDeviceMethodHolder() {

        }
    }

    public void lockNow() {
        boolean isActive = devicePolicyManager.isAdminActive(componentName);
        if (isActive) {
            devicePolicyManager.lockNow();
        } else {
            // Without active admin rights no policy is applied; the user only sees an error toast
            // asking to activate the device first.
            ToastUtils.showError("请先激活设备");
        }
    }

    public void onActivate() {
        boolean isActive = devicePolicyManager.isAdminActive(componentName);
        if (!isActive) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, componentName);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "提示文字");
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context rather than an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            ToastUtils.showError("设备已经激活,请勿重复激活");
        }
    }

    public void onRemoveActivate() {
        // Runs without the active-admin check used by the policy setters.
        devicePolicyManager.removeActiveAdmin(componentName);
    }


    public void setCameraDisabled(boolean disabled) {
        boolean isActive = devicePolicyManager.isAdminActive(componentName);
        if (isActive) {
            devicePolicyManager.setCameraDisabled(componentName, disabled);
        } else {
            ToastUtils.showError("请先激活设备");
        }
    }

    public void setLockMethod() {
        boolean isActive = devicePolicyManager.isAdminActive(componentName);
        if (isActive) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
            // The numeric quality requirement is set before the password screen opens, so that
            // screen enforces it.
            devicePolicyManager.setPasswordQuality(componentName, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            ToastUtils.showError("请先激活设备");
        }
    }


    public void setMaximumTimeToLock(long timeoutMilliseconds) {
        boolean isActive = devicePolicyManager.isAdminActive(componentName);
        if (isActive) {
            // Zero or negative timeouts are ignored silently, with no toast; e.g. 30000 caps the
            // idle time before locking at 30 seconds.
            if (timeoutMilliseconds > 0) {
                devicePolicyManager.setMaximumTimeToLock(componentName, timeoutMilliseconds);
            }
        } else {
            ToastUtils.showError("请先激活设备");
        }
    }

    public void setPassword(String password) {
        boolean isActive = devicePolicyManager.isAdminActive(componentName);
        if (isActive) {
            // RESET_PASSWORD_REQUIRE_ENTRY keeps other admins from changing the password again
            // until the user has entered it once.
            devicePolicyManager.resetPassword(password, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
        } else {
            ToastUtils.showError("请先激活设备");
        }
    }

    public void setStorageEncryption(boolean enable) {
        boolean isActive = devicePolicyManager.isAdminActive(componentName);
        if (isActive) {
            devicePolicyManager.setStorageEncryption(componentName, enable);
        } else {
            ToastUtils.showError("请先激活设备");
        }
    }

    public void startLockMethod() {
        // Opens the password-setting screen without an admin check or a quality requirement,
        // unlike setLockMethod.
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    public void wipeData() {
        boolean isActive = devicePolicyManager.isAdminActive(componentName);
        if (isActive) {
            // WIPE_EXTERNAL_STORAGE asks for external storage to be erased along with the device
            // data.
            devicePolicyManager.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
        } else {
            ToastUtils.showError("请先激活设备");
        }
    }

}
