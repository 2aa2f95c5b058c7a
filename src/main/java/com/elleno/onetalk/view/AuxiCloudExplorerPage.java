/*
 * Shows one folder of a cloud storage drive as a swipeable list, and lets the user enter folders,
 * open, upload, create, rename, copy, move, delete, filter, sort and share entries. onLoad builds
 * the view and reads the drive and the starting folder from its JsonModal argument; the "loaded"
 * message then adds the floating add button and pull-to-refresh and asks for the first listing.
 * Requests go through AjwxUtil with "callback@service" names and reply to onLoadFiles,
 * onUploadFile or onOperate, while uploads are chained through TaskDispatcher into onUploadStart
 * and onUploadEnd. isLock and isDirty keep these requests from overlapping, mCache holds the ids
 * the pending action applies to, and mPathStack records entered folders so "back" can climb out.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.MenuRes;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.StorageEntryShareInfo;
import com.elleno.onetalk.data.StorageInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixPullDown;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.cloud.CloudExplorerAdapter;
import com.elleno.onetalk.fix.cloud.PathInfo;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.ChatFileChooser;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.ButtonColor;
import com.elleno.view.ButtonDrawable;
import com.elleno.view.CoreFree;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AuxiCloudExplorerPage implements
        AuxiPost, AuxiPort, CoreFree, View.OnClickListener,
        PopupMenu.OnMenuItemClickListener,
        BaseQuickAdapter.OnItemChildClickListener,
        BaseQuickAdapter.OnItemChildLongClickListener {

    /**
     * Set while a list, upload or operate request is running. Each result callback clears it.
     * While it is set, submitOperate does nothing, loadFiles marks the running listing stale so
     * it is requested again when its reply arrives, and pull-to-refresh is ended at once.
     */
    private boolean isLock;
    /**
     * Set when loadFiles is called while isLock holds. onLoadFiles then throws away the reply it
     * receives and issues a fresh listing, so the folder that is current when the reply arrives is
     * the one that gets shown.
     */
    private boolean isDirty;
    /**
     * Set only by pull-to-refresh, so onLoadFiles knows it must close the pull-down once the
     * listing returns.
     */
    private boolean isRefresh;
    /**
     * True while multi-select mode is shown. Taps on rows then toggle selection instead of opening
     * entries.
     */
    private boolean isSelecting;

    /**
     * driverId and driverType identify the drive and are sent unchanged with every request.
     */
    private String driverId;
    private int driverType;
    /**
     * Id of the folder being listed. It is sent as entryId for listing and as parentId for create,
     * upload, copy and move, so a paste lands in whatever folder is open when it is tapped.
     */
    private String parentId;
    /**
     * Title of the folder being listed. It is pushed onto mPathStack together with parentId when a
     * subfolder is entered, and restored from there on back.
     */
    private String mOriginTitle;
    /**
     * One PathInfo per folder level entered below the starting folder. An empty stack means back
     * closes the activity.
     */
    private Stack<PathInfo> mPathStack;
    /**
     * Pending operation code, read by submitOperate and onOperate: 1 copy, 2 move, 3 delete, 4
     * rename, 0 none.
     */
    private int action;
    /**
     * Ids the pending action applies to. Single-entry actions (rename, share, send) use only the
     * first element. The menu handlers depend on the iv_more tap having filled it before the popup
     * item is chosen.
     */
    private Set<String> mCache;
    private TextView mTvSort;
    private TextView mTvFilter;
    private TextView mTvCount;
    private FixCoreView core;
    private CoreActivity main;
    private FixPullDown mPullDown;
    private CloudExplorerAdapter mAdapter;
    /**
     * Full unfiltered list, saved by the first filter call. Later filters and the "all" item work
     * from it. Any new listing sets it back to null.
     */
    private List<StorageInfo> mDataCache;
    /**
     * Directory last used in the file chooser, handed back to it on the next pick. A "/" or empty
     * chooser result clears it.
     */
    private Uri lastUri;
    /**
     * Floating add button created by layoutFloat. It is hidden while the paste bar or the
     * multi-select bar is showing.
     */
    private ImageView mIvAdd;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Reads driverType, driverId, parentId, title and action from data. Wraps the scaled layout in
     * a FixCoreView, makes this page its agency and registers "back" as the back message. The
     * width and height arguments are not used, and no data is requested until the "loaded" message
     * arrives.
     */
    @Override
    public View onLoad(Object handle, int _width, int _height, JsonModal data) {
        AuxiModal modal = new AuxiModal(handle);
        main = modal.getMain();
        mPathStack = new Stack<>();
        driverType = data.optInt("driverType");
        driverId = data.optString("driverId");
        parentId = data.optString("parentId");
        mOriginTitle = data.optString("title");
        action = data.optInt("action");
        core = new FixCoreView(main);

        View view = core.getScaledLayout(R.layout.auxi_cloud_explorer_page);
        core.parent = modal.getParent();
        core.addView(view);
        core.setAgency(this);
        core.setQuickGestureMode(1);
        core.pushBack(this, null, "back");

        initView();
        return core;
    }

    /**
     * Sets up the sort and filter labels, with the filter label starting at "all". Also gives the
     * list an empty adapter, row dividers and swipe-to-reveal. The change-animation duration of 0
     * makes rebound rows redraw at once instead of crossfading.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initView() {
        mTvSort = (TextView) core.findViewById(R.id.tv_sort_type);
        mTvFilter = (TextView) core.findViewById(R.id.tv_filter);
        mTvCount = (TextView) core.findViewById(R.id.tv_count);

        // Slot 2 of getCompoundDrawables is the right-hand drawable. Passing it back to
        // setCompoundDrawables keeps the bounds it already had.
        Drawable drawable = mTvSort.getCompoundDrawables()[2];
        DrawableCompat.setTint(drawable, Color.BLACK);
        mTvSort.setCompoundDrawables(null, null, drawable, null);

        mTvSort.setOnClickListener(this);
        mTvFilter.setOnClickListener(this);
        mTvFilter.setText(main.getString(R.string.cloud_filter,
                main.getString(R.string.cloud_filter_all)));

        RecyclerView rvFiles = (RecyclerView) core.findViewById(R.id.rv_files);
        mLayoutManager = rvFiles.getLayoutManager();
        rvFiles.setNestedScrollingEnabled(false);
        rvFiles.getItemAnimator().setChangeDuration(0);
        rvFiles.addItemDecoration(new ItemDividerDecoration(main, LinearLayoutManager.VERTICAL));
        mAdapter = new CloudExplorerAdapter(main, new ArrayList<StorageInfo>());
        mAdapter.setOnItemChildClickListener(this);
        mAdapter.setOnItemChildLongClickListener(this);
        mAdapter.setAllowSwipe(true);
        rvFiles.setAdapter(mAdapter);
    }

    /**
     * Builds the floating add button as a square of page_button_height, pinned to the bottom right
     * with page_button_margin_horizontal margins on both sides. It is put into the activity's base
     * layout, not the page view. The id iv_add routes its taps to the onClick case that opens the
     * new-file chooser.
     */
    private void layoutFloat() {
        int size = core.getResources().getDimensionPixelOffset(R.dimen.page_button_height);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.bottomMargin = core.getResources().getDimensionPixelOffset(R.dimen.page_button_margin_horizontal);
        lp.rightMargin = core.getResources().getDimensionPixelOffset(R.dimen.page_button_margin_horizontal);

        mIvAdd = new ImageView(main);
        mIvAdd.setId(R.id.iv_add);
        mIvAdd.setOnClickListener(this);
        AppUtil.setBackgroundDrawable(mIvAdd, new ButtonDrawable(core.main.getResDrawable(R.drawable.round_float_button_bg)));
        mIvAdd.setImageResource(R.drawable.home_edit1);
        main.baseLayout.putView(mIvAdd, lp);
    }
    
    /**
     * Dispatches the string messages the host sends to this page by target name. data is a
     * message-specific string and can be a tab-joined list or JSON text.
     */
    @Override
    public void onMessage(View view, String data, String target) {
        // Pull-down and add button are created only once the page reports it is loaded, and the
        // first listing is started right after.
        if (TextUtils.equals(target, "loaded")) {
            layoutFloat();
            mPullDown = new FixPullDown();
            mPullDown.onLoad(core);
            core.setPullDownEvent(mPullDown);

            loadFiles();
        } else if (TextUtils.equals(target, FixPullDown.MSG_PULL_WAIT)) {
            // A refresh is refused while another request holds the lock. END_CANCEL closes
            // the pull-down straight away.
            if (isLock) {
                mPullDown.setStatus(FixPullDown.END_CANCEL, 0);
            } else {
                isRefresh = true;
                loadFiles();
            }
        } else if (TextUtils.equals(target, "cdn_download")) {
            if (TextUtils.isEmpty(data)) {
                core.showTextToast("文件下载失败");
            }else {
                int idx = data.indexOf("\t");
                if (idx != -1) {
                    String[] sa = data.substring(idx + 1).split("\t");
                    data = data.substring(0, idx);
                    switch (Integer.parseInt(sa[0])){
                        case 1:
                            if (sa.length > 1) {
                                FixUtil.openImage(core, data, sa[1], Long.parseLong(sa[2]));
                            } else {
                                FixUtil.openImage(core, data, null, 0);
                            }
                            return;
                        case 10:
                            openVideo(data);
                            return;
                    }
                }
                openFile(data);
            }
        } else if (TextUtils.equals(target, "cloud_new_file")) {
            if (data.equals("0")) {
                ChatFileChooser.charles(main, 100, lastUri);
            } else {
                createFolder();
            }
        } else if (TextUtils.equals(target, "file_charles")) {
            if (TextUtils.isEmpty(data)) {
                lastUri = null;
            } else {
                String[] sa = data.split("\t");
                lastUri = sa[0].equals("/") ? null : Uri.parse(sa[0]);
                if (sa.length > 1) {
                    isLock = true;
                    TaskDispatcher.push(new TaskSafeRef(this, "onUploadStart",
                            new Class<?>[]{String[].class, int.class}, new Object[]{sa, 1},
                            "onUploadEnd", new Class<?>[]{String[].class, int.class, Object.class}));
                    core.showTextToast(main.getString(R.string.uploading_multi, 1, sa.length - 1));
                }
            }
        } else if (TextUtils.equals(target, "back")) {
            if (!mPathStack.isEmpty()) {
                PathInfo pathInfo = mPathStack.pop();
                parentId = pathInfo.getParentId();
                mOriginTitle = pathInfo.getTitle();
                main.baseLayout.postToBehind(pathInfo.getTitle(), null);
                mAdapter.setNewData(null);
                loadFiles();
            } else {
                main.finish();
            }
        } else if(TextUtils.equals(target, "search")) {
            JsonModal param = new JsonModal(false);
            param.put("driverId", driverId);
            param.put("driverType", driverType);
            JsonModal txt = new JsonModal(false);
            txt.put("key", "AuxiTitleBarT9");
            txt.put("entry", "search");
            txt.put("text", "搜索");
            FixUtil.openPage(core, AuxiCloudSearchPage.class, txt, param);
        } else if (TextUtils.equals(target, "send_to_user")) {
            if (data != null && mCache != null && mCache.size() > 0) {
                String id = mCache.iterator().next();
                StorageInfo info = mAdapter.getItemById(id);
                if (info != null) {
                    JsonModal contact = new JsonModal(false);
                    contact.put("content", info.getTitle());
                    if (info.getItemType() == 3) {
                        contact.put("ctype", 1);
                        contact.push("extras", false);
                        contact.put("s_url", info.getSurl());
                        contact.put("url", info.getUrl());
                        contact.put("size", info.getSize());
                        contact.pop();
                    } else if (info.getItemType() == 4) {
                        contact.put("content", CloudExplorerAdapter.convertStorage(info.getSize()));
                        contact.put("ctype", 10);
                        contact.push("extras", false);
                        contact.put("s_url", info.getSurl());
                        contact.put("size", info.getSize());
                        contact.put("url", info.getUrl());
                        if (info.getExtras() != null)
                            contact.put("rotate", info.getExtras().opt("rotate"));
                        contact.pop();
                    } else {
                        contact.put("ctype", 2);
                        contact.push("extras", false);
                        contact.put("url", info.getUrl());
                        contact.pop();
                    }
                    // With more than one recipient, the message is serialised once. After each
                    // send it is rebuilt from that text, so each later chat gets a new modal with
                    // the original content rather than the instance passed to the previous call.
                    JsonModal param = new JsonModal(data);
                    String string; int max = param.length();
                    if (max > 1) string = contact.toGeneric().toString();
                    else string = null;
                    for (int i = 0; i < max; ++i) {
                        // ofModal(i) steps into the i-th chat entry, and pop at the end of the
                        // loop steps back out to the array.
                        param.ofModal(i);
                        ChatHandler.sendToChat(main, param.optString("uid"),
                                param.optInt("type"), contact);
                        if (string != null) contact = new JsonModal(string);
                        param.pop();
                    }
                    core.showTextToast("分享成功");
                }
            }
        } else if (TextUtils.equals(target, "select_user_share")) {
            // The StorageEntryShareInfo stored under "cloud_share" is sent as a ctype 11 message,
            // using the same per-recipient copy loop as send_to_user.
            StorageEntryShareInfo info = (StorageEntryShareInfo) main.getShared("cloud_share", true);
            if (data != null && info != null) {
                JsonModal contact = new JsonModal(false);
                contact.put("ctype", 11);
                contact.put("content", info.getTitle());
                contact.push("extras", info);
                contact.pop();
                JsonModal param = new JsonModal(data);
                String string; int max = param.length();
                if (max > 1) string = contact.toGeneric().toString();
                else string = null;
                for (int i = 0; i < max; ++i) {
                    param.ofModal(i);
                    ChatHandler.sendToChat(main, param.optString("uid"),
                            param.optInt("type"), contact);
                    if (string != null) contact = new JsonModal(string);
                    param.pop();
                }
                core.showTextToast("分享成功");
            }
        }
    }

    /**
     * Drops the activity reference. onUploadFile and onUploadStart test main for null, so replies
     * that arrive after this are ignored.
     */
    @Override
    public void destroy() {
        if (mPullDown != null) mPullDown.destroy();
        main = null;
    }

    /**
     * Asks for the whole folder, with count set to Integer.MAX_VALUE, in the current sort order
     * with desc set to true. The reply goes to onLoadFiles, which sorts it again locally. If a
     * request already holds the lock, the folder is only marked dirty.
     */
    private void loadFiles() {
        if (!isLock) {
            isLock = true;
            JsonModal param = new JsonModal(false);
            param.put("driverType", driverType);
            param.put("driverId", driverId);
            param.put("entryId", parentId);
            param.put("count", Integer.MAX_VALUE);
            param.put("sort", sort);
            param.put("desc", true);
            AjwxUtil.runAjwxTask(main, "onLoadFiles@storage.list", param, this);
        } else {
            isDirty = true;
        }
    }

    /**
     * Sends copy, move or delete for every id in mCache into the current folder, with the reply
     * going to onOperate. mCache is cleared as soon as the request is sent, so a second tap cannot
     * repeat it. While locked, or with nothing pending, it does nothing and keeps mCache.
     */
    private void submitOperate() {
        if (!isLock && mCache != null) {
            isLock = true;
            JsonModal param = new JsonModal(false);
            param.put("driverType", driverType);
            param.put("driverId", driverId);
            param.put("parentId", parentId);
            // Ids are comma-joined in HashSet order. For the set {a, b} the value is "a,b" or
            // "b,a".
            param.put("entryIds", TextUtils.join(",", mCache));
            switch (action) {
                case 1:
                    AjwxUtil.runAjwxTask(main, "onOperate@storage.copy", param, this);
                    break;
                case 2:
                    AjwxUtil.runAjwxTask(main, "onOperate@storage.move", param, this);
                    break;
                case 3:
                    AjwxUtil.runAjwxTask(main, "onOperate@storage.delete", param, this);
                    break;
            }

            mCache = null;
        }
    }

    /**
     * When dirty, the reply is skipped and the lock is released just long enough for loadFiles to
     * take it again. A null result counts as a network error and empties the list. Otherwise
     * asModal("entry") steps into the entry array, the entries become StorageInfo, are sorted by
     * the current mode and shown, and pop steps back out. A reply without entries empties the
     * list.
     */
    public void onLoadFiles(Object result) {
        if (isDirty) {
            isDirty = false;
            isLock = false;
            loadFiles();
            return;
        }
        if (result != null) {
            JsonModal arr = (JsonModal) result;
            if (arr.asModal("entry") != null) {
                List<StorageInfo> list = new ArrayList<>(Arrays.asList((StorageInfo[]) arr.toArray(StorageInfo.class)));
                sort(list);
                mAdapter.setNewData(list);
                arr.pop();
            } else {
                mAdapter.setNewData(null);
            }
        } else {
            mAdapter.setNewData(null);
            core.showTextToast("网络异常，请稍后再试");
        }
        if (isRefresh) {
            isRefresh = false;
            mPullDown.setStatus(FixPullDown.END_OK, -2);
        }

        // The lock is released only after the list is updated. Any filter is discarded, so the
        // label goes back to "all" and the count reflects the full folder.
        isLock = false;
        mDataCache = null;
        mTvFilter.setText(main.getString(R.string.cloud_filter,
                main.getString(R.string.cloud_filter_all)));
        mTvCount.setText(main.getResources().getString(R.string.cloud_count, mAdapter.getItemCount()));
    }
    
    /**
     * Builds a create request with etype 1 for a local file in the current folder. The title is
     * the part after the last "/": "/sdcard/a/b.txt" gives "b.txt", and a path with no "/" gives
     * the whole string because -1 + 1 is 0. onUploadStart passes the plain service name
     * "storage.create" and uses the returned value itself as the reply.
     */
    private Object uploadFile(String data, String call) {
        JsonModal param = new JsonModal(false);
        param.put("path", data);
        param.put("driverType", driverType);
        param.put("driverId", driverId);
        param.put("parentId", parentId);
        param.put("etype", 1);
        param.put("title", data.substring(data.lastIndexOf("/") + 1));
        return AjwxUtil.runAjwxTask(main, call, param, this);
    }

    /**
     * Reply to the folder-create request. The new entry is inserted at the top and the list
     * scrolls to it. The success toast shows only for entries whose etype is not 0, so a new
     * folder gets none. Both the success and the failure branch release the lock.
     */
    public void onUploadFile(Object result) {
        if (main != null) {
            if (result != null && (result instanceof JsonModal)) {
                JsonModal data = (JsonModal) result;
                StorageInfo info = data.toClass(StorageInfo.class);
                mAdapter.addData(0, info);
                mLayoutManager.scrollToPosition(0);
                if (info.getEtype() != 0) {
                    core.showTextToast("上传成功");
                }
                isLock = false;
            } else {
                core.showTextToast("上传失败");
                isLock = false;
            }
        }
    }

    /**
     * Uploads sources[index] and hands onUploadEnd the next index with the reply, or -1 on
     * failure. It returns null once the page is destroyed. Example: sources {"/dir", "a", "b"} at
     * index 1 with a good reply gives {sources, 2, reply}.
     */
    public Object onUploadStart(String[] sources, int index) {
        Object result = uploadFile(sources[index], "storage.create");
        return main == null ? null : (result != null && (result instanceof JsonModal)) ?
                new Object[]{sources, index + 1, result} : new Object[]{sources, -1, result};
    }

    /**
     * index - 1 is the file just uploaded. It is copied into the CDN cache path for its returned
     * url, so opening the entry later finds a local copy instead of downloading it. A non-null
     * return has the same shape as onUploadStart's parameters. With three sources, index 2 shows
     * "2 of 2" and returns {sources, 2}. Index 3 shows the success toast and releases the lock.
     * Index -1 shows the error toast and releases the lock.
     */
    public Object onUploadEnd(String[] sources, int index, Object result) {
        Object[] vars = null;
        if (index == -1) {
            core.showTextToast(R.string.uploading_error);
            isLock = false;
        } else {
            JsonModal data = (JsonModal) result;
            StorageInfo info = data.toClass(StorageInfo.class);
            DataUtil.copyFile(sources[index - 1],
                    CdnUploadTask.getCachePath(main, info.getUrl()));
            mAdapter.addData(0, info);
            mLayoutManager.scrollToPosition(0);
            if (index < sources.length) {
                core.showTextToast(main.getString(R.string.uploading_multi,
                        index, sources.length - 1));
                vars = new Object[]{sources, index};
            } else {
                core.showTextToast("上传成功");
                isLock = false;
            }
        }
        return vars;
    }

    /**
     * The reply is an int status, and 0 means success. The lock is cleared before loadFiles so the
     * relist can take it. On success the action is reset and the folder is listed again; a rename
     * (action 4) does this without a toast. Null or any other code shows the failure toast and
     * releases the lock without relisting.
     */
    public void onOperate(Object result) {
        if (result != null) {
            int code = (int) result;
            if (code == 0) {
                isLock = false;
                if (action == 1) {
                    core.showTextToast("复制成功");
                } else if (action == 2) {
                    core.showTextToast("移动成功");
                } else if (action == 3) {
                    core.showTextToast("删除成功");
                }
                action = 0;
                loadFiles();
                return;
            }
        }
        core.showTextToast("操作失败");
        isLock = false;
    }

    /**
     * The name must be non-empty and must not start with ".". A valid name sends a create request
     * with etype 0 into the current folder, and the reply goes to onUploadFile. An invalid name
     * closes the dialog without sending anything and without a toast.
     */
    private void createFolder() {
        Context context = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
        int padding = main.getResources().getDimensionPixelOffset(R.dimen.page_button_margin_horizontal);
        final EditText editText = new EditText(context);
        editText.setHint("请输入文件夹名称");
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setMessage("新建文件夹")
                .setView(editText, padding, 0, padding, 0)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = editText.getText().toString();
                        if (!TextUtils.isEmpty(name) && !name.startsWith(".")) {
                            isLock = true;
                            JsonModal param = new JsonModal(false);
                            param.put("driverType", driverType);
                            param.put("driverId", driverId);
                            param.put("parentId", parentId);
                            param.put("etype", 0);
                            param.put("title", name);
                            AjwxUtil.runAjwxTask(main, "onUploadFile@storage.create", param, AuxiCloudExplorerPage.this);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        requestShowSoftKeyBoard(main, alertDialog, editText);
        alertDialog.show();
    }

    /**
     * Clears the window flags that keep the dialog from taking focus and the input method, and
     * asks for the keyboard once the dialog is shown, because showSoftInput needs the field to be
     * in a visible window. It must be called before show(), or the OnShowListener is set too late
     * to fire.
     */
    public static void requestShowSoftKeyBoard(final CoreActivity main, AlertDialog alertDialog, final EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * Opens a rename dialog prefilled with the entry's title. A folder (etype 0) has its whole
     * name selected. A file has everything before the last dot selected: "report.pdf" selects 0 to
     * 6, "report", and a name with no dot is fully selected. A valid name sends storage.update
     * with the reply going to onOperate. An invalid name shows a toast and drops the pending id.
     */
    private void rename() {
        if (mCache == null || mCache.size() == 0) return;
        final String id = mCache.iterator().next();
        StorageInfo info = mAdapter.getItemById(id);
        if (info != null) {
            Context context = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
            int padding = main.getResources().getDimensionPixelOffset(R.dimen.page_button_margin_horizontal);
            final EditText editText = new EditText(context);
            editText.setText(info.getTitle());
            if (info.getEtype() == 0) {
                editText.setSelection(0, info.getTitle().length());
            } else {
                int dot = info.getTitle().lastIndexOf(".");
                editText.setSelection(0, dot < 0 ? info.getTitle().length() : dot);
            }
            editText.setHint("请输入名称");
            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setMessage("重命名")
                    .setView(editText, padding, 0, padding, 0)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = editText.getText().toString();
                            if (!TextUtils.isEmpty(name) && !name.startsWith(".")) {
                                isLock = true;
                                JsonModal param = new JsonModal(false);
                                param.put("entryId", id);
                                param.put("title", name);
                                AjwxUtil.runAjwxTask(main, "onOperate@storage.update", param, AuxiCloudExplorerPage.this);
                            } else {
                                core.showTextToast("文件名不能为空");
                                mCache = null;
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            requestShowSoftKeyBoard(main, alertDialog, editText);
            alertDialog.show();
        }
    }

    /**
     * Asks for confirmation for the first id in mCache. Confirming sets action 3 and submits.
     * Cancelling clears mCache so the id is not left pending.
     */
    private void delete() {
        Context context = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
        StorageInfo info = mAdapter.getItemById(mCache.iterator().next());
        if (info != null) {
            new AlertDialog.Builder(context)
                    .setMessage("确定要删除该文件吗？")
                    .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            action = 3;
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

    /**
     * Leaves multi-select first, since the two bars share the header's place. The ViewStub is
     * inflated only once; afterwards ll_paste_op exists and is only shown again. The cancel view
     * is looked up inside the paste bar because the multi-select bar also has a tv_cancel, and
     * both route to the same onClick case.
     */
    private void enterPasteMode() {
        exitMultiSelectMode();
        if (core.findViewById(R.id.ll_paste_op) == null) {
            ViewStub vsPaste = (ViewStub) core.findViewById(R.id.vs_paste_op);
            View pasteOp = vsPaste.inflate();
            View cancel = pasteOp.findViewById(R.id.tv_cancel);
            View paste = core.findViewById(R.id.tv_paste);
            AppUtil.setBackgroundDrawable(cancel, new ButtonColor());
            AppUtil.setBackgroundDrawable(paste, new ButtonColor());
            cancel.setOnClickListener(this);
            paste.setOnClickListener(this);
        }
        core.findViewById(R.id.ll_header).setVisibility(View.GONE);
        core.findViewById(R.id.ll_paste_op).setVisibility(View.VISIBLE);
        mIvAdd.setVisibility(View.GONE);
    }

    /**
     * Brings back the header and add button. The paste bar is hidden only if its stub was ever
     * inflated.
     */
    private void exitPasteMode() {
        core.findViewById(R.id.ll_header).setVisibility(View.VISIBLE);
        mIvAdd.setVisibility(View.VISIBLE);
        if (core.findViewById(R.id.ll_paste_op) != null)
            core.findViewById(R.id.ll_paste_op).setVisibility(View.GONE);
    }

    /**
     * Switches the adapter to selection, hides the paste bar and inflates the multi-select bar on
     * first use. It wires copy, cut, delete and cancel to onClick and hides the header and add
     * button.
     */
    private void enterMultiSelectMode() {
        isSelecting = true;
        mAdapter.setMultiSelect(true);
        exitPasteMode();
        if (core.findViewById(R.id.ll_multi_select_op) == null) {
            ViewStub vsMultiSelect = (ViewStub) core.findViewById(R.id.vs_multi_select_op);
            View multiOp = vsMultiSelect.inflate();
            View copy = core.findViewById(R.id.tv_copy);
            View cut = core.findViewById(R.id.tv_cut);
            View delete = core.findViewById(R.id.tv_delete);
            View cancel = multiOp.findViewById(R.id.tv_cancel);
            AppUtil.setBackgroundDrawable(copy, new ButtonColor());
            AppUtil.setBackgroundDrawable(cut, new ButtonColor());
            AppUtil.setBackgroundDrawable(delete, new ButtonColor());
            AppUtil.setBackgroundDrawable(cancel, new ButtonColor());
            copy.setOnClickListener(this);
            cut.setOnClickListener(this);
            delete.setOnClickListener(this);
            cancel.setOnClickListener(this);
        }
        core.findViewById(R.id.ll_header).setVisibility(View.GONE);
        core.findViewById(R.id.ll_multi_select_op).setVisibility(View.VISIBLE);
        mIvAdd.setVisibility(View.GONE);
    }

    /**
     * Turns selection off in the adapter and restores the header and add button. The bar is hidden
     * only if it was ever inflated.
     */
    private void exitMultiSelectMode() {
        isSelecting = false;
        mAdapter.setMultiSelect(false);
        core.findViewById(R.id.ll_header).setVisibility(View.VISIBLE);
        mIvAdd.setVisibility(View.VISIBLE);
        if (core.findViewById(R.id.ll_multi_select_op) != null)
            core.findViewById(R.id.ll_multi_select_op).setVisibility(View.GONE);
    }

    /**
     * Returns false only when the file is missing, so the caller starts a download. An existing
     * file returns true even when no app can open it; that case shows a toast instead. The MIME
     * type is guessed from the file name.
     */
    private boolean openFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            try {
                AppUtil.openBrowser(main, "file://" + file.getAbsolutePath(),
                        URLConnection.guessContentTypeFromName(file.getName()));
            } catch (Exception ex) {
                core.showTextToast("找不到打开此文件的应用");
            }
            return true;
        }
        return false;
    }

    private boolean openVideo(String path) {
        File file = new File(path);
        if (file.exists()) {
            FixUtil.openVideo(core, path);
            return true;
        }
        return false;
    }

    /**
     * The AppCompat theme wrapper is needed to build the support PopupMenu on this activity.
     * Chosen items go to onMenuItemClick.
     */
    private void showPopupMenu(View anchor, @MenuRes int menu) {
        Context context = new ContextThemeWrapper(main, R.style.AppTheme_AppCompat);
        PopupMenu popupMenu = new PopupMenu(context, anchor);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    /**
     * Keeps only entries whose item type equals type. It always starts from mDataCache, so
     * switching filters never narrows an already filtered list. Example: with 10 cached entries, 3
     * of type 3, filter(3) shows 3, and a following filter(2) picks documents from all 10.
     */
    private void filter(int type) {
        if (mDataCache == null) {
            mDataCache = new ArrayList<>(mAdapter.getData());
        }
        List<StorageInfo> list = new ArrayList<>(mDataCache);
        Iterator<StorageInfo> infoIterator = list.iterator();
        while (infoIterator.hasNext()) {
            StorageInfo info = infoIterator.next();
            if (info.getItemType() != type) {
                infoIterator.remove();
            }
        }
        mAdapter.setNewData(list);
    }

    /**
     * Stores a request under "select_user" whose entry value matches the send_to_user target
     * handled in onMessage, then opens the chat-picker web page.
     */
    private void selectUser() {
        JsonModal data = new JsonModal(false);
        data.put("entry", "send_to_user");
        main.setShared("select_user", data);
        FixUtil.openWebPage(core, "select-user-c.html", "选择聊天", null);
    }

    /**
     * Current sort key. loadFiles sends it to the server, and sort() applies it again to each
     * listing and each menu change.
     */
    private String sort = SORT_BY_TITLE;

    /**
     * Sorts in place. In every mode two folders (etype 0) compare by title. A folder against a
     * file compares by etype difference, so folders come first. Files compare by title ascending
     * (case-sensitive compareTo), by modified time newest first, or by size largest first.
     * Example: file sizes 5 and 9 put 9 first.
     */
    private void sort(List<StorageInfo> list) {
        if (TextUtils.equals(sort, SORT_BY_TITLE)) {
            Collections.sort(list, new Comparator<StorageInfo>() {
                @Override
                public int compare(StorageInfo lhs, StorageInfo rhs) {
                    return (lhs.getEtype() != 0 && rhs.getEtype() != 0) ? lhs.getTitle().compareTo(rhs.getTitle()) :
                            (lhs.getEtype() == 0 && rhs.getEtype() == 0) ? lhs.getTitle().compareTo(rhs.getTitle()) : lhs.getEtype() - rhs.getEtype();
                }
            });
        } else if (TextUtils.equals(sort, SORT_BY_LAST_MODIFIED)) {
            Collections.sort(list, new Comparator<StorageInfo>() {
                @Override
                public int compare(StorageInfo lhs, StorageInfo rhs) {
                    return (lhs.getEtype() != 0 && rhs.getEtype() != 0) ? (lhs.getModified() == rhs.getModified() ? 0 : (lhs.getModified() < rhs.getModified() ? 1 : -1)) :
                            (lhs.getEtype() == 0 && rhs.getEtype() == 0) ? lhs.getTitle().compareTo(rhs.getTitle()) : lhs.getEtype() - rhs.getEtype();
                }
            });
        } else if (TextUtils.equals(sort, SORT_BY_SIZE)) {
            Collections.sort(list, new Comparator<StorageInfo>() {
                @Override
                public int compare(StorageInfo lhs, StorageInfo rhs) {
                    return (lhs.getEtype() != 0 && rhs.getEtype() != 0) ? (lhs.getSize() == rhs.getSize() ? 0 : (lhs.getSize() < rhs.getSize() ? 1 : -1)) :
                            (lhs.getEtype() == 0 && rhs.getEtype() == 0) ? lhs.getTitle().compareTo(rhs.getTitle()) : lhs.getEtype() - rhs.getEtype();
                }
            });
        }
    }

    private static final String SORT_BY_TITLE = "title";
    private static final String SORT_BY_LAST_MODIFIED = "lastModified";
    private static final String SORT_BY_SIZE = "size";

    /**
     * Copy and cut collect the selected rows' ids into mCache, set the action and show the paste
     * bar. The user can then move to another folder and tap paste, which submits into the folder
     * open at that moment. Delete submits right away and leaves multi-select. Cancel clears the
     * action and ids and closes whichever bar is showing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_sort_type:
                showPopupMenu(v, R.menu.menu_cloud_sort_type);
                break;
            case R.id.tv_filter:
                showPopupMenu(v, R.menu.menu_cloud_filter);
                break;
            case R.id.tv_cancel:
                action = 0;
                mCache = null;
                exitPasteMode();
                if (isSelecting) exitMultiSelectMode();
                break;
            case R.id.tv_delete:
                action = 3;
                if (mCache == null) mCache = new HashSet<>();
                mCache.clear();
                for (StorageInfo storageInfo : mAdapter.getSelected()) {
                    mCache.add(storageInfo.getId());
                }
                submitOperate();
                exitMultiSelectMode();
                break;
            case R.id.iv_add:
                AuxiCloudNewFileChooser.layout(core);
                break;
            case R.id.tv_copy:
                action = 1;
                if (mCache == null) mCache = new HashSet<>();
                mCache.clear();
                for (StorageInfo storageInfo : mAdapter.getSelected()) {
                    mCache.add(storageInfo.getId());
                }
                enterPasteMode();
                break;
            case R.id.tv_cut:
                action = 2;
                if (mCache == null) mCache = new HashSet<>();
                mCache.clear();
                for (StorageInfo storageInfo : mAdapter.getSelected()) {
                    mCache.add(storageInfo.getId());
                }
                enterPasteMode();
                break;
            case R.id.tv_paste:
                submitOperate();
                exitPasteMode();
                break;
        }
    }

    /**
     * Single-entry items rely on mCache holding the id stored by the iv_more tap that opened this
     * menu. Copy and move keep that one id and show the paste bar. Filter items set the label and
     * filter by item type: 2 doc, 3 image, 4 video, 5 audio, 1 other. Sort items re-sort the
     * adapter's own list in place and set it back so the rows rebind.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_copy:
                action = 1;
                enterPasteMode();
                return true;
            case R.id.menu_move:
                action = 2;
                enterPasteMode();
                return true;
            case R.id.menu_delete:
                delete();
                return true;
            case R.id.menu_rename:
                action = 4;
                rename();
                return true;
            case R.id.menu_cloud_filter_all:
                if (mDataCache != null) mAdapter.setNewData(mDataCache);
                mDataCache = null;
                mTvFilter.setText(main.getString(R.string.cloud_filter,
                        main.getString(R.string.cloud_filter_all)));
                return true;
            case R.id.menu_cloud_filter_doc:
                mTvFilter.setText(main.getString(R.string.cloud_filter,
                        main.getString(R.string.cloud_filter_doc)));
                filter(2);
                return true;
            case R.id.menu_cloud_filter_image:
                mTvFilter.setText(main.getString(R.string.cloud_filter,
                        main.getString(R.string.cloud_filter_image)));
                filter(3);
                return true;
            case R.id.menu_cloud_filter_video:
                mTvFilter.setText(main.getString(R.string.cloud_filter,
                        main.getString(R.string.cloud_filter_video)));
                filter(4);
                return true;
            case R.id.menu_cloud_filter_audio:
                mTvFilter.setText(main.getString(R.string.cloud_filter,
                        main.getString(R.string.cloud_filter_audio)));
                filter(5);
                return true;
            case R.id.menu_cloud_filter_other:
                mTvFilter.setText(main.getString(R.string.cloud_filter,
                        main.getString(R.string.cloud_filter_other)));
                filter(1);
                return true;
            case R.id.menu_sort_by_name:
                sort = SORT_BY_TITLE;
                mTvSort.setText(R.string.cloud_sort_by_name);
                List<StorageInfo> list1 = mAdapter.getData();
                sort(list1);
                mAdapter.setNewData(list1);
                return true;
            case R.id.menu_sort_by_time:
                sort = SORT_BY_LAST_MODIFIED;
                mTvSort.setText(R.string.cloud_sort_by_time);
                List<StorageInfo> list2 = mAdapter.getData();
                sort(list2);
                mAdapter.setNewData(list2);
                return true;
            case R.id.menu_sort_by_size:
                sort = SORT_BY_SIZE;
                mTvSort.setText(R.string.cloud_sort_by_size);
                List<StorageInfo> list3 = mAdapter.getData();
                sort(list3);
                mAdapter.setNewData(list3);
                return true;
            case R.id.menu_share_to_chat:
                // Folders (etype 0) cannot be shared to chat; they get a toast and the pending id
                // is dropped. A file opens the chat picker, whose answer arrives as send_to_user.
                if (mCache != null && mCache.size() > 0) {
                    StorageInfo info = mAdapter.getItemById(mCache.iterator().next());
                    if (info.getEtype() == 0) {
                        core.showTextToast("文件夹暂不支持分享");
                        mCache = null;
                    } else {
                        selectUser();
                    }
                }
                return true;
            case R.id.menu_share_to_cloud:
                StorageInfo info = mAdapter.getItemById(mCache.iterator().next());
                if (info != null) AuxiCloudShare.layout(core, info);
                return true;
        }
        return false;
    }

    /**
     * iv_more opens the folder or file menu and stores the row's id in mCache for the item chosen
     * later. btn_delete removes the row at once and submits its deletion. Tapping content in
     * select mode toggles the row and leaves the mode when triggerSelect returns true. Otherwise a
     * folder is entered by pushing the current folder onto mPathStack, and a file is opened from
     * the download cache or downloaded first.
     */
    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        StorageInfo s = (StorageInfo) adapter.getItem(position);
        if (s == null) return;
        switch (view.getId()) {
            case R.id.iv_more:
                showPopupMenu(view, s.getEtype() == 0 ? R.menu.menu_cloud_folder : R.menu.menu_cloud_files);
                if (mCache == null) mCache = new HashSet<>();
                mCache.clear();
                mCache.add(s.getId());
                break;
            case R.id.btn_delete:
                adapter.remove(position);
                if (mCache == null) mCache = new HashSet<>();
                mCache.clear();
                mCache.add(s.getId());
                action = 3;
                submitOperate();
                break;
            case R.id.content:
                if (isSelecting) {
                    if (mAdapter.triggerSelect(s)) exitMultiSelectMode();
                    return;
                }
                if (s.getEtype() == 0) {
                    mPathStack.add(new PathInfo(mOriginTitle, parentId));
                    parentId = s.getId();
                    mOriginTitle = s.getTitle();
                    main.baseLayout.postToBehind(s.getTitle(), null);
                    mAdapter.setNewData(null);
                    loadFiles();
                } else {
                    // A video (type 4) missing from the cache is downloaded with act "10", the
                    // code the cdn_download branch sends to openVideo.
                    if (s.getItemType() == 4) {
                        if (!openVideo(CdnUploadTask.getCachePath(main, s.getUrl()))) {
                            String act = String.valueOf(10);
                            TaskDispatcher.push((new CdnDownloadTask(main, s.getUrl(), act)));
                            core.showTextToast("文件正在下载");
                        }
                    } else if (s.getItemType() == 3) {
                        String url = s.getUrl(); String small = s.getSurl(); long size = s.getSize();
                        File file = new File(CdnUploadTask.getCachePath(main, url));
                        if (file.exists()) {
                            FixUtil.openImage(core, file.getAbsolutePath(), null, 0);
                        } else {
                            if (small != null) {
                                file = new File(CdnUploadTask.getCachePath(main, small));
                                if (file.exists()) {
                                    FixUtil.openImage(core, file.getAbsolutePath(), url, size);
                                    return;
                                }
                                url = small;
                            }
                            String act = small == null ? String.valueOf(1) :
                                    String.format(Locale.US, "%d%s%s%s%d", 1,
                                            "\t", s.getUrl(), "\t", size);
                            TaskDispatcher.push(new CdnDownloadTask(main, url, act));
                            core.showTextToast("文件正在下载");
                        }
                    } else {
                        // Other files are downloaded without an act string, so the cdn_download
                        // reply carries only the path and goes to openFile.
                        if (!openFile(CdnUploadTask.getCachePath(main, s.getUrl()))) {
                            TaskDispatcher.push(new CdnDownloadTask(main, s.getUrl()));
                            core.showTextToast("文件正在下载");
                        }
                    }
                }
                break;
        }
    }


    /**
     * Outside select mode, a long press enters multi-select and selects the pressed row; during
     * select mode it changes nothing. It returns true either way to report the long press as
     * handled.
     */
    @Override
    public boolean onItemChildLongClick(BaseQuickAdapter adapter, View view, int position) {
        if (!isSelecting) {
            enterMultiSelectMode();
            mAdapter.triggerSelect((StorageInfo) adapter.getData().get(position));
        }
        return true;
    }

}
