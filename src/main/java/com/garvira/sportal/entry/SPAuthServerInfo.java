/*
 * Serializable description of one authentication server entry, filled from broker JSON by
 * fromBrokerJSON, with integer codes for the supported authentication methods.
 */
package com.garvira.sportal.entry;

import java.io.Serializable;

import org.json.JSONObject;

public class SPAuthServerInfo implements Serializable {
	/**
	 * Method codes run 0 to 20 consecutively, then jump to 26; values 21 to 25 are not defined
	 * here.
	 */
	public static final int AUTH_TYPE_LOCAL		= 0;
	public static final int AUTH_TYPE_RADIUS	= 1;
	public static final int AUTH_TYPE_LDAP		= 2;
	public static final int AUTH_TYPE_AD		= 3;
	public static final int AUTH_TYPE_OCSP		= 4;
	public static final int AUTH_TYPE_CERT		= 5;
	public static final int AUTH_TYPE_FINGER	= 6;
	public static final int AUTH_TYPE_POP3		= 7;
	public static final int AUTH_TYPE_SMTP		= 8;
	public static final int AUTH_TYPE_VCODE_SMS	= 9;
	public static final int AUTH_TYPE_HTTP		= 10;
	public static final int AUTH_TYPE_DB		= 11;
	public static final int AUTH_TYPE_TOKEN_OTP	= 12;
	public static final int AUTH_TYPE_CERTPASSW	= 13;
	public static final int AUTH_TYPE_VCODE_MAIL= 14;
	public static final int AUTH_TYPE_LANXIN	= 15;
	public static final int AUTH_TYPE_SECID	    = 16;
	public static final int AUTH_TYPE_IMAP      = 17;
	public static final int AUTH_TYPE_QRCODE      = 18;
	public static final int AUTH_TYPE_CERT_SIGN   = 19;
	public static final int AUTH_TYPE_TOKEN_OTP2 = 20;
	public static final int AUTH_TYPE_CERT_SIGN2 = 26;

	/**
	 * Kept fixed so instances serialized earlier still deserialize after compatible field changes.
	 */
	private static final long serialVersionUID = -8670277152761796986L;
	public int id						=	0;
	public String name					=	"";
	public int sub_id					=	0;
	public String sub_name				=	"";
	public int sub_type					=	0;
	public String sub_uname				=	"";
	public int sub_qrcode 				=	0;
	public int sub_token				=   0;
	/**
	 * fromBrokerJSON reads neither this field nor the next two, so parsing leaves them empty.
	 */
	public String sub_key_container		=   "";
	public String sub_key_app			=   "";//应用唯一标识
	public String sub_cert_type			=   "";
	public int carry					=	0;
	public String carry_uname			=	"";
	public String carry_passw			=	"";
	public int vcode_option				=	0;
	public String vcode_target			=	"";			// Static mask for Email/Mobile
	public SPAuthServerInfo() {
	}

	/**
	 * A null object yields an instance with all defaults. Otherwise each missing key gives 0 or an
	 * empty string through optInt and optString, so strings default to empty rather than null.
	 */
	public static SPAuthServerInfo fromBrokerJSON(JSONObject jsonobj) {
		SPAuthServerInfo info = new SPAuthServerInfo();
		if (jsonobj != null) {
			info.id = jsonobj.optInt("auth_id");
			info.name = jsonobj.optString("auth_name");
			info.sub_id = jsonobj.optInt("auth_sub_id");
			info.sub_name = jsonobj.optString("auth_sub_name");
			info.sub_type = jsonobj.optInt("auth_sub_type");
			info.sub_uname = jsonobj.optString("auth_sub_uname");
			info.sub_qrcode = jsonobj.optInt("auth_qrcode_flag");//qrcode识别标识
			info.sub_token = jsonobj.optInt("auth_token_flag");//是否支持令牌
			info.carry = jsonobj.optInt("auth_carry");
			info.carry_uname = jsonobj.optString("auth_carry_uname");
			info.carry_passw = jsonobj.optString("auth_carry_passw");
			info.vcode_option = jsonobj.optInt("verify_code_option");
			// Trimmed so surrounding whitespace does not reach the mask; the call works on a
			// missing key because optString then returns an empty string.
			info.vcode_target = jsonobj.optString("verify_code_target").trim();
		}
		return info;
	}
};
