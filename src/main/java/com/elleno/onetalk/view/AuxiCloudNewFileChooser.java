/*
 * Shows a small overlay with file, folder and cancel choices over a host FixCoreView. layout asks
 * the framework to open it with entry "cloud_new_file", and onLoad reads that entry, tints the
 * shadow and registers a back handler. Picking file or folder closes the overlay, then sends "0"
 * or "1" to the host under the entry key.
 */
package com.elleno.onetalk.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.ButtonColor;
import com.elleno.view.CoreFree;

public class AuxiCloudNewFileChooser implements AuxiPort, AuxiPost, CoreFree, View.OnTouchListener, View.OnClickListener {
    private FixCoreView core;
    private String entry;

    public View onLoad(Object host, int width, int height, JsonModal data) {
        AuxiLayout view = null;
        // Any host that is not a FixCoreView yields a null view and no setup.
        this.core = host instanceof FixCoreView ? (FixCoreView) host : null;
        if (this.core != null) {
            this.entry = data.getString("entry");
            this.core.setTintShadow(core.main.getResColor(R.color.alert_shadow));
            // The back key comes back as the "back" message, which closes the overlay.
            this.core.pushBack(this, null, "back");
            view = (AuxiLayout) core.getScaledLayout(R.layout.auxi_cloud_new_file_chooser);
            view.setAgency(this);
            view.setOnTouchListener(this);
            this.initView(view);
        }
        return view;
    }

    private void initView(View v) {
        TextView tvFile = (TextView) v.findViewById(R.id.tv_file);
        TextView tvFoler = (TextView) v.findViewById(R.id.tv_folder);
        TextView tvCancel = (TextView) v.findViewById(R.id.tv_cancel);
        tvFile.setOnClickListener(this);
        tvFoler.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(tvFile, new ButtonColor());
        AppUtil.setBackgroundDrawable(tvFoler, new ButtonColor());
        AppUtil.setBackgroundDrawable(tvCancel, new ButtonColor());
    }

    /**
     * Removes the shadow tint set in onLoad.
     */
    public void destroy() {
        this.core.setTintShadow(0);
    }

    public static void layout(FixCoreView master) {
        JsonModal data = new JsonModal(false);
        data.put("type", "$t");
        data.put("entry", "cloud_new_file");
        data.put("key", AuxiCloudNewFileChooser.class.getSimpleName());
        AjwxUtil.runAjwxTask(master, "fix.layout", data, null);
    }

    /**
     * Consumes every touch so taps do not reach the views underneath.
     */
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.tv_file:
                cancel();
                // Closes first, then tells the host which choice was made.
                core.onMessage(null, "0", entry);
                break;
            case R.id.tv_folder:
                cancel();
                core.onMessage(null, "1", entry);
                break;
            case R.id.tv_cancel:
                cancel();
        }

    }

    public void onMessage(View sender, String param, String key) {
        if ("back".equals(key)) {
            this.cancel();
        }

    }

    /**
     * popBack undoes the back handler pushed in onLoad.
     */
    private void cancel() {
        FixUtil.closeTop(this.core);
        this.core.popBack();
    }
}
