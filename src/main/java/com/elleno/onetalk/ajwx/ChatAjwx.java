/*
 * Handles chat, call and device-setting calls made by the web view. Each public method takes the
 * view or activity plus a JSON argument, and returns a JsonModal or a JSON-array string such as
 * "[0]" or "[code]". Most methods take the CoreInfo from main.getSetting(), then call
 * ChatListUtil, ChatHandler or RtcUtil, or send a named request through getMainHttp. Several
 * methods remove control keys from the argument before turning the remaining keys into request
 * parameters or a body, so those keys are never sent.
 */
package com.elleno.onetalk.ajwx;

import android.os.Build;

import com.elleno.app.CoreActivity;
import com.elleno.mqtt.MqttUtil;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.HwMdm;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.social.ChatListUtil;
import com.elleno.social.chat.ChatUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.AjwxTask;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.view.WebCoreView;

import java.io.File;
import java.net.URLConnection;

public class ChatAjwx {
    public Object list(WebCoreView core, JsonModal data, AjwxTask task) {
        CoreInfo info = (CoreInfo) core.main.getSetting();
        // data may be null, in which case check is false.
        return ChatListUtil.getChats(core.main, info, data != null && data.optBoolean("check"));
    }

    public Object create(WebCoreView core, JsonModal data, AjwxTask task) {
        CoreInfo info = (CoreInfo) core.main.getSetting();
        return ChatListUtil.createChat(core.main, info, LangUtil.toParams(data.toGeneric()));
    }

    public Object add(WebCoreView core, JsonModal data, AjwxTask task) {
        // record and chat_id are removed first so they are not sent as parameters; the remaining
        // keys, members included, form the query after "<chatId>/member?".
        boolean record = Boolean.TRUE.equals(data.remove("record"));
        String chatId = (String) data.remove("chat_id");
        String[] params = LangUtil.toParams(data.toGeneric());
        String url = NetA2Mapper.formatUrl(chatId + "/member?", params);

        int code = core.main.getMainHttp().reqCode("chat.find",
                new String[]{url}, new NetReqParam("POST", null), NetClient.AUXI_TEXT);

        // The selected record is forwarded only after the server answers 0, stamped with the
        // current uid as "from" and sent to the topic "user/<members>".
        if (code == 0 && record) {
            JsonModal rs = (JsonModal) core.main.getShared("selected_record", false);
            if (rs != null) {
                rs.put("from", ((CoreInfo) core.main.getSetting()).getUid());
                byte[] ba = ChatUtil.toPayload(chatId, rs);
                ChatUtil.send("user/" + data.optString("members"), ba);
            }
        }

        // Wraps the code as a one-element array, e.g. 0 becomes "[0]".
        return "[" + code + "]";
    }

    public Object delete(WebCoreView core, JsonModal data, AjwxTask task) {
        CoreInfo info = (CoreInfo) core.main.getSetting();
        String chatId = data.getString("chat_id");
        int code = ChatListUtil.deleteChat(core.main, info, chatId);
        return "[" + code + "]";
    }

    public Object find(WebCoreView core, JsonModal data, AjwxTask task) {
        CoreInfo info = (CoreInfo) core.main.getSetting();
        JsonModal chat;

        // chat_id takes precedence; uid is used only when chat_id is absent, and null is returned
        // when neither yields an id.
        String id = (String) data.remove("chat_id");
        if (id != null)
            chat = ChatListUtil.getChat(core.main, info, id, data.optBoolean("detail"));
        else {
            id = data.optString("uid");
            chat = id != null ? ChatListUtil.getChatForUid(core.main, info, id) : null;
        }

        return chat;
    }

    public Object findLocal(WebCoreView core, JsonModal data, AjwxTask task) {
        CoreInfo info = (CoreInfo) core.main.getSetting();
        // Reads the chats held by CoreInfo, loading them once through loadChats when none are held
        // yet; a null load leaves the cache empty.
        if (info.getUserChats() == null) {
            JsonModal json = ChatListUtil.loadChats(core.main, info);
            if (json != null) info.setUserChats(json);
        }

        JsonModal chat;

        String id = (String) data.remove("chat_id");
        if (id != null) {
            chat = info.getChat(id);
        } else {
            id = data.optString("uid");
            chat = id != null ? info.getChatForUid(id) : null;
        }

        return chat;
    }

