/*
 * Uploads a list of files to the CDN, one file per background and foreground round. Each
 * onBackground uploads list[index] through CdnUploadTask.upload and appends the returned JSON to
 * the result array. onForeground advances the index and returns true only while every upload so
 * far succeeded and files remain. Otherwise it calls onEnd with the number of successful uploads
 * and posts the JSON array as MSG_CDN.
 */
package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskSafeUi;

import java.io.File;
import java.net.URLConnection;

/**
 * 多文件上传到cdn任务（线程版)：逐个上传文件，通过回调告知进度，结束后返回上传结果
 * 期望数据(data)：需上传文件的路径，数组结构；
 * 期望结果(what)：已成功上传文件的结果数组
 */
public class CdnUploadMulti extends TaskSafeUi {

    public interface Callback{
        /** pos为当前将要上传的文件位置 */
        void onStart(int pos, int total);
        /** 上传结束时调用，pos为已成功上传的文件数 */
        void onEnd(int pos, int total);
    }

    //-------------逻辑部件-------------//
    private CoreActivity main;
    private String[] list;
    private JsonModal cdnConfig;
    private JsonModal cdnResult;
    /**
     * The position of the next file. While no upload has failed, it also equals the number of
     * entries in cdnResult.
     */
    private int index;
    private Callback callback;
    //-------------逻辑方法-------------//
    public CdnUploadMulti(CoreActivity main, String[] list, Callback callback){
        this(main, list, null, callback);
    }
    public CdnUploadMulti(CoreActivity main, String[] list, JsonModal config, Callback callback){
        this.main = main;
        this.list = list;
        this.cdnConfig = config;
        this.callback = callback;
        this.cdnResult = new JsonModal(true);
    }

    @Override
    public boolean onBackground(){
        if(callback != null){
            // Called before each upload with the zero-based position of the file about to be sent.
            callback.onStart(index, list.length);
        }
        File src = new File(list[index]);
        String mime = URLConnection.guessContentTypeFromName(src.getName());
        JsonModal info = CdnUploadTask.upload(main, src, mime, cdnConfig);
        if(info != null){
            cdnResult.put(info);
        }
        return true;
    }

    @Override
    public boolean onForeground() {
        if(main.baseLayout != null){
            boolean continued = false;
            index += 1;
            // After the increment, index differs from the result count only when the upload just
            // done failed. For example, if the second of three files fails, index is 2 and the
            // length is 1, so onEnd(1, 3) is called and the run stops.
            if(index != cdnResult.length()){
                if(callback != null){
                    callback.onEnd(cdnResult.length(), list.length);
                }
            }else if(index < list.length){
                continued = true;
            }else if(callback != null){
                callback.onEnd(list.length, list.length);
            }
            if(!continued){
                main.baseLayout.postToFront(cdnResult.toString(), CdnUploadTask.MSG_CDN);
            }
            return continued;
        }
        return false;
    }
}
