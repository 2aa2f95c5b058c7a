/*
 * Base class for certificate management that sits between callers and the smfApi object inherited
 * from AbstractSmfApi. Most public methods follow one pattern: create a fresh CertMgrResponse,
 * make a single smfApi call, apply its result with updateResponse, and copy the operation's output
 * fields onto the response. certMgr chooses an abstract hook from the CertOption in the config,
 * and subclasses supply those hooks. Operations that change key or PIN state then run a local
 * certificate status query and call syncResponse, which copies code, status and ctx into the
 * shared response field that getResponse exposes. initSmf should run first, because it calls
 * initConfig and stores the userConfig that RegisteUser reads.
 */
package com.zentafen.smf.api.certmgr;

import com.zentafen.smf.api.AbstractSmfApi;
import com.zentafen.smf.api.SmfApi;
import com.zentafen.smf.constant.CertOption;
import com.zentafen.smf.constant.CertStatus;
import com.zentafen.smf.constant.CertType;
import com.zentafen.smf.constant.CipherType;
import com.zentafen.smf.constant.DigestType;
import com.zentafen.smf.constant.EncFlag;
import com.zentafen.smf.constant.ErrorCode;
import com.zentafen.smf.constant.LocalOnly;
import com.zentafen.smf.constant.MacType;
import com.zentafen.smf.constant.ProtocolType;
import com.zentafen.smf.constant.ProxyProtocolType;
import com.zentafen.smf.constant.PubkeyType;
import com.zentafen.smf.constant.SignDataItem;
import com.zentafen.smf.constant.SignFlag;
import com.zentafen.smf.constant.SpeedTestFlag;
import com.zentafen.smf.constant.SymmetricAlgorithmType;
import com.zentafen.smf.constant.UserInfo;
import com.zentafen.smf.constant.UserOption;
import com.zentafen.smf.model.SmfApiResult;
import com.zentafen.smf.model.config.auth.initauth.InitAuthConfig;
import com.zentafen.smf.model.config.cert.CertMgrConfig;
import com.zentafen.smf.model.config.user.UserConfig;
import com.zentafen.smf.model.response.BaseResponse;
import com.zentafen.smf.model.response.cert.CertMgrResponse;

/**
 * 证书管理基类
 *
 */
public abstract class AbstractCertMgrApi extends AbstractSmfApi<CertMgrResponse> {

    /**
     * Shared response that only syncResponse and mac write to. It holds the code, cert status and
     * ctx of the most recent synced operation. Methods that return early or skip syncResponse
     * leave it unchanged.
     */
    protected CertMgrResponse response = new CertMgrResponse();

    /**
     * Set only by initSmf. RegisteUser dereferences it, so calling RegisteUser before initSmf
     * throws a NullPointerException.
     */
    protected UserConfig userConfig = null;

    /**
     * Returns the shared object itself, not a copy, so a caller sees later syncResponse and mac
     * writes through the reference it already holds.
     */
    public CertMgrResponse getResponse() {
        return response;
    }

    /**
     * 用户初始化
     *
     * @param userConfig
     * @return
     */
    public BaseResponse initSmf(UserConfig userConfig) {

        // initClient writes its outcome into this local response, and the success check below
        // reads that outcome; initClient's own return value is ignored.
        CertMgrResponse cmr = new CertMgrResponse();

        // The config is stored before the client is initialized, so RegisteUser can find the
        // server URL even when initClient later fails.
        this.userConfig = userConfig;

        // 设置配置信息
        smfApi.initConfig(userConfig);

        // Must run after initConfig, because the client is initialized against the configuration
        // just applied to smfApi.
        initClient(userConfig, cmr);
        // On failure the method returns without a status query or syncResponse, so the shared
        // response keeps whatever it held before.
        if (!cmr.isSuccessful()) {
            return cmr;
        }

        // On success, the local certificate status is added to the same response before it is
        // synced into the shared field.
        certState(cmr);
        syncResponse(cmr);

        return cmr;
    }

    /**
     * 初始化认证客户端
     *
     * @param userConfig
     * @param cmr
     * @return
     */
    protected abstract BaseResponse initClient(UserConfig userConfig, CertMgrResponse cmr);


