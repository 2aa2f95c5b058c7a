/*
 * Checks XGPush once per phone brand under Robolectric. asPhone rewrites Build's brand fields and
 * clears XGPush's static state. startXG then runs with a Receiver that records the registration
 * callback. checkXG and getPushToken are read before and after the main looper idles. Every brand
 * needs its own asPhone call before startXG, because XGPush's statics carry over from one loop
 * pass to the next in the same JVM.
 */
package com.elleno.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The brand a phone reports picks the vendor push that XGPush starts, and the vendor's token
 * comes back as "vendor@token"; a brand without a vendor push reports 0.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XGPushTest {
    /**
     * Keeps the last code and content handed to toRegisterResult. The code starts at -1, so a
     * receiver that was never called can be told apart from one that got 0.
     */
    static class Receiver extends XGPush {
        int code = -1;
        Object content;

        @Override
        public void toRegisterResult(Context context, int code, Object content) {
            this.code = code;
            this.content = content;
        }
    }

    /**
     * BRAND and MANUFACTURER are set to the same value, so either field gives the same brand.
     * brandCode, started and pushToken are cleared so that the next startXG sees a phone that has
     * never started.
     */
    private static void asPhone(String brand) {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", brand);
        ReflectionHelpers.setStaticField(XGPush.class, "brandCode", -1);
        ReflectionHelpers.setStaticField(XGPush.class, "started", false);
        ReflectionHelpers.setStaticField(XGPush.class, "pushToken", null);
    }

    @Test
    public void brandPicksItsVendorPushAndToken() {
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        String[][] phones = {
                {"HUAWEI", "huawei@"}, {"Xiaomi", "xiaomi@"}, {"Meizu", "flyme@"},
                {"vivo", "vivo@"}, {"OPPO", "oppo@"}, {"realme", "oppo@"}, {"HONOR", "honor@"}};
        for (String[] phone : phones) {
            asPhone(phone[0]);
            Receiver receiver = new Receiver();
            // With brandCode reset, checkXG reports -1 before startXG has run.
            assertEquals(-1, XGPush.checkXG(main));
            XGPush.startXG(main.getApplication(), receiver);
            int code = XGPush.checkXG(main);
            // Runs the callbacks posted to the main looper, so a token that arrives later through
            // the receiver is in place before the asserts.
            ShadowLooper.idleMainLooper();
            if ("HONOR".equals(phone[0])) {
                // the Honor token comes back later, through the receiver
                assertEquals(1, code);
                assertEquals(1, receiver.code);
                assertTrue(String.valueOf(receiver.content), String.valueOf(receiver.content).startsWith("honor@"));
            } else {
                // Every brand in the table except HONOR reports 2 straight after startXG returns.
                assertEquals(phone[0], 2, code);
            }
            // The token needs the vendor prefix and at least one more character, e.g. "oppo@" plus
            // a token for realme.
            assertTrue(phone[0] + ": " + XGPush.getPushToken(), XGPush.getPushToken().startsWith(phone[1])
                    && XGPush.getPushToken().length() > phone[1].length());
        }

        // A brand that is not in the table gets code 0 and keeps no token.
        asPhone("ZTE");
        XGPush.startXG(main.getApplication(), new Receiver());
        assertEquals(0, XGPush.checkXG(main));
        assertNull(XGPush.getPushToken());
    }
}
