/*
 * Builds a share card for either a live stream or a meeting, shows its QR code, and lets the user
 * copy, send, save or share it. onLoad reads the event fields from the input: an empty code
 * selects live mode, otherwise meeting mode, and surl is stored as the URL for that mode. onClick
 * routes every button. For the album and social-share actions, createShareCard first renders the
 * card view into a cached JPEG and then calls the named method back by reflection. The tv_meeting
 * and tv_live buttons flip isLive and redraw through changeShareMode, and tv_live fetches a live
 * short link first when no live QR bitmap exists yet.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqParam;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixUtil;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.onetalk.util.GrantPermission;
import com.elleno.onetalk.util.LiveUtil;
import com.elleno.social.CommonUtil;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskSafeRef;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 直播 - 分享卡片
 */

public class AuxiLiveMeetingShareCardView implements AuxiPort, AuxiPost, CoreFree, View.OnClickListener {
    private CoreModal modal;
    private CoreActivity main;
    private AuxiLayout auxi;
    private LiveUtil mLive;
    /**
     * Card layout that createShareCard draws into a bitmap; Bitmap.createBitmap rejects a zero
     * width or height, so rendering only works once this view has been laid out.
     */
    private View mCard;

    /**
     * In meeting mode onLoad builds only meetingBitmap, so liveBitmap stays null until a short
     * link is fetched; the tv_live click checks that null to decide whether to request one.
     */
    private Bitmap liveBitmap;
    private Bitmap meetingBitmap;
    private Bitmap logoBitmap;

    /**
     * datetime must hold at least 12 compact digits in the form yyyyMMddHHmm, because initView and
     * createShareText take fixed substrings up to index 12 and would throw on a shorter value.
     */
    private String name, title, code, datetime;
    private String liveUrl, meetingUrl;
    private String eid;
    /**
     * Current mode; it drives the texts, the QR image, the visibility of the code row and the
     * cache file names, and it is toggled by the buttons, by link results and by update-live
     * messages.
     */
    private boolean isLive;
    /**
     * Read once from the input and used only for the first visibility of tv_live; later checks
     * read liveFlag from the live session instead.
     */
    private boolean liveFlag; // 是否有直播权限

    private ImageView ivQrcode, ivCopy;
    private TextView tvTime, tvDesc;

    private RelativeLayout rlCode;
    /**
     * True while a short-link request is pending, so repeated taps on tv_live start only one
     * request.
     */
    private boolean isLock;

    @Override
    public View onLoad(Object wnd, int width, int height, JsonModal data) {
        this.modal = new CoreModal(wnd);
        this.main = modal.getMain();
        mLive = (LiveUtil) modal.getFix().getTag();

        name = data.optString("name");
        title = data.optString("title");
        code = data.optString("code");
        // For example, code "" gives live mode and surl becomes liveUrl, while code "123456" gives
        // meeting mode and surl becomes meetingUrl.
        isLive = TextUtils.isEmpty(code);
        datetime = data.optString("datetime");

        if(isLive) liveUrl = data.optString("surl");
        else meetingUrl = data.optString("surl");
        eid = data.optString("eid");
        liveFlag = data.optBoolean("liveFlag");

        auxi = (AuxiLayout) modal.getScaledLayout(R.layout.auxi_live_meeting_share_card_view);
        initView(auxi);

        auxi.setAgency(this);
        return auxi;
    }

