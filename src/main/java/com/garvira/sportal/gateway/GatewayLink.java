/*
 * Maps an SSL cipher name to a number that selects an SM (GM/T) variant, by looking for SM tags in
 * the upper-cased name.
 */
package com.garvira.sportal.gateway;

import java.util.Locale;

/** The link to the gateway: which SM (GM/T) variant a cipher name asks of the SSL layer. */
public class GatewayLink {

    /**
     * 0 for no SM cipher, else the SM variant of its symmetric part: 4 for an SM4 suite (e.g.
     * "ECC-SM4-SM3", "sm4"), 1 for SM1; a suite naming only SM2 or SM3 gives that number.
     */
    public static int getSSLSMXVersion(String cipher) {
        // Locale.ENGLISH makes upper-casing give the same result whatever the device's language.
        String name = cipher != null ? cipher.toUpperCase(Locale.ENGLISH) : "";
        // Order matters: a name holding several tags gets the first match, so "ECC-SM4-SM3" gives
        // 4, not 3. A null name, or one with no tag, gives 0.
        if (name.contains("SM4")) return 4;
        if (name.contains("SM1")) return 1;
        if (name.contains("SM2")) return 2;
        if (name.contains("SM3")) return 3;
        return 0;
    }
}
