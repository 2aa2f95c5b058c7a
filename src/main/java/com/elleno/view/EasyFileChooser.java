/*
 * Turns both WebView file-chooser callbacks, the older single-Uri form and the API 21 Uri-array
 * form, into one object, so a caller hands back a single Uri through onReceiveValue. extra holds
 * the callback bare for the older form and inside a one-element array for the newer form, and that
 * array is what later tells onReceiveValue which result shape to deliver.
 */
package com.elleno.view;

import android.annotation.TargetApi;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.elleno.util.LangUtil;

/**
 * 文件类型选择的简易类
 * */
public class EasyFileChooser {

    /* < -- 仅传递值到选择执行类 -- > */
    public String accept;
    public Boolean capture;
    public Object extra; // ValueCallback 或 包含ValueCallback的数组

    /**
     * 构造函数（旧版接口）
     *
     * @param uploadFile * ( 文件选择完成回调 )
     * @param accept * ( 文件类型 )
     * @param capture * ( 是否可拍照 )
     * */
    public EasyFileChooser(ValueCallback<Uri> uploadFile, String accept, String capture) {
        this.extra = uploadFile;
        this.accept = accept;
        // An empty capture string means true; otherwise Boolean.valueOf gives true only for "true"
        // in any case, so "false" or "camera" both give false.
        this.capture = LangUtil.isEmpty(capture) ? true : Boolean.valueOf(capture);
    }

    /**
     * 构造函数
     *
     * @param filePathCallback * ( 文件选择完成回调 )
     * @param params * ( 文件选择参数 )
     * */
    @TargetApi(21)
    public EasyFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params) {
        this.extra = new Object[] { filePathCallback };
        String[] sa = params.getAcceptTypes();
        // Only the first accept type is kept; a null or empty list leaves accept null.
        this.accept = (sa != null && sa.length > 0) ? sa[0] : null;
        this.capture = params.isCaptureEnabled();
    }

    /**
     * 赋值方法
     *
     * @param uri * ( 待赋值 )
     * */
    public void onReceiveValue(Uri uri) {
        boolean isL = (extra instanceof Object[]);
        // The array wrapper marks the API 21 callback, which expects a Uri array rather than a
        // single Uri.
        ValueCallback<Object> filePathCallback = isL ? (ValueCallback<Object>) (((Object[]) extra)[0]) : (ValueCallback<Object>) extra;
        Object o = uri;
        if (uri == null) {
            uri = null;
            o = null;
        }
        else if (isL) {
            // The API 21 callback gets a one-element array; a null uri passes null to either form,
            // which reports a cancelled choice.
            o = new Uri[] { uri };
        }
        filePathCallback.onReceiveValue(o);
        // The callback reference is dropped after one delivery.
        extra = null;
    }

}
