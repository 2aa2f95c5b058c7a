package com.zentafen.smf.api.certmgr;

import com.zentafen.smf.constant.CertMgrType;
import com.zentafen.smf.constant.CertOption;
import com.zentafen.smf.constant.CertType;
import com.zentafen.smf.constant.CipherType;
import com.zentafen.smf.constant.DigestType;
import com.zentafen.smf.constant.ErrorCode;
import com.zentafen.smf.constant.MacType;
import com.zentafen.smf.constant.ProtocolType;
import com.zentafen.smf.constant.ProxyProtocolType;
import com.zentafen.smf.constant.PubkeyType;
import com.zentafen.smf.constant.SignDataItem;
import com.zentafen.smf.constant.SignFlag;
import com.zentafen.smf.constant.SpeedTestFlag;
import com.zentafen.smf.constant.SymmetricAlgorithmType;
import com.zentafen.smf.constant.UserInfo;
import com.zentafen.smf.constant.UserOption;
import com.zentafen.smf.exception.SmfException;
import com.zentafen.smf.helper.StringUtils;
import com.zentafen.smf.model.config.auth.doauth.DoAuthConfig;
import com.zentafen.smf.model.config.auth.initauth.InitAuthConfig;
import com.zentafen.smf.model.config.cert.CertMgrConfig;
import com.zentafen.smf.model.config.cert.OfflineCertMgrConfig;
import com.zentafen.smf.model.config.cert.OnlineCertMgrConfig;
import com.zentafen.smf.model.config.user.UserConfig;
import com.zentafen.smf.model.response.cert.CertMgrResponse;

import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 证书管理对外API
 *
 */
public class CertMgrClient {

  /**
   * 用于存储释放前未被回收的CertMgrClient对象，并在释放对象前执行相应的回收操作
   */
  public static final Map<String, CertMgrClient> CERT_MGR_CLIENT_MAP = new ConcurrentHashMap<>();

  /**
   * Set by initSmf before the native call, so it holds the user ID even when initialisation fails;
   * it is also the key used to remove this client from CERT_MGR_CLIENT_MAP on release.
   */
  private String tid;                // 业务ID

  /**
   * Fixed at construction by CertMgrType; every public method delegates to it, and some methods
   * cast it to a specific subclass.
   */
  private final AbstractCertMgrApi certMgrApi;  // API处理类

  public byte[] getCtx() {
    return certMgrApi.getCtx();
  }

  public CertMgrResponse getResponse() {
    return certMgrApi.getResponse();
  }

  /**
   * 构造方法指定构造的类型
   * @param type 类型
   */
  public CertMgrClient(CertMgrType type) {
    // A null type throws NullPointerException from the switch before the default branch is
    // reached.
    switch (type) {
      case CERT_MGR_ONLINE:
        certMgrApi = new OnlineCertMgrApi();
        break;
      case CERT_MGR_SIMPLE:
        certMgrApi = new SimpleCertMgrApi();
        break;
      case CERT_MGR_OFFLINE:
        certMgrApi = new OfflineCertMgrApi();
        break;
      default:
        throw new RuntimeException("证书管理类型错误");
    }
  }

  // 区分为三种接口类型
  /* ************************** 1、客户端初始化、创建 *****************************/

  /**
   * 初始化SMF接口
   * 注意：1、应用启动时，需要先调用此接口进行初始化
   *      2、如果用户ID不为空，且返回码为0，则表示成功，将当前对象存储到CERT_MGR_CLIENT_MAP
   * @param config 配置 {@link UserConfig}
   * @return 证书管理API响应 {@link CertMgrResponse}
   */
  public CertMgrResponse initSmf(UserConfig config){
    // The tid is recorded before initialisation so releaseResource can still find it later.
    this.tid = config.getUserId();
    CertMgrResponse initResponse = (CertMgrResponse)this.certMgrApi.initSmf(config);
    // Only a non-empty user ID with code 0 registers the client. A second client with the same
    // user ID replaces the first in the map.
    if(!StringUtils.isEmpty(this.tid) && initResponse.getCode() == 0){
      CERT_MGR_CLIENT_MAP.put(this.tid, this);
    }
    return initResponse;
  }

