/*
 * Shows the current live event's attachments in a pull-to-refresh list, opens or downloads a
 * tapped entry, and lets files be deleted or uploaded. A refresh sends an event query whose reply
 * is handled by onEvent, which fills the adapter and stores the ids of actors with role 1 in the
 * session under "admins". Both delete and upload send the whole file list in one modify request,
 * whose reply is handled by onModifyEvent. delPosition tells that handler which of the two was
 * pending. Uploads run one path at a time through onUploadStart and onUploadEnd, and isLock holds
 * off refreshes while a request or upload runs.
 */
package com.elleno.onetalk.view;

import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.CdnInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.OnShowEvent;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AuxiLiveAttachView implements AuxiPort,AuxiPost,
        OnShowEvent, SwipeRefreshLayout.OnRefreshListener,BaseQuickAdapter.OnItemChildClickListener {
    private CoreActivity main;
    private FixCoreView core;
    private LiveUtil mLive;
    /**
     * Set by onRefresh and by the upload start in onMessage; cleared when the event reply, an
     * upload end or a modify reply arrives.
     */
    private boolean isLock;
    private SwipeRefreshLayout mRefresh;
    private AuxiCalendarPage.FileAttachAdapter mAttachAdapter;
    private TextView mTipsTv;

    /**
     * Last location returned by the picker, passed back to it on the next open; a returned "/"
     * resets it to null.
     */
    private Uri lastUri;
    /**
     * Created on the first pick; collects the CdnInfo of each uploaded file until a successful
     * modify reply moves them into the adapter.
     */
    private List<CdnInfo> uploadList;
    /**
     * -1 means the pending modify request is an upload; any other value is the adapter index of
     * the row being deleted.
     */
    private int delPosition = -1;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        CoreModal modal = new CoreModal(handle);
        main = modal.getMain();
        core = modal.getFix();
        // The view's tag must hold a LiveUtil, or this cast fails while loading.
        mLive = (LiveUtil)core.getTag();
        AuxiLayout view = new AuxiLayout(main);
        mRefresh = new SwipeRefreshLayout(main);
        mRefresh.setColorSchemeColors(ContextCompat.getColor(main,R.color.title_wrap));
        mRefresh.setOnRefreshListener(this);
        RecyclerView recyclerView = new RecyclerView(mRefresh.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.addItemDecoration(new ItemDividerDecoration(main, LinearLayoutManager.VERTICAL));
        // Starts with no data, so the empty view and its hint show until the first reply; the
        // moderator flag is fixed at load time.
        mAttachAdapter = new AuxiCalendarPage.FileAttachAdapter(null,mLive.isModerator());
        View emptyView = modal.getScaledLayout(R.layout.view_empty_list);
        // The hint text is set later by onEvent whenever the reply carries no files.
        mTipsTv = (TextView) emptyView.findViewById(R.id.tv_hint);
        mAttachAdapter.setEmptyView(emptyView);
        mAttachAdapter.setOnItemChildClickListener(this);
        recyclerView.setAdapter(mAttachAdapter);
        mRefresh.addView(recyclerView);
        view.addView(mRefresh);
        view.setAgency(this);
        return view;
    }

    public void onEvent(Object data) {
        // Cleared before the type check, so a null or malformed reply still ends the lock and the
        // spinner.
        isLock = false;
        mRefresh.setRefreshing(false);
        if(data == null || !(data instanceof JsonModal)){
            return;
        }
        List<String> managerList = new ArrayList<>();
        JsonModal result = (JsonModal)data;
        // Each successful asModal is matched by a pop, so the reader is back at the reply root
        // before "actor" is read.
        if(result.asModal("extras") != null){
            if(result.asModal("files") != null){
                List<CdnInfo> mAttachList = result.toList(CdnInfo.class);
                // An empty or missing list only changes the hint; rows from an earlier refresh
                // stay in the adapter.
                if(mAttachList == null || mAttachList.isEmpty()){
                    mTipsTv.setText("暂无附件");
                }else{
                    mAttachAdapter.setNewData(mAttachList);
                }
                result.pop();
            }else{
                mTipsTv.setText("暂无附件");
            }
            result.pop();
        }else{
            mTipsTv.setText("暂无附件");
        }
        // Each actor entry with role 1 adds its actorId; entries that fail asModal are skipped
        // without a pop.
        if(result.asModal("actor") != null){
            if(result.length() > 0){
                for(int i=0;i<result.length();i++){
                    if(result.asModal(i)!=null){
                        if(result.optInt("role") == 1){
                            managerList.add(result.optString("actorId"));
                        }
                        result.pop();
                    }
                }
            }
            result.pop();
        }
        // Always written, so a reply with no actor array stores an empty admins list.
        mLive.setSession("admins",managerList);
    }

    @Override
    public void onRefresh() {
        // A refresh during an upload or a pending query sends nothing.
        if(isLock) return;
        isLock = true;
        JsonModal eventData = new JsonModal(false);
        eventData.put("eid",LiveUtil.getEid());
        AjwxUtil.runAjwxTask(main,"onEvent@notice.event",eventData,this);
    }

    /**
     * Returns false only when the cached file is missing, which makes the caller start a download;
     * when no app can open the file, it shows a toast and still returns true.
     */
    private boolean openFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            try {
                AppUtil.openBrowser(main, "file://" + file.getAbsolutePath(), URLConnection.guessContentTypeFromName(file.getName()));
            } catch (Exception e) {
                core.showTextToast("找不到打开此文件的应用");
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same contract as openFile: false only when the cached file does not exist yet.
     */
    private boolean openVideo(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            FixUtil.openVideo(core, filePath);
            return true;
        } else {
            return false;
        }
    }

    private boolean openDocument(String filePath, String title) {
        File file = new File(filePath);
        if (file.exists()) {
            FixUtil.openDocument(core, filePath,title);
            return true;
        } else {
            return false;
        }
    }
    @Override
    public void onItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
        CdnInfo attach = (CdnInfo)baseQuickAdapter.getItem(i);
        if(attach == null) return;
        switch(view.getId()) {
            case R.id.btn_delete:
                // The row is not removed here; a copy of the data without the item is sent, and
                // onModifyEvent removes index i only after a 0 reply.
                delPosition = i;
                List<CdnInfo> array = new ArrayList<>(mAttachAdapter.getData());
                array.remove(i);
                JsonModal modifyData = new JsonModal(false);
                modifyData.put("eid", LiveUtil.getEid());
                modifyData.push("extras",false);
                modifyData.put("files",array.toArray());
                modifyData.pop();
                AjwxUtil.runAjwxTask(main,"onModifyEvent@notice.modifyEvent",modifyData,this);
                break;
            case R.id.content:
                String type = attach.getMime();
                if (!TextUtils.isEmpty(type)) {
                    // For images the full-size cache is tried first, then the thumbnail cache; if
                    // neither exists, the thumbnail is downloaded when s_url is set, otherwise the
                    // full url.
                    if (type.startsWith("image/")) {
                        String url = attach.getUrl();
                        String s_url = attach.getS_url();
                        long size = attach.getSize();
                        File imageFile = new File(CdnUploadTask.getCachePath(main, url));
                        if (!imageFile.exists()) {
                            if (s_url != null) {
                                imageFile = new File(CdnUploadTask.getCachePath(main, s_url));
                                if (imageFile.exists()) {
                                    FixUtil.openImage(core, imageFile.getAbsolutePath(), url, size);
                                    break;
                                }
                            }
                            // when only the thumbnail is downloaded, the full url and size travel along with it
                            String extData = s_url == null ? String.valueOf(1) :
                                    String.format(Locale.US, "%d%s%s%s%d", 1, "\t", url, "\t", size);
                            if (s_url != null) url = s_url;
                            TaskDispatcher.push(new CdnDownloadTask(main, url, extData));
                            core.showTextToast("文件正在下载");
                        } else {
                            // The full image is already local, so no larger url or size is passed.
                            FixUtil.openImage(core, imageFile.getAbsolutePath(), null, 0L);
                        }
                    } else if (type.startsWith("video/")) {
                        if (!openVideo(CdnUploadTask.getCachePath(main, attach.getUrl()))) {
                            String extData = String.valueOf(10);
                            TaskDispatcher.push(new CdnDownloadTask(main, attach.getUrl(), extData));
                            core.showTextToast("文件正在下载");
                        }
                    } else if (
                            type.equals("text/plain") || type.equals("text/xml") || type.equals("text/html") ||
                                    type.equals("application/pdf") || type.equals("application/msword") || type.equals("application/vnd.ms-powerpoint") ||
                                    type.equals("application/vnd.ms-excel") || type.startsWith("application/vnd.openxmlformats")
                            ) {
                        if (!openDocument(CdnUploadTask.getCachePath(main, attach.getUrl()),attach.getTitle())) {
                            TaskDispatcher.push(new CdnDownloadTask(main, attach.getUrl()));
                            core.showTextToast("文件正在下载");
                        }
                    } else if (!openFile(CdnUploadTask.getCachePath(main, attach.getUrl()))) {
                        TaskDispatcher.push(new CdnDownloadTask(main, attach.getUrl()));
                        core.showTextToast("文件正在下载");
                    }
                } else if (!openFile(CdnUploadTask.getCachePath(main, attach.getUrl()))) {
                    TaskDispatcher.push(new CdnDownloadTask(main, attach.getUrl()));
                    core.showTextToast("文件正在下载");
                }
                break;
        }
    }
    /**
     * args[0] holds the picker location and args[1..] the paths; cls is the index to upload now.
     * The CDN is first asked by upper-case SHA-1 digest with no body, and only on a null answer is
     * the file POSTed. Example: args {dir, a, b}, cls 1, success returns {args, 2, ret}; failure
     * returns -1 as the index.
     */
    public Object onUploadStart(String[] args, int cls) {
        Object[] array = null;
        File file = new File(args[cls]);
        String Digest = AssistUtil.toSHA1(file);
        if (Digest == null) {
            array = new Object[]{args, -1, null};
        } else {
            Object ret = main.getMainHttp().reqModal("cdn", new String[]{"digest", Digest.toUpperCase()}, null);
            if (ret == null) {
                NetReqBody body = new NetReqBody("POST", file, URLConnection.guessContentTypeFromName(file.getName()));
                ret = main.getMainHttp().reqModal("cdn",new String[]{"digest",Digest.toUpperCase()},body);
            }
            // When main is null the result stays null.
            if (main == null) {
                ;
            } else if (ret == null || !(ret instanceof JsonModal)) {
                array = new Object[]{args, -1, ret};
            } else {
                array = new Object[]{args, cls + 1, ret};
            }
        }
        return array;
    }

    /**
     * stat is the next index from onUploadStart, so args[stat - 1] is the path just uploaded and
     * its title is the text after the last "/".
     */
    public Object onUploadEnd(String[] args, int stat, Object data) {
        Object[] array = null;
        if(stat == -1){
            CommonUtil.toast(R.string.uploading_error);
            isLock = false;
        }else{
            isLock = false;
            JsonModal result = (JsonModal)data;
            CdnInfo modal = result.toClass(CdnInfo.class);
            int pos = args[stat - 1].lastIndexOf("/");
            String title = args[stat - 1].substring(pos + 1);
            modal.setTitle(title);
            uploadList.add(modal);
            // More paths remain, so {args, stat} is returned to upload the next one. Example: args
            // {dir, a, b} after a gives stat 2 and the toast shows 2 of 2.
            if(stat < args.length){
                CommonUtil.toast(main.getString(R.string.uploading_multi, stat,(args.length - 1)));
                array = new Object[]{args,stat};
            }else{
                // After the last path, existing rows and every uploaded file are sent together as
                // the new list.
                JsonModal modifyData = new JsonModal(false);
                modifyData.put("eid", LiveUtil.getEid());
                modifyData.push("extras",false);
                if(!uploadList.isEmpty()) {
                    List<CdnInfo> files = new ArrayList<>();
                    files.addAll(mAttachAdapter.getData());
                    files.addAll(uploadList);
                    modifyData.put("files", files.toArray());
                }
                modifyData.pop();
                AjwxUtil.runAjwxTask(main,"onModifyEvent@notice.modifyEvent",modifyData,this);
            }
        }
        return array;
    }

    /**
     * A result of 0 means success. Other results, and null, only show a network error, and the
     * pending delete index is cleared.
     */
    public void onModifyEvent(Object data){
        isLock = false;
        // The reply is cast to int, so a non-null reply must be an Integer.
        if(data != null && (int)data == 0){
            // -1 means this reply answers an upload, so the collected files are appended and the
            // list is emptied for the next pick.
            if(delPosition == -1){
                mAttachAdapter.addData(uploadList);
                uploadList.clear();
                CommonUtil.toast("上传成功");
            }else{
                mAttachAdapter.remove(delPosition);
                delPosition = -1;
            }
        }else{
            delPosition = -1;
            core.showTextToast(R.string.error_network);
        }
    }

    @Override
    public void onMessage(View view, String data, String msg) {
        // Only the "right" message opens the picker (mode 3), starting from lastUri.
        if(TextUtils.equals(msg,"right")){
            JsonModal jsonModal = new JsonModal(false);
            jsonModal.put("uri",lastUri);
            AuxiTaskPage.open(core, 3, jsonModal, new AjwxTask() {
                @Override
                public void post(Object obj) {
                    String arg = String.valueOf(obj);
                    if (TextUtils.isEmpty(arg)) {
                        lastUri = null;
                    } else {
                        // The reply is tab-separated: a location, then file paths. Example:
                        // "dir\t/p/a.jpg\t/p/b.jpg" keeps dir and uploads two files; a reply with
                        // only a location uploads nothing.
                        String[] array = arg.split("\t");
                        lastUri = array[0].equals("/") ? null : Uri.parse(array[0]);
                        if (array.length > 1) {
                            if(uploadList == null) {
                                uploadList = new ArrayList<>();
                            }
                            // The lock is set before the task is queued, so a refresh cannot start
                            // during the upload; paths start at index 1.
                            isLock = true;
                            TaskDispatcher.push(new TaskSafeRef(AuxiLiveAttachView.this, "onUploadStart",
                                    new Class[]{String[].class, int.class}, new Object[]{array, 1},
                                    "onUploadEnd", new Class[]{String[].class, int.class, Object.class}));
                            CommonUtil.toast(main.getString(R.string.uploading_multi, 1, array.length - 1));
                        }
                    }
                }

                @Override
                public void run() {

                }
            });
        }
    }
    @Override
    public void onShow(View view) {
        // Every time the page is shown, the list is reloaded from the server.
        onRefresh();
    }
}
