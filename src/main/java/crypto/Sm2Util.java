/*
 * Encrypts text with an SM2 public key on the sm2p256v1 curve using Bouncy Castle. encryptBase64
 * decodes a Base64 key to hex, rebuilds the key point through parsePublicKey, encrypts with
 * encryptBytes and Base64-encodes the ciphertext. The curve parameters live in static fields built
 * once when the class loads.
 */
package crypto;

import com.zentafen.common.utils.LogUtil;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * SM2 公钥加密工具类
 */

public abstract class Sm2Util {
    /**
     * SM2 曲线参数
     */
    public static final X9ECParameters curveParams = GMNamedCurves.getByName("sm2p256v1");
    /**
     * Holds the curve, base point G and order N from curveParams; every key made by parsePublicKey
     * is bound to this spec.
     */
    public static final ECParameterSpec curveSpec = new ECParameterSpec(curveParams.getCurve(), curveParams.getG(), curveParams.getN());

    public static String encryptBase64(String data, String base64PublicKey) {
        byte[] publicKeyBytes = Base64.decode(base64PublicKey);
        String hexPublicKey = Hex.toHexString(publicKeyBytes);
        BCECPublicKey publicKey;
        try {
            publicKey = parsePublicKey(hexPublicKey);
        } catch (Exception e) {
            // A key that cannot be parsed, such as hex shorter than 64 characters, is logged and
            // gives null instead of an exception.
            LogUtil.e(LogUtil.generateTag() + "解析公钥失败：", e.getMessage());
            return null;
        }

        // getBytes uses the platform default charset, and alg 0 selects C1C2C3 ordering.
        byte[] encryptedData = encryptBytes(publicKey, data.getBytes(), 0);
        return Base64.toBase64String(encryptedData);
    }


    /**
     * 使用公钥以 sm2 的 bc 实现加密
     */
    public static byte[] encryptBytes(BCECPublicKey key, byte[] buf, int alg) {
        // Only alg 1 selects C1C3C2; 0 and every other value keep C1C2C3.
        SM2Engine.Mode m = SM2Engine.Mode.C1C2C3;
        if (alg == 1) {
            m = SM2Engine.Mode.C1C3C2;
        }
        ECParameterSpec parameter = key.getParameters();
        ECDomainParameters ecc_spec = new ECDomainParameters(parameter.getCurve(), parameter.getG(), parameter.getN());
        ECPublicKeyParameters ecc_key = new ECPublicKeyParameters(key.getQ(), ecc_spec);
        SM2Engine sm2engine = new SM2Engine(m);
        // A new SecureRandom supplies SM2's per-call random value, so the same input encrypts
        // differently each time.
        ParametersWithRandom pwr = new ParametersWithRandom(ecc_key, new SecureRandom());
        sm2engine.init(true, pwr);
        byte[] out_buffer = null;
        try {
            // On failure the error is printed and null is returned instead of ciphertext.
            out_buffer = sm2engine.processBlock(buf, 0, buf.length);
        } catch (Exception e) {
            System.out.println("SM2加密时出现异常:" + e.getMessage());
            e.printStackTrace();
        }
        return out_buffer;
    }

    public static BCECPublicKey parsePublicKey(String hexPublicKey) {
        // Keeps only the last 128 hex characters, the raw X and Y; a 65-byte key of 130 characters
        // loses its first two.
        if (hexPublicKey.length() > 128) {
            hexPublicKey = hexPublicKey.substring(hexPublicKey.length() - 128);
        }

        String qx = hexPublicKey.substring(0, 64);
        // Y is everything after the first 64 characters, so input shorter than 128 characters
        // gives a shorter Y.
        String qy = hexPublicKey.substring(qx.length());
        BigInteger x = new BigInteger(qx, 16);
        BigInteger y = new BigInteger(qy, 16);
        ECCurve curve = curveParams.getCurve();
        ECPoint q = curve.createPoint(x, y);
        ECPublicKeySpec ecPublicKeySpec = new ECPublicKeySpec(q, curveSpec);
        return new BCECPublicKey("EC", ecPublicKeySpec, BouncyCastleProvider.CONFIGURATION);
    }


}
