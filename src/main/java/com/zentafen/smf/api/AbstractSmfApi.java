package com.zentafen.smf.api;

import com.zentafen.smf.constant.CertStatus;
import com.zentafen.smf.model.SmfApiResult;
import com.zentafen.smf.model.response.BaseResponse;
import com.zentafen.smf.model.response.algorithm.BasicAlgorithmResponse;
import com.zentafen.smf.model.response.cert.CertMgrResponse;
import com.zentafen.smf.model.response.ssl.SslResponse;

/**
 * 智能卡服务客户端抽象父类
 * 
 */
public abstract class AbstractSmfApi<Response extends BaseResponse> {
	/**
	 * 智能卡服务适配器
	 */
	protected SmfApi smfApi = new SmfApi();
	/**
	 * 证书状态
	 */
	private CertStatus certStatus;
	/**
	 * 上下文
	 */
	private byte[] ctx;

	/**
	 * 更新certStatus
	 * 
	 * @param certStatus
	 */
	protected synchronized void setCertStatus(CertStatus certStatus) {
		this.certStatus = certStatus;
	}

	/**
	 * 更新ctx
	 * 
	 * @param ctx
	 */
	protected synchronized void setCtx(byte[] ctx) {
		// The array is stored by reference. Later changes by the caller to the array are visible
		// through getCtx and in responses.
		this.ctx = ctx;
	}

	/**
	 * 获取上下文
	 * 
	 * @return 上下文
	 */
	public byte[] getCtx() {
		// Not synchronized, unlike the setters.
		return this.ctx;
	}

	/**
	 * 刷新响应
	 * 
	 * @param result
	 *            调用API的响应结果
	 * @param response
	 *            响应
	 * @return 响应
	 */
	protected CertMgrResponse updateResponse(SmfApiResult result, CertMgrResponse response) {
		response.setCode(result.getCode());
		response.setMsg(result.getMessage());
		response.setDetailMsg(result.getDetailMessage());
		// Only certificate management responses get the certificate status and ctx. The SSL and
		// algorithm overloads copy just the code and messages.
		response.setCertStatus(this.certStatus);
		// Passes the stored array reference, so the response shares the ctx array held by this
		// object.
		response.setCtx(this.ctx);
		return response;
	}

	/**
	 * 刷新响应
	 * 
	 * @param result
	 *            调用API的响应结果
	 * @param response
	 *            响应
	 * @return 响应
	 */
	protected SslResponse updateResponse(SmfApiResult result, SslResponse response) {
		response.setCode(result.getCode());
		response.setMsg(result.getMessage());
		response.setDetailMsg(result.getDetailMessage());
		return response;
	}

	/**
	 * 刷新响应
	 * 
	 * @param result
	 *            调用API的响应结果
	 * @param response
	 *            响应
	 * @return 响应
	 */
	protected BasicAlgorithmResponse updateResponse(SmfApiResult result, BasicAlgorithmResponse response) {
		response.setCode(result.getCode());
		response.setMsg(result.getMessage());
		response.setDetailMsg(result.getDetailMessage());
		return response;
	}
}
