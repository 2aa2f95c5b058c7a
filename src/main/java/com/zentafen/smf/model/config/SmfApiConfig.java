package com.zentafen.smf.model.config;

/**
 * 配置基类: what the SMF api calls are configured with (user, authentication, certificate
 * management).
 */
public abstract class SmfApiConfig {
}
