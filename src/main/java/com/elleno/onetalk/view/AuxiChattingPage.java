/*
 * A chat room page. onLoad builds a RecyclerView fed by ChatContentAdapter and finds or creates
 * the chat in the background. initChat then binds a ChatAdapter, which reports rows back through
 * the ChatEvent callbacks append, prepend, update and their End calls. Text goes straight to
 * ChatAdapter.send, while media is first uploaded to the CDN one file at a time, its url arriving
 * as an onMessage target. Pickers, menus and other pages opened from here reply through onMessage,
 * often with a shared value keyed by the same target. Row clicks open attachments, downloading
 * them first when they are not cached.
 */
package com.elleno.onetalk.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.app.ydyj.TaskActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.StorageInfo;
import com.elleno.onetalk.data.StorageEntryShareInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.MediaPlayerHelper;
import com.elleno.onetalk.fix.chat.ChatConfig;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.fix.chat.HintInfo;
import com.elleno.onetalk.fix.chat.MessageRef;
import com.elleno.onetalk.fix.chat.ServiceMenuAdapter;
import com.elleno.onetalk.fix.chat.ServiceMenuInfo;
import com.elleno.onetalk.fix.chat.viewholder.AudioReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.AudioSendViewHolder;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.ChatCamera;
import com.elleno.onetalk.util.ChatFileChooser;
import com.elleno.onetalk.util.ChatGallery;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.ChatUploadList;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.social.ChatListUtil;
import com.elleno.social.ClauseUtil;
import com.elleno.social.UUIDUtil;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.social.chat.ChatEvent;
import com.elleno.social.chat.ChatUtil;
import com.elleno.sqlite.SQLiteHelper;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeUi;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.OnPullDownEvent;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * 功能说明：聊天室页面
 * <p>
 * Opened by name with {uid} (a private chat with that user, created when missing) or {chat_id},
 * in a ChatActivity. The page's view carries the ChatAdapter as its tag, so ChatHandler merges the
 * messages of this chat into it and ChatActivity fetches what came while it was away. With
 * {chat_id, display: true} it shows the single message shared under "display_chat_info".
 */
