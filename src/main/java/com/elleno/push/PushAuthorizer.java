package com.elleno.push;

/**
 * 推送过程中的身份认证接口
 */
public interface PushAuthorizer {
    /**
     * 进行身份认证
     *
     * @param certificate 认证凭证
     * @return String 如果成功则返回用户键名，否则返回null
     */
    public String authorize(String certificate);
}