    private void initView(View v) {
        mCard = (LinearLayout) v.findViewById(R.id.ll_card);
        rlCode = (RelativeLayout) v.findViewById(R.id.rl_code);
        tvTime = (TextView) v.findViewById(R.id.tv_time);
        tvDesc = (TextView) v.findViewById(R.id.tv_desc);
        ivQrcode = (ImageView) v.findViewById(R.id.iv_qrcode);
        ivCopy = (ImageView) v.findViewById(R.id.iv_copy);
        ((TextView) v.findViewById(R.id.tv_title)).setText(title);
        // The code row is GONE in live mode, so it takes no space; changeShareMode later switches
        // it between VISIBLE and INVISIBLE and shifts tvTime by hand.
        if (isLive) rlCode.setVisibility(View.GONE);
        else ((TextView) v.findViewById(R.id.tv_code)).setText(code);

        // Characters 8–12 of yyyyMMddHHmm become HH:mm here, and characters 0–8 become yyyy-MM-dd
        // on the next line.
        tvTime.setText(String.format("%s:%s", datetime.substring(8, 10), datetime.substring(10, 12)));
        ((TextView) v.findViewById(R.id.tv_date)).setText(String.format("%s-%s-%s",
                datetime.substring(0, 4), datetime.substring(4, 6), datetime.substring(6, 8)));
        tvDesc.setText(String.format("推荐使用⌈%sApp⌋扫码%s", main.getString(R.string.app_name),
                isLive ? "加入直播" : "入会"));

        // Kept as a field so that onCreateLinkEnd can reuse the same logo when it builds the live
        // QR code later.
        logoBitmap = BitmapFactory.decodeResource(main.getResources(), R.drawable.ic_launcher);
        // Only the QR code for the starting mode is generated at load time.
        if (isLive) {
            liveBitmap = AssistUtil.createQRCodeWithLogo(main.getResources(), liveUrl,
                    main.getResDimensionPixelSize(R.dimen.logo_width), logoBitmap);
            ivQrcode.setImageBitmap(liveBitmap);
        } else {
            meetingBitmap = AssistUtil.createQRCodeWithLogo(main.getResources(), meetingUrl,
                    main.getResDimensionPixelSize(R.dimen.logo_width), logoBitmap);
            ivQrcode.setImageBitmap(meetingBitmap);
        }
        if (liveFlag) v.findViewById(R.id.tv_live).setVisibility(View.VISIBLE);

        ivCopy.setOnClickListener(this);
        v.findViewById(R.id.ll_send).setOnClickListener(this);
        v.findViewById(R.id.ll_weixin).setOnClickListener(this);
        v.findViewById(R.id.ll_link).setOnClickListener(this);
        v.findViewById(R.id.ll_save).setOnClickListener(this);
        v.findViewById(R.id.tv_meeting).setOnClickListener(this);
        v.findViewById(R.id.tv_live).setOnClickListener(this);
        v.findViewById(R.id.tv_cancel).setOnClickListener(this);
    }

    /**
     * 创建分享文案
     *
     * @return 文案内容
     */
    private String createShareText() {
        StringBuilder builder = new StringBuilder();
        // The invite text has four parts: who invites, the topic, the time as yyyy/MM/dd HH:mm,
        // and the join link for the current mode.
        builder.append(String.format("%s 邀请您%s", name, isLive ? "观看直播" : "参加会议")).append("\n");
        builder.append(String.format("%s主题：%s", isLive ? "直播" : "会议", title)).append("\n");
        builder.append(String.format("%s时间：%s", isLive ? "直播" : "会议",
                String.format("%s/%s/%s %s:%s", datetime.substring(0, 4), datetime.substring(4, 6),
                        datetime.substring(6, 8), datetime.substring(8, 10), datetime.substring(10, 12))))
                .append("\n\n");
        builder.append(String.format("点击链接直接%s：\n%s",
                isLive ? "加入直播" : "加入会议", isLive ? liveUrl : meetingUrl));
        // Only meetings have a code, so the ID line is added in meeting mode alone.
        if (!isLive) builder.append("\n\n").append(String.format("会议 ID：%s", code));
        builder.append("\n");
        return builder.toString();
    }

    /**
     * 拼接文件名
     */
    private byte[] createFileName() {
        StringBuilder builder = new StringBuilder();
        // Each part is a String.hashCode, joined as eid_title_datetime, with @code added in
        // meeting mode, such as "h1_h2_h3@h4". Callers MD5 the bytes to name the cached image, so
        // the live and meeting cards of the same event land in different files.
        builder.append(eid.hashCode());
        builder.append("_").append(title.hashCode());
        builder.append("_").append(datetime.hashCode());
        if (!isLive) builder.append("@").append(code.hashCode());
        return builder.toString().getBytes();
    }

