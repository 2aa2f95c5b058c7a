/*
 * Runs one WXAuthPort step (bind, login, share or pay) behind a status dialog. onLoad reads the
 * "port" settings, sets the status text and picks msg; onShow schedules run, which either launches
 * a new request or feeds the activity intent to WXAuthPort when "handle" is set. The outcome
 * returns through post, which dispatches to the handler for the type and may schedule a close. msg
 * is reused as the state of each later run, and autoClose both removes the buttons and sets the
 * close delay.
 */
package com.elleno.onetalk.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.util.WXAuthPort;
import com.elleno.util.AjwxTask;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.ButtonColor;
import com.elleno.view.OnShowEvent;

public class AuxiSharePage implements AuxiPort, AjwxTask, OnShowEvent, View.OnClickListener {
    /**
     * Values of msg: MSG_REQ starts a request, MSG_HANDLE processes a returned intent, MSG_CLOSE
     * finishes the activity; -1 means nothing is scheduled.
     */
    private static final int MSG_REQ = 0;
    private static final int MSG_CLOSE = 1;
    private static final int MSG_HANDLE = 2;

    private AuxiModal modal;
    private TextView text;

    private String entry;
    private boolean noVerbose;
    private int type;
    /**
     * Delay passed to TaskDispatcher.post for closing; 0 disables auto-close, and the OK button
     * sets it to 0.
     */
    private int autoClose;
    private JsonModal port;
    private int msg = -1;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        modal = new AuxiModal(handle);
        AuxiLayout view = (AuxiLayout) modal.getScaledLayout(R.layout.auxi_share_page);
        view.setAgency(this);

        TextView tvo = view.findViewById(R.id.share_page_ok);
        tvo.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(tvo, new ButtonColor());

        int backgroundColor = modal.getMain().getResColor(R.color.alert_shadow);
        modal.getBase().setBackgroundColor(backgroundColor);
        modal.getBase().setTintShadow(backgroundColor);
        MainRootRender.setTitleColor(modal.getMain());

        text = view.findViewById(R.id.share_page_text);
        // When true the page processes a result carried by the activity intent instead of starting
        // a request.
        boolean isHandle = data.optBoolean("handle");

        port = data.getModal("port");
        type = port.getInt("type");
        autoClose = port.optInt("autoClose");
        noVerbose = port.optBoolean("noVerbose");
        entry = port.optString("entry");

        // With auto-close there are no buttons: only the first child of the text's container is
        // kept.
        if(autoClose > 0)
            removeButtons();

