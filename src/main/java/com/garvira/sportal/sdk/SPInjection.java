package com.garvira.sportal.sdk;

/**
 * 掌中信工作台
 */
public final class SPInjection {
	/**
	 * 是否插入环境
	 */
	public static final boolean SP_INJECTION = false;
	/**
	 * 安全测试方式
	 */
	public static final boolean SP_SAFE_TEST = false;
}
