/*
 * Holds the result of a login as public fields. fromBrokerJSON fills a new instance from the
 * broker's JSON reply, copyFrom copies another instance into this one, and toPartString writes a
 * subset back out as JSON. user_token is read, copied and written only while
 * SPOEM.isOEM_lx_taizhou() returns true, so otherwise it keeps its previous value.
 */
package com.garvira.sportal.entry;

import com.garvira.PLog;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.utils.SPStringUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录认证结果信息
 */
public class SPUserInfo implements Serializable {

	private static final long serialVersionUID = -7432749441911851916L;

	/**
	 * The ticket array starts at this length; copyFrom copies exactly ticket.length bytes of this
	 * instance's array.
	 */
	public static final int TICKET_LEN = 32;

	/** 动态认证服务器信息 */
	public SPAuthServerInfo authsvr = new SPAuthServerInfo();
	/** 认证票据 */
	public byte[] ticket = new byte[TICKET_LEN];
	public String ticketstr = "";
	public int uid = 0;
	public String username = "";
	public String password = "";
	public int eid = 0;
	public int authType = 0;
	public boolean passwResetable = true;
	/** 拓展信息 */
	public JSONObject extra = null;
	public String authJStr = "";	// 登录认证信息
	/** 用户邮箱（拓展属性） */
	public String email = "";
	/** 用户手机号（拓展属性） */
	public String phone = "";
	/** 备注（拓展属性） */
	public String remark = "";
	public String user_token = ""; // 用户令牌

	/**
	 * 从代理服务器返回的JSON格式信息解析
	 * @param obj 认证信息
	 * @return SPUserInfo 返回SPUserInfo实例
	 * */
	public static SPUserInfo fromBrokerJSON(JSONObject obj) {
		SPUserInfo inst = new SPUserInfo();
		// opt* lookups return 0, "" or null for missing keys, so an empty object yields defaults
		// instead of throwing.
		inst.uid = obj.optInt("uid");
		inst.eid = obj.optInt("eid");
		inst.username = obj.optString("username");
		inst.ticketstr = obj.optString("ticket");
		inst.ticket=SPStringUtil.ticketToBytes(inst.ticketstr);
		inst.extra = obj.optJSONObject("extra");
		inst.authsvr = SPAuthServerInfo.fromBrokerJSON(obj.optJSONObject("next_auth"));
		// authType mirrors the sub_type of the parsed next_auth server; optJSONObject passes null
		// here when next_auth is absent.
		inst.authType = inst.authsvr.sub_type;
		inst.authJStr = obj.optString("login_json");
		// Any positive pass_resetable counts as true; missing or 0 gives false, replacing the
		// field's default of true.
		inst.passwResetable = obj.optInt("pass_resetable") > 0;
		inst.email = obj.optString("email");
		inst.phone = obj.optString("phone");
		inst.remark = obj.optString("remark");
		if (SPOEM.isOEM_lx_taizhou()) { // 台州版本读取用户令牌
			inst.user_token = obj.optString("user_token");
		}
		return inst;
	}
	
	public String toPartString() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("uid", this.uid);
			jobj.put("username", this.username);
			jobj.put("email", this.email);
			jobj.put("phone", this.phone);
			jobj.put("remark", this.remark);
			// org.json's put removes the key when the value is null, so a null extra is left out
			// of the output.
			jobj.put("extra", this.extra);
			if (SPOEM.isOEM_lx_taizhou()) {
				jobj.put("user_token", this.user_token);
			}else{
				jobj.remove("user_token");
			}
		} catch (JSONException e) {
			PLog.e("SPUserInfo toString failed , " + e);
			// On a JSON error an empty string is returned, not partial JSON.
			return "";
		}
		return jobj.toString();
	}

	/**
	 * 设置当前用户状态
	 * @param src 用户状态
	 * */
	public void copyFrom(SPUserInfo src) {
		uid = src.uid;
		eid = src.eid;
		username = src.username;
		authsvr = src.authsvr;
		// The ticket bytes are copied into this instance's existing array, so src.ticket needs at
		// least ticket.length bytes or arraycopy throws IndexOutOfBoundsException; the other
		// fields take src's references directly.
		System.arraycopy(src.ticket,0,ticket,0,ticket.length);
		ticketstr = src.ticketstr;
		extra = src.extra;
		authsvr = src.authsvr;
		authType = src.authType;
		passwResetable = src.passwResetable;
		authJStr = src.authJStr;
		email = src.email;
		phone = src.phone;
		remark = src.remark;
		if (SPOEM.isOEM_lx_taizhou())
			user_token = src.user_token;
	}

	/**
	 * 获取拓展信息
	 * @param key 键
	 * @return 键对应的值
	 * */
	public String getExtra(String key) {
		if (null != extra) {
			// A missing key, like a null extra, yields "".
			return extra.optString(key, "");
		}
		return "";
	}
}
