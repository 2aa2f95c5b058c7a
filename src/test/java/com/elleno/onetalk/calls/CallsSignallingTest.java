/*
 * Exercises two layers of call signalling. First, two PeerManager subclasses hand each other's
 * offers, answers and candidates straight to the other side's MessageHandler until each one
 * receives the other's audio stream. Second, the socket.io client talks to a stub signalling
 * server: it attaches with a token, receives an invitation as "init", sends a busy cancel that
 * reaches the caller, and gets refused for an unknown token. A listener records what it is told in
 * concurrent collections, and two polling helpers keep waiting on those collections while the
 * Robolectric main looper runs.
 */
package com.elleno.onetalk.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.elleno.rtc.client.PeerManager;
import com.elleno.rtc.client.PeerParameters;
import com.elleno.sio.Emitter;
import com.elleno.sio.IO;
import com.elleno.sio.Socket;
import com.elleno.stub.RtcSignalServer;
import com.elleno.util.JsonModal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The socket.io client core against the signalling server, and two peers of the
 * project's PeerManager that reach each other by offer, answer and candidates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallsSignallingTest {

    /** a listener that keeps what its peer manager tells */
    static class Events implements PeerManager.RtcListener {
        /**
         * Copy-on-write, so the test thread can read the list while the peer manager's threads add
         * to it.
         */
        final List<String> statuses = new CopyOnWriteArrayList<>();
        /**
         * Remote streams are queued so that poll can block until one arrives.
         */
        final BlockingQueue<MediaStream> remote = new LinkedBlockingQueue<>();
        /**
         * Volatile so the test thread sees the stream set by whichever thread calls onLocalStream.
         */
        volatile MediaStream local;
        public void onConnect(String id) { }
        public void onDisconnect(Object reason) { }
        public void onReconnect(int attempt) { }
        public void onTimeout() { }
        public void onError(Object error) { }
        /**
         * Stored as status and remote id, for example "CONNECTED B", which is what the assertions
         * look for.
         */
        public void onStatusChanged(String status, int muxId, String remoteId) { statuses.add(status + " " + remoteId); }
        public void onCall(String id, String payload, int mode) { }
        public void onCallSyn(String id, String name, String desc, int numCall) { }
        public void onCallAck(String id, String name, String desc) { }
        public void onCallOut(String id, String name, String desc) { }
        public void onLocalStream(MediaStream stream) { local = stream; }
        public void onAddRemoteStream(PeerConnection pc, MediaStream stream, int muxId, String remoteId) { remote.add(stream); }
        public void onRemoveRemoteStream(PeerConnection pc, MediaStream stream, int muxId, String remoteId) { }
    }

    /** a peer manager whose signals go straight to the other one's message handler */
    static class Wired extends PeerManager {
        /**
         * Must be set on both sides before any signal is sent; send dereferences it without a
         * check.
         */
        Wired other;
        /**
         * Each instance has its own inner MessageHandler, and the other side calls its onMessage
         * directly.
         */
        final MessageHandler handler = new MessageHandler();
        Wired(Events events) {
            super(RuntimeEnvironment.getApplication(), events, new PeerParameters(null));
        }
        /**
         * Delivery is synchronous: the other peer handles the message on the sender's thread
         * before send returns.
         */
        @Override public void send(String to, String type, JSONObject payload) {
            try {
                JSONObject m = new JSONObject();
                // Only two peers exist, so the sender is whichever one is not the target: a
                // message to "A" comes from "B".
                m.put("from", "A".equals(to) ? "B" : "A");
                m.put("type", type);
                // A null payload leaves the key out, rather than putting JSON null into the
                // message.
                if (payload != null) m.put("payload", payload);
                other.handler.onMessage(m);
            } catch (Exception e) {
                // The checked exceptions from building JSON or from onMessage become unchecked,
                // because send cannot declare them.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Waits up to 15 seconds, polling every 50 ms and idling the main looper in between so that
     * work posted to the main thread can produce the item; returns null on timeout instead of
     * failing.
     */
    private static <T> T poll(BlockingQueue<T> q) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        T t;
        while ((t = q.poll(50, TimeUnit.MILLISECONDS)) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return t;
    }

    /** the next event of that name the socket got (others before it are dropped), waited for up to a minute */
    private static Object[] next(BlockingQueue<Object[]> events, String name) throws Exception {
        // Events with other names are taken from the queue and discarded, so a later call cannot
        // see them any more.
        long end = System.currentTimeMillis() + 60000;
        for (Object[] e; System.currentTimeMillis() < end; ) {
            if ((e = events.poll(100, TimeUnit.MILLISECONDS)) != null && name.equals(e[0])) return e;
        }
        throw new AssertionError("no " + name);
    }

    @Test
    public void peersConnectByOfferAnswerAndCandidates() throws Exception {
        Events ea = new Events(), eb = new Events();
        Wired a = new Wired(ea), b = new Wired(eb);
        // Both links are set before either side starts, because start or createPeer may already
        // send signals.
        a.other = b; b.other = a;
        a.reuse(); b.reuse();
        a.start(true);
        b.start(true);
        assertNotNull("local stream", ea.local);
        // The local stream carries one audio track, which is the track the other side expects to
        // receive.
        assertEquals(1, ea.local.audioTracks.size());

        // the caller has its peer for the callee before the callee answers (an offer from an
        // unknown peer is dropped); "init" to the callee makes its peer and its offer
        // (RtcClient.accept)
        a.createPeer("B");
        // A hand-built "init" from A makes B create its peer and its offer; the offer reaches A
        // through send.
        JSONObject init = new JSONObject();
        init.put("from", "A");
        init.put("type", "init");
        b.handler.onMessage(init);

        // Both streams are waited for in turn, each with its own 15-second limit, and either
        // result is null if it never came.
        MediaStream atA = poll(ea.remote), atB = poll(eb.remote);
        assertNotNull("caller gets the callee's stream", atA);
        assertNotNull("callee gets the caller's stream", atB);
        assertEquals(1, atA.audioTracks.size());
        assertTrue(ea.statuses.toString(), ea.statuses.contains("CONNECTED B"));
        assertTrue(eb.statuses.toString(), eb.statuses.contains("CONNECTED A"));

        // a hang-up disposes the connection and tells the page
        a.removePeer("B");
        // After removePeer the count drops to zero; onDestroy on both then frees the rest.
        assertEquals(0, a.getPeerCount());
        a.onDestroy();
        b.onDestroy();
    }

    @Test
    public void socketIoClientAttachesAndIsInvited() throws Exception {
        // Tokens of the form "token-X" map to uid X: "token-ua".substring(6) is "ua". Any other
        // token maps to null, which makes the attach fail below.
        RtcSignalServer signal = new RtcSignalServer(0, new RtcSignalServer.Users() {
            @Override public String uidOfToken(String token) { return token.startsWith("token-") ? token.substring(6) : null; }
            @Override public String nameOf(String uid) { return "name of " + uid; }
        }).begin();
        final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
        IO.Options opts = new IO.Options();
        final Socket socket = IO.socket(signal.url(), opts);
        // Checks that the factory returns the plain Socket class and not a subclass.
        assertEquals(Socket.class, socket.getClass());
        // Listeners are registered before connect so that no early event is missed; each event is
        // queued as its name plus its first argument, or null when it has none.
        for (final String name : new String[]{"connect", "attachresp", "init", "cancel", "pong"}) {
            socket.on(name, new Emitter.Listener() {
                // Each listener captures its own loop variable, so the recorded name is correct
                // for every event.
                @Override public void call(Object... args) { events.add(new Object[]{name, args.length > 0 ? args[0] : null}); }
            });
        }
        socket.connect();
        next(events, "connect");
        assertTrue(socket.connected());

        JsonModal attach = new JsonModal(false);
        // "a2:token-ua" carries the token for ua; result 0 means the attach was accepted.
        attach.put("qn", "a2:token-ua");
        attach.put("ver", 2);
        socket.emit("attach", attach);
        assertEquals(0, ((JsonModal) next(events, "attachresp")[1]).optInt("result"));

        // ub calls ua: the invitation reaches ua's socket as "init" with the inviter
        JSONObject invite = new JSONObject().put("invitee", "uid:ua").put("extras", new JSONObject().put("mode", 1));
        // A second client attaches as ub so that the server has a caller to route the cancel to.
        com.elleno.stub.RtcPeerClient ub = new com.elleno.stub.RtcPeerClient("ub").attach(signal.url(), "token-ub");
        // The server places the call from ub under sid-1 and returns 0 when the invitee could be
        // reached.
        assertEquals(0, signal.call("ub", "sid-1", invite, new JSONObject()));
        JsonModal m = (JsonModal) next(events, "init")[1];
        assertEquals("sid-1", m.optString("sid"));
        assertEquals("ub", m.optString("inviter"));

        // busy: the callee's cancel with reason 23 reaches the caller
        JsonModal cancel = new JsonModal(false);
        cancel.put("sid", "sid-1");
        cancel.put("reason", 23);
        socket.emit("cancel", cancel);
        // The caller's side waits up to a minute for the cancel, and the reason number 23 reaches
        // it unchanged.
        assertEquals(23, ub.await("cancel", 60000).data.getInt("reason"));

        // an unknown token is refused
        JsonModal bad = new JsonModal(false);
        bad.put("qn", "a2:nobody");
        socket.emit("attach", bad);
        // "a2:nobody" has no "token-" prefix, so uidOfToken gives null and the server answers with
        // result 11.
        assertEquals(11, ((JsonModal) next(events, "attachresp")[1]).optInt("result"));

        // Both clients close before the server halts.
        socket.release();
        ub.close();
        signal.halt();
    }
}
