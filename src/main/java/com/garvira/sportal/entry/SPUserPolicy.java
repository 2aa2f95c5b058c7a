/*
 * Holds the administrator's security policy for a logged-in user. It covers the encrypted space,
 * gesture login, internal-network blocking, device management, app settings and a DNS split
 * object. Two parsers fill it from differently shaped JSON: fromBrokerJSON reads top-level
 * inet_blocking keys and a nested "policy" object, and parseFromJSON reads an "mpolicy" object and
 * top-level split_tunnel keys. Both start with initialize. That reset does not touch vspaceAlgo,
 * the white and black lists, pkgappSSOTemplate or dnsSplit, so those keep earlier values unless a
 * parser sets them.
 */
package com.garvira.sportal.entry;

import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.net.SPIPRange;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.gateway.GatewayLink;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 管理员安全策略（用户已登陆后使用）
 */
public class SPUserPolicy implements Serializable {
	private static final long serialVersionUID = 5470728710999922280L;

	/** 是否启用虚拟空间 */
	public boolean vspaceEnable = false;
	/** 卸载删除（true=启用卸载删除） */
	public boolean vspaceEraseOnUninstall = false;
	/** Root删除（true=启用Root删除） */
	public boolean vspaceEraseOnRooted = false;
	/** 加密算法（aes 或 sm4） */
	public String vspaceAlgo = "aes";
	/** 密码超时后删除 */
	public int vspaceEraseOnTimeout = 0;
	/** 文件白名单 */
	public String vspaceWhiteList = "";
	/** 文件黑名单 */
	public String vspaceBlackList = "";
	
	/** 密码超时时间 */
	public int gestureExpires = 0;
	/** 是否手势登录 */
	public boolean gestureLogin = false;

	/** 是否启用内网流量阻断 */
	public boolean inetBlockingEnable = false;
	/** 内网流量阻断名单 */
	public List<SPIPRange> inetBlockingBlackList = new ArrayList<SPIPRange>();

	/** 是否启用设备管理 */
	public boolean dmEnable = false;
	/** 是否允许使用摄像头 */
	public boolean dmCameraEnable = true;
	/** 密码类型 */
	public int dmPasswordType = 0;
	/** 密码长度（位数） */
	public int dmPasswordLen = 0;
	/** 自动锁屏时间（秒） */
	public int dmLockScreen = 0;

	/** 应用程序是否允许通知 */
	public boolean pkgappNotifyEnable = false;
	/** 应用程序是否允许通知（新通知中心）*/
	public boolean pkgappNCEnable = false;
	/** 应用程序自动升级模式 */
	public int pkgappUpgrade = 0;
	/** 应用单点登录访问模板 */
	public String pkgappSSOTemplate = "";

	/** DNS拆分机制 */
	public JSONObject dnsSplit = null;
	
