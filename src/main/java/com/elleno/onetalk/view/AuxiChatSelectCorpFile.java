/*
 * Browses corporate cloud storage for file picking, starting from a list of storage entries and
 * then moving into folders. Tapping an entry sets driverId and swaps the RecyclerView to the file
 * adapter. Folder taps push the current parent id on mPath and reload, and back presses pop it,
 * return to the entry list, or finish the activity. Listing requests run through AjwxUtil, with
 * replies handled by onUpdateEntry and onLoadFiles. isLock and isDirty keep one request in flight
 * at a time. File taps toggle selection through the owning page's OnSelectFileListener.
 */
package com.elleno.onetalk.view;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.StorageInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.cloud.CloudEntryAdapter;
import com.elleno.onetalk.fix.cloud.CloudExplorerAdapter;
import com.elleno.onetalk.fix.cloud.EntrySection;
import com.elleno.onetalk.fix.cloud.OnSelectFileListener;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

public class AuxiChatSelectCorpFile implements AuxiPort, BaseQuickAdapter.OnItemChildClickListener {
    private CoreActivity main;
    private FixCoreView core;
    /**
     * Cleared by the owning page the first time its tab is shown, so loadEntry runs only once.
     */
    public boolean isFirst = true;
    private RecyclerView mRvList;
    private CloudEntryAdapter mEntryAdapter;
    private CloudExplorerAdapter mAdapter;
    /**
     * Parent ids of the folders above the current one. The root's null parentId is pushed too, so
     * backing out of a top-level folder lists the root again.
     */
    private Stack<String> mPath;
    private String driverId;
    private OnSelectFileListener mOnSelectFileListener;
    private String parentId;
    /**
     * Set while a listing request is in flight, so a second request started before the reply is
     * sent once that reply arrives.
     */
    private boolean isLock;
    /**
     * Set when a listing was asked for while another was in flight; the older reply is then
     * ignored and the listing is requested again.
     */
    private boolean isDirty;
    /**
     * True while the entry list is shown; onBackPressed uses it to decide between returning to the
     * entries and finishing.
     */
    private boolean isEntry = true;

    @Override
    public View onLoad(Object layer, int width, int height, JsonModal param) {
        // The layer must be a FixCoreView, since the activity is taken from it; the width, height
        // and param values are not used.
        core = (FixCoreView) layer;
        main = core.main;
        mPath = new Stack<>();
        return initView();
    }

