package com.elleno.pack2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.elleno.app.CoreActivity;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import standin.vpn.VpnGatewayServer;

/** user.vpnLogin / vpnGetServiceList / vpnReset: UserAjwx hands these to VpnUtil with the page's data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VpnUtilTest {
    private VpnGatewayServer gateway;
    private CoreActivity main;

    @Before
    public void setUp() throws Exception {
        gateway = new VpnGatewayServer().publish();
        main = Robolectric.buildActivity(CoreActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        VpnUtil.reset(main);
        gateway.close();
    }

    private static <T> T await(AtomicReference<T> result) throws Exception {
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        return result.get();
    }

    /** The public shared account, as a page asks with {"public":true}. */
    private JSONObject vpnLogin() throws Exception {
        JsonModal data = new JsonModal(false);
        data.put("public", true);
        final AtomicReference<Object> posted = new AtomicReference<>();
        VpnUtil.login(main, data, new AjwxTask() {
            @Override
            public void run() {
            }

            @Override
            public void post(Object result) {
                posted.set(result);
            }
        });
        return new JSONObject(await(posted).toString());
    }

    @Test
    public void vpnLoginListsTwoServicesUntilReset() throws Exception {
        gateway.addAccount("shareduser", "YOUR_PUBLIC_PASSWORD");
        JSONObject login = vpnLogin();
        assertEquals(login.toString(), 0, login.getInt("result"));

        JSONObject list = new JSONObject(VpnUtil.getServiceList(main).toString());
        assertEquals(0, list.getInt("result"));
        JSONObject detail = list.getJSONObject("detail");
        assertEquals(2, detail.getJSONArray("service").length());
        assertEquals("OA", detail.getJSONArray("service").getJSONObject(0).getString("name"));
        assertEquals("shareduser", detail.getJSONObject("onlineInfo").getString("username"));
        assertEquals(false, detail.getBoolean("hook"));
        assertEquals(gateway.port(), detail.getInt("port"));

        VpnUtil.reset(main);
        for (int i = 0; i < 200 && gateway.isOnline("shareduser"); i++) Thread.sleep(10);
        assertTrue(!gateway.isOnline("shareduser"));
        // logged out, the list comes with the gateway's portal; asked off the main thread as pages do
        final AtomicReference<String> after = new AtomicReference<>();
        new Thread(() -> after.set(VpnUtil.getServiceList(main).toString())).start();
        JSONObject out = new JSONObject(await(after));
        assertEquals(-1, out.getInt("result"));
        assertEquals(0, out.getJSONObject("detail").getJSONArray("service").length());
        assertEquals(0, out.getJSONObject("detail").getJSONObject("portal").getInt("errcode"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        gateway.addAccount("shareduser", "another-password");
        JSONObject login = vpnLogin();
        assertEquals(256, login.getInt("result"));
        assertTrue(login.toString(), login.getString("detail").contains("用户名或密码错误"));
    }
}
