/*
 * Declares the Retrofit endpoints of the FIDO flow under v5/fido/public: a GET for registration
 * request data, POSTs for the registration response and for deregistration, a GET for an
 * authentication request, and a POST for the authentication response. Bodies are Gson JsonObjects,
 * and replies come back as raw response bodies.
 */
package com.zentafen.kzt.ssologin.api.retrofit;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * fido的接口
 */
public interface IFidoService {

    //获取注册请求数据
    String url_get_regRequest = "v5/fido/public/regRequest/{username}";
    /**
     * The username is URL-encoded into the path, so "a b" becomes a%20b; a null username makes
     * Retrofit throw.
     */
    @GET(url_get_regRequest)
    Call<ResponseBody> getRegRequest(@Path("username") String username);


    String url_regResponse = "v5/fido/public/regResponse";
    @POST(url_regResponse)
    Call<ResponseBody> regResponse(@Body JsonObject body);


    String url_dereg_request = "v5/fido/public/deregRequest";
    @POST(url_dereg_request)
    Call<ResponseBody> deregRequest(@Body JsonObject body);

    String url_get_auth_request = "v5/fido/public/authRequest";
    @GET(url_get_auth_request)
    Call<ResponseBody> getAuthRequest();

    String url_auth_response = "v5/fido/public/authResponse";
    @POST(url_auth_response)
    Call<ResponseBody> authResponse(@Body JsonObject body);

}
