/*
 * Connects one chat of the account in uid to the local message store (ChatUtil), MQTT topics and a
 * ChatEvent listener that shows messages. Member names and avatars come from the chat modal's
 * "member" field, which is a single object for a one-peer chat and an array otherwise, and are
 * cached in membersMap until clear() recycles the bitmaps. fetchFirst loads the newest page and
 * sets afterTime and beforeTime; fetchAfter, merge and fetchBefore continue from those bounds.
 * Outgoing messages pass through save, which records each UI item by cid in sendingMap, so the
 * echoed copy updates that item instead of adding a second one. startReceipt runs a background
 * loop that sends receipts until stopReceipt interrupts it or MqttUtil.MQTT_EVENT becomes null.
 */
package com.elleno.social.chat;

import android.graphics.Bitmap;

import com.elleno.mqtt.MqttUtil;
import com.elleno.social.AccountUtil;
import com.elleno.social.ChatListUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.ContactUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeUi;

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 聊天室的模型适应器
 */
public class ChatAdapter {
    /**
     * Account id of the local user: every ChatUtil call is scoped to it, and a message whose
     * from_uid equals it counts as one's own in fetchAfter and merge.
     */
    private String uid;
    private String chatId;
    private String topic;
    /**
     * Chat record holding type, status, title, alias, member and similar keys; the first
     * constructor leaves it null, so the accessors that read it throw NullPointerException until
     * setChat is called.
     */
    private JsonModal chat;

    /**
     * A null event is replaced by ChatLogEvent, so fetch and send paths can call event methods
     * without null checks.
     */
    public ChatAdapter(String uid, String chatId, ChatEvent event, int pageSize) {
        this.uid = uid;
        this.chatId = chatId;
        this.event = event;
        this.pageSize = pageSize;
        if (event == null) this.event = new ChatLogEvent();
    }

