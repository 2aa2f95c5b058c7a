/*
 * Receives the app's MQTT traffic for one signed-in user and turns it into stored chat records, UI
 * refreshes, badge counts and system notifications. handleChannel sorts each payload by channel:
 * chat messages go through handleMessage, which tries a web listener, a live session, the
 * foreground screen and then the background path in that order, while notifications and system
 * events are first checked for age by mergeInstance. Static helpers build the rows of the chat
 * list (preview text, unread count, drafts, placeholder rows) and send outgoing data to chats or
 * topics. The instance stored in MqttUtil.MQTT_EVENT holds the state the static entry points
 * change: the notice switch, the web listener count and a temporary topic. The ghost fields hold a
 * single repeating notification timer shared by the whole process.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.mqtt.MqttUtil;
import com.elleno.onetalk.app.ydyj.ChatActivity;
import com.elleno.onetalk.app.ydyj.MainActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.MessageTb;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.social.ChatListUtil;
import com.elleno.social.ClauseUtil;
import com.elleno.social.NoticeUtil;
import com.elleno.social.StatelessUtil;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.social.chat.ChatMqtt;
import com.elleno.social.chat.ChatUtil;
import com.elleno.social.net.NetA2Token;
import com.elleno.sqlite.SQLiteHelper;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.BadgeUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;
import com.elleno.view.WebCoreView;

import java.util.concurrent.atomic.AtomicBoolean;

public class ChatHandler extends ChatMqtt {

    /**
     * Reads notification settings from this user's own preference file. Chat notices are on unless
     * KEY_NOTICE_CHAT holds something other than "1". NoticeUtil.IM_UNREAD is restored from the
     * badge last confirmed by the server through setSyncBadge.
     */
    public ChatHandler(Context context, String mqtt_uri, String clientId, NetA2Token security, String uid) {
        super(context, mqtt_uri, clientId, security, uid);
        action = context.getString(R.string.intent_action_notify);
        title = context.getString(R.string.app_name);
        notice = "1".equals(StatelessUtil.getUserPref(uid).getString(KEY_NOTICE_CHAT, "1"));
        NoticeUtil.IM_UNREAD = StatelessUtil.getUserPref(uid).getInt(KEY_SYNC_BADGE, 0);
    }

    /**
     * Three days in milliseconds. 1000 * 60 * 60 * 24 = 86,400,000 still fits an int, and the
     * trailing 3L widens the product to long, giving 259,200,000.
     */
    private static final long MAX_INSTANCE_INTERVAL = 1000 * 60 * 60 * 24 * 3L; //3天内

    /**
     * Channel 1 carries chat messages, 0 pushed notifications and 2 system events. Any other
     * channel reaches the base class only when its payload is no older than three days.
     */
    @Override
    public void handleChannel(int channel, JsonModal data) {
        switch (channel) {
            case 1:
                // handleMessage receives what ClauseUtil.copyColumns returns for MessageTb, not
                // the raw payload.
                handleMessage(ClauseUtil.copyColumns(data, null, MessageTb.class));
                break;
            case 0:
                handleNotification(data);
                break;
            case 2:
                handleSystem(data);
                break;
            default:
                // Unknown channels get the same age check as notifications and system events
                // before the base class sees them.
                if (mergeInstance(data))
                    super.handleChannel(channel, data);
                break;
        }
    }

    /**
     * Runs after each successful connection. The event topic is always subscribed again. The
     * temporary topic and the live reconnect that follows it only happen when setTmpTopic has
     * stored a topic, because the early return skips both.
     */
    @Override
    public void connectionOkay() {
        MqttUtil.subscribe("topic/event"); //订阅用户事件
        if (tmpTopic == null) return;
        MqttUtil.subscribe(tmpTopic);
        if (LiveUtil.isSetUp()) LiveUtil.reconnected(); //重新开始
    }

    /**
     * Saves modified + 1 as the user's sync time, then reports whether the event is recent. The
     * save comes before the age test, so a stale event still moves the sync point past it.
     * Example: an event modified four days ago returns false, because its age exceeds
     * MAX_INSTANCE_INTERVAL; one modified an hour ago returns true.
     */
    private boolean mergeInstance(JsonModal data) {
        long modified = data.getLong("modified");
        ChatUtil.setSyncTime(uid, modified + 1);
        return System.currentTimeMillis() - modified <= MAX_INSTANCE_INTERVAL;
    }

// ==================================== 负责离线和后台直接推送 =====================================

    public static final String PUSH_ENTRY = "onPushMessage";
    /**
     * Intent action for notification taps and the app name used as the fallback title. Both are
     * loaded from resources in the constructor.
     */
    private String action, title;

    /**
     * The work is posted through TaskDispatcher. After a notification is shown, type is saved
     * under KEY_NOTICE_TYPE, so cancelNotice(type) only removes notifications of the same kind.
     * handleNotification passes 1 for ctype 250 and 0 for everything else.
     */
    private void showNotification(final JsonModal data, final int type) {
        TaskDispatcher.post(new Runnable() {
            public void run() {
                int ctype = data.optInt("ctype");
                // ctype 2000 and 240 first go to XGEvent unless the payload already carries the
                // _xg_ flag. Without the flag, no notification is shown here: when XGEvent answers
                // with talk set, the main screen is started with that answer, and in every case
                // the method returns. With the flag, the flag is stripped and the payload
                // continues as an ordinary notification.
                if (ctype == 2000 || ctype == 240) {
                    if (!data.optBoolean("_xg_")) {
                        JsonModal handler = XGEvent.handleMessage(data, true);
                        if (handler != null && handler.optBoolean("talk")) {
                            data.remove("_xg_");
                            data.remove("talk"); //command talk
                            Logger.t("ChatHandler", "start main ...", Logger.LEVEL_INFO);
                            AssistUtil.startMain(context, handler.toString());
                        }
                        return;
                    }
                    data.remove("_xg_");
                }

                // Until the AppPending lock has expired, notifications are suppressed and only the
                // launcher badge is refreshed.
                if (!AppPending.isLockExpired()) {
                    Logger.t("ChatHandler", "ignored by lock: " + String.valueOf(data), Logger.LEVEL_INFO);
                    Context context = getContext();
                    int badge = NoticeUtil.getBadge();
                    BadgeUtil.setBadge(context, badge);
                } else {
                    Intent intent = new Intent(action);
                    intent.putExtra("extra_push", data.toString());
                    Context context = getContext();
                    String nt = data.optString("title");
                    String nc = data.optString("content");
                    int badge = NoticeUtil.getBadge();
                    // Fallback for title and text. With a title but no content, the title becomes
                    // the text and the app name becomes the title. With no title, the app name is
                    // used. Example: title "Update" and empty content give title = app name and
                    // text = "Update".
                    if (LangUtil.hasLength(nt)) {
                        if (LangUtil.isEmpty(nc)) {
                            nc = nt;
                            nt = ChatHandler.this.title;
                        }
                    } else {
                        nt = ChatHandler.this.title;
                    }
                    // The Object array carries title, text and badge count to
                    // AppUtil.sendNotification.
                    AppUtil.sendNotification(context, intent, nc, new Object[]{nt, nc, badge});
                    BadgeUtil.setBadge(context, badge);
                    // commit writes at once, so cancelNotice can compare the stored type right
                    // away.
                    CoreActivity.MAIN_PREF_OBJ.edit().putInt(KEY_NOTICE_TYPE, type).commit();
                }
            }
        });
    }

    /**
     * Page events sent to views. EVENT_ASSIT refreshes login and device state after a login or
     * logout. EVENT_CHATS runs as JavaScript in the main web port after a new message is stored.
     */
    public static final String EVENT_ASSIT = "onUpdateAssit()";
    private static final String EVENT_CHATS = "onUpdateChats()";
    public static final String KEY_CHAT_PRIME = "chat_prime";

    private void handleNotification(JsonModal data) {
        if (mergeInstance(data))
            showNotification(data, data.optInt("ctype") == 250 ? 1 : 0);
    }

    /**
     * System events older than three days are dropped. ctype 111 covers client login and logout,
     * 120 live events, 130 delivery and read receipts, 210 raises the contact circle counter and
     * 230 clears contacts. Anything else goes to the base class as channel 2.
     */
    private void handleSystem(JsonModal data) {
        if (!mergeInstance(data)) return;
        int type = data.optInt("ctype");
        switch (type) {
            case 111: //用户操作, 登录注销
                handleClientAction(data);
                break;
            case 120:
                handleLiveAction(data);
                break;
            case 130: //消息已达/已读
                handleReceipt(data);
                break;
            case 210:
                // The counter is raised and saved first, and the new count is then sent as text to
                // the view behind the main screen.
                notifyCircleUI(String.valueOf(incCircleCount(uid, KEY_CONTACT_CIRCLE)), KEY_CONTACT_CIRCLE);
                break;
            case 230: //清空通讯录
                clearContacts(data);
                break;
            default:
                super.handleChannel(2, data);
        }
    }

