// Stand-in for the signing part of the native SMF certificate engine (libsmf, outside code): the
// C stand-in stubs/jni/smf.c hands these calls here. One soft key store for the device: the sign and
// the encryption slot each hold the key and certificate of the last PFX imported into it. SM2 keys
// sign SM3withSM2 with the default user id (GM/T 0009), RSA keys SHA1withRSA; signatures are DER, and
// data, signatures and certificates go in and out in Base64, as the engine's callers pass them.
// Online, the engine signs in to the certificate centre of its context (SMF_LocalEnvInit) and
// keeps its token; it enrolls (a new SM2 key, whose PKCS#10 request the centre signs into the
// certificate of the sign slot, kept under the PIN given), renews, revokes (the slot is emptied)
// and resets the PIN; the centre is asked as POST <url>/cds/<op> with JSON {token, ...}, answering
// {"code", "result"} with the engine's codes. A wrong PIN costs one of 6 tries; none left, the
// key is locked until the PIN is reset.
package standin.smf;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jce.spec.ECParameterSpec;

public final class SmfSm2Engine {
    /** the engine's answers: done, a PFX that does not open, no key in the slot, a signature that does not verify */
    public static final int OK = 0;
    public static final int BAD_PFX = 0x0A000010;
    public static final int NO_KEY = 0x0A000011;
    public static final int VERIFY_FAILED = 0x0A000012;
    /** codes of the engine's callers (ErrorCode): wrong PIN, locked, no certificate, centre not reached, failed */
    public static final int WRONG_PIN = -10009;
    public static final int LOCKED = -10013;
    public static final int NO_CERT = -20020;
    public static final int NO_CENTRE = -30074;
    public static final int FAILED = -100;
    private static final int TRIES = 6;
    private static final String[] OPS = {"", "auth", "enroll", "delay", "revoke", "unlock"};

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final PrivateKey[] KEYS = new PrivateKey[2];
    private static final X509Certificate[] CERTS = new X509Certificate[2];
    private static String user = "";
    private static String centre = "";
    private static String token = "";
    private static String pin;
    private static int tries = TRIES;

    private SmfSm2Engine() {
    }

