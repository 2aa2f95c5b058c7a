/*
 * Renders chat history rows with BaseQuickAdapter, choosing a layout per message ctype from
 * ChatConfig's paired RECORD_TYPES and RECORD_LAYOUTS arrays. Every row inflates a shared base
 * layout and nests the type-specific layout inside its container view. convert fills avatar,
 * nickname, time and the type-specific fields, hiding the avatar when the previous row has the
 * same sender. Image rows take a bitmap from ImageCacheManager when present, and otherwise load
 * baseUrl plus the message's relative url through Glide. The setters' values are read on each
 * bind.
 */
package com.elleno.onetalk.fix.chat;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.ImageCacheManager;
import com.elleno.onetalk.util.BitmapCache;
import com.elleno.util.JsonModal;

import java.util.List;
import java.util.Locale;

/**
 * 聊天记录适配器
 */

public class ChatRecordAdapter extends BaseQuickAdapter<ChatInfo, BaseViewHolder>
{
    /**
     * Optional; while unset, every shown avatar falls back to the default drawable.
     */
    private BitmapCache mBitmapCache;
    /**
     * Pixel bound given to Glide's override for both width and height.
     */
    private int imageMaxSize = 400;
    private String baseUrl;

    public ChatRecordAdapter(List<ChatInfo> data)
    {
        super(data);

        MultiTypeDelegate<ChatInfo> multiTypeDelegate = new MultiTypeDelegate<ChatInfo>()
        {
            @Override
            protected int getItemType(ChatInfo o)
            {
                return o.getCtype();
            }
        };

        setMultiTypeDelegate(multiTypeDelegate);

        // Index i pairs a type with a layout, so RECORD_LAYOUTS needs at least as many entries as
        // RECORD_TYPES or this loop throws.
        for (int i = 0; i < ChatConfig.RECORD_TYPES.length; i++)
        {
            multiTypeDelegate.registerItemType(ChatConfig.RECORD_TYPES[i], ChatConfig.RECORD_LAYOUTS[i]);
        }
    }

    @Override
    protected BaseViewHolder createBaseViewHolder(ViewGroup parent, int layoutResId)
    {
        // An unregistered ctype gets the text layout; convert still switches on the real type.
        if (layoutResId == MultiTypeDelegate.TYPE_NOT_FOUND) layoutResId = R.layout.content_chat_record_text;

        // The base row is inflated unattached, then the content layout is attached into its
        // container child.
        View view = mLayoutInflater.inflate(R.layout.item_chat_record_base, parent, false);
        mLayoutInflater.inflate(layoutResId, (ViewGroup) view.findViewById(R.id.container), true);

        return createBaseViewHolder(view);
    }

