/*
 * Binds a single-article chat message into a card row. The static factory inflates a scaled
 * layout, the constructor caches the cover, title and description views, and bind fills them from
 * a ChatInfo each time the row is reused. Bind also shows or hides a selection check box that is
 * inflated only when first needed. It loads the cover with Glide from the extras' picurl, sets a
 * row click that opens news by id or else a plain URL, and then installs the shared long-press
 * handler.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.util.JsonModal;

public class ArticleViewHolder extends RecyclerView.ViewHolder {
    public static ArticleViewHolder newInstance(ViewGroup viewGroup, ChatContentAdapter.Callbacks callbacks) {
        View view = FixCoreView.getScaledLayout(viewGroup.getContext(), R.layout.item_chat_article, viewGroup);
        return new ArticleViewHolder(view, callbacks);
    }

    private final ChatContentAdapter.Callbacks mCallbacks;
    private final ImageView mIvCover;

    private final TextView mTvTitle;

    private final TextView mTvDesc;

    private ArticleViewHolder(View itemView, ChatContentAdapter.Callbacks callbacks) {
        super(itemView);
        mCallbacks = callbacks;
        mIvCover = itemView.findViewById(R.id.iv_cover);
        mTvTitle = itemView.findViewById(R.id.tv_title);
        mTvDesc = itemView.findViewById(R.id.tv_desc);
    }

    public void bind(ChatInfo chatInfo, final CoreActivity main, boolean isSelecting, boolean isSelected) {
        // The check box sits in a ViewStub. After the first inflation, findViewById finds it, so
        // the stub is inflated and its click listener attached only once per item view.
        if (isSelecting) {
            check = itemView.findViewById(R.id.iv_check_box);
            if (check == null) {
                ViewStub viewStub = itemView.findViewById(R.id.vs_check_box);
                viewStub.inflate();
                check = itemView.findViewById(R.id.iv_check_box);
                check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is negative when the holder no longer maps to an
                        // adapter row, so such taps are dropped.
                        int pos = getAdapterPosition();
                        if (pos >= 0) {
                            mCallbacks.onSelectClick(pos);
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
        final JsonModal extras = chatInfo.getExtras();
        mTvTitle.setText(chatInfo.getTitle());
        mTvDesc.setText(chatInfo.getContent());
        if (extras != null) {
            String picurl = extras.optString("picurl");
            // A value starting with http, which covers https, is used as is. Any other value, such
            // as /a.jpg, gets the CDN base from the activity's CoreInfo setting plus /v1/imgs/m
            // put in front of it.
            if (picurl != null && !picurl.startsWith("http")) {
                CoreInfo info = (CoreInfo) main.getSetting();
                picurl = info.getCdnUrl() + "/v1/imgs/m" + picurl;
            }
            Glide.with(main).load(picurl).dontAnimate().into(mIvCover);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A non-null id wins and opens news with the chat title. Only when there is no
                    // id is the url field passed with the message cid.
                    String url = extras.optString("id");
                    if (url == null) {
                        url = extras.optString("url");
                        mCallbacks.onUrlClick(chatInfo.getCid(), url);
                    } else {
                        mCallbacks.onNewsClick(url, chatInfo.getTitle());
                    }
                }
            });
        }
        // The touch listener set here replaces the one from the previous bind, so listeners do not
        // stack on a recycled row.
        BaseChatViewHolder.registerLongClickEvent(itemView, chatInfo, mCallbacks, isSelecting);
    }

    /**
     * Stays null until the first bind in selecting mode inflates the stub, and later binds reuse
     * it.
     */
    private ImageView check;
}
