/*
 * Declares Retrofit calls for the user risk list and for handling a risk. Both paths start at
 * riskWarn, without the v5 prefix the other services use, and both add the resourceCode header.
 */
package com.zentafen.kzt.ssologin.api.retrofit;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 控制平台策略相关的接服务
 */
public interface IRiskService {

    String url_get_risk_list = "riskWarn/user/list";
    /**
     * Paging goes in the query string; for example, getUserRiskList(1, 20) requests
     * riskWarn/user/list?pageIndex=1&pageSize=20.
     */
    @GET(url_get_risk_list)
    @Headers({"resourceCode: "})
    Call<ResponseBody> getUserRiskList(@Query("pageIndex") int pageIndex, @Query("pageSize") int pageSize);


    String url_handle_risk = "riskWarn-client";
    @POST(url_handle_risk)
    @Headers({"resourceCode: "})
    Call<ResponseBody> handleRisk(@Body JsonObject bean);


}
