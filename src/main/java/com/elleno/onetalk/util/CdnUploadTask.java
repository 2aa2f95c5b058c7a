/*
 * Uploads files to a CDN and maps the reply to the form a caller asks for. The task form uploads
 * one file in onBackground and in onForeground posts the url, the url and cid, or the full JSON as
 * MSG_CDN, or null on failure. The static upload chooses the target url and headers from an
 * optional config. It may first ask the server by the file's SHA-1 digest, so that a file already
 * stored is not sent again. The other helpers map urls to cache paths and small-image variants,
 * and read files into Base64 JSON.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqBody;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.util.AppUtil;
import com.elleno.util.DataUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.LangUtil;
import com.elleno.util.TaskSafeUi;

import java.io.File;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * 上传文件到CDN的任务（异步线程）；
 * 期望数据(data)：需上传文件的路径；
 * 期望结果(what)：null表示上传失败，否则为上传成功后返回对应的url。
 */
public class CdnUploadTask extends TaskSafeUi {
    public static final String MSG_CDN = "cdn"; //cdn返回
    /**
     * Inserted before the file extension by toPathSmall.
     */
    public static final String SMALL_IMAGE_TAG = "-s";

    public static final int RETURN_URL = 0; //默认只返回url
    public static final int RETURN_URL_AND_CID = 1; //返回url和cid，\t分隔
    public static final int RETURN_ALL = 2; //返回JSON(url,cid,上传返回的其它字段)
    public static final String DELIM = "\t";

    //-------------逻辑部件-------------//
    private CoreActivity main;
    private JsonModal cdnConfig;
    private File src;
    private JsonModal cdnResult;
    private int returnType;
    //-------------逻辑方法-------------//
    public CdnUploadTask(CoreActivity main, String src){
        this(main, src, null, RETURN_URL);
    }
    public CdnUploadTask(CoreActivity main, String src, int returnType){
        this(main, src, null, returnType);
    }
    public CdnUploadTask(CoreActivity main, String src, JsonModal config, int returnType){
        this.main = main;
        this.src = new File(src);
        this.cdnConfig = config;
        this.returnType = returnType;
    }

    @Override
    public boolean onBackground(){
        // The mime type is guessed from the file extension alone and may be null for an unknown
        // extension.
        String mime = URLConnection.guessContentTypeFromName(src.getName());
        cdnResult = upload(main, src, mime, cdnConfig);
        return true;
    }

    @Override
    public boolean onForeground() {
        String result = null;
        if(cdnResult != null) {
            switch (returnType){
                case RETURN_URL_AND_CID:
                    result = cdnResult.getString("url") + DELIM + cdnResult.getString("cid");
                    break;
                case RETURN_ALL:
                    result = cdnResult.toString();
                    break;
                // Any unknown returnType falls back to returning only the url.
                case RETURN_URL: default:
                    result = cdnResult.getString("url");
            }
        }
        if(main.baseLayout != null) {
            main.baseLayout.postToFront(result, MSG_CDN);
        }
        return false;
    }

    /**
     * 包装数据，处理返回，然后丢给CDN进行处理；
     * 已上传过的文件（按digest检测）不再重复上传
     */
    public static JsonModal upload(CoreActivity main, File body, String mime, JsonModal config){
        // A file that cannot be hashed ends the upload with null before any network request.
        String digest = AssistUtil.toSHA1(body);
        if(digest == null){
            return null;
        }
        String url;
        String[] headers;
        // Digest detection is on by default; a config can turn it off with uploadedDetection.
        boolean cached = true;
        if(config == null) {
            url = "cdn";
            headers = new String[]{"Accept", "application/json"};
        }else{
            // The url is baseUrl plus uploadPath plus "?". For example, "B" and "/up" give
            // "B/up?".
            url = config.optString("baseUrl") + config.optString("uploadPath") + "?";
            cached = config.optBoolean("uploadedDetection", cached);
            // The headers object's entries become the name/value array, and pop() on config
            // follows. In this branch no Accept header is added.
            if(config.asModal("headers") != null){
                headers = LangUtil.toParams(config.toGeneric());
                config.pop();
            }else if(config.optInt("authType") == 1){//签名鉴权
                String appId = config.optString("appId");
                String pass = config.optString("password");
                // The nonce is the first six characters of a random UUID; the timestamp is in
                // milliseconds.
                String nonce = UUID.randomUUID().toString().substring(0, 6);
                String timestamp = String.valueOf(System.currentTimeMillis());

                StringBuilder sb = new StringBuilder();
                // The signed text is nonce, timestamp, appId, password and the timestamp again, in
                // that exact order. It is hashed with SHA-256 and sent as hex, so any change in
                // order changes the signature.
                String signData = sb.append(nonce).append(timestamp).append(appId).append(pass).append(timestamp).toString();
                String sign = null;
                try {
                    MessageDigest shaDigest = MessageDigest.getInstance("SHA-256");
                    byte[] bytes = shaDigest.digest(signData.getBytes());
                    sign = LangUtil.toHex(bytes);
                } catch (Exception e) {
                    // If the signature cannot be computed, nothing is uploaded and null is
                    // returned.
                    return null;
                }
                headers = new String[]{
                        "Accept", "application/json",
                        "x-apig-nonce", nonce,
                        "x-apig-timestamp", timestamp,
                        "x-apig-appid", appId,
                        "x-apig-sign", sign
                };
            }else{
                CoreInfo info = (CoreInfo) main.getSetting();
                // The default auth needs a stored access token; without one the upload is
                // abandoned with null.
                if(info == null || info.getA2Token() == null){
                    return null;
                }
                headers = new String[]{"Accept", "application/json",
                        "x-access-token", info.getA2Token().getAccessToken()};
            }
        }
        JsonModal cdnRes = null;
        // With detection on, the first request carries only the uppercased digest and no body. Any
        // non-null reply is taken as the stored file's data.
        if(cached) {
            cdnRes = main.getMainHttp().reqModal(url, new String[]{"digest", digest.toUpperCase()},
                                    null, headers);
        }
        // A null reply, or detection being off, leads to a POST of the file body, still sent with
        // the digest parameter.
        if(cdnRes == null) {
            cdnRes = main.getMainHttp().reqModal(url, new String[]{"digest", digest.toUpperCase()},
                    new NetReqBody("POST", body, mime), headers);
        }
        return cdnRes;
    }
    /**
     * Applies the same mapping as onForeground, but RETURN_ALL returns the JsonModal itself rather
     * than its text.
     */
    public static Object upload(CoreActivity main, File body, String mime, JsonModal config, int returnType){
        JsonModal data = upload(main, body, mime, config);
        Object result = null;
        if(data != null) {
            switch (returnType) {
                case RETURN_URL_AND_CID:
                    result = data.getString("url") + DELIM + data.getString("cid");
                    break;
                case RETURN_ALL:
                    result = data;
                    break;
                case RETURN_URL:
                default:
                    result = data.getString("url");
                    break;
            }
        }
        return result;
    }
    public static Object upload(CoreActivity main, File body, String mime, int returnType){
        return upload(main, body, mime, null, returnType);
    }

