/*
 * Declares the FIDO registration, deregistration and authentication steps, each returning a
 * ResultBean of String. Registration request data is fetched by username, the authentication
 * request takes no argument, and the other steps pass their data as a Gson JsonObject.
 */
package com.zentafen.kzt.ssologin.api;

import com.google.gson.JsonObject;
import com.zentafen.common.bean.ResultBean;
import com.zentafen.common.proxy.LogField;

import retrofit2.http.Body;
import retrofit2.http.Path;

/**
 * fido的接口
 */
public interface IFidoApi {

    //获取注册请求数据
    @LogField("userName")
    ResultBean<String> getRegRequest(@Path("username") String username);

    @LogField("object")
    ResultBean<String> regResponse(@Body JsonObject body);

    @LogField("object")
    ResultBean<String> deregRequest(@Body JsonObject body);

    /**
     * Has no parameters, so LogField is given an empty list.
     */
    @LogField({})
    ResultBean<String> getAuthRequest();

    @LogField("object")
    ResultBean<String> authResponse(@Body JsonObject body);

}
