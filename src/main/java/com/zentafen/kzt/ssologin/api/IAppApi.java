/*
 * Declares one query for a tenant's password-expiry policy, returning it wrapped in a ResultBean
 * of String.
 */
package com.zentafen.kzt.ssologin.api;

import com.zentafen.common.bean.ResultBean;
import com.zentafen.common.proxy.LogField;

public interface IAppApi {

    @LogField({"tenantId"})
    ResultBean<String> getPwdExpirePolicy(String tenantId);
}
