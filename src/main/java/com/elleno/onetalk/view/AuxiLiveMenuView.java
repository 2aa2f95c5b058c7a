/*
 * Builds a vertical pop-up menu from load data: an optional title, a scrollable list of text items
 * with dividers, a spacer and a cancel row. Each tap closes the menu by posting "liveBack" and,
 * for list items, then posts the tapped index to the target named by "entry". onLoad must run
 * first because it creates the modal that onClick and onMessage post through.
 */
package com.elleno.onetalk.view;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.PressTextView;

public class AuxiLiveMenuView implements AuxiPort, AuxiPost, View.OnClickListener {
    /**
     * Target that onClick posts the chosen index to, read from the load data in onLoad.
     */
    private String entry;

    private String text;

    private CoreModal modal;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new CoreModal(handle);
        CoreActivity main = modal.getMain();

        entry = data.optString("entry");
        text = data.optString("text");

        AuxiLinear view = new AuxiLinear(main);
        view.setOrientation(LinearLayout.VERTICAL);

        int selected = data.optInt("selected");

        JsonModal buttons = data.asModal("buttons");
        if (buttons != null) {
            // The list length and item texts are read from data itself after asModal, and
            // data.pop() at the end of this block runs only when buttons was found.
            int len = data.length();
            // The title row is added only when there are items and the text is non-empty; its
            // height is a fixed dimension resource rather than wrapping the text.
            if (len > 0 && !TextUtils.isEmpty(text)) {
                TextView title = new PressTextView(view.getContext());
                title.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
                title.setText(text);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                title.setTextColor(AppUtil.getResColor(
                        main.getResources(),
                        R.color.page_setting_value));
                int titleHeight = main.getResDimensionPixelSize(R.dimen.chat_create_dot_text_size);
                view.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, titleHeight));
            }

            ScrollView scrollView = new ScrollView(view.getContext());
            LinearLayout linearLayout = new LinearLayout(view.getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            int itemHeight = main.getResDimensionPixelSize(R.dimen.alert_item_height);
            for (int i = 0; i < len; i++) {
                // Dividers go before every item except the first, and one is added even before an
                // item that is then skipped for empty text.
                if (i > 0) {
                    View divider = new View(view.getContext());
                    divider.setBackgroundColor(main.getResColor(R.color.page_content_divider));
                    int dividerHeight = main.getResDimensionPixelSize(R.dimen.page_content_divider_height);
                    linearLayout.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dividerHeight));
                }

                if (TextUtils.isEmpty(data.optString(i))) {
                    continue;
                }

                PressTextView tvItem = new PressTextView(view.getContext());
                tvItem.setGravity(Gravity.CENTER);
                tvItem.setText(data.optString(i));
                tvItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                // Only the item whose index equals "selected" gets the highlight color; the others
                // keep the default text color.
                if (i == selected) {
                    tvItem.setTextColor(main.getResColor(R.color.title_wrap));
                }
                // The index tag is what onClick sends on, and it also tells list items apart from
                // the untagged cancel row.
                tvItem.setTag(i);
                tvItem.setOnClickListener(this);
                linearLayout.addView(tvItem, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
            }
            scrollView.addView(linearLayout);
            int scrollHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
            // The list is capped at half the screen: with itemHeight 100 px and 12 items (1200 px)
            // on a 1920 px screen, 1200 exceeds 960, so the height becomes 960 and the rest
            // scrolls. Divider heights are not counted.
            if(itemHeight*len > main.getScreenHeight() / 2)
                scrollHeight = main.getScreenHeight() / 2;
            view.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scrollHeight, 1));
            data.pop();
        }

        View divider = new View(view.getContext());
        divider.setBackgroundColor(main.getResColor(R.color.page_content_divider));
        view.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, main.getResDimensionPixelSize(R.dimen.page_content_margin_vertical_half)));

        PressTextView tvCancel = new PressTextView(view.getContext());
        tvCancel.setGravity(Gravity.CENTER);
        tvCancel.setText(android.R.string.cancel);
        tvCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvCancel.setOnClickListener(this);
        int cancelHeight = main.getResDimensionPixelSize(R.dimen.alert_item_height);
        view.addView(tvCancel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cancelHeight));
        view.setAgency(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // liveBack is posted before the selection, so the menu is asked to close first; the cancel
        // row has no tag and stops after this post.
        modal.post(null, "liveBack");
        if (view.getTag() != null) {
            modal.post(view.getTag().toString(), entry);
        }
    }

    @Override
    public void onMessage(View view, String data, String target) {
        // Only "liveBack" is passed on to the modal; every other target is ignored.
        if (TextUtils.equals(target, "liveBack")) {
            modal.post(null, target);
        }
    }
}
