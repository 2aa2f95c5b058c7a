/*
 * Builds a client SSLContext for the "GMVPNv1.1" protocol from the "KLGMJSSE" provider, plus a
 * layered SSLSocketFactory over it, all inside the constructor. processParams resolves a trace id
 * and formats the given certificates into certList, or the built-in certificate when none are
 * given. It then builds trust managers from that list and, when a cert manager client exists, key
 * managers around the client's exported sign certificate. init creates the context from those
 * managers and wraps its socket factory in turn, with the handshake signer sending hashes to the
 * cert manager client. Callers read the results through the getters.
 */
package kl.ssl.smf;

import com.zentafen.smf.api.certmgr.CertMgrClient;
import com.zentafen.smf.client.CertMgrClientFactory;
import com.zentafen.smf.constant.CertStatus;
import com.zentafen.smf.constant.ErrorCode;
import com.zentafen.smf.constant.UserInfo;
import com.zentafen.smf.exception.SmfException;
import com.zentafen.smf.helper.StringUtils;
import com.zentafen.smf.model.response.cert.CertMgrResponse;

import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import kl.ssl.exception.GMSSLErrorCode;
import kl.ssl.gm.GMBase;
import kl.ssl.gmvpn.SignatureAndHashAlgorithm;
import kl.ssl.gmvpn.crypto.TlsSigner;
import kl.ssl.gmvpn.crypto.TlsStreamSigner;
import kl.ssl.gmvpn.crypto.impl.jcajce.JcaTlsCertificate;
import kl.ssl.gmvpn.crypto.impl.jcajce.JcaTlsCrypto;
import kl.ssl.jsse.provider.ProvX509TrustManager;
import kl.ssl.jsse.util.ExtParamsSocketFactory;
import kl.ssl.jsse.util.SNISocketFactory;
import kl.ssl.jsse.util.SessionTicketSocketFactory;
import kl.ssl.jsse.util.TlsSignerSocketFactory;
import kl.ssl.log.SpendTimeLog;
import kl.ssl.util.CertChainUtil;
import kl.ssl.util.CertUtil;

import org.bouncycastle.util.encoders.Base64;

class GMSSLContextBuilder extends GMBase {
    /**
     * Formatted with CertUtil.formatCert and used as the only trust certificate when the
     * constructor gets a null or empty chain.
     */
    private static final String CA_CERT = "MIIB6zCCAZGgAwIBAgIJAKgrGNzYxOMDMAoGCCqBHM9VAYN1MFIxCzAJBgNVBAYTAkFVMRMwEQYDVQQIDApTb21lLVN0YXRlMSEwHwYDVQQKDBhJbnRlcm5ldCBXaWRnaXRzIFB0eSBMdGQxCzAJBgNVBAMMAkNBMB4XDTE2MTExMDA4MzY0MFoXDTI2MTExMDA4MzY0MFowUjELMAkGA1UEBhMCQVUxEzARBgNVBAgMClNvbWUtU3RhdGUxITAfBgNVBAoMGEludGVybmV0IFdpZGdpdHMgUHR5IEx0ZDELMAkGA1UEAwwCQ0EwWTATBgcqhkjOPQIBBggqgRzPVQGCLQNCAARX1VACQONhW7g0qxDIRvo04TqEO2sfs2wOaSMNRzzWe9rUwQIAg9APtrY/ptfgVVSNukdBfNkR3GJNf+UOJA9vo1AwTjAdBgNVHQ4EFgQUJxjEUs00BMH5dvcG6MgThqZwYdIwHwYDVR0jBBgwFoAUJxjEUs00BMH5dvcG6MgThqZwYdIwDAYDVR0TBAUwAwEB/zAKBggqgRzPVQGDdQNIADBFAiBKdKEHCr1jqdnArxfPVQb+SJYazCcoB8l9r64EEr60lwIhAPE1gU+f6bVEpTIEsNsUVKc6XuyKhu599/wqLkHLVhF7";
    /**
     * Base64 text that constructKeyManagerFactory decodes and passes to
     * CertUtil.loadJcaPkcs8PrivateKey, pairing it with the exported sign certificate.
     */
    private static final String PRIVATE_KEY = "MIGTAgEAMBRGFmuPKL36PzRQFEsIIA3NHPXoZXrnhmFOPGZlLfQhlBoRb2iyRchUWN/EonuswFPVdG4SUfUR5shUvB6lRdBUAvFok8DVkr7fJUFGUNDehKAgMF0uVhzaMdX4KcoFvvFZIO5RBreMfbzpwYg7SxFKOkpJ5SZhNSLBdyu75kUfXRwf1HHx706JstSf55Xp";
    /**
     * The same password is used to store the key entry and to init the KeyManagerFactory, and the
     * two must match for the key to be read back.
     */
    private static final char[] KEY_PASSWORD = "KeyStorePassword".toCharArray();
    private final String[] certChain;
    private final CertMgrClient certMgrClient;
    private final List<String> certList = new ArrayList<>();
    /**
     * A fresh UUID with its four hyphens removed, giving 32 lowercase hex characters per builder.
     * It is the last-resort trace id and is also handed to the session-ticket and extra-parameter
     * factories.
     */
    private final String clientId = UUID.randomUUID().toString().replace("-", "").toLowerCase();
    private GMSSLContextConfig gmsslContextConfig;
    private SSLContext sslContext;
    private SSLSocketFactory sslSocketFactory;
    private KeyManager[] keyManagers;
    private TrustManager[] trustManagers;
    /**
     * Null until processParams runs, so every timing log created before then would carry no id.
     */
    private String tranceId;
    private SpendTimeLog spendTimeLog;

