/*
 * Fetches the platform password policy, which takes no user argument. The platform service's call
 * goes to the shared RetrofitManager, which parses it into a ResultBean.
 */
package zenretro;

import com.zentafen.common.bean.ResultBean;
import com.zentafen.kzt.ssologin.api.IPlatformApi;
import com.zentafen.kzt.ssologin.api.retrofit.IPlatformService;

import quadavio.RetrofitManager;

/**
 * 平台配置相关 API 实现类
 */
public class PlatformApiImpl implements IPlatformApi {

    public final RetrofitManager client = RetrofitManager.getInstance();
    public final IPlatformService service;

    public PlatformApiImpl() {
        this.service = client.getPlatformService();
    }

    @Override
    public ResultBean getPwdPolicy() {
        return client.parseResponse("getPwdPolicy", service.getPwdPolicy());
    }
}
