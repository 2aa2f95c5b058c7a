/*
 * Walks a tenant's domain list once and routes each address by its domain type. An address goes
 * either to an init method of IKztUiasMgr or to a static field of KztSdkConstant that later code
 * reads. Addresses are passed on exactly as given, with no checks.
 */
package com.zentafen.sdk.utils;

import com.zentafen.KztSdkConstant;
import com.zentafen.kzt.ssologin.IKztUiasMgr;
import com.zentafen.kzt.ssologin.bean.ServerConfigBean;
import com.zentafen.sdk.pki.ICertHelperApi;

import java.util.List;

/**
 * Points the SDK's services at the addresses of the tenant's domain list (initConfigServer).
 */
public class ServerConfigUtils {

    /**
     * Each domain initialises the service of its domainType; the CDS/SKS certificate centres are
     * kept for initCertHelper, the portal and download addresses for the app. Unknown types are
     * skipped.
     */
    public static void parseServerList(IKztUiasMgr uiasMgr, ICertHelperApi certHelper,
                                       List<ServerConfigBean.ResultBean.TenantsBean> tenants) {
        // A null list leaves every server and every static field as it was.
        if (tenants == null) {
            return;
        }
        // On duplicate types, the static fields keep the last address in the list, while the
        // matching uiasMgr init method is called once per entry.
        for (ServerConfigBean.ResultBean.TenantsBean tenant : tenants) {
            String domain = tenant.getDomain();
            SdkLogUtils.d("ServerConfigUtils", "domain " + tenant.getDomainType() + " = " + domain);
            switch (tenant.getDomainType()) {
                case ServerConfigBean.AUTH_CENTER:
                    uiasMgr.initAuthServer(domain);
                    break;
                case ServerConfigBean.PORTAL_CENTER:
                    // These static writes are global to the process, so they outlive this call
                    // until a later list with an entry of the same type replaces them.
                    KztSdkConstant.PORTAL_SERVER_URL = domain;
                    break;
                case ServerConfigBean.IDENTITY_CENTER:
                    uiasMgr.initIdentityServer(domain);
                    break;
                case ServerConfigBean.IDENTITY_CENTER_DOWNLOAD:
                    KztSdkConstant.APP_DOWNLOAD_URL = domain;
                    break;
                case ServerConfigBean.STRATEGY_CENTER:
                    uiasMgr.initStrategyServer(domain);
                    break;
                case ServerConfigBean.APPLICATION_CENTER:
                    uiasMgr.initAppServer(domain);
                    break;
                case ServerConfigBean.CERT_CENTER:
                    uiasMgr.initCertServer(domain);
                    break;
                case ServerConfigBean.CDS_CERT_CENTER:
                    KztSdkConstant.cdsServerUrl = domain;
                    break;
                case ServerConfigBean.SKS_CERT_CENTER:
                    KztSdkConstant.sksServerUrl = domain;
                    break;
                case ServerConfigBean.RISK_CENTER:
                    uiasMgr.initRiskServer(domain);
                    break;
                case ServerConfigBean.GATEWAY_CENTER:
                    uiasMgr.initGatewayCenter(domain);
                    break;
                // Types with no case are logged above and otherwise ignored.
                default:
                    break;
            }
        }
    }
}
