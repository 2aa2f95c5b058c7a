/*
 * Declares face gather, check and delete calls keyed by user id, each returning a ResultBean of
 * String; only gatherFace also takes a request bean.
 */
package com.zentafen.kzt.ssologin.api;

import com.zentafen.common.bean.ResultBean;
import com.zentafen.kzt.ssologin.bean.FaceGatherReqBean;

public interface IKuangshiFaceApi {

    // 录入人脸
    ResultBean<String> gatherFace(String userId, FaceGatherReqBean requestBean);

    // 查询人脸
    ResultBean<String> checkFace(String userId);

    // 删除人脸
    ResultBean<String> deleteFace(String userId);
}
