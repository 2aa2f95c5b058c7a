/*
 * Builds a share card for a live stream or meeting from the load data: title, date and time, an
 * optional meeting code, and a QR code of the share URL with the app logo. A non-empty code
 * switches every label and the copied text to meeting wording. To share or save, the card view is
 * rendered to a JPEG in the cache image folder at full size or half scale, named by an MD5 of the
 * card's contents. The chosen action method is then invoked by name through
 * TaskDispatcher.postReflex. onMessage handles the share menu's choices and the chat targets
 * picked for forwarding.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.social.CommonUtil;
import com.elleno.util.AjwxUtil;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class AuxiLiveShareCardPage implements AuxiPort, AuxiPost, CoreFree, View.OnClickListener {
    /**
     * These fields are filled once in onLoad and read later by the share text and by
     * createFileName, so the cached image name stays the same for the page's life.
     */
    private String name, title, code, datetime;
    private String url, eid;

    private CoreActivity main;
    private FixCoreView core;
    private View mCard;

    @Override
    public View onLoad(Object main, int cid, int kid, JsonModal data) {
        AuxiModal modal = new AuxiModal(main);
        this.main = modal.getMain();
        this.name = data.optString("name");
        this.title = data.optString("title");
        this.url = data.optString("surl");
        this.eid = data.optString("eid");

        core = (FixCoreView) modal.getScaledLayout(R.layout.auxi_live_share_card_page);
        core.parent = modal.getParent();
        core.setQuickGestureMode(1);

        // 放入内容
        mCard = core.findViewById(R.id.ll_card);
        ((TextView) core.findViewById(R.id.tv_title)).setText(title);

        // An empty or missing code means a live stream; a non-empty one marks a meeting and shows
        // the code.
        code = data.optString("code");
        if (!TextUtils.isEmpty(code)) {
            TextView tvCode = (TextView) core.findViewById(R.id.tv_code);
            tvCode.setText(code);
            tvCode.setVisibility(View.VISIBLE);
        }

        // datetime must hold at least 12 digits laid out as year (0-4), month (4-6), day (6-8),
        // hour (8-10) and minute (10-12); anything shorter makes substring throw. The time label
        // shows HH:mm and the date label yyyy-MM-dd.
        datetime = data.optString("datetime");
        ((TextView) core.findViewById(R.id.tv_time))
                .setText(String.format("%s:%s",
                        datetime.substring(8, 10), datetime.substring(10, 12)));
        ((TextView) core.findViewById(R.id.tv_date))
                .setText(String.format("%s-%s-%s",
                        datetime.substring(0, 4), datetime.substring(4, 6), datetime.substring(6, 8)));
        ((TextView) core.findViewById(R.id.tv_desc))
                .setText(String.format("推荐使用⌈%sApp⌋扫码%s", this.main.getString(R.string.app_name),
                        TextUtils.isEmpty(code) ? "加入直播" : "入会"));

        // 生成带logo图标的二维码
        Bitmap logo = BitmapFactory.decodeResource(this.main.getResources(), R.drawable.ic_launcher);
        // The QR code encodes the surl value, with the launcher icon as its logo sized by the
        // logo_width dimension.
        Bitmap bitmap = AssistUtil.createQRCodeWithLogo(this.main.getResources(),
                url, this.main.getResDimensionPixelSize(R.dimen.logo_width), logo);

        ((ImageView) core.findViewById(R.id.iv_qrcode)).setImageBitmap(bitmap);
        ((TextView) core.findViewById(R.id.tv_copy))
                .setText(String.format("复制%s信息", TextUtils.isEmpty(code) ? "直播" : "会议"));

        core.findViewById(R.id.tv_copy).setOnClickListener(this);
        core.findViewById(R.id.tv_save).setOnClickListener(this);
        core.setAgency(this);
        return core;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onMessage(View from, String message, String key) {
        // The head tap opens the share view with entry share_live, the same key the next branch
        // handles.
        if (TextUtils.equals(key, "onClickHead")) {
            JsonModal modal = new JsonModal(false);
            modal.put("type", "$t");
            modal.put("key", AuxiShareView.class.getSimpleName());
            modal.put("entry", "share_live");
            AjwxUtil.runAjwxTask(core, "fix.layout", modal, null);
        } else if (TextUtils.equals(key, "share_live")) { // 分享内容
            // The share menu is closed first, then message is read as the chosen index; -1 means
            // nothing was picked, and a non-numeric message throws.
            FixUtil.closeTop(core);
            int index = Integer.parseInt(message);
            if (index != -1) {
                switch (index) {
                    case 0:
                    case 1: { // 发送到微信,朋友圈
                        JsonModal data = new JsonModal(false);
                        data.put("method", "onWxShare");
                        // WeChat targets are passed on as index plus 2, so 0 becomes 2 and 1
                        // becomes 3; the extra position key makes createShareCard render the
                        // half-size card.
                        data.put("position", index + 2);
                        createShareCard(data);
                        break;
                    }
                    case 2: { // 发送到好友
                        JsonModal data = new JsonModal(false);
                        data.put("entry", "send_to_user");
                        // The stored entry is send_to_user, the key whose branch below forwards
                        // the share text to the picked users.
                        main.setShared("select_user", data);
                        FixUtil.openWebPage(core, "select-user-c.html", "选择聊天", null);
                        break;
                    }
                    case 3: { // 复制
                        ClipboardManager cmb = (ClipboardManager) main
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        if (cmb != null) {
                            ClipData clip = ClipData.newPlainText(null, createShareText());
                            cmb.setPrimaryClip(clip);
                            CommonUtil.toast("复制成功");
                        }
                        break;
                    }
                    default: { // 分享链接
                        // Any other index shares the full-size card image as a link.
                        createShareCard("onShareLink");
                        break;
                    }
                }
            }
        } else if (TextUtils.equals(key, "send_to_user")) {
            if (message != null) {
         // 转发消息定义
                JsonModal forward = new JsonModal(false);
                forward.put("ctype", 0);
                forward.put("content", createShareText());

                // message is a list of targets, each with uid and type; ofModal(i) enters entry i
                // and pop returns to the list.
                JsonModal modal = new JsonModal(message);
                int length = modal.length();
                // With more than one target, the forward message is kept as a string and rebuilt
                // after every send, so each target gets a new object instead of the one handed to
                // the previous send; a single target skips the copy.
                String str = length > 1 ? forward.toGeneric().toString() : null;
                for (int i = 0; i < length; i++) {
                    modal.ofModal(i);
                    ChatHandler.sendToChat(main, modal.optString("uid"),
                            modal.optInt("type"), forward);
                    if (str != null) forward = new JsonModal(str);
                    modal.pop();
                }
                CommonUtil.toast("分享成功");
            }
        }
    }

    private String mCopyText;

    private String createShareText() {
        // The text is built on first use and cached in mCopyText; its inputs are set only in
        // onLoad, so the cache never goes stale for this page.
        if (mCopyText == null) {
            boolean isMeeting = !TextUtils.isEmpty(code);
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("%s 邀请您%s", name, isMeeting ? "参加会议" : "观看直播")).append("\n");
            sb.append(String.format("%s主题：%s", isMeeting ? "会议" : "直播", title)).append("\n");
            sb.append(String.format("%s时间：%s", isMeeting ? "会议" : "直播",
                    String.format("%s/%s/%s %s:%s", datetime.substring(0, 4), datetime.substring(4, 6),
                            datetime.substring(6, 8), datetime.substring(8, 10), datetime.substring(10, 12))))
                    .append("\n\n");
            sb.append(String.format("点击链接直接%s：\n%s", isMeeting ? "加入会议" : "加入直播", url));
            if (isMeeting) {
                // Only meetings append the ID line, after a blank line.
                sb.append("\n\n").append(String.format("会议 ID：%s", code));
            }
            sb.append("\n");
            mCopyText = sb.toString();
        }
        return mCopyText;
    }

    private void createShareCard(String action) {
        // Carries only the method name, so after it is removed nothing remains and the full-size
        // card is used.
        JsonModal data = new JsonModal(false);
        data.put("method", action);
        createShareCard(data);
    }

    private void createShareCard(JsonModal data) {
        // The method name is removed so that any keys still left decide the size: one or more
        // extra keys, such as position, ask for the half-size image, and the same object, now
        // without method, is passed to the target method.
        String method = String.valueOf(data.remove("method"));
        boolean isSmall = data.length() > 0;
        if (isSmall) {
            // If the cached image for this size already exists, the action runs at once without
            // rendering again.
            if (getImageUri(true) != null) {
                TaskDispatcher.postReflex(this, method,
                        new Class[]{JsonModal.class}, new Object[]{data});
                return;
            }
        } else if (getImageUri(false) != null) {
            TaskDispatcher.postReflex(this, method);
            return;
        }

        TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                // 转换为bitmap
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Draws the card view at its current laid-out size into an ARGB_8888 bitmap; the
                // view must already be measured, since a zero width or height makes createBitmap
                // throw.
                Bitmap bm = Bitmap.createBitmap(mCard.getWidth(),
                        mCard.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bm);
                mCard.draw(canvas);

                boolean success = bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                if (!success) {
                    CommonUtil.toast("生成分享卡片失败");
                } else {
                    if (isSmall) { // 压缩一倍
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // inSampleSize 2 halves each side when decoding the JPEG, so an 800 by
                        // 1200 card becomes 400 by 600, a quarter of the pixels.
                        opts.inSampleSize = 2;
                        bm = BitmapFactory.decodeStream(new ByteArrayInputStream(baos
                                .toByteArray()), null, opts);
                    }

                    // The action runs only after the file is written, because each action reads
                    // the cached image file.
                    if (saveImage(bm, isSmall)) {
                        if (isSmall) {
                            TaskDispatcher.postReflex(AuxiLiveShareCardPage.this, method,
                                    new Class[]{JsonModal.class}, new Object[]{data});
                        } else {
                            TaskDispatcher.postReflex(AuxiLiveShareCardPage.this, method);
                        }
                    }
                }
                // The bitmap currently held is recycled whether the file was written or a step
                // failed.
                if (bm != null && !bm.isRecycled()) {
                    bm.recycle();
                }
            }
        });
    }

    /**
     * Joins the hash codes of eid, title, datetime and, for meetings, code with underscores; the
     * same card contents always give the same bytes, so the MD5 name lets getImageUri find a saved
     * image again.
     */
    private byte[] createFileName() {
        StringBuilder sb = new StringBuilder();
        sb.append(eid.hashCode());
        sb.append("_").append(title.hashCode());
        sb.append("_").append(datetime.hashCode());
        if (!TextUtils.isEmpty(code)) {
            sb.append("_").append(code.hashCode());
        }
        return sb.toString().getBytes();
    }

    private boolean saveImage(Bitmap bm, boolean isSmall) {
        FileOutputStream fos = null;
        try {
            File imgDir = new File(main.getCacheDir(), "image");
            if (!imgDir.exists()) {
                if (!imgDir.mkdirs()) {
                    CommonUtil.toast("生成分享卡片失败");
                    return false;
                }
            }
            // The full-size file is <md5>.jpg and the half-size one <md5>_s.jpg; the leading slash
            // is needed because the name is appended to the directory path as a string.
            String fileName = String.format(isSmall ? "/%s_s.jpg" : "/%s.jpg",
                    LangUtil.toMD5(createFileName()));
            fos = new FileOutputStream(imgDir + fileName);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            return true;
        } catch (Exception ex) {
            // Any I/O failure is logged and shown as a toast, and returning false stops
            // createShareCard from running the action.
            main.log.d("live share card cache image error", ex);
            CommonUtil.toast("生成分享卡片失败");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
        }
        return false;
    }

    // 获取缓存图片路径
    private Uri getImageUri(boolean isSmall) {
        File imgDir = new File(main.getCacheDir(), "image");
        String fileName = String.format(isSmall ? "%s_s.jpg" : "%s.jpg",
                LangUtil.toMD5(createFileName()));
        File r = new File(imgDir, fileName);
        // Returns a content URI through the FileProvider authority only when the file exists; null
        // tells createShareCard it must render the card first.
        return r.exists() ? FileProvider.getUriForFile(main,
                "com.elleno.onetalk.app.ydyj.fileProvider", r) : null;
    }

    /**
     * Called by name through postReflex after the full-size card is cached; copies that file into
     * the public Pictures folder.
     */
    public void onSaveAlbum() {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                try {
                    File imgDir = new File(main.getCacheDir(), "image");
                    File file = new File(imgDir, String.format("%s.jpg",
                            LangUtil.toMD5(createFileName())));

                    if (file == null || !file.exists()) {
                        CommonUtil.toast("保存失败");
                    } else {
                        File sdcardImgDir = Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        if (!sdcardImgDir.exists()) {
                            if (!sdcardImgDir.mkdirs()) {
                                CommonUtil.toast("保存失败");
                                return;
                            }
                        }

                        // 当前时间作为文件名
                        String fileName = String.format("%s/IMG_%tY%<tm%<td_%<tH%<tM%<tS.jpg",
                                sdcardImgDir.getAbsolutePath(), System.currentTimeMillis());
                        // Every %tY and %< conversion in the name reuses the one timestamp
                        // argument, giving a name shaped like IMG_yyyyMMdd_HHmmss.jpg.
                        File sdcardFile = new File(fileName);

                        // 把本地文件拷贝到sdcard目录
                        sdcardFile.createNewFile();
                        DataUtil.copyFile(file, sdcardFile);

                        // 广播通知sd卡刷新
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(sdcardFile));
                        // The media scanner broadcast makes the copied file show up in gallery
                        // apps.
                        main.sendBroadcast(intent);
                        CommonUtil.toast("保存成功");
                    }
                } catch (Exception ex) {
                    main.log.d("live share card save album error", ex);
                    CommonUtil.toast("保存失败");
                }
            }
        });
    }

    public void onShareLink() {
        // Reached only after createShareCard found or wrote the full-size image, so
        // getImageUri(false) is expected to be non-null here.
        AppUtil.shareLink(main, "分享到", getImageUri(false).toString());
    }

    public void onWxShare(JsonModal data) {
        JsonModal modal = new JsonModal(false);
        modal.push("port", false);
        // type is the position set in onMessage (2 or 3), and thumb is the URI of the half-size
        // image that createShareCard has made sure exists.
        modal.put("type", data.optInt("position"));
        modal.put("thumb", getImageUri(true));
        modal.put("media", 0);
        modal.put("autoClose", 1000);
        modal.put("noVerbose", true);
        modal.pop();
        FixUtil.openFadePage(core, AuxiSharePage.class, "wxapi.WXEntryActivity", null, modal);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_copy: {
                String copy = createShareText();
                if (!TextUtils.isEmpty(copy)) {
                    ClipboardManager cmb = (ClipboardManager) main
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cmb != null) {
                        ClipData clip = ClipData.newPlainText(null, copy);
                        cmb.setPrimaryClip(clip);
                        CommonUtil.toast("复制成功");
                    }
                }
                break;
            }
            case R.id.tv_save: {
                if (GrantPermission.checkStorage(main, false)) {
                    // Saving to the album needs the full-size image, so onSaveAlbum is sent
                    // without extra keys.
                    createShareCard("onSaveAlbum");
                }
                break;
            }
        }
    }

    @Override
    public void destroy() {
        main.setFreePost(true, null, "close_share");
    }
}
