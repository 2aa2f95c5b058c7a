/*
 * Signs a request string with HMAC-SHA256 keyed by the app secret, both taken as UTF-8, and
 * returns the 32-byte MAC as 64 lower-case hex characters.
 */
package com.zentafen.common.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TokenUtils {

    /**
     * The request signature (signMethod SHA-256): HMAC-SHA256 of the sign string under the app
     * secret, as lower-case hex.
     */
    public static String getSignature(String secret, String signString) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(signString.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            // Any failure, a null secret or sign string included, comes out as
            // IllegalStateException rather than as a null signature.
            throw new IllegalStateException(e);
        }
    }
}
