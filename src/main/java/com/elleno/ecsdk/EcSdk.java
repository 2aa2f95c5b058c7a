/*
 * Runs conference calls through ConfTerminal for the page code and translates in both directions.
 * The page's calls (callSyn, callAck, callOut) become join, command and leave requests, and the
 * terminal's Listener callbacks become callWorker events such as onCallAck, onAddRemoteStream and
 * onCallStatus. State shared across instances is static: started, which isConnected reports, and
 * lastLogin, the server login of the last successful join. onCreate must run first, because
 * callSyn and the command path read the login and the page it stores.
 */
package com.elleno.ecsdk;

import android.content.Context;

import com.elleno.app.CoreActivity;
import com.elleno.rtc.third.RtcThird;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.huawei.conference.ConfTerminal;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The "huaweivc" engine slot (RtcThird, loaded by name): conference calls through a Huawei SMC
 * server, carried by the conference terminal. A call joins the conference its data names (the
 * number and password) on the server of the login data; a refused one ends as not joined
 * (onCallAck "*", reason 21), which the pages tell the user. The members that come and go, the
 * user's own mute and chair, and the conference commands' results are told to the page.
 */
public class EcSdk extends RtcThird implements ConfTerminal.Listener {
    /** the page's commands whose results are the statuses 1002 ... 1008, in this order */
    private static final List<String> COMMANDS = Arrays.asList("request_chairman", "release_chairman",
            "add_attendee", "remove_attendee", "mute_attendee", "unmute_attendee", "end_conf");
    /**
     * Parameter types of onCallAck's three String arguments, reused by every callWorker call to
     * it.
     */
    private static final Object[] ACK = { String.class, String.class, String.class };
    /**
     * Set by startRtc and cleared by closeRtc and releaseRtc; isConnected reports it, whether or
     * not a conference is joined.
     */
    private static boolean started;

    public static boolean checkRtc(Context cxt) {
        return true;
    }

    /** The pages start the engine once their view is loaded; it answers ready. */
    public static void startRtc(Context cxt) {
        started = true;
        // Reports readiness at once; no terminal work happens here.
        callWorker("onThirdReady", new Object[]{ boolean.class }, new Object[]{ Boolean.TRUE });
    }

    public static void closeRtc(Context cxt) {
        started = false;
    }

    /** released (the user logged out): the login goes too */
    public static void releaseRtc(Context cxt) {
        started = false;
        // Cleared so that a number dialled later cannot fall back to the previous user's server
        // login.
        lastLogin = null;
    }

    /** the login (server and account) of the last call that joined with one */
    private static JsonModal lastLogin;
    /**
     * login is the user data from onCreate; joining is the login of the join in flight, which
     * becomes lastLogin only if onJoin reports success.
     */
    private JsonModal login, joining;
    /** the other members in the conference */
    private int others;
    private CoreActivity main;
    /**
     * Created with this as listener, so the onJoin, onMembers, onCommand and onLeft callbacks
     * arrive on this instance.
     */
    private final ConfTerminal conf = new ConfTerminal(this);

    @Override
    public RtcThird onCreate(Object pageEvent, JsonModal user) {
        login = user;
        main = (CoreActivity) pageEvent;
        return this;
    }

    /** users: the conference ({accessNumber, confPassword}) or its number */
    @Override
    public void callSyn(Object users, String callSession) {
        super.callSyn(users, callSession);
        // An array or any other type is not taken as conference data. A plain String is then used
        // as the number; anything else gives a null number and no password.
        JsonModal call = users instanceof JsonModal && !((JsonModal) users).isArray() ? (JsonModal) users : null;
        String number = call != null ? call.optString("accessNumber") : users instanceof String ? (String) users : null;
        // a call that brings no login (a number dialled) takes the last one that joined: the engine stays logged in
        JsonModal config = login.optModal("config");
        // Precedence is the user's own config, then lastLogin, then the user data itself: with no
        // config and no earlier join, serverUrl and the rest are read from the user data directly.
        if (config == null) config = lastLogin != null ? lastLogin : login;
        // Remembered so that onJoin keeps exactly the login that produced a successful join.
        joining = config;
        conf.join(config.optString("serverUrl"), config.optInt("serverPort"), config.optString("userName"),
                config.optString("password"), number, call != null ? call.optString("confPassword") : null);
    }