    public Object members(WebCoreView core, JsonModal data, AjwxTask task) {
        CoreInfo info = (CoreInfo) core.main.getSetting();
        String id = (String) data.remove("chat_id");
        // The check flag goes into the same argument slot that find fills with detail.
        JsonModal chat = ChatListUtil.getChat(core.main, info, id, data.optBoolean("check"));
        if (chat == null) return "[]";

        JsonModal map;
        boolean detail = data.optBoolean("detail");

        // ofModal moves the cursor into the member entry; the pop before returning moves it back,
        // and the two calls must stay paired.
        chat.ofModal("member");
        // A single member stored as an object yields a new modal holding either its contact data
        // or its raw member data.
        if (chat.isObject()) {
            map = new JsonModal(true);

            String uid = chat.getString("uid");
            if (detail) {
                map.put(info.getContact(uid));
            } else {
                map.putNotCast(chat.toGeneric());
            }

        } else if (detail) {
            map = new JsonModal(true);

            int len = chat.length();
            // Each array element is entered, its uid resolved to contact data, then left again
            // before the next one.
            for (int i = 0; i < len; i++) {
                chat.ofModal(i);
                String uid = chat.getString("uid");
                map.put(info.getContact(uid));
                chat.pop();
            }

        } else {
            // Without detail the member array is cloned, so the result does not depend on the
            // chat's cursor.
            map = chat.clone();
        }

        chat.pop();
        return map;
    }

    public Object config(WebCoreView core, JsonModal data, AjwxTask task) {
        // chat_id and type are removed so the remaining keys form the PUT body; chat_id "c1" with
        // type 2 becomes "c1?chatType=2".
        Object chatId = data.remove("chat_id"), chatType = data.remove("type");
        if (chatType != null) chatId = chatId.toString() + "?chatType=" + chatType;

        int code = core.main.getMainHttp().reqCode("chat.find",
                new Object[]{chatId}, new NetReqBody("PUT", data), NetClient.AUXI_TEXT);
        return "[" + code + "]";
    }

    public Object clear(WebCoreView core, JsonModal data, AjwxTask task) {
        CoreInfo info = (CoreInfo) core.main.getSetting();
        String chatId = data.optString("chat_id");

        int count;
        if (chatId != null) {
            // Clears one chat when chat_id is given, otherwise all chats, and returns the count,
            // e.g. "[3]".
            count = ChatHandler.clearChat(info, chatId);
        } else {
            count = ChatHandler.clearAllChats(info);
        }

        return "[" + count + "]";
    }

    public Object filter(WebCoreView core, JsonModal data, AjwxTask task) {
        CoreInfo info = (CoreInfo) core.main.getSetting();
        // check is read before data may be dropped; data without a "filter" member is dropped, so
        // filterChatList then receives null.
        boolean check = data != null && data.optBoolean("check");
        if (data != null && data.asModal("filter") == null) data = null;
        JsonModal json = ChatListUtil.getChats(core.main, info, check);

        // When a checked fetch returns nothing, the list already held by CoreInfo is used instead.
        if (json == null && check) json = info.getUserChats();
        if (json == null) return null;

        int len = json.length();
        // An empty list is returned as is, unless filter data is present and its count is 0, which
        // gives null.
        if (len == 0) return (data != null && data.optInt("count") == 0) ? null : json;

        return ChatHandler.filterChatList(info.getUid(), json, data);
    }

    public Object group(WebCoreView core, JsonModal data, AjwxTask task) {
        CoreInfo info = (CoreInfo) core.main.getSetting();
        boolean check = data != null && data.optBoolean("check");
        JsonModal json = ChatListUtil.getChats(core.main, info, check);
        if (json == null || json.length() == 0) return json;

        // A missing argument or type 0 uses the one-argument grouping; any other type is passed
        // on.
        int type = data != null ? data.optInt("type") : 0;
        return type == 0 ? ChatHandler.filterChatGroup(json) : ChatHandler.filterChatGroup(json, type);
    }

