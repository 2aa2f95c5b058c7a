/*
 * Checks that a list of certificate strings forms a usable chain, and builds a PKIX trust manager
 * factory from such strings. Both paths parse each string with CertUtil.loadJcaTlsCertificate and
 * the CRYPTO instance inherited from GMBase, so bare base64 and full PEM text are both accepted.
 */
package kl.ssl.util;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManagerFactory;

import kl.ssl.exception.GMSSLErrorCode;
import kl.ssl.gm.GMBase;

/**
 * 证书链校验工具
 */
public class CertChainUtil extends GMBase {
    /**
     * Splits certificates into self-signed ones (ascCerts) and the rest (desCerts). It then
     * requires at least one self-signed certificate, and every other certificate must verify under
     * the key of some self-signed one. A root plus a leaf signed by that root passes. A
     * certificate signed only by a non-self-signed certificate in the list makes it throw, and so
     * does an empty list.
     */
    public static void validateChain(List<String> strings){
        Set<X509Certificate> x509Certificates = null;
        try {
            x509Certificates = strCert2X509Cert(strings);
        } catch (IOException e) {
            throw GMSSLErrorCode.CLIENT_CREATE_CERT_CHAIN.toException(e);
        }
        Set<X509Certificate> ascCerts = new HashSet<>();
        Set<X509Certificate> desCerts = new HashSet<>();
        for (X509Certificate certificate : x509Certificates) {
            try {
                certificate.verify(certificate.getPublicKey());
                ascCerts.add(certificate);
            }catch (Exception e){
                desCerts.add(certificate);
            }
        }
        if (ascCerts.isEmpty()){
            throw GMSSLErrorCode.SET_CLIENT_CERT_CHAIN.toException();
        }
        for (X509Certificate desCert : desCerts) {
            boolean verified = false;
            for (X509Certificate ascCert : ascCerts) {
                try {
                    desCert.verify(ascCert.getPublicKey());
                    verified = true;
                }catch (Exception ignored){}
            }
            if (!verified){
                throw GMSSLErrorCode.SET_CLIENT_CERT_CHAIN.toException();
            }
        }
    }

    private static Set<X509Certificate> strCert2X509Cert(List<String> strings) throws IOException {
        // The certificates go into a HashSet, so the same certificate given twice counts once.
        Set<X509Certificate> x509Certificates = new HashSet<>(16);
        for (String string : strings) {
            x509Certificates.add(strCert2X509Cert(string));
        }
        return x509Certificates;
    }

    private static X509Certificate strCert2X509Cert(String cert) throws IOException {
        return CertUtil.loadJcaTlsCertificate(CRYPTO, cert).getX509Certificate();
    }

    public static TrustManagerFactory constructTrustManagerFactory(List<String> strings) throws Exception{
        KeyStore trustStore = KeyStore.getInstance("BKS");
        // Loading with a null stream creates an empty keystore, and entries cannot be set until
        // this call has run.
        trustStore.load(null, null);
        setKeyStore(trustStore, strings);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "KLGMJSSE");
        tmf.init(trustStore);
        return tmf;
    }

    /**
     * 将证书放到keyStore中
     */
    private static void setKeyStore(KeyStore keyStore, List<String> strings) throws IOException, KeyStoreException {
        for (int i = 0; i < strings.size(); i++) {
            X509Certificate x509Certificate = CertUtil.loadJcaTlsCertificate(CRYPTO, strings.get(i)).getX509Certificate();
            // Aliases follow list position (ca0, ca1 and so on), so a repeated string is stored
            // twice under different aliases.
            keyStore.setCertificateEntry("ca" + i, x509Certificate);
        }
    }
}
