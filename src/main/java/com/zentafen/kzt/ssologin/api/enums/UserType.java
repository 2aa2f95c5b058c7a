/*
 * Gives each user category a fixed one-digit code string that getType returns; for example,
 * ORDINARY.getType() returns "2".
 */
package com.zentafen.kzt.ssologin.api.enums;

/**
 * 区分用户类型
 */
public enum UserType {

    OEM("1"),//系统集成单位
    ORDINARY("2"),//普通用户
    IMPORTER_DISTRIBUTOR("3"),//进口与分销商
    SERVICE_PROVIDER("4"),//增值服务商
    COOPERATIVE_PARTNER("5");//合作伙伴

    String type;

    UserType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
