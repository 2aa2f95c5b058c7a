/*
 * Holds the shared state and helpers both response builders use: header encoding, final challenge,
 * key id, counters, nonce and signing. When keyPair is set, key material and signatures come from
 * it, signed through signature if that is set and otherwise with SHA256withRSA; when it is null
 * they come from deviceMgr. process calls the subclass's buildAssertion and pairs the result with
 * fcParams and the request header.
 */
package velranix;

import android.text.TextUtils;

import com.zentafen.IDeviceMgr;
import com.zentafen.common.bean.ResultBean;
import com.zentafen.common.utils.Base64Utils;
import com.zentafen.common.utils.HashUtils;
import com.zentafen.common.utils.LogUtil;
import com.zentafen.common.utils.RsaUtil;
import com.zentafen.common.utils.ToastUtils;
import com.zentafen.fido.bean.RequestResultBean;
import com.zentafen.fido.bean.ResponseParamBean;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.security.SignatureException;
import java.util.UUID;

public abstract class RegistrationProcessor {
    public String appId;
    public IDeviceMgr deviceMgr;
    public KeyPair keyPair;
    /**
     * Used only when keyPair is set, and it must already be initialized for signing, since update
     * on an uninitialized Signature throws SignatureException.
     */
    public Signature signature;

    public RegistrationProcessor(String appId, IDeviceMgr deviceMgr) {
        this.appId = appId;
        this.deviceMgr = deviceMgr;
    }

    public void setKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public abstract String buildAssertion(RequestResultBean resultBean) throws IOException;

    public ResponseParamBean process(RequestResultBean resultBean) throws IOException {
        ResponseParamBean resultBeans = new ResponseParamBean();

        ResponseParamBean.AssertionBean assertionBean = new ResponseParamBean.AssertionBean();
        // An IOException while building the assertion propagates before any field of the response
        // is filled in.
        assertionBean.setData(buildAssertion(resultBean));
        assertionBean.setScheme("UAFV1TLV");

        resultBeans.setHeader(resultBean.getHeader());
        resultBeans.setFcParams(buildFcParams(resultBean.getHeader().getAppId(), resultBean.getChallenge()));
        resultBeans.setAssertion(assertionBean);
        return resultBeans;
    }

    public byte[] getAaid() {
        return "com.zentafen.fido".getBytes();
    }

    public void setSignature(Signature signature) {
        this.signature = signature;
    }


    /**
     * Writes num big-endian: offsets 24, 16, 8 and 0 take bytes from most to least significant, so
     * 258 becomes 00 00 01 02 and -1 becomes FF FF FF FF.
     */
    public byte[] intToBytes(int num) {
        byte[] byteNum = new byte[4];
        for (int i = 0; i < 4; ++i) {
            int offset = 32 - (i + 1) * 8;
            byteNum[i] = (byte) ((num >> offset) & 0xff);
        }
        return byteNum;
    }

    /**
     * Same Base64 text that process sends as fcParams, so the signed bytes match what the
     * server receives. An empty challenge makes buildFcParams return null, and getBytes then
     * throws.
     */
    public byte[] getFinalChallenge(RequestResultBean resultBean) {
        return buildFcParams(resultBean.getHeader().getAppId(),
                resultBean.getChallenge()).getBytes();
    }

    public byte[] getKeyId() {
        byte[] keyId = new byte[0];
        if (keyPair != null) {
            // The key id is the bytes of the SHA-256 helper's string result over the public-key
            // encoding decoded with the platform default charset.
            keyId = HashUtils.getSHA256(new String(keyPair.getPublic().getEncoded())).getBytes();
        } else {
            byte[] publicKey = null;
            ResultBean pubKeyResult = deviceMgr.exportPublicKey(1);
            if (pubKeyResult.isSuccess()) {
                publicKey = (byte[]) pubKeyResult.getResultObj();
            }
            // If the export fails, publicKey stays null and the key id is empty, giving a
            // zero-length key-id entry.
            if (publicKey != null) {
                keyId = HashUtils.getSHA256(new String(publicKey, StandardCharsets.ISO_8859_1)).getBytes();
            }
        }

        return keyId;
    }

    public String buildFcParams(String appId, String challenge) {
        if (TextUtils.isEmpty(challenge))
            return null;

        // appId and challenge are inserted verbatim: appId a and challenge c give {"appID":"a",
        // "challenge":"c"} before Base64 encoding, and a null appId becomes the text null.
        String finalInfo = "{\"appID\":\"" + appId + "\", " +
                "\"challenge\":\"" + challenge + "\"}";
        finalInfo = new String(Base64Utils.encode(finalInfo.getBytes()));

        return finalInfo;
    }

    public byte[] getSignature(byte[] data) {
        if (keyPair != null) {
            byte[] sign = new byte[0];
            if (signature != null) {
                try {
                    signature.update(data);
                    // After sign() the object returns to its state after initSign, so the same
                    // instance can sign the next call's data.
                    sign = signature.sign();
                } catch (SignatureException e) {
                    e.printStackTrace();
                    ToastUtils.showShort("验证失败，请重试");
                    // A failed sign returns an empty array, which callers still write as a
                    // zero-length signature record.
                    return sign;
                }
            } else {
                sign = RsaUtil.signBytes(data, keyPair.getPrivate().getEncoded(),
                        "SHA256withRSA");
            }

            boolean isOk = RsaUtil.verifySign(data, sign,
                    Base64Utils.decode(Base64Utils.encode(keyPair.getPublic().getEncoded())));

            return sign;
        } else {
            // A failed device signature or export yields an empty array; the verification result
            // is only logged and never changes what is returned.
            ResultBean signatureResult = deviceMgr.signData(data, "2", "4");
            ResultBean pubKeyResult = deviceMgr.exportPublicKey(1);

            byte[] signature = signatureResult.isSuccess() ? (byte[]) signatureResult.getResultObj() : new byte[0];
            byte[] publicKey = pubKeyResult.isSuccess() ? (byte[]) pubKeyResult.getResultObj() : new byte[0];

            LogUtil.d("AssertionBuilder", "getSignature: " + RsaUtil.verifySign(data, signature, publicKey));
            return signature;
        }
    }

    public byte[] getCounters() {
        // Fixed ASCII text, so the counters value is always four bytes.
        return "0101".getBytes();
    }

    public String generateNonce() {
        // UUID.toString gives 36 characters including four dashes; removing them leaves 32 hex
        // digits.
        String uuid = UUID.randomUUID().toString();
        return uuid.replace("-", "");
    }
}
