package com.elleno.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.stub.AppServer;
import com.elleno.stub.StubServers;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs the app as a user does, under Robolectric: starts the stand-in servers, launches
 * MainActivity with an intent, lets the main looper and the worker threads run, and acts for the
 * parts the host lacks: the web engine (a page load finishes as soon as it is asked for, so the
 * WebViewClient's onPageStarted/onPageFinished run) and the user (consent, clicks, typing, back).
 * Used by the start command (StartApp) and by the tests.
 */
public class Launcher {
    /**
     * Kept as a name and loaded with Class.forName in launch.
     */
    public static final String MAIN_ACTIVITY = "com.elleno.onetalk.app.ydyj.MainActivity";

    public final AppServer server;
    /** the SSO servers (user.koal*), at the koal.gateway setting */
    public final standin.sso.SsoServer sso;
    public ActivityController<? extends Activity> controller;
    public Activity main;
    /**
     * For each web view, the URL whose load was last completed; the map is keyed by identity. It
     * is cleared whenever main changes, so the next step runs onPageStarted and onPageFinished
     * again for every web view that has a loaded URL.
     */
    private final Map<WebView, String> finished = new IdentityHashMap<>();
    /** what came back through _webview_async_callback, as "callback -> result" */
    public final List<String> callbacks = new ArrayList<>();
    /** every script the app evaluated in its web views, in order */
    public final List<String> scripts = new ArrayList<>();

    public Launcher() {
        // Recorded first, so closeLast reaches the newest launcher.
        last = this;
        server = StubServers.startAll();
        sso = standin.sso.SsoServer.shared();
        StubServers.pointApp(RuntimeEnvironment.getApplication());
        // a phone's public folders (Download, Pictures, DCIM, ...) lie in its external storage root
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** the launcher intent, plus data and extras ("k=v;k=v", a value "true"/"false" is a boolean) */
    public static Intent intent(String action, String data, String extras) {
        // With no action this is a launcher start: ACTION_MAIN with CATEGORY_LAUNCHER. A given
        // action is used without the category.
        Intent intent = new Intent(action != null ? action : Intent.ACTION_MAIN);
        if (action == null) intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClassName(app(), MAIN_ACTIVITY);
        if (data != null && !data.isEmpty()) intent.setData(Uri.parse(data));
        if (extras != null && !extras.isEmpty()) {
            // Example: "push=true;room=7" gives a boolean extra push=true and a string extra
            // room="7". A part with no '=' or an empty key (i <= 0) is skipped, and only the first
            // '=' splits, so "u=a=b" gives u="a=b".
            for (String kv : extras.split(";")) {
                int i = kv.indexOf('=');
                if (i <= 0) continue;
                String k = kv.substring(0, i), v = kv.substring(i + 1);
                if ("true".equals(v) || "false".equals(v)) intent.putExtra(k, Boolean.parseBoolean(v));
                else intent.putExtra(k, v);
            }
        }
        return intent;
    }

    @SuppressWarnings("unchecked")
    public Activity launch(Intent intent) throws Exception {
        // Statics are cleared before the activity is built, so its onCreate sees a new process.
        freshProcess();
        // The start.debug system property turns the app's debug log on.
        if (Boolean.getBoolean("start.debug")) com.elleno.util.Logger.IGNORE_DEBUG_LOG = false;
        Class<? extends Activity> clazz = (Class<? extends Activity>) Class.forName(MAIN_ACTIVITY);
        // setup() runs the activity through create, start and resume and makes it visible before
        // main is read.
        controller = Robolectric.buildActivity(clazz, intent).setup();
        main = controller.get();
        return main;
    }

    /**
     * Each start is a new process on a device; tests and runs in one JVM share the statics, so the
     * app's own release empties them first (CoreActivity.release, APP_FLAG 0).
     */
    public static void freshProcess() {
        CoreActivity.release();
        CoreActivity.setAppFlag(true);
        // the web views of an earlier run are gone with its process: their last scripts are not this run's callbacks
        EngineWebView.LOADING.clear();
        EngineWebView.SCRIPTS.clear();
        // nor its MQTT and signalling clients, which user.verify starts only when there are none
        com.elleno.mqtt.MqttUtil.release();
        com.elleno.onetalk.util.RtcUtil.release();
        // nor the roots its file provider keeps in a static cache (an earlier run's folders: the
        // files of this run would get file:// URIs)
        ((Map<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
        // nor its usage report (user.verify starts it only when stopped; a new process has no
        // foreground span open)
        com.elleno.onetalk.util.StateReport.close(null);
        // nor the map back end a login chose (user.verify sets the platform one)
        com.elleno.map.LocateClient.TYPE = com.elleno.map.LocateClient.TYPE_GD;
        ReflectionHelpers.setStaticField(com.elleno.onetalk.util.StateReport.class, "activeTime", 0L);
    }

    /** one step: the main looper for ms of clock time, the worker threads for ms of real time, page loads */
    public void step(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
        // The sleep first gives worker threads ms of real time; then the main looper clock moves
        // the same ms and runs what fell due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // Order: loads asked for during this interval finish in the same step, then new activities
        // start, then finished ones are destroyed. A second idle runs what those callbacks posted,
        // and scripts are collected last so none from this step are missed.
        finishPageLoads();
        followStartedActivities();
        if (destroyFinished) destroyFinishedActivities();
        shadowOf(Looper.getMainLooper()).idle();
        noteScripts();
    }

    /** the callbacks among all scripts evaluated since the last step (one step may run several) */
    private void noteScripts() {
        // Holding the list's lock across addAll, the loop and clear means a script added from
        // another thread cannot be lost between them.
        synchronized (EngineWebView.SCRIPTS) {
            scripts.addAll(EngineWebView.SCRIPTS);
            for (String js : EngineWebView.SCRIPTS) noteCallback(js);
            EngineWebView.SCRIPTS.clear();
        }
    }

    /**
     * the activities the app starts are launched (the host does not), the newest becomes main; the
     * app's own actions (named after its package) reach the activity whose filter has them, as the
     * system resolves them (other apps' intents are kept in started)
     */
    @SuppressWarnings("unchecked")
    public void followStartedActivities() {
        Intent next;
        // Takes every intent started since the last call, oldest first.
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            // An implicit intent whose action starts with the package name plus "." is resolved
            // through the package manager and made explicit. Any other implicit intent stays
            // without a component.
            ResolveInfo own = next.getComponent() == null && next.getAction() != null
                    && next.getAction().startsWith(app().getPackageName() + ".")
                    ? app().getPackageManager().resolveActivity(next, 0) : null;
            if (own != null) next.setClassName(app(), own.activityInfo.name);
            // Still implicit means no activity of this app takes it, so it is kept in started.
            if (next.getComponent() == null) {
                started.add(next);
                continue;
            }
            try {
                Class<?> c = Class.forName(next.getComponent().getClassName());
                // An explicit intent whose class is not an Activity is dropped.
                if (!Activity.class.isAssignableFrom(c)) continue;
                Started s = new Started();
                s.parent = main;
                ShadowActivity.IntentForResult forResult;
                // Consumes main's for-result records up to the one for this very intent object;
                // that one's request code is copied.
                while ((forResult = shadowOf(main).peekNextStartedActivityForResult()) != null) {
                    shadowOf(main).getNextStartedActivityForResult();
                    if (forResult.intent != next) continue;
                    s.requestCode = forResult.requestCode;
                    // the result goes to the activity that asked for it (Activity marks it)
                    if (s.requestCode >= 0) s.parent = asker(main);
                    break;
                }
                // A singleTask activity that is already running takes the intent, so no new
                // instance is built.
                if (toRunningCopy(c, next)) continue;
                if (destroyFinished) pause(main);
                s.controller = Robolectric.buildActivity((Class<? extends Activity>) c, next).setup();
                stack.add(s);
                main = s.controller.get();
                // The new top's web views have not had their loads finished yet.
                finished.clear();
            } catch (ClassNotFoundException e) {
                // A class that cannot be loaded is treated as another app's activity.
                started.add(next);
            }
        }
    }

    /**
     * an explicit intent for a singleTask activity (its manifest launchMode) already on the stack
     * goes to that copy, as Android does: the activities above it are finished and destroyed, and
     * it gets the intent (onNewIntent), comes to the top (main) and is resumed; false when there
     * is no such copy
     */
    private boolean toRunningCopy(Class<?> c, Intent next) {
        try {
            // Only LAUNCH_SINGLE_TASK reuses a copy; a missing manifest entry also means no reuse.
            if (app().getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode
                    != android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK) return false;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
        // Searches the stack from the top for a live instance of c; at -1 means none there, and
        // the launched root controller is checked next.
        int at = stack.size() - 1;
        while (at >= 0 && !isCopy(stack.get(at).controller.get(), c)) at--;
        if (at < 0 && (controller == null || !isCopy(controller.get(), c))) return false;
        // Everything above the copy is popped from the top down. Each popped activity gets
        // finished and paused, its result goes back to a live asker, and then it is destroyed.
        // When the copy is the root (at == -1), the whole stack is emptied.
        for (int i = stack.size() - 1; i > at; i--) {
            Started s = stack.remove(i);
            Activity a = s.controller.get();
            if (!a.isFinishing()) a.finish();
            if (a.isResumed()) s.controller.pause();
            if (s.requestCode >= 0 && !s.parent.isFinishing()) {
                shadowOf(s.parent).callOnActivityResult(s.requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
            s.controller.stop().destroy();
        }
        // The copy is paused if it is resumed, then gets onNewIntent, becomes main and is resumed,
        // as Android delivers a new intent.
        ActivityController<? extends Activity> copy = at >= 0 ? stack.get(at).controller : controller;
        if (copy.get().isResumed()) copy.pause();
        copy.newIntent(next);
        main = copy.get();
        finished.clear();
        ReflectionHelpers.setField(main, "mStartedActivity", false); // as ActivityThread does on resume
        copy.resume();
        return true;
    }

    private static boolean isCopy(Activity a, Class<?> c) {
        // Needs the exact class, not a subclass, and an activity that is neither finishing nor
        // destroyed.
        return a.getClass() == c && !a.isFinishing() && !a.isDestroyed();
    }

    /** an activity the launcher started for the app, with the one that started it */
    private static class Started {
        ActivityController<? extends Activity> controller;
        Activity parent;
        /**
         * -1 means the activity was not started for a result, so nothing is handed back when it
         * goes.
         */
        int requestCode = -1;
    }

    /**
     * The launched root (controller) is not in this list; entries are in start order, so the top
     * is last.
     */
    private final List<Started> stack = new ArrayList<>();

    /**
     * when set, the launcher keeps the activity stack as the system does (the start command sets
     * it): an activity another one covers is paused, and each step destroys the activities the app
     * finished (destroyFinishedActivities)
     */
    public boolean destroyFinished;

    /**
     * the activities the app finished are destroyed, as the system does; one started for a result
     * hands it to the activity that asked, and the activity below becomes main again and is resumed
     */
    public void destroyFinishedActivities() {
        boolean topGone = false;
        // Walks from the top down, so removing index i does not shift entries still to be visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Started s = stack.get(i);
            Activity a = s.controller.get();
            if (!a.isFinishing()) continue;
            stack.remove(i);
            if (a.isResumed()) s.controller.pause();
            // The result reaches the parent only while that parent is still alive, and it is
            // delivered before the finished activity is destroyed.
            if (s.requestCode >= 0 && !s.parent.isFinishing()) {
                shadowOf(s.parent).callOnActivityResult(s.requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
            s.controller.stop().destroy();
            topGone |= main == a;
        }
        if (topGone) {
            // When the stack is emptied, the launched root is below.
            ActivityController<? extends Activity> below = stack.isEmpty() ? controller : stack.get(stack.size() - 1).controller;
            main = below.get();
            finished.clear();
            // Only a live activity that is not already resumed is resumed again.
            if (!main.isFinishing() && !main.isResumed()) {
                ReflectionHelpers.setField(main, "mStartedActivity", false); // as ActivityThread does on resume
                below.resume();
            }
        }
    }

    private ActivityController<? extends Activity> controllerOf(Activity a) {
        // Answers null for an activity this launcher did not build.
        if (controller != null && controller.get() == a) return controller;
        for (Started s : stack) if (s.controller.get() == a) return s.controller;
        return null;
    }

    /** a resumed activity another one covers is paused */
    private void pause(Activity a) {
        ActivityController<? extends Activity> c = controllerOf(a);
        if (c != null && a.isResumed()) c.pause();
    }

    /** the live activity, from the top, that asked for a result (mStartedActivity), else top */
    private Activity asker(Activity top) {
        // Index -1 stands for the root controller. The flag is cleared on the activity found, so a
        // later lookup does not hand it a second result.
        for (int i = stack.size() - 1; i >= -1; i--) {
            Activity a = i >= 0 ? stack.get(i).controller.get() : controller != null ? controller.get() : null;
            if (a != null && !a.isFinishing() && Boolean.TRUE.equals(ReflectionHelpers.getField(a, "mStartedActivity"))) {
                ReflectionHelpers.setField(a, "mStartedActivity", false);
                return a;
            }
        }
        return top;
    }

    /** the newest launcher: the one the running test launched, which its @After closes */
    private static Launcher last;

    /**
     * The run ends as the app's process does when the user leaves: every activity still open is
     * finished and destroyed (a call or meeting page hangs up as it goes), and the main looper
     * runs until no call is bound. Tests call it in @After (closeLast), so that one that fails
     * also ends what it started.
     */
    public void close() throws Exception {
        // Top down, with -1 as the root. Activities that are already destroyed are skipped, so
        // calling close twice is harmless.
        for (int i = stack.size() - 1; i >= -1; i--) {
            ActivityController<? extends Activity> c = i >= 0 ? stack.get(i).controller : controller;
            if (c == null || c.get().isDestroyed()) continue;
            if (!c.get().isFinishing()) c.get().finish();
            if (c.get().isResumed()) c.pause();
            c.stop().destroy();
        }
        stack.clear();
        // Runs up to 5000 ms of steps for calls to end; until's result is not checked.
        until(() -> !com.elleno.onetalk.util.RtcUtil.isTalking() && !com.elleno.onetalk.util.RtcUtil.isTalkingAtThird(), 5000);
    }

    /** closes the newest launcher, if any (for a test's @After) */
    public static void closeLast() throws Exception {
        // last is cleared before close, so a close that throws is not tried again by a later
        // closeLast.
        Launcher l = last;
        last = null;
        if (l != null) l.close();
    }

    /** intents started for other apps (browser, settings, ...) */
    public final List<Intent> started = new ArrayList<>();

    /** steps until the condition holds or the timeout (ms) passes */
    public boolean until(Callable<Boolean> condition, long timeout) throws Exception {
        // counted in steps (each sleeps its real time): the clock a sandbox reads jumps when a
        // worker calls SystemClock.sleep
        for (long waited = 0; waited < timeout; waited += 50) {
            // One step per 50 ms of timeout, e.g. 5000 gives at most 100 steps. The condition is
            // checked after each step, and the result is false when the steps run out.
            step(50);
            if (Boolean.TRUE.equals(condition.call())) return true;
        }
        return false;
    }

    /** the dialog on top, or null */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it is still showing.
        return d != null && d.isShowing() ? d : null;
    }

    /** presses a button (DialogInterface.BUTTON_*) of the dialog on top */
    public boolean pressDialog(int which) throws Exception {
        Dialog d = dialog();
        if (d == null) return false;
        // Found by reflection, so any dialog class with getButton(int) works, such as AlertDialog.
        // Without that method getMethod throws.
        Method m = d.getClass().getMethod("getButton", int.class);
        View b = (View) m.invoke(d, which);
        if (b == null) return false;
        b.performClick();
        step(20);
        return true;
    }

    /** the content (first child of android.R.id.content) of the main activity */
    public View content() {
        ViewGroup root = main.findViewById(android.R.id.content);
        return root != null && root.getChildCount() > 0 ? root.getChildAt(0) : null;
    }

    // ---------------- the web engine ----------------

    private static List<View> rootViews(Activity main) {
        List<View> roots = new ArrayList<>();
        // The main window comes first, then every shown dialog's window, so lookups prefer the
        // activity over dialogs.
        if (main != null) roots.add(main.getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) roots.add(d.getWindow().getDecorView());
        }
        return roots;
    }

    public static List<View> find(View root, Class<?> type, List<View> out) {
        // Depth-first and pre-order; root itself is added when it matches.
        if (type.isInstance(root)) out.add(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) find(g.getChildAt(i), type, out);
        }
        return out;
    }

    /**
     * every page load asked for finishes: onPageStarted, onPageFinished (once per url), for the
     * web views in the windows and, with EngineWebView as shadow, also for the detached ones
     */
    public void finishPageLoads() {
        // An identity set, so a web view that is both in a window and in LOADING is handled once.
        java.util.Set<View> views = java.util.Collections.newSetFromMap(new IdentityHashMap<View, Boolean>());
        for (View root : rootViews(main)) views.addAll(find(root, WebView.class, new ArrayList<View>()));
        synchronized (EngineWebView.LOADING) {
            views.addAll(EngineWebView.LOADING.keySet());
        }
        for (View v : views) {
            WebView wv = (WebView) v;
            ShadowWebView sw = shadowOf(wv);
            // Uses the last loadUrl URL, else the base URL of the last loadDataWithBaseURL.
            String url = sw.getLastLoadedUrl();
            if (url == null && sw.getLastLoadDataWithBaseURL() != null) url = sw.getLastLoadDataWithBaseURL().baseUrl;
            // A view with no load, or whose URL was already finished, is skipped, so loading the
            // same URL again is not reported until finished is cleared.
            if (url == null || url.equals(finished.get(wv))) continue;
            finished.put(wv, url);
            WebViewClient client = sw.getWebViewClient();
            if (client != null) {
                // Started and finished run back to back with a null favicon, as an instant load.
                client.onPageStarted(wv, url, null);
                client.onPageFinished(wv, url);
            }
            String js = sw.getLastEvaluatedJavascript();
            if (js != null) noteCallback(js);
        }
    }

    private void noteCallback(String js) {
        // Example: "_webview_async_callback('cb1','ok')}" leaves "'cb1','ok')}" after the prefix.
        // Trimming one trailing '}' and then one ')' gives "'cb1','ok'". A result equal to the
        // last one recorded is not added again.
        int i = js.indexOf("_webview_async_callback(");
        if (i >= 0) {
            String c = js.substring(i + "_webview_async_callback(".length());
            if (c.endsWith("}")) c = c.substring(0, c.length() - 1);
            if (c.endsWith(")")) c = c.substring(0, c.length() - 1);
            if (callbacks.isEmpty() || !callbacks.get(callbacks.size() - 1).equals(c)) callbacks.add(c);
        }
    }

    /** the main web view: the first WebView with the "CoreView" bridge in the main window */
    public WebView mainWebView() {
        for (View v : find(main.getWindow().getDecorView(), WebView.class, new ArrayList<View>())) {
            // The main web view is the one the app registered the CoreView bridge on.
            if (shadowOf((WebView) v).getJavascriptInterface("CoreView") != null) return (WebView) v;
        }
        return null;
    }

    /**
     * Calls a bridge handler as the page script does: CoreView.ajwx("cb@group.method", json, false),
     * then waits for _webview_async_callback('cb', result) and returns result (or null).
     */
    public String ajwx(String method, String json, long timeout) throws Exception {
        WebView wv = mainWebView();
        if (wv == null) throw new IllegalStateException("no web view with the CoreView bridge");
        Object port = shadowOf(wv).getJavascriptInterface("CoreView");
        // The callback name comes from the count so far, e.g. cb3 when two callbacks are recorded.
        String cb = "cb" + (callbacks.size() + 1);
        Method m = port.getClass().getMethod("ajwx", String.class, String.class, boolean.class);
        // ajwx's direct return value is kept as the answer if no callback comes within timeout.
        String direct = (String) m.invoke(port, cb + "@" + method, json, false);
        for (long waited = 0; waited < timeout; waited += 50) {
            step(50);
            String js = shadowOf(wv).getLastEvaluatedJavascript();
            if (js != null) noteCallback(js);
            for (String c : callbacks) {
                // The entry must start with "'cb3',"; skipping cb.length() + 3 characters (two
                // quotes and the comma) leaves the result. For "'cb3','ok'" that gives "'ok'",
                // quotes kept.
                if (c.startsWith("'" + cb + "',")) return c.substring(cb.length() + 3);
            }
        }
        return direct;
    }

    // ---------------- the user ----------------

    public View byId(String idName) {
        // Looks up the app's own id first, then android's, and searches the main window and then
        // the dialogs.
        int id = main.getResources().getIdentifier(idName, "id", main.getPackageName());
        if (id == 0) id = main.getResources().getIdentifier(idName, "id", "android");
        for (View root : rootViews(main)) {
            View v = root.findViewById(id);
            if (v != null) return v;
        }
        return null;
    }

    /** taps the view as a user can: false when there is none, or it is not shown, disabled or 0 px once laid out */
    public boolean click(String idName) {
        View v = byId(idName);
        if (v == null || !tappable(v)) return false;
        boolean r = v.performClick();
        step(20);
        return r;
    }

    /** whether a user can tap v: it is shown, enabled, and not 0 px wide or high once laid out */
    public boolean tappable(View v) {
        // A pending layout gets a step first, so width and height reflect the measured size.
        if (v.isLayoutRequested()) step(20);
        return v.isShown() && v.isEnabled() && v.getWidth() > 0 && v.getHeight() > 0;
    }

    /** picks the item titled title of the popup menu shown last (a PopupMenu's list); whether there was one */
    public boolean menu(String title) {
        android.widget.PopupWindow w = shadowOf(app()).getLatestPopupWindow();
        if (w == null || !w.isShowing()) return false;
        for (View v : find(w.getContentView(), android.widget.ListView.class, new ArrayList<View>())) {
            android.widget.ListView list = (android.widget.ListView) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                // contentEquals compares the title's text whatever CharSequence type it is.
                if (item instanceof android.view.MenuItem && title.contentEquals(((android.view.MenuItem) item).getTitle())) {
                    boolean r = list.performItemClick(null, i, list.getAdapter().getItemId(i));
                    step(20);
                    return r;
                }
            }
        }
        return false;
    }

    public boolean type(String idName, String text) {
        View v = byId(idName);
        // A missing view or one that is not an EditText types nothing and answers false.
        if (!(v instanceof EditText)) return false;
        ((EditText) v).setText(text);
        step(20);
        return true;
    }

    public void back() {
        // Sends both the down and the up event to main, as the key press completes only with both.
        main.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        main.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        step(20);
    }

    /** the permission requests already answered (an activity keeps its last one) */
    private final Map<Object, Boolean> answered = new IdentityHashMap<>();

    /**
     * The user allows the permissions on the system's dialog: they are granted to the app, and each
     * activity whose request is waiting for the dialog gets its result (onRequestPermissionsResult
     * with the state of each permission it asked for). Answers how many requests got one.
     */
    public int grant(String... permissions) {
        // The permissions are granted to the app first, so the checkSelfPermission results below
        // report them as granted.
        shadowOf(app()).grantPermissions(permissions);
        int n = 0;
        for (int i = stack.size() - 1; i >= -1; i--) {
            Activity a = i >= 0 ? stack.get(i).controller.get() : controller != null ? controller.get() : null;
            ShadowActivity.PermissionsRequest request = a != null && !a.isDestroyed() ? shadowOf(a).getLastRequestedPermission() : null;
            // put returns the earlier value, so a request that was already answered is skipped;
            // each request gets at most one result across grants.
            if (request == null || answered.put(request, true) != null) continue;
            int[] results = new int[request.requestedPermissions.length];
            // Each state is read now, so a permission this call did not grant keeps its real
            // state.
            for (int k = 0; k < results.length; k++) results[k] = a.checkSelfPermission(request.requestedPermissions[k]);
            a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            n++;
        }
        step(20);
        return n;
    }

    // ---------------- output ----------------

    public String tree() {
        StringBuilder sb = new StringBuilder();
        for (View root : rootViews(main)) tree(root, 0, sb);
        return sb.toString();
    }

    private void tree(View v, int depth, StringBuilder sb) {
        // A GONE view and its subtree are left out; INVISIBLE ones are kept and marked.
        if (v.getVisibility() == View.GONE) return;
        // Two spaces per level of depth.
        for (int i = 0; i < depth; i++) sb.append("  ");
        sb.append(v.getClass().getName());
        if (v.getId() != View.NO_ID) {
            try {
                // An id that has no resource entry throws, and the numeric id is printed instead.
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Exception e) {
                sb.append(" #").append(v.getId());
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v instanceof WebView) {
            sb.append(" url=").append(shadowOf((WebView) v).getLastLoadedUrl());
        }
        if (v.getVisibility() == View.INVISIBLE) sb.append(" (invisible)");
        sb.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) tree(g.getChildAt(i), depth + 1, sb);
        }
    }

    /** draws the main window (and the dialog on top) into a PNG */
    public File png(File file) throws Exception {
        View root = main.getWindow().getDecorView();
        // At least 1 px each way, since Bitmap.createBitmap rejects a zero size.
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        root.draw(canvas);
        Dialog d = dialog();
        if (d != null && d.getWindow() != null) {
            View dv = d.getWindow().getDecorView();
            canvas.save();
            // The dialog is centred, e.g. an 800 px dialog on a 1080 px window is drawn at x =
            // 140.
            canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        // Creates the parent folders; whether they already existed is not checked.
        file.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return file;
    }
}
