/*
 * Implements the app API by forwarding getPwdExpirePolicy to the Retrofit app service. The
 * resulting call, labelled with its method name, goes to the shared RetrofitManager, which parses
 * it.
 */
package zenretro;

import com.zentafen.common.bean.ResultBean;
import com.zentafen.kzt.ssologin.api.IAppApi;
import com.zentafen.kzt.ssologin.api.retrofit.IAppService;

import quadavio.RetrofitManager;

/**
 * 应用相关 API 实现类
 */
public class AppApiImpl implements IAppApi {

    public final RetrofitManager client = RetrofitManager.getInstance();
    public final IAppService service;

    public AppApiImpl() {
        this.service = client.getAppService();
    }

    @Override
    public ResultBean getPwdExpirePolicy(String userId) {
        return client.parseResponse("getPwdExpirePolicy", service.getPwdExpirePolicy(userId));
    }

}
