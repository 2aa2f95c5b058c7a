/*
 * Pairs an account identity, SPSecIDUID, with its user info, and counts as online only while both
 * the refresh token and the access token are non-empty. key() delegates to userid, and it is the
 * key SPSecIDSessionBox files the session under.
 */
package com.garvira.sportal.secid;

import android.text.TextUtils;

public class SPSecIDSession {
	
	public SPSecIDUID userid = new SPSecIDUID();
	
	/** 用户信息 */
	public SPSecIDUserInfo userinfo = new SPSecIDUserInfo();

	public SPSecIDSession(SPSecIDUID userid) {
		// Cloned, so later changes to the caller's uid cannot alter this session's key.
		this.userid = userid.clone();
	}

    public SPSecIDSession(String username, String svrhost, int svrport, String... auth) {
        this.userid = new SPSecIDUID(username, svrhost, svrport, auth);
    }

	public SPSecIDSession() {
		this("", "", 443);
	}

	/**
	 * The userid is built from the info's username, host and port only, without an auth id.
	 */
	public SPSecIDSession(SPSecIDUserInfo userinfo) {
		this(userinfo.username, userinfo.host, userinfo.port);
		this.userinfo = userinfo;
	}

	public SPSecIDSession(SPSecIDUserInfo userinfo, String authId, String authName) {
		this(userinfo.username, userinfo.host, userinfo.port, authId, authName);
		this.userinfo = userinfo;
	}

	public SPSecIDUserInfo cahcedUserInfo = null;
	public String cachedAccessToken = null;

	public String key() {
		return this.userid != null ? this.userid.key() : "";
	}

	public boolean isOnline() {
		return userinfo != null && !TextUtils.isEmpty(userinfo.refresh_token)
				&& !TextUtils.isEmpty(userinfo.access_token);
	}

	/**
	 * Replacing the info also drops both cached values.
	 */
	public void setUserinfo(SPSecIDUserInfo userinfo) {
		this.userinfo = userinfo;
		this.cahcedUserInfo = null;
		this.cachedAccessToken = null;
	}
}