    /**
     * 证书管理主流程
     *
     * @param certMgrConfig
     * @return
     */
    public CertMgrResponse certMgr(CertMgrConfig certMgrConfig) {

        // This local variable shadows the shared field of the same name, so the hooks below write
        // into a per-call object until syncResponse copies part of it across.
        CertMgrResponse response = new CertMgrResponse();

        // 任务前准备工作
        prepareJob(certMgrConfig);

        // 证书管理
        CertOption option = certMgrConfig.getCertOption();

        // Options are compared by reference with ==, so a null option falls through to the final
        // else branch and is reported as ERR_WRONG_CERT_OPTION.
        if (option == CertOption.CERTMGR_CERT_ENROLL) {

            // 证书申请
            certEnroll(certMgrConfig, response);

        } else if (option == CertOption.CERTMGR_CERT_DELAY) {

            // 用户证书延期
            // 验证口令
            verifyPin(certMgrConfig.getPin(), response);
            // Renewal requires the PIN to be verified first. A wrong PIN stops here and skips
            // certDelay, the status query and the sync. The protected verifyPin has already set
            // LOCKED on the response if retries are exhausted.
            if (!response.isSuccessful()) {
                return response;
            }
            certDelay(certMgrConfig, response);
        } else if (option == CertOption.CERTMGR_CERT_REVOKE) {

            // 验证PIN码
            response = verifyPin(certMgrConfig.getPin());
            // The public verifyPin replaces the local response and has already synced its result
            // into the shared field, so this path syncs a failed PIN check even when the method
            // returns early below.
            if (response.isSuccessful()) {
                // 证书吊销
                certRevoke(certMgrConfig, response);

            } else if (response.getCode() == ErrorCode.ERROR_APP_NEED_RESET.getCode()) {

                // 证书cid注销，先获取证书cid
                CertMgrResponse cidRsp = (CertMgrResponse) getCid();
                // getCid always builds a CertMgrResponse, so the cast holds. A failed CID lookup
                // is returned as-is and the revocation is not attempted.
                if (!cidRsp.isSuccessful()) {
                    return cidRsp;
                }

                // 证书吊销
                certMgrConfig.setCertId(cidRsp.getCertCid());
                // When the application needs a reset and the PIN cannot be used, revocation falls
                // back to the certificate's CID. certRevokeByCid receives the same response object
                // that still carries the failed PIN result, so the final success check sees
                // whatever that hook leaves in it.
                certRevokeByCid(certMgrConfig, response);

            } else {
                // Any PIN failure other than ERROR_APP_NEED_RESET (for example a plain wrong PIN)
                // ends the revocation with the verifyPin response.
                return response;
            }
        } else if (option == CertOption.CERTMGR_CERT_REVOKE_BY_CID) {

            // 根据证书cid吊销
            certRevokeByCid(certMgrConfig, response);

        } else if (option == CertOption.CERTMGR_CERT_REVOKE_BY_CIDS) {

            // 批量吊销证书
            certRevokeByCids(certMgrConfig, response);

        } else if (option == CertOption.CERTMGR_CERT_UNLOCK) {

            // 客户端证书解锁
            certUnlock(certMgrConfig, response);

        } else if (option == CertOption.CERTMGR_QUERY_CERT_ALLENDPOINT) {

            // 终端证书批量查询
            certQueryAllEndpoint(certMgrConfig, response);

        } else if (option == CertOption.CERTMGR_QUERY_CERT_ALLLOCAL) {

            // 列举本地证书
            certQueryAllLocal(certMgrConfig, response);

        } else if (option == CertOption.CERTMGR_UPDATE_CERTALIAS_BY_CID) {

            // 更新用户别名
            certUpdateAlias(certMgrConfig, response);
        } else if (option == CertOption.CERTMGR_CERT_FASTAUTH) {

            // 证书快速认证
            fastAuth(certMgrConfig, response);
        } else {

            // Unknown or null option: the error set here makes the success check below return
            // before any status query or sync.
            response.setCode(ErrorCode.ERR_WRONG_CERT_OPTION.getCode());
            response.setMsg(ErrorCode.ERR_WRONG_CERT_OPTION.getMessage());
        }

        // Failed operations are returned without a status query or syncResponse, so the shared
        // response is updated only for successful operations, apart from the revoke path's
        // verifyPin.
        if (!response.isSuccessful()) {
            return response;
        }

        // 证书状态查询
        certState(response);

        // Copies this call's code, status and ctx into the shared response after the status query
        // has added the current certificate status.
        syncResponse(response);

        return response;
    }

    /**
     * 任务前准备
     *
     * @param certMgrConfig
     * @return
     */
    protected abstract BaseResponse prepareJob(CertMgrConfig certMgrConfig);


    /**
     * 证书状态查询
     *
     * @param response
     */
    protected void certState(CertMgrResponse response) {

        // Queries only the local certificate state. The result is applied to the response passed
        // in, which usually already holds the outcome of the preceding operation.
        SmfApiResult smfApiResult = smfApi.certState(LocalOnly.LOCAL);
        // The status is recorded in the inherited state and also on the response, and both are set
        // whether or not the query succeeded. certServerCert, by contrast, copies the status only
        // on success.
        setCertStatus(smfApiResult.getCertStatus());
        updateResponse(smfApiResult, response);

        // 响应中增加证书状态
        response.setCertStatus(smfApiResult.getCertStatus());
    }

    /**
     * 单独本地证书状态查询
     *
     * @return
     */
    public CertMgrResponse certLocalState() {

        // Standalone version of certState: it uses its own response and syncs it, so callers can
        // refresh the shared status without running another operation.
        CertMgrResponse response = new CertMgrResponse();

        SmfApiResult smfApiResult = smfApi.certState(LocalOnly.LOCAL);
        setCertStatus(smfApiResult.getCertStatus());
        updateResponse(smfApiResult, response);
        // 响应中增加证书状态
        response.setCertStatus(smfApiResult.getCertStatus());

        syncResponse(response);

        return response;

    }

    /**
     * 单独服务端证书状态查询
     *
     * @return
     */
    public CertMgrResponse certServerCert() {

        CertMgrResponse response = new CertMgrResponse();

        // Asks for the server-side state instead of the local one.
        SmfApiResult smfApiResult = smfApi.certState(LocalOnly.SERVER);

        updateResponse(smfApiResult, response);

        // The status is copied only when the server query succeeds, so a failed query leaves both
        // the inherited status and the response's status untouched.
        if (smfApiResult.isSuccess()) {
            setCertStatus(smfApiResult.getCertStatus());
            // 响应中增加证书状态
            response.setCertStatus(smfApiResult.getCertStatus());

        }
        syncResponse(response);

        return response;

    }

    /**
     * 验证口令
     *
     * @param pin
     * @return
     */
    public CertMgrResponse verifyPin(String pin) {

        // Public wrapper that verifies the PIN into a fresh response and syncs the result,
        // including failures, into the shared field.
        CertMgrResponse response = new CertMgrResponse();

        verifyPin(pin, response);

        syncResponse(response);

        return response;
    }

