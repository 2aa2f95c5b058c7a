/*
 * Downloads a list of referenced files into the web cache and reports their local paths.
 * resolveFiles rewrites each entry of the files array, which is the caller's own array, into a
 * cache path and queues a download for each missing file, or for every file when overlay is set.
 * onAfter sends that batch request and posts the path list as a JSON array through ajwx, or null
 * on failure.
 */
package com.elleno.onetalk.task;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetBaseReq;
import com.elleno.net.NetClient;
import com.elleno.net.NetReqFile;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.util.AjwxTask;
import com.elleno.util.LangUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDelayed;

import java.io.File;

public class MainLoadTask extends TaskDelayed
{ private Logger logger = new Logger(MainLoadTask.class);
  private boolean overlay;
  private CoreActivity main;
  private NetBaseReq multi;
  private String[] files;
  private AjwxTask ajwx;
  
  public MainLoadTask(CoreActivity main, String[] files,
  boolean overlay, AjwxTask ajwx) {
    this.main = main;
    this.files = files;
    this.overlay = overlay;
    this.ajwx = ajwx;
  }
  public MainLoadTask(CoreActivity main, String[] files, boolean overlay) {
    this(main, files, overlay, null);
  }
  
  public void onAfter() {
    // Lazily builds the request when resolveFiles was not called first.
    if (multi == null) resolveFiles();
    if (multi.length() > 0) {//有需下载文件
      logger.d("load task start (" + multi.length() + ")");
      multi.sendBaseReq();
      int ct = multi.getCounter();
      // A negative counter marks the batch as failed, so ajwx receives null instead of paths. Only
      // a positive counter is logged as "end".
      if (ct < 0) files = null;
      logger.d("load task " + (ct > 0 ? "end" : "error"));
    }
    if (ajwx != null) {
      ajwx.post(files == null ? null : LangUtil.toJsonArray(files));
    }
  }
  
  /**
   * Returns {download URL, cache-relative path}. "/a/b.png" gives baseUrl+"/a/b.png" and
   * "/a/b.png"; "x.png" gives cdnUrl+"/imgs/a/x.png" and "/imgs/a/x.png"; an absolute URL is kept
   * and its path comes from LangUtil.getUrlPath. The regex needs at least one character on each
   * side of "://".
   */
  private String[] getUrlAndPath(CoreInfo setting, String url) {
    String[] sa = new String[2];
    if (url.startsWith("/")) {
      sa[1] = url;
      sa[0] = setting.getBaseUrl() + url;
    } else if (!url.matches(".+://.+")) {
      sa[1] = "/imgs/a/" + url;
      sa[0] = setting.getCdnUrl() + "/imgs/a/" + url;
    } else {
      sa[1] = LangUtil.getUrlPath(url);
      sa[0] = url;
    } return sa;
  }
  public String[] resolveFiles() {
    // The multi guard keeps later calls from resolving the already rewritten cache paths a second
    // time.
    if (multi != null) {
      return files;
    } else /*create multi-net*/ {
      CoreInfo set = (CoreInfo) main.getSetting();
      String cache = set.getWebCache();
      multi = main.getMainHttp().newMultiple("GET", NetClient.AUXI_DOWNLOAD);
      for (int i = 0; i < files.length; i++) {
        String[] sa = getUrlAndPath(set, files[i]);
        files[i] = cache + sa[1]; File file;
        if (overlay || !(file = new File(files[i])).exists()) {
          multi.offer(new NetReqFile(sa[0], files[i]));
        }//注意：若本地已存，则仍将路径传回视图
      } return files;
    }
  }
  public String[] getFiles() {
    return files;
  }
  public int length() {
    // Stays 0 until the request has been built.
    return multi == null ? 0 : multi.length();
  }
}
