/*
 * Loads the app's sportal.conf from assets and caches the result in a static field, so later calls
 * to load return the same object. load reads the asset text and decrypts it with SPTripleDes when
 * it has no plain "vpn_host=" entry. It then reads the text as UTF-8 properties and hands them to
 * parse, which maps keys to public fields. parse applies fallbacks (emark as SNI, auth_server when
 * auth_name is empty, certificate name and password when no username is set), decodes a Base64
 * policy and collects extra_ keys into extras.
 */
package com.garvira.sportal.entry;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.garvira.PLog;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPTripleDes;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Properties;

/**
 * 读取assets中sportal.conf配置文件内容
 */
public class SPortalConf implements Serializable {
	private static final long serialVersionUID = -613667851121344149L;
	/** 客户端识别号 */
	public static final String KEY_APP_IDENTIFY = "app_identify";
	/** VPN连接地址 */
	public static final String KEY_VPN_HOST = "vpn_host";
	/** VPN连接端口 */
	public static final String KEY_VPN_PORT = "vpn_port";
	/** SNI值*/
	public static final String KEY_VPN_SNI = "vpn_sni";
	/** 认证服务器地址 */
	public static final String KEY_AUTH_SERVER = "auth_server";
	/** emark标识 */
	public static final String KEY_AUTH_EMARK = "auth_emark";
	/** 认证模式 */
	public static final String KEY_AUTH_MODE = "auth_mode";
	/** 是否开启自动登陆（1=开启登陆） */
	public static final String KEY_AUTH_AUTOLOGIN = "auth_autologin";
	/** 用户名称 */
	public static final String KEY_AUTH_USERNAME = "auth_username";
	/** 密码 */
	public static final String KEY_AUTH_PASSWORD = "auth_password";
	/** 证书名称 */
	public static final String KEY_AUTH_CERT = "auth_cert";
	/** 证书密码 */
	public static final String KEY_AUTH_CERT_PASS = "auth_cert_pass";
	/** SDCARD_PIN字串 */
	public static final String KEY_SDCARD_PIN = "sdcard_pin";
	/** 手工签名密钥名称 */
	public static final String KEY_AUTH_SIGN_METHOD = "auth_sign_method";
	/** 安全策略 */
	public static final String KEY_APP_POLICY = "app_policy";
	/** 认证服务器名称，优先于auth_server读取 */
	public static final String KEY_AUTH_NAME = "auth_name";
	public static final String KEY_SNI_POLICY = "sni_policy";
	public static final String KEY_VPN_IP_FIXED = "vpn_ip_fixed";
	public static final String KEY_OEM_NAME = "oem_name";
	public static final String KEY_SKY_MOBILE = "sky_mobile";
	
	/** 天翼登录开关 */
	public boolean sky_mobile = false;
	/** 客户端识别号 */
	public String app_identify = "";
	/** VPN连接地址 */
	public String vpn_host = "";
	/** VPN连接端口 */
	public int vpn_port = 443;
	/** SNI值*/
	public String vpn_sni = "";
	/** vpn网关使用固定ip选项 */
	public boolean vpn_ip_fixed = false;
	/** 认证服务器地址 */
	public String auth_server = "";
	/** emark标识 */
	public String auth_emark = "";
	/** 认证模式 */
	public int auth_mode = 0;
	/** 是否开启自动登陆（1=开启登陆） */
	public boolean auth_autologin = false;
	/** 用户名称（未配置时为证书名称） */
	public String auth_username = "";
	/** 密码（未配置用户名时为证书密码） */
	public String auth_password = "";
	/** SDCARD_PIN字串 */
	public String sdcard_pin = "";
	/** 手工签名密钥名称 */
	public String auth_sign_method = "";
	/** 安全策略（JSON或Base64编码的JSON） */
	public String app_policy = "{}";

	/** OEM定制名称 */
	public String oem_name = "";

	/** 额外定义信息（extra_开头的配置项） */
	public SPLiteBundle extras = new SPLiteBundle();

	/**
	 * Set by load under the class lock; once set it is returned by every later load call.
	 */
	private static SPortalConf _instance = null;

	public static synchronized SPortalConf load(Context context) {
		if (null == _instance) {
			// 加载基本配置
			try {
				Properties _props = new Properties();
				// 读取配置字串
				String confJstr = SPFileUtil.readAssetsText(context, "sportal.conf");
				// 解密加密字串
				if(confJstr.indexOf("vpn_host=")==-1){
					confJstr=SPTripleDes.decrypt(confJstr);
				}
				// getBytes() uses the platform default charset, which is UTF-8 on Android,
				// matching the reader's charset.
				_props.load(new InputStreamReader(new ByteArrayInputStream(confJstr.getBytes()), "UTF-8"));
				_instance = SPortalConf.parse(_props);
			} catch (Exception e) {
				// Any exception, such as a missing asset, a failed decryption or bad properties,
				// caches a default instance, so later calls do not retry loading.
				_instance = new SPortalConf();
			}
		}
		return _instance;
	}

