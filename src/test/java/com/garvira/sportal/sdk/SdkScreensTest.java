/*
 * Drives the SDK's screens under Robolectric: the login activity, the gesture lock setup and
 * verification, the test activities, and the ID-app login. Views are looked up by resource name
 * through SPResourseKit. until pumps the main looper while the code waits for gateway replies or
 * UI changes. setUp publishes a gateway with the account bob, and tearDown logs out and closes it
 * so no session leaks between tests.
 */
package com.garvira.sportal.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;

import com.garvira.comm.app.SPResourseKit;
import com.garvira.sportal.sdk.app.SPGestureActivity;
import com.garvira.sportal.sdk.app.SPLoginActivity;
import com.garvira.sportal.sdk.gesture.SPGestureControl;
import com.garvira.test.HookMainActivity;
import com.garvira.test.SPRedirectTestActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.vpn.VpnGatewayServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkScreensTest {
    private VpnGatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        gateway = new VpnGatewayServer().publish().addAccount("bob", "pass-2");
    }

    @After
    public void tearDown() throws Exception {
        SPVPNClient.logout();
        gateway.close();
    }

    private static void until(Callable<Boolean> done) throws Exception {
        // Allows at most 500 rounds of 20 ms of looper time plus 10 ms of sleep. It never fails on
        // timeout, so the assertions that follow catch a state that was never reached.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private static View find(Activity activity, String idName) {
        // Searches the whole decor view by id name. The wait on the first lookup shows the view
        // may not exist yet when the activity is set up.
        return SPResourseKit.findViewByName(activity.getWindow().getDecorView(), idName);
    }

    /** The SDK's own login screen: gateway address, then user and password, then back with the login. */
    @Test
    public void loginScreenLogsInThroughTheGateway() throws Exception {
        final SPLoginActivity activity = Robolectric.buildActivity(SPLoginActivity.class).setup().get();
        until(() -> find(activity, "sportal_login_edit_host") != null);
        // The connect button's parent is taken as the connect page, and it shows first.
        View connectPage = (View) find(activity, "sportal_login_btn_connect").getParent();
        assertEquals(View.VISIBLE, connectPage.getVisibility());

        ((EditText) find(activity, "sportal_login_edit_host")).setText("vpn.gateway.example");
        ((EditText) find(activity, "sportal_login_edit_port")).setText("443");
        find(activity, "sportal_login_btn_connect").performClick();
        final View authPage = (View) find(activity, "sportal_login_btn_login").getParent();
        // The auth page becomes visible only after the gateway has answered the connect. It then
        // shows the gateway's AUTH_SERVER name.
        until(() -> authPage.getVisibility() == View.VISIBLE);
        assertEquals(VpnGatewayServer.AUTH_SERVER, ((android.widget.TextView) find(activity, "sportal_login_text_server")).getText().toString());

        ((EditText) find(activity, "sportal_login_edit_username")).setText("bob");
        ((EditText) find(activity, "sportal_login_edit_password")).setText("pass-2");
        find(activity, "sportal_login_btn_login").performClick();
        // A successful login finishes the activity with RESULT_OK and the user name in the
        // "vpn_username" extra.
        until(activity::isFinishing);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("bob", shadowOf(activity).getResultIntent().getStringExtra("vpn_username"));
        assertEquals("bob", SPVPNClient.getOnlineInfo().username);
    }

    /**
     * Taps the grid's children by index in the given order, then taps the third child of the
     * grid's parent to submit the pattern. Both depend on the layout's child order.
     */
    private static void draw(View root, int... points) {
        GridLayout pad = (GridLayout) findFirst(root, GridLayout.class);
        for (int point : points) pad.getChildAt(point).performClick();
        ((ViewGroup) pad.getParent()).getChildAt(2).performClick();
    }

    /**
     * A depth-first search in child order that includes the root itself. It returns null when no
     * view of the type exists.
     */
    private static View findFirst(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findFirst(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The gesture lock: set twice on SPGestureActivity, then asked for by SPGestureControl; a wrong gesture keeps it shut. */
    @Test
    public void gestureLockIsSetAndVerified() throws Exception {
        Activity setting = Robolectric.buildActivity(SPGestureActivity.class).setup().get();
        // Drawing the same pattern twice sets it and confirms it, so the activity finishes with
        // RESULT_OK.
        draw(setting.getWindow().getDecorView(), 0, 1, 2, 5);
        draw(setting.getWindow().getDecorView(), 0, 1, 2, 5);
        assertTrue(setting.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] closed = {-1};
        // With true, the popup is up as soon as the call returns. The listener gets the result
        // when the popup closes.
        SPGestureControl.startVerify(host, 1, 60000, true, result -> closed[0] = result);
        assertTrue(SPGestureControl.isPopuping());
        View pad = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // A wrong pattern keeps the popup open and never calls the listener, so closed stays -1.
        draw(pad, 0, 3, 6, 7);
        assertTrue(SPGestureControl.isPopuping());
        assertEquals(-1, closed[0]);
        // The stored pattern closes the popup and reports 0.
        draw(pad, 0, 1, 2, 5);
        assertEquals(0, closed[0]);
        assertTrue(!SPGestureControl.isPopuping());
        // The verifier is static, so it is stopped to keep it from reaching later tests.
        SPGestureControl.stopVerify();
    }

    /** The SDK's test screens: the web page of the logged-in user's services, and the redirect test. */
    @Test
    public void testActivitiesOpen() throws Exception {
        final String[] result = new String[1];
        java.util.Properties param = new java.util.Properties();
        param.setProperty("vpn_host", "vpn.gateway.example");
        param.setProperty("auth_username", "bob");
        param.setProperty("auth_password", "pass-2");
        // vpn_port is left out, and the login still succeeds.
        SPVPNClient.login(org.robolectric.RuntimeEnvironment.getApplication(), param, (id, msg) -> result[0] = id + ":" + msg);
        until(() -> result[0] != null);
        assertTrue(result[0], result[0].startsWith("0:"));

        Intent intent = new Intent().putExtra("vpn_username", "bob");
        // With the vpn_username extra, the activity loads into its WebView an HTML page that links
        // the logged-in user's services.
        HookMainActivity hook = Robolectric.buildActivity(HookMainActivity.class, intent).setup().get();
        WebView web = (WebView) find(hook, "webview");
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("http://oa.intranet.example:80/\">OA</a>"));
        assertTrue(page, page.contains("内网"));

        ActivityController<SPRedirectTestActivity> redirect = Robolectric.buildActivity(SPRedirectTestActivity.class).setup();
        ViewGroup layout = (ViewGroup) redirect.get().findViewById(android.R.id.content);
        // The button is found by position: first child of the content view's first child.
        Button button = (Button) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
        assertEquals("Redirect", button.getText().toString());
    }

    /** Logging in through the ID app when it is not installed says so, so the caller can offer to install it. */
    @Test
    public void secIDLoginWithoutTheIDAppSaysNotInstalled() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Without the ID app installed, login returns ERR_SECID_NOT_INSTALLED and starts no
        // activity, so nothing is left for the caller to close.
        assertEquals(LibSecIDSDKLite.ERR_SECID_NOT_INSTALLED,
                LibSecIDSDKLite.login(host, "vpn.gateway.example", 443, "bob", "pass-2"));
        assertEquals(null, shadowOf(host).getNextStartedActivity());
    }

    /** The gesture lock asks again only after an absence longer than its timeout, not after brief ones. */
    @Test
    public void gestureLockSkipsBriefAbsences() throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // The app is initialized before clearData. Clearing any stored gesture makes the first
        // draw below set the pattern rather than verify it.
        com.garvira.comm.app.SPApplication.spInitApp(app);
        SPGestureControl.clearData(app);
        ActivityController<SPGestureActivity> setting = Robolectric.buildActivity(SPGestureActivity.class).setup();
        draw(setting.get().getWindow().getDecorView(), 0, 1, 2, 5);
        draw(setting.get().getWindow().getDecorView(), 0, 1, 2, 5);
        setting.pause().stop().destroy(); // the gesture is set and the screen goes

        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        try {
            // Uses a 1500 ms timeout. With false, no popup opens at the start.
            SPGestureControl.startVerify(host.get(), 1, 1500, false, result -> { });
            // An absence shorter than the timeout does not bring the popup up.
            host.pause().stop();
            host.restart().resume();
            // Foreground time does not count toward the timeout: the absence that follows is
            // brief, so the lock stays shut.
            Thread.sleep(1600); // in the foreground past the timeout
            host.pause().stop();
            host.restart().resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue(!SPGestureControl.isPopuping());

            final int[] closed = {-1};
            // With true, the popup opens at once. Drawing the set pattern closes it with 0.
            SPGestureControl.startVerify(host.get(), 1, 1500, true, result -> closed[0] = result);
            draw(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 0, 1, 2, 5);
            assertEquals(0, closed[0]);
            // A brief absence right after a successful verification does not reopen the popup.
            Thread.sleep(10);
            host.pause().stop();
            host.restart().resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue(!SPGestureControl.isPopuping());
        } finally {
            // Stopping, closing and idling let the dismissal run, so the static lock state is
            // clean even when an assertion failed.
            SPGestureControl.stopVerify();
            SPGestureControl.closePopup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
