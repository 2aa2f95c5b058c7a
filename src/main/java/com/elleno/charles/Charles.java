/*
 * Opens the system document picker through a fluent builder and reads its result back. from wraps
 * an activity, and choose returns a SelectionCreator whose forResult fires an ACTION_OPEN_DOCUMENT
 * intent and records the limit in the static maxSelectable. The static obtain methods, called
 * later with the result intent, trim to that recorded limit. Because the limit is static, it is
 * whatever the most recent forResult set, across all instances.
 */
package com.elleno.charles;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件选择
 *
 * Charles.from(activity).choose().maxSelectable(n).forResult(code, startUri) 打开系统的文件选择器；
 * 结果在 onActivityResult 里用 obtainResult / obtainPathResult / obtainLastUri 读取，
 * 超过 maxSelectable 的选择被截掉。
 */
public class Charles {
    public static final String EXTRA_MAX_SELECTABLE = "charles.max_selectable";
    public static final String EXTRA_PROGRESS_RATE = "charles.progress_rate";

    /**
     * Shared by all pickers; it starts at 1, so results read before any forResult keep at most one
     * item.
     */
    private static int maxSelectable = 1;

    private final Activity activity;

    private Charles(Activity activity) {
        this.activity = activity;
    }

    public static Charles from(Activity activity) {
        return new Charles(activity);
    }

    public SelectionCreator choose() {
        return new SelectionCreator(this);
    }

    public static class SelectionCreator {
        private final Charles charles;
        private int max = 1;
        private boolean progressRate;

        SelectionCreator(Charles charles) {
            this.charles = charles;
        }

        public SelectionCreator maxSelectable(int max) {
            // Values below 1 clamp to 1, so maxSelectable(0) still allows one pick.
            this.max = max < 1 ? 1 : max;
            return this;
        }

        public SelectionCreator progressRate(boolean progressRate) {
            this.progressRate = progressRate;
            return this;
        }

        public void forResult(int requestCode, Uri start) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // Multiple selection is offered only when more than one item may be kept; nothing here
            // stops the picker returning more, so obtainResult trims to the limit.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, max > 1);
            intent.putExtra(EXTRA_MAX_SELECTABLE, max);
            intent.putExtra(EXTRA_PROGRESS_RATE, progressRate);
            // EXTRA_INITIAL_URI exists only from API 26; older systems open at the picker's
            // default location.
            if (start != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, start);
            }
            // Recorded before launching so that obtainResult, called from onActivityResult, can
            // trim against it.
            maxSelectable = max;
            charles.activity.startActivityForResult(intent, requestCode);
        }
    }

    /** 选中的 Uri 列表（至多 maxSelectable 个） */
    public static List<Uri> obtainResult(Intent data) {
        List<Uri> list = new ArrayList<>();
        if (data == null) return list;
        // Multiple picks arrive as ClipData and a single pick only in getData, so ClipData is
        // checked first; items without a Uri are skipped.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) list.add(uri);
            }
        } else if (data.getData() != null) {
            list.add(data.getData());
        }
        while (list.size() > maxSelectable) list.remove(list.size() - 1);
        return list;
    }

    /** 选中项的路径：file 地址取文件路径，其他地址取地址文本 */
    public static List<String> obtainPathResult(Intent data) {
        List<String> paths = new ArrayList<>();
        for (Uri uri : obtainResult(data)) {
            // Other schemes, such as content, are returned as the whole Uri text.
            paths.add("file".equalsIgnoreCase(uri.getScheme()) ? uri.getPath() : uri.toString());
        }
        return paths;
    }

    /** 最后所在的目录：第一个 file 选中项的上级目录，没有时为 null */
    public static Uri obtainLastUri(Intent data) {
        List<Uri> list = obtainResult(data);
        // Only the first Uri counts: a non-file first item gives null even when later items are
        // files.
        if (!list.isEmpty() && "file".equalsIgnoreCase(list.get(0).getScheme())) {
            File parent = new File(list.get(0).getPath()).getParentFile();
            if (parent != null) return Uri.fromFile(parent);
        }
        return null;
    }
}
