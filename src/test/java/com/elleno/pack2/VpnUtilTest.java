/*
 * Calls VpnUtil directly with a set-up CoreActivity, against a gateway that setUp publishes and
 * tearDown closes after VpnUtil.reset. Results arrive on other threads or through an AjwxTask's
 * post, so each test stores them in an AtomicReference. await then idles Robolectric's main looper
 * until a value appears.
 */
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

/** The rules under user.vpnLogin / vpnGetServiceList (UserAjwx hands the page's data to VpnUtil); the bridge path is VpnBridgeTest. */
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

    /**
     * Each of up to 500 rounds advances the main looper by 20 ms and sleeps 10 ms of real time, so
     * background work and anything it posts to the main thread can finish; it returns null if
     * nothing arrives.
     */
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
        // Only post matters, since the answer is delivered there; run is left empty.
        VpnUtil.login(main, data, new AjwxTask() {
            @Override
            public void run() {
            }

            @Override
            public void post(Object result) {
                posted.set(result);
            }
        });
        // The posted value is parsed from its string form, whatever its type.
        return new JSONObject(await(posted).toString());
    }

    /** Logged out, the list is empty and comes with the gateway's portal; asked off the main thread as pages do. */
    @Test
    public void loggedOutListBringsThePortal() throws Exception {
        final AtomicReference<String> list = new AtomicReference<>();
        // The call runs on its own thread so that await can idle the main looper in the meantime.
        new Thread(() -> list.set(VpnUtil.getServiceList(main).toString())).start();
        JSONObject out = new JSONObject(await(list));
        assertEquals(-1, out.getInt("result"));
        assertEquals(0, out.getJSONObject("detail").getJSONArray("service").length());
        assertEquals(0, out.getJSONObject("detail").getJSONObject("portal").getInt("errcode"));
        assertEquals(VpnGatewayServer.AUTH_SERVER, out.getJSONObject("detail").getJSONObject("portal")
                .getJSONObject("data").getJSONArray("auth_servers").getJSONObject(0).getString("auth_name"));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // The shared account exists but with a password other than the one the public login sends.
        // The gateway refuses it with result 256 and puts a plain-string message in detail.
        gateway.addAccount("shareduser", "another-password");
        JSONObject login = vpnLogin();
        assertEquals(256, login.getInt("result"));
        assertTrue(login.toString(), login.getString("detail").contains("用户名或密码错误"));
    }
}
