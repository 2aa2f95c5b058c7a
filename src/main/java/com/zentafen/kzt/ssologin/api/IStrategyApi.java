/*
 * Declares an upload of a risk log bean and a fetch of business data, which is selected by
 * business type, device id, system and a long lastUpdateAt value.
 */
package com.zentafen.kzt.ssologin.api;

import com.zentafen.common.bean.ResultBean;
import com.zentafen.common.proxy.LogField;
import com.zentafen.kzt.ssologin.bean.RiskUploadLogBean;

public interface IStrategyApi {

    @LogField("req")
    ResultBean<String> uploadLog(RiskUploadLogBean req);

    @LogField({"bizType", "deviceId", "lastUpdateAt", "system"})
    ResultBean<String> getBizData(String bizType, String deviceId, long lastUpdateAt, String system);
}
