/*
 * Runs a PushNioWorker in server mode on a free local port and points PushUtil's static event and
 * server address at it. The test then checks texts going both ways and checks that STOP_TEXT stops
 * the client, after which send fails and the text is kept in the client's cache under "client@"
 * plus the port. The statics must be set before create and start; release shuts down both sides
 * after each test.
 */
package com.elleno.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.elleno.push.PushManager;
import com.elleno.push.PushNioWorker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The self-hosted push that nothing in the app starts: PushUtil's client worker connects to a
 * push server (the same NIO worker in server mode), texts go both ways in the flag protocol, and
 * the server's "!" stops the client, after which a text to send is kept in the cache.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushUtilTest {
    /** the app's side of the push: a PushRetry that keeps the texts it gets */
    static class Event extends PushRetry {
        /**
         * Synchronized because receive is called on the push worker's thread while the test polls
         * the list.
         */
        final List<String> texts = Collections.synchronizedList(new ArrayList<String>());

        Event(Context context) {
            super(context);
        }

        @Override
        public void receive(String text) {
            texts.add(text);
        }
    }

    private PushNioWorker server;

    @After
    public void release() {
        PushUtil.release();
        if (server != null) server.close();
    }

    /**
     * Polls every 50 ms for up to 15 seconds and returns false on timeout.
     */
    private static boolean until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void textsBothWaysAndTheServerStopsTheClient() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed again before the push
        // server binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        final List<String> atServer = Collections.synchronizedList(new ArrayList<String>());
        // The server's key, "server@" plus the port, is also what PushManager.getAll looks it up
        // by.
        server = new PushNioWorker("server@" + port, null, port);
        server.setReceiver(attaches -> atServer.add(LangUtil.string(attaches.read(), 0, 0)));
        server.start();
        assertTrue(until(() -> server.isReady()));

        Event event = new Event(RuntimeEnvironment.getApplication());
        PushUtil.PUSH_EVENT = event;
        PushUtil.PUSH_SERVER = "127.0.0.1:" + port;
        PushUtil.create();
        PushUtil.start();
        assertTrue(until(PushUtil::isReady));

        assertTrue(PushUtil.send("到岗报到", 0));
        assertTrue(until(() -> atServer.contains("到岗报到")));
        // the server pushes to every client it accepted
        assertTrue(until(() -> PushManager.getAll(server.getKey()).length == 1));
        assertTrue(server.send("集合通知"));
        assertTrue(until(() -> event.texts.contains("集合通知")));

        assertTrue(server.send(PushUtil.STOP_TEXT));
        assertTrue(until(() -> !PushUtil.isReady()));
        assertFalse(PushUtil.send("迟到", 0));
        // The text refused after the stop is found in the cache under the client's key.
        byte[] kept = PushManager.readCache("client@" + port);
        assertNotNull(kept);
        assertEquals("迟到", LangUtil.string(kept, 0, -1));
        // Only the server's one text reached receive; the stop text did not.
        assertEquals(1, event.texts.size());
    }
}
