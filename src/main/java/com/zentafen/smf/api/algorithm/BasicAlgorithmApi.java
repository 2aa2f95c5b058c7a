package com.zentafen.smf.api.algorithm;

import com.zentafen.smf.api.AbstractSmfApi;
import com.zentafen.smf.constant.CertChainType;
import com.zentafen.smf.constant.CertChainVerifyCertType;
import com.zentafen.smf.constant.DigestType;
import com.zentafen.smf.constant.KeyAlgoType;
import com.zentafen.smf.constant.MacType;
import com.zentafen.smf.constant.PubkeyType;
import com.zentafen.smf.constant.SctRole;
import com.zentafen.smf.constant.SignFormatType;
import com.zentafen.smf.constant.SymAlgoType;
import com.zentafen.smf.constant.SymmetricAlgorithmType;
import com.zentafen.smf.model.SmfApiResult;
import com.zentafen.smf.model.response.algorithm.BasicAlgorithmResponse;

/**
 * Holds one shared response whose cctx carries state between calls. The streaming and two-step
 * methods read and write this shared object, while the one-shot methods build a fresh response
 * each call.
 */
class BasicAlgorithmApi extends AbstractSmfApi<BasicAlgorithmResponse> {

	/**
	 * Every method that writes to this field returns the same instance. A caller that keeps an
	 * earlier returned reference will see it change on later calls. Only cipherInit replaces it.
	 */
	protected BasicAlgorithmResponse response = new BasicAlgorithmResponse();

	/**
	 * 公钥加密接口 参照云卡接口规范《6.2.12. 公钥加密接口（C_EncryptDataByPubkey）》
	 * 
	 * @param keyType
	 *            密钥类型
	 * @param pubkey
	 *            十六进制公钥(参照云卡接口规范)
	 * @param plainText
	 *            明文
	 * @param encryptMode
	 *            密钥类型及加密模式(参照云卡接口规范)
	 * @return 密文
	 */
	public BasicAlgorithmResponse encryptDataByPubkey(PubkeyType keyType, String pubkey, String plainText,
			int encryptMode) {
		SmfApiResult result = smfApi.encryptDataByPubkey(keyType.getCode(), pubkey, plainText, encryptMode);
		// A fresh response per call, so this one-shot operation never touches the shared response
		// or its cctx.
		BasicAlgorithmResponse response = new BasicAlgorithmResponse();
		this.updateResponse(result, response);
		if (response.getCode() == 0) {
			response.setCipherText(result.getCipherText());
		}
		return response;
	}

	/**
	 * 私钥解密 参照云卡接口规范《6.2.12. 私钥解密接口（C_DecDataByPrikey）》
	 * 
	 * @param priSignKeyFlag
	 *            签名私钥标记
	 * @param priEncKeyFlag
	 *            加密私钥标记
	 * @param cipherhText
	 *            密文
	 * @param decryptMode
	 *            密钥类型及加密模式
	 * @return 明文
	 */
	public BasicAlgorithmResponse decryptDataByPrikey(String priSignKeyFlag, boolean priEncKeyFlag, String cipherhText,
			int decryptMode) {
		SmfApiResult result = smfApi.decryptDataByPrikey(priSignKeyFlag, priEncKeyFlag, cipherhText, decryptMode);
		BasicAlgorithmResponse response = new BasicAlgorithmResponse();
		this.updateResponse(result, response);
		if (response.getCode() == 0) {
			// The decrypted plaintext is returned in the cipherText field, since the response has
			// no separate plaintext setter here.
			response.setCipherText(result.getCipherText());
		}
		return response;
	}

	/**
	 * 用公钥验签(java服务端验证数字签名) 参照云卡接口规范《6.2.13. 用公钥验签接口（C_VerifyData）》
	 * 
	 * @param pubKey
	 *            公钥
	 * @param pubkeyType
	 *            公钥类型
	 * @param digestType
	 *            摘要类型
	 * @param input
	 *            数据
	 * @param signedText
	 *            签名结果
	 * @return 响应值
	 */
	public BasicAlgorithmResponse verifyData(String pubKey, PubkeyType pubkeyType, DigestType digestType, String input,
			String signedText) {
		SmfApiResult result = smfApi.verifyData(pubKey, pubkeyType, digestType, input, signedText);
		BasicAlgorithmResponse response = new BasicAlgorithmResponse();
		this.updateResponse(result, response);
		return response;
	}