// ===================================== 分任务对消息通知 ==========================================

    private boolean containAt(JsonModal data, boolean cache) {
        // Checks whether a delivered text message (status 1) mentions the current user, by
        // matching each uid in extras.mention. Every mention entry, the mention list and extras
        // are popped on every path, so the cursor is back at the message root before caching. With
        // cache true, a mentioning message goes to NoticeUtil.addCache. filterChatList sets a
        // chat's at flag when NoticeUtil.getCache finds an entry for its id.
        boolean result = false;
        if (data.getInt("status") == 1 && data.optInt("ctype") == ChatInfo.C_TYPE_TEXT) {
            if (data.asModal("extras") != null) {
                if (data.asModal("mention") != null) {
                    final int len = data.length();
                    for (int i = 0; i < len; i++) {
                        data.ofModal(i);
                        if (uid.equals(data.opt("uid"))) {
                            data.pop();
                            result = true;
                            break;
                        }
                        data.pop();
                    }
                    data.pop();
                }
                data.pop();
            }
            if (result && cache) {
                NoticeUtil.addCache(uid, data);
            }
        }
        return result;
    }

    /**
     * Checks the in-memory chat list first. The chats table is queried only when the session has
     * no chat list or the chat is not in it. quiet == 1 means muted, and a missing row counts as
     * not muted.
     */
    private boolean getChatQuiet(final CoreInfo info, final String chatId) {
        if (info != null && info.getUserChats() != null) {
            final JsonModal cache = info.getChat(chatId);
            if (cache != null) return cache.optInt("quiet") == 1;
        }
        String where = ClauseUtil.getClause("wr_uid_chatId");
        Number quiet = SQLiteHelper.queryNumber(
                "chats", "quiet", where, new String[]{uid, chatId}
        );
        return quiet != null && quiet.intValue() == 1;
    }

    /**
     * Prefers the alias, then the nickname, from the cached contact list. When the contacts are
     * not loaded, or the contact is absent from them, the contact table is queried with the same
     * preference. Returns null when no contact row exists. info must not be null.
     */
    public static String getUserNick(final CoreInfo info, final String uid, final String relUid) {
        String nick = null;
        if (info.getUserContacts() != null) {
            final JsonModal cache = info.getContact(relUid);
            if (cache != null) {
                nick = cache.optString("alias");
                if (LangUtil.hasLength(nick)) return nick;
                return cache.getString("nickname");
            }
        }

        String where = ClauseUtil.getClause("wr_uid_relUid");
        Object[] cols = SQLiteHelper.queryArray(
                "contact", new String[]{"alias", "nickname"}, where, new String[]{uid, relUid}, null
        );
        if (cols != null) {
            // An empty alias column falls back to the nickname column.
            if (LangUtil.isEmpty(cols[0]))
                nick = cols[1].toString();
            else
                nick = cols[0].toString();
        }
        return nick;
    }

    /**
     * Used for notification titles. With no activity session, or no known contact, the app name is
     * shown instead.
     */
    private String getUserNick(final CoreInfo info, final String relUid) {
        final String name;
        if (info == null) {
            name = title;
        } else {
            name = getUserNick(info, uid, relUid);
            if (name == null) {
                return title;
            }
        }
        return name;
    }

    /**
     * Mode 0 is a chat screen already showing this chat, 1 the main web screen, 2 the background.
     * Example with a current badge of 4: mode 0 shows 4, mode 1 shows 5 without calling incBadge,
     * and mode 2 shows whatever NoticeUtil.incBadge returns.
     */
    private void showMessage(CoreActivity main, JsonModal data, int mode) { //mode: 0.The front, 1.Web port, 2.Background
        int badge;
        if (mode == 0) badge = NoticeUtil.getBadge();
        else if (mode == 1) badge = NoticeUtil.getBadge() + 1;
        else badge = NoticeUtil.incBadge();
        // info stays null without an activity. getChatQuiet then reads the database, and the title
        // falls back to the app name.
        final CoreInfo info = (main == null) ? null : (CoreInfo) main.getSetting();
        // With chat notices switched off or the chat muted, only the badge changes.
        if (!notice || getChatQuiet(info, data.getString("chat_id"))) {
            Context context = getContext();
            BadgeUtil.setBadge(context, badge);
            return;
        }
        final String nt = getUserNick(info, data.getString("from_uid"));
        final String nc;
        if (data.optInt("ctype") == ChatInfo.C_TYPE_SYSTEM)
            nc = "[系统消息]";
        else
            nc = getBestContent(data); //新消息
        // The tap payload holds only extras.chat_id. push opens extras as a nested object, and pop
        // returns to the root before the payload is turned into text.
        final JsonModal extData = new JsonModal(false);
        extData.push("extras", false);
        extData.put("chat_id", data.getString("chat_id"));
        extData.pop();
        // Shown half a second later through TaskDispatcher. The lock is checked at that moment,
        // not when the message arrived.
        TaskDispatcher.post(new Runnable() {
            public void run() {
                if (!AppPending.isLockExpired()) {
                    Logger.t("ChatHandler", "ignored by lock: " + String.valueOf(extData), Logger.LEVEL_INFO);
                    Context context = getContext();
                    BadgeUtil.setBadge(context, badge);
                } else {
                    Intent intent = new Intent(action);
                    intent.putExtra("extra_push", extData.toString());
                    Context context = getContext();
                    AppUtil.sendNotification(context, intent, nc, new Object[]{nt, nc, badge});
                    BadgeUtil.setBadge(context, badge);
                    CoreActivity.MAIN_PREF_OBJ.edit().putInt(KEY_NOTICE_TYPE, 0).commit();
                }
            }
        }, 500);
    }

    /**
     * Enters extras to read its type and pops back on both paths, so callers keep their cursor
     * position.
     */
    private static boolean isRecallMsg(final JsonModal data) {
        if (data.asModal("extras") != null) {
            if ("recall-msg".equals(data.opt("type"))) {
                data.pop(); //extras
                return true;
            }
            data.pop(); //extras
        }
        return false;
    }

    /**
     * Overload for callers that already hold ctype and extras separately. Both the hint ctype and
     * the recall-msg type must match.
     */
    public static boolean isRecallMsg(int type, JsonModal extras) {
        return type == ChatInfo.C_TYPE_CHAT_HINT && (extras != null && "recall-msg".equals(extras.opt("type")));
    }

    /**
     * Stores an incoming message and reports whether storage changed anything. A recall hint
     * replaces the stored original: the original is kept under extras.origin, the text becomes the
     * self-recall wording when the sender is this user, and modified is set one past the
     * original's. A recall for a message not found locally returns false. withdraw and receipt,
     * when given, tell the caller which UI update to run.
     */
    private boolean mergePerminent(String uid, JsonModal data, boolean read, AtomicBoolean withdraw, AtomicBoolean receipt) {
        boolean result;
        if (data.optInt("ctype") == ChatInfo.C_TYPE_CHAT_HINT && isRecallMsg(data)) {
            final JsonModal origin = ChatUtil.find(uid, data.getString("cid"));
            if (origin != null) {
                if (withdraw != null) withdraw.set(true);
                if (uid.equals(data.opt("from")))
                    data.put("content", "你撤回了一条消息");
                data.ofModal("extras");
                data.put("origin", origin);
                data.pop();
                data.putNotCast("modified", origin.getLong("modified") + 1);
                result = ChatUtil.update(uid, data, true) > 0;
            } else {
                result = false;
            }
        } else {
            // ack == 1 marks a message that asks for read receipts. For this user's own message,
            // the receipt member list is requested from the server. For someone else's, ack_send =
            // 1 is recorded and the receipt flag is set, which leads to ChatAdapter.nextReceipt in
            // handleFgMessage.
            if (data.optInt("ack") == 1) {
                if (uid.equals(data.opt("from")))
                    fetchReceiptMembers(data.getString("cid"));
                else {
                    data.put("ack_send", 1);
                    if (receipt != null) receipt.set(true);
                }
            }
            result = ChatUtil.merge(uid, data, read);
        }
        return result;
    }

    /**
     * Gives a listening web page the first chance at the message, through the ChatListener tag on
     * the front view. When the page accepts, the message is stored as read and only a mention
     * produces a notification. Returning true tells handleMessage to stop.
     */
    private boolean handleWebMessage(final CoreActivity main, final JsonModal data) {
        View view = main.baseLayout.getFrontPort();
        if (view == null) return false;
        Object tag = view.getTag();
        if (!(tag instanceof ChatListener)) return false;
        final ChatListener adapter = (ChatListener) tag;
        if (!adapter.onMessage(data)) return false;
        if (mergePerminent(uid, data, true, null, null) && containAt(data, false))
            showMessage(main, data, 2);
        return true; //处理了这个web通知
    }

    /**
     * Messages for the running live session skip chat storage. The payload is rewritten so uid is
     * this user and from_uid is the sender, then handed to LiveUtil.
     */
    private boolean handleLiveMessage(JsonModal data) {
        if (!LiveUtil.isSetUp() || !LiveUtil.getEid().equals(data.optString("chat_id")))
            return false;
        String from = (String) data.remove("from");
        data.put("uid", uid);
        data.put("from_uid", from);
        LiveUtil.receive(data);
        return true;
    }

    /**
     * Foreground path. On MainActivity the message is stored unread and the chat list page is told
     * to refresh; a mention is cached and notified in mode 1. On another activity, only a
     * ChatAdapter showing the same chat takes the message: it is stored as read and the adapter is
     * updated afterwards. Returns false when neither screen fits, so handleMessage goes on.
     */
    private boolean handleFgMessage(final CoreActivity main, final JsonModal data) {
        if (main instanceof MainActivity) {
            WebCoreView view = main.baseLayout.getWebPort(0);
            if (view != null) {
                if (mergePerminent(uid, data, false, null, null)) {
                    if (containAt(data, true)) {
                        showMessage(main, data, 1);
                    }
                    view.postJavascript(EVENT_CHATS);
                }
                // Returning true even when merging failed stops handleMessage from merging the
                // same payload again.
                return true;
            }
        } else {
            View view = main.baseLayout.getFrontPort();
            if (view != null) {
                Object tag = view.getTag();
                if (tag instanceof ChatAdapter) {
                    final ChatAdapter adapter = (ChatAdapter) tag;
                    if (adapter.getChatId().equals(data.get("chat_id"))) {
                        // mergePerminent fills both flags, and the posted task reads them. A
                        // recall calls update on the adapter's event for the message cid, other
                        // messages are merged into the adapter, and a receipt request moves the
                        // adapter to its next receipt.
                        AtomicBoolean withdraw = new AtomicBoolean(), receipt = new AtomicBoolean();
                        if (mergePerminent(uid, data, true, withdraw, receipt)) {
                            if (containAt(data, false)) {
                                showMessage(main, data, 0);
                            }
                            TaskDispatcher.post(new Runnable() {
                                public void run() {
                                    if (withdraw.get()) {
                                        adapter.getEvent().update(
                                                data, data.getString("cid")
                                        );
                                    } else {
                                        adapter.merge(data);
                                    }
                                    if (receipt.get()) adapter.nextReceipt();
                                }
                            });
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Background path; it always reports the message as handled. Only newly stored messages with
     * status 1 go further. The server badge is synced to the current count plus one, a mention is
     * cached, and the notification is shown in mode 2, which raises the local badge.
     */
    private boolean handleBgMessage(final CoreActivity main, final JsonModal data) {
        if (!mergePerminent(uid, data, false, null, null))
            return true;
        if (data.getInt("status") != 1)
            return true;
        int badge = NoticeUtil.getBadge() + 1;
        syncBadge(badge);
        containAt(data, true);
        showMessage(main, data, 2);
        return true;
    }

    /**
     * Handlers are tried in a fixed order, and the first that returns true ends the method. The
     * web listener is consulted only while setWebListener has a positive count. With no activity,
     * or with the app in the background, handleBgMessage takes the message and always returns
     * true. So the fallback runs only when handleFgMessage declines: the message is stored unread
     * and notified in mode 2 if it mentions this user.
     */
    private void handleMessage(JsonModal data) {
        CoreActivity main = CoreActivity.getActivity(-1);
        if (
                webRef != 0 && main != null && handleWebMessage(main, data)
                        || handleLiveMessage(data)
                        || (main != null && !main.isBackground(false) && main.baseLayout != null ?
                        handleFgMessage(main, data) : handleBgMessage(main, data))
                        || !mergePerminent(uid, data, false, null, null)
                        || !containAt(data, true)
        ) {
            return;
        }
        showMessage(main, data, 2);
    }

// =================================== 二次分包 - 不需要拆分任务 =====================================
    private static final String KEY_CONTACT_CIRCLE = "contact_circle";
    /**
     * Both circle counters live in the user's preferences and are removed together by clear().
     */
    private static final String KEY_MARKET_CIRCLE = "market_circle";

    /**
     * Reads, increments and commits in one call. A stored 4 becomes 5, and 5 is returned.
     */
    private static int incCircleCount(String uid, String key) {
        SharedPreferences pref = StatelessUtil.getUserPref(uid);
        int count = pref.getInt(key, 0);
        count += 1;
        pref.edit().putInt(key, count).commit();
        return count;
    }

    /**
     * Only the main activity (index 0) with a behind view receives the count. That view must be an
     * AuxiPost, because it is cast without a check.
     */
    private static void notifyCircleUI(final String data, final String target) {
        final CoreActivity main = CoreActivity.getActivity(0);
        if (main == null || main.baseLayout == null) return;
        final View view = main.baseLayout.getBehindPort();
        if (view == null) return;
        TaskDispatcher.post(new Runnable() {
            public void run() {
                ((AuxiPost) view).onMessage(view, data, target);
            }
        });
    }

    /**
     * The event is forwarded only when the front view's tag equals the event string itself, that
     * is, when the page registered for it is showing.
     */
    private static void notifyDevicesManagePage(final String data) {
        final CoreActivity main = CoreActivity.getActivity(-1);
        if (main == null || main.baseLayout == null) return;
        View view = main.baseLayout.getFrontPort();
        if (view == null || !data.equals(view.getTag())) {
            return;
        }
        main.baseLayout.postToFront(null, data);
    }

    /**
     * Runs the event string as JavaScript in the main activity's first web port.
     */
    private static void notifyHomePage(final String data) {
        final CoreActivity main = CoreActivity.getActivity(0);
        if (main == null || main.baseLayout == null) return;
        WebCoreView view = main.baseLayout.getWebPort(0);
        if (view == null) return;
        view.postJavascript(data);
    }

    /**
     * The reset runs as a ContactReset task pushed to TaskDispatcher, and only when the main
     * activity and its layout exist.
     */
    private static void clearContacts(JsonModal data) {
        CoreActivity main = CoreActivity.getActivity(0);
        if (main == null || main.baseLayout == null) return;
        TaskDispatcher.push(new ContactReset(main));
    }

// =================================== 实时消息处理 ============================================

    private static void handleLiveAction(JsonModal data) {
        // Live events reach LiveUtil only when a session is set up and the eid in extras matches
        // its id. extras is popped after the check. The earlier returns happen before extras is
        // entered, so they need no pop.
        CoreActivity main = CoreActivity.getActivity(-1);
        if (main == null || main.baseLayout == null || !LiveUtil.isSetUp()) return;
        if (data.asModal("extras") == null) return;
        if (LiveUtil.getEid().equals(data.optString("eid")))
            LiveUtil.post(data);
        data.pop();
    }

    /**
     * Returns the adapter only when the top activity is a ChatActivity whose front view shows the
     * chat in data.chat_id. Otherwise it returns null, and receipt handling skips the UI.
     */
    private static ChatAdapter matchChatAdapter(final JsonModal data) {
        CoreActivity main = CoreActivity.getActivity(-1);
        if (!(main instanceof ChatActivity) || main.baseLayout == null) return null;
        View view = main.baseLayout.getFrontPort();
        if (view == null) return null;
        Object tag = view.getTag();
        if (!(tag instanceof ChatAdapter)) return null;
        final ChatAdapter adapter = (ChatAdapter) tag;
        if (!adapter.getChatId().equals(data.get("chat_id"))) return null;
        return adapter;
    }

    /**
     * Callback for the notice.receipts request made by fetchReceiptMembers. The response id is the
     * message cid, and list holds the uids expected to acknowledge; this user's uid is left out.
     * Once the set is stored, ack_all is the member count, and the open chat is refreshed at once
     * if every expected receipt has already arrived. Example: list [me, A, B] stores [A, B] and
     * ack_all = 2, and a refresh follows when ack_num is already 2.
     */
    public void setReceiptMembers(Object obj) {
        if (obj == null) return;
        final JsonModal data = (JsonModal) obj;
        String cid = data.optString("id");
        if (data.asModal("list") != null) {
            JsonModal origin = ChatUtil.find(uid, cid);
            if (origin != null) {
                JsonModal list = new JsonModal(true);
                // After asModal("list") the cursor is inside the list, so length and get(i) read
                // its entries.
                for (int i = 0; i < data.length(); i++) {
                    if (!uid.equals(data.get(i)))
                        list.put(data.get(i));
                }
                if (ChatUtil.setReceiptMembers(origin, list)) {
                    origin.put("ack_all", list.length());
                    final ChatAdapter adapter = matchChatAdapter(origin);
                    if (adapter != null) {
                        int num = origin.optInt("ack_num");
                        if (num > 0 && num == list.length()) {
                            adapter.getEvent().update(
                                    origin, origin.getString("cid")
                            );
                        }
                    }
                }
            }
        }
    }

    /**
     * Requests the receipt members of cid from the server. The task is named after
     * setReceiptMembers and targets MQTT_EVENT. Nothing is sent without the main activity or an
     * MQTT handler.
     */
    private void fetchReceiptMembers(final String cid) {
        CoreActivity main = CoreActivity.getActivity(0);
        if (main == null || MqttUtil.MQTT_EVENT == null) return;
        final JsonModal data = new JsonModal(false);
        data.put("id", cid);
        AjwxUtil.runAjwxTask(
                main, "setReceiptMembers@notice.receipts", data, MqttUtil.MQTT_EVENT
        );
    }

    /**
     * Handles a delivery or read receipt for a stored message. For a message this user sent,
     * ack_num goes up by one, and if the receipt is stored the open chat redraws that message. For
     * a message from someone else, a stored receipt lets the open chat go on to its next receipt.
     * Failures are only logged.
     */
    private void handleReceipt(final JsonModal data) {
        final String origin_cid = data.optString("origin_cid");
        if (origin_cid == null) return;
        final JsonModal origin = ChatUtil.find(uid, origin_cid);
        if (origin == null) return;
        // Example: a message of mine with ack_num 1 moves to 2 once addReceipt accepts the
        // receipt. The count is also set on the in-memory origin used by the UI update.
        if (uid.equals(origin.opt("from_uid"))) {
            int num = origin.optInt("ack_num") + 1;
            if (ChatUtil.addReceipt(uid, data, num)) {
                origin.put("ack_num", num);
                final ChatAdapter adapter = matchChatAdapter(origin);
                if (adapter != null) {
                    TaskDispatcher.post(new Runnable() {
                        public void run() {
                            int num = origin.optInt("ack_all");
                            if (num == 0) {
                                num = (int) ChatUtil.getReceiptCount(uid, origin_cid);
                            }
                            adapter.getEvent().update(
                                    origin, origin_cid
                            );
                        }
                    });
                }
            } else {
                Logger.t("ChatHandler", "receipt fail: " + data, Logger.LEVEL_WARN);
            }
        } else {
            if (ChatUtil.addReceipt(uid, data, 0)) {
                final ChatAdapter adapter = matchChatAdapter(origin);
                if (adapter != null) {
                    adapter.nextReceipt();
                }
            } else {
                Logger.t("ChatHandler", "receipt fail: " + data, Logger.LEVEL_WARN);
            }
        }
    }

    /**
     * Only a login or logout action in extras refreshes the home page and, if it is open, the
     * device management page. extras is popped afterwards.
     */
    private void handleClientAction(JsonModal data) {
        if (data.asModal("extras") == null) return;
        String action = data.optString("action");
        if ("login".equals(action) || "logout".equals(action)) {
            notifyHomePage(EVENT_ASSIT);
            notifyDevicesManagePage(EVENT_ASSIT);
        }
        data.pop();
    }

// =================================== 后台消息通知 - 不需要拆分任务 ==================================

    private static String getDefaultContent(JsonModal item) {
        // Preview for text and hint messages: content first, then title, then the generic
        // new-message label.
        String c = item.optString("content");
        if (LangUtil.isEmpty(c)) {
            c = item.optString("title");
            if (LangUtil.isEmpty(c)) c = "[新消息]";
        }
        return c;
    }

    /**
     * Labelled preview: base followed by content or, when that is empty, title. Example: base
     * "[文件]" with content "a.pdf" gives "[文件]a.pdf"; with both empty, only "[文件]" is returned.
     */
    private static String getDefaultContent(String base, JsonModal item) {
        String c = item.optString("content");
        if (LangUtil.isEmpty(c)) {
            c = item.optString("title");
            if (LangUtil.isEmpty(c)) {
                return base;
            }
        }
        return base + c;
    }

    /**
     * Text for a group join or leave. With an initiator, the invitation wording is built by the
     * two-argument helper for the current user of the main activity, which must exist. Otherwise
     * the member nicknames are joined with "、" and followed by the join text when event is 1, or
     * the leave text otherwise. An empty member list gives the suffix alone.
     */
    public static String getGroupInvite(JsonModal item) {
        int t = item.optInt("event");
        if (item.asModal("initiator") != null) {
            CoreInfo info = (CoreInfo) CoreActivity.getActivity(0).getSetting();
            String content = getGroupInvite(item, info.getUid());
            item.pop();
            return content;
        }
        if (item.asModal("member") != null) {
            final int len = item.length();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < len; i++) {
                item.ofModal(i);
                sb.append(item.optString("nickname", "匿名"));
                sb.append("、");
                item.pop();
            }
            item.pop(); //member
            // Example: members A and B with event 1 give "A、B 加入聊天" once the trailing separator is
            // dropped.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
                sb.append(t == 1 ? " 加入聊天" : " 退出聊天");
                return sb.toString();
            }
        }
        return t == 1 ? " 加入聊天" : " 退出聊天";
    }

    /**
     * Builds invitation text from the current user's point of view. The inviter is skipped in the
     * member list, and the current user is written as "您".
     */
    private static String getGroupInvite(JsonModal item, String uid) {
        String ivtUid = item.getString("uid");
        String ivtNick = item.optString("nickname", "匿名"), content;
        item.pop();
        int len = 0;
        if (item.asModal("member") != null) {
            len = item.length();
        }
        // No members listed: only the inviter, or "您", joins.
        if (len == 0) {
            StringBuilder sb = new StringBuilder();
            if (uid.equals(ivtUid)) {
                sb.append("您");
            } else {
                sb.append(ivtNick);
            }
            item.pop();
            sb.append(" 加入聊天");
            content = sb.toString();
        } else {
            StringBuilder sb = new StringBuilder();
            if (uid.equals(ivtUid)) {
                sb.append("您邀请");
                for (int i = 0; i < len; i++) {
                    item.ofModal(i);
                    if (ivtUid.equals(item.getString("uid"))) {
                        item.pop();
                        continue;
                    }
                    sb.append(item.optString("nickname", "匿名"));
                    sb.append("、");
                    item.pop();
                }
                // "您邀请" is three characters, so a longer builder means at least one invitee name
                // was added. Otherwise the user joined alone.
                if (sb.length() > 3) {
                    sb.deleteCharAt(sb.length() - 1);
                    sb.append(" 加入聊天");
                } else {
                    sb.setLength(0);
                    sb.append("您");
                    sb.append(" 加入聊天");
                }
            } else {
                // Example: inviter A with members [A, me, B] gives "A邀请您和B 加入聊天"; members [A, me]
                // give "A邀请您 加入聊天"; members [A] alone give "A 加入聊天".
                sb.append(ivtNick);
                sb.append("邀请");
                boolean withMe = false;
                // old marks where the names start, so "您和" can be inserted before them once the
                // loop shows the user was invited.
                int old = sb.length();
                for (int i = 0; i < len; i++) {
                    item.ofModal(i);
                    String memberUid = item.getString("uid");
                    if (ivtUid.equals(memberUid)) {
                        item.pop();
                        continue;
                    }
                    if (uid.equals(memberUid)) {
                        withMe = true;
                        item.pop();
                        continue;
                    }
                    sb.append(item.optString("nickname", "匿名"));
                    sb.append("、");
                    item.pop();
                }
                if (sb.length() > old) {
                    if (withMe) sb.insert(old, "您和");
                    sb.deleteCharAt(sb.length() - 1);
                } else {
                    if (withMe) {
                        sb.append("您");
                    } else {
                        sb.setLength(0);
                        sb.append(ivtNick);
                    }
                }
                sb.append(" 加入聊天");
            }
            content = sb.toString();
        }
        return content;
    }

    /**
     * Preview for system messages. Type 1 builds group join text from extras, type 2 gives a
     * welcome line, and any other type gives the new-friend line.
     */
    public static String getSystemContent(final int type, final JsonModal item) {
        if (type != 1) {
            if (type == 2) {
                return " 欢迎您加入~";
            }
            return "我们已是好友，以后多交流~";
        }
        String content;
        if (item.asModal("extras") != null) {
            content = getGroupInvite(item);
            item.pop();
        } else {
            content = "[系统消息]";
        }
        return content;
    }

    /**
     * Call preview: voice when extras.isAudio is set, otherwise video. With status 0 the message
     * content is appended, so "[语音通话]" with content "05:12" reads "[语音通话]05:12".
     */
    private static String getTalkContent(final JsonModal item) {
        String c = null;
        int status = 0;
        if (item.asModal("extras") != null) {
            if (item.optBoolean("isAudio")) {
                c = "[语音通话]";
            }
            status = item.optInt("status");
            item.pop();
        }
        if (c == null) c = "[视频通话]";
        if (status == 0) {
            String time = item.optString("content");
            if (LangUtil.hasLength(time)) {
                c += time;
            }
        }
        return c;
    }

    /**
     * Card preview. It prefers title over content, the reverse of getDefaultContent, and falls
     * back to the card label alone.
     */
    private static String getCardContent(final String card, final JsonModal item) {
        String c = item.optString("title");
        if (LangUtil.isEmpty(c)) {
            c = item.optString("content");
            if (LangUtil.isEmpty(c)) return card;
        }
        return card + c;
    }

    /**
     * Maps ctype to a preview label. Text and hint messages show their text, images show only a
     * label, and unknown types show the generic new-message label.
     */
    public static String getBestContent(JsonModal item) {
        String c;
        switch (item.optInt("ctype")) {
            case ChatInfo.C_TYPE_TEXT:
            case ChatInfo.C_TYPE_CHAT_HINT:
                c = getDefaultContent(item);
                break;
            case ChatInfo.C_TYPE_IMG:
                c = "[图片]";
                break;
            case ChatInfo.C_TYPE_FILE:
                c = getDefaultContent("[文件]", item);
                break;
            case ChatInfo.C_TYPE_CV:
                c = getDefaultContent("[名片]", item);
                break;
            case ChatInfo.C_TYPE_LOCATION:
                c = getDefaultContent("[位置]", item);
                break;
            case ChatInfo.C_TYPE_AUDIO:
                c = getDefaultContent("[语音]", item);
                break;
            case ChatInfo.C_TYPE_CALENDAR:
                c = getDefaultContent("[日程]", item);
                break;
            case ChatInfo.C_TYPE_URL:
                c = getCardContent("[链接]", item);
                break;
            case ChatInfo.C_TYPE_TASK_CARD:
                c = getCardContent("[任务]", item);
                break;
            case ChatInfo.C_TYPE_TALK:
                c = getTalkContent(item);
                break;
            case ChatInfo.C_TYPE_VIDEO:
                c = getDefaultContent("[短视频]", item);
                break;
            case ChatInfo.C_TYPE_CLOUD_SHARE:
                c = getCardContent("[云盘分享]", item);
                break;
            case ChatInfo.C_TYPE_CHAT_RECORD:
                c = getCardContent("[转发]", item);
                break;
            case ChatInfo.C_TYPE_ARTICLE:
            case ChatInfo.C_TYPE_ARTICLES:
                c = getCardContent("[图文]", item);
                break;
            default:
                c = "[新消息]";
                break;
        }
        return c;
    }

    /**
     * List preview for a chat's latest message. System messages are described by the chat type. In
     * group chats, other messages except recall hints are prefixed with the sender. Example: a
     * picture from contact B shows "B：[图片]", and one sent by this user shows "我：[图片]".
     */
    private static String getBestContent(JsonModal chat, JsonModal item) {
        String content;
        if (item.optInt("ctype") == ChatInfo.C_TYPE_SYSTEM)
            content = getSystemContent(chat.getInt("type"), item);
        else {
            // The ctype test comes first, so isRecallMsg, which walks extras, only runs for hint
            // messages.
            if (chat.getInt("type") == ChatListUtil.TYPE_GROUP && (item.optInt("ctype") != ChatInfo.C_TYPE_CHAT_HINT || !isRecallMsg(item))) {
                String n = item.getString("from_uid");
                if (n.equals(item.get("uid"))) {
                    n = "我";
                } else {
                    n = ChatAdapter.getValidName(chat, n);
                }
                return n + "：" + getBestContent(item);
            }
            content = getBestContent(item);
        }
        return content;
    }

    /**
     * A chat's signature is db_m and db_u joined by "_", compared with the filter entry keyed "c"
     * + id. Example: db_m 1000 and db_u 2 match only a filter value of "1000_2".
     */
    private static boolean isChatChanged(JsonModal chat, JsonModal filter) {
        String current = chat.getString("db_m") + "_" + chat.get("db_u");
        Object compare = filter.opt("c" + chat.get("id"));
        return !current.equals(compare);
    }

    /**
     * Builds display rows for the chat list, working on list.clone(). Each chat gets its latest
     * stored message, preview text, unread count, title, avatar, time, mention flag and draft.
     * With a filter, the result is null when no kept row differs from the filter's signatures and
     * the row count equals filter.count, meaning the caller's list is still current. Without a
     * filter, the rows are always returned.
     */
    public static JsonModal filterChatList(final String uid, JsonModal list, final JsonModal filter) {
        JsonModal dump = new JsonModal(true);
        boolean check = filter != null, change = filter == null;
        JsonModal modal = list.clone();
        final int len = modal.length();
        for (int i = 0; i < len; i++) {
            modal.ofModal(i);
            final String id = modal.getString("chat_id");
            // db_m is the modified time of the last known message. -1 means none was recorded, and
            // the lookup without a bound is used.
            long mod = modal.optLong("db_m", -1);
            final JsonModal top;
            if (mod == -1) {
                top = ChatUtil.getTop(uid, id);
            } else {
                top = ChatUtil.getTop(uid, id, mod);
            }
            // A found message refreshes every display field. If building the preview fails, a
            // fixed unsupported-message text is stored and the row is kept.
            if (top != null) {
                mod = top.getLong("modified");
                modal.putNotCast("db_m", mod);
                try {
                    modal.putNotCast("db_c", getBestContent(modal, top));
                } catch (Exception ex) {
                    modal.putNotCast("db_c", "暂不支持此消息");
                    Logger.t("ChatHandler", "chat content error", ex);
                }
                modal.putNotCast("db_u", ChatUtil.getUnread(uid, id));
                modal.putNotCast("bs_t", ChatAdapter.getBestTitle(modal));
                modal.putNotCast("bs_a", ChatAdapter.getBestAvatar(modal));
                // bs_m formats the millisecond value as two-digit month-day, then hour:minute,
                // with every field taken from the same argument through %<.
                modal.putNotCast("bs_m", String.format("%tm-%<td %<tH:%<tM", mod));
                modal.putNotCast("at", NoticeUtil.getCache(id) != null);
                checkChatDraft(modal, false);

                dump.putNotCast(modal.toGeneric());
                if (check && isChatChanged(modal, filter)) {
                    check = false;
                    change = true;
                }
            } else if (mod > 0) {
                modal.putNotCast("db_u", ChatUtil.getUnread(uid, id));
                modal.putNotCast("at", NoticeUtil.getCache(id) != null);
                checkChatDraft(modal, false);

                dump.putNotCast(modal.toGeneric());
                if (check && isChatChanged(modal, filter)) {
                    check = false;
                    change = true;
                }
            } else {
                // No message at all. A draft alone keeps the row and always counts as a change.
                // Otherwise, when SHOW_CHAT_PRIME is on, a placeholder row may be shown. mod != 0
                // refills a new placeholder, while db_m 0 marks an existing one that is kept as it
                // is.
                if (checkChatDraft(modal, true)) {
                    dump.putNotCast(modal.toGeneric());
                    if (check) {
                        check = false;
                        change = true;
                    }
                } else if (SHOW_CHAT_PRIME) {
                    if (checkChatPrime(modal, mod != 0)) {
                        dump.putNotCast(modal.toGeneric());
                        if (check && isChatChanged(modal, filter)) {
                            check = false;
                            change = true;
                        }
                    }
                }
            }
            modal.pop();
        }
        // Only reached with a filter, because change starts true when filter is null.
        if (!change) {
            if (dump.length() == filter.getInt("count")) {
                dump = null;
            }
        }
        return dump;
    }

    /**
     * Resets a chat row after it is cleared. Removing db_m makes the next filterChatList look up
     * the latest message without a bound. The mention cache and the draft are dropped, and the
     * placeholder marker is set.
     */
    public static void updateChatList(JsonModal chat) {
        chat.remove("db_m");
        removeChatAt(chat);
        removeChatDraft(chat);
        removeChatPrime(chat);
    }

    public static void removeChatItem(JsonModal chat) {
        chat.remove("db_m"); //更新这个item
    }

    /**
     * at is set by filterChatList. Only when it was present is the cached mention for this chat
     * removed.
     */
    public static void removeChatAt(JsonModal chat) {
        Object at = chat.remove("at");
        if (at != null) {
            String uid = chat.optString("uid");
            String cid = chat.optString("chat_id");
            NoticeUtil.removeCache(uid, cid);
        }
    }

    /**
     * Global switch for placeholder rows of chats that have no messages.
     */
    public static boolean SHOW_CHAT_PRIME = true;

    /**
     * Applies a saved draft to a chat row: the draft flag (df), its time as db_m and bs_m, and its
     * text as the preview. withAll also fills unread count, title and avatar, for rows that had no
     * message data. Returns false when no draft is cached.
     */
    public static boolean checkChatDraft(JsonModal chat, boolean withAll) {
        String cid = "draft_" + chat.optString("chat_id");
        Object obj = NoticeUtil.getCache(cid);
        if (obj != null) {
            JsonModal json = new JsonModal(obj);
            long mod = json.optLong("created");
            chat.putNotCast("df", true);
            chat.putNotCast("db_m", mod);
            chat.putNotCast("db_c", json.opt("content"));
            chat.putNotCast("bs_m", String.format("%tm-%<td %<tH:%<tM", mod));
            if (withAll) {
                chat.putNotCast("db_u", 0);
                chat.putNotCast("bs_t", ChatAdapter.getBestTitle(chat));
                chat.putNotCast("bs_a", ChatAdapter.getBestAvatar(chat));
            }
            return true;
        }
        return false;
    }

    public static String getChatDraft(String chatId) {
        String cid = "draft_" + chatId;
        Object obj = NoticeUtil.getCache(cid);
        return obj != null ? new JsonModal(obj).optString("content") : null;
    }

    public static String getChatDraft(JsonModal chat) {
        return getChatDraft(chat.optString("chat_id"));
    }

    /**
     * Stores the draft under "draft_" + chat_id with the current time. A cached draft with
     * identical text is not written again. text must not be null.
     */
    public static void setChatDraft(JsonModal chat, String text) {
        String cid = "draft_" + chat.optString("chat_id");
        Object obj = NoticeUtil.getCache(cid);
        if (obj != null) {
            Object fix = new JsonModal(obj).opt("content");
            if (text.equals(fix)) return;
        }
        String uid = chat.optString("uid");
        JsonModal item = new JsonModal(false);
        item.putNotCast("chat_id", cid);
        item.putNotCast("content", text);
        item.putNotCast("modified", System.currentTimeMillis());
        NoticeUtil.addCache(uid, item);
    }

    /**
     * df marks a row that shows a draft. Only then are db_m and the cached draft removed.
     */
    public static void removeChatDraft(JsonModal chat) {
        Object df = chat.remove("df");
        if (df != null) {
            chat.remove("db_m");
            String uid = chat.optString("uid");
            String cid = "draft_" + chat.optString("chat_id");
            NoticeUtil.removeCache(uid, cid);
        }
    }

    /**
     * Placeholder rows for chats without messages. Type 0 never gets one, and a cached "prime_"
     * marker written by removeChatPrime suppresses it. A row already marked pr is kept without
     * refilling unless withAll is set. The placeholder has db_m 0, a single-space preview, a time
     * made of spaces and no unread count.
     */
    public static boolean checkChatPrime(JsonModal chat, boolean withAll) {
        int type = chat.getInt("type");
        if (type == 0) return false;
        String cid = "prime_" + chat.optString("chat_id");
        if (NoticeUtil.getCache(cid) != null) return false;
        if (chat.exist("pr") && !withAll) return true;
        chat.putNotCast("pr", true);
        chat.putNotCast("db_m", 0);
        chat.putNotCast("db_c", " ");
        chat.putNotCast("bs_m", "           ");
        chat.putNotCast("db_u", 0);
        chat.putNotCast("bs_t", ChatAdapter.getBestTitle(chat));
        chat.putNotCast("bs_a", ChatAdapter.getBestAvatar(chat));
        return true;
    }

    /**
     * Records the "prime_" marker for non-private chats, so checkChatPrime stops showing a
     * placeholder. An existing marker is left unchanged.
     */
    public static void removeChatPrime(JsonModal chat) {
        if (chat.getInt("type") == ChatListUtil.TYPE_PRIVATE) return;
        String cid = "prime_" + chat.optString("chat_id");
        if (NoticeUtil.getCache(cid) != null) return;
        String uid = chat.optString("uid");
        JsonModal item = new JsonModal(false);
        item.putNotCast("chat_id", cid);
        item.putNotCast("modified", System.currentTimeMillis());
        NoticeUtil.addCache(uid, item);
    }

    //只是删除一个本地的消息列表

    public static int clearChat(CoreInfo info, String chatId) {
        // Resets the cached row, if there is one, then deletes the stored messages. Returns the
        // count from ChatUtil.deleteAll.
        JsonModal chat = info.getChat(chatId);
        if (chat != null)
            updateChatList(chat);
        return ChatUtil.deleteAll(info.getUid(), chatId);
    }

    /**
     * Resets each row of the session's chat list through the cursor, then deletes every stored
     * message of the user. The chat list must be loaded, because it is used without a null check.
     */
    public static int clearAllChats(CoreInfo info) {
        JsonModal list = info.getUserChats();
        final int len = list.length();
        for (int i = 0; i < len; i++) {
            list.ofModal(i);
            updateChatList(list);
            list.pop();
        }
        return ChatUtil.deleteAll(info.getUid());
    }

// =================================== 分任务传送, ctype 传输专用 ==============================

    public static JsonModal filterChatGroup(JsonModal list) {
        // Rows of every non-private chat, with title and avatar filled in.
        JsonModal dump = new JsonModal(true);
        final int len = list.length();
        for (int i = 0; i < len; i++) {
            list.ofModal(i);
            if (list.getInt("type") != ChatListUtil.TYPE_PRIVATE) {
                list.putNotCast("bs_t", ChatAdapter.getBestTitle(list));
                list.putNotCast("bs_a", ChatAdapter.getBestAvatar(list));
                dump.putNotCast(list.toGeneric());
            }
            list.pop();
        }
        return dump;
    }

    /**
     * Like the one-argument version, but keeps only rows whose type equals type.
     */
    public static JsonModal filterChatGroup(JsonModal list, int type) {
        JsonModal dump = new JsonModal(true);
        final int len = list.length();
        for (int i = 0; i < len; i++) {
            list.ofModal(i);
            if (list.getInt("type") == type) {
                list.putNotCast("bs_t", ChatAdapter.getBestTitle(list));
                list.putNotCast("bs_a", ChatAdapter.getBestAvatar(list));
                dump.putNotCast(list.toGeneric());
            }
            list.pop();
        }
        return dump;
    }

    /**
     * Sends to the chat linked with uid. Nothing is sent when the session knows no such chat.
     */
    public static void sendToUser(CoreActivity main, String uid, JsonModal data) {
        final CoreInfo info = (CoreInfo) main.getSetting();
        final String chatId = info.getChatIdForUid(uid);
        if (chatId == null) return;
        ChatUtil.send(info.getUid(), chatId, data);
    }

    /**
     * When the chat id equals the uid, the data goes to the topic "user/<own uid>,<chatId>" with
     * the final flag false. Other chats use the default send.
     */
    public static void sendToChat(CoreActivity main, String uid, JsonModal data) {
        final CoreInfo info = (CoreInfo) main.getSetting();
        final String chatId = info.getChatIdForUid(uid);
        if (chatId == null) return;
        if (chatId.equals(uid)) {
            String topic = "user/" + info.getUid() + "," + chatId;
            ChatUtil.send(topic, info.getUid(), chatId, data, false);
        } else {
            ChatUtil.send(info.getUid(), chatId, data);
        }
    }

    /**
     * Type 0 resolves a uid to its chat id and gives up when there is none; other types use id
     * directly. Type 2 goes to the user-pair topic, and the other types go through the default
     * send.
     */
    public static void sendToChat(CoreActivity main, String id, int type, JsonModal data) {
        final CoreInfo info = (CoreInfo) main.getSetting();
        final String chatId;
        if (type == 0) {
            chatId = info.getChatIdForUid(id);
            if (chatId == null) return;
        } else {
            chatId = id;
        }
        if (type == 2) {
            String topic = "user/" + info.getUid() + "," + chatId;
            ChatUtil.send(topic, info.getUid(), chatId, data, false);
        } else {
            ChatUtil.send(info.getUid(), chatId, data);
        }
    }

    /**
     * Publishes to the current user's own topic, "user/<own uid>", tagged with the resolved chat
     * id.
     */
    public static void sendToSelf(CoreActivity main, String id, int type, JsonModal data) {
        final CoreInfo info = (CoreInfo) main.getSetting();
        final String chatId;
        if (type == 0) {
            chatId = info.getChatIdForUid(id);
            if (chatId == null) return;
        } else {
            chatId = id;
        }
        String topic = "user/" + info.getUid();
        ChatUtil.send(topic, info.getUid(), chatId, data, false);
    }

    public static final String KEY_NOTICE_CHAT = "notice_chat";
    public static final String KEY_NOTICE_TYPE = "notice_type";

    /**
     * Changed at runtime by setNoticeChat. When false, showMessage only updates the badge.
     */
    private boolean notice = false;

    /**
     * Changes only the live handler in MqttUtil.MQTT_EVENT; nothing is written to preferences
     * here.
     */
    public static void setNoticeChat(boolean flag) {
        if (!(MqttUtil.MQTT_EVENT instanceof ChatHandler)) return;
        ChatHandler chat = (ChatHandler) MqttUtil.MQTT_EVENT;
        chat.notice = flag;
    }

    public static boolean isActiveNotice() {
        return MqttUtil.MQTT_EVENT instanceof ChatHandler;
    }

    /**
     * Shared state of one repeating notification: the repeats left, the scheduled task and the
     * application context used by cancelGhost().
     */
    public static int GHOST_REPEAT_COUNT = 0;
    public static Runnable GHOST_REPEAT_TASK = null;
    public static Context GHOST_CONTEXT = null;

    /**
     * Shows a push notification. When the app is not parked, the app loader is run first, and MQTT
     * is checked if it has been created. full uses request code 3, sets the full flag in the
     * extras array and arms the lock through AppPending; channel is passed only when it is
     * positive. Title and text follow the same fallback as showNotification. Notice type 0 is
     * saved only when the main preferences exist.
     */
    public static void showGhost(final Context context, final JsonModal data,
                                 boolean full, int channel, final int repeat) {
        GHOST_CONTEXT = context.getApplicationContext();
        if (!CoreActivity.isParked()) {
            CoreActivity.APP_LOADER = "com.elleno.onetalk.util.AppLoader";
            CoreActivity.runLoader(context, null);
            if (MqttUtil.isCreated()) MqttUtil.check();
        }

        final String action = context.getString(R.string.intent_action_notify);
        final String title = context.getString(R.string.app_name);
        final Intent intent = new Intent(action);
        intent.putExtra("extra_push", data.toString());
        String nt = data.optString("title");
        String nc = data.optString("content");
        int badge = NoticeUtil.getBadge();
        if (LangUtil.hasLength(nt)) {
            if (LangUtil.isEmpty(nc)) {
                nc = nt;
                nt = title;
            }
        } else {
            nt = title;
        }

        repeatGhost(context, full ? 3 : 0, intent, nc, new Object[]{
                nt, nc, badge, full ? true : null, (channel > 0) ? channel : null, true
        }, repeat);

        BadgeUtil.setBadge(context, badge);
        if (full) AppPending.needLockExpired();
        if (CoreActivity.MAIN_PREF_OBJ != null)
            CoreActivity.MAIN_PREF_OBJ.edit().putInt(KEY_NOTICE_TYPE, 0).commit();
    }

    /**
     * Sends once, then sends again every 20 seconds while the counter lasts. Example with repeat
     * 2: sends at 0, 20 and 40 seconds; after the third send the counter reaches 0 and both fields
     * are reset.
     */
    public static void repeatGhost(final Context context, final int requestCode, final Intent intent,
                                   final String ticker, final Object data, final int repeat) {
        AppUtil.sendNotification(context, requestCode, intent, ticker, data);
        if (repeat <= 0) return;
        GHOST_REPEAT_COUNT = repeat;
        GHOST_REPEAT_TASK = new Runnable() {
            public void run() {
                if (GHOST_REPEAT_COUNT > 0) {
                    AppUtil.sendNotification(context, requestCode, intent, ticker, data);
                    GHOST_REPEAT_COUNT -= 1;
                    if (GHOST_REPEAT_COUNT > 0) {
                        TaskDispatcher.post(GHOST_REPEAT_TASK, 20000);
                        return;
                    }
                }
                GHOST_REPEAT_COUNT = 0;
                GHOST_REPEAT_TASK = null;
            }
        };
        TaskDispatcher.post(GHOST_REPEAT_TASK, 20000);
    }

    /**
     * Stops pending repeats, removes the default notification and the one with request code 3, and
     * resets the lock armed by full notifications.
     */
    public static void cancelGhost(Context context) {
        if (GHOST_REPEAT_COUNT > 0) {
            GHOST_REPEAT_COUNT = 0;
            TaskDispatcher.removeCallbacks(GHOST_REPEAT_TASK);
            GHOST_REPEAT_TASK = null;
        }
        AppUtil.cancelNotification(context);
        AppUtil.cancelNotification(context, 3);
        AppPending.resetLockExpired();
    }

    /**
     * Without a context saved by showGhost, falls back to cancelling notice type 0 through the
     * live handler.
     */
    public static void cancelGhost() {
        if (GHOST_CONTEXT == null) cancelNotice(0);
        else cancelGhost(GHOST_CONTEXT);
    }

    /**
     * Entry point for other classes. It does nothing unless MQTT_EVENT is a ChatHandler.
     */
    public static void showNotice(JsonModal data, int type) {
        if (!(MqttUtil.MQTT_EVENT instanceof ChatHandler)) return;
        ChatHandler chat = (ChatHandler) MqttUtil.MQTT_EVENT;
        chat.showNotification(data, type);
    }

    /**
     * Cancels only when the saved notice type matches, so cancelling chats (0) leaves a type 1
     * notification in place. On Android 10 and later, type 0 also removes request code 3. The
     * check reads MAIN_PREF_OBJ directly, so the main preferences must exist.
     */
    public static void cancelNotice(final int type) {
        if (!(MqttUtil.MQTT_EVENT instanceof ChatHandler)) return;
        if (CoreActivity.MAIN_PREF_OBJ.getInt(KEY_NOTICE_TYPE, -1) == type) {
            TaskDispatcher.post(new Runnable() {
                public void run() {
                    ChatHandler chat = (ChatHandler) MqttUtil.MQTT_EVENT;
                    CoreActivity.MAIN_PREF_OBJ.edit().remove(KEY_NOTICE_TYPE).commit();
                    AppUtil.cancelNotification(chat.getContext());
                    if (type == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        AppUtil.cancelNotification(chat.getContext(), 3);
                    }
                }
            });
        }
    }

    /**
     * Returns null unless the MQTT handler is a ChatMqtt.
     */
    public static String checkToken() {
        if (MqttUtil.MQTT_EVENT instanceof ChatMqtt) {
            ChatMqtt cm = (ChatMqtt) MqttUtil.MQTT_EVENT;
            return cm.verifyToken();
        }
        return null;
    }

    public static final String KEY_SYNC_BADGE = "sync_badge";

    /**
     * Callback for the syncBadge request. The confirmed badge is shared app-wide and saved in the
     * user's preferences, where the constructor later reads it into NoticeUtil.IM_UNREAD.
     * Non-integer responses are ignored.
     */
    public void setSyncBadge(Object obj) {
        if (obj instanceof Integer) {
            CoreActivity.setAppShared(KEY_SYNC_BADGE, obj); //应用级共享
            StatelessUtil.getUserPref(uid).edit().putInt(KEY_SYNC_BADGE, (Integer) obj).commit();
        }
    }

    /**
     * True only when the shared synced badge is an Integer equal to the current local badge.
     */
    public static boolean hasSyncBadge() {
        Object obj = CoreActivity.getAppShared(KEY_SYNC_BADGE, false);
        if (obj instanceof Integer) {
            return obj.equals(NoticeUtil.getBadge());
        }
        return false;
    }

    /**
     * Sends the badge to the server, with no payload when data is null. The task is named after
     * setSyncBadge and targets MQTT_EVENT. It needs the main activity and an MQTT handler.
     */
    public static void syncBadge(Object data) {
        CoreActivity main = CoreActivity.getActivity(0);
        if (main == null || MqttUtil.MQTT_EVENT == null) return;
        JsonModal json = null;
        if (data != null) {
            json = new JsonModal(false);
            json.put("badge", data);
        }
        AjwxUtil.runAjwxTask(
                main, "setSyncBadge@notice.syncBadge", json, MqttUtil.MQTT_EVENT
        );
    }

    /**
     * Number of registered web listeners. handleMessage offers messages to the web page only while
     * this is above zero.
     */
    private int webRef = 0;

    /**
     * Calls should come in pairs: true increments, and false decrements but never below zero.
     */
    public static void setWebListener(boolean flag) {
        if (!(MqttUtil.MQTT_EVENT instanceof ChatHandler)) return;
        ChatHandler chat = (ChatHandler) MqttUtil.MQTT_EVENT;
        if (flag) chat.webRef++;
        else if (chat.webRef > 0) chat.webRef--;
    }

    /**
     * Extra topic subscribed alongside the event topic, and subscribed again by connectionOkay
     * after a reconnect.
     */
    private String tmpTopic;

    /**
     * A non-null topic is subscribed and stored. null unsubscribes the stored topic and clears it.
     */
    public static void setTmpTopic(String topic) {
        if (!(MqttUtil.MQTT_EVENT instanceof ChatHandler)) return;
        ChatHandler chat = (ChatHandler) MqttUtil.MQTT_EVENT;
        if (topic != null) MqttUtil.subscribe(topic);
        else if (chat.tmpTopic != null) MqttUtil.unsubscribe(chat.tmpTopic);
        chat.tmpTopic = topic;
    }

    /**
     * Removes both circle counters from the given editor. The caller must commit or apply it.
     */
    public static SharedPreferences.Editor clear(SharedPreferences.Editor edit) {
        edit.remove(KEY_CONTACT_CIRCLE).remove(KEY_MARKET_CIRCLE);
        return edit;
    }
}
