/*
 * Names the three ways certificates are managed; every client from CertMgrClientFactory uses the
 * online one.
 */
package com.zentafen.smf.constant;

/**
 * 证书管理方式: 离线, 在线, 简易.
 */
public enum CertMgrType {
    CERT_MGR_OFFLINE,
    CERT_MGR_ONLINE,
    CERT_MGR_SIMPLE,
}
