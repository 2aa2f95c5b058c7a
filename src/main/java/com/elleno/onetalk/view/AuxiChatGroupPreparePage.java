/*
 * Runs a four-digit code keypad and hands the finished code to the group-creation page. Each digit
 * key appends to the `code` buffer and the delete key removes its last digit. After every accepted
 * click, `onChannelInput` redraws the four slots from the buffer. When the fourth digit arrives,
 * it opens `AuxiChatGroupCreatePage` with the code and finishes the current activity. `onLoad`
 * must run before any click because it creates the buffer and inflates the layout whose keys
 * `initView` wires.
 */
package com.elleno.onetalk.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;

public class AuxiChatGroupPreparePage implements AuxiPort, View.OnClickListener {
    private FixCoreView core;
    private CoreModal modal;
    private CoreActivity main;
    /**
     * Digits entered so far, holding 0 to 4 characters; `onClick` stops adding once it reaches
     * four.
     */
    private StringBuilder code;

    /**
     * Builds the modal, the empty buffer and the scaled layout, then makes this object the view's
     * agency. `initView` has to come after inflation because it looks the key views up in `core`.
     */
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        this.modal = new CoreModal(handle);
        this.main = modal.getMain();
        this.code = new StringBuilder();

        core = (FixCoreView)modal.getScaledLayout(R.layout.auxi_chat_group_prepare_page);
        core.setAgency(this);
        core.setQuickGestureMode(1);
        initView();
        return core;
    }

    /**
     * All eleven keys share this one listener, and `onClick` tells them apart by view id.
     */
    private void initView() {
        core.findViewById(R.id.key_0).setOnClickListener(this);
        core.findViewById(R.id.key_1).setOnClickListener(this);
        core.findViewById(R.id.key_2).setOnClickListener(this);
        core.findViewById(R.id.key_3).setOnClickListener(this);
        core.findViewById(R.id.key_4).setOnClickListener(this);
        core.findViewById(R.id.key_5).setOnClickListener(this);
        core.findViewById(R.id.key_6).setOnClickListener(this);
        core.findViewById(R.id.key_7).setOnClickListener(this);
        core.findViewById(R.id.key_8).setOnClickListener(this);
        core.findViewById(R.id.key_9).setOnClickListener(this);
        core.findViewById(R.id.key_delete).setOnClickListener(this);
    }

    /**
     * For each slot i from 1 to 4, the text view is shown when the length is at least i and the
     * image placeholder is shown otherwise. For example, "72" shows text in slots 1 and 2 and
     * placeholders in slots 3 and 4.
     */
    private void onChannelInput(String cid) {
        int length = cid.length();
        TextView tvDot1 = (TextView)core.findViewById(R.id.tv_dot1);
        TextView tvDot2 = (TextView)core.findViewById(R.id.tv_dot2);
        TextView tvDot3 = (TextView)core.findViewById(R.id.tv_dot3);
        TextView tvDot4 = (TextView)core.findViewById(R.id.tv_dot4);

        ImageView ivDot1 = (ImageView)core.findViewById(R.id.iv_dot1);
        ImageView ivDot2 = (ImageView)core.findViewById(R.id.iv_dot2);
        ImageView ivDot3 = (ImageView)core.findViewById(R.id.iv_dot3);
        ImageView ivDot4 = (ImageView)core.findViewById(R.id.iv_dot4);

        tvDot1.setVisibility(length >= 1? View.VISIBLE: View.GONE);
        ivDot1.setVisibility(length >= 1? View.GONE: View.VISIBLE);
        tvDot2.setVisibility(length >= 2? View.VISIBLE: View.GONE);
        ivDot2.setVisibility(length >= 2? View.GONE: View.VISIBLE);
        tvDot3.setVisibility(length >= 3? View.VISIBLE: View.GONE);
        ivDot3.setVisibility(length >= 3? View.GONE: View.VISIBLE);
        tvDot4.setVisibility(length >= 4? View.VISIBLE: View.GONE);
        ivDot4.setVisibility(length >= 4? View.GONE: View.VISIBLE);

        // Only filled slots get text; length 0 matches no case and leaves every placeholder
        // visible.
        switch (length) {
            case 4:
                tvDot1.setText(String.valueOf(cid.charAt(0)));
                tvDot2.setText(String.valueOf(cid.charAt(1)));
                tvDot3.setText(String.valueOf(cid.charAt(2)));
                tvDot4.setText(String.valueOf(cid.charAt(3)));
                // The code is passed under the "code" key, and the keypad activity is finished so
                // it is not returned to.
                JsonModal data = new JsonModal(false);
                data.put("code", code.toString());
                FixUtil.openPage(modal.getWeb(), AuxiChatGroupCreatePage.class, "面对面建群", data);
                main.finish();
                break;
            case 3:
                tvDot1.setText(String.valueOf(cid.charAt(0)));
                tvDot2.setText(String.valueOf(cid.charAt(1)));
                tvDot3.setText(String.valueOf(cid.charAt(2)));
                break;
            case 2:
                tvDot1.setText(String.valueOf(cid.charAt(0)));
                tvDot2.setText(String.valueOf(cid.charAt(1)));
                break;
            case 1:
                tvDot1.setText(String.valueOf(cid.charAt(0)));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // With four digits present every click is ignored, including delete, because the page has
        // already moved on.
        if (code.length() >= 4)
            return;
        switch (v.getId()) {
            case R.id.key_1:
                code.append("1");
                break;
            case R.id.key_2:
                code.append("2");
                break;
            case R.id.key_3:
                code.append("3");
                break;
            case R.id.key_4:
                code.append("4");
                break;
            case R.id.key_5:
                code.append("5");
                break;
            case R.id.key_6:
                code.append("6");
                break;
            case R.id.key_7:
                code.append("7");
                break;
            case R.id.key_8:
                code.append("8");
                break;
            case R.id.key_9:
                code.append("9");
                break;
            case R.id.key_0:
                code.append("0");
                break;
            case R.id.key_delete:
                // Delete on an empty buffer changes nothing, but the slots are still redrawn
                // below.
                if (code.length() > 0)
                    code.deleteCharAt(code.length() - 1);
                break;
        }
        // Runs after every click below four digits, including ids that match no case.
        onChannelInput(code.toString());
    }
}
