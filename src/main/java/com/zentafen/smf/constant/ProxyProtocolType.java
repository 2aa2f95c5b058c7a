package com.zentafen.smf.constant;

/**
 * 代理协议 of the SMF engine's connections.
 */
public enum ProxyProtocolType {
}
