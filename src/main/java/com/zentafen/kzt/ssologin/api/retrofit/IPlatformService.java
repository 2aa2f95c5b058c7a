/*
 * Declares one Retrofit GET for the universal password policy under v6. Every call asks for a
 * zh-CN reply through its Accept-Language header.
 */
package com.zentafen.kzt.ssologin.api.retrofit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;

public interface IPlatformService {

    String url_get_pwd_policy = "v6/platform/secret/universal-policy";
    @GET(url_get_pwd_policy)
    @Headers({"Accept-Language: zh-CN"})
    Call<ResponseBody> getPwdPolicy();
}
