package com.elleno.start;

import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;

/**
 * The start command (its name keeps it out of the default test run):
 *
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.X=...]
 *
 * (surefire passes the command line's -Dstart.* on to the test JVM.)
 * System properties (see README.md, "The start command"):
 *   start.action, start.data, start.extras  the intent for MainActivity (extras "k=v;k=v")
 *   start.consent   agree (default) or refuse the privacy dialog
 *   start.timeout   ms to wait for the main view (default 60000)
 *   start.do        actions after the main view, separated by '|':
 *                   "ajwx group.method JSON", "open PageName [Activity]", "click idName",
 *                   "type idName=text", "back", "wait ms"
 *   start.png       the PNG file (default target/start.png)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        final Launcher l = new Launcher();
        l.destroyFinished = true; // the whole host: finished activities go, the one beneath resumes
        System.out.println("[start] app server " + l.server.baseUrl() + ", mqtt " + com.elleno.stub.StubServers.mqttUrl());
        l.launch(Launcher.intent(System.getProperty("start.action"), System.getProperty("start.data"),
                System.getProperty("start.extras")));
        boolean agree = !"refuse".equals(System.getProperty("start.consent"));
        long timeout = Long.getLong("start.timeout", 60000L);
        long end = System.currentTimeMillis() + timeout;
        boolean consented = false;
        while (System.currentTimeMillis() < end && !mainShown(l)) {
            l.step(50);
            if (!consented && Launcher.dialog() != null && isPrivacy(l)) {
                System.out.println("[start] consent dialog: " + (agree ? "agree" : "refuse"));
                System.out.println(l.tree());
                l.pressDialog(agree ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
                consented = true;
                if (!agree) break;
            }
        }
        System.out.println("[start] main view " + (mainShown(l) ? "shown" : "not shown") + "; server calls: " + l.server.log);
        String actions = System.getProperty("start.do");
        if (actions != null) for (String a : actions.split("\\|")) run(l, a.trim());
        System.out.println("[start] view tree:\n" + l.tree());
        File png = l.png(new File(System.getProperty("start.png", "target/start.png")));
        System.out.println("[start] png: " + png.getAbsolutePath());
    }

    private static boolean mainShown(Launcher l) {
        return l.main.isFinishing() || l.content() != null && l.content().getClass().getName().equals("com.elleno.view.BaseLayout")
                || l.content() != null && l.main.findViewById(l.main.getResources().getIdentifier(
                "startPageView", "id", l.main.getPackageName())) == null;
    }

    private static boolean isPrivacy(Launcher l) {
        return l.tree().contains("\"隐私协议\"");
    }

    private static void run(Launcher l, String a) throws Exception {
        if (a.isEmpty()) return;
        String verb = a.split(" ", 2)[0];
        String arg = a.length() > verb.length() ? a.substring(verb.length() + 1).trim() : "";
        switch (verb) {
            case "ajwx": {
                String[] p = arg.split(" ", 2);
                String r = l.ajwx(p[0], p.length > 1 ? p[1] : null, 30000);
                System.out.println("[start] ajwx " + p[0] + " -> " + r);
                break;
            }
            case "open": {
                // a native page opens by name in an activity, as the app's own FixUtil.openPage asks
                // ("key" + "intent"; without "intent" the bridge opens a web layer of that url);
                // "open Name Activity" picks another activity than AuxiActivity
                String[] p = arg.split(" ");
                String r = l.ajwx("open", "{\"url\":\"auxi://" + p[0] + "\",\"intent\":\""
                        + (p.length > 1 ? p[1] : "AuxiActivity") + "\"}", 5000);
                l.step(200);
                System.out.println("[start] open " + arg + " -> " + r);
                break;
            }
            case "click":
                System.out.println("[start] click " + arg + " -> " + l.click(arg));
                break;
            case "type": {
                int i = arg.indexOf('=');
                System.out.println("[start] type " + arg + " -> " + l.type(arg.substring(0, i), arg.substring(i + 1)));
                break;
            }
            case "back":
                l.back();
                System.out.println("[start] back");
                break;
            case "wait":
                l.until(() -> false, Long.parseLong(arg));
                break;
            default:
                System.out.println("[start] unknown action: " + a);
        }
    }
}
