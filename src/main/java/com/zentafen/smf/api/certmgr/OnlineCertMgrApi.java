/*
 * Carries out each certificate-management step by reading the needed fields from its config,
 * making one smfApi call and merging the SmfApiResult into a CertMgrResponse through
 * updateResponse. Some steps also copy an extra field from the result into the response: the ctx,
 * the revoke message, the certificate list or the auth response. initClient keeps the returned ctx
 * on this object as well as in the response. initAuth and doAuth pick their inputs by auth type,
 * casting the config to the subclass that holds them. They return ERROR_PARAM_NULL for types they
 * do not handle.
 */
package com.zentafen.smf.api.certmgr;

import com.zentafen.smf.constant.AuthType;
import com.zentafen.smf.constant.ErrorCode;
import com.zentafen.smf.model.SmfApiResult;
import com.zentafen.smf.model.config.auth.doauth.DoAuthConfig;
import com.zentafen.smf.model.config.auth.doauth.PwdDoAuthConfig;
import com.zentafen.smf.model.config.auth.doauth.SmDoAuthConfig;
import com.zentafen.smf.model.config.auth.doauth.ThirdSmDoAuthConfig;
import com.zentafen.smf.model.config.auth.doauth.ThirdSmDoAuthWithVirtualUserConfig;
import com.zentafen.smf.model.config.auth.initauth.InitAuthConfig;
import com.zentafen.smf.model.config.auth.initauth.SmInitAuthConfig;
import com.zentafen.smf.model.config.auth.initauth.ThirdSmInitAuthConfig;
import com.zentafen.smf.model.config.auth.initauth.ThirdSmInitAuthWithVirtualUserConfig;
import com.zentafen.smf.model.config.cert.CertMgrConfig;
import com.zentafen.smf.model.config.user.UserConfig;
import com.zentafen.smf.model.response.BaseResponse;
import com.zentafen.smf.model.response.cert.CertMgrResponse;

class OnlineCertMgrApi extends AbstractCertMgrApi {

    /**
     * Passes the user id, cert server URL, cert directory, getDevDfk value and param to
     * initLocalEnvInit in that order. The ctx it returns is stored on this object through setCtx
     * and also written into the response.
     */
    @Override
    protected BaseResponse initClient(UserConfig userConfig, CertMgrResponse response) {
        String clientUserId = userConfig.getUserId();
        String certServerUrl = userConfig.getCertServerUrl();
        String certFilePath = userConfig.getCertDir();
        String mobileLicenseRight = userConfig.getDevDfk();
        String param = userConfig.getParam();

        SmfApiResult result = smfApi.initLocalEnvInit(clientUserId, certServerUrl, certFilePath, mobileLicenseRight, param);

        // 保存初始化返回的 Ctx
        this.setCtx(result.getCtx());
        return updateResponse(result, response).setCtx(result.getCtx());
    }

    /**
     * No preparation is done, so the shared response field is handed back unchanged.
     */
    @Override
    protected BaseResponse prepareJob(CertMgrConfig certMgrConfig) {
        return this.response;
    }

    /**
     * Enrollment sends only the PIN from the config; the other config fields are not read here.
     */
    @Override
    protected BaseResponse certEnroll(CertMgrConfig certMgrConfig, CertMgrResponse response) {
        String pin = certMgrConfig.getPin();
        return updateResponse(smfApi.certEnroll(pin), response);
    }

    @Override
    protected BaseResponse certDelay(CertMgrConfig certMgrConfig, CertMgrResponse response) {
        return updateResponse(smfApi.certDelay(), response);
    }

    @Override
    protected BaseResponse certRevoke(CertMgrConfig certMgrConfig, CertMgrResponse response) {
        return updateResponse(smfApi.certRevoke(), response);
    }

    @Override
    protected BaseResponse certRevokeByCid(CertMgrConfig certMgrConfig, CertMgrResponse response) {
        String certId = certMgrConfig.getCertId();
        return updateResponse(smfApi.certRevokeByCid(certId), response);
    }

    /**
     * Joins the ids with ';' and puts no separator after the last one. For example, {"a","b","c"}
     * becomes "a;b;c", a single "a" stays "a" and an empty array gives an empty string. The
     * server's revoke message is then copied into the response.
     */
    @Override
    protected BaseResponse certRevokeByCids(CertMgrConfig certMgrConfig, CertMgrResponse response) {
        String[] certIds = certMgrConfig.getCertIds();
        StringBuilder certIdsSb = new StringBuilder();
        for(int i=0; i<certIds.length; ++i) {
            certIdsSb.append(certIds[i]);
            if(i<certIds.length-1) {
                certIdsSb.append(";");
            }
        }

        SmfApiResult result = smfApi.certRevokeByCids(certIdsSb.toString());
        return updateResponse(result, response).setRevokeMessage(result.getRevokeMessage());
    }

    @Override
    protected BaseResponse certUpdateAlias(CertMgrConfig certMgrConfig, CertMgrResponse response) {
        String certId = certMgrConfig.getCertId();
        String certAlias = certMgrConfig.getCertAlias();
        return updateResponse(smfApi.certUpdateAlias(certId, certAlias), response);
    }

