/*
 * Models the nested initialization parameters for certificate setup. A CertParamBean wraps one
 * InitiallizeParamBean, which pairs a device description (CertDeviceBean) with a certificate type
 * (CertTypeBean). Callers build the two inner beans, pass them to the InitiallizeParamBean
 * constructor and set that on the outer bean; the no-argument constructors leave every reference
 * null. CertTypeBean derives its key length, caption and id from the algorithm in its constructor,
 * while the device bean holds two fixed values alongside names the caller supplies. Each toString
 * embeds the inner toString output, so printing the outer bean prints the whole tree.
 */
package com.zentafen.kzt.smf.bean;

public class CertParamBean {

    /**
     * Null until setInitiallize_param is called, in which case toString prints
     * initiallize_param=null.
     */
    private InitiallizeParamBean initiallize_param;

    public CertParamBean() {
    }

    public InitiallizeParamBean getInitiallize_param() {
        return initiallize_param;
    }

    public void setInitiallize_param(InitiallizeParamBean initiallize_param) {
        this.initiallize_param = initiallize_param;
    }

    @Override
    public String toString() {
        return "CertParam{" +
                "initiallize_param=" + initiallize_param +
                '}';
    }

    public static class InitiallizeParamBean {

        private CertDeviceBean cert_device;
        private CertTypeBean cert_type;

        public InitiallizeParamBean() {
        }

        public InitiallizeParamBean(CertDeviceBean cert_device, CertTypeBean cert_type) {
            this.cert_device = cert_device;
            this.cert_type = cert_type;
        }

        public CertDeviceBean getCert_device() {
            return cert_device;
        }

        public void setCert_device(CertDeviceBean cert_device) {
            this.cert_device = cert_device;
        }

        public CertTypeBean getCert_type() {
            return cert_type;
        }

        public void setCert_type(CertTypeBean cert_type) {
            this.cert_type = cert_type;
        }

        @Override
        public String toString() {
            return "InitiallizeParamBean{" +
                    "cert_device=" + cert_device +
                    ", cert_type=" + cert_type +
                    '}';
        }

        public static class CertDeviceBean {

            /**
             * Both final fields are fixed literals with no setter, so every CertDeviceBean carries
             * the same two values whatever the constructor arguments are.
             */
            private final String sopin = "NTcwMDA4NDk2MTM3NTQzMA==";
            private String device_pin;
            private final String cert_device_csp_name = "KOAL File Store v2.0";
            private String application_name;
            private String container_name;

            public CertDeviceBean(String application_name, String container_name) {
                // The PIN starts as an empty string rather than null, and only setDevice_pin
                // changes it.
                this.device_pin = "";
                this.application_name = application_name;
                this.container_name = container_name;
            }

            public String getSopin() {
                return sopin;
            }

            public String getDevice_pin() {
                return device_pin;
            }

            public void setDevice_pin(String device_pin) {
                this.device_pin = device_pin;
            }

            public String getCert_device_csp_name() {
                return cert_device_csp_name;
            }

            public String getApplication_name() {
                return application_name;
            }

            public void setApplication_name(String application_name) {
                this.application_name = application_name;
            }

            public String getContainer_name() {
                return container_name;
            }

            public void setContainer_name(String container_name) {
                this.container_name = container_name;
            }

            @Override
            public String toString() {
                return "CertDeviceBean{" +
                        "sopin='" + sopin + '\'' +
                        ", device_pin='" + device_pin + '\'' +
                        ", cert_device_csp_name='" + cert_device_csp_name + '\'' +
                        ", application_name='" + application_name + '\'' +
                        ", container_name='" + container_name + '\'' +
                        '}';
            }
        }

        public static class CertTypeBean {

            private boolean cert_type_is_dual_cert;
            private int cert_type_key_bit_length;
            private String cert_type_caption;
            private String cert_type_key_asymm_algo;
            private String cert_type_id;

            /**
             * Derives the other fields from the algorithm name. Only an exact, case-sensitive
             * "SM2" selects the SM2 branch; anything else, including null, "sm2" or "ECC", is
             * stored as "RSA". The dual flag picks between the dual and single caption strings,
             * and caption and id always receive the same string.
             */
            public CertTypeBean(String cert_type_key_asymm_algo, boolean cert_type_is_dual_cert) {
                this.cert_type_key_asymm_algo = cert_type_key_asymm_algo;
                this.cert_type_is_dual_cert = cert_type_is_dual_cert;
                // Calling equals on the constant avoids a NullPointerException when the algorithm
                // is null, so null falls through to the RSA branch.
                if ("SM2".equals(cert_type_key_asymm_algo)) {
                    // Example: new CertTypeBean("SM2", false) gives 256 bits and the
                    // single-certificate SM2 caption as both caption and id.
                    cert_type_key_bit_length = 256;
                    cert_type_caption = cert_type_is_dual_cert ? "ra_个人双证书(SM2)" : "ra_个人单证书(SM2)";
                    cert_type_id = cert_type_is_dual_cert ? "ra_个人双证书(SM2)" : "ra_个人单证书(SM2)";
                } else {
                    // Overwrites the stored algorithm, so new CertTypeBean("sm2", true) ends with
                    // algorithm "RSA", 2048 bits and the dual RSA caption.
                    this.cert_type_key_asymm_algo = "RSA";
                    cert_type_key_bit_length = 2048;
                    cert_type_caption = cert_type_is_dual_cert ? "ra_个人双证书(RSA)" : "ra_个人单证书(RSA)";
                    cert_type_id = cert_type_is_dual_cert ? "ra_个人双证书(RSA)" : "ra_个人单证书(RSA)";
                }
            }

            public boolean getCert_type_is_dual_cert() {
                return cert_type_is_dual_cert;
            }

            public void setCert_type_is_dual_cert(boolean cert_type_is_dual_cert) {
                this.cert_type_is_dual_cert = cert_type_is_dual_cert;
            }

            public int getCert_type_key_bit_length() {
                return cert_type_key_bit_length;
            }

            public void setCert_type_key_bit_length(int cert_type_key_bit_length) {
                this.cert_type_key_bit_length = cert_type_key_bit_length;
            }

            public String getCert_type_caption() {
                return cert_type_caption;
            }

            public void setCert_type_caption(String cert_type_caption) {
                this.cert_type_caption = cert_type_caption;
            }

            public String getCert_type_key_asymm_algo() {
                return cert_type_key_asymm_algo;
            }

            /**
             * The setters only assign values. None of them recomputes the derived fields, so
             * changing the algorithm or the dual flag after construction keeps the bit length,
             * caption and id chosen by the constructor.
             */
            public void setCert_type_key_asymm_algo(String cert_type_key_asymm_algo) {
                this.cert_type_key_asymm_algo = cert_type_key_asymm_algo;
            }

            public String getCert_type_id() {
                return cert_type_id;
            }

            public void setCert_type_id(String cert_type_id) {
                this.cert_type_id = cert_type_id;
            }

            @Override
            public String toString() {
                return "CertTypeBean{" +
                        "cert_type_is_dual_cert=" + cert_type_is_dual_cert +
                        ", cert_type_key_bit_length=" + cert_type_key_bit_length +
                        ", cert_type_caption='" + cert_type_caption + '\'' +
                        ", cert_type_key_asymm_algo='" + cert_type_key_asymm_algo + '\'' +
                        ", cert_type_id='" + cert_type_id + '\'' +
                        '}';
            }
        }
    }
}
