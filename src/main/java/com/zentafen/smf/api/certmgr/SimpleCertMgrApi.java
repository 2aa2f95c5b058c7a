/*
 * Runs certificate management in a simplified mode built on the online implementation. Enroll,
 * delay, revoke, unlock and fast auth are each sent as one certFastMgr command that carries the
 * user's account, password, auth extension and PIN. Revoke by id or ids, alias update and endpoint
 * query reuse the parent calls. When one of those fails with a login-related code, it runs
 * fastAuth and retries once. initAuth calls certFastAuthPre instead of initAuthEx.
 */
package com.zentafen.smf.api.certmgr;

import com.zentafen.smf.constant.AuthType;
import com.zentafen.smf.constant.CertMgrCmdType;
import com.zentafen.smf.constant.ErrorCode;
import com.zentafen.smf.model.SmfApiResult;
import com.zentafen.smf.model.config.auth.initauth.InitAuthConfig;
import com.zentafen.smf.model.config.auth.initauth.SmInitAuthConfig;
import com.zentafen.smf.model.config.auth.initauth.ThirdSmInitAuthWithVirtualUserConfig;
import com.zentafen.smf.model.config.cert.CertMgrConfig;
import com.zentafen.smf.model.config.cert.SimpleCertMgrConfig;
import com.zentafen.smf.model.response.BaseResponse;
import com.zentafen.smf.model.response.cert.CertMgrResponse;

class SimpleCertMgrApi extends OnlineCertMgrApi {

    @Override
    protected BaseResponse prepareJob(CertMgrConfig certMgrConfig) {
        return this.response;
    }

    /**
     * Fast auth is the INIT_AUTH command of certFastMgr. The retry paths below also call it to log
     * in again before repeating their request.
     */
    @Override
    protected BaseResponse fastAuth(CertMgrConfig certMgrConfig, CertMgrResponse response) {
        return certFastMgr(certMgrConfig, CertMgrCmdType.INIT_AUTH, response);
    }

    @Override
    protected BaseResponse certEnroll(CertMgrConfig certMgrConfig, CertMgrResponse response) {
        return certFastMgr(certMgrConfig, CertMgrCmdType.ENROLL_CERT, response);
    }

    @Override
    protected BaseResponse certDelay(CertMgrConfig certMgrConfig, CertMgrResponse response) {
        return certFastMgr(certMgrConfig, CertMgrCmdType.DELAY_CERT, response);
    }

    @Override
    protected BaseResponse certRevoke(CertMgrConfig certMgrConfig, CertMgrResponse response) {
        return certFastMgr(certMgrConfig, CertMgrCmdType.REVOKE_CERT, response);
    }

    @Override
    protected BaseResponse certUnlock(CertMgrConfig certMgrConfig, CertMgrResponse response) {
        return certFastMgr(certMgrConfig, CertMgrCmdType.UNLOCK_CERT, response);
    }

    /**
     * If the first attempt ends with ERROR_USER_NOT_LOGIN, SMF_USER_OR_PASS_ERROR or
     * SMF_TOKEN_VERIFY_FAILED, fastAuth runs with the same config and response. A failed fastAuth
     * is returned as it is. Otherwise the revoke is tried exactly once more, and that attempt's
     * outcome is returned. Any other code is returned without a retry.
     */
    @Override
    protected BaseResponse certRevokeByCid(CertMgrConfig certMgrConfig, CertMgrResponse response) {
        super.certRevokeByCid(certMgrConfig, response);
        if (response.getCode() == ErrorCode.ERROR_USER_NOT_LOGIN.getCode() || response.getCode() == ErrorCode.SMF_USER_OR_PASS_ERROR.getCode() || response.getCode() == ErrorCode.SMF_TOKEN_VERIFY_FAILED.getCode()) {
            this.fastAuth(certMgrConfig, response);
            if(!response.isSuccessful()) {
                return response;
            }
            super.certRevokeByCid(certMgrConfig, response);
        }
        return response;
    }