    /**
     * 验证口令
     *
     * @param pin
     * @param response
     */
    protected void verifyPin(String pin, CertMgrResponse response) {

        // Core PIN check shared by certMgr and the public overload. A success triggers a fresh
        // status query; a failure may mark the certificate locked.
        SmfApiResult smfApiResult = smfApi.verifyPin(pin);
        updateResponse(smfApiResult, response);

        // The remaining retry count is reported on the response whether or not the PIN was
        // correct.
        response.setRetryCount(smfApiResult.getRetryCount());

        // On a correct PIN the status is re-read. On a wrong PIN, a retry count of 0 or below sets
        // LOCKED locally without querying. For example, retryCount 0 sets CERT_ST_LOCKED, while
        // retryCount 2 leaves the status unchanged and only reports 2.
        if (response.isSuccessful()) {
            // 口令验证成功后，查询证书状态。
            certState(response);
        } else if (smfApiResult.getRetryCount() <= 0) {
            // 口令验证错误时，根据返回参数retryCount，判断证书状态。
            response.setCertStatus(CertStatus.CERT_ST_LOCKED);
            setCertStatus(CertStatus.CERT_ST_LOCKED);
        }

    }

    /**
     * 证书导出
     *
     * @param certType 证书类型
     * @return
     */
    public BaseResponse exportCertificate(CertType certType) {

        // The export call runs before the response exists. Only a successful export copies the
        // Base64 certificate.
        SmfApiResult smfApiResult = smfApi.exportCertificate(certType);

        CertMgrResponse response = new CertMgrResponse();
        updateResponse(smfApiResult, response);

        if (response.isSuccessful()) {
            // Only SIGN goes to signCert; any other CertType is stored as encCert. A null certType
            // reaches equals only on success, where it would throw.
            if (certType.equals(CertType.SIGN)) {
                response.setSignCert(smfApiResult.getB64Cert());
            } else {
                response.setEncCert(smfApiResult.getB64Cert());
            }
        }

        return response;
    }

    /**
     * 导出公钥
     *
     * @param certType   证书类型
     * @param pubkeyType 公钥类型
     * @return
     */
    public BaseResponse exportPublicKey(CertType certType, PubkeyType pubkeyType) {

        // Same SIGN-versus-other split as exportCertificate, applied to the Base64 public key.
        SmfApiResult smfApiResult = smfApi.exportPublicKey(certType, pubkeyType);

        CertMgrResponse response = new CertMgrResponse();
        updateResponse(smfApiResult, response);

        if (response.isSuccessful()) {
            if (certType.equals(CertType.SIGN)) {
                response.setSignPubkey(smfApiResult.getB64PublicKey());
            } else {
                response.setEncPubkey(smfApiResult.getB64PublicKey());
            }
        }

        return response;
    }

    /**
     * 列举本地证书
     *
     * @param certMgrConfig 证书管理配置
     * @return
     */
    public BaseResponse certQueryAllLocal(CertMgrConfig certMgrConfig) {
        // Public listing that does not sync, so the shared response is not changed by a local
        // query.
        CertMgrResponse mgrResponse = new CertMgrResponse();

        // The config's certDir is passed as the dfkTip argument, together with the device dfk.
        String dfkTip = certMgrConfig.getCertDir();
        String devDfk = certMgrConfig.getDevDfk();

        SmfApiResult smfApiResult = smfApi.certQueryAllLocal(dfkTip, devDfk);
        updateResponse(smfApiResult, mgrResponse);

        // The list is copied even when the call failed, so callers should check the code before
        // using it.
        mgrResponse.setCertList(smfApiResult.getCertList());

        return mgrResponse;
    }


    /**
     * 列举本地证书
     *
     * @param certMgrConfig 证书管理配置
     * @return
     */
    protected BaseResponse certQueryAllLocal(CertMgrConfig certMgrConfig,
                                             CertMgrResponse response) {

        // Overload used by certMgr. It fills the caller's response and returns that same object,
        // and certMgr then adds a status query and sync on success.
        String dfkTip = certMgrConfig.getCertDir();
        String devDfk = certMgrConfig.getDevDfk();

        SmfApiResult smfApiResult = smfApi.certQueryAllLocal(dfkTip, devDfk);
        updateResponse(smfApiResult, response);

        response.setCertList(smfApiResult.getCertList());

        return response;
    }


    /**
     * 证书延期
     *
     * @param certMgrConfig
     * @return
     */
    protected abstract BaseResponse certDelay(CertMgrConfig certMgrConfig,
                                              CertMgrResponse response);

    /**
     * 证书申请
     *
     * @param response
     * @return
     */
    protected abstract BaseResponse certEnroll(CertMgrConfig certMgrConfig,
                                               CertMgrResponse response);


    /**
     * 证书吊销
     *
     * @param certMgrConfig
     * @param response
     * @return
     */
    protected abstract BaseResponse certRevoke(CertMgrConfig certMgrConfig,
                                               CertMgrResponse response);

    /**
     * 证书cid吊销
     *
     * @param certMgrConfig
     * @param response
     * @return
     */
    protected abstract BaseResponse certRevokeByCid(CertMgrConfig certMgrConfig,
                                                    CertMgrResponse response);

    /**
     * 批量证书吊销
     *
     * @param certMgrConfig
     * @param response
     * @return
     */
    protected abstract BaseResponse certRevokeByCids(CertMgrConfig certMgrConfig,
                                                     CertMgrResponse response);

    /**
     * 证书解锁
     *
     * @param certMgrConfig
     * @param response
     * @return
     */
    protected abstract BaseResponse certUnlock(CertMgrConfig certMgrConfig,
                                               CertMgrResponse response);

    /**
     * 证书更新别名
     *
     * @param certMgrConfig
     * @param response
     * @return
     */
    protected abstract BaseResponse certUpdateAlias(CertMgrConfig certMgrConfig,
                                                    CertMgrResponse response);

