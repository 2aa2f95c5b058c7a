/*
 * Lists the entries the user has shared from cloud storage and lets them open an entry, send it to
 * chats, or cancel the share. The host calls onLoad to build the view, then sends messages to
 * onMessage. A "loaded" message triggers the share listing, a "send_to_user" message delivers the
 * chats picked for a share, and a "cdn_download" message delivers a finished download. Remote
 * requests go through AjwxUtil, and each request string names the public method here that takes
 * its result. The isLock flag keeps to one request at a time. mCache carries the entry chosen from
 * an item's menu, and mShareCache carries its share info until the recipients arrive.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.MenuRes;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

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

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AuxiCloudSharePage implements AuxiPost, AuxiPort,
        BaseQuickAdapter.OnItemChildClickListener,
        PopupMenu.OnMenuItemClickListener {

    private CoreActivity main;
    private FixCoreView core;
    /**
     * Set before each remote request and cleared in its result handler; a list, get or cancel
     * request made while it is set is dropped without notice.
     */
    private boolean isLock;

    private CloudExplorerAdapter mAdapter;
    /**
     * Entry whose more button was tapped last; the popup menu actions read its id, and it is
     * cleared once its share info arrives.
     */
    private StorageInfo mCache;
    /**
     * Share info waiting for the user to pick recipients; it is cleared after sending, so a
     * repeated "send_to_user" message sends nothing.
     */
    private StorageEntryShareInfo mShareCache;

    /**
     * Inflates the entry-page layout into a FixCoreView and registers this page as its agency. It
     * copies the modal's parent and returns the view as the page.
     */
    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        AuxiModal modal = new AuxiModal(handle);
        this.main = modal.getMain();
        this.core = new FixCoreView(main);
        this.core.getScaledLayout(R.layout.auxi_cloud_entry_page, core, true);
        this.core.setQuickGestureMode(1);
        this.core.setAgency(this);
        this.core.parent = modal.getParent();
        this.initView();
        return this.core;
    }
    /**
     * The adapter starts with an empty list and is filled only when onLoadFiles receives the
     * listing.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initView() {
        RecyclerView rvList = (RecyclerView) core.findViewById(R.id.rv_entry);
        rvList.setNestedScrollingEnabled(false);
        rvList.setLayoutManager(new LinearLayoutManager(main));
        rvList.addItemDecoration(new ItemDividerDecoration(main, LinearLayout.VERTICAL));
        rvList.setHasFixedSize(true);

        this.mAdapter = new CloudExplorerAdapter(this.main, new ArrayList<StorageInfo>());
        this.mAdapter.setOnItemChildClickListener(this);
        rvList.setAdapter(mAdapter);
    }

    /**
     * Dispatches on func; any func other than the three handled values is ignored.
     */
    @Override
    public void onMessage(View view, String msg, String func) {
        boolean is_loaded = TextUtils.equals(func, "loaded");
        if (is_loaded) {
            this.loadFiles();
            return;
        }
        boolean is_send_to = TextUtils.equals(func, "send_to_user");
        if (is_send_to ) {
            if (msg != null && this.mShareCache != null) {
                // Builds a chat message of ctype 11 with the share title as text and the share
                // info under "extras". The pop after push pairs with it, as ofModal and pop do in
                // the loop below.
                JsonModal jm = new JsonModal(false);
                jm.put("ctype", 11);
                jm.put("content", this.mShareCache.getTitle());
                jm.push("extras", this.mShareCache);
                jm.pop();
                JsonModal mm = new JsonModal(msg); // selected users
                int len = mm.length();
                // With one recipient, str stays null and jm is sent as built. With three, the
                // message is serialized once and rebuilt after each send, so no two chats share
                // the same object.
                String str = null;
                // each chat gets its own copy of the message when sending to several users
                if (len > 1)
                    str = jm.toGeneric().toString();
                for (int i = 0; i < len; ++i) {
                    // Steps into the i-th selected user to read its "type" and "uid", and the pop
                    // below steps back out.
                    mm.ofModal(i);
                    int ctype = mm.optInt("type");
                    ChatHandler.sendToChat(main, mm.optString("uid"), ctype, jm);
                    if (str != null)
                        jm = new JsonModal(str);
                    mm.pop();
                }
                this.core.showTextToast("分享成功");
                this.mShareCache = null;
            }
            return;
        }
        boolean is_download = TextUtils.equals(func, "cdn_download");
        if (is_download) {
            if (TextUtils.isEmpty(msg)) {
                this.core.showTextToast("文件下载失败");
                return;
            }
            // Trace: "p\t1\tu\t2048" gives msg "p" and sa ["1","u","2048"], so image "p" opens
            // with full URL u and size 2048. "p\t10" opens p as a video. A message with no tab, or
            // an unknown type, falls through to openFile.
            int idx = msg.indexOf("\t");
            if (idx != -1) { // path + "\t" + view type [+ "\t" + original url + "\t" + size]
                String str = msg.substring(idx + 1);
                String[] sa = str.split("\t");
                msg = msg.substring(0, idx);
                int ctype = Integer.parseInt(sa[0]);
                switch (ctype) {
                case 1: if (sa.length > 1) {
                        long size = Long.parseLong(sa[2]);
                        FixUtil.openImage(this.core, msg, sa[1], size);
                        return;
                    }
                    FixUtil.openImage(this.core, msg, null, 0);
                    return;
                case 10: this.openVideo(msg);
                    return;
                }
            }
            this.openFile(msg);
        }
    }

    /**
     * Skipped while another request holds the lock; onLoadFiles releases it.
     */
    private void loadFiles() {
        if (!this.isLock) {
            this.isLock = true;
            AjwxUtil.runAjwxTask(this.core.main, "onLoadFiles@storage.listShares", null, this);
        }
    }
    /**
     * A null result means the request failed and a network-error toast is shown. The lock is
     * released in both cases so the list can be requested again.
     */
    public void onLoadFiles(Object data) {
        if (data != null) {
            JsonModal jm = (JsonModal) data;
            List<StorageInfo> items = new ArrayList<>();
            StorageInfo[] sa = (StorageInfo[]) jm.toArray(StorageInfo.class);
            items.addAll(Arrays.asList(sa));
            this.mAdapter.setNewData(items);
        } else {
            this.core.showTextToast("网络异常，请稍后再试");
        }
        this.isLock = false;
    }
    /**
     * A result of 0 means the share was removed. The lock is cleared before loadFiles because
     * loadFiles refuses to run while it is set, and loadFiles then takes the lock again for the
     * refresh.
     */
    public void onCancelShare(Object data) {
        if (data != null) {
            int ret = (int) data;
            if (ret == 0) {
                this.core.showTextToast("取消成功");
                this.isLock = false;
                this.loadFiles();
                return;
            } else {
                this.core.showTextToast("取消失败");
            }
        } else {
            this.core.showTextToast("网络异常，请稍后再试");
        }
        this.isLock = false;
    }
    /**
     * Keeps the share info for the "send_to_user" message and opens the chat picker.
     */
    public void onGetShare(Object data) {
        if (data != null) {
            JsonModal jm = (JsonModal) data;
            StorageEntryShareInfo info = jm.toClass(StorageEntryShareInfo.class);
            this.mShareCache = info;
            this.mCache = null;
            this.selectUser();
        } else {
            this.core.showTextToast("网络异常，请稍后再试");
        }
        this.isLock = false;
    }

    /**
     * The ContextThemeWrapper gives the support PopupMenu an AppCompat theme. Item taps come back
     * to onMenuItemClick.
     */
    private void showPopupMenu(View view, @MenuRes int res) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
        PopupMenu popup = new PopupMenu(ctw, view);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(res, popup.getMenu());
        popup.setOnMenuItemClickListener(this);

        popup.show();
    }

    /**
     * Stores the "send_to_user" entry under "select_user" before opening the picker page; that
     * value is the func onMessage checks when recipients come back.
     */
    private void selectUser() {
        JsonModal jm = new JsonModal(false);
        jm.put("entry", "send_to_user");
        this.main.setShared("select_user", jm);
        FixUtil.openWebPage(core, "select-user-c.html", "选择聊天", null);
    }

    private boolean openFile(String url) {
        File file = new File(url);
        boolean is_exist = file.exists();
        if (is_exist) {
            String file_uri = "file://" + file.getAbsolutePath();
            try {
                String ctp = URLConnection.guessContentTypeFromName(file.getName());
                AppUtil.openBrowser(this.main, file_uri, ctp);
            } catch(Exception e) {
                this.core.showTextToast("找不到打开此文件的应用");
            }
        }
        return is_exist;
    }
    /**
     * Same existence contract as openFile, used for the video path.
     */
    private boolean openVideo(String url) {
        File file = new File(url);
        boolean is_exist = file.exists();
        if (is_exist) {
            FixUtil.openVideo(this.core, url);
        }
        return is_exist;
    }

    /**
     * The more button stores the entry and shows the share menu. A tap on the content, when etype
     * is non-zero, is handled by item type: 4 video, 3 image, otherwise etype 1 as a file. Each
     * branch first looks for the URL's CDN cache path and downloads only when that file is
     * missing.
     */
    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        StorageInfo info = (StorageInfo) adapter.getData().get(position);
        if(view.getId() == R.id.iv_more) {
            this.mCache = info;
            this.showPopupMenu(view, R.menu.menu_cloud_share);
            return;
        }
        boolean is_content = view.getId() == R.id.content;
        if (is_content && info.getEtype() != 0) {
            if (info.getItemType() == 4) { // video
                boolean is_exist = this.openVideo(CdnUploadTask.getCachePath(this.main, info.getUrl()));
                if (!is_exist) {
                    // Flag "10" makes the later "cdn_download" message open the download as a
                    // video.
                    String flag = String.valueOf(10);
                    TaskDispatcher.push(new CdnDownloadTask(this.main, info.getUrl(), flag));
                    this.core.showTextToast("文件正在下载");
                }
            } else if (info.getItemType() == 3) { // image
                String url = info.getUrl();
                String surl = info.getSurl();
                long size = info.getSize();

                File file = new File(CdnUploadTask.getCachePath(this.main, url));
                if (file.exists()) {
                    FixUtil.openImage(this.core, file.getAbsolutePath(), null, 0);
                } else {
                    if (surl != null) { // show the cached thumbnail first
                        File file2 = new File(CdnUploadTask.getCachePath(this.main, surl));
                        if (file2.exists()) {
                            FixUtil.openImage(this.core, file2.getAbsolutePath(), url, size);
                            return;
                        }
                    }
                    // With surl null the flag is "1", and the downloaded full image opens plainly.
                    // For url u and size 2048 the flag is "1\tu\t2048", so the downloaded
                    // thumbnail opens carrying the full URL and size.
                    String flag = surl == null ? String.valueOf(1) :
                            String.format(Locale.US, "%d%s%s%s%d", 1, "\t", url, "\t", size);
                    // download the thumbnail when there is one
                    if (surl != null)
                        url = surl;
                    TaskDispatcher.push(new CdnDownloadTask(this.main, url, flag));
                    this.core.showTextToast("文件正在下载");
                }
            } else if(info.getEtype() == 1) { // file
                boolean is_exist = this.openFile(CdnUploadTask.getCachePath(this.main, info.getUrl()));
                if (!is_exist) {
                    // No flag is passed, so the finished download reaches openFile.
                    TaskDispatcher.push(new CdnDownloadTask(this.main, info.getUrl()));
                    this.core.showTextToast("文件正在下载");
                }
            }
        }
    }

    /**
     * Unknown ids return false so the menu item is not consumed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.menu_share_to_chat:
            this.getShareInfo();
            break;
        case R.id.menu_share_cancel:
            this.cancelShare();
            break;
        default:
            result = false;
            break;
        }
        return result;
    }
    /**
     * Needs an entry chosen from the menu and a free lock; the result arrives in onGetShare.
     */
    private void getShareInfo() {
        if (this.mCache != null && !this.isLock) {
            this.isLock = true;
            JsonModal jm = new JsonModal(false);
            jm.put("entryId", this.mCache.getId());
            AjwxUtil.runAjwxTask(this.core.main, "onGetShare@storage.getShare", jm, this);
        }
    }
    /**
     * Same guard as getShareInfo; onCancelShare receives the result and refreshes the list on
     * success.
     */
    private void cancelShare() {
        if (this.mCache != null && !this.isLock) {
            this.isLock = true;
            JsonModal jm = new JsonModal(false);
            jm.put("entryId", this.mCache.getId());
            AjwxUtil.runAjwxTask(this.core.main, "onCancelShare@storage.deleteShare", jm, this);
        }
    }

}
