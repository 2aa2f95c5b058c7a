// Stand-in for the conferencing vendor's SDK API (NemoSDK, com.valvirex.sdk.otf): requested video sizes.
package com.valvirex.sdk.otf;

public enum ResolutionRatio {
    RESO_180P_NORMAL, RESO_360P_NORMAL
}