public class AuxiChattingPage implements AuxiPort, AuxiPost, CoreFree, ChatEvent,
        ChatContentAdapter.Callbacks, AuxiInputView.OnInputListener, ServiceMenuAdapter.Callbacks,
        MediaPlayerHelper.Callbacks, OnPullDownEvent {
    /**
     * Handed to ChatAdapter as the number of messages it fetches per page.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Targets under which the long-press menu, friend picker, member picker, card picker and cloud
     * picker send their choice back to onMessage.
     */
    private static final String MSG_MENU = "msg_menu";
    private static final String MSG_FORWARD = "forward_select";
    private static final String MSG_MENTION = "mention_member";
    private static final String MSG_CV = "select_user";
    private static final String MSG_CLOUD = "select_cloud";

    private FixCoreView core;
    private CoreActivity main;
    private CoreInfo mCoreInfo;
    private String uid;

    /**
     * Null until the chat is found, and in display mode when the chat is unknown; most callbacks
     * check it first.
     */
    private ChatAdapter mChatAdapter;
    private ChatContentAdapter mContentAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Null in display mode, which shows no input bar.
     */
    private AuxiInputView mInputView;
    /**
     * Created on first use by mPlayer(); released when recording starts and on destroy.
     */
    private MediaPlayerHelper mPlayer;

    /** The newest message time shown, for the time hints between messages. */
    private long mLastTime;
    /** The oldest message shown, and whether a time hint stands above it. */
    private long mOldestTime;
    private String mOldestCid;
    private boolean mTopIsHint;
    /**
     * Set while a pull-down fetch of older messages runs, so further pulls are ignored until
     * prependEnd clears it.
     */
    private boolean isLoading;

    /**
     * The message the long-press menu was opened for, and the item list it showed, so onMenu can
     * map the chosen index back to an item; mMenuInfo is cleared once used.
     */
    private ChatInfo mMenuInfo;
    private List<String> mMenuItems;
    /**
     * The message, merged record or list that waits for the friend picker's answer under
     * MSG_FORWARD; cleared when that answer arrives.
     */
    private JsonModal mForwardData;

    /** Uploads waiting for the one in progress: {path, ctype}. */
    private final LinkedList<Runnable> mUploadTasks = new LinkedList<>();
    /**
     * The upload in progress as path, ctype, content and extra value; null when none runs, which
     * lets the next upload start at once.
     */
    private String[] mUploading;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal args) {
        // The modal wraps the handle the page is opened with and gives the activity and the parent
        // view.
        AuxiModal modal = new AuxiModal(handle);
        main = modal.getMain();
        mCoreInfo = (CoreInfo) main.getSetting();
        uid = mCoreInfo.getUid();

        core = new FixCoreView(main);
        core.setAgency(this);
        core.parent = modal.getParent();

        mContentAdapter = new ChatContentAdapter(main, this);
        mRecyclerView = new RecyclerView(main);
        LinearLayoutManager layoutManager = new LinearLayoutManager(main);
        mRecyclerView.setLayoutManager(layoutManager);
        mContentAdapter.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mContentAdapter);
        core.addView(mRecyclerView);

        final String chatId = args != null ? args.optString("chat_id") : null;
        if (args != null && args.optBoolean("display")) {
            // a single card or article message, shown without input
            Object shared = main.getShared("display_chat_info", true);
            // When no message was shared, the page stays empty.
            if (shared != null) {
                ChatInfo info = new JsonModal(shared.toString()).toClass(ChatInfo.class);
                // The chat is only looked up, never created; when it is unknown the message still
                // shows, but with no ChatAdapter behind it.
                JsonModal chat = mCoreInfo.getChat(chatId);
                if (chat != null) {
                    mChatAdapter = new ChatAdapter(uid, chat, this, PAGE_SIZE);
                    mContentAdapter.setChatAdapter(mChatAdapter);
                }
                mContentAdapter.addSingleToEnd(info);
                // The only row, at position 0.
                mContentAdapter.notifyItemInserted(0);
            }
            return core;
        }

        mInputView = new AuxiInputView();
        mInputView.setOnInputListener(this);
        // Input stays blocked until the chat is known; initChat opens it unless the user has left
        // the group.
        mInputView.setAllow(false);

        final String peerUid = args != null ? args.optString("uid") : null;
        // The chat lookup or creation runs in the background, and the view is set up afterwards in
        // onForeground.
        TaskDispatcher.push(new TaskSafeUi() {
            private JsonModal chat;

            @Override
            public boolean onBackground() {
                // chat_id wins over uid; a chat_id that is not found, or neither argument, leaves
                // chat null, and the create-failed toast shows.
                if (chatId != null) {
                    chat = ChatListUtil.getChat(main, mCoreInfo, chatId, true);
                } else if (peerUid != null) {
                    chat = ChatListUtil.getChatForUid(main, mCoreInfo, peerUid);
                    if (chat == null) {
                        // A private chat with that uid is created when none exists yet.
                        chat = ChatListUtil.createChat(main, mCoreInfo, ChatListUtil.TYPE_PRIVATE, peerUid);
                    }
                }
                return true;
            }

            @Override
            public boolean onForeground() {
                // Skips all setup when the page closed while the lookup ran.
                if (!core.isClosed) {
                    // the footer goes in once the page is placed and the activity shows its
                    // content (the keyboard watch reads the content's first view)
                    mInputView.onLoad(core);
                    if (chat == null) {
                        core.showTextToast(ChatConfig.CHAT_CREATE_FAILED);
                    } else {
                        initChat(chat);
                    }
                }
                return false;
            }
        });
        return core;
    }

    private void initChat(JsonModal chat) {
        // Binds a found chat and loads its first page; nicknames above rows only show outside
        // private chats.
        mChatAdapter = new ChatAdapter(uid, chat, this, PAGE_SIZE);
        // the user's own name and avatar: the member list names the others only
        mChatAdapter.setMember(mCoreInfo.getUserInfo());
        core.setTag(mChatAdapter);
        mContentAdapter.setChatAdapter(mChatAdapter);
        mContentAdapter.setShowNickname(!mChatAdapter.isPrivate());
        // The chat's best title goes to the title bar.
        main.baseLayout.postToBehind(ChatAdapter.getBestTitle(mChatAdapter.getChat()), null);

        if (mChatAdapter.getStatus() == 2) {
            // a group the user has left: history only
            mInputView.disableInput();
            mContentAdapter.addSingleToEnd(new HintInfo(0, ChatConfig.CHAT_HAD_QUIT));
            mContentAdapter.notifyItemInserted(0);
        } else {
            mInputView.setAllow(true);
            if (!mChatAdapter.isPrivate()) mInputView.enableMention();
            // a room with no peer (a group) has no one to call: its panel leaves 视频通话 out
            if (mChatAdapter.getPeerUid() == null) mInputView.setPanel(1);
            // A saved draft goes back into the input.
            String draft = ChatHandler.getChatDraft(chat);
            if (draft != null) mInputView.setDraft(draft);
        }
        // A service chat whose owner data carries a "menus" list gets the service menu bar; an
        // empty list leaves the bar out.
        if (mChatAdapter.isService()) {
            JsonModal owner = mChatAdapter.getOwnerData();
            if (owner != null && owner.asModal("menus") != null) {
                List<ServiceMenuInfo> menus = (List) owner.toList(ServiceMenuInfo.class);
                // Steps back out of "menus", which asModal entered.
                owner.pop();
                if (!menus.isEmpty()) mInputView.initService(menus, this);
            }
        }
        ChatHandler.removeChatAt(chat);

        // Loads the first page; older pages follow through the pull-down set up next, whose height
        // is the title bar's.
        mChatAdapter.fetchFirst();
        core.setPullDown(main.getResources().getDimensionPixelSize(com.elleno.onetalk.app.ydyj.R.dimen.title_height), true, this);
        // Read receipts are tracked only for chats that need them; destroy stops them.
        if (mChatAdapter.isNeedReceipt()) mChatAdapter.startReceipt(true);
    }

    // ================================ ChatEvent: rows of the room ================================

    private void addTimeHint(ChatInfo info) {
        // A time hint goes before a new row when that row is more than DEFAULT_CHAT_TIME_INTERVAL
        // newer than the newest time shown, and mLastTime starts at 0, so the first message
        // appended always gets one. The first row added also becomes the oldest shown, with
        // mTopIsHint telling whether a hint stands above it.
        long modified = info.getModified();
        boolean hint = modified - mLastTime > ChatConfig.DEFAULT_CHAT_TIME_INTERVAL;
        if (hint) {
            mContentAdapter.addSingleToEnd(new HintInfo(1, modified));
            mContentAdapter.notifyItemInserted(mContentAdapter.getItemCount() - 1);
        }
        if (mOldestCid == null) {
            mTopIsHint = hint;
            mOldestTime = modified;
            mOldestCid = info.getCid();
        }
        // max keeps mLastTime from moving back when a message with an older time arrives.
        mLastTime = Math.max(mLastTime, modified);
    }

    /** A message as its row shows it: a system line (ctype 1000) is a hint in the chat list's words. */
    private ChatInfo toRow(JsonModal data) {
        ChatInfo info = data.toClass(ChatInfo.class);
        if (info.getCtype() == ChatInfo.C_TYPE_SYSTEM) {
            info.setContent(ChatHandler.getSystemContent(mChatAdapter.getType(), data.clone()));
            info.setCtype(ChatInfo.C_TYPE_CHAT_HINT);
        }
        return info;
    }

    @Override
    public Object append(JsonModal data) {
        // The returned cid is the item a later update call passes back to find this row.
        ChatInfo info = toRow(data);
        addTimeHint(info);
        mContentAdapter.addSingleToEnd(info);
        mContentAdapter.notifyItemInserted(mContentAdapter.getItemCount() - 1);
        mContentAdapter.scrollToEnd();
        return info.getCid();
    }

    @Override
    public Object prepend(JsonModal data) {
        ChatInfo info = toRow(data);
        // history comes newest first: a time hint goes between it and the oldest message shown so
        // far when they are far apart
        if (mOldestCid != null && !mTopIsHint
                && mOldestTime - info.getModified() > ChatConfig.DEFAULT_CHAT_TIME_INTERVAL) {
            // The hint carries mOldestTime, the time of the row below it: with interval I, an
            // oldest row at T and an incoming one at T - 2I, a hint for T goes in first, then the
            // new row above it.
            mContentAdapter.addSingleToStart(new HintInfo(1, mOldestTime));
        }
        // Rows are not notified one by one here; prependEnd redraws the list once the batch is in.
        mContentAdapter.addSingleToStart(info);
        mTopIsHint = false;
        mOldestTime = info.getModified();
        mOldestCid = info.getCid();
        return info.getCid();
    }

    @Override
    public void update(JsonModal data, Object item) {
        ChatInfo info = toRow(data);
        // item is the cid that append or prepend returned for this row.
        mContentAdapter.updateItem((String) item, info);
    }

    @Override
    public void appendEnd(int size) {
        if (size > 0) mContentAdapter.scrollToEnd();
    }

    @Override
    public void prependEnd(int size) {
        // Ends a pull-down load by clearing the loading flag and the pull-down state; a non-empty
        // batch redraws the list and scrolls to position size, just below the new rows.
        isLoading = false;
        core.setPullDownStatus(-1);
        if (size > 0) {
            mContentAdapter.notifyDataSetChanged();
            mContentAdapter.scrollToPos(size);
        }
    }

    @Override
    public void onPullLock() {
    }

    @Override
    public void onPullStart() {
    }

    @Override
    public void onPullWait() {
        // A pull fetches the page before the oldest one shown, one fetch at a time.
        if (mChatAdapter == null || isLoading) return;
        isLoading = true;
        mChatAdapter.fetchBefore();
    }

    @Override
    public void onPullOver(boolean force) {
    }

    @Override
    public void onPullMove(int distance) {
    }

    @Override
    public void onPullEnd() {
    }

    // ================================== sending ==================================================

    private void send(JsonModal data) {
        // Messages are dropped silently while no chat is bound.
        if (mChatAdapter == null) return;
        mChatAdapter.send(data);
    }

    /**
     * Every outgoing message starts as {ctype, content}; callers add extras or ref.
     */
    private static JsonModal newMessage(int ctype, String content) {
        JsonModal data = new JsonModal(false);
        data.put("ctype", ctype);
        data.put("content", content);
        return data;
    }

    @Override
    public void onSendText(String text, JsonModal mention, JsonModal ref) {
        // mention goes in as the message's extras, and ref, the quoted message, as its ref.
        JsonModal data = newMessage(ChatInfo.C_TYPE_TEXT, text);
        if (mention != null) data.put("extras", mention);
        if (ref != null) data.put("ref", ref);
        send(data);
    }

    @Override
    public void onSendAudio(long duration, String path) {
        // The content is the duration in seconds through MSG_AUDIO_FORMAT, so 3500 ms passes 3.5
        // to the format; the milliseconds ride along as the extra value and become the message's
        // duration once uploaded.
        upload(path, ChatInfo.C_TYPE_AUDIO, String.format(Locale.US, ChatConfig.MSG_AUDIO_FORMAT, duration / 1000f),
                String.valueOf(duration));
    }

    /** Queues an upload to the CDN; the message goes out when "cdn" brings the url back. */
    private void upload(final String path, final int ctype, final String content, final String more) {
        // Each queued upload records its message fields in mUploading when it starts, so
        // onUploaded knows what to send with the url that comes back.
        Runnable task = new Runnable() {
            public void run() {
                mUploading = new String[]{path, String.valueOf(ctype), content, more};
                core.showTextToast(ChatConfig.TOAST_UPLOADING);
                TaskDispatcher.push(new CdnUploadTask(main, path));
            }
        };
        // Starts at once when nothing is uploading; otherwise it waits in mUploadTasks for
        // onUploaded.
        if (mUploading == null) task.run();
        else mUploadTasks.add(task);
    }

    /** ChatUploadList hands its next file over here once the one before it went out. */
    public void addUploadTask(Runnable task) {
        // Same queue rule as upload.
        if (mUploading == null) task.run();
        else mUploadTasks.add(task);
    }

    private void onUploaded(String url) {
        // The slot is cleared first so the next queued task can take it; an answer that arrives
        // with no upload in progress sends nothing, but still starts the next task.
        String[] done = mUploading;
        mUploading = null;
        if (done != null) {
            if (url == null) {
                // A failed upload only toasts; its message is not sent, and the queue moves on.
                core.showTextToast(ChatConfig.TOAST_UPLOAD_FAILED);
            } else {
                File file = new File(done[0]);
                int ctype = Integer.parseInt(done[1]);
                // Without a given content the file name becomes the text.
                JsonModal data = newMessage(ctype, done[2] != null ? done[2] : file.getName());
                // Between push and pop the url, size and, for images and videos, a small preview
                // url, and for voice the duration, go into the message's extras.
                data.push("extras", false);
                data.put("url", url);
                data.put("size", file.length());
                if (ctype == ChatInfo.C_TYPE_IMG || ctype == ChatInfo.C_TYPE_VIDEO) {
                    data.put("s_url", CdnUploadTask.toPathSmall(url));
                }
                if (ctype == ChatInfo.C_TYPE_AUDIO) {
                    // done[3] is the millisecond string onSendAudio passed as the extra value.
                    data.put("duration", Long.parseLong(done[3]));
                }
                data.pop();
                send(data);
            }
        }
        // One queued task runs per finished upload, so uploads stay strictly one after another.
        if (!mUploadTasks.isEmpty()) mUploadTasks.removeFirst().run();
    }

    private void sendImage(String path) {
        if (TextUtils.isEmpty(path)) return;
        // Several gallery picks come tab-separated and go through ChatUploadList, which feeds them
        // back one by one through addUploadTask; a single path is uploaded directly.
        if (path.contains("\t")) {
            new ChatUploadList(this, ChatGallery.MSG_GALLERY, path.split("\t")).run();
        } else {
            upload(path, ChatInfo.C_TYPE_IMG, "[图片]", null);
        }
    }

    private void sendFile(String path) {
        // The type guessed from the file name picks the message kind: video, image, or otherwise a
        // plain file titled with its name, including when no type is known.
        String mime = URLConnection.guessContentTypeFromName(path);
        if (mime != null && mime.startsWith("video/")) {
            upload(path, ChatInfo.C_TYPE_VIDEO, "[视频]", null);
        } else if (mime != null && mime.startsWith("image/")) {
            upload(path, ChatInfo.C_TYPE_IMG, "[图片]", null);
        } else {
            upload(path, ChatInfo.C_TYPE_FILE, new File(path).getName(), null);
        }
    }

    private void recall(ChatInfo info) {
        // the recall carries the cid of the message it withdraws, so every copy of it is replaced
        JsonModal data = newMessage(ChatInfo.C_TYPE_CHAT_HINT, "对方撤回了一条消息");
        data.put("from", uid);
        data.push("extras", false);
        data.put("type", "recall-msg");
        data.put("ctype", info.getCtype());
        data.put("content", info.getContent());
        data.pop();
        // The payload reuses the withdrawn message's cid, parsed from hex, with the current time
        // and this chat's id.
        byte[] payload = ChatUtil.toPayload(UUIDUtil.parseHex(info.getCid()), System.currentTimeMillis(),
                mChatAdapter.getChatId(), data);
        // A chat with a topic sends on it; others use ChatUtil's plain send.
        if (mChatAdapter.getTopic() != null) ChatUtil.send(mChatAdapter.getTopic(), payload);
        else ChatUtil.send(payload);
    }

    private void forward(final JsonModal message, String[] ids) {
        // ids is the picker's tab-separated answer, of which only entries 0, 2, 4 and so on are
        // used as targets; for example, "u1\tA\tu2\tB" forwards to u1 and u2.
        for (int i = 0; i < ids.length; i += 2) {
            if (message.isArray()) {
                // 逐条转发: each message of the list goes on its own
                for (int k = 0; k < message.length(); k++) {
                    // Each array element is rebuilt as its own JsonModal, so every target gets a
                    // separate copy.
                    ChatHandler.sendToUser(main, ids[i], new JsonModal(message.getJsonObject(k).toString()));
                }
            } else {
                // clone gives each target its own copy of the single message.
                ChatHandler.sendToUser(main, ids[i], message.clone());
            }
        }
        core.showTextToast("已转发");
    }

    private static JsonModal copyForForward(ChatInfo info) {
        // Only ctype, content, title and extras are carried over; the new send provides the rest.
        JsonModal data = newMessage(info.getCtype(), info.getContent());
        if (info.getTitle() != null) data.put("title", info.getTitle());
        if (info.getExtras() != null) data.put("extras", info.getExtras().toGeneric());
        return data;
    }

    private void selectForward(JsonModal message) {
        // The friend picker, opened in mode 2 with the shared "select_user" args, answers under
        // MSG_FORWARD.
        mForwardData = message;
        JsonModal args = new JsonModal(false);
        args.put("mode", 2);
        args.put("entry", MSG_FORWARD);
        main.setShared("select_user", args);
        FixUtil.openWebPage(core, "select-user-d.html", "选择好友", null);
    }

    // ================================== messages to the page ======================================

    @Override
    public void onMessage(View view, String message, String target) {
        // Answers from pickers, tasks and other pages are dispatched by target; a null or unknown
        // target is ignored.
        if (target == null) return;
        switch (target) {
            case ChatGallery.MSG_GALLERY:
                sendImage(message);
                break;
            case ChatCamera.MSG_CAMERA:
                if (message != null) sendFile(message);
                break;
            case ChatFileChooser.MSG_FILE_CHARLES:
                if (message != null) {
                    // the first field is the folder the user was in
                    String[] parts = message.split("\t");
                    // For example, "dir\ta.pdf\tb.jpg" sends a.pdf and b.jpg.
                    for (int i = 1; i < parts.length; i++) sendFile(parts[i]);
                }
                break;
            case ChatFileChooser.MSG_FILE_CHOOSER:
                if (message != null) sendFile(message);
                break;
            case CdnUploadTask.MSG_CDN:
                // A null message means the upload failed.
                onUploaded(message);
                break;
            case CdnDownloadTask.MSG_CDN_DOWNLOAD:
                // An empty answer means the download failed.
                if (TextUtils.isEmpty(message)) {
                    core.showTextToast(ChatConfig.CHAT_FILE_DOWNLOAD_FAILED);
                } else {
                    // The answer is the cached path, optionally followed by a tab and the action
                    // openAttachment gave. An action beginning "5\t" plays the audio whose cid
                    // follows, the image or video ctype opens the viewer, "predict" resumes a
                    // speech conversion, and anything else opens the file.
                    int tab = message.indexOf('\t');
                    String path = tab == -1 ? message : message.substring(0, tab);
                    String action = tab == -1 ? null : message.substring(tab + 1);
                    if (action != null && action.startsWith("5\t")) {
                        mPlayer().play(action.substring(2), path);
                    } else if (String.valueOf(ChatInfo.C_TYPE_IMG).equals(action)) {
                        FixUtil.openImage(core, path, null, 0, "open_matisse");
                    } else if (String.valueOf(ChatInfo.C_TYPE_VIDEO).equals(action)) {
                        FixUtil.openVideo(core, path, "open_matisse");
                    } else if ("predict".equals(action)) {
                        // The pending message is taken and cleared before predict runs again,
                        // which now finds the file cached.
                        ChatInfo pending = mPredictDownload;
                        mPredictDownload = null;
                        if (pending != null) predict(pending);
                    } else {
                        openFile(path);
                    }
                }
                break;
            case "location":
                if (message != null) {
                    // The place object becomes the message's extras; without a title the default
                    // location text is used.
                    JsonModal place = new JsonModal(message);
                    String title = place.optString("title");
                    if (title == null) title = ChatConfig.MSG_DEFAULT_LOCATION;
                    JsonModal data = newMessage(ChatInfo.C_TYPE_LOCATION, title);
                    data.put("extras", place.toGeneric());
                    send(data);
                }
                break;
            case MSG_CV:
                if (message != null) {
                    // The answer comes in tab-separated pairs: each pair's second field becomes a
                    // card's content, and its first goes into the extras as uid, so "u1\tA\tu2\tB"
                    // sends two cards, A and B.
                    String[] users = message.split("\t");
                    for (int i = 1; i < users.length; i += 2) {
                        JsonModal data = newMessage(ChatInfo.C_TYPE_CV, users[i]);
                        data.push("extras", false);
                        data.put("uid", users[i - 1]);
                        data.pop();
                        send(data);
                    }
                }
                break;
            case "create_calendar": {
                // The new event comes as the shared value under this target; "eid" falls back to
                // "id".
                JsonModal event = (JsonModal) main.getShared(target, true);
                if (event != null) {
                    String eid = event.optString("eid");
                    if (eid == null) eid = event.optString("id");
                    JsonModal data = newMessage(ChatInfo.C_TYPE_CALENDAR, event.optString("title"));
                    data.push("extras", false);
                    data.put("eid", eid);
                    data.pop();
                    send(data);
                }
                break;
            }
            case MSG_CLOUD: {
                // the cloud page hands back the chosen storage entries
                Object picked = main.getShared(target, true);
                // Anything but a collection is ignored; each entry goes out as a file message
                // pointing at its storage url, with no upload.
                if (picked instanceof Collection) {
                    for (Object item : (Collection) picked) {
                        StorageInfo file = (StorageInfo) item;
                        JsonModal msg = newMessage(ChatInfo.C_TYPE_FILE, file.getTitle());
                        msg.push("extras", false);
                        msg.put("url", file.getUrl());
                        msg.put("size", file.getSize());
                        msg.pop();
                        send(msg);
                    }
                }
                break;
            }
            case "audio_recognize":
            case "set_input":
                // Both put text into the input box; ignored in display mode.
                if (message != null && mInputView != null) mInputView.setInput(message);
                break;
            case "updateDraft":
                // Saves the input's draft on the chat, or removes the saved draft when the input
                // has none.
                if (mChatAdapter != null && mInputView != null) {
                    String draft = mInputView.getDraft();
                    if (draft != null) ChatHandler.setChatDraft(mChatAdapter.getChat(), draft);
                    else ChatHandler.removeChatDraft(mChatAdapter.getChat());
                }
                break;
            case "onClickMembers":
                if (mChatAdapter != null) {
                    // The detail page reads the adapter from the shared "chat_adapter" value.
                    main.setShared("chat_adapter", mChatAdapter);
                    FixUtil.openPage(core, AuxiChattingDetailPage.class, TaskActivity.class, "聊天信息", null);
                }
                break;
            case "delete_all":
                if (mChatAdapter != null) {
                    // The time and oldest-row state is reset, so the next message gets a time hint
                    // and becomes the oldest row again.
                    mChatAdapter.deleteAll();
                    mContentAdapter.clear();
                    mLastTime = 0;
                    mOldestCid = null;
                }
                break;
            case "delete_chat":
                if (mChatAdapter != null) {
                    // The id is read before the page closes; the delete runs in the background
                    // while the activity finishes at once, which happens even when no chat is
                    // bound.
                    final String chatId = mChatAdapter.getChatId();
                    TaskDispatcher.push(new Runnable() {
                        public void run() {
                            ChatListUtil.deleteChat(main, mCoreInfo, chatId);
                        }
                    });
                }
                main.finish();
                break;
            case "group_notice":
                if (mChatAdapter != null) mChatAdapter.setNotice(message);
                break;
            case MSG_MENTION:
                if (message != null && mInputView != null) {
                    JsonModal user = new JsonModal(message);
                    mInputView.setMentionMember(user.optString("uid"), user.optString("name"));
                }
                break;
            case MSG_FORWARD:
                if (message != null && mForwardData != null) {
                    forward(mForwardData, message.split("\t"));
                }
                // The forward data is cleared whether or not a friend was picked.
                mForwardData = null;
                break;
            case MSG_MENU:
                // The menu is closed before its chosen index is handled.
                FixUtil.closeTop(main);
                onMenu(message);
                break;
            case "send_on_next": {
                // a call made from this room: its page leaves the call's record (ctype 9) here
                Object record = main.getShared(target, true);
                // Anything but a JsonModal is ignored.
                if (record instanceof JsonModal) send((JsonModal) record);
                break;
            }
            case "talk_chooser": {
                // AuxiTalkChooser: 取消 (null) only closes it; "0" video or "1" audio calls the
                // room's peer, as chat.talk does
                FixUtil.closeTop(core);
                core.popBack();
                String peer = mChatAdapter != null ? mChatAdapter.getPeerUid() : null;
                if (message != null && peer != null && !RtcUtil.isTalking()) {
                    JsonModal call = new JsonModal(false);
                    call.put("uid", peer);
                    // The peer's display name is the first entry of getMember's array.
                    call.put("name", (String) mChatAdapter.getMember(peer)[0]);
                    call.put("isAudio", "1".equals(message));
                    // a voice call stays one: the call page turns an audio call into a video call
                    // with the camera off unless told isVideo false, and its record said video
                    if ("1".equals(message)) call.put("isVideo", false);
                    RtcUtil.open(core.parent, call);
                }
                break;
            }
        }
    }

    // ================================== long press menu ===========================================

    @Override
    public void onLongClick(View anchor, int x, int y, ChatInfo info) {
        // The item list is kept together with the message, so onMenu can turn the chosen index
        // back into an item.
        mMenuInfo = info;
        mMenuItems = new ArrayList<>();
        if (info.getCtype() == ChatInfo.C_TYPE_AUDIO) {
            // With no player yet the speaker counts as on, so the menu offers switching it off.
            boolean speaker = mPlayer == null || mPlayer.isSpeakerPhoneEnable();
            for (String item : speaker ? ChatConfig.CHAT_POPUP_SPEAKER_OFF_MENU : ChatConfig.CHAT_POPUP_SPEAKER_ON_MENU) {
                mMenuItems.add(item);
            }
        }
        // Text messages get the text menu, and everything else the media menu.
        String[] base = info.getCtype() == ChatInfo.C_TYPE_TEXT
                ? ChatConfig.CHAT_POPUP_TEXT_MENU : ChatConfig.CHAT_POPUP_MEDIA_MENU;
        for (String item : base) mMenuItems.add(item);
        // Reply and withdraw need an input bar and a chat the user has not left. Withdraw is
        // offered only on the user's own sent messages (status above 0) that are younger than
        // MAX_WITHDRAW_DURATION.
        if (mInputView != null && mChatAdapter != null && mChatAdapter.getStatus() != 2) {
            mMenuItems.add(ChatConfig.CHAT_POPUP_REPLY_MENU);
            if (info.isSelf() && info.getStatus() > 0
                    && System.currentTimeMillis() - info.getModified() < ChatConfig.MAX_WITHDRAW_DURATION) {
                mMenuItems.add(ChatConfig.CHAT_POPUP_WITHDRAW_MENU);
            }
        }
        FixUtil.openMenu(main, MSG_MENU, mMenuItems.toArray(new String[0]));
    }

    private void onMenu(String index) {
        ChatInfo info = mMenuInfo;
        mMenuInfo = null;
        if (info == null || index == null) return;
        // index is the item's position as text; out-of-range indices are ignored, and the message
        // is cleared first, so a second answer does nothing.
        int pos = Integer.parseInt(index);
        if (pos < 0 || pos >= mMenuItems.size()) return;
        String item = mMenuItems.get(pos);
        // Items are matched by their text, so these literals must match the ChatConfig menus.
        if ("复制文字".equals(item)) {
            ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
            clip.setPrimaryClip(ClipData.newPlainText("text", info.getContent()));
        } else if ("转发".equals(item)) {
            selectForward(copyForForward(info));
        } else if ("删除".equals(item)) {
            // Deleted from the store through the adapter, then from the list.
            mChatAdapter.delete(info.getCid());
            mContentAdapter.removeSingleChatInfo(info);
        } else if ("多选".equals(item)) {
            setMultiSelecting(true);
            mInputView.enterMultiSelectMode();
        } else if (ChatConfig.CHAT_POPUP_REPLY_MENU.equals(item)) {
            String name = (String) mChatAdapter.getMember(info.getFrom_uid())[0];
            mInputView.setRef(MessageRef.getRef(info), name, !mChatAdapter.isPrivate());
        } else if (ChatConfig.CHAT_POPUP_WITHDRAW_MENU.equals(item)) {
            recall(info);
        } else if (item.startsWith("切换至")) {
            // The speaker goes on when the item is the first of the speaker-on menu, and off
            // otherwise.
            mPlayer().setSpeakerPhoneEnable(item.equals(ChatConfig.CHAT_POPUP_SPEAKER_ON_MENU[0]));
        } else if ("转换为文字".equals(item)) {
            predict(info);
        }
    }

    /** Asks the server's speech recognition for the words of a voice message. */
    private void predict(ChatInfo info) {
        // Needs the voice message's url in its extras; without one nothing happens.
        JsonModal extras = info.getExtras();
        String url = extras != null ? extras.optString("url") : null;
        if (url == null) return;
        String path = CdnUploadTask.getCachePath(main, url);
        // An uncached voice file is downloaded first with the "predict" action, and onMessage
        // calls predict again once it is there; only one waiting message is kept.
        if (!new File(path).exists()) {
            mPredictDownload = info;
            TaskDispatcher.push(new CdnDownloadTask(main, url, "predict"));
            core.showTextToast(ChatConfig.CHAT_FILE_DOWNLOADING);
            return;
        }
        // isPredicting marks the row while the server works; onPredict removes the mark.
        mPredicting = info;
        extras.put("isPredicting", "1");
        mContentAdapter.updateItem(info.getCid(), info);
        JsonModal data = new JsonModal(false);
        data.put("path", path);
        // The answer comes back to onPredict, named in the task string.
        AjwxUtil.runAjwxTask(main, "onPredict@chat.predict", data, this);
    }

    /**
     * The voice message whose conversion is running; one at a time.
     */
    private ChatInfo mPredicting;
    /** The voice message whose audio downloads before it is converted. */
    private ChatInfo mPredictDownload;

    /** The words of the voice message go into its extras, in the store and on its row. */
    public void onPredict(Object result) {
        // Taken and cleared first, so a late or second answer finds null and stops.
        ChatInfo info = mPredicting;
        mPredicting = null;
        if (info == null || core.isClosed) return;
        JsonModal extras = info.getExtras();
        extras.remove("isPredicting");
        String text = result instanceof JsonModal ? ((JsonModal) result).optString("text") : null;
        if (text == null) {
            core.showTextToast("转换失败");
        } else {
            extras.put("predict", text);
            ContentValues values = new ContentValues();
            values.put("extras", extras.toString());
            // The updated extras are written to the stored message matched by the user's uid and
            // the cid, so the stored copy keeps the words too.
            SQLiteHelper.update("message", values, ClauseUtil.getClause("wr_uid_cid"), new String[]{uid, info.getCid()});
        }
        mContentAdapter.updateItem(info.getCid(), info);
    }

    // ================================== input listener ============================================

    @Override
    public void onRecordingAudio() {
        // Stops any voice playback before recording begins.
        if (mPlayer != null) mPlayer.release();
    }

    @Override
    public void onHideKeyboard() {
    }

    @Override
    public void onExpandingExtPanel() {
    }

    @Override
    public void onActionChanged() {
    }

    @Override
    public void onSendUrl(String url) {
    }

    @Override
    public void deleteSelected() {
        // Iterates over a copy, since removing rows can change the selected list.
        for (ChatInfo info : new ArrayList<>(mContentAdapter.getSelected())) {
            mChatAdapter.delete(info.getCid());
            mContentAdapter.removeSingleChatInfo(info);
        }
        setMultiSelecting(false);
    }

    @Override
    public void onSelectOk() {
        setMultiSelecting(false);
    }

    @Override
    public void onSelectClear() {
        // Sets selecting again and shows a count of 0.
        mContentAdapter.setSelecting(true);
        mInputView.updateMultiSelectCount(0);
    }

    @Override
    public void requestScrollToEnd() {
        mContentAdapter.scrollToEnd();
    }

    @Override
    public void onMentionCharInput() {
        // Only group chats take mentions; the member list goes out under MSG_MENTION, and the
        // picker answers under the same target.
        if (mChatAdapter == null || mChatAdapter.isPrivate()) return;
        main.setShared(MSG_MENTION, mChatAdapter.getMembers());
        JsonModal param = new JsonModal(false);
        param.put("entry", MSG_MENTION);
        FixUtil.openPage(core, AuxiChatMemberSelectPage.class, TaskActivity.class, "选择提醒的人", param);
    }

    @Override
    public String requestPartnerUID() {
        return mChatAdapter != null ? mChatAdapter.getPeerUid() : null;
    }

    @Override
    public void setMultiSelecting(boolean isSelecting) {
        mContentAdapter.setSelecting(isSelecting);
    }

    @Override
    public void selectToForward(boolean merged) {
        List<ChatInfo> selected = new ArrayList<>(mContentAdapter.getSelected());
        setMultiSelecting(false);
        if (selected.isEmpty()) return;
        // merged forwards one record built from all selected messages; otherwise a JSON array of
        // copies goes out, which forward sends one by one.
        if (merged) {
            selectForward(ChatContentAdapter.createSelectedRecord(mChatAdapter, selected, true));
        } else {
            JsonModal list = new JsonModal(true);
            for (ChatInfo info : selected) list.put(copyForForward(info).toGeneric());
            mForwardData = null;
            selectForward(list);
        }
    }

    @Override
    public void onOperatingInput() {
    }

    @Override
    public void onDrawPad() {
        // The drawing pad is tied to this chat's id; nothing opens before a chat is bound.
        if (mChatAdapter != null) FixUtil.openDrawPad(core, mChatAdapter.getChatId());
    }

    @Override
    public void onMenuClick(View view, ServiceMenuInfo menu) {
        // Menus without a url do nothing.
        if (menu.getUrl() != null) FixUtil.openWebApp(core, menu.getUrl(), menu.getTitle(), true);
    }

    // ================================== row callbacks =============================================

    private boolean openFile(String path) {
        // Returns false only when the file is missing; an open that throws still counts as
        // handled, after the toast.
        File file = new File(path);
        if (!file.exists()) return false;
        try {
            AppUtil.openBrowser(main, "file://" + file.getAbsolutePath(),
                    URLConnection.guessContentTypeFromName(file.getName()));
        } catch (Exception e) {
            core.showTextToast(ChatConfig.TOAST_CANT_OPEN_FILE);
        }
        return true;
    }

    /** Opens a cached attachment at once, or downloads it first, the action telling what follows. */
    private void openAttachment(String url, String action) {
        // A cached file is handled at once by feeding onMessage the same "path\taction" string a
        // finished download sends, so both routes share one handler.
        String path = CdnUploadTask.getCachePath(main, url);
        if (new File(path).exists()) {
            onMessage(null, action == null ? path : path + "\t" + action, CdnDownloadTask.MSG_CDN_DOWNLOAD);
        } else {
            // Plain files get no action, which the download handler treats as opening the file.
            TaskDispatcher.push(action == null ? new CdnDownloadTask(main, url) : new CdnDownloadTask(main, url, action));
            core.showTextToast(ChatConfig.CHAT_FILE_DOWNLOADING);
        }
    }

    @Override
    public void onImageClick(String url, String small, long size) {
        // Images open through the download path, with the image ctype as the action.
        openAttachment(url, String.valueOf(ChatInfo.C_TYPE_IMG));
    }

    @Override
    public void onImageLoaded(long msgId) {
        // msgId is used as the adapter position.
        mContentAdapter.notifyItemChanged((int) msgId);
    }

    /** The file rows hand over the "url" of the message's extras (FileReceiveViewHolder). */
    @Override
    public void onFileClick(String url) {
        if (url != null) openAttachment(url, null);
    }

    @Override
    public void onLocationClick(ChatInfo info) {
        JsonModal extras = info.getExtras();
        if (extras == null) return;
        // Coordinates come either as latitude/longitude or as lat/lon; 0 counts as absent, so a
        // zero latitude or longitude opens nothing.
        double latitude = extras.optDouble("latitude");
        double longitude = extras.optDouble("longitude");
        if (latitude == 0) {
            latitude = extras.optDouble("lat");
            longitude = extras.optDouble("lon");
        }
        if (latitude != 0 && longitude != 0) {
            JsonModal param = new JsonModal(false);
            param.put("latitude", latitude);
            param.put("longitude", longitude);
            param.put("title", info.getContent());
            FixUtil.openAmap(core, "查看位置", param);
        }
    }

    /** The card rows hand over the "uid" of the message's extras. */
    @Override
    public void onCVClick(String peer) {
        if (!TextUtils.isEmpty(peer)) FixUtil.openPerson(core, peer, true, true);
    }

    /** The voice rows hand over the message's cid first, then its "url". */
    @Override
    public void onAudioClick(String cid, String url) {
        // The action becomes the audio ctype, a tab and the cid, which the download handler splits
        // to play it.
        openAttachment(url, ChatInfo.C_TYPE_AUDIO + "\t" + cid);
    }

    /** The video rows hand over the "url" of the message's extras. */
    @Override
    public void onVideoClick(String url) {
        if (url != null) openAttachment(url, String.valueOf(ChatInfo.C_TYPE_VIDEO));
    }

    @Override
    public void onUrlClick(String cid, String url) {
        if (url != null) FixUtil.openWebApp(core, url, null, false);
    }

    /** The event rows hand over the "eid" of the message's extras. */
    @Override
    public void onCalendarClick(String eid) {
        // The event page is opened with sendChat true.
        if (!TextUtils.isEmpty(eid)) {
            JsonModal value = new JsonModal(false);
            value.put("eid", eid);
            value.put("sendChat", true);
            FixUtil.openPage(core, AuxiCalendarPage.class, "日程详情", value);
        }
    }

    @Override
    public void onCloudShareClick(StorageEntryShareInfo info) {
        // The extract page reads the share entry from the shared "share" value.
        main.setShared("share", info);
        FixUtil.openPage(core, AuxiCloudExtractPage.class, "提取文件", null);
    }

    @Override
    public void onTalkClick(boolean isAudio) {
        // a call row of either medium opens the chooser, as the extension panel's 视频通话 does;
        // in a group, which has no peer to call, it opens nothing
        if (requestPartnerUID() == null) return;
        if (RtcUtil.isTalking()) core.showTextToast("您正在通话中");
        else AuxiTalkChooser.layout(core);
    }

    @Override
    public void onNewsClick(String url, String title) {
        FixUtil.openNewsPage(core, url, title);
    }

    @Override
    public void onRecordClick(ChatInfo info) {
        JsonModal temp = new JsonModal(false);
        // The record's message list and this chat's id go to the record page.
        temp.put("list", info.getExtras().opt("list"));
        temp.put("chat_id", mChatAdapter.getChatId());
        FixUtil.openPage(core, AuxiChatRecordPage.class, info.getTitle(), temp);
    }

    @Override
    public void onRefClick(String cid) {
        // When the quoted message is not loaded, fetchBefore(cid) is asked to load up to it, and
        // the search repeats only when it reports success.
        int pos = mContentAdapter.findPositionByCid(cid);
        if (pos == -1 && mChatAdapter.fetchBefore(cid)) {
            pos = mContentAdapter.findPositionByCid(cid);
        }
        if (pos == -1) core.showTextToast(ChatConfig.TOAST_REF_NOT_FOUND);
        else mContentAdapter.scrollToPos(pos);
    }

    @Override
    public void onAvatarClick(String peer, boolean isChat) {
        FixUtil.openPerson(core, peer, true, true);
    }

    @Override
    public void onAvatarLongClick(String name, String peer) {
        // Long-pressing an avatar in a group puts that member into the input as a mention.
        if (mInputView != null && !mChatAdapter.isPrivate()) mInputView.setMentionMember(peer, name);
    }

    @Override
    public void onSelectClick(int position) {
        mContentAdapter.triggerSelect(position);
        // only the second selection bar (enterMultiSelectMode2) shows a count; 多选 shows the first
        if (mInputView != null && main.findViewById(R.id.ll_multi_select_op2) != null) {
            mInputView.updateMultiSelectCount(mContentAdapter.getSelected().size());
        }
    }

    @Override
    public void onReadClick(ChatInfo info) {
        // The receipt page reads the adapter and the message from shared values.
        main.setShared("chat_adapter", mChatAdapter);
        main.setShared("chat_info", info);
        FixUtil.openPage(core, AuxiChatReceiptPage.class, "消息接收人列表", null);
    }

    @Override
    public void onResend(ChatInfo info) {
        // The stored message data is looked up by the user's uid and the cid; a message missing
        // from the store is not resent.
        JsonModal data = ChatUtil.find(uid, info.getCid());
        if (data != null) mChatAdapter.resend(data);
    }

    @Override
    public void onShareTaskCard(ChatInfo info) {
        selectForward(copyForForward(info));
    }

    @Override
    public void onMsgClick(ChatInfo info) {
        // Tapping a message closes the extension panel or the keyboard.
        if (mInputView != null) mInputView.hideExtOrKeyboard();
    }

    private MediaPlayerHelper mPlayer() {
        if (mPlayer == null) mPlayer = new MediaPlayerHelper(main, this);
        return mPlayer;
    }

    /** The voice row stops showing that it plays: bind restores it. */
    @Override
    public void onAudioStop(String cid) {
        // Rebinding the row lets its holder draw the idle state again.
        int pos = cid != null ? mContentAdapter.findPositionByCid(cid) : -1;
        if (pos != -1) mContentAdapter.notifyItemChanged(pos);
    }

    /** The voice row shows that it plays (its holder's play() dims the status icon). */
    @Override
    public void onAudioPlay(String cid) {
        int pos = cid != null ? mContentAdapter.findPositionByCid(cid) : -1;
        // Only a row on screen has a holder; rows off screen are left for bind to draw.
        RecyclerView.ViewHolder holder = pos != -1 ? mRecyclerView.findViewHolderForAdapterPosition(pos) : null;
        if (holder instanceof AudioReceiveViewHolder) ((AudioReceiveViewHolder) holder).play();
        else if (holder instanceof AudioSendViewHolder) ((AudioSendViewHolder) holder).play();
    }

    @Override
    public void destroy() {
        // Stops receipts and clears the adapter, then releases the player and the input bar.
        if (mChatAdapter != null) {
            mChatAdapter.stopReceipt();
            mChatAdapter.clear();
        }
        if (mPlayer != null) mPlayer.release();
        if (mInputView != null) mInputView.destroy();
    }
}
