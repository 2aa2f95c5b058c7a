/*
 * Tracks the one open live or meeting room in static fields and routes its traffic. Building a
 * LiveUtil from the room record makes it current and stores the event id. The room page then calls
 * setEvent, so that receive, post and reconnected (fed from MQTT) reach it, and close detaches it.
 * The open overloads normalise their inputs and all end in enter, which requests the room record
 * inside a TaskDispatcher.push task and opens the room page from a posted task. Instance methods
 * answer role questions from the session record, keep the list of linked members, send chat, and
 * open menus and sheets as layers.
 */
package com.elleno.onetalk.util;

import android.text.TextUtils;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.view.AuxiLiveBottomView;
import com.elleno.onetalk.view.AuxiLiveMenuView;
import com.elleno.social.CommonUtil;
import com.elleno.social.chat.ChatUtil;
import com.elleno.util.AjwxPort;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;

/**
 * The live room (or meeting room) that is open: its event id, the room's record from the server
 * ("live") with the user's own settings, the room page that gets its chat and actions, and the
 * menus of the room's pages. Only one room is set up at a time.
 */
public class LiveUtil {
    private static final String TAG = "LIVE";
    private static final String LIVE_PAGE = "AuxiLiveGridLayoutPage";

    /** The room page: chat messages, room actions and a new MQTT connection reach it here. */
    public interface LiveEvent {
        void receiveData(String data, String target);
        void receiveMsg(JsonModal data);
        void reconnected();
    }

    /**
     * The instance that events are delivered to. Each new LiveUtil replaces it, and only that
     * instance's own close clears it.
     */
    private static LiveUtil current;
    /**
     * Static, and close does not clear it, so getEid still answers after the room is left.
     */
    private static String eid;

    private final JsonModal session;
    private final String uid;
    /**
     * Ids of the members currently linked; setLinkList keeps each id at most once.
     */
    private final ArrayList<String> linkList = new ArrayList<>();
    private LiveEvent event;

    /** params: eid, the room record "live" and the entry settings (mode, mute, hd, layer) */
    public LiveUtil(JsonModal params) {
        // Overwrites the static id of any earlier room.
        eid = params.optString("eid");
        JsonModal live = params.optModal("live");
        // The server record itself becomes the session, so the entry settings written next change
        // that same object; without a record an empty one is used.
        session = live != null ? live : new JsonModal(false);
        // Each setting is copied only when present, so a missing key keeps the server's value.
        if (params.exist("mode")) session.put("mode", params.optInt("mode"));
        if (params.exist("mute")) session.put("mute", params.optInt("mute"));
        if (params.exist("hd")) session.put("hd", params.optInt("hd"));
        if (params.exist("layer")) session.put("layer", params.optInt("layer"));
        // When no activity or setting is found, uid is null, and then isModerator and the admins
        // check answer false.
        CoreActivity main = CoreActivity.getActivity(-1);
        CoreInfo info = main != null ? (CoreInfo) main.getSetting() : null;
        uid = info != null ? info.getUid() : null;
        // From here on, receive, post and reconnected deliver to this room.
        current = this;
    }

    public static String getEid() {
        return eid;
    }

    public static boolean isSetUp() {
        // True from a LiveUtil's construction until its close; after close only eid remains set.
        return current != null && eid != null;
    }

    /** A live chat message (MQTT) for the room. */
    public static void receive(JsonModal data) {
        if (current != null && current.event != null) current.event.receiveMsg(data);
    }

    /** A room action (MQTT): extras {eid, action, data}. */
    public static void post(JsonModal data) {
        if (current == null || current.event == null) return;
        // Falls back to the "event" key when "action" is missing.
        String action = data.optString("action", data.optString("event"));
        JsonModal body = data.optModal("data");
        // The nested "data" object is forwarded as a JSON string; without it, the whole message is
        // forwarded.
        current.event.receiveData(body != null ? body.toString() : data.toString(), action);
    }

    public static void reconnected() {
        if (current != null && current.event != null) current.event.reconnected();
    }

    // ---------------------------------------------------------------- opening a room

    public static void open(AjwxPort port, JsonModal setting) {
        // Takes the id from "eid", falling back to "payload"; a null id ends here and nothing
        // opens.
        String id = setting.optString("eid", setting.optString("payload"));
        if (id == null) return;
        enter(FixUtil.fixMain(port), port, id, setting);
    }

