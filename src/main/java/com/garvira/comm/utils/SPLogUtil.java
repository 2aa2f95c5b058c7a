/*
 * Collects a device fingerprint and uploads a local log file over HTTPS as a multipart form POST,
 * showing progress and results in popups. uploadLog is the entry point. It checks the file and
 * moves itself off the main thread. It then shows a waiting popup and builds the fingerprint JSON.
 * When a ticket and host are present it first sends the log to the VPN server through upLogToVpn,
 * and then posts it to a fixed log server. Both uploads write uploadLogHeader, then writeLog, then
 * uploadLogTail, and this order forms one multipart body. The static message strings are shared
 * state that uploadLog overwrites with English text under an English locale; toGBK and toUtf8 are
 * separate charset helpers.
 */
package com.garvira.comm.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.net.SPHttpClient;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.comm.view.SPPopupWaiting;
import com.garvira.sportal.entry.SPTunStatus;
import com.garvira.sportal.sdk.SPVPNClient;
import com.garvira.sportal.secid.uniq.SPUniqueIDUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPLogUtil {
    private final static String TAG = "SPLogUtil";

    private static String[] LOGCAT_CMD = {
            "logcat",
            "-d",
            "-s",
            "vpncore:V", "vpnclient:V",
            "sportal:V",
            "secm:V",
            "secmobi:V",
            "*:F",
            "*:E",
            "*:W"
    };

    /**
     * Default texts for the waiting popup, the message boxes and the toast. uploadLog overwrites
     * all of them with English text when SPApplication.isLocale_En() is true, and because they are
     * static fields the English text stays for every later call.
     */
    private static String title_waiting = "请稍后";
    private static String status = "正在收集日志信息";
    private static String collect_err = "收集设备信息失败: ";
    private static String uploading_log = "正在上传日志信息";
    private static String upload_err = "上传失败";
    private static String logserv_err1 = "日志服务器异常(错误码 ";
    private static String logserv_err2 = "),请联系管理员.";
    private static String tips = "提示";
    private static String connect_err = "无法连接日志服务器";
    private static String log_err = "收集或上传日志失败: ";
    private static String cancel = "取消";
    private static String retry = "重试";
    private static String init_log_err = "日志文件生成失败";

    /**
     * Best-effort upload of the log to the VPN server's /rest/log/ path on svr_host and svr_port.
     * Every failure, including a reply other than 200, is only logged and never thrown, so
     * uploadLog always goes on to its own upload. The server's JSON reply is parsed only to be
     * logged.
     */
    private static void upLogToVpn(final String log_path, final String svr_host, final int svr_port, final String auth_user, final String Ticket) {
        try {
            StringBuilder sbUrl = new StringBuilder();
            String temp = "https" + "://" + svr_host + ":" + svr_port;
            temp += "/rest/log/";
            sbUrl.append(temp);
            String url = sbUrl.toString();
            PLog.v(TAG, "Upload log to " + url);

            HttpURLConnection conn = (HttpURLConnection) new URL(url)
                    .openConnection();
            // Connect and read each get 8000 ms, so an unreachable server ends the attempt in
            // about eight seconds per phase.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            // The URL is always built with https here, so this branch always runs. Below API level
            // 9 a "TLS" context is requested, otherwise "SSL". The SPHttpClient trust manager and
            // hostname verifier are set on this connection only.
            if (url.startsWith("https")) {
                HttpsURLConnection ss = (HttpsURLConnection) conn;
                TrustManager[] tm = {new SPHttpClient.SPX509TrustManager()};
                String proto = (Build.VERSION.SDK_INT < 9) ? ("TLS")
                        : ("SSL");
                SSLContext sslContext = SSLContext.getInstance(proto);
                sslContext.init(null, tm, new SecureRandom());
                SSLSocketFactory ssf = sslContext.getSocketFactory();
                ss.setSSLSocketFactory(ssf);
                ss.setHostnameVerifier(new SPHttpClient.SPHostnameVerifier());
            }
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // The boundary "*****" must match the one hard-coded in uploadLogHeader and
            // uploadLogTail, or the server cannot split the body into parts.
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=" + "*****");

            final SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyyMMdd_HHmmss");
            final Date date = new Date(System.currentTimeMillis());

            // An empty host or user is dropped together with its dash. For example, host h with
            // user u gives vpn-android-h-u-<yyyyMMdd_HHmmss>.txt, user u alone gives
            // vpn-android-u-<stamp>.txt, and neither gives vpn-android-<stamp>.txt.
            String filename="";
            if (!TextUtils.isEmpty(svr_host)) {
                if (!TextUtils.isEmpty(auth_user)) {
                    filename = "vpn-android-" + svr_host + "-" + auth_user +
                                    "-" + sdf.format(date) + ".txt";
                }else {
                    filename = "vpn-android-" + svr_host +
                                    "-" + sdf.format(date) + ".txt";
                }
            }else {
                if (!TextUtils.isEmpty(auth_user)) {
                    filename = "vpn-android-" + auth_user +
                            "-" + sdf.format(date) + ".txt";
                }else {
                    filename = "vpn-android-" +
                            sdf.format(date) + ".txt";
                }
            }
            // The body must be written as header, then raw file bytes, then tail, all on the same
            // output stream. Closing the stream after the tail ends the request body.
            conn.connect();
            String head = uploadLogHeader(filename, Ticket);
            conn.getOutputStream().write(head.getBytes());
            conn.getOutputStream().flush();

            writeLog(log_path, conn.getOutputStream());

            conn.getOutputStream().write(uploadLogTail().getBytes());
            conn.getOutputStream().close();
            int cursor = 0;
            final int chunk_size = 10240;
            byte[] recv_buf = new byte[chunk_size];
            // getResponseCode sends the finished request and blocks until the status line arrives
            // or the read timeout fires.
            int resp = conn.getResponseCode();
            ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
            PLog.v(TAG, "Upload " + url + " log response code=" + resp);
            if (HttpURLConnection.HTTP_OK == resp) {
                int contentLength = conn.getContentLength();
                InputStream is = conn.getInputStream();
                // When the server gives a length, reading stops after that many bytes. For
                // example, 25000 bytes with the 10240-byte buffer takes reads of 10240, 10240 and
                // 4520. When the length is missing (-1) or 0, the condition is always true and
                // only a read returning -1 ends the loop.
                while (cursor < contentLength || contentLength < 1) {
                    int len = is.read(recv_buf);
                    if (len <= 0)
                        break;
                    cursor += len;
                    responseStream.write(recv_buf, 0, len);
                }
                conn.getInputStream().close();
                conn.disconnect();
                JSONObject sresp = SPJSONUtil.parseObject(responseStream.toString());
                PLog.v(TAG,"upload log to vpn response: " + sresp.toString());
            } else {
                PLog.v(TAG, "Upload log to vpn error.");
            }
        }catch (Exception e){
            PLog.v(TAG, "Upload log to vpn Exception error");
        }
    }

    /**
     * Public entry point. log_path must name an existing, non-empty regular file; otherwise a
     * toast is shown and nothing is sent. The ticket is sent as the form's token field in both
     * uploads, and together with svr_host it decides whether the VPN upload runs. All network work
     * blocks, so a call from the main thread starts a new thread that repeats the whole call, and
     * the locale and file checks run again there.
     */
    public static void uploadLog(final Context context,
                                 final String log_path,
                                 final String svr_host,
                                 final int svr_port,
                                 final String auth_user,
                                 final String ticket) {
        if(SPApplication.isLocale_En()){
            title_waiting = "Waitting";
            status = "Collecting log...";
            collect_err = "Collected log error: ";
            uploading_log = "uploading log info";
            upload_err = "upload error";
            logserv_err1 = "log server error(Error Code ";
            logserv_err2 = "),please contact adminstrator.";
            tips = "Info";
            connect_err = "connect log server error";
            log_err = "collect or upload log error: ";
            cancel = "cancel";
            retry = "retry";
            init_log_err = "megre log file failed";
        }
        final File log_file = new File(log_path);
        if(!log_file.exists() || log_file.isDirectory() || log_file.length() == 0){
            Toast.makeText(context.getApplicationContext(), init_log_err + ":" + log_path, Toast.LENGTH_SHORT).show();
            return;
        }
        PLog.d(TAG, "uploadLog file path is " + log_path);
        if (SPSystemUtil.isRunInMainThread()) {
            new Thread() {
                @Override
                public void run() {
                    uploadLog(context, log_path, svr_host, svr_port, auth_user, ticket);
                }
            }.start();
            return;
        }

        // The waiting popup has to be created on the main thread. The reference lets this worker,
        // and the runnables it posts later, reach that popup in order to update or close it.
        final AtomicReference<SPPopupWaiting> msgbox = new AtomicReference<SPPopupWaiting>();
        SPIntentUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                msgbox.set(SPPopupWaiting.popup(context, title_waiting, null, null));
                msgbox.get().setMessage(status);
            }
        }, 0);
        // The one-second pause gives the posted runnable time to create the popup before this
        // worker reads msgbox when it switches the message to the uploading text.
        SPSystemUtil.sleepEx(1000);

        // The fingerprint gets the server host, port, user and OEM name. Tunnel status is added
        // only when the tunnel reports a VPN host, and the device-admin package names are added
        // after it.
        final JSONObject fp = SPUniqueIDUtil.getDeviceFP(context);
        SPJSONUtil.put(fp, "svr.host", svr_host);
        SPJSONUtil.putStr(fp, "svr.port", svr_port);
        SPJSONUtil.put(fp, "svr.username", auth_user);
        SPJSONUtil.put(fp, "app.oem", SPOEM.oemName());
        SPTunStatus tunstat = SPVPNClient.getTunnelStatus();
        if (!TextUtils.isEmpty(tunstat.vpn_host)) {
            SPJSONUtil.put(fp, "vpn.tunnel.status", tunstat.toJSON());
        }

        // If listing the admin packages throws, the array keeps whatever was added so far and the
        // upload still goes ahead.
        JSONArray admin = new JSONArray();
        try {
            for (String pkgname : SPSystemUtil.getActiveAdminPkgnames(context)) {
                admin.put(pkgname);
            }
        } catch (Exception ex) {
        }
        SPJSONUtil.put(fp, "dev.admins", admin);

        // The fingerprint is serialized here only to detect failure. An exception closes the
        // waiting popup, shows collect_err with the exception message, and ends the call before
        // any upload.
        try {
            fp.toString(2).getBytes();
        } catch (final Exception ex) {
            SPIntentUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    msgbox.get().close(0);
                    SPPopupMsgBox.popup(context, "", collect_err
                            + ex.getLocalizedMessage());
                }
            }, 0);
            return;
        }
        msgbox.get().setMessage(uploading_log);

        //upload log to vpn
        if (!TextUtils.isEmpty(ticket) && !TextUtils.isEmpty(svr_host)) {
            // This runs synchronously before the log-server upload. Its result, success or
            // failure, does not change what follows.
            upLogToVpn(log_path, svr_host, svr_port, auth_user, ticket);
        }else {
            PLog.d(TAG, "user is not login, do not upload log to vpn");
        }

        try {
            StringBuilder sbUrl = new StringBuilder();
            // Fixed log-server endpoint. The request set up below mirrors upLogToVpn: the same
            // timeouts, TLS setup, boundary, file name rule and body order.
            String temp = "https://logs.example:8443/upload.php";
            sbUrl.append(temp);
            String url = sbUrl.toString();
            PLog.v(TAG, "Upload log to " + url);

            HttpURLConnection conn = (HttpURLConnection) new URL(url)
                    .openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            if (url.startsWith("https")) {
                HttpsURLConnection ss = (HttpsURLConnection) conn;
                TrustManager[] tm = {new SPHttpClient.SPX509TrustManager()};
                String proto = (Build.VERSION.SDK_INT < 9) ? ("TLS")
                        : ("SSL");
                SSLContext sslContext = SSLContext.getInstance(proto);
                sslContext.init(null, tm, new SecureRandom());
                SSLSocketFactory ssf = sslContext.getSocketFactory();
                ss.setSSLSocketFactory(ssf);
                ss.setHostnameVerifier(new SPHttpClient.SPHostnameVerifier());
            }
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=" + "*****");

            final SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyyMMdd_HHmmss");
            final Date date = new Date(System.currentTimeMillis());

            String filename="";
            if (!TextUtils.isEmpty(svr_host)) {
                if (!TextUtils.isEmpty(auth_user)) {
                    filename = "vpn-android-" + svr_host + "-" + auth_user +
                                    "-" + sdf.format(date) + ".txt";
                }else {
                    filename = "vpn-android-" + svr_host +
                                    "-" + sdf.format(date) + ".txt";
                }
            }else {
                if (!TextUtils.isEmpty(auth_user)) {
                    filename = "vpn-android-" + auth_user +
                            "-" + sdf.format(date) + ".txt";
                }else {
                    filename = "vpn-android-" +
                            sdf.format(date) + ".txt";
                }
            }
            conn.connect();
            // The ticket goes into the token field even when it is empty. A null ticket is written
            // as the text "null" by string concatenation.
            String head = uploadLogHeader(filename, ticket);
            conn.getOutputStream().write(head.getBytes());
            conn.getOutputStream().flush();

            writeLog(log_path, conn.getOutputStream());

            conn.getOutputStream().write(uploadLogTail().getBytes());
            conn.getOutputStream().close();
            int cursor = 0;
            final int chunk_size = 10240;
            byte[] recv_buf = new byte[chunk_size];
            final int resp = conn.getResponseCode();
            ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
            PLog.v(TAG, "Upload " + url + " log response code=" + resp);
            if (HttpURLConnection.HTTP_OK == resp) {
                int contentLength = conn.getContentLength();
                InputStream is = conn.getInputStream();
                while (cursor < contentLength || contentLength < 1) {
                    int len = is.read(recv_buf);
                    if (len <= 0)
                        break;
                    cursor += len;
                    responseStream.write(recv_buf, 0, len);
                }
                conn.getInputStream().close();
                conn.disconnect();
                final JSONObject sresp = SPJSONUtil.parseObject(responseStream
                        .toString());
                PLog.v(TAG, sresp.toString());
                // On status 200 the popup shows the server's "msg" field wrapped in <big> tags,
                // under the title tips. optString gives an empty string when the field is absent.
                final StringBuilder title = new StringBuilder();
                final StringBuilder msg = new StringBuilder();
                title.append(tips);
                msg.append("<big>").append(sresp.optString("msg"))
                        .append("</big>");
                SPIntentUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        msgbox.get().close(0);
                        SPPopupMsgBox.popup(context, title.toString(), msg.toString());
                    }
                }, 0);
            } else {
                // Any other status is shown between the two message parts. For example, 500 under
                // English reads "log server error(Error Code 500),please contact adminstrator."
                SPIntentUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        msgbox.get().close(0);
                        SPPopupMsgBox.popup(context, upload_err, logserv_err1 + resp
                                + logserv_err2);
                    }
                }, 0);
            }
        } catch (final Exception e) {
            // Any IOException, such as a timeout or a refused connection, is shown as the fixed
            // connect_err text, and other exceptions show their localized message. The dialog
            // offers cancel and retry labels. Its listener's negative dismissal calls uploadLog
            // again with the same arguments, and because that call comes from the main thread it
            // starts a fresh worker.
            final String errmsg = (e instanceof IOException) ? connect_err
                    : e.getLocalizedMessage();
            SPIntentUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    msgbox.get().close(0);
                    SPPopupMsgBox.msgbox(context, tips, log_err + errmsg,
                            new SPPopupClosedListener() {
                                @Override
                                public void onDismissNegative(
                                        DialogInterface dialog) {
                                    super.onDismissPositive(dialog);
                                    uploadLog(context, log_path, svr_host,
                                            svr_port, auth_user, ticket);
                                }
                            }, cancel, retry, null);
                }
            }, 0);
        }
    }

    /**
     * Builds the multipart preamble: a "method" field with value upload-clientlog, a "token" field
     * with the given token, and then the headers of the "file" part. Each part opens with
     * "--*****" and CRLF, and a header block ends with a blank line. The last blank line means the
     * file bytes written next become that part's content.
     */
    private static String uploadLogHeader(
            final String filename, final String token) {
        String boundary = "*****";
        String prefix = "--";
        String multiTail = "\r\n";
        return prefix + boundary + multiTail
                + "Content-Disposition: form-data; name=\"method\""
                + multiTail + multiTail + "upload-clientlog" + multiTail
                + prefix + boundary + multiTail
                + "Content-Disposition: form-data; name=\"token\""
                + multiTail + multiTail + token + multiTail
                + prefix + boundary + multiTail
                + "Content-Disposition: form-data; name=\"file\";filename=\""
                + filename + "\"" + multiTail
                + "Content-Type: text/plain" + multiTail + multiTail;
    }

    /**
     * The leading CRLF ends the file content, and "--*****--" closes the multipart body. Nothing
     * may be written after this.
     */
    private static String uploadLogTail() {
        String boundary = "*****";
        String prefix = "--";
        String multiTail = "\r\n";
        return multiTail + prefix + boundary + prefix + multiTail;
    }

    /**
     * Copies the file into the stream in 10 KiB chunks and flushes after each one, so a large log
     * is never held in memory whole. osw is left open, because the caller still writes the tail
     * before closing it.
     */
    private static void writeLog(String log_path, OutputStream osw) throws IOException {
        PLog.v(TAG, "upload file " + log_path);
        final InputStream logcat = new FileInputStream(log_path);
        byte[] chunk_buf = new byte[1024 * 10];
        while (true) {
            int len = logcat.read(chunk_buf);
            if (-1 == len)
                break;
            osw.write(chunk_buf, 0, len);
            osw.flush();
        }
        logcat.close();
    }

    /**
     * Encodes str with the platform default charset and decodes those bytes as GBK. The result is
     * null if GBK is unsupported, and a null str throws NullPointerException.
     */
    public static String toGBK(String str) {
        String ret = null;
        try {
            ret = new String(str.getBytes(), "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Decodes the bytes as UTF-8, where invalid sequences become replacement characters, then
     * re-encodes them with the platform default charset. The output matches the input only for
     * valid UTF-8 under a UTF-8 default.
     */
    public static byte[] toUtf8(byte[] xml) {
        String s = null;
        try {
            s = new String(xml, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        xml = s.getBytes();
        return xml;
    }
}