  /* ************************** 2、公共逻辑 *****************************/
  /* ************************** 2.1、证书业务 *****************************/

  /**
   * 初始化操作
   * @param option 选项
   * @param param 参数
   * @throws SmfException 无效参数
   * @return 证书管理API
   */
  public CertMgrClient setOption(UserOption option, Object param) throws SmfException {
    // The parameter type is checked locally first, so a wrong type never reaches the native layer
    // and always fails with ERROR_PARAM.
    if(!option.typeCheck(param)){
      throw new SmfException(ErrorCode.ERROR_PARAM.getCode(), ErrorCode.ERROR_PARAM.getMessage());
    }
    CertMgrResponse response = this.certMgrApi.setOption(option, param);
    // A native failure is turned into an exception carrying the native code and message. On
    // success this returns the same client so calls can be chained.
    if(!response.isSuccessful()){
      throw new SmfException(response.getCode(), response.getMsg());
    }
    return this;
  }

  /**
   * 获取设置的用户信息
   * @param info 用户信息 {@link UserInfo}
   * @throws SmfException 无效参数
   * @return 用户信息
   */
  public UserInfo getInfo(UserInfo info)   throws SmfException{
    // The response only decides success or failure; the method returns the same object it was
    // given.
    CertMgrResponse response =  this.certMgrApi.getInfo(info);
    if(!response.isSuccessful()){
      throw new SmfException(response.getCode(), response.getMsg());
    }
    return info;
  }

  /* <-------------------- 2.2、证书申请和下载 ------------------------> */

  /**
   * 获取服务端证书状态
   * @return 证书管理API响应
   */
  public CertMgrResponse certServerState() {
    return  this.certMgrApi.certServerCert();
  }

  /**
   * 获取本地证书状态
   * @return 证书管理API响应
   */
  public CertMgrResponse certLocalState() {
    return certMgrApi.certLocalState();
  }


  /**
   * 证书申请和下载
   * @param config 配置
   * @return 证书管理API响应
   */
  public CertMgrResponse certMgr(CertMgrConfig config){
    return this.certMgrApi.certMgr(config);
  }

  /**
   * 证书操作验证PIN码
   * @param pin pin码
   * @return 证书管理API响应
   */
  public  CertMgrResponse verifyPin(String pin){
    return certMgrApi.verifyPin(pin);
  }

  /* <-------------------- 2.3、用户认证 ------------------------> */
  /**
   * 用户认证
   * @param config 配置信息
   * @return 证书管理API响应
   */
  public  CertMgrResponse initAuth(InitAuthConfig config){
    return (CertMgrResponse)certMgrApi.initAuth(config);
  }

  /**
   * 执行用户认证
   * @param config 配置
   * @return 证书管理API响应
   */
  public  CertMgrResponse doAuth(DoAuthConfig config) {
    // Only clients built with CERT_MGR_ONLINE get through this cast; other types throw
    // ClassCastException.
    OnlineCertMgrApi onlineCertMgrApi = (OnlineCertMgrApi)certMgrApi;
    return  (CertMgrResponse)onlineCertMgrApi.doAuth(config);
  }

  /**
   * 根据用户标识，获取对应的所有证书。该接口仅在线章使用
   * @param config 证书配置
   * @return API结果
   */
  public CertMgrResponse certQueryAllEndpoint(CertMgrConfig config) {
    // A new response is passed in for the API to fill, so nothing from an earlier call carries
    // over.
    CertMgrResponse response = new CertMgrResponse();
    return (CertMgrResponse)certMgrApi.certQueryAllEndpoint(config, response);
  }

