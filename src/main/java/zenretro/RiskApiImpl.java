/*
 * Lists a user's risks page by page and marks a risk as handled by its rule code. Each request
 * goes through the risk service and is parsed by the shared RetrofitManager.
 */
package zenretro;

import com.google.gson.JsonObject;
import com.zentafen.common.bean.ResultBean;
import com.zentafen.kzt.ssologin.api.IRiskApi;
import com.zentafen.kzt.ssologin.api.retrofit.IRiskService;

import quadavio.RetrofitManager;

/**
 * 风险相关 API 实现类
 */
public class RiskApiImpl implements IRiskApi {

    public final RetrofitManager client = RetrofitManager.getInstance();
    public final IRiskService service;

    public RiskApiImpl() {
        this.service = client.getRiskService();
    }

    @Override
    public ResultBean getUserRiskList(int page, int limit) {
        return client.parseResponse("getUserRiskList", service.getUserRiskList(page, limit));
    }

    @Override
    public ResultBean handleRisk(String ruleCode) {
        // The rule code travels as the single ruleCode property of a JSON body; a null becomes a
        // JSON null.
        JsonObject params = new JsonObject();
        params.addProperty("ruleCode", ruleCode);
        return client.parseResponse("handleRisk", service.handleRisk(params));
    }

}
