package com.elleno.pack2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.elleno.start.EngineWebView;
import com.elleno.start.Launcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import standin.vpn.VpnGatewayServer;

/** O1 from the start: the main page's script calls user.vpnLogin, vpnGetServiceList and vpnReset. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class VpnBridgeTest {
    private VpnGatewayServer gateway;

    @After
    public void tearDown() throws Exception {
        if (gateway != null) gateway.close();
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

        assertEquals("[1]", l.ajwx("user.vpnReset", "{}", 20000));
        for (int i = 0; i < 200 && gateway.isOnline("shareduser"); i++) Thread.sleep(10);
        assertTrue(!gateway.isOnline("shareduser"));
    }
}
