/*
 * Web view that handles a page's request to show a custom full-screen view, such as a playing
 * video. onShowCustomView and onHideCustomView, the latter also reached by the Back key while
 * covered, only record a message code and the custom view through openTask, which posts this
 * Runnable. run then does the layout work: 201 attaches the view over the top parent in landscape
 * full screen; 202 detaches it, restores portrait and tells the page the view is hidden.
 */
package com.elleno.onetalk.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.elleno.util.AjwxTask;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.EasyCustomView;
import com.elleno.view.WebQuickView;

public class AuxiNewsView extends WebQuickView implements Runnable {

    /**
     * The EasyCustomView being shown. It stays set from 201 until run handles 202, so
     * onHideCustomView can pass it back.
     */
    private Object extra;
    /**
     * Code read by run: 201 shows the view, 202 hides it. openTask overwrites this and extra, so
     * run acts on the latest call.
     */
    private int msg;
    /**
     * True from the moment a custom view is accepted until it is hidden; a second request while it
     * is set is refused.
     */
    private boolean hasCover;

    public AuxiNewsView(Context context) {
        super(context);
    }

    private void setFullScreen(boolean full) {
        // true gives landscape with FLAG_FULLSCREEN set, false gives portrait with it cleared. The
        // attributes must be written back for the flag change to apply.
        main.setRequestedOrientation(full ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        WindowManager.LayoutParams attrs = main.getWindow().getAttributes();
        if (full) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }else{
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        main.getWindow().setAttributes(attrs);
    }


    public boolean onShowCustomView(EasyCustomView customView) {
        if (!hasCover && main.baseLayout != null) {
            customView.view.setBackgroundColor(Color.BLACK);
            hasCover = true;
            this.openTask(201,customView,null);
        }else{
            // A refused request is closed at once through its callback, so the page does not wait
            // for a view that never appears.
            customView.callback.onCustomViewHidden();
        }
        return true;
    }
    public boolean onHideCustomView() {
        if (hasCover) {
            hasCover = false;
            if (main.baseLayout != null && extra != null) {
                this.openTask(202,extra,null);
            }
        }
        return true;
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && hasCover) {
            return onHideCustomView();
        }
        return super.onKeyUp(keyCode,event);
    }

    public boolean openTask(int msg, Object extra, AjwxTask complete) {
        this.msg = msg;
        this.extra = extra;
        TaskDispatcher.post(this);
        return true;
    }
    public void run() {
        switch (msg) {
            case 201:
                main.baseLayout.getTopParent().addView(
                        ((EasyCustomView)extra).view, new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                main.baseLayout.setTintEnabled(false);
                setFullScreen(true); break;
            case 202:
                main.baseLayout.getTopParent().removeView(((EasyCustomView)extra).view);
                main.baseLayout.setTintEnabled(true);
                setFullScreen(false);
                ((EasyCustomView)extra).callback.onCustomViewHidden();
                extra = null; break;
        }
    }
}