    public Object send(WebCoreView core, JsonModal data, AjwxTask task) {
        String uids = (String) data.remove("uid");
        String[] ids = uids.split(",");
        // With several recipients the payload is saved as text before mode is removed, so every
        // copy rebuilt after a send still holds mode (and chat in mode 2).
        String init_data = ids.length > 1 ? data.toString() : null;

        Integer mode = (Integer) data.remove("mode");
        // Mode 0 or absent treats the ids as user ids and mode 1 as chat ids. Mode 2 pairs each
        // chat id with the number at the same index in "chat", so uid "a,b" with chat "0,1" sends
        // to a with 0 and b with 1. Other modes send nothing, yet "[1]" is still returned.
        if (mode == null || mode == 0) {
            for (String uid : ids) {
                ChatHandler.sendToUser(core.main, uid, data);
                if (init_data != null) data = new JsonModal(init_data);
            }
        } else if (mode == 1) {
            for (String chatId : ids) {
                ChatHandler.sendToChat(core.main, chatId, data);
                if (init_data != null) data = new JsonModal(init_data);
            }
        } else if (mode == 2) {
            String chatModes = (String) data.remove("chat");
            String[] modes = chatModes.split(",");

            for (int i = 0; i < ids.length; i++) {
                ChatHandler.sendToChat(core.main, ids[i], Integer.parseInt(modes[i]), data);
                if (init_data != null) data = new JsonModal(init_data);
            }
        }
        return "[1]";
    }

    public Object talk(WebCoreView core, JsonModal data, AjwxTask task) {
        String res;
        String module = data.optString("module"); //第三方音视频呼叫
        // A module other than webrtc goes to a third-party call; otherwise a subsid marks a
        // message for an RTC session, and anything else opens a new call unless one is in
        // progress.
        if (module != null && !module.equals("webrtc")) {
            RtcUtil.callThird(module, data);
            res = "[1]";
        } else if (data.exist("subsid")) {   //RTC消息
            String from = data.optString("sid") + "@" + data.optString("subsid");
            int stream = 0;
            // asModal steps into extras so mode is read from there; pop steps back before the
            // joining list is read.
            if (data.asModal("extras") != null) {
                stream = data.optInt("mode");
                data.pop();
            }

            // A result of -1 answers "[0]" and 1 answers "[1]" without processing; any other value
            // passes the message to procMessage.
            int check = RtcUtil.isJoining(from, RtcUtil.getJoiningList(data), stream);
            if (check == -1) {
                res = "[0]";
            } else if (check == 1) {
                res = "[1]";
            } else {
                RtcUtil.procMessage(data);
                res = "[1]";
            }
        } else if (RtcUtil.isTalking()) {
            res = "[0]";
        } else {
            RtcUtil.open(core, data);
            res = "[1]";
        }

        return res;
    }

    public Object retry(WebCoreView core, JsonModal data, AjwxTask task) {
        MqttUtil.check();
        RtcUtil.check();
        return "[1]";
    }

