package com.elleno.onetalk.util;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.huawei.hms.android.HwBuildEx;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.app.ydyj.TransparentActivity;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.view.AuxiHwMdmPage;
import com.elleno.util.AppUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;

public class HwMdm implements Runnable {

    public static final String TAG = "HwMdm";

    public static final int REQUEST_ENABLE = 1;

    public HwMdm(CoreActivity main, int msg) {}

    public HwMdm(CoreActivity main) {}

    public boolean enable() { return false; }

    @Override
    public void run() {}

    public static ArrayList<String> getSuperWhiteListForHwSystemManger(ComponentName admin) {
        return null;
    }

    /**
     * Requires the HUAWEI.CER resource, an EMUI SDK level below 21, and all three reflected
     * methods. If any of these is missing, it returns false.
     */
    public static boolean isEnvOkay(CoreActivity main) {
        if (main.getClass().getResource("/META-INF/HUAWEI.CER") == null) {
            return false;
        }
        Logger.t(TAG, "emui sdk: " + HwBuildEx.VERSION.EMUI_SDK_INT, Logger.LEVEL_INFO);

        // EMUI SDK level 21 and above is always rejected.
        if (isNewEMUI()) {
            return false;
        }
        try {
            // Reflection only probes that the classes and methods exist and invokes nothing. A
            // missing class or method is caught and yields false.
            Class<?> clazz = Class.forName("com.huawei.android.app.admin.DeviceControlManager");
            clazz.getMethod("setSilentActiveAdmin", ComponentName.class);

            clazz = Class.forName("com.huawei.android.app.admin.DeviceHwSystemManager");
            clazz.getMethod("setSuperWhiteListForHwSystemManger", ComponentName.class, ArrayList.class);

            clazz.getMethod("getSuperWhiteListForHwSystemManger", ComponentName.class);
            return true;
        } catch (Exception ex) {
            Logger.t(TAG, "emui lower for hw mdm", ex);
        }
        return false;
    }

    public static boolean isNewEMUI() {
        return (HwBuildEx.VERSION.EMUI_SDK_INT >= 21);
    }

    public static void setShow(CoreActivity main, boolean value) {
        main.getMainEdit().putBoolean("hw_mdm_show", value).commit();
    }

    /**
     * Brand code 2 and a suitable environment come first. Value 1 shows unconditionally. Value 2
     * also shows, and queues an enable request when not yet enabled. Any other value follows the
     * stored "hw_mdm_show", which defaults to true.
     */
    public static boolean canShow(CoreActivity main, int try_enable) {
        if (AppUtil.getBrandCode() != 2 || !isEnvOkay(main)) {
            return false;
        }
        if (try_enable == REQUEST_ENABLE) {
            return true;
        }
        if (try_enable == 2) {
            if (!isEnable(main)) {
                TaskDispatcher.post(new HwMdm(main, REQUEST_ENABLE));
            }
            return true;
        }
        return main.getMainPref().getBoolean("hw_mdm_show", true);
    }

    public static void setEnable(CoreActivity main, boolean active) {
    }

    /**
     * Enabled means the whitelist contains this app's package. A null list or any exception yields
     * false.
     */
    public static boolean isEnable(CoreActivity main) {
        try {
            ComponentName admin = getDeviceReceiver(main);
            ArrayList<String> list = HwMdm.getSuperWhiteListForHwSystemManger(admin);
            if (list != null && list.contains(main.getPackageName())) {
                Logger.t(TAG, "hw mdm enabled", Logger.LEVEL_INFO);
                return true;
            }
            Logger.t(TAG, "hw mdm disabled", Logger.LEVEL_INFO);
        } catch (Exception ex) {
            Logger.t(TAG, "hw mdm error", ex);
        }
        return false;
    }

    public void active() {}

    public static void showStatement(CoreActivity main) {
        FixUtil.openFadePage(main.getBaseLayout().getWebParent(), AuxiHwMdmPage.class, TransparentActivity.class, null, null);
    }

    public static void showAgreement(CoreActivity main) {
        FixUtil.openWebPage(main.getBaseLayout().getWebParent(), AssistUtil.getAgreeUrl(2), main.getString(R.string.hw_mdm_title_license), null);
    }

    public static ComponentName getDeviceReceiver(CoreActivity main) {
        return new ComponentName(main, HwDeviceReceiver.class);
    }

    public static boolean isAdminActive(CoreActivity main, ComponentName admin) {
        DevicePolicyManager dpm = (DevicePolicyManager) main.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A missing policy service counts as inactive.
        return dpm == null ? false : dpm.isAdminActive(admin);
    }

    public static boolean isAdminActive(CoreActivity main) {
        return isAdminActive(main, getDeviceReceiver(main));
    }

    /**
     * The outcome returns through onActivityResult with REQUEST_ENABLE. False only when launching
     * the activity throws.
     */
    public static boolean showAdminActive(CoreActivity main, ComponentName admin) {
        try {
            Intent intent;
            intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
            main.startActivityForResult(intent, REQUEST_ENABLE);
        } catch (Exception ex) {
            Logger.t(TAG, "start active admin error", ex);
            return false;
        }
        return true;
    }

    public static boolean showAdminActive(CoreActivity main) {
        return showAdminActive(main, getDeviceReceiver(main));
    }

    public static boolean waitAdminActive(CoreActivity main, String action) {
        // Stored before the dialog opens so that HwDeviceReceiver can post this action to the
        // front page when admin is enabled or disabled.
        main.setShared(TAG, action);
        return showAdminActive(main, getDeviceReceiver(main));
    }
}
