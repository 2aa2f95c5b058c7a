/*
 * Holds what all chat-bubble holders share: avatar, nickname, selection check box and long-press
 * handling. The constructor caches the avatar and nickname views and fixes whether the nickname
 * shows. Subclasses call bind first so avatar, nickname and check box are set before they fill
 * their own content. The static registerLongClickEvent is also used by holders outside this
 * hierarchy, and the instance overload passes this holder's callbacks to it.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.graphics.Bitmap;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.social.chat.ChatAdapter;

public class BaseChatViewHolder extends RecyclerView.ViewHolder {
    private final ImageView avatar;
    private final TextView nickname;
    protected final ChatContentAdapter.Callbacks callbacks;

    BaseChatViewHolder(View itemView, boolean showNickname, ChatContentAdapter.Callbacks callbacks) {
        super(itemView);
        this.callbacks = callbacks;
        this.avatar = itemView.findViewById(R.id.iv_avatar);
        this.nickname = itemView.findViewById(R.id.tv_nickname);
        // Nickname visibility is set once per holder, not per bind, so it depends on how the
        // holder was created.
        this.nickname.setVisibility(showNickname ? View.VISIBLE : View.GONE);
    }

    public void bind(final ChatAdapter chatAdapter, final ChatInfo info, boolean isSelecting, boolean isSelected) {
        // Without a ChatAdapter, the avatar and nickname are left as they were and no avatar
        // listeners are set.
        if (chatAdapter != null) {
            final String uid = info.getFrom_uid();
            // getMember returns an array whose first slot is read as the nickname string and whose
            // second as the avatar bitmap. A null bitmap falls back to the default avatar.
            final Object[] params = chatAdapter.getMember(uid);
            nickname.setText((String) params[0]);
            Bitmap bitmap = (Bitmap) params[1];
            if (bitmap == null) {
                this.avatar.setImageResource(R.drawable.default_avatar_40dp);
            } else {
                this.avatar.setImageBitmap(bitmap);
            }
            if (info.isSelf()) {
                // Clearing the listener keeps a recycled row that once showed another user from
                // reacting on the user's own messages.
                this.avatar.setOnLongClickListener(null);
            } else {
                this.avatar.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The long press is consumed only in a group chat with callbacks present.
                        // Otherwise false lets normal touch handling continue.
                        if (chatAdapter.isGroup() && callbacks != null) {
                            callbacks.onAvatarLongClick(uid, (String) params[0]);
                            return true;
                        }
                        return false;
                    }
                });
            }
            this.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (callbacks != null) {
                        callbacks.onAvatarClick(info.getFrom_uid(), info.isSelf());
                    }
                }
            });
        }
        // The check box comes from a ViewStub and is inflated once per item view. Later binds only
        // change its visibility and image.
        if (isSelecting) {
            check = itemView.findViewById(R.id.iv_check_box);
            if (check == null) {
                ViewStub viewStub = itemView.findViewById(R.id.vs_check_box);
                viewStub.inflate();
                check = itemView.findViewById(R.id.iv_check_box);
                check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A negative adapter position means the holder is detached from a row, so
                        // the tap is ignored.
                        int pos = getAdapterPosition();
                        if (pos >= 0) {
                            callbacks.onSelectClick(pos);
                        }
                    }
                });
            }
            check.setVisibility(View.VISIBLE);
            check.setImageResource(isSelected ? R.drawable.check_on : R.drawable.check_off);
        } else {
            if (check != null) {
                check.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 长按监听
     */
    void registerLongClickEvent(View anchor, ChatInfo info, boolean isSelecting) {
        // Passes this holder's callbacks so subclasses only supply the anchor.
        registerLongClickEvent(anchor, info, callbacks, isSelecting);
    }

    /**
     * 长按监听
     */
    static void registerLongClickEvent(final View anchor, final ChatInfo info, final ChatContentAdapter.Callbacks callbacks, final boolean isSelecting) {
        // A fresh detector is created on each bind and holds this bind's info and isSelecting.
        final GestureDetectorCompat detectorCompat = new GestureDetectorCompat(
                anchor.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public void onLongPress(MotionEvent e) {
                        // Text messages get the chat_url_long_click tag set to true even in
                        // selecting mode. The callback fires only when not selecting.
                        if (info.getCtype() == ChatInfo.C_TYPE_TEXT) {
                            anchor.setTag(R.id.chat_url_long_click, true);
                        }
                        if (!isSelecting) {
                            callbacks.onLongClick(anchor, (int) e.getRawX(), (int) e.getRawY(), info);
                        }
                    }
                }
        );
        detectorCompat.setIsLongpressEnabled(true);
        // Setting the touch listener replaces any earlier one on the anchor. Returning the
        // detector's result lets events it does not handle fall through to the view's own
        // handling, where click listeners fire.
        anchor.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detectorCompat.onTouchEvent(event);
            }
        });
    }

    /**
     * Null until a selecting bind inflates the check box stub.
     */
    private ImageView check;
}
