/*
 * Lists a chat's file and image messages, with the oldest at the top, and loads older pages when
 * the user pulls down. onLoad needs the shared "chat_adapter" to exist. The "loaded" message then
 * creates the pull-down handler, computes the page size and loads the first page. "pull_wait"
 * loads older pages, using lastModified as a cursor and isLock as a guard. A click opens a cached
 * copy at CdnUploadTask.getCachePath, or queues a CdnDownloadTask. onImageClick builds the
 * download's extra string in the same tab-separated form that the "cdn_download" branch parses
 * back.
 */
package com.elleno.onetalk.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixPullDown;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.chat.ChatFileBrowserAdapter;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.social.chat.ChatUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AuxiChatFileBrowserPage implements AuxiPost, AuxiPort,
        CoreFree, ChatFileBrowserAdapter.Callbacks {
    private int mPageSize;
    /**
     * True while the last fetch returned a full page, so older entries may still exist.
     */
    private boolean hasBefore = true;
    /**
     * Message types passed to every ChatUtil.list call.
     */
    private int[] types = {2, 1};
    /**
     * Paging cursor: the "modified" value of the last entry of the previous page. It is zero
     * before the first fetch.
     */
    private long lastModified; // 最后更新时间
    /**
     * Set when a pull starts a load and cleared at the end of updateList. A pull that arrives
     * while it is set only reports status 2.
     */
    private boolean isLock;
    /**
     * Makes only the first page that has entries scroll the list to its bottom.
     */
    private boolean isFirst = true;

    private FixCoreView core;
    private CoreActivity main;
    private ChatAdapter mChatAdapter;
    private FixPullDown mPullDown;
    private ChatFileBrowserAdapter mBrowserAdapter;
    private RecyclerView mRvSearch;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        AuxiModal modal = new AuxiModal(handle);
        this.main = modal.getMain();

        this.mChatAdapter = (ChatAdapter) main.getShared("chat_adapter", true);
        // Without a shared chat adapter there is nothing to list, so no view is returned.
        if(mChatAdapter == null) return null;

        core = new FixCoreView(this.main);
        core.parent = modal.getParent();
        core.getScaledLayout(R.layout.auxi_list_page, core, true);
        core.setAgency(this);
        core.setQuickGestureMode(1);

        WatermarkDrawable.setView(core);

        initView();

        return core;
    }

    private void initView() {
        mRvSearch = (RecyclerView) core.findViewById(R.id.rv_list);
        mRvSearch.setHasFixedSize(true);
        mRvSearch.setLayoutManager(new LinearLayoutManager(this.main));
        mRvSearch.addItemDecoration(new ItemDividerDecoration(main, LinearLayoutManager.VERTICAL));
        mBrowserAdapter = new ChatFileBrowserAdapter(this);
        mRvSearch.setAdapter(mBrowserAdapter);
    }

    @Override
    public void destroy() {
        if (mPullDown != null) {
            mPullDown.destroy();
        }
        main = null;
    }

    @Override
    public void onMessage(View view, String data, String target) {
        if (TextUtils.equals(target, "loaded")) {
            mPullDown = new FixPullDown();
            mPullDown.onLoad(core);
            core.setPullDownEvent(mPullDown);

            // 设置分页数量
            mPageSize = (int) Math.ceil(core.getHeight() / (float) main.getResources()
                    .getDimensionPixelOffset(R.dimen.page_content_cell_height) / 2);
            // The page size above is half the number of cell rows that fit, rounded up. A height
            // of 1000 px with 120 px cells gives ceil(8.33 / 2) = 5. updateList needs both that
            // size and mPullDown, so it must run after them.
            updateList();
        } else if (TextUtils.equals(target, "pull_wait")) { // 加载更多
            if (isLock) {
                mPullDown.setStatus(2, 0);
            } else if (hasBefore) {
                isLock = true;
                updateList();
            } else {
                mPullDown.setStatus(1, 0);
            }
        }else if (TextUtils.equals(target, "cdn_download")) {
            // An empty payload is treated as a failed download.
            if(TextUtils.isEmpty(data)) {
                core.showTextToast("文件下载失败");
                return;
            }
            // The payload is a path, optionally followed by tab-separated fields. A first field of
            // 1 opens an image. For example, "path\t1\tURL\t2048" opens the image with that full
            // URL and a size of 2048.
            int idx = data.indexOf("\t");
            if(idx != -1) {
                String[] sa = data.substring(idx + 1).split("\t");
                data = data.substring(0, idx);

                switch (Integer.parseInt(sa[0])) {
                    case 1:
                        if (sa.length > 1) {
                            FixUtil.openImage(core, data, sa[1], Long.parseLong(sa[2]), "matisse");
                        } else {
                            FixUtil.openImage(core, data, null, 0L, "matisse");
                        }
                        return;
                }
            }
            // A payload with no tag, or with a type other than 1, is opened as a general file.
            openFile(data);
        }
    }

    private void updateList() {
        // Asks for up to mPageSize entries older than the cursor.
        JsonModal modal = ChatUtil.list(mChatAdapter.getUid(), mChatAdapter.getChatId(), lastModified, types, mPageSize);
        int size = modal.length();

        // A short page ends paging. With a page size of 5 and 3 entries returned, hasBefore
        // becomes false and later pulls only report status 1.
        hasBefore = (size >= mPageSize);
        if (size > 0) { // 更新时间
            // The cursor comes from entry size - 1 before the loop reverses the order.
            modal.ofModal(size - 1);
            this.lastModified = modal.getLong("modified");
            modal.pop();

            List<ChatInfo> list = new ArrayList<>();
            // Walks backwards, so server entry size - 1 becomes the first row of the batch.
            // addListToStart then puts the whole batch above the rows already shown.
            for(int i = size - 1; i >= 0; i--) {
                modal.ofModal(i);
                list.add(modal.toClass(ChatInfo.class));
                modal.pop();
            }

            mBrowserAdapter.addListToStart(list);

            if(isFirst) {
                isFirst = false;
                mRvSearch.scrollToPosition(mBrowserAdapter.getItemCount() - 1);
            }
        }

        // Runs even when nothing came back, so the pull-down always gets the count and the lock is
        // always released.
        mPullDown.setStatus(1, size);
        isLock = false;
    }

    /**
     * Returns true whenever the file exists, even if no app could open it and only a toast was
     * shown. Callers therefore start a download only for files that are missing. The MIME type is
     * guessed from the file name alone.
     */
    private boolean openFile(String path) {
        boolean accepted = false;
        File file = new File(path);
        if(file.exists()) {
            accepted = true;
            try {
                String url = "file://" + file.getAbsolutePath();
                String type = URLConnection.guessContentTypeFromName(file.getName());
                AppUtil.openBrowser(this.main, url, type);
            } catch (Exception e) {
                core.showTextToast("找不到打开此文件的应用");
            }
        }
        return accepted;
    }

    @Override
    public void onFileClick(String url) {
        if(!openFile(CdnUploadTask.getCachePath(this.main,
                url))) { // 文件不存在
            // The file is not cached, so it is queued for download with no extra tag.
            TaskDispatcher.push(new CdnDownloadTask(this.main, url));
            core.showTextToast("文件正在下载");
        }
    }

    @Override
    public void onImageClick(String url, String small, long size) {
        // Checks in order: the full image in cache opens at once; a cached thumbnail opens along
        // with the full URL and size; otherwise a download is queued.
        File file = new File(CdnUploadTask.getCachePath(this.main, url));
        if(file.exists()) {
            FixUtil.openImage(core, file.getAbsolutePath(),
                    null, 0, "matisse");
            return;
        }
        String extra = null;
        if(small != null) {
            file = new File(CdnUploadTask.getCachePath(this.main, small));
            if(file.exists()) {
                FixUtil.openImage(core, file.getAbsolutePath(),
                        url, size, "matisse");
                return;
            }
            // When a thumbnail exists, the thumbnail is downloaded instead and the full URL
            // travels in extra.
            extra = url;
            url = small;
        }

        // With no thumbnail the extra is just "1". Otherwise it becomes "1\tURL\tsize", for
        // example "1\tURL\t2048", which the "cdn_download" branch splits back into type, full URL
        // and size.
        if(small == null) {
            extra = String.valueOf(1);
        } else {
            extra = String.format(Locale.US, "%d%s%s%s%d",
                    1,
                    "\t",
                    extra,
                    "\t",
                    size);
        }
        TaskDispatcher.push(new CdnDownloadTask(this.main, url, extra));
        core.showTextToast("文件正在下载");
    }
}
