/*
 * Checks, deletes and gathers face data through the face service, passing the pass value and, for
 * gathering, the request bean straight through. Each call goes to the shared RetrofitManager,
 * which parses it into a ResultBean.
 */
package zenretro;

import com.zentafen.common.bean.ResultBean;
import com.zentafen.kzt.ssologin.api.IKuangshiFaceApi;
import com.zentafen.kzt.ssologin.api.retrofit.IKuangshiFaceService;
import com.zentafen.kzt.ssologin.bean.FaceGatherReqBean;

import quadavio.RetrofitManager;

/**
 * 人脸相关 API 实现类
 */
public class KuangshiFaceApiImpl implements IKuangshiFaceApi {

    public final RetrofitManager client = RetrofitManager.getInstance();


    public final IKuangshiFaceService service;

    public KuangshiFaceApiImpl() {
        // Gets the service from RetrofitManager.getInstance() directly rather than through the
        // client field.
        this.service = RetrofitManager.getInstance().getFaceService();
    }

    @Override
    public ResultBean checkFace(String userId) {
        return client.parseResponse("checkFace", service.checkFace(userId));
    }

    @Override
    public ResultBean deleteFace(String pass) {
        return client.parseResponse("deleteFace", service.deleteFace(pass));
    }

    @Override
    public ResultBean gatherFace(String pass, FaceGatherReqBean faceGatherReqBean) {
        return client.parseResponse("gatherFace", service.gatherFace(pass, faceGatherReqBean));
    }

}
