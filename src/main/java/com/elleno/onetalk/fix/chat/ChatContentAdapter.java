/*
 * Shows a chat conversation in a RecyclerView as one mixed list of ChatInfo messages and HintInfo
 * separators. Each item's content type and sender side choose a view type, and each view type has
 * its own view holder. Holders get the shared Callbacks and the nickname flag when they are
 * created, and get the ChatAdapter, the activity and the selection state when they are bound. The
 * adapter also keeps the multi-select state, which drives checkbox display and the merged
 * chat-record JSON built by createSelectedRecord. Callers that change the list through
 * addSingleToStart or addSingleToEnd must call the notify methods themselves.
 */
package com.elleno.onetalk.fix.chat;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.StorageEntryShareInfo;
import com.elleno.onetalk.fix.ViewRecycled;
import com.elleno.onetalk.fix.chat.viewholder.ArticleViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.ArticlesViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.AudioReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.AudioSendViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.CVReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.CVSendViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.CalendarReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.CalendarSendViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.CloudShareReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.CloudShareSendViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.FileReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.FileSendViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.HintTextViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.HintTimeViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.ImageReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.ImageSendViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.LocationReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.LocationSendViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.MsgReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.MsgSendViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.RecordReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.RecordSendViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.RefReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.RefSendViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.TalkReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.TalkSendViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.TaskCardViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.UrlReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.UrlSendViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.VideoReceiveViewHolder;
import com.elleno.onetalk.fix.chat.viewholder.VideoSendViewHolder;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.JsonModal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The view-type ids are sparse integers. Only their distinctness matters, because
 * onCreateViewHolder and onBindViewHolder switch on the same constants that getItemViewType
 * returns.
 */
