/*
 * Issues and revokes certificates. Each method passes the bean's subject id as a string and the
 * whole bean as a Gson JsonObject to the cert service. It then hands the call, labelled with its
 * method name, to the shared RetrofitManager, which parses it into a ResultBean.
 */
package zenretro;

import com.zentafen.common.bean.ResultBean;
import com.zentafen.common.utils.GsonUtils;
import com.zentafen.kzt.ssologin.api.ICertApi;
import com.zentafen.kzt.ssologin.api.retrofit.ICertService;
import com.zentafen.kzt.ssologin.bean.CertIssueRequestBean;
import com.zentafen.kzt.ssologin.bean.CertRevokeBean;

import quadavio.RetrofitManager;

/**
 * 证书相关 API 实现类
 */
public class CertApiImpl implements ICertApi {

    public RetrofitManager client = RetrofitManager.getInstance();
    public ICertService service;

    public CertApiImpl() {
        this.service = client.getCertService();
    }

    @Override
    public ResultBean issueCert(CertIssueRequestBean certIssueRequestBean) {
        // A null bean throws NullPointerException here, before any call is built.
        return client.parseResponse("issueCert", service.issueCert(String.valueOf(certIssueRequestBean.getSubjectId()), GsonUtils.toJsonObj(certIssueRequestBean)));
    }

    @Override
    public ResultBean revokeCert(CertRevokeBean certRevokeBean) {
        return client.parseResponse("revokeCert", service.revokeCert(String.valueOf(certRevokeBean.getSubjectId()), GsonUtils.toJsonObj(certRevokeBean)));
    }
}