    /** path: the event id, or "live:" and the event id */
    public static void open(CoreActivity main, AjwxPort port, String path, JsonModal setting) {
        // "live:123" and "123" both give the id "123".
        String id = path.startsWith("live:") ? path.substring(5) : path;
        enter(main, port, id, setting != null ? setting : new JsonModal(false));
    }

    public static void open(CoreActivity main, AjwxPort port, String eid) {
        enter(main, port, eid, new JsonModal(false));
    }

    public static void open(CoreActivity main, AjwxPort port, String eid, boolean isAudio, boolean isMute) {
        JsonModal setting = new JsonModal(false);
        setting.put("mode", isAudio ? 1 : 0);
        setting.put("mute", isMute ? 1 : 0);
        // Stores the chosen audio and mute state before entering.
        main.getMainEdit().putBoolean("recent_meeting_mode", isAudio)
                .putBoolean("recent_meeting_mute", isMute).commit();
        enter(main, port, eid, setting);
    }

    /** Reads the room from the server, then opens the room page in TalkActivity. */
    private static void enter(final CoreActivity main, final AjwxPort port, final String id, final JsonModal setting) {
        // During a call no room is loaded. The same room may be restored instead; any other room,
        // or a failed restore, shows a toast.
        if (RtcUtil.isTalking()) {
            if (!TextUtils.equals(id, eid) || !RtcUtil.restoreLive(id)) CommonUtil.toast("您正在通话中");
            return;
        }
        TaskDispatcher.push(new Runnable() {
            @Override public void run() {
                final JsonModal live = new JsonModal(false);
                // reqData fills live, and a code other than 0 means the request failed.
                final int code = main.getMainHttp().reqData("live", new String[]{ id }, null, live);
                TaskDispatcher.post(new Runnable() {
                    @Override public void run() {
                        if (code != 0) {
                            Logger.t(TAG, "live " + id + " fail: " + code, Logger.LEVEL_WARN);
                            CommonUtil.toast("无法进入，请稍后再试");
                            return;
                        }
                        // The caller's setting is cloned, so removing its nested "setting" and
                        // adding keys leave the original untouched.
                        JsonModal data = setting.clone();
                        data.remove("setting");
                        data.put("eid", id);
                        // The page's extras carry the keys "eid" and "live", which the LiveUtil
                        // constructor reads.
                        data.putNotCast("live", live.toGeneric());
                        JsonModal open = new JsonModal(false);
                        open.put("key", LIVE_PAGE);
                        open.put("intent", "TalkActivity");
                        open.put("extra", data);
                        open.put("fadeIn", true);
                        open.put("fadeOut", true);
                        // Opens the room page in TalkActivity with fade transitions, using the
                        // prepared data as its extras.
                        AjwxUtil.runAjwxTask(port, "open", open, null);
                    }
                });
            }
        });
    }

    // ---------------------------------------------------------------- the room

    public void setEvent(LiveEvent event) {
        this.event = event;
    }

    /** Leaves the room (its id stays for the requests sent after: the link's hang-up, withdrawal, refusal). */
    public void close() {
        // Only the current instance clears the static, so an older room closing late does not
        // detach a newer one.
        if (current == this) {
            current = null;
        }
        event = null;
    }

    public JsonModal getSession() {
        return session;
    }

    public void setSession(String key, Object value) {
        // JsonModal values are stored through toGeneric and lists as a JSONArray; other values are
        // stored as given.
        if (value instanceof JsonModal) session.putNotCast(key, ((JsonModal) value).toGeneric());
        else if (value instanceof java.util.List) session.putNotCast(key, new org.json.JSONArray((java.util.List<?>) value));
        else session.putNotCast(key, value);
    }

    public String getUid() {
        return uid;
    }

    /** liveFlag 1 is a live broadcast; 0 and 2 are meetings (2: may be broadcast too). */
    public boolean isMeeting() {
        // A record without liveFlag counts as a live broadcast, because the default is 1.
        return session.optInt("liveFlag", 1) != 1;
    }

    /** status 1: broadcasting */
    public boolean isLiving() {
        return session.optInt("status") == 1;
    }

    /** The room's initiator leads it. */
    public boolean isModerator() {
        // The user is moderator when they are the record's initiator or have the role "moderator";
        // never without a uid.
        return uid != null && (TextUtils.equals(uid, session.optString("initiator")) || isRole("moderator"));
    }

    public boolean isRole(String role) {
        return TextUtils.equals(role, session.optString("role"));
    }

