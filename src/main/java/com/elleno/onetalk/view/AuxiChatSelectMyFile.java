/*
 * Lets the user pick files from their storage folders, one folder at a time, and marks the picks
 * through an OnSelectFileListener. Tapping a folder pushes the current folder id onto mPath and
 * reloads the list. Tapping a file notifies the listener and toggles its check mark. onBackPressed
 * pops mPath or closes the activity. Each load is an AjwxUtil request whose reply comes back to
 * onLoadFiles. isLock and isPending make sure only one request runs at a time and only the latest
 * folder's list is kept.
 */
package com.elleno.onetalk.view;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.StorageInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.cloud.CloudExplorerAdapter;
import com.elleno.onetalk.fix.cloud.OnSelectFileListener;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.view.AuxiPort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

public class AuxiChatSelectMyFile implements AuxiPort, BaseQuickAdapter.OnItemChildClickListener {
    private FixCoreView core;
    private CoreActivity main;
    private OnSelectFileListener mOnSelectFileListener;
    private Stack<String> mPath;  // 临时浏览目录的上一级目录
    private CloudExplorerAdapter mAdapter;
    /**
     * Folder whose contents are listed. It stays null until a folder is tapped, so a load before
     * that sends a null entryId.
     */
    private String parentId;
    private boolean isLock;
    /**
     * A single flag, so any number of loadFiles calls during one request collapse into one resend
     * for the newest parentId.
     */
    private boolean isPending;

    @Override
    public View onLoad(Object modal, int width, int height, JsonModal data) {
        // The modal passed in must be a FixCoreView, or this cast throws ClassCastException.
        core = (FixCoreView) modal;
        main = core.main;
        mPath = new Stack<>();
        return initView();
    }

    @NonNull
    private RecyclerView initView() {
        RecyclerView rvList = new RecyclerView(main);
        rvList.setHasFixedSize(true);
        rvList.addItemDecoration(new ItemDividerDecoration(main, 1));
        rvList.setLayoutManager(new LinearLayoutManager(main));
        rvList.getItemAnimator().setChangeDuration(0);
        rvList.setNestedScrollingEnabled(false);

        rvList.getItemAnimator().setChangeDuration(0);
        // The adapter starts empty and allows multi-select with folders not checkable, so only
        // files can collect check marks.
        mAdapter = new CloudExplorerAdapter(main, new ArrayList<StorageInfo>());
        mAdapter.setAllowFolderChecked(false);
        mAdapter.setMultiSelect(true);
        mAdapter.setAllowFolderChecked(false);
        mAdapter.setOnItemChildClickListener(this);
        rvList.setAdapter(mAdapter);
        return rvList;
    }

    public void setOnSelectFileListener(OnSelectFileListener onSelectFileListener) {
        mOnSelectFileListener = onSelectFileListener;
    }

    /**
     * isLock holds back a request while one is already running, so fast folder taps cannot have two
     * replies racing into the adapter; the held request is sent once the running reply arrives.
     * isLock is reset only in onLoadFiles, so a reply that never comes blocks later loads.
     */
    public void loadFiles() {
        if (!isLock) {
            isLock = true;
            JsonModal jsonModal = new JsonModal(false);
            jsonModal.put("driverType", 0);
            jsonModal.put("entryId", parentId);
            // Asks for the largest possible count, so the whole folder is requested at once and no
            // paging is done here.
            jsonModal.put("count", Integer.MAX_VALUE);
            // The name before @ matches onLoadFiles below, which receives the reply on this
            // object.
            AjwxUtil.runAjwxTask(main, "onLoadFiles@storage.list", jsonModal, this);
        } else {
            isPending = true;
        }
    }

    public void onLoadFiles(Object value) {
        // A held request means this reply is for a folder the user already left, so it is dropped.
        // isLock is cleared first so the resend gets past the guard.
        if (isPending) {
            isPending = false;
            isLock = false;
            loadFiles();
            return;
        }
        if (value != null) {
            JsonModal result = (JsonModal) value;
            if (result.asModal("entry") != null) {
                if (mOnSelectFileListener != null) {
                    // The listener's current selection is passed in so files already picked show
                    // as checked again in the new folder.
                    mAdapter.setNewData(new ArrayList<>(Arrays.asList((StorageInfo[]) result.toArray(StorageInfo.class))), mOnSelectFileListener.getSelected());
                }
                result.pop();
            } else {
                // A reply without an entry node shows an empty folder.
                mAdapter.setNewData(null);
            }
        } else {
            mAdapter.setNewData(null);
            core.showTextToast("网络异常，请稍后再试");
        }
        isLock = false;
    }

    /*
     * 向上回退目录，若空则关闭页面
     */
    public void onBackPressed() {
        // An empty stack means the user is at the starting folder, so back leaves the page.
        if (mPath.isEmpty()) {
            main.finish();
        } else {
            // Example: open A, then B. mPath holds [null, A] and parentId is B. Back sets parentId
            // to A and leaves [null].
            parentId = mPath.pop();
            mAdapter.setNewData(null);
            loadFiles();
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        StorageInfo info = (StorageInfo) adapter.getItem(position);
        if (info != null) {
            // An etype of 0 is treated as a folder; every other value is a selectable file.
            if (info.getEtype() == 0) {
                // The current folder is saved before parentId changes, so onBackPressed can return
                // to it.
                mPath.add(parentId);
                parentId = info.getId();
                // The old folder's rows are cleared at once so they cannot be tapped while the new
                // list loads.
                mAdapter.setNewData(null);
                loadFiles();
            } else {
                if (mOnSelectFileListener != null) {
                    mOnSelectFileListener.onTrigger(info);
                    // Selection only changes when a listener exists, which keeps the check marks
                    // in step with the listener's record.
                    mAdapter.triggerSelect(info);
                }
            }
        }
    }
}