    public Object setRtc(WebCoreView core, JsonModal data, AjwxTask task) {
        Object res;
        // A null argument returns the current settings. Otherwise only the first matching key, in
        // the order below, is applied and saved for the current user, so sending front and video
        // together updates only front.
        if (data == null) {
            JsonModal json = new JsonModal(false);

            json.put("front", RtcUtil.RTC_FRONT);
            json.put("video", RtcUtil.RTC_VIDEO);
            json.put("rotate", RtcUtil.RTC_ROTATE);

            json.put("ring", RtcUtil.isAlertRing());
            json.put("vibrator", RtcUtil.isAlertVibrator());
            json.put("keep", RtcUtil.isKeepService());
            json.put("alert", RtcUtil.isAlertOffline());
            json.put("rtcp", RtcUtil.isFixRtcpFb());
            json.put("wake", RtcUtil.isWakeOffline());
            json.put("mixed", RtcUtil.isMixedNetwrok());
            // True on Android 6.0 (API 23) and later, where battery optimization exists.
            json.put("doze", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);

            json.put("third", RtcUtil.RTC_THIRD);
            json.put("gainLevel", RtcUtil.RTC_GAIN_LEVEL);

            res = json;
        } else {
            if (data.exist("front")) {
                RtcUtil.RTC_FRONT = data.optBoolean("front");
                CoreInfo info = (CoreInfo) core.main.getSetting();
                core.main.getUserEdit(info.getUid()).
                        putString("_rtc_front", RtcUtil.RTC_FRONT ? "1" : "0").commit();
            } else if (data.exist("video")) {
                RtcUtil.setVideo(data.optInt("video"));
                CoreInfo info = (CoreInfo) core.main.getSetting();
                core.main.getUserEdit(info.getUid()).
                        putString("_rtc_video2", data.optString("video")).commit();
            } else if (data.exist("rotate")) {
                RtcUtil.RTC_ROTATE = data.optBoolean("rotate");
                CoreInfo info = (CoreInfo) core.main.getSetting();
                core.main.getUserEdit(info.getUid()).
                        putString("_rtc_rotate", RtcUtil.RTC_ROTATE ? "1" : "0").commit();
            } else if (data.exist("ring")) {
                RtcUtil.setAlertRing(data.optBoolean("ring"));
                CoreInfo info = (CoreInfo) core.main.getSetting();
                // ring and vibrator both save the value of RTC_ALERT after their setter runs, so
                // either change stores both flags.
                core.main.getUserEdit(info.getUid()).
                        putString("_rtc_alert", String.valueOf(RtcUtil.RTC_ALERT)).commit();
            } else if (data.exist("vibrator")) {
                RtcUtil.setAlertVibrator(data.optBoolean("vibrator"));
                CoreInfo info = (CoreInfo) core.main.getSetting();
                core.main.getUserEdit(info.getUid()).
                        putString("_rtc_alert", String.valueOf(RtcUtil.RTC_ALERT)).commit();
            } else if (data.exist("keep")) {
                RtcUtil.setKeepService(data.optBoolean("keep"));
                CoreInfo info = (CoreInfo) core.main.getSetting();
                // keep, alert, rtcp, wake and mixed all save RTC_EXTRA under the same key after
                // their setter runs.
                core.main.getUserEdit(info.getUid()).
                        putString("_rtc_extra", String.valueOf(RtcUtil.RTC_EXTRA)).commit();
            } else if (data.exist("alert")) {
                RtcUtil.setAlertOffline(data.optBoolean("alert"));
                CoreInfo info = (CoreInfo) core.main.getSetting();
                core.main.getUserEdit(info.getUid()).
                        putString("_rtc_extra", String.valueOf(RtcUtil.RTC_EXTRA)).commit();
            } else if (data.exist("rtcp")) {
                RtcUtil.setFixRtcpFb(data.optBoolean("rtcp"));
                CoreInfo info = (CoreInfo) core.main.getSetting();
                core.main.getUserEdit(info.getUid()).
                        putString("_rtc_extra", String.valueOf(RtcUtil.RTC_EXTRA)).commit();
            } else if (data.exist("wake")) {
                RtcUtil.setWakeOffline(data.optBoolean("wake"));
                CoreInfo info = (CoreInfo) core.main.getSetting();
                core.main.getUserEdit(info.getUid()).
                        putString("_rtc_extra", String.valueOf(RtcUtil.RTC_EXTRA)).commit();
            } else if (data.exist("mixed")) {
                RtcUtil.setMixedNetwork(data.optBoolean("mixed"));
                CoreInfo info = (CoreInfo) core.main.getSetting();
                core.main.getUserEdit(info.getUid()).
                        putString("_rtc_extra", String.valueOf(RtcUtil.RTC_EXTRA)).commit();
            } else if (data.exist("third")) {
                RtcUtil.RTC_THIRD = data.optInt("third");
                CoreInfo info = (CoreInfo) core.main.getSetting();
                core.main.getUserEdit(info.getUid()).
                        putString("_rtc_third", String.valueOf(RtcUtil.RTC_THIRD)).commit();
            } else if (data.exist("gainLevel")) {
                RtcUtil.RTC_GAIN_LEVEL = data.optInt("gainLevel");
                CoreInfo info = (CoreInfo) core.main.getSetting();
                core.main.getUserEdit(info.getUid()).
                        putString("_rtc_gain_level", String.valueOf(RtcUtil.RTC_GAIN_LEVEL)).commit();
            }
            res = "[1]";
        }
        return res;
    }

    public Object getDoze(WebCoreView core, JsonModal data, AjwxTask task) {
        // With fit the reply is "[true]" or "[false]" from canShow; without fit it is "[1]" when
        // battery optimizations are ignored, else null.
        boolean fit = data != null && data.optBoolean("fit");
        Object res;
        if (fit) {
            res = "[" + HwMdm.canShow(core.main, 1) + "]";
        } else {
            res = RtcUtil.isIgnoringBatteryOptimizations(core.main) ? "[1]" : null;
        }
        return res;
    }

    public Object setDoze(WebCoreView core, JsonModal data, AjwxTask task) {
        Object res;
        // fit defaults to true when there is no argument; if the statement can be shown it is
        // shown and "[2]" returned, otherwise the app asks to ignore battery optimizations.
        boolean fit = data == null || data.optBoolean("fit");
        if (fit && HwMdm.canShow(core.main, 1)) {
            HwMdm.showStatement(core.main);
            res = "[2]";
        } else {
            res = RtcUtil.setIgnoringBatteryOptimizations(core.main) ? "[1]" : null;
        }
        return res;
    }

