/*
 * Maps integer gateway, authentication, SSL and VPN error codes to Chinese user-facing messages,
 * optionally prefixed with the code in hex. A static SparseArray stays empty until the first
 * getErrMsg or putErrMsg call finds it empty and runs init. Both public entry points are
 * synchronized on the class, so the table and its lazy load share one lock. Lookups and insertions
 * clear bit 31 before using a code as a key, so codes differing only in that bit share an entry.
 * putErrMsg lets callers add or replace messages once the built-in ones are loaded.
 */
package com.garvira.sportal.gateway;

import android.text.TextUtils;
import android.util.SparseArray;

import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;

import java.util.Locale;

public class GatewayErrorText {

    /**
     * Global switch read on every getErrMsg call. When true, each non-zero result starts with the
     * code formatted as "[%08X] ", and changing it affects all callers at once.
     */
    public static boolean withErrorCode = true;

    /**
     * The 0x0F0000xx codes defined here are registered with messages in init, so getErrMsg
     * resolves them without a caller default.
     */
    public static final int SP_ERR_AUTH_CHAIN = 0x0F0000E0;
    public static final int SP_ERR_SSL_FINGERPRINT = 0x0F0000F0;
    public static final int SP_ERR_SSL_SM2_SDCARD = 0x0F0000F1;
    public static final int SP_ERR_SSL_SM2_CONTAINER = 0x0F0000F2;
    public static final int SP_ERR_SSL_SM2_PIN = 0x0F0000F3;
    public static final int SP_ERR_SSL_SM2_KEY = 0x0F0000F4;

    /**
     * No init entry uses this value, so getErrMsg returns the caller default or the unknown-error
     * text for it.
     */
    public final static int SP_INFO_NEEDS_PROTECT = 0x0F100001;
    /**
     * Equal to the 0x02000432 key loaded in init, so getErrMsg returns that entry's message for
     * this constant.
     */
    public final static int SP_AUTH_LIST_NULL = 0x0200_0432;

    /**
     * Keyed by code with bit 31 cleared; it is only read or written under the class lock.
     */
    private static SparseArray<String> MSG_CN = new SparseArray<String>();

    private GatewayErrorText() {
    }

    /**
     * Passes a null default, so codes absent from the table fall back to the built-in
     * unknown-error text.
     */
    public static String getErrMsg(int hexError) {
        return getErrMsg(hexError, null);
    }

    public static synchronized String getErrMsg(int hexError, String defaultMsg) {
        // Zero is checked before masking and yields an empty string with no code prefix, even when
        // withErrorCode is set. Only an exact 0 takes this path: 0x80000000 masks to 0 further
        // down, finds no entry and gets the fallback text.
        if (hexError == 0) {
            return "";
        }
        // init runs only while the table is empty. putErrMsg loads the built-in entries before
        // adding its own, so a non-empty table always holds them.
        if (MSG_CN.size() < 1) {
            init();
        }
        // Clearing bit 31 makes -1 (0xFFFFFFFF) look up 0x7FFFFFFF, which init maps to its
        // network-or-server message. It also makes 0x8F0000F0 resolve the same as
        // SP_ERR_SSL_FINGERPRINT.
        int hex = hexError & 0x7FFFFFFF;
        String errMsg = MSG_CN.get(hex);
        // A table entry always wins over the caller's default. The default is used only when the
        // code is unmapped, and a null or empty default becomes the unknown-error text.
        if (errMsg != null) {
            defaultMsg = errMsg;
        } else if (TextUtils.isEmpty(defaultMsg)) {
            defaultMsg = "未知错误";
        }
        if (withErrorCode) {
            // Locale.ENGLISH keeps the hex digits ASCII whatever the device locale. The masked
            // value is printed, so the prefix never shows bit 31.
            return String.format(Locale.ENGLISH, "[%08X] ", hex) + defaultMsg;
        }
        return defaultMsg;
    }

    public synchronized static void putErrMsg(int hexError, String msg) {
        if (MSG_CN.size() < 1) {
            init();
        }
        // Masking matches getErrMsg's lookup, so a code stored here is found by both its signed
        // and its masked form. An existing entry, built-in or custom, is overwritten.
        MSG_CN.put(hexError & 0x7FFFFFFF, msg);
    }


