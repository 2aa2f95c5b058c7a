/*
 * Declares the identity-platform calls: setting and changing passwords, listing and removing
 * devices, SMS sending, password-expiry lookup, static and dynamic device reports, 81T
 * registration and binding, version checks and the activation flow. Each returns a ResultBean of
 * String and carries a LogField naming some of its parameters. IIdentityService declares methods
 * with the same names but different parameters; for example, setPwd here takes a user id and a new
 * password, while the service's setPwd takes one JsonObject.
 */
package com.zentafen.kzt.ssologin.api;

import com.google.gson.JsonObject;
import com.zentafen.common.bean.ResultBean;
import com.zentafen.common.proxy.LogField;
import com.zentafen.kzt.ssologin.bean.ActivationProcessBean;
import com.zentafen.kzt.ssologin.bean.ReportDynamicBean;
import com.zentafen.kzt.ssologin.bean.ReportStaticBean;

import java.util.List;

/**
 * 身份管理平台的接口
 */
public interface IIdentityApi {


    //修改用户口令(新接口)
    @LogField("userId")
    ResultBean<String> setPwd(String userId, String newPwd);

    //查询所有的设备列表
    @LogField("userId")
    ResultBean<String> queryDeviceList(String userId);

    //根据设备id删除设备
    @LogField({"userId", "deviceId"})
    ResultBean<String> removeDevice(String userId,  String deviceId);

    //自助发送短信
    @LogField("mobile")
    ResultBean<String> sendSms(String mobile);

    //查询口令策略
    @LogField("userName")
    ResultBean<String> getPwdExpirePolicy(String userName);

    /**
     * Takes the whole password-change request as one JsonObject, unlike setPwd, which takes the
     * user id and new password as separate strings.
     */
    @LogField("object")
    ResultBean<String> changePwdV2(JsonObject object);

    @LogField("object")
    ResultBean<String> changePwd(JsonObject object);

    /**
     * Takes the whole list in one call; IIdentityService.reportStatic declares its body as a
     * JsonArray.
     */
    @LogField("bean")
    ResultBean<String> reportStatic(List<ReportStaticBean> listB);

    @LogField("bean")
    ResultBean<String> reportDynamic(List<ReportDynamicBean> listB);

    /**
     * LogField names name and personId but leaves out token.
     */
    @LogField({"name", "personId"})
    ResultBean<String> sso81tRegister(String name, String personId, String token);

    @LogField({"name", "personId"})
    ResultBean<String> sso81tbind(String name, String personId, String token);

    @LogField({"userId", "versionCode"})
    ResultBean<String> checkVersion(String userId, int versionCode);

    @LogField("bean")
    ResultBean<String> activationProcess(ActivationProcessBean bean);

    @LogField("sessionId")
    ResultBean<String> activationCommit(String sessionId);

    @LogField("flowType")
    ResultBean<String> getFlowStatus(String flowType);
}
