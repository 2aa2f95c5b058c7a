package com.zentafen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import com.zentafen.biometric.fingerprint.BiometricFingerprint;
import com.zentafen.common.bean.ResultBean;
import com.zentafen.kzt.smf.SmfCertHelperImpl;
import com.zentafen.kzt.ssologin.IKztUiasMgr;
import com.zentafen.kzt.ssologin.bean.NextAuthBean;
import com.zentafen.kzt.ssologin.bean.TicketInfoBean;
import com.zentafen.sdk.fido.FidoManager;
import com.zentafen.sdk.js.JsSdkManager;
import com.zentafen.sdk.view.KoalWebview;

import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

import standin.keystore.AndroidKeyStoreStandIn;
import standin.sso.SsoServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KztSdkTest {
    private static SsoServer server;
    private KZTSdk sdk;
    private IKztUiasMgr uias;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            // the run's one server, which the app's KoalUtil is set up with too
            server = SsoServer.shared();
            server.addAccount("alice", "13800000001", "Secret-1");
        }
        Application app = RuntimeEnvironment.getApplication();
        sdk = KZTSdk.getInstance();
        // FIDO with the device's own key store: no certificate device (another test may have set one)
        sdk.setCertHelperImpl(null);
        sdk.initDevice(null, null, null);
        sdk.initSdk(app, app.getFilesDir() + "/kzt", app.getFilesDir() + "/kzt/log", "onetalk", null, null);
        assertTrue(sdk.initConfigServer(server.url()).isSuccess());
        uias = sdk.getKZTUiasMgr();
        assertTrue(uias.authInit().isSuccess());
    }

    /** the app's certificate device back (KoalUtil sets it up once a run) for the other tests */
    @After
    public void tearDown() {
        sdk.setCertHelperImpl(SmfCertHelperImpl.getInstance());
    }

    private static <T> T await(AtomicReference<T> box) throws InterruptedException {
        for (int i = 0; i < 500 && box.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no answer", box.get());
        return box.get();
    }

    /**
     * The finger on the sensor: the prompt that is showing succeeds with the key it was given.
     */
    private static void touchFingerprint() {
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        BiometricFingerprint fingerprint = BiometricFingerprint.instance;
        BiometricPrompt.AuthenticationResult touch = ReflectionHelpers.callConstructor(
                BiometricPrompt.AuthenticationResult.class,
                ReflectionHelpers.ClassParameter.from(BiometricPrompt.CryptoObject.class, fingerprint.cryptoObject),
                ReflectionHelpers.ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        fingerprint.authCallback.onAuthenticationSucceeded(touch);
    }

    @Test
    public void passwordLoginGivesASessionAndATicket() {
        ResultBean<NextAuthBean> login = uias.loginByPwd("", "alice", "Secret-1", "");
        assertTrue(login.getError(), login.isSuccess());
        assertTrue(uias.isLoginSuccessful());

        ResultBean<TicketInfoBean> ticket = uias.getLoginTicket("onetalk", "");
        assertTrue(ticket.getError(), ticket.isSuccess());
        assertTrue(ticket.getResultObj().getTicket().startsWith("ST-"));
    }

    @Test
    public void wrongPasswordIsRefusedAndNoTicketFollows() {
        ResultBean<NextAuthBean> login = uias.loginByPwd("", "alice", "wrong", "");

        assertEquals(SsoServer.WRONG_PASSWORD, login.getCode());
        assertFalse(uias.isLoginSuccessful());
        assertFalse(uias.getLoginTicket("onetalk", "").isSuccess());
    }

    @Test
    public void smsLoginTakesTheCodeSentToTheMobile() {
        assertTrue(uias.getMobileCode("13800000001").isSuccess());

        ResultBean<NextAuthBean> login = uias.loginBySms("", "13800000001", server.lastSmsCode("13800000001"));

        assertTrue(login.getError(), login.isSuccess());
        assertFalse(uias.loginBySms("", "13800000001", "000000").isSuccess());
    }

    @Test
    public void fidoRegistersTheDeviceKeyThenSignsIn() throws Exception {
        AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(uias.loginByPwd("", "alice", "Secret-1", "").isSuccess());

        AtomicReference<ResultBean<Object>> registered = new AtomicReference<>();
        sdk.getFidoManager().register(activity, "alice", answerTo(registered));
        shadowOf(Looper.getMainLooper()).idle();
        touchFingerprint();
        assertTrue(await(registered).getError(), await(registered).isSuccess());

        AtomicReference<ResultBean<NextAuthBean>> login = new AtomicReference<>();
        sdk.loginByFido(activity, answerTo(login));
        for (int i = 0; i < 500 && BiometricFingerprint.instance.callback == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        touchFingerprint();
        ResultBean<NextAuthBean> result = await(login);
        assertTrue(result.getError(), result.isSuccess());
        assertTrue(result.getResultObj().isLoginSuccess());
    }

    @Test
    public void h5BridgeAnswersAuthInitThroughTheWebView() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KoalWebview webView = new KoalWebview(activity);
        JsSdkManager manager = sdk.setupJavascriptBridge(activity, webView);
        manager.registerUiasFunc();

        JSONObject message = bridgeAnswer(webView, "{\"handlerName\":\"authInit\",\"data\":{},\"callbackId\":\"cb_1\"}");
        assertEquals("cb_1", message.getString("responseId"));
        JSONObject answer = message.getJSONObject("responseData");
        assertEquals("0", answer.getString("code"));
        assertTrue(answer.getJSONObject("result").has("authnContextId"));
    }

    /**
     * A prompt the platform ends with an error (the sensor locked out after too many tries)
     * answers the FIDO caller as a cancel, as the cancel button does.
     */
    @Test
    public void fidoPromptEndedByLockoutAnswersCancel() throws Exception {
        AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        server.addAccount("erin", "13800000005", "Secret-5");
        assertTrue(uias.loginByPwd("", "erin", "Secret-5", "").isSuccess());

        AtomicReference<ResultBean<Object>> answer = new AtomicReference<>();
        FidoManager fido = sdk.getFidoManager();
        try {
            fido.register(activity, "erin", answerTo(answer));
            for (int i = 0; i < 500 && (BiometricFingerprint.instance == null || BiometricFingerprint.instance.callback == null); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertNotNull("no prompt", BiometricFingerprint.instance.callback);
            BiometricFingerprint.instance.authCallback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT,
                    "Too many attempts");

            assertEquals("cancel", await(answer).getCode());
        } finally {
            // the prompt's flow ends here if the test fails, as the app ends it
            if (fido.fingerprintManager != null) {
                fido.fingerprintManager.onDestroy();
            }
        }
    }

    /**
     * P3: the H5 page's verifyData on a device that holds no certificate answers that the
     * certificate is missing.
     */
    @Test
    public void h5VerifyDataWithoutACertificateAnswersItIsMissing() throws Exception {
        sdk.setCertHelperImpl(SmfCertHelperImpl.getInstance());
        ResultBean<NextAuthBean> login = uias.loginByPwd("", "alice", "Secret-1", "");
        assertTrue(login.getError(), login.isSuccess());
        sdk.initCertHelper(login.getResultObj().getUserInfo().getId());
        assertTrue(sdk.getDeviceMgr().delLocalCert().isSuccess());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KoalWebview webView = new KoalWebview(activity);
        JsSdkManager manager = sdk.setupJavascriptBridge(activity, webView);
        manager.registerCertFunc();

        JSONObject message = bridgeAnswer(webView,
                "{\"handlerName\":\"verifyData\",\"data\":{\"source\":\"hello\",\"signBase64\":\"AAAA\"},\"callbackId\":\"cb_2\"}");
        assertEquals("cb_2", message.getString("responseId"));
        JSONObject answer = message.getJSONObject("responseData");
        assertEquals("-1", answer.getString("code"));
        assertEquals("获取证书失败，请检查是否签发证书", answer.getString("error"));
    }

    /**
     * A PFX whose certificate has no key usage extension (keytool makes such a certificate) is
     * imported without a crash.
     */
    @Test
    public void importingAPfxWhoseCertificateHasNoKeyUsageDoesNotThrow() throws Exception {
        sdk.setCertHelperImpl(SmfCertHelperImpl.getInstance());
        ResultBean<NextAuthBean> login = uias.loginByPwd("", "alice", "Secret-1", "");
        assertTrue(login.getError(), login.isSuccess());
        sdk.initCertHelper(login.getResultObj().getUserInfo().getId());
        File pfx = new File(RuntimeEnvironment.getApplication().getCacheDir(), "alice.pfx");
        pfx.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "alice", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=alice", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", pfx.getPath(), "-storepass", "123456")
                .redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());

        sdk.getDeviceMgr().importPfxCert(pfx.getPath(), "123456");
    }

    /** What a FIDO callback got: the result, or a "cancel" result for cancel, boxed so that await sees an answer. */
    private static <T> FidoManager.FidoCallback<T> answerTo(AtomicReference<ResultBean<T>> box) {
        return new FidoManager.FidoCallback<T>() {
            @Override
            public void onSuccess(ResultBean<T> resultBean) {
                box.set(resultBean);
            }

            @Override
            public void onCancel() {
                box.set(new ResultBean<>("cancel", "cancelled"));
            }
        };
    }

    @Test
    public void fidoAnswersWhenTheAuthCentreCannotBeReached() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        uias.initAuthServer("http://127.0.0.1:" + port);
        try {
            AtomicReference<ResultBean<Object>> registered = new AtomicReference<>();
            sdk.getFidoManager().register(activity, "alice", answerTo(registered));
            assertEquals("cancel", await(registered).getCode());

            AtomicReference<ResultBean<NextAuthBean>> login = new AtomicReference<>();
            sdk.loginByFido(activity, answerTo(login));
            assertEquals("cancel", await(login).getCode());
        } finally {
            sdk.initConfigServer(server.url());
        }
    }

    @Test
    public void fidoSignsInAfterTheDeviceWasUnregisteredAndRegisteredAgain() throws Exception {
        AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(uias.loginByPwd("", "alice", "Secret-1", "").isSuccess());
        FidoManager fido = sdk.getFidoManager();

        AtomicReference<ResultBean<String>> unregistered = new AtomicReference<>();
        fido.unregister(activity, answerTo(unregistered));
        shadowOf(Looper.getMainLooper()).idle();
        touchFingerprint();
        await(unregistered);

        AtomicReference<ResultBean<Object>> registered = new AtomicReference<>();
        fido.register(activity, "alice", answerTo(registered));
        shadowOf(Looper.getMainLooper()).idle();
        touchFingerprint();
        assertTrue(await(registered).getError(), await(registered).isSuccess());

        AtomicReference<ResultBean<NextAuthBean>> login = new AtomicReference<>();
        sdk.loginByFido(activity, answerTo(login));
        for (int i = 0; i < 500 && BiometricFingerprint.instance.callback == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        touchFingerprint();
        ResultBean<NextAuthBean> result = await(login);
        assertTrue(result.getError(), result.isSuccess());
        assertTrue(result.getResultObj().isLoginSuccess());
    }

    /** Sends a message to the H5 bridge as the page does and waits for the JSON answer the bridge evaluates. */
    private static JSONObject bridgeAnswer(KoalWebview webView, String message) throws Exception {
        webView.dispatchMessage(message);
        AtomicReference<String> script = new AtomicReference<>();
        for (int i = 0; i < 500 && script.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            script.set(shadowOf(webView).getLastEvaluatedJavascript());
            Thread.sleep(10);
        }
        String js = script.get();
        assertNotNull("no answer", js);
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }
}
