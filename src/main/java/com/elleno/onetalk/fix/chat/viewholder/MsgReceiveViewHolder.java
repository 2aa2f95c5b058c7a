/*
 * Binds an incoming text message into a text bubble. The private constructor, used by newInstance,
 * gives the content view the read-bubble background. The protected constructor, for subclasses,
 * leaves the background alone and, when include is true, lets MessageRef set up the content
 * layout. bind shows the text, updates its link spans and forwards taps and long presses to the
 * adapter side.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.chat.AutoLinkSpan;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.fix.chat.MessageRef;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.AppUtil;
import com.elleno.view.ButtonDrawable;

public class MsgReceiveViewHolder extends BaseReceiveViewHolder {
    private final TextView content;

    public static MsgReceiveViewHolder newInstance(ViewGroup viewGroup, boolean isShowNickname,
                                                   final ChatContentAdapter.Callbacks callbacks) {
        return new MsgReceiveViewHolder(getBaseView(viewGroup, R.layout.content_chat_msg_receive),
                isShowNickname, callbacks);
    }

    private MsgReceiveViewHolder(View itemView, boolean isShowNickname, final ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowNickname, callbacks);

        this.content = (TextView) itemView.findViewById(R.id.tv_content);
        int p_left = this.content.getPaddingLeft();
        int p_right = this.content.getPaddingRight();
        int p_top = this.content.getPaddingTop();
        int p_bottom = this.content.getPaddingBottom();
        // A new background can replace the view's padding with the drawable's own padding, so the
        // saved padding is put back right after.
        AppUtil.setBackgroundDrawable(this.content,
                new ButtonDrawable(AppUtil.getResDrawable(itemView.getResources(), R.drawable.chat_bubble_read)));
        this.content.setPadding(p_left, p_top, p_right, p_bottom);
    }

    protected MsgReceiveViewHolder(View itemView, boolean isShowNickname, final ChatContentAdapter.Callbacks callbacks,
                                   boolean include) {
        super(itemView, isShowNickname, callbacks);

        this.content = (TextView) itemView.findViewById(R.id.tv_content);
        // With include false, the content view is left exactly as inflated, with neither the
        // bubble background nor the MessageRef layout.
        if(include) {
            MessageRef.setContentLayout(content);
        }
    }

    @Override
    public void bind(final ChatAdapter chatAdapter, final ChatInfo chatInfo, boolean isSelecting, boolean isSelected) {
        super.bind(chatAdapter, chatInfo, isSelecting, isSelected);
        // Only text-type messages show their content. Any other ctype shows the fixed notice
        // "暂不支持此消息" (this message type is not supported yet) instead.
        this.content.setText(chatInfo.getCtype() == ChatInfo.C_TYPE_TEXT ? chatInfo.getContent() : "暂不支持此消息");
        // This runs after setText so that the link spans are updated on the text just set.
        AutoLinkSpan.updateUrlSpan(this.content, false);
        // A tap hands the whole ChatInfo to onMsgClick, and the long press on the same view goes
        // through the base class's handling.
        this.content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callbacks.onMsgClick(chatInfo);
            }
        });
        registerLongClickEvent(content, chatInfo, isSelecting);
    }
}
