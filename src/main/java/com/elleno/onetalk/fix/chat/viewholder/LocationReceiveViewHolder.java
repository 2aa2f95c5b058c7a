/*
 * Binds an incoming location message. The location text comes from the message content, and a
 * preview image is taken from the extras' url. The image is shown at once from the image cache or
 * loaded by a ChatImageTask. A tap on the panel hands the whole ChatInfo to the adapter callbacks
 * when the message has extras, and the running task is cancelled when the row is recycled.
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

public class LocationReceiveViewHolder extends BaseReceiveViewHolder implements ViewRecycled {
    private final View panel;
    private final TextView location;
    private final ImageView preview;
    /**
     * Set only when bind starts a load; onViewRecycled cancels and clears it.
     */
    private ChatImageTask mTask;

    public static LocationReceiveViewHolder newInstance(ViewGroup viewGroup, boolean isShowNickname,
                                                        final ChatContentAdapter.Callbacks callbacks) {
        return new LocationReceiveViewHolder(getBaseView(viewGroup,
                R.layout.content_chat_location_receive), isShowNickname, callbacks);
    }

    private LocationReceiveViewHolder(View itemView, boolean isShowNickname, final ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowNickname, callbacks);

        this.panel = itemView.findViewById(R.id.ll_location_panel);
        this.location = (TextView) itemView.findViewById(R.id.tv_location);
        this.preview = (ImageView) itemView.findViewById(R.id.iv_preview);
    }

    public void bind(final ChatAdapter chatAdapter, final ChatInfo chatInfo, CoreActivity main, boolean isSelecting, boolean isSelected) {
        super.bind(chatAdapter, chatInfo, isSelecting, isSelected);
        this.location.setText(chatInfo.getContent());
        final JsonModal extra = chatInfo.getExtras();
        // Each bind clears and hides the preview first, so a reused row never shows the previous
        // message's image. The preview is shown again only on a cache hit.
        preview.setImageDrawable(null);
        preview.setVisibility(View.GONE);
        if (extra != null) {
            String url = extra.optString("url");
            // An empty url leaves the preview hidden and starts no task.
            if (!TextUtils.isEmpty(url)) {
                Bitmap bitmap = ImageCacheManager.getBitmapFromCache(url);
                if (bitmap != null) {
                    preview.setImageBitmap(bitmap);
                    preview.setVisibility(View.VISIBLE);
                } else {
                    // A cache miss on a locked url starts nothing and leaves the preview hidden.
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
                // The null check uses the extras read at bind time, so a message bound without
                // extras ignores taps.
                if (extra != null) {
                    callbacks.onLocationClick(chatInfo);
                }
            }
        });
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