    @NonNull
    private RecyclerView initView() {
        mRvList = new RecyclerView(main);
        mRvList.setHasFixedSize(true);
        mRvList.addItemDecoration(new ItemDividerDecoration(main, LinearLayoutManager.VERTICAL));
        mRvList.setLayoutManager(new LinearLayoutManager(main));
        // A zero change duration stops the crossfade RecyclerView plays when an item updates, for
        // example when its check state flips.
        mRvList.getItemAnimator().setChangeDuration(0);
        mRvList.setNestedScrollingEnabled(false);
        mRvList.getItemAnimator().setChangeDuration(0);
        mAdapter = new CloudExplorerAdapter(main, new ArrayList<StorageInfo>());
        // Folders cannot be checked, while files can be checked several at a time.
        mAdapter.setAllowFolderChecked(false);
        mAdapter.setMultiSelect(true);
        mAdapter.setAllowFolderChecked(false);
        mAdapter.setOnItemChildClickListener(this);
        mEntryAdapter = new CloudEntryAdapter(R.layout.item_cloud_entry, R.layout.item_cloud_entry_section, new ArrayList<EntrySection>());
        mEntryAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The tapped entry's org id becomes the drive to list, and the adapter is swapped
                // before the listing starts so the reply fills the visible list.
                EntrySection entrySection = (EntrySection) adapter.getItem(position);
                if (entrySection != null) {
                    driverId = entrySection.t.getOrgId();
                    isEntry = false;
                    mRvList.setAdapter(mAdapter);
                    loadFiles();
                }
            }
        });
        mRvList.setAdapter(mEntryAdapter);
        return mRvList;
    }

    public void setOnSelectFileListener(OnSelectFileListener onSelectFileListener) {
        mOnSelectFileListener = onSelectFileListener;
    }

    /**
     * 加载企业空间入口
     */
    public void loadEntry() {
        // "filterCorp" limits the entries requested to corporate ones; the reply arrives in
        // onUpdateEntry.
        JsonModal value = new JsonModal(false);
        value.put("filterCorp", true);
        AjwxUtil.runAjwxTask(main,"onUpdateEntry@storage.listEntry",value,this);
    }

    public void onUpdateEntry(Object msg){
        // A null reply leaves the entries already shown; otherwise the reply is taken as a list of
        // EntrySection without a check.
        if (msg != null) {
            List<EntrySection> temp = (List<EntrySection>) msg;
            mEntryAdapter.setNewData(temp);
        }
    }

    /**
     * 加载当前目录下的文件
     */
    private void loadFiles() {
        // Requests the whole folder in one page (count Integer.MAX_VALUE) for the current driverId
        // and parentId. A call made while a request is running only marks the state dirty.
        if(!isLock) {
            isLock = true;
            JsonModal value = new JsonModal(false);
            value.put("driverType", 1);
            value.put("driverId", driverId);
            value.put("entryId", parentId);
            value.put("count", Integer.MAX_VALUE);
            AjwxUtil.runAjwxTask(main, "onLoadFiles@storage.list", value, this);
        } else {
            isDirty = true;
        }
    }

    public void onLoadFiles(Object msg){
        // Example: the user opens folder A and then quickly folder B. B's call sets isDirty, so
        // A's reply is dropped here and a fresh request for B goes out.
        if (isDirty) {
            isDirty = false;
            isLock = false;
            loadFiles();
            return;
        }
        if (msg != null) {
            JsonModal temp = (JsonModal) msg;
            // Items are read only when an "entry" modal is present, and pop pairs with that
            // asModal call. The shared selection is passed along so items picked earlier, in
            // either tab, show as checked.
            JsonModal modal = temp.asModal("entry");
            if (modal != null) {
                if (mOnSelectFileListener != null)
                    mAdapter.setNewData(
                            new ArrayList<>(Arrays.asList((StorageInfo[]) temp.toArray(StorageInfo.class))),
                            mOnSelectFileListener.getSelected());
                temp.pop();
            } else {
                mAdapter.setNewData(null);
            }
        } else {
            // A null reply is treated as a network failure: the list is cleared and a toast is
            // shown.
            mAdapter.setNewData(null);
            core.showTextToast("网络异常，请稍后再试");
        }
        // Released only after a reply has been applied, so a follow-up loadFiles can run.
        isLock = false;
    }

    public void onBackPressed() {
        // Back goes up one folder while the stack holds ids. At the top it returns to the entry
        // list, and from the entry list it finishes the activity.
        if (!mPath.isEmpty()) {
            parentId = mPath.pop();
            mAdapter.setNewData(null);
            loadFiles();
        } else {
            if(!isEntry){
                isEntry = true;
                mRvList.setAdapter(mEntryAdapter);
            }else {
                main.finish();
            }
        }
    }

    /**
     * Callback method to be invoked when an item in this BaseQuickAdapter has
     * been clicked.
     * <p>
     * Note:getViewByPosition() method will return null if the view is not visible.
     * <p>
     * Note: If the item of the adapter has sub views and setOnItemChildClickListener,
     * getViewByPosition() may be NULL.
     *
     * @param adapter  The BaseQuickAdapter which hosts the clicked view.
     * @param view     The view in the item that has been clicked
     * @param position The position of the view in the adapter.
     */
    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        StorageInfo storageInfo = (StorageInfo) adapter.getItem(position);
        if (storageInfo != null) {
            // Etype 0 is treated as a folder: the current parent is pushed, the list is cleared at
            // once, and the child folder is loaded.
            if (storageInfo.getEtype() == 0) {
                mPath.add(parentId);
                parentId = storageInfo.getId();
                mAdapter.setNewData(null);
                loadFiles();
            } else {
                // The shared set and the row's check mark are both updated only when a listener is
                // set, so the two stay in step.
                if (mOnSelectFileListener != null) {
                    mOnSelectFileListener.onTrigger(storageInfo);
                    mAdapter.triggerSelect(storageInfo);
                }
            }
        }
    }
}
