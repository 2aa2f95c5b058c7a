/*
 * Acts as a software smart-key by wrapping one shared CertMgrClient that runs in offline
 * certificate-management mode. Call init or setCertMgrClient before anything else: most operations
 * first run checkCertMgrClient and return its -1 result while no client is set. initSmf is
 * configured with a JSON string from getParam, and activeDevice later re-initialises the same
 * client with new application, container and algorithm values. Client responses become ResultBean
 * objects through SmfUtils.buildResultBean. Certificate data is decoded from Base64 and parsed as
 * X.509 wherever a key, an algorithm or raw bytes are needed.
 */
package com.zentafen.kzt.smf;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zentafen.IDeviceMgr;
import com.zentafen.common.bean.CertDeviceBean;
import com.zentafen.common.bean.CertInfoBean;
import com.zentafen.common.bean.ResultBean;
import com.zentafen.common.utils.CertUtils;
import com.zentafen.common.utils.DeviceUtils;
import com.zentafen.common.utils.GsonUtils;
import com.zentafen.common.utils.LogUtil;
import com.zentafen.kzt.smf.bean.AllCertDataBean;
import com.zentafen.kzt.smf.utils.SmfUtils;
import com.zentafen.smf.api.certmgr.CertMgrClient;
import com.zentafen.smf.constant.CertMgrType;
import com.zentafen.smf.constant.CertOption;
import com.zentafen.smf.constant.CertType;
import com.zentafen.smf.constant.DigestType;
import com.zentafen.smf.constant.SignFlag;
import com.zentafen.smf.model.config.cert.CertMgrConfig;
import com.zentafen.smf.model.config.user.UserConfig;
import com.zentafen.smf.model.response.cert.CertMgrResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Used as a process-wide singleton, so the client and the last built config are shared by every
 * caller of getInstance.
 */
public class SmfDeviceMgrImpl implements IDeviceMgr {

    private static final String TAG = "SmfDeviceMgrImpl";
    /**
     * Last JSON config built by init or activeDevice; it is written here and only passed on to
     * UserConfig.setParam.
     */
    private String param;

    /**
     * Null until init or setCertMgrClient runs; checkCertMgrClient tests this field to decide
     * whether an operation may proceed.
     */
    private CertMgrClient certMgrClient;

    private SmfDeviceMgrImpl() {
    }

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and class initialisation in
     * the JVM guarantees it is created only once.
     */
    private static class SingletonInstance {
        private static final SmfDeviceMgrImpl INSTANCE = new SmfDeviceMgrImpl();
    }

    public static SmfDeviceMgrImpl getInstance() {
        return SingletonInstance.INSTANCE;
    }


    /**
     * Lets a client that was initialised elsewhere replace the one from init; passing null makes
     * the guarded operations fail with code -1.
     */
    public void setCertMgrClient(CertMgrClient certMgrClient) {
        this.certMgrClient = certMgrClient;
    }

    @Override
    public Object getClient() {
        return certMgrClient;
    }


    @Override
    public void init(String deviceId, String devUrl) {
        LogUtil.d(TAG, "init: userId = " + deviceId);
        //设置证书管理类型：离线证书管理
        certMgrClient = new CertMgrClient(CertMgrType.CERT_MGR_OFFLINE);
        //这里用传入的标识符，作为软智能密码钥匙唯一的标识符
        UserConfig userConfig = new UserConfig(deviceId);
        //这里先使用默认的参数
        String keyType = "RSA";
        // init always starts with RSA and the default names app_1 and con_1;
        // activeDevice(StrJsonBean) rebuilds the config later with caller-supplied values.
        param = getParam(keyType, "app_1", "con_1");
        userConfig.setParam(param);
        //初始化证书管理
        CertMgrResponse ret = certMgrClient.initSmf(userConfig);
        // The initSmf response is only logged, so init reports no failure, and the client stays
        // set for the later checks even if initialisation failed.
        LogUtil.d(TAG, "init: " + ret);
    }

