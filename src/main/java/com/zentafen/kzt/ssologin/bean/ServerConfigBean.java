/*
 * Holds a configuration reply: a string code, an error text, a timestamp and a result listing
 * tenants, each with a tenant id, a domain and an integer domain type. isSuccess looks only at the
 * code, so a caller checks it before reading result, which stays null unless set. The static
 * constants are integer codes for named service centres, spaced by hundreds from 100 to 900, plus
 * 2000 and 3000.
 */
package com.zentafen.kzt.ssologin.bean;

import java.util.List;

public class ServerConfigBean {

    //认证中心
    public static final int AUTH_CENTER = 100;
    //统一门户系统
    public static final int PORTAL_CENTER = 200;
    //身份中心
    public static final int IDENTITY_CENTER = 300;
    /**
     * The only code that is not on a hundred step, 310. It falls inside the 300 range of
     * IDENTITY_CENTER, so a range check on 300 to 399 matches both.
     */
    public static final int IDENTITY_CENTER_DOWNLOAD = 310;
    //策略中心
    public static final int STRATEGY_CENTER = 400;
    //应用中心
    public static final int APPLICATION_CENTER = 500;
    //证书中心
    public static final int CERT_CENTER = 600;
    //CDS证书中心
    public static final int CDS_CERT_CENTER = 700;
    //SKS证书中心
    public static final int SKS_CERT_CENTER = 800;
    //风险中心
    public static final int RISK_CENTER = 900;
    //网关服务器
    public static final int GATEWAY_CENTER = 2000;
    //SPA服务
    public static final int SPA_SERVER = 3000;

    private String code;
    private String error;
    private ResultBean result;
    private String timestamp;

    public String getCode() {
        return code;
    }

    public String getError() {
        return error;
    }

    public ResultBean getResult() {
        return result;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * True only when code is exactly "0". A null code, "00" or " 0" all give false, and calling
     * equals on the literal keeps a null code from throwing.
     */
    public boolean isSuccess() {
        return "0".equals(code);
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "ServerConfigBean{" +
                "code='" + code + '\'' +
                ", error='" + error + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", result=" + result +
                '}';
    }

    public static class ResultBean {
        /**
         * Null until setTenants is called, so a caller iterating it must check for null first.
         */
        private List<TenantsBean> tenants;

        public List<TenantsBean> getTenants() {
            return tenants;
        }

        public void setTenants(List<TenantsBean> tenants) {
            this.tenants = tenants;
        }

        @Override
        public String toString() {
            return "ResultBean{" +
                    "tenants=" + tenants +
                    '}';
        }

        public static class TenantsBean {
            private String domain;
            /**
             * A primitive int, so an unset domain type reads as 0.
             */
            private int domainType;
            private String tenantId;

            public String getDomain() {
                return domain;
            }

            public int getDomainType() {
                return domainType;
            }

            public String getTenantId() {
                return tenantId;
            }

            public void setDomain(String domain) {
                this.domain = domain;
            }

            public void setDomainType(int domainType) {
                this.domainType = domainType;
            }

            public void setTenantId(String tenantId) {
                this.tenantId = tenantId;
            }

            @Override
            public String toString() {
                return "TenantsBean{" +
                        "tenantId='" + tenantId + '\'' +
                        ", domainType=" + domainType +
                        ", domain='" + domain + '\'' +
                        '}';
            }
        }
    }
}