  /**
   * 查询本地证书
   * @param config 配置
   * @return 证书管理API响应 {@link CertMgrResponse}
   */
  public CertMgrResponse certQueryAllLocal(CertMgrConfig config)
  {
    return (CertMgrResponse)certMgrApi.certQueryAllLocal(config);
  }

  /**
   * 离线管理描述文件和证书等数据
   * @param sourcePath 待安装的描述文件路径
   * @return 证书管理API响应
   */
  public CertMgrResponse certInstallOffline(String sourcePath)
  {
    // Passing a null encryption certificate path means only the description file is installed.
    return this.certInstallOffline(sourcePath, null, null);
  }

  /**
   * 离线管理描述文件和证书等数据
   * @param certPath  待安装的描述文件路径
   * @param encCertPath 安装的加密证书路径
   * @param encCertKey 加密证书密钥
   * @return 证书管理API响应
   */
  public CertMgrResponse certInstallOffline(String certPath, String encCertPath, String encCertKey)
  {
    // Only clients built with CERT_MGR_OFFLINE get through this cast; other types throw
    // ClassCastException.
    return ((OfflineCertMgrApi)certMgrApi).certInstallOffline(certPath, encCertPath, encCertKey);
  }

  /* ************************** 2.2、证书业务 *****************************/

  /**
   * 导出签名和加密证书
   * @return 证书管理API响应
   */
  public CertMgrResponse exportSignAndEncCert(){
    // A failed SIGN export is returned at once; otherwise the caller sees the ENC response.
    CertMgrResponse signResponse = exportCertByCertType(CertType.SIGN);
    if(!signResponse.isSuccessful()){
      return signResponse;
    }
    return exportCertByCertType(CertType.ENC);
  }

  /**
   * 导出签名证书
   * @return 证书管理API响应
   */
  public CertMgrResponse exportSignCert(){
    return exportCertByCertType(CertType.SIGN);
  }

  /**
   * 根据证书类型获取证书
   * @param certType 证书类型
   * @return 证书管理API响应
   */
  public CertMgrResponse exportCertByCertType(CertType certType){
    return (CertMgrResponse)this.certMgrApi.exportCertificate(certType);
  }

  /**
   * 导出公钥
   * @param certType 证书类型 {@link CertType}
   * @param pubkeyType 公钥类型 {@link PubkeyType}
   * @return 证书管理API响应
   */
  public CertMgrResponse exportPublicKey(CertType certType, PubkeyType pubkeyType)
  {
    return (CertMgrResponse)certMgrApi.exportPublicKey(certType, pubkeyType);
  }

  /**
   * 修改PIN码（仅单次认证使用）
   * @param oldPin 旧pin码
   * @param newPin 新pin码
   * @return 证书管理API响应
   */
  public  CertMgrResponse changePin(String oldPin, String newPin) {
    return (CertMgrResponse)this.certMgrApi.changePin(oldPin, newPin);
  }

  /**
   * 重置证书(仅单次认证使用)
   * @return 证书管理API响应
   */
  public  CertMgrResponse resetAll() {
    return (CertMgrResponse)this.certMgrApi.resetAll();
  }

  /**
   * 离线修改PIN码
   * @param adminPin 管理员pin
   * @param newPin pin码
   * @return 证书管理API响应
   */
  public CertMgrResponse pinResetOffline(String adminPin, String newPin)
  {
    // The certificate DN is empty because unlocking needs only the PINs. The CERTMGR_CERT_UNLOCK
    // option makes certMgr take the unlock path.
    OfflineCertMgrConfig config = new OfflineCertMgrConfig(newPin, "");
    config.setCertOption(CertOption.CERTMGR_CERT_UNLOCK);
    config.setAdminPin(adminPin);
    return this.certMgrApi.certMgr(config);
  }

