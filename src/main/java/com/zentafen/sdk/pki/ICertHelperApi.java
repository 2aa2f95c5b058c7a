package com.zentafen.sdk.pki;

import com.zentafen.IDeviceMgr;
import com.zentafen.common.bean.ResultBean;
import com.zentafen.common.bean.ServerCertInfo;

import java.util.List;

/**
 * The certificate helper of the SDK: initialises the certificate manager against the CDS/SKS
 * certificate centres and runs the certificate operations (issue, delay, revoke, reset PIN).
 */
public interface ICertHelperApi {
    ResultBean init(String userId, String cdServerUrl, String sksUrl, String parma4, String parma5);
    ResultBean initOnline(String userId, String cdServerUrl, String sksUrl, String parma4, String parma5);
    void setAuthExt(String authExt);
    IDeviceMgr getDeviceMgr();
    ResultBean getVerifyImage(String userId);
    ResultBean cdsLoginByPwd(String userName, String password, String pin);
    ResultBean sendSms(String userId);
    ResultBean loginBySms(String userId, String smsCode);
    ResultBean<Integer> queryCertOperateState();
    ResultBean<Integer> getCertState(boolean isLocal);
    ResultBean<List<ServerCertInfo>> getServerCertList(Object obj);
    ResultBean certIssuer(String certDN);
    ResultBean certIssuer(String parma1, String parma2, String certDN);
    ResultBean certDelay(String certInfo);
    ResultBean certDelay(String param1, String param2, String certInfo);
    ResultBean certRevoke(String certInfo);
    ResultBean certRevoke(String param1, String param2, String certInfo);
    ResultBean certRevokeByCid(String param1, String param2, String certId);
    ResultBean<Void> certRevokeByCids(Object obj);
    ResultBean certResetPin(String certInfo);
    ResultBean certResetPin(String param1, String param2, String certInfo);
    ResultBean releaseResource();
}
