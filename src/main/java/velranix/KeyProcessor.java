/*
 * Serializes a registration response: a key-registration-data block holding the AAID, assertion
 * info, final challenge, key id, counters and public key, followed by an attestation block that
 * signs that content. buildAssertion wraps buildKrd, which combines buildKrdContent and
 * buildAttestation, and the result is returned as Base64 text. Whether the public key and
 * signature come from the in-memory keyPair or from deviceMgr is decided by the inherited helpers
 * and getPubKeyId. Unlike the authentication content, no nonce or transaction hash entry is
 * written.
 */
package velranix;

import com.zentafen.IDeviceMgr;
import com.zentafen.common.bean.ResultBean;
import com.zentafen.common.utils.Base64Utils;
import com.zentafen.fido.assertion.TagsEnum;
import com.zentafen.fido.bean.RequestResultBean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class KeyProcessor extends RegistrationProcessor {

    public KeyProcessor(String appId, IDeviceMgr deviceMgr) {
        super(appId, deviceMgr);
        this.deviceMgr = deviceMgr;
    }

    @Override
    public String buildAssertion(RequestResultBean resultBean) throws IOException {
        ByteArrayOutputStream assertionStream = new ByteArrayOutputStream();
        assertionStream.write(intToBytes(TagsEnum.TAG_UAFV1_REG_ASSERTION.id));

        byte[] krdBytes = buildKrd(resultBean);

        // 写入 content 的总大小
        assertionStream.write(intToBytes(krdBytes.length));
        assertionStream.write(krdBytes);

        // With a 300-byte KRD block, the encoded stream is 308 bytes: the four-byte tag, the
        // four-byte length, then the block.
        return new String(Base64Utils.encode(assertionStream.toByteArray()));
    }

    /**
     * Builds the attestation body as two tag-length-value records: a signature over keyData, then
     * the attestation certificate.
     */
    public final byte[] buildAttestation(byte[] keyData) throws IOException {
        ByteArrayOutputStream attestationStream = new ByteArrayOutputStream();

        attestationStream.write(intToBytes(TagsEnum.TAG_SIGNATURE.id));
        byte[] signatureBytes = getSignature(keyData);
        attestationStream.write(intToBytes(signatureBytes.length));
        attestationStream.write(signatureBytes);

        attestationStream.write(intToBytes(TagsEnum.TAG_ATTESTATION_CERT.id));
        byte[] attestationCert = "".getBytes();
        attestationStream.write(intToBytes(attestationCert.length));
        attestationStream.write(attestationCert);

        return attestationStream.toByteArray();
    }

    /**
     * Output layout: KRD tag, content length, content, then the basic-full attestation tag,
     * attestation length and attestation body.
     */
    public final byte[] buildKrd(RequestResultBean resultBean) throws IOException {
        ByteArrayOutputStream krdStream = new ByteArrayOutputStream();

        krdStream.write(intToBytes(TagsEnum.TAG_UAFV1_KRD.id));
        byte[] krdContentBytes = buildKrdContent(resultBean);

        krdStream.write(intToBytes(krdContentBytes.length));
        krdStream.write(krdContentBytes);
        byte[] keyData = krdStream.toByteArray();

        krdStream.write(intToBytes(TagsEnum.TAG_ATTESTATION_BASIC_FULL.id));

        // The signature is computed over krdContentBytes, the content without its KRD tag and
        // length header.
        byte[] attestationBytes = buildAttestation(krdContentBytes);

        krdStream.write(intToBytes(attestationBytes.length));
        krdStream.write(attestationBytes);

        return krdStream.toByteArray();
    }

    /**
     * Writes six entries in a fixed order; each is a four-byte tag, a four-byte length and the
     * value, so even an empty value costs eight bytes.
     */
    public final byte[] buildKrdContent(RequestResultBean resultBean) throws IOException {
        ByteArrayOutputStream krdContentStream = new ByteArrayOutputStream();

        krdContentStream.write(intToBytes(TagsEnum.TAG_AAID.id));
        byte[] aaidbytes = getAaid();
        krdContentStream.write(intToBytes(aaidbytes.length));
        krdContentStream.write(aaidbytes);

        krdContentStream.write(intToBytes(TagsEnum.TAG_ASSERTION_INFO.id));
        byte[] assertionInfoBytes = getAssertionInfo();
        krdContentStream.write(intToBytes(assertionInfoBytes.length));
        krdContentStream.write(assertionInfoBytes);

        krdContentStream.write(intToBytes(TagsEnum.TAG_FINAL_CHALLENGE.id));
        byte[] finalChallengeBytes = getFinalChallenge(resultBean);
        krdContentStream.write(intToBytes(finalChallengeBytes.length));
        krdContentStream.write(finalChallengeBytes);

        krdContentStream.write(intToBytes(TagsEnum.TAG_KEYID.id));
        byte[] keyIdbytes = getKeyId();
        krdContentStream.write(intToBytes(keyIdbytes.length));
        krdContentStream.write(keyIdbytes);

        krdContentStream.write(intToBytes(TagsEnum.TAG_COUNTERS.id));
        byte[] countersBytes = getCounters();
        krdContentStream.write(intToBytes(countersBytes.length));
        krdContentStream.write(countersBytes);

        krdContentStream.write(intToBytes(TagsEnum.TAG_PUB_KEY.id));
        byte[] pubKeyBytes = getPubKeyId();
        krdContentStream.write(intToBytes(pubKeyBytes.length));
        krdContentStream.write(pubKeyBytes);

        return krdContentStream.toByteArray();
    }

    /**
     * Gives the same four bytes, 00 00 01 01, as the static method in AuthenticationProcessor,
     * returned as a copy of the buffer array.
     */
    public final byte[] getAssertionInfo() {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x01);
        buffer.put((byte) 0x01);
        byte[] bytes = buffer.array();
        return bytes.clone();
    }

    /**
     * Returns the Base64 text bytes of the public key, not its raw encoding: from keyPair when
     * set, else exported from deviceMgr with argument 1. A failed export leaves the result empty,
     * so the public-key entry gets length 0.
     */
    public final byte[] getPubKeyId() {
        byte[] result = new byte[0];
        if (keyPair != null) {
            result = Base64Utils.encode(keyPair.getPublic().getEncoded());
        } else {
            ResultBean resultBean = deviceMgr.exportPublicKey(1);
            if (resultBean.isSuccess()) {
                result = Base64Utils.encode((byte[]) resultBean.getResultObj());
            }
        }

        return result;
    }

}
