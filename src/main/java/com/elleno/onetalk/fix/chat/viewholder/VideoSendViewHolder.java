/*
 * Shows a sent video message as a name row or, when ImageCacheManager already holds the image for
 * its s_url, as a labelled bubble image; taps on either call onVideoClick with the url from
 * extras. bind chooses between them from the status, the extras and the cache, and can start a
 * ChatImageTask to fetch the image. onViewRecycled cancels any such task and undoes the switch to
 * the preview, because bind never makes the name row visible again.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.BubbleImageView;
import com.elleno.onetalk.fix.ImageCacheManager;
import com.elleno.onetalk.fix.ViewRecycled;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatImageTask;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.JsonModal;

/**
 * Desc：视频
 */
public class VideoSendViewHolder extends BaseSendViewHolder implements ViewRecycled {

    private final View llName;
    private final TextView name;
    private final BubbleImageView preview;
    /**
     * Holds the load begun by the latest bind, if any, until recycle cancels it.
     */
    private ChatImageTask mTask;

    public static VideoSendViewHolder newInstance(ViewGroup viewGroup, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        return new VideoSendViewHolder(getBaseView(viewGroup, R.layout.content_chat_video_send), isShowNickname, callbacks);
    }

    private VideoSendViewHolder(View itemView, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowNickname, callbacks);
        this.llName = itemView.findViewById(R.id.ll_name);
        this.name = itemView.findViewById(R.id.tv_name);
        this.preview = itemView.findViewById(R.id.iv_preview);
    }

    public void bind(ChatAdapter chatAdapter, final ChatInfo info, final CoreActivity main, boolean isSelecting, boolean isSelected) {
        super.bind(chatAdapter, info, isSelecting, isSelected);

        // Extras are read at tap time, so missing extras or an empty url turn the tap into a
        // no-op.
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JsonModal extra = info.getExtras();
                if (extra == null) {
                    return;
                }
                String url = extra.optString("url");
                if (!TextUtils.isEmpty(url)) {
                    callbacks.onVideoClick(url);
                }
            }
        };

        name.setText(info.getContent());
        // Messages with a status of zero or less stay on the name row and never touch the preview.
        if (info.getStatus() <= 0) {
            llName.setOnClickListener(listener);
            registerLongClickEvent(llName, info, isSelecting);
        } else {
            String url;
            JsonModal extra = info.getExtras();
            if (extra != null) {
                url = extra.optString("s_url");
            } else {
                url = null;
            }
            // An absent extras object or an empty s_url also leaves only the name row active.
            if (TextUtils.isEmpty(url)) {
                llName.setOnClickListener(listener);
                registerLongClickEvent(llName, info, isSelecting);
            } else {
                preview.setText(info.getContent());
                preview.setInnerDrawable(R.drawable.chat_content_video);
                preview.setOnClickListener(listener);
                registerLongClickEvent(preview, info, isSelecting);
                // Label and listeners are put on the preview before the cache lookup. It is shown,
                // with the name row hidden, only when a cached bitmap is found.
                Bitmap bitmap = ImageCacheManager.getBitmapFromCache(url);
                if (bitmap != null) {
                    preview.setImageBitmap(bitmap);
                    preview.setVisibility(View.VISIBLE);
                    llName.setVisibility(View.GONE);
                } else if (ImageCacheManager.isNotLock(url)) {
                    llName.setOnClickListener(listener);
                    registerLongClickEvent(llName, info, isSelecting);
                    mTask = new ChatImageTask(callbacks, getItemId());
                    // Here extra is non-null, since the non-empty url was read from it. A positive
                    // rotate goes to the task; otherwise the plain execute runs.
                    int rotate = extra.optInt("rotate");
                    if (rotate > 0) {
                        mTask.execute(main, url, rotate);
                    } else {
                        mTask.execute(main, url);
                    }
                }
            }
        }
    }

    @Override
    public void onViewRecycled() {
        // Cancels the pending load from the previous bind and drops the reference, so a later
        // recycle finds nothing to cancel.
        if (mTask != null) {
            mTask.cancel(false);
            mTask = null;
        }
        // Puts the name row back as the visible view, which is what the next bind starts from.
        if (preview.getVisibility() == View.VISIBLE) {
            preview.setVisibility(View.GONE);
            llName.setVisibility(View.VISIBLE);
        }
    }

}
