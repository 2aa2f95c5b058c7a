package com.valvirex.sdk.module.whiteboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.kl.okhttp3.gm.GmOkHttpClientTest;
import com.valvirex.event.MessageFactory;
import com.valvirex.event.RxBus;

import io.reactivex.schedulers.Schedulers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.xylink.WhiteboardServer;

/** A meeting whiteboard shared over its websocket. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WhiteBoardManagerTest {

    private final BlockingQueue<MessageFactory> events = new LinkedBlockingQueue<>();

    private WhiteBoardManager manager() {
        RxBus bus = new RxBus.Builder().build();
        bus.subscribe2(new Integer[]{15001, 15002, 15003, 15005}, events::add, Schedulers.trampoline());
        return new WhiteBoardManager(bus);
    }

    private static String share(String action, String url, String reason) throws Exception {
        JSONObject data = new JSONObject().put("action", action).put("url", url);
        return new JSONObject().put("callIndex", "1").put("whiteboardData", data.toString())
                .put("whiteboardReason", reason).toString();
    }

    private MessageFactory next(int id) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // the clock moves too, for the board's delayed batching of lines
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            MessageFactory event = events.poll();
            if (event != null && event.getId() == id) return event;
            if (event == null) Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void opensTheBoardAndSharesALine() throws Exception {
        try (WhiteboardServer server = new WhiteboardServer()) {
            WhiteBoardManager manager = manager();
            manager.fetchWhiteBoard("7", share("start", server.url(), "STATE:200"), null);
            assertNotNull(next(15002));
            // the board answers the first request once the socket is up
            assertNotNull(next(15001));
            assertTrue(manager.isConnected());

            String line = "{\"type\":1,\"c\":255,\"w\":6,\"pen\":\"OPAQUE\",\"p\":[1,2,3,4]}";
            manager.sendMessage(line);
            MessageFactory lines = next(15005);
            assertNotNull(lines);
            assertEquals(line, ((List<?>) lines.getObject()).get(0));
            manager.disconnect();
        }
    }

    @Test
    public void aBoardAnswerSentInFragmentsArrivesWhole() throws Exception {
        WhiteBoardManager manager = manager();
        try (WhiteboardServer server = new WhiteboardServer(true)) {
            manager.fetchWhiteBoard("7", share("start", server.url(), "STATE:200"), null);
            assertNotNull(next(15002));
            // the page list comes in two frames and is read as one answer
            assertNotNull(next(15001));
        } finally {
            manager.disconnect();
        }
    }

    @Test
    public void aSecureBoardWhoseCertificateNamesAnotherHostIsRefused() throws Exception {
        KeyStore keyStore = GmOkHttpClientTest.selfSigned("CN=board", "dns:board.example");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        SSLContext platform = SSLContext.getDefault();
        WhiteBoardManager manager = manager();
        // the board's certificate is trusted, but it is for board.example, not 127.0.0.1
        SSLContext.setDefault(context);
        try (ServerSocket server = context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(20000);
            String url = "wss://127.0.0.1:" + server.getLocalPort() + "/sharing/board?board=1";
            manager.fetchWhiteBoard("7", share("start", url, "STATE:200"), null);
            assertNotNull(next(15002));
            int first;
            try (Socket board = server.accept()) {
                board.setSoTimeout(20000);
                first = board.getInputStream().read();
            } catch (SSLException | SocketException closed) {
                first = -1;
            }
            // the link ends after the handshake, before any request for the board
            assertEquals(-1, first);
        } finally {
            manager.disconnect();
            SSLContext.setDefault(platform);
        }
    }

    @Test
    public void aRefusedShareStopsTheBoard() throws Exception {
        WhiteBoardManager manager = manager();
        manager.fetchWhiteBoard("7", share("start", "ws://127.0.0.1:1/sharing/x?a=1", "STATE:403"), null);
        assertNotNull(next(15003));
    }
}
