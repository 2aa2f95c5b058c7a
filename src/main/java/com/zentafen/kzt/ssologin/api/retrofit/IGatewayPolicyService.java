/*
 * Fetches the gateway policy file with one Retrofit GET. The leading slash resolves from the host
 * root and ignores any path in the base URL.
 */
package com.zentafen.kzt.ssologin.api.retrofit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * 获取网关的策略
 */
public interface IGatewayPolicyService {

    String policyUrl = "/nsag/client/linux/client.properties";

    //获取网关的策略
    @GET(policyUrl)
    Call<ResponseBody> getPolicy();
}
