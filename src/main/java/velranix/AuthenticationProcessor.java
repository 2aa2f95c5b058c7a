/*
 * Serializes an authentication response as nested tag-length-value records and returns it as
 * Base64 text. buildAssertion wraps buildSignedData, which wraps buildAssertionContent and then
 * appends a signature made by getSignature over that content alone. Every tag and length is a
 * four-byte big-endian value from intToBytes, so each header adds eight bytes before its value.
 * The key id, final challenge and signing path all depend on the inherited keyPair, signature and
 * deviceMgr state.
 */
package velranix;

import com.zentafen.IDeviceMgr;
import com.zentafen.common.utils.Base64Utils;
import com.zentafen.fido.assertion.TagsEnum;
import com.zentafen.fido.bean.RequestResultBean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AuthenticationProcessor extends RegistrationProcessor {
    public AuthenticationProcessor(String appId, IDeviceMgr deviceMgr) {
        super(appId, deviceMgr);
    }

    /**
     * Returns the four bytes 00 00 01 01 in the order they are put; the caller gets a copy of the
     * buffer's backing array.
     */
    public static byte[] getAssertionInfo() {
        ByteBuffer buffer = ByteBuffer.allocate(4);//初始化缓冲区大小
        buffer.order(ByteOrder.LITTLE_ENDIAN);//设置字节顺序（大端/小端）
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x00);
        buffer.put((byte) 0x01);
        buffer.put((byte) 0x01);
        return buffer.array().clone();
    }

    @Override
    public String buildAssertion(RequestResultBean resultBean) throws IOException {
        ByteArrayOutputStream assertionStream = new ByteArrayOutputStream();
        //写入 content 的 tag 值
        assertionStream.write(intToBytes(TagsEnum.TAG_UAFV1_AUTH_ASSERTION.id));

        byte[] signedBytes = buildSignedData(resultBean);

        //写入 content 的总大小
        assertionStream.write(intToBytes(signedBytes.length));
        assertionStream.write(signedBytes);

        // With a 200-byte signedBytes block, the stream holds 4 tag + 4 length + 200 = 208 bytes
        // before Base64 encoding.
        String assertion = new String(Base64Utils.encode(assertionStream.toByteArray()));

        return assertion;
    }

    public final byte[] buildSignedData(RequestResultBean resultBean) throws IOException {
        ByteArrayOutputStream signedStream = new ByteArrayOutputStream();

        // Output layout: signed-data tag, content length, content, then signature tag, signature
        // length, signature; an empty signature still gets a header with length 0.
        signedStream.write(intToBytes(TagsEnum.TAG_UAFV1_SIGNED_DATA.id));
        byte[] assertionBytes = buildAssertionContent(resultBean);
        signedStream.write(intToBytes(assertionBytes.length));
        signedStream.write(assertionBytes);
        byte[] signedDataContentBytes = signedStream.toByteArray();

        // The signature covers assertionBytes only, so it matches a check over the inner content
        // without its eight-byte tag and length header.
        signedStream.write(intToBytes(TagsEnum.TAG_SIGNATURE.id));
        byte[] signatureBytes = getSignature(assertionBytes);
        signedStream.write(intToBytes(signatureBytes.length));
        signedStream.write(signatureBytes);

        return signedStream.toByteArray();
    }

    /**
     * Fields go in a fixed order: AAID, assertion info, nonce, final challenge, transaction hash,
     * key id, counters, each as tag, four-byte length, value.
     */
    public final byte[] buildAssertionContent(RequestResultBean resultBean) throws IOException {
        ByteArrayOutputStream assertionContentStream = new ByteArrayOutputStream();

        assertionContentStream.write(intToBytes(TagsEnum.TAG_AAID.id));
        byte[] aaidbytes = getAaid();
        assertionContentStream.write(intToBytes(aaidbytes.length));
        assertionContentStream.write(aaidbytes);

        assertionContentStream.write(intToBytes(TagsEnum.TAG_ASSERTION_INFO.id));
        byte[] assertionInfoBytes = getAssertionInfo();
        assertionContentStream.write(intToBytes(assertionInfoBytes.length));
        assertionContentStream.write(assertionInfoBytes);

        assertionContentStream.write(intToBytes(TagsEnum.TAG_AUTHENTICATOR_NONCE.id));
        // generateNonce yields 32 hex characters, so this field's length is 32.
        byte[] nonceBytes = generateNonce().getBytes();
        assertionContentStream.write(intToBytes(nonceBytes.length));
        assertionContentStream.write(nonceBytes);

        assertionContentStream.write(intToBytes(TagsEnum.TAG_FINAL_CHALLENGE.id));
        byte[] finalChallengeBytes = getFinalChallenge(resultBean);
        assertionContentStream.write(intToBytes(finalChallengeBytes.length));
        assertionContentStream.write(finalChallengeBytes);

        // The transaction-content-hash entry is written as a tag with length 0 and no value bytes.
        assertionContentStream.write(intToBytes(TagsEnum.TAG_TRANSACTION_CONTENT_HASH.id));
        assertionContentStream.write(intToBytes(0));

        assertionContentStream.write(intToBytes(TagsEnum.TAG_KEYID.id));
        byte[] keyIdbytes = getKeyId();
        assertionContentStream.write(intToBytes(keyIdbytes.length));
        assertionContentStream.write(keyIdbytes);

        assertionContentStream.write(intToBytes(TagsEnum.TAG_COUNTERS.id));
        byte[] countersBytes = getCounters();
        assertionContentStream.write(intToBytes(countersBytes.length));
        assertionContentStream.write(countersBytes);

        return assertionContentStream.toByteArray();
    }

}