    public ChatAdapter(String uid, JsonModal chat, ChatEvent event, int pageSize) {
        this(uid, chat.getString("chat_id"), event, pageSize);
        this.chat = chat.clone();
        // Service chats get a topic derived from chatId, and all other chats get getTopic(null);
        // topic stays null when MQTT_EVENT is null, and the send methods then fall back to the
        // topic-less ChatUtil.send overload.
        if (MqttUtil.MQTT_EVENT != null) this.topic = MqttUtil.MQTT_EVENT.getTopic(isService() ? chatId : null);
        // Service chats never request receipts; needReceipt is passed to ChatUtil.save for every
        // saved message.
        this.needReceipt = !isService();
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public JsonModal getChat() {
        return chat;
    }

    public void setChat(JsonModal chat) {
        this.chat = chat;
    }

    /**
     * Takes the first non-empty value of alias, ct_a, ct_n; for example, an empty alias, no ct_a
     * and ct_n "Li" gives "Li", and if all three are empty the result is "匿名".
     */
    private static String getValidName(JsonModal user) {
        String nam = user.optString("alias");
        if (! LangUtil.hasLength(nam)) {
            nam = user.optString("ct_a");
            if (! LangUtil.hasLength(nam)) {
                nam = user.optString("ct_n");
                if (LangUtil.hasLength(nam)) ; else
                    nam = "匿名";
            }
        }
        return nam;
    }

    /**
     * Returns a String name, or an Object[] {name, avatar} when withAvatar is set; callers cast to
     * the matching type.
     */
    private static Object createMember(JsonModal list, String uid, boolean withAvatar) {
        JsonModal user = new JsonModal(false);
        user.put("uid", uid);
        ContactUtil.mapContact(user, uid);
        // The new entry is appended to the given list, so a uid missing from the member array is
        // added to it and is found by later lookups.
        list.putNotCast(user.toGeneric());
        // A length above 1 means mapContact added fields besides uid; with only uid present the
        // contact is unknown and the anonymous name is used.
        return user.length() > 1 ? (withAvatar ? new Object[] {
                getValidName(user), AccountUtil.loadAvatar(user, 0)
        } : getValidName(user)) : (withAvatar ? new Object[] { "匿名", null } : "匿名");
    }

    public static String getValidName(JsonModal chat, String uid) {
        String name = null;

        // Moves the modal's cursor into "member"; every branch below pops back out, so the
        // caller's modal is left where it was.
        chat.ofModal("member");

        if (! chat.isObject()) {
            int len = chat.length();
            for (int i = 0; i < len; i++) {
                chat.ofModal(i);
                if (uid.equals(chat.getString("uid"))) {
                    name = getValidName(chat);
                    chat.pop();
                    break;
                }
                chat.pop();
            }
            if (name == null) {
                // No member matched uid, so one is created from contacts and appended to the
                // member array as a side effect.
                name = (String) createMember(chat, uid, false);
            }
        } else {
            // A single-object member is the only peer, so its name is returned without comparing
            // uid.
            name = getValidName(chat);
        }

        chat.pop();
        return name;
    }

    /**
     * Joins the member names with '、' and adds "、我" for the local user; for example, members A and
     * B give "A、B、我", which ellipsize cuts to 15 characters.
     */
    private static String joinNames(JsonModal list) {
        String ttl;
        int len = list.length();
        if (len > 0) {
            StringBuilder bs = new StringBuilder();
            for (int i = 0; i < len; i++) {
                list.ofModal(i);
                if (i > 0) bs.append('、');
                bs.append(getValidName(list));
                list.pop();
            }
            bs.append("、我");
            ttl = CommonUtil.ellipsize(bs.toString(), 15);
        } else {
            // An empty member array gives a title that shows only the local user.
            ttl = "我(暂无群成员)";
        }
        return ttl;
    }

    /**
     * 取得群组的最佳标题
     * @param chat 群组数据: {title, member}
     * @return 标题
     */
    public static String getBestTitle(JsonModal chat) {
        // An explicit title wins; otherwise the title comes from the member object's name or from
        // the joined member names.
        String ttl = chat.optString("title");
        if (! LangUtil.hasLength(ttl)) {
            chat.ofModal("member");
            if (chat.isObject()) {
                ttl = getValidName(chat);
            } else {
                ttl = joinNames(chat);
            }
            chat.pop();
        }
        return ttl;
    }

    /**
     * 取得群组成员的最佳名称，优先取群组数据中的别名，否则将取昵称
     * @param chat 群组数据: {alias}
     * @param user 群成员数据: {nickname}
     * @return 群成员名称
     */
    public static String getBestAlias(JsonModal chat, JsonModal user) {
        // A chat-level alias overrides the user's nickname; LangUtil.isEmpty decides when the
        // alias is missing.
        String alias = chat.optString("alias");
        if (LangUtil.isEmpty(alias))
            alias = user.getString("nickname");
        return alias;
    }

    /**
     * 取得群组的最佳头像
     * @param chat {avatar_m,member[{avatar_m}]}
     * @return 群头像主图的地址
     */
    public static String getBestAvatar(JsonModal chat) {
        String url;
        // Group chats use the chat's own avatar_m; other chats use the avatar_m of the single
        // member object.
        if (chat.getInt("type") == ChatListUtil.TYPE_GROUP) {
            url = chat.optString("avatar_m");
        } else {
            chat.ofModal("member");
            url = chat.optString("avatar_m");
            chat.pop();
        }
        return url;
    }

    public int getType() {
        return chat.getInt("type");
    }

    public boolean isPrivate() {
        return chat.getInt("type") == ChatListUtil.TYPE_PRIVATE;
    }

    public boolean isGroup() {
        return chat.getInt("type") == ChatListUtil.TYPE_GROUP;
    }

    public boolean isService() {
        return chat.getInt("type") == ChatListUtil.TYPE_SERVICE;
    }

    public int getStatus() {
        return chat.getInt("status");
    }

    public String getTitle() {
        return chat.optString("title");
    }

    public void setTitle(String title) {
        chat.put("title", title);
    }

    public String getAlias() {
        return chat.optString("alias");
    }

    public void setAlias(String alias) {
        chat.put("alias", alias);
    }

    public boolean isQuiet() {
        return chat.optInt("quiet") == 1;
    }

    public void setQuiet(boolean quiet) {
        chat.put("quiet", quiet ? 1 : 0);
    }

    public boolean isTop() {
        return chat.optInt("top") == 1;
    }

    public void setTop(boolean top) {
        chat.put("top", top ? 1 : 0);
    }

    public boolean isAdmin() {
        return chat.optInt("admin") == 1;
    }

    /**
     * 取得群组的扩展类型标记
     * @return 1 就是机构类型，2 是测试群
     */
    public int getExtFlag() {
        return chat.optInt("ext_flag");
    }

    public boolean isExtOrg() {
        return getExtFlag() == 1;
    }

    public boolean isExtBeta() {
        return getExtFlag() == 2;
    }

    /**
     * 获取群公告
     * @return 群公告内容
     */
    public String getNotice() {
        return chat.optString("notice");
    }

    /**
     * 设置群公告
     * @param notice 群公告内容
     */
    public void setNotice(String notice) {
        chat.put("notice", notice);
    }

    /**
     * 获取置顶消息
     * @return 置顶消息JSON字符串
     */
    public String getTopMsg() {
        String topMsg = chat.optString("top_msg");

        // 如果置顶消息内容长度不足 10 个字符，我们就视为无置顶了
        if (topMsg != null && topMsg.length() < 10)
            topMsg = null;

        return topMsg;
    }

    /**
     * 设置置顶消息
     * @param topMsg 置顶消息JSON字符串
     */
    public void setTopMsg(String topMsg) {
        chat.put("top_msg", topMsg);
    }

    /**
     * 取得群聊中的成员数据
     * @return member 数据
     */
    public JsonModal getChatMembers() {
        return chat.optModal("member");
    }

    /**
     * 移除群聊中的几个成员
     * @param uids 需要移除的用户IDs
     */
    public void removeChatMembers(String[] uids) {
        // Rebuilds the member array without any entry whose uid is in uids; a single-object member
        // is left unchanged, and cached entries in membersMap are not removed.
        chat.ofModal("member");
        if(chat.isArray()) {
            JsonModal copy = new JsonModal(true);
            int len = chat.length();
            for (int i = 0; i < len; i++) {
                chat.ofModal(i);
                String uid = chat.getString("uid");
                for (String match : uids) {
                    if (match.equals(uid)) {
                        uid = null;
                        break;
                    }
                }
                if (uid != null)
                    copy.putNotCast(chat.toGeneric());
                chat.pop();
            }
            // The array is replaced only when something was removed: pop returns to the chat
            // level, and push stores the filtered copy under "member".
            if (copy.length() != len) {
                chat.pop();
                chat.push("member", copy);
            }
        }
        chat.pop();
    }

    /**
     * 使用了缓存的，返回可以重复使用的 Object 数据：uid/name/avatar
     * @return { [uid,{name,avatar}] , ... }
     */
    public Object[][] getMembers() {
        // Each row is {uid, {name, avatar}}, and the inner array is the same instance cached in
        // membersMap, so getMember and getMembers share it.
        Object[][] lst;
        if (membersMap == null) membersMap = new HashMap<>();
        chat.ofModal("member");
        if (chat.isObject()) {
            String uid = chat.getString("uid");
            // An existing cache entry is reused instead of reloading the avatar bitmap.
            Object[] user = membersMap.get(uid);
            if (user == null) {
                user = new Object[] {
                        getValidName(chat), AccountUtil.loadAvatar(chat, 0)
                };
                membersMap.put(uid, user);
            }
            lst = new Object[][]{{uid, user}};
        } else {
            int len = chat.length();
            lst = new Object[len][];
            for (int i = 0; i < len; i++) {
                chat.ofModal(i);
                String uid = chat.getString("uid");
                Object[] user = membersMap.get(uid);
                if (user == null) {
                    user = new Object[] {
                            getValidName(chat), AccountUtil.loadAvatar(chat, 0)
                    };
                    membersMap.put(uid, user);
                }
                lst[i] = new Object[]{uid, user};
                chat.pop();
            }
        }
        chat.pop();
        return lst;
    }

    private HashMap<String, Object[]> membersMap;   // Uid => [name, avatar]
    /**
     * Looks in the cache first, then in the member data. A single-object member answers for any
     * uid, and an unknown uid in an array is created through createMember; the result is cached
     * under uid either way.
     */
    public Object[] getMember(String uid) {
        Object[] user;
        if (membersMap == null) {
            membersMap = new HashMap<>();
            user = null;
        } else {
            user = membersMap.get(uid);
            if (user != null) return user;
        }

        chat.ofModal("member");
        if (! chat.isObject()) {
            int len = chat.length();
            for (int i = 0; i < len; i++) {
                chat.ofModal(i);
                if (uid.equals(chat.getString("uid"))) {
                    user = new Object[] {
                            getValidName(chat), AccountUtil.loadAvatar(chat, 0)
                    };
                    chat.pop();
                    break;
                }
                chat.pop();
            }
            if (user == null) { // 找不到成员时采用创建方式，其内部自动保存成员数据
                user = (Object[]) createMember(chat, uid, true);
            }
        } else {
            user = new Object[] {
                    getValidName(chat), AccountUtil.loadAvatar(chat, 0)
            };
        }

        chat.pop();
        membersMap.put(uid, user);
        return user;
    }

    public void setMember(JsonModal user) {
        if (membersMap == null) {
            membersMap = new HashMap<>();
        }

        // The name comes from getBestAlias, so the chat's alias takes precedence over the user's
        // nickname.
        Bitmap bm = AccountUtil.loadAvatar(user, 0);
        String nam = getBestAlias(chat, user);

        membersMap.put(uid, new Object[] {nam, bm});
    }

    /**
     * 将 user 数据添加到 member 列表中，但不会保存到 JsonModal member 数组中
     * @param uid 用户UID
     * @param user member 列表中的一行数据
     * @return 返回结果格式和 getMember() 一样，{name,avatar}
     */
    public Object[] addMember(String uid, JsonModal user) {
        if (membersMap == null) {
            membersMap = new HashMap<>();
        }

        Bitmap bm = AccountUtil.loadAvatar(user, 0);
        // Unlike setMember, the name here follows the alias/ct_a/ct_n chain of the user record.
        String nam = getValidName(user);
        Object[] data = new Object[] {nam, bm};

        membersMap.put(uid, data);
        return data;
    }

    /**
     * 将 name/avatar 添加到 member 列表中，但不会保存到 JsonModal member 数组中
     * @param uid 用户UID
     * @param name 新添加群成员的名字
     * @param avatar 群成员的头像，可以为 null 的
     * @return 返回结果格式都是一样，{name,avatar}
     */
    public Object[] addMember(String uid, String name, Bitmap avatar) {
        if (membersMap == null) {
            membersMap = new HashMap<>();
        }

        Object[] data = new Object[] {name, avatar};

        membersMap.put(uid, data);
        return data;
    }

    /**
     * 取得群成员的UID，如果非单聊，则返回NULL
     * @return 单聊的时候，返回对方的UID
     */
    public String getPeerUid() {
        String uid = null;
        chat.ofModal("member");
        if (chat.isObject()) { // 如果是个单例对象
            uid = chat.getString("uid");
        }
        chat.pop();
        return uid;
    }

    /**
     * 取得群组的拥有者数据
     */
    public JsonModal getOwnerData() {
        JsonModal owner;
        chat.ofModal("member");
        // Only a single-object member is treated as the owner; an array member gives no owner at
        // this point.
        owner = chat.isObject() ? chat.clone() : null;
        chat.pop();

        // asModal enters "manifest" when it exists, which is why a pop follows the clone; a
        // service chat's manifest then serves as the owner data.
        if (owner == null && chat.asModal("manifest") != null) {
            owner = chat.clone(); // 取得服务号数据
            chat.pop();
        }
        return owner;
    }

    /**
     * 群主的头像
     * @return 群主头像
     */
    public Bitmap getOwnerLogo() {
        Object[] data; // key, avatar
        // "owner" is stored in the same membersMap as uids, so clear() recycles this bitmap too; a
        // null avatar is cached as well and is not looked up again.
        final String OWNER = "owner";

        if (membersMap == null) {
            membersMap = new HashMap<>();
        } else { // 这是特殊命名
            data = membersMap.get(OWNER);
            if (data != null) return (Bitmap) data[1];
        }

        chat.ofModal("member");
        data = chat.isObject() ? new Object[]{
                OWNER, AccountUtil.loadAvatar(chat, 1)
        } : new Object[]{OWNER, null };
        chat.pop();

        membersMap.put(OWNER, data);
        return (Bitmap) data[1];
    }

    //************************************** 内容缓存定义与操作 **************************************
    public HashMap<String, Object> getAllCache() {
        return cacheMap;
    }

    /**
     * Free-form per-chat cache, created lazily; clear() does not touch it.
     */
    private HashMap<String, Object> cacheMap;
    public Object getCache(String key) {
        return cacheMap != null ? cacheMap.get(key) : null;
    }
    public Object setCache(String key, Object item) {
        if (cacheMap == null) {
            cacheMap = new HashMap<>();
        }
        return cacheMap.put(key, item);
    }

    /**
     * Accumulates values per key: the first add stores item bare, the second makes {old, item},
     * and a third gives {old, item, item3}; a stored value that is already an Object[] is extended
     * rather than wrapped.
     */
    public void addCache(String key, Object item) {
        if (cacheMap == null) {
            cacheMap = new HashMap<>();
        }

        Object value = cacheMap.remove(key);
        if (value != null) {
            if (value instanceof Object[]) {
                Object[] va = (Object[]) value;
                Object[] ar = new Object[va.length + 1];
                System.arraycopy(value, 0, ar, 0, va.length);
                ar[ar.length - 1] = item;
                cacheMap.put(key, ar);
            } else {
                cacheMap.put(key, new Object[]{value, item});
            }
        } else {
            cacheMap.put(key, item);
        }
    }

    public Object removeCache(String key) {
        return cacheMap != null ? cacheMap.remove(key) : null;
    }

    /**
     * Recycles every cached avatar, including the "owner" entry, and drops the map, so the next
     * lookup reloads names and bitmaps.
     */
    public void clear() { // 释放所有头像的内存占用
        if (membersMap != null) {
            for (Object[] user : membersMap.values()) {
                if (user[1] != null) {
                    ((Bitmap)user[1]).recycle();
                    user[1] = null;
                }
            }
            membersMap = null;
        }
    }
    //**************************************** 拉取数据与分发 ****************************************
    private ChatEvent event;
    private int pageSize;

    /**
     * Only created by startReceipt(false); null in the wantReceipt mode.
     */
    private ConcurrentLinkedQueue<JsonModal> receiptQueue; // 要发送的回执数据
    private Thread receiptTask; // 发送回执任务
    /**
     * Records a wake-up that arrives while the thread is sending, so the following wait returns at
     * once instead of missing the notify.
     */
    private boolean receiptWake; // nextReceipt() 已唤醒，尚未被处理线程取走

    /**
     * Bounds of the messages already loaded: afterTime is where fetchAfter continues, beforeTime
     * where fetchBefore continues.
     */
    private long afterTime, beforeTime;
    private ChatIntercept intercept;

    public ChatEvent getEvent() {
        return event;
    }

    public void setEvent(ChatEvent event) {
        this.event = event;
    }

    public ChatIntercept getIntercept() {
        return intercept;
    }

    public void setIntercept(ChatIntercept intercept) {
        this.intercept = intercept;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Maps a message cid to the UI item the event returned for it, so the server's echoed copy
     * updates that item instead of appending a duplicate.
     */
    private HashMap<String, Object> sendingMap; // 发送中的映射图 cid => UiItem
    private Object getSending(String cid) {
        return sendingMap == null || sendingMap.isEmpty()
                ? null : sendingMap.get(cid);
    }
    private void putSending(String cid, Object item) {
        if (sendingMap == null) {
            sendingMap = new HashMap<>();
        }
        sendingMap.put(cid, item);
    }
    /**
     * Only called after getSending returned an item, so sendingMap already exists.
     */
    private void removeSending(String cid) {
        sendingMap.remove(cid);
    }

    public void fetchFirst() {
        // Passes 0 as the time with the forward flag and limits the result to pageSize.
        JsonModal data = ChatUtil.list(uid, chatId, 0, true, pageSize);

        int len = data.length();
        if (len > 0) {

            data.ofModal(0);
            // afterTime comes from element 0 and beforeTime from the element that the no-argument
            // ofModal selects; both must be set before fetchAfter or fetchBefore are used.
            afterTime = data.getLong("modified");
            data.pop();

            data.ofModal();
            beforeTime = data.getLong("modified");
            data.pop();

            // Appends from the last index down to 0, so element 0, whose time became afterTime, is
            // appended last.
            for (int i = len - 1; i >= 0; i--) {
                data.ofModal(i);
                Object item = event.append(data);
                // Status 0 messages are still pending, so their UI item is recorded for a later
                // update.
                if (data.getInt("status") == 0) { // 待发送
                    String cid = data.getString("cid");
                    putSending(cid, item);
                }
                data.pop();
            }

            event.appendEnd(len);
        } else {
            event.appendEnd(0);
        }
    }

    public void fetchAfter() {
        // -1 is passed in place of pageSize, and the query starts at afterTime.
        JsonModal data = ChatUtil.list(uid, chatId, afterTime, true, -1);

        int len = data.length();
        if (len > 0) {

            data.ofModal(0);
            afterTime = data.getLong("modified");
            data.pop();

            for (int i = len - 1; i >= 0; i--) {
                data.ofModal(i);
                switch (data.optInt("status")) {
                // Pending entries are neither shown nor counted, so appendEnd receives only the
                // messages actually handled.
                case 0: len --; break; // 待发送消息，不计入
                case 1: event.append(data); break;
                case 2:
                    // A delivered message of one's own whose cid is still pending replaces its
                    // pending item through update; otherwise it falls through to append.
                    if (uid.equals(data.get("from_uid"))) {
                        String cid = data.getString("cid");
                        Object item = getSending(cid);
                        if (item != null) {
                            removeSending(cid);
                            event.update(data, item);
                            break;
                        }
                    }
                    event.append(data);
                    break;
                }
                data.pop();
            }

            event.appendEnd(len);
        } else {
            event.appendEnd(0);
        }
    }

    public void fetchBefore() {
        // Pages backwards from beforeTime and prepends in ascending index order, the reverse of
        // the loop in fetchFirst.
        JsonModal data = ChatUtil.list(uid, chatId, beforeTime, false, pageSize);

        int len = data.length();
        if (len > 0) {

            data.ofModal();
            beforeTime = data.getLong("modified");
            data.pop();

            for (int i = 0; i < len; i ++) {
                data.ofModal(i);
                Object item = event.prepend(data);
                if (data.getInt("status") == 0) { // 待发送
                    String cid = data.getString("cid");
                    putSending(cid, item);
                }
                data.pop();
            }

            event.prependEnd(len);
        } else {
            event.prependEnd(0);
        }
    }

    /**
     * Loads older pages until one contains the message with cid target, or until a page comes back
     * empty; returns whether target was loaded. Nothing is loaded when ChatUtil.find returns null.
     */
    public boolean fetchBefore(String target) {
        boolean that = false;
        JsonModal data = ChatUtil.find(uid, target);
        if (data != null) do {

            // The result of find serves only as an existence check and is overwritten by each
            // page.
            data = ChatUtil.list(uid, chatId, beforeTime, false, pageSize);

            int len = data.length();
            if (len > 0) {

                data.ofModal();
                beforeTime = data.getLong("modified");
                data.pop();

                for (int i = 0; i < len; i ++) {
                    data.ofModal(i);
                    String cid = data.getString("cid");
                    if (target.equals(cid))
                        that = true;
                    Object item = event.prepend(data);
                    if (data.getInt("status") == 0) { // 待发送
                        putSending(cid, item);
                    }
                    data.pop();
                }

                event.prependEnd(len);
                // The page containing target is completed with prependEnd before the loop stops,
                // so that page is fully shown.
                if (that) {
                    break;
                }
            } else {
                event.prependEnd(0);
                break;
            }
        } while(true);

        return that;
    }

    /**
     * Returns the serialized message; send methods publish it, and the caller can publish it
     * later.
     */
    public byte[] save(JsonModal data) {
        // The interceptor runs before ChatUtil.save, so any change it makes to data is stored and
        // serialized.
        if (intercept != null) intercept.onIntercept(data);
        byte[] buf = ChatUtil.save(uid, chatId, data, needReceipt);
        String cid = data.getString("cid");
        // Set after saving, so the stored copy keeps its own status while the shown item is marked
        // as sending.
        data.put("status", -1); // 待发送状态
        Object item = event.append(data);
        // Registered by cid so that merge or fetchAfter can turn the echo into an update of this
        // item.
        putSending(cid, item);
        return buf;
    }

    public void send(String topic, JsonModal data) {
        byte[] buf = save(data);
        if (topic != null)
            ChatUtil.send(topic, buf);
        else
            ChatUtil.send(buf);
    }

    public void send(JsonModal data) {
        send(topic, data);
    }

    /**
     * The save and the UI append happen at once on the calling thread, while the network send runs
     * later in a TaskSafeUi after delay; arrays go to sendList.
     */
    public void send(final JsonModal data, long delay, Runnable callback) {
        // 添加到缓存、更新UI菊花
        if (data.isArray()) { // 发送多个的时候会有延时和回调函数
            sendList(data, delay, callback);
        } else {
            final byte[] buf = save(data);
            TaskDispatcher.push(new TaskSafeUi(delay) {
                public boolean onBackground() {
                    // Uses the adapter's topic field, as send(JsonModal) does.
                    if (topic != null)
                        ChatUtil.send(topic, buf);
                    else
                        ChatUtil.send(buf);
                    // The boolean tells TaskSafeUi whether to run onForeground, so callback is
                    // only run when it was given.
                    return callback != null; // 是否需要调用 onForeground()
                }
                public boolean onForeground() {
                    callback.run();
                    return false;
                }
            });
        }
    }

    public void sendList(final JsonModal data, long delay, Runnable callback) {
        // An empty array returns at once, and the callback is then never run.
        if (data.length() == 0) return;

        final byte[][] bufs = new byte[data.length()][];

        for (int i = 0; i < bufs.length; i++) {
            data.ofModal(i);
            // Each element is saved as a clone because save and the interceptor change the record,
            // which leaves the caller's array as it was.
            bufs[i] = save(data.clone());
            data.pop();
        }

        // 后台延迟且循环发送！
        TaskDispatcher.push(new TaskSafeUi(delay) {
            // All buffers go out in one background task, in array order, after the single delay.
            public boolean onBackground() {
                for (int i = 0; i < bufs.length; i++) {
                    if (topic != null)
                        ChatUtil.send(topic, bufs[i]);
                    else
                        ChatUtil.send(bufs[i]);
                }
                return callback != null;
            }
            public boolean onForeground() {
                callback.run();
                return false;
            }
        });
    }

    /**
     * Republishes an already stored message without saving it or changing the UI or sendingMap.
     */
    public void resend(JsonModal data) {
        if (topic != null)
            ChatUtil.resend(topic, data);
        else
            ChatUtil.resend(data);
    }

    public void resend(final JsonModal data, long delay, Runnable callback) {
        TaskDispatcher.push(new TaskSafeUi(delay){
            public boolean onBackground() {
                resend(data);
                return callback != null; // 是否需要调用 onForeground()
            }
            public boolean onForeground() {
                callback.run();
                return false;
            }
        });
    }

    public int delete(String cid) {
        return ChatUtil.delete(uid, cid);
    }

    public int deleteAll() {
        return ChatUtil.deleteAll(uid, chatId);
    }

    /**
     * Moves afterTime to this message so that a later fetchAfter starts after it; an own message
     * with a pending cid updates its item, and any other message is appended.
     */
    public void merge(JsonModal data) {
        afterTime = data.getLong("modified");
        if (uid.equals(data.get("from_uid"))) {
            String cid = data.getString("cid");
            Object item = getSending(cid);
            if (item != null) {
                removeSending(cid);
                event.update(data, item);
                return;
            }
        }
        event.append(data);
    }

    public void mergeAfter(JsonModal data) {
        long m = data.getLong("modified");
        // Messages at or before afterTime are ignored, because fetchFirst, fetchAfter or merge
        // already delivered them.
        if (m > afterTime) {
            merge(data);
        }
    }

    //************************************** 回执指令处理 **************************************
    /**
     * 是否需要发送回执，服务号不需要。
     */
    private boolean needReceipt;

    public boolean isNeedReceipt() {
        return needReceipt;
    }

    public void setNeedReceipt(boolean needReceipt) {
        this.needReceipt = needReceipt;
    }

    /**
     * 开始启动回执调度
     * @param all 是否从 ChatUtil.wantReceipt 取得待回执消息，否则使用队列
     */
    public void startReceipt(boolean all) {
        // Does nothing while a task is already running, so calling it twice neither changes the
        // mode nor starts a second thread.
        if (receiptTask == null) {

            // 非全部方式时使用队列，一个个发送
            receiptQueue = all ? null : new ConcurrentLinkedQueue<JsonModal>();

            receiptTask = TaskDispatcher.start(new Runnable() {
                @Override
                public void run() {

                    // Runs one step per wake-up: send at most one receipt, then wait for
                    // nextReceipt.
                    while (!Thread.interrupted() && MqttUtil.MQTT_EVENT != null) {

                        JsonModal data;
                        if (receiptQueue != null)
                            data = receiptQueue.poll();
                        else
                            data = ChatUtil.wantReceipt(uid, chatId);

                        if (data != null) {
                            String from = data.optString("from_uid");
                            byte[] buf = ChatUtil.newReceipt(data);
                            // The receipt goes to the sender's own topic, taken from the message's
                            // from_uid.
                            String topic = MqttUtil.MQTT_EVENT.getTopic(from);
                            ChatUtil.send(topic, buf);
                        }

                        // 等待 nextReceipt() 唤醒，发送期间已到的唤醒不会丢失
                        if (receiptTask != null)
                            synchronized (receiptTask) {
                                try {
                                    // stopReceipt's interrupt ends the wait with an exception, and
                                    // break leaves the loop.
                                    if (!receiptWake) receiptTask.wait();
                                    receiptWake = false;
                                } catch (Exception e) {
                                    break;
                                }
                            }
                    }

                    // Cleared on exit so a later startReceipt can start a new thread, and queued
                    // receipts are dropped.
                    receiptTask = null;
                    if (receiptQueue != null)
                        receiptQueue.clear();
                }
            }, "receipt");
        }
    }

    /**
     * 当新数据取得时候的调用，唤醒处理线程
     */
    public void nextReceipt() {
        // Sets receiptWake under the thread's monitor, so a wake-up sent while the loop is busy
        // sending is not lost.
        if (receiptTask != null)
            synchronized (receiptTask) {
                receiptWake = true;
                receiptTask.notify();
            }
    }

    /**
     * 添加需要处理的回执数据：发出一个 MQ 信令给对方；
     * @param data 消息收发情况
     */
    public void offerReceipt(JsonModal data) {
        // Ignored unless startReceipt(false) has been called; after startReceipt(true) the task
        // reads ChatUtil.wantReceipt and has no queue.
        if (receiptTask != null && receiptQueue != null) {
            receiptQueue.offer(data);
        }
    }

    /**
     * 终止当前调度进程，就不在需要发送回复数据了。
     */
    public void stopReceipt() {
        // Only signals the thread; receiptTask becomes null once the loop has finished.
        if (receiptTask != null)
            receiptTask.interrupt();
    }

    /**
     * 取得发送的消息的收发情况
     * @param cid 需要查询的消息ID
     * @return 消息的收发情况
     */
    public JsonModal listReceipts(String cid) {
        return ChatUtil.listReceipts(uid, cid);
    }

    //********************************* 聊天事件处理接口 **********************************
    private static class ChatLogEvent implements ChatEvent {

        @Override
        public Object append(JsonModal data) {
            Logger.t("ChatEvent", "append: " + data.toGeneric(), Logger.LEVEL_INFO);
            // Returns a non-null item, so messages saved while this logger is the event still
            // reach sendingMap and later update.
            return Boolean.TRUE;
        }

        @Override
        public Object prepend(JsonModal data) {
            Logger.t("ChatEvent", "prepend: " + data.toGeneric(), Logger.LEVEL_INFO);
            return Boolean.TRUE;
        }

        @Override
        public void update(JsonModal data, Object item) {
            Logger.t("ChatEvent", "update: " + data.toGeneric(), Logger.LEVEL_INFO);
        }

        @Override
        public void appendEnd(int size) {
            Logger.t("ChatEvent", "append end: " + size, Logger.LEVEL_INFO);
        }

        @Override
        public void prependEnd(int size) {
            Logger.t("ChatEvent", "prepend end: " + size, Logger.LEVEL_INFO);
        }
    }
}