    @Override
    protected void convert(final BaseViewHolder helper, ChatInfo data)
    {
        // If the holder has no adapter position (-1), pos > 0 fails and the avatar is shown.
        final int pos = helper.getAdapterPosition();
        boolean isNeedHideHead = false;

        if (pos > 0)
        {
            ChatInfo lastInfo = getItem(pos - 1);

            if (lastInfo != null)
            {
                // E.g. two consecutive messages from the same uid show the avatar only on the
                // first.
                isNeedHideHead = TextUtils.equals(lastInfo.getFrom_uid(), data.getFrom_uid());
            }
        }

        if (isNeedHideHead)
        {
            // Hidden views are made visible again in the other branch, since holders are recycled.
            helper.setVisible(R.id.iv_avatar, false);
        } else
        {
            helper.setVisible(R.id.iv_avatar, true);
            String uid = data.getFrom_uid();
            final Bitmap bmp;

            if (mBitmapCache != null)
            {
                bmp = mBitmapCache.getAvatar(uid, false);
            } else
            {
                bmp = null;
            }

            if (bmp == null)
                helper.setImageResource(R.id.iv_avatar, R.drawable.default_avatar_40dp);
            else
                helper.setImageBitmap(R.id.iv_avatar, bmp);
        }

        // The nickname field shows the chat id. %< reuses the single argument, so the time reads
        // month-day hour:minute, e.g. 03-07 14:05; getModified must be a type that %t accepts.
        helper.setText(R.id.tv_nickname, data.getChat_id())
                .setText(R.id.tv_time,
                        String.format(Locale.getDefault(), "%tm-%<td %<tH:%<tM", data.getModified()))
                .addOnClickListener(R.id.content);


        JsonModal extras = data.getExtras();

        switch (helper.getItemViewType())
        {
            case ChatInfo.C_TYPE_TEXT:
                helper.setText(R.id.tv_content, data.getContent());
                break;
            case ChatInfo.C_TYPE_IMG:
            {
                String url = null;

                if (extras != null)
                {
                    // s_url is preferred; url is used only when optString returns null for s_url.
                    url = extras.optString("s_url");

                    if (url == null)
                        url = extras.optString("url");
                }

                // Clearing cancels any Glide request still pending on this recycled view, so a
                // late result cannot overwrite this row's image.
                Glide.clear((ImageView) helper.getView(R.id.content));

                if (url == null)
                {
                    helper.setImageResource(R.id.content, R.drawable.cloud_file_image);
                } else
                {
                    // On a cache hit the bitmap is shown and the break leaves the switch, skipping
                    // Glide. If the cache holds the url but yields null, control falls through to
                    // the network load.
                    if (ImageCacheManager.contains(url))
                    {
                        Bitmap bmp = ImageCacheManager.getBitmapFromCache(url);
                        if (bmp != null)
                        {
                            helper.setImageBitmap(R.id.content, bmp);
                            break;
                        }
                    }
                    // The stored url is relative and is prefixed with baseUrl; the same drawable
                    // covers loading and failure.
                    Glide.with(helper.itemView.getContext())
                            .load(baseUrl + url)
                            .dontAnimate()
                            .placeholder(R.drawable.cloud_file_image)
                            .error(R.drawable.cloud_file_image)
                            .override(imageMaxSize, imageMaxSize)
                            .into((ImageView) helper.getView(R.id.content));
                }
                break;
            }

            // File, location, audio and calendar rows share the icon-plus-title layout and differ
            // only in icon.
            case ChatInfo.C_TYPE_FILE:
            {
                helper.setImageResource(R.id.iv_icon, R.drawable.chat_content_file_receive)
                        .setText(R.id.tv_title, data.getContent());
                break;
            }
            case ChatInfo.C_TYPE_LOCATION:
            {
                helper.setImageResource(R.id.iv_icon, R.drawable.chat_content_location_receive)
                        .setText(R.id.tv_title, data.getContent());
                break;
            }
            case ChatInfo.C_TYPE_AUDIO:
            {
                helper.setImageResource(R.id.iv_icon, R.drawable.chat_content_audio_receive)
                        .setText(R.id.tv_title, data.getContent());
                break;
            }
            case ChatInfo.C_TYPE_CALENDAR:
            {
                helper.setImageResource(R.id.iv_icon, R.drawable.chat_content_calendar_receive)
                        .setText(R.id.tv_title, data.getContent());
                break;
            }
            case ChatInfo.C_TYPE_CV:
            {
                helper.setText(R.id.tv_title, data.getContent());
                break;
            }
            case ChatInfo.C_TYPE_TASK_CARD:
            {
                helper.setText(R.id.tv_title, "[任务]" + data.getTitle());
                break;
            }
            case ChatInfo.C_TYPE_TALK:
            {
                helper.setText(R.id.tv_content, "[通话消息]");
                break;
            }
            case ChatInfo.C_TYPE_VIDEO:
            {
                helper.setImageResource(R.id.iv_icon, R.drawable.chat_content_video)
                        .setText(R.id.tv_title, "视频")
                        .setText(R.id.tv_content, data.getContent());
                break;
            }
            case ChatInfo.C_TYPE_CLOUD_SHARE:
            {
                helper.setText(R.id.tv_content, "[云盘分享]");
                break;
            }
            case ChatInfo.C_TYPE_URL:
            {
                helper.setText(R.id.tv_title, data.getTitle())
                        .setText(R.id.tv_content, data.getContent());
                break;
            }
            case ChatInfo.C_TYPE_CHAT_RECORD:
            {
                helper.setText(R.id.tv_title, data.getTitle())
                        .setText(R.id.tv_content, data.getContent());
                break;
            }
            // Both article types render identically, with a fixed prefix before the title.
            case ChatInfo.C_TYPE_ARTICLE:
            case ChatInfo.C_TYPE_ARTICLES:
            {
                helper.setText(R.id.tv_title, "[图文]" + data.getTitle());
                break;
            }
            // Any ctype not listed above gets a fixed unsupported-message text.
            default:
            {
                helper.setText(R.id.tv_content, "暂不支持此消息");
                break;
            }
        }
    }


    public void setImageMaxSize(int imageMaxSize)
    {
        this.imageMaxSize = imageMaxSize;
    }

    public void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    public void setBitmapCache(BitmapCache bitmapCache)
    {
        mBitmapCache = bitmapCache;
    }
}