public class ChatContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_MSG_RECEIVE        = 1;
    private static final int TYPE_MSG_SEND           = 2;
    private static final int TYPE_HINT_TIME          = 3;
    private static final int TYPE_HINT_TEXT          = 4;
    /**
     * Chat hints carried inside a ChatInfo get their own id even though they reuse
     * HintTextViewHolder. This lets onBindViewHolder pass them a ChatInfo instead of the HintInfo
     * that TYPE_HINT_TEXT expects.
     */
    private static final int TYPE_CHAT_HINT          = 34;
    private static final int TYPE_IMG_RECEIVE        = 9;
    private static final int TYPE_IMG_SEND           = 10;
    private static final int TYPE_FILE_RECEIVE       = 11;
    private static final int TYPE_FILE_SEND          = 12;
    private static final int TYPE_LOCATION_RECEIVE   = 13;
    private static final int TYPE_LOCATION_SEND      = 14;
    private static final int TYPE_CV_RECEIVE         = 15;
    private static final int TYPE_CV_SEND            = 16;
    private static final int TYPE_AUDIO_RECEIVE      = 17;
    private static final int TYPE_AUDIO_SEND         = 18;
    private static final int TYPE_CALENDAR_SEND      = 19;
    private static final int TYPE_CALENDAR_RECEIVE   = 20;
    private static final int TYPE_CLOUD_SHARE_SEND   = 23;
    private static final int TYPE_CLOUD_SHARE_RECEIVE= 24;
    private static final int TYPE_TASK_CARD          = 25;
    private static final int TYPE_TALK_RECEIVE       = 26;
    private static final int TYPE_TALK_SEND          = 27;
    private static final int TYPE_VIDEO_RECEIVE      = 28;
    private static final int TYPE_VIDEO_SEND         = 29;
    private static final int TYPE_URL_RECEIVE        = 30;
    private static final int TYPE_URL_SEND           = 31;
    private static final int TYPE_RECORD_RECEIVE     = 32;
    private static final int TYPE_RECORD_SEND        = 33;
    private static final int TYPE_ARTICLE            = 35;
    private static final int TYPE_ARTICLES           = 36;
    private static final int TYPE_REF_RECEIVE        = 37;
    private static final int TYPE_REF_SEND           = 38;

    /**
     * The display order of items, mixing ChatInfo messages with HintInfo time and text separators.
     * Position lookups, selection and history tinting all index into this list.
     */
    private List<Object> mLists;
    /**
     * The messages ticked in selection mode. triggerSelect, selectBelow and both setSelecting
     * overloads edit it, and onBindViewHolder reads membership through contains to draw each row's
     * checked state.
     */
    private List<ChatInfo> mSelected;
    private ChatAdapter mChatAdapter;
    private Callbacks mCallbacks;
    private LinearLayoutManager mLayoutManager;
    private CoreActivity main;
    /**
     * One pool instance handed to every TaskCardViewHolder and ArticlesViewHolder, so the views
     * those holders create can be reused across rows.
     */
    private RecyclerView.RecycledViewPool mRecycledViewPool;
    /**
     * Read only in onCreateViewHolder, so changing it affects only holders created afterwards;
     * holders already built keep the old value.
     */
    private boolean isShowNickname;
    private boolean isSelecting;
    private boolean isExpanding;
    /**
     * Zero means history tinting is off and onBindViewHolder leaves row backgrounds alone.
     * setExpanding sets it to a non-zero colour, and nothing here resets it.
     */
    private int mHistoryColor;
    /**
     * Rows at positions below this count are tinted as history when mHistoryColor is set.
     */
    private int mHistoryCount;

    public ChatContentAdapter(CoreActivity main, Callbacks callbacks) {
        mCallbacks = callbacks;
        mLists = new ArrayList<>();

        // Stable ids tell RecyclerView to match rows by getItemId, which here returns the
        // position.
        setHasStableIds(true);

        this.main = main;
        mRecycledViewPool = new RecyclerView.RecycledViewPool();
        mSelected = new ArrayList<>();
    }

    /**
     * Maps an item to a view type. A ChatInfo is mapped by its ctype and by isSelf, which picks
     * the send or receive layout. A HintInfo is mapped by its numeric type, and any other object
     * falls back to the superclass default.
     */
    @Override
    public int getItemViewType(int position) {
        Object data = mLists.get(position);
        int viewType;
        if(data instanceof ChatInfo){
            ChatInfo info = (ChatInfo) data;
            boolean isSelf = info.isSelf();
            // map the message ctype to a view type
            switch (info.getCtype()){
                case ChatInfo.C_TYPE_TEXT: {
                    // Plain text with a quoted reference gets the ref layouts; text without a ref
                    // gets the ordinary message bubble.
                    if(info.getRef() == null){
                        viewType = (isSelf? TYPE_MSG_SEND:TYPE_MSG_RECEIVE);
                    }else{
                        viewType = (isSelf? TYPE_REF_SEND:TYPE_REF_RECEIVE);
                    }
                    break;
                }
                case ChatInfo.C_TYPE_IMG:
                    viewType = (isSelf? TYPE_IMG_SEND : TYPE_IMG_RECEIVE);
                    break;
                case ChatInfo.C_TYPE_FILE:
                    viewType = (isSelf? TYPE_FILE_SEND : TYPE_FILE_RECEIVE);
                    break;
                case ChatInfo.C_TYPE_LOCATION:
                    viewType = (isSelf? TYPE_LOCATION_SEND : TYPE_LOCATION_RECEIVE);
                    break;
                case ChatInfo.C_TYPE_CV:
                    viewType = (isSelf? TYPE_CV_SEND : TYPE_CV_RECEIVE);
                    break;
                case ChatInfo.C_TYPE_AUDIO: {
                    viewType = (isSelf? TYPE_AUDIO_SEND : TYPE_AUDIO_RECEIVE);
                    break;
                }
                case ChatInfo.C_TYPE_CALENDAR: {
                    viewType = (isSelf? TYPE_CALENDAR_SEND : TYPE_CALENDAR_RECEIVE);
                    break;
                }
                // Task cards, chat hints and articles use one layout for both sides, so isSelf is
                // ignored for them.
                case ChatInfo.C_TYPE_TASK_CARD: {
                    viewType = TYPE_TASK_CARD;
                    break;
                }
                case ChatInfo.C_TYPE_TALK: {
                    viewType = (isSelf? TYPE_TALK_SEND : TYPE_TALK_RECEIVE);
                    break;
                }
                case ChatInfo.C_TYPE_VIDEO: {
                    viewType = (isSelf? TYPE_VIDEO_SEND : TYPE_VIDEO_RECEIVE);
                    break;
                }
                case ChatInfo.C_TYPE_URL: {
                    viewType = (isSelf? TYPE_URL_SEND : TYPE_URL_RECEIVE);
                    break;
                }
                case ChatInfo.C_TYPE_CLOUD_SHARE:{
                    viewType = (isSelf? TYPE_CLOUD_SHARE_SEND : TYPE_CLOUD_SHARE_RECEIVE);
                    break;
                }
                case ChatInfo.C_TYPE_CHAT_RECORD: {
                    viewType = (isSelf? TYPE_RECORD_SEND : TYPE_RECORD_RECEIVE);
                    break;
                }
                case ChatInfo.C_TYPE_CHAT_HINT: {
                    viewType = TYPE_CHAT_HINT;
                    break;
                }
                case ChatInfo.C_TYPE_ARTICLE: {
                    viewType = TYPE_ARTICLE;
                    break;
                }
                case ChatInfo.C_TYPE_ARTICLES: {
                    viewType = TYPE_ARTICLES;
                    break;
                }
                // Any ctype not listed here is drawn as a plain text bubble on the sender's side.
                default:
                    viewType = (isSelf? TYPE_MSG_SEND : TYPE_MSG_RECEIVE);
                    break;
            }
        }else if(data instanceof HintInfo){
            HintInfo info = (HintInfo)data;
            switch (info.getType()){
                // Hint types 0, 2 and 3 all render as a text hint and type 1 renders as a time
                // stamp. removeSingleChatInfo also treats type 1 as the time hint.
                case 0:
                case 2:
                case 3:
                    viewType = TYPE_HINT_TEXT;
                    break;
                case 1:
                    viewType = TYPE_HINT_TIME;
                    break;
                default:
                    viewType = super.getItemViewType(position);
                    break;
            }
        }else{
            viewType = super.getItemViewType(position);
        }
        return viewType;
    }

    /**
     * Builds the holder for a view type. Most holders get the parent, the current nickname flag
     * and the shared callbacks. The two hint holders get only the parent, and the task-card and
     * articles holders also get the shared view pool.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case TYPE_MSG_RECEIVE: {
                viewHolder = MsgReceiveViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
            case TYPE_MSG_SEND: {
                viewHolder = MsgSendViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
            case TYPE_HINT_TIME: {
                viewHolder = HintTimeViewHolder.newInstance(viewGroup);
                break;
            }
            case TYPE_HINT_TEXT: {
                viewHolder = HintTextViewHolder.newInstance(viewGroup);
                break;
            }
            case TYPE_IMG_RECEIVE: {
                viewHolder = ImageReceiveViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
            case TYPE_IMG_SEND: {
                viewHolder = ImageSendViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
            case TYPE_FILE_RECEIVE: {
                viewHolder = FileReceiveViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
            case TYPE_FILE_SEND: {
                viewHolder = FileSendViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
            case TYPE_LOCATION_RECEIVE: {
                viewHolder = LocationReceiveViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
            case TYPE_LOCATION_SEND: {
                viewHolder = LocationSendViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
            case TYPE_CV_SEND: {
                viewHolder = CVSendViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
            case TYPE_CV_RECEIVE: {
                viewHolder = CVReceiveViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
            case TYPE_AUDIO_SEND: {
                viewHolder = AudioSendViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
            case TYPE_AUDIO_RECEIVE: {
                viewHolder = AudioReceiveViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
            case TYPE_CALENDAR_SEND: {
                viewHolder = CalendarSendViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
            case TYPE_CALENDAR_RECEIVE: {
                viewHolder = CalendarReceiveViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
            case TYPE_TASK_CARD: {
                viewHolder = TaskCardViewHolder.newInstance(viewGroup, mRecycledViewPool, mCallbacks);
                break;
            }
            case TYPE_TALK_SEND: {
                viewHolder = TalkSendViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
            case TYPE_TALK_RECEIVE: {
                viewHolder = TalkReceiveViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
            case TYPE_VIDEO_SEND: {
                viewHolder = VideoSendViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
            case TYPE_VIDEO_RECEIVE: {
                viewHolder = VideoReceiveViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
            case TYPE_URL_SEND: {
                viewHolder = UrlSendViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
            case TYPE_URL_RECEIVE: {
                viewHolder = UrlReceiveViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
            case TYPE_CLOUD_SHARE_SEND: {
                viewHolder = CloudShareSendViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
            case TYPE_CLOUD_SHARE_RECEIVE: {
                viewHolder = CloudShareReceiveViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
            case TYPE_RECORD_SEND: {
                viewHolder = RecordSendViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
            case TYPE_RECORD_RECEIVE: {
                viewHolder = RecordReceiveViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
            // Reuses the text hint layout. The difference from TYPE_HINT_TEXT is only in what
            // onBindViewHolder passes to bind.
            case TYPE_CHAT_HINT: {
                viewHolder = HintTextViewHolder.newInstance(viewGroup);
                break;
            }
            case TYPE_ARTICLE: {
                viewHolder = ArticleViewHolder.newInstance(viewGroup, mCallbacks);
                break;
            }
            case TYPE_ARTICLES: {
                viewHolder = ArticlesViewHolder.newInstance(viewGroup, mRecycledViewPool, mCallbacks);
                break;
            }
            case TYPE_REF_SEND: {
                viewHolder = RefSendViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
            case TYPE_REF_RECEIVE: {
                viewHolder = RefReceiveViewHolder.newInstance(viewGroup, isShowNickname, mCallbacks);
                break;
            }
        }
        return viewHolder;
    }

    /**
     * Binds a row by casting the item and holder to the types its view type implies. Message
     * holders receive mChatAdapter, the ChatInfo, the isSelecting mode and whether this item is in
     * mSelected, and some also receive the activity for loading media.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Object data = mLists.get(position);
        // The view type is recomputed from the data instead of read from the holder, so it matches
        // the item now at this position.
        int viewType = getItemViewType(position);

        ChatInfo chatInfo = null;
        boolean isSel = false;
        // Only the two HintInfo view types skip the cast. Every other view type, TYPE_CHAT_HINT
        // included, comes from a ChatInfo, so the cast matches getItemViewType.
        if(viewType != TYPE_HINT_TEXT && viewType != TYPE_HINT_TIME){
            chatInfo = (ChatInfo) data;
            isSel = mSelected.contains(chatInfo);
        }

        // history background, applied while expanding or to the first history items
        if(mHistoryColor != 0){
            // While expanding, every row is tinted. Otherwise only the first mHistoryCount rows
            // are tinted; for example, with a count of 3, positions 0 to 2 are tinted and position
            // 3 is cleared.
            boolean isHis = isExpanding || position < mHistoryCount;
            if(isHis){
                viewHolder.itemView.setBackgroundColor(mHistoryColor);
            }else {
                viewHolder.itemView.setBackground(null);
            }
        }
        switch (viewType){
            case TYPE_MSG_RECEIVE:{
                ((MsgReceiveViewHolder)viewHolder).bind(mChatAdapter, chatInfo, isSelecting, isSel);
                break;
            }
            case TYPE_MSG_SEND:{
                ((MsgSendViewHolder)viewHolder).bind(mChatAdapter, chatInfo, isSelecting, isSel);
                break;
            }
            case TYPE_HINT_TIME:{
                ((HintTimeViewHolder)viewHolder).bind((HintInfo) data);
                break;
            }
            case TYPE_HINT_TEXT:{
                ((HintTextViewHolder)viewHolder).bind((HintInfo) data);
                break;
            }
            case TYPE_IMG_RECEIVE:{
                ((ImageReceiveViewHolder)viewHolder).bind(mChatAdapter, chatInfo, main, isSelecting, isSel);
                break;
            }
            case TYPE_IMG_SEND:{
                ((ImageSendViewHolder)viewHolder).bind(mChatAdapter, chatInfo, main, isSelecting, isSel);
                break;
            }
            case TYPE_FILE_SEND:{
                ((FileSendViewHolder)viewHolder).bind(mChatAdapter, chatInfo, isSelecting, isSel);
                break;
            }
            case TYPE_FILE_RECEIVE:{
                ((FileReceiveViewHolder)viewHolder).bind(mChatAdapter, chatInfo, isSelecting, isSel);
                break;
            }
            case TYPE_LOCATION_RECEIVE:{
                ((LocationReceiveViewHolder)viewHolder).bind(mChatAdapter, chatInfo, main, isSelecting, isSel);
                break;
            }
            case TYPE_LOCATION_SEND:{
                ((LocationSendViewHolder)viewHolder).bind(mChatAdapter, chatInfo, main, isSelecting, isSel);
                break;
            }
            case TYPE_CV_SEND:{
                ((CVSendViewHolder)viewHolder).bind(mChatAdapter, chatInfo, isSelecting, isSel);
                break;
            }
            case TYPE_CV_RECEIVE:{
                ((CVReceiveViewHolder)viewHolder).bind(mChatAdapter, chatInfo, isSelecting, isSel);
                break;
            }
            case TYPE_AUDIO_SEND:{
                ((AudioSendViewHolder)viewHolder).bind(mChatAdapter, chatInfo, isSelecting, isSel);
                break;
            }
            case TYPE_AUDIO_RECEIVE:{
                ((AudioReceiveViewHolder)viewHolder).bind(mChatAdapter, chatInfo, isSelecting, isSel);
                break;
            }
            case TYPE_CALENDAR_SEND:{
                ((CalendarSendViewHolder)viewHolder).bind(mChatAdapter, chatInfo, isSelecting, isSel);
                break;
            }
            case TYPE_CALENDAR_RECEIVE:{
                ((CalendarReceiveViewHolder)viewHolder).bind(mChatAdapter, chatInfo, isSelecting, isSel);
                break;
            }
            case TYPE_TASK_CARD:{
                ((TaskCardViewHolder)viewHolder).bind(main, chatInfo, isSelecting, isSel);
                break;
            }
            case TYPE_TALK_SEND:{
                ((TalkSendViewHolder)viewHolder).bind(mChatAdapter, chatInfo, isSelecting, isSel);
                break;
            }
            case TYPE_TALK_RECEIVE:{
                ((TalkReceiveViewHolder)viewHolder).bind(mChatAdapter, chatInfo, isSelecting, isSel);
                break;
            }
            case TYPE_VIDEO_SEND:{
                ((VideoSendViewHolder)viewHolder).bind(mChatAdapter, chatInfo, main, isSelecting, isSel);
                break;
            }
            case TYPE_VIDEO_RECEIVE:{
                ((VideoReceiveViewHolder)viewHolder).bind(mChatAdapter, chatInfo, main, isSelecting, isSel);
                break;
            }
            case TYPE_URL_SEND:{
                ((UrlSendViewHolder)viewHolder).bind(mChatAdapter, chatInfo, isSelecting, isSel);
                break;
            }
            case TYPE_URL_RECEIVE:{
                ((UrlReceiveViewHolder)viewHolder).bind(mChatAdapter, chatInfo, isSelecting, isSel);
                break;
            }
            case TYPE_CLOUD_SHARE_SEND:{
                ((CloudShareSendViewHolder)viewHolder).bind(mChatAdapter, chatInfo, isSelecting, isSel);
                break;
            }
            case TYPE_CLOUD_SHARE_RECEIVE:{
                ((CloudShareReceiveViewHolder)viewHolder).bind(mChatAdapter, chatInfo, isSelecting, isSel);
                break;
            }
            case TYPE_RECORD_SEND:{
                ((RecordSendViewHolder)viewHolder).bind(mChatAdapter, chatInfo, isSelecting, isSel);
                break;
            }
            case TYPE_RECORD_RECEIVE:{
                ((RecordReceiveViewHolder)viewHolder).bind(mChatAdapter, chatInfo, isSelecting, isSel);
                break;
            }
            case TYPE_CHAT_HINT:{
                ((HintTextViewHolder)viewHolder).bind(chatInfo, main);
                break;
            }
            case TYPE_ARTICLE:{
                ((ArticleViewHolder)viewHolder).bind(chatInfo, main, isSelecting, isSel);
                break;
            }
            case TYPE_ARTICLES:{
                ((ArticlesViewHolder)viewHolder).bind(chatInfo, main, isSelecting, isSel);
                break;
            }
            case TYPE_REF_RECEIVE:{
                ((RefReceiveViewHolder)viewHolder).bind(mChatAdapter, chatInfo, isSelecting, isSel);
                break;
            }
            case TYPE_REF_SEND:{
                ((RefSendViewHolder)viewHolder).bind(mChatAdapter, chatInfo, isSelecting, isSel);
                break;
            }
        }
    }

    /**
     * The id is the position itself, so with stable ids on, an item's id shifts whenever items are
     * inserted or removed before it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mLists.size();
    }

    /**
     * Gives holders that implement ViewRecycled a chance to release their own resources when
     * RecyclerView recycles them.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if(holder instanceof ViewRecycled){
            ((ViewRecycled)holder).onViewRecycled();
        }
    }

    /**
     * The ChatAdapter is passed to most holders on bind, so it should be set before rows are
     * bound.
     */
    public void setChatAdapter(ChatAdapter adapter) {
        this.mChatAdapter = adapter;
    }

    /**
     * Scans from the end and returns the index of the last ChatInfo whose cid matches, or -1.
     * HintInfo rows are skipped. A null cid matches only a message whose cid is also null,
     * following TextUtils.equals.
     */
    public int findPositionByCid(String cid){
        int count = mLists.size();
        for(int i = count-1; i >= 0; i--){
            if(!(mLists.get(i) instanceof ChatInfo)){
                continue;
            }
            ChatInfo tmp = (ChatInfo) mLists.get(i);
            if (TextUtils.equals(cid, tmp.getCid())){
                return i;
            }
        }
        return -1;
    }

    /**
     * Unlike the one-argument overload, this scans from the start, so with duplicate cids it
     * returns the first match. When a match is found and recall is non-null, recall is set from
     * ChatHandler.isRecallMsg on the matched message's ctype and extras. When nothing matches,
     * recall is left unchanged and -1 is returned.
     */
    public int findPositionByCid(String cid, AtomicBoolean recall){
        int pos = -1;
        int count = mLists.size();
        for(int i = 0; i < count; i++){
            if(mLists.get(i) instanceof ChatInfo){
                ChatInfo tmp = (ChatInfo) mLists.get(i);
                if (TextUtils.equals(cid, tmp.getCid())) {
                    pos = i;
                    if(recall != null){
                        recall.set(ChatHandler.isRecallMsg(tmp.getCtype(), tmp.getExtras()));
                    }
                    break;
                }
            }
        }
        return pos;
    }

    /**
     * Inserts at index 0 without notifying RecyclerView. The caller must issue the matching notify
     * call, and every existing position shifts up by one.
     */
    public void addSingleToStart(Object data){
        mLists.add(0, data);
    }

    /**
     * Appends without notifying, so the caller must notify RecyclerView of the insert.
     */
    public void addSingleToEnd(Object data){
        mLists.add(data);
    }

    /**
     * Replaces the last message with this cid by the given object and redraws that one row. When
     * the cid is absent, nothing happens. The new info may carry a different cid than the one
     * searched for.
     */
    public void updateItem(String cid, ChatInfo info) {
        int pos = findPositionByCid(cid);
        if(pos != -1){
            Object o = mLists.get(pos);
            if(o instanceof ChatInfo){
                mLists.set(pos, info);
                notifyItemChanged(pos);
            }
        }
    }

    /**
     * Removes the last message with this cid and then tidies the type-1 time hint just before it.
     * The hint is dropped when it would be left trailing or followed by another time hint. When a
     * message follows, the hint is instead re-stamped with that message's modified time.
     */
    public boolean removeSingleChatInfo(String cid) {
        boolean result = false;
        int position = findPositionByCid(cid);
        if(position != -1) {
            mLists.remove(position);
            notifyItemRemoved(position);
            // Position 0 has no predecessor to tidy. After the removal, position - 1 is the item
            // that stood just before the removed message.
            if(position != 0) {
                Object prev = mLists.get(position - 1);
                if(prev instanceof HintInfo){
                    HintInfo hintInfo = (HintInfo)prev;
                    // time hint before the removed message
                    if(hintInfo.getType() == 1) {
                        // The removed message was the last item, so its time hint now trails the
                        // list and is removed too. For example, [H, A] with A removed at 1 leaves
                        // size 1 equal to the position, so H goes and the method returns true.
                        // This is the only path that returns true.
                        if(position == getItemCount()){
                            mLists.remove(position - 1);
                            notifyItemRemoved(position - 1);
                            result = true;
                        }else if(position < getItemCount()){
                            // After the removal, index position holds the item that used to follow
                            // the deleted message.
                            Object next = mLists.get(position);
                            if(next instanceof HintInfo){
                                // Two time hints would now sit together, so the earlier one is
                                // dropped. The result stays false on this path.
                                if(((HintInfo) next).getType() == 1){
                                    mLists.remove(position - 1);
                                    notifyItemRemoved(position - 1);
                                }
                            }else if(next instanceof ChatInfo){
                                // The hint now heads the next message. For example, [H, A, B] with
                                // A removed leaves [H, B], and H takes B's modified time with its
                                // text cleared.
                                hintInfo.setText(null);
                                ChatInfo nextInfo = (ChatInfo) next;
                                hintInfo.setTime(nextInfo.getModified());
                                mLists.set(position - 1, hintInfo);
                                notifyItemChanged(position - 1);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Removes by the message's cid, so with duplicate cids the last match is removed, not
     * necessarily this object.
     */
    public boolean removeSingleChatInfo(ChatInfo info) {
        return removeSingleChatInfo(info.getCid());
    }

    /**
     * Jumps to the last index. With no layout manager set, this does nothing.
     */
    public void scrollToEnd(){
        if(mLayoutManager != null){
            mLayoutManager.scrollToPosition(mLists.size()-1);
        }
    }

    public void scrollToPos(int pos){
        if(mLayoutManager != null){
            mLayoutManager.scrollToPosition(pos);
        }
    }

    /**
     * Returns the on-screen view for a position, or null when there is no layout manager or the
     * position is not laid out.
     */
    public View findViewByPos(int pos){
        View out = null;
        if(mLayoutManager != null){
            out = mLayoutManager.findViewByPosition(pos);
        }
        return out;
    }

    /**
     * Empties the list and redraws everything. mSelected and the history settings are left as they
     * are.
     */
    public void clear() {
        mLists.clear();
        notifyDataSetChanged();
    }

    public void setShowNickname(boolean isShowNickname) {
        this.isShowNickname = isShowNickname;
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    /**
     * Entering or leaving selection mode always starts from an empty selection, and every row is
     * rebound so each holder can show or hide its checkbox.
     */
    public void setSelecting(boolean selecting) {
        isSelecting = selecting;
        mSelected.clear();
        notifyDataSetChanged();
    }

    /**
     * Turns selection mode on and adds each listed cid's message to the current selection without
     * clearing it first. Cids that are not found are skipped. An empty or null list clears the
     * selection, and returns without a redraw when it was already empty.
     */
    public void setSelecting(List<String> list) {
        isSelecting = true;
        if(list == null || list.isEmpty()){
            if (mSelected.isEmpty()) {
                return;
            }
            mSelected.clear();
        }else {
            for(int i = 0; i< list.size(); i++){
                int pos = findPositionByCid(list.get(i));
                if(pos != -1){
                    mSelected.add((ChatInfo) mLists.get(pos));
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live selection list, so changes made through it affect what onBindViewHolder
     * draws next.
     */
    public List<ChatInfo> getSelected() {
        return mSelected;
    }

    public boolean isSelecting() {
        return isSelecting;
    }

    /**
     * Toggles one row's membership and redraws only that row. The position must hold a ChatInfo,
     * because the cast is unconditional.
     */
    public void triggerSelect(int position) {
        ChatInfo info = (ChatInfo) mLists.get(position);
        if (mSelected.contains(info)) {
            mSelected.remove(info);
        }else {
            mSelected.add(info);
        }
        notifyItemChanged(position);
    }

    /**
     * Makes the selection exactly the messages from position to the end whose ctype
     * ChatConfig.isRecordType accepts. HintInfo rows and other ctypes are skipped, and anything
     * selected above position is dropped.
     */
    public void selectBelow(int position) {
        ArrayList<ChatInfo> newSels = new ArrayList<>();
        boolean isDiff = false;
        for(int i = position; i < mLists.size(); i++){
            Object o = mLists.get(i);
            if(o instanceof ChatInfo && ChatConfig.isRecordType(((ChatInfo) o).getCtype())){
                newSels.add((ChatInfo)o);
                if(!mSelected.contains(o)){
                    isDiff = true;
                }
            }
        }
        // Redraws only when the sets differ. A new item missing from the old selection sets
        // isDiff. An old selection that is a strict superset has the same members but a different
        // size; for example, old {A, B, C} against new {A, B} differs only by size.
        if(isDiff || mSelected.size() != newSels.size()){
            mSelected.clear();
            if(newSels.size() > 0){
                mSelected.addAll(newSels);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Builds the JSON for a chat-record message from the selected messages. It sorts them by time,
     * then writes a title, a date range, chat_id and a list of the messages under extras. It then
     * adds a content preview of at most four "name:text" lines and sets ctype to
     * C_TYPE_CHAT_RECORD. The caller's list is sorted in place.
     */
    public static JsonModal createSelectedRecord(final ChatAdapter mChatAdapter,
                                                 List<ChatInfo> selected,
                                                 boolean isMerge){
        // Oldest first by modified time. The comparison is written out instead of subtracting,
        // which keeps large long values from overflowing into a wrong sign.
        Collections.sort(selected, new Comparator<ChatInfo>() {
            @Override
            public int compare(ChatInfo lhs, ChatInfo rhs) {
                long l = lhs.getModified();
                long r = rhs.getModified();
                return l < r ? -1 : (l == r ? 0 : 1);
            }
        });
        StringBuilder titleBuilder = new StringBuilder();
        // The title prefix is a fixed group label for group chats, the chat title for service
        // chats, and otherwise the two members' names joined by a connector. A fixed suffix
        // follows in every case.
        if(mChatAdapter.isGroup()){
            titleBuilder.append("群聊");
        }else if(mChatAdapter.isService()){
            titleBuilder.append(mChatAdapter.getTitle());
        }else{
            titleBuilder.append(mChatAdapter.getMember(mChatAdapter.getUid())[0]);
            titleBuilder.append("和");
            titleBuilder.append(((Object[]) mChatAdapter.getMembers()[0][1])[0]);
        }
        titleBuilder.append("的聊天记录");
        StringBuilder rangeBuilder = new StringBuilder();
        // Formats a long time value as year-month-day in the default locale. When the first and
        // last messages fall on the same formatted day, the range is that single date; otherwise
        // it is "first ~ last".
        String from = String.format(Locale.getDefault(),
                "%tY-%<tm-%<td", selected.get(0).getModified());
        rangeBuilder.append(from);
        if(selected.size() > 0){
            String end = String.format(Locale.getDefault(),
                    "%tY-%<tm-%<td", selected.get(selected.size()-1).getModified());
            if(!TextUtils.equals(from, end)) {
                rangeBuilder.append(" ~ ");
                rangeBuilder.append(end);
            }
        }
        // The push and pop calls are balanced. One push and one pop wrap each message in the loop,
        // and the two pops after the loop match the "list" and "extras" pushes in reverse order.
        // ctype, title and content are therefore put only after both have been popped.
        JsonModal jsonModal = new JsonModal(false);
        jsonModal.push("extras", false);
        // Non-merged records are tagged with list_type 1; merged records omit the key.
        if(!isMerge) {
            jsonModal.put("list_type", 1);
        }
        jsonModal.put("range"   , rangeBuilder.toString());
        jsonModal.put("chat_id" , mChatAdapter.getChatId());
        jsonModal.push("list", true);
        StringBuilder contentBuilder = new StringBuilder();

        // The preview is capped at four lines. For 6 selected messages, max is 4: messages 0 to 3
        // get a line each, separated by newlines added only before indices 1 to 3, and messages 4
        // and 5 appear only in the list.
        int max = selected.size() > 4 ? 4 : selected.size();
        for(int i = 0; i < selected.size(); i++){
            if(i > 0 && i < max){
                contentBuilder.append("\n");
            }
            ChatInfo info = selected.get(i);
            String name = (String) mChatAdapter.getMember(info.getFrom_uid())[0];
            jsonModal.push(info);
            // Inside each pushed message, chat_id is overwritten with the sender's display name
            // from getMember.
            jsonModal.put("chat_id", name);
            // When merging, a quoting message's content is replaced by MessageRef.merge of the
            // quoted message, its sender's name and the reply. The preview line below then reads
            // this merged content through getBestContent.
            if(isMerge && info.getRef() != null && info.getContent() != null) {
                String refName = (String) mChatAdapter.getMember(info.getRef().optString("from"))[0];
                jsonModal.put("content",
                        MessageRef.merge(info.getRef(), refName, info.getContent())
                );
            }
            if(i < max){
                contentBuilder.append(name);
                contentBuilder.append(":");
                contentBuilder.append(ChatHandler.getBestContent(jsonModal));
            }
            // Closes the current message's level before the next message is pushed.
            jsonModal.pop();
        }
        jsonModal.pop();
        jsonModal.pop();

        jsonModal.put("ctype", ChatInfo.C_TYPE_CHAT_RECORD);
        jsonModal.put("title", titleBuilder.toString());
        jsonModal.put("content", contentBuilder.toString());

        return jsonModal;
    }

    /**
     * Records whether the transcript is in expanding mode and how many leading rows count as
     * history. Expanding also switches on tinting with an opaque light-grey ARGB colour. Turning
     * expanding off keeps the colour, so the first history rows stay tinted. The caller must
     * trigger a rebind for the change to show.
     */
    public void setExpanding(boolean expanding, int history) {
        isExpanding = expanding;
        mHistoryCount = history;
        if(isExpanding){
            mHistoryColor = 0XFFE5E5E5;
        }
    }

    /**
     * Click and gesture events from the rows are reported to the screen through this interface.
     * Message, article and task-card holders receive one instance at creation, while the two hint
     * holders receive none.
     */
    public interface Callbacks {

        void onImageClick(String url, String small, long size);

        void onImageLoaded(long msgId);

        void onFileClick(String cid);

        void onLocationClick(ChatInfo info);

        void onCVClick(String cid);

        void onAudioClick(String url, String cid);

        void onVideoClick(String cid);

        void onUrlClick(String url, String title);

        void onCalendarClick(String cid);

        void onCloudShareClick(StorageEntryShareInfo info);

        void onTalkClick(boolean toCall);

        void onNewsClick(String url, String title);

        void onRecordClick(ChatInfo info);

        void onRefClick(String cid);

        void onAvatarClick(String uid, boolean isChat);

        void onAvatarLongClick(String name, String uid);

        void onSelectClick(int position);

        void onLongClick(View anchor, int x, int y, ChatInfo info);

        void onReadClick(ChatInfo info);

        void onResend(ChatInfo info);

        void onShareTaskCard(ChatInfo info);

        void onMsgClick(ChatInfo info);
    }
}
