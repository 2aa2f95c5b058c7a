/*
 * Binds an outgoing image message the same way the incoming image row does. The image url is
 * chosen from the extras and a cached bitmap is shown in the preview. Otherwise the name row stays
 * visible while a ChatImageTask loads the image. The one difference is that a message whose status
 * is -1 never starts a load. onViewRecycled cancels the stored task and restores the name row so
 * the holder can be reused.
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
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.JsonModal;

public class ImageSendViewHolder extends BaseSendViewHolder implements ViewRecycled {
    private final View llName;
    private final TextView name;
    private final BubbleImageView preview;
    /**
     * Holds the load started by the latest bind, so that recycling can cancel it.
     */
    private ChatImageTask mTask;

    public static ImageSendViewHolder newInstance(ViewGroup viewGroup, boolean isShowNickname,
                                                   final ChatContentAdapter.Callbacks callbacks) {
        return new ImageSendViewHolder(getBaseView(viewGroup, R.layout.content_chat_img_send),
                isShowNickname, callbacks);
    }

    private ImageSendViewHolder(View itemView, boolean isShowNickname, final ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowNickname, callbacks);

        llName = itemView.findViewById(R.id.ll_name);
        name = (TextView) itemView.findViewById(R.id.tv_name);
        preview = (BubbleImageView) itemView.findViewById(R.id.iv_preview);
    }

    public void bind(final ChatAdapter chatAdapter, final ChatInfo chatInfo,
                     CoreActivity main, boolean isSelecting, boolean isSelected) {
        super.bind(chatAdapter, chatInfo, isSelecting, isSelected);
        final JsonModal extra = chatInfo.getExtras();
        if (extra != null) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checked at tap time: a missing or empty url makes the tap a no-op, even when
                    // s_url is set.
                    String url = extra.optString("url");
                    if (!TextUtils.isEmpty(url)) {
                        String s_url = extra.optString("s_url");
                        long size = extra.optLong("size");
                        callbacks.onImageClick(url, s_url, size);
                    }
                }
            };
            // With s_url empty, the full url is loaded instead. With both empty, the message
            // content is shown as text in the name row, and only that row takes the tap and long
            // press.
            String url = extra.optString("s_url");
            if (TextUtils.isEmpty(url)) {
                url = extra.optString("url");
                if (TextUtils.isEmpty(url)) {
                    this.name.setText(chatInfo.getContent());
                    llName.setOnClickListener(listener);
                    registerLongClickEvent(llName, chatInfo, isSelecting);
                    return;
                }
            } else if (!ImageCacheManager.contains(url)) {
                String old = extra.getString("url");
                if (ImageCacheManager.contains(old) || CdnUploadTask.hasCachePath(main, old)) {
                    url = old;
                }
            }

            preview.setOnClickListener(listener);
            registerLongClickEvent(preview, chatInfo, isSelecting);
            Bitmap bitmap = ImageCacheManager.getBitmapFromCache(url);
            if (bitmap != null) {
                preview.setImageBitmap(bitmap);
                preview.setVisibility(View.VISIBLE);
                llName.setVisibility(View.GONE);
            } else {
                // A status of -1 leaves the name row with no load and no long press registered on
                // it. Any other status loads the image when the url is not locked.
                if (chatInfo.getStatus() != -1 && ImageCacheManager.isNotLock(url)) {
                    registerLongClickEvent(llName, chatInfo, isSelecting);
                    this.mTask = new ChatImageTask(callbacks, getItemId());
                    this.mTask.execute(main, url);
                }
            }
        }
    }

    @Override
    public void onViewRecycled() {
        if (this.mTask != null) {
            this.mTask.cancel(false);
            this.mTask = null;
        }

        // Only a shown preview needs resetting. The name row is made visible again so that the
        // next bind starts from the placeholder state.
        if (preview.getVisibility() == View.VISIBLE) {
            preview.setVisibility(View.GONE);
            llName.setVisibility(View.VISIBLE);
        }
    }
}
