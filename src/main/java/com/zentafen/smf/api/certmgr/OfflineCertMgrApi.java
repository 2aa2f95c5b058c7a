/*
 * Offline variant of the certificate-management API. It initializes the native context from a
 * local config path, a certificate search directory and a device key, then sends enroll, delay,
 * revoke and unlock requests to the offline functions of smfApi. Each result is copied into the
 * caller's CertMgrResponse through updateResponse. Revoking by cid or by cids, updating an alias,
 * querying endpoints and initAuth only report ERR_NOT_SUPPORT_FUNC. certInstallOffline loads the
 * signing description file first and the encryption certificate second, and stops at the first
 * failure.
 */
package com.zentafen.smf.api.certmgr;

import com.zentafen.smf.constant.ErrorCode;
import com.zentafen.smf.helper.StringUtils;
import com.zentafen.smf.model.SmfApiResult;
import com.zentafen.smf.model.config.auth.initauth.InitAuthConfig;
import com.zentafen.smf.model.config.cert.CertMgrConfig;
import com.zentafen.smf.model.config.cert.OfflineCertMgrConfig;
import com.zentafen.smf.model.config.user.UserConfig;
import com.zentafen.smf.model.response.BaseResponse;
import com.zentafen.smf.model.response.cert.CertMgrResponse;

/*******************************************************************
 * 离线证书管理 处理
 *******************************************************************/
class OfflineCertMgrApi
  extends AbstractCertMgrApi
{
  // 初始化客户端
  @Override
  protected BaseResponse initClient(UserConfig config, CertMgrResponse response) {
    String tid = config.getUserId();
    String config_path = config.getParam();
    String cert_search_dir = config.getCertDir();
    String device_dfk = config.getDevDfk();
    SmfApiResult smfApiResult = smfApi.initializeOfflineEx(tid, config_path, cert_search_dir, device_dfk);
    // The context is stored on this object as well as in the response, so that later operations
    // and CertMgrClient.getCtx can read it.
    setCtx(smfApiResult.getCtx());
    return this.updateResponse(smfApiResult, response).setCtx(smfApiResult.getCtx());
  }

  @Override
  protected BaseResponse prepareJob(CertMgrConfig config) {
    return null;
  }

  @Override
  protected BaseResponse certEnroll(CertMgrConfig config, CertMgrResponse response) {
    OfflineCertMgrConfig offlineCertMgrConfig = (OfflineCertMgrConfig)config;
    // In offline enrollment the PIN is sent as the enroll parameter, together with the certificate
    // DN.
    String param = offlineCertMgrConfig.getPin();
    String certDN = offlineCertMgrConfig.getCertDn();
    SmfApiResult netDutyResult = this.smfApi.certEnrollOffline(param, certDN);
    // The certificate request bytes are decoded with the platform default charset before they are
    // attached to the response.
    return this.updateResponse(netDutyResult, response).setCertReq(new String(netDutyResult.getCertRequest()));
  }

  @Override
  protected BaseResponse certDelay(CertMgrConfig config, CertMgrResponse response) {
    SmfApiResult netDutyResult = this.smfApi.certDelayOffline();
    return this.updateResponse(netDutyResult, response).setCertReq(new String(netDutyResult.getCertRequest()));
  }

  @Override
  protected BaseResponse certRevoke(CertMgrConfig config, CertMgrResponse response) {
    SmfApiResult smfApiResult = this.smfApi.certRevokeOffline();
    return this.updateResponse(smfApiResult, response);
  }

  @Override
  protected BaseResponse certRevokeByCid(CertMgrConfig config, CertMgrResponse response) {
    SmfApiResult smfApiResult = this.smfApi.updateResult(ErrorCode.ERR_NOT_SUPPORT_FUNC.getCode());
    return this.updateResponse(smfApiResult, response);
  }

  @Override
  protected BaseResponse certRevokeByCids(CertMgrConfig config,  CertMgrResponse response) {
    SmfApiResult resultType = smfApi.updateResult(ErrorCode.ERR_NOT_SUPPORT_FUNC.getCode());
    return this.updateResponse(resultType, response);
  }

  @Override
  protected BaseResponse certUpdateAlias(CertMgrConfig config, CertMgrResponse response) {
    SmfApiResult smfApiResult = this.smfApi.updateResult(ErrorCode.ERR_NOT_SUPPORT_FUNC.getCode());
    return this.updateResponse(smfApiResult, response);
  }

  @Override
  protected BaseResponse certQueryAllEndpoint(CertMgrConfig config,  CertMgrResponse response) {
    SmfApiResult netDutyResult = this.smfApi.updateResult(ErrorCode.ERR_NOT_SUPPORT_FUNC.getCode());
    return this.updateResponse(netDutyResult, response);
  }

  @Override
  protected BaseResponse certUnlock(CertMgrConfig config, CertMgrResponse response) {
    // The config must be an OfflineCertMgrConfig, or the cast throws ClassCastException.
    // CertMgrClient.pinResetOffline builds one with the admin PIN, the new PIN and
    // CERTMGR_CERT_UNLOCK.
    OfflineCertMgrConfig offlineCertMgrConfig = (OfflineCertMgrConfig)config;
    String adminPin = offlineCertMgrConfig.getAdminPin();
    String pin = offlineCertMgrConfig.getPin();
    SmfApiResult smfApiResult = this.smfApi.pinResetOffline(adminPin, pin);
    return this.updateResponse(smfApiResult, response);
  }



  // 加载离线章的描述文件和加密证书（先加载签名证书，再加载加密证书）
  public CertMgrResponse certInstallOffline(String p7SourcePath, String encCertSourcePath, String encCertPWD)
  {
    CertMgrResponse response = new CertMgrResponse();
    // The same response object collects every step. If loading the description file fails, the
    // method returns before certState runs and before any encryption certificate is loaded.
    this.updateResponse(this.smfApi.certInstallOffline(p7SourcePath), response);
    if(!response.isSuccessful()){
      return response;
    }
    this.certState(response);
    // An empty encryption-certificate path skips the second step, so only the signing description
    // file is installed.
    if(!StringUtils.isEmpty(encCertSourcePath))
    {
      this.updateResponse(this.smfApi.encCertInstallOffline(encCertSourcePath, encCertPWD), response);
      if(!response.isSuccessful()){
        return response;
      }
    }
    // syncResponse runs only after every requested step has succeeded.
    this.syncResponse(response);
    return response;
  }

  // 离线章不支持
  @Override
  public BaseResponse initAuth(InitAuthConfig initAuthConfig) {
    SmfApiResult result = this.smfApi.updateResult(ErrorCode.ERR_NOT_SUPPORT_FUNC.getCode());
    // The inherited response field is filled here, not a new CertMgrResponse.
    return this.updateResponse(result, response);
  }


}
