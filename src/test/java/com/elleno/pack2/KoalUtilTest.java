/*
 * Calls KoalUtil's static handlers directly, with a CoreActivity and JsonModal arguments, against
 * one SsoServer shared by every test in the run. Each test checks result, detail.code and
 * detail.error in the answers. Because the tests share that server's accounts and can run in any
 * order, each one signs in for itself and none depends on another's session.
 */
package com.elleno.pack2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elleno.app.CoreActivity;
import com.elleno.util.JsonModal;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.sso.SsoServer;

/**
 * The user.koal* handlers of the H5 pages, through KoalUtil, against the SSO stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KoalUtilTest {
    /**
     * Static, so setUp fills it only once; the accounts added then persist for every test.
     */
    private static SsoServer server;
    private CoreActivity main;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            // the run's one server: KoalUtil keeps the gateway it was set up with
            server = SsoServer.shared();
            server.addAccount("bob", "13900000002", "Pass-2");
            server.addAccount("carol", "13900000003", "Pass-3");
        }
        // Built without setup, so no lifecycle callbacks run; the handlers receive the instance as
        // it stands.
        main = Robolectric.buildActivity(CoreActivity.class).get();
    }

    private static JsonModal data(String json) {
        return new JsonModal(json);
    }

    private static JSONObject detail(JsonModal result) {
        // Casts the detail member to JSONObject; every answer checked through this helper carries
        // an object there.
        return (JSONObject) result.opt("detail");
    }

    @Test
    public void koalLoginSignsInAndAnswersTheAppTicket() throws Exception {
        JsonModal login = KoalUtil.login(main, data("{\"account\":\"bob\",\"password\":\"Pass-2\"}"));

        assertEquals(login.toString(), 0, login.optInt("result"));
        // The login answer's ticket sits under detail.result.ticket, the same place as
        // getTicket's.
        assertTrue(detail(login).getJSONObject("result").getString("ticket").startsWith("ST-"));

        JsonModal ticket = KoalUtil.getTicket(main, data("{\"appId\":\"mail\"}"));
        assertEquals(0, ticket.optInt("result"));
        assertTrue(detail(ticket).getJSONObject("result").getString("ticket").startsWith("ST-"));
    }

    @Test
    public void koalLoginRefusesAWrongPassword() throws Exception {
        JsonModal login = KoalUtil.login(main, data("{\"account\":\"bob\",\"password\":\"nope\"}"));

        assertEquals(-1, login.optInt("result"));
        assertEquals(SsoServer.WRONG_PASSWORD, detail(login).getString("code"));
        assertEquals("用户名或密码错误", detail(login).getString("error"));
    }

    @Test
    public void smsCodeSignsInAndResetsThePassword() throws Exception {
        assertEquals(0, KoalUtil.authcode(main, data("{\"mobile\":\"13900000003\"}")).optInt("result"));
        // The code is read from the server after authcode. It is read again after the second send,
        // because that send issues a new code.
        String code = server.lastSmsCode("13900000003");
        assertEquals(0, KoalUtil.loginBySms(main, data("{\"mobile\":\"13900000003\",\"code\":\"" + code + "\"}"))
                .optInt("result"));

        assertEquals(0, KoalUtil.forgetPasswordSendSmsCode(main, data("{\"mobile\":\"13900000003\"}")).optInt("result"));
        code = server.lastSmsCode("13900000003");
        JsonModal reset = KoalUtil.forgetPasswordResetPwd(main,
                data("{\"mobile\":\"13900000003\",\"code\":\"" + code + "\",\"password\":\"New-3\"}"));
        assertEquals(0, reset.optInt("result"));
        // The reset lasts on the shared server: this account keeps New-3, so no other test here
        // signs in with its first password.
        assertEquals(-1, KoalUtil.login(main, data("{\"account\":\"carol\",\"password\":\"Pass-3\"}")).optInt("result"));
        assertEquals(0, KoalUtil.login(main, data("{\"account\":\"carol\",\"password\":\"New-3\"}")).optInt("result"));
    }

    @Test
    public void koalGetCertListAnswersTheCertificatesOfTheSignedInDevice() throws Exception {
        assertEquals(0, KoalUtil.login(main, data("{\"account\":\"bob\",\"password\":\"Pass-2\"}")).optInt("result"));

        JsonModal list = KoalUtil.getCertList(main, data("{}"));

        assertEquals(list.toString(), 0, list.optInt("result"));
        // A password-only sign-in has no certificate, so the list is empty but the call still
        // succeeds.
        assertEquals(0, detail(list).getJSONArray("result").length());
    }
}
