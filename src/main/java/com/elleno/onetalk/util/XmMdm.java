/*
 * Checks whether an enterprise device-management SDK is usable. isEnvOkay needs a
 * META-INF/ENTERPRISE.CER resource and an ApplicationManager class, found by reflection, that
 * exposes setApplicationSettings(String, int).
 */
package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.util.AppUtil;

public class XmMdm {

    public static boolean isEnable(CoreActivity main) {
        return false ;
    }

    public static void setEnable(CoreActivity main) {
        // no-op
    }

    public static boolean isEnvOkay(CoreActivity main) {
        if (main.getClass().getResource("/META-INF/ENTERPRISE.CER") == null) return false;
        // A missing class or method ends up here and is logged, so the method returns false.
        try {
            Class<?> cls = Class.forName("com.miui.enterprise.sdk.ApplicationManager");
            cls.getMethod("setApplicationSettings", String.class, int.class);
            return true;
        } catch (Exception err) {
            main.log.d("miui lower for xm mdm", err);
        }
        return false;
    }

    public static boolean canShow(CoreActivity main) {
        int code = AppUtil.getBrandCode();
        // Only brand code 3 with a passing environment check reaches setEnable, and canShow
        // returns false in both outcomes.
        if (code != 3 || !isEnvOkay(main)) return false;
        if (!isEnable(main)) setEnable(main);
        
        return false ;
    }

}
