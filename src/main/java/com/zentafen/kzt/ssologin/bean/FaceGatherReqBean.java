/*
 * Request body for face data collection, holding the face data string and the liveness detection
 * type, both set through plain setters.
 */
package com.zentafen.kzt.ssologin.bean;

/*
 * 人脸信息采集请求参数
 */
public class FaceGatherReqBean {
    /**
     *  人脸数据
     */
    private String faceData;
    /**
     * 用户活体检测类型
     */
    private String livenessType;

    public String getFaceData() {
        return faceData;
    }

    public String getLivenessType() {
        return livenessType;
    }

    public void setFaceData(String faceData) {
        this.faceData = faceData;
    }

    public void setLivenessType(String livenessType) {
        this.livenessType = livenessType;
    }
}