    public Object setAuto(WebCoreView core, JsonModal data, AjwxTask task) {
        boolean fit = data == null || data.optBoolean("fit");
        if (fit && AssistUtil.showAutostart(core.main)) {
            return "[2]";
        }
        // Returns "[2]" when the autostart screen was shown; otherwise an array with 1 and the
        // solution URL in single quotes.
        return "[1,'" + AssistUtil.getSolutionUrl() + "']";
    }

    public Object createIfNotExist(WebCoreView core, JsonModal data, AjwxTask task) {
        CoreInfo info = (CoreInfo) core.main.getSetting();
        String uid = data.getString("uid");

        String chatId = ChatListUtil.getChatIdForUid(core.main, info, uid);
        if (chatId == null) {
            JsonModal chat = new JsonModal(false);
            // A missing chat is created with 0 as its type; a non-zero code is returned as
            // "[code]" and no id is read.
            int code = ChatListUtil.createChat(core.main, info, 0, uid, chat);
            if (code != 0) return "[" + code + "]";
            chatId = chat.getString("chat_id");
        }

        // The id is quoted, e.g. "[\"c1\"]".
        return "[\"" + chatId + "\"]";
    }

    /**
     * 查询用户的单对单和群组聊天
     */
    public Object join(WebCoreView core, JsonModal data, AjwxTask task) {
        CoreInfo info = (CoreInfo) core.main.getSetting();

        // Both results are built from the same list, fetched without a check, and joined as text
        // into one array.
        JsonModal list = ChatListUtil.getChats(core.main, info, false);
        JsonModal r1 = ChatHandler.filterChatList(info.getUid(), list, data);
        JsonModal r2 = ChatHandler.filterChatGroup(list);
        return "[" + r1 + "," + r2 + "]";
    }

    public Object predict(CoreActivity main, JsonModal data, AjwxTask task) {
        File file = new File((String) data.remove("path"));
        // The media type is guessed from the file name's extension, falling back to
        // application/octet-stream.
        String mediaType = URLConnection.guessContentTypeFromName(file.getAbsolutePath());
        if (mediaType == null) mediaType = "application/octet-stream";

        String[] params = LangUtil.toParams(data.toGeneric());
        return main.getMainHttp().reqModal("speech.predict", params,
                new NetReqBody("POST", file, mediaType));
    }

    public Object meeting(CoreActivity main, JsonModal data, AjwxTask task) {
        String chatId = (String) data.remove("chatId");
        String[] params = LangUtil.toParams(data.toGeneric());
        // chatId is removed and the remaining keys become the query after "<chatId>/meeting?",
        // sent as a PUT.
        chatId = NetA2Mapper.formatUrl(chatId + "/meeting?", params);

        return main.getMainHttp().reqModal("chat.find", new Object[]{chatId}, new NetReqParam("PUT"));
    }

    public Object meetingStatus(CoreActivity main, JsonModal data, AjwxTask task) {
        // Unlike meeting, chatId is read without removing it, and nothing else is sent.
        String chatId = data.optString("chatId") + "/meeting";
        return main.getMainHttp().reqModal("chat.find", new String[]{chatId}, new NetReqParam("GET"));
    }

    public Object face(CoreActivity main, JsonModal data, AjwxTask task) {
        String[] params = LangUtil.toParams(data.toGeneric());
        return main.getMainHttp().reqModal("chat.face", params, new NetReqParam("POST", null));
    }

    /**
     * 设置消息已读
     */
    public Object setRead(WebCoreView core, JsonModal data, AjwxTask task) {
        CoreInfo info = (CoreInfo) core.main.getSetting();
        // A missing argument or chatId marks every chat of the user as read.
        String chatId = data != null ? data.optString("chatId") : null;
        if (chatId != null) {
            ChatUtil.setRead(info.getUid(), chatId);
        } else {
            ChatUtil.setRead(info.getUid());
        }
        return "[1]";//总是成功
    }

    /**
     * 预加载聊天列表
     */
    public Object preload(CoreActivity main, JsonModal data, AjwxTask task) {
        CoreInfo info = (CoreInfo) main.getSetting();
        // Loads chats only when CoreInfo holds none, and always answers "[1]".
        if (info.getUserChats() == null) {
            JsonModal json = ChatListUtil.loadChats(main, info);
            if (json != null) info.setUserChats(json);
        }
        return "[1]";
    }

}
