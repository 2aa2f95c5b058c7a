package com.zentafen.kzt.ssologin.api;

import com.zentafen.common.bean.ResultBean;
import com.zentafen.kzt.ssologin.bean.OtpUnbindBean;

import java.io.InputStream;

/**
 * otp的接口
 */
public interface IOtpApi {


    //生产
    ResultBean<String> genKey(String userId);

    //二维码
    InputStream qrImage(String userId);

    //校验
    ResultBean<String> verify(String userId, String otpToken, String action);

    //校验
    ResultBean<String> checkBind(String userId);

    //解绑
    ResultBean<String> unbind(OtpUnbindBean bean);


}
