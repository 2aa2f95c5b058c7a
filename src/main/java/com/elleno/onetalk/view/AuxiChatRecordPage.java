/*
 * Shows a saved or forwarded chat record as a scrolling list and opens whatever message the user
 * taps. onLoad reads the "list" array from the page parameters and hands it to initView, which
 * builds a RecyclerView with a ChatRecordAdapter that shares this page's BitmapCache; destroy
 * clears that cache. Taps go through onItemChildClick, which picks an opener by message type.
 * Files, videos and images are opened from their local CDN cache path when that file exists;
 * otherwise a CdnDownloadTask is pushed. The finished download comes back through onMessage as
 * "cdn_download", whose fields after the path follow the action strings pushed here.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.data.StorageEntryShareInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.fix.ItemDividerDecoration;
import com.elleno.onetalk.fix.chat.ChatInfo;
import com.elleno.onetalk.fix.chat.ChatRecordAdapter;
import com.elleno.onetalk.util.BitmapCache;
import com.elleno.onetalk.util.CdnDownloadTask;
import com.elleno.onetalk.util.CdnUploadTask;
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
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 功能说明：聊天记录页面
 */

public class AuxiChatRecordPage implements AuxiPort, AuxiPost,
        BaseQuickAdapter.OnItemChildClickListener, CoreFree {
    /**
     * Root view returned by onLoad; it also shows toasts and hosts every page opened from here.
     */
    private FixCoreView core;
    private CoreActivity main;
    /**
     * Created anew on each load, shared with the adapter for image bitmaps, and emptied in
     * destroy.
     */
    private BitmapCache mBitmapCache;
    /**
     * Taken from the "chat_id" parameter and passed on to nested record pages and the chatting
     * page; task card and article taps do nothing while it is null.
     */
    private String chatId;

    @Override
    public View onLoad(Object register, int width, int height, JsonModal param) {
        AuxiModal aux = new AuxiModal(register);
        mBitmapCache = new BitmapCache();
        main = aux.getMain();
        core = new FixCoreView(main);
        core.setQuickGestureMode(1);
        core.parent = aux.getParent();
        core.setAgency(this);
        WatermarkDrawable.setView(core);

        chatId = param.optString("chat_id");
        // The list is built and shown only when a "list" modal is present; without one the page
        // stays empty, and pop runs only on this branch, after toArray.
        JsonModal temp = param.asModal("list");
        if (temp != null) {
            // Arrays.asList gives a fixed-size view, so it is copied into an ArrayList before the
            // adapter receives it.
            List<ChatInfo> list = new ArrayList<>(Arrays.asList((ChatInfo[]) param.toArray(ChatInfo.class)));
            initView(list);
            param.pop();
        }

        return core;
    }

    @TargetApi(21)
    private void initView(List<ChatInfo> list) {
        RecyclerView mRvRecord = new RecyclerView(main);
        core.addView(mRvRecord);
        CoreInfo coreInfo = (CoreInfo) main.getSetting();
        mRvRecord.setLayoutManager(new LinearLayoutManager(main));
        mRvRecord.setNestedScrollingEnabled(false);
        ItemDividerDecoration decoration = new ItemDividerDecoration(main, LinearLayoutManager.VERTICAL);
        // The divider is inset by the avatar width plus the horizontal page margin twice; with an
        // avatar of 40px and a margin of 16px the line starts 72px in.
        int paddingLeft = core.getResources().getDimensionPixelOffset(R.dimen.chat_avatar_side) +
                core.getResources().getDimensionPixelOffset(R.dimen.page_content_margin_horizontal) * 2;
        decoration.setPaddingLeft(paddingLeft);
        mRvRecord.addItemDecoration(decoration);
        ChatRecordAdapter temp = new ChatRecordAdapter(list);
        temp.setBaseUrl(coreInfo.getCdnUrl() + "/");
        temp.setBitmapCache(mBitmapCache);
        // Multiplying before dividing keeps integer precision: a bubble width of 101px gives 202 /
        // 3 = 67, whereas dividing first would give 66.
        int maxSize = main.getResources().getDimensionPixelSize(R.dimen.chat_max_bubble_width) * 2 / 3;
        temp.setImageMaxSize(maxSize);
        temp.setOnItemChildClickListener(this);
        mRvRecord.setAdapter(temp);
    }

    @Override
    public void destroy() {
        mBitmapCache.clear();
    }

    @Override
    public void onMessage(View view, String message, String method) {
        // Only "cdn_download" replies are handled. An empty message means the download failed;
        // otherwise it is a cache path, optionally followed by tab-separated fields.
        if (TextUtils.equals(method, "cdn_download")) {
            if (TextUtils.isEmpty(message)) {
                core.showTextToast("文件下载失败");
            } else {
                // Example: "/c/a.jpg\t1\tabc\t2048" splits into path "/c/a.jpg" and fields ["1",
                // "abc", "2048"], and type 1 then opens the image with full-size id "abc" and size
                // 2048. A message with no tab is just a path and is opened as a plain file.
                int cTab = message.indexOf("\t");
                if (cTab != -1) {
                    String[] temps = message.substring(cTab + 1).split("\t");
                    String cachePath = message.substring(0, cTab);
                    // A non-numeric first field makes parseInt throw NumberFormatException.
                    int type = Integer.parseInt(temps[0]);

                    // Type 1 matches the action built in openImage and type 10 matches the one
                    // pushed for videos; any other type is opened as a generic file.
                    switch (type) {
                        case 1:
                            // With extra fields present, the downloaded thumbnail is opened
                            // together with the full image's id and size; otherwise it is opened
                            // on its own.
                            if (temps.length > 1)
                                FixUtil.openImage(core, cachePath, temps[1], Long.parseLong(temps[2]), "open_matisse");
                            else
                                FixUtil.openImage(core, cachePath, null, 0, "open_matisse");
                            break;
                        case 10:
                            openVideo(cachePath);
                            break;
                        default:
                            openFile(cachePath);
                            break;
                    }
                } else {
                    openFile(message);
                }
            }
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Taps on a null item are ignored, and only the R.id.content child is acted on.
        ChatInfo chatInfo = (ChatInfo) adapter.getItem(position);
        if (chatInfo != null) {
            JsonModal extras = chatInfo.getExtras();

            switch (view.getId()) {
                case R.id.content://item点击
                    switch (chatInfo.getCtype()) {
                        case ChatInfo.C_TYPE_IMG:
                            openImage(chatInfo);
                            break;
                        case ChatInfo.C_TYPE_URL:
                            if (extras != null) {
                                String newsId = extras.optString("id");
                                // The "id" extra is preferred, and "url" is used only when "id" is
                                // null; a message without extras opens nothing.
                                if (newsId == null)
                                    newsId = extras.optString("url");
                                FixUtil.openNewsPage(core, newsId, chatInfo.getTitle());
                            }
                            break;
                        case ChatInfo.C_TYPE_FILE:
                        case ChatInfo.C_TYPE_AUDIO:
                            if (extras != null) {
                                String entryId = extras.optString("url");
                                // openFile returns false only when the cached file is missing, so
                                // a download starts only in that case. A file that exists but has
                                // no app to open it gets a toast and no download.
                                if (entryId != null && !openFile(CdnUploadTask.getCachePath(main, entryId))) {
                                    // No action string is given here, unlike videos and images.
                                    TaskDispatcher.push(new CdnDownloadTask(main, entryId));
                                    core.showTextToast("文件正在下载");
                                }
                            }
                            break;
                        case ChatInfo.C_TYPE_VIDEO:
                            if (extras != null) {
                                String entryId = extras.optString("url");
                                if (entryId != null && !openVideo(CdnUploadTask.getCachePath(main, entryId))) {
                                    // Action "10" tells onMessage to open the finished download
                                    // with openVideo.
                                    String action = String.valueOf(10);
                                    TaskDispatcher.push(new CdnDownloadTask(main, entryId, action));
                                    core.showTextToast("文件正在下载");
                                }
                            }
                            break;
                        case ChatInfo.C_TYPE_CLOUD_SHARE://云空间分享
                            openCloudShare(chatInfo);
                            break;
                        case ChatInfo.C_TYPE_CHAT_RECORD:
                            openRecord(chatInfo);
                            break;
                        case ChatInfo.C_TYPE_TASK_CARD:
                        case ChatInfo.C_TYPE_ARTICLE:
                        case ChatInfo.C_TYPE_ARTICLES:
                            if (chatId != null) {
                                JsonModal chatInfo1 = new JsonModal(chatInfo);
                                chatInfo1.put("chat_id", chatId);
                                // The chatting page is opened in display mode; the message is
                                // handed to it as a string under the shared key
                                // "display_chat_info".
                                main.setShared("display_chat_info", chatInfo.toString());
                                JsonModal param = new JsonModal(false);
                                param.put("chat_id", chatId);
                                param.put("display", true);
                                String title;
                                // The title prefix depends on the type, and "消息" is appended to it
                                // when the page opens.
                                if (chatInfo.getCtype() == ChatInfo.C_TYPE_TASK_CARD) {
                                    title = "任务卡";
                                } else {
                                    title = "图文";
                                }

                                FixUtil.openPage(core, AuxiChattingPage.class, title + "消息", param);
                            }
                            break;
                        case ChatInfo.C_TYPE_CV://个人名片
                            openCV(chatInfo);
                            break;
                        case ChatInfo.C_TYPE_LOCATION://位置定位
                            openLocation(chatInfo);
                            break;
                        case ChatInfo.C_TYPE_CALENDAR://日程分享
                            openCalendar(chatInfo);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * 打开位置
     *
     * @param chatInfo chatInfo
     */
    private void openLocation(ChatInfo chatInfo) {
        JsonModal extras = chatInfo.getExtras();
        if (extras != null) {
            double latitude = extras.optDouble("latitude");
            double longitude = extras.optDouble("longitude");
            if (latitude == 0) {
                latitude = extras.optDouble("lat");
                if (latitude == 0)
                    return;
                else
                    longitude = extras.optDouble("lon");
            }
            if (latitude != 0 && longitude != 0) {
                JsonModal param = new JsonModal(false);
                param.put("latitude", latitude);
                param.put("longitude", longitude);
                param.put("title", chatInfo.getContent());
                FixUtil.openAmap(core, "查看位置", param);
            }
        }
    }

    /**
     * 打开名片
     *
     * @param chatInfo 名片信息
     */
    private void openCV(ChatInfo chatInfo) {
        JsonModal extras = chatInfo.getExtras();
        if (extras != null) {
            String uid = extras.optString("uid");
            if (!TextUtils.isEmpty(uid))
                FixUtil.openPerson(core, uid, true, true);
        }
    }

    /**
     * 打开日程
     *
     * @param chatInfo 日程信息
     */
    private void openCalendar(ChatInfo chatInfo) {
        JsonModal extras = chatInfo.getExtras();
        if (extras != null) {
            String eventId = extras.optString("eid");
            if (!TextUtils.isEmpty(eventId)) {
                JsonModal value = new JsonModal(false);
                value.put("eid", eventId);
                value.put("sendChat", true);
                FixUtil.openPage(core, AuxiCalendarPage.class, "日程详情", value);
            }
        }
    }

    /**
     * 打开聊天记录
     *
     * @param chatInfo 记录
     */
    private void openRecord(ChatInfo chatInfo) {
        JsonModal temp = new JsonModal(false);
        temp.put("list", chatInfo.getExtras().opt("list"));
        temp.put("chat_id", chatId);
        FixUtil.openPage(core, AuxiChatRecordPage.class, chatInfo.getTitle(), temp);
    }

    /**
     * 打开云空间分享详情
     *
     * @param chatInfo 分享信息
     */
    private void openCloudShare(ChatInfo chatInfo) {
        JsonModal extras = chatInfo.getExtras();
        if (extras != null) {
            StorageEntryShareInfo info = extras.toClass(StorageEntryShareInfo.class);
            main.setShared("share", info);
            FixUtil.openPage(core, AuxiCloudExtractPage.class, "提取文件", null);
        }
    }

    /**
     * 打开文件
     *
     * @param filePath 文件路径
     */
    private boolean openFile(String filePath) {
        boolean hasFile = false;
        File file = new File(filePath);
        if (file.exists()) {
            hasFile = true;
            try {
                AppUtil.openBrowser(main, "file://" + file.getAbsolutePath(), URLConnection.guessContentTypeFromName(file.getName()));
            } catch (Exception e) {
                core.showTextToast("找不到打开此文件的应用");
            }
        }
        return hasFile;
    }

    /**
     * 打开视频
     *
     * @param filePath 文件路径
     */
    private boolean openVideo(String filePath) {
        boolean hasFile = false;
        File file = new File(filePath);
        if (file.exists()) {
            hasFile = true;
            FixUtil.openVideo(core, filePath, "open_matisse");
        }
        return hasFile;
    }

    /**
     * 打开图片
     *
     * @param chatInfo 图片信息
     */
    private void openImage(ChatInfo chatInfo) {
        JsonModal extras = chatInfo.getExtras();
        if (extras != null) {
            String entryId = extras.optString("url");
            if (entryId != null) {
                String minEntryId = extras.optString("s_url");
                long size = extras.optLong("size");
                File file = new File(CdnUploadTask.getCachePath(main, entryId));
                if (file.exists()) {
                    FixUtil.openImage(core, file.getAbsolutePath(), null, 0, "open_matisse");
                } else {
                    String action;
                    if (minEntryId != null) {
                        File minFile = new File(CdnUploadTask.getCachePath(main, minEntryId));
                        if (minFile.exists()) {
                            FixUtil.openImage(core, minFile.getAbsolutePath(), entryId, size, "open_matisse");
                            return;
                        }
                    }

                    if (minEntryId == null)
                        action = String.valueOf(1);
                    else {
                        // 先下载缩略图，并附带原图地址和大小
                        action = String.format(Locale.US, "%d%s%s%s%d",
                                1, "\t", entryId, "\t", size);
                        // Switched so that the thumbnail, not the full image, is fetched.
                        entryId = minEntryId;
                    }
                    TaskDispatcher.push(new CdnDownloadTask(main, entryId, action));
                    core.showTextToast("文件正在下载");
                }
            }
        }
    }
}
