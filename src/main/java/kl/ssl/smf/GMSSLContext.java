/*
 * Wraps a one-shot build of a client SSL context. Each constructor turns its arguments into a
 * GMSSLContextConfig and passes it, with an optional certificate-manager client and a list of
 * trusted certificates, to GMSSLContextBuilder. The context, socket factory, trust managers and
 * generated client id are then copied out. The fields are set once in init and only read
 * afterwards. The server id is looked up on each call from a shared map in SecurityParameters,
 * keyed by this context's client id.
 */
package kl.ssl.smf;

import com.zentafen.smf.api.certmgr.CertMgrClient;
import com.zentafen.smf.client.CertMgrClientFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import kl.ssl.gmvpn.SecurityParameters;

public class GMSSLContext {

    private SSLContext sslContext;
    private SSLSocketFactory sslSocketFactory;
    private TrustManager[] trustManagers;
    private String clientId;

    public TrustManager[] getTrustManagers() {
        return trustManagers;
    }

    /**
     * The raw context lacks the layers (SNI, session ticket, signer, extension parameters) that
     * wrap the factory returned by getSslSocketFactory.
     */
    @Deprecated
    public SSLContext getSslContext() {
        return sslContext;
    }

    public String getServerId() {
        return SecurityParameters.SERVER_ID_MAP.get(clientId);
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public GMSSLContext(CertMgrClient certMgrClient, String[] certList, GMSSLContextConfig config) {
        init(certMgrClient, certList, config);
    }

    public GMSSLContext(CertMgrClient certMgrClient, String[] certList, boolean spa) {
        init(certMgrClient, certList, new GMSSLContextConfig().setSpa(spa));
    }

    /**
     * With no certificate-manager client, SPA is forced on and the secret is forwarded. The
     * builder therefore creates no client key managers.
     */
    public GMSSLContext(String[] certList, String spaSecret, boolean sessionTicket) {
        GMSSLContextConfig gmsslContextConfig = new GMSSLContextConfig()
                .setSpa(true)
                .setSpaSecret(spaSecret)
                .setSessionTicket(sessionTicket);
        init(null, certList, gmsslContextConfig);
    }

    /**
     * The string is turned into a client by CertMgrClientFactory before the build starts.
     */
    public GMSSLContext(String smrpClient, String[] certList, boolean spa) {
        this(CertMgrClientFactory.getInstance(smrpClient), certList, spa);
    }

    /**
     * The cast selects the CertMgrClient overload, because a bare null would be ambiguous with the
     * String overload.
     */
    public GMSSLContext(String[] certList, boolean spa) {
        this((CertMgrClient) null, certList, spa);
    }

    /**
     * Resolves to the (String[], boolean) constructor. The null certificate list makes the builder
     * fall back to its built-in CA certificate.
     */
    public GMSSLContext(boolean spa) {
        this(null, spa);
    }

    public GMSSLContext(CertMgrClient certMgrClient, String[] certList, boolean spa, boolean sessionTicket) {
        init(certMgrClient, certList, new GMSSLContextConfig().setSpa(spa).setSessionTicket(sessionTicket));
    }

    public GMSSLContext(String smrpClient, String[] certList, boolean spa, boolean sessionTicket) {
        this(CertMgrClientFactory.getInstance(smrpClient), certList, spa, sessionTicket);
    }

    public GMSSLContext(String[] certList, boolean spa, boolean sessionTicket) {
        this((CertMgrClient) null, certList, spa, sessionTicket);
    }

    /**
     * Resolves to the (String[], boolean, boolean) constructor, so there is neither a client nor a
     * certificate list.
     */
    public GMSSLContext(boolean spa, boolean sessionTicket) {
        this(null, spa, sessionTicket);
    }

    /**
     * All the work happens inside the builder's constructor. Its failures are unchecked exceptions
     * that surface from these constructors.
     */
    private void init(CertMgrClient certMgrClient, String[] certList, GMSSLContextConfig gmsslContextConfig) {
        GMSSLContextBuilder builder = new GMSSLContextBuilder(certMgrClient, certList, gmsslContextConfig);
        sslContext = builder.getSslContext();
        sslSocketFactory = builder.getSslSocketFactory();
        trustManagers = builder.getTrustManagers();
        clientId = builder.getClientId();
    }
}
