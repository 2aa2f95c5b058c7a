/*
 * Declares a paged query of user risks, taking a page index and a page size, and a call that
 * handles one risk by its rule code.
 */
package com.zentafen.kzt.ssologin.api;

import com.zentafen.common.bean.ResultBean;
import com.zentafen.common.proxy.LogField;

public interface IRiskApi {

    /**
     * 查询用户风险
     */
    @LogField({"pageIndex", "pageSize"})
    ResultBean<String> getUserRiskList(int pageIndex, int pageSize);


    @LogField({"ruleCode"})
    ResultBean<String> handleRisk(String ruleCode);
}