    /**
     * The certificate list from the result is copied into the response alongside the code and
     * message.
     */
    @Override
    protected BaseResponse certQueryAllEndpoint(CertMgrConfig certMgrConfig, CertMgrResponse response) {
        SmfApiResult result = smfApi.certQueryAllEndpoint();
        return updateResponse(result, response).setCertList(result.getCertList());
    }

    /**
     * Unlocking is done by calling pinReset with the PIN from the config.
     */
    @Override
    protected BaseResponse certUnlock(CertMgrConfig certMgrConfig, CertMgrResponse response) {
        String pin = certMgrConfig.getPin();
        return updateResponse(smfApi.pinReset(pin), response);
    }

    /**
     * SM reads phone and card id from SmInitAuthConfig, SM_THIRD_1 reads phone and id number from
     * ThirdSmInitAuthConfig, and SM_THIRD_2 supplies only a phone. PWD and PWD_THIRD send both as
     * null. A config whose class does not match its auth type fails the cast with
     * ClassCastException. Any other type returns ERROR_PARAM_NULL before smfApi is called.
     */
    @Override
    public BaseResponse initAuth(InitAuthConfig initAuthConfig) {
        CertMgrResponse response = new CertMgrResponse();

        String userAuthExt = initAuthConfig.getUserAuthExt();

        String mobile = null;
        String clientUserId = initAuthConfig.getUserAccount();
        String idCard = null;
        AuthType authType = initAuthConfig.getAuthType();
        switch(authType) {
            case SM:
                SmInitAuthConfig smInitAuthConfig = (SmInitAuthConfig)initAuthConfig;
                mobile = smInitAuthConfig.getPhone();
                idCard = smInitAuthConfig.getUserCardID();
                break;

            case SM_THIRD_1:
                ThirdSmInitAuthConfig thirdSmInitAuthConfig = (ThirdSmInitAuthConfig)initAuthConfig;
                mobile = thirdSmInitAuthConfig.getPhone();
                idCard = thirdSmInitAuthConfig.getIdNumber();
                break;

            case SM_THIRD_2:
                ThirdSmInitAuthWithVirtualUserConfig thirdSmInitAuthWithVirtualUserConfig = (ThirdSmInitAuthWithVirtualUserConfig)initAuthConfig;
                mobile = thirdSmInitAuthWithVirtualUserConfig.getPhone();
                break;

            case PWD_THIRD:
            case PWD:
                break;

            default:
                ErrorCode errorCode = ErrorCode.ERROR_PARAM_NULL;
                return response.setCode(errorCode.getCode()).setMsg(errorCode.getMessage());
        }

        SmfApiResult result = smfApi.initAuthEx(authType, mobile, clientUserId, idCard, userAuthExt);
        return updateResponse(result, response).setAuthResp(result.getAuthResp());
    }

    /**
     * Gathers the SMS code for the three SM types, or the password plus auth code for PWD. Any
     * other type returns ERROR_PARAM_NULL, and otherwise the four values go to doAuthEx.
     */
    public BaseResponse doAuth(DoAuthConfig doAuthConfig) {
        CertMgrResponse response = new CertMgrResponse();

        String userId = doAuthConfig.getUserAccount();
        String sms = null;
        String pwd = null;
        boolean thirdAuth = false;
        AuthType authType = doAuthConfig.getAuthType();
        switch(authType) {
            case SM:
                SmDoAuthConfig smDoAuthConfig = (SmDoAuthConfig)doAuthConfig;
                sms = smDoAuthConfig.getSmsAuth();
                break;

            case SM_THIRD_1:
                ThirdSmDoAuthConfig thirdSmDoAuthConfig = (ThirdSmDoAuthConfig)doAuthConfig;
                sms = thirdSmDoAuthConfig.getAuthSms();
                break;

            case SM_THIRD_2:
                ThirdSmDoAuthWithVirtualUserConfig thirdSmDoAuthWithVirtualUserConfig = (ThirdSmDoAuthWithVirtualUserConfig)doAuthConfig;
                sms = thirdSmDoAuthWithVirtualUserConfig.getAuthSms();
                break;

            case PWD:
                PwdDoAuthConfig pwdDoAuthConfig = (PwdDoAuthConfig)doAuthConfig;
                pwd = pwdDoAuthConfig.getUserPwd();
                sms = pwdDoAuthConfig.getAuthCode();
                thirdAuth = !pwdDoAuthConfig.isThirdAuth();
                break;

            default:
                ErrorCode errorCode = ErrorCode.ERROR_PARAM_NULL;
                return response.setCode(errorCode.getCode()).setMsg(errorCode.getMessage());
        }
        // The return value of updateResponse is ignored because the same response object is then
        // finished below.
        updateResponse(smfApi.doAuthEx(userId, pwd, sms, thirdAuth), response);
        // The certificate status comes from certLocalState() and is set whether or not doAuthEx
        // succeeded.
        return response.setCertStatus(certLocalState().getCertStatus());
    }
}
