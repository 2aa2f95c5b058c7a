/*
 * Lists the images and files of a chat as a scrolling browser, one ChatInfo per row, with image
 * rows and file rows using separate layouts and holders. The row type comes from the message's
 * ctype; both holders show a friendly modification time and read links from the message's extras.
 * Older results are prepended through addListToStart, which keeps the list and the change
 * notification in step. Taps go to Callbacks: a file row reports its url, an image row its full
 * url, thumbnail url and size.
 */
package com.elleno.onetalk.fix.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.ChatDateTime;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.ImageCacheManager;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.ButtonColor;

import java.util.ArrayList;
import java.util.List;

/**
 *  聊天图片和文件的浏览
 */
public class ChatFileBrowserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_FILE = 1;
    private static final int TYPE_IMG = 2;
    /**
     * Backing list, owned by the adapter and changed only through addListToStart; row positions
     * index straight into it.
     */
    private List<ChatInfo> mList;
    private Callbacks mCallbacks;

    public ChatFileBrowserAdapter(Callbacks callbacks) {
        mCallbacks = callbacks;
        mList = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        ChatInfo info = mList.get(position);
        // Only C_TYPE_IMG and C_TYPE_FILE get their own view types; any other ctype falls through
        // to the default type from the superclass.
        if (info.getCtype() == ChatInfo.C_TYPE_IMG) {
            return TYPE_IMG;
        } else if (info.getCtype() == ChatInfo.C_TYPE_FILE) {
            return TYPE_FILE;
        }
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case TYPE_FILE:
                holder = FileViewHolder.newInstance(parent, mCallbacks);
                break;
            case TYPE_IMG:
                holder = ImgViewHolder.newInstance(parent, mCallbacks);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ChatInfo info = mList.get(position);
        // The type is recomputed from the same ChatInfo, so the cast matches the holder created
        // for that type.
        switch (getItemViewType(position)) {
            case TYPE_FILE:
                FileViewHolder fileHolder = (FileViewHolder) holder;
                fileHolder.bind(info);
                break;
            case TYPE_IMG:
                ImgViewHolder imgHolder = (ImgViewHolder) holder;
                imgHolder.bind(info);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Inserts the batch ahead of the current rows in its given order and notifies only that range;
     * with 10 rows shown and 5 added, the new rows take positions 0 to 4 and the old ones move to
     * 5 to 14 without a full rebind.
     */
    public void addListToStart(List<ChatInfo> list) {
        mList.addAll(0, list);
        notifyItemRangeInserted(0, list.size());
    }

    private static class FileViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView modify;

        private static FileViewHolder newInstance(ViewGroup parent, Callbacks callbacks) {
            Context context = parent.getContext();
            int layout = R.layout.item_chat_browser_file;
            View view = FixCoreView.getScaledLayout(context, layout, parent);
            return new FileViewHolder(view, callbacks);
        }

        private final Callbacks mCallbacks;

        private FileViewHolder(View itemView, Callbacks callbacks) {
            super(itemView);
            mCallbacks = callbacks;
            name = itemView.findViewById(R.id.tv_name);
            modify = itemView.findViewById(R.id.tv_modify);

            // Each row gets its own white ButtonColor background, set once when the holder is
            // created rather than on every bind.
            ButtonColor button = new ButtonColor(Color.WHITE);
            AppUtil.setBackgroundDrawable(itemView, button);
        }

        private void bind(final ChatInfo info) {
            name.setText(info.getContent());
            String text = ChatDateTime.getNiceTime(info.getModified());
            modify.setText(text);

            JsonModal extra = info.getExtras();
            if (extra != null) {
                // Rows whose extras are missing or have no url get no click handler set in this
                // bind.
                final String url = extra.optString("url");
                // 有链接
                if (!TextUtils.isEmpty(url)) {
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mCallbacks.onFileClick(url);
                        }
                    });
                }
            }
        }
    }

    private static class ImgViewHolder extends RecyclerView.ViewHolder {
        private final ImageView preview;
        private final TextView modify;

        private static ImgViewHolder newInstance(ViewGroup parent, Callbacks callbacks) {
            Context context = parent.getContext();
            int layout = R.layout.item_chat_browser_img;
            View view = FixCoreView.getScaledLayout(context, layout, parent);
            return new ImgViewHolder(view, callbacks);
        }

        private final Callbacks mCallbacks;

        private ImgViewHolder(View itemView, Callbacks callbacks) {
            super(itemView);
            mCallbacks = callbacks;
            preview = itemView.findViewById(R.id.iv_preview);
            modify = itemView.findViewById(R.id.tv_modify);

            ButtonColor button = new ButtonColor(Color.WHITE);
            AppUtil.setBackgroundDrawable(itemView, button);
        }

        private void bind(final ChatInfo info) {
            String text = ChatDateTime.getNiceTime(info.getModified());
            modify.setText(text);
            // The placeholder is set first so a recycled holder does not keep the previous row's
            // picture when no cached bitmap is found below.
            preview.setImageResource(R.drawable.chat_content_img_receive);

            final JsonModal extra = info.getExtras();
            if (extra != null) {
                // 优先加载缩略图
                String url = extra.optString("s_url");
                if (TextUtils.isEmpty(url)) {
                    // 加载原图
                    url = extra.optString("url");
                    if (TextUtils.isEmpty(url)) {
                        // With neither url present the row keeps the placeholder and gets no click
                        // handler.
                        return;
                    }
                } else if (!ImageCacheManager.contains(url)) {
                    final String sendUrl = extra.getString("url");
                    // 原图是否存在
                    if (ImageCacheManager.contains(sendUrl)) {
                        url = sendUrl;
                    } else if (CdnUploadTask.hasCachePath(CoreActivity.getActivity(-1), sendUrl)) {
                        url = sendUrl;
                    }
                }

                // Only the in-memory cache is read here; on a miss the placeholder stays and this
                // adapter fetches nothing.
                Bitmap bitmap = ImageCacheManager.getBitmapFromCache(url);
                if (bitmap != null) {
                    preview.setImageBitmap(bitmap);
                }

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The full url is required for the callback; the thumbnail url and size go
                        // along as extras holds them, through optString and optLong.
                        String url = extra.optString("url");
                        if (!TextUtils.isEmpty(url)) {
                            String small = extra.optString("s_url");
                            long size = extra.optLong("size");
                            mCallbacks.onImageClick(url, small, size);
                        }
                    }
                });
            }
        }
    }

    public interface Callbacks {
        void onImageClick(String url, String small, long size);
        void onFileClick(String url);
    }
}
