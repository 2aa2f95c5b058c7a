/*
 * Binds an outgoing location message. The content fills the location text, and the preview image
 * named by the extras' url comes from the image cache, or from a ChatImageTask started on a cache
 * miss. Panel taps forward the ChatInfo to the adapter callbacks only for messages that have
 * extras. Recycling cancels any pending task.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.ImageCacheManager;
import com.elleno.onetalk.fix.ViewRecycled;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatImageTask;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.JsonModal;

public class LocationSendViewHolder extends BaseSendViewHolder implements ViewRecycled {
    private final View panel;
    private final TextView location;
    private final ImageView preview;
    /**
     * Refers to the load started by the last bind, if any; recycling cancels and clears it.
     */
    private ChatImageTask mTask;

    public static LocationSendViewHolder newInstance(ViewGroup viewGroup, boolean isShowNickname,
                                                     final ChatContentAdapter.Callbacks callbacks) {
        return new LocationSendViewHolder(getBaseView(viewGroup, R.layout.content_chat_location_send),
                isShowNickname, callbacks);
    }

    private LocationSendViewHolder(View itemView, boolean isShowNickname, final ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowNickname, callbacks);

        this.panel = itemView.findViewById(R.id.ll_location_panel);
        this.location = (TextView) itemView.findViewById(R.id.tv_location);
        this.preview = (ImageView) itemView.findViewById(R.id.iv_preview);
    }

    public void bind(final ChatAdapter chatAdapter, final ChatInfo chatInfo, CoreActivity main, boolean isSelecting, boolean isSelected) {
        super.bind(chatAdapter, chatInfo, isSelecting, isSelected);
        this.location.setText(chatInfo.getContent());
        final JsonModal extra = chatInfo.getExtras();
        // Only the drawable is cleared here. The preview's visibility changes only on a cache hit,
        // so otherwise it keeps whatever visibility it already had.
        preview.setImageDrawable(null);
        if (extra != null) {
            String url = extra.optString("url");
            if (!TextUtils.isEmpty(url)) {
                Bitmap bitmap = ImageCacheManager.getBitmapFromCache(url);
                if (bitmap != null) {
                    preview.setImageBitmap(bitmap);
                    preview.setVisibility(View.VISIBLE);
                } else {
                    // On a cache miss, the task starts only when the url is not locked. A locked
                    // url leaves the preview empty.
                    if (ImageCacheManager.isNotLock(url)) {
                        this.mTask = new ChatImageTask(callbacks, getItemId());
                        this.mTask.execute(main, url);
                    }
                }
            }
        }
        this.panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (extra != null) {
                    callbacks.onLocationClick(chatInfo);
                }
            }
        });
        // The long press is also registered on the panel, with isSelecting passed through to the
        // base class.
        registerLongClickEvent(panel, chatInfo, isSelecting);
    }

    @Override
    public void onViewRecycled() {
        if (this.mTask != null) {
            this.mTask.cancel(false);
            this.mTask = null;
        }
    }
}