    /**
     * 证书快速认证
     *
     * @param certMgrConfig
     * @param response
     * @return
     */
    protected BaseResponse fastAuth(CertMgrConfig certMgrConfig,
                                    CertMgrResponse response) {
        // The base implementation leaves the response exactly as given and makes no smfApi call.
        return response;
    }

    /**
     * 终端证书查询
     *
     * @param certMgrConfig
     * @param response
     * @return
     */
    protected abstract BaseResponse certQueryAllEndpoint(CertMgrConfig certMgrConfig,
                                                         CertMgrResponse response);


    /**
     * 初始化认证
     *
     * @param initAuthConfig
     * @return
     */
    public abstract BaseResponse initAuth(InitAuthConfig initAuthConfig);

    /**
     * 设置参数
     *
     * @param userOption
     * @param value
     * @return
     */
    public CertMgrResponse setOption(UserOption userOption, Object value) {

        // Only what updateResponse takes from the result reaches the caller; no option value is
        // copied here, and nothing is synced.
        CertMgrResponse cmr = new CertMgrResponse();

        SmfApiResult soar = smfApi.setOption(userOption, value);

        updateResponse(soar, cmr);

        return cmr;
    }

    /**
     * 获取配置信息
     *
     * @param userInfo
     * @return
     */
    public CertMgrResponse getInfo(UserInfo userInfo) {

        CertMgrResponse cmr = new CertMgrResponse();

        // No field of the info result is copied explicitly; the caller receives only what
        // updateResponse applies.
        SmfApiResult giar = smfApi.getInfo(userInfo);

        updateResponse(giar, cmr);

        return cmr;
    }

    /**
     * 修改PIN
     *
     * @param oldPin
     * @param newPin
     * @return
     */
    public BaseResponse changePin(String oldPin, String newPin) {

        // Changing the PIN follows the same retry and lock rules as verifyPin, because it also
        // authenticates with the old PIN.
        CertMgrResponse response = new CertMgrResponse();

        SmfApiResult smfApiResult = smfApi.changePin(oldPin, newPin);

        updateResponse(smfApiResult, response);

        response.setRetryCount(smfApiResult.getRetryCount());

        // Same branches as verifyPin. Success re-reads the certificate status; a failure with a
        // retry count of 0 or less marks the certificate locked, with no status query.
        if (response.isSuccessful()) {
            // 口令验证成功后，查询证书状态。
            certState(response);
        } else if (smfApiResult.getRetryCount() <= 0) {
            // 口令验证错误时，根据返回参数retryCount，判断证书状态。
            response.setCertStatus(CertStatus.CERT_ST_LOCKED);
            setCertStatus(CertStatus.CERT_ST_LOCKED);
        }

        // The changePin result is applied a second time after the branch above, which may have
        // applied the state query's result to the same response.
        updateResponse(smfApiResult, response);

        syncResponse(response);

        return response;
    }

    /**
     * 重置所有设置
     *
     * @return
     */
    public BaseResponse resetAll() {

        // On a successful reset the certificate state is queried again, since the reset may change
        // it. The result is synced whether or not the reset succeeded.
        CertMgrResponse response = new CertMgrResponse();

        SmfApiResult smfApiResult = smfApi.resetAll();

        updateResponse(smfApiResult, response);

        if (response.isSuccessful()) {
            certState(response);
        }

        syncResponse(response);

        return response;
    }

    /**
     * 获取 SDK 版本号
     *
     * @return
     */
    public BaseResponse getSdkVersion() {

        CertMgrResponse response = new CertMgrResponse();

        // The version is copied regardless of success and is not synced.
        SmfApiResult smfApiResult = smfApi.getSdkVersion();

        updateResponse(smfApiResult, response);

        response.setSdkVersion(smfApiResult.getSdkVersion());

        return response;
    }

    /**
     * 获取证书cid
     *
     * @return
     */
    public BaseResponse getCid() {

        CertMgrResponse response = new CertMgrResponse();

        // Also used by certMgr's revoke fallback, which reads certCid from this response after
        // checking success. Here the CID is copied unconditionally.
        SmfApiResult smfApiResult = smfApi.getCid();

        updateResponse(smfApiResult, response);

        response.setCertCid(smfApiResult.getCertCid());

        return response;
    }

    /**
     * 获取证书信息
     *
     * @param certType
     * @param InfoOption
     * @return
     */
    public BaseResponse getCertInfo(CertType certType, String InfoOption) {

        CertMgrResponse response = new CertMgrResponse();

        // InfoOption is passed through to smfApi unchanged. The certInfo field is filled even on
        // failure.
        SmfApiResult smfApiResult = smfApi.getCertInfo(certType, InfoOption);

        updateResponse(smfApiResult, response);

        response.setCertInfo(smfApiResult.getCertInfo());

        return response;
    }

    /**
     * 获取证书指定oid的扩展字段内容
     *
     * @param certType
     * @param oid
     * @return
     */
    public BaseResponse getCertInfoByOid(CertType certType, String oid) {

        CertMgrResponse response = new CertMgrResponse();

        // Shares the certInfo output field with getCertInfo; the result is the extension content
        // selected by the OID.
        SmfApiResult smfApiResult = smfApi.getCertInfoByOid(certType, oid);

        updateResponse(smfApiResult, response);

        response.setCertInfo(smfApiResult.getCertInfo());

        return response;
    }

    /**
     * 获取证书距过期的天数
     *
     * @return
     */
    public BaseResponse getCertExpired() {

        CertMgrResponse response = new CertMgrResponse();

        // leftDays is copied without checking success, so its value on failure is whatever the
        // result carries.
        SmfApiResult smfApiResult = smfApi.getCertExpired();

        updateResponse(smfApiResult, response);

        response.setLeftDays(smfApiResult.getLeftDays());

        return response;
    }

