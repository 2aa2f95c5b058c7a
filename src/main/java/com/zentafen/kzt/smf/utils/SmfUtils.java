/*
 * Copies a CertMgrResponse's code, message and data into a ResultBean, turning the code into a
 * string by concatenation, so code 0 becomes "0". A null response throws NullPointerException.
 */
package com.zentafen.kzt.smf.utils;

import com.zentafen.common.bean.ResultBean;
import com.zentafen.smf.model.response.cert.CertMgrResponse;

/**
 * @description: sdk 返回模型结构转换
 */
public class SmfUtils {

    public static ResultBean buildResultBean(CertMgrResponse response) {
        ResultBean resultBean = new ResultBean();
        resultBean.setCode("" + response.getCode());
        resultBean.setError(response.getMsg());
        resultBean.setResult(response.getData());
        return resultBean;
    }
}