    private static int slot(boolean sign) {
        return sign ? 0 : 1;
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8).trim();
    }

    private static Signature signature(PublicKey keyOrNull, PrivateKey privateKeyOrNull) throws Exception {
        String algorithm = (keyOrNull != null ? keyOrNull.getAlgorithm() : privateKeyOrNull.getAlgorithm());
        return Signature.getInstance("RSA".equals(algorithm) ? "SHA1withRSA" : "SM3withSM2", BC);
    }

    public static synchronized int importPfx(boolean sign, byte[] pfx, byte[] password) {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12", BC);
            char[] pin = new String(password, StandardCharsets.UTF_8).toCharArray();
            store.load(new ByteArrayInputStream(pfx), pin);
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements(); ) {
                String alias = aliases.nextElement();
                Key key = store.getKey(alias, pin);
                if (key instanceof PrivateKey) {
                    KEYS[slot(sign)] = (PrivateKey) key;
                    CERTS[slot(sign)] = (X509Certificate) store.getCertificate(alias);
                    return OK;
                }
            }
            return BAD_PFX;
        } catch (Exception e) {
            return BAD_PFX;
        }
    }

    /** type 1: the sign certificate, 2: the encryption one; Base64 DER, or null when the slot is empty */
    public static synchronized byte[] exportCertificate(int type) {
        X509Certificate cert = CERTS[slot(type == 1)];
        try {
            return cert == null ? null : Base64.encode(cert.getEncoded());
        } catch (Exception e) {
            return null;
        }
    }

    /** signs the Base64 data with the sign key; the Base64 signature, or null without a key */
    public static synchronized byte[] signData(byte[] b64Data) {
        PrivateKey key = KEYS[0];
        if (key == null) {
            return null;
        }
        try {
            Signature signer = signature(null, key);
            signer.initSign(key);
            signer.update(Base64.decode(text(b64Data)));
            return Base64.encode(signer.sign());
        } catch (Exception e) {
            return null;
        }
    }

    /** verifies a Base64 signature of Base64 data with the public key of a Base64 certificate */
    public static int verifyData(byte[] b64Cert, int digestType, byte[] b64Data, byte[] b64Signature) {
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                    .generateCertificate(new ByteArrayInputStream(Base64.decode(text(b64Cert))));
            return verify(cert.getPublicKey(), Base64.decode(text(b64Data)), Base64.decode(text(b64Signature)));
        } catch (Exception e) {
            return VERIFY_FAILED;
        }
    }

    /**
     * verifies with a public key given in hex: the uncompressed SM2 point (04|x|y, exposed) or a DER
     * SubjectPublicKeyInfo
     */
    public static int verifyWithKey(String hexPublicKey, int keyType, int digestType, String b64Input, String b64Signature) {
        try {
            byte[] encoded = Hex.decode(hexPublicKey);
            PublicKey key;
            if (encoded[0] == 0x04) {
                X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
                ECParameterSpec spec = new ECParameterSpec(curve.getCurve(), curve.getG(), curve.getN());
                key = KeyFactory.getInstance("EC", BC).generatePublic(new org.bouncycastle.jce.spec.ECPublicKeySpec(
                        curve.getCurve().decodePoint(encoded), spec));
            } else {
                key = KeyFactory.getInstance("EC", BC).generatePublic(new java.security.spec.X509EncodedKeySpec(encoded));
            }
            return verify(key, Base64.decode(b64Input), Base64.decode(b64Signature));
        } catch (Exception e) {
            return VERIFY_FAILED;
        }
    }

    /**
     * {code, state}: where 1 (local), 1 (CERT_ST_EXIST) while a slot holds a certificate, else 0
     * (CERT_ST_NOT_EXIST); where 0 (server), the centre's state of the user's certificate
     */
    public static synchronized int[] certState(int where) {
        if (where == 1) {
            return new int[]{OK, CERTS[0] != null || CERTS[1] != null ? 1 : 0};
        }
        try {
            JsonObject answer = centre("state", new JsonObject());
            int code = answer.get("code").getAsInt();
            return new int[]{code, code == OK ? answer.getAsJsonObject("result").get("status").getAsInt() : 0};
        } catch (Exception e) {
            return new int[]{NO_CENTRE, 0};
        }
    }

    /** SMF_LocalEnvInit: the user and the certificate centre of the context; not signed in there yet */
    public static synchronized void localEnv(byte[] userId, byte[] url) {
        user = userId == null ? "" : text(userId);
        centre = url == null ? "" : text(url);
        token = "";
    }

    /** SMF_CertFastMgr: 1 sign in to the centre (auth type, user, password), 2 enroll, 3 renew, 4 revoke, 5 reset the PIN */
    public static synchronized int certFastMgr(int cmd, int authType, byte[] userId, byte[] password, byte[] newPin) {
        try {
            JsonObject body = new JsonObject();
            KeyPair pair = null;
            if (cmd == 1) {
                body.addProperty("authType", authType);
                body.addProperty("userId", text(userId));
                body.addProperty("password", text(password));
            } else if (cmd == 2) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
                generator.initialize(new ECGenParameterSpec("sm2p256v1"));
                pair = generator.generateKeyPair();
                CertificationRequestInfo info = new CertificationRequestInfo(new X500Name("CN=" + user),
                        SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()), null);
                Signature signer = signature(null, pair.getPrivate());
                signer.initSign(pair.getPrivate());
                signer.update(info.getEncoded());
                body.addProperty("csr", Base64.toBase64String(new CertificationRequest(info,
                        new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3), new DERBitString(signer.sign())).getEncoded()));
            }
            JsonObject answer = centre(OPS[cmd], body);
            int code = answer.get("code").getAsInt();
            JsonObject result = answer.getAsJsonObject("result");
            if (code != OK) {
                return code;
            } else if (cmd == 1) {
                token = result.get("token").getAsString();
            } else if (cmd == 2 || cmd == 3) {
                CERTS[0] = (X509Certificate) CertificateFactory.getInstance("X.509", BC).generateCertificate(
                        new ByteArrayInputStream(Base64.decode(result.get("cert").getAsString())));
                KEYS[0] = pair != null ? pair.getPrivate() : KEYS[0];
            } else if (cmd == 4) {
                KEYS[0] = null;
                CERTS[0] = null;
            }
            if (cmd == 2 || cmd == 5) {
                pin = text(newPin);
                tries = TRIES;
            }
            return OK;
        } catch (IOException e) {
            return NO_CENTRE;
        } catch (Exception e) {
            return FAILED;
        }
    }

    /** SMF_VerifyPin: {code, tries left} for the key of the sign slot */
    public static synchronized int[] verifyPin(byte[] given) {
        if (KEYS[0] == null) {
            return new int[]{NO_CERT, 0};
        } else if (tries > 0 && text(given).equals(pin)) {
            tries = TRIES;
            return new int[]{OK, tries};
        }
        tries = Math.max(tries - 1, 0);
        return new int[]{tries > 0 ? WRONG_PIN : LOCKED, tries};
    }

    /** One call to the certificate centre with the token of this context. */
    private static JsonObject centre(String op, JsonObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(centre + "/cds/" + op).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        body.addProperty("token", token);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /** empties both slots */
    public static synchronized void resetAll() {
        Arrays.fill(KEYS, null);
        Arrays.fill(CERTS, null);
    }

    /** the local certificates, as the engine lists them: {"num", "certs": [one entry per certificate]} */
    public static synchronized byte[] certList() {
        JsonArray certs = new JsonArray();
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss");
        for (int i = 0; i < CERTS.length; i++) {
            X509Certificate cert = CERTS[i];
            if (cert == null) {
                continue;
            }
            JsonObject entry = new JsonObject();
            String serial = cert.getSerialNumber().toString(16);
            entry.addProperty(i == 0 ? "sign_cert_cid" : "enc_cert_cid", serial);
            entry.addProperty(i == 0 ? "sign_cert_no" : "enc_cert_no", serial);
            entry.addProperty("cert_type_key_asymm_algo", "RSA".equals(cert.getPublicKey().getAlgorithm()) ? "RSA" : "SM2");
            entry.addProperty("subjet_dn", cert.getSubjectX500Principal().getName(X500Principal.RFC2253));
            entry.addProperty("subjet_cn", commonName(cert.getSubjectX500Principal()));
            entry.addProperty("issue_dn", cert.getIssuerX500Principal().getName(X500Principal.RFC2253));
            entry.addProperty("issue_cn", commonName(cert.getIssuerX500Principal()));
            entry.addProperty("user_cert_not_before", time.format(cert.getNotBefore()));
            entry.addProperty("user_cert_not_after", time.format(cert.getNotAfter()));
            certs.add(entry);
        }
        JsonObject list = new JsonObject();
        list.addProperty("num", certs.size());
        list.add("certs", certs);
        return list.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String commonName(X500Principal name) {
        for (String part : name.getName(X500Principal.RFC2253).split(",")) {
            if (part.startsWith("CN=")) {
                return part.substring(3);
            }
        }
        return "";
    }

    private static int verify(PublicKey key, byte[] data, byte[] signed) throws Exception {
        Signature verifier = signature(key, null);
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signed) ? OK : VERIFY_FAILED;
    }
}
