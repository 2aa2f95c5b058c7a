/*
 * Gathers what identifies the device into a JSON object: build values, plus device id, IMEI and
 * package name when a context is given. It also provides the SM4 cipher the registration's data
 * goes through.
 */
package com.garvira.sportal.secid.uniq;

import android.content.Context;
import android.os.Build;

import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPJSONUtil;

import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;

/** The device fingerprint the gateway registers, and the SM4 cipher of the registration's data. */
public class SPUniqueIDUtil {

    /** Device features: system, model, maker, device id and IMEI. */
    public static JSONObject getDeviceFP(Context context) {
        JSONObject fp = new JSONObject();
        SPJSONUtil.put(fp, "os", "Android");
        SPJSONUtil.put(fp, "os.version", Build.VERSION.RELEASE);
        SPJSONUtil.put(fp, "os.sdk", Build.VERSION.SDK_INT);
        SPJSONUtil.put(fp, "dev.model", Build.MODEL);
        SPJSONUtil.put(fp, "dev.brand", Build.BRAND);
        SPJSONUtil.put(fp, "dev.manufacturer", Build.MANUFACTURER);
        // Without a context, only the system and build values are filled in.
        if (context != null) {
            Map<String, String> devinfo = SPDeviceUtil.getDeviceInfo(context);
            SPJSONUtil.put(fp, "dev.id", devinfo.get("devid"));
            SPJSONUtil.put(fp, "dev.imei", devinfo.get("imei"));
            SPJSONUtil.put(fp, "app.pkgname", context.getPackageName());
        }
        return fp;
    }

    /**
     * SM4-ECB with the registration key (its first 16 bytes) over the registration's data; an
     * empty result when the key or data does not fit.
     */
    public static byte[] sm4ecbEncrypt(boolean isEncrypt, byte[] src, String key) {
        try {
            // The key is fitted to SM4's 16 bytes. A longer key's extra bytes are dropped, and a
            // shorter key leaves the remaining bytes at zero.
            byte[] keyBytes = new byte[16];
            byte[] given = key.getBytes("UTF-8");
            System.arraycopy(given, 0, keyBytes, 0, Math.min(16, given.length));
            // With isEncrypt false, the call decrypts using the same key derivation and padding,
            // so one call reverses the other.
            Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS5Padding", new BouncyCastleProvider());
            cipher.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "SM4"));
            return cipher.doFinal(src);
        } catch (Exception e) {
            // Any failure, such as bad padding on decrypt, gives an empty array instead of an
            // exception, so callers must check for length 0.
            return new byte[0];
        }
    }
}
