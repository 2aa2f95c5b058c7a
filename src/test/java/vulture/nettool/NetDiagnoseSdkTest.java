/*
 * Runs real diagnoses against loopback sockets and checks the order of the listener callbacks and
 * the result. diagnose() hands a Recorder to a new NNTJniListener, starts a new NetDiagnoseSdk and
 * blocks until onComplete counts the latch down, failing after 10 seconds. The latch also makes
 * the Recorder's writes visible to the test thread once await returns.
 */
package vulture.nettool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A network diagnosis through NetDiagnoseSdk, the native tool and NNTJniListener. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetDiagnoseSdkTest {

    private static class Recorder implements NNTJniListener.OnNetworkDiagnoseListener {
        final List<String> events = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        DiagnoseResult result;
        DiagnoseException exception;

        public synchronized void onStart() { events.add("start"); }
        public synchronized void onResult(DiagnoseResult r) { events.add("result"); result = r; }
        public synchronized void onError() { events.add("error"); }
        public synchronized void onException(DiagnoseException e) { events.add("exception"); exception = e; }
        public synchronized void onComplete() { events.add("complete"); done.countDown(); }
    }

    private Recorder diagnose(String ip, int port) throws Exception {
        NNTJniListener listener = new NNTJniListener();
        Recorder recorder = new Recorder();
        listener.setListener(recorder);
        NetDiagnoseSdk sdk = new NetDiagnoseSdk();
        sdk.init();
        sdk.start(DiagnoseParams.create(ip, port, 7L, "", "15"));
        // On a timeout the assertion throws before stop() is called, so that sdk is left
        // unstopped.
        assertTrue(recorder.done.await(10, TimeUnit.SECONDS));
        sdk.stop();
        return recorder;
    }

    @Test
    public void diagnosesAReachableServerByAddressAndName() throws Exception {
        // Port 0 lets the system pick a free port. The server never accepts, so connections
        // complete only through its listen queue.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
            Recorder recorder = diagnose("127.0.0.1", server.getLocalPort());
            assertEquals("[start, result, complete]", recorder.events.toString());
            assertTrue(recorder.result.isReachable());
            assertEquals(server.getLocalPort(), recorder.result.getServerPort());
            // a host name is resolved
            assertTrue(diagnose("localhost", server.getLocalPort()).result.isReachable());
        }
    }

    @Test
    public void reportsAClosedPortAndAMissingServer() throws Exception {
        int closedPort;
        // The port is bound and released at once, so it is most likely closed when probed, though
        // another process could take it meanwhile.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = server.getLocalPort();
        }
        Recorder closed = diagnose("127.0.0.1", closedPort);
        assertFalse(closed.result.isReachable());

        // An empty address and port 0 give an exception callback and no result, with onComplete
        // still last.
        Recorder missing = diagnose("", 0);
        assertEquals("[start, exception, complete]", missing.events.toString());
        assertNotNull(missing.exception.getMessage());
        assertNull(missing.result);
    }
}
