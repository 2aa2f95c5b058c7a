/*
 * Builds and binds the outgoing-message frame of a chat list row. The static getBaseView nests a
 * per-type child layout in the shared send frame, and subclasses pass the result to this
 * constructor. On each bind, the base class binding runs first. The message status then picks
 * which of the error icon, progress bar and read tip are shown, and the ack counts style the read
 * tip. Taps on the error icon and read tip are forwarded to the shared callbacks with the bound
 * message.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.chat.ChatContentAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.util.AppUtil;

public class BaseSendViewHolder extends BaseChatViewHolder {
    private final ImageView error;
    private final ProgressBar progressBar;
    private final TextView readTip;

    /**
     * The child layout is attached into the frame's container view and the outer frame is
     * returned, so every outgoing type shares one wrapper.
     */
    public static View getBaseView(ViewGroup viewGroup, @LayoutRes int childView) {
        View base = FixCoreView.getScaledLayout(viewGroup.getContext(), R.layout.item_chat_base_send, viewGroup);
        FixCoreView.getScaledLayout(viewGroup.getContext(), childView, (ViewGroup) base.findViewById(R.id.container), true);
        return base;
    }

    public BaseSendViewHolder(View itemView,
                              boolean isShowNickname,
                              ChatContentAdapter.Callbacks callbacks) {
        super(itemView, isShowNickname, callbacks);
        progressBar = itemView.findViewById(R.id.pb_status);
        error = itemView.findViewById(R.id.iv_error);
        readTip = itemView.findViewById(R.id.tv_read_tip);
    }

    /**
     * An empty string selects the all-read background with a check mark. Any other string selects
     * the count style, and strings longer than three characters collapse to 99+, so 1000 shows 99+
     * while 999 shows as is.
     */
    private void setReadTip(String num) {
        if (num.length() == 0) {
            readTip.setBackground(AppUtil.getResDrawable(readTip.getResources(), R.drawable.chat_read_tip_bg_all));
            readTip.setTextColor(0xFFCCCCCC);
            readTip.setText("✔");
        } else {
            readTip.setBackground(AppUtil.getResDrawable(readTip.getResources(), R.drawable.chat_read_tip_bg_num));
            readTip.setTextColor(0xFF1C82D3);
            readTip.setText(num.length() > 3 ? "99+" : num);
        }
    }

    @Override
    public void bind(ChatAdapter chatAdapter, final ChatInfo info, boolean isSelecting, boolean isSelected) {
        super.bind(chatAdapter, info, isSelecting, isSelected);

        // A status of -1 shows only the progress bar, 0 shows only the error icon, and 1 or 2 may
        // show the read tip. Any other value changes no visibility, so a recycled row keeps what
        // an earlier bind set.
        switch (info.getStatus()) {
            case -1:
                error.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                readTip.setVisibility(View.GONE);
                break;
            case 1:
            case 2:
                error.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                if (info.getAck() == 1) {
                    // The zero check runs first, so 0 of 0 acks gives a single space in the count
                    // style, not the check mark. 3 of 3 gives the check mark, and 2 of 5 shows 2.
                    if (info.getAck_num() == 0)
                        setReadTip(" ");
                    else if (info.getAck_num() == info.getAck_all())
                        setReadTip("");
                    else
                        setReadTip(String.valueOf(info.getAck_num()));
                    readTip.setVisibility(View.VISIBLE);
                } else
                    readTip.setVisibility(View.GONE);
                break;
            case 0:
                error.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                readTip.setVisibility(View.GONE);
                break;
        }
        // Both listeners are replaced on every bind so they capture the current message. A null
        // callbacks turns the tap into a no-op.
        error.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callbacks != null)
                    callbacks.onResend(info);
            }
        });
        readTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callbacks != null)
                    callbacks.onReadClick(info);
            }
        });
    }
}