    /**
     * 设置http/https代理参数
     *
     * @param type
     * @param param
     * @return
     */
    public BaseResponse setProxyParam(ProxyProtocolType type, String param) {

        CertMgrResponse response = new CertMgrResponse();

        // Only the call's outcome is reported; no status query or sync follows.
        SmfApiResult smfApiResult = smfApi.setProxyParam(type, param);

        updateResponse(smfApiResult, response);
        return response;
    }

    /**
     * 导入签名证书到Key证书
     *
     * @param rappfx
     * @param pass
     * @return
     */
    public BaseResponse importSignPfx(byte[] rappfx, byte[] pass) {

        CertMgrResponse response = new CertMgrResponse();

        // The true flag selects the signing key pair. importEncPfx passes false for the encryption
        // pair.
        SmfApiResult iprs = smfApi.importPfx(true, rappfx, pass);

        updateResponse(iprs, response);

        if (response.isSuccessful()) {
            certState(response);
        }

        syncResponse(response);

        return response;
    }

    /**
     * 导入加密证书到Key证书
     *
     * @param encpfx
     * @param pass
     * @return
     */
    public BaseResponse importEncPfx(byte[] encpfx, byte[] pass) {

        // Same flow as importSignPfx with the false flag: on success the state is re-queried, and
        // the result is synced either way.
        CertMgrResponse response = new CertMgrResponse();

        // 导入加密证书
        SmfApiResult iper = smfApi.importPfx(false, encpfx, pass);

        updateResponse(iper, response);

        if (response.isSuccessful()) {
            certState(response);
        }

        syncResponse(response);

        return response;
    }

    /**
     * 导入签名证书和加密证书到密码盾
     *
     * @param rappfx
     * @param encpfx
     * @param pass
     * @return
     */
    public BaseResponse importSignAndEncPfx(byte[] rappfx, byte[] encpfx, byte[] pass) {

        // Imports the signing pair first, then optionally the encryption pair, with a single
        // password for both. A status query and sync follow.
        CertMgrResponse response = new CertMgrResponse();

        // 导入签名密钥对
        SmfApiResult iprs = smfApi.importPfx(true, rappfx, pass);

        updateResponse(iprs, response);

        // The encryption PFX is imported only if the signing import succeeded and encpfx has at
        // least one byte. For example, an empty array imports only the signing pair. A null encpfx
        // throws at length once the signing import succeeds.
        if (response.isSuccessful()) {
            // 导入加密密钥对
            if (encpfx.length > 0) {
                // This second result is applied to the same response, so a failure here makes the
                // response fail and skips the status query below.
                SmfApiResult iper = smfApi.importPfx(false, encpfx, pass);
                updateResponse(iper, response);
            }
        }

        if (response.isSuccessful()) {
            certState(response);
        }

        syncResponse(response);

        return response;
    }


    /**
     * 签名数据
     *
     * @param data     待签名数据
     * @return
     */
    public BaseResponse signData(String data) {

        CertMgrResponse response = new CertMgrResponse();

        // Plain signing: the output goes to signedMsg. The two-step hashing overload uses
        // receiveMsg instead.
        SmfApiResult smfApiResult = smfApi.signData(data);

        updateResponse(smfApiResult, response);

        response.setSignedMsg(smfApiResult.getSignedMsg());

        return response;
    }


    /**
     * 二次哈希签名数据
     *
     * @param data 待签名数据
     * @return
     */
    public BaseResponse signData(String data, DigestType digestType, int signFlag) {

        CertMgrResponse response = new CertMgrResponse();

        // Unlike the single-argument signData, this overload returns its output in receiveMsg, and
        // the flag is passed as a raw int.
        SmfApiResult soar = smfApi.signData(data, digestType, signFlag);

        updateResponse(soar, response);

        response.setReceiveMsg(soar.getReceiveMsg());

        return response;
    }

    /**
     * 签名数据
     *
     * @param data     待签名数据
     * @return
     */
    public BaseResponse signDataForDigest(String data) {

        CertMgrResponse response = new CertMgrResponse();

        // Calls signDataEx and returns its output in the same signedMsg field that signData uses.
        SmfApiResult smfApiResult = smfApi.signDataEx(data);

        updateResponse(smfApiResult, response);

        response.setSignedMsg(smfApiResult.getSignedMsg());

        return response;
    }


    /**
     * 验签
     *
     * @param digestType 摘要算法
     * @param signedMsg  签名数据
     * @param cert       签名证书
     * @param data       原文数据
     * @return
     */
    public BaseResponse verifyData(DigestType digestType, String signedMsg, String cert, String data) {

        CertMgrResponse response = new CertMgrResponse();
        // Only the verification outcome is returned; no data fields are copied.
        SmfApiResult smfApiResult = smfApi.verifyData(digestType, signedMsg, cert, data);

        updateResponse(smfApiResult, response);

        return response;
    }

    /**
     * 数据MAC计算
     *
     * @param macType
     * @param encmsg
     * @param data
     * @return
     */
    public BaseResponse mac(MacType macType, byte[] encmsg, byte[] data) {

        // This method has no local response, so updateResponse receives the shared field and the
        // MAC result is written onto the object that getResponse exposes.
        SmfApiResult smfApiResult = smfApi.mac(macType, encmsg, data);

        // The object returned by updateResponse is used for the receiveMsg write and is what the
        // method returns.
        CertMgrResponse cmr = updateResponse(smfApiResult, response);

        cmr.setReceiveMsg(smfApiResult.getReceiveMsg());

        return cmr;
    }

    /**
     * 消息签名
     *
     * @param data
     * @return
     */
    public BaseResponse signMessage(String data) {

        CertMgrResponse response = new CertMgrResponse();

        SmfApiResult smfApiResult = smfApi.signMessage(data);

        updateResponse(smfApiResult, response);

        response.setSignedMsg(smfApiResult.getSignedMsg());

        return response;
    }

