/*
 * Shows an incoming cloud-share message. At bind, the message extras are converted into a
 * StorageEntryShareInfo. Its title, expiry, auth code and sharer name fill four text views inside
 * a panel with a ButtonColor background. Tapping the panel hands that share object to
 * onCloudShareClick. The base class long-press handling is registered on the same panel.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.StorageEntryShareInfo;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.ButtonColor;

import java.util.Locale;

public class CloudShareReceiveViewHolder extends BaseReceiveViewHolder {
    private final View panel;
    private final TextView title;
    private final TextView expired;
    private final TextView token;
    private final TextView sharerName;

    public static CloudShareReceiveViewHolder newInstance(ViewGroup viewGroup, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        return new CloudShareReceiveViewHolder(getBaseView(viewGroup, R.layout.content_chat_cloud_share_receive), isShowNickname, callbacks);
    }

    private CloudShareReceiveViewHolder(View itemView, boolean isShowNickname, ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowNickname, callbacks);
        panel = itemView.findViewById(R.id.ll_panel);
        title = itemView.findViewById(R.id.tv_title);
        expired = itemView.findViewById(R.id.tv_expired);
        token = itemView.findViewById(R.id.tv_token);
        sharerName = itemView.findViewById(R.id.tv_sharerName);

        // The panel's padding is kept across the background change by reading it first and setting
        // it back afterwards.
        int paddingLeft = panel.getPaddingLeft();
        int paddingRight = panel.getPaddingRight();
        int paddingTop = panel.getPaddingTop();
        int paddingBottom = panel.getPaddingBottom();
        AppUtil.setBackgroundDrawable(panel, new ButtonColor());
        panel.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    @Override
    public void bind(ChatAdapter chatAdapter, final ChatInfo info, boolean isSelecting, boolean isSelected) {
        super.bind(chatAdapter, info, isSelecting, isSelected);
        // When extras are null none of the text views or the click listener are touched, so a
        // recycled row keeps what an earlier bind set.
        JsonModal extra = info.getExtras();
        if (extra != null) {
            final StorageEntryShareInfo shareInfo = extra.toClass(StorageEntryShareInfo.class);
            title.setText(shareInfo.getTitle());
            // An expiry of -1 shows a fixed label. Any other value is read by the formatter as
            // epoch milliseconds and printed as year-month-day hour:minute followed by a fixed
            // suffix, using the US locale and the default time zone.
            if (shareInfo.getExpired() == -1L)
                expired.setText("永久有效");
            else
                expired.setText(String.format(Locale.US, "%tY-%<tm-%<td %<tH:%<tM到期", shareInfo.getExpired()));
            // Only a null auth code hides the token line. An empty auth code still shows the line
            // with just its label prefix.
            if (shareInfo.getAuthCode() == null)
                token.setVisibility(View.GONE);
            else {
                token.setVisibility(View.VISIBLE);
                token.setText(String.format("提取码：%s", shareInfo.getAuthCode()));
            }
            sharerName.setText(String.format("分享者：%s", shareInfo.getSharerName()));
            panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap passes the share object built during this bind, not a fresh read of
                    // the extras.
                    callbacks.onCloudShareClick(shareInfo);
                }
            });
        }
        registerLongClickEvent(panel, info, isSelecting);
    }
}
