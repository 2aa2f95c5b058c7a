/*
 * Shows a time hint row in the chat list, taking its text straight from the HintInfo.
 */
package com.elleno.onetalk.fix.chat.viewholder;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.chat.HintInfo;

public class HintTimeViewHolder extends RecyclerView.ViewHolder {
    private final TextView time;

    public static HintTimeViewHolder newInstance(ViewGroup viewGroup) {
        View view = FixCoreView.getScaledLayout(viewGroup.getContext(),
                R.layout.item_chat_hint_time, viewGroup);
        return new HintTimeViewHolder(view);
    }

    private HintTimeViewHolder(View itemView) {
        super(itemView);
        time = (TextView) itemView.findViewById(R.id.tv_text);
    }

    public void bind(HintInfo hintInfo) {
        // Null or empty text hides the whole row with GONE, so it takes no space. A later bind
        // with text has to set VISIBLE again, which the first branch does.
        if (!TextUtils.isEmpty(hintInfo.getText())) {
            time.setText(hintInfo.getText());
            itemView.setVisibility(View.VISIBLE);
        } else {
            itemView.setVisibility(View.GONE);
        }
    }
}