	/**
	 * 生成出发随机数 参照云卡接口规范《6.2.31. 生成出发随机数接口（C_GenerateSeed）》
	 * 
	 * @param keyLen
	 *            会话个数
	 * @return 响应值
	 */
	protected BasicAlgorithmResponse cipher2GetHeft(SctRole role, int keyLen) {
		// Stores cctx in the shared response. The following cipher2GenKey and cipher2 calls depend
		// on it being present.
		SmfApiResult result = smfApi.cipher2GetHeft(role, keyLen);
		this.updateResponse(result, response);
		if (response.getCode() == 0) {
			response.setCctx(result.getCctx());
			response.setSession_key_heft(result.getSession_heft());
		}
		return response;
	}

	/**
	 * 生成对称密钥 参照云卡接口规范《6.2.32. 生成对称密钥接口（C_GenerateKeyWithHEFT）》
	 * 
	 * @param heft_data
	 *            会话密钥HEFT
	 * @return 响应值
	 */
	protected BasicAlgorithmResponse cipher2GenKey(byte[] heft_data) {
		// Must follow cipher2GetHeft, because the cctx comes from the shared response it filled.
		SmfApiResult result = smfApi.cipher2GenKey(response.getCctx(), heft_data);
		this.updateResponse(result, response);
		return response;
	}

	/**
	 * 对称加密 参照云卡接口规范《6.2.14. 对称加密接口（C_Encrypt2）》接口
	 * 
	 * @param type
	 *            加密方式(参照SymmetricAlgorithmType)
	 * @param key
	 *            密钥
	 * @param iv
	 *            初始向量（CBC必须，ECB则不需要）
	 * @param isEncrypt
	 *            是否加密操作，true加密，false解密
	 * @return 响应值
	 */
	protected BasicAlgorithmResponse cipher2(SymmetricAlgorithmType type, byte[] key, byte[] iv, boolean isEncrypt) {
		// The native call takes the direction as an int: 1 to encrypt, 0 to decrypt.
		SmfApiResult result = smfApi.cipher2(response.getCctx(), type, key, iv, isEncrypt ? 1 : 0);
		this.updateResponse(result, response);
		if (response.getCode() == 0) {
			response.setCipherText(result.getCipherText());
		}
		return response;
	}

	/**
	 * 对称加密/解密 参照云卡接口规范《6.2.20. 对称加密接口（C_Encrypt）》接口
	 * 
	 * @param type
	 *            加密方式(参照SymmetricAlgorithmType)
	 * @param key
	 *            密钥
	 * @param iv
	 *            初始向量（CBC必须，ECB则不需要）
	 * @param data
	 *            数据
	 * @param isEncrypt
	 *            是否加密操作，true加密，false解密
	 * @return 响应值
	 */
	protected BasicAlgorithmResponse cipher(SymmetricAlgorithmType type, byte[] key, byte[] iv, byte[] data,
			boolean isEncrypt) {
		SmfApiResult result = smfApi.cipher(type, key, iv, data, isEncrypt);
		BasicAlgorithmResponse response = new BasicAlgorithmResponse();
		this.updateResponse(result, response);
		if (response.getCode() == 0) {
			response.setCipherText(result.getCipherText());
		}
		return response;
	}

	/**
	 * 分组或分段对称加密消息 参照云卡接口规范《6.2.18. 分段加密接口（C_EncryptInit）》接口
	 * 
	 * @param type
	 *            加密方式(参照SymmetricAlgorithmType)
	 * @param key
	 *            密钥
	 * @param iv
	 *            初始向量（CBC必须，ECB则不需要）
	 * @param isEncrypt
	 *            是否加密操作，true加密，false解密
	 * @return 响应值
	 */
	protected BasicAlgorithmResponse cipherInit(SymmetricAlgorithmType type, byte[] key, byte[] iv, boolean isEncrypt) {
		// Starting a new stream replaces the shared response. This drops the cctx and any output
		// of the previous stream, so the response returned by an earlier cipherInit is no longer
		// touched by later calls.
		response = new BasicAlgorithmResponse();
		SmfApiResult result = smfApi.cipherInit(type, key, iv, isEncrypt);
		this.updateResponse(result, response);
		if (response.getCode() == 0) {
			// The cctx stored here is what cipherUpdate, the cipherFinal variants and cipherFree
			// pass back to smfApi, so it must be set before any of them runs.
			response.setCctx(result.getCctx());
		}
		return response;
	}

