/*
 * Declares the certificate issue and revoke calls. Each takes a request bean and returns a
 * ResultBean of String, and each names that bean to LogField.
 */
package com.zentafen.kzt.ssologin.api;

import com.zentafen.common.bean.ResultBean;
import com.zentafen.common.proxy.LogField;
import com.zentafen.kzt.ssologin.bean.CertIssueRequestBean;
import com.zentafen.kzt.ssologin.bean.CertRevokeBean;

public interface ICertApi {

    @LogField("bean")
    ResultBean<String> issueCert(CertIssueRequestBean bean);

    @LogField("bean")
    ResultBean<String> revokeCert(CertRevokeBean bean);
}
