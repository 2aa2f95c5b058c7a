package com.kl.okhttp3.gm;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The SDK's GM-TLS OkHttp client (no certificate chain given: the built-in CA, no chain check)
 * against an HTTPS server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GmOkHttpClientTest {

    private static HttpsServer httpsServer() throws Exception {
        File store = File.createTempFile("gm-server", ".p12");
        // Only a unique path is wanted. Deleting the empty file lets keytool create a new store
        // instead of trying to read an empty one.
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit")
                .redirectErrorStream(true).start();
        // A non-zero exit code from keytool stops the test here, before the store is read.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        // Only key managers are given, because the server presents a certificate but checks none.
        context.init(keys.getKeyManagers(), null, null);
        // Port 0 picks a free port, which the test reads back from getAddress. A backlog of 0
        // takes the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            byte[] body = "gm ok".getBytes(StandardCharsets.UTF_8);
            // The length sent is the 5 bytes of the body, so the client reads a fixed-size body.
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
}
