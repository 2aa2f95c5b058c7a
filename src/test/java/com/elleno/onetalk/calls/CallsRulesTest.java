/*
 * Checks the static call settings of RtcUtil: alert and extra options kept as bit flags, the
 * engine module names told to the server and the chosen module, the tab-separated joining list
 * built from a session's JSON, and the microphone gain in millibels. Every test writes the public
 * static fields directly and then reads them back through the getters, so the values one test
 * leaves behind stay in place for the tests that run after it.
 */
package com.elleno.onetalk.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elleno.onetalk.util.RtcUtil;
import com.elleno.rtc.third.RtcThird;
import com.elleno.util.JsonModal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules of the call controller the call pages rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallsRulesTest {

    @Test
    public void alertAndExtraSettingsAreBitsOfTheUsersPrefs() {
        // Starting from 3, clearing the vibrator bit leaves 1 (3 & ~2), so ring is bit 1 and
        // vibrator is bit 2 of RTC_ALERT.
        RtcUtil.RTC_ALERT = 3;
        RtcUtil.setAlertVibrator(false);
        assertTrue(RtcUtil.isAlertRing());
        assertFalse(RtcUtil.isAlertVibrator());
        assertEquals(1, RtcUtil.RTC_ALERT);

        // The setters OR their bits into the 1 already there: 1 | 2 | 16 gives 19, and the
        // starting bit 1 is what isKeepService still reads as true.
        RtcUtil.RTC_EXTRA = 1;
        RtcUtil.setAlertOffline(true);
        RtcUtil.setMixedNetwork(true);
        assertTrue(RtcUtil.isKeepService());
        assertEquals(1 | 2 | 16, RtcUtil.RTC_EXTRA);
        // the offline alert comes after the sixth failed reconnect, and only when it is on
        for (int i = 1; i < 6; i++) assertFalse(RtcUtil.isAlertOffline(6));
        // The same argument gives false five times and true on the sixth call, so the answer
        // depends on how many times it has been asked and not on the argument alone.
        assertTrue(RtcUtil.isAlertOffline(6));
        RtcUtil.setAlertOffline(false);
        assertFalse(RtcUtil.isAlertOffline(6));
    }

    @Test
    public void engineChoiceFallsBackToWebrtcWithoutTheEngine() {
        // The last class name cannot be loaded, so its check fails and its engine is left out of
        // the list below.
        RtcThird.check(RuntimeEnvironment.getApplication(), "com.elleno.onetalk.util.OneRtc",
                "com.elleno.trtc.TxRtc", "com.elleno.ecsdk.EcSdk", "com.elleno.missing.Engine");
        // the server is told the engines that passed their check, and the codec ability
        assertEquals("webrtc,onertc,trtc,huaweivc,h264", RtcUtil.getAllModules(true));
        // RTC_THIRD picks one engine by number; an engine that did not pass its check falls back
        // to webrtc instead of failing.
        RtcUtil.RTC_THIRD = 1;
        assertEquals("?onertc", RtcUtil.getRtcModule());
        RtcUtil.RTC_THIRD = 3; // xylink did not pass its check
        assertEquals("?webrtc", RtcUtil.getRtcModule());
        // Releases the engine that check loaded, so that static engine state does not carry into
        // later tests.
        RtcThird.release(RuntimeEnvironment.getApplication(), "com.elleno.onetalk.util.OneRtc");
    }

    @Test
    public void joiningListAndGainFollowTheSession() {
        // A single invite gives one name, id and subsid triple joined by tabs; a users array gives
        // one triple per user, all joined by tabs in array order.
        JsonModal init = new JsonModal("{\"inviter\":\"u1\",\"inviterName\":\"Ann\",\"subsid\":\"s1\"}");
        assertEquals("Ann\tu1\ts1", RtcUtil.getJoiningList(init));
        JsonModal group = new JsonModal("{\"users\":[{\"name\":\"Ann\",\"id\":\"u1\",\"subsid\":\"s1\"},{\"name\":\"Bo\",\"id\":\"u2\",\"subsid\":\"s2\"}]}");
        assertEquals("Ann\tu1\ts1\tBo\tu2\ts2", RtcUtil.getJoiningList(group));

        // Level 1 with gain 1 gives 0 mB; a gain of 2.0 is 20·log10(2) ≈ 6.02 dB, which is 602
        // millibels after truncation.
        RtcUtil.RTC_GAIN_LEVEL = 1;
        RtcUtil.initGainMB();
        assertEquals(0, RtcUtil.getGainMB());
        RtcUtil.RTC_GAIN = 2.0; // twice the amplitude: about 6 dB
        assertEquals(602, RtcUtil.getGainMB());
    }
}
