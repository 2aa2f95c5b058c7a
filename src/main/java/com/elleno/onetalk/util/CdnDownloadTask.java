/*
 * Downloads a file from the CDN in a background step and reports its local path in the foreground.
 * onBackground calls download, which joins the configured CDN base url with the relative path. The
 * response is written to the cache file named by CdnUploadTask.getCachePath, so uploads and
 * downloads share one cache. onForeground posts the path, or null on failure, as MSG_CDN_DOWNLOAD.
 * The static helpers let other code download the small-image variant or a full url into the same
 * cache.
 */
package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.util.TaskSafeUi;

import java.io.File;

/**
 * 下载文件异步任务（线程版)：文件默存于缓存目录；
 * 期望数据(data)：需下载文件的相对路径；
 * 期望结果(what)：服务器文件保存到本地后返回的路径，null表示异常。
 * 注意点：本任务采用cdn中转，cache也与UploadTask共用
 */
public class CdnDownloadTask extends TaskSafeUi {
    public static final String MSG_CDN_DOWNLOAD = "cdn_download";
    public static final String DELIM = "\t";

    //-------------逻辑部件-------------//
    private CoreActivity main;
    private String url;
    /**
     * When set, it is appended after a tab so the receiver can match the reply to its request. For
     * example, "/c/a.png" with fix "k" becomes "/c/a.png\tk".
     */
    private String fix;
    private File src;
    //-------------逻辑方法-------------//
    public CdnDownloadTask(CoreActivity main, String url){
        this(main, url, null);
    }
    public CdnDownloadTask(CoreActivity main, String url, String fix){
        this.main = main;
        this.url = url;
        this.fix = fix;
    }

    @Override
    public boolean onBackground(){
        src = download(main, url);
        return true;
    }

    @Override
    public boolean onForeground() {
        String result = null;
        if (src != null) {
            if(fix != null){
                result = src.getAbsolutePath() + DELIM + fix;
            }else {
                result = src.getAbsolutePath();
            }
        }
        // Without a base layout the result is dropped and nothing is posted.
        if(main.baseLayout != null) {
            main.baseLayout.postToFront(result, MSG_CDN_DOWNLOAD);
        }
        return false;
    }

    /** 获取相对路径对应文件，返回null表示文件不存在或下载失败 */
    public static File download(CoreActivity main, String url){
        // The cache file is named after the last path segment. For example, "img/x/a.png" maps to
        // caches/a.png, so two urls ending in the same name share one file.
        File src = new File(CdnUploadTask.getCachePath(main, url));
        CoreInfo info = (CoreInfo) main.getSetting();
        String download = info.getCdnUrl() + "/" + url;
        boolean ok = main.getMainHttp().writeTo(download, null, null, null, src);
        return ok ? src : null;
    }

    /** 获取相对路径获取对应小文件，返回null表示文件不存在或下载失败 */
    public static File downloadSmall(CoreActivity main, String url){
        // For example, "x/a.png" is fetched as "x/a-s.png" and cached as a-s.png.
        String small = CdnUploadTask.toPathSmall(url);
        return download(main, small);
    }

    /** 绝对路径下载文件，返回null表示文件下载失败 */
    public static File downloadAbsolute(CoreActivity main, String url){
        // The url is used as given, without the CDN base, but the cache name is still its last
        // path segment.
        File src = new File(CdnUploadTask.getCachePath(main, url));
        boolean ok = main.getMainHttp().writeTo(url, null, null, null, src);
        return ok ? src : null;
    }
}