	/**
	 * 分组或分段对称加密消息 参照云卡接口规范《6.2.19. 分段加密更新接口(C_EncryptUpdate)》接口. 适用于密态的密文才掉用该接口
	 * 
	 * @param data
	 *            数据
	 * @return 响应值
	 */
	protected BasicAlgorithmResponse cipherUpdate(byte[] data) {
		// Uses the cctx from the last successful cipherInit, or from cipher2GetHeft. If neither
		// has run, the shared response's initial cctx is passed.
		SmfApiResult result = smfApi.cipherUpdate(response.getCctx(), data);
		this.updateResponse(result, response);
		// Success here is read from result.isSuccess(), while most methods test response.getCode()
		// == 0, the code copied from the same result.
		if (result.isSuccess()) {
			response.setCipherText(result.getCipherText());
		}
		return response;
	}

	/**
	 * 分组或分段对称加密消息 参照云卡接口规范《6.2.19. 分段加密更新接口(C_EncryptUpdate)》接口. 明态的数据调用该接口
	 * 
	 * @param data
	 *            数据
	 * @return 响应值
	 */
	protected BasicAlgorithmResponse cipherUpdate(byte[] data, byte[] lvflag) {
		SmfApiResult result = smfApi.cipherUpdate(response.getCctx(), data, lvflag);
		this.updateResponse(result, response);
		if (result.isSuccess()) {
			response.setCipherText(result.getCipherText());
		}
		return response;
	}

	/**
	 * 分组或分段对称加密消息 参照云卡接口规范《6.2.20. 分段加密和校验结束接口(C_EncypthdDecpthMegEND)》接口
	 * 
	 * @return 响应值
	 */
	protected BasicAlgorithmResponse cipherFinal() {
		SmfApiResult result = smfApi.cipherFinal(response.getCctx());
		this.updateResponse(result, response);
		if (result.isSuccess()) {
			response.setCipherText(result.getCipherText());
		}
		return response;
	}

	/**
	 * 分组或分段对称加密消息 参照云卡接口规范《6.2.20. 分段加密和校验结束接口(C_EncypthdDecpthMegEND)》接口.
	 * 加密完成，返回消息校验码（lfi2）
	 * 
	 * @return 响应值
	 */
	protected BasicAlgorithmResponse cipherFinalExtEnc() {
		// The MAC check flag produced at the end of encryption is returned together with the final
		// ciphertext. It must be passed to cipherFinalExtDec on the decrypting side.
		SmfApiResult result = smfApi.cipherFinalExtEnc(response.getCctx());
		this.updateResponse(result, response);
		if (response.getCode() == 0) {
			response.setCipherText(result.getCipherText());
			response.setCipherVerifyFlag(result.getCipherVerifyFlag());
		}
		return response;
	}

	/**
	 * 分组或分段对称加密消息 参照云卡接口规范《6.2.20. 分段加密和校验结束接口(C_EncypthdDecpthMegEND)》接口.
	 * 解密完成，传入消息校验码（lfi2）
	 * 
	 * @return 响应值
	 */
	protected BasicAlgorithmResponse cipherFinalExtDec(byte[] data) {
		SmfApiResult result = smfApi.cipherFinalExtDec(response.getCctx(), data);
		this.updateResponse(result, response);
		if (response.getCode() == 0) {
			response.setCipherText(result.getCipherText());
		}
		return response;
	}

