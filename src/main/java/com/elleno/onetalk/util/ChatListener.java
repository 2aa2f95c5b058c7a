/*
 * Tracks which chats a page listens to, and passes chat messages back through call by formatting
 * format with the entry name and a payload. For a watched chat the payload is only the unread
 * count. For other chats it is the message itself. Unknown chat ids are ignored.
 */
package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.social.chat.ChatUtil;
import com.elleno.util.CallRef;
import com.elleno.util.JsonModal;

import java.util.HashMap;

/**
 * 对话管理器
 */
public class ChatListener {
    private String uid;
    private CallRef call;
    private String format;
    private HashMap<String, Object[]> map;

    public ChatListener(CoreActivity main, CallRef call, String format) {
        this.map = new HashMap<>();
        CoreInfo info = (CoreInfo) main.getSetting();
        this.uid = info.getUid();
        this.call = call;
        this.format = format;
    }

    /**
     * A waiting entry at once sends a message marked from the user, so the current unread count
     * goes out unchanged.
     */
    public void add(String chatId, String entry, boolean wait) {
        map.put(chatId, new Object[]{entry, wait});
        if (wait) {
            JsonModal data = new JsonModal(false);
            data.put("chat_id", chatId);
            data.put("from", uid);
            onMessage(data);
        }
    }

    public void remove(String chatId) {
        map.remove(chatId);
    }

    /**
     * With 3 stored unread, a message from someone else reports 4 and one from the user reports 3.
     * It returns true only when a message was passed on as is.
     */
    public boolean onMessage(JsonModal data) {
        String key = data.getString("chat_id");
        Object[] oa = map.get(key);
        if (oa == null) return false;
        if (Boolean.TRUE.equals(oa[1])) {
            long unread = ChatUtil.getUnread(uid, key);
            if (!uid.equals(data.opt("from"))) unread++;
            JsonModal result = new JsonModal(false);
            result.put("unread", unread);
            call.copyAndInvoke(null, String.format(format, oa[0], result));
        } else {
            call.copyAndInvoke(null, String.format(format, oa[0], data));
            return true;
        }
        return false;
    }
}