  /**
   * 修改PIN码(在线章离线章)
   * @param newPin pin码
   * @return 证书管理API响应
   */
  public CertMgrResponse pinReset(String newPin){
    // Same unlock option as pinResetOffline, but no admin PIN is set on this config.
    OnlineCertMgrConfig config = new OnlineCertMgrConfig(newPin);
    config.setCertOption(CertOption.CERTMGR_CERT_UNLOCK);
    return this.certMgrApi.certMgr(config);
  }

  /* ************************** 2.3、杂项 *****************************/
  /**
   * 获取SDK版本号
   * @return 证书管理API响应
   */
  public  CertMgrResponse getSdkVersion() {
    return (CertMgrResponse)certMgrApi.getSdkVersion();
  }

  /**
   * 获取用户设备唯一特征码
   * @return 证书管理API响应
   */
  public CertMgrResponse getCid() {
    return (CertMgrResponse)certMgrApi.getCid();
  }

  /**
   * 获取证书信息
   * @param certType 证书类型 {@link CertType}
   * @param item 项目
   * @return 证书管理API响应
   */
  public CertMgrResponse getCertInfo(CertType certType, String item)
  {
    return (CertMgrResponse)this.certMgrApi.getCertInfo(certType, item);
  }

  /**
   * 获取证书信息
   * @param certType 证书类型 {@link CertType}
   * @param oid OID值
   * @return 证书管理API响应
   */
  public CertMgrResponse getCertInfoByOid(CertType certType, String oid)
  {
    return (CertMgrResponse)this.certMgrApi.getCertInfoByOid(certType,  oid);
  }

  /**
   * 获取证书过期时间
   * @return 证书管理API响应
   */
  public CertMgrResponse getCertExpired() {
    return (CertMgrResponse)this.certMgrApi.getCertExpired();
  }

  /**
   * 设置代理
   * @param socksVersion 版本
   * @param proxyAddress 地址
   * @return 证书管理API响应
   */
  public CertMgrResponse setProxyParam(ProxyProtocolType socksVersion, String proxyAddress) {
    return (CertMgrResponse)this.certMgrApi.setProxyParam(socksVersion, proxyAddress);
  }

  /**
   * 导入和登录签名证书
   * @param pfx 证书
   * @param certPwd 证书密码
   * @return 证书管理API响应
   */
  public CertMgrResponse importSignPfx(byte[] pfx, byte[] certPwd){
    return (CertMgrResponse)this.certMgrApi.importSignPfx(pfx, certPwd);
  }

  /**
   * 导入和登录加密证书
   * @param pfx 证书
   * @param certPwd 证书密码
   * @return 证书管理API响应
   */
  public  CertMgrResponse importEncPfx(byte[] pfx, byte[] certPwd){
    return (CertMgrResponse)this.certMgrApi.importEncPfx(pfx, certPwd);
  }

  /**
   * 导入和登录签名和加密证书
   * @param sPfx 签名证书
   * @param vPfx 加密证书
   * @param certPwd 证书密码
   * @return 证书管理API响应
   */
  public CertMgrResponse importSignAndEncPfx(byte[] sPfx, byte[] vPfx, byte[] certPwd){
    return (CertMgrResponse)this.certMgrApi.importSignAndEncPfx(sPfx, vPfx, certPwd);
  }

  /**
   * 纯对签名
   * @param plainText 明文
   * @return 证书管理API响应
   */
  public  CertMgrResponse signData(String plainText) {
    return (CertMgrResponse)certMgrApi.signData(plainText);
  }

  /**
   * 纯对签名(指定哈希算法)
   * @param data 原文
   * @param hashType 哈希类型 {@link DigestType}
   * @param certType 证书类型
   * @return 证书管理API响应
   */
  public CertMgrResponse signData(String data, DigestType hashType, int certType) {
    return (CertMgrResponse)this.certMgrApi.signData(data, hashType, certType);
  }

  /**
   * 验证纯对签名
   * @param hashType  哈希类型 {@link DigestType}
   * @param plainText 原文
   * @param signData 待验签数据
   * @param cert 签名证书
   * @return 证书管理API响应
   */
  public  CertMgrResponse verifyData(DigestType hashType, String plainText, String signData, String cert) {
    return (CertMgrResponse)certMgrApi.verifyData(hashType, plainText, signData, cert);
  }

