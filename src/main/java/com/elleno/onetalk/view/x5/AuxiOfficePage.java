/*
 * Shows a document given by a URL or path, downloading it first into a per-path cache file when it
 * is not cached yet, and then displaying it in the X5 file reader, handing it to the system print
 * service, or opening it in an external app. onLoad chooses a mode and returns either the final
 * view or a placeholder. onRender, onDownloadComplete and onDownloadProgress later find that
 * placeholder as the base layout's last child with id 1, then replace or update it. The static
 * useX5 flag, persisted per user, is shared by every page and steers later mode choices.
 */
package com.elleno.onetalk.view.x5;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.support.v4.print.PrintHelper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsReaderView;
import com.elleno.app.CoreActivity;
import com.elleno.net.NetBaseRes;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.util.AssistUtil;
import com.elleno.onetalk.util.CdnUploadTask;
import com.elleno.onetalk.util.PrintPdfAdapter;
import com.elleno.onetalk.view.MainRootRender;
import com.elleno.onetalk.view.WebModal;
import com.elleno.onetalk.view.X5WebView;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.util.TaskReflex;
import com.elleno.view.AuxiLayout;
import com.elleno.view.AuxiModal;
import com.elleno.view.AuxiPort;
import com.elleno.view.AuxiPost;
import com.elleno.view.BaseLayout;
import com.elleno.view.CoreFree;
import com.elleno.webview.WebX5Render;

import java.io.File;
import java.net.URLConnection;

