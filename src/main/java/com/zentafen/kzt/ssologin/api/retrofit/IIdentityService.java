/*
 * Declares the Retrofit endpoints of the identity platform under v5/base. Password, report,
 * registration and activation-process calls send JSON bodies. Device listing and password-expiry
 * lookup put their key in the path. Device removal, version check and flow status use query
 * parameters, and the activation SMS and submit use form fields. Every reply is a raw
 * ResponseBody, so the caller parses it.
 */
package com.zentafen.kzt.ssologin.api.retrofit;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * 身份管理平台的接口
 */
public interface IIdentityService {

    //修改用户口令(新接口)
    String url_set_pwd = "v5/base/user/pwd/modify-new";
    @POST(url_set_pwd)
    Call<ResponseBody> setPwd(@Body JsonObject jsonObject);

    //查询所有的设备列表
    String url_device_get_list = "v5/base/terminal/query/{id}";
    /**
     * The id is URL-encoded into the {id} segment, so a/b becomes a%2Fb; a null id makes Retrofit
     * throw.
     */
    @GET(url_device_get_list)
    Call<ResponseBody> queryDeviceList(@Path("id") String id);

    //根据设备id删除设备
    String url_device_remove = "v5/base/terminal/remove";
    /**
     * Both values go in the query string of a POST with no body. For example, removeDevice("u1",
     * "d9") posts to v5/base/terminal/remove?id=u1&deviceId=d9 with an empty body; a null value
     * drops its pair.
     */
    @POST(url_device_remove)
    Call<ResponseBody> removeDevice(@Query("id") String id, @Query("deviceId") String deviceId);

    //自助发送短信
    String url_activation_send_sms = "v5/base/user/activation/send-sms";
    /**
     * Form-encoded, so the number goes in the body as the mobile field; a null mobile leaves the
     * field out.
     */
    @FormUrlEncoded
    @POST(url_activation_send_sms)
    Call<ResponseBody> sendSms(@Field("mobile") String mobile);

    //查询口令过期策略
    String url_get_pwd_expire_policy = "v5/base/zw/user/pwd-expire/{userName}";
    @GET(url_get_pwd_expire_policy)
    Call<ResponseBody> getPwdExpirePolicy(@Path("userName") String userName);

    String url_change_pwd = "v5/base/user/pwd/modify";
    @POST(url_change_pwd)
    Call<ResponseBody> changePwd(@Body JsonObject jsonObject);

    String url_change_pwd_v2 = "v5/base/user/pwd/v2/modify";
    @POST(url_change_pwd_v2)
    Call<ResponseBody> changePwdV2(@Body JsonObject jsonObject);

    String url_report_static = "v5/base/devices/report/data/static";
    /**
     * Sends the reports as a JSON array rather than an object; the annotation adds the
     * resourceCode and token headers to every call.
     */
    @POST(url_report_static)
    @Headers({"resourceCode: ", "token: "})
    Call<ResponseBody> reportStatic(@Body JsonArray staticArray);

    String url_report_dynamic = "v5/base/devices/report/data/dynamic";
    @POST(url_report_dynamic)
    @Headers({"resourceCode: ", "token: "})
    Call<ResponseBody> reportDynamic(@Body JsonArray dynamicArray);

    String url_sso81t_register = "v5/base/appside/register/identity/register/81T";
    @POST(url_sso81t_register)
    Call<ResponseBody> sso81tRegister(@Body JsonObject jsonObject);

    String url_sso81t_bind = "v5/base/identity/register";
    @POST(url_sso81t_bind)
    Call<ResponseBody> sso81tbind(@Body JsonObject jsonObject);


    String url_check_version = "v5/base/client-package/check-version";
    /**
     * Both values are queries on a POST with no body. For example, checkVersion("u1", 12) posts to
     * ...check-version?id=u1&versionCode=12. Because versionCode is an int, it is never omitted.
     */
    @POST(url_check_version)
    Call<ResponseBody> checkVersion(@Query("id") String id, @Query("versionCode") int versionCode);

    String url_activation_process = "v5/base/user/activation/process";
    /**
     * This call and the two activation calls below carry the resourceCode header. getFlowStatus
     * sends its flowType as a query, and activationCommit sends its sessionId as a form field.
     */
    @POST(url_activation_process)
    @Headers({"resourceCode: "})
    Call<ResponseBody> activationProcess(@Body JsonObject activationProcess);

    String url_get_flow_status = "v5/base/user/activation/get/flowstatus";
    @GET(url_get_flow_status)
    @Headers({"resourceCode: "})
    Call<ResponseBody> getFlowStatus(@Query("flowType") String flowType);

    String url_activation_commit = "v5/base/user/activation/submit";
    @FormUrlEncoded
    @POST(url_activation_commit)
    @Headers({"resourceCode: "})
    Call<ResponseBody> activationCommit(@Field("sessionId") String sessionId);

}