    /**
     * This uses the same one-time re-auth and retry as certRevokeByCid, around the ';'-joined
     * batch revoke, so the revoke message reflects the last attempt made.
     */
    @Override
    protected BaseResponse certRevokeByCids(CertMgrConfig certMgrConfig, CertMgrResponse response) {
        super.certRevokeByCids(certMgrConfig, response);
        if (response.getCode() == ErrorCode.ERROR_USER_NOT_LOGIN.getCode() || response.getCode() == ErrorCode.SMF_USER_OR_PASS_ERROR.getCode() || response.getCode() == ErrorCode.SMF_TOKEN_VERIFY_FAILED.getCode()) {
            this.fastAuth(certMgrConfig, response);
            if(!response.isSuccessful()) {
                return response;
            }
            super.certRevokeByCids(certMgrConfig, response);
        }
        return response;
    }

    /**
     * The alias update follows the same pattern: after a successful fastAuth it is sent a second
     * time, never more.
     */
    @Override
    protected BaseResponse certUpdateAlias(CertMgrConfig certMgrConfig, CertMgrResponse response) {
        super.certUpdateAlias(certMgrConfig, response);
        if (response.getCode() == ErrorCode.ERROR_USER_NOT_LOGIN.getCode() || response.getCode() == ErrorCode.SMF_USER_OR_PASS_ERROR.getCode() || response.getCode() == ErrorCode.SMF_TOKEN_VERIFY_FAILED.getCode()) {
            this.fastAuth(certMgrConfig, response);
            if(!response.isSuccessful()) {
                return response;
            }
            super.certUpdateAlias(certMgrConfig, response);
        }
        return response;
    }

    /**
     * The query follows the same pattern, so after a login-related failure and a successful
     * fastAuth the certificate list is fetched again.
     */
    @Override
    protected BaseResponse certQueryAllEndpoint(CertMgrConfig certMgrConfig, CertMgrResponse response) {
        super.certQueryAllEndpoint(certMgrConfig, response);
        if (response.getCode() == ErrorCode.ERROR_USER_NOT_LOGIN.getCode() || response.getCode() == ErrorCode.SMF_USER_OR_PASS_ERROR.getCode() || response.getCode() == ErrorCode.SMF_TOKEN_VERIFY_FAILED.getCode()) {
            this.fastAuth(certMgrConfig, response);
            if(!response.isSuccessful()) {
                return response;
            }
            super.certQueryAllEndpoint(certMgrConfig, response);
        }
        return response;
    }

    /**
     * Unlike OnlineCertMgrApi.initAuth, SM_THIRD_1 is handled together with SM. Both are cast to
     * SmInitAuthConfig, and the phone and card id come from there. The same fields then go to
     * certFastAuthPre.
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
            case SM_THIRD_1:
                SmInitAuthConfig smInitAuthConfig = (SmInitAuthConfig)initAuthConfig;
                mobile = smInitAuthConfig.getPhone();
                idCard = smInitAuthConfig.getUserCardID();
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

        SmfApiResult result = smfApi.certFastAuthPre(authType, mobile, clientUserId, idCard, userAuthExt);
        return updateResponse(result, response).setAuthResp(result.getAuthResp());
    }

    /**
     * Chooses the auth type sent with the command. It is PWD by default, PWD_THIRD when
     * isThirdAuth is set, and SM whenever the config's auth type is SM, which overrides the
     * third-auth flag. For example, isThirdAuth true with type SM_THIRD_2 gives PWD_THIRD, while
     * isThirdAuth true with type SM gives SM.
     */
    private BaseResponse certFastMgr(CertMgrConfig certMgrConfig, CertMgrCmdType certMgrCmdType, CertMgrResponse response) {
        // A config that is not a SimpleCertMgrConfig fails this cast with ClassCastException, so
        // every fast-path caller must pass that subclass.
        SimpleCertMgrConfig simpleCertMgrConfig = (SimpleCertMgrConfig) certMgrConfig;
        AuthType authType = AuthType.PWD;
        if(simpleCertMgrConfig.isThirdAuth()) {
            authType = AuthType.PWD_THIRD;
        }
        AuthType userAuthType = simpleCertMgrConfig.getAuthType();
        if(AuthType.SM.equals(userAuthType)) {
            authType = AuthType.SM;
        }
        String userId = simpleCertMgrConfig.getUserAccount();
        String userPwd = simpleCertMgrConfig.getUserPwd();
        String pin = certMgrConfig.getPin();
        String userAuthExt = simpleCertMgrConfig.getUserAuthExt();
        return updateResponse(smfApi.certFastMgr(certMgrCmdType, authType, userId, userPwd, userAuthExt, pin), response);
    }
}
