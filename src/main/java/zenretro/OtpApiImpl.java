/*
 * Handles one-time-password binding for a user: it checks binding, generates a key, fetches a QR
 * image, verifies a code and unbinds. Every method except qrImage returns a ResultBean parsed by
 * the shared RetrofitManager.
 */
package zenretro;

import com.zentafen.common.bean.ResultBean;
import com.zentafen.kzt.ssologin.api.IOtpApi;
import com.zentafen.kzt.ssologin.api.retrofit.IOtpService;
import com.zentafen.kzt.ssologin.bean.OtpUnbindBean;

import java.io.InputStream;

import quadavio.RetrofitManager;

public class OtpApiImpl implements IOtpApi {

    public final RetrofitManager client = RetrofitManager.getInstance();
    /**
     * Not final, unlike the client field, so it can be reassigned after construction.
     */
    public IOtpService service;

    public OtpApiImpl() {
        this.service = client.getOtpService();
    }

    @Override
    public ResultBean checkBind(String userId) {
        return client.parseResponse("checkBind", service.checkBind(userId));
    }

    @Override
    public ResultBean genKey(String userId) {
        return client.parseResponse("genKey", service.genKey(userId));
    }

    @Override
    public InputStream qrImage(String userId) {
        // The QR image comes back as a raw InputStream through executeStream, not as a parsed
        // ResultBean.
        return client.executeStream("qrImage", service.qrImage(userId));
    }

    @Override
    public ResultBean unbind(OtpUnbindBean otpUnbindBean) {
        return client.parseResponse("unbind", service.unbind(otpUnbindBean));
    }

    @Override
    public ResultBean verify(String userId, String otp, String encodeName) {
        return client.parseResponse("verify", service.verify(userId, otp, encodeName));
    }
}
