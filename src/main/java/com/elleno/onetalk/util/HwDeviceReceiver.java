package com.elleno.onetalk.util;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

/**
 * Device admin receiver used by HwMdm. It forwards enable and disable events to the front page.
 */
public class HwDeviceReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        Logger.t("HwMdm", "device admin enabled", Logger.LEVEL_INFO);
        CoreActivity main = CoreActivity.getActivity(-1);
        if (main == null) {
            return;
        }
        // A String is the action saved by waitAdminActive and is answered with "1". Any other
        // non-null value starts HwMdm with message 2.
        Object obj = main.getShared(HwMdm.TAG, true);
        if (obj instanceof String) {
            if (main.baseLayout != null) {
                main.baseLayout.postToFront("1", (String) obj);
            }
        } else if (obj != null) {
            TaskDispatcher.post(new HwMdm(main, 2));
        }
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Logger.t("HwMdm", "device admin disabled", Logger.LEVEL_INFO);
        CoreActivity main = CoreActivity.getActivity(-1);
        if (main == null) {
            return;
        }
        Object obj = main.getShared(HwMdm.TAG, true);
        // Disabling reports "0" only when a String action is pending.
        if (obj instanceof String && main.baseLayout != null) {
            main.baseLayout.postToFront("0", (String) obj);
        }
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return context.getString(R.string.hw_mdm_disable_warning);
    }
}
