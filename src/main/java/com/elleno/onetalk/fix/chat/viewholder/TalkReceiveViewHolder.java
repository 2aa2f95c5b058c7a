/*
 * Shows an incoming voice or video call record as an icon and a status line in the read-message
 * bubble. The factory inflates the layout through the base receive holder, and the constructor
 * puts the bubble background on the panel. In bind, the message extras choose the icon from
 * "isAudio" and the text from "status" and info.isSelf(). A tap starts onTalkClick with the same
 * audio flag.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.ButtonDrawable;

public class TalkReceiveViewHolder extends BaseReceiveViewHolder {
    private final View panel;
    private final TextView content;
    private final ImageView icon;

    public static TalkReceiveViewHolder newInstance(ViewGroup viewGroup, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        View root = BaseReceiveViewHolder.getBaseView(viewGroup, R.layout.content_chat_talk_receive);
        return new TalkReceiveViewHolder(root, isShowNickname, callbacks);
    }

    private TalkReceiveViewHolder(View itemView, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowNickname, callbacks);

        panel = itemView.findViewById(R.id.ll_cv_panel);
        content = itemView.findViewById(R.id.tv_content);
        icon = itemView.findViewById(R.id.iv_icon);

        // The panel's padding is restored after the background is set, because a new background
        // can change a view's padding.
        int paddingLeft = panel.getPaddingLeft();
        int paddingRight = panel.getPaddingRight();
        int paddingTop = panel.getPaddingTop();
        int paddingBottom = panel.getPaddingBottom();
        Drawable drawable = AppUtil.getResDrawable(itemView.getResources(), R.drawable.chat_bubble_read);
        AppUtil.setBackgroundDrawable(panel, new ButtonDrawable(drawable));
        panel.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    @Override
    public void bind(ChatAdapter chatAdapter, final ChatInfo info, final boolean isSelecting, boolean isSelected) {
        super.bind(chatAdapter, info, isSelecting, isSelected);

        // Without extras, the item shows a fixed video-call label and the video icon, and a tap
        // does nothing.
        final JsonModal extras = info.getExtras();
        if (extras == null) {
            content.setText("视频聊天");
            icon.setImageResource(R.drawable.chat_content_talk_video_receive);
        } else {
            int status = extras.optInt("status"); //0.已接收, 1.已拒绝, 2.未接受, 3.被取消, 4.繁忙
            boolean isAudio = extras.optBoolean("isAudio");
            // The "isAudio" flag alone decides between the audio and the video icon.
            icon.setImageResource(isAudio ? R.drawable.chat_content_talk_audio_receive : R.drawable.chat_content_talk_video_receive);

            // Status 0 shows the message content. Statuses 1 to 4 pick their text from
            // info.isSelf(): for example, status 3 shows "已取消" when isSelf is true and "对方已取消"
            // when it is false. Any other status leaves the text view as it was.
            switch (status) {
                case 0:
                    content.setText(info.getContent());
                    break;
                case 1:
                    content.setText(info.isSelf() ? "对方已拒绝" : "已拒绝");
                    break;
                case 2:
                    content.setText(info.isSelf() ? "对方未接受" : "未接受");
                    break;
                case 3:
                    content.setText(info.isSelf() ? "已取消" : "对方已取消");
                    break;
                case 4:
                    content.setText(info.isSelf() ? "对方繁忙中" : "繁忙中");
                    break;
                default:
                    break;
            }
        }
        // The tap passes the "isAudio" flag from the extras captured at bind time, so a call is
        // started only for items that have extras.
        panel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (extras != null) {
                    callbacks.onTalkClick(extras.optBoolean("isAudio"));
                }
            }
        });
        registerLongClickEvent(panel, info, isSelecting);
    }
}