    public String getClientId() {
        return clientId;
    }

    /**
     * All setup happens here, so a failure in any step is thrown out of the constructor and no
     * half-built builder is returned. The logged total covers processParams and init together.
     */
    public GMSSLContextBuilder(CertMgrClient certMgrClient, String[] certList, GMSSLContextConfig gmsslContextConfig) {
        final long start = System.currentTimeMillis();
        this.certMgrClient = certMgrClient;
        certChain = certList;
        this.gmsslContextConfig = gmsslContextConfig;
        init();
        SpendTimeLog.d(tranceId, "total spend: " + (System.currentTimeMillis() - start));
    }

    public GMSSLContextBuilder(String[] certList, GMSSLContextConfig gmsslContextConfig, String smrpClient) {
        // The client comes from CertMgrClientFactory for the given smrpClient value, and the rest
        // of the work is the same as in the main constructor.
        this(CertMgrClientFactory.getInstance(smrpClient), certList, gmsslContextConfig);
    }

    public TrustManager[] getTrustManagers() {
        return trustManagers;
    }

    public SSLContext getSslContext() {
        return sslContext;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    private void init() {
        // Must come before the try block because it sets spendTimeLog, tranceId and both manager
        // arrays used below. Its exceptions are not rewrapped as CREATE_SSL_CONTEXT.
        processParams();
        try {
            spendTimeLog.start();
            sslContext = SSLContext.getInstance("GMVPNv1.1", "KLGMJSSE");
            // keyManagers is still null here when there is no cert manager client, because
            // constructorKeyManager returns early.
            sslContext.init(keyManagers, trustManagers, new SecureRandom());
            spendTimeLog.end("init sslContext");
            sslSocketFactory = sslContext.getSocketFactory();
            String sniUrl = gmsslContextConfig.getSniUrl();
            // The SNI wrapper is added only for a non-empty URL. A malformed URL throws inside the
            // try and surfaces as CREATE_SSL_CONTEXT.
            if (!StringUtils.isEmpty(sniUrl)) {

                sslSocketFactory = new SNISocketFactory(sslSocketFactory, new URL(sniUrl));
            }
            // Each wrapper takes the previous factory, so the order of these steps fixes the
            // nesting, and ExtParamsSocketFactory ends up outermost.
            if (gmsslContextConfig.isSessionTicket()) {
                sslSocketFactory = new SessionTicketSocketFactory(sslSocketFactory, clientId);
            }
            // Signing is delegated to the cert manager client
            TlsSigner tlsSigner = new TlsSigner() {
                // The algorithm argument is not used. The hash goes to the client as Base64 text,
                // a non-zero response code becomes an SmfException, and the Base64 signed message
                // is decoded back into raw signature bytes.
                public byte[] generateRawSignature(SignatureAndHashAlgorithm algorithm, byte[] hash) throws IOException {
                    CertMgrResponse certMgrResponse = certMgrClient.signData(new String(Base64.encode(hash)));
                    if (certMgrResponse.getCode() != 0) {
                        throw new SmfException(certMgrResponse.getCode(), certMgrResponse.getMsg());
                    }
                    byte[] signedMsg = certMgrResponse.getSignedMsg();
                    return Base64.decode(signedMsg);
                }

                public TlsStreamSigner getStreamSigner(SignatureAndHashAlgorithm signatureAndHashAlgorithm)
                        throws IOException {
                    return null;
                }

            };
            sslSocketFactory = new TlsSignerSocketFactory(sslSocketFactory, tlsSigner);

            byte[] digest = null;
            // digest stays null when the secret is empty. Otherwise it is the 16-byte MD5 of the
            // secret's bytes in the platform default charset.
            if (!StringUtils.isEmpty(gmsslContextConfig.getSpaSecret())) {
                MessageDigest md5;
                try {
                    md5 = MessageDigest.getInstance("md5");
                } catch (NoSuchAlgorithmException e) {
                    throw GMSSLErrorCode.GET_MD5_DIGEST.toException(e);
                }
                digest = md5.digest(gmsslContextConfig.getSpaSecret().getBytes());
            }

            sslSocketFactory = new ExtParamsSocketFactory(sslSocketFactory, gmsslContextConfig.isSpa(),
                    digest, tranceId, clientId, gmsslContextConfig.isTcpNoDelay());

        } catch (Exception e) {
            // Every failure in the steps above, checked or not, is rethrown as CREATE_SSL_CONTEXT
            // with the cause attached.
            throw GMSSLErrorCode.CREATE_SSL_CONTEXT.toException(e);
        }
    }

    private void processParams() {
        // The trace id is taken in order from the config, then from the client's SMF_TRACE_ID
        // info, then from clientId.
        tranceId = gmsslContextConfig.getTraceId();
        if (tranceId == null && certMgrClient != null) {
            tranceId = certMgrClient.getInfo(UserInfo.SMF_TRACE_ID).to_string();
        }
        if (tranceId == null) {
            tranceId = clientId;
        }

        spendTimeLog = new SpendTimeLog(tranceId);
        spendTimeLog.start();
        // validateCertChain and validateFullCertChain are assigned through the class name, so they
        // are static and the values set here are shared by all ProvX509TrustManager users in the
        // process.
        if (certChain == null || certChain.length == 0) {
            ProvX509TrustManager.validateCertChain = false;
            certList.add(CertUtil.formatCert(CA_CERT));
        } else {
            ProvX509TrustManager.validateCertChain = true;
            for (String aCertChain : certChain) {
                certList.add(CertUtil.formatCert(aCertChain));
            }
            // The chain check runs on the formatted certList only when the config asks for it, and
            // it runs before any trust manager is built from that list.
            if (gmsslContextConfig.isValidateCertChain()) {
                ProvX509TrustManager.validateFullCertChain = true;
                CertChainUtil.validateChain(certList);
            }
        }
        spendTimeLog.end("cert chain parse");
        spendTimeLog.start();
        // The trust managers must be built after certList is filled, because they are created from
        // its contents.
        constructorTrustManager();
        spendTimeLog.end("gen trust manager");
        spendTimeLog.start();
        constructorKeyManager();
        spendTimeLog.end("gen key manager total");
    }

    private void constructorKeyManager() {
        // With no client there is no signing certificate, so keyManagers stays null and the
        // context is built without client key material.
        if (certMgrClient == null) {
            return;
        }
        String signCert;
        SpendTimeLog spendTimeLog = new SpendTimeLog(tranceId);
        spendTimeLog.start();
        CertMgrResponse cmr = certMgrClient.certLocalState();
        if (cmr.getCode() != 0) {
            throw new SmfException(cmr.getCode(), cmr.getMsg());
        }
        CertStatus status = cmr.getCertStatus();
        // Both statuses count as a missing certificate and raise ERROR_CERT_UNFIND with the status
        // text. Any other status goes on to the export.
        if (CertStatus.CERT_ST_NOT_EXIST.equals(status) || CertStatus.NOT_FOUND.equals(status)) {
            throw ErrorCode.ERROR_CERT_UNFIND.toException("current status:" + status.getStatus());
        }

        cmr = certMgrClient.exportSignCert();
        if (cmr.getCode() != 0) {
            throw new SmfException(cmr.getCode(), cmr.getMsg());
        }
        signCert = cmr.getSignCert();
        spendTimeLog.end("gen key manager-exportCert");
        try {
            constructKeyManagerFactory(signCert);
        } catch (Exception e) {
            throw GMSSLErrorCode.CLIENT_CREATE_KEYSTORE.toException(e);
        }
    }

    private void constructKeyManagerFactory(String signCert) throws Exception {
        SpendTimeLog spendTimeLog = new SpendTimeLog(tranceId);
        spendTimeLog.start();
        // The exported certificate goes through the same formatCert step as the trust certificates
        // before it is parsed.
        JcaTlsCertificate cert = CertUtil.loadJcaTlsCertificate(CRYPTO, CertUtil.formatCert(signCert));
        spendTimeLog.end("gen key manager-parseCert");

        spendTimeLog.start();
        PrivateKey pk = CertUtil.loadJcaPkcs8PrivateKey((JcaTlsCrypto) CRYPTO, Base64.decode(PRIVATE_KEY));
        spendTimeLog.end("gen key manager-parseKey");
        final KeyStore ks = KeyStore.getInstance("BKS");
        // A KeyStore must be loaded before setKeyEntry, and loading with null input creates an
        // empty in-memory store.
        ks.load(null, null);
        spendTimeLog.start();
        // The single entry is stored under the alias "client", with a chain of just the sign
        // certificate.
        ks.setKeyEntry("client", pk, KEY_PASSWORD, new X509Certificate[]{cert.getX509Certificate()});
        spendTimeLog.end("gen key manager-setPrivateKey");
        spendTimeLog.start();
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("PKIX", "KLGMJSSE");
        keyManagerFactory.init(ks, KEY_PASSWORD);
        spendTimeLog.end("gen key manager-initKeyMgr");
        keyManagers = keyManagerFactory.getKeyManagers();
    }

    private void constructorTrustManager() {
        try {
            // Every certificate in certList becomes trust material for the returned factory, and
            // any failure is rethrown as CLIENT_CREATE_CERT_CHAIN.
            TrustManagerFactory trustManagerFactory = CertChainUtil.constructTrustManagerFactory(certList);
            trustManagers = trustManagerFactory.getTrustManagers();
        } catch (Exception e) {
            throw GMSSLErrorCode.CLIENT_CREATE_CERT_CHAIN.toException(e);
        }
    }
}