  /**
   * 计算MAC
   * @param macType mac信息 {@link MacType}
   * @param data 原文
   * @param macKey mac key信息
   * @return 证书管理API响应
   */
  public CertMgrResponse mac(MacType macType, byte[] data, byte[] macKey) {
    return (CertMgrResponse) this.certMgrApi.mac(macType, data, macKey);
  }

  /**
   * 数字信封签名
   * @param plainText 原文
   * @return 证书管理API响应
   */
  public CertMgrResponse signMessage(String plainText) {
    return (CertMgrResponse)this.certMgrApi.signMessage(plainText);
  }

  /**
   * 数字信封签名
   * @param plainText 原文
   * @param hashType 哈希类型 {@link DigestType}
   * @param signFlag 签名flag
   * @return 证书管理API响应
   */
  public CertMgrResponse signMessage(String plainText, DigestType hashType, SignFlag signFlag) {
    return (CertMgrResponse)this.certMgrApi.signMessage(plainText, hashType, signFlag);
  }

  /**
   * 验证数字信封
   * @param signFlagWithPlainText 信封+flag码
   * @return 证书管理API响应
   */
  public CertMgrResponse verifyMessage(String signFlagWithPlainText) {
    return (CertMgrResponse)this.certMgrApi.verifyMessage(signFlagWithPlainText);
  }

  /**
   * 验证数字信封
   * @param signFlagWithPlainText 信封+flag码
   * @param certB64 证书 base64
   * @return 证书管理API响应
   */
  public CertMgrResponse verifyMessage(String signFlagWithPlainText, boolean certB64) {
    return (CertMgrResponse)this.certMgrApi.verifyMessage(signFlagWithPlainText, certB64);
  }

  /**
   * 验证数字信封
   * @param signFlagWithPlainText 信封+flag码
   * @param plainText 明文
   * @param signature 签名数据
   * @return 证书管理API响应
  */
  public CertMgrResponse verifyMessage(String signFlagWithPlainText, String plainText, String signature) {
    return (CertMgrResponse)this.certMgrApi.verifyMessage(signFlagWithPlainText, plainText, signature);
  }

  /**
   * 验证数字信封
   * @param signFlagWithPlain 信封+flag码
   * @param plainText 明文
   * @param bzrcCert bzrcCert base64证书
   * @return 证书管理API响应
   */
  public CertMgrResponse verifyMessageOnline(String signFlagWithPlain, String plainText, String bzrcCert){
    return (CertMgrResponse)this.certMgrApi.verifyMessageOnline(signFlagWithPlain, plainText, bzrcCert);
  }

  /**
   * 数字信封加密
   * @param certs 证书
   * @param encData 加密数据
   * @return 证书管理API响应
   */
  public CertMgrResponse encryptMessage(String[] certs, String encData) {
    return (CertMgrResponse)this.certMgrApi.encryptMessage(certs,  encData);
  }

  /**
   * 数字信封解密
   * @param encryptedMSG 加密数据
   * @return 证书管理API响应
   */
  public CertMgrResponse decryptMessage(String encryptedMSG) {
    return (CertMgrResponse)this.certMgrApi.decryptMessage(encryptedMSG);
  }

  /**
   * 使用指定对称密钥加密数据
   * @param data 明文
   * @param algo 算法
   * @param key 密钥
   * @return 证书管理API响应
   */
  public CertMgrResponse encryptDataBySessionKey(byte[] data, SymmetricAlgorithmType algo, byte[] key) {
    return (CertMgrResponse)this.certMgrApi.encryptDataBySessionKey(data, algo, key);
  }

  /**
   * 使用指定对称密钥解密数据
   * @param enc 密文
   * @param algo 算法
   * @return 证书管理API响应
   */
  public CertMgrResponse decryptDataBySessionKey(byte[] enc, byte[] algo) {
    return (CertMgrResponse)this.certMgrApi.decryptDataBySessionKey(enc, algo);
  }

