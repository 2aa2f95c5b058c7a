/*
 * Selects the scope of a certificate state query; SERVER has ordinal 0 and LOCAL has ordinal 1.
 */
package com.zentafen.smf.constant;

/**
 * Where the certificate state is asked: the device only, or the certificate server.
 */
public enum LocalOnly {
    SERVER,
    LOCAL,
}
