/*
 * Popup image viewer shown over a WebCoreView. For any other handle, onLoad returns null and sets
 * nothing else. The image address and cache file come either from "head", an avatar on the CDN, or
 * from "src". A cached file is decoded at once; otherwise the file is downloaded in a task pushed
 * to TaskDispatcher. Both paths end in showBitmap, which replaces the status text with a zoom
 * view. The worker task and destroy share load, img and dst: destroy cancels the pending task, and
 * the task checks that flag before showing anything.
 */
package com.elleno.onetalk.view;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;
import com.elleno.view.ImageZoomView;
import com.elleno.view.WebCoreView;

import java.io.File;
import java.util.concurrent.Future;

/**
 * 放大缩小显示组件（弹窗）。
 */
public class AuxiZoomView implements AuxiPort,
        CoreFree, View.OnTouchListener, View.OnClickListener
{
    private WebCoreView core;
    private String src, entry;
    private ImageZoomView zoom;
    private TextView info;
    private Bitmap img;
    private File dst;
    private String head;
    /**
     * Future of the pending download. The task clears it when it finishes, and destroy cancels it
     * if it is still set.
     */
    private Future<?> load;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data)
    {
        View mark = null;
        core = handle instanceof WebCoreView ? (WebCoreView)handle : null;
        if (core != null) {
            entry = data.optString("entry");
            mark = core.getScaledLayout(R.layout.auxi_zoom_view_l);
            if (mark instanceof AuxiLayout) {
                ((AuxiLayout) mark).setAgency(this);
                core.setTintShadow(core.main.getResColor(android.R.color.black));
            }
            mark.setOnTouchListener(this);
            mark.findViewById(R.id.zoom_back).setOnClickListener(this);
            mark.findViewById(R.id.zoom_save).setOnClickListener(this);
            info = (TextView)mark.findViewById(R.id.zoom_text);
            head = data.optString("head");
            if (head != null) { // 头像特殊处理
                CoreInfo si = (CoreInfo)core.main.getSetting();
                // For example, the CDN address plus "/imgs/avatar/o/" plus the head value plus
                // ".png".
                src = String.format("%s/imgs/avatar/o/%s.png", si.getCdnUrl(), head);
                dst = si.getUserCacheDir(head, "head/o.png");
                // If the small avatar cache h.png is newer than the cached original o.png, o.png
                // is deleted, so the isFile check below fails and the original is downloaded
                // again.
                if (dst.exists()) {
                    // 有更新的头像时，删除原图缓存
                    File tmp = si.getUserCacheDir(head, "head/h.png");
                    if (tmp.exists() && tmp.lastModified() > dst.lastModified()) {
                        dst.delete();
                    }
                }
            } else {
                src = data.getString("src");
                dst = new File(CdnUploadTask.getCachePathSafe(core.main, src));
            }
            // A cached file is decoded right here, on the thread running onLoad.
            if (dst.isFile()) {
                img = AssistUtil.decodeBigBitmap(dst.getAbsolutePath());
                showBitmap();
            } else {
                download();
            }
        }
        return mark;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.zoom_back:
                if (entry != null) {
                    // For example, an entry of "close" evaluates "close()". The view does not
                    // close itself; closing is left to that script.
                    core.evalJavascript(entry+"()");
                }
                break;
            case R.id.zoom_save:
                if (img != null) {
                    // dst is saved as an image. For an avatar whose download failed, dst is the
                    // h.png fallback.
                    AuxiZoomPage.copy(core.main, dst, 0);
                }
                break;
        }
    }

    @Override
    public void destroy()
    {
        // 0 clears the black tint set in onLoad.
        core.setTintShadow(0);
        if (load != null) {
            // cancel(false) does not interrupt a write already in progress. The task checks
            // isCancelled afterwards and then skips decoding and display.
            load.cancel(false);
        }
        if (img != null) {
            if (zoom != null) {
                ViewGroup group = (ViewGroup)zoom.getParent();
                group.removeView(zoom);
                zoom = null;
            }
            img.recycle();
            img = null;
        }
    }

    private void download()
    {
        load = TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                // For an avatar, a time-stamp query and a no-cache header make the request bypass
                // cached copies, so a changed avatar is fetched fresh.
                if (!core.main.getMainHttp().writeTo(
                        head != null ? src + "?_=" + System.currentTimeMillis() : src,
                        null, null, head != null ? new String[] {"Cache-Control", "no-cache"} : null, dst))
                {
                    // If an avatar download fails, the small cached h.png is shown instead. If a
                    // src download fails, img stays null and showBitmap shows the failure text.
                    if (head != null && !load.isCancelled()) {
                        CoreInfo info = (CoreInfo)core.main.getSetting();
                        dst = info.getUserCacheDir(head, "head/h.png");
                        img = AssistUtil.decodeBigBitmap(dst.getAbsolutePath());
                    }
                }
                else if (!load.isCancelled()) {
                    img = AssistUtil.decodeBigBitmap(dst.getAbsolutePath());
                }
                if (!load.isCancelled()) {
                    showBitmap();
                }
                // Clearing load at the end means destroy no longer cancels a task that has already
                // finished.
                load = null;
            }
        });
    }

    private void showBitmap()
    {
        // Both the cached path in onLoad and the download task call this, and the view change
        // itself is handed to TaskDispatcher.postIfNot.
        TaskDispatcher.postIfNot(new Runnable() {
            @Override
            public void run() {
                if (img != null) {
                    ViewGroup group = (ViewGroup)info.getParent();
                    // The status text is removed and the zoom view takes its place at index 0.
                    group.removeView(info);
                    zoom = new ImageZoomView(core.main);
                    zoom.setImage(img);
                    group.addView(zoom, 0);
                } else {
                    info.setText("加载失败");
                }
            }
        });
    }
}
