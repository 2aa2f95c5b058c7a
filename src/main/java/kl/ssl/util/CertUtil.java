/*
 * Turns text into JCA certificate and private key objects. Strings are parsed as PEM with Bouncy
 * Castle's PemReader. Certificate text without the word CERTIFICATE is first wrapped in BEGIN/END
 * CERTIFICATE lines, so bare base64 works, while private key text must already be PEM. Certificate
 * bytes go to the caller's TlsCrypto, and PKCS#8 key bytes go to a KeyFactory from the
 * JcaTlsCrypto helper.
 */
package kl.ssl.util;

import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import kl.ssl.gmvpn.crypto.TlsCertificate;
import kl.ssl.gmvpn.crypto.TlsCrypto;
import kl.ssl.gmvpn.crypto.impl.jcajce.JcaTlsCertificate;
import kl.ssl.gmvpn.crypto.impl.jcajce.JcaTlsCrypto;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * 证书工具类
 */
public class CertUtil {
    private static final String CERTIFICATE = "CERTIFICATE";
    private static final String PRIVATE_KEY = "PRIVATE KEY";

    public static PrivateKey loadJcaPrivateKey(TlsCrypto crypto, String resource)
            throws IOException {
        // The cast throws ClassCastException for any TlsCrypto that is not a JcaTlsCrypto.
        return loadJcaPrivateKey((JcaTlsCrypto) crypto, resource);
    }

    private static PrivateKey loadJcaPrivateKey(JcaTlsCrypto crypto, String resource)
            throws IOException {
        GeneralSecurityException e = null;
        PemObject pem = loadPemContent(resource);
        try {
            // Only the PRIVATE KEY label is accepted. Any other PEM type ends in the
            // IllegalArgumentException below, and so does a GeneralSecurityException from
            // decoding, which then becomes its cause.
            if (PRIVATE_KEY.equals(pem.getType())) {
                return loadJcaPkcs8PrivateKey(crypto, pem.getContent());
            }
        } catch (GeneralSecurityException ex) {
            e = ex;
        }
        throw new IllegalArgumentException("'resource' doesn't specify a valid private key", e);
    }

    private static TlsCertificate loadTlsCertificate(TlsCrypto crypto, String resource)
            throws IOException {
        resource = formatCertStr(resource);
        PemObject pem = loadPemContent(resource);
        // endsWith also lets labels such as TRUSTED CERTIFICATE through.
        if (!pem.getType().endsWith(CERTIFICATE)) {
            throw new IllegalArgumentException("'resource' doesn't specify a valid certificate");
        }
        return crypto.createCertificate(pem.getContent());
    }

    private static String formatCertStr(String certStr) {
        // A bare base64 body gets the two armor lines added, while any text that already contains
        // CERTIFICATE is returned unchanged.
        if (!certStr.contains("CERTIFICATE")){
            return "-----BEGIN CERTIFICATE-----\n" + certStr +
                    "\n-----END CERTIFICATE-----\n";
        }
        return certStr;
    }

    public static JcaTlsCertificate loadJcaTlsCertificate(TlsCrypto crypto, String cert)
            throws IOException {
        return (JcaTlsCertificate) loadTlsCertificate(crypto, cert);
    }

    private static PemObject loadPemContent(String resource)
            throws IOException {
        PemReader reader = new PemReader(new StringReader(resource));
        // Only the first PEM block is read, and any later blocks in the same string are ignored.
        PemObject pem = reader.readPemObject();
        reader.close();
        return pem;
    }

    public static PrivateKey loadJcaPkcs8PrivateKey(JcaTlsCrypto crypto, byte[] content)
            throws GeneralSecurityException {
        PrivateKeyInfo info = PrivateKeyInfo.getInstance(content);
        ASN1ObjectIdentifier algOid = info.getPrivateKeyAlgorithm().getAlgorithm();
        String algorithm;
        // The key algorithm OID picks the KeyFactory name: EC keys map to EC, plain RSA and
        // RSASSA-PSS keys both map to RSA, and any other OID is passed on as its dotted string.
        if (X9ObjectIdentifiers.id_ecPublicKey.equals(algOid)) {
            algorithm = "EC";
        } else if (PKCSObjectIdentifiers.rsaEncryption.equals(algOid) ||
                PKCSObjectIdentifiers.id_RSASSA_PSS.equals(algOid)) {
            algorithm = "RSA";
        } else {
            algorithm = algOid.getId();
        }
        KeyFactory factory = crypto.getHelper().createKeyFactory(algorithm);
        // The whole PKCS#8 encoding, not just the inner key, is handed to the factory.
        return factory.generatePrivate(new PKCS8EncodedKeySpec(content));
    }

    public static String formatCert(String certStr) {
        if (!certStr.contains("CERTIFICATE")){
            return "-----BEGIN CERTIFICATE-----\n" + certStr +
                    "\n-----END CERTIFICATE-----\n";
        }
        return certStr;
    }
}
