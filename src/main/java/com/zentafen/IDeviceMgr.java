/*
 * Declares the device-side certificate operations the SDK calls: activation, PIN change, verify
 * and unlock, key-pair generation, PFX import, certificate and public-key export, listing and
 * removal, PKCS#10 request creation, and signing and verification of data and messages. Most
 * results come wrapped in ResultBean, and exported material is returned as byte[]. Every method
 * except getClient carries a LogField annotation whose strings follow the parameter order, with an
 * empty string in some positions.
 */
package com.zentafen;

import com.zentafen.common.bean.CertDeviceBean;
import com.zentafen.common.bean.CertInfoBean;
import com.zentafen.common.bean.ResultBean;
import com.zentafen.common.proxy.LogField;

import java.util.List;

public interface IDeviceMgr {

    /**
     * Two activeDevice overloads exist: this one takes the parsed JSON bean, and the next takes
     * only a full name.
     */
    @LogField("bean")
    void activeDevice(CertDeviceBean.StrJsonBean bean);

    @LogField("fullName")
    void activeDevice(String fullName);

    @LogField({"oldPin", "newPin" })
    ResultBean changePin(String oldPin, String newPin);

    @LogField("")
    boolean deInit();
    @LogField({  })
    ResultBean delLocalCert();

    @LogField("certType")
    ResultBean<byte[]> exportCert(int certType);

    @LogField("flagType")
    ResultBean<byte[]> exportPublicKey(int flagType);

    @LogField({"keyType", "pin", "alias"})
    ResultBean<byte[]> genKeypair(String keyType, String pin, String alias);

    @LogField({})
    ResultBean<List<CertInfoBean>> getCertList();

    Object getClient();

    @LogField({"isOnlineCert", "alias", "cert", "algo", "isSign", "pwd"})
    ResultBean importPfx2SkfFile(boolean isOnlineCert, String alias, String cert, String algo, boolean isSign, String pwd);

    /**
     * Both positions are empty strings, so neither pfxPath nor pin is named in the annotation.
     */
    @LogField({"", ""})
    ResultBean importPfxCert(String pfxPath, String pin);

    /**
     * 初始化
     */
    @LogField({"userId", "path"})
    void init(String userId, String path);

    @LogField({"type" })
    ResultBean makePkcs10Req(String type);

    @LogField({  })
    ResultBean removeAllCert();

    /**
     * The empty first entry lines up with the raw data array; only type and mdType are named.
     */
    @LogField({"", "type", "mdType"})
    ResultBean<byte[]> signData(byte[] data, String type, String mdType);

    @LogField({"random", "signHash", "attached"})
    ResultBean<String> signMessage(final String random, final String signHash, int attached);

    /**
     * The empty first entry lines up with adminPin, and the second lines up with the new pin.
     */
    @LogField({"", "pin" })
    ResultBean unlockPin(String adminPin, String pin);

    @LogField({"b64OriginData", "b64SignData"})
    ResultBean<String> verifyData(String b64OriginData, String b64SignData);

    @LogField({"b64OriginData", "b64Pkcs7Message"})
    ResultBean<String> verifyMessage(String b64OriginData, String b64Pkcs7Message);

    @LogField("pin")
    ResultBean verifyPin(String pin);
}
