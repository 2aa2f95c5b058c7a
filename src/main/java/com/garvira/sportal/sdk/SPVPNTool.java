/*
 * Wraps the native SDK bridge (SPLibBridge) with static helpers for logging, file encryption, SSL
 * fingerprints, hardware-key certificates and signatures, VPN address lookup and connectivity
 * checks. Most helpers build a JSON request, send it as a named command, and read errcode and json
 * from the SPMsgRspEmpty reply, with 0 meaning success. The certificate reader keeps static cache
 * state: the last successful PIN, app and container, plus the parsed certificate. The HA status
 * check runs a gateway heartbeat on its own thread and waits at most four seconds for it.
 */
package com.garvira.sportal.sdk;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.garvira.PLog;
import com.garvira.comm.SPLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.entry.SPMessageCallbackEx;
import com.garvira.comm.entry.SPX509Info;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.vpn.SPToolConnectTask;
import com.garvira.sportal.service.PortalSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/** SDK工具集
 * */
public final class SPVPNTool {

    /***
     * 设置客户端Log输出等级
     * @param level 参考SPLog类的常量值
     */
    public static void setLogcatLevel(int level) {
        // Levels are grouped in pairs: 6 and 8 send the error command, 4 and 5 info, 3 debug, and
        // 0 and 2 trace. Any other value leaves both SPLog.level and the native level unchanged.
        switch (level) {
            case 6:
            case 8:
                SPLog.level = level;
                SPLibBridge.exeCmd("log_set_error", "{}", null);
                break;

            case 4:
            case 5:
                SPLog.level = level;
                SPLibBridge.exeCmd("log_set_info", "{}", null);
                break;
            case 3:
                SPLog.level = level;
                SPLibBridge.exeCmd("log_set_debug", "{}", null);
                break;
            case 0:
            case 2:
                SPLog.level = level;
                SPLibBridge.exeCmd("log_set_trace", "{}", null);
                break;
        }
    }