    public boolean isAdmin() {
        if (isRole("admin")) return true;
        JsonModal admins = session.optModal("admins");
        if (admins == null || uid == null) return false;
        // admins is read as an array of user ids, matched exactly.
        for (int i = 0; i < admins.length(); i++) {
            if (uid.equals(admins.optString(i))) return true;
        }
        return false;
    }

    /** Whether the member is linked to the stage (talking in the live). */
    public boolean isLinking(String member) {
        return member != null && linkList.contains(member);
    }

    public void setLinkList(String member, boolean linking) {
        if (member == null) return;
        // Removing first keeps each member at most once; with linking false, the member is only
        // removed.
        linkList.remove(member);
        if (linking) linkList.add(member);
    }

    /** Sends a chat message into the room's chat. */
    public void send(String from, String text, JsonModal param) {
        // The caller's param is cloned, so its ctype and content stay unchanged; ctype defaults to
        // 0.
        JsonModal data = param != null ? param.clone() : new JsonModal(false);
        if (!data.exist("ctype")) data.put("ctype", 0);
        data.put("content", text);
        // Sent to the room held in the static eid.
        ChatUtil.send(from, eid, data);
    }

    // ---------------------------------------------------------------- menus of the room

    /** A list of actions; the tapped index goes to the room page as target entry. */
    public void openMenu(FixCoreView core, String entry, String[] buttons) {
        JsonModal data = new JsonModal(false);
        data.put("entry", entry);
        data.put("buttons", buttons);
        data.put("cancelWhenTap", true);
        openLayer(core, AuxiLiveMenuView.class.getSimpleName(), data);
    }

    /** A choice with a title; selected is drawn highlighted. */
    public void openMenu(FixCoreView core, String entry, String[] buttons, int selected, String title) {
        JsonModal data = new JsonModal(false);
        data.put("entry", entry);
        data.put("buttons", buttons);
        data.put("selected", selected);
        data.put("text", title);
        data.put("cancelWhenTap", true);
        openLayer(core, AuxiLiveMenuView.class.getSimpleName(), data);
    }

    public void openMenu(FixCoreView core, String key) {
        // No title bar, no extras and not full height; cancel is passed as false, which sets
        // cancelTap to true below.
        openMenu(core, key, (JsonModal) null, false, false, null);
    }

    /**
     * A page of the room in a sheet over it (AuxiLiveBottomView): sheet holds the sheet's
     * settings (head, extra: the page's data, maxHeight, bottom, ...), the page is key.
     */
    public void openMenu(FixCoreView core, String key, JsonModal sheet) {
        // The sheet settings are cloned, so adding "view" does not change the caller's object.
        JsonModal data = sheet != null ? sheet.clone() : new JsonModal(false);
        data.put("view", key);
        openLayer(core, AuxiLiveBottomView.class.getSimpleName(), data);
    }

    /** a page of the room with a title */
    public void openMenu(FixCoreView core, String key, String title, boolean full) {
        JsonModal head = new JsonModal(false);
        // A standard title bar that shows the given text.
        head.put("key", "AuxiTitleBarT1");
        head.put("text", title);
        openMenu(core, key, head, full, true, null);
    }

    public void openMenu(FixCoreView core, String key, JsonModal head, boolean full) {
        openMenu(core, key, head, full, true, null);
    }

    /**
     * A page of the room in a sheet over it: head is its title bar (text, right, close), full
     * makes it fill the room, cancel closes it on a tap beside it; the extras are the page's data.
     */
    public void openMenu(FixCoreView core, String key, JsonModal head, boolean full, boolean cancel, JsonModal extras) {
        JsonModal data = new JsonModal(false);
        if (head != null) data.putNotCast("head", head.toGeneric());
        data.putNotCast("extra", (extras != null ? extras : new JsonModal(false)).toGeneric());
        // Full height is core's height when the sheet opens.
        if (full) data.put("pageHeight", core.getHeight());
        // cancelTap holds the inverse of cancel: cancel true writes false.
        data.put("cancelTap", !cancel);
        openMenu(core, key, data);
    }

    private void openLayer(FixCoreView core, String key, JsonModal data) {
        // type, key and a default entry complete the data that fix.layout receives.
        data.put("type", "$t");
        data.put("key", key);
        // A menu opened with its own entry keeps it; otherwise the entry is the layer key.
        if (LangUtil.isEmpty(data.optString("entry"))) data.put("entry", key);
        // back closes the layer: the room page's "liveBack" closes the top layer and pops this
        core.pushBack(core, null, "liveBack");
        AjwxUtil.runAjwxTask(core, "fix.layout", data, null);
    }
}