	/**
	 * 解析sportal.conf
	 *
	 * @param props .conf配置文件
	 */
	public static SPortalConf parse(Properties props) {
		// Null props gives null, but load always passes a non-null Properties object.
		if (null != props) {
			SPortalConf inst = new SPortalConf();
			// 读取配置项
			inst.app_identify = props.getProperty(KEY_APP_IDENTIFY, "").trim();
			inst.vpn_host = props.getProperty(KEY_VPN_HOST, "").trim();
			// 443 is passed as the default when vpn_port is not usable.
			inst.vpn_port = SPStringUtil.propOptInt(props, KEY_VPN_PORT, 443);
			inst.vpn_sni = props.getProperty(KEY_VPN_SNI, "").trim();
			inst.auth_emark = props.getProperty(KEY_AUTH_EMARK, "").trim();
			// Only the exact text "1" after trimming enables this; "true" or "2" does not.
			inst.vpn_ip_fixed = props.getProperty(KEY_VPN_IP_FIXED, "").trim().equals("1");
			// 未配置sni时使用emark
			if (TextUtils.isEmpty(inst.vpn_sni)){
				inst.vpn_sni = inst.auth_emark;
			}
			// auth_name takes precedence; auth_server is read only when auth_name is empty after
			// trimming.
			inst.auth_server = props.getProperty(KEY_AUTH_NAME, "").trim();
			if (inst.auth_server.length() < 1) {
				inst.auth_server = props.getProperty(KEY_AUTH_SERVER, "").trim();
			}
			inst.auth_mode = SPStringUtil.propOptInt(props, KEY_AUTH_MODE, 0);
			inst.auth_autologin = SPStringUtil.propOptInt(props, KEY_AUTH_AUTOLOGIN, 0) != 0;
			inst.auth_username = props.getProperty(KEY_AUTH_USERNAME, "").trim();
			inst.sky_mobile = SPStringUtil.propOptInt(props, KEY_SKY_MOBILE, 0) != 0;
			// 未配置用户名时使用证书名称和证书密码
			if (TextUtils.isEmpty(inst.auth_username)) {
				inst.auth_username = props.getProperty(KEY_AUTH_CERT, "").trim();
				inst.auth_password = props.getProperty(KEY_AUTH_CERT_PASS, "");
			} else {
				inst.auth_password = props.getProperty(KEY_AUTH_PASSWORD, "");
			}
			inst.sdcard_pin = props.getProperty(KEY_SDCARD_PIN, "").trim();
			inst.auth_sign_method = props.getProperty(KEY_AUTH_SIGN_METHOD, "").trim();
			inst.app_policy = props.getProperty(KEY_APP_POLICY, "").trim();
			// An empty or missing app_policy stays "", replacing the field's "{}" default.
			if (!TextUtils.isEmpty(inst.app_policy)) {
				// A value not wrapped in braces is treated as Base64. If decoding throws, the
				// exception is ignored and the raw value is kept.
				if (!inst.app_policy.startsWith("{") || !inst.app_policy.endsWith("}")) {
					try {
						// new String uses the platform default charset to turn the decoded bytes
						// into text.
						inst.app_policy = new String(Base64.decode(inst.app_policy, Base64.NO_WRAP));
						PLog.i("sportal.conf policy: %s", inst.app_policy);
					} catch (Exception e) {
					}
				}
			}
			// 记录OEM定制名称
			inst.oem_name = props.getProperty(KEY_OEM_NAME);

			// 增加快速自定义参数扩展
			Object okey;
			String strk;
			for (Iterator<?> it = props.keySet().iterator(); it.hasNext(); ) {
				okey = it.next();
				strk = okey.toString();
				// Keys keep their prefix, so extra_theme=dark is stored under "extra_theme" with a
				// trimmed value.
				if (strk.startsWith("extra_")) {
					inst.extras.put(strk, props.getProperty(strk, "").trim());
				}
			}
			return inst;
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("SPortalConf[");
		buff.append("app_idname=").append(app_identify);
		buff.append(", vpn_host=").append(vpn_host);
		buff.append(", vpn_port=").append(vpn_port);
		buff.append(", auth_emark=").append(auth_emark);
		buff.append(", auth_server=").append(auth_server);
		buff.append(", auth_mode=").append(auth_mode);
		buff.append(", auth_autologin=").append(auth_autologin);
		buff.append(", auth_username=").append(auth_username);
		// The password is printed as a fixed mask instead of its value.
		buff.append(", auth_password=").append("******");
		buff.append(", sdcard_pin=").append(sdcard_pin);
		buff.append(", auth_sign_method=").append(auth_sign_method);
		buff.append(", app_policy=").append(app_policy);
		buff.append(", oem_name=").append(oem_name);
		buff.append("]");
		return buff.toString();
	}

}