    /**
     * 消息签名(自定义摘要算法)
     *
     * @param data
     * @return
     */
    public BaseResponse signMessage(String data,
                                    DigestType digestType,
                                    SignFlag signFlag) {

        CertMgrResponse response = new CertMgrResponse();

        SmfApiResult smfApiResult = smfApi.signMessageEx(data, digestType, signFlag);

        updateResponse(smfApiResult, response);

        response.setSignedMsg(smfApiResult.getSignedMsg());

        return response;
    }

    /**
     * 消息验签
     *
     * @param signedMessage
     * @return
     */
    public BaseResponse verifyMessage(String signedMessage) {

        CertMgrResponse response = new CertMgrResponse();

        SmfApiResult smfApiResult = smfApi.verifyMessage(signedMessage);

        updateResponse(smfApiResult, response);

        return response;
    }

    public BaseResponse verifyMessage(String signedMsgWithCert, boolean IsDetachData) {
        CertMgrResponse response = new CertMgrResponse();

        // The result's original bytes are turned into originData. IsDetachData is passed straight
        // through to verifyMessageEx.
        SmfApiResult smfApiResult = smfApi.verifyMessageEx(signedMsgWithCert, IsDetachData);

        updateResponse(smfApiResult, response);

        // The String is built without checking success, so if getOriginal returns null the
        // constructor throws a NullPointerException.
        response.setOriginData(new String(smfApiResult.getOriginal()));

        return response;
    }

    /**
     * 消息验签
     *
     * @param signedMsg
     * @param signCert
     * @param signOriginData
     * @return
     */
    public BaseResponse verifyMessage(String signedMsg, String signCert, String signOriginData) {
        CertMgrResponse response = new CertMgrResponse();

        // Three-argument form: the signature, certificate and original data are passed separately,
        // and only the outcome is returned.
        SmfApiResult smfApiResult = smfApi.verifyMessageEx(signedMsg, signCert, signOriginData);

        updateResponse(smfApiResult, response);

        return response;
    }

    /**
     * 消息验签，调用在线核验接口
     *
     * @param signedMsg
     * @param signCert
     * @param signOriginData
     * @return
     */
    public BaseResponse verifyMessageOnline(String signedMsg, String signCert, String signOriginData) {
        CertMgrResponse response = new CertMgrResponse();

        // Same arguments as the local three-argument verifyMessage, but the call goes through
        // smfApi's online verification method.
        SmfApiResult smfApiResult = smfApi.verifyMessageOnline(signedMsg, signCert, signOriginData);

        updateResponse(smfApiResult, response);

        return response;
    }

    /**
     * 消息加密
     *
     * @param certificate  加密数字证书列表
     * @param originalText 待加密数据
     * @return
     */
    public BaseResponse encryptMessage(String[] certificate, String originalText) {

        CertMgrResponse response = new CertMgrResponse();

        // One call encrypts for every certificate in the array; the PKCS#7 output goes to
        // pkcs7Msg.
        SmfApiResult smfApiResult = smfApi.encryptMessage(certificate, originalText);

        updateResponse(smfApiResult, response);

        response.setPkcs7Msg(smfApiResult.getPkcs7Msg());

        return response;
    }

    /**
     * 消息解密
     *
     * @param cipherText
     * @return
     */
    public BaseResponse decryptMessage(String cipherText) {

        CertMgrResponse response = new CertMgrResponse();

        // Decrypts with the key held by the device and returns the plaintext as originData.
        SmfApiResult smfApiResult = smfApi.decryptMessage(cipherText);

        updateResponse(smfApiResult, response);

        // Converted without a success check, so the same null rule applies as in verifyMessage.
        response.setOriginData(new String(smfApiResult.getOriginal()));

        return response;
    }

    /**
     * 对称加密
     *
     * @param original
     * @param encryptType
     * @param IV
     * @return
     */
    public BaseResponse encryptDataBySessionKey(byte[] original, SymmetricAlgorithmType encryptType, byte[] IV) {

        CertMgrResponse response = new CertMgrResponse();

        // The IV is passed through unchanged and the ciphertext is returned as cipherText.
        SmfApiResult smfApiResult = smfApi.encryptDataBySessionKey(original, encryptType, IV);

        updateResponse(smfApiResult, response);

        response.setCipherText(smfApiResult.getCipherText());

        return response;
    }

    /**
     * 对称解密
     *
     * @param cipherText
     * @param IV
     * @return
     */
    public BaseResponse decryptDataBySessionKey(byte[] cipherText, byte[] IV) {

        CertMgrResponse response = new CertMgrResponse();

        SmfApiResult result = smfApi.decryptDataBySessionKey(cipherText, IV);

        updateResponse(result, response);

        // The decrypted output is placed in cipherText, the same field that
        // encryptDataBySessionKey fills.
        response.setCipherText(result.getCipherText());

        return response;
    }

    /**
     * 安全数据投递
     *
     * @param receiverCert    接受者加密证书
     * @param senderRAppCert  发送者签名证书
     * @param plainText       原文
     * @param encryptionAlgId 加密算法
     * @return
     */
    public BaseResponse encryptMessage(String receiverCert, String senderRAppCert, String plainText, PubkeyType signAlgorithm, SymmetricAlgorithmType encryptionAlgId) {

        CertMgrResponse response = new CertMgrResponse();

        // The signature algorithm and symmetric algorithm are chosen by the caller; the envelope
        // is returned in pkcs7Msg.
        SmfApiResult soar = smfApi.encryptMessage(receiverCert, senderRAppCert, plainText, signAlgorithm, encryptionAlgId);

        updateResponse(soar, response);

        response.setPkcs7Msg(soar.getPkcs7Msg());

        return response;
    }

