/*
 * Shows a paged list of cloud storage entries filtered by the "driverType" and "ctype" passed in,
 * as a 3-column grid for "image" and a divided list otherwise. onLoad builds the view, and the
 * "loaded" message sizes a page and starts the first loadFiles, whose storage.search result comes
 * back to onLoadFiles; pull-down refresh resets `from` and load-more advances it. Tapping an item
 * opens a locally cached copy or starts a CDN download, and the "cdn_download" message opens the
 * file once it arrives. The overflow menu remembers its entry in mCache for rename, delete or
 * sharing, and isLock keeps searches, deletes and renames from overlapping.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.MenuRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.StorageEntryShareInfo;
import com.elleno.onetalk.data.StorageInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixPullDown;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.GridSpacesItemDecoration;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.cloud.CloudExplorerAdapter;
import com.elleno.onetalk.fix.cloud.CloudFilterAdapter;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AuxiCloudFilterPage implements AuxiPost, AuxiPort,
        BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.RequestLoadMoreListener,
        BaseQuickAdapter.OnItemChildClickListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Column count for the image grid, also used to estimate how many grid cells fit on one
     * screen.
     */
    private static final int SPAN_SIZE = 3;

    private FixCoreView core;
    private CoreActivity main;

    private CloudFilterAdapter mAdapter;
    private FixPullDown mPullDown;

    /**
     * True while a search, delete or rename request is outstanding; loadFiles and submitOperate
     * return early while it is set, and onLoadFiles or onOperate clears it.
     */
    private boolean isLock;
    /**
     * Whether the last page came back full; onLoadMoreRequested only loads another page while this
     * is true.
     */
    private boolean hasNext = true;
    /**
     * Offset of the next page to request; 0 means the result replaces the list instead of
     * appending to it.
     */
    private int from;
    /**
     * Entries requested per page, computed from the view size in the "loaded" message and zero
     * before that.
     */
    private int pageSize;

    private int driverType;
    /**
     * Sent with every search; the value "image" also switches the layout manager, decoration and
     * page sizing.
     */
    private String ctype;

    @Override
    public View onLoad(Object handle, int w, int h, JsonModal data) {
        AuxiModal modal = new AuxiModal(handle);
        main = modal.getMain();

        driverType = data.optInt("driverType");
        ctype = data.optString("ctype");

        core = new FixCoreView(main);
        core.parent = modal.getParent();
        core.getScaledLayout(R.layout.auxi_cloud_filter_page, core, true);
        core.setAgency(this);
        core.setQuickGestureMode(1);
        // initView reads ctype, so it must run after the page data has been read.
        initView();
        return core;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initView() {
        RecyclerView rvFilter = (RecyclerView) core.findViewById(R.id.rv_filter);
        rvFilter.setNestedScrollingEnabled(false);
        rvFilter.getItemAnimator().setChangeDuration(0);           // 取消Item动画
        // Image grids get even spacing between cells; other types get a horizontal divider between
        // rows.
        rvFilter.addItemDecoration(TextUtils.equals(ctype, "image")
                ? new GridSpacesItemDecoration(core.getResources()
                .getDimensionPixelOffset(R.dimen.page_content_margin_vertical_half), SPAN_SIZE, false)
                : new ItemDividerDecoration(main, LinearLayoutManager.VERTICAL));
        rvFilter.setLayoutManager(TextUtils.equals(ctype, "image")
                ? new GridLayoutManager(main, SPAN_SIZE) : new LinearLayoutManager(main));

        // Starts empty; rows arrive through setNewData or addData in onLoadFiles.
        mAdapter = new CloudFilterAdapter(main, new ArrayList<>());
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemChildClickListener(this);
        // Scrolling near the end calls onLoadMoreRequested.
        mAdapter.setOnLoadMoreListener(this, rvFilter);
        rvFilter.setAdapter(mAdapter);
    }

    @Override
    public void onMessage(View sender, String param, String key) {
        // "loaded" arrives once the view has a size, which the page-size estimate needs.
        if (TextUtils.equals(key, "loaded")) {
            // 计算每个页面的大小
            int h = core.getHeight();
            int w = core.getWidth();
            if (TextUtils.equals(ctype, "image")) {
                // Divides the height by the side of one square cell: h=1920, w=1080 gives
                // 1920/360=5.33, rounded up to 6.
                pageSize = (int) Math.ceil((1f * h) / (w * 1f / SPAN_SIZE));
            } else {
                // Assumes 56 dp rows: h=1920 at density 3 gives 1920/168=11.43, rounded up to 12.
                pageSize = (int) Math.ceil((1f * h) / (CoreActivity.DEVICE_DENSITY * 56));
            }

            // The pull-down is created only here, and onLoadFiles calls setStatus on it, so
            // loading must not start before "loaded".
            mPullDown = new FixPullDown();
            mPullDown.onLoad(core);
            core.setPullDownEvent(mPullDown);
            loadFiles();

        } else if (TextUtils.equals(key, FixPullDown.MSG_PULL_WAIT)) {
            // A refresh during an outstanding request is cancelled rather than queued.
            if(isLock){
                mPullDown.setStatus(FixPullDown.END_CANCEL, 0);
            } else {
                // Restarting at offset 0 makes onLoadFiles replace the list.
                from = 0;
                loadFiles();
            }

        } else if (TextUtils.equals(key, "cdn_download")) {
            // An empty param means the download failed; otherwise it holds a local path,
            // optionally followed by a tab and tab-separated extras whose first field is a type
            // code.
            if (TextUtils.isEmpty(param)) {
                core.showTextToast("文件下载失败");
            } else {
                int i = param.indexOf("\t");
                if(i != -1){
                    String extras = param.substring(i + 1);
                    String[] ss = extras.split("\t");
                    param = param.substring(0, i);
                    // Code 1 opens an image and code 10 a video; any other code falls through to
                    // openFile.
                    switch (Integer.parseInt(ss[0])){
                        case 1: {
                            // With extras, the next two fields are the original image URL and its
                            // size, so "p\t1\tu\t2048" opens p as a preview of u with size 2048.
                            if(ss.length > 1) {
                                FixUtil.openImage(core, param, ss[1], Long.parseLong(ss[2]));
                                return;
                            }
                            FixUtil.openImage(core, param, null, 0L);
                            return;
                        }
                        case 10: {
                            openVideo(param);
                            return;
                        }
                    }
                }

                // Does nothing if the file is missing, since openFile then returns false.
                openFile(param);
            }

        } else if (TextUtils.equals(key, "search")) {
            // Opens the search page with the same filters as this list.
            JsonModal para = new JsonModal(false);
            para.put("driverType", driverType);
            para.put("ctype", ctype);

            JsonModal titleBar = new JsonModal(false);
            titleBar.put("key", "AuxiTitleBarT9");
            titleBar.put("entry", "search");
            titleBar.put("text", "搜索");
            FixUtil.openPage(core, AuxiCloudSearchPage.class, titleBar, para);

        } else if (TextUtils.equals(key, "send_to_user")) {
            // 发送消息给用户
            if (param != null && mCache != null) {
                JsonModal jn = new JsonModal(false);
                jn.put("content", mCache.getTitle());

                // Type 3 is sent as chat type 1 with thumbnail, URL and size; type 4 as type 10
                // with the formatted size as content; anything else as type 2 with only the URL.
                if (mCache.getItemType() == 3) {
                    jn.put("ctype", 1);
                    jn.push("extras", false);
                    jn.put("s_url", mCache.getSurl());
                    jn.put("url", mCache.getUrl());
                    jn.put("size", mCache.getSize());
                    jn.pop();

                } else if (mCache.getItemType() == 4) {
                    jn.put("content", CloudExplorerAdapter.convertStorage(mCache.getSize()));
                    jn.put("ctype", 10);
                    jn.push("extras", false);
                    jn.put("s_url", mCache.getSurl());
                    jn.put("size", mCache.getSize());
                    jn.put("url", mCache.getUrl());
                    if (mCache.getExtras() != null) {
                        jn.put("rotate", mCache.getExtras().opt("rotate"));
                    }
                    jn.pop();

                } else {
                    jn.put("ctype", 2);
                    jn.push("extras", false);
                    jn.put("url", mCache.getUrl());
                    jn.pop();
                }

                JsonModal users = new JsonModal(param);
                final int size = users.length();
                String msg = null;
                // With several recipients the message is serialized once, so every recipient after
                // the first gets a fresh copy rebuilt from the string rather than the object
                // already passed to sendToChat.
                if (size > 1) {
                    msg = jn.toGeneric().toString();
                }

                for (int i = 0; i < size; i++) {
                    // Steps into the i-th user object; pop returns to the array.
                    users.ofModal(i);
                    ChatHandler.sendToChat(main, users.optString("uid"), users.optInt("type"), jn);
                    if (msg != null) {
                        jn = new JsonModal(msg);
                    }
                    users.pop();
                }
                core.showTextToast("分享成功");
            }

        } else if (TextUtils.equals(key, "select_user_share")) {
            // The share details come from the shared store rather than from mCache.
            StorageEntryShareInfo shareInfo =
                    (StorageEntryShareInfo) main.getShared("cloud_share", true);
            if (param != null && shareInfo != null) {
                JsonModal jn = new JsonModal(false);
                // Sent as chat type 11 with the share info as its extras.
                jn.put("ctype", 11);
                jn.put("content", shareInfo.getTitle());
                jn.push("extras", shareInfo);
                jn.pop();

                JsonModal users = new JsonModal(param);
                final int size = users.length();
                String msg = null;

                if (size > 1) {
                    msg = jn.toGeneric().toString();
                }

                for (int i = 0; i < size; i++) {
                    users.ofModal(i);
                    ChatHandler.sendToChat(main, users.optString("uid"), users.optInt("type"), jn);
                    if (msg != null) {
                        jn = new JsonModal(msg);
                    }
                    users.pop();
                }
                core.showTextToast("分享成功");
            }
        }
    }

    // 加载文件
    private void loadFiles() {
        // While a request is outstanding, further loads are dropped, not queued.
        if (isLock) {
            return;
        } else {
            isLock = !isLock;
        }

        JsonModal data = new JsonModal(false);
        data.put("driverType", driverType);
        // Requests pageSize entries from offset `from`, sorted by lastModified with the newest
        // first.
        data.put("count", pageSize);
        data.put("from", from);
        data.put("ctype", ctype);
        data.put("sort", "lastModified");
        data.put("desc", true);
        // The result is handed to onLoadFiles on this object, the name before the @.
        AjwxUtil.runAjwxTask(main, "onLoadFiles@storage.search", data, this);
    }

    /**
     * 初始化列表数据
     *
     * @param jd 列表数据
     */
    public void onLoadFiles(Object jd) {
        // A null result means the request failed: the list is cleared and a network error shown.
        if (jd != null) {
            JsonModal jn = (JsonModal) jd;
            // Only a response with an "entry" array carries a page of results.
            if (jn.asModal("entry") != null) {
                List<StorageInfo> li =
                        new ArrayList<StorageInfo>(Arrays.asList((StorageInfo[]) jn.toArray(StorageInfo.class)));
                if (from == 0) {
                    mAdapter.setNewData(li);
                } else {
                    mAdapter.addData(li);
                }
                from += li.size();
                // A full page means more may follow: with pageSize 12, getting 12 keeps load-more
                // active, while getting 5 ends it.
                hasNext = (li.size() == pageSize);
                if (hasNext) {
                    mAdapter.loadMoreComplete();
                } else {
                    mAdapter.loadMoreEnd(true);
                }
                jn.pop();

            } else {
                // An empty first page clears the list; an empty later page keeps the rows already
                // shown.
                if (from == 0) {
                    mAdapter.setNewData(null);
                }
                hasNext = false;
                mAdapter.loadMoreEnd(true);
            }
        } else {
            mAdapter.setNewData(null);
            core.showTextToast("网络异常，请稍后再试");
        }
        // Reached in every branch, so the pull-down finishes and the lock is released whatever the
        // result.
        mPullDown.setStatus(FixPullDown.END_OK, -2);
        isLock = false;
    }

    /**
     * Entry whose overflow menu was opened; rename, delete and both share actions read it, and a
     * submitted or cancelled delete clears it.
     */
    private StorageInfo mCache;

    // 提交删除信息
    private void submitOperate() {
        // Without a chosen entry, or while another request runs, nothing is sent.
        if (isLock || mCache == null) {
            return;
        } else {
            isLock = true;
        }

        JsonModal data = new JsonModal(false);
        data.put("driverType", driverType);
        data.put("entryIds", mCache.getId());
        AjwxUtil.runAjwxTask(main, "onOperate@storage.delete", data, this);
        // Cleared once the request is sent, so a second confirmation cannot reuse it.
        mCache = null;
    }

    /**
     * Receives the result of both storage.delete and storage.update; 0 means success and reloads
     * the list from the start.
     */
    public void onOperate(Object jd) {
        if (jd != null) {
            int jn = (int) jd;
            if (jn == 0) {
                // The lock must be cleared before loadFiles, which would otherwise return at once.
                isLock = false;
                from = 0;
                core.showTextToast("删除成功");
                loadFiles();
                return;
            }
        }

        core.showTextToast("操作失败");
        isLock = false;
    }

    // 重命名文件
    private void rename() {
        if (mCache != null) {
            ContextThemeWrapper context = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
            int dim = main.getResources().getDimensionPixelOffset(R.dimen.page_button_margin_horizontal);
            final EditText editText = new EditText(context);
            editText.setText(mCache.getTitle());
            // 选中扩展名之前的部分，没有扩展名时选中全部
            int end = mCache.getTitle().lastIndexOf(".");
            editText.setSelection(0, end < 0 ? mCache.getTitle().length() : end);
            editText.setHint("请输入名称");
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setMessage("重命名")
                    .setView(editText, dim, 0, dim, 0)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Locked before validating; the invalid-name branch unlocks at once,
                            // otherwise onOperate unlocks.
                            isLock = true;
                            String title = editText.getText().toString();

                            // Names that are empty or start with "." are rejected, and the chosen
                            // entry is dropped.
                            if (TextUtils.isEmpty(title) || title.startsWith(".")) {
                                core.showTextToast("文件名不能为空");
                                mCache = null;
                                isLock = false;

                            } else {
                                JsonModal data = new JsonModal(false);
                                data.put("entryId", mCache.getId());
                                data.put("title", title);
                                AjwxUtil.runAjwxTask(main, "onOperate@storage.update", data, AuxiCloudFilterPage.this);
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel, null).create();
            // Asks for the soft keyboard to show with the dialog, focused on the name field.
            AuxiCloudExplorerPage.requestShowSoftKeyBoard(main, dialog, editText);
            dialog.show();
        }
    }

    // 删除文件
    private void delete() {
        ContextThemeWrapper context = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
        if (mCache != null) {
            new AlertDialog.Builder(context)
                    .setMessage("确定要删除该文件吗？").setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // submitOperate still checks the lock and mCache, so a stale
                            // confirmation sends nothing.
                            submitOperate();
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling forgets the chosen entry so later menu actions start fresh.
                    mCache = null;
                }
            }).show();
        }
    }

    // 显示文件操作菜单
    private void showPopupMenu(View v, @MenuRes int res) {
        // The AppCompat theme wrapper lets the popup be styled with the app theme.
        ContextThemeWrapper contextWrapper = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
        PopupMenu popupMenu = new PopupMenu(contextWrapper, v);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(res, popupMenu.getMenu());
        // Menu choices are routed to onMenuItemClick.
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    /**
     * Returns true whenever the file exists, even if no app can open it; false tells the caller to
     * download instead.
     */
    private boolean openFile(String filepath) {
        File file = new File(filepath);
        if (file.exists()) {
            try {
                // The MIME type is guessed from the file name's extension.
                AppUtil.openBrowser(main, "file://" + file.getAbsolutePath(),
                        URLConnection.guessContentTypeFromName(file.getName()));
            } catch (Exception e) {
                core.showTextToast("找不到打开此文件的应用");
            }
            return true;
        }
        return false;
    }

    /**
     * Returns false when the video is not cached, so the caller downloads it.
     */
    private boolean openVideo(String path) {
        File video = new File(path);
        if (video.exists()) {
            FixUtil.openVideo(core, path);
            return true;
        }
        return false;
    }

    // 选择分享用户
    private void selectUser() {
        // The entry "send_to_user" matches the key onMessage handles with the chosen users.
        JsonModal out = new JsonModal(false);
        out.put("entry", "send_to_user");
        main.setShared("select_user", out);
        FixUtil.openWebPage(core, "select-user-c.html", "选择聊天", null);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        StorageInfo info = (StorageInfo) adapter.getData().get(position);
        // A cached video plays directly; otherwise a download is queued with type code "10".
        if (info.getItemType() == 4) {
            if (!openVideo(CdnUploadTask.getCachePath(main, info.getUrl()))) {
                String cdnType = String.valueOf(10);
                TaskDispatcher.push(new CdnDownloadTask(main, info.getUrl(), cdnType));
                core.showTextToast("文件正在下载");
            }

        } else if (info.getItemType() == 3) {
            // Opens the cached full image if present, else a cached thumbnail together with the
            // original URL and size, else downloads one of them.
            String picPath = info.getUrl();
            String surl = info.getSurl();
            long size = info.getSize();
            File image = new File(CdnUploadTask.getCachePath(main, picPath));
            if (image.exists()) {
                FixUtil.openImage(core, image.getAbsolutePath(), null, 0);
            } else {
                if (surl != null) {
                    File thumbnail = new File(CdnUploadTask.getCachePath(main, surl));
                    if (thumbnail.exists()) {
                        FixUtil.openImage(core, thumbnail.getAbsolutePath(), picPath, size);
                        return;
                    }
                }
                // 有缩略图时先下载缩略图，原图地址随附加信息传回
                String cdnType = surl == null? "1" : String.format(Locale.US, "%d%s%s%s%d",
                        1, "\t", picPath, "\t", size);
                TaskDispatcher.push(new CdnDownloadTask(main, surl == null ? picPath : surl, cdnType));
                core.showTextToast("文件正在下载");
            }
        } else {
            // Other types open or download only when etype is 1; any other etype does nothing on
            // tap.
            if (info.getEtype() == 1) {
                String filepath = CdnUploadTask.getCachePath(main, info.getUrl());
                if (!openFile(filepath)) {
                    TaskDispatcher.push(new CdnDownloadTask(main, info.getUrl()));
                    core.showTextToast("文件正在下载");
                }
            }
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        switch (view.getId()) {
            case R.id.iv_more:
                // The entry is stored after the popup opens, before any of its menu choices can be
                // picked.
                showPopupMenu(view, R.menu.menu_cloud_files_limited);
                mCache = (StorageInfo) adapter.getItem(position);
                break;
        }
    }

    @Override
    public void onLoadMoreRequested() {
        // Once a short page has arrived, no further requests are made until a refresh resets the
        // state.
        if (hasNext) {
            loadFiles();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_rename:
                rename();
                return true;

            case R.id.menu_delete:
                delete();
                return true;

            case R.id.menu_share_to_chat:
                selectUser();
                return true;

            // Sharing to cloud reads mCache directly and leaves it set.
            case R.id.menu_share_to_cloud:
                if (mCache != null) {
                    AuxiCloudShare.layout(core, mCache);
                }
                return true;
        }
        return false;
    }
}
