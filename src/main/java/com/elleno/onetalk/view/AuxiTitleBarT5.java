/*
 * Builds a title bar with a back button, a title, and a text button labelled from the "button"
 * option. Every click posts the clicked view's tag under the "entry" name through the modal, and
 * onMessage replaces the title.
 */
package com.elleno.onetalk.view;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

/** 标题栏5。返回按钮+标题+文字按钮 */
public class AuxiTitleBarT5 implements AuxiPort, AuxiPost, View.OnClickListener {
    private AuxiModal modal;
    private String entry;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        this.modal = new AuxiModal(handle);
        entry = data.optString("entry");

        AuxiLayout view = (AuxiLayout)this.modal.getScaledLayout(R.layout.title_bar_t5);
        view.setAgency(this);
        view.findViewById(R.id.title_bar_t5_btn1).setOnClickListener(this);

        TextView btn = (TextView)view.findViewById(R.id.title_bar_t5_btn2);
        btn.setOnClickListener(this);
        String text = data.optString("button");
        if (text != null) btn.setText(text);

        text = data.optString("text");
        if (text != null) setText(view, text);
        MainRootRender.setTitleColor(this.modal.getMain(), view);
        return view;
    }

    @Override
    public void onClick(View v) {
        Object data = v.getTag();
        modal.postOrBack(data, entry);
    }

    @Override
    public void onMessage(View view, String data, String target) {
        setText(view, data);
    }

    private void setText(View view, String text) {
        TextView tv = (TextView)view.findViewById(R.id.title_bar_t5_text);
        tv.setText(text);
        // Once the title is single-line with an end ellipsis it stays that way, and later titles
        // skip the margin setup.
        if (tv.getEllipsize() == TextUtils.TruncateAt.END) return;

        // A title of up to 12 characters keeps the layout. A 13-character title gets margins of
        // title_height on the left and title_item_width on the right, and is cut to one line
        // ending in an ellipsis.
        if (text.length() <= 12) return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)tv.getLayoutParams();
        lp.leftMargin = tv.getResources().getDimensionPixelSize(R.dimen.title_height);
        lp.rightMargin = tv.getResources().getDimensionPixelSize(R.dimen.title_item_width);
        tv.setSingleLine();
        tv.setEllipsize(TextUtils.TruncateAt.END);
    }
}
