/*
 * Declares Retrofit calls that save, check and delete a user's face data, each addressed by the
 * userId path segment. Only gatherFace sends a body: its FaceGatherReqBean is serialized by
 * whichever converter the Retrofit instance uses, and DELETE sends no body.
 */
package com.zentafen.kzt.ssologin.api.retrofit;

import com.zentafen.kzt.ssologin.bean.FaceGatherReqBean;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * 旷视平台人脸管理服务
 */
public interface IKuangshiFaceService {

    // 录入人脸
    String gatherFaceDataUrl = "v5/megvii/face/save/{userId}";
    @POST(gatherFaceDataUrl)
    Call<ResponseBody> gatherFace(@Path("userId") String userId, @Body FaceGatherReqBean requestBean);

    // 查询人脸
    String checkFaceDataUrl = "v5/megvii/face/check/{userId}";
    @GET(checkFaceDataUrl)
    Call<ResponseBody> checkFace(@Path("userId") String userId);

    // 删除人脸
    String deleteFaceDataUrl = "v5/megvii/face/delete/{userId}";
    @DELETE(deleteFaceDataUrl)
    Call<ResponseBody> deleteFace(@Path("userId") String userId);
}