	/**
	 * 创建用户策略实例
	 * @param jobj json 对象
	 * */
	public static SPUserPolicy fromBrokerJSON(JSONObject jobj) {
		SPUserPolicy inst = new SPUserPolicy();
		// initialize empties the blacklist in place before the new rules are read.
		inst.initialize();
		
		//===== 处理IP黑名单策略
		inst.inetBlockingEnable = jobj.optInt("inet_blocking") > 0;
		String inet_blocking_exceptions = jobj.optString("inet_blocking_exceptions");
		// The blacklist is built only when blocking is enabled and the exception string is
		// non-empty. The string is trimmed, split on "|" into a pool, passed through combine() and
		// turned into IP ranges.
		if (inst.inetBlockingEnable && !TextUtils.isEmpty(inet_blocking_exceptions)) {
			inst.inetBlockingBlackList = SPIPUtil.ipRulesToPool(inet_blocking_exceptions.trim(), "|")
					.combine()
					.getIPRanges();
		}
		
		JSONObject ajobj = jobj.optJSONObject("policy");
		
		if (null != ajobj) {
			// Positive integers count as true. With no "policy" object, the gesture, vspace and DM
			// fields keep the initialize defaults.
			inst.gestureLogin = ajobj.optInt("gesture_login") > 0;
			inst.gestureExpires = ajobj.optInt("gesture_expires");
			//===== 处理虚拟空间策略
			inst.vspaceEnable = ajobj.optInt("vspace_enable") > 0;
			if (inst.vspaceEnable) {
				inst.vspaceAlgo = ajobj.optString("vspace_algo");
				// Only "RSA-SM4-SHA1", in any case, selects sm4. Any other value, including a
				// missing key (optString gives ""), falls back to aes.
				if (inst.vspaceAlgo.equalsIgnoreCase("RSA-SM4-SHA1")) {
					inst.vspaceAlgo="sm4";
				}else{
					inst.vspaceAlgo="aes";
				}
				inst.vspaceEraseOnUninstall = ajobj.optInt("vspace_erase_uninstall") > 0;
				inst.vspaceEraseOnRooted = ajobj.optInt("vspace_erase_rooted") > 0;
				inst.vspaceEraseOnTimeout = ajobj.optInt("vspace_erase_timeout");
			}
			//===== 处理DM管理策略
			inst.dmEnable = ajobj.optInt("mdm_enable") > 0;
			if (inst.dmEnable) {
				// Here the camera is allowed only when mdm_camera is positive, so a missing key
				// turns the camera off once DM is enabled.
				inst.dmCameraEnable = ajobj.optInt("mdm_camera") > 0;
				inst.dmPasswordType = ajobj.optInt("mdm_pass_type");
				inst.dmPasswordLen = ajobj.optInt("mdm_pass_len");
				inst.dmLockScreen = ajobj.optInt("mdm_lock_seconds");
			}
		}
		
		//===== DNS拆分机制
		JSONObject policy_json = jobj.optJSONObject("policy");
		// dnsSplit is set only when "policy" exists; otherwise it keeps its value, null on a new
		// instance.
		if(policy_json != null) {
			inst.dnsSplit = policy_json.optJSONObject("dns_split");
		} 
		
		return inst;
	}

	/** json 对象转换为策略对象 */
	public void parseFromJSON(JSONObject jobj) {
		// Reuses this instance: initialize resets most fields, so values from a previous parse do
		// not carry over.
		initialize();
		JSONObject jpolicy = jobj.optJSONObject("mpolicy");
		if (null != jpolicy) {
			PLog.v("mpolicy=%s", SPJSONUtil.toString(jpolicy));
			//== 手势策略
			if (jpolicy.optInt("gesture_enable") > 0) {
				// The floor of 1 turns 0, a missing value or -5 into 1. As a result, gestureLogin
				// follows gesture_login alone: any nonzero value turns it on.
				gestureExpires = Math.max(1, jpolicy.optInt("gesture_expires"));
				gestureLogin = gestureExpires > 0 &&
					jpolicy.optInt("gesture_login", 0) != 0;
			}
			//== 加密空间
			JSONObject jvspace = SPJSONUtil.parseObject(jpolicy.optString("vspace"));
			if (null != jvspace) {
				vspaceEnable = jvspace.optInt("enable_encrypt") != 0;
				if (vspaceEnable) {
					vspaceEraseOnUninstall = jvspace.optInt("remove_type1") != 0;
					vspaceEraseOnRooted = jvspace.optInt("remove_type2") != 0;
					// The erase timeout is taken from "timeout" only when remove_type3 is
					// positive; otherwise it is 0.
					vspaceEraseOnTimeout = jvspace.optInt("remove_type3") > 0 ?
							jvspace.optInt("timeout") : 0;
					vspaceWhiteList = jvspace.optString("white_list", "");
					vspaceBlackList = jvspace.optString("blank_list", "");
					// The algorithm name is mapped through getSSLSMXVersion, and only a result of
					// 4 selects sm4.
					vspaceAlgo = GatewayLink.getSSLSMXVersion(jvspace.optString("encrypt_algorithm", "aes")) == 4 ? "sm4" : "aes";
				}
			}
			//== 设备管理
			dmEnable = jpolicy.optInt("app_device_mdm", 0) != 0;
			if (dmEnable) {
				JSONObject jcontrol = SPJSONUtil.parseObject(jpolicy.optString("control"));
				if (null != jcontrol) {
					dmEnable = true;
					// The camera stays allowed unless disable_camera is nonzero, so a missing key
					// allows it.
					dmCameraEnable = jcontrol.optInt("disable_camera") == 0;
					if (jcontrol.optInt("enable_pass_policy") > 0) {
						dmPasswordType = jcontrol.optInt("pass_policy_type");
						dmPasswordLen = jcontrol.optInt("pass_length");
						// lock_time counts only when lock_screen is at least 1. It is then
						// multiplied by 60 to give the field's seconds, so lock_time 5 gives 300.
						dmLockScreen = jcontrol.optInt("lock_screen") >= 1 ?
								jcontrol.optInt("lock_time") : 0;
						dmLockScreen *= 60;
					}
				} else {
					// If the DM flag is on but "control" is missing or unparsable, DM is switched
					// back off.
					dmEnable = false;
				}
			}
		}
		//== 内网阻断
		inetBlockingEnable = jobj.optInt("split_tunnel_open", 0) != 0;
		String inetBlockingRules = jobj.optString("split_tunnel_list");
		if (inetBlockingEnable & !TextUtils.isEmpty(inetBlockingRules)) {
			inetBlockingBlackList = SPIPUtil.ipRulesToPool(inetBlockingRules.trim(), "|")
					.combine()
					.getIPRanges();
		}
		// DNS拆分机制
		dnsSplit = jobj.optJSONObject("dns_split");
		
		PLog.v(toString());
	}

