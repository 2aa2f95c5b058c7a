package com.zentafen.kzt.ssologin.api.retrofit;

import com.zentafen.kzt.ssologin.bean.RiskUploadLogBean;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 代理策略模块
 */
public interface IStrategyService {

    /**
     * 同步业务数据
     * @param bizType 业务类型
     * @param deviceId 设备id
     * @param lastUpdateAt 上次更新时间
     * @param system 系统
     * @return ResponseBody
     */
    @GET(url_biz_data)
    @Headers("Content-Type:application/x-www-form-urlencoded")
    Call<ResponseBody> getBizData(@Query("bizType") String bizType,@Query("deviceId") String deviceId,@Query("lastUpdateAt") long lastUpdateAt,@Query("system") String system);
    /**
     * 上传日志
     * @param riskUploadLogBean 日志内容
     * @return ResponseBody
     */
    @POST(url_upload_log)
    Call<ResponseBody> uploadLog(@Body RiskUploadLogBean riskUploadLogBean);

    /**
     * Paths are relative to the Retrofit base URL, the same as in ISsoService; uploadLog sends the
     * bean serialized by the configured converter.
     */
    String url_upload_log = "v5/pap/terminal/log/upload";//上传日志
    /**
     * getBizData is a GET with only query parameters, so its form-urlencoded Content-Type header
     * carries no body; lastUpdateAt is sent as a plain number.
     */
    String url_biz_data = "v5/pap/terminal-policy/external/sync-biz-data";//同步业务数据
}