    /**
     * Called only with the class lock held, from getErrMsg or putErrMsg. Each put replaces any earlier entry
     * for the same key, so when a key appears twice the later line is the one that sticks.
     */
    private static void init() {

        // Keys are put as written, without the mask that getErrMsg applies. Every literal here is
        // non-negative, but a constant from another class with bit 31 set would never be matched
        // by a lookup.
        MSG_CN.put(GatewayErrorText.SP_ERR_AUTH_CHAIN, "不支持的串联认证");
        MSG_CN.put(0x11000400, "不是有效的SecID二维码");
        MSG_CN.put(0x0F110003, "需要短信验证码");
        MSG_CN.put(0x0F110004, "需要邮件验证码");
        MSG_CN.put(0x0F110005, "需要修改登录密码");
        MSG_CN.put(0x0F110008, "北辰ID认证失败");

        MSG_CN.put(GatewayErrorText.SP_ERR_SSL_FINGERPRINT, "服务器SSL证书不匹配");

        MSG_CN.put(GatewayErrorText.SP_ERR_SSL_SM2_SDCARD, "初始化国密TF加密卡失败");
        MSG_CN.put(GatewayErrorText.SP_ERR_SSL_SM2_CONTAINER, "初始化国密TF加密卡失败:容器错误");
        MSG_CN.put(GatewayErrorText.SP_ERR_SSL_SM2_PIN, "初始化国密TF加密卡失败:PIN码错误");
        MSG_CN.put(GatewayErrorText.SP_ERR_SSL_SM2_KEY, "初始化国密TF加密卡失败:读取证书或签名失败");

        // Reached by any input whose low 31 bits are all set, which after masking includes -1.
        MSG_CN.put(0x7FFFFFFF,"网络故障或服务端内部错误，请重新连接或联系管理员");

        // The values of the GatewayBroker and SPNCServiceManagement constants come from those
        // classes. If one equals a key written elsewhere in this method, whichever put runs later
        // supplies the message.
        MSG_CN.put(GatewayBroker.SP_ERR_GATEWWAY, "服务器错误");
        MSG_CN.put(GatewayBroker.SP_ERR_NETWORK,"网络故障，请重新连接或联系管理员");

        MSG_CN.put(GatewayBroker.SP_ERR_CARRIER, "运营商网络禁止登录");

        MSG_CN.put(SPNCServiceManagement.ERR_NC_CONNECT, "NC 连接 SSLVPN 服务器失败");
        MSG_CN.put(SPNCServiceManagement.ERR_NC_HANDSHAKE, "NC 与 SSLVPN 服务器握手失败");
        MSG_CN.put(SPNCServiceManagement.ERR_NC_TUN, "NC 创建虚拟网卡失败");

        MSG_CN.put(GatewayErrorText.SP_ERR_SSL_FINGERPRINT, "服务器SSL证书不匹配");

        MSG_CN.put(0x0100040D, "网关服务已关闭，请联系管理员");
        MSG_CN.put(0x0100040F, "服务授权失败");
        MSG_CN.put(0x01000410, "不能连接到应用服务器");

        // A small key like this is still padded to eight digits, giving "[000004FD] " when
        // withErrorCode is true.
        MSG_CN.put(0x04FD, "HA 同步失败");

        MSG_CN.put(0x02000401, "无效认证协议");
        MSG_CN.put(0x02000402, "无效认证服务器");
        MSG_CN.put(0x02000403, "无效的用户组");
        MSG_CN.put(0x02000404, "无效用户，请重新登录");
        MSG_CN.put(0x02000405, "用户名或密码错误");
        MSG_CN.put(0x02000406, "无效服务信息");
        MSG_CN.put(0x02000407, "无效命令");
        MSG_CN.put(0x02000408, "无效 AAPP");
        MSG_CN.put(0x02000409, "无效 AACR");
        MSG_CN.put(0x0200040A, "访问控制策略不允许用户从该源地址登录");
        MSG_CN.put(0x0200040B, "无效终端安全策略");
        MSG_CN.put(0x0200040C, "无效检查规则");
        MSG_CN.put(0x0200040D, "无效接口");
        MSG_CN.put(0x0200040E, "无效会话");
        MSG_CN.put(0x0200040F, "管理限制");
        MSG_CN.put(0x02000410, "无效口令");
        MSG_CN.put(0x02000411, "用户被锁定");
        MSG_CN.put(0x02000412, "VC访问控制策略无效");
        MSG_CN.put(0x02000413, "该账号已开启硬件绑定功能，请使用允许的硬件设备进行登录");
        MSG_CN.put(0x02000414, "注册用户失败");
        MSG_CN.put(0x02000415, "用户重绑定间隔时间错误");
        MSG_CN.put(0x02000416, "用户没有权限再次绑定，不能登入");
        MSG_CN.put(0x02000417, "条件失败");
        MSG_CN.put(0x02000418, "新旧密码不允许相同");
        MSG_CN.put(0x02000419, "密码强度不符合要求");
        MSG_CN.put(0x0200041A, "密码需要初始化");
        MSG_CN.put(0x0200041B, "验证旧密码失败");
        MSG_CN.put(0x0200041E, "要求首次登录修改密码或密码已过期");
        MSG_CN.put(0x0200041F, "AD 账户密码过期");
        MSG_CN.put(0x02000421, "系统发送短信失败");
        MSG_CN.put(0x02000420, "手机号码不存在");
        MSG_CN.put(0x02000422, "短信密码错误");
        MSG_CN.put(0x02000424, "证书错误");
        MSG_CN.put(0x02000425, "系统失败");
        MSG_CN.put(0x02000426, "系统组件正在初始化，请稍候");
        MSG_CN.put(0x02000427, "不允许重复登录");
        MSG_CN.put(0x02000428, "该用户不允许修改密码或用户信息");
        MSG_CN.put(0x02000429, "密码即将过期");
        MSG_CN.put(0x0200042A, "远程认证服务器不允许修改密码");
        MSG_CN.put(0x0200042B, "AD用户帐号过期");
        MSG_CN.put(0x0200042C, "AD用户被锁定");
        MSG_CN.put(0x0200042D, "AD帐号被禁用");
        MSG_CN.put(0x0200042E, "帐号被禁用");
        MSG_CN.put(0x0200042F, "无效的用户");
        MSG_CN.put(0x02000438, "IP分配失敗");

        MSG_CN.put(0x020004DC, "用户还未获取短信密码");
        MSG_CN.put(0x020004DD, "用户密码超时");
        MSG_CN.put(0x020004DE, "用户密码错误");
        MSG_CN.put(0x02000430, "认证失败，账号未激活，集团内网请访问： https://portal.corp.example  ，\n集团外网请访问：https://portal-ext.corp.example 激活。谢谢！");

        MSG_CN.put(0x02000432, "无效的接入门户配置");
        MSG_CN.put(0x02000433, "无效的证书");
        MSG_CN.put(0x02000434, "在线用户数超出用户许可限制");
        MSG_CN.put(0x02000435, "在线会话数超出并发会话许可限制");
        MSG_CN.put(0x02000436, "不允许的登录方式");
        MSG_CN.put(0x02000437, "不在允许的时间范围");
        MSG_CN.put(0x0200043A, "动态口令无效");
        MSG_CN.put(0x0200043B, "超过最大共享用户数限制");
        MSG_CN.put(0x0200043C, "验证码发送失败");
        MSG_CN.put(0x0200043D, "验证失败，请重试");
        MSG_CN.put(0x0200043E, "审批短信已发送，请继续等待审批人回复");
        MSG_CN.put(0x0200043F, "审批超时，您可以重新登录等待审批");
        MSG_CN.put(0x02000440, "审批人已经拒绝您的请求");
        MSG_CN.put(0x02000441, "认证未通过");
        MSG_CN.put(0x02000442, "业务名重复");
        MSG_CN.put(0x02000443, "业务超过最大限制");
        MSG_CN.put(0x02000448, "移动终端越狱后禁止访问");
        MSG_CN.put(0x02000449, "移动终端ROOT后禁止访问");
        MSG_CN.put(0x0200044A, "移动终端病毒扫描不安全禁止访问");
        MSG_CN.put(0x0200044B, "移动终端被管理员禁止访问");
        MSG_CN.put(0x0200044D, "外部MDM终端检查不合规禁止登录");

        MSG_CN.put(0x04000401, "不允许使用 SSL version 2");
        MSG_CN.put(0x04000402, "套接字数据传输错误");
        MSG_CN.put(0x04000403, "SSL 协议错误");
        MSG_CN.put(0x04000404, "获取证书失败");
        MSG_CN.put(0x04000405, "证书签名无效");
        MSG_CN.put(0x04000406, "CRL 签名无效");
        MSG_CN.put(0x04000407, "证书不在有效期");
        MSG_CN.put(0x04000408, "证书已经过期");
        MSG_CN.put(0x04000409, "证书的“不能早于”字段包含无效时间");
        MSG_CN.put(0x0400040A, "证书的“不能晚于”字段包含无效时间");
        MSG_CN.put(0x0400040B, "证书已经被吊销");
        MSG_CN.put(0x0400040C, "SSL 创建失败");
        MSG_CN.put(0x0400040D, "不允许转发");
        MSG_CN.put(0x04000410, "连接应用服务器失败");

        MSG_CN.put(0x04000516, "登录失败");
        MSG_CN.put(0x04000517, "因为授权不通过而失败");
        MSG_CN.put(0x04000518, "因为用户取消了操作而失败");
        MSG_CN.put(0x04000519, "因为连接中断而失败");
        MSG_CN.put(0x0400051A, "因为会话中止而失败");

        MSG_CN.put(0x0600040D, "旧密码无效");
        MSG_CN.put(0x0001040E, "密码长度错误");
        MSG_CN.put(0x00010410, "修改密码失败");
        MSG_CN.put(0x0001055D, "无权修改密码");
        MSG_CN.put(0x0001055E, "远程服务器拒绝服务");
        MSG_CN.put(0x0001055F, "修改远程认证服务器用户密码失败，其它原因。");
        MSG_CN.put(0x00010560, "未知错误");
        MSG_CN.put(0x0600041F, "新口令和旧口令相同");
        MSG_CN.put(0x00010535, "无效的口令");
        MSG_CN.put(0x0001052E, "密码长度非法");

        MSG_CN.put(0x06000410, "没有更多的数据");

        MSG_CN.put(0x01000401, "VPN代理不在线");

        MSG_CN.put(0x02000450, "设备破解");
        MSG_CN.put(0x02000451, "需要扫描病毒");
        MSG_CN.put(0x02000452, "有病毒");
        MSG_CN.put(0x02000453, "用户已绑定其他终端，请联系管理员修改");
        MSG_CN.put(0x02000454, "禁止动态口令");
        MSG_CN.put(0x02000455, "最大Token限制");
        MSG_CN.put(0x0200045C, "动态口令错误");
        MSG_CN.put(0x0200045D, "账号不存在");
        MSG_CN.put(0x0200045E, "当前动态口令已使用过，请输入新口令");
        MSG_CN.put(0x0200045F, "动态口令连续失败次数过多，请输入新口令");
        MSG_CN.put(0x02000460, "动态口令验证内部错误");

        MSG_CN.put(0x020005F4, "系统内姓名重复，请使用手机号登录");
        MSG_CN.put(0x0200044F, "登录拒绝，第三方设备管理器状态检测失败");
        MSG_CN.put(0x020005F4, "密码需要强制修改，集团内网请访问: https://portal.corp.example \uFF0C\n 集团外网请访问: https://portal-ext.corp.example 激活。谢谢！");
        MSG_CN.put(0x020005F5, "1.用户名错误\n 2.您输入的可能是被禁用或未绑定的AD普通账号(不支持AD业务账号、系统账号)，请联系管理员\n 3.可能您没有同步AD账号密码，集团内网请访问： https://portal.corp.example/ ，集团外网请访问： https://portal-ext.corp.example 忘记密码 功能重置您的密码。");




        // Keys from here on are decimal literals. They share the same int key space as the hex
        // entries, and the message prefix shows them in hex.
        MSG_CN.put(285213697, "服务器错误");
        MSG_CN.put(285213698, "服务关闭");
        MSG_CN.put(285213699, "根据当前动作显示");
        MSG_CN.put(285213700, "无效令牌。到登录界面？");
        MSG_CN.put(285213701, "服务器错误");
        MSG_CN.put(285213702, "无效用户");
        MSG_CN.put(285213703, "越狱设备禁止访问");
        MSG_CN.put(285213704, "登录失败。到登录界面？");
        MSG_CN.put(285213705, "设备杀毒失败");
        MSG_CN.put(285213706, "发送短信失败");
        MSG_CN.put(285213707, "发送邮件失败");
        MSG_CN.put(285213708, "验证码错误或失效");
        MSG_CN.put(285213709, "验证码错误或失效");
        MSG_CN.put(285213710, "设备绑定失败");
        MSG_CN.put(285213711, "直接到登录界面");
        MSG_CN.put(285213712, "登录失败。到登录界面？");
        MSG_CN.put(285213713, "设备绑定失败");
        MSG_CN.put(285213714, "设备未绑定");
        MSG_CN.put(285213715, "设备被禁止");
        MSG_CN.put(285213716, "备份服务关闭");
        MSG_CN.put(285213717, "这个错误不给SecID");
        MSG_CN.put(285213718, "无效二维码");
        MSG_CN.put(285213728, "用户设备绑定数已达上限");
        MSG_CN.put(285213729, "许可使用数已达上限");
        MSG_CN.put(285213730, "用户被锁定");
        MSG_CN.put(285213731, "用户被禁止");
        MSG_CN.put(285213732, "访问控制策略不允许用户从该源地址登录 ");
        MSG_CN.put(285213733, "验证旧密码失败");
        MSG_CN.put(285213778, "解绑设备失败");
        MSG_CN.put(285213839, "认证服务器不匹配，请切换认证服务器");
        MSG_CN.put(285213839, "认证服务器不匹配，请切换认证服务器");
        // Last entry loaded; as with the others, a later putErrMsg for this code replaces it.
        MSG_CN.put(0x020005F8, "您的密码已经过期，请登录统一身份自助服务修改密码后重试！");

    }
}
