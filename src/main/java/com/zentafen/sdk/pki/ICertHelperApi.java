/*
 * Declares the operations a certificate helper offers, each answering a ResultBean. Only the state
 * queries, the server certificate list and revoke-by-ids give that bean a type argument. init and
 * initOnline take the same five strings: a user id, the CDS and SKS addresses and two reserved
 * values.
 */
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
    ResultBean init(String userId, String cdServerUrl, String sksUrl, String reservedParam1, String reservedParam2);
    ResultBean initOnline(String userId, String cdServerUrl, String sksUrl, String reservedParam1, String reservedParam2);
    void setAuthExt(String authExt);
    IDeviceMgr getDeviceMgr();
    ResultBean getVerifyImage(String userId);
    ResultBean cdsLoginByPwd(String userName, String password, String pin);
    ResultBean sendSms(String userId);
    ResultBean loginBySms(String userId, String smsCode);
    ResultBean<Integer> queryCertOperateState();
    ResultBean<Integer> getCertState(boolean isLocal);
    /**
     * Takes an untyped argument, so the shape it must have is fixed by the implementation.
     */
    ResultBean<List<ServerCertInfo>> getServerCertList(Object obj);
    /**
     * Most certificate operations come in pairs: one takes only the certificate data, and the
     * other also takes a user name and password.
     */
    ResultBean certIssuer(String certDN);
    ResultBean certIssuer(String userName, String password, String certDN);
    ResultBean certDelay(String certInfo);
    ResultBean certDelay(String userName, String password, String certInfo);
    ResultBean certRevoke(String certInfo);
    ResultBean certRevoke(String userName, String password, String certInfo);
    ResultBean certRevokeByCid(String userName, String password, String certId);
    ResultBean<Void> certRevokeByCids(Object obj);
    ResultBean certResetPin(String certInfo);
    ResultBean certResetPin(String userName, String password, String certInfo);
    ResultBean releaseResource();
}
