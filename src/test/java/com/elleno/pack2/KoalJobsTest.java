/*
 * Drives the koal certificate and sign-in handlers end to end. Each test boots the launched,
 * agreed app, adds an account to the launcher's SSO server, sends handler names with JSON
 * arguments through Launcher.ajwx, and reads the JSON answers. The certificate test depends on
 * call order: issuing needs the SMS sign-in, and revoking needs the PIN that the reset sets. The
 * ticket test follows one session from password login to log-out.
 */
package com.elleno.pack2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.elleno.start.EngineWebView;
import com.elleno.start.Launcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * From the start: the app is launched, the user agrees to the privacy terms, and the page
 * script calls the user.koal* handlers on the main web view; they reach the SSO stand-in that the
 * launcher started at the koal.gateway setting.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class KoalJobsTest {
    /**
     * Bound passed as the third argument of every ajwx call in this class.
     */
    private static final long T = 15000;

    private Launcher boot() throws Exception {
        return com.elleno.onetalk.pages.Started.started();
    }

    /**
     * Parses the bridge's string answer, so an answer that is not JSON fails the test with a
     * JSONException.
     */
    private static JSONObject call(Launcher l, String method, String json) throws Exception {
        return new JSONObject(l.ajwx(method, json, T));
    }

    /** Signed in to the certificate centre by SMS, a certificate is issued, listed, renewed, its PIN reset, revoked; a wrong PIN is refused */
    @Test
    public void certificateIssuedRenewedResetAndRevoked() throws Exception {
        Launcher l = boot();
        l.sso.addAccount("fay", "13900000006", "Pass-6");
        assertEquals(0, call(l, "user.koalLogin", "{\"account\":\"fay\",\"password\":\"Pass-6\"}").getInt("result"));
        // Signed in by password only, the issue is refused with code -10026; the same call
        // succeeds further down, once the SMS sign-in has run.
        assertEquals("-10026", call(l, "user.koalCertIssuer", "{\"certDN\":\"246810\"}").getJSONObject("detail").getString("code"));
        assertEquals(0, call(l, "user.koalAuthcode", "{\"mobile\":\"13900000006\"}").getInt("result"));
        // Reads the code the SSO server recorded for this number, so it has to follow
        // koalAuthcode.
        String code = l.sso.lastSmsCode("13900000006");
        assertEquals(0, call(l, "user.koalLoginCds", "{\"mobile\":\"13900000006\",\"code\":\"" + code + "\"}").getInt("result"));

        assertEquals(0, call(l, "user.koalCertIssuer", "{\"certDN\":\"246810\"}").getInt("result"));
        JSONArray certs = call(l, "user.koalGetCertList", "{}").getJSONObject("detail").getJSONArray("result");
        assertEquals(1, certs.length());
        assertTrue(certs.toString(), certs.toString().contains("CN=fay"));
        // Without arguments the state query answers 1; with local false it asks the server, which
        // answers 2000 for the live certificate and 2006 once it is revoked.
        assertEquals(1, call(l, "user.koalGetCertState", "{}").getJSONObject("detail").getInt("result"));
        assertEquals(2000, call(l, "user.koalGetCertState", "{\"local\":false}").getJSONObject("detail").getInt("result"));
        assertEquals(0, call(l, "user.koalCertDelay", "{\"certInfo\":\"246810\"}").getInt("result"));
        // certInfo carries the PIN: issue and renewal use 246810 and the reset sets 135790, so
        // afterwards only the new PIN revokes.
        assertEquals(0, call(l, "user.koalCertResetPin", "{\"certInfo\":\"135790\"}").getInt("result"));

        assertEquals("-10009", call(l, "user.koalCertRevoke", "{\"certInfo\":\"246810\"}").getJSONObject("detail").getString("code"));
        assertEquals(0, call(l, "user.koalCertRevoke", "{\"certInfo\":\"135790\"}").getInt("result"));
        assertEquals(0, call(l, "user.koalGetCertList", "{}").getJSONObject("detail").getJSONArray("result").length());
        assertEquals(2006, call(l, "user.koalGetCertState", "{\"local\":false}").getJSONObject("detail").getInt("result"));
    }

    /** koalLogin answers a ticket, koalGetTicket and koalGetCertList theirs; a wrong password is refused; renew, log out */
    @Test
    public void koalLoginTicketAndCertList() throws Exception {
        Launcher l = boot();
        l.sso.addAccount("dave", "13900000004", "Pass-4");

        JSONObject wrong = new JSONObject(l.ajwx("user.koalLogin", "{\"account\":\"dave\",\"password\":\"nope\"}", T));
        assertEquals(-1, wrong.getInt("result"));
        // The refusal puts the SSO message for a wrong user name or password in detail.error.
        assertEquals("用户名或密码错误", wrong.getJSONObject("detail").getString("error"));

        JSONObject login = new JSONObject(l.ajwx("user.koalLogin", "{\"account\":\"dave\",\"password\":\"Pass-4\"}", T));
        assertEquals(login.toString(), 0, login.getInt("result"));
        String first = login.getJSONObject("detail").getJSONObject("result").getString("ticket");
        assertTrue(first.startsWith("ST-"));

        JSONObject ticket = new JSONObject(l.ajwx("user.koalGetTicket", "{\"appId\":\"mail\"}", T));
        assertEquals(0, ticket.getInt("result"));
        String second = ticket.getJSONObject("detail").getJSONObject("result").getString("ticket");
        // Each ticket request yields a fresh ST- ticket, so the app ticket has to differ from the
        // login one.
        assertTrue(second.startsWith("ST-") && !second.equals(first));

        JSONObject certs = new JSONObject(l.ajwx("user.koalGetCertList", "{}", T));
        assertEquals(certs.toString(), 0, certs.getInt("result"));
        // A password-only sign-in with no certificate issued lists none, and the result is still a
        // success.
        assertEquals(0, certs.getJSONObject("detail").getJSONArray("result").length());

        // the session is renewed; after koalReset (log out) no ticket is handed out
        assertEquals(0, new JSONObject(l.ajwx("user.koalRenew", "{}", T)).getInt("result"));
        assertEquals(0, new JSONObject(l.ajwx("user.koalReset", "{}", T)).getInt("result"));
        // -1 is the bridge's failure result, the same as for the wrong password above.
        assertEquals(-1, new JSONObject(l.ajwx("user.koalGetTicket", "{}", T)).getInt("result"));
    }
}
