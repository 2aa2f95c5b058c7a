/*
 * Shows a hint line in the chat list, either plain hint text or a note about a chat message. In
 * the chat-message case, a recall notice on the user's own text message can get a tappable re-edit
 * label. Tapping the label posts the recalled text to the activity's base layout with the
 * "set_input" tag. Every other case just shows the content as plain text.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.fix.chat.HintInfo;
import com.elleno.util.JsonModal;

public class HintTextViewHolder extends RecyclerView.ViewHolder {
    private final TextView text;

    public static HintTextViewHolder newInstance(ViewGroup viewGroup) {
        View view = FixCoreView.getScaledLayout(viewGroup.getContext(),
                R.layout.item_chat_hint_text, viewGroup);
        return new HintTextViewHolder(view);
    }

    private HintTextViewHolder(View itemView) {
        super(itemView);
        text = (TextView) itemView.findViewById(R.id.tv_text);
    }

    public void bind(HintInfo hintInfo) {
        text.setText(hintInfo.getText());
    }

    public void bind(ChatInfo chatInfo, final CoreActivity main) {
        if (chatInfo.isSelf()) {
            JsonModal extra = chatInfo.getExtras();
            if (extra != null && "recall-msg".equals(extra.opt("type"))) {
                // a recalled text message can be re-edited within one hour
                long t_diff = System.currentTimeMillis() - chatInfo.getModified();
                // The window is one hour, 60 * 60 * 1000 = 3,600,000 ms, measured from the
                // message's modified time. For example, a notice modified 59 minutes ago
                // qualifies, while one modified 61 minutes ago falls through to plain text.
                if (t_diff < 60 * 60 * 1000 && extra.asModal("origin") != null) {
                    if (extra.optInt("ctype") == ChatInfo.C_TYPE_TEXT) {
                        final String content = extra.optString("content");
                        // The appended label is a space plus four characters, so the span from
                        // length - 4 to length covers only those four characters. For content of
                        // length 10, the string has length 15 and the span is [11, 15).
                        SpannableString ss = new SpannableString(chatInfo.getContent() + " 重新编辑");
                        ss.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                main.getBaseLayout().postToFront(content, "set_input");
                            }
                        }, ss.length() - 4, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        text.setText(ss);
                        // Without LinkMovementMethod, the TextView does not pass touches on to the
                        // ClickableSpan.
                        text.setMovementMethod(LinkMovementMethod.getInstance());
                        // Each path that got a non-null result from asModal calls pop before
                        // leaving this branch. A null result skips pop.
                        extra.pop();
                        return;
                    }
                    extra.pop();
                }
            }
        }
        text.setText(chatInfo.getContent());
    }
}
