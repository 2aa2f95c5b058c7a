/*
 * Tests the main HTTP client's named requests against a stub app server. setUp points every
 * Setting URL at the stub, loads reqMap from the bundled webapp/check.json, and installs the
 * Setting and a Net2A2Mapper as CoreActivity statics, which getMainHttp then uses. register stores
 * the returned aid, uid and saved token in the Setting. A test must therefore call register before
 * devUpdate, whose request carries that aid and token.
 */
package com.elleno.social.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.social.Setting;
import com.elleno.social.TokenUtil;
import com.elleno.social.http.Net2A2Mapper;
import com.elleno.stub.AppServer;
import com.elleno.stub.StubServers;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The named-endpoint requests the start rests on (device registration, version report, token
 * refresh): reqMap names, the token header, the result code header, 412 handling.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetA2MapperTest {
    private AppServer server;
    private CoreActivity main;
    private Setting info;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own stub server, and the stub's store is what the asserts inspect.
        server = StubServers.app();
        CoreActivity.MAIN_PREF_NAME = "main";
        main = Robolectric.buildActivity(CoreActivity.class).setup().get();
        info = new Setting();
        info.setBaseUrl(server.baseUrl());
        info.setAjaxUrl(server.baseUrl());
        info.setSslUrl(server.baseUrl());
        info.setCdnUrl(server.baseUrl());
        // reqMap comes from the app's own asset, so names such as "device" and "dev.update"
        // resolve to the requests the app ships with.
        JsonModal check = new JsonModal(DataUtil.readText(main.getAssets().open("webapp/check.json")));
        info.parseA2Map(check.optModal("reqMap"));
        CoreActivity.MAIN_SETTING = info;
        CoreActivity.MAIN_HTTP_AUXI = new Net2A2Mapper();
    }

    /**
     * Sends the device JSON (did and platform) as the "device" request with the arguments {"app",
     * "ydyj"}. It keeps aid and uid, and sets as the Setting's A2 token what TokenUtil.saveToken
     * returns for this uid. Later requests read these values from info.
     */
    private JsonModal register(String did) {
        JsonModal dev = new JsonModal(false);
        dev.put("did", did);
        dev.put("platform", "android");
        JsonModal json = main.getMainHttp().reqModal("device", new String[]{"app", "ydyj"}, dev.toString());
        info.setAid(json.getString("aid"));
        info.setUid(json.getString("uid"));
        info.setA2Token(TokenUtil.saveToken(main, info.getUid(), json, null, true));
        return json;
    }

    /**
     * Sends PUT dev.update with version 2 and the registered aid, and answers reqCode's result
     * code. The tests expect 0 on success and NetClient.REQ_ERROR on a 412.
     */
    private int devUpdate() {
        JsonModal body = new JsonModal(false);
        body.put("version", 2);
        return main.getMainHttp().reqCode("dev.update", new Object[]{info.getAid()},
                new NetReqBody("PUT", body), NetClient.AUXI_TEXT);
    }

    @Test
    public void deviceRegistersOnceAndScopedCallsCarryTheToken() throws Exception {
        JsonModal first = register("did-a");
        assertNotNull(first.getString("accessToken"));
        // the same device gets the same aid and uid again
        JsonModal again = register("did-a");
        assertEquals(first.getString("uid"), again.getString("uid"));
        // The PUT reached the stub: its stored record for did-a now holds version 2.
        assertEquals(0, devUpdate());
        assertEquals(2, server.store.devices.get("did-a").getInt("version"));
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedAndTheCallRetried() {
        register("did-b");
        String old = info.getA2Token().getAccessToken();
        // Once the stub has expired the access token, devUpdate still returns 0. The client
        // fetched a new token and sent the call again, so the token held in info changes.
        server.store.expireAccess(info.getUid());
        assertEquals(0, devUpdate());
        assertNotEquals(old, info.getA2Token().getAccessToken());
        // the refreshed token is kept in the user's prefs
        assertEquals(info.getA2Token().getAccessToken(),
                main.getUserPref(info.getUid()).getString("access_token", null));
    }

    @Test
    public void errorsComeBackAsCodes() {
        register("did-c");
        // an unknown token: 412, the app treats the login as lost
        info.getA2Token().setAccessToken("nobody");
        // A token the stub does not know ends in REQ_ERROR rather than a refresh.
        assertEquals(NetClient.REQ_ERROR, devUpdate());
        // a name that is not in reqMap is not sent
        assertNull(main.getMainHttp().prepare("no.such.endpoint", null, null, null));
        // the server's result code comes back through x-result-code
        assertEquals(1, main.getMainHttp().reqCode("device", new String[]{"app", "ydyj"}, "{}", NetClient.AUXI_JSON));
    }
}
