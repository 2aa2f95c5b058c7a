package com.zentafen.smf.api.algorithm;

import com.zentafen.smf.constant.CertChainType;
import com.zentafen.smf.constant.CertChainVerifyCertType;
import com.zentafen.smf.constant.DigestType;
import com.zentafen.smf.constant.ErrorCode;
import com.zentafen.smf.constant.KeyAlgoType;
import com.zentafen.smf.constant.MacType;
import com.zentafen.smf.constant.PubkeyType;
import com.zentafen.smf.constant.SctRole;
import com.zentafen.smf.constant.SessionKeyMode;
import com.zentafen.smf.constant.SignFormatType;
import com.zentafen.smf.constant.SymAlgoType;
import com.zentafen.smf.constant.SymmetricAlgorithmType;
import com.zentafen.smf.model.response.algorithm.BasicAlgorithmResponse;

import java.security.MessageDigest;

public class BasicAlgorithmClient {
	/**
	 * One api instance per client, so all stream and two-step calls on a client share a single
	 * cctx. Run only one stream per client at a time.
	 */
	BasicAlgorithmApi basicAlgorithmApi = new BasicAlgorithmApi();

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
		return basicAlgorithmApi.encryptDataByPubkey(keyType, pubkey, plainText, encryptMode);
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
		return basicAlgorithmApi.decryptDataByPrikey(priSignKeyFlag, priEncKeyFlag, cipherhText, decryptMode);
	}

	/**
	 * 用公钥验签(java服务端验证数字签名) 参照云卡接口规范《6.2.13. 用公钥验签接口（C_VerifyData）》
	 * 
	 * @param pubKey
	 *            公钥
	 * @param pubkeyType
	 *            公钥类型
	 * @param hashAlg
	 *            摘要类型
	 * @param input
	 *            数据
	 * @param signedText
	 *            签名结果
	 * @return 响应值
	 */
	public BasicAlgorithmResponse verifyData(String pubKey, PubkeyType pubkeyType, DigestType hashAlg, String input,
			String signedText) {
		return basicAlgorithmApi.verifyData(pubKey, pubkeyType, hashAlg, input, signedText);
	}

	/**
	 * 生成出发随机数 参照云卡接口规范《6.2.31. 生成出发随机数接口（C_GenerateSeed）》
	 * 
	 * @param keyLen
	 *            会话个数
	 * @return 响应值
	 */
	public BasicAlgorithmResponse cipher2GetHeft(SctRole role, int keyLen) {
		return basicAlgorithmApi.cipher2GetHeft(role, keyLen);
	}

	/**
	 * 生成对称密钥 参照云卡接口规范《6.2.32. 生成对称密钥接口（C_GenerateKeyWithHEFT）》
	 * 
	 * @param heft_data
	 *            会话密钥HEFT
	 * @return 响应值
	 */
	public BasicAlgorithmResponse cipher2GenKey(byte[] heft_data) {
		// Must be called after cipher2GetHeft on the same client, because it reuses the cctx that
		// call stored.
		return basicAlgorithmApi.cipher2GenKey(heft_data);
	}

	/**
	 * 对称加密 参照云卡接口规范《6.2.20. 对称加密接口（C_Encrypt）和6.2.21.
	 * 对称解密接口（C_Decrypt）》接口
	 * 
	 * @param type
	 *            加密方式(参照SymmetricAlgorithmType)
	 * @param key
	 *            密钥
	 * @param iv
	 *            初始向量（CBC必须，ECB则不需要）
	 * @param data
	 *            数据
	 * @return 响应值
	 */
	public BasicAlgorithmResponse cipherEnc(SymmetricAlgorithmType type, byte[] key, byte[] iv, byte[] data) {
		return basicAlgorithmApi.cipher(type, key, iv, data, true);
	}

	/**
	 * 对称解密 参照云卡接口规范《6.2.20. 对称加密接口（C_Encrypt）和6.2.21.
	 * 对称解密接口（C_Decrypt）》接口
	 * 
	 * @param type
	 *            加密方式(参照SymmetricAlgorithmType)
	 * @param key
	 *            密钥
	 * @param iv
	 *            初始向量（CBC必须，ECB则不需要）
	 * @param data
	 *            数据
	 * @return 响应值
	 */
	public BasicAlgorithmResponse cipherDec(SymmetricAlgorithmType type, byte[] key, byte[] iv, byte[] data) {
		return basicAlgorithmApi.cipher(type, key, iv, data, false);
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
	 * @return 响应值
	 */
	public BasicAlgorithmResponse cipher2Enc(SymmetricAlgorithmType type, byte[] key, byte[] iv) {
		// Relies on the cctx stored by cipher2GetHeft on this client.
		return basicAlgorithmApi.cipher2(type, key, iv, true);
	}

	/**
	 * 对称解密 参照云卡接口规范《6.2.15. 对称解密接口（C_Decrypt2）》接口
	 * 
	 * @param type
	 *            加密方式(参照SymmetricAlgorithmType)
	 * @param key
	 *            密钥
	 * @param iv
	 *            初始向量（CBC必须，ECB则不需要）
	 * @return 响应值
	 */
	public BasicAlgorithmResponse cipher2Dec(SymmetricAlgorithmType type, byte[] key, byte[] iv) {
		return basicAlgorithmApi.cipher2(type, key, iv, false);
	}

	/**
	 * 分组或分段对称加密消息 参照云卡接口规范《6.2.18. 分段加密接口（C_EncryptInit）和6.2.23.
	 * 分段解密接口（C_DecryptInit）》接口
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
	public BasicAlgorithmResponse cipherInit(SymmetricAlgorithmType type, byte[] key, byte[] iv, boolean isEncrypt) {
		// Starting a stream discards the client's previous stream context and response. Call
		// cipherFree first if a stream is still open.
		return basicAlgorithmApi.cipherInit(type, key, iv, isEncrypt);
	}

	/**
	 * 分组或分段对称加密消息 参照云卡接口规范《6.2.19. 分段加密更新接口(C_EncryptUpdate)和6.2.24.
	 * 分段解密更新接口(C_DecryptUpdate)》接口. 适用于密态的密文才掉用该接口
	 * 
	 * @param data
	 *            数据
	 * @return 响应值
	 */
	public BasicAlgorithmResponse cipherUpdate(byte[] data) {
		return basicAlgorithmApi.cipherUpdate(data);
	}

	/**
	 * 分组或分段对称加密消息 参照云卡接口规范《6.2.19. 分段加密更新接口(C_EncryptUpdate)和6.2.24.
	 * 分段解密更新接口(C_DecryptUpdate)》接口. data是明文，后面对应lvflag长度
	 * 
	 * @param data
	 *            数据
	 * @return 响应值
	 */
	public BasicAlgorithmResponse cipherUpdate(byte[] data, byte[] lvflag) {
		return basicAlgorithmApi.cipherUpdate(data, lvflag);
	}

	/**
	 * 分组或分段对称加密消息 参照云卡接口规范《6.2.20. 分段加密和校验结束接口(C_EncypthdDecpthMegEND)和6.2.25.
	 * 分段解密和校验结束接口(C_DecypthdEncpthMegEND)》接口
	 * 
	 * @return 响应值
	 */
	public BasicAlgorithmResponse cipherFinal() {
		// Must follow cipherInit and any cipherUpdate calls on this client, since it uses their
		// stored cctx.
		return basicAlgorithmApi.cipherFinal();
	}

	/**
	 * 分组或分段对称加密消息 参照云卡接口规范《6.2.20. 分段加密和校验结束接口(C_EncypthdDecpthMegEND)和6.2.25.
	 * 分段解密和校验结束接口(C_DecypthdEncpthMegEND)》接口. 加密完成，返回消息校验码（lfi2）
	 * 
	 * @return 响应值
	 */
	public BasicAlgorithmResponse cipherFinalExtEnc() {
		return basicAlgorithmApi.cipherFinalExtEnc();
	}

	/**
	 * 分组或分段对称加密消息 参照云卡接口规范《6.2.20. 分段加密和校验结束接口(C_EncypthdDecpthMegEND)和6.2.25.
	 * 分段解密和校验结束接口(C_DecypthdEncpthMegEND)》接口. 解密完成，传入消息校验码（lfi2）
	 * 
	 * @return 响应值
	 */
	public BasicAlgorithmResponse cipherFinalExtDec(byte[] lvflag) {
		// Pass the check flag returned by cipherFinalExtEnc on the encrypting side.
		return basicAlgorithmApi.cipherFinalExtDec(lvflag);
	}

	/**
	 * 释放分组或分段对称加密初始化上下文环境 参照云卡接口规范《6.2.34. 释放对称运算接口（C_FreeCipherContext）》接口
	 * 
	 * @return 响应值
	 */
	public BasicAlgorithmResponse cipherFree(){
		// Call after the final step so the native context is released. The client keeps the stale
		// cctx until the next cipherInit.
		return basicAlgorithmApi.cipherFree();
	}

	/**
	 * 进行摘要 参照云卡接口规范《6.2.17. 消息摘要接口（C_Digest）》接口
	 * 
	 * @param digestType
	 *            摘要类型
	 * @param data
	 *            需要摘要的数据
	 * @return 响应值
	 */
	public BasicAlgorithmResponse digest(DigestType digestType, byte[] data) {
		return basicAlgorithmApi.digest(digestType, data);
	}

	/**
	 * 生成出卡侧随机数 参照云卡接口规范《6.2.36. 生成出卡侧随机数接口（C_GenerateRandom）》接口
	 * 
	 * @param length
	 *            长度
	 * @return 响应值
	 */
	public BasicAlgorithmResponse random(int length) {
		return basicAlgorithmApi.genRandom(length);
	}

	/**
	 * 生成会话密钥 参照云卡接口规范《6.2.11. 生成对称算法密钥接口（C_GenerateKey）》接口
	 * 
	 * @param keyAlgType
	 *            密钥算法
	 * @param keyLength
	 *            密钥长度
	 * @return 响应值
	 */
	public BasicAlgorithmResponse genSessionKey(SymAlgoType keyAlgType, int keyLength) {
		return basicAlgorithmApi.genSessionKey(keyAlgType, keyLength);
	}

	/**
	 * 生成会话密钥 参照云卡接口规范《6.2.11. 生成对称算法密钥接口（C_GenerateKey）》接口
	 * 
	 * @param keyAlgType
	 *            密钥算法
	 * @param mode
	 *            密钥模式(SessionKeyMode)
	 * @return 响应值
	 */
	public BasicAlgorithmResponse genSessionKey(SymAlgoType keyAlgType, SessionKeyMode mode) {
		// The mode's code is passed as the keyLength argument of the int overload.
		return basicAlgorithmApi.genSessionKey(keyAlgType, mode.getCode());
	}

	/**
	 * 生成公私钥对 参照云卡接口规范《6.2.12. 生成非对称密钥对接口（C_GenerateKeyPair）》接口
	 * 
	 * @param keyAlgType
	 *            密钥算法
	 * @param keyLength
	 *            密钥长度
	 * @param inputHexvalue
	 *            输入的十六进制数据
	 * @return 响应值
	 */
	public BasicAlgorithmResponse genKeyPair(KeyAlgoType keyAlgType, int keyLength, byte[] inputHexvalue) {
		return basicAlgorithmApi.genKeyPair(keyAlgType, keyLength, inputHexvalue);
	}

	/**
	 * 验证证书 参照云卡接口规范《6.2.33. 证书验证接口（C_VerifyCert）》接口
	 * 
	 * @param chainType
	 *            证书链类型
	 * @param trustedCerts
	 *            可信证书
	 * @param cert
	 *            待验证证书
	 * @param verifyCrlType
	 *            验证证书类型
	 * @param caTrustCertSize
	 *            受信任CA证书个数
	 * @return 响应值
	 */
	public BasicAlgorithmResponse verifyCert(CertChainType chainType, byte[] trustedCerts, byte[] cert,
			CertChainVerifyCertType verifyCrlType, int caTrustCertSize) {
		return basicAlgorithmApi.verifyCert(chainType, trustedCerts, cert, verifyCrlType, caTrustCertSize);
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
	public BasicAlgorithmResponse publicKeyConvert(PubkeyType keyType, byte[] keyValue, PubkeyType newKeyType) {
		return basicAlgorithmApi.publicKeyConvert(keyType, keyValue, newKeyType);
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
	public BasicAlgorithmResponse privateKeyConvert(KeyAlgoType keyType, byte[] keyValue, byte[] isGenHmacKey) {
		return basicAlgorithmApi.privateKeyConvert(keyType, keyValue, isGenHmacKey);
	}

	/**
	 * 用私钥签名数据(java服务端生成数字签名) 参照云卡接口规范《6.2.14. 用私钥签名接口（C_SignData）》
	 * 
	 * @param priSignKeyFlag
	 *            签名私钥标记
	 * @param signdata
	 *            加密私钥标记
	 * @param priEncKeyFlag
	 *            待签名数据
	 * @param signformat
	 *            签名格式
	 * @return 响应值
	 */
	public BasicAlgorithmResponse signDataByPriKey(String priSignKeyFlag, boolean signdata, String priEncKeyFlag,
			SignFormatType signformat) {
		// Arguments are passed on in position. The third argument becomes the data to sign and the
		// second becomes the encryption key flag, whatever the parameter names here suggest.
		return basicAlgorithmApi.signDataByPriKey(priSignKeyFlag, signdata, priEncKeyFlag, signformat);
	}

	/**
	 * 请求证书 参照云卡接口规范《6.2.26. 生成证书使用的PKCS10请求接口（C_GenCertificateRequest）》
	 * 
	 * @param subject
	 *            证书主体名
	 * @param keyInfo
	 *            签名私钥标记
	 * @param needReqnew
	 *            加密私钥标记
	 * @param keyUsage
	 *            公钥
	 * @param wlanCert
	 *            签名算法
	 *            
	 * @return 证书请求
	 */
	public BasicAlgorithmResponse genPKCS10Req(String subject, String keyInfo, boolean needReqnew, String keyUsage, String wlanCert) {
		// Arguments are passed on in position as subject, sign key flag, encryption key flag,
		// public key and signature algorithm, whatever the parameter names here suggest.
		return basicAlgorithmApi.genPKCS10Req(subject, keyInfo, needReqnew, keyUsage, wlanCert);
	}

	/**
	 * mac 值计算 参照云卡接口规范《6.2.26. mac 值计算（C_Mac）》接口
	 * 
	 * @param macType
	 *            mac算法
	 * @param macKey
	 *            计算mac密钥
	 * @param inputValue
	 *            十六进制输入值
	 * @return 响应值
	 */
	public BasicAlgorithmResponse mac(MacType macType, byte[] macKey, byte[] inputValue) {
		return basicAlgorithmApi.mac(macType, macKey, inputValue);
	}

	/**
	 * 计算mac值并与给定值比较
	 * 
	 * @param cipherText
	 *            待比较的mac值
	 * @param macAlgSrcMType
	 *            mac算法
	 * @param macKey
	 *            计算mac密钥
	 * @param text
	 *            计算mac数据
	 * @return 响应值，不一致时返回ERROR_JAVA_MAC_NOT_EQUAL
	 */
	public BasicAlgorithmResponse verifyMac(byte[] cipherText, MacType macAlgSrcMType, byte[] macKey, byte[] text) {
		BasicAlgorithmResponse response = mac(macAlgSrcMType, macKey, text);
		// If mac() itself failed, its error is returned unchanged and no comparison is made.
		if (response.isSuccessful()) {
			// MessageDigest.isEqual compares in time that does not depend on where the bytes first
			// differ. It returns false when exactly one argument is null, so a null expected MAC
			// fails the check.
			if (MessageDigest.isEqual(response.getCipherText(), cipherText)) {
				return response;
			} else {
				// 比较mac值不一致
				response.setCode(ErrorCode.ERROR_JAVA_MAC_NOT_EQUAL.getCode());
				response.setMsg(ErrorCode.ERROR_JAVA_MAC_NOT_EQUAL.getMessage());
			}
		}
		return response;
	}
}
