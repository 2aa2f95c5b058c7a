/*
 * Runs a full-screen QR scanner. onLoad wraps the scaled layout in a FixCoreView, builds QR-only
 * decode hints and tints the base layout black. The camera starts when onMessage gets target
 * "loaded", and a gallery pick arrives as target "gallery" with a file path. Codes from the camera
 * and codes decoded from a picture both end in handleResult. With analyse above 0 it returns the
 * raw text under entry; otherwise it opens a scanned user-info link as a user detail, or passes
 * any other text on as "qr_text". Each path then finishes the activity.
 */
package com.elleno.onetalk.view;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.fix.FixCoreView;
import com.elleno.onetalk.fix.FixGrantPort;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.ChatGallery;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

@TargetApi(9)
public class AuxiQRCodeScannerPage implements AuxiPort, AuxiPost, CoreFree,
        ZXingScannerView.ResultHandler, View.OnClickListener {
    private FixCoreView core;
    /**
     * 0 handles the result here; above 0 returns the text to the caller; 2 also opens external
     * URLs.
     */
    private int analyse;
    /**
     * Shared-data key used to return the result when analyse is above 0.
     */
    private String entry;
    private CoreActivity main;
    private ZXingScannerView mScannerView;
    private Map<DecodeHintType, Object> mHints;

    @Override
    public View onLoad(Object handle, int width, int height, JsonModal data) {
        AuxiModal modal = new AuxiModal(handle);
        main = modal.getMain();
        analyse = data.optInt("analyse");
        entry = data.optString("entry");
        View view = modal.getScaledLayout(R.layout.auxi_qrcode_scanner_page);
        core = new FixCoreView(main);
        core.setAgency(this);
        core.addView(view);
        // The hints are reused for both decoding passes of a gallery picture.
        mHints = new EnumMap<>(DecodeHintType.class);
        mHints.put(DecodeHintType.TRY_HARDER, BarcodeFormat.QR_CODE);
        mHints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        mHints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        initView();
        // The black tint is cleared again in destroy.
        main.getBaseLayout().setTintShadow(Color.BLACK);
        FixGrantPort.forCamera(false).to(core);
        return core;
    }

    private void initView() {
        mScannerView = (ZXingScannerView) core.findViewById(R.id.scanner);
        mScannerView.setFormats(Collections.singletonList(BarcodeFormat.QR_CODE));
        mScannerView.setAutoFocus(true);
        mScannerView.setSquareViewFinder(true);
        mScannerView.setShouldScaleToFill(false);
        mScannerView.setAspectTolerance(0.5f);
        mScannerView.setResultHandler(this);
        View ivChooseImage = core.findViewById(R.id.ll_choose);
        ivChooseImage.setOnClickListener(this);
        core.findViewById(R.id.iv_close).setOnClickListener(this);
    }

    @Override
    public void onMessage(View view, String data, String target) {
        if (TextUtils.equals(target, "loaded")) {
            mScannerView.startCamera();
        } else if (TextUtils.equals(target, "gallery")) {
            // An empty path means no picture was chosen, so camera scanning resumes.
            if (TextUtils.isEmpty(data)) {
                mScannerView.resumeCameraPreview(this);
            } else {
                decodeQRImage(data);
            }
        }
    }

    @Override
    public void destroy() {
        mScannerView.stopCamera();
        main.getBaseLayout().setTintShadow(0);
    }

    @Override
    public void handleResult(Result result) {
        // An empty result resumes the preview and waits for the next scan.
        if (TextUtils.isEmpty(result.getText())) {
            mScannerView.resumeCameraPreview(this);
            return;
        }
        String uid = null;
        if (analyse > 0) {
            boolean open = false;
            String text = result.getText();
            // With analyse 2 an external URL is opened at once and reported with open=true; with
            // analyse 1 open is always false.
            if (analyse == 2 && AssistUtil.isExtUrl(text)) {
                open = true;
                AssistUtil.openExtUrl(main.getBaseLayout().getWebParent(), main, text);
            }
            JsonModal data = new JsonModal(false);
            data.put("open", open);
            data.put("text", text);
            main.setShared(entry, data);
            main.setFreePost(true, null, entry);
            main.finish();
            return;
        }
        // Only text containing "://" is parsed. A card link with id=42 gives uid "42". An empty
        // id, or a path without "user-info", clears uid, so the text goes to the plain-text
        // branch. A parse exception also leaves uid null.
        if (result.getText().contains("://")) {
            try {
                Uri uri = Uri.parse(result.getText());
                uid = uri.getQueryParameter("id");
                if (uid != null && (uid.length() == 0 || uri.getPath() == null
                        || !uri.getPath().contains("user-info"))) {
                    uid = null;
                }
            } catch (Exception e) {
            }
        }
        if (uid != null) {
            JsonModal jsonModal = new JsonModal(false);
            CoreInfo coreInfo = (CoreInfo) main.getSetting();
            jsonModal.put("uid", uid);
            // addIfNecessary is false when the scanned uid is the user's own.
            jsonModal.put("addIfNecessary", !TextUtils.equals(coreInfo.getUid(), uid));
            main.parent.setPost("onClickHead(-15)", null);
            main.setShared("user_detail", jsonModal);
            main.finish();
        } else {
            main.parent.setFreePost(true, "onClickHead(-16)", null);
            main.setShared("qr_text", result.getText());
            main.finish();
        }
    }

    private void decodeQRImage(final String path) {
        // The pushed task decodes the file, and syncHandleResult posts the outcome back through
        // TaskDispatcher.post.
        TaskDispatcher.push(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = getDecodeAbleBitmap(path);
                final Result result = syncDecodeQRCode(bitmap);
                syncHandleResult(result);
            }
        });
    }

    private void syncHandleResult(final Result result) {
        TaskDispatcher.post(new Runnable() {
            @Override
            public void run() {
                // A null result covers both an unreadable file and a picture with no code: a toast
                // is shown and camera scanning resumes.
                if (result == null) {
                    core.showTextToast("无法识别图片中的二维码");
                    mScannerView.resumeCameraPreview(AuxiQRCodeScannerPage.this);
                } else {
                    handleResult(result);
                }
            }
        });
    }

    /**
     * Tries HybridBinarizer first and, if that throws, retries once with GlobalHistogramBinarizer
     * on the same pixels. A null bitmap throws at getWidth inside the try, and since source is
     * still null the retry is skipped and null is returned.
     */
    private Result syncDecodeQRCode(Bitmap bitmap) {
        MultiFormatReader multiFormatReader = null;
        Result result = null;
        RGBLuminanceSource source = null;
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // One int per pixel: a 300 by 400 picture needs 120000 ints.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // The bitmap is recycled once its pixels are copied, so callers must not use it
            // afterwards.
            bitmap.recycle();
            source = new RGBLuminanceSource(width, height, pixels);
            multiFormatReader = new MultiFormatReader();
            result = multiFormatReader.decode(new BinaryBitmap(new HybridBinarizer(source)), mHints);
        } catch (Exception e) {
            core.log.d(e.getMessage(), e);
            if (source != null && multiFormatReader != null) {
                try {
                    result = multiFormatReader.decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), mHints);
                } catch (Throwable e2) {
                    core.log.d(e2.getMessage(), e2);
                }
            }
        }
        // The reader is reset after either pass, success or not.
        if (multiFormatReader != null) {
            multiFormatReader.reset();
        }
        return result;
    }

    private Bitmap getDecodeAbleBitmap(String picturePath) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(picturePath, options);
            // Scales large pictures toward about 400 pixels high: a 1900-high image gives 4.
            // Anything under 400 high gives 0, which is raised to 1. A file that can't be read
            // yields null from the second decodeFile.
            int sampleSize = options.outHeight / 400;
            if (sampleSize <= 0) {
                sampleSize = 1;
            }
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(picturePath, options);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_choose) {
            ChatGallery.launch(main);
        } else if (v.getId() == R.id.iv_close) {
            // Closing finishes without sharing any result.
            main.finish();
        }
    }
}