  /**
   * 数据封装
   * @param data 明文
   * @param encCert 加密证书
   * @param signCert 签名证书
   * @param asymmetricType 非对称类型
   * @param symmetricType 数字信封签名对称类型
   * @return 证书管理API响应
   */
  public CertMgrResponse encryptMessage(String data, String encCert, String signCert, PubkeyType asymmetricType, SymmetricAlgorithmType symmetricType) {
    return (CertMgrResponse)this.certMgrApi.encryptMessage(data, encCert, signCert, asymmetricType,symmetricType);
  }

  /**
   * 数据解封
   * @param message 消息
   * @param symmetricType 算法类型
   * @return 证书管理API响应
   */
  public CertMgrResponse decryptMessage(String message,  SymmetricAlgorithmType symmetricType) {
    return (CertMgrResponse)this.certMgrApi.decryptMessage(message, symmetricType);
  }

  /**
   * 非对称加密与对称密钥签名
   * @param encCert 加密证书
   * @param sessionKey 对称密钥
   * @param asymmetricType 非对称类型
   * @return 证书管理API响应
   */
  public CertMgrResponse encSessionKeyAndSign(String encCert, String sessionKey, PubkeyType asymmetricType) {
    return (CertMgrResponse)this.certMgrApi.encSessionKeyAndSign(encCert, sessionKey, asymmetricType);
  }

  /**
   * 非对称解密与对称密钥验证
   * @param signMessage 签名消息
   * @param signCert 签名证书
   * @param asymmetricType 非对称类型
   * @param symmetricType 对称类型
   * @return 证书管理API响应
   */
  public CertMgrResponse decSessionKeyAndVerify(String signMessage, String signCert, PubkeyType asymmetricType, int symmetricType) {
    return (CertMgrResponse)this.certMgrApi.decSessionKeyAndVerify(signMessage, signCert, asymmetricType, symmetricType);
  }

  /**
   * 数字信封解密对称密钥
   * @param signFlagWithPlainText 信封+flag码
   * @param cipherType 加密类型
   * @param asymmetricType 非对称类型
   * @return 证书管理API响应
   */
  public CertMgrResponse decryptSessionKey(String signFlagWithPlainText, CipherType cipherType, int asymmetricType) {
    return (CertMgrResponse)this.certMgrApi.decryptSessionKey(signFlagWithPlainText, cipherType, asymmetricType);
  }

  /**
   * 根据标识加密数据
   * @param keyId 标识
   * @param algo 算法
   * @param sessionKey 密钥
   * @param inputData 输入
   * @param iv iv密钥
   * @return 证书管理API响应
   */
  public CertMgrResponse cipherByKeyId(int keyId, SymmetricAlgorithmType algo, String sessionKey, byte[] inputData, byte[] iv) {
    return (CertMgrResponse)this.certMgrApi.cipherByKeyId(keyId, algo, sessionKey, inputData, iv);
  }

  /**
   * ECC索引解密数据
   * @param plainText 数据
   * @param keyIndex 密钥
   * @return 证书管理API响应
   */
  public CertMgrResponse eccDecryptData(String plainText, int keyIndex) {
    return (CertMgrResponse)this.certMgrApi.eccDecryptData(plainText, keyIndex);
  }

  /**
   * ECC索引解密数据
   * @param sessionKey 密钥
   * @param cipherType 加密方式
   * @return 证书管理API响应
   */
  public CertMgrResponse eccDecryptData(String sessionKey, CipherType cipherType) {
    // The native call takes the numeric cipher code, not the enum.
    return (CertMgrResponse)this.certMgrApi.eccDecryptData(sessionKey, cipherType.getCode());
  }

  /* ************************** 3、客户端卸载、注销 *****************************/

