// Part of the app server stand-in: the endpoints of part pages (see README.md):
// accounts (register, SMS/auth codes, password and SMS login, binding, topics), logged-in devices,
// units and departments with their members and join applications, notices, light apps, calendar
// events, and the cloud drive (entries, uploaded files, shares). Everything is kept in memory.
package com.elleno.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PagesEndpoints {
    /** the auth codes sent, by address (phone or e-mail): what the user reads from the SMS */
    public static final Map<String, String> AUTH_CODES = new ConcurrentHashMap<>();
    /** the captcha texts, by captcha id */
    public static final Map<String, String> CAPTCHAS = new ConcurrentHashMap<>();
    /** failed password logins by account; from 5 on the account is locked for a minute */
    private static final Map<String, Integer> FAILURES = new ConcurrentHashMap<>();
    private static final byte[] IV = {0x11, 0x0F, 0x00, 0x09, 0x05, 0x08, 0x08, 0x08};
    private static final Random RANDOM = new Random();

    public static void install(AppServer server) {
        AppServer.Store store = server.store;
        installAccount(server, store);
        installCorp(server, store);
        installNotice(server, store);
        installStorage(server, store);
        installSession(server, store);
        installPartners(server, store);
        installInvites(server, store);
    }

    // ---------------------------------------------------------------- accounts

    /** the registered user whose uid, mobile or e-mail is id, or null */
    static JSONObject findUser(AppServer.Store store, String id) {
        if (id == null) return null;
        for (JSONObject u : store.users.values()) {
            if (u.optInt("regStatus") > 0 && (id.equals(u.optString("uid")) || id.equals(u.optString("mobile", null))
                    || id.equals(u.optString("email", null)))) return u;
        }
        return null;
    }

    /** 0 when the code sent to address is given, else 1 */
    static int checkCode(String address, String code) {
        String sent = address != null ? AUTH_CODES.get(address) : null;
        return sent != null && sent.equals(code) ? 0 : 1;
    }

    /** the login digest: DESede of time[0,8) + user + time[8,) under the password's MD5 */
    static boolean checkDigest(String pswdMd5Base64, String user, String time, String digest) {
        try {
            byte[] key = new byte[24];
            byte[] md5 = Base64.getDecoder().decode(pswdMd5Base64);
            System.arraycopy(md5, 0, key, 0, md5.length);
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(IV));
            String secret = new String(cipher.doFinal(Base64.getDecoder().decode(digest)), StandardCharsets.UTF_8);
            return secret.equals(time.substring(0, 8) + user + time.substring(8));
        } catch (Exception e) {
            return false;
        }
    }

    /** the device of aid is now logged in as uid (notice.listDevice lists it) */
    static void loggedIn(AppServer.Store store, String aid, String uid) throws Exception {
        String did = aid != null ? store.apps.get(aid) : null;
        if (did != null) store.devices.get(did).put("loginUid", uid);
        clientAction(uid, "login");
    }

    /** u was made or changed: its modified advances (user.checkInfo and the app's cached profile go by it) */
    static JSONObject changed(JSONObject u) throws Exception {
        return u.put("modified", Math.max(System.currentTimeMillis(), u.optLong("modified") + 1));
    }

    static JSONObject publicUser(JSONObject u) throws Exception {
        JSONObject out = new JSONObject(u.toString());
        out.remove("pswd");
        return out;
    }

    private static void installAccount(AppServer server, AppServer.Store store) {
        // POST /api/user.authcode?svcCode=&authType=&address=&app=: a 6-digit code to the address
        server.on("user.authcode", call -> {
            String address = call.param("address");
            if (address == null || address.isEmpty()) {
                call.reply(1, new JSONObject().put("error", "address"));
                return;
            }
            AUTH_CODES.put(address, String.format(Locale.US, "%06d", RANDOM.nextInt(1000000)));
            call.reply(new JSONObject());
        });

        // GET /api/captcha: {captchaId, text}; a password login may then send captchaId/captchaCode
        server.on("captcha", call -> {
            String id = store.nextId("cap-");
            String text = String.format(Locale.US, "%04d", RANDOM.nextInt(10000));
            CAPTCHAS.put(id, text);
            call.reply(new JSONObject().put("captchaId", id).put("text", text));
        });

        // GET /api/user.check?idt=2&id=MOBILE: 1 when an account has it, 0 when it is free
        server.on("user.check", call -> call.reply(findUser(store, call.param("id")) != null ? 1 : 0, new JSONObject()));

        // user.account: a registration form {idt, id, pswd, authCode, nickname} (GET from the page
        // handler, POST from the native pages; with {platform, openid} the account is bound to that
        // WeChat user, 4 when it is bound already) registers; else GET gives the user, PUT the profile
        server.on("user.account", call -> {
            String uid = call.uid();
            if (uid == null) return;
            boolean form = call.param("id") != null && call.param("authCode") != null;
            if ("GET".equals(call.method) && !form) {
                JSONObject u = store.users.get(uid);
                JSONObject out = u != null ? publicUser(u) : new JSONObject().put("uid", uid);
                if (!out.has("regStatus")) out.put("regStatus", 0);
                JSONArray myOrgs = new JSONArray();
                for (JSONObject org : store.list("orgs")) {
                    if (org.isNull("parentId") && memberOf(store, org, uid)) {
                        myOrgs.put(new JSONObject().put("id", org.getString("id")).put("title", org.getString("title")));
                    }
                }
                out.put("attrs", new JSONObject().put("myOrgs", myOrgs));
                call.reply(out);
            } else if ("DELETE".equals(call.method)) {
                closeAccount(store, uid, call);
            } else if ("PUT".equals(call.method)) {
                JSONObject u = store.users.get(uid);
                JSONObject upd = call.json();
                for (Iterator<String> it = upd.keys(); it.hasNext(); ) {
                    String k = it.next();
                    // the app sends {desc} and keeps it as description; a realName it shows as the nickname
                    u.put("desc".equals(k) ? "description" : k, upd.get(k));
                    if ("realName".equals(k)) u.put("nickname", upd.get(k));
                }
                changed(u);
                call.reply(new JSONObject());
            } else {
                String id = call.param("id");
                String pswd = call.param("pswd");
                String platform = call.param("platform"), openid = call.param("openid");
                int idt = Integer.parseInt(call.param("idt") != null ? call.param("idt") : "2");
                if (id == null || id.isEmpty() || (idt == 2 && !id.matches("1\\d{10}"))) {
                    call.reply(5, new JSONObject());
                } else if (findUser(store, id) != null || platform != null && (openid == null || boundUser(store, platform, openid) != null)) {
                    call.reply(4, new JSONObject());
                } else if (checkCode(id, call.param("authCode")) != 0) {
                    call.reply(1, new JSONObject());
                } else if (pswd != null && pswd.isEmpty()) {
                    call.reply(3, new JSONObject());
                } else {
                    AUTH_CODES.remove(id);
                    String newUid = store.nextId("u");
                    JSONObject u = new JSONObject().put("uid", newUid).put("regStatus", 1)
                            .put(idt == 3 ? "email" : "mobile", id)
                            .put("nickname", call.param("nickname") != null ? call.param("nickname") : id);
                    if (pswd != null) u.put("pswd", pswd);
                    if (platform != null) u.put("platforms", new JSONObject().put(platform, openid));
                    store.users.put(newUid, changed(u));
                    JSONObject token = store.issueToken(newUid, call.aid(), new JSONObject().put("uid", newUid));
                    // the native pages (POST) sign the phone in with the new token; the page handler's form does not
                    if ("POST".equals(call.method)) loggedIn(store, call.aid(), newUid);
                    call.reply(new JSONObject().put("newToken", token));
                }
            }
        });

        // token grant "password": user (uid, mobile or e-mail), time, digest (see checkDigest)
        server.grants.put("password", call -> {
            String user = call.param("user");
            JSONObject u = findUser(store, user);
            if (call.param("captchaId") != null
                    && !String.valueOf(call.param("captchaCode")).equals(CAPTCHAS.remove(call.param("captchaId")))) {
                call.reply(11, new JSONObject());
                return;
            }
            int failures = FAILURES.getOrDefault(String.valueOf(user), 0);
            if (failures >= 5) {
                call.reply(10, new JSONObject().put("unblockTime", System.currentTimeMillis() + 60000));
                return;
            }
            if (u == null || !u.has("pswd") || call.param("time") == null
                    || !checkDigest(u.getString("pswd"), user, call.param("time"), String.valueOf(call.param("digest")))) {
                FAILURES.put(String.valueOf(user), failures + 1);
                call.reply(1, new JSONObject());
                return;
            }
            FAILURES.remove(user);
            loggedIn(store, call.param("aid"), u.getString("uid"));
            call.reply(store.issueToken(u.getString("uid"), call.param("aid"), new JSONObject().put("uid", u.getString("uid"))));
        });
        // token grant "sms": user = mobile, digest = the auth code sent to it
        server.grants.put("sms", call -> {
            JSONObject u = findUser(store, call.param("user"));
            if (u == null || checkCode(call.param("user"), call.param("digest")) != 0) {
                call.reply(1, new JSONObject());
                return;
            }
            AUTH_CODES.remove(call.param("user"));
            loggedIn(store, call.param("aid"), u.getString("uid"));
            call.reply(store.issueToken(u.getString("uid"), call.param("aid"), new JSONObject().put("uid", u.getString("uid"))));
        });

        // POST /api/user.forget?id=&authCode=&newPswd=: a new password by auth code
        server.on("user.forget", call -> {
            JSONObject u = findUser(store, call.param("id"));
            if (u == null) {
                call.reply(2, new JSONObject());
            } else if (checkCode(call.param("id"), call.param("authCode")) != 0) {
                call.reply(1, new JSONObject());
            } else {
                AUTH_CODES.remove(call.param("id"));
                u.put("pswd", call.param("newPswd"));
                call.reply(new JSONObject());
            }
        });

        // PUT /api/user.password?authType=0|1&authCode=&newPswd=: by the old password (0 or none) or code (1)
        server.on("user.password", call -> {
            String uid = call.uid();
            if (uid == null) return;
            JSONObject u = store.users.get(uid);
            boolean ok = !"1".equals(call.param("authType"))
                    ? String.valueOf(call.param("authCode")).equals(u.optString("pswd", null))
                    : checkCode(u.optString("mobile", null), call.param("authCode")) == 0;
            if (!ok) {
                call.reply(1, new JSONObject());
                return;
            }
            u.put("pswd", call.param("newPswd"));
            call.reply(new JSONObject());
        });

        // GET /api/user.pwd.status: 0 when the account has a password, 1 when not
        server.on("user.pwd.status", call -> {
            String uid = call.uid();
            if (uid == null) return;
            JSONObject u = store.users.get(uid);
            call.reply(u != null && u.has("pswd") ? 0 : 1, new JSONObject());
        });

        // PUT /api/user.bind?idt=2|3&id=&authCode=: bind a phone (2) or e-mail (3); DELETE unbinds
        server.on("user.bind", call -> {
            String uid = call.uid();
            if (uid == null) return;
            JSONObject u = store.users.get(uid);
            if ("4".equals(call.param("idt"))) {
                bindPlatform(store, u, call);
                return;
            }
            String key = "3".equals(call.param("idt")) ? "email" : "mobile";
            String id = call.param("id");
            if ("DELETE".equals(call.method)) {
                if (id == null || !id.equals(u.optString(key, null))) {
                    call.reply(2, new JSONObject());
                } else {
                    changed(u).remove(key);
                    call.reply(new JSONObject());
                }
                return;
            }
            JSONObject other = findUser(store, id);
            if (other != null && !other.getString("uid").equals(uid)) {
                call.reply(4, new JSONObject());
            } else if (checkCode(id, call.param("authCode")) != 0) {
                call.reply(1, new JSONObject());
            } else {
                AUTH_CODES.remove(id);
                changed(u).put(key, id);
                call.reply(new JSONObject());
            }
        });

        // GET /api/user.party?idt=2|3: the accounts of that type bound to the user {id: [{idt, id,
        // flag (1: the work number user.type marked)}]}
        server.on("user.party", call -> {
            String uid = call.uid();
            if (uid == null) return;
            JSONObject u = store.users.get(uid);
            if ("4".equals(call.param("idt"))) {
                call.reply(platformIds(u, call.param("platform")));
                return;
            }
            JSONArray out = new JSONArray();
            String[][] kinds = {{"2", "mobile"}, {"3", "email"}};
            for (String[] k : kinds) {
                if (!u.has(k[1]) || call.param("idt") != null && !k[0].equals(call.param("idt"))) continue;
                out.put(new JSONObject().put("idt", Integer.parseInt(k[0])).put("id", u.getString(k[1]))
                        .put("flag", (u.getString(k[1]) + ":1").equals(u.optString("type_" + k[0])) ? 1 : 0));
            }
            call.reply(new JSONObject().put("id", out));
        });

        // POST /api/user.avatar (the picture): the user's avatar, served from then on where the app
        // reads avatars (the cdnUrl's /imgs/avatar/h|m/UID.png); {avatarModified}
        server.on("user.avatar", call -> {
            String uid = call.uid();
            if (uid == null) return;
            byte[] picture = call.raw;
            if (picture == null) {
                call.reply(1, new JSONObject());
                return;
            }
            long modified = System.currentTimeMillis();
            changed(store.users.get(uid)).put("avatarType", 1).put("avatarModified", modified);
            for (String size : new String[]{"h", "m"}) {
                server.on("/imgs/avatar/" + size + "/" + uid + ".png", get -> {
                    get.replied = true;
                    get.exchange.sendResponseHeaders(200, picture.length);
                    get.exchange.getResponseBody().write(picture);
                    get.exchange.getResponseBody().close();
                });
            }
            call.reply(new JSONObject().put("avatarModified", modified));
        });

        // PUT /api/user.type/IDT/ID/FLAG: mark a bound account (e.g. the work number)
        server.on("user.type", call -> {
            String uid = call.uid();
            if (uid == null) return;
            changed(store.users.get(uid)).put("type_" + call.args.get(0), call.args.get(1) + ":" + call.args.get(2));
            call.reply(new JSONObject());
        });

        // GET /api/user.topic: the user's topics [{id, title, fixed}]; PUT ?topicIds=a,b saves them
        server.on("user.topic", call -> {
            String uid = call.uid();
            if (uid == null) return;
            JSONObject u = store.users.get(uid);
            if ("PUT".equals(call.method)) {
                JSONArray chosen = new JSONArray();
                String ids = call.param("topicIds");
                for (String id : ids == null || ids.isEmpty() ? new String[0] : ids.split(",")) {
                    JSONObject t = topic(store, id);
                    if (t == null) {
                        call.reply(2, new JSONObject());
                        return;
                    }
                    chosen.put(t);
                }
                changed(u).put("topics", chosen);
                call.reply(new JSONObject());
            } else {
                call.reply(u != null && u.has("topics") ? u.getJSONArray("topics") : new JSONArray());
            }
        });

        // POST /api/report.loc?lat=&lng=: the user's last location
        server.on("report.loc", call -> {
            String uid = call.uid();
            if (uid == null) return;
            store.list("locations").add(new JSONObject().put("uid", uid).put("lat", call.param("lat")).put("lng", call.param("lng")));
            call.reply(new JSONObject());
        });
    }

    static JSONObject topic(AppServer.Store store, String id) {
        for (JSONObject t : topics(store)) if (t.optString("id").equals(id)) return t;
        return null;
    }

    /** the news topics on offer; "RE" is fixed */
    static List<JSONObject> topics(AppServer.Store store) {
        List<JSONObject> list = store.list("topics");
        synchronized (list) {
            if (list.isEmpty()) {
                String[][] seed = {{"RE", "推荐"}, {"LO", "本地"}, {"PO", "政策"}, {"TE", "科技"}, {"HE", "健康"}};
                for (String[] s : seed) {
                    try {
                        list.add(new JSONObject().put("id", s[0]).put("title", s[1]).put("fixed", "RE".equals(s[0])));
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- units and departments

    public static JSONObject org(AppServer.Store store, String id) {
        for (JSONObject o : store.list("orgs")) if (o.optString("id").equals(id)) return o;
        return null;
    }

    static JSONObject root(AppServer.Store store, JSONObject org) {
        while (org != null && !org.isNull("parentId")) org = org(store, org.optString("parentId"));
        return org;
    }

    static boolean memberOf(AppServer.Store store, JSONObject unit, String uid) {
        for (JSONObject o : store.list("orgs")) {
            if (root(store, o) == unit && o.optJSONObject("members").has(uid)) return true;
        }
        return false;
    }

    /** the unit's admin, or a member of it stored with isAdmin true (the member page's admin switch) */
    static boolean adminOf(AppServer.Store store, JSONObject unit, String uid) {
        if (uid.equals(unit.optString("admin"))) return true;
        for (JSONObject o : store.list("orgs")) {
            JSONObject m = o.optJSONObject("members").optJSONObject(uid);
            if (root(store, o) == unit && m != null && m.optBoolean("isAdmin")) return true;
        }
        return false;
    }

    static List<JSONObject> children(AppServer.Store store, String id) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : store.list("orgs")) if (id.equals(o.optString("parentId", null))) out.add(o);
        out.sort(Comparator.comparingInt(o -> o.optInt("showOrder")));
        return out;
    }

    /** one page of the directory: the org with its departments and members */
    static JSONObject page(AppServer.Store store, JSONObject org) throws Exception {
        JSONObject out = new JSONObject().put("orgId", org.getString("id")).put("orgTitle", org.getString("title"));
        JSONArray orgs = new JSONArray();
        for (JSONObject c : children(store, org.getString("id"))) {
            orgs.put(new JSONObject().put("orgId", c.getString("id")).put("orgTitle", c.getString("title"))
                    .put("showOrder", c.optInt("showOrder")).put("subOrgNum", children(store, c.getString("id")).size())
                    .put("personNum", c.getJSONObject("members").length()));
        }
        List<JSONObject> persons = new ArrayList<>();
        JSONObject members = org.getJSONObject("members");
        for (Iterator<String> it = members.keys(); it.hasNext(); ) {
            String uid = it.next();
            JSONObject m = members.getJSONObject(uid);
            JSONObject u = store.users.get(uid);
            persons.add(new JSONObject().put("uid", uid).put("orgId", org.getString("id")).put("orgTitle", org.getString("title"))
                    .put("nickname", m.optString("nickname", u != null ? u.optString("nickname") : uid))
                    .put("jobTitle", m.optString("jobTitle")).put("mobile", u != null ? u.optString("mobile") : "")
                    .put("adminFlag", adminOf(store, root(store, org), uid) ? 1 : 0)
                    .put("showOrder", m.optInt("showOrder")));
        }
        persons.sort(Comparator.comparingInt(p -> p.optInt("showOrder")));
        return out.put("orgs", orgs).put("persons", new JSONArray(persons)).put("total", orgs.length() + persons.size());
    }

    /** a unit or department as contact.org lists it */
    static JSONObject node(AppServer.Store store, JSONObject o) throws Exception {
        return new JSONObject().put("orgId", o.getString("id")).put("orgTitle", o.getString("title"))
                .put("orgType", o.optInt("type")).putOpt("parentOrgId", o.isNull("parentId") ? null : o.getString("parentId"))
                .put("showOrder", o.optInt("showOrder")).put("subOrgNum", children(store, o.getString("id")).size())
                .put("personNum", o.getJSONObject("members").length()).put("status", 1);
    }

    /**
     * the unit AuxiDepEditPage sends a new unit's application to; its admins audit them (the
     * operator names them: a test puts the auditor as its "admin")
     */
    public static final String AUDITORS = "cn-auditor-group";

    private static void installCorp(AppServer server, AppServer.Store store) {
        try {
            store.list("orgs").add(new JSONObject().put("id", AUDITORS).put("title", "单位审核组").put("parentId", JSONObject.NULL)
                    .put("type", 0).put("govArea", "").put("members", new JSONObject()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // POST /api/corp.create?deptName=&parentOrgOrDeptId=&orgType=&govArea=&openFlag=&withChat=:
        // a unit (no parent, the caller is its admin and member) or a department of one; replies
        // {orgId, orgTitle}
        server.on("corp.create", call -> {
            String uid = call.uid();
            if (uid == null) return;
            String title = call.param("deptName");
            String parentId = call.param("parentOrgOrDeptId");
            JSONObject parent = parentId != null && !parentId.isEmpty() ? org(store, parentId) : null;
            if (title == null || title.trim().isEmpty()) {
                call.reply(1, new JSONObject().put("error", "title"));
                return;
            }
            if (parentId != null && !parentId.isEmpty() && parent == null) {
                call.reply(2, new JSONObject().put("error", "parent"));
                return;
            }
            String id = store.nextId(parent == null ? "org-" : "dep-");
            JSONObject org = new JSONObject().put("id", id).put("title", title.trim())
                    .put("parentId", parent == null ? JSONObject.NULL : parent.getString("id"))
                    .put("type", call.param("orgType") != null ? Integer.parseInt(call.param("orgType")) : 1)
                    .put("govArea", call.param("govArea") != null ? call.param("govArea") : "")
                    .put("showOrder", parent == null ? 0 : children(store, parentId).size() + 1)
                    .put("members", new JSONObject());
            for (String k : new String[]{"openFlag", "withChat"}) org.putOpt(k, call.param(k));
            if (parent == null) {
                org.put("admin", uid);
                org.getJSONObject("members").put(uid, new JSONObject());
            }
            store.list("orgs").add(org);
            call.reply(new JSONObject().put("orgId", id).put("orgTitle", org.getString("title")));
        });

        // /api/corp.modify/ID: PUT {deptName, withChat} renames, DELETE removes an empty department,
        // PUT /ID/order?deptIds=A,B,C orders the departments of ID
        server.on("corp.modify", call -> {
            if (call.uid() == null) return;
            JSONObject org = org(store, call.args.get(0));
            if (org == null) {
                call.reply(2, new JSONObject());
            } else if ("DELETE".equals(call.method)) {
                if (!children(store, org.getString("id")).isEmpty() || org.getJSONObject("members").length() > 0) {
                    call.reply(3, new JSONObject());
                } else {
                    store.list("orgs").remove(org);
                    call.reply(new JSONObject());
                }
            } else if (call.args.size() > 1 && "order".equals(call.args.get(1))) {
                String[] ids = String.valueOf(call.param("deptIds")).split(",");
                for (int i = 0; i < ids.length; i++) {
                    JSONObject dept = org(store, ids[i]);
                    if (dept != null && org.getString("id").equals(dept.optString("parentId"))) dept.put("showOrder", i + 1);
                }
                call.reply(new JSONObject());
            } else {
                JSONObject upd = call.json();
                if (upd.has("deptName")) org.put("title", upd.getString("deptName"));
                org.putOpt("withChat", upd.opt("withChat"));
                call.reply(new JSONObject());
            }
        });

        // /api/corp.member/ORG/UID: POST adds (UID may be a mobile with ?nickname=&jobTitle=,
        // which creates the account), PUT {nickname, jobTitle} edits, DELETE removes; PUT
        // /ORG/order?memberUids=A,B,C orders the members
        server.on("corp.member", call -> {
            if (call.uid() == null) return;
            JSONObject org = call.args.isEmpty() ? null : org(store, call.args.get(0));
            if (org == null || call.args.size() < 2) {
                call.reply(2, new JSONObject());
                return;
            }
            JSONObject members = org.getJSONObject("members");
            String who = call.args.get(1);
            if ("order".equals(who)) {
                String[] uids = String.valueOf(call.param("memberUids")).split(",");
                for (int i = 0; i < uids.length; i++) {
                    if (members.has(uids[i])) members.getJSONObject(uids[i]).put("showOrder", i + 1);
                }
                call.reply(new JSONObject());
                return;
            }
            JSONObject u = store.users.containsKey(who) ? store.users.get(who) : findUser(store, who);
            if ("POST".equals(call.method) && u == null && who.matches("1\\d{10}")) {
                String uid = store.nextId("u");
                u = new JSONObject().put("uid", uid).put("regStatus", 1).put("mobile", who)
                        .put("nickname", call.param("nickname") != null ? call.param("nickname") : who);
                store.users.put(uid, changed(u));
            }
            if (u == null) {
                call.reply(4, new JSONObject());
                return;
            }
            String uid = u.getString("uid");
            if ("DELETE".equals(call.method)) {
                members.remove(uid);
            } else if ("PUT".equals(call.method)) {
                JSONObject m = members.optJSONObject(uid);
                if (m == null) {
                    call.reply(4, new JSONObject());
                    return;
                }
                JSONObject upd = call.json();
                for (Iterator<String> it = upd.keys(); it.hasNext(); ) {
                    String k = it.next();
                    m.put(k, upd.get(k));
                }
            } else {
                JSONObject m = new JSONObject().put("showOrder", members.length() + 1);
                if (call.param("jobTitle") != null) m.put("jobTitle", call.param("jobTitle"));
                if (call.param("nickname") != null) m.put("nickname", call.param("nickname"));
                members.put(uid, m);
            }
            call.reply(new JSONObject());
        });

        // GET /api/corp.list: the caller's units, each as a directory page
        server.on("corp.list", call -> {
            String uid = call.uid();
            if (uid == null) return;
            JSONArray out = new JSONArray();
            for (JSONObject o : store.list("orgs")) {
                if (o.isNull("parentId") && memberOf(store, o, uid)) out.put(page(store, o));
            }
            call.reply(out);
        });

        // GET /api/corp.uri/ORG?...: one directory page
        server.on("corp.uri", call -> {
            if (call.uid() == null) return;
            JSONObject org = call.args.isEmpty() ? null : org(store, call.args.get(0));
            if (org == null) call.reply(2, "");
            else call.reply(page(store, org));
        });

        // GET /api/corp.depts/UID: the departments (and units) the user belongs to
        server.on("corp.depts", call -> {
            if (call.uid() == null) return;
            String who = call.args.isEmpty() ? "" : call.args.get(0);
            JSONArray out = new JSONArray();
            for (JSONObject o : store.list("orgs")) {
                if (o.getJSONObject("members").has(who)) {
                    out.put(new JSONObject().put("orgId", o.getString("id")).put("orgTitle", o.getString("title")));
                }
            }
            call.reply(out);
        });

        // GET /api/corp.searchOrg?keyword=&cursor=&count=&orgType=: units by title
        server.on("corp.searchOrg", call -> {
            if (call.uid() == null) return;
            String keyword = call.param("keyword") != null ? call.param("keyword") : "";
            int from = call.param("cursor") != null && !call.param("cursor").isEmpty() ? Integer.parseInt(call.param("cursor")) : 0;
            int count = call.param("count") != null ? Integer.parseInt(call.param("count")) : 20;
            List<JSONObject> hits = new ArrayList<>();
            for (JSONObject o : store.list("orgs")) {
                if (o.isNull("parentId") && o.getString("title").contains(keyword)
                        && (call.param("orgType") == null || String.valueOf(o.optInt("type")).equals(call.param("orgType")))) {
                    hits.add(o);
                }
            }
            JSONArray items = new JSONArray();
            for (int i = from; i < Math.min(hits.size(), from + count); i++) {
                JSONObject o = hits.get(i);
                items.put(new JSONObject().put("id", o.getString("id")).put("title", o.getString("title"))
                        .put("type", o.optInt("type")).put("govArea", o.optString("govArea")));
            }
            call.reply(new JSONObject().put("total", hits.size()).put("cursor", String.valueOf(from + items.length()))
                    .put("items", items));
        });

        // GET /api/corp.searchDep?orgId=&keyword=: a unit's departments by title
        server.on("corp.searchDep", call -> {
            if (call.uid() == null) return;
            String keyword = call.param("keyword") != null ? call.param("keyword") : "";
            JSONObject unit = org(store, String.valueOf(call.param("orgId")));
            JSONArray items = new JSONArray();
            for (JSONObject o : store.list("orgs")) {
                if (!o.isNull("parentId") && root(store, o) == unit && o.getString("title").contains(keyword)) {
                    items.put(new JSONObject().put("id", o.getString("id")).put("title", o.getString("title")));
                }
            }
            call.reply(new JSONObject().put("org", items).put("total", items.length()));
        });

        // GET /api/corp.search?keyword=: members of the caller's units by name or mobile
        server.on("corp.search", call -> {
            String uid = call.uid();
            if (uid == null) return;
            String keyword = call.param("keyword") != null ? call.param("keyword") : "";
            JSONArray per = new JSONArray();
            for (JSONObject o : store.list("orgs")) {
                if (!memberOf(store, root(store, o), uid)) continue;
                JSONArray persons = page(store, o).getJSONArray("persons");
                for (int i = 0; i < persons.length(); i++) {
                    JSONObject p = persons.getJSONObject(i);
                    if (p.optString("nickname").contains(keyword) || p.optString("mobile").contains(keyword)) per.put(p);
                }
            }
            call.reply(new JSONObject().put("per", per).put("total", per.length()));
        });

        // GET /api/contact.org?mode=1&orgOrDeptId=&depth=0|1: that unit or department (depth 0), or
        // it with its departments and members (depth 1); without orgOrDeptId the caller's units
        // with all their departments and members {org: [node], person: [{uid, nickname, orgId,
        // orgTitle, jobTitle, mobile, adminFlag, showOrder}]}
        server.on("contact.org", call -> {
            String uid = call.uid();
            if (uid == null) return;
            String id = call.param("orgOrDeptId");
            JSONObject at = id != null ? org(store, id) : null;
            if (id != null && at == null) {
                call.reply(2, new JSONObject());
                return;
            }
            boolean deep = !"0".equals(call.param("depth"));
            JSONArray org = new JSONArray(), person = new JSONArray();
            for (JSONObject o : store.list("orgs")) {
                if (at == null ? !memberOf(store, root(store, o), uid)
                        : o != at && !(deep && at.getString("id").equals(o.optString("parentId")))) continue;
                org.put(node(store, o));
                JSONArray persons = page(store, o).getJSONArray("persons");
                for (int i = 0; deep && (at == null || o == at) && i < persons.length(); i++) person.put(persons.get(i));
            }
            call.reply(new JSONObject().put("org", org).put("person", person));
        });

        // GET /api/contact.admin/ORG: {adminFlag: 1 when the caller is the admin of its unit}
        server.on("contact.admin", call -> {
            String uid = call.uid();
            if (uid == null) return;
            JSONObject unit = call.args.isEmpty() ? null : root(store, org(store, call.args.get(0)));
            if (unit == null) call.reply(2, new JSONObject());
            else call.reply(new JSONObject().put("adminFlag", adminOf(store, unit, uid) ? 1 : 0));
        });

        // GET /api/corp.searchAd?p=/省/市: the areas one level below p (the top without p) among the
        // units' areas (govArea), as paths ["/省/市/区"]
        server.on("corp.searchAd", call -> {
            if (call.uid() == null) return;
            String p = call.param("p") != null ? call.param("p") : "";
            java.util.Set<String> areas = new java.util.TreeSet<>();
            for (JSONObject o : store.list("orgs")) {
                String area = o.optString("govArea");
                int end = area.indexOf('/', p.length() + 1);
                if (area.startsWith(p + "/") && area.length() > p.length() + 1) areas.add(end < 0 ? area : area.substring(0, end));
            }
            call.reply(new JSONArray(areas));
        });

        // GET /api/corp.myorgs: the caller's units
        server.on("corp.myorgs", call -> {
            String uid = call.uid();
            if (uid == null) return;
            JSONArray out = new JSONArray();
            for (JSONObject o : store.list("orgs")) {
                if (o.isNull("parentId") && memberOf(store, o, uid)) {
                    out.put(new JSONObject().put("id", o.getString("id")).put("title", o.getString("title")));
                }
            }
            call.reply(new JSONObject().put("elements", out));
        });

        // /api/corp.appform/ORG/appform?name=&jobTitle=...: POST applies to join (1 no such unit,
        // 2 a member already, 3 an application waits; to AUDITORS for a new unit, with orgTitle,
        // orgType, govArea); GET /ORG/appforms?status=&query=&from=&count= lists; GET
        // /ORG/appform/UID reads one; PUT /ORG/appform/UID?status=2|3&reason= decides, by an admin
        // of ORG (3 else) while it waits (4 decided already): agreeing makes the applicant a member
        // of newOrgId if given, else of a new unit (orgTitle, orgType, govArea, the applicant its
        // admin) for AUDITORS, else of ORG
        server.on("corp.appform", call -> {
            String uid = call.uid();
            if (uid == null) return;
            JSONObject unit = call.args.isEmpty() ? null : org(store, call.args.get(0));
            if (unit == null || call.args.size() < 2) {
                call.reply("POST".equals(call.method) ? 1 : 2, new JSONObject());
                return;
            }
            List<JSONObject> forms = store.list("appforms");
            String what = call.args.get(1);
            if ("appforms".equals(what)) {
                int status = call.param("status") != null ? Integer.parseInt(call.param("status")) : 0;
                String query = call.param("query");
                int from = call.param("from") != null ? Integer.parseInt(call.param("from")) : 0;
                int count = call.param("count") != null ? Integer.parseInt(call.param("count")) : 20;
                List<JSONObject> hits = new ArrayList<>();
                for (JSONObject f : forms) {
                    if (f.getString("orgId").equals(unit.getString("id")) && (status == 0 || f.getInt("status") == status)
                            && (query == null || f.optString("name").contains(query))) hits.add(f);
                }
                JSONArray out = new JSONArray();
                for (int i = from; i < Math.min(hits.size(), from + count); i++) out.put(hits.get(i));
                call.reply(new JSONObject().put("elements", out));
                return;
            }
            String who = call.args.size() > 2 ? call.args.get(2) : uid;
            JSONObject form = null;
            for (JSONObject f : forms) {
                if (f.getString("orgId").equals(unit.getString("id")) && f.getString("uid").equals(who)) form = f;
            }
            if ("POST".equals(call.method)) {
                String name = call.param("name");
                if (name == null || name.trim().isEmpty()) {
                    call.reply(1, new JSONObject());
                    return;
                }
                boolean member = memberOf(store, unit, uid);
                if (member || form != null && form.getInt("status") == 1) {
                    call.reply(member ? 2 : 3, new JSONObject());
                    return;
                }
                if (form != null) forms.remove(form);
                String type = call.param("orgType");
                form = new JSONObject().put("uid", uid).put("orgId", unit.getString("id"))
                        .put("orgName", call.param("orgTitle") != null ? call.param("orgTitle") : unit.getString("title"))
                        .put("name", name.trim()).put("jobTitle", call.param("jobTitle") != null ? call.param("jobTitle") : "")
                        .put("orgType", type != null ? Integer.parseInt(type) : unit.optInt("type"))
                        .put("govArea", call.param("govArea") != null ? call.param("govArea") : unit.optString("govArea"))
                        .put("status", 1).put("createTime", System.currentTimeMillis());
                for (String k : new String[]{"deptId", "comment", "licFile", "certFile"}) {
                    if (call.param(k) != null) form.put(k, call.param(k));
                }
                forms.add(form);
                notify("加入申请", form.getString("name") + "申请加入「" + form.getString("orgName") + "」",
                        new JSONObject().put("orgId", unit.getString("id")).put("uid", uid), admins(store, unit));
                call.reply(new JSONObject());
            } else if (form == null) {
                call.reply(2, "GET".equals(call.method) ? "" : new JSONObject());
            } else if ("PUT".equals(call.method)) {
                int status = Integer.parseInt(call.param("status") != null ? call.param("status") : "0");
                boolean admin = adminOf(store, unit, uid);
                if (status != 2 && status != 3 || !admin || form.getInt("status") != 1) {
                    call.reply(status != 2 && status != 3 ? 1 : !admin ? 3 : 4, new JSONObject());
                    return;
                }
                form.put("status", status).put("auditTime", System.currentTimeMillis());
                if (call.param("reason") != null) form.put("reason", call.param("reason"));
                if (status == 2) {
                    JSONObject to = call.param("newOrgId") != null ? org(store, call.param("newOrgId")) : null;
                    if (to == null && AUDITORS.equals(unit.getString("id"))) {
                        String area = call.param("govArea") != null ? call.param("govArea") : form.optString("govArea");
                        int type = call.param("orgType") != null ? Integer.parseInt(call.param("orgType")) : 0;
                        to = new JSONObject().put("id", store.nextId("org-")).put("parentId", JSONObject.NULL)
                                .put("title", call.param("orgTitle") != null ? call.param("orgTitle") : form.getString("orgName"))
                                .put("type", type > 0 ? type : form.optInt("orgType")).put("govArea", area.startsWith("/") ? area : "/" + area)
                                .put("showOrder", 0).put("members", new JSONObject()).put("admin", form.getString("uid"));
                        store.list("orgs").add(to);
                    }
                    JSONObject dept = to == null && form.has("deptId") ? org(store, form.getString("deptId")) : null;
                    (to != null ? to : dept != null ? dept : unit).getJSONObject("members").put(form.getString("uid"),
                            new JSONObject().put("nickname", call.param("name") != null ? call.param("name") : form.getString("name"))
                                    .put("jobTitle", call.param("jobTitle") != null ? call.param("jobTitle") : form.optString("jobTitle")));
                }
                // the applicant hears the decision; once agreed its contacts reload (system 230)
                notify("申请结果", "您加入「" + form.getString("orgName") + "」的申请" + (status == 2 ? "已通过" : "未通过"),
                        new JSONObject().put("orgId", unit.getString("id")).put("status", status), java.util.Collections.singletonList(form.getString("uid")));
                if (status == 2) Pushes.send(Pushes.SYSTEM, null, new JSONObject().put("ctype", 230), form.getString("uid"));
                call.reply(new JSONObject());
            } else {
                call.reply(form);
            }
        });

        // GET /api/corp.myAppforms: the caller's own applications
        server.on("corp.myAppforms", call -> {
            String uid = call.uid();
            if (uid == null) return;
            JSONArray out = new JSONArray();
            for (JSONObject f : store.list("appforms")) if (f.getString("uid").equals(uid)) out.put(f);
            call.reply(new JSONObject().put("elements", out));
        });
    }

    // ---------------------------------------------------------------- notices, apps, events, devices

    private static void installNotice(AppServer server, AppServer.Store store) {
        // GET /api/notice.topics?from=&count=: {topic: [...]}
        server.on("notice.topics", call -> {
            if (call.uid() == null) return;
            int from = call.param("from") != null ? Integer.parseInt(call.param("from")) : 0;
            int count = call.param("count") != null ? Integer.parseInt(call.param("count")) : 20;
            List<JSONObject> all = topics(store);
            JSONArray out = new JSONArray();
            for (int i = from; i < Math.min(all.size(), from + count); i++) out.put(all.get(i));
            call.reply(new JSONObject().put("topic", out));
        });

        // GET /api/notice.list?badge=: the user's messages ({uid, id, mtype, title, content, created,
        // extras}) not fetched before, as {message: [...]}; the app's badge is kept (notice.badge)
        server.on("notice.list", call -> {
            String uid = call.uid();
            if (uid == null) return;
            if (call.param("badge") != null) store.users.get(uid).put("badge", Integer.parseInt(call.param("badge")));
            JSONArray out = new JSONArray();
            for (JSONObject m : store.list("messages")) {
                if (uid.equals(m.optString("uid")) && !m.optBoolean("fetched")) out.put(m.put("fetched", true));
            }
            call.reply(new JSONObject().put("message", out));
        });
        // PUT /api/notice.badge?badge=: keeps the app's badge, answers {badge}
        server.on("notice.badge", call -> {
            String uid = call.uid();
            if (uid == null) return;
            if (call.param("badge") != null) store.users.get(uid).put("badge", Integer.parseInt(call.param("badge")));
            call.reply(new JSONObject().put("badge", store.users.get(uid).optInt("badge")));
        });
        // PUT /api/notice.config?mtype=&pushFlag=: the user's setting for a kind of message;
        // GET notice.configs: the user's settings [{mtype, pushFlag}]
        server.on("notice.config", call -> {
            String uid = call.uid();
            if (uid == null) return;
            if (call.param("mtype") == null) {
                call.reply(1, new JSONObject());
                return;
            }
            JSONObject configs = store.users.get(uid).optJSONObject("noticeConfigs");
            if (configs == null) store.users.get(uid).put("noticeConfigs", configs = new JSONObject());
            JSONObject c = new JSONObject(call.query);
            c.put("mtype", Integer.parseInt(call.param("mtype")));
            if (c.has("pushFlag")) c.put("pushFlag", Integer.parseInt(c.getString("pushFlag")));
            configs.put(call.param("mtype"), c);
            call.reply(new JSONObject());
        });
        server.on("notice.configs", call -> {
            String uid = call.uid();
            if (uid == null) return;
            JSONObject configs = store.users.get(uid).optJSONObject("noticeConfigs");
            JSONArray out = new JSONArray();
            if (configs != null) for (Iterator<String> it = configs.keys(); it.hasNext(); ) out.put(configs.get(it.next()));
            call.reply(out);
        });
        // GET /api/notice.search?keyword=: the notices whose title has it, but those taken down (status 0)
        server.on("notice.search", call -> {
            if (call.uid() == null) return;
            String keyword = call.param("keyword") != null ? call.param("keyword") : "";
            JSONArray out = new JSONArray();
            for (JSONObject n : store.list("notices")) {
                if (n.optString("title").contains(keyword) && n.optInt("status", 1) != 0) out.put(n);
            }
            call.reply(new JSONObject().put("notice", out));
        });
        // GET /api/notice.entry/ID: one notice; PUT /api/notice.entry/ID?doctype= {title, created,
        // status, summary, location, tag_projects, tag_disaster, ch_news} changes it (the last five
        // are kept in its props, where a GET gives them)
        server.on("notice.entry", call -> {
            if (call.uid() == null) return;
            for (JSONObject n : store.list("notices")) {
                if (n.optString("id").equals(call.args.isEmpty() ? "" : call.args.get(0))) {
                    if ("PUT".equals(call.method)) {
                        JSONObject upd = call.json();
                        if (!n.has("props")) n.put("props", new JSONObject());
                        for (Iterator<String> it = upd.keys(); it.hasNext(); ) {
                            String k = it.next();
                            (k.matches("summary|location|tag_projects|tag_disaster|ch_news") ? n.getJSONObject("props") : n).put(k, upd.get(k));
                        }
                        call.reply(new JSONObject());
                    } else {
                        call.reply(n);
                    }
                    return;
                }
            }
            call.reply(2, "GET".equals(call.method) ? "" : new JSONObject());
        });
        // GET /api/perm/news: 0 when the user may manage the news (its 管理, 下架): an admin of a
        // unit it belongs to; 1 for others
        server.on("perm", call -> {
            String uid = call.uid();
            if (uid == null) return;
            boolean admin = false;
            for (JSONObject o : store.list("orgs")) {
                if (o.isNull("parentId") && memberOf(store, o, uid) && adminOf(store, o, uid)) admin = true;
            }
            call.reply(admin && call.args.contains("news") ? 0 : 1, new JSONObject());
        });

        // GET /api/notice.listDevice: the devices logged in as the user; DELETE
        // notice.exitDevice/AID logs one out (its tokens end)
        server.on("notice.listDevice", call -> {
            String uid = call.uid();
            if (uid == null) return;
            JSONArray out = new JSONArray();
            for (JSONObject dev : store.devices.values()) {
                if (uid.equals(dev.optString("loginUid", null))) {
                    out.put(new JSONObject().put("aid", dev.optString("aid")).put("brand", dev.optString("brand"))
                            .put("model", dev.optString("model")).put("did", dev.optString("did"))
                            .put("title", dev.optString("brand") + " " + dev.optString("model")).put("alias", dev.optString("model")));
                }
            }
            call.reply(new JSONObject().put("devices", out));
        });
        server.on("notice.exitDevice", call -> {
            String uid = call.uid();
            if (uid == null) return;
            String did = call.args.isEmpty() ? null : store.apps.get(call.args.get(0));
            if (did == null) {
                call.reply(2, new JSONObject());
                return;
            }
            JSONObject dev = store.devices.get(did);
            if (!uid.equals(dev.optString("loginUid", null))) {
                call.reply(2, new JSONObject());
                return;
            }
            dev.remove("loginUid");
            // the device's tokens of the user end (this phone's too), so its next call logs it out
            String aid = call.args.get(0);
            store.tokens.values().removeIf(t -> uid.equals(t.uid) && aid.equals(t.aid));
            store.refreshTokens.values().removeIf(t -> uid.equals(t.uid) && aid.equals(t.aid));
            clientAction(uid, "logout");
            call.reply(new JSONObject());
        });

        // GET /api/notice.apps: the light apps; notice.devAccounts / notice.devApps?accountId=
        server.on("notice.apps", call -> {
            if (call.uid() == null) return;
            call.reply(new JSONObject().put("app", new JSONArray(store.list("apps"))));
        });
        server.on("notice.devAccounts", call -> {
            if (call.uid() == null) return;
            call.reply(new JSONArray(store.list("devAccounts")));
        });
        server.on("notice.devApps", call -> {
            if (call.uid() == null) return;
            JSONArray out = new JSONArray();
            for (JSONObject a : store.list("apps")) {
                if (call.param("accountId") == null || call.param("accountId").equals(a.optString("accountId"))) out.put(a);
            }
            call.reply(new JSONObject().put("app", out));
        });
        // GET /api/app.info/APPID: one app
        server.on("app.info", call -> {
            if (call.uid() == null) return;
            for (JSONObject a : store.list("apps")) {
                if (a.optString("id").equals(call.args.isEmpty() ? "" : call.args.get(0))) {
                    call.reply(a);
                    return;
                }
            }
            call.reply(2, "");
        });
        // GET /api/ticket?appId=: a one-time SSO ticket for the app
        server.on("ticket", call -> {
            String uid = call.uid();
            if (uid == null) return;
            String ticket = store.nextId("tk-");
            store.list("tickets").add(new JSONObject().put("ticket", ticket).put("uid", uid).put("appId", call.param("appId")));
            call.reply(new JSONObject().put("ticket", ticket));
        });

        // calendar events: POST notice.createEvent?title=&begin=&end=&location=&invitees=a,b
        server.on("notice.createEvent", call -> {
            String uid = call.uid();
            if (uid == null) return;
            JSONObject ev = call.json();
            for (String k : new String[]{"title", "begin", "end", "location", "invitees", "alert", "alertAdvance"}) {
                if (call.param(k) != null) ev.put(k, call.param(k));
            }
            if (ev.optString("title").trim().isEmpty() || ev.optString("begin").isEmpty()) {
                call.reply(1, new JSONObject().put("error", "title and begin"));
                return;
            }
            ev.put("id", store.nextId("ev-")).put("creator", uid).put("created", System.currentTimeMillis());
            // an event names its initiator and lists its actors: the creator (role 9), its invitees
            // (role 0) and, for a live event or meeting, those of each role ("actors": [{role,
            // invitees: "a,b"}])
            ev.put("initiator", uid);
            JSONArray actor = new JSONArray().put(new JSONObject().put("actorId", uid).put("role", 9)
                    .put("actorName", store.users.containsKey(uid) ? store.users.get(uid).optString("nickname") : uid));
            JSONArray roles = ev.optJSONArray("actors");
            for (int i = 0; roles != null && i < roles.length(); i++) {
                for (String a : roles.getJSONObject(i).optString("invitees").split(",")) {
                    if (!a.isEmpty()) actor.put(new JSONObject().put("actorId", a).put("actorName", nameOf(store, a)).put("role", roles.getJSONObject(i).optInt("role")));
                }
            }
            ev.put("actor", actor);
            invite(store, ev, ev.optString("invitees"));
            if (ev.has("liveFlag")) {
                // a meeting (liveFlag 0 or 2) made without them gets its access code and password
                if (ev.optInt("liveFlag") != 1 && !ev.has("accessCode")) {
                    String n = ev.getString("id").replaceAll("\\D", "");
                    ev.put("accessCode", "8" + n).put("pinCode", n.substring(Math.max(0, n.length() - 4)));
                }
            }
            store.list("events").add(ev);
            remind(store, ev);
            call.reply(new JSONObject().put("id", ev.getString("id")));
        });
        // GET /api/notice.findEvent/ID (PUT with a JSON body modifies, DELETE removes it, or takes
        // an actor who is not its initiator out of it); PUT notice.findEvent/ID/status?state=
        // sets the caller's state as an actor (2: not one); the initiator's PUT
        // notice.findEvent/ID/actor/UID?role= sets (or adds) a member's role, DELETE takes it out
        server.on("notice.findEvent", call -> {
            String uid = call.uid();
            if (uid == null) return;
            JSONObject ev = event(store, call.args.isEmpty() ? "" : call.args.get(0));
            if (ev == null) {
                call.reply(2, "GET".equals(call.method) ? "" : new JSONObject());
            } else if (call.args.size() > 2 && "actor".equals(call.args.get(1))) {
                String member = call.args.get(2);
                boolean done = uid.equals(ev.optString("initiator")) && ("PUT".equals(call.method) || "DELETE".equals(call.method));
                if (done && "DELETE".equals(call.method)) {
                    leave(ev, member);
                } else if (done) {
                    JSONObject actor = actorOf(ev, member);
                    if (actor == null) {
                        actor = new JSONObject().put("actorId", member).put("actorName", nameOf(store, member));
                        ev.getJSONArray("actor").put(actor);
                    }
                    actor.put("role", Integer.parseInt(call.param("role")));
                }
                call.reply(done ? 0 : 2, new JSONObject());
            } else if ("DELETE".equals(call.method)) {
                if (uid.equals(ev.optString("initiator", uid))) store.list("events").remove(ev);
                else leave(ev, uid);
                remind(store, ev);
                call.reply(new JSONObject());
            } else if ("PUT".equals(call.method) && call.args.size() > 1 && "status".equals(call.args.get(1))) {
                JSONObject actor = actorOf(ev, uid);
                if (actor != null) actor.put("state", Integer.parseInt(call.param("state")));
                call.reply(actor != null ? 0 : 2, new JSONObject());
            } else if ("PUT".equals(call.method)) {
                JSONObject upd = call.json();
                for (Iterator<String> it = upd.keys(); it.hasNext(); ) {
                    String k = it.next();
                    // a live room's settings change only the ones named
                    if ("liveConfig".equals(k) && ev.optJSONObject(k) != null && upd.optJSONObject(k) != null) {
                        for (Iterator<String> c = upd.getJSONObject(k).keys(); c.hasNext(); ) {
                            String ck = c.next();
                            ev.getJSONObject(k).put(ck, upd.getJSONObject(k).get(ck));
                        }
                    } else {
                        ev.put(k, upd.get(k));
                    }
                }
                remind(store, ev);
                call.reply(new JSONObject());
            } else {
                call.reply(ev);
            }
        });
        // GET /api/notice.listEvent?from=&to=: the caller's events (created or invited), by begin
        server.on("notice.listEvent", call -> {
            String uid = call.uid();
            if (uid == null) return;
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject e : store.list("events")) {
                if (uid.equals(e.optString("creator")) || ("," + e.optString("invitees") + ",").contains("," + uid + ",")) mine.add(e);
            }
            mine.sort(Comparator.comparing(e -> e.optString("begin")));
            call.reply(new JSONObject().put("event", new JSONArray(mine)));
        });
        // PUT /api/notice.invitation?eventId=&accept=1|0: answer an invitation; POST
        // notice.invitation?eid=&invitees=a,b: the initiator invites more users (2: not the
        // initiator's event)
        server.on("notice.invitation", call -> {
            String uid = call.uid();
            if (uid == null) return;
            if (call.param("eid") != null) {
                JSONObject ev = event(store, call.param("eid"));
                boolean mine = ev != null && uid.equals(ev.optString("initiator"));
                if (mine) invite(store, ev, call.param("invitees") != null ? call.param("invitees") : "");
                call.reply(mine ? 0 : 2, new JSONObject());
                return;
            }
            for (JSONObject e : store.list("events")) {
                if (e.getString("id").equals(call.param("eventId"))) {
                    e.put("answer_" + uid, call.param("accept"));
                    call.reply(new JSONObject());
                    return;
                }
            }
            call.reply(2, new JSONObject());
        });
    }

    /** the event of id, or null */
    public static JSONObject event(AppServer.Store store, String id) {
        for (JSONObject e : store.list("events")) if (e.optString("id").equals(id)) return e;
        return null;
    }

    static JSONObject actorOf(JSONObject ev, String uid) throws Exception {
        JSONArray actor = ev.optJSONArray("actor");
        for (int i = 0; actor != null && i < actor.length(); i++) {
            if (uid.equals(actor.getJSONObject(i).optString("actorId"))) return actor.getJSONObject(i);
        }
        return null;
    }

    /** the users of ids ("a,b") become invitees and actors (role 0) of ev, each once; each new one is told */
    static void invite(AppServer.Store store, JSONObject ev, String ids) throws Exception {
        List<String> invitees = new ArrayList<>(), added = new ArrayList<>();
        for (String a : ev.optString("invitees").split(",")) if (!a.isEmpty()) invitees.add(a);
        for (String a : ids.split(",")) {
            if (a.isEmpty() || actorOf(ev, a) != null) continue;
            ev.getJSONArray("actor").put(new JSONObject().put("actorId", a).put("actorName", nameOf(store, a)).put("role", 0));
            if (!invitees.contains(a)) invitees.add(a);
            added.add(a);
        }
        ev.put("invitees", String.join(",", invitees));
        notify("日程邀请", nameOf(store, ev.optString("initiator")) + "邀请您参加「" + ev.optString("title") + "」",
                new JSONObject().put("eid", ev.optString("id")).put("initiator", ev.optString("initiator")), added);
    }

    /** uid is no longer an invitee and actor of ev */
    static void leave(JSONObject ev, String uid) throws Exception {
        JSONArray actor = ev.optJSONArray("actor");
        for (int i = actor != null ? actor.length() - 1 : -1; i >= 0; i--) {
            if (uid.equals(actor.getJSONObject(i).optString("actorId"))) actor.remove(i);
        }
        ev.put("invitees", ("," + ev.optString("invitees") + ",").replace("," + uid + ",", ",").replaceAll("^,|,$", ""));
    }

    // ---------------------------------------------------------------- the server's own pushes

    private static final ScheduledExecutorService ALARMS = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "event-reminders");
        t.setDaemon(true);
        return t;
    });
    /** the reminder set for each event (by identity) */
    private static final Map<JSONObject, ScheduledFuture<?>> REMINDERS = new ConcurrentHashMap<>();

    /** a notification (channel 0) to the users: ChatHandler shows its title and content, a tap hands it to the page */
    static void notify(String title, String content, JSONObject extras, Iterable<String> uids) throws Exception {
        Pushes.send(Pushes.NOTIFY, null, new JSONObject().put("title", title).put("content", content).put("extras", extras), uids);
    }

    /** a client action (system 111, extras.action "login" or "logout") to the devices of uid that listen now */
    static void clientAction(String uid, String action) throws Exception {
        ChatBroker router = ChatEndpoints.router();
        if (router != null && router.listening(uid)) {
            Pushes.send(Pushes.SYSTEM, null, new JSONObject().put("ctype", 111).put("extras", new JSONObject().put("action", action)), uid);
        }
    }

    /**
     * Sets (again) the reminder of ev: at begin (yyyyMMddHHmmss) less alertAdvance minutes its
     * creator and actors get a notification. An event deleted, without alertAdvance (-1) or whose
     * time is past gets none; a change moves it.
     */
    static void remind(AppServer.Store store, JSONObject ev) throws Exception {
        ScheduledFuture<?> set = REMINDERS.remove(ev);
        if (set != null) set.cancel(false);
        int advance = ev.optInt("alertAdvance", -1);
        if (advance < 0 || !store.list("events").contains(ev)) return;
        java.util.Date begin = new java.text.SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(ev.optString("begin"), new java.text.ParsePosition(0));
        long at = begin != null ? begin.getTime() - advance * 60000L : 0;
        if (at <= System.currentTimeMillis()) return;
        REMINDERS.put(ev, ALARMS.schedule(() -> {
            REMINDERS.remove(ev);
            List<String> to = new ArrayList<>();
            to.add(ev.optString("creator"));
            JSONArray actor = ev.optJSONArray("actor");
            for (int i = 0; actor != null && i < actor.length(); i++) {
                String a = actor.getJSONObject(i).optString("actorId");
                if (!to.contains(a)) to.add(a);
            }
            notify("日程提醒", ev.optString("title") + String.format(Locale.US, " %tH:%<tM", begin), new JSONObject().put("eid", ev.optString("id")), to);
            return null;
        }, at - System.currentTimeMillis(), TimeUnit.MILLISECONDS));
    }

    /** the unit's admins: its admin and the members stored with isAdmin */
    static List<String> admins(AppServer.Store store, JSONObject unit) {
        List<String> out = new ArrayList<>();
        if (unit.optString("admin", null) != null) out.add(unit.optString("admin"));
        for (JSONObject o : store.list("orgs")) {
            JSONObject members = o.optJSONObject("members");
            if (root(store, o) != unit || members == null) continue;
            for (Iterator<String> it = members.keys(); it.hasNext(); ) {
                String m = it.next();
                JSONObject member = members.optJSONObject(m);
                if (member != null && member.optBoolean("isAdmin") && !out.contains(m)) out.add(m);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- cloud drive

    static String ctypeOf(String title) {
        String t = title == null ? "" : title.toLowerCase(Locale.US);
        String ext = t.contains(".") ? t.substring(t.lastIndexOf('.') + 1) : "";
        if (ext.matches("pdf|doc|docx|xls|xlsx|ppt|pptx|txt|wps")) return "doc";
        if (ext.matches("png|jpg|jpeg|gif|bmp|webp")) return "image";
        if (ext.matches("mp4|mov|3gp|avi|mkv")) return "video";
        if (ext.matches("mp3|amr|wav|aac|m4a")) return "audio";
        return "other";
    }

    static JSONObject entry(AppServer.Store store, String id) {
        for (JSONObject e : store.list("entries")) if (e.optString("id").equals(id)) return e;
        return null;
    }

    /** the drive of the call: personal (driverType 0, the user's own) or a unit's (1, driverId) */
    static String drive(AppServer.Call call, String uid) {
        String type = call.param("driverType");
        return "1".equals(type) ? "org:" + call.param("driverId") : "user:" + uid;
    }

    static String parentOf(String p) {
        return p == null || p.isEmpty() || "null".equals(p) ? "" : p;
    }

    static JSONObject copyEntry(AppServer.Store store, JSONObject src, String drive, String parentId, String creator) throws Exception {
        JSONObject e = new JSONObject(src.toString());
        e.put("id", store.nextId("e-")).put("drive", drive).put("parentId", parentId).put("modified", System.currentTimeMillis());
        if (creator != null) e.put("creatorName", creator);
        store.list("entries").add(e);
        if (src.optInt("etype") == 0) {
            for (JSONObject c : new ArrayList<>(store.list("entries"))) {
                if (c.optString("parentId").equals(src.getString("id")) && c.optString("drive").equals(src.optString("drive"))) {
                    copyEntry(store, c, drive, e.getString("id"), creator);
                }
            }
        }
        return e;
    }

    static void deleteEntry(AppServer.Store store, JSONObject e) {
        store.list("entries").remove(e);
        for (JSONObject c : new ArrayList<>(store.list("entries"))) {
            if (c.optString("parentId").equals(e.optString("id"))) deleteEntry(store, c);
        }
        store.list("shares").removeIf(s -> s.optString("entryId").equals(e.optString("id")));
    }

    static String nameOf(AppServer.Store store, String uid) {
        JSONObject u = store.users.get(uid);
        return u != null ? u.optString("nickname", uid) : uid;
    }

    private static void installStorage(AppServer server, AppServer.Store store) {
        // POST /api/storage.create?driverType=&driverId=&parentId=&etype=&title=[&digest=]: etype 0
        // makes a folder; etype 2 asks whether the blob (digest) is known: it answers the new
        // entry, or code 20 when the file must follow; etype 1 with the file as body stores it
        server.on("storage.create", call -> {
            String uid = call.uid();
            if (uid == null) return;
            String title = call.param("title");
            int etype = Integer.parseInt(call.param("etype") != null ? call.param("etype") : "0");
            String parentId = parentOf(call.param("parentId"));
            if (title == null || title.trim().isEmpty()) {
                call.reply(1, new JSONObject().put("error", "title"));
                return;
            }
            if (!parentId.isEmpty() && entry(store, parentId) == null) {
                call.reply(2, new JSONObject().put("error", "parent"));
                return;
            }
            String digest = call.param("digest");
            JSONObject blob = null;
            if (etype != 0) {
                for (JSONObject b : store.list("blobs")) if (b.optString("digest").equals(digest)) blob = b;
                if (blob == null && etype == 2) {
                    call.reply(20, new JSONObject());
                    return;
                }
                if (blob == null) {
                    blob = new JSONObject().put("digest", digest).put("cid", store.nextId("c-"))
                            .put("url", "api/storage.file/" + store.nextId("f") + "/" + title)
                            .put("size", call.raw != null ? call.raw.length : 0)
                            .put("data", Base64.getEncoder().encodeToString(call.raw != null ? call.raw : new byte[0]));
                    store.list("blobs").add(blob);
                }
            }
            JSONObject e = new JSONObject().put("id", store.nextId("e-")).put("title", title.trim())
                    .put("etype", etype == 0 ? 0 : 1).put("drive", drive(call, uid)).put("parentId", parentId)
                    .put("modified", System.currentTimeMillis()).put("creatorName", nameOf(store, uid));
            if (blob != null) {
                e.put("ctype", ctypeOf(title)).put("size", blob.optLong("size")).put("url", blob.getString("url"));
                if ("image".equals(e.getString("ctype"))) e.put("s_url", blob.getString("url"));
            }
            store.list("entries").add(e);
            call.reply(e);
        });

        // GET /api/storage.file/FN/TITLE: the file kept, at the url of its entries
        server.on("storage.file", call -> {
            for (JSONObject b : store.list("blobs")) {
                if (!call.args.isEmpty() && b.getString("url").startsWith("api/storage.file/" + call.args.get(0) + "/")) {
                    byte[] data = Base64.getDecoder().decode(b.getString("data"));
                    call.replied = true;
                    call.exchange.sendResponseHeaders(200, data.length);
                    call.exchange.getResponseBody().write(data);
                    call.exchange.getResponseBody().close();
                    return;
                }
            }
            call.status(404, "");
        });

        // GET /api/storage.list?driverType=&driverId=&entryId=&sort=&desc=&from=&count=&ctype=: a
        // folder's entries (entryId empty: the root), or with ctype every file of that kind
        server.on("storage.list", call -> {
            String uid = call.uid();
            if (uid == null) return;
            String drive = drive(call, uid);
            String folder = parentOf(call.param("entryId") != null ? call.param("entryId") : call.param("parentId"));
            String ctype = call.param("ctype");
            List<JSONObject> hits = new ArrayList<>();
            for (JSONObject e : store.list("entries")) {
                if (!e.optString("drive").equals(drive)) continue;
                if (ctype != null && !ctype.isEmpty()) {
                    if (e.optInt("etype") != 0 && ctype.equals(e.optString("ctype"))) hits.add(e);
                } else if (e.optString("parentId").equals(folder)) {
                    hits.add(e);
                }
            }
            call.reply(new JSONObject().put("entry", page(call, hits, null)));
        });

        // GET /api/storage.search?driverType=&driverId=&keywords=&ctype=&from=&count=
        server.on("storage.search", call -> {
            String uid = call.uid();
            if (uid == null) return;
            String drive = drive(call, uid);
            String keywords = call.param("keywords") != null ? call.param("keywords") : "";
            String ctype = call.param("ctype");
            List<JSONObject> hits = new ArrayList<>();
            for (JSONObject e : store.list("entries")) {
                if (e.optString("drive").equals(drive) && e.optString("title").contains(keywords)
                        && (ctype == null || ctype.isEmpty() || ctype.equals(e.optString("ctype")))) hits.add(e);
            }
            call.reply(new JSONObject().put("entry", page(call, hits, null)));
        });

        // POST /api/storage.copy / PUT /api/storage.move ?driverType=&driverId=&parentId=&entryIds=a,b
        AppServer.Handler copyOrMove = call -> {
            String uid = call.uid();
            if (uid == null) return;
            String target = parentOf(call.param("parentId"));
            String ids = call.param("entryIds");
            if (ids == null || ids.isEmpty() || (!target.isEmpty() && entry(store, target) == null)) {
                call.reply(2, new JSONObject());
                return;
            }
            for (String id : ids.split(",")) {
                JSONObject e = entry(store, id);
                if (e == null || id.equals(target)) {
                    call.reply(2, new JSONObject());
                    return;
                }
                if ("storage.move".equals(call.name)) {
                    e.put("parentId", target).put("drive", drive(call, uid)).put("modified", System.currentTimeMillis());
                } else {
                    copyEntry(store, e, drive(call, uid), target, null);
                }
            }
            call.reply(new JSONObject());
        };
        server.on("storage.copy", copyOrMove);
        server.on("storage.move", copyOrMove);

        // DELETE /api/storage.delete?entryIds=a,b (a folder goes with all it holds)
        server.on("storage.delete", call -> {
            if (call.uid() == null) return;
            String ids = call.param("entryIds");
            if (ids == null || ids.isEmpty()) {
                call.reply(2, new JSONObject());
                return;
            }
            for (String id : ids.split(",")) {
                JSONObject e = entry(store, id);
                if (e != null) deleteEntry(store, e);
            }
            call.reply(new JSONObject());
        });

        // PUT /api/storage.update/ID {title}: rename
        server.on("storage.update", call -> {
            if (call.uid() == null) return;
            JSONObject e = call.args.isEmpty() ? null : entry(store, call.args.get(0));
            String title = call.json().optString("title", "").trim();
            if (e == null) call.reply(2, new JSONObject());
            else if (title.isEmpty()) call.reply(1, new JSONObject());
            else {
                e.put("title", title).put("modified", System.currentTimeMillis());
                if (e.optInt("etype") != 0) e.put("ctype", ctypeOf(title));
                call.reply(new JSONObject());
            }
        });

        // /api/storage.share/ID: POST ?genAuthCode=&shareDays= shares the entry and answers the
        // share {token, title, authCode, sharerName, created, expired (-1: never)}; GET reads it;
        // DELETE ends it
        server.on("storage.share", call -> {
            String uid = call.uid();
            if (uid == null) return;
            String id = call.args.isEmpty() ? "" : call.args.get(0);
            JSONObject e = entry(store, id);
            JSONObject share = null;
            for (JSONObject s : store.list("shares")) if (s.optString("entryId").equals(id)) share = s;
            if (e == null) {
                call.reply(2, "GET".equals(call.method) ? "" : new JSONObject());
            } else if ("POST".equals(call.method)) {
                if (share != null) store.list("shares").remove(share);
                int days = call.param("shareDays") != null ? Integer.parseInt(call.param("shareDays")) : 0;
                long now = System.currentTimeMillis();
                share = new JSONObject().put("entryId", id).put("owner", uid).put("token", store.nextId("sh-"))
                        .put("title", e.getString("title")).put("sharerName", nameOf(store, uid))
                        .put("created", now).put("expired", days > 0 ? now + days * 86400000L : -1);
                if ("true".equals(call.param("genAuthCode"))) {
                    share.put("authCode", String.format(Locale.US, "%04d", RANDOM.nextInt(10000)));
                }
                store.list("shares").add(share);
                call.reply(share);
            } else if (share == null) {
                call.reply(2, "GET".equals(call.method) ? "" : new JSONObject());
            } else if ("DELETE".equals(call.method)) {
                store.list("shares").remove(share);
                call.reply(new JSONObject());
            } else {
                call.reply(share);
            }
        });

        // GET /api/storage.listShares: the entries the caller shares
        server.on("storage.listShares", call -> {
            String uid = call.uid();
            if (uid == null) return;
            JSONArray out = new JSONArray();
            for (JSONObject s : store.list("shares")) {
                JSONObject e = entry(store, s.optString("entryId"));
                if (e != null && uid.equals(s.optString("owner"))) out.put(e);
            }
            call.reply(out);
        });

        // GET /api/storage.extract?token=&authCode=: copies the shared entry into the caller's
        // drive root; 11 expired or ended, 12 wrong auth code
        server.on("storage.extract", call -> {
            String uid = call.uid();
            if (uid == null) return;
            JSONObject share = null;
            for (JSONObject s : store.list("shares")) if (s.optString("token").equals(call.param("token"))) share = s;
            JSONObject e = share != null ? entry(store, share.optString("entryId")) : null;
            if (e == null || (share.optLong("expired") > 0 && share.optLong("expired") < System.currentTimeMillis())) {
                call.reply(11, new JSONObject());
            } else if (share.has("authCode") && !share.getString("authCode").equals(call.param("authCode"))) {
                call.reply(12, new JSONObject());
            } else {
                copyEntry(store, e, "user:" + uid, "", null);
                call.reply(new JSONObject());
            }
        });
    }

    /** the sorted page from..from+count of the hits (count 0 or absent: all) */
    static JSONArray page(AppServer.Call call, List<JSONObject> hits, String unused) {
        String sort = call.param("sort");
        boolean desc = "true".equals(call.param("desc"));
        Comparator<JSONObject> cmp;
        if ("lastModified".equals(sort) || "time".equals(sort)) cmp = Comparator.comparingLong(e -> e.optLong("modified"));
        else if ("size".equals(sort)) cmp = Comparator.comparingLong(e -> e.optLong("size"));
        else cmp = Comparator.comparing(e -> e.optString("title"));
        hits.sort(desc ? cmp.reversed() : cmp);
        int from = call.param("from") != null ? Integer.parseInt(call.param("from")) : 0;
        long count = call.param("count") != null ? Long.parseLong(call.param("count")) : 0;
        JSONArray out = new JSONArray();
        for (int i = from; i < hits.size() && (count <= 0 || i < from + count); i++) out.put(hits.get(i));
        return out;
    }

    // ---------------------------------------------------------------- sessions: sign-in requests, closing an account

    /**
     * A sign-in request of another client (a web page showing its QR code, as it asks the server
     * before a user confirms it with user.setAuth / setAuth2); gives its authId.
     */
    public static String requestAuth(AppServer server, String title) throws Exception {
        String id = server.store.nextId("auth-");
        server.store.list("auths").add(new JSONObject().put("authId", id).put("title", title).put("status", 0));
        return id;
    }

    static JSONObject auth(AppServer.Store store, String id) {
        for (JSONObject a : store.list("auths")) if (a.optString("authId").equals(id)) return a;
        return null;
    }

    /** the account is closed: its numbers are free, its tokens dead; the device's own token comes back */
    static void closeAccount(AppServer.Store store, String uid, AppServer.Call call) throws Exception {
        JSONObject u = store.users.get(uid);
        changed(u).put("regStatus", 0);
        u.remove("mobile");
        u.remove("email");
        u.remove("pswd");
        u.remove("platforms");
        store.tokens.values().removeIf(t -> t.uid.equals(uid));
        store.refreshTokens.values().removeIf(t -> t.uid.equals(uid));
        JSONObject out = new JSONObject();
        for (JSONObject device : store.devices.values()) {
            if (uid.equals(device.optString("loginUid", null))) {
                device.remove("loginUid");
                String own = device.getString("uid");
                out.put("newToken", store.issueToken(own, device.getString("aid"), new JSONObject().put("uid", own)));
            }
        }
        call.reply(out);
    }

    private static void installSession(AppServer server, AppServer.Store store) {
        // GET /api/auth/AUTH_ID: a sign-in request {authId, title, status (0 waiting, 1 confirmed)}
        server.on("auth", call -> {
            if (call.uid() == null) return;
            JSONObject a = call.args.isEmpty() ? null : auth(store, call.args.get(0));
            if (a == null) call.reply(2, new JSONObject());
            else call.reply(a);
        });
        // PUT /api/auth2/AUTH_ID: the user confirms the request
        server.on("auth2", call -> {
            String uid = call.uid();
            if (uid == null) return;
            JSONObject a = call.args.isEmpty() ? null : auth(store, call.args.get(0));
            if (a == null || a.getInt("status") != 0) {
                call.reply(2, new JSONObject());
                return;
            }
            a.put("status", 1).put("uid", uid);
            call.reply(new JSONObject());
        });
        // token grant "token": user = the user's access token, digest = the authId it confirms;
        // the requesting client gets a token of that user
        server.grants.put("token", call -> {
            AppServer.Store.Token t = store.tokens.get(String.valueOf(call.param("user")));
            JSONObject a = auth(store, call.param("digest"));
            if (t == null || t.expires <= System.currentTimeMillis()) {
                call.reply(1, new JSONObject());
            } else if (a == null || a.getInt("status") != 0) {
                call.reply(2, new JSONObject());
            } else {
                a.put("status", 1).put("uid", t.uid);
                store.issueToken(t.uid, a);
                call.reply(new JSONObject().put("authId", a.getString("authId")).put("status", 1));
            }
        });
    }

    // ---------------------------------------------------------------- partner apps (SSO, WeChat)

    /**
     * The codes and tokens partner apps gave their users, "platform:code" -> the user's openid
     * there (the other app's side of the exchange; a test puts them as that app would issue them).
     */
    public static final Map<String, String> PARTNER_CODES = new ConcurrentHashMap<>();
    /** the partner apps known to the server: "zyj" (single sign-on, OAuth) and WeChat */
    static final String[] PLATFORMS = {"zyj", "wechat"};

    /** the openid behind a partner's code, once; WeChat's codes come from its SDK stand-in */
    static String partnerOpenid(String platform, String code) {
        if ("wechat".equals(platform)) return com.tencent.mm.opensdk.openapi.WXAPIFactory.exchange(code);
        return code != null ? PARTNER_CODES.remove(platform + ":" + code) : null;
    }

    static JSONObject boundUser(AppServer.Store store, String platform, String openid) {
        for (JSONObject u : store.users.values()) {
            JSONObject p = u.optJSONObject("platforms");
            if (u.optInt("regStatus") > 0 && p != null && openid.equals(p.optString(platform, null))) return u;
        }
        return null;
    }

    /** user.party?idt=4&platform=: {id: [{id: "platform:openid"}]}, empty when not bound */
    static JSONObject platformIds(JSONObject u, String platform) throws Exception {
        JSONArray ids = new JSONArray();
        JSONObject p = u.optJSONObject("platforms");
        if (p != null && p.has(String.valueOf(platform))) {
            ids.put(new JSONObject().put("idt", 4).put("id", platform + ":" + p.getString(platform)));
        }
        return new JSONObject().put("id", ids);
    }

    /** user.bind?idt=4&platform=&authCode=: 1 bad code, 4 bound to another account */
    static void bindPlatform(AppServer.Store store, JSONObject u, AppServer.Call call) throws Exception {
        String platform = call.param("platform");
        String openid = partnerOpenid(platform, call.param("authCode"));
        JSONObject other = openid != null ? boundUser(store, platform, openid) : null;
        if (openid == null) {
            call.reply(1, new JSONObject());
        } else if (other != null && other != u) {
            call.reply(4, new JSONObject());
        } else {
            JSONObject p = u.optJSONObject("platforms");
            if (p == null) u.put("platforms", p = new JSONObject());
            p.put(platform, openid);
            changed(u);
            call.reply(new JSONObject());
        }
    }

    private static void installPartners(AppServer server, AppServer.Store store) {
        // token grant PLATFORM: user = the partner's code or token; 1 unknown code or not bound; a
        // WeChat user bound to no account gets 8 and its registration data {platform, openid}
        for (String platform : PLATFORMS) {
            server.grants.put(platform, call -> {
                String openid = partnerOpenid(platform, call.param("user"));
                JSONObject u = openid != null ? boundUser(store, platform, openid) : null;
                if (u == null) {
                    if (openid != null && "wechat".equals(platform)) {
                        call.reply(8, new JSONObject().put("platform", platform).put("openid", openid));
                    } else {
                        call.reply(1, new JSONObject());
                    }
                    return;
                }
                loggedIn(store, call.param("aid"), u.getString("uid"));
                call.reply(store.issueToken(u.getString("uid"), call.param("aid"), new JSONObject().put("uid", u.getString("uid"))));
            });
        }
    }

    // ---------------------------------------------------------------- friends, admin transfer, caller card

    static JSONObject invitation(AppServer.Store store, String inviter, String invitee) {
        for (JSONObject i : store.list("invitations")) {
            if (i.optString("inviter").equals(inviter) && i.optString("invitee").equals(invitee)) return i;
        }
        return null;
    }

    /** u's contact entry of the user other {status (1, 9 removed), modified, alias}, or null */
    static JSONObject friend(JSONObject u, String other) {
        JSONObject f = u.optJSONObject("friends");
        return f != null ? f.optJSONObject(other) : null;
    }

    static boolean friends(JSONObject u, String other) {
        JSONObject f = friend(u, other);
        return f != null && f.optInt("status") != 9;
    }

    static void befriend(JSONObject u, String other) throws Exception {
        if (!u.has("friends")) u.put("friends", new JSONObject());
        u.getJSONObject("friends").put(other, new JSONObject().put("status", 1).put("modified", System.currentTimeMillis()));
    }

    /** the card of user u {uid, nickname, mobile, modified, avatarType, avatarModified, jobTitle, orgId, orgTitle (the first unit it is in)} */
    static JSONObject card(AppServer.Store store, JSONObject u) throws Exception {
        String uid = u.getString("uid");
        JSONObject out = new JSONObject().put("uid", uid).put("nickname", u.optString("nickname"))
                .put("mobile", u.optString("mobile")).put("modified", u.optLong("modified"))
                .put("avatarType", u.optInt("avatarType")).put("avatarModified", u.optLong("avatarModified"));
        for (JSONObject o : store.list("orgs")) {
            JSONObject m = o.getJSONObject("members").optJSONObject(uid);
            if (m != null) {
                out.put("jobTitle", m.optString("jobTitle")).put("orgId", o.getString("id")).put("orgTitle", o.getString("title"));
                break;
            }
        }
        return out;
    }

    private static void installInvites(AppServer server, AppServer.Store store) {
        // POST /api/contact.invite?id=UID_OR_MOBILE&message=: 2 nobody, 3 oneself, 4 already friends
        server.on("contact.invite", call -> {
            String uid = call.uid();
            if (uid == null) return;
            JSONObject to = findUser(store, call.param("id") != null ? call.param("id") : call.param("uid"));
            if (to == null) {
                call.reply(2, new JSONObject());
            } else if (to.getString("uid").equals(uid)) {
                call.reply(3, new JSONObject());
            } else if (friends(to, uid)) {
                call.reply(4, new JSONObject());
            } else {
                JSONObject i = invitation(store, uid, to.getString("uid"));
                if (i == null) {
                    i = new JSONObject().put("inviter", uid).put("invitee", to.getString("uid"));
                    store.list("invitations").add(i);
                }
                i.put("status", 0).put("message", call.param("message") != null ? call.param("message") : "")
                        .put("created", System.currentTimeMillis());
                // the invitee's 新的朋友 count goes up (system 210)
                Pushes.send(Pushes.SYSTEM, null, new JSONObject().put("ctype", 210).put("from", uid), to.getString("uid"));
                call.reply(new JSONObject());
            }
        });
        // GET /api/contact.invites: the invitations to the user {invitation: [{uid (the inviter),
        // nickname, mobile, message, status (0 waiting, 1 accepted, 2 declined), created}]}
        server.on("contact.invites", call -> {
            String uid = call.uid();
            if (uid == null) return;
            JSONArray out = new JSONArray();
            for (JSONObject i : store.list("invitations")) {
                if (!i.getString("invitee").equals(uid)) continue;
                JSONObject from = store.users.get(i.getString("inviter"));
                out.put(new JSONObject().put("uid", i.getString("inviter")).put("nickname", from.optString("nickname"))
                        .put("mobile", from.optString("mobile")).put("message", i.optString("message"))
                        .put("status", i.getInt("status")).put("created", i.getLong("created")));
            }
            call.reply(new JSONObject().put("invitation", out));
        });
        // PUT /api/contact.confirm/INVITER/ACTION: 1 accepts (friends both ways), else declines;
        // 2 when no waiting invitation
        server.on("contact.confirm", call -> {
            String uid = call.uid();
            if (uid == null) return;
            JSONObject i = call.args.size() < 2 ? null : invitation(store, call.args.get(0), uid);
            if (i == null || i.getInt("status") != 0) {
                call.reply(2, new JSONObject());
                return;
            }
            boolean accept = "1".equals(call.args.get(1));
            i.put("status", accept ? 1 : 2);
            if (accept) {
                befriend(store.users.get(uid), i.getString("inviter"));
                befriend(store.users.get(i.getString("inviter")), uid);
                // the server's line in their private chat (made here if new; ctype 1000, which the app reads as friends)
                ChatServer.Chat chat = ChatEndpoints.chats().createChat(ChatServer.TYPE_PRIVATE, uid, java.util.Collections.singletonList(i.getString("inviter")));
                Pushes.send(Pushes.CHAT, chat.id, new JSONObject().put("from", uid).put("ctype", 1000).put("content", "我们已是好友，以后多交流~"), chat.members);
            }
            call.reply(new JSONObject());
        });
        // GET /api/contact.list?lastModified=: the user's contacts changed since then {contact:
        // [card with the entry's status (9 removed), modified and alias]}
        server.on("contact.list", call -> {
            String uid = call.uid();
            if (uid == null) return;
            long since = call.param("lastModified") != null ? Long.parseLong(call.param("lastModified")) : 0;
            JSONObject f = store.users.get(uid).optJSONObject("friends");
            JSONArray out = new JSONArray();
            for (Iterator<String> it = f != null ? f.keys() : new ArrayList<String>().iterator(); it.hasNext(); ) {
                String other = it.next();
                JSONObject entry = f.getJSONObject(other);
                if (entry.getLong("modified") <= since) continue;
                out.put(card(store, store.users.get(other)).put("status", entry.getInt("status"))
                        .put("modified", entry.getLong("modified")).putOpt("alias", entry.opt("alias")));
            }
            call.reply(new JSONObject().put("contact", out));
        });
        // /api/contact.find/UID: PUT ?alias= changes the user's entry of that contact, DELETE
        // removes it; 2 when it is not the user's contact
        server.on("contact.find", call -> {
            String uid = call.uid();
            if (uid == null) return;
            JSONObject entry = call.args.isEmpty() ? null : friend(store.users.get(uid), call.args.get(0));
            if (entry == null || entry.getInt("status") == 9) {
                call.reply(2, new JSONObject());
                return;
            }
            if ("DELETE".equals(call.method)) entry.put("status", 9);
            for (Map.Entry<String, String> e : call.query.entrySet()) entry.put(e.getKey(), e.getValue());
            entry.put("modified", System.currentTimeMillis());
            call.reply(new JSONObject());
        });
        // POST /api/contact.transferMgr/UNIT/GRANT_UID: the unit's admin hands it over to a member;
        // 3 when the caller is not its admin, 2 when the grantee is not a member
        server.on("contact.transferMgr", call -> {
            String uid = call.uid();
            if (uid == null) return;
            JSONObject unit = call.args.size() < 2 ? null : root(store, org(store, call.args.get(0)));
            String grantee = call.args.size() < 2 ? null : call.args.get(1);
            if (unit == null || !uid.equals(unit.optString("admin"))) {
                call.reply(3, new JSONObject());
            } else if (!memberOf(store, unit, grantee)) {
                call.reply(2, new JSONObject());
            } else {
                unit.put("admin", grantee);
                call.reply(new JSONObject());
            }
        });
        // GET /api/contact.public?idt=2|0&id=MOBILE|UID: the card of that user; 2 and no body when nobody
        server.on("contact.public", call -> {
            if (call.uid() == null) return;
            JSONObject u = findUser(store, call.param("id"));
            if (u == null) {
                call.reply(2, "");
                return;
            }
            call.reply(card(store, u));
        });
    }
}
