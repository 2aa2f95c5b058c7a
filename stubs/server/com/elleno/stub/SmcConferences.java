// Stand-in for the Huawei SMC conference server that the conference terminal (stubs/java
// com.huawei.conference.ConfTerminal) talks to: POST /smc on the app server stand-in, JSON in and
// out. Its conferences are meetings this server holds: the one made for each huaweivc call
// (rtc.call?preferModule=huaweivc), the one made for each other huaweivc meeting when it starts (a
// group's, chat.find/GID/meeting) and the calendar's meetings (accessCode, pinCode). A terminal
// joins with its user's account (userId, userPswd), which the call data gives each user.
package com.elleno.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class SmcConferences {
    private static final Random random = new Random();
    /** the terminals' accounts: userId -> userPswd */
    private static final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** the chairman's commands */
    private static final List<String> CHAIRED = Arrays.asList("add_attendee", "remove_attendee", "mute_attendee",
            "unmute_attendee", "end_conf");

    static void install(final AppServer server) {
        server.on("/smc", call -> call.reply(handle(server, call.json())));
    }

    /**
     * the conference of a huaweivc call or meeting: its number and password, and where its server is
     * (smc), go in the call's extras as the terminals read them
     */
    static void open(AppServer server, JSONObject invite) throws Exception {
        open(server, invite, "77" + server.store.nextId(""), String.format("%04d", random.nextInt(10000)));
    }

    /** the same for the conference numbered code (a calendar meeting's: its accessCode and pinCode) */
    static synchronized void open(AppServer server, JSONObject invite, String code, String password) throws Exception {
        if (conference(server, code) == null) server.store.list("smc").add(new JSONObject().put("accessCode", code)
                .put("password", password).put("members", new JSONArray()));
        if (!invite.has("extras")) invite.put("extras", new JSONObject());
        invite.getJSONObject("extras").put("smc", "127.0.0.1:" + server.port()).put("accessCode", code).put("password", password);
    }

    /** extras as uid gets them: with uid's own account on the server (userId, userPswd), made at its first conference */
    static JSONObject account(JSONObject extras, String uid) throws Exception {
        String pswd = accounts.computeIfAbsent(uid, u -> String.format("%06d", random.nextInt(1000000)));
        return extras.put("userId", uid).put("userPswd", pswd);
    }

    /** the conference numbered code: a call's, or a calendar meeting's (held from its first join on) */
    private static JSONObject conference(AppServer server, String code) throws Exception {
        List<JSONObject> confs = server.store.list("smc");
        for (JSONObject c : confs) if (c.getString("accessCode").equals(code)) return c;
        for (JSONObject e : server.store.list("events")) {
            if (!code.equals(e.optString("accessCode"))) continue;
            JSONObject c = new JSONObject().put("accessCode", code).put("password", e.optString("pinCode"))
                    .put("members", new JSONArray());
            confs.add(c);
            return c;
        }
        return null;
    }

    private static JSONObject member(JSONArray members, String number) {
        for (int i = 0; i < members.length(); i++) {
            if (number.equals(members.optJSONObject(i).optString("number"))) return members.optJSONObject(i);
        }
        return null;
    }

    /**
     * op of the terminal numbered user in the conference number: join (with confPassword), list,
     * leave, request_chairman, release_chairman; the chairman's add_attendee, remove_attendee,
     * mute_attendee, unmute_attendee (targets: numbers), end_conf. result 0 with the members;
     * 1 refused (no chairman's right, or the chair is taken), 2 unknown conference, 3 unknown op,
     * 4 not a member, 5 wrong password, 6 unknown account or wrong account password.
     */
    private static synchronized JSONObject handle(AppServer server, JSONObject m) throws Exception {
        String op = m.optString("op"), user = m.optString("user");
        JSONObject conf = conference(server, m.optString("number"));
        if (conf == null) return new JSONObject().put("result", 2);
        JSONArray members = conf.getJSONArray("members");
        JSONObject me = member(members, user);
        int result = 0;
        if ("join".equals(op)) {
            if (!m.optString("password").equals(accounts.get(user))) return new JSONObject().put("result", 6);
            String password = conf.optString("password");
            if (!password.isEmpty() && !password.equals(m.optString("confPassword"))) return new JSONObject().put("result", 5);
            if (me == null) members.put(me = new JSONObject().put("number", user).put("userId", user).put("displayName", user)
                    .put("role", 0).put("isMute", 0));
            me.put("state", 1);
        } else if (me == null || me.optInt("state") != 1) {
            return new JSONObject().put("result", 4);
        } else if ("leave".equals(op)) {
            members.remove(index(members, me));
        } else if (op.endsWith("_chairman")) {
            boolean request = op.startsWith("request");
            JSONObject chair = null;
            for (int i = 0; i < members.length(); i++) if (members.optJSONObject(i).optInt("role") == 1) chair = members.optJSONObject(i);
            if (request ? chair != null : chair != me) result = 1;
            else me.put("role", request ? 1 : 0);
        } else if (!"list".equals(op) && !CHAIRED.contains(op)) {
            result = 3;
        } else if (!"list".equals(op)) {
            JSONArray targets = m.optJSONArray("targets");
            if (me.optInt("role") != 1) result = 1;
            else if ("end_conf".equals(op)) server.store.list("smc").remove(conf);
            else for (int i = 0; targets != null && i < targets.length(); i++) {
                String number = targets.optString(i);
                JSONObject t = member(members, number);
                if ("add_attendee".equals(op) && t == null) members.put(new JSONObject().put("number", number)
                        .put("userId", number).put("displayName", number).put("role", 0).put("isMute", 0).put("state", 0));
                else if (t == null) result = 4;
                else if ("remove_attendee".equals(op)) members.remove(index(members, t));
                else if (op.endsWith("mute_attendee")) t.put("isMute", op.startsWith("mute") ? 1 : 0);
            }
        }
        // a conference that is over (nobody in it, or ended) ends the sessions it carried
        boolean in = false;
        for (int i = 0; i < members.length(); i++) in |= members.optJSONObject(i).optInt("state") == 1;
        if (!in || !server.store.list("smc").contains(conf)) CallsEndpoints.signal(server).conferenceOver(conf.getString("accessCode"));
        // the members as the asker sees them
        JSONArray seen = new JSONArray(members.toString());
        for (int i = 0; i < seen.length(); i++) seen.getJSONObject(i).put("isSelf", user.equals(seen.getJSONObject(i).optString("number")) ? 1 : 0);
        return new JSONObject().put("result", result).put("members", seen);
    }

    private static int index(JSONArray a, JSONObject o) {
        for (int i = 0; i < a.length(); i++) if (a.opt(i) == o) return i;
        return -1;
    }
}
