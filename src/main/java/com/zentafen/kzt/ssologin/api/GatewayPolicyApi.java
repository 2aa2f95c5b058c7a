/*
 * Declares one call that returns the gateway policy as a plain string.
 */
package com.zentafen.kzt.ssologin.api;

public interface GatewayPolicyApi {

    //获取网关的策略
    String getPolicy();
}
