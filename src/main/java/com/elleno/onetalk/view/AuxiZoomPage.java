/*
 * Full-page image viewer built from a JSON options object. "path" names the local image shown in a
 * zoomable view, "original" is the address of a larger version fetched on tap, "notSaved" hides
 * the save button, and "entry" adds a "more" button. Saving copies the file into the public
 * Pictures or Movies folder through the static copy, which AuxiZoomView also calls. The original
 * is fetched through a TaskSafeRef whose result callback swaps in the new bitmap and path. destroy
 * drops the activity reference, removes the zoom view and recycles the bitmap.
 */
package com.elleno.onetalk.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.ExternalFileHelper;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.CoreFree;
import com.elleno.view.ImageZoomView;

import java.io.File;
import java.util.Locale;

/**
 * 放大缩小显示组件（标准页面）。
 */
public class AuxiZoomPage implements AuxiPort,
        CoreFree, View.OnTouchListener, View.OnClickListener
{
    private CoreActivity main;
    private ImageZoomView zoomView;
    private TextView tipView, orgView;
    /**
     * original is the address of the full-size image. path is the local file currently shown, and
     * it is replaced once the original has downloaded.
     */
    private String original, path;
    private Bitmap bitmap;
    private String entry;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data)
    {
        CoreModal modal = new CoreModal(handle);
        main = modal.getMain();
        AuxiLayout view = (AuxiLayout)modal.getScaledLayout(R.layout.auxi_zoom_view);
        view.setAgency(this);
        view.setOnTouchListener(this);
        view.findViewById(R.id.zoom_back).setOnClickListener(this);
        View butView = view.findViewById(R.id.zoom_save);
        butView.setOnClickListener(this);
        tipView = (TextView)view.findViewById(R.id.zoom_text);
        orgView = (TextView)view.findViewById(R.id.zoom_original);
        // The branches below treat a null result as a missing key.
        original = data.optString("original");
        if (original != null) {
            long size = data.optLong("size");
            if (size > 0) {
                CharSequence text = orgView.getText();
                // The label keeps its own text and gets the size appended in parentheses,
                // formatted by toByteUnit.
                text = String.format(Locale.US, "%s(%s)", text, AssistUtil.toByteUnit(size));
                orgView.setText(text);
            }
            orgView.setOnClickListener(this);
            orgView.setVisibility(View.VISIBLE);
        } else if (data.optBoolean("notSaved")) {
            butView.setOnClickListener(null);
            butView.setVisibility(View.GONE);
        }
        path = data.optString("path");
        if (path != null) {
            show();
        }
        entry = data.optString("entry");
        if (entry != null) {
            // An entry of exactly "matisse" (it contains that word and is 7 characters long) gets
            // the watermark but no "more" button. A longer entry containing it gets both.
            if (entry.contains("matisse")) {
                WatermarkDrawable.setView(view, 1);
                if (entry.length() == 7) {
                    return view;
                }
            }
            butView = view.findViewById(R.id.zoom_more);
            butView.setVisibility(View.VISIBLE);
            butView.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consuming every touch keeps touches from reaching whatever lies beneath the page.
        return true;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.zoom_back:
                main.finish();
                break;
            case R.id.zoom_save:
                if (path != null) {
                    copy();
                }
                break;
            case R.id.zoom_more:
                // The entry is handed to the activity before it finishes.
                main.setFreePost(true, null, entry);
                main.finish();
                break;
            case R.id.zoom_original:
                download();
                break;
        }
    }

    @Override
    public void destroy() {
        main = null;
        if (zoomView != null) {
            // The view leaves its parent before the bitmap is recycled, so it can no longer try to
            // draw a recycled bitmap.
            ViewGroup root = (ViewGroup)zoomView.getParent();
            root.removeView(zoomView);
            zoomView = null;
        }
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    private void show()
    {
        // On a failed decode only the tip text appears and zoomView stays null.
        Bitmap bmp = AssistUtil.decodeBigBitmap(path);
        if (bmp == null) {
            tipView.setText("加载失败");
            tipView.setVisibility(View.VISIBLE);
        } else {
            ViewGroup root = (ViewGroup)tipView.getParent();
            bitmap = bmp;
            zoomView = new ImageZoomView(main);
            zoomView.setImage(bitmap);
            // Index 0 places the zoom view first among the root's children, below the buttons and
            // labels.
            root.addView(zoomView, 0);
        }
    }

    /**
     * isVideo equal to 1 selects Movies and the VID prefix; any other value is treated as an
     * image.
     */
    public static void copy(CoreActivity main, File path, int isVideo) {
        File root = Environment.getExternalStoragePublicDirectory(isVideo == 1
                ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES
        );
        String name = path.getName();
        // Only the extension of the source name is kept, so "a.b.png" becomes ".png". A name
        // without a dot gets ".mp4" or ".jpg".
        int idx = name.lastIndexOf('.');
        if (idx != -1) {
            name = name.substring(idx);
        } else {
            if (isVideo == 1)  {
                name = ".mp4";
            } else {
                name = ".jpg";
            }
        }
        File dst;
        // The name is the prefix, then the current time as yyyyMMdd_HHmmss, then the extension,
        // for example IMG_yyyyMMdd_HHmmss.jpg. %< reuses the same time argument for every field.
        dst = new File(String.format("%s/%s_%tY%<tm%<td_%<tH%<tM%<tS%s", root.getAbsolutePath(),
                isVideo == 1 ? "VID" : "IMG", System.currentTimeMillis(), name));
        boolean suc;
        // On API level 29 exactly, with both AppUtil values set, the file goes through
        // ExternalFileHelper, and success means a non-null result. In that branch dst supplies
        // only the display name.
        if (AppUtil.externalPath != null && AppUtil.uriOfPublic != null && Build.VERSION.SDK_INT == 29) {
            if (isVideo == 1) {
                suc = ExternalFileHelper.createMovie(main, dst.getName(), path) != null;
            } else {
                suc = ExternalFileHelper.createPicture(main, dst.getName(), path) != null;
            }
        } else {
            suc = DataUtil.copyFile(path, dst);
        }
        if (suc) {
            // noinspection all
            Uri uri = Uri.fromFile(dst);
            // The broadcast asks the media scanner to index the new file so galleries list it.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            main.sendBroadcast(intent);
            CommonUtil.toast((isVideo == 1 ? "视频" : "图片") + "已保存到：" + dst.getAbsolutePath());
        } else {
            CommonUtil.toast((isVideo == 1 ? "视频" : "图片") + "保存失败");
        }
    }
    /**
     * The page's own file is always saved as an image.
     */
    private void copy()
    {
        File src = new File(path);
        if (!src.exists()) {
            CommonUtil.toast("图片无法找到");
        } else {
            copy(main, src, 0);
        }
    }

    private void download()
    {
        orgView.setText("下载中");
        // Clearing the listener stops repeated taps from starting another download while one is
        // running.
        orgView.setOnClickListener(null);
        // The TaskSafeRef calls onStartDownload with the original address and passes the File in
        // the returned array to onCompleteDownload. Both methods are found by name, which is why
        // they are public and marked unused.
        TaskSafeRef safeRef = new TaskSafeRef(this, "onStartDownload",
                new Class[]{String.class}, new Object[]{original},
                "onCompleteDownload", new Class[]{File.class}
        );
        TaskDispatcher.push(safeRef);
    }

    @SuppressWarnings({"unused"})
    public Object[] onStartDownload(String url)
    {
        File down = CdnDownloadTask.download(main, url);
        // A null main means destroy has already run, so null is returned instead of a result.
        if (main == null) return null;
        return new Object[]{down};
    }

    @SuppressWarnings({"unused"})
    public void onCompleteDownload(File down)
    {
        // After a failure the label stays without a listener, so the download cannot be retried
        // from this page.
        if (down == null) {
            orgView.setText("下载失败");
            return;
        }
        Bitmap bmp = AssistUtil.decodeBigBitmap(down.getAbsolutePath());
        if (bmp == null) {
            orgView.setText("加载失败");
            return;
        }
        orgView.setVisibility(View.GONE);
        ViewGroup root = (ViewGroup)orgView.getParent();
        // The old view is removed and its bitmap recycled before the new one takes its place.
        if (zoomView != null) {
            root.removeView(zoomView);
            zoomView = null;
            bitmap.recycle();
            bitmap = null;
        }
        // path now points at the downloaded file, so a later save copies the original.
        path = down.getAbsolutePath();
        bitmap = bmp;
        zoomView = new ImageZoomView(main);
        zoomView.setImage(bitmap);
        root.addView(zoomView, 0);
    }
}
