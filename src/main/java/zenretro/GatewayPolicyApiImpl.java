/*
 * Fetches the gateway policy text synchronously through a Retrofit service taken from the shared
 * RetrofitManager at construction. Every failure becomes null, so a caller only has to check for
 * null.
 */
package zenretro;

import com.zentafen.kzt.ssologin.api.GatewayPolicyApi;
import com.zentafen.kzt.ssologin.api.retrofit.IGatewayPolicyService;
import valdavel.SsoLogger;

import java.io.IOException;

import okhttp3.ResponseBody;
import quadavio.RetrofitManager;
import retrofit2.Response;

public class GatewayPolicyApiImpl implements GatewayPolicyApi {

    public RetrofitManager client = RetrofitManager.getInstance();
    public IGatewayPolicyService service;

    public GatewayPolicyApiImpl() {
        this.service = client.getGatewayPolicyService();
    }

    /**
     * 获取网关的策略: the gateway's client.properties text, or null when it cannot be fetched.
     */
    @Override
    public String getPolicy() {
        try {
            // execute runs the request on the calling thread and blocks until the reply arrives.
            Response<ResponseBody> response = service.getPolicy().execute();
            ResponseBody body = response.body();
            // A non-success status and a missing body both return null, the same as an I/O error.
            if (!response.isSuccessful() || body == null) {
                return null;
            }
            return body.string();
        } catch (IOException e) {
            SsoLogger.logException("GatewayPolicyApiImpl", e);
            return null;
        }
    }
}
