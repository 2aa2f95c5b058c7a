/*
 * Drives the incoming-call path end to end under Robolectric with a paused looper. The launcher
 * logs a user in, user.verify asks the system to start RtcService, and the test builds that
 * service from the recorded start intent. Once the service's worker is waiting, the user leaves
 * the main page and it is destroyed, and the service must then attach its own client to the
 * signalling stub. A second client invites the user, and the full-screen notification must carry
 * the invite's sid.
 */
package com.elleno.onetalk.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.pages.Started;
import com.elleno.onetalk.util.RtcService;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.start.EngineWebView;
import com.elleno.start.Launcher;
import com.elleno.stub.CallsEndpoints;
import com.elleno.stub.RtcPeerClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * From the start: user.verify starts RtcService; it waits while the app is in front. The user
 * leaves the app with back pressed twice: the main page parks the app and wakes the service, which
 * attaches to the signalling server with the user's token; a peer's invitation then reaches the
 * service as init and the user is told of the call by a full-screen notification.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class WakeUpFromStartTest {
    /**
     * Upper bound in milliseconds for each ajwx answer and each until poll.
     */
    private static final long T = 15000;

    @Test
    public void parkedAppIsWokenByAnInvitation() throws Exception {
        final Launcher l = new Launcher();
        Started.loggedIn(Started.atServers(Started.started(l)), "13900000501");
        assertNotNull(l.ajwx("user.verify", "{}", T));
        assertTrue(l.until(RtcUtil::isConnected, T));
        final String me = ((CoreInfo) ((CoreActivity) l.main).getSetting()).getUid();

        // the system creates the service user.verify asked for
        Intent start = shadowOf(Launcher.app()).getNextStartedService();
        // Started-service intents queue in order, so earlier ones are skipped until the one naming
        // RtcService; if none matches, start ends null and the next assert fails.
        while (start != null && !RtcService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(Launcher.app()).getNextStartedService();
        }
        assertNotNull("user.verify starts RtcService", start);
        // The recorded intent is replayed into a real instance: create, then onStartCommand with
        // flags 0 and start id 1.
        ServiceController<RtcService> service = Robolectric.buildService(RtcService.class, start).create().startCommand(0, 1);
        final java.util.List<String> log = CallsEndpoints.signal(l.server).log;
        // Attaches already logged are counted so the later wait needs a new one, which can only
        // come from the service's own client.
        final int attaches = java.util.Collections.frequency(log, "null attach");
        // the service's worker waits while the page is in front (the user leaves after that)
        assertTrue(l.until(() -> {
            // The worker and lock are read from RtcService's static fields by reflection; the user
            // leaves only once the worker is parked in WAITING, so the attach checked later
            // follows the wake-up.
            Thread worker = org.robolectric.util.ReflectionHelpers.getStaticField(RtcService.class, "thread");
            return org.robolectric.util.ReflectionHelpers.getStaticField(RtcService.class, "waitLock") != null
                    && worker != null && worker.getState() == Thread.State.WAITING;
        }, T));
        try {
            // the user leaves: back twice, the main page is finished and destroyed by the system
            l.back();
            l.back();
            assertTrue(l.main.isFinishing());
            l.controller.pause().stop().destroy();
            assertTrue(CoreActivity.isParked());
            // the service's own client attaches for the user, after the app's client is gone
            assertTrue(l.until(() -> java.util.Collections.frequency(log, "null attach") > attaches, T));

            RtcPeerClient caller = new RtcPeerClient("u-waker");
            l.server.store.users.put("u-waker", new JSONObject().put("uid", "u-waker").put("nickname", "Waker").put("regStatus", 1));
            caller.attach(CallsEndpoints.signal(l.server).url(),
                    l.server.store.issueToken("u-waker", new JSONObject()).getString("accessToken"));
            // The sid returned here must come back as extras.sid in the push carried by the alert.
            final String sid = caller.invite(me, true);
            NotificationManager nm = (NotificationManager) Launcher.app().getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(l.until(() -> !shadowOf(nm).getAllNotifications().isEmpty(), T));
            Notification n = shadowOf(nm).getAllNotifications().get(0);
            assertNotNull("a full-screen call alert", n.fullScreenIntent);
            Intent alert = shadowOf(n.fullScreenIntent).getSavedIntent();
            JSONObject push = new JSONObject(alert.getStringExtra("extra_push"));
            assertEquals(sid, push.getJSONObject("extras").getString("sid"));
            assertEquals("视频通话邀请：Waker", push.getString("content"));
            caller.close();
        } finally {
            // Runs even after a failed assert, so the service built above is torn down before the
            // next test.
            RtcService.check(false);
            service.destroy();
        }
    }
}
