/*
 * Fetches business data for an app and scene, and uploads risk logs, through the strategy service.
 * Each call is parsed by the shared RetrofitManager into a ResultBean.
 */
package zenretro;

import com.zentafen.common.bean.ResultBean;
import com.zentafen.kzt.ssologin.api.IStrategyApi;
import com.zentafen.kzt.ssologin.api.retrofit.IStrategyService;
import com.zentafen.kzt.ssologin.bean.RiskUploadLogBean;

import quadavio.RetrofitManager;

/**
 * 策略相关 API 实现类
 */
public class StrategyApiImpl implements IStrategyApi {

    public final RetrofitManager client = RetrofitManager.getInstance();
    public final IStrategyService service;

    public StrategyApiImpl() {
        this.service = client.getStrategyService();
    }

    @Override
    public ResultBean getBizData(String appId, String sceneCode, long timestamp, String sign) {
        // appId, sceneCode, timestamp and sign are forwarded unchanged; no signing happens here.
        return client.parseResponse("getBizData", service.getBizData(appId, sceneCode, timestamp, sign));
    }

    @Override
    public ResultBean uploadLog(RiskUploadLogBean riskUploadLogBean) {
        return client.parseResponse("uploadLog", service.uploadLog(riskUploadLogBean));
    }

}