        // Types 0 and 1 are bind and login, 2 and 3 share, 4 pay, and noVerbose hides the dialog
        // until a handler shows a result; any other type only shows thanks, closing itself if
        // autoClose is set and otherwise leaving msg at -1 so onShow does nothing.
        switch (type) {
            case 0:
            case 1:
                if(noVerbose)
                    setShown(false);
                text.setText("微信授权中");
                msg = isHandle? MSG_HANDLE : MSG_REQ;
                break;
            case 2:
            case 3:
                if(noVerbose)
                    setShown(false);
                text.setText("微信分享中");
                msg = isHandle? MSG_HANDLE : MSG_REQ;
                break;
            case 4:
                if(noVerbose)
                    setShown(false);
                text.setText("微信支付中");
                msg = isHandle? MSG_HANDLE : MSG_REQ;
                break;
            default:
                text.setText("感谢您的支持");
                if(autoClose > 0)
                    msg = MSG_CLOSE;
                break;
        }
        return view;
    }

    @Override
    public void onShow(View view) {
        if(msg == MSG_REQ) {
            TaskDispatcher.push(this);
        } else if(msg == MSG_CLOSE) {
            TaskDispatcher.post(this, autoClose);
        } else if(msg == MSG_HANDLE) {
            TaskDispatcher.post(this);
        }
    }

    @Override
    public void run() {
        WXAuthPort auth;
        // A port that fails validate is reported as post(null), which reaches the type handler as
        // code -1; MSG_CLOSE rechecks autoClose so a close already done by the OK button is not
        // repeated.
        switch (msg) {
            case MSG_REQ:
            case MSG_HANDLE:
                auth = new WXAuthPort(modal.getMain(), port, this);
                if(auth.validate()) {
                    if(msg == MSG_REQ)
                        auth.launch();
                    else
                        auth.response(modal.getMain().getIntent());
                } else {
                    post(null);
                }
                break;
            case MSG_CLOSE:
                if(autoClose > 0)
                    modal.getMain().finish();
                break;
        }
    }

    @Override
    public void post(final Object result) {
        // Code comes from index 0 and rest from index 1 (default -1); a null result gives code -1
        // and rest -1.
        int code, rest = -1;
        if(result != null) {
            JsonModal resp = new JsonModal(result);
            code = resp.getInt(0);
            rest = resp.optInt(1, -1);
        } else {
            code = -1;
        }

        // Code 1 skips the type handlers: it posts entry+"(8)" to the parent when rest is 8,
        // forces autoClose to 1 and queues a close without delay.
        if(code == 1) {
            if(rest == 8 && entry != null)
                modal.getMain().parent.setPost(entry + "(8)", null);
            msg = MSG_CLOSE;
            autoClose = 1;
            TaskDispatcher.post(this);
        } else {
            // Copied into finals so the anonymous Runnable can read them.
            final int resultCode = code;
            final int resultRest = rest;
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case 0:
                            respBind(resultCode, resultRest);
                            break;
                        case 1:
                            respLogin(resultCode, resultRest);
                            break;
                        case 4:
                            respPay(result != null? result.toString() : null);
                            break;
                        default:
                            respShare(resultCode);
                            break;
                    }
                }
            });
            // After the handler is queued, a set autoClose queues the close after that delay.
            if(autoClose > 0) {
                msg = MSG_CLOSE;
                TaskDispatcher.post(this, autoClose);
            }
        }
    }

    @Override
    public void onClick(View v) {
        autoClose = 0;
        modal.getMain().finish();
    }

    /**
     * Code 0 shows success and posts entry+"(0)" to the parent; code 2 with rest 4 shows the
     * already-bound text, and any other code 2 falls through to the generic failure.
     */
    private void respBind(int code, int rest) {
        if(noVerbose)
            setShown(true);
        switch (code) {
            case 0: //绑定成功
                text.setText("微信绑定成功");
                if(entry != null)
                    modal.getMain().parent.setPost(entry + "(0)", null);
                break;
            case 1: //授权取消
                text.setText("微信授权取消");
                break;
            case 2:
                if(rest == 4) {
                    text.setText("微信已被绑定");
                    break;
                }
            default:
                text.setText("微信授权失败");
                break;
        }
    }

    /**
     * Under noVerbose a successful login keeps the dialog hidden, since only non-zero codes show
     * it; code 2 picks the text by rest (1, 8 or -2), and other rests fall through to the generic
     * failure.
     */
    private void respLogin(int code, int rest) {
        if(noVerbose  && code != 0)
            setShown(true);
        switch (code) {
            case 0: //登录成功
                text.setText("微信登录成功");
                if(entry != null)
                    modal.getMain().parent.setPost(entry + "(0)", null);
                break;
            case 1: //授权取消
                text.setText("微信授权取消");
                break;
            case 2:
                if(rest == 1) {
                    text.setText("微信登录失败");
                    break;
                } else if(rest == 8) {
                    text.setText("微信注册失败");
                    break;
                } else if(rest == -2) {
                    text.setText("系统异常，请关闭再试");
                    break;
                }
            default:
                text.setText("微信授权失败");
                break;
        }
    }

    private void respShare(int code) {
        if(noVerbose)
            setShown(true);
        switch (code) {
            case 0: //分享成功
                text.setText("微信分享成功");
                break;
            case 1: //分享取消
                text.setText("微信分享取消");
                break;
            default:
                text.setText("微信分享失败");
                break;
        }
    }

    /**
     * Posts entry+"(payload)" to the parent, where payload is the result string without its first
     * three characters and last character when it ends with "}]", and otherwise the word null from
     * string concatenation; the status text is not changed.
     */
    private void respPay(String data) {
        if(entry != null) {
            modal.getMain().parent.setPost(entry + "(" + (data != null && data.endsWith("}]") ? data.substring(3, data.length() - 1) : null) + ")", null);
        }
    }

    /**
     * Toggles the text's grandparent; INVISIBLE keeps its layout space.
     */
    private void setShown(boolean isShown) {
        ((View)text.getParent().getParent()).setVisibility(isShown? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Removes every child after index 0 of the text's parent; with a single child len is 0 and
     * nothing is removed.
     */
    private void removeButtons() {
        ViewGroup group = (ViewGroup)text.getParent();
        int len = group.getChildCount() - 1;
        group.removeViews(1, len);
    }
}
