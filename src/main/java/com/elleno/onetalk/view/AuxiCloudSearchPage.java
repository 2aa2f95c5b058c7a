/*
 * Searches a cloud drive by keyword, shows the hits in a paged list, and lets the user open,
 * share, rename or delete each hit. onLoad builds the view from the drive type, drive id and ctype
 * it is given. onMessage takes search keywords and also the replies from the download,
 * user-selection and share flows. loadFiles sends storage.search and onLoadFiles fills the
 * adapter. The isLock flag is shared by searching, deleting and renaming so that one request runs
 * at a time. mCache holds the entry whose popup menu was opened until a menu action uses it.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.MenuRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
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
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.cloud.CloudExplorerAdapter;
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
import com.elleno.view.OnShowEvent;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AuxiCloudSearchPage
        implements AuxiPort, AuxiPost, OnShowEvent, BaseQuickAdapter.RequestLoadMoreListener,
            BaseQuickAdapter.OnItemChildClickListener, PopupMenu.OnMenuItemClickListener {
    private FixCoreView core;
    private CoreActivity main;
    private CloudExplorerAdapter mAdapter;

    /**
     * Drive selection read from onLoad's data and sent unchanged with every search request.
     */
    private int driverType;
    private String driverId;
    private String ctype;

    private String keywords;//搜索关键词
    private boolean isQuick;//是否快速搜索
    /**
     * hasNext turns false once a reply has fewer rows than pageSize or no entry list; isLock is
     * true while a search, delete or rename request awaits its reply.
     */
    private boolean hasNext = true, isLock;
    private boolean stale;//进行中的搜索结果已过期
    /**
     * from is the offset of the next page and grows by the rows received; pageSize is how many
     * 56dp rows fit in the view, set in onShow and 0 until then.
     */
    private int from, pageSize;
    /**
     * Entry picked through its more button; read by the share, rename and delete actions, and
     * cleared when a delete is sent, the delete is cancelled or a new name is rejected.
     */
    private StorageInfo mCache;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        AuxiModal modal = new AuxiModal(handle);
        main = modal.getMain();
        core = new FixCoreView(main);
        ctype = data.optString("ctype");
        driverType = data.optInt("driverType");
        driverId = data.optString("driverId");

        core.getScaledLayout(R.layout.auxi_cloud_entry_page, core, true);
        core.setQuickGestureMode(1);
        core.setAgency(this);
        core.parent = modal.getParent();
        initView();
        return core;
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initView() {
        RecyclerView rvList = (RecyclerView) core.findViewById(R.id.rv_entry);
        rvList.setNestedScrollingEnabled(false);
        rvList.setLayoutManager(new LinearLayoutManager(main));
        rvList.addItemDecoration(new ItemDividerDecoration(main, 1));
        rvList.setHasFixedSize(true);
        mAdapter = new CloudExplorerAdapter(main, new ArrayList<StorageInfo>());
        mAdapter.setOnItemChildClickListener(this);
        mAdapter.setOnLoadMoreListener(this, rvList);
        rvList.setAdapter(mAdapter);
    }
    @Override
    public void onShow(View view) {
        // Rounds up so a partly visible row still counts: a view 1120 px tall at density 2 gives
        // 1120 / 112 = 10 rows.
        pageSize = (int)Math.ceil(core.getHeight() * 1F/(56F * CoreActivity.DEVICE_DENSITY));
        main.baseLayout.post("", "$b");
    }

    @Override
    public void onMessage(View view, String data, String target) {
        // Quick search asks for only 5 rows; both search targets restart paging at offset 0. If a
        // load is already in flight, stale makes onLoadFiles drop that reply and search again with
        // these keywords.
        if (TextUtils.equals(target, "search.2")) {
            hasNext = true;
            from = 0;
            isQuick = true;
            keywords = data;
            stale = isLock;
            // Empty keywords clear the list without a request; a pending stale reply then finds
            // the keywords empty and does not search again.
            if (TextUtils.isEmpty(keywords)) {
                mAdapter.setNewData(null);
            } else {
                loadFiles();
            }
        } else if (TextUtils.equals(target, "search.1")) {
            hasNext = true;
            from = 0;
            isQuick = false;
            keywords = data;
            stale = isLock;
            if (TextUtils.isEmpty(keywords)) {
                mAdapter.setNewData(null);
            } else {
                loadFiles();
            }
        } else if (TextUtils.equals(target, "cdn_download")) {
            // An empty reply means the download failed. Otherwise data is the local file path,
            // optionally followed by a tab and the tag given to CdnDownloadTask; for example
            // path\t1\tfullUrl\t2048 becomes data = path and sa = [1, fullUrl, 2048].
            if (TextUtils.isEmpty(data)) {
                core.showTextToast("文件下载失败");
            } else {
                int idx = data.indexOf("\t");//下载后的文件位置与数据的分隔符
                if (idx != -1) {
                    String[] sa = data.substring(idx + 1).split("\t");
                    data = data.substring(0, idx);
                    // Tag 1 opens an image, passing the full URL and size along when they were
                    // attached to a small-image download. Tag 10 opens a video. Any other tag, or
                    // no tag, falls through to openFile.
                    switch (Integer.parseInt(sa[0])) {
                        case 1:
                        {
                            if (sa.length > 1) {
                                String fullUrl = sa[1];
                                long fileSize = Long.parseLong(sa[2]);
                                FixUtil.openImage(core, data, fullUrl, fileSize);
                            } else {
                                FixUtil.openImage(core, data, null, 0);
                            }
                            return;
                        }
                        case 10:
                        {
                            openVideo(data);
                            return;
                        }
                    }
                }
                openFile(data);
            }
        } else if (TextUtils.equals(target, "send_to_user")) {//分享到聊天
            // data is the JSON list of chosen recipients, each with uid and type. The message
            // describes mCache: images (item type 3) go as ctype 1 with small URL, URL and size;
            // videos (type 4) go as ctype 10 with the formatted size as content and the rotation
            // from extras; anything else goes as ctype 2 with only the URL.
            if (data != null && mCache != null) {
                JsonModal jsonModal = new JsonModal(false);
                jsonModal.put("content", mCache.getTitle());
                String json = null;
                if (mCache.getItemType() == 3) {
                    jsonModal.put("ctype", 1);
                    jsonModal.push("extras", false);
                    jsonModal.put("s_url", mCache.getSurl());
                    jsonModal.put("url", mCache.getUrl());
                    jsonModal.put("size", mCache.getSize());
                    jsonModal.pop();
                } else if (mCache.getItemType() == 4) {
                    jsonModal.put("content", CloudExplorerAdapter.convertStorage(mCache.getSize()));
                    jsonModal.put("ctype", 10);
                    jsonModal.push("extras", false);
                    jsonModal.put("s_url", mCache.getSurl());
                    jsonModal.put("size", mCache.getSize());
                    jsonModal.put("url", mCache.getUrl());
                    if (mCache.getExtras() != null) {
                        jsonModal.put("rotate", mCache.getExtras().opt("rotate"));
                    }
                    jsonModal.pop();
                } else {
                    jsonModal.put("ctype", 2);
                    jsonModal.push("extras", false);
                    jsonModal.put("url", mCache.getUrl());
                    jsonModal.pop();
                }

                JsonModal list = new JsonModal(data);
                int len = list.length();
                // With more than one recipient the message is serialised once, so each later
                // recipient gets a fresh modal parsed from that text instead of the instance
                // passed to the previous send.
                if (len > 1) {
                    json = jsonModal.toGeneric().toString();
                }
                for (int k = 0; k < len; k++) {
                    list.ofModal(k);
                    ChatHandler.sendToChat(main,
                            list.optString("uid"), list.optInt("type"), jsonModal);
                    if (json != null) {
                        jsonModal = new JsonModal(json);
                    }
                    list.pop();
                }
                core.showTextToast("分享成功");
            }
        } else if (TextUtils.equals(target, "select_user_share")) {//分享到聊天
            // Comes from AuxiCloudShare, which stores its share info under cloud_share and names
            // this target as the entry. The share is sent as ctype 11 with the share info as
            // extras, copied per recipient as above.
            StorageEntryShareInfo info =
                    (StorageEntryShareInfo)main.getShared("cloud_share", true);
            if (data != null && info != null) {
                JsonModal jsonModal = new JsonModal(false);
                jsonModal.put("ctype", 11);
                jsonModal.put("content", info.getTitle());
                jsonModal.push("extras", info);
                jsonModal.pop();

                String json = null;
                JsonModal list = new JsonModal(data);
                int len = list.length();
                if (len > 1) {
                    json = jsonModal.toGeneric().toString();
                }
                for (int k = 0; k < len; k++) {
                    list.ofModal(k);
                    ChatHandler.sendToChat(main,
                            list.optString("uid"), list.optInt("type"), jsonModal);
                    if (json != null) {
                        jsonModal = new JsonModal(json);
                    }
                    list.pop();
                }
                core.showTextToast("分享成功");
            }
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        StorageInfo item = ((StorageInfo) adapter.getData().get(position));
        // The more button remembers the item so the popup menu's actions know which entry to act
        // on.
        if (view.getId() == R.id.iv_more) {
            showPopupMenu(view, R.menu.menu_cloud_files_limited);
            mCache = item;
        } else if (view.getId() == R.id.content) {
            // Each type looks in the local CDN cache first and downloads only when no cached copy
            // exists. The download tag (10 for video, 1 for image) is what the cdn_download branch
            // of onMessage reads back to pick the viewer.
            if (item.getItemType() == 4) {
                String cache_path = CdnUploadTask.getCachePath(main, item.getUrl());
                if (!openVideo(cache_path)) {
                    TaskDispatcher.push(new CdnDownloadTask(main,
                            item.getUrl(), String.valueOf(10)));
                    core.showTextToast("文件正在下载");
                }
            } else if (item.getItemType() == 3) {
                String fullUrl = item.getUrl();
                String smallUrl = item.getSurl();
                long fileSize = item.getSize();
                String cache_path = CdnUploadTask.getCachePath(main, fullUrl);
                File file = new File(cache_path);
                if (file.exists()) {
                    FixUtil.openImage(core, file.getAbsolutePath(), null, 0);
                } else {
                    if (smallUrl != null) {
                        cache_path = CdnUploadTask.getCachePath(main, smallUrl);
                        file = new File(cache_path);
                        if (file.exists()) {
                            FixUtil.openImage(core, file.getAbsolutePath(), fullUrl, fileSize);
                            return;
                        }
                    }
                    String data;
                    String url;
                    if (smallUrl == null) {
                        url = fullUrl;
                        data = String.valueOf(1);
                    } else {
                        url = smallUrl;
                        data = String.format(Locale.US, "%d%s%s%s%d",
                                1, "\t", fullUrl, "\t", fileSize);
                    }
                    TaskDispatcher.push(new CdnDownloadTask(main, url, data));
                    core.showTextToast("文件正在下载");
                }
            } else if (item.getEtype() == 1) {
                String cache_path = CdnUploadTask.getCachePath(main, item.getUrl());
                if (!openFile(cache_path)) {
                    TaskDispatcher.push(new CdnDownloadTask(main, item.getUrl()));
                    core.showTextToast("文件正在下载");
                }
            }
        }
    }

    @Override
    public void onLoadMoreRequested() {
        // After a short page has arrived, no more requests are made until a new search sets
        // hasNext again.
        if (hasNext) {
            loadFiles();
        }
    }
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_share_to_chat: {//分享到聊天
                selectUser();
                return true;
            }
            case R.id.menu_share_to_cloud: {//分享到共享云盘
                if (mCache != null) {
                    AuxiCloudShare.layout(core, mCache);
                }
                return true;
            }
            case R.id.menu_rename:
            {
                rename();
                return true;
            }
            case R.id.menu_delete:
            {
                delete();
                return true;
            }
        }
        return false;
    }

    private void selectUser() {
        // The entry value matches the send_to_user target handled in onMessage, where the message
        // is built from mCache.
        JsonModal jsonModal = new JsonModal(false);
        jsonModal.put("entry", "send_to_user");
        main.setShared("select_user", jsonModal);
        FixUtil.openWebPage(core, "select-user-c.html", "选择聊天", null);
    }
    private void loadFiles() {
        // A call made while locked is dropped, not queued. A new search issued during a load marks
        // that reply stale, and the search is sent again when the reply arrives.
        if (!isLock) {
            isLock = true;
            JsonModal jsonModal = new JsonModal(false);
            jsonModal.put("driverType", driverType);
            jsonModal.put("driverId", driverId);
            // Quick searches fetch 5 rows and full searches fetch pageSize rows, starting at
            // offset from. The callback name before @ matches onLoadFiles on this page.
            jsonModal.put("count", isQuick ? 5:pageSize);
            jsonModal.put("from", from);
            jsonModal.put("ctype", ctype);
            jsonModal.put("keywords", keywords);
            AjwxUtil.runAjwxTask(main, "onLoadFiles@storage.search", jsonModal, this);
        }
    }

    public void onLoadFiles(Object data) {
        // A stale reply belongs to an older search. It is dropped, the lock is released, and the
        // current keywords are searched from the offset 0 that onMessage set.
        if (stale) {
            stale = false;
            isLock = false;
            if (!TextUtils.isEmpty(keywords)) {
                loadFiles();
            }
            return;
        }
        if (data != null) {
            JsonModal result = (JsonModal) data;
            // asModal steps into the entry list (undone by result.pop below); a reply without it
            // ends paging.
            if (result.asModal("entry") != null) {
                List<StorageInfo> list = new ArrayList<>(Arrays.asList(
                        (StorageInfo[]) result.toArray(StorageInfo.class)));
                // Offset 0 replaces the list; any other offset appends to it.
                if (from == 0) {
                    mAdapter.setNewData(list);
                } else {
                    mAdapter.addData(list);
                }
                from += list.size();
                // Paging goes on only when a full page came back. With pageSize 10, a reply of 10
                // rows moves from to 10 and keeps load-more on, while 4 rows ends it.
                hasNext = list.size() == pageSize;
                if (hasNext) {
                    mAdapter.loadMoreComplete();
                } else {
                    mAdapter.loadMoreEnd(true);
                }
                result.pop();
            } else {
                hasNext = false;
                mAdapter.loadMoreEnd(true);
            }
        } else {
            // A null reply means the request failed: the list is cleared and the user is told to
            // retry.
            mAdapter.setNewData(null);
            core.showTextToast("网络异常，请稍后再试");
        }
        // Released here after every reply that is not stale, so the next search or operation can
        // run.
        isLock = false;
    }

    private void submitOperate() {
        // Does nothing while another request runs, and mCache is then kept. Once the request is
        // sent the selection is cleared, so a later menu action needs a new pick.
        if (!isLock) {
            if (mCache != null) {
                isLock = true;
                JsonModal jsonModal = new JsonModal(false);
                jsonModal.put("driverType", driverType);
                jsonModal.put("entryIds", mCache.getId());
                AjwxUtil.runAjwxTask(main, "onOperate@storage.delete", jsonModal, this);
                mCache = null;
            }
        }
    }

    public void onOperate(Object data) {//删除、改名统一回调
        // Shared by delete and rename. A reply of 0 counts as success and reloads the results from
        // the first page with the current keywords; the lock is released first because loadFiles
        // skips while it is set. Anything else, including null, reports failure.
        if (data != null && (Integer) data == 0) {
            isLock = false;
            from = 0;
            loadFiles();
        } else {
            core.showTextToast("操作失败");
            isLock = false;
        }
    }
    private void rename() {
        if (mCache != null) {
            ContextThemeWrapper context = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
            int space = main.getResources().getDimensionPixelOffset(R.dimen.page_button_margin_horizontal);
            final EditText editText = new EditText(context);
            editText.setText(mCache.getTitle());
            // Preselects the name without its extension: for report.pdf the dot is at 6, so
            // characters 0 to 6 are selected. A title with no dot is selected whole.
            int dot = mCache.getTitle().lastIndexOf(".");
            editText.setSelection(0, dot >= 0 ? dot : editText.getText().length());
            editText.setHint("请输入名称");
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setMessage("重命名")
                    .setView(editText, space, 0, space, 0)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The lock is taken here and released by onOperate, or at once when
                            // the name is rejected. Empty names and names starting with a dot are
                            // refused.
                            isLock = true;
                            String text = editText.getText().toString();
                            if (TextUtils.isEmpty(text) || text.startsWith(".")) {
                                core.showTextToast("文件名不能为空");
                                mCache = null;
                                isLock = false;
                            } else {
                                JsonModal jsonModal = new JsonModal(false);
                                // Unlike delete, a rename request leaves mCache set.
                                jsonModal.put("entryId", mCache.getId());
                                jsonModal.put("title", text);
                                AjwxUtil.runAjwxTask(main, "onOperate@storage.update", jsonModal, AuxiCloudSearchPage.this);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            AuxiCloudExplorerPage.requestShowSoftKeyBoard(main, dialog, editText);
            dialog.show();
        }
    }

    private void delete() {
        ContextThemeWrapper context = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
        if (mCache != null) {
            // Confirming sends the delete through submitOperate; the cancel button drops the
            // selection.
            new AlertDialog.Builder(context)
                    .setMessage("确定要删除该文件吗？")
                    .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submitOperate();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mCache = null;
                        }
                    })
                    .show();
        }
    }

    private void showPopupMenu(View v, @MenuRes int menuId) {
        ContextThemeWrapper context = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
        PopupMenu popupMenu = new PopupMenu(context, v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(menuId, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }
    /**
     * Returns true whenever the file exists, even if no app can open it, so callers start a
     * download only for a missing file. The MIME type is guessed from the file name.
     */
    private boolean openFile(String file_path) {
        boolean isOk = false;
        File file = new File(file_path);
        if (file.exists()) {
            try {
                AppUtil.openBrowser(main, "file://" + file.getAbsolutePath(),
                        URLConnection.guessContentTypeFromName(file.getName()));
            }catch (Exception e) {
                core.showTextToast("找不到打开此文件的应用");
            }
            isOk = true;
        }
        return isOk;
    }

    /**
     * Returns true when the cached file exists and was handed to the video viewer; false tells the
     * caller to download it.
     */
    private boolean openVideo(String file_path) {
        boolean isOk = false;
        File file = new File(file_path);
        if (file.exists()) {
            FixUtil.openVideo(core, file_path);
            isOk = true;
        }
        return isOk;
    }
}