	/** 初始化 */
	private void initialize() {
		vspaceEnable = false;
		vspaceEraseOnUninstall = false;
		vspaceEraseOnRooted = false;
		vspaceEraseOnTimeout = 0;
		gestureExpires = 0;
		gestureLogin = false;
		inetBlockingEnable = false;
		// clear() works on the existing list object, so anyone still holding the earlier list sees
		// it emptied.
		inetBlockingBlackList.clear();
		dmEnable = false;
		dmCameraEnable = true;
		dmPasswordType = 0;
		dmPasswordLen = 0;
		dmLockScreen = 0;
		pkgappNotifyEnable = false;
		pkgappUpgrade = 0;
		pkgappNCEnable = false;
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("UserPolicy[");
		buff.append("vspaceEnable=").append(vspaceEnable);
		buff.append(", vspaceEraseOnUninstall=").append(vspaceEraseOnUninstall);
		buff.append(", vspaceEraseOnRooted=").append(vspaceEraseOnRooted);
		buff.append(", vspaceEraseOnTimeout=").append(vspaceEraseOnTimeout);
		buff.append(", gestureExpires=").append(gestureExpires);
		buff.append(", gestureLogin=").append(gestureLogin);
		buff.append(", inetBlocking=").append(inetBlockingEnable);
		// vspaceAlgo, the file lists, pkgappSSOTemplate and dnsSplit are not printed.
		buff.append(", inetBlockingBlackList=").append(inetBlockingBlackList.toString());
		buff.append(", dmEnable=").append(dmEnable);
		buff.append(", dmCameraEnable=").append(dmCameraEnable);
		buff.append(", dmPasswordType=").append(dmPasswordType);
		buff.append(", dmPasswordLen=").append(dmPasswordLen);
		buff.append(", dmLockScreen=").append(dmLockScreen);
		buff.append(", pkgappNotifyEnable=").append(pkgappNotifyEnable);
		buff.append(", pkgappNCEnable=").append(pkgappNCEnable);
		buff.append(", pkgappUpgrade=").append(pkgappUpgrade);
		buff.append("]"); 
		return buff.toString();
	}
}