    /***
     * 发出指令刷新Log缓冲区到磁盘
     * @return 返回保存Log文件的全路径
     */
    public static String setLogFlush() {
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "action", "flush");
        SPMsgRspEmpty rsp = SPLibBridge.exeCmdEx("sys_log_perform", json);
        // Returns an empty string, not null, when the command fails or the reply has no JSON.
        // Callers can use the result without a null check.
        if (rsp.errcode == 0 && rsp.json != null)
            return rsp.json.optString("filepath");
        return "";
    }

    /***
     * 执行文件加密动作
     * @param plain 原文件路径
     * @param cipher 加密后文件路径
     * @param password 加密口令
     * @return 成功返回true
     */
    public static boolean encryptFile(String plain, String cipher, String password) {
        // Both file helpers share one bridge call, and the boolean selects the direction. Here
        // true encrypts plain into cipher.
        return SPLibBridge.encryptFile(true, plain, cipher, password);
    }

    /***
     * 执行文件解密动作
     * @param cipher 待解密文件路径
     * @param plain 解密后文件路径
     * @param password 解密口令
     * @return 成功返回true
     */
    public static boolean decryptFile(String cipher, String plain, String password) {
        // false selects decryption, so the argument order flips: the cipher path is the source and
        // the plain path the destination.
        return SPLibBridge.encryptFile(false, cipher, plain, password);
    }

    /**
     * 将SSL连接指纹保存在客户端内存中
     * @param host 目标主机名
     * @param port 目标主机端口
     * @param hexFP SSL连接指纹(base64)
     * */
    public static boolean putSSLFingerprint(String host, int port, String hexFP) {
        // An empty or null host is rejected before reaching the bridge. A native result of 0 maps
        // to true.
        if (TextUtils.isEmpty(host))
            return false;
        return 0 == SPLibBridge.putSSLFingerprint(host, port, hexFP);
    }

    /**
     * 将SSL连接指纹从客户端内存中清除
     * */
    public static void clearSSLFingerprint() {
        // Calls the bridge directly with a null host and zero port, which is the clearing form of
        // the call. The public putSSLFingerprint would reject a null host.
        SPLibBridge.putSSLFingerprint(null, 0, "");
    }

    /**
     * 检查客户端内存中的SSL连接指纹
     * @param host 目标主机名
     * @param port 目标主机端口
     * @param sui 该链接隶属当前用户名(标识)，为空不进行该项检查
     * @param hexFP SSL连接指纹(base64)
     * @return 当连接指纹与入参对比一致，并且在用户容器中确实存在，返回true
     * */
    public static boolean checkSSLFingerprint(String host, int port, String sui, String hexFP) {
        return SPLibBridge.checkSSLFingerprint(host, port, sui, hexFP);
    }

    /***
     * 从PKCS12文件中抽取出公私钥
     * @param ctx 应用上下文
     * @param pfxData pfx文件内容
     * @param password 解析密码
     * @return 抽取出的PEM字符串数组
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static String[] extractPEMs(Context ctx, byte[] pfxData, String password) {
        // Initializes the native library first, so this works even before any other SDK setup has
        // run.
        SPLibBridge.initLibrary(ctx);
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "pfx_base64", Base64.encodeToString(pfxData, Base64.NO_WRAP));
        SPJSONUtil.put(json, "password", password);
        SPMsgRspEmpty rsp = SPLibBridge.loopbackExeCmdEx("sys_ssl_extract_pfx", json);
        List<String> result = new ArrayList<>();

        if (rsp.errcode == 0) {
            // Each array element is a Base64-encoded PEM. A failed command or a missing array
            // yields an empty String array rather than null.
            JSONArray array = rsp.json.optJSONArray("pem_base64");
            for (int i = 0; array != null && i < array.length(); i++) {
                byte[] plain = Base64.decode(array.optString(i), Base64.NO_WRAP);
                result.add(new String(plain));
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * 设定客户端本地DB的存储位置
     * @param dbFullPathExceptFilename 物理(U盘)存储设备中的容器DB的存储的绝对路径(!!不包含名称)
     * */
    public static void setDBDir(String dbFullPathExceptFilename) {
        // Only stored here. getTFCertInfo sends it as skfDBDir on every device read.
        dbDir = dbFullPathExceptFilename;
    }
    public static String getDBDir() { return dbDir; }
    /**
     * prePin, preApp and preContainer hold the key of the last successful device read. They are
     * compared against later calls to decide whether mX509Info can be reused.
     */
    private static String prePin;
    private static String preApp;
    private static String preContainer;
    private static String dbDir = ""; // 客户端本地DB的存储位置
    /**
     * Holds the most recent successfully parsed certificate, or null. It is set only when the
     * parsed subject_cn is non-empty.
     */
    private static AtomicReference<SPX509Info> mX509Info = new AtomicReference<>(null);

    /***
     * 读取物理(U盘)存储设备中的容器信息
     * @param pin 物理设备PIN码
     * @param app 应用名
     * @param container 容器名
     * @return SPX509Info实例
     */
    public static SPX509Info getTFCertInfo(String pin, String app, String container) {
        // Trims the external-storage engine log before each read. pin must be non-null because
        // pin.equals is called on it.
        checkedSDCardLog();
        // The cached certificate is reused only for the same PIN, app and container and only when
        // it holds a signature; any difference always triggers a new device read.
        if (mX509Info.get() != null && pin.equals(prePin) && TextUtils.equals(app, preApp)
                && TextUtils.equals(container, preContainer) && !TextUtils.isEmpty(mX509Info.get().signature))
            return mX509Info.get();

        SPX509Info x509Info = new SPX509Info();

        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "pin", pin);
        SPJSONUtil.put(json, "app", app);
        SPJSONUtil.put(json, "container", container);
        SPJSONUtil.put(json, "oem", SPApplication.oemName());
        SPJSONUtil.put(json, "skfDBDir", getDBDir());

        SPMsgRspEmpty rsp = SPLibBridge.loopbackExeCmdEx("sys_ssl_read_key", json);
        // Flushes the native log right after the device read, whether it succeeded or failed.
        setLogFlush();
        if (rsp.errcode == 0) {
            // The cache key is updated on any success, even if mX509Info is not replaced below.
            SPVPNTool.prePin = pin;
            SPVPNTool.preApp = app;
            SPVPNTool.preContainer = container;
            x509Info.key_serial = rsp.json.optString("key_serial");
            String pemBase64 = rsp.json.optString("pem");
            x509Info.pem = new String(Base64.decode(pemBase64.getBytes(), Base64.NO_WRAP));
            x509Info.version = rsp.json.optInt("version");
            long timestamp = rsp.json.optLong("not_before");
            // The native reply gives validity times in seconds, and they are stored in
            // milliseconds. For example, 1000 becomes 1000000.
            x509Info.notBefore = timestamp * 1000;
            timestamp = rsp.json.optLong("not_after");
            x509Info.notAfter = timestamp * 1000;
            x509Info.subject = rsp.json.optString("subject_name");
            x509Info.subject = SPStringUtil.decodeHexMixed(x509Info.subject);
            x509Info.issuer = rsp.json.optString("issuer_name");
            x509Info.issuer = SPStringUtil.decodeHexMixed(x509Info.issuer);
            x509Info.sn = rsp.json.optString("sn");
            x509Info.signature = rsp.json.optString("signature");

            // Worked example: "/O=Org/CN=user1/OU=Dev" gives "user1/OU=Dev" after "CN=", then is
            // cut at "/" to "user1". If "CN=" is missing or sits at index 0, the whole subject is
            // used.
            int foundAt = x509Info.subject.indexOf("CN=");
            if (foundAt > 0) {
                x509Info.subject_cn = x509Info.subject.substring(foundAt + 3);
                foundAt = x509Info.subject_cn.indexOf("/");
                if (foundAt > 0) {
                    x509Info.subject_cn = x509Info.subject_cn.substring(0, foundAt);
                }
            } else {
                x509Info.subject_cn = x509Info.subject;
            }

            if (!TextUtils.isEmpty(x509Info.subject_cn))
                mX509Info.set(x509Info);
        } else {
            // On failure the returned object carries the native error message in subject, and its
            // other fields stay at their defaults.
            x509Info.subject = rsp.errmsg; // hack简单借用一下
        }

        return x509Info;
    }

    /***
     * 获得PIN CODE校验后私钥签名结果
     * @param pin PIN码
     * @param app 应用名
     * @param container 容器名
     * @param challenge 未签名原文
     * @return 成功返回true，签名结果写入outSignature
     */
    public static boolean getTFKeyCertSign(String pin, String app, String container, String challenge, JSONObject outSignature) {
        SPMsgRspEmpty rsp = getTFKeyCertSignImpl(pin, app, container, challenge);
        setLogFlush();
        if (rsp.errcode == 0) {
            // Copies the signing reply's pem and signature into outSignature. The OEM name then
            // decides which auth_cert_type label goes with them.
            SPJSONUtil.put(outSignature, "auth_cert_base64", rsp.json.optString("pem"));
            SPJSONUtil.put(outSignature, "auth_cert_sign", rsp.json.optString("signature"));
            if (SPApplication.oemName().equals("maipu")) { // OEM特殊处理
                SPJSONUtil.put(outSignature, "auth_cert_type", "SM2_SM3_SM2_OPENSSL_SHA256");
            } else {
                SPJSONUtil.put(outSignature, "auth_cert_type", "SM2_SM3_SM2_SKF");
            }
            return true;
        }
        return false;
    }
    public static boolean specifyTFVendor(String vendor) { return false; }
    public static SPMsgRspEmpty getTFKeyCertSignImpl(String pin, String app, String container, String challenge) {
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "container", container);
        SPJSONUtil.put(json, "app", app);
        SPJSONUtil.put(json, "pin", pin);
        // SPStringUtil.opt turns the challenge into text. When that text is empty, no pem field is
        // sent, and the native side signs without a supplied challenge.
        String challengeText = SPStringUtil.opt(challenge);
        if (challengeText.length() > 0)
            SPJSONUtil.put(json, "pem", challengeText);
        return SPLibBridge.loopbackExeCmdEx("sys_ssl_sign_cert", json);
    }

    /**
     * 所在Session内VPN隧道的分配的地址(ip:port)
     * */
    public static String getVpnAddress() {
        SPMsgRspEmpty rsp = SPLibBridge.exeCmdEx("session_get_vpn", new JSONObject());
        if (rsp.errcode == 0) {
            // Joins the two reply fields with a colon. On failure it returns an empty string.
            return rsp.json.optString("vpn_ip") + ":" + rsp.json.optString("vpn_port");
        }
        return "";
    }




    /**
     * 防火墙隧道状态监测
     * <p>使用时应注意适当的缓存和频次控制
     * */

    public static Boolean getSDKNetStatus() {
        // Probes the HA float host and port from PortalSession. getHaStatus returns an empty
        // object when not logged in, on timeout or on failure, so optInt falls back to 1 and the
        // result is false.
        JSONObject json = getHaStatus(PortalSession.vpnHAFloatHost(), PortalSession.vpnHAFloatPort());
        PLog.i("   SPVPNTool getSDKNetStatus json: " + json);
        if (json != null) {
            int errorCode = json.optInt("errorCode", 1);
            return errorCode == 0;
        }else {
            return false;
        }
    }

    public static JSONObject getHaStatus(String host, int port) {
        PLog.i("   SPVPNTool getHaStatus start ");
        // 获取 PortalSession 的实例
        final PortalSession portal = PortalSession.instance((Context) null);
        final JSONObject haJson = new JSONObject();

        if (portal.isLogin()){
            final GatewayReq req = new GatewayReq("sac_heartbeat");
            req.ticket_str = SPStringUtil.opt(portal.me().ticketstr);
            // The heartbeat carries the current ticket. A non-zero errcode records errorCode 1 and
            // attaches the gateway's JSON under haJson.
            FutureTask<JSONObject> futureTask = new FutureTask<>(new Callable<JSONObject>() {
                @Override
                public JSONObject call() throws Exception {
                    GatewayRsp resp = GatewayBroker.request(req, host, port, "");
                    PLog.i("   SPVPNTool getHaStatus resp: " + resp.toString());
                    if (0 == resp.errcode){
                        haJson.put("errorCode", 0);
                    }else {
                        haJson.put("errorCode", 1);
                        haJson.put("haJson", resp.json);
                    }
                    return haJson;
                }
            });
            try {
                new Thread(futureTask).start();
                // Waits at most 4000 ms. On timeout or an execution error, the code falls through
                // and returns haJson as it stands.
                return futureTask.get(4000, TimeUnit.MILLISECONDS);
            } catch (ExecutionException | TimeoutException e) {
                PLog.i("   SPVPNTool getHaStatus failed: " + e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see it.
                Thread.currentThread().interrupt();
            }
        }
        return haJson;
    }




    /**
     * 连通性监测工具，判断客户端是否可直接访问目标地址
     * @param netaddrs 目标地址(ip:port)
     * @param callback 回调，注意：回调线程与当前线程不同
     * */
    @SuppressWarnings("AlibabaAvoidManuallyCreateThread")
    public static void probeConnectivity(List<String> netaddrs, SPMessageCallbackEx callback) {
        // One thread per address, all sharing a countdown that starts at the list size. An empty
        // list starts no thread, so the callback is never invoked.
        AtomicInteger probesLeft = new AtomicInteger(netaddrs.size());
        for (String item : netaddrs) {
            Thread task = new Thread(new SPToolConnectTask(probesLeft, item, callback));
            task.start();
        }
    }

    /***
     * 改变SSL/TLS SM4加解密模式
     * @param cbc 使用SM4-CBC模式
     */
    public static void setSSLSM4CBCMode(boolean cbc) {
        JSONObject json = new JSONObject();
        // false selects "ecb". The reply is not checked.
        SPJSONUtil.put(json, "sm4_mode", cbc ? "cbc" : "ecb");
        SPLibBridge.loopbackExeCmdEx("sys_set_ssl_smx", json);
    }

    // SD卡日志文件过大时删除或改名
    private static void checkedSDCardLog(){
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED)){//如果状态相同，说明SD卡可用
            String path = Environment.getExternalStorageDirectory().getPath();
            File fileDir = new File(path + "/sdfEngine.log");
            if (!fileDir.exists()){
                return;
            }
            // At 200 MiB or more, the log is deleted. From 100 MiB up to just under 200 MiB, for
            // example 150 MiB, it is rotated to a ".1" name. Smaller files are left alone.
            if (fileDir.length() >= 200 * 1024 * 1024){
                fileDir.delete();
            }else if (fileDir.length() >= 100 * 1024 * 1024 && fileDir.length() < 200 * 1024 * 1024){
                newLogName(fileDir.getName(),path);
            }
        }
    }

    private static void newLogName(String oldFileName, String path) {
        // Removes any earlier ".1" file first, so the rename keeps only one rotated copy.
        File oldFile = new File(path, oldFileName + ".1");
        if (oldFile.exists()) {
            oldFile.delete();
        }
        new File(path,oldFileName).renameTo(new File(path, oldFileName + ".1"));
    }
}
