/*
 * Drives the small floating window of a one-to-one call. init reads the call state from a
 * JsonModal; doCallAck, doCallOut and doCallStatus react to signaling results with toasts and
 * close; and restore reopens the full call page with the same state. The window is either an
 * AuxiLayout or a bare ImageView icon in audio mode, and updateAudioWindow swaps the former for an
 * icon mid-call. close sets isClosed, which silences later hang-up and drop toasts.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxPort;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.EasyScrollEvent;

public class TalkXnSinglePresenter extends TalkXnBasePresenter {

    protected String uid, name;
    protected boolean isClosed;

    /**
     * isAnswered defaults to true when the key is missing. Only a plain view in audio mode gets a
     * status icon and the ring alert here; an AuxiLayout view gets neither.
     */
    protected void init(WindowManager window, View view, JsonModal data) {
        this.window = window;
        this.view = view;

        this.event = new EasyScrollEvent(this, true);
        view.setOnTouchListener(event);

        sid = data.optString("sid");
        uid = data.optString("uid");
        name = data.optString("name");
        isSyn = data.optBoolean("isSyn");
        isAudio = data.optBoolean("isAudio");
        isAnswered = data.optBoolean("isAnswered", true);
        millis = data.optLong("millis");
        appsid = data.optString("appsid");
        session = data.optModal("session");

        onInit(data);

        if(view instanceof AuxiLayout) {
            AuxiLayout agent = (AuxiLayout) view;
            agent.setAgency(this);
        }
        else if(isAudio) {
            int stat = R.drawable.talk_shrink_out;
            if (isAnswered) {
                stat = R.drawable.talk_shrink_on;
            } else if (isSyn) {
                stat = R.drawable.talk_shrink_in;
            }
            ((ImageView) view).setImageResource(stat);
            if(isAnswered == false) startCallAlert();
        }
    }

    protected void onInit(JsonModal data) {

    }

    /**
     * Turns a video window into an audio icon. isAudio is checked again inside the post because it
     * may change before the post runs. The layout params are read before removeWindow, which
     * clears view, and are reused with width and height set to title_height, so the icon keeps the
     * old window's other settings.
     */
    protected void updateAudioWindow() {
        if(isAudio) return;
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                if(isAudio) return;
                Context context = view.getContext();

                ImageView img = new ImageView(context);
                img.setImageResource(R.drawable.talk_shrink_on);
                img.setOnTouchListener(event);

                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
                removeWindow();

                int size = (int) context.getResources().getDimension(R.dimen.title_height);
                lp.width = size;
                lp.height = size;

                // view and isAudio are updated only after addView, so later calls act on the new
                // icon.
                window.addView(img, lp);
                view = img;
                isAudio = true;
            }
        });
    }

    /**
     * Assumes view is an ImageView; millis restarts when the post runs.
     */
    protected void updateStartedWindow() {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                ((ImageView) view).setImageResource(R.drawable.talk_shrink_on);
                millis = System.currentTimeMillis();
            }
        });
    }

    protected void onClose(){}

    /**
     * isClosed is set at once, before the delayed onClose, so doCallOut and doRemoveRemoteStream
     * arriving in between stay quiet.
     */
    protected void close() {
        isClosed = true;
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                onClose();
            }
        }, 100);
    }

    @Override
    protected void restore() {
        // With no activity to host the call page, the call is closed instead.
        CoreActivity top = CoreActivity.getActivity(-1);
        if(top == null) {
            close(); return;
        }
        JsonModal data = new JsonModal(false);
        // A sync call stores the peer uid under "syn", otherwise under "uid".
        data.put(isSyn ? "syn" : "uid", uid);
        data.put("name", name);
        data.put("payload", sid);
        data.put("isAudio", isAudio);
        data.put("isAnswered", isAnswered);
        data.put("millis", millis);
        data.put("appsid", appsid);
        data.put("session", session);
        data.put("isShrink", true);
        onRestore(data);

        AjwxPort port = top.baseLayout.getWebParent();
        // Nothing is opened when the activity has no web parent.
        if(port != null) RtcUtil.open(port, data);
    }

    protected void onRestore(JsonModal data) {
    }

    /**
     * Only the first ack counts; later ones return false at once. A null payload means accepted
     * and returns true. Any other payload also marks the call answered, shows a toast naming the
     * peer for that code, closes, and returns false.
     */
    protected boolean doCallAck(String from, String user, String payload) {
        if(isAnswered) return false;
        isAnswered = true;
        stopCallAlert();
        if(payload == null) return true;
        // 拒接
        if(TextUtils.equals(payload, "22")) {
            CommonUtil.toast(name + "已拒绝");
        }
        // 忙线
        else if(TextUtils.equals(payload, "23")) {
            CommonUtil.toast(name + "繁忙中");
        }
        // 挂断
        else if(TextUtils.equals(payload, "21")) {
            CommonUtil.toast(name + "已挂断");
        }
        else {
            CommonUtil.toast(name + "不在线");
        }
        close();
        return false;
    }

    protected void doCallOut(String from, String payload) {
        if(isClosed) return;
        CommonUtil.toast(name + "已挂断");
        close();
    }

    /**
     * Statuses other than 0, 1 and -2 are ignored.
     */
    protected void doCallStatus(int status, String payload) {
        switch (status) {
            case 0:
                CommonUtil.toast("通话正在连接");
                break;
            case 1:
                CommonUtil.cancelToast();
                break;
            case -2:
                CommonUtil.toast("通话连接失败");
                break;
        }
    }

    protected void doRemoveRemoteStream(String from) {
        if(isClosed) return;
        CommonUtil.toast("对方已掉线");
    }

}
