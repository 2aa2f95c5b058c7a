/*
 * Saves the last auth-type configuration as JSON in shared preferences under one fixed key, and
 * reads it back. It also reads a stored SSO auth result. Both reads return null when nothing is
 * stored. The public static fields hold values shared across the whole process.
 */
package cydatec;

import android.text.TextUtils;

import com.zentafen.common.utils.GsonUtils;
import com.zentafen.common.utils.SharedPreferencesUtil;
import com.zentafen.kzt.ssologin.bean.AuthTypeConfigBean;
import com.zentafen.kzt.ssologin.bean.NextAuthBean;

public abstract class AuthCache {

    public static String lastAuthTypeName;

    public static String lastAuthTypeLabel;

    public static boolean enabled = true;

    /**
     * A null argument deletes the stored entry instead of writing, so a later
     * getLastAuthTypeConfig returns null.
     */
    public static void saveAuthTypeConfig(AuthTypeConfigBean lastAuthTypeConfigBean) {
        if (lastAuthTypeConfigBean==null){
            SharedPreferencesUtil.removeItem("lastAuthTypeConfigBeanKey");
            return;
        }
        String authBeanStr = GsonUtils.toJson(lastAuthTypeConfigBean);
        SharedPreferencesUtil.put("lastAuthTypeConfigBeanKey", authBeanStr);
    }

    public static AuthTypeConfigBean getLastAuthTypeConfig() {
        String str = SharedPreferencesUtil.getString("lastAuthTypeConfigBeanKey");
        AuthTypeConfigBean authTypeConfigBean = null;
        // A missing or empty string skips parsing and yields null, so Gson never receives empty
        // text.
        if(!TextUtils.isEmpty(str)){
            authTypeConfigBean = GsonUtils.fromJson(str,AuthTypeConfigBean.class);
        }
        return authTypeConfigBean;
    }

    public static NextAuthBean getSsoAuthResult(){
        // This class never writes the ssoAuthResult key; it only reads and parses it.
        String ssoAuthResultStr = SharedPreferencesUtil.getString("ssoAuthResult");
        NextAuthBean authBean = null;
        if (!TextUtils.isEmpty(ssoAuthResultStr)) {
            authBean = GsonUtils.fromJson(ssoAuthResultStr, NextAuthBean.class);
        }
        return authBean;
    }

}