    /**
     * 保存图片
     *
     * @param bm    图片
     * @param small 是否按小图保存
     * @return 结果
     */
    private boolean saveImage(Bitmap bm, boolean small) {
        // The image folder under the cache dir is shared with getImageUri and onSaveAlbum; all
        // three must agree on the folder and the naming, or lookups miss.
        File file = new File(main.getCacheDir(), "image");
        FileOutputStream out = null;
        try {
            if (!file.exists() && !file.mkdirs()) {
                CommonUtil.toast("生成分享卡片失败");
                return false;
            }
            // The small variant gets an "_s" suffix on the same MD5 name, which is what
            // getImageUri(true) looks for.
            out = new FileOutputStream(file + String.format(small ? "/%s_s.jpg" : "/%s.jpg",
                    LangUtil.toMD5(createFileName())));
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return true;
        } catch (Exception ex) {
            main.log.d("live share card cache image error", ex);
            CommonUtil.toast("生成分享卡片失败");
            return false;
        } finally {
            // Closing in finally releases the stream after both success and failure; errors from
            // close are ignored.
            if (null != out) try {
                out.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * 获取分享卡片
     *
     * @param small 是否获取小卡片
     * @return uri
     */
    private Uri getImageUri(boolean small) {
        File dir = new File(main.getCacheDir(), "image");
        File file = new File(dir, String.format(small ? "%s_s.jpg" : "%s.jpg",
                LangUtil.toMD5(createFileName())));
        // Returns null when the image is not cached yet, and createShareCard reads that as "render
        // needed"; the authority string has to match the FileProvider the app declares.
        return file.exists() ?
                FileProvider.getUriForFile(main, "com.elleno.onetalk.app.ydyj.fileProvider", file) : null;
    }

    @TargetApi(26)
    private void createShareCard(final JsonModal data) {
        // Removing method leaves only the callback's own data. The ll_weixin request keeps
        // position, so its length is 1 and it is small; the ll_save request keeps nothing, so its
        // length is 0 and it is full size.
        final String method = String.valueOf(data.remove("method"));
        final boolean isSmall = data.length() > 0;
        if (isSmall) {
            // A cached image for the same event and mode is reused: rendering is skipped and the
            // callback is called at once.
            if (getImageUri(true) != null) {
                TaskDispatcher.postReflex(this, method, new Class[]{JsonModal.class}, new Object[]{data});
                return;
            }
        } else {
            if (getImageUri(false) != null) {
                TaskDispatcher.postReflex(this, method);
                return;
            }
        }
        final boolean small = isSmall;
        TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Draws the card at its current on-screen size.
                Bitmap bm = Bitmap.createBitmap(mCard.getWidth(), mCard.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bm);
                mCard.draw(canvas);
                // The card is compressed into memory first so the small path can decode it again
                // with inSampleSize 2, which halves each side; 1080x1920 becomes 540x960, about a
                // quarter of the pixels.
                boolean b = bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                if (!b) {
                    CommonUtil.toast("生成分享卡片失败");
                    return;
                }
                if (small) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inSampleSize = 2;
                    bm = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, opts);
                }
                // The callback runs only after the file is saved; on failure saveImage has already
                // shown the toast.
                if (saveImage(bm, small)) {
                    if (small)
                        TaskDispatcher.postReflex(AuxiLiveMeetingShareCardView.this, method, new Class[]{JsonModal.class}, new Object[]{data});
                    else
                        TaskDispatcher.postReflex(AuxiLiveMeetingShareCardView.this, method);
                }
            }
        });
    }

    /*
        微信、朋友圈分享
     */

    @SuppressWarnings("unused")
    public void onWxShare(JsonModal data) {
        JsonModal param = new JsonModal(false);
        param.push("port", false);
        param.put("type", data.optInt("position"));
        // The thumb is the small card that createShareCard made sure exists before calling this
        // method; type takes the position sent by ll_weixin, which is 2.
        param.put("thumb", getImageUri(true));
        param.put("media", 0);
        param.put("autoClose", 1000);
        param.put("noVerbose", true);
        param.pop();
        // Opens the share page for the wxapi entry activity with these parameters.
        FixUtil.openFadePage(modal.getWeb(), AuxiSharePage.class, "wxapi.WXEntryActivity", null, param);
    }

    /*
        保存相册
     */

    @SuppressWarnings("unused")
    public void onSaveAlbum() {
        if (GrantPermission.checkStorage(main, false)) {
            TaskDispatcher.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        File dir = new File(main.getCacheDir(), "image");
                        // Reads the full-size cache file, which the ll_save path renders before
                        // calling this method.
                        File file = new File(dir, String.format("%s.jpg", LangUtil.toMD5(createFileName())));
                        if (file == null || !file.exists()) {
                            CommonUtil.toast("保存失败");
                            return;
                        }
                        File album = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        if (!album.exists() && !album.mkdirs()) {
                            CommonUtil.toast("保存失败");
                            return;
                        }
                        // Each %<t reuses the same timestamp argument, so the file is named
                        // IMG_yyyyMMdd_HHmmss.jpg.
                        File image = new File(String.format("%s/IMG_%tY%<tm%<td_%<tH%<tM%<tS.jpg", album.getAbsolutePath(),
                                System.currentTimeMillis()));
                        image.createNewFile();
                        DataUtil.copyFile(file, image);
                        // The broadcast asks the media scanner to index the copy so it appears in
                        // the gallery.
                        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(image));
                        main.sendBroadcast(intent);
                        CommonUtil.toast("保存成功");
                    } catch (Exception ex) {
                        main.log.d("live share card save album error", ex);
                        CommonUtil.toast("保存失败");
                    }
                }
            });
        }
    }

    /**
     * 刷新视图
     */
    @TargetApi(11)
    private void changeShareMode() {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // Reads the session flag, not the field, so the buttons follow live-status
                // updates.
                int liveFlag = mLive.getSession().optInt("liveFlag");
                // The meeting button shows only in live mode with flag 2; the live button shows
                // only in meeting mode with a nonzero flag.
                auxi.findViewById(R.id.tv_meeting).setVisibility(isLive && liveFlag == 2 ? View.VISIBLE : View.INVISIBLE);
                auxi.findViewById(R.id.tv_live).setVisibility(!isLive && liveFlag != 0 ? View.VISIBLE : View.INVISIBLE);
                // The offset is read before the visibility changes. tvTime moves up by the code
                // row's height when entering live mode and down when entering meeting mode, so
                // every caller flips isLive right before calling, keeping the shifts paired.
                int offset = rlCode.getMeasuredHeight();
                rlCode.setVisibility(!isLive ? View.VISIBLE : View.INVISIBLE);
                tvTime.setY(tvTime.getY() + (isLive ? -offset : offset));
                tvDesc.setText(String.format("推荐使用⌈%sApp⌋扫码%s", main.getString(R.string.app_name),
                        isLive ? "加入直播" : "入会"));
                ivQrcode.setImageBitmap(isLive ? liveBitmap : meetingBitmap);
            }
        });
    }

    /*
        生成直播短链
     */

    @SuppressWarnings("unused")
    public Object onCreateLinkStart(String eid) {
        // The start step of the TaskSafeRef pushed from onClick: it asks the server to shorten the
        // live page URL for this eid. It returns the status and body in the order of
        // onCreateLinkEnd's (int, JsonModal) parameters.
        JsonModal body = new JsonModal(false);
        String url = "https://app.service.example/zwwlisa/app/ecpot/live/latest/?eid=%s";
        int code = main.getMainHttp().reqData("link", new String[]{NetA2Mapper.encodeUrl(String.format(url, eid))},
                new NetReqParam("POST", null), body);
        return new Object[]{code, body};
    }

    @SuppressWarnings("unused")
    public void onCreateLinkEnd(int code, JsonModal body) {
        // The lock is released on success and on failure, so the user can tap again to retry.
        isLock = false;
        // Status 0 means success: surl becomes the live URL, a new QR code is built, and the card
        // switches into live mode.
        if (code == 0) {
            liveUrl = body.optString("surl");
            liveBitmap = AssistUtil.createQRCodeWithLogo(main.getResources(), liveUrl,
                        main.getResDimensionPixelSize(R.dimen.logo_width), logoBitmap);
            isLive = true;
            changeShareMode();
        } else {
            CommonUtil.toast("网络好像有问题，请稍后再试");
        }
    }

    /*
        点击
     */

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_copy:
                // Copies the meeting code; iv_copy sits in the code row, which is hidden in live
                // mode.
                AssistUtil.clipboard(main, code);
                CommonUtil.toast("复制成功");
                break;
            case R.id.ll_send:
                // The entry "share_to_user" is stored before the user picker opens, and the same
                // string comes back as the type in onMessage.
                JsonModal shared = new JsonModal(false);
                shared.put("entry", "share_to_user");
                main.setShared("select_user", shared);
                CoreInfo info = (CoreInfo) main.getSetting();
                FixUtil.openWebPage(modal.getWeb(), info.getAbsUrlWithHome("select-user-c.html"), "选择聊天", null);
                break;
            case R.id.ll_weixin:
                JsonModal path = new JsonModal(false);
                path.put("method", "onWxShare");
                path.put("position", 2);
                createShareCard(path);
                break;
            case R.id.ll_link:
                // Copies the full invite text built by createShareText.
                AssistUtil.clipboard(main, createShareText());
                CommonUtil.toast("复制成功");
                break;
            case R.id.ll_save:
                JsonModal save = new JsonModal(false);
                save.put("method", "onSaveAlbum");
                createShareCard(save);
                break;
            case R.id.tv_meeting:
                if (isLive) {
                    isLive = false;
                    changeShareMode();
                }
                break;
            case R.id.tv_live:
                if (!isLive) {
                    // Only the first tap while no request is pending starts one, and it uses
                    // LiveUtil.getEid() rather than the eid field.
                    if (liveBitmap == null) { // 直播链接没有时，重新生成
                        if (!isLock) {
                            isLock = true;
                            TaskDispatcher.push(new TaskSafeRef(this, "onCreateLinkStart",
                                    new Class[]{String.class}, new Object[]{LiveUtil.getEid()},
                                    "onCreateLinkEnd", new Class[]{int.class, JsonModal.class}));
                        }
                    } else {
                        isLive = true;
                        changeShareMode();
                    }
                }
                break;
            case R.id.tv_cancel:
                modal.post(null, "liveBack");
                break;
            default:
                break;
        }
    }

    /*
        监听
     */

    @Override
    public void onMessage(View v, String code, String type) {
        // code carries the selected users as a JSON array; null means nobody was chosen and
        // nothing is sent.
        if (TextUtils.equals(type, "share_to_user")) {
            if (code != null) {
                JsonModal content = new JsonModal(false);
                content.put("ctype", 0);
                content.put("content", createShareText());
                JsonModal users = new JsonModal(code);
                int len = users.length();
                // With more than one recipient, the content is serialized once and a new modal is
                // built from that JSON after each send, so every later recipient gets its own copy
                // of the original content.
                String json = len > 1 ? content.toGeneric().toString() : null;
                for (int i = 0; i < len; i++) {
                    users.ofModal(i);
                    ChatHandler.sendToChat(main, users.optString("uid"),
                            users.optInt("type"), content);
                    if (json != null) content = new JsonModal(json);
                    users.pop();
                }
                CommonUtil.toast("分享成功");
            }
        } else if (TextUtils.equals(type, "update-live")) {
            // Flag 0 forces meeting mode and removes tv_live; flag 2 while in meeting mode shows
            // tv_live again.
            int liveFlag = mLive.getSession().optInt("liveFlag");
            if (liveFlag == 0) {
                if (isLive) {
                    isLive = false;
                    changeShareMode();
                }
                auxi.findViewById(R.id.tv_live).setVisibility(View.GONE);
            } else if (liveFlag == 2 && !isLive) {
                auxi.findViewById(R.id.tv_live).setVisibility(View.VISIBLE);
            }
        }
    }

    /*
        释放
     */

    private void recycleBitmap(Bitmap bitmap) {
        // Skips null and already recycled bitmaps; liveBitmap or meetingBitmap can be null
        // depending on the mode used.
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    @Override
    public void destroy() {
        recycleBitmap(logoBitmap);
        recycleBitmap(meetingBitmap);
        recycleBitmap(liveBitmap);
    }
}