    /** "cmd": a conference command (its members in the shared "payload"); a refusal or exit leaves */
    @Override
    public void callAck(String from, String callConfirm) {
        super.callAck(from, callConfirm);
        if (!"cmd".equals(from)) {
            // Any non-command ack with a non-null confirm leaves the conference; a null confirm is
            // ignored.
            if (callConfirm != null) conf.leave();
            return;
        }
        // The second argument is false for "list" and true for every other command; the payload
        // holds the command's target members.
        Object payload = main.getShared("payload", !"list".equals(callConfirm));
        List<String> targets = new ArrayList<>();
        // A missing or non-JsonModal payload leaves targets empty, and the command is still sent.
        for (int i = 0; payload instanceof JsonModal && i < ((JsonModal) payload).length(); i++) {
            targets.add(((JsonModal) payload).optString(i));
        }
        conf.command(callConfirm, targets);
    }

    @Override
    public void callOut(String from, String callCancel) {
        super.callOut(from, callCancel);
        // Leaves whatever the cancel reason; onDestroy also leaves, so teardown does not depend on
        // callOut having run.
        conf.leave();
    }

    @Override
    public void onDestroy() {
        conf.leave();
    }

    private static void status(int status, String value) {
        // Every status goes out through onCallStatus as an int code and a string value, which may
        // be null.
        callWorker("onCallStatus", new Object[]{ int.class, String.class }, new Object[]{ status, value });
    }

    @Override
    public void onJoin(String number, int result) {
        // Only a successful join (result 0) replaces lastLogin; a failure keeps the previous one.
        if (result == 0) lastLogin = joining;
        else Logger.t(TAG, "huaweivc conference " + number + " not joined: " + result, Logger.LEVEL_WARN);
        // A failure is reported with "*" as the number and reason "21", not with the terminal's
        // own result code.
        callWorker("onCallAck", ACK, result == 0 ? new Object[]{ number, null, null } : new Object[]{ "*", null, "21" });
    }

    @Override
    public void onMembers(List<String> came, List<String> went, JSONObject me) {
        for (String n : came) callWorker("onAddRemoteStream", new Object[]{ String.class }, new Object[]{ n });
        // the page's remote picture is the conference's: it goes when no other member is left
        others += came.size() - went.size();
        if (!went.isEmpty() && others == 0) callWorker("onRemoveRemoteStream", new Object[]{ String.class }, new Object[]{ went.get(0) });
        if (me != null) {
            // The user's own state is sent as status 3001 for mute and 3002 for role, each as the
            // string from the terminal's JSON.
            status(3001, me.optString("isMute"));
            status(3002, me.optString("role"));
        }
    }

    /** list: the members go in the shared "payload" for the status asked there (2003, 2004) or 1000 */
    @Override
    public void onCommand(String command, int result, JSONArray members) {
        // A "list" result without members falls through; "list" is not in COMMANDS, so nothing is
        // reported.
        if ("list".equals(command) && members != null) {
            // Read before it is overwritten: an Integer left there picks the status code, and
            // anything else gives 1000.
            Object mark = main.getShared("payload", true);
            // The member list replaces that value, so it is in "payload" when the status is
            // reported.
            main.setShared("payload", new JsonModal(members));
            status(mark instanceof Integer ? (Integer) mark : 1000, null);
        } else if (COMMANDS.contains(command)) {
            // The index in COMMANDS gives the code: add_attendee is index 2, so it is reported as
            // status 1004 with the result as text.
            status(1002 + COMMANDS.indexOf(command), String.valueOf(result));
        }
    }

    @Override
    public void onLeft(String number) {
        // Reported with a null second argument.
        callWorker("onCallOut", new Object[]{ String.class, String.class }, new Object[]{ number, null });
    }

    @Override
    public boolean isConnected() {
        // Reflects startRtc and closeRtc, not whether a conference is joined.
        return started;
    }
}
