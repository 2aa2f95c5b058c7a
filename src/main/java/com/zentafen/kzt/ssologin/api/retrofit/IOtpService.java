/*
 * Declares the Retrofit calls for a user's one-time-password key: creating it, fetching its QR
 * image, verifying a token, checking whether one is bound, and unbinding. Each per-user call puts
 * the user id in the path, while unbind posts an OtpUnbindBean body instead.
 */
package com.zentafen.kzt.ssologin.api.retrofit;

import com.zentafen.kzt.ssologin.bean.OtpUnbindBean;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * OTP相关的接口
 */
public interface IOtpService {

    //生产密钥接口
    String otpCreateKey = "v5/otp/create/{userId}";
    @POST(otpCreateKey)
    Call<ResponseBody> genKey(@Path("userId") String userId);

    //展示二维码的接口
    String otpQrImageUrl = "v5/otp/qr/image/{userId}";
    /**
     * The image bytes come back in the raw ResponseBody, which the caller reads and must close.
     */
    @GET(otpQrImageUrl)
    Call<ResponseBody> qrImage(@Path("userId") String userId);

    //校验的接口
    String verifyUrl = "v5/otp/verify/{userId}";
    /**
     * The token and action go in the query string. For example, verify("u1", "123456", "login")
     * posts to v5/otp/verify/u1?otpToken=123456&action=login with an empty body.
     */
    @POST(verifyUrl)
    Call<ResponseBody> verify(@Path("userId") String userId,
                              @Query("otpToken") String otpToken,
                              @Query("action") String action);


    String checkUrl = "v5/otp/check/bind/{userId}";
    @GET(checkUrl)
    Call<ResponseBody> checkBind(@Path("userId") String userId);


    String unbindUrl = "v5/otp/unbind";
    @POST(unbindUrl)
    Call<ResponseBody> unbind(@Body OtpUnbindBean bean);
}
