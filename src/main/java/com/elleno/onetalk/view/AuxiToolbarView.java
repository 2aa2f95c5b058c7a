/*
 * Builds a toolbar with white text in code. When the launch data has an entry, the bar shows an
 * action button, a "|" separator and a close label; otherwise it shows only a close label filling
 * the bar. The action button carries entry as its tag. onClick uses that tag to post the entry
 * through the CoreModal, while an untagged close label finishes the activity.
 */
package com.elleno.onetalk.view;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLinear;
import com.elleno.view.AuxiPort;

/**
 * 简单工具栏：可带一个操作按钮（文字或图片）和关闭按钮，操作按钮点击时以其 entry 标签传递操作
 */
public class AuxiToolbarView implements AuxiPort, View.OnClickListener {
    /**
     * Set in onLoad; onClick uses it to post actions or to reach the activity.
     */
    private CoreModal core;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        core = new CoreModal(handle);
        CoreActivity main = core.getMain();

        AuxiLinear view = new AuxiLinear(main);
        view.setClickable(true);

        String entry = data.optString("entry");
        if (entry != null) {
            view.setBackgroundResource(R.drawable.bg_toolbar);
            view.setGravity(Gravity.CENTER);

            String text = data.optString("button");
            if (text != null && text.contains("://")) {
                ImageView iv = new ImageView(main);
                iv.setTag(entry);
                if (text.startsWith("res://")) {
                    int res = AppUtil.getResource(view.getContext(), "drawable."
                            + text.substring(6));
                    if (res > 0)
                        iv.setImageResource(res);
                } else {
                    Glide.with(view.getContext()).load(text).into(iv);
                }
                iv.setOnClickListener(this);
                view.addView(iv, height, height);
            } else {
                TextView tv = new TextView(main);
                tv.setTag(entry);
                tv.setText(text);
                tv.setTextColor(Color.WHITE);
                tv.setTextSize(16);
                tv.setSingleLine();
                // Caps the label at half the width minus two margins: width 1080 with a 30-pixel
                // margin gives 540 - 60 = 480.
                tv.setMaxWidth(width / 2 - 2 * main.getResDimensionPixelSize(R.dimen.page_content_margin_horizontal));
                tv.setOnClickListener(this);
                view.addView(tv, WRAP_CONTENT, WRAP_CONTENT);
            }

            TextView tv1 = new TextView(main);
            tv1.setText("|");
            tv1.setTextColor(Color.WHITE);
            tv1.setTextSize(16);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            lp.rightMargin = main.getResDimensionPixelSize(R.dimen.page_content_margin_horizontal);
            lp.leftMargin = lp.rightMargin;
            // The separator gets no click listener of its own.
            view.addView(tv1, lp);

            TextView tv2 = new TextView(main);
            tv2.setText("关闭");
            tv2.setTextColor(Color.WHITE);
            tv2.setTextSize(16);
            tv2.setGravity(Gravity.CENTER_VERTICAL);
            tv2.setOnClickListener(this);
            view.addView(tv2, WRAP_CONTENT, MATCH_PARENT);

        } else {
            // Without an entry there is no action to post, so the close label fills the whole bar.
            view.setBackgroundResource(R.drawable.bg_toolbar);
            TextView tv2 = new TextView(main);
            tv2.setText("关闭");
            tv2.setTextColor(Color.WHITE);
            tv2.setTextSize(16);
            tv2.setGravity(Gravity.CENTER);
            tv2.setOnClickListener(this);
            view.addView(tv2, MATCH_PARENT, MATCH_PARENT);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only action views carry a tag, so a tag means its entry is posted with an empty body.
        // The close labels have no tag and finish the activity.
        if (v.getTag() != null) {
            core.post("", v.getTag().toString());
        } else {
            core.getMain().finish();
        }
    }
}