	/**
	 * 释放分组或分段对称加密初始化上下文环境 参照云卡接口规范《6.2.34. 释放对称运算接口（C_FreeCipherContext）》接口
	 * 
	 * @return 响应值
	 */
	protected BasicAlgorithmResponse cipherFree() {
		// Only frees the native context. The cctx stays in the shared response until the next
		// cipherInit replaces it.
		SmfApiResult result = smfApi.cipherFree(response.getCctx());
		this.updateResponse(result, response);
		return response;
	}

	/**
	 * 消息摘要 参照云卡接口规范《6.2.15. 消息摘要接口（C_Digest）》接口
	 * 
	 * @param digestType
	 *            摘要类型
	 * @param strInputValue
	 *            需要摘要的数据
	 * @return 响应值
	 */
	protected BasicAlgorithmResponse digest(DigestType digestType, byte[] strInputValue) {
		SmfApiResult result = smfApi.digest(digestType, strInputValue);
		BasicAlgorithmResponse response = new BasicAlgorithmResponse();
		this.updateResponse(result, response);
		if (response.getCode() == 0) {
			response.setDigestText(result.getDigestText());
		}
		return response;
	}

	/**
	 * 生成出卡侧随机数 参照云卡接口规范《6.2.29. 生成出卡侧随机数接口（C_GenerateRandom）》接口
	 * 
	 * @param randomLength
	 *            随机数长度
	 * @return 响应值
	 */
	protected BasicAlgorithmResponse genRandom(int randomLength) {
		SmfApiResult result = smfApi.genRandom(randomLength);
		BasicAlgorithmResponse response = new BasicAlgorithmResponse();
		this.updateResponse(result, response);
		if (response.getCode() == 0) {
			response.setRandom(result.getRandom());
		}
		return response;
	}

	/**
	 * 生成对称算法密钥 参照云卡接口规范《6.2.10. 生成对称算法密钥接口（C_GenerateKey）》接口
	 * 
	 * @param keyAlgType
	 *            密钥算法
	 * @param keyLength
	 *            密钥长度
	 * @return 响应值
	 */
	protected BasicAlgorithmResponse genSessionKey(SymAlgoType keyAlgType, int keyLength) {
		SmfApiResult result = smfApi.genSessionKey(keyAlgType, keyLength);
		BasicAlgorithmResponse response = new BasicAlgorithmResponse();
		this.updateResponse(result, response);
		if (response.getCode() == 0) {
			response.setCipherText(result.getCipherText());
		}
		return response;
	}

	/**
	 * 生成非对称密钥对 参照云卡接口规范《6.2.11. 生成非对称算法密钥对接口（C_GenerateKeyPair）》接口
	 * 
	 * @param keyAlgType
	 *            密钥算法
	 * @param keyLength
	 *            密钥长度
	 * @param inputHexvalue
	 *            输入数据
	 * @return 响应值
	 */
	protected BasicAlgorithmResponse genKeyPair(KeyAlgoType keyAlgType, int keyLength, byte[] inputHexvalue) {
		SmfApiResult result = smfApi.genKeyPair(keyAlgType, keyLength, inputHexvalue);
		BasicAlgorithmResponse response = new BasicAlgorithmResponse();
		this.updateResponse(result, response);
		if (response.getCode() == 0) {
			// Both keys are set together, and only on success, so a failed call leaves both unset
			// on this fresh response.
			response.setPublicKey(result.getPublicKey()).setPrivateKey(result.getPrivateKey());
		}
		return response;
	}

	/**
	 * 证书验证
	 * 
	 * @param chainType
	 *            证书链类型
	 * @param trustedCerts
	 *            可信证书
	 * @param cert
	 *            待验证证书
	 * @param verifyCrlType
	 *            是否验证crl
	 * @param caTrustCertSize
	 *            可信证书个数
	 * @return 验证结果
	 */
	protected BasicAlgorithmResponse verifyCert(CertChainType chainType, byte[] trustedCerts, byte[] cert,
			CertChainVerifyCertType verifyCrlType, int caTrustCertSize) {
		SmfApiResult result = smfApi.verifyCert(chainType, trustedCerts, cert, verifyCrlType, caTrustCertSize);
		BasicAlgorithmResponse response = new BasicAlgorithmResponse();
		this.updateResponse(result, response);
		return response;
	}

