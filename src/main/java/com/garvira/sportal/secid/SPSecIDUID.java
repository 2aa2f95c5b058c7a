/*
 * Identifies a SecID account by username, server host, port and an optional auth id, and key()
 * turns these into the string that sessions are stored under. The other public fields hold
 * per-user settings that clone() and toJSON() don't carry. fromJSON reads back what toJSON writes,
 * except authName, which is never written.
 */
package com.garvira.sportal.secid;

import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.utils.SPJSONUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class SPSecIDUID implements Comparable<SPSecIDUID>, Serializable {

	private static final long serialVersionUID = -3921280537275948407L;
	
	/** 服务器 */
	public String svr_host = "";
	
	/** 服务器端口 */
	public int svr_port = 443;
	
	/** 用户帐号 */
	public String username = "";

    /** 用户密码 */
    public String upass = "";
    
    /** 离线动态口令 */
    public boolean otp_offline = false;
    
    /** 手势设置标志 */
    public boolean gesture_enable = false;
    
    /** 客户端与服务器的时间差 */
    public long offset_time = 0;

    public String groupId = "";
 
    /** 网关要使用的用户名信息，若不设置则使用认证用户名  */
    public String gateway_username = "";
    
    /** 安全认证ID */
    public String authId = "";
    
    /** 安全认证名称 */
    public String authName = "";
    
    /**找回密码方式*/
    public String retrievePassMethods="";

	/**
	 * authId and authName are set only when exactly two auth values are given; one or three values
	 * leave both empty.
	 */
	public SPSecIDUID(String username, String svr_host, int svr_port, String... auth) {
		this.username = username;
		this.svr_host = svr_host;
		this.svr_port = svr_port;
		if (auth != null && auth.length > 0) {
    		this.authId = auth.length == 2 ? auth[0] : "";
			this.authName = auth.length == 2 ? auth[1] : "";
        }
	}
	
	public SPSecIDUID() {
		this("", "", 443);
	}
	
	public String key() {
		// Yields an empty key when the username or host is empty or the port is below 1; otherwise
		// username@host:port, with _authId appended when an auth id is set.
		if (TextUtils.isEmpty(this.username) || TextUtils.isEmpty(this.svr_host) || this.svr_port < 1) {
			return "";
		}
		StringBuilder key = new StringBuilder();
		key.append(this.username).append("@");
		key.append(this.svr_host).append(":").append(this.svr_port);
        if (! TextUtils.isEmpty(this.authId)) {
            key.append("_").append(authId);
        }
		return key.toString();
	}
	
	@Override
	public SPSecIDUID clone()  {
        return TextUtils.isEmpty(this.authId) ? 
                new SPSecIDUID(this.username, this.svr_host, this.svr_port)
                : new SPSecIDUID(this.username, this.svr_host, this.svr_port, this.authId, this.authName);
    }

	@Override
	public int compareTo(SPSecIDUID another) {
		if (this.svr_host == null || this.username == null 
				|| another.svr_host == null || another.username == null) {
			return -1;
		}
		int cv = this.svr_host.compareTo(another.svr_host);
		if (cv == 0) {
			cv = this.username.compareTo(another.username);
			if (cv == 0) {
				cv = this.svr_port < another.svr_port ? -1 : (this.svr_port == another.svr_port ? 0 : 1);
			}
		}
		return cv;
	}
	
	public JSONObject toJSON() {
		JSONObject oUserid = new JSONObject();
		SPJSONUtil.put(oUserid, "svr_host", this.svr_host);
		// The port is written with putStr, not as a JSON number.
		SPJSONUtil.putStr(oUserid, "svr_port", this.svr_port);
		SPJSONUtil.put(oUserid, "username", this.username);
		SPJSONUtil.put(oUserid, "authid", this.authId);
		return oUserid;
	}
	
	public static SPSecIDUID fromJSON(JSONObject jso) {
		SPSecIDUID obj = null;
		if (jso != null) {
			obj = new SPSecIDUID();
			obj.svr_host = jso.optString("svr_host");
			// The port is read with default 443 and bounds 1 and 65535 passed to
			// SPJSONUtil.optInt.
			obj.svr_port = SPJSONUtil.optInt(jso, "svr_port", 443, 1, 65535);
			obj.username = jso.optString("username");
			try {
				String authid = jso.optString("authid");
				if (!TextUtils.isEmpty(authid)) {
					obj.authId = authid;
				}
			} catch (Exception e) {
				// 旧版本兼容处理
				PLog.d(" fromJSON cur json no authid " + e.toString());
			}
		}
		return obj;
	}

    public String displayUsername() {
        // gateway_username wins when set; otherwise the login username is shown.
        return TextUtils.isEmpty(this.gateway_username) ? this.username : this.gateway_username;
    }
    
    public boolean retrievePassEnable() {
        return retrievePassMethods.length() > 16;
    }
}
