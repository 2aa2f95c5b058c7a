/*
 * Names the tag values used in FIDO UAF v1 TLV structures, each constant carrying its value in id
 * for writing and matching tags. There is no lookup from a value back to a constant, so reading a
 * tag means comparing it with id across values().
 */
package com.zentafen.fido.assertion;

/**
 * The TLV tags of FIDO UAF v1 authenticator commands and assertions.
 */
public enum TagsEnum {
    TAG_UAFV1_REG_ASSERTION(0x3E01),
    TAG_UAFV1_AUTH_ASSERTION(0x3E02),
    TAG_UAFV1_KRD(0x3E03),
    TAG_UAFV1_SIGNED_DATA(0x3E04),
    TAG_ATTESTATION_CERT(0x2E05),
    TAG_SIGNATURE(0x2E06),
    TAG_ATTESTATION_BASIC_FULL(0x3E07),
    TAG_KEYID(0x2E09),
    TAG_FINAL_CHALLENGE(0x2E0A),
    TAG_AAID(0x2E0B),
    TAG_PUB_KEY(0x2E0C),
    TAG_COUNTERS(0x2E0D),
    TAG_ASSERTION_INFO(0x2E0E),
    TAG_AUTHENTICATOR_NONCE(0x2E0F),
    TAG_TRANSACTION_CONTENT_HASH(0x2E10);

    public final int id;

    TagsEnum(int id) {
        this.id = id;
    }
}
