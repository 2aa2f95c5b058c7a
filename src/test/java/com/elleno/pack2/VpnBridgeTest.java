/*
 * Runs the VPN handlers through the launched app's bridge, against a VpnGatewayServer that each
 * test publishes. A test starts the gateway before launching, then signs in either by SSO ticket
 * or with the public shared account. tearDown resets the app's VPN session and closes the gateway,
 * so the next test starts from nothing. The ticket test also calls SPVPNClient.login itself to see
 * an unknown ticket refused.
 */
package com.elleno.pack2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.elleno.start.EngineWebView;
import com.elleno.start.Launcher;

import com.garvira.sportal.sdk.SPVPNClient;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import standin.vpn.VpnGatewayServer;

/** From the start: the main page's script calls user.vpnLogin, vpnGetServiceList and vpnReset. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class VpnBridgeTest {
    private static final long T = 20000;
    private VpnGatewayServer gateway;
    private Launcher l;

    @After
    public void tearDown() throws Exception {
        // The reset runs while the gateway is still published. When a test leaves the field null,
        // as the last one does by using its own local Launcher, that test has to reset on its own.
        if (l != null) l.ajwx("user.vpnReset", "{}", T);
        if (gateway != null) gateway.close();
    }

    private static int result(String answer) throws Exception {
        return new JSONObject(answer).getInt("result");
    }

    /** With the SSO ticket: the gateway checks it with the SSO server and logs its user in; an unknown ticket is refused */
    @Test
    public void ssoTicketLogsInToTheVpn() throws Exception {
        gateway = new VpnGatewayServer().publish();
        l = com.elleno.onetalk.pages.Started.started();
        l.sso.addAccount("erin", "13900000005", "Pass-5");
        assertEquals(0, result(l.ajwx("user.koalLogin", "{\"account\":\"erin\",\"password\":\"Pass-5\"}", T)));
        // With no arguments the login uses the SSO session from koalLogin; it is given a longer
        // bound than the other calls.
        assertEquals(0, result(l.ajwx("user.vpnLogin", "{}", 30000)));
        JSONObject list = new JSONObject(l.ajwx("user.vpnGetServiceList", "{}", T));
        // The online user the gateway reports is the SSO account, which shows the ticket was
        // checked and mapped to its user.
        assertEquals("erin", list.getJSONObject("detail").getJSONObject("onlineInfo").getString("username"));

        Properties param = new Properties();
        param.setProperty("vpn_host", "vpn.gateway.example");
        param.setProperty("auth_username", "ST-unknown");
        param.setProperty("auth_password", "ST-unknown");
        final AtomicReference<String> refused = new AtomicReference<>();
        // The callback's id and message are joined with a colon so that a single assertion on the
        // prefix checks both.
        SPVPNClient.login(l.main, param, (id, message) -> refused.set(id + ":" + message));
        assertTrue(l.until(() -> refused.get() != null, 30000));
        assertTrue(refused.get(), refused.get().startsWith("256:[02000405]"));
    }

    /** A session ended elsewhere is reported by the engine and noticed; the next vpnLogin logs in again */
    @Test
    public void sessionEndedElsewhereIsNoticed() throws Exception {
        gateway = new VpnGatewayServer().publish().addAccount("shareduser", "YOUR_PUBLIC_PASSWORD");
        l = com.elleno.onetalk.pages.Started.started();
        assertEquals(0, result(l.ajwx("user.vpnLogin", "{\"public\":true}", 30000)));
        gateway.logout("shareduser");
        // until evaluates the condition again on each round, so the service list is asked for
        // repeatedly until the engine has noticed the gateway's logout.
        assertTrue(l.until(() -> result(l.ajwx("user.vpnGetServiceList", "{}", T)) == -1, 30000));
        assertEquals(0, result(l.ajwx("user.vpnLogin", "{\"public\":true}", 30000)));
        assertTrue(gateway.isOnline("shareduser"));
    }

    @Test
    public void pageLogsInToTheVpnAndListsTwoServices() throws Exception {
        gateway = new VpnGatewayServer().publish().addAccount("shareduser", "YOUR_PUBLIC_PASSWORD");
        final Launcher l = com.elleno.onetalk.pages.Started.started();

        JSONObject login = new JSONObject(l.ajwx("user.vpnLogin", "{\"public\":true}", 30000));
        assertEquals(login.toString(), 0, login.getInt("result"));
        JSONObject list = new JSONObject(l.ajwx("user.vpnGetServiceList", "{}", 20000));
        assertEquals(0, list.getInt("result"));
        JSONArray services = list.getJSONObject("detail").getJSONArray("service");
        assertEquals(2, services.length());
        assertEquals("内网", services.getJSONObject(1).getString("name"));

        // The reset answers the literal string [1]. The gateway learns of the logout
        // asynchronously, so its state is polled for up to 200 rounds of 10 ms before the check.
        assertEquals("[1]", l.ajwx("user.vpnReset", "{}", 20000));
        for (int i = 0; i < 200 && gateway.isOnline("shareduser"); i++) Thread.sleep(10);
        assertTrue(!gateway.isOnline("shareduser"));
    }
}