	/**
	 * 公钥转换
	 * 
	 * @param keyType
	 *            原公钥类型
	 * @param keyValue
	 *            原公钥十六进制数据
	 * @param newKeyType
	 *            新公钥类型
	 * @return 响应值
	 */
	protected BasicAlgorithmResponse publicKeyConvert(PubkeyType keyType, byte[] keyValue, PubkeyType newKeyType) {
		SmfApiResult result = smfApi.publicKeyConvert(keyType, keyValue, newKeyType);
		this.updateResponse(result, response);
		if (response.getCode() == 0) {
			response.setPublicKey(result.getPublicKey());
		}
		return response;
	}

	/**
	 * 私钥转换
	 * 
	 * @param keyType
	 *            原私钥类型
	 * @param keyValue
	 *            原私钥十六进制数据
	 * @param isGenHmacKey
	 *            是否生成hmac密钥
	 * @return 响应值
	 */
	protected BasicAlgorithmResponse privateKeyConvert(KeyAlgoType keyType, byte[] keyValue, byte[] isGenHmacKey) {
		SmfApiResult result = smfApi.privateKeyConvert(keyType, keyValue, isGenHmacKey);
		this.updateResponse(result, response);
		if (response.getCode() == 0) {
			response.setPrivateKey(result.getPrivateKey());
		}
		return response;
	}

	/**
	 * 用私钥签名数据(java服务端生成数字签名) 参照云卡接口规范《6.2.16. 用私钥签名接口（C_SignData）》
	 * 
	 * @param priSignKeyFlag
	 *            签名私钥标记
	 * @param priEncKeyFlag
	 *            加密私钥标记
	 * @param cipherhText
	 *            待签名数据
	 * @param decryptMode
	 *            签名格式
	 * @return 签名结果
	 */
	protected BasicAlgorithmResponse signDataByPriKey(String priSignKeyFlag, boolean priEncKeyFlag, String cipherhText,
			SignFormatType decryptMode) {
		SmfApiResult result = smfApi.signDataByPriKey(priSignKeyFlag, priEncKeyFlag, cipherhText, decryptMode);
		this.updateResponse(result, response);
		if (response.getCode() == 0) {
			// The signature is taken from the result's receiveMsg, not from cipherText.
			response.setSignData(result.getReceiveMsg());
		}
		return response;
	}

	/**
	 * 请求证书 参照云卡接口规范《6.2.21. 生成证书使用的PKCS10请求接口（C_GenCertificateRequest）》
	 * 
	 * @param subject
	 *            证书主体名
	 * @param priSignKeyFlag
	 *            签名私钥标记
	 * @param priEncKeyFlag
	 *            加密私钥标记
	 * @param pub_key
	 *            公钥
	 * @param signHashAlg
	 *            签名算法
	 * @return 证书请求
	 */
	public BasicAlgorithmResponse genPKCS10Req(String subject, String priSignKeyFlag, boolean priEncKeyFlag,
			String pub_key, String signHashAlg) {
		// Unlike the one-shot methods, this writes into the shared response, so a call between
		// stream operations shares the object holding the stream's cctx.
		SmfApiResult result = smfApi.GenPKCS10Req(subject, priSignKeyFlag, priEncKeyFlag, pub_key, signHashAlg);
		this.updateResponse(result, response);
		if (response.getCode() == 0) {
			response.setPkcs10(result.getCertRequest());
		}
		return response;
	}

	/**
	 * 计算 mac 值 参照云卡接口规范《6.2.25. 计算 mac 值（C_Mac）》
	 * 
	 * @param macType
	 *            mac算法
	 * @param macKey
	 *            计算mac密钥
	 * @param hexInput
	 *            计算mac数据
	 * @return 响应结果
	 */
	public BasicAlgorithmResponse mac(MacType macType, byte[] macKey, byte[] hexInput) {
		SmfApiResult result = smfApi.mac2(macType, macKey, hexInput);
		this.updateResponse(result, response);
		if (response.getCode() == 0) {
			// The computed MAC goes into cipherText. BasicAlgorithmClient.verifyMac reads it from
			// there.
			response.setCipherText(result.getReceiveMsg());
		}
		return response;
	}
}
