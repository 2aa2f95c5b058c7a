/*
 * Binds a multi-article chat message: a lead cover and title on top, with a nested list of further
 * articles below it. The constructor wires the nested RecyclerView to a view pool passed in by the
 * caller, a divider decoration and its own ArticleListAdapter. Bind then handles the check box the
 * same way as the single-article card and loads the cover from picurl. It sets the lead click, and
 * fills the nested adapter from the extras' articles entry, or empties it when there is none. Item
 * clicks in the nested list go to the same news or URL callbacks as the lead.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.chat.ArticleInfo;
import com.elleno.onetalk.fix.chat.ArticleListAdapter;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.util.JsonModal;

import java.util.List;

public class ArticlesViewHolder extends RecyclerView.ViewHolder {
    private final ChatContentAdapter.Callbacks mCallbacks;
    private final ArticleListAdapter mArticleListAdapter;

    /**
     * Passing one RecycledViewPool to every instance lets the nested lists share their article
     * rows instead of each keeping its own cache.
     */
    public static ArticlesViewHolder newInstance(ViewGroup viewGroup, RecyclerView.RecycledViewPool recycledViewPool,
                                                 ChatContentAdapter.Callbacks callbacks) {
        View view = FixCoreView.getScaledLayout(viewGroup.getContext(), R.layout.item_chat_articles, viewGroup);
        return new ArticlesViewHolder(view, recycledViewPool, callbacks);
    }

    private final ImageView mIvCover;

    private final TextView mTvTitle;


    private ArticlesViewHolder(View itemView, RecyclerView.RecycledViewPool recycledViewPool, ChatContentAdapter.Callbacks callbacks) {
        super(itemView);
        mCallbacks = callbacks;
        mIvCover = itemView.findViewById(R.id.iv_cover);
        mTvTitle = itemView.findViewById(R.id.tv_title);
        RecyclerView recyclerView = itemView.findViewById(R.id.rv_articles);
        recyclerView.setRecycledViewPool(recycledViewPool);
        // A divider with argument 1 goes between nested article rows. It is added once here,
        // because adding it in bind would stack decorations on each rebind.
        recyclerView.addItemDecoration(new ItemDividerDecoration(itemView.getContext(), 1));
        mArticleListAdapter = new ArticleListAdapter();
        recyclerView.setAdapter(mArticleListAdapter);
    }

    public void bind(final ChatInfo chatInfo, final CoreActivity main, boolean isSelecting, boolean isSelected) {
        // The check box is inflated from its stub only on the first selecting bind. After that it
        // is just shown, hidden or given its on or off image.
        if (isSelecting) {
            check = itemView.findViewById(R.id.iv_check_box);
            if (check == null) {
                ViewStub viewStub = itemView.findViewById(R.id.vs_check_box);
                viewStub.inflate();
                check = itemView.findViewById(R.id.iv_check_box);
                check.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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
        if (extras != null) {
            String picurl = extras.optString("picurl");
            // Relative cover paths get the CDN base and /v1/imgs/m in front of them. Values
            // starting with http are loaded unchanged.
            if (picurl != null && !picurl.startsWith("http")) {
                CoreInfo info = (CoreInfo) main.getSetting();
                picurl = info.getCdnUrl() + "/v1/imgs/m" + picurl;
            }
            Glide.with(main).load(picurl).dontAnimate().into(mIvCover);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The lead item opens news when an id is present and otherwise falls back to
                    // the url field with the chat cid.
                    String url = extras.optString("id");
                    if (url == null) {
                        url = extras.optString("url");
                        mCallbacks.onUrlClick(chatInfo.getCid(), url);
                    } else {
                        mCallbacks.onNewsClick(url, chatInfo.getTitle());
                    }
                }
            });
            // toList is called on extras itself after asModal has found the articles entry, and
            // pop comes right after. Keep these three calls together and in this order.
            if (extras.asModal("articles") != null) {
                List<ArticleInfo> list = (List) extras.toList(ArticleInfo.class);
                mArticleListAdapter.setNewData(list);
                // A new listener is set on each bind so that clicks use this bind's chatInfo. An
                // article without an id opens its URL with the chat cid, and one with an id opens
                // news with the article's own title.
                mArticleListAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                        ArticleInfo articleInfo = (ArticleInfo) adapter.getItem(position);
                        if (articleInfo != null) {
                            if (articleInfo.getId() == null) {
                                mCallbacks.onUrlClick(chatInfo.getCid(), articleInfo.getUrl());
                            } else {
                                mCallbacks.onNewsClick(articleInfo.getId(), articleInfo.getTitle());
                            }
                        }
                    }
                });
                extras.pop();
            } else {
                // Clearing with null keeps a recycled row from showing the previous message's
                // articles.
                mArticleListAdapter.setNewData(null);
            }
        }
        BaseChatViewHolder.registerLongClickEvent(itemView, chatInfo, mCallbacks, isSelecting);
    }

    /**
     * Null until the stub is first inflated in selecting mode.
     */
    private ImageView check;
}
