/*
 * Declares one call with no arguments that returns the password policy in a ResultBean of String.
 */
package com.zentafen.kzt.ssologin.api;

import com.zentafen.common.bean.ResultBean;
import com.zentafen.common.proxy.LogField;

public interface IPlatformApi {

    /**
     * 获取口令策略
     */
    @LogField({})
    ResultBean<String> getPwdPolicy();
}
