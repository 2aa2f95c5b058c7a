/*
 * Builds the footer bar of a web page and ties its buttons to JavaScript: a click on any button in
 * the row calls the function named by entry with that button's tag, and a long press on the second
 * button calls it with 4. A "管理" button is added to the activity's content view when the shared
 * "perm_news" flag is TRUE. When that flag is unset, a queued task asks the server, caches the
 * answer, and onSyncEnd then adds the button. Messages from the page set the favourite icon or the
 * comment text, or queue delete and classify requests whose start methods make the network call
 * and whose end methods show a toast.
 */
package com.elleno.onetalk.view;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.PressTextView;
import com.elleno.view.WebCoreView;

public class AuxiFootBarT1 implements AuxiPort, AuxiPost, View.OnClickListener, View.OnLongClickListener {

    /**
     * Built from the load handle in onLoad; later used to reach the main activity, the web core
     * view and the base view, so every other method needs onLoad to have run first.
     */
    private AuxiModal modal;
    /**
     * Name of the JavaScript function that clicks and long presses call, read from the "entry" key
     * of the load data.
     */
    private String entry;

    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new AuxiModal(handle);
        entry = data.optString("entry");
        AuxiLayout view = (AuxiLayout)modal.getScaledLayout(R.layout.foot_bar_t1);
        // Registers this object as the layout's agency, so page messages reach onMessage below.
        view.setAgency(this);
        // 编辑按钮:
        if (canOperate(true)) {
            showOperation(view);
        }
        // 点击事件:
        ViewGroup group = (ViewGroup)view.findViewById(R.id.foot_bar_t1_btn1).getParent();
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View btn = group.getChildAt(i);
            btn.setOnClickListener(this);
        }

        // 长按事件:
        view.findViewById(R.id.foot_bar_t1_btn2).setOnLongClickListener(this);
        view.findViewById(R.id.foot_bar_t1_btn2_t).setOnLongClickListener(this);
        return view;
    }

    /**
     * With a cached flag, the identity test works because setShared is only given the Boolean.TRUE
     * and Boolean.FALSE constants. With no flag, sync=true queues onSyncStart/onSyncEnd and still
     * returns false. onSyncStart passes false so it does not queue itself again.
     */
    private boolean canOperate(boolean sync) {
        Object value = modal.getMain().getShared("perm_news", false);
        if (value != null) {
            return value == Boolean.TRUE;
        }
        // 异步: 从服务端检测权限
        if (sync) {
            TaskSafeRef task = new TaskSafeRef(this, "onSyncStart", "onSyncEnd");
            TaskDispatcher.push(task);
        }
        return false;
    }

    /**
     * The button is added to the first child of the activity's base layout, right-aligned with the
     * title item size. Its tag "0" makes onClick call entry(0).
     */
    private void showOperation(ViewGroup base) {
        CoreActivity mainApp = modal.getMain();
        ViewGroup contentView = (ViewGroup)mainApp.getBaseLayout().getChildAt(0);

        PressTextView btn = new PressTextView(mainApp);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                mainApp.getResources().getDimensionPixelSize(R.dimen.title_item_width),
                mainApp.getResources().getDimensionPixelSize( R.dimen.title_height),
                Gravity.RIGHT);
        btn.setGravity(Gravity.CENTER);
        btn.setBackgroundColor(Color.TRANSPARENT);
        btn.setTextColor(mainApp.getResColor(R.color.title_text_select));
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainApp.getResources()
                .getDimension(R.dimen.title_edit_size));
        btn.setText("管理");
        btn.setTag("0");
        btn.setOnClickListener(this);
        contentView.addView(btn, param);
    }
    /**
     * A reply code of 0 caches TRUE and 1 caches FALSE. Any other code leaves the flag unset, so a
     * later canOperate(true) queries the server again. The return value is read back from the
     * cache without queuing anything.
     */
    public boolean onSyncStart() {
        CoreActivity mainApp = modal.getMain();
        int code = mainApp.getMainHttp().reqCode("perm", new Object[]{"news"}, null, NetClient.AUXI_TEXT);
        if (code == 0) {
            mainApp.setShared("perm_news", Boolean.TRUE);
        } else if (code == 1) {
            mainApp.setShared("perm_news", Boolean.FALSE);
        }
        return canOperate(false);
    }
    public void onSyncEnd() {
        showOperation(modal.getBase());
    }

    /**
     * A tab in the id is turned into a doctype query, for example "123\tnews" becomes
     * "123?doctype=news". The PUT body sets status to 0, and the code==0 result is handed to
     * onDeleteEnd as a boolean.
     */
    public Object onDeleteStart(String data) {
        String url = data.trim().replace("\t", "?doctype=");
        JsonModal send = new JsonModal(false);
        send.put("status", 0);
        int code = modal.getMain().getMainHttp().reqCode("notice.entry",
                new Object[]{url}, new NetReqBody("PUT", send), NetClient.AUXI_TEXT);
        if (!modal.getMain().isFinishing()) {
            return new Object[]{code == 0};
        }
        return false;
    }
    public void onDeleteEnd(boolean result) {
        String text = result ? "下架已提交！" : "下架无法提交！";
        modal.getCore().corePort.toast(text, 0, 0, 0, 0);
    }

    /**
     * The URL is built as in onDeleteStart. Types "10,12" are sent as ch_news ["10","12"]; empty
     * types take the push/pop branch instead.
     */
    public Object onClassStart(String data, String types) {
        String url = data.trim().replace("\t", "?doctype=");
        JsonModal send = new JsonModal(false);
        if (types.length() > 0) {
            send.put("ch_news", types.split(","));
        } else {
            send.push("ch_news", true);
            send.pop();
        }
        int code = modal.getMain().getMainHttp().reqCode("notice.entry",
                new Object[]{url}, new NetReqBody("PUT", send), NetClient.AUXI_TEXT);
        if (!modal.getMain().isFinishing()) {
            return new Object[]{code == 0};
        }
        return false;
    }
    public void onClassEnd(boolean result) {
        String text = result ? "分类已提交！" : "分类无法提交！";
        modal.getCore().corePort.toast(text, 0, 0, 0, 0);
    }

    /**
     * Builds the call from the tag without quotes, for example entry "onFoot" with tag "0" gives
     * "onFoot(0)", so tags must be valid JavaScript literals.
     */
    @Override
    public void onClick(View view) {
        WebCoreView core = modal.getCore();
        if (core != null && entry != null) {
            core.evalJavascript(String.format("%s(%s)", entry, view.getTag()));
        }
    }
    /**
     * Returning true consumes the long press, so Android does not also fire onClick for it.
     */
    @Override
    public boolean onLongClick(View view) {
        WebCoreView core = modal.getCore();
        if (core != null && entry != null) {
            core.evalJavascript(String.format("%s(4)", entry, view.getTag()));
        }
        return true;
    }

    /**
     * Dispatches on type. Any unknown type resets the favourite icon to its normal image.
     */
    public void onMessage(View holder, String data, String type) {
        if ("favor".equals(type)) {
            ImageView favor = (ImageView)holder.findViewById(R.id.foot_bar_t1_btn1_t);
            favor.setImageResource("1".equals(data) ?
                    R.drawable.foot_favor_s : R.drawable.foot_favor_n);
        } else if ("delete".equals(type)) {
            TaskSafeRef task = new TaskSafeRef(this, "onDeleteStart",
                    new Class[]{String.class}, new Object[]{data}, "onDeleteEnd",
                    new Class[]{boolean.class});
            TaskDispatcher.push(task);
        } else if ("class".equals(type)) {
            // Splits at the first newline, for example "abc\n10,12" gives index 3, docId "abc" and
            // types "10,12". With no newline, types stays "" and onClassStart takes its empty
            // branch.
            int index = data.indexOf('\n');
            String docId, types = ""; // "doc-id\n10,12"
            if (index != -1) {
                types = data.substring(index + 1);
                docId = data.substring(0, index);
            } else {
                docId = data;
            }
            TaskSafeRef task = new TaskSafeRef(this, "onClassStart",
                    new Class[]{String.class, String.class}, new Object[]{docId, types},
                    "onClassEnd", new Class[]{boolean.class});
            TaskDispatcher.push(task);
        } else if ("comment".equals(type)) {
            TextView text = (TextView)holder.findViewById(R.id.foot_bar_t1_text);
            text.setText(data);
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) text.getLayoutParams();
            // An anchor of 0 removes the LEFT_OF rule, and with WRAP_CONTENT width the text sizes
            // itself to its content.
            param.addRule(RelativeLayout.LEFT_OF, 0);
            param.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            text.setLayoutParams(param);
        } else {
            ImageView favor = (ImageView)holder.findViewById(R.id.foot_bar_t1_btn1_t);
            favor.setImageResource(R.drawable.foot_favor_n);
        }
    }
}
