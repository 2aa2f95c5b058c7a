/*
 * Lets a page pick files, either through the system file chooser (request 241) or the Charles
 * picker, and returns the outcome through baseLayout.postToFront. Each launch registers a new
 * instance as the activity's TaskPort; response removes it and posts the result, while cancel
 * posts null. The label is "file_charles" for Charles and "file_chooser" otherwise, so the page
 * can tell the two apart.
 */
package com.elleno.onetalk.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.elleno.app.CoreActivity;
import com.elleno.charles.Charles;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.app.ydyj.TaskActivity;
import com.elleno.social.CommonUtil;
import com.elleno.util.AppUtil;

import java.io.File;
import java.util.List;

/**
 * @desc 聊天文件选择器
 */
@SuppressWarnings({"unused"})
public class ChatFileChooser implements TaskPort {
    // Has the same value as ChatGallery.REQUEST_MATISSE; response reads requestCode, and the code
    // field only chooses the label.
    public static final int REQUEST_CHARLES = 244;
    public static final String MSG_FILE_CHARLES = "file_charles";
    public static final String MSG_FILE_CHOOSER = "file_chooser";

    // 0 for the system chooser, REQUEST_CHARLES for Charles.
    private int code;
    private TaskActivity main;

    private ChatFileChooser(TaskActivity main, int code) {
        this.main = main;
        this.code = code;
    }

    // Activities that are not a TaskActivity are ignored silently, since only they can route
    // results to a TaskPort.
    public static void launch(CoreActivity main) {
        if (!(main instanceof TaskActivity)) return;
        TaskActivity act = (TaskActivity) main;
        ChatFileChooser chooser = new ChatFileChooser(act, 0);
        act.setTaskPort(chooser);
        // If the chooser cannot open, the port is removed and cancel posts null, so the page is
        // not left waiting.
        try {
            AppUtil.openFileChooser(main, 241);
        } catch (Exception e) {
            CommonUtil.toast(R.string.error_opening);
            act.setTaskPort(null);
            chooser.cancel();
        }
    }

    public static void charles(CoreActivity main, int limit, Uri uri) {
        if (!(main instanceof TaskActivity)) return;
        // With externalPath set and no start URI given, Charles opens at the work directory.
        if (AppUtil.externalPath != null && uri == null) {
            uri = Uri.fromFile(new File(AssistUtil.getWorkPath(main, "")));
        }
        TaskActivity act = (TaskActivity) main;
        ChatFileChooser chooser = new ChatFileChooser(act, REQUEST_CHARLES);
        act.setTaskPort(chooser);
        try {
            Charles.from(main).choose()
                    .maxSelectable(limit).progressRate(true)
                    .forResult(REQUEST_CHARLES, uri);
        } catch (Exception e) {
            CommonUtil.toast(R.string.error_opening);
            act.setTaskPort(null);
            chooser.cancel();
            act.log.d("open charles error", e);
        }
    }

    public void cancel() {
        String label = (this.code == REQUEST_CHARLES ? MSG_FILE_CHARLES : MSG_FILE_CHOOSER);
        main.baseLayout.postToFront(null, label);
    }

    // The port is removed first, so a later activity result does not reach this finished chooser.
    public void response(int requestCode, int resultCode, Intent data) {
        this.main.setTaskPort(null);
        String result = null;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CHARLES) {
                List<String> list = Charles.obtainPathResult(data);
                Uri uri = Charles.obtainLastUri(data);
                StringBuilder buf = new StringBuilder();
                // With last URI U and picked paths a and b the result is "U\ta\tb"; with no URI it
                // is "/\ta\tb", and with no paths just the URI or "/".
                if (uri != null) {
                    buf.append(uri);
                } else buf.append("/");
                if (list != null && list.size() > 0) {
                    // When externalPath is set, each non-file URI is copied and its copy replaces
                    // the path at the same index, so the URI and path lists must line up; a null
                    // copy keeps the old path.
                    if (AppUtil.externalPath != null) {
                        List<Uri> uris = Charles.obtainResult(data);
                        for (int i = 0; i < uris.size(); i++) {
                            if ("file".equalsIgnoreCase(uris.get(i).getScheme())) continue;
                            String path = AppUtil.copyUriData(this.main, uris.get(i), list.get(i));
                            if (path != null) list.set(i, path);
                        }
                    }
                    for (int i = 0; i < list.size(); i++) {
                        buf.append("\t");
                        buf.append(list.get(i));
                    }
                }
                result = buf.toString();
            } else if (data != null && data.getData() != null) {
                result = AppUtil.getAbsolutePath(this.main, data.getData());
            }
        }
        String label = (this.code == REQUEST_CHARLES ? MSG_FILE_CHARLES : MSG_FILE_CHOOSER);
        main.baseLayout.postToFront(result, label);
    }
}
