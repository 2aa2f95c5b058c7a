// Stand-in for the Huawei conference terminal SDK (the client of an SMC conference server that the
// "huaweivc" engine slot, com.elleno.ecsdk.EcSdk, drives; served by no registry). It talks JSON
// over HTTP to the conference server it is given (POST http://SERVER:PORT/smc), joins a
// conference by its number and password, runs the conference commands there, and follows the
// members (asked again every half second while in the conference). Results come on the main
// thread.
package com.huawei.conference;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ConfTerminal {
    /**
     * result codes of the server: 2 unknown conference, 4 not in it, 5 wrong password, 6 wrong
     * account; -1 no server
     */
    public interface Listener {
        /** the conference number was joined (result 0) or refused */
        void onJoin(String number, int result);
        /** numbers that came into and went out of the conference; me: this terminal's entry, when it changed */
        void onMembers(List<String> came, List<String> went, JSONObject me);
        /** a command's result (0: done) with the members after it */
        void onCommand(String command, int result, JSONArray members);
        /** this terminal is out of the conference: it was ended, or the terminal was removed */
        void onLeft(String number);
    }

    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "conf-terminal");
        t.setDaemon(true);
        return t;
    });
    private String url, user, number;
    private volatile boolean joined;
    /** the other members in the conference, and this terminal's entry */
    private final Map<String, JSONObject> members = new LinkedHashMap<>();
    private String me;

    public ConfTerminal(Listener listener) {
        this.listener = listener;
    }

    private void tell(Runnable r) {
        if (listener != null) main.post(r);
    }

    /** work for the terminal's thread; none once it has left */
    private void run(Runnable r) {
        try {
            worker.execute(r);
        } catch (java.util.concurrent.RejectedExecutionException done) {
        }
    }

    /** one request to the conference server (op, and key-value pairs); null when it cannot be reached */
    private JSONObject ask(String op, Object... kv) {
        try {
            JSONObject m = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
            m.put("op", op).put("user", user).put("number", number);
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(m.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream is = c.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = is.read(buf)) > 0; ) bos.write(buf, 0, n);
            }
            return new JSONObject(bos.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    /** logs in at server:port as user and joins the conference number with its password */
    public void join(final String server, final int port, final String user, final String password,
                     final String number, final String confPassword) {
        run(() -> {
            this.url = "http://" + server + ":" + port + "/smc";
            this.user = user;
            this.number = number;
            JSONObject r = server != null && number != null ? ask("join", "password", password, "confPassword", confPassword) : null;
            final int result = r != null ? r.optInt("result") : -1;
            tell(() -> listener.onJoin(number, result));
            if (result != 0) return;
            joined = true;
            follow(r.optJSONArray("members"));
            worker.scheduleWithFixedDelay(this::poll, 500, 500, TimeUnit.MILLISECONDS);
        });
    }

    private void poll() {
        if (!joined) return;
        JSONObject r = ask("list");
        if (r == null) return;
        if (r.optInt("result") == 0) follow(r.optJSONArray("members"));
        else left();
    }

    /** tells the members that came and went since last time, and this terminal's changed entry */
    private void follow(JSONArray list) {
        final List<String> came = new ArrayList<>(), went = new ArrayList<>(members.keySet());
        JSONObject self = null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            String n = o.optString("number");
            if (n.equals(user)) { self = o; continue; }
            if (o.optInt("state") != 1) continue;
            if (!went.remove(n)) came.add(n);
            members.put(n, o);
        }
        for (String n : went) members.remove(n);
        final JSONObject changed = self != null && !self.toString().equals(me) ? self : null;
        if (changed != null) me = self.toString();
        if (!came.isEmpty() || !went.isEmpty() || changed != null) tell(() -> listener.onMembers(came, went, changed));
    }

    private void left() {
        if (!joined) return;
        joined = false;
        members.clear();
        tell(() -> listener.onLeft(number));
        worker.shutdown();
    }

    /**
     * a conference command: list, request_chairman, release_chairman, add_attendee (targets: the
     * numbers to call in), remove_attendee, mute_attendee, unmute_attendee (target: the member),
     * end_conf
     */
    public void command(final String command, final List<String> targets) {
        run(() -> {
            if (!joined) return;
            JSONObject r = ask(command, "targets", new JSONArray(targets));
            final int result = r != null ? r.optInt("result") : -1;
            final JSONArray list = r != null ? r.optJSONArray("members") : null;
            tell(() -> listener.onCommand(command, result, list));
            if (list != null) follow(list);
        });
    }

    /** leaves the conference; the terminal is done */
    public void leave() {
        run(() -> {
            if (joined) ask("leave");
            joined = false;
            worker.shutdown();
        });
    }
}
