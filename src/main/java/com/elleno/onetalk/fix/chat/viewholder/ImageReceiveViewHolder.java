/*
 * Binds an incoming image message. It picks an image url from the message extras and shows a
 * cached bitmap in the bubble preview when there is one. Otherwise it keeps the name row visible
 * while a ChatImageTask loads the image. Taps on the preview or the name row pass the url, the
 * s_url and the size to the adapter callbacks. The holder keeps the running task so that
 * onViewRecycled can cancel it and put the row back in its name-row state before reuse.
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

public class ImageReceiveViewHolder extends BaseReceiveViewHolder implements ViewRecycled {
    private final View llName;
    private final TextView name;
    private final BubbleImageView preview;
    /**
     * Set only when bind starts a load, and cleared by onViewRecycled after cancelling.
     */
    private ChatImageTask mTask;

    public static ImageReceiveViewHolder newInstance(ViewGroup viewGroup, boolean isShowNickname,
                                                     final ChatContentAdapter.Callbacks callbacks) {
        return new ImageReceiveViewHolder(getBaseView(viewGroup, R.layout.content_chat_img_receive),
                isShowNickname, callbacks);
    }

    private ImageReceiveViewHolder(View itemView, boolean isShowNickname, final ChatContentAdapter.Callbacks callbacks) {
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
                    // A tap needs a non-empty url. The s_url and size are passed along as they are
                    // found in the extras.
                    String url = extra.optString("url");
                    if (!TextUtils.isEmpty(url)) {
                        String s_url = extra.optString("s_url");
                        long size = extra.optLong("size");
                        ImageReceiveViewHolder.this.callbacks.onImageClick(url, s_url, size);
                    }
                }
            };
            // The url is chosen in this order: s_url first, then url if s_url is empty. If both
            // are empty, the content text is shown in the name row and no image is loaded.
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
            // bind only ever sets the preview visible here and never hides it. It is
            // onViewRecycled's reset that returns a reused row to the name-row state.
            if (bitmap != null) {
                preview.setImageBitmap(bitmap);
                preview.setVisibility(View.VISIBLE);
                llName.setVisibility(View.GONE);
            } else {
                // A url that ImageCacheManager reports as locked starts no new task and leaves the
                // name row showing.
                if (ImageCacheManager.isNotLock(url)) {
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

        if (preview.getVisibility() == View.VISIBLE) {
            preview.setVisibility(View.GONE);
            llName.setVisibility(View.VISIBLE);
        }
    }
}