    /**
     * 安全数据验签
     *
     * @param plainText       原文
     * @param encryptionAlgId 加密算法
     * @return
     */
    public BaseResponse decryptMessage(String plainText, SymmetricAlgorithmType encryptionAlgId) {

        CertMgrResponse response = new CertMgrResponse();

        SmfApiResult smfApiResult = smfApi.decryptMessage(plainText, encryptionAlgId);

        updateResponse(smfApiResult, response);

        // Two outputs are filled: originData from the original bytes (constructed even on failure)
        // and receiveMsg from the result.
        response.setOriginData(new String(smfApiResult.getOriginal()));
        response.setReceiveMsg(smfApiResult.getReceiveMsg());

        return response;
    }

    /**
     * 加密数字信封、加密数据、签名
     *
     * @param plainText      原文（十六进制字符串）
     * @param recipientCert  接收方加密证书
     * @param signAlgorithm  签名算法标识
     * @return
     */
    public BaseResponse encSessionKeyAndSign(String plainText,
                                             String recipientCert,
                                             PubkeyType signAlgorithm) {

        CertMgrResponse response = new CertMgrResponse();

        // The envelope and signature output is returned in the shared cipherText field.
        SmfApiResult smfApiResult = smfApi.encSessionKeyAndSign(plainText,
                recipientCert,
                signAlgorithm);

        updateResponse(smfApiResult, response);

        response.setCipherText(smfApiResult.getCipherText());

        return response;
    }

    /**
     * 验签、解密数字信封，解密密文
     *
     * @param signedData     签名数据 ：十六进制字符串
     * @param signCert       签名证书：BASE64编码字符串
     * @param enc_sign       签名算法标识
     * @param flag           标志
     * @return
     */
    public BaseResponse decSessionKeyAndVerify(String signedData,
                                               String signCert,
                                               PubkeyType enc_sign,
                                               int flag) {

        CertMgrResponse response = new CertMgrResponse();

        // The flag is passed as a raw int. The recovered output is also returned in cipherText.
        SmfApiResult smfApiResult = smfApi.decSessionKeyAndVerify(signedData,
                signCert,
                enc_sign,
                flag);

        updateResponse(smfApiResult, response);

        response.setCipherText(smfApiResult.getCipherText());

        return response;
    }

    /**
     * 解密数字信封
     *
     * @param encryptedKey   加密密钥数据
     * @param enc_alg_id     对称加密算法标识
     * @param enc_sign       签名算法标识
     * @return
     */
    public BaseResponse decryptSessionKey(String encryptedKey,
                                          CipherType enc_alg_id,
                                          int enc_sign) {

        CertMgrResponse response = new CertMgrResponse();

        // Here enc_sign is an int, unlike the PubkeyType of the same name in
        // decSessionKeyAndVerify. The output goes to cipherText.
        SmfApiResult smfApiResult = smfApi.decryptSessionKey(encryptedKey, enc_alg_id, enc_sign);

        updateResponse(smfApiResult, response);

        response.setCipherText(smfApiResult.getCipherText());

        return response;
    }

    /**
     * 根据设备内密钥ID进行对称密钥加密
     *
     * @param keyId
     * @param cipherType
     * @param keyType
     * @param securityKey
     * @param iv
     * @return
     */
    public BaseResponse cipherByKeyId(int keyId,
                                      SymmetricAlgorithmType cipherType,
                                      String keyType,
                                      byte[] securityKey,
                                      byte[] iv) {

        CertMgrResponse response = new CertMgrResponse();

        // Encrypts with a key selected by its device key ID; keyType and securityKey are passed
        // through unchanged.
        SmfApiResult smfApiResult = smfApi.cipherByKeyId(keyId,
                cipherType,
                keyType,
                securityKey,
                iv);

        updateResponse(smfApiResult, response);

        response.setCipherText(smfApiResult.getCipherText());
        return response;
    }


    /**
     * ECC数据解密
     *
     * @param encryptedData
     * @param symAlgId
     * @return
     */
    public BaseResponse eccDecryptData(String encryptedData,
                                       int symAlgId) {
        CertMgrResponse response = new CertMgrResponse();

        // symAlgId is passed as a raw int, and the plaintext is built from the original bytes
        // without a success check.
        SmfApiResult smfApiResult = smfApi.eccDecryptData(encryptedData,
                symAlgId);

        updateResponse(smfApiResult, response);

        response.setOriginData(new String(smfApiResult.getOriginal()));

        return response;
    }

    /**
     * 释放资源
     *
     * @return
     */
    public BaseResponse releaseResource() {

        CertMgrResponse response = new CertMgrResponse();

        // Uninitializes the smfApi session and syncs the outcome so the shared response reflects
        // the release.
        SmfApiResult smfApiResult = smfApi.unInitialize();

        updateResponse(smfApiResult, response);

        syncResponse(response);

        return response;
    }


    /**
     * SSL连接测试
     *
     * @param ip
     * @param port
     * @param ct
     * @param timeOut
     * @param useProxy
     * @return
     */
    public BaseResponse SSLConnectTest(
            String ip,
            int port,
            int ct,
            int timeOut,
            boolean useProxy) {

        CertMgrResponse response = new CertMgrResponse();

        // Only the connection outcome is reported; ct and timeOut are passed through unchanged.
        SmfApiResult smfApiResult = smfApi.sslConnectTest(
                ip,
                port,
                ct,
                timeOut,
                useProxy);

        updateResponse(smfApiResult, response);

        return response;

    }

