/*
 * Declares Retrofit POST calls that issue and revoke a certificate. Each sends the user id in a
 * userId header and the request as a Gson JSON body.
 */
package com.zentafen.kzt.ssologin.api.retrofit;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * 证书的接口
 */
public interface ICertService {

    //签发证书
    String url_issue_cert = "v5/pimp/self/issue-cert/simple/cert";
    @POST(url_issue_cert)
    Call<ResponseBody> issueCert(@Header("userId") String userId, @Body JsonObject bean);

    String url_revoke_cert = "v5/pimp/self/issue-cert/revoke";
    @POST(url_revoke_cert)
    Call<ResponseBody> revokeCert(@Header("userId") String userId, @Body JsonObject bean);

}
