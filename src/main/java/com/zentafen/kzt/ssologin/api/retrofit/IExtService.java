/*
 * Declares Retrofit calls to any address the caller chooses: the @Url argument replaces a relative
 * path, and an absolute URL is used as given. The caller also supplies the headers. The GET sends
 * a query map; the two POST overloads send either a JSON body or form fields.
 */
package com.zentafen.kzt.ssologin.api.retrofit;

import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * 外部地址访问
 */
public interface IExtService {

    @GET
    Call<ResponseBody> executeGet(@Url String url, @HeaderMap Map<String, String> headers, @QueryMap Map<String, String> params);

    @POST
    Call<ResponseBody> executePost(@Url String url, @HeaderMap Map<String, String> headers, @Body JsonObject json);

    /**
     * Java picks the overload at compile time from the static type of the third argument: a Map
     * selects this form-encoded version, a JsonObject selects the JSON one.
     */
    @POST
    @FormUrlEncoded
    Call<ResponseBody> executePost(@Url String url, @HeaderMap Map<String, String> headers, @FieldMap Map<String, String> params);
}