    /**
     * SSL速度测试
     *
     * @param ip
     * @param port
     * @param ct
     * @param timeOut
     * @param flag
     * @return
     */
    public BaseResponse sslSpeedTest(
            String ip,
            int port,
            int ct,
            int timeOut,
            SpeedTestFlag flag) {

        CertMgrResponse response = new CertMgrResponse();

        SmfApiResult smfApiResult = smfApi.sslSpeedTest(
                ip,
                port,
                ct,
                timeOut,
                flag);

        updateResponse(smfApiResult, response);

        // The setters are chained, so setSpeedTimes must return the response. The spend-times
        // value is stored as speedTimes.
        response.setSpeedTimes(smfApiResult.getSpendTimes())
                .setSpeed(smfApiResult.getSpeed());

        return response;
    }

    /**
     * 注册用户
     *
     * @return
     */
    public BaseResponse RegisteUser(
            String userName,
            String userPaswd,
            String email,
            String phone) {

        CertMgrResponse certMgrResponse = new CertMgrResponse();

        // The server URL comes from the userConfig stored by initSmf; the other four values are
        // passed as given.
        SmfApiResult smfApiResult = smfApi.registerUser(userConfig.getCertServerUrl(),
                userName,
                userPaswd,
                email,
                phone);

        updateResponse(smfApiResult, certMgrResponse);

        return certMgrResponse;
    }

    /**
     * 解析原文
     *
     * @param signedBuf Base64 编码后的 签名值 或 带有合法证书信息的签名值
     * @param sigIndex  VerifyMessage 带有合法证书信息的签名值，根据此参数获取签名值
     * @param flag      标志
     * @return
     */
    public BaseResponse parseSignedMessage(String signedBuf, int sigIndex, SignDataItem flag) {

        CertMgrResponse response = new CertMgrResponse();

        // The item to extract is chosen by flag and sigIndex, and the extracted item is returned
        // in data.
        SmfApiResult smfApiResult = smfApi.parseSignedMessage(signedBuf, sigIndex, flag);

        updateResponse(smfApiResult, response);
        response.setData(smfApiResult.getData());

        return response;

    }

    /**
     * 清除传统认证模式的认证结果缓存
     *
     * @return
     */
    public BaseResponse clearAuthToken() {

        CertMgrResponse response = new CertMgrResponse();

        // Only the outcome is reported; neither the certificate status nor the shared response
        // changes.
        SmfApiResult smfApiResult = smfApi.clearAuthToken();

        updateResponse(smfApiResult, response);

        return response;

    }

    /**
     * 返回认证结果中额外的用户数据
     *
     * @return
     */
    public BaseResponse getExtraAuthData() {

        CertMgrResponse response = new CertMgrResponse();

        // The extra user data from the last authentication is returned in data, without a success
        // check.
        SmfApiResult smfApiResult = smfApi.getExtraAuthData();

        updateResponse(smfApiResult, response);

        response.setData(smfApiResult.getData());

        return response;

    }

    /**
     * 清除芯片信息
     *
     * @return
     */
    static BaseResponse resetAllData() {

        // Static, so it cannot use the instance's smfApi; it builds its own SmfApi for this one
        // call.
        SmfApi smfApi = new SmfApi();

        SmfApiResult smfApiResult = smfApi.resetAllData();

        CertMgrResponse response = new CertMgrResponse();

        // Without updateResponse, only failures are copied explicitly. On success the response
        // keeps the defaults of a new CertMgrResponse.
        if (!smfApiResult.isSuccess()) {
            response.setCode(smfApiResult.getCode());
            response.setMsg(smfApiResult.getMessage());
        }

        return response;

    }

    /**
     * 同步数据
     *
     * @param cmr
     */
    protected synchronized void syncResponse(CertMgrResponse cmr) {

        // Synchronized on this object, so concurrent syncs do not interleave their writes. Only
        // code, certStatus and ctx are copied; message and output fields stay on the per-call
        // response.
        response.setCode(cmr.getCode());
        response.setCertStatus(cmr.getCertStatus());
        response.setCtx(cmr.getCtx());
    }

    /**
     * 安全数据投递
     *
     * @param receiverCerts    [接收方证书1,接收方证书n]
     * @param plainMsg         待签名数据
     * @return
     */
    public BaseResponse encryptMessageAndSign(String[] receiverCerts,
                                              String plainMsg) {

        CertMgrResponse response = new CertMgrResponse();

        // Encrypts for every receiver certificate and signs in one call; the output is returned in
        // data.
        SmfApiResult smfApiResult = smfApi.encryptMessageAndSign(receiverCerts, plainMsg);

        updateResponse(smfApiResult, response);

        response.setData(smfApiResult.getData());

        return response;
    }

    /**
     * 解析密文
     *
     * @param pkcs7Msg
     * @return
     */
    public BaseResponse decryptMessageAndVerify(String pkcs7Msg) {

        CertMgrResponse response = new CertMgrResponse();

        // The raw original value is stored as plainTxt, without the String conversion used by
        // decryptMessage.
        SmfApiResult smfApiResult = smfApi.SMF_DecryptMessageAndVerify(pkcs7Msg);

        updateResponse(smfApiResult, response);

        response.setPlainTxt(smfApiResult.getOriginal());

        return response;
    }

    public CertMgrResponse encAppData(ProtocolType protocolType,
                                      byte[] original,
                                      boolean isRsa) {

        // Only the enum's numeric value reaches smfApi. isRsa is passed through unchanged.
        SmfApiResult smfApiResult = smfApi.encAppData(protocolType.getValue(), original, isRsa);

        CertMgrResponse response = new CertMgrResponse();
        updateResponse(smfApiResult, response);

        if (response.isSuccessful()) {
            response.setCipherText(smfApiResult.getCipherText());
            // A raw flag of 0 maps to ORIGIN and any other value to CIPHER. For example, 0 gives
            // ORIGIN, while 1 or -1 gives CIPHER.
            response.setEncFlag(smfApiResult.getEncFlag() == 0 ?
                    EncFlag.ORIGIN : EncFlag.CIPHER);
        }

        return response;
    }
}
