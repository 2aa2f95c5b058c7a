/*
 * Shows a received link message as a title and a summary inside a bubble panel, and reports taps
 * on the panel to the callbacks as a news click. The base class builds the surrounding row around
 * content_chat_url and applies the selection state before this bind fills in the texts.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.BubbleLayout;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.ButtonColor;

/**
 * Desc：链接信息
 */
public class UrlReceiveViewHolder extends BaseReceiveViewHolder {

    private final TextView title;
    private final TextView content;
    private final View panel;

    public static UrlReceiveViewHolder newInstance(ViewGroup viewGroup, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        return new UrlReceiveViewHolder(getBaseView(viewGroup, R.layout.content_chat_url), isShowNickname, callbacks);
    }

    private UrlReceiveViewHolder(View itemView, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowNickname, callbacks);
        this.panel = itemView.findViewById(R.id.ll_panel);
        this.title = itemView.findViewById(R.id.tv_title);
        this.content = itemView.findViewById(R.id.tv_content);
        BubbleLayout bubble = itemView.findViewById(R.id.bubble);
        bubble.setOrientation(0);
        // Setting a background drawable can replace a view's padding with the drawable's own, so
        // the layout padding is saved first and applied again once ButtonColor is set.
        int left = this.panel.getPaddingLeft();
        int right = this.panel.getPaddingRight();
        int top = this.panel.getPaddingTop();
        int bottom = this.panel.getPaddingBottom();
        AppUtil.setBackgroundDrawable(this.panel, new ButtonColor());
        this.panel.setPadding(left, top, right, bottom);
    }

    @Override
    public void bind(ChatAdapter chatAdapter, final ChatInfo info, boolean isSelecting, boolean isSelected) {
        super.bind(chatAdapter, info, isSelecting, isSelected);

        title.setText(info.getTitle());
        content.setText(info.getContent());

        panel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored when there are no callbacks or no extras. The id key wins, and
                // url is used only when optString returns null for id, so an empty id is passed on
                // as it is.
                if (callbacks != null && info.getExtras() != null) {
                    JsonModal lv = info.getExtras();
                    String id = lv.optString("id");
                    if (id == null) {
                        id = lv.optString("url");
                    }
                    callbacks.onNewsClick(id, info.getTitle());
                }
            }
        });

        registerLongClickEvent(panel, info, isSelecting);
    }
}
