/*
 * Exercises SPVPNClient and SPVPNTool against a local VpnGatewayServer, which setUp publishes with
 * the account alice. Callbacks are delivered through the main looper, so each helper stores the
 * answer as "msgId:message" in an AtomicReference and await pumps the looper until that answer is
 * set. In these tests a "0:" prefix means success. tearDown logs out before it closes the gateway,
 * so no session carries over to the next test.
 */
package com.garvira.sportal.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPTunStatus;
import com.garvira.sportal.sdk.vpn.SPNCService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import standin.vpn.VpnGatewayServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowVpnServiceBuilder.class)
public class SPVPNClientTest {
    private VpnGatewayServer gateway;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // publish and addAccount both return the server, so the calls can be chained. More
        // accounts can be added later, as smsSecondStepLogsIn does.
        gateway = new VpnGatewayServer().publish().addAccount("alice", "secret-1");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Logging out first lets the SDK end its session while the gateway can still answer.
        SPVPNClient.logout();
        gateway.close();
    }

    /**
     * These are the property keys the login reads. urlPortIsTheOneLoggedInTo removes vpn_port and
     * puts the port inside the host instead.
     */
    private static Properties params(String user, String password) {
        Properties param = new Properties();
        param.setProperty("vpn_host", "vpn.gateway.example");
        param.setProperty("vpn_port", "443");
        param.setProperty("auth_username", user);
        param.setProperty("auth_password", password);
        return param;
    }

    /** Runs the main looper until the callback has answered. */
    static void await(AtomicReference<?> result) throws Exception {
        // Allows at most 500 rounds of 20 ms of looper time plus 10 ms of real sleep. On timeout
        // it returns quietly and the caller sees null, so the caller's assertion is what fails.
        for (int i = 0; i < 500 && result.get() == null; i++) {
            // idleFor advances the paused main looper so posted callbacks run. The sleep gives the
            // SDK's background threads real time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private String login(String user, String password) throws Exception {
        final AtomicReference<String> result = new AtomicReference<>();
        SPVPNClient.login(app, params(user, password), new SPVPNClient.OnVPNLoginCallback() {
            @Override
            public void onVPNLoginMessage(int msgId, String strMsg) {
                result.set(msgId + ":" + strMsg);
            }
        });
        await(result);
        return result.get();
    }

    @Test
    public void loginListsServicesAndLogsOut() throws Exception {
        String result = login("alice", "secret-1");
        assertTrue(result, result.startsWith("0:"));
        List<SPServiceInfo> services = SPVPNClient.getServiceList();
        // For alice the gateway's service list has exactly two entries.
        assertEquals(2, services.size());
        assertEquals("alice", SPVPNClient.getOnlineInfo().username);
        assertTrue(gateway.isOnline("alice"));
        assertEquals("0:", heartbeat());

        SPVPNClient.logout();
        // The gateway learns of the logout asynchronously, so this polls for up to 200 × 10 ms.
        for (int i = 0; i < 200 && gateway.isOnline("alice"); i++) {
            Thread.sleep(10);
        }
        assertTrue(!gateway.isOnline("alice"));
        assertEquals(null, SPVPNClient.getOnlineInfo());
        // Once the session is gone, heartbeat answers with a non-zero id and a message instead of
        // "0:".
        assertEquals("33555460:无效会话", heartbeat());
    }

    private static String heartbeat() throws Exception {
        final AtomicReference<String> result = new AtomicReference<>();
        SPVPNClient.heartbeat((msgId, strMsg) -> result.set(msgId + ":" + strMsg));
        await(result);
        return result.get();
    }

    @Test
    public void tunnelServiceStartsWithTheRoutesOfTheServiceList() throws Exception {
        assertTrue(login("alice", "secret-1").startsWith("0:"));
        // The receiver adds entries while the test thread reads them, so a copy-on-write list is
        // used.
        final List<String> states = new java.util.concurrent.CopyOnWriteArrayList<>();
        SPVPNClient.registVPNTunnelStateReceiver(app, new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                states.add(intent.getIntExtra(SPVPNClient.EXTRA_KEY_NC_TUNNEL_STATE, -1) + "/"
                        + intent.getStringExtra(SPVPNClient.EXTRA_KEY_NC_TUNNEL_IP));
            }
        });
        // Under Robolectric this only records the service intent. The test has to build and start
        // SPNCService itself.
        SPVPNClient.startVPNTunnel(app, false, 3);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("startnc", started.getAction());
        // Delivers the recorded "startnc" intent to a fresh service, with flags 0 and startId 1.
        Robolectric.buildService(SPNCService.class, started).create().startCommand(0, 1);
        // Polls for up to 300 rounds until the tunnel reports status 2.
        for (int i = 0; i < 300 && SPVPNClient.getTunnelStatus().status != 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        SPTunStatus status = SPVPNClient.getTunnelStatus();
        assertEquals(status.toString(), 2, status.status);
        assertEquals("10.8.0.2", status.ipv4);
        // The routes of the service list reach both SPTunStatus and the shadow builder. The
        // interface address is added with a /32 prefix.
        assertEquals(Arrays.asList("10.1.0.0/16"), status.routes);
        assertEquals(Arrays.asList("10.1.0.0/16"), ShadowVpnServiceBuilder.routes);
        assertEquals(Arrays.asList("10.8.0.2/32"), ShadowVpnServiceBuilder.addresses);
        // The state broadcast can lag the status, so it gets its own wait. Entries have the form
        // "state/ip".
        for (int i = 0; i < 100 && !states.contains("2/10.8.0.2"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(states.toString(), states.contains("2/10.8.0.2"));
    }

    @Test
    public void changedPasswordIsTheOneThatLogsIn() throws Exception {
        assertTrue(login("alice", "secret-1").startsWith("0:"));
        // A wrong old password is refused with the gateway's ERR_OLD_PASSWORD id, and the password
        // stays unchanged.
        assertTrue(changePassword("wrong-old", "secret-2").startsWith(VpnGatewayServer.ERR_OLD_PASSWORD + ":"));
        assertEquals("0:", changePassword("secret-1", "secret-2"));
        // Logging out makes the next logins start from scratch.
        SPVPNClient.logout();
        // The old password no longer logs in.
        assertTrue(login("alice", "secret-1").startsWith("256:"));
        assertTrue(login("alice", "secret-2").startsWith("0:"));
    }

    private static String changePassword(String oldPassword, String newPassword) throws Exception {
        final AtomicReference<String> result = new AtomicReference<>();
        SPVPNClient.changePassword(oldPassword, newPassword, (msgId, strMsg) -> result.set(msgId + ":" + strMsg));
        await(result);
        return result.get();
    }

    /** SPVPNTool: a file the engine will not encrypt stays as it was; the probe tells reachable from closed ports. */
    @Test
    public void toolsReportWhatTheyCannotDo() throws Exception {
        java.io.File plain = new java.io.File(app.getFilesDir(), "note.txt");
        java.nio.file.Files.write(plain.toPath(), "hello".getBytes("UTF-8"));
        // encryptFile reports false and must leave the file's bytes as they were.
        assertTrue(!SPVPNTool.encryptFile(plain.getAbsolutePath(), "", "pw"));
        assertEquals("hello", new String(java.nio.file.Files.readAllBytes(plain.toPath()), "UTF-8"));

        // Binding to port 0 gets a free port. Closing the socket right away leaves nothing
        // listening at that address.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        String closedAddr = "127.0.0.1:" + closed.getLocalPort();
        closed.close();
        final java.util.Map<Object, Integer> probed = new java.util.concurrent.ConcurrentHashMap<>();
        // The callback receives a code, the address and a remaining count. Results are keyed by
        // address: 0 for the gateway's port and -1 for the closed one.
        SPVPNTool.probeConnectivity(Arrays.asList("127.0.0.1:" + gateway.port(), closedAddr),
                (code, addr, left) -> probed.put(addr, code));
        // This loop only sleeps and never pumps the main looper, yet both results are expected to
        // arrive.
        for (int i = 0; i < 300 && probed.size() < 2; i++) Thread.sleep(10);
        assertEquals(Integer.valueOf(0), probed.get("127.0.0.1:" + gateway.port()));
        assertEquals(Integer.valueOf(-1), probed.get(closedAddr));
    }

    @Test
    public void unreachableGatewayIsANetworkError() throws Exception {
        gateway.close(); // the engine hands back no port
        String result = login("alice", "secret-1");
        // The login reports the failure through the callback with this prefix and leaves no online
        // session behind.
        assertTrue(result, result.startsWith("256:[0FFFFFFF]"));
        assertEquals(null, SPVPNClient.getOnlineInfo());
    }

    /** A gateway address given as a URL with its port, and no vpn_port, logs in at that port. */
    @Test
    public void urlPortIsTheOneLoggedInTo() throws Exception {
        Properties param = params("alice", "secret-1");
        param.remove("vpn_port");
        param.setProperty("vpn_host", "https://vpn.gateway.example:8443");
        final AtomicReference<String> result = new AtomicReference<>();
        SPVPNClient.login(app, param, (msgId, strMsg) -> result.set(msgId + ":" + strMsg));
        await(result);
        assertTrue(result.get(), result.get().startsWith("0:"));
        // The scheme and port are taken off the host, and the port from the URL becomes vpnPort.
        assertEquals("vpn.gateway.example", SPVPNClient.getOnlineInfo().vpnHost);
        assertEquals(8443, SPVPNClient.getOnlineInfo().vpnPort);
    }

    /** The engine tells of a failover gateway while logged in: the session is renewed there and moves to it. */
    @Test
    public void failoverAddressFromTheEngineIsTakenUp() throws Exception {
        assertTrue(login("alice", "secret-1").startsWith("0:"));
        // Calls the engine's notify entry directly, with the "ha" event and a JSON body giving the
        // new host and port.
        com.garvira.sportal.jni.LibSecurePortal.jniNotifyCallback("ha",
                "{\"ha_vpn_host\":\"vpn2.gateway.example\",\"ha_vpn_port\":8443}");
        // PortalSession is updated off the test thread, so this polls until the port becomes 8443.
        for (int i = 0; i < 300 && com.garvira.sportal.service.PortalSession.vpnPort() != 8443; i++) {
            Thread.sleep(10);
        }
        assertEquals("vpn2.gateway.example", com.garvira.sportal.service.PortalSession.vpnHost());
        assertEquals(8443, com.garvira.sportal.service.PortalSession.vpnPort());
        // The heartbeat succeeds against the new address, so the session survived the move.
        assertEquals("0:", heartbeat());
    }

    /** A login with an SMS second step: the user gives the phone, then the code that came to it. */
    @Test
    public void smsSecondStepLogsIn() throws Exception {
        // Carol's third argument is the SMS code the gateway expects at the second step.
        gateway.addAccount("carol", "secret-3", "246810");
        // The first step stops with MSGID_LOGIN_NEED_PHONE_NUM and an empty message.
        assertEquals(SPVPNClient.MSGID_LOGIN_NEED_PHONE_NUM + ":", login("carol", "secret-3"));

        Properties phone = new Properties();
        phone.setProperty(SPVPNClient.PARAM_VCODE_TARGET, "13912345678");
        // A login holding only the phone property continues the pending login. Its callback is
        // ignored here.
        SPVPNClient.login(app, phone, (msgId, strMsg) -> { });
        // Waits for the gateway to record the number the SMS went to.
        for (int i = 0; i < 300 && gateway.smsSentTo("carol") == null; i++) Thread.sleep(10);
        assertEquals("13912345678", gateway.smsSentTo("carol"));
        for (int i = 0; i < 10; i++) { // the gateway's answer reaches the SDK
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }

        Properties code = new Properties();
        code.setProperty(SPVPNClient.PARAM_VERIFY_CODE, "246810");
        final AtomicReference<String> result = new AtomicReference<>();
        // A login holding only the code completes the login for carol.
        SPVPNClient.login(app, code, (msgId, strMsg) -> result.set(msgId + ":" + strMsg));
        await(result);
        assertTrue(result.get(), result.get().startsWith("0:"));
        assertEquals("carol", SPVPNClient.getOnlineInfo().username);
    }
}