    /** 通过cdn的url获取其缓存地址 */
    public static String getCachePath(Context main, String url){
        // Only the last segment is kept, with a leading slash. For example, "a/b/c.png" and
        // "c.png" both give "/c.png" under the caches directory.
        int pos = url.lastIndexOf('/');
        String fix = pos == -1 ? ("/" + url) : url.substring(pos);
        return AppUtil.getFilePath(main, main.getString(R.string.file_caches) + fix);
    }

    /** 通过外部url获取缓存文件的安全地址 */
    public static String getCachePathSafe(CoreActivity main, String url){
        CoreInfo info = (CoreInfo) main.getSetting();
        // A url containing the CDN base uses the plain segment naming. Any other url is named by
        // its MD5, plus the extension MimeTypeMap finds, so that different hosts with equal file
        // names do not collide.
        if(url.contains(info.getCdnUrl())){
            return getCachePath(main, url);
        }else{
            String ext = MimeTypeMap.getFileExtensionFromUrl(url);
            String fix = LangUtil.toMD5(url.getBytes());
            if(LangUtil.hasLength(ext)) {
                fix += "." + ext;
            }
            return AppUtil.getFilePath(main, main.getString(R.string.file_caches) + "/" + fix);
        }
    }

    /** 将CDN上传返回的url映射到性能优化过的小图片地址 */
    public static String toPathSmall(String url){
        // Inserts "-s" before the last dot. For example, "a/b.png" becomes "a/b-s.png", and a url
        // with no dot is returned unchanged.
        int pos = url.lastIndexOf(".");
        if(pos != -1){
            url = url.substring(0, pos) + SMALL_IMAGE_TAG + url.substring(pos);
        }
        return url;
    }

    /** 通过cdn的url获取其小图的缓存文件名 */
    public static String getCachePathSmall(Context main, String url){
        String small = toPathSmall(url);
        return getCachePath(main, small);
    }

    /** 通过cdn的url检查其缓存是否被下载 */
    public static boolean hasCachePath(Context main, String url){
        File file = new File(getCachePath(main, url));
        return file.exists();
    }

    /** 通过外部url检查缓存是否被下载 */
    public static boolean hasCachePathSafe(CoreActivity main, String url){
        File file = new File(getCachePathSafe(main, url));
        return file.exists();
    }

    /**
     * 读文件到json中，文件{@param file}读取失败时返回空json，属性说明：
     * <br/>data: base64编码的文件内容
     * <br/>mime: 文件猜测的mime如image/png
     * @param main MAIN
     * @param file 文件路径
     * @return json数据
     */
    public static JsonModal readPath(CoreActivity main, String file){
        // The result is an empty object when the file cannot be read.
        JsonModal data = new JsonModal(false);
        File src = new File(file);
        byte[] bytes = DataUtil.readFrom(src);
        if(bytes != null) {
            data.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
            data.put("mime", URLConnection.guessContentTypeFromName(src.getName()));
        }
        return data;
    }

    /**
     * 批量读文件，参考readPath
     * @param main MAIN
     * @param list 文件路径列表
     * @return json数组
     */
    public static JsonModal readPaths(CoreActivity main, String[] list){
        JsonModal data = new JsonModal(true);
        for(int i=0; i<list.length; i++){
            File src = new File(list[i]);
            byte[] bytes = DataUtil.readFrom(src);
            if(bytes != null) {
                // Each readable file adds one object holding data and mime, and unreadable files
                // are skipped. The array indexes can therefore differ from those of list.
                data.push(false);
                data.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
                data.put("mime", URLConnection.guessContentTypeFromName(src.getName()));
                data.pop();
            }
        }
        return data;
    }
}
