package com.kl.okhttp3.gm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import kl.ssl.jsse.provider.ProvX509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The SDK's GM-TLS OkHttp client (no certificate chain given: the built-in CA, no chain check; or
 * a chain given, which the server is checked against) against an HTTPS server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GmOkHttpClientTest {

    /** A key store holding one self-signed RSA key pair under the alias "server", for the names san gives. */
    public static KeyStore selfSigned(String dname, String san) throws Exception {
        File store = File.createTempFile("gm-server", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", dname, "-ext", "SAN=" + san, "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit")
                .redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        store.delete();
        return keyStore;
    }

    private static HttpsServer httpsServer() throws Exception {
        KeyStore keyStore = selfSigned("CN=127.0.0.1", "ip:127.0.0.1");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            byte[] body = "gm ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void gmClientTalksToAnHttpsServer() throws Exception {
        HttpsServer server = httpsServer();
        try {
            OkHttpClient client = GmOkHttpClientBuilderFactory.getInstance(false).build();
            Request request = new Request.Builder()
                    .url("https://127.0.0.1:" + server.getAddress().getPort() + "/").build();
            try (Response response = client.newCall(request).execute()) {
                assertEquals(200, response.code());
                assertEquals("gm ok", response.body().string());
            }
        } finally {
            server.stop(0);
        }
    }

    /**
     * A client given a certificate list checks the server against it, even after a client was
     * built without one (which turns the check off).
     */
    @Test
    public void clientWithACertificateListRejectsAServerOutsideItAfterOneWithout() throws Exception {
        boolean validate = ProvX509TrustManager.validateCertChain;
        HttpsServer server = httpsServer();
        try {
            GmOkHttpClientBuilderFactory.getInstance(false).build();
            String otherCa = Base64.getEncoder().encodeToString(
                    selfSigned("CN=Other CA", "ip:127.0.0.1").getCertificate("server").getEncoded());
            OkHttpClient client = GmOkHttpClientBuilderFactory.getInstance(new String[]{otherCa}, false).build();
            Request request = new Request.Builder()
                    .url("https://127.0.0.1:" + server.getAddress().getPort() + "/").build();
            try (Response response = client.newCall(request).execute()) {
                fail("a server not signed by the given list answered " + response.code());
            } catch (SSLHandshakeException expected) {
            }
        } finally {
            ProvX509TrustManager.validateCertChain = validate;
            server.stop(0);
        }
    }
}
