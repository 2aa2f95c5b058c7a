/*
 * Links the Matisse picker to a TaskActivity so that chosen or previewed chat media comes back as
 * a message posted to the front layout under MSG_CHAT_MATISSE. open installs a new ChatMatisse as
 * the activity's task port before building the picker, so the activity can later route the result
 * to response or drop it through cancel. Both of those paths reset Matisse and post to the same
 * key, and null means nothing was picked. matisse starts a normal pick and preview opens the
 * picker on one chat image; both do nothing when the activity is not a TaskActivity.
 */
package com.elleno.onetalk.gallery;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.TaskActivity;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.TaskPort;
import com.elleno.social.CommonUtil;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.R;
import com.zhihu.matisse.SelectionCreator;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class ChatMatisse implements TaskPort {
    public static final int REQUEST_CHAT_MATISSE = 0x0f5;
    public static final String MSG_CHAT_MATISSE = "chat_matisse";

    private TaskActivity main;

    private ChatMatisse(TaskActivity main) {
        this.main = main;
    }

    /**
     * Returns null when main is not a TaskActivity, and callers then start nothing. The port is
     * set before forResult or forPreview runs, so a failed launch has to clear it again. capture
     * only sets justPreview, and both callers pass true.
     */
    private static SelectionCreator open(CoreActivity main, int maxSelected, String chatId, boolean capture) {
        SelectionCreator sc = null;
        if(main instanceof TaskActivity) {
            TaskActivity tMain = (TaskActivity) main;
            tMain.setTaskPort(new ChatMatisse(tMain));

            sc = Matisse.from(main)
                    .choose(MimeType.ofAll(), false)
                    .theme(R.style.Matisse_Dracula)
                    .countable(true)
                    .maxSelectable(maxSelected)
                    .gridExpectedSize(main.getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    .thumbnailScale(0.85f)
                    .albumFactory(new ChatAlbumFactory(chatId))
                    .justPreview(capture);
        }
        return sc;
    }

    @SuppressWarnings({"unused", "UnusedReturnValue"})
    public static void matisse(CoreActivity main, int maxSelected, String chatId) {
        SelectionCreator sc = open(main, maxSelected, chatId, true);
        if(sc != null) {
            try {
                sc.forResult(REQUEST_CHAT_MATISSE);
            } catch (Exception ex) {
                CommonUtil.toast(com.elleno.onetalk.app.ydyj.R.string.error_opening);
                TaskActivity tMain = (TaskActivity) main;
                tMain.getTaskPort().cancel();
                tMain.setTaskPort(null);
                tMain.log.d("open matisse error", ex);
            }
        }
    }

    @SuppressWarnings({"unused", "UnusedReturnValue"})
    public static void preview(CoreActivity main, int maxSelected, String chatId, String url, String small, long size) {
        String path;
        // Without a small version the preview shows the full cached file. With one, the cached
        // small file carries the size, the URL and the full cache path as a query, so size 2048
        // and url u give "<small cache>?size=2048&url=u&src=<cache of u>".
        if(small == null) {
            path = new File(CdnUploadTask.getCachePath(main, url)).getAbsolutePath();
        } else {
            File fp = new File(CdnUploadTask.getCachePath(main, small));
            path = String.format(Locale.getDefault(),
                    "%s?size=%d&url=%s&src=%s",
                    fp.getAbsoluteFile(), size, url, CdnUploadTask.getCachePath(main, url));
        }
        SelectionCreator sc = open(main, maxSelected, chatId, true);
        if(sc != null) {
            // The preview opens on a single item, typed as JPEG, inside a synthetic "All" album.
            Album album = new Album(Album.ALBUM_ID_ALL, "All", "", 0);
            Item item = new Item("file://" + path, MimeType.JPEG.toString(), 0, 0);
            try {
                sc.forPreview(REQUEST_CHAT_MATISSE, album, item);
            } catch (Exception ex) {
                CommonUtil.toast(com.elleno.onetalk.app.ydyj.R.string.error_opening);
                TaskActivity tMain = (TaskActivity) main;
                tMain.getTaskPort().cancel();
                tMain.setTaskPort(null);
                tMain.log.d("open matisse error", ex);
            }
        }
    }

    @Override
    public void cancel() {
        // Runs when the pick is abandoned: Matisse state is reset and null is posted, which is the
        // same signal as a pick that response receives without RESULT_OK.
        Matisse.reset();
        main.baseLayout.postToFront(null, MSG_CHAT_MATISSE);
    }

    @Override
    public void response(int requestCode, int resultCode, Intent data) {
        // Cleared first so that a later request gets a fresh port; requestCode is not checked, so
        // any result delivered here ends this pick.
        main.setTaskPort(null);
        String res = null;
        if (resultCode == Activity.RESULT_OK) {
            List<String> list = Matisse.obtainPathResult(data);
            if (list != null && list.size() > 0) {
                StringBuilder buf = new StringBuilder();
                for (int i = 0; i < list.size(); i++) {
                    // Paths are joined with a tab, so ["/a.jpg", "/b.mp4"] becomes "/a.jpg", a
                    // tab, "/b.mp4". An empty or missing list, or any result other than RESULT_OK,
                    // posts null.
                    if (i > 0) buf.append("\t");
                    buf.append(list.get(i));
                }
                res = buf.toString();
            }
        }

        Matisse.reset();
        main.baseLayout.postToFront(res, MSG_CHAT_MATISSE);
    }
}
