/*
 * Holds a count and a list of certificate entries, each carrying container, application,
 * encryption and signing certificate identifiers, issuer and subject names and validity strings.
 * Entries expose their fields only through getters. The three subject getters choose between two
 * spellings of the same field, and prefer the subject_* value when it has text.
 */
package com.zentafen.kzt.smf.bean;

import android.text.TextUtils;

import java.util.List;

public class AllCertDataBean {

    /**
     * Set on its own and never computed from certs, so it can differ from certs.size(). certs
     * stays null until setCerts is called.
     */
    private int num;
    private List<CertsBean> certs;

    public List<CertsBean> getCerts() {
        return certs;
    }

    public void setCerts(List<CertsBean> certs) {
        this.certs = certs;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public static class CertsBean {

        private String con_name;
        private String cert_type_key_asymm_algo;
        private String app_name;
        private String enc_cert_cid;
        private String enc_cert_no;
        private String sign_cert_cid;
        private String sign_cert_no;
        private String issue_dn;
        private String subject_g;
        private String user_cert_not_after;
        private String subject_dn;
        private String user_cert_not_before;
        private int cert_expired;
        private String subject_cn;
        /**
         * These are alternate spellings of the subject fields. Each is read only as the fallback
         * in its getSubjet_* getter, when the matching subject_* value is null or empty.
         */
        private String subjet_g;
        private String issue_cn;
        private String subjet_dn;
        private String subjet_cn;

        public String getApp_name() {
            return app_name;
        }

        public int getCert_expired() {
            return cert_expired;
        }

        public String getCert_type_key_asymm_algo() {
            return cert_type_key_asymm_algo;
        }

        public String getCon_name() {
            return con_name;
        }

        public String getEnc_cert_cid() {
            return enc_cert_cid;
        }

        public String getEnc_cert_no() {
            return enc_cert_no;
        }

        public String getIssue_cn() {
            return issue_cn;
        }

        public String getIssue_dn() {
            return issue_dn;
        }

        public String getSign_cert_cid() {
            return sign_cert_cid;
        }

        public String getSign_cert_no() {
            return sign_cert_no;
        }

        public String getSubjet_cn() {
            // TextUtils.isEmpty treats null and "" alike. So subject_cn "" with subjet_cn "X"
            // returns "X", and if both are empty the fallback value, null or "", is returned.
            if (!TextUtils.isEmpty(subject_cn)) {
                return subject_cn;
            }
            return subjet_cn;
        }

        public String getSubjet_dn() {
            if (!TextUtils.isEmpty(subject_dn)) {
                return subject_dn;
            }
            return subjet_dn;
        }

        public String getSubjet_g() {
            if (!TextUtils.isEmpty(subject_g)) {
                return subject_g;
            }
            return subjet_g;
        }

        public String getUser_cert_not_after() {
            return user_cert_not_after;
        }

        public String getUser_cert_not_before() {
            return user_cert_not_before;
        }
    }
}
