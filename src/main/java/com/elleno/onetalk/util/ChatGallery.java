/*
 * Lets a page pick images or videos, either through the system gallery or Matisse, and returns the
 * outcome through postToFront under the "gallery" label. Each launch registers a new instance as
 * the activity's TaskPort, which response removes. Matisse results are joined into one
 * tab-separated string of paths. A path is copied to a local file when externalPath is set. Paths
 * are compressed with Biscuit unless the user chose originals. Matisse is reset after every
 * response or cancel from a Matisse instance.
 */
package com.elleno.onetalk.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.seek.biscuit.Biscuit;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.app.ydyj.TaskActivity;
import com.elleno.onetalk.gallery.MatisseEditor;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.util.List;

/**
 * @desc 聊天图片选择器
 */
@SuppressWarnings({"unused"})
public class ChatGallery implements TaskPort {
    public static final int REQUEST_MATISSE = 244;
    public static final String MSG_GALLERY = "gallery";

    // 0 for the system gallery, REQUEST_MATISSE for Matisse; it decides whether Matisse is reset.
    private int code;
    private TaskActivity main;

    private ChatGallery(TaskActivity main, int code) {
        this.main = main;
        this.code = code;
    }

    public static void launch(CoreActivity main) {
        if (!(main instanceof TaskActivity)) return;
        TaskActivity act = (TaskActivity) main;
        ChatGallery gallery = new ChatGallery(act, 0);
        act.setTaskPort(gallery);
        try {
            // If the gallery cannot open, the port is removed and cancel posts null, so the page
            // is not left waiting.
            AppUtil.openGallery(main, CropTaskPort.REQUEST_GALLERY);
        } catch (Exception e) {
            CommonUtil.toast(R.string.error_opening);
            act.setTaskPort(null);
            gallery.cancel();
        }
    }

    // With video true any media type can be picked, otherwise only images. Numbered selection
    // shows only when limit is above 1, and supportPath is on only when externalPath is null.
    public static void matisse(CoreActivity main, int limit, boolean video, boolean origin) {
        if (!(main instanceof TaskActivity)) return;
        TaskActivity act = (TaskActivity) main;
        ChatGallery gallery = new ChatGallery(act, REQUEST_MATISSE);
        act.setTaskPort(gallery);
        try {
            Matisse.from(main).choose(video ? MimeType.ofAll() : MimeType.ofImage(), false)
                    .theme(com.zhihu.matisse.R.style.Matisse_Dracula).countable(limit > 1)
                    .maxSelectable(limit).originalEnable(origin)
                    .gridExpectedSize(main.getResources().getDimensionPixelSize(com.zhihu.matisse.R.dimen.grid_expected_size))
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    .thumbnailScale(0.85f)
                    .albumEditor(new MatisseEditor())
                    .supportPath(AppUtil.externalPath == null).forResult(REQUEST_MATISSE);
        } catch (Exception e) {
            CommonUtil.toast(R.string.error_opening);
            act.setTaskPort(null);
            gallery.cancel();
            act.log.d("open matisse error", e);
        }
    }

    // Defaults origin to true.
    public static void matisse(CoreActivity main, int limit, boolean video) {
        matisse(main, limit, video, true);
    }

    // Defaults both video and origin to true.
    public static void matisse(CoreActivity main, int limit) {
        matisse(main, limit, true, true);
    }

    public void cancel() {
        if (this.code == REQUEST_MATISSE) {
            Matisse.reset();
        }
        main.baseLayout.postToFront(null, MSG_GALLERY);
    }

    // The port is removed first, so a later activity result does not reach this finished picker.
    public void response(int requestCode, int resultCode, Intent data) {
        this.main.setTaskPort(null);
        String result = null;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_MATISSE) {
                List<String> list = Matisse.obtainPathResult(data);
                // An empty or null path list leaves the result null.
                if (list != null && list.size() > 0) {
                    // Non-file URIs are copied and their copies replace the paths at the same
                    // index, so both lists must line up; a null copy keeps the old path.
                    if (AppUtil.externalPath != null) {
                        List<Uri> uris = Matisse.obtainResult(data);
                        for (int i = 0; i < uris.size(); i++) {
                            if ("file".equalsIgnoreCase(uris.get(i).getScheme())) continue;
                            String path = AppUtil.copyUriData(this.main, uris.get(i), list.get(i));
                            if (path != null) list.set(i, path);
                        }
                    }
                    // Compression runs only when the user did not choose originals, and it
                    // finishes before the paths are joined.
                    if (!Matisse.obtainOriginalState(data)) {
                        Biscuit.clearCache(main, 8);
                        Biscuit.with(main).path(list).build().syncCompress(list);
                    }
                    // Paths a, b and c give "a\tb\tc", with no leading separator.
                    StringBuilder buf = new StringBuilder();
                    for (int i = 0; i < list.size(); i++) {
                        if (i > 0) buf.append("\t");
                        buf.append(list.get(i));
                    }
                    result = buf.toString();
                }
            } else if (data != null && data.getData() != null) {
                Uri uri = data.getData();
                result = AppUtil.getMediaPath(this.main, uri);
            }
        }
        // Reset runs for any result code, including a cancelled pick.
        if (this.code == REQUEST_MATISSE) {
            Matisse.reset();
        }
        main.baseLayout.postToFront(result, MSG_GALLERY);
    }
}
