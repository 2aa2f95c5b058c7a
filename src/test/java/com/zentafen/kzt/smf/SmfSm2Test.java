package com.zentafen.kzt.smf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elleno.app.CoreActivity;
import com.elleno.pack2.KoalUtil;
import com.elleno.util.JsonModal;
import com.zentafen.IDeviceMgr;
import com.zentafen.common.bean.ResultBean;
import com.zentafen.sdk.KZTSdk;
import com.zentafen.smf.api.algorithm.BasicAlgorithmClient;
import com.zentafen.smf.constant.DigestType;
import com.zentafen.smf.constant.PubkeyType;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.signers.StandardDSAEncoding;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import standin.sso.SsoServer;

/**
 * SM2 signing and verifying of the certificate device the signed-in user gets (KoalUtil ->
 * KZTSdk -> SmfDeviceMgrImpl -> CertMgrClient -> libsmf), on the GM/T 0003.5 example of the
 * sm2p256v1 curve (private key, message "message digest", user id 1234567812345678, signature r, s).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmfSm2Test {
    /**
     * Private scalar as hex; parsed base 16 in pfx() and multiplied with the generator to get the
     * matching public point.
     */
    private static final String D = "3945208F7B2144B13F36E38AC6D39F95889393692860B51A42FB81EF4DF7C5B8";
    /**
     * Encoded curve point; decodePoint parses it in standardKeyVerifies, and the same hex text is
     * handed to BasicAlgorithmClient.verifyData.
     */
    private static final String PUBLIC_KEY = "0409F9DF311E5421A150DD7D161E4BC5C672179FAD1833FC076BB08FF356F35020"
            + "CCEA490CE26775A52DC6EA718CC1AA600AED05FBF35E084A6632F6072DA9AD13";
    /**
     * R and S are combined by StandardDSAEncoding into a DER signature in the second test.
     */
    private static final String R = "F5A03B0648D2C4630EEAC513E1BB81A15944DA3827D5B74143AC7EACEEE720B3";
    private static final String S = "B1B6AA29DF212FD8763182BC0D421CA1BB9038FD1F7F42D4840B69C485BBC1AA";
    /**
     * The default-charset getBytes gives the same bytes as ASCII here, since the text is plain
     * ASCII.
     */
    private static final byte[] MESSAGE = "message digest".getBytes();
    /**
     * Shared by key building, certificate signing and verification, so every part works on one
     * curve and one group order N.
     */
    private static final X9ECParameters CURVE = GMNamedCurves.getByName("sm2p256v1");

    private CoreActivity main;
    private IDeviceMgr device;

    @Before
    public void setUp() {
        // The account must exist on the server before the login below; the login must return
        // result 0 before getDeviceMgr is asked for the device.
        SsoServer.shared().addAccount("frank", "13900000006", "Pass-6");
        main = Robolectric.buildActivity(CoreActivity.class).get();
        assertEquals(0, KoalUtil.login(main, new JsonModal("{\"account\":\"frank\",\"password\":\"Pass-6\"}")).optInt("result"));
        device = KZTSdk.getInstance().getDeviceMgr();
    }

    /** the standard key in a PKCS#12 file with a self-signed SM2 certificate, Base64 */
    private static String pfx(String password) throws Exception {
        // The provider is passed explicitly to every getInstance call, so these lookups do not
        // depend on a globally registered provider.
        BouncyCastleProvider bc = new BouncyCastleProvider();
        ECParameterSpec spec = new ECParameterSpec(CURVE.getCurve(), CURVE.getG(), CURVE.getN());
        KeyFactory keys = KeyFactory.getInstance("EC", bc);
        BigInteger d = new BigInteger(D, 16);
        PrivateKey privateKey = keys.generatePrivate(new ECPrivateKeySpec(d, spec));
        // Public point computed as G times d and normalized to affine coordinates, so it pairs
        // with the private key built from the same d.
        PublicKey publicKey = keys.generatePublic(new ECPublicKeySpec(CURVE.getG().multiply(d).normalize(), spec));
        // a self-signed certificate, signed SM3withSM2
        AlgorithmIdentifier sm3WithSm2 = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        X500Name name = new X500Name("CN=frank,O=onetalk");
        tbs.setSerialNumber(new ASN1Integer(20261214));
        tbs.setIssuer(name);
        tbs.setSubject(name);
        // Valid from one day back to 365 days ahead; the L suffix makes 365 * 86400000L a long
        // product, so it does not overflow int.
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 86400000L)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 365 * 86400000L)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
        tbs.setSignature(sm3WithSm2);
        TBSCertificate body = tbs.generateTBSCertificate();
        Signature signer = Signature.getInstance("SM3withSM2", bc);
        signer.initSign(privateKey);
        signer.update(body.getEncoded());
        // Certificate assembled as the DER sequence of body, algorithm and signature bit string,
        // which is the X.509 certificate layout.
        byte[] certificate = new DERSequence(new ASN1Encodable[]{body, sm3WithSm2, new DERBitString(signer.sign())}).getEncoded();
        // Parsed back through CertificateFactory to get the X509Certificate object that the key
        // entry's chain needs.
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", bc)
                .generateCertificate(new ByteArrayInputStream(certificate));
        KeyStore store = KeyStore.getInstance("PKCS12", bc);
        // load(null, null) initializes an empty store; setKeyEntry would fail on a store that was
        // never loaded.
        store.load(null, null);
        // The entry password and the store password are both the caller's password, so the import
        // below must present that same value.
        store.setKeyEntry("frank", privateKey, password.toCharArray(), new X509Certificate[]{cert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password.toCharArray());
        return Base64.toBase64String(out.toByteArray());
    }

    private static boolean standardKeyVerifies(byte[] message, byte[] signature) {
        ECDomainParameters domain = new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN());
        SM2Signer verifier = new SM2Signer(StandardDSAEncoding.INSTANCE);
        // The verifier uses the user id 1234567812345678; a signature made with another id would
        // not verify even with the right key.
        verifier.init(false, new ParametersWithID(new ECPublicKeyParameters(
                CURVE.getCurve().decodePoint(Hex.decode(PUBLIC_KEY)), domain), "1234567812345678".getBytes()));
        verifier.update(message, 0, message.length);
        // Expects the DER form of r and s produced by StandardDSAEncoding.
        return verifier.verifySignature(signature);
    }

    /** A PFX imported into the device signs; the signature verifies, with the certificate and the standard key */
    @Test
    public void importedSm2KeySignsAndTheSignatureVerifies() throws Exception {
        String pfx = pfx("123456");
        // The two imports differ only in the fifth argument; together they yield the two
        // certificate entries listed next.
        assertTrue(device.importPfx2SkfFile(false, "frank.pfx", pfx, "SM2", true, "123456").isSuccess());
        assertTrue(device.importPfx2SkfFile(false, "frank.pfx", pfx, "SM2", false, "123456").isSuccess());
        JSONArray certs = (JSONArray) ((JSONObject) KoalUtil.getCertList(main, new JsonModal("{}")).opt("detail")).get("result");
        assertEquals(2, certs.length());
        // the sign certificate is the one flagged for signing
        assertEquals("SM2", certs.getJSONObject(0).getString("certType"));
        assertEquals("1", certs.getJSONObject(0).getString("signFlag"));
        assertFalse(certs.getJSONObject(1).has("signFlag"));

        // The signature comes back as Base64 text inside the byte array, so it is decoded for
        // Bouncy Castle but passed unchanged to verifyData.
        ResultBean<byte[]> signed = device.signData(MESSAGE, "2", "4");
        assertTrue(signed.isSuccess());
        String signature = new String(signed.getResultObj());
        assertTrue(standardKeyVerifies(MESSAGE, Base64.decode(signature)));
        // verifyData takes the message itself Base64-encoded, alongside the Base64 signature.
        assertTrue(device.verifyData(Base64.toBase64String(MESSAGE), signature).isSuccess());
        // another message does not verify with it
        assertFalse(device.verifyData(Base64.toBase64String("message digesT".getBytes()), signature).isSuccess());

        // koalDelLocalCert empties the device: nothing to sign with
        assertEquals(0, KoalUtil.delLocalCert(main, new JsonModal("{}")).optInt("result"));
        // Once delLocalCert has emptied the device, the same signData call that succeeded above
        // must fail.
        assertFalse(device.signData(MESSAGE, "2", "4").isSuccess());
    }

    /** the standard's signature verifies with its public key; a wrong PFX password imports nothing */
    @Test
    public void standardSignatureVerifiesAndAWrongPfxPasswordIsRefused() throws Exception {
        // Builds the DER signature from the fixed r and s; the group order N is given to the
        // encoder.
        String signature = Base64.toBase64String(StandardDSAEncoding.INSTANCE.encode(CURVE.getN(),
                new BigInteger(R, 16), new BigInteger(S, 16)));
        BasicAlgorithmClient algorithm = new BasicAlgorithmClient();
        // Code 0 means the signature verified against the fixed public key with SM3 as the digest.
        assertEquals(0, algorithm.verifyData(PUBLIC_KEY, PubkeyType.PUBKEY_EXPOSED_SM2, DigestType.DIGEST_TYPE_SM3,
                Base64.toBase64String(MESSAGE), signature).getCode());
        // Raising s by one gives a well-formed signature that must not verify, so any non-zero
        // code passes.
        String otherS = Base64.toBase64String(StandardDSAEncoding.INSTANCE.encode(CURVE.getN(),
                new BigInteger(R, 16), new BigInteger(S, 16).add(BigInteger.ONE)));
        assertTrue(algorithm.verifyData(PUBLIC_KEY, PubkeyType.PUBKEY_EXPOSED_SM2, DigestType.DIGEST_TYPE_SM3,
                Base64.toBase64String(MESSAGE), otherS).getCode() != 0);

        // The PFX is sealed with 123456 but imported with 654321, and the import must report
        // failure.
        assertFalse(device.importPfx2SkfFile(false, "frank.pfx", pfx("123456"), "SM2", true, "654321").isSuccess());
    }
}