public class AuxiOfficePage implements
        AuxiPort, AuxiPost, CoreFree, WebX5Render.X5Render, View.OnClickListener {

    /**
     * Host wrapper around the handle passed to onLoad; every later method reaches the activity and
     * base layout through it, so onLoad must run first.
     */
    private AuxiModal modal;
    /**
     * Lifecycle hook set just before opening the file externally; it is released whenever the page
     * closes.
     */
    private CoreFree openLife;
    /**
     * Cache location derived from path; a sidecar "-info.txt" next to it keeps a name used to
     * guess the MIME type on later loads.
     */
    private File file;
    private String path;
    private String mime;
    private String pkgName;
    private String clsName;
    private int mode; // 0:可以X5Office  1:使用快速 2:使用打印
    private boolean isPrint;
    public static boolean useX5 = false;

    /**
     * Kept so destroy can stop the reader.
     */
    private TbsReaderView mReaderView;

    @Override
    public View onLoad(Object handle, int w, int h, JsonModal data) {
        modal = new AuxiModal(handle);
        MainRootRender.setTitleColor(modal.getMain());
        path = data.optString("path");
        // Resolved before getCacheFile, because the cache file name is derived from this absolute
        // form.
        path = WebModal.create(modal.getBase()).getAbsoluteUrl(path);
        file = getCacheFile();
        if(data.optBoolean("ignoreCache") && file.exists()){
            file.delete();
        }
        // The cache file name may not carry a usable extension, so the sidecar written by
        // onDownloadStart supplies a name to guess from instead.
        mime = URLConnection.guessContentTypeFromName(file.getName());
        if(LangUtil.isEmpty(mime)){
            String t = DataUtil.readText(file.getAbsolutePath() + "-info.txt");
            if(t != null){
                mime = URLConnection.guessContentTypeFromName(t);
            }
        }
        pkgName = data.optString("packageName");
        clsName = data.optString("className");
        isPrint = data.optBoolean("print");
        if(isPrint){
            mode = 2;
        }else{
            // Mode 0 needs both no target package and X5 already known to work; any requested
            // package forces the external app path.
            mode = pkgName == null && useX5 ?
                    0 : 1;
        }

        if(mode == 0){
            CoreActivity main = modal.getMain();
            // When X5 is already usable, the reader view is returned at once; otherwise initX5
            // reports back later through onRender, and a logo placeholder with id 1 stands in
            // until then.
            if(WebX5Render.initX5(main, this, true)) {
                return useReader();
            }
            FrameLayout layout = new FrameLayout(main);
            layout.setId(1);
            ImageView logo = new ImageView(main);
            logo.setImageResource(R.drawable.webapp);
            Resources res = main.getResources();
            int wh = res.getDimensionPixelSize(R.dimen.head_size);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(wh, wh);
            lp.gravity = Gravity.CENTER;
            layout.addView(logo, lp);
            return layout;
        }
        return useQuick();
    }

    @Override
    public void onRender(final int code) {
        // The code is 0 when the X5 core is usable, and useX5 is updated before the mode check
        // below reads it.
        useX5 = code == 0; //x5内核加载
        final BaseLayout base = modal.getBase();
        if(base == null) return;

        int sz = base.getChildCount();
        final View placeholder = base.getChildAt(sz - 1);
        // If the last child is no longer the id-1 placeholder, a real view is already showing and
        // nothing is replaced.
        if(placeholder == null || placeholder.getId() != 1){
            Logger.t("WebX5Render", "X5 layout incorrect", Logger.LEVEL_WARN);
            return;
        }
        if(code == 1){ //首次打开询问失败
            alert(base, placeholder);
            return;
        }
        // Leaves print mode 2 and quick mode 1 unchanged.
        if(!useX5 && mode == 0){
            mode = 1; //X5Office不可用 使用快速Office
        }
        render(base, placeholder);
    }

    /** 释放并销毁界面 */
    @Override
    public void destroy() {
        if(mReaderView != null) {
            mReaderView.onStop();
            mReaderView = null;
        }
        if(openLife != null) {
            openLife.destroy();
            openLife = null;
        }
    }

    /** 监听消息 */
    @Override
    public void onMessage(View source, String message, String from) {
        // Only reacts to the stopped event while the activity is not already finishing; it then
        // releases the hook and closes the page.
        if("onActivityStopped".equals(from) && !modal.getMain().isFinishing()) {
            if(openLife != null) {
                openLife.destroy();
                openLife = null;
            }
            modal.getMain().finish();
        }
    }

    private void alert(final BaseLayout base, final View placeholder){
        DialogInterface.OnClickListener ck = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Declining stores "0" for this user and shows the file through the quick path;
                // the other button allows the X5 download over mobile data and retries init, which
                // calls onRender again with a new code.
                if(i == DialogInterface.BUTTON_NEGATIVE){
                    useX5(base.main, false);
                    render(base, placeholder);
                }else{
                    QbSdk.setDownloadWithoutWifi(true);
                    WebX5Render.initX5(base.main, AuxiOfficePage.this, false);
                }
            }
        };
        // Dismissing the dialog is treated the same as declining.
        DialogInterface.OnCancelListener cc = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                useX5(base.main, false);
                render(base, placeholder);
            }
        };
        X5WebView.alert(base.main, ck, cc);
    }

    /**
     * Swaps the placeholder, which is always the last child, for the real view and reuses its
     * layout params so the new view fills the same slot.
     */
    private void render(BaseLayout base, View placeholder){
        ViewGroup.LayoutParams lp = placeholder.getLayoutParams();
        base.removeViewAt(base.getChildCount() - 1);
        base.addView(mode == 0 ? useReader() : useQuick(), lp);
    }

    /**
     * Prints, or hands the file to another app, when the file is cached; otherwise it starts a
     * download and returns a progress view.
     */
    private View useQuick(){
        if(file.exists()){
            final CoreActivity main = modal.getMain();
            try {
                // Printing happens only in mode 2 with no target package; an image that fails to
                // decode, or a type other than image or PDF, falls through to the external open
                // below.
                if(mode == 2 && pkgName == null){ //仅打印模式支持
                    PrintHelper.OnPrintFinishCallback cb = new PrintHelper.OnPrintFinishCallback() {
                        @Override
                        public void onFinish() {
                            modal.getMain().finish();
                        }
                    };
                    if(mime.startsWith("image")) {
                        Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                        if (b != null) {
                            PrintHelper p = new PrintHelper(main);
                            p.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                            // Swaps a trailing extension of 3 to 5 non-space characters for .pdf
                            // to name the print job, so "scan.jpeg" becomes "scan.pdf".
                            String pdfName = file.getName().replaceAll("\\.\\S{3,5}+$", ".pdf");
                            p.printBitmap(pdfName, b, cb);
                            return createView("图片保存路径：\n" + file.getAbsolutePath());
                        }
                    }else if(mime.endsWith("pdf")) {
                        PrintManager printManager = (PrintManager) main.getSystemService(Context.PRINT_SERVICE);
                        PrintAttributes.Builder builder = new PrintAttributes.Builder();
                        builder.setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                                .setMediaSize(PrintAttributes.MediaSize.UNKNOWN_PORTRAIT);
                        PrintAttributes attr = builder.build();
                        printManager.print(file.getName(), new PrintPdfAdapter(file, cb), attr);
                        return createView("文档保存路径：\n" + file.getAbsolutePath());
                    }
                }
                // The hook is set before the app is launched, so onClick, onMessage and destroy
                // can release it.
                openLife = AssistUtil.setLifecycle(main);
                AppUtil.openBrowser(main, Uri.fromFile(file).toString(), mime, pkgName, clsName);
                return createView("文档保存路径：\n" + file.getAbsolutePath());
            } catch (Exception ex) {
                main.log.d("open error", ex);
                return createView("文档打开失败，请在文件管理内打开以下文件：\n" + file.getAbsolutePath());
            }
        }
        return download();
    }

    private View useReader(){
        if(file.exists()){
            final CoreActivity main = modal.getMain();
            // The extension comes from the URL, not the cache file; for "a/b.docx" it is "docx",
            // and with no dot at all the file is tried as a PDF.
            int ix = path.lastIndexOf('.');
            String fileExt = ix == -1 ? "pdf" : path.substring(ix + 1);
            TbsReaderView.ReaderCallback cb = new TbsReaderView.ReaderCallback() {
                @Override
                public void onCallBackAction(Integer integer, Object ja, Object jb) {
                    if(!Logger.IGNORE_DEBUG_LOG) {
                        Logger.t("TbsReaderView", "onCallBackAction=" + integer + "=" + ja + "=" + jb);
                    }
                }
            };
            TbsReaderView reader = new TbsReaderView(main, cb);
            // The reader is used only if it accepts this extension; otherwise the quick path opens
            // the file with the system instead.
            if (reader.preOpen(fileExt, false)) {
                Bundle localBundle = new Bundle();
                localBundle.putString("filePath", file.getAbsolutePath());
                // The reader's temporary files go into the cache file's own directory.
                localBundle.putString("tempPath", file.getParent());
                reader.openFile(localBundle);
                // The wrapper registers this page as its agency and has no id 1, so later
                // placeholder lookups leave it alone.
                AuxiLayout layout = new AuxiLayout(main);
                layout.setAgency(this);
                layout.addView(reader);
                mReaderView = reader;
                return layout;
            }
            main.log.d("X5 not support file: " + file.getAbsolutePath(), Logger.LEVEL_WARN);
            return useQuick(); // 系统Office
        }
        return download();
    }

    private File getCacheFile(){
        CoreActivity main = modal.getMain();
        return new File(CdnUploadTask.getCachePath(main, path));
    }

    /**
     * Content-Length of the current download; onDownloadStart sets it to -1 once an attempt ends,
     * which stops the progress loop and marks the attempt as done.
     */
    private long size;
    private File tempFile;
    private long startMS;
    private boolean okay;
    private Runnable progLoop;
    private View download(){
        // A second call after a finished attempt means the file is still missing, so the failure
        // is shown instead of downloading again forever.
        if(size == -1) {
            return createView("文档下载失败：\n" + path);
        }
        // The start and completion steps are named as strings, so onDownloadStart and
        // onDownloadComplete must stay public under these exact names.
        TaskDispatcher.startSafeRef(this, "onDownloadStart"
                , null, null, "onDownloadComplete", null);
        return createView("文档下载中...");
    }

    /**
     * Headers are read only when Content-Length is present; without it there is no MIME learning,
     * no progress and no length check.
     */
    public Object onDownloadStart(){
        CoreActivity main = modal.getMain();
        NetBaseRes res = main.getMainHttp().request(path, null, null, null).sendBaseReq();
        String header, guess, e = null;
        String s = res.getHeaderValue("Content-Length");
        if(LangUtil.hasLength(s)){
            e = res.getHeaderValue("Content-Encoding");
            if(e != null) main.log.d("content encoding: " + e);
            header = res.getHeaderValue("Content-Disposition");
            if(header != null){
                header = Uri.decode(header);
                main.log.d("content disposition: " + header);
                // The whole decoded Content-Disposition value is used as a file name, and only a
                // recognisable one is stored in the sidecar.
                guess = URLConnection.guessContentTypeFromName(header);
                if(LangUtil.hasLength(guess)){
                    mime = guess;
                    DataUtil.copyTo(header, new File(file.getAbsolutePath() + "-info.txt"), false);
                }
            }
            header = res.getHeaderValue("Content-Type");
            main.log.d("content type: " + header);
            // Content-Type is only a fallback; from "application/pdf" the sidecar gets "data.pdf",
            // so the next load can guess the type from the name.
            if(LangUtil.isEmpty(mime)) {
                mime = header;
                guess = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                if (guess != null) {
                    DataUtil.copyTo("data." + guess, new File(file.getAbsolutePath() + "-info.txt"), false);
                }
            }
            size = Long.parseLong(s);
            main.log.d("content length: " + size);
            // Downloads over 1048576 bytes get a progress update every second, measured from the
            // length of the ".tmp" file.
            if(size > 1024 * 1024){ //1M以上启用进度反馈
                startMS = System.currentTimeMillis();
                tempFile = new File(file.getAbsolutePath() + ".tmp");
                progLoop = new TaskReflex(this, "onDownloadProgress");
                TaskDispatcher.post(progLoop, 1000L);
            }
        }
        okay = res.writeTo(file);
        // The length check is skipped when a Content-Encoding was sent, because then the stored
        // length need not match the header; on a mismatch the file is deleted so the next render
        // reports failure.
        if(okay && size > 0 && LangUtil.isEmpty(e) && size != file.length()){
            okay = false;
            file.delete();
        }
        size = -1;
        // Returns whether the activity is still running.
        return !main.isFinishing();
    }

    public void onDownloadComplete(){
        BaseLayout base = modal.getBase();
        if(base == null) return;

        int sz = base.getChildCount();
        View placeholder = base.getChildAt(sz - 1);
        // Re-renders only while the id-1 placeholder is still last; render then finds either the
        // file or, after a failed attempt, the failure message.
        if(placeholder == null || placeholder.getId() != 1) return;

        render(base, placeholder);
    }

    public void onDownloadProgress(){
        // A size of -1 or 0 means the download has ended or has no known length, so the loop stops
        // here without reposting.
        if(size <= 0) return;

        CoreActivity main = modal.getMain();
        if(main.isFinishing()) return;

        BaseLayout base = modal.getBase();
        if(base == null) return;

        int sz = base.getChildCount();
        View placeholder = base.getChildAt(sz - 1);
        if(placeholder == null || placeholder.getId() != 1) return;

        // Child 0 of the createView placeholder is its message text.
        TextView tv = (TextView) ((ViewGroup) placeholder).getChildAt(0);
        double prog = tempFile.length();
        // For example, 524288 bytes of a 2097152-byte file gives 25.0%.
        double per = prog * 100 / size;
        // Whole seconds since the download started, used to compute an average speed in bytes per
        // second.
        long spendS = (System.currentTimeMillis() - startMS) / 1000;
        double speed = prog / spendS;
        String msg = String.format("文档下载中 (%.1f%%), %s, %s/S",
                per, AssistUtil.toByteUnit(size), AssistUtil.toByteUnit(speed));
        tv.setText(msg);
        // Reposts the same runnable each second until one of the checks above returns early.
        TaskDispatcher.post(progLoop, 1000L);
    }

    private View createView(CharSequence text) {
        CoreActivity main = modal.getMain();
        AuxiLayout fl = new AuxiLayout(main);
        fl.setAgency(this);
        // Id 1 marks this view as the placeholder that the download and render callbacks look for
        // and replace.
        fl.setId(1);
        TextView tv = new TextView(main);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, main.getResDimensionPixelSize(R.dimen.page_content_text_size));
        tv.setTextColor(main.getResColor(R.color.page_cell_title));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        int margin = main.getResDimensionPixelSize(R.dimen.page_content_margin_vertical);
        lp.bottomMargin = margin;
        lp.topMargin = margin;
        lp.rightMargin = margin;
        lp.leftMargin = margin;
        fl.addView(tv, lp);
        // 关闭按钮
        Button btn = new Button(main);
        btn.setText("关闭");
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, main.getResDimensionPixelSize(R.dimen.page_button_text_size));
        btn.setTextColor(0xFFFFFFFF);
        btn.setBackgroundResource(R.drawable.round_button_bg);
        // The close button uses onClick, which releases the hook and finishes the activity.
        btn.setOnClickListener(this);
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, main.getResDimensionPixelSize(R.dimen.page_button_height));
        lp.gravity = Gravity.BOTTOM;
        lp.bottomMargin = main.getResDimensionPixelSize(R.dimen.page_button_margin_vertical);
        lp.leftMargin = lp.rightMargin = main.getResDimensionPixelSize(R.dimen.page_button_margin_horizontal);
        fl.addView(btn, lp);
        return fl;
    }

    @Override public void onClick(View source) {
        if(openLife != null) {
            openLife.destroy();
            openLife = null;
        }
        modal.getMain().finish();
    }

    /**
     * X5 counts as enabled only when this user's stored value is exactly "2"; a missing value
     * defaults to "0".
     */
    public static boolean canUseX5(CoreActivity main){
        CoreInfo info = (CoreInfo) main.getSetting();
        String t = main.getUserPref(info.getUid()).getString("_use_x5_office", "0");
        return "2".equals(t);
    }
    /**
     * Updates the shared static flag and this user's stored setting together, so later pages and
     * canUseX5 agree.
     */
    public static void useX5(CoreActivity main, boolean flag){
        useX5 = flag;
        String t = useX5 ? "2" : "0";
        CoreInfo info = (CoreInfo) main.getSetting();
        main.getUserEdit(info.getUid()).putString("_use_x5_office", t).commit();
    }
}
