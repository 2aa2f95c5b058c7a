/*
 * Drives the app under Robolectric from launch to a chosen screen and prints what happened. The
 * one test launches MainActivity with an intent built from system properties. It steps the paused
 * looper until the main view shows, answering the privacy dialog once on the way. Then it runs the
 * '|'-separated actions, each first expanded for SMS codes and then dispatched by its verb. Bridge
 * calls wait in a static pending map keyed by callback name, and answers() scans the launcher's
 * callbacks after every action, so late answers still print. The view tree and a PNG of the screen
 * come last.
 */
package com.elleno.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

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
 *                   "ajwx group.method JSON", "open PageName [Activity]", "click idName|text",
 *                   "type idName=text", "back", "wait ms",
 *                   "grant PERMISSION,PERMISSION" (the user allows them on the system's dialog);
 *                   "{sms:ADDRESS}" in an action is the last SMS code sent to ADDRESS
 *   start.png       the PNG file (default target/start.png)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Launcher supplies the stub server, the current activity in main, and the scripts and
        // callbacks the pages received; everything below reads them.
        final Launcher l = new Launcher();
        l.destroyFinished = true; // the whole host: finished activities go, the one beneath resumes
        System.out.println("[start] app server " + l.server.baseUrl() + ", mqtt " + com.elleno.stub.StubServers.mqttUrl());
        l.launch(Launcher.intent(System.getProperty("start.action"), System.getProperty("start.data"),
                System.getProperty("start.extras")));
        // Any value other than "refuse", an unset property included, agrees.
        boolean agree = !"refuse".equals(System.getProperty("start.consent"));
        long timeout = Long.getLong("start.timeout", 60000L);
        // The deadline is fixed once; each pass steps the launcher by 50 and checks again, so the
        // loop ends on the main view or on the deadline, whichever comes first.
        long end = System.currentTimeMillis() + timeout;
        // Keeps the dialog from being pressed a second time if it is still shown on the next pass.
        boolean consented = false;
        while (System.currentTimeMillis() < end && !mainShown(l)) {
            l.step(50);
            // The cheap null check on the dialog comes first, so the tree is rendered only while
            // some dialog is up.
            if (!consented && Launcher.dialog() != null && isPrivacy(l)) {
                System.out.println("[start] consent dialog: " + (agree ? "agree" : "refuse"));
                System.out.println(l.tree());
                l.pressDialog(agree ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
                consented = true;
                // After a refusal nothing is left to wait for; if the activity is finishing,
                // mainShown reports it as shown.
                if (!agree) break;
            }
        }
        System.out.println("[start] main view " + (mainShown(l) ? "shown" : "not shown") + "; server calls: " + l.server.log);
        String actions = System.getProperty("start.do");
        // The '|' is escaped because split takes a regex, where a bare '|' would match the empty
        // string between every character.
        if (actions != null) for (String a : actions.split("\\|")) {
            // Marks how many scripts existed before this action, so only the scripts it caused are
            // printed.
            int seen = l.scripts.size();
            run(l, sms(a.trim()));
            // what the app handed to its pages' scripts besides bridge answers (a field's entry, ...)
            for (String js : new ArrayList<>(l.scripts.subList(seen, l.scripts.size()))) {
                // Scripts carrying _webview_async_callback are bridge answers, which answers()
                // prints on its own.
                if (!js.contains("_webview_async_callback")) System.out.println("[start] page script: " + js);
            }
        }
        System.out.println("[start] view tree:\n" + l.tree());
        // A relative default path resolves against the JVM's working directory.
        File png = l.png(new File(System.getProperty("start.png", "target/start.png")));
        System.out.println("[start] png: " + png.getAbsolutePath());
    }

    /**
     * && binds tighter than ||, so three cases count: the activity is finishing, the content root
     * is BaseLayout, or content exists but no view with id startPageView is left. With a start
     * page still up and content that is not BaseLayout, this is false.
     */
    private static boolean mainShown(Launcher l) {
        return l.main.isFinishing() || l.content() != null && l.content().getClass().getName().equals("com.elleno.view.BaseLayout")
                || l.content() != null && l.main.findViewById(l.main.getResources().getIdentifier(
                "startPageView", "id", l.main.getPackageName())) == null;
    }

    /** "{sms:ADDRESS}": the last code the server stand-in sent to ADDRESS, read as the action runs (the user reading the SMS) */
    static String sms(String a) {
        // The group takes everything up to the first '}' as the address.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{sms:([^}]+)\\}").matcher(a);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // Looked up when the action runs, not when the property is read, so a code sent by an
            // earlier action in the same run is found.
            String code = com.elleno.stub.PagesEndpoints.AUTH_CODES.get(m.group(1));
            // An unknown address keeps the placeholder text; quoteReplacement stops '$' or '\' in
            // a code from being read as group references.
            m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(code != null ? code : m.group()));
        }
        return m.appendTail(out).toString();
    }

    private static boolean isPrivacy(Launcher l) {
        // Matches the title as it appears, in quotes, in the rendered tree.
        return l.tree().contains("\"隐私协议\"");
    }

    private static void run(Launcher l, String a) throws Exception {
        // An empty action comes from "||" or a trailing '|' once trimmed.
        if (a.isEmpty()) return;
        String verb = a.split(" ", 2)[0];
        // The verb is the first word and the arg is the rest, trimmed: "wait 500" gives verb
        // "wait" and arg "500", while "back" gives arg "".
        String arg = a.length() > verb.length() ? a.substring(verb.length() + 1).trim() : "";
        switch (verb) {
            case "ajwx": {
                // The first word is group.method and the rest is the JSON; with no JSON the
                // handler gets null.
                String[] p = arg.split(" ", 2);
                ajwx(l, p[0], p.length > 1 ? p[1] : null);
                break;
            }
            case "grant":
                // the user allows the permissions on the system's dialog
                System.out.println("[start] grant " + arg + " -> " + l.grant(arg.split(",")) + " request(s) answered");
                break;
            case "open": {
                // a native page opens by name in an activity, as the app's own FixUtil.openPage asks
                // ("key" + "intent"; without "intent" the bridge opens a web layer of that url);
                // "open Name Activity" picks another activity than AuxiActivity
                String[] p = arg.split(" ");
                String r = l.ajwx("open", "{\"url\":\"auxi://" + p[0] + "\",\"intent\":\""
                        + (p.length > 1 ? p[1] : "AuxiActivity") + "\"}", 5000);
                // Gives the opened page time to come up before the next action looks for views.
                l.step(200);
                System.out.println("[start] open " + arg + " -> " + r);
                break;
            }
            case "click": {
                // by id name, else the row or button showing the text; a view that takes no click
                // (a hold-to-talk button) gets the touch of a tap, down and up
                // (or the item of a popup menu)
                View v = l.byId(arg) != null ? l.byId(arg) : shown(l, arg);
                // The view is found by id first, then by text. It must pass tappable(), and the
                // touch tap is tried only when performClick returns false. With no view found, the
                // text is taken as a popup menu item.
                boolean r = v != null ? l.tappable(v) && (v.performClick() || tap(l, v)) : l.menu(arg);
                l.step(20);
                System.out.println("[start] click " + arg + " -> " + r);
                break;
            }
            case "type": {
                // The split is at the first '=', so the text may itself contain '='; an arg
                // without '=' gives -1, and substring throws.
                int i = arg.indexOf('=');
                System.out.println("[start] type " + arg + " -> " + l.type(arg.substring(0, i), arg.substring(i + 1)));
                break;
            }
            case "back":
                l.back();
                System.out.println("[start] back");
                break;
            case "wait":
                // A condition that is never true makes until wait the whole time; a non-numeric
                // arg makes parseLong throw.
                l.until(() -> false, Long.parseLong(arg));
                break;
            default:
                System.out.println("[start] unknown action: " + a);
        }
        // Runs after every verb, so an answer that arrived during any action is printed once.
        answers(l);
    }

    /**
     * Numbers the callback names start1, start2, … for the whole run, so no two calls share a key.
     */
    private static int calls;
    /** the ajwx calls whose answer is still to come: callback name -> method */
    private static final Map<String, String> pending = new LinkedHashMap<>();

    /**
     * calls a bridge handler as the page script does and prints its answer; when the handler
     * opens a page for the user (the map picker, the dictation page, ...) the next actions go
     * there, and the answer is printed once it comes
     */
    private static void ajwx(Launcher l, String method, String json) throws Exception {
        // The bridge is looked up on the main web view, so the call fails when the current page
        // has none.
        WebView wv = l.mainWebView();
        if (wv == null) throw new IllegalStateException("no web view with the CoreView bridge");
        Object port = shadowOf(wv).getJavascriptInterface("CoreView");
        final String cb = "start" + (++calls);
        // The bridge object's class is reached only by reflection here; the callback goes in front
        // of the method as "cb@method", and the return value is kept as the synchronous answer.
        String direct = (String) port.getClass().getMethod("ajwx", String.class, String.class, boolean.class)
                .invoke(port, cb + "@" + method, json, false);
        // Registered before the wait, so answers() inside the wait can match the callback.
        pending.put(cb, method);
        // The current activity and dialog are captured to tell whether the handler opened
        // something for the user.
        final Activity page = l.main;
        final Dialog dialog = Launcher.dialog();
        // Waits up to 30000 for the answer, a different activity, or a different dialog, whichever
        // comes first.
        l.until(() -> {
            answers(l);
            return !pending.containsKey(cb) || l.main != page || Launcher.dialog() != dialog;
        }, 30000);
        // The answer already came, and answers() printed it.
        if (!pending.containsKey(cb)) return;
        // The call stays pending, so a later answers() prints its answer after the next actions
        // have run on the new page.
        if (l.main != page || Launcher.dialog() != dialog) {
            System.out.println("[start] ajwx " + method + ": " + (l.main != page ? l.main.getClass().getSimpleName()
                    : "a dialog") + " opened, its answer follows");
        } else {
            // Nothing came back asynchronously and nothing opened, so the direct return value is
            // reported as the answer.
            pending.remove(cb);
            System.out.println("[start] ajwx " + method + " -> " + direct);
        }
    }

    /** the nearest view that takes clicks above the topmost shown text, or null */
    private static View shown(Launcher l, String text) {
        View found = null;
        // The last shown match in traversal order wins; contentEquals compares the text's
        // characters, whatever CharSequence type holds them.
        for (View v : Launcher.find(l.main.getWindow().getDecorView(), TextView.class, new ArrayList<View>())) {
            if (v.isShown() && text.contentEquals(((TextView) v).getText())) found = v;
        }
        while (found != null && !found.hasOnClickListeners()) found = found.getParent() instanceof View ? (View) found.getParent() : null;
        return found;
    }

    /** a tap's touch on v: down, a moment, up; whether v took it */
    private static boolean tap(Launcher l, View v) {
        long t = SystemClock.uptimeMillis();
        // Both events share downTime t and touch point (1,1) in the view's own coordinates; only
        // the down event's result is returned.
        boolean taken = v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The pause between down and up lets a hold-to-talk handler see a press that lasts.
        l.step(100);
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        return taken;
    }

    /** prints the answers that came for pending ajwx calls */
    private static void answers(Launcher l) {
        // Callback entries look like "'start3',[1]": the key's length plus 3, for two quotes and a
        // comma, gives 6 + 3 = 9, and substring(9) is "[1]". The closing quote keeps start1 from
        // matching start12.
        for (String c : l.callbacks) {
            // The entry is removed through the iterator, so each answer prints only once even
            // though the whole callback list is scanned again on every call.
            for (Iterator<Map.Entry<String, String>> it = pending.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> e = it.next();
                if (!c.startsWith("'" + e.getKey() + "',")) continue;
                System.out.println("[start] ajwx " + e.getValue() + " -> " + c.substring(e.getKey().length() + 3));
                it.remove();
            }
        }
    }
}
