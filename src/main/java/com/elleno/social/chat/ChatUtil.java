/*
 * Keeps chat messages and read receipts in the local SQLite tables "message" and "receipt", and
 * builds and parses the binary MQTT payloads that carry them. A payload is a channel byte (1 for
 * chat messages with a padded chat_id, 2 for receipts), a 16-byte cid, an 8-byte modified time and
 * a UTF-8 JSON body. save stores a row and returns the payload, so the sent cid and time match the
 * stored ones. merge and update store incoming messages. The newest synced time is the larger of a
 * SharedPreferences value and the newest stored row. Delete methods save that time first, so
 * removing rows never moves it back. WHERE and ORDER fragments come from ClauseUtil by key.
 */
package com.elleno.social.chat;

import android.content.ContentValues;
import android.content.SharedPreferences;

import com.elleno.mqtt.MqttUtil;
import com.elleno.social.ClauseUtil;
import com.elleno.social.StatelessUtil;
import com.elleno.social.UUIDUtil;
import com.elleno.sqlite.SQLiteHelper;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class ChatUtil {

    /**
     * increased picks rows newer than modified, otherwise rows older than it, newest first in both
     * cases. A count of 0 or less means no limit.
     */
    public static JsonModal list(String uid, String chatId, long modified, boolean increased, int count) {
        String order = ClauseUtil.getClause("desc_modified");
        String clause = increased ? ClauseUtil.getClause("wr_uid_chatId_gt_modified")
                : ClauseUtil.getClause("wr_uid_chatId_lt_modified");
        String[] bindargs = new String[]{uid, chatId, String.valueOf(modified)};
        String limits = count > 0 ? String.valueOf(count) : null;
        JsonModal list = SQLiteHelper.queryMap("message", null, clause, bindargs, order, limits);
        int size = list.length();
        Object extras;
        // ofModal selects row i and pop leaves it, so the extras column can be replaced in place.
        // The column is stored as text and is turned back into JSON here.
        for (int i = 0; i < size; ++i) {
            list.ofModal(i);
            extras = list.opt("extras");
            if (extras != null) {
                extras = LangUtil.text2Json((String)extras);
                list.putNotCast("extras", extras);
            }
            list.pop();
        }
        // Fetching newer messages counts as reading them, so the chat is marked read whenever rows
        // came back.
        if (increased && size > 0) {
            setRead(uid, chatId);
        }
        return list;
    }

    public static byte[] save(String uid, String chatId, JsonModal msg, boolean ack) {
        // from is only needed inside the payload. The table keeps the sender in uid/from_uid
        // instead, so from is removed again after encoding.
        msg.put("from", uid);
        int ctype = msg.optInt("ctype");
        // ctype 9 never asks for an ack, whatever the ack argument says.
        if (ack && ctype != 9) {
            msg.put("ack", 1); //1为发送ack回执
        }
        byte[] bytes = ChatUtil.toPayload(chatId, msg);
        msg.remove("from");
        // cid and modified are read back from the payload bytes just built (offsets 1–16 and
        // 17–24). This way the stored row and the sent message share the same id and time.
        msg.put("cid", LangUtil.toHex(bytes, 1, 16));
        msg.put("uid", uid);
        msg.put("from_uid", uid);
        msg.put("modified", UUIDUtil.readLong(bytes, 17));
        msg.put("chat_id", chatId);
        // Status 0 marks a locally written message; merge and update write 1 or 2 for received
        // ones.
        msg.put("status", 0);
        long time = SQLiteHelper.save("message", msg);
        // msg is filled in place, so after the call the caller's object mirrors the stored row and
        // gains the row id when the save did not return -1.
        if (time != -1) {
            msg.put("id", time);
        }
        return bytes; //返回Mqtt待发的数据
    }

    public static byte[] save(String uid, String chatId, JsonModal msg) {
        return ChatUtil.save(uid, chatId, msg, true);
    }

    public static void send(byte[] bytes) {
        MqttUtil.publish(bytes);
    }

    public static void send(String topic, byte[] bytes) {
        MqttUtil.publish(topic, bytes);
    }

    /**
     * Stores first and then publishes, so the message is in the database even if publishing fails.
     */
    public static void send(String uid, String chatId, JsonModal msg, boolean ack) {
        byte[] bytes = ChatUtil.save(uid, chatId, msg, ack);
        MqttUtil.publish(bytes);
    }

    public static void send(String uid, String chatId, JsonModal msg) {
         ChatUtil.send(uid, chatId, msg, true);
    }

    public static void send(String topic, String uid, String chatId, JsonModal msg, boolean ack) {
        byte[] bytes = ChatUtil.save(uid, chatId, msg, ack);
        MqttUtil.publish(topic, bytes);
    }

    public static void send(String topic, String uid, String chatId, JsonModal msg) {
        ChatUtil.send(topic, uid, chatId, msg, true);
    }

    /**
     * Rebuilds the payload of a stored message, keeping its original cid, modified and chat_id so
     * receivers see the same message again. The stored from_uid goes back into the from field.
     */
    private static byte[] recreate(JsonModal msg) {
        JsonModal clone = new JsonModal(false);
        clone.putNotCast("from", msg.get("from_uid"));
        clone.putNotCast("ack", msg.opt("ack"));
        clone.putNotCast("ref", msg.opt("ref"));
        clone.putNotCast("ctype", msg.get("ctype"));
        clone.putNotCast("title", msg.opt("title"));
        clone.putNotCast("content", msg.opt("content"));
        clone.putNotCast("extras", msg.opt("extras"));
        byte[] cid = UUIDUtil.parseHex(msg.getString("cid"));
        long time = msg.getLong("modified");
        String chatId = msg.getString("chat_id");
        byte[] bytes = ChatUtil.toPayload(cid, time, chatId, clone);
        return bytes; //返回Mqtt待发的数据
    }

    public static void resend(JsonModal msg) {
        byte[] bytes = recreate(msg);
        MqttUtil.publish(bytes);
    }

    public static void resend(String topic, JsonModal msg) {
        byte[] bytes = recreate(msg);
        MqttUtil.publish(topic, bytes);
    }

    //payload转ContentValues: from => uid/from_uid/status
    public static boolean merge(String uid, JsonModal msg, boolean recovery) {
        // Status is 2 for the user's own messages or for recovery, and 1 for messages from others.
        // Example: uid "a" receiving from "b" without recovery gives 1.
        String from = (String)msg.remove("from");
        int status = (recovery || uid.equals(from)) ? 2 : 1;
        String cid = msg.getString("cid");
        msg.put("uid", uid);
        msg.put("from_uid", from);
        msg.put("status", status);
        String parent = "ack_send";
        String clause = ClauseUtil.getClause("wr_uid_cid");
        String[] bindargs = new String[]{uid, cid};
        // The row is matched on uid and cid. The status and ack_send column names and a flag
        // telling whether someone else sent it are passed on to mergeStrict. Any affected row
        // counts as success.
        long affect = SQLiteHelper.mergeStrict("message", msg, clause, bindargs, "status", parent, !uid.equals(from));
        return affect != 0;
    }

    /**
     * Uses the same field mapping as merge but a plain update of the row with this uid and cid. It
     * returns the number of rows changed, 0 if none matched.
     */
    public static int update(String uid, JsonModal msg, boolean recovery) {
        String from = (String)msg.remove("from");
        int status = (recovery || uid.equals(from)) ? 2 : 1;
        String cid = msg.getString("cid");
        msg.put("uid", uid);
        msg.put("from_uid", from);
        msg.put("status", status);
        String clause = ClauseUtil.getClause("wr_uid_cid");
        return SQLiteHelper.update("message", msg, clause, new String[]{uid, cid});
    }

    private static final String KEY_LAST_MESSAGE = "last_message";

    //请求回执设计为主表的字段
    public static JsonModal wantReceipt(String uid, String chatId) {
        // Returns the first row the ack clause selects in this chat, with extras parsed, or null
        // if there is none.
        String clause = ClauseUtil.getClause("wr_uid_chatId_for_ack");
        JsonModal msg = SQLiteHelper.queryMap("message", null, clause, new String[]{uid, chatId}, null);
        if (msg != null) {
            Object extras = msg.opt("extras");
            if (extras != null) {
                extras = LangUtil.text2Json((String)extras);
                msg.putNotCast("extras", extras);
            }
        }
        return msg;
    }

    /**
     * The receipt names the reader (msg's uid) as from, points to the original through origin_cid
     * and its chat through topic, and is stamped now. It is encoded on channel 2, so it carries no
     * padded chat_id.
     */
    public static byte[] newReceipt(JsonModal msg) {
        JsonModal receipt = new JsonModal(false);
        receipt.put("from", msg.opt("uid"));
        receipt.put("ctype", 130);
        receipt.put("origin_cid", msg.opt("cid"));
        receipt.put("topic", msg.opt("chat_id"));
        receipt.put("ack_type", 1);
        receipt.put("ack_time", System.currentTimeMillis());
        return ChatUtil.toPayload(receipt); //返回Mqtt待发的数据
    }

    //保存回执并更新原消息的ack_send或ack_num
    public static boolean addReceipt(String uid, JsonModal msg, int count) {
        JsonModal receipt = new JsonModal(false);
        receipt.put("uid", uid);
        receipt.put("origin_cid", msg.opt("origin_cid"));
        receipt.put("topic", msg.opt("topic"));
        receipt.put("from_uid", msg.opt("from")); //回执来源
        receipt.put("ctype", msg.opt("ctype"));
        receipt.put("ack_type", msg.opt("ack_type"));
        receipt.put("ack_time", msg.opt("ack_time"));
        String[] args = new String[] {uid, msg.optString("origin_cid"), msg.optString("from")};
        String clause = ClauseUtil.getClause("wr_uid_origin_cid_from_uid");
        // The receipt is stored once per user, original cid and sender. time greater than 0 is
        // taken to mean a new row was written.
        long time = SQLiteHelper.unique("receipt", receipt, clause, args);
        // count 0 always marks the original as acked (ack_send 2). A positive count is written to
        // ack_num only when the receipt row was new. Example: count 3 with a new receipt stores
        // ack_num 3; the same receipt again returns false and changes nothing.
        if (count <= 0 || time > 0) {
            ContentValues cv = new ContentValues();
            if (count == 0) {
                cv.put("ack_send", 2);
            } else {
                cv.put("ack_num", count);
            }
            args = new String[]{uid, msg.optString("origin_cid")};
            clause = ClauseUtil.getClause("wr_uid_cid");
            int affect = SQLiteHelper.update("message", cv, clause, args);
            return affect > 0;
        }
        return false; //未处理原消息
    }

    //保存回执成员列表并更新原消息的ack_all
    public static boolean setReceiptMembers(JsonModal msg, JsonModal list) {
        // The member list is stored as the extras of a receipt row that the user files against
        // their own message. The receipt is keyed by uid, cid and uid as sender, so calling again
        // merges into the same row.
        String uid = msg.optString("uid");
        JsonModal receipt = new JsonModal(false);
        receipt.put("uid", uid);
        receipt.put("origin_cid", msg.opt("cid"));
        receipt.put("topic", msg.opt("chat_id"));
        receipt.put("from_uid", uid);
        receipt.put("ctype", 130);
        receipt.put("ack_type", 1);
        receipt.put("ack_time", System.currentTimeMillis());
        receipt.put("extras", list);
        String[] args = new String[] {uid, msg.optString("cid"), uid};
        String clause = ClauseUtil.getClause("wr_uid_origin_cid_from_uid");
        boolean ok = SQLiteHelper.merge("receipt", receipt, clause, args);
        // ack_all records how many members should answer. Example: a list of 5 members stores 5,
        // which getReceiptCount later reads.
        if (ok) {
            ContentValues cv = new ContentValues();
            cv.put("ack_all", list.length());
            args = new String[]{uid, msg.optString("cid")};
            clause = ClauseUtil.getClause("wr_uid_cid");
            int affect = SQLiteHelper.update("message", cv, clause, args);
            return affect > 0;
        }
        return false;
    }

    //根据原始消息的CID查询回执列表
    public static JsonModal listReceipts(String uid, String cid) {
        // Oldest receipt first, with each row's extras text turned back into JSON.
        String order = ClauseUtil.getClause("asc_ack_time");
        String clause = ClauseUtil.getClause("wr_uid_origin_cid");
        JsonModal list = SQLiteHelper.queryMap("receipt", null, clause, new String[]{uid, cid}, order, null);
        int size = list.length();
        Object extras;
        for (int i = 0; i < size; ++i) {
            list.ofModal(i);
            extras = list.opt("extras");
            if (extras != null) {
                extras = LangUtil.text2Json((String)extras);
                list.putNotCast("extras", extras);
            }
            list.pop();
        }
        return list;
    }

    public static long getReceiptCount(String uid, String cid) {
        String column = "ack_all";
        String clause = ClauseUtil.getClause("wr_uid_cid");
        Number number = SQLiteHelper.queryNumber("message", column, clause, new String[]{uid, cid});
        // Reading ack_all gives 0 when the message row does not exist.
        return number != null ? number.longValue() : 0;
    }

    /**
     * Newest modified time among this user's stored messages, or 0 when there are none.
     */
    private static long getLastTime(String uid) {
        String column = ClauseUtil.getClause("co_max_modified");
        String clause = ClauseUtil.getClause("wr_uid_for_message");
        Number number = SQLiteHelper.queryNumber("message", column, clause, new String[]{uid});
        return number != null ? number.longValue() : 0;
    }

    /**
     * Taking the maximum keeps the sync point even after messages are deleted. Example: preference
     * 500 and newest row 400 give 500. ChatMqtt.getUserName uses this value as the start time in
     * the topic.
     */
    public static long getSyncTime(String uid) {
        SharedPreferences preferences = StatelessUtil.getUserPref(uid);
        long preference = preferences.getLong(KEY_LAST_MESSAGE, 0);
        long dbtimed = getLastTime(uid);
        return Math.max(preference, dbtimed);
    }

    /**
     * Only moves the stored value forward. commit writes synchronously before the delete methods
     * remove rows.
     */
    public static void setSyncTime(String uid) {
        SharedPreferences preferences = StatelessUtil.getUserPref(uid);
        long dbtimed = getLastTime(uid);
        long preference = preferences.getLong(KEY_LAST_MESSAGE, 0);
        if (dbtimed > preference) {
            preferences.edit().putLong(KEY_LAST_MESSAGE, dbtimed).commit();
        }
    }

    /**
     * Like the one-argument form, but takes the given time. A smaller time is ignored, so the
     * value never decreases.
     */
    public static void setSyncTime(String uid, long time) {
        SharedPreferences preferences = StatelessUtil.getUserPref(uid);
        long preference = preferences.getLong(KEY_LAST_MESSAGE, 0);
        if (time > preference) {
            preferences.edit().putLong(KEY_LAST_MESSAGE, time).commit();
        }
    }

    /**
     * Only removes the key from the caller's editor; the caller still has to commit or apply it.
     */
    public static SharedPreferences.Editor clear(SharedPreferences.Editor editor) {
        editor.remove(KEY_LAST_MESSAGE);
        return editor;
    }

    public static long getCount(String uid) {
        String column = ClauseUtil.getClause("co_count");
        String clause = ClauseUtil.getClause("wr_uid");
        Number number = SQLiteHelper.queryNumber("message", column, clause, new String[]{uid});
        return number != null ? number.longValue() : 0;
    }

    public static long getCount(String uid, String chatId) {
        String column = ClauseUtil.getClause("co_count");
        String clause = ClauseUtil.getClause("wr_uid_chatId");
        Number number = SQLiteHelper.queryNumber("message", column, clause, new String[]{uid, chatId});
        return number != null ? number.longValue() : 0;
    }

    public static long getCount(String uid, String chatId, int[] types) {
        String column = ClauseUtil.getClause("co_count");
        String clause = ClauseUtil.getClause("wr_uid_chatId");
        String[] bindargs;
        int i, j;
        // Each type adds one ctype=? placeholder and one bind argument after uid and chatId.
        // Example: types {1,3} appends " and (ctype=? or ctype=?)" with bindargs [uid, chatId,
        // "1", "3"].
        if (types != null) {
            bindargs = new String[2 + types.length];
            StringBuilder sb = new StringBuilder(clause);
            sb.append(" and (");
            for (i = 0, j = 2;i < types.length;++i, ++j) {
                if (i > 0) {
                    sb.append(" or ");
                }
                sb.append("ctype=?");
                bindargs[j] = String.valueOf(types[i]);
            }
            sb.append(")");
            clause = sb.toString();
        } else {
            bindargs = new String[2];
        }
        bindargs[0] = uid;
        bindargs[1] = chatId;
        Number number = SQLiteHelper.queryNumber("message", column, clause, bindargs);
        return number != null ? number.longValue() : 0;
    }

    public static long getUnread(String uid, String chatId) {
        String column = ClauseUtil.getClause("co_count");
        // What counts as unread is defined by the ClauseUtil fragment; setRead uses the same
        // fragment and writes status 2.
        String clause = ClauseUtil.getClause("wr_uid_chatId_for_unread");
        Number number = SQLiteHelper.queryNumber("message", column, clause, new String[]{uid, chatId});
        return number != null ? number.longValue() : 0;
    }

    public static long getUnread(String uid) {
        String column = ClauseUtil.getClause("co_count");
        String clause = ClauseUtil.getClause("wr_uid_for_unread");
        Number number = SQLiteHelper.queryNumber("message", column, clause, new String[]{uid});
        return number != null ? number.longValue() : 0;
    }

    public static JsonModal getTop(String uid, String chatId) {
        String clause = ClauseUtil.getClause("wr_uid_chatId");
        String order = ClauseUtil.getClause("desc_modified");
        // With newest-first order, the single row returned is the latest message of the chat, or
        // null.
        JsonModal msg = SQLiteHelper.queryMap("message", null, clause, new String[]{uid, chatId}, order);
        if (msg != null) {
            Object extras = msg.opt("extras");
            if (extras != null) {
                extras = LangUtil.text2Json((String)extras);
                msg.putNotCast("extras", extras);
            }
        }
        return msg;
    }

    public static JsonModal getTop(String uid, String chatId, long modified) {
        // Returns the latest message newer than modified, or null when nothing newer exists.
        String clause = ClauseUtil.getClause("wr_uid_chatId_gt_modified");
        String order = ClauseUtil.getClause("desc_modified");
        JsonModal msg = SQLiteHelper.queryMap("message", null, clause, new String[]{uid, chatId, String.valueOf(modified)}, order);
        if (msg != null) {
            Object extras = msg.opt("extras");
            if (extras != null) {
                extras = LangUtil.text2Json((String)extras);
                msg.putNotCast("extras", extras);
            }
        }
        return msg;
    }

    public static void setRead(String uid, String chatId) {
        String clause = ClauseUtil.getClause("wr_uid_chatId_for_unread");
        ContentValues cv = new ContentValues();
        cv.put("status", 2);
        SQLiteHelper.update("message", cv, clause, new String[]{uid, chatId});
    }

    public static void setRead(String uid) {
        String clause = ClauseUtil.getClause("wr_uid_for_unread");
        ContentValues cv = new ContentValues();
        cv.put("status", 2);
        SQLiteHelper.update("message", cv, clause, new String[]{uid});
    }

    public static int delete(String uid, String cid) {
        // The sync time is saved before the rows go, so getSyncTime does not fall back to an older
        // time after the newest messages are deleted.
        setSyncTime(uid);
        String clause = ClauseUtil.getClause("wr_uid_cid");
        return SQLiteHelper.delete("message", clause, new String[]{uid, cid});
    }

    public static int deleteAll(String uid, String chatId) {
        setSyncTime(uid);
        String clause = ClauseUtil.getClause("wr_uid_chatId");
        return SQLiteHelper.delete("message", clause, new String[]{uid, chatId});
    }

    public static int deleteAll(String uid) {
        setSyncTime(uid);
        String clause = ClauseUtil.getClause("wr_uid");
        return SQLiteHelper.delete("message", clause, new String[]{uid});
    }

    public static JsonModal list(String uid, String chatId, long modified, int[] types, int count) {
        String order = ClauseUtil.getClause("desc_modified");
        // modified 0 means a first page: every row newer than 0, newest first. Any other value
        // pages backwards through rows older than it. Unlike the other list method, this one does
        // not mark anything read.
        String clause = modified == 0 ? ClauseUtil.getClause("wr_uid_chatId_gt_modified")
                : ClauseUtil.getClause("wr_uid_chatId_lt_modified");
        String[] bindargs;
        int i, j;
        if (types != null) {
            bindargs = new String[3 + types.length];
            StringBuilder sb = new StringBuilder(clause);
            sb.append(" and (");
            // Type placeholders start at index 3, after uid, chatId and modified.
            for (i = 0, j = 3;i < types.length;++i, ++j) {
                if (i > 0) {
                    sb.append(" or ");
                }
                sb.append("ctype=?");
                bindargs[j] = String.valueOf(types[i]);
            }
            sb.append(")");
            clause = sb.toString();
        } else {
            bindargs = new String[3];
        }
        bindargs[0] = uid;
        bindargs[1] = chatId;
        bindargs[2] = String.valueOf(modified);
        String limits = count > 0 ? String.valueOf(count) : null;
        JsonModal list = SQLiteHelper.queryMap("message", null, clause, bindargs, order, limits);
        int size = list.length();
        Object extras;
        for (i = 0; i < size; ++i) {
            list.ofModal(i);
            extras = list.opt("extras");
            if (extras != null) {
                extras = LangUtil.text2Json((String)extras);
                list.putNotCast("extras", extras);
            }
            list.pop();
        }
        return list;
    }

    public static JsonModal find(String uid, String cid) {
        String clause = ClauseUtil.getClause("wr_uid_cid");
        JsonModal msg = SQLiteHelper.queryMap("message", null, clause, new String[]{uid, cid}, null);
        if (msg != null) {
            Object extras = msg.opt("extras");
            if (extras != null) {
                extras = LangUtil.text2Json((String)extras);
                msg.putNotCast("extras", extras);
            }
        }
        return msg;
    }

    //格式: 通道(1) + cid(16) + modified(8) + [通道1时chat_id(36)] + json
    public static JsonModal parsePayload(byte[] data) {
        JsonModal msg = new JsonModal(false);
        // Bytes 1–16 become the hex cid, and the 8 bytes from offset 17 become modified.
        msg.put("cid", LangUtil.toHex(data, 1, 16));
        msg.put("modified", UUIDUtil.readLong(data, 17));

        // A 25-byte payload has a header only, so the message holds just cid and modified.
        if (data.length > 25) {
            int from;
            if (data[0] == 1) {
                // On channel 1 the next 36 bytes are the chat_id. trim drops the zero padding
                // toPayload adds, and the JSON starts at offset 61.
                String topic = new String(data, 25, 36).trim();
                msg.put("chat_id", topic);
                from = 25 + 36;
            } else {
                from = 25;
            }
            String jsontext = LangUtil.string(data, from, 0);
            Object jsondata = LangUtil.text2Json(jsontext);
            if (jsondata != null) {
                // The JSON fields are joined into the same object that already holds cid, modified
                // and chat_id.
                LangUtil.join(msg.toGeneric(), jsondata);
            }
        }
        return msg;
    }

    public static byte[] toPayload(byte[] cid, long modified, String group, JsonModal jsondata) {
        byte[] bytes = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bos);
        try {
            // Channel byte 1 marks a chat payload with a chat_id field, which parsePayload reads
            // back.
            os.writeByte(1);
            os.write(cid);
            // DataOutputStream writes the long as 8 bytes, filling offsets 17 to 24 after a
            // 16-byte cid.
            os.writeLong(modified);
            os.write(group.getBytes());
            // Pads the chat_id to 36 bytes with zeros. Example: a 32-character id gets 4 zero
            // bytes.
            if (group.length() < 36) {
                os.write(new byte[36 - group.length()]);
            }
            byte[] jsonbuf = jsondata.toString().getBytes("UTF-8");
            os.write(jsonbuf);
            bytes = bos.toByteArray();
        } catch (Exception ex) {
            Logger.t("MqttUtil", "write error", ex);
        }
        try {
            os.close();
            bos.close();
        } catch (Exception ex) {
            Logger.t("MqttUtil", "close error", ex);
        }
        return bytes;
    }

    public static byte[] toPayload(String topic, JsonModal jsondata) {
        // A new random cid and the current time make a new message on every call.
        byte[] cid = UUIDUtil.createAsBytes();
        long time = System.currentTimeMillis();
        return toPayload(cid, time, topic, jsondata);
    }

    public static byte[] toPayload(byte[] cid, long modified, JsonModal jsondata) {
        byte[] bytes = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bos);
        try {
            // Channel 2 has no chat_id field, so the JSON begins right after the 25-byte header.
            os.writeByte(2);
            os.write(cid);
            os.writeLong(modified);
            byte[] jsonbuf = jsondata.toString().getBytes("UTF-8");
            os.write(jsonbuf);
            bytes = bos.toByteArray();
        } catch (Exception ex) {
            Logger.t("MqttUtil", "write error", ex);
        }
        try {
            os.close();
            bos.close();
        } catch (Exception ex) {
            Logger.t("MqttUtil", "close error", ex);
        }
        return bytes;
    }

    public static byte[] toPayload(JsonModal jsondata) {
        // Also generates a new cid and uses the current time; newReceipt builds its receipts this
        // way.
        byte[] cid = UUIDUtil.createAsBytes();
        long time = System.currentTimeMillis();
        return toPayload(cid, time, jsondata);
    }
}