    /**
     * Builds the JSON init config for CertMgrClient.initSmf, putting app into application_name,
     * con into container_name and algo into cert_type_key_asymm_algo, in that order of the %s
     * slots. The values are inserted unescaped, so a quote in any argument changes the JSON
     * structure. The config always requests a dual cert with a 2048-bit key length, whatever algo
     * is passed.
     */
    private String getParam(String algo, String app, String con) {
        return String.format("{ \"initiallize_param\": { \"cert_device\":" +
                " { \"sopin\": \"NTcwMDA4NDk2MTM3NTQzMA==\", \"device_pin\": \"\", \"cert_device_csp_name\":" +
                " \"KOAL File Store v2.0\", \"application_name\": \"%s\", \"container_name\": \"%s\" },"
                +
                "\"cert_type\": { \"cert_type_is_dual_cert\": true," +
                " \"cert_type_key_bit_length\": 2048, \"cert_type_caption\": \"\", \"cert_type_key_asymm_algo\": \"%s\", \"cert_type_id\":" +
                " \"\" } }}", app, con, algo);
    }

    @Override
    public boolean deInit() {
        return false;
    }


    @Override
    public ResultBean verifyPin(String pin) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;
        }
        // The PIN is passed through unchanged; the result code and error come from
        // buildResultBean.
        CertMgrResponse certMgrResponse = certMgrClient.verifyPin(pin);
        return SmfUtils.buildResultBean(certMgrResponse);
    }

    @Override
    public ResultBean<byte[]> exportPublicKey(int flag) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;
        }
        // The public key is taken from the sign certificate that the client exports, not from a
        // separate key export.
        CertMgrResponse certMgrResponse = certMgrClient.exportSignCert();
        resultBean = SmfUtils.buildResultBean(certMgrResponse);
        if (resultBean.isSuccess()) {
            // If the Base64 certificate cannot be parsed, CertUtils returns null and the bean is
            // turned into a -1 failure.
            X509Certificate x509Certificate = CertUtils.readBase64Cert(certMgrResponse.getSignCert());
            if (x509Certificate == null) {
                resultBean.setCode("-1");
                resultBean.setError("获取证书失败");
            } else {
                PublicKey publicKey = x509Certificate.getPublicKey();
                if (publicKey == null) {
                    resultBean.setCode("-1");
                    resultBean.setError("获取公钥失败");
                } else {
                    // Returns the key's encoded bytes from PublicKey.getEncoded on success.
                    resultBean.setResultObj(publicKey.getEncoded());
                    return resultBean;
                }
            }
        }
        // Reached with either the failed bean from buildResultBean or the bean that was rewritten
        // to -1 when certificate or key extraction failed.
        return resultBean;
    }

    @Override
    public ResultBean<byte[]> genKeypair(String algo, String lenth, String flag) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;
        }
        ResultBean result = new ResultBean<byte[]>();
        result.setCode("-1");
        result.setError("方法未实现");
        return result;
    }

    @Override
    public void activeDevice(CertDeviceBean.StrJsonBean strJson) {
        Log.d(TAG, "activeDevice: keyType = " + strJson.getKeyType());
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return;
        }
        // Rebuilds the config from the key type, application name and container name in strJson,
        // then re-initialises the existing client instead of creating a new one.
        param = getParam(strJson.getKeyType(), strJson.getAppName(),
                strJson.getConName());
        //这里用手机端的唯一标识符，作为软智能密码钥匙唯一的标识符
        UserConfig userConfig = new UserConfig(DeviceUtils.getDeviceId());
        // The identity is now DeviceUtils.getDeviceId(), not the deviceId given to init, and the
        // initSmf response is not checked.
        userConfig.setParam(param);
        //初始化证书管理
        certMgrClient.initSmf(userConfig);
    }

    @Override
    public void activeDevice(String algorithm) {

    }

    @Override
    public ResultBean<byte[]> signData(byte[] data, String algo, String flag) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;
        }
        // Android Base64.DEFAULT encoding inserts line breaks every 76 characters and a trailing
        // newline, and the client receives the string in that form.
        CertMgrResponse signResult = certMgrClient.signData(Base64.encodeToString(data, Base64.DEFAULT));
        resultBean = SmfUtils.buildResultBean(signResult);
        if (resultBean.isSuccess()) {
            resultBean.setResultObj(signResult.getSignedMsg());
        }
        return resultBean;
    }

    @Override
    public ResultBean<String> verifyData(String signedData, String algoData) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;
        }
        ResultBean<String> stringResultBean = new ResultBean<>();
        // The sign certificate is fetched on every call, and the status of the export response is
        // not examined; an empty or unparsable certificate is caught by the checks below.
        String signCert = certMgrClient.exportSignCert().getSignCert();
        X509Certificate x509Certificate = null;
        try {
            // A null certificate string is swapped for an empty one, so a missing certificate ends
            // in the parse-failure path with a null x509Certificate instead of a
            // NullPointerException.
            byte[] decode = Base64.decode(signCert == null ? "" : signCert, Base64.DEFAULT);
            ByteArrayInputStream stream = new ByteArrayInputStream(decode);
            CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509");
            x509Certificate = (X509Certificate) certificatefactory.generateCertificate(stream);
            stream.close();
        } catch (CertificateException | IOException e) {
            e.printStackTrace();
        }
        // An empty certificate string and a failed parse lead to the same -1 result with the same
        // message.
        if (TextUtils.isEmpty(signCert) || x509Certificate == null) {
            stringResultBean.setCode("-1");
            stringResultBean.setError("获取证书失败，请检查是否签发证书");
            return stringResultBean;
        } else {
            // The digest follows the certificate's key: an RSA key selects SHA1, and any other
            // algorithm keeps SM3. For example, a certificate whose getAlgorithm() is "EC" is
            // verified with SM3.
            DigestType digestType = DigestType.DIGEST_TYPE_SM3;
            String algo = x509Certificate.getPublicKey().getAlgorithm();
            if (algo.equals("RSA")) {
                digestType = DigestType.DIGEST_TYPE_SHA1;
            }
            // The certificate is passed on as the Base64 string exactly as exported.
            CertMgrResponse certMgrResponse = certMgrClient.verifyData(digestType, signCert,
                    signedData, algoData);
            return SmfUtils.buildResultBean(certMgrResponse);
        }
    }

    @Override
    public ResultBean<String> signMessage(String data, String algo, int flag) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;
        }
        // The digest type and the sign flag are fixed here, so the message signature carries both
        // the data and the signer certificate.
        DigestType digestType = DigestType.DIGEST_TYPE_UNKNOWN;
        SignFlag signFlag = SignFlag.ATTACH_DATA_AND_CERT;
        // String.getBytes() uses the platform default charset, which is UTF-8 on Android, before
        // the bytes are Base64 encoded.
        CertMgrResponse dataSignResult = certMgrClient.signMessage(Base64.encodeToString(data.getBytes(), Base64.DEFAULT)
                , digestType, signFlag);
        resultBean = SmfUtils.buildResultBean(dataSignResult);
        // The signed message is converted to a String and set only when it is non-empty; otherwise
        // the bean keeps whatever buildResultBean produced.
        if (dataSignResult.isSuccessful()) {
            String sign = new String(dataSignResult.getSignedMsg());
            if (!TextUtils.isEmpty(sign)) {
                resultBean.setResultObj(sign);
            }
        }
        return resultBean;
    }

    @Override
    public ResultBean<String> verifyMessage(String data, String signedData) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;
        }
        ResultBean<String> stringResultBean = new ResultBean<>();
        // Unlike verifyData, the certificate is only checked for emptiness and is never parsed
        // here.
        String signCert = certMgrClient.exportSignCert().getSignCert();
        if (TextUtils.isEmpty(signCert)) {
            stringResultBean.setCode("-1");
            stringResultBean.setError("获取证书失败，请检查是否签发证书");
            return stringResultBean;
        } else {
            CertMgrResponse certMgrResponse = certMgrClient.verifyMessage(data, signCert, signedData);
            return SmfUtils.buildResultBean(certMgrResponse);
        }
    }

    @Override
    public ResultBean delLocalCert() {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;
        }
        // Resets the state held by the current client instance.
        CertMgrResponse certMgrResponse = certMgrClient.resetAll();
        return SmfUtils.buildResultBean(certMgrResponse);
    }

    @Override
    public ResultBean removeAllCert() {
        // Static call that needs no client, so it works even before init.
        CertMgrResponse certMgrResponse = CertMgrClient.resetAllData();
        return SmfUtils.buildResultBean(certMgrResponse);
    }

    @Override
    public ResultBean makePkcs10Req(String subjectName) {
        return null;
    }

    @Override
    public ResultBean importPfx2SkfFile(boolean online, String pfxFilePath, String pfxData, String keyType,
                                        boolean sign, String pfxPass) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;
        }
        // The import always uses the phone's device id as the key identity.
        UserConfig userConfig = new UserConfig(DeviceUtils.getDeviceId());
        String flag;
        // The path gets an online_ or local_ prefix if it lacks one. For example, online=true with
        // "a.pfx" becomes "online_a.pfx", while "online_a.pfx" stays unchanged. The result serves
        // as both application and container name.
        if (online) {
            flag = "online_";
        } else {
            flag = "local_";
        }
        if (!pfxFilePath.startsWith(flag)) {
            pfxFilePath = flag + pfxFilePath;
        }
        String importCertParam = getParam(keyType, pfxFilePath, pfxFilePath);
        userConfig.setParam(importCertParam);
        // This local client shadows the field, so the shared client from init or activeDevice is
        // not switched to the imported container.
        CertMgrClient certMgrClient = new CertMgrClient(CertMgrType.CERT_MGR_OFFLINE);
        CertMgrResponse i = certMgrClient.initSmf(userConfig);
        Log.d(TAG, "importPfx2SkfFile: " + i);
        CertMgrResponse certMgrResponse;
        // sign=true imports into the sign slot and false into the encryption slot; pfxData must be
        // Base64 and the password uses the default charset.
        if (sign) {
            certMgrResponse =
                    certMgrClient.importSignPfx(Base64.decode(pfxData, Base64.NO_WRAP), pfxPass.getBytes());
        } else {
            certMgrResponse = certMgrClient.importEncPfx(Base64.decode(pfxData, Base64.NO_WRAP), pfxPass.getBytes());
        }
        return SmfUtils.buildResultBean(certMgrResponse);
    }

    @Override
    public ResultBean unlockPin(String puk, String newPin) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;
        }
        // Uses the PUK to set a new PIN offline, without contacting a server.
        CertMgrResponse certMgrResponse = certMgrClient.pinResetOffline(puk, newPin);
        return SmfUtils.buildResultBean(certMgrResponse);
    }

    @Override
    public ResultBean<List<CertInfoBean>> getCertList() {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;
        }
        // Queries every locally stored certificate; the response carries a JSON byte array that is
        // parsed into AllCertDataBean.
        CertMgrConfig certMgrConfig = new CertMgrConfig(CertOption.CERTMGR_QUERY_CERT_ALLLOCAL);
        CertMgrResponse certMgrResponse = certMgrClient.certQueryAllLocal(certMgrConfig);
        Log.d(TAG, "getCertList: certQueryAllLocal = " + certMgrResponse);

        // A null or unsuccessful response makes the method return null rather than a failure bean,
        // so callers must check for null.
        if (certMgrResponse != null && certMgrResponse.isSuccessful()) {
            byte[] certList = certMgrResponse.getCertList();
            String s = new String(certList);
            LogUtil.d(TAG, "getCertList: " + s);
            AllCertDataBean allCertDataBean = GsonUtils.fromJson(s, AllCertDataBean.class);
            List<AllCertDataBean.CertsBean> certs = allCertDataBean.getCerts();
            resultBean = new ResultBean<List<CertInfoBean>>();
            resultBean.setCode("0");
            List<CertInfoBean> resutlList = new ArrayList<>();
            // A response with no certificates still yields code "0" with an empty list and an
            // empty JSON array.
            if (certs != null && !certs.isEmpty()) {
                for (AllCertDataBean.CertsBean certsBean : certs) {
                    CertInfoBean certInfoBean = new CertInfoBean();
                    certInfoBean.setActionDate(certsBean.getUser_cert_not_before());
                    certInfoBean.setValidDate(certsBean.getUser_cert_not_after());
                    // When subjet_g is empty, the sign certificate number stands in as the subject
                    // id.
                    if (TextUtils.isEmpty(certsBean.getSubjet_g())) {
                        LogUtil.d(TAG, "getCertList subject_g is null");
                        certInfoBean.setSubjectId(certsBean.getSign_cert_no());
                    } else {
                        certInfoBean.setSubjectId(certsBean.getSubjet_g());
                    }
                    certInfoBean.setIssuerDN(certsBean.getIssue_dn());
                    certInfoBean.setSubjectDN(certsBean.getSubjet_dn());

                    certInfoBean.setSubjectName(new CertInfoBean.SubjectNameBean(certsBean.getSubjet_cn()));
                    certInfoBean.setIssuerName(new CertInfoBean.IssuerNameBean(certsBean.getIssue_cn()));

                    certInfoBean.setAppName(certsBean.getApp_name());
                    certInfoBean.setContainerName(certsBean.getCon_name());
                    certInfoBean.setSN(certsBean.getSign_cert_cid());
                    certInfoBean.setDevName("smf");
                    String encCertCid = certsBean.getEnc_cert_cid();
                    // Sign flag, sign serial number and cert type are set only for entries with a
                    // sign certificate id. A missing algorithm is filled by getCertAlgo, which
                    // inspects the client's current sign certificate rather than this entry's
                    // certificate.
                    if (!TextUtils.isEmpty(certsBean.getSign_cert_cid())) {
                        certInfoBean.setSignFlag("1");
                        certInfoBean.setSignCertSn(certsBean.getSign_cert_no());
                        String algo = certsBean.getCert_type_key_asymm_algo();
                        if (TextUtils.isEmpty(algo)) {
                            algo = getCertAlgo();
                        }
                        certInfoBean.setCertType(algo);
                    }
                    resutlList.add(certInfoBean);
                }
            }
            resultBean.setResultObj(resutlList);
            // The same list is also exposed as a JSON array through setResult.
            resultBean.setResult(GsonUtils.toJSONArray(GsonUtils.toJsonArr(resutlList)));
        } else {
            LogUtil.d(TAG, "certQueryAllLocal fail");
            return null;
        }
        return resultBean;
    }


    /**
     * Returns "RSA" when the exported sign certificate has an RSA key and "SM2" for any other
     * parsed key. It returns "" when no client is set, when the export fails, or when the
     * certificate cannot be parsed. For example, a key with algorithm "EC" yields "SM2".
     */
    public String getCertAlgo() {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            //证书管理未初始化时直接返回空的证书算法
            return "";
        }
        CertMgrResponse certMgrResponse = certMgrClient.exportSignCert();
        String algo = null;
        if (certMgrResponse.isSuccessful()) {
            String signCert = certMgrResponse.getSignCert();
            X509Certificate x509Certificate = CertUtils.readBase64Cert(signCert);
            if (x509Certificate != null) {
                algo = x509Certificate.getPublicKey().getAlgorithm();
                if ("RSA".equals(algo)) {
                    return algo;
                }
                return "SM2";
            }
        }
        Log.d(TAG, "getCertAlgo: " + certMgrResponse);
        return "";
    }

    @Override
    public ResultBean importPfxCert(String pfxPath, String pwd) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;
        }
        X509Certificate certificateByPfx = (X509Certificate) CertUtils.getCertificateByPfx(pfxPath, pwd);
        if (certificateByPfx != null) {
            BigInteger serialNumber = certificateByPfx.getSerialNumber();
            PublicKey publicKey = certificateByPfx.getPublicKey();
            String algo = publicKey.getAlgorithm();
            boolean encRSA = "RSA".equals(algo);
            boolean signCert = CertUtils.isSignCert(certificateByPfx);
            Log.d(TAG, "importPfxCert: serialNumber =" + serialNumber);
            Log.d(TAG, "importPfxCert: algo =" + algo);
            Log.d(TAG, "importPfxCert: isSignCert =" + signCert);
        }
        return null;
    }

    @Override
    public ResultBean<byte[]> exportCert(int flag) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;
        }
        // Only flag 1 selects the sign certificate; any other value, such as 0 or 2, exports the
        // encryption certificate.
        boolean isSignCert = (flag == 1);
        CertMgrResponse certMgrResponse = certMgrClient.exportCertByCertType(isSignCert ? CertType.SIGN : CertType.ENC);
        resultBean = SmfUtils.buildResultBean(certMgrResponse);
        if (resultBean.isSuccess()) {
            String exportCert = isSignCert ? certMgrResponse.getSignCert() : certMgrResponse.getEncCert();
            // The Base64 certificate text from the matching getter is decoded into raw certificate
            // bytes for the result.
            byte[] certByte = Base64.decode(exportCert, Base64.DEFAULT);
            resultBean.setResultObj(certByte);
        }
        return resultBean;
    }

    @Override
    public ResultBean changePin(String oldPin, String newPin) {
        ResultBean resultBean = checkCertMgrClient();
        if (!resultBean.isSuccess()) {
            return resultBean;
        }
        // Changes the PIN through the client, which needs the current PIN in oldPin.
        CertMgrResponse certMgrResponse = certMgrClient.changePin(oldPin, newPin);
        return SmfUtils.buildResultBean(certMgrResponse);
    }

    /**
     * Builds a new bean on every call and sets only its code, plus an error text when no client
     * exists: -1 without a client, "0" with one.
     */
    private ResultBean checkCertMgrClient() {
        ResultBean resultBean = new ResultBean();
        if (certMgrClient == null) {
            resultBean.setCode("-1");
            resultBean.setError("证书管理未初始化，请联系管理员");
        } else {
            resultBean.setCode("0");
        }
        return resultBean;
    }

}