  /**
   * 释放资源
   * @return 证书管理API响应
   */
  public CertMgrResponse releaseResource(){
    // The native resources are released first, and the map entry is removed whatever the release
    // result is. A null tid skips removal; an empty tid was never registered.
    CertMgrResponse releaseResourceResponse = (CertMgrResponse)this.certMgrApi.releaseResource();
    if(this.tid != null){
      CERT_MGR_CLIENT_MAP.remove(this.tid);
    }
    return releaseResourceResponse;
  }

  /* ************************** 其他接口 *****************************/
  /**
   * SSL测试
   * @param host 域名地址
   * @param port 端口号
   * @param timeout 超时时间
   * @param msgType 消息类型
   * @return 证书管理API响应
   */
  public CertMgrResponse SSLConnectTest(String host, int port, int timeout, int msgType, boolean bFlag) {
    return (CertMgrResponse)certMgrApi.SSLConnectTest(host, port, timeout, msgType, bFlag);
  }

  /**
   * 服务测速
   * @param host 域名地址
   * @param port 端口号
   * @param timeout 超时时间
   * @param flag SSL测速Flag码
   * @param msgCnt 消息类型
   * @return 证书管理API响应
   */
  public CertMgrResponse sslSpeedTest(String host,int port,int timeout,int msgCnt, SpeedTestFlag flag) {
    return (CertMgrResponse)certMgrApi.sslSpeedTest(host, port, timeout, msgCnt, flag);
  }

  public CertMgrResponse RegisteUser(String tid, String userName, String userPwd, String userInfo) {
    return (CertMgrResponse) this.certMgrApi.RegisteUser(tid, userName, userPwd, userInfo);
  }

  public CertMgrResponse parseSignedMessage(String signMessage, int certType, SignDataItem signDataItem) {
    return (CertMgrResponse)this.certMgrApi.parseSignedMessage(signMessage, certType, signDataItem);
  }

  public CertMgrResponse clearAuthToken(){
    return (CertMgrResponse)certMgrApi.clearAuthToken();
  }

  public CertMgrResponse getExtraAuthData() {
    return (CertMgrResponse)certMgrApi.getExtraAuthData();
  }

  public static CertMgrResponse resetAllData(){
    // Static, so it runs without a client instance or initialisation context.
    return (CertMgrResponse)AbstractCertMgrApi.resetAllData();
  }

  /**
   * The MAC is computed with the given key and compared to macData; a failed computation is
   * returned unchanged.
   */
  public CertMgrResponse verifyMac(byte[] macData, MacType macType, byte[] data, byte[] key){
    CertMgrResponse macResponse = this.mac(macType, data, key);
    if(macResponse.isSuccessful()){
      // 校验mac
      if(!MessageDigest.isEqual(macResponse.getReceiveMsg() , macData)){
        // On mismatch the successful response is overwritten with ERROR_JAVA_MAC_NOT_EQUAL. The
        // computed MAC stays in the received message.
        macResponse.setCode(ErrorCode.ERROR_JAVA_MAC_NOT_EQUAL.getCode());
        macResponse.setMsg(ErrorCode.ERROR_JAVA_MAC_NOT_EQUAL.getMessage());
      }
    }
    return macResponse;
  }

  public CertMgrResponse encryptMessageAndSign(String[] encCertData,  String plainText){
    return (CertMgrResponse)this.certMgrApi.encryptMessageAndSign(encCertData, plainText);
  }

  public CertMgrResponse decryptMessageAndVerify(String digitalEnvelope){
    return (CertMgrResponse)this.certMgrApi.decryptMessageAndVerify(digitalEnvelope);
  }

  // P7装饰数据
  public CertMgrResponse signDataForDigest(String data){
    return (CertMgrResponse)this.certMgrApi.signDataForDigest(data);
  }


  public CertMgrResponse encAppData(ProtocolType protocol, byte[] appData, boolean black){
    return this.certMgrApi.encAppData(protocol, appData, black);
  }


}
